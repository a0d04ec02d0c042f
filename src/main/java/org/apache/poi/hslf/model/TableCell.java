package org.apache.poi.hslf.model;

import com.fenlerel.awt.Graphics;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.LineProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.TablePartStyle;

/**
 * A cell of a table: a text box at a row and column, merged into the cell to its left (_hMerge) or
 * above (_vMerge), with borders 0 top, 1 right, 2 bottom, 3 left, 4 and 5 the diagonals. A border
 * or fill set by the file is custom and survives a change of table style.
 */
public class TableCell extends TextBox {
    /** Set while the editor draws the cell's text itself (the cell then draws none). */
    public boolean _suppressTextDraw;

    /** The top text margin in points. */
    public final float ao() {
        return p(1);
    }

    /** The bottom text margin in points. */
    public final float k() {
        return p(3);
    }
    public PPTXTable _table;
    public int _row;
    public int _col;
    public boolean _vMerge;
    public boolean _hMerge;
    public boolean _customFill;
    public LineProperties[] _borders = new LineProperties[6];
    public boolean[] _customLine = new boolean[6];
    /** The part style the table style gave the cell, or null. */
    public TablePartStyle _styleProps;
    /** The height the cell's text needs, when known (master units). */
    public Float _neededCellHeight;

    public TableCell(PPTXTable table) {
        super(-3, null);
        _table = table;
        g(false);
    }

    public TableCell(PPTXTable table, Sheet sheet) {
        this(table);
        b(sheet);
    }

    /** A cell made of a text shape of a binary table, with its text, fill and anchor. */
    public TableCell(TextShape shape) {
        super(shape);
        _shapeType = -3;
        g(false);
    }

    public TableCell(TableCell other) {
        super(other);
        _table = other._table;
        _row = other._row;
        _col = other._col;
        _vMerge = other._vMerge;
        _hMerge = other._hMerge;
        _customFill = other._customFill;
        _styleProps = other._styleProps;
        _neededCellHeight = other._neededCellHeight;
        for (int i = 0; i < _borders.length; i++) {
            _borders[i] = other._borders[i] == null ? null : new LineProperties(other._borders[i]);
            _customLine[i] = other._customLine[i];
        }
    }

    public final void a(int row, int col) {
        _row = row;
        _col = col;
    }

    /** Sets a border; custom marks it as the file's own rather than the table style's. */
    public final void a(int border, LineProperties line, boolean custom) {
        _borders[border] = line;
        _customLine[border] = custom;
    }

    /** Takes the text look and margins of another cell (not its text). */
    public final void a(TableCell src) {
        for (short id = 129; id <= 136; id++) {
            a(id, src.c(id));
        }
        if (src._textRun != null && !src._textRun._rtRuns.isEmpty()) {
            getTextRun().a(src._textRun);
        }
    }

    @Override
    public Shape l() {
        return new TableCell(this);
    }

    @Override
    public void a(Graphics graphics, boolean fast) {
        if (!_visible) return;
        ShapePainter.a(this, graphics);
        if (!_suppressTextDraw) TextPainter.a(this, graphics);
        ShapePainter.b(this, graphics);
    }
}
