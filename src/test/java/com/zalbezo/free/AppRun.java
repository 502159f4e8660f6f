package com.zalbezo.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.zalbezo.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What a run does as the host: the stand-in server, the device's location, waiting, screenshots. */
public class AppRun {
    public static StubServer server;
    /** The tab screen openTabs started, to recreate it as Android does after a rotation. */
    public static org.robolectric.android.controller.ActivityController<TabActivity> tabsController;

    /** Starts the stand-in server once and points the app's settings at it. */
    public static StubServer startServer(String plist) throws Exception {
        if (server == null)
            server = new StubServer(0, Paths.get("stubs/data"));
        // Android creates the manifest's content providers at start; Robolectric only on first use.
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class,
                "com.zalbezo.free.com.squareup.picasso");
        String base = server.baseUrl();
        AppConfig.settings_url = base + "/" + plist;
        AppConfig.wikileaf_url = base;
        AppConfig.places_url = base;
        AppConfig.news_url = base + "/r/cannabis/new.json";
        AppConfig.firebase_url = base + "/firebase";
        return server;
    }

    /** Drops the app's saved state and singletons, so the next test's application starts afresh. */
    public static void reset() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("AppService", Context.MODE_PRIVATE).edit().clear().commit();
        for (java.lang.reflect.Field field : new java.lang.reflect.Field[]{
                AppService.class.getDeclaredField("instance"),
                android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Clicks a button of the dialog that shows. */
    public static void click(int which) {
        ((android.support.v7.app.AlertDialog) dialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String dialogText() {
        android.widget.TextView message = dialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** The next activity the given one started, of the given class, or null. */
    public static android.content.Intent started(Activity activity, Class<?> type) {
        android.content.Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        }
        return null;
    }

    /** The app's start as a returning user in Denver: launch with the settings, then the tab screen. */
    public static TabActivity openTabs(String plist) throws Exception {
        startServer(plist);
        device(true, 39.7392, -104.9903);
        AppService.getInstance().setAgeVerified(true);
        LaunchActivity launch = org.robolectric.Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor("tab screen", () -> shadowOf(launch).peekNextStartedActivity() != null);
        tabsController = org.robolectric.Robolectric.buildActivity(TabActivity.class,
                started(launch, TabActivity.class)).setup();
        TabActivity tabs = tabsController.get();
        settle();
        return tabs;
    }

    /** Becomes true once the app broadcasts the action, after the app's own receivers had it. */
    public static java.util.concurrent.atomic.AtomicBoolean heard(String action) {
        java.util.concurrent.atomic.AtomicBoolean heard = new java.util.concurrent.atomic.AtomicBoolean();
        android.support.v4.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, android.content.Intent intent) {
                        heard.set(true);
                    }
                }, new android.content.IntentFilter(action));
        return heard;
    }

    /** The host runs the lookup service the screen started. */
    public static void runLookupService() {
        android.content.Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        org.junit.Assert.assertEquals(FetchLocationIntentService.class.getName(), service.getComponent().getClassName());
        org.robolectric.Robolectric.buildIntentService(FetchLocationIntentService.class, service).handleIntent();
    }

    /** The content fragment of the given class on one of the tab pages. */
    public static <T> T page(TabActivity tabs, Class<T> type) {
        for (android.support.v4.app.Fragment host : tabs.getSupportFragmentManager().getFragments()) {
            android.support.v4.app.Fragment shown = ((HostFragment) host).getFragment();
            if (type.isInstance(shown))
                return type.cast(shown);
        }
        return null;
    }

    /** The device: location permission and a last known location (null for none). */
    public static void device(boolean grant, Double lat, Double lng) {
        Application app = RuntimeEnvironment.getApplication();
        if (grant)
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (lat != null) {
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lng);
            LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void settle() {
        for (int k = 0; k < 10; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Saves the activity's window, with the dialog on top when one shows, as target/screens/NAME.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawARGB(120, 0, 0, 0);
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
