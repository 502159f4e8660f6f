/*
 * Drives MainActivity, the store price finder: start loads settings.plist, grants location at the
 * Denver fix and builds the activity, which fills its store list from the server's price answers
 * for the device's place. Tests then use the refresh and share menu items and back presses, send a
 * price request by hand and wait for its broadcast, and search places missing from the zip table,
 * so the host must run FetchLocationIntentService through runLookupService. Native graphics mode
 * lets screenshot draw the window into a PNG.
 */
package com.zalbezo.free;

import static com.zalbezo.free.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalbezo.stubs.ShadowStubGeocoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /**
     * Every finder test starts from the same settings and Denver fix, so the search field opens on
     * Denver,CO.
     */
    private MainActivity start() throws Exception {
        startServer("settings.plist");
        device(true, 39.7392, -104.9903);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The table's adapter holds StoreObject items, so rows are read back as the parsed stores.
     */
    private static StoreObject row(ListView table, int k) {
        return (StoreObject) table.getAdapter().getItem(k);
    }

    @Test
    public void finderScreenSearchesTheDevicePlace() throws Exception {
        MainActivity main = start();
        ListView table = main.findViewById(R.id.store_table);
        // The server's answer for Denver gives four stores once the request completes.
        waitFor("prices", () -> table.getAdapter().getCount() == 4);
        settle();
        screenshot(main, "main");
        assertEquals("Denver,CO", ((SearchView) main.findViewById(R.id.search_view)).getQuery().toString());
        assertEquals("Capitol Hill Cannabis", row(table, 0).name);

        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        // Refresh turns the swipe spinner on at once; it goes off when the reload finishes, and
        // the list again has four rows.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertTrue(swipe.isRefreshing());
        waitFor("refreshed", () -> !swipe.isRefreshing());
        assertEquals(4, table.getAdapter().getCount());

        shadowOf(main).clickMenuItem(R.id.menu_share);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // The first back press does not finish the screen; only the second one does.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void priceResultWithNoNameListedIsDropped() throws Exception {
        startServer("settings.plist");
        device(true, null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registered after the screen's own receivers, so once this flag is set the screen has
        // already handled the result.
        java.util.concurrent.atomic.AtomicBoolean result = heard("priceResultNotification");
        // The result this request brings is dropped, so the list stays empty.
        AppService.getInstance().requestPricesOnWikileaf(0, "Blue Dream", new Double[]{39.7392, -104.9903});
        waitFor("price result", result::get);
        assertEquals(0, ((ListView) main.findViewById(R.id.store_table)).getAdapter().getCount());
    }

    @Test
    public void placeOutsideTheZipTableIsGeocoded() throws Exception {
        MainActivity main = start();
        ListView table = main.findViewById(R.id.store_table);
        waitFor("prices", () -> table.getAdapter().getCount() == 4);
        ((SearchView) main.findViewById(R.id.search_view)).setQuery("Pueblo,CO ", true);
        // Pueblo,CO is not in the zip table, so the search starts FetchLocationIntentService,
        // which the host runs here; the point it finds is kept under the trimmed name Pueblo,CO,
        // as the assertion below checks.
        runLookupService();
        waitFor("prices in Pueblo", () -> table.getAdapter().getCount() == 1);
        assertEquals("Pueblo Pines", row(table, 0).name);
        assertArrayEquals(new Double[]{38.2544, -104.6091}, AppService.locationToLatLong("Pueblo,CO"));

        ((SearchView) main.findViewById(R.id.search_view)).setQuery("Atlantis,XX", true);
        // A place the geocoder cannot resolve ends in a toast naming the query, and no request for
        // prices.
        runLookupService();
        settle();
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("No place found for Atlantis,XX", text.getText().toString());
    }
}
