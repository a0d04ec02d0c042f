package com.dalnevia.office.excel.tableView;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import com.fenlerel.android.AppContext;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.PopupBarController;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.scroll.controllers.ScrollController;
import com.dalnevia.office.util.Counter;
import java.text.DateFormat;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.bb;

public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
        ShapeManager.Host, ShapeManager.SelectionListener, ShapeManager.ChangeListener,
        ScrollBarHost.Listener, ScrollController.Host, ax.a_2 {

    int columnCount;
    protected UnitConverter metrics;
    protected ExcelViewer excelViewer;
    protected int defaultRowHeight = 24;
    protected TableSheet sheetModel = new DefaultCellStore();
    protected int cacheVersion = 0;
    protected int cellPadding = 0;
    protected int freezeX = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public FormulaController activeEditor = null;
    public RangeMarker activeMarker = null;
    public int activeSheetIndex = 0;
    public int[] mScrollTarget = new int[2];
    protected Selection selection;
    protected HitRegions bitmapCache = new HitRegions(20);
    protected ShapeManager activeRenderer = null;
    protected ScrollBarHost gestureHandler = null;
    protected GestureDetector gestureDetector = null;
    protected boolean dragging2 = false;
    public boolean autoFit = false;
    public static boolean sTouchEnabled;
    public static int SCROLL_MODE_DOUBLE = 2;
    int cachedMaxScrollX = -1;
    int cachedMaxScrollY = -1;
    private static Rect scratchRect;
    private int anchorRow;
    private int anchorCol;
    private int columnOffset;
    private int headingScrollMode = 0;
    /**
     * Column being resized; -2 means none. The release path commits it only when it is -1 or more.
     */
    private int columnToResize = -2;
    /**
     * Row being resized; -2 means none, as for columnToResize.
     */
    private int hSplitIndex = -2;
    /**
     * Holds the x of the press, or of the moving resize edge during a column resize; dragStartY is
     * its y counterpart.
     */
    private int touchMode = 0;
    private int dragStartY = 0;
    private Counter cellHelper = new Counter();
    private Counter cellMetrics = new Counter();
    private float scaleFactor = 1.0F;
    private int dragStartRow2 = -1;
    private int dragStartCol2 = -1;
    /**
     * Holds the size of the row or column when its resize began, in sheet units, and is passed to
     * commitResize on release. -1 when no resize is open.
     */
    private int dragEndRow = -1;
    /**
     * Touch state: 0 idle, 1 row resize (hSplitIndex), 2 column resize (columnToResize), 3
     * selection drag, 4 a scroll left to the superclass. It is reset to 0 on every down and up.
     */
    private int autoScrollMode = 0;

    protected int defaultFontSize = 12;
    private boolean needsRedraw = false;
    private boolean isDragging = false;
    private boolean needsScroll = false;
    private boolean autoFit2 = true;
    private boolean drawHeadings = false;
    private long lastDrawTime = 0L;
    private int clipLeft = 0;
    private int clipTop = 0;
    private int clipRight = -1;
    private int clipBottom = -1;
    private Rect dirtyRect = new Rect();
    private int headingPadding = 4;
    private int mLastTouchX = -1;
    private int mLastTouchY = -1;
    private ViewCallbacks errorListener;
    private boolean isFormulaBar = false;
    private boolean headingResizePending = false;
    public boolean doubleTapPending = false;
    private boolean isSelecting = false;
    private boolean resizeStartPending = false;
    private boolean isMoving = false;
    private boolean dragging = false;
    private boolean isReplacing = false;
    private DragState dragState = null;
    /**
     * A no-op default, so onTouchEvent calls it without a null check.
     */
    EditListener cellManagementListener = new EditListener() {
        @Override
        public final void onModeChanged(boolean editMode) {
        }

        @Override
        public final void onFlagChanged(String cellValue, boolean isFormula) {
        }

        @Override
        public final void onNameChanged(String cellAddress, String cellValue) {
        }
    };
    /**
     * -1 while no heading resize press is pending; otherwise the uptime of that press.
     */
    private long flingStartTime = -1L;
    private Timer refreshTimer = null;
    private TextBoxEditManager clipboardLock = null;

    /**
     * Passes the stored column and row to sScrollCallback_help, with true when accepted and false
     * when declined.
     */
    private final class ScrollCallback implements com.dalnevia.office.excel.ui.ConfirmDialog.ScrollListener {
        private int column;
        private int row;

        public ScrollCallback(int col, int row) {
            column = col;
            this.row = row;
        }

        @Override
        public final void onDeclined() {
            sScrollCallback_help(false, column, row);
        }

        @Override
        public final void onAccepted() {
            sScrollCallback_help(true, column, row);
        }
    }

    /**
     * Returns early without a viewer or in full screen. Number keys are shown only when
     * numberKeysEnabled is set, and any exception is swallowed.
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
                excelViewer.postUpdateLayout();
                excelViewer.barController.setCollapsed(false);
                excelViewer.setKeyboardMode(true);
                if (!excelViewer.numberKeysEnabled)
                    return;
                NumberKeys keys = excelViewer.getNumberKeys();
                if (keys != null && keys.getVisibility() != View.VISIBLE) {
                    keys.setVisibility(View.VISIBLE);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Toolbars are restored only when autoCommit is off. Number keys are hidden only when the view
     * is shorter than getHeightMin().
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
                excelViewer.barController.setCollapsed(true);
                excelViewer.setKeyboardMode(false);
                if (!excelViewer.autoCommit) {
                    excelViewer.restoreToolbars();
                }
                if (!excelViewer.numberKeysEnabled)
                    return;
                if (getHeight() < getHeightMin()) {
                    NumberKeys keys = excelViewer.getNumberKeys();
                    if (keys != null && keys.getVisibility() != View.GONE) {
                        keys.setVisibility(View.GONE);
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Runs on the Timer's background thread, not the UI thread.
     */
    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            onResizeTimerElapsed();
        }
    }

    public static interface ViewCallbacks {
        void onCellSelected(int want_column, int want_row);

        void onSheetChanged(org.apache.poi.hssf.usermodel.o sheet);

        void onZoomChanged(int value);

        void onError(Throwable error);

        void onMessage(String message);

        void onRowChanged(int row);

        void onColumnChanged(int column);

        void onClose();

        void onRefresh();

        DateFormat getDateFormat();
    }

    public static interface EditListener {
        void onModeChanged(boolean editMode);

        void onFlagChanged(String cellValue, boolean isFormula);

        void onNameChanged(String cellAddress, String cellValue);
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
        protected int left;
        protected int anchorCol;
        protected int anchorRow;
        protected int endCol;
    }

    /**
     * Handlers are tried in a fixed order: an active dragState, the device scroll controller, the
     * scroll bars, shapes, gestureHandler, gestureDetector, then the switch below. An earlier
     * handler that consumes the event hides it from all later ones.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        updateTouchRegion(event);

        if (dragState != null) {
            return handleTouchEvent(event);
        }

        DeviceScrollController deviceScrollController = getDeviceScrollController();
        if (deviceScrollController.handleTouch(this, event)) {
            return true;
        }
        // Captured before the scroll bars can change it. The tap path below then overwrites it.
        boolean showPopup = deviceScrollController.wasScrolling;
        if (getScrollbarController().handleTouch(this, event)) {
            // A scroll bar drag stops any running fling so the two do not move the view at once.
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            return true;
        }
        if (activeRenderer != null && !doubleTapPending) {
            getDrawingRect(dirtyRect);
            int rowh = getHeadingRowHeightInPixels();
            // Shape hit origin: columnCount plus 1, and the heading row height plus 1, minus both
            // scroll offsets. headingPadding 3 adds contentScrollX back, 2 adds contentScrollY
            // back and 1 adds both. With columnCount 40, contentScrollX 100 and scrollX 0 this
            // gives -59, or 41 in mode 3.
            int headerX = columnCount + 1 - contentScrollX - scrollX;
            int headerY = rowh + 1 - contentScrollY - scrollY;
            if (headingPadding == 3) {
                headerX += contentScrollX;
            } else if (headingPadding == 2) {
                headerY += contentScrollY;
            } else if (headingPadding == 1) {
                headerX += contentScrollX;
                headerY += contentScrollY;
            }
            if (activeRenderer.onTouch(this, dirtyRect, event, headerX, headerY)) {
                return true;
            }
            if (clipboardLock != null) {
                cancelSecondaryTimer();
            }

            // A touch the shape manager does not take clears the shape selection. A redraw happens
            // only if a shape had been selected.
            boolean hadShape = activeRenderer.getSelectedShape() != null;
            activeRenderer.clearSelection();
            if (excelViewer != null) {
                excelViewer.onShapeSelectionCleared();
            }
            if (hadShape) {
                invalidate();
            }
        }

        // POINTER_UP falls through even when gestureHandler takes it, so the switch can re-anchor
        // on the remaining pointer.
        if (gestureHandler != null && gestureHandler.onTouchEvent(event)
                && (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_UP) {
            return true;
        }
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            return true;
        }

        boolean handled = true;
        int evtX;
        int evtY;
        int maskedAction = event.getActionMasked();
        float y = event.getY();
        float x = event.getX();
        switch (maskedAction) {
            case MotionEvent.ACTION_POINTER_UP:
                // continue tracking with the remaining pointer
                try {
                    // When the first pointer lifts, tracking continues from pointer index 1 and
                    // the start point moves there. Any failure reading that pointer is ignored.
                    if (VersionCompatibilityUtils.getInstance().isPrimaryPointerUp(event)) {
                        x = event.getX(1);
                        y = event.getY(1);
                        evtX = mLastTouchX = (int) x;
                        evtY = mLastTouchY = (int) y;
                        touchMode = evtX;
                        dragStartY = evtY;
                    }
                } catch (Throwable e) {
                }
                break;
            // Stores the content scroll at the press in cellPadding and freezeX, and clears all
            // per-gesture state before hit testing.
            case MotionEvent.ACTION_DOWN: {
                cellPadding = contentScrollY;
                freezeX = contentScrollX;
                flingStartTime = -1L;
                headingResizePending = false;
                isFormulaBar = false;
                ViewParent parent = getParent();
                mLastTouchX = evtX = (int) x;
                mLastTouchY = evtY = (int) y;
                isMoving = false;
                if (excelViewer != null) {
                    isMoving = excelViewer.hideCellPopupIfShown();
                }
                if (activeEditor == null) {
                    bitmapCache.setEditorMode(true);
                } else {
                    boolean shownTemp = activeEditor.isEditing();
                    bitmapCache.setEditorMode(shownTemp);
                }
                doubleTapPending = false;
                autoScrollMode = 0;
                touchMode = evtX;
                dragStartY = evtY;
                hSplitIndex = -2;
                columnToResize = -2;

                int rowh = getHeadingRowHeightInPixels();
                int left = contentScrollX + scrollX;
                int top = contentScrollY + scrollY;
                scratchRect.set(left, top, getWidth() + left, getHeight() + top);
                int headerWidth = computeHeadingColumnWidth(getBottomRow(scratchRect));
                // Both counters are zeroed so checkEdgeScroll does not start from offsets left by
                // an earlier touch.
                cellHelper.value = 0;
                cellMetrics.value = 0;
                boolean edgeScroll = checkEdgeScroll(touchMode - getLastHeadingColumnWidth(), cellHelper, headerWidth + 2, dragStartY - getLastHeadingRowHeight(), cellMetrics,
                        rowh + 2);

                // a touch on a heading edge marks a row or column for resizing
                if (touchMode >= 0 && touchMode <= headerWidth) {
                    if (dragStartY > rowh) {
                        if (edgeScroll) {
                            int ri = dragStartY - getLastHeadingRowHeight() + cellMetrics.value;
                            setRowToResizeByYScrollAware(ri);
                            headingResizePending = true;
                            if (parent != null) {
                                parent.requestDisallowInterceptTouchEvent(true);
                            }
                        }
                    }
                } else {
                    if (dragStartY >= 0 && dragStartY <= rowh) {
                        if (edgeScroll) {
                            int ci = touchMode - getLastHeadingColumnWidth() + cellHelper.value;
                            setColumnToResizeByXScrollAware(ci);
                            headingResizePending = true;
                        }
                    }
                }
                drawHeadings = false;

                Selection touchSelection = getActiveTouchSelection();
                // While a whole row or column is selected, presses within 2 pixels past either
                // heading do not start a selection drag.
                boolean heading = (selection.isFullRowSelection() || selection.isFullColumnSelection())
                        && (touchMode <= headerWidth + 2 || dragStartY <= rowh + 2);

                // A press that starts a selection drag records its start time for the tap test on
                // release and anchors on the current selection's top-left.
                if (!heading && hSplitIndex < 0 && bitmapCache.startDrag(evtX, evtY, this)) {
                    if (columnToResize >= 0 && bitmapCache.isActive()) {
                        columnToResize = -2;
                    }
                    if (columnToResize < 0) {
                        lastDrawTime = SystemClock.uptimeMillis();
                        dragging2 = true;
                        autoScrollMode = 3;
                        anchorRow = touchSelection.top;
                        anchorCol = touchSelection.left;
                        postInvalidate();
                    }
                }
                // A press on a heading edge starts a 200 ms timer, replacing any earlier one. If
                // creating it fails, refreshTimer stays null.
                if ((hSplitIndex >= 0 || columnToResize >= 0) && headingResizePending) {
                    flingStartTime = SystemClock.uptimeMillis();
                    try {
                        cancelRefreshTimer();
                        refreshTimer = new Timer();
                        RefreshTask refreshTask = new RefreshTask();
                        refreshTimer.schedule(refreshTask, 200L);
                    } catch (Throwable e) {
                        refreshTimer = null;
                    }
                }
                // The resize indices are cleared right after arming the timer. The actual target
                // is looked up again in ACTION_MOVE once the movement threshold is crossed.
                hSplitIndex = -2;
                columnToResize = -2;
                autoFit2 = true;

                int industry = -1;
                if (touchSelection.isSingleCell() || hasCellContent()) {
                    // dragStartRow2 holds the selection's left column and dragStartCol2 its top
                    // row. The release path compares them with the tapped cell to spot a second
                    // tap on the same cell.
                    this.dragStartRow2 = touchSelection.left;
                    this.dragStartCol2 = touchSelection.top;
                } else {
                    this.dragStartRow2 = this.dragStartCol2 = -1;
                }

                // Handle button press for mouse events.
                if (event != null && excelViewer != null && bitmapCache != null && autoScrollMode == 0) {
                    try {
                        if (event.getSource() == InputDevice.SOURCE_MOUSE) {
                            int bs = event.getButtonState();
                            boolean primary = (bs & MotionEvent.BUTTON_PRIMARY) != 0;
                            boolean secondary = (bs & MotionEvent.BUTTON_SECONDARY) != 0;
                            if (primary || secondary) {
                                Selection sel = getActiveTouchSelection();
                                if (sel != null) {
                                    int mr = (int) event.getX();
                                    int mc = (int) event.getY();
                                    int headRows = getLastHeadingRowHeight();
                                    int headCols = getLastHeadingColumnWidth();
                                    boolean valid = true;
                                    if (mr <= headCols || mc <= headRows)
                                        valid = false;
                                    else if (hasValidationDropdown()) {
                                        if (bitmapCache.isOnDropdownButton((float) mr, (float) mc))
                                            valid = false;
                                    }
                                    if (valid) {
                                        if (activeRenderer != null) {
                                            int shapeHeadRows = getLastHeadingRowHeight();
                                            int shapeOffsetX = getLastHeadingColumnWidth() + 1 - scrollX;
                                            int shapeOffsetY = shapeHeadRows + 1 - scrollY;
                                            // Shape coordinates start after the headings and the
                                            // 1-pixel line. headingPadding decides which content
                                            // scroll offsets are also subtracted.
                                            switch (headingPadding) {
                                                case 2:
                                                    shapeOffsetX -= contentScrollX;
                                                    break;
                                                case 3:
                                                    shapeOffsetY -= contentScrollY;
                                                    break;
                                                case 4:
                                                    shapeOffsetX -= contentScrollX;
                                                    shapeOffsetY -= contentScrollY;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            industry = activeRenderer.hitTest(this, mr, mc, shapeOffsetX, shapeOffsetY);
                                        }
                                        // A negative result means no shape was hit, so the click
                                        // selects a cell.
                                        if (industry < 0) {
                                            // a right click inside the selection keeps it
                                            boolean keepSelection = false;
                                            if (secondary) {
                                                getDrawingRect(dirtyRect);
                                                keepSelection = bitmapCache.isInSelection(dirtyRect.left + mr, dirtyRect.top + mc);
                                            }
                                            if (!keepSelection) {
                                                int row = getRowAtY(mc - headRows);
                                                int col = getColumnAtX(mr - headCols);
                                                selectCell(row, col);
                                                this.dragging2 = true;

                                                autoScrollMode = 3;
                                                // Finishing with moved = false and beginning again
                                                // starts a new drag anchored at the clicked cell.
                                                bitmapCache.finishDrag(0, 0, this, false);
                                                bitmapCache.beginDrag(this);
                                                anchorRow = sel.top;
                                                anchorCol = sel.left;
                                                if (activeEditor != null) {
                                                    notifyCellChanged();
                                                    excelViewer.onActiveCellChanged();
                                                    activeEditor.onSelectionChanged();
                                                }
                                                onTouchSelectionChanged();
                                                excelViewer.updateSelectionViews();
                                                postInvalidate();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
                // Left unhandled so the superclass also sees the press and can track a later
                // scroll or fling.
                requestFocus();
                handled = false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                cancelRefreshTimer();
                mLastTouchX = evtX = (int) x;
                mLastTouchY = evtY = (int) y;
                isSelecting = false;
                if (autoScrollMode == 3) {
                    boolean moved;
                    if (drawHeadings) {
                        moved = true;
                    } else {
                        int dx = touchMode;
                        int dy = dragStartY;
                        float dXY = Math.abs(x - dx);
                        float dyY = Math.abs(y - dy);
                        // Same movement threshold as in ACTION_MOVE. drawHeadings latches true
                        // once it is crossed, so later checks skip the distance test.
                        if (dXY * dXY + dyY * dyY < defaultFontSize * defaultFontSize) {
                            moved = false;
                        } else {
                            drawHeadings = true;
                            moved = true;
                        }
                    }
                    bitmapCache.finishDrag(evtX, evtY, this, moved);
                    if (activeEditor == null && bitmapCache.hasSelectionChanged(this)) {
                        String content = getActiveCellText(true);
                        cellManagementListener.onFlagChanged(content, false);
                    }
                }
                this.dragging2 = false;
                dragging = false;
                // A double tap already handled this gesture, so the release does nothing more.
                if (doubleTapPending) {
                    doubleTapPending = false;
                    break;
                }
                // Tap handling runs only when no drag was active, or a selection drag that never
                // crossed the movement threshold.
                if (!isFormulaBar && (autoScrollMode == 0 || (autoScrollMode == 3 && !drawHeadings))) {
                    int row = dragStartRow2;
                    int col = dragStartCol2;
                    boolean validation = hasValidationDropdown();
                    boolean isDropdown = false;
                    if (validation) {
                        isDropdown = bitmapCache.isOnDropdownButton(x, y);
                    }
                    if (!isDropdown) {
                        // From here row holds the column index under the finger and col the row
                        // index. That matches dragStartRow2 and dragStartCol2, which are kept as
                        // they are when the tap lands on a validation dropdown button.
                        row = getColumnAtX((int) (x - getLastHeadingColumnWidth()));
                        col = getRowAtY((int) (y - getLastHeadingRowHeight()));
                    }

                    boolean isTap;
                    // A selection drag released within 190 ms of its start still counts as a tap.
                    if (autoScrollMode == 3 && (SystemClock.uptimeMillis() - lastDrawTime) < 190L)
                        isTap = true;
                    else {
                        isTap = false;
                    }

                    if (autoScrollMode == 0 || isTap) {
                        if (activeRenderer != null) {
                            getDrawingRect(dirtyRect);
                            int rowh = getHeadingRowHeightInPixels();
                            int headerX = columnCount + 1 - contentScrollX - scrollX;
                            int headerY = rowh + 1 - contentScrollY - scrollY;
                            if (headingPadding == 3) {
                                headerX += contentScrollX;
                            } else if (headingPadding == 2) {
                                headerY += contentScrollY;
                            } else if (headingPadding == 1) {
                                headerX += contentScrollX;
                                headerY += contentScrollY;
                            }

                            boolean tapped = activeRenderer.onTap(this, dirtyRect, event, headerX, headerY);
                            if (tapped) {
                                bb protectedRanges = null;
                                if (sheetModel != null) {
                                    protectedRanges = sheetModel.getSheetSettings();
                                }
                                if (protectedRanges != null && protectedRanges.E()) {
                                    activeRenderer.clearSelection();
                                    if (excelViewer != null) {
                                        int activeSheet = getActiveSheetIdx();
                                        excelViewer.showSheetOptions(activeSheet);
                                    }
                                } else if (excelViewer != null) {
                                    excelViewer.onShapeTapped();
                                }
                                postInvalidate();
                                break;
                            }
                            postInvalidate();
                        }

                        // The selection popup opens only for a tap inside the current selection
                        // while no editor, marker, table, chart or cell popup is active and the
                        // selection is small.
                        if (isMoving || excelViewer == null || bitmapCache == null || activeEditor != null || activeMarker != null
                                || excelViewer.tableHelper != null || excelViewer.chartHelper != null || excelViewer.isCellPopupShowing()
                                || !bitmapCache.isInSelection(evtX, evtY)) {
                            showPopup = false;
                        } else {
                            if (selection != null && !PopupBarController.isSelectionSmall(this)) {
                                showPopup = false;
                            } else {
                                showPopup = true;
                            }
                        }

                        // a tap that does not open the popup moves the selection
                        if (!showPopup) {
                            excelViewer.selectionState.dismiss();
                            // The corner is tested against the heading row height on both axes.
                            // The corner passes -1 for both indices, the heading row -1 for the
                            // row, and the heading column -1 for the column.
                            if (y >= 0.0F && y <= getHeadingRowHeightInPixels()) {
                                if (x >= 0.0F && x <= getHeadingRowHeightInPixels()) {
                                    selectCell(-1, -1);
                                } else {
                                    selectCell(-1, row);
                                }
                                if (activeEditor == null) {
                                    String position = getCurrentCellPosition();
                                    cellManagementListener.onNameChanged("", position);
                                }
                            } else if (x >= 0.0F && x <= getHeadingRowHeightInPixels()) {
                                selectCell(col, -1);
                                if (activeEditor == null) {
                                    String position = getCurrentCellPosition();
                                    cellManagementListener.onNameChanged("", position);
                                }
                            } else {
                                selectCell(col, row);
                                if (activeEditor == null) {
                                    notifyCellChanged();
                                    excelViewer.onActiveCellChanged();
                                }
                            }

                            if (activeEditor != null) {
                                activeEditor.onSelectionChanged();
                            }
                            onTouchSelectionChanged();
                            excelViewer.updateSelectionViews();
                        }
                    }

                    // a selection that covers exactly one merged region counts as a single cell
                    Selection selection = getActiveTouchSelection();
                    boolean hRange = selection.isSingleCell();
                    if (!hRange) {
                        try {
                            if (!selection.isFullColumnSelection() && !selection.isFullRowSelection()) {
                                int rr = selection.top;
                                int rc = selection.left;
                                org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(rr, rc);
                                if (cell != null) {
                                    org.apache.poi.hssf.b.d r = cell.b();
                                    if (r != null && r.a == selection.top && r.b == selection.left && r.c == selection.bottom
                                            && r.d == selection.right) {
                                        try {
                                            // For a single merged region, clipLeft and clipTop
                                            // take the tapped column and row, clipRight the
                                            // column's start x and clipBottom its width. A column
                                            // from 300 to 364 gives 300 and 64. On failure both
                                            // extents fall back to -1.
                                            clipLeft = row;
                                            clipTop = col;
                                            clipRight = getColumnStartX(row);
                                            clipBottom = getColumnStartX(row + 1) - clipRight;
                                        } catch (Throwable th) {
                                            clipLeft = row;
                                            clipTop = col;
                                            clipRight = -1;
                                            clipBottom = -1;
                                        }
                                        hRange = true;
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            hRange = false;
                        }
                    } else {
                        clipLeft = selection.left;
                        clipTop = selection.top;
                        clipBottom = -1;
                        clipRight = -1;
                    }

                    if (hRange && activeEditor == null && activeMarker == null) {
                        org.apache.poi.hssf.usermodel.aq sh = sheetModel.getAutoFilter();
                        if (sh != null && sh.i(col, row)) {
                            // The filter button is sized from the row height. A tap within that
                            // width of the column's right edge, or a repeated tap on the selected
                            // cell, sets dragging.
                            int buttonWidth = clampFilterButtonHeight(getRowHeight(col));
                            if (x >= getColumnStartX(row + 1) - buttonWidth || (dragStartRow2 == selection.left && dragStartCol2 == selection.top)) {
                                dragging = true;
                            }
                        }

                        isReplacing = false;
                        // With validation, a tap on the same cell, or on a cell whose region
                        // matches the previous one by d(), sets isReplacing, which cancels both
                        // dragging and the popup.
                        if (validation) {
                            if (dragging && !isDropdown) {
                                isReplacing = false;
                            } else if (col == dragStartCol2 && row == dragStartRow2) {
                                isReplacing = true;
                            } else {
                                org.apache.poi.hssf.usermodel.m cell = getCellAt(col, row);
                                org.apache.poi.hssf.usermodel.m lastCell = getCellAt(dragStartCol2, dragStartRow2);
                                if (cell != null && lastCell != null) {
                                    org.apache.poi.hssf.b.b range = cell.b();
                                    org.apache.poi.hssf.b.b lastRange = lastCell.b();
                                    if (range != null && lastRange != null) {
                                        if (range.d(lastRange)) {
                                            isReplacing = true;
                                        } else {
                                            isReplacing = false;
                                        }
                                    } else {
                                        isReplacing = (col == dragStartCol2 && row == dragStartRow2);
                                    }
                                } else {
                                    isReplacing = (col == dragStartCol2 && row == dragStartRow2);
                                }
                            }
                        }
                        if (isReplacing) {
                            dragging = false;
                            showPopup = false;
                        } else if (dragging) {
                            ExcelViewer localViewer = excelViewer;
                            if (localViewer.formatPainterHelper != null) {
                                Handler handler = AppContext.mainHandler;
                                if (handler != null) {
                                    handler.removeCallbacks(localViewer.formatPainterHelper);
                                }
                            }
                        }
                    }
                    if (showPopup) {
                        excelViewer.showSelectionPopup();
                    }
                } else {
                    handled = false;
                }
                dragStartY = 0;
                touchMode = 0;
                // Commit failures go to errorListener instead of propagating out of the touch
                // handler. Index and dragEndRow are reset either way, so a resize is committed at
                // most once.
                if (columnToResize >= -1) {
                    try {
                        sheetModel.commitResize(false, columnToResize, dragEndRow);
                        if (excelViewer != null) {
                            excelViewer.postUpdateLayout();
                        }
                    } catch (Throwable th) {
                        if (errorListener != null) {
                            errorListener.onError(th);
                        }
                    }
                    columnToResize = -2;
                    dragEndRow = -1;
                }
                if (hSplitIndex >= -1) {
                    try {
                        sheetModel.commitResize(true, hSplitIndex, dragEndRow);
                        if (excelViewer != null) {
                            excelViewer.postUpdateLayout();
                        }
                    } catch (Throwable th2) {
                        if (errorListener != null) {
                            errorListener.onError(th2);
                        }
                    }
                    hSplitIndex = -2;
                    dragEndRow = -1;
                }
                autoScrollMode = 0;
                isFormulaBar = false;
                postInvalidate();
                // readOnly is set only while the cell text requests focus and cleared right after.
                if (activeEditor != null) {
                    excelViewer.readOnly = true;
                    excelViewer.getCellText().requestFocus();
                    excelViewer.readOnly = false;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (doubleTapPending || isSelecting) {
                    break;
                }
                if (autoScrollMode == 2) {
                    if (resizeStartPending) {
                        // The first move after the resize starts only records the finger's offset
                        // from the edge. Later moves subtract it, so the edge does not jump by
                        // that offset.
                        headingScrollMode = (int) (x - touchMode);
                        resizeStartPending = false;
                    } else {
                        int c = columnToResize;
                        int dx2 = Math.round(x - touchMode);
                        int columnWidth = getColumnWidth(c);
                        cachedMaxScrollX = -1;
                        dx2 -= headingScrollMode;
                        int W = columnWidth + dx2;
                        int minWidth = (int) (getDefaultCharWidthInPixels() * 2.0F);
                        // A column never gets narrower than two default character widths. dx2 is
                        // clamped with it so the cached offsets shift by the width actually
                        // applied.
                        if (W <= minWidth) {
                            dx2 = minWidth - columnWidth;
                            W = minWidth;
                        }
                        // Widths are stored in 1/256 of the default character width: with W = 70
                        // and a character width of 7 this is 70 * 256 / 7 = 2560.
                        int unit256 = (int) ((W << 8) / getDefaultCharWidthInPixels());
                        sheetModel.setColumnWidth(c, unit256);
                        shiftRowOffsets(c, dx2);
                        // The edge is re-anchored to the column's new right edge in view
                        // coordinates, so the next move measures from there. Frozen columns ignore
                        // contentScrollX. The +2 and columnOffset (the heading width) match the
                        // value set when the resize began.
                        touchMode = getColumnOffset(columnToResize + 1);
                        if (sheetModel.hasFrozenPanes() && sheetModel.getFrozenColumnCount() > columnToResize) {
                            touchMode -= scrollX;
                        } else {
                            touchMode -= contentScrollX + scrollX;
                        }
                        touchMode = touchMode + 2;
                        touchMode = touchMode + columnOffset;
                    }
                    postInvalidate();
                    autoFit2 = false;
                } else if (autoScrollMode == 1) {
                    if (resizeStartPending) {
                        headingScrollMode = (int) (y - dragStartY);
                        resizeStartPending = false;
                    } else {
                        int r = hSplitIndex;
                        int dy2 = Math.round(y - dragStartY);
                        int rowHeight = getRowHeight(r);
                        cachedMaxScrollY = -1;
                        dy2 -= headingScrollMode;
                        int H = rowHeight + dy2;
                        int minHeight = getHeadingRowHeightInPixels();
                        // A row never gets lower than the heading row.
                        if (H <= minHeight) {
                            H = minHeight;
                            dy2 = H - rowHeight;
                        }
                        sheetModel.setRowHeight(r, metrics.toSheetUnits(H));
                        shiftColumnOffsets(hSplitIndex, dy2);
                        // Same re-anchoring as for columns: the new bottom edge of the row, plus 2
                        // and the heading row height.
                        dragStartY = getRowOffset(hSplitIndex + 1);
                        if (sheetModel.hasFrozenPanes() && sheetModel.getFrozenRowCount() > hSplitIndex) {
                            dragStartY -= scrollY;
                        } else {
                            dragStartY -= contentScrollY + scrollY;
                        }
                        dragStartY = dragStartY + 2;
                        dragStartY = dragStartY + getHeadingRowHeightInPixels();
                    }
                    postInvalidate();
                    autoFit2 = false;
                } else if (autoScrollMode == 3) {
                    boolean moved;
                    if (drawHeadings) {
                        moved = true;
                    } else {
                        int dx = touchMode;
                        int dy = dragStartY;
                        float dXY = Math.abs(x - dx);
                        float dyY = Math.abs(y - dy);
                        if (dXY * dXY + dyY * dyY < defaultFontSize * defaultFontSize) {
                            moved = false;
                        } else {
                            drawHeadings = true;
                            moved = true;
                        }
                    }
                    if (moved) {
                        autoFit2 = false;
                        bitmapCache.updateDrag((int) x, (int) y, this);
                        onTouchSelectionChanged();
                        excelViewer.updateSelectionViews();
                        postInvalidate();
                    }
                } else if (autoScrollMode == 0) {
                    int distX = touchMode;
                    int distY = dragStartY;
                    float dXY = Math.abs(x - distX);
                    float dyY = Math.abs(y - distY);
                    // Movement only counts once the squared distance exceeds defaultFontSize
                    // squared; with 12 that is a 12-pixel radius (144). Then the gesture becomes a
                    // row resize, a column resize or a scroll.
                    if (dXY * dXY + dyY * dyY > defaultFontSize * defaultFontSize) {
                        cancelRefreshTimer();
                        resizeStartPending = false;
                        int rowh = getHeadingRowHeightInPixels();
                        int left = contentScrollX + scrollX;
                        int top = contentScrollY + scrollY;
                        scratchRect.set(left, top, getWidth() + left, getHeight() + top);
                        int headerWidth = computeHeadingColumnWidth(getBottomRow(scratchRect));
                        cellHelper.value = 0;
                        cellMetrics.value = 0;
                        boolean edgeScroll = checkEdgeScroll(touchMode - getLastHeadingColumnWidth(), cellHelper, headerWidth + 2, dragStartY - getLastHeadingRowHeight(), cellMetrics,
                                rowh + 2);
                        if (!headingResizePending && edgeScroll) {
                            // Resize targets are looked up at the current point and, if none is
                            // found, again at the press point. When a heading edge was already hit
                            // on the press, only the press point is used.
                            adjustScrollForResize((int) x + cellHelper.value, (int) y + cellMetrics.value, rowh, headerWidth);
                            if (hSplitIndex < 0 && columnToResize < 0) {
                                adjustScrollForResize(touchMode + cellHelper.value, dragStartY + cellMetrics.value, rowh, headerWidth);
                            }
                        } else if (edgeScroll) {
                            adjustScrollForResize(touchMode + cellHelper.value, dragStartY + cellMetrics.value, rowh, headerWidth);
                        }
                        if (hSplitIndex >= 0) {
                            dragStartY = 0;
                            dragStartY = getRowOffset(hSplitIndex + 1);
                            if (sheetModel.hasFrozenPanes() && sheetModel.getFrozenRowCount() > hSplitIndex) {
                                dragStartY -= scrollY;
                            } else {
                                dragStartY -= contentScrollY + scrollY;
                            }
                            dragStartY = dragStartY + 2;
                            dragStartY = dragStartY + rowh;
                            autoScrollMode = 1;
                            autoFit2 = false;
                            // The starting size is captured in the same units commitResize
                            // receives: sheet units for rows and 1/256 character widths for
                            // columns.
                            dragEndRow = getRowHeight(hSplitIndex);
                            dragEndRow = metrics.toSheetUnits(dragEndRow);
                        } else {
                            // Neither a row nor a column is resized, so the gesture is handed to
                            // the superclass as a scroll.
                            if (columnToResize < 0) {
                                // neither a row nor a column is resized: let the view scroll
                                autoScrollMode = 4;
                                handled = false;
                                break;
                            }
                            touchMode = 0;
                            touchMode = getColumnOffset(columnToResize + 1);
                            if (sheetModel.hasFrozenPanes() && sheetModel.getFrozenColumnCount() > columnToResize) {
                                touchMode -= scrollX;
                            } else {
                                touchMode -= contentScrollX + scrollX;
                            }
                            touchMode = touchMode + 2;
                            columnOffset = headerWidth;
                            touchMode = touchMode + columnOffset;
                            autoScrollMode = 2;
                            autoFit2 = false;
                            dragEndRow = getColumnWidth(columnToResize);
                            dragEndRow = (int) ((dragEndRow << 8) / getDefaultCharWidthInPixels());
                        }
                    }
                } else {
                    handled = false;
                }
                break;
            }
            // Falls through, so the superclass also receives the cancel.
            case MotionEvent.ACTION_CANCEL:
                cancelRefreshTimer();
                doubleTapPending = false;
                isFormulaBar = false;
                isSelecting = false;
            default:
                handled = false;
                break;
        }
        // Returns true even when unhandled, so the view keeps getting the rest of the gesture.
        if (!handled) {
            super.onTouchEvent(event);
        }
        return true;
    }
}
