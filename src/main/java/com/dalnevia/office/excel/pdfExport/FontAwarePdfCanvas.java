package com.dalnevia.office.excel.pdfExport;

import android.content.Context;

import com.dalnevia.office.excel.tableData.ExcelFontsManager;
import com.dalnevia.office.pdfExport.PdfWriter;
import com.dalnevia.office.powerpoint.pdfExport.PdfCanvas;

/**
 * The PdfCanvas of a spreadsheet export: it knows the spreadsheet's fonts manager, whose
 * typefaces the cells are drawn with.
 */
public class FontAwarePdfCanvas extends PdfCanvas {
    private ExcelFontsManager fontsManager;

    public FontAwarePdfCanvas(Context context, PdfWriter writer) {
        super(context, writer);
    }

    public void setFontsManager(ExcelFontsManager fontsManager) {
        this.fontsManager = fontsManager;
    }
}
