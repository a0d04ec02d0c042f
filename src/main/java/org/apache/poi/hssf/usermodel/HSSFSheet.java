package org.apache.poi.hssf.usermodel;

import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.Shape;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.a.SheetModel;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SelectionRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.FormulaShifter.Shift;

/**
 * A sheet of a workbook: its name, its records (b), its rows and cells, and the rows in use (f first,
 * g last).
 */
public class HSSFSheet {
    /** The sheet's records. */
    public final SheetModel b;
    /** The first and the last row with a ROW record (-1 with none). */
    public int f = -1;
    public int g = -1;
    /** The sheet's sort settings, or null. */
    public SortState i;
    protected final HSSFWorkbook workbook;
    protected String name;
    /** 0 visible, 1 hidden, 2 very hidden. */
    int visibility;
    /** Whether the sheet is a chart sheet. */
    boolean chartSheet;
    private final TreeMap<Integer, HSSFRow> rows = new TreeMap<>();
    /** The tables of the sheet. */
    final List<Table> tables = new ArrayList<>();
    /** The insertions and deletions since the last HSSFSheet.b()/HSSFSheet.c(), for the formulas of other sheets. */
    private static final ArrayList<Shift> shifts = new ArrayList<>();

    public HSSFSheet(HSSFWorkbook workbook, SheetModel model, String name) {
        this.workbook = workbook;
        this.b = model;
        this.name = name;
        for (RowRecord record : model.getRows()._rowRecords)
            row(record);
        for (CellValueRecordInterface record : model.getCellValues()) {
            HSSFRow row = rows.get(record.e());
            if (row == null) {
                RowRecord added = new RowRecord(record.e());
                model.addRow(added);
                row = row(added);
            }
            row.put(new HSSFCell(workbook, this, record));
        }
    }

    private HSSFRow row(RowRecord record) {
        HSSFRow row = new HSSFRow(this, record);
        rows.put(record.field_1_row_number, row);
        if (f < 0 || record.field_1_row_number < f)
            f = record.field_1_row_number;
        if (record.field_1_row_number > g)
            g = record.field_1_row_number;
        return row;
    }

    /** The workbook. */
    public HSSFWorkbook m() {
        return workbook;
    }

    public String name() {
        return name;
    }

    /** The sheet's index in the workbook. */
    public int s() {
        return workbook.a(this);
    }

    /** Starts a run of row insertions and deletions. */
    public static void b() {
        shifts.clear();
    }

    /** Starts a run of column insertions and deletions. */
    public static void c() {
        shifts.clear();
    }

    // ---- rows and cells

    /** The row, or null. */
    public HSSFRow d(int index) {
        return rows.get(index);
    }

    /** Adds a row (or answers the one that is there). */
    public HSSFRow c(int index) {
        HSSFRow row = rows.get(index);
        if (row != null)
            return row;
        RowRecord record = new RowRecord(index);
        b.addRow(record);
        return row(record);
    }

    /** Removes the row and its cells. */
    public void a(HSSFRow row) {
        for (Iterator<HSSFCell> it = row.f(); it.hasNext(); )
            row.a(it.next());
        rows.remove(row.a);
        b.removeRow(row.b);
        bounds();
        layoutChanged();
    }

    private void bounds() {
        f = rows.isEmpty() ? -1 : rows.firstKey();
        g = rows.isEmpty() ? -1 : rows.lastKey();
    }

    /** The rows in order. */
    public Iterator<HSSFRow> i() {
        return new ArrayList<>(rows.values()).iterator();
    }

    /** The cell at the row and column, or null. */
    public HSSFCell d(int row, int column) {
        HSSFRow r = rows.get(row);
        return r == null ? null : r.b(column);
    }

    /** The cell at the row and column, added as a blank cell when there is none. */
    public HSSFCell k(int row, int column) {
        HSSFCell cell = d(row, column);
        return cell != null ? cell : c(row).a(column);
    }

    /** The number of columns in use: one past the last column with a cell. */
    public int n() {
        int last = 0;
        for (HSSFRow row : rows.values())
            last = Math.max(last, row.c());
        return last;
    }

    /** The default row height in points. */
    public float h() {
        return b.getDefaultRowHeight() / 20.0F;
    }

    /** Sets the default row height in twentieths of a point. */
    public void a(short height) {
        b.setDefaultRowHeight(height);
        layoutChanged();
    }

    /** The column's width in 1/256 of a character. */
    public int j(int column) {
        return b.getColumnWidth(column, false);
    }

    /** Sets the column's width in 1/256 of a character. */
    public void setColumnWidth(int column, int width) {
        b.setColumnInfo(column, null, width, null);
        layoutChanged();
    }

    /** Hides or shows the column. */
    public void setColumnHidden(int column, boolean hidden) {
        b.setColumnInfo(column, null, null, hidden);
        layoutChanged();
    }

    /** Adds a column record for the columns first..last with a style, width (negative: default) and hidden flag. */
    public void a(int first, int last, HSSFCellStyle style, int width, boolean hidden) {
        ColumnInfoRecord record = new ColumnInfoRecord();
        record.field_1_first_col = first;
        record.field_2_last_col = last;
        if (width >= 0)
            record.field_3_col_width = width;
        if (style != null) {
            HSSFCellStyle registered = style.a() >= 0 ? style : workbook.a(style);
            record.a(registered.a());
            record._style = registered;
        }
        record.hidden(hidden);
        b.columnInfo.a(record);
        layoutChanged();
    }

    // ---- what changes tell the workbook

    void cellChanged(HSSFCell cell) {
        workbook.cellChanged(this, cell);
    }

    void layoutChanged() {
        workbook.layoutChanged();
    }

    // ---- merged regions

    /** Adds a merged region and answers its index. */
    public int b(org.apache.poi.hssf.b.CellRangeAddress range) {
        return b.addMergedRegion(range.a, range.b, range.c, range.d);
    }

    /** Adds a merged region. */
    public int c(org.apache.poi.hssf.b.CellRangeAddress range) {
        return b(range);
    }

    /** Removes the merged region that is the same as the range. */
    public void d(org.apache.poi.hssf.b.CellRangeAddress range) {
        for (int k = 0; k < b.mergedRegions.a(); k++) {
            org.apache.poi.hssf.b.CellRangeAddress region = b.getMergedRegion(k);
            if (region.a == range.a && region.b == range.b && region.c == range.c && region.d == range.d) {
                b.removeMergedRegion(k);
                return;
            }
        }
    }

    /** The indexes of the merged regions that overlap the range. */
    public ArrayList<Integer> a(org.apache.poi.hssf.b.CellRangeAddress range) {
        ArrayList<Integer> result = new ArrayList<>();
        for (int k = 0; k < b.mergedRegions.a(); k++) {
            if (overlaps(b.getMergedRegion(k), range))
                result.add(k);
        }
        return result;
    }

    static boolean overlaps(org.apache.poi.hssf.b.CellRangeAddressBase x, org.apache.poi.hssf.b.CellRangeAddressBase y) {
        return x.a <= y.c && y.a <= x.c && x.b <= y.d && y.b <= x.d;
    }

    /** The number of merged regions. */
    public int k() {
        return b.mergedRegions.a();
    }

    /** The merged region of the index. */
    public org.apache.poi.hssf.b.CellRangeAddress h(int index) {
        return b.getMergedRegion(index);
    }

    /** Removes the merged region of the index. */
    public void g(int index) {
        b.removeMergedRegion(index);
    }

    /** The merged region that holds the cell, or null. */
    public org.apache.poi.hssf.b.CellRangeAddress j(int row, int column) {
        for (int k = 0; k < b.mergedRegions.a(); k++) {
            org.apache.poi.hssf.b.CellRangeAddress region = b.getMergedRegion(k);
            if (region.isInRange(row, column))
                return region;
        }
        return null;
    }

    // ---- protection, view

    /** The sheet's protection (made when the sheet has none yet). */
    public SheetProtection B() {
        if (b.protection == null)
            b.protection = new SheetProtection();
        return b.protection;
    }

    /** Sets the sheet's protection. */
    public void a(SheetProtection protection) {
        b.protection = protection;
    }

    /** The name of the chart of the index, or null. */
    public String a(int chartIndex) {
        HSSFChart chart = chartIndex >= 0 && chartIndex < p() ? b(chartIndex) : null;
        return chart != null ? chart.t() : null;
    }

    /** Whether the grid lines show. */
    public boolean d() {
        return b.getWindow2().displayGridlines();
    }

    /** Shows or hides the grid lines. */
    public void b(boolean show) {
        b.getWindow2().displayGridlines(show);
    }

    /** The selected cells. */
    public org.apache.poi.hssf.b.CellRangeAddressBase l() {
        SelectionRecord selection = b.getSelection();
        if (selection == null)
            return new org.apache.poi.hssf.b.CellRangeAddressBase(0, 0, 0, 0);
        return selection.range();
    }

    /** Selects the range. */
    public void a(org.apache.poi.hssf.b.CellRangeAddressBase range) {
        SelectionRecord selection = b.getSelection();
        if (selection == null) {
            selection = new SelectionRecord(range.a, range.b);
            b.setSelection(selection);
        }
        selection.range(range);
    }

    /** Freezes the rows above row and the columns left of column (0, 0 unfreezes). */
    public void a(int row, int column, int topRow, int leftColumn) {
        if (row == 0 && column == 0)
            b.unfreezePanes();
        else
            b.freezePanes(column, row, topRow, leftColumn);
        workbook.splitChanged();
    }

    /** Forgets the frozen panes. */
    public void a() {
        b.unfreezePanes();
    }

    // ---- comments

    /** Whether the sheet has comments. */
    public boolean o() {
        return !comments().isEmpty();
    }

    /** Whether the sheet has comments to show. */
    public boolean y() {
        return o();
    }

    /** The comments of the sheet. */
    public List<HSSFComment> comments() {
        List<HSSFComment> list = new ArrayList<>();
        for (Object record : b.getRecords()) {
            if (record instanceof NoteRecord) {
                HSSFComment comment = b.findComment((NoteRecord) record);
                if (comment != null)
                    list.add(comment);
            }
        }
        return list;
    }

    /** The comment of the cell, or null. */
    public HSSFComment a(int row, int column) {
        for (HSSFComment comment : comments()) {
            if (comment.c == row && comment.b == column)
                return comment;
        }
        return null;
    }

    /** Puts the comment at the cell (its records are made and put in by the sheet model's createNoteRecords and insertNoteRecords). */
    public void a(HSSFCell cell, int row, int column, HSSFComment comment) {
        if (comment == null)
            return;
        comment.c = (short) row;
        comment.b = (short) column;
    }

    /** Removes the comment of the cell. */
    public void b(int row, int column) {
        HSSFComment old = a(row, column);
        if (old != null)
            b.removeRecords(b.findNoteRecords(old));
    }

    // ---- drawings and charts

    /** The sheet's drawings, or null. */
    public DrawingManager r() {
        return b.getDrawingManager();
    }

    /** Makes the sheet's drawing list. */
    public void t() {
        b.initDrawingManager();
    }

    /** Sets the sheet's drawing list. */
    public void a(DrawingManager manager) {
        b.setDrawingManager(manager);
    }

    /** The records that draw the shape. */
    public ArrayList<Record> a(Shape shape) {
        return b.createShapeRecords(shape);
    }

    /** The records that draw an object (none for a group that is not a shape). */
    public ArrayList<Record> a(com.dalnevia.office.excel.drawing.DrawingObject object) {
        return object instanceof Shape ? b.createShapeRecords((Shape) object) : null;
    }

    /** Puts records in at the index of the sheet's records. */
    public boolean a(ArrayList<Record> records, int index) {
        return b.insertRecords(records, index);
    }

    /** The chart of the index. */
    public HSSFChart b(int index) {
        return b.getChart(index);
    }

    /** The index of the chart, or -1. */
    public int c(HSSFChart chart) {
        return b.indexOfChart(chart);
    }

    /** The number of charts. */
    public int p() {
        return b.getChartCount();
    }

    // ---- filters, tables, sorting, hyperlinks, formats, validations

    /** The sheet's auto filter, or null. */
    public AutoFilter q() {
        return b.getAutoFilter();
    }

    /** Whether the cell has an auto filter button (the heading row of a filter or a table). */
    public boolean i(int row, int column) {
        AutoFilter filter = q();
        if (filter != null && filter.a() == row && column >= filter.c() && column <= filter.d())
            return true;
        for (Table table : tables) {
            AutoFilter tableFilter = table.f();
            if (tableFilter != null && table.a.a == row && column >= table.a.b && column <= table.a.d)
                return true;
        }
        return false;
    }

    /** The number of tables. */
    public int v() {
        return tables.size();
    }

    /** The tables. */
    public List<Table> tables() {
        return tables;
    }

    /** The index in the workbook's table list of the sheet's table k, or -1. */
    public int m(int k) {
        return k >= 0 && k < tables.size() ? workbook.G.b(tables.get(k)) : -1;
    }

    /** The table whose heading row is the row, or null. */
    public Table o(int row) {
        for (Table table : tables) {
            if (table.f_3 && table.a.a == row)
                return table;
        }
        return null;
    }

    /** Adds a table. */
    public void a(Table table) {
        tables.add(table);
        table.a(this);
    }

    /** Removes a table. */
    public void b(Table table) {
        tables.remove(table);
    }

    /** The index in the workbook's table list of the table that holds the cell, or -1. */
    public int f(int row, int column) {
        for (Table table : tables) {
            if (table.a.isInRange(row, column))
                return workbook.G.b(table);
        }
        return -1;
    }

    /** The index in the workbook's table list of a table that overlaps the range, or -1. */
    public int b(int firstColumn, int firstRow, int lastColumn, int lastRow) {
        org.apache.poi.hssf.b.CellRangeAddressBase range = new org.apache.poi.hssf.b.CellRangeAddressBase(firstRow, lastRow, firstColumn, lastColumn);
        for (Table table : tables) {
            if (overlaps(table.a, range))
                return workbook.G.b(table);
        }
        return -1;
    }

    /** Whether the range overlaps a table. */
    public boolean e(org.apache.poi.hssf.b.CellRangeAddress range) {
        for (Table table : tables) {
            if (overlaps(table.a, range))
                return true;
        }
        return false;
    }

    /** Whether the cell lies in a table with a heading row. */
    public boolean g(int row, int column) {
        for (Table table : tables) {
            if (table.a.isInRange(row, column) && table.f_3)
                return true;
        }
        return false;
    }

    /** Whether the sheet has a table with a heading row. */
    public boolean w() {
        for (Table table : tables) {
            if (table.f_3)
                return true;
        }
        return false;
    }

    /** The heading of the table column at the column (tables with a heading row at or above the row), or null. */
    public String e(int column, int row) {
        for (Table table : tables) {
            if (table.f_3 && column >= table.a.b && column <= table.a.d && row >= table.a.a && row <= table.a.c)
                return table.c(column - table.a.b);
        }
        return null;
    }

    /** Whether the sheet has tables (columns can then not be inserted through them). */
    public boolean x() {
        return !tables.isEmpty();
    }

    /** The conditional formats (made when the sheet has none yet). */
    public ConditionalFormats u() {
        if (b.conditionalFormats == null)
            b.conditionalFormats = new ConditionalFormats();
        return b.conditionalFormats;
    }

    /** The data validations (made when the sheet has none yet). */
    public DataValidations A() {
        if (b.dataValidations == null)
            b.dataValidations = new DataValidations();
        return b.dataValidations;
    }

    /** The hyperlinks (made when the sheet has none yet). */
    public org.apache.poi.hssf.a.SheetHyperlinks z() {
        if (b.hyperlinks == null)
            b.hyperlinks = new org.apache.poi.hssf.a.SheetHyperlinks();
        return b.hyperlinks;
    }

    // ---- moving rows and columns

    /**
     * Moves the rows first..last by amount (inserting above 0, deleting below 0). Row heights move
     * with them when keepHeights; formulas that point at the rows fromRow..toRow follow unless
     * sheetOnly.
     */
    public void a(int first, int last, int amount, boolean keepHeights, boolean resetHeights, int fromRow, int toRow, boolean sheetOnly) {
        if (amount == 0 || first > last && amount > 0)
            return;
        if (amount < 0) {
            for (int r = first + amount; r < first; r++) {
                HSSFRow gone = rows.get(r);
                if (gone != null && r >= 0)
                    a(gone);
            }
        }
        List<HSSFRow> moving = new ArrayList<>();
        for (HSSFRow row : rows.subMap(first, true, Math.max(first, last), true).values())
            moving.add(row);
        if (amount > 0) {
            for (int k = moving.size() - 1; k >= 0; k--)
                moveRow(moving.get(k), amount, keepHeights);
        } else {
            for (HSSFRow row : moving)
                moveRow(row, amount, keepHeights);
        }
        bounds();
        shiftRegions(true, first, amount);
        Shift op = new Shift(true, amount > 0 ? fromRow : fromRow + amount, amount);
        shifts.add(op);
        workbook.shifted(this, op, sheetOnly);
        layoutChanged();
    }

    private void moveRow(HSSFRow row, int amount, boolean keepHeights) {
        int to = row.a + amount;
        if (to < 0 || to > 65535) {
            a(row);
            return;
        }
        HSSFRow there = rows.get(to);
        if (there != null)
            a(there);
        rows.remove(row.a);
        b.removeRow(row.b);
        List<HSSFCell> cells = new ArrayList<>();
        for (Iterator<HSSFCell> it = row.f(); it.hasNext(); )
            cells.add(it.next());
        for (HSSFCell cell : cells) {
            if (cell.attached)
                b.removeCellValue(row.a, cell.d);
            cell.attached = false;
        }
        row.a = to;
        row.b.field_1_row_number = to;
        if (!keepHeights) {
            row.b.field_4_height = 0xFF;
            row.b.customHeight(false);
        }
        b.addRow(row.b);
        rows.put(to, row);
        for (HSSFCell cell : cells) {
            cell.d.a(to);
            b.addCellValue(cell.d);
            cell.attached = true;
        }
    }

    /** Moves the columns first..last by amount (inserting above 0, deleting below 0). */
    public void a(int first, int last, int amount, boolean keepWidths, int fromColumn, int toColumn) {
        if (amount == 0)
            return;
        for (HSSFRow row : new ArrayList<>(rows.values())) {
            if (amount < 0) {
                for (int c = first + amount; c < first; c++) {
                    HSSFCell gone = row.b(c);
                    if (gone != null && c >= 0)
                        row.a(gone);
                }
            }
            if (amount > 0) {
                for (int c = last; c >= first; c--)
                    moveCell(row, c, amount);
            } else {
                for (int c = first; c <= last; c++)
                    moveCell(row, c, amount);
            }
        }
        if (keepWidths)
            shiftColumnInfo(first, amount);
        shiftRegions(false, first, amount);
        Shift op = new Shift(false, amount > 0 ? fromColumn : fromColumn + amount, amount);
        shifts.add(op);
        workbook.shifted(this, op, false);
        layoutChanged();
    }

    /** Moves the column records (widths, styles) from the column first on by amount. */
    private void shiftColumnInfo(int first, int amount) {
        List<ColumnInfoRecord> records = b.columnInfo.records;
        for (int k = records.size() - 1; k >= 0; k--) {
            ColumnInfoRecord record = records.get(k);
            org.apache.poi.hssf.b.CellRangeAddressBase range = new org.apache.poi.hssf.b.CellRangeAddressBase(0, 0, record.field_1_first_col, record.field_2_last_col);
            if (!shift(range, false, first, amount) || range.b > 255) {
                records.remove(k);
                continue;
            }
            record.field_1_first_col = range.b;
            record.field_2_last_col = Math.min(range.d, 255);
        }
        b.initColumnWidthCache();
    }

    private static void moveCell(HSSFRow row, int column, int amount) {
        HSSFCell cell = row.b(column);
        if (cell == null)
            return;
        int to = column + amount;
        if (to < 0 || to > 255)
            row.a(cell);
        else
            row.move(cell, to);
    }

    /** Moves the merged regions, tables and hyperlinks after an insertion or deletion. */
    private void shiftRegions(boolean inRows, int first, int amount) {
        for (int k = b.mergedRegions.a() - 1; k >= 0; k--) {
            org.apache.poi.hssf.b.CellRangeAddress region = b.getMergedRegion(k);
            if (!shift(region, inRows, first, amount))
                b.removeMergedRegion(k);
        }
        for (int k = tables.size() - 1; k >= 0; k--) {
            if (!shift(tables.get(k).a, inRows, first, amount)) {
                workbook.G.a(tables.get(k), false);
                b(tables.get(k));
            }
        }
        if (b.hyperlinks != null) {
            for (int k = b.hyperlinks.a() - 1; k >= 0; k--) {
                if (!shift(b.hyperlinks.b(k).a(), inRows, first, amount))
                    b.hyperlinks.a(k);
            }
        }
        List<NoteRecord> notes = new ArrayList<>();
        for (Object record : b.getRecords()) {
            if (record instanceof NoteRecord)
                notes.add((NoteRecord) record);
        }
        for (NoteRecord note : notes) {
            org.apache.poi.hssf.b.CellRangeAddressBase cell = new org.apache.poi.hssf.b.CellRangeAddressBase(note.field_1_row, note.field_1_row, note.field_2_col, note.field_2_col);
            if (!shift(cell, inRows, first, amount) || cell.a > 65535 || cell.b > 255) {
                ArrayList<Record> gone = b.findNoteRecords(b.findComment(note));
                if (gone != null)
                    b.removeRecords(gone);
                else
                    b.getRecords().remove(note);
                continue;
            }
            note.field_1_row = (short) cell.a;
            note.field_2_col = (short) cell.b;
        }
    }

    /** Moves a range; false when it is deleted. */
    static boolean shift(org.apache.poi.hssf.b.CellRangeAddressBase range, boolean inRows, int first, int amount) {
        int from = inRows ? range.a : range.b;
        int to = inRows ? range.c : range.d;
        if (to < first + Math.min(amount, 0))
            return true;
        if (amount < 0 && from >= first + amount && to < first)
            return false;
        if (from >= first)
            from = Math.max(from + amount, first + Math.min(amount, 0));
        to = Math.max(to + amount, from);
        if (inRows) {
            range.a = from;
            range.c = to;
        } else {
            range.b = from;
            range.d = to;
        }
        return true;
    }

    /** The formula cells of the sheet. */
    List<HSSFCell> formulaCells() {
        List<HSSFCell> cells = new ArrayList<>();
        for (HSSFRow row : rows.values()) {
            for (Iterator<HSSFCell> it = row.f(); it.hasNext(); ) {
                HSSFCell cell = it.next();
                if (cell.d instanceof FormulaRecordAggregate)
                    cells.add(cell);
            }
        }
        return cells;
    }

    /** The cells of the sheet in row order. */
    Iterable<HSSFCell> cells() {
        List<HSSFCell> cells = new ArrayList<>();
        for (HSSFRow row : rows.values()) {
            for (Iterator<HSSFCell> it = row.f(); it.hasNext(); )
                cells.add(it.next());
        }
        return cells;
    }

    /** The rows by index. */
    Map<Integer, HSSFRow> rowMap() {
        return rows;
    }

    /** Gathers the text cells' strings into the workbook's shared strings again (before a save). */
    void gatherStrings(Map<Integer, Integer> oldToNew, List<HSSFRichTextString> old) throws IOException {
        for (HSSFCell cell : cells()) {
            if (cell.c == HSSFCell.STRING) {
                org.apache.poi.hssf.record.LabelSSTRecord label = (org.apache.poi.hssf.record.LabelSSTRecord) cell.d;
                Integer known = oldToNew.get(label.field_4_sst_index);
                if (known == null) {
                    HSSFRichTextString text = label.field_4_sst_index >= 0 && label.field_4_sst_index < old.size() ? old.get(label.field_4_sst_index) : new HSSFRichTextString("");
                    known = workbook.j.a(text);
                    oldToNew.put(label.field_4_sst_index, known);
                }
                label.field_4_sst_index = known;
            }
        }
    }
}
