package com.dalnevia.libfilemng;

/**
 * Told while the drawer entries are built whether the account header or the local header is
 * shown on top.
 */
public interface NavigationHeaderCallback {
    void setAccountHeaderShown(boolean shown);
}
