package com.dalnevia.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import com.dalnevia.android.ui.tworowsmenu.TwoRowsMenuController;
import com.dalnevia.office.excel.ExcelFlags;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.commands.AddDataValidationCommand;
import com.dalnevia.office.excel.commands.AddRangeProtectionCommand;
import com.dalnevia.office.excel.commands.EditRangeProtectionCommand;
import com.dalnevia.office.excel.commands.EditTextBoxCommand;
import com.dalnevia.office.excel.commands.InsertTextBoxCommand;
import com.dalnevia.office.excel.commands.ProtectSheetCommand;
import com.dalnevia.office.excel.commands.ProtectWorkbookCommand;
import com.dalnevia.office.excel.commands.RemoveRangeProtectionCommand;
import com.dalnevia.office.excel.commands.UnlockRangeCommand;
import com.dalnevia.office.excel.commands.UnprotectSheetCommand;
import com.dalnevia.office.excel.commands.UnprotectWorkbookCommand;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.shapes.DrawingObject;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.shapes.TextBoxShape;
import com.dalnevia.office.excel.tableData.CellPositions;
import com.dalnevia.office.excel.tableData.ExcelFontsManager;
import com.dalnevia.office.excel.ui.CellPopup;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.RangeApplyDialog;
import com.dalnevia.office.excel.ui.SheetProtectionOptions;
import com.dalnevia.office.excel.ui.WorkbookProtectionOptions;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.controls.ActionHost;
import com.dalnevia.office.util.Counter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.av;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.ba;
import org.apache.poi.hssf.usermodel.bb;

public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
		ShapeManager.ContentListener, ShapeManager.ContentObserver, ShapeManager.ContentCallback,
		ScrollBarHost.ViewListener, ActionHost.Listeners.ActionListener, ax.a_2 {

	//fields
	protected Selection selection;
	protected UnitConverter metrics;
	protected ExcelViewer excelViewer;
	private boolean dragging = false;
	protected int defaultRowHeight = 24;
	public int scrollX = 0;
	public int scrollY = 0;
	
	//configuration
	protected TableSheet sheetModel = new DefaultCellStore(); //table sheet data
	private Counter cellHelper = new Counter();
	private boolean hasVerticalScroll = false;
	private boolean needsRedraw = false;
	
	private boolean isDragging = false;
	private boolean needsScroll = false;
	
	protected ShapeManager activeRenderer = null;
	
	/**
	 * The value is -1 until setSelectionIndex stores a touch position.
	 */
	private int mLastTouchX = -1;
	private int mLastTouchY = -1;
	
	// ========== Inner Classes ==========
	
	/**
	 * Callbacks from the table view to its host.
	 */
	public interface ViewCallbacks {
    	//Properties
        DateFormat getDateFormat();
        
        //UI Actions        
        void onCellSelected(int rowIndex, int colIndex);
        void onRowChanged(int rowIndex);
        void onColumnChanged(int colIndex);
        void onZoomChanged(int percent);
        
        //Sheet Events
        void onSheetChanged(org.apache.poi.hssf.usermodel.o sheet);
        void onRefresh();
        
        //Notifications
        void onMessage(String message);
        void onError(Throwable t);
        
        //Misc
        void onClose();
    }

	public interface EditListener {
		void onTextChanged(String first, String second);

		void onTextEntered(String text, boolean flag);

		void onEditingChanged(boolean editing);
	}
	
	protected ExcelFontsManager fontsManager = null; //font manager instance
	protected int cacheVersion = 0;
	protected int cellPadding = 0;
	protected int freezeX = 0;
	
	//editing controllers
	public FormulaController activeEditor = null;
	
	boolean dropPending = false;
	
	protected int[] colOffsets = null;
	protected int[] columnEdges = null;
	
	//state
	protected ax workbook = null;
	
	protected ScrollBarHost gestureHandler = null;
	protected GestureDetector gestureDetector = null;
	
	int pendingScroll = 0;
	protected boolean dragging2 = false;
	public boolean drawingEnabled = false;
	
	// ========== Shape Cache ==========
	public Canvas cacheCanvas = null;
	public int cacheHeight = 0;
	
	// ========== Rendering State ==========
	public Canvas currentCanvas = null;
	public int activeSheetIndex = 0;
	public Rect visibleRect2 = new Rect();
	public int frozenColumns = 0;
	
	public static boolean sTouchEnabled;
	public int[] mScrollTarget = new int[2];
	
	/**
	 * Scroll state.
	 */
	protected static final class ScrollState {
	    protected int row = 0;
	    protected int column = 0;
	    protected int count = 0;
	    protected boolean dirty = false;
	}
	
	/**
     * Inner class encapsulating cell positioning data
     */
    protected static final class CellBounds {
        protected int startRow;
        protected int endRow;
        protected int anchorRow;
        protected int anchorCol;
        protected int endCol;
        protected int left;
    }
    
    /**
     * Helper class for border rendering
     */
    protected static final class BorderStyle {
        protected RectF bounds = null;
        protected boolean drawTop = true;
        protected boolean drawLeft = true;
        protected boolean drawRight = true;
        protected boolean drawBottom = true;
    }

    /**
     * Shows the number keys when the host allows them.
     */
    public final class ShowNumberKeysTask implements Runnable {
        @Override
        public final void run() {
            if (TableView.this.excelViewer == null) {
                return;
            }
            try {
                if (TableView.this.excelViewer.destroyed) {
                    return;
                }
                TableView.this.excelViewer.refreshMenus();
                TableView.this.excelViewer.editBar.setCollapsed(false);
                TableView.this.excelViewer.setKeyboardClosed(true);
                // The edit bar and keyboard state are updated even when number keys are disabled.
                // Only the key row itself is conditional.
                if (!TableView.this.excelViewer.numberKeysEnabled) {
                    return;
                }
                final NumberKeys keys = TableView.this.excelViewer.getNumberKeys();
                if (keys != null && keys.getVisibility() != 0) {
                    // 0 is View.VISIBLE. The call is skipped when the keys are already visible.
                    keys.setVisibility(0);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Hides the number keys when the view is too short for them.
     */
    public final class HideNumberKeysTask implements Runnable {
        @Override
        public final void run() {
            if (TableView.this.excelViewer == null) {
                return;
            }
            try {
                if (TableView.this.excelViewer.destroyed) {
                    return;
                }
                TableView.this.excelViewer.editBar.setCollapsed(true);
                TableView.this.excelViewer.setKeyboardClosed(false);
                // The edit buttons are shown only without auto-commit, where edits need an
                // explicit confirm.
                if (!TableView.this.excelViewer.autoCommit) {
                    TableView.this.excelViewer.showEditButtons();
                }
                if (!TableView.this.excelViewer.numberKeysEnabled) {
                    return;
                }
                // The number keys are hidden only when the view is shorter than getHeightMin().
                // Otherwise they stay as they are.
                if (TableView.this.getHeight() >= TableView.this.getHeightMin()) {
                    return;
                }
                final NumberKeys keys = TableView.this.excelViewer.getNumberKeys();
                // 8 is View.GONE, so the keys take no layout space once hidden.
                if (keys != null && keys.getVisibility() != 8) {
                    keys.setVisibility(8);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * java.util.Timer runs this on its own background thread, not the UI thread.
     */
    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            TableView.this.onRefreshTimer();
        }
    }
    
    //========================================================Track Changes methods=========================================================================
    // ========== DATA VALIDATION METHODS ==========
    
	public final void addDataValidation(final org.apache.poi.hssf.b.b cellRange,
			final AddDataValidationCommand.Validation validation)
            throws IOException {
        this.sheetModel.beginUpdate();
        // The undo snapshot must be taken before execute so it holds the pre-change sheet. The
        // redo snapshot is taken after it.
        this.saveUndoState();

        final int iSheet = this.getActiveSheetIdx();
        final AddDataValidationCommand cmd = new AddDataValidationCommand();
        // The command holds the viewer only weakly, so a command kept in history does not keep a
        // closed viewer alive.
        cmd._excelViewerRef = new WeakReference<>(this.excelViewer);
        cmd._workbook = this.workbook;
        cmd._sheetIndex = iSheet;
        cmd._cellRange = cellRange;
        cmd._validation = validation;
        cmd.prepare();
        cmd.execute();
        // The command is registered after it has executed, inside the same beginUpdate/endUpdate
        // pair.
        this.sheetModel.addCommand(cmd);

        this.saveRedoState();
        this.sheetModel.endUpdate();
    }

    // ========== SHEET & WORKBOOK PROTECTION METHODS ==========

    /**
     * Set the circleInvalid. It stays disabled when the active sheet has no
     * data validation.
     * @param enable
     */
    public final void setCircleInvalid(final boolean enable) {
        // The flag is cleared before any check, so every early return below leaves circle-invalid
        // disabled. The requested value is kept only when the active sheet has a data validation
        // object.
        this.circleInvalid = false;  //default to disabled
        if (this.sheetModel == null) {
            return;
        }
        final org.apache.poi.hssf.usermodel.aq wsh = this.sheetModel.getSheet();
        if (wsh == null) {
            return;
        }
        final org.apache.poi.hssf.usermodel.h dataValidation = wsh.A();
        if (dataValidation == null) {
            return;
        }
        this.circleInvalid = enable;
    }
    /**
     * Get the dataValidation (Invalid entries shall be circled).
     * @return the dataValidation
     */
    public boolean getCircleInvalid() {
        return this.circleInvalid;
    }
    /**
     * Invalid entries in a data validation shall be circled, otherwise not.
     */
    private boolean circleInvalid = false;
    /**
     * Cells recorded by addUniqueCell.
     */
    private ArrayList<CellPositions.Entry>
            commentList = new ArrayList<CellPositions.Entry>();
    /**
     * The cell editor popup, or null when it is not showing.
     */
    protected CellPopup cellEditor = null;
    /**
     * Return the data validation object, or null.
     * @return
     */
    public org.apache.poi.hssf.usermodel.h getDataValidation() {
        // The result is null when there is no sheet model or no active sheet. Callers treat that
        // the same as a sheet without validation.
        if (this.sheetModel == null) {
            return null;
        }
        final org.apache.poi.hssf.usermodel.aq wsh = this.sheetModel.getSheet();
        if (wsh == null) {
            return null;
        }
        return wsh.A();
    }
    /**
     * Add the cell to the list unless it is already there.
     * @param row The row.
     * @param col The column.
     * @return true if it was added, false otherwise
     */
    private boolean addUniqueCell(final int row, final int col) {
        // Duplicates are found by a linear scan on row and column, so each call costs time in
        // proportion to the list size. Any exception counts as not added.
        try {
            final CellPositions.Entry cell = new CellPositions.Entry(row, col);
            boolean unique = true;
            final int count = this.commentList.size();
            for (int i = 0; i < count; ++i) {
                final CellPositions.Entry temp = this.commentList.get(i);
                if (cell.row == temp.row && cell.column == temp.column) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                this.commentList.add(cell);
                return true;
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }
    
    public final void setSelectionIndex(final int x, final int y) {
        // The touch position is stored before the popup is shown, so the popup can read it.
        this.mLastTouchX = x;
        this.mLastTouchY = y;
        this.excelViewer.showCellPopup();
    }
    
    /**
     * Check if the selected cell should offer a dropdown.
     * @return
     */
    private boolean hasValidationDropdown() {
        // A selected cell in a matching table row offers a dropdown even while an editor is open
        // or in embedded mode. The checks below apply only outside that case.
        if (this.isSelectedCellInTable()) {
            return true;
        }
        boolean result = false;
        // There is no dropdown while a formula editor is active or the viewer is in embedded mode.
        // A null viewer does not block it.
        if (this.selection != null && this.activeEditor == null &&
                (this.excelViewer == null || !this.excelViewer.embeddedMode)) {
            boolean match = false;
            match = this.selection.isSingleCell();
            if (!match) {
                final int iRowSelected = this.selection.top;
                final int iColSelected = this.selection.left;
                final org.apache.poi.hssf.usermodel.m cell =
                        this.sheetModel.getCell(iRowSelected, iColSelected);
                org.apache.poi.hssf.b.d dest = null;
                if (cell != null) {
                    dest = cell.b();
                }
                // A multi-cell selection counts as a single cell only when it matches, on all four
                // edges, the region reported for its top-left cell.
                if (dest != null &&
                        dest.a == this.selection.top &&
                        dest.b == this.selection.left &&
                        dest.c == this.selection.bottom &&
                        dest.d == this.selection.right) {
                    match = true;
                }
            }
            if (match) {
                final org.apache.poi.hssf.usermodel.h dataValidation = this.getDataValidation();
                if (dataValidation != null) {
                    final org.apache.poi.hssf.usermodel.h.g validation =
                            dataValidation.b(this.selection.top, this.selection.left);
                    // Only a validation of type code 3 with q() set offers a dropdown. It is
                    // looked up at the top-left cell of the selection.
                    if (validation != null && validation.o() == 3) {
                        if (validation.q()) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }
    
    public final at getTableAt(final int iSheet, final int iRowTopLeft, final int iColTopLeft) {
        // The result is null when the workbook has no table collection, the sheet index has no
        // sheet, or the sheet reports a negative table index at that cell.
        final av tables = this.workbook.G;
        if (tables == null) {
            return null;
        }
        final org.apache.poi.hssf.usermodel.aq wsh = this.workbook.f(iSheet);
        if (wsh == null) {
            return null;
        }
        final int iTable = wsh.f(iRowTopLeft, iColTopLeft);
        if (iTable < 0) {
            return null;
        }
        final at result = tables.a(iTable);
        return result;
    }
    /**
     * Return the table at the selected cell.
     * @return the table found at the cell, or null if there is none.
     */
    public at getTableForSelectedCell() {
        if (this.selection == null) {
            return null;
        }
        // No table is reported while an editor is open or more than one cell is selected.
        if (this.activeEditor != null) { // == Editor is open. ==
            return null;
        }
        if (!this.selection.isSingleCell()) { // == Multiple cells are selected. ==
            return null;
        }
        if (this.getExcel() == null) {
            return null;
        }
        final av tables = this.workbook.G;
        if (tables == null) {
            return null;
        }
        final org.apache.poi.hssf.usermodel.aq currentSheet = this.getActiveSheet();
        if (currentSheet == null) {
            return null;
        }
        final int iTable = currentSheet.f(this.selection.top, this.selection.left);
        if (iTable < 0) {
            return null;
        }
        final at result = tables.a(iTable);
        return result;
    }
    /**
     * Check if the selected cell is in the row of the table's range that
     * matches the range's c value, for a table with its g_3 flag set.
     * @return
     */
    public final boolean isSelectedCellInTable() {
        boolean result = false;
        final at result2 = this.getTableForSelectedCell();
        if (result2 == null) {
            return false;
        }
        // This is true only for a table with g_3 set when the selection's top row equals the c
        // value of the table's range. Any other selected row in that table gives false.
        if (result2.g_3) {
            final org.apache.poi.hssf.b.d ref = result2.a;
            if (this.selection.top == ref.c) {
                result = true;
            }
        }
        return result;
    }
    
    public final void protectWorkbook(final int passwordHash, final int flags) 
            throws IOException {
        // No undo or redo snapshot is taken around workbook protection. Only the command is
        // registered.
        this.sheetModel.beginUpdate();

        final ProtectWorkbookCommand cmd = new ProtectWorkbookCommand();
        cmd._excelViewerRef = new WeakReference<>(this.excelViewer);
        cmd._workbook = this.workbook;
        cmd._passwordHash = passwordHash;
        // Both lock options are decoded from one flags value by WorkbookProtectionOptions.
        cmd._lockStructure = WorkbookProtectionOptions.lockStructure(flags);
        cmd._lockWindows = WorkbookProtectionOptions.lockWindows(flags);
        cmd.prepare();
        cmd.execute();
        this.sheetModel.addCommand(cmd);

        this.sheetModel.endUpdate();
    }

    /**
     * Protect a worksheet.
     * @param iSheet Index of the worksheet, starting from 0.
     * @param passwordHash The password hash.
     * @param flags See: SheetProtectionOptions.
     * @throws IOException
     */
    public final void protectSheet(final int iSheet, final int passwordHash, final int flags) 
            throws IOException {
        this.sheetModel.beginUpdate();

        final ProtectSheetCommand cmd = new ProtectSheetCommand();
        cmd._excelViewerRef = new WeakReference<>(this.excelViewer);
        cmd._workbook = this.workbook;
        cmd._sheetIndex = iSheet;
        cmd._passwordHash = passwordHash;
        // Every permission is decoded from the single flags value by SheetProtectionOptions.
        cmd._selectLockedCells = SheetProtectionOptions.selectLockedCells(flags);
        cmd._selectUnlockedCells = SheetProtectionOptions.selectUnlockedCells(flags);
        cmd._formatCells = SheetProtectionOptions.formatCells(flags);
        cmd._formatColumns = SheetProtectionOptions.formatColumns(flags);
        cmd._formatRows = SheetProtectionOptions.formatRows(flags);
        cmd._insertColumns = SheetProtectionOptions.insertColumns(flags);
        cmd._insertRows = SheetProtectionOptions.insertRows(flags);
        cmd._insertHyperlinks = SheetProtectionOptions.insertHyperlinks(flags);
        cmd._deleteColumns = SheetProtectionOptions.deleteColumns(flags);
        cmd._deleteRows = SheetProtectionOptions.deleteRows(flags);
        cmd._sort = SheetProtectionOptions.sort(flags);
        cmd._autoFilter = SheetProtectionOptions.autoFilter(flags);
        cmd._pivotTables = SheetProtectionOptions.pivotTables(flags);
        cmd._objects = SheetProtectionOptions.objects(flags);
        cmd._scenarios = SheetProtectionOptions.scenarios(flags);
        cmd.prepare();
        cmd.execute();
        this.sheetModel.addCommand(cmd);

        this.sheetModel.endUpdate();
    }
    /**
     * Add an allow editing user range region to a worksheet.
     * @param iSheet Index of the worksheet, starting from 0.
     * @param name The name to assign to the range.
     * @param passwordHash The password hash.
     * @param ranges The ranges.
     * @throws IOException
     */
    public final void addRangeProtection(final int iSheet, final String name, 
            final int passwordHash, final ArrayList<org.apache.poi.hssf.b.b> ranges) 
            throws IOException {
        this.sheetModel.beginUpdate();
        this.saveUndoState();

        final AddRangeProtectionCommand cmd = new AddRangeProtectionCommand();
        cmd._excelViewerRef = new WeakReference<>(this.excelViewer);
        cmd._workbook = this.workbook;
        cmd._sheetIndex = iSheet;
        cmd._name = name;
        cmd._passwordHash = passwordHash;
        cmd._ranges = ranges;
        cmd.execute();
        this.sheetModel.addCommand(cmd);

        this.saveRedoState();
        this.sheetModel.endUpdate();
    }
    /**
     * Remove an allow editing user range region from a worksheet.
     * @param iSheet Index of the worksheet, starting from 0.
     * @param nameOld The name of the range.
     * @throws IOException
     */
    public final void removeRangeProtection(final int iSheet, final String nameOld) 
            throws IOException {
        this.sheetModel.beginUpdate();
        this.saveUndoState();

        final RemoveRangeProtectionCommand cmd = new RemoveRangeProtectionCommand();
        cmd._excelViewerRef = new WeakReference<>(this.excelViewer);
        cmd._workbook = this.workbook;
        cmd._sheetIndex = iSheet;
        cmd._nameOld = nameOld;
        cmd.prepare();
        cmd.execute();
        this.sheetModel.addCommand(cmd);

        this.saveRedoState();
        this.sheetModel.endUpdate();
    }

    /**
     * Edit an allow editing user range region.
     * @param iSheet Index of the worksheet, starting from 0.
     * @param nameOld The old name.
     * @param name The new name.
     * @param passwordHash The password hash.
     * @param hashValue The hash value.
     * @param algorithmName The hash algorithm.
     * @param saltValue Salt value.
     * @param spinCount Spin count.
     * @param ranges The ranges.
     * @throws IOException
     */
    public final void editRangeProtection(final int iSheet, final String nameOld,
            final String name, final int passwordHash, final ba hashValue,
            final String algorithmName, final ba saltValue, 
            final long spinCount, final ArrayList<org.apache.poi.hssf.b.b> ranges)
            throws IOException {
        this.sheetModel.beginUpdate();
        this.saveUndoState();

        final EditRangeProtectionCommand cmd = new EditRangeProtectionCommand();
        cmd._excelViewerRef = new WeakReference<>(this.excelViewer);
        cmd._workbook = this.workbook;
        cmd._sheetIndex = iSheet;
        cmd._nameOld = nameOld;
        cmd._name = name;
        cmd._passwordHash = passwordHash;
        cmd._hashValue = hashValue;
        cmd._algorithmName = algorithmName;
        cmd._saltValue = saltValue;
        cmd._spinCount = spinCount;
        cmd._ranges = ranges;
        cmd.prepare();
        cmd.execute();
        this.sheetModel.addCommand(cmd);

        this.saveRedoState();
        this.sheetModel.endUpdate();
    }
    
    /**
     * Unprotect the workbook.
     * @throws IOException
     */
    public final void unprotectWorkbook() throws IOException {
        this.sheetModel.beginUpdate();

        final UnprotectWorkbookCommand cmd = new UnprotectWorkbookCommand();
        cmd._excelViewerRef = new WeakReference<>(this.excelViewer);
        cmd._workbook = this.workbook;
        cmd.prepare();
        cmd.execute();
        this.sheetModel.addCommand(cmd);

        this.sheetModel.endUpdate();
    }

    /**
     * Unprotect a worksheet.
     * @throws IOException
     */
    public final void unprotectSheet(final int iSheet) throws IOException {
        this.sheetModel.beginUpdate();

        final UnprotectSheetCommand cmd = new UnprotectSheetCommand();
        cmd._excelViewerRef = new WeakReference<>(this.excelViewer);
        cmd._workbook = this.workbook;
        cmd._sheetIndex = iSheet;
        cmd.prepare();
        cmd.execute();
        this.sheetModel.addCommand(cmd);

        this.sheetModel.endUpdate();
    }

    /**
     * Unprotect a sheet range.
     * @param iSheet Index of the worksheet, starting from 0.
     * @param passwordHash The password hash.
     * @param suites ArrayList of users, ranges, etc.
     * @throws IOException
     */
    public final void unlockRange(final int iSheet, 
            final int passwordHash, final ArrayList<bb.b> suites) 
            throws IOException {
        this.sheetModel.beginUpdate();
        this.saveUndoState();

        final UnlockRangeCommand cmd = new UnlockRangeCommand();
        cmd._excelViewerRef = new WeakReference<>(this.excelViewer);
        cmd._workbook = this.workbook;
        cmd._sheetIndex = iSheet;
        cmd._passwordHash = passwordHash;
        cmd._suites = suites;
        cmd.execute();
        this.sheetModel.addCommand(cmd);

        this.saveRedoState();
        this.sheetModel.endUpdate();
    }
    
    /**
     * Create the Cell Editor Popup
     */
    public final void showPopup() {
    	try {
	    	// Any popup already showing is dismissed first, so at most one cell popup exists.
	    	if (this.cellEditor != null) {
	    		this.hidePopup();
	    	}
	        // If show() throws, the error is swallowed and cellEditor still refers to the new
	        // popup, so isPopupShowing() reports true.
	        this.cellEditor = new CellPopup(this.excelViewer);
	        this.cellEditor.show();
    	} catch (Throwable e) {
    		
    	}
    }

    /**
     * Hide the Cell Editor Popup
     */
    public final void hidePopup() {
    	if (this.cellEditor == null) {
    		return;
    	}
    	this.cellEditor.dismiss();
    	this.cellEditor = null;
    }

    
    /**
     * Mark the cell editor as no longer showing.
     */
    public final void clearPopup() {
    	// The reference is dropped without calling dismiss. This is for a popup that has already
    	// closed by itself.
    	this.cellEditor = null;
    }

    /**
     * Check if the editor's cell popup is visible.
     * @return
     */
    public final boolean isPopupShowing() {
        // The answer comes from the stored reference, not the dialog's own state. It stays true
        // until hidePopup or clearPopup runs.
        return this.cellEditor != null;
    }

    /**
     * Set the frozen columns to 0 and clamp a negative vertical position to 0.
     */
    public final void resetScrollPosition() {
    	try {
	        this.frozenColumns  = 0;
	        // An invalidate is posted only when a negative vertical position is clamped to 0.
	        // Resetting the frozen columns alone does not redraw.
	        if (this.curScrollY < 0) {
	            this.curScrollY = 0;
	            this.postInvalidate();
	        }
    	} catch (Throwable e) {
    		
    	}
    }

    @Override
    public void scrollTo(final int x, final int y){
        // The old positions are read before super.scrollTo changes them, so updateScrollbar
        // receives both the new and old values.
        final int scrollXOld = this.curScrollX;
        final int scrollYOld = this.curScrollY;
        // Until the sheet model is ready, the scroll is applied without any heading logic.
        if (this.sheetModel == null || !this.sheetModel.isReady()) {
            super.scrollTo(x, y);
            this.updateScrollbar(x, y, scrollXOld, scrollYOld);
            return;
        }
        if (this.scrollX > 0 || this.scrollY > 0) {
            final int scrollXMin = this.getMinScrollX();
            final int scrollYMin = this.getMinScrollY();
            // Headings are scheduled to hide only when the view was already scrolled and the new x
            // is left of the minimum scroll. In that case freezeX must not exceed the minimum.
            if (this.freezeX <= scrollXMin && this.scrollX > 0 &&
                        x < scrollXMin && this.excelViewer != null) {
                this.excelViewer.scheduleHideHeadings();
            }
            // This applies the same rule vertically, using cellPadding against the minimum y.
            if (this.cellPadding <= scrollYMin && this.scrollY > 0 &&
                        y < scrollYMin && this.excelViewer != null) {
                this.excelViewer.scheduleHideHeadings();
            }
        }
        super.scrollTo(x, y);
        this.updateScrollbar(x, y, scrollXOld, scrollYOld);
    }
    
    private final class ScrollCallback implements RangeApplyDialog.ScrollListener {
        private int row;
        private int column;
        public ScrollCallback(final int row, final int column) {
            this.row = row; this.column = column;
        }
        @Override
        public final void applyRangeAll() {
            // applyRangeAll passes true and applyRange passes false. The row and column are the
            // ones given when the callback was created.
            TableView.this.scrollCompleted(true, this.row, this.column);
        }
        @Override
        public final void applyRange() {
            TableView.this.scrollCompleted(false, this.row, this.column);
        }
    }
    
    public final void openTextBoxEditor(final boolean keepMenuState) {
        DrawingObject sh;
        try {
            if (this.excelViewer == null) {
                return;
            }
            sh = this.getActiveShape();
            if (sh == null) {
                return;
            }
            if (!(sh instanceof TextBoxShape)) {
                return;
            }
            int zAdjTarget = -1; //-1 when there is no shape manager.
            if (this.activeRenderer != null) {
                zAdjTarget = this.activeRenderer.getSelectedIndex();
            }
            // While edit access is pending, the shape index is kept so the retry can reselect the
            // same shape before reopening. The retry runs only if the viewer later invokes
            // pendingAction.
            if (ExcelFlags.editAccessPending) {
                //Run the edit again once access has been granted.
                final int zAdjTarget2 = zAdjTarget;
                this.excelViewer.pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        if (TableView.this.activeRenderer != null) {
                            TableView.this.activeRenderer.setSelectedIndex(zAdjTarget2);
                        }
                        TableView.this.openTextBoxEditor(keepMenuState);
                    }
                };
                this.excelViewer.requestEditAccess(true);
                return;
            }

            if (!this.excelViewer.hasTextBoxEditor()) {
                return;
            }
            final TextBoxShape tb = (TextBoxShape) sh;
            
            final TextBoxEditText tbut = this.excelViewer.getTextBoxEditText();
            // A previous text box edit is committed and closed before the new manager replaces it.
            // This keeps a single manager attached at a time.
            if (this.clipboardLock != null) {
                this.closeTextBoxEditor();//Close any prior text box edit.
            }
            this.clipboardLock = new TextBoxEditManager(this.excelViewer, tb, zAdjTarget);
            // Editing is started on the shape before the manager is attached to the edit text, so
            // the manager sees an editing shape.
            tb.startEditing(tbut, this.metrics, this.fontsManager, this.clipboardLock);
            this.clipboardLock.attach(tbut);
            //Sync the manager's selection with the edit text.
            final TextBoxEditManager manager = this.clipboardLock;
            // A failure while syncing the selection is ignored. The editor stays open with the
            // manager's default selection.
            if (manager.textModel != null && tbut != null) {
                try {
                    final int selectionStart = tbut.getSelectionStart();
                    final int selectionEnd = tbut.getSelectionEnd();
                    manager.selectionState.range = manager.textModel.getRange(selectionStart, selectionEnd);
                } catch (Throwable e) {
                }
            }
                        
            this.excelViewer.showTextBoxToolbar();
            this.excelViewer.updateTextFormatButtons();
            // With keepMenuState false the menu is reset and the home tab is selected. The
            // appendTextBoxText and onTextBoxEditRequested paths always do this.
            if (!keepMenuState) {
            	final TwoRowsMenuController menubar = this.excelViewer.getTwoRowsMenu();
            	menubar.resetSelection();
            	menubar.selectTab(R.id.excel_home);
            }
            // Cell editing is turned off while a text box is being edited. closeTextBoxEditor
            // turns it back on.
            this.excelViewer.setCellEditingEnabled(false, false);
            this.excelViewer.refreshMenus();

        } catch (Throwable e) {

        }
    }

    @Override
    public final void onTextBoxEditRequested() {
        this.openTextBoxEditor(false);
    }
    
    /**
     * This opens the editor first and then checks it. If the shape is not a text box, or access is
     * pending, nothing is appended.
     */
    public final void appendTextBoxText(final String value) {
        try {
            this.openTextBoxEditor(false);
            if (this.excelViewer == null) {
                return;
            }
            if (!this.excelViewer.hasTextBoxEditor()) {
                return;
            }
            final TextBoxEditText tbut = this.excelViewer.getTextBoxEditText();
            final int len1 = tbut.length();
            // The caret moves to the end before appending, so the text never replaces a selection.
            // A null value only moves the caret.
            tbut.setSelection(len1, len1);
            if (value != null) {
                tbut.append(value);
                final int len2 = tbut.length();
                tbut.setSelection(len2, len2); //Move to last position.
            }
        } catch (Throwable e) {
            
        }
    }
    
    /**
     * Close the text box editor, and commit the updated text.
     */
    public final void closeTextBoxEditor() {
        try {
            final DrawingObject sh = this.getActiveShape();
            if (sh == null) {
                return;
            }
            if (!(sh instanceof TextBoxShape)) {
                return;
            }
            final TextBoxShape tb = 
                    (TextBoxShape) sh;
            final boolean bOpen = tb.isEditing();
            if (!bOpen) {
                return;
            }
            if (this.excelViewer == null) { return; }
            
            // The manager reference is dropped before finishEditing, so isTextBoxEditing() already
            // reports false while the text is committed.
            this.clipboardLock = null;
            this.requestFocus();
            
            //Update the text box text.
            final TextBoxEditText tbut = this.excelViewer.getTextBoxEditText();
            tb.finishEditing(tbut);

            // Without auto-commit, the pending edit is committed explicitly once the text box text
            // is written back.
            if (!this.excelViewer.autoCommit) {
                this.excelViewer.commitPendingEdit();
            }
            this.excelViewer.setCellEditingEnabled(true, false);
            this.excelViewer.refreshMenus();
            
            // The formula bar is refreshed from the active cell because it showed text box content
            // during the edit.
            final String location2 = this.getActiveCellText(true);
            this.excelViewer.setFormulaBarText(location2);
            
            this.notifyCellChanged();
        } catch (Throwable e) {

        }
        // This runs when the body finishes or throws. The early returns inside the try skip it and
        // leave the edit manager as it was.
        this.clipboardLock = null;
    }
    
    /**
     * The text box edit manager while a text box is being edited, else null.
     */
    private TextBoxEditManager clipboardLock = null;
    /**
     * Check if text box is being edited.
     * @return
     */
    public final boolean isTextBoxEditing() {
        return this.clipboardLock != null;
    }
    
    /**
     * Check if text box is selected.
     * @return
     */
    public final boolean isTextBoxSelected() {
        boolean result = false;
        DrawingObject sh;
        try {
            sh = this.getActiveShape();
            if (null == sh) {
                return false;
            }
            if (!(sh instanceof TextBoxShape)) {
                return false;
            }
            result = true;
        } catch (Throwable e) {
            return false;
        }
        return result;
    }
    public TextBoxEditManager getTextBoxEditManager() {
        return this.clipboardLock;
    }
    /**
     * Execute the EditTextBoxCommand object.
     * @param cmd The EditTextBoxCommand object.
     */
    public final void executeEditTextBox(final EditTextBoxCommand cmd)
            throws IOException {
        this.sheetModel.beginUpdate();
        
        this.saveUndoState();
        
        // The command is only recorded between the undo and redo snapshots. Nothing in this method
        // calls prepare or execute on it.
        this.sheetModel.addCommand(cmd);
        
        this.saveRedoState();
        this.sheetModel.endUpdate();
    }

    /**
     * Insert a textbox into the current model.
     */
    public final void insertTextBox() throws IOException {
        bb pr = null;
        if (this.sheetModel != null) {
            pr = this.sheetModel.getProtection();
        }
        // On a protected sheet the method only shows a message. It returns before beginUpdate, so
        // no empty update or undo step is recorded.
        if (pr != null && pr.E()) {
            if (this.excelViewer != null) {
                final int iSheet = this.getActiveSheetIdx();
                this.excelViewer.showSheetProtectedMessage(iSheet);
            }
            return;
        }
        
        this.sheetModel.beginUpdate();
        
        // The undo snapshot is taken before the command runs, so undo restores the sheet without
        // the text box.
        this.saveUndoState();
        
        final VisibleRange vr = this.getVisibleRange();
        final int iSheet = this.getActiveSheetIdx();
        final InsertTextBoxCommand cmd = new InsertTextBoxCommand();
        cmd._excelViewerRef = new WeakReference<>(this.excelViewer);
        cmd._workbook = this.workbook;
        cmd._sheetIndex = iSheet;
        cmd._visibleRange = vr;
        //Default range when no visible range is known.
        if (cmd._visibleRange == null) {
            cmd._visibleRange = new VisibleRange();
            cmd._visibleRange.firstColumn = 0;
            cmd._visibleRange.lastColumn = 11;
            cmd._visibleRange.firstRow = 0;
            cmd._visibleRange.lastRow = 35;
        }
        cmd.execute();
        this.sheetModel.addCommand(cmd);

        this.saveRedoState();
        this.sheetModel.endUpdate();
    }
}
