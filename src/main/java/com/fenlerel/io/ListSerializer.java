package com.fenlerel.io;

import android.util.Base64;

import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a list of serializable items into one string for the preferences and back. The string is
 * a JSON string value holding the Base64 of the Java serialization.
 */
public final class ListSerializer {
    private ListSerializer() {
    }

    public static String toJson(List<?> list) throws JSONException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(list instanceof Serializable ? list : new ArrayList<>(list));
        out.close();
        return org.json.JSONObject.quote(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }

    public static List<?> fromJson(String json) throws ClassNotFoundException, JSONException, IOException {
        String encoded = new org.json.JSONTokener(json).nextValue().toString();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
        try {
            return (List<?>) in.readObject();
        } finally {
            in.close();
        }
    }
}
