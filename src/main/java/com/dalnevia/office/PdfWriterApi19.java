package com.dalnevia.office;

import android.net.Uri;

import java.util.ArrayList;

/**
 * The file clipboard of the file operations: the uris the user cut or copied, the folder they were
 * taken from and whether they are to be moved. A request is filled in and committed; the committed
 * content stays for later pastes. A cut is moved only once: after its paste it is stopped
 * (cleared).
 */
public final class PdfWriterApi19 {

    private static ArrayList<Uri> committedUris;
    private static Uri committedBaseUri;
    private static boolean committedMove;

    /** The uris of the request; null while none was added. */
    public ArrayList<Uri> uris;
    /** Whether the uris are to be moved (cut) rather than copied. */
    public boolean move;
    /** The folder the uris were taken from. */
    public Uri parentUri;

    /**
     * Makes this request the clipboard content, replacing what was there.
     */
    public void commit() {
        synchronized (PdfWriterApi19.class) {
            committedUris = uris != null ? new ArrayList<Uri>(uris) : null;
            committedBaseUri = parentUri;
            committedMove = move;
        }
    }

    public static synchronized void clear() {
        committedUris = null;
        committedBaseUri = null;
        committedMove = false;
    }

    public static synchronized boolean isEmpty() {
        return committedUris == null || committedUris.isEmpty();
    }

    public static synchronized Uri getBaseUri() {
        return committedBaseUri;
    }

    /** A copy of the clipboard's uris; null when it is empty. */
    public static synchronized ArrayList<Uri> getUris() {
        return committedUris != null ? new ArrayList<Uri>(committedUris) : null;
    }

    public static synchronized boolean isCut() {
        return committedMove;
    }

    /**
     * Whether the clipboard holds a cut that has not been pasted yet.
     */
    public static synchronized boolean isActive() {
        return committedMove && !isEmpty();
    }

    /**
     * Ends a cut after its paste: the moved uris are no longer there to paste again.
     */
    public static void stop() {
        clear();
    }
}
