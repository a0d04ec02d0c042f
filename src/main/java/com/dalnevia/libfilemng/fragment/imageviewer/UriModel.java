package com.dalnevia.libfilemng.fragment.imageviewer;

import android.net.Uri;

/**
 * An image to show, by its location (a local file, a content uri or a file of a network place),
 * as the image loader (Glide, set up by MyModule) is given it.
 */
public class UriModel {
    public final Uri uri;

    public UriModel(Uri uri) {
        this.uri = uri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UriModel && uri.equals(((UriModel) o).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
