package com.dalnevia.office.excel.drawing;

import org.apache.poi.hssf.usermodel.HSSFChart;

/**
 * The drawing of a chart placed on the sheet, with the chart it shows.
 */
public class ChartShape extends Shape {

    private HSSFChart chart;

    public void setChart(HSSFChart chart) {
        this.chart = chart;
    }

    public HSSFChart getChart() {
        return chart;
    }
}
