/*
 * Stand-in for the device's geocoding service under Robolectric: a shadow of
 * android.location.Geocoder that answers from the small place table stubs/data/places.csv.
 * getFromLocation gives the nearest known place; getFromLocationName gives the place named
 * ("City", "City,ST" or "City, State"), or nothing.
 */
package com.zalbezo.stubs;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Rereads the place table on every call; isPresent is fixed at true, unlike Android, where it
 * reports whether a geocoding backend exists on the device.
 */
@Implements(Geocoder.class)
public class ShadowStubGeocoder {

    private static List<Address> places() throws IOException {
        List<Address> list = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/data/places.csv"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|");
            Address a = new Address(Locale.US);
            a.setLocality(f[0]);
            a.setAdminArea(f[1]);
            a.setCountryCode(f[2]);
            a.setLatitude(Double.parseDouble(f[3]));
            a.setLongitude(Double.parseDouble(f[4]));
            list.add(a);
        }
        return list;
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        Address nearest = null;
        double best = Double.MAX_VALUE;
        for (Address a : places()) {
            double d = Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude);
            if (d < best) { best = d; nearest = a; }
        }
        List<Address> result = new ArrayList<>();
        // Gives at most one address whatever maxResults is, unlike Android, which may return up to
        // maxResults addresses.
        if (nearest != null && maxResults > 0) result.add(nearest);
        return result;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        List<Address> result = new ArrayList<>();
        String[] parts = name.split(",");
        String city = parts[0].trim(), state = parts.length > 1 ? parts[1].trim() : null;
        for (Address a : places()) {
            if (result.size() >= maxResults) break;
            if (!a.getLocality().equalsIgnoreCase(city)) continue;
            if (state == null || a.getAdminArea().equalsIgnoreCase(state)
                    || a.getAdminArea().substring(0, 2).equalsIgnoreCase(state)) result.add(a);
        }
        return result;
    }
}
