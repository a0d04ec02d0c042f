package com.dalnevia.office.excel.tableView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dalnevia.office.excel.chart.ChartPreviewRenderer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFChart;

/**
 * A chart drawn whole into the view (the chart dialog's preview tab, a chart sheet's thumbnail),
 * with its title and legend, by ChartPreviewRenderer.
 */
public class ChartPreview extends View {

    private final ChartPreviewRenderer renderer = new ChartPreviewRenderer(false);
    private final Rect bounds = new Rect();
    private HSSFChart chart;

    public ChartPreview(Context context) {
        super(context);
    }

    public ChartPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the chart (null: none) with values from the workbook, sheetIndex for ranges naming no sheet. */
    public void setChart(HSSFWorkbook workbook, HSSFChart chart, int sheetIndex) {
        this.chart = chart;
        renderer.prepare(workbook, chart, sheetIndex, true);
        invalidate();
    }

    /** Reads the shown chart again (after it was edited). */
    public void refresh(HSSFWorkbook workbook, int sheetIndex) {
        setChart(workbook, chart, sheetIndex);
    }

    /** Draws the chart over the view's size into the canvas. */
    public void drawTo(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        renderer.setBounds(bounds);
        renderer.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawTo(canvas);
    }
}
