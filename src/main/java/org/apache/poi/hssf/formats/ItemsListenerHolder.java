package org.apache.poi.hssf.formats;

import java.util.HashMap;
import java.util.Map;

/**
 * The date patterns of locales (by locale key) that typed dates are read with: localized ones first,
 * then the defaults.
 */
public final class ItemsListenerHolder {
    public static final Map<String, String[]> localizedPatterns = new HashMap<>();
    public static final Map<String, String[]> defaultPatterns = new HashMap<>();

    static {
        defaultPatterns.put("", new String[]{"M/d/yyyy", "M/d/yy", "d-MMM-yyyy", "d-MMM-yy", "yyyy-MM-dd"});
    }

    private ItemsListenerHolder() {
    }
}
