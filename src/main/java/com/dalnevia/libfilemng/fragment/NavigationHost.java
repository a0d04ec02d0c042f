package com.dalnevia.libfilemng.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dalnevia.libfilemng.fragment.base.LongPressMode;

/**
 * A screen that moves between folders by itself: DirNavigator hands it the folder to go to
 * (onNavigate), and it shows the fragment made for that folder (openFragment).
 */
public interface NavigationHost {

    void onNavigate(Uri folderUri, Uri selectedUri, Bundle args);

    void openFragment(Fragment fragment);

    void openDirectory(Uri uri, Uri selectedUri, Bundle args);

    LongPressMode getLongPressMode();
}
