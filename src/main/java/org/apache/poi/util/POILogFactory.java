package org.apache.poi.util;

/**
 * Hands out the engine's loggers, one a class.
 */
public final class POILogFactory {

    private POILogFactory() {
    }

    public static POILogger getLogger(Class<?> type) {
        return new POILogger(type.getSimpleName());
    }
}
