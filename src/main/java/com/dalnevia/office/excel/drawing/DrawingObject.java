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
}
