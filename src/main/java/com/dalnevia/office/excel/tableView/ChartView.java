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
 * The view that shows a chart in place of the grid: a chart sheet, or a chart of a sheet opened on
 * its own. It keeps the chart, the sheet the viewer was on (activeSheetIndex) and the sheet that
 * holds the chart (sheetIndex). The chart is drawn by ChartPreviewRenderer, as the chart dialog's
 * previews are.
 */
public class ChartView extends View {

    private HSSFWorkbook workbook;
    private HSSFChart chart;
    private int activeSheetIndex;
    private int sheetIndex;
    private boolean goBack;
    private final ChartPreviewRenderer renderer = new ChartPreviewRenderer(false);
    private final Rect bounds = new Rect();

    public ChartView(Context context) {
        super(context);
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the chart (null: the sheet holds none) of sheet sheetIndex, coming from activeSheetIndex. */
    public void showChart(HSSFWorkbook workbook, HSSFChart chart, int activeSheetIndex, int sheetIndex) {
        this.workbook = workbook;
        this.chart = chart;
        this.activeSheetIndex = activeSheetIndex;
        this.sheetIndex = sheetIndex;
        invalidate();
    }

    /** Shows another state of the same chart (after an edit). */
    public void showChart(HSSFChart chart) {
        this.chart = chart;
        invalidate();
    }

    /** Whether leaving the chart goes back to the sheet it was opened from. */
    public void setGoBackFlag(boolean goBack) {
        this.goBack = goBack;
    }

    public boolean getGoBackFlag() {
        return goBack;
    }

    public HSSFChart getChart() {
        return chart;
    }

    public int getActiveSheetIndex() {
        return activeSheetIndex;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    /** Whether a chart is loaded to be shown. */
    public boolean isChartReady() {
        return chart != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        renderer.prepare(workbook, chart, sheetIndex, true);
        bounds.set(0, 0, getWidth(), getHeight());
        renderer.setBounds(bounds);
        renderer.draw(canvas);
    }
}
