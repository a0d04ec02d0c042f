package com.dalnevia.office.excel.tableView;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Toast;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.office.clipboard.ClipboardHelper;
import com.dalnevia.office.clipboard.ClipboardReader;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.clipboard.ClipboardBridge;
import com.dalnevia.office.excel.clipboard.ClipboardSession;
import com.dalnevia.office.excel.commands.AddTableCommand;
import com.dalnevia.office.excel.commands.AutoFillCommand;
import com.dalnevia.office.excel.commands.ChangeTotalRowCommand;
import com.dalnevia.office.excel.commands.EditTableCommand;
import com.dalnevia.office.excel.commands.RemoveTableCommand;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.DrawingShape;
import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.drawing.ShapeManager;
import com.dalnevia.office.excel.formattedText.FormattedText;
import com.dalnevia.office.excel.formattedText.FormattedTextBuilder;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.tableData.ExcelFontsManager;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.ScrollController;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.widgets.actions.ActionHost;
import com.dalnevia.office.util.Counter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.av;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.bb;

/**
 * Sheet view that also runs the table, fill, paste and copy commands. Each edit is wrapped as
 * beginUpdate, saveUndoState, addCommand, saveRedoState, endUpdate, and a failure inside that
 * sequence calls cancelUpdate.
 */
public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ShapeManager.ContentListener, ShapeManager.ContentObserver, ShapeManager.ContentCallback, ScrollBarHost.ViewListener, ActionHost.ActionListener, ax.a_2 {

    protected ExcelViewer excelViewer;

    protected Selection selection;

    private boolean backTouched = false;
    private RangeMover dragState = null;

    public int scrollX = 0;
    public int scrollY = 0;
    protected TableSheet sheetModel = new DefaultCellStore();
    int columnCount;
    protected int activeRow2 = -1;
    private int hSplitIndex = -2;
    private int touchMode = 0;
    private Counter cellMetrics = new Counter();
    private boolean needsRedraw = false;
    private boolean isDragging = false;
    private boolean needsScroll = false;
    protected int headingRowOffset = 0;
    protected ExcelFontsManager fontsManager = null;
    protected int cacheVersion = 0;
    protected ax workbook = null;
    protected GestureDetector gestureDetector = null;
    public int cacheHeight = 0;
    public Canvas currentCanvas = null;
    public int backWidth = 0;
    public int activeSheetIndex = 0;
    public Rect visibleRect2 = new Rect();
    private TextBoxEditManager clipboardLock = null;
    public boolean editing2 = false;
    public boolean absoluteRefs = true;

    public final void addTable(boolean doIt, String tableName, String tableStyle, boolean includeHeader, boolean includeTotalRow, boolean stripeRows, boolean stripeColumns) {
        bb protection = null;

        try {
            if (sheetModel != null) {
                protection = sheetModel.getProtection();
            }

            // When protection.a is false, the sheet options for the active sheet are shown and
            // nothing is changed.
            if (protection != null) {
                if (!protection.a) {
                    if (excelViewer != null) {
                        int sheetIdx = getActiveSheetIdx();
                        excelViewer.showSheetOptions(sheetIdx);
                    }

                    return;
                }
            }

            try {
                sheetModel.beginUpdate();
                this.saveUndoState();

                int sheetIdx = getActiveSheetIdx();
                org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(this.selection);

                // validate column count
                final int maxColCount = 256;
                int colCount = range.g();
                if (colCount > maxColCount) {
                    // Caps the range at 256 columns counted inclusively from range.b. For example,
                    // range.b = 10 gives range.d = 10 + 256 - 1 = 265.
                    int newLastCol = range.b + maxColCount - 1;
                    range.d = newLastCol;
                }

                // the header goes to the row above; make room there if that row has content
                if (includeHeader && !doIt) {
                    int promoteRow = range.a - 1;
                    int colFrom = range.b;
                    int colTo = range.d;
                    boolean hasPromoteContent = hasContentInRange(promoteRow, promoteRow, colFrom, colTo);
                    if (hasPromoteContent) {
                        // extendTableUp moves the selection as a side effect. The command below
                        // takes its range from range, not from the selection.
                        extendTableUp(range);
                        range.b(range.a, range.c, 1);
                    }
                }

                // make room for the total row
                if (includeTotalRow) {
                    extendTableDown(range);
                }

                AddTableCommand action = new AddTableCommand();
                action._excelViewerRef = new WeakReference<>(this.excelViewer);
                action._workbook = this.workbook;
                action._sheetIndex = sheetIdx;
                // The command ID is read from the workbook's command pointer at the moment the
                // command is built.
                action._commandID = action._workbook.n_3._commandPointer;
                action._cellRange = range;
                action._name = tableName;
                action._styleName = tableStyle;
                action._hasHeaders = includeHeader;
                action._hasTotals = includeTotalRow;
                action._stripeRows = stripeRows;
                action._stripeCols = stripeColumns;

                // The selection moves to the table range only when apply returns true.
                // updateHeaders, complete and addCommand run either way.
                if (action.apply(doIt)) {
                    ExcelViewer viewer = action.getExcelViewer();

                    if (viewer != null) {
                        try {
                            TableView tv = viewer.getTableView();

                            if (tv != null) {
                                tv.setSelection(action._cellRange);
                            }
                        } catch (Throwable t) {
                            ErrorReporter.report(viewer, t);
                        }
                    }
                }

                if (action._hasHeaders) {
                    action.updateHeaders();
                }

                action.complete();
                sheetModel.addCommand(action);
                this.saveRedoState();

                sheetModel.endUpdate();
            } catch (Throwable t) {
                // Cancels the update begun above when any step of adding the table throws.
                sheetModel.cancelUpdate();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    // shifts the rows below the range down by one row
    private void extendTableDown(org.apache.poi.hssf.b.b range) {
        try {
            org.apache.poi.hssf.usermodel.aq sheet = sheetModel.getSheet();
            if (sheet == null) {
                return;
            }

            int startRow = range.c;
            int startColumn = range.b;
            int endColumn = range.d;
            int endRow = sheet.g;

            // validation
            if (startRow < 0) {
                return;
            }

            if (range.e()) {
                return;
            }

            // A negative endColumn or range.f() widens the shift to sheet.n() as the last column.
            if (endColumn < 0 || range.f()) {
                endColumn = sheet.n();
            }

            if (startColumn < 0) {
                startColumn = 0;
            }

            // Nothing lies below startRow, so there is nothing to shift.
            if (endRow <= startRow) {
                return;
            }

            // Rows startCopyRow to endRow are copied, cleared and pasted one row lower. For
            // example, startRow = 5 and endRow = 20 copies rows 6 to 20 and pastes them at 7 to
            // 21. The copy must come before clearCellRange, which empties the source.
            int startCopyRow = startRow + 1;
            selectRange(startCopyRow, startColumn, endRow, endColumn, startCopyRow, startColumn);
            excelViewer.copySelectionToClipboard();
            clearCellRange();
            applyDefaultFormat();

            int startPasteRow = startRow + 2;
            selectRange(startPasteRow, startColumn, endRow + 1, endColumn, startPasteRow, startColumn);
            excelViewer.pasteText();
        } catch (Throwable ex) {
        }
    }

    // shifts the rows from the first row of the range down by one row
    private void extendTableUp(org.apache.poi.hssf.b.b range) {
        try {
            org.apache.poi.hssf.usermodel.aq sheet = sheetModel.getSheet();
            if (sheet == null) {
                return;
            }

            int startRow = range.a;
            int endRow = range.c;
            int startColumn = range.b;
            int endColumn = range.d;
            int sheetEndRow = sheet.g;

            // validation
            if (endRow < 0) {
                return;
            }

            if (range.e()) {
                return;
            }

            if (endColumn < 0 || range.f()) {
                endColumn = sheet.n();
            }

            if (startColumn < 0) {
                startColumn = 0;
            }

            if (startRow < 0) {
                startRow = 0;
            }

            if (sheetEndRow < startRow) {
                return;
            }

            // The block from startRow to sheetEndRow is copied and cleared, then pasted with
            // startRow + 1 as anchor, one row below where the copy began.
            selectRange(startRow, startColumn, sheetEndRow, endColumn, startRow, startColumn);
            excelViewer.copySelectionToClipboard();
            clearCellRange();
            applyDefaultFormat();

            int startPasteRow = startRow + 1;
            // Failures in either shift helper are swallowed, and the selection stays wherever the
            // last selectRange left it.
            selectRange(startPasteRow, startColumn, endRow + 1, endColumn, startPasteRow, startColumn);
            excelViewer.pasteText();
        } catch (Throwable ex) {
        }
    }

    public final void setCellText(Context context, String text, int totalRowOption) throws IOException {
        bb protection = null;
        org.apache.poi.hssf.usermodel.aq sheet = null;
        if (sheetModel != null) {
            sheet = sheetModel.getSheet();
            if (sheet != null) {
                protection = sheetModel.getProtection();
            }
        }

        if (protection != null) {
            // When protection.a(sheet, selection) is true, the call returns before any update
            // begins.
            if (protection.a(sheet, this.selection)) {
                return;
            }
        }

        sheetModel.beginUpdate();
        this.saveUndoState();

        DateFormat format = android.text.format.DateFormat.getDateFormat(context);

        int activeRow = this.getActiveCellRow();
        int activeCol = this.getActiveCellCol();
        sheetModel.setText(activeRow, activeCol, text, format);

        if (selection != null) {
            // The total-row command is added only for a single-cell selection. It uses
            // selection.left and selection.top, not the active cell that setText used.
            if (selection.isSingleCell()) {
                ChangeTotalRowCommand action = new ChangeTotalRowCommand();
                int total_sheetIdx = this.getActiveSheetIdx();
                action.init(this.getExcel(), total_sheetIdx, this.selection.left, this.selection.top, totalRowOption);
                sheetModel.addCommand(action);
            }
        }

        this.saveRedoState();

        sheetModel.endUpdate();
        this.refreshView();

        // editing2 suppresses the validation dialog for one call only and is reset here.
        if (!this.editing2) {
            this.showValidationDialog(activeRow, activeCol);
        } else {
            this.editing2 = false;
        }

    }

    public final void removeTable(String tableName) {
        try {
            bb protection = null;
            if (sheetModel != null) {
                protection = sheetModel.getProtection();
            }

            if (protection != null) {
                // When protection.a is false, the sheet options are shown and the table is kept.
                if (!protection.a) {
                    if (excelViewer != null) {
                        int sheetIdx = getActiveSheetIdx();
                        excelViewer.showSheetOptions(sheetIdx);
                    }

                    return;
                }
            }

            try {
                sheetModel.beginUpdate();
                this.saveUndoState();

                int sheetIdx = getActiveSheetIdx();

                RemoveTableCommand action = new RemoveTableCommand();
                action.init(this.excelViewer, this.workbook, sheetIdx, tableName);
                sheetModel.addCommand(action);
                this.saveRedoState();

                sheetModel.endUpdate();
            } catch (Throwable t) {
                t.printStackTrace();
                sheetModel.cancelUpdate();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    /**
     * Returns true at the first cell whose toString is non-empty. Missing rows and cells, and null
     * or empty text, count as empty. firstRow > lastRow yields false.
     */
    private boolean hasContentInRange(int firstRow, int lastRow, int firstCol, int lastCol) {
        // scan range content
        for (int r = firstRow; r <= lastRow; r++) {
            am row = sheetModel.getRow(r);
            if (row == null) {
                continue;
            }

            for (int c = firstCol; c <= lastCol; c++) {
                org.apache.poi.hssf.usermodel.m cell = row.b(c);
                if (cell == null) {
                    continue;
                }

                String text = cell.toString();
                if (text == null) {
                    continue;
                }

                if (text.length() <= 0) {
                    continue;
                }

                return true;
            }
        }

        return false;
    }

    public final void editTable(String tableName, String newName, String tableStyle, boolean includeHeader, boolean includeTotalRow, boolean stripeRows, boolean stripeColumns) {
        try {
            bb protection = null;
            if (sheetModel != null) {
                protection = sheetModel.getProtection();
            }

            if (protection != null) {
                if (!protection.a) {
                    if (excelViewer != null) {
                        int sheetIdx = getActiveSheetIdx();
                        excelViewer.showSheetOptions(sheetIdx);
                    }

                    return;
                }
            }

            // old name
            if (tableName == null) {
                return;
            }

            try {
                if (workbook == null) {
                    return;
                }

                av registry = workbook.G;
                if (registry == null) {
                    return;
                }

                // The table is looked up by its old name. An unknown name returns before any
                // update begins, so no undo state is saved.
                final at info = registry.a(tableName);
                if (info == null) {
                    return;
                }

                sheetModel.beginUpdate();
                this.saveUndoState();

                org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(this.selection);
                int sheetIdx = getActiveSheetIdx();

                org.apache.poi.hssf.b.b tableRange = new org.apache.poi.hssf.b.b(info.a);

                // the header goes to the row above; make room there if that row has content
                if (includeHeader && !info.f_3) {
                    int promoteRow = tableRange.a - 1;
                    int colFrom = tableRange.b;
                    int colTo = tableRange.d;
                    boolean hasPromoteContent = hasContentInRange(promoteRow, promoteRow, colFrom, colTo);
                    if (hasPromoteContent) {
                        extendTableUp(tableRange);
                        tableRange.b(tableRange.a, tableRange.c, 1);
                    }

                    // With includeHeader set and info.f_3 clear, tableRange.a drops by one. For
                    // example, 4 becomes 3.
                    tableRange.a--;

                    // extendTableUp and extendTableDown change the selection. range was captured
                    // before them, so the user's selection is put back when it differs.
                    boolean same = range.d(new org.apache.poi.hssf.b.b(this.selection));
                    if (!same) {
                        int topRow = range.a;
                        int startColumn = range.b;
                        int bottomRow = range.c;
                        int endColumn = range.d;

                        this.selectRange(topRow, startColumn, bottomRow, endColumn, topRow, startColumn);
                    }
                } else if (!includeHeader && info.f_3) {
                    // With includeHeader clear and info.f_3 set, tableRange.a rises by one. For
                    // example, 4 becomes 5.
                    tableRange.a++;
                }

                // make room for the total row
                if (includeTotalRow) {
                    // Rows below are shifted only when info.g_3 is clear. Otherwise the range is
                    // passed on unchanged.
                    if (!info.g_3) {
                        extendTableDown(tableRange);

                        boolean same = range.d(new org.apache.poi.hssf.b.b(this.selection));
                        if (!same) {
                            int topRow = range.a;
                            int startColumn = range.b;
                            int bottomRow = range.c;
                            int endColumn = range.d;

                            this.selectRange(topRow, startColumn, bottomRow, endColumn, topRow, startColumn);
                        }
                    }
                }

                EditTableCommand action = new EditTableCommand();
                action.init(this.excelViewer, this.workbook, sheetIdx, tableName, newName, tableStyle, tableRange, includeHeader, includeTotalRow, stripeRows, stripeColumns);
                sheetModel.addCommand(action);

                this.saveRedoState();

                sheetModel.endUpdate();
            } catch (Throwable t) {
                t.printStackTrace();
                sheetModel.cancelUpdate();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    private void updateTableRange(at info, int startColumn, int startRow, int endColumn, int endRow) {
        if (info == null) {
            return;
        }

        try {
            int sheetIdx = getActiveSheetIdx();

            // The constructor takes startRow, endRow, startColumn, endColumn. That is not the
            // order of this method's own parameters (startColumn, startRow, endColumn, endRow).
            org.apache.poi.hssf.b.b tableRange = new org.apache.poi.hssf.b.b(startRow, endRow, startColumn, endColumn);
            String tableName = info.b;
            String tableStyle = info.d.b;
            boolean includeHeader = info.f_3;
            boolean includeTotalRow = info.g_3;
            boolean stripeRows = info.j_3;
            boolean stripeColumns = info.k;

            try {
                sheetModel.beginUpdate();
                this.saveUndoState();

                EditTableCommand action = new EditTableCommand();
                // Name, style and flags are copied from info, and tableName is passed as both the
                // old and new name, so only the range changes. Each call is its own undo step.
                action.init(this.excelViewer, this.workbook, sheetIdx, tableName, tableName, tableStyle, tableRange, includeHeader, includeTotalRow, stripeRows, stripeColumns);
                sheetModel.addCommand(action);

                this.saveRedoState();

                sheetModel.endUpdate();
            } catch (Throwable t) {
                sheetModel.cancelUpdate();
            }
        } catch (Throwable t) {
        }
    }

    // grows a table when the cell lies just right of it or just below it
    private boolean expandTableAt(int rowIdx, int colIdx) {
        if (workbook == null) {
            return false;
        }

        try {
            av registry = workbook.G;
            if (registry == null) {
                return false;
            }

            org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet();
            if (sheet == null) {
                return false;
            }

            int tableCount = sheet.v();
            for (int t_index = 0; t_index < tableCount; t_index++) {
                int infoIdx = sheet.m(t_index);

                if (infoIdx < 0) {
                    continue;
                }

                at info = registry.a(infoIdx);
                if (info == null) {
                    continue;
                }

                org.apache.poi.hssf.b.b range = info.a;
                if (range == null) {
                    continue;
                }

                int startColumn = range.b;
                int topRow = range.a;
                int bottomRow = range.c;
                int endColumn = range.d;

                // Widening checks column colIdx over rows topRow to bottomRow with sheet.b and
                // goes ahead only when that returns a negative value. colIdx becomes the new last
                // column.
                if (range.a(rowIdx, colIdx - 1)) {
                    // widen to the right
                    int maxRow = bottomRow;
                    int index = sheet.b(colIdx, topRow, colIdx, maxRow);

                    if (index < 0) {
                        this.updateTableRange(info, startColumn, topRow, colIdx, bottomRow);
                        // Returns at the first table that changes, so at most one table grows per
                        // call.
                        return true;
                    }
                } else if (!info.g_3 && range.a(rowIdx - 1, colIdx)) {
                    // extend downwards
                    int newTopRow = rowIdx;
                    int newBottomRow = rowIdx;

                    int maxCol = endColumn;
                    int index = sheet.b(startColumn, newTopRow, maxCol, newBottomRow);

                    if (index < 0) {
                        this.updateTableRange(info, startColumn, topRow, endColumn, rowIdx);
                        return true;
                    }
                }
            }

            return false;
        } catch (Throwable t) {
        }

        return false;
    }

    // grows a table when the range borders on its right side or its bottom
    private boolean expandTableRange(int startRow, int startColumn, int endRow, int endColumn) {
        if (workbook == null) {
            return false;
        }

        try {
            av registry = workbook.G;
            if (registry == null) {
                return false;
            }

            org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet();
            if (sheet == null) {
                return false;
            }

            int tableCount = sheet.v();
            for (int t_index = 0; t_index < tableCount; t_index++) {
                int infoIdx = sheet.m(t_index);

                if (infoIdx < 0) {
                    continue;
                }

                at info = registry.a(infoIdx);
                if (info == null) {
                    continue;
                }

                org.apache.poi.hssf.b.d range = info.a;
                if (range == null) {
                    continue;
                }

                int tableLeft = range.b;
                int tableTop = range.a;
                int tableRight = range.d;
                int tableBottom = range.c;

                // Widening needs the rows to lie within the table's rows and startColumn to be
                // between tableLeft and tableRight + 1. For example, a table over columns 2 to 5
                // and rows 1 to 10, with a range over columns 6 to 8 and rows 3 to 4, checks
                // columns 6 to 8 across rows 1 to 10. If sheet.b is negative, the table grows to
                // columns 2 to 8.
                if (tableTop <= startRow && endRow <= tableBottom && tableLeft <= startColumn) {
                    int nextColumn = tableRight + 1;
                    if (startColumn <= nextColumn) {
                        // widen to the right
                        int index = sheet.b(nextColumn, tableTop, endColumn, tableBottom);

                        if (index < 0) {
                            this.updateTableRange(info, tableLeft, tableTop, endColumn, tableBottom);
                            return true;
                        }
                        // When the widening check fails, continue skips the downward test for this
                        // table.
                        continue;
                    }
                }

                // Downward growth needs startRow between tableTop and tableBottom + 1, the columns
                // inside tableLeft to tableRight, and info.g_3 clear. Columns stay as they are and
                // endRow becomes the last row.
                int nextRow = tableBottom + 1;
                if (!info.g_3 && tableTop <= startRow && startRow <= nextRow && tableLeft <= startColumn && endColumn <= tableRight
                        && sheet.b(tableLeft, nextRow, tableRight, endRow) < 0) {
                    // extend downwards
                    this.updateTableRange(info, tableLeft, tableTop, tableRight, endRow);
                    return true;
                }
            }

            return false;
        } catch (Throwable t) {
        }

        return false;
    }

    private void notifyRefresh() {
        if (this.excelViewer != null) {
            RefreshListener notifyTarget = this.excelViewer.refreshListener;
            if (notifyTarget != null) {
                notifyTarget.onRefresh();
            }
        }
    }

    public void setFontsManager(ExcelFontsManager value) {
        this.fontsManager = value;
    }

    public final void autoFillSelection(boolean doVertical) {
        if (excelViewer == null) {
            return;
        }

        if (sheetModel == null) {
            return;
        }

        if (this.selection == null) {
            return;
        }

        int fillStartRow = selection.top;
        if (fillStartRow < 0) {
            return;
        }

        int fillStartCol = selection.left;
        if (fillStartCol < 0) {
            return;
        }

        int fillEndRow = selection.bottom;
        if (fillEndRow < fillStartRow) {
            return;
        }

        int fillEndCol = selection.right;
        if (fillEndCol < fillStartCol) {
            return;
        }

        // validation
        if (doVertical) {
            // A one-row selection in row 0 has no row above to fill from, so it is rejected. The
            // horizontal case does the same for column 0.
            if (fillStartRow == 0 && fillEndRow == 0) {
                return;
            }
        } else {
            if ((fillStartCol == 0) && (fillEndCol == 0)) {
                return;
            }
        }

        try {
            // Whole rows or whole columns are never filled.
            if (this.selection.isEntireRows()) {
                return;
            }

            if (this.selection.isEntireColumns()) {
                return;
            }

            org.apache.poi.hssf.usermodel.aq sheet = this.getActiveSheet();

            // Merged cells stop the fill with a message and no change.
            if (TableOverlay.hasMergedCells(sheet, this.selection)) {
                Toast.makeText(this.excelViewer.activity, R.string.sortmerge, Toast.LENGTH_LONG).show();
                return;
            }

            Selection sourceRange = new Selection();
            Selection targetRange = new Selection();

            if (doVertical) {   // vertical
                // A one-row selection takes the row above as source and fills into the selection,
                // while a taller one fills from its own first row. Rows 4 to 4 give source 3 and
                // target 3 to 4; rows 4 to 9 give source 4 and target 4 to 9.
                int srcRow = (fillStartRow == fillEndRow) ? fillStartRow - 1 : fillStartRow;
                int dstRow = srcRow;

                sourceRange.set(srcRow, fillStartCol, srcRow, fillEndCol, dstRow, fillStartCol);
                targetRange.set(dstRow, fillStartCol, fillEndRow, fillEndCol, dstRow, fillStartCol);
            } else {    // horizontal
                int srcCol = (fillStartCol == fillEndCol) ? fillStartCol - 1 : fillStartCol;
                int dstCol = srcCol;

                sourceRange.set(fillStartRow, srcCol, fillEndRow, srcCol, fillStartRow, dstCol);
                targetRange.set(fillStartRow, dstCol, fillEndRow, fillEndCol, fillStartRow, dstCol);
            }

            bb protection = null;
            if (sheetModel != null) {
                protection = sheetModel.getProtection();
            }

            // The source is checked before the target. Whichever is blocked goes to
            // postSheetSelectionAction and nothing is filled.
            if (protection != null) {
                if (protection.a(sheet, sourceRange)) {
                    this.excelViewer.postSheetSelectionAction(sheet, sourceRange);
                    return;
                }

                if (protection.a(sheet, targetRange)) {
                    this.excelViewer.postSheetSelectionAction(sheet, targetRange);
                    return;
                }
            }

            AutoFillCommand action = new AutoFillCommand();
            action._autoFill.setMode(3);
            action.init(this.excelViewer, sheet, sourceRange, targetRange);

            // The update starts only after the command is built, so a failure in init leaves
            // nothing open.
            sheetModel.beginUpdate();
            this.saveUndoState();

            sheetModel.addCommand(action);
            this.saveRedoState();
            sheetModel.endUpdate();

        } catch (Throwable t) {
        }
    }

    public final boolean pasteClipboard(Context context, ClipboardReader clipboard) {

        if (this.selection == null) {
            return false;
        }

        if (sheetModel == null) {
            return false;
        }

        if (context == null) {
            return false;
        }

        if (clipboard == null) {
            return false;
        }

        // validate selection
        if (!this.selection.isSingleCell()) {
            // Only a single-cell selection is accepted. A larger selection throws before the
            // clipboard is opened, while null arguments just return false.
            throw new SelectionNotCompatibleForPaste();
        }

        boolean success = false;
        try {
            clipboard.open();
            sheetModel.beginUpdate();
            this.saveUndoState();

            // paste content
            FormattedText text = ClipboardBridge.readFormattedText(this.workbook, clipboard);
            if (text != null) {
                if (text.length() > 0) {
                    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                    sheetModel.pasteFormattedText(text, this.selection.top, this.selection.left, dateFormat);
                    success = true;
                }
            }

            // paste graphics
            boolean pasted = ClipboardBridge.pasteGraphics(this.excelViewer, clipboard);
            if (pasted) {
                success = true;
            }

            // Nothing was pasted, so the update is dropped. The finally block still closes the
            // clipboard.
            if (!success) {
                sheetModel.cancelUpdate();
                return false;
            }

            this.saveRedoState();
            sheetModel.endUpdate();

            // This runs after endUpdate, so any table growth is recorded by updateTableRange as a
            // separate undo step from the paste.
            expandTableAt(this.selection.top, this.selection.left);
        } catch (Throwable t) {
            // The update is cancelled and the failure rethrown wrapped. refreshView and
            // notifyCellChanged run only after a successful paste.
            sheetModel.cancelUpdate();
            throw new RuntimeException(t);
        } finally {
            clipboard.close();
        }

        this.refreshView();
        this.notifyCellChanged();

        return true;
    }

    private ClipData copyToClipboard() {
        // While clipboardLock is set, nothing is copied and null is returned.
        if (this.clipboardLock != null) {
            return null;
        }

        boolean fileCopied = false;

        ClipData clipData = null;
        try {
            String plainText = null;
            FormattedText formattedText = null;
            String resourceType = null;

            // With dragState set, the cell text is copied. Otherwise only a DrawingShape is
            // copied, as its image file plus empty text with its own resource type.
            if (dragState != null) {
                formattedText = this.getCopyText();
                resourceType = "a";
            } else {
                DrawingObject object = this.getActiveShape();
                if (!(object instanceof DrawingShape)) {
                    return null;
                }

                fileCopied = copyShapeFile((DrawingShape) object);

                formattedText = FormattedTextBuilder.create(this.workbook, "");
                resourceType = "\ue005";
            }

            if (formattedText == null) {
                return null;
            }

            plainText = formattedText.getText();
            if (plainText == null) {
                return null;
            }

            // A failed export is ignored, and the ClipData is still built from plainText.
            try {
                ClipboardBridge.exportFormattedText(excelViewer, ClipboardHelper.getStorage(), formattedText);
            } catch (Throwable t2) {
            }

            clipData = ClipboardHelper.createClipData(plainText, resourceType, true, "application/ms_office_sheets", fileCopied);
        } catch (Throwable ex) {
        }

        // clipData is still null here when the block above threw.
        if (excelViewer == null) {
            return clipData;
        }

        FileOpenActivity activity = excelViewer.activity;
        if (activity == null) {
            return clipData;
        }

        // Early returns above skip this block, but a thrown failure above does not. end runs in
        // finally so the session closes even if applyBorder or clear throws.
        try {
            ClipboardSession clipboard = new ClipboardSession(activity);
            try {
                clipboard.begin();

                if (this.dragState != null) {
                    this.applyBorder(clipboard);
                } else {
                    clipboard.clear();
                }
            } finally {
                clipboard.end();
            }
        } catch (Throwable ex) {
        }

        return clipData;
    }

    private boolean copyShapeFile(DrawingShape shape) {
        // Returns true only when the image file was opened and passed to copyImage.
        // try-with-resources closes the stream.
        if (UiUtils.reportIf(shape == null)) {
            return false;
        }

        if (excelViewer == null) {
            return false;
        }

        ImageStore.ImageKey key = shape.getImageKey();
        if (key == null) {
            return false;
        }

        ax workbook = excelViewer.workbook;
        if (workbook == null) {
            return false;
        }

        ImageStore store = workbook.z;
        if (store == null) {
            return false;
        }

        File file = store.getFile(key);
        if (file == null) {
            return false;
        }

        try (InputStream srcStream = new FileInputStream(file)) {
            ClipboardHelper.copyImage(srcStream, key.getName());
        } catch (Throwable ex) {
            UiUtils.logException(ex);
            return false;
        }

        return true;
    }

    /**
     * Every side flag defaults to true.
     */
    protected static final class BorderStyle {

        protected RectF bounds = null;
        protected boolean drawTop = true;
        protected boolean drawLeft = true;
        protected boolean drawRight = true;
        protected boolean drawBottom = true;
    }

    public interface EditListener {

        void onModeChanged(boolean isAutoCommit);

        void onFlagChanged(String name, boolean value);

        void onNameChanged(String oldName, String newName);
    }

    /**
     * Keeps the row and column given at construction. applyRange passes false and applyRangeAll
     * passes true to TableView.applyRange.
     */
    private final class ScrollCallback implements ScrollController.ScrollListener {

        private int row3;
        private int column3;

        public ScrollCallback(int row, int column) {
            this.row3 = row;
            this.column3 = column;
        }

        @Override
        public final void applyRange() { TableView.this.applyRange(false, row3, column3); }

        @Override
        public final void applyRangeAll() { TableView.this.applyRange(true, row3, column3); }
    }

    protected static final class ScrollState {

        protected int row = 0;
        protected int column = 0;
        protected int count = 0;
        protected boolean dirty = false;
    }

    public final class HideKeysTask implements Runnable {

        @Override
        public final void run() {
            ExcelViewer viewer = excelViewer;
            if (viewer == null) {
                return;
            }

            try {
                // Does nothing in full screen. Any failure below is swallowed.
                if (viewer.fullScreen) {
                    return;
                }

                viewer.toolbarState.setVisible(true);
                viewer.setEditMode(false);

                // restoreLayout runs only when autoCommit is off.
                if (!viewer.autoCommit) {
                    viewer.restoreLayout();
                }

                // hide numberkeys
                if (viewer.numberKeysEnabled) {
                    // Number keys are hidden only when they are enabled and the view is shorter
                    // than getHeightMin.
                    if (getHeight() < getHeightMin()) {
                        NumberKeys numberKeys = viewer.getNumberKeys();
                        if (numberKeys != null) {
                            if (numberKeys.getVisibility() != View.GONE) {
                                numberKeys.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            } catch (Throwable ex) {
            }
        }
    }

    public final class ScrollFlags {

        public boolean enabled = false;
        public boolean visible = false;
    }

    protected final class RefreshTask extends TimerTask {

        @Override
        public final void run() {
            autoSizeHeadings();
        }
    }
}
