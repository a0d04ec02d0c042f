package com.dalnevia.libfilemng;

import android.support.v4.app.FragmentManager;

import com.dalnevia.android.ui.BreadCrumbs;
import com.dalnevia.libfilemng.fragment.LocationInfo;
import com.dalnevia.libfilemng.fragment.NavigationHost;

/**
 * Takes a host back to a crumb: each folder after the first is one back-stack entry of the
 * host's fragments, so a crumb that many steps back pops them; a crumb further back than the
 * stack reaches is opened as a folder.
 */
public class BreadCrumbsListener implements FragmentManager.OnBackStackChangedListener {
    private final BreadCrumbs breadCrumbs;
    private final FragmentManager fragmentManager;
    private final NavigationHost host;

    public BreadCrumbsListener(BreadCrumbs breadCrumbs, FragmentManager fragmentManager, NavigationHost host) {
        this.breadCrumbs = breadCrumbs;
        this.fragmentManager = fragmentManager;
        this.host = host;
        fragmentManager.addOnBackStackChangedListener(this);
    }

    public void onCrumbClicked(LocationInfo location, int index, int count) {
        int steps = count - 1 - index;
        if (steps <= 0)
            return;
        int entries = fragmentManager.getBackStackEntryCount();
        if (steps <= entries) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(entries - steps).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            host.openDirectory(location.uri, null, null);
        }
    }

    @Override
    public void onBackStackChanged() {
        // The host's own rewind is over once the stack has changed.
        breadCrumbs.ignoreBackStackChange = false;
    }
}
