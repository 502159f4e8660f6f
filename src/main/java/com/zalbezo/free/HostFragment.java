package com.zalbezo.free;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wraps one tab's content fragment and shows it in its own container, so that the tab can push
 * and pop fragments of its own. Page visibility is handed on to the fragment it shows once that
 * fragment has its view.
 */
public class HostFragment extends BackStackFragment {

    private Fragment fragment = null;

    private FragmentManager.FragmentLifecycleCallbacks mViewCallback = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            if (f == getFragment())
                f.setMenuVisibility(isMenuVisible());
        }
    };

    public static HostFragment newInstance(Fragment fragment) {
        HostFragment hostFragment = new HostFragment();
        hostFragment.fragment = fragment;
        return hostFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getChildFragmentManager().registerFragmentLifecycleCallbacks(mViewCallback, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.host_fragment, container, false);
        if (fragment != null && getChildFragmentManager().findFragmentById(R.id.hosted_fragment) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.hosted_fragment, fragment).commit();
        }
        return view;
    }

    /**
     * The fragment shown now: the top of the child stack, or the content fragment.
     */
    public Fragment getFragment() {
        if (isAdded()) {
            Fragment shown = getChildFragmentManager().findFragmentById(R.id.hosted_fragment);
            if (shown != null)
                return shown;
        }
        return fragment;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        Fragment shown = getFragment();
        if (shown != null && shown.getView() != null)
            shown.setMenuVisibility(visible);
    }

    public void replaceFragment(Fragment fragment, int layout_id) {
        getChildFragmentManager().beginTransaction().replace(layout_id, fragment).addToBackStack(null).commit();
    }

    public void popOneStack() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStack();
    }
}
