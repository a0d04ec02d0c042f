package com.dalnevia.office;

import android.net.Uri;

/**
 * Remembers the folder last browsed, where pickers start.
 */
public interface UriHolder {

    Uri getLastBrowsedUri();

    void setLastBrowsedUri(Uri uri);
}
