/*
 * Runs the startup checks in a fixed chain before opening TabActivity: it loads the remote
 * settings, then checks the stop flag, offers an optional update, asks for age confirmation and,
 * if needed, validates the user's location. Each step records its result in a done_ flag and
 * passes control to the next step through a runOnUiThread wrapper. Location results come back
 * through the "locationChangedNotification" local broadcast and the Android permission and
 * activity-result callbacks. startMainActivity is the single exit and opens the main screen only
 * after all five flags are set.
 */
package com.zalbezo.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

public class LaunchActivity extends AppCompatActivity {

    private ImageView logo;

    /**
     * There is one flag per launch step. startMainActivity proceeds only when all five are true,
     * so a step can call it without checking the others first.
     */
    private boolean done_plist = false;
    private boolean done_age = false;
    private boolean done_state = false;
    private boolean done_stop = false;
    private boolean done_update = false;

    /**
     * This request code is matched in onActivityResult. Any other code is ignored there.
     */
    private static final int REQUEST_CHECK_SETTINGS = 111;

    private String mAddressOutput = null;
    private boolean mAddressRequested = false;

    // broadcast msg receivers
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the location-change action continues the flow. Intents with a null or different
            // action do nothing.
            String action = intent.getAction();
            if(action == null) {
                return ;
            }

            if(intent.getAction().equals("locationChangedNotification")) {
                nextAfterGetLocation();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        logo = (ImageView) findViewById(R.id.logo);

        // The receiver is registered before any step can request a location, so the result
        // broadcast can reach this activity. It stays registered until onDestroy.
        registerForBroadcasts();

        // This is only a head start. nextAfterUpdate2 checks hasBeenAgeVerified again and sets
        // done_age itself.
        if(AppService.getInstance().hasBeenAgeVerified()) {
            done_age = true;
            // this step is already done, so no need to do it again
        }

        // load plist
        loadPlist();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // unregister for notifications
        unregisterForBroadcasts();

        super.onDestroy();
    }

    // broadcasts
    private void registerForBroadcasts() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("locationChangedNotification");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, filter);
    }
    private void unregisterForBroadcasts() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
    }

    private void showAgeVerifyDialog(final AppCompatActivity activity) {
        // The literal text app_name in the message is replaced with the app's real name. The same
        // substitution is used in the location and update dialogs.
        String alertMessage = getResources().getString(R.string.age_text).replace("app_name", getResources().getString(R.string.app_name));

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(R.string.age_title_text);
        alert.setMessage(alertMessage);

        // Accepting stores the verification in AppService, so later launches skip this dialog, and
        // then the chain continues.
        alert.setPositiveButton(R.string.age_ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AppService.getInstance().setAgeVerified(true);
                done_age = true;
                nextAfterAgeVerification();
            }
        });

        // Declining leaves done_age false and starts no further step, so the launch stays on this
        // screen.
        alert.setNegativeButton(R.string.age_cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                done_age = false;
            }
        });

        AlertDialog alertDialog = alert.create();
        // The dialog cannot be dismissed by tapping outside it or by pressing back, so the user
        // has to press a button.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    private void showFailureDialog(AppCompatActivity activity) {
        // With no placemark at all, the location lookup failed. With a placemark, the lookup
        // worked but nextAfterGetLocation2 found it invalid.
        if(AppService.getInstance().mPlacemark == null) {
            Utils.showErrorDialog(activity, R.string.state_fail_title_text,
                    R.string.state_location_fail_text);
        } else {
            Utils.showErrorDialog(activity, R.string.state_fail_title_text,
                    R.string.state_fail_text);
        }
    }
    private void showLocationPermissionDialog(AppCompatActivity activity) {
        String alertMessage = getResources().getString(R.string.state_info_text).replace("app_name", getResources().getString(R.string.app_name));

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(R.string.state_info_title_text);
        alert.setMessage(alertMessage);

        // OK is the only button, so the flow always moves on to retrievePlacemark.
        alert.setPositiveButton(R.string.state_info_ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AppService.getInstance().retrievePlacemark(LaunchActivity.this, true);
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        alertDialog.show();
    }
    private void showStopDialog(AppCompatActivity activity) {
        // done_stop stays false on this path, so startMainActivity can never open the main screen
        // afterwards.
        Utils.showErrorDialog(activity, R.string.stop_title_text,
                R.string.stop_text);
    }
    private void showUpdateDialog(final AppCompatActivity activity) {
        String alertMessage = getResources().getString(R.string.update_text).replace("app_name", getResources().getString(R.string.app_name));

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setTitle(R.string.update_title_text);
        alert.setMessage(alertMessage);

        alert.setPositiveButton(R.string.update_ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Accepting opens the rate link and closes this activity, so the launch chain ends
                // here.
                done_update = true;

                Utils.openRateURLDelay(LaunchActivity.this);
                finish();
            }
        });
        alert.setNegativeButton(R.string.update_not_now_text, new DialogInterface.OnClickListener() {
            // Choosing "not now" skips the update and continues to age verification.
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();

                done_update = true;
                nextAfterUpdate();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    // launch steps, each continued on the UI thread
    private void nextAfterPlist() {
        // Each step comes in two parts. The plain method posts the work to the UI thread, and the
        // ...2 method does it, so dialogs and activity starts run on the UI thread whatever thread
        // called the step.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextAfterPlist2();
            }
        });
    }
    private void nextAfterPlist2() {
        // check whether or not app is stopped
        if(AppService.getInstance().stopAppFlag()) {
            showStopDialog(this);
        } else {
            done_stop = true;

            // check if need for update
            if(AppService.getInstance().updateAppFlag()) {
                done_update = false;
                showUpdateDialog(this);
            } else {
                done_update = true;
                nextAfterUpdate();
            }
        }
    }

    private void nextAfterUpdate() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextAfterUpdate2();
            }
        });
    }
    private void nextAfterUpdate2() {
        // move to ageverify screen
        if (!AppService.getInstance().hasBeenAgeVerified()) {
            done_age = false;
            showAgeVerifyDialog(this);
        } else {
            done_age = true;

            nextAfterAgeVerification();
        }
    }

    private void nextAfterAgeVerification() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextAfterAgeVerification2();
            }
        });
    }
    private void nextAfterAgeVerification2() {
        // no state verification needed
        if(!AppService.getInstance().needStateVerification()) {
            done_state = true;
            startMainActivity();
        } else {
            // check if placemark is loaded
            if (AppService.getInstance().mPlacemark != null) {
                // if placemark is loaded, validate it
                nextAfterGetLocation2();
            } else {
                done_state = false;

                // The full name android.Manifest is required here because this package defines its
                // own Manifest class.
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // If coarse location permission is missing, the explanation dialog is shown
                    // first and requests the location only after the user presses OK.
                    showLocationPermissionDialog(this);
                } else {
                    AppService.getInstance().retrievePlacemark(this, true);
                }
            }
        }
    }
    private void nextAfterGetLocation() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextAfterGetLocation2();
            }
        });
    }
    private void nextAfterGetLocation2() {
        // validate state
        if(AppService.getInstance().placemarkValid()) {
            done_state = true;

            // move to main screen
            startMainActivity();
        } else {
            done_state = false;

            // show state mismatch screen
            showFailureDialog(this);
        }
    }

    /**
     * Does nothing until all five steps are done. It then replaces this activity with TabActivity,
     * and finish() keeps back navigation from returning here.
     */
    public synchronized void startMainActivity() {
        if(done_age && done_plist && done_state && done_stop && done_update) {
            Intent intent = new Intent(this, TabActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public void loadPlist() {
        loadRemotePlist(getApplicationContext());
    }
    public void loadRemotePlist(final Context context) {
        // The callback sets done_plist even when sett is null, so the launch continues without
        // applying any remote setting.
        Setting.fromRemote(context, new Setting.SettingListener() {
            @Override
            public void settingLoadCompletion(Setting sett) {
                // fill appsettings
                if(sett != null) {
                    AppService.getInstance().applySetting(sett);
                } else {
                    Log.e("LaunchActivity", "remote server is missing");
                }

                done_plist = true;
                nextAfterPlist();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                // Any result other than cancel retries retrievePlacemark with false. Cancel shows
                // the failure dialog.
                if (resultCode != Activity.RESULT_CANCELED) {
                    AppService.getInstance().retrievePlacemark(this, false);
                } else {
                    showFailureDialog(this);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // coarse location permission request
            case AppService.REQUEST_CURRENT_LOCATION:
                // An empty grantResults array means the request was interrupted, and it is handled
                // like a denial.
                if (grantResults.length > 0){
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        AppService.getInstance().retrievePlacemark(this, false);
                    } else if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        Log.d("LaunchActivity", "permission denined");
                        showFailureDialog(this);
                    }
                }
                else{
                    Log.d("LaunchActivity", "request cancelled");
                    showFailureDialog(this);
                }
                return;
        }
    }
}
