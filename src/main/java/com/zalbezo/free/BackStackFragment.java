package com.zalbezo.free;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A page that keeps its own stack of child fragments.
 */
public class BackStackFragment extends Fragment {

    /**
     * Pops one child fragment of the page the user sees. Returns false when there is nothing to
     * pop.
     */
    public static boolean handleBackPressed(FragmentManager fm) {
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof BackStackFragment && fragment.isVisible() && fragment.isMenuVisible()) {
                FragmentManager childFm = fragment.getChildFragmentManager();
                if (childFm.getBackStackEntryCount() > 0) {
                    childFm.popBackStack();
                    return true;
                }
            }
        }
        return false;
    }
}
