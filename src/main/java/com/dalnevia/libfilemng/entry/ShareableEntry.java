package com.dalnevia.libfilemng.entry;

import android.net.Uri;

/**
 * A drawer entry that has a share button beside it (invite others to the app).
 */
public class ShareableEntry extends SpecialEntry {

    public ShareableEntry(String name, int iconRes, Uri uri, int layoutResId) {
        super(name, iconRes, uri, null, layoutResId);
    }
}
