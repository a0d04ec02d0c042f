/*
 * Draws the chart view onto one PDF page. setChart hands the workbook and chart to the ChartView,
 * then exportPage begins a page, draws the view through that page's canvas scaled from pixels to
 * points, and ends the page.
 */
package com.dalnevia.office.excel.pdfExport;

import android.content.Context;
import android.graphics.Canvas;

import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.pdfExport.NativePdfWriter;
import com.dalnevia.office.pdfExport.PdfWriter;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFChart;

/** Draws a chart sheet's chart as one PDF page (the page size in pixels, the page in points), within the view's bounds. */
public class ChartPdfView extends ChartView {

    public ChartPdfView(Context context) {
        super(context);
    }

    public void setChart(HSSFWorkbook workbook, HSSFChart chart, int sheetIndex) {
        showChart(workbook, chart, sheetIndex, sheetIndex);
    }

    public void exportPage(PdfWriter writer, Canvas pdfCanvas, int pageWidth, int pageHeight, Context context) {
        float resolution = context.getResources().getDisplayMetrics().density * 144F;
        // At density 2 the resolution is 288, so toPoints is 0.25 and a page 2000 pixels wide
        // becomes 500 points.
        float toPoints = 72F / resolution;
        writer.beginPage(pageWidth * toPoints, pageHeight * toPoints, resolution);
        Canvas canvas = PdfTableView.pageCanvas(writer, pdfCanvas);
        int save = canvas.save();
        canvas.scale(toPoints, toPoints);
        canvas.translate(getLeft(), getTop());
        canvas.clipRect(0, 0, getWidth(), getHeight());
        draw(canvas);
        canvas.restoreToCount(save);
        writer.endPage();
    }
}
