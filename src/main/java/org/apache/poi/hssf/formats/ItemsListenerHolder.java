package org.apache.poi.hssf.formats;

import java.util.HashMap;
import java.util.Map;

/**
 * The patterns of locales (by locale key) that typed dates and times are read with and that the
 * number format dialog offers: date patterns (localizedPatterns), then time patterns (defaultPatterns).
 */
public final class ItemsListenerHolder {
    public static final Map<String, String[]> localizedPatterns = new HashMap<>();
    public static final Map<String, String[]> defaultPatterns = new HashMap<>();

    static {
        localizedPatterns.put("", new String[]{"M/d/yyyy", "M/d/yy", "d-MMM-yyyy", "d-MMM-yy", "yyyy-MM-dd"});
        defaultPatterns.put("", new String[]{"h:mm", "h:mm:ss", "h:mm AM/PM", "h:mm:ss AM/PM"});
    }

    private ItemsListenerHolder() {
    }
}
