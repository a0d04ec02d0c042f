package com.dalnevia.libfilemng.fragment;

import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Makes the fragment that lists a location, by the location's URI.
 */
public class DirFragmentFactory {

    /**
     * @return null when this factory has no fragment for the URI.
     */
    public Fragment createFragment(Uri uri) {
        return null;
    }
}
