/*
 * Fixed colour schemes, each holding four single colours and six series colours, that applyTo
 * writes into an HSSFChart. Series past the sixth reuse the list from its start. Every colour is
 * an ARGB int with full alpha.
 */
package com.dalnevia.office.excel.chart;

import org.apache.poi.hssf.usermodel.HSSFChart;

/**
 * A colour style of a chart (the chart dialog's style tab): text, axis lines, background and grid
 * colours, and the colours its series take in turn.
 */
public final class ChartColorScheme {

    /**
     * DEFAULT's six series colours are the same, in the same order, as ChartPreviewRenderer's
     * default series colours.
     */
    public static final ChartColorScheme DEFAULT = new ChartColorScheme(0xFF000000, 0xFF808080, 0xFFFFFFFF, 0xFFD9D9D9,
            0xFF4F81BD, 0xFFC0504D, 0xFF9BBB59, 0xFF8064A2, 0xFF4BACC6, 0xFFF79646);
    public static final ChartColorScheme PRESET_2 = new ChartColorScheme(0xFF000000, 0xFF808080, 0xFFFFFFFF, 0xFFD9D9D9,
            0xFF404040, 0xFF7F7F7F, 0xFFA5A5A5, 0xFF262626, 0xFFBFBFBF, 0xFF595959);
    public static final ChartColorScheme PRESET_3 = new ChartColorScheme(0xFF17375E, 0xFF376092, 0xFFFFFFFF, 0xFFDCE6F2,
            0xFF1F497D, 0xFF4F81BD, 0xFF95B3D7, 0xFF10253F, 0xFFB9CDE5, 0xFF254061);
    public static final ChartColorScheme PRESET_4 = new ChartColorScheme(0xFF632523, 0xFF953735, 0xFFFFFFFF, 0xFFF2DCDB,
            0xFFC0504D, 0xFFD99694, 0xFF953735, 0xFFE6B9B8, 0xFF632523, 0xFFF2DCDB);
    public static final ChartColorScheme PRESET_5 = new ChartColorScheme(0xFF4F6228, 0xFF77933C, 0xFFFFFFFF, 0xFFEBF1DE,
            0xFF9BBB59, 0xFFC3D69B, 0xFF77933C, 0xFFD7E4BD, 0xFF4F6228, 0xFFEBF1DE);
    public static final ChartColorScheme PRESET_6 = new ChartColorScheme(0xFF403152, 0xFF604A7B, 0xFFFFFFFF, 0xFFE6E0EC,
            0xFF8064A2, 0xFFB3A2C7, 0xFF604A7B, 0xFFCCC1DA, 0xFF403152, 0xFFE6E0EC);
    /**
     * PRESET_7 is the only preset whose background is not 0xFFFFFFFF; its text colour is
     * 0xFFFFFFFF instead.
     */
    public static final ChartColorScheme PRESET_7 = new ChartColorScheme(0xFFFFFFFF, 0xFFBFBFBF, 0xFF262626, 0xFF595959,
            0xFF4BACC6, 0xFFF79646, 0xFF9BBB59, 0xFFC0504D, 0xFF8064A2, 0xFF4F81BD);
    public static final ChartColorScheme PRESET_8 = new ChartColorScheme(0xFF984807, 0xFFE46C0A, 0xFFFFFFFF, 0xFFFDEADA,
            0xFFF79646, 0xFFFAC090, 0xFFE46C0A, 0xFFFCD5B5, 0xFF984807, 0xFFFDEADA);

    public final int textColor;
    public final int linesColor;
    public final int backgroundColor;
    public final int gridColor;
    /**
     * Private, so series colours are read only through getSeriesColor's wrap-around; it holds the
     * constructor's varargs array.
     */
    private final int[] seriesColors;

    private ChartColorScheme(int textColor, int linesColor, int backgroundColor, int gridColor, int... seriesColors) {
        this.textColor = textColor;
        this.linesColor = linesColor;
        this.backgroundColor = backgroundColor;
        this.gridColor = gridColor;
        this.seriesColors = seriesColors;
    }

    /** The colour of the series of the index (the scheme's colours in turn). */
    public int getSeriesColor(int index) {
        // Math.abs lets negative indices wrap too: with six colours, index 7 gives colour 1 and
        // index -2 gives colour 2.
        return seriesColors[Math.abs(index) % seriesColors.length];
    }

    /** Gives the chart these colours: its texts, axes, background, grid and each series. */
    public void applyTo(HSSFChart chart) {
        chart.k(textColor);
        chart.i(linesColor);
        chart.h(backgroundColor);
        chart.g(gridColor);
        // Series i gets the wrapped colour i as both its fill and its line colour;
        // ChartPreviewRenderer reads only the fill colour and treats 0 there as unset.
        for (int i = 0; i < chart.w(); i++) {
            HSSFChart.Series series = chart.m(i);
            series.fillColor = getSeriesColor(i);
            series.lineColor = series.fillColor;
        }
    }
}
