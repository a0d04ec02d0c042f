package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.RowRecord;

/**
 * A row of a sheet: its index a, its ROW record b and its cells.
 */
public class HSSFRow {
    /** The row's index. */
    public int a;
    /** The row's record. */
    public final RowRecord b;
    private final HSSFSheet sheet;
    private HSSFCell[] cells = new HSSFCell[8];

    HSSFRow(HSSFSheet sheet, RowRecord record) {
        this.sheet = sheet;
        this.b = record;
        this.a = record.field_1_row_number;
    }

    /** The sheet. */
    public HSSFSheet h() {
        return sheet;
    }

    /** Adds a blank cell at the column (or answers the cell that is there). */
    public HSSFCell a(int column) {
        return a(column, HSSFCell.BLANK);
    }

    /** Adds a cell of the type at the column (a cell already there is replaced). */
    public HSSFCell a(int column, int type) {
        HSSFCell old = b(column);
        if (old != null)
            a(old);
        HSSFCell cell = new HSSFCell(sheet.m(), sheet, a, column, type);
        if (type == HSSFCell.STRING)
            cell.b(new HSSFRichTextString(""));
        short columnXf = sheet.b.getXfIndexForColumn((short) column);
        short rowXf = b.formatted() ? b.i() : columnXf;
        cell.d.a(rowXf);
        attach(cell);
        return cell;
    }

    /** Adds a cell over a record (its row and column are the record's). */
    public HSSFCell a(CellValueRecordInterface record) {
        record.a(a);
        HSSFCell old = b((int) record.f());
        if (old != null)
            a(old);
        HSSFCell cell = new HSSFCell(sheet.m(), sheet, record);
        cell.attached = false;
        attach(cell);
        return cell;
    }

    private void attach(HSSFCell cell) {
        put(cell);
        sheet.b.addCellValue(cell.d);
        cell.attached = true;
        span();
    }

    /** Puts a cell of the sheet's records in place while the sheet is read. */
    void put(HSSFCell cell) {
        int column = cell.d.f();
        if (column >= cells.length) {
            HSSFCell[] grown = new HSSFCell[Math.max(column + 1, cells.length * 2)];
            System.arraycopy(cells, 0, grown, 0, cells.length);
            cells = grown;
        }
        cells[column] = cell;
    }

    /** Removes the cell. */
    public void a(HSSFCell cell) {
        int column = cell.d.f();
        if (column < cells.length && cells[column] == cell) {
            cells[column] = null;
            if (cell.attached)
                sheet.b.removeCellValue(a, cell.d);
            cell.attached = false;
            span();
            sheet.cellChanged(cell);
        }
    }

    /** Moves a cell of this row to another column of it (the column there is overwritten). */
    void move(HSSFCell cell, int column) {
        int from = cell.d.f();
        if (from < cells.length && cells[from] == cell)
            cells[from] = null;
        HSSFCell there = b(column);
        if (there != null && there != cell)
            a(there);
        if (cell.attached)
            sheet.b.removeCellValue(a, cell.d);
        cell.d.b((short) column);
        cell.attached = false;
        attach(cell);
    }

    private void span() {
        int first = b();
        b.field_2_first_col = (short) Math.max(first, 0);
        b.field_3_last_col = (short) Math.max(c(), 0);
    }

    /** The cell at the column, or null. */
    public HSSFCell b(int column) {
        return column >= 0 && column < cells.length ? cells[column] : null;
    }

    /** The first column with a cell, or -1. */
    public short b() {
        for (int k = 0; k < cells.length; k++) {
            if (cells[k] != null)
                return (short) k;
        }
        return -1;
    }

    /** One past the last column with a cell, or -1 when the row has none. */
    public short c() {
        for (int k = cells.length - 1; k >= 0; k--) {
            if (cells[k] != null)
                return (short) (k + 1);
        }
        return -1;
    }

    /** The number of cells. */
    public int i() {
        int count = 0;
        for (HSSFCell cell : cells) {
            if (cell != null)
                count++;
        }
        return count;
    }

    /** The cells in column order. */
    public Iterator<HSSFCell> f() {
        List<HSSFCell> list = new ArrayList<>();
        for (HSSFCell cell : cells) {
            if (cell != null)
                list.add(cell);
        }
        return list.iterator();
    }

    /** The height in twentieths of a point (the sheet's default when the row sets none). */
    public short d() {
        if (b.customHeight() || (b.field_4_height & 0x7FFF) != 0xFF)
            return (short) (b.field_4_height & 0x7FFF);
        return sheet.b.getDefaultRowHeight();
    }

    /** Sets the height in twentieths of a point (-1 for the default). */
    public void a(short height) {
        if (height < 0) {
            b.field_4_height = 0xFF;
            b.customHeight(false);
        } else {
            b.field_4_height = height;
            b.customHeight(true);
        }
        sheet.layoutChanged();
    }

    /** Whether the row has a height of its own. */
    public boolean g() {
        return b.customHeight();
    }

    /** Whether the row is hidden. */
    public boolean j() {
        return b.f();
    }

    /** Hides or shows the row. */
    public void c(boolean hidden) {
        b.hidden(hidden);
        sheet.layoutChanged();
    }

    /** The row's style, or null when it has none. */
    public HSSFCellStyle e() {
        return b.formatted() ? sheet.m().c(b.i()) : null;
    }

    /** Sets the row's style by index. */
    public void b(short styleIndex) {
        b.format((short) styleIndex);
    }

    /** Removes the row's style (true keeps it). */
    public void b(boolean formatted) {
        if (!formatted)
            b.field_7_option_flags &= ~0x80;
    }

    /** Applies the style edit to the row's style. */
    public void a(HSSFCellStyle edit, FontEdit description) {
        HSSFWorkbook book = sheet.m();
        HSSFCellStyle base = e() != null ? e() : book.c(org.apache.poi.hssf.a.InternalWorkbook.g());
        HSSFCellStyle style = book.a(base, edit, description);
        b(style.a());
    }
}
