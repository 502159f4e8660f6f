package com.zalbezo.free;

import static com.zalbezo.free.AppRun.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.zalbezo.stubs.ShadowStubGeocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, as the launcher starts it (README: the start command). It
 * plays the host's part (stand-in servers, permission grant, last known location), answers the
 * first-run dialogs as a user would, ends on the tab screen and saves target/screens/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Looks up the support alert's title view and the platform message view, using an empty string
     * for either one that is missing; a dialog with only a message prints as dialog "": followed
     * by that message.
     */
    static String describe(Dialog dialog) {
        TextView title = dialog.findViewById(R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return "dialog \"" + (title == null ? "" : title.getText()) + "\": " + (message == null ? "" : message.getText());
    }

    @Test
    public void start() throws Exception {
        startServer("settings.plist");
        System.out.println("stand-in server: " + server.baseUrl());
        // The device state is set up twice: here with false and a fixed position, and again with
        // true and no position just before the grant is delivered.
        device(false, 39.7392, -104.9903);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, which is when the first
        // dialog can appear.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();

        // Each dialog is waited for and captured before its positive button is clicked, so the
        // screenshot shows it still open.
        waitFor("age dialog", () -> dialog() != null);
        screenshot(launch, "1-launch-age");
        System.out.println("LaunchActivity shows " + describe(dialog()));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("location dialog", () -> dialog() != null);
        screenshot(launch, "2-launch-location");
        System.out.println("LaunchActivity shows " + describe(dialog()));
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The permission request only comes after the location dialog is accepted; the two
        // settings flags are printed as they stand at that moment.
        waitFor("permission request", () -> shadowOf(launch).getLastRequestedPermission() != null);
        System.out.println("settings from the stand-in: state check " + AppService.getInstance().needStateVerification()
                + ", price reports " + AppService.getInstance().useFirebase());
        System.out.println("LaunchActivity asks for " + String.join(", ", shadowOf(launch).getLastRequestedPermission().requestedPermissions));
        // Taking any activity already started off the queue means the later peek can only be
        // satisfied by one started after the grant.
        shadowOf(launch).getNextStartedActivity();
        device(true, null, null);
        // Nothing under Robolectric answers a permission request, so the granted result is handed
        // to the activity directly.
        launch.onRequestPermissionsResult(112, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // peek leaves the intent queued so that getNextStartedActivity below can take it.
        waitFor("tab screen", () -> shadowOf(launch).peekNextStartedActivity() != null);
        System.out.println("place found: " + AppService.getInstance().mPlacemark.getLocality() + ", "
                + AppService.getInstance().mPlacemark.getAdminArea());
        Intent next = shadowOf(launch).getNextStartedActivity();
        // The tab activity is built from the very intent the launch activity started, so whatever
        // that intent carries reaches it.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, next).setup().get();
        settle();
        screenshot(tabs, "3-tabs-home");
        TabLayout bar = tabs.findViewById(R.id.tab_bar);
        StringBuilder names = new StringBuilder();
        // Every tab's custom view is read as a TextView, and the selected tab is wrapped in
        // brackets; with three tabs and the second selected, the line reads " A [B] C ".
        for (int k = 0; k < bar.getTabCount(); k++)
            names.append(k == bar.getSelectedTabPosition() ? "[" : " ")
                    .append(((TextView) bar.getTabAt(k).getCustomView()).getText())
                    .append(k == bar.getSelectedTabPosition() ? "]" : " ");
        // isFinishing shows whether the launch activity closed itself after handing over to the
        // tabs.
        System.out.println("TabActivity shows tabs:" + names + " launch finished: " + launch.isFinishing());
        System.out.println("screenshots in target/screens");
    }
}
