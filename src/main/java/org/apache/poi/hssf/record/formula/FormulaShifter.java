package org.apache.poi.hssf.record.formula;

import java.util.ArrayList;

/**
 * Moves the references of formulas when rows or columns are inserted (amount above 0) or deleted
 * (below 0); references to deleted cells become #REF!.
 */
public final class FormulaShifter {

    /** One insertion or deletion: rows or columns, from first, by amount. */
    public static final class Shift {
        public final boolean rows;
        public final int first;
        public final int amount;

        public Shift(boolean rows, int first, int amount) {
            this.rows = rows;
            this.first = first;
            this.amount = amount;
        }
    }

    private final Shift operation;

    public FormulaShifter(boolean rows, int first, int amount) {
        this.operation = new Shift(rows, first, amount);
    }

    /** Moves the references of the tokens; true when any changed. */
    public boolean a(Ptg[] tokens, int row) {
        return apply(operation, tokens);
    }

    /** Applies the operations in order; true when any reference changed. */
    public static boolean a(ArrayList<Shift> operations, Ptg[] tokens) {
        boolean changed = false;
        for (Shift op : operations)
            changed |= apply(op, tokens);
        return changed;
    }

    /** The new position of index, or -1 when it was deleted. */
    private static int move(Shift op, int index) {
        if (index < op.first)
            return index;
        if (op.amount < 0 && index < op.first - op.amount)
            return -1;
        return index + op.amount;
    }

    private static boolean apply(Shift op, Ptg[] tokens) {
        boolean changed = false;
        for (int k = 0; k < tokens.length; k++) {
            Ptg t = tokens[k];
            if (t instanceof Ref3DPtg || t instanceof Area3DPtg)
                continue;
            changed |= move(op, tokens, k);
        }
        return changed;
    }

    /** Moves the reference or area at k of the tokens (a deleted one becomes #REF!); true when it changed. */
    private static boolean move(Shift op, Ptg[] tokens, int k) {
        Ptg t = tokens[k];
        if (t instanceof AreaPtg) {
            AreaPtg area = (AreaPtg) t;
            if (op.rows ? area.wholeColumns() : area.wholeRows())
                return false;
            int from = op.rows ? area.firstRow : area.firstColumn;
            int to = op.rows ? area.lastRow : area.lastColumn;
            int newFrom = move(op, from);
            int newTo = move(op, to);
            if (newFrom < 0 && newTo < 0) {
                tokens[k] = new RefErrorPtg(true);
                tokens[k].ptgClass = t.ptgClass;
                return true;
            }
            if (newFrom < 0)
                newFrom = op.first;
            if (newTo < 0)
                newTo = op.first - 1;
            if (newFrom == from && newTo == to)
                return false;
            if (op.rows) {
                area.firstRow = newFrom;
                area.lastRow = newTo;
            } else {
                area.firstColumn = newFrom;
                area.lastColumn = newTo;
            }
            return true;
        }
        if (t instanceof RefPtg) {
            RefPtg ref = (RefPtg) t;
            int index = op.rows ? ref.row : ref.column;
            int moved = move(op, index);
            if (moved < 0) {
                tokens[k] = new RefErrorPtg(false);
                tokens[k].ptgClass = t.ptgClass;
                return true;
            }
            if (moved == index)
                return false;
            if (op.rows)
                ref.row = moved;
            else
                ref.column = moved;
            return true;
        }
        return false;
    }

    /**
     * Moves the relative references of a copied formula by rows and columns, as pasting it that far from
     * where it was copied does (absolute parts stay; a reference moved off the sheet becomes #REF!).
     * externSheet is the formula's own sheet in the workbook's sheet reference table.
     */
    public static boolean a(org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate formula, short externSheet,
            int rows, int columns) {
        boolean changed = a(formula._formulaRecord.field_8_parsed_expr, rows, columns);
        if (changed)
            formula._formulaRecord._userInput = null;
        return changed;
    }

    /** Moves the relative references of the tokens by rows and columns (see above); true when any moved. */
    public static boolean a(Ptg[] tokens, int rows, int columns) {
        if (tokens == null || rows == 0 && columns == 0)
            return false;
        boolean changed = false;
        for (int k = 0; k < tokens.length; k++) {
            Ptg t = tokens[k];
            if (t instanceof RefPtg) {
                RefPtg ref = (RefPtg) t;
                int row = ref.rowRelative ? ref.row + rows : ref.row;
                int column = ref.columnRelative ? ref.column + columns : ref.column;
                changed |= row != ref.row || column != ref.column;
                if (row < 0 || row > 65535 || column < 0 || column > 255) {
                    tokens[k] = new RefErrorPtg(false);
                    tokens[k].ptgClass = t.ptgClass;
                } else {
                    ref.row = row;
                    ref.column = column;
                }
            } else if (t instanceof AreaPtg) {
                AreaPtg area = (AreaPtg) t;
                boolean rowsMove = !area.wholeColumns(), columnsMove = !area.wholeRows();
                int firstRow = area.firstRowRelative && rowsMove ? area.firstRow + rows : area.firstRow;
                int lastRow = area.lastRowRelative && rowsMove ? area.lastRow + rows : area.lastRow;
                int firstColumn = area.firstColumnRelative && columnsMove ? area.firstColumn + columns : area.firstColumn;
                int lastColumn = area.lastColumnRelative && columnsMove ? area.lastColumn + columns : area.lastColumn;
                changed |= firstRow != area.firstRow || lastRow != area.lastRow
                        || firstColumn != area.firstColumn || lastColumn != area.lastColumn;
                if (Math.min(firstRow, lastRow) < 0 || Math.max(firstRow, lastRow) > 65535
                        || Math.min(firstColumn, lastColumn) < 0 || Math.max(firstColumn, lastColumn) > 255) {
                    tokens[k] = new RefErrorPtg(true);
                    tokens[k].ptgClass = t.ptgClass;
                } else {
                    area.firstRow = firstRow;
                    area.lastRow = lastRow;
                    area.firstColumn = firstColumn;
                    area.lastColumn = lastColumn;
                }
            }
        }
        return changed;
    }

    /**
     * Moves the 3-D references that point at the sheet of the index (sheetIndex) after rows or columns
     * of it moved; true when any changed.
     */
    public static boolean a3D(Shift op, Ptg[] tokens, int sheetIndex, org.apache.poi.hssf.a.InternalWorkbook workbook) {
        boolean changed = false;
        for (int k = 0; k < tokens.length; k++) {
            Ptg t = tokens[k];
            if (t instanceof Ref3DPtg && workbook.sheetOf(((Ref3DPtg) t).externSheet) == sheetIndex
                    || t instanceof Area3DPtg && workbook.sheetOf(((Area3DPtg) t).externSheet) == sheetIndex)
                changed |= move(op, tokens, k);
        }
        return changed;
    }
}
