/*
 * Holds store prices for one named strain and loads them on a background task in one of two ways.
 * loadFromURL fetches an HTML page with GET and parseData collects stores from its flower section.
 * loadFromWikileaf posts a strain ID and a box around a latitude and longitude, and parsePostData
 * reads the JSON array reply. Either way each store is tagged with the strain type and name and
 * kept in myPrices, and the listener is called on the main thread even after a failure, leaving
 * isValid to tell the outcome.
 */
package com.zalbezo.free;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Price implements Parcelable {
    public interface PriceListener {
        void priceLoadComplete(Price inst);
    }

    private static final String TAG = "Price";

    public PriceListener delegate = null;
    public int strainType = 0;
    public String myName = null;
    public String myLocation = null;
    public String myUrl = null;
    /**
     * Latitude at index 0 and longitude at index 1; read only by the POST path.
     */
    public Double[] myLatLng = null;
    public List<StoreObject> myPrices = null;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads the parcel.
     */
    protected Price(Parcel in) {
        strainType = in.readInt();
        myName = in.readString();
        myLocation = in.readString();
        myUrl = in.readString();
        myPrices = in.createTypedArrayList(StoreObject.CREATOR);
    }

    /**
     * Leaves myLocation null; used by the POST path, where myLatLng satisfies the location part of
     * isValid.
     */
    public Price(String url, int strainType, String name, PriceListener delegate) {
        this.myUrl = url;
        this.myName = name;
        this.myLocation = null;
        this.strainType = strainType;
        this.delegate = delegate;
    }

    public Price(String url, int strainType, String name, String location, PriceListener delegate) {
        this.myUrl = url;
        this.myName = name;
        this.myLocation = location;
        this.strainType = strainType;
        this.delegate = delegate;
    }

    public static Price loadFromURL(String url, int strainType, String name, String location, PriceListener delegate) {
        Price obj = new Price(url, strainType, name, location, delegate);
        obj.loadData();
        return obj;
    }

    private void loadData() {
        PriceTask task = new PriceTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myUrl);
        } else {
            task.execute(myUrl);
        }
    }

    public static Price loadFromWikileaf(String url, int strainType, String name, Double[] latLng, PriceListener delegate) {
        Price obj = new Price(url, strainType, name, delegate);
        obj.myLatLng = latLng;
        obj.loadDataFromWikileaf();
        return obj;
    }

    private void loadDataFromWikileaf() {
        PricePostTask task = new PricePostTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myUrl);
        } else {
            task.execute(myUrl);
        }
    }

    public boolean isValid() {
        // An empty store list still counts as valid, while a failed load leaves myPrices null.
        return ((myUrl != null) && (myName != null) && ((myLocation != null) || (myLatLng != null))  && (myPrices != null));
    }

    private class PriceTask extends AsyncTask<String, Void, String> {
        public PriceTask() {}

        @Override
        protected String doInBackground(String... urls) {
            Utils.Pair<Integer, String> data = null;

            try {
                URL url = new URL(urls[0]);

                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.setConnectTimeout(10000);

                connection.connect();

                data = Utils.getConnectionString(connection);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return (data == null) ? null : parseData(data.second);
        }

        @Override
        protected void onPostExecute(String result) {
            if (delegate != null) {
                delegate.priceLoadComplete(Price.this);
            }
        }
    }

    public String parseData(String html) {
        if (html == null) {
            return null;
        }

        final String SECTION = "section";
        final String NG_SHOW = "data-ng-show";
        final String A_TAG = "a";
        final String TITLE = "title";

        // 0 gives "hybrid", 1 "indica" and any other value "sativa".
        String full_strain_type = (strainType == 0) ? "hybrid" : ((strainType == 1) ? "indica" : "sativa");

        List<StoreObject> prices = new ArrayList<StoreObject>();

        Document doc = Jsoup.parse(html);

        Elements sections = doc.getElementsByTag(SECTION);

        Element targetSection = null;

        // Only the first section whose data-ng-show contains "flower", ignoring case, is used;
        // with none, myPrices becomes an empty list.
        for (Element el: sections) {
            String ngShow = el.attr(NG_SHOW);

            if (targetSection == null && ngShow.toLowerCase().contains("flower")) {
                targetSection = el;
            }
        }

        if (targetSection != null) {
            Elements anchors = targetSection.getElementsByTag(A_TAG);

            for (Element a: anchors) {
                String title = a.attr(TITLE);

                if (title.isEmpty()) {
                    // it's not a store
                    continue;
                }

                // StoreObject decides whether an anchor yields a store; null results are skipped.
                StoreObject store = StoreObject.createStoreObject(a);
                if (store != null) {
                    store.setStrain(full_strain_type, myName);
                    prices.add(store);
                }
            }
        }

        myPrices = prices;

        return "success";
    }

    /**
     * A body that is not a JSON array throws JSONException, which PricePostTask catches, leaving
     * myPrices null.
     */
    public String parsePostData(String json_str) throws JSONException {
        if (json_str == null) {
            return null;
        }

        final String TITLE = "title";

        String full_strain_type = (strainType == 0) ? "hybrid" : ((strainType == 1) ? "indica" : "sativa");

        List<StoreObject> prices = new ArrayList<StoreObject>();

        JSONArray json = new JSONArray(json_str);

        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.getJSONObject(i);

            String title = obj.optString(TITLE);

            if (title != null) {
                StoreObject store = StoreObject.createStoreObjectWikileaf(obj);
                if (store != null) {
                    store.setStrain(full_strain_type, myName);
                    prices.add(store);
                }
            }
        }

        myPrices = prices;

        return "success";
    }

    private class PricePostTask extends AsyncTask<String, Void, String> {
        public PricePostTask() {}

        @Override
        protected String doInBackground(String... urls) {
            Utils.Pair<Integer, String> data = null;

            try {
                AppService singleton = AppService.getInstance();

                // The ID comes from AppService for this type and name and is sent as it is.
                int strain_id = singleton.getWikileafStrainID(strainType, myName);

                // The box reaches 0.5 degrees of latitude and 0.6521739130434783 of longitude each
                // way: for 40.0, -74.0 it sends nelat 40.5, swlat 39.5, nelng about -73.348 and
                // swlng about -74.652. A null or short myLatLng throws here and ends in a null
                // result.
                final double incr_lat = 0.5;
                final double incr_lng = 0.6521739130434783;

                double latitude = myLatLng[0];
                double longitude = myLatLng[1];

                // The form body is built by plain concatenation of numbers, with unit_id fixed at
                // 1.
                String params = "strain_id=" + strain_id;
                params += "&unit_id=1";
                params += "&nelat=" + (latitude + incr_lat);
                params += "&nelng=" + (longitude + incr_lng);
                params += "&swlat=" + (latitude - incr_lat);
                params += "&swlng=" + (longitude - incr_lng);

                URL url = new URL(urls[0]);

                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);

                // Getting the output stream already opens the connection, so the later connect()
                // has no further effect; try-with-resources closes the writer and the request
                // stream.
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"))) {
                    writer.write(params);
                    writer.flush();
                }

                connection.connect();

                data = Utils.getConnectionString(connection);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Parse errors are printed and give a null result, with myPrices left null.
            if (data != null) {
                try {
                    return parsePostData(data.second);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (delegate != null) {
                delegate.priceLoadComplete(Price.this);
            }
        }
    }

    public void dump() {
        Log.d(TAG, "price from " + myUrl);
    }

    /**
     * Writes in the order the Parcel constructor reads; delegate and myLatLng are not written, so
     * a rebuilt instance has both null and needs myLocation for isValid.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(strainType);
        parcel.writeString(myName);
        parcel.writeString(myLocation);
        parcel.writeString(myUrl);
        parcel.writeTypedList(myPrices);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Price> CREATOR = new Parcelable.Creator<Price>() {
        @Override
        public Price createFromParcel(Parcel in) {
            return new Price(in);
        }

        @Override
        public Price[] newArray(int size) {
            return new Price[size];
        }
    };
}
