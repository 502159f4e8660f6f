/*
 * Shows a toolbar, a search field and two buttons, and turns each user action into one
 * onHomeInteraction call on the hosting activity. The find and refer buttons send "find" or
 * "refer" with null, and submitting a search sends "search" with the query. The activity must
 * implement OnHomeInteractionListener or onAttach throws, and after onDetach actions are dropped.
 */
package com.zalbezo.free;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class HomeFragment extends Fragment {

    private OnHomeInteractionListener mListener;

    public HomeFragment() {
        // A retained instance survives activity recreation with its fields; only the view is
        // rebuilt in onCreateView.
        setRetainInstance(true);
    }

    public static HomeFragment newInstance(Bundle args) {
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private View.OnClickListener button_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves both buttons and tells them apart by view id; other ids do
            // nothing.
            if (v.getId() == R.id.find_button) {
                onButtonPressed("find", null);
            } else if (v.getId() == R.id.refer_button) {
                onButtonPressed("refer", null);
            }
        }
    };

    private SearchView.OnQueryTextListener mQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            onButtonPressed("search", query);
            // Returning true marks the submit as handled, so SearchView skips its own default
            // handling.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves text changes to SearchView; nothing is sent while typing.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.top_bar);
        myToolbar.setTitle(R.string.home_title);

        SearchView searchView = (SearchView) view.findViewById(R.id.search_view);
        // search_src_text is the support SearchView's inner text field; reaching it is the way to
        // set the hint and colours used here.
        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setHint(R.string.search_hint);
        searchEditText.setHintTextColor(getResources().getColor(R.color.searchTextHintColor));
        searchEditText.setTextColor(getResources().getColor(R.color.searchTextColor));
        searchView.setOnQueryTextListener(mQueryTextListener);

        view.findViewById(R.id.find_button).setOnClickListener(button_listener);
        view.findViewById(R.id.refer_button).setOnClickListener(button_listener);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnHomeInteractionListener) {
            mListener = (OnHomeInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnHomeInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, onButtonPressed ignores presses that arrive after detach.
        mListener = null;
    }

    public void onButtonPressed(String action, String param) {
        if (mListener != null) {
            mListener.onHomeInteraction(action, param);
        }
    }

    public interface OnHomeInteractionListener {
        void onHomeInteraction(String action, String param);
    }
}
