package com.dalnevia.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.View;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.RangePrompt;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.common.actions.ActionSource;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.ad;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.as;
import org.apache.poi.hssf.usermodel.ax;

public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener,
	GestureDetector.OnGestureListener, ShapeManager.ContentListener, ShapeManager.ContentObserver,
	ShapeManager.ContentCallback, ScrollBarHost.ViewListener, ActionSource.ActionListener, ax.a_2 {

	protected Selection selection;
	protected UnitConverter metrics;
	private boolean dragging = false;
	protected int defaultRowHeight = 24;
	public int scrollX = 0;
	public int scrollY = 0;
	protected TableSheet sheetModel = new DefaultCellStore();
	private int touchMode = 0;
	private boolean isDragging = false;
	private boolean needsScroll = false;
	protected int hitIndexX = 0;
	protected int hitIndexY = 0;
	protected int hitCellHeight = 0;
	protected int headingRowOffset = 0;
	protected boolean editing = false;
	private int lastDrawnWidth = 0;
	private boolean activeCellVisible = true;
	protected ShapeManager activeRenderer = null;
	public TableOverlay activeMarker = null;
	protected Rect visibleRect = new Rect();
	protected ax workbook = null;
	protected GestureDetector gestureDetector = null;
	public int activeSheetIndex = 0;
	private boolean showMarkers = false;
	private org.apache.poi.hssf.usermodel.h drawingPatriarch = null;
	private Rect selectionRect = new Rect();
	private ArrayList<BorderStyle> ovalMarkers = new ArrayList<BorderStyle>();
	private Paint circlePaint = null;

	private final class ScrollCallback implements RangePrompt.ScrollListener {
		private int row;
		private int column;

		public ScrollCallback(final int r, final int c) {
			this.row = r;
			this.column = c;
		}

		@Override
		public final void applyRange() {
			applyRangeSelection(false, this.row, this.column);
		}

		@Override
		public final void applyRangeAll() {
			applyRangeSelection(true, this.row, this.column);
		}
	}

	public final class LayoutCheckRunnable implements Runnable {
		@Override
		public final void run() {
			if (TableView.this.excelViewer == null) {
				return;
			}
			// Any Throwable from the layout update is swallowed, so this runnable never throws.
			try {
				if (TableView.this.excelViewer.closing) {
					return;
				}
				TableView.this.excelViewer.uiState.update(true);
				TableView.this.excelViewer.updateControls(false);
				if (!TableView.this.excelViewer.layoutInitialized) {
					TableView.this.excelViewer.initLayout();
				}
				if (!TableView.this.excelViewer.numberKeysEnabled) {
					return;
				}
				// The number keys are hidden only when they are enabled and the view is shorter
				// than getHeightMin.
				if (TableView.this.getHeight() >= TableView.this.getHeightMin()) {
					return;
				}
				// not enough room left for the number keys
				final NumberKeys keys = TableView.this.excelViewer.getNumberKeys();
				if (keys != null && keys.getVisibility() != View.GONE) {
					keys.setVisibility(View.GONE);
				}
			} catch (Throwable ignored) {
			}
		}
	}

	protected final class TimerTick extends TimerTask {
		@Override
		public final void run() {
			TableView.this.onTimer();
		}
	}

	protected static final class BorderStyle {
		protected RectF mark = null;
		/**
		 * Each flag starts true, so without frozen panes addMarker clears the ones it does not
		 * keep.
		 */
		protected boolean t = true;
		protected boolean l = true;
		protected boolean r = true;
		protected boolean b = true;
	}

	public interface ViewCallbacks {
		DateFormat getDateFormat();

		void onSheetChanged(org.apache.poi.hssf.usermodel.o sheet);

		void onCellSelected(int row, int col);

		void onError(Throwable t);

		void onMessage(String msg);

		void onZoomChanged(int zoom);

		void onColumnChanged(int colValue);

		void onRowChanged(int rowValue);

		void onClose();

		void onRefresh();
	}

	public interface EditListener {
		void onNameChanged(String cellRef, String newValue);

		void onFlagChanged(String cellRef, boolean flag);

		void onModeChanged(boolean enabled);
	}

	protected static final class ScrollState {
		protected int row = 0;
		protected int column = 0;
		protected int count = 0;
		protected boolean dirty = false;
	}

	// -------------------- rendering --------------------

	private int drawRowRegion(final int rowIndex, final Canvas canvas,
			final VisibleRange range, final int headingWidth,
			final int startY,
			final Rect clipRect, final Rect savedClipRect,
			final int screenWidth, final int screenTop) {
		final int rowHeight = getRowHeightIncludingGap(rowIndex);
		// A row of zero height is drawn not at all and leaves y unchanged.
		if (rowHeight == 0) return startY;
		clipRect.top = startY;
		final int nextY = startY + rowHeight;
		clipRect.bottom = nextY - 1;
		// The clip for this row reaches two pixels above and one pixel below the row itself.
		savedClipRect.top = startY - 1 - 1;
		savedClipRect.bottom = nextY + 1;
		// A row wholly above screenTop is not drawn, but its height still moves y on.
		if (savedClipRect.bottom < screenTop) {
			return nextY;
		}
		if (savedClipRect.top < screenTop) {
			savedClipRect.top = screenTop;
		}
		final int frozenCols = sheetModel.isFrozen() ? sheetModel.getFrozenColumns() : -1;
		int col = range.firstColumn;
		int savedLeft;
		boolean frozenRegion;

		if (frozenCols > 0) {
			savedLeft = getColumnOffset(0) + headingWidth + 2 - scrollX;
			col = 0;
			frozenRegion = true;
		} else {
			savedLeft = getColumnOffset(col) - paneOffsetX + headingWidth + 2 - scrollX;
			frozenRegion = false;
		}
		savedClipRect.left = savedLeft;
		savedClipRect.right = screenWidth;
		final am rowModel = sheetModel.getRow(rowIndex);

		org.apache.poi.hssf.usermodel.m activeCell;
		if (selection.top == rowIndex) {
			this.hitIndexY = clipRect.top;
			this.hitCellHeight = rowHeight;
			activeCell = sheetModel.getCell(selection.top, selection.left);
			if (activeCell != null && activeCell.b() != null) {
				// For a merged active cell, the hit height is the sum of every row in the merge.
				// editing is set for any merged active cell, even one spanning a single row.
				int minRow = activeCell.b().a;
				final int maxRow = activeCell.b().c;
				this.editing = true;
				if (minRow != maxRow) {
					this.hitCellHeight = 0;
					for (; minRow <= maxRow; minRow++) {
						this.hitCellHeight += getRowHeightIncludingGap(minRow);
					}
				}
			}
		} else {
			activeCell = null;
		}

		int _col;
		for (; col <= range.lastColumn; col = _col + 1) {
			int left;
			// On leaving the frozen columns, columns whose right edge does not pass the frozen
			// edge are hidden behind the frozen pane and are skipped. The active cell's position
			// is still recorded if it is one of them.
			if (frozenRegion && col >= frozenCols) {
				// first column after the frozen ones: skip the columns scrolled under the frozen pane
				_col = col < range.firstColumn ? range.firstColumn : col;
				final int savedRight = savedClipRect.left;
				left = getColumnOffset(_col) - paneOffsetX - scrollX + headingWidth + 2;
				int width = getColumnWidthIncludingGap(_col);
				while (true) {
					final int right = left + width;
					if (right >= savedRight || _col > range.lastColumn) {
						break;
					}
					if (selection.top == rowIndex && selection.left == _col) {
						this.hitIndexX = left;
						this.headingRowOffset = width;
						if (this.editing && activeCell != null && activeCell.b() != null) {
							int minCol = activeCell.b().b;
							final int maxCol = activeCell.b().d;
							if (minCol != maxCol) {
								this.headingRowOffset = 0;
								for (; minCol <= maxCol; minCol++) {
									this.headingRowOffset += getColumnWidthIncludingGap(minCol);
								}
							}
						}
					}
					_col++;
					width = getColumnWidthIncludingGap(_col);
					left = right;
				}
				// Every remaining visible column is hidden under the frozen pane, so nothing more
				// is drawn in this row.
				if (_col > range.lastColumn) {
					return nextY;
				}
				savedClipRect.left = left;
				if (savedRight > savedClipRect.left)
					savedClipRect.left = savedRight;
				frozenRegion = false;
			} else {
				_col = col;
				left = savedLeft;
			}
			final int saved = canvas.save();
			canvas.clipRect(savedClipRect);
			final int colWidth = getColumnWidthIncludingGap(_col);
			clipRect.left = left;
			savedLeft = left + colWidth;
			final int cellRight = clipRect.right = savedLeft - 1;
			final CellDrawable valueRenderer = sheetModel.getCellDrawable(rowModel, rowIndex,
					_col, metrics, getDefaultCharWidthInPixels());

			int result;
			if (valueRenderer != null) {
				result = valueRenderer.drawBackground(canvas, clipRect);
			} else {
				result = 0;
			}

			if (showMarkers && drawingPatriarch != null) {
				final org.apache.poi.hssf.usermodel.h.g shapeList = drawingPatriarch.b(rowIndex, _col);
				if (shapeList != null) {
					final org.apache.poi.hssf.usermodel.m refCell = rowModel != null ? rowModel.b(_col) : null;

					if (!org.apache.poi.hssf.usermodel.h.a(shapeList, rowIndex, _col, workbook, refCell)) {
						selectionRect.set(clipRect);
						if (refCell != null) {
							final org.apache.poi.hssf.b.d cellRangePtr = refCell.b();
							if (cellRangePtr != null) {
								// a merged range gets one marker only
								if (addUniqueCell(cellRangePtr.a, cellRangePtr.b)) {
									final boolean frozen = sheetModel.isFrozen();
									int rowFreeze;
									int colFreeze;
									if (frozen) {
										rowFreeze = sheetModel.getFrozenRows();
										colFreeze = sheetModel.getFrozenColumns();
									} else {
										rowFreeze = 0;
										colFreeze = 0;
									}
									final int frow = cellRangePtr.a;
									final int fcol = cellRangePtr.b;
									final int lrow = cellRangePtr.c;
									final int lcol = cellRangePtr.d;

									final int headingRowHeight = getHeadingRowHeightInPixels();
									final int headingW = computeHeadingColumnWidth(range.lastRow);
									int lastHeight = getRowHeight(lrow);
									int lastWidth = getColumnWidth(lcol);

									int x;
									int lastX;
									int y;
									int lastY;

									if (frozen) {
										int firstX;
										if (fcol < colFreeze) {
											firstX = getColumnOffset(fcol) + headingW + 2 - scrollX;
										} else {
											firstX = getColumnOffset(fcol) - paneOffsetX - scrollX + headingW + 2;
										}
										x = getColumnOffset(colFreeze) + headingW + 2 - scrollX;
										if (lcol < colFreeze) {
											lastX = getColumnOffset(lcol) + headingW + 2 - scrollX;
										} else {
											lastX = getColumnOffset(lcol) - paneOffsetX - scrollX + headingW + 2;
											// If a merged range starts in the frozen columns but
											// its scrolled part lies partly under them, the part
											// is cut at the frozen edge x. For example, lastX 80,
											// width 50 and x 100 give lastX 100 and width 30. A
											// result below zero collapses the part to zero width
											// at x.
											if (lastX < x && fcol < colFreeze) {
												lastWidth = lastX + lastWidth - x;
												if (lastWidth < 0) {
													lastX = x;
													lastWidth = 0;
												} else {
													lastX = x;
												}
											}
										}
										if (lcol >= colFreeze && x > lastX + lastWidth) {
											lastWidth = 0;
										}
										// A range that starts in the scrolled columns and is
										// partly scrolled under the frozen pane keeps x at the
										// frozen edge instead of its own left.
										if (fcol < colFreeze || x <= firstX) {
											x = firstX;
										}

										final int frozenTop = getRowOffset(rowFreeze) + headingRowHeight + 2 - scrollY;
										if (frow < rowFreeze) {
											y = getRowOffset(frow) + headingRowHeight + 2 - scrollY;
										} else {
											y = getRowOffset(frow) - paneOffsetY + headingRowHeight + 2 - scrollY;
										}
										if (lrow < rowFreeze) {
											lastY = getRowOffset(lrow) + headingRowHeight + 2 - scrollY;
										} else {
											lastY = getRowOffset(lrow) - paneOffsetY + headingRowHeight + 2 - scrollY;
											// This is the same clipping as for columns, done
											// against the bottom of the frozen rows.
											if (lastY < frozenTop && frow < rowFreeze) {
												lastHeight = lastY + lastHeight - frozenTop;
												if (lastHeight < 0) {
													lastY = frozenTop;
													lastHeight = 0;
												} else {
													lastY = frozenTop;
												}
											}
										}
										if (lrow >= rowFreeze && frozenTop > lastY + lastHeight) {
											lastHeight = 0;
										}
										if (frow >= rowFreeze && frozenTop > y) {
											y = frozenTop;
										}
									} else {
										x = getColumnOffset(fcol) - paneOffsetX - scrollX + headingW + 2;
										y = getRowOffset(frow) - paneOffsetY - scrollY + headingRowHeight + 2;
										lastX = getColumnOffset(lcol) - paneOffsetX - scrollX + headingW + 2;
										lastY = getRowOffset(lrow) - paneOffsetY - scrollY + headingRowHeight + 2;
									}

									selectionRect.top = y;
									selectionRect.bottom = lastY + lastHeight;
									selectionRect.left = x;
									selectionRect.right = lastX + lastWidth;

									addMarker(rowIndex, _col, cellRangePtr.c, cellRangePtr.d);
								}
							} else {
								addMarker(rowIndex, _col, rowIndex, _col);
							}
						} else {
							addMarker(rowIndex, _col, rowIndex, _col);
						}
					}
				}
			}

			canvas.restoreToCount(saved);

			if (selection.top == rowIndex) {
				// col may be lower than _col after skipped frozen columns, so the whole skipped
				// span is checked.
				if (col <= selection.left && _col >= selection.left) {
					this.lastDrawnWidth = result;
				}
				if (selection.left == _col) {
					this.hitIndexX = left;
					this.headingRowOffset = colWidth;
					if (this.editing && activeCell != null && activeCell.b() != null) {
						int minCol = activeCell.b().b;
						final int maxCol = activeCell.b().d;
						if (minCol != maxCol) {
							this.headingRowOffset = 0;
							for (; minCol <= maxCol; minCol++) {
								this.headingRowOffset += getColumnWidthIncludingGap(minCol);
							}
						}
					}
				}
			}

			// The next cell's clip starts at this cell's last pixel, overlapping it by one.
			savedClipRect.left = cellRight;
		}
		return nextY;
	}

	private void drawMarkerOval(final Canvas canvas, final RectF rect) {
		if (rect == null) return;
		// The paint is built once, so its stroke width follows the metrics in use at the first
		// call.
		if (circlePaint == null) {
			circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			circlePaint.setStyle(Paint.Style.STROKE);
			circlePaint.setStrokeWidth(metrics.dpToPx(2));
			circlePaint.setColor(Color.RED);
		}
		canvas.drawOval(rect, circlePaint);
	}

	private void addMarker(int mFrow, int mFcol, int mLrow, int mLcol) {
		// The oval is padded by 5 dp left and right but only 2.5 dp top and bottom, so it clears
		// the cell text sideways.
		final float pixSize = metrics.dpToPx(5);
		final float halfOval = pixSize / 2F;

		final RectF oval = new RectF();
		oval.set(selectionRect);
		oval.top -= halfOval;
		oval.bottom += halfOval;
		oval.left -= pixSize;
		oval.right += pixSize;
		final BorderStyle border = new BorderStyle();
		border.mark = oval;

		// decide in which of the drawing passes the marker is drawn
		if (sheetModel.isFrozen()) {
			int rowFreeze = sheetModel.getFrozenRows();
			int colFreeze = sheetModel.getFrozenColumns();
			if (rowFreeze > 0) {
				if (colFreeze > 0) {
					if (mFrow >= rowFreeze) {
						border.t = false;
						border.l = false;
					}
					if (mFcol >= colFreeze) {
						border.t = false;
						border.r = false;
					}
					if (mLrow < rowFreeze) {
						border.r = false;
						border.b = false;
					}
					if (mLcol < colFreeze) {
						border.l = false;
						border.b = false;
					}
				} else {
					border.r = false;
					border.b = false;
					if (mFrow >= rowFreeze) {
						border.t = false;
					}
					if (mLrow < rowFreeze) {
						border.l = false;
					}
				}
			} else {
				if (colFreeze > 0) {
					border.r = false;
					border.b = false;
					if (mFcol >= colFreeze) {
						border.t = false;
					}
					if (mLcol < colFreeze) {
						border.l = false;
					}
				} else {
					border.l = false;
					border.r = false;
					border.b = false;
				}
			}
		}
		ovalMarkers.add(border);
	}

	private void drawMarkers(Canvas canvas, final int nLoc) {
		// Entries that are null are skipped, and an nLoc outside 1 to 4 draws nothing.
		final int len = ovalMarkers.size();
		for (int i = 0; i < len; i++) {
			BorderStyle bStyle = ovalMarkers.get(i);
			if (bStyle == null) continue;
			switch (nLoc) {
			case 1:
				if (bStyle.t)
					drawMarkerOval(canvas, bStyle.mark);
				break;
			case 2:
				if (bStyle.l)
					drawMarkerOval(canvas, bStyle.mark);
				break;
			case 3:
				if (bStyle.r)
					drawMarkerOval(canvas, bStyle.mark);
				break;
			case 4:
				if (bStyle.b)
					drawMarkerOval(canvas, bStyle.mark);
				break;
			default:
				break;
			}
		}
	}

	private void drawVisibleCells(final Canvas canvas,
			final Paint paint, final VisibleRange range) {
		final int headingH = getHeadingRowHeightInPixels();
		final int headingW = computeHeadingColumnWidth(range.lastRow);
		final int width = getWidth();
		final Rect clipRect = new Rect();
		final Rect savedClipRect = new Rect();
		final boolean freezeHeading = sheetModel.isFrozen();

		final ad autoFilter = sheetModel.getAutoFilter();
		final boolean containsHeadingTable = sheetModel.hasTable();
		boolean allowHeadings;
		org.apache.poi.hssf.usermodel.aq table;
		if (containsHeadingTable) {
			table = sheetModel.getTable();
			allowHeadings = table.y();
		} else {
			table = null;
			allowHeadings = false;
		}
		int headingRow;
		// An auto filter row counts as a heading row only when there is no table that allows
		// headings.
		if (!allowHeadings && autoFilter != null) {
			headingRow = autoFilter.a();
			allowHeadings = true;
		} else {
			headingRow = -1;
		}

		int startX;
		int startY;
		int curRow;
		boolean isHeadingRow;
		// Frozen rows are drawn first from row 0. Their bottom (startY) then becomes the top limit
		// for scrolled rows so those cannot paint over them.
		if (freezeHeading) {
			curRow = sheetModel.getFrozenRows();
			startX = getColumnOffset(sheetModel.getFrozenColumns()) - scrollX + headingW + 2;
			startY = getRowOffset(0) + headingH + 2 - scrollY;
			isHeadingRow = false;

			// the frozen rows
			for (int rowIndex = 0; rowIndex < curRow; rowIndex++) {
				if (allowHeadings) {
					isHeadingRow = rowIndex == headingRow || containsHeadingTable && table.o(rowIndex) != null;
				}
				final int rowHeight = getRowHeightIncludingGap(rowIndex);
				if (rowHeight != 0) {
					final int nextY = startY + rowHeight;
					// A frozen row whose bottom is above the view is skipped, but y still
					// advances.
					if (nextY >= 0) {
						startY = drawRowCells(rowIndex, canvas, paint,
								range, width, headingW,
								clipRect, savedClipRect,
								startY, 0, startX, isHeadingRow);
					} else {
						startY = nextY;
					}
				}
			}
		} else {
			curRow = 0;
			isHeadingRow = false;
			startX = 0;
			startY = 0;
		}
		if (range.firstRow >= curRow) {
			curRow = range.firstRow;
		}

		// If the first visible row lies inside a merged range, drawing starts at the range's first
		// row so the merged text is drawn from its anchor.
		final org.apache.poi.hssf.usermodel.m rangeSel = sheetModel.getCell(curRow, range.firstColumn);
		if (rangeSel != null && rangeSel.b() != null) {
			curRow = rangeSel.b().a;
		}

		int rowY = getRowOffset(curRow) - paneOffsetY - scrollY + headingH + 2;

		for (; curRow <= range.lastRow; curRow++) {
			if (allowHeadings) {
				isHeadingRow = curRow == headingRow || containsHeadingTable && table.o(curRow) != null;
			}
			rowY = drawRowCells(curRow, canvas,
					paint, range, width, headingW,
					clipRect, savedClipRect,
					rowY, startY, startX, isHeadingRow);
		}
	}

	private int drawRowCells(final int rowIndex, final Canvas canvas,
			final Paint paint, final VisibleRange range, final int width,
			final int headingW, final Rect clipRect, final Rect savedClipRect,
			final int startHeading, final int headingH, final int xOffset,
			final boolean isHeadingRow) {
		final int rowHeight = getRowHeightIncludingGap(rowIndex);
		if (rowHeight == 0) return startHeading;
		final am rowModel = sheetModel.getRow(rowIndex);
		clipRect.top = startHeading;
		final int nextHeading = startHeading + rowHeight;
		clipRect.bottom = nextHeading - 1;
		savedClipRect.top = startHeading - 1;
		savedClipRect.bottom = nextHeading;

		// The top of the clip is limited by headingH, which for scrolled rows is the bottom of the
		// frozen rows.
		if (savedClipRect.top < headingH) {
			savedClipRect.top = headingH;
		}
		final int colFreeze = sheetModel.isFrozen() ? sheetModel.getFrozenColumns() : -1;

		int col = range.firstColumn;
		final org.apache.poi.hssf.usermodel.m firstCell = sheetModel.getCell(rowIndex, col);
		// A merged cell is drawn from its first column, but only in its first row.
		if (firstCell != null && firstCell.b() != null) {
			if (rowIndex == firstCell.b().a) {
				col = firstCell.b().b;
			}
		} else if (savedClipRect.bottom < headingH) {
			return nextHeading;
		}

		// When activeCellVisible is false, the active cell's text is left out once in this row.
		boolean hideSelection = !activeCellVisible && selection.top == rowIndex;

		// step back over empty cells, text of a cell further left may spill into view
		int i = 0;
		// At most 80 empty cells are stepped over, which bounds the work on sparse rows.
		for (; col > 0 && sheetModel.isCellEmpty(rowModel, col) && i < 80; col--, i++) {
		}

		boolean frozenPane;
		int nextWidth;
		// With frozen columns, each row starts at column 0, and the scrolled columns are handled
		// when the loop leaves the frozen ones.
		if (colFreeze > 0) {
			col = 0;
			nextWidth = getColumnOffset(0) + headingW + 2 - scrollX;
			frozenPane = true;
		} else {
			nextWidth = getColumnOffset(col) - paneOffsetX - scrollX + headingW + 2;
			frozenPane = false;
		}
		savedClipRect.left = nextWidth;
		if (col >= colFreeze && xOffset > savedClipRect.left) {
			savedClipRect.left = xOffset;
		}

		boolean valid = true;
		boolean mergedStart = false;
		while (valid) {
			final int iWidth = getColumnWidthIncludingGap(col);
			valid = col <= range.lastColumn;
			savedClipRect.right = width;
			int checkCol = col + 1;
			int nextRightInsetX;
			final int rightInsetX = nextRightInsetX = nextWidth + iWidth;
			int clipRight;
			// draw the empty neighbours the text of this cell may run into
			while (true) {
				if (checkCol > range.lastColumn || !sheetModel.isCellEmpty(rowModel, checkCol)
						|| frozenPane && checkCol >= colFreeze) {
					clipRight = nextRightInsetX;
					break;
				}
				if (!frozenPane && checkCol < range.firstColumn) {
					checkCol = range.firstColumn;
					clipRight = getColumnOffset(checkCol) - paneOffsetX - scrollX + headingW + 2;
				} else {
					clipRight = nextRightInsetX;
				}
				if (mergedStart) {
					break;
				}
				clipRect.left = clipRight;
				clipRect.right = clipRight + getColumnWidth(checkCol);
				if (clipRect.right >= 0 || clipRect.left < width) {
					if (hideSelection && checkCol == selection.left) {
						hideSelection = false;
					} else {
						final CellDrawable valueRenderer = sheetModel.getCellDrawable(rowModel, rowIndex,
								checkCol, metrics, getDefaultCharWidthInPixels());
						if (valueRenderer != null) {
							int buttonWidth;
							boolean withButton;
							// The filter button's width is cut from the text clip only when it is
							// narrower than the cell, and it is added back after drawing.
							if (isHeadingRow && hasFilterButton(rowIndex, checkCol)) {
								buttonWidth = getFilterButtonWidth(rowHeight - 1);
								if (buttonWidth < clipRect.width()) {
									clipRect.right -= buttonWidth;
									withButton = true;
								} else {
									withButton = false;
								}
							} else {
								withButton = false;
								buttonWidth = -1;
							}
							final int saved = canvas.save();
							canvas.clipRect(savedClipRect);
							valueRenderer.drawText(canvas, paint, clipRect, this, withButton);
							canvas.restoreToCount(saved);
							if (buttonWidth > 0) {
								clipRect.right += buttonWidth;
							}
						}
					}
				}
				nextRightInsetX = clipRect.right + 1;
				checkCol++;
			}

			// the cell itself
			clipRect.left = nextWidth;
			final int cellRight = clipRect.right = rightInsetX - 1;
			// The cell's text may run past its own edge up to clipRight, across the empty
			// neighbours.
			savedClipRect.right = clipRight;
			if (savedClipRect.right >= savedClipRect.left) {
				if (hideSelection && col == selection.left) {
					hideSelection = false;
				} else {
					final CellDrawable valueRenderer = sheetModel.getCellDrawable(rowModel, rowIndex,
							col, metrics, getDefaultCharWidthInPixels());
					if (valueRenderer != null) {
						int buttonWidth;
						boolean withButton;
						if (isHeadingRow && hasFilterButton(rowIndex, col)
								&& (buttonWidth = getFilterButtonWidth(rowHeight - 1)) < clipRect.width()) {
							clipRect.right -= buttonWidth;
							withButton = true;
						} else {
							withButton = false;
						}
						final int saved = canvas.save();
						canvas.clipRect(savedClipRect);
						valueRenderer.drawText(canvas, paint, clipRect, this, withButton);
						canvas.restoreToCount(saved);
					}
				}
			}
			savedClipRect.left = cellRight;
			if (mergedStart) {
				col = range.firstColumn;
				if (col < colFreeze) {
					col = colFreeze;
				}
				clipRight = savedClipRect.left = getColumnOffset(col) - paneOffsetX - scrollX + headingW + 2;
				mergedStart = false;
			} else {
				col = checkCol;
			}
			// leaving the frozen columns: continue with the first visible scrolled column
			if (frozenPane && checkCol >= colFreeze) {
				col = range.firstColumn;
				if (col < colFreeze) {
					col = colFreeze;
				}
				final org.apache.poi.hssf.usermodel.m mergedCell = sheetModel.getCell(rowIndex, col);
				if (mergedCell != null && mergedCell.b() != null && rowIndex == mergedCell.b().a) {
					col = mergedCell.b().b;
					mergedStart = true;
				}
				clipRight = savedClipRect.left = getColumnOffset(col) - paneOffsetX - scrollX + headingW + 2;
				frozenPane = false;
			}
			// Scrolled columns must not draw left of the frozen columns' right edge xOffset.
			if (col >= colFreeze && xOffset > savedClipRect.left) {
				savedClipRect.left = xOffset;
			}
			nextWidth = clipRight;
		}

		// text of the next non-empty cell may spill back over the empty cells on its left
		int lastCol = sheetModel.getMaxColumn();
		// The search for a cell whose text may spill leftward into view is limited to 40 columns.
		final int searchLimit = col + 40;
		if (lastCol > searchLimit) {
			lastCol = searchLimit;
		}
		for (; col <= lastCol && sheetModel.isCellEmpty(rowModel, col); col++) {
		}
		if (col <= lastCol) {
			final org.apache.poi.hssf.usermodel.m nextCell = sheetModel.getCell(rowIndex, col);
			if (nextCell != null && as.f(nextCell.m()) == 3 && (!hideSelection || col != selection.left)) {
				clipRect.right = (clipRect.left = getColumnOffset(col) - paneOffsetX - scrollX + headingW + 2)
						+ getColumnWidth(col);
				savedClipRect.right = clipRect.right;
				// The text of that cell is clipped from the left edge of the cell area to its own
				// right edge, so only its leftward spill shows.
				savedClipRect.left = visibleRect.left + headingW + 2;
				final CellDrawable valueRenderer = sheetModel.getCellDrawable(rowModel, rowIndex,
						col, metrics, getDefaultCharWidthInPixels());
				if (valueRenderer != null && savedClipRect.right >= savedClipRect.left) {
					int buttonWidth;
					boolean withButton;
					if (isHeadingRow && hasFilterButton(rowIndex, col)
							&& (buttonWidth = getFilterButtonWidth(rowHeight - 1)) < clipRect.width()) {
						clipRect.right -= buttonWidth;
						withButton = true;
					} else {
						withButton = false;
					}
					final int saved = canvas.save();
					canvas.clipRect(savedClipRect);
					valueRenderer.drawText(canvas, paint, clipRect, this, withButton);
					canvas.restoreToCount(saved);
				}
			}
		}
		return nextHeading;
	}

	// -------------------- misc support methods --------------------

	/** Column letters for a zero based column index: 0 is A, 26 is AA. */
	protected static String A1(final int columnNumber) {
		final char codeZero = 'A';
		if (columnNumber < 26) {
			return Character.toString((char) (codeZero + columnNumber));
		}

		final StringBuilder sb = new StringBuilder();
		int currentNumber = columnNumber;
		while (currentNumber >= 0) {
			final int c = (char) (((char) (currentNumber % 26)) + codeZero);
			sb.insert(0, (char) c);
			final int n = currentNumber / 26;
			// Subtracting one after each division makes this bijective base 26 with no zero digit.
			// For example, 701 gives Z and then Z, so ZZ, and 702 gives A, then 26 gives A, then 0
			// gives A, so AAA.
			currentNumber = n - 1;
		}
		return sb.toString();
	}

}
