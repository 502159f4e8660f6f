/*
 * Shows the "More" screen, made of a toolbar and contact, share and rate rows. A tap on a row
 * becomes a string key that is passed to the host activity through OnMoreInteractionListener. The
 * host must implement that interface or onAttach throws. The listener is cleared on detach, so
 * taps after detach are dropped. The broadcast register and unregister hooks are empty.
 */
package com.zalbezo.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;

public class MoreFragment extends Fragment {
    private static final String TAG = "MoreFragment";

    public MoreFragment() {
        // The instance is kept across configuration changes, so the same fragment object survives
        // rotation instead of being rebuilt.
        setRetainInstance(true);
    }

    public static MoreFragment newInstance(Bundle args)
    {
        MoreFragment fragment = new MoreFragment();

        // An empty Bundle is always attached, so getArguments() in onCreate returns a non-null
        // value.
        Bundle bun = new Bundle();
        fragment.setArguments(bun);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // register for broadcasts
        registerForBroadcasts();
    }

    @Override
    public void onDestroy() {
        // unregister for notifications
        unregisterForBroadcasts();

        super.onDestroy();
    }

    private void registerForBroadcasts() {
        // no need now
    }
    private void unregisterForBroadcasts() {
        // no need now
    }

    // broadcasts messages
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null) {
                return ;
            }
        }
    };

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
    }

    // UI Delegates
    private View.OnClickListener row_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each row id is mapped to a key, for example contact_row to "contact". Any other id
            // is only logged.
            if(v.getId() == R.id.contact_row) {
                onButtonPressed("contact");
            } else if(v.getId() == R.id.share_row) {
                onButtonPressed("share");
            } else if(v.getId() == R.id.rate_row) {
                onButtonPressed("rate");
            } else {
                Log.e(TAG, "not found action for " + v.getId());
            }
        }
    };

    /**
     * Goes two levels deep: each child of the row, then that child's own children, and finally the
     * row itself. Deeper descendants keep their state.
     */
    private void setRecursiveEnabled(TableRow tr, boolean enabled) {
        for (int i = 0; i < tr.getChildCount(); i++) {
            View child = tr.getChildAt(i);

            child.setEnabled(enabled);

            if (child instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) child;
                for (int j = 0; j < vg.getChildCount(); j++) {
                    vg.getChildAt(j).setEnabled(enabled);
                }
            }
        }

        tr.setEnabled(enabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.top_bar);
        myToolbar.setTitle(R.string.more_title);

        TableRow tr = (TableRow)view.findViewById(R.id.contact_row);
        // A row missing from the layout is skipped instead of failing with a null pointer.
        if(tr != null) {
            tr.setOnClickListener(row_listener);
        }
        tr = (TableRow)view.findViewById(R.id.share_row);
        if(tr != null) {
            tr.setOnClickListener(row_listener);
        }
        tr = (TableRow)view.findViewById(R.id.rate_row);
        if(tr != null) {
            tr.setOnClickListener(row_listener);
        }

        return view;
    }

    // fragment framework
    private OnMoreInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing fast here makes a host without the interface crash at attach time, not on the
        // first tap.
        if (context instanceof OnMoreInteractionListener) {
            mListener = (OnMoreInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMoreInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep a reference to the old activity. onButtonPressed
        // then becomes a no-op.
        mListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void onButtonPressed(String key) {
        // Does nothing while detached, when no listener is set.
        if (mListener != null) {
            mListener.onMoreInteraction(key);
        }
    }

    public interface OnMoreInteractionListener {
        void onMoreInteraction(String key);
    }
}
