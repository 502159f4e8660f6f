/*
 * Shows a pull-to-refresh list of news headlines and opens the tapped one in NewsActivity. A swipe
 * asks AppService for a load, and so does the fragment becoming visible once five minutes have
 * passed since the last parse. The reply arrives as a local "newsNotification" broadcast whose
 * "content" extra is a JSON listing. parseNews turns that listing into maps with headline, time,
 * source and url keys, sorts them newest first, and gives the same list to the data field and the
 * adapter, so a row position is an index into data.
 */
package com.zalbezo.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TableRow;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    private static final String TAG = "NewsFragment";

    /**
     * Set in onAttach from the host context and cleared in onDetach; onButtonPressed skips the
     * call while it is null.
     */
    private OnNewsInteractionListener mListener;

    private ListView table = null;
    private SwipeRefreshLayout swipe = null;
    private CustomAdapter adapter = null;
    /**
     * Milliseconds from MyDate.todayDate() at the last parse; 0 means never loaded, so the first
     * visible call passes the five-minute check.
     */
    private long lastLoaded = 0;

    /**
     * Stays null until the first parse, which the adapter shows as zero rows; the same list object
     * is handed to AppService when a row is opened.
     */
    private List<HashMap<String, String>> data = null;

    // BROADCAST

    private BroadcastReceiver
            mMessageReceiver = new BroadcastReceiver() {
        // Stops the spinner for every news broadcast, even one without content, so a failed load
        // still ends the refresh; only non-null content is parsed.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            if (intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals("newsNotification")) {
                String content = intent.getStringExtra("content");

                if (content != null) {
                    parseNews(content);
                }

                swipe.setRefreshing(false);
            }
        }
    };

    private SwipeRefreshLayout.OnRefreshListener
            mRefreshListener
            = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            AppService.getInstance().loadNews();
        }
    };

    private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Object obj = adapterView.getItemAtPosition(i);

            // Only rows backed by a map with a url are opened; the adapter returns null for
            // positions outside its list.
            if ((obj == null) || !(obj instanceof HashMap)) {
                return;
            }

            HashMap<String,String> news = (HashMap<String,String>)obj;

            String url = news.get("url");

            if (url == null) {
                return;
            }

            // Passes the position rather than the map, since NewsActivity gets the whole list
            // through AppService and picks the entry by index.
            openNews(i);
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy, so the receiver stays live while views come
     * and go.
     */
    private void registerForBroadcasts() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("newsNotification");
        LocalBroadcastManager.getInstance(getContext()).
                registerReceiver(mMessageReceiver, filter);
    }

    private void unregisterForBroadcasts() {
        LocalBroadcastManager.getInstance(getContext()).
                unregisterReceiver(mMessageReceiver);
    }

    /**
     * Retaining the instance keeps data, lastLoaded and the broadcast registration across activity
     * recreation, since onCreate and onDestroy are then not called again.
     */
    public NewsFragment() {
        // Required empty public constructor
        setRetainInstance(true);
    }

    /**
     * Factory method; the given bundle is not used.
     * @return A new instance of fragment NewsFragment.
     */

    public static NewsFragment newInstance(Bundle bundle) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        registerForBroadcasts();
    }

    @Override
    public void onDestroy() {
        unregisterForBroadcasts();

        super.onDestroy();
    }

    private void setRecursiveEnabled(TableRow row, boolean enabled) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);

            v.setEnabled(enabled);
            if (v instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
                    View x = ((ViewGroup) v).getChildAt(j);
                    x.setEnabled(enabled);
                }
            }
        }

        row.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.top_bar);
        toolbar.setTitle(R.string.news_title);

        //SwipeRefreshLayout
        swipe = (SwipeRefreshLayout)view.findViewById(R.id.swiperefresh);
        swipe.setOnRefreshListener(mRefreshListener);

        //ListView
        table = (ListView)view.findViewById(R.id.news_table);

        // data may already hold items in a retained instance, so a recreated view shows them
        // without reloading.
        adapter = new CustomAdapter(getContext(), data);
        table.setAdapter(adapter);

        table.setOnItemClickListener(mItemListener);

        return view;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // Hiding stops the spinner without cancelling the request; its broadcast is still parsed
        // when it arrives.
        if (!menuVisible) {
            swipe.setRefreshing(false);
        } else {
            loadNewsOnAppear();
        }
    }

    public void onButtonPressed(String action, String message) {
        if (mListener != null) {
            mListener.onNewsInteraction(action, message);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnNewsInteractionListener) {
            mListener = (OnNewsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNewsInteractionListener");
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

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */

    public interface OnNewsInteractionListener {
        void onNewsInteraction(String action, String message);
    }

    /**
     * Example: with lastLoaded 1000000, now 1299999 gives 299999 ms, under 5*60*1000 = 300000, so
     * nothing loads; at now 1300000 it loads.
     */
    private void loadNewsOnAppear() {
        // do not reload when refresh is in progress
        if (swipe.isRefreshing()) {
            return;
        }

        // reload only if it was never loaded or if 5 minutes has passed
        long now = MyDate.todayDate().getTimeInMillis();
        if ((now - lastLoaded) < (5*60*1000)) {
            return;
        }

        // The spinner is set before the request, so appearing again during the load returns early
        // at the isRefreshing check.
        swipe.setRefreshing(true);
        AppService.getInstance().loadNews();
    }

    private void openNews(int index) {
        Log.d(TAG, "open news: " + index);
        AppService.getInstance().setNews(data);
        Intent intent = new Intent(this.getActivity(), NewsActivity.class);
        intent.putExtra("index", index);
        startActivity(intent);
    }

    /**
     * Each child of kind "t3" with a "data" object that is not hidden, has a positive created_utc,
     * a url and a source becomes one map. The parameter shadows the data field, which is replaced
     * only at the end.
     */
    private void parseNews(String data) {
        final String KIND = "kind";
        final String DATA = "data";
        final String HIDDEN = "hidden";
        final String TITLE = "title";
        final String CREATED = "created_utc";
        final String URL = "url";
        final String SUBREDDIT = "subreddit";

        // Taken before parsing, so even malformed content delays the next automatic load by five
        // minutes.
        lastLoaded = MyDate.todayDate().getTimeInMillis();

        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

        try {
            JSONObject json = new JSONObject(data);

            JSONObject listing = json.optJSONObject("data");
            // A missing "data" object or "children" array throws here or in the loop; the catch
            // below then leaves the old list and adapter as they were.
            JSONArray children = listing.optJSONArray("children");

            for (int i = 0; i < children.length(); i++) {
                JSONObject obj = children.getJSONObject(i);

                if (obj == null) {
                    continue;
                }

                // insert item

                String kind = obj.optString(KIND);
                if (kind == null) {
                    continue;
                }

                if (!kind.equals("t3")) {
                    continue;
                }

                obj = obj.optJSONObject(DATA);
                if (obj == null) {
                    continue;
                }

                if (obj.optBoolean(HIDDEN, false)) {
                    continue;
                }

                String title = obj.optString(TITLE);
                if (title == null) {
                    continue;
                }

                long date = obj.optLong(CREATED, 0);
                if (date <= 0) {
                    continue;
                }
                // Kept as a decimal string, e.g. 1500000000 becomes "1500000000", which orderNews
                // parses back to a long.
                String dateStr = Long.toString(date);

                String url = obj.optString(URL);
                if (url == null) {
                    continue;
                }

                String source = obj.optString(SUBREDDIT);
                try {
                    URI uri = new URI(url);
                    String host = uri.getHost();
                    if (host.contains("reddit.com")) {
                        source = null;
                    } else {
                        String parts[] = host.split("\\.");
                        if (parts.length >= 3) {
                            source = parts[1];
                        } else if (parts.length == 2) {
                            source = parts[0];
                        }
                    }
                } catch (Exception e) {
                }

                if (source == null) {
                    continue;
                }

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("headline", title);
                map.put("time", dateStr);
                map.put("source", source);
                map.put("url", url);

                list.add(map);
            }
        } catch (Exception e) {
            Log.e(TAG, "failed: " + e);
            return;
        }

        Collections.sort(list, orderNews);

        this.data = list;

        // setData only swaps the reference; notifyDataSetChanged makes the ListView redraw.
        this.adapter.setData(list);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Orders newest first by "time" parsed as a long, a missing time counting as 0: "1500" and
     * "1200" compare as 1200 against 1500, so "1500" sorts first.
     */
    private Comparator orderNews = new Comparator() {
        public int compare(Object o1, Object o2) {
            HashMap<String, String> news1 = (HashMap<String, String>) o1;
            HashMap<String, String> news2 = (HashMap<String, String>) o2;

            String time1 = news1.get("time");
            time1 = (time1 == null) ? "0" : time1;

            String time2 = news2.get("time");
            time2 = (time2 == null) ? "0" : time2;

            Long num1 = new Long(time1);
            Long num2 = new Long(time2);

            return num2.compareTo(num1);
        }
    };

    /**
     * Renders each map as a NewsCell and holds the list by reference, so the owner calls
     * notifyDataSetChanged after setData.
     */
    private class CustomAdapter extends BaseAdapter {

        private Context mContext;
        private List<HashMap<String, String>> mData = null;
        private final LayoutInflater mInflater;

        public CustomAdapter(Context context, List<HashMap<String, String>> data) {
            mContext = context;

            mInflater = LayoutInflater.from(context);

            mData = data;
        }

        public void setData(List<HashMap<String, String>> data) {
            mData = data;
        }

        public LayoutInflater getInflater() {
            return mInflater;
        }

        @Override
        public int getCount ()
        {
            return (mData == null) ? 0 : mData.size();
        }

        @Override
        public Object getItem (int position)
        {
            if (mData == null) {
                return null;
            }

            if (position < 0 || position >= mData.size()) {
                return null;
            }

            return mData.get(position);
        }

        @Override
        public long getItemId (int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        };

        @Override
        public boolean isEnabled(int position) {
            if (getItemViewType(position) == 1) {
                return false;
            }

            return super.isEnabled(position);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent)
        {
            HashMap<String, String> news = (HashMap<String, String>)getItem(position);

            NewsCell curr_item = null;
            // A recycled view is reused only if its id is news_cell; anything else gets a freshly
            // inflated cell.
            if (convertView == null || convertView.getId() != R.id.news_cell) {
                curr_item = (NewsCell)getInflater().inflate(R.layout.news_cell, null, true);
            } else {
                curr_item = (NewsCell)convertView;
            }

            curr_item.setNews(news);

            return curr_item;
        }
    }
}
