package com.dalnevia.libfilemng.fragment.analyze;

/**
 * What the analyzer's cache (AnalyzeCache) keeps results of.
 */
public final class ResourceCache {
    private ResourceCache() {
    }

    /** Makes a result for its key; cancel asks a running load to stop (its result is then null). */
    public interface Loader<K, V> {
        V load();

        void cancel();

        K getKey();
    }
}
