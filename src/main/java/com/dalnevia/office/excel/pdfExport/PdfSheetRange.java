package com.dalnevia.office.excel.pdfExport;

/**
 * A sheet chosen for a PDF export (by the export dialog), with the cells to export: rows
 * firstRow..lastRow and columns firstColumn..lastColumn, or the whole sheet while firstRow is -1.
 */
public class PdfSheetRange {
    public final int sheetIndex;
    public int firstRow = -1;
    public int lastRow = -1;
    public int firstColumn = -1;
    public int lastColumn = -1;

    public PdfSheetRange(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    public boolean isWholeSheet() {
        return firstRow < 0;
    }
}
