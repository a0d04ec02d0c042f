package com.fenlerel.d;

import java.util.HashMap;
import java.util.Map;

/**
 * Font tables read once and kept for the process, by a key their reader chooses.
 */
public final class TableCache {
    private static final TableCache INSTANCE = new TableCache();
    private final Map<Object, Object> tables = new HashMap<Object, Object>();

    private TableCache() {
    }

    public static TableCache getInstance() {
        return INSTANCE;
    }

    public synchronized Object get(Object key) {
        return tables.get(key);
    }

    public synchronized void put(Object key, Object table) {
        tables.put(key, table);
    }

    public synchronized void clear() {
        tables.clear();
    }
}
