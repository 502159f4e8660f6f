/*
 * Drives a store price search: the user picks a location in a search view, then a strain type, a
 * strain name and a weight, and the fragment asks the AppService singleton for popular strain
 * names and prices and lists the stores that match. Results come back later as local broadcasts to
 * mMessageReceiver, which refills the name spinner, fills the store table or opens a map for the
 * store last tapped. Spinner choices are copied into AppService so they outlive a rebuilt view,
 * and one-shot ignore flags stop programmatic spinner changes from sending requests. Submitting a
 * query stores it as the current location and requests popular strains. Selecting a name then
 * requests prices, and the price result is filtered by weight before it is shown.
 */
package com.zalbezo.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The host activity must implement OnFindInteractionListener, or onAttach throws. The host
 * receives free-text addresses that have no known coordinates.
 */
public class FindFragment extends Fragment {
    private static final String TAG = "FindFragment";
    /**
     * Set in onAttach and cleared in onDetach. onButtonPressed drops any call made while it is
     * null.
     */
    private OnFindInteractionListener mListener;
    private ListView table = null;
    private SwipeRefreshLayout swipe = null;
    /**
     * Backed by the same list object as data. Every change goes through setData followed by
     * notifyDataSetChanged.
     */
    private CustomAdapter adapter = null;
    private TextView placeholder = null;
    private Spinner weightList = null;
    private Spinner strainList = null;
    private Spinner nameList = null;
    private SearchView mSearchView = null;
    private ProgressBar mProgressbar = null;
    /**
     * Position in the weights spinner. It is also passed to each StoreCell when its row is drawn,
     * so changing it affects both filtering and display.
     */
    private int mCurrentWeight = 0;
    private int mCurrentStrain = 0;
    /**
     * A pending search query. setupSearch submits it and clears it when the view is built, and
     * updatePlacemark starts a search only while it is null.
     */
    private String mCurrentAddress = null;
    /**
     * Index of the saved name in the current name list, or -1 when there is none. In that case the
     * spinner shows position 0, which is why the name check compares against
     * Math.max(mCurrentName, 0).
     */
    private int mCurrentName = -1;
    /**
     * Raw adapter that refreshNames clears and refills in place. The spinner keeps this same
     * instance.
     */
    private ArrayAdapter mNameAdapter = null;
    /**
     * Values handed over by TabActivity: [0] search query, [1] strain position (int), [2] strain
     * name, [3] weight position (int). They are consumed in setMenuVisibility.
     */
    private Object[] mFindParameters = null;
    /**
     * Dropdown of location suggestions under the search view. It is hidden whenever a query is
     * submitted or the tab is hidden.
     */
    private ListView mSuggestionTable = null;
    private SuggestionAdapter mSuggestionAdapter = null;
    /**
     * One-shot flags. Each is set before a programmatic setSelection so the next onItemSelected
     * for that spinner is swallowed instead of saving state and requesting prices. A spinner that
     * already stood at that position reports nothing, so only a callback for the position that
     * was set is swallowed, and the user's next pick still counts.
     */
    private boolean ignoreStrainUpdate = false;
    private boolean ignoreWeightUpdate = false;
    private boolean ignoreNameUpdate = false;
    /**
     * Set from connectivity each time the view is built. It is cleared only on an
     * offline-to-online change, seen in setMenuVisibility or in an internetChangedNotification.
     */
    private boolean noInternet = false;
    /**
     * Filtered and sorted view of all_data for the current weight. It is null until the first
     * result or clearPrices, and showPlaceholder uses that null to tell "nothing searched yet"
     * apart from "empty result".
     */
    private List<StoreObject> data = null;
    /**
     * Unfiltered store list from the latest matching price result. updateWeightPrice derives data
     * from it.
     */
    private List<StoreObject> all_data = null;
    /**
     * Row last tapped that had an href. A storeOpenNotification opens a map only when its store
     * name equals this row's name, so replies for earlier taps are dropped.
     */
    private StoreObject last_query = null;
    /**
     * X position of the last finger lift, adjusted by the list's left offset. It is -1 before any
     * touch. The item click passes it to StoreCell.onPrice, and the result chooses between the
     * report and the map.
     */
    private float touchX = -1;

    public FindFragment() {
        // Retaining the instance keeps data, the flags and the broadcast registration across
        // activity recreation. Only the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        // Registered in onCreate and removed in onDestroy. Replies are therefore received for the
        // fragment's whole life, even while its tab or view is hidden.
        registerForBroadcasts();
    }

    /**
     * A single listener serves all three spinners and tells them apart by view id.
     */
    private AdapterView.OnItemSelectedListener mSpinnerItemListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Spinner spinner = (Spinner) parent;
            if (spinner.getId() == R.id.strain_spinner) {
                if (ignoreStrainUpdate) {
                    ignoreStrainUpdate = false;
                    // The flag is cleared either way. Only a callback at the saved position is
                    // swallowed. For example, after updateDropdown(true) with mCurrentStrain 2, a
                    // callback at position 2 returns here, but a callback at position 0 is handled
                    // as a real pick.
                    if (position == mCurrentStrain)
                        return;
                }
                // saveDropdown reads both the strain and weight spinners. Names are reloaded only
                // when the strain really changed, because a reload reselects a name, and that name
                // callback is not flagged, so it saves the name and requests prices.
                boolean strainChanged = saveDropdown();
                if (strainChanged) {
                    refreshNames(mCurrentStrain);
                }
            }
            else if (spinner.getId() == R.id.weight_spinner) {
                if (ignoreWeightUpdate) {
                    ignoreWeightUpdate = false;
                    if (position == mCurrentWeight)
                        return;
                }
                saveDropdown();
                // A weight change sends no request. It only refilters the prices already held in
                // all_data.
                updateWeightPrice(mCurrentWeight);
            }
            else if (spinner.getId() == R.id.name_spinner) {
                if (ignoreNameUpdate) {
                    ignoreNameUpdate = false;
                    // When the saved name is missing, mCurrentName is -1 but the spinner was set
                    // to 0. Clamping makes that flagged callback at 0 count as the expected one.
                    if (position == Math.max(mCurrentName, 0))
                        return;
                }
                saveName();
                // Passing true clears the table first, so rows for the previous name are not shown
                // under the new one.
                requestPrices(true);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Pushes the saved strain and weight positions into the spinners, then reloads names. Each
     * flag is set just before its own setSelection, so with ignore true each callback at the saved
     * position is swallowed. The name flag covers the setSelection made inside refreshNames.
     */
    public void updateDropdown(boolean ignore) {
        ignoreStrainUpdate = ignore;
        strainList.setSelection(mCurrentStrain);
        ignoreWeightUpdate = ignore;
        weightList.setSelection(mCurrentWeight);
        ignoreNameUpdate = ignore;
        refreshNames(mCurrentStrain);
    }

    /**
     * Copies both spinner positions into the fields and into AppService. It returns whether the
     * strain moved, for example true for 0 to 1 and false for 1 to 1.
     */
    public boolean saveDropdown() {
        int strain = strainList.getSelectedItemPosition();
        boolean isStrainChanged = (mCurrentStrain != strain);
        mCurrentStrain = strain;
        AppService.getInstance().setCurrentStrain(strain);
        mCurrentWeight = weightList.getSelectedItemPosition();
        AppService.getInstance().setCurrentWeight(mCurrentWeight);
        return isStrainChanged;
    }

    public void saveName() {
        // Can be null when the name list is empty. The null is stored as the current strain's name
        // as it is.
        String name = (String)nameList.getSelectedItem();
        AppService.getInstance().setCurrentName(mCurrentStrain, name);
    }

    /**
     * Reloads the name spinner only for the strain currently selected. A notification for any
     * other strain type returns false without touching the UI. The saved name is reselected when
     * it is still in the list. For example, names [A, B, C] with saved name B give mCurrentName 1
     * and selection 1, while saved name D gives -1 and selection 0.
     */
    public boolean refreshNames(int strainType) {
        if (strainType != mCurrentStrain) {
            return false;
        }
        List<String> names = AppService.getInstance().getPopularStrains(strainType);
        // A missing list is treated as empty. The spinner then has no selected item, and
        // requestPrices and updatePrices stop early.
        if (names == null) {
            names = new ArrayList<String>();
        }
        Log.d(TAG, "get list "+strainType+" "+names.size());
        String name = AppService.getInstance().currentName(strainType);
        int selected = -1;
        if (name != null)
            selected = names.indexOf(name);
        mCurrentName = selected;
        mNameAdapter.clear();
        mNameAdapter.addAll(names);
        mNameAdapter.notifyDataSetChanged();
        nameList.setSelection(selected < 0?0:selected);
        return true;
    }

    private void showLoading() {
        mProgressbar.setVisibility(View.VISIBLE);
    }

    /**
     * Stops both indicators, the progress bar and the pull-to-refresh spinner. Any finish path
     * therefore clears whichever one was showing.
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
     * Message priority: no connectivity first, then no result yet (data is null), and otherwise an
     * empty result that asks the user to pull down.
     */
    private void showPlaceholder() {
        table.setVisibility(View.INVISIBLE);
        if (!Utils.hasInternet(getContext())) {
            placeholder.setText(R.string.no_internet_placeholder);
        } else if (data == null) {
            placeholder.setText(R.string.select_placeholder);
        } else {
            placeholder.setText(R.string.pulldown_placeholder);
        }
        placeholder.setVisibility(View.VISIBLE);
    }

    private void updatePlaceholder(){
        // A null list and an empty list both show the placeholder. Any row hides it.
        if (data == null || data.size() == 0) {
            showPlaceholder();
        } else {
            hidePlaceholder();
        }
    }

    /**
     * Only these three actions come in through LocalBroadcastManager. The location and internet
     * actions that onReceive also handles reach it only through postBroadcast, which calls
     * onReceive directly.
     */
    private void registerForBroadcasts() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("popularChangedNotification");
        intentFilter.addAction("priceResultNotification");
        intentFilter.addAction("storeOpenNotification");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                mMessageReceiver, intentFilter);
    }

    private void unregisterForBroadcasts() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);

    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored, so none of the equals calls below can fail on
            // null.
            if (intent.getAction() == null) {
                return;
            }
        if (intent.getAction().equals("locationChangedNotification")) {
            // updatePlacemark starts a search only when no query is pending.
            updatePlacemark();
        }
        else if (intent.getAction().equals("popularChangedNotification")) {
            // A missing "stype" extra reads as -1. The range check below accepts only strain types
            // 0 to 2.
            int strainType = intent.getIntExtra("stype",-1);
            if (strainType < 0 || strainType > 2) {
                return;
            }
            // Only a reload for the current strain saves the newly selected name and requests
            // fresh prices, with the table cleared.
            boolean modified = refreshNames(strainType);
            if (modified) {
                saveName();
                requestPrices(true);
            }
        }
        else if (intent.getAction().equals("priceResultNotification")) {
            Price price = intent.getParcelableExtra("pobj");
            if (price == null) {
                return;
            }
            // updatePrices drops results whose strain or name no longer match the spinners.
            updatePrices(price);
        }
        else if (intent.getAction().equals("storeOpenNotification")) {
            Store store = intent.getParcelableExtra("sobj");
            if (store == null || last_query == null) {
                return;
            }
            // A store with no name can never match last_query, so it is dropped before the
            // comparison.
            if (store.myName == null) {
                return;
            }
            if (!store.myName.equals(last_query.name)) {
                return;
            }
            openGoogleMap(store);
        } else
        if (intent.getAction().equals("internetChangedNotification")) {
            boolean internet = intent.getBooleanExtra("internet", false);
            Log.d(TAG, "internet : "+internet);
            // Acts only on the change from offline to online. Later "online" notices do nothing
            // until noInternet is set again.
            if (noInternet && internet) {
                updatePlaceholder();
                refreshNames(mCurrentStrain);
                noInternet = false;
            }
        }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Passing false keeps the current rows visible during a pull-to-refresh. If no name or
            // location exists, requestPrices just stops the indicator.
            requestPrices(false);
        }
    };

    private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            StoreObject query = (StoreObject) parent.getItemAtPosition(position);
            if (query == null || !(query instanceof StoreObject)) {
                return;
            }
            boolean viewReport = false;
            // A report can open only when useFirebase is on and the tapped row is a StoreCell that
            // reports a hit at touchX. Every other tap asks for the store's map.
            if (AppService.getInstance().useFirebase()) {
                if (view instanceof StoreCell) {
                    StoreCell cell = (StoreCell) view;
                    viewReport = cell.onPrice(touchX);
                }
            }
            if (viewReport) {
                openReport(query);
            } else {
                queryMap(query);
            }
        }
    };

    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // Only the finger lift is recorded, and it happens before the list performs the click.
            // Returning false lets the list still scroll and deliver clicks.
            if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                touchX = motionEvent.getX() - v.getLeft();
            }
            return false;
        }
    };

    /**
     * Adapter over the store list that uses the list reference it is given. Callers must call
     * notifyDataSetChanged after setData.
     */
    private class CustomAdapter extends BaseAdapter {
        private Context mContext = null;
        private final LayoutInflater mInflater;
        private List<StoreObject> mData = null;
        public CustomAdapter(Context context, List<StoreObject> data) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mData = data;
        }
        public void setData(List<StoreObject> data) {
            mData = data;
        }
        public LayoutInflater getInflater() {
            return mInflater;
        }
        public int getCount() {
            if (mData == null)
                return 0;
            return mData.size();
        }
        public Object getItem(int position) {
            if (mData == null)
                return null;
            // An out-of-range position returns null, and the click listener's null check then
            // ignores the tap.
            if (position < 0 || position >= mData.size())
                return null;
            return mData.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        @Override
        public int getViewTypeCount() {
            return 1;
        }
        @Override
        public int getItemViewType(int position) {
            return 0;
        }
        public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            if (type == 1) {
                return false;
            }
            return super.isEnabled(position);
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            StoreObject store = (StoreObject)getItem(position);
            StoreCell itemLayout = null;
            // A recycled view is reused only when it is a store cell by id. Anything else is
            // replaced by a fresh inflation.
            if (convertView != null && convertView.getId() == R.id.store_cell) {
                itemLayout = (StoreCell) convertView;
            } else {
                itemLayout = (StoreCell) getInflater().inflate(R.layout.store_cell, null, true);
            }
            // Each row is drawn for the weight selected now, the same weight that filtered the
            // list.
            itemLayout.setStore(store, mCurrentWeight);
            return itemLayout;
        }
    }

    private AdapterView.OnItemClickListener mSuggestionListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Picking a suggestion submits it. The "__" entry stands for the device location and
            // submits "Current Location", which getPopularStrains resolves through the placemark.
            String query = (String) parent.getItemAtPosition(position);
            if (query == null || !(query instanceof String)) {
                return;
            }
            if (query.equals("__")) {
                mSearchView.setQuery("Current Location",true);
            } else {
                mSearchView.setQuery(query,true);
            }
        }
    };


    /**
     * Same shape as CustomAdapter, but over suggestion strings. Each string is handed to a
     * SuggestionCell to render.
     */
    private class SuggestionAdapter extends BaseAdapter {
        private Context mContext = null;
        private final LayoutInflater mInflater;
        private List<String> mData = null;
        public SuggestionAdapter(Context context, List<String> data) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mData = data;
        }
        public void setData(List<String> data) {
            mData = data;
        }
        public LayoutInflater getInflater() {
            return mInflater;
        }
        public int getCount() {
            if (mData == null)
                return 0;
            return mData.size();
        }
        public Object getItem(int position) {
            if (mData == null)
                return null;
            if (position < 0 || position >= mData.size())
                return null;
            return mData.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        @Override
        public int getViewTypeCount() {
            return 1;
        }
        @Override
        public int getItemViewType(int position) {
            return 0;
        }
        public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            if (type == 1) {
                return false;
            }
            return super.isEnabled(position);
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            String suggestion = (String)getItem(position);
            SuggestionCell itemLayout = null;
            if (convertView != null && convertView.getId() == R.id.suggestion_cell) {
                itemLayout = (SuggestionCell) convertView;
            } else {
                itemLayout = (SuggestionCell) getInflater().inflate(R.layout.suggestion_cell, null, true);
            }
            itemLayout.setString(suggestion);
            return itemLayout;
        }
    }

    private void updatePlacemark() {
        // The search runs only when nothing is pending. Once it sets mCurrentAddress, repeated
        // location notices do not search again.
        if (mCurrentAddress == null) {
            searchPopularStrainsBySavedLocationOrCurrentAddress();
        }
    }

    /**
     * True when any view in the activity holds focus, not just the search view. It is false when
     * the fragment is detached.
     */
    private boolean searchFocus() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return false;
        }
        return (activity.getCurrentFocus() != null);
    }

    private void hideSuggestions() {
        mSuggestionTable.setVisibility(View.GONE);
    }

    /**
     * Shows location matches once the query has at least 2 characters and something holds focus.
     * The LinkedHashSet keeps insertion order and drops duplicates, so "__" stays first whenever a
     * placemark exists.
     */
    private void updateSuggestions() {
        if (mSearchView == null) {
            return;
        }
        String query = mSearchView.getQuery().toString();
        if (query.length() >= 2 && searchFocus()) {
            LinkedHashSet<String> data = new LinkedHashSet<String>(30);
            if (AppService.getInstance().mPlacemark != null) {
                data.add("__");
            }
            int count = data.size();
            Ziplatlong.findLocationMatches(data, query, 30);
            // count is 0 or 1, depending on the current-location entry. If matching added nothing
            // beyond it, the list is hidden instead of showing that entry alone.
            if (data.size() <= count) {
                mSuggestionTable.setVisibility(View.GONE);
                return;
            }
            ArrayList<String> newData = new ArrayList<>(data);
            mSuggestionAdapter.setData(newData);
            mSuggestionAdapter.notifyDataSetChanged();
            mSuggestionTable.setVisibility(View.VISIBLE);
            // Scrolling back to the top makes a new result set start from its first entry.
            mSuggestionTable.smoothScrollToPosition(0);
        } else {
            mSuggestionTable.setVisibility(View.GONE);
        }
    }

    public static FindFragment newInstance(Bundle savedInstanceState) {
        // The Bundle argument is not used. The fragment gets an empty argument Bundle.
        FindFragment fragment = new FindFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onDestroy() {
        unregisterForBroadcasts();
        super.onDestroy();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (!visible) {
            hideSuggestions();
            hideLoading();
        } else {
            Utils.hideKeyboard(getActivity());
            TabActivity tabActivity = (TabActivity) getActivity();
            if (tabActivity != null) {
                Object[] findParameters = tabActivity.getFindParameters();
                // Resetting the activity's copy right after reading it means each hand-over is
                // picked up once.
                tabActivity.setFindParameters(null, -1, null, -1);
                // Assigned only when the activity is present. Without it, the previous value
                // stays.
                this.mFindParameters = findParameters;
            }
            boolean internet = Utils.hasInternet(getContext());
            if (noInternet && internet) {
                updatePlaceholder();
                // Names are reloaded on reconnect only when there are no handed-over parameters,
                // because those replace the strain just below.
                if (mFindParameters == null) {
                    refreshNames(mCurrentStrain);
                }
                noInternet = false;
            }
            if (!noInternet && mFindParameters != null) {
                String query = (String)mFindParameters[0];
                String name = (String)mFindParameters[2];
                // Without a name, only the query is applied, and the strain and weight stay as
                // they were.
                if (name != null) {
                    int strain = (int)mFindParameters[1];
                    // The casts unbox, so slots 1 and 3 must hold Integer values.
                    int weight = (int)mFindParameters[3];
                    mCurrentStrain = strain;
                    mCurrentWeight = weight;
                    // The flagged updateDropdown keeps these selections from sending requests.
                    // saveDropdown then stores them, and setCurrentName stores the name so a later
                    // refreshNames for this strain selects it.
                    updateDropdown(true);
                    saveDropdown();
                    AppService.getInstance().setCurrentName(strain, name);
                }
                // Submitting makes onQueryTextSubmit store the location and request popular
                // strains, which in turn refreshes names and prices.
                mSearchView.setQuery(query,true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find, container, false);
        mProgressbar = (ProgressBar) view.findViewById(R.id.progressbar);
        mSearchView = (SearchView) view.findViewById(R.id.search_view);
        // Runs before the spinners are built. Any pending mCurrentAddress is submitted here.
        setupSearch();

        swipe = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipe.setOnRefreshListener(mRefreshListener);

        Context context = getContext();
        AppCompatSpinner strainSpinner = (AppCompatSpinner) view.findViewById(R.id.strain_spinner);
        ArrayAdapter<CharSequence> strainAdapter = ArrayAdapter.createFromResource(context,
                R.array.strains, R.layout.spinner_item);
        strainAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        strainSpinner.setAdapter(strainAdapter);
        strainList = strainSpinner;
        strainList.setOnItemSelectedListener(mSpinnerItemListener);

        AppCompatSpinner nameSpinner = (AppCompatSpinner) view.findViewById(R.id.name_spinner);
        List<String> namedata = new ArrayList<String>();
        mNameAdapter = new ArrayAdapter<String>(context,
                R.layout.spinner_item, namedata);
        mNameAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        nameSpinner.setAdapter(mNameAdapter);
        nameList = nameSpinner;
        nameList.setOnItemSelectedListener(mSpinnerItemListener);

        AppCompatSpinner weightSpinner = (AppCompatSpinner) view.findViewById(R.id.weight_spinner);
        ArrayAdapter<CharSequence> weightAdapter = ArrayAdapter.createFromResource(context,
                R.array.weights, R.layout.spinner_item);
        weightAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        weightSpinner.setAdapter(weightAdapter);
        weightList = weightSpinner;
        weightList.setOnItemSelectedListener(mSpinnerItemListener);

        // Connectivity is sampled each time the view is built. Later changes are caught in
        // setMenuVisibility or by an internetChangedNotification.
        noInternet = !Utils.hasInternet(context);
        placeholder = (TextView) view.findViewById(R.id.placeholder);
        table = (ListView) view.findViewById(R.id.store_table);
        // Handing the retained data to the new adapter shows the earlier rows again after
        // recreation.
        adapter = new CustomAdapter(getContext(), data);
        table.setAdapter(adapter);
        table.setOnItemClickListener(mItemListener);
        table.setOnTouchListener(mTouchListener);
        updatePlaceholder();

        mSuggestionTable = (ListView) view.findViewById(R.id.suggestions);
        mSuggestionAdapter = new SuggestionAdapter(getContext(), null);
        mSuggestionTable.setAdapter(mSuggestionAdapter);
        mSuggestionTable.setOnItemClickListener(mSuggestionListener);
        hideSuggestions();
        Utils.addFooter(context, inflater, mSuggestionTable);

        // restore the saved selections and location
        mCurrentStrain = AppService.getInstance().currentStrain();
        mCurrentWeight = AppService.getInstance().currentWeight();
        // Flagged, so the first callbacks at the restored positions do not save or request
        // anything.
        updateDropdown(true);
        String currentAddress = AppService.getInstance().currentLocation();
        if (currentAddress != null)
            mSearchView.setQuery(currentAddress,false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the listener, instead of failing at the
        // first button press.
        if (context instanceof OnFindInteractionListener) {
            mListener = (OnFindInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFindInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public interface OnFindInteractionListener {
        void onFindInteraction(String action, String data);
    }

    /**
     * Calls made while detached are dropped.
     */
    public void onButtonPressed(String action, String data) {
        if (mListener != null) {
            mListener.onFindInteraction(action, data);
        }
    }

    View.OnFocusChangeListener mQueryFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // On losing focus the suggestions are recomputed. They stay visible only if another
            // view in the activity still holds focus and matches exist.
            if (!hasFocus) {
                updateSuggestions();
            }
        }
    };

    SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // The location is stored before the request, so requestPrices later reads this same
            // value. Returning true marks the submit as handled.
            AppService.getInstance().setCurrentLocation(query);
            getPopularStrains(query);
            if (mSearchView != null) {
                mSearchView.clearFocus();
            }
            hideSuggestions();
            return true;
        }
        @Override
        public boolean onQueryTextChange(String newText) {
            // A five-digit entry is replaced by its place name without submitting. That setQuery
            // calls onQueryTextChange again with the name, which may show suggestions, and
            // hideSuggestions right after closes them. An unknown ZIP leaves the text as typed.
            if (!isZipCode(newText)) {
                updateSuggestions();
            }
            else {
                String placeName = Ziplatlong.getZipLocation(newText);
                if (placeName != null) {
                    if (mSearchView != null) {
                        mSearchView.setQuery(placeName, false);
                    }
                    hideSuggestions();
                }
            }
            return true;
        }
    };

    /**
     * Runs the receiver on the caller's thread. Any action onReceive checks can be delivered this
     * way, including ones not in the intent filter.
     */
    public void postBroadcast(Context context, Intent intent) {
        mMessageReceiver.onReceive(context, intent);
    }

    /**
     * Coordinates given by the caller pass straight through, with no lookup and no placemark
     * fallback. The location must not be null because it is trimmed.
     */
    public boolean getPopularStrains(String location, Double[] location_ll) {
        location = location.trim();
        AppService.getInstance().requestAllPopularStrains(location, location_ll);
        return true;
    }

    /**
     * A query with no known coordinates that is empty or "Current Location" becomes
     * "locality,short state" from the placemark. Without a placemark it becomes null. For example,
     * locality Denver in Colorado becomes "Denver,CO" if USStateToShortName returns CO. Any other
     * query with no known coordinates is handed to the activity to look up as an "address".
     */
    private boolean getPopularStrains(String location) {
        location = location.trim();
        // When the text maps to known coordinates, the request uses the text and those coordinates
        // directly.
        Double[] location_ll = AppService.locationToLatLong(location);
        if (location_ll == null && (location == null || location.isEmpty() || location.equals("Current Location"))) {
            if (AppService.getInstance().mPlacemark == null) {
                location = null;
            }
            else {
                String province = AppService.getInstance().mPlacemark.getAdminArea();
                String province_s = AppService.getInstance().USStateToShortName(AppService.getInstance().mPlacemark.getCountryCode(), province);
                location = AppService.getInstance().mPlacemark.getLocality() + "," + province_s;
            }
        }
        else if (location_ll == null) {
            // The activity resolves the address. No request is made here, and the method still
            // returns true.
            onButtonPressed("address", location);
            return true;
        }
        // The location can be null here when no placemark exists.
        AppService.getInstance().requestAllPopularStrains(location, location_ll);
        return true;
    }

    /**
     * Returns false without a placemark. Otherwise it records and submits "Current Location".
     */
    private boolean searchPopularStrainsByCurrentAddress() {
        if (AppService.getInstance().mPlacemark == null) {
            return false;
        }
        String address = "Current Location";
        mCurrentAddress = address;
        if (mSearchView != null) {
            mSearchView.setQuery(address,true);
        }
        return true;
    }

    /**
     * Prefers the saved location. A null, empty or "Current Location" value falls back to the
     * placemark, and it returns false when there is none. Setting mCurrentAddress lets setupSearch
     * replay the query if the search view is not built yet.
     */
    private boolean searchPopularStrainsBySavedLocationOrCurrentAddress() {
        String address = AppService.getInstance().currentLocation();
        if (address == null || address.isEmpty() || address.equals("Current Location")) {
            if (AppService.getInstance().mPlacemark == null) {
                return false;
            }
            address = "Current Location";
        }
        mCurrentAddress = address;
        if (mSearchView != null) {
            mSearchView.setQuery(address,true);
        }
        return true;
    }

    private void setupSearch() {
        if (mSearchView == null) {
            return;
        }
        // search_src_text is the text field inside the support SearchView. Styling is skipped when
        // it is not found.
        EditText searchEditText = (EditText) mSearchView.findViewById(R.id.search_src_text);
        if(searchEditText != null){
            searchEditText.setHint(R.string.search_hint);
            searchEditText.setHintTextColor(getResources().getColor(R.color.searchTextHintColor));
            searchEditText.setTextColor(getResources().getColor(R.color.searchTextColor));
        }
        mSearchView.setOnQueryTextListener(mQueryTextListener);
        mSearchView.setOnQueryTextFocusChangeListener(mQueryFocusListener);
        // Replays a query requested before the view existed, then clears it so a rebuilt view does
        // not submit it again.
        if (mCurrentAddress != null) {
            mSearchView.setQuery(mCurrentAddress,true);
            mCurrentAddress = null;
        }
    }

    /**
     * Exactly five digits after trimming: "02134" passes, while "0213" and "0213a" fail. An empty
     * string passes the digit check but fails the length check.
     */
    private boolean isZipCode(String text) {
        text = text.trim();
        if (!TextUtils.isDigitsOnly(text)) {
            return false;
        }
        return text.length() == 5;
    }

    public void clearPrices() {
        // A new empty list, not null, so the placeholder shows the pull-down text rather than the
        // select text when online.
        all_data = new ArrayList<StoreObject>();
        data = all_data;
        adapter.setData(data);
        adapter.notifyDataSetChanged();
        updatePlaceholder();
    }

    /**
     * Needs a selected name and a saved location. Without either it only stops the indicators.
     * Coordinates come from the location text, or else from the placemark's position, and the
     * reply arrives as priceResultNotification.
     */
    public void requestPrices(boolean clean) {
        String stname = (String)nameList.getSelectedItem();
        if (stname == null) {
            hideLoading();
            return;
        }
        String address = AppService.getInstance().currentLocation();
        address = (address == null) ? "" : address.trim();
        if (address.isEmpty()) {
            hideLoading();
            return;
        }
        Double[] location_ll = AppService.getInstance().locationToLatLong(address);
        if (location_ll == null && AppService.getInstance().mPlacemark != null) {
            location_ll = new Double[]{AppService.getInstance().mPlacemark.getLatitude(), AppService.getInstance().mPlacemark.getLongitude()};
        }
        // Clearing happens only after both checks pass, so a request that cannot be sent leaves
        // the rows in place.
        if (clean) {
            clearPrices();
        }
        showLoading();
        AppService.getInstance().requestPricesOnWikileaf(mCurrentStrain, stname, location_ll);
    }

    public void updatePrices(Price prices) {
        String stname = (String)nameList.getSelectedItem();
        // For example, a reply for strain 0 that arrives after the user switched to strain 1 is
        // dropped, and the progress bar keeps running until a matching reply or another
        // hideLoading.
        if (mCurrentStrain != prices.strainType || stname == null || !stname.equals(prices.myName)) {
            return;
        }
        hideLoading();
        all_data = prices.myPrices;
        updateWeightPrice(mCurrentWeight);
    }

    public void updateWeightPrice(int weight) {
        // Derives the visible rows from all_data. This is called both on a weight change and on a
        // new result, and the placeholder is updated to match.
        data = StoreObject.filterAndSort(all_data, weight);
        adapter.setData(data);
        adapter.notifyDataSetChanged();
        updatePlaceholder();
    }

    public void openReport(StoreObject query) {
        Intent intent = new Intent(getActivity(), ReportActivity.class);
        // The tapped row goes to ReportActivity under the "Price" extra.
        intent.putExtra("Price", query);
        startActivity(intent);
    }

    public void queryMap(StoreObject query) {
        // A row without an href cannot be looked up, so an error dialog is shown. Otherwise the
        // row is remembered, and the storeOpenNotification reply opens its map.
        if (query.href == null) {
            Utils.showErrorDialog((AppCompatActivity) getActivity(), R.string.no_information, R.string.no_information_detail);
            return;
        }
        last_query = query;
        AppService.getInstance().queryMapOnWikileaf(query);
    }

    /**
     * Prefers the phone number over the address, and phone tells the dialog which one it got. The
     * "store_name" and "store_info" markers in the string resources are replaced by the store's
     * values. For example, no phone and address "12 Main St" gives info "12 Main St" and phone
     * false. With neither value, the no-information dialog is shown.
     */
    public void showOtherInfo(Store s) {
        boolean phone = false;
        String info = s.myPhone;
        if (s.myPhone == null) {
            info = s.myAddress;
        } else {
            phone = true;
        }
        if (info != null) {
            String title = getResources().getString(R.string.no_map_information);
            title = title.replace("store_name", s.myName);
            String details = getResources().getString(R.string.no_map_information_detail);
            details = details.replace("store_name", s.myName);
            details = details.replace("store_info", info);
            Utils.showInfoDialog((AppCompatActivity) getActivity(), title, details, phone);
        } else {
            String title = getResources().getString(R.string.no_any_information);
            title = title.replace("store_name", s.myName);
            String details = getResources().getString(R.string.no_any_information_detail);
            details = details.replace("store_name", s.myName);
            Utils.showInfoDialog((AppCompatActivity) getActivity(), title, details);
        }
    }

    public void openGoogleMap(Store s) {
        // Delivery-only stores and stores without coordinates get the info dialog instead of a
        // map.
        if (s.myDeliveryOnly == 1 || s.myLatitude == null || s.myLongitude == null ) {
            showOtherInfo(s);
        }
        else {
            openMapWithIntent(s);
        }
    }

    private void openMapWithIntent(Store s) {
        // Build a geo: URI and open it in Google Maps, falling back to the store info dialog.
        String geoUrl;
        if (s.myLatitude != null && s.myLongitude != null) {
            geoUrl = "geo:" + s.myLatitude + "," + s.myLongitude + "?";
        } else {
            geoUrl = "geo:0,0?";
        }
        // Without a place ID the query is the store name plus its address, or its phone when there
        // is no address. With a place ID it is the place name and place address. The query text is
        // URL-encoded either way.
        if (s.myPlaceID == null) {
            geoUrl += "q=";
            String query = s.myName;
            if (s.myAddress != null) {
                query += " " + s.myAddress;
            } else if (s.myPhone != null){
                query += " " + s.myPhone;
            }
            query = AppService.getInstance().urlEncode(query);
            geoUrl += query;
        }
        else {
            String query = s.myPlaceName + ", " + s.myPlaceAddress;
            query = AppService.getInstance().urlEncode(query);
            geoUrl += "q=" + query;
        }
        Uri gmmIntentUri = Uri.parse(geoUrl);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Restricted to the Google Maps app. When that app is not installed, resolveActivity
        // returns null and the info dialog is shown instead.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(mapIntent);
        }
        else {
            showOtherInfo(s);
        }
    }

    /**
     * Builds a Google Maps search URL from the coordinates, adding the place ID when one exists,
     * and opens it with any app that handles it.
     */
    private void openMapWithUrl(Store s) {
        String url = "https://www.google.com/maps/search/?api=1&query=" +  s.myLatitude + "," + s.myLongitude;
        if (s.myPlaceID != null) {
            url += "&query_place_id=" + s.myPlaceID;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
