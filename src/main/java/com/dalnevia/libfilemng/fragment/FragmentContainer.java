package com.dalnevia.libfilemng.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.List;

/**
 * What a location fragment asks of the screen that holds it: to open other locations, to show
 * where it is, and a few things about the space it is shown in.
 */
public interface FragmentContainer {

    void openLocation(Uri uri, Uri selection, Bundle args);

    void openUri(Uri uri, Uri selection, Bundle args);

    /**
     * The fragment became visible at these locations (root first).
     */
    void onLocationChanged(List<LocationInfo> locations, Fragment fragment);

    /**
     * The shown fragment's locations changed (a title was loaded).
     */
    void updateLocations(List<LocationInfo> locations, Fragment fragment);

    void setNavigationIcon(int resId);

    void showSnackbar(CharSequence title, CharSequence message, View.OnClickListener listener);

    /**
     * The height the content may take, in pixels.
     */
    int getAvailableHeight();

    /**
     * Tells whether the content fits without scrolling.
     */
    void setContentFits(boolean fits);
}
