package com.dalnevia.office.excel.tableView;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.View;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.commands.AddConditionalFormattingZoneWithRuleCommand;
import com.dalnevia.office.excel.commands.ClearConditionalFormattingCommand;
import com.dalnevia.office.excel.commands.RemoveConditionalFormattingZoneCommand;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.ScrollController;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.controls.actions.ActionSource;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.ax;

public class TableView extends BaseScrollView 
implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
		   ShapeManager.ContentListener, ShapeManager.ContentObserver, 
		   ShapeManager.ContentCallback, ScrollBarHost.ViewListener, ActionSource.ActionListener, ax.a_2 {

	/**
	 * Static, so the value is shared by every TableView instance.
	 */
	public static int scrollMode = 2;

	protected UnitConverter metrics;
	protected TableSheet sheetModel = new DefaultCellStore();
	protected ExcelViewer excelViewer;	
	
	private boolean dragging = false;
	private int anchorRow;
	private int anchorCol;

	private boolean layoutPending = false;
	private boolean redrawPending = false;

	protected int defaultRowHeight = 24;
	public int scrollX = 0, scrollY = 0;
	
	public interface ViewCallbacks {
		DateFormat getDateFormat();
		void onSheetChanged(org.apache.poi.hssf.usermodel.o sheet);
		void onCellSelected(int column, int row);
		void onRowChanged(int row);
		void onColumnChanged(int column);
		void onMessage(String text);
		void onZoomChanged(int zoom);
		void onRefresh();
		void onClose();
		void onError(Throwable error);
	}

	public final void addRuleWithOperand(org.apache.poi.hssf.usermodel.g.a_2 rule, int operator, String value) throws IOException {
        sheetModel.beginUpdate();
        // Taken before the command is added, so undo returns to the sheet without the new rule.
        // The matching saveRedoState runs after addCommand.
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        // The range is copied from the selection when the call is made, so later selection changes
        // do not move the rule. Each add method keeps one order: open the update, snapshot for
        // undo, build and add the command, snapshot for redo, close the update. There is no
        // finally, so an exception from any step leaves beginUpdate without its endUpdate.
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.CellIsRule(rule, operator, value, null)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void addRuleWithTwoOperands(org.apache.poi.hssf.usermodel.g.a_2 rule, int operator, String firstValue, String secondValue) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.CellIsRule(rule, operator, firstValue, secondValue)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void addBeginsWithRule(org.apache.poi.hssf.usermodel.g.a_2 rule, String value) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        // Only the first TextRule argument tells begins-with, ends-with, contains and not-contains
        // apart. Keep each value paired with its method.
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.TextRule(5, rule, value)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void addEndsWithRule(org.apache.poi.hssf.usermodel.g.a_2 rule, String value) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.TextRule(12, rule, value)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void addContainsRule(org.apache.poi.hssf.usermodel.g.a_2 rule, String value) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.TextRule(1, rule, value)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void addNotContainsRule(org.apache.poi.hssf.usermodel.g.a_2 rule, String value) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.TextRule(8, rule, value)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void addRankRule(org.apache.poi.hssf.usermodel.g.a_2 rule, int rank) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.RankRule(rule, rank)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void addAboveAverageRule(org.apache.poi.hssf.usermodel.g.a_2 rule) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.TypeRule(3, rule)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void addDuplicateRule(org.apache.poi.hssf.usermodel.g.a_2 rule) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.TypeRule(10, rule)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void addTop10Rule(org.apache.poi.hssf.usermodel.g.a_2 rule) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.TypeRule(4, rule)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void addUniqueRule(org.apache.poi.hssf.usermodel.g.a_2 rule) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.TypeRule(11, rule)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void addDateRule(org.apache.poi.hssf.usermodel.g.a_2 rule, int period, boolean dateOperator, boolean includeTime) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.DateRule(rule, period, dateOperator, includeTime)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void addIconSetRule(org.apache.poi.hssf.usermodel.g.a_2 rule, boolean iconOnly, boolean reverse, int iconSetType) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.IconSetRule(rule, iconOnly, reverse, iconSetType)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void addRuleByIndex(int ruleIndex) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.IndexRule(ruleIndex)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

    public final void addRuleForZones(int[] columns, int[] rows) throws IOException {
        sheetModel.beginUpdate();
        saveUndoState();
        int sheetIndex = getActiveSheetIdx();
        org.apache.poi.hssf.b.b ref = new org.apache.poi.hssf.b.b(selection);
        AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
        cmd.init(
                excelViewer,
                workbook,
                sheetIndex,
                ref,
                new AddConditionalFormattingZoneWithRuleCommand.ZonesRule(columns, rows)
        );
        sheetModel.addCommand(cmd);
        saveRedoState();
        sheetModel.endUpdate();
    }

	public final void clearConditionalFormatting() throws IOException {
        sheetModel.beginUpdate();
        // Unlike the add methods, this applies the command at once and takes no undo or redo
        // snapshot. apply() runs before addCommand, so the command is recorded only if applying
        // does not throw.
        ClearConditionalFormattingCommand cmd = new ClearConditionalFormattingCommand();
        org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet();
        ExcelViewer viewer = excelViewer;
        // A WeakReference does not keep the viewer from being garbage collected, so the command
        // may later find this reference cleared.
        cmd._excelViewerRef = new WeakReference<>(viewer);
        cmd._workbook = sheet.m();
        // The sheet index comes from looking up the sheet in its own workbook, not from
        // getActiveSheetIdx().
        cmd._sheetIndex = cmd._workbook.a(sheet);
        cmd._conditionalFormatting = sheet.u();
        cmd.apply();
        sheetModel.addCommand(cmd);
        sheetModel.endUpdate();
    }

	public final void removeConditionalFormattingZone(int zIndex) throws IOException {
        sheetModel.beginUpdate();
        RemoveConditionalFormattingZoneCommand cmd = new RemoveConditionalFormattingZoneCommand();
        org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet();
        ExcelViewer viewer = excelViewer;
        cmd._excelViewerRef = new WeakReference<>(viewer);
        cmd._workbook = sheet.m();
        cmd._sheetIndex = cmd._workbook.a(sheet);
        // zIndex is passed through unchecked; its range is not tested here.
        cmd._zoneIndex = zIndex;
        cmd.apply();
        sheetModel.addCommand(cmd);
        sheetModel.endUpdate();
    }

	
	protected static final class ScrollState {
		protected int row = 0, column = 0, count = 0;
		protected boolean dirty = false;
	}

	private ScrollState activeSheetState = null;

	public final void saveFunctionEditInfo() {
		if (activeSheetState == null) {
			activeSheetState = new ScrollState();
		}
		// Only the first call after a clear records anything. Later calls return early, so the
		// position from the start of the edit survives until clearFunctionEditInfoFlag().
		if (activeSheetState.dirty) {
			return;
		}
		activeSheetState.dirty = true;
		// row holds the sheet index, column holds the cell column and count holds the cell row.
		// restoreFunctionEditSelection reads count as the row.
		activeSheetState.row = getActiveSheetIdx();
		activeSheetState.column = getActiveCellColumn();
		activeSheetState.count = getActiveCellRow();
	}
	
	public final boolean isFunctionEditInfoSaved() {
		if (activeSheetState == null) {
			return false;
		}
		return activeSheetState.dirty;
	}
	
	public final void clearFunctionEditInfoFlag() {
		if (activeSheetState == null) {
			return;
		}
		activeSheetState.dirty = false;
	}
	
	/**
	 * Before any save this falls back to the live value. After clearFunctionEditInfoFlag() it
	 * still returns the stored value, because the state object is kept.
	 */
	public int getFunctionEditInfoSheetIndex() {
		if (activeSheetState == null) {
			return getActiveSheetIdx();
		}
		return activeSheetState.row;
	}

	public int getFunctionEditInfoCol() {
		if (activeSheetState == null) {
			return getActiveCellColumn();
		}
		return activeSheetState.column;
	}

	public int getFunctionEditInfoRow() {
		if (activeSheetState == null) {
			return getActiveCellRow();
		}
		return activeSheetState.count;
	}
	
	public final void restoreFunctionEditSelection() {
		if (activeSheetState == null) {
			return;
		}
		int r = activeSheetState.count;
		int c = activeSheetState.column;
		selection.setCell(r, c);
		anchorRow = r;
		anchorCol = c;
		// -1 in either index means there is no cell, so the cell lookup is skipped and only the
		// plain selection and anchor are set.
		if (r != -1 && c != -1) {
			org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(r, c);
			if (cell != null) {
				org.apache.poi.hssf.b.d arr = cell.b();
				if (arr != null) {
					// If the cell reports a range, the selection widens to it while r,c stay the
					// active cell.
					selection.setRange(
							arr.a, arr.b, 
							arr.c, arr.d, 
							r, c);
					selection.selRow = r;
					selection.selCol = c;
				}
			}
		}
	}

	protected static final class CellBounds {
		protected int startRow ,endRow;
		protected int left,endCol;
		protected int anchorRow, anchorCol;
	}

	protected Selection selection;
	int activeColumn = -1;

	com.dalnevia.office.util.Counter rangeHelper = new com.dalnevia.office.util.Counter();
	
	private com.dalnevia.office.util.Counter cellHelper = new com.dalnevia.office.util.Counter();

	/**
	 * Resets flingStartTime together with the timer. cancel() plus purge() drop queued tasks.
	 * Nulling the field lets the next refresh create a new Timer, since a cancelled Timer cannot
	 * be scheduled again.
	 */
	private void cancelRefreshTimer()
	{
	    if(refreshTimer == null) return;
	    try { 
	        flingStartTime = -1;
	        refreshTimer.cancel();
	        refreshTimer.purge();
	        refreshTimer = null;
	    } catch (Throwable e){}
	}
	
	protected static final class BorderStyle { 
		protected RectF bounds = null;
        protected boolean drawTop = true;
	    protected boolean drawLeft = true;
	    protected boolean drawRight = true; 
        protected boolean drawBottom = true;
	}
	
	// Draws the column and row breaks as dashed lines, split at the frozen panes
	private void drawSelectionBorder(Canvas canvas,  Paint paint,VisibleRange range) {
		if (excelViewer == null) {
			return;
		}
		SheetGridIndex tableState = excelViewer.tableState;
		if (tableState == null) {
			return;
		}
		try {			
			if (!tableState.isEnabledFor(
					sheetModel.getSheet())) {
				return;
			}
			
				// Clearing the flags removes anti-aliasing and other flags left by earlier
				// drawing. The shader is dropped so the solid colors apply.
				paint.setFlags(0);
				paint.setShader(null);				
				
				paint.setStrokeWidth(2);
				paint.setStyle(Paint.Style.STROKE);
				
				float intervals[] = new float[] { 6.f, 2.f };

				
				// The dash phase follows the scroll offset, so the dashes stay fixed to the
				// content while scrolling. Lines past the split add the pane's own scroll.
				DashPathEffect dpOdd = new DashPathEffect(intervals, scrollY);
				DashPathEffect dpEven = new DashPathEffect(intervals, scrollY+paneScrollY);
				
				DashPathEffect dpOdd2 = new DashPathEffect(intervals, scrollX);
				DashPathEffect dpEven2 = new DashPathEffect(intervals, scrollX+paneScrollX);
				
				int width = this.getWidth();
				int height = this.getHeight();
				
				// Content starts 2 px past the headings. The -1 below puts a line on the last
				// pixel of the column or row it closes.
				int left = computeHeadingColumnWidth(range.lastRow) + 2;
				int top = getHeadingRowHeightInPixels() + 2;
				
				int sheetWidth = getColumnOffset(sheetModel.getSplitColumn());
				int sheetRight = sheetWidth - scrollX + left - 1;
				
				int sheetHeight = getRowOffset(sheetModel.getSplitRow());
				int sheetBottom = sheetHeight - scrollY + top - 1;
								
				float ppi = this.getDefaultCharWidthInPixels();
				// Walks breaks backwards from the first one after the last visible column and
				// stops once a break column lies before the first visible column.
				int border = tableState.findColumnBreak(range.lastColumn+1);
				
				int col = tableState.getBreakColumn(border);
				while (col >= range.firstColumn) {
					int colWidth = UnitConverter.columnWidthToPixels(tableState.getColumnBreakWidth(border), ppi);					
					// The break sits at the right edge of its column. Example: offset 640 plus
					// width 80 gives content x 720. With scrollX 100 and left 42, a frozen-part
					// break lands at 720 - 100 + 42 - 1 = 661. Past the split, paneScrollX is
					// subtracted too.
					int currCol = getColumnOffset(col) + colWidth;					
					
					int startBorder = 0;
					int endBorder = 0;
					
					if (currCol < sheetWidth) {
						startBorder = left;
						endBorder = sheetRight;
						currCol = currCol - scrollX + left - 1;
					} else {
						startBorder = sheetRight;
						endBorder = width;
						currCol = currCol - scrollX + left - 1 - paneScrollX;
					}
					
					// The bounds are strict, so a break on a pane edge or off screen is not drawn.
					if (startBorder < currCol && currCol < endBorder) {
						boolean firstHorizontal = (scrollY < sheetHeight);
						// The segment inside the frozen rows is drawn only while scrollY is still
						// less than their height.
						if (firstHorizontal) {
								// Each line is drawn solid white first, then dashed blue over it,
								// so the gaps between dashes show white whatever the cell fill is.
								paint.setColor(0xffffffff);
								paint.setPathEffect(null);
								canvas.drawLine(currCol, top, currCol, sheetBottom, paint);
								paint.setColor(0xff3399ff);
								paint.setPathEffect(dpOdd);
								canvas.drawLine(currCol, top, currCol, sheetBottom, paint);
						}
						paint.setColor(0xffffffff);
						paint.setPathEffect(null);
						canvas.drawLine(currCol, sheetBottom, currCol, height, paint);
						paint.setColor(0xff3399ff);
						paint.setPathEffect(dpEven);
						canvas.drawLine(currCol, sheetBottom, currCol, height, paint);
					}
					border--;
					col = tableState.getBreakColumn(border);
				}
				int row = tableState.findRowBreak(range.lastRow+1);
				int band = tableState.getBreakRow(row);
				while (band >= range.firstRow) {
					int rowHeight = tableState.getRowBreakHeight(row);
					rowHeight = metrics.rowHeightToPixels(rowHeight);
					int currRow = getRowOffset(band) + rowHeight;	
					int startBorder = 0;
					int endBorder = 0;
					if (currRow < sheetHeight) {
						startBorder = top;
						endBorder = sheetBottom;
						currRow = currRow - scrollY + top - 1;
					} else {
						startBorder = sheetBottom;
						endBorder = height;
						currRow = currRow - scrollY + top - 1 - paneScrollY;
					}	
					if (startBorder < currRow && currRow < endBorder) {
						boolean firstHorizontal = (scrollX < sheetWidth);
						if (firstHorizontal) {
								paint.setColor(0xffffffff);
								paint.setPathEffect(null);
								canvas.drawLine(left, currRow, sheetRight, currRow, paint);
								paint.setColor(0xff3399ff);
								paint.setPathEffect(dpOdd2);
								canvas.drawLine(left, currRow, sheetRight, currRow, paint);
						}
						paint.setColor(0xffffffff);
						paint.setPathEffect(null);
						canvas.drawLine(sheetRight, currRow, width, currRow, paint);
						paint.setColor(0xff3399ff);
						paint.setPathEffect(dpEven2);
						canvas.drawLine(sheetRight, currRow, width, currRow, paint);
					}
					row--;
					band = tableState.getBreakRow(row);
				}
						
		} 	catch (Throwable e) {
		}
		// Runs after the try as well as after a caught exception, so the shared paint goes back to
		// defaults for the next drawing step. The early returns above skip it.
		paint.reset();
	}

	public interface EditListener {
		void onNameChanged(String oldName, String newName);
		void onModeChanged(boolean isNameBoxEdit);
		void onFlagChanged(String code, boolean selected);
	}

	/**
	 * Calls on it can be made without a null check. Assign another listener rather than null.
	 */
	EditListener cellManagementListener = new EditListener() { // a no-op listener
		@Override
		public final void onNameChanged(String oldName, String newName) { }
		@Override
		public final void onModeChanged(boolean isNameBoxEdit) { }
		@Override
		public final void onFlagChanged(String code, boolean selected) { }
	};

	public FormulaController activeEditor = null;
	protected ax workbook = null;

	private long flingStartTime = -1;
		

	private Timer refreshTimer = null;

	public int activeSheetIndex = 0;
	


	public Rect visibleRect2 = new Rect();

			
	/**
	 * java.util.Timer runs this on its own background thread, not on the UI thread.
	 */
	protected final class RefreshTask extends TimerTask {
		@Override
		public final void run() {
			autoSizeHeadings();
		}
	}

	public final class HideKeysTask implements Runnable {
		@Override
		public final void run() {
			if (excelViewer == null) {
				return;
			}
			try {
				// In full screen the keyboard and editing state are left as they are.
				if (excelViewer.fullScreen) {
					return;
				}
				excelViewer.keyboardHelper.setKeyboardHidden(true);
				excelViewer.setEditing(false);
				// The formula bar is refreshed only when edits are not committed automatically.
				if (!excelViewer.autoCommit) {
					excelViewer.refreshFormulaBar();
				}						
				if (!excelViewer.numberKeysEnabled) {
					return;
				}
				// Number keys are hidden only when they are enabled and the view is shorter than
				// getHeightMin(). Any exception simply ends the task.
				if (getHeight() >= getHeightMin()) {
					return; 
				}
				NumberKeys keys = excelViewer.getNumberKeys();
				if (keys != null) {
					if (keys.getVisibility() != View.GONE) {
						keys.setVisibility(View.GONE);
					}
				}
			} catch (Throwable e) { 
				return; 
			} 
		}
	} 

	private final class ScrollCallback implements ScrollController.ScrollListener {

		private int row;

		private int column;

		/**
		 * Row and column are fixed when the callback is built. The two callbacks differ only in
		 * the flag passed to onTableSizeChanged.
		 */
		public ScrollCallback(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public final void applyRange() {
			onTableSizeChanged(false, row, column);
		}

		@Override
		public final void applyRangeAll() {
			onTableSizeChanged(true, row, column);
		}		
		
	}
	
}
