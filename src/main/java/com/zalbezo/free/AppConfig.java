package com.zalbezo.free;

import android.content.Context;

/**
 * App-wide settings. The server addresses are plain settings: a run or a test points them at the
 * stand-in server on this machine before the app starts.
 */
public class AppConfig {

    public static boolean report_hide_keyboard_on_outside_touch = true;

    // The app's own settings plist.
    public static String settings_url = "https://zalbezo.example/settings.plist";

    // Popular strain pages, price search, dispensary pages.
    public static String wikileaf_url = "https://www.wikileaf.com";

    // News listing in Reddit's JSON form.
    public static String news_url = "https://www.reddit.com/r/cannabis/new.json";

    // Firebase database, written through its REST form.
    public static String firebase_url = "https://zalbezo.firebaseio.example";

    // Google Places nearby search.
    public static String places_url = "https://maps.googleapis.com";

    public static String getServerURL(Context context) {
        return settings_url;
    }
}
