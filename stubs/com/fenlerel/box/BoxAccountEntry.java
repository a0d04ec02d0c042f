package com.fenlerel.box;

import android.net.Uri;

import com.box.androidsdk.content.models.BoxItem;
import com.dalnevia.libfilemng.entry.BaseEntry;

/**
 * Box stand-in: a file of a Box account (none can exist here: Box's sign-in is refused).
 */
public class BoxAccountEntry extends BaseEntry {
    private final Uri uri;

    public BoxAccountEntry(Object session, Uri folder, BoxItem item) {
        this.uri = folder;
    }

    @Override
    public String getName() {
        return uri.getLastPathSegment();
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }
}
