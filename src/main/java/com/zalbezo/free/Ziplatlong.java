/*
 * Loads a CSV asset of zip, city, state, latitude and longitude rows once into a static array. It
 * answers three kinds of lookup on that array: zip to "City,ST", city and state to coordinates,
 * and a city-prefix autocomplete. getZip must have run first; until then the lookups return null
 * or add nothing. getZip and the two exact lookups are synchronized on the class, while
 * findLocationMatches relies on the volatile field alone.
 */
package com.zalbezo.free;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashSet;

public class Ziplatlong {
    private static final String TAG = "Ziplatlong";
    /**
     * null until getZip has run, then fixed for the life of the process.
     */
    private static volatile Zip[] zip_array = null;

    /**
     * Plain mutable record for one CSV row.
     */
    public static class Zip {
        public Zip(String z, String c, String s, double lat, double longt) {
            this.zip = z;
            this.city = c;
            this.state = s;
            this.latitude = lat;
            this.longitude = longt;
        }

        public String zip;
        public String city;
        public String state;
        public double latitude;
        public double longitude;
    }

    /**
     * Accepts only exactly five digits after trimming. Since all keys have equal length,
     * String.compareTo orders them as numbers would; "02134", for example, is found as "City,ST".
     */
    public static synchronized String getZipLocation(String zip) {
        zip = zip.trim();

        if (zip_array == null) {
            return null;
        }

        if (zip == null || zip.length() != 5) {
            return null;
        }

        if (!TextUtils.isDigitsOnly(zip)) {
            return null;
        }

        // zip_array is sorted by zip code, so stop once past the searched value
        for (Zip zip_data : zip_array) {
            int compareValue = zip.compareTo(zip_data.zip);

            if (compareValue < 0) {
                return null;
            } else if (compareValue == 0) {
                return zip_data.city + "," + zip_data.state;
            }
        }

        return null;
    }

    /**
     * state is upper-cased before an exact match, while city is matched ignoring case. The first
     * matching row wins, and the result is {latitude, longitude}.
     */
    public static synchronized Double[] getLatLong(String city, String state) {
        state = state.toUpperCase();

        if (zip_array == null) {
            return null;
        }

        for (Zip zip_data : zip_array) {
            if (state.equals(zip_data.state)) {
                if (city.equalsIgnoreCase(zip_data.city)) {
                    return new Double[]{zip_data.latitude, zip_data.longitude};
                }
            }
        }

        return null;
    }

    /**
     * Adds "City,ST" entries whose start matches prefix ignoring case, stopping once list reaches
     * max. The LinkedHashSet drops repeats from cities with several zips and keeps first-seen
     * order.
     */
    public static void findLocationMatches(LinkedHashSet<String> list, String prefix, int max) {
        if (list.size() >= max) {
            return;
        }

        if (zip_array == null) {
            return;
        }

        int selected_len = prefix.length();
        int zip_len = zip_array.length;

        for (int i = 0; i < zip_len; ++i) {
            int city_len = zip_array[i].city.length();

            // A prefix no longer than the city is compared with the city's start only, so "Spring"
            // matches "Springfield".
            if (city_len >= selected_len) {
                if (prefix.equalsIgnoreCase(zip_array[i].city.substring(0, selected_len))) {
                    list.add(zip_array[i].city + "," + zip_array[i].state);
                    if (list.size() >= max) {
                        return;
                    }
                }
            } else if (prefix.charAt(city_len) == ',') {
                String loc = zip_array[i].city + "," + zip_array[i].state;

                if (loc.length() >= selected_len && prefix.equalsIgnoreCase(loc.substring(0, selected_len))) {
                    list.add(loc);
                    if (list.size() >= max) {
                        return;
                    }
                }
            }
        }

        Log.d(TAG, "list: " + list);
    }

    public static synchronized Zip[] getZip(Context context) {
        if (zip_array != null)
            return zip_array;

        // The initial capacity is sized to roughly the expected row count to avoid repeated
        // growth.
        ArrayList<Zip> zip_list = new ArrayList<Zip>(42000);
        AssetManager am = context.getAssets();

        try (InputStream csvFile = am.open("zip_data.csv");
             BufferedReader reader = new BufferedReader(new InputStreamReader(csvFile, Charset.forName("UTF-8")))) {
            String line;

            while ((line = reader.readLine()) != null) {
                String[] str_array = line.split(",");

                // Rows without exactly five comma-separated fields, such as blank lines or a city
                // containing a comma, are skipped.
                if (str_array.length != 5) {
                    continue;
                }

                double lat = Double.parseDouble(str_array[3]);
                double lon = Double.parseDouble(str_array[4]);

                Zip zip_data = new Zip(str_array[0], str_array[1], str_array[2], lat, lon);
                zip_list.add(zip_data);
            }
        } catch(IOException e) {
            Log.e(TAG, "Error on read csv");
            e.printStackTrace();
        }

        // Whatever rows were read before an IOException are cached, even if none were read, and
        // later calls return them without rereading the file. The table is published only once it
        // is filled, since findLocationMatches reads it without the lock.
        zip_array = zip_list.toArray(new Zip[zip_list.size()]);

        return zip_array;
    }
}
