/*
 * Represents one store whose details load in the background. loadFromURL sets name, URL and
 * delivery flag from a StoreObject, then fetches the URL plus "/info" on a StoreTask. parseData
 * scrapes coordinates from script text and the address and phone from the info block. When
 * coordinates were found, a PlaceTask runs a nearby search on the Places web service and
 * parsePlaces keeps the first result whose name matches. The listener's storeLoadComplete runs on
 * the main thread after the last step that runs, and every field except the listener goes through
 * Parcelable.
 */
package com.zalbezo.free;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.DataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Store implements Parcelable {
    private static final String TAG = "Store";

    public interface StoreListener {
        public void storeLoadComplete(Store store);
    }

    public static final Parcelable.Creator<Store> CREATOR = new Parcelable.Creator<Store>() {
        @Override
        public Store createFromParcel(Parcel in) {
            return new Store(in);
        }

        @Override
        public Store[] newArray(int size) {
            return new Store[size];
        }
    };

    /**
     * Not written to the parcel, so a Store rebuilt from a Parcel has no listener and reports
     * nothing.
     */
    public StoreListener delegate = null;

    public String myName = null;
    public String myUrl = null;

    public String myPhone = null;
    public String myAddress = null;
    public String myLatitude = null;
    public String myLongitude = null;
    /**
     * Holds 1 when the store offers delivery but is neither recreational nor a dispensary,
     * otherwise 0; kept as an int so it goes through writeInt and readInt.
     */
    public int myDeliveryOnly = 0;

    /**
     * These three fields are set only by parsePlaces, and only together, when a result is
     * accepted.
     */
    public String myPlaceID = null;
    public String myPlaceName = null;
    public String myPlaceAddress = null;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a field added to one must be
     * added at the same position in the other.
     */
    protected Store(Parcel in) {
        myName = in.readString();
        myUrl = in.readString();

        myPhone = in.readString();
        myAddress = in.readString();
        myLatitude = in.readString();
        myLongitude = in.readString();
        myDeliveryOnly = in.readInt();

        myPlaceID = in.readString();
        myPlaceName = in.readString();
        myPlaceAddress = in.readString();
    }

    public Store(String storeUrl, StoreObject storeObject, StoreListener cb) {
        myUrl = storeUrl;
        myName = storeObject.name;
        delegate = cb;
        // Example: delivery true with recreational and dispensary false gives 1; delivery true
        // with dispensary true gives 0.
        myDeliveryOnly = storeObject.delivery && !storeObject.recreational && !storeObject.dispensary ? 1 : 0;
    }

    public static Store loadFromURL(String storeUrl, StoreObject storeObject, StoreListener cb) {
        Store ret = new Store(storeUrl, storeObject, cb);
        // The load has only started when this returns, so the store's scraped fields are still
        // null until storeLoadComplete fires.
        ret.loadData();
        return ret;
    }

    private void loadData() {

        String url = myUrl + "/info";

        StoreTask task = new StoreTask();
        // From Honeycomb on, plain execute() runs tasks one at a time on a single thread, so the
        // pool executor lets several stores load at once; older releases lack executeOnExecutor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        else
            task.execute(url);
    }

    /**
     * Returns false without any request when no coordinates were scraped, so StoreTask must then
     * report completion itself.
     */
    private boolean queryPlaces() {
        if (myLatitude == null || myLongitude == null)
            return false;

        String url = AppConfig.places_url + "/maps/api/place/nearbysearch/json" +
                     "?key=YOUR_GOOGLE_PLACES_API_KEY";
        // The coordinate strings go into the query as stored by the parse methods.
        url += "&location=" + myLatitude + "," + myLongitude;
        url += "&name=";
        // The store name is URL-encoded because it can contain spaces, commas or ampersands that
        // would break the query string.
        url += AppService.getInstance().urlEncode(myName);
        // The nearby search takes its radius in meters.
        url += "&radius=500";

        PlaceTask task = new PlaceTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        else
            task.execute(url);

        // True means a PlaceTask now owns the completion callback.
        return true;
    }

    public boolean isValid() {
        return myUrl != null && myName != null;
    }

    public boolean parseGoogleMapLocation(String text) {
        // Splits on '?' and '&', so the first piece is the base address and the rest are query
        // pairs; the base must contain both "google" and "map", case-insensitively.
        String[] input = TextUtils.split(text, "[\\?\\&]");
        if (input.length < 2)
            return false;
        if (!input[0].toLowerCase().contains("google"))
            return false;
        if (!input[0].toLowerCase().contains("map"))
            return false;

        boolean found = false;
        for (String pair : input) {
            // Skips any piece equal to the base, not only the first one.
            if (pair.equals(input[0]))
                continue;
            if (!pair.startsWith("q="))
                continue;
            // Example: a base followed by "?z=3&q=39.7,-104.9" gives latitude "39.7" and longitude
            // "-104.9". The parts are not checked as numbers, and a later q= pair overwrites an
            // earlier one.
            String[] loc = TextUtils.split(pair.substring(2), ",");
            if (loc.length >= 2) {
                myLatitude = loc[0];
                myLongitude = loc[1];
                found = true;
            }
        }
        return found;
    }

    // Extracts the values of the "lat" and "lon" fields embedded in script text;
    // each value ends at the nearest following ',' or '}'.
    public boolean parseGoogleMapLocation2(String text) {
        int latStart = text.indexOf("\"lat\":");
        if (latStart < 0)
            return false;
        // 6 is the length of "lat" with its quotes and the colon, so latStart now points at the
        // first character of the value.
        latStart += 6;
        int latEnd = text.indexOf(",", latStart);
        int latEnd2 = text.indexOf("}", latStart);
        if (latEnd < 0) latEnd = latEnd2;
        if (latEnd2 < 0) latEnd2 = latEnd;
        // Keeps whichever terminator comes first. If only one is found, that one is used, and if
        // neither is found the end stays -1 and is rejected below.
        if (latEnd >= latEnd2) latEnd = latEnd2;
        if (latEnd < 0)
            return false;

        int lonStart = text.indexOf("\"lon\":");
        if (lonStart < 0)
            return false;
        lonStart += 6;
        int lonEnd = text.indexOf(",", lonStart);
        int lonEnd2 = text.indexOf("}", lonStart);
        // Example: in {"lat":39.7,"lon":-104.9} no comma follows the longitude, so its end is the
        // closing brace.
        if (lonEnd < 0) lonEnd = lonEnd2;
        if (lonEnd2 < 0) lonEnd2 = lonEnd;
        if (lonEnd >= lonEnd2) lonEnd = lonEnd2;
        if (lonEnd < 0)
            return false;

        String lat, lon;
        try {
            // Both values must parse before any field changes, so a bad number leaves earlier
            // coordinates in place. Converting to a double and back also normalizes text such as
            // "39.70" to "39.7".
            double latitude = Double.parseDouble(text.substring(latStart, latEnd));
            double longitude = Double.parseDouble(text.substring(lonStart, lonEnd));
            lat = Double.toString(latitude);
            lon = Double.toString(longitude);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return false;
        }

        // parseData calls this for every script, so the last script holding both keys wins.
        myLatitude = lat;
        myLongitude = lon;
        return true;
    }

    /**
     * Keeps the trimmed text only when it starts with a digit or '('. Example: "(303) 555" is
     * returned, while "Call us" gives null.
     */
    private String getTelephone(String text) {
        if (text == null || text.isEmpty())
            return null;
        text = text.trim();
        if (text == null || text.isEmpty())
            return null;
        char ch = text.charAt(0);
        if (ch >= '0' && ch <= '9')
            return text;
        if (ch == '(')
            return text;
        return null;
    }

    /**
     * Joins the raw data nodes of an element, such as script bodies, with single spaces; returns
     * null when there are none.
     */
    private String getData(Element node) {
        if (node.dataNodes().size() <= 0)
            return null;

        StringBuilder sb = new StringBuilder();
        for (DataNode node2 : node.dataNodes()) {
            String str = node2.getWholeData();

            if (sb.length() > 0)
                sb.append(" ");

            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Recursive: a leaf gives its trimmed text or null. A parent joins its children's non-null
     * texts with spaces, so loose text directly inside a parent that has child elements is left
     * out.
     */
    private String getText(Element node) {
        if (node.children().size() <= 0) {
            String str = node.text().trim();
            if (str.length() > 0)
                return str;
            return null;
        }

        ArrayList<String> text = new ArrayList<String>(5);
        for (Element node2 : node.children()) {
            String str = getText(node2);
            if (str != null)
                text.add(str);
        }

        if (text.size() <= 0)
            return null;

        StringBuilder sb = new StringBuilder();
        for (String str : text) {
            if (sb.length() > 0)
                sb.append(" ");
            sb.append(str);
        }

        // Tidies separators left by joining. Example: children "Denver", "," and "CO" join to
        // "Denver , CO", which becomes "Denver, CO".
        int pos = sb.indexOf(" , ");
        while (pos >= 0) {
            sb.replace(pos, pos + 3, ", ");
            pos = sb.indexOf(" , ");
        }

        return sb.toString();
    }

    /**
     * Returns "success" for any non-null page, even when nothing was found. Only null input gives
     * null, which makes StoreTask skip the Places query.
     */
    public String parseData(String html) {
        if (html == null)
            return null;

        Document doc = Jsoup.parse(html);

        for (Element script : doc.getElementsByTag("script")) {
            String data = getData(script);
            if (data != null && !data.isEmpty()) {
                parseGoogleMapLocation2(data);
            }
        }

        for (Element info : doc.getElementsByTag("div")) {
            // The class check is a substring match, so any class name containing "dispensary-info"
            // also qualifies.
            if (!info.attr("class").contains("dispensary-info"))
                continue;

            // Each row is a child of the info block. An img inside it with pin.svg in its src
            // marks the row's text as the address, and phone.svg marks it as the phone; the null
            // checks keep the first match of each.
            for (Element i : info.children()) {
                for (Element j : i.children()) {
                    if (j.tagName().equals("img")) {
                        if (j.attr("src").contains("pin.svg") && myAddress == null) {
                            myAddress = i.text();
                            if (myAddress == null)
                                myAddress = getText(i);
                        }
                        if (j.attr("src").contains("phone.svg") && myPhone == null) {
                            myPhone = i.text();
                            if (myPhone == null)
                                myPhone = getText(i);
                        }
                    }
                }
            }
        }

        return "success";
    }

    /**
     * Writes the scraped details to the debug log; the longitude is logged only together with the
     * latitude.
     */
    public void dump() {
        Log.d(TAG, "store: " + myName);
        if (myAddress != null)
            Log.d(TAG, "address: " + myAddress);
        if (myPhone != null)
            Log.d(TAG, "phone: " + myPhone);
        if (myLatitude != null)
            Log.d(TAG, "location: " + myLatitude + " " + myLongitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(myName);
        dest.writeString(myUrl);

        dest.writeString(myPhone);
        dest.writeString(myAddress);
        dest.writeString(myLatitude);
        dest.writeString(myLongitude);
        dest.writeInt(myDeliveryOnly);

        dest.writeString(myPlaceID);
        dest.writeString(myPlaceName);
        dest.writeString(myPlaceAddress);
    }

    /**
     * Throws JSONException when the data isn't a JSON object with a "results" array; PlaceTask
     * catches it. Returns "success" when a place was accepted, otherwise null.
     */
    public String parsePlaces(String data) throws JSONException {
        if (data == null)
            return null;

        boolean success = false;

        JSONObject json = new JSONObject(data);
        JSONArray array = json.getJSONArray("results");
        if (array.length() <= 0)
            return null;

        // Normalizes by removing every run of non-letters and non-digits and lowercasing. Example:
        // "Green Leaf, LLC" becomes "greenleafllc".
        String myName2 = myName.replaceAll("[^\\p{Alpha}\\p{Digit}]+", "").toLowerCase();

        for (int i = 0; i < array.length(); i++) {
            JSONObject place = array.getJSONObject(i);

            String id = place.optString("place_id");
            if (id == null)
                continue;

            String address = place.optString("vicinity");
            if (address == null)
                continue;

            String name = place.optString("name");
            if (name == null)
                continue;

            // A lone result that has a rating is accepted without comparing names.
            if (array.length() == 1 && place.has("rating")) {
                myPlaceID = id;
                myPlaceName = name;
                myPlaceAddress = address;
                success = true;
                break;
            }

            String name2 = name.replaceAll("[^\\p{Alpha}\\p{Digit}]+", "").toLowerCase();
            // Either name containing the other counts as a match. Example: "greenleafllc" contains
            // "greenleaf", so a result named "Green Leaf" is taken, and the loop stops at the
            // first match.
            if (name2.equalsIgnoreCase(myName2) || name2.contains(myName2) || myName2.contains(name2)) {
                myPlaceID = id;
                myPlaceName = name;
                myPlaceAddress = address;
                success = true;
                break;
            }
        }

        return success ? "success" : null;
    }

    /**
     * parseData runs in doInBackground, so the scraped fields are written off the main thread;
     * onPostExecute reads them on the main thread after that.
     */
    private class StoreTask extends AsyncTask<String, Void, String> {
        public StoreTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            Utils.Pair<Integer, String> result = null;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Only the connect timeout of 10 seconds is set here.
                conn.setConnectTimeout(10000);
                conn.connect();
                result = Utils.getConnectionString(conn);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            // The second element of the pair is passed as the page text.
            if (result != null)
                return parseData(result.second);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The short-circuit runs queryPlaces only after a successful parse. If queryPlaces
            // starts a request, this callback is skipped and PlaceTask delivers it instead.
            if (result == null || !queryPlaces()) {
                if (delegate != null)
                    delegate.storeLoadComplete(Store.this);
            }
        }
    }

    private class PlaceTask extends AsyncTask<String, Void, String> {
        public PlaceTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            Utils.Pair<Integer, String> result = null;
            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // The Places request gets half the connect timeout of the page request.
                conn.setConnectTimeout(5000);
                conn.connect();
                result = Utils.getConnectionString(conn);
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            if (result != null) {
                try {
                    // Parse errors are caught here so that a malformed response still reaches
                    // onPostExecute and the callback.
                    return parsePlaces(result.second);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Fires whatever the outcome; when nothing matched, the place fields stay null.
            if (delegate != null)
                delegate.storeLoadComplete(Store.this);
        }
    }
}
