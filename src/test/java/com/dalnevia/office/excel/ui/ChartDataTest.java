package com.dalnevia.office.excel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFChart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The chart dialog's model: a selected table splits into series, and applyTo writes them into the chart. */
@RunWith(RobolectricTestRunner.class)
public class ChartDataTest {

    @Test
    public void aSelectedTableBecomesNamedSeriesWithCategoriesInRowsOrColumns() {
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.b("Sales");
        String[] months = { "Jan", "Feb", "Mar" };
        String[] regions = { "North", "South" };
        for (int c = 0; c < 3; c++) {
            sheet.c(0).a(c + 1, HSSFCell.STRING).a(new HSSFRichTextString(months[c]));
        }
        for (int r = 0; r < 2; r++) {
            sheet.c(r + 1).a(0, HSSFCell.STRING).a(new HSSFRichTextString(regions[r]));
            for (int c = 0; c < 3; c++) {
                sheet.c(r + 1).a(c + 1, HSSFCell.NUMERIC).a(r * 3 + c + 1.0);
            }
        }
        CellRangeAddress selection = new CellRangeAddress(0, 2, 0, 3);
        selection.e = 0;
        HSSFChart chart = new HSSFChart();
        ChartData data = new ChartData(workbook, chart, selection);

        // wider than high: a series a row, names in the first column, categories in the first row
        assertTrue(data.seriesInRows && data.hasLegendLabels && data.hasCategory);
        assertEquals(2, data.seriesList.size());
        assertEquals("South", data.seriesList.get(1).getDisplayName());
        data.applyTo(chart);
        assertEquals(2, chart.w());
        assertEquals("North", chart.m(0).name);
        assertEquals(6.0, chart.m(1).values.get(2), 0);
        assertEquals("Mar", chart.label(2));

        // a series a column: the months name the series, the regions are the categories
        data.seriesInRows = false;
        data.updateSeries(chart);
        data.applyTo(chart);
        assertEquals(3, chart.w());
        assertEquals("Feb", chart.m(1).name);
        assertEquals(5.0, chart.m(1).values.get(1), 0);
        assertEquals("South", chart.label(1));
    }
}
