package com.fenlerel.android;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds a uri, possibly null, in a Serializable: the uri is written as its string form.
 */
public final class UriHolder implements Serializable {
    private static final long serialVersionUID = 1L;

    public transient Uri uri;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(uri != null ? uri.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String s = (String) in.readObject();
        uri = s != null ? Uri.parse(s) : null;
    }
}
