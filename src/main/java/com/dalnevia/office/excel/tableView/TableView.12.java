package com.dalnevia.office.excel.tableView;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.GestureDetector;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.clipboard.clipboard;
import com.dalnevia.office.excel.commands.InsertCellsCommand;
import com.dalnevia.office.excel.commands.SaveViewStateCommand;
import com.dalnevia.office.excel.commands.SetColumnFilterCommand;
import com.dalnevia.office.excel.commands.SetFilterCommand;
import com.dalnevia.office.excel.commands.Sort2Command;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.RangeDialog;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.controls.actions.ActionSource;
import com.dalnevia.office.util.Counter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.ad;
import org.apache.poi.hssf.usermodel.aq;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.bb;

public class TableView extends BaseScrollView
        implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        ShapeManager.ContentListener, ShapeManager.ContentObserver, ShapeManager.ContentCallback,
        ScrollBarHost.ViewListener, ActionSource.ActionListener, ax.a_2 {

    private static Rect scratchRect;

    int columnCount;

    public boolean mShiftToggled;

    // --- Model state ---
    protected TableSheet sheetModel = new DefaultCellStore();

    protected int defaultFontSize = 12;
    // --- Selection ---
    protected Selection selection;
    protected int activeRow2 = -1;

    private int anchorRow;
    private int anchorCol;

    // --- Rendering ---
    private Counter cellHelper = new Counter();
    private int headingRowHeight, headingColumnWidth;
    int firstVisibleRow = 0;
    private int firstVisibleCol = 0;
    private float scaleFactor = 1.0F;
    private boolean needsRedraw = false, needsScroll = false, isDragging = false;
    private boolean initialized = false;
    private SparseArray<TableViewState> sheetStates;
    protected SheetMetrics metrics;

    public int scrollX = 0;
    public int scrollY = 0;

    // --- Content manager ---
    protected ShapeManager activeRenderer = null;
    protected int touchMode = 0;

    EditListener cellManagementListener = new EditListener() {
            @Override
            public final void onNameChanged(String name, String value) { }
            @Override
            public final void onFlagChanged(String name, boolean flag) { }
            @Override
            public final void onModeChanged(boolean enabled) { }
        };

    public int backWidth = 0;
    public int backHeight = 0;
    protected ExcelViewer excelViewer;

    public Rect visibleRect2 = new Rect();
    public boolean editing2 = false;
    public TableOverlay activeMarker = null;

    protected int zoomPercent = 75;

    protected ax workbook = null;


    public interface MessageListener {
        void onMessage(String message);
    }

    public interface EditListener {
        void onNameChanged(String name, String value);
        void onFlagChanged(String name, boolean flag);
        void onModeChanged(boolean enabled);
    }

    public final class ScrollFlags {
        public boolean enabled = false;
        public boolean visible = false;
    }

    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            // Runs on the timer thread.
            autoSizeHeadings();
        }
    }

    protected static final class CellBounds {
        protected int anchorCol;
        protected int anchorRow;
        protected int startRow;
        protected int left;
        protected int endRow;
        protected int endCol;
    }

    protected static final class BorderStyle {
        protected RectF bounds = null;
        protected boolean drawTop = true, drawLeft = true, drawRight = true, drawBottom = true;
    }

    protected static final class ScrollState {
        protected int row = 0, column = 0, count = 0;
        protected boolean dirty = false;
    }


    private final class ScrollCallback implements RangeDialog.ScrollListener {
        private int row;
        private int column;

        public ScrollCallback(int rowIndex, int columnIndex) {
            row = rowIndex;
            column = columnIndex;
        }

        /**
         * Both callbacks pass the row and column captured when the dialog was opened;
         * applyRangeAll also passes true.
         */
        @Override
        public final void applyRange() {
            TableView.this.requestRecompute(false, row, column);
        }

        @Override
        public final void applyRangeAll() {
            TableView.this.requestRecompute(true, row, column);
        }
    }

    /** Moves the selection along a row or column, jumping over blocks of filled cells {@code direction} times. */
    private void moveSelection(int direction, boolean tabMode, boolean toggleTabMode) {
        // The flag is flipped only for the length of this call and flipped back at the end; the
        // outer catch makes sure the restore still runs.
        if (toggleTabMode) mShiftToggled = !mShiftToggled;
        try {
            final Selection selection = getActiveTouchSelection();
            aq sheet = getActiveSheet();
            // tabMode moves along the column (row index changes); otherwise the move is along the
            // row. Only the lower bound is clamped here.
            int newRow = selection.selRow, newCol = selection.selCol;
            if (tabMode) {
                newRow += direction;
                if (newRow < 0) newRow = 0;
            } else {
                newCol += direction;
                if (newCol < 0) newCol = 0;
            }
            // Every branch ends at the scrollAndInvalidate call below, either by falling through
            // or by break search.
            search:
            if (sheet == null) {
                selection.selectCell(newRow, newCol);
            } else if (direction == 0) {
                selection.selectCell(newRow, newCol);
            } else {
                try {
                    aq.b();
                    aq.c();
                    int row = selection.selRow, col = selection.selCol;
                    int dir = direction < 0 ? -1 : 1;
                    boolean hasCell = Selection.hasContent(sheet, row, col);
                    // An empty starting cell is stepped past once before counting, so the boundary
                    // it sits on is not counted as the first jump.
                    if (!hasCell) {
                        if (tabMode) {
                            row += dir;
                            if (row < 0) {
                                selection.selectCell(0, selection.selCol);
                                break search;
                            } else if (65535 < row) {
                                selection.selectCell(65535, selection.selCol);
                                break search;
                            }
                        } else {
                            col += dir;
                            if (col < 0) {
                                selection.selectCell(selection.selRow, 0);
                                break search;
                            } else if (255 < col) {
                                selection.selectCell(selection.selRow, 255);
                                break search;
                            }
                        }
                        hasCell = Selection.hasContent(sheet, row, col);
                    }
                    // Each change between a filled and an empty cell adds one step of dir to
                    // found, and the loop stops when found equals direction, so direction 2 stops
                    // at the second boundary and -2 at the second boundary going back.
                    int found = 0;
                    for (; ; ) {
                        if (tabMode) {
                            row += dir;
                            if (row < 0) {
                                selection.selectCell(0, selection.selCol);
                                break search;
                            } else if (65535 < row) {
                                selection.selectCell(65535, selection.selCol);
                                break search;
                            }
                        } else {
                            col += dir;
                            if (col < 0) {
                                selection.selectCell(selection.selRow, 0);
                                break search;
                            } else if (255 < col) {
                                selection.selectCell(selection.selRow, 255);
                                break search;
                            }
                        }
                        boolean newState = Selection.hasContent(sheet, row, col);
                        if (hasCell != newState) {
                            found += dir;
                            hasCell = !hasCell;
                        }
                        if (found == direction) break;
                    }
                    // When the loop stops on a filled cell, the selection is placed one step back
                    // in the direction of travel instead of on that cell.
                    if (hasCell) {
                        if (tabMode) row -= dir;
                        else col -= dir;
                    }
                    selection.selectCell(row, col);
                } catch (Throwable ignored) {
                    selection.selectCell(newRow, newCol);
                }
            }
            scrollAndInvalidate(selection.top, selection.left);
        } catch (Throwable ignored) {
        }
        if (toggleTabMode) mShiftToggled = !mShiftToggled;
    }

    /** Scrolls one page forward or back and moves the selection to the cell brought into view. */
    private void scrollSelectionIntoView(boolean down, boolean tabMode, boolean toggleTabMode) {
        if (toggleTabMode) mShiftToggled = !mShiftToggled;
        int target = 0;
        try {
            if (tabMode) {
                final Selection selection = getActiveTouchSelection();
                int width = getWidth();
                int height = getHeight();
                int left = scrollLeft + scrollX;
                int top = scrollTop + scrollY;
                scratchRect.set(left, top, left + width, height + top);
                int scrollThreshold = computeHeadingColumnWidth(getBottomRow(scratchRect));
                int scrollDistance = getColumnStartX(selection.left);
                // When the left column of the selection starts under the heading or frozen width,
                // the right column's x is used as the reference point.
                if (scrollDistance < headingColumnWidth || scrollDistance < scrollThreshold) {
                    scrollDistance = getColumnStartX(selection.right);
                }
                // Keeps the reference point just inside the scrolling area, 2 pixels past the
                // heading.
                if (scrollDistance < headingColumnWidth) {
                    scrollDistance = headingColumnWidth + 2;
                }
                // A page is the view width less the frozen width, the heading width and a 2 pixel
                // margin; for example 800 - 100 - 40 - 2 = 658.
                int pageWidth = width - scrollThreshold - headingColumnWidth - 2;
                int targetX;
                if (down) {
                    targetX = pageWidth + scrollLeft;
                } else {
                    targetX = scrollLeft - pageWidth;
                    if (targetX < 0) {
                        targetX = 0;
                    }
                }
                int newRow = this.anchorRow;
                int newCol = this.anchorCol;
                // The target column is picked only when the scroll position really changes; at the
                // left edge the anchor column is kept.
                if (targetX != scrollLeft) {
                    scrollTo(targetX, scrollTop);
                    target = getColumnIndexAtViewX(scrollDistance);
                    // The row end of the selection that is not the anchor row is kept, so a range
                    // selection keeps its extent.
                    if (selection.top == this.anchorRow) {
                        newRow = selection.bottom;
                    } else {
                        newRow = selection.top;
                    }
                } else if (mShiftToggled && !down && headingColumnWidth <= 0 && scrollLeft <= 0) {
                    if (selection.top == this.anchorRow) {
                        newRow = selection.bottom;
                    } else {
                        newRow = selection.top;
                    }
                } else {
                    target = newCol;
                }
                // Reselecting only on change avoids a redraw when paging had no effect.
                if (newRow != this.anchorRow || target != this.anchorCol) {
                    scrollAndInvalidate(newRow, target);
                }
            } else {
                final Selection selection = getActiveTouchSelection();
                int viewHeight = getHeight();
                int headerHeight = getHeadingRowHeightInPixels();
                int anchorY = getRowStartY(selection.top);
                if (anchorY < headingRowHeight || anchorY < headerHeight) {
                    anchorY = getRowStartY(selection.bottom);
                }
                if (anchorY < headingRowHeight) {
                    anchorY = headingRowHeight + 2;
                }
                // Vertical page size, for example 1200 - 60 - 20 - 2 = 1118 pixels.
                int pageHeight = viewHeight - headerHeight - headingRowHeight - 2;
                int targetY;
                if (down) {
                    targetY = scrollTop + pageHeight;
                } else {
                    targetY = scrollTop - pageHeight;
                    if (targetY < 0) {
                        targetY = 0;
                    }
                    // On page up the reference point is moved up by the header height plus 2 so it
                    // lands on a row that was visible before.
                    headerHeight += 2;
                    anchorY -= headerHeight;
                }
                int newRow = this.anchorRow;
                int newCol = this.anchorCol;
                if (targetY != scrollTop) {
                    scrollTo(scrollLeft, targetY);
                    target = getRowIndexAtViewY(anchorY);
                    if (selection.left == this.anchorCol) {
                        newCol = selection.right;
                    } else {
                        newCol = selection.left;
                    }
                } else if (mShiftToggled && !down && headingRowHeight <= 0 && scrollTop <= 0) {
                    if (selection.left == this.anchorCol) {
                        newCol = selection.right;
                    } else {
                        newCol = selection.left;
                    }
                } else {
                    target = newRow;
                }
                if (target != this.anchorRow || newCol != this.anchorCol) {
                    scrollAndInvalidate(target, newCol);
                }
            }
        } catch (Throwable ignored) {
        }
        if (toggleTabMode) mShiftToggled = !mShiftToggled;
    }

    public final void setCellText(Context context, String content) throws IOException {
        aq sheet = null;
        bb protection = null;
        if (sheetModel != null) {
            sheet = sheetModel.getSheet();
            if (sheet != null) {
                protection = sheetModel.getProtection();
            }
        }
        // A protected target cell makes the call return without a message and without opening an
        // undo group.
        if (protection != null && protection.a(sheet, selection)) {
            return;
        }
        // Every edit follows the same order: open the group, record the view before, change the
        // sheet, record the view after, close the group, so undo and redo also restore selection
        // and scroll.
        sheetModel.beginUndoGroup();
        saveUndoState();
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        int currentRowIdx = getActiveCellRow();
        int currentCol = getActiveCellCol();
        sheetModel.setCellValue(currentRowIdx, currentCol, content, dateFormat);
        saveRedoState();
        sheetModel.endUndoGroup();
        expandTableAt(currentRowIdx, currentCol);
        refreshView();
        // editing2 suppresses the validation dialog for one edit only and is cleared here.
        if (!editing2) {
            showValidationDialog(currentRowIdx, currentCol);
        } else {
            editing2 = false;
        }
    }

    /** Runs a sort command as one undoable step. */
    public final void applySort(Sort2Command cmd, ax workbook, aq sheet, org.apache.poi.hssf.b.b range) throws IOException {
        sheetModel.beginUndoGroup();
        saveUndoState();
        cmd.init(excelViewer, workbook, sheet, range);
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUndoGroup();
    }

    public final void applyColumnFilter(SetColumnFilterCommand cmd, ax workbook, aq sheet, ArrayList<ad.d> fields, int colIdx, int rowCount, int sheetIdx) throws IOException {
        sheetModel.beginUndoGroup();
        saveUndoState();
        cmd.init(excelViewer, workbook, sheet, fields, colIdx, rowCount, sheetIdx);
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUndoGroup();
    }

    public final void applyFilter(SetFilterCommand cmd, ax workbook, aq sheet, int colHeading, int rowHeading, int totalRows, int columnCount, boolean recalc) throws IOException {
        sheetModel.beginUndoGroup();
        saveUndoState();
        cmd.init(excelViewer, workbook, sheet, colHeading, rowHeading, totalRows, columnCount, recalc);
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.commitUndoGroup();
    }

    /** Recalculates the workbook's formulas and tells the user when any were recalculated. */
    public final void recalcFormulas(boolean fullRecalc) {
        if (workbook == null) {
            return;
        }
        try {
            // A non-zero result means formulas were recalculated and triggers the status message.
            int recalcFlags = fullRecalc ? workbook.x() : workbook.w();
            refreshView();
            if (recalcFlags != 0 && excelViewer != null) {
                excelViewer.showStatusRes(R.string.formula_rec);
            }
        } catch (Throwable t) {
            // Errors are reported only when a viewer is attached.
            if (excelViewer != null) {
                ErrorReporter.report(excelViewer, t);
            }
        }
    }

    public final void refreshView() {
        // Dimensions are refreshed before content, and the listener gets the active cell text
        // after both.
        sheetModel.refreshDimensions();
        sheetModel.refreshContent();
        String cellRef = getActiveCellText(true);
        cellManagementListener.onFlagChanged(cellRef, false);
        if (activeRenderer != null) {
            activeRenderer.update();
        }
        postInvalidate();
    }

    public final void deleteSelectedRows() throws IOException {
        // A whole-column selection makes this a no-op.
        if (selection.isEntireColumns()) {
            return;
        }
        bb protItemAt = null;
        if(sheetModel != null)
            protItemAt = sheetModel.getProtection();
        // When protection.y() is set, the sheet options are shown instead and nothing changes.
        if(protItemAt != null && protItemAt.y()) {
            if(excelViewer != null) {
                int activeSheetIdx = getActiveSheetIdx();
                excelViewer.showSheetOptions(activeSheetIdx);
            }
            return;
        }
        // Passes the first selected row and an inclusive count, for example rows 4..6 give 3, to
        // insertRows.
        int rowCount = selection.bottom - selection.top + 1;
        sheetModel.beginUndoGroup();
        saveUndoState();
        sheetModel.insertRows(selection.top, rowCount);
        saveRedoState();
        sheetModel.endUndoGroup();
        // Column offsets are rebuilt before refreshView so drawing uses the new layout.
        rebuildColumnOffsets();
        refreshView();
    }

    public final void deleteSelectedColumns() throws IOException {
        if (selection.isEntireRows()) {
            return;
        }
        bb protItemAt = null;
        if(sheetModel != null)
            protItemAt = sheetModel.getProtection();
        if(protItemAt != null && protItemAt.x()) {
            if(excelViewer != null) {
                int activeSheetIdx = getActiveSheetIdx();
                excelViewer.showSheetOptions(activeSheetIdx);
            }
            return;
        }
        // Inclusive column count, for example columns 2..5 give 4.
        int colCount = selection.right - selection.left + 1;
        sheetModel.beginUndoGroup();
        saveUndoState();
        sheetModel.insertColumns(selection.left, colCount);
        saveRedoState();
        sheetModel.endUndoGroup();
        rebuildRowOffsets();
        refreshView();
    }

    public final void insertSelectedCells(boolean isInsertMode) throws IOException {
        bb prRanges = null;
        // Without a sheet model there is nothing to protect or edit.
        if (sheetModel == null) {
            return;
        }
        prRanges = sheetModel.getProtection();
        if (prRanges != null && (prRanges.y() || prRanges.x())) {
            if (this.excelViewer != null) {
                int sheetIndex = getActiveSheetIdx();
                this.excelViewer.showSheetOptions(sheetIndex);
            }
            return;
        }
        if (selection == null) {
            return;
        }
        // Whole-column selections go to deleteSelectedColumns and whole-row selections to
        // deleteSelectedRows instead of the cell path.
        if (selection.isEntireColumns()) {
            deleteSelectedColumns();
            return;
        }
        if (selection.isEntireRows()) {
            deleteSelectedRows();
            return;
        }
        // Refusals from these checks happen before the undo group opens, so nothing is recorded.
        if (InsertCellsCommand.hasTableConflict(selection, isInsertMode, workbook, sheetModel, excelViewer)) {
            return;
        }
        if (InsertCellsCommand.hasMergeConflict(selection, isInsertMode, workbook, sheetModel, excelViewer)) {
            return;
        }
        sheetModel.beginUndoGroup();
        saveUndoState();
        sheetModel.insertCells(selection, isInsertMode);
        saveRedoState();
        sheetModel.endUndoGroup();
    }

    public final void pasteSelection(boolean isDataOnly, clipboard clipboard, Selection clipboardSelection) throws IOException {
        int sheetIndex = getActiveSheetIdx();
        aq sheet = null;
        bb prRanges = null;
        if(this.workbook != null) {
            sheet = this.workbook.f(sheetIndex);
            if(sheet != null) {
                prRanges = sheet.B();
            }
        }
        // A protected destination is handed to the viewer and nothing is pasted or recorded.
        if(prRanges != null && prRanges.a(sheet, this.selection)) {
            this.excelViewer.postSelectionAction(sheetIndex, this.selection);
            return;
        }
        // An empty clipboard returns before any undo group is opened.
        if(!clipboard.clipboardManager.hasText()) {
            return;
        }
        // Sizes are inclusive, for example top 4 and bottom 6 give 3 rows.
        int clipRows = clipboardSelection.bottom - clipboardSelection.top + 1;
        int clipCols = clipboardSelection.right - clipboardSelection.left + 1;
        boolean isRowSelection = clipboardSelection.isEntireRows();
        boolean isColSelection = clipboardSelection.isEntireColumns();
        Selection destSelection = null;
        if (!isRowSelection && !isColSelection) {
            // The destination is at least as large as the current selection, so a 2x3 clipboard
            // pasted over a 5x1 selection fills 5x3.
            int selRows = selection.bottom - selection.top + 1;
            int selCols = selection.right - selection.left + 1;
            if (clipCols < selCols) {
                clipCols = selCols;
            }
            if (clipRows < selRows) {
                clipRows = selRows;
            }
            destSelection = new Selection();
            destSelection.set((selection.top),selection.left,(selection.top + clipRows - 1), (selection.left + clipCols - 1),(selection.top),(selection.left));
            // Conflict checks run before the undo group opens, so a refused paste leaves no undo
            // entries.
            if (InsertCellsCommand.hasTableConflict(destSelection,isDataOnly, workbook, sheetModel, excelViewer)) {
                return;
            }
            if (InsertCellsCommand.hasMergeConflict(destSelection,isDataOnly, workbook, sheetModel, excelViewer)) {
                return;
            }
        }
        sheetModel.beginUndoGroup();
        saveUndoState();
        if(isRowSelection)
            sheetModel.insertRows(selection.top,clipRows);
        else
            if(isColSelection)
                sheetModel.insertColumns(selection.left, clipCols);
            else
                sheetModel.insertCells(destSelection,isDataOnly);
        // Failures while pasting are swallowed so the undo group is still closed below.
        try {
            pasteSheetContent(clipboard, true);
        } catch ( Throwable ex) {
        }
        if (isRowSelection) {
            // Whole-row pastes select every column 0..255 of the inserted rows; whole-column
            // pastes select rows 0..65535.
            setSelection(new org.apache.poi.hssf.b.b(selection.top, (selection.top + clipRows - 1), 0, 255));
        } else if (isColSelection) {
            setSelection(new org.apache.poi.hssf.b.b(0, 65535, selection.left, (selection.left + clipCols - 1)));
        } else{
            updateSelection(destSelection.top,destSelection.left,destSelection.bottom,destSelection.right,destSelection.top,destSelection.left);
        }
        saveRedoState();
        sheetModel.endUndoGroup();
    }

    public final void deleteSelectedCells(boolean shift) throws IOException {
        bb prRanges = null;
        // Nothing happens when either the sheet model or the selection is null.
        if(sheetModel != null && selection != null) {
            prRanges = sheetModel.getProtection();
            if (prRanges != null && (prRanges.B() || prRanges.A())) {
                if (excelViewer != null) {
                    int sheetIdx = this.getActiveSheetIdx();
                    excelViewer.showSheetOptions(sheetIdx);
                }
                return;
            }
            // Whole-column selections go to clearSelectionFormat and whole-row selections to
            // clearSelection.
            if (selection.isEntireColumns()) {
                clearSelectionFormat();
                return;
            }
            if (selection.isEntireRows()) {
                clearSelection();
                return;
            }
            if (InsertCellsCommand.hasTableConflict(selection, shift, workbook, sheetModel, excelViewer)) {
                return;
            }
            if (InsertCellsCommand.hasMergeConflict(selection, shift, workbook, sheetModel, excelViewer)) {
                return;
            }
            sheetModel.beginUndoGroup();
            saveUndoState();
            sheetModel.deleteCells(selection, shift);
            saveRedoState();
            sheetModel.endUndoGroup();
        }
    }

    public final void clearSelection() throws IOException {
        bb prRanges = null;
        if(sheetModel != null)
            prRanges = sheetModel.getProtection();
        if(prRanges != null && prRanges.B()) {
            if(excelViewer != null) {
                int activeSheetIdx = getActiveSheetIdx();
                excelViewer.showSheetOptions(activeSheetIdx);
            }
            return;
        }
        sheetModel.beginUndoGroup();
        saveUndoState();
        sheetModel.deleteRows(selection);
        saveRedoState();
        sheetModel.endUndoGroup();
        rebuildColumnOffsets();
        refreshView();
        notifyCellChanged();
    }


    public final void clearSelectionFormat() throws IOException {
        bb prRanges = null;
        if(sheetModel != null) {
            prRanges = sheetModel.getProtection();
        }
        if(prRanges != null && prRanges.A()) {
            if(excelViewer != null) {
                int activeSheetIdx = getActiveSheetIdx();
                excelViewer.showSheetOptions(activeSheetIdx);
            }
            return;
        }
        sheetModel.beginUndoGroup();
        saveUndoState();
        sheetModel.deleteColumns(selection);
        saveRedoState();
        sheetModel.endUndoGroup();
        rebuildRowOffsets();
        refreshView();
        notifyCellChanged();
    }

    public final void applyCellStyle(org.apache.poi.hssf.usermodel.n style, org.apache.poi.hssf.usermodel.j fmt) throws IOException {
        bb prRanges = null;
        if(sheetModel != null)
            prRanges = sheetModel.getProtection();
        if(prRanges != null && prRanges.u()) {
            if(excelViewer != null) {
                int activeSheetIdx = getActiveSheetIdx();
                excelViewer.showSheetOptions(activeSheetIdx);
            }
            return;
        }
        sheetModel.beginUndoGroup();
        saveUndoState();
        sheetModel.applyStyle(style, new org.apache.poi.hssf.b.b(selection.top, selection.bottom, selection.left, selection.right,(byte) 0), fmt);
        saveRedoState();
        sheetModel.endUndoGroup();
        refreshView();
        notifyCellChanged();
    }

    private void applyDefaultFormat() {
        // Not wrapped in an undo group, and any failure is ignored.
        org.apache.poi.hssf.usermodel.n style = workbook.c(org.apache.poi.hssf.a.q.g());
        try {
            style.V();
            sheetModel.applyStyle(style, new org.apache.poi.hssf.b.b(selection.top, selection.bottom, selection.left, selection.right,(byte) 0),null);
        } catch(Throwable ignored) {
        }
    }

    public final void applyBorder(org.apache.poi.hssf.usermodel.c border) throws IOException {
        sheetModel.beginUndoGroup();
        saveUndoState();
        sheetModel.applyBorder(border, new org.apache.poi.hssf.b.b(selection.top, selection.bottom, selection.left, selection.right,(byte) 0));
        saveRedoState();
        sheetModel.endUndoGroup();
        refreshView();
    }

    public final void applyStyleFlag(org.apache.poi.hssf.usermodel.n flag,boolean bEnable) throws IOException {
        sheetModel.beginUndoGroup();
        saveUndoState();
        sheetModel.applyStyleFlag(flag,bEnable, new org.apache.poi.hssf.b.b(selection.top, selection.bottom, selection.left, selection.right,(byte) 0));
        saveRedoState();
        sheetModel.endUndoGroup();
        refreshView();
    }

    /** Restore a previously saved view state snapshot. */
    @Override
    public final void a(Object state) {
        // Any other kind of object is ignored.
        if (state instanceof TableViewState) {
            boolean sheetChanged;
            final TableViewState viewState = (TableViewState) state;
            if (getActiveSheetIdx() != viewState._sheetIdx) {
                sheetChanged = true;
            } else {
                sheetChanged = false;
            }
            // The sheet is loaded before the selection is applied so the selection lands on the
            // right sheet.
            if (sheetChanged) {
                loadSheet(viewState._sheetIdx, workbook);
            }
            selectRange(viewState._selection.top, viewState._selection.left,viewState._selection.bottom, viewState._selection.right, viewState._selection.selRow, viewState._selection.selCol);
            scrollLeft = viewState._scrollX;
            scrollTop = viewState._scrollY;
            // Frozen-pane offsets are only restored when a table model is present; otherwise they
            // are reset to zero.
            if (hasTableModel()) {
                scrollX = viewState._fr_scrollX;
                scrollY = viewState._fr_scrollY;
            } else {
                scrollX = 0;
                scrollY = 0;
            }
            // A zoom change invalidates cached sizes and both offset tables, so all are rebuilt
            // before drawing.
            if (zoomPercent != viewState._zoom) {
                zoomPercent = viewState._zoom;
                metrics.setZoom(zoomPercent);
                resetCache();
                rebuildColumnOffsets();
                rebuildRowOffsets();
            }
            updateScrollBars();
            postInvalidate();
            // The extra refresh is only scheduled when a different sheet was loaded.
            if(sheetChanged) {
                if (excelViewer != null)
                    excelViewer.scheduleRefresh2();
            }
        }

    }


    /** Save the current view state before an edit operation. */
    private void saveUndoState() throws IOException {
        // getTableViewState returns the cached per-sheet object and overwrites it on every call,
        // so the command is given a new TableViewState built from it.
        TableViewState state = this.getTableViewState();
        TableViewState originalState = new TableViewState(state);
        SaveViewStateCommand cmd = new SaveViewStateCommand();
        cmd.init(workbook, originalState, true);
        sheetModel.addCommand(cmd);
    }

    /**
     * Recorded after the edit so redo can restore the view as it was once the change was made.
     */
    private void saveRedoState() throws IOException {
        TableViewState state = this.getTableViewState();
        TableViewState redoState = new TableViewState(state);
        SaveViewStateCommand cmd = new SaveViewStateCommand();
        cmd.init(workbook, redoState, false);
        sheetModel.addCommand(cmd);
    }

    /** Get or create the view state for the current sheet. */
    public TableViewState getTableViewState() {
        // One state per sheet index, created on first use; the selection is copied on creation and
        // copied into afterwards, so selection must not be null here.
        if (sheetStates == null) {
            sheetStates = new SparseArray<>();
        }
        final int sheetIdx = this.getActiveSheetIdx();
        TableViewState state = sheetStates.get(sheetIdx);
        if (state == null) {
            state = new TableViewState();
            state._selection = selection.copy();
            sheetStates.put(sheetIdx, state);
        } else {
            state._selection.copyFrom(this.selection);
        }
        state._sheetIdx = sheetIdx;
        state._fr_scrollX = scrollX;
        state._fr_scrollY = scrollY;
        state._scrollX = this.scrollLeft;
        state._scrollY = this.scrollTop;
        state._zoom = zoomPercent;
        return state;
    }

    public final class HideKeysTask implements Runnable {

        @Override
        public final void run() {
            if (excelViewer == null) {
                return;
            }
            try {
                // Nothing is done once the viewer is closing.
                if (excelViewer.closing) {
                    return;
                }
                excelViewer.keyboardTracker.setActive(true);
                excelViewer.updateToolbar(false);
                if (!excelViewer.toolbarShown) {
                    excelViewer.showToolbar();
                }
                if (!excelViewer.numberKeysEnabled) {
                    return;
                }
                // When the view is shorter than getHeightMin the number keys are hidden (8 is
                // View.GONE); a missing or already hidden bar is left alone.
                if (getHeight() < getHeightMin()) {
                    NumberKeys numberKeys = excelViewer.getNumberKeys();
                    if (numberKeys == null || numberKeys.getVisibility() == 8) {
                        return;
                    }
                    numberKeys.setVisibility(8);
                    return;
                }
                return;
            } catch (Throwable th) {
                return;
            }
        }

    }

}
