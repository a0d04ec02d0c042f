package com.dalnevia.office.excel.ods;

/**
 * The view settings of a spreadsheet document (settings.xml) by sheet.
 */
public final class RgbMath {

    private RgbMath() {
    }

    /**
     * A sheet's view: the split modes (2: frozen) and the frozen rows and columns (start: the first
     * cell shown after them, end: the cell at the split).
     */
    public static final class SheetView {
        public int horizontalMode;
        public int verticalMode;
        public int startRow;
        public int startColumn;
        public int endRow;
        public int endColumn;
    }
}
