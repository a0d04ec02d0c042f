package com.dalnevia.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.ui.CellEditor;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.ScrollPrompt;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.common.actions.ActionSource;
import java.text.DateFormat;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.ad;
import org.apache.poi.hssf.usermodel.aq;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.av;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.o;

public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        ShapeManager.ContentListener, ShapeManager.ContentObserver, ShapeManager.ContentCallback,
        ScrollBarHost.ViewListener, ActionSource.ActionListener, ax.a_2 {

    protected GridPainter gridPainter;
    protected ExcelViewer excelViewer;
    private boolean isDragging = false;
    protected int defaultCellSize = 24;
    public int scrollX = 0;
    public int scrollY = 0;
    protected CellStore cellStore = new DefaultCellStore();
    private int touchMode = 0;
    private boolean needsScroll = false;
    private boolean needsRelayout = false;
    /**
     * -1 means no cell. drawFocusCell treats activeRow/activeCol as the start and
     * lastHitRow/lastColMax as the end of the focus range.
     */
    private int activeRow = -1;
    private int activeCol = -1;
    private int lastHitRow = -1;
    private int lastColMax = -1;
    protected HitRegions bitmapCache = new HitRegions(20);
    private Rect markerRect = new Rect();
    protected ShapeManager activeRenderer = null;
    private ScrollState activeSheetState = null;
    EditListener cellManagementListener = new EditListener() {
        @Override
        public final void onNameChanged(String oldName, String newName) {
        }

        @Override
        public final void onFlagChanged(String name, boolean value) {
        }

        @Override
        public final void onModeChanged(boolean enabled) {
        }
    };
    public FormulaController activeEditor = null;
    private CellBounds cellBounds2 = new CellBounds();
    public TableOverlay overlay = null;
    protected ax workbook = null;
    protected boolean dragging = false;
    public int activeSheetIdx = 0;
    public Canvas currentCanvas = null;
    public int activeStrokeWidth = 0;
    private Path arrowPath = new Path();
    /**
     * Selection outline width; mDragSelectionSize replaces it for the active selection while
     * dragging.
     */
    private float mSelectionSize = 2.0F;
    private float mDragSelectionSize = 2.0F;
    protected CellEditor cellEditor = null;

    /**
     * Carries the target row and column to handleScrollResult, with true on confirm and false on
     * cancel.
     */
    private final class ScrollCallback implements ScrollPrompt.ScrollListener {
        private int row;
        private int column;

        public ScrollCallback(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public final void onCancel() {
            TableView.this.handleScrollResult(false, row, column);
        }

        @Override
        public final void onConfirm() {
            TableView.this.handleScrollResult(true, row, column);
        }
    }

    public final class HideKeysTask implements Runnable {
        @Override
        public final void run() {
            // Exits quietly if the viewer is gone or closing. Every exception is swallowed too, so
            // a late run cannot crash.
            if (TableView.this.excelViewer == null) {
                return;
            }
            try {
                if (TableView.this.excelViewer.isClosing) {
                    return;
                }
                TableView.this.excelViewer.formulaBar.updateState(true);
                TableView.this.excelViewer.setSoftKeyboardShown(false);
                if (!TableView.this.excelViewer.isFullScreen) {
                    TableView.this.excelViewer.showToolbars();
                }
                if (!TableView.this.excelViewer.numberKeysEnabled) {
                    return;
                }
                // The number keys are hidden only when the view is shorter than getHeightMin(). 8
                // is View.GONE.
                if (TableView.this.getHeight() >= TableView.this.getHeightMin()) {
                    return;
                }
                // the view got too small to also show the number keys
                NumberKeys keys = TableView.this.excelViewer.getNumberKeys();
                if (keys != null && keys.getVisibility() != 8) {
                    keys.setVisibility(8);
                }
                return;
            } catch (Throwable th) {
                return;
            }
        }
    }

    /**
     * When scheduled on a java.util.Timer, onRefreshTimer runs on the timer's thread, not the UI
     * thread.
     */
    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            TableView.this.onRefreshTimer();
        }
    }

    protected static final class BorderStyle {
        protected RectF bounds = null;
        protected boolean drawTop = true;
        protected boolean drawBottom = true;
        protected boolean drawLeft = true;
        protected boolean drawRight = true;
    }

    public interface ViewCallbacks {
        DateFormat getDateFormat();

        void onSheetChanged(o sheet);

        void onCellSelected(int row, int column);

        void onError(Throwable th);

        void onMessage(String message);

        void onRowChanged(int row);

        void onColumnChanged(int column);

        void onZoomChanged(int zoomFactor);

        void onRefresh();

        void onClose();
    }

    public interface EditListener {
        void onNameChanged(String oldName, String newName);

        void onFlagChanged(String name, boolean value);

        void onModeChanged(boolean enabled);
    }

    protected static final class ScrollState {
        protected int row = 0;
        protected int column = 0;
        protected int count = 0;
        protected boolean inProgress = false;
    }

    /**
     * Draws every non-active selection first and the active one last, so the active outline ends
     * up on top. Selections whose sheet differs from the active sheet are skipped.
     */
    private void drawSelections(Canvas canvas, Paint paint, VisibleRange range) {
        if (this.activeEditor == null) {
            return;
        }
        // Stays disabled unless the active selection is actually drawn below. When nothing is
        // drawn, no stale bounds remain registered from an earlier frame.
        bitmapCache.setEnabled(false);
        float swidth = paint.getStrokeWidth();
        int len = this.activeEditor.selections.size();
        int act = getActiveSheetIdx();
        for (int idx = 0; idx < len; idx++) {
            if (idx != this.activeEditor.activeIndex) {
                Selection sel = this.activeEditor.getSelection(idx);
                if (sel != null) {
                    int sheetIndex = sel._sheetIndex;
                    // a selection without its own sheet index belongs to the sheet kept in activeSheetState
                    if (sheetIndex < 0 ? activeSheetState != null && activeSheetState.row != act : sheetIndex != act) {
                        continue;
                    }
                }
                if (sel != null && updateSelectionBounds(range, sel)) {
                    int clipTop = cellBounds2.clipTop;
                    int top = cellBounds2.top;
                    int height = cellBounds2.height;
                    int clipLeft = cellBounds2.clipLeft;
                    int left = cellBounds2.left;
                    int width = cellBounds2.width;
                    int bottom = height + top;
                    if (clipTop < bottom) {
                        int right = width + left;
                        if (clipLeft < right) {
                            int x0 = clipLeft - 1;
                            int y0 = clipTop - 1;
                            // Replaces the alpha byte with 0x50 and keeps the RGB. For example,
                            // 0xFF3366CC becomes 0x503366CC, so overlapping selections stay
                            // see-through.
                            applyPaint(paint, false, this.activeEditor.getColor(idx) & 0xffffff | 0x50000000);
                            float fx0 = x0;
                            float fy0 = y0;
                            // The fill reaches one pixel past right and bottom. The rectangle
                            // spans from clip-1 to edge+1 on both axes.
                            float fx1 = right + 1;
                            float fy1 = bottom + 1;
                            canvas.drawRect(fx0, fy0, fx1, fy1, paint);
                            paint.setStrokeWidth(mSelectionSize);
                            // Every inactive selection gets the same fixed outline colour,
                            // whatever its own colour is.
                            applyPaint(paint, true, -290673492);
                            canvas.drawRect(fx0, fy0, fx1, fy1, paint);
                            drawSelectionHandles(canvas, paint, range, sel, x0, y0, right, bottom);
                        }
                    }
                }
            }
        }
        if (!this.activeEditor.hasActiveSelection()) {
            return;
        }
        Selection sel = this.activeEditor.getActiveSelection();
        if (sel != null && updateSelectionBounds(range, sel)) {
            int sheetIndex = sel._sheetIndex;
            if (sheetIndex < 0) {
                if (activeSheetState != null && activeSheetState.row != act) {
                    return;
                }
            } else if (sheetIndex != act) {
                return;
            }
            int clipTop = cellBounds2.clipTop;
            int top = cellBounds2.top;
            int height = cellBounds2.height;
            int clipLeft = cellBounds2.clipLeft;
            int left = cellBounds2.left;
            int width = cellBounds2.width;
            int bottom = top + height;
            if (clipTop < bottom) {
                int right = left + width;
                if (clipLeft < right) {
                    int x0 = clipLeft - 1;
                    int y0 = clipTop - 1;
                    FormulaController editor = this.activeEditor;
                    int fillColor;
                    // An activeIndex outside fillColors gives a fill of 0, which is fully
                    // transparent.
                    if (editor.activeIndex < 0 || editor.activeIndex >= editor.fillColors.size()) {
                        fillColor = 0;
                    } else {
                        // darken the selection color by up to 15 per channel and make it translucent
                        int color = editor.fillColors.get(editor.activeIndex).intValue();
                        int red = color >> 16 & 0xff;
                        int darken = 15;
                        // The darkening amount is min(15, red, green, blue), so no channel can go
                        // below zero. For 0x0A80FF: red 10 limits it to 10, giving 0x990076F5.
                        if (15 > red) {
                            darken = red;
                        }
                        int green = color >> 8 & 0xff;
                        if (darken > green) {
                            darken = green;
                        }
                        int blue = color & 0xff;
                        if (darken > blue) {
                            darken = blue;
                        }
                        fillColor = blue - darken | (red - darken << 16 | 0x99000000 | green - darken << 8);
                    }
                    // While a cell editor is open, the fill uses the selection's own colour
                    // instead of the darkened one.
                    int stroke = cellEditor != null ? this.activeEditor.getColor(this.activeEditor.activeIndex) : fillColor;
                    applyPaint(paint, false, stroke);
                    // Only the visible active selection records its screen bounds in bitmapCache.
                    bitmapCache.setEnabled(true);
                    bitmapCache.setBounds(x0, y0, right, bottom);
                    float fx0 = x0;
                    float fy0 = y0;
                    // The fill extends one pixel beyond the stroke rectangle drawn below, matching
                    // the inactive selections.
                    canvas.drawRect(fx0, fy0, right + 1, bottom + 1, paint);
                    if (dragging) {
                        paint.setStrokeWidth(mDragSelectionSize);
                    } else {
                        paint.setStrokeWidth(mSelectionSize);
                    }
                    if (cellEditor != null) {
                        FormulaController formulaController = this.activeEditor;
                        int index = this.activeEditor.activeIndex;
                        // An index outside borderColors gives an outline colour of 0.
                        applyPaint(paint, true, index >= 0 && index < formulaController.borderColors.size()
                                ? formulaController.borderColors.get(index).intValue() : 0);
                    } else {
                        applyPaint(paint, true, -301989888);
                    }
                    canvas.drawRect(fx0, fy0, right, bottom, paint);
                    drawSelectionHandles(canvas, paint, range, sel, x0, y0, right, bottom);
                    // Restores the caller's stroke width, which was saved on entry.
                    paint.setStrokeWidth(swidth);
                }
            }
            return;
        }
    }

    /**
     * Clears flags and shader every time. Anti-aliasing or a gradient left over from earlier
     * drawing would otherwise carry into these rectangles.
     */
    private static void applyPaint(Paint paint, boolean stroke, int color) {
        paint.setFlags(0);
        paint.setShader(null);
        if (stroke) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(color);
    }

    /**
     * Draws the sheet's own marker first, then one for each record found through sheet.m(i) in
     * workbook.G. Nothing is drawn unless sheet.y() is true.
     */
    private void drawComments(Canvas canvas, Paint paint, VisibleRange range) {
        aq sheet = cellStore.getSheet();
        if (sheet == null || !sheet.y()) {
            return;
        }
        ad filter = cellStore.getAutoFilter();
        if (filter != null) {
            drawCommentMarker(canvas, paint, range, filter);
        }
        // Any exception ends marker drawing for this frame without interrupting the rest of the
        // paint.
        try {
            if (workbook == null) {
                return;
            }
            int count = sheet.v();
            if (count <= 0) {
                return;
            }
            av records = workbook.G;
            for (int i = 0; i < count; i++) {
                at record = records.a(sheet.m(i));
                if (record != null) {
                    ad recordFilter = record.f();
                    if (recordFilter != null) {
                        drawCommentMarker(canvas, paint, range, recordFilter);
                    }
                }
            }
            return;
        } catch (Throwable th) {
            return;
        }
    }

    /**
     * Draws a drop-down button in the bottom-right corner of each visible cell of row filter.a(),
     * across columns filter.c() to filter.d(). Exceptions are swallowed, so a bad marker only
     * skips itself.
     */
    private void drawCommentMarker(Canvas canvas, Paint paint, VisibleRange range, ad filter) {
        if (filter == null) {
            return;
        }
        try {
            int colStart = filter.c();
            int colStop = filter.d();
            int row = filter.a();
            boolean frozen = cellStore.isFrozen();
            int frozenRows;
            int frozenCols;
            int colTo;
            // Without frozen panes, the row must be visible and the column span must overlap the
            // visible columns. The span is then clamped to them.
            if (!frozen) {
                if (range.firstRow > row) {
                    return;
                }
                if (row > range.lastRow) {
                    return;
                }
                if (colStart > range.lastColumn) {
                    return;
                }
                if (colStop < range.firstColumn) {
                    return;
                }
                if (colStart < range.firstColumn) {
                    colStart = range.firstColumn;
                }
                colTo = colStop > range.lastColumn ? range.lastColumn : colStop;
                frozenRows = 0;
                frozenCols = 0;
            } else {
                frozenRows = cellStore.getFrozenRowCount();
                frozenCols = cellStore.getFrozenColumnCount();
                // With frozen panes, rows and columns inside the frozen area are not rejected for
                // lying before the first visible row or column. They stay on screen.
                if (row > frozenRows && range.firstRow > row) {
                    return;
                }
                if (colStart > range.lastColumn) {
                    return;
                }
                if (row > range.lastRow) {
                    return;
                }
                if (colStart > frozenCols && colStop < range.firstColumn) {
                    return;
                }
                if (colStart > frozenCols && colStart < range.firstColumn) {
                    colStart = range.firstColumn;
                }
                colTo = colStop > frozenCols && colStop > range.lastColumn ? range.lastColumn : colStop;
            }
            int headHeight = getHeadingRowHeightInPixels();
            int cellWidth = computeHeadingColumnWidth(range.lastRow);
            int rowTop;
            int paneTop;
            int paneLeft;
            if (frozen) {
                if (row < frozenRows) {
                    // Frozen rows subtract only scrollY. Scrolled rows also subtract
                    // rowOffsetAdjust. The headings take headHeight (or cellWidth) plus a 2-pixel
                    // gap.
                    rowTop = getRowOffset(row) + headHeight + 2 - scrollY;
                } else {
                    rowTop = getRowOffset(row) - rowOffsetAdjust - scrollY + headHeight + 2;
                }
                // Screen edges where the frozen pane ends. Scrolled cells are clipped so they
                // never paint over it.
                paneTop = getRowOffset(frozenRows) + headHeight + 2 - scrollY;
                paneLeft = getColumnOffset(frozenCols) + cellWidth + 2 - scrollX;
            } else {
                rowTop = getRowOffset(row) - rowOffsetAdjust - scrollY + headHeight + 2;
                paneTop = 0;
                paneLeft = 0;
            }
            Rect paintRect = new Rect();
            Rect clipRect = new Rect();
            int rowHeight = getRowHeight(row);
            paintRect.top = rowTop;
            int rowBottom = paintRect.bottom = rowTop + rowHeight;
            clipRect.top = rowTop - 1;
            clipRect.bottom = rowBottom + 1;
            // A scrolled row lying wholly above the frozen pane is hidden behind it.
            if (row >= frozenRows && clipRect.bottom < paneTop) {
                return;
            }
            if (row >= frozenRows && clipRect.top < paneTop) {
                clipRect.top = paneTop;
            }
            int viewWidth = getWidth();
            int cellStart;
            boolean inFrozenCols;
            // The span starts inside the frozen columns, which do not subtract colOffsetAdjust.
            if (frozenCols > colStart) {
                cellStart = getColumnOffset(colStart) + cellWidth + 2 - scrollX;
                inFrozenCols = true;
            } else {
                cellStart = getColumnOffset(colStart) - colOffsetAdjust + cellWidth + 2 - scrollX;
                inFrozenCols = false;
            }
            clipRect.left = cellStart;
            clipRect.right = viewWidth;
            for (; colStart <= colTo; colStart++) {
                int cellWdth;
                if (inFrozenCols && colStart >= frozenCols) {
                    // leaving the frozen columns: continue with the first scrolled column
                    if (colStart < range.firstColumn) {
                        colStart = range.firstColumn;
                        if (colStart > colTo) {
                            return;
                        }
                    }
                    cellStart = getColumnOffset(colStart) - colOffsetAdjust - scrollX + cellWidth + 2;
                    cellWdth = getColumnWidthIncludingGap(colStart);
                    // skip the columns hidden behind the frozen pane
                    while (true) {
                        int next = cellStart + cellWdth;
                        if (next >= paneLeft || colStart > range.lastColumn) {
                            break;
                        }
                        colStart++;
                        cellWdth = getColumnWidthIncludingGap(colStart);
                        cellStart = next;
                    }
                    if (colStart > range.lastColumn || colStart > colTo) {
                        return;
                    }
                    clipRect.left = cellStart;
                    if (paneLeft > clipRect.left) {
                        clipRect.left = paneLeft;
                    }
                    inFrozenCols = false;
                } else {
                    cellWdth = getColumnWidthIncludingGap(colStart);
                    if (frozen && colStart >= frozenCols && paneLeft > clipRect.left) {
                        clipRect.left = paneLeft;
                    }
                }
                paintRect.left = cellStart;
                cellStart += cellWdth;
                paintRect.right = cellStart;
                // Skips cells that lie entirely left of the clip edge.
                if (clipRect.left < paintRect.right) {
                    boolean hasFilter = filter.h(colStart);
                    // The clip applies to this cell only; restoreToCount undoes it before the next
                    // column.
                    int saveCount = canvas.save();
                    canvas.clipRect(clipRect);
                    // A result of 0 or less means the cell is too small for a button, so nothing
                    // is drawn.
                    int buttonSize = computeFilterButtonSize(paintRect.height());
                    if (buttonSize > 0) {
                        // The button sits 2 pixels above the cell bottom, against the right edge.
                        // With buttonSize 16, right 200 and bottom 100: markerRect is 185..199 by
                        // 82..98. The triangle runs 187.2..196.8 at y 86.8, with its tip at (192,
                        // 93.2).
                        int buttonTop = paintRect.bottom - buttonSize - 2;
                        int right = paintRect.right;
                        float size = buttonSize;
                        float half = 0.5F * size;
                        markerRect.top = buttonTop;
                        int buttonBottom = markerRect.bottom = buttonTop + buttonSize;
                        markerRect.left = paintRect.right - (buttonSize - 1);
                        markerRect.right = markerRect.left + (buttonSize - 2);
                        arrowPath.reset();
                        float insetX = 0.2F * size;
                        float insetY = size * 0.3F;
                        float fright = right;
                        float arrowRight = fright - insetX;
                        float arrowTop = buttonTop + insetY;
                        float arrowLeft = insetX + (right - buttonSize);
                        float arrowBottom = buttonBottom - insetY;
                        float arrowTip = fright - half;
                        arrowPath.moveTo(arrowRight, arrowTop);
                        arrowPath.lineTo(arrowLeft, arrowTop);
                        arrowPath.lineTo(arrowTip, arrowBottom);
                        arrowPath.close();
                        paint.setAntiAlias(true);
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        paint.setColor(-1);
                        canvas.drawRect(markerRect, paint);
                        // Columns for which filter.h(colStart) is true get a different arrow
                        // colour.
                        if (hasFilter) {
                            paint.setColor(-10770387);
                        } else {
                            paint.setColor(-8947849);
                        }
                        canvas.drawPath(arrowPath, paint);
                        // A white outline is traced over the filled triangle's three edges.
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(-1);
                        canvas.drawLine(arrowRight, arrowTop, arrowLeft, arrowTop, paint);
                        canvas.drawLine(arrowLeft, arrowTop, arrowTip, arrowBottom, paint);
                        canvas.drawLine(arrowTip, arrowBottom, arrowRight, arrowTop, paint);
                        paint.setAntiAlias(false);
                    }
                    canvas.restoreToCount(saveCount);
                }
                // The next column's clip starts where this cell ended.
                clipRect.left = cellStart;
            }
            return;
        } catch (Throwable th) {
            return;
        }
    }

    /**
     * Nothing is drawn while a cell editor or popup is open, or when a cross-sheet selection
     * belongs to another sheet. activeSheetState.row holds a sheet index here.
     */
    private void drawFocusCell(Canvas canvas, Paint paint, VisibleRange range) {
        if (activeEditor == null) {
            return;
        }
        if (cellEditor != null) {
            return;
        }
        if (excelViewer.activePopup != null) {
            return;
        }
        if (isCrossSheetSelection() && getActiveSheetIdx() != activeSheetState.row) {
            return;
        }
        boolean frozen = cellStore.isFrozen();
        int frozenRows;
        int frozenCols;
        if (frozen) {
            frozenRows = cellStore.getFrozenRowCount();
            frozenCols = cellStore.getFrozenColumnCount();
        } else {
            frozenRows = 0;
            frozenCols = 0;
        }
        int startRow = this.activeRow;
        // Start and end are clamped to one beyond the visible range, so offsets of a huge focus
        // range stay near the screen. Starts inside frozen rows or columns are not clamped.
        if ((!frozen || startRow >= frozenRows) && startRow < range.firstRow - 1) {
            startRow = range.firstRow - 1;
        }
        int startCol = this.activeCol;
        if ((!frozen || startCol >= frozenCols) && startCol < range.firstColumn - 1) {
            startCol = range.firstColumn - 1;
        }
        int endRow = this.lastHitRow;
        if (endRow > range.lastRow + 1) {
            endRow = range.lastRow + 1;
        }
        int endCol = this.lastColMax;
        if (endCol > range.lastColumn + 1) {
            endCol = range.lastColumn + 1;
        }
        boolean inRange = !(range.firstRow > this.activeRow || range.lastRow < this.activeRow
                || range.firstColumn > this.activeCol || range.lastColumn < this.activeCol);
        // Draws when the active cell is in the visible range, or when it sits in a frozen column
        // or row that remains on screen.
        if (inRange
                || frozen && this.activeCol < frozenCols && (range.firstRow <= this.activeRow && this.activeRow <= range.lastRow || this.activeRow < frozenRows)
                || this.activeRow < frozenRows && (range.firstColumn <= this.activeCol && this.activeCol <= range.lastColumn || this.activeCol < frozenCols)) {
            int headHeight = getHeadingRowHeightInPixels();
            int cellWidth = computeHeadingColumnWidth(range.lastRow);
            int activeHeight = getRowHeight(this.activeRow);
            int activeWidth = getColumnWidthIncludingGap(this.activeCol);
            int x0;
            int x1;
            int y0;
            int y1;
            if (frozen) {
                if (this.activeCol < frozenCols) {
                    x0 = getColumnOffset(startCol) + cellWidth + 2 - scrollX;
                } else {
                    x0 = getColumnOffset(startCol) - colOffsetAdjust - scrollX + cellWidth + 2;
                }
                // Screen x where the frozen columns end.
                int paneLeft = getColumnOffset(frozenCols) + cellWidth + 2 - scrollX;
                if (this.activeCol < frozenCols) {
                    x1 = getColumnOffset(endCol) + cellWidth + 2 - scrollX;
                } else {
                    x1 = getColumnOffset(endCol) - colOffsetAdjust - scrollX + cellWidth + 2;
                    if (x1 < paneLeft && this.activeCol < frozenCols) {
                        activeWidth = x1 + activeWidth - paneLeft;
                        if (activeWidth < 0) {
                            x1 = paneLeft;
                            activeWidth = 0;
                        } else {
                            x1 = paneLeft;
                        }
                    }
                }
                // A scrolled focus cell that ends left of the pane gets width 0. Because x0 is
                // then moved to paneLeft, x0 < x2 fails and nothing is drawn.
                if (this.activeCol >= frozenCols && paneLeft > x1 + activeWidth) {
                    activeWidth = 0;
                }
                if (this.activeCol >= frozenCols && paneLeft > x0) {
                    x0 = paneLeft;
                }
                // Starts as the pane's bottom edge, used for clamping, and is replaced by rowTop
                // below when allowed.
                y0 = getRowOffset(frozenRows) + headHeight + 2 - scrollY;
                int rowTop;
                if (this.activeRow < frozenRows) {
                    rowTop = getRowOffset(startRow) + headHeight + 2 - scrollY;
                } else {
                    rowTop = getRowOffset(startRow) - rowOffsetAdjust + headHeight + 2 - scrollY;
                }
                if (this.activeRow < frozenRows) {
                    y1 = getRowOffset(endRow) + headHeight + 2 - scrollY;
                } else {
                    y1 = getRowOffset(endRow) - rowOffsetAdjust + headHeight + 2 - scrollY;
                    if (y1 < y0 && this.activeRow < frozenRows) {
                        activeHeight = y1 + activeHeight - y0;
                        if (activeHeight < 0) {
                            y1 = y0;
                            activeHeight = 0;
                        } else {
                            y1 = y0;
                        }
                    }
                }
                // Same rule vertically: a scrolled focus cell wholly above the pane collapses to
                // height 0.
                if (this.activeRow >= frozenRows && y0 > y1 + activeHeight) {
                    activeHeight = 0;
                }
                // a scrolled cell may not start above the frozen pane
                if (this.activeRow < frozenRows || y0 <= rowTop) {
                    y0 = rowTop;
                }
            } else {
                x0 = getColumnOffset(startCol) - colOffsetAdjust - scrollX + cellWidth + 2;
                y0 = getRowOffset(startRow) - rowOffsetAdjust - scrollY + headHeight + 2;
                x1 = getColumnOffset(endCol) - colOffsetAdjust - scrollX + cellWidth + 2;
                y1 = getRowOffset(endRow) - rowOffsetAdjust - scrollY + headHeight + 2;
            }
            // Both checks require a non-empty rectangle after clamping.
            int y2 = y1 + activeHeight;
            if (y0 < y2) {
                int x2 = x1 + activeWidth;
                if (x0 < x2) {
                    gridPainter.applyFocusFill(paint);
                    float fx0 = x0 - 1;
                    float fy0 = y0 - 1;
                    // The fill reaches one pixel past the stroke rectangle. The caller's stroke
                    // width is restored afterwards.
                    canvas.drawRect(fx0, fy0, x2 + 1, y2 + 1, paint);
                    gridPainter.applyFocusStroke(paint);
                    float swidth = paint.getStrokeWidth();
                    paint.setStrokeWidth(mSelectionSize);
                    canvas.drawRect(fx0, fy0, x2, y2, paint);
                    paint.setStrokeWidth(swidth);
                }
            }
        }
    }

    /**
     * Draws rows through drawRowRegion. Frozen rows come first, from the top; then the scrolled
     * rows from max(firstRow, frozenRows) to lastRow. The scrolled rows receive paneBottom so they
     * are clipped under the frozen ones.
     */
    private void drawColumnHeaders(Canvas canvas, Paint paint, VisibleRange range) {
        int headHeight = getHeadingRowHeightInPixels();
        int cellWidth = computeHeadingColumnWidth(range.lastRow);
        Rect paintRect = new Rect();
        Rect clipRect = new Rect();
        int viewWidth = getWidth();
        paintRect.left = 1;
        paintRect.right = cellWidth + 1;
        boolean frozen = cellStore.isFrozen();
        int frozenRows = 0;
        int paneBottom;
        if (frozen) {
            frozenRows = cellStore.getFrozenRowCount();
            paneBottom = getRowOffset(0) + headHeight + 2 - scrollY;
            for (int i = 0; i < frozenRows; i++) {
                int rowHeight = getRowHeightIncludingGap(i);
                // Zero-height rows are skipped and do not move the position.
                if (rowHeight != 0) {
                    int next = rowHeight + paneBottom;
                    // Rows that end above the top of the view only advance the position.
                    if (next >= 0) {
                        paneBottom = drawRowRegion(i, canvas, range, cellWidth, paneBottom, paintRect, clipRect, viewWidth, 0);
                    } else {
                        paneBottom = next;
                    }
                }
            }
        } else {
            paneBottom = 0;
        }
        int row = range.firstRow;
        // Frozen rows were already drawn above.
        if (row < frozenRows) {
            row = frozenRows;
        }
        int rowTop = getRowOffset(row) - rowOffsetAdjust - scrollY + headHeight + 2;
        for (; row <= range.lastRow; row++) {
            rowTop = drawRowRegion(row, canvas, range, cellWidth, rowTop, paintRect, clipRect, viewWidth, paneBottom);
        }
    }
}
