package com.dalnevia.office.excel.tableView;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.View;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.commands.AutoSumCommand;
import com.dalnevia.office.excel.commands.ShapeTransformCommand;
import com.dalnevia.office.excel.commands.TextBoxColorCommand;
import com.dalnevia.office.excel.commands.TextBoxVAlignCommand;
import com.dalnevia.office.excel.shapes.DrawingObject;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.tableData.ExcelFontsManager;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.RangeDialog;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.controls.actions.ActionSource;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.ad;
import org.apache.poi.hssf.usermodel.ae;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.bb;

/**
 * Scrollable sheet view. Sheet changes go through sheetModel between beginEdit and endEdit, with
 * undo and redo snapshots around execute.
 */
public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ShapeManager.ContentListener, ShapeManager.ContentObserver, ShapeManager.ContentCallback, ScrollBarHost.ViewListener, ActionSource.ActionListener, ax.a_2 {
	protected ExcelViewer excelViewer;
	private boolean dragging = false;
	public int scrollX = 0;
	public int scrollY = 0;
	public static int SCROLL_MODE_SINGLE = 1;
	public static boolean sTouchEnabled;
	protected Selection selection;
	protected UnitConverter metrics;
	protected TableSheet sheetModel = new DefaultCellStore();
	protected int activeRow2 = -1;
	private int touchMode = 0;
	private boolean needsRedraw = false;
	private boolean isDragging = false;
	private boolean needsScroll = false;
	protected int colHeaderOffset = 0;
	protected int hoverCol = 0;
	protected int hitIndexX = 0;
	protected int headingRowOffset = 0;
	protected boolean editing = false;
	private int lastDrawnWidth = 0;
	private boolean activeCellVisible = true;
	private int clipLeft = 0;
	private int clipTop = 0;
	/**
	 * -1 marks these as not set; see getFilterCellX and getFilterCellWidth.
	 */
	private int clipRight = -1;
	private int clipBottom = -1;
	protected Rect visibleBounds = new Rect();
	
	protected static final class BorderStyle{
		protected RectF bounds;
		protected boolean drawTop;
		protected boolean drawLeft;
		protected boolean drawRight;
		protected boolean drawBottom;
		protected BorderStyle() {
			bounds =null;
			drawTop=true;
			drawLeft=true;
			drawRight=true;
			drawBottom=true;
		}
	}
	protected static final class ScrollState{
		protected int row;
		protected int column;
		protected int count;
		protected boolean dirty;
		protected ScrollState() {
			row=0;
			column=0;
			count=0;
			dirty=false;
		}
	}
	protected ShapeManager activeRenderer = null;
	public boolean isPrinting = false;
	protected ExcelFontsManager fontsManager = null;
	protected int headerWidth = 0;
	protected int cacheVersion = 0;
	EditListener cellManagementListener = new EditListener() {
		@Override
		public final void onNameChanged(final String callName, final String cellRef) {
		}
		@Override
		public final void onFlagChanged(final String callName, final boolean enabled) {
		}
		@Override
		public final void onModeChanged(final boolean inDetesting) {
		}
	};
    public FormulaController activeEditor = null;
    public TableOverlay activeMarker = null;
    protected ax workbook = null;
    public int editMode = 0;
    public Rect dirtyRect = new Rect();
    public boolean needsLayout = false;

	private final class ScrollCallback implements RangeDialog.ScrollListener {
		private int row;
		private int column;
		public ScrollCallback(final int rowIndex, final int columnIndex) {
			row = rowIndex;
			column = columnIndex;
		}
		@Override
		public final void applyRange() {
			// Row and column are the values captured when the callback was created; applyRangeAll
			// differs only by passing true.
			TableView.this.applyRangeChoice(false, row, column);
		}
		@Override
		public final void applyRangeAll() {
			TableView.this.applyRangeChoice(true, row, column);
		}
	}
	public final class ShowKeysTask implements Runnable {
		@Override
		public final void run() {
			if (excelViewer == null) {
				return;
			}
			try {
				// A closing viewer gets no UI changes. Any Throwable is swallowed below, which can
				// leave a toggle half applied.
				if (excelViewer.closing) {
					return;
				}
				// The soft keyboard is hidden before the number keys become visible.
				excelViewer.hideSoftKeyboard();
				excelViewer.toolbar.setVisible(false);
				excelViewer.setEditingMode(true);
				if (excelViewer.numberKeysEnabled) {
					final NumberKeys mNumberKeys = excelViewer.getNumberKeys();
					if (mNumberKeys != null) {
						if (mNumberKeys.getVisibility() != View.VISIBLE) {
							mNumberKeys.setVisibility(View.VISIBLE);
						}
					}
				}
			} catch (final Throwable ex) {
				return;
			}
		}
	}
	public final class HideKeysTask implements Runnable {
		@Override
		public final void run() {
			if (excelViewer == null) {
				return;
			}
			try {
				if (excelViewer.closing) {
					return;
				}
				excelViewer.toolbar.setVisible(true);
				excelViewer.setEditingMode(false);
				if (!excelViewer.keepToolbars) {
					excelViewer.restoreToolbars();
				}
				if (excelViewer.numberKeysEnabled) {
					// The number keys are hidden only when the view is shorter than getHeightMin;
					// at or above it they stay as they are.
					if (getHeight() >= getHeightMin()) {
						return;
					} 
					final NumberKeys mNumberKeys = excelViewer.getNumberKeys();
					if (mNumberKeys != null) {
						if (mNumberKeys.getVisibility() != View.GONE) {
							mNumberKeys.setVisibility(View.GONE);
						}
					}
				}
			} catch (final Throwable ex) {
				return;
			}
		}
	}
	private int getHeightMin() {
		// This is twice the heading row height: a 20 px heading gives 40.
		return getHeadingRowHeightInPixels() << 1;
	}
	public final void runKeysAnimation(final boolean draw) {
        Runnable showKeysRun;
        
        if (draw) {
            showKeysRun = new ShowKeysTask();
        } else {
            showKeysRun = new HideKeysTask();
        }
		// The task runs later through postRunnable and checks excelViewer again at that point;
		// this call itself needs excelViewer to be non-null.
		excelViewer.postRunnable(showKeysRun);
	}
	public final void notifyCellChanged() {
		// While a formula editor is active, neither the listener nor the formula bar is updated.
		if (activeEditor != null) {
			return;
		}
		try {
			if (cellManagementListener != null) {
				final String cellText = getActiveCellText(true);
				final String cellRef = getCurrentCellPosition();
				cellManagementListener.onNameChanged(cellText, cellRef);
			}
			if (excelViewer != null) {
				excelViewer.updateFormulaBar();
			}
			notifyRefresh();
		} catch (final Throwable ex) {
			return;
		}
	}
	public final void moveSelectionVertical(final boolean upDir) {
		try {
			final Selection sel = getActiveTouchSelection();
			// These moves apply only to a single-cell selection; a range stays where it is.
			if (!sel.isSingleCell()) {
				return;
			}
			// The pending edit is committed while the old cell is still selected, before the move.
			if (excelViewer != null) {
				excelViewer.commitCellEdit();
			}
			if (upDir) {
				// updateSelection takes the column step first and the row step second.
				updateSelection(0, -1, false, false);
			} else {
				updateSelection(0, 1, false, false);
			}
			notifyCellChanged();
			postInvalidate();
		} catch (final Throwable ex) {
			return;
		}
	}
	public final void moveSelectionHorizontal(final boolean leftDir) {
		try {
			final Selection sel = getActiveTouchSelection();
			if (!sel.isSingleCell()) {
				return;
			}
			if (excelViewer != null) {
				excelViewer.commitCellEdit();
			}
			if (leftDir) {
				updateSelection(-1, 0, false, false);
			} else {
				updateSelection(+1, 0, false, false);
			}
			notifyCellChanged();
			postInvalidate();
		} catch (final Throwable ex) {
			return;
		}
	}
	boolean drawSelection = true;
	public UnitConverter getUnitConverter() {
		return metrics;
	}
	public int getActiveCellColor() {
		return lastDrawnWidth;
	}
	public int getActiveCellX() {
		return colHeaderOffset;
	}
	public int getActiveCellY() {
		return hoverCol;
	}
	public void setDrawActiveCell(final boolean enable) {
		activeCellVisible = enable;
	}
	public int getActiveCellHeight() {
		return hitIndexX;
	}
	public int getActiveCellWidth() {
		return headingRowOffset;
	}
	public int getFilterCellX() {
		// clipRight and clipBottom start at -1, meaning not set. They replace the active cell
		// values only when set and when the filter column differs from selection.left.
		if ((clipRight >= 0) && (clipLeft != selection.left)) {
			return clipRight;
		}
		return getActiveCellX();
	}
	public int getFilterCellWidth() {
		if ((clipBottom >= 0) && (clipLeft != selection.left)) {
			return clipBottom;
		}
		return getActiveCellWidth();
	} 
	public int getFilterCol() {
		return clipLeft;
	}
	public int getFilterRow() {
		return clipTop;
	}
	public final void ensureRowHeight(final int deltaHeight) {
		try {
			if (editing) {
				return;
			}
			final int row = selection.top;
			final int oldHeight = sheetModel.getRowHeight(row);
			final int newHeight = metrics.toRowHeight(deltaHeight);
			// Rows only grow here: a smaller computed height leaves the row unchanged, and nothing
			// changes while editing.
			if (newHeight > oldHeight) {
				sheetModel.setRowHeight(row, newHeight);
				rebuildColumnOffsets();
				invalidate();
			}
		} catch (final Throwable ex) {
			return;
		}
	}
	private boolean isFilterCellAt(final int cellRow, final int cellCol) {
		final org.apache.poi.hssf.usermodel.aq sheet = sheetModel.getSheet();
		// Returns false when the model has no sheet.
		if (sheet == null) {
			return false;
		}
		return sheet.i(cellRow, cellCol);
	}
	private int clampFilterButtonHeight(final int drawHeight) {
		// The button is four pixels less than the drawn height, floored at 0 and capped at
		// getMaxFilterButtonHeight. For example, 30 with a cap of 20 gives 20, and 3 gives 0.
		final int btnHeight = drawHeight-4;
		if (btnHeight <= 0) {
			return 0;
		}
		final int maxHeight = getMaxFilterButtonHeight();
		if (btnHeight > maxHeight) {
			return maxHeight;
		}
		return btnHeight;
	}
	public final ae getCellAt2(final int row, final int col) {
		// Returns null when there is no model or no sheet.
		if (sheetModel == null) {
			return null;
		} 
		final org.apache.poi.hssf.usermodel.aq sheet = sheetModel.getSheet();
		if (sheet == null) {
			return null;
		}
		return sheet.d(row, col);
	} 
	public ad getSheetFilterManager() {
		if (sheetModel == null) {
			return null;
		}
		return sheetModel.getFilterManager();
	} 

	public int getRowsCount() {
		return sheetModel.getRowCount(); 
	}
	private void updateFilterLayout() {
		if (activeRenderer == null) {
			return;
		}
		activeRenderer.refresh();
	}
	public void setShapeCommand(final ShapeTransformCommand command) {
		if (command == null) {
			return;
		}
		command.init(excelViewer, workbook, getActiveSheetIdx());
	}		
	public final void applyShapeTransform(final ShapeTransformCommand command) throws IOException {
        // The undo snapshot is taken before execute and the redo snapshot after, all inside
        // beginEdit/endEdit.
        sheetModel.beginEdit();
        saveUndoState();
        sheetModel.execute(command);
        saveRedoState();
        sheetModel.endEdit();		    
	}
	public VisibleRange getVisibleRange() {
		// The visible area in table coordinates is the view offset plus the scroll. For example,
		// viewOffsetX 50, scrollX 100 and width 400 span 150 to 550.
		final int visibleLeft = viewOffsetX + scrollX;
		final int visibleTop = viewOffsetY + scrollY;
		final Rect rect = new Rect(visibleLeft, visibleTop, getWidth() + visibleLeft, getHeight() + visibleTop);
		
		final int rowTop = getTopRow(rect);
		final int rowBottom = getBottomRow(rect);
		final int colLeft = getLeftColumn(rect);
		final int colRight = getRightColumn(rect);
		VisibleRange info = new VisibleRange(rowTop, rowBottom, colLeft, colRight);
		return info;
	}
	public int getTableScrollX() {
		return viewOffsetX + scrollX;
	}
	public int getTableScrollY() {
		return viewOffsetY + scrollY;
	}
	public final void syncActiveShape() {
		if (activeRenderer == null) {
			return;
		}
		selectShape(activeRenderer.getSelectedShape());
	}
	public DrawingObject getActiveShape() {
		if (activeRenderer == null) {
			return null;
		}
		return activeRenderer.getSelectedShape();
	}

    // Walks upwards from the row above startRow while the cells are numbers (or blanks before the first number).
    private org.apache.poi.hssf.b.b findColumnRange(final int startRow, final int column, final int minRow, final boolean includeStartRow) {
        int i;
        final int endRow = i = startRow - 1;
        boolean hasNumeric = false;
        for (; i >= minRow; --i) {
            org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(i, column);
            boolean shouldContinue;
            if (cell != null) {
                // Type 2 is replaced by the code from o() before testing. Type 3 and empty cells
                // are skipped only before the first type-0 cell; after it they end the run.
                int t = cell.c;
                if (t == 2) {
                    t = cell.o();
                }
                if (t == 0) {
                    hasNumeric = true;
                    shouldContinue = true;
                } else if (t == 3 && !hasNumeric) {
                    shouldContinue = true;
                } else {
                    shouldContinue = false;
                }
            } else if (!hasNumeric) {
                shouldContinue = true;
            } else {
                shouldContinue = false;
            }
            // With includeStartRow false this branch never breaks, so the walk always reaches
            // minRow and the range starts at minRow once any type-0 cell was seen. Only with true
            // does the walk stop at the first cell that fails.
            if (!shouldContinue && includeStartRow) {
                // Steps back to the last accepted row. For example, with startRow 10, rows 9 to 7
                // of type 0 and row 6 holding text, the break leaves i at 7 and the result spans
                // rows 7 to 9.
                ++i;
                break;
            }
        }
        // Blanks alone give no range, which lets autoSum fall back to the row direction or to
        // inserting SUM.
        if (!hasNumeric) {
            return null;
        }
        // Without a break the loop ends with i at minRow - 1, so the start is clamped back to
        // minRow.
        final int startRowResult = i >= minRow ? i : minRow;
        return new org.apache.poi.hssf.b.b(startRowResult, endRow, column, column);
    }

    // Walks leftwards from the column before startColumn while the cells are numbers (or blanks before the first number).
    private org.apache.poi.hssf.b.b findRowRange(final int row, final int startColumn, final int minColumn, final boolean includeStartColumn) {
        int i;
        final int endColumn = i = startColumn - 1;
        boolean hasNumeric = false;
        for (; i >= minColumn; --i) {
            boolean shouldContinue;
            org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(row, i);
            if (cell != null) {
                int t = cell.c;
                if (t == 2) {
                    t = cell.o();
                }
                if (t == 0) {
                    hasNumeric = true;
                    shouldContinue = true;
                } else if (t == 3 && !hasNumeric) {
                    shouldContinue = true;
                } else {
                    shouldContinue = false;
                }
            } else if (!hasNumeric) {
                shouldContinue = true;
            } else {
                shouldContinue = false;
            }
            // This is the same stopping rule as findColumnRange, applied across columns; the break
            // moves i back to the last accepted column.
            if (!shouldContinue && includeStartColumn) {
                ++i;
                break;
            }
        }
        if (!hasNumeric) {
            return null;
        }
        final int startColumnResult = i >= minColumn ? i : minColumn;
        return new org.apache.poi.hssf.b.b(row, row, startColumnResult, endColumn);
    }

    private boolean isSubtotalRange(final org.apache.poi.hssf.b.b range) {
        try {
            org.apache.poi.hssf.usermodel.aq sheet = sheetModel.getSheet();
            if (sheet == null) {
                return false;
            }
            if (sheet.e(range)) {
                return true;
            }
        }
        catch (Throwable e) {
            // Any failure counts as not a subtotal range, so the formula falls back to SUM.
            return false;
        }
        return false;
    }

    public void setCellAlignment(final short it) {
        try {
            bb cp = null;
            if (sheetModel != null) {
                cp = sheetModel.getProtection();
            }
            // A protected sheet shows a message and leaves styles unchanged. Without a sheetModel
            // no protection is checked and the style is applied.
            if (cp != null && cp.u()) {
                if (excelViewer != null) {
                    int mActiveSheetIndex = this.getActiveSheetIdx();
                    excelViewer.showProtectedSheetMessage(mActiveSheetIndex);
                }
                return;
            }
            org.apache.poi.hssf.usermodel.n mCellStyle = this.workbook.p();
            mCellStyle.a(this.getSelectionStyle());
            org.apache.poi.hssf.usermodel.b format = new org.apache.poi.hssf.usermodel.b(mCellStyle);
            format.g(true);
            format.h(false);
            format.e(false);
            format.i(false);
            format.b(false);
            format.a(false);
            format.a = true;
            format.b = false;
            format.b(it);
            this.applyCellStyle(format, null);
        }
        catch (Throwable e) {
            return;
        }
    }

    public final void applyBorderTop() {
        try {
            bb cp = null;
            if (sheetModel != null) {
                cp = sheetModel.getProtection();
            }
            if (cp != null && cp.u()) {
                if (excelViewer != null) {
                    int mActiveSheetIndex = this.getActiveSheetIdx();
                    excelViewer.showProtectedSheetMessage(mActiveSheetIndex);
                }
                return;
            }
            org.apache.poi.hssf.usermodel.n mCellStyle = this.workbook.p();
            mCellStyle.a((short) 7);
            this.applyCellStyle(mCellStyle, null);
        }
        catch (Throwable e) {
            return;
        }
    }

    public final void applyBorderBottom() {
        try {
            bb cp = null;
            if (sheetModel != null) {
                cp = sheetModel.getProtection();
            }
            if (cp != null && cp.u()) {
                if (excelViewer != null) {
                    int mActiveSheetIndex = this.getActiveSheetIdx();
                    excelViewer.showProtectedSheetMessage(mActiveSheetIndex);
                }
                return;
            }
            org.apache.poi.hssf.usermodel.n mCellStyle = this.workbook.p();
            mCellStyle.a((short) 9);
            this.applyCellStyle(mCellStyle, null);
        }
        catch (Throwable e) {
            return;
        }
    }

    public final void applyBorderNone() {
        try {
            bb cp = null;
            if (sheetModel != null) {
                cp = sheetModel.getProtection();
            }
            if (cp != null && cp.u()) {
                if (excelViewer != null) {
                    int mActiveSheetIndex = this.getActiveSheetIdx();
                    excelViewer.showProtectedSheetMessage(mActiveSheetIndex);
                }
                return;
            }
            org.apache.poi.hssf.usermodel.n mCellStyle = this.workbook.p();
            mCellStyle.a((short) 0);
            this.applyCellStyle(mCellStyle, null);
        }
        catch (Throwable e) {
            return;
        }
    }

    public void setCellColor(final int color) {
        try {
            bb cp = null;
            if (sheetModel != null) {
                cp = sheetModel.getProtection();
            }
            if (cp != null && cp.u()) {
                if (excelViewer != null) {
                    int mActiveSheetIndex = this.getActiveSheetIdx();
                    excelViewer.showProtectedSheetMessage(mActiveSheetIndex);
                }
                return;
            }
            org.apache.poi.hssf.usermodel.n mCellStyle = this.workbook.p();
            mCellStyle.o((short) 1);
            mCellStyle.b(color);
            mCellStyle.a(color);
            mCellStyle.i(true);
            this.applyCellStyle(mCellStyle, null);
        }
        catch (Throwable e) {
            return;
        }
    }

    public void setTextBoxColor(final int color) {
        try {
            if (this.activeRenderer == null) {
                return;
            }
            // The shape index is read before the edit starts; with no renderer nothing is
            // recorded.
            int shapeIdx = this.activeRenderer.getSelectedShapeIndex();
            this.sheetModel.beginEdit();
            this.saveUndoState();
            int sheetIdx = this.getActiveSheetIdx();
            TextBoxColorCommand cmd = new TextBoxColorCommand();
            cmd.init(this.excelViewer, this.workbook, sheetIdx, shapeIdx, color);
            this.sheetModel.execute(cmd);
            this.saveRedoState();
            this.sheetModel.endEdit();
            this.postInvalidate();
        }
        catch (Throwable e) {
            return;
        }
    }

    public void setTextBoxVAlign(final int vAlign) {
        try {
            if (this.activeRenderer == null) {
                return;
            }
            int shapeIdx = this.activeRenderer.getSelectedShapeIndex();
            this.sheetModel.beginEdit();
            this.saveUndoState();
            int sheetIdx = this.getActiveSheetIdx();
            TextBoxVAlignCommand cmd = new TextBoxVAlignCommand();
            cmd.init(this.excelViewer, this.workbook, sheetIdx, shapeIdx, vAlign);
            this.sheetModel.execute(cmd);
            this.saveRedoState();
            this.sheetModel.endEdit();
            this.postInvalidate();
        }
        catch (Throwable e) {
            return;
        }
    }

    public final void applyBorderAll() {
        try {
            bb cp = null;
            if (sheetModel != null) {
                cp = sheetModel.getProtection();
            }
            if (cp != null && cp.u()) {
                if (excelViewer != null) {
                    int mActiveSheetIndex = this.getActiveSheetIdx();
                    excelViewer.showProtectedSheetMessage(mActiveSheetIndex);
                }
                return;
            }
            org.apache.poi.hssf.usermodel.n mCellStyle = this.workbook.p();
            mCellStyle.o((short) 0);
            mCellStyle.i(true);
            this.applyCellStyle(mCellStyle, null);
        }
        catch (Throwable e) {
            return;
        }
    }

    protected final class RefreshTask
    extends TimerTask {
        @Override
        public final void run() {
            // When scheduled on a java.util.Timer, this runs on the timer's thread rather than the
            // UI thread.
            TableView.this.autoSizeHeadings();
        }
    }
    public final void autoSum() {
        // Whole-sheet selections are ignored before any protection check.
        if (this.selection.isWholeSheet()) {
            return;
        }
        String sumText;
        try {
            ArrayList<AutoSumCommand.CellFormula> sumCellData = null;
            bb cp = null;
            if (sheetModel != null) {
                cp = sheetModel.getProtection();
            }
            // The styling methods block on cp.u(), but AutoSum proceeds only when cp.a is set.
            if (cp != null && !cp.a) {
                if (excelViewer != null) {
                    int mActiveSheetIndex = this.getActiveSheetIdx();
                    excelViewer.showProtectedSheetMessage(mActiveSheetIndex);
                }
                return;
            }
            if (this.selection.isSingleCell()) {
                // A single cell sums the numbers above it, or else those to its left
                org.apache.poi.hssf.b.b range = this.findColumnRange(this.selection.top, this.selection.left, 0, true);
                // The numbers above the cell win; the row to the left is tried only when no type-0
                // cell lies above.
                if (range == null) {
                    range = this.findRowRange(this.selection.top, this.selection.left, 0, true);
                }
                String formula;
                if (range == null) {
                    formula = "=SUM()";
                    // When a viewer is present no formula is written; the SUM function is inserted
                    // instead.
                    if (this.excelViewer != null) {
                        this.excelViewer.insertFunction("SUM");
                        return;
                    }
                } else {
                    boolean isSubtotal = this.isSubtotalRange(range);
                    String ref = org.apache.poi.hssf.b.d.a(range);
                    // The 9 selects the sum function in SUBTOTAL; SUBTOTAL is used only when
                    // sheet.e accepts the range.
                    formula = !isSubtotal ? "=SUM(" + ref + ")" : "=SUBTOTAL(9," + ref + ")";
                }
                try {
                    this.setCellText(this.excelViewer.activity, formula);
                }
                catch (Throwable e) {
                    ErrorReporter.report(this.excelViewer, e);
                }
                this.notifyCellChanged();
                return;
            }
            if (this.selection.top != this.selection.bottom) {
                // Several rows: one sum per column, written into the row below the selection
                int firstCol = this.selection.left;
                int lastCol = this.selection.right;
                int bottomRow = this.selection.bottom;
                int topRow = this.selection.top;
                org.apache.poi.hssf.usermodel.aq activeSheet2 = this.getActiveSheet();
                int maxCol = activeSheet2.n();
                if (lastCol > maxCol) {
                    lastCol = maxCol;
                }
                // lastCol is first clamped to activeSheet2.n(), and then at most 256 columns get a
                // sum. For example, firstCol 10 with lastCol 400 is cut to 265.
                if (lastCol - firstCol > 255) {
                    lastCol = firstCol + 255;
                }
                for (int i = firstCol; i <= lastCol; ++i) {
                    int sumRow = bottomRow + 1;
                    org.apache.poi.hssf.usermodel.m cell = this.sheetModel.getCell(sumRow, i);
                    // Only an empty or type-3 cell below the selection receives a sum; other cells
                    // in that row are left alone.
                    if (cell == null || cell.c == 3) {
                        // The scan starts from sumRow with minRow set to topRow and no early stop,
                        // so each found range spans topRow to bottomRow. For example, a selection
                        // of rows 2 to 5 gets its sum written into row 6, covering rows 2 to 5 of
                        // that column.
                        org.apache.poi.hssf.b.b range = this.findColumnRange(sumRow, i, topRow, false);
                        if (range != null) {
                            String colSumRef = org.apache.poi.hssf.b.d.a(range);
                            String colSum = !this.isSubtotalRange(range) ? "SUM(" + colSumRef + ")" : "SUBTOTAL(9," + colSumRef + ")";
                            if (sumCellData == null) {
                                sumCellData = new ArrayList<>();
                            }
                            sumCellData.add(new AutoSumCommand.CellFormula(i, colSum));
                        }
                    }
                }
                // When there is nothing to write, no undo state is recorded.
                if (sumCellData == null) {
                    return;
                }
                // The undo snapshot is taken before execute and the redo snapshot after, both
                // inside beginEdit/endEdit. Reordering them would store the wrong states.
                this.sheetModel.beginEdit();
                this.saveUndoState();
                AutoSumCommand mgmt = new AutoSumCommand();
                ExcelViewer v = this.excelViewer;
                int sumRow = bottomRow + 1;
                if (v != null && activeSheet2 != null && sumCellData != null) {
                    mgmt._excelViewerRef = new WeakReference<>(v);
                    mgmt._workbook = activeSheet2.m();
                    mgmt._sheetIndex = mgmt._workbook.a(activeSheet2);
                    mgmt._row = sumRow;
                    mgmt._cells = sumCellData;
                    mgmt.prepare();
                }
                this.refreshView();
                this.sheetModel.execute(mgmt);
                this.saveRedoState();
                this.sheetModel.endEdit();
                return;
            }
            if (this.selection.isWholeRow()) {
                return;
            }
            // The target is the cell right of the selection. A cell there that is neither empty
            // nor type 3 cancels AutoSum, so its content is kept.
            org.apache.poi.hssf.usermodel.m cell = this.sheetModel.getCell(this.selection.top, this.selection.right + 1);
            if (cell != null && cell.c != 3) {
                return;
            }
            // The scan runs from selection.right down to selection.left without stopping early, so
            // the range covers left to right of the top row. For example, columns 1 to 4 of row 3
            // put the sum into column 5.
            org.apache.poi.hssf.b.b range = this.findRowRange(this.selection.top, this.selection.right + 1, this.selection.left, false);
            if (range == null) {
                return;
            }
            String rowSumRef = org.apache.poi.hssf.b.d.a(range);
            sumText = !this.isSubtotalRange(range) ? "=SUM(" + rowSumRef + ")" : "=SUBTOTAL(9," + rowSumRef + ")";
        }
        catch (Throwable e) {
            return;
        }
        try {
            // The selection moves to the target before the formula is written, so the write and
            // the notification follow the new cell.
            this.selectCell(this.selection.top, this.selection.right + 1);
            this.setCellText(this.excelViewer.activity, sumText);
            this.notifyCellChanged();
        }
        catch (Throwable e2) {
            return;
        }
    }
    
    public static interface EditListener {
    	/**
    	 * notifyCellChanged passes the active cell text as the first argument and the cell
    	 * position as the second.
    	 */
    	void onNameChanged(String cellRef, String callName);
    	void onFlagChanged(String callName, boolean active);
    	void onModeChanged(boolean inDetesting);
    }

}
