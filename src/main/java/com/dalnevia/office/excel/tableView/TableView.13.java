package com.dalnevia.office.excel.tableView;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import com.dalnevia.office.excel.ExcelFlags;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.ZoomLabel;
import com.dalnevia.office.excel.clipboard.clipboard;
import com.dalnevia.office.excel.formattedText.FormattedText;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.ui.CellEditorView;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.RangeApplyDialog;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.controls.input.TouchHandler;
import java.io.IOException;
import java.text.DateFormat;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.bb;
import org.apache.poi.poifs.POIFSException;

/**
 * Spreadsheet grid view. It forwards ShapeManager notifications to a single ViewCallbacks listener
 * and runs the selection, clipboard, zoom and long-press logic for the active sheet.
 */
public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ShapeManager.ContentListener,
        ShapeManager.ContentObserver, ShapeManager.ContentCallback, ScrollBarHost.ViewListener, TouchHandler.ActionListener, ax.a_2 {

    public static int sharedValue;
    int columnCount;
    protected int cacheVersion = 0;
    public boolean fullRedraw = true;
    protected TableRenderer renderer;
    protected TableSheet sheetModel = new DefaultCellStore();
    protected int activeRow2 = -1;
    public int activeSheetIndex = 0;
    protected float zoomScale = -1;
    /** 선택영역 정보 */
    protected Selection selection;
    /**
     * 줌 비율
     */
    protected int zoomPercent = 75;
    public int scrollX = 0;
    public int scrollY = 0;
    /** 현재 열려있는 엑셀 데이터 모델 */
    protected ax workbook = null;
    protected ExcelViewer excelViewer;
    public boolean editing = false;
    private boolean dragging = false;
    private RangeMover dragState = null;

    public Rect visibleRect2 = new Rect();
    public Rect backRect = new Rect();
    /** 셀 절대주소 flag */
    public boolean absoluteRefs = true;
    protected int defaultRowHeight = 24;
    private int touchMode = 0;
    public TableOverlay activeMarker = null;
    public FormulaController activeEditor = null;
    protected CellEditorView cellEditor = null;
    private int dragStartY = 0;
    private com.dalnevia.office.util.Counter cellHelper = new com.dalnevia.office.util.Counter();
    private int autoScrollMode = 0;
    private float scaleAll = 1.0f;
    private boolean needsRedraw = false;
    private boolean isDragging = false;
    private boolean needsScroll = false;
    private MessageListener nameListener = null;
    private int activeRow = -1;
    private int activeCol = -1;
    protected int colHeaderOffset = 0;
    protected int hoverCol = 0;
    protected int hitIndexX = 0;
    protected int headingRowOffset = 0;
    private int anchorRow;
    private int anchorCol;
    private boolean autoFit2 = true;
    public boolean autoFit = false;
    protected HitRegions bitmapCache = new HitRegions(20);
    private Rect dirtyRect = new Rect();
    protected ShapeManager activeRenderer = null;
    private int headingPadding = 4;
    private int contextMenuType = 0;
    private int mLastTouchY = -1;
    private int mLastTouchX = -1;
    protected boolean touchMove = false;
    private boolean isFormulaBar = false;
    private boolean headingResizePending = false;
    private boolean doubleTapPending = false;
    public boolean mShiftToggled;
    protected int headerWidth = 0;
    private ViewCallbacks errorListener;


    public void setTableViewListener(ViewCallbacks viewCallbacks) {
        errorListener = viewCallbacks;

    }

    @Override
    public DateFormat getDefaultDateFormat() {
        if (errorListener != null) return errorListener.getDateFormat();
        return null;
    }

    @Override
    public final void notifyScrollX(int sc) {
        if (errorListener != null) errorListener.onColumnChanged(sc);

    }

    @Override
    public final void notifyScrollY(int sc) {
        if (errorListener != null) errorListener.onZoomChanged(sc);
    }

    @Override
    public final void notifyEditBegin() {
        if (errorListener != null) errorListener.onRefresh();
    }

    @Override
    public final void notifyEditEnd() {
        if (errorListener != null) errorListener.onClose();
    }

    @Override
    public final void notifyShapeSelected(org.apache.poi.hssf.usermodel.o oleObj) {
        if (errorListener != null) errorListener.onSheetChanged(oleObj);

    }

    @Override
    public final void notifyStatusText(String message) {
        if (errorListener != null) errorListener.onMessage(message);
    }

    /**
     * If copyToWorkbook throws, commitWrite is not reached.
     */
    public final void copyToClipboard(clipboard b1) throws IOException, POIFSException {
        b1.beginWrite();
        ax cf = null;

        cf = b1.getWorkbook();
        sheetModel.copyToWorkbook(cf, selection);
        b1.commitWrite();
    }

    public FormattedText getCopyText() {
        getDefaultCharWidthInPixels();
        return sheetModel.getFormattedText(selection);
    }

    /**
     * Only a single-cell target is accepted. Undo state is saved after beginChange and redo state
     * before commitChange. Any failure rolls back and is rethrown wrapped, so the view is not
     * refreshed.
     */
    public final void pasteText(Context context, FormattedText text) {
        if (!selection.isSingleCell()) {
            throw new SelectionNotCompatibleForPaste();
        }
        try {
            sheetModel.beginChange();
            saveUndoState();
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            sheetModel.pasteText(text, selection.top, selection.left, dateFormat);
            saveRedoState();
            sheetModel.commitChange();
            scrollToCell(selection.top, selection.left);
        } catch (Throwable t) {
            sheetModel.rollbackChange();
            throw new RuntimeException(t);
        }
        refreshView();
        onContentChanged();
    }

    /**
     * Pastes the clipboard workbook at the selection with undo support.
     *
     * @return false when the clipboard holds no sheet
     */
    public final boolean pasteFromClipboard(clipboard b1) {
        boolean pasted = true;
        try {
            ax source;
            try {
                source = b1.getWorkbook();
            } catch (Throwable t) {
                sheetModel.rollbackChange();
                throw new RuntimeException(t);
            }
            try {
                // When j() of the clipboard workbook is zero or less, nothing is pasted and false
                // is returned.
                if (source.j() <= 0) {
                    pasted = false;
                } else {
                    // The compatibility check runs before beginChange, so a rejected paste opens
                    // no change.
                    checkPasteCompatible(source.f(0).l());
                    sheetModel.beginChange();
                    saveUndoState();
                    sheetModel.pasteWorkbook(selection, source, selection.top, selection.left, sheetModel.getSheet());
                }
            } catch (Throwable t) {
                // On failure, a(1) is called on the clipboard workbook before the wrapped
                // exception is rethrown.
                sheetModel.rollbackChange();
                if (source != null) {
                    source.a(1);
                }
                throw new RuntimeException(t);
            }
            if (pasted) {
                try {
                    saveRedoState();
                    sheetModel.commitChange();
                    invalidateRange(selection.top, selection.left, selection.bottom, selection.right);
                } catch (Throwable t) {
                    sheetModel.rollbackChange();
                    throw new RuntimeException(t);
                }
            }
        } finally {
            b1.endRead();
        }
        refreshView();
        onContentChanged();
        return pasted;
    }

    /**
     * Unlike pasteFromClipboard, this opens no change and saves no undo or redo state. skipCheck
     * bypasses the shape compatibility check.
     */
    public final void insertFromClipboard(clipboard b1, boolean skipCheck) {
        ax source = null;
        try {
            source = b1.getWorkbook();
            if (source.j() > 0) {
                org.apache.poi.hssf.b.d range = source.f(0).l();
                if (!skipCheck) {
                    checkPasteCompatible(range);
                }
                sheetModel.pasteWorkbook(selection, source, selection.top, selection.left, sheetModel.getSheet());
            }
        } catch (Throwable t) {
            sheetModel.rollbackChange();
            if (source != null) {
                source.a(1);
            }
            throw new RuntimeException(t);
        } finally {
            b1.endRead();
        }
        refreshView();
        onContentChanged();
    }

    /**
     * Protection is read only when a sheet exists. If z() is true the sheet-protected message is
     * shown. If a(sheet, selection) is true the selection action is posted. In either case nothing
     * is written. Failures are rolled back and reported rather than thrown.
     */
    public final void applyToSelection(String first, String second) {
        try {
            bb protection = null;
            org.apache.poi.hssf.usermodel.aq sheet;
            if (sheetModel != null) {
                sheet = sheetModel.getSheet();
                if (sheet != null) {
                    protection = sheetModel.getProtection();
                }
            } else {
                sheet = null;
            }
            if (protection != null) {
                if (protection.z()) {
                    if (excelViewer != null) {
                        excelViewer.showSheetProtected(sheet);
                    }
                    return;
                }
                if (protection.a(sheet, selection)) {
                    if (excelViewer != null) {
                        excelViewer.postSheetSelectionAction(sheet, selection);
                    }
                    return;
                }
            }
            sheetModel.beginChange();
            saveUndoState();
            sheetModel.setRangeValues(first, second, selection);
            saveRedoState();
            sheetModel.commitChange();
            refreshView();
        } catch (Throwable t) {
            sheetModel.rollbackChange();
            ErrorReporter.report(excelViewer, t);
        }
    }

    /**
     * Uses the same protection checks and change/undo order as applyToSelection, but clears
     * values.
     */
    public final void clearFromSelection() {
        try {
            bb protection = null;
            org.apache.poi.hssf.usermodel.aq sheet;
            if (sheetModel != null) {
                sheet = sheetModel.getSheet();
                if (sheet != null) {
                    protection = sheetModel.getProtection();
                }
            } else {
                sheet = null;
            }
            if (protection != null) {
                if (protection.z()) {
                    if (excelViewer != null) {
                        excelViewer.showSheetProtected(sheet);
                    }
                    return;
                }
                if (protection.a(sheet, selection)) {
                    if (excelViewer != null) {
                        excelViewer.postSheetSelectionAction(sheet, selection);
                    }
                    return;
                }
            }
            sheetModel.beginChange();
            saveUndoState();
            sheetModel.clearRangeValues(selection);
            saveRedoState();
            sheetModel.commitChange();
            refreshView();
        } catch (Throwable t) {
            sheetModel.rollbackChange();
            ErrorReporter.report(excelViewer, t);
        }
    }

    /**
     * When E() is true on the protection, the sheet options open and no name is added. After the
     * commit, the model is refreshed before invalidating.
     */
    public final void addNamedItem(String name, int start, int end, String text) {
        bb protection = null;
        try {
            if (sheetModel != null) {
                protection = sheetModel.getProtection();
            }
            if (protection != null && protection.E()) {
                if (excelViewer != null) {
                    int activeSheetIdx = getActiveSheetIdx();
                    excelViewer.showSheetOptions(activeSheetIdx);
                }
                return;
            }
            sheetModel.beginChange();
            saveUndoState();
            sheetModel.insertNamedItem(name, start, end, text);
            saveRedoState();
            sheetModel.commitChange();
            sheetModel.refresh();
            postInvalidate();
        } catch (Throwable t) {
            sheetModel.rollbackChange();
            ErrorReporter.report(excelViewer, t);
        }
    }

    /**
     * Uses the same protection gate and change order as addNamedItem.
     */
    public final void removeNamedItem(int start, int end) {
        bb protection = null;
        try {
            if (sheetModel != null) {
                protection = sheetModel.getProtection();
            }
            if (protection != null && protection.E()) {
                if (excelViewer != null) {
                    int activeSheetIdx = getActiveSheetIdx();
                    excelViewer.showSheetOptions(activeSheetIdx);
                }
                return;
            }
            sheetModel.beginChange();
            saveUndoState();
            sheetModel.deleteNamedItem(start, end);
            saveRedoState();
            sheetModel.commitChange();
            sheetModel.refresh();
            postInvalidate();
        } catch (Throwable t) {
            sheetModel.rollbackChange();
            ErrorReporter.report(excelViewer, t);
        }
    }

    /**
     * A single-cell target accepts any source. Otherwise, a source with e() true needs a column
     * selection, and one with f() true needs a row selection.
     */
    private void checkPasteCompatible(org.apache.poi.hssf.b.d range) {
        if (selection.isSingleCell()) {
            return;
        }
        if (range.e() && !selection.bColSelected || range.f() && !selection.bRowSelected) {
            throw new SelectionNotCompatibleForPaste();
        }
    }

    /**
     * Writes without beginChange or undo state.
     */
    public final void clearSelectedCells() throws IOException {
        sheetModel.clearCells(selection);
        refreshView();
        onContentChanged();
    }

    /**
     * Caches are reset before the column and row offsets are rebuilt. excelViewer must be non-null
     * here.
     */
    public final void refreshAll() {
        refreshView();
        resetCache();
        rebuildColumnOffsets();
        rebuildRowOffsets();
        postInvalidate();
        setScrolling(false);
        updateScrollBars();
        excelViewer.updateToolbar();
    }

    public interface ViewCallbacks {
        void onColumnChanged(int sc);

        void onZoomChanged(int scrollY);

        void onRefresh();

        void onMessage(String message);

        void onClose();

        void onSheetChanged(org.apache.poi.hssf.usermodel.o oleObj);

        void onError(Throwable t);

        void onCellSelected(int pos, int type);

        DateFormat getDateFormat();

        void onRowChanged(int row);

    }

    public interface EditListener {
        void onTextEdited(String first, String second);

        void onTextChanged(String text, boolean flag);

        void onEditStateChanged(boolean state);
    }

    public interface MessageListener {
        void onMessage(String message);
    }


    protected static final class ScrollState {
        protected int row = 0;

        protected int column = 0;

        protected int count = 0;

        protected boolean dirty = false;

    }

    protected static final class EdgeInfo {
        protected RectF rect = null;
        protected boolean drawLeft = true;
        protected boolean drawTop = true;
        protected boolean drawRight = true;
        protected boolean drawBottom = true;
    }

    protected static final class CellRect {
        protected int top;
        protected int left;
        protected int bottom;
        protected int right;
        protected int row;
        protected int column;
    }

    public final class TouchFlags {
        public boolean handled = false;
        public boolean consumed = false;
    }

    protected final class TimerTickTask extends TimerTask {
        @Override
        public final void run() {
            onTimerTick();
        }
    }

    /**
     * Ends the loading state when excelViewer is open. If number keys are enabled and the view is
     * shorter than getHeightMin, it hides them. All errors are ignored.
     */
    public final class ViewUpdateTask implements Runnable {
        @Override
        public final void run() {
            if (excelViewer == null) {
                return;
            }
            try {
                if (excelViewer.closed) {
                    return;
                }
                excelViewer.loadingIndicator.setDone(true);
                excelViewer.setLoading(false);
                if (!excelViewer.layoutDone) {
                    excelViewer.completeLayout();
                }
                if (!excelViewer.numberKeysEnabled) {
                    return;
                }
                if (getHeight() >= getHeightMin()) {
                    return;
                }
                // Hide the number keys when the view is too small for them
                NumberKeys keys = excelViewer.getNumberKeys();
                if (keys != null && keys.getVisibility() != View.GONE) {
                    keys.setVisibility(View.GONE);
                }
            } catch (Throwable t) {
                // ignored
            }
        }
    }

    /**
     * Keeps the row and column given at construction. applyRange passes false to applyCompatToAll
     * and applyRangeAll passes true.
     */
    private final class ScrollCallback implements RangeApplyDialog.ScrollListener {
        private int column;

        private int row;

        public ScrollCallback(int row, int col) {
            this.row = row;
            this.column = col;
        }

        @Override
        public final void applyRange() {
            applyCompatToAll(false, row, column);
        }

        @Override
        public final void applyRangeAll() {
            applyCompatToAll(true, row, column);
        }
    }


    int pendingScroll = 0;
    protected boolean dragging2 = false;

    /**
     * The new zoom is the zoom at gesture start times the cumulative scale, truncated. For
     * example, 75 × 1.5 gives 112. Basing it on pendingScroll keeps successive progress calls from
     * compounding.
     */
    @Override
    public final void onScaleProgress(ScrollBarHost sv) {
        if (sv == null) return;
        int ptX = (int) sv.focusX;
        int ptY = (int) sv.focusY;
        zoomAtPoint((int) (pendingScroll * sv.scale), ptX, ptY);
        postInvalidate();
        if (excelViewer != null) {
            ZoomLabel twoFingerButton = excelViewer.getTextHelper();
            if (twoFingerButton != null)
                twoFingerButton.setText(zoomPercent + "%");
        }
    }

    @Override
    public final void onScaleEnd(ScrollBarHost sv) {
        if (excelViewer != null) {
            ZoomLabel twoFingerButton = excelViewer.getTextHelper();
            if (twoFingerButton != null)
                twoFingerButton.setShown(false);
        }
        onScaleProgress(sv);
    }

    @Override
    public final void onScaleBegin(ScrollBarHost sv) {

        pendingScroll = zoomPercent;
        autoFit2 = false;
        isFormulaBar = true;
        saveScrollOffsets();
        if (excelViewer != null) {
            ZoomLabel twoFingerButton = excelViewer.getTextHelper();
            if (twoFingerButton != null)
                twoFingerButton.setText(zoomPercent + "%");
        }

    }


    /**
     * Saves the view offsets at the start of a scale gesture.
     */
    private void saveScrollOffsets() {
        cacheVersion = viewOffsetX;
        headerWidth = viewOffsetY;
    }

    /**
     * Once e and excelViewer are present, the tap is always consumed. Viewer mode shows cell text,
     * a pending heading resize shows the popup menu, and otherwise the active cell is edited
     * unless in embedded mode.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (e == null)
            return false;
        if (excelViewer == null)
            return false;
        if (ExcelFlags.viewerMode) {
            excelViewer.pendingAction = ViewerActions.create(
                    excelViewer);
            excelViewer.showCellTextMode(true);
            return true;
        }
        if (headingResizePending) {
            FileOpenActivity activity = excelViewer.activity;
            if (activity != null) {
                showPopupMenu(activity);
            }
            return true;
        }
        if (!excelViewer.embeddedMode) {
            doubleTapPending = true;
            excelViewer.editActiveCell();
        }
        return true;
    }


    public TableSheet getTableSheet() {
        return sheetModel;
    }

    /**
     * Returns an empty string when there is no model or on any error. With a touch editor, the
     * sheet's text for the selection is preferred, with toRangeString as the fallback.
     */
    public String getSelectionRangeAsText() {

        try {
            if (sheetModel == null)
                return "";

            Selection sel = getActiveTouchSelection();
            String text = null;
            if (activeEditor != null) {
                org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet();
                if (sheet != null) {
                    text = sheet.a(sel, selection.top);
                }
            }
            if (text == null) {
                text = sel.toRangeString(absoluteRefs, fullRedraw);
            }
            return text;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * With a touch editor active, the selection collapses to the active cell and then widens to
     * the range cell.b() returns, if any. useStyle is always false here.
     */
    public final void updateTouchSelection() {
        boolean useStyle = false;
        if (activeEditor != null) {
            selection.setCell(activeRow, activeCol);
            anchorRow = activeRow;
            anchorCol = activeCol;
            if (activeRow != -1 && activeCol != -1) {
                org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(activeRow, activeCol);
                if (cell != null) {
                    org.apache.poi.hssf.b.d range = cell.b();
                    if (range != null) {
                        selection.setRange(range.a, range.b, range.c, range.d, activeRow, activeCol);
                        selection.selRow = activeRow;
                        selection.selCol = activeCol;
                    }
                }
            }
        }
        finishAutoFill(useStyle);
        hidePopup();
        setMultipleSelection(null);
    }

    public final boolean isTouchSelectionActive() {
        return activeEditor != null;
    }

    public void setSelectionRangeChangeListener(MessageListener listener) {
        nameListener = listener;
    }

    /**
     * Reports the range text only to a listener. This happens either when the touch editor is
     * active or when excelViewer has a tableHelper.
     */
    private void notifySelectionRangeChanged() {
        if (nameListener == null)
            return;
        if (activeEditor != null && activeEditor.isActive()) {
            if (cellEditor != null) {
                cellEditor.refresh();
            }
            String name = getSelectionRangeAsText();
            nameListener.onMessage(name);
        } else if (excelViewer != null) {
            if (excelViewer.tableHelper != null) {
                String name = getSelectionRangeAsText();
                nameListener.onMessage(name);
            }
        }
    }

    /**
     * The touch row is used while an editor or marker is active. Otherwise the selection's top row
     * is used.
     */
    public int getActiveCellRow() {
        if (this.activeEditor != null || this.activeMarker != null)
            return this.activeRow;
        else
            return selection.top;
    }

    /**
     * The touch column is used while an editor or marker is active. Otherwise the selection's left
     * column is used.
     */
    public int getActiveCellCol() {
        if (this.activeEditor != null || this.activeMarker != null)
            return this.activeCol;
        else
            return selection.left;

    }

    /**
     * contextMenuType 0 builds the cell menu. Types 1 to 3 build variants of the shape menu. The
     * type is reset to 0 after every build, even a failed one.
     */
    @Override
    public void createContextMenu(ContextMenu menu) {
        try {
            if (contextMenuType == 0) {
                excelViewer.activity.getMenuInflater().inflate(R.menu.excel_context_menu, menu);
                MenuItem undo = menu.findItem(R.id.excelcontext_undo);
                // Undo and redo stay disabled when no workbook is open.
                undo.setEnabled(workbook != null ? workbook.n_3.c() : false);
                MenuItem redo = menu.findItem(R.id.excelcontext_redo);
                redo.setEnabled(workbook != null ? workbook.n_3.d() : false);

                boolean shift = mShiftToggled;
                menu.findItem(R.id.excelcontext_start_select).setVisible(!shift);
                menu.findItem(R.id.excelcontext_end_select).setVisible(shift);

                // 75 is the initial zoomPercent, so zoom-to-normal is hidden at that value.
                if (zoomPercent == 75)
                    menu.findItem(R.id.excelzoomtonormal).setVisible(false);
                else
                    menu.findItem(R.id.excelzoomtonormal).setVisible(true);

            } else if (contextMenuType == 1) {
                excelViewer.activity.getMenuInflater().inflate(R.menu.excel_shapecontext_menu, menu);
                menu.findItem(R.id.saveimagemenu).setVisible(true);
                menu.findItem(R.id.resetimagemenu).setVisible(true);

                menu.findItem(R.id.editshapemenu).setVisible(false);
                menu.findItem(R.id.edittextboxmenu).setVisible(false);

            } else if (contextMenuType == 2) {
                excelViewer.activity.getMenuInflater().inflate(R.menu.excel_shapecontext_menu, menu);
                menu.findItem(R.id.saveimagemenu).setVisible(false);
                menu.findItem(R.id.resetimagemenu).setVisible(false);

                menu.findItem(R.id.editshapemenu).setVisible(true);
                menu.findItem(R.id.edittextboxmenu).setVisible(false);

            } else if (contextMenuType == 3) {
                excelViewer.activity.getMenuInflater().inflate(R.menu.excel_shapecontext_menu, menu);
                menu.findItem(R.id.saveimagemenu).setVisible(false);
                menu.findItem(R.id.resetimagemenu).setVisible(false);

                menu.findItem(R.id.editshapemenu).setVisible(false);
                menu.findItem(R.id.openshapemenu).setVisible(false);
                menu.findItem(R.id.edittextboxmenu).setVisible(true);
            }
            contextMenuType = 0;
        } catch (Throwable t) {
            contextMenuType = 0;
        }
    }

    /**
     * Long press on a shape, on the selection handle (starts a drag of the selection)
     * or on a cell (selects it).
     */
    @Override
    public void onLongPress(MotionEvent e) {

        // autoFit2 is set false in onScaleBegin, so a long press arriving after a pinch has begun
        // is ignored here.
        if (!autoFit2) return;

        autoFit = true;
        try {

            // Mouse long presses count only with the primary button
            if (e.getSource() == InputDevice.SOURCE_MOUSE) {
                // With a mouse, a press with no buttons held still counts, but a press with only
                // non-primary buttons held is dropped.
                int state = e.getButtonState();
                final boolean isButtonPressed =
                        state != 0;
                final boolean primaryButtonPressed =
                        (state & MotionEvent.BUTTON_PRIMARY) != 0;
                if (isButtonPressed && !primaryButtonPressed) return;
            }

            getDrawingRect(dirtyRect);
            if (activeRenderer != null) {
                trackTouch(e);
                // The shape offset is the heading column width plus one, minus the view offset and
                // scroll. headingPadding 3 adds the X view offset back, 2 adds the Y one back, and
                // 1 adds both. For example, columnCount 40, viewOffsetX 100 and scrollX 0 give
                // -59, or 41 when headingPadding is 3.
                int shapeOffsetX = columnCount + 1 - viewOffsetX - scrollX;
                int shapeOffsetY = getHeadingRowHeightInPixels() + 1 - viewOffsetY - scrollY;
                if (headingPadding == 3)
                    shapeOffsetX += viewOffsetX;
                else if (headingPadding == 2)
                    shapeOffsetY += viewOffsetY;
                else if (headingPadding == 1) {
                    shapeOffsetX += viewOffsetX;
                    shapeOffsetY += viewOffsetY;
                }
                boolean clickedShape = activeRenderer.handleLongPress(this, dirtyRect,
                        e, shapeOffsetX, shapeOffsetY);
                if (clickedShape) {
                    bb protectedRanges = sheetModel != null ? sheetModel.getProtection() : null;
                    // A shape hit on a sheet where E() is true cancels the shape edit and opens
                    // the sheet options instead.
                    if (protectedRanges != null && protectedRanges.E()) {
                        activeRenderer.cancelEdit();
                        if (excelViewer != null) {
                            int i = getActiveSheetIdx();
                            excelViewer.showSheetOptions(i);
                        }
                        return;
                    }
                    bitmapCache.update(0, 0, this, false);
                    dragging2 = false;
                    return;
                }
            }
            // A long press inside a bitmapCache region starts moving the selected range, but only
            // outside viewer and embedded modes and when no touch editor or marker is active.
            if (!ExcelFlags.viewerMode && excelViewer != null && !excelViewer.embeddedMode
                    && activeEditor == null && activeMarker == null
                    && bitmapCache.contains(dirtyRect.left + mLastTouchX, dirtyRect.top + mLastTouchY)) {
                boolean overlayActive = false;
                bitmapCache.update(0, 0, this, false);
                dragging2 = false;
                endDragSession(overlayActive);
                // Full row and full column selections cannot be moved this way.
                if (selection == null || (selection.isFullColumnSelection() || selection.isFullRowSelection())) return;
                org.apache.poi.hssf.usermodel.aq sheet = sheetModel != null ? sheetModel.getSheet() : null;
                bb protectedRanges = sheet != null ? sheetModel.getProtection() : null;
                if (protectedRanges != null && protectedRanges.a(sheet, selection)) {
                    if (excelViewer != null)
                        excelViewer.postSheetSelectionAction(sheet, selection);
                    return;
                }
                dragState = new RangeMover();
                // In RangeMover, height receives the column under the touch and width receives the
                // row. anchorX and anchorY take the top and bottom rows, and startX and startY
                // take the left and right columns.
                dragState.positionX = touchMode;
                dragState.positionY = dragStartY;
                dragState.height = getColumnIndexAtViewX(dragState.positionX - getLastHeadingColumnWidth());
                dragState.width = this.getRowIndexAtViewY(dragState.positionY - this.getLastHeadingRowHeight());
                dragState.anchorX = selection.top;
                dragState.anchorY = selection.bottom;
                dragState.startX = selection.left;
                dragState.startY = selection.right;
                dragState.endX = dragState.anchorX;
                dragState.endY = dragState.anchorY;
                dragState.deltaX = dragState.startX;
                dragState.deltaY = dragState.startY;
                dragState.selection = new Selection();
                dragState.selection.setRange(dragState.endX, dragState.deltaX,
                        dragState.endY, dragState.deltaY,
                        dragState.endX, dragState.deltaX);
                int freezeRowLimit = -1;
                int freezeColLimit = -1;
                boolean freezePanes = sheetModel.hasFreezePanes();
                if (freezePanes) {
                    freezeColLimit = sheetModel.getFreezeColumn();
                    freezeRowLimit = sheetModel.getFreezeRow();
                }
                // Compute the bounds without the scroll offset inside the frozen panes
                int savedOffsetX = viewOffsetX;
                int savedOffsetY = viewOffsetY;
                if (dragState.width < freezeRowLimit)
                    viewOffsetY = 0;
                if (dragState.height < freezeColLimit)
                    viewOffsetX = 0;
                int definition = renderer.getMetric(8);
                int styleDef = renderer.getMetric(5);
                dragState.bounds.top = computeRowTop(dragState.anchorX);
                dragState.bounds.top -= definition;
                dragState.bounds.bottom = computeRowTop(dragState.anchorY + 1);
                dragState.bounds.bottom -= definition;
                dragState.bounds.left = computeColumnLeft(dragState.startX);
                dragState.bounds.left -= styleDef;
                dragState.bounds.right = computeColumnLeft(dragState.startY + 1);
                dragState.bounds.right -= styleDef;
                viewOffsetY = savedOffsetY;
                viewOffsetX = savedOffsetX;
                // Distance from the touch point to the range's top-left bound, kept with the drag
                // state.
                dragState.offsetX = dragState.positionX - dragState.bounds.left;
                dragState.offsetY = dragState.positionY - dragState.bounds.top;
                dragState.model = sheetModel;
                updateDragAndDrop(true, false);
                if (excelViewer != null) {
                    Toast.makeText(excelViewer.activity,
                            R.string.dnd_sel_hint, Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // In autoScrollMode 0 or 4 the touched cell is selected. Touch coordinates minus the
            // heading sizes give grid coordinates. If bitmapCache activates, dragging2 is set and
            // the anchor moves to the hit selection.
            if (autoScrollMode == 0 || autoScrollMode == 4) {
                bitmapCache.update(0, 0, this, false);
                dragging2 = false;
                autoScrollMode = 3;
                autoFit = false;
                int headerW = getLastHeadingColumnWidth();
                int headerH = getLastHeadingRowHeight();
                int adjustedX = mLastTouchX - headerW;
                int colRef = getColumnIndexAtViewX(adjustedX);
                int adjustedY = mLastTouchY - headerH;
                int rowRef = getRowIndexAtViewY(adjustedY);
                selectCell(rowRef, colRef);
                Selection hitSelection = getActiveTouchSelection();
                boolean touchContent = bitmapCache.tryActivate(this);
                if (touchContent) {
                    dragging2 = true;
                    autoScrollMode = 3;
                    anchorRow = hitSelection.top;
                    anchorCol = hitSelection.left;
                }
                postInvalidate();
            } else if (autoScrollMode == 3) {
                autoFit = false;
            }
        } catch (Throwable t) {
            // pass
        }
    }

}
