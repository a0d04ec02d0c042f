package com.dalnevia.office.excel.tableView;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.tworowsmenu.TwoRowMenuHelper;
import com.dalnevia.office.clipboard.SharedClipboard;
import com.dalnevia.office.clipboard.ClipboardReader;
import com.dalnevia.office.clipboard.ClipboardUtils;
import com.dalnevia.office.excel.ExcelFlags;
import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.ZoomLabel;
import com.dalnevia.office.excel.clipboard.ClipboardBridge;
import com.dalnevia.office.excel.clipboard.clipboard;
import com.dalnevia.office.excel.commands.AddConditionalFormattingZoneWithRuleCommand;
import com.dalnevia.office.excel.commands.AddDataValidationCommand;
import com.dalnevia.office.excel.commands.AddNameCommand;
import com.dalnevia.office.excel.commands.AddRangeProtectionCommand;
import com.dalnevia.office.excel.commands.AddTableCommand;
import com.dalnevia.office.excel.commands.AutoFillCommand;
import com.dalnevia.office.excel.commands.AutoFitColsCommand;
import com.dalnevia.office.excel.commands.AutoSumCommand;
import com.dalnevia.office.excel.commands.ChangeTotalRowCommand;
import com.dalnevia.office.excel.commands.ClearConditionalFormattingCommand;
import com.dalnevia.office.excel.commands.DeleteChartShapeCommand;
import com.dalnevia.office.excel.commands.DeleteImageCommand;
import com.dalnevia.office.excel.commands.DeleteTextBoxCommand;
import com.dalnevia.office.excel.commands.EditNameCommand;
import com.dalnevia.office.excel.commands.EditRangeProtectionCommand;
import com.dalnevia.office.excel.commands.EditTableCommand;
import com.dalnevia.office.excel.commands.EditTextBoxCommand;
import com.dalnevia.office.excel.commands.FormatCellsCommand;
import com.dalnevia.office.excel.commands.GridlinesCommand;
import com.dalnevia.office.excel.commands.HideGridlinesCommand;
import com.dalnevia.office.excel.commands.InsertCellsCommand;
import com.dalnevia.office.excel.commands.InsertTextBoxCommand;
import com.dalnevia.office.excel.commands.MergeSplitCellsCommand;
import com.dalnevia.office.excel.commands.ProtectSheetCommand;
import com.dalnevia.office.excel.commands.ProtectWorkbookCommand;
import com.dalnevia.office.excel.commands.RemoveConditionalFormattingZoneCommand;
import com.dalnevia.office.excel.commands.RemoveNameCommand;
import com.dalnevia.office.excel.commands.RemoveRangeProtectionCommand;
import com.dalnevia.office.excel.commands.RemoveTableCommand;
import com.dalnevia.office.excel.commands.ResetImageCommand;
import com.dalnevia.office.excel.commands.SaveViewStateCommand;
import com.dalnevia.office.excel.commands.SetColumnFilterCommand;
import com.dalnevia.office.excel.commands.SetFilterCommand;
import com.dalnevia.office.excel.commands.ShapeTransformCommand;
import com.dalnevia.office.excel.commands.ShowGridlinesCommand;
import com.dalnevia.office.excel.commands.Sort2Command;
import com.dalnevia.office.excel.commands.SyncCommand;
import com.dalnevia.office.excel.commands.TextBoxColorCommand;
import com.dalnevia.office.excel.commands.TextBoxVAlignCommand;
import com.dalnevia.office.excel.commands.UnlockRangeCommand;
import com.dalnevia.office.excel.commands.UnprotectSheetCommand;
import com.dalnevia.office.excel.commands.UnprotectWorkbookCommand;
import com.dalnevia.office.excel.formattedText.FormattedText;
import com.dalnevia.office.excel.formattedText.FormattedTextBuilder;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.drawing.ChartShape;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.PictureShape;
import com.dalnevia.office.excel.drawing.ImageDimensions;
import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.TextBoxShape;
import com.dalnevia.office.excel.tableData.CellPositions;
import com.dalnevia.office.excel.tableData.ExcelFontsManager;
import com.dalnevia.office.excel.tableData.ExcelSheetData;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.CellEditor;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.PopupBarController;

import com.dalnevia.office.excel.ui.SheetProtectionOptions;
import com.dalnevia.office.excel.ui.SheetTab;
import com.dalnevia.office.excel.ui.ValidationAlert;
import com.dalnevia.office.excel.ui.WorkbookProtectionOptions;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.ui.BaseScrollView;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.ScrollBarHost;
import com.dalnevia.office.scroll.DeviceScrollController;
import com.dalnevia.office.scroll.ScrollbarController;
import com.dalnevia.office.util.Counter;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.util.ValueFormatter;
import com.dalnevia.provider.EntryUriProvider;
import com.fenlerel.KeyShortcuts;
import com.fenlerel.android.AppContext;
import com.fenlerel.tasks.TaskThread;
import com.fenlerel.util.ActivityUtils;
import org.apache.poi.hssf.formats.DefaultDateFormatUtil;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.aggregates.RowRecordsAggregate;
import org.apache.poi.hssf.record.aggregates.ValueRecordsAggregate;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.AutoFilter;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.StyleReader;
import org.apache.poi.hssf.usermodel.Table;
import org.apache.poi.hssf.usermodel.WorkbookTables;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HashBytes;
import org.apache.poi.hssf.usermodel.SheetProtection;
import org.apache.poi.hssf.usermodel.HSSFChart;
import org.apache.poi.poifs.POIFSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class TableView extends BaseScrollView implements GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener, DrawingManager.ContentListener, DrawingManager.ContentObserver,
		DrawingManager.ContentCallback, DrawingManager.SheetView, ScrollBarHost.ViewListener, HSSFWorkbook.ViewListener {

	private final class ScrollCallback
		implements ValidationAlert.ScrollListener
	{

		private int row;
		private int column;

		public ScrollCallback(int i, int j)
		{
			row = i;
			column = j;
		}

		@Override
		public final void applyRange()
		{
			scrollToCell(false, row, column);
		}

		@Override
		public final void applyRangeAll()
		{
			scrollToCell(true, row, column);
		}
	}

	/**
	 * Enters keypad mode and shows the edit bar, and also the number keys when they are enabled.
	 * It does nothing in full-screen mode or without a viewer, and any failure is swallowed.
	 */
	public final class ShowKeysTask implements Runnable {
		@Override
		public final void run() {

			if (excelViewer == null) {
				return;
			}
			try {
				if (excelViewer.fullScreen) {
					return;
				}
				// The layout update is posted before the edit bar is shown.
				excelViewer.postUpdateLayout();
				excelViewer.editBar.setHidden(false);

				excelViewer.setKeypadMode(true);
				if (!excelViewer.numberKeysEnabled) {
					return;
				}

				NumberKeys numberKeys = excelViewer.getNumberKeys();
				if ((numberKeys != null) && (numberKeys.getVisibility() != View.VISIBLE)) {
					numberKeys.setVisibility(View.VISIBLE);
				}
				return;

			} catch (Throwable ignore) {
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
				// In full screen nothing is updated.
				if (excelViewer.fullScreen) {
					return;
				}
				excelViewer.editBar.update(true);
				excelViewer.updateInputMode(false);
				if (!excelViewer.autoCommit) {
					excelViewer.refreshMenus();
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

	public final class ScrollFlags
	{

		public boolean enabled;
		public boolean visible;

		public ScrollFlags()
		{
			enabled = false;
			visible = false;
		}
	}

	protected final class RefreshTask extends TimerTask
	{

		@Override
		public final void run()
		{
			autoSizeHeadings();
		}
	}

	protected static final class BorderStyle
	{

		protected RectF bounds;
		protected boolean drawTop;
		protected boolean drawLeft;
		protected boolean drawRight;
		protected boolean drawBottom;

		protected BorderStyle()
		{
			bounds = null;
			drawTop = true;
			drawLeft = true;
			drawRight = true;
			drawBottom = true;
		}
	}

	/** The selection's place on screen: top/left of its first cell, bottom/right of the top/left of its last, and the last cell's height/width. */
	protected static final class CellBounds
	{
		protected int top;
		protected int bottom;
		protected int height;
		protected int left;
		protected int right;
		protected int width;
	}

	/** Hears that the row or the column headings were made again. */
	public interface HeadersObserver {
		void onRowsReset();

		void onColumnsReset();
	}

	public static interface ViewCallbacks
	{

		public abstract DateFormat getDateFormat();

		public abstract void onSheetChanged(org.apache.poi.hssf.usermodel.HSSFChart o);

		public abstract void onCellSelected(int i, int j);

		public abstract void onError(Throwable throwable);

		public abstract void onMessage(String s);

		public abstract void onColumnChanged(int i);

		public abstract void onZoomChanged(int i);

		public abstract void onRowChanged(int i);

		public abstract void onClose();

		public abstract void onRefresh();

		void setCurrentSheet(int index);
	}

	public static interface EditListener
	{

		public abstract void onNameChanged(String s, String s1);
		public abstract void onFlagChanged(String s, boolean flag);
		public abstract void onModeChanged(boolean flag);
	}

	public static interface MessageListener
	{

		public abstract void onMessage(String s);}

	protected static final class ScrollState
	{

		protected int row;
		protected int column;
		protected int count;
		protected boolean dirty;

		protected ScrollState()
		{
			row = 0;
			column = 0;
			count = 0;
			dirty = false;
		}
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
	protected TableSheet sheetModel = new TableSheet();
	protected Paint gridPaint = null;
	protected int activeRow2 = -1;
	protected float cachedCharWidth = -1.0f;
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
	private com.dalnevia.office.excel.ui.RangeSelector.Listener nameListener = null;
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
	protected DrawingManager shapeManager = null;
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

	protected Rect					cellBounds						= new Rect();
	public TableOverlay activeMarker = null;
	boolean drawSelection = true;
	protected Rect visibleRect = new Rect();
	protected int zoomPercent = 75;
	boolean newApi = false;
	protected int[] rowOffsets = null;
	protected int[] columnOffsets = null;
	protected HSSFWorkbook workbook = null;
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
	private org.apache.poi.hssf.usermodel.DataValidations drawingPatriarch = null;
	public boolean editing2 = false;
	private Rect selectionRect = new Rect();
	private ArrayList<BorderStyle> ovalMarkers = new ArrayList<BorderStyle>();
	private ArrayList<CellPositions.Entry> commentList = new ArrayList<CellPositions.Entry>();
	private Paint circlePaint = null;
	private float arrowStroke = 2.0f;
	private Path arrowPath2 = new Path();
	public boolean absoluteRefs = true;
	public boolean fullRedraw = true;
	public boolean showZeros = false;
	protected CellEditor cellEditor = null;
	protected DragSession dragSession = null;
	private DeviceScrollController deviceScroll = null;
	private ScrollbarController pictureHelper = null;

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
		gridPainter = new GridPainter(metrics);
		renderer = new TableRenderer();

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

		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2.0f);

		// Dashes are dashSize long with gaps twice as long.
		dashSize = (int) (metrics.pointsToPixels(6.1023f, 80) / 2.0f);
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
	public void loadSheet(int index, HSSFWorkbook wb) {
		if (excelViewer == null)
			return;
		boolean suppressNotify = false;
		// Any auto-fill in progress must end before the old sheet model is replaced.
		finishAutoFill(false);
		org.apache.poi.hssf.usermodel.HSSFSheet sheet = wb.f(index);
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

			clearMetricCaches();

			if (!isFunctionEditInfoSaved()) {
				if (sheetStates != null) {
					int activeSheetIdx = getActiveSheetIdx();
					state = sheetStates.get(activeSheetIdx);
				}
				// With no saved state the view goes back to A1 at the top-left, and zoom is reset
				// to 75%.
				if (state == null) {
					selectCell(0, 0);
					mScrollX = 0;
					mScrollY = 0;
					scrollTargetX = 0;
					scrollTargetY = 0;

					if (zoomPercent != 75) {
						zoomPercent = 75;
						metrics.setZoom(zoomPercent);
					}
				} else
					a(state);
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
		if (errorListener != null)
			errorListener.setCurrentSheet(index);
	}

	/**
	 * Loads a sheet without a viewer check, saved view state or callbacks. The view always starts
	 * at A1.
	 */
	public final void loadSheetQuick(int sheetIdx, HSSFWorkbook wb) {
		org.apache.poi.hssf.usermodel.HSSFSheet newSheet = wb.f(sheetIdx);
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

		clearMetricCaches();

		selectCell(0, 0);
		mScrollX = 0;
		mScrollY = 0;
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

	public org.apache.poi.hssf.usermodel.HSSFSheet getActiveSheet() {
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

		int left = this.mScrollX;
		int top = this.mScrollY;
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
	public final void rebuildRowOffsets() {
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

	/** horizontal scroll position in pixels */
	public int scrollX = 0;

	/** vertical scroll position in pixels */
	public int scrollY = 0;


	protected boolean isDragging = false;

	private boolean needsScroll = false;

	// --- Content manager ---
	private int arrowSize = 5;

	/**
	 * Returns the column whose left edge is at or before the given pixel offset and stores that edge in
	 * {@code cellHelper}. Offsets past the cached edges are walked with the default column width.
	 */
	private int findColumnAt(int x, Counter cellHelper) {
		// columnEdges holds ascending left-edge pixel offsets, one per cached column. It must be
		// non-null and non-empty here, because its last entry is read directly.
		int high = this.columnEdges.length - 1;
		int lastEdge = this.columnEdges[high];
		if (lastEdge < x) {
			// Past the cache, whole default-width steps are skipped at once, with one extra pixel
			// per column for the grid line. Example: default width 64 gives a step of 65. With x
			// 200 beyond the last edge, 3 columns and 195 pixels are skipped, and the loop walks
			// the rest using real widths.
			int step = getDefaultColWidthInPixels() + 1;
			int skipped = (x - lastEdge) / step;
			int column = high + skipped;
			int edge = lastEdge + skipped * step;
			int columnStart = edge;
			int next;
			for (; edge < x; edge = next) {
				int width = computeColumnPixels(column);
				// A zero-width (hidden) column adds no pixels and no grid line, so the edge stays
				// put while the column index advances.
				if (width > 0) {
					width++;
					next = width + edge;
				} else {
					next = edge;
				}
				column++;
				// This records the left edge of the column just walked. The loop exits once the
				// next edge reaches x, and column - 1 is that walked column.
				columnStart = edge;
			}
			if (cellHelper != null) {
				cellHelper.value = columnStart;
			}
			// A result of zero or less is returned unchanged, so the result is never decremented
			// below zero here.
			if (column <= 0) {
				return column;
			}
			column--;
			return column;
		}
		int low = 0;
		int edge;
		while (true) {
			// Binary search for the last cached edge at or below x. It works because the branch
			// above guarantees columnEdges[high] >= x.
			int mid = high + low >> 1;
			edge = this.columnEdges[mid];
			if (edge != x) {
				if (edge > x) {
					high = mid;
				} else {
					low = mid;
				}
				// When the window closes to adjacent entries, low is taken unless the high edge is
				// itself at or below x.
				if (high - low < 2) {
					if (this.columnEdges[high] > x) {
						edge = this.columnEdges[low];
						high = low;
						break;
					}
					edge = this.columnEdges[high];
					break;
				}
				if (high > low) {
					continue;
				}
			}
			// This is reached on an exact hit: the column starting exactly at x is mid.
			high = mid;
			break;
		}
		if (cellHelper != null) {
			cellHelper.value = edge;
		}
		// skip hidden columns that share the same edge
		int next = high + 1;
		// Example: edges {0, 65, 65, 130} with x = 65 hit index 1. Index 2 shares that edge, so 2
		// is returned; index 3 differs and stops the walk.
		while (true) {
			int column = high;
			high = next;
			if (high >= this.columnEdges.length || this.columnEdges[high] != edge) {
				return column;
			}
			next = high + 1;
		}
	}

	/**
	 * The top-left corner of the grid selection serves as the active cell.
	 */
	public org.apache.poi.hssf.usermodel.HSSFCell getActiveCell() {
		return sheetModel.getCell(this.selection.top, this.selection.left);
	}

	public int getActiveCellColumn() {

		return this.selection.left;
	}

	/**
	 * notifyCellChanged is called right after the new listener is installed.
	 */
	public void setCellManagementListener(EditListener editListener) {
		this.cellManagementListener = editListener;
		notifyCellChanged();
	}
	private CellBounds cellBounds2 = new CellBounds();
	protected int[] columnEdges = null;
	public boolean selectionMode = false;
	public int[] screenLocation = new int[2];
	protected SheetOverlay sheetOverlay = null;

	@Override
	protected void onDraw(Canvas canvas) {
		// The view hands the canvas moved by its scroll, which the offsets below already take in
		// (mScrollX/Y): the table draws in the view's coordinates, the scroll bars in the scrolled
		// canvas.
		int save = canvas.save();
		canvas.translate(mScrollX, mScrollY);
		drawFrame(canvas);
		canvas.restoreToCount(save);
		getScrollbarController().draw(this, canvas);
	}

	private void drawFrame(Canvas canvas) {
		// The start time is taken only when the frame-rate box will be drawn.
		long draw_start = sTouchEnabled ? System.currentTimeMillis() : 0L;

		// The model refreshes its dirty state only while a workbook is set and that workbook's A
		// flag is clear.
		if (workbook != null && !workbook.A && this.sheetModel != null) {
			this.sheetModel.refreshIfDirty();
		}
		// The view's top-left corner in content coordinates: viewport origin plus scroll offset.
		int left = mScrollX + scrollX;
		int top = mScrollY + scrollY;
		Rect drawRect = new Rect(left, top, getWidth() + left, getHeight() + top);
		Rect clipBounds = new Rect();
		// Clip bounds come in view coordinates, so they are moved into content space before
		// intersecting. If the clip misses the view, the frame ends here, before any canvas.save,
		// so nothing needs restoring.
		if (canvas.getClipBounds(clipBounds)) {
			clipBounds.offset(left, top);
			if (!drawRect.intersect(clipBounds)) {
				return;
			}
		}
		// The visible rows and columns are looked up while drawRect is still in content
		// coordinates.
		int rowStart = getTopRow(drawRect);
		int rowEnd = getBottomRow(drawRect);
		int colStart = getLeftColumn(drawRect);
		int colEnd = getRightColumn(drawRect);
		VisibleRange range = new VisibleRange(rowStart, rowEnd, colStart, colEnd);
		updateHeadingPadding(range);
		this.fillPaint.reset();
		this.textPaint.reset();
		this.gridPainter.applyBackground(this.fillPaint);
		// From here on everything is drawn in view coordinates. visibleRect keeps this view-space
		// rectangle for the marker clipping below.
		drawRect.offset(-left, -top);
		this.visibleRect.set(drawRect);
		// Restored at the very end of onDraw. Both paints are shared by every pass below, so each
		// pass saves and restores any stroke width, colour or style it changes.
		int save = canvas.save();
		canvas.clipRect(drawRect);
		if (this.sheetModel != null) {
			this.sheetModel.prepareDraw();
		}
		canvas.drawRect(drawRect, this.fillPaint);


		// The previous values are kept and both fields are set to -10000, so the draw passes start
		// from an unset state. After drawing, onActiveCellChanged fires only if both are
		// non-negative and at least one differs from the previous frame.
		int oldColHeaderOffset = this.colHeaderOffset;
		int oldHoverCol = this.hoverCol;
		this.colHeaderOffset = -10000;
		this.hoverCol = -10000;
		this.hitIndexX = -1;
		this.headingRowOffset = -1;
		this.editing = false;
		// When circle markers are invalid, the validation data is reloaded and both marker lists
		// are emptied before the passes below run.
		if (this.circleInvalid) {
			this.drawingPatriarch = getDataValidation();
			this.commentList.clear();
			this.ovalMarkers.clear();
		}
		// Drawing order decides what covers what. Grid, headings, cells and comments come first,
		// then the selection overlays, focus cell and markers, and then guides, scroll bars and
		// previews on top.
		drawGridLines(canvas, this.fillPaint, range);
		drawColumnHeaders(canvas, this.fillPaint, range);
		drawVisibleCells(canvas, this.textPaint, range);
		drawComments(canvas, this.textPaint, range);
		// A non-null dragState means a range move is under way. The moved range is shaded only
		// when the drag started in the model now shown; the target range is always framed.
		if (this.dragState != null) {
			Paint sidebarPaint = this.fillPaint;
			if (drawSelection && this.sheetModel == this.dragState.model) {
				this.bitmapCache.setVisible(false);
				if (updateSelectionBounds(range, this.selection)) {
					int cellTop = this.cellBounds2.top;
					int cellBottom = this.cellBounds2.bottom + this.cellBounds2.height;
					int cellLeft = this.cellBounds2.left;
					int cellRight = this.cellBounds2.width + this.cellBounds2.right;
					// An empty or inverted rectangle means the selection lies outside the visible
					// range. Nothing is drawn, and bitmapCache stays hidden.
					if ((cellTop < cellBottom) && (cellLeft < cellRight)) {
						sidebarPaint.setFlags(0);
						sidebarPaint.setShader(null);
						sidebarPaint.setStyle(Paint.Style.FILL);
						sidebarPaint.setColor(1439090374);
						this.bitmapCache.setVisible(true);
						this.bitmapCache.setBounds(cellLeft, cellTop, cellRight, cellBottom);
						canvas.drawRect(cellLeft, cellTop, cellRight, cellBottom, sidebarPaint);
						// The handle anchor is the midpoint of the top edge.
						this.lastHandleX = ((cellLeft + cellRight) / 2);
						this.lastHandleY = cellTop;
					}
				}
			}

			Paint targetPaint = this.fillPaint;
			if (drawSelection && updateSelectionBounds(range, this.dragState.selection)) {
				int cellTop = this.cellBounds2.top;
				int cellBottom = this.cellBounds2.bottom + this.cellBounds2.height;
				int cellLeft = this.cellBounds2.left;
				int cellRight = this.cellBounds2.right + this.cellBounds2.width;
				if ((cellTop < cellBottom) && (cellLeft < cellRight)) {
					targetPaint.setFlags(0);
					targetPaint.setShader(null);
					targetPaint.setStyle(Paint.Style.FILL);
					targetPaint.setColor(576432173);
					// The target frame sits one pixel outside the cells on every side.
					float frameLeft = cellLeft - 1;
					float frameTop = cellTop - 1;
					float frameRight = cellRight + 1;
					float frameBottom = cellBottom + 1;
					canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, targetPaint);
					// The fill paint's stroke width is saved so later passes get it back
					// unchanged.
					float width = targetPaint.getStrokeWidth();
					targetPaint.setStyle(Paint.Style.STROKE);
					targetPaint.setColor(-1434602112);
					targetPaint.setStrokeWidth(2.0F);
					canvas.drawRect(frameLeft, frameTop, frameRight, frameBottom, targetPaint);
					targetPaint.setStrokeWidth(width);
				}
			}
		} else {
			Paint sidebarPaint = this.fillPaint;
			if (drawSelection) {
				// Paste-style marker: the destination range gets fill, frame, handles and a corner
				// cross, and the source range gets a thicker outline.
				if (activeMarker != null) {

					if (activeMarker != null) {
						bitmapCache.setVisible(false);

						if (updateSelectionBounds(range, activeMarker.destination)) {
							sidebarPaint.setFlags(0);
							sidebarPaint.setShader(null);

							int cellTop = cellBounds2.top;
							int cellBottom = cellBounds2.height + cellBounds2.bottom;
							int cellLeft = cellBounds2.left;
							int cellRight = cellBounds2.width + cellBounds2.right;
							if ((cellTop < cellBottom) && (cellLeft < cellRight)) {
								int frameLeft = cellLeft - 1;
								int frameTop = cellTop - 1;
								sidebarPaint.setStyle(Paint.Style.FILL);
								sidebarPaint.setColor(679327104);
								bitmapCache.setVisible(true);
								// The hit bounds stop at cellRight and cellBottom, one pixel short
								// of the filled rectangle.
								bitmapCache.setBounds(frameLeft, frameTop, cellRight, cellBottom);
								canvas.drawRect(frameLeft, frameTop, cellRight + 1, cellBottom + 1, sidebarPaint);
								float width = sidebarPaint.getStrokeWidth();
								if (dragging2) {
									sidebarPaint.setStrokeWidth(activeStrokeWidth);
								} else {
									sidebarPaint.setStrokeWidth(handleStrokeWidth);
								}

								sidebarPaint.setStyle(Paint.Style.STROKE);
								sidebarPaint.setColor(-8538752);
								float right = cellRight;
								float bottom = cellBottom;
								canvas.drawRect(frameLeft, frameTop, right, bottom, sidebarPaint);

								drawSelectionHandles(canvas, sidebarPaint, range, activeMarker.destination, frameLeft, frameTop, cellRight, cellBottom);

								// small cross at the bottom-right corner
								sidebarPaint.setAntiAlias(true);
								sidebarPaint.setStrokeWidth(crossStroke);
								// The cross is centred on the bottom-right corner and reaches half
								// of handleSize each way. With 7.5, each arm spans 3.75 pixels
								// either side.
								float centerX = handleSize * 0.5F;
								float crossLeft = right - centerX;
								float crossRight = crossLeft + handleSize;
								float crossTop = bottom - centerX;
								float crossBottom = crossTop + handleSize;

								sidebarPaint.setStyle(Paint.Style.STROKE);
								sidebarPaint.setColor(-1);
								canvas.drawLine(crossLeft, bottom, crossRight, bottom, sidebarPaint);
								canvas.drawLine(right, crossTop, right, crossBottom, sidebarPaint);
								sidebarPaint.setAntiAlias(false);
								sidebarPaint.setStrokeWidth(width);
							}
							if (updateSelectionBounds(range, activeMarker.source)) {
								int sourceTop = cellBounds2.top;
								int sourceBottom = cellBounds2.bottom + cellBounds2.height;
								int sourceLeft = cellBounds2.left;
								int sourceRight = cellBounds2.right + cellBounds2.width;
								if ((sourceTop < sourceBottom) && (sourceLeft < sourceRight)) {
									sidebarPaint.setStyle(Paint.Style.FILL);
									sidebarPaint.setColor(0);
									float frameLeft = sourceLeft - 1;
									float frameTop = sourceTop - 1;
									canvas.drawRect(frameLeft, frameTop, sourceRight + 1, sourceBottom + 1, sidebarPaint);
									sidebarPaint.setStyle(Paint.Style.STROKE);
									sidebarPaint.setColor(-301989888);
									float width = sidebarPaint.getStrokeWidth();
									sidebarPaint.setStrokeWidth(outlineStroke);
									canvas.drawRect(frameLeft, frameTop, sourceRight, sourceBottom, sidebarPaint);
									sidebarPaint.setStrokeWidth(width);
								}
							}

						}
					}
				} else if (this.activeEditor != null) {

					// While a formula editor is active, drawSelections draws the selection
					// instead.
					drawSelections(canvas, sidebarPaint, range);
				} else if (hasValidationDropdown()) {
					if (updateSelectionBounds(range, this.selection)) {
						sidebarPaint.setFlags(0);
						sidebarPaint.setShader(null);

						int cellTop = cellBounds2.top;
						int cellBottom = cellBounds2.bottom + cellBounds2.height;
						int cellLeft = cellBounds2.left;
						int cellRight = cellBounds2.right + cellBounds2.width;
						if ((cellTop < cellBottom) && (cellLeft < cellRight)) {
							gridPainter.applySelectionFill(sidebarPaint);
							int frameLeft = cellLeft - 1;
							int frameTop = cellTop - 1;
							this.bitmapCache.setVisible(true);
							this.bitmapCache.setBounds(frameLeft, frameTop, cellRight, cellBottom);
							// A single-cell selection gets only the outline, with no fill.
							if (!selection.isSingleCell()) {
								canvas.drawRect(frameLeft, frameTop, cellRight + 1, cellBottom + 1, sidebarPaint);
							}
							float width = sidebarPaint.getStrokeWidth();

							if (dragging2) {
								gridPainter.applyActiveBorder(sidebarPaint);
								sidebarPaint.setStrokeWidth(this.activeStrokeWidth);
								canvas.drawRect(frameLeft, frameTop, cellRight, cellBottom, sidebarPaint);
							} else {
								gridPainter.applySelectionBorder(sidebarPaint);
								sidebarPaint.setStrokeWidth(this.handleStrokeWidth);
								canvas.drawRect(frameLeft, frameTop, cellRight, cellBottom, sidebarPaint);

								// The handle anchor is updated only when dragging2 is off.
								this.lastHandleX = ((frameLeft + cellRight) / 2);
								this.lastHandleY = frameTop;
							}
							drawSelectionHandles(canvas, sidebarPaint, range, this.selection, frameLeft, frameTop, cellRight, cellBottom);

							// drop-down button next to the bottom-right corner of the selection
							Rect comboBounds = this.bitmapCache.bounds;
							// Example: a button size of 40 gives an arrow 16.8 wide and 9.6 tall,
							// centred in the square.
							float dropdownSize = bitmapCache.buttonSize;
							float dropdownLeft = comboBounds.right + bitmapCache.buttonOffset;
							float dropdownTop = comboBounds.bottom - dropdownSize;
							float dropdownRight = dropdownLeft + dropdownSize;
							float dropdownBottom = dropdownTop + dropdownSize;

							float arrowWidth = 0.42F * dropdownSize;
							float arrowHeight = dropdownSize * 0.24F;
							float arrowLeft = (dropdownRight + dropdownLeft - arrowWidth) * 0.5F;
							float arrowTop = (dropdownBottom + dropdownTop - arrowHeight) * 0.5F;
							float arrowRight = arrowLeft + arrowWidth;
							float arrowBottom = arrowTop + arrowHeight;

							sidebarPaint.setAntiAlias(true);
							// The button is filled with whatever colour the border pass left on
							// the paint, then outlined in white.
							int oldColor = sidebarPaint.getColor();
							Paint.Style oldStyle = sidebarPaint.getStyle();
							float oldStrokeWidth = sidebarPaint.getStrokeWidth();
							sidebarPaint.setStyle(Paint.Style.FILL);
							sidebarPaint.setColor(oldColor);

							canvas.drawRect(dropdownLeft, dropdownTop, dropdownRight, dropdownBottom, sidebarPaint);
							sidebarPaint.setStyle(Paint.Style.STROKE);
							sidebarPaint.setStrokeWidth(this.arrowStroke);
							sidebarPaint.setColor(-1);
							canvas.drawRect(dropdownLeft, dropdownTop, dropdownRight, dropdownBottom, sidebarPaint);

							sidebarPaint.setStyle(Paint.Style.FILL_AND_STROKE);
							// A zero stroke width gives a hairline, so the triangle's outline adds
							// almost nothing to its fill.
							sidebarPaint.setStrokeWidth(0.0F);
							sidebarPaint.setColor(-1);
							this.arrowPath2.reset();
							this.arrowPath2.moveTo(arrowLeft, arrowTop);
							this.arrowPath2.lineTo(arrowRight, arrowTop);
							this.arrowPath2.lineTo((arrowRight + arrowLeft) * 0.5F, arrowBottom);
							this.arrowPath2.close();
							canvas.drawPath(this.arrowPath2, sidebarPaint);

							sidebarPaint.setAntiAlias(false);
							sidebarPaint.setColor(oldColor);
							sidebarPaint.setStyle(oldStyle);
							sidebarPaint.setStrokeWidth(oldStrokeWidth);

							sidebarPaint.setStrokeWidth(width);
						}
					}
				} else if (shapeManager == null || shapeManager.getSelectedShape() == null) {
					// A single-cell selection again gets the outline only. This branch runs only
					// when no shape is selected.
					boolean b = selection.isSingleCell();
					this.bitmapCache.setVisible(false);
					if (updateSelectionBounds(range, this.selection)) {
						int cellTop = this.cellBounds2.top;
						int cellBottom = this.cellBounds2.bottom + this.cellBounds2.height;
						int cellLeft = this.cellBounds2.left;
						int cellRight = this.cellBounds2.right + this.cellBounds2.width;
						if ((cellTop < cellBottom) && (cellLeft < cellRight)) {
							this.gridPainter.applySelectionFill(sidebarPaint);
							int frameLeft = cellLeft - 1;
							int frameTop = cellTop - 1;
							this.bitmapCache.setVisible(true);
							this.bitmapCache.setBounds(frameLeft, frameTop, cellRight, cellBottom);
							if (!b) {
								canvas.drawRect(frameLeft, frameTop, cellRight + 1, cellBottom + 1, sidebarPaint);
							}
							float width = sidebarPaint.getStrokeWidth();

							if (this.dragging2) {
								this.gridPainter.applyActiveBorder(sidebarPaint);
								sidebarPaint.setStrokeWidth(this.activeStrokeWidth);
								canvas.drawRect(frameLeft, frameTop, cellRight, cellBottom, sidebarPaint);
							} else {
								this.gridPainter.applySelectionBorder(sidebarPaint);
								sidebarPaint.setStrokeWidth(this.handleStrokeWidth);
								canvas.drawRect(frameLeft, frameTop, cellRight, cellBottom, sidebarPaint);
								this.lastHandleX = ((frameLeft + cellRight) / 2);
								this.lastHandleY = frameTop;
							}
							drawSelectionHandles(canvas, sidebarPaint, range, this.selection, frameLeft, frameTop, cellRight, cellBottom);
							sidebarPaint.setStrokeWidth(width);
						}
					}


				}
			}
		}
		drawFocusCell(canvas, this.fillPaint, range);
		// Markers are clipped to the area right of and below the headings, with a 2-pixel gap.
		// Frozen panes are drawn one by one, each with its own clip and pane number.
		if (this.circleInvalid && this.ovalMarkers != null && this.ovalMarkers.size() > 0) {
			int headingHeight = getHeadingRowHeightInPixels();
			int headingWidth = computeHeadingColumnWidth(range.lastRow);
			this.visibleBounds.set(this.visibleRect);
			this.visibleBounds.left += headingWidth + 2;
			this.visibleBounds.top += headingHeight + 2;
			boolean hasSheet = this.sheetModel.isFrozen();
			int rowFreeze;
			int colFreeze;
			if (hasSheet) {
				rowFreeze = this.sheetModel.getFrozenRows();
				colFreeze = this.sheetModel.getFrozenColumns();
			} else {
				rowFreeze = 0;
				colFreeze = 0;
			}
			int markerSave = canvas.save();
			canvas.clipRect(this.visibleBounds);
			if (hasSheet) {
				// rowPx and colPx mark the freeze split: the heading offset plus the size of the
				// frozen rows or columns. The scroll offset is subtracted when they are used as
				// pane borders.
				int rowPx = this.visibleBounds.top;
				int colPx = this.visibleBounds.left;
				if (rowFreeze > 0) {
					rowPx += computeRowTop(rowFreeze);
				}
				if (colFreeze > 0) {
					colPx += computeColumnLeft(colFreeze);
				}
				// draw each frozen pane separately, clipped to its own area
				if (rowFreeze > 0) {
					if (colFreeze > 0) {
						// Panes are numbered 1 top-left, 2 top-right, 3 bottom-left, 4
						// bottom-right. Each pass saves and restores, so the clips do not pile up.
						this.visibleBounds.right = (colPx - this.scrollX);
						this.visibleBounds.bottom = (rowPx - this.scrollY);
						int i2 = canvas.save();
						canvas.clipRect(this.visibleBounds);
						drawMarkers(canvas, 1);
						canvas.restoreToCount(i2);

						this.visibleBounds.left = (colPx - this.scrollX);
						this.visibleBounds.right = this.visibleRect.right;
						i2 = canvas.save();
						canvas.clipRect(this.visibleBounds);
						drawMarkers(canvas, 2);
						canvas.restoreToCount(i2);

						this.visibleBounds.left = (this.visibleRect.left + headingWidth + 2);
						this.visibleBounds.right = (colPx - this.scrollX);
						this.visibleBounds.top = (rowPx - this.scrollY);
						this.visibleBounds.bottom = this.visibleRect.bottom;
						i2 = canvas.save();
						canvas.clipRect(this.visibleBounds);
						drawMarkers(canvas, 3);
						canvas.restoreToCount(i2);

						// Top and bottom still hold the lower band set for pane 3, so pane 4 is
						// the bottom-right area.
						this.visibleBounds.left = (colPx - this.scrollX);
						this.visibleBounds.right = this.visibleRect.right;
						i2 = canvas.save();
						canvas.clipRect(this.visibleBounds);
						drawMarkers(canvas, 4);
						canvas.restoreToCount(i2);
					} else {
						// With rows frozen only, pane 1 lies above the split and pane 2 below it.
						this.visibleBounds.bottom = (rowPx - this.scrollY);
						this.visibleBounds.left = colPx;
						this.visibleBounds.right = this.visibleRect.right;
						int i2 = canvas.save();
						canvas.clipRect(this.visibleBounds);
						drawMarkers(canvas, 1);
						canvas.restoreToCount(i2);

						this.visibleBounds.left = colPx;
						this.visibleBounds.top = (rowPx - this.scrollY);
						this.visibleBounds.bottom = this.visibleRect.bottom;
						i2 = canvas.save();
						canvas.clipRect(this.visibleBounds);
						drawMarkers(canvas, 2);
						canvas.restoreToCount(i2);
					}
				} else if (colFreeze > 0) {
					// With columns frozen only, pane 1 lies left of the split and pane 2 right of
					// it.
					this.visibleBounds.right = (colPx - this.scrollX);
					int i2 = canvas.save();
					canvas.clipRect(this.visibleBounds);
					drawMarkers(canvas, 1);
					canvas.restoreToCount(i2);

					this.visibleBounds.right = this.visibleRect.right;
					this.visibleBounds.left = (colPx - this.scrollX);
					i2 = canvas.save();
					canvas.clipRect(this.visibleBounds);
					drawMarkers(canvas, 2);
					canvas.restoreToCount(i2);
				} else {
					drawMarkers(canvas, 1);
				}
			} else {
				drawMarkers(canvas, 1);
			}
			canvas.restoreToCount(markerSave);
		}
		drawCells(canvas, this.textPaint, range);
		// A negative clamped scroll leaves an uncovered strip. A negative clampedScrollX paints a
		// strip -clampedScrollX tall below the heading row. Example: top 0, heading height 20,
		// clampedScrollX -30 gives y 21 to 51.
		if (clampedScrollX < 0 || clampedScrollY < 0) {
			Paint headerPaint = this.textPaint;
			if (clampedScrollX < 0 || clampedScrollY < 0) {
				int headingHeight = getHeadingRowHeightInPixels();
				int headingWidth = computeHeadingColumnWidth(range.lastRow);
				getDrawingRect(this.dirtyRect);
				if (clampedScrollX < 0) {
					int rectLeft = this.dirtyRect.left;
					int headerRight = rectLeft + headingWidth + 1;
					int gapTop = this.dirtyRect.top + headingHeight + 1;
					int gapBottom = gapTop - clampedScrollX;
					this.gridPainter.applyHeaderFill(headerPaint);
					float x1 = rectLeft;
					float y1 = gapTop;
					float x2 = headerRight;
					float y2 = gapBottom;
					canvas.drawRect(x1, y1, x2, y2, headerPaint);
					this.gridPainter.applyHeaderBorder(headerPaint);
					canvas.drawRect(x1, y1, x2, y2, headerPaint);
					headerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					headerPaint.setColor(-855310);
					canvas.drawRect(headerRight + 1, gapTop + 1, this.dirtyRect.right, y2, headerPaint);
				}
				if (clampedScrollY < 0) {
					int gapLeft = this.dirtyRect.left + headingWidth + 1;
					// A negative clampedScrollY paints a strip -clampedScrollY wide right of the
					// heading column, from the top of the view down.
					int gapRight = gapLeft - clampedScrollY;
					int rectTop = this.dirtyRect.top;
					int headerBottom = headingHeight + rectTop + 1;
					this.gridPainter.applyHeaderFill(headerPaint);
					float y1 = rectTop;
					float x2 = gapRight;
					float x1 = gapLeft;
					float y2 = headerBottom;
					canvas.drawRect(x1, y1, x2, y2, headerPaint);
					this.gridPainter.applyHeaderBorder(headerPaint);
					canvas.drawRect(x1, y1, x2, y2, headerPaint);
					headerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					headerPaint.setColor(-855310);
					canvas.drawRect(gapLeft + 1, headerBottom + 1, x2, this.dirtyRect.bottom, headerPaint);
				}
			}
		}


		drawContent(canvas, range);


		// Split guide: a white line covered by a dashed black one, with arrows above and below
		// pointing away. With arrowSize 5, the upper shaft runs from split-7 to split-17 and the
		// lower one from split+5 to split+15.
		if (this.hSplitIndex >= 0) {
			int right = getWidth();
			int split = this.dragStartY;
			this.borderPaint.setPathEffect(null);
			this.borderPaint.setColor(-1);
			canvas.drawLine((float) 0, split - 1, right, split - 1, this.borderPaint);
			this.borderPaint.setColor(-16777216);
			this.borderPaint.setPathEffect(this.dashEffect);
			canvas.drawLine((float) 0, split - 1, right, split - 1, this.borderPaint);
			int centerX = right / 2;
			this.borderPaint.setPathEffect(null);
			canvas.drawLine(centerX, split - 2 - this.arrowSize, centerX, split - 2 - this.arrowSize * 3, this.borderPaint);
			canvas.drawLine(centerX, split - 2 - this.arrowSize * 3, centerX - this.arrowSize, split - 2 - this.arrowSize * 2, this.borderPaint);
			canvas.drawLine(centerX, split - 2 - this.arrowSize * 3, this.arrowSize + centerX, split - 2 - this.arrowSize * 2, this.borderPaint);
			canvas.drawLine(centerX, this.arrowSize + split, centerX, this.arrowSize * 3 + split, this.borderPaint);
			canvas.drawLine(centerX, this.arrowSize * 3 + split, centerX - this.arrowSize, split + this.arrowSize * 2, this.borderPaint);
			canvas.drawLine(centerX, split + this.arrowSize * 3, centerX + this.arrowSize, split + this.arrowSize * 2, this.borderPaint);
		}

		// Resize guide: the same line-and-arrows pattern turned vertical at touchMode, with arrows
		// to the left and right.
		if (this.columnToResize >= 0) {
			int bottom_1 = getHeight();
			int left_1 = this.touchMode;
			this.borderPaint.setPathEffect(null);
			this.borderPaint.setColor(-1);
			canvas.drawLine(left_1 - 1, 0.0F, left_1 - 1, bottom_1, this.borderPaint);
			this.borderPaint.setColor(-16777216);
			this.borderPaint.setPathEffect(this.dashEffect);
			canvas.drawLine(left_1 - 1, 0.0F, left_1 - 1, bottom_1, this.borderPaint);
			int center_1 = bottom_1 / 2;
			this.borderPaint.setPathEffect(null);
			canvas.drawLine(left_1 - this.arrowSize - 2, center_1, left_1 - this.arrowSize * 3 - 2, center_1, this.borderPaint);
			canvas.drawLine(left_1 - this.arrowSize * 3 - 2, center_1, left_1 - this.arrowSize * 2 - 2, center_1 - this.arrowSize, this.borderPaint);
			canvas.drawLine(left_1 - this.arrowSize * 3 - 2, center_1, left_1 - this.arrowSize * 2 - 2, this.arrowSize + center_1, this.borderPaint);
			canvas.drawLine(this.arrowSize + left_1, center_1, this.arrowSize * 3 + left_1, center_1, this.borderPaint);
			canvas.drawLine(this.arrowSize * 3 + left_1, center_1, this.arrowSize * 2 + left_1, center_1 - this.arrowSize, this.borderPaint);
			canvas.drawLine(this.arrowSize * 3 + left_1, center_1, left_1 + this.arrowSize * 2, center_1 + this.arrowSize, this.borderPaint);
		}
		drawSelectionBounds(canvas, this.fillPaint, range);

		if (this.drawingEnabled) {
			drawSelectionBorder(canvas, this.fillPaint, range);
		}

		// Translucent preview of the block being moved. Any failure is swallowed, and the canvas
		// state saved above is restored after the try either way.
		if (this.dragState != null) {
			if (this.dragState != null) {
				// translucent preview of the cells being moved
				int previewSave = canvas.save();
				try {
					Rect previewRect = new Rect();
					getDrawingRect(previewRect);
					// The offset is the drawing origin minus the drag distance, clamped at zero on
					// both axes.
					int offsetX = previewRect.left - (dragState.positionX - dragState.originX);
					int offsetY = previewRect.top - (dragState.positionY - dragState.originY);
					if (offsetY < 0) {
						offsetY = 0;
					}
					if (offsetX < 0) {
						offsetX = 0;
					}
					int rowTop = computeRowTop(dragState.anchorX);
					int columnLeft = computeColumnLeft(dragState.startX);
					int previewLeft = columnLeft + offsetX;
					previewRect.set(previewLeft, offsetY + rowTop, dragState.bounds.width() + previewLeft, offsetY + rowTop + dragState.bounds.height());
					new Rect();
					int firstPreviewRow = findRowAt(previewRect.top);
					int lastPreviewRow = findRowAt(previewRect.bottom);
					int firstPreviewColumn = findColumnAt(previewRect.left);
					int lastPreviewColumn = findColumnAt(previewRect.right);
					// The preview never goes beyond the last row or column of the moved block.
					int previewLastColumn = lastPreviewColumn > dragState.startY ? dragState.startY : lastPreviewColumn;
					int previewLastRow = lastPreviewRow > dragState.anchorY ? dragState.anchorY : lastPreviewRow;
					VisibleRange previewRange = new VisibleRange(firstPreviewRow, previewLastRow, firstPreviewColumn, previewLastColumn);
					Paint previewPaint = dragState.paint;
					previewPaint.reset();
					previewPaint.setFlags(0);
					previewPaint.setShader(null);
					previewPaint.setStyle(Paint.Style.FILL);
					previewPaint.setColor(-1711276033);
					previewRect.offset(-columnLeft, -rowTop);
					canvas.clipRect(dragState.bounds);
					canvas.drawRect(dragState.bounds, previewPaint);
					drawGridLines(canvas, previewPaint, previewRange, columnLeft, rowTop);
					drawCellOverlays(canvas, previewPaint, previewRange, columnLeft, rowTop);
					drawCellContents(canvas, previewPaint, previewRange, columnLeft, rowTop);
				} catch (Throwable ignore) {
				}
				canvas.restoreToCount(previewSave);
			}
		} else {
			Paint overlayPaint = this.fillPaint;
			// The selection touches row 0 or column 0 while the view sits at the viewport origin
			// on an axis. Those frame edges are drawn again, clamped to just past the headings.
			// Example: heading width 40 gives minLeft 42, so a frameLeft of 39 draws at 42.
			if (drawSelection && activeMarker == null && activeEditor == null && (mScrollX == 0 || mScrollY == 0)
					&& (this.selection.top <= 0 || this.selection.left <= 0)
					&& (shapeManager == null || shapeManager.getSelectedShape() == null)) {
				boolean b = sheetModel.isFrozen();
				// With frozen panes this runs only while one of the scroll offsets is zero.
				if ((!b || (scrollX == 0) || (scrollY == 0)) && updateSelectionBounds(range, this.selection)) {
					int cellTop = cellBounds2.top;
					int cellBottomBase = cellBounds2.bottom;
					int cellHeight = cellBounds2.height;
					int cellLeft = cellBounds2.left;
					int cellRightBase = cellBounds2.right;
					int cellWidth = cellBounds2.width;
					int headingHeight = getHeadingRowHeightInPixels();
					int minLeft = computeHeadingColumnWidth(range.lastRow) + 2;
					int minTop = headingHeight + 2;
					int cellBottom = cellBottomBase + cellHeight;
					if (cellTop < cellBottom) {
						int cellRight = cellWidth + cellRightBase;
						if (cellLeft < cellRight) {
							gridPainter.applySelectionFill(overlayPaint);
							int frameLeft = cellLeft - 1;
							int lineX = minLeft;
							if (frameLeft >= lineX) {
								lineX = frameLeft;
							}
							int frameTop = cellTop - 1;
							int lineY = minTop;
							if (frameTop >= lineY) {
								lineY = frameTop;
							}
							float width2 = overlayPaint.getStrokeWidth();
							if (dragging2) {
								gridPainter.applyActiveBorder(overlayPaint);
								overlayPaint.setStrokeWidth(activeStrokeWidth);
							} else {
								gridPainter.applySelectionBorder(overlayPaint);
								overlayPaint.setStrokeWidth(handleStrokeWidth);
							}
							// the selection touches the headings: draw the edges the regular frame would hide
							boolean edgeDrawn;
							boolean drawTop;
							boolean drawCorner;
							if (selection.top == 0 && (!b || (scrollY == 0)) && mScrollY == 0) {
								float y = lineY;
								canvas.drawLine(lineX, y, cellRight, y, overlayPaint);
								edgeDrawn = true;
								drawTop = true;
								// The corner counts only if the top line was not clamped to
								// minLeft.
								drawCorner = (lineX == frameLeft);
							} else {
								edgeDrawn = false;
								drawTop = false;
								drawCorner = false;
							}
							boolean drawLeft;
							if (selection.left == 0 && (!b || (scrollX == 0)) && mScrollX == 0) {
								float x = lineX;
								canvas.drawLine(x, lineY, x, cellBottom, overlayPaint);
								drawLeft = true;
								edgeDrawn = true;
								if (lineY == frameTop) {
									drawCorner = true;
								}
							} else {
								drawLeft = false;
							}
							if (edgeDrawn) {
								// When both header-side edges are drawn, the corner dot is always
								// shown.
								if (drawLeft && drawTop) {
									drawCorner = true;
								}
								Selection selection = this.selection;
								if (this.activeCellVisible) {
									boolean entireColumn = selection.isEntireColumns();
									boolean entireRow = selection.isEntireRows();
									// Dot handles are skipped when both isEntireColumn and
									// isEntireRow are true. A whole column gets one dot on the top
									// edge and a whole row one dot on the left edge. Otherwise
									// there are midpoint, end and corner dots.
									if (!entireColumn || !entireRow) {
										overlayPaint.setAntiAlias(true);
										int oldColor = overlayPaint.getColor();
										Paint.Style oldStyle = overlayPaint.getStyle();
										float oldStrokeWidth = overlayPaint.getStrokeWidth();
										overlayPaint.setStrokeWidth(handleStrokeWidth);
										if (entireColumn) {
											if (drawTop) {
												// The dot is centred between the heading column's
												// edge (+2) and the view width.
												float centerX = (getWidth() + (computeHeadingColumnWidth(range.lastRow) + 2)) * 0.5F;
												overlayPaint.setStyle(Paint.Style.FILL);
												overlayPaint.setColor(oldColor);
												float centerY = frameTop;
												canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
												overlayPaint.setStyle(Paint.Style.STROKE);
												overlayPaint.setColor(-1);
												canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
											}
										} else if (entireRow) {
											if (drawLeft) {
												float centerY = (getHeight() + (getHeadingRowHeightInPixels() + 2)) * 0.5F;
												overlayPaint.setStyle(Paint.Style.FILL);
												overlayPaint.setColor(oldColor);
												float centerX = frameLeft;
												canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
												overlayPaint.setStyle(Paint.Style.STROKE);
												overlayPaint.setColor(-1);
												canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
											}
										} else {
											boolean drawEnds;
											// The top midpoint needs right - left above 2, and the
											// left midpoint needs bottom - top above 3. Example:
											// left 0, right 3 draws the top dot; right 2 does not.
											if (selection.right - selection.left > 2) {
												if (drawTop) {
													float centerX = (cellRight + frameLeft) * 0.5F;
													overlayPaint.setStyle(Paint.Style.FILL);
													overlayPaint.setColor(oldColor);
													float centerY = frameTop;
													canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
													overlayPaint.setStyle(Paint.Style.STROKE);
													overlayPaint.setColor(-1);
													canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
												}
												drawEnds = true;
											} else {
												drawEnds = false;
											}

											if (selection.bottom - selection.top > 3) {
												if (drawLeft) {
													float centerY = (cellBottom + frameTop) * 0.5F;
													overlayPaint.setStyle(Paint.Style.FILL);
													overlayPaint.setColor(oldColor);
													float centerX = frameLeft;
													canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
													overlayPaint.setStyle(Paint.Style.STROKE);
													overlayPaint.setColor(-1);
													canvas.drawCircle(centerX, centerY, this.dotRadius, overlayPaint);
												}
												drawEnds = true;
											}

											if (drawEnds) {
												overlayPaint.setStyle(Paint.Style.FILL);
												overlayPaint.setColor(oldColor);
												if (drawLeft) {
													canvas.drawCircle(frameLeft, cellBottom, this.dotRadius, overlayPaint);
												}

												if (drawTop) {
													canvas.drawCircle(cellRight, frameTop, this.dotRadius, overlayPaint);
												}

												overlayPaint.setStyle(Paint.Style.STROKE);
												overlayPaint.setColor(-1);
												if (drawLeft) {
													canvas.drawCircle(frameLeft, cellBottom, this.dotRadius, overlayPaint);
												}

												if (drawTop) {
													canvas.drawCircle(cellRight, frameTop, this.dotRadius, overlayPaint);
												}
											}

											overlayPaint.setStyle(Paint.Style.FILL);
											overlayPaint.setColor(oldColor);
											if (drawCorner) {
												canvas.drawCircle(frameLeft, frameTop, this.dotRadius, overlayPaint);
											}

											overlayPaint.setStyle(Paint.Style.STROKE);
											overlayPaint.setColor(-1);
											if (drawCorner) {
												canvas.drawCircle(frameLeft, frameTop, this.dotRadius, overlayPaint);
											}
										}

										overlayPaint.setAntiAlias(false);
										overlayPaint.setColor(oldColor);
										overlayPaint.setStyle(oldStyle);
										overlayPaint.setStrokeWidth(oldStrokeWidth);
									}
								}

								overlayPaint.setStrokeWidth(width2);
							}
						}
					}
				}
			}
		}

		// Overlay bounds come from the view's position in its parent plus the heading sizes.
		// Failures are swallowed so the rest of the frame still completes.
		if (sheetOverlay != null) {
			try {
				if (sheetOverlay != null) {
					String activeSheetName = getActiveSheetName();
					if (!sheetOverlay.isHiddenOn(activeSheetName)) {
						int viewLeft = this.getLeft();
						int viewTop = this.getTop();
						int viewRight = this.getRight();
						int viewBottom = this.getBottom();
						int columnHeaderHeight = this.getHeadingRowHeightInPixels();
						int contentLeft = viewLeft + this.computeHeadingColumnWidth(range.lastRow);
						sheetOverlay.draw(canvas, contentLeft, viewTop + columnHeaderHeight, viewRight, viewBottom, this.fillPaint);
					}
				}
			} catch (Throwable ignore) {
			}
		}

		// The cell pass found the active cell at hitIndexX/hitIndexY (left, top in the view; its
		// size hitCellHeight/headingRowOffset): that is the active cell's place for the viewer.
		if (this.hitIndexX >= 0) {
			this.colHeaderOffset = this.hitIndexX;
			this.hoverCol = this.hitIndexY;
		}
		if (this.colHeaderOffset >= 0 && this.hoverCol >= 0 && (oldColHeaderOffset != this.colHeaderOffset || oldHoverCol != this.hoverCol) && this.excelViewer != null) {
			this.excelViewer.onActiveCellChanged();
		}
		// These flags are one-shot: each is cleared and its callback fires once, on the first
		// frame drawn after it is set. A replace takes precedence and clears isEditing without
		// calling onEditFinished.
		if (this.dragging) {
			this.dragging = false;
			if (this.excelViewer != null) {
				this.excelViewer.onDragFinished();
			}
		}
		if (this.isReplacing) {
			this.isReplacing = false;
			if (this.excelViewer != null) {
				this.excelViewer.onReplaceFinished();
			}
			this.isEditing = false;
		} else if (this.isEditing) {
			this.isEditing = false;
			if (this.excelViewer != null) {
				this.excelViewer.onEditFinished();
			}
		}
		// frame rate indicator
		if (sTouchEnabled && this.excelViewer != null) {
			float scale = this.excelViewer.getDisplayScale();
			// Frames per second from this frame's duration. Example: 25 ms gives 40 (green) and 50
			// ms gives 20 (red, below 24). A 0 ms frame divides to infinity, which the int cast
			// turns into Integer.MAX_VALUE.
			int draw_end = (int) (1000.0F / (System.currentTimeMillis() - draw_start));
			float margin = scale * 15.0F;
			Paint paint = new Paint();
			if (draw_end < 24) {
				paint.setColor(-65536);
			} else {
				paint.setColor(-16711936);
			}
			float boxEnd = margin + 60.0F * scale;
			canvas.drawRect(margin, margin, boxEnd, boxEnd, paint);
			paint.setTextSize(40.0F * scale);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(-1);
			canvas.drawText(Integer.toString(draw_end), 30.0F * scale + margin, margin + scale * 45.0F, paint);
		}
		// Matches the save taken before the background fill.
		canvas.restoreToCount(save);
	}
	public static int sharedState;
	/**
	 * Set to request one onDrawFinished call after the next draw.
	 */
	private boolean drawNotifyPending = false;
	/**
	 * Set to request one onLayoutDrawFinished call after the next draw.
	 */
	private boolean layoutNotifyPending = false;
	protected int handleTouchSize = 24;
	public int originOffsetX = 0;
	public int originOffsetY = 0;
	private int gestureState = 0;
	private Counter tempHolder = new Counter();
	private float density = 1.0F;
	private boolean initialScrollDone = false;
	private boolean initialLayoutDone = false;
	protected int drawnCursorRow = 0;
	protected int drawnCursorCol = 0;
	protected int drawnCursorX = 0;
	protected int drawnCursorY = 0;
	protected Rect lastDrawRect = new Rect();

	public interface TableViewListener {
		DateFormat getDateFormat();

		void onSheetChanged(org.apache.poi.hssf.usermodel.HSSFChart p0);

		void onCellSelected(int p0, int p1);

		void onError(Throwable p0);

		void onMessage(String p0);

		void onColumnChanged(int p0);

		void onRowChanged(int p0);

		void onZoomChanged(int p0);

		void onClose();

		void onRefresh();
	}

	public interface EditStateListener {
		void onNameChanged(String p0, String p1);

		void onFlagChanged(String p0, boolean p1);

		void onModeChanged(boolean p0);
	}

	public final void drawTable(Canvas canvas) {
		// The origin is in content coordinates, so the clip bounds are shifted by the same amount
		// before they are intersected; no overlap means nothing is drawn.
		int originX = mScrollX + originOffsetX;
		int originY = mScrollY + originOffsetY;
		Rect rect = new Rect(originX, originY, getWidth() + originX, getHeight() + originY);
		Rect clip = new Rect();
		if (canvas.getClipBounds(clip)) {
			clip.offset(originX, originY);
			if (!rect.intersect(clip)) {
				return;
			}
		}
		int topRow = getTopRow(rect);
		int bottomRow = getBottomRow(rect);
		int leftCol = getLeftColumn(rect);
		int rightCol = getRightColumn(rect);
		VisibleRange range = new VisibleRange(topRow, bottomRow, leftCol, rightCol);
		updateHeadingPadding(range);
		Paint paint = new Paint();
		gridPainter.setupBackgroundPaint(paint);
		// Move the visible rectangle back to view coordinates before clipping and storing it in
		// lastDrawRect.
		rect.offset(-originX, -originY);
		lastDrawRect.set(rect);
		int save = canvas.save();
		canvas.clipRect(rect);
		if (sheetModel != null) {
			sheetModel.prepareDraw();
		}
		canvas.drawRect(rect, paint);
		int previousRow = drawnCursorRow;
		int previousCol = drawnCursorCol;
		// Sentinels; the drawing passes below store the cursor cell they reach
		drawnCursorRow = -10000;
		drawnCursorCol = -10000;
		drawnCursorX = -1;
		drawnCursorY = -1;
		// the cells' fills (merged ranges' too) go under their text, as on the screen
		drawGridLines(canvas, paint, range);
		drawColumnHeaders(canvas, paint, range);
		drawVisibleCells(canvas, paint, range);
		drawComments(canvas, paint, range);
		drawFocusCell(canvas, paint, range);
		drawCells(canvas, paint, range);
		// The shape manager is always taken out of drawing mode, flushed and ended, even when
		// drawing a shape throws; the error is dropped so the selection is still drawn.
		if (shapeManager != null) {
			shapeManager.setDrawing(true);
			try {
				drawContent(canvas, range);
				shapeManager.setDrawing(false);
				shapeManager.flushDrawing();
				shapeManager.endDrawing();
			} catch (Throwable ignored) {
				shapeManager.setDrawing(false);
				shapeManager.flushDrawing();
				shapeManager.endDrawing();
			}
		}
		drawSelections(canvas, paint, range);
		canvas.restoreToCount(save);
		// Notify only when a drawing pass recorded a real cursor cell and it differs from the one
		// drawn last time, so redraws of an unchanged cursor send nothing.
		if (drawnCursorRow >= 0 && drawnCursorCol >= 0 && (previousRow != drawnCursorRow || previousCol != drawnCursorCol)
				&& excelViewer != null) {
			excelViewer.onActiveCellChanged();
		}
		// One-shot flags: each callback fires once after the next full draw and is then cleared.
		if (drawNotifyPending) {
			drawNotifyPending = false;
			if (excelViewer != null) {
				excelViewer.onDrawFinished();
			}
		}
		if (layoutNotifyPending) {
			layoutNotifyPending = false;
			if (excelViewer != null) {
				excelViewer.onLayoutDrawFinished();
			}
		}
	}

	// Widens the left padding so the row heading fits the last visible row number
	private void updateHeadingPadding(VisibleRange range) {
		// The 3 pixels are a margin: a heading 40 wide gives a left padding of 43. Padding is
		// reset only when that value changes.
		int left = computeHeadingColumnWidth(range.lastRow) + 3;
		if (lastPaddingLeft != left) {
			setPadding(left, getHeadingRowHeightInPixels() + 3, 1, 1);
			lastPaddingLeft = left;
		}
	}

	private void updateFormulaSelection(Selection selection) {
		if (workbook == null) {
			return;
		}
		if (activeEditor != null) {
			int activeSheetIdx = getActiveSheetIdx();
			selection.setSheet(-1, null);
			// The selection carries a sheet only when the current sheet differs from the one in
			// activeSheetState; otherwise it stays at -1 and null.
			if (activeSheetState != null && activeSheetState.row != activeSheetIdx) {
				selection.setSheet(activeSheetIdx, workbook.c(activeSheetIdx));
			}
			activeEditor.onSelectionChanged();
		}
	}

	protected final void selectCell(int row, int col) {
		// Any pending autofill is ended before the selection moves.
		if (activeMarker != null) {
			finishAutoFill(false);
		}
		// While a cell editor exists, touches on headings (negative indexes) do not change the
		// selection.
		if (cellEditor != null && (row < 0 || col < 0)) {
			return;
		}
		// In selection mode the range stretches from the stored anchor to the touched cell, and
		// the anchor is kept.
		if (selectionMode) {
			if (activeEditor == null) {
				ensureActiveSelection();
			}
			selectRange(this.anchorRow, this.anchorCol, row, col, row, col);
			return;
		}
		if (activeEditor == null) {
			ensureActiveSelection();
		}
		Selection activeTouchSelection = getActiveTouchSelection();
		activeTouchSelection.setCell(row, col);
		this.anchorRow = row;
		this.anchorCol = col;
		// An index of -1 skips the merged-region lookup.
		if (row != -1 && col != -1) {
			org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(row, col);
			if (cell == null) {
				updateFormulaSelection(activeTouchSelection);
				notifySelectionRangeChanged();
				return;
			}
			org.apache.poi.hssf.b.CellRangeAddressBase region = cell.b();
			if (region == null) {
				updateFormulaSelection(activeTouchSelection);
				notifySelectionRangeChanged();
				return;
			}
			// The cell is part of a merged region: select the whole region
			activeTouchSelection.setRange(region.a, region.b, region.c, region.d, row, col);
			activeTouchSelection.selRow = row;
			activeTouchSelection.selCol = col;
		}
		updateFormulaSelection(activeTouchSelection);
		notifySelectionRangeChanged();
	}

	public final void selectRange(int top, int left, int bottom, int right, int selRow, int selCol) {
		// Normalize the corners: (top 5, left 7, bottom 2, right 3) becomes rows 2..5 and columns
		// 3..7.
		if (top > bottom) {
			int swap = bottom;
			bottom = top;
			top = swap;
		}
		if (left > right) {
			int swap = right;
			right = left;
			left = swap;
		}
		Selection activeTouchSelection = getActiveTouchSelection();
		activeTouchSelection.setRange(top, left, bottom, right, selRow, selCol);
		// Skip the merge scan when a bound is -1 or Integer.MAX_VALUE, which would mean scanning
		// whole rows or columns.
		if (bottom < Integer.MAX_VALUE && right < Integer.MAX_VALUE && top != -1 && left != -1) {
			// Grow the selection so that it covers every merged region it touches
			for (; top <= bottom; top++) {
				for (int column = left; column <= right; column++) {
					org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(top, column);
					if (cell != null) {
						org.apache.poi.hssf.b.CellRangeAddressBase region = cell.b();
						if (region != null) {
							int regionTop = region.a;
							int regionLeft = region.b;
							int regionBottom = region.c;
							int regionRight = region.d;
							// Growing the selection assumes it is a plain rectangle, not a
							// whole-row or whole-column one.
							assert !(activeTouchSelection.bRowSelected || activeTouchSelection.bColSelected);
							if (regionTop < activeTouchSelection.top) {
								activeTouchSelection.top = regionTop;
							}
							if (regionLeft < activeTouchSelection.left) {
								activeTouchSelection.left = regionLeft;
							}
							if (regionBottom > activeTouchSelection.bottom) {
								activeTouchSelection.bottom = regionBottom;
							}
							if (regionRight > activeTouchSelection.right) {
								activeTouchSelection.right = regionRight;
							}
						}
					}
				}
			}
		}
		updateFormulaSelection(activeTouchSelection);
		notifySelectionRangeChanged();
	}

	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		if (selectionMode) {
			// The anchor comes from the main selection's top-left corner, whichever selection is
			// active at the time.
			anchorRow = selection.top;
			anchorCol = selection.left;
		}
	}

	public final void refreshSelection() {
		try {
			Selection activeTouchSelection = getActiveTouchSelection();
			// Clamp the selection to the sheet's bounds and reapply it; any failure leaves the
			// selection unchanged.
			activeTouchSelection.fitToSheet(getActiveSheet(), true);
			selectRange(activeTouchSelection.top, activeTouchSelection.left, activeTouchSelection.bottom,
					activeTouchSelection.right, activeTouchSelection.selRow, activeTouchSelection.selCol);
			return;
		} catch (Throwable ignored) {
			return;
		}
	}

	private void selectAnchorColumns() {
		Selection activeTouchSelection = getActiveTouchSelection();
		// Row bounds of -1 keep only the column span; the anchor stays the active cell.
		activeTouchSelection.setRange(-1, activeTouchSelection.left, -1, activeTouchSelection.right, anchorRow, anchorCol);
		postInvalidate();
	}

	/**
	 * An autofill marker takes precedence over a formula editor, which takes precedence over the
	 * main selection.
	 */
	public Selection getActiveTouchSelection() {
		if (activeMarker != null) {
			return activeMarker.selection;
		}
		if (activeEditor == null) {
			return selection;
		}
		return activeEditor.getSelection();
	}

	// A touch in the row heading resizes a row, a touch in the column heading resizes a column
	private void startHeadingResize(int x, int y, int headingHeight, int headingWidth) {
		// When x lies within the heading width and y within the heading height, no resize starts.
		if (x >= 0 && x <= headingWidth) {
			if (y > headingHeight) {
				setRowToResizeByYScrollAware(y - getLastHeadingRowHeight());
				return;
			}
		} else if (y >= 0 && y <= headingHeight) {
			setColumnToResizeByXScrollAware(x - getLastHeadingColumnWidth());
		}
	}

	// Tells whether the point lies on or next to the edge of a whole row or column selection;
	// when it is just before the edge, the holders receive the shift needed to reach it
	private boolean hitsSelectionEdge(int x, Counter xShift, int xOffset, int y,
			Counter yShift, int yOffset) {
		int bottom = selection.bottom;
		int right = selection.right;
		boolean rowSelection = selection.isEntireRows();
		boolean columnSelection = selection.isEntireColumns();
		int rowAtY = getRowIndexAtViewY(y);
		int columnAtX = getColumnIndexAtViewX(x);
		if (rowSelection && bottom == rowAtY) {
			return true;
		}
		// A touch within handleTouchSize of the start of the row below the selection still counts.
		// With row start 100, y 110 and density 2, yShift becomes -10 - 12 = -22.
		if (yShift != null && rowSelection && bottom == rowAtY - 1) {
			int rowStart = getRowStartY(rowAtY) - yOffset;
			if (y - rowStart < handleTouchSize) {
				yShift.value = rowStart - y;
				yShift.value = (int) (yShift.value - density * 6.0F);
				return true;
			}
		}
		if (columnSelection && right == columnAtX) {
			return true;
		}
		// Same rule for the column to the right of a column selection.
		if (xShift != null && columnSelection && right == columnAtX - 1) {
			int columnStart = getColumnStartX(columnAtX) - xOffset;
			if (x - columnStart < handleTouchSize) {
				xShift.value = columnStart - x;
				xShift.value = (int) (xShift.value - density * 6.0F);
				return true;
			}
		}
		return false;
	}

	/** current active sheet index */
	public int activeSheetIndex = 0;
	int cachedMaxScrollY = -1;
	private boolean needsRedraw = false;

	private ViewCallbacks errorListener;
	private boolean resizeStartPending = false;

	/**
	 * The text box edit manager while a text box is being edited, else null.
	 */
	private TextBoxEditManager clipboardLock = null;

	/**
	 * Handlers are tried in a fixed order: an active dragState, the device scroll controller, the
	 * scroll bars, shapes, scrollBarHost, gestureDetector, then the switch below. An earlier
	 * handler that consumes the event hides it from all later ones.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		updateTouchRegion(event);

		if (dragState != null) {
			return handleTouchEvent(event);
		}

		DeviceScrollController deviceScrollController = getDeviceScrollController();
		if (deviceScrollController.handleTouch(this, event)) {
			return true;
		}
		// Captured before the scroll bars can change it. The tap path below then overwrites it.
		boolean showPopup = deviceScrollController.wasScrolling;
		if (getScrollbarController().handleTouch(this, event)) {
			// A scroll bar drag stops any running fling so the two do not move the view at once.
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			return true;
		}
		if (shapeManager != null && !doubleTapPending) {
			getDrawingRect(dirtyRect);
			int rowh = getHeadingRowHeightInPixels();
			// Shape hit origin: columnCount plus 1, and the heading row height plus 1, minus both
			// scroll offsets. headingPadding 3 adds contentScrollX back, 2 adds contentScrollY
			// back and 1 adds both. With columnCount 40, contentScrollX 100 and scrollX 0 this
			// gives -59, or 41 in mode 3.
			int headerX = columnCount + 1 - mScrollX - scrollX;
			int headerY = rowh + 1 - mScrollY - scrollY;
			if (headingPadding == 3) {
				headerX += mScrollX;
			} else if (headingPadding == 2) {
				headerY += mScrollY;
			} else if (headingPadding == 1) {
				headerX += mScrollX;
				headerY += mScrollY;
			}
			if (shapeManager.onTouch(this, dirtyRect, event, headerX, headerY)) {
				return true;
			}
			if (clipboardLock != null) {
				cancelRefreshTimer();
			}

			// A touch the shape manager does not take clears the shape selection. A redraw happens
			// only if a shape had been selected.
			boolean hadShape = shapeManager.getSelectedShape() != null;
			shapeManager.clearSelection();
			if (excelViewer != null) {
				excelViewer.onShapeSelectionCleared();
			}
			if (hadShape) {
				invalidate();
			}
		}

		// POINTER_UP falls through even when scrollBarHost takes it, so the switch can re-anchor
		// on the remaining pointer.
		if (scrollBarHost != null && scrollBarHost.onTouchEvent(event)
				&& (event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_POINTER_UP) {
			return true;
		}
		if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
			return true;
		}

		boolean handled = true;
		int evtX;
		int evtY;
		int maskedAction = event.getActionMasked();
		float y = event.getY();
		float x = event.getX();
		switch (maskedAction) {
			case MotionEvent.ACTION_POINTER_UP:
				// continue tracking with the remaining pointer
				try {
					// When the first pointer lifts, tracking continues from pointer index 1 and
					// the start point moves there. Any failure reading that pointer is ignored.
					if (VersionCompatibilityUtils.getInstance().isPrimaryPointerUp(event)) {
						x = event.getX(1);
						y = event.getY(1);
						evtX = mLastTouchX = (int) x;
						evtY = mLastTouchY = (int) y;
						touchMode = evtX;
						dragStartY = evtY;
					}
				} catch (Throwable e) {
				}
				break;
			// Stores the content scroll at the press in cellPadding and freezeX, and clears all
			// per-gesture state before hit testing.
			case MotionEvent.ACTION_DOWN: {
				cellPadding = mScrollY;
				freezeX = mScrollX;
				flingStartTime = -1L;
				headingResizePending = false;
				isFormulaBar = false;
				ViewParent parent = getParent();
				mLastTouchX = evtX = (int) x;
				mLastTouchY = evtY = (int) y;
				isMoving = false;
				if (excelViewer != null) {
					isMoving = excelViewer.hideCellPopupIfShown();
				}
				if (activeEditor == null) {
					bitmapCache.setEditorMode(true);
				} else {
					boolean shownTemp = activeEditor.isEditing();
					bitmapCache.setEditorMode(shownTemp);
				}
				doubleTapPending = false;
				autoScrollMode = 0;
				touchMode = evtX;
				dragStartY = evtY;
				hSplitIndex = -2;
				columnToResize = -2;

				int rowh = getHeadingRowHeightInPixels();
				int left = mScrollX + scrollX;
				int top = mScrollY + scrollY;
				scratchRect.set(left, top, getWidth() + left, getHeight() + top);
				int headerWidth = computeHeadingColumnWidth(getBottomRow(scratchRect));
				// Both counters are zeroed so checkEdgeScroll does not start from offsets left by
				// an earlier touch.
				cellHelper.value = 0;
				cellMetrics.value = 0;
				boolean edgeScroll = hitsSelectionEdge(touchMode - getLastHeadingColumnWidth(), cellHelper, headerWidth + 2, dragStartY - getLastHeadingRowHeight(), cellMetrics,
						rowh + 2);

				// a touch on a heading edge marks a row or column for resizing
				if (touchMode >= 0 && touchMode <= headerWidth) {
					if (dragStartY > rowh) {
						if (edgeScroll) {
							int ri = dragStartY - getLastHeadingRowHeight() + cellMetrics.value;
							setRowToResizeByYScrollAware(ri);
							headingResizePending = true;
							if (parent != null) {
								parent.requestDisallowInterceptTouchEvent(true);
							}
						}
					}
				} else {
					if (dragStartY >= 0 && dragStartY <= rowh) {
						if (edgeScroll) {
							int ci = touchMode - getLastHeadingColumnWidth() + cellHelper.value;
							setColumnToResizeByXScrollAware(ci);
							headingResizePending = true;
						}
					}
				}
				drawHeadings = false;

				Selection touchSelection = getActiveTouchSelection();
				// While a whole row or column is selected, presses within 2 pixels past either
				// heading do not start a selection drag.
				boolean heading = (selection.isEntireRows() || selection.isEntireColumns())
						&& (touchMode <= headerWidth + 2 || dragStartY <= rowh + 2);

				// A press that starts a selection drag records its start time for the tap test on
				// release and anchors on the current selection's top-left.
				if (!heading && hSplitIndex < 0 && bitmapCache.startDrag(evtX, evtY, this)) {
					if (columnToResize >= 0 && bitmapCache.isActive()) {
						columnToResize = -2;
					}
					if (columnToResize < 0) {
						lastDrawTime = SystemClock.uptimeMillis();
						dragging2 = true;
						autoScrollMode = 3;
						anchorRow = touchSelection.top;
						anchorCol = touchSelection.left;
						postInvalidate();
					}
				}
				// A press on a heading edge starts a 200 ms timer, replacing any earlier one. If
				// creating it fails, refreshTimer stays null.
				if ((hSplitIndex >= 0 || columnToResize >= 0) && headingResizePending) {
					flingStartTime = SystemClock.uptimeMillis();
					try {
						cancelRefreshTimer();
						refreshTimer = new Timer();
						RefreshTask refreshTask = new RefreshTask();
						refreshTimer.schedule(refreshTask, 200L);
					} catch (Throwable e) {
						refreshTimer = null;
					}
				}
				// The resize indices are cleared right after arming the timer. The actual target
				// is looked up again in ACTION_MOVE once the movement threshold is crossed.
				hSplitIndex = -2;
				columnToResize = -2;
				autoFit2 = true;

				int industry = -1;
				if (touchSelection.isSingleCell() || hasCellContent()) {
					// dragStartRow2 holds the selection's left column and dragStartCol2 its top
					// row. The release path compares them with the tapped cell to spot a second
					// tap on the same cell.
					this.dragStartRow2 = touchSelection.left;
					this.dragStartCol2 = touchSelection.top;
				} else {
					this.dragStartRow2 = this.dragStartCol2 = -1;
				}

				// Handle button press for mouse events.
				if (event != null && excelViewer != null && bitmapCache != null && autoScrollMode == 0) {
					try {
						if (event.getSource() == InputDevice.SOURCE_MOUSE) {
							int bs = event.getButtonState();
							boolean primary = (bs & MotionEvent.BUTTON_PRIMARY) != 0;
							boolean secondary = (bs & MotionEvent.BUTTON_SECONDARY) != 0;
							if (primary || secondary) {
								Selection sel = getActiveTouchSelection();
								if (sel != null) {
									int mr = (int) event.getX();
									int mc = (int) event.getY();
									int headRows = getLastHeadingRowHeight();
									int headCols = getLastHeadingColumnWidth();
									boolean valid = true;
									if (mr <= headCols || mc <= headRows)
										valid = false;
									else if (hasValidationDropdown()) {
										if (bitmapCache.isOnDropdownButton((float) mr, (float) mc))
											valid = false;
									}
									if (valid) {
										if (shapeManager != null) {
											int shapeHeadRows = getLastHeadingRowHeight();
											int shapeOffsetX = getLastHeadingColumnWidth() + 1 - scrollX;
											int shapeOffsetY = shapeHeadRows + 1 - scrollY;
											// Shape coordinates start after the headings and the
											// 1-pixel line. headingPadding decides which content
											// scroll offsets are also subtracted.
											switch (headingPadding) {
												case 2:
													shapeOffsetX -= mScrollX;
													break;
												case 3:
													shapeOffsetY -= mScrollY;
													break;
												case 4:
													shapeOffsetX -= mScrollX;
													shapeOffsetY -= mScrollY;
													break;
												default:
													break;
											}
											industry = shapeManager.hitTest(this, mr, mc, shapeOffsetX, shapeOffsetY);
										}
										// A negative result means no shape was hit, so the click
										// selects a cell.
										if (industry < 0) {
											// a right click inside the selection keeps it
											boolean keepSelection = false;
											if (secondary) {
												getDrawingRect(dirtyRect);
												keepSelection = bitmapCache.isInSelection(dirtyRect.left + mr, dirtyRect.top + mc);
											}
											if (!keepSelection) {
												int row = getRowIndexAtViewY(mc - headRows);
												int col = getColumnIndexAtViewX(mr - headCols);
												selectCell(row, col);
												this.dragging2 = true;

												autoScrollMode = 3;
												// Finishing with moved = false and beginning again
												// starts a new drag anchored at the clicked cell.
												bitmapCache.finishDrag(0, 0, this, false);
												bitmapCache.beginDrag(this);
												anchorRow = sel.top;
												anchorCol = sel.left;
												if (activeEditor != null) {
													notifyCellChanged();
													excelViewer.onActiveCellChanged();
													activeEditor.onSelectionChanged();
												}
												notifySelectionRangeChanged();
												excelViewer.updateSelectionViews();
												postInvalidate();
											}
										}
									}
								}
							}
						}
					} catch (Throwable e) {
					}
				}
				// Left unhandled so the superclass also sees the press and can track a later
				// scroll or fling.
				requestFocus();
				handled = false;
				break;
			}
			case MotionEvent.ACTION_UP: {
				cancelRefreshTimer();
				mLastTouchX = evtX = (int) x;
				mLastTouchY = evtY = (int) y;
				isSelecting = false;
				if (autoScrollMode == 3) {
					boolean moved;
					if (drawHeadings) {
						moved = true;
					} else {
						int dx = touchMode;
						int dy = dragStartY;
						float dXY = Math.abs(x - dx);
						float dyY = Math.abs(y - dy);
						// Same movement threshold as in ACTION_MOVE. drawHeadings latches true
						// once it is crossed, so later checks skip the distance test.
						if (dXY * dXY + dyY * dyY < defaultFontSize * defaultFontSize) {
							moved = false;
						} else {
							drawHeadings = true;
							moved = true;
						}
					}
					bitmapCache.finishDrag(evtX, evtY, this, moved);
					if (activeEditor == null && bitmapCache.hasSelectionChanged(this)) {
						String content = getSelectedCellText(true);
						cellManagementListener.onFlagChanged(content, false);
					}
				}
				this.dragging2 = false;
				dragging = false;
				// A double tap already handled this gesture, so the release does nothing more.
				if (doubleTapPending) {
					doubleTapPending = false;
					break;
				}
				// Tap handling runs only when no drag was active, or a selection drag that never
				// crossed the movement threshold.
				if (!isFormulaBar && (autoScrollMode == 0 || (autoScrollMode == 3 && !drawHeadings))) {
					int row = dragStartRow2;
					int col = dragStartCol2;
					boolean validation = hasValidationDropdown();
					boolean isDropdown = false;
					if (validation) {
						isDropdown = bitmapCache.isOnDropdownButton(x, y);
					}
					if (!isDropdown) {
						// From here row holds the column index under the finger and col the row
						// index. That matches dragStartRow2 and dragStartCol2, which are kept as
						// they are when the tap lands on a validation dropdown button.
						row = getColumnIndexAtViewX((int) (x - getLastHeadingColumnWidth()));
						col = getRowIndexAtViewY((int) (y - getLastHeadingRowHeight()));
					}

					boolean isTap;
					// A selection drag released within 190 ms of its start still counts as a tap.
					if (autoScrollMode == 3 && (SystemClock.uptimeMillis() - lastDrawTime) < 190L)
						isTap = true;
					else {
						isTap = false;
					}

					if (autoScrollMode == 0 || isTap) {
						if (shapeManager != null) {
							getDrawingRect(dirtyRect);
							int rowh = getHeadingRowHeightInPixels();
							int headerX = columnCount + 1 - mScrollX - scrollX;
							int headerY = rowh + 1 - mScrollY - scrollY;
							if (headingPadding == 3) {
								headerX += mScrollX;
							} else if (headingPadding == 2) {
								headerY += mScrollY;
							} else if (headingPadding == 1) {
								headerX += mScrollX;
								headerY += mScrollY;
							}

							boolean tapped = shapeManager.onTap(this, dirtyRect, event, headerX, headerY);
							if (tapped) {
								SheetProtection protectedRanges = null;
								if (sheetModel != null) {
									protectedRanges = sheetModel.getProtection();
								}
								if (protectedRanges != null && protectedRanges.E()) {
									shapeManager.clearSelection();
									if (excelViewer != null) {
										int activeSheet = getActiveSheetIdx();
										excelViewer.showSheetOptions(activeSheet);
									}
								} else if (excelViewer != null) {
									excelViewer.onShapeTapped();
								}
								postInvalidate();
								break;
							}
							postInvalidate();
						}

						// The selection popup opens only for a tap inside the current selection
						// while no editor, marker, table, chart or cell popup is active and the
						// selection is small.
						if (isMoving || excelViewer == null || bitmapCache == null || activeEditor != null || activeMarker != null
								|| excelViewer.tableHelper != null || excelViewer.chartHelper != null || excelViewer.isCellPopupShowing()
								|| !bitmapCache.isInSelection(evtX, evtY)) {
							showPopup = false;
						} else {
							if (selection != null && !PopupBarController.isSelectionSmall(this)) {
								showPopup = false;
							} else {
								showPopup = true;
							}
						}

						// a tap that does not open the popup moves the selection
						if (!showPopup) {
							excelViewer.selectionState.reset();
							// The corner is tested against the heading row height on both axes.
							// The corner passes -1 for both indices, the heading row -1 for the
							// row, and the heading column -1 for the column.
							if (y >= 0.0F && y <= getHeadingRowHeightInPixels()) {
								if (x >= 0.0F && x <= getHeadingRowHeightInPixels()) {
									selectCell(-1, -1);
								} else {
									selectCell(-1, row);
								}
								if (activeEditor == null) {
									String position = getCurrentCellPosition();
									cellManagementListener.onNameChanged("", position);
								}
							} else if (x >= 0.0F && x <= getHeadingRowHeightInPixels()) {
								selectCell(col, -1);
								if (activeEditor == null) {
									String position = getCurrentCellPosition();
									cellManagementListener.onNameChanged("", position);
								}
							} else {
								selectCell(col, row);
								if (activeEditor == null) {
									notifyCellChanged();
									excelViewer.onActiveCellChanged();
								}
							}

							if (activeEditor != null) {
								activeEditor.onSelectionChanged();
							}
							notifySelectionRangeChanged();
							excelViewer.updateSelectionViews();
							applyFormatPainter();
						}
					}

					// a selection that covers exactly one merged region counts as a single cell
					Selection selection = getActiveTouchSelection();
					boolean hRange = selection.isSingleCell();
					if (!hRange) {
						try {
							if (!selection.isEntireColumns() && !selection.isEntireRows()) {
								int rr = selection.top;
								int rc = selection.left;
								org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(rr, rc);
								if (cell != null) {
									org.apache.poi.hssf.b.CellRangeAddressBase r = cell.b();
									if (r != null && r.a == selection.top && r.b == selection.left && r.c == selection.bottom
											&& r.d == selection.right) {
										try {
											// For a single merged region, clipLeft and clipTop
											// take the tapped column and row, clipRight the
											// column's start x and clipBottom its width. A column
											// from 300 to 364 gives 300 and 64. On failure both
											// extents fall back to -1.
											clipLeft = row;
											clipTop = col;
											clipRight = getColumnStartX(row);
											clipBottom = getColumnStartX(row + 1) - clipRight;
										} catch (Throwable th) {
											clipLeft = row;
											clipTop = col;
											clipRight = -1;
											clipBottom = -1;
										}
										hRange = true;
									}
								}
							}
						} catch (Throwable th) {
							hRange = false;
						}
					} else {
						clipLeft = selection.left;
						clipTop = selection.top;
						clipBottom = -1;
						clipRight = -1;
					}

					if (hRange && activeEditor == null && activeMarker == null) {
						org.apache.poi.hssf.usermodel.HSSFSheet sh = sheetModel.getSheet();
						if (sh != null && sh.i(col, row)) {
							// The filter button is sized from the row height. A tap within that
							// width of the column's right edge, or a repeated tap on the selected
							// cell, sets dragging.
							int buttonWidth = clampFilterButtonHeight(getRowHeight(col));
							if (x >= getColumnStartX(row + 1) - buttonWidth || (dragStartRow2 == selection.left && dragStartCol2 == selection.top)) {
								dragging = true;
							}
						}

						isReplacing = false;
						// With validation, a tap on the same cell, or on a cell whose region
						// matches the previous one by d(), sets isReplacing, which cancels both
						// dragging and the popup.
						if (validation) {
							if (dragging && !isDropdown) {
								isReplacing = false;
							} else if (col == dragStartCol2 && row == dragStartRow2) {
								isReplacing = true;
							} else {
								org.apache.poi.hssf.usermodel.HSSFCell cell = getCellAt(col, row);
								org.apache.poi.hssf.usermodel.HSSFCell lastCell = getCellAt(dragStartCol2, dragStartRow2);
								if (cell != null && lastCell != null) {
									org.apache.poi.hssf.b.CellRangeAddressBase range = cell.b();
									org.apache.poi.hssf.b.CellRangeAddressBase lastRange = lastCell.b();
									if (range != null && lastRange != null) {
										if (range.d(lastRange)) {
											isReplacing = true;
										} else {
											isReplacing = false;
										}
									} else {
										isReplacing = (col == dragStartCol2 && row == dragStartRow2);
									}
								} else {
									isReplacing = (col == dragStartCol2 && row == dragStartRow2);
								}
							}
						}
						if (isReplacing) {
							dragging = false;
							showPopup = false;
						} else if (dragging) {
							ExcelViewer localViewer = excelViewer;
							if (localViewer.formatPainterHelper != null) {
								Handler handler = AppContext.handler;
								if (handler != null) {
									handler.removeCallbacks(localViewer.formatPainterHelper);
								}
							}
						}
					}
					if (showPopup) {
						excelViewer.showSelectionPopup();
					}
				} else {
					handled = false;
				}
				dragStartY = 0;
				touchMode = 0;
				// Commit failures go to errorListener instead of propagating out of the touch
				// handler. Index and dragEndRow are reset either way, so a resize is committed at
				// most once.
				if (columnToResize >= -1) {
					try {
						sheetModel.commitResize(false, columnToResize, dragEndRow);
						if (excelViewer != null) {
							excelViewer.postUpdateLayout();
						}
					} catch (Throwable th) {
						if (errorListener != null) {
							errorListener.onError(th);
						}
					}
					columnToResize = -2;
					dragEndRow = -1;
				}
				if (hSplitIndex >= -1) {
					try {
						sheetModel.commitResize(true, hSplitIndex, dragEndRow);
						if (excelViewer != null) {
							excelViewer.postUpdateLayout();
						}
					} catch (Throwable th2) {
						if (errorListener != null) {
							errorListener.onError(th2);
						}
					}
					hSplitIndex = -2;
					dragEndRow = -1;
				}
				autoScrollMode = 0;
				isFormulaBar = false;
				postInvalidate();
				// readOnly is set only while the cell text requests focus and cleared right after.
				if (activeEditor != null) {
					excelViewer.readOnly = true;
					excelViewer.getCellText().requestFocus();
					excelViewer.readOnly = false;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (doubleTapPending || isSelecting) {
					break;
				}
				if (autoScrollMode == 2) {
					if (resizeStartPending) {
						// The first move after the resize starts only records the finger's offset
						// from the edge. Later moves subtract it, so the edge does not jump by
						// that offset.
						headingScrollMode = (int) (x - touchMode);
						resizeStartPending = false;
					} else {
						int c = columnToResize;
						int dx2 = Math.round(x - touchMode);
						int columnWidth = getColumnWidth(c);
						cachedMaxScrollX = -1;
						dx2 -= headingScrollMode;
						int W = columnWidth + dx2;
						int minWidth = (int) (getDefaultCharWidthInPixels() * 2.0F);
						// A column never gets narrower than two default character widths. dx2 is
						// clamped with it so the cached offsets shift by the width actually
						// applied.
						if (W <= minWidth) {
							dx2 = minWidth - columnWidth;
							W = minWidth;
						}
						// Widths are stored in 1/256 of the default character width: with W = 70
						// and a character width of 7 this is 70 * 256 / 7 = 2560.
						int unit256 = (int) ((W << 8) / getDefaultCharWidthInPixels());
						sheetModel.setColumnWidth(c, unit256);
						shiftColumnOffsets(c, dx2);
						// The edge is re-anchored to the column's new right edge in view
						// coordinates, so the next move measures from there. Frozen columns ignore
						// contentScrollX. The +2 and columnOffset (the heading width) match the
						// value set when the resize began.
						touchMode = getColumnOffset(columnToResize + 1);
						if (sheetModel.isFrozen() && sheetModel.getFrozenColumns() > columnToResize) {
							touchMode -= scrollX;
						} else {
							touchMode -= mScrollX + scrollX;
						}
						touchMode = touchMode + 2;
						touchMode = touchMode + columnOffset;
					}
					postInvalidate();
					autoFit2 = false;
				} else if (autoScrollMode == 1) {
					if (resizeStartPending) {
						headingScrollMode = (int) (y - dragStartY);
						resizeStartPending = false;
					} else {
						int r = hSplitIndex;
						int dy2 = Math.round(y - dragStartY);
						int rowHeight = getRowHeight(r);
						cachedMaxScrollY = -1;
						dy2 -= headingScrollMode;
						int H = rowHeight + dy2;
						int minHeight = getHeadingRowHeightInPixels();
						// A row never gets lower than the heading row.
						if (H <= minHeight) {
							H = minHeight;
							dy2 = H - rowHeight;
						}
						sheetModel.setRowHeight(r, metrics.pixelsToUnits(H));
						shiftRowOffsets(hSplitIndex, dy2);
						// Same re-anchoring as for columns: the new bottom edge of the row, plus 2
						// and the heading row height.
						dragStartY = getRowOffset(hSplitIndex + 1);
						if (sheetModel.isFrozen() && sheetModel.getFrozenRows() > hSplitIndex) {
							dragStartY -= scrollY;
						} else {
							dragStartY -= mScrollY + scrollY;
						}
						dragStartY = dragStartY + 2;
						dragStartY = dragStartY + getHeadingRowHeightInPixels();
					}
					postInvalidate();
					autoFit2 = false;
				} else if (autoScrollMode == 3) {
					boolean moved;
					if (drawHeadings) {
						moved = true;
					} else {
						int dx = touchMode;
						int dy = dragStartY;
						float dXY = Math.abs(x - dx);
						float dyY = Math.abs(y - dy);
						if (dXY * dXY + dyY * dyY < defaultFontSize * defaultFontSize) {
							moved = false;
						} else {
							drawHeadings = true;
							moved = true;
						}
					}
					if (moved) {
						autoFit2 = false;
						bitmapCache.updateDrag((int) x, (int) y, this);
						notifySelectionRangeChanged();
						excelViewer.updateSelectionViews();
						postInvalidate();
					}
				} else if (autoScrollMode == 0) {
					int distX = touchMode;
					int distY = dragStartY;
					float dXY = Math.abs(x - distX);
					float dyY = Math.abs(y - distY);
					// Movement only counts once the squared distance exceeds defaultFontSize
					// squared; with 12 that is a 12-pixel radius (144). Then the gesture becomes a
					// row resize, a column resize or a scroll.
					if (dXY * dXY + dyY * dyY > defaultFontSize * defaultFontSize) {
						cancelRefreshTimer();
						resizeStartPending = false;
						int rowh = getHeadingRowHeightInPixels();
						int left = mScrollX + scrollX;
						int top = mScrollY + scrollY;
						scratchRect.set(left, top, getWidth() + left, getHeight() + top);
						int headerWidth = computeHeadingColumnWidth(getBottomRow(scratchRect));
						cellHelper.value = 0;
						cellMetrics.value = 0;
						boolean edgeScroll = hitsSelectionEdge(touchMode - getLastHeadingColumnWidth(), cellHelper, headerWidth + 2, dragStartY - getLastHeadingRowHeight(), cellMetrics,
								rowh + 2);
						if (!headingResizePending && edgeScroll) {
							// Resize targets are looked up at the current point and, if none is
							// found, again at the press point. When a heading edge was already hit
							// on the press, only the press point is used.
							startHeadingResize((int) x + cellHelper.value, (int) y + cellMetrics.value, rowh, headerWidth);
							if (hSplitIndex < 0 && columnToResize < 0) {
								startHeadingResize(touchMode + cellHelper.value, dragStartY + cellMetrics.value, rowh, headerWidth);
							}
						} else if (edgeScroll) {
							startHeadingResize(touchMode + cellHelper.value, dragStartY + cellMetrics.value, rowh, headerWidth);
						}
						if (hSplitIndex >= 0) {
							dragStartY = 0;
							dragStartY = getRowOffset(hSplitIndex + 1);
							if (sheetModel.isFrozen() && sheetModel.getFrozenRows() > hSplitIndex) {
								dragStartY -= scrollY;
							} else {
								dragStartY -= mScrollY + scrollY;
							}
							dragStartY = dragStartY + 2;
							dragStartY = dragStartY + rowh;
							autoScrollMode = 1;
							autoFit2 = false;
							// The starting size is captured in the same units commitResize
							// receives: sheet units for rows and 1/256 character widths for
							// columns.
							dragEndRow = getRowHeight(hSplitIndex);
							dragEndRow = metrics.pixelsToUnits(dragEndRow);
						} else {
							// Neither a row nor a column is resized, so the gesture is handed to
							// the superclass as a scroll.
							if (columnToResize < 0) {
								// neither a row nor a column is resized: let the view scroll
								autoScrollMode = 4;
								handled = false;
								break;
							}
							touchMode = 0;
							touchMode = getColumnOffset(columnToResize + 1);
							if (sheetModel.isFrozen() && sheetModel.getFrozenColumns() > columnToResize) {
								touchMode -= scrollX;
							} else {
								touchMode -= mScrollX + scrollX;
							}
							touchMode = touchMode + 2;
							columnOffset = headerWidth;
							touchMode = touchMode + columnOffset;
							autoScrollMode = 2;
							autoFit2 = false;
							dragEndRow = getColumnWidth(columnToResize);
							dragEndRow = (int) ((dragEndRow << 8) / getDefaultCharWidthInPixels());
						}
					}
				} else {
					handled = false;
				}
				break;
			}
			// Falls through, so the superclass also receives the cancel.
			case MotionEvent.ACTION_CANCEL:
				cancelRefreshTimer();
				doubleTapPending = false;
				isFormulaBar = false;
				isSelecting = false;
			default:
				handled = false;
				break;
		}
		// Returns true even when unhandled, so the view keeps getting the rest of the gesture.
		if (!handled) {
			super.onTouchEvent(event);
		}
		return true;
	}

	public Bitmap cachedBitmap = null;

	public int bitmapCacheState = 0;

	/**
	 * These edge and range tests are false unless the selection spans the matching axis.
	 */
	private boolean isRightEdge(int col) {
		return selection.isEntireColumns() && col == selection.right;
	}

	private boolean isBottomEdge(int row) {
		return selection.isEntireRows() && row == selection.bottom;
	}

	private boolean isInSelectionRows(int r) {
		return selection.isEntireRows() && selection.top <= r && r <= selection.bottom;
	}

	private boolean isInSelectionCols( int c) {
		return selection.isEntireColumns() && selection.left <= c && c <= selection.right;
	}

	/**
	 * Draws horizontal lines, then vertical ones: first for the frozen rows or columns, then for
	 * the scrolling area. Each line sits on the last pixel of its row or column, offset by the
	 * heading size plus 2; for example a heading of 20 and a 24-pixel row 0 put its line at 20 + 2
	 * + 24 - 1 = 45 before scrolling.
	 */
	private void drawGridLines(Canvas canvas, Paint paint, VisibleRange bounds) {

		if (sheetModel != null) {
			boolean visible = sheetModel.isGridVisible();
			if (!visible) {
				return;
			}
		}

		int heading = getHeadingRowHeightInPixels();
		int headingLeft = computeHeadingColumnWidth(bounds.lastRow);
		int width = getWidth();
		int height = getHeight();

		int rows = 0;
		int cols = 0;
		int sum = 0;

		int startY = 0;
		int startX = 0;

		boolean exist = sheetModel.isFrozen();

		if (exist) {
			rows = sheetModel.getFrozenRows();

			sum = getRowOffset(0);

			sum += heading + 2;

			for (int r = 0; r < rows; r++) {
				int height1 = getRowHeightIncludingGap(r);
				// Zero-height rows add no line.
				if (height1 == 0) {
					continue;
				}
				sum += height1;

				if (sum >= scrollY) {
					gridPainter.applyGridLinePaint(paint);
					int x = sum - 1;
					canvas.drawLine(headingLeft + 2, x - scrollY, width, x - scrollY, paint);
				}
			}
		}

		// scrolling rows start below the frozen ones
		if (bounds.firstRow >= rows) {
			rows = bounds.firstRow;
		}
		startY = getRowOffset(rows) - mScrollY;

		// Bottom edge of the frozen rows in view coordinates; lines of scrolling rows above it are
		// not drawn, so they stay out of the frozen pane. Without freeze panes this is -scrollY.
		int drawStartY = sum - scrollY;

		sum = startY - scrollY + heading + 2;
		for (int r = rows; r <= bounds.lastRow; r++) {
			int h = getRowHeightIncludingGap(r);
			if (h == 0) {
				continue;
			}
			sum += h;
			gridPainter.applyGridLinePaint(paint);

			if (sum >= drawStartY) {
				float f = sum - 1;
				canvas.drawLine(headingLeft + 2, f, width, f, paint);
			}
		}

		if (exist) {
			cols = sheetModel.getFrozenColumns();
			sum = getColumnOffset(0);
			sum += headingLeft + 2;
			for (int c = 0; c < cols; c++) {
				int width1 = getColumnWidthIncludingGap(c);
				sum += width1;

				if (sum >= scrollX) {
					gridPainter.applyGridLinePaint(paint);
					int x = sum - 1;
					canvas.drawLine(x - scrollX, heading + 2, x - scrollX, height, paint);
				}
			}
		} else {
			// Without freeze panes the column threshold starts from 0.
			sum = 0;
		}

		// scrolling columns start right of the frozen ones
		if (bounds.firstColumn >= cols) {
			cols = bounds.firstColumn;
		}
		startX = getColumnOffset(cols) - mScrollX;

		// Reused as the right edge of the frozen columns, the horizontal counterpart of the row
		// threshold above.
		drawStartY = sum - scrollX;

		sum = startX - scrollX + headingLeft + 2;
		for (int c = cols; c <= bounds.lastColumn; c++) {
			int width1 = getColumnWidthIncludingGap(c);
			sum += width1;
			gridPainter.applyGridLinePaint(paint);

			if (sum >= drawStartY) {
				float x = sum - 1;
				canvas.drawLine(x, heading + 2, x, height, paint);
			}
		}
	}

	/**
	 * Draws the two freeze lines at the frozen rows' bottom and the frozen columns' right edge,
	 * and stores those view positions in headingRowHeight and headingColumnWidth for Home and
	 * Ctrl+Home; both are 0 without freeze panes.
	 */
	private void drawSelectionBounds( Canvas canvas, Paint paint, VisibleRange visibleRange) {
		if (!sheetModel.isFrozen()) {
			headingColumnWidth = 0;
			headingRowHeight = 0;
			return;
		}
		int heading = getHeadingRowHeightInPixels();
		int headingLeft = computeHeadingColumnWidth(visibleRange.lastRow);
		int width = getWidth();
		int height = getHeight();

		int x1 = getRowOffset(sheetModel.getFrozenRows());
		int r = x1 + heading + 2;

		int x2 = getColumnOffset(sheetModel.getFrozenColumns());
		int c = x2 + headingLeft + 2;

		r = r - scrollY;
		c = c - scrollX;

		gridPainter.applyFreezeLinePaint(paint);

		float y = r - 1;
		canvas.drawLine(headingLeft + 2, y, width, y, paint);
		float x = c - 1;
		canvas.drawLine(x, heading + 2, x, height, paint);
		headingColumnWidth = c;
		headingRowHeight = r;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean consumed = false;


		if (event == null) {
			return false;
		}

		if (excelViewer == null) {
			return false;
		}

		boolean key = false;
		try {
			// Only ACTION_DOWN is handled; every other action returns false.
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				return false;
			}

			boolean alt = event.isAltPressed();
			boolean control;
			if (excelViewer == null) {
				control = false;
			} else {
				control = excelViewer.ctrlDown;
			}
			// From here on the key counts as handled unless a branch below resets it.
			key = true;

			// Ctrl comes from the viewer's own flag first, then from the event's meta state.
			if (!control) {
				control = VersionCompatibilityUtils.get().isCtrlPressed(event);
			}

			boolean shift = event.isShiftPressed();

			boolean keysVisible;
			// keysVisible is true while a cell is being edited or editing is forced by ExcelFlags;
			// it gates Ctrl+V, Ctrl+X and Enter.
			if (!excelViewer.cellEditing && !ExcelFlags.forceCellEditing) {
				keysVisible = false;
			} else {
				keysVisible = true;
			}

			int masked;
			// Codes and KeyShortcuts are mapped onto the platform codes the switch below expects;
			// Shift turns the zoom key into zoom out.
			if ((keyCode == KeyEvent.KEYCODE_PAGE_UP) || KeyShortcuts.matches(event, keyCode, KeyShortcuts.PAGE_UP)) {
				masked = KeyEvent.KEYCODE_PAGE_UP;
			} else if ((keyCode == KeyEvent.KEYCODE_PAGE_DOWN) || KeyShortcuts.matches(event, keyCode, KeyShortcuts.PAGE_DOWN)) {
				masked = KeyEvent.KEYCODE_PAGE_DOWN;
			} else if ((keyCode == KeyEvent.KEYCODE_ZOOM_IN) || KeyShortcuts.matches(event, keyCode, KeyShortcuts.ZOOM)) {
				if (shift) {
					masked = KeyEvent.KEYCODE_ZOOM_OUT;
				} else {
					masked = KeyEvent.KEYCODE_ZOOM_IN;
				}
			} else if ((keyCode == KeyEvent.KEYCODE_TAB) || KeyShortcuts.matches(event, keyCode, KeyShortcuts.NEXT_ITEM)) {
				masked = KeyEvent.KEYCODE_TAB;
			} else {
				masked = keyCode;
			}

			// navigate previous/next are treated as Alt+Up/Alt+Down
			if (VersionCompatibilityUtils.mapsNavigateKeys()) {
				// 260 and 261 are the platform NAVIGATE_PREVIOUS and NAVIGATE_NEXT codes, remapped
				// to DPAD up (19) and down (20).
				switch (masked) {
					case 260:
						masked = 19;
						alt = true;
						break;
					case 261:
						masked = 20;
						alt = true;
						break;
					default:
						break;
				}
			}

			boolean handled = false;
			switch(masked) {
				case 4:
					// back key coming from a mouse
					if (event.getSource() == 8194) {
						excelViewer.handleBackNavigation();
						consumed = true;
						handled = true;
					}
					break;

				// Ctrl+C (KEYCODE_C); adding Alt or Shift leaves it unhandled.
				case 31:
					if(alt) {
						break;
					}

					if(!control || shift) {
						break;
					}

					setSelectionMode(false);
					excelViewer.copySelectionToClipboard();
					consumed = true;
					handled = true;
					break;

				// Ctrl+V; while a cell is being edited the key is left unhandled and passed on. It
				// never sets consumed.
				case 50:
					if(alt) {
						break;
					}

					if(!control || shift) {
						break;
					}

					if(keysVisible) {
						break;
					}

					setSelectionMode(false);
					excelViewer.paste(false);
					handled = true;
					break;

				// Ctrl+X, under the same conditions as Ctrl+V.
				case 52:
					if(alt) {
						break;
					}

					if(!control || shift) {
						break;
					}

					if(keysVisible) {
						break;
					}

					setSelectionMode(false);
					excelViewer.onEditAction();
					handled = true;
					break;

				// Ctrl+A leaves selection mode and refreshes the selection.
				case 29:
					if(alt) {
						break;
					}

					if(!control || shift) {
						break;
					}

					setSelectionMode(false);
					refreshSelection();
					handled = true;
					break;

				// Shift+Space without Ctrl or Alt keeps the top and bottom rows, passes -1 for
				// both column bounds, and keeps the stored anchor cell.
				case 62:
					if(alt) {
						break;
					}
					if(control) {
						break;
					}
					if(!shift) {
						break;
					}

					setSelectionMode(false);

					Selection rowSelection = getActiveTouchSelection();
					rowSelection.setRange(rowSelection.top, -1, rowSelection.bottom, -1, anchorRow, anchorCol);
					postInvalidate();
					handled = true;
					break;

				// Enter and DPAD center (66, 23) act only while editing; the viewer's
				// handleBackKey gets the first chance, otherwise moveAfterEnter runs with the
				// Shift state.
				case 66:
				case 23:
					if(alt) {
						break;
					}
					if(control) {
						break;
					}
					if(!keysVisible) {
						break;
					}
					if (excelViewer.handleBackKey(shift))
					{
						consumed = true;
					} else {
						moveAfterEnter(shift);
					}
					handled = true;
					break;

				// Tab acts whether or not a cell is being edited; handleTabKey gets the first
				// chance.
				case 61:
					if(alt) {
						break;
					}
					if(control){
						break;

					}
					if (excelViewer.handleTabKey(shift)){
						consumed = true;
					} else {
						moveAfterTab(shift);
					}
					handled = true;
					break;


				// Page Up (92) without Ctrl scrolls the selection into view; Ctrl alone stops the
				// scroll animation, and Ctrl with Alt or Shift is unhandled.
				case 92:
					if(!control) {
						scrollSelectionIntoView(false , alt , shift);
						handled = true;
						break;
					}
					if(alt || shift){
						break;
					}
					excelViewer.stopScrollAnimation();
					handled = true;
					break;

				// Page Down (93) mirrors Page Up, with Ctrl alone starting the scroll animation.
				case 93:
					if(!control) {
						scrollSelectionIntoView(true , alt , shift);
						handled = true;
						break;
					}
					if(alt || shift){
						break;
					}
					excelViewer.startScrollAnimation();
					handled = true;
					break;


				case 19:
				case 20:
				case 21:
				case 22:
					// Arrow keys (19 to 22 are DPAD up, down, left, right): the return value
					// follows handleKeyEvent, and the cell-change notice is sent only when it
					// returned false.
					key = handleKeyEvent(event);
					consumed = !key;
					handled = true;
					break;

				// KEYCODE_MOVE_HOME. As with End, Shift inverts mShiftToggled only around the
				// move, and the flag is restored even when the move throws.
				case 122:
					if(alt){
						break;
					}

					if(shift) {
						mShiftToggled = !mShiftToggled;
					}

					try {
						Selection sel = getActiveTouchSelection();

						int col = sel.selCol;
						int row = sel.selRow;


						// Ctrl+Home scrolls to the origin and targets the cell at the freeze edges
						// stored by drawSelectionBounds, with the row stepped back when it is
						// above 0.
						if(control) {
							scrollTo(0, 0);

							col = getColumnIndexAtViewX(headingColumnWidth);
							row = getRowIndexAtViewY(headingRowHeight);
							if(row > 0) {
								row -= 1;
							}
						} else {
							// Plain Home keeps the vertical scroll offset and goes to the column
							// at the frozen edge; when the active cell is the top of the
							// selection, the row becomes its bottom.
							scrollTo(0, mScrollY);

							col = getColumnIndexAtViewX(headingColumnWidth);
							if(sel.top == sel.selRow) {
								row = sel.bottom;
							}
						}

						// Skips the scroll and redraw when the target is already the current cell.
						if(row != sel.selRow || col != sel.selCol ){
							scrollAndInvalidate(row , col);
						}

					}catch (Throwable ignored) {
					}
					if (shift)
					{
						mShiftToggled = !(mShiftToggled);
					}

					handled = true;
					break;


				// Zoom keys (168, 169) act regardless of modifiers.
				case 168:
					zoomIn();
					consumed = true;
					handled = true;
					break;
				case 169:
					zoomOut();
					consumed = true;
					handled = true;
					break;

				// KEYCODE_MOVE_END, acting only with Ctrl and without Alt. Shift inverts
				// mShiftToggled for the duration of the move and is inverted back below, so the
				// flag ends unchanged even when the move throws.
				case 123:
					if(alt){
						break;
					}
					if(!control) {
						break;
					}

					if(shift) {
						mShiftToggled = !mShiftToggled;
					}

					try {
						Selection selection = getActiveTouchSelection();
						org.apache.poi.hssf.usermodel.HSSFSheet sheet2 = getActiveSheet();

						if(sheet2 == null) {
							selection.setCell( 0, 0);
						} else {
							try {
								org.apache.poi.hssf.a.SheetModel internalSheet = sheet2.b;
								if(internalSheet == null) {
									selection.setCell( 0, 0);
								} else {
									RowRecordsAggregate rowsAggregate = internalSheet.getRows();
									if (rowsAggregate == null) {
										selection.setCell( 0, 0);
									} else {
										ValueRecordsAggregate values = rowsAggregate._valuesAgg;
										if (values == null) {
											selection.setCell(0, 0);
										} else {
											CellValueRecordInterface[][] cells = values.records;
											if (cells == null) {
												selection.setCell(0, 0);
											} else {
												// last row and column holding a non-blank cell
												int row = 0;
												short column = 0;

												int size = cells.length;
												// Takes the largest row and the largest column over
												// all non-blank records independently, so the target
												// may be an empty cell; for example values only at
												// (5,0) and (0,9) select (5,9). Blank records are
												// skipped because they carry formatting, not a
												// value.
												for (int i = 0; i < size; i++) {
													CellValueRecordInterface[] records = cells[i];
													if (records == null) {
														continue;
													}

													for (CellValueRecordInterface record : records) {
														if (record == null) {
															continue;
														}

														if (!(record instanceof BlankRecord)) {
															int r = record.e();
															if (row < r)
																row = r;

															short col = record.f();

															if (column < col)
																column = col;
														}
													}
												}
												selection.setCell(row , column);
											}
										}
									}
								}
							} catch (Throwable throwable) {
								// Any failure while walking the record structure falls back to the
								// first cell, just as each null link above does.
								selection.setCell(0, 0);
							}
						}

						scrollAndInvalidate(selection.selRow, selection.selCol);
					} catch (Throwable ignored) {
					}

					if(shift) {
						mShiftToggled = !mShiftToggled;
					}
					handled = true;
					break;

				default:
					break;
			}
			// Keys not matched above still count as consumed, so the cell-change notice is sent,
			// but the method returns false so the key goes on to the IME and normal dispatch.
			if (!handled) {
				consumed = true;
				key = false;
			}

		} catch(Throwable e) {
			// A failure during key handling is reported and the key is passed on as unhandled;
			// consumed is not acted on in that case.
			excelViewer.reportException(e);
			return false;
		}

		try {
			// No cell-change notice is sent while a formula editor or an overlay marker is active.
			if(consumed) {
				if(activeEditor == null && activeMarker == null) {
					notifyCellChanged();
				}
			}
		} catch (Throwable e) {
			excelViewer.reportException(e);
		}

		return key;
	}

	// Records on touch-down which frozen pane was hit
	private void updateTouchRegion(MotionEvent event) {
		if(event == null) {
			return;
		}

		try {
			// Masking with 255 (ACTION_MASK) drops the pointer index bits; only ACTION_DOWN (0)
			// updates the region.
			int action = event.getAction() & 255;
			if(action != 0) {
				return;
			}

			boolean exist;

			exist = sheetModel.isFrozen();

			if(!exist) {
				headingPadding = 4;
				return;
			}




			float y = event.getY();
			float x = event.getX();

			int headHeight = getHeadingRowHeightInPixels();


			int defaultWidth = columnCount;
			int rows = 0;
			int col = 0;

			// Starts as 4 (outside); becomes 2 above the frozen-row edge, then 1 if also left of
			// the frozen-column edge, or 3 if only left of it.
			headingPadding = 4;

			if(exist) {
				rows = sheetModel.getFrozenRows();
				col = sheetModel.getFrozenColumns();
			}


			int minY = defaultWidth + 1;
			int minX = headHeight + 1;
			if(exist) {
				if(rows > 0) {
					int c = minY + getRowOffset(rows);
					if(y < c) {
						headingPadding = 2;
					}
				}

				if(col > 0) {
					int r = minX + getColumnOffset(col);
					if(x < r) {
						if(2 == headingPadding) {
							headingPadding = 1;
						} else {
							headingPadding = 3;
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure counts the touch as outside the frozen panes.
			headingPadding = 4;
		}
	}

	private void notifyEditEnded() {
		cellManagementListener.onModeChanged(false);
	}

	public boolean active;

	private boolean isScaling = false;

	protected int anchorColumn = 0;

	/** draw selection handles */
	private boolean showSelectionHandles = true;

	protected HeadingCell cellStyle = null;

	/** draw row and column headings to canvas */
	private void drawCells(final Canvas canvas, final Paint paint,
			final VisibleRange range) {
		// Created once and reused for every heading cell. setCell is called before each draw, so
		// no state carries between cells.
		if (cellStyle == null) {
			cellStyle = new HeadingCell(gridPainter, cellBounds);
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
			frozenRow = sheetModel.getFrozenRows();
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
		int rowTop = getRowOffset(startRow) - mScrollY - scrollY + nHeight + 2;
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
			frozenColumn = sheetModel.getFrozenColumns();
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
					cellStyle.setCell(A1(col), false,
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
		int colLeft = getColumnOffset(startCol) - mScrollX - scrollX + nWidth + 2;
		// columns that start left of the frozen columns are clipped to them
		boolean dirtyCol = colLeft < frozenRight;

		HSSFSheet sheet = null;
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
						val = A1(col);
					}
					cellStyle.setCell(val, false, drawSelection && selection.containsColumn(col),
							isRightEdge(col), isInSelectionCols(col), scale);
				} else {
					cellStyle.setCell(A1(col), false, drawSelection && selection.containsColumn(col),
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

			int selLeft = getColumnOffset(selection.selCol) - mScrollX - scrollX + nWidth + 2;
			int selTop = getRowOffset(selection.selRow) - mScrollY - scrollY + nHeight + 2;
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
		if (shapeManager == null) {
			return;
		}

		commitPendingSelection();

		// Float division; a zoom of 75 gives a scale of 0.75, where integer division would give 0.
		shapeManager.setScale(zoomPercent / 100.0f);

		final int tpWdth = getHeadingRowHeightInPixels();
		int LeftWdth = computeHeadingColumnWidth(range.lastRow);
		visibleBounds.set(visibleRect);
		visibleBounds.left += LeftWdth + 2;
		visibleBounds.top += tpWdth + 2;

		boolean frozen = sheetModel.isFrozen();
		int frozenRow;
		int frozenColumn;
		if (frozen) {
			frozenRow = sheetModel.getFrozenRows();
			frozenColumn = sheetModel.getFrozenColumns();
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
					shapeManager.draw(canvas, this, range, originX - scrollX, originY - scrollY);
					canvas.restoreToCount(level);

					// frozen rows, scrolled columns
					visibleBounds.left = new_left - scrollX;
					visibleBounds.right = visibleRect.right;
					range.firstColumn = firstColumn;
					range.lastColumn = lastColumn;
					level = canvas.save();
					canvas.clipRect(visibleBounds);
					shapeManager.draw(canvas, this, range, originX - mScrollX - scrollX, originY - scrollY);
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
					shapeManager.draw(canvas, this, range, originX - scrollX, originY - mScrollY - scrollY);
					canvas.restoreToCount(level);

					// scrolled rows and columns
					visibleBounds.left = new_left - scrollX;
					visibleBounds.right = visibleRect.right;
					range.lastColumn = lastColumn;
					range.firstColumn = firstColumn;
					level = canvas.save();
					canvas.clipRect(visibleBounds);
					shapeManager.draw(canvas, this, range, originX - mScrollX - scrollX,
							originY - mScrollY - scrollY);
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
				shapeManager.draw(canvas, this, range, originX - mScrollX - scrollX, originY - scrollY);
				canvas.restoreToCount(level);

				// scrolled rows
				visibleBounds.left = new_left;
				visibleBounds.top = new_top - scrollY;
				visibleBounds.bottom = visibleRect.bottom;
				range.firstRow = firstRow;
				range.lastRow = lastRow;
				level = canvas.save();
				canvas.clipRect(visibleBounds);
				shapeManager.draw(canvas, this, range, originX - mScrollX - scrollX,
						originY - mScrollY - scrollY);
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
				shapeManager.draw(canvas, this, range, originX - scrollX, originY - mScrollY - scrollY);
				canvas.restoreToCount(level);

				// scrolled columns
				visibleBounds.right = visibleRect.right;
				visibleBounds.left = new_left - scrollX;
				range.firstColumn = firstColumn;
				range.lastColumn = lastColumn;
				level = canvas.save();
				canvas.clipRect(visibleBounds);
				shapeManager.draw(canvas, this, range, originX - mScrollX - scrollX,
						originY - mScrollY - scrollY);
				canvas.restoreToCount(level);

				canvas.restoreToCount(count);
				return;
			}
		}

		shapeManager.draw(canvas, this, range, LeftWdth + 1 - mScrollX - scrollX,
				tpWdth + 1 - mScrollY - scrollY);
		canvas.restoreToCount(count);
	}

	/** update selection bounds */
	private boolean updateSelectionBounds(final VisibleRange range,
			final Selection selection) {
		boolean frozen = sheetModel.isFrozen();
		int frozenRow;
		int frozenColumn;
		if (frozen) {
			frozenRow = sheetModel.getFrozenRows();
			frozenColumn = sheetModel.getFrozenColumns();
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
				x1 = getColumnOffset(left) - mScrollX - scrollX + LeftWdth + 2;
			}

			int splitX = getColumnOffset(frozenColumn) + LeftWdth + 2 - scrollX;
			if (selection.right < frozenColumn) {
				x2 = getColumnOffset(right) + LeftWdth + 2 - scrollX;
			} else {
				x2 = getColumnOffset(right) - mScrollX - scrollX + LeftWdth + 2;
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
				y1 = getRowOffset(top) - mScrollY + tpWdth + 2 - scrollY;
			}

			if (selection.bottom < frozenRow) {
				y2 = getRowOffset(bottom) + tpWdth + 2 - scrollY;
			} else {
				y2 = getRowOffset(bottom) - mScrollY + tpWdth + 2 - scrollY;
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
			x1 = getColumnOffset(left) - mScrollX - scrollX + LeftWdth + 2;
			y1 = getRowOffset(top) - mScrollY - scrollY + tpWdth + 2;
			x2 = getColumnOffset(right) - mScrollX - scrollX + LeftWdth + 2;
			y2 = getRowOffset(bottom) - mScrollY - scrollY + tpWdth + 2;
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

		final boolean bFullRowSelection = selection.isEntireRows();
		final boolean bFullColumnSelection = selection.isEntireColumns();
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
	protected int defaultCellSize = 24;
	private boolean needsRelayout = false;
	public TableOverlay overlay = null;
	public int activeSheetIdx = 0;

	// ========== Rendering State ==========
	public Canvas currentCanvas = null;
	/**
	 * Selection outline width; mDragSelectionSize replaces it for the active selection while
	 * dragging.
	 */
	private float mSelectionSize = 2.0F;
	private float mDragSelectionSize = 2.0F;

	/**
	 * Draws every non-active selection first and the active one last, so the active outline ends
	 * up on top. Selections whose sheet differs from the active sheet are skipped.
	 */
	private void drawSelections(Canvas canvas, Paint paint, VisibleRange range) {
		if (this.activeEditor == null) {
			return;
		}
		// Stays disabled unless the active selection is actually drawn below. When nothing is
		// drawn, no stale bounds remain registered from an earlier frame.
		bitmapCache.setEnabled(false);
		float swidth = paint.getStrokeWidth();
		int len = this.activeEditor.selections.size();
		int act = getActiveSheetIdx();
		for (int idx = 0; idx < len; idx++) {
			if (idx != this.activeEditor.activeIndex) {
				Selection sel = this.activeEditor.getSelection(idx);
				if (sel != null) {
					int sheetIndex = sel._sheetIndex;
					// a selection without its own sheet index belongs to the sheet kept in activeSheetState
					if (sheetIndex < 0 ? activeSheetState != null && activeSheetState.row != act : sheetIndex != act) {
						continue;
					}
				}
				if (sel != null && updateSelectionBounds(range, sel)) {
					int clipTop = cellBounds2.top;
					int top = cellBounds2.bottom;
					int height = cellBounds2.height;
					int clipLeft = cellBounds2.left;
					int left = cellBounds2.right;
					int width = cellBounds2.width;
					int bottom = height + top;
					if (clipTop < bottom) {
						int right = width + left;
						if (clipLeft < right) {
							int x0 = clipLeft - 1;
							int y0 = clipTop - 1;
							// Replaces the alpha byte with 0x50 and keeps the RGB. For example,
							// 0xFF3366CC becomes 0x503366CC, so overlapping selections stay
							// see-through.
							applyPaint(paint, false, this.activeEditor.getColor(idx) & 0xffffff | 0x50000000);
							float fx0 = x0;
							float fy0 = y0;
							// The fill reaches one pixel past right and bottom. The rectangle
							// spans from clip-1 to edge+1 on both axes.
							float fx1 = right + 1;
							float fy1 = bottom + 1;
							canvas.drawRect(fx0, fy0, fx1, fy1, paint);
							paint.setStrokeWidth(mSelectionSize);
							// Every inactive selection gets the same fixed outline colour,
							// whatever its own colour is.
							applyPaint(paint, true, -290673492);
							canvas.drawRect(fx0, fy0, fx1, fy1, paint);
							drawSelectionHandles(canvas, paint, range, sel, x0, y0, right, bottom);
						}
					}
				}
			}
		}
		if (!this.activeEditor.hasActiveSelection()) {
			return;
		}
		Selection sel = this.activeEditor.getActiveSelection();
		if (sel != null && updateSelectionBounds(range, sel)) {
			int sheetIndex = sel._sheetIndex;
			if (sheetIndex < 0) {
				if (activeSheetState != null && activeSheetState.row != act) {
					return;
				}
			} else if (sheetIndex != act) {
				return;
			}
			int clipTop = cellBounds2.top;
			int top = cellBounds2.bottom;
			int height = cellBounds2.height;
			int clipLeft = cellBounds2.left;
			int left = cellBounds2.right;
			int width = cellBounds2.width;
			int bottom = top + height;
			if (clipTop < bottom) {
				int right = left + width;
				if (clipLeft < right) {
					int x0 = clipLeft - 1;
					int y0 = clipTop - 1;
					FormulaController editor = this.activeEditor;
					int fillColor;
					// An activeIndex outside fillColors gives a fill of 0, which is fully
					// transparent.
					if (editor.activeIndex < 0 || editor.activeIndex >= editor.fillColors.size()) {
						fillColor = 0;
					} else {
						// darken the selection color by up to 15 per channel and make it translucent
						int color = editor.fillColors.get(editor.activeIndex).intValue();
						int red = color >> 16 & 0xff;
						int darken = 15;
						// The darkening amount is min(15, red, green, blue), so no channel can go
						// below zero. For 0x0A80FF: red 10 limits it to 10, giving 0x990076F5.
						if (15 > red) {
							darken = red;
						}
						int green = color >> 8 & 0xff;
						if (darken > green) {
							darken = green;
						}
						int blue = color & 0xff;
						if (darken > blue) {
							darken = blue;
						}
						fillColor = blue - darken | (red - darken << 16 | 0x99000000 | green - darken << 8);
					}
					// While a cell editor is open, the fill uses the selection's own colour
					// instead of the darkened one.
					int stroke = cellEditor != null ? this.activeEditor.getColor(this.activeEditor.activeIndex) : fillColor;
					applyPaint(paint, false, stroke);
					// Only the visible active selection records its screen bounds in bitmapCache.
					bitmapCache.setEnabled(true);
					bitmapCache.setBounds(x0, y0, right, bottom);
					float fx0 = x0;
					float fy0 = y0;
					// The fill extends one pixel beyond the stroke rectangle drawn below, matching
					// the inactive selections.
					canvas.drawRect(fx0, fy0, right + 1, bottom + 1, paint);
					if (dragging) {
						paint.setStrokeWidth(mDragSelectionSize);
					} else {
						paint.setStrokeWidth(mSelectionSize);
					}
					if (cellEditor != null) {
						FormulaController formulaController = this.activeEditor;
						int index = this.activeEditor.activeIndex;
						// An index outside borderColors gives an outline colour of 0.
						applyPaint(paint, true, index >= 0 && index < formulaController.borderColors.size()
								? formulaController.borderColors.get(index).intValue() : 0);
					} else {
						applyPaint(paint, true, -301989888);
					}
					canvas.drawRect(fx0, fy0, right, bottom, paint);
					drawSelectionHandles(canvas, paint, range, sel, x0, y0, right, bottom);
					// Restores the caller's stroke width, which was saved on entry.
					paint.setStrokeWidth(swidth);
				}
			}
			return;
		}
	}

	/**
	 * Clears flags and shader every time. Anti-aliasing or a gradient left over from earlier
	 * drawing would otherwise carry into these rectangles.
	 */
	private static void applyPaint(Paint paint, boolean stroke, int color) {
		paint.setFlags(0);
		paint.setShader(null);
		if (stroke) {
			paint.setStyle(Paint.Style.STROKE);
		} else {
			paint.setStyle(Paint.Style.FILL);
		}
		paint.setColor(color);
	}

	/**
	 * Draws the sheet's own marker first, then one for each record found through sheet.m(i) in
	 * workbook.G. Nothing is drawn unless sheet.y() is true.
	 */
	private void drawComments(Canvas canvas, Paint paint, VisibleRange range) {
		HSSFSheet sheet = sheetModel.getSheet();
		if (sheet == null || !sheet.y()) {
			return;
		}
		AutoFilter filter = sheetModel.getAutoFilter();
		if (filter != null) {
			drawCommentMarker(canvas, paint, range, filter);
		}
		// Any exception ends marker drawing for this frame without interrupting the rest of the
		// paint.
		try {
			if (workbook == null) {
				return;
			}
			int count = sheet.v();
			if (count <= 0) {
				return;
			}
			WorkbookTables records = workbook.G;
			for (int i = 0; i < count; i++) {
				Table record = records.a(sheet.m(i));
				if (record != null) {
					AutoFilter recordFilter = record.f();
					if (recordFilter != null) {
						drawCommentMarker(canvas, paint, range, recordFilter);
					}
				}
			}
			return;
		} catch (Throwable th) {
			return;
		}
	}

	/**
	 * Draws a drop-down button in the bottom-right corner of each visible cell of row filter.a(),
	 * across columns filter.c() to filter.d(). Exceptions are swallowed, so a bad marker only
	 * skips itself.
	 */
	private void drawCommentMarker(Canvas canvas, Paint paint, VisibleRange range, AutoFilter filter) {
		if (filter == null) {
			return;
		}
		try {
			int colStart = filter.c();
			int colStop = filter.d();
			int row = filter.a();
			boolean frozen = sheetModel.isFrozen();
			int frozenRows;
			int frozenCols;
			int colTo;
			// Without frozen panes, the row must be visible and the column span must overlap the
			// visible columns. The span is then clamped to them.
			if (!frozen) {
				if (range.firstRow > row) {
					return;
				}
				if (row > range.lastRow) {
					return;
				}
				if (colStart > range.lastColumn) {
					return;
				}
				if (colStop < range.firstColumn) {
					return;
				}
				if (colStart < range.firstColumn) {
					colStart = range.firstColumn;
				}
				colTo = colStop > range.lastColumn ? range.lastColumn : colStop;
				frozenRows = 0;
				frozenCols = 0;
			} else {
				frozenRows = sheetModel.getFrozenRows();
				frozenCols = sheetModel.getFrozenColumns();
				// With frozen panes, rows and columns inside the frozen area are not rejected for
				// lying before the first visible row or column. They stay on screen.
				if (row > frozenRows && range.firstRow > row) {
					return;
				}
				if (colStart > range.lastColumn) {
					return;
				}
				if (row > range.lastRow) {
					return;
				}
				if (colStart > frozenCols && colStop < range.firstColumn) {
					return;
				}
				if (colStart > frozenCols && colStart < range.firstColumn) {
					colStart = range.firstColumn;
				}
				colTo = colStop > frozenCols && colStop > range.lastColumn ? range.lastColumn : colStop;
			}
			int headHeight = getHeadingRowHeightInPixels();
			int cellWidth = computeHeadingColumnWidth(range.lastRow);
			int rowTop;
			int paneTop;
			int paneLeft;
			if (frozen) {
				if (row < frozenRows) {
					// Frozen rows subtract only scrollY. Scrolled rows also subtract
					// rowOffsetAdjust. The headings take headHeight (or cellWidth) plus a 2-pixel
					// gap.
					rowTop = getRowOffset(row) + headHeight + 2 - scrollY;
				} else {
					rowTop = getRowOffset(row) - mScrollY - scrollY + headHeight + 2;
				}
				// Screen edges where the frozen pane ends. Scrolled cells are clipped so they
				// never paint over it.
				paneTop = getRowOffset(frozenRows) + headHeight + 2 - scrollY;
				paneLeft = getColumnOffset(frozenCols) + cellWidth + 2 - scrollX;
			} else {
				rowTop = getRowOffset(row) - mScrollY - scrollY + headHeight + 2;
				paneTop = 0;
				paneLeft = 0;
			}
			Rect paintRect = new Rect();
			Rect clipRect = new Rect();
			int rowHeight = getRowHeight(row);
			paintRect.top = rowTop;
			int rowBottom = paintRect.bottom = rowTop + rowHeight;
			clipRect.top = rowTop - 1;
			clipRect.bottom = rowBottom + 1;
			// A scrolled row lying wholly above the frozen pane is hidden behind it.
			if (row >= frozenRows && clipRect.bottom < paneTop) {
				return;
			}
			if (row >= frozenRows && clipRect.top < paneTop) {
				clipRect.top = paneTop;
			}
			int viewWidth = getWidth();
			int cellStart;
			boolean inFrozenCols;
			// The span starts inside the frozen columns, which do not subtract colOffsetAdjust.
			if (frozenCols > colStart) {
				cellStart = getColumnOffset(colStart) + cellWidth + 2 - scrollX;
				inFrozenCols = true;
			} else {
				cellStart = getColumnOffset(colStart) - mScrollX + cellWidth + 2 - scrollX;
				inFrozenCols = false;
			}
			clipRect.left = cellStart;
			clipRect.right = viewWidth;
			for (; colStart <= colTo; colStart++) {
				int cellWdth;
				if (inFrozenCols && colStart >= frozenCols) {
					// leaving the frozen columns: continue with the first scrolled column
					if (colStart < range.firstColumn) {
						colStart = range.firstColumn;
						if (colStart > colTo) {
							return;
						}
					}
					cellStart = getColumnOffset(colStart) - mScrollX - scrollX + cellWidth + 2;
					cellWdth = getColumnWidthIncludingGap(colStart);
					// skip the columns hidden behind the frozen pane
					while (true) {
						int next = cellStart + cellWdth;
						if (next >= paneLeft || colStart > range.lastColumn) {
							break;
						}
						colStart++;
						cellWdth = getColumnWidthIncludingGap(colStart);
						cellStart = next;
					}
					if (colStart > range.lastColumn || colStart > colTo) {
						return;
					}
					clipRect.left = cellStart;
					if (paneLeft > clipRect.left) {
						clipRect.left = paneLeft;
					}
					inFrozenCols = false;
				} else {
					cellWdth = getColumnWidthIncludingGap(colStart);
					if (frozen && colStart >= frozenCols && paneLeft > clipRect.left) {
						clipRect.left = paneLeft;
					}
				}
				paintRect.left = cellStart;
				cellStart += cellWdth;
				paintRect.right = cellStart;
				// Skips cells that lie entirely left of the clip edge.
				if (clipRect.left < paintRect.right) {
					boolean hasFilter = filter.h(colStart);
					// The clip applies to this cell only; restoreToCount undoes it before the next
					// column.
					int saveCount = canvas.save();
					canvas.clipRect(clipRect);
					// A result of 0 or less means the cell is too small for a button, so nothing
					// is drawn.
					int buttonSize = clampFilterButtonHeight(paintRect.height());
					if (buttonSize > 0) {
						// The button sits 2 pixels above the cell bottom, against the right edge.
						// With buttonSize 16, right 200 and bottom 100: markerRect is 185..199 by
						// 82..98. The triangle runs 187.2..196.8 at y 86.8, with its tip at (192,
						// 93.2).
						int buttonTop = paintRect.bottom - buttonSize - 2;
						int right = paintRect.right;
						float size = buttonSize;
						float half = 0.5F * size;
						markerRect.top = buttonTop;
						int buttonBottom = markerRect.bottom = buttonTop + buttonSize;
						markerRect.left = paintRect.right - (buttonSize - 1);
						markerRect.right = markerRect.left + (buttonSize - 2);
						arrowPath.reset();
						float insetX = 0.2F * size;
						float insetY = size * 0.3F;
						float fright = right;
						float arrowRight = fright - insetX;
						float arrowTop = buttonTop + insetY;
						float arrowLeft = insetX + (right - buttonSize);
						float arrowBottom = buttonBottom - insetY;
						float arrowTip = fright - half;
						arrowPath.moveTo(arrowRight, arrowTop);
						arrowPath.lineTo(arrowLeft, arrowTop);
						arrowPath.lineTo(arrowTip, arrowBottom);
						arrowPath.close();
						paint.setAntiAlias(true);
						paint.setStyle(Paint.Style.FILL_AND_STROKE);
						paint.setColor(-1);
						canvas.drawRect(markerRect, paint);
						// Columns for which filter.h(colStart) is true get a different arrow
						// colour.
						if (hasFilter) {
							paint.setColor(-10770387);
						} else {
							paint.setColor(-8947849);
						}
						canvas.drawPath(arrowPath, paint);
						// A white outline is traced over the filled triangle's three edges.
						paint.setStyle(Paint.Style.STROKE);
						paint.setColor(-1);
						canvas.drawLine(arrowRight, arrowTop, arrowLeft, arrowTop, paint);
						canvas.drawLine(arrowLeft, arrowTop, arrowTip, arrowBottom, paint);
						canvas.drawLine(arrowTip, arrowBottom, arrowRight, arrowTop, paint);
						paint.setAntiAlias(false);
					}
					canvas.restoreToCount(saveCount);
				}
				// The next column's clip starts where this cell ended.
				clipRect.left = cellStart;
			}
			return;
		} catch (Throwable th) {
			return;
		}
	}

	/**
	 * Nothing is drawn while a cell editor or popup is open, or when a cross-sheet selection
	 * belongs to another sheet. activeSheetState.row holds a sheet index here.
	 */
	private void drawFocusCell(Canvas canvas, Paint paint, VisibleRange range) {
		if (activeEditor == null) {
			return;
		}
		if (cellEditor != null) {
			return;
		}
		if (excelViewer.activePopup != null) {
			return;
		}
		if (isCrossSheetSelection() && getActiveSheetIdx() != activeSheetState.row) {
			return;
		}
		boolean frozen = sheetModel.isFrozen();
		int frozenRows;
		int frozenCols;
		if (frozen) {
			frozenRows = sheetModel.getFrozenRows();
			frozenCols = sheetModel.getFrozenColumns();
		} else {
			frozenRows = 0;
			frozenCols = 0;
		}
		int startRow = this.activeRow;
		// Start and end are clamped to one beyond the visible range, so offsets of a huge focus
		// range stay near the screen. Starts inside frozen rows or columns are not clamped.
		if ((!frozen || startRow >= frozenRows) && startRow < range.firstRow - 1) {
			startRow = range.firstRow - 1;
		}
		int startCol = this.activeCol;
		if ((!frozen || startCol >= frozenCols) && startCol < range.firstColumn - 1) {
			startCol = range.firstColumn - 1;
		}
		int endRow = this.lastHitRow;
		if (endRow > range.lastRow + 1) {
			endRow = range.lastRow + 1;
		}
		int endCol = this.lastColMax;
		if (endCol > range.lastColumn + 1) {
			endCol = range.lastColumn + 1;
		}
		boolean inRange = !(range.firstRow > this.activeRow || range.lastRow < this.activeRow
				|| range.firstColumn > this.activeCol || range.lastColumn < this.activeCol);
		// Draws when the active cell is in the visible range, or when it sits in a frozen column
		// or row that remains on screen.
		if (inRange
				|| frozen && this.activeCol < frozenCols && (range.firstRow <= this.activeRow && this.activeRow <= range.lastRow || this.activeRow < frozenRows)
				|| this.activeRow < frozenRows && (range.firstColumn <= this.activeCol && this.activeCol <= range.lastColumn || this.activeCol < frozenCols)) {
			int headHeight = getHeadingRowHeightInPixels();
			int cellWidth = computeHeadingColumnWidth(range.lastRow);
			int activeHeight = getRowHeight(this.activeRow);
			int activeWidth = getColumnWidthIncludingGap(this.activeCol);
			int x0;
			int x1;
			int y0;
			int y1;
			if (frozen) {
				if (this.activeCol < frozenCols) {
					x0 = getColumnOffset(startCol) + cellWidth + 2 - scrollX;
				} else {
					x0 = getColumnOffset(startCol) - mScrollX - scrollX + cellWidth + 2;
				}
				// Screen x where the frozen columns end.
				int paneLeft = getColumnOffset(frozenCols) + cellWidth + 2 - scrollX;
				if (this.activeCol < frozenCols) {
					x1 = getColumnOffset(endCol) + cellWidth + 2 - scrollX;
				} else {
					x1 = getColumnOffset(endCol) - mScrollX - scrollX + cellWidth + 2;
					if (x1 < paneLeft && this.activeCol < frozenCols) {
						activeWidth = x1 + activeWidth - paneLeft;
						if (activeWidth < 0) {
							x1 = paneLeft;
							activeWidth = 0;
						} else {
							x1 = paneLeft;
						}
					}
				}
				// A scrolled focus cell that ends left of the pane gets width 0. Because x0 is
				// then moved to paneLeft, x0 < x2 fails and nothing is drawn.
				if (this.activeCol >= frozenCols && paneLeft > x1 + activeWidth) {
					activeWidth = 0;
				}
				if (this.activeCol >= frozenCols && paneLeft > x0) {
					x0 = paneLeft;
				}
				// Starts as the pane's bottom edge, used for clamping, and is replaced by rowTop
				// below when allowed.
				y0 = getRowOffset(frozenRows) + headHeight + 2 - scrollY;
				int rowTop;
				if (this.activeRow < frozenRows) {
					rowTop = getRowOffset(startRow) + headHeight + 2 - scrollY;
				} else {
					rowTop = getRowOffset(startRow) - mScrollY + headHeight + 2 - scrollY;
				}
				if (this.activeRow < frozenRows) {
					y1 = getRowOffset(endRow) + headHeight + 2 - scrollY;
				} else {
					y1 = getRowOffset(endRow) - mScrollY + headHeight + 2 - scrollY;
					if (y1 < y0 && this.activeRow < frozenRows) {
						activeHeight = y1 + activeHeight - y0;
						if (activeHeight < 0) {
							y1 = y0;
							activeHeight = 0;
						} else {
							y1 = y0;
						}
					}
				}
				// Same rule vertically: a scrolled focus cell wholly above the pane collapses to
				// height 0.
				if (this.activeRow >= frozenRows && y0 > y1 + activeHeight) {
					activeHeight = 0;
				}
				// a scrolled cell may not start above the frozen pane
				if (this.activeRow < frozenRows || y0 <= rowTop) {
					y0 = rowTop;
				}
			} else {
				x0 = getColumnOffset(startCol) - mScrollX - scrollX + cellWidth + 2;
				y0 = getRowOffset(startRow) - mScrollY - scrollY + headHeight + 2;
				x1 = getColumnOffset(endCol) - mScrollX - scrollX + cellWidth + 2;
				y1 = getRowOffset(endRow) - mScrollY - scrollY + headHeight + 2;
			}
			// Both checks require a non-empty rectangle after clamping.
			int y2 = y1 + activeHeight;
			if (y0 < y2) {
				int x2 = x1 + activeWidth;
				if (x0 < x2) {
					gridPainter.applyFocusFill(paint);
					float fx0 = x0 - 1;
					float fy0 = y0 - 1;
					// The fill reaches one pixel past the stroke rectangle. The caller's stroke
					// width is restored afterwards.
					canvas.drawRect(fx0, fy0, x2 + 1, y2 + 1, paint);
					gridPainter.applyFocusStroke(paint);
					float swidth = paint.getStrokeWidth();
					paint.setStrokeWidth(mSelectionSize);
					canvas.drawRect(fx0, fy0, x2, y2, paint);
					paint.setStrokeWidth(swidth);
				}
			}
		}
	}

	/**
	 * Draws rows through drawRowRegion. Frozen rows come first, from the top; then the scrolled
	 * rows from max(firstRow, frozenRows) to lastRow. The scrolled rows receive paneBottom so they
	 * are clipped under the frozen ones.
	 */
	private void drawColumnHeaders(Canvas canvas, Paint paint, VisibleRange range) {
		int headHeight = getHeadingRowHeightInPixels();
		int cellWidth = computeHeadingColumnWidth(range.lastRow);
		Rect paintRect = new Rect();
		Rect clipRect = new Rect();
		int viewWidth = getWidth();
		paintRect.left = 1;
		paintRect.right = cellWidth + 1;
		boolean frozen = sheetModel.isFrozen();
		int frozenRows = 0;
		int paneBottom;
		if (frozen) {
			frozenRows = sheetModel.getFrozenRows();
			paneBottom = getRowOffset(0) + headHeight + 2 - scrollY;
			for (int i = 0; i < frozenRows; i++) {
				int rowHeight = getRowHeightIncludingGap(i);
				// Zero-height rows are skipped and do not move the position.
				if (rowHeight != 0) {
					int next = rowHeight + paneBottom;
					// Rows that end above the top of the view only advance the position.
					if (next >= 0) {
						paneBottom = drawRowRegion(i, canvas, range, cellWidth, paneBottom, paintRect, clipRect, viewWidth, 0);
					} else {
						paneBottom = next;
					}
				}
			}
		} else {
			paneBottom = 0;
		}
		int row = range.firstRow;
		// Frozen rows were already drawn above.
		if (row < frozenRows) {
			row = frozenRows;
		}
		int rowTop = getRowOffset(row) - mScrollY - scrollY + headHeight + 2;
		for (; row <= range.lastRow; row++) {
			rowTop = drawRowRegion(row, canvas, range, cellWidth, rowTop, paintRect, clipRect, viewWidth, paneBottom);
		}
	}
	protected int hitIndexY = 0;
	protected int hitCellHeight = 0;
	private boolean showMarkers = false;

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
				TableView.this.excelViewer.editBar.update(true);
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
			savedLeft = getColumnOffset(col) - mScrollX + headingWidth + 2 - scrollX;
			frozenRegion = false;
		}
		savedClipRect.left = savedLeft;
		savedClipRect.right = screenWidth;
		final HSSFRow rowModel = sheetModel.getRow(rowIndex);

		org.apache.poi.hssf.usermodel.HSSFCell activeCell;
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
				left = getColumnOffset(_col) - mScrollX - scrollX + headingWidth + 2;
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
			final org.apache.poi.hssf.b.CellRangeAddressBase merged = sheetModel.getSheet() != null ? sheetModel.getSheet().j(rowIndex, _col) : null;
			if (merged != null) {
				// a merged range shows as one cell, in its first cell's fill: no grid line inside it
				final Rect inside = new Rect(clipRect.left, clipRect.top,
						_col < merged.d ? clipRect.right + 1 : clipRect.right, rowIndex < merged.c ? clipRect.bottom + 1 : clipRect.bottom);
				final CellDrawable first = sheetModel.getCellDrawable(sheetModel.getRow(merged.a), merged.a, merged.b,
						metrics, getDefaultCharWidthInPixels());
				if (first == null || first.drawBackground(canvas, inside) == 0) {
					final Paint background = new Paint();
					gridPainter.applyBackground(background);
					canvas.drawRect(inside, background);
				}
			}

			if (showMarkers && drawingPatriarch != null) {
				final org.apache.poi.hssf.usermodel.DataValidations.DataValidation shapeList = drawingPatriarch.b(rowIndex, _col);
				if (shapeList != null) {
					final org.apache.poi.hssf.usermodel.HSSFCell refCell = rowModel != null ? rowModel.b(_col) : null;

					if (!org.apache.poi.hssf.usermodel.DataValidations.a(shapeList, rowIndex, _col, workbook, refCell)) {
						selectionRect.set(clipRect);
						if (refCell != null) {
							final org.apache.poi.hssf.b.CellRangeAddressBase cellRangePtr = refCell.b();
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
											firstX = getColumnOffset(fcol) - mScrollX - scrollX + headingW + 2;
										}
										x = getColumnOffset(colFreeze) + headingW + 2 - scrollX;
										if (lcol < colFreeze) {
											lastX = getColumnOffset(lcol) + headingW + 2 - scrollX;
										} else {
											lastX = getColumnOffset(lcol) - mScrollX - scrollX + headingW + 2;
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
											y = getRowOffset(frow) - mScrollY + headingRowHeight + 2 - scrollY;
										}
										if (lrow < rowFreeze) {
											lastY = getRowOffset(lrow) + headingRowHeight + 2 - scrollY;
										} else {
											lastY = getRowOffset(lrow) - mScrollY + headingRowHeight + 2 - scrollY;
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
										x = getColumnOffset(fcol) - mScrollX - scrollX + headingW + 2;
										y = getRowOffset(frow) - mScrollY - scrollY + headingRowHeight + 2;
										lastX = getColumnOffset(lcol) - mScrollX - scrollX + headingW + 2;
										lastY = getRowOffset(lrow) - mScrollY - scrollY + headingRowHeight + 2;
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
			circlePaint.setStrokeWidth(metrics.toPixels(2));
			circlePaint.setColor(Color.RED);
		}
		canvas.drawOval(rect, circlePaint);
	}

	private void addMarker(int mFrow, int mFcol, int mLrow, int mLcol) {
		// The oval is padded by 5 dp left and right but only 2.5 dp top and bottom, so it clears
		// the cell text sideways.
		final float pixSize = metrics.toPixels(5);
		final float halfOval = pixSize / 2F;

		final RectF oval = new RectF();
		oval.set(selectionRect);
		oval.top -= halfOval;
		oval.bottom += halfOval;
		oval.left -= pixSize;
		oval.right += pixSize;
		final BorderStyle border = new BorderStyle();
		border.bounds = oval;

		// decide in which of the drawing passes the marker is drawn
		if (sheetModel.isFrozen()) {
			int rowFreeze = sheetModel.getFrozenRows();
			int colFreeze = sheetModel.getFrozenColumns();
			if (rowFreeze > 0) {
				if (colFreeze > 0) {
					if (mFrow >= rowFreeze) {
						border.drawTop = false;
						border.drawLeft = false;
					}
					if (mFcol >= colFreeze) {
						border.drawTop = false;
						border.drawRight = false;
					}
					if (mLrow < rowFreeze) {
						border.drawRight = false;
						border.drawBottom = false;
					}
					if (mLcol < colFreeze) {
						border.drawLeft = false;
						border.drawBottom = false;
					}
				} else {
					border.drawRight = false;
					border.drawBottom = false;
					if (mFrow >= rowFreeze) {
						border.drawTop = false;
					}
					if (mLrow < rowFreeze) {
						border.drawLeft = false;
					}
				}
			} else {
				if (colFreeze > 0) {
					border.drawRight = false;
					border.drawBottom = false;
					if (mFcol >= colFreeze) {
						border.drawTop = false;
					}
					if (mLcol < colFreeze) {
						border.drawLeft = false;
					}
				} else {
					border.drawLeft = false;
					border.drawRight = false;
					border.drawBottom = false;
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
				if (bStyle.drawTop)
					drawMarkerOval(canvas, bStyle.bounds);
				break;
			case 2:
				if (bStyle.drawLeft)
					drawMarkerOval(canvas, bStyle.bounds);
				break;
			case 3:
				if (bStyle.drawRight)
					drawMarkerOval(canvas, bStyle.bounds);
				break;
			case 4:
				if (bStyle.drawBottom)
					drawMarkerOval(canvas, bStyle.bounds);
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

		final AutoFilter autoFilter = sheetModel.getAutoFilter();
		final boolean containsHeadingTable = sheetModel.hasTable();
		boolean allowHeadings;
		org.apache.poi.hssf.usermodel.HSSFSheet table;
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
		final org.apache.poi.hssf.usermodel.HSSFCell rangeSel = sheetModel.getCell(curRow, range.firstColumn);
		if (rangeSel != null && rangeSel.b() != null) {
			curRow = rangeSel.b().a;
		}

		int rowY = getRowOffset(curRow) - mScrollY - scrollY + headingH + 2;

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
		final HSSFRow rowModel = sheetModel.getRow(rowIndex);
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
		final org.apache.poi.hssf.usermodel.HSSFCell firstCell = sheetModel.getCell(rowIndex, col);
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
			nextWidth = getColumnOffset(col) - mScrollX - scrollX + headingW + 2;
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
					clipRight = getColumnOffset(checkCol) - mScrollX - scrollX + headingW + 2;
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
							if (isHeadingRow && isFilterCellAt(rowIndex, checkCol)) {
								buttonWidth = clampFilterButtonHeight(rowHeight - 1);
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
						if (isHeadingRow && isFilterCellAt(rowIndex, col)
								&& (buttonWidth = clampFilterButtonHeight(rowHeight - 1)) < clipRect.width()) {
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
				clipRight = savedClipRect.left = getColumnOffset(col) - mScrollX - scrollX + headingW + 2;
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
				final org.apache.poi.hssf.usermodel.HSSFCell mergedCell = sheetModel.getCell(rowIndex, col);
				if (mergedCell != null && mergedCell.b() != null && rowIndex == mergedCell.b().a) {
					col = mergedCell.b().b;
					mergedStart = true;
				}
				clipRight = savedClipRect.left = getColumnOffset(col) - mScrollX - scrollX + headingW + 2;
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
			final org.apache.poi.hssf.usermodel.HSSFCell nextCell = sheetModel.getCell(rowIndex, col);
			if (nextCell != null && StyleReader.f(nextCell.m()) == 3 && (!hideSelection || col != selection.left)) {
				clipRect.right = (clipRect.left = getColumnOffset(col) - mScrollX - scrollX + headingW + 2)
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
					if (isHeadingRow && isFilterCellAt(rowIndex, col)
							&& (buttonWidth = clampFilterButtonHeight(rowHeight - 1)) < clipRect.width()) {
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

	public static boolean globalFlag;
	/**
	 * Measured once from the painter's font, top to bottom. Setting activeRow2 back to -1 forces a
	 * new measurement, for example after the font changes.
	 */
	public int getHeadingRowHeightInPixels() {
		if (activeRow2 == -1) {
			final Paint paint = new Paint();
			gridPainter.configurePaint(paint);
			final Paint.FontMetricsInt fm = paint.getFontMetricsInt();
			activeRow2 = fm.bottom - fm.top;
		}
		return activeRow2;
	}
	/**
	 * The heading column is sized by the digit count of the bottom row index: 2, 3, 4 or 5
	 * character widths, plus 5 pixels. Example: bottom row 250 at 7 px per character gives 21 + 5
	 * = 26. The width without the 5 is kept in columnCount for getLastHeadingColumnWidth.
	 */
	public int computeHeadingColumnWidth(int bottom) {
		if (bottom < 100) {
			this.columnCount = (int) getDefaultCharWidthInPixels() << 1;
		} else if (bottom < 1000) {
			this.columnCount = 3 * (int) getDefaultCharWidthInPixels();
		} else if (bottom < 10000) {
			this.columnCount = (int) getDefaultCharWidthInPixels() << 2;
		} else {
			this.columnCount = 5 * (int) getDefaultCharWidthInPixels();
		}
		return this.columnCount + 5;
	}

	public int getLastHeadingRowHeight() {
		return activeRow2;
	}

	public int getLastHeadingColumnWidth() {
		return columnCount;
	}

	/**
	 * Returns 0 when nothing is frozen, so callers can treat it as a row count.
	 */
	public int getFreezeRow() {
		if (this.sheetModel.isFrozen()) {
			return this.sheetModel.getFrozenRows();
		}
		return 0;
	}

	public int getFreezeCol() {
		if (this.sheetModel.isFrozen()) {
			return this.sheetModel.getFrozenColumns();
		}
		return 0;
	}


	/**
	 * Returns the height in pixels of the given row, converted from the
	 * sheet's row height.
	 *
	 * @param index The row index.
	 * @return The pixel height of the row at the given index.
	 */
	private int computeRowPixels(int index) {
		return metrics.unitsToPixels(this.sheetModel.getRowHeightUnits(index));
	}

	/**
	 * Returns the width in pixels of the given column, converted from the
	 * sheet's column width using the default character width.
	 *
	 * @param index The column index.
	 * @return The pixel width of the column at the given index.
	 */
	private int computeColumnPixels(int index) {
		// Width units are scaled by the character width and divided by 256, and the +128 rounds to
		// nearest. Example: 2560 units at 7 px per character gives (17920 + 128) / 256 = 70.5,
		// truncated to 70.
		return (int) ((this.sheetModel.getColumnWidthUnits(index) * getDefaultCharWidthInPixels() + 128) / 256.0f);
	}

	/**
	 * Returns the maximum height of a filter button, in pixels.
	 */
	public int getMaxFilterButtonHeight() {
		return metrics.toPixels(14);
	}
	public final int emuToPixels(final int emu) {
		// Without metrics, 914400 EMU map to 144 pixels. With metrics, the conversion is
		// delegated.
		return (this.metrics == null) ? (int) (emu * 144 / 914400.0f) : this.metrics.emuToPixels(emu);
	}

	public final int pixelsToEmu(final int pixels) {
		// The metrics branch also divides by density. Both branches truncate, so a round trip
		// through emuToPixels can drift by a pixel's worth of EMU.
		return (this.metrics == null) ? (int) (pixels * 914400.0f / 144.0f) : (int) (pixels * 914400.0f / (this.metrics.density * 144.0f));
	}

	/**
	 * colOffsets holds row start offsets, and a row's height is the distance to the next start
	 * less one gap pixel. The last two entries, and any row beyond the array, are measured from
	 * the sheet model instead. A negative index gives 0.
	 */
	public final int getRowHeight(final int n) {
		if (this.colOffsets == null) {
			return this.metrics.unitsToPixels(this.sheetModel.getRowHeightUnits(n));
		}
		if (n < 0) {
			return 0;
		}
		if (n >= this.colOffsets.length - 2) {
			return this.metrics.unitsToPixels(this.sheetModel.getRowHeightUnits(n));
		}
		return this.colOffsets[n + 1] - this.colOffsets[n] - 1;
	}

	/**
	 * A hidden row, with zero or negative units, adds nothing, not even the gap pixel.
	 */
	public final int getRowHeightIncludingGap(final int n) {
		if (this.colOffsets == null) {
			final int units = this.sheetModel.getRowHeightUnits(n);
			if (units > 0) {
				return this.metrics.unitsToPixels(units) + 1;
			}
			return 0;
		} else {
			if (n < 0) {
				return 0;
			}
			if (n >= this.colOffsets.length - 2) {
				final int units = this.sheetModel.getRowHeightUnits(n);
				if (units > 0) {
					return this.metrics.unitsToPixels(units) + 1;
				}
				return 0;
			} else {
				return this.colOffsets[n + 1] - this.colOffsets[n];
			}
		}
	}
	public int getDefaultRowHeightInPixels() {
		return this.metrics.unitsToPixels(this.sheetModel.getDefaultRowUnits());
	}

	/**
	 * cachedCharWidth holds the cached character width, so this measures it on demand just as
	 * getDefaultCharWidthInPixels does.
	 */
	public int getDefaultColWidthInPixels() {
		float charWidth;
		if (cachedCharWidth < 0.0f) {
			charWidth = getDefaultCharWidthInPixels();
		} else {
			charWidth = cachedCharWidth;
		}
		return (int) ((this.sheetModel.getDefaultColUnits() * charWidth + 128.0f) / 256.0f);
	}
	public final int getColumnWidth(final int col) {
		float charWidth = 0f;
		if (this.columnEdges == null) {
			if (this.cachedCharWidth < 0.0f) {
				charWidth = getDefaultCharWidthInPixels();
			} else {
				charWidth = this.cachedCharWidth;
			}
			return (int) ((this.sheetModel.getColumnWidthUnits(col) * charWidth + 128.0f) / 256.0f);
		}
		if (col < 0) {
			return 0;
		}
		if (col >= this.columnEdges.length - 2) {
			if (this.cachedCharWidth < 0.0f) {
				charWidth = getDefaultCharWidthInPixels();
			} else {
				charWidth = this.cachedCharWidth;
			}
			return (int) ((this.sheetModel.getColumnWidthUnits(col) * charWidth + 128.0f) / 256.0f);
		}
		return this.columnEdges[col + 1] - this.columnEdges[col] - 1;
	}

	/**
	 * A column of zero computed width adds no gap pixel, so hidden columns take no space.
	 */
	public final int getColumnWidthIncludingGap(final int n) {
		float charWidth;
		if (this.columnEdges == null) {
			if (this.cachedCharWidth < 0.0f) {
				charWidth = getDefaultCharWidthInPixels();
			} else {
				charWidth = this.cachedCharWidth;
			}
			final int width = (int) ((this.sheetModel.getColumnWidthUnits(n) * charWidth + 128.0f) / 256.0f);
			if (width > 0) {
				return width + 1;
			}
			return width;
		} else {
			if (n < 0) {
				return 0;
			}
			if (n >= this.columnEdges.length - 2) {
				if (this.cachedCharWidth < 0.0f) {
					charWidth = getDefaultCharWidthInPixels();
				} else {
					charWidth = this.cachedCharWidth;
				}
				final int width = (int) ((this.sheetModel.getColumnWidthUnits(n) * charWidth + 128.0f) / 256.0f);
				if (width > 0) {
					return width + 1;
				}
				return width;
			} else {
				return this.columnEdges[n + 1] - this.columnEdges[n];
			}
		}
	}
	/**
	 * Measured lazily from metrics, which must be set before the first call. Setting cachedCharWidth
	 * negative forces a new measurement.
	 */
	public float getDefaultCharWidthInPixels() {
		if (this.cachedCharWidth < 0.0f) {
			this.cachedCharWidth = this.metrics.pointsToPixels(6.1023f);
		}
		return this.cachedCharWidth;
	}
	public final int computeColumnLeft(final int n) {
		final int left = getColumnOffset(n);
		final int scrollLeft = this.mScrollX + this.scrollX;
		final int scrollTop = this.mScrollY + this.scrollY;
		final int headingColumnWidth = computeHeadingColumnWidth(getBottomRow(new Rect(scrollLeft, scrollTop, scrollLeft + getWidth(), scrollTop + getHeight())));
		return left + (headingColumnWidth - this.mScrollX - this.scrollX + 2);
	}
	/**
	 * Returns the x-offset coordinate in pixels at which the left edge
	 * of the column at the given index should be rendered.
	 *
	 * @param index The column index.
	 * @return The x-offset coordinate of the column at the given index.
	 */
	public final int getColumnStartX(final int index) {
		// Frozen columns, those below getFrozenCol, do not subtract mScrollX. The heading width
		// depends on the bottom visible row, so the whole viewport is used to find it.
		final int left = this.getColumnOffset(index);
		final int frozenColumns = (this.sheetModel.isFrozen()) ? this.sheetModel.getFrozenColumns() : -1;
		final int scrollLeft = this.mScrollX + this.scrollX;
		final int scrollTop = this.mScrollY + this.scrollY;
		final int headingColumnWidth = computeHeadingColumnWidth(getBottomRow(new Rect(scrollLeft, scrollTop, scrollLeft + getWidth(), scrollTop + getHeight())));
		if (frozenColumns > index) {
			return left + (headingColumnWidth + 2 - this.scrollX);
		}
		return left + (headingColumnWidth - this.mScrollX - this.scrollX + 2);
	}
	public final int computeColumnRight(final int n) {
		final int left = getColumnOffset(n);
		final int scrollLeft = this.mScrollX + this.scrollX;
		final int scrollTop = this.mScrollY + this.scrollY;
		return left + (computeHeadingColumnWidth(getBottomRow(new Rect(scrollLeft, scrollTop, scrollLeft + getWidth(), scrollTop + getHeight()))) + 2 - this.scrollX);
	}
	/**
	 * As with columns, frozen rows do not subtract mScrollY. The extra 2 pixels come after the
	 * heading row height.
	 */
	public final int getRowStartY(final int index) {
		int top = this.getRowOffset(index);
		final int frozenRows = (this.sheetModel.isFrozen()) ? this.sheetModel.getFrozenRows() : -1;
		final int headingRowHeight = getHeadingRowHeightInPixels();
		if (frozenRows > index) {
			return top + (headingRowHeight + 2) - this.scrollY;
		}
		return top + (headingRowHeight + 2 - this.mScrollY - this.scrollY);
	}
	public final int computeRowTop(final int n) {
		return this.getRowOffset(n) + (getHeadingRowHeightInPixels() + 2 - this.mScrollY - this.scrollY);
	}
	public final int getRowBottomY(final int n) {
		return this.getRowOffset(n) + (getHeadingRowHeightInPixels() + 2 - this.scrollY);
	}
	/**
	 * Returns the start pixel of row n, counting one gap pixel after every visible row.
	 * Integer.MAX_VALUE is returned unchanged so callers can use it as an open end without
	 * overflowing. Without colOffsets, every call sums rows 0 to n-1, so the cost grows with n.
	 */
	public final int getRowOffset(final int n) {
		if (n == Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		if (this.colOffsets == null) {
			int offset = 0;
			for (int i = 0; i < n; ++i) {
				offset += this.getRowHeightIncludingGap(i);
			}
			return offset;
		}
		if (n < 0) {
			return 0;
		}
		if (n >= this.colOffsets.length) {
			// past the cached offsets, continue with the default row height
			final int last = this.colOffsets.length - 1;
			final int nextStart = this.colOffsets[last] + this.getRowHeightIncludingGap(last);
			final int next = last + 1;
			if (n == next) {
				return nextStart;
			}
			// Rows past the last cached entry are assumed to have the default height. Example:
			// with 10 entries, colOffsets[9] = 300 and row 9 at 20 px plus gap, row 10 starts at
			// 321 and row 12 at 321 + 2 * (default height + 1).
			return nextStart + (n - next) * (this.getDefaultRowHeightInPixels() + 1);
		} else {
			return this.colOffsets[n];
		}
	}
	public final int getColumnOffset(final int n) {
		if (n == Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		}
		if (this.columnEdges == null) {
			int offset = 0;
			for (int i = 0; i < n; ++i) {
				offset += this.getColumnWidthIncludingGap(i);
			}
			return offset;
		}
		if (n < 0) {
			return 0;
		}
		if (n >= this.columnEdges.length) {
			final int last = this.columnEdges.length - 1;
			final int nextStart = this.columnEdges[last] + this.getColumnWidthIncludingGap(last);
			final int next = last + 1;
			if (n == next) {
				return nextStart;
			}
			// Columns past the last cached edge are assumed to have the default width plus one gap
			// pixel, as for rows in getRowOffset.
			return nextStart + (n - next) * (this.getDefaultColWidthInPixels() + 1);
		} else {
			return this.columnEdges[n];
		}
	}
	/**
	 * Returns the row containing sheet offset n. An offset exactly on a row's end pixel belongs to
	 * that row. With 20 px rows plus a gap, n = 21 gives row 0 and n = 22 gives row 1. Zero or
	 * negative n gives row 0. When frozen, any offset inside the frozen band returns frozenRow
	 * itself, the row right after the band.
	 */
	public final int getRowIndexAt(final int n) {
		final boolean frozen = this.sheetModel.isFrozen();
		int n2 = 0;
		if (!frozen) {
			if (this.colOffsets == null) {
				int n3 = 0;
				while (n2 < n) {
					n2 += this.getRowHeightIncludingGap(n3);
					++n3;
				}
				if (n3 == 0) {
					return n3;
				}
				--n3;
				return n3;
			}
			return this.findRowAt(n);
		}
		final int frozenRow = this.sheetModel.getFrozenRows();
		int n5;
		if (this.colOffsets == null) {
			n5 = 0;
			for (; n2 < frozenRow; ++n2) {
				n5 += this.getRowHeightIncludingGap(n2);
			}
		} else {
			n5 = this.getRowOffset(frozenRow);
		}
		if (n5 >= n) {
			return frozenRow;
		}
		if (this.colOffsets == null) {
			while (n5 < n) {
				n5 += this.getRowHeightIncludingGap(n2);
				++n2;
			}
			if (n2 == 0) {
				return n2;
			}
			--n2;
			return n2;
		}
		return this.findRowAt(n);
	}

	private int getRowIndexAtOffset(final int n) {
		if (this.colOffsets == null) {
			int n2 = 0;
			int n3 = 0;
			while (n2 < n) {
				n2 += this.getRowHeightIncludingGap(n3);
				++n3;
			}
			if (n3 == 0) {
				return n3;
			}
			--n3;
			return n3;
		}
		return this.findRowAt(n);
	}

	/**
	 * Same rules as getRowIndexAt, applied to columnEdges and frozenCol.
	 */
	public final int getColumnIndexAt(final int n) {
		final boolean frozen = this.sheetModel.isFrozen();
		int n2 = 0;
		if (!frozen) {
			if (this.columnEdges == null) {
				int n3 = 0;
				while (n2 < n) {
					n2 += this.getColumnWidthIncludingGap(n3);
					++n3;
				}
				if (n3 == 0) {
					return n3;
				}
				--n3;
				return n3;
			}
			return this.findColumnAt(n);
		}
		final int frozenCol = this.sheetModel.getFrozenColumns();
		int n5;
		if (this.columnEdges == null) {
			n5 = 0;
			for (; n2 < frozenCol; ++n2) {
				n5 += this.getColumnWidthIncludingGap(n2);
			}
		} else {
			n5 = this.getColumnOffset(frozenCol);
		}
		if (n5 >= n) {
			return frozenCol;
		}
		if (this.columnEdges == null) {
			while (n5 < n) {
				n5 += this.getColumnWidthIncludingGap(n2);
				++n2;
			}
			if (n2 == 0) {
				return n2;
			}
			--n2;
			return n2;
		}
		return this.findColumnAt(n);
	}
	public final int getColumnIndexAtOffset(final int n) {
		if (this.columnEdges == null) {
			int n2 = 0;
			int n3 = 0;
			while (n2 < n) {
				n2 += this.getColumnWidthIncludingGap(n3);
				++n3;
			}
			if (n3 == 0) {
				return n3;
			}
			--n3;
			return n3;
		}
		return this.findColumnAt(n);
	}
	/**
	 * Splits a pixel offset of the content into a row index and the remainder inside that row,
	 * written to value in EMU. value must not be null.
	 */
	public final int findRowOffset(final int pixels, final com.dalnevia.office.util.Counter value) {
		int n2;
		int n3;
		if (this.colOffsets == null) {
			n2 = 0;
			n3 = 0;
			while (n2 < pixels) {
				n2 += this.getRowHeightIncludingGap(n3);
				++n3;
			}
			if (n3 > 0) {
				--n3;
				n2 -= this.getRowHeightIncludingGap(n3);
			}
		} else {
			n3 = this.findRowAt(pixels);
			n2 = this.getRowOffset(n3);
		}
		value.value = this.pixelsToEmu(pixels - n2);
		return n3;
	}
	public final int findColumnOffset(final int pixels, final com.dalnevia.office.util.Counter value) {
		int n2;
		int n3;
		if (this.columnEdges == null) {
			n2 = 0;
			n3 = 0;
			while (n2 < pixels) {
				n2 += this.getColumnWidthIncludingGap(n3);
				++n3;
			}
			if (n3 > 0) {
				--n3;
				n2 -= this.getColumnWidthIncludingGap(n3);
			}
		} else {
			n3 = this.findColumnAt(pixels);
			n2 = this.getColumnOffset(n3);
		}
		value.value = this.pixelsToEmu(pixels - n2);
		return n3;
	}
	/**
	 * Like getRowIndexAt, but also writes the start offset of the returned row into value, which
	 * must not be null here.
	 */
	private int findRowAtPixel(final int n, final com.dalnevia.office.util.Counter value) {
		final boolean frozen = this.sheetModel.isFrozen();
		int n2 = 0;
		if (!frozen) {
			if (this.colOffsets == null) {
				int n3 = 0;
				int n4 = 0;
				while (n2 < n) {
					n4 = n2;
					n2 += this.getRowHeightIncludingGap(n3);
					++n3;
				}
				value.value = n4;
				if (n3 == 0) {
					return n3;
				}
				--n3;
				return n3;
			}
			return this.findRowAtPosition(n, value);
		}
		final int frozenRow = this.sheetModel.getFrozenRows();
		int n8;
		int n7;
		if (this.colOffsets == null) {
			n8 = 0;
			n7 = 0;
			for (; n8 < frozenRow; ++n8) {
				n7 += this.getRowHeightIncludingGap(n8);
			}
		} else {
			n7 = this.getRowOffset(frozenRow);
			n8 = 0;
		}
		if (n7 >= n) {
			value.value = n7;
			return frozenRow;
		}
		if (this.colOffsets == null) {
			int n6 = 0;
			while (n7 < n) {
				n6 = n7;
				n7 += this.getRowHeightIncludingGap(n8);
				++n8;
			}
			value.value = n6;
			if (n8 == 0) {
				return n8;
			}
			--n8;
			return n8;
		}
		return this.findRowAtPosition(n, value);
	}
	/**
	 * Column counterpart of findRowAtPixel. Unlike the row version, a null value is tolerated.
	 */
	private int findColumnAtPixel(final int n, final com.dalnevia.office.util.Counter value) {
		final boolean frozen = this.sheetModel.isFrozen();
		int n2 = 0;
		if (!frozen) {
			if (this.columnEdges == null) {
				int n3 = 0;
				int n4 = 0;
				while (n2 < n) {
					n4 = n2;
					n2 += this.getColumnWidthIncludingGap(n3);
					++n3;
				}
				if (value != null) {
					value.value = n4;
				}
				if (n3 == 0) {
					return n3;
				}
				--n3;
				return n3;
			}
			return this.findColumnAt(n, value);
		}
		final int i = this.sheetModel.getFrozenColumns();
		int n7;
		if (this.columnEdges == null) {
			n7 = 0;
			for (; n2 < i; ++n2) {
				n7 += this.getColumnWidthIncludingGap(n2);
			}
		} else {
			n7 = this.getColumnOffset(i);
		}
		if (n7 >= n) {
			if (value != null) {
				value.value = n7;
			}
			return i;
		}
		if (this.columnEdges == null) {
			int n6 = 0;
			while (n7 < n) {
				n6 = n7;
				n7 += this.getColumnWidthIncludingGap(n2);
				++n2;
			}
			if (value != null) {
				value.value = n6;
			}
			if (n2 == 0) {
				return n2;
			}
			--n2;
			return n2;
		}
		return this.findColumnAt(n, value);
	}
	protected final int getTopRow(final Rect rect) {
		return this.getRowIndexAt(rect.top);
	}
	protected final int getBottomRow(final Rect rect) {
		return this.getRowIndexAt(rect.bottom);
	}

	protected final int getLeftColumn(final Rect rect) {
		return this.getColumnIndexAt(rect.left);
	}

	protected final int getRightColumn(final Rect rect) {
		return this.getColumnIndexAt(rect.right);
	}

	/**
	 * Sets hSplitIndex to -2 when the protected ranges report w(). It is -1 when no row is found,
	 * and otherwise the row whose end pixel is nearest at or after the pointer. headingScrollMode
	 * then holds the pointer's distance to that end, zero or negative. Example: a row starts at
	 * 100 and is 21 px with its gap, and the pointer is at 115: 115 - 100 - 21 = -6.
	 */
	protected void setRowToResizeByYScrollAware(final int n) {
		final SheetProtection protectedRanges = (this.sheetModel != null) ? this.sheetModel.getProtection() : null;
		if (protectedRanges != null && protectedRanges.w()) {
			this.hSplitIndex = -2;
			return;
		}
		this.hSplitIndex = -1;
		if (!this.sheetModel.isFrozen()) {
			final int n2 = n + (this.mScrollY + this.scrollY);
			final com.dalnevia.office.util.Counter value = new com.dalnevia.office.util.Counter();
			final int a1 = this.findRowAtPixel(n2, value);
			final int value2 = value.value;
			if (n2 > value2) {
				this.headingScrollMode = n2 - value2 - this.getRowHeightIncludingGap(a1);
				this.hSplitIndex = a1;
			}
			return;
		}
		// Inside the frozen band, y is offset by scrollY only. At i = 0, n5 is still 0, so any y
		// at or above the top selects row 0.
		final int n4 = n + this.scrollY;
		final int frozenRow = this.sheetModel.getFrozenRows();
		int n5 = 0;
		for (int i = 0; i < frozenRow; ++i) {
			final int n6 = this.getRowHeightIncludingGap(i);
			this.getRowHeightIncludingGap(i + 1);
			if (n4 <= n5) {
				this.headingScrollMode = n4 - n5;
				this.hSplitIndex = i;
				return;
			}
			n5 += n6;
			if (n4 <= n5) {
				this.headingScrollMode = n4 - n5;
				this.hSplitIndex = i;
				return;
			}
			if (n5 >= n4) {
				return;
			}
		}
		// mScrollY is added only once y is past the frozen band.
		final int n7 = n4 + this.mScrollY;
		final com.dalnevia.office.util.Counter value3 = new com.dalnevia.office.util.Counter();
		final int a2 = this.findRowAtPixel(n7, value3);
		final int value4 = value3.value;
		if (n7 > value4) {
			this.headingScrollMode = n7 - value4 - this.getRowHeightIncludingGap(a2);
			this.hSplitIndex = a2;
		}
	}
	/**
	 * Frozen rows are tested first by their running height, and a y on a frozen row's end pixel
	 * belongs to that row. Past the band, the lookup falls back to sheet offsets with padding
	 * added.
	 */
	protected final int getRowIndexAtViewY(final int n) {
		if (!this.sheetModel.isFrozen()) {
			return getRowIndexAt(n + (this.mScrollY + this.scrollY));
		}
		final int n2 = n + this.scrollY;
		final int frozenRow = this.sheetModel.getFrozenRows();
		int n3 = 0;
		for (int i = 0; i < frozenRow; ++i) {
			n3 += this.getRowHeightIncludingGap(i);
			if (n3 >= n2) {
				return i;
			}
		}
		return getRowIndexAt(n2 + this.mScrollY);
	}

	/**
	 * Column counterpart of getRowIndexAtViewY.
	 */
	public final int getColumnIndexAtViewX(final int n) {
		if (!this.sheetModel.isFrozen()) {
			return getColumnIndexAt(n + (this.mScrollX + this.scrollX));
		}
		final int n2 = n + this.scrollX;
		final int frozenCol = this.sheetModel.getFrozenColumns();
		int n3 = 0;
		for (int i = 0; i < frozenCol; ++i) {
			n3 += this.getColumnWidthIncludingGap(i);
			if (n3 >= n2) {
				return i;
			}
		}
		return getColumnIndexAt(n2 + this.mScrollX);
	}

	/**
	 * Column counterpart of setRowToResizeByYScrollAware, using v() and columnToResize.
	 */
	protected void setColumnToResizeByXScrollAware(final int n) {
		final SheetProtection protectedRanges = (this.sheetModel != null) ? this.sheetModel.getProtection() : null;
		if (protectedRanges != null && protectedRanges.v()) {
			this.columnToResize = -2;
			return;
		}
		this.columnToResize = -1;
		if (!this.sheetModel.isFrozen()) {
			final int n2 = n + (this.mScrollX + this.scrollX);
			final com.dalnevia.office.util.Counter value = new com.dalnevia.office.util.Counter();
			final int a1 = this.findColumnAtPixel(n2, value);
			final int value2 = value.value;
			if (n2 > value2) {
				this.headingScrollMode = n2 - value2 - this.getColumnWidthIncludingGap(a1);
				this.columnToResize = a1;
			}
			return;
		}
		final int n4 = n + this.scrollX;
		final int frozenCol = this.sheetModel.getFrozenColumns();
		int n5 = 0;
		for (int i = 0; i < frozenCol; ++i) {
			final int n6 = this.getColumnWidthIncludingGap(i);
			this.getColumnWidthIncludingGap(i + 1);
			if (n4 <= n5) {
				this.headingScrollMode = n4 - n5;
				this.columnToResize = i;
				return;
			}
			n5 += n6;
			if (n4 <= n5) {
				this.headingScrollMode = n4 - n5;
				this.columnToResize = i;
				return;
			}
			if (n5 >= n4) {
				return;
			}
		}
		final int n7 = n4 + this.mScrollX;
		final com.dalnevia.office.util.Counter value3 = new com.dalnevia.office.util.Counter();
		final int a2 = this.findColumnAtPixel(n7, value3);
		final int value4 = value3.value;
		if (n7 > value4) {
			this.headingScrollMode = n7 - value4 - this.getColumnWidthIncludingGap(a2);
			this.columnToResize = a2;
		}
	}

	/**
	 * Computed while cachedMaxScrollY is -1 or the stored limit is not positive (trackTouchMovement
	 * clears it to 0). Anything that changes row heights or the row count must reset it to -1, or
	 * the cached limit stays in force. The returned limit assumes 65536 rows, so rows past the
	 * sheet's count use the default height.
	 */
	@Override
	public int getMaxScrollY() {
		if (this.cachedMaxScrollY == -1 || this.clampedScrollY <= 0) {
			final int rowCount = this.sheetModel.getRowCount();
			int n = 0;
			for (int i = 0; i < rowCount; ++i) {
				n += this.getRowHeightIncludingGap(i);
			}
			final int height = getHeight();
			if (n < height) {
				this.cachedMaxScrollY = 0;
			} else {
				this.cachedMaxScrollY = n - (height << 1) / 3;
			}
			// Example: 100 rows of 20 px plus gap give 2100, so the limit is 2100 + 65436 *
			// (default height + 1) - view height.
			this.clampedScrollY = n + (65536 - rowCount) * (this.getDefaultRowHeightInPixels() + 1) - height;
		}
		return this.clampedScrollY;
	}
	private com.dalnevia.office.util.Counter scratchCounter = new com.dalnevia.office.util.Counter();

	public boolean editMode = false;

	/** Whether the grid edits (the viewer is in edit mode and no other field has taken the input). */
	public final void setEditMode(boolean on) {
		editMode = on;
		postInvalidate();
	}

	/** The viewer switched between view and edit mode: the grid follows it. */
	public final void updateEditMode() {
		setEditMode(excelViewer != null && !excelViewer.isViewMode());
	}

	/** Whether a tap on the grid puts a reference into the formula being written. */
	public final boolean isRangeInsertionMode() {
		return activeEditor != null && activeEditor.isActive();
	}

	/**
	 * A date picked (year, month from 0, day of the month) goes into the active cell, as if it was
	 * typed in the locale's date format.
	 */
	public final void applyPickedValues(int year, int month, int day) throws IOException {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day);
		DateFormat format = android.text.format.DateFormat.getDateFormat(getContext());
		setCellText(getContext(), format.format(calendar.getTime()));
	}

	/**
	 * Lets go what the grid holds for drawing (the viewer closes): the refresh timer, the bitmap
	 * caches and the measures; with all, the thumbnail too.
	 */
	public final void releaseResources(boolean all) {
		cancelRefreshTimer();
		if (cacheBitmap != null) {
			cacheBitmap.recycle();
			cacheBitmap = null;
		}
		cacheCanvas = null;
		cacheWidth = 0;
		cacheHeight = 0;
		if (backBitmap != null) {
			backBitmap.recycle();
			backBitmap = null;
		}
		currentCanvas = null;
		backWidth = 0;
		backHeight = 0;
		if (all && cachedBitmap != null) {
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
		clearMetricCaches();
	}

	/** Set by the viewer while a dialog picks a range: whether it stays on this sheet, whether whole columns and rows
	 * may be picked, whether the picked range is shown highlighted. */
	public boolean restrictToCurrentSheet = false;
	public boolean allowColumnSelection = true;
	public boolean allowRowSelection = true;
	public boolean highlightRange = false;
	/** An action mode's toggle is awaited (the viewer clears it when the toggle arrives). */
	public boolean actionPending = false;

	/**
	 * Recomputed while either cache is unset or the stored limit is negative. The limit assumes
	 * 256 columns, with columns past the sheet's count at the default width plus gap.
	 */
	@Override
	public int getMaxScrollX() {
		if (this.cachedMaxScrollX == -1 || this.clampedScrollX < 0) {
			final int sheetColumns = this.sheetModel.getColumnCount();
			int n2;
			if (sheetColumns > 0) {
				if (this.columnEdges != null && sheetColumns < this.columnEdges.length) {
					n2 = this.columnEdges[sheetColumns] - this.columnEdges[0];
				} else if (this.sheetModel != null) {
					// Without cached edges, the span is converted in one step. Adding 128 per
					// column approximates rounding each column separately.
					n2 = (int) ((this.sheetModel.getSpanWidthUnits(sheetColumns) * getDefaultCharWidthInPixels() + sheetColumns * 128.0f) / 256.0f);
				} else {
					n2 = 0;
				}
			} else {
				n2 = 0;
			}
			final int width = getWidth();
			if (n2 < width) {
				this.cachedMaxScrollX = 0;
			} else {
				this.cachedMaxScrollX = n2 - (width << 1) / 3;
			}
			this.clampedScrollX = n2 + (256 - sheetColumns) * (this.getDefaultColWidthInPixels() + 1) - width;
		}
		return this.clampedScrollX;
	}

	/**
	 * Returns the smaller of minScrollY and minScrollYLimit.
	 */
	@Override
	protected int getMinScrollY() {
		if (this.minScrollY < this.minScrollYLimit) {
			return this.minScrollY;
		}
		return this.minScrollYLimit;
	}

	@Override
	protected int getMinScrollX() {
		return this.minScrollX;
	}

	protected int dragBoxFirstRow = 0;

	protected int dragBoxFirstCol = 0;

	protected int[] colOffsets = null;
	public int minScrollXLimit = 0;
	public int minScrollYLimit = 0;
	private int minScrollY = 0;
	private int minScrollX = 0;

	private boolean needsVisibleCellsRefresh = false;
	public boolean extendSelection;
	private boolean pendingRequestLayout = false;
	protected int cachedRowHeight = -1;
	protected float defaultCharWidth = -1.0F;
	Counter tempOffset = new Counter();
	private boolean deleting = false;
	protected int savedScrollY = 0;
	protected int savedScrollX = 0;
	protected Rect drawRect = new Rect();

	@Override
	protected int computeHorizontalScrollRange()
	{
		int i = getMaxScrollX();
		// The range reaches 200 px beyond the right edge of the furthest point reached, capped at
		// the sheet's maximum. For example, a maximum of 10000, a viewportX of 500 and a width of
		// 800 give 1500.
		int j = Math.max(cachedMaxScrollX, mScrollX);
		return Math.min(i, getWidth() + (j + 200));
	}

	@Override
	protected int computeVerticalScrollRange()
	{
		int i = getMaxScrollY();
		// The same rule applies vertically. activeColumn is reset to -1 along with the metric
		// caches, so viewportY decides until activeColumn is set again.
		int j = Math.max(activeColumn, mScrollY);
		return Math.min(i, getHeight() + (j + 200));
	}

	// Scrolls the viewport so the cell lies inside it, outside the frozen panes.
	public boolean ensureCellVisible(int i, int j)
	{
		int k = getRowOffset(i) - scrollY;
		int l = getColumnOffset(j) - scrollX;
		int j2 = getRowHeight(i);
		int i3 = getColumnWidth(j);
		boolean flag = false;
		int l1 = 0;
		int i2 = 0;
		if(sheetModel.isFrozen())
		{
			int k1 = sheetModel.getFrozenColumns();
			int j1 = sheetModel.getFrozenRows();
			// The frozen band is subtracted only for cells beyond the frozen columns; cells inside
			// it are tested against the plain viewport.
			if(j >= k1)
				i2 = getColumnOffset(k1) - scrollX;
			if(i >= j1)
				l1 = getRowOffset(j1) - scrollY;
		}
		// The bottom check runs before the top check, so for a cell taller than the view the top
		// edge wins. A margin of three pixels is kept beyond the heading size.
		if(k + j2 > mScrollY + getHeight() - getLastHeadingRowHeight() - 3)
		{
			mScrollY = (k + j2) - getHeight() + getLastHeadingRowHeight() + 3;
			flag = true;
		}
		if(k < mScrollY + l1)
		{
			mScrollY = k - l1;
			flag = true;
		}
		if(l + i3 > mScrollX + getWidth() - getLastHeadingColumnWidth() - 3)
		{
			mScrollX = (l + i3) - getWidth() + getLastHeadingColumnWidth() + 3;
			flag = true;
		}
		if(l < mScrollX + i2)
		{
			mScrollX = l - i2;
			flag = true;
		}
		if(flag)
		{
			updateScrollState();
			invalidate();
		}
		return flag;
	}

	// Scrolls so the active selection (or the active text box shape) is visible.
	private boolean ensureSelectionVisible(int i, int j)
	{
		// The first argument is the available height and the second is the width, as moveToCell
		// and moveSelection pass them.
		boolean result;
		if(sheetModel == null)
		{
			result = false;
			return result;
		}
		DrawingObject drawingobject = null;
		boolean flag = false;
		if(shapeManager != null)
		{
			drawingobject = getActiveShape();
			if(drawingobject != null && (drawingobject instanceof TextBoxShape))
			{
				flag = true;
			}
		}
		Selection selection = getActiveTouchSelection();
		int l = selection.top;
		int k = selection.left;
		int i1 = selection.bottom;
		int j1 = selection.right;
		if(flag)
		{
			l = drawingobject.getRow1();
			k = drawingobject.getCol1();
			i1 = drawingobject.getRow2();
			j1 = drawingobject.getCol2();
		}
		int k1 = getRowOffset(l) - scrollY;
		int l1 = getColumnOffset(k) - scrollX;
		int i2 = getRowOffset(i1) - scrollY;
		int j2 = getColumnOffset(j1) - scrollX;
		int k2 = getRowHeight(i1);
		int l2 = getColumnWidth(j1);
		int i3 = 0;
		int j3 = 0;
		if(sheetModel.isFrozen())
		{
			int k3 = sheetModel.getFrozenColumns();
			int l3 = sheetModel.getFrozenRows();
			if(selection.right >= k3)
				i3 = getColumnOffset(k3) - scrollX;
			if(selection.bottom >= l3)
				j3 = getRowOffset(l3) - scrollY;
		}
		boolean flag1 = false;
		if(i2 + k2 > mScrollY + i - getHeadingRowHeightInPixels() - 3)
		{
			mScrollY = (i2 + k2) - i + getHeadingRowHeightInPixels() + 3;
			flag1 = true;
		}
		if(k1 < mScrollY + j3)
		{
			mScrollY = k1 - j3;
			flag1 = true;
		}
		if(j2 + l2 > mScrollX + j - getLastHeadingColumnWidth() - 3)
		{
			mScrollX = (j2 + l2) - j + getLastHeadingColumnWidth() + 3;
			flag1 = true;
		}
		if(l1 < mScrollX + i3)
		{
			mScrollX = l1 - i3;
			flag1 = true;
		}
		// The current cell is checked last, so it stays in view even when the whole selection does
		// not fit.
		if(!flag)
			flag1 |= ensureCellVisible(selection.selRow, selection.selCol);
		else
			flag1 |= ensureCellVisible(l, k);
		if(flag1)
		{
			updateScrollState();
			invalidate();
		}
		return flag1;
	}

	public String getCurrentCellPosition()
	{
		int selCol = selection.selCol;
		int selRow = selection.selRow;
		org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(selRow, selCol);
		if(cell != null && cell.b() != null)
		{
			selRow = cell.b().a;
			selCol = cell.b().b;
		}
		// Negative indices are clamped to 0, and the row is shown one-based: row index 4 reads as
		// 5 after the column name.
		if(selCol < 0)
			selCol = 0;
		if(selRow < 0)
			selRow = 0;
		String s = A1(selCol);
		selRow++;
		return s + selRow;
	}

	public final String getSelectedCellText(boolean forEditing)
	{
		return getCellText(selection.top, selection.left, false, forEditing, true);
	}

	public final String getCellText(int row, int col, boolean showValues, boolean forEditing, boolean applyFormat)
	{
		org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(row, col);
		if(cell == null)
			return "";
		// A cell with a b() value is read from the cell at that value's a and b indices. If no
		// cell exists there, the text is empty.
		if(cell.b() != null)
		{
			int firstRow = cell.b().a;
			int firstCol = cell.b().b;
			cell = sheetModel.getCell(firstRow, firstCol);
			if(cell == null)
				return "";
		}
		return formatCellText(cell, showValues, forEditing, applyFormat);
	}

	public final String formatCellText(org.apache.poi.hssf.usermodel.HSSFCell cell, boolean showValues, boolean forEditing, boolean applyFormat)
	{
		if(workbook == null)
			return "";
		if(cell == null)
			return "";
		try
		{
			int type = cell.c;
			// Formula cells show their cached result type when values are requested.
			switch(type == 2 && showValues ? cell.o() : type)
			{
			case 0:
				{
					HSSFDataFormatter formatter = new HSSFDataFormatter();
					String text;
					if(HSSFDataFormatter.a(cell, workbook.j.a()))
					{
						if(showValues)
						{
							text = formatter.b(cell);
						} else
						{
							String pattern = StyleReader.b(cell.m());
							text = DefaultDateFormatUtil.a(cell.h(), cell.i(), pattern);
						}
					} else
					if(HSSFDataFormatter.b(cell, workbook.j.a()))
					{
						text = formatter.a(cell);
					} else
					if(applyFormat)
					{
						Format format = null;
						if(forEditing)
						{
							org.apache.poi.hssf.usermodel.HSSFCellStyle style = cell.m();
							String pattern = StyleReader.b(style);
							if(pattern != null)
							{
								short formatIndex = StyleReader.a(style);
								// For this format kind, only patterns ending in '%' are kept; all
								// others fall back to index 0 and "General". An empty pattern
								// leaves format null.
								if(cell.a.j.a().c(formatIndex) == 2)
								{
									String trimmed = pattern.trim();
									int last = trimmed.length() - 1;
									if(last >= 0)
									{
										// Only percentage formats are kept while editing.
										if(trimmed.charAt(last) != '%')
										{
											pattern = "General";
											formatIndex = 0;
										}
										format = formatter.a(cell.h(), formatIndex, pattern, true);
									}
								} else
								{
									format = formatter.a(cell.h(), formatIndex, pattern, true);
								}
							}
							double value = cell.h();
							text = format == null ? String.valueOf(value) : format.format(Double.valueOf(value));
						} else
						{
							org.apache.poi.hssf.usermodel.HSSFCellStyle style = cell.m();
							short formatIndex = StyleReader.a(style);
							String pattern = StyleReader.b(style);
							if(cell.a.j.a().c(formatIndex) == 2)
							{
								pattern = "General";
								formatIndex = 0;
							}
							// A null or blank pattern leaves format null, so the raw double is
							// shown: 3 becomes "3.0".
							if(pattern != null && pattern.trim().length() != 0)
								format = formatter.a(cell.h(), formatIndex, pattern, true);
							double value = cell.h();
							text = format == null ? String.valueOf(value) : format.format(new Double(value));
						}
					} else
					{
						text = formatter.c(cell);
					}
					return text;
				}

			case 1:
				return cell.j().toString();

			case 2:
				// Editing shows the g() text and display shows the f() text, both prefixed with
				// "=".
				if(forEditing)
					return "=" + cell.g();
				return "=" + cell.f();

			case 3:
				return "";

			case 4:
				if(cell.k())
					return "true";
				return "false";

			case 5:
				return org.apache.poi.hssf.record.formula.eval.ErrorConstants.b(cell.l());

			default:
				break;
			}
		}
		catch(Throwable e) {}
		return "";
	}

	// Returns the width the cell's text needs, in 1/256 of a character width.
	public final float measureCellWidth(TextPaint paint, int row, int col)
	{
		if(paint == null)
			return 0.0F;
		if(sheetModel == null)
			return 0.0F;
		org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(row, col);
		if(cell == null)
			return 0.0F;
		String text = formatCellText(cell, true, false, false);
		if(text == null)
			return 0.0F;
		org.apache.poi.hssf.usermodel.HSSFCellStyle style = cell.m();
		if(workbook == null)
		{
			paint.setTypeface(Typeface.DEFAULT);
			// Without a workbook, the default typeface at 12 px is used.
			paint.setTextSize(12.0F);
		} else
		{
			HSSFFont font = StyleReader.a(style, workbook);
			// A weight of 700 selects the bold styles (1 and 3), and f() selects the italic ones
			// (2 and 3).
			paint.setTypeface(700 == font.a.field_4_bold_weight
					? font.a.f() ? Typeface.create(font.a.field_11_font_name, 3)
					: Typeface.create(font.a.field_11_font_name, 1)
					: font.a.f() ? Typeface.create(font.a.field_11_font_name, 2)
					: Typeface.create(font.a.field_11_font_name, 0));
			paint.setTextSize((int) metrics.pointsToPixels(font.a()));
		}
		int length = text.length();
		Rect rect = new Rect();
		if(length <= 0)
			return 0.0F;
		paint.getTextBounds(text, 0, length, rect);
		float charWidth;
		// A negative cached width means it has not been computed yet.
		if(defaultCharWidth < 0.0F)
			charWidth = getDefaultCharWidthInPixels();
		else
			charWidth = defaultCharWidth;
		float width = rect.width();
		// When style.p() holds, style.o() times three character widths is added. Half a character
		// is then added and the result is scaled to 1/256 units. For example, 70 px of text at 7
		// px per character gives (70 + 3.5) / 7 * 256 = 2688.
		return ((style.p() ? width + style.o() * 3.0F * charWidth : width) + charWidth / 2.0F)
				/ charWidth * 256.0F;
	}

	public final boolean moveToCell(int row, int col)
	{
		selectCell(row, col);
		// ensureSelectionVisible invalidates when it scrolls, so a redraw is posted here only when
		// it did not.
		if(!ensureSelectionVisible(getHeight(), getWidth()))
			postInvalidate();
		// Listeners hear of the change only while no editor or marker is active. The call always
		// returns true.
		if(activeEditor == null && activeMarker == null)
		{
			notifySelectionRangeChanged();
			excelViewer.updateCellInfo();
		}
		return true;
	}

	/**
	 * Back to a cell after its data validation refused the value entered: restore drops that
	 * value (the edit's undo step), else the cell is opened for editing again.
	 */
	final void scrollToCell(boolean restore, int row, int col) {
		if (restore && workbook != null) {
			workbook.u();
			refreshView();
		}
		moveToCell(row, col);
		if (!restore && excelViewer != null) {
			excelViewer.startEditing();
		}
	}

	/** Enter moves to the cell below, Shift+Enter to the one above. */
	private void moveAfterEnter(boolean shift) {
		moveSelection(0, shift ? -1 : 1, false, true);
	}

	/** Tab moves to the cell on the right, Shift+Tab to the one on the left. */
	private void moveAfterTab(boolean shift) {
		moveSelection(shift ? -1 : 1, 0, false, true);
	}

	/** A formula's range is being picked on a sheet other than the edited cell's. */
	private boolean isCrossSheetSelection() {
		return activeEditor != null && activeSheetState != null;
	}

	/** The cells of the range changed: cached cells are dropped and the view drawn again. */
	private void invalidateRange(int top, int left, int bottom, int right) {
		refreshView();
	}

	/** The shape selection changed (shape or none): the menus follow it and the view is drawn again. */
	private void selectShape(DrawingObject shape) {
		if (excelViewer != null) {
			excelViewer.refreshMenus();
		}
		postInvalidate();
	}

	/** The cells' selection becomes the active one: a selected shape is let go. */
	public final void ensureActiveSelection() {
		if (shapeManager != null && shapeManager.getSelectedShape() != null) {
			shapeManager.clearSelection();
			if (excelViewer != null) {
				excelViewer.onShapeSelectionCleared();
			}
		}
	}

	/** A cell's text (in the formula bar or in place) or a text box is being edited. */
	public final boolean isEditing() {
		return isTextBoxEditing() || (excelViewer != null && excelViewer.getCellText() != null
				&& excelViewer.getCellText().editing);
	}

	/** Ends the edit under way, keeping what was typed. */
	public final void finishEditing() {
		if (isTextBoxEditing()) {
			closeTextBoxEditor();
		} else if (excelViewer != null) {
			excelViewer.commitEditor(true, true);
		}
	}

	/** Opens the selected shape: a text box for editing, a chart or picture as openShape does. */
	public final void openActiveShape() {
		DrawingObject shape = getActiveShape();
		if (shape != null) {
			openShape(shape);
		}
	}

	public final boolean isValidCell(int row, int col)
	{
		if(sheetModel == null)
			return false;
		if(row >= 0 && col >= 0)
		{
			// Only columns 0 to 254 and rows 0 to 65534 are accepted.
			if(col >= 255)
				return false;
			return row < 65535;
		}
		return false;
	}

	private void moveSelection(int dx, int dy, boolean toggleExtend, boolean notify)
	{
		// The flip is undone at the end, so toggleExtend changes selectionMode only for this one
		// move.
		if(toggleExtend)
			selectionMode ^= true;
		Selection touchSelection = getActiveTouchSelection();
		int row = anchorRow;
		int col = anchorCol;
		// Restart from the selection's corners when the anchor lies outside it.
		if(!(touchSelection.top <= row && touchSelection.left <= col && touchSelection.bottom >= row
				&& touchSelection.right >= col))
		{
			anchorRow = touchSelection.top;
			anchorCol = touchSelection.left;
			touchSelection.selRow = touchSelection.bottom;
			touchSelection.selCol = touchSelection.right;
		}
		if(!selectionMode)
		{
			// When a whole column or row is selected, the moving cell starts at the first row or
			// column visible in the viewport.
			if(touchSelection.isEntireColumns())
				touchSelection.selRow = findRowAt(mScrollY + scrollY);
			if(touchSelection.isEntireRows())
				touchSelection.selCol = findColumnAt(mScrollX + scrollX);
		}
		int selRow = touchSelection.selRow;
		int selCol = touchSelection.selCol;
		org.apache.poi.hssf.b.CellRangeAddressBase region = null;
		if(sheetModel != null)
		{
			org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(selRow, selCol);
			if(cell != null)
				region = cell.b();
		}
		int firstRow;
		int lastRow;
		int firstCol;
		int lastCol;
		if(region == null)
		{
			firstRow = selRow;
			lastRow = firstRow;
			firstCol = selCol;
			lastCol = firstCol;
		} else
		{
			firstRow = region.a;
			lastRow = region.c;
			firstCol = region.b;
			lastCol = region.d;
		}
		// The step starts from the edge of the block given by region, or from the cell itself when
		// region is null.
		selectCell(stepIndex(selRow, dy, firstRow, lastRow, true), stepIndex(selCol, dx, firstCol, lastCol, false));
		if(!ensureSelectionVisible(getHeight(), getWidth()))
			postInvalidate();
		if(toggleExtend)
			selectionMode ^= true;
		if(notify)
			excelViewer.updateCellInfo();
		notifySelectionRangeChanged();
	}

	// Moves delta visible rows or columns from index, skipping hidden ones and the merged range.
	private int stepIndex(int index, int delta, int skipFrom, int skipTo, boolean rows)
	{
		if(delta == 0)
			return index;
		int step = -1;
		int end;
		if(delta < 0)
		{
			end = -1;
		} else
		{
			step = 1;
			end = rows ? 65536 : 256;
		}
		int moved = 0;
		// end is exclusive: -1 going back, and 65536 rows or 256 columns going forward. If fewer
		// visible indices remain than asked for, the last one reached is returned. For example,
		// from row 5 with a delta of 2 and row 6 hidden, rows 7 and 8 are counted and 8 is
		// returned.
		for(int i = index + step; i != end; i += step)
		{
			// Indices inside skipFrom..skipTo are passed over, so a move that starts inside that
			// block leaves it in one step.
			if((skipFrom > i || i > skipTo) && (rows ? !sheetModel.isRowHidden(i) : !sheetModel.isColumnHidden(i)))
			{
				moved += step;
				if(moved == delta)
					return i;
				index = i;
			}
		}
		return index;
	}

	public final void clearMetricCaches()
	{
		// -1 marks each cached value as not yet computed.
		defaultCharWidth = -1.0F;
		cachedRowHeight = -1;
		cachedMaxScrollX = -1;
		activeColumn = -1;
	}

	private void resetMetrics()
	{
		clearMetricCaches();
		sheetModel.refresh();
	}

	public final void resetZoom()
	{
		setZoom(75);
	}

	public final void zoomIn()
	{
		try
		{
			savedScrollX = mScrollX;
			savedScrollY = mScrollY;
			// Truncating after adding ten steps up to the next multiple of ten: 75 gives 80 and 80
			// gives 90. Results above 150 are held at 150.
			int zoom = (zoomPercent + 10) / 10 * 10;
			setZoom(zoom > 150 ? 150 : zoom);
			return;
		}
		catch(Throwable e)
		{
			return;
		}
	}

	public final void zoomOut()
	{
		try
		{
			savedScrollX = mScrollX;
			savedScrollY = mScrollY;
			// Subtracting one before truncating steps down to the next lower multiple of ten: 75
			// gives 70, 80 gives 70, and 25 gives 20, which the clamp lifts back to 25.
			int zoom = (zoomPercent - 10 + 10 - 1) / 10 * 10;
			setZoom(zoom < 25 ? 25 : zoom);
			return;
		}
		catch(Throwable e)
		{
			return;
		}
	}

	public void setZoomForTumbnail(int zoom)
	{
		// Unlike setZoom, this does not refresh the saved scroll position and requests no redraw.
		applyZoom(zoom);
		rebuildColumnOffsets();
		rebuildRowOffsets();
		updateScrollState();
	}

	public void setZoom(int zoom)
	{
		savedScrollX = mScrollX;
		savedScrollY = mScrollY;
		applyZoom(zoom);
		rebuildColumnOffsets();
		rebuildRowOffsets();
		updateScrollState();
		invalidate();
	}

	// Changes the zoom keeping the centre of the view in place.
	private void applyZoom(int zoom)
	{
		// Out-of-range values are ignored here rather than clamped, so callers must clamp first.
		// An unchanged zoom returns before any cache is cleared.
		if(zoom > 150)
			return;
		if(zoom < 25)
			return;
		if(zoom == zoomPercent)
			return;
		int halfWidth = getWidth() >> 1;
		int halfHeight = getHeight() >> 1;
		// The centre and the scroll origin are converted to 100% units before the zoom changes.
		// For example, a saved scroll of 300 and a width of 800 at 100% give a centre of 700; at
		// 150% the new viewportX is 700 * 150 / 100 - 400 = 650.
		int centerX = (savedScrollX + halfWidth) * 100 / zoomPercent;
		int centerY = (savedScrollY + halfHeight) * 100 / zoomPercent;
		int originX = scrollX * 100 / zoomPercent;
		int originY = scrollY * 100 / zoomPercent;
		zoomPercent = zoom;
		// The converter must take the new zoom before the caches are cleared, so that sizes
		// recomputed later use it.
		metrics.setZoom(zoomPercent);
		resetMetrics();
		mScrollX = centerX * zoomPercent / 100 - halfWidth;
		mScrollY = centerY * zoomPercent / 100 - halfHeight;
		scrollX = originX * zoomPercent / 100;
		scrollY = originY * zoomPercent / 100;
	}

	// Changes the zoom keeping the cell under the focus point in place.
	private void zoomAround(int zoom, int focusX, int focusY)
	{
		if(zoom > 150)
			zoom = 150;
		if(zoom < 25)
			zoom = 25;
		if(zoom == zoomPercent)
			return;
		int oldZoom = zoomPercent;
		int posX = savedScrollX + scrollX + focusX;
		int posY = savedScrollY + scrollY + focusY;
		// The cell index and the offset inside that cell are read at the old zoom, before anything
		// changes, because they anchor the focus point.
		int column = findColumnAtPixel(posX, tempOffset);
		int insideX = posX - tempOffset.value;
		int row = findRowAtPixel(posY, tempOffset);
		int insideY = posY - tempOffset.value;
		int originX = scrollX * 100 / oldZoom;
		int originY = scrollY * 100 / oldZoom;
		scrollX = originX * zoom / 100;
		scrollY = originY * zoom / 100;
		zoomPercent = zoom;
		metrics.setZoom(zoomPercent);
		resetMetrics();
		// Offsets are rebuilt before getColumnOffset and getRowOffset are read below, so the cell
		// positions are those of the new zoom.
		rebuildColumnOffsets();
		rebuildRowOffsets();
		// Adding half the old zoom rounds to the nearest pixel: 10 px inside a cell at 75% becomes
		// (1000 + 37) / 75 = 13 px at 100%.
		int half = oldZoom / 2;
		int scaledX = (insideX * zoom + half) / oldZoom;
		int scaledY = (insideY * zoom + half) / oldZoom;
		mScrollX = getColumnOffset(column) - scrollX + scaledX - focusX;
		mScrollY = getRowOffset(row) - scrollY + scaledY - focusY;
		savedScrollX = mScrollX;
		savedScrollY = mScrollY;
		updateScrollState();
	}

	public final void zoomBy(float f)
	{
		// The factor counts tens of percent: 1.5 adds 15 points and -0.4 removes 4. The result is
		// held within 25 to 150, and the focus point (0, 0) keeps the view's top-left point fixed.
		int round = Math.round(f * 10.0F);
		int zoom = zoomPercent + round;
		int clamped = 150;
		if(zoom < 25)
			clamped = 25;
		else
		if(zoom <= 150)
			clamped = zoom;
		stopScrolling();
		zoomAround(clamped, 0, 0);
		postInvalidate();
	}

	private boolean matchesSearch(org.apache.poi.hssf.usermodel.HSSFCell cell, SearchRequest state)
	{
		int type = cell.c;
		// Unless formulas are searched, formula cells are matched by their cached result type.
		int effectiveType = !state.searchFormulas && type == 2 ? cell.o() : type;
		String text = null;
		switch(effectiveType)
		{
		case 0:
			if(HSSFDataFormatter.a(cell, workbook.j.a()))
			{
				text = state.formatter.b(cell);
				break;
			}
			text = state.formatter.c(cell);
			break;

		case 1:
			text = cell.j().toString();
			break;

		case 2:
			text = cell.f();
			break;

		// Blank cells never match.
		case 3:
			return false;

		case 4:
			text = cell.k() ? "true" : "false";
			break;

		case 5:
			text = org.apache.poi.hssf.record.formula.eval.ErrorConstants.b(cell.l());
			break;

		default:
			break;
		}
		String query = state.query;
		if(!state.matchCase)
		{
			text = text.toLowerCase();
			// The lower-case query is computed once and kept in the state, so a new query requires
			// lowerQuery to be cleared.
			if(state.lowerQuery == null)
				state.lowerQuery = state.query.toLowerCase();
			query = state.lowerQuery;
		}
		boolean equals;
		if(state.wholeCell)
		{
			equals = query.equals(text);
			// A whole-cell match reports offset 0; otherwise the offset is the index of the first
			// hit, or -1 if there is none.
			state.matchOffset = 0;
		} else
		{
			state.matchOffset = text.indexOf(query);
			if(state.matchOffset != -1)
				equals = true;
			else
				equals = false;
		}
		// result is set to 1 only on a match; a miss leaves it unchanged (the search loops set 0).
		if(equals)
			state.result = 1;
		return equals;
	}
	private boolean initialized = false;
	/**
	 * -1 marks that no index or zoom has been recorded yet.
	 */
	protected int lastIndex = -1;
	protected float lastPosition = -1.0F;
	Counter counter = new Counter();
	private float scale = 1.0F;
	private boolean stateChanged = false;
	protected Rect clipRect = new Rect();
	int touchState = 0;
	private boolean allowOverscroll = false;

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
				if (isSearchFlag() == false) {
					state.result = 0;
					needsRedraw = false;
					return;
				}

				final org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(row, col);

				// A match writes row and column; matchesSearch has set result to 1.
				if (cell != null && matchesSearch(cell, state)) {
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
				if (isSearchFlag() == false) {
					state.result = 0;
					needsRedraw = false;
					return;
				}

				final org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(row, col);

				if (cell != null && matchesSearch(cell, state)) {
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

	/** Where a find looks: with selectionOnly, a find started from a multi-cell selection stays in it. */
	public static final class SearchScope {
		public boolean selectionOnly = true;
	}

	private final SearchScope searchScope = new SearchScope();

	public SearchScope getSearchScope() {
		return searchScope;
	}

	/** A new find with the request: no result and no replacements yet, the query's case form taken again. */
	public final void prepareSearch(Context context, final SearchRequest state) {
		state.result = 0;
		state.replaceCount = 0;
		state.matchOffset = -1;
		state.lowerQuery = null;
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

				if (isSearchFlag() == false) {
					state.result = 0;
					needsRedraw = false;
					return;
				}

				final org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(row, col);

				if (cell != null && matchesSearch(cell, state)) {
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

				if (isSearchFlag() == false) {
					state.result = 0;
					needsRedraw = false;
					return;
				}

				final org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(row, col);

				if (cell != null && matchesSearch(cell, state)) {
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
			while (isReplaceFlag()) {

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
				sheetModel.endUpdate();
			}
			else {
				sheetModel.cancelUpdate();
			}

		} catch (Throwable ex) {
			sheetModel.cancelUpdate();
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
				sheetModel.endUpdate();
			}
			else
				sheetModel.cancelUpdate();

		} catch (Throwable ex) {
			sheetModel.cancelUpdate();
			throw new RuntimeException(ex);
		}

		refreshView();
	}

	/** @category Selection */
	private void replaceInCell(Context context, final SearchRequest state) throws IOException {

		final org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(state.row, state.column);

		// Empty cells and cells with no formatted value are left untouched and add nothing to
		// replaceCount.
		if (cell == null)
			return;

		final String currentValue = formatCellText(cell, false, false, false);

		if (currentValue == null)
			return;

		final Counter formatChecker = new Counter();

		final String newValue = ValueFormatter.replace(currentValue, state.query, state.replacement, state.options, formatChecker);

		final DateFormat f = android.text.format.DateFormat.getDateFormat(context);

		sheetModel.setCellValue(state.row, state.column, newValue, f);

		// The count comes from the formatter, so a cell may add more or less than one.
		state.replaceCount += formatChecker.value;
	}

	/** @category Table model details */
	public final boolean hasTableModel() {
		// True only when the sheet has a split.
		return sheetModel.isFrozen();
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
				scrollY = mScrollY;
				mScrollY = 0;
			}
			if (horizontal) {
				scrollX = mScrollX;
				mScrollX = 0;
			}
		}
		else {

			// Without scroll, scroll is folded into offset, so offset+scroll stays the same, e.g.
			// 30+100 becomes 130+0.
			mScrollX += scrollX;
			mScrollY += scrollY;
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
		clearMetricCaches();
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

		SheetProtection protRange = null;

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

		new TaskThread(new AutoFitTask(loadingDlg)).start();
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

			if (sheetModel.isFrozen() && sheetModel.getFrozenRows() > index)
				dragStartY -= scrollY;
			else
				dragStartY -= mScrollY + scrollY;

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

			if (sheetModel.isFrozen() && sheetModel.getFrozenColumns() > index)
				touchMode -= scrollX;
			else
				touchMode -= mScrollX + scrollX;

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

		SheetProtection protRange = null;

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
		sheetModel.endUpdate();

		if (forColumn)
			rebuildColumnOffsets();
		else
			rebuildRowOffsets();

		refreshView();
	}

	public final org.apache.poi.hssf.usermodel.HSSFCell getCellAt(final int r, final int c) {
		return sheetModel.getCell(r, c);
	}

	/** @category Data structs */
	public Selection getSelection() {
		return selection;
	}

	/** @category Styles */
	public org.apache.poi.hssf.usermodel.HSSFCellStyle getSelectionStyle() {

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
			org.apache.poi.hssf.usermodel.HSSFCellStyle s = sheetModel.getColumnStyle(c);
			if (s == null)
				return workbook.c(org.apache.poi.hssf.a.InternalWorkbook.g());

			return s;
		}
		else if (selection.isEntireRows()) {
			org.apache.poi.hssf.usermodel.HSSFCellStyle s;
			HSSFRow rowModel = sheetModel.getRow(r);

			if (rowModel == null)
				s = workbook.c(org.apache.poi.hssf.a.InternalWorkbook.g());
			else
				s = rowModel.e();

			if (s == null)
				return workbook.c(org.apache.poi.hssf.a.InternalWorkbook.g());

			return s;
		}
		else if (isValidCell(r, c)) {
			final org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(r, c);

			if (cell != null)
				return cell.m();
		}

		return workbook.c(org.apache.poi.hssf.a.InternalWorkbook.g());
	}

	/** @category Styles */
	public final org.apache.poi.hssf.usermodel.HSSFCellStyle collectSelectionFonts(org.apache.poi.hssf.usermodel.FontEdit sink) {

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

		org.apache.poi.hssf.usermodel.HSSFCellStyle currStyle = null;

		// The column, row and cell passes share one count, so the limit of 100 covers all of them
		// together.
		if (selection.isEntireColumns()) {

			count = 0;

			for (int c = sc; c <= ec; c++) {

				final org.apache.poi.hssf.usermodel.HSSFCellStyle s = sheetModel.getColumnStyle(c);

				if (s == null)
					continue;

				addFont(s, sink, cached);

				if (currStyle == null)
					currStyle = s;

				count++;

				// Stop collecting after 100 styles
				if (count > 100) {

					sink.a();

					return (s == null ? workbook.c(org.apache.poi.hssf.a.InternalWorkbook.g()) : s);
				}
			}
		}

		if (selection.isEntireRows()) {

			for (int r = sr; r <= er; r++) {

				final HSSFRow rowModel = sheetModel.getRow(r);

				org.apache.poi.hssf.usermodel.HSSFCellStyle s = null;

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

					return (s == null ? workbook.c(org.apache.poi.hssf.a.InternalWorkbook.g()) : s);
				}
			}
		}

		for (int r = sr; r <= er; r++) {

			final HSSFRow rowModel = sheetModel.getRow(r);

			if (rowModel == null)
				continue;

			for (int c = sc; c <= ec; c++) {

				final org.apache.poi.hssf.usermodel.HSSFCell cell = rowModel.b(c);

				if (cell == null)
					continue;

				final org.apache.poi.hssf.usermodel.HSSFCellStyle s = cell.m();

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
			currStyle = workbook.c(org.apache.poi.hssf.a.InternalWorkbook.g());
			addFont(currStyle, sink, cached);
		}

		return currStyle;
	}

	/** @category Styles */
	private void addFont(final org.apache.poi.hssf.usermodel.HSSFCellStyle style, final org.apache.poi.hssf.usermodel.FontEdit sink, final int cached[]) {

		int i = 0;

		final short index = StyleReader.c(style);
		final HSSFFont format = workbook.a(index);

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

				final org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(row, col);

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
	public final void enableOverscroll() {
		allowOverscroll = true;
	}

	/** @category Scrolling */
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

			mScrollX += diff;

			if (mScrollX < 0)
				mScrollX = 0;

			clampedScrollY = 0;
		}

		if (dragStartCol >= 0 && dragStartCol != y) {

			final int diff = y - dragStartCol;

			mScrollY += diff;

			// offsetY may go below zero only when enableOverscroll was called just before. The
			// negative amount is kept in clampedScrollX.
			if (allowOverscroll) {

				if (mScrollY < 0)
					clampedScrollX = mScrollY;
				else
					clampedScrollX = 0;
			}
			else {
				if (mScrollY < 0)
					mScrollY = 0;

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
		if (clampedScrollX < 0 && mScrollY > clampedScrollX) {

			if (mScrollY < 0)
				clampedScrollX = mScrollY;
			else
				clampedScrollX = 0;
		}

		if (clampedScrollY < 0 && mScrollX > clampedScrollY) {

			if (mScrollX < 0) {
				clampedScrollY = mScrollX;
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

		clearMetricCaches();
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

	public Rect visibleRect2 = new Rect();

	/** Moves the selection along a row or column, jumping over blocks of filled cells {@code direction} times. */
	private void moveSelection(int direction, boolean tabMode, boolean toggleTabMode) {
		// The flag is flipped only for the length of this call and flipped back at the end; the
		// outer catch makes sure the restore still runs.
		if (toggleTabMode) mShiftToggled = !mShiftToggled;
		try {
			final Selection selection = getActiveTouchSelection();
			HSSFSheet sheet = getActiveSheet();
			// tabMode moves along the column (row index changes); otherwise the move is along the
			// row. Only the lower bound is clamped here.
			int newRow = selection.selRow, newCol = selection.selCol;
			if (tabMode) {
				newRow += direction;
				if (newRow < 0) newRow = 0;
			} else {
				newCol += direction;
				if (newCol < 0) newCol = 0;
			}
			// Every branch ends at the scrollAndInvalidate call below, either by falling through
			// or by break search.
			search:
			if (sheet == null) {
				selection.setCell(newRow, newCol);
			} else if (direction == 0) {
				selection.setCell(newRow, newCol);
			} else {
				try {
					HSSFSheet.b();
					HSSFSheet.c();
					int row = selection.selRow, col = selection.selCol;
					int dir = direction < 0 ? -1 : 1;
					boolean hasCell = Selection.hasContent(sheet, row, col);
					// An empty starting cell is stepped past once before counting, so the boundary
					// it sits on is not counted as the first jump.
					if (!hasCell) {
						if (tabMode) {
							row += dir;
							if (row < 0) {
								selection.setCell(0, selection.selCol);
								break search;
							} else if (65535 < row) {
								selection.setCell(65535, selection.selCol);
								break search;
							}
						} else {
							col += dir;
							if (col < 0) {
								selection.setCell(selection.selRow, 0);
								break search;
							} else if (255 < col) {
								selection.setCell(selection.selRow, 255);
								break search;
							}
						}
						hasCell = Selection.hasContent(sheet, row, col);
					}
					// Each change between a filled and an empty cell adds one step of dir to
					// found, and the loop stops when found equals direction, so direction 2 stops
					// at the second boundary and -2 at the second boundary going back.
					int found = 0;
					for (; ; ) {
						if (tabMode) {
							row += dir;
							if (row < 0) {
								selection.setCell(0, selection.selCol);
								break search;
							} else if (65535 < row) {
								selection.setCell(65535, selection.selCol);
								break search;
							}
						} else {
							col += dir;
							if (col < 0) {
								selection.setCell(selection.selRow, 0);
								break search;
							} else if (255 < col) {
								selection.setCell(selection.selRow, 255);
								break search;
							}
						}
						boolean newState = Selection.hasContent(sheet, row, col);
						if (hasCell != newState) {
							found += dir;
							hasCell = !hasCell;
						}
						if (found == direction) break;
					}
					// When the loop stops on a filled cell, the selection is placed one step back
					// in the direction of travel instead of on that cell.
					if (hasCell) {
						if (tabMode) row -= dir;
						else col -= dir;
					}
					selection.setCell(row, col);
				} catch (Throwable ignored) {
					selection.setCell(newRow, newCol);
				}
			}
			scrollAndInvalidate(selection.top, selection.left);
		} catch (Throwable ignored) {
		}
		if (toggleTabMode) mShiftToggled = !mShiftToggled;
	}

	/** Scrolls one page forward or back and moves the selection to the cell brought into view. */
	private void scrollSelectionIntoView(boolean down, boolean tabMode, boolean toggleTabMode) {
		if (toggleTabMode) mShiftToggled = !mShiftToggled;
		int target = 0;
		try {
			if (tabMode) {
				final Selection selection = getActiveTouchSelection();
				int width = getWidth();
				int height = getHeight();
				int left = mScrollX + scrollX;
				int top = mScrollY + scrollY;
				scratchRect.set(left, top, left + width, height + top);
				int scrollThreshold = computeHeadingColumnWidth(getBottomRow(scratchRect));
				int scrollDistance = getColumnStartX(selection.left);
				// When the left column of the selection starts under the heading or frozen width,
				// the right column's x is used as the reference point.
				if (scrollDistance < headingColumnWidth || scrollDistance < scrollThreshold) {
					scrollDistance = getColumnStartX(selection.right);
				}
				// Keeps the reference point just inside the scrolling area, 2 pixels past the
				// heading.
				if (scrollDistance < headingColumnWidth) {
					scrollDistance = headingColumnWidth + 2;
				}
				// A page is the view width less the frozen width, the heading width and a 2 pixel
				// margin; for example 800 - 100 - 40 - 2 = 658.
				int pageWidth = width - scrollThreshold - headingColumnWidth - 2;
				int targetX;
				if (down) {
					targetX = pageWidth + mScrollX;
				} else {
					targetX = mScrollX - pageWidth;
					if (targetX < 0) {
						targetX = 0;
					}
				}
				int newRow = this.anchorRow;
				int newCol = this.anchorCol;
				// The target column is picked only when the scroll position really changes; at the
				// left edge the anchor column is kept.
				if (targetX != mScrollX) {
					scrollTo(targetX, mScrollY);
					target = getColumnIndexAtViewX(scrollDistance);
					// The row end of the selection that is not the anchor row is kept, so a range
					// selection keeps its extent.
					if (selection.top == this.anchorRow) {
						newRow = selection.bottom;
					} else {
						newRow = selection.top;
					}
				} else if (mShiftToggled && !down && headingColumnWidth <= 0 && mScrollX <= 0) {
					if (selection.top == this.anchorRow) {
						newRow = selection.bottom;
					} else {
						newRow = selection.top;
					}
				} else {
					target = newCol;
				}
				// Reselecting only on change avoids a redraw when paging had no effect.
				if (newRow != this.anchorRow || target != this.anchorCol) {
					scrollAndInvalidate(newRow, target);
				}
			} else {
				final Selection selection = getActiveTouchSelection();
				int viewHeight = getHeight();
				int headerHeight = getHeadingRowHeightInPixels();
				int anchorY = getRowStartY(selection.top);
				if (anchorY < headingRowHeight || anchorY < headerHeight) {
					anchorY = getRowStartY(selection.bottom);
				}
				if (anchorY < headingRowHeight) {
					anchorY = headingRowHeight + 2;
				}
				// Vertical page size, for example 1200 - 60 - 20 - 2 = 1118 pixels.
				int pageHeight = viewHeight - headerHeight - headingRowHeight - 2;
				int targetY;
				if (down) {
					targetY = mScrollY + pageHeight;
				} else {
					targetY = mScrollY - pageHeight;
					if (targetY < 0) {
						targetY = 0;
					}
					// On page up the reference point is moved up by the header height plus 2 so it
					// lands on a row that was visible before.
					headerHeight += 2;
					anchorY -= headerHeight;
				}
				int newRow = this.anchorRow;
				int newCol = this.anchorCol;
				if (targetY != mScrollY) {
					scrollTo(mScrollX, targetY);
					target = getRowIndexAtViewY(anchorY);
					if (selection.left == this.anchorCol) {
						newCol = selection.right;
					} else {
						newCol = selection.left;
					}
				} else if (mShiftToggled && !down && headingRowHeight <= 0 && mScrollY <= 0) {
					if (selection.left == this.anchorCol) {
						newCol = selection.right;
					} else {
						newCol = selection.left;
					}
				} else {
					target = newRow;
				}
				if (target != this.anchorRow || newCol != this.anchorCol) {
					scrollAndInvalidate(target, newCol);
				}
			}
		} catch (Throwable ignored) {
		}
		if (toggleTabMode) mShiftToggled = !mShiftToggled;
	}

	public final void setCellText(Context context, String content) throws IOException {
		HSSFSheet sheet = null;
		SheetProtection protection = null;
		if (sheetModel != null) {
			sheet = sheetModel.getSheet();
			if (sheet != null) {
				protection = sheetModel.getProtection();
			}
		}
		// A protected target cell makes the call return without a message and without opening an
		// undo group.
		if (protection != null && protection.a(sheet, selection)) {
			return;
		}
		// Every edit follows the same order: open the group, record the view before, change the
		// sheet, record the view after, close the group, so undo and redo also restore selection
		// and scroll.
		sheetModel.beginUpdate();
		saveUndoState();
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
		int currentRowIdx = getActiveCellRow();
		int currentCol = getActiveCellCol();
		sheetModel.setCellValue(currentRowIdx, currentCol, content, dateFormat);
		saveRedoState();
		sheetModel.endUpdate();
		expandTableAt(currentRowIdx, currentCol);
		refreshView();
		// editing2 suppresses the validation dialog for one edit only and is cleared here.
		if (!editing2) {
			showValidationDialog(currentRowIdx, currentCol);
		} else {
			editing2 = false;
		}
	}

	/** Runs a sort command as one undoable step. */
	public final void applySort(Sort2Command cmd, HSSFWorkbook workbook, HSSFSheet sheet, org.apache.poi.hssf.b.CellRangeAddress range) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		cmd.init(excelViewer, workbook, sheet, range);
		sheetModel.addCommand(cmd);
		saveRedoState();
		sheetModel.endUpdate();
	}

	public final void applyColumnFilter(SetColumnFilterCommand cmd, HSSFWorkbook workbook, HSSFSheet sheet, ArrayList<AutoFilter.ColumnFilter> fields, int colIdx, int rowCount, int sheetIdx) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		cmd.init(excelViewer, workbook, sheet, fields, colIdx, rowCount, sheetIdx);
		sheetModel.addCommand(cmd);
		saveRedoState();
		sheetModel.endUpdate();
	}

	public final void applyFilter(SetFilterCommand cmd, HSSFWorkbook workbook, HSSFSheet sheet, int colHeading, int rowHeading, int totalRows, int columnCount, boolean recalc) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		cmd.init(excelViewer, workbook, sheet, colHeading, rowHeading, totalRows, columnCount, recalc);
		sheetModel.addCommand(cmd);
		saveRedoState();
		sheetModel.endUpdate();
	}

	/** Recalculates the workbook's formulas and tells the user when any were recalculated. */
	public final void recalcFormulas(boolean fullRecalc) {
		if (workbook == null) {
			return;
		}
		try {
			// A non-zero result means formulas were recalculated and triggers the status message.
			int recalcFlags = fullRecalc ? workbook.x() : workbook.w();
			refreshView();
			if (recalcFlags != 0 && excelViewer != null) {
				excelViewer.showStatusRes(R.string.formula_rec);
			}
		} catch (Throwable t) {
			// Errors are reported only when a viewer is attached.
			if (excelViewer != null) {
				ErrorReporter.report(excelViewer.activity, t, null);
			}
		}
	}

	public final void refreshView() {
		// Dimensions are refreshed before content, and the listener gets the active cell text
		// after both.
		sheetModel.refresh();
		sheetModel.refresh();
		String cellRef = getSelectedCellText(true);
		cellManagementListener.onFlagChanged(cellRef, false);
		if (shapeManager != null) {
			shapeManager.update();
		}
		postInvalidate();
	}

	public final void deleteSelectedRows() throws IOException {
		// A whole-column selection makes this a no-op.
		if (selection.isEntireColumns()) {
			return;
		}
		SheetProtection protItemAt = null;
		if(sheetModel != null)
			protItemAt = sheetModel.getProtection();
		// When protection.y() is set, the sheet options are shown instead and nothing changes.
		if(protItemAt != null && protItemAt.y()) {
			if(excelViewer != null) {
				int activeSheetIdx = getActiveSheetIdx();
				excelViewer.showSheetOptions(activeSheetIdx);
			}
			return;
		}
		// Passes the first selected row and an inclusive count, for example rows 4..6 give 3, to
		// insertRows.
		int rowCount = selection.bottom - selection.top + 1;
		sheetModel.beginUpdate();
		saveUndoState();
		sheetModel.insertRows(selection.top, rowCount);
		saveRedoState();
		sheetModel.endUpdate();
		// Column offsets are rebuilt before refreshView so drawing uses the new layout.
		rebuildColumnOffsets();
		refreshView();
	}

	public final void deleteSelectedColumns() throws IOException {
		if (selection.isEntireRows()) {
			return;
		}
		SheetProtection protItemAt = null;
		if(sheetModel != null)
			protItemAt = sheetModel.getProtection();
		if(protItemAt != null && protItemAt.x()) {
			if(excelViewer != null) {
				int activeSheetIdx = getActiveSheetIdx();
				excelViewer.showSheetOptions(activeSheetIdx);
			}
			return;
		}
		// Inclusive column count, for example columns 2..5 give 4.
		int colCount = selection.right - selection.left + 1;
		sheetModel.beginUpdate();
		saveUndoState();
		sheetModel.insertColumns(selection.left, colCount);
		saveRedoState();
		sheetModel.endUpdate();
		rebuildRowOffsets();
		refreshView();
	}

	public final void insertSelectedCells(boolean isInsertMode) throws IOException {
		SheetProtection prRanges = null;
		// Without a sheet model there is nothing to protect or edit.
		if (sheetModel == null) {
			return;
		}
		prRanges = sheetModel.getProtection();
		if (prRanges != null && (prRanges.y() || prRanges.x())) {
			if (this.excelViewer != null) {
				int sheetIndex = getActiveSheetIdx();
				this.excelViewer.showSheetOptions(sheetIndex);
			}
			return;
		}
		if (selection == null) {
			return;
		}
		// Whole-column selections go to deleteSelectedColumns and whole-row selections to
		// deleteSelectedRows instead of the cell path.
		if (selection.isEntireColumns()) {
			deleteSelectedColumns();
			return;
		}
		if (selection.isEntireRows()) {
			deleteSelectedRows();
			return;
		}
		// Refusals from these checks happen before the undo group opens, so nothing is recorded.
		if (InsertCellsCommand.hasTableConflict(selection, isInsertMode, workbook, sheetModel, excelViewer)) {
			return;
		}
		if (InsertCellsCommand.hasMergeConflict(selection, isInsertMode, workbook, sheetModel, excelViewer)) {
			return;
		}
		sheetModel.beginUpdate();
		saveUndoState();
		sheetModel.insertCells(selection, isInsertMode);
		saveRedoState();
		sheetModel.endUpdate();
	}

	public final void pasteSelection(boolean isDataOnly, clipboard clipboard, Selection clipboardSelection) throws IOException {
		int sheetIndex = getActiveSheetIdx();
		HSSFSheet sheet = null;
		SheetProtection prRanges = null;
		if(this.workbook != null) {
			sheet = this.workbook.f(sheetIndex);
			if(sheet != null) {
				prRanges = sheet.B();
			}
		}
		// A protected destination is handed to the viewer and nothing is pasted or recorded.
		if(prRanges != null && prRanges.a(sheet, this.selection)) {
			this.excelViewer.postSelectionAction(sheetIndex, this.selection);
			return;
		}
		// An empty clipboard returns before any undo group is opened.
		if(!clipboard.hasText()) {
			return;
		}
		// Sizes are inclusive, for example top 4 and bottom 6 give 3 rows.
		int clipRows = clipboardSelection.bottom - clipboardSelection.top + 1;
		int clipCols = clipboardSelection.right - clipboardSelection.left + 1;
		boolean isRowSelection = clipboardSelection.isEntireRows();
		boolean isColSelection = clipboardSelection.isEntireColumns();
		Selection destSelection = null;
		if (!isRowSelection && !isColSelection) {
			// The destination is at least as large as the current selection, so a 2x3 clipboard
			// pasted over a 5x1 selection fills 5x3.
			int selRows = selection.bottom - selection.top + 1;
			int selCols = selection.right - selection.left + 1;
			if (clipCols < selCols) {
				clipCols = selCols;
			}
			if (clipRows < selRows) {
				clipRows = selRows;
			}
			destSelection = new Selection();
			destSelection.setRange((selection.top),selection.left,(selection.top + clipRows - 1), (selection.left + clipCols - 1),(selection.top),(selection.left));
			// Conflict checks run before the undo group opens, so a refused paste leaves no undo
			// entries.
			if (InsertCellsCommand.hasTableConflict(destSelection,isDataOnly, workbook, sheetModel, excelViewer)) {
				return;
			}
			if (InsertCellsCommand.hasMergeConflict(destSelection,isDataOnly, workbook, sheetModel, excelViewer)) {
				return;
			}
		}
		sheetModel.beginUpdate();
		saveUndoState();
		if(isRowSelection)
			sheetModel.insertRows(selection.top,clipRows);
		else
			if(isColSelection)
				sheetModel.insertColumns(selection.left, clipCols);
			else
				sheetModel.insertCells(destSelection,isDataOnly);
		// Failures while pasting are swallowed so the undo group is still closed below.
		try {
			insertFromClipboard(clipboard, true);
		} catch ( Throwable ex) {
		}
		if (isRowSelection) {
			// Whole-row pastes select every column 0..255 of the inserted rows; whole-column
			// pastes select rows 0..65535.
			setSelection(new org.apache.poi.hssf.b.CellRangeAddress(selection.top, (selection.top + clipRows - 1), 0, 255));
		} else if (isColSelection) {
			setSelection(new org.apache.poi.hssf.b.CellRangeAddress(0, 65535, selection.left, (selection.left + clipCols - 1)));
		} else{
			selectRange(destSelection.top,destSelection.left,destSelection.bottom,destSelection.right,destSelection.top,destSelection.left);
		}
		saveRedoState();
		sheetModel.endUpdate();
	}

	public final void deleteSelectedCells(boolean shift) throws IOException {
		SheetProtection prRanges = null;
		// Nothing happens when either the sheet model or the selection is null.
		if(sheetModel != null && selection != null) {
			prRanges = sheetModel.getProtection();
			if (prRanges != null && (prRanges.B() || prRanges.A())) {
				if (excelViewer != null) {
					int sheetIdx = this.getActiveSheetIdx();
					excelViewer.showSheetOptions(sheetIdx);
				}
				return;
			}
			// Whole-column selections go to clearSelectionFormat and whole-row selections to
			// clearSelection.
			if (selection.isEntireColumns()) {
				clearSelectionFormat();
				return;
			}
			if (selection.isEntireRows()) {
				clearSelection();
				return;
			}
			if (InsertCellsCommand.hasTableConflict(selection, shift, workbook, sheetModel, excelViewer)) {
				return;
			}
			if (InsertCellsCommand.hasMergeConflict(selection, shift, workbook, sheetModel, excelViewer)) {
				return;
			}
			sheetModel.beginUpdate();
			saveUndoState();
			sheetModel.deleteCells(selection, shift);
			saveRedoState();
			sheetModel.endUpdate();
		}
	}

	public final void clearSelection() throws IOException {
		SheetProtection prRanges = null;
		if(sheetModel != null)
			prRanges = sheetModel.getProtection();
		if(prRanges != null && prRanges.B()) {
			if(excelViewer != null) {
				int activeSheetIdx = getActiveSheetIdx();
				excelViewer.showSheetOptions(activeSheetIdx);
			}
			return;
		}
		sheetModel.beginUpdate();
		saveUndoState();
		sheetModel.deleteRows(selection);
		saveRedoState();
		sheetModel.endUpdate();
		rebuildColumnOffsets();
		refreshView();
		notifyCellChanged();
	}


	public final void clearSelectionFormat() throws IOException {
		SheetProtection prRanges = null;
		if(sheetModel != null) {
			prRanges = sheetModel.getProtection();
		}
		if(prRanges != null && prRanges.A()) {
			if(excelViewer != null) {
				int activeSheetIdx = getActiveSheetIdx();
				excelViewer.showSheetOptions(activeSheetIdx);
			}
			return;
		}
		sheetModel.beginUpdate();
		saveUndoState();
		sheetModel.deleteColumns(selection);
		saveRedoState();
		sheetModel.endUpdate();
		rebuildRowOffsets();
		refreshView();
		notifyCellChanged();
	}

	public final void applyCellStyle(org.apache.poi.hssf.usermodel.HSSFCellStyle style, org.apache.poi.hssf.usermodel.FontEdit fmt) throws IOException {
		SheetProtection prRanges = null;
		if(sheetModel != null)
			prRanges = sheetModel.getProtection();
		if(prRanges != null && prRanges.u()) {
			if(excelViewer != null) {
				int activeSheetIdx = getActiveSheetIdx();
				excelViewer.showSheetOptions(activeSheetIdx);
			}
			return;
		}
		sheetModel.beginUpdate();
		saveUndoState();
		sheetModel.applyStyle(style, new org.apache.poi.hssf.b.CellRangeAddress(selection.top, selection.bottom, selection.left, selection.right), fmt);
		saveRedoState();
		sheetModel.endUpdate();
		refreshView();
		notifyCellChanged();
	}

	private void applyDefaultFormat() {
		// Not wrapped in an undo group, and any failure is ignored.
		org.apache.poi.hssf.usermodel.HSSFCellStyle style = workbook.c(org.apache.poi.hssf.a.InternalWorkbook.g());
		try {
			style.V();
			sheetModel.applyStyle(style, new org.apache.poi.hssf.b.CellRangeAddress(selection.top, selection.bottom, selection.left, selection.right),null);
		} catch(Throwable ignored) {
		}
	}

	public final void applyBorder(org.apache.poi.hssf.usermodel.BorderEdit border) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		sheetModel.applyBorder(border, new org.apache.poi.hssf.b.CellRangeAddress(selection.top, selection.bottom, selection.left, selection.right));
		saveRedoState();
		sheetModel.endUpdate();
		refreshView();
	}

	public final void applyStyleFlag(org.apache.poi.hssf.usermodel.HSSFCellStyle flag,boolean bEnable) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		sheetModel.applyStyleFlag(flag,bEnable, new org.apache.poi.hssf.b.CellRangeAddress(selection.top, selection.bottom, selection.left, selection.right));
		saveRedoState();
		sheetModel.endUpdate();
		refreshView();
	}

	/** Restore a previously saved view state snapshot. */
	@Override
	public final void a(Object state) {
		// Any other kind of object is ignored.
		if (state instanceof TableViewState) {
			boolean sheetChanged;
			final TableViewState viewState = (TableViewState) state;
			if (getActiveSheetIdx() != viewState._sheetIdx) {
				sheetChanged = true;
			} else {
				sheetChanged = false;
			}
			// The sheet is loaded before the selection is applied so the selection lands on the
			// right sheet.
			if (sheetChanged) {
				loadSheet(viewState._sheetIdx, workbook);
			}
			selectRange(viewState._selection.top, viewState._selection.left,viewState._selection.bottom, viewState._selection.right, viewState._selection.selRow, viewState._selection.selCol);
			mScrollX = viewState._scrollX;
			mScrollY = viewState._scrollY;
			// Frozen-pane offsets are only restored when a table model is present; otherwise they
			// are reset to zero.
			if (hasTableModel()) {
				scrollX = viewState._fr_scrollX;
				scrollY = viewState._fr_scrollY;
			} else {
				scrollX = 0;
				scrollY = 0;
			}
			// A zoom change invalidates cached sizes and both offset tables, so all are rebuilt
			// before drawing.
			if (zoomPercent != viewState._zoom) {
				zoomPercent = viewState._zoom;
				metrics.setZoom(zoomPercent);
				clearMetricCaches();
				rebuildColumnOffsets();
				rebuildRowOffsets();
			}
			updateScrollBars();
			postInvalidate();
			// The extra refresh is only scheduled when a different sheet was loaded.
			if(sheetChanged) {
				if (excelViewer != null)
					excelViewer.scheduleRefresh();
			}
		}

	}


	/** Save the current view state before an edit operation. */
	private void saveUndoState() throws IOException {
		// getTableViewState returns the cached per-sheet object and overwrites it on every call,
		// so the command is given a new TableViewState built from it.
		TableViewState state = this.getTableViewState();
		TableViewState originalState = new TableViewState(state);
		SaveViewStateCommand cmd = new SaveViewStateCommand();
		cmd.init(workbook, originalState, true);
		sheetModel.addCommand(cmd);
	}

	/**
	 * Recorded after the edit so redo can restore the view as it was once the change was made.
	 */
	private void saveRedoState() throws IOException {
		TableViewState state = this.getTableViewState();
		TableViewState redoState = new TableViewState(state);
		SaveViewStateCommand cmd = new SaveViewStateCommand();
		cmd.init(workbook, redoState, false);
		sheetModel.addCommand(cmd);
	}

	/** Get or create the view state for the current sheet. */
	public TableViewState getTableViewState() {
		// One state per sheet index, created on first use; the selection is copied on creation and
		// copied into afterwards, so selection must not be null here.
		if (sheetStates == null) {
			sheetStates = new SparseArray<>();
		}
		final int sheetIdx = this.getActiveSheetIdx();
		TableViewState state = sheetStates.get(sheetIdx);
		if (state == null) {
			state = new TableViewState();
			state._selection = selection.copy();
			sheetStates.put(sheetIdx, state);
		} else {
			state._selection.copyFrom(this.selection);
		}
		state._sheetIdx = sheetIdx;
		state._fr_scrollX = scrollX;
		state._fr_scrollY = scrollY;
		state._scrollX = this.mScrollX;
		state._scrollY = this.mScrollY;
		state._zoom = zoomPercent;
		return state;
	}

	public static int sharedValue;
	protected TableRenderer renderer;
	private float scaleAll = 1.0f;
	protected boolean touchMove = false;
	protected int headerWidth = 0;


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
	public final void notifyShapeSelected(org.apache.poi.hssf.usermodel.HSSFChart oleObj) {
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
		HSSFWorkbook cf = null;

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
			sheetModel.beginUpdate();
			saveUndoState();
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
			sheetModel.pasteText(text, selection.top, selection.left, dateFormat);
			saveRedoState();
			sheetModel.endUpdate();
			ensureCellVisible(selection.top, selection.left);
		} catch (Throwable t) {
			sheetModel.cancelUpdate();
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
			HSSFWorkbook source;
			try {
				source = b1.getWorkbook();
			} catch (Throwable t) {
				sheetModel.cancelUpdate();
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
					sheetModel.beginUpdate();
					saveUndoState();
					sheetModel.pasteWorkbook(selection, source, selection.top, selection.left, sheetModel.getSheet());
				}
			} catch (Throwable t) {
				// On failure, a(1) is called on the clipboard workbook before the wrapped
				// exception is rethrown.
				sheetModel.cancelUpdate();
				if (source != null) {
					source.a(1);
				}
				throw new RuntimeException(t);
			}
			if (pasted) {
				try {
					saveRedoState();
					sheetModel.endUpdate();
					invalidateRange(selection.top, selection.left, selection.bottom, selection.right);
				} catch (Throwable t) {
					sheetModel.cancelUpdate();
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
		HSSFWorkbook source = null;
		try {
			source = b1.getWorkbook();
			if (source.j() > 0) {
				org.apache.poi.hssf.b.CellRangeAddressBase range = source.f(0).l();
				if (!skipCheck) {
					checkPasteCompatible(range);
				}
				sheetModel.pasteWorkbook(selection, source, selection.top, selection.left, sheetModel.getSheet());
			}
		} catch (Throwable t) {
			sheetModel.cancelUpdate();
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
			SheetProtection protection = null;
			org.apache.poi.hssf.usermodel.HSSFSheet sheet;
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
			sheetModel.beginUpdate();
			saveUndoState();
			sheetModel.setRangeValues(first, second, selection);
			saveRedoState();
			sheetModel.endUpdate();
			refreshView();
		} catch (Throwable t) {
			sheetModel.cancelUpdate();
			ErrorReporter.report(excelViewer.activity, t, null);
		}
	}

	/**
	 * Uses the same protection checks and change/undo order as applyToSelection, but clears
	 * values.
	 */
	public final void clearFromSelection() {
		try {
			SheetProtection protection = null;
			org.apache.poi.hssf.usermodel.HSSFSheet sheet;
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
			sheetModel.beginUpdate();
			saveUndoState();
			sheetModel.clearCells(selection);
			saveRedoState();
			sheetModel.endUpdate();
			refreshView();
		} catch (Throwable t) {
			sheetModel.cancelUpdate();
			ErrorReporter.report(excelViewer.activity, t, null);
		}
	}

	/**
	 * When E() is true on the protection, the sheet options open and no name is added. After the
	 * commit, the model is refreshed before invalidating.
	 */
	public final void addNamedItem(String name, int start, int end, String text) {
		SheetProtection protection = null;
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
			sheetModel.beginUpdate();
			saveUndoState();
			sheetModel.insertNamedItem(name, start, end, text);
			saveRedoState();
			sheetModel.endUpdate();
			sheetModel.refresh();
			postInvalidate();
		} catch (Throwable t) {
			sheetModel.cancelUpdate();
			ErrorReporter.report(excelViewer.activity, t, null);
		}
	}

	/**
	 * Uses the same protection gate and change order as addNamedItem.
	 */
	public final void removeNamedItem(int start, int end) {
		SheetProtection protection = null;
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
			sheetModel.beginUpdate();
			saveUndoState();
			sheetModel.deleteNamedItem(start, end);
			saveRedoState();
			sheetModel.endUpdate();
			sheetModel.refresh();
			postInvalidate();
		} catch (Throwable t) {
			sheetModel.cancelUpdate();
			ErrorReporter.report(excelViewer.activity, t, null);
		}
	}

	/**
	 * A single-cell target accepts any source. Otherwise, a source with isFullColumnRange() true needs a column
	 * selection, and one with isFullRowRange() true needs a row selection.
	 */
	private void checkPasteCompatible(org.apache.poi.hssf.b.CellRangeAddressBase range) {
		if (selection.isSingleCell()) {
			return;
		}
		if (range.isFullColumnRange() && !selection.bColSelected || range.isFullRowRange() && !selection.bRowSelected) {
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
		clearMetricCaches();
		rebuildColumnOffsets();
		rebuildRowOffsets();
		postInvalidate();
		setScrolling(false);
		updateScrollBars();
		excelViewer.refreshMenus();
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
	 * The new zoom is the zoom at gesture start times the cumulative scale, truncated. For
	 * example, 75 × 1.5 gives 112. Basing it on pendingScroll keeps successive progress calls from
	 * compounding.
	 */
	@Override
	public final void onScaleProgress(ScrollBarHost sv) {
		if (sv == null) return;
		int ptX = (int) sv.focusX;
		int ptY = (int) sv.focusY;
		zoomAround((int) (pendingScroll * sv.scale), ptX, ptY);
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
		savedScrollX = mScrollX;
		savedScrollY = mScrollY;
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
			// Once edit mode is entered, the active cell is edited.
			excelViewer.pendingAction = excelViewer::editActiveCell;
			excelViewer.enterEditMode(true);
			return true;
		}
		if (headingResizePending) {
			FileOpenActivity activity = excelViewer.activity;
			if (activity != null) {
				excelViewer.showPopupMenu();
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
	 * Returns an empty string when there is no model or on any error.
	 */
	public String getSelectionRangeAsText() {

		try {
			if (sheetModel == null)
				return "";

			Selection sel = getActiveTouchSelection();
			// A table's cells are written as a plain range: the formula parser has no structured
			// table references.
			return sel.toRangeString(absoluteRefs, fullRedraw);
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
				org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(activeRow, activeCol);
				if (cell != null) {
					org.apache.poi.hssf.b.CellRangeAddressBase range = cell.b();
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

	public void setSelectionRangeChangeListener(com.dalnevia.office.excel.ui.RangeSelector.Listener listener) {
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
			nameListener.onReferenceSelected(name);
		} else if (excelViewer != null) {
			if (excelViewer.tableHelper != null) {
				String name = getSelectionRangeAsText();
				nameListener.onReferenceSelected(name);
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
				undo.setEnabled(workbook != null ? workbook.n_3.canUndo() : false);
				MenuItem redo = menu.findItem(R.id.excelcontext_redo);
				redo.setEnabled(workbook != null ? workbook.n_3.canRedo() : false);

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
			if (shapeManager != null) {
				updateTouchRegion(e);
				// The shape offset is the heading column width plus one, minus the view offset and
				// scroll. headingPadding 3 adds the X view offset back, 2 adds the Y one back, and
				// 1 adds both. For example, columnCount 40, viewOffsetX 100 and scrollX 0 give
				// -59, or 41 when headingPadding is 3.
				int shapeOffsetX = columnCount + 1 - mScrollX - scrollX;
				int shapeOffsetY = getHeadingRowHeightInPixels() + 1 - mScrollY - scrollY;
				if (headingPadding == 3)
					shapeOffsetX += mScrollX;
				else if (headingPadding == 2)
					shapeOffsetY += mScrollY;
				else if (headingPadding == 1) {
					shapeOffsetX += mScrollX;
					shapeOffsetY += mScrollY;
				}
				boolean clickedShape = shapeManager.handleLongPress(this, dirtyRect,
						e, shapeOffsetX, shapeOffsetY);
				if (clickedShape) {
					SheetProtection protectedRanges = sheetModel != null ? sheetModel.getProtection() : null;
					// A shape hit on a sheet where E() is true cancels the shape edit and opens
					// the sheet options instead.
					if (protectedRanges != null && protectedRanges.E()) {
						shapeManager.cancelEdit();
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
				if (selection == null || (selection.isEntireColumns() || selection.isEntireRows())) return;
				org.apache.poi.hssf.usermodel.HSSFSheet sheet = sheetModel != null ? sheetModel.getSheet() : null;
				SheetProtection protectedRanges = sheet != null ? sheetModel.getProtection() : null;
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
				boolean freezePanes = sheetModel.isFrozen();
				if (freezePanes) {
					freezeColLimit = sheetModel.getFrozenColumns();
					freezeRowLimit = sheetModel.getFrozenRows();
				}
				// Compute the bounds without the scroll offset inside the frozen panes
				int savedOffsetX = mScrollX;
				int savedOffsetY = mScrollY;
				if (dragState.width < freezeRowLimit)
					mScrollY = 0;
				if (dragState.height < freezeColLimit)
					mScrollX = 0;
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
				mScrollY = savedOffsetY;
				mScrollX = savedOffsetX;
				// Distance from the touch point to the range's top-left bound, kept with the drag
				// state.
				dragState.offsetX = dragState.positionX - dragState.bounds.left;
				dragState.offsetY = dragState.positionY - dragState.bounds.top;
				dragState.originX = dragState.positionX;
				dragState.originY = dragState.positionY;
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
	public boolean needsLayout = false;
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
		excelViewer.runOnUi(showKeysRun);
	}
	public final void notifyCellChanged() {
		// While a formula editor is active, neither the listener nor the formula bar is updated.
		if (activeEditor != null) {
			return;
		}
		try {
			if (cellManagementListener != null) {
				final String cellText = getSelectedCellText(true);
				final String cellRef = getCurrentCellPosition();
				cellManagementListener.onNameChanged(cellText, cellRef);
			}
			if (excelViewer != null) {
				excelViewer.updateFormulaBar(null);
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
				excelViewer.commitEditor(true, false);
			}
			if (upDir) {
				// updateSelection takes the column step first and the row step second.
				moveSelection(0, -1, false, false);
			} else {
				moveSelection(0, 1, false, false);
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
				excelViewer.commitEditor(true, false);
			}
			if (leftDir) {
				moveSelection(-1, 0, false, false);
			} else {
				moveSelection(+1, 0, false, false);
			}
			notifyCellChanged();
			postInvalidate();
		} catch (final Throwable ex) {
			return;
		}
	}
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
		return hitCellHeight;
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
			final int oldHeight = sheetModel.getRowHeightUnits(row);
			final int newHeight = metrics.pixelsToUnits(deltaHeight);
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
		final org.apache.poi.hssf.usermodel.HSSFSheet sheet = sheetModel.getSheet();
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
	public final org.apache.poi.hssf.usermodel.HSSFCell getCellAt2(final int row, final int col) {
		// Returns null when there is no model or no sheet.
		if (sheetModel == null) {
			return null;
		} 
		final org.apache.poi.hssf.usermodel.HSSFSheet sheet = sheetModel.getSheet();
		if (sheet == null) {
			return null;
		}
		return sheet.d(row, col);
	} 
	public AutoFilter getSheetFilterManager() {
		if (sheetModel == null) {
			return null;
		}
		return sheetModel.getFilterManager();
	} 

	public int getRowsCount() {
		return sheetModel.getRowCount(); 
	}
	private void updateFilterLayout() {
		if (shapeManager == null) {
			return;
		}
		shapeManager.refresh();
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
		sheetModel.beginUpdate();
		saveUndoState();
		sheetModel.execute(command);
		saveRedoState();
		sheetModel.endUpdate();		    
	}
	public VisibleRange getVisibleRange() {
		// The visible area in table coordinates is the view offset plus the scroll. For example,
		// viewOffsetX 50, scrollX 100 and width 400 span 150 to 550.
		final int visibleLeft = mScrollX + scrollX;
		final int visibleTop = mScrollY + scrollY;
		final Rect rect = new Rect(visibleLeft, visibleTop, getWidth() + visibleLeft, getHeight() + visibleTop);

		final int rowTop = getTopRow(rect);
		final int rowBottom = getBottomRow(rect);
		final int colLeft = getLeftColumn(rect);
		final int colRight = getRightColumn(rect);
		VisibleRange info = new VisibleRange(rowTop, rowBottom, colLeft, colRight);
		return info;
	}
	public int getTableScrollX() {
		return mScrollX + scrollX;
	}
	public int getTableScrollY() {
		return mScrollY + scrollY;
	}
	public final void syncActiveShape() {
		if (shapeManager == null) {
			return;
		}
		selectShape(shapeManager.getSelectedShape());
	}
	public DrawingObject getActiveShape() {
		if (shapeManager == null) {
			return null;
		}
		return shapeManager.getSelectedShape();
	}

	// Walks upwards from the row above startRow while the cells are numbers (or blanks before the first number).
	private org.apache.poi.hssf.b.CellRangeAddress findColumnRange(final int startRow, final int column, final int minRow, final boolean includeStartRow) {
		int i;
		final int endRow = i = startRow - 1;
		boolean hasNumeric = false;
		for (; i >= minRow; --i) {
			org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(i, column);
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
		return new org.apache.poi.hssf.b.CellRangeAddress(startRowResult, endRow, column, column);
	}

	// Walks leftwards from the column before startColumn while the cells are numbers (or blanks before the first number).
	private org.apache.poi.hssf.b.CellRangeAddress findRowRange(final int row, final int startColumn, final int minColumn, final boolean includeStartColumn) {
		int i;
		final int endColumn = i = startColumn - 1;
		boolean hasNumeric = false;
		for (; i >= minColumn; --i) {
			boolean shouldContinue;
			org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(row, i);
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
		return new org.apache.poi.hssf.b.CellRangeAddress(row, row, startColumnResult, endColumn);
	}

	private boolean isSubtotalRange(final org.apache.poi.hssf.b.CellRangeAddress range) {
		try {
			org.apache.poi.hssf.usermodel.HSSFSheet sheet = sheetModel.getSheet();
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
			SheetProtection cp = null;
			if (sheetModel != null) {
				cp = sheetModel.getProtection();
			}
			// A protected sheet shows a message and leaves styles unchanged. Without a sheetModel
			// no protection is checked and the style is applied.
			if (cp != null && cp.u()) {
				if (excelViewer != null) {
					int mActiveSheetIndex = this.getActiveSheetIdx();
					excelViewer.showSheetProtectedMessage(mActiveSheetIndex);
				}
				return;
			}
			org.apache.poi.hssf.usermodel.HSSFCellStyle mCellStyle = this.workbook.p();
			mCellStyle.a(this.getSelectionStyle());
			org.apache.poi.hssf.usermodel.AlignmentEdit format = new org.apache.poi.hssf.usermodel.AlignmentEdit(mCellStyle);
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
			SheetProtection cp = null;
			if (sheetModel != null) {
				cp = sheetModel.getProtection();
			}
			if (cp != null && cp.u()) {
				if (excelViewer != null) {
					int mActiveSheetIndex = this.getActiveSheetIdx();
					excelViewer.showSheetProtectedMessage(mActiveSheetIndex);
				}
				return;
			}
			org.apache.poi.hssf.usermodel.HSSFCellStyle mCellStyle = this.workbook.p();
			mCellStyle.a((short) 7);
			this.applyCellStyle(mCellStyle, null);
		}
		catch (Throwable e) {
			return;
		}
	}

	public final void applyBorderBottom() {
		try {
			SheetProtection cp = null;
			if (sheetModel != null) {
				cp = sheetModel.getProtection();
			}
			if (cp != null && cp.u()) {
				if (excelViewer != null) {
					int mActiveSheetIndex = this.getActiveSheetIdx();
					excelViewer.showSheetProtectedMessage(mActiveSheetIndex);
				}
				return;
			}
			org.apache.poi.hssf.usermodel.HSSFCellStyle mCellStyle = this.workbook.p();
			mCellStyle.a((short) 9);
			this.applyCellStyle(mCellStyle, null);
		}
		catch (Throwable e) {
			return;
		}
	}

	public final void applyBorderNone() {
		try {
			SheetProtection cp = null;
			if (sheetModel != null) {
				cp = sheetModel.getProtection();
			}
			if (cp != null && cp.u()) {
				if (excelViewer != null) {
					int mActiveSheetIndex = this.getActiveSheetIdx();
					excelViewer.showSheetProtectedMessage(mActiveSheetIndex);
				}
				return;
			}
			org.apache.poi.hssf.usermodel.HSSFCellStyle mCellStyle = this.workbook.p();
			mCellStyle.a((short) 0);
			this.applyCellStyle(mCellStyle, null);
		}
		catch (Throwable e) {
			return;
		}
	}

	public void setCellColor(final int color) {
		applyFill((short) 1, color);
	}

	/** Removes the selection's fill (no pattern). */
	public void clearCellColor() {
		applyFill((short) 0, 0);
	}

	private void applyFill(final short pattern, final int color) {
		try {
			SheetProtection cp = null;
			if (sheetModel != null) {
				cp = sheetModel.getProtection();
			}
			if (cp != null && cp.u()) {
				if (excelViewer != null) {
					int mActiveSheetIndex = this.getActiveSheetIdx();
					excelViewer.showSheetProtectedMessage(mActiveSheetIndex);
				}
				return;
			}
			org.apache.poi.hssf.usermodel.HSSFCellStyle mCellStyle = this.workbook.p();
			mCellStyle.o(pattern);
			if (pattern != 0) {
				mCellStyle.b(color);
				mCellStyle.a(color);
			}
			mCellStyle.i(true);
			this.applyCellStyle(mCellStyle, null);
		}
		catch (Throwable e) {
			return;
		}
	}

	/** The toolbar's number format toggles: general (0), currency with cents (7), percent (9). */
	public final void removeNumberFormat() {
		applyNumberFormat((short) 0);
	}

	public final void applyCurrencyFormat() {
		applyNumberFormat((short) 7);
	}

	public final void applyPercentFormat() {
		applyNumberFormat((short) 9);
	}

	private void applyNumberFormat(final short format) {
		try {
			org.apache.poi.hssf.usermodel.HSSFCellStyle style = this.workbook.p();
			style.a(format);
			style.a(true);
			this.applyCellStyle(style, null);
		} catch (Throwable e) {
			ErrorReporter.report(excelViewer.activity, e, null);
		}
	}

	public void setTextBoxColor(final int color) {
		try {
			if (this.shapeManager == null) {
				return;
			}
			// The shape index is read before the edit starts; with no renderer nothing is
			// recorded.
			int shapeIdx = this.shapeManager.getSelectedShapeIndex();
			this.sheetModel.beginUpdate();
			this.saveUndoState();
			int sheetIdx = this.getActiveSheetIdx();
			TextBoxColorCommand cmd = new TextBoxColorCommand();
			cmd.init(this.excelViewer, this.workbook, sheetIdx, shapeIdx, color);
			this.sheetModel.execute(cmd);
			this.saveRedoState();
			this.sheetModel.endUpdate();
			this.postInvalidate();
		}
		catch (Throwable e) {
			return;
		}
	}

	public void setTextBoxVAlign(final int vAlign) {
		try {
			if (this.shapeManager == null) {
				return;
			}
			int shapeIdx = this.shapeManager.getSelectedShapeIndex();
			this.sheetModel.beginUpdate();
			this.saveUndoState();
			int sheetIdx = this.getActiveSheetIdx();
			TextBoxVAlignCommand cmd = new TextBoxVAlignCommand();
			cmd.init(this.excelViewer, this.workbook, sheetIdx, shapeIdx, vAlign);
			this.sheetModel.execute(cmd);
			this.saveRedoState();
			this.sheetModel.endUpdate();
			this.postInvalidate();
		}
		catch (Throwable e) {
			return;
		}
	}

	public final void applyBorderAll() {
		try {
			SheetProtection cp = null;
			if (sheetModel != null) {
				cp = sheetModel.getProtection();
			}
			if (cp != null && cp.u()) {
				if (excelViewer != null) {
					int mActiveSheetIndex = this.getActiveSheetIdx();
					excelViewer.showSheetProtectedMessage(mActiveSheetIndex);
				}
				return;
			}
			org.apache.poi.hssf.usermodel.HSSFCellStyle mCellStyle = this.workbook.p();
			mCellStyle.o((short) 0);
			mCellStyle.i(true);
			this.applyCellStyle(mCellStyle, null);
		}
		catch (Throwable e) {
			return;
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
			SheetProtection cp = null;
			if (sheetModel != null) {
				cp = sheetModel.getProtection();
			}
			// The styling methods block on cp.u(), but AutoSum proceeds only when cp.a is set.
			if (cp != null && !cp.a) {
				if (excelViewer != null) {
					int mActiveSheetIndex = this.getActiveSheetIdx();
					excelViewer.showSheetProtectedMessage(mActiveSheetIndex);
				}
				return;
			}
			if (this.selection.isSingleCell()) {
				// A single cell sums the numbers above it, or else those to its left
				org.apache.poi.hssf.b.CellRangeAddress range = this.findColumnRange(this.selection.top, this.selection.left, 0, true);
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
					String ref = org.apache.poi.hssf.b.CellRangeAddressBase.a(range);
					// The 9 selects the sum function in SUBTOTAL; SUBTOTAL is used only when
					// sheet.e accepts the range.
					formula = !isSubtotal ? "=SUM(" + ref + ")" : "=SUBTOTAL(9," + ref + ")";
				}
				try {
					this.setCellText(this.excelViewer.activity, formula);
				}
				catch (Throwable e) {
					ErrorReporter.report(this.excelViewer.activity, e, null);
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
				org.apache.poi.hssf.usermodel.HSSFSheet activeSheet2 = this.getActiveSheet();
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
					org.apache.poi.hssf.usermodel.HSSFCell cell = this.sheetModel.getCell(sumRow, i);
					// Only an empty or type-3 cell below the selection receives a sum; other cells
					// in that row are left alone.
					if (cell == null || cell.c == 3) {
						// The scan starts from sumRow with minRow set to topRow and no early stop,
						// so each found range spans topRow to bottomRow. For example, a selection
						// of rows 2 to 5 gets its sum written into row 6, covering rows 2 to 5 of
						// that column.
						org.apache.poi.hssf.b.CellRangeAddress range = this.findColumnRange(sumRow, i, topRow, false);
						if (range != null) {
							String colSumRef = org.apache.poi.hssf.b.CellRangeAddressBase.a(range);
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
				this.sheetModel.beginUpdate();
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
				this.sheetModel.endUpdate();
				return;
			}
			if (this.selection.isEntireRows()) {
				return;
			}
			// The target is the cell right of the selection. A cell there that is neither empty
			// nor type 3 cancels AutoSum, so its content is kept.
			org.apache.poi.hssf.usermodel.HSSFCell cell = this.sheetModel.getCell(this.selection.top, this.selection.right + 1);
			if (cell != null && cell.c != 3) {
				return;
			}
			// The scan runs from selection.right down to selection.left without stopping early, so
			// the range covers left to right of the top row. For example, columns 1 to 4 of row 3
			// put the sum into column 5.
			org.apache.poi.hssf.b.CellRangeAddress range = this.findRowRange(this.selection.top, this.selection.right + 1, this.selection.left, false);
			if (range == null) {
				return;
			}
			String rowSumRef = org.apache.poi.hssf.b.CellRangeAddressBase.a(range);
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

	int baseOffset;
	protected float lastZoom = -1.0f;


	/********************************************************************************************************************/
	//DRAWING SHAPES
	/********************************************************************************************************************/
	public final void resetSelectedImage()
	{
		try
		{
			if(shapeManager == null)
				return;

			DrawingObject selObj = shapeManager.getSelectedObject();
			if(selObj == null)
				return;

			if(!(selObj instanceof PictureShape))
				return;

			// If getProtection returns an object whose E() is true, the sheet options are shown
			// for the active sheet and the image is left unchanged.
			SheetProtection protectedRanges = null;

			if(sheetModel != null)
				protectedRanges = sheetModel.getProtection();

			if (protectedRanges != null && protectedRanges.E())
			{
				if (excelViewer != null)
				{
					int sheetIndex = getActiveSheetIdx();
					excelViewer.showSheetOptions(sheetIndex);
				}
				return;
			}

			int sheetIdx = getActiveSheetIdx();
			// Undo state is saved before the shape changes and redo state after the command is
			// added. beginUpdate and endUpdate must stay paired around both.
			sheetModel.beginUpdate();

			saveUndoState();

			ResetImageCommand cmd = new ResetImageCommand();
			PictureShape selectedShape = (PictureShape)selObj;

			try
			{
				cmd._workBook = workbook;
				cmd._sheetIdx = sheetIdx;
				cmd._excelViewerRef = new WeakReference<>(excelViewer);
				cmd._shape = selectedShape;

				if(cmd._shape != null && !cmd.isExecuted())
				{
					try
					{
						if(cmd._shape != null)
						{
							HSSFSheet sheet = cmd._workBook.f(cmd._sheetIdx);
							if(sheet != null)
							{
								DrawingManager shapes = sheet.r();
								if(shapes != null)
								{
									cmd._shapeIndex = shapes.indexOfShape(cmd._shape);
									if(cmd._shapeIndex >= 0)
									{
										ImageStore.ImageKey imageKey = cmd._shape.getImageKey();
										if(imageKey != null)
										{
											ImageStore imageStore = cmd._workBook.z;
											RandomAccessFile file = null;
											Rect imageRect;
											try
											{
												// The file is closed in finally, so a failure while
												// reading the bounds does not leak the handle. The
												// exception still reaches the catch below.
												file = imageStore.openFile(imageKey);
												imageRect = ImageDimensions.readSize(file, imageKey.getMime());
											}
											finally
											{
												if(file != null)
													file.close();
											}

											// The old anchors and offsets must be read before
											// applyBounds moves the shape, so the command holds
											// both the old and the new position.
											cmd._oldtopCell = cmd._shape.getRow1();
											cmd._oldbottomCell = cmd._shape.getRow2();
											cmd._oldleftCell = cmd._shape.getCol1();
											cmd._oldrightCell = cmd._shape.getCol2();
											cmd._oldleftOffset = cmd._shape.getDx1();
											cmd._oldtopOffset = cmd._shape.getDy1();
											cmd._oldrightOffset = cmd._shape.getDx2();
											cmd._oldbottomOffset = cmd._shape.getDy2();

											ExcelViewer ownerViewer = cmd.getExcelViewer();
											if(ownerViewer != null)
											{
												TableView view = ownerViewer.getTableView();
												Rect visible = new Rect();
												view.getDrawingRect(visible);

												// give tiny images a minimal size
												if(imageRect.width() <= 5)
													imageRect.right = imageRect.left + visible.width() / 9;
												// The fallback height is also derived from the view
												// width. With a 900 px view, an image 5 px or
												// smaller in either direction becomes 100 px in that
												// direction.
												if(imageRect.height() <= 5)
													imageRect.bottom = imageRect.top + visible.width() / 9;

												int width = imageRect.width();
												int height = imageRect.height();

												// shrink images wider than the view, keeping the aspect ratio
												if(width > visible.width())
												{
													// Worked example: with a 900 px wide view, newWidth
													// is (900 << 2) / 5 = 720, so a 1200 x 600 image
													// becomes 720 x 360. Only the width is checked
													// against the view, and the height follows the
													// aspect ratio.
													int newWidth = (visible.width() << 2) / 5;
													imageRect.right = imageRect.left + newWidth;
													imageRect.bottom = imageRect.top + newWidth * height / width;
													width = imageRect.width();
													height = imageRect.height();
												}

												// center the image in the visible area, but not above or left of a sixth of it
												int minTop = visible.top + view.getTableScrollY() + visible.height() / 6;
												int minLeft = visible.left + view.getTableScrollX() + visible.width() / 6;

												// Example: a view 1200 px high at scroll 0 with a
												// 360 px image gives top = (1200 - 360) / 2 = 420.
												// minTop is 200, so the image stays centred. A 1000
												// px image would give 100 and be pushed down to 200.
												imageRect.top = visible.top + view.getTableScrollY() + (visible.height() - height) / 2;
												if(imageRect.top < minTop)
													imageRect.top = minTop;

												imageRect.left = visible.left + view.getTableScrollX() + (visible.width() - width) / 2;
												if(imageRect.left < minLeft)
													imageRect.left = minLeft;

												// Right and bottom are rebuilt from the saved size
												// after top and left moved, so the clamping above
												// shifts the image without resizing it.
												imageRect.right = imageRect.left + width;
												imageRect.bottom = imageRect.top + height;

												DrawingManager.positionShape(cmd._shape, view, imageRect);
												shapes.updateShape(cmd._shapeIndex);

												cmd._topCell = cmd._shape.getRow1();
												cmd._bottomCell = cmd._shape.getRow2();
												cmd._leftCell = cmd._shape.getCol1();
												cmd._rightCell = cmd._shape.getCol2();
												cmd._leftOffset = cmd._shape.getDx1();
												cmd._topOffset = cmd._shape.getDy1();
												cmd._rightOffset = cmd._shape.getDx2();
												cmd._bottomOffset = cmd._shape.getDy2();

												ownerViewer.updateTableView(false);
											}
										}
									}
								}
							}
						}
					}
					catch (Throwable t)
					{
						ExcelViewer ownerViewer = cmd.getExcelViewer();
						if(ownerViewer != null)
							ErrorReporter.report(ownerViewer.activity, t, null);
					}
				}
			}
			catch (Throwable t)
			{
				if(excelViewer != null)
					ErrorReporter.report(excelViewer.activity, t, null);
			}

			// The command is added even when the sizing block above threw. That exception is only
			// reported and does not stop the undo bracket from closing.
			sheetModel.addCommand(cmd);

			saveRedoState();
			sheetModel.endUpdate();

		} catch (Throwable t) {
			ThrowableExtension.printStackTrace(t);

			if(excelViewer != null)
			excelViewer.reportError(t);
		}
	}


	public final void deleteSelectedObject()
	{
		try
		{
			if(shapeManager == null)
				return;

			DrawingObject selObj = shapeManager.getSelectedObject();
			if(selObj == null)
				return;

			SheetProtection protectedRanges = null;

			if(sheetModel != null)
				protectedRanges = sheetModel.getProtection();

			if (protectedRanges != null && protectedRanges.E())
			{
				if (excelViewer != null)
				{
					int sheetIndex = getActiveSheetIdx();
					excelViewer.showSheetOptions(sheetIndex);
				}
				return;
			}

			// Each kind of object gets its own delete command inside the same
			// begin/undo/add/redo/end bracket. Other kinds of selected object are ignored.
			if(selObj instanceof PictureShape)
			{
				PictureShape selectedShape = (PictureShape)selObj;
				// selectedShape cannot be null after the instanceof test. This branch and the
				// chart branch do nothing without a workbook and a viewer.
				if(selectedShape != null  && workbook != null && excelViewer != null)
				{
					if(sheetModel != null)
						protectedRanges = sheetModel.getProtection();
					if (protectedRanges != null && protectedRanges.E())
					{
						int sheetIndex = getActiveSheetIdx();
						excelViewer.showSheetOptions(sheetIndex);
						return;
					}
					int sheetIdx = getActiveSheetIdx();
					sheetModel.beginUpdate();

					saveUndoState();

					DeleteImageCommand cmd = new DeleteImageCommand();
					cmd.init(excelViewer, workbook, sheetIdx, selectedShape);
					sheetModel.addCommand(cmd);

					saveRedoState();
					sheetModel.endUpdate();
				}
			}
			else if(selObj instanceof ChartShape)
			{
				ChartShape selectedShape = (ChartShape)selObj;
				if(selectedShape != null  && workbook != null && excelViewer != null)
				{
					if(sheetModel != null)
						protectedRanges = sheetModel.getProtection();
					if (protectedRanges != null && protectedRanges.E())
					{
						int sheetIndex = getActiveSheetIdx();
						excelViewer.showSheetOptions(sheetIndex);
						return;
					}

					int sheetIdx = getActiveSheetIdx();
					sheetModel.beginUpdate();

					saveUndoState();

					DeleteChartShapeCommand cmd = new DeleteChartShapeCommand();
					cmd.init(excelViewer, workbook, sheetIdx, selectedShape);
					sheetModel.addCommand(cmd);

					saveRedoState();
					sheetModel.endUpdate();
				}
			}
			else if(selObj instanceof TextBoxShape)
			{
				TextBoxShape textBox = (TextBoxShape)selObj;
				if (textBox == null || workbook == null)
					return;

				if (excelViewer == null)
					return;

				if(sheetModel != null)
					protectedRanges = sheetModel.getProtection();
				if (protectedRanges != null && protectedRanges.E())
				{
					int sheetIndex = getActiveSheetIdx();
					excelViewer.showSheetOptions(sheetIndex);
					return;
				}

				int sheetIndex = getActiveSheetIdx();

				sheetModel.beginUpdate();
				this.saveUndoState();

				DeleteTextBoxCommand cmd = new DeleteTextBoxCommand();
				// The text box command's fields must all be set before init() is called.
				cmd._excelViewerRef = new WeakReference<>(excelViewer);
				cmd._workbook = workbook;
				cmd._sheetIndex = sheetIndex;
				cmd._textBox = textBox;
				cmd.init();
				sheetModel.addCommand(cmd);
				this.saveRedoState();
				sheetModel.endUpdate();
			}
		} catch (Throwable t) {
			ThrowableExtension.printStackTrace(t);

			if(excelViewer != null)
				excelViewer.reportError(t);
		}
	}

	@Override
	public final void openShape(DrawingObject selectedObj)
	{
		if(excelViewer == null)
			return;

		if(selectedObj == null)
			return;

		try {

			// While cell text mode is on, this call is stored as the viewer's pendingAction and
			// cell text mode is shown instead. The shape opens only when that action is run again.
			if(ExcelFlags.cellTextMode)
			{
				Runnable pendingAction =  (() -> TableView.this.openShape(selectedObj));

				excelViewer.pendingAction = pendingAction;
				excelViewer.enterEditMode(true);
				return;
			}

			SheetProtection protectedRanges = null;

			if(sheetModel != null)
				protectedRanges = sheetModel.getProtection();

			if (protectedRanges != null && protectedRanges.E())
			{
				int sheetIndex = getActiveSheetIdx();
				excelViewer.showSheetOptions(sheetIndex);
				return;
			}


			if(selectedObj instanceof ChartShape)
			{
				ChartShape chartShape = (ChartShape) selectedObj;

				HSSFSheet sheet = this.getActiveSheet();
				if (sheet == null)
					return;

				org.apache.poi.hssf.usermodel.HSSFChart chart = chartShape.getChart();
				if (chart == null)
					return;

				// The chart's index comes from the active sheet, not from the sheet list, and is
				// passed to openChart.
				int sheetIndex = sheet.c(chart);

				this.getTableViewState();

				excelViewer.prepareChartView();
				excelViewer.openChart(sheetIndex);
			}
			else if(selectedObj instanceof PictureShape)
			{
				PictureShape selectedShape = (PictureShape) selectedObj;

				ImageStore.ImageKey imageKey = selectedShape.getImageKey();

				if (imageKey == null)
					return;

				if (workbook == null)
					return;

				ImageStore imageStore = workbook.z;

				if (imageStore == null)
					return;

				// The image is passed to the external viewer by its store file, with the key's
				// picture type given alongside the URI.
				File file = imageStore.getFile(imageKey);

				Uri uri = Uri.fromFile(file);

				Uri uriToImage;

				// From Android O on, a content URI is handed to the viewer app instead of a file
				// URI, because file URIs passed to other apps are rejected on newer platforms.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					uriToImage = EntryUriProvider.toContentUri(uri);
				} else {
					uriToImage = uri;
				}

				final Intent intent = DialogUtils.createViewIntent(uriToImage);
				intent.setDataAndType(uriToImage, imageKey.getMime());
				ActivityUtils.startActivity(excelViewer.activity, intent);
			}

		} catch (Throwable t) {
			ThrowableExtension.printStackTrace(t);
		}
	}


	public final void commitPendingSelection()
	{
		if(shapeManager == null)
			return;

		if(workbook == null)
			return;

		if(!workbook.A)
			return;

		int sheetIndex = getActiveSheetIdx();

		// After the pending object is placed, A, B and C are reset. A second call then returns
		// early until A is set again.
		shapeManager.placePendingObject(workbook.B, workbook.C, workbook, sheetIndex);

		workbook.A = false;
		workbook.C = -1;
		workbook.B = -1;
	}


	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		if(excelViewer == null)
			return super.onCreateInputConnection(outAttrs);

		CellEditText editText = excelViewer.getCellText();

		if(editText == null)
		   return super.onCreateInputConnection(outAttrs);

		// Keyboard input goes to the cell edit text only while it is visible. Otherwise the view's
		// own connection is used.
		if(editText.getVisibility() != View.VISIBLE)
			return super.onCreateInputConnection(outAttrs);

		InputConnection inputConnection = editText.onCreateInputConnection(outAttrs);

		// The selection is copied to the connection only when no formula editor is active. The
		// initial selection reported to the keyboard is then forced to 0..0.
		if(inputConnection != null && activeEditor == null)
		{
			int selStart = editText.getSelectionStart();
			int selEnd = editText.getSelectionEnd();

			inputConnection.setSelection(selStart, selEnd);

			outAttrs.initialSelStart = 0;
			outAttrs.initialSelEnd = 0;
		}

		return inputConnection;
	}

	public String[] getActiveImageData() {
		// Returns the selected image's name and file path, or null when nothing or a non-image
		// object is selected.
		HSSFSheet sheet = sheetModel.getSheet();
		if (sheet == null)
			return null;

		DrawingManager renderer = sheet.r();
		if (renderer == null)
			return null;

		DrawingObject selObj = renderer.getSelectedObject();
		if (selObj instanceof PictureShape){
			PictureShape selectedShape = (PictureShape) selObj;
			ImageStore.ImageKey imageKey = selectedShape.getImageKey();
			if(imageKey != null)
				return new String[] {imageKey.getName(),imageKey.getFilePath()};
		}
		return null;
	}

	public void setMultipleSelection(FormulaController editor)
	{
		if(activeEditor == editor)
			return;

		activeEditor = editor;

		if(activeEditor != null)
		{
			activeRow = selection.top;
			activeCol = selection.left;

			lastHitRow = selection.bottom;
			// A bottom or right of -1 falls back to the top-left cell, so the hit range is never
			// left at -1 while an editor is attached.
			if (lastHitRow == -1)
				lastHitRow = activeRow;

			lastColMax = selection.right;
			if (lastColMax == -1)
				lastColMax = activeCol;

			// The pending flag stays off while an editor is attached and goes back on when it is
			// cleared. The hit regions are marked dirty in both cases.
			excelViewer.onPendingFlagChanged(false);
		}
		else
			excelViewer.onPendingFlagChanged(true);

		bitmapCache.setDirty(true);
	}

	public int getContextMenuType()
	{
		return contextMenuType;
	}

	public final void refreshTable()
	{
		if(shapeManager == null)
			return;

		int actionBarType = getActionBarType();

		// The selection is kept only while a text box is both selected (type 3) and being edited.
		// Any other state clears it.
		if(actionBarType != 3 || this.isTextBoxEditing() == false) {
			shapeManager.resetSelection();
		}
		this.postInvalidate();
	}

	public int getActionBarType() {
		// Returns 0 for no selection or cell text mode, 1 for an image, 2 for a chart and 3 for a
		// text box. Any exception also yields 0.
		try {
			if(ExcelFlags.cellTextMode)
				return 0;

			if (shapeManager == null)
				return 0;

			DrawingObject selObj = shapeManager.getSelectedObject();
			if (selObj == null) {
				return 0;
			}


			if (excelViewer == null)
				return 0;

			if (selObj instanceof PictureShape)
				return 1;
			else if (selObj instanceof ChartShape)
				return 2;
			else if (selObj instanceof TextBoxShape)
				return 3;
		} catch (Throwable ignored) {

			return 0;
		}

		return 0;
	}

	public int getPopupXShowPoint()
	{
		return lastHandleX;
	}

	public int getPopupYShowPoint()
	{
		return lastHandleY;
	}

	public int getMoveUpPositionX(){
		return mLastTouchX;
	}

	public int getMoveUpPositionY() {
		return mLastTouchY;
	}

	public final boolean startAutoFill()
	{
		if(activeMarker != null)
			return false;

		// Auto fill is refused for full rows or columns, for selections containing merged cells,
		// and while another auto fill is already active.
		if(selection.isEntireRows() || selection.isEntireColumns())
			return false;

		HSSFSheet sheet = this.getActiveSheet();
		if(TableOverlay.containsMergedCells(sheet, selection))
		{
			Toast.makeText(excelViewer.activity, R.string.sortmerge, Toast.LENGTH_LONG).show();
			return false;
		}

		activeMarker = new TableOverlay(excelViewer, sheet, selection);

		// show the auto fill hint once
		TableOverlay overlay = activeMarker;
		// The hint is shown only when the overlay's hintShown flag is false, and the flag is set
		// once the hint is shown. If showing the hint throws, the flag stays false and auto fill
		// continues.
		if(!overlay.hintShown)
		{
			try
			{
				TextView hintView = overlay.getViewer().getHintView();
				hintView.setText(R.string.auto_fill_menu);
				hintView.setVisibility(View.VISIBLE);
				overlay.hintShown = true;
			}
			catch (Throwable ignored)
			{
			}
		}

		// While auto fill runs, hit testing uses the overlay's regions. finishAutoFill replaces
		// them with a fresh HitRegions(20) when it ends.
		bitmapCache = activeMarker.hitRegions;

		excelViewer.onPendingFlagChanged(false);

		postInvalidate();

		return true;
	}

	public final boolean finishAutoFill(boolean apply)
	{
		if(this.activeMarker == null)
			return false;

		try
		{
			// When apply is true the overlay is reverted. Otherwise, a changed overlay's command
			// is recorded as one undo step and the table range grows to the target selection.
			if(apply)
				this.activeMarker.revert();
			else if(activeMarker.changed)
			{
				sheetModel.beginUpdate();

				saveUndoState();
				sheetModel.addCommand(activeMarker.command);
				saveRedoState();

				sheetModel.endUpdate();

				expandTableRange(activeMarker.targetSelection.top, activeMarker.targetSelection.left, activeMarker.targetSelection.bottom, activeMarker.targetSelection.right);
			}
		}
		catch (Throwable e)
		{
			ErrorReporter.report(excelViewer.activity, e, null);
			return false;
		}
		finally
		{
			// This finally block also runs after the catch returns false, so the overlay is always
			// released, the hit regions and metrics are restored and the pending flag is turned
			// back on.
			bitmapCache = new HitRegions(20);
			bitmapCache.setMetrics(this.metrics);

			this.activeMarker.release();
			this.activeMarker = null;

			excelViewer.onPendingFlagChanged(true);

			this.postInvalidate();
			System.gc();
		}

		return true;
	}

	public final boolean hasCellContent()
	{
		org.apache.poi.hssf.usermodel.HSSFCell cell = getActiveCell();
		if(cell == null)
			return false;

		// Only a non-null b() on the active cell counts as content. A missing cell gives false.
		return cell.b() != null;
	}

	public final void mergeOrSplitCells(boolean merge)
	{
		// Single cells and full rows or columns are ignored, so the command always gets a bounded
		// rectangle of at least two cells.
		if(selection.isSingleCell())
			return;

		if(selection.isEntireColumns())
			return;

		if(selection.isEntireRows())
			return;

		try
		{
			SheetProtection protectedRanges = null;

			if (sheetModel != null)
				protectedRanges = sheetModel.getProtection();

			// This check blocks when a is false, whereas the other edit paths test E().
			if (protectedRanges != null && !protectedRanges.a)
			{
				if (excelViewer != null)
				{
					int sheetIndex = getActiveSheetIdx();
					excelViewer.showSheetOptions(sheetIndex);
				}
				return;
			}

			// beginUpdate and endUpdate frame the undo state, the command and the redo state as
			// one undoable step.
			sheetModel.beginUpdate();

			this.saveUndoState();

			HSSFSheet activeSheet = getActiveSheet();
			org.apache.poi.hssf.b.CellRangeAddress refs = new org.apache.poi.hssf.b.CellRangeAddress(selection.top, selection.bottom, selection.left, selection.right);

			MergeSplitCellsCommand command = new MergeSplitCellsCommand();
			command.applyMerge(workbook, activeSheet, merge, refs);

			sheetModel.addCommand(command);

			this.saveRedoState();
			sheetModel.endUpdate();
		}
		catch (Throwable e)
		{
			ErrorReporter.report(excelViewer.activity, e, null);
		}
		finally
		{
			// refreshView runs in finally, so it also runs after the protection early return and
			// after a failure.
			this.refreshView();
		}
	}

	public final void formatSelectedCells(boolean setWrap)
	{
		try
		{
			sheetModel.beginUpdate();

			this.saveUndoState();
			org.apache.poi.hssf.usermodel.HSSFCellStyle selectedStyle = getSelectionStyle();

			// The new style is taken from the workbook and filled from the selection's style
			// before its flags are set, so the command carries its own style object.
			org.apache.poi.hssf.usermodel.HSSFCellStyle localCellStyle = this.workbook.q();
			localCellStyle.a(selectedStyle);

			localCellStyle.h(false);
			localCellStyle.i(false);
			localCellStyle.b(false);
			localCellStyle.a(false);
			localCellStyle.e(false);
			localCellStyle.g(true);
			localCellStyle.f(setWrap);

			HSSFSheet activeSheet = getActiveSheet();
			org.apache.poi.hssf.b.CellRangeAddress refs = new org.apache.poi.hssf.b.CellRangeAddress(selection.top, selection.bottom, selection.left, selection.right);

			FormatCellsCommand command = new FormatCellsCommand();
			command.applyStyle(excelViewer, localCellStyle, activeSheet, refs, null);
			sheetModel.addCommand(command);

			this.saveRedoState();
			sheetModel.endUpdate();
		}
		catch (Throwable e)
		{
			ErrorReporter.report(excelViewer.activity, e, null);
		}
		finally
		{
			this.refreshView();
		}
	}

	@Override
	public final void onPositionChanged(int row, int column)
	{
		// Position changes are forwarded only while a listener is set.
		if(errorListener != null)
			errorListener.onCellSelected(row, column);
	}

	/**
	 * Static, so the value is shared by every TableView instance.
	 */
	public static int scrollMode = 2;

	private boolean layoutPending = false;
	private boolean redrawPending = false;

	public final void addValueRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule, int operator, String value) throws IOException {
		sheetModel.beginUpdate();
		// Taken before the command is added, so undo returns to the sheet without the new rule.
		// The matching saveRedoState runs after addCommand.
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		// The range is copied from the selection when the call is made, so later selection changes
		// do not move the rule. Each add method keeps one order: open the update, snapshot for
		// undo, build and add the command, snapshot for redo, close the update. There is no
		// finally, so an exception from any step leaves beginUpdate without its endUpdate.
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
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

	public final void addBetweenRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule, int operator, String firstValue, String secondValue) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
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

	public final void addContainsRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule, String value) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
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

	public final void addNotContainsRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule, String value) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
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

	public final void addBeginsWithRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule, String value) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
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

	public final void addEndsWithRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule, String value) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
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

	public final void addDateRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule, int timePeriod) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
		AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
		cmd.init(
				excelViewer,
				workbook,
				sheetIndex,
				ref,
				new AddConditionalFormattingZoneWithRuleCommand.TimePeriodRule(rule, timePeriod)
		);
		sheetModel.addCommand(cmd);
		saveRedoState();
		sheetModel.endUpdate();
	}

	public final void addBlanksRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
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

	public final void addNonBlanksRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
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

	public final void addErrorsRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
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

	public final void addNoErrorsRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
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

	public final void addDuplicateRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
		AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
		cmd.init(
				excelViewer,
				workbook,
				sheetIndex,
				ref,
				new AddConditionalFormattingZoneWithRuleCommand.TypeRule(7, rule)
		);
		sheetModel.addCommand(cmd);
		saveRedoState();
		sheetModel.endUpdate();
	}

	public final void addUniqueRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
		AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
		cmd.init(
				excelViewer,
				workbook,
				sheetIndex,
				ref,
				new AddConditionalFormattingZoneWithRuleCommand.TypeRule(13, rule)
		);
		sheetModel.addCommand(cmd);
		saveRedoState();
		sheetModel.endUpdate();
	}

	public final void addTopBottomRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule, int rank, boolean bottom, boolean percent) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
		AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
		cmd.init(
				excelViewer,
				workbook,
				sheetIndex,
				ref,
				new AddConditionalFormattingZoneWithRuleCommand.TopBottomRule(rule, rank, bottom, percent)
		);
		sheetModel.addCommand(cmd);
		saveRedoState();
		sheetModel.endUpdate();
	}

	public final void addAverageRule(org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat rule, boolean above, boolean equalOrAbove, int deviations) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
		AddConditionalFormattingZoneWithRuleCommand cmd = new AddConditionalFormattingZoneWithRuleCommand();
		cmd.init(
				excelViewer,
				workbook,
				sheetIndex,
				ref,
				new AddConditionalFormattingZoneWithRuleCommand.AverageRule(rule, above, equalOrAbove, deviations)
		);
		sheetModel.addCommand(cmd);
		saveRedoState();
		sheetModel.endUpdate();
	}

	public final void addRuleByIndex(int ruleIndex) throws IOException {
		sheetModel.beginUpdate();
		saveUndoState();
		int sheetIndex = getActiveSheetIdx();
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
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
		org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(selection);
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
		// snapshot. redo() applies it before addCommand, so the command is recorded only if applying
		// does not throw.
		ClearConditionalFormattingCommand cmd = new ClearConditionalFormattingCommand();
		org.apache.poi.hssf.usermodel.HSSFSheet sheet = getActiveSheet();
		ExcelViewer viewer = excelViewer;
		// A WeakReference does not keep the viewer from being garbage collected, so the command
		// may later find this reference cleared.
		cmd._excelViewerRef = new WeakReference<>(viewer);
		cmd._workbook = sheet.m();
		// The sheet index comes from looking up the sheet in its own workbook, not from
		// getActiveSheetIdx().
		cmd._sheetIndex = cmd._workbook.a(sheet);
		cmd._conditionalFormatting = sheet.u();
		cmd.redo();
		sheetModel.addCommand(cmd);
		sheetModel.endUpdate();
	}

	public final void removeConditionalFormattingZone(int zIndex) throws IOException {
		sheetModel.beginUpdate();
		RemoveConditionalFormattingZoneCommand cmd = new RemoveConditionalFormattingZoneCommand();
		org.apache.poi.hssf.usermodel.HSSFSheet sheet = getActiveSheet();
		cmd._excelViewerRef = new WeakReference<>(excelViewer);
		cmd._workbook = sheet.m();
		cmd._sheetIndex = cmd._workbook.a(sheet);
		// zIndex is passed through unchecked; its range is not tested here.
		cmd._zoneIndex = zIndex;
		cmd.redo();
		sheetModel.addCommand(cmd);
		sheetModel.endUpdate();
	}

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
			org.apache.poi.hssf.usermodel.HSSFCell cell = sheetModel.getCell(r, c);
			if (cell != null) {
				org.apache.poi.hssf.b.CellRangeAddressBase arr = cell.b();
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
				DashPathEffect dpEven = new DashPathEffect(intervals, scrollY+mScrollY);

				DashPathEffect dpOdd2 = new DashPathEffect(intervals, scrollX);
				DashPathEffect dpEven2 = new DashPathEffect(intervals, scrollX+mScrollX);

				int width = this.getWidth();
				int height = this.getHeight();

				// Content starts 2 px past the headings. The -1 below puts a line on the last
				// pixel of the column or row it closes.
				int left = computeHeadingColumnWidth(range.lastRow) + 2;
				int top = getHeadingRowHeightInPixels() + 2;

				int sheetWidth = getColumnOffset(sheetModel.getFrozenColumns());
				int sheetRight = sheetWidth - scrollX + left - 1;

				int sheetHeight = getRowOffset(sheetModel.getFrozenRows());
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
						currCol = currCol - scrollX + left - 1 - mScrollX;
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
					rowHeight = metrics.unitsToPixels(rowHeight);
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
						currRow = currRow - scrollY + top - 1 - mScrollY;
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
			int viewX = mScrollX + scrollX;
			int viewY = mScrollY + scrollY;
			scratchRect.set(viewX, viewY, getWidth() + viewX, getHeight() + viewY);
			int cellTouchRow = getBottomRow(scratchRect);
			int cellTouchCol = computeHeadingColumnWidth(cellTouchRow);
			// Both indexes are reset to -2 (none), so only the setters below can pick one.
			hSplitIndex = -2;
			columnToResize = -2;
			cellHelper.value = 0;
			cellMetrics.value = 0;
			boolean resizeWidth = hitsSelectionEdge(touchMode - getLastHeadingColumnWidth(), cellHelper,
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
				if (sheetModel.isFrozen() && sheetModel.getFrozenRows() > hSplitIndex) {
					dragStartY -= scrollY;
				} else {
					dragStartY -= mScrollY + scrollY;
				}
				dragStartY += 2;
				dragStartY += startColumn;
				autoScrollMode = 1;
				autoFit2 = false;
				dragEndRow = getRowHeight(hSplitIndex);
				// dragEndRow keeps the starting height in the units pixelsToRowHeight returns.
				dragEndRow = metrics.pixelsToUnits(dragEndRow);
			} else if (columnToResize >= 0) {
				touchMode = 0;
				touchMode = getColumnOffset(columnToResize + 1);
				if (sheetModel.isFrozen() && sheetModel.getFrozenColumns() > columnToResize) {
					touchMode -= scrollX;
				} else {
					touchMode -= mScrollX + scrollX;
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

		HSSFRow rowInfo = dragState.model.getRow(row);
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
		org.apache.poi.hssf.usermodel.HSSFCell firstCell = dragState.model.getCell(n, range.firstColumn);
		org.apache.poi.hssf.b.CellRangeAddressBase array = firstCell != null ? firstCell.b() : null;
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
		org.apache.poi.hssf.usermodel.HSSFCell iCell = dragState.model.getCell(row, n);
		// The start column is taken from b().b only when this row is that object's row a.
		if (iCell != null && iCell.b() != null && row == iCell.b().a) {
			n = iCell.b().b;
		}
		HSSFRow rowInfo = dragState.model.getRow(row);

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
		int loopCount = dragState.model.getLastColumn();
		int limit = n + 40;
		if (loopCount > limit) {
			loopCount = limit;
		}
		for (; n <= loopCount && dragState.model.isCellEmpty(rowInfo, n); n++) {
		}

		// the next non-empty cell on the right may overflow into the visible range
		if (n <= loopCount) {

			org.apache.poi.hssf.usermodel.HSSFCell state2 = dragState.model.getCell(row, n);

			if (state2 != null && (StyleReader.f(state2.m()) == 3)) {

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

							org.apache.poi.hssf.usermodel.HSSFSheet sheet;
							SheetProtection protectedRanges;

							if (sheetModel != null) {
								sheet = sheetModel.getSheet();
								if (sheet != null) {
									protectedRanges = sheetModel.getProtection();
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
									dragState.model.beginUpdate();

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
									com.dalnevia.office.excel.clipboard.clipboard copyClipboard = new com.dalnevia.office.excel.clipboard.clipboard(excelViewer.activity);
									copyClipboard.open();
									dragState.applySelection(copyClipboard, dragState.selection);
									dragState.model.clearCells(selection);

									TableSheet styledModel = dragState.model;
									Selection movedRange = dragState.selection;
									org.apache.poi.hssf.usermodel.HSSFCellStyle style = workbook.c(org.apache.poi.hssf.a.InternalWorkbook.g());
									try {
										style.V();
										styledModel.applyStyle(style, new org.apache.poi.hssf.b.CellRangeAddress(movedRange.top, movedRange.bottom,
												movedRange.left, movedRange.right), null);
									} catch (Throwable ignored) {
									}

									selectRange(dragState.endX, dragState.deltaX,
											dragState.endY, dragState.deltaY,
											dragState.endX, dragState.deltaX);

									com.dalnevia.office.excel.clipboard.clipboard iClipboard = new com.dalnevia.office.excel.clipboard.clipboard(excelViewer.activity);
									iClipboard.open();
									TableSheet pasteModel = dragState.model;
									HSSFWorkbook pasted = null;
									try {
										pasted = iClipboard.getWorkbook();
										if (pasted.j() > 0) {
											{ org.apache.poi.hssf.b.CellRangeAddressBase range = pasted.f(0).l(); selectRange(range.a, range.b, range.c, range.d, range.a, range.b); }
											pasteModel.pasteWorkbook(selection, pasted, selection.top,
													selection.left, sheetModel.getSheet());
										}
									} catch (Throwable ex) {
										pasteModel.cancelUpdate();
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
									dragState.model.endUpdate();
								} else {
									// The same order on one sheet: select the source, save undo,
									// copy, clear, reset the format, select the target, paste,
									// save redo. Copying after the clear would paste empty cells.
									sheetModel.beginUpdate();
									selectRange(dragState.anchorX, dragState.startX,
											dragState.anchorY, dragState.startY,
											dragState.anchorX, dragState.startX);
									saveUndoState();
									excelViewer.copySelectionToClipboard();
									clearSelectedCells();
									applyDefaultFormat();
									selectRange(dragState.endX, dragState.deltaX,
											dragState.endY, dragState.deltaY,
											dragState.endX, dragState.deltaX);
									excelViewer.pasteText();
									saveRedoState();
									sheetModel.endUpdate();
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

	private void applyFling() {
		if (velocityTracker == null) {
			return;
		}

		VelocityTracker velocityTracker = this.velocityTracker;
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
		if (velocityTracker != null) {
			velocityTracker.recycle();
			this.velocityTracker = null;
		}
	}

	/**
	 * The command is applied once through redo() and then recorded between beginEdit and endEdit
	 * so the edit can be undone. If redo() throws, the IOException reaches the caller before
	 * addCommand, so nothing is recorded.
	 */
	public final void addName(final String name, final int scope, final String str) throws IOException {
		sheetModel.beginUpdate();
		AddNameCommand addNameCommand = new AddNameCommand();
		// The viewer is held weakly so a command kept in the undo history does not keep the viewer
		// reachable.
		addNameCommand._excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		addNameCommand._workbook = workbook;
		addNameCommand._name = name;
		addNameCommand._scope = scope;
		addNameCommand._definition = str;
		addNameCommand.redo();
		sheetModel.addCommand(addNameCommand);
		sheetModel.endUpdate();
	}

	/**
	 * Follows the same apply-then-record order as addName.
	 */
	public final void removeName(final String name, final int scope) throws IOException {
		sheetModel.beginUpdate();
		RemoveNameCommand removeNameCommand = new RemoveNameCommand();
		removeNameCommand._excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		removeNameCommand._workbook = workbook;
		removeNameCommand._name = name;
		removeNameCommand._scope = scope;
		removeNameCommand.redo();
		sheetModel.addCommand(removeNameCommand);
		sheetModel.endUpdate();
	}

	/**
	 * Follows the same apply-then-record order as addName. nameOld identifies the entry, and name
	 * and definition are its new values.
	 */
	public final void editName(final String nameOld, final int scope, final String name, final String definition) throws IOException {
		sheetModel.beginUpdate();
		EditNameCommand editNameCommand = new EditNameCommand();
		editNameCommand._excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		editNameCommand._workbook = workbook;
		editNameCommand._nameOld = nameOld;
		editNameCommand._scope = scope;
		editNameCommand._name = name;
		editNameCommand._definition = definition;
		editNameCommand.redo();
		sheetModel.addCommand(editNameCommand);
		sheetModel.endUpdate();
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
						moveSelection(0, -step, shiftPressed, true);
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
						moveSelection(0, step, shiftPressed, true);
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
						moveSelection(-step, 0, shiftPressed, true);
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
						moveSelection(step, 0, shiftPressed, true);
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
	 * Widens the selection to whole rows or columns. When isFullColumnRange() is true, the first pair becomes
	 * -1..Integer.MAX_VALUE with its anchor at 0. isFullRowRange() does the same for the second pair. A null
	 * range is ignored, and any failure leaves the selection unchanged.
	 */
	public void setSelection(org.apache.poi.hssf.b.CellRangeAddress dataRangeRef) {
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

			if (dataRangeRef.isFullColumnRange()) {
				row1 = -1;
				anchorX = 0;
				row2 = Integer.MAX_VALUE;
			}

			if (dataRangeRef.isFullRowRange()) {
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
			ThrowableExtension.printStackTrace(t);
		}

		return super.onHoverEvent(event);
	}

	/**
	 * The font setters share one pattern. They check protection, then build a style from a fresh
	 * font, then pass flags that mark one attribute to apply. Any exception ends the call
	 * silently.
	 */
	public void setCellFontBold(short fontWeight) {
		SheetProtection protectedRanges = null;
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

			org.apache.poi.hssf.usermodel.HSSFCellStyle cellStyle = workbook.p();
			cellStyle.g(false);
			cellStyle.h(false);
			cellStyle.e(false);
			cellStyle.i(false);
			cellStyle.b(true);
			cellStyle.a(false);
			HSSFFont font = workbook.n();
			font.b(fontWeight);
			cellStyle.a(font);
			org.apache.poi.hssf.usermodel.FontEdit cellFlags = new org.apache.poi.hssf.usermodel.FontEdit();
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
		SheetProtection protectedRanges = null;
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

			org.apache.poi.hssf.usermodel.HSSFCellStyle cellStyle = workbook.p();
			cellStyle.g(false);
			cellStyle.h(false);
			cellStyle.e(false);
			cellStyle.i(false);
			cellStyle.b(true);
			cellStyle.a(false);
			HSSFFont font = workbook.n();
			font.a(italic);
			cellStyle.a(font);
			org.apache.poi.hssf.usermodel.FontEdit cellFlags = new org.apache.poi.hssf.usermodel.FontEdit();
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
		SheetProtection protectedRanges = null;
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

			org.apache.poi.hssf.usermodel.HSSFCellStyle cellStyle = workbook.p();
			cellStyle.g(false);
			cellStyle.h(false);
			cellStyle.e(false);
			cellStyle.i(false);
			cellStyle.b(true);
			cellStyle.a(false);
			HSSFFont font = workbook.n();
			font.b(striked);
			cellStyle.a(font);
			org.apache.poi.hssf.usermodel.FontEdit cellFlags = new org.apache.poi.hssf.usermodel.FontEdit();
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
		SheetProtection protectedRanges = null;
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

			org.apache.poi.hssf.usermodel.HSSFCellStyle cellStyle = workbook.p();
			cellStyle.g(false);
			cellStyle.h(false);
			cellStyle.e(false);
			cellStyle.i(false);
			cellStyle.b(true);
			cellStyle.a(false);
			HSSFFont font = workbook.n();
			font.a(b);
			cellStyle.a(font);
			org.apache.poi.hssf.usermodel.FontEdit cellFlags = new org.apache.poi.hssf.usermodel.FontEdit();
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
		SheetProtection protectedRanges = null;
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

			org.apache.poi.hssf.usermodel.HSSFCellStyle cellStyle = workbook.p();
			cellStyle.g(false);
			cellStyle.h(false);
			cellStyle.e(false);
			cellStyle.i(false);
			cellStyle.b(true);
			cellStyle.a(false);
			HSSFFont font = workbook.n();
			font.a(fontHeight);
			cellStyle.a(font);
			org.apache.poi.hssf.usermodel.FontEdit cellFlags = new org.apache.poi.hssf.usermodel.FontEdit();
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
		SheetProtection protectedRanges = null;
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

			org.apache.poi.hssf.usermodel.HSSFCellStyle cellStyle = workbook.p();
			cellStyle.g(false);
			cellStyle.h(false);
			cellStyle.e(false);
			cellStyle.i(false);
			cellStyle.b(true);
			cellStyle.a(false);
			HSSFFont font = workbook.n();
			font.a(fontName);
			cellStyle.a(font);
			org.apache.poi.hssf.usermodel.FontEdit cellFlags = new org.apache.poi.hssf.usermodel.FontEdit();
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
		SheetProtection protectedRanges = null;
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

			org.apache.poi.hssf.usermodel.HSSFCellStyle cellStyle = workbook.p();
			cellStyle.g(false);
			cellStyle.h(false);
			cellStyle.e(false);
			cellStyle.i(false);
			cellStyle.b(true);
			cellStyle.a(false);
			HSSFFont font = workbook.n();
			font.a(workbook, color);
			cellStyle.a(font);
			org.apache.poi.hssf.usermodel.FontEdit cellFlags = new org.apache.poi.hssf.usermodel.FontEdit();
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
			SheetProtection protectedRanges = null;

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

			org.apache.poi.hssf.usermodel.HSSFCellStyle cellStyle = workbook.p();
			cellStyle.a(getSelectionStyle());
			org.apache.poi.hssf.usermodel.AlignmentEdit border = new org.apache.poi.hssf.usermodel.AlignmentEdit(cellStyle);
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
		if (scrollBarHost == null) return false;
		return !scrollBarHost.isIdle();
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
		int lastRow = getRowIndexAt(mScrollY + scrollY + contentRect.bottom - contentRect.top);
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
			sheetModel.beginUpdate();
			saveUndoState();

			if (visible) {
				gridlinesCommand = new ShowGridlinesCommand();
			} else {
				gridlinesCommand = new HideGridlinesCommand();
			}

			int activeSheetIndex = getActiveSheetIdx();
			gridlinesCommand._excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
			gridlinesCommand._workbook = workbook;
			gridlinesCommand._sheetIndex = activeSheetIndex;
			gridlinesCommand.redo();
			sheetModel.addCommand(gridlinesCommand);
			saveRedoState();
			sheetModel.endUpdate();
		} catch (Throwable th) {
			ErrorReporter.report(excelViewer.activity, th, null);
		}
	}

	/**
	 * Also clears the model cache. Use invalidateCells when only the row and column offsets need
	 * rebuilding.
	 */
	public final void invalidateLayout() {
		clearMetricCaches();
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
	 * them, a rule whose k() is false, and a true result from DataValidations.a(...). Any exception is
	 * swallowed.
	 */
	private void showValidationDialog(int column, int row) {
		org.apache.poi.hssf.usermodel.DataValidations.DataValidation dataValidationRule;
		try {
			org.apache.poi.hssf.usermodel.HSSFSheet sheet = sheetModel.getSheet();
			if (sheet == null) {
				return;
			}

			org.apache.poi.hssf.usermodel.DataValidations dataValidations = sheet.A();
			if (dataValidations == null) {
				return;
			}

			if (!dataValidations.a(column, row)) {
				return;
			}

			org.apache.poi.hssf.usermodel.HSSFCell cell = getCellAt(column, row);
			HSSFWorkbook workbook = this.workbook;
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

			if (org.apache.poi.hssf.usermodel.DataValidations.a(dataValidationRule, column, row, this.workbook, cell)) {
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
						android.support.v7.app.AlertDialog.Builder dialogBuilder;
						// A null or empty message is replaced by a string resource. The
						// replacement is stored back so the listener holds the text that was
						// shown.
						if (alertMessage == null || alertMessage.length() <= 0) {
							alertMessage =
								dataValidationListener.context.getString(R.string.excel_data_validation_error_dlg_warn_info);
							dataValidationListener.message = alertMessage;
						}

						android.support.v7.app.AlertDialog.Builder dialogBuilder2 =
							new android.support.v7.app.AlertDialog.Builder(dataValidationListener.context)
								.setMessage(alertMessage)
								.setCancelable(false)
								.setPositiveButton(R.string.ok, dataValidationListener)
								.setNegativeButton(R.string.cancel, dataValidationListener);
						dialogBuilder = dialogBuilder2;
						// The title is applied only when non-empty.
						if (dataValidationListener.title != null && dataValidationListener.title.length() > 0) {
							dialogBuilder2.setTitle(dataValidationListener.title);
							dialogBuilder = dialogBuilder2;
						}
						dialogBuilder.show();
						return;
					}
					case 1: {
						String alertMessage = dataValidationListener.message;
						android.support.v7.app.AlertDialog.Builder dialogBuilder;
						if (alertMessage == null || alertMessage.length() <= 0) {
							// Case 1 falls back to the stop text. Cases 0 and 2 use the warn/info
							// text.
							alertMessage =
								dataValidationListener.context.getString(R.string.excel_data_validation_error_dlg_stop);
							dataValidationListener.message = alertMessage;
						}
						android.support.v7.app.AlertDialog.Builder dialogBuilder2 =
							new android.support.v7.app.AlertDialog.Builder(dataValidationListener.context)
								.setMessage(alertMessage)
								.setCancelable(false)
								.setNeutralButton(R.string.retry, dataValidationListener)
								.setNegativeButton(R.string.cancel, dataValidationListener);
						dialogBuilder = dialogBuilder2;
						if (dataValidationListener.title != null && dataValidationListener.title.length() > 0) {
							dialogBuilder2.setTitle(dataValidationListener.title);
							dialogBuilder = dialogBuilder2;
						}
						dialogBuilder.show();
						return;
					}
					case 2: {
						String alertMessage = dataValidationListener.message;
						android.support.v7.app.AlertDialog.Builder dialogBuilder;
						if (alertMessage == null || alertMessage.length() <= 0) {
							alertMessage =
								dataValidationListener.context.getString(R.string.excel_data_validation_error_dlg_warn_info);
							dataValidationListener.message = alertMessage;
						}

						android.support.v7.app.AlertDialog.Builder dialogBuilder2 =
							new android.support.v7.app.AlertDialog.Builder(dataValidationListener.context)
								.setMessage(alertMessage)
								.setCancelable(false)
								.setPositiveButton(R.string.yes, dataValidationListener)
								.setNeutralButton(R.string.no, dataValidationListener)
								.setNegativeButton(R.string.cancel, dataValidationListener);
						dialogBuilder = dialogBuilder2;
						if (dataValidationListener.title != null && dataValidationListener.title.length() > 0) {
							dialogBuilder2.setTitle(dataValidationListener.title);
							dialogBuilder = dialogBuilder2;
						}
						dialogBuilder.show();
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
	private boolean hasVerticalScroll = false;

	boolean							dropPending						= false;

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

	//========================================================Track Changes methods=========================================================================
	// ========== DATA VALIDATION METHODS ==========

	public final void addDataValidation(final org.apache.poi.hssf.b.CellRangeAddress cellRange,
			final AddDataValidationCommand.Options validation)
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
		cmd.captureOldState();
		cmd.redo();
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
		final org.apache.poi.hssf.usermodel.HSSFSheet wsh = this.sheetModel.getSheet();
		if (wsh == null) {
			return;
		}
		final org.apache.poi.hssf.usermodel.DataValidations dataValidation = wsh.A();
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
	 * Return the data validation object, or null.
	 * @return
	 */
	public org.apache.poi.hssf.usermodel.DataValidations getDataValidation() {
		// The result is null when there is no sheet model or no active sheet. Callers treat that
		// the same as a sheet without validation.
		if (this.sheetModel == null) {
			return null;
		}
		final org.apache.poi.hssf.usermodel.HSSFSheet wsh = this.sheetModel.getSheet();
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

	/** The format painter: the selection's look, put on the cells tapped next (once). */
	private org.apache.poi.hssf.usermodel.HSSFCellStyle painterStyle = null;

	public final void startFormatPainter() {
		final org.apache.poi.hssf.usermodel.HSSFCellStyle style = getSelectionStyle();
		if (style == null) {
			return;
		}
		painterStyle = workbook.p();
		painterStyle.a(style);
		// every part of the look goes over: number format, font, alignment, borders, fill
		painterStyle.a(true);
		painterStyle.b(true);
		painterStyle.g(true);
		painterStyle.h(true);
		painterStyle.i(true);
	}

	private void applyFormatPainter() {
		final org.apache.poi.hssf.usermodel.HSSFCellStyle style = painterStyle;
		if (style == null) {
			return;
		}
		painterStyle = null;
		try {
			applyCellStyle(style, null);
		} catch (Throwable e) {
			ErrorReporter.report(excelViewer.activity, e, null);
		}
	}

	/** Rows (rows) or columns can be hidden unless the selection holds all of them: one must stay. */
	public final boolean canHide(final boolean rows) {
		return rows ? !selection.isEntireColumns() : !selection.isEntireRows();
	}

	/** Hides or shows again the selection's rows (rows) or columns. */
	public final void setHidden(final boolean hidden, final boolean rows) {
		final org.apache.poi.hssf.usermodel.HSSFSheet sheet = sheetModel.getSheet();
		if (sheet == null) {
			return;
		}
		if (rows) {
			final int last = Math.min(selection.bottom, 65535);
			for (int row = Math.max(selection.top, 0); row <= last; row++) {
				sheet.c(row).c(hidden);
			}
		} else {
			final int last = Math.min(selection.right, 255);
			for (int col = Math.max(selection.left, 0); col <= last; col++) {
				sheet.setColumnHidden(col, hidden);
			}
		}
		workbook.c(true);
		rebuildRowOffsets();
		rebuildColumnOffsets();
		refreshView();
		notifyCellChanged();
	}

	/** Alt+Shift+Up/Down: the selected cell's drop-down list opens, where the cell offers one. */
	private void updateSelectionRow() {
		if (this.excelViewer != null && hasValidationDropdown()) {
			this.excelViewer.showValidationPopup();
		}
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
				final org.apache.poi.hssf.usermodel.HSSFCell cell =
						this.sheetModel.getCell(iRowSelected, iColSelected);
				org.apache.poi.hssf.b.CellRangeAddressBase dest = null;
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
				final org.apache.poi.hssf.usermodel.DataValidations dataValidation = this.getDataValidation();
				if (dataValidation != null) {
					final org.apache.poi.hssf.usermodel.DataValidations.DataValidation validation =
							dataValidation.b(this.selection.top, this.selection.left);
					// Only a validation of type code 3 with q() set offers a dropdown. It is
					// looked up at the top-left cell of the selection.
					if (validation != null && validation.o() == 3) {
						if (validation.r()) {
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	public final Table getTableAt(final int iSheet, final int iRowTopLeft, final int iColTopLeft) {
		// The result is null when the workbook has no table collection, the sheet index has no
		// sheet, or the sheet reports a negative table index at that cell.
		final WorkbookTables tables = this.workbook.G;
		if (tables == null) {
			return null;
		}
		final org.apache.poi.hssf.usermodel.HSSFSheet wsh = this.workbook.f(iSheet);
		if (wsh == null) {
			return null;
		}
		final int iTable = wsh.f(iRowTopLeft, iColTopLeft);
		if (iTable < 0) {
			return null;
		}
		final Table result = tables.a(iTable);
		return result;
	}
	/**
	 * Return the table at the selected cell.
	 * @return the table found at the cell, or null if there is none.
	 */
	public Table getTableForSelectedCell() {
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
		final WorkbookTables tables = this.workbook.G;
		if (tables == null) {
			return null;
		}
		final org.apache.poi.hssf.usermodel.HSSFSheet currentSheet = this.getActiveSheet();
		if (currentSheet == null) {
			return null;
		}
		final int iTable = currentSheet.f(this.selection.top, this.selection.left);
		if (iTable < 0) {
			return null;
		}
		final Table result = tables.a(iTable);
		return result;
	}
	/**
	 * Check if the selected cell is in the row of the table's range that
	 * matches the range's c value, for a table with its g_3 flag set.
	 * @return
	 */
	public final boolean isSelectedCellInTable() {
		boolean result = false;
		final Table result2 = this.getTableForSelectedCell();
		if (result2 == null) {
			return false;
		}
		// This is true only for a table with g_3 set when the selection's top row equals the c
		// value of the table's range. Any other selected row in that table gives false.
		if (result2.g_3) {
			final org.apache.poi.hssf.b.CellRangeAddressBase ref = result2.a;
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
		cmd.redo();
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
		cmd.redo();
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
			final int passwordHash, final ArrayList<org.apache.poi.hssf.b.CellRangeAddress> ranges) 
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
		cmd.redo();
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
		cmd.redo();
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
			final String name, final int passwordHash, final HashBytes hashValue,
			final String algorithmName, final HashBytes saltValue, 
			final long spinCount, final ArrayList<org.apache.poi.hssf.b.CellRangeAddress> ranges)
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
		cmd.redo();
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
		cmd.redo();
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
		cmd.redo();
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
			final int passwordHash, final ArrayList<SheetProtection.RangeHash> suites) 
			throws IOException {
		this.sheetModel.beginUpdate();
		this.saveUndoState();

		final UnlockRangeCommand cmd = new UnlockRangeCommand();
		cmd._excelViewerRef = new WeakReference<>(this.excelViewer);
		cmd._workbook = this.workbook;
		cmd._sheetIndex = iSheet;
		cmd._passwordHash = passwordHash;
		cmd._suites = suites;
		cmd.redo();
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
			this.cellEditor = new CellEditor(this.excelViewer);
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
			if (this.mScrollY < 0) {
				this.mScrollY = 0;
				this.postInvalidate();
			}
		} catch (Throwable e) {

		}
	}

	@Override
	public void scrollTo(final int x, final int y){
		// The old positions are read before super.scrollTo changes them, so updateScrollbar
		// receives both the new and old values.
		final int scrollXOld = this.mScrollX;
		final int scrollYOld = this.mScrollY;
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
			if (this.shapeManager != null) {
				zAdjTarget = this.shapeManager.getSelectedIndex();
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
						if (TableView.this.shapeManager != null) {
							TableView.this.shapeManager.setSelectedIndex(zAdjTarget2);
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

			final TextBoxEditText tbut = this.excelViewer.getTextBox();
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
			this.excelViewer.refreshMenus();
			// With keepMenuState false the menu is reset and the home tab is selected. The
			// appendTextBoxText and onTextBoxEditRequested paths always do this.
			if (!keepMenuState) {
				final TwoRowMenuHelper menubar = this.excelViewer.getTwoRowMenu();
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
			final TextBoxEditText tbut = this.excelViewer.getTextBox();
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
			final TextBoxEditText tbut = this.excelViewer.getTextBox();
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
			final String location2 = this.getSelectedCellText(true);
			this.excelViewer.setEditorText(location2);

			this.notifyCellChanged();
		} catch (Throwable e) {

		}
		// This runs when the body finishes or throws. The early returns inside the try skip it and
		// leave the edit manager as it was.
		this.clipboardLock = null;
	}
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
		SheetProtection pr = null;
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
		cmd.redo();
		this.sheetModel.addCommand(cmd);

		this.saveRedoState();
		this.sheetModel.endUpdate();
	}

	private boolean backTouched = false;

	public final void addTable(boolean doIt, String tableName, String tableStyle, boolean includeHeader, boolean includeTotalRow, boolean stripeRows, boolean stripeColumns) {
		SheetProtection protection = null;

		try {
			if (sheetModel != null) {
				protection = sheetModel.getProtection();
			}

			// When protection.a is false, the sheet options for the active sheet are shown and
			// nothing is changed.
			if (protection != null) {
				if (!protection.a) {
					if (excelViewer != null) {
						int sheetIdx = getActiveSheetIdx();
						excelViewer.showSheetOptions(sheetIdx);
					}

					return;
				}
			}

			try {
				sheetModel.beginUpdate();
				this.saveUndoState();

				int sheetIdx = getActiveSheetIdx();
				org.apache.poi.hssf.b.CellRangeAddress range = new org.apache.poi.hssf.b.CellRangeAddress(this.selection);

				// validate column count
				final int maxColCount = 256;
				int colCount = range.g();
				if (colCount > maxColCount) {
					// Caps the range at 256 columns counted inclusively from range.b. For example,
					// range.b = 10 gives range.d = 10 + 256 - 1 = 265.
					int newLastCol = range.b + maxColCount - 1;
					range.d = newLastCol;
				}

				// the header goes to the row above; make room there if that row has content
				if (includeHeader && !doIt) {
					int promoteRow = range.a - 1;
					int colFrom = range.b;
					int colTo = range.d;
					boolean hasPromoteContent = hasContentInRange(promoteRow, promoteRow, colFrom, colTo);
					if (hasPromoteContent) {
						// extendTableUp moves the selection as a side effect. The command below
						// takes its range from range, not from the selection.
						extendTableUp(range);
						range.b(range.a, range.c, 1);
					}
				}

				// make room for the total row
				if (includeTotalRow) {
					extendTableDown(range);
				}

				AddTableCommand action = new AddTableCommand();
				action._excelViewerRef = new WeakReference<>(this.excelViewer);
				action._workbook = this.workbook;
				action._sheetIndex = sheetIdx;
				// The command ID is read from the workbook's command pointer at the moment the
				// command is built.
				action._commandID = action._workbook.n_3._commandPointer;
				action._cellRange = range;
				action._name = tableName;
				action._styleName = tableStyle;
				action._hasHeaders = includeHeader;
				action._hasTotals = includeTotalRow;
				action._stripeRows = stripeRows;
				action._stripeCols = stripeColumns;

				// The selection moves to the table range only when apply returns true.
				// updateHeaders, complete and addCommand run either way.
				if (action.apply(doIt)) {
					ExcelViewer viewer = action.getExcelViewer();

					if (viewer != null) {
						try {
							TableView tv = viewer.getTableView();

							if (tv != null) {
								tv.setSelection(action._cellRange);
							}
						} catch (Throwable t) {
							ErrorReporter.report(viewer.activity, t, null);
						}
					}
				}

				if (action._hasHeaders) {
					action.updateHeaders();
				}

				action.complete();
				sheetModel.addCommand(action);
				this.saveRedoState();

				sheetModel.endUpdate();
			} catch (Throwable t) {
				// Cancels the update begun above when any step of adding the table throws.
				sheetModel.cancelUpdate();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	// shifts the rows below the range down by one row
	private void extendTableDown(org.apache.poi.hssf.b.CellRangeAddress range) {
		try {
			org.apache.poi.hssf.usermodel.HSSFSheet sheet = sheetModel.getSheet();
			if (sheet == null) {
				return;
			}

			int startRow = range.c;
			int startColumn = range.b;
			int endColumn = range.d;
			int endRow = sheet.g;

			// validation
			if (startRow < 0) {
				return;
			}

			if (range.isFullColumnRange()) {
				return;
			}

			// A negative endColumn or range.isFullRowRange() widens the shift to sheet.n() as the last column.
			if (endColumn < 0 || range.isFullRowRange()) {
				endColumn = sheet.n();
			}

			if (startColumn < 0) {
				startColumn = 0;
			}

			// Nothing lies below startRow, so there is nothing to shift.
			if (endRow <= startRow) {
				return;
			}

			// Rows startCopyRow to endRow are copied, cleared and pasted one row lower. For
			// example, startRow = 5 and endRow = 20 copies rows 6 to 20 and pastes them at 7 to
			// 21. The copy must come before clearCellRange, which empties the source.
			int startCopyRow = startRow + 1;
			selectRange(startCopyRow, startColumn, endRow, endColumn, startCopyRow, startColumn);
			excelViewer.copySelectionToClipboard();
			clearSelectedCells();
			applyDefaultFormat();

			int startPasteRow = startRow + 2;
			selectRange(startPasteRow, startColumn, endRow + 1, endColumn, startPasteRow, startColumn);
			excelViewer.pasteText();
		} catch (Throwable ex) {
		}
	}

	// shifts the rows from the first row of the range down by one row
	private void extendTableUp(org.apache.poi.hssf.b.CellRangeAddress range) {
		try {
			org.apache.poi.hssf.usermodel.HSSFSheet sheet = sheetModel.getSheet();
			if (sheet == null) {
				return;
			}

			int startRow = range.a;
			int endRow = range.c;
			int startColumn = range.b;
			int endColumn = range.d;
			int sheetEndRow = sheet.g;

			// validation
			if (endRow < 0) {
				return;
			}

			if (range.isFullColumnRange()) {
				return;
			}

			if (endColumn < 0 || range.isFullRowRange()) {
				endColumn = sheet.n();
			}

			if (startColumn < 0) {
				startColumn = 0;
			}

			if (startRow < 0) {
				startRow = 0;
			}

			if (sheetEndRow < startRow) {
				return;
			}

			// The block from startRow to sheetEndRow is copied and cleared, then pasted with
			// startRow + 1 as anchor, one row below where the copy began.
			selectRange(startRow, startColumn, sheetEndRow, endColumn, startRow, startColumn);
			excelViewer.copySelectionToClipboard();
			clearSelectedCells();
			applyDefaultFormat();

			int startPasteRow = startRow + 1;
			// Failures in either shift helper are swallowed, and the selection stays wherever the
			// last selectRange left it.
			selectRange(startPasteRow, startColumn, endRow + 1, endColumn, startPasteRow, startColumn);
			excelViewer.pasteText();
		} catch (Throwable ex) {
		}
	}

	public final void setCellText(Context context, String text, int totalRowOption) throws IOException {
		SheetProtection protection = null;
		org.apache.poi.hssf.usermodel.HSSFSheet sheet = null;
		if (sheetModel != null) {
			sheet = sheetModel.getSheet();
			if (sheet != null) {
				protection = sheetModel.getProtection();
			}
		}

		if (protection != null) {
			// When protection.a(sheet, selection) is true, the call returns before any update
			// begins.
			if (protection.a(sheet, this.selection)) {
				return;
			}
		}

		sheetModel.beginUpdate();
		this.saveUndoState();

		DateFormat format = android.text.format.DateFormat.getDateFormat(context);

		int activeRow = this.getActiveCellRow();
		int activeCol = this.getActiveCellCol();
		sheetModel.setCellValue(activeRow, activeCol, text, format);

		if (selection != null) {
			// The total-row command is added only for a single-cell selection. It uses
			// selection.left and selection.top, not the active cell that setText used.
			if (selection.isSingleCell()) {
				ChangeTotalRowCommand action = new ChangeTotalRowCommand();
				int total_sheetIdx = this.getActiveSheetIdx();
				action.init(this.getExcel(), total_sheetIdx, this.selection.left, this.selection.top, totalRowOption);
				sheetModel.addCommand(action);
			}
		}

		this.saveRedoState();

		sheetModel.endUpdate();
		this.refreshView();

		// editing2 suppresses the validation dialog for one call only and is reset here.
		if (!this.editing2) {
			this.showValidationDialog(activeRow, activeCol);
		} else {
			this.editing2 = false;
		}

	}

	public final void removeTable(String tableName) {
		try {
			SheetProtection protection = null;
			if (sheetModel != null) {
				protection = sheetModel.getProtection();
			}

			if (protection != null) {
				// When protection.a is false, the sheet options are shown and the table is kept.
				if (!protection.a) {
					if (excelViewer != null) {
						int sheetIdx = getActiveSheetIdx();
						excelViewer.showSheetOptions(sheetIdx);
					}

					return;
				}
			}

			try {
				sheetModel.beginUpdate();
				this.saveUndoState();

				int sheetIdx = getActiveSheetIdx();

				RemoveTableCommand action = new RemoveTableCommand();
				action.init(this.excelViewer, this.workbook, sheetIdx, tableName);
				sheetModel.addCommand(action);
				this.saveRedoState();

				sheetModel.endUpdate();
			} catch (Throwable t) {
				t.printStackTrace();
				sheetModel.cancelUpdate();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * Returns true at the first cell whose toString is non-empty. Missing rows and cells, and null
	 * or empty text, count as empty. firstRow > lastRow yields false.
	 */
	private boolean hasContentInRange(int firstRow, int lastRow, int firstCol, int lastCol) {
		// scan range content
		for (int r = firstRow; r <= lastRow; r++) {
			HSSFRow row = sheetModel.getRow(r);
			if (row == null) {
				continue;
			}

			for (int c = firstCol; c <= lastCol; c++) {
				org.apache.poi.hssf.usermodel.HSSFCell cell = row.b(c);
				if (cell == null) {
					continue;
				}

				String text = cell.toString();
				if (text == null) {
					continue;
				}

				if (text.length() <= 0) {
					continue;
				}

				return true;
			}
		}

		return false;
	}

	public final void editTable(String tableName, String newName, String tableStyle, boolean includeHeader, boolean includeTotalRow, boolean stripeRows, boolean stripeColumns) {
		try {
			SheetProtection protection = null;
			if (sheetModel != null) {
				protection = sheetModel.getProtection();
			}

			if (protection != null) {
				if (!protection.a) {
					if (excelViewer != null) {
						int sheetIdx = getActiveSheetIdx();
						excelViewer.showSheetOptions(sheetIdx);
					}

					return;
				}
			}

			// old name
			if (tableName == null) {
				return;
			}

			try {
				if (workbook == null) {
					return;
				}

				WorkbookTables registry = workbook.G;
				if (registry == null) {
					return;
				}

				// The table is looked up by its old name. An unknown name returns before any
				// update begins, so no undo state is saved.
				final Table info = registry.a(tableName);
				if (info == null) {
					return;
				}

				sheetModel.beginUpdate();
				this.saveUndoState();

				org.apache.poi.hssf.b.CellRangeAddress range = new org.apache.poi.hssf.b.CellRangeAddress(this.selection);
				int sheetIdx = getActiveSheetIdx();

				org.apache.poi.hssf.b.CellRangeAddress tableRange = new org.apache.poi.hssf.b.CellRangeAddress(info.a);

				// the header goes to the row above; make room there if that row has content
				if (includeHeader && !info.f_3) {
					int promoteRow = tableRange.a - 1;
					int colFrom = tableRange.b;
					int colTo = tableRange.d;
					boolean hasPromoteContent = hasContentInRange(promoteRow, promoteRow, colFrom, colTo);
					if (hasPromoteContent) {
						extendTableUp(tableRange);
						tableRange.b(tableRange.a, tableRange.c, 1);
					}

					// With includeHeader set and info.f_3 clear, tableRange.a drops by one. For
					// example, 4 becomes 3.
					tableRange.a--;

					// extendTableUp and extendTableDown change the selection. range was captured
					// before them, so the user's selection is put back when it differs.
					boolean same = range.d(new org.apache.poi.hssf.b.CellRangeAddress(this.selection));
					if (!same) {
						int topRow = range.a;
						int startColumn = range.b;
						int bottomRow = range.c;
						int endColumn = range.d;

						this.selectRange(topRow, startColumn, bottomRow, endColumn, topRow, startColumn);
					}
				} else if (!includeHeader && info.f_3) {
					// With includeHeader clear and info.f_3 set, tableRange.a rises by one. For
					// example, 4 becomes 5.
					tableRange.a++;
				}

				// make room for the total row
				if (includeTotalRow) {
					// Rows below are shifted only when info.g_3 is clear. Otherwise the range is
					// passed on unchanged.
					if (!info.g_3) {
						extendTableDown(tableRange);

						boolean same = range.d(new org.apache.poi.hssf.b.CellRangeAddress(this.selection));
						if (!same) {
							int topRow = range.a;
							int startColumn = range.b;
							int bottomRow = range.c;
							int endColumn = range.d;

							this.selectRange(topRow, startColumn, bottomRow, endColumn, topRow, startColumn);
						}
					}
				}

				EditTableCommand action = new EditTableCommand();
				action.init(this.excelViewer, this.workbook, sheetIdx, tableName, newName, tableStyle, tableRange, includeHeader, includeTotalRow, stripeRows, stripeColumns);
				sheetModel.addCommand(action);

				this.saveRedoState();

				sheetModel.endUpdate();
			} catch (Throwable t) {
				t.printStackTrace();
				sheetModel.cancelUpdate();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	private void updateTableRange(Table info, int startColumn, int startRow, int endColumn, int endRow) {
		if (info == null) {
			return;
		}

		try {
			int sheetIdx = getActiveSheetIdx();

			// The constructor takes startRow, endRow, startColumn, endColumn. That is not the
			// order of this method's own parameters (startColumn, startRow, endColumn, endRow).
			org.apache.poi.hssf.b.CellRangeAddress tableRange = new org.apache.poi.hssf.b.CellRangeAddress(startRow, endRow, startColumn, endColumn);
			String tableName = info.b;
			String tableStyle = info.d.name;
			boolean includeHeader = info.f_3;
			boolean includeTotalRow = info.g_3;
			boolean stripeRows = info.j_3;
			boolean stripeColumns = info.k;

			try {
				sheetModel.beginUpdate();
				this.saveUndoState();

				EditTableCommand action = new EditTableCommand();
				// Name, style and flags are copied from info, and tableName is passed as both the
				// old and new name, so only the range changes. Each call is its own undo step.
				action.init(this.excelViewer, this.workbook, sheetIdx, tableName, tableName, tableStyle, tableRange, includeHeader, includeTotalRow, stripeRows, stripeColumns);
				sheetModel.addCommand(action);

				this.saveRedoState();

				sheetModel.endUpdate();
			} catch (Throwable t) {
				sheetModel.cancelUpdate();
			}
		} catch (Throwable t) {
		}
	}

	// grows a table when the cell lies just right of it or just below it
	private boolean expandTableAt(int rowIdx, int colIdx) {
		if (workbook == null) {
			return false;
		}

		try {
			WorkbookTables registry = workbook.G;
			if (registry == null) {
				return false;
			}

			org.apache.poi.hssf.usermodel.HSSFSheet sheet = getActiveSheet();
			if (sheet == null) {
				return false;
			}

			int tableCount = sheet.v();
			for (int t_index = 0; t_index < tableCount; t_index++) {
				int infoIdx = sheet.m(t_index);

				if (infoIdx < 0) {
					continue;
				}

				Table info = registry.a(infoIdx);
				if (info == null) {
					continue;
				}

				org.apache.poi.hssf.b.CellRangeAddress range = info.a;
				if (range == null) {
					continue;
				}

				int startColumn = range.b;
				int topRow = range.a;
				int bottomRow = range.c;
				int endColumn = range.d;

				// Widening checks column colIdx over rows topRow to bottomRow with sheet.b and
				// goes ahead only when that returns a negative value. colIdx becomes the new last
				// column.
				if (range.isInRange(rowIdx, colIdx - 1)) {
					// widen to the right
					int maxRow = bottomRow;
					int index = sheet.b(colIdx, topRow, colIdx, maxRow);

					if (index < 0) {
						this.updateTableRange(info, startColumn, topRow, colIdx, bottomRow);
						// Returns at the first table that changes, so at most one table grows per
						// call.
						return true;
					}
				} else if (!info.g_3 && range.isInRange(rowIdx - 1, colIdx)) {
					// extend downwards
					int newTopRow = rowIdx;
					int newBottomRow = rowIdx;

					int maxCol = endColumn;
					int index = sheet.b(startColumn, newTopRow, maxCol, newBottomRow);

					if (index < 0) {
						this.updateTableRange(info, startColumn, topRow, endColumn, rowIdx);
						return true;
					}
				}
			}

			return false;
		} catch (Throwable t) {
		}

		return false;
	}

	// grows a table when the range borders on its right side or its bottom
	private boolean expandTableRange(int startRow, int startColumn, int endRow, int endColumn) {
		if (workbook == null) {
			return false;
		}

		try {
			WorkbookTables registry = workbook.G;
			if (registry == null) {
				return false;
			}

			org.apache.poi.hssf.usermodel.HSSFSheet sheet = getActiveSheet();
			if (sheet == null) {
				return false;
			}

			int tableCount = sheet.v();
			for (int t_index = 0; t_index < tableCount; t_index++) {
				int infoIdx = sheet.m(t_index);

				if (infoIdx < 0) {
					continue;
				}

				Table info = registry.a(infoIdx);
				if (info == null) {
					continue;
				}

				org.apache.poi.hssf.b.CellRangeAddressBase range = info.a;
				if (range == null) {
					continue;
				}

				int tableLeft = range.b;
				int tableTop = range.a;
				int tableRight = range.d;
				int tableBottom = range.c;

				// Widening needs the rows to lie within the table's rows and startColumn to be
				// between tableLeft and tableRight + 1. For example, a table over columns 2 to 5
				// and rows 1 to 10, with a range over columns 6 to 8 and rows 3 to 4, checks
				// columns 6 to 8 across rows 1 to 10. If sheet.b is negative, the table grows to
				// columns 2 to 8.
				if (tableTop <= startRow && endRow <= tableBottom && tableLeft <= startColumn) {
					int nextColumn = tableRight + 1;
					if (startColumn <= nextColumn) {
						// widen to the right
						int index = sheet.b(nextColumn, tableTop, endColumn, tableBottom);

						if (index < 0) {
							this.updateTableRange(info, tableLeft, tableTop, endColumn, tableBottom);
							return true;
						}
						// When the widening check fails, continue skips the downward test for this
						// table.
						continue;
					}
				}

				// Downward growth needs startRow between tableTop and tableBottom + 1, the columns
				// inside tableLeft to tableRight, and info.g_3 clear. Columns stay as they are and
				// endRow becomes the last row.
				int nextRow = tableBottom + 1;
				if (!info.g_3 && tableTop <= startRow && startRow <= nextRow && tableLeft <= startColumn && endColumn <= tableRight
						&& sheet.b(tableLeft, nextRow, tableRight, endRow) < 0) {
					// extend downwards
					this.updateTableRange(info, tableLeft, tableTop, tableRight, endRow);
					return true;
				}
			}

			return false;
		} catch (Throwable t) {
		}

		return false;
	}

	private void notifyRefresh() {
		if (this.excelViewer != null) {
			ViewCallbacks notifyTarget = this.errorListener;
			if (notifyTarget != null) {
				notifyTarget.onRefresh();
			}
		}
	}

	public void setFontsManager(ExcelFontsManager value) {
		this.fontsManager = value;
	}

	public final void autoFillSelection(boolean doVertical) {
		if (excelViewer == null) {
			return;
		}

		if (sheetModel == null) {
			return;
		}

		if (this.selection == null) {
			return;
		}

		int fillStartRow = selection.top;
		if (fillStartRow < 0) {
			return;
		}

		int fillStartCol = selection.left;
		if (fillStartCol < 0) {
			return;
		}

		int fillEndRow = selection.bottom;
		if (fillEndRow < fillStartRow) {
			return;
		}

		int fillEndCol = selection.right;
		if (fillEndCol < fillStartCol) {
			return;
		}

		// validation
		if (doVertical) {
			// A one-row selection in row 0 has no row above to fill from, so it is rejected. The
			// horizontal case does the same for column 0.
			if (fillStartRow == 0 && fillEndRow == 0) {
				return;
			}
		} else {
			if ((fillStartCol == 0) && (fillEndCol == 0)) {
				return;
			}
		}

		try {
			// Whole rows or whole columns are never filled.
			if (this.selection.isEntireRows()) {
				return;
			}

			if (this.selection.isEntireColumns()) {
				return;
			}

			org.apache.poi.hssf.usermodel.HSSFSheet sheet = this.getActiveSheet();

			// Merged cells stop the fill with a message and no change.
			if (TableOverlay.hasMergedCells(sheet, this.selection)) {
				Toast.makeText(this.excelViewer.activity, R.string.sortmerge, Toast.LENGTH_LONG).show();
				return;
			}

			Selection sourceRange = new Selection();
			Selection targetRange = new Selection();

			if (doVertical) {   // vertical
				// A one-row selection takes the row above as source and fills into the selection,
				// while a taller one fills from its own first row. Rows 4 to 4 give source 3 and
				// target 3 to 4; rows 4 to 9 give source 4 and target 4 to 9.
				int srcRow = (fillStartRow == fillEndRow) ? fillStartRow - 1 : fillStartRow;
				int dstRow = srcRow;

				sourceRange.setRange(srcRow, fillStartCol, srcRow, fillEndCol, dstRow, fillStartCol);
				targetRange.setRange(dstRow, fillStartCol, fillEndRow, fillEndCol, dstRow, fillStartCol);
			} else {    // horizontal
				int srcCol = (fillStartCol == fillEndCol) ? fillStartCol - 1 : fillStartCol;
				int dstCol = srcCol;

				sourceRange.setRange(fillStartRow, srcCol, fillEndRow, srcCol, fillStartRow, dstCol);
				targetRange.setRange(fillStartRow, dstCol, fillEndRow, fillEndCol, fillStartRow, dstCol);
			}

			SheetProtection protection = null;
			if (sheetModel != null) {
				protection = sheetModel.getProtection();
			}

			// The source is checked before the target. Whichever is blocked goes to
			// postSheetSelectionAction and nothing is filled.
			if (protection != null) {
				if (protection.a(sheet, sourceRange)) {
					this.excelViewer.postSheetSelectionAction(sheet, sourceRange);
					return;
				}

				if (protection.a(sheet, targetRange)) {
					this.excelViewer.postSheetSelectionAction(sheet, targetRange);
					return;
				}
			}

			AutoFillCommand action = new AutoFillCommand();
			action._autoFill.setMode(3);
			action.init(this.excelViewer, sheet, sourceRange, targetRange);

			// The update starts only after the command is built, so a failure in init leaves
			// nothing open.
			sheetModel.beginUpdate();
			this.saveUndoState();

			sheetModel.addCommand(action);
			this.saveRedoState();
			sheetModel.endUpdate();

		} catch (Throwable t) {
		}
	}

	public final boolean pasteClipboard(Context context, ClipboardReader clipboard) {

		if (this.selection == null) {
			return false;
		}

		if (sheetModel == null) {
			return false;
		}

		if (context == null) {
			return false;
		}

		if (clipboard == null) {
			return false;
		}

		// validate selection
		if (!this.selection.isSingleCell()) {
			// Only a single-cell selection is accepted. A larger selection throws before the
			// clipboard is opened, while null arguments just return false.
			throw new SelectionNotCompatibleForPaste();
		}

		boolean success = false;
		try {
			clipboard.open();
			sheetModel.beginUpdate();
			this.saveUndoState();

			// paste content
			FormattedText text = ClipboardBridge.readFormattedText(this.workbook, clipboard);
			if (text != null) {
				if (text.length() > 0) {
					DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
					sheetModel.pasteText(text, this.selection.top, this.selection.left, dateFormat);
					success = true;
				}
			}

			// paste graphics
			boolean pasted = ClipboardBridge.pasteGraphics(this.excelViewer, clipboard);
			if (pasted) {
				success = true;
			}

			// Nothing was pasted, so the update is dropped. The finally block still closes the
			// clipboard.
			if (!success) {
				sheetModel.cancelUpdate();
				return false;
			}

			this.saveRedoState();
			sheetModel.endUpdate();

			// This runs after endUpdate, so any table growth is recorded by updateTableRange as a
			// separate undo step from the paste.
			expandTableAt(this.selection.top, this.selection.left);
		} catch (Throwable t) {
			// The update is cancelled and the failure rethrown wrapped. refreshView and
			// notifyCellChanged run only after a successful paste.
			sheetModel.cancelUpdate();
			throw new RuntimeException(t);
		} finally {
			clipboard.close();
		}

		this.refreshView();
		this.notifyCellChanged();

		return true;
	}

	private ClipData copyToClipboard() {
		// While clipboardLock is set, nothing is copied and null is returned.
		if (this.clipboardLock != null) {
			return null;
		}

		boolean fileCopied = false;

		ClipData clipData = null;
		try {
			String plainText = null;
			FormattedText formattedText = null;
			String resourceType = null;

			// With dragState set, the cell text is copied. Otherwise only a PictureShape is
			// copied, as its image file plus empty text with its own resource type.
			if (dragState != null) {
				formattedText = this.getCopyText();
				resourceType = "a";
			} else {
				DrawingObject object = this.getActiveShape();
				if (!(object instanceof PictureShape)) {
					return null;
				}

				fileCopied = copyShapeFile((PictureShape) object);

				formattedText = FormattedTextBuilder.create(this.workbook, "");
				resourceType = "\ue005";
			}

			if (formattedText == null) {
				return null;
			}

			plainText = formattedText.getPlainText();
			if (plainText == null) {
				return null;
			}

			// A failed export is ignored, and the ClipData is still built from plainText.
			try {
				ClipboardBridge.exportSelectionToClipboard(excelViewer, SharedClipboard.getInstance(), formattedText);
			} catch (Throwable t2) {
			}

			clipData = ClipboardUtils.createClipData(plainText, resourceType, true, "application/ms_office_sheets", fileCopied);
		} catch (Throwable ex) {
		}

		// clipData is still null here when the block above threw.
		if (excelViewer == null) {
			return clipData;
		}

		FileOpenActivity activity = excelViewer.activity;
		if (activity == null) {
			return clipData;
		}

		// Early returns above skip this block, but a thrown failure above does not. end runs in
		// finally so the session closes even if the copy or clear throws.
		try {
			clipboard clipboard = new clipboard(activity);
			try {
				clipboard.open();

				if (this.dragState != null) {
					this.copyToClipboard(clipboard);
				} else {
					clipboard.clear();
				}
			} finally {
				clipboard.close();
			}
		} catch (Throwable ex) {
		}

		return clipData;
	}

	private boolean copyShapeFile(PictureShape shape) {
		// Returns true only when the image file was opened and passed to copyImage.
		// try-with-resources closes the stream.
		if (UiUtils.reportIf(shape == null)) {
			return false;
		}

		if (excelViewer == null) {
			return false;
		}

		ImageStore.ImageKey key = shape.getImageKey();
		if (key == null) {
			return false;
		}

		HSSFWorkbook workbook = excelViewer.workbook;
		if (workbook == null) {
			return false;
		}

		ImageStore store = workbook.z;
		if (store == null) {
			return false;
		}

		File file = store.getFile(key);
		if (file == null) {
			return false;
		}

		try (InputStream srcStream = new FileInputStream(file)) {
			ClipboardUtils.copyImage(srcStream, key.getName());
		} catch (Throwable ex) {
			UiUtils.logException(ex);
			return false;
		}

		return true;
	}

	private Counter					cellHelper2						= new Counter();

	private boolean					isDragging2						= false;

	private boolean					bTouchEdit2						= false;

	protected HSSFWorkbook					workbook2						= null;

	public int						activeSheetIndex2				= 0;

	public boolean					removePending					= false;

	/**
	 * Reads the stored sheet clipboard and restores its content.
	 * 
	 * @return success flag
	 */
	private boolean restoreFromFile() {

		if (excelViewer == null) return false;
		final FileOpenActivity activity = excelViewer.activity;
		if (activity == null) return false;

		// The clipboard is closed in finally whether or not restoring succeeds. Any failure gives
		// false.
		clipboard storedClipboard = null;
		try {

			storedClipboard = new clipboard(activity);
			storedClipboard.open();
			return pasteFromClipboard(storedClipboard);

		} catch (final Throwable e) {
		} finally {

			try {
				if (storedClipboard != null) storedClipboard.close();
			} catch (final Throwable e) {
			}

		}

		return false;
	}

	/**
	 * Starts drag-and-drop operation.
	 * 
	 * @param iconId icon shown in the drag shadow
	 * @return success flag
	 */
	public final boolean beginDrag(int iconId) {

		if (excelViewer == null) return false;

		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;
			// startDragAndDrop and updateDragShadow exist only from API 24, so older devices get
			// no drag support.
			if (Build.VERSION.SDK_INT < 24) return false;

			final FileOpenActivity activity = excelViewer.activity;
			if (activity == null) return false;

			ClipData data = copyToClipboard();
			if (data == null) return false;

			final TableDragShadow shadow = new TableDragShadow(this);
			shadow.setIcon(iconId);

			// Global flags let the drag leave this app, and receivers may read content URIs in the
			// clip.
			final int flags = View.DRAG_FLAG_GLOBAL | View.DRAG_FLAG_GLOBAL_URI_READ;

			boolean success = startDragAndDrop(data, shadow, "", flags);
			if (success) {

				// The session is created only after the platform accepted the drag. The source
				// sheet name lets the drop and location handlers recognise a drop back onto the
				// same sheet.
				dragSession = new DragSession(scaleFactor);
				final String sheetName = getActiveSheetName();
				dragSession.sourceSheetName = sheetName;

			}
			if (success) {
				Object o = this.getActiveShape();
				if (o != null) {
					Toast.makeText(activity, R.string.dnd_sel_hint, Toast.LENGTH_SHORT).show();
				}
			}

			return success;

		} catch (final Throwable e) {
		}

		return false;
	}

	/**
	 * Handles {@link DragEvent#ACTION_DRAG_STARTED}.
	 */
	private boolean onDragStarted(DragEvent event) {
		if (excelViewer == null) return false;
		if (event == null) return false;
		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;

			// Only clip descriptions the Excel clipboard supports are accepted; see the note on
			// ACTION_DRAG_STARTED.
			if (!clipboard.isSupported(ClipboardUtils.getDescription(event))) return false;

			// hide inline text
			excelViewer.hideInlineCellText();

			// Drags started elsewhere arrive without a session, so one is created here for them.
			if (dragSession == null) dragSession = new DragSession(scaleFactor);
			dragSession.setAction(DragEvent.ACTION_DRAG_STARTED);

			return true;

		} catch (final Throwable e) {
		}

		return false;

	}

	private boolean onDragMoved(DragEvent event) {
		if (excelViewer == null) return false;
		if (event == null) return false;
		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;

			// update position
			if (dragSession == null) return false;
			dragSession.setAction(DragEvent.ACTION_DRAG_LOCATION);

			// current sheet name
			final String sheetName = getActiveSheetName();

			// Over the source sheet the selection does not follow the pointer.
			if (dragSession.isSameSheet(sheetName)) return true;

			// current view position
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			final int dx1 = getLastHeadingColumnWidth();
			final int dy1 = getLastHeadingRowHeight();
			// Event coordinates include the heading strips, so their width and height are
			// subtracted before mapping to a cell.
			final int column = getColumnIndexAtViewX(x - dx1);
			final int row = getRowIndexAtViewY(y - dy1);

			// update location
			final DrawingManager dr = this.shapeManager;
			if (dr != null) dr.clearSelection();
			excelViewer.hideInlineCellText();
			updateTouchSelection();
			selectCell(row, column);
			notifyRefresh();

			excelViewer.refreshLayout();

			return true;

		} catch (final Throwable e) {
		}

		return false;
	}

	private boolean onDropped(DragEvent event) {
		if (excelViewer == null) return false;
		if (event == null) return false;

		final FileOpenActivity activity = excelViewer.activity;
		if (activity == null) return false;

		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;
			if (dragSession == null) return false;
			dragSession.setAction(DragEvent.ACTION_DROP);

			// a drop on the source sheet is not pasted
			final String sheetName = getActiveSheetName();
			// A drop onto the source sheet pastes nothing and ends the session.
			if (dragSession.isSameSheet(sheetName)) {
				dragSession = null;
				return false;
			}

			// The session is cleared before any paste, so every path below ends it.
			dragSession = null;

			final ClipData clipData = event.getClipData();
			if (clipData == null) return false;

			final HSSFSheet activeSheet;
			final SheetProtection range;
			if (sheetModel != null) {

				activeSheet = sheetModel.getSheet();
				if (activeSheet != null) {

					range = sheetModel.getProtection();

				} else range = null;

			} else {

				activeSheet = null;
				range = null;

			}

			// When this check holds, the selection is handed to the viewer and nothing is pasted.
			if (range != null && range.a(activeSheet, selection)) {

				excelViewer.postSheetSelectionAction(activeSheet, selection);

				return false;
			}

			// The order of attempts is: the drop handler, then the stored sheet file, then the
			// system clipboard, then plain text.
			if (ClipboardUtils.handleDrop(event, getExcel().getActivity(),
					new DropListener(this))) {

				return true;

			}

			final boolean bSheets = ClipboardUtils.hasMimeType(clipData, "application/ms_office_sheets");
			if (bSheets) {

				// If restoring from the file fails, the clipboard paste below is still tried.
				if (restoreFromFile()) return true;
			}

			// For sheet and intermodule types, plain text is never tried, even when the clipboard
			// paste fails.
			if (bSheets || ClipboardUtils.hasMimeType(clipData, "application/ms_office_intermodule")) {

				if (pasteClipboard(activity, SharedClipboard.getInstance())) return true;
				return false;
			}

			// paste plain text
			final CharSequence text = ClipboardUtils.getText(clipData);
			if (text == null) return false;

			final FormattedText formattedText = FormattedTextBuilder.fromText(workbook2, text);
			if (formattedText != null) {

				pasteText(activity, formattedText);

				return true;
			}

		} catch (final Throwable e) {

			ErrorReporter.report(activity, e, null);
		}

		return false;
	}

	private boolean onDragEnded(DragEvent event) {
		if (excelViewer == null) return false;
		if (event == null) return false;
		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;
			// Ending with no session still counts as handled.
			if (dragSession == null) return true;
			dragSession.setAction(DragEvent.ACTION_DRAG_ENDED);

			dragSession = null;

			return true;
		} catch (final Throwable e) {
		}
		return false;

	}

	private boolean onDragEntered(DragEvent event) {
		if (excelViewer == null) return false;
		if (event == null) return false;
		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;
			if (dragSession == null) return false;
			dragSession.setAction(DragEvent.ACTION_DRAG_ENTERED);

			// With no source sheet but local state present, the shadow is left unchanged.
			if (dragSession.sourceSheetName == null && event.getLocalState() != null) return true;

			if (Build.VERSION.SDK_INT < 24) return true;

			final TableDragShadow shadow = new TableDragShadow(this);

			// same sheet moves, another sheet copies
			final String sheetName = getActiveSheetName();

			// Dropping onto the same sheet moves the range; dropping onto another sheet copies it.
			if (dragSession.isSameSheet(sheetName)) shadow.setIcon(R.drawable.dnd_move);
			else shadow.setIcon(R.drawable.dnd_copy);
			updateDragShadow(shadow);

			return true;

		} catch (final Throwable e) {
		}

		return false;
	}

	private boolean onDragExited(DragEvent event) {
		if (excelViewer == null) return false;
		if (event == null) return false;
		try {

			if (excelViewer.embeddedMode) return false;
			if (ExcelFlags.limitedMode) return false;
			if (dragSession == null) return false;
			dragSession.setAction(DragEvent.ACTION_DRAG_EXITED);

			if (dragSession.sourceSheetName == null && event.getLocalState() != null) return true;

			if (Build.VERSION.SDK_INT < 24) return true;

			final TableDragShadow shadow = new TableDragShadow(this);

			// After leaving this view, the shadow always shows the copy icon.
			shadow.setIcon(R.drawable.dnd_copy);
			updateDragShadow(shadow);

			return true;
		} catch (final Throwable e) {
		}
		return false;
	}

	@Override
	public boolean onDragEvent(DragEvent event) {
		if (event == null) return false;
		// While the text box edit manager is set, every drag event is refused.
		if (clipboardLock != null) return false;

		// Actions not listed below keep processed true, so they still invalidate the view and are
		// reported as handled. An exception returns whatever value was set before it.
		boolean processed = true;
		try {

			// Returning false for ACTION_DRAG_STARTED tells the platform this view wants no
			// further events for this drag.
			switch (event.getAction()) {

				case DragEvent.ACTION_DRAG_STARTED:
					processed = onDragStarted(event);
					break;

				case DragEvent.ACTION_DRAG_LOCATION:
					processed = onDragMoved(event);
					break;

				case DragEvent.ACTION_DROP:
					processed = onDropped(event);
					break;

				case DragEvent.ACTION_DRAG_ENDED:
					processed = onDragEnded(event);
					break;

				case DragEvent.ACTION_DRAG_ENTERED:
					processed = onDragEntered(event);
					break;

				case DragEvent.ACTION_DRAG_EXITED:
					processed = onDragExited(event);
					break;

				default:
					break;

			}

			if (processed) postInvalidate();

		} catch (final Throwable e) {
		}

		return processed;
	}

	public Rect getRangeMoverBounds() {
		if (dragState == null) return null;
		return dragState.bounds;
	}

	/**
	 * Used to check whether a drag stays on the same sheet.
	 * 
	 * @return current sheet name
	 */
	public String getActiveSheetName() {

		if (sheetModel == null) return null;
		if (this.workbook == null) return null;

		final HSSFSheet sheet = sheetModel.getSheet();
		if (sheet == null) return null;

		final HSSFWorkbook workbook = this.workbook;
		final int index = workbook.a(sheet);
		// A negative index gives null, so a sheet name is available only for a sheet inside
		// the workbook.
		if (index < 0) return null;

		return workbook.c(index);

	}

	/**
	 * Obtains text to use in clipboard.
	 * 
	 * @return copy text or <code>null</code>
	 */
	public String getSelectionText() {

		try {

			final FormattedText formattedText = getCopyText();
			if (formattedText == null) return null;

			final String sText = formattedText.getPlainText();
			if (sText == null) return null;

			// Surrounding whitespace is removed from the copied text.
			return String.valueOf(sText)
					.trim();

		} catch (final Throwable e) {
		}

		return null;
	}

	public GridPainter getTableTheme() {

		return gridPainter;
	}

	public DeviceScrollController getDeviceScrollController() {

		// Both controllers are created lazily on first use and then reused.
		if (deviceScroll == null) deviceScroll = new DeviceScrollController(this);
		return deviceScroll;
	}

	public ScrollbarController getScrollbarController() {

		if (pictureHelper == null) pictureHelper = new ScrollbarController(this);
		return pictureHelper;

	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();

		try {

			// Attach here is paired with detach in onDetachedFromWindow. Failures in either are
			// ignored.
			getScrollbarController().attach();

		} catch (final Throwable e) {
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		try {

			getScrollbarController().detach();

		} catch (final Throwable e) {
		}

	}

	private void updateScrollbar(int left, int top, int right, int bottom) {
		try {

			final ScrollbarController helper = getScrollbarController();
			helper.update(left, top, right, bottom);

		} catch (final Throwable t) {
		}
	}

	static void reportError(TableView view, Throwable error) {
		// Without a listener the error is dropped.
		if (view.errorListener != null) view.errorListener.onError(error);
	}

	/**
	 * Ends a running cell edit and moves the focus to the table or, with
	 * <code>focusEditor</code>, to the cell editor, which then gets the cell's text.
	 */
	static void applyCellChoice(TableView view, boolean focusEditor, int row, int column) {

		final ExcelViewer excelViewer = view.getExcel();
		if (excelViewer == null) return;

		// The text is read before the running edit is finished and the model reloaded. That
		// earlier text is what the editor receives.
		final String cellText = view.getCellText(row, column, false, true, true);
		try {

			if (excelViewer.workbook != null && excelViewer.workbook.v != null && excelViewer.workbook.v.f) {

				excelViewer.workbook.y();

				TableView tableView = excelViewer.getTableView();

				try {
					// A reload failure is ignored so the view is still refreshed and focus is
					// still moved.
					if (tableView.sheetModel != null) tableView.sheetModel.refresh();
				} catch (Throwable e) {
				}

				tableView.refreshView();
				if (!focusEditor) tableView.requestFocus();
				else excelViewer.getCellText()
						.requestFocus();
				tableView.notifyCellChanged();

			}

		} catch (final Throwable t) {

			ErrorReporter.report(excelViewer.activity, t, null);
		}
		// The editor receives the text even when no edit was active.
		if (focusEditor) excelViewer.onFlagChanged(cellText, true);
		view.postInvalidate();

	}

	@Override
	public final void onHostChanged(ScrollBarHost host) {}

	@Override
	public boolean onDoubleTapEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	protected static final class RangeMover {

		protected int		offsetX			= 0;

		protected int		offsetY			= 0;

		/** Where the drag started (the touch point when the block was picked up). */
		protected int		originX			= 0;

		protected int		originY			= 0;

		protected int		anchorX			= 0;

		protected int		anchorY			= 0;

		protected int		startX			= 0;

		protected int		startY			= 0;

		protected int		endX			= 0;

		protected int		endY			= 0;

		protected int		deltaX			= 0;

		protected int		deltaY			= 0;

		protected int		positionX		= 0;

		protected int		positionY		= 0;

		protected int		width			= 0;

		protected int		height			= 0;

		protected Rect		bounds			= new Rect();

		protected Paint		paint			= new Paint();

		protected Selection	selection		= null;

		protected int		pendingIndex	= -1;

		protected TableSheet		model			= null;

		public final void applySelection(final clipboard clip, Selection selection) {
			if (selection == null) return;

			try {

				// The selection is written between beginWrite and commitWrite. Exceptions are ignored.
				clip.beginWrite();
				HSSFWorkbook workbook = clip.getWorkbook();
				model.copyToWorkbook(workbook, selection);
				clip.commitWrite();

				clip.close();

			} catch (final Throwable e) {
			}
		}

		/**
		 * Moves the bounds so that the grab offset stays under the given point.
		 */
		public final void moveTo(int x, int y) {

			// The size is kept, and the grab offset stays under the point. For example, offset
			// (5,3) moved to (100,50) gives left 95 and top 47.
			positionX = x;
			positionY = y;

			final int w = bounds.width();
			final int h = bounds.height();

			bounds.left = x - offsetX;
			bounds.top = y - offsetY;
			bounds.right = bounds.left + w;
			bounds.bottom = bounds.top + h;

		}

	}

	/**
	 * Saved view state: sheet, selection, scroll and zoom.
	 * 
	 */
	public static class TableViewState implements SyncCommand, java.io.Serializable {

		/**
		 * Changing this value makes previously serialized states unreadable through Java
		 * serialization.
		 */
		private static final long	serialVersionUID	= -1420848008334426580L;

		public Selection			_selection;

		public int					_sheetIdx;

		public int					_scrollX			= 0;

		public int					_scrollY			= 0;

		public int					_fr_scrollX			= 0;

		public int					_fr_scrollY			= 0;

		/**
		 * The default zoom matches the reset value in resetState.
		 */
		public int					_zoom				= 75;

		public TableViewState() {}

		public TableViewState(TableViewState sourceState) {

			if (sourceState == null) return;

			if (sourceState._selection != null) this._selection = sourceState._selection.copy();
			this._sheetIdx = sourceState._sheetIdx;
			this._scrollX = sourceState._scrollX;
			this._scrollY = sourceState._scrollY;
			this._fr_scrollX = sourceState._fr_scrollX;
			this._fr_scrollY = sourceState._fr_scrollY;
			this._zoom = sourceState._zoom;
		}

		@Override
		public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile source) {

			try {

				// check magic stamp
				final int stamp = source.readInt();
				// The stamp must equal the value that save writes first. Any other value, or any
				// read error below, resets the state to sheet 0, cell (0,0), no scroll and zoom 75
				// rather than keeping partly read fields.
				if (stamp != 1048577) {

					resetState();
					return;
				}

				// Reading order mirrors save: sheet index, the selection's top, bottom, left,
				// right, selCol, selRow, two flags, then four scroll values and zoom.
				this._sheetIdx = source.readInt();
				_selection = new Selection();
				_selection.top = source.readInt();
				_selection.bottom = source.readInt();
				_selection.left = source.readInt();
				_selection.right = source.readInt();
				_selection.selCol = source.readInt();
				_selection.selRow = source.readInt();
				_selection.bColSelected = source.readBoolean();
				_selection.bRowSelected = source.readBoolean();
				this._scrollX = source.readInt();
				this._scrollY = source.readInt();
				this._fr_scrollX = source.readInt();
				this._fr_scrollY = source.readInt();
				this._zoom = source.readInt();

			} catch (final Throwable e) {

				resetState();
			}
		}

		public final boolean restoreFromBundle(Bundle b) {

			try {

				// Bundle.getInt and getBoolean return 0 or false for a missing key, so a partial
				// bundle still returns true with zeroed fields. Only a null bundle or another
				// exception gives false.
				this._sheetIdx = b.getInt("2_TableViewState._sheetIdx");
				_selection = new Selection();
				_selection.top = b.getInt("3_TableViewState._selection.top");
				_selection.bottom = b.getInt("4_TableViewState._selection.bottom");
				_selection.left = b.getInt("5_TableViewState._selection.left");
				_selection.right = b.getInt("6_TableViewState._selection.right");
				_selection.selCol = b.getInt("7_TableViewState._selection.selCol");
				_selection.selRow = b.getInt("8_TableViewState._selection.selRow");
				_selection.bColSelected = b.getBoolean("9_TableViewState._selection.bColSelected");
				_selection.bRowSelected = b.getBoolean("a_TableViewState._selection.bRowSelected");
				this._scrollX = b.getInt("b_TableViewState._scrollX");
				this._scrollY = b.getInt("c_TableViewState._scrollY");
				this._fr_scrollX = b.getInt("d_TableViewState._fr_scrollX");
				this._fr_scrollY = b.getInt("e_TableViewState._fr_scrollY");
				this._zoom = b.getInt("f_TableViewState._zoom");

				return true;

			} catch (final Throwable t) {

			}

			return false;
		}

		private void resetState() {

			if (_selection == null) _selection = new Selection();
			_selection.setCell(0, 0);
			this._sheetIdx = 0;
			this._scrollX = 0;
			this._scrollY = 0;
			this._fr_scrollX = 0;
			this._fr_scrollY = 0;
			this._zoom = 75;
		}

		@Override
		public final int getCommandId() {

			return 9;
		}

		@Override
		public final void writeState(RandomAccessFile dest) {

			try {

				// Fields are written in exactly the order load reads them, so adding or moving a
				// field means changing both methods and the stamp together. _selection must be set
				// before saving; otherwise writing stops silently partway through.
				dest.writeInt(1048577);
				dest.writeInt(_sheetIdx);
				dest.writeInt(_selection.top);
				dest.writeInt(_selection.bottom);
				dest.writeInt(_selection.left);
				dest.writeInt(_selection.right);
				dest.writeInt(_selection.selCol);
				dest.writeInt(_selection.selRow);
				dest.writeBoolean(_selection.bColSelected);
				dest.writeBoolean(_selection.bRowSelected);
				dest.writeInt(_scrollX);
				dest.writeInt(_scrollY);
				dest.writeInt(_fr_scrollX);
				dest.writeInt(_fr_scrollY);
				dest.writeInt(_zoom);
			} catch (final Throwable e) {
			}
		}

	}

	protected final class AutoFitTask implements Runnable {

		protected ProgressDialog	dialog;

		protected AutoFitTask(ProgressDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public final void run() {

			Throwable error = null;
			try {

				final HSSFSheet sheet = getActiveSheet();

				final TextPaint paint = new TextPaint();

				final Selection selection = getActiveTouchSelection();

				final AutoFitColsCommand autoFitCommand = new AutoFitColsCommand();
				final ExcelViewer excelViewer = TableView.this.excelViewer;
				final int left = selection.left;
				int right = selection.right;

				autoFitCommand._excelViewerRef = new WeakReference<>(excelViewer);
				autoFitCommand._workbook = sheet.m();
				autoFitCommand._sheetIndex = autoFitCommand._workbook.a(sheet);

				final int columnCount = sheet.n();
				// The right edge is clamped to the sheet's column count, then the span is capped.
				// For example, left 10 and right 400 give last 265, so at most 256 columns are
				// fitted.
				if (right > columnCount) right = columnCount;
				// fit at most 255 columns past the left one
				final int last = right - left > 255 ? left + 255 : right;

				autoFitCommand._left = left;
				autoFitCommand._right = last;

				autoFitCommand.prepare(excelViewer, sheet, paint);

				autoFitCommand.apply();

				// The command is applied first, then recorded in the model inside one update
				// bracket.
				sheetModel.beginUpdate();
				sheetModel.addCommand(autoFitCommand);
				sheetModel.endUpdate();

			} catch (Throwable t) {
				error = t;
			} finally {
				// The dialog is dismissed even when fitting fails. The error is reported only
				// after dismissal.
				dialog.dismiss();
			}

			if (error != null) {

				reportError(TableView.this, error);
			}
		}

	}
}
