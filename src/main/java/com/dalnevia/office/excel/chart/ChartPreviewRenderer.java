/*
 * prepare copies a chart's series into parallel lists of value arrays, colours and names, and draw
 * paints them. With cache off, draw paints straight onto the canvas; with cache on, it renders
 * once into an offscreen bitmap and copies that bitmap on later draws. prepare and a changed
 * setBounds both drop the bitmap, so it is rebuilt with new data or at the new size. render fills
 * the background, optionally lays out the title and legend, then scales every series to one shared
 * value range; pie charts go to drawPie, which uses only the first series. draw paints nothing
 * until setBounds gives a non-empty rectangle.
 */
package com.dalnevia.office.excel.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFChart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Draws a chart (HSSFChart) into a rectangle: column (6), bar (4), line (0), pie (3) and area (5) charts,
 * stacked or as percents, with the series' colours, and with prepare(.., withTexts) its title and
 * legend. The values are the series' cached values, else the cells of their value ranges.
 * With cache set, the drawing is kept in a bitmap until the next prepare or size.
 */
public class ChartPreviewRenderer {

    /**
     * Six colours reused in turn by getDefaultSeriesColor, whatever the chart type.
     */
    private static final int[] DEFAULT_COLORS = { 0xFF4F81BD, 0xFFC0504D, 0xFF9BBB59, 0xFF8064A2, 0xFF4BACC6,
            0xFFF79646 };

    private final boolean cache;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();
    /**
     * Null means the drawing must be rendered again; prepare clears it, and so does setBounds with
     * a different rectangle.
     */
    private Bitmap cached;
    private HSSFChart chart;
    private boolean withTexts;
    /**
     * These three lists run in parallel, one entry per series in chart order: its points, the fill
     * colour to draw, and its legend name ("" when it has none).
     */
    private final List<double[]> values = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    public ChartPreviewRenderer(boolean cache) {
        this.cache = cache;
    }

    /** The colour series index takes when it has none (the chart type draws them alike). */
    public static int getDefaultSeriesColor(int chartType, int index) {
        return DEFAULT_COLORS[Math.abs(index) % DEFAULT_COLORS.length];
    }

    /** Reads the chart's series (values from the workbook's sheet sheetIndex where a range names no sheet). */
    public void prepare(HSSFWorkbook workbook, HSSFChart chart, int sheetIndex, boolean withTexts) {
        this.chart = chart;
        this.withTexts = withTexts;
        cached = null;
        values.clear();
        colors.clear();
        names.clear();
        if (chart == null) {
            return;
        }
        for (int i = 0; i < chart.w(); i++) {
            HSSFChart.Series series = chart.m(i);
            double[] points;
            if (!series.values.isEmpty()) {
                // Cached values form a sparse map keyed by point index, and the array is sized by
                // the largest key: keys 0 and 4 give five points, with zeros at 1 to 3. Negative
                // keys are skipped.
                points = new double[series.values.lastKey() + 1];
                for (Map.Entry<Integer, Double> e : series.values.entrySet()) {
                    if (e.getKey() >= 0) {
                        points[e.getKey()] = e.getValue();
                    }
                }
            } else {
                // The cells of the value range are read only when the series has no cached values.
                points = readRange(workbook, series.valuesRange, sheetIndex);
            }
            values.add(points);
            // A fill colour of 0 counts as unset and is replaced by the default colour for this
            // series index.
            colors.add(series.fillColor != 0 ? series.fillColor : getDefaultSeriesColor(chart.chartType(), i));
            names.add(series.name != null ? series.name : "");
        }
    }

    private static double[] readRange(HSSFWorkbook workbook, CellRangeAddress range, int sheetIndex) {
        if (workbook == null || range == null) {
            return new double[0];
        }
        // A non-negative e is used as the sheet index, otherwise the caller's sheetIndex; an index
        // outside the workbook's sheets yields no points.
        int index = range.e >= 0 ? range.e : sheetIndex;
        if (index < 0 || index >= workbook.j()) {
            return new double[0];
        }
        HSSFSheet sheet = workbook.f(index);
        // When a equals c, the points run along the second index from b to d; otherwise they run
        // along the first index from a to c, at b. Example: a=c=2, b=1, d=4 gives four points read
        // at (2,1) to (2,4).
        boolean inRow = range.a == range.c;
        int count = inRow ? range.d - range.b + 1 : range.c - range.a + 1;
        // The count is clamped to 0..1000, so a reversed range gives an empty array and a very
        // long one stops at 1000 points.
        double[] points = new double[Math.max(0, Math.min(count, 1000))];
        for (int i = 0; i < points.length; i++) {
            HSSFCell cell = inRow ? sheet.d(range.a, range.b + i) : sheet.d(range.a + i, range.b);
            // A missing cell counts as 0.
            points[i] = cell != null ? cell.h() : 0;
        }
        return points;
    }

    public void setBounds(Rect rect) {
        // Only a changed rectangle drops the bitmap; setting the same bounds again keeps it.
        if (!bounds.equals(rect)) {
            cached = null;
        }
        bounds.set(rect);
    }

    public void draw(Canvas canvas) {
        // An empty or inverted rectangle draws nothing, which also keeps createBitmap from getting
        // a zero size.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        if (!cache) {
            render(canvas, bounds);
            return;
        }
        if (cached == null) {
            cached = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
            // The bitmap is rendered with its origin at (0,0), then drawn at the bounds' top-left
            // corner.
            render(new Canvas(cached), new Rect(0, 0, bounds.width(), bounds.height()));
        }
        canvas.drawBitmap(cached, bounds.left, bounds.top, null);
    }

    private void render(Canvas canvas, Rect area) {
        // Chart colours of 0 count as unset and fall back to white, gray and black.
        int background = chart != null && chart.areaColor() != 0 ? chart.areaColor() : Color.WHITE;
        int lines = chart != null && chart.axisLineColor() != 0 ? chart.axisLineColor() : Color.GRAY;
        int text = chart != null && chart.titleColor() != 0 ? chart.titleColor() : Color.BLACK;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(background);
        canvas.drawRect(area, paint);
        if (chart == null) {
            return;
        }
        RectF plot = new RectF(area);
        // Padding and text size scale with the area's height: at 240 pixels, pad is 12 and text is
        // 20; small areas keep at least 2 and 8.
        float pad = Math.max(2, area.height() / 20f);
        plot.inset(pad, pad);
        paint.setTextSize(Math.max(8, area.height() / 12f));
        if (withTexts) {
            String title = chart.t();
            if (title != null && title.length() > 0) {
                paint.setColor(text);
                paint.setTextAlign(Paint.Align.CENTER);
                // The baseline sits one ascent below the plot top (ascent is negative), and the
                // plot then shrinks by 1.5 text sizes to make room.
                canvas.drawText(title, plot.centerX(), plot.top - paint.ascent(), paint);
                plot.top += paint.getTextSize() * 1.5f;
            }
            if (chart.legend() && !names.isEmpty()) {
                // The legend takes the right quarter of the plot: one row per series every 1.2
                // text sizes, each with a swatch 0.8 text sizes square and the name beside it. The
                // plot then loses that quarter plus the padding.
                float legendWidth = plot.width() / 4;
                float y = plot.top;
                paint.setTextAlign(Paint.Align.LEFT);
                for (int i = 0; i < names.size(); i++) {
                    paint.setColor(colors.get(i));
                    float size = paint.getTextSize();
                    canvas.drawRect(plot.right - legendWidth, y, plot.right - legendWidth + size * 0.8f, y + size * 0.8f, paint);
                    paint.setColor(text);
                    canvas.drawText(names.get(i), plot.right - legendWidth + size, y + size * 0.8f, paint);
                    y += size * 1.2f;
                }
                plot.right -= legendWidth + pad;
            }
        }
        int type = chart.chartType();
        if (type == 3) {
            drawPie(canvas, plot);
            return;
        }
        // points is the length of the longest series; shorter series are read as 0 past their end.
        int points = 0;
        for (double[] v : values) {
            points = Math.max(points, v.length);
        }
        // Percent charts stack as well.
        boolean stacked = chart.stacked() || chart.percent();
        double max = 0;
        double min = 0;
        // The shared range always includes 0. When stacked, positives and negatives at each point
        // are summed separately, so values 3, -1 and 2 give max 5 and min -1. When not stacked,
        // each single value can extend the range.
        for (int p = 0; p < points; p++) {
            double positive = 0;
            double negative = 0;
            for (double[] v : values) {
                double value = p < v.length ? v[p] : 0;
                if (stacked) {
                    if (value >= 0) positive += value; else negative += value;
                } else {
                    max = Math.max(max, value);
                    min = Math.min(min, value);
                }
            }
            if (stacked) {
                max = Math.max(max, positive);
                min = Math.min(min, negative);
            }
        }
        if (chart.percent()) {
            // Percent charts use a fixed scale: 0 to 100, -100 to 0, or -100 to 100 when both
            // signs appear; an all-zero chart gets 0 to 100.
            max = max > 0 || min == 0 ? 100 : 0;
            min = min < 0 ? -100 : 0;
        }
        // A flat range is widened by 1, so the range divisions below never divide by zero; all
        // zeros give 0 to 1.
        if (max == min) {
            max = min + 1;
        }
        paint.setColor(lines);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
        if (points == 0) {
            return;
        }
        // Bars (type 4) lay their slots down the plot's height and grow along its width; every
        // other type lays its slots across the width.
        boolean bar = type == 4;
        float length = bar ? plot.height() : plot.width();
        // Each point gets an equal slot: 5 points over 300 pixels gives 60 each. Line and area
        // vertices sit at slot centres.
        float slot = length / points;
        double range = max - min;
        double[] base = new double[points];
        for (int s = 0; s < values.size(); s++) {
            double[] v = values.get(s);
            paint.setColor(colors.get(s));
            Path path = new Path();
            double[] lower = new double[points];
            for (int p = 0; p < points; p++) {
                double value = p < v.length ? v[p] : 0;
                if (chart.percent()) {
                    double total = 0;
                    for (double[] other : values) {
                        total += p < other.length ? Math.abs(other[p]) : 0;
                    }
                    // In percent mode each value becomes its share of the point's absolute total:
                    // values 3 and -1 become 75 and -25.
                    value = total == 0 ? 0 : value * 100 / total;
                }
                // base holds each point's running stack top across series; lower keeps where this
                // series starts, which becomes the area's bottom edge.
                double from = stacked ? base[p] : 0;
                lower[p] = from;
                double to = from + value;
                if (stacked) {
                    base[p] = to;
                }
                if (type == 0 || type == 5) {
                    float x = plot.left + slot * (p + 0.5f);
                    float y = (float) (plot.bottom - (to - min) / range * plot.height());
                    if (p == 0) path.moveTo(x, y); else path.lineTo(x, y);
                } else {
                    // Stacked columns take the middle 60% of the slot, leaving 20% on each side.
                    // Unstacked series split 80% of the slot side by side after a 10% margin: with
                    // slot 60 and 3 series, width is 16 and series 1 starts 22 into the slot.
                    float width = stacked ? slot * 0.6f : slot * 0.8f / values.size();
                    float start = slot * p + slot * (stacked ? 0.2f : 0.1f) + (stacked ? 0 : width * s);
                    // a and b are the from and to levels as fractions of the range; taking their
                    // min and max lets negative values draw downward from their base.
                    float a = (float) ((from - min) / range);
                    float b = (float) ((to - min) / range);
                    paint.setStyle(Paint.Style.FILL);
                    if (bar) {
                        canvas.drawRect(plot.left + Math.min(a, b) * plot.width(), plot.top + start,
                                plot.left + Math.max(a, b) * plot.width(), plot.top + start + width, paint);
                    } else {
                        canvas.drawRect(plot.left + start, plot.bottom - Math.max(a, b) * plot.height(),
                                plot.left + start + width, plot.bottom - Math.min(a, b) * plot.height(), paint);
                    }
                }
            }
            if (type == 0) {
                paint.setStyle(Paint.Style.STROKE);
                // The line width scales with the plot height, with a minimum of one pixel.
                paint.setStrokeWidth(Math.max(1, plot.height() / 50));
                canvas.drawPath(path, paint);
            } else if (type == 5) {
                // The area path comes back from right to left, along the series' lower levels when
                // stacked or along the plot bottom otherwise, then is closed and filled.
                for (int p = points - 1; p >= 0; p--) {
                    float y = stacked ? (float) (plot.bottom - (lower[p] - min) / range * plot.height()) : plot.bottom;
                    path.lineTo(plot.left + slot * (p + 0.5f), y);
                }
                path.close();
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(path, paint);
            }
        }
    }

    private void drawPie(Canvas canvas, RectF plot) {
        if (values.isEmpty()) {
            return;
        }
        double[] v = values.get(0);
        double total = 0;
        for (double value : v) {
            total += Math.abs(value);
        }
        // Nothing is drawn when the first series has no values or they are all zero.
        if (total == 0) {
            return;
        }
        // The pie fills the largest centred square that fits the plot.
        float size = Math.min(plot.width(), plot.height());
        RectF circle = new RectF(plot.centerX() - size / 2, plot.centerY() - size / 2, plot.centerX() + size / 2,
                plot.centerY() + size / 2);
        HSSFChart.Series series = chart.m(0);
        // Slices start at the top (-90 degrees) and follow one another clockwise. Each sweeps its
        // absolute value's share of 360 degrees, and points without their own entry in the first
        // series' pointColors take the default colours.
        float angle = -90;
        paint.setStyle(Paint.Style.FILL);
        for (int p = 0; p < v.length; p++) {
            float sweep = (float) (Math.abs(v[p]) / total * 360);
            Integer color = series.pointColors.get(p);
            paint.setColor(color != null ? color : getDefaultSeriesColor(3, p));
            canvas.drawArc(circle, angle, sweep, true, paint);
            angle += sweep;
        }
    }
}
