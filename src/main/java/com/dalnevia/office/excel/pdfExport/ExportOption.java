package com.dalnevia.office.excel.pdfExport;

/**
 * What ExcelViewer.writePdf exports of a sheet, by the sheet's name. With options given, a sheet
 * that has none is not exported; without options (null) every sheet is exported whole.
 */
public class ExportOption {
    public final String sheetName;
    public final PdfSheetRange range;

    public ExportOption(String sheetName, PdfSheetRange range) {
        this.sheetName = sheetName;
        this.range = range;
    }

    /** The option of sheetName, or null. */
    public static ExportOption find(ExportOption[] options, String sheetName) {
        if (options == null)
            return null;
        for (ExportOption option : options) {
            if (option != null && option.sheetName != null && option.sheetName.equals(sheetName))
                return option;
        }
        return null;
    }
}
