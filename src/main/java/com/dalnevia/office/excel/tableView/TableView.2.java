package com.dalnevia.office.excel.tableView;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.View;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.tableData.CellComments;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.RangePrompt;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.common.actions.ActionDispatcher;
import com.dalnevia.office.util.Counter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.ax;

/**
 * Grid view for one sheet. It draws cells, headings, selection frames and handles, frozen-pane
 * markers, move previews and split or resize guides, and handles the gesture, shape, scroll-bar
 * and action callbacks it implements.
 */
public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ShapeManager.ContentListener, ShapeManager.ContentObserver, ShapeManager.ContentCallback, ScrollBarHost.ViewListener, ActionDispatcher.ActionListener, ax.a_2 {
    /**
     * Static, so it is shared by every TableView. When set, onDraw times each frame and paints a
     * frame-rate box in the top-left corner.
     */
    public static boolean sTouchEnabled;

    protected ExcelViewer excelViewer;
    protected GridPainter painter;
    protected Selection gridSelection;

    private boolean dragging = false;
    private boolean isReplacing = false;
    private RangeMover dragState = null;

    protected int defaultRowHeight = 24;
    public int scrollX = 0;
    public int scrollY = 0;

    protected TableSheet activateModel = new DefaultCellStore();

    /**
     * Negative means no column resize is in progress. onDraw draws the vertical resize guide only
     * when this is at least zero.
     */
    private int columnToResize = -2;

    /**
     * Negative means no horizontal split drag. onDraw draws the split guide at dragStartY only
     * when this is at least zero.
     */
    private int hSplitIndex = -2;
    /**
     * onDraw uses this as the x position of the column resize guide.
     */
    private int touchMode = 0;
    /**
     * onDraw uses this as the y position of the horizontal split guide.
     */
    private int dragStartY = 0;
    private Counter cellHelper = new Counter();

    private boolean isDragging = false;
    private boolean needsScroll = false;

    protected int colHeaderOffset = 0;
    protected int hoverCol = 0;
    protected int hitIndexX = 0;
    protected int headingRowOffset = 0;
    protected boolean editing = false;

    private boolean activeCellVisible=true;
    protected HitRegions bitmapCache = new HitRegions(20);
    protected Rect visibleBounds = new Rect();
    private Rect dirtyRect = new Rect();

    protected ShapeManager activeRenderer = null;
    private int lastHandleX = -1;
    private int lastHandleY = -1;
    private boolean isEditing = false;

    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint = new Paint();
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private DashPathEffect dashEffect = null;
    private int arrowSize = 5;

    protected int cacheVersion = 0;

    public static interface EditListener {
        public void onNameChanged(String oldName, String newName);

        public void onFlagChanged(String name, boolean flag);

        void onModeChanged(boolean mode);
    }

    /**
     * Leaves keypad mode and hides the edit bar. It then hides the number keys only when they are
     * enabled and the view is shorter than getHeightMin(). Any failure is swallowed, so a posted
     * run can never throw.
     */
    public final class HideKeysTask implements Runnable {
        @Override
        public final void run() {

            if (excelViewer == null) {
                return;
            }
            try {
                if (excelViewer.fullScreen) {
                    return;
                }
                excelViewer.editBar.setHidden(true);

                excelViewer.setKeypadMode(false);
                // Focus is restored only when autoCommit is off.
                if (!excelViewer.autoCommit) {
                    excelViewer.restoreFocus();
                }
                if (!excelViewer.numberKeysEnabled) {
                    return;
                }

                // A view at least getHeightMin() tall keeps the number keys as they are.
                if (getHeight() >= getHeightMin()) {
                    return;
                }

                NumberKeys numberKeys = excelViewer.getNumberKeys();
                if ((numberKeys != null) && (numberKeys.getVisibility() != View.GONE)) {
                    numberKeys.setVisibility(View.GONE);
                }
                return;

            } catch (Throwable ignore) {
                return;
            }
        }
    }

    /**
     * Forwards both range-prompt choices to applyToRange with the row and column captured when the
     * prompt was created. applyRange passes false and applyRangeAll passes true.
     */
    private final class ScrollCallback implements RangePrompt.ScrollListener {
        private int row;
        private int col;

        public ScrollCallback(int row, int col) {
            this.row = row;
            this.col = col;
        }

        @Override
        public final void applyRange() {
            TableView.this.applyToRange(false, this.row, this.col);

        }

        @Override
        public final void applyRangeAll() {
            TableView.this.applyToRange(true, this.row, this.col);

        }

    }

    /**
     * Enters keypad mode and shows the edit bar, and also the number keys when they are enabled.
     * It does nothing in full-screen mode or without a viewer, and any failure is swallowed.
     */
    public final class ShowKeysTask implements Runnable {
        @Override
        public final void run() {

            if (excelViewer == null) {
                return;
            }
            try {
                if (excelViewer.fullScreen) {
                    return;
                }
                // The layout update is posted before the edit bar is shown.
                excelViewer.postUpdateLayout();
                excelViewer.editBar.setHidden(false);

                excelViewer.setKeypadMode(true);
                if (!excelViewer.numberKeysEnabled) {
                    return;
                }

                NumberKeys numberKeys = excelViewer.getNumberKeys();
                if ((numberKeys != null) && (numberKeys.getVisibility() != View.VISIBLE)) {
                    numberKeys.setVisibility(View.VISIBLE);
                }
                return;

            } catch (Throwable ignore) {
                return;
            }
        }
    }

    public static interface ViewCallbacks {

        public abstract DateFormat getDateFormat();

        public abstract void onSheetChanged(org.apache.poi.hssf.usermodel.o sheet);

        public abstract void onCellSelected(int row, int column);

        public abstract void onError(Throwable error);

        public abstract void onMessage(String message);

        public abstract void onColumnChanged(int column);

        public abstract void onRowChanged(int row);

        public abstract void onZoomChanged(int zoom);

        public abstract void onClose();

        public abstract void onRefresh();
    }

    /**
     * Timer task that re-runs autoSizeHeadings on the timer thread.
     */
    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {

            autoSizeHeadings();
        }
    }

    protected static final class BorderStyle {
        protected RectF bounds = null;
        protected boolean drawTop = true;
        protected boolean drawLeft = true;
        protected boolean drawRight = true;
        protected boolean drawBottom = true;
    }

    /**
     * Pixel bounds of a selection, filled by updateSelectionBounds. Every caller in onDraw reads
     * them the same way: top is startRow, bottom is left + endRow, left is endCol, and right is
     * anchorRow + anchorCol.
     */
    protected static final class CellBounds {
        protected int startRow;
        protected int left;
        protected int endRow;
        protected int endCol;
        protected int anchorRow;
        protected int anchorCol;
    }

    protected static final class ScrollState {
        protected int row = 0;
        protected int column = 0;
        protected int count = 0;
        protected boolean dirty = false;
    }

    /**
     * Returns the column whose left edge is at or before the given pixel offset and stores that edge in
     * {@code cellHelper}. Offsets past the cached edges are walked with the default column width.
     */
    private int findColumnAt(int x, Counter cellHelper) {
        // columnEdges holds ascending left-edge pixel offsets, one per cached column. It must be
        // non-null and non-empty here, because its last entry is read directly.
        int high = this.columnEdges.length - 1;
        int lastEdge = this.columnEdges[high];
        if (lastEdge < x) {
            // Past the cache, whole default-width steps are skipped at once, with one extra pixel
            // per column for the grid line. Example: default width 64 gives a step of 65. With x
            // 200 beyond the last edge, 3 columns and 195 pixels are skipped, and the loop walks
            // the rest using real widths.
            int step = getDefaultColWidthInPixels() + 1;
            int skipped = (x - lastEdge) / step;
            int column = high + skipped;
            int edge = lastEdge + skipped * step;
            int columnStart = edge;
            int next;
            for (; edge < x; edge = next) {
                int width = computeColumnPixels(column);
                // A zero-width (hidden) column adds no pixels and no grid line, so the edge stays
                // put while the column index advances.
                if (width > 0) {
                    width++;
                    next = width + edge;
                } else {
                    next = edge;
                }
                column++;
                // This records the left edge of the column just walked. The loop exits once the
                // next edge reaches x, and column - 1 is that walked column.
                columnStart = edge;
            }
            if (cellHelper != null) {
                cellHelper.value = columnStart;
            }
            // A result of zero or less is returned unchanged, so the result is never decremented
            // below zero here.
            if (column <= 0) {
                return column;
            }
            column--;
            return column;
        }
        int low = 0;
        int edge;
        while (true) {
            // Binary search for the last cached edge at or below x. It works because the branch
            // above guarantees columnEdges[high] >= x.
            int mid = high + low >> 1;
            edge = this.columnEdges[mid];
            if (edge != x) {
                if (edge > x) {
                    high = mid;
                } else {
                    low = mid;
                }
                // When the window closes to adjacent entries, low is taken unless the high edge is
                // itself at or below x.
                if (high - low < 2) {
                    if (this.columnEdges[high] > x) {
                        edge = this.columnEdges[low];
                        high = low;
                        break;
                    }
                    edge = this.columnEdges[high];
                    break;
                }
                if (high > low) {
                    continue;
                }
            }
            // This is reached on an exact hit: the column starting exactly at x is mid.
            high = mid;
            break;
        }
        if (cellHelper != null) {
            cellHelper.value = edge;
        }
        // skip hidden columns that share the same edge
        int next = high + 1;
        // Example: edges {0, 65, 65, 130} with x = 65 hit index 1. Index 2 shares that edge, so 2
        // is returned; index 3 differs and stops the walk.
        while (true) {
            int column = high;
            high = next;
            if (high >= this.columnEdges.length || this.columnEdges[high] != edge) {
                return column;
            }
            next = high + 1;
        }
    }

    /**
     * The top-left corner of the grid selection serves as the active cell.
     */
    public org.apache.poi.hssf.usermodel.m getActiveCell() {
        return activateModel.getCell(this.gridSelection.top, this.gridSelection.left);
    }

    public int getActiveCellColumn() {

        return this.gridSelection.left;
    }

    /**
     * notifyCellChanged is called right after the new listener is installed.
     */
    public void setCellManagementListener(EditListener editListener) {
        this.cellManagementListener = editListener;
        notifyCellChanged();
    }

    /**
     * No-op default, so callers never need a null check before notifying.
     */
    EditListener cellManagementListener = new EditListener() {

        @Override
        public final void onNameChanged(String oldName, String newName) {
        }

        @Override
        public final void onFlagChanged(String name, boolean flag) {
        }

        @Override
        public final void onModeChanged(boolean mode) {
        }
    };

    public FormulaController activeEditor = null;
    private CellBounds cellBounds2 = new CellBounds();
    public TableOverlay activeMarker = null;


    boolean drawSelection = true;


    protected Rect visibleRect = new Rect();
    protected int[] columnEdges = null;
    protected ax workbook = null;
    protected boolean dragging2 = false;
    public boolean drawingEnabled = false;
    public int selectionMode = 0;
    private float dotRadius = 7.0F;
    private float handleStrokeWidth = 2.0F;
    private float activeStrokeWidth = 2.0F;
    private float outlineStroke = 3.0F;
    private float crossStroke = 2.0F;
    private float handleSize = 7.5F;
    private int clampedScrollX = 0;
    private int clampedScrollY = 0;
    public int[] screenLocation = new int[2];
    private boolean circleInvalid = false;
    private org.apache.poi.hssf.usermodel.h drawingPatriarch = null;
    private ArrayList<BorderStyle> ovalMarkers = new ArrayList<>();
    private ArrayList<CellComments.Comment> commentList = new ArrayList<>();
    private float arrowStroke = 2.0F;
    private Path arrowPath2 = new Path();
    protected SheetOverlay sheetOverlay = null;

    @Override
    protected void onDraw(Canvas canvas) {
        // The start time is taken only when the frame-rate box will be drawn.
        long draw_start = sTouchEnabled ? System.currentTimeMillis() : 0L;

        // The model refreshes its dirty state only while a workbook is set and that workbook's A
        // flag is clear.
        if (workbook != null && !workbook.A && this.activateModel != null) {
            this.activateModel.refreshIfDirty();
        }
        // The view's top-left corner in content coordinates: viewport origin plus scroll offset.
        int left = viewportX + scrollX;
        int top = viewportY + scrollY;
        Rect drawRect = new Rect(left, top, getWidth() + left, getHeight() + top);
        Rect clipBounds = new Rect();
        // Clip bounds come in view coordinates, so they are moved into content space before
        // intersecting. If the clip misses the view, the frame ends here, before any canvas.save,
        // so nothing needs restoring.
        if (canvas.getClipBounds(clipBounds)) {
            clipBounds.offset(left, top);
            if (!drawRect.intersect(clipBounds)) {
                return;
            }
        }
        // The visible rows and columns are looked up while drawRect is still in content
        // coordinates.
        int rowStart = getFirstVisibleRow(drawRect);
        int rowEnd = getLastVisibleRow(drawRect);
        int colStart = getFirstVisibleColumn(drawRect);
        int colEnd = getLastVisibleColumn(drawRect);
        VisibleRange range = new VisibleRange(rowStart, rowEnd, colStart, colEnd);
        updatePaddingFor(range);
        this.fillPaint.reset();
        this.textPaint.reset();
        this.painter.applyBackground(this.fillPaint);
        // From here on everything is drawn in view coordinates. visibleRect keeps this view-space
        // rectangle for the marker clipping below.
        drawRect.offset(-left, -top);
        this.visibleRect.set(drawRect);
        // Restored at the very end of onDraw. Both paints are shared by every pass below, so each
        // pass saves and restores any stroke width, colour or style it changes.
        int save = canvas.save();
        canvas.clipRect(drawRect);
        if (this.activateModel != null) {
            this.activateModel.prepareDraw();
        }
        canvas.drawRect(drawRect, this.fillPaint);


        // The previous values are kept and both fields are set to -10000, so the draw passes start
        // from an unset state. After drawing, onActiveCellChanged fires only if both are
        // non-negative and at least one differs from the previous frame.
        int oldColHeaderOffset = this.colHeaderOffset;
        int oldHoverCol = this.hoverCol;
        this.colHeaderOffset = -10000;
        this.hoverCol = -10000;
        this.hitIndexX = -1;
        this.headingRowOffset = -1;
        this.editing = false;
        // When circle markers are invalid, the validation data is reloaded and both marker lists
        // are emptied before the passes below run.
        if (this.circleInvalid) {
            this.drawingPatriarch = getDataValidation();
            this.commentList.clear();
            this.ovalMarkers.clear();
        }
        // Drawing order decides what covers what. Grid, headings, cells and comments come first,
        // then the selection overlays, focus cell and markers, and then guides, scroll bars and
        // previews on top.
        drawGridLines(canvas, this.fillPaint, range);
        drawColumnHeaders(canvas, this.fillPaint, range);
        drawVisibleCells(canvas, this.textPaint, range);
        drawComments(canvas, this.textPaint, range);
        // A non-null dragState means a range move is under way. The moved range is shaded only
        // when the drag started in the model now shown; the target range is always framed.
        if (this.dragState != null) {
            Paint sidebarPaint = this.fillPaint;
            if (drawSelection && this.activateModel == this.dragState.model) {
                this.bitmapCache.setVisible(false);
                if (updateSelectionBounds(range, this.gridSelection)) {
                    int cellTop = this.cellBounds2.startRow;
                    int cellBottom = this.cellBounds2.left + this.cellBounds2.endRow;
                    int cellLeft = this.cellBounds2.endCol;
                    int cellRight = this.cellBounds2.anchorCol + this.cellBounds2.anchorRow;
                    // An empty or inverted rectangle means the selection lies outside the visible
                    // range. Nothing is drawn, and bitmapCache stays hidden.
                    if ((cellTop < cellBottom) && (cellLeft < cellRight)) {
                        sidebarPaint.setFlags(0);
                        sidebarPaint.setShader(null);
                        sidebarPaint.setStyle(Paint.Style.FILL);
                        sidebarPaint.setColor(1439090374);
                        this.bitmapCache.setVisible(true);
                        this.bitmapCache.setBounds(cellLeft, cellTop, cellRight, cellBottom);
                        canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, sidebarPaint);
                        // The handle anchor is the midpoint of the top edge.
                        this.lastHandleX = ((cellLeft + cellRight) / 2);
                        this.lastHandleY = cellTop;
                    }
                }
            }

            Paint targetPaint = this.fillPaint;
            if (drawSelection && updateSelectionBounds(range, this.dragState.selection)) {
                int cellTop = this.cellBounds2.startRow;
                int cellBottom = this.cellBounds2.left + this.cellBounds2.endRow;
                int cellLeft = this.cellBounds2.endCol;
                int cellRight = this.cellBounds2.anchorRow + this.cellBounds2.anchorCol;
                if ((cellTop < cellBottom) && (cellLeft < cellRight)) {
                    targetPaint.setFlags(0);
                    targetPaint.setShader(null);
                    targetPaint.setStyle(Paint.Style.FILL);
                    targetPaint.setColor(576432173);
                    // The target frame sits one pixel outside the cells on every side.
                    float frameLeft = cellLeft - 1;
                    float frameTop = cellTop - 1;
                    float frameRight = cellRight + 1;
                    float frameBottom = cellBottom + 1;
                    canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, targetPaint);
                    // The fill paint's stroke width is saved so later passes get it back
                    // unchanged.
                    float width = targetPaint.getStrokeWidth();
                    targetPaint.setStyle(Paint.Style.STROKE);
                    targetPaint.setColor(-1434602112);
                    targetPaint.setStrokeWidth(2.0F);
                    canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, targetPaint);
                    targetPaint.setStrokeWidth(width);
                }
            }
        } else {
            Paint sidebarPaint = this.fillPaint;
            if (drawSelection) {
                // Paste-style marker: the destination range gets fill, frame, handles and a corner
                // cross, and the source range gets a thicker outline.
                if (activeMarker != null) {

                    if (activeMarker != null) {
                        bitmapCache.setVisible(false);

                        if (updateSelectionBounds(range, activeMarker.destination)) {
                            sidebarPaint.setFlags(0);
                            sidebarPaint.setShader(null);

                            int cellTop = cellBounds2.startRow;
                            int cellBottom = cellBounds2.endRow + cellBounds2.left;
                            int cellLeft = cellBounds2.endCol;
                            int cellRight = cellBounds2.anchorCol + cellBounds2.anchorRow;
                            if ((cellTop < cellBottom) && (cellLeft < cellRight)) {
                                int frameLeft = cellLeft - 1;
                                int frameTop = cellTop - 1;
                                sidebarPaint.setStyle(Paint.Style.FILL);
                                sidebarPaint.setColor(679327104);
                                bitmapCache.setVisible(true);
                                // The hit bounds stop at cellRight and cellBottom, one pixel short
                                // of the filled rectangle.
                                bitmapCache.setBounds(frameLeft, frameTop, cellRight, cellBottom);
                                canvas.drawRect(frameLeft, frameTop, cellRight + 1, cellBottom + 1, sidebarPaint);
                                float width = sidebarPaint.getStrokeWidth();
                                if (dragging2) {
                                    sidebarPaint.setStrokeWidth(activeStrokeWidth);
                                } else {
                                    sidebarPaint.setStrokeWidth(handleStrokeWidth);
                                }

                                sidebarPaint.setStyle(Paint.Style.STROKE);
                                sidebarPaint.setColor(-8538752);
                                float right = cellRight;
                                float bottom = cellBottom;
                                canvas.drawRect(frameLeft, frameTop, right, bottom, sidebarPaint);

                                drawSelectionHandles(canvas, sidebarPaint, range, activeMarker.destination, frameLeft, frameTop, cellRight, cellBottom);

                                // small cross at the bottom-right corner
                                sidebarPaint.setAntiAlias(true);
                                sidebarPaint.setStrokeWidth(crossStroke);
                                // The cross is centred on the bottom-right corner and reaches half
                                // of handleSize each way. With 7.5, each arm spans 3.75 pixels
                                // either side.
                                float centerX = handleSize * 0.5F;
                                float crossLeft = right - centerX;
                                float crossRight = crossLeft + handleSize;
                                float crossTop = bottom - centerX;
                                float crossBottom = crossTop + handleSize;

                                sidebarPaint.setStyle(Paint.Style.STROKE);
                                sidebarPaint.setColor(-1);
                                canvas.drawLine(crossLeft, bottom, crossRight, bottom, sidebarPaint);
                                canvas.drawLine(right, crossTop, right, crossBottom, sidebarPaint);
                                sidebarPaint.setAntiAlias(false);
                                sidebarPaint.setStrokeWidth(width);
                            }
                            if (updateSelectionBounds(range, activeMarker.source)) {
                                int sourceTop = cellBounds2.startRow;
                                int sourceBottom = cellBounds2.left + cellBounds2.endRow;
                                int sourceLeft = cellBounds2.endCol;
                                int sourceRight = cellBounds2.anchorRow + cellBounds2.anchorCol;
                                if ((sourceTop < sourceBottom) && (sourceLeft < sourceRight)) {
                                    sidebarPaint.setStyle(Paint.Style.FILL);
                                    sidebarPaint.setColor(0);
                                    float frameLeft = sourceLeft - 1;
                                    float frameTop = sourceTop - 1;
                                    canvas.drawRect(frameLeft, frameTop, sourceRight + 1, sourceBottom + 1, sidebarPaint);
                                    sidebarPaint.setStyle(Paint.Style.STROKE);
                                    sidebarPaint.setColor(-301989888);
                                    float width = sidebarPaint.getStrokeWidth();
                                    sidebarPaint.setStrokeWidth(outlineStroke);
                                    canvas.drawRect(frameLeft, frameTop, sourceRight, sourceBottom, sidebarPaint);
                                    sidebarPaint.setStrokeWidth(width);
                                }
                            }

                        }
                    }
                } else if (this.activeEditor != null) {

                    // While a formula editor is active, drawSelections draws the selection
                    // instead.
                    drawSelections(canvas, sidebarPaint, range);
                } else if (hasValidationDropdown()) {
                    if (updateSelectionBounds(range, this.gridSelection)) {
                        sidebarPaint.setFlags(0);
                        sidebarPaint.setShader(null);

                        int cellTop = cellBounds2.startRow;
                        int cellBottom = cellBounds2.left + cellBounds2.endRow;
                        int cellLeft = cellBounds2.endCol;
                        int cellRight = cellBounds2.anchorRow + cellBounds2.anchorCol;
                        if ((cellTop < cellBottom) && (cellLeft < cellRight)) {
                            painter.applySelectionFill(sidebarPaint);
                            int frameLeft = cellLeft - 1;
                            int frameTop = cellTop - 1;
                            this.bitmapCache.setVisible(true);
                            this.bitmapCache.setBounds(frameLeft, frameTop, cellRight, cellBottom);
                            // A single-cell selection gets only the outline, with no fill.
                            if (!gridSelection.isSingleCell()) {
                                canvas.drawRect(frameLeft, frameTop, cellRight + 1, cellBottom + 1, sidebarPaint);
                            }
                            float width = sidebarPaint.getStrokeWidth();

                            if (dragging2) {
                                painter.applyActiveBorder(sidebarPaint);
                                sidebarPaint.setStrokeWidth(this.activeStrokeWidth);
                                canvas.drawRect(frameLeft, frameTop, cellRight, cellBottom, sidebarPaint);
                            } else {
                                painter.applySelectionBorder(sidebarPaint);
                                sidebarPaint.setStrokeWidth(this.handleStrokeWidth);
                                canvas.drawRect(frameLeft, frameTop, cellRight, cellBottom, sidebarPaint);

                                // The handle anchor is updated only when dragging2 is off.
                                this.lastHandleX = ((frameLeft + cellRight) / 2);
                                this.lastHandleY = frameTop;
                            }
                            drawSelectionHandles(canvas, sidebarPaint, range, this.gridSelection, frameLeft, frameTop, cellRight, cellBottom);

                            // drop-down button next to the bottom-right corner of the selection
                            Rect comboBounds = this.bitmapCache.bounds;
                            // Example: a button size of 40 gives an arrow 16.8 wide and 9.6 tall,
                            // centred in the square.
                            float dropdownSize = bitmapCache.buttonSize;
                            float dropdownLeft = comboBounds.right + bitmapCache.buttonOffset;
                            float dropdownTop = comboBounds.bottom - dropdownSize;
                            float dropdownRight = dropdownLeft + dropdownSize;
                            float dropdownBottom = dropdownTop + dropdownSize;

                            float arrowWidth = 0.42F * dropdownSize;
                            float arrowHeight = dropdownSize * 0.24F;
                            float arrowLeft = (dropdownRight + dropdownLeft - arrowWidth) * 0.5F;
                            float arrowTop = (dropdownBottom + dropdownTop - arrowHeight) * 0.5F;
                            float arrowRight = arrowLeft + arrowWidth;
                            float arrowBottom = arrowTop + arrowHeight;

                            sidebarPaint.setAntiAlias(true);
                            // The button is filled with whatever colour the border pass left on
                            // the paint, then outlined in white.
                            int oldColor = sidebarPaint.getColor();
                            Paint.Style oldStyle = sidebarPaint.getStyle();
                            float oldStrokeWidth = sidebarPaint.getStrokeWidth();
                            sidebarPaint.setStyle(Paint.Style.FILL);
                            sidebarPaint.setColor(oldColor);

                            canvas.drawRect(dropdownLeft, dropdownTop, dropdownRight, dropdownBottom, sidebarPaint);
                            sidebarPaint.setStyle(Paint.Style.STROKE);
                            sidebarPaint.setStrokeWidth(this.arrowStroke);
                            sidebarPaint.setColor(-1);
                            canvas.drawRect(dropdownLeft, dropdownTop, dropdownRight, dropdownBottom, sidebarPaint);

                            sidebarPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            // A zero stroke width gives a hairline, so the triangle's outline adds
                            // almost nothing to its fill.
                            sidebarPaint.setStrokeWidth(0.0F);
                            sidebarPaint.setColor(-1);
                            this.arrowPath2.reset();
                            this.arrowPath2.moveTo(arrowLeft, arrowTop);
                            this.arrowPath2.lineTo(arrowRight, arrowTop);
                            this.arrowPath2.lineTo((arrowRight + arrowLeft) * 0.5F, arrowBottom);
                            this.arrowPath2.close();
                            canvas.drawPath(this.arrowPath2, sidebarPaint);

                            sidebarPaint.setAntiAlias(false);
                            sidebarPaint.setColor(oldColor);
                            sidebarPaint.setStyle(oldStyle);
                            sidebarPaint.setStrokeWidth(oldStrokeWidth);

                            sidebarPaint.setStrokeWidth(width);
                        }
                    }
                } else if (activeRenderer == null || activeRenderer.getSelectedShape() == null) {
                    // A single-cell selection again gets the outline only. This branch runs only
                    // when no shape is selected.
                    boolean b = gridSelection.isSingleCell();
                    this.bitmapCache.setVisible(false);
                    if (updateSelectionBounds(range, this.gridSelection)) {
                        int cellTop = this.cellBounds2.startRow;
                        int cellBottom = this.cellBounds2.left + this.cellBounds2.endRow;
                        int cellLeft = this.cellBounds2.endCol;
                        int cellRight = this.cellBounds2.anchorRow + this.cellBounds2.anchorCol;
                        if ((cellTop < cellBottom) && (cellLeft < cellRight)) {
                            this.painter.applySelectionFill(sidebarPaint);
                            int frameLeft = cellLeft - 1;
                            int frameTop = cellTop - 1;
                            this.bitmapCache.setVisible(true);
                            this.bitmapCache.setBounds(frameLeft, frameTop, cellRight, cellBottom);
                            if (!b) {
                                canvas.drawRect(frameLeft, frameTop, cellRight + 1, cellBottom + 1, sidebarPaint);
                            }
                            float width = sidebarPaint.getStrokeWidth();

                            if (this.dragging2) {
                                this.painter.applyActiveBorder(sidebarPaint);
                                sidebarPaint.setStrokeWidth(this.activeStrokeWidth);
                                canvas.drawRect(frameLeft, frameTop, cellRight, cellBottom, sidebarPaint);
                            } else {
                                this.painter.applySelectionBorder(sidebarPaint);
                                sidebarPaint.setStrokeWidth(this.handleStrokeWidth);
                                canvas.drawRect(frameLeft, frameTop, cellRight, cellBottom, sidebarPaint);
                                this.lastHandleX = ((frameLeft + cellRight) / 2);
                                this.lastHandleY = frameTop;
                            }
                            drawSelectionHandles(canvas, sidebarPaint, range, this.gridSelection, frameLeft, frameTop, cellRight, cellBottom);
                            sidebarPaint.setStrokeWidth(width);
                        }
                    }


                }
            }
        }
        drawFocusCell(canvas, this.fillPaint, range);
        // Markers are clipped to the area right of and below the headings, with a 2-pixel gap.
        // Frozen panes are drawn one by one, each with its own clip and pane number.
        if (this.circleInvalid && this.ovalMarkers != null && this.ovalMarkers.size() > 0) {
            int headingHeight = getHeadingRowHeightInPixels();
            int headingWidth = getHeadingColumnWidthInPixels(range.lastRow);
            this.visibleBounds.set(this.visibleRect);
            this.visibleBounds.left += headingWidth + 2;
            this.visibleBounds.top += headingHeight + 2;
            boolean hasSheet = this.activateModel.hasFrozenPanes();
            int rowFreeze;
            int colFreeze;
            if (hasSheet) {
                rowFreeze = this.activateModel.getFrozenRows();
                colFreeze = this.activateModel.getFrozenColumns();
            } else {
                rowFreeze = 0;
                colFreeze = 0;
            }
            int markerSave = canvas.save();
            canvas.clipRect(this.visibleBounds);
            if (hasSheet) {
                // rowPx and colPx mark the freeze split: the heading offset plus the size of the
                // frozen rows or columns. The scroll offset is subtracted when they are used as
                // pane borders.
                int rowPx = this.visibleBounds.top;
                int colPx = this.visibleBounds.left;
                if (rowFreeze > 0) {
                    rowPx += getRowTop(rowFreeze);
                }
                if (colFreeze > 0) {
                    colPx += getColumnLeft(colFreeze);
                }
                // draw each frozen pane separately, clipped to its own area
                if (rowFreeze > 0) {
                    if (colFreeze > 0) {
                        // Panes are numbered 1 top-left, 2 top-right, 3 bottom-left, 4
                        // bottom-right. Each pass saves and restores, so the clips do not pile up.
                        this.visibleBounds.right = (colPx - this.scrollX);
                        this.visibleBounds.bottom = (rowPx - this.scrollY);
                        int i2 = canvas.save();
                        canvas.clipRect(this.visibleBounds);
                        drawMarkers(canvas, 1);
                        canvas.restoreToCount(i2);

                        this.visibleBounds.left = (colPx - this.scrollX);
                        this.visibleBounds.right = this.visibleRect.right;
                        i2 = canvas.save();
                        canvas.clipRect(this.visibleBounds);
                        drawMarkers(canvas, 2);
                        canvas.restoreToCount(i2);

                        this.visibleBounds.left = (this.visibleRect.left + headingWidth + 2);
                        this.visibleBounds.right = (colPx - this.scrollX);
                        this.visibleBounds.top = (rowPx - this.scrollY);
                        this.visibleBounds.bottom = this.visibleRect.bottom;
                        i2 = canvas.save();
                        canvas.clipRect(this.visibleBounds);
                        drawMarkers(canvas, 3);
                        canvas.restoreToCount(i2);

                        // Top and bottom still hold the lower band set for pane 3, so pane 4 is
                        // the bottom-right area.
                        this.visibleBounds.left = (colPx - this.scrollX);
                        this.visibleBounds.right = this.visibleRect.right;
                        i2 = canvas.save();
                        canvas.clipRect(this.visibleBounds);
                        drawMarkers(canvas, 4);
                        canvas.restoreToCount(i2);
                    } else {
                        // With rows frozen only, pane 1 lies above the split and pane 2 below it.
                        this.visibleBounds.bottom = (rowPx - this.scrollY);
                        this.visibleBounds.left = colPx;
                        this.visibleBounds.right = this.visibleRect.right;
                        int i2 = canvas.save();
                        canvas.clipRect(this.visibleBounds);
                        drawMarkers(canvas, 1);
                        canvas.restoreToCount(i2);

                        this.visibleBounds.left = colPx;
                        this.visibleBounds.top = (rowPx - this.scrollY);
                        this.visibleBounds.bottom = this.visibleRect.bottom;
                        i2 = canvas.save();
                        canvas.clipRect(this.visibleBounds);
                        drawMarkers(canvas, 2);
                        canvas.restoreToCount(i2);
                    }
                } else if (colFreeze > 0) {
                    // With columns frozen only, pane 1 lies left of the split and pane 2 right of
                    // it.
                    this.visibleBounds.right = (colPx - this.scrollX);
                    int i2 = canvas.save();
                    canvas.clipRect(this.visibleBounds);
                    drawMarkers(canvas, 1);
                    canvas.restoreToCount(i2);

                    this.visibleBounds.right = this.visibleRect.right;
                    this.visibleBounds.left = (colPx - this.scrollX);
                    i2 = canvas.save();
                    canvas.clipRect(this.visibleBounds);
                    drawMarkers(canvas, 2);
                    canvas.restoreToCount(i2);
                } else {
                    drawMarkers(canvas, 1);
                }
            } else {
                drawMarkers(canvas, 1);
            }
            canvas.restoreToCount(markerSave);
        }
        drawCells(canvas, this.textPaint, range);
        // A negative clamped scroll leaves an uncovered strip. A negative clampedScrollX paints a
        // strip -clampedScrollX tall below the heading row. Example: top 0, heading height 20,
        // clampedScrollX -30 gives y 21 to 51.
        if (clampedScrollX < 0 || clampedScrollY < 0) {
            Paint headerPaint = this.textPaint;
            if (clampedScrollX < 0 || clampedScrollY < 0) {
                int headingHeight = getHeadingRowHeightInPixels();
                int headingWidth = getHeadingColumnWidthInPixels(range.lastRow);
                getDrawingRect(this.dirtyRect);
                if (clampedScrollX < 0) {
                    int rectLeft = this.dirtyRect.left;
                    int headerRight = rectLeft + headingWidth + 1;
                    int gapTop = this.dirtyRect.top + headingHeight + 1;
                    int gapBottom = gapTop - clampedScrollX;
                    this.painter.applyHeaderFill(headerPaint);
                    float x1 = rectLeft;
                    float y1 = gapTop;
                    float x2 = headerRight;
                    float y2 = gapBottom;
                    canvas.drawRect(x1, y1, x2, y2, headerPaint);
                    this.painter.applyHeaderBorder(headerPaint);
                    canvas.drawRect(x1, y1, x2, y2, headerPaint);
                    headerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    headerPaint.setColor(-855310);
                    canvas.drawRect(headerRight + 1, gapTop + 1, this.dirtyRect.right, y2, headerPaint);
                }
                if (clampedScrollY < 0) {
                    int gapLeft = this.dirtyRect.left + headingWidth + 1;
                    // A negative clampedScrollY paints a strip -clampedScrollY wide right of the
                    // heading column, from the top of the view down.
                    int gapRight = gapLeft - clampedScrollY;
                    int rectTop = this.dirtyRect.top;
                    int headerBottom = headingHeight + rectTop + 1;
                    this.painter.applyHeaderFill(headerPaint);
                    float y1 = rectTop;
                    float x2 = gapRight;
                    float x1 = gapLeft;
                    float y2 = headerBottom;
                    canvas.drawRect(x1, y1, x2, y2, headerPaint);
                    this.painter.applyHeaderBorder(headerPaint);
                    canvas.drawRect(x1, y1, x2, y2, headerPaint);
                    headerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                    headerPaint.setColor(-855310);
                    canvas.drawRect(gapLeft + 1, headerBottom + 1, x2, this.dirtyRect.bottom, headerPaint);
                }
            }
        }


        draw_if(canvas, range);


        // Split guide: a white line covered by a dashed black one, with arrows above and below
        // pointing away. With arrowSize 5, the upper shaft runs from split-7 to split-17 and the
        // lower one from split+5 to split+15.
        if (this.hSplitIndex >= 0) {
            int right = getWidth();
            int split = this.dragStartY;
            this.borderPaint.setPathEffect(null);
            this.borderPaint.setColor(-1);
            canvas.drawLine((float) 0, split - 1, right, split - 1, this.borderPaint);
            this.borderPaint.setColor(-16777216);
            this.borderPaint.setPathEffect(this.dashEffect);
            canvas.drawLine((float) 0, split - 1, right, split - 1, this.borderPaint);
            int centerX = right / 2;
            this.borderPaint.setPathEffect(null);
            canvas.drawLine(centerX, split - 2 - this.arrowSize, centerX, split - 2 - this.arrowSize * 3, this.borderPaint);
            canvas.drawLine(centerX, split - 2 - this.arrowSize * 3, centerX - this.arrowSize, split - 2 - this.arrowSize * 2, this.borderPaint);
            canvas.drawLine(centerX, split - 2 - this.arrowSize * 3, this.arrowSize + centerX, split - 2 - this.arrowSize * 2, this.borderPaint);
            canvas.drawLine(centerX, this.arrowSize + split, centerX, this.arrowSize * 3 + split, this.borderPaint);
            canvas.drawLine(centerX, this.arrowSize * 3 + split, centerX - this.arrowSize, split + this.arrowSize * 2, this.borderPaint);
            canvas.drawLine(centerX, split + this.arrowSize * 3, centerX + this.arrowSize, split + this.arrowSize * 2, this.borderPaint);
        }

        // Resize guide: the same line-and-arrows pattern turned vertical at touchMode, with arrows
        // to the left and right.
        if (this.columnToResize >= 0) {
            int bottom_1 = getHeight();
            int left_1 = this.touchMode;
            this.borderPaint.setPathEffect(null);
            this.borderPaint.setColor(-1);
            canvas.drawLine(left_1 - 1, 0.0F, left_1 - 1, bottom_1, this.borderPaint);
            this.borderPaint.setColor(-16777216);
            this.borderPaint.setPathEffect(this.dashEffect);
            canvas.drawLine(left_1 - 1, 0.0F, left_1 - 1, bottom_1, this.borderPaint);
            int center_1 = bottom_1 / 2;
            this.borderPaint.setPathEffect(null);
            canvas.drawLine(left_1 - this.arrowSize - 2, center_1, left_1 - this.arrowSize * 3 - 2, center_1, this.borderPaint);
            canvas.drawLine(left_1 - this.arrowSize * 3 - 2, center_1, left_1 - this.arrowSize * 2 - 2, center_1 - this.arrowSize, this.borderPaint);
            canvas.drawLine(left_1 - this.arrowSize * 3 - 2, center_1, left_1 - this.arrowSize * 2 - 2, this.arrowSize + center_1, this.borderPaint);
            canvas.drawLine(this.arrowSize + left_1, center_1, this.arrowSize * 3 + left_1, center_1, this.borderPaint);
            canvas.drawLine(this.arrowSize * 3 + left_1, center_1, this.arrowSize * 2 + left_1, center_1 - this.arrowSize, this.borderPaint);
            canvas.drawLine(this.arrowSize * 3 + left_1, center_1, left_1 + this.arrowSize * 2, center_1 + this.arrowSize, this.borderPaint);
        }
        drawSelectionBounds(canvas, this.fillPaint, range);

        if (this.drawingEnabled) {
            drawSelectionBorder(canvas, this.fillPaint, range);
        }

        getScrollbarController().draw(this, canvas);
        // Translucent preview of the block being moved. Any failure is swallowed, and the canvas
        // state saved above is restored after the try either way.
        if (this.dragState != null) {
            if (this.dragState != null) {
                // translucent preview of the cells being moved
                int previewSave = canvas.save();
                try {
                    Rect previewRect = new Rect();
                    getDrawingRect(previewRect);
                    // The offset is the drawing origin minus the drag distance, clamped at zero on
                    // both axes.
                    int offsetX = previewRect.left - (dragState.currentX - dragState.originX);
                    int offsetY = previewRect.top - (dragState.currentY - dragState.originY);
                    if (offsetY < 0) {
                        offsetY = 0;
                    }
                    if (offsetX < 0) {
                        offsetX = 0;
                    }
                    int rowTop = getRowTop(dragState.firstRow);
                    int columnLeft = getColumnLeft(dragState.firstColumn);
                    int previewLeft = columnLeft + offsetX;
                    previewRect.set(previewLeft, offsetY + rowTop, dragState.previewBounds.width() + previewLeft, offsetY + rowTop + dragState.previewBounds.height());
                    new Rect();
                    int firstPreviewRow = getRowAt(previewRect.top);
                    int lastPreviewRow = getRowAt(previewRect.bottom);
                    int firstPreviewColumn = getColumnAt(previewRect.left);
                    int lastPreviewColumn = getColumnAt(previewRect.right);
                    // The preview never goes beyond the last row or column of the moved block.
                    int previewLastColumn = lastPreviewColumn > dragState.lastColumn ? dragState.lastColumn : lastPreviewColumn;
                    int previewLastRow = lastPreviewRow > dragState.lastRow ? dragState.lastRow : lastPreviewRow;
                    VisibleRange previewRange = new VisibleRange(firstPreviewRow, previewLastRow, firstPreviewColumn, previewLastColumn);
                    Paint previewPaint = dragState.previewPaint;
                    previewPaint.reset();
                    previewPaint.setFlags(0);
                    previewPaint.setShader(null);
                    previewPaint.setStyle(Paint.Style.FILL);
                    previewPaint.setColor(-1711276033);
                    previewRect.offset(-columnLeft, -rowTop);
                    canvas.clipRect(dragState.previewBounds);
                    canvas.drawRect(dragState.previewBounds, previewPaint);
                    drawPreviewGrid(canvas, previewPaint, previewRange, columnLeft, rowTop);
                    drawPreviewCells(canvas, previewPaint, previewRange, columnLeft, rowTop);
                    drawPreviewBorders(canvas, previewPaint, previewRange, columnLeft, rowTop);
                } catch (Throwable ignore) {
                }
                canvas.restoreToCount(previewSave);
            }
        } else {
            Paint overlayPaint = this.fillPaint;
            // The selection touches row 0 or column 0 while the view sits at the viewport origin
            // on an axis. Those frame edges are drawn again, clamped to just past the headings.
            // Example: heading width 40 gives minLeft 42, so a frameLeft of 39 draws at 42.
            if (drawSelection && activeMarker == null && activeEditor == null && (viewportX == 0 || viewportY == 0)
                    && (this.gridSelection.top <= 0 || this.gridSelection.left <= 0)
                    && (activeRenderer == null || activeRenderer.getSelectedShape() == null)) {
                boolean b = activateModel.hasFrozenPanes();
                // With frozen panes this runs only while one of the scroll offsets is zero.
                if ((!b || (scrollX == 0) || (scrollY == 0)) && updateSelectionBounds(range, this.gridSelection)) {
                    int cellTop = cellBounds2.startRow;
                    int cellBottomBase = cellBounds2.left;
                    int cellHeight = cellBounds2.endRow;
                    int cellLeft = cellBounds2.endCol;
                    int cellRightBase = cellBounds2.anchorRow;
                    int cellWidth = cellBounds2.anchorCol;
                    int headingHeight = getHeadingRowHeightInPixels();
                    int minLeft = getHeadingColumnWidthInPixels(range.lastRow) + 2;
                    int minTop = headingHeight + 2;
                    int cellBottom = cellBottomBase + cellHeight;
                    if (cellTop < cellBottom) {
                        int cellRight = cellWidth + cellRightBase;
                        if (cellLeft < cellRight) {
                            painter.applySelectionFill(overlayPaint);
                            int frameLeft = cellLeft - 1;
                            int lineX = minLeft;
                            if (frameLeft >= lineX) {
                                lineX = frameLeft;
                            }
                            int frameTop = cellTop - 1;
                            int lineY = minTop;
                            if (frameTop >= lineY) {
                                lineY = frameTop;
                            }
                            float width2 = overlayPaint.getStrokeWidth();
                            if (dragging2) {
                                painter.applyActiveBorder(overlayPaint);
                                overlayPaint.setStrokeWidth(activeStrokeWidth);
                            } else {
                                painter.applySelectionBorder(overlayPaint);
                                overlayPaint.setStrokeWidth(handleStrokeWidth);
                            }
                            // the selection touches the headings: draw the edges the regular frame would hide
                            boolean edgeDrawn;
                            boolean drawTop;
                            boolean drawCorner;
                            if (gridSelection.top == 0 && (!b || (scrollY == 0)) && viewportY == 0) {
                                float y = lineY;
                                canvas.drawLine(lineX, y, cellRight, y, overlayPaint);
                                edgeDrawn = true;
                                drawTop = true;
                                // The corner counts only if the top line was not clamped to
                                // minLeft.
                                drawCorner = (lineX == frameLeft);
                            } else {
                                edgeDrawn = false;
                                drawTop = false;
                                drawCorner = false;
                            }
                            boolean drawLeft;
                            if (gridSelection.left == 0 && (!b || (scrollX == 0)) && viewportX == 0) {
                                float x = lineX;
                                canvas.drawLine(x, lineY, x, cellBottom, overlayPaint);
                                drawLeft = true;
                                edgeDrawn = true;
                                if (lineY == frameTop) {
                                    drawCorner = true;
                                }
                            } else {
                                drawLeft = false;
                            }
                            if (edgeDrawn) {
                                // When both header-side edges are drawn, the corner dot is always
                                // shown.
                                if (drawLeft && drawTop) {
                                    drawCorner = true;
                                }
                                Selection selection = this.gridSelection;
                                if (this.activeCellVisible) {
                                    boolean entireColumn = selection.isEntireColumn();
                                    boolean entireRow = selection.isEntireRow();
                                    // Dot handles are skipped when both isEntireColumn and
                                    // isEntireRow are true. A whole column gets one dot on the top
                                    // edge and a whole row one dot on the left edge. Otherwise
                                    // there are midpoint, end and corner dots.
                                    if (!entireColumn || !entireRow) {
                                        overlayPaint.setAntiAlias(true);
                                        int oldColor = overlayPaint.getColor();
                                        Paint.Style oldStyle = overlayPaint.getStyle();
                                        float oldStrokeWidth = overlayPaint.getStrokeWidth();
                                        overlayPaint.setStrokeWidth(handleStrokeWidth);
                                        if (entireColumn) {
                                            if (drawTop) {
                                                // The dot is centred between the heading column's
                                                // edge (+2) and the view width.
                                                float centerX = (getWidth() + (getHeadingColumnWidthInPixels(range.lastRow) + 2)) * 0.5F;
                                                overlayPaint.setStyle(Paint.Style.FILL);
                                                overlayPaint.setColor(oldColor);
                                                float centerY = frameTop;
                                                canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
                                                overlayPaint.setStyle(Paint.Style.STROKE);
                                                overlayPaint.setColor(-1);
                                                canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
                                            }
                                        } else if (entireRow) {
                                            if (drawLeft) {
                                                float centerY = (getHeight() + (getHeadingRowHeightInPixels() + 2)) * 0.5F;
                                                overlayPaint.setStyle(Paint.Style.FILL);
                                                overlayPaint.setColor(oldColor);
                                                float centerX = frameLeft;
                                                canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
                                                overlayPaint.setStyle(Paint.Style.STROKE);
                                                overlayPaint.setColor(-1);
                                                canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
                                            }
                                        } else {
                                            boolean drawEnds;
                                            // The top midpoint needs right - left above 2, and the
                                            // left midpoint needs bottom - top above 3. Example:
                                            // left 0, right 3 draws the top dot; right 2 does not.
                                            if (selection.right - selection.left > 2) {
                                                if (drawTop) {
                                                    float centerX = (cellRight + frameLeft) * 0.5F;
                                                    overlayPaint.setStyle(Paint.Style.FILL);
                                                    overlayPaint.setColor(oldColor);
                                                    float centerY = frameTop;
                                                    canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
                                                    overlayPaint.setStyle(Paint.Style.STROKE);
                                                    overlayPaint.setColor(-1);
                                                    canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
                                                }
                                                drawEnds = true;
                                            } else {
                                                drawEnds = false;
                                            }

                                            if (selection.bottom - selection.top > 3) {
                                                if (drawLeft) {
                                                    float centerY = (cellBottom + frameTop) * 0.5F;
                                                    overlayPaint.setStyle(Paint.Style.FILL);
                                                    overlayPaint.setColor(oldColor);
                                                    float centerX = frameLeft;
                                                    canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
                                                    overlayPaint.setStyle(Paint.Style.STROKE);
                                                    overlayPaint.setColor(-1);
                                                    canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
                                                }
                                                drawEnds = true;
                                            }

                                            if (drawEnds) {
                                                overlayPaint.setStyle(Paint.Style.FILL);
                                                overlayPaint.setColor(oldColor);
                                                if (drawLeft) {
                                                    canvas.drawCircle(frameLeft, cellBottom, this.dotRadius, overlayPaint);
                                                }

                                                if (drawTop) {
                                                    canvas.drawCircle(cellRight, frameTop, this.dotRadius, overlayPaint);
                                                }

                                                overlayPaint.setStyle(Paint.Style.STROKE);
                                                overlayPaint.setColor(-1);
                                                if (drawLeft) {
                                                    canvas.drawCircle(frameLeft, cellBottom, this.dotRadius, overlayPaint);
                                                }

                                                if (drawTop) {
                                                    canvas.drawCircle(cellRight, frameTop, this.dotRadius, overlayPaint);
                                                }
                                            }

                                            overlayPaint.setStyle(Paint.Style.FILL);
                                            overlayPaint.setColor(oldColor);
                                            if (drawCorner) {
                                                canvas.drawCircle(frameLeft, frameTop, this.dotRadius, overlayPaint);
                                            }

                                            overlayPaint.setStyle(Paint.Style.STROKE);
                                            overlayPaint.setColor(-1);
                                            if (drawCorner) {
                                                canvas.drawCircle(frameLeft, frameTop, this.dotRadius, overlayPaint);
                                            }
                                        }

                                        overlayPaint.setAntiAlias(false);
                                        overlayPaint.setColor(oldColor);
                                        overlayPaint.setStyle(oldStyle);
                                        overlayPaint.setStrokeWidth(oldStrokeWidth);
                                    }
                                }

                                overlayPaint.setStrokeWidth(width2);
                            }
                        }
                    }
                }
            }
        }

        // Overlay bounds come from the view's position in its parent plus the heading sizes.
        // Failures are swallowed so the rest of the frame still completes.
        if (sheetOverlay != null) {
            try {
                if (sheetOverlay != null) {
                    String activeSheetName = getActiveSheetName();
                    if (!sheetOverlay.isHiddenOn(activeSheetName)) {
                        int viewLeft = this.getLeft();
                        int viewTop = this.getTop();
                        int viewRight = this.getRight();
                        int viewBottom = this.getBottom();
                        int columnHeaderHeight = this.getHeadingRowHeightInPixels();
                        int contentLeft = viewLeft + this.getHeadingColumnWidthInPixels(range.lastRow);
                        sheetOverlay.draw(canvas, contentLeft, viewTop + columnHeaderHeight, viewRight, viewBottom, this.fillPaint);
                    }
                }
            } catch (Throwable ignore) {
            }
        }

        if (this.colHeaderOffset >= 0 && this.hoverCol >= 0 && (oldColHeaderOffset != this.colHeaderOffset || oldHoverCol != this.hoverCol) && this.excelViewer != null) {
            this.excelViewer.onActiveCellChanged();
        }
        // These flags are one-shot: each is cleared and its callback fires once, on the first
        // frame drawn after it is set. A replace takes precedence and clears isEditing without
        // calling onEditFinished.
        if (this.dragging) {
            this.dragging = false;
            if (this.excelViewer != null) {
                this.excelViewer.onDragFinished();
            }
        }
        if (this.isReplacing) {
            this.isReplacing = false;
            if (this.excelViewer != null) {
                this.excelViewer.onReplaceFinished();
            }
            this.isEditing = false;
        } else if (this.isEditing) {
            this.isEditing = false;
            if (this.excelViewer != null) {
                this.excelViewer.onEditFinished();
            }
        }
        // frame rate indicator
        if (sTouchEnabled && this.excelViewer != null) {
            float scale = this.excelViewer.getDisplayScale();
            // Frames per second from this frame's duration. Example: 25 ms gives 40 (green) and 50
            // ms gives 20 (red, below 24). A 0 ms frame divides to infinity, which the int cast
            // turns into Integer.MAX_VALUE.
            int draw_end = (int) (1000.0F / (System.currentTimeMillis() - draw_start));
            float margin = scale * 15.0F;
            Paint paint = new Paint();
            if (draw_end < 24) {
                paint.setColor(-65536);
            } else {
                paint.setColor(-16711936);
            }
            float boxEnd = margin + 60.0F * scale;
            canvas.drawRect(margin, margin, boxEnd, boxEnd, paint);
            paint.setTextSize(40.0F * scale);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(-1);
            canvas.drawText(Integer.toString(draw_end), 30.0F * scale + margin, margin + scale * 45.0F, paint);
        }
        // Matches the save taken before the background fill.
        canvas.restoreToCount(save);
    }

}
