package com.dalnevia.office.excel.style;

/**
 * A table style of a workbook, known by its name b (such as TableStyleMedium2).
 */
public class TableStyle {
    /** The style's name. */
    public final String b;

    public TableStyle(String name) {
        this.b = name;
    }
}
