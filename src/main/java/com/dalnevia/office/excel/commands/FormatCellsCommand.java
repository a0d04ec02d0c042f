/*
 * Applies a cell style, plain or bordered, to one rectangular selection of a sheet and keeps what
 * undo needs: old cell styles, old row styles, old column-info style indexes, row heights from
 * before fitting and an earlier default row height. applyStyle is the core path and
 * applyBorderedStyle runs it first, then paints the outer edges. redo replays whichever path fits
 * the stored _newStyle, and undo walks the saved records back: column-info, then rows, cells and
 * heights. After styling, autoFitRowHeights grows rows to fit qualifying cell text, measured
 * through a weakly held viewer. undo and redo read workbook, which applyStyle sets and release
 * clears, and readState rebuilds a command by running the same apply path.
 */
package com.dalnevia.office.excel.commands;

import android.graphics.Rect;
import android.util.SparseIntArray;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableData.CellTextLayout;
import com.dalnevia.office.excel.tableView.CellDrawable;
import com.dalnevia.office.excel.tableView.GridPainter;
import com.dalnevia.office.excel.tableView.TableSheet;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.UnitConverter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.hssf.a.SheetModel;
import org.apache.poi.hssf.a.InternalWorkbook;
import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.ExtendedFormatRecord;
import org.apache.poi.hssf.record.FontRecord;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.StyleReader;
import org.apache.poi.hssf.usermodel.ColumnStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.FontEdit;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * Undoable style change on a cell selection. It keeps old cell, row and column-info styles plus
 * old row heights for undo. writeState and readState must keep the same field order.
 */
public class FormatCellsCommand extends ExcelUndoCommand {
    /**
     * Result of workbook.a(sheet). redo and undo pass it to workbook.f to get the sheet again, and
     * writeState writes it first.
     */
    int _sheetId = 0;

    /**
     * The loops walk rows a through c and columns b through d. writeState writes them in the order
     * a, c, b, d, and readState reads them back as row from, row to, column from, column to.
     */
    private org.apache.poi.hssf.b.CellRangeAddress _selection;
    /**
     * Passed with the style to every row and cell. Its b value is the minimum row height in
     * autoFitRowHeights. applyBorderedStyle sets it to null, so a bordered command persists no
     * description.
     */
    private FontEdit _description = null;
    /**
     * Held weakly so the command does not keep the viewer alive. Once the viewer is collected,
     * measureRowHeight returns 0 and rows only grow to the minimum height.
     */
    private WeakReference<ExcelViewer> _excelViewerRef = null;

    private void setExcelViewer(ExcelViewer excelViewer) {
        _excelViewerRef = (excelViewer == null) ? null : (new WeakReference<ExcelViewer>(excelViewer));
    }

    private ExcelViewer getExcelViewer() {
        return (_excelViewerRef != null) ? _excelViewerRef.get() : null;
    }

    /**
     * One entry per column-info record that applyStyle touched or added: the record's position and
     * its style index before the change. undo replays them in list order.
     */
    ArrayList<ColumnStyleEntry> _oldColInfoStyles = new ArrayList<>();

    /**
     * Pairs a record position with a prior style index. If styleIndex is -1, undo writes 15
     * instead.
     */
    protected static final class ColumnStyleEntry {
        protected int columnIndex = -1;
        protected int styleIndex = -1;

        protected ColumnStyleEntry(int columnIndex, int styleIndex) {
            this.columnIndex = columnIndex;
            this.styleIndex = styleIndex;
        }
    }

    /**
     * Bit set that undo checks for edge cells: 0x01 for column 0, 0x02 for column 255, 0x04 for
     * row 0, 0x08 for row 65535. applyBorderedStyle ORs in 0x01 or 0x02 when an outer border of a
     * full-row selection changes.
     */
    short _bordersToRestore = 0;

    /**
     * redo and undo dereference workbook, so after release they need it set again.
     */
    @Override
    public final void release() {
        workbook = null;
        // Dropping the saved heights means an undo that runs without a fresh apply restores no row
        // heights.
        _defaultRowHeight = 0;
        _rowHeights = null;
    }

    /**
     * Captures old cell styles, and old row styles for full-row selections, before anything
     * changes. It then applies newStyle with the description to column-info records, then rows,
     * then cells, and finally fits row heights. Rows and cells are created only for plain ranges.
     * For columns-only selections, missing cells are still created, but only in rows that already
     * exist. It also sets workbook, _selection, _description and _newStyle, which redo, undo and
     * writeState read.
     */
    public final void applyStyle(ExcelViewer excelViewer, HSSFCellStyle newStyle, HSSFSheet sheet, org.apache.poi.hssf.b.CellRangeAddress selection, FontEdit description) {
        // Missing rows and cells are created only for a plain cell range
        boolean createMissing = true;
        // Set for full-column selections, then cleared again by the full-row block, so it holds
        // only for columns-only selections. There it makes the cell loop span every selected
        // column and create missing cells.
        boolean entireColumns = false;

        workbook = sheet.m();
        _selection = selection;
        _description = description;

        assert _selection.d();
        assert newStyle != null;

        _sheetId = workbook.a(sheet);

        // Each call replaces the holder, so undo sees the state from just before the latest apply.
        _oldStylesCells = new ItemsListenerHolder();
        _oldStylesCells.storeCellStyles(sheet, _selection);

        if (_selection.isFullRowRange()) {
            _oldStylesRows = new ItemsListenerHolder();
            _oldStylesRows.storeRowStyles(sheet, _selection);
        }

        // If a() is non-negative, the given object is kept as is. Otherwise workbook.b(newStyle)
        // is stored and applied.
        if (newStyle.a() >= 0)
            _newStyle = newStyle;
        else
            _newStyle = workbook.b(newStyle);

        if (_selection.isFullColumnRange()) {
            SheetModel sheetModel = sheet.b;

            if (sheetModel != null) {
                try {
                    // Finds the first column-info record that ends at or after the selection's
                    // first column. iColInfo keeps that position for the walk below, or equals the
                    // count if no record qualifies.
                    int curCol = _selection.b;
                    int iColInfo = 0, cColInfoRecords = sheetModel.getColumnInfoCount();

                    for (iColInfo = 0; iColInfo < cColInfoRecords; ++iColInfo) {
                        ColumnInfoRecord ciRec = sheetModel.getColumnInfo(iColInfo);
                        if (ciRec == null) continue;

                        if (curCol <= ciRec.field_2_last_col) break;
                    }

                    // Walks left to right. Each pass covers curCol up to iNewColEnd: a gap before
                    // the next record, an overlap with a record, or all that remains once no
                    // record is left. Example: one record spanning columns 2..10 and a selection
                    // of 4..6 become 2..3 with the old style, a new 4..6 with the combined style,
                    // and a tail 7..10 with the old style, logging three undo entries.
                    for (; curCol <= _selection.d; ) {
                        int iNewColEnd = _selection.d;

                        if (iColInfo >= cColInfoRecords) {
                            // No more column infos for this column range -- add a new Column Info
                            sheet.a(curCol, iNewColEnd, _newStyle, -1, false);

                            // Store the old style for undo
                            ColumnStyleEntry colStyleEntry = new ColumnStyleEntry(iColInfo, InternalWorkbook.g());
                            // undo does not remove an added record. It only gives it the logged
                            // style index, here the value of InternalWorkbook.g().
                            _oldColInfoStyles.add(colStyleEntry);
                            break;
                        }

                        ColumnInfoRecord ciRec = sheetModel.getColumnInfo(iColInfo);
                        if (curCol < ciRec.field_1_first_col) {
                            // Clips the gap so it ends just before the record starts. For example,
                            // curCol 1, a record starting at 5 and a selection end of 8 give a gap
                            // of 1..4.
                            if (iNewColEnd >= ciRec.field_1_first_col) iNewColEnd = ciRec.field_1_first_col - 1;

                            // Add column info for the gap before this record
                            sheet.a(curCol, iNewColEnd, _newStyle, -1, false);

                            // Store the old style to undo
                            ColumnStyleEntry colStyleEntry = new ColumnStyleEntry(iColInfo, InternalWorkbook.g());
                            _oldColInfoStyles.add(colStyleEntry);

                            // Adjust the column start
                            curCol = iNewColEnd + 1;

                            // Count and index each advance by one for the record just added, so
                            // the next pass reads the position after iColInfo.
                            ++cColInfoRecords;
                            ++iColInfo;

                            continue;
                        }

                        // The record lies wholly before curCol, so move on to the next one.
                        if (curCol > ciRec.field_2_last_col) {
                            ++iColInfo;
                            continue;
                        }

                        // The original last column is kept for the tail check below, because both
                        // branches may shorten the record.
                        int iColInfoLastCol = ciRec.field_2_last_col;
                        iNewColEnd = (iNewColEnd > iColInfoLastCol) ? iColInfoLastCol : iNewColEnd;

                        // The combined style comes from the record's style object if it has one,
                        // else from its index through c(), else it is plain _newStyle. When M() is
                        // 2, the object is cast to ColumnStyle and its a(...) is called, and
                        // newColInfoStyle stays that same object. Otherwise sheet.m().a(...)
                        // returns the style to use.
                        HSSFCellStyle ciRecStyle = ciRec._style;
                        int iColInfoStyleId = ciRec.field_4_xf_index;
                        HSSFCellStyle newColInfoStyle;
                        if (ciRecStyle != null) {
                            newColInfoStyle = ciRecStyle;
                            if (ciRecStyle.M() == 2)
                                ((ColumnStyle) ciRecStyle).a(sheet.m(), _newStyle, _description);
                            else
                                newColInfoStyle = sheet.m().a(ciRecStyle, _newStyle, _description);
                        } else if (iColInfoStyleId >= 0) {
                            newColInfoStyle = sheet.m().a(sheet.m().c((short) iColInfoStyleId), _newStyle, _description);
                        } else {
                            newColInfoStyle = _newStyle;
                        }

                        // A null result from the combining calls falls back to plain _newStyle.
                        if (newColInfoStyle == null) newColInfoStyle = _newStyle;

                        // If the record starts left of curCol, it is cut to end at curCol - 1. A
                        // new record for curCol..iNewColEnd gets the combined style, the old width
                        // and ciRec.e(). Both positions log the old index, and the index skips
                        // past both.
                        if (curCol > ciRec.field_1_first_col) {
                            ciRec.field_2_last_col = curCol - 1;
                            sheet.a(curCol, iNewColEnd, newColInfoStyle, ciRec.field_3_col_width, ciRec.e());

                            curCol = iNewColEnd + 1;

                            // Store the old style for undo
                            ColumnStyleEntry colStyleEntry = new ColumnStyleEntry(iColInfo, iColInfoStyleId);
                            _oldColInfoStyles.add(colStyleEntry);

                            colStyleEntry = new ColumnStyleEntry(iColInfo + 1, iColInfoStyleId);
                            _oldColInfoStyles.add(colStyleEntry);

                            ++cColInfoRecords;
                            iColInfo += 2;
                        } else {
                            // The record starts at curCol, so it is shortened to the overlap and
                            // restyled in place. Its index comes from the combined style's a(),
                            // and _style points at that style.
                            ciRec.field_2_last_col = iNewColEnd;
                            ciRec.a(newColInfoStyle.a());
                            ciRec._style = newColInfoStyle;

                            curCol = iNewColEnd + 1;

                            // Store the old style for undo
                            ColumnStyleEntry colStyleEntry = new ColumnStyleEntry(iColInfo, iColInfoStyleId);
                            _oldColInfoStyles.add(colStyleEntry);

                            ++iColInfo;
                        }

                        // The record ran past the selection end. A tail record from curCol to the
                        // original last column gets the old style index, and the old width if that
                        // is non-negative. It is added through sheet.b.columnInfo.a, and the walk
                        // stops because the selection is used up.
                        if (curCol <= iColInfoLastCol) {
                            // Add new Column Info for the tail of the interval
                            int ciRecColWidth = ciRec.field_3_col_width;
                            if (sheet.b != null) {
                                ColumnInfoRecord newCIRec = new ColumnInfoRecord();

                                newCIRec.field_1_first_col = curCol;
                                newCIRec.field_2_last_col = iColInfoLastCol;
                                if (ciRecColWidth >= 0) newCIRec.field_3_col_width = ciRecColWidth;

                                newCIRec.a(iColInfoStyleId);
                                sheet.b.columnInfo.a(newCIRec);
                            }

                            // Store the old style for undo
                            ColumnStyleEntry colStyleEntry = new ColumnStyleEntry(iColInfo, iColInfoStyleId);
                            _oldColInfoStyles.add(colStyleEntry);

                            break;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }

            // From here on, rows are not created. For full columns, cells come only from rows that
            // already exist.
            entireColumns = true;
            createMissing = false;
        }

        if (_selection.isFullRowRange()) {
            // Rows are created here only while createMissing is still true, meaning full rows that
            // are not also full columns. Otherwise only rows that already exist get the style
            // through row.a.
            for (int rowIdx = _selection.a; rowIdx <= _selection.c; ++rowIdx) {
                HSSFRow row = sheet.d(rowIdx);

                if (createMissing) {
                    if (row == null) row = sheet.c(rowIdx);
                    row.a(_newStyle, _description);
                } else if (row != null) {
                    row.a(_newStyle, _description);
                }
            }

            // After row styling, the cell loop neither creates cells nor extends across columns,
            // and stays within columns the row already reaches.
            createMissing = false;
            entireColumns = false;
        }

        int iSelectionRowEnd = _selection.c;

        // When nothing may be created, rows past sheet.g are skipped. For example, a full-column
        // selection of rows 0..1000 with sheet.g at 40 visits rows 0..40 only.
        if (!createMissing && (iSelectionRowEnd > sheet.g)) iSelectionRowEnd = sheet.g;

        int iSelectionColEnd = _selection.d;
        int iSelectionColStart = _selection.b;

        for (int rowIdx = _selection.a; rowIdx <= iSelectionRowEnd; ++rowIdx) {
            HSSFRow row = sheet.d(rowIdx);
            if ((row == null) && createMissing)
                row = sheet.c(rowIdx);

            if (row == null) continue;

            // iRowColLas becomes the exclusive column end. It is d + 1 when cells may be created,
            // when the row already reaches that far, or for columns-only selections; otherwise it
            // is row.c(). For example, a full-row selection over columns 2..9 on a row whose c()
            // is 5 styles columns 2..4.
            int iRowLastCol = iSelectionColEnd + 1;
            int iRowColLas = row.c();

            if (createMissing || (iRowLastCol <= iRowColLas) || entireColumns)
                iRowColLas = iRowLastCol;

            for (int colIdx = iSelectionColStart; colIdx < iRowColLas; ++colIdx) {
                HSSFCell cellBase = row.b(colIdx);
                if (null == cellBase && (createMissing || entireColumns))
                    cellBase = row.a(colIdx);

                if (cellBase == null) continue;

                // The cell does not get _newStyle directly. It gets what cellBase.a.a returns from
                // the cell's own style m(), the new style and the description.
                cellBase.a(cellBase.a.a(cellBase.m(), _newStyle, _description));
            }
        }

        // A null viewer leaves the earlier reference in place, so redo still measures through the
        // viewer from a previous apply if that viewer is still alive.
        if (null != excelViewer) {
            setExcelViewer(excelViewer);
        }

        // Runs after every style is set, because measureCellHeight reads each cell's style from
        // m().
        autoFitRowHeights(sheet);
    }

    /**
     * Used by redo. Row fitting then depends on the viewer kept from an earlier call.
     */
    public final void applyStyleWithoutViewer(HSSFCellStyle newStyle, HSSFSheet sheet, org.apache.poi.hssf.b.CellRangeAddress selection, FontEdit description) {
        applyStyle(null, newStyle, sheet, selection, description);
    }

    /**
     * Works in two stages. First it runs applyStyle with a copy that carries the inner borders, or
     * with borderedStyle itself for a single cell. Then it sets the outer edges on the selection
     * boundary wherever the two styles differ. Full-column selections skip the edge stage.
     * Afterwards _newStyle is borderedStyle and _description is null, and both redo and writeState
     * use these values. It finishes by invalidating the table view's cells.
     */
    public final void applyBorderedStyle(ExcelViewer excelViewer, org.apache.poi.hssf.usermodel.BorderEdit borderedStyle, HSSFSheet sheet, org.apache.poi.hssf.b.CellRangeAddress selection) {
        //
        // For a multi-cell selection, prepare a new style carrying the inner borders
        //

        org.apache.poi.hssf.usermodel.BorderEdit applyStyle = (selection.b != selection.d) ||
                (selection.a != selection.c) ?
                new org.apache.poi.hssf.usermodel.BorderEdit(sheet.m().p(), selection.a != selection.c, selection.b != selection.d) :
                borderedStyle;

        // The copy takes borderedStyle's settings. When columns differ, R() and S() are also
        // copied into f/g and j/k. When rows differ, P() and Q() are copied into h/i and l/m.
        if (applyStyle != borderedStyle) {
            applyStyle.a(borderedStyle);

            if (selection.b != selection.d) {
                applyStyle.f(borderedStyle.R());
                applyStyle.g(borderedStyle.R());

                applyStyle.j(borderedStyle.S());
                applyStyle.k(borderedStyle.S());
            }

            if (selection.a != selection.c) {
                applyStyle.h(borderedStyle.P());
                applyStyle.i(borderedStyle.P());

                applyStyle.l(borderedStyle.Q());
                applyStyle.m(borderedStyle.Q());
            }
        }

        applyStyle(excelViewer, applyStyle, sheet, selection, null);

        // Overwrites the copy that applyStyle stored. This way writeState persists the original
        // bordered style, and redo comes back through this method.
        _newStyle = borderedStyle;

        applyStyle.c = true;
        applyStyle.d = true;

        // Cleared so that writeState records no description for bordered commands. The row.a calls
        // below receive this null.
        _description = null;

        if (!selection.isFullColumnRange()) {
            if (selection.isFullRowRange()) {
                //
                // Entire rows are selected
                //

                if (StyleReader.k(borderedStyle) != StyleReader.k(applyStyle)) {
                    // Each outer value from k, l, o and p that differs between the two styles is
                    // set over the range through RangeBorders. Changes from k and o set bit 0x01
                    // and changes from l and p set bit 0x02, for undo.
                    org.apache.poi.hssf.usermodel.a.RangeBorders.a(StyleReader.k(borderedStyle), selection, sheet, sheet.m());
                    _bordersToRestore |= 0x01;
                }

                if (StyleReader.l(borderedStyle) != StyleReader.l(applyStyle)) {
                    org.apache.poi.hssf.usermodel.a.RangeBorders.c(StyleReader.l(borderedStyle), selection, sheet, sheet.m());
                    _bordersToRestore |= 0x02;
                }

                if (StyleReader.o(borderedStyle) != StyleReader.o(applyStyle)) {
                    org.apache.poi.hssf.usermodel.a.RangeBorders.b(StyleReader.o(borderedStyle), selection, sheet, sheet.m());
                    _bordersToRestore |= 0x01;
                }

                if (StyleReader.p(borderedStyle) != StyleReader.p(applyStyle)) {
                    org.apache.poi.hssf.usermodel.a.RangeBorders.d(StyleReader.p(borderedStyle), selection, sheet, sheet.m());
                    _bordersToRestore |= 0x02;
                }

                // If the top border or its colour (m, q) differs, the first selected row is given
                // borderedStyle through row.a, and is created if missing. The same applies to the
                // last row for the bottom values n and r.
                if ((StyleReader.m(borderedStyle) != StyleReader.m(applyStyle)) ||
                        (StyleReader.q(borderedStyle) != StyleReader.q(applyStyle))) {
                    HSSFRow row = sheet.d(selection.a);
                    if (null == row)
                        row = sheet.c(selection.a);
                    row.a(borderedStyle, _description);
                }

                if ((StyleReader.n(borderedStyle) != StyleReader.n(applyStyle)) ||
                        (StyleReader.r(borderedStyle) != StyleReader.r(applyStyle))) {
                    HSSFRow row = sheet.d(selection.c);
                    if (null == row)
                        row = sheet.c(selection.c);
                    row.a(borderedStyle, _description);
                }
            } else {
                //
                // A cell range is selected
                //

                if (StyleReader.k(borderedStyle) != StyleReader.k(applyStyle))
                    org.apache.poi.hssf.usermodel.a.RangeBorders.a(StyleReader.k(borderedStyle), selection, sheet, sheet.m());

                if (StyleReader.l(borderedStyle) != StyleReader.l(applyStyle))
                    org.apache.poi.hssf.usermodel.a.RangeBorders.c(StyleReader.l(borderedStyle), selection, sheet, sheet.m());

                // For a plain range no undo bits are set. Top and bottom values go cell by cell
                // along the first or last row through BorderSetter, which takes a property name
                // and a value, for each column b..d.
                if (StyleReader.m(borderedStyle) != StyleReader.m(applyStyle)) {
                    org.apache.poi.hssf.usermodel.a.RangeBorders.BorderSetter borderSetter = new org.apache.poi.hssf.usermodel.a.RangeBorders.BorderSetter(
                            sheet.m(), "borderTop", StyleReader.m(borderedStyle));
                    HSSFRow row = org.apache.poi.hssf.usermodel.a.SheetRows.a(selection.a, sheet);
                    for (int colIdx = selection.b; colIdx <= selection.d; ++colIdx)
                        borderSetter.a(row, colIdx);
                }

                if (StyleReader.n(borderedStyle) != StyleReader.n(applyStyle)) {
                    org.apache.poi.hssf.usermodel.a.RangeBorders.BorderSetter borderSetter = new org.apache.poi.hssf.usermodel.a.RangeBorders.BorderSetter(
                            sheet.m(), "borderBottom", StyleReader.n(borderedStyle));
                    HSSFRow row = org.apache.poi.hssf.usermodel.a.SheetRows.a(selection.c, sheet);
                    for (int colIdx = selection.b; colIdx <= selection.d; ++colIdx)
                        borderSetter.a(row, colIdx);
                }

                if (StyleReader.o(borderedStyle) != StyleReader.o(applyStyle))
                    org.apache.poi.hssf.usermodel.a.RangeBorders.b(StyleReader.o(borderedStyle), selection, sheet, sheet.m());

                if (StyleReader.p(borderedStyle) != StyleReader.p(applyStyle))
                    org.apache.poi.hssf.usermodel.a.RangeBorders.d(StyleReader.p(borderedStyle), selection, sheet, sheet.m());

                if (StyleReader.q(borderedStyle) != StyleReader.q(applyStyle)) {
                    org.apache.poi.hssf.usermodel.a.RangeBorders.BorderSetter borderSetter = new org.apache.poi.hssf.usermodel.a.RangeBorders.BorderSetter(
                            sheet.m(), "topBorderColor", StyleReader.q(borderedStyle));
                    HSSFRow row = org.apache.poi.hssf.usermodel.a.SheetRows.a(selection.a, sheet);
                    for (int colIdx = selection.b; colIdx <= selection.d; ++colIdx)
                        borderSetter.a(row, colIdx);
                }

                if (StyleReader.r(borderedStyle) != StyleReader.r(applyStyle)) {
                    org.apache.poi.hssf.usermodel.a.RangeBorders.BorderSetter borderSetter = new org.apache.poi.hssf.usermodel.a.RangeBorders.BorderSetter(
                            sheet.m(), "bottomBorderColor", StyleReader.r(borderedStyle));
                    HSSFRow row = org.apache.poi.hssf.usermodel.a.SheetRows.a(selection.c, sheet);
                    for (int colIdx = selection.b; colIdx <= selection.d; ++colIdx)
                        borderSetter.a(row, colIdx);
                }
            }
        }

        // If no viewer is passed, as in redo, the stored one is used. If it is gone or has no
        // table view, nothing is repainted.
        if (excelViewer != null) {
            setExcelViewer(excelViewer);
        } else {
            excelViewer = getExcelViewer();

            if (null == excelViewer) return;
        }

        TableView tableView = excelViewer.getTableView();

        if (null == tableView) return;

        tableView.invalidateCells();
    }

    /**
     * Set by applyStyle from sheet.m() and cleared by release. redo and undo dereference it
     * without a null check.
     */
    private transient HSSFWorkbook workbook;

    @Override
    public final void redo() {
        // _sheetId and _selection come from the last apply, either direct or through readState.
        HSSFSheet sheet = workbook.f(_sheetId);

        // A BorderEdit in _newStyle can only come from applyBorderedStyle, so it takes that path.
        // Any other style takes the plain path with the stored description.
        if (_newStyle instanceof org.apache.poi.hssf.usermodel.BorderEdit)
            applyBorderedStyle(null, (org.apache.poi.hssf.usermodel.BorderEdit) _newStyle, sheet, _selection);
        else
            applyStyleWithoutViewer(_newStyle, sheet, _selection, _description);
    }

    /**
     * Old per-cell styles, captured before applyStyle changes anything. undo consumes them through
     * isDone, current and moveNext.
     */
    ItemsListenerHolder _oldStylesCells;
    /**
     * Old row styles, filled only for full-row selections. null until such an apply runs.
     */
    ItemsListenerHolder _oldStylesRows;

    /**
     * The style that redo reapplies and writeState persists: either the resolved plain style, or
     * the original BorderEdit after applyBorderedStyle.
     */
    HSSFCellStyle _newStyle;

    @Override
    public final void undo() {
        // Column-info records added by the apply are kept. They only get their logged style index
        // back, while rows and cells get their saved indexes.
        HSSFSheet sheet = workbook.f(_sheetId);

        SheetModel sheetModel = sheet.b;
        int iWorkingRowIdx = -1;
        HSSFRow workingRow = null;

        if (sheetModel != null && _oldColInfoStyles.size() > 0) {
            try {
                int iOldStylesCount = _oldColInfoStyles.size();
                for (int iEntry = 0; iEntry < iOldStylesCount; ++iEntry) {
                    ColumnStyleEntry colStyleEntry = _oldColInfoStyles.get(iEntry);
                    if (null == colStyleEntry) continue;

                    // Entries are looked up by their stored position, and a null record at that
                    // position is skipped.
                    ColumnInfoRecord ciRec = sheetModel.getColumnInfo(colStyleEntry.columnIndex);

                    if (ciRec == null) {
                        continue;
                    }

                    if (-1 != colStyleEntry.styleIndex) {
                        ciRec.a(colStyleEntry.styleIndex);
                        // Clearing _style makes a later applyStyle derive the style from the
                        // record's index again, not from the combined object.
                        ciRec._style = null;
                    } else {
                        // Entries logged with -1 get style index 15.
                        ciRec.a(15);
                        ciRec._style = null;
                    }
                }

            } catch (Throwable ignored) {
            }
        }

        boolean entireCol = _selection.isFullColumnRange();
        boolean entireRow = _selection.isFullRowRange();

        int iMaxRowPos = 0;
        if (entireCol) iMaxRowPos = sheet.g;

        if (_oldStylesRows != null) {
            while (!_oldStylesRows.isDone()) {
                ItemsListenerHolder.StyleEntry itemProperty = _oldStylesRows.current();
                HSSFRow row = sheet.d(itemProperty.row);

                if (row != null) {
                    // A negative saved index goes to row.b(false) instead of a style index.
                    if (itemProperty.styleIndex >= 0)
                        row.b(itemProperty.styleIndex);
                    else
                        row.b(false);
                }

                // For full columns, the holder advances with the selection's first column and
                // sheet.g as its bounds, not with the plain moveNext.
                if (!entireCol) {
                    _oldStylesRows.moveNext();
                } else {
                    _oldStylesRows.moveNext(_selection.b, iMaxRowPos);
                }
            }
        }

        int iMaxColPos = 0;

        while (!_oldStylesCells.isDone()) {
            ItemsListenerHolder.StyleEntry itemProperty = _oldStylesCells.current();

            //
            // Restore cells on changed borders, cells with an own style, or all when nothing else holds the style
            //
            boolean bRestoreToDo =
                ((itemProperty.col == 0) && ((_bordersToRestore & 0x01) != 0)) ||
                ((itemProperty.col == 255) && ((_bordersToRestore & 0x02) != 0)) ||
                ((itemProperty.row == 0) && ((_bordersToRestore & 0x04) != 0)) ||
                ((itemProperty.row == 65535) && ((_bordersToRestore & 0x08) != 0)) ||
                ((_oldStylesRows == null) && (_oldColInfoStyles.size() <= 0)) ||
                (itemProperty.styleIndex >= 0);

            // For full rows, the row is looked up even when nothing is restored, because
            // iMaxColPos below needs it. The lookup is reused while consecutive entries share a
            // row.
            if (bRestoreToDo || entireRow) {
                if (iWorkingRowIdx != itemProperty.row) {
                    workingRow = sheet.d(itemProperty.row);
                    iWorkingRowIdx = itemProperty.row;
                }

                if (bRestoreToDo) {
                    if (workingRow != null) {
                        HSSFCell cell = workingRow.b(itemProperty.col);

                        if (cell != null) {
                            // Cells with no recorded style get InternalWorkbook.g().
                            if (itemProperty.styleIndex >= 0)
                                cell.a(itemProperty.styleIndex);
                            else
                                cell.a(InternalWorkbook.g());
                        }
                    }
                }
            }

            // iMaxColPos is the current row's c() minus one, or 0 if there is no row. It bounds
            // the holder's next step along with the last row: sheet.g for full columns, otherwise
            // the selection's last row.
            if (entireRow)
                iMaxColPos = workingRow != null ? workingRow.c() - 1 : 0;

            if (!entireRow)
                _oldStylesCells.moveNext();
            else if (entireCol)
                _oldStylesCells.moveNext(iMaxColPos, iMaxRowPos);
            else
                _oldStylesCells.moveNext(iMaxColPos, _selection.c);
        }

        if (null == sheet) return;

        if (null == _selection) return;

        // Restore default row height

        boolean bRequestRepaint = false;

        int iRowIdx;

        try {
            // The default row height is restored only for isFullColumnRange() selections, and only if fitting
            // raised it. Rows with g() set and saved heights of 0 or less are left alone.
            if (_defaultRowHeight > 0 && _selection.isFullColumnRange()) {
                sheet.a(_defaultRowHeight);
                bRequestRepaint = Boolean.TRUE;
            }

            if (_rowHeights != null) {
                int iElementCount = _rowHeights.size();

                // Heights saved by autoFitRowHeights are written back, and the row's custom-height
                // flag is cleared again.
                for (int iEl = 0; iEl < iElementCount; ++iEl) {
                    iRowIdx = _rowHeights.keyAt(iEl);

                    short rowHeight = (short) _rowHeights.valueAt(iEl);
                    if (rowHeight > 0) {
                        HSSFRow row = sheet.d(iRowIdx);
                        if (row != null && !row.g()) {
                            row.a(rowHeight);
                            row.b.customHeight(false);
                            bRequestRepaint = Boolean.TRUE;
                        }
                    }
                }
            }

            // workbook.l() runs only if a default or row height actually changed.
            if (bRequestRepaint && workbook != null) workbook.l();

        } catch (Throwable ignored) {
        }

    }

    @Override
    public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile randomAccessFile) throws IOException {
        // Reads the fields in the same order writeState wrote them, then runs applyBorderedStyle
        // or applyStyle on the rebuilt style. Undo records are therefore captured again from the
        // sheet as it is now.
        int iSheetId = randomAccessFile.readInt();
        int iRowIdxFrom = randomAccessFile.readInt();
        int iRowIdxTo = randomAccessFile.readInt();
        int iColIdxFrom = randomAccessFile.readInt();
        int iColIdxTo = randomAccessFile.readInt();

        HSSFSheet sheet = workbook.f(iSheetId);

        //
        // Read the XF record
        //

        ExtendedFormatRecord newStyle = null;
        HSSFCellStyle _newStyle = null;

        {
            byte[] xfRecordBytes = null;
            // A zero length means writeState had no XF view. newStyle then stays null, and
            // workbook.p() supplies the style below.
            int iBytes = randomAccessFile.readInt();

            if (iBytes > 0) {
                xfRecordBytes = new byte[iBytes];

                try {
                    // If the read or the parse throws, newStyle stays null.
                    randomAccessFile.read(xfRecordBytes, 0, iBytes);
                    newStyle = new ExtendedFormatRecord(xfRecordBytes);
                } catch (Throwable ignored) {
                }
            }
        }

        //
        // Extract Font
        //

        {
            byte[] fontRecordBytes = null;
            FontRecord fontRecord = null;

            // A usable font record is added through workbook.a(fontRecord, true), and the returned
            // index replaces the XF's font index. If there is no usable font, the XF gets c(false)
            // and font index 0.
            int iBytes = randomAccessFile.readInt();

            if (iBytes > 0) {
                fontRecordBytes = new byte[iBytes];
                try {
                    randomAccessFile.read(fontRecordBytes, 0, iBytes);
                    fontRecord = new FontRecord(fontRecordBytes);
                    fontRecord.a(workbook);
                } catch (Throwable ignored) {
                }

                if (null != fontRecord) {
                    int fontIdx = workbook.a(fontRecord, true);

                    if (null != newStyle)
                        newStyle.field_1_font_index = (short) fontIdx;
                } else {
                    if (null != newStyle) {
                        newStyle.c(false);
                        newStyle.field_1_font_index = 0;
                    }
                }
            } else {
                if (null != newStyle) {
                    newStyle.c(false);
                    newStyle.field_1_font_index = 0;
                }
            }
        }

        {

            // The int is only tested for > 0, because readUTF reads its own length prefix. The
            // string is passed to workbook.j.a().a to get the format index. If no string was read,
            // the XF gets b(false) and format index 0.
            int iBytes = randomAccessFile.readInt();

            if (iBytes > 0) {
                String xfStr = null;

                try {
                    xfStr = randomAccessFile.readUTF();
                } catch (Throwable ignored) {
                }

                if (null != xfStr) {
                    short xfIdx = workbook.j.a().a(xfStr);
                    if (null != newStyle)
                        newStyle.field_2_format_index = xfIdx;
                } else {
                    if (null != newStyle) {
                        newStyle.b(false);
                        newStyle.field_2_format_index = 0;
                    }
                }
            } else {
                if (null != newStyle) {
                    newStyle.b(false);
                    newStyle.field_2_format_index = 0;
                }
            }
        }

        // With a parsed XF, the style comes from workbook.a(newStyle). Without one, it comes from
        // workbook.p().
        if (null != newStyle) _newStyle = workbook.a(newStyle);
        else _newStyle = workbook.p();

        HSSFCellStyle retStyle = _newStyle;

        // Get the style type
        byte bStyleType = randomAccessFile.readByte();

        org.apache.poi.hssf.usermodel.BorderEdit borderedStyle = null;
        org.apache.poi.hssf.usermodel.AlignmentEdit plainStyle = null;

        // Byte 1 marks a bordered style and 2 an AlignmentEdit, matching what writeState writes.
        // Any other byte keeps retStyle as it is.
        boolean bBorderedStyle = bStyleType == 1;

        if (bBorderedStyle) {
            boolean bHBorder = randomAccessFile.readBoolean();
            boolean bVBorder = randomAccessFile.readBoolean();

            borderedStyle = new org.apache.poi.hssf.usermodel.BorderEdit(retStyle, bHBorder, bVBorder);

            // Two ints follow each flag only when that flag is set, in the same order in which
            // writeState wrote P, Q and then R, S.
            if (bHBorder) {
                borderedStyle.p((short) randomAccessFile.readInt());
                borderedStyle.q((short) randomAccessFile.readInt());
            }

            if (bVBorder) {
                borderedStyle.r((short) randomAccessFile.readInt());
                borderedStyle.s((short) randomAccessFile.readInt());
            }
        } else if (bStyleType == 2) {
            plainStyle = new org.apache.poi.hssf.usermodel.AlignmentEdit(retStyle);
            plainStyle.a = randomAccessFile.readBoolean();
            plainStyle.b = randomAccessFile.readBoolean();
        }

        // Read the format description

        FontEdit descriptor = null;

        // Field order must match writeState's description block. Any failed read discards the
        // whole description.
        boolean isDescriptorPresent = randomAccessFile.readBoolean();

        if (isDescriptorPresent) {
            try {
                descriptor = new FontEdit();
                descriptor.a = randomAccessFile.readBoolean();
                descriptor.b = randomAccessFile.readShort();
                descriptor.c = randomAccessFile.readBoolean();
                descriptor.d = randomAccessFile.readBoolean();
                descriptor.e = randomAccessFile.readBoolean();
                descriptor.f = randomAccessFile.readBoolean();
                descriptor.g = randomAccessFile.readBoolean();
                descriptor.h = randomAccessFile.readInt();
                descriptor.i = randomAccessFile.readBoolean();
                descriptor.j = randomAccessFile.readShort();
                descriptor.k = randomAccessFile.readBoolean();
                descriptor.l = randomAccessFile.readShort();
                descriptor.m = randomAccessFile.readBoolean();
                descriptor.n = randomAccessFile.readByte();
                descriptor.o = randomAccessFile.readBoolean();

                descriptor.q = false;
                descriptor.p = "";

                descriptor.q = randomAccessFile.readBoolean();

                descriptor.p = randomAccessFile.readUTF();

            } catch (Throwable ignored) {
                descriptor = null;
            }
        }

        org.apache.poi.hssf.b.CellRangeAddress selection = new org.apache.poi.hssf.b.CellRangeAddress(iRowIdxFrom, iRowIdxTo, iColIdxFrom, iColIdxTo);

        // Replaying the apply sets workbook, _sheetId, _newStyle and the undo records. A
        // description read for a bordered command is not passed on.
        if (bBorderedStyle)
            applyBorderedStyle(excelViewer, borderedStyle, sheet, selection);
        else
            applyStyle(excelViewer, retStyle, sheet, selection, descriptor);
    }

    @Override
    public final void writeState(RandomAccessFile randomAccessFile) throws IOException {
        // Stream layout: sheet id; selection bounds a, c, b, d; XF block; font block; format
        // block; style-type byte with border or alignment data; description block. Each of the
        // three record blocks starts with an int, where 0 means absent.
        randomAccessFile.writeInt(_sheetId);
        randomAccessFile.writeInt(_selection.a);
        randomAccessFile.writeInt(_selection.c);
        randomAccessFile.writeInt(_selection.b);
        randomAccessFile.writeInt(_selection.d);

        ExtendedFormatRecord xfView = _newStyle.G();
        if (null != xfView) {
            // The buffer is written at full length even if serializing into it throws, so the
            // stream stays aligned with the length just written.
            int iBytes = xfView.b();

            randomAccessFile.writeInt(iBytes);

            byte[] bXf = new byte[iBytes];
            try {
                xfView.a(0, bXf, workbook.j);
            } catch (Throwable ignored) {
            }
            randomAccessFile.write(bXf);

            try {
                // The font is written only when _newStyle.g() is true and workbook.b finds the
                // record. In every other case 0 is written, and readState then clears the XF's
                // font part.
                if (_newStyle.g()) {
                    short iFontIdx = xfView.field_1_font_index;
                    FontRecord fontRecord = workbook.b(iFontIdx);

                    if (null != fontRecord) {
                        iBytes = fontRecord.b();
                        randomAccessFile.writeInt(iBytes);

                        byte[] bFont = new byte[iBytes];
                        try {
                            fontRecord.a(0, bFont, workbook.j);
                        } catch (Throwable ignored) {
                        }
                        randomAccessFile.write(bFont);
                    } else {
                        randomAccessFile.writeInt(0);
                    }
                } else {
                    randomAccessFile.writeInt(0);
                }
            } catch (Throwable ignored) {
                randomAccessFile.writeInt(0);
            }

            try {
                // The format string is written only when _newStyle.e() is true. The int before it
                // is the string's char count, which readState only tests for > 0.
                if (_newStyle.e()) {
                    short iFmtIdx = xfView.field_2_format_index;
                    String fmtStr = workbook.j.a().a(iFmtIdx);

                    if (null != fmtStr) {
                        randomAccessFile.writeInt(fmtStr.length());
                        randomAccessFile.writeUTF(fmtStr);
                    } else {
                        randomAccessFile.writeInt(0);
                    }
                } else {
                    randomAccessFile.writeInt(0);
                }
            } catch (Throwable ignored) {
                randomAccessFile.writeInt(0);
            }
        } else {
            // Without an XF view, three zero lengths keep readState's three block reads aligned.
            randomAccessFile.writeInt(0);
            randomAccessFile.writeInt(0);
            randomAccessFile.writeInt(0);
        }

        //
        // Write the bordered or plain style part
        //

        if (_newStyle instanceof org.apache.poi.hssf.usermodel.BorderEdit) {
            randomAccessFile.writeByte(1);

            org.apache.poi.hssf.usermodel.BorderEdit borderedStyle = (org.apache.poi.hssf.usermodel.BorderEdit) _newStyle;

            randomAccessFile.writeBoolean(borderedStyle.a);
            randomAccessFile.writeBoolean(borderedStyle.b);

            // The flag booleans come first, so readState knows which border int pairs follow.
            if (borderedStyle.a) {
                randomAccessFile.writeInt(borderedStyle.P());
                randomAccessFile.writeInt(borderedStyle.Q());
            }

            if (borderedStyle.b) {
                randomAccessFile.writeInt(borderedStyle.R());
                randomAccessFile.writeInt(borderedStyle.S());
            }
        } else if (_newStyle instanceof org.apache.poi.hssf.usermodel.AlignmentEdit) {
            randomAccessFile.writeByte(2);

            org.apache.poi.hssf.usermodel.AlignmentEdit plainStyle = (org.apache.poi.hssf.usermodel.AlignmentEdit) _newStyle;

            randomAccessFile.writeBoolean(plainStyle.a);
            randomAccessFile.writeBoolean(plainStyle.b);
        } else {
            randomAccessFile.writeByte(0);
        }

        if (_description != null) {
            randomAccessFile.writeBoolean(true);

            randomAccessFile.writeBoolean(_description.a);
            randomAccessFile.writeShort(_description.b);
            randomAccessFile.writeBoolean(_description.c);
            randomAccessFile.writeBoolean(_description.d);
            randomAccessFile.writeBoolean(_description.e);
            randomAccessFile.writeBoolean(_description.f);
            randomAccessFile.writeBoolean(_description.g);
            randomAccessFile.writeInt(_description.h);
            randomAccessFile.writeBoolean(_description.i);
            randomAccessFile.writeShort(_description.j);
            randomAccessFile.writeBoolean(_description.k);
            randomAccessFile.writeShort(_description.l);
            randomAccessFile.writeBoolean(_description.m);
            randomAccessFile.writeByte(_description.n);
            randomAccessFile.writeBoolean(_description.o);

            // writeUTF rejects null, so a missing p is replaced with an empty string and q is
            // cleared. This changes _description itself.
            if (_description.p == null) {
                _description.q = false;
                _description.p = "";
            }

            randomAccessFile.writeBoolean(_description.q);
            randomAccessFile.writeUTF(_description.p);
        } else {
            randomAccessFile.writeBoolean(false);
        }
    }

    @Override
    public final int getCommandId() {
        return 7;
    }

    /**
     * The sheet's default row height from before a full-column fit raised it. 0 when the fit did
     * not raise it.
     */
    private short _defaultRowHeight = 0;
    /**
     * Maps a row index to that row's height before fitting, only for rows that fitting made
     * taller.
     */
    private SparseIntArray _rowHeights = null;

    /**
     * Returns the wrapped text height of one cell in twips, or 0 when the cell does not qualify or
     * cannot be laid out. The text is laid out at the column's pixel width including the gap, and
     * its height is scaled by zoom and rounded. It is then converted using the zoom as a percent:
     * 40 px at zoom 1.5 gives 60.5, truncated to 60 px, converted at 150. Results are clamped to
     * 0..Short.MAX_VALUE.
     */
    private static short measureCellHeight(TableView tableView, TableSheet tableSheet, GridPainter tableTheme, UnitConverter unitConverter, Rect outTextRect, Rect outMarginRect, float fDefCharWidthInPixels, float fZoom, HSSFRow row, int iRowIdx, HSSFCell cellValue, int iColIdx)
    {
        boolean bJustify;

        if (cellValue != null) {
            HSSFCellStyle xfView = cellValue.m();

            // Cells with a non-null b() never qualify. With StyleReader.g(xfView), only type 1 qualifies,
            // with formulas judged by o(). Otherwise alignment values 5 and 7 qualify.
            if (cellValue.b() != null)
                bJustify = false;
            else {
                if (StyleReader.g(xfView)) {
                    int cellType = cellValue.c;

                    // A formula cell is judged by its cached result type
                    if (cellType == 2)
                        cellType = cellValue.o();

                    bJustify = (cellType == 1);
                } else {
                    short justValue = StyleReader.f(xfView);
                    bJustify = ((justValue == 5) || (justValue == 7));
                }
            }
        } else
            bJustify = false;

        if (!bJustify) return 0;

        // A zero or negative column width gives 0 instead of a layout into an empty rect.
        int cellWidthInPixels = tableView.getColumnWidthIncludingGap(iColIdx);

        if (cellWidthInPixels <= 0) return 0;

        CellDrawable cellDrawable = tableSheet.getCellDrawable(row, iRowIdx, iColIdx, unitConverter, fDefCharWidthInPixels);

        // Only a CellTextLayout carries a textLayout whose height can be read. Any other drawable
        // gives 0.
        if (!(cellDrawable instanceof CellTextLayout)) return 0;

        CellTextLayout cellTextLayout = (CellTextLayout) cellDrawable;

        // The rect's height is 0, so layout gets only the width. The measured result comes from
        // textLayout.getHeight().
        outTextRect.set(0, 0, cellWidthInPixels, 0);

        cellTextLayout.layout(outTextRect, fZoom, outMarginRect, true);

        int textHeightInPixels = (int) (cellTextLayout.textLayout.getHeight() * fZoom + 0.5f);

        int textHeightInTwips = unitConverter.pixelsToTwips(textHeightInPixels, (int)(fZoom * 100f));

        if (textHeightInTwips < 0) return 0;

        if (textHeightInTwips > Short.MAX_VALUE) return Short.MAX_VALUE;

        return (short) textHeightInTwips;
    }

    /**
     * Returns the largest measureCellHeight over every cell that row.f() yields, each measured at
     * its own column index q(). An empty row gives 0.
     */
    private short measureRowCellsHeight(TableView tableView, TableSheet tableSheet, GridPainter tableTheme, UnitConverter unitConverter, Rect outTextRect, Rect outMarginRect, float fDefCharWidthInPixels, float fZoom, HSSFRow row, int iRowIdx) {
        short rowHeight = 0, rowHeightTemp;

        Iterator<HSSFCell> iterator = row.f();

        while(iterator.hasNext()) {
            HSSFCell cellValue = iterator.next();

            if (cellValue == null) continue;

            rowHeightTemp = measureCellHeight(tableView, tableSheet, tableTheme, unitConverter, outTextRect, outMarginRect, fDefCharWidthInPixels, fZoom, row, iRowIdx, cellValue, cellValue.q());

            if (rowHeight < rowHeightTemp) rowHeight = rowHeightTemp;
        }

        return rowHeight;
    }

    /**
     * Gathers the view objects that measuring needs. If any is missing or anything throws, it
     * returns 0, and the row then only grows to the minimum height.
     */
    private short measureRowHeight(HSSFRow row, int iRowIdx) {
        try {
            ExcelViewer excelViewer = getExcelViewer();

            if (null == excelViewer) return 0;

            TableView tableView = excelViewer.getTableView();

            if (null == tableView) return 0;

            TableSheet tableSheet = tableView.getTableSheet();

            if (null == tableSheet) return 0;

            GridPainter tableTheme = tableView.getTableTheme();

            if (null == tableTheme) return 0;

            UnitConverter unitConverter = tableView.getUnitConverter();

            if (null == unitConverter) return 0;

            // The view's backRect and visibleRect2 are used as scratch rects when present.
            // backRect is overwritten by outTextRect.set, and visibleRect2 is handed to layout.
            Rect outTextRect = (tableView.backRect != null) ? tableView.backRect : new Rect();
            Rect outMarginRect = (tableView.visibleRect2 != null) ? tableView.visibleRect2 : new Rect();

            float fDefCharWidthInPixels = tableView.getDefaultCharWidthInPixels();
            float fZoom = tableView.getZoom();

            // isFullRowRange() selections measure every cell of the row. Otherwise only columns b..min(d,
            // row.c()) are measured.
            if (_selection.isFullRowRange()) {
                return measureRowCellsHeight(tableView, tableSheet, tableTheme, unitConverter,
                        outTextRect, outMarginRect, fDefCharWidthInPixels, fZoom, row, iRowIdx);
            } else {
                short rowHeight = 0, rowHeightTemp;
                int iColIdx = _selection.b;
                int endIdx = _selection.d;

                int nEnd = row.c();
                if (endIdx > nEnd) endIdx = nEnd;

                while(iColIdx <= endIdx) {
                    HSSFCell cellValue = row.b(iColIdx);

                    if (cellValue != null) {
                        rowHeightTemp = measureCellHeight(tableView, tableSheet, tableTheme, unitConverter,
                                outTextRect, outMarginRect, fDefCharWidthInPixels, fZoom, row, iRowIdx, cellValue, iColIdx);

                        if (rowHeight < rowHeightTemp) rowHeight = rowHeightTemp;
                    }

                    ++iColIdx;
                }

                return rowHeight;
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Rows never shrink, and rows whose g() is true are left alone. Each row's target is
     * max(measured height, description b). For full columns, every existing row is checked, and
     * the sheet default is raised to the minimum when it was lower, keeping the old default.
     * Otherwise rows a..min(c, sheet.g) are checked and missing ones are created. Example: minimum
     * 300, default 255, a row at 255 measuring 420. The default becomes 300, the row becomes 420,
     * and 255 is saved for both.
     */
    private void autoFitRowHeights(HSSFSheet sheet) {
        if (null == sheet) return;

        if (null == _selection) return;

        //
        // Grow row heights to fit the wrapped text, remembering the old heights for undo
        //

        try {
            // Heights saved by an earlier apply are discarded, so undo restores only the latest
            // fit.
            if (_rowHeights != null) _rowHeights.clear();

            short rowHeightMin = (_description != null) ? _description.b : 0;

            boolean bRequestRepaint = false;

            HSSFRow row;
            short rowHeightTemp, rowOldHeight;

            // Reset so that undo restores a default only when this fit raised it.
            _defaultRowHeight = 0;

            if (_selection.isFullColumnRange()) {
                short rowHeightDefault = sheet.b.getDefaultRowHeight();

                if (rowHeightMin > rowHeightDefault) {
                    _defaultRowHeight = rowHeightDefault;
                    sheet.a(rowHeightMin);
                }

                for(Iterator<HSSFRow> iterator = sheet.i(); iterator.hasNext(); ) {
                    row = iterator.next();

                    // Null rows and rows whose g() is true are skipped. undo leaves g() rows alone
                    // as well.
                    if (row == null || row.g()) continue;

                    int rowHeightIdx = row.a;

                    rowHeightTemp = measureRowHeight(row, rowHeightIdx);

                    if (rowHeightTemp < rowHeightMin) rowHeightTemp = rowHeightMin;

                    rowOldHeight = row.d();

                    if (rowOldHeight < rowHeightTemp) {
                        if (null == _rowHeights)
                            _rowHeights = new SparseIntArray();

                        _rowHeights.put(rowHeightIdx, rowOldHeight);

                        row.a(rowHeightTemp);
                        row.b.customHeight(false);
                    }
                }

                // For full columns, workbook.l() runs before returning even when no row changed.
                workbook.l();
                return;
            }

            int rowStart = _selection.a;
            int nRowsCount = _selection.c;

            if (nRowsCount > sheet.g) nRowsCount = sheet.g;

            for(int rowHeightIdx = rowStart; rowHeightIdx <= nRowsCount; ++rowHeightIdx) {
                row = sheet.d(rowHeightIdx);

                // Missing rows are created so they can be measured and given at least the minimum
                // height.
                if (null == row) row = sheet.c(rowHeightIdx);

                if (row.g()) continue;

                rowHeightTemp = measureRowHeight(row, rowHeightIdx);

                if (rowHeightTemp < rowHeightMin) rowHeightTemp = rowHeightMin;

                rowOldHeight = row.d();

                if (rowOldHeight < rowHeightTemp) {
                    if (null == _rowHeights)
                        _rowHeights = new SparseIntArray();

                    // Rows arrive in ascending index order after the clear above, so append keeps
                    // the array sorted without searching.
                    _rowHeights.append(rowHeightIdx, rowOldHeight);
                    row.a(rowHeightTemp);
                    // a fitted height follows the text: the row keeps no height of its own
                    row.b.customHeight(false);
                    bRequestRepaint = Boolean.TRUE;
                }
            }

            if (bRequestRepaint) {
                if (workbook != null) workbook.l();
            }

        } catch (Throwable ignored) {
        }
    }

}
