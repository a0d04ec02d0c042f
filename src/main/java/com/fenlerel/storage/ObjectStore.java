package com.fenlerel.storage;

import android.util.Log;

import com.fenlerel.android.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * Java-serialized objects kept by name in the app's files ("objects" folder).
 */
public final class ObjectStore {

    private ObjectStore() {
    }

    /**
     * The object stored under the name, or null when there is none or it cannot be read.
     */
    public static Object read(String name) {
        File file = new File(new File(AppContext.get().getFilesDir(), "objects"), name);
        if (!file.isFile())
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            Log.w("ObjectStore", "Cannot read " + name, e);
            return null;
        }
    }
}
