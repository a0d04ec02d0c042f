package com.fenlerel.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Entries kept in the order of their keys, found by index, by key, or by the nearest key.
 */
public final class AnalyzeUtils<K extends Comparable, V> {

    /** A key and its value. */
    public static final class Entry<K, V> {
        public final K key;
        public V value;

        Entry(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }

    private final List<Entry<K, V>> entries = new ArrayList<>();
    private final List<K> keys = new ArrayList<>();

    /** Puts a value under the key (replacing the value of an equal key). */
    @SuppressWarnings("unchecked")
    public void put(K key, V value) {
        int at = Collections.binarySearch((List) keys, key);
        if (at >= 0) {
            entries.get(at).value = value;
            return;
        }
        at = -at - 1;
        keys.add(at, key);
        entries.add(at, new Entry<>(key, value));
    }

    /** The index of the key, or -1. */
    @SuppressWarnings("unchecked")
    public int indexOf(K key) {
        int at = Collections.binarySearch((List) keys, key);
        return at >= 0 ? at : -1;
    }

    /** The index of the last key before the key (0 when there is none before it), -1 when empty. */
    @SuppressWarnings("unchecked")
    public int nearestIndex(K key) {
        if (keys.isEmpty())
            return -1;
        int at = Collections.binarySearch((List) keys, key);
        if (at >= 0)
            return at;
        return Math.max(0, -at - 2);
    }

    /** The entry of the index, or null. */
    public Entry<K, V> getEntry(int index) {
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    public int size() {
        return entries.size();
    }
}
