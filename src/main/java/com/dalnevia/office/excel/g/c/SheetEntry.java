package com.dalnevia.office.excel.g.c;

/**
 * A sheet of the package being written: its index in the workbook, kind (12 chart sheet) and the
 * relationships of its part (flags).
 */
public class SheetEntry {
    public final int index;
    public final int type;
    public RelationshipList flags;

    public SheetEntry(int index, int type) {
        this.index = index;
        this.type = type;
    }
}
