package com.dalnevia.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.commands.SaveViewStateCommand;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.ui.ApplyRangeDialog;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.SheetTab;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.controls.actions.ActionHost;
import com.dalnevia.office.util.Counter;
import java.text.DateFormat;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.as;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.bb;

public class TableView extends BaseScrollView implements
		GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener,
		ShapeManager.ContentListener,
		ShapeManager.ContentObserver,
		ShapeManager.ContentCallback,
		ScrollBarHost.ViewListener,
		ActionHost.ActionListener,
		ax.a_2 {

	public static int SCROLL_MODE_DOUBLE = 2;

	private static Rect scratchRect;

	protected UnitConverter metrics;

	protected Selection selection;

	private boolean dragging = false;

	private RangeMover dragState = null;

	private int columnOffset;

	protected int defaultRowHeight = 24;

	protected GridPainter gridPainter;

	public int scrollX = 0;

	protected TableSheet sheetModel = new com.dalnevia.office.excel.tableView.DefaultCellStore();

	public int scrollY = 0;
	protected ExcelViewer excelViewer;

	protected int activeRow2 = -1;

	private int headingScrollMode = 0;
	/**
	 * -2 means none; values of 0 or more are the picked index.
	 */
	private int columnToResize = -2;
	private int hSplitIndex = -2;
	private int touchMode = 0;
	private int dragStartY = 0;
	private Counter cellHelper = new Counter();
	private Counter cellMetrics = new Counter();
	private float scaleFactor = 1f;
	private int dragEndRow = -1;
	/**
	 * 0 means no heading resize, 1 a row resize and 2 a column resize, as set in autoSizeHeadings.
	 */
	private int autoScrollMode = 0;
	private boolean needsRedraw = false;
	private boolean isDragging = false;
	private boolean needsScroll = false;
	protected int headingRowOffset = 0;
	private boolean autoFit2 = true;
	private Rect dirtyRect = new Rect();
	private boolean headingResizePending = false;
	private boolean isSelecting = false;

	protected int cacheVersion = 0;

	public TableOverlay activeMarker = null;

	protected Rect visibleRect = new Rect();

	protected ax workbook = null;

	protected GestureDetector gestureDetector = null;

	public int backWidth = 0;

	public int activeSheetIndex = 0;

	public Rect visibleRect2 = new Rect();

	public int frozenColumns = 0;

	public final class HideKeysTask implements Runnable {
		@Override
		public final void run() {
			if (excelViewer == null) {
				return;
			}
			try {
				// In full screen nothing is updated.
				if (excelViewer.fullScreen) {
					return;
				}
				excelViewer.uiUpdater.update(true);
				excelViewer.updateInputMode(false);
				if (!excelViewer.autoCommit) {
					excelViewer.updateToolbars();
				}
				if (!excelViewer.numberKeysEnabled) {
					return;
				}
				// Number keys are hidden only while the view is shorter than getHeightMin() and
				// they are shown. Any error is swallowed.
				int iHeight = getHeight();
				if (iHeight >= getHeightMin()) {
					return;
				}
				NumberKeys oNumberKeys = excelViewer.getNumberKeys();
				if (oNumberKeys == null) {
					return;
				}
				if (oNumberKeys.getVisibility() == View.GONE) {
					return;
				}
				oNumberKeys.setVisibility(View.GONE);
			} catch (Throwable ignored) {
			}
		}
	}

	protected static final class CellBounds {
		protected int left = 0;
		protected int startRow = 0;
		protected int endRow = 0;
		protected int endCol = 0;
		protected int anchorRow = 0;
		protected int anchorCol = 0;
	}

	protected static final class BorderStyle {
		protected RectF bounds = null;
		protected boolean drawTop = true;
		protected boolean drawLeft = true;
		protected boolean drawRight = true;
		protected boolean drawBottom = true;
	}

	protected final class RefreshTask extends TimerTask {
		@Override
		public final void run() {
			autoSizeHeadings();
		}
	}

	public interface ViewCallbacks {
		public void onColumnChanged(int column);

		public void onRowChanged(int row);

		public void onCellSelected(int row, int column);

		public void onSheetChanged(org.apache.poi.hssf.usermodel.o model);

		public void onRefresh();

		public DateFormat getDateFormat();

		public void onMessage(String message);

		public void onError(final Throwable ex);

		public void onZoomChanged(int zoom);

		public void onClose();
	}

	public interface MessageListener {
		public void onMessage(String string);
	}

	public interface EditListener {
		public void onModeChanged(boolean isEditMode);
		public void onNameChanged(String address, String content);
		public void onFlagChanged(String address, boolean newValue);
	}

	protected static final class ScrollState {
		protected int row = 0;
		protected int column = 0;
		protected int count = 0;
		protected boolean dirty = false;
	}

	private final class ScrollCallback implements ApplyRangeDialog.ScrollListener {

		private int row, column;

		public ScrollCallback(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public final void applyRange() {
			applyRangeAutomatic(false, row, column);
		}

		@Override
		public final void applyRangeAll() {
			applyRangeAutomatic(true, row, column);
		}

	}

	/**
	 * touchMode and dragStartY serve as the touch x and y here. This decides whether a row or a
	 * column heading border was hit and, if so, enters resize mode.
	 */
	protected final void autoSizeHeadings() {
		// Any failure here is swallowed, and the fields stay as far as they had been set;
		// isSelecting and the redraw are then skipped.
		try {
			cancelRefreshTimer();
			// Nothing happens while a resize is already active or when no request is pending.
			if (autoScrollMode != 0) {
				return;
			}
			if (columnToResize > 0) {
				return;
			}
			if (hSplitIndex > 0) {
				return;
			}
			if (!headingResizePending) {
				return;
			}
			int startColumn = getHeadingRowHeightInPixels();
			int viewX = scrollOriginX + scrollX;
			int viewY = scrollOriginY + scrollY;
			scratchRect.set(viewX, viewY, getWidth() + viewX, getHeight() + viewY);
			int cellTouchRow = getBottomRow(scratchRect);
			int cellTouchCol = getTopRow(cellTouchRow);
			// Both indexes are reset to -2 (none), so only the setters below can pick one.
			hSplitIndex = -2;
			columnToResize = -2;
			cellHelper.value = 0;
			cellMetrics.value = 0;
			boolean resizeWidth = checkEdgeScroll(touchMode - getLastHeadingColumnWidth(), cellHelper,
					cellTouchCol + 2, dragStartY - getLastHeadingRowHeight(),
					cellMetrics,
					startColumn + 2);
			// A touch in the row heading strip below the heading row picks a row border. Otherwise
			// a touch in the column heading band picks a column border.
			if (touchMode >= 0 && touchMode <= cellTouchCol) {
				if (dragStartY > startColumn) {
					if (resizeWidth) {
						setRowToResizeByYScrollAware(dragStartY - getLastHeadingRowHeight()
								+ cellMetrics.value);
						headingResizePending = true;
					}
				}
			} else {
				if (dragStartY >= 0 && dragStartY <= startColumn) {
					if (resizeWidth) {
						setColumnToResizeByXScrollAware(touchMode - getLastHeadingColumnWidth()
								+ cellHelper.value);
						headingResizePending = true;
					}
				}
			}
			headingScrollMode = 0;
			// The handle moves onto the picked border in view pixels. Frozen rows or columns
			// scroll only by scrollY or scrollX, the others also by the origin, then 2 pixels and
			// the heading size are added.
			if (hSplitIndex >= 0) {
				dragStartY = 0;
				dragStartY = getRowOffset(hSplitIndex + 1);
				if (sheetModel.hasFrozenPanes() && sheetModel.getFrozenRows() > hSplitIndex) {
					dragStartY -= scrollY;
				} else {
					dragStartY -= scrollOriginY + scrollY;
				}
				dragStartY += 2;
				dragStartY += startColumn;
				autoScrollMode = 1;
				autoFit2 = false;
				dragEndRow = getRowHeight(hSplitIndex);
				// dragEndRow keeps the starting height in the units pixelsToRowHeight returns.
				dragEndRow = metrics.pixelsToRowHeight(dragEndRow);
			} else if (columnToResize >= 0) {
				touchMode = 0;
				touchMode = getColumnOffset(columnToResize + 1);
				if (sheetModel.hasFrozenPanes() && sheetModel.getFrozenColumns() > columnToResize) {
					touchMode -= scrollX;
				} else {
					touchMode -= scrollOriginX + scrollX;
				}
				touchMode += 2;
				columnOffset = cellTouchCol;
				touchMode += columnOffset;
				autoScrollMode = 2;
				autoFit2 = false;
				// Example: 64 pixels at an 8-pixel character width gives (64 << 8) / 8 = 2048.
				dragEndRow = getColumnWidth(columnToResize);
				// width in 1/256 of the default character width
				dragEndRow = (int) ((dragEndRow << 8) / getDefaultCharWidthInPixels());
			}
			isSelecting = true;
			// postInvalidate works from RefreshTask's timer thread, where invalidate does not.
			postInvalidate();
		} catch (Throwable ignored) {

		}
	}

	private void drawGridLines(Canvas canvas, Paint paint, VisibleRange range,
			int scrollX, int scrollY) {

		// A null sheetModel still gets a grid; only a sheet with hidden gridlines returns early.
		if (sheetModel != null) {
			if (!sheetModel.isGridVisible()) {
				return;
			}
		}

		int viewY = dragState.bounds.top;
		int viewX = dragState.bounds.left;

		gridPainter.applyGridStyle(paint);

		/*
		 * horizontal line at top
		 */
		canvas.drawLine(dragState.bounds.left, viewY,
				dragState.bounds.right, viewY, paint);

		/*
		 * left vertical line
		 */
		canvas.drawLine(viewX, dragState.bounds.top,
				viewX, dragState.bounds.bottom, paint);

		int startY = dragState.bounds.top + (getRowOffset(range.firstRow) - scrollY);

		/*
		 * iterate horizontal lines
		 */
		for (int row = range.firstRow; row <= range.lastRow; row++) {
			// Zero-height rows are skipped, so a hidden row adds no second line at the same y.
			int rowHeight = getRowHeightIncludingGap(row);
			if (rowHeight != 0) {
				startY += rowHeight;
			} else {
				continue;
			}
			// Lines above the grid's top edge are not drawn. Each line sits on the last pixel of
			// its row.
			if (startY < viewY) {
				continue;
			}
			canvas.drawLine(dragState.bounds.left, startY - 1, dragState.bounds.right, startY - 1,
					paint);
		}

		int startX = dragState.bounds.left + (getColumnOffset(range.firstColumn) - scrollX);

		/*
		 * iterate vertical lines
		 */
		for (int column = range.firstColumn; column <= range.lastColumn; column++) {
			// Zero-width columns are not skipped, so their line falls on the previous one.
			int columnWidth = getColumnWidthIncludingGap(column);
			startX += columnWidth;
			gridPainter.applyGridStyle(paint);
			if (startX < viewX) {
				continue;
			}
			canvas.drawLine(startX - 1, dragState.bounds.top, startX - 1, dragState.bounds.bottom,
					paint);
		}
	}

	private void drawCellOverlays(Canvas canvas, Paint paint, VisibleRange range,
			int scrollX, int scrollY) {

		if (dragState.model == null) {
			return;
		}

		Rect background = new Rect();
		Rect clipRect = new Rect();

		int save = canvas.save();
		background.left = dragState.bounds.left;
		background.right = dragState.bounds.left;

		int top = dragState.bounds.top;

		int startY = dragState.bounds.top + (getRowOffset(range.firstRow) - scrollY);

		for (int row = range.firstRow; row <= range.lastRow; row++) {
			startY = drawOverlayRow(row, canvas, range, startY, background, clipRect, scrollX);
		}
		canvas.restoreToCount(save);
	}

	private int drawOverlayRow(int row, Canvas canvas, VisibleRange range, int startY,
			Rect background, Rect clipRect, int scrollX) {

		// Zero-height rows are skipped and do not advance y.
		int rowHeight = getRowHeightIncludingGap(row);
		if (rowHeight != 0) {
			background.top = startY;
			startY += rowHeight;
			background.bottom = startY - 1;
			// The clip reaches two pixels above and one pixel below the row, while the background
			// ends one pixel before the next row begins.
			clipRect.top = background.top - 1 - 1;
			clipRect.bottom = startY + 1;
		} else {
			return startY;
		}

		int startX = dragState.bounds.left + (getColumnOffset(range.firstColumn) - scrollX);

		clipRect.left = startX;
		clipRect.right = dragState.bounds.right;

		am rowInfo = dragState.model.getRow(row);
		for (int column = range.firstColumn; column <= range.lastColumn; column++) {
			int columnWidth = getColumnWidthIncludingGap(column);
			background.left = startX;
			startX += columnWidth;
			background.right = startX - 1;

			CellDrawable drawable = dragState.model.getCellDrawable(rowInfo, row, column, metrics,
					getDefaultCharWidthInPixels());
			if (drawable != null) {
				int save = canvas.save();
				canvas.clipRect(clipRect);
				canvas.clipRect(dragState.bounds);
				drawable.drawBackground(canvas, background);
				canvas.restoreToCount(save);
			}
			// Each following cell's clip starts at this cell's last pixel.
			clipRect.left = background.right;
		}
		return startY;

	}

	private void drawCellContents(Canvas canvas, Paint paint, VisibleRange range, int scrollX,
			int scrollY) {

		if (dragState.model == null) {
			return;
		}

		int backgroundWidth = getWidth();

		Rect background = new Rect();
		Rect clipRect = new Rect();

		int n = range.firstRow;
		org.apache.poi.hssf.usermodel.m firstCell = dragState.model.getCell(n, range.firstColumn);
		org.apache.poi.hssf.b.d array = firstCell != null ? firstCell.b() : null;
		// When the first visible cell gives a non-null b(), drawing starts at that object's row a,
		// which can lie above the first visible row. startY is measured from that row.
		if (array != null) {
			n = array.a;
		}

		int startY = dragState.bounds.top + (getRowOffset(n) - scrollY);

		/*
		 * draw cell contents
		 */
		for (int row = n; row <= range.lastRow; row++) {

			startY = drawCellRow(row, canvas, paint, range, backgroundWidth,
					background, clipRect, startY, scrollX);
		}
	}

	private int drawCellRow(int row, Canvas canvas, Paint paint, VisibleRange range,
			int backgroundWidth, Rect background, Rect clipRect, int startY, int scrollX) {

		int rowHeight = getRowHeightIncludingGap(row);
		if (rowHeight != 0) {
			background.top = startY;
			startY += rowHeight;
			background.bottom = startY - 1;
			clipRect.top = background.top - 1;
			clipRect.bottom = startY;
		} else {
			return startY;
		}

		int n = range.firstColumn;
		org.apache.poi.hssf.usermodel.m iCell = dragState.model.getCell(row, n);
		// The start column is taken from b().b only when this row is that object's row a.
		if (iCell != null && iCell.b() != null && row == iCell.b().a) {
			n = iCell.b().b;
		}
		am rowInfo = dragState.model.getRow(row);

		// how many empty cells to the left (at most 80), so that overflowing text is drawn
		int loopEnd = 0;
		for (; n > 0 && dragState.model.isCellEmpty(rowInfo, n) && loopEnd < 80; n--, loopEnd++) {
		}

		// Drawing starts at column n even when it lies left of the screen, so its text can be
		// clipped into view.
		int startX = clipRect.left = dragState.bounds.left + (getColumnOffset(n) - scrollX);

		boolean middle = true;

		/*
		 * draw each cell, letting its text overflow into empty neighbours
		 */
		while (middle) {

			int backWidth = getColumnWidthIncludingGap(n);

			// middle is computed before the body runs, so the body still runs once for the first
			// column past lastColumn and draws that cell too.
			middle = n <= range.lastColumn;

			clipRect.right = backgroundWidth;
			int cellEnd = startX + backWidth;

			int start = n + 1;
			int nextX = cellEnd;

			// check adjacent empty cells
			for (; start <= range.lastColumn && dragState.model.isCellEmpty(rowInfo, start); start++) {
				// Empty cells left of the visible range are not drawn; the scan jumps to
				// firstColumn and recomputes x there.
				if (start < range.firstColumn) {
					start = range.firstColumn;
					nextX = dragState.bounds.left + (getColumnOffset(start) - scrollX);
				}

				background.left = nextX;
				background.right = nextX + getColumnWidth(start);

				if (background.right >= 0 || background.left < backgroundWidth) {
					CellDrawable drawable = dragState.model.getCellDrawable(rowInfo, row, start, metrics,
							getDefaultCharWidthInPixels());
					if (drawable != null) {
						int save = canvas.save();
						canvas.clipRect(clipRect);
						canvas.clipRect(dragState.bounds);
						drawable.draw(canvas, paint, background, this, false);
						canvas.restoreToCount(save);
					}
				}

				nextX = background.right + 1;
			}

			background.left = startX;

			int cellRight = cellEnd - 1;
			background.right = cellRight;

			// The cell's clip reaches through the empty neighbours just drawn, so its text may
			// overflow into them but stops at the next non-empty cell.
			clipRect.right = nextX;

			if (clipRect.right >= clipRect.left) {
				CellDrawable drawable = dragState.model.getCellDrawable(rowInfo, row, n, metrics,
						getDefaultCharWidthInPixels());
				if (drawable != null) {
					int save = canvas.save();
					canvas.clipRect(clipRect);
					canvas.clipRect(dragState.bounds);
					drawable.draw(canvas, paint, background, this, false);
					canvas.restoreToCount(save);
				}
			}

			// The next cell's clip begins at this cell's last pixel.
			clipRect.left = cellRight;
			startX = nextX;
			n = start;
		}

		// how many empty cells to the right (at most 40)
		int loopCount = dragState.model.getLastColumnIndex();
		int limit = n + 40;
		if (loopCount > limit) {
			loopCount = limit;
		}
		for (; n <= loopCount && dragState.model.isCellEmpty(rowInfo, n); n++) {
		}

		// the next non-empty cell on the right may overflow into the visible range
		if (n <= loopCount) {

			org.apache.poi.hssf.usermodel.m state2 = dragState.model.getCell(row, n);

			if (state2 != null && (as.f(state2.m()) == 3)) {

				background.right = (background.left = dragState.bounds.left + (getColumnOffset(n) - scrollX))
						+ getColumnWidth(n);

				clipRect.right = background.right;

				clipRect.left = (visibleRect.left);
				if (dragState.bounds.left > clipRect.left) {
					clipRect.left = dragState.bounds.left;
				}

				CellDrawable drawableX = dragState.model.getCellDrawable(rowInfo, row, n, metrics,
						getDefaultCharWidthInPixels());
				if (drawableX != null && clipRect.right >= clipRect.left) {
					int save = canvas.save();
					canvas.clipRect(clipRect);
					canvas.clipRect(dragState.bounds);
					drawableX.draw(canvas, paint, background, this, false);
					canvas.restoreToCount(save);
				}
			}
		}
		return startY;
	}

	private void updateDragAndDrop(boolean copy, boolean freeze) {
		if (excelViewer == null) {
			return;
		}
		// Below API 24 the sheet tab bar gets no drag manager.
		if (Build.VERSION.SDK_INT < 24) {
			return;
		}
		SheetTab sheetTab = excelViewer.getSheetTabBar();
		if (sheetTab == null) {
			return;
		}
		if (copy) {
			com.dalnevia.office.util.DragHighlightDrawer dragManager = new com.dalnevia.office.util.DragHighlightDrawer(scaleFactor);
			dragManager.setMode(1);
			sheetTab.setDragAndDropManager(dragManager);
		} else {
			// With freeze the current manager stays set, because the drag goes on outside this
			// view.
			if (!freeze) {
				sheetTab.setDragAndDropManager(null);
			}
		}

	}

	private void endDragSession(boolean freeze) {
		if (dragState == null) {
			return;
		}
		// Clearing dragState first makes later calls here, and handleTouchEvent, no-ops until a
		// new session starts.
		dragState = null;
		updateDragAndDrop(false, freeze);
	}

	private boolean handleTouchEvent(MotionEvent event) {

		// Without a drag session this handler consumes nothing.
		if (dragState == null) {
			return false;
		}

		try {
			int pointerCount = event.getPointerCount();
			int action = event.getAction();
			int actionCode = action & MotionEvent.ACTION_MASK;
			int moveY = (int) event.getY();
			int moveX = (int) event.getX();
			switch (actionCode) {

			// A new gesture ends any stale drag and returns false, so the normal touch handling
			// receives it.
			case MotionEvent.ACTION_DOWN:
				endDragSession(false);
				return false;

			case MotionEvent.ACTION_CANCEL:
				applyFling();
				endDragSession(false);
				postInvalidate();
				return true;

			case MotionEvent.ACTION_MOVE: {
				getDrawingRect(dirtyRect);
				boolean flagX = false;
				boolean flagY = false;
				if (moveX < dirtyRect.left) {
					flagX = true;
					moveX = dirtyRect.left;
				}
				if (moveX > dirtyRect.right) {
					flagX = true;
					moveX = dirtyRect.right;
				}
				if (moveY < dirtyRect.top) {
					flagY = true;
					moveY = dirtyRect.top;
				}
				if (moveY > dirtyRect.bottom) {
					flagY = true;
					moveY = dirtyRect.bottom;
				}
				// Leaving the view hands the drag to beginDrag with the copy icon. On success the
				// local session ends with freeze set, so the sheet tab drag manager stays
				// installed.
				if (flagX || flagY) {
					if (beginDrag(R.drawable.dnd_copy)) {
						applyFling();
						endDragSession(true);
						postInvalidate();
						return true;
					}
				}
				// While a second finger is down, its movement since the last recorded position
				// scrolls the sheet under the dragged range.
				if (dragState.pendingIndex >= 0) {
					int count = event.getPointerCount();
					for (int idx = 0; idx < count; idx++) {
						int id = event.getPointerId(idx);
						if (id != dragState.pendingIndex) {
							continue;
						}
						if (velocityTracker != null) {
							velocityTracker.addMovement(event);
						}
						int moveY2 = (int) event.getY(idx);
						int moveX2 = (int) event.getX(idx);
						float oldY = lastTouchY;
						float newY = moveY2;
						lastTouchY = newY;
						float oldX = lastTouchX;
						float newX = moveX2;
						lastTouchX = newX;
						scrollBy((int) (oldX - newX), (int) (oldY - newY));
					}
				}
				dragState.moveTo(moveX, moveY);
				int lastHeadingColumnWidth = getLastHeadingColumnWidth();
				int lastHeadingRowHeight = getLastHeadingRowHeight();
				int newAnchorCell = getColumnIndexAtViewX(moveX
						- lastHeadingColumnWidth);
				int newStartCell = getRowIndexAtViewY(moveY
						- lastHeadingRowHeight);
				int deltaY = newAnchorCell - dragState.height;
				int deltaX = newStartCell - dragState.width;
				// Clamped so the moved range never starts before index 0.
				if ((dragState.endX + deltaX) < 0) {
					deltaX = -dragState.endX;
				}
				if ((dragState.deltaX + deltaY) < 0) {
					deltaY = -dragState.deltaX;
				}
				dragState.height += deltaY;
				dragState.width += deltaX;
				dragState.endX += deltaX;
				dragState.endY += deltaX;
				dragState.deltaX += deltaY;
				dragState.deltaY += deltaY;
				dragState.selection.setRange(dragState.endX, dragState.deltaX, dragState.endY, dragState.deltaY, dragState.endX, dragState.deltaX);
				postInvalidate();
				return false;
			}

			case MotionEvent.ACTION_POINTER_DOWN: {
				if (pointerCount < 2) {
					return true;
				}
				// Only one extra pointer is tracked, and further fingers are ignored while it is
				// down.
				if (dragState.pendingIndex >= 0) {
					return true;
				}
				try {
					// The pointer index sits in bits 8 to 15 of the action. For example, 0x0105
					// (pointer down, index 1) gives 1.
					int pointerIndex = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT & 0xff;
					int pointerId = event.getPointerId(pointerIndex);
					dragState.pendingIndex = pointerId;
					// A running fling is stopped so the two-finger scroll starts from rest.
					if (!scroller.isFinished()) {
						scroller.abortAnimation();
					}
					if (velocityTracker == null) {
						velocityTracker = VelocityTracker.obtain();
					}
					velocityTracker.addMovement(event);
					lastTouchY = (int) event.getY(pointerIndex);
					lastTouchX = (int) event.getX(pointerIndex);
					return true;
				} catch (Throwable ignored) {
				}
				endDragSession(false);
				return false;
			}

			case MotionEvent.ACTION_UP:
				applyFling();
				if (excelViewer != null) {
					try {
						// The move is committed only when the target start differs from the source
						// start or the range came from another sheet. Dropping on the origin
						// changes nothing.
						if ((dragState.endX != dragState.anchorX ||
								dragState.deltaX != dragState.startX ||
								dragState.model != sheetModel)) {

							org.apache.poi.hssf.usermodel.aq sheet;
							bb protectedRanges;

							if (sheetModel != null) {
								sheet = sheetModel.getSheet();
								if (sheet != null) {
									protectedRanges = sheetModel.getProtectedRanges();
								} else {
									protectedRanges = null;
								}
							} else {
								sheet = null;
								protectedRanges = null;
							}

							// the target range is inside a protected area
							if (protectedRanges != null
									&& protectedRanges.a(sheet, dragState.selection)) {
								excelViewer.postSheetSelectionAction(sheet, dragState.selection);
							} else {
								// Across sheets the clear and the paste form one edit on
								// dragState.model, opened by a SaveViewStateCommand initialised
								// with true and closed by one initialised with false.
								if (dragState.model != sheetModel) {
									// cut from another sheet
									dragState.selection.setRange(dragState.anchorX, dragState.startX, dragState.anchorY, dragState.startY, dragState.anchorX, dragState.startX);
									dragState.model.beginEdit();

									selectRange(dragState.anchorX, dragState.startX, dragState.anchorY, dragState.startY, dragState.anchorX, dragState.startX);

									TableSheet originModel = dragState.model;
									TableViewState state = getTableViewState();
									TableViewState state2 = new TableViewState(state);
									SaveViewStateCommand cmd2 = new SaveViewStateCommand();
									cmd2.init(workbook, state2, true);
									originModel.addCommand(cmd2);

									// Order matters. The source cells reach the clipboard before
									// clearCells and the default style wipe them, and the target
									// is selected only afterwards, so the paste lands there.
									com.dalnevia.office.excel.clipboard.ExcelClipboard copyClipboard = new com.dalnevia.office.excel.clipboard.ExcelClipboard(excelViewer.activity);
									copyClipboard.open();
									dragState.applySelection(copyClipboard, dragState.selection);
									dragState.model.clearCells(selection);

									TableSheet styledModel = dragState.model;
									Selection movedRange = dragState.selection;
									org.apache.poi.hssf.usermodel.n style = workbook.c(org.apache.poi.hssf.a.q.g());
									try {
										style.V();
										styledModel.applyStyle(style, new org.apache.poi.hssf.b.b(movedRange.top, movedRange.bottom,
												movedRange.left, movedRange.right, (byte) 0), null);
									} catch (Throwable ignored) {
									}

									selectRange(dragState.endX, dragState.deltaX,
											dragState.endY, dragState.deltaY,
											dragState.endX, dragState.deltaX);

									com.dalnevia.office.excel.clipboard.ExcelClipboard iClipboard = new com.dalnevia.office.excel.clipboard.ExcelClipboard(excelViewer.activity);
									iClipboard.open();
									TableSheet pasteModel = dragState.model;
									ax pasted = null;
									try {
										pasted = iClipboard.readWorkbook();
										if (pasted.j() > 0) {
											updateSelection(pasted.f(0).l());
											pasteModel.paste(selection, pasted, selection.top,
													selection.left, sheetModel.getSheet());
										}
									} catch (Throwable ex) {
										pasteModel.cancelEdit();
										if (pasted != null) {
											pasted.a(1);
										}
										throw new RuntimeException(ex);
									} finally {
										iClipboard.close();
									}
									refreshView();
									notifyCellChanged();

									TableSheet model = dragState.model;
									TableViewState state4 = getTableViewState();
									TableViewState state3 = new TableViewState(state4);
									SaveViewStateCommand cmd = new SaveViewStateCommand();
									cmd.init(workbook, state3, false);
									model.addCommand(cmd);
									dragState.model.endEdit();
								} else {
									// The same order on one sheet: select the source, save undo,
									// copy, clear, reset the format, select the target, paste,
									// save redo. Copying after the clear would paste empty cells.
									sheetModel.beginEdit();
									selectRange(dragState.anchorX, dragState.startX,
											dragState.anchorY, dragState.startY,
											dragState.anchorX, dragState.startX);
									saveUndoState();
									excelViewer.copySelectionToClipboard();
									clearCellRange();
									applyDefaultFormat();
									selectRange(dragState.endX, dragState.deltaX,
											dragState.endY, dragState.deltaY,
											dragState.endX, dragState.deltaX);
									excelViewer.pasteText();
									saveRedoState();
									sheetModel.endEdit();
								}
							}
						}
					} catch (Throwable ignored) {
					}
				}
				endDragSession(false);
				postInvalidate();
				return true;

			case MotionEvent.ACTION_POINTER_UP: {
				// Only the lift of the tracked second pointer ends the two-finger scroll and
				// starts a fling.
				if (dragState.pendingIndex < 0) {
					return true;
				}
				try {
					int index = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT & 0xff;
					if (event.getPointerId(index) != dragState.pendingIndex) {
						return true;
					}
					if (velocityTracker != null) {
						velocityTracker.addMovement(event);
					}
					dragState.pendingIndex = -1;
					applyFling();
				} catch (Throwable ignored) {
				}
				return true;
			}
			default:
				return false;
			}
		} catch (Throwable ignored) {
			return false;
		}
	}

}
