package com.dalnevia.office.excel.tableView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.View;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.tableData.ExcelFontsManager;
import com.dalnevia.office.excel.tableData.ExcelSheetData;
import com.dalnevia.office.excel.ui.CellEditor;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.ScrollPrompt;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.ui.controls.actions.ActionSource;
import com.dalnevia.office.util.Counter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.ax;

public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener, ShapeManager.ContentListener, ShapeManager.ContentObserver,
		ShapeManager.ContentCallback, ScrollBarHost.ViewListener, ActionSource.ActionListener, ax.a_2 {

	/**
	 * Carries the cell the scroll prompt was about, so both answers report it back.
	 */
	private final class ScrollCallback implements ScrollPrompt.ScrollListener {
		private int row;
		private int column;

		public ScrollCallback(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public final void onCancel() {
			TableView.this.onScrollPromptResult(false, row, column);
		}

		@Override
		public final void onConfirm() {
			TableView.this.onScrollPromptResult(true, row, column);
		}
	}

	public final class ShowKeysTask implements Runnable {

		@Override
		public final void run() {
			if (excelViewer == null)
				return;
			try {
				if (excelViewer.fullScreen)
					return;
				excelViewer.postUpdateLayout();

				excelViewer.viewSwitcher.setCompact(false);
				excelViewer.setControlsVisible(true);

				if (!excelViewer.numberKeysEnabled)
					return;

				NumberKeys nk = excelViewer.getNumberKeys();
				if (nk != null && nk.getVisibility() != View.VISIBLE)
					nk.setVisibility(View.VISIBLE);
			} catch (Throwable ignored) {
				;
			}
		}
	}

	public final class HideKeysTask implements Runnable {
		@Override
		public final void run() {
			if (excelViewer == null)
				return;
			try {
				if (excelViewer.fullScreen)
					return;

				excelViewer.viewSwitcher.setCompact(true);
				excelViewer.setControlsVisible(false);

				if (!excelViewer.autoCommit)
					excelViewer.onKeyboardHidden();

				if (!excelViewer.numberKeysEnabled)
					return;
				// The number keys are hidden only when the view has shrunk below its minimum
				// height.
				if (TableView.this.getHeight() >= TableView.this.getHeightMin())
					return;

				NumberKeys nk = excelViewer.getNumberKeys();
				if (nk != null && nk.getVisibility() != View.GONE)
					nk.setVisibility(View.GONE);
			} catch (Throwable ignored) {
				;
			}
		}
	}

	public final class ScrollFlags {
		public boolean visible = false;
		public boolean enabled = false;
	}

	protected final class RefreshTask extends TimerTask {
		@Override
		public final void run() {
			TableView.this.onTimerTick();
		}
	}

	protected static final class BorderStyle {
		protected RectF bounds = null;
		protected boolean drawLeft = true;
		protected boolean drawRight = true;
		protected boolean drawTop = true;
		protected boolean drawBottom = true;
	}

	protected static final class CellBounds {
		protected int startRow;
		protected int endRow;
		protected int left;
		protected int endCol;
		protected int anchorRow;
		protected int anchorCol;
	}

	public interface ViewCallbacks {
		DateFormat getDateFormat();

		void onSheetChanged(org.apache.poi.hssf.usermodel.o sheet);

		void onCellSelected(int row, int column);

		void onError(Throwable err);

		void onMessage(String msg);

		void onSheetSelected(int index);

		void onColumnChanged(int direction);

		void onZoomChanged(int delta);

		void onRefresh();

		void onClose();
	}

	public interface EditListener {
		void onNameChanged(String oldName, String newName);

		void onFlagChanged(String key, boolean value);

		void onModeChanged(boolean active);
	}

	public interface MessageListener {
		void onMessage(String msg);
	}

	protected static final class ScrollState {
		protected int column = 0;
		protected int row = 0;
		protected int count = 0;
		protected boolean dirty = false;
	}

	public static int SCROLL_MODE_NONE;
	public static int SCROLL_MODE_SINGLE = 1;
	public static int SCROLL_MODE_DOUBLE = 2;
	private static Rect scratchRect;
	public static boolean sTouchEnabled;
	int columnCount;
	public boolean mShiftToggled;
	private int anchorRow;
	private int anchorCol;
	protected Selection selection;
	private int columnOffset;
	private int headingColumnWidth;
	private int headingRowHeight;
	private ViewCallbacks viewCallbacks;
	private int lastPaddingLeft;
	private SparseArray<TableViewState> sheetStates;
	protected GridPainter gridPainter;
	protected UnitConverter metrics;
	protected ExcelViewer excelViewer;
	private boolean dragging = false;
	private boolean isReplacing = false;
	private RangeMover dragState = null;
	protected int defaultRowHeight = 24;
	public int scrollTargetX = 0;
	public int scrollTargetY = 0;
	protected TableSheet sheetModel = new DefaultCellStore();
	protected Paint gridPaint = null;
	protected int activeRow2 = -1;
	protected float zoomScale = -1.0f;
	int cachedMaxScrollX = -1;
	int activeColumn = -1;
	Counter rangeHelper = new Counter();
	int firstVisibleRow = 0;
	int firstVisibleCol = 0;
	private int headingScrollMode = 0;
	private int columnToResize = -2;
	private int hSplitIndex = -2;
	private int touchMode = 0;
	private int dragStartY = 0;
	private Counter cellHelper = new Counter();
	private Counter cellMetrics = new Counter();
	private float scaleFactor = 1.0f;
	private int dragStartRow2 = -1;
	private int dragStartCol2 = -1;
	private int dragEndRow = -1;
	private int autoScrollMode = 0;
	protected int defaultFontSize = 12;
	private boolean searchFlag = false;
	private boolean searchBusy = false;
	private boolean replaceFlag = false;
	private boolean replaceBusy = false;
	private MessageListener nameListener = null;
	private int activeRow = -1;
	private int activeCol = -1;
	private int lastHitRow = -1;
	private int lastColMax = -1;
	protected int colHeaderOffset = 0;
	protected int hoverCol = 0;
	protected int hitIndexX = 0;
	protected int headingRowOffset = 0;
	protected boolean editing = false;
	private boolean autoFit2 = true;
	public boolean autoFit = false;
	private int lastDrawnWidth = 0;
	private boolean activeCellVisible = true;
	protected HitRegions bitmapCache = new HitRegions(20);
	private boolean drawHeadings = false;
	private long lastDrawTime = 0;
	private int clipLeft = 0;
	private int clipTop = 0;
	private int clipRight = -1;
	private int clipBottom = -1;
	protected Rect visibleBounds = new Rect();
	private Rect dirtyRect = new Rect();
	private Rect markerRect = new Rect();
	protected ShapeManager shapeManager = null;
	public boolean isPrinting = false;
	private int headingPadding = 4;
	private int contextMenuType = 0;
	private int lastHandleX = -1;
	private int lastHandleY = -1;
	private int mLastTouchX = -1;
	private int mLastTouchY = -1;
	private boolean isEditing = false;
	private boolean isFormulaBar = false;
	private ScrollState activeSheetState = null;
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint = new Paint();
	private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private DashPathEffect dashEffect = null;
	private int dashSize = 5;
	private boolean headingResizePending = false;
	private boolean doubleTapPending = false;
	private boolean isSelecting = false;
	private boolean isMoving = false;
	protected ExcelFontsManager fontsManager = null;
	protected int cacheVersion = 0;
	protected int cellPadding = 0;
	protected int freezeX = 0;
	protected int freezeY = 0;
	protected PaneLayout paneLayout = null;
	protected Rect paneRect = new Rect();
	protected int dragStartRow = -1;
	protected int dragStartCol = -1;
	EditListener cellManagementListener = new EditListener() {
		@Override
		public final void onNameChanged(String oldRef, String newRef) {
		}

		@Override
		public final void onFlagChanged(String cellRef, boolean isFav) {
		}

		@Override
		public final void onModeChanged(boolean isEditMode) {
		}
	};
	public FormulaController activeEditor = null;
	private CellBounds cellBounds = new CellBounds();
	public TableOverlay activeMarker = null;
	boolean drawSelection = true;
	protected Rect visibleRect = new Rect();
	protected int zoomPercent = 75;
	boolean newApi = false;
	protected int[] rowOffsets = null;
	protected int[] columnOffsets = null;
	protected ax workbook = null;
	protected ScrollBarHost scrollBarHost = null;
	protected GestureDetector gestureDetector = null;
	int pendingScroll = 0;
	protected boolean dragging2 = false;
	private final int[] headingColors = { -1, 12566463 };
	private final int[] selectedHeadingColors = { -136501, 16710128 };
	public boolean drawingEnabled = false;
	private long flingStartTime = -1;
	private Timer refreshTimer = null;
	private int hoverColumn = -1;
	private int hoverRow = -1;
	public Bitmap cacheBitmap = null;
	public Canvas cacheCanvas = null;
	public int cacheWidth = 0;
	public int cacheHeight = 0;
	public Bitmap backBitmap = null;
	public Canvas backCanvas = null;
	public int backWidth = 0;
	public int backHeight = 0;
	public Rect cacheRect = new Rect();
	public Rect backRect = new Rect();
	private Rect tmpRect = new Rect();
	private Path arrowPath = new Path();
	private float dotRadius = 7.0f;
	private float handleStrokeWidth = 2.0f;
	private float activeStrokeWidth = 2.0f;
	private float outlineStroke = 3.0f;
	private float crossStroke = 2.0f;
	private float handleSize = 7.5f;
	private int commentMarkSideCache = -1;
	public int frozenColumns = 0;
	private int clampedScrollX = 0;
	private int clampedScrollY = 0;
	private boolean isSplit = false;
	public int[] mScrollTarget = new int[2];
	private TextBoxEditManager textBoxEditManager = null;
	private boolean circleInvalid = false;
	private org.apache.poi.hssf.usermodel.h drawingPatriarch = null;
	public boolean editing2 = false;
	private Rect selectionRect = new Rect();
	private ArrayList<BorderStyle> ovalMarkers = new ArrayList<BorderStyle>();
	private ArrayList<ExcelSheetData.CellComment> commentList = new ArrayList<ExcelSheetData.CellComment>();
	private Paint circlePaint = null;
	private float arrowStroke = 2.0f;
	private Path arrowPath2 = new Path();
	public boolean absoluteRefs = true;
	public boolean fullRedraw = true;
	public boolean showZeros = false;
	protected CellEditor cellEditor = null;
	protected DragSession dragSession = null;
	private ScrollController deviceScroll = null;
	private PictureHelper pictureHelper = null;

	public TableView(Context context) {
		super(context);
		VersionCompatibilityUtils.getInstance().prepareView(this);
		initView(context);

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}

	public TableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		VersionCompatibilityUtils.getInstance().prepareView(this);
		initView(context);

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}

	public void initGestureDetector(Context context) {
		gestureDetector = new GestureDetector(context, this);
		gestureDetector.setOnDoubleTapListener(this);
	}

	private void initView(Context context) {

		initGestureDetector(context);

		scrollBarHost = new ScrollBarHost();
		scrollBarHost.listener = this;

		rowOffsets = null;
		columnOffsets = null;
		setDrawingCacheEnabled(true);
		metrics = new UnitConverter(context);
		metrics.setZoom(zoomPercent);
		bitmapCache.setConverter(metrics);
		int cacheCapacity = metrics.toPixels(30, 100);
		bitmapCache.setSize(cacheCapacity);
		gridPainter = new DefaultGridPainter(metrics);

		setFocusable(true);
		setBackgroundColor(Color.WHITE);

		selection = new Selection();
		workbook = null;

		// Default font size and row height are scaled from dp by the density given by
		// setToDefaults.
		DisplayMetrics dm = new DisplayMetrics();
		dm.setToDefaults();
		defaultFontSize = (int) ((float) defaultFontSize * dm.density);
		defaultRowHeight = (int) ((float) defaultRowHeight * dm.density);
		scaleFactor = dm.density;

		newApi = VersionCompatibilityUtils.hasNewApi();

		scratchRect = new Rect();

		applyDrawParams(new DrawParams());

		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2.0f);

		// Dashes are dashSize long with gaps twice as long.
		dashSize = (int) (metrics.toPixels(6.1023f, 80) / 2.0f);
		dashEffect = new DashPathEffect(new float[] { dashSize, dashSize * 2 }, 0.0f);

		// Stroke widths and handle sizes go through metrics.scale so they follow the converter's
		// scale.
		dotRadius = metrics.scale(7.0f);
		handleStrokeWidth = metrics.scale(2.0f);
		activeStrokeWidth = metrics.scale(2.0f);
		outlineStroke = metrics.scale(3.0f);
		crossStroke = metrics.scale(2.0f);
		handleSize = metrics.scale(7.5f);
		arrowStroke = metrics.scale(2.0f);
	}

	/**
	 * The fonts manager is created once and kept across later calls.
	 */
	public final void setActivity(ExcelViewer excel2) {
		this.excelViewer = excel2;
		if (this.fontsManager == null) {
			fontsManager = new ExcelFontsManager();
		}
	}

	/**
	 * The search and replace flags are synchronized so that changes made on one thread are seen on
	 * another.
	 */
	public synchronized void setSearchFlag(boolean flag) {
		this.searchFlag = flag;
	}

	public final synchronized boolean isSearchFlag() {
		return this.searchFlag;
	}

	public final synchronized boolean isSearchBusy() {
		return this.searchBusy;
	}

	public synchronized void setReplaceFlag(boolean flag) {
		this.replaceFlag = flag;
	}

	public final synchronized boolean isReplaceFlag() {
		return this.replaceFlag;
	}

	public final synchronized boolean isReplaceBusy() {
		return this.replaceBusy;
	}

	/**
	 * Switches the view to sheet `index` of wb. The order matters: the old sheet's state is read
	 * first, then the model is swapped, shapes are attached, and offsets are rebuilt before the
	 * scroll target is computed from them.
	 */
	public void loadSheet(int index, ax wb) {
		if (excelViewer == null)
			return;
		boolean suppressNotify = false;
		// Any auto-fill in progress must end before the old sheet model is replaced.
		finishAutoFill(false);
		org.apache.poi.hssf.usermodel.aq sheet = wb.f(index);
		ExcelSheetData newSheetModel = new ExcelSheetData(excelViewer, sheet);
		newSheetModel.setFontsManager(fontsManager);

		if (excelViewer != null) {
			// Called while sheetModel still refers to the previous sheet.
			getTableViewState();
			this.sheetModel = newSheetModel;
			TableViewState state = null;

			this.shapeManager = null;

			// Only the current workbook keeps a back-reference to this view. Saved per-sheet
			// states belong to the previous workbook and are dropped.
			if (this.workbook != wb) {
				if (this.workbook != null)
					this.workbook.u = null;
				this.workbook = wb;
				if (this.workbook != null)
					this.workbook.u = this;

				if (this.sheetStates != null)
					this.sheetStates.clear();
			}

			this.shapeManager = newSheetModel.getShapeManager();
			if (this.shapeManager != null) {
				this.shapeManager.setActive(false);
				this.shapeManager.contentListener = this;
				this.shapeManager.contentObserver = this;
				this.shapeManager.contentCallback = this;

				FileOpenActivity act = (excelViewer != null) ? excelViewer.activity : null;
				// The workbook must be set before this point, because its field is read when
				// shapes are attached.
				this.shapeManager.attach(act, this, this.workbook.o);
				this.shapeManager.scanShapes();
				this.shapeManager.loadDrawing(this.workbook, getActiveSheetIdx());
			}

			resetCache();

			if (!isFunctionEditInfoSaved()) {
				if (sheetStates != null) {
					int activeSheetIdx = getActiveSheetIdx();
					state = sheetStates.get(activeSheetIdx);
				}
				// With no saved state the view goes back to A1 at the top-left, and zoom is reset
				// to 75%.
				if (state == null) {
					selectCell(0, 0);
					viewScrollX = 0;
					viewScrollY = 0;
					scrollTargetX = 0;
					scrollTargetY = 0;

					if (zoomPercent != 75) {
						zoomPercent = 75;
						metrics.setZoom(zoomPercent);
					}
				} else
					restoreViewState(state);
			}

			if (excelViewer != null) {
				excelViewer.onSheetLoaded();
				suppressNotify = excelViewer.isCellChangeSuppressed();
			}

			postInvalidate();
			// Offsets must exist before scrollToActiveCell, which reads row and column offsets.
			rebuildRowOffsets();
			rebuildColumnOffsets();
			scrollToActiveCell();

			// The cell-change notice is skipped when the viewer reports that changes are
			// suppressed.
			if (!suppressNotify)
				notifyCellChanged();
		}
		// Runs even when no viewer is set and the sheet was not loaded.
		if (viewCallbacks != null)
			viewCallbacks.onSheetSelected(index);
	}

	/**
	 * Loads a sheet without a viewer check, saved view state or callbacks. The view always starts
	 * at A1.
	 */
	public final void loadSheetQuick(int sheetIdx, ax wb) {
		org.apache.poi.hssf.usermodel.aq newSheet = wb.f(sheetIdx);
		ExcelSheetData newSheetModel = new ExcelSheetData(excelViewer, newSheet);

		newSheetModel.setFontsManager(fontsManager);

		this.sheetModel = newSheetModel;
		this.sheetModel.setFontsManager(fontsManager);

		this.shapeManager = null;
		if (this.workbook != wb) {
			if (this.workbook != null)
				this.workbook.u = null;
			this.workbook = wb;
			if (this.workbook != null)
				this.workbook.u = this;
		}

		this.shapeManager = newSheetModel.getShapeManager();
		try {
			if (this.shapeManager != null) {
				this.shapeManager.attach(excelViewer.activity, this, this.workbook.o);
				this.shapeManager.scanShapes();
				this.shapeManager.loadDrawing(this.workbook, getActiveSheetIdx());
			}
		} catch (Throwable ignored) {
			this.shapeManager = null;
		}

		resetCache();

		selectCell(0, 0);
		viewScrollX = 0;
		viewScrollY = 0;
		scrollTargetX = 0;
		scrollTargetY = 0;

		rebuildRowOffsets();
		rebuildColumnOffsets();
		scrollToActiveCell();
	}

	/**
	 * Re-attaches this view as listener to the shape manager of the current model. The workbook
	 * must be non-null when a shape manager exists.
	 */
	public final void refreshRenderer() {
		this.shapeManager = sheetModel.getShapeManager();
		if (this.shapeManager != null) {
			this.shapeManager.contentListener = this;
			this.shapeManager.contentObserver = this;
			this.shapeManager.contentCallback = this;

			FileOpenActivity act = (excelViewer != null) ? excelViewer.activity : null;
			this.shapeManager.attach(act, this, this.workbook.o);
		}
	}

	/**
	 * Returns 0 when no workbook is loaded.
	 */
	public int getActiveSheetIdx() {
		if (workbook == null)
			return 0;
		return workbook.a(sheetModel.getSheet());
	}

	public org.apache.poi.hssf.usermodel.aq getActiveSheet() {
		return sheetModel.getSheet();
	}

	/**
	 * Computes the scroll target that centers the active cell in the body area.
	 */
	private void scrollToActiveCell() {
		if (sheetModel == null)
			return;

		if (!sheetModel.hasActiveCell())
			return;

		int left = this.viewScrollX;
		int top = this.viewScrollY;
		int bottomRow = getBottomRow(new Rect(left, top, getWidth() + left, getHeight() + top));
		// Heading sizes are taken away so the cell is centered in the body area, not the whole
		// view.
		final int headerHeightPx = getHeadingRowHeightInPixels();
		final int headerBoundPx = computeHeadingColumnWidth(bottomRow);

		final int activeRowIdx = sheetModel.getActiveRow();
		final int activeColIdx = sheetModel.getActiveColumn();
		final int screenW = getWidth();
		final int screenH = getHeight();

		scrollTargetX = 0;
		scrollTargetY = 0;

		// Row 0 and column 0 keep a target of 0, because they are already at the origin.
		if (activeRowIdx > 0) {
			// For example, a row offset of 1000, a view height of 600 and a heading height of 40
			// give 1000 - 280 = 720.
			scrollTargetY = getRowOffset(activeRowIdx) - (screenH - headerHeightPx) / 2;
			if (scrollTargetY < 0) {
				scrollTargetY = 0;
			}
		}

		if (activeColIdx > 0) {
			scrollTargetX = getColumnOffset(activeColIdx) - (screenW - headerBoundPx) / 2;
			if (scrollTargetX < 0) {
				scrollTargetX = 0;
			}
		}
	}

	/**
	 * Builds the pixel start of every row up to the last used one. The result is null when there
	 * is no model, no rows, or any error, so callers must handle null.
	 */
	protected final void rebuildRowOffsets() {
		try {
			updateFilterLayout();

			if (drawingEnabled && excelViewer != null && excelViewer.headersObserver != null) {
				excelViewer.headersObserver.onRowsReset();
			}

			rowOffsets = null;
			if (sheetModel == null)
				return;

			final int totalRows = sheetModel.getLastRow() + 1;
			if (totalRows <= 0)
				return;

			rowOffsets = new int[totalRows];

			int accumulatedY = 0;
			for (int rowIdx = 0; rowIdx < totalRows; rowIdx++) {
				rowOffsets[rowIdx] = accumulatedY;
				int rowHeightPx = computeRowPixels(rowIdx);
				if (rowHeightPx > 0) {
					// One extra pixel per visible row leaves room for the grid line. Zero-height
					// rows add nothing, so heights 20,0,30 give offsets 0,21,21.
					rowHeightPx++;
					accumulatedY += rowHeightPx;
				}
			}
		} catch (Throwable ignored) {
			rowOffsets = null;
		}
	}

	protected final void rebuildColumnOffsets() {
		try {
			updateFilterLayout();

			if (drawingEnabled && excelViewer != null && excelViewer.headersObserver != null) {
				excelViewer.headersObserver.onColumnsReset();
			}

			columnOffsets = null;
			if (sheetModel == null)
				return;

			// The array covers at least maxColumn+1 columns, so it can be longer than the last
			// used column. For example, lastColumn=3 and maxColumn=5 give 7 entries.
			int requiredSize = sheetModel.getLastColumn() + 1;
			final int extendedSize = sheetModel.getMaxColumn() + 2;
			if (extendedSize > requiredSize)
				requiredSize = extendedSize;

			// A failed rebuild leaves columnOffsets null rather than half filled.
			if (requiredSize <= 0)
				return;

			columnOffsets = new int[requiredSize];

			int offset = 0;
			for (int colIdx = 0; colIdx < requiredSize; colIdx++) {
				columnOffsets[colIdx] = offset;
				int colWidthPx = computeColumnPixels(colIdx);
				if (colWidthPx > 0) {
					colWidthPx++;
					offset += colWidthPx;
				}
			}
		} catch (Throwable ignored) {
			columnOffsets = null;
		}
	}

	/**
	 * Moves the start of every row after rowIndex by delta. The start of rowIndex itself stays the
	 * same.
	 */
	private void shiftRowOffsets(int rowIndex, int delta) {
		if (rowOffsets == null)
			return;
		int totalRows = sheetModel.getLastRow();
		if (totalRows <= 0)
			totalRows = 0;
		if (totalRows != rowOffsets.length) {
			// Array size mismatch: rebuild.
			rebuildRowOffsets();
			return;
		}
		for (int offsetIndex = rowIndex + 1; offsetIndex < totalRows; offsetIndex++) {
			rowOffsets[offsetIndex] += delta;
		}
	}

	/**
	 * The size must match rebuildColumnOffsets exactly. Otherwise the array is rebuilt instead of
	 * shifted.
	 */
	private void shiftColumnOffsets(int colIndex, int delta) {
		if (columnOffsets == null)
			return;
		int requiredSize = sheetModel.getLastColumn() + 1;
		final int extendedSize = sheetModel.getMaxColumn() + 2;
		if (extendedSize > requiredSize)
			requiredSize = extendedSize;
		if (requiredSize <= 0)
			requiredSize = 0;
		if (requiredSize != columnOffsets.length) {
			// Array size mismatch: rebuild.
			rebuildColumnOffsets();
			return;
		}
		// Only columns after colIndex move, because a width change does not move that column's own
		// left edge.
		for (int offsetIndex = colIndex + 1; offsetIndex < requiredSize; offsetIndex++) {
			columnOffsets[offsetIndex] += delta;
		}
	}

	/**
	 * Finds the row whose pixel span contains targetY. It relies on rowOffsets being
	 * non-decreasing and non-empty. A hidden row has the same start as the row after it.
	 */
	private int findRowAt(int targetY) {
		int high = rowOffsets.length - 1;
		int highValue = rowOffsets[high];

		// Past the cached offsets: estimate with the default row height, then walk forward.
		if (highValue < targetY) {
			int step = getDefaultRowHeightInPixels() + 1;
			int estimatedExtra = (targetY - highValue) / step;
			int estimatedRow = high + estimatedExtra;
			int estimatedY = highValue + estimatedExtra * step;

			while (estimatedY < targetY) {
				int rowHeightPx = computeRowPixels(estimatedRow);
				if (rowHeightPx > 0) {
					rowHeightPx++;
					estimatedY += rowHeightPx;
				}
				estimatedRow++;
			}
			// The loop stops one row past the one containing targetY, so step back.
			estimatedRow--;
			return estimatedRow;
		}

		int low = 0;
		int mid;
		int midValue;
		do {
			mid = (high + low) >> 1;
			midValue = rowOffsets[mid];
			if (midValue == targetY) {
				break;
			}
			if (midValue > targetY) {
				high = mid;
			} else {
				low = mid;
			}
			// Once high and low are adjacent, pick high only if its start is at or before targetY.
			// Otherwise targetY lies inside row low.
			if (high - low < 2) {
				if (rowOffsets[high] > targetY) {
					mid = low;
				} else {
					mid = high;
				}
				midValue = rowOffsets[mid];
				break;
			}
		} while (high > low);

		// Skip following rows that start at the same offset (hidden rows).
		int next = mid + 1;
		while (true) {
			int found = mid;
			mid = next;
			if (mid >= rowOffsets.length || rowOffsets[mid] != midValue) {
				return found;
			}
			next = mid + 1;
		}
	}

	/**
	 * Same lookup as findRowAt. When outStart is non-null, it also receives the pixel start of the
	 * returned row.
	 */
	private int findRowAtPosition(int targetY, Counter outStart) {
		int high = rowOffsets.length - 1;
		int highValue = rowOffsets[high];

		// Past the cached offsets: estimate with the default row height, then walk forward.
		if (highValue < targetY) {
			int step = getDefaultRowHeightInPixels() + 1;
			int estimatedExtra = (targetY - highValue) / step;
			int estimatedRow = high + estimatedExtra;
			int estimatedY = highValue + estimatedExtra * step;
			int prevY = estimatedY;
			int nextY;
			for (; estimatedY < targetY; estimatedY = nextY) {
				int rowHeightPx = computeRowPixels(estimatedRow);
				if (rowHeightPx > 0) {
					rowHeightPx++;
					nextY = rowHeightPx + estimatedY;
				} else {
					nextY = estimatedY;
				}
				estimatedRow++;
				// prevY trails estimatedY by one step, so after the loop it holds the start of the
				// row returned below.
				prevY = estimatedY;
			}
			if (outStart != null)
				outStart.value = prevY;
			estimatedRow--;
			return estimatedRow;
		}

		int low = 0;
		int midValue;
		while (true) {
			int mid = (high + low) >> 1;
			midValue = rowOffsets[mid];
			if (midValue != targetY) {
				if (midValue > targetY) {
					high = mid;
				} else {
					low = mid;
				}
				if (high - low < 2) {
					if (rowOffsets[high] > targetY) {
						midValue = rowOffsets[low];
						high = low;
						break;
					}
					midValue = rowOffsets[high];
					break;
				}
				if (high > low) {
					continue;
				}
			}
			// An exact hit on a row start, or a collapsed range, ends the search at mid.
			high = mid;
			break;
		}

		if (outStart != null) {
			outStart.value = midValue;
		}

		// Skip following rows that start at the same offset (hidden rows).
		int next = high + 1;
		while (true) {
			int found = high;
			high = next;
			if (high >= rowOffsets.length || rowOffsets[high] != midValue) {
				return found;
			}
			next = high + 1;
		}
	}

	/**
	 * Column version of findRowAt. It uses the default column width when extrapolating past the
	 * cached offsets.
	 */
	private int findColumnAt(int targetX) {
		int high = columnOffsets.length - 1;
		int highValue = columnOffsets[high];

		// Past the cached offsets: estimate with the default column width, then walk forward.
		if (highValue < targetX) {
			int step = getDefaultColWidthInPixels() + 1;
			int estimatedExtra = (targetX - highValue) / step;
			int estimatedCol = high + estimatedExtra;
			int estimatedX = highValue + estimatedExtra * step;

			while (estimatedX < targetX) {
				int colWidthPx = computeColumnPixels(estimatedCol);
				if (colWidthPx > 0) {
					colWidthPx++;
					estimatedX += colWidthPx;
				}
				estimatedCol++;
			}
			// A target at or before offset 0 must not step back to column -1.
			if (estimatedCol <= 0) {
				return estimatedCol;
			}
			estimatedCol--;
			return estimatedCol;
		}

		int low = 0;
		while (true) {
			int mid = (high + low) >> 1;
			int midValue = columnOffsets[mid];
			if (midValue != targetX) {
				if (midValue > targetX) {
					high = mid;
				} else {
					low = mid;
				}
				if (high - low < 2) {
					if (columnOffsets[high] > targetX) {
						high = low;
					}
					break;
				}
				if (high > low) {
					continue;
				}
			}
			high = mid;
			break;
		}

		// Skip following columns that start at the same offset (hidden columns).
		int next = high + 1;
		// Hidden columns share their start with the next column, so the run of equal offsets is
		// skipped just as for rows.
		int edgeValue = columnOffsets[high];
		while (true) {
			int found = high;
			high = next;
			if (high >= columnOffsets.length || columnOffsets[high] != edgeValue) {
				return found;
			}
			next = high + 1;
		}
	}
}
