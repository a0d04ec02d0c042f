package com.dalnevia.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.commands.AddNameCommand;
import com.dalnevia.office.excel.commands.EditNameCommand;
import com.dalnevia.office.excel.commands.GridlinesCommand;
import com.dalnevia.office.excel.commands.HideGridlinesCommand;
import com.dalnevia.office.excel.commands.RemoveNameCommand;
import com.dalnevia.office.excel.commands.ShowGridlinesCommand;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.tableData.ExcelFontsManager;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.ValidationAlert;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.controls.actions.ActionDispatcher;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.bb;

public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener,
        ShapeManager.ContentListener,
        ShapeManager.ContentObserver,
        ShapeManager.ContentCallback,
        ScrollBarHost.ViewListener,
        ActionDispatcher.ActionListener,
        ax.a_2
{
	protected UnitConverter 			metrics;
	protected ExcelViewer 				excelViewer;

    private boolean dragging = false;

    public int scrollX = 0;
    public int scrollY = 0;
	
	protected TableSheet sheetModel = new DefaultCellStore();

	private int touchMode = 0;
    private boolean needsRedraw = false;
    private boolean isDragging = false;
    private boolean needsScroll = false;
	protected ExcelFontsManager fontsManager = null;
	protected int cacheVersion = 0;
	boolean drawSelection = true;

    protected Rect visibleRect = new Rect();
    /**
     * Percent, read as a fraction by getZoom.
     */
    protected int zoomPercent = 75;

    protected ax workbook = null;
    protected ScrollBarHost gestureHandler = null;

	/**
	 * -1 means no hovered column or row has been recorded yet.
	 */
	private int hoverColumn = -1;
	private int hoverRow = -1;

    public int cacheHeight = 0;
    public Canvas currentCanvas = null;
    public int activeSheetIndex = 0;

    public Rect visibleRect2 = new Rect();

    /**
     * -1 means not yet computed. See getCommentMarkSide.
     */
    private int commentMarkSideCache = -1;

    public int frozenColumns =0;

    protected static final class BorderStyle {
        protected RectF bounds = null;
        protected boolean drawTop = true;
        protected boolean drawLeft = true;
        protected boolean drawRight = true;
        protected boolean drawBottom = true;
    }

    protected static final class ScrollState {
        protected int row = 0;
        protected int column = 0;
        protected int count = 0;
        protected boolean dirty = false;
    }

    /**
     * When scheduled on a java.util.Timer, run() executes on the timer's thread, not the UI
     * thread.
     */
    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            autoSizeHeadings();
        }
    }

    /**
     * The steps run in order. Soft keys are hidden first. A pending cell edit is committed unless
     * autoCommit is set. The number keys are hidden last. Full-screen mode and a missing viewer
     * skip everything, and any exception is swallowed.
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

                excelViewer.softKeys.setHidden(true);

                excelViewer.setSoftKeysShown(false);

                if (!excelViewer.autoCommit) {
                    excelViewer.commitCellEdit();
                }

                if (!excelViewer.numberKeysEnabled) {
                    return;
                }

                // Number keys stay visible while the view is at least getHeightMin() tall. They
                // are hidden only when the view is shorter.
                if (getHeight() >= getHeightMin()) {
                    return;
                }

                NumberKeys numberKeys = excelViewer.getNumberKeys();

                if (numberKeys != null && numberKeys.getVisibility() != View.GONE) {
                    numberKeys.setVisibility(View.GONE);
                }
            } catch (Throwable t) {
                return;
            }
        }
    }

    public interface EditListener {
        void onFlagChanged(String flag, boolean changeInProgress);
        void onNameChanged(String str, String newName);
        void onModeChanged(boolean b);
    }

    public final class ScrollFlags {
        public boolean enabled = false;
        public boolean visible = false;
    }

    /**
     * Forwards the stored cell to applyValidationResult. false applies the result to that cell
     * only, and true applies it to all.
     */
    private final class ScrollCallback implements ValidationAlert.ScrollListener {
        private int row;
        private int column;

        public ScrollCallback(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public final void applyRange() {
            applyValidationResult(false, row, column);
        }

        @Override
        public final void applyRangeAll() {
            applyValidationResult(true, row, column);
        }
    }

    private void applyFling() {
        if (touchVelocityTracker == null) {
            return;
        }

        VelocityTracker velocityTracker = touchVelocityTracker;
        // A units value of 1000 gives velocities in pixels per second, the same unit as the
        // minimum fling velocity below.
        velocityTracker.computeCurrentVelocity(1000);
        int yVelocity = (int) velocityTracker.getYVelocity();
        int xVelocity = (int) velocityTracker.getXVelocity();

        // A fast enough swipe on either axis flings both axes. The velocities are negated because
        // dragging the finger down or right moves the scroll offset the other way.
        if (Math.abs(xVelocity) > ViewConfiguration.getMinimumFlingVelocity() ||
            Math.abs(yVelocity) > ViewConfiguration.getMinimumFlingVelocity()) {
            fling(-xVelocity, -yVelocity);
        }

        // The tracker is released after every gesture, whether or not a fling started. The next
        // touch sequence needs a new one.
        if (touchVelocityTracker != null) {
            touchVelocityTracker.recycle();
            touchVelocityTracker = null;
        }
    }

    /**
     * The command is applied once through redo() and then recorded between beginEdit and endEdit
     * so the edit can be undone. If redo() throws, the IOException reaches the caller before
     * addCommand, so nothing is recorded.
     */
    public final void addName(final String name, final int scope, final String str) throws IOException {
        sheetModel.beginEdit();
        AddNameCommand addNameCommand = new AddNameCommand();
        ExcelViewer excelViewer = this.excelViewer;
        ax workbook = this.workbook;
        // The viewer is held weakly so a command kept in the undo history does not keep the viewer
        // reachable.
        addNameCommand._excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
        addNameCommand._workbook = workbook;
        addNameCommand._name = name;
        addNameCommand._scope = scope;
        addNameCommand._definition = str;
        addNameCommand.redo();
        sheetModel.addCommand(addNameCommand);
        sheetModel.endEdit();
    }

    /**
     * Follows the same apply-then-record order as addName.
     */
    public final void removeName(final String name, final int scope) throws IOException {
        sheetModel.beginEdit();
        RemoveNameCommand removeNameCommand = new RemoveNameCommand();
        ExcelViewer excelViewer = this.excelViewer;
        ax workbook = this.workbook;
        removeNameCommand._excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
        removeNameCommand._workbook = workbook;
        removeNameCommand._name = name;
        removeNameCommand._scope = scope;
        removeNameCommand.redo();
        sheetModel.addCommand(removeNameCommand);
        sheetModel.endEdit();
    }

    /**
     * Follows the same apply-then-record order as addName. nameOld identifies the entry, and name
     * and definition are its new values.
     */
    public final void editName(final String nameOld, final int scope, final String name, final String definition) throws IOException {
        sheetModel.beginEdit();
        EditNameCommand editNameCommand = new EditNameCommand();
        ExcelViewer excelViewer = this.excelViewer;
        ax workbook = this.workbook;
        editNameCommand._excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
        editNameCommand._workbook = workbook;
        editNameCommand._nameOld = nameOld;
        editNameCommand._scope = scope;
        editNameCommand._name = name;
        editNameCommand._definition = definition;
        editNameCommand.redo();
        sheetModel.addCommand(editNameCommand);
        sheetModel.endEdit();
    }

    public final boolean handleKeyEvent(final KeyEvent keyEvent) {
        if (keyEvent == null) {
            return false;
        }

        int action = keyEvent.getAction();
        // Only key-down and repeated (ACTION_MULTIPLE) events are handled. Key-up returns false so
        // the event can pass on to other handlers.
        if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_MULTIPLE) {
            return false;
        }

        boolean altPressed = keyEvent.isAltPressed();
        boolean ctrlPressed = keyEvent.isCtrlPressed();
        boolean shiftPressed = keyEvent.isShiftPressed();
        // Auto-repeat moves several cells at once. For example, an event with repeat count 3 moves
        // or extends the selection by 4.
        int step = keyEvent.getRepeatCount() + 1;
        int keyCode = keyEvent.getKeyCode();
        boolean handled = true;

        // Navigate previous/next keys act as Alt+Up / Alt+Down
        if (VersionCompatibilityUtils.hasNavigateKeys()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                    altPressed = true;
                    break;
                case KeyEvent.KEYCODE_NAVIGATE_NEXT:
                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                    altPressed = true;
                    break;
                default:
                    break;
            }
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Alt+arrow gets special handling only while this view has focus. Without focus,
                // Alt is ignored and the arrow navigates like a plain arrow.
                if (!altPressed || !isFocused()) {
                    if (ctrlPressed) {
                        moveSelection(-step, true, shiftPressed);
                    } else {
                        updateSelection(0, -step, shiftPressed, true);
                    }
                    break;
                } else {
                    // With focus, only Alt+Shift+Up/Down (no Ctrl) is consumed. It leaves
                    // selection mode and then calls updateSelectionRow. Any other Alt combination
                    // is returned unhandled.
                    if (!ctrlPressed && shiftPressed) {
                        setSelectionMode(false);
                        updateSelectionRow();
                    } else {
                        return false;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!altPressed || !isFocused()) {
                    if (ctrlPressed) {
                        moveSelection(step, true, shiftPressed);
                    } else {
                        updateSelection(0, step, shiftPressed, true);
                    }
                    break;
                } else {
                    if (!ctrlPressed && shiftPressed) {
                        setSelectionMode(false);
                        updateSelectionRow();
                    } else {
                        return false;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!altPressed || !isFocused()) {
                    if (ctrlPressed) {
                        moveSelection(-step, false, shiftPressed);
                    } else {
                        updateSelection(-step, 0, shiftPressed, true);
                    }
                    break;
                } else {
                    // With focus, Alt+Left/Right is never consumed here.
                    return false;
                }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!altPressed || !isFocused()) {
                    if (ctrlPressed) {
                        moveSelection(step, false, shiftPressed);
                    } else {
                        updateSelection(step, 0, shiftPressed, true);
                    }
                    break;
                } else {
                    return false;
                }
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * A redraw is posted here only when ensureSelectionVisible returns false. notifyCellChanged
     * runs either way, and failures are swallowed.
     */
    private void scrollAndInvalidate(int column, int row) {
        try {
            selectCell(column, row);
            if (!ensureSelectionVisible(getHeight(), getWidth())) {
                postInvalidate();
            }
            notifyCellChanged();
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Uses the same show, redraw and notify order as scrollAndInvalidate.
     */
    public final void selectRangeAndShow(int startColumn, int endColumn, int startRow, int endRow, int x, int y) {
        try {
            selectRange(startColumn, endColumn, startRow, endRow, x, y);
            if (!ensureSelectionVisible(getHeight(), getWidth())) {
                postInvalidate();
            }
            notifyCellChanged();
        } catch (Throwable t) {
            return;
        }
    }
    /**
     * Widens the selection to whole rows or columns. When e() is true, the first pair becomes
     * -1..Integer.MAX_VALUE with its anchor at 0. f() does the same for the second pair. A null
     * range is ignored, and any failure leaves the selection unchanged.
     */
    public void setSelection(org.apache.poi.hssf.b.b dataRangeRef) {
        if (dataRangeRef == null) {
            return;
        }

        try {
            int row1 = dataRangeRef.a;
            int column1 = dataRangeRef.b;
            int row2 = dataRangeRef.c;
            int column2 = dataRangeRef.d;
            int anchorX = row1;
            int anchorY = column1;

            if (dataRangeRef.e()) {
                row1 = -1;
                anchorX = 0;
                row2 = Integer.MAX_VALUE;
            }

            if (dataRangeRef.f()) {
                column1 = -1;
                anchorY = 0;
                column2 = Integer.MAX_VALUE;
            }

            selectRange(row1, column1, row2, column2, anchorX, anchorY);
            ensureSelectionVisible(getHeight(), getWidth());
        } catch (Throwable t) {
            return;
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        try {
            float x1 = event.getX();
            float y1 = event.getY();
            // The heading width and height are subtracted so the pointer position maps onto the
            // cell grid, not onto the headings.
            int columnIndex = getColumnIndexAtViewX((int)(x1 - getLastHeadingColumnWidth()));
            int rowIndex = getRowIndexAtViewY((int)(y1 - getLastHeadingRowHeight()));

            // Only the hovered cell is recorded. The event always goes on to super, even after an
            // exception.
            if (columnIndex != hoverColumn || rowIndex != hoverRow) {
                hoverColumn = columnIndex;
                hoverRow = rowIndex;
            }
        } catch (Throwable t) {
            com.g.a.a.a.a.a.a_2.a(t);
        }

        return super.onHoverEvent(event);
    }

    /**
     * The font setters share one pattern. They check protection, then build a style from a fresh
     * font, then pass flags that mark one attribute to apply. Any exception ends the call
     * silently.
     */
    public void setCellFontBold(short fontWeight) {
        bb protectedRanges = null;
        try {
            if (sheetModel != null) {
                protectedRanges = sheetModel.getProtection();
            }

            // A protected sheet is never restyled. The sheet options for the active sheet open
            // instead. If there is no viewer, the call does nothing.
            if (protectedRanges != null && protectedRanges.u()) {
                if (excelViewer != null) {
                    int activeSheetIndex = getActiveSheetIdx();
                    excelViewer.showSheetOptions(activeSheetIndex);
                }
                return;
            }

            org.apache.poi.hssf.usermodel.n cellStyle = workbook.p();
            cellStyle.g(false);
            cellStyle.h(false);
            cellStyle.e(false);
            cellStyle.i(false);
            cellStyle.b(true);
            cellStyle.a(false);
            af font = workbook.n();
            font.b(fontWeight);
            cellStyle.a(font);
            org.apache.poi.hssf.usermodel.j cellFlags = new org.apache.poi.hssf.usermodel.j();
            cellFlags.a(font);
            // Each font setter sets exactly one of these fields to true and clears the rest: k
            // here, e for italic, g for strike, o for underline, c for size, q for name, i for
            // color. Keep the pairing distinct when adding a setter.
            cellFlags.k = true;
            cellFlags.i = false;
            cellFlags.e = false;
            cellFlags.q = false;
            cellFlags.m = false;
            cellFlags.c = false;
            cellFlags.g = false;
            cellFlags.o = false;
            applyCellStyle(cellStyle, cellFlags);
        } catch (Throwable t) {
            return;
        }
    }

    public void setCellFontItalic(boolean italic) {
        bb protectedRanges = null;
        try {
            if (sheetModel != null) {
                protectedRanges = sheetModel.getProtection();
            }

            if (protectedRanges != null && protectedRanges.u()) {
                if (excelViewer != null) {
                    int activeSheetIndex = getActiveSheetIdx();
                    excelViewer.showSheetOptions(activeSheetIndex);
                }
                return;
            }

            org.apache.poi.hssf.usermodel.n cellStyle = workbook.p();
            cellStyle.g(false);
            cellStyle.h(false);
            cellStyle.e(false);
            cellStyle.i(false);
            cellStyle.b(true);
            cellStyle.a(false);
            af font = workbook.n();
            font.a(italic);
            cellStyle.a(font);
            org.apache.poi.hssf.usermodel.j cellFlags = new org.apache.poi.hssf.usermodel.j();
            cellFlags.a(font);
            cellFlags.k = false;
            cellFlags.i = false;
            // Italic sets e.
            cellFlags.e = true;
            cellFlags.q = false;
            cellFlags.m = false;
            cellFlags.c = false;
            cellFlags.g = false;
            cellFlags.o = false;
            applyCellStyle(cellStyle, cellFlags);
        } catch (Throwable t) {
            return;
        }
    }

    public void setCellFontStriked(boolean striked) {
        bb protectedRanges = null;
        try {
            if (sheetModel != null) {
                protectedRanges = sheetModel.getProtection();
            }

            if (protectedRanges != null && protectedRanges.u()) {
                if (excelViewer != null) {
                    int activeSheetIndex = getActiveSheetIdx();
                    excelViewer.showSheetOptions(activeSheetIndex);
                }
                return;
            }

            org.apache.poi.hssf.usermodel.n cellStyle = workbook.p();
            cellStyle.g(false);
            cellStyle.h(false);
            cellStyle.e(false);
            cellStyle.i(false);
            cellStyle.b(true);
            cellStyle.a(false);
            af font = workbook.n();
            font.b(striked);
            cellStyle.a(font);
            org.apache.poi.hssf.usermodel.j cellFlags = new org.apache.poi.hssf.usermodel.j();
            cellFlags.a(font);
            cellFlags.k = false;
            cellFlags.i = false;
            cellFlags.e = false;
            cellFlags.q = false;
            cellFlags.m = false;
            cellFlags.c = false;
            // Strike sets g.
            cellFlags.g = true;
            cellFlags.o = false;
            applyCellStyle(cellStyle, cellFlags);
        } catch (Throwable t) {
            return;
        }
    }

    public void setCellFontUnderline(byte b) {
        bb protectedRanges = null;
        try {
            if (sheetModel != null) {
                protectedRanges = sheetModel.getProtection();
            }

            if (protectedRanges != null && protectedRanges.u()) {
                if (excelViewer != null) {
                    int activeSheetIndex = getActiveSheetIdx();
                    excelViewer.showSheetOptions(activeSheetIndex);
                }
                return;
            }

            org.apache.poi.hssf.usermodel.n cellStyle = workbook.p();
            cellStyle.g(false);
            cellStyle.h(false);
            cellStyle.e(false);
            cellStyle.i(false);
            cellStyle.b(true);
            cellStyle.a(false);
            af font = workbook.n();
            font.a(b);
            cellStyle.a(font);
            org.apache.poi.hssf.usermodel.j cellFlags = new org.apache.poi.hssf.usermodel.j();
            cellFlags.a(font);
            cellFlags.k = false;
            cellFlags.i = false;
            cellFlags.e = false;
            cellFlags.q = false;
            cellFlags.m = false;
            cellFlags.c = false;
            cellFlags.g = false;
            // Underline sets o.
            cellFlags.o = true;
            applyCellStyle(cellStyle, cellFlags);
        } catch (Throwable t) {
            return;
        }
    }

    public void setCellFontSize(short fontHeight) {
        bb protectedRanges = null;
        try {
            if (sheetModel != null) {
                protectedRanges = sheetModel.getProtection();
            }

            if (protectedRanges != null && protectedRanges.u()) {
                if (excelViewer != null) {
                    int activeSheetIndex = getActiveSheetIdx();
                    excelViewer.showSheetOptions(activeSheetIndex);
                }
                return;
            }

            org.apache.poi.hssf.usermodel.n cellStyle = workbook.p();
            cellStyle.g(false);
            cellStyle.h(false);
            cellStyle.e(false);
            cellStyle.i(false);
            cellStyle.b(true);
            cellStyle.a(false);
            af font = workbook.n();
            font.a(fontHeight);
            cellStyle.a(font);
            org.apache.poi.hssf.usermodel.j cellFlags = new org.apache.poi.hssf.usermodel.j();
            cellFlags.a(font);
            cellFlags.k = false;
            cellFlags.i = false;
            cellFlags.e = false;
            cellFlags.q = false;
            cellFlags.m = false;
            // Size sets c.
            cellFlags.c = true;
            cellFlags.g = false;
            cellFlags.o = false;
            applyCellStyle(cellStyle, cellFlags);
        } catch (Throwable t) {
            return;
        }
    }

    public void setCellFontName(String fontName) {
        bb protectedRanges = null;
        try {
            if (sheetModel != null) {
                protectedRanges = sheetModel.getProtection();
            }

            if (protectedRanges != null && protectedRanges.u()) {
                if (excelViewer != null) {
                    int activeSheetIndex = getActiveSheetIdx();
                    excelViewer.showSheetOptions(activeSheetIndex);
                }
                return;
            }

            org.apache.poi.hssf.usermodel.n cellStyle = workbook.p();
            cellStyle.g(false);
            cellStyle.h(false);
            cellStyle.e(false);
            cellStyle.i(false);
            cellStyle.b(true);
            cellStyle.a(false);
            af font = workbook.n();
            font.a(fontName);
            cellStyle.a(font);
            org.apache.poi.hssf.usermodel.j cellFlags = new org.apache.poi.hssf.usermodel.j();
            cellFlags.a(font);
            cellFlags.k = false;
            cellFlags.i = false;
            cellFlags.e = false;
            // Name sets q.
            cellFlags.q = true;
            cellFlags.m = false;
            cellFlags.c = false;
            cellFlags.g = false;
            cellFlags.o = false;
            applyCellStyle(cellStyle, cellFlags);
        } catch (Throwable t) {
            return;
        }
    }

    public void setCellFontColorRGB(int color) {
        bb protectedRanges = null;
        try {
            if (sheetModel != null) {
                protectedRanges = sheetModel.getProtection();
            }

            if (protectedRanges != null && protectedRanges.u()) {
                if (excelViewer != null) {
                    int activeSheetIndex = getActiveSheetIdx();
                    excelViewer.showSheetOptions(activeSheetIndex);
                }
                return;
            }

            org.apache.poi.hssf.usermodel.n cellStyle = workbook.p();
            cellStyle.g(false);
            cellStyle.h(false);
            cellStyle.e(false);
            cellStyle.i(false);
            cellStyle.b(true);
            cellStyle.a(false);
            af font = workbook.n();
            font.a(workbook, color);
            cellStyle.a(font);
            org.apache.poi.hssf.usermodel.j cellFlags = new org.apache.poi.hssf.usermodel.j();
            cellFlags.a(font);
            cellFlags.k = false;
            // Color sets i. The workbook is passed along with the RGB value.
            cellFlags.i = true;
            cellFlags.e = false;
            cellFlags.q = false;
            cellFlags.m = false;
            cellFlags.c = false;
            cellFlags.g = false;
            cellFlags.o = false;
            applyCellStyle(cellStyle, cellFlags);
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Unlike the font setters, this starts from the current selection style instead of a blank
     * one.
     */
    public void setCellVerticalAlignment(short verticalAlignment) {
        try {
            bb protectedRanges = null;

            if (sheetModel != null) {
                protectedRanges = sheetModel.getProtection();
            }

            if (protectedRanges != null && protectedRanges.u()) {
                if (excelViewer != null) {
                    int activeSheetIndex = getActiveSheetIdx();
                    excelViewer.showSheetOptions(activeSheetIndex);
                }
                return;
            }

            org.apache.poi.hssf.usermodel.n cellStyle = workbook.p();
            cellStyle.a(getSelectionStyle());
            org.apache.poi.hssf.usermodel.b border = new org.apache.poi.hssf.usermodel.b(cellStyle);
            border.g(true);
            border.h(false);
            border.e(false);
            border.i(false);
            border.b(false);
            border.a(false);
            border.a = false;
            border.b = true;
            border.c(verticalAlignment);
            // No flags object is passed here, unlike the font setters.
            applyCellStyle(border, null);
        } catch (Throwable t) {
            return;
        }      
    }

	public ExcelViewer getExcel() {
		return excelViewer;
	}

	public ExcelFontsManager getFontManager() {
		return this.fontsManager;
	}

	/**
	 * For example, zoomPercent 75 gives 0.75.
	 */
	public float getZoom() {
		return ((float) zoomPercent) / 100.0F;
	}

    /**
     * A missing gesture handler counts as idle.
     */
    public final boolean isGestureActive() {
        if (gestureHandler == null) return false;
        return !gestureHandler.isIdle();
    }
	

    /**
     * Reuses the given Rect to avoid an allocation, and a null argument gets a new one.
     * Coordinates are the view's bounds in its parent, minus the headings.
     */
    public final Rect getContentRect(Rect contentRect) {
        if (contentRect == null) {
            contentRect = new Rect();
        }

        contentRect.left = getLeft();
        contentRect.right = getRight();
        contentRect.top = getTop();
        contentRect.bottom = getBottom();

        // The heading column width is taken for the row at the bottom edge, so the content left
        // edge can shift while scrolling vertically.
        int lastRow = getRowIndexAt(contentOffsetY + scrollY + contentRect.bottom - contentRect.top);
        int columnWidth = computeHeadingColumnWidth(lastRow);
        int rowHeight = getHeadingRowHeightInPixels();

        contentRect.left += columnWidth;
        contentRect.top += rowHeight;

        return contentRect;
    }

    /**
     * Undo and redo state are saved around the command, before and after redo(). Failures are
     * reported through ErrorReporter instead of being thrown to the caller.
     */
    public void setGridVisibility(boolean visible) {
        try{
            GridlinesCommand gridlinesCommand;
            sheetModel.beginEdit();
            saveUndoState();

            if (visible) {
                gridlinesCommand = new ShowGridlinesCommand();
            } else {
                gridlinesCommand = new HideGridlinesCommand();
            }

            ExcelViewer excelViewer = this.excelViewer;
            ax workbook = this.workbook;
            int activeSheetIndex = getActiveSheetIdx();
            gridlinesCommand._excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
            gridlinesCommand._workbook = workbook;
            gridlinesCommand._sheetIndex = activeSheetIndex;
            gridlinesCommand.redo();
            sheetModel.addCommand(gridlinesCommand);
            saveRedoState();
            sheetModel.endEdit();
        } catch (Throwable th) {
            ErrorReporter.report(excelViewer, th);
        }
    }

    /**
     * Also clears the model cache. Use invalidateCells when only the row and column offsets need
     * rebuilding.
     */
    public final void invalidateLayout() {
        clearModelCache();
        rebuildColumnOffsets();
        rebuildRowOffsets();
        postInvalidate();
    }

    public final void invalidateCells() {
        rebuildColumnOffsets();
        rebuildRowOffsets();
        postInvalidate();
    }

    /**
     * Converts 5 units to pixels on the first call and reuses the result after that. A negative
     * cache value means it has not been computed.
     */
    public int getCommentMarkSide() {
        if (commentMarkSideCache < 0) {
            commentMarkSideCache = metrics.toPixels(5);
        }

        return commentMarkSideCache;
    }

    /**
     * Every early return shows no dialog. This covers no sheet, no validations, a cell outside
     * them, a rule whose k() is false, and a true result from h.a(...). Any exception is
     * swallowed.
     */
    private void showValidationDialog(int column, int row) {
        org.apache.poi.hssf.usermodel.h.g dataValidationRule;
        try {
            org.apache.poi.hssf.usermodel.aq sheet = sheetModel.getActiveSheet();
            if (sheet == null) {
                return;
            }

            org.apache.poi.hssf.usermodel.h dataValidations = sheet.A();
            if (dataValidations == null) {
                return;
            }

            if (!dataValidations.a(column, row)) {
                return;
            }

            org.apache.poi.hssf.usermodel.m cell = getCellAt(column, row);
            ax workbook = this.workbook;
            boolean allowAccessCells = workbook.v == null ? false : workbook.v.f;

            // With workbook.v present and its f set, a cell whose c equals 2 is skipped. A null
            // workbook.v counts as false.
            if (allowAccessCells && cell.c == 2) {
                return;
            }

            dataValidationRule = dataValidations.b(column, row);
            if (!dataValidationRule.k()) {
                return;
            }

            if (org.apache.poi.hssf.usermodel.h.a(dataValidationRule, column, row, this.workbook, cell)) {
                return;
            }
            ScrollCallback scrollCallback = new ScrollCallback(column, row);
            ValidationAlert dataValidationListener =
                new ValidationAlert(dataValidationRule, getExcel().getActivity(), scrollCallback);
            if (dataValidationListener.rule != null && dataValidationListener.callback != null) {
                dataValidationListener.title = dataValidationListener.rule.h();
                dataValidationListener.message = dataValidationListener.rule.i();
                // j() picks the buttons. 0 shows OK/Cancel, 1 shows Retry/Cancel, and 2 shows
                // Yes/No/Cancel. Any other value shows nothing. The same listener receives every
                // button.
                switch (dataValidationListener.rule.j()) {
                    case 0: {
                        String alertMessage = dataValidationListener.message;
                        android.support.v7.app.d.a_2 dialogBuilder;
                        // A null or empty message is replaced by a string resource. The
                        // replacement is stored back so the listener holds the text that was
                        // shown.
                        if (alertMessage == null || alertMessage.length() <= 0) {
                            alertMessage =
                                dataValidationListener.context.getString(R.string.excel_data_validation_error_dlg_warn_info);
                            dataValidationListener.message = alertMessage;
                        }

                        android.support.v7.app.d.a_2 dialogBuilder2 =
                            new android.support.v7.app.d.a_2(dataValidationListener.context)
                                .b(alertMessage)
                                .a(false)
                                .a(R.string.ok, dataValidationListener)
                                .b(R.string.cancel, dataValidationListener);
                        dialogBuilder = dialogBuilder2;
                        // The title is applied only when non-empty.
                        if (dataValidationListener.title != null && dataValidationListener.title.length() > 0) {
                            dialogBuilder2.a(dataValidationListener.title);
                            dialogBuilder = dialogBuilder2;
                        }
                        dialogBuilder.b();
                        return;
                    }
                    case 1: {
                        String alertMessage = dataValidationListener.message;
                        android.support.v7.app.d.a_2 dialogBuilder;
                        if (alertMessage == null || alertMessage.length() <= 0) {
                            // Case 1 falls back to the stop text. Cases 0 and 2 use the warn/info
                            // text.
                            alertMessage =
                                dataValidationListener.context.getString(R.string.excel_data_validation_error_dlg_stop);
                            dataValidationListener.message = alertMessage;
                        }
                        android.support.v7.app.d.a_2 dialogBuilder2 =
                            new android.support.v7.app.d.a_2(dataValidationListener.context)
                                .b(alertMessage)
                                .a(false)
                                .c(R.string.retry, dataValidationListener)
                                .b(R.string.cancel, dataValidationListener);
                        dialogBuilder = dialogBuilder2;
                        if (dataValidationListener.title != null && dataValidationListener.title.length() > 0) {
                            dialogBuilder2.a(dataValidationListener.title);
                            dialogBuilder = dialogBuilder2;
                        }
                        dialogBuilder.b();
						return;
                    }
                    case 2: {
                        String alertMessage = dataValidationListener.message;
                        android.support.v7.app.d.a_2 dialogBuilder;
                        if (alertMessage == null || alertMessage.length() <= 0) {
                            alertMessage =
                                dataValidationListener.context.getString(R.string.excel_data_validation_error_dlg_warn_info);
                            dataValidationListener.message = alertMessage;
                        }

                        android.support.v7.app.d.a_2 dialogBuilder2 =
                            new android.support.v7.app.d.a_2(dataValidationListener.context)
                                .b(alertMessage)
                                .a(false)
                                .a(R.string.yes, dataValidationListener)
                                .c(R.string.no, dataValidationListener)
                                .b(R.string.cancel, dataValidationListener);
                        dialogBuilder = dialogBuilder2;
                        if (dataValidationListener.title != null && dataValidationListener.title.length() > 0) {
                            dialogBuilder2.a(dataValidationListener.title);
                            dialogBuilder = dialogBuilder2;
                        }
                        dialogBuilder.b();
                        return;
                    }
                    default:
                        return;
                }
            }
        }
        catch (Throwable th) {
        }
    }
}
