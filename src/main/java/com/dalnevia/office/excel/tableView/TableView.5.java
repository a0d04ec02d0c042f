package com.dalnevia.office.excel.tableView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.KeyCodes;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.excel.ExcelFlags;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.sheet.SheetEvents;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.RangeChoiceDialog;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.toolbar.actions.ActionHost;
import com.dalnevia.office.util.Counter;
import java.text.DateFormat;
import java.util.TimerTask;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.aggregates.RowRecordsAggregate;
import org.apache.poi.hssf.record.aggregates.ValueRecordsAggregate;
import org.apache.poi.hssf.usermodel.ax;

public class TableView extends BaseScrollView
        implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener,
        SheetEvents.ContentListener,
        SheetEvents.ContentObserver,
        SheetEvents.ContentCallback,
        ScrollBarHost.ViewListener,
        ActionHost.ActionListener,
        ax.a_2 {

    protected Selection selection;
    private boolean dragging = false;
    private int headingColumnWidth;
    private int headingRowHeight;
    protected int defaultRowHeight = 24;
    public int scrollX = 0;
    public int scrollY = 0;
    protected TableSheet sheetModel = new DefaultCellStore();
    protected GridPainter gridPainter;
    private int touchMode = 0;
    private Counter cellHelper = new Counter();
    protected int defaultFontSize = 12;
    private boolean isDragging = false;
    private boolean needsScroll = false;
    int columnCount;

    protected ExcelViewer excelViewer;
    protected int colHeaderOffset = 0;

    protected int hoverCol = 0;
    // 1: frozen rows and columns, 2: frozen rows, 3: frozen columns, 4: outside the frozen panes
    private int headingPadding = 4;
    public boolean mShiftToggled;
    public static boolean sTouchEnabled;

    protected int cacheVersion = 0;

    /**
     * Anchor passed when Shift+Space resets the selection range.
     */
    private int anchorRow;
    private int anchorCol;
    /**
     * The default listener does nothing, so notifyEditEnded can call it before a real listener is
     * set.
     */
    EditListener cellManagementListener = new EditListener() {
        @Override
        public void onNameChanged(String cellName, String range) {
        }

        @Override
        public void onFlagChanged(String mode, boolean on) {
        }

        @Override
        public void onModeChanged(boolean editing) {
        }
    };

    public FormulaController activeEditor = null;

    public TableOverlay activeMarker = null;

    public Bitmap cachedBitmap = null;

    public int bitmapCacheState = 0;

    /**
     * When scheduled on a java.util.Timer, this runs on the timer's thread, not the UI thread.
     */
    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            autoSizeHeadings();
        }
    }

    /**
     * Marks the soft keyboard hidden and, when number keys are enabled, shows them. Does nothing
     * without a viewer or in full screen; any Throwable is swallowed, so a posted run never
     * throws.
     */
    public final class ShowKeysTask implements Runnable {
        @Override
        public void run() {
            if (excelViewer == null) {
                return;
            }

            try {
                if (excelViewer.fullScreen) {
                    return;
                }

                excelViewer.postUpdateLayout();

                excelViewer.keyboardMonitor.setKeyboardShown(false);
                excelViewer.setKeyboardHidden(true);

                if (!excelViewer.numberKeysEnabled) {
                    return;
                }

                NumberKeys keys = excelViewer.getNumberKeys();
                if (keys != null && keys.getVisibility() != View.VISIBLE) {
                    keys.setVisibility(View.VISIBLE);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Marks the soft keyboard shown, refreshes the editor unless autoCommit is set, and hides the
     * number keys only when the view is shorter than getHeightMin(). Same guards and exception
     * handling as ShowKeysTask.
     */
    public final class HideKeysTask implements Runnable {
        @Override
        public void run() {
            if (excelViewer == null) {
                return;
            }

            try {
                if (excelViewer.fullScreen) {
                    return;
                }

                excelViewer.keyboardMonitor.setKeyboardShown(true);
                excelViewer.setKeyboardHidden(false);

                boolean check = excelViewer.autoCommit ? true : false;
                if (!check) {
                    excelViewer.updateEditor();
                }

                if (!excelViewer.numberKeysEnabled) {
                    return;
                }

                check = getHeight() < getHeightMin() ? true : false;
                if (!check) {
                    return;
                }

                NumberKeys keys = excelViewer.getNumberKeys();
                if (keys != null && keys.getVisibility() != View.GONE) {
                    keys.setVisibility(View.GONE);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * These edge and range tests are false unless the selection spans the matching axis.
     */
    private boolean isRightEdge(int col) {
        return selection.isColumnRange() && col == selection.right;
    }

    private boolean isBottomEdge(int row) {
        return selection.isRowRange() && row == selection.bottom;
    }

    private boolean isInSelectionRows(int r) {
        return selection.isRowRange() && selection.top <= r && r <= selection.bottom;
    }

    private boolean isInSelectionCols( int c) {
        return selection.isColumnRange() && selection.left <= c && c <= selection.right;
    }

    /**
     * Draws horizontal lines, then vertical ones: first for the frozen rows or columns, then for
     * the scrolling area. Each line sits on the last pixel of its row or column, offset by the
     * heading size plus 2; for example a heading of 20 and a 24-pixel row 0 put its line at 20 + 2
     * + 24 - 1 = 45 before scrolling.
     */
    private void drawGridLines(Canvas canvas, Paint paint, VisibleRange bounds) {

        if (sheetModel != null) {
            boolean visible = sheetModel.isGridVisible();
            if (!visible) {
                return;
            }
        }

        int heading = getHeadingRowHeightInPixels();
        int headingLeft = computeHeadingColumnWidth(bounds.lastRow);
        int width = getWidth();
        int height = getHeight();

        int rows = 0;
        int cols = 0;
        int sum = 0;

        int startY = 0;
        int startX = 0;

        boolean exist = sheetModel.hasFreezePanes();

        if (exist) {
            rows = sheetModel.getFrozenRowCount();

            sum = getRowOffset(0);

            sum += heading + 2;

            for (int r = 0; r < rows; r++) {
                int height1 = getRowHeightIncludingGap(r);
                // Zero-height rows add no line.
                if (height1 == 0) {
                    continue;
                }
                sum += height1;

                if (sum >= scrollY) {
                    gridPainter.applyGridLinePaint(paint);
                    int x = sum - 1;
                    canvas.drawLine(headingLeft + 2, x - scrollY, width, x - scrollY, paint);
                }
            }
        }

        // scrolling rows start below the frozen ones
        if (bounds.firstRow >= rows) {
            rows = bounds.firstRow;
        }
        startY = getRowOffset(rows) - scrollOffsetY;

        // Bottom edge of the frozen rows in view coordinates; lines of scrolling rows above it are
        // not drawn, so they stay out of the frozen pane. Without freeze panes this is -scrollY.
        int drawStartY = sum - scrollY;

        sum = startY - scrollY + heading + 2;
        for (int r = rows; r <= bounds.lastRow; r++) {
            int h = getRowHeightIncludingGap(r);
            if (h == 0) {
                continue;
            }
            sum += h;
            gridPainter.applyGridLinePaint(paint);

            if (sum >= drawStartY) {
                float f = sum - 1;
                canvas.drawLine(headingLeft + 2, f, width, f, paint);
            }
        }

        if (exist) {
            cols = sheetModel.getFrozenColumnCount();
            sum = getColumnOffset(0);
            sum += headingLeft + 2;
            for (int c = 0; c < cols; c++) {
                int width1 = getColumnWidthIncludingGap(c);
                sum += width1;

                if (sum >= scrollX) {
                    gridPainter.applyGridLinePaint(paint);
                    int x = sum - 1;
                    canvas.drawLine(x - scrollX, heading + 2, x - scrollX, height, paint);
                }
            }
        } else {
            // Without freeze panes the column threshold starts from 0.
            sum = 0;
        }

        // scrolling columns start right of the frozen ones
        if (bounds.firstCol >= cols) {
            cols = bounds.firstCol;
        }
        startX = getColumnOffset(cols) - scrollOffsetX;

        // Reused as the right edge of the frozen columns, the horizontal counterpart of the row
        // threshold above.
        drawStartY = sum - scrollX;

        sum = startX - scrollX + headingLeft + 2;
        for (int c = cols; c <= bounds.lastCol; c++) {
            int width1 = getColumnWidthIncludingGap(c);
            sum += width1;
            gridPainter.applyGridLinePaint(paint);

            if (sum >= drawStartY) {
                float x = sum - 1;
                canvas.drawLine(x, heading + 2, x, height, paint);
            }
        }
    }

    /**
     * Draws the two freeze lines at the frozen rows' bottom and the frozen columns' right edge,
     * and stores those view positions in headingRowHeight and headingColumnWidth for Home and
     * Ctrl+Home; both are 0 without freeze panes.
     */
    private void drawSelectionBounds( Canvas canvas, Paint paint, VisibleRange visibleRange) {
        if (!sheetModel.hasFreezePanes()) {
            headingColumnWidth = 0;
            headingRowHeight = 0;
            return;
        }
        int heading = getHeadingRowHeightInPixels();
        int headingLeft = computeHeadingColumnWidth(visibleRange.lastRow);
        int width = getWidth();
        int height = getHeight();

        int x1 = getRowOffset(sheetModel.getFrozenRowCount());
        int r = x1 + heading + 2;

        int x2 = getColumnOffset(sheetModel.getFrozenColumnCount());
        int c = x2 + headingLeft + 2;

        r = r - scrollY;
        c = c - scrollX;

        gridPainter.applyFreezeLinePaint(paint);

        float y = r - 1;
        canvas.drawLine(headingLeft + 2, y, width, y, paint);
        float x = c - 1;
        canvas.drawLine(x, heading + 2, x, height, paint);
        headingColumnWidth = c;
        headingRowHeight = r;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean consumed = false;


        if (event == null) {
            return false;
        }

        if (excelViewer == null) {
            return false;
        }

        boolean key = false;
        try {
            // Only ACTION_DOWN is handled; every other action returns false.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }

            boolean alt = event.isAltPressed();
            boolean control;
            if (excelViewer == null) {
                control = false;
            } else {
                control = excelViewer.ctrlDown;
            }
            // From here on the key counts as handled unless a branch below resets it.
            key = true;

            // Ctrl comes from the viewer's own flag first, then from the event's meta state.
            if (!control) {
                control = VersionCompatibilityUtils.get().isCtrlPressed(event);
            }

            boolean shift = event.isShiftPressed();

            boolean keysVisible;
            // keysVisible is true while a cell is being edited or editing is forced by ExcelFlags;
            // it gates Ctrl+V, Ctrl+X and Enter.
            if (!excelViewer.cellEditing && !ExcelFlags.forceCellEditing) {
                keysVisible = false;
            } else {
                keysVisible = true;
            }

            int masked;
            // Codes from KeyCodes are mapped onto the platform codes the switch below expects;
            // Shift turns the zoom key into zoom out.
            if ((keyCode == KeyCodes.PAGE_UP) || KeyCodes.matches(event, keyCode, KeyCodes.PAGE_UP)) {
                masked = KeyEvent.KEYCODE_PAGE_UP;
            } else if ((keyCode == KeyCodes.PAGE_DOWN) || KeyCodes.matches(event, keyCode, KeyCodes.PAGE_DOWN)) {
                masked = KeyEvent.KEYCODE_PAGE_DOWN;
            } else if ((keyCode == KeyCodes.ZOOM) || KeyCodes.matches(event, keyCode, KeyCodes.ZOOM)) {
                if (shift) {
                    masked = KeyEvent.KEYCODE_ZOOM_OUT;
                } else {
                    masked = KeyEvent.KEYCODE_ZOOM_IN;
                }
            } else if ((keyCode == KeyCodes.TAB) || KeyCodes.matches(event, keyCode, KeyCodes.TAB)) {
                masked = KeyEvent.KEYCODE_TAB;
            } else {
                masked = keyCode;
            }

            // navigate previous/next are treated as Alt+Up/Alt+Down
            if (VersionCompatibilityUtils.mapsNavigateKeys()) {
                // 260 and 261 are the platform NAVIGATE_PREVIOUS and NAVIGATE_NEXT codes, remapped
                // to DPAD up (19) and down (20).
                switch (masked) {
                    case 260:
                        masked = 19;
                        alt = true;
                        break;
                    case 261:
                        masked = 20;
                        alt = true;
                        break;
                    default:
                        break;
                }
            }

            boolean handled = false;
            switch(masked) {
                case 4:
                    // back key coming from a mouse
                    if (event.getSource() == 8194) {
                        excelViewer.handleMouseBack();
                        consumed = true;
                        handled = true;
                    }
                    break;

                // Ctrl+C (KEYCODE_C); adding Alt or Shift leaves it unhandled.
                case 31:
                    if(alt) {
                        break;
                    }

                    if(!control || shift) {
                        break;
                    }

                    setSelectionMode(false);
                    excelViewer.copySelectionToClipboard();
                    consumed = true;
                    handled = true;
                    break;

                // Ctrl+V; while a cell is being edited the key is left unhandled and passed on. It
                // never sets consumed.
                case 50:
                    if(alt) {
                        break;
                    }

                    if(!control || shift) {
                        break;
                    }

                    if(keysVisible) {
                        break;
                    }

                    setSelectionMode(false);
                    excelViewer.paste(false);
                    handled = true;
                    break;

                // Ctrl+X, under the same conditions as Ctrl+V.
                case 52:
                    if(alt) {
                        break;
                    }

                    if(!control || shift) {
                        break;
                    }

                    if(keysVisible) {
                        break;
                    }

                    setSelectionMode(false);
                    excelViewer.onEditAction();
                    handled = true;
                    break;

                // Ctrl+A leaves selection mode and refreshes the selection.
                case 29:
                    if(alt) {
                        break;
                    }

                    if(!control || shift) {
                        break;
                    }

                    setSelectionMode(false);
                    refreshSelection();
                    handled = true;
                    break;

                // Shift+Space without Ctrl or Alt keeps the top and bottom rows, passes -1 for
                // both column bounds, and keeps the stored anchor cell.
                case 62:
                    if(alt) {
                        break;
                    }
                    if(control) {
                        break;
                    }
                    if(!shift) {
                        break;
                    }

                    setSelectionMode(false);

                    Selection rowSelection = getActiveTouchSelection();
                    rowSelection.setRange(rowSelection.top, -1, rowSelection.bottom, -1, anchorRow, anchorCol);
                    postInvalidate();
                    handled = true;
                    break;

                // Enter and DPAD center (66, 23) act only while editing; the viewer's
                // handleBackKey gets the first chance, otherwise moveAfterEnter runs with the
                // Shift state.
                case 66:
                case 23:
                    if(alt) {
                        break;
                    }
                    if(control) {
                        break;
                    }
                    if(!keysVisible) {
                        break;
                    }
                    if (excelViewer.handleBackKey(shift))
                    {
                        consumed = true;
                    } else {
                        moveAfterEnter(shift);
                    }
                    handled = true;
                    break;

                // Tab acts whether or not a cell is being edited; handleTabKey gets the first
                // chance.
                case 61:
                    if(alt) {
                        break;
                    }
                    if(control){
                        break;

                    }
                    if (excelViewer.handleTabKey(shift)){
                        consumed = true;
                    } else {
                        moveAfterTab(shift);
                    }
                    handled = true;
                    break;


                // Page Up (92) without Ctrl scrolls the selection into view; Ctrl alone stops the
                // scroll animation, and Ctrl with Alt or Shift is unhandled.
                case 92:
                    if(!control) {
                        scrollSelectionIntoView(false , alt , shift);
                        handled = true;
                        break;
                    }
                    if(alt || shift){
                        break;
                    }
                    excelViewer.stopScrollAnimation();
                    handled = true;
                    break;

                // Page Down (93) mirrors Page Up, with Ctrl alone starting the scroll animation.
                case 93:
                    if(!control) {
                        scrollSelectionIntoView(true , alt , shift);
                        handled = true;
                        break;
                    }
                    if(alt || shift){
                        break;
                    }
                    excelViewer.startScrollAnimation();
                    handled = true;
                    break;


                case 19:
                case 20:
                case 21:
                case 22:
                    // Arrow keys (19 to 22 are DPAD up, down, left, right): the return value
                    // follows handleKeyEvent, and the cell-change notice is sent only when it
                    // returned false.
                    key = handleKeyEvent(event);
                    consumed = !key;
                    handled = true;
                    break;

                // KEYCODE_MOVE_HOME. As with End, Shift inverts mShiftToggled only around the
                // move, and the flag is restored even when the move throws.
                case 122:
                    if(alt){
                        break;
                    }

                    if(shift) {
                        mShiftToggled = !mShiftToggled;
                    }

                    try {
                        Selection sel = getActiveTouchSelection();

                        int col = sel.selCol;
                        int row = sel.selRow;


                        // Ctrl+Home scrolls to the origin and targets the cell at the freeze edges
                        // stored by drawSelectionBounds, with the row stepped back when it is
                        // above 0.
                        if(control) {
                            scrollTo(0, 0);

                            col = getColumnIndexAtViewX(headingColumnWidth);
                            row = getRowIndexAtViewY(headingRowHeight);
                            if(row > 0) {
                                row -= 1;
                            }
                        } else {
                            // Plain Home keeps the vertical scroll offset and goes to the column
                            // at the frozen edge; when the active cell is the top of the
                            // selection, the row becomes its bottom.
                            scrollTo(0, scrollOffsetY);

                            col = getColumnIndexAtViewX(headingColumnWidth);
                            if(sel.top == sel.selRow) {
                                row = sel.bottom;
                            }
                        }

                        // Skips the scroll and redraw when the target is already the current cell.
                        if(row != sel.selRow || col != sel.selCol ){
                            scrollAndInvalidate(row , col);
                        }

                    }catch (Throwable ignored) {
                    }
                    if (shift)
                    {
                        mShiftToggled = !(mShiftToggled);
                    }

                    handled = true;
                    break;


                // Zoom keys (168, 169) act regardless of modifiers.
                case 168:
                    zoomIn();
                    consumed = true;
                    handled = true;
                    break;
                case 169:
                    zoomOut();
                    consumed = true;
                    handled = true;
                    break;

                // KEYCODE_MOVE_END, acting only with Ctrl and without Alt. Shift inverts
                // mShiftToggled for the duration of the move and is inverted back below, so the
                // flag ends unchanged even when the move throws.
                case 123:
                    if(alt){
                        break;
                    }
                    if(!control) {
                        break;
                    }

                    if(shift) {
                        mShiftToggled = !mShiftToggled;
                    }

                    try {
                        Selection selection = getActiveTouchSelection();
                        org.apache.poi.hssf.usermodel.aq sheet2 = getActiveSheet();

                        if(sheet2 == null) {
                            selection.selectCell( 0, 0);
                        } else {
                            try {
                                org.apache.poi.hssf.a.n internalSheet = sheet2.b;
                                if(internalSheet == null) {
                                    selection.selectCell( 0, 0);
                                } else {
                                    RowRecordsAggregate rowsAggregate = internalSheet.d();
                                    if (rowsAggregate == null) {
                                        selection.selectCell( 0, 0);
                                    } else {
                                        ValueRecordsAggregate values = rowsAggregate._valuesAgg;
                                        if (values == null) {
                                            selection.selectCell(0, 0);
                                        } else {
                                            CellValueRecordInterface[][] cells = values.records;
                                            if (cells == null) {
                                                selection.selectCell(0, 0);
                                            } else {
                                                // last row and column holding a non-blank cell
                                                int row = 0;
                                                short column = 0;

                                                int size = cells.length;
                                                // Takes the largest row and the largest column over
                                                // all non-blank records independently, so the target
                                                // may be an empty cell; for example values only at
                                                // (5,0) and (0,9) select (5,9). Blank records are
                                                // skipped because they carry formatting, not a
                                                // value.
                                                for (int i = 0; i < size; i++) {
                                                    CellValueRecordInterface[] records = cells[i];
                                                    if (records == null) {
                                                        continue;
                                                    }

                                                    for (CellValueRecordInterface record : records) {
                                                        if (record == null) {
                                                            continue;
                                                        }

                                                        if (!(record instanceof BlankRecord)) {
                                                            int r = record.getRow();
                                                            if (row < r)
                                                                row = r;

                                                            short col = record.getColumn();

                                                            if (column < col)
                                                                column = col;
                                                        }
                                                    }
                                                }
                                                selection.selectCell(row , column);
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable throwable) {
                                // Any failure while walking the record structure falls back to the
                                // first cell, just as each null link above does.
                                selection.selectCell(0, 0);
                            }
                        }

                        scrollAndInvalidate(selection.selRow, selection.selCol);
                    } catch (Throwable ignored) {
                    }

                    if(shift) {
                        mShiftToggled = !mShiftToggled;
                    }
                    handled = true;
                    break;

                default:
                    break;
            }
            // Keys not matched above still count as consumed, so the cell-change notice is sent,
            // but the method returns false so the key goes on to the IME and normal dispatch.
            if (!handled) {
                consumed = true;
                key = false;
            }

        } catch(Throwable e) {
            // A failure during key handling is reported and the key is passed on as unhandled;
            // consumed is not acted on in that case.
            excelViewer.reportException(e);
            return false;
        }

        try {
            // No cell-change notice is sent while a formula editor or an overlay marker is active.
            if(consumed) {
                if(activeEditor == null && activeMarker == null) {
                    notifyCellChanged();
                }
            }
        } catch (Throwable e) {
            excelViewer.reportException(e);
        }

        return key;
    }




    protected static final class BorderStyle {
        protected RectF bounds = null;
        protected boolean drawTop = true,
                drawLeft = true,
                drawRight = true,
                drawBottom = true;
    }

    protected static final class CellBounds {
        protected int startRow;
        protected int endRow;
        protected int endCol;
        protected int anchorRow;
        protected int anchorCol;
        protected int left;
    }

    public interface EditListener {
        void onNameChanged(String cellName, String range);

        void onFlagChanged(String mode, boolean on);

        void onModeChanged(boolean editing);
    }

    protected static final class ScrollState {
        protected int row = 0;
        protected int column = 0;
        protected int count = 0;
        protected boolean dirty = false;
    }

    public interface ViewCallbacks {
        void onSheetChanged(org.apache.poi.hssf.usermodel.o sheet);

        void onCellSelected(int row, int col);

        void onZoomChanged(int zoom);

        void onColumnChanged(int col);

        void onRowChanged(int row);

        void onClose();

        void onRefresh();

        void onError(Throwable err);

        DateFormat getDateFormat();

        void onMessage(String msg);
    }

    /**
     * Keeps the cell captured at creation; the two callbacks differ only in the flag passed to
     * applyRangeChoice.
     */
    private final class ScrollCallback implements RangeChoiceDialog.ScrollListener
    {
        public ScrollCallback(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public final void applyRange() {
            TableView.applyRangeChoice(TableView.this, false, row, column);
        }

        @Override
        public final void applyRangeAll() {
            TableView.applyRangeChoice(TableView.this, true, row, column);
        }

        private int row;
        private int column;
    }

    // Records on touch-down which frozen pane was hit
    private void updateTouchRegion(MotionEvent event) {
        if(event == null) {
            return;
        }

        try {
            // Masking with 255 (ACTION_MASK) drops the pointer index bits; only ACTION_DOWN (0)
            // updates the region.
            int action = event.getAction() & 255;
            if(action != 0) {
                return;
            }

            boolean exist;

            exist = sheetModel.hasFreezePanes();

            if(!exist) {
                headingPadding = 4;
                return;
            }




            float y = event.getY();
            float x = event.getX();

            int headHeight = getHeadingRowHeightInPixels();


            int defaultWidth = columnCount;
            int rows = 0;
            int col = 0;

            // Starts as 4 (outside); becomes 2 above the frozen-row edge, then 1 if also left of
            // the frozen-column edge, or 3 if only left of it.
            headingPadding = 4;

            if(exist) {
                rows = sheetModel.getFrozenRowCount();
                col = sheetModel.getFrozenColumnCount();
            }


            int minY = defaultWidth + 1;
            int minX = headHeight + 1;
            if(exist) {
                if(rows > 0) {
                    int c = minY + getRowOffset(rows);
                    if(y < c) {
                        headingPadding = 2;
                    }
                }

                if(col > 0) {
                    int r = minX + getColumnOffset(col);
                    if(x < r) {
                        if(2 == headingPadding) {
                            headingPadding = 1;
                        } else {
                            headingPadding = 3;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure counts the touch as outside the frozen panes.
            headingPadding = 4;
        }
    }

    private void notifyEditEnded() {
        cellManagementListener.onModeChanged(false);
    }

}
