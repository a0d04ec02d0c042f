package com.dalnevia.libfilemng.fragment;

/**
 * The container BasicDirFragment finds for itself: a parent fragment or the activity.
 */
public interface FileMngContainer extends FragmentContainer {
}
