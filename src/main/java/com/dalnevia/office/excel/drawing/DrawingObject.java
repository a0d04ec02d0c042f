package com.dalnevia.office.excel.drawing;

/**
 * Something drawn over a sheet: its anchor (the cells its corners are in and the offsets within them:
 * columns in 1/1024 and rows in 1/256 of the cell).
 */
public class DrawingObject {
    protected int col1;
    protected int dx1;
    protected int row1;
    protected int dy1;
    protected int col2;
    protected int dx2;
    protected int row2;
    protected int dy2;

    public void setCol1(int col) {
        col1 = col;
    }

    public void setDx1(int dx) {
        dx1 = dx;
    }

    public void setRow1(int row) {
        row1 = row;
    }

    public void setDy1(int dy) {
        dy1 = dy;
    }

    public void setCol2(int col) {
        col2 = col;
    }

    public void setDx2(int dx) {
        dx2 = dx;
    }

    public void setRow2(int row) {
        row2 = row;
    }

    public void setDy2(int dy) {
        dy2 = dy;
    }

    public int getCol1() {
        return col1;
    }

    public int getRow1() {
        return row1;
    }

    public int getCol2() {
        return col2;
    }

    public int getRow2() {
        return row2;
    }

    public int getDx1() {
        return dx1;
    }

    public int getDy1() {
        return dy1;
    }

    public int getDx2() {
        return dx2;
    }

    public int getDy2() {
        return dy2;
    }

    /** Whether the object lies on the sheet itself (not inside a group). */
    public boolean topLevel;
    /** Where the object is, in EMU on the sheet (null when only the anchor tells). */
    protected android.graphics.Rect bounds;
    private final java.util.List<DrawingObject> children = new java.util.ArrayList<>();
    private DrawingObject parent;

    public void setBounds(android.graphics.Rect rect) {
        bounds = rect == null ? null : new android.graphics.Rect(rect);
    }

    public android.graphics.Rect getBounds() {
        return bounds;
    }

    public void setFirstRow(int row) {
        row1 = row;
    }

    public void setFirstColumn(int column) {
        col1 = column;
    }

    public void setLastRow(int row) {
        row2 = row;
    }

    public void setLastColumn(int column) {
        col2 = column;
    }

    /** Sets the offsets of the corners within their cells. */
    public void setOffsets(int firstRowOffset, int firstColumnOffset, int lastRowOffset, int lastColumnOffset) {
        dy1 = firstRowOffset;
        dx1 = firstColumnOffset;
        dy2 = lastRowOffset;
        dx2 = lastColumnOffset;
    }

    /**
     * The anchor's cells were set: the corners are put in order (first cell before last) and the
     * bounds are taken again from the anchor.
     */
    public void refreshAnchor() {
        if (col2 < col1 || (col2 == col1 && dx2 < dx1)) {
            int col = col1, dx = dx1;
            col1 = col2;
            dx1 = dx2;
            col2 = col;
            dx2 = dx;
        }
        if (row2 < row1 || (row2 == row1 && dy2 < dy1)) {
            int row = row1, dy = dy1;
            row1 = row2;
            dy1 = dy2;
            row2 = row;
            dy2 = dy;
        }
        bounds = null;
    }

    /** The objects of a group. */
    public int getChildCount() {
        return children.size();
    }

    public DrawingObject getChild(int index) {
        return children.get(index);
    }

    public void addChild(DrawingObject child) {
        children.add(child);
        child.parent = this;
    }

    /** The object was put on its sheet or into its group. */
    public void onAttached() {
        topLevel = parent == null;
    }

    /** Takes over the anchor and bounds of another object (and its children when deep). */
    public void copyFrom(DrawingObject other, boolean deep) {
        col1 = other.col1;
        dx1 = other.dx1;
        row1 = other.row1;
        dy1 = other.dy1;
        col2 = other.col2;
        dx2 = other.dx2;
        row2 = other.row2;
        dy2 = other.dy2;
        bounds = other.bounds == null ? null : new android.graphics.Rect(other.bounds);
        if (deep)
            for (DrawingObject child : other.children) {
                DrawingObject copy = new DrawingObject();
                copy.copyFrom(child, true);
                addChild(copy);
            }
    }
}
