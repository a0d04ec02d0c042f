package com.dalnevia.office.excel.tableView;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.View;
import com.fenlerel.tasks.WorkerThread;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.RangePrompt;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.common.actions.ActionDispatcher;
import com.dalnevia.office.util.Counter;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.util.ValueFormatter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.as;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.bb;

public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, ShapeManager.ContentListener, ShapeManager.ContentObserver,
        ShapeManager.ContentCallback, ScrollBarHost.ViewListener, ActionDispatcher.ActionListener,
        ax.a_2 {

	/** @category Controls */
	public static boolean sTouchEnabled;

	protected Selection selection;
	private int columnOffset;
	protected UnitConverter metrics;
	protected ExcelViewer excelViewer;
	private boolean initialized = false;
	protected int defaultRowHeight = 24;
	public int scrollX = 0;
	public int scrollY = 0;
	protected TableSheet sheetModel = new com.dalnevia.office.excel.tableView.TableSheetImpl();
	protected int lastIndex = -1;
	protected float lastPosition = -1.0F;
	int cachedMaxScrollX = -1;
	int activeColumn = -1;
	Counter counter = new Counter();
	private int touchMode = 0;
	private int dragStartY = 0;
	private float scale = 1.0F;
	private boolean needsRedraw = false;
	private boolean stateChanged = false;
	private boolean isDragging = false;
	protected int dragStartRow = -1;
	protected int dragStartCol = -1;
	protected Rect clipRect = new Rect();
	protected ax workbook = null;
	protected GestureDetector gestureDetector = null;
	int touchState = 0;
	public Bitmap cacheBitmap = null;
	public Canvas cacheCanvas = null;
	public int cacheWidth = 0;
	public int cacheHeight = 0;
	public Bitmap backBitmap = null;
	public Canvas currentCanvas = null;
	public int backWidth = 0;
	public int backHeight = 0;
	public Rect drawRect = new Rect();
	private int clampedScrollX = 0;
	private int clampedScrollY = 0;
	private boolean allowOverscroll = false;
	public int[] mScrollTarget = new int[2];

	/** @category Private classes */
	private final class ScrollCallback implements RangePrompt.ScrollListener {

		private int sc;
		private int er;

		public ScrollCallback(final int sc, final int er) {
			this.sc = sc;
			this.er = er;
		}

		@Override
		public final void applyRange() {
			// applyRangeAll passes true and applyRange passes false, both with the sc and er fixed
			// at construction.
			highlightCells(false, sc, er);
		}

		@Override
		public final void applyRangeAll() {
			highlightCells(true, sc, er);
		}
	}

	/** @category Private classes */
	public final class ShowKeysTask implements Runnable {

		@Override
		public final void run() {

			if (excelViewer == null)
				return;

			// Any failure while showing the keys is swallowed, leaving the panel as far as it got.
			try {
				if (excelViewer.fullScreen)
					return;

				excelViewer.postUpdateLayout();
				excelViewer.inputPanel.setCollapsed(false);
				excelViewer.setInputMode(true);

				if (excelViewer.numberKeysEnabled == false)
					return;

				final NumberKeys numbersView = excelViewer.getNumberKeys();

				if (numbersView != null && numbersView.getVisibility() != View.VISIBLE)
					numbersView.setVisibility(View.VISIBLE);
			} catch (Throwable ex) {
				return;
			}
		}
	}

	/** @category Private classes */
	public final class HideKeysTask implements Runnable {

		@Override
		public final void run() {

			if (excelViewer == null)
				return;

			try {
				if (excelViewer.fullScreen)
					return;

				excelViewer.inputPanel.setCollapsed(true);
				excelViewer.setInputMode(false);

				// The input line is refreshed only when autoCommit is off.
				if (excelViewer.autoCommit == false)
					excelViewer.refreshInputLine();

				if (excelViewer.numberKeysEnabled == false)
					return;

				// Number keys are hidden only when the view is shorter than getHeightMin().
				if (getHeight() >= getHeightMin())
					return;

				final NumberKeys numbersView = excelViewer.getNumberKeys();

				if (numbersView != null && numbersView.getVisibility() != View.GONE)
					numbersView.setVisibility(View.GONE);

			} catch (Throwable ex) {
				return;
			}
		}
	}

	/** @category Data structs */
	final public class ScrollFlags {
		public boolean enabled = false;
		public boolean visible = false;
	}

	/** @category Private classes */
	final protected class RefreshTask extends TimerTask {

		@Override
		public final void run() {
			autoSizeHeadings();
		}
	}

	/** @category Helper tasks */
	static protected final class BorderStyle {

		protected RectF bounds = null;
		protected boolean drawTop = true;
		protected boolean drawLeft = true;
		protected boolean drawRight = true;
		protected boolean drawBottom = true;
	}

	/** @category Interfaces */
	public interface ViewCallbacks {
		public DateFormat getDateFormat();

		public void onSheetChanged(org.apache.poi.hssf.usermodel.o sheet);

		public void onCellSelected(int row, int column);

		public void onError(Throwable ex);

		public void onMessage(String message);

		public void onZoomChanged(int level);

		public void onColumnChanged(int column);

		public void onRowChanged(int row);

		public void onClose();

		public void onRefresh();
	}

	/** @category Interfaces */
	public interface EditListener {
		public void onNameChanged(String name, String mode);

		public void onFlagChanged(String flagName, boolean visible);

		public void onModeChanged(boolean expanded);
	}

	public interface MessageListener {
		public void onMessage(String message);
	}

	/** @category Data structs */
	static protected final class ScrollState {

		protected int sc = 0;
		protected int mc = 0;
		protected int count = 0;
		protected boolean dirty = false;
	}

	/** @category Selection */
	public final void searchForward(final SearchRequest state, final boolean allMatches) {

		int startColumn = state.column;
		int startRow = state.row;

		if (startColumn == -1)
			startColumn = selection.left;

		if (startRow == -1)
			startRow = selection.top;

		if (state.formatter == null)
			state.formatter = new HSSFDataFormatter();

		int ec = -1;
		int sc = -1;
		int sr = -1;
		int er = -1;

		if (state.rangeTop != -1) {
			sr = state.rangeTop;
			sc = state.rangeLeft;
			ec = state.rangeRight;
			er = state.rangeBottom;
			final int numCols = sheetModel.getLastColumn();
			final int numRows = sheetModel.getLastRow();

			if (numCols < ec)
				ec = numCols;

			if (numRows < er)
				er = numRows;
		}
		else {
			ec = sheetModel.getLastColumn();
			er = sheetModel.getLastRow();
			sr = 0;
			sc = 0;
		}

		setSearchFlag(true);
		needsRedraw = true;

		// The scan starts at the start cell itself, so a match there is found again. Callers step
		// the column past a match before searching again.
		for (int row = startRow; row <= er; row++) {

			int col = (row == startRow ? startColumn : 0);

			for (; col <= ec; col++) {

				// Clearing the search flag elsewhere stops the scan between cells with result 0.
				if (isSearchActive() == false) {
					state.result = 0;
					needsRedraw = false;
					return;
				}

				final org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(row, col);

				// A match writes only row and column. result is set only to 0 (stopped or not
				// found), never here to 1.
				if (cell != null && cellMatchesSearch(cell, state)) {
					state.row = row;
					state.column = col;
					needsRedraw = false;
					return;
				}
			}
		}

		// With allMatches false, the search stops at the range end instead of wrapping.
		if (allMatches == false) {
			state.result = 0;
			needsRedraw = false;
			return;
		}

		// Wrap around: continue from the start of the range up to the starting cell
		for (int row = sr; row <= startRow; row++) {
			final int lc = (row == startRow ? startColumn : ec);

			for (int col = sc; col <= lc; col++) {
				if (isSearchActive() == false) {
					state.result = 0;
					needsRedraw = false;
					return;
				}

				final org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(row, col);

				if (cell != null && cellMatchesSearch(cell, state)) {
					state.row = row;
					state.column = col;
					needsRedraw = false;
					return;
				}
			}
		}

		needsRedraw = false;
		state.result = 0;
	}

	/** @category Selection */
	public final void searchBackward(final SearchRequest state) {

		int startColumn = state.column;
		int startRow = state.row;

		if (startColumn == -1)
			startColumn = selection.left;

		if (startRow == -1)
			startRow = selection.top;

		if (state.formatter == null)
			state.formatter = new HSSFDataFormatter();

		int ec = -1;
		int sc = -1;
		int sr = -1;
		int er = -1;

		if (state.rangeTop != -1) {
			er = state.rangeBottom;
			sc = state.rangeLeft;
			sr = state.rangeTop;
			ec = state.rangeRight;

			// Unlike searchForward, only the column is clamped to the sheet here.
			final int numCols = sheetModel.getLastColumn();

			if (numCols < ec)
				ec = numCols;
		}
		else {
			ec = sheetModel.getLastColumn();
			er = sheetModel.getLastRow();
			sr = 0;
			sc = 0;
		}

		setSearchFlag(true);
		needsRedraw = true;

		// The backward scan begins at the start cell and walks left, then up, ending at row sr.
		for (int row = startRow; row >= sr; row--) {

			int col = (row == startRow ? startColumn : ec);

			for (; col >= sc; col--) {

				if (isSearchActive() == false) {
					state.result = 0;
					needsRedraw = false;
					return;
				}

				final org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(row, col);

				if (cell != null && cellMatchesSearch(cell, state)) {
					state.row = row;
					state.column = col;
					needsRedraw = false;
					return;
				}
			}
		}

		// Wrap around: continue from the end of the range down to the starting cell
		for (int row = er; row >= startRow; row--) {

			int colStart = (row == startRow ? startColumn : sc);

			for (int col = ec; col >= colStart; col--) {

				if (isSearchActive() == false) {
					state.result = 0;
					needsRedraw = false;
					return;
				}

				final org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(row, col);

				if (cell != null && cellMatchesSearch(cell, state)) {
					state.row = row;
					state.column = col;
					needsRedraw = false;
					return;
				}
			}
		}

		needsRedraw = false;
		state.result = 0;
	}

	/** @category Selection */
	public final void replaceAll(Context context, final SearchRequest state) {

		try {

			sheetModel.beginUpdate();
			saveUndoState();
			setReplaceFlag(true);
			isDragging = true;

			// Each round searches without wrap. The loop ends at the range end or when the replace
			// flag is cleared.
			while (isReplaceActive()) {

				searchForward(state, false);

				if (state.result == 1) {
					replaceInCell(context, state);
					// Step past the replaced cell, otherwise the next search would match the same
					// cell forever.
					state.column++;
				}

				if (state.result != 1)
					break;
			}

			isDragging = false;

			// Changes are committed with redo state only when at least one replacement happened.
			// Otherwise the update is rolled back.
			if (state.replaceCount > 0) {
				saveRedoState();
				sheetModel.commitUpdate();
			}
			else {
				sheetModel.rollbackUpdate();
			}

		} catch (Throwable ex) {
			sheetModel.rollbackUpdate();
			throw new RuntimeException(ex);
		}
	}

	/** @category Selection */
	public final void applyCellFormat(Context context, final SearchRequest state) {

		try {

			sheetModel.beginUpdate();
			saveUndoState();
			// Reset so the commit below depends only on this single replacement.
			state.replaceCount = 0;

			replaceInCell(context, state);

			if (state.replaceCount > 0) {
				saveRedoState();
				sheetModel.commitUpdate();
			}
			else
				sheetModel.rollbackUpdate();

		} catch (Throwable ex) {
			sheetModel.rollbackUpdate();
			throw new RuntimeException(ex);
		}

		refreshView();
	}

	/** @category Selection */
	private void replaceInCell(Context context, final SearchRequest state) throws IOException {

		final org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(state.row, state.column);

		// Empty cells and cells with no formatted value are left untouched and add nothing to
		// replaceCount.
		if (cell == null)
			return;

		final String currentValue = formatCellValue(cell, false, false, false);

		if (currentValue == null)
			return;

		final Counter formatChecker = new Counter();

		final String newValue = ValueFormatter.replace(currentValue, state.query, state.replacement, state.options, formatChecker);

		final DateFormat f = android.text.format.DateFormat.getDateFormat(context);

		sheetModel.setCellText(state.row, state.column, newValue, f);

		// The count comes from the formatter, so a cell may add more or less than one.
		state.replaceCount += formatChecker.count;
	}

	/** @category Table model details */
	public final boolean hasTableModel() {
		// True only when the sheet has a split.
		return sheetModel.isSplit();
	}

	/** @category Selection */
	public final void scrollToTop() throws IOException {

		// Splits at the selection's top row, then asks the viewer to lay out again.
		sheetModel.splitAtRow(selection.top);

		excelViewer.postUpdateLayout();
	}

	/** @category Selection */
	public final void scrollToLeft() throws IOException {

		sheetModel.splitAtColumn(selection.left);

		excelViewer.postUpdateLayout();
	}

	/** @category Selection */
	public final void scrollToSelection() throws IOException {

		sheetModel.splitAt(selection.top, selection.left);

		invalidate();

		excelViewer.postUpdateLayout();
	}

	/** @category Table model details */
	public final void flushTableModel() throws IOException {

		sheetModel.removeSplit();

		excelViewer.postUpdateLayout();
	}

	/** @category Scrolling */
	@Override
	public final void onSplitChanged(final boolean scroll, final boolean vertical, final boolean horizontal) {

		if (scroll) {
			if (vertical) {
				// When scrolling, the pane offset becomes the scroll value on each split axis and
				// the offset resets to 0.
				scrollY = offsetY;
				offsetY = 0;
			}
			if (horizontal) {
				scrollX = offsetX;
				offsetX = 0;
			}
		}
		else {

			// Without scroll, scroll is folded into offset, so offset+scroll stays the same, e.g.
			// 30+100 becomes 130+0.
			offsetX += scrollX;
			offsetY += scrollY;
			scrollX = 0;
			scrollY = 0;
		}

		invalidate();
	}

	/** @category Selection */
	@Override
	public final void onContentChanged() {
		// A content change also drops the cached drawing. clampScroll runs last, after the offsets
		// are rebuilt.
		resetCache();
		postInvalidate();
		rebuildColumnOffsets();
		rebuildRowOffsets();
		clampScroll();
	}

	/** @category Scrollbars */
	@Override
	public final void onLayoutChanged() {
		rebuildColumnOffsets();
		rebuildRowOffsets();
		postInvalidate();
		clampScroll();
	}

	/** @category Layout */
	public final synchronized void fitColumnsToWindow(Context context) {

		bb protRange = null;

		if (sheetModel != null)
			protRange = sheetModel.getProtection();

		// Under this protection check, the sheet options are shown instead of fitting.
		if (protRange != null && protRange.v()) {

			if (excelViewer != null) {
				final int sheetIndex = getActiveSheetIdx();
				excelViewer.showSheetOptions(sheetIndex);
			}

			return;
		}

		// The dialog cannot be cancelled and is handed to AutoFitTask on a worker thread.
		final ProgressDialog loadingDlg = new ProgressDialog(context, 0);
		loadingDlg.setTitle(context.getText(R.string.please_wait));
		loadingDlg.setCancelable(false);
		loadingDlg.setMessage(context.getText(R.string.fitting_column));

		DialogUtils.show(loadingDlg);

		new WorkerThread(new AutoFitTask(loadingDlg)).start();
	}

	/** @category Layout */
	@Override
	public final void onHeaderSizeChanged(final boolean forColumn, final int index, final short size) {

		if (forColumn) {

			activeColumn = -1;

			shiftColumnOffsets(index, (short) metrics.toPixels(size));

			// The tracked position is the far edge of the resized header in view coordinates.
			// Inside the frozen part only the scroll is subtracted, otherwise the offset as well.
			dragStartY = getRowOffset(index + 1);

			if (sheetModel.isSplit() && sheetModel.getSplitRow() > index)
				dragStartY -= scrollY;
			else
				dragStartY -= offsetY + scrollY;

			// Adds 2 px and the heading size so the position is measured from the view's top or
			// left edge.
			dragStartY += 2;
			dragStartY += getHeadingRowHeightInPixels();
		}
		else {

			// size is in 1/256 units of the default character width. For example, 2560 with a 7 px
			// character gives 70 px.
			final float uPerX = size * getDefaultCharWidthInPixels() / 256f;

			cachedMaxScrollX = -1;

			shiftRowOffsets(index, (short) uPerX);

			touchMode = getColumnOffset(index + 1);

			if (sheetModel.isSplit() && sheetModel.getSplitColumn() > index)
				touchMode -= scrollX;
			else
				touchMode -= offsetX + scrollX;

			touchMode += 2;
			touchMode += columnOffset;
		}

		postInvalidate();
	}

	/** @category Scrolling */
	public final boolean canScrollDirection(final boolean vertical) {

		// Returns true unless the selection already covers 0..65534 rows, or 0..254 columns.
		if (vertical)
			return (selection.top > 0 || selection.bottom < 65534);
		else
			return (selection.left > 0 || selection.right < 254);
	}

	/** @category Selection */
	public final void fitColumnsOrRows(final boolean forSelection, final boolean forColumn) throws IOException {

		bb protRange = null;

		if (sheetModel != null)
			protRange = sheetModel.getProtection();

		// A protected sheet may forbid resizing; show the sheet options instead
		if (protRange != null) {

			if (forColumn) {

				if (protRange.w()) {

					if (excelViewer != null) {
						final int sheetIndex = getActiveSheetIdx();
						excelViewer.showSheetOptions(sheetIndex);
					}

					return;
				}
			}
			else if (protRange.v()) {

				if (excelViewer != null) {
					final int sheetIndex = getActiveSheetIdx();
					excelViewer.showSheetOptions(sheetIndex);
				}

				return;
			}
		}

		sheetModel.beginUpdate();
		// Undo is saved before autoFit and redo after, so both bracket exactly this change.
		saveUndoState();

		int sc = (forColumn ? selection.top : selection.left);
		int ec = (forColumn ? selection.bottom : selection.right);

		if (forColumn) {

			final int numRows = sheetModel.getLastRow();
			// The end index is capped at the larger of the last used index and 256. With a last
			// row of 100 and ec 500, ec becomes 256.
			final int limit = (numRows >= 256 ? numRows : 256);

			ec = (ec > limit ? limit : ec);
		}
		else {

			final int numCols = sheetModel.getLastColumn();
			final int limit = (numCols >= 256 ? numCols : 256);

			ec = (ec > limit ? limit : ec);
		}

		sheetModel.autoFit(sc, ec, forSelection, forColumn);

		saveRedoState();
		sheetModel.commitUpdate();

		if (forColumn)
			rebuildColumnOffsets();
		else
			rebuildRowOffsets();

		refreshView();
	}

	public final org.apache.poi.hssf.usermodel.m getCellAt(final int r, final int c) {
		return sheetModel.getCell(r, c);
	}

	/** @category Data structs */
	public Selection getSelection() {
		return selection;
	}

	/** @category Styles */
	public org.apache.poi.hssf.usermodel.n getSelectionStyle() {

		// Returns null with no workbook. Every other path falls back to workbook.c(q.g()).
		if (workbook == null)
			return null;

		int r = selection.top;
		int c = selection.left;

		// A negative top or left, used for whole columns or rows, is clamped to 0.
		if (r < 0)
			r = 0;

		if (c < 0)
			c = 0;

		if (selection.isEntireColumns()) {
			org.apache.poi.hssf.usermodel.n s = sheetModel.getColumnStyle(c);
			if (s == null)
				return workbook.c(org.apache.poi.hssf.a.q.g());

			return s;
		}
		else if (selection.isEntireRows()) {
			org.apache.poi.hssf.usermodel.n s;
			am rowModel = sheetModel.getRow(r);

			if (rowModel == null)
				s = workbook.c(org.apache.poi.hssf.a.q.g());
			else
				s = rowModel.e();

			if (s == null)
				return workbook.c(org.apache.poi.hssf.a.q.g());

			return s;
		}
		else if (isCellInRange(r, c)) {
			final org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(r, c);

			if (cell != null)
				return cell.m();
		}

		return workbook.c(org.apache.poi.hssf.a.q.g());
	}

	/** @category Styles */
	public final org.apache.poi.hssf.usermodel.n collectSelectionFonts(org.apache.poi.hssf.usermodel.j sink) {

		// The sink is cleared first, and again when more than 100 styles are counted. In that case
		// it ends empty and the style being counted is returned.
		sink.a();

		int sr = selection.top;
		int sc = selection.left;
		int ec = selection.right;
		int er = selection.bottom;
		final int numCols = sheetModel.getLastColumn();
		final int numRows = sheetModel.getLastRow();

		// A negative or too-large end is clamped to the last used column or row.
		if (ec < 0 || ec > numCols)
			ec = numCols;

		if (er < 0 || er > numRows)
			er = numRows;

		int count = 0;

		if (sr < 0)
			sr = 0;

		if (sc < 0)
			sc = 0;

		final int cached[] = new int[8];
		final int cacheSize = 8;

		for (int r = 0; r < cacheSize; r++)
			cached[r] = -1;

		org.apache.poi.hssf.usermodel.n currStyle = null;

		// The column, row and cell passes share one count, so the limit of 100 covers all of them
		// together.
		if (selection.isEntireColumns()) {

			count = 0;

			for (int c = sc; c <= ec; c++) {

				final org.apache.poi.hssf.usermodel.n s = sheetModel.getColumnStyle(c);

				if (s == null)
					continue;

				addFont(s, sink, cached);

				if (currStyle == null)
					currStyle = s;

				count++;

				// Stop collecting after 100 styles
				if (count > 100) {

					sink.a();

					return (s == null ? workbook.c(org.apache.poi.hssf.a.q.g()) : s);
				}
			}
		}

		if (selection.isEntireRows()) {

			for (int r = sr; r <= er; r++) {

				final am rowModel = sheetModel.getRow(r);

				org.apache.poi.hssf.usermodel.n s = null;

				if (rowModel != null)
					s = rowModel.e();

				if (s == null)
					continue;

				addFont(s, sink, cached);

				if (currStyle == null)
					currStyle = s;

				count++;

				if (count > 100) {

					sink.a();

					return (s == null ? workbook.c(org.apache.poi.hssf.a.q.g()) : s);
				}
			}
		}

		for (int r = sr; r <= er; r++) {

			final am rowModel = sheetModel.getRow(r);

			if (rowModel == null)
				continue;

			for (int c = sc; c <= ec; c++) {

				final org.apache.poi.hssf.usermodel.m cell = rowModel.b(c);

				if (cell == null)
					continue;

				final org.apache.poi.hssf.usermodel.n s = cell.m();

				addFont(s, sink, cached);

				if (currStyle == null)
					currStyle = s;

				count++;

				if (count > 100) {

					sink.a();
					return s;
				}
			}
		}

		// With no styles found, the fallback style's font is added so the sink is never left empty
		// here.
		if (currStyle == null) {
			currStyle = workbook.c(org.apache.poi.hssf.a.q.g());
			addFont(currStyle, sink, cached);
		}

		return currStyle;
	}

	/** @category Styles */
	private void addFont(final org.apache.poi.hssf.usermodel.n style, final org.apache.poi.hssf.usermodel.j sink, final int cached[]) {

		int i = 0;

		final short index = as.c(style);
		final af format = workbook.a(index);

		if (format == null)
			return;

		boolean found = false;

		// Skip fonts already added; remember up to 8 of them
		for (; i < 8; i++) {

			if (cached[i] < 0)
				break;

			if (cached[i] == index) {
				found = true;
				break;
			}
		}

		if (found)
			return;

		sink.a(format);

		if (i < 8)
			cached[i] = index;
	}

	/** @category Styles */
	public final ScrollFlags getCellFlags() {

		final ScrollFlags ss = new ScrollFlags();

		final int c = selection.right;
		final int r = selection.bottom;
		final int numRows = sheetModel.getLastRow();
		final int numCols = sheetModel.getLastColumn();
		final int ec = (c > numCols ? numCols : c);
		final int er = (r > numRows ? numRows : r);
		final int sr = selection.top;

		for (int row = sr; row <= er; row++) {

			final int sc = selection.left;

			for (int col = sc; col <= ec; col++) {

				final org.apache.poi.hssf.usermodel.m cell = sheetModel.getCell(row, col);

				// enabled is set if any cell in range has b(), and visible if any cell lacks it or
				// is missing. Both can be true.
				if (cell != null && cell.b() != null)
					ss.enabled = true;
				else
					ss.visible = true;
			}
		}

		return ss;
	}

	/** @category Layout */
	@Override
	public final void enableOverscroll() {
		allowOverscroll = true;
	}

	/** @category Scrolling */
	@Override
	public final void trackTouchMovement() {

		// dragStartRow and dragStartCol hold the last screen x and y of this view. The offsets
		// move by how far the view itself moved since the previous call.
		mScrollTarget[0] = mScrollTarget[1] = 0;
		getLocationOnScreen(mScrollTarget);

		final int x = mScrollTarget[0];
		final int y = mScrollTarget[1];

		// -1 means no earlier position was recorded, so the first call only stores the position.
		if (dragStartRow >= 0 && dragStartRow != x) {

			final int diff = x - dragStartRow;

			offsetX += diff;

			if (offsetX < 0)
				offsetX = 0;

			clampedScrollY = 0;
		}

		if (dragStartCol >= 0 && dragStartCol != y) {

			final int diff = y - dragStartCol;

			offsetY += diff;

			// offsetY may go below zero only when enableOverscroll was called just before. The
			// negative amount is kept in clampedScrollX.
			if (allowOverscroll) {

				if (offsetY < 0)
					clampedScrollX = offsetY;
				else
					clampedScrollX = 0;
			}
			else {
				if (offsetY < 0)
					offsetY = 0;

				clampedScrollX = 0;
			}
		}

		// Overscroll is allowed for one call only.
		allowOverscroll = false;
		dragStartRow = x;
		dragStartCol = y;
	}

	/** @category Touch events */
	public final void resetTouchPosition() {
		dragStartRow = -1;
		dragStartCol = -1;
	}

	/** @category Scrollbars */
	@Override
	protected final void onScrollSettled() {

		super.onScrollSettled();

		// A negative overscroll shrinks toward zero as the offset recovers, and never grows here.
		if (clampedScrollX < 0 && offsetY > clampedScrollX) {

			if (offsetY < 0)
				clampedScrollX = offsetY;
			else
				clampedScrollX = 0;
		}

		if (clampedScrollY < 0 && offsetX > clampedScrollY) {

			if (offsetX < 0) {
				clampedScrollY = offsetX;
				return;
			}

			clampedScrollY = 0;
		}
	}

	/** @category Layout */
	@Override
	protected void onSizeChanged(final int w, final int h, final int ow, final int oh) {

		super.onSizeChanged(w, h, ow, oh);

		if (backBitmap == null && cacheBitmap == null) {

			int minSide = w;
			int maxSide = h;

			if (minSide >= maxSide) {
				minSide = h;
				maxSide = w;
			}

			// Sizes come from the shorter and longer side, so they are the same in either
			// orientation. For a 1080x1920 view: cache 1920x720 (two thirds of 1080), back
			// 384x270.
			try {
				cacheWidth = maxSide;
				cacheHeight = (minSide << 1) / 3;

				cacheBitmap = Bitmap.createBitmap(cacheWidth, cacheHeight, Bitmap.Config.ARGB_8888);
				cacheBitmap.setDensity(Bitmap.DENSITY_NONE);
				// Both bitmaps are created only when neither exists, so later size changes reuse
				// them at their first dimensions.
				cacheBitmap.eraseColor(16777215);

				cacheCanvas = new Canvas(cacheBitmap);

				backWidth = maxSide / 5;
				backHeight = minSide / 4;

				backBitmap = Bitmap.createBitmap(backWidth, backHeight, Bitmap.Config.ARGB_8888);
				backBitmap.setDensity(Bitmap.DENSITY_NONE);
				backBitmap.eraseColor(16777215);
				currentCanvas = new Canvas(backBitmap);
			} catch (Throwable ex) {
				// Any failure, out-of-memory included, leaves both caches null with zero sizes, so
				// drawing must work without them.
				backBitmap = null;
				currentCanvas = null;
				backWidth = 0;
				backHeight = 0;
				cacheBitmap = null;
				cacheCanvas = null;
				cacheWidth = 0;
				cacheHeight = 0;
			}
		}

		resetCache();
		trackTouchMovement();
		clampScroll();
		ensureSelectionVisible(h, w);
		invalidate();

		if (excelViewer != null) {
			try {

				// -1 asks for a delayed task with false, 1 with true, and 0 cancels any pending
				// one. In full screen it stays 0.
				int autoShow = 0;

				if (excelViewer != null && excelViewer.fullScreen == false) {
					final int toolbarHeight = excelViewer.measureToolbarHeight();
					final int heightMin = getHeightMin();

					if (excelViewer.isToolbarShown()) {
						if (h < heightMin)
							autoShow = -1;
					}
					else {
						if (toolbarHeight < (h - heightMin))
							autoShow = 1;
					}
				}

				if (autoShow < 0)
					excelViewer.scheduleDelayedTask(false);
				else if (autoShow > 0)
					excelViewer.scheduleDelayedTask(true);
				else
					excelViewer.cancelDelayedTask();

			} catch (Throwable ex) {
				return;
			}
		}

	}

}
