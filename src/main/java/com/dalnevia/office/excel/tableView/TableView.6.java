package com.dalnevia.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.View;
import com.dalnevia.office.excel.drawing.ShapeManager;
import com.dalnevia.office.excel.ui.CellNavigator;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.controls.actions.Actions;
import java.text.DateFormat;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.aq;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.o;

public class TableView extends BaseScrollView
		implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener, ShapeManager.ContentListener,
		ShapeManager.ContentObserver, ShapeManager.ContentCallback,
		ScrollBarHost.ViewListener, Actions.ActionListener, ax.a_2 {

	public boolean active;

	protected Selection selection;

	protected GridPainter gridPainter;

	protected ViewMetrics metrics;

	private boolean isDragging = false;

	protected int defaultRowHeight = 24;

	/** horizontal scroll position in pixels */
	public int scrollX = 0;

	/** vertical scroll position in pixels */
	public int scrollY = 0;

	protected SheetModel sheetModel = new DefaultSheetModel();

	private int touchMode = 0;

	protected int defaultFontSize = 12;

	private boolean needsScroll = false;

	private boolean isScaling = false;

	protected int anchorRow = 0;

	protected int anchorColumn = 0;

	/** draw selection handles */
	private boolean showSelectionHandles = true;

	protected Rect visibleBounds = new Rect();

	protected ShapeManager activeRenderer = null;

	protected CellBounds cellStyle = null;

	protected Rect cellBounds = new Rect();

	public CellEditor activeEditor = null;

	private SelectionBounds cellBounds2 = new SelectionBounds();

	/** draw selection */
	boolean drawSelection = true;

	/** table view rectangle */
	protected Rect visibleRect = new Rect();

	/** zoom percentage */
	protected int zoomPercent = 75;

	/** current active sheet index */
	public int activeSheetIndex = 0;

	/** radius of the selection handles in pixels */
	private float dotRadius = 7.0f;

	private float handleStrokeWidth = 2.0f;

	/**
	 * Holds the target cell for a navigator scroll. applyRange passes false to gotoItem and
	 * applyRangeAll passes true.
	 */
	private final class ScrollCallback implements CellNavigator.ScrollListener {

		private int row;

		private int column;

		public ScrollCallback(final int row, final int col) {
			this.row = row;
			this.column = col;
		}

		@Override
		public final void applyRange() {
			gotoItem(false, row, column);
		}

		@Override
		public final void applyRangeAll() {
			gotoItem(true, row, column);
		}
	}

	public final class HideKeysTask implements Runnable {
		@Override
		public final void run() {
			if (excelViewer == null) {
				return;
			}
			// Any Throwable is swallowed so this task never throws to whoever runs it.
			try {
				if (excelViewer.isClosing) {
					return;
				}
				excelViewer.inputBar.setActive(true);
				excelViewer.setEditMode(false);
				if (!excelViewer.actionsUpdated) {
					excelViewer.updateActions();
				}
				if (!excelViewer.numberKeysEnabled) {
					return;
				}
				// Hide the number keys if the view is lower than its minimum height
				if (getHeight() >= getHeightMin()) {
					return;
				}

				NumberKeys np = excelViewer.getNumberKeys();
				if (np != null && np.getVisibility() != View.GONE) {
					np.setVisibility(View.GONE);
				}
				return;
			} catch (Throwable ex) {
				return;
			}
		}
	}

	protected final class RefreshTask extends TimerTask {
		@Override
		public final void run() {
			autoSizeHeadings();
		}
	}

	/**
	 * Every edge is drawn unless its flag is cleared.
	 */
	protected static final class BorderStyle {
		protected RectF bounds = null;
		protected boolean drawTop = true;
		protected boolean drawLeft = true;
		protected boolean drawRight = true;
		protected boolean drawBottom = true;
	}

	public interface ViewCallbacks {
		DateFormat getDateFormat();

		void onSheetChanged(final o sheet);

		void onCellSelected(final int row, final int col);

		void onError(final Throwable ex);

		void onMessage(final String msg);

		void onColumnChanged(final int col);

		void onRowChanged(final int row);

		void onZoomChanged(final int zoomLevel);

		void onClose();

		void onRefresh();
	}

	public interface EditListener {

		void onNameChanged(final String strValue, final String strDimension);

		void onFlagChanged(final String strFlag, final boolean enableFlag);

		void onModeChanged(final boolean newMode);
	}

	/**
	 * Starts at row 0, column 0 and count 0, and is not dirty.
	 */
	protected static final class ScrollState {
		protected int row = 0;

		protected int column = 0;

		protected int count = 0;

		protected boolean dirty = false;
	}

	/** draw row and column headings to canvas */
	private void drawCells(final Canvas canvas, final Paint paint,
			final VisibleRange range) {
		// Created once and reused for every heading cell. setCell is called before each draw, so
		// no state carries between cells.
		if (cellStyle == null) {
			cellStyle = new CellBounds(gridPainter, cellBounds);
		}

		final int nHeight = getHeadingRowHeightInPixels();
		int nWidth = computeHeadingColumnWidth(range.lastRow);
		float scale;
		if (metrics != null) {
			scale = metrics.scale;
		} else {
			scale = 1.0f;
		}

		final Rect dest = new Rect();
		dest.left = 1;
		// The +1 and +2 offsets used throughout leave room for the heading border lines.
		int headerRight = nWidth + 1;
		dest.right = headerRight;

		boolean frozen = sheetModel.isFrozen();
		int top_offset;
		int frozenRow;
		if (frozen) {
			frozenRow = sheetModel.getFrozenRow();
			top_offset = getRowOffset(0) + nHeight + 2;
			boolean hidden = false;
			// frozen rows
			for (int row = 0; row < frozenRow; row++) {
				int height = getRowHeightIncludingGap(row);
				if (!hidden || height != 0) {
					dest.top = top_offset;
					top_offset += height;
					dest.bottom = top_offset;
					// Frozen rows that end above scrollY are not drawn.
					if (dest.bottom >= scrollY) {
						dest.top -= scrollY;
						dest.bottom -= scrollY;
						cellStyle.setCell(Integer.toString(row + 1), true,
								drawSelection && selection.containsRow(row),
								isBottomEdge(row), isInSelectionRows(row), scale);
						if (height > 0) {
							cellStyle.draw(canvas, paint, dest, this, false);
						}
						// A hidden row gets a 2-pixel marker just above where it would be instead
						// of a heading cell.
						if (height <= 0) {
							gridPainter.setBorderPaint(paint);
							canvas.drawRect(0, dest.top - 2, headerRight, dest.top, paint);
							hidden = true;
							continue;
						}
						// draw border lines
						gridPainter.setBorderPaint(paint);
						canvas.drawRect(0, dest.top - 1, headerRight, dest.bottom, paint);
					}
					hidden = false;
				}
			}
		} else {
			top_offset = 0;
			frozenRow = 0;
		}

		int startRow = range.firstRow;
		if (startRow < frozenRow) {
			startRow = frozenRow;
		}

		int frozenBottom = top_offset - scrollY;
		int rowTop = getRowOffset(startRow) - pinnedHeight - scrollY + nHeight + 2;
		// rows that start under the frozen rows are clipped to them
		boolean dirty = rowTop < frozenBottom;
		boolean hidden = false;
		for (int row = startRow; row <= range.lastRow; row++) {
			int height = getRowHeightIncludingGap(row);
			// After a hidden row, further zero-height rows are skipped, so a run of hidden rows
			// draws a single marker. rowTop still advances for rows skipped under the frozen area.
			if (!hidden || height != 0) {
				dest.top = rowTop;
				dest.bottom = rowTop + height;
				drawRow: {
					if (dirty) {
						if (dest.bottom < frozenBottom) {
							hidden = false;
							break drawRow;
						}
						if (rowTop < frozenBottom) {
							dest.top = frozenBottom;
							rowTop = frozenBottom;
						} else {
							dirty = false;
						}
					}

					cellStyle.setCell(Integer.toString(row + 1), true,
							drawSelection && selection.containsRow(row),
							isBottomEdge(row), isInSelectionRows(row), scale);
					if (height > 0) {
						cellStyle.draw(canvas, paint, dest, this, false);
					}

					if (height <= 0) {
						gridPainter.setHiddenBorderPaint(paint);
						canvas.drawRect(0, rowTop - 2, headerRight, rowTop, paint);
						hidden = true;
					} else {
						// draw border lines
						gridPainter.setBorderPaint(paint);
						canvas.drawRect(0, rowTop - 1, headerRight, rowTop + height, paint);
						hidden = false;
					}
				}
				rowTop = dest.bottom;
			}
		}

		// draw column headings
		dest.top = 1;
		int headerBottom = nHeight + 1;
		dest.bottom = headerBottom;

		int left_offset;
		int frozenColumn;
		if (frozen) {
			frozenColumn = sheetModel.getFrozenColumn();
			left_offset = getColumnOffset(0) + nWidth + 2;
			// frozen columns
			for (int col = 0; col < frozenColumn; col++) {
				int width = getColumnWidthIncludingGap(col);
				dest.left = left_offset;
				left_offset += width;
				dest.right = left_offset;
				if (dest.right >= scrollX) {
					dest.left -= scrollX;
					dest.right -= scrollX;
					cellStyle.setCell(columnLetter(col), false,
							drawSelection && selection.containsColumn(col),
							isRightEdge(col), isInSelectionCols(col), scale);
					cellStyle.draw(canvas, paint, dest, this, false);
					if (width > 0) {
						gridPainter.setBorderPaint(paint);
						canvas.drawRect(dest.left - 1, 0, dest.right, headerBottom, paint);
					} else {
						gridPainter.setHiddenBorderPaint(paint);
						canvas.drawRect(dest.left - 2, 0, dest.left, headerBottom, paint);
					}
				}
			}
		} else {
			left_offset = 0;
			frozenColumn = 0;
		}

		int startCol = range.firstColumn;
		if (startCol < frozenColumn) {
			startCol = frozenColumn;
		}

		int frozenRight = left_offset - scrollX;
		int colLeft = getColumnOffset(startCol) - pinnedWidth - scrollX + nWidth + 2;
		// columns that start left of the frozen columns are clipped to them
		boolean dirtyCol = colLeft < frozenRight;

		aq sheet = null;
		boolean overlay;
		// Heading text can differ from the column letter only when the sheet is not frozen. In
		// that case a null from the sheet still falls back to the letter.
		if (!frozen && (sheet = sheetModel.getSheet()) != null) {
			overlay = activeEditor == null && selection != null
					? sheet.g(selection.top, selection.left) : sheet.w();
		} else {
			overlay = false;
		}

		for (int col = startCol; col <= range.lastColumn; col++) {
			int width = getColumnWidthIncludingGap(col);
			dest.left = colLeft;
			dest.right = colLeft + width;
			drawColumn: {
				if (dirtyCol) {
					if (dest.right <= frozenRight) {
						break drawColumn;
					}
					if (colLeft < frozenRight) {
						dest.left = frozenRight;
						colLeft = frozenRight;
					} else {
						dirtyCol = false;
					}
				}

				if (overlay) {
					String val = sheet.e(col, startRow);
					if (val == null) {
						val = columnLetter(col);
					}
					cellStyle.setCell(val, false, drawSelection && selection.containsColumn(col),
							isRightEdge(col), isInSelectionCols(col), scale);
				} else {
					cellStyle.setCell(columnLetter(col), false, drawSelection && selection.containsColumn(col),
							isRightEdge(col), isInSelectionCols(col), scale);
				}

				cellStyle.draw(canvas, paint, dest, this, false);
				if (width > 0) {
					gridPainter.setBorderPaint(paint);
					canvas.drawRect(colLeft - 1, 0, colLeft + width, headerBottom, paint);
				} else {
					gridPainter.setHiddenBorderPaint(paint);
					canvas.drawRect(colLeft - 2, 0, colLeft, headerBottom, paint);
				}
			}
			colLeft = dest.right;
		}

		// Draw Selection
		if (drawSelection) {
			gridPainter.setSelectionPaint(paint);

			int selLeft = getColumnOffset(selection.selCol) - pinnedWidth - scrollX + nWidth + 2;
			int selTop = getRowOffset(selection.selRow) - pinnedHeight - scrollY + nHeight + 2;
			int selHeight = getRowHeight(selection.selRow);
			int selWidth = getColumnWidth(selection.selCol);
			int markX;
			int markWidth;
			// The heading bands for the selected cell are cut at the frozen edges. For example,
			// frozenBottom 100, selTop 90 and height 30 give top 100 and height 20; a cell wholly
			// under the frozen area gets no band.
			if (frozen) {
				if (frozenBottom > selTop) {
					if (selTop + selHeight > frozenBottom) {
						selHeight -= frozenBottom - selTop;
						selTop = frozenBottom;
					} else {
						selHeight = 0;
					}
				}
				if (frozenRight > selLeft) {
					if (selLeft + selWidth > frozenRight) {
						markX = frozenRight;
						markWidth = selWidth - (frozenRight - selLeft);
					} else {
						markX = selLeft;
						markWidth = 0;
					}
				} else {
					markX = selLeft;
					markWidth = selWidth;
				}
			} else {
				markX = selLeft;
				markWidth = selWidth;
			}

			if (selHeight > 0) {
				canvas.drawRect(0, selTop - 1, headerRight, selTop + selHeight, paint);
			}
			if (markWidth > 0) {
				canvas.drawRect(markX - 1, 0, markX + markWidth, headerBottom, paint);
			}
		}

		// Draw top left corner
		gridPainter.setBorderPaint(paint);
		canvas.drawRect(0, 0, headerRight, headerBottom, paint);

		dest.left = 1;
		dest.right = headerRight;
		dest.top = 1;
		dest.bottom = headerBottom;
		cellStyle.setCell(null, false, false, false, false, scale);
		cellStyle.draw(canvas, paint, dest, this, false);
	}

	/** draw shapes to canvas */
	private void drawContent(final Canvas canvas, final VisibleRange range) {
		if (activeRenderer == null) {
			return;
		}

		commitPendingSelection();

		// Float division; a zoom of 75 gives a scale of 0.75, where integer division would give 0.
		activeRenderer.setScale(zoomPercent / 100.0f);

		final int tpWdth = getHeadingRowHeightInPixels();
		int LeftWdth = computeHeadingColumnWidth(range.lastRow);
		visibleBounds.set(visibleRect);
		visibleBounds.left += LeftWdth + 2;
		visibleBounds.top += tpWdth + 2;

		boolean frozen = sheetModel.isFrozen();
		int frozenRow;
		int frozenColumn;
		if (frozen) {
			frozenRow = sheetModel.getFrozenRow();
			frozenColumn = sheetModel.getFrozenColumn();
		} else {
			frozenRow = 0;
			frozenColumn = 0;
		}

		// Every return below restores to this count, which also removes the outer clip.
		final int count = canvas.save();
		canvas.clipRect(visibleBounds);
		if (frozen) {
			int split_top = visibleBounds.top;
			int split_left = visibleBounds.left;
			int new_top = frozenRow > 0 ? split_top + getRowOffset(frozenRow) : split_top;
			int new_left = frozenColumn > 0 ? split_left + getColumnOffset(frozenColumn) : split_left;

			// store the visible range
			int firstColumn = range.firstColumn;
			int firstRow = range.firstRow;
			int lastColumn = range.lastColumn;
			int lastRow = range.lastRow;

			if (frozenRow > 0) {
				if (frozenColumn > 0) {
					// frozen top left corner
					visibleBounds.right = new_left - scrollX;
					visibleBounds.bottom = new_top - scrollY;
					range.firstColumn = 0;
					range.firstRow = 0;
					range.lastColumn = frozenColumn;
					range.lastRow = frozenRow;
					int level = canvas.save();
					canvas.clipRect(visibleBounds);
					int originX = LeftWdth + 1;
					int originY = tpWdth + 1;
					// Passes that draw frozen columns or rows leave pinnedWidth or pinnedHeight
					// out of the origin, and only scrolled passes subtract them. Mixing them up
					// shifts shapes across the split.
					activeRenderer.draw(canvas, this, range, originX - scrollX, originY - scrollY);
					canvas.restoreToCount(level);

					// frozen rows, scrolled columns
					visibleBounds.left = new_left - scrollX;
					visibleBounds.right = visibleRect.right;
					range.firstColumn = firstColumn;
					range.lastColumn = lastColumn;
					level = canvas.save();
					canvas.clipRect(visibleBounds);
					activeRenderer.draw(canvas, this, range, originX - pinnedWidth - scrollX, originY - scrollY);
					canvas.restoreToCount(level);

					// frozen columns, scrolled rows
					visibleBounds.left = visibleRect.left + LeftWdth + 2;
					visibleBounds.right = new_left - scrollX;
					visibleBounds.top = new_top - scrollY;
					visibleBounds.bottom = visibleRect.bottom;
					range.firstColumn = 0;
					range.lastColumn = frozenColumn;
					range.lastRow = lastRow;
					range.firstRow = firstRow;
					level = canvas.save();
					canvas.clipRect(visibleBounds);
					activeRenderer.draw(canvas, this, range, originX - scrollX, originY - pinnedHeight - scrollY);
					canvas.restoreToCount(level);

					// scrolled rows and columns
					visibleBounds.left = new_left - scrollX;
					visibleBounds.right = visibleRect.right;
					range.lastColumn = lastColumn;
					range.firstColumn = firstColumn;
					level = canvas.save();
					canvas.clipRect(visibleBounds);
					activeRenderer.draw(canvas, this, range, originX - pinnedWidth - scrollX,
							originY - pinnedHeight - scrollY);
					canvas.restoreToCount(level);

					canvas.restoreToCount(count);
					return;
				}

				// frozen rows
				visibleBounds.bottom = new_top - scrollY;
				visibleBounds.left = new_left;
				visibleBounds.right = visibleRect.right;
				range.firstRow = 0;
				range.lastRow = frozenRow;
				int level = canvas.save();
				canvas.clipRect(visibleBounds);
				int originX = LeftWdth + 1;
				int originY = tpWdth + 1;
				activeRenderer.draw(canvas, this, range, originX - pinnedWidth - scrollX, originY - scrollY);
				canvas.restoreToCount(level);

				// scrolled rows
				visibleBounds.left = new_left;
				visibleBounds.top = new_top - scrollY;
				visibleBounds.bottom = visibleRect.bottom;
				range.firstRow = firstRow;
				range.lastRow = lastRow;
				level = canvas.save();
				canvas.clipRect(visibleBounds);
				activeRenderer.draw(canvas, this, range, originX - pinnedWidth - scrollX,
						originY - pinnedHeight - scrollY);
				canvas.restoreToCount(level);

				canvas.restoreToCount(count);
				return;
			}

			if (frozenColumn > 0) {
				// frozen columns
				visibleBounds.right = new_left - scrollX;
				range.firstColumn = 0;
				range.lastColumn = frozenColumn;
				int level = canvas.save();
				canvas.clipRect(visibleBounds);
				int originX = LeftWdth + 1;
				int originY = tpWdth + 1;
				activeRenderer.draw(canvas, this, range, originX - scrollX, originY - pinnedHeight - scrollY);
				canvas.restoreToCount(level);

				// scrolled columns
				visibleBounds.right = visibleRect.right;
				visibleBounds.left = new_left - scrollX;
				range.firstColumn = firstColumn;
				range.lastColumn = lastColumn;
				level = canvas.save();
				canvas.clipRect(visibleBounds);
				activeRenderer.draw(canvas, this, range, originX - pinnedWidth - scrollX,
						originY - pinnedHeight - scrollY);
				canvas.restoreToCount(level);

				canvas.restoreToCount(count);
				return;
			}
		}

		activeRenderer.draw(canvas, this, range, LeftWdth + 1 - pinnedWidth - scrollX,
				tpWdth + 1 - pinnedHeight - scrollY);
		canvas.restoreToCount(count);
	}

	/** update selection bounds */
	private boolean updateSelectionBounds(final VisibleRange range,
			final Selection selection) {
		boolean frozen = sheetModel.isFrozen();
		int frozenRow;
		int frozenColumn;
		if (frozen) {
			frozenRow = sheetModel.getFrozenRow();
			frozenColumn = sheetModel.getFrozenColumn();
		} else {
			frozenRow = 0;
			frozenColumn = 0;
		}

		int top = selection.top;
		// Clamps each edge to one row or column outside the visible range, so the edge lands just
		// off screen instead of far away. For example, top 0 with firstRow 50 becomes 49. Edges
		// inside the frozen panes are not clamped because they are always on screen.
		if ((!frozen || top >= frozenRow) && top < range.firstRow - 1) {
			top = range.firstRow - 1;
		}

		int left = selection.left;
		if ((!frozen || left >= frozenColumn) && left < range.firstColumn - 1) {
			left = range.firstColumn - 1;
		}

		int bottom = selection.bottom;
		if (bottom > range.lastRow + 1) {
			bottom = range.lastRow + 1;
		}
		int right = selection.right;
		if (right > range.lastColumn + 1) {
			right = range.lastColumn + 1;
		}

		// Counts as visible when the selection overlaps the range in both directions. A selection
		// flagged as whole columns passes the row test and one flagged as whole rows passes the
		// column test, whatever the range.
		boolean flag = range != null
				&& (selection.bColSelected || range.firstRow <= selection.bottom && range.lastRow >= selection.top)
				&& (selection.bRowSelected || range.firstColumn <= selection.right && range.lastColumn >= selection.left);

		// check if inside update range or in the frozen rows and columns
		if (!flag
				&& (!frozen || selection.left >= frozenColumn
						|| (range.firstRow > selection.bottom || selection.top > range.lastRow)
								&& selection.top >= frozenRow)
				&& (selection.top >= frozenRow
						|| (range.firstColumn > selection.right || selection.left > range.lastColumn)
								&& selection.left >= frozenColumn)) {
			return false;
		}

		final int tpWdth = getHeadingRowHeightInPixels();
		final int LeftWdth = computeHeadingColumnWidth(range.lastRow);
		// The width and height stored here are those of the bottom row and right column only. The
		// bottom and right edges are therefore y2 + height and x2 + width, not the size of the
		// whole selection.
		int height = getRowHeight(selection.bottom);
		int width = getColumnWidth(selection.right);
		int x1;
		int x2;
		int y1;
		int y2;
		// see if selection should be drawn in frozen rows and columns
		if (frozen) {
			if (selection.left < frozenColumn) {
				x1 = getColumnOffset(left) + LeftWdth + 2 - scrollX;
			} else {
				x1 = getColumnOffset(left) - pinnedWidth - scrollX + LeftWdth + 2;
			}

			int splitX = getColumnOffset(frozenColumn) + LeftWdth + 2 - scrollX;
			if (selection.right < frozenColumn) {
				x2 = getColumnOffset(right) + LeftWdth + 2 - scrollX;
			} else {
				x2 = getColumnOffset(right) - pinnedWidth - scrollX + LeftWdth + 2;
				// When the right column starts under the frozen columns but the selection begins
				// inside them, x2 moves to the split and the width shrinks so the right edge stays
				// put. For example, x2 80, width 30 and splitX 100 give x2 100 and width 10; a
				// negative result becomes 0.
				if (x2 < splitX && selection.left < frozenColumn) {
					width = x2 + width - splitX;
					if (width < 0) {
						x2 = splitX;
						width = 0;
					} else {
						x2 = splitX;
					}
				}
			}

			// A right column that ends entirely under the frozen columns gets no visible width.
			if (selection.right >= frozenColumn && splitX > x2 + width) {
				width = 0;
			}

			// A selection that starts in the scrolled columns cannot have its left edge drawn over
			// the frozen columns, so it is pinned to the split.
			if (selection.left >= frozenColumn && splitX > x1) {
				x1 = splitX;
			}

			int splitY = getRowOffset(frozenRow) + tpWdth + 2 - scrollY;
			if (selection.top < frozenRow) {
				y1 = getRowOffset(top) + tpWdth + 2 - scrollY;
			} else {
				y1 = getRowOffset(top) - pinnedHeight + tpWdth + 2 - scrollY;
			}

			if (selection.bottom < frozenRow) {
				y2 = getRowOffset(bottom) + tpWdth + 2 - scrollY;
			} else {
				y2 = getRowOffset(bottom) - pinnedHeight + tpWdth + 2 - scrollY;
				if (y2 < splitY && selection.top < frozenRow) {
					height = y2 + height - splitY;
					if (height < 0) {
						y2 = splitY;
						height = 0;
					} else {
						y2 = splitY;
					}
				}
			}

			if (selection.bottom >= frozenRow && splitY > y2 + height) {
				height = 0;
			}

			if (selection.top >= frozenRow && splitY > y1) {
				y1 = splitY;
			}
		} else {
			x1 = getColumnOffset(left) - pinnedWidth - scrollX + LeftWdth + 2;
			y1 = getRowOffset(top) - pinnedHeight - scrollY + tpWdth + 2;
			x2 = getColumnOffset(right) - pinnedWidth - scrollX + LeftWdth + 2;
			y2 = getRowOffset(bottom) - pinnedHeight - scrollY + tpWdth + 2;
		}

		cellBounds2.top = y1;
		cellBounds2.bottom = y2;
		cellBounds2.height = height;
		cellBounds2.left = x1;
		cellBounds2.right = x2;
		cellBounds2.width = width;
		return true;
	}

	/** draw selection handles */
	private void drawSelectionHandles(final Canvas canvas, final Paint paint,
			final VisibleRange range, final Selection selection, final int left, final int top,
			final int right, final int bottom) {
		if (!showSelectionHandles) {
			return;
		}

		final boolean bFullRowSelection = selection.isFullRowSelection();
		final boolean bFullColumnSelection = selection.isFullColumnSelection();
		// A selection that is both full rows and full columns shows no handles.
		if (bFullRowSelection && bFullColumnSelection) {
			return;
		}

		paint.setAntiAlias(true);
		final int crColor = paint.getColor();
		final Paint.Style style = paint.getStyle();
		final float width = paint.getStrokeWidth();

		paint.setStrokeWidth(handleStrokeWidth);
		if (bFullRowSelection) {
			int curWidth = getWidth();
			// Centres the handle on the cell area, between the row headings and the right edge.
			// For example, a view width of 1000 and heading width 40 give 521.
			final float colX = (curWidth + (computeHeadingColumnWidth(range.lastRow) + 2)) * 0.5f;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(crColor);
			canvas.drawCircle(colX, top, dotRadius, paint);
			canvas.drawCircle(colX, bottom, dotRadius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(colX, top, dotRadius, paint);
			canvas.drawCircle(colX, bottom, dotRadius, paint);
		} else if (bFullColumnSelection) {
			int curHeight = getHeight();
			final float colY = (curHeight + (getHeadingRowHeightInPixels() + 2)) * 0.5f;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(crColor);
			canvas.drawCircle(left, colY, dotRadius, paint);
			canvas.drawCircle(right, colY, dotRadius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(left, colY, dotRadius, paint);
			canvas.drawCircle(right, colY, dotRadius, paint);
		} else {
			boolean bOverlap = false;

			// Middle handles appear only when more than 2 columns or more than 3 rows are spanned.
			// The other two corners are drawn only together with a middle handle.
			if (selection.right - selection.left > 2) {
				final float midX = (right + left) * 0.5f;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(crColor);
				canvas.drawCircle(midX, top, dotRadius, paint);
				canvas.drawCircle(midX, bottom, dotRadius, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.WHITE);
				canvas.drawCircle(midX, top, dotRadius, paint);
				canvas.drawCircle(midX, bottom, dotRadius, paint);
				bOverlap = true;
			}

			if (selection.bottom - selection.top > 3) {
				final float midY = (bottom + top) * 0.5f;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(crColor);
				canvas.drawCircle(left, midY, dotRadius, paint);
				canvas.drawCircle(right, midY, dotRadius, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.WHITE);
				canvas.drawCircle(left, midY, dotRadius, paint);
				canvas.drawCircle(right, midY, dotRadius, paint);

				bOverlap = true;
			}

			if (bOverlap) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(crColor);
				canvas.drawCircle(left, bottom, dotRadius, paint);
				canvas.drawCircle(right, top, dotRadius, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.WHITE);
				canvas.drawCircle(left, bottom, dotRadius, paint);
				canvas.drawCircle(right, top, dotRadius, paint);
			}

			// The top-left and bottom-right handles are always drawn. Each handle is filled in the
			// incoming paint colour, then outlined in white.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(crColor);
			canvas.drawCircle(left, top, dotRadius, paint);
			canvas.drawCircle(right, bottom, dotRadius, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(left, top, dotRadius, paint);
			canvas.drawCircle(right, bottom, dotRadius, paint);
		}

		// Colour, style and stroke width are put back as they were, but anti-aliasing is always
		// left off.
		paint.setAntiAlias(false);
		paint.setColor(crColor);
		paint.setStyle(style);
		paint.setStrokeWidth(width);
	}
}
