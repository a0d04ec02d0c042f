package com.dalnevia.office.excel.tableView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.ui.CellEditor;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import java.text.DateFormat;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.ax;

public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        com.dalnevia.office.excel.shapes.ShapeManager.ContentListener, com.dalnevia.office.excel.shapes.ShapeManager.ContentObserver,
        com.dalnevia.office.excel.shapes.ShapeManager.ContentCallback,
        ScrollBarHost.ViewListener, com.dalnevia.office.ui.controls.actions.ActionSource.ActionListener, ax.a_2 {
    public static int sharedState;
    public boolean selectionMode;
    private int anchorRow;
    private int anchorCol;
    protected Selection selection;
    private int lastPaddingLeft;
    protected GridPainter gridPainter;
    protected ExcelViewer excelViewer;
    /**
     * Set to request one onDrawFinished call after the next draw.
     */
    private boolean drawNotifyPending = false;
    /**
     * Set to request one onLayoutDrawFinished call after the next draw.
     */
    private boolean layoutNotifyPending = false;
    protected int handleTouchSize = 24;
    public int originOffsetX = 0;
    public int originOffsetY = 0;
    protected TableSheet sheetModel = new DefaultTableSheet();
    private int gestureState = 0;
    private com.dalnevia.office.util.IntHolder tempHolder = new com.dalnevia.office.util.IntHolder();
    private float density = 1.0F;
    private boolean initialScrollDone = false;
    private boolean initialLayoutDone = false;
    protected int drawnCursorRow = 0;
    protected int drawnCursorCol = 0;
    protected int drawnCursorX = 0;
    protected int drawnCursorY = 0;
    protected com.dalnevia.office.excel.shapes.ShapeManager shapeManager = null;
    private ScrollState activeSheetState = null;
    public FormulaController activeEditor = null;
    public TableOverlay activeMarker = null;
    protected Rect lastDrawRect = new Rect();
    protected ax workbook = null;
    public int cacheWidth = 0;
    public Bitmap backBitmap = null;
    public int cacheHeight = 0;
    protected CellEditor cellEditor = null;

    /**
     * Holds the target cell; applyRange passes false and applyRangeAll passes true to
     * onRangeChoice.
     */
    private final class ScrollCallback implements com.dalnevia.office.excel.ui.ApplyRangeDialog.ScrollListener {
        private int row;
        private int column;

        public ScrollCallback(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public final void applyRange() {
            TableView.this.onRangeChoice(false, row, column);
        }

        @Override
        public final void applyRangeAll() {
            TableView.this.onRangeChoice(true, row, column);
        }
    }

    public final class HideKeysTask implements Runnable {
        @Override
        public final void run() {
            // Nothing happens without a viewer or in full-screen mode; errors are dropped.
            if (TableView.this.excelViewer == null) {
                return;
            }
            try {
                if (TableView.this.excelViewer.fullScreen) {
                    return;
                }
                TableView.this.excelViewer.inputController.setActive(true);
                TableView.this.excelViewer.setEditing(false);
                if (!TableView.this.excelViewer.autoCommit) {
                    TableView.this.excelViewer.updateEditState();
                }
                if (!TableView.this.excelViewer.numberKeysShown) {
                    return;
                }
                // The number keys are hidden only when they are shown and the view is shorter than
                // getHeightMin(); 8 is View.GONE.
                if (TableView.this.getHeight() >= TableView.this.getHeightMin()) {
                    return;
                }
                // Not enough room left: hide the number keys
                NumberKeys keys = TableView.this.excelViewer.getNumberKeys();
                if (keys != null && keys.getVisibility() != 8) {
                    keys.setVisibility(8);
                }
                return;
            } catch (Throwable ignored) {
                return;
            }
        }
    }

    protected final class RefreshTask extends TimerTask {
        /**
         * A TimerTask runs on the Timer's own thread, not the UI thread.
         */
        @Override
        public final void run() {
            TableView.this.autoSizeHeadings();
        }
    }

    protected static final class BorderStyle {
        protected RectF bounds = null;
        protected boolean drawTop = true;
        protected boolean drawLeft = true;
        protected boolean drawRight = true;
        protected boolean drawBottom = true;
    }

    protected static final class CellBounds {
        protected int startRow;
        protected int endRow;
        protected int anchorRow;
        protected int left;
        protected int endCol;
        protected int anchorCol;
    }

    public interface TableViewListener {
        DateFormat getDateFormat();

        void onSheetChanged(org.apache.poi.hssf.usermodel.o p0);

        void onCellSelected(int p0, int p1);

        void onError(Throwable p0);

        void onMessage(String p0);

        void onColumnChanged(int p0);

        void onRowChanged(int p0);

        void onZoomChanged(int p0);

        void onClose();

        void onRefresh();
    }

    public interface EditStateListener {
        void onNameChanged(String p0, String p1);

        void onFlagChanged(String p0, boolean p1);

        void onModeChanged(boolean p0);
    }

    public interface MessageListener {
        void onMessage(String p0);
    }

    protected static final class ScrollState {
        protected int sheetIndex = 0;
        protected int row = 0;
        protected int column = 0;
        protected boolean dirty = false;
    }

    public final void drawTable(Canvas canvas) {
        // The origin is in content coordinates, so the clip bounds are shifted by the same amount
        // before they are intersected; no overlap means nothing is drawn.
        int originX = contentScrollX + originOffsetX;
        int originY = contentScrollY + originOffsetY;
        Rect rect = new Rect(originX, originY, getWidth() + originX, getHeight() + originY);
        Rect clip = new Rect();
        if (canvas.getClipBounds(clip)) {
            clip.offset(originX, originY);
            if (!rect.intersect(clip)) {
                return;
            }
        }
        int topRow = getTopRow(rect);
        int bottomRow = getBottomRow(rect);
        int leftCol = getLeftColumn(rect);
        int rightCol = getRightColumn(rect);
        VisibleRange range = new VisibleRange(topRow, bottomRow, leftCol, rightCol);
        updateHeadingPadding(range);
        Paint paint = new Paint();
        gridPainter.setupBackgroundPaint(paint);
        // Move the visible rectangle back to view coordinates before clipping and storing it in
        // lastDrawRect.
        rect.offset(-originX, -originY);
        lastDrawRect.set(rect);
        int save = canvas.save();
        canvas.clipRect(rect);
        if (sheetModel != null) {
            sheetModel.prepareForDraw();
        }
        canvas.drawRect(rect, paint);
        int previousRow = drawnCursorRow;
        int previousCol = drawnCursorCol;
        // Sentinels; the drawing passes below store the cursor cell they reach
        drawnCursorRow = -10000;
        drawnCursorCol = -10000;
        drawnCursorX = -1;
        drawnCursorY = -1;
        drawGridLines(canvas, paint, range);
        drawVisibleCells(canvas, paint, range);
        drawRowHeaders(canvas, paint, range);
        drawColumnHeaders(canvas, paint, range);
        drawFocusCell(canvas, paint, range);
        drawCells(canvas, paint, range);
        // The shape manager is always taken out of drawing mode, flushed and ended, even when
        // drawing a shape throws; the error is dropped so the selection is still drawn.
        if (shapeManager != null) {
            shapeManager.setDrawing(true);
            try {
                drawShapes(canvas, range);
                shapeManager.setDrawing(false);
                shapeManager.flushDrawing();
                shapeManager.endDrawing();
            } catch (Throwable ignored) {
                shapeManager.setDrawing(false);
                shapeManager.flushDrawing();
                shapeManager.endDrawing();
            }
        }
        drawSelection(canvas, paint, range);
        canvas.restoreToCount(save);
        // Notify only when a drawing pass recorded a real cursor cell and it differs from the one
        // drawn last time, so redraws of an unchanged cursor send nothing.
        if (drawnCursorRow >= 0 && drawnCursorCol >= 0 && (previousRow != drawnCursorRow || previousCol != drawnCursorCol)
                && excelViewer != null) {
            excelViewer.onActiveCellChanged();
        }
        // One-shot flags: each callback fires once after the next full draw and is then cleared.
        if (drawNotifyPending) {
            drawNotifyPending = false;
            if (excelViewer != null) {
                excelViewer.onDrawFinished();
            }
        }
        if (layoutNotifyPending) {
            layoutNotifyPending = false;
            if (excelViewer != null) {
                excelViewer.onLayoutDrawFinished();
            }
        }
    }

    // Widens the left padding so the row heading fits the last visible row number
    private void updateHeadingPadding(VisibleRange range) {
        // The 3 pixels are a margin: a heading 40 wide gives a left padding of 43. Padding is
        // reset only when that value changes.
        int left = getRowHeadingWidth(range.bottomRow) + 3;
        if (lastPaddingLeft != left) {
            setPadding(left, getHeadingRowHeightInPixels() + 3, 1, 1);
            lastPaddingLeft = left;
        }
    }

    private void updateFormulaSelection(Selection selection) {
        if (workbook == null) {
            return;
        }
        if (activeEditor != null) {
            int activeSheetIdx = getActiveSheetIdx();
            selection.setSheet(-1, null);
            // The selection carries a sheet only when the current sheet differs from the one in
            // activeSheetState; otherwise it stays at -1 and null.
            if (activeSheetState != null && activeSheetState.sheetIndex != activeSheetIdx) {
                selection.setSheet(activeSheetIdx, workbook.c(activeSheetIdx));
            }
            activeEditor.onSelectionChanged();
        }
    }

    protected final void selectCell(int row, int col) {
        // Any pending autofill is ended before the selection moves.
        if (activeMarker != null) {
            finishAutoFill(false);
        }
        // While a cell editor exists, touches on headings (negative indexes) do not change the
        // selection.
        if (cellEditor != null && (row < 0 || col < 0)) {
            return;
        }
        // In selection mode the range stretches from the stored anchor to the touched cell, and
        // the anchor is kept.
        if (selectionMode) {
            if (activeEditor == null) {
                ensureActiveSelection();
            }
            selectRange(this.anchorRow, this.anchorCol, row, col, row, col);
            return;
        }
        if (activeEditor == null) {
            ensureActiveSelection();
        }
        Selection activeTouchSelection = getActiveTouchSelection();
        activeTouchSelection.setCell(row, col);
        this.anchorRow = row;
        this.anchorCol = col;
        // An index of -1 skips the merged-region lookup.
        if (row != -1 && col != -1) {
            org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(row, col);
            if (cell == null) {
                updateFormulaSelection(activeTouchSelection);
                notifySelectionRangeChanged();
                return;
            }
            org.apache.poi.hssf.b.d region = cell.b();
            if (region == null) {
                updateFormulaSelection(activeTouchSelection);
                notifySelectionRangeChanged();
                return;
            }
            // The cell is part of a merged region: select the whole region
            activeTouchSelection.setRange(region.a, region.b, region.c, region.d, row, col);
            activeTouchSelection.selRow = row;
            activeTouchSelection.selCol = col;
        }
        updateFormulaSelection(activeTouchSelection);
        notifySelectionRangeChanged();
    }

    protected final void selectRange(int top, int left, int bottom, int right, int selRow, int selCol) {
        // Normalize the corners: (top 5, left 7, bottom 2, right 3) becomes rows 2..5 and columns
        // 3..7.
        if (top > bottom) {
            int swap = bottom;
            bottom = top;
            top = swap;
        }
        if (left > right) {
            int swap = right;
            right = left;
            left = swap;
        }
        Selection activeTouchSelection = getActiveTouchSelection();
        activeTouchSelection.setRange(top, left, bottom, right, selRow, selCol);
        // Skip the merge scan when a bound is -1 or Integer.MAX_VALUE, which would mean scanning
        // whole rows or columns.
        if (bottom < Integer.MAX_VALUE && right < Integer.MAX_VALUE && top != -1 && left != -1) {
            // Grow the selection so that it covers every merged region it touches
            for (; top <= bottom; top++) {
                for (int column = left; column <= right; column++) {
                    org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(top, column);
                    if (cell != null) {
                        org.apache.poi.hssf.b.d region = cell.b();
                        if (region != null) {
                            int regionTop = region.a;
                            int regionLeft = region.b;
                            int regionBottom = region.c;
                            int regionRight = region.d;
                            // Growing the selection assumes it is a plain rectangle, not a
                            // whole-row or whole-column one.
                            assert !(activeTouchSelection.bRowSelected || activeTouchSelection.bColSelected);
                            if (regionTop < activeTouchSelection.top) {
                                activeTouchSelection.top = regionTop;
                            }
                            if (regionLeft < activeTouchSelection.left) {
                                activeTouchSelection.left = regionLeft;
                            }
                            if (regionBottom > activeTouchSelection.bottom) {
                                activeTouchSelection.bottom = regionBottom;
                            }
                            if (regionRight > activeTouchSelection.right) {
                                activeTouchSelection.right = regionRight;
                            }
                        }
                    }
                }
            }
        }
        updateFormulaSelection(activeTouchSelection);
        notifySelectionRangeChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (selectionMode) {
            // The anchor comes from the main selection's top-left corner, whichever selection is
            // active at the time.
            anchorRow = selection.top;
            anchorCol = selection.left;
        }
    }

    public final void refreshSelection() {
        try {
            Selection activeTouchSelection = getActiveTouchSelection();
            // Clamp the selection to the sheet's bounds and reapply it; any failure leaves the
            // selection unchanged.
            activeTouchSelection.fitToSheet(getActiveSheet(), true);
            applySelectionRange(activeTouchSelection.top, activeTouchSelection.left, activeTouchSelection.bottom,
                    activeTouchSelection.right, activeTouchSelection.selRow, activeTouchSelection.selCol);
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    private void selectAnchorColumns() {
        Selection activeTouchSelection = getActiveTouchSelection();
        // Row bounds of -1 keep only the column span; the anchor stays the active cell.
        activeTouchSelection.setRange(-1, activeTouchSelection.left, -1, activeTouchSelection.right, anchorRow, anchorCol);
        postInvalidate();
    }

    /**
     * An autofill marker takes precedence over a formula editor, which takes precedence over the
     * main selection.
     */
    public Selection getActiveTouchSelection() {
        if (activeMarker != null) {
            return activeMarker.selection;
        }
        if (activeEditor == null) {
            return selection;
        }
        return activeEditor.getSelection();
    }

    // A touch in the row heading resizes a row, a touch in the column heading resizes a column
    private void startHeadingResize(int x, int y, int headingHeight, int headingWidth) {
        // When x lies within the heading width and y within the heading height, no resize starts.
        if (x >= 0 && x <= headingWidth) {
            if (y > headingHeight) {
                setRowToResizeByYScrollAware(y - getLastHeadingRowHeight());
                return;
            }
        } else if (y >= 0 && y <= headingHeight) {
            setColumnToResizeByXScrollAware(x - getLastHeadingColumnWidth());
        }
    }

    // Tells whether the point lies on or next to the edge of a whole row or column selection;
    // when it is just before the edge, the holders receive the shift needed to reach it
    private boolean hitsSelectionEdge(int x, com.dalnevia.office.util.IntHolder xShift, int xOffset, int y,
            com.dalnevia.office.util.IntHolder yShift, int yOffset) {
        int bottom = selection.bottom;
        int right = selection.right;
        boolean rowSelection = selection.isRowSelection();
        boolean columnSelection = selection.isColumnSelection();
        int rowAtY = getRowIndexAtViewY(y);
        int columnAtX = getColumnIndexAtViewX(x);
        if (rowSelection && bottom == rowAtY) {
            return true;
        }
        // A touch within handleTouchSize of the start of the row below the selection still counts.
        // With row start 100, y 110 and density 2, yShift becomes -10 - 12 = -22.
        if (yShift != null && rowSelection && bottom == rowAtY - 1) {
            int rowStart = getRowStartY(rowAtY) - yOffset;
            if (y - rowStart < handleTouchSize) {
                yShift.value = rowStart - y;
                yShift.value = (int) (yShift.value - density * 6.0F);
                return true;
            }
        }
        if (columnSelection && right == columnAtX) {
            return true;
        }
        // Same rule for the column to the right of a column selection.
        if (xShift != null && columnSelection && right == columnAtX - 1) {
            int columnStart = getColumnStartX(columnAtX) - xOffset;
            if (x - columnStart < handleTouchSize) {
                xShift.value = columnStart - x;
                xShift.value = (int) (xShift.value - density * 6.0F);
                return true;
            }
        }
        return false;
    }
}
