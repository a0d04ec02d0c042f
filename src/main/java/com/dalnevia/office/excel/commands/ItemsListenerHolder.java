package com.dalnevia.office.excel.commands;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFCell;

/**
 * The styles that the cells (or the rows) of a selection had before a format change, walked in row
 * order when the change is undone. A selection of whole rows (for cells) or whole columns (for rows)
 * is walked position by position with moveNext(lastColumn, lastRow); any other is walked over what
 * was recorded with moveNext(): in a bounded selection that is every position, -1 where no cell stood.
 */
final class ItemsListenerHolder {

    /** A position and the style index it had (-1: none). */
    static final class StyleEntry {
        int row;
        int col;
        short styleIndex;
    }

    private final TreeMap<Long, Short> styles = new TreeMap<>();
    private final StyleEntry entry = new StyleEntry();
    private Iterator<Map.Entry<Long, Short>> recorded;
    private int firstCol;
    private boolean done;

    private static long key(int row, int col) {
        return ((long) row << 32) | (col & 0xFFFFFFFFL);
    }

    /** Records the cells' styles; a bounded selection records its empty positions too. */
    void storeCellStyles(HSSFSheet sheet, org.apache.poi.hssf.b.CellRangeAddress selection) {
        boolean bounded = !selection.isFullColumnRange() && !selection.isFullRowRange();
        int lastRow = bounded ? selection.c : Math.min(selection.c, sheet.g);
        for (int r = selection.a; r <= lastRow; r++) {
            HSSFRow row = sheet.d(r);
            if (bounded) {
                for (int c = selection.b; c <= selection.d; c++) {
                    HSSFCell cell = row == null ? null : row.b(c);
                    styles.put(key(r, c), cell == null ? (short) -1 : cell.n());
                }
            } else if (row != null) {
                for (Iterator<HSSFCell> it = row.f(); it.hasNext(); ) {
                    HSSFCell cell = it.next();
                    int c = cell.q();
                    if (c >= selection.b && c <= selection.d)
                        styles.put(key(r, c), cell.n());
                }
            }
        }
        start(selection, selection.isFullRowRange());
    }

    /** Records the rows' styles (-1 for rows without one). */
    void storeRowStyles(HSSFSheet sheet, org.apache.poi.hssf.b.CellRangeAddress selection) {
        int lastRow = Math.min(selection.c, sheet.g);
        for (int r = selection.a; r <= lastRow; r++) {
            HSSFRow row = sheet.d(r);
            if (row != null)
                styles.put(key(r, selection.b), row.b.formatted() ? row.b.i() : (short) -1);
        }
        start(selection, selection.isFullColumnRange());
    }

    private void start(org.apache.poi.hssf.b.CellRangeAddress selection, boolean positions) {
        firstCol = selection.b;
        if (positions) {
            at(selection.a, selection.b);
        } else {
            recorded = styles.entrySet().iterator();
            moveNext();
        }
    }

    private void at(int row, int col) {
        entry.row = row;
        entry.col = col;
        Short style = styles.get(key(row, col));
        entry.styleIndex = style == null ? -1 : style;
    }

    boolean isDone() {
        return done;
    }

    StyleEntry current() {
        return entry;
    }

    /** The next recorded position. */
    void moveNext() {
        if (recorded == null || !recorded.hasNext()) {
            done = true;
            return;
        }
        Map.Entry<Long, Short> next = recorded.next();
        entry.row = (int) (next.getKey() >> 32);
        entry.col = (int) (long) next.getKey();
        entry.styleIndex = next.getValue();
    }

    /** The next position of the walk: along the row up to lastCol, then the next row up to lastRow. */
    void moveNext(int lastCol, int lastRow) {
        int row = entry.row;
        int col = entry.col + 1;
        if (col > lastCol) {
            col = firstCol;
            row++;
        }
        if (row > lastRow) {
            done = true;
            return;
        }
        at(row, col);
    }
}
