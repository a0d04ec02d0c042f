/*
 * Holds the chart dialog's editable state and moves it between a chart and the dialog. One
 * constructor reads an existing chart's settings and series. The other derives headers and
 * orientation from a selected range, then calls updateSeries. updateSeries splits dataRange into
 * one SeriesContext per row or column, with optional name and category ranges. applyTo writes the
 * fields back, rebuilding the chart's series and groups and copying each series' cell values and
 * the category labels into it.
 */
package com.dalnevia.office.excel.ui;

import com.dalnevia.office.excel.chart.ChartColorScheme;
import com.dalnevia.office.excel.chart.ChartPreviewRenderer;
import com.dalnevia.office.excel.tableView.TableSheet;

import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.b.CellRangeAddressBase;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFChart;

import java.util.ArrayList;
import java.util.List;

/**
 * What the chart dialog edits: the chart's type (the engine's group types: 0 line, 3 pie, 4 bar,
 * 5 area, 6 column), look, titles, colours, its data range (series in rows or columns, with legend
 * labels and categories in the first row/column) and the series built from it. Read from a chart,
 * or from a selected range for a new one; applyTo writes it into a chart with the series' values.
 */
public class ChartData {

    /** A series as the dialog shows it: its name (a cell reference or text), value range and colour. */
    public class SeriesContext {
        /**
         * Always "SeriesN" by position; shown when customName is empty.
         */
        public String defaultName;
        /**
         * Either reference text, whose cell supplies the name, or literal text used as typed.
         */
        public String customName;
        /**
         * The series' value range as reference text, or null when the chart series had none.
         */
        public String range;
        public int color;
        /** The series' own type, or null: the chart's type. */
        public TypeOverride typeOverride;

        /**
         * A customName that parses as a reference resolves to that cell's r(), or to "" when d()
         * finds no cell. Text that does not parse, or a reference whose e falls outside 0..j()-1,
         * is returned unchanged.
         */
        public String getDisplayName() {
            if (customName == null || customName.length() == 0) {
                return defaultName;
            }
            CellRangeAddressBase cell = CellRangeAddress.a(customName, workbook);
            if (cell != null && workbook != null && cell.e >= 0 && cell.e < workbook.j()) {
                HSSFCell value = workbook.f(cell.e).d(cell.a, cell.b);
                return value != null ? value.r() : "";
            }
            return customName;
        }
    }

    /** The type a series draws in when it differs from the chart's. */
    public static final class TypeOverride {
        /**
         * One of the group type numbers listed on the class.
         */
        public final int chartType;

        TypeOverride(int chartType) {
            this.chartType = chartType;
        }
    }

    public final HSSFWorkbook workbook;
    public final HSSFChart chart;
    /**
     * Starts as 6 (column); a chart's own type replaces it in the reading constructor.
     */
    public short chartType = 6;
    public boolean stacked;
    public boolean percent;
    public boolean threeD;
    public boolean showMarkers;
    /**
     * True unless the chart read says otherwise.
     */
    public boolean showLegend = true;
    public String title;
    public String xTitle;
    public String yTitle;
    public String dataRange;
    public String categoryRange;
    public boolean seriesInRows;
    public boolean hasLegendLabels;
    public boolean hasCategory;
    /** Set once a series' range was edited on its own (the data range no longer describes the series). */
    public boolean rangeChanged;
    public int textColor;
    public int linesColor;
    public int backgroundColor;
    public int gridColor;
    /**
     * Only the selection constructor sets it, so for an existing chart it stays null and
     * updateSeries falls back to the renderer's default colours.
     */
    public ChartColorScheme colorScheme;
    public List<SeriesContext> seriesList = new ArrayList<>();

    /** The model of an existing chart. */
    public ChartData(HSSFWorkbook workbook, HSSFChart chart) {
        this.workbook = workbook;
        this.chart = chart;
        chartType = chart.chartType();
        stacked = chart.stacked();
        percent = chart.percent();
        threeD = chart.r();
        showLegend = chart.legend();
        title = chart.t();
        xTitle = chart.categoryAxisTitle();
        yTitle = chart.valueAxisTitle();
        textColor = chart.titleColor();
        linesColor = chart.axisLineColor();
        backgroundColor = chart.areaColor();
        gridColor = chart.plotColor();
        CellRangeAddressBase whole = null;
        // Each chart series becomes one SeriesContext, and its ranges widen whole so dataRange
        // covers every range the chart uses.
        for (int i = 0; i < chart.w(); i++) {
            HSSFChart.Series series = chart.m(i);
            SeriesContext context = new SeriesContext();
            context.defaultName = getDefaultSeriesName(i);
            context.customName = series.nameRange != null ? text(series.nameRange) : series.name;
            context.range = series.valuesRange != null ? text(series.valuesRange) : null;
            // A fillColor of 0 counts as unset, so the renderer's default for this type and index
            // is used.
            context.color = series.fillColor != 0 ? series.fillColor : ChartPreviewRenderer.getDefaultSeriesColor(chartType, i);
            // OR-ed, so one series with markers turns markers on for the whole model.
            showMarkers |= series.markers;
            // Group 0 is taken as the chart's own group; only a series in another group whose type
            // differs gets an override.
            if (series.group != 0 && chart.group(series.group).type != chartType) {
                context.typeOverride = createTypeOverride(chart.group(series.group).type);
            }
            seriesList.add(context);
            whole = union(whole, series.valuesRange);
            whole = union(whole, series.nameRange);
            // Only the last series with categories sets categoryRange.
            if (series.categoriesRange != null) {
                hasCategory = true;
                categoryRange = text(series.categoriesRange);
                whole = union(whole, series.categoriesRange);
            }
            if (series.nameRange != null) {
                hasLegendLabels = true;
            }
            if (series.valuesRange != null) {
                // The last series with values decides. Values with a == c == 2, b = 1 and d = 5
                // lie in one row, giving true. A single cell (a == c and b == d) gives false.
                seriesInRows = series.valuesRange.a == series.valuesRange.c && series.valuesRange.b != series.valuesRange.d;
            }
        }
        dataRange = whole != null ? text(whole) : null;
    }

    /** The model of a new chart over the selected range: text in its first row/column gives names and categories. */
    public ChartData(HSSFWorkbook workbook, HSSFChart chart, CellRangeAddress selection) {
        this.workbook = workbook;
        this.chart = chart;
        // colorScheme is set here, so new series take the scheme's colours.
        dataRange = text(selection);
        colorScheme = ChartColorScheme.DEFAULT;
        textColor = colorScheme.textColor;
        linesColor = colorScheme.linesColor;
        backgroundColor = colorScheme.backgroundColor;
        gridColor = colorScheme.gridColor;
        int rows = selection.c - selection.a + 1;
        int cols = selection.d - selection.b + 1;
        // A tie goes to columns. Three rows by five columns gives true; a 4x4 selection gives
        // false.
        seriesInRows = cols > rows;
        // Without a readable sheet, both flags stay false and the whole range is treated as data.
        if (workbook != null && selection.e >= 0 && selection.e < workbook.j()) {
            HSSFSheet sheet = workbook.f(selection.e);
            // series in rows: the names stand in the first column, the categories in the first row
            hasLegendLabels = seriesInRows ? isText(sheet, selection.a + 1, selection.b) : isText(sheet, selection.a, selection.b + 1);
            hasCategory = seriesInRows ? isText(sheet, selection.a, selection.b + 1) : isText(sheet, selection.a + 1, selection.b);
        }
        // Passing the chart lets series that already exist there keep their fill colours.
        updateSeries(chart);
    }

    private static boolean isText(HSSFSheet sheet, int row, int col) {
        HSSFCell cell = sheet.d(row, col);
        // A cell counts as a header only if it has non-empty r() text, f() is null, and the text
        // does not parse as a number, so "2024" or "3.5" is data.
        return cell != null && cell.r() != null && cell.r().length() > 0 && cell.f() == null
                && !isNumber(cell.r());
    }

    private static boolean isNumber(String text) {
        try {
            TableSheet.parseNumber(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String text(CellRangeAddressBase range) {
        // The last argument is true only when the range carries a non-negative e.
        return CellRangeAddressBase.a(range, workbook, true, range.e >= 0);
    }

    /**
     * The first non-null part seeds the result as a new CellRangeAddress; later parts stretch that
     * object in place to the smallest a, b and the largest c, d.
     */
    private static CellRangeAddressBase union(CellRangeAddressBase whole, CellRangeAddressBase part) {
        if (part == null) {
            return whole;
        }
        if (whole == null) {
            CellRangeAddress copy = new CellRangeAddress(part);
            return copy;
        }
        whole.a = Math.min(whole.a, part.a);
        whole.b = Math.min(whole.b, part.b);
        whole.c = Math.max(whole.c, part.c);
        whole.d = Math.max(whole.d, part.d);
        return whole;
    }

    public static String getDefaultSeriesName(int index) {
        // Index 0 gives "Series1".
        return "Series" + (index + 1);
    }

    public TypeOverride createTypeOverride(int chartType) {
        return new TypeOverride(chartType);
    }

    /**
     * Builds the series again from the data range: one a row (seriesInRows) or column, the first
     * row/column holding the names (hasLegendLabels) and the categories (hasCategory). Colours of
     * the chart's series of the same index stay.
     */
    public void updateSeries(HSSFChart chart) {
        // A fresh split from dataRange makes the series match the data range again.
        rangeChanged = false;
        CellRangeAddressBase range = CellRangeAddress.a(dataRange, workbook);
        // An unparsable dataRange leaves seriesList and categoryRange as they were.
        if (range == null) {
            return;
        }
        // Every range derived below copies e from this one, so it is filled from workbook.f() once
        // here.
        if (range.e < 0 && workbook != null) {
            range.e = workbook.f();
        }
        List<SeriesContext> list = new ArrayList<>();
        int firstSeries = seriesInRows ? range.a : range.b;
        int lastSeries = seriesInRows ? range.c : range.d;
        int firstPoint = seriesInRows ? range.b : range.a;
        int lastPoint = seriesInRows ? range.d : range.c;
        // the names stand before each series' points, the categories before the first series
        if (hasLegendLabels && firstPoint < lastPoint) {
            firstPoint++;
        }
        // Categories need at least two rows or columns, so a single series is never turned into
        // category labels.
        if (hasCategory && firstSeries < lastSeries) {
            CellRangeAddress categories = seriesInRows ? new CellRangeAddress(firstSeries, firstSeries, firstPoint, lastPoint)
                    : new CellRangeAddress(firstPoint, lastPoint, firstSeries, firstSeries);
            categories.e = range.e;
            categoryRange = text(categories);
            firstSeries++;
        } else {
            categoryRange = null;
        }
        // Example: a..c 0..3 and b..d 0..4 with series in rows and both flags set. The categories
        // span row 0, columns 1..4. The series are rows 1..3, with values in columns 1..4 and
        // names in column 0, so there are three series.
        for (int s = firstSeries; s <= lastSeries; s++) {
            int index = list.size();
            SeriesContext context = new SeriesContext();
            context.defaultName = getDefaultSeriesName(index);
            CellRangeAddress values = seriesInRows ? new CellRangeAddress(s, s, firstPoint, lastPoint) : new CellRangeAddress(firstPoint, lastPoint, s, s);
            values.e = range.e;
            context.range = text(values);
            if (hasLegendLabels) {
                CellRangeAddress name = seriesInRows ? new CellRangeAddress(s, s, firstPoint - 1, firstPoint - 1) : new CellRangeAddress(firstPoint - 1, firstPoint - 1, s, s);
                name.e = range.e;
                context.customName = text(name);
            }
            // The colour comes from the chart series at the same position if it is non-zero, then
            // from the scheme, then from the renderer's default.
            if (chart != null && index < chart.w() && chart.m(index).fillColor != 0) {
                context.color = chart.m(index).fillColor;
            } else if (colorScheme != null) {
                context.color = colorScheme.getSeriesColor(index);
            } else {
                context.color = ChartPreviewRenderer.getDefaultSeriesColor(chartType, index);
            }
            list.add(context);
        }
        // The list is replaced whole, so any edits made to earlier contexts are dropped.
        seriesList = list;
    }

    /** Writes the model into the chart: type, look, titles, colours and the series with their values. */
    public void applyTo(HSSFChart chart) {
        if (chart == null) {
            return;
        }
        chart.a(chartType);
        chart.a(stacked);
        chart.b(percent);
        chart.d(threeD);
        chart.e(showLegend);
        chart.b(title);
        chart.c(xTitle);
        chart.d(yTitle);
        chart.k(textColor);
        chart.i(linesColor);
        chart.h(backgroundColor);
        chart.g(gridColor);
        // Group 0 always carries the chart's own type, matching groupTypes[0] below.
        chart.d(0, chartType);
        chart.a(0, stacked, percent);
        // Series are rebuilt from seriesList rather than updated in place.
        chart.series().clear();
        // Each position in groupTypes is a group number. Example: a column chart whose series
        // override to line, line and area gets groups 0 (column), 1 (line) and 2 (area). The
        // second line series reuses group 1.
        List<Integer> groupTypes = new ArrayList<>();
        groupTypes.add((int) chartType);
        CellRangeAddressBase categories = CellRangeAddress.a(categoryRange, workbook);
        for (int i = 0; i < seriesList.size(); i++) {
            SeriesContext context = seriesList.get(i);
            int group = 0;
            if (context.typeOverride != null && context.typeOverride.chartType != chartType) {
                group = groupTypes.indexOf(context.typeOverride.chartType);
                if (group < 0) {
                    group = groupTypes.size();
                    groupTypes.add(context.typeOverride.chartType);
                    chart.d(group, context.typeOverride.chartType);
                }
            }
            chart.w(group);
            chart.h();
            // Both branches store the display name. A name that parses as a reference also stores
            // a copy of that range.
            CellRangeAddressBase name = CellRangeAddress.a(context.customName, workbook);
            if (name != null) {
                chart.a(new CellRangeAddress(name));
                chart.a(context.getDisplayName());
            } else {
                chart.a(context.getDisplayName());
            }
            CellRangeAddressBase values = CellRangeAddress.a(context.range, workbook);
            if (values != null) {
                // A reference without a non-negative e gets workbook.f(), the same fill
                // updateSeries uses, before the values are read.
                if (values.e < 0 && workbook != null) {
                    values.e = workbook.f();
                }
                chart.b(new CellRangeAddress(values));
                readValues(chart, i, values);
            }
            // Every series receives the same category range.
            if (categories != null) {
                chart.c(new CellRangeAddress(categories));
            }
            chart.a(context.color, false);
            chart.b(context.color, false);
            chart.c(showMarkers);
        }
        // Called with 0 after the loop, matching the w(group) call made for each series.
        chart.w(0);
        if (categories != null && workbook != null) {
            int sheetIndex = categories.e >= 0 ? categories.e : workbook.f();
            if (sheetIndex < workbook.j()) {
                HSSFSheet sheet = workbook.f(sheetIndex);
                // A single cell counts as a row, giving count = d - b + 1 = 1.
                boolean inRow = categories.a == categories.c;
                int count = inRow ? categories.d - categories.b + 1 : categories.c - categories.a + 1;
                // At most the first 1000 labels are written.
                for (int p = 0; p < count && p < 1000; p++) {
                    HSSFCell cell = inRow ? sheet.d(categories.a, categories.b + p) : sheet.d(categories.a + p, categories.b);
                    // A missing cell gives an empty label.
                    chart.a(p, cell != null ? cell.r() : "");
                }
            }
        }
    }

    private void readValues(HSSFChart chart, int seriesIndex, CellRangeAddressBase values) {
        // applyTo fills a negative e before this call, so only an e beyond the sheet count or a
        // missing workbook returns early.
        if (workbook == null || values.e >= workbook.j()) {
            return;
        }
        HSSFSheet sheet = workbook.f(values.e);
        boolean inRow = values.a == values.c;
        int count = inRow ? values.d - values.b + 1 : values.c - values.a + 1;
        // Like the categories, only the first 1000 values are written.
        for (int p = 0; p < count && p < 1000; p++) {
            HSSFCell cell = inRow ? sheet.d(values.a, values.b + p) : sheet.d(values.a + p, values.b);
            // A missing cell is written as 0.
            chart.a(seriesIndex, p, cell != null ? cell.h() : 0);
        }
    }
}
