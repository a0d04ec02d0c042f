package com.dalnevia.office.excel.style;

/**
 * A table style of a workbook, known by its name (such as TableStyleMedium2).
 */
public class TableStyle {
    /** The style's name. */
    public final String name;

    public TableStyle(String name) {
        this.name = name;
    }
}
