/*
 * Geocodes the location text in its intent on the service's worker thread and answers through the
 * ResultReceiver the intent carries. Code 0 carries the first match's latitude and longitude
 * joined by one space, such as "39.7 -104.9". Code 1 carries a message when nothing matches or the
 * lookup throws. The text comes back under the key it arrived with, so a receiver can tell the
 * answers apart.
 */
package com.zalbezo.free;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.List;
import java.util.Locale;

/**
 * Geocodes a typed location. Answers code 0 with "lat lon", or code 1 with a message; both carry
 * the location text back.
 */
public class FetchLocationIntentService extends IntentService {

    public FetchLocationIntentService() {
        super("FetchLocationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        ResultReceiver receiver = intent.getParcelableExtra("com.zalbezo.free.RECEIVER");
        String location = intent.getStringExtra("com.zalbezo.free.LOCATION_DATA_EXTRA");
        // Without a receiver there is nowhere to answer, so no lookup is done.
        if (receiver == null)
            return;

        // It starts at 1, so only a found address sets 0.
        int code = 1;
        String message;
        try {
            List<Address> addresses = new Geocoder(this, Locale.US).getFromLocationName(location, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                code = 0;
                message = address.getLatitude() + " " + address.getLongitude();
            } else {
                message = "No place found for " + location;
            }
        } catch (Exception e) {
            message = "Location lookup failed for " + location;
        }

        Bundle bundle = new Bundle();
        bundle.putString("com.zalbezo.free.RESULT_DATA_KEY", message);
        bundle.putString("com.zalbezo.free.LOCATION_DATA_EXTRA", location);
        receiver.send(code, bundle);
    }
}
