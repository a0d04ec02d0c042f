package com.dalnevia.office.OOXML.PowerPointDrawML;

import com.dalnevia.office.OOXML.PowerPointDrawML.theme.TablePartStyle;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.TableStyle;

/**
 * A table's style and the options saying which of its parts apply (first and last rows and
 * columns, row and column bands); builds, cell by cell, the part style a cell gets (_temp).
 */
public class TableStyleGetter {
    public TableStyle _style;
    public String _styleId;
    public TablePartStyle _temp;
    public boolean _useFirstColFormat;
    public boolean _useFirstRowFormat;
    public boolean _useLastColFormat;
    public boolean _useLastRowFormat;
    public boolean _useHBand;
    public boolean _useVBand;
    public int _lastRow;
    public int _lastCol;

    public TableStyleGetter(TableStyle style, String styleId) {
        _style = style;
        _styleId = styleId;
    }

    public final void setStyle(TableStyle style, String styleId) {
        _style = style;
        _styleId = styleId;
    }

    public final void setFlags(boolean firstCol, boolean firstRow, boolean lastCol, boolean lastRow, boolean hBand,
            boolean vBand) {
        _useFirstColFormat = firstCol;
        _useFirstRowFormat = firstRow;
        _useLastColFormat = lastCol;
        _useLastRowFormat = lastRow;
        _useHBand = hBand;
        _useVBand = vBand;
    }

    public final void setSize(int rows, int columns) {
        _lastRow = rows - 1;
        _lastCol = columns - 1;
    }

    public final boolean isFirstRow(int row) {
        return _useFirstRowFormat && row == 0;
    }

    public final boolean isLastRow(int row) {
        return _useLastRowFormat && row == _lastRow;
    }

    public final boolean isFirstColumn(int col) {
        return _useFirstColFormat && col == 0;
    }

    public final boolean isLastColumn(int col) {
        return _useLastColFormat && col == _lastCol;
    }

    /** Adds a part: what parts added before left unset, this one sets. */
    public final void addPartStyle(TablePartStyle part) {
        if (_temp != null) _temp.addMissing(part, true);
    }

    /** Adds the whole-table part's fill and text; its borders come by copyBorder. */
    public final void addWholeTableStyle(TablePartStyle whole) {
        if (_temp != null) _temp.addMissing(whole, false);
    }

    /** Gives the cell's border at index to the whole table's border at wholeIndex, when unset. */
    public final void copyBorder(int index, TablePartStyle whole, int wholeIndex) {
        if (_temp != null && _temp.borders[index] == null) _temp.borders[index] = whole.borders[wholeIndex];
    }

    /** Takes the whole table's diagonals, when unset. */
    public final void finishWholeTableStyle(TablePartStyle whole) {
        copyBorder(6, whole, 6);
        copyBorder(7, whole, 7);
    }
}
