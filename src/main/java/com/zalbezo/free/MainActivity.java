/*
 * Runs the main screen: a search box chooses a location, spinners choose a strain, a name and a
 * weight, and a list shows store prices for that choice. Location text becomes coordinates through
 * AppService or, failing that, through FetchLocationIntentService, whose reply comes back to
 * AddressResultReceiver before AppService is asked for popular names. Later results arrive as
 * local broadcasts that mMessageReceiver routes to refresh the name spinner, fill the price list
 * or open a map for a tapped store. Spinner choices are written back into AppService, and one-shot
 * ignore flags let selections set in code skip their listener.
 */
package com.zalbezo.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    final private static String TAG = "MainActivity";

    /**
     * Request code that onActivityResult compares against before it retries the placemark lookup.
     */
    final private static int REQUEST_CHECK_SETTINGS = 111;

    private ListView table = null;

    private SwipeRefreshLayout swipe = null;

    private CustomAdapter adapter = null;

    private TextView placeholder = null;

    private Spinner weightList = null;

    private Spinner strainList = null;

    private Spinner nameList = null;

    private SearchView mSearchView = null;

    private ProgressBar mProgressbar = null;

    /**
     * Selected positions of the weight and strain spinners; saveDropdown copies them from the
     * spinners into these fields and AppService, and updateDropdown pushes them back onto the
     * spinners.
     */
    private int mCurrentWeight = 0;
    private int mCurrentStrain = 0;

    /**
     * Address text put in the search box by an automatic location search. Once it is non-null,
     * updatePlacemark does nothing, so after the first successful automatic search no further one
     * replaces the user's query.
     */
    private String mCurrentAddress = null;

    /**
     * Index of the saved name within the current name list, or -1 when no name is saved or the
     * list lacks it.
     */
    private int mCurrentName = -1;

    private ArrayAdapter mNameAdapter = null;

    private ListView mSuggestionTable = null;

    private SuggestionAdapter mSuggestionAdapter = null;

    /**
     * One-shot flags: when set, the next onItemSelected for that spinner clears the flag and
     * returns without saving anything or reloading.
     */
    private boolean ignoreStrainUpdate = false;

    private boolean ignoreWeightUpdate = false;

    private boolean ignoreNameUpdate = false;

    /**
     * True when onCreate found no connection; the first internetChangedNotification that reports a
     * connection then reloads the screen and clears it.
     */
    private boolean noInternet = false;

    /**
     * all_data holds every price from the last accepted result, and data is the subset for the
     * current weight that the list adapter shows. data stays null until the first result or
     * clearPrices, and showPlaceholder uses that null to pick its select text.
     */
    private List<StoreObject> data = null;
    private List<StoreObject> all_data = null;

    /**
     * Store row last tapped for a map lookup; a storeOpenNotification is used only when its store
     * name equals this row's name.
     */
    private StoreObject last_query = null;

    private AddressResultReceiver mResultReceiver = null;

    private Double mResultLocation[] = null;

    /**
     * Set while FetchLocationIntentService is resolving a location; new lookups are dropped until
     * AddressResultReceiver clears it.
     */
    private boolean mRequestingLocation = false;

    /**
     * Time of the last back press that only showed the exit toast, compared against in
     * onBackPressed.
     */
    private long mLastBackPress = 0;

    /**
     * X position of the last touch release in the store list, measured from the list's left edge;
     * mItemListener uses it to tell whether the price part of a cell was tapped. It is -1 until
     * the first release.
     */
    private float touchX = -1;

    /**
     * Shared by all three spinners, which are told apart by view id. A strain change reloads the
     * name list, a weight change refilters the loaded prices, and a name change saves the name and
     * fetches prices.
     */
    private AdapterView.OnItemSelectedListener mSpinnerItemListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Spinner v = (Spinner)parent;

            if (v.getId() == R.id.strain_spinner) {
                if (ignoreStrainUpdate) {
                    ignoreStrainUpdate = false;
                    return;
                }

                // saveDropdown returns false when the selected strain equals mCurrentStrain, so
                // names are reloaded only when the strain really changed.
                if (saveDropdown() == false)
                    return;

                // Setting the name spinner's selection inside refreshNames can in turn fire the
                // name branch below, which requests prices for the new strain.
                refreshNames(mCurrentStrain);
            } else if (v.getId() == R.id.weight_spinner) {
                if (ignoreWeightUpdate) {
                    ignoreWeightUpdate = false;
                    return;
                }

                // Also records the strain position; the return value is ignored because only the
                // weight matters here.
                saveDropdown();
                // Refilters prices already loaded for the new weight; no new request is made.
                updateWeightPrice(mCurrentWeight);
            } else if (v.getId() == R.id.name_spinner) {
                if (ignoreNameUpdate) {
                    ignoreNameUpdate = false;
                    return;
                }

                // The name is saved for the current strain before requestPrices reads the
                // selection and sends the request.
                saveName();
                requestPrices(true);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            return;
        }
    };

    /**
     * Handles the actions registered in registerForBroadcasts and turns each into the screen
     * update it needs; broadcasts without an action are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() == null)
                return;

            if (intent.getAction().equals("locationChangedNotification")) {
                updatePlacemark();
            }
            else if (intent.getAction().equals("popularChangedNotification")) {
                int stype = intent.getIntExtra("stype", -1);

                // Only strain types 0 to 2 are accepted, and refreshNames further drops any type
                // other than the current strain.
                if (stype < 0 || stype > 2) {
                    return;
                }

                refreshNames(stype);
            }
            else if (intent.getAction().equals("priceResultNotification")) {
                Price price = intent.getParcelableExtra("pobj");

                if (price == null)
                    return;

                updatePrices(price);
            }
            else if (intent.getAction().equals("storeOpenNotification")) {
                Store store = intent.getParcelableExtra("sobj");

                if (store == null)
                    return;

                // A store result is shown only when it belongs to the row last tapped, so answers
                // for an earlier tap are dropped.
                if (last_query == null)
                    return;

                if (store.myName == null)
                    return;

                if (store.myName.equals(last_query.name) == false) {
                    return;
                }

                openGoogleMap(store);
            }
            else if (intent.getAction().equals("internetChangedNotification")) {
                boolean internet = intent.getBooleanExtra("internet", false);

                Log.d(TAG, "internet : " + internet);

                // Acts only on the change from an offline start to online: if the activity began
                // with a connection, or the broadcast reports none, nothing happens.
                if (!noInternet || !internet)
                    return;

                updatePlaceholder();
                refreshNames(mCurrentStrain);

                // Cleared after the reload so later connectivity broadcasts are ignored.
                noInternet = false;
            }
        }
    };

    /**
     * Pull-to-refresh asks for prices again; hideLoading stops the refresh circle when a matching
     * result arrives or when no name is selected.
     */
    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            requestPrices(false);
        }
    };

    /**
     * Tapping a store row opens the report screen when AppService enables that feature and the tap
     * landed on the price part of the cell; any other tap looks up the store's map location.
     */
    private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Object obj = parent.getItemAtPosition(position);

            if (obj == null || !(obj instanceof StoreObject))
                return;

            StoreObject price = (StoreObject)obj;

            boolean onPrice = false;

            // touchX was recorded by mTouchListener on the release that completed this click,
            // since the touch listener runs before the list handles the event.
            if (AppService.getInstance().useFirebase() && view instanceof StoreCell)
                onPrice = ((StoreCell)view).onPrice(touchX);

            if (onPrice) {
                openReport(price);
            } else {
                queryMap(price);
            }
        }
    };

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Records only the release point; returning false leaves the event to the list, so
            // scrolling and clicks keep working.
            if (event.getAction() == MotionEvent.ACTION_UP)
                touchX = event.getX() - view.getLeft();

            return false;
        }
    };

    private AdapterView.OnItemClickListener mSuggestionListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Object obj = parent.getItemAtPosition(position);

            if (obj == null || !(obj instanceof String))
                return;

            String query = (String) obj;

            // "__" is the entry updateSuggestions puts first when a placemark is known; choosing
            // it searches the device's current address instead of a place name.
            if (query.equals("__")) {
                searchPopularStrainsByCurrentAddress();
            } else {
                // Submitting the chosen text goes through onQueryTextSubmit just like a typed
                // query.
                mSearchView.setQuery(query, true);
            }
        }
    };

    /**
     * Losing focus reruns updateSuggestions, which hides the list unless the query has at least
     * two characters and some view in the activity still holds focus.
     */
    View.OnFocusChangeListener mQueryFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus == false)
                updateSuggestions();
        }
    };

    SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String s){
            // called when a user submit query in the search box
            AppService.getInstance().setCurrentLocation(s);

            // The text is saved as the current location before this call resolves it to
            // coordinates and requests popular names for it.
            getPopularStrains(s);

            if (mSearchView != null)
                mSearchView.clearFocus();

            hideSuggestions();

            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {

            // A five-digit query is replaced by the place name found for it, without submitting.
            // setQuery fires onQueryTextChange again with that name, which then takes the
            // suggestions branch.
            if (isZipCode(s)) {
                String l = Ziplatlong.getZipLocation(s);

                if (l != null) {
                    if (mSearchView != null)
                        mSearchView.setQuery(l, false);

                    // Hidden after setQuery because the nested change callback may just have shown
                    // suggestions for the new text.
                    hideSuggestions();
                }
            } else {
                updateSuggestions();
            }

            return true;
        }
    };

    /**
     * Finds and wires the views, restores the saved strain and weight, then has AppService start
     * its rate prompt and zip fetch. updateDropdown runs only after all three spinners have
     * adapters and listeners, because it sets their selections.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mProgressbar = (ProgressBar) findViewById(R.id.progressbar);

        mSearchView = (SearchView) findViewById(R.id.search_view);

        // mCurrentAddress is still null here, so setupSearch only styles the box and attaches its
        // listeners.
        setupSearch();

        swipe = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        swipe.setOnRefreshListener(mRefreshListener);

        // A Handler made on the main thread makes AddressResultReceiver run its callback there, so
        // it can update views directly.
        mResultReceiver = new AddressResultReceiver(new Handler());

        AppCompatSpinner spinner = (AppCompatSpinner) findViewById(R.id.strain_spinner);

        ArrayAdapter<CharSequence> strain = ArrayAdapter.createFromResource(this, R.array.strains, R.layout.spinner_item);
        strain.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spinner.setAdapter(strain);

        strainList = spinner;

        strainList.setOnItemSelectedListener(mSpinnerItemListener);

        AppCompatSpinner nameSpinner = (AppCompatSpinner) findViewById(R.id.name_spinner);

        // Starts empty; refreshNames fills the name spinner later.
        List<String> list = new ArrayList<String>();

        mNameAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, list);

        mNameAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        nameSpinner.setAdapter(mNameAdapter);

        nameList = nameSpinner;

        nameList.setOnItemSelectedListener(mSpinnerItemListener);

        spinner = (AppCompatSpinner) findViewById(R.id.weight_spinner);

        ArrayAdapter<CharSequence> weight = ArrayAdapter.createFromResource(this, R.array.weights, R.layout.spinner_item);
        weight.setDropDownViewResource(R.layout.spinner_dropdown_item);

        spinner.setAdapter(weight);

        weightList = spinner;

        weightList.setOnItemSelectedListener(mSpinnerItemListener);

        noInternet = !Utils.hasInternet(this);

        registerForBroadcasts();

        placeholder = (TextView) findViewById(R.id.placeholder);

        table = (ListView) findViewById(R.id.store_table);

        // data is still null here, so the list starts empty and updatePlaceholder shows the select
        // text, or the no-connection text when offline.
        adapter = new CustomAdapter(getApplicationContext(), data);
        table.setAdapter(adapter);
        table.setOnItemClickListener(mItemListener);
        table.setOnTouchListener(mTouchListener);

        updatePlaceholder();

        mSuggestionTable = (ListView) findViewById(R.id.suggestions);

        // No suggestions until updateSuggestions supplies a list.
        mSuggestionAdapter = new SuggestionAdapter(getApplicationContext(), null);
        mSuggestionTable.setAdapter(mSuggestionAdapter);

        mSuggestionTable.setOnItemClickListener(mSuggestionListener);

        hideSuggestions();

        Utils.addFooter(this, mSuggestionTable);

        mCurrentStrain = AppService.getInstance().currentStrain();
        mCurrentWeight = AppService.getInstance().currentWeight();

        // With true, each spinner's next selection event is skipped, so restoring the saved
        // positions neither writes them back nor starts a price request; refreshNames still fills
        // the name list.
        updateDropdown(true);

        AppService.getInstance().launchRateApp(this);

        AppService.getInstance().fetchZip();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onStart(){
        super.onStart();

        // Without a placemark, AppService is asked to retrieve one; with one already known,
        // updatePlacemark runs at once instead of waiting for a locationChangedNotification.
        if (AppService.getInstance().mPlacemark == null) {
            AppService.getInstance().retrievePlacemark(this, true);
        } else {
            updatePlacemark();
        }
    }

    @Override
    public void onPause() {
        AppService.getInstance().flushData();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate, so broadcasts keep reaching the screen while
        // it is stopped and until it is destroyed.
        unregisterForBroadcasts();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        switch(item.getItemId()) {

            case R.id.menu_contact:
                Log.i(TAG, "contact menu item selected");

                Utils.openContactUs(this);

                return true;

            case R.id.menu_refresh:
                Log.i(TAG, "Refresh menu item selected");

                // Shows the refresh circle as if the user had pulled down; hideLoading clears it.
                swipe.setRefreshing(true);
                requestPrices(false);

                return true;

            case R.id.menu_share:
                Log.i(TAG, "Share menu item selected");

                Utils.openShareApp(this);

                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Pushes mCurrentStrain and mCurrentWeight onto the spinners and reloads the names. Each flag
     * is set just before the selection it guards, so true drops the event that selection raises
     * once, while false lets it run like a user change.
     */
    public void updateDropdown(boolean ignoreUpdate) {
        ignoreStrainUpdate = ignoreUpdate;
        strainList.setSelection(mCurrentStrain);

        ignoreWeightUpdate = ignoreUpdate;
        weightList.setSelection(mCurrentWeight);

        ignoreNameUpdate = ignoreUpdate;
        refreshNames(mCurrentStrain);
    }

    /**
     * Copies both spinner positions into the fields and AppService and reports whether the strain
     * changed. For example, stored strain 0 with row 1 selected returns true, while a weight
     * change alone returns false.
     */
    public boolean saveDropdown() {
        int strain = strainList.getSelectedItemPosition();

        boolean changed = (mCurrentStrain != strain);

        mCurrentStrain = strain;
        AppService.getInstance().setCurrentStrain(strain);

        int weight = weightList.getSelectedItemPosition();
        mCurrentWeight = weight;
        AppService.getInstance().setCurrentWeight(weight);

        return changed;
    }

    /**
     * Stores the selected name under the current strain, so each strain keeps its own name; with
     * an empty list the selected item is null and is passed on as it is.
     */
    public void saveName() {

        String name = (String)nameList.getSelectedItem();

        AppService.getInstance().setCurrentName(mCurrentStrain, name);
    }

    /**
     * Fills the name spinner with AppService's popular names for stype and selects the saved name,
     * or the first entry when the saved one is absent. Calls for a strain other than the current
     * one are ignored, so a broadcast about another type cannot overwrite the list.
     */
    public void refreshNames(int stype) {

        if (stype != mCurrentStrain)
            return;

        List<String>arr = AppService.getInstance().getPopularStrains(stype);

        // A null list is treated as empty, which leaves the spinner with no selection and makes
        // requestPrices stop at its null-name check.
        if (arr == null) {
            arr = new ArrayList<String>();
        }

        Log.d(TAG, "get list " + stype + " " + arr.size());

        String name = AppService.getInstance().currentName(stype);

        int idx = -1;

        if (name != null) {
            // indexOf gives -1 when the saved name is not in the new list, for example after the
            // location changed, and index 0 is then selected.
            idx = arr.indexOf(name);
        }

        mCurrentName = idx;

        mNameAdapter.clear();
        mNameAdapter.addAll(arr);
        mNameAdapter.notifyDataSetChanged();

        nameList.setSelection((idx < 0) ? 0 : idx);
    }

    private void showLoading() {
        mProgressbar.setVisibility(View.VISIBLE);
    }

    /**
     * Stops both progress indicators: the bar and the pull-to-refresh circle.
     */
    private void hideLoading() {
        mProgressbar.setVisibility(View.GONE);
        swipe.setRefreshing(false);
    }

    private void hidePlaceholder() {
        table.setVisibility(View.VISIBLE);

        placeholder.setVisibility(View.INVISIBLE);

        hideLoading();
    }

    /**
     * Picks the text in order: no connection first, then nothing loaded yet while data is null,
     * otherwise an empty result that the user can pull down to retry.
     */
    private void showPlaceholder() {

        table.setVisibility(View.INVISIBLE);

        if (!Utils.hasInternet(this)) {
            placeholder.setText(R.string.no_internet_placeholder);
        } else if (data == null) {
            placeholder.setText(R.string.select_placeholder);
        } else {
            placeholder.setText(R.string.pulldown_placeholder);
        }

        placeholder.setVisibility(View.VISIBLE);
    }

    private void updatePlaceholder() {

        // A null or empty list shows the placeholder; any entry shows the table.
        if (data == null || data.size() == 0)
            showPlaceholder();
        else
            hidePlaceholder();
    }

    private void registerForBroadcasts() {
        IntentFilter filter = new IntentFilter();

        // Action names are matched as strings in mMessageReceiver, so a new action has to be added
        // in both places.
        filter.addAction("locationChangedNotification");
        filter.addAction("popularChangedNotification");
        filter.addAction("priceResultNotification");
        filter.addAction("storeOpenNotification");
        filter.addAction("internetChangedNotification");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mMessageReceiver, filter);
    }

    private void unregisterForBroadcasts() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                mMessageReceiver);
    }

    /**
     * Runs the automatic location search only while mCurrentAddress is null, so once a search has
     * set it, later placemark or start events leave the query alone.
     */
    private void updatePlacemark() {

        if (mCurrentAddress == null)
            searchPopularStrainsBySavedLocationOrCurrentAddress();
        else
            return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED retries the location lookup.
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode != RESULT_CANCELED) {
            AppService.getInstance().retrievePlacemark(this, false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the current-location request code is handled: a grant restarts the placemark
        // lookup, while a denial or an empty result only logs.
        switch (requestCode) {
            case AppService.REQUEST_CURRENT_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        AppService.getInstance().retrievePlacemark(this, false);
                    } else if(grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        Log.d(TAG, "permission denined");
                    }
                } else {
                    Log.d(TAG, "request cancelled");
                }
                return;
            }
        }
    }

    /**
     * Reports whether any view in the window holds focus, not the search box in particular.
     */
    private boolean searchFocus() {
        View view = getCurrentFocus();

        if (view == null)
            return false;

        return true;
    }

    private void hideSuggestions() {
        mSuggestionTable.setVisibility(View.GONE);
    }

    /**
     * Builds the suggestion list from the query. It needs at least two characters and a focused
     * view, then collects location matches, with a limit of 30 passed in, after the optional "__"
     * entry.
     */
    private void updateSuggestions() {

        if (mSearchView == null)
            return;

        String expression = mSearchView.getQuery().toString();

        if (expression.length() < 2 || searchFocus() == false) {
            mSuggestionTable.setVisibility(View.GONE);
            return;
        }

        // Insertion order keeps "__" first and the matches in the order found, and the set drops
        // duplicate entries.
        LinkedHashSet<String> resultSet = new LinkedHashSet<String>(30);

        if (AppService.getInstance().mPlacemark != null) {
            resultSet.add("__");
        }

        // base is 1 when "__" was added and 0 otherwise; when no match was added beyond it, the
        // list is hidden, so "__" never appears alone.
        int base = resultSet.size();

        Ziplatlong.findLocationMatches(resultSet, expression, 30);

        if (resultSet.size() <= base) {
            mSuggestionTable.setVisibility(View.GONE);
            return;
        }

        List<String> data = new ArrayList<String>(resultSet);

        mSuggestionAdapter.setData(data);
        mSuggestionAdapter.notifyDataSetChanged();

        mSuggestionTable.setVisibility(View.VISIBLE);
        // Scrolls back to the first entry, since a reused list may have been scrolled.
        mSuggestionTable.smoothScrollToPosition(0);
    }

    @Override
    public void onBackPressed() {

        // A first press shows the toast and records the time. A second press within 2000 ms, for
        // example after 1500 ms, leaves the screen, while one after 3000 ms only starts a new
        // window.
        long now = MyDate.todayDate().getTimeInMillis();

        if (now - mLastBackPress < 2000) {
            super.onBackPressed();
        } else {

            mLastBackPress = now;

            Toast.makeText(this, R.string.exit_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used when coordinates are already known, as from AddressResultReceiver, so no lookup is
     * needed; loc can be null there when the reply could not be parsed.
     */
    private boolean getPopularStrains(String location, Double[] loc) {

        String lname = location.trim();

        AppService.getInstance().requestAllPopularStrains(lname, loc);

        return true;
    }

    /**
     * Trims the text, tries AppService's own location table and falls back to the background
     * geocoding service when the table has no entry.
     */
    private boolean getPopularStrains(String location) {

        String lname = location.trim();
        Double[] loc = AppService.locationToLatLong(lname);

        if (loc != null) {
            AppService.getInstance().requestAllPopularStrains(lname, loc);
        } else {
            startIntentService(lname);
        }

        return true;
    }

    /**
     * Builds "locality,state" from the placemark, shortening the state with USStateToShortName,
     * and submits it; submitting triggers onQueryTextSubmit, which saves the text as the current
     * location and requests names.
     */
    private boolean searchPopularStrainsByCurrentAddress() {

        Address addr = AppService.getInstance().mPlacemark;

        if (addr == null) {
            return false;
        }

        String state = addr.getAdminArea();
        state = AppService.getInstance().USStateToShortName(addr.getCountryCode(), state);

        String newAddr = addr.getLocality() + "," + state;

        mCurrentAddress = newAddr;

        if (mSearchView != null)
            mSearchView.setQuery(newAddr, true);

        return true;
    }

    /**
     * Prefers the location saved in AppService and falls back to the placemark only when none is
     * saved or it is empty. Returns false when neither exists, leaving mCurrentAddress null so a
     * later placemark event can retry.
     */
    private boolean searchPopularStrainsBySavedLocationOrCurrentAddress() {

        String newAddr = AppService.getInstance().currentLocation();

        if (newAddr == null || newAddr.isEmpty()) {

            Address addr = AppService.getInstance().mPlacemark;

            if (addr == null) {
                return false;
            }

            String state = addr.getAdminArea();
            state = AppService.getInstance().USStateToShortName(addr.getCountryCode(), state);

            newAddr = addr.getLocality() + "," + state;
        }

        mCurrentAddress = newAddr;

        if (mSearchView != null)
            mSearchView.setQuery(newAddr, true);

        return true;
    }

    private void setupSearch() {

        if (mSearchView == null)
            return;

        // search_src_text is the SearchView's inner text field; when it is not found, styling is
        // skipped but the listeners are still set.
        EditText editText = (EditText)mSearchView.findViewById(R.id.search_src_text);

        if (editText != null) {
            editText.setHint(R.string.search_hint);
            editText.setTextColor(getResources().getColor(R.color.searchTextColor));
            editText.setHintTextColor(getResources().getColor(R.color.searchTextHintColor));
        }

        mSearchView.setOnQueryTextListener(mQueryTextListener);
        mSearchView.setOnQueryTextFocusChangeListener(mQueryFocusListener);

        // Replays a pending address once and clears it, so it is not submitted twice.
        if (mCurrentAddress != null) {
            mSearchView.setQuery(mCurrentAddress, true);
            mCurrentAddress = null;
        }
    }

    private boolean isZipCode(String expression) {

        // True only for exactly five digits after trimming, so " 12345 " passes while "1234" or
        // "12a45" do not.
        String exp = expression.trim();

        if (TextUtils.isDigitsOnly(exp) == false)
            return false;

        if (exp.length() != 5)
            return false;

        return true;
    }

    // Resolves the typed location to coordinates in the background; the result comes back to mResultReceiver
    private void startIntentService(String location) {

        // One lookup runs at a time; a query submitted while one is pending is dropped, not
        // queued.
        if (mRequestingLocation)
            return;

        Intent intent = new Intent(this, FetchLocationIntentService.class);

        // These extra keys have to match the ones FetchLocationIntentService reads and the ones
        // onReceiveResult reads back.
        intent.putExtra("com.zalbezo.free.RECEIVER", mResultReceiver);
        intent.putExtra("com.zalbezo.free.LOCATION_DATA_EXTRA", location);

        mRequestingLocation = true;
        startService(intent);
    }

    /**
     * Handles the geocoding service's reply: result code 0 carries "latitude longitude" separated
     * by a space, and code 1 carries a message shown as a toast.
     */
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            String lname = resultData.getString("com.zalbezo.free.LOCATION_DATA_EXTRA");

            if (lname == null)
                return;

            String resultStringKey = resultData.getString("com.zalbezo.free.RESULT_DATA_KEY");

            Double[] res = null;

            try {
                if (resultCode == 0) {
                    // For example "37.7 -122.4" splits into two parts and gives [37.7, -122.4];
                    // any other number of parts, or a part that fails to parse, leaves res null
                    // because the exception is caught here.
                    String ll[] = TextUtils.split(resultStringKey, " ");

                    if (ll.length == 2) {
                        res = new Double[2];
                        res[0] = Double.valueOf(ll[0]);
                        res[1] = Double.valueOf(ll[1]);
                    }
                }
            } catch (Exception e) {
            }

            if (resultCode == 1) {
                Utils.showInfoToast(MainActivity.this, resultStringKey);
            }

            // On success names are requested even when res is null, in which case no coordinates
            // are passed.
            if (resultCode == 0)
                getPopularStrains(lname, res);

            // Cleared after the reply is handled so the next lookup can start.
            mRequestingLocation = false;
        }
    }

    /**
     * Adapter over a plain list of suggestion strings; setData replaces the list and each row is a
     * SuggestionCell.
     */
    private class SuggestionAdapter extends BaseAdapter {

        private List<String> mData = null;

        private Context mContext;

        private final LayoutInflater mInflater;

        public SuggestionAdapter(Context context, List<String> data) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mData = data;
        }

        public void setData(List<String> data) {
            mData = data;
        }

        public LayoutInflater getInflater(){
            return mInflater;
        }

        @Override
        public int getCount() {
            if (mData == null)
                return 0;

            return mData.size();
        }

        @Override
        public Object getItem(int position) {

            if (mData == null)
                return null;

            // Positions outside the list give null instead of throwing.
            if (position < 0 || position >= mData.size())
                return null;

            return mData.get(position);
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public int getItemViewType(int position){
            return 0;
        }

        @Override
        public int getViewTypeCount(){
            return 1;
        }

        @Override
        public boolean isEnabled(int position){
            if(getItemViewType(position) == 1)
            {
                return false;
            }

            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String suggestion = (String)getItem(position);
            SuggestionCell view = null;

            // A recycled view is reused only if its id marks it as a suggestion cell; anything
            // else is replaced by a newly inflated cell.
            if(convertView != null && convertView.getId() == R.id.suggestion_cell)
            {
                view = (SuggestionCell)convertView;
            }
            else
            {
                LayoutInflater inflater = getInflater();

                view = (SuggestionCell)inflater.inflate(R.layout.suggestion_cell, null, true);
            }

            view.setString(suggestion);

            return view;
        }
    }

    /**
     * Adapter for the store price list; setData swaps in the filtered list and each row is a
     * StoreCell.
     */
    private class CustomAdapter extends BaseAdapter {

        private List<StoreObject> mData = null;

        private Context mContext;

        private final LayoutInflater mInflater;

        public CustomAdapter(Context context, List<StoreObject> data) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mData = data;
        }

        public void setData(List<StoreObject> data) {
            mData = data;
        }

        public LayoutInflater getInflater(){
            return mInflater;
        }

        @Override
        public int getCount() {
            if (mData == null)
                return 0;

            return mData.size();
        }

        @Override
        public Object getItem(int position) {

            if (mData == null)
                return null;

            if (position < 0 || position >= mData.size())
                return null;

            return mData.get(position);
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public int getItemViewType(int position){
            return 0;
        }

        @Override
        public int getViewTypeCount(){
            return 1;
        }

        @Override
        public boolean isEnabled(int position){
            if(getItemViewType(position) == 1)
            {
                return false;
            }

            return super.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            StoreObject store = (StoreObject)getItem(position);
            StoreCell view = null;

            if(convertView != null && convertView.getId() == R.id.store_cell)
            {
                view = (StoreCell)convertView;
            }
            else
            {
                LayoutInflater inflater = getInflater();

                view = (StoreCell)inflater.inflate(R.layout.store_cell, null, true);
            }

            // The weight is read from mCurrentWeight when the row is bound, so
            // notifyDataSetChanged after a weight change redraws every row for the new weight.
            view.setStore(store, mCurrentWeight);

            return view;
        }
    }

    /**
     * Replaces both lists with one shared empty list, so the placeholder switches to the pull-down
     * text rather than the select text.
     */
    public void clearPrices() {
        all_data = new ArrayList<StoreObject>();
        data = all_data;

        adapter.setData(data);
        adapter.notifyDataSetChanged();

        updatePlaceholder();
    }

    /**
     * Asks AppService for prices of the selected name and strain, with coordinates from the saved
     * location text when they resolve, else from the placemark, else none. The answer comes back
     * as priceResultNotification; with no name selected it only stops the loading indicators.
     */
    public void requestPrices(boolean force) {

        String name = (String)nameList.getSelectedItem();

        if (name == null) {
            hideLoading();
            return;
        }

        String lname = AppService.getInstance().currentLocation();
        Double[] loc = AppService.locationToLatLong(lname);

        if (loc == null && AppService.getInstance().mPlacemark != null) {
            loc = new Double[2];
            loc[0] = AppService.getInstance().mPlacemark.getLatitude();
            loc[1] = AppService.getInstance().mPlacemark.getLongitude();
        }

        AppService.getInstance().requestPricesOnWikileaf(mCurrentStrain, name, loc);
    }

    public void updatePrices(Price price) {

        String name = (String)nameList.getSelectedItem();

        // A result is used only if its strain type and name match the current selection, so
        // answers to superseded requests are dropped; for example, a result for strain 1 while
        // strain 0 is selected is ignored.
        if (mCurrentStrain != price.strainType || name == null || name.equals(price.myName) == false)
            return;

        hideLoading();

        // The unfiltered prices are kept so a later weight change can refilter them without a new
        // request.
        all_data = price.myPrices;

        updateWeightPrice(mCurrentWeight);
    }

    public void updateWeightPrice(int weight) {

        // Called for new results and for weight changes; all_data is null until the first accepted
        // result or clearPrices.
        data = StoreObject.filterAndSort(all_data, weight);

        adapter.setData(data);
        adapter.notifyDataSetChanged();

        updatePlaceholder();
    }

    /**
     * Passes the tapped row to ReportActivity as the "Price" extra.
     */
    public void openReport(StoreObject price) {
        Intent intent = new Intent(getBaseContext(), ReportActivity.class);

        intent.putExtra("Price", price);

        startActivity(intent);
    }

    /**
     * Rows without a link cannot be looked up and show an error dialog instead. Otherwise the row
     * is remembered in last_query and AppService is asked for the store's details, which come back
     * as storeOpenNotification.
     */
    public void queryMap(StoreObject price) {

        if (price.href == null) {
            Utils.showErrorDialog(this, R.string.no_information, R.string.no_information_detail);
            return;
        }

        last_query = price;

        AppService.getInstance().queryMapOnWikileaf(price);
    }

    /**
     * Fallback when no map can be shown: the phone is preferred and makes the dialog callable,
     * then the address, and with neither a name-only message is shown. The store_name and
     * store_info markers in the string resources are replaced with the store's text.
     */
    public void showOtherInfo(Store store) {

        String storeinfo = store.myPhone;
        boolean callable = false;

        if (store.myPhone != null) {
            callable = true;
        } else {
            storeinfo = store.myAddress;
        }

        if (storeinfo != null) {
            Utils.showInfoDialog(this,
                    getResources().getString(R.string.no_map_information).replace("store_name", store.myName),
                    getResources().getString(R.string.no_map_information_detail)
                            .replace("store_name", store.myName)
                            .replace("store_info", storeinfo), callable);
        } else {

            Utils.showInfoDialog(this,
                    getResources().getString(R.string.no_any_information).replace("store_name", store.myName),
                    getResources().getString(R.string.no_any_information_detail).replace("store_name", store.myName));
        }
    }

    public void openGoogleMap(Store store) {

        // Delivery-only stores and stores missing either coordinate get the info dialog; all
        // others go to the maps app.
        if (store.myDeliveryOnly == 1 || store.myLatitude == null || store.myLongitude == null) {
            showOtherInfo(store);
        } else  {
            openMapWithIntent(store);
        }
    }

    /**
     * Builds a web maps search link from the coordinates and adds the place id when one is known.
     */
    private void openMapWithUrl(Store store) {

        String url = "https://www.google.com/maps/search/?api=1&query=" + store.myLatitude + "," + store.myLongitude;

        if (store.myPlaceID != null) {
            url += ("&query_place_id=" + store.myPlaceID);
        }

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Builds a geo: URI for the maps app. Without a place id it queries the coordinates with a
     * label of the name plus phone or address, such as q=lat,long(label); with a place id it
     * searches the encoded place name and address.
     */
    private void openMapWithIntent(Store store) {

        String geoUrl = null;

        if (store.myPlaceID == null) {

            String coords = "" + store.myLatitude + "," + store.myLongitude;

            geoUrl = "geo:0,0?q=" + coords;

            String text = store.myName;

            if (store.myPhone != null) {
                text += (" " + store.myPhone);
            } else if (store.myAddress != null) {
                text += (" " + store.myAddress);
            }

            geoUrl += ("(" + AppService.getInstance().urlEncode(text) + ")");
        } else {
            String text = store.myPlaceName + ", " + store.myPlaceAddress;

            geoUrl = "geo:0,0?q=" + AppService.getInstance().urlEncode(text);
        }

        Uri mapUri = Uri.parse(geoUrl);

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);

        // Restricting the intent to the maps app makes resolveActivity return null when that app
        // is missing, and the info dialog is shown instead.
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            showOtherInfo(store);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)   {

        // On a touch down outside the focused text field and outside the suggestion list, this
        // clears focus and hides the suggestions and the soft keyboard; the event is then
        // dispatched as usual in every case.
        if (event.getAction() == MotionEvent.ACTION_DOWN){

            View v = getCurrentFocus();

            if ( v instanceof EditText){

                Rect outRect = new Rect();

                v.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())){

                    if (mSuggestionTable != null) {
                        Rect tableRect = new Rect();

                        // getGlobalVisibleRect returns false when the list is hidden, and that
                        // counts as a touch outside it.
                        if (!mSuggestionTable.getGlobalVisibleRect(tableRect) ||
                                !tableRect.contains((int)event.getRawX(), (int)event.getRawY())) {

                            v.clearFocus();

                            hideSuggestions();

                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }
            }
        }

        return super.dispatchTouchEvent(event);
    }
}
