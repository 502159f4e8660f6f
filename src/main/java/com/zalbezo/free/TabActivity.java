/*
 * Runs the app's main screen: a four-page pager tied to a tab bar with tinted icons, where each
 * page wraps its content fragment in a HostFragment that keeps its own fragment stack. Two
 * listeners keep the pager and the tabs in step, and the adapter keeps a stack of titles for each
 * page that sets the action bar title and the up arrow. Fragments call back through interaction
 * callbacks and the static title helpers, and the activity responds by opening the Find page,
 * starting share, contact or rate actions, or running a background address lookup whose result
 * returns through a ResultReceiver to the Find page. Local broadcasts are registered in onCreate
 * and unregistered in onDestroy. A back press goes first to the fragment back stacks, and leaving
 * the screen then takes a second press within two seconds.
 */
package com.zalbezo.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TabActivity extends AppCompatActivity
        implements HomeFragment.OnHomeInteractionListener,
            FindFragment.OnFindInteractionListener,
            NewsFragment.OnNewsInteractionListener,
            MoreFragment.OnMoreInteractionListener
{
    /**
     * Static, so it is shared by every instance and readable without one; it is true only between
     * onResume and onPause.
     */
    public static boolean isVisible = false;

    /**
     * Pages and title stacks are kept in parallel lists, so a position indexes both. Pages must be
     * added through addFragment before the adapter is set on the pager.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        /**
         * Each page has a stack of titles. The first entry is the tab's own title and it is never
         * removed, so the top is always readable.
         */
        private final List<ArrayList<String>> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        // A recreated activity gets back the pages the fragment manager restored; the list then
        // holds those, not the fresh ones that were never added.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            return fragment;
        }

        /**
         * The call order fixes the position, so the first call becomes page 0, and so on.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            ArrayList<String> titles = new ArrayList<String>();
            titles.add(title);
            mFragmentTitleList.add(titles);
        }

        /**
         * After the push it refreshes the action bar from the pager's current page, which need not
         * be the page just pushed.
         */
        public void pushPageTitle(int position, String title) {
            ArrayList<String> titles = mFragmentTitleList.get(position);
            if (titles != null)
                titles.add(title);
            syncTabWithPager();
        }

        /**
         * A stack holding only the tab title is left as it is, so popping never empties it and
         * getPageTitle can always read the top.
         */
        public void popPageTitle(int position) {
            ArrayList<String> titles = mFragmentTitleList.get(position);
            if (titles.size() <= 1)
                return;

            titles.remove(titles.size()-1);
            syncTabWithPager();
        }

        /**
         * Drops everything above the tab title in one step, then refreshes the action bar only if
         * something was removed.
         */
        public void clearPageTitle(int position) {
            ArrayList<String> titles = mFragmentTitleList.get(position);
            if (titles.size() <= 1)
                return;

            while (titles.size() > 1)
                titles.remove(titles.size()-1);
            syncTabWithPager();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ArrayList<String> titles = mFragmentTitleList.get(position);
            return titles.get(titles.size() - 1);
        }

        /**
         * The top title goes in the action bar, and home-as-up shows only when the stack is deeper
         * than one. Example: after a push on the Find page the stack is [Find, Details], so the
         * bar reads "Details" with an up arrow; after a pop it reads "Find" with no arrow.
         */
        public void setPageTitle(ActionBar actionBar, int position) {
            ArrayList<String> titles = mFragmentTitleList.get(position);
            if (actionBar != null)
                actionBar.setTitle(titles.get(titles.size() - 1));
            if (actionBar != null)
                actionBar.setDisplayOptions((titles.size() <= 1 ? 0 : ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP),
                        ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    private static final String TAG = "TabActivity";
    /**
     * REQUEST_CHECK_SETTINGS is answered in onActivityResult and REQUEST_CURRENT_LOCATION in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 111;
    private static final int REQUEST_CURRENT_LOCATION = 112;

    private TabLayout tabbar = null;
    private CustomViewPager viewpager = null;
    private ViewPagerAdapter adapter = null;
    private AddressResultReceiver mResultReceiver = null;
    private Double[] mResultLocation = null;
    /**
     * Guards startIntentService so that only one address lookup runs at a time; onReceiveResult
     * clears it.
     */
    private boolean mRequestingLocation = false;
    /**
     * Time of the last back press that showed the exit toast, used by onBackPressed for the
     * two-second double-press check.
     */
    private long mLastBackPress = 0;

    /**
     * Built once for each process by setTint and shared by all instances. They paint unselected
     * and selected tab icons.
     */
    static ColorFilter tabColorFilter = null;
    static ColorFilter tabColorTintFilter = null;

    /**
     * The RGB input columns are all zero and alpha passes through, so every pixel becomes the flat
     * color in the offset column and keeps its own alpha. setTint overwrites the three offsets.
     */
    private static float[] tabColorMatrix = {
            0.000000f, 0.000000f, 0.000000f, 0.00000f, 255.000f,
            0.000000f, 0.000000f, 0.000000f, 0.00000f, 255.000f,
            0.000000f, 0.000000f, 0.000000f, 0.00000f, 255.000f,
            0.000000f, 0.000000f, 0.000000f, 1.00000f,   0.000f};
    private static float[] tabColorTintMatrix = {
            0.000000f, 0.000000f, 0.000000f, 0.00000f, 255.000f,
            0.000000f, 0.000000f, 0.000000f, 0.00000f, 255.000f,
            0.000000f, 0.000000f, 0.000000f, 0.00000f, 255.000f,
            0.000000f, 0.000000f, 0.000000f, 1.00000f,   0.000f};

    /**
     * Indexed in the same order as tab_titles and the pages added in setupViewPager, so index 1 is
     * the Find page.
     */
    private static int[] tab_icons = {
            R.mipmap.home_icon,
            R.mipmap.find_icon,
            R.mipmap.news_icon,
            R.mipmap.more_icon,
    };

    private static int[] tab_titles = {
            R.string.home_title,
            R.string.find_title,
            R.string.news_title,
            R.string.more_title,
    };

    /**
     * Either null or a four-slot array written by setFindParameters and exposed through
     * getFindParameters.
     */
    private Object[] mFindParameters = null;

    /**
     * Runs when the page changes by swipe or by setCurrentItem. It selects the matching tab and
     * refreshes the action bar title.
     */
    private ViewPager.OnPageChangeListener viewpager_listener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            syncTabWithPager();

            // sync current fragment
            syncFragmentWithPager();
        }
    };

    /**
     * Tab taps drive the pager. Selection changes only the tint here; the page switch happens only
     * when the pager is not already on that tab.
     */
    private TabLayout.OnTabSelectedListener tabbar_listener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Tapping the tab that is already open pops one fragment off that page's host stack.
            boolean isTabActive = (viewpager.getCurrentItem() == tab.getPosition());
            if (isTabActive) {
                // pop fragment in stack
                popFragmentWithPager();
            }
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            updateTabColor(tab, true);
            boolean isTabActive = (viewpager.getCurrentItem() == tab.getPosition());
            // When the pager has already moved, for example through syncTabWithPager after a
            // swipe, this check stops the pager and the tab from setting each other again.
            if (!isTabActive) {
                int pageIndex = tab.getPosition();
                viewpager.setCurrentItem(pageIndex, false);
                syncFragmentWithPager();
                adapter.setPageTitle(getSupportActionBar(), pageIndex);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            updateTabColor(tab, false);
        }
    };

    /**
     * Handles the three local actions registered in registerForBroadcasts. Any other action, or a
     * null one, is ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;

            if (intent.getAction().equals("notificationNotification")) {
                String title = intent.getStringExtra("title");
                String msg = intent.getStringExtra("msg");

                // Playing notification sound
                Utils.playNotificationSound(TabActivity.this);
                Utils.showInfoToast(TabActivity.this, msg);
            }
            else if (intent.getAction().equals("locationChangedNotification") ||
                    intent.getAction().equals("internetChangedNotification")) {
                // Location and connectivity changes reach the Find screen only while its fragment
                // sits on top of the current page's host; otherwise they are dropped.
                int pageIndex = viewpager.getCurrentItem();
                Fragment fragment = ((HostFragment)adapter.getItem(pageIndex)).getFragment();
                if (fragment instanceof FindFragment) {
                    ((FindFragment) fragment).postBroadcast(context, intent);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tab);

        // The order is needed: the adapter must exist before the tabs are built from it, the
        // filters before the tabs are tinted, and the custom tab views before updateTabColor reads
        // them as TextViews.
        viewpager = (CustomViewPager) findViewById(R.id.view_pager);
        setupViewPager(viewpager, savedInstanceState);
        viewpager.setCurrentItem(0);

        // Only the first activity in the process builds the filters, because setTint returns early
        // once they exist.
        setTint(getResources().getColor(R.color.tabColor), getResources().getColor(R.color.tabColorTint));

        tabbar = (TabLayout) findViewById(R.id.tab_bar);
        // The listeners are attached before any tab exists, so the later tab setup and tinting go
        // through the same paths as user taps.
        setupWithViewPager(tabbar, viewpager);
        setupTabIcons(tabbar);
        // update tint of the tab icons
        for (int i = 0; i < tab_titles.length; i++) {
            updateTabColor(tabbar.getTabAt(i), i == viewpager.getCurrentItem());
        }

        // *****************************************************************
        // sync pager adapter with tab
        syncTabWithPager();
        // *****************************************************************

        mResultReceiver = new AddressResultReceiver(new Handler());

        registerForBroadcasts();

        AppService.getInstance().launchRateApp(this);

        AppService.getInstance().fetchZip();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Asks for a placemark only when AppService has none cached, so a restart reuses the
        // earlier result.
        if (AppService.getInstance().mPlacemark == null)
            AppService.getInstance().retrievePlacemark(this, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        isVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        isVisible = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        AppService.getInstance().flushData();
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy so that no broadcast reaches a receiver whose views
        // are being torn down.
        unregisterForBroadcasts();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A settings result is used only for a new placemark lookup, and only when not cancelled.
        // Every other result goes to the current page.
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode != RESULT_CANCELED)
                AppService.getInstance().retrievePlacemark(this, false);
            return;
        }

        // The result is forwarded to the current page's HostFragment, not to the content fragment
        // inside it.
        int pageIndex = viewpager.getCurrentItem();
        Fragment fragment = adapter.getItem(pageIndex);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CURRENT_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // Only the first result is checked, so the request is assumed to cover a
                    // single permission.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        AppService.getInstance().retrievePlacemark(this, false);
                    }
                    else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        Log.d(TAG, "permission denined");
                    }
                }
                else {
                    Log.d(TAG, "request cancelled");
                }
            }
        }
    }

    /**
     * Lets a fragment change titles given only its Activity. It does nothing for any other
     * activity type or before setupViewPager has made the adapter.
     */
    public static void pushPageTitle(Activity activity, int index, String title) {
        if (!(activity instanceof TabActivity))
            return;

        TabActivity tabActivity = (TabActivity) activity;
        if (tabActivity.adapter == null)
            return;

        tabActivity.adapter.pushPageTitle(index, title);
    }

    public static void popPageTitle(Activity activity, int index) {
        if (!(activity instanceof TabActivity))
            return;

        TabActivity tabActivity = (TabActivity) activity;
        if (tabActivity.adapter == null)
            return;

        tabActivity.adapter.popPageTitle(index);
    }

    public static void clearPageTitle(Activity activity, int index) {
        if (!(activity instanceof TabActivity))
            return;

        TabActivity tabActivity = (TabActivity) activity;
        if (tabActivity.adapter == null)
            return;

        tabActivity.adapter.clearPageTitle(index);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only touch-down events are examined, and the event is always passed on afterwards, so
        // views still get every touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                // A touch outside the focused field's on-screen bounds closes an autocomplete
                // dropdown while keeping focus, or clears focus on a plain field, and hides the
                // keyboard in both cases.
                if (!rect.contains((int)event.getRawX(), (int)event.getRawY())) {

                    if (view instanceof AutoCompleteTextView) {
                        ((AutoCompleteTextView)view).dismissDropDown();
                    }else {
                        view.clearFocus();
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Each tab's content fragment is wrapped in its own HostFragment so the page can stack
     * screens, and the saved state is passed to each content factory.
     */
    private void setupViewPager(ViewPager viewPager, Bundle savedInstanceState) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        String title0 = getResources().getString(tab_titles[0]);
        HostFragment hostFragment0 = HostFragment.newInstance(HomeFragment.newInstance(savedInstanceState));
        adapter.addFragment(hostFragment0, title0);

        String title1 = getResources().getString(tab_titles[1]);
        HostFragment hostFragment1 = HostFragment.newInstance(FindFragment.newInstance(savedInstanceState));
        adapter.addFragment(hostFragment1, title1);

        String title2 = getResources().getString(tab_titles[2]);
        HostFragment hostFragment2 = HostFragment.newInstance(NewsFragment.newInstance(savedInstanceState));
        adapter.addFragment(hostFragment2, title2);

        String title3 = getResources().getString(tab_titles[3]);
        HostFragment hostFragment3 = HostFragment.newInstance(MoreFragment.newInstance(savedInstanceState));
        adapter.addFragment(hostFragment3, title3);

        // With four pages, a limit of four keeps every page alive when the user moves away, so
        // page stacks and state survive switching tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);

    }

    // sync pager adapter with tab
    private void syncTabWithPager() {
        // Selecting the tab fires onTabSelected, which sees the pager already on that page and so
        // only updates the tint.
        int nPageIndex = viewpager.getCurrentItem();
        if (tabbar.getSelectedTabPosition() != nPageIndex) {
            TabLayout.Tab tab = tabbar.getTabAt(nPageIndex);
            tab.select();
        }
        adapter.setPageTitle(getSupportActionBar(), nPageIndex);
    }

    // pop fragment in stack
    private void popFragmentWithPager() {
        // Pops inside the current page's host only; the title stack is not touched here.
        int nPageIndex = viewpager.getCurrentItem();
        HostFragment hostFragment = (HostFragment) adapter.getItem(nPageIndex);
        if (hostFragment == null)
            return;

        hostFragment.popOneStack();
    }

    // sync current fragment with pager
    private void syncFragmentWithPager() {
    }

    private void updateTabColor(TabLayout.Tab tab, boolean selected)
    {
        // Index 1 of the compound drawables is the top drawable, where setupTabIcons put the icon.
        TextView tabView = (TextView) tab.getCustomView();
        Drawable[] drawables = tabView.getCompoundDrawables();
        if (selected) {
            if (drawables[1] != null)
                drawables[1].setColorFilter(tabColorTintFilter);
            tabView.setTextColor(getResources().getColor(R.color.tabColorTint));
        }
        else {
            if (drawables[1] != null)
                drawables[1].setColorFilter(tabColorFilter);
            tabView.setTextColor(getResources().getColor(R.color.tabColor));
        }
    }

    private void setupWithViewPager(TabLayout tabLayout, ViewPager viewPager) {
        viewPager.addOnPageChangeListener(viewpager_listener);
        // Builds one tab for each adapter page, with text from getPageTitle; setupTabIcons then
        // replaces each tab's view.
        tabLayout.setTabsFromPagerAdapter(viewPager.getAdapter());
        tabLayout.setOnTabSelectedListener(tabbar_listener);
    }

    private void setupTabIcons(TabLayout tabLayout) {
        for (int i = 0; i < tab_titles.length; i++) {
            // Every tab gets a custom TextView with its icon above the text, which updateTabColor
            // relies on when it casts the view.
            TextView tabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            tabView.setText(getResources().getString(tab_titles[i]));
            tabView.setCompoundDrawablesWithIntrinsicBounds( 0, tab_icons[i], 0, 0);
            tabLayout.getTabAt(i).setCustomView(tabView);
        }
    }

    private void registerForBroadcasts() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("notificationNotification");
        filter.addAction("locationChangedNotification");
        filter.addAction("internetChangedNotification");
        // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this app
        // with the same manager arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    private void unregisterForBroadcasts() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onBackPressed() {
        // Fragment back stacks are given the press first; the exit logic below runs only when none
        // of them used it.
        boolean consumed = BackStackFragment.handleBackPressed(getSupportFragmentManager());
        if (consumed)
            return;

        long now = MyDate.todayDate().getTimeInMillis();
        long delta = now - mLastBackPress;
        // Example: a press at 10000 ms shows the toast and records 10000, and a second press at
        // 11500 ms gives a delta of 1500, under 2000, so the activity handles back normally. A
        // later press starts a new window.
        if (delta < 2 * 1000) {
            super.onBackPressed();
        }
        else {
            mLastBackPress = now;
            Toast.makeText(this, R.string.exit_msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The new fragment goes into the current page's host, so it stacks on whichever tab is
     * showing.
     */
    public void openNewFragment(Fragment fragment, int layout_id) {
        int pageIndex = viewpager.getCurrentItem();
        HostFragment hostFragment = (HostFragment) adapter.getItem(pageIndex);
        hostFragment.replaceFragment(fragment, layout_id);
    }

    // implementation of MoreFragment
    @Override
    public void onMoreInteraction(String action) {
        if (action.equals("share"))
            Utils.openShareApp(this);
        else if (action.equals("contact"))
            Utils.openContactUs(this);
        else if (action.equals("rate")) {
            // The rated flag is set before the store page opens, whatever the user then does.
            AppService.getInstance().setRated(true);
            Utils.openRateURL(this);
        }
    }

    // implementation of FindFragment
    @Override
    public void onFindInteraction(String action, String param) {
        // Only the "address" action starts a lookup, with the param as the query text.
        if (action.equals("address"))
            startIntentService(param);
    }

    // implementation of NewsFragment
    @Override
    public void onNewsInteraction(String action, String param) {
    }

    @Override
    public void onHomeInteraction(String action, String param) {
        if (action.equals("find")) {
            // Presets the query and the other three slots, then switches to the Find page.
            setFindParameters("Current Location", 0, "Blue Dream", 1);
            openFind();
        }
        else if (action.equals("search")) {
            // Here setFindParameters stores [param, null, null, null] because the name is null and
            // both numbers are negative; a null param clears the parameters instead.
            setFindParameters(param, -1, null, -1);
            openFind();
        }
        else if (action.equals("refer")) {
            Utils.openShareApp(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Both filters are built together, and only the first call has any effect, so later calls with
     * other colors change nothing.
     */
    private static void setTint(int color, int tintColor) {

        if (tabColorFilter != null)
            return;

        // Example: color 0xFF336699 gives offsets 0x33 = 51, 0x66 = 102 and 0x99 = 153, so the
        // icon is painted that RGB with its own alpha.
        tabColorMatrix[4] = (color >> 16) & 0x000000FF;
        tabColorMatrix[9] = (color >>  8) & 0x000000FF;
        tabColorMatrix[14]= (color >>  0) & 0x000000FF;

        tabColorFilter = new ColorMatrixColorFilter(new ColorMatrix(tabColorMatrix));

        tabColorTintMatrix[4] = (tintColor >> 16) & 0x000000FF;
        tabColorTintMatrix[9] = (tintColor >>  8) & 0x000000FF;
        tabColorTintMatrix[14]= (tintColor >>  0) & 0x000000FF;

        tabColorTintFilter = new ColorMatrixColorFilter(new ColorMatrix(tabColorTintMatrix));
    }

    private void startIntentService(String query) {
        // A second request while one is running is dropped, not queued.
        if (mRequestingLocation)
            return;

        Intent intent = new Intent(this, FetchLocationIntentService.class);
        // The receiver travels in the intent so the service can send its result back; the Handler
        // it was made with decides which thread runs onReceiveResult.
        intent.putExtra("com.zalbezo.free.RECEIVER", mResultReceiver);
        intent.putExtra("com.zalbezo.free.LOCATION_DATA_EXTRA", query);
        mRequestingLocation = true;
        startService(intent);
    }

    /**
     * Receives the lookup result, parses coordinates on success, shows the message on failure, and
     * clears mRequestingLocation.
     */
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String query = resultData.getString("com.zalbezo.free.LOCATION_DATA_EXTRA");
            if (query == null)
                return;

            String message = resultData.getString("com.zalbezo.free.RESULT_DATA_KEY");
            Double[] location = null;
            // 0 = success, 1 = failure
            if (resultCode == 0) {
                try {
                    // On success the message is expected to hold latitude and longitude separated
                    // by a space. Example: "37.77 -122.41" gives {37.77, -122.41}. A different
                    // count or a parse error leaves location null.
                    String[] latlon = TextUtils.split(message, " ");
                    if (latlon.length == 2) {
                        location = new Double[] {Double.valueOf(latlon[0]), Double.valueOf(latlon[1])};
                    }
                }
                catch (Exception e) {
                }
            }

            if (resultCode == 1) {
                Utils.showInfoToast(TabActivity.this, message);
            }

            // On success the Find screen is called even when location stays null. Nothing happens
            // if the current page's top fragment is not the Find screen.
            if (resultCode == 0) {

                int pageIndex = viewpager.getCurrentItem();
                Fragment fragment = ((HostFragment)adapter.getItem(pageIndex)).getFragment();
                if (fragment instanceof FindFragment)
                    ((FindFragment)fragment).getPopularStrains(query, location);
            }

            // Only after this line can startIntentService begin another lookup.
            mRequestingLocation = false;
        }
    }

    public Object[] getFindParameters() {
        return mFindParameters;
    }

    public void clearFindParameters() {
        mFindParameters = null;
    }

    /**
     * The array layout is [query, strain, name, weight]. A null query clears it. A null name or a
     * negative strain or weight keeps only the query and leaves the other three null.
     */
    public void setFindParameters(String query, int strain, String name, int weight) {
        if (query == null) {
            clearFindParameters();
        }
        else if (name == null || strain < 0 || weight < 0) {
            mFindParameters = new Object[4];
            mFindParameters[0] = query;
            mFindParameters[1] = null;
            mFindParameters[2] = null;
            mFindParameters[3] = null;
        }
        else {
            mFindParameters = new Object[4];
            mFindParameters[0] = query;
            mFindParameters[1] = new Integer(strain);
            mFindParameters[2] = name;
            mFindParameters[3] = new Integer(weight);
        }
    }

    /**
     * Moves straight to page 1 with no animation. The page listener then selects the Find tab and
     * updates the title.
     */
    public void openFind() {
        int pageIndex = 1;
        viewpager.setCurrentItem(pageIndex, false);
    }
}
