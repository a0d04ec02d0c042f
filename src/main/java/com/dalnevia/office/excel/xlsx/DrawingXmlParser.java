/*
 * Turns each anchor of a sheet's drawing part into one object on the sheet: a picture if it has a
 * blip, else a chart if it has a chart id, else a text box if it has a shape. The fields hold the
 * anchor being read. Each anchor's start clears them and its end builds the object. Corners come
 * from the from/to elements. For one-cell and absolute anchors the far corner comes from a
 * position and size in EMU, walked through the sheet's column widths and row heights. read loads
 * the part's relationships before parsing, because pictures and charts are found by relationship
 * id. The nested parser fills a chart model from the chart part.
 */
package com.dalnevia.office.excel.xlsx;

import android.graphics.Rect;

import com.dalnevia.office.excel.drawing.ChartShape;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.drawing.PictureShape;
import com.dalnevia.office.excel.drawing.TextBoxShape;
import com.dalnevia.office.excel.formattedText.FormattedText;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.a.SheetModel;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFChart;
import org.xml.sax.Attributes;

/**
 * A sheet's drawing part: pictures (into the workbook's ImageStore), text boxes with their fill, text
 * and alignment, and charts (their part read into the chart model), each anchored at cells with
 * offsets in EMU.
 */
final class DrawingXmlParser extends XmlPartParser {
    /**
     * 914400 EMU per inch over 96 pixels per inch.
     */
    private static final long EMU_PER_PIXEL = 9525;
    /**
     * 914400 EMU per inch over 1440 twips per inch.
     */
    private static final long EMU_PER_TWIP = 635;

    private final HSSFWorkbook workbook;
    private final HSSFSheet sheet;
    private final int sheetIndex;
    private final String partPath;
    /**
     * Relationship id to {type, target path, external mark}, as PartReader.relationships gives it;
     * addPicture and addChart look up blip and chart ids here.
     */
    private Map<String, String[]> rels;

    /** The anchor being read: from/to cells and offsets, its size for a one-cell anchor. */
    private final int[] from = new int[4];
    /**
     * Same layout as from: column, column offset, row, row offset; offsets in EMU.
     */
    private final int[] to = new int[4];
    /**
     * Points at from or to while inside that element, else null, so col/row values outside them
     * are not stored.
     */
    private int[] corner;
    /**
     * Size of a one-cell or absolute anchor in EMU; -1 means no ext has been read yet, and extend
     * treats it as 0.
     */
    private long extentX = -1, extentY = -1;
    private boolean oneCell;
    private String picture;
    private String chart;
    /**
     * Whole degrees; xfrm gives rot in 60000ths of a degree.
     */
    private int rotation;
    private boolean shape;
    private boolean inSpPr, inBody, inLine;
    /**
     * ARGB fill of a text box; the default is opaque white and noFill makes it 0.
     */
    private int fill = 0xFFFFFFFF;
    /**
     * Text box alignment codes: vertical 0 top, 1 centre, 2 bottom; horizontal 0 left, 1 centre, 2
     * right, 3 justified.
     */
    private int vertical, horizontal;
    private final StringBuilder text = new StringBuilder();
    /**
     * Set once the first paragraph of the body ends, so later paragraphs get a line break before
     * them and do not change the alignment.
     */
    private boolean anyParagraph;

    DrawingXmlParser(HSSFWorkbook workbook, HSSFSheet sheet, int sheetIndex, String partPath) {
        this.workbook = workbook;
        this.sheet = sheet;
        this.sheetIndex = sheetIndex;
        this.partPath = partPath;
    }

    /**
     * Relationships must be loaded before parse, because the end of each anchor may need them to
     * find a picture or chart part.
     */
    void read(PartReader reader) throws IOException {
        rels = reader.relationships(partPath);
        parse(reader, partPath);
    }

    @Override
    protected boolean isPartAvailable() {
        return true;
    }

    @Override
    protected boolean startElement(String uri, String localName, Attributes a) {
        switch (localName) {
            case "twoCellAnchor":
            case "oneCellAnchor":
            case "absoluteAnchor":
                // Every anchor resets all the state, so nothing from the previous anchor leaks
                // into this one.
                java.util.Arrays.fill(from, 0);
                java.util.Arrays.fill(to, 0);
                // An absolute anchor counts as one-cell too, so its far corner is also computed
                // from its ext.
                oneCell = !"twoCellAnchor".equals(localName);
                extentX = extentY = -1;
                picture = chart = null;
                rotation = 0;
                shape = inSpPr = inBody = inLine = false;
                fill = 0xFFFFFFFF;
                vertical = horizontal = 0;
                text.setLength(0);
                anyParagraph = false;
                break;
            case "from":
                corner = from;
                break;
            case "to":
                corner = to;
                break;
            case "col":
            case "colOff":
            case "row":
            case "rowOff":
                resetText();
                // Text is kept only inside from or to; setCorner stores it at the matching end
                // tag.
                collectText = corner != null;
                break;
            case "pos":
                // an absolute anchor: a place on the sheet in EMU
                place(from, XlsxLoader.integer(a, "x", 0), XlsxLoader.integer(a, "y", 0));
                break;
            case "ext":
                // Only the first ext with a cx counts, so an ext inside a later xfrm does not
                // override the anchor's own size; two-cell anchors ignore ext.
                if (oneCell && extentX < 0 && a.getValue("cx") != null) {
                    extentX = parseLong(a.getValue("cx"));
                    extentY = parseLong(a.getValue("cy"));
                }
                break;
            case "xfrm":
                // Integer division truncates: a rot of 5400000 gives 90, and 59999 gives 0.
                rotation = XlsxLoader.integer(a, "rot", 0) / 60000;
                break;
            case "blip":
                picture = XlsxLoader.attr(a, "embed");
                break;
            case "chart":
                if (XlsxLoader.attr(a, "id") != null)
                    chart = XlsxLoader.attr(a, "id");
                break;
            case "sp":
                shape = true;
                break;
            case "spPr":
                inSpPr = true;
                break;
            case "ln":
                inLine = true;
                break;
            case "noFill":
                // A noFill inside the outline (ln) concerns the line, not the box, so it is
                // skipped.
                if (inSpPr && !inLine)
                    fill = 0;
                break;
            case "srgbClr":
                // Outline and text colours leave the fill alone; only a colour directly in the
                // shape properties sets it. Example: val "FF0000" gives 0xFFFF0000.
                if (inSpPr && !inLine && !inBody)
                    fill = 0xFF000000 | hex(a.getValue("val"));
                break;
            case "txBody":
                inBody = true;
                break;
            case "bodyPr": {
                String anchor = a.getValue("anchor");
                // Any other or missing anchor value means top (0).
                vertical = "ctr".equals(anchor) ? 1 : "b".equals(anchor) ? 2 : 0;
                break;
            }
            case "pPr": {
                String align = a.getValue("algn");
                // Only the first paragraph with an algn sets the box's alignment, since the whole
                // box gets one value.
                if (align != null && !anyParagraph)
                    horizontal = "ctr".equals(align) ? 1 : "r".equals(align) ? 2 : "just".equals(align) ? 3 : 0;
                break;
            }
            case "p":
                // The break goes before each paragraph after the first, so "A" and "B" in two
                // paragraphs give "A\nB" with no trailing break.
                if (inBody && anyParagraph)
                    text.append('\n');
                break;
            case "t":
                resetText();
                // Run text is kept only inside the text body, so text runs elsewhere in the anchor
                // (such as a chart title reference) are not added.
                collectText = inBody;
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected boolean endElement(String uri, String localName) {
        switch (localName) {
            case "col":
                setCorner(0);
                break;
            case "colOff":
                setCorner(1);
                break;
            case "row":
                setCorner(2);
                break;
            case "rowOff":
                setCorner(3);
                break;
            case "from":
            case "to":
                // Clearing corner makes col/row values after this end tag go nowhere until the
                // next from or to.
                corner = null;
                break;
            case "spPr":
                inSpPr = false;
                break;
            case "ln":
                inLine = false;
                break;
            case "p":
                if (inBody)
                    anyParagraph = true;
                break;
            case "t":
                // Runs are joined as they come; paragraph breaks were added at the paragraph's
                // start.
                if (inBody && elementText != null)
                    text.append(elementText);
                collectText = false;
                break;
            case "txBody":
                inBody = false;
                break;
            case "twoCellAnchor":
            case "oneCellAnchor":
            case "absoluteAnchor":
                // The far corner must be computed before addObject reads to[].
                if (oneCell)
                    extend();
                addObject();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Index 0 column, 1 column offset, 2 row, 3 row offset, matching the end tag that calls it.
     */
    private void setCorner(int index) {
        if (corner != null && elementText != null) {
            try {
                // Long is parsed first so large numbers are read without an exception before the
                // narrowing cast.
                corner[index] = (int) Long.parseLong(elementText.trim());
            } catch (NumberFormatException ignored) {
                // a broken number leaves the corner at 0
            }
        }
        // Collection stops even when nothing was stored, so later text is not appended to this
        // value.
        collectText = false;
    }

    /**
     * Missing or malformed numbers give 0 instead of failing the whole part.
     */
    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The mask keeps 24 colour bits so the caller can add its own alpha; a bad value gives black
     * (0).
     */
    private static int hex(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value, 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private long columnWidth(int column) {
        // Treats j(column) as 1/256 units of 7 pixels, plus 5 pixels. Example: 2048 gives
        // 2048*7/256 + 5 = 61 px, which is 581025 EMU.
        return (sheet.j(column) * 7L / 256 + 5) * EMU_PER_PIXEL;
    }

    private long rowHeight(int row) {
        // A row for which d(row) gives null takes the sheet's default height; heights are
        // multiplied by 635 to become EMU.
        HSSFRow r = sheet.d(row);
        return (r != null ? r.d() : sheet.b.getDefaultRowHeight()) * EMU_PER_TWIP;
    }

    /** Puts the corner at the place x, y (EMU) of the sheet. */
    private void place(int[] at, long x, long y) {
        // Subtracts whole column widths while the rest still reaches past the column. Example: x =
        // 1000000 with columns of 581025 stops at column 1 with offset 418975.
        int column = 0;
        // 16383 and 1048575 are the last column and row indexes of an xlsx sheet, so huge
        // positions stop there and the excess stays in the offset.
        while (column < 16383 && x >= columnWidth(column))
            x -= columnWidth(column++);
        int row = 0;
        while (row < 1048575 && y >= rowHeight(row))
            y -= rowHeight(row++);
        at[0] = column;
        at[1] = (int) x;
        at[2] = row;
        at[3] = (int) y;
    }

    /** The far corner of a one-cell or absolute anchor, from its size. */
    private void extend() {
        // Turns the start corner back into a sheet position: offset plus size, plus every column
        // and row before it. Example: column 1, offset 100000, cx 1000000, columns of 581025 gives
        // x = 1681025, which place puts at column 2, offset 518975.
        long x = from[1] + Math.max(0, extentX), y = from[3] + Math.max(0, extentY);
        for (int column = 0; column < from[0]; column++)
            x += columnWidth(column);
        for (int row = 0; row < from[2]; row++)
            y += rowHeight(row);
        place(to, x, y);
    }

    private void anchor(DrawingObject object) {
        object.setCol1(from[0]);
        object.setDx1(from[1]);
        object.setRow1(from[2]);
        object.setDy1(from[3]);
        object.setCol2(to[0]);
        object.setDx2(to[1]);
        object.setRow2(to[2]);
        object.setDy2(to[3]);
        // Set on every object this parser adds.
        object.topLevel = true;
    }

    private DrawingManager manager() {
        // When r() gives null, t() is called first and r() is read again.
        if (sheet.r() == null)
            sheet.t();
        return sheet.r();
    }

    private void addObject() {
        // Picture wins over chart and chart over text box, so an anchor holding both a blip and a
        // chart becomes a picture.
        try {
            if (picture != null) {
                addPicture();
            } else if (chart != null) {
                addChart();
            } else if (shape) {
                TextBoxShape box = new TextBoxShape();
                anchor(box);
                box.text = new FormattedText(text.toString(), 0, horizontal);
                box.horizontalAlignment = horizontal;
                box.verticalAlignment = vertical;
                box.fillColor = fill;
                // The records are built from the filled box, so alignment, fill and text must be
                // set before this line.
                ArrayList<Record> records = SheetModel.createTextBoxRecords(box);
                DrawingManager manager = manager();
                sheet.a(records, sheet.b.getDrawingInsertIndex());
                manager.addShape(box);
            }
        } catch (IOException e) {
            // a picture or chart whose part can't be read is left out
        }
    }

    private void addPicture() throws IOException {
        String[] rel = rels.get(picture);
        // An unknown id or a target the package lacks drops the picture without an error.
        if (rel == null || rel[1] == null || !partReader.hasPart(rel[1]))
            return;
        String name = rel[1].substring(rel[1].lastIndexOf('/') + 1);
        // "image1.PNG" gives "png"; a name with no dot gives the whole name as its extension.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        // Only "jpg" is mapped specially; "png" gives image/png and "jpeg" gives image/jpeg.
        String mime = "jpg".equals(extension) ? "image/jpeg" : "image/" + extension;
        ImageStore store = workbook.z;
        String unique = name;
        // Each candidate is built from the plain name: "a.png" is tried, then "2_a.png", then
        // "3_a.png", never "3_2_a.png".
        for (int k = 2; store.hasImageNamed(unique); k++)
            unique = k + "_" + name;
        int index = store.addImage(new ByteArrayInputStream(partReader.read(rel[1])), unique, mime, new Rect(0, 0, 0, 0));
        // A negative index means the store did not take the image, and the picture is left out.
        if (index < 0)
            return;
        PictureShape picture = new PictureShape(store.getImage(index));
        store.removeImage(index);
        anchor(picture);
        picture.setRotation(rotation);
        ArrayList<Record> records = sheet.b.createPictureRecords(picture);
        DrawingManager manager = manager();
        // When no records come back the shape is still added to the manager.
        if (records != null)
            sheet.a(records, sheet.b.getDrawingInsertIndex());
        manager.addShape(picture);
        manager.attachShape(picture, workbook, sheetIndex);
    }

    private void addChart() throws IOException {
        String[] rel = rels.get(chart);
        if (rel == null || rel[1] == null || !partReader.hasPart(rel[1]))
            return;
        HSSFChart model = new HSSFChart();
        // A chart part that fails to parse, or whose model's w() is 0, adds nothing.
        if (!new ChartXmlParser(workbook, model).parse(partReader, rel[1]) || model.w() == 0)
            return;
        ChartShape chartShape = new ChartShape();
        chartShape.setChart(model);
        anchor(chartShape);
        // The model and its shape are tied together before the chart is registered with the sheet
        // and the manager.
        SheetModel.attachDrawing(model, chartShape);
        sheet.b.addChart(model);
        manager().addShape(chartShape);
    }

    /**
     * A chart part: its plot's type (column, bar, line, pie, area; scatter as line), stacking, 3-D,
     * title, axis titles, legend and its series' name, category and value ranges with the values
     * cached in the part.
     */
    static final class ChartXmlParser extends XmlPartParser {
        /**
         * Used to resolve series formulas to cell ranges and to read cell values for series
         * without cached values.
         */
        private final HSSFWorkbook workbook;
        private final HSSFChart chart;
        private final StringBuilder title = new StringBuilder();
        private int depth;
        private boolean inSeries, inTitle, inValues, inCategories, inName, inFormula, inPoint;
        /**
         * Holds the last axis seen; titles after the first axis go to the category or value axis
         * by it.
         */
        private int titleOwner; // 0 chart, 1 category axis, 2 value axis
        /**
         * Stays 0 until the first axis, so a title before any axis and outside a series is the
         * chart's own title.
         */
        private int axisCount;
        /**
         * Index of the cached point being read, from its idx attribute.
         */
        private int point;
        /**
         * -1 until the first plot element, so plotArea's end can tell that no known plot was
         * found.
         */
        private short type = -1;
        private boolean percent, stacked, horizontal;

        ChartXmlParser(HSSFWorkbook workbook, HSSFChart chart) {
            this.workbook = workbook;
            this.chart = chart;
        }

        @Override
        protected boolean isPartAvailable() {
            return true;
        }

        /**
         * Only the first plot element sets the type; in a combined chart, barChart followed by
         * lineChart stays at 6.
         */
        private void plot(short kind) {
            if (type < 0)
                type = kind;
        }

        @Override
        protected boolean startElement(String uri, String localName, Attributes a) {
            switch (localName) {
                case "barChart":
                case "bar3DChart":
                    plot((short) 6);
                    break;
                case "lineChart":
                case "line3DChart":
                case "scatterChart":
                case "radarChart":
                    plot((short) 0);
                    break;
                case "pieChart":
                case "pie3DChart":
                case "doughnutChart":
                    plot((short) 3);
                    break;
                case "areaChart":
                case "area3DChart":
                    plot((short) 5);
                    break;
                case "view3D":
                    chart.d(true);
                    break;
                case "barDir":
                    // Only "bar" counts as horizontal; "col" or no value keeps columns.
                    horizontal = "bar".equals(a.getValue("val"));
                    break;
                case "grouping": {
                    String value = a.getValue("val");
                    // Both stacked kinds set stacked, and percentStacked also sets percent;
                    // "clustered" or "standard" clear both.
                    stacked = "stacked".equals(value) || "percentStacked".equals(value);
                    percent = "percentStacked".equals(value);
                    break;
                }
                case "legend":
                    chart.e(true);
                    break;
                case "catAx":
                case "dateAx":
                case "valAx":
                    titleOwner = "valAx".equals(localName) ? 2 : 1;
                    axisCount++;
                    break;
                case "title":
                    inTitle = true;
                    title.setLength(0);
                    break;
                case "ser":
                    inSeries = true;
                    chart.h();
                    break;
                case "tx":
                    // A tx inside a title is title text, not a series name.
                    inName = inSeries && !inTitle;
                    break;
                case "cat":
                case "xVal":
                    inCategories = inSeries;
                    break;
                case "val":
                case "yVal":
                    inValues = inSeries;
                    break;
                case "pt":
                    inPoint = true;
                    point = XlsxLoader.integer(a, "idx", 0);
                    break;
                case "f":
                case "v":
                case "t":
                    resetText();
                    collectText = true;
                    // Remembers whether the value collected is a formula (f) or a cached value or
                    // text (v, t).
                    inFormula = "f".equals(localName);
                    break;
                default:
                    break;
            }
            return true;
        }

        private org.apache.poi.hssf.b.CellRangeAddress range(String formula) {
            // Brackets are removed before parsing, so "(Sheet1!$B$2:$B$5)" is read as
            // "Sheet1!$B$2:$B$5"; a formula that does not parse gives null.
            org.apache.poi.hssf.b.CellRangeAddressBase cells = org.apache.poi.hssf.b.CellRangeAddress.a(formula.replace("(", "").replace(")", ""), workbook);
            return cells == null ? null : new org.apache.poi.hssf.b.CellRangeAddress(cells);
        }

        /** Series whose part keeps no values take them from their cells (sheets read so far). */
        private void fillValues() {
            for (int k = 0; k < chart.w(); k++) {
                HSSFChart.Series series = chart.m(k);
                org.apache.poi.hssf.b.CellRangeAddress range = series.valuesRange;
                if (!series.values.isEmpty() || range == null)
                    continue;
                org.apache.poi.hssf.b.CellRangeAddressBase cells = range;
                // A negative e falls back to the sheet f() of the workbook; an index past j()
                // skips the series.
                int sheetIndex = cells.e >= 0 ? cells.e : workbook.f();
                if (sheetIndex >= workbook.j())
                    continue;
                HSSFSheet sheet = workbook.f(sheetIndex);
                // When a equals c the cells are walked from b to d, otherwise from a to c.
                // Example: a = c = 2, b = 1, d = 4 gives 4 points.
                boolean inRow = cells.a == cells.c;
                // At most 1000 points are read from cells per series.
                int count = Math.min(1000, inRow ? cells.d - cells.b + 1 : cells.c - cells.a + 1);
                for (int p = 0; p < count; p++) {
                    // An empty cell counts as 0.
                    org.apache.poi.hssf.usermodel.HSSFCell cell = inRow ? sheet.d(cells.a, cells.b + p) : sheet.d(cells.a + p, cells.b);
                    chart.a(k, p, cell != null ? cell.h() : 0);
                    // Categories are filled only by the first series, and only at points that
                    // still have no label from the cache.
                    if (k == 0 && series.categoriesRange != null && chart.label(p) == null) {
                        org.apache.poi.hssf.b.CellRangeAddressBase labels = series.categoriesRange;
                        // Categories on a sheet index outside the workbook are read from the
                        // values' sheet.
                        HSSFSheet labelSheet = labels.e >= 0 && labels.e < workbook.j() ? workbook.f(labels.e) : sheet;
                        org.apache.poi.hssf.usermodel.HSSFCell label = labels.a == labels.c ? labelSheet.d(labels.a, labels.b + p) : labelSheet.d(labels.a + p, labels.b);
                        chart.a(p, label != null ? label.r() : "");
                    }
                }
            }
        }

        @Override
        protected boolean endElement(String uri, String localName) {
            String value = elementText;
            switch (localName) {
                case "f":
                    collectText = false;
                    // Formulas outside a series (such as a title reference) are ignored.
                    if (value == null || !inSeries)
                        break;
                    org.apache.poi.hssf.b.CellRangeAddress range = range(value);
                    if (range == null)
                        break;
                    // The formula goes to the part of the series whose element is open: name
                    // first, then categories, then values.
                    if (inName)
                        chart.a(range);
                    else if (inCategories)
                        chart.c(range);
                    else if (inValues)
                        chart.b(range);
                    break;
                case "v":
                    collectText = false;
                    if (value == null)
                        break;
                    if (inSeries && inName && !inPoint) {
                        chart.a(value);
                    } else if (inSeries && inName) {
                        chart.a(value);
                    } else if (inSeries && inValues && inPoint) {
                        try {
                            // The value goes into the last series started, at the point's idx, so
                            // points may arrive out of order.
                            chart.a(chart.w() - 1, point, Double.parseDouble(value));
                        } catch (NumberFormatException ignored) {
                            // a text value in a number cache is no point
                        }
                    } else if (inSeries && inCategories && inPoint && chart.w() == 1) {
                        chart.a(point, value);
                    }
                    break;
                case "t":
                    collectText = false;
                    if (inTitle && value != null)
                        title.append(value);
                    break;
                case "title":
                    inTitle = false;
                    // The title is assigned at its end tag, after all its runs have been appended.
                    if (axisCount == 0 && !inSeries)
                        chart.b(title.toString());
                    else if (titleOwner == 1)
                        chart.c(title.toString());
                    else if (titleOwner == 2)
                        chart.d(title.toString());
                    break;
                case "pt":
                    inPoint = false;
                    break;
                case "tx":
                    inName = false;
                    break;
                case "cat":
                case "xVal":
                    inCategories = false;
                    break;
                case "val":
                case "yVal":
                    inValues = false;
                    break;
                case "ser":
                    inSeries = false;
                    break;
                case "chartSpace":
                    // Runs last, after every series has been read, so cells are read only for
                    // series whose part had no cached values.
                    fillValues();
                    break;
                case "plotArea": {
                    // No known plot defaults to 6, and a bar plot with barDir "bar" becomes 4;
                    // other types are kept as read.
                    short kind = type < 0 ? 6 : type == 6 && horizontal ? 4 : type;
                    chart.a(kind);
                    chart.a(stacked);
                    chart.b(percent);
                    chart.d(0, kind);
                    chart.a(0, stacked, percent);
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    }
}
