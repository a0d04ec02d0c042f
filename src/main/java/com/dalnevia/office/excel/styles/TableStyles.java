package com.dalnevia.office.excel.styles;

import com.dalnevia.office.excel.style.TableStyle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The table styles of a workbook by name.
 */
public class TableStyles {
    /** The style tables get when none is named. */
    public static final String DEFAULT = "TableStyleMedium2";

    private final Map<String, TableStyle> styles = new LinkedHashMap<>();

    /** The style of the name (the default style for no name); the same object for the same name. */
    public TableStyle get(String name) {
        String key = name == null || name.isEmpty() ? DEFAULT : name;
        TableStyle style = styles.get(key);
        if (style == null) {
            style = new TableStyle(key);
            styles.put(key, style);
        }
        return style;
    }
}
