package com.dalnevia.libfilemng.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The caches of data that belong to the signed-in account (listings, thumbnails of cloud files):
 * they register here and are emptied when the account changes.
 */
public final class CacheManager
{
    private static final CacheManager instance = new CacheManager();

    private final List<Collection<?>> caches = new ArrayList<Collection<?>>();

    private CacheManager()
    {
    }

    public static CacheManager getInstance()
    {
        return instance;
    }

    public synchronized void register(Collection<?> cache)
    {
        caches.add(cache);
    }

    public synchronized void clear()
    {
        for (Collection<?> cache : caches)
            cache.clear();
    }
}
