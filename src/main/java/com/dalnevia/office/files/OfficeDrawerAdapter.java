package com.dalnevia.office.files;

import android.app.Activity;

import com.dalnevia.libfilemng.drawer.DrawerAdapter;
import com.dalnevia.libfilemng.drawer.DrawerItemsProvider;

/**
 * The home screen's drawer list: the entries of a NavigationDrawer, whose clicks the office
 * handler takes first and the items provider then opens as locations.
 */
public class OfficeDrawerAdapter extends DrawerAdapter {

    public OfficeDrawerAdapter(Activity activity, DrawerItemsProvider provider) {
        super(new NavigationDrawer(activity, provider));
    }
}
