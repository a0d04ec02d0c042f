package com.dalnevia.office.excel.ods;

import com.dalnevia.office.odf.styles.Style;
import com.dalnevia.office.util.LengthParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * Gives a sheet's rows, columns and cells their styles once the sheet is read: column widths and
 * default styles, row heights, each cell's style (its own, else its row's default, else its column's),
 * and styled empty cells where the style shows (fill or borders).
 */
public final class SheetStyler {
    static final boolean DEBUG = false;
    static final String TAG = "SheetStyler";
    /** The most columns of a sheet. */
    private static final int COLUMNS = 256;

    /** A run of cells of a row and their style. */
    public static final class RangeEntry {
        public int start;
        public int end;
        public HSSFCell cell;
        public Resolved style;
        /** The column's own style (width), for column entries. */
        public Style columnStyle;
    }

    /** A run of rows: their style (height), default cell style and cells. */
    public static final class RowEntry {
        public int start;
        public int end;
        public Resolved style;
        public Resolved rowStyle;
        final List<RangeEntry> cells = new ArrayList<>();

        public void addCell(RangeEntry entry) {
            cells.add(entry);
        }
    }

    /** A file style and the workbook's cell style made from it. */
    public static final class Resolved {
        final Style source;
        final HSSFCellStyle cellStyle;

        Resolved(Style source, HSSFCellStyle cellStyle) {
            this.source = source;
            this.cellStyle = cellStyle;
        }
    }

    private final StyleHelper helper;
    private final HSSFSheet sheet;
    public List<RangeEntry> columnEntries;
    public List<RowEntry> rowEntries = new ArrayList<>();
    public final Map<Integer, HSSFRow> rowsByIndex = new HashMap<>();
    public final Set<Integer> rowsWithCells = new LinkedHashSet<>();

    public SheetStyler(StyleHelper helper, HSSFSheet sheet, StyleHelper.Cache cache) {
        this.helper = helper;
        this.sheet = sheet;
    }

    /** The file style with the cell style made from it (null for no style). */
    public Resolved resolveStyle(Style style) {
        return style == null ? null : new Resolved(style, helper.resolve(style));
    }

    /** A run of columns: their own style (width) and default cell style. */
    public RangeEntry createColumnEntry(int start, int end, Style columnStyle, Style defaultCellStyle) {
        RangeEntry entry = new RangeEntry();
        entry.start = start;
        entry.end = Math.min(end, COLUMNS);
        entry.columnStyle = columnStyle;
        entry.style = resolveStyle(defaultCellStyle);
        return entry;
    }

    /** A run of cells of the current row that the file leaves empty but styled. */
    public void addCellRange(int start, int end, Style style) {
        if (rowEntries.isEmpty())
            return;
        RangeEntry entry = new RangeEntry();
        entry.start = start;
        entry.end = Math.min(end, COLUMNS);
        entry.style = resolveStyle(style);
        rowEntries.get(rowEntries.size() - 1).addCell(entry);
    }

    /** Sets the columns' widths and default styles. */
    public void prepare() {
        if (columnEntries == null)
            return;
        for (RangeEntry column : columnEntries) {
            if (column.start >= column.end)
                continue;
            String width = column.columnStyle == null ? null : column.columnStyle.get("column-width");
            int units = width == null ? -1 : (int) Math.round(LengthParser.parse(width) / 12700.0 / 5.25 * 256);
            boolean hidden = column.columnStyle != null && "collapse".equals(column.columnStyle.get("visibility"));
            sheet.a(column.start, column.end - 1, column.style == null ? null : column.style.cellStyle, units, hidden);
        }
    }

    /** Applies the styles to a sheet of few rows. */
    public void applySmallRange() {
        apply();
    }

    /** Applies the styles to a sheet of many rows (the same, row by row). */
    public void applyBigRange() {
        apply();
    }

    private void apply() {
        int last = rowsByIndex.isEmpty() ? -1 : Collections.max(rowsByIndex.keySet());
        for (RowEntry row : rowEntries) {
            Style rowStyle = row.style == null ? null : row.style.source;
            String height = rowStyle == null ? null : rowStyle.get("row-height");
            boolean custom = height != null && !"true".equals(rowStyle.get("use-optimal-row-height"));
            for (int r = row.start; r < Math.max(row.end, row.start + 1); r++) {
                HSSFRow rowModel = rowsByIndex.get(r);
                // the parser makes no rows of a repeated run: those that set a height, before the last
                // row read, are made here
                if (rowModel == null && custom && r < last)
                    rowModel = sheet.c(r);
                if (rowModel == null)
                    continue;
                if (custom)
                    rowModel.a((short) Math.round(LengthParser.parse(height) / 12700.0 * 20));
                for (RangeEntry entry : row.cells) {
                    HSSFCellStyle style = entry.style != null && "table-cell".equals(entry.style.source.family) ? entry.style.cellStyle : null;
                    if (style == null && row.rowStyle != null)
                        style = row.rowStyle.cellStyle;
                    if (style == null)
                        style = columnStyle(entry.start);
                    if (entry.cell != null) {
                        if (style != null)
                            entry.cell.a(style);
                        continue;
                    }
                    if (style == null || !visible(style))
                        continue;
                    for (int c = entry.start; c < entry.end; c++) {
                        if (rowModel.b(c) == null)
                            rowModel.a(c).a(style);
                    }
                }
            }
        }
    }

    private HSSFCellStyle columnStyle(int column) {
        if (columnEntries == null)
            return null;
        for (RangeEntry entry : columnEntries)
            if (column >= entry.start && column < entry.end)
                return entry.style == null ? null : entry.style.cellStyle;
        return null;
    }

    /** Whether an empty cell of the style shows: it has a fill or borders. */
    private static boolean visible(HSSFCellStyle style) {
        return style.s() != 0 || style.v() != 0 || style.w() != 0 || style.x() != 0 || style.y() != 0;
    }
}
