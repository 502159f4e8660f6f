/*
 * Static helpers for an Android app, grouped as asset and emulator checks, HTTP body reading,
 * system bar flags, share, email and store intents, a rate-the-app dialog chain, dialogs and
 * toasts, path and time formatting, and list, keyboard and button tweaks. Most methods stand
 * alone. The rating flow is the one chain: showRateMeDialog opens showLike or showDislike, and
 * these end in openRateURL or openEmail while calling setRated(true) on the AppService instance.
 * getConnectionString wraps getConnectionData with a status check, so callers get the status code
 * and the body together. There is no shared mutable state apart from what the Android framework
 * holds.
 */
package com.zalbezo.free;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class Utils {
    private static final String TAG = "Utils";

    // Returns true if the api_key.txt asset is present
    public static boolean isAmazon(Context context) {
        boolean res = false;

        try {
            AssetManager assetManager = context.getAssets();
            InputStream stream = assetManager.open("api_key.txt");

            stream.close();

            res = true;
        } catch (Exception e) {
            res = false;
        }

        return res;
    }

    /**
     * Any one matching build property is enough to return true; each test is a prefix or substring
     * match on the Build constants, apart from the exact PRODUCT comparison.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    /**
     * Reads the whole response body as UTF-8 in 1024-char chunks. An empty body gives "", while
     * any exception while reading is swallowed and gives null. The stream is closed in finally
     * whether or not reading succeeded.
     */
    public static String getConnectionData(HttpURLConnection connection) {
        InputStream stream = null;
        String res = null;

        try {
            stream = connection.getInputStream();

            InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[1024];
            int count;

            // read returns -1 only at end of stream, so the loop appends exactly the chars read
            // each pass.
            count = streamReader.read(buffer, 0, buffer.length);
            while(count != -1) {
                builder.append(buffer, 0, count);
                count = streamReader.read(buffer, 0, buffer.length);
            }

            res = builder.toString();
        } catch (Exception e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return res;
    }

    /**
     * Returns (status, body). A null connection gives (0, null), a status of 400 or more is logged
     * and gives for example (404, null), and a 200 with body "ok" gives (200, "ok"). An exception
     * from getResponseCode leaves the pair at (0, null).
     */
    public static Pair<Integer, String> getConnectionString(HttpURLConnection connection) {
        int response_code = 0;
        String response = null;

        try {
            if (connection != null) {
                response_code = connection.getResponseCode();
                if (response_code >= 400) {
                    Log.e(TAG, "Http error: " + response_code);
                } else {
                    response = getConnectionData(connection);
                }
            }
        } catch (Exception e) {
        }

        return new Pair<>(response_code, response);
    }

    /**
     * Mutable two-value holder with public fields; callers read first and second directly.
     */
    public static class Pair <T1, T2> {
        public T1 first;
        public T2 second;
        public Pair(T1 first, T2 second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Hides both system bars in sticky immersive mode, so a swipe shows them briefly and they hide
     * again on their own. The layout flags let content draw behind the bars, and nothing changes
     * below KitKat.
     */
    public static void hideSystemUI(Window window) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        View decorView = window.getDecorView();

        int flags = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // LAYOUT_STABLE keeps the content insets fixed while the bars come and go, so the layout
        // does not jump when they reappear.
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Hide the nav bar and status bar
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * Clearing every flag shows the bars and also stops content from being laid out behind them,
     * unlike showSystemUI.
     */
    public static void showSystemUIForPortrait(Window window) {
        View decorView = window.getDecorView();

        decorView.setSystemUiVisibility(0);
    }

    /**
     * The bars become visible while the layout flags are kept, so content stays laid out under the
     * bars and does not shift when switching from hideSystemUI.
     */
    public static void showSystemUI(Window window) {
        View decorView = window.getDecorView();

        // Show the nav bar and status bar
        decorView.setSystemUiVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                : 0);
    }

    /**
     * Sends a plain-text email to the fixed support recipient with a feedback subject, through a
     * chooser so the user picks the mail app. It is reached from showDislike.
     */
    public static void openEmail(Activity act) {
        String to[] = {"support@mail.example"};

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, act.getResources().getString(R.string.feedback_subject));

        act.startActivity(Intent.createChooser(emailIntent, act.getResources().getString(R.string.feedback_choose_title)));
    }

    /**
     * Same intent as openEmail, differing only in the subject and chooser title string resources.
     */
    public static void openContactUs(Activity act) {
        String to[] = {"support@mail.example"};

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, act.getResources().getString(R.string.contactus_subject));

        act.startActivity(Intent.createChooser(emailIntent, act.getResources().getString(R.string.contactus_choose_title)));
    }

    /**
     * The shared text is the share string resource, a space, then the store details URL built from
     * this app's package name.
     */
    public static void openShareApp(Activity act) {
        String url = String.format("https://play.google.com/store/apps/details?id=%s", act.getPackageName());
        String content = act.getResources().getString(R.string.app_share_text) + " " + url;

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, act.getResources().getString(R.string.app_share_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);

        act.startActivity(Intent.createChooser(shareIntent, act.getResources().getString(R.string.app_share_choose_title)));
    }

    /**
     * news_share_text is expected to hold "_link_", which is replaced by link. Without it the
     * link is left out, and a null link makes replace throw.
     */
    public static void openShareURL(Activity act, String link) {
        String url = String.format("https://play.google.com/store/apps/details?id=%s", act.getPackageName());
        String content = act.getResources().getString(R.string.news_share_text) + " " + url;
        content = content.replace("_link_", link);

        final Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, act.getResources().getString(R.string.news_share_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, content);

        act.startActivity(Intent.createChooser(shareIntent, act.getResources().getString(R.string.news_share_choose_title)));
    }

    /**
     * Wrapping the view intent in a chooser makes the picker appear every time instead of using a
     * default handler.
     */
    public static void openViewURL(Activity act, String link) {
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW);

        viewIntent.setData(Uri.parse(link));

        act.startActivity(Intent.createChooser(viewIntent, act.getResources().getString(R.string.news_view_choose_title)));
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, normally the main thread; the store opens 100 ms later.
     */
    public static void openRateURLDelay(final AppCompatActivity act) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openRateURL(act);
            }
        }, 100);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the store page in its own task. A failure to start, such as no
     * app handling the URL, is logged and not rethrown.
     */
    public static void openRateURL(AppCompatActivity act)   {
        String url = String.format("https://play.google.com/store/apps/details?id=%s", act.getPackageName());
        Uri uri = Uri.parse(url);
        Intent iAppRate = new Intent(Intent.ACTION_VIEW, uri);
        iAppRate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            act.startActivity(iAppRate);
        }
        catch (Exception e) {
            Log.e(TAG, "start url error: " + e.getMessage());
        }
    }

    /**
     * Same 100 ms posting as openRateURLDelay, with the same Looper requirement.
     */
    public static void showRateMeDialogDelay(final AppCompatActivity act) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showRateMeDialog(act);
            }
        }, 100);
    }

    /**
     * Entry to the rating chain: positive leads to showLike and negative to showDislike. Since the
     * dialog is neither cancelable nor closed by an outside touch, only a button press dismisses
     * it.
     */
    public static void showRateMeDialog(final AppCompatActivity act) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
        alertDialog.setTitle(R.string.rate_title_text);

        alertDialog.setMessage(R.string.rate_text);
        alertDialog.setPositiveButton(R.string.rate_ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                showLike(act);
            }
        });

        alertDialog.setNegativeButton(R.string.rate_cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showDislike(act);
            }
        });

        AlertDialog ad = alertDialog.create();
        ad.setCanceledOnTouchOutside(false);
        ad.setCancelable(false);

        ad.show();
    }

    /**
     * Only the positive button calls setRated(true) before opening the store; the negative button
     * closes without that call, so the prompt's state is left as it was.
     */
    public static void showLike(final AppCompatActivity act) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);

        alertDialog.setTitle(R.string.rate1_title_text);
        alertDialog.setMessage(R.string.rate1_text);
        alertDialog.setPositiveButton(R.string.rate1_ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                AppService.getInstance().setRated(true);
                openRateURL(act);
            }
        });

        alertDialog.setNegativeButton(R.string.rate1_cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog ad = alertDialog.create();
        ad.setCanceledOnTouchOutside(false);
        ad.setCancelable(false);
        ad.show();
    }

    /**
     * Both buttons call setRated(true); only the positive one goes on to open the feedback email.
     */
    public static void showDislike(final AppCompatActivity act) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);

        alertDialog.setTitle(R.string.rate2_title_text);
        alertDialog.setMessage(R.string.rate2_text);
        alertDialog.setPositiveButton(R.string.rate2_ok_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                AppService.getInstance().setRated(true);
                openEmail(act);
            }
        });

        alertDialog.setNegativeButton(R.string.rate2_cancel_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppService.getInstance().setRated(true);
                dialog.cancel();
            }
        });


        AlertDialog ad = alertDialog.create();
        ad.setCanceledOnTouchOutside(false);
        ad.setCancelable(false);
        ad.show();
    }

    /**
     * Walks from the given object up the parent chain. Any View that is not VISIBLE (INVISIBLE or
     * GONE) gives false. ViewParents that are not Views are stepped through, and the walk ends
     * with true at a null parent or an unknown object. A VISIBLE button inside a GONE layout gives
     * false, and a null argument gives true.
     */
    public static boolean viewVisible(Object view) {
        while (true) {
            if (view instanceof View) {
                View view_view = (View) view;

                Log.d(TAG, "view: " + view_view);
                if (view_view.getVisibility() != View.VISIBLE) {
                    return false;
                }
                view = view_view.getParent();
                continue;
            } else if (view instanceof ViewParent) {
                ViewParent view_parent = (ViewParent) view;
                Log.d(TAG, "view parent: " + view_parent);
                view = view_parent.getParent();
                continue;
            } else if (view == null) {
                Log.d(TAG, "root = null");
                break;
            } else {
                Log.d(TAG, "unknown: " + view);
                break;
            }
        }

        return true;
    }

    /**
     * Uses the platform status_bar_height dimension when it exists. Otherwise it estimates 25 dp,
     * or 24 dp from Marshmallow on, times the density and rounded up: 24 × 2.625 = 63 px, and 25 ×
     * 1.5 = 37.5, which becomes 38 px. Before KitKat it returns 0.
     */
    public static int getStatusBarHeight(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return 0;
        }

        Resources resources = context.getResources();

        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }

        float scale = 0.0F;
        int bar_dp = 25;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bar_dp = 24;
        }

        scale += bar_dp;
        scale = (float) Math.ceil(scale * resources.getDisplayMetrics().density);

        return (int)scale;
    }

    // Show an Error Dialog
    public static void showErrorDialog(AppCompatActivity act, int titleId, int messageId) {
        // Resolves both string resources and delegates to the String overload.
        showErrorDialog(act, act.getResources().getString(titleId), act.getResources().getString(messageId));
    }

    // Show an Error Dialog
    public static void showErrorDialog(AppCompatActivity act, String title, String message) {
        // The single negative "okay" button has a null listener, so it only dismisses. Back can
        // cancel the dialog, but a touch outside cannot.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(act, R.style.MyAlertDialogTheme);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setNegativeButton(R.string.okay, null);

        AlertDialog ad = alertDialog.create();
        ad.setCanceledOnTouchOutside(false);
        ad.setCancelable(true);
        ad.show();
    }

    /**
     * Resolves the string resources, then shows the dialog without linkification.
     */
    public static void showInfoDialog(AppCompatActivity act, int titleId, int messageId) {
        showInfoDialog(act, act.getResources().getString(titleId), act.getResources().getString(messageId));
    }

    public static void showInfoDialog(AppCompatActivity act, String title, String message) {
        showInfoDialog(act, title, message, false);
    }

    /**
     * isHTML does not parse markup; it only turns phone numbers in the message into tappable
     * links.
     */
    public static void showInfoDialog(AppCompatActivity act, String title, String message, boolean isHTML) {
        SpannableString spannableString = new SpannableString(message);

        if (isHTML) {
            Linkify.addLinks(spannableString, Linkify.PHONE_NUMBERS);
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(act, R.style.MyAlertDialogTheme);

        alertDialog.setTitle(title);
        alertDialog.setMessage(spannableString);

        alertDialog.setPositiveButton(R.string.okay, null);

        AlertDialog ad = alertDialog.create();
        ad.setCanceledOnTouchOutside(false);
        ad.setCancelable(true);

        ad.show();

        ((TextView)ad.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Builds a long custom toast from toast_layout with the notification icon and the message. Any
     * failure, such as a missing view id in the layout, is logged instead of thrown.
     */
    public static void showInfoToast(AppCompatActivity act, String message) {
        try {
            Context appContext = act.getApplicationContext();

            LayoutInflater inflater = LayoutInflater.from(appContext);
            View layout = inflater.inflate(R.layout.toast_layout, null);

            View toast_layout_root = layout.findViewById(R.id.toast_layout_root);

            ImageView picture_view = (ImageView)layout.findViewById(R.id.image);
            picture_view.setImageResource(R.drawable.ic_notification);

            TextView text_view = (TextView)layout.findViewById(R.id.text);
            text_view.setText(message);

            Toast toast = new Toast(act.getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            // The view handed to the toast is the toast_layout_root view found inside the inflated
            // layout, not necessarily the inflated top view.
            toast.setView(toast_layout_root);
            toast.show();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Plays the device's default notification sound once. Any exception, including a null
     * Ringtone, is printed and swallowed.
     */
    public static void playNotificationSound(AppCompatActivity act) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(act, notification);
            r.play();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text after the last slash: "a/b/c.jpg" gives "c.jpg", "a/b/" gives "", and a string with no
     * slash is returned unchanged.
     */
    public static String getLastPathComponent(String url) {
        int slash_index = url.lastIndexOf('/');

        if (slash_index == -1) {
            return url;
        } else {
            return url.substring(slash_index + 1);
        }
    }

    /**
     * Text before the last slash: "a/b/c.jpg" gives "a/b", "/x" gives "", and no slash gives "".
     */
    public static String removeLastPathComponent(String url) {
        int slash_index = url.lastIndexOf('/');

        if (slash_index == -1) {
            return "";
        } else {
            return url.substring(0, slash_index);
        }
    }

    /**
     * True only when a context is given and the active network reports connected. A null context
     * or any exception gives false; the exception is logged under the receiver class's tag.
     */
    public static boolean hasInternet(final Context context) {
        boolean res;

        if (context != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();

                res = ni != null && ni.isConnected();
            } catch (Exception e) {
                String tag = NetworkStateChangeReceiver.class.getName();
                res = false;

                Log.e(tag, e.getMessage());
            }
        } else {
            res = false;
        }

        return res;
    }

    /**
     * A null list is ignored; the window service lookup then uses the application context.
     */
    public static void addFooter(final AppCompatActivity act, ListView listView) {
        if (listView == null) {
            return;
        }

        LayoutInflater inflater = act.getLayoutInflater();

        addFooter(act.getApplicationContext(), inflater, listView);
    }

    /**
     * Appends a non-selectable footer sized to half the screen height plus 4 px; for example 1920
     * px gives 964 px, so the last rows can scroll well up the screen.
     */
    public static void addFooter(Context context, LayoutInflater inflater, ListView listView) {
        // Inflating with the list as parent but not attached gives the footer AbsListView layout
        // params, so getLayoutParams below is non-null.
        ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.footer_cell, listView, false);

        if (footer == null) {
            Log.e(TAG, "fail to get footer cell");
        }

        if (footer != null) {
            listView.addFooterView(footer, null, false);
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        wm.getDefaultDisplay().getMetrics(displaymetrics);

        int pixels = displaymetrics.heightPixels / 2;

        if (footer != null) {
            ViewGroup.LayoutParams params = footer.getLayoutParams();

            params.height = pixels + 4;

            footer.setLayoutParams(params);
        }
    }

    /**
     * Does nothing for a null activity or when no view has focus. HIDE_NOT_ALWAYS leaves a
     * keyboard open that the user opened explicitly.
     */
    public static void hideKeyboard(final Activity act) {
        if (act == null) {
            return;
        }

        try {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);

            View currentFocusView = act.getCurrentFocus();

            if (currentFocusView != null)
                imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * timestamp is Unix seconds as a decimal string; null is treated as 0, while non-numeric text
     * throws NumberFormatException. A future time gives a negative difference and so "Just now".
     * Examples: 90 s gives "1m ago", 7200 s gives "2h ago", 20 days gives 28800 / 10080 = "2w
     * ago", and 100 days gives 144000 / 43200 = "3m ago". "m" stands for minutes below one hour
     * and for months from 61 days up to a year.
     */
    public static String timeAgo(String timestamp) {
        String res;
        long now_date = MyDate.todayDate().getTimeInMillis() / 1000;

        if (timestamp == null)
            timestamp = "0";
        long stamp = Long.parseLong(timestamp);

        long timeDiffSec = now_date - stamp;
        long timeDiffMin = timeDiffSec / 60;

        if (timeDiffSec < 5) {
            res = "Just now";
        } else if (timeDiffSec < 60) {
            res = timeDiffSec + "s ago";
        } else if (timeDiffSec < 60 * 2) {
            res = "1m ago";
        } else if (timeDiffMin < 60) {
            res = timeDiffMin + "m ago";
        } else if (timeDiffMin < 60 * 24) {
            res = (timeDiffMin / 60) + "h ago";
        } else if (timeDiffMin < 60 * 24 * 2) {
            res = "Yesterday";
        } else if (timeDiffMin < 60 * 24 * 7) {
            res = (timeDiffMin / (60 * 24)) + "d ago";
        } else if (timeDiffMin < 60 * 24 * 7 * 2) {
            res = "Last week";
        } else if (timeDiffMin < 31 * 60 * 24) {
            res = (timeDiffMin / (60 * 24 * 7))+"w ago";
        } else if (timeDiffMin < 61 * 60 * 24) {
            res = "Last month";
        } else if (timeDiffMin < (365.25 * 24 * 60)) {
            res = (timeDiffMin / (30 * 24 * 60)) + "m ago";
        } else {
            res = (timeDiffMin / (60 * 24 * 365)) + "y ago";
        }

        return res;
    }

    /**
     * Returns early when the state is unchanged, so the drawable is not reloaded on every call.
     * Disabled buttons get a gray copy of the icon.
     */
    public static void setImageButtonEnabled(Context ctxt, boolean enabled, ImageButton item, int iconResId) {
        if (item.isEnabled() == enabled)
            return;

        item.setEnabled(enabled);

        Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
        Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale(originalIcon);

        item.setImageDrawable(icon);
    }

    /**
     * mutate() keeps the filter off other drawables sharing the same loaded state. SRC_IN paints
     * every opaque pixel flat gray while keeping alpha, so the result is a gray silhouette rather
     * than a luminance grayscale.
     */
    public static Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null)
            return null;

        Drawable res = drawable.mutate();
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

        return res;
    }
}
