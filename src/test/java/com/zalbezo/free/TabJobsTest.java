package com.zalbezo.free;

import static com.zalbezo.free.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalbezo.stubs.ShadowStubGeocoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubGeocoder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabJobsTest {

    /**
     * Runs after every test, whether it passed or failed, so the state AppRun keeps is not carried
     * into the next test.
     */
    @After
    public void tearDown() throws Exception {
        reset();
    }

    @Test
    public void homeFindSearchesBlueDreamNearby() throws Exception {
        // The Find button should move the pager to the find page and search with its defaults: the
        // first name, the weight at index 1 and the current location.
        TabActivity tabs = openTabs("settings.plist");
        View home = page(tabs, HomeFragment.class).getView();
        home.findViewById(R.id.find_button).performClick();
        FindFragment find = page(tabs, FindFragment.class);
        ListView table = find.getView().findViewById(R.id.store_table);
        // Prices arrive asynchronously, so the assertions wait until the table has at least one
        // row.
        waitFor("prices", () -> table.getAdapter().getCount() > 0);
        settle();
        screenshot(tabs, "find-blue-dream");
        assertEquals(1, ((android.support.v4.view.ViewPager) tabs.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("Blue Dream", ((Spinner) find.getView().findViewById(R.id.name_spinner)).getSelectedItem());
        assertEquals(1, ((Spinner) find.getView().findViewById(R.id.weight_spinner)).getSelectedItemPosition());
        assertEquals("Current Location", ((SearchView) find.getView().findViewById(R.id.search_view)).getQuery().toString());
        assertEquals("Capitol Hill Cannabis", ((StoreObject) table.getAdapter().getItem(0)).name);
    }

    /**
     * Selects the tab rather than swiping; settle lets the pager switch and the fragment view
     * attach before page() looks it up.
     */
    private FindFragment openFind(TabActivity tabs) {
        ((android.support.design.widget.TabLayout) tabs.findViewById(R.id.tab_bar)).getTabAt(1).select();
        settle();
        return page(tabs, FindFragment.class);
    }

    /**
     * Submitting the query starts a search. The wait checks both the count and the first name,
     * because rows from an earlier search could make a count alone pass too early.
     */
    private ListView prices(FindFragment find, String location, String first) {
        ((SearchView) find.getView().findViewById(R.id.search_view)).setQuery(location, true);
        ListView table = find.getView().findViewById(R.id.store_table);
        waitFor("prices near " + location, () -> table.getAdapter().getCount() > 0
                && ((StoreObject) table.getAdapter().getItem(0)).name.equals(first));
        settle();
        return table;
    }

    /** A finger tap on a row: on its price, or on its name. */
    private void tap(ListView table, int position, boolean onPrice) {
        // Scrolling to the row first makes it a child of the list. Its child index is the position
        // minus the first visible position, so position 3 with position 2 at the top is child 1.
        table.setSelection(position);
        settle();
        View row = table.getChildAt(position - table.getFirstVisiblePosition());
        // A price tap lands 20 px in from the row's right edge and a name tap 20 px in from its
        // left edge, both at the row's vertical middle in the list's coordinates.
        float x = onPrice ? row.getRight() - 20 : 20, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up fall 50 ms apart at the same point, so the list sees a plain tap, not a drag
        // or a long press.
        table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * Registers a maps activity that accepts ACTION_VIEW with a geo scheme and the default
     * category, so a map intent aimed at that package can resolve; storeTapWithoutMapsApp leaves
     * it out.
     */
    private static void installMaps() {
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(
                org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        pm.addIntentFilterForActivity(maps, filter);
    }

    @Test
    public void homeSearchAndRefer() throws Exception {
        TabActivity tabs = openTabs("settings.plist");
        View home = page(tabs, HomeFragment.class).getView();
        ((SearchView) home.findViewById(R.id.search_view)).setQuery("San Francisco,CA", true);
        FindFragment find = page(tabs, FindFragment.class);
        ListView table = find.getView().findViewById(R.id.store_table);
        waitFor("prices in San Francisco", () -> table.getAdapter().getCount() == 2);
        assertEquals("San Francisco,CA", AppService.getInstance().currentLocation());
        assertEquals("Haight Herbal", ((StoreObject) table.getAdapter().getItem(0)).name);

        home.findViewById(R.id.refer_button).performClick();
        // The refer button starts a chooser, and the share intent it offers is its EXTRA_INTENT;
        // the shared text must end with this app's store listing id.
        Intent chooser = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.zalbezo.free"));
    }

    @Test
    public void findTabSearchStrainsAndWeights() throws Exception {
        TabActivity tabs = openTabs("settings.plist");
        FindFragment find = openFind(tabs);
        View view = find.getView();
        TextView placeholder = view.findViewById(R.id.placeholder);
        // Before any search, the placeholder shows the select text.
        assertEquals(tabs.getString(R.string.select_placeholder), placeholder.getText().toString());
        // a price result while no name is listed is dropped
        java.util.concurrent.atomic.AtomicBoolean result = heard("priceResultNotification");
        // Asks for prices directly on AppService, bypassing the UI, with index 0, one name and a
        // latitude and longitude pair.
        AppService.getInstance().requestPricesOnWikileaf(0, "Blue Dream", new Double[]{39.7392, -104.9903});
        waitFor("price result", result::get);
        assertEquals(tabs.getString(R.string.select_placeholder), placeholder.getText().toString());

        // a zip code is replaced by its city; two letters bring suggestions, current location first
        SearchView search = view.findViewById(R.id.search_view);
        View typing = search.findViewById(R.id.search_src_text);
        // The text field gets focus in the view and as the shadow activity's current focus before
        // any typing. Queries set with false change only the text and submit nothing.
        typing.requestFocus();
        shadowOf(tabs).setCurrentFocus(typing);
        search.setQuery("97209", false);
        assertEquals("Portland,OR", search.getQuery().toString());
        search.setQuery("Bo", false);
        ListView suggestions = view.findViewById(R.id.suggestions);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        assertEquals("__", suggestions.getAdapter().getItem(0));
        assertEquals("Boston,MA", suggestions.getAdapter().getItem(1));
        assertEquals("Boulder,CO", suggestions.getAdapter().getItem(2));

        ListView table = prices(find, "Denver,CO", "Capitol Hill Cannabis");
        Spinner names = view.findViewById(R.id.name_spinner);
        // Five names are listed for the default strain type, and the first one is selected.
        assertEquals(5, names.getCount());
        assertEquals("Blue Dream", names.getItemAtPosition(0));
        // Child 0 is the top row, because the list has just been filled and not scrolled.
        StoreCell cell = (StoreCell) table.getChildAt(0);
        assertEquals("Capitol Hill Cannabis", cell.getTitle());
        assertEquals("$10", cell.getPrice());
        assertEquals("1020 E Colfax Ave, Denver, CO 80218", cell.getAddress());
        assertEquals("1.9 mi", cell.getDistance());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.recreational).getVisibility());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.delivery).getVisibility());

        // another weight re-sorts at once, without a request: RiNo Leaf has no eighth
        ((Spinner) view.findViewById(R.id.weight_spinner)).setSelection(1);
        // No request is made, so running the queued main-thread work once is enough for the
        // re-sort. Stores without a price at the chosen weight drop out, which leaves 3 rows.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, table.getAdapter().getCount());
        assertEquals("Capitol Hill Cannabis", ((StoreObject) table.getAdapter().getItem(0)).name);
        assertEquals("Front Range Delivery", ((StoreObject) table.getAdapter().getItem(2)).name);

        // another strain type fills the names, and the first name's stores load
        ((Spinner) view.findViewById(R.id.strain_spinner)).setSelection(2);
        // Changing the strain type fills the names before that name's stores load, so the wait
        // checks both the selected name and the row count.
        waitFor("sativa prices", () -> "Sour Diesel".equals(names.getSelectedItem())
                && table.getAdapter().getCount() == 1);
        assertEquals("Mile High Greens", ((StoreObject) table.getAdapter().getItem(0)).name);

        // pull to refresh asks again and stops the spinner
        android.support.v4.widget.SwipeRefreshLayout swipe = view.findViewById(R.id.swiperefresh);
        // There is no real pull gesture here, so the spinner is turned on by hand before asking
        // again; the wait ends only when the refresh turns it off.
        swipe.setRefreshing(true);
        find.requestPrices(false);
        waitFor("refresh done", () -> !swipe.isRefreshing());

        // a place with no store: the pull-down text
        search.setQuery("Boston,MA", true);
        // The empty table and the pull-down text may not update together, so both are awaited.
        waitFor("no stores", () -> table.getAdapter().getCount() == 0
                && placeholder.getText().toString().equals(tabs.getString(R.string.pulldown_placeholder)));
        assertEquals(View.VISIBLE, placeholder.getVisibility());
    }

    @Test
    public void findTabLooksUpAPlaceTheZipTableLacks() throws Exception {
        TabActivity tabs = openTabs("settings.plist");
        FindFragment find = openFind(tabs);
        ((SearchView) find.getView().findViewById(R.id.search_view)).setQuery("Pueblo,CO", true);
        // Submitting a place missing from the zip table leaves a lookup to do; runLookupService
        // runs it, since a service started under Robolectric does not run by itself.
        runLookupService();
        ListView table = find.getView().findViewById(R.id.store_table);
        waitFor("prices in Pueblo", () -> table.getAdapter().getCount() == 1
                && ((StoreObject) table.getAdapter().getItem(0)).name.equals("Pueblo Pines"));
        settle();
        screenshot(tabs, "find-pueblo");
    }

    @Test
    public void cellsTakeContentAndARowDropsTheLastStoresPhoto() throws Exception {
        startServer("settings.plist");
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(app);
        View extra = new View(app);
        // Each of the three cell layouts must place the view it is given inside its own content
        // container, which the parent check confirms.
        for (int layout : new int[]{R.layout.news_cell, R.layout.store_cell, R.layout.suggestion_cell}) {
            View cell = inflater.inflate(layout, null);
            if (cell instanceof NewsCell) ((NewsCell) cell).fillContent(extra);
            if (cell instanceof StoreCell) ((StoreCell) cell).fillContent(extra);
            if (cell instanceof SuggestionCell) ((SuggestionCell) cell).fillContent(extra);
            assertSame(cell.findViewById(R.id.content), extra.getParent());
        }

        // a recycled row: the last store's photo still loads when a store without one is bound
        StoreCell row = (StoreCell) inflater.inflate(R.layout.store_cell, null);
        // A photo is set first, as a recycled row would have one; the store bound next has a
        // title, a url and one price, but no photo field.
        row.setPhoto(server.baseUrl() + "/photo/77.png", R.mipmap.store_placeholder);
        row.setStore(StoreObject.createStoreObjectWikileaf(new org.json.JSONObject(
                "{\"title\":\"Bare\",\"url\":\"/b\",\"all_prices\":{\"1\":\"9\"}}")), 0);
        // settle lets any pending image load finish, so the check sees the row's final image. Only
        // the top-left pixel is compared with the placeholder.
        settle();
        android.widget.ImageView image = row.findViewById(R.id.image);
        android.graphics.Bitmap placeholder = android.graphics.BitmapFactory.decodeResource(app.getResources(), R.mipmap.store_placeholder);
        assertEquals(placeholder.getPixel(0, 0), ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void storeTapOpensTheMapOrTheInfo() throws Exception {
        // With maps installed, a tap on a store's name opens the maps package at a geo URI. The
        // store's name and street appear in the query, with spaces written as +.
        installMaps();
        TabActivity tabs = openTabs("settings.plist");
        ListView table = prices(openFind(tabs), "Denver,CO", "Capitol Hill Cannabis");
        tap(table, 1, false);
        waitFor("map", () -> shadowOf(tabs).peekNextStartedActivity() != null);
        Intent map = shadowOf(tabs).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", map.getPackage());
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:39.7392,-104.9903?q=Mile+High+Greens"));
        assertTrue(map.getDataString(), map.getDataString().contains("1600+Broadway"));
        // The map path must not also show a dialog.
        assertNull(dialog());

        // a delivery-only store has no place on the map: its phone in the info dialog
        tap(table, 3, false);
        waitFor("info dialog", () -> dialog() != null);
        assertEquals("Front Range Delivery has no map location. Reach it at (303) 555-0104", dialogText());
        screenshot(tabs, "store-delivery-info");
        dialog().dismiss();
    }

    @Test
    public void storeTapWithoutMapsApp() throws Exception {
        // Without installMaps nothing can handle the map intent, so even a store with an address
        // falls back to the info dialog, and no activity starts.
        TabActivity tabs = openTabs("settings.plist");
        ListView table = prices(openFind(tabs), "Denver,CO", "Capitol Hill Cannabis");
        tap(table, 0, false);
        waitFor("info dialog", () -> dialog() != null);
        assertEquals("Capitol Hill Cannabis has no map location. Reach it at (303) 555-0102", dialogText());
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }

    @Test
    public void priceReportIsStoredInFirebase() throws Exception {
        TabActivity tabs = openTabs("settings.plist");
        ListView table = prices(openFind(tabs), "Denver,CO", "Capitol Hill Cannabis");
        // A tap on the price, not the name, opens the report screen for that store.
        tap(table, 1, true);
        Intent intent = started(tabs, ReportActivity.class);
        assertNotNull(intent);
        ReportActivity report = org.robolectric.Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        TableLayout rows = report.findViewById(R.id.table);
        // The report table's rows are read by fixed index: row 0 is the store name, row 4 the
        // eighth confirm, row 10 the ounce field and row 11 the submit button.
        Button submit = (Button) ((TableRow) rows.getChildAt(11)).getChildAt(0);
        assertEquals("Mile High Greens", ((TextView) ((TableRow) rows.getChildAt(0)).getChildAt(0)).getText().toString());
        // Submit stays disabled until at least one price is given; confirming the listed eighth
        // price enables it.
        assertFalse(submit.isEnabled());

        Button confirmEighth = (Button) ((TableRow) rows.getChildAt(4)).getChildAt(1);
        assertEquals("Confirm $35", confirmEighth.getText().toString());
        confirmEighth.performClick();
        assertTrue(submit.isEnabled());
        EditText ounce = (EditText) ((TableRow) rows.getChildAt(10)).getChildAt(0);
        // A value with three decimal places is refused and the field is cleared; the same value
        // with two decimal places is kept.
        ounce.setText("199.999");
        assertEquals("", ounce.getText().toString());
        ounce.setText("199.99");
        settle();
        screenshot(report, "report");
        submit.performClick();
        waitFor("confirmation", () -> dialog() != null);
        // The report is only sent after the confirmation dialog is accepted.
        click(android.content.DialogInterface.BUTTON_POSITIVE);
        // Waits until exactly one entry is stored under the prices path, then reads it as JSON. It
        // holds the store and strain details, the confirmed eighth and the typed ounce. The gram
        // price was never set, so there is no key for it.
        waitFor("stored report", () -> server.firebaseData("/firebase/prices").size() == 1);
        String stored = server.firebaseData("/firebase/prices").values().iterator().next();
        org.json.JSONObject json = new org.json.JSONObject(stored);
        assertEquals("Mile High Greens", json.getString("name"));
        assertEquals("Blue Dream", json.getString("sname"));
        assertEquals("hybrid", json.getString("stype"));
        assertEquals("35", json.getString("u_eighth"));
        assertEquals("199.99", json.getString("u_ounce"));
        assertFalse(json.has("u_gram"));
        assertTrue(report.isFinishing());
    }
}
