/*
 * Keeps one process-wide instance that holds the launch flags from a remote Setting, the user's
 * saved choices, the last geocoded place and cached search data, and starts the background
 * requests. getInstance(Context) must run first; the no-argument getInstance and the static
 * locationToLatLong see nothing before it. initializeService loads the saved choices from
 * SharedPreferences and registers the connectivity receiver, and flushData writes the choices
 * back. The place, popular, price, store and news results reach screens as local broadcasts with
 * fixed action names. fetchZip and postFirebasePrice send none.
 */
package com.zalbezo.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The app's single service: remote settings, saved choices, the device's place, and the requests
 * to the outside servers. Every result goes out as a local broadcast.
 */
public class AppService {
    private static final String TAG = "AppService";
    /**
     * The SharedPreferences file name; initializeService and flushData must use the same keys in
     * it.
     */
    private static final String PREFS = "AppService";
    /**
     * Passed to requestPermissions so the activity's permission callback can tell this request
     * apart; it is package-visible so that code can match it.
     */
    static final int REQUEST_CURRENT_LOCATION = 112;
    /**
     * Result code for the system location-settings screen that retrievePlacemark opens.
     */
    private static final int REQUEST_CHECK_SETTINGS = 111;
    /**
     * The array index is the type number handed to Popular, and it is also the popularStrains slot
     * for that type.
     */
    private static final String[] STRAIN_TYPES = {"hybrid", "indica", "sativa"};

    /**
     * Null until the first getInstance(Context); it is never replaced after that.
     */
    private static AppService instance = null;

    /**
     * The application context, so the long-lived singleton holds no activity.
     */
    private Context context = null;
    /**
     * Null until applySetting; while it is null every flag getter answers false.
     */
    private Setting setting = null;

    /**
     * The last address found by retrievePlacemark; a failed lookup leaves the previous one here.
     */
    public Address mPlacemark = null;

    private boolean ageVerified = false;
    private boolean rated = false;
    private int launchCount = 0;
    /**
     * These choices are loaded by initializeService, but their setters change memory only, so they
     * are not saved until flushData runs.
     */
    private int currentStrain = 0;
    private int currentWeight = 0;
    /**
     * One name per strain type 0 to 2, saved under current_name_0, current_name_1 and
     * current_name_2.
     */
    private String[] currentNames = new String[3];
    private String currentLocation = null;

    /**
     * The constructor fills it with three nulls so that set(type, ...) can work; a slot stays null
     * until its load succeeds.
     */
    private List<List<String>> popularStrains = new ArrayList<List<String>>();
    /**
     * Coordinates handed to requestAllPopularStrains, keyed by their location text;
     * locationToLatLong falls back to these.
     */
    private HashMap<String, Double[]> handedLocations = new HashMap<String, Double[]>();
    /**
     * Filled once by getStrainTable and kept after that, even when it is empty because the read
     * failed.
     */
    private List<String[]> strainTable = null;
    /**
     * Set only through setNews; loadNews itself broadcasts raw text.
     */
    private List<HashMap<String, String>> news = null;

    private AppService(Context context) {
        this.context = context.getApplicationContext();
        // ArrayList.set on an empty list would throw IndexOutOfBoundsException, so the three slots
        // must exist before any load completes.
        for (int k = 0; k < 3; k++)
            popularStrains.add(null);
    }

    /**
     * Synchronized so that two first calls make only one instance; the context is ignored once the
     * instance exists.
     */
    public static synchronized AppService getInstance(Context context) {
        if (instance == null)
            instance = new AppService(context);
        return instance;
    }

    public static AppService getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    /**
     * On a first run nothing is saved, so the flags read false, the counts 0 and the names and
     * location null. Each call registers one more receiver.
     */
    public void initializeService() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        ageVerified = prefs.getBoolean("age_verified", false);
        rated = prefs.getBoolean("rated", false);
        launchCount = prefs.getInt("launch_count", 0);
        currentStrain = prefs.getInt("current_strain", 0);
        currentWeight = prefs.getInt("current_weight", 0);
        for (int k = 0; k < 3; k++)
            currentNames[k] = prefs.getString("current_name_" + k, null);
        currentLocation = prefs.getString("current_location", null);

        context.registerReceiver(new NetworkStateChangeReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * apply() writes in the background; every field is written each time, changed or not.
     */
    public void flushData() {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putBoolean("age_verified", ageVerified);
        editor.putBoolean("rated", rated);
        editor.putInt("launch_count", launchCount);
        editor.putInt("current_strain", currentStrain);
        editor.putInt("current_weight", currentWeight);
        for (int k = 0; k < 3; k++)
            editor.putString("current_name_" + k, currentNames[k]);
        editor.putString("current_location", currentLocation);
        editor.apply();
    }

    private void send(Intent intent) {
        // LocalBroadcastManager delivers only inside this process, to receivers registered through
        // it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // launch gate

    public void applySetting(Setting setting) {
        // Passing null turns every flag off again.
        this.setting = setting;
    }

    private static boolean flagOn(int value) {
        // Only a positive value means on; 0 and negative values mean off.
        return value > 0;
    }

    public boolean stopAppFlag() {
        return setting != null && flagOn(setting.stop_flag);
    }

    public boolean updateAppFlag() {
        return setting != null && flagOn(setting.update_flag);
    }

    public boolean needStateVerification() {
        return setting != null && flagOn(setting.state_verify);
    }

    public boolean useFirebase() {
        return setting != null && flagOn(setting.firebase_enable);
    }

    public boolean hasBeenAgeVerified() {
        return ageVerified;
    }

    public void setAgeVerified(boolean verified) {
        ageVerified = verified;
        flushData();
    }

    public void setRated(boolean rated) {
        this.rated = rated;
        flushData();
    }

    public void launchRateApp(AppCompatActivity activity) {
        launchCount += 1;
        flushData();
        // launchCount was already raised and saved above, so it counts this launch. With
        // rate_first_time 5, calls 1 to 4 show nothing and every call from the 5th on prompts
        // until setRated(true). flagOn keeps a 0 from prompting on every launch, since launchCount
        // >= 0 always holds.
        if (!rated && setting != null && flagOn(setting.rate_first_time) && launchCount >= setting.rate_first_time)
            Utils.showRateMeDialogDelay(activity);
    }

    // location

    public void retrievePlacemark(Activity activity, boolean request) {
        // Without permission it asks only when request is true, then returns with no lookup and no
        // broadcast; the caller must run it again after the grant.
        if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (request)
                ActivityCompat.requestPermissions(activity,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CURRENT_LOCATION);
            return;
        }

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            // Only cached positions are read, network first and GPS as fallback; no fresh fix is
            // asked for.
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null)
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            Log.e(TAG, "no location: " + e.getMessage());
        }
        // It opens the settings screen only when asked, with nothing cached and both providers
        // off. If a provider is on but nothing is cached, it goes on and broadcasts with the old
        // placemark.
        if (request && location == null && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                && !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CHECK_SETTINGS);
            return;
        }

        final Location found = location;
        new AsyncTask<Void, Void, Address>() {
            @Override
            protected Address doInBackground(Void... params) {
                if (found == null)
                    return null;
                try {
                    // Locale.US asks for English address fields, matching the English names in
                    // US_STATES.
                    List<Address> list = new Geocoder(context, Locale.US)
                            .getFromLocation(found.getLatitude(), found.getLongitude(), 1);
                    if (list != null && list.size() > 0)
                        return list.get(0);
                } catch (Exception e) {
                    Log.e(TAG, "geocoder: " + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Address address) {
                // onPostExecute runs on the main thread, so mPlacemark is only written there. The
                // broadcast goes out even when the lookup failed, so receivers should check
                // placemarkValid.
                if (address != null)
                    mPlacemark = address;
                send(new Intent("locationChangedNotification"));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean placemarkValid() {
        // A non-US address is still stored in mPlacemark but counts as invalid.
        return mPlacemark != null && "US".equalsIgnoreCase(mPlacemark.getCountryCode());
    }

    /**
     * 51 pairs of full name and two-letter code, the 50 states plus DC, matched case-insensitively
     * by USStateToShortName.
     */
    private static final String[][] US_STATES = {
            {"Alabama", "AL"}, {"Alaska", "AK"}, {"Arizona", "AZ"}, {"Arkansas", "AR"},
            {"California", "CA"}, {"Colorado", "CO"}, {"Connecticut", "CT"}, {"Delaware", "DE"},
            {"District of Columbia", "DC"}, {"Florida", "FL"}, {"Georgia", "GA"}, {"Hawaii", "HI"},
            {"Idaho", "ID"}, {"Illinois", "IL"}, {"Indiana", "IN"}, {"Iowa", "IA"},
            {"Kansas", "KS"}, {"Kentucky", "KY"}, {"Louisiana", "LA"}, {"Maine", "ME"},
            {"Maryland", "MD"}, {"Massachusetts", "MA"}, {"Michigan", "MI"}, {"Minnesota", "MN"},
            {"Mississippi", "MS"}, {"Missouri", "MO"}, {"Montana", "MT"}, {"Nebraska", "NE"},
            {"Nevada", "NV"}, {"New Hampshire", "NH"}, {"New Jersey", "NJ"}, {"New Mexico", "NM"},
            {"New York", "NY"}, {"North Carolina", "NC"}, {"North Dakota", "ND"}, {"Ohio", "OH"},
            {"Oklahoma", "OK"}, {"Oregon", "OR"}, {"Pennsylvania", "PA"}, {"Rhode Island", "RI"},
            {"South Carolina", "SC"}, {"South Dakota", "SD"}, {"Tennessee", "TN"}, {"Texas", "TX"},
            {"Utah", "UT"}, {"Vermont", "VT"}, {"Virginia", "VA"}, {"Washington", "WA"},
            {"West Virginia", "WV"}, {"Wisconsin", "WI"}, {"Wyoming", "WY"},
    };

    /**
     * ("us", " New York ") gives "NY", since the match trims and ignores case. ("CA", "Ontario")
     * and unknown US names come back exactly as given, untrimmed.
     */
    public String USStateToShortName(String country, String state) {
        if (state == null || !"US".equalsIgnoreCase(country))
            return state;
        for (String[] pair : US_STATES) {
            if (pair[0].equalsIgnoreCase(state.trim()))
                return pair[1];
        }
        return state;
    }

    /**
     * "City,ST" gives its coordinates from the zip table, else those handed to
     * requestAllPopularStrains for the same trimmed text, else null.
     */
    public static Double[] locationToLatLong(String location) {
        if (location == null)
            return null;
        // "Denver, CO" splits into two parts and is tried against Ziplatlong after trimming. Text
        // with no comma or with two commas skips that table and only checks handedLocations.
        String[] parts = location.split(",");
        if (parts.length == 2 && instance != null) {
            Ziplatlong.getZip(instance.context);
            Double[] ll = Ziplatlong.getLatLong(parts[0].trim(), parts[1].trim());
            if (ll != null)
                return ll;
        }
        // handedLocations is searched with the trimmed text, so it matches only keys that were
        // stored already trimmed.
        return instance == null ? null : instance.handedLocations.get(location.trim());
    }

    // search

    public void fetchZip() {
        // Runs Ziplatlong.getZip off the calling thread; no result and no broadcast come back.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Ziplatlong.getZip(context);
            }
        });
    }

    public void requestAllPopularStrains(String location, Double[] ll) {
        // The pair is stored only when both are non-null.
        if (location != null && ll != null)
            handedLocations.put(location, ll);

        for (int type = 0; type < STRAIN_TYPES.length; type++) {
            // For type 1 this gives AppConfig.wikileaf_url + "/strains/popular/indica/".
            String url = AppConfig.wikileaf_url + "/strains/popular/" + STRAIN_TYPES[type] + "/";
            Popular.loadFromURL(url, type, new Popular.PopularListener() {
                @Override
                public void popularLoadCompletion(Popular inst) {
                    // An invalid load sends nothing and keeps the old list. The three loads finish
                    // in no fixed order, and each one broadcasts its own type in "stype".
                    if (!inst.isValid())
                        return;
                    popularStrains.set(inst.strainType, inst.myNames);
                    Intent intent = new Intent("popularChangedNotification");
                    intent.putExtra("stype", inst.strainType);
                    send(intent);
                }
            });
        }
    }

    public List<String> getPopularStrains(int type) {
        // Returns null both for a bad type and for a type whose load has not succeeded yet.
        if (type < 0 || type >= popularStrains.size())
            return null;
        return popularStrains.get(type);
    }

    /**
     * Synchronized so that two threads don't both parse the file.
     */
    private synchronized List<String[]> getStrainTable() {
        if (strainTable != null)
            return strainTable;
        List<String[]> table = new ArrayList<String[]>();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("strains.csv"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                // Only lines with exactly three comma fields are kept: type number, name, id. A
                // name that contains a comma drops its line.
                if (fields.length == 3)
                    table.add(fields);
            }
            reader.close();
        } catch (Exception e) {
            Log.e(TAG, "strain table: " + e.getMessage());
        }
        strainTable = table;
        return strainTable;
    }

    /**
     * Returns 0 for a null name, for no match or for an unparsable id. For example, type 1 and
     * "some name " match the row {"1", "Some Name", " 42"} and give 42; row[0] must equal the type
     * text exactly, while the id is trimmed.
     */
    public int getWikileafStrainID(int type, String name) {
        if (name == null)
            return 0;
        for (String[] row : getStrainTable()) {
            if (row[0].equals(Integer.toString(type)) && row[1].equalsIgnoreCase(name.trim())) {
                try {
                    return Integer.parseInt(row[2].trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public void requestPricesOnWikileaf(int type, String name, Double[] ll) {
        // Unlike the popular loads, every completion is broadcast with no validity check, so
        // receivers must judge the Price themselves.
        Price.loadFromWikileaf(AppConfig.wikileaf_url + "/dispensaries/price-search", type, name, ll,
                new Price.PriceListener() {
                    @Override
                    public void priceLoadComplete(Price inst) {
                        Intent intent = new Intent("priceResultNotification");
                        intent.putExtra("pobj", inst);
                        send(intent);
                    }
                });
    }

    public void queryMapOnWikileaf(StoreObject store) {
        // The store's own href is the page loaded; the loaded Store goes out under "sobj".
        Store.loadFromURL(store.href, store, new Store.StoreListener() {
            @Override
            public void storeLoadComplete(Store inst) {
                Intent intent = new Intent("storeOpenNotification");
                intent.putExtra("sobj", inst);
                send(intent);
            }
        });
    }

    public int currentStrain() {
        return currentStrain;
    }

    public void setCurrentStrain(int strain) {
        currentStrain = strain;
    }

    public int currentWeight() {
        return currentWeight;
    }

    public void setCurrentWeight(int weight) {
        currentWeight = weight;
    }

    public String currentName(int type) {
        // A type outside 0 to 2 reads null, and setCurrentName ignores it.
        return (type < 0 || type > 2) ? null : currentNames[type];
    }

    public void setCurrentName(int type, String name) {
        if (type >= 0 && type <= 2)
            currentNames[type] = name;
    }

    public String currentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(String location) {
        currentLocation = location;
    }

    public String urlEncode(String text) {
        try {
            // Spaces become "+", so "Blue Dream" gives "Blue+Dream". A null text makes encode
            // throw, and the catch then returns null.
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    // news

    public void loadNews() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.news_url).openConnection();
                    // Only the connect timeout is set; reading the response has none.
                    connection.setConnectTimeout(10000);
                    return Utils.getConnectionString(connection).second;
                } catch (Exception e) {
                    Log.e(TAG, "news: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String content) {
                Intent intent = new Intent("newsNotification");
                // A broadcast without the "content" extra means the fetch failed.
                if (content != null)
                    intent.putExtra("content", content);
                send(intent);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setNews(List<HashMap<String, String>> news) {
        this.news = news;
    }

    public List<HashMap<String, String>> getNews() {
        return news;
    }

    // report

    public void postFirebasePrice(StoreObject store) {
        HashMap<String, Object> data = store.firebaseObject();
        // A store with no firebaseObject is not posted.
        if (data == null)
            return;
        // The body is built on the caller's thread before the handoff, so the posting thread only
        // sends finished text.
        final String body = new JSONObject(data).toString();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.firebase_url + "/prices.json").openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(10000);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    // Reading the response completes the request. The reply is only logged, and
                    // the caller learns nothing of success.
                    Log.d(TAG, "firebase: " + Utils.getConnectionString(connection).second);
                } catch (Exception e) {
                    Log.e(TAG, "firebase: " + e.getMessage());
                }
            }
        });
    }
}
