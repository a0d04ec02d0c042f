package com.dalnevia.libfilemng.safpermrequest;

import android.app.Activity;
import android.net.Uri;

import com.dalnevia.libfilemng.PendingOpActivity;

import java.io.Serializable;

/**
 * An operation on a location that may be writable only through the Storage Access Framework. When
 * performed it checks the location's SafStatus, notes whether its uris have to be converted, then
 * executes.
 */
public abstract class SafRequestOp implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Set when the location is written through a SAF tree: the op's file uris are converted with
     * convertToSafUri before use.
     */
    protected boolean needsConversionToSaf;

    /**
     * The "storage" uri under which a local file is written through a SAF tree the user granted for
     * its volume, or null. This build asks for no such grants (the app writes local files
     * directly), so there is none.
     */
    public static Uri getSafUri(Uri fileUri) {
        return null;
    }

    public final void perform(PendingOpActivity activity) {
        needsConversionToSaf = getSafStatus(activity) == SafStatus.CONVERSION_NEEDED;
        prepare();
        execute(activity);
    }

    /**
     * Makes the op's uris ready before execute.
     */
    protected void prepare() {
    }

    public abstract SafStatus getSafStatus(Activity activity);

    protected abstract void execute(PendingOpActivity activity);

    /**
     * The uri to use for a local file written through a SAF tree; the uri itself when there is no
     * tree for it.
     */
    protected final Uri convertToSafUri(Uri uri) {
        Uri safUri = getSafUri(uri);
        return safUri != null ? safUri : uri;
    }
}
