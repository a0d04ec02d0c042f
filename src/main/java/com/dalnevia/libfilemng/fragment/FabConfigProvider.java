package com.dalnevia.libfilemng.fragment;

/**
 * A screen that sets up the floating action button and handles its clicks.
 */
public interface FabConfigProvider {
    FabConfig getFabConfig();

    void onFabClick();
}
