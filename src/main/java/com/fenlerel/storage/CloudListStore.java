package com.fenlerel.storage;

import android.util.Log;

import com.fenlerel.io.ListSerializer;
import com.fenlerel.prefs.PreferenceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists fetched from the cloud account, kept by name in the "cloud_lists" preferences.
 */
public final class CloudListStore {

    private CloudListStore() {
    }

    /**
     * The list stored under the name; empty when there is none.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(String name) {
        String stored = PreferenceFactory.get("cloud_lists").getString(name, null);
        if (stored == null)
            return new ArrayList<>();
        try {
            return (List<T>) ListSerializer.fromJson(stored);
        } catch (Exception e) {
            Log.w("CloudListStore", "Cannot read " + name, e);
            return new ArrayList<>();
        }
    }
}
