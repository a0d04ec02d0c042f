package com.dalnevia.office.excel.drawing;

import org.apache.poi.hssf.usermodel.o;

/**
 * The drawing of a chart placed on the sheet, with the chart it shows.
 */
public class ChartShape extends Shape {

    private o chart;

    public void setChart(o chart) {
        this.chart = chart;
    }

    public o getChart() {
        return chart;
    }
}
