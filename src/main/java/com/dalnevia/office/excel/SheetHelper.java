package com.dalnevia.office.excel;

/** The viewer's sheet helper (ExcelViewer.getSheetHelper makes one; nothing calls a member of it yet). */
public class SheetHelper {

    private final ExcelViewer viewer;

    public SheetHelper(ExcelViewer viewer) {
        this.viewer = viewer;
    }
}
