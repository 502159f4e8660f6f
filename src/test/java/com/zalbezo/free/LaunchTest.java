/*
 * Drives LaunchActivity, with ShadowStubGeocoder as the geocoder, through each start-up branch:
 * the settings plist fetched from the test server, the stop and update dialogs, the age question
 * and the location-based state check. Each test picks a plist with startServer, sets the device's
 * permission and last known location with device, then launches. It runs the main looper with
 * waitFor or settle until a dialog or a started activity shows, and answers dialogs with click.
 * tearDown runs reset after each test, so the saved age flag and the AppService and
 * LocalBroadcastManager singletons start fresh in the next test.
 */
package com.zalbezo.free;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.zalbezo.free.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.zalbezo.stubs.ShadowStubGeocoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubGeocoder.class)
public class LaunchTest {

    /**
     * Runs after every test, pass or fail, so an age verification saved by one test, such as the
     * one set in stateCheckFailures, is gone when the next test launches.
     */
    @After
    public void tearDown() throws Exception {
        reset();
    }

    /**
     * Creates, starts and resumes a new LaunchActivity on each call, so a test can launch several
     * times and check what each launch started.
     */
    private LaunchActivity launch() {
        return Robolectric.buildActivity(LaunchActivity.class).setup().get();
    }

    /**
     * Reads the expected text through AppService's context, so assertions compare against the same
     * string resources the dialogs show.
     */
    private String text(int id) {
        return AppService.getInstance().getContext().getString(id);
    }

    @Test
    public void launchWithStateCheckReachesTheFourTabs() throws Exception {
        startServer("settings.plist");
        // Grants coarse location and sets the last known fix that the geocoder resolves to the
        // locality Denver, as asserted below.
        device(true, 39.7392, -104.9903);
        LaunchActivity launch = launch();
        waitFor("age dialog", () -> dialog() != null);
        click(BUTTON_POSITIVE);
        // Uses peek rather than get, so the intent stays queued for started() on the next line.
        waitFor("tab screen", () -> shadowOf(launch).peekNextStartedActivity() != null);
        Intent next = started(launch, TabActivity.class);
        assertNotNull(next);
        assertTrue(launch.isFinishing());
        // settings.plist turns the state check on, so acceptance leads to geolocation before the
        // tabs open.
        assertTrue(AppService.getInstance().needStateVerification());
        assertEquals("Denver", AppService.getInstance().mPlacemark.getLocality());

        // Builds the tab screen from the intent the launch started, as Android would, so its
        // extras reach TabActivity.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, next).setup().get();
        TabLayout bar = tabs.findViewById(R.id.tab_bar);
        assertEquals(4, bar.getTabCount());
        String[] titles = {"Home", "Find", "News", "More"};
        for (int k = 0; k < 4; k++)
            assertEquals(titles[k], ((TextView) bar.getTabAt(k).getCustomView()).getText().toString());
        // Home, tab 0, is selected on first show.
        assertEquals(0, bar.getSelectedTabPosition());
    }

    @Test
    public void stopAndUpdateSettings() throws Exception {
        // stop.plist makes the app show the stop dialog and go no further.
        startServer("stop.plist");
        LaunchActivity stopped = launch();
        waitFor("stop dialog", () -> dialog() != null);
        assertEquals(text(R.string.stop_text), dialogText());
        // The negative button closes the dialog; settle then gives delayed handlers a chance to
        // start something before the test checks that nothing started.
        click(BUTTON_NEGATIVE);
        settle();
        assertNull(dialog());
        assertNull(shadowOf(stopped).getNextStartedActivity());

        // The server is created only once; this call only repoints settings_url, so the next
        // launch reads update.plist.
        startServer("update.plist");
        LaunchActivity later = launch();
        // The update text resource holds the literal word app_name, which the dialog shows
        // replaced by the app's name, so the expected text is built the same way.
        waitFor("update dialog", () -> dialog() != null && dialogText().equals(
                text(R.string.update_text).replace("app_name", text(R.string.app_name))));
        // Not now continues the start, and the next dialog is the age question, matched by its
        // opening words.
        click(BUTTON_NEGATIVE);
        waitFor("age dialog after not now", () -> dialog() != null
                && dialogText().startsWith("You must be 21"));

        // A new launch asks again, so declining the update is not remembered.
        LaunchActivity updating = launch();
        waitFor("update dialog", () -> dialog() != null && dialogText().contains("new version"));
        // Accepting finishes the launch and opens this package's store listing with ACTION_VIEW.
        click(BUTTON_POSITIVE);
        settle();
        assertTrue(updating.isFinishing());
        Intent store = shadowOf(updating).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zalbezo.free", store.getDataString());
    }

    @Test
    public void unreachableSettingsAndTheAgeCheck() throws Exception {
        startServer("settings.plist");
        // Port 1 on the loopback address is not served, so the settings fetch fails and the app
        // starts with no settings.
        AppConfig.settings_url = "http://127.0.0.1:1/settings.plist";
        LaunchActivity declined = launch();
        waitFor("age dialog", () -> dialog() != null);
        // Declining the age question keeps the screen open, starts no tabs and saves no
        // verification.
        click(BUTTON_NEGATIVE);
        settle();
        assertFalse(declined.isFinishing());
        assertNull(started(declined, TabActivity.class));
        assertFalse(AppService.getInstance().hasBeenAgeVerified());

        LaunchActivity accepted = launch();
        waitFor("age dialog", () -> dialog() != null);
        click(BUTTON_POSITIVE);
        settle();
        // no settings: no state check, the tabs open at once
        assertNotNull(started(accepted, TabActivity.class));

        // Re-initializing AppService shows that the accepted age was saved and survives a reload,
        // not only held in memory.
        AppService.getInstance().initializeService();
        assertTrue(AppService.getInstance().hasBeenAgeVerified());
        // A verified user, with no settings, goes straight to the tabs with no dialog.
        LaunchActivity again = launch();
        settle();
        assertNotNull(started(again, TabActivity.class));
    }

    @Test
    public void stateCheckFailures() throws Exception {
        startServer("settings.plist");
        // Skips the age question, so the first dialog is the location explanation.
        AppService.getInstance().setAgeVerified(true);

        // without permission: explanation, request 112, denied
        LaunchActivity denied = launch();
        // Permission was never granted in this test, so the app explains before it asks.
        waitFor("location dialog", () -> dialog() != null);
        click(BUTTON_POSITIVE);
        // The positive button makes a runtime permission request with code 112; the test then
        // delivers the denial to the activity itself.
        assertEquals(112, shadowOf(denied).getLastRequestedPermission().requestCode);
        denied.onRequestPermissionsResult(112, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(text(R.string.state_location_fail_text), dialogText());

        // granted, but the device knows no location
        device(true, null, null);
        // Permission is granted but no fix is known, which also ends in the location failure
        // dialog and no tabs.
        LaunchActivity nowhere = launch();
        waitFor("failure", () -> dialog() != null && dialogText().equals(text(R.string.state_location_fail_text)));
        assertNull(started(nowhere, TabActivity.class));

        // a place outside the US
        device(true, 43.6532, -79.3832);
        // This fix geocodes to country code CA; a place outside the US gets the state failure text
        // rather than the location one.
        LaunchActivity abroad = launch();
        waitFor("failure", () -> dialog() != null && dialogText().equals(text(R.string.state_fail_text)));
        assertEquals("CA", AppService.getInstance().mPlacemark.getCountryCode());
        assertNull(started(abroad, TabActivity.class));
    }

    @Test
    public void locationOffAsksForTheLocationSettings() throws Exception {
        startServer("settings.plist");
        AppService.getInstance().setAgeVerified(true);
        device(true, null, null);
        // Location is switched off while permission is granted, which makes the app ask the user
        // to open the location settings.
        shadowOf((LocationManager) AppService.getInstance().getContext().getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(false);

        LaunchActivity cancelled = launch();
        waitFor("settings request", () -> shadowOf(cancelled).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(cancelled).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        assertEquals(111, asked.requestCode);
        // Cancelling the settings screen ends in the location failure dialog.
        shadowOf(cancelled).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.state_location_fail_text), dialogText());

        LaunchActivity turnedOn = launch();
        waitFor("settings request", () -> shadowOf(turnedOn).peekNextStartedActivityForResult() != null);
        // The fix is set before RESULT_OK is delivered, so the check that follows the settings
        // screen finds Denver and opens the tabs.
        device(true, 39.7392, -104.9903);
        shadowOf(turnedOn).receiveResult(shadowOf(turnedOn).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor("tab screen", () -> started(turnedOn, TabActivity.class) != null);
    }
}
