package com.dalnevia.libfilemng.entry;

import android.net.Uri;

/**
 * An entry with no file behind it: the placeholder a list row holds where it shows something
 * other than a file, such as an ad.
 */
public class DummyEntry extends BaseEntry {

    @Override
    public String getName() {
        return "";
    }

    @Override
    public Uri getUri() {
        return Uri.EMPTY;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }
}
