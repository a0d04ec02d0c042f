/*
 * Carries a list of uris through Java serialization, since Uri itself is not Serializable:
 * writeObject stores each uri as its string and readObject parses them back, keeping a null list
 * or null entries as null.
 */
package com.fenlerel.android;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of uris, possibly null, in a Serializable: the uris are written as their string forms.
 */
public final class UriArrHolder implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Transient so default serialization skips it; the two private hooks below carry it instead.
     */
    public transient List<Uri> arr;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        ArrayList<String> strings = null;
        if (arr != null) {
            strings = new ArrayList<String>(arr.size());
            for (Uri uri : arr)
                strings.add(uri != null ? uri.toString() : null);
        }
        // Written even when arr is null, so readObject always finds exactly one object after the
        // default fields.
        out.writeObject(strings);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        ArrayList<String> strings = (ArrayList<String>) in.readObject();
        // A transient field is not restored by defaultReadObject, so it is set here; a null string
        // list gives a null arr.
        arr = null;
        if (strings != null) {
            arr = new ArrayList<Uri>(strings.size());
            for (String s : strings)
                arr.add(s != null ? Uri.parse(s) : null);
        }
    }
}
