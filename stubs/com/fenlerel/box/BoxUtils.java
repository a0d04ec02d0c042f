package com.fenlerel.box;

import android.net.Uri;

import com.box.androidsdk.content.models.BoxItem;

import java.util.List;

/**
 * Box stand-in: helpers of Box uris and listings; Box can't be reached here.
 */
public final class BoxUtils {
    public static final String[] FIELDS = {"name", "size", "modified_at"};

    private BoxUtils() {
    }

    /** The Box id of the item (the last segment of its uri). */
    public static String getId(Uri uri) {
        return uri.getLastPathSegment();
    }

    public static List<BoxItem> loadAll(BoxFolderListing listing) {
        throw new UnsupportedOperationException("Box can't be signed in to here");
    }
}
