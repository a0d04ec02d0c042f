/*
 * Runs the spreadsheet editor screen. It is a toolbar fragment that holds the loaded workbook, the
 * table and chart views, and the callbacks for many UI parts, loaders and dialogs. Events from
 * sheets, pickers and dialogs may arrive off the UI thread, so view changes are posted through
 * runOnUi before any view is touched. Edits such as chart and image insertion are built as command
 * objects and handed to the workbook or to the visible table sheet, and postUpdateLayout then
 * refreshes the screen. The grid and chart views are switched as a pair so that only one of them
 * is visible at a time.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.android.AppGlobals;
import com.fenlerel.customUi.BordersButton;
import com.fenlerel.widgets.ColorPickerPopup;
import com.dalnevia.android.ui.SpinnerProUIOnlyNotify;
import com.dalnevia.android.ui.dialogs.MessageDialog;
import com.dalnevia.android.ui.tworowsmenu.TwoRowMenuHelper;
import com.dalnevia.office.Component;
import com.dalnevia.office.ExportProgressDialog;
import com.dalnevia.office.OOXML.crypt.OOXMLDecrypter;
import com.dalnevia.office.excel.async.AsyncLoader;
import com.dalnevia.office.excel.commands.InsertChartCommand;
import com.dalnevia.office.excel.commands.InsertChartInSheetCommand;
import com.dalnevia.office.excel.commands.InsertImageCommand;
import com.dalnevia.office.excel.formattedText.FormattedTextHelper;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.pdfExport.PdfExporter;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.ColumnHeaderHelper;
import com.dalnevia.office.excel.tableView.FindSettings;
import com.dalnevia.office.excel.tableView.SheetGridIndex;
import com.dalnevia.office.excel.tableView.TableEditHelper;
import com.dalnevia.office.excel.tableView.TableHandler;
import com.dalnevia.office.excel.tableView.TableSheet;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.VisibleRange;
import com.dalnevia.office.excel.ui.BorderCommitter;
import com.dalnevia.office.excel.ui.CellSelector;
import com.dalnevia.office.excel.ui.ChartEditorController;
import com.dalnevia.office.excel.ui.ChartHelper;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.ExcelFilterPanel;
import com.dalnevia.office.excel.ui.FormatPanel;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.InlineEditor;
import com.dalnevia.office.excel.ui.PopupBarController;
import com.dalnevia.office.excel.ui.SheetTab;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.excel.ui.ToolbarSpinner;
import com.dalnevia.office.exceptions.ExceptionReporter;
import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.odf.crypto.OdfDecrypter;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.util.ThreadUtils;
import com.dalnevia.office.util.UploadHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.Deque;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements a long list of listener and callback interfaces so that one instance can be
 * registered with every component it drives. Most callbacks either forward to a helper or post UI
 * work, and the shared state they touch lives in the fields below.
 */
public class ExcelViewer extends ToolbarFragment implements
                            DialogInterface.OnDismissListener,
                            View.OnClickListener,
                            View.OnFocusChangeListener,
                            Animation.AnimationListener,
                            com.fenlerel.customUi.ColorPicker.ColorListener,
                            ExcelSettings.ChangeListener,
                            WorkbookLoader.LoadListener,
                            com.dalnevia.office.excel.progress.ProgressTracker.ProgressHandle,
                            SheetEvents.Listener,
                            TableView.EditListener,
                            TableView.MessageListener,
                            TableView.ViewCallbacks,
                            InlineCellText.HeightChangeListener,
                            InlineCellText.SelectionChangeListener,
                            com.dalnevia.office.excel.ui.RangeSelector.Listener,
                            com.dalnevia.office.excel.ui.SheetPicker.Listener,
                            com.dalnevia.office.excel.ui.ZoomPicker.Listener,
                            BorderCommitter,
                            PopupBarController.PopupCallback,
                            com.dalnevia.office.excel.ui.FunctionPicker.Listener,
                            SheetTabListener.Callback,
                            com.dalnevia.office.excel.ui.FindReplace.Listener,
                            com.dalnevia.office.excel.ui.FindReplace.Callback,
                            com.dalnevia.office.excel.ui.ChartEditor.ApplyCallback,
                            com.dalnevia.office.excel.ui.ChartEditor.EditCallback,
                            com.dalnevia.office.excel.ui.GoToDialog.Listener,
                            com.dalnevia.office.ui.DocumentCallbacks,
                            com.dalnevia.office.ui.SaveCallbacks,
                            com.dalnevia.office.ui.PrintCallbacks,
                            com.dalnevia.office.ui.ShareCallbacks,
                            com.dalnevia.office.ui.ToolbarController.Listener,
                            com.dalnevia.office.ui.ToolbarController.StateListener,
                            com.dalnevia.office.ui.common.actions.ActionHandler.Listener,
                            org.apache.poi.hssf.usermodel.ag.c {

	// --- Constants & shared tables ---
    public static final String HELP_FILE_NAME = "ExcelEditor.html";
    // File extensions. This list has the template extension as its fourth entry, which
    // sheetNameDefaults leaves out.
    static final String[] sheetNames2 = { ".xlsx", ".xls", ".csv",
            ".xltx" };
    static final String[] sheetNameDefaults = { ".xlsx", ".xls",
            ".csv" };
    // A subset of sheetNameDefaults: the two non-xlsx extensions.
    static final String[] LEGACY_EXTENSIONS = { ".xls", ".csv" };
    private static final Rect BUTTON_BOUNDS = new Rect(
            15, 30, 33, 33);
    // Shared by all instances. cellBounds is built from it with the RectF copy constructor, so
    // changing one viewer's cellBounds never changes this static rectangle.
    private static final RectF drawRect = new RectF(7.5f, 24.0f, 29.0f, 29.0f);
    // Tab ids for the grid ribbon. chartMenuIds holds only the chart tools tab, and
    // spreadsheetMenuIds is this same list without the home tab.
    private static final int[] gridMenuIds = new int[] {
            R.id.excel_home, R.id.excel_insert,
            R.id.excel_format, R.id.excel_formulas,
            R.id.excel_view_tab, R.id.excel_review_tab };
    private static final int[] chartMenuIds = new int[] { R.id.chart_tools };
    private static final int[] spreadsheetMenuIds = new int[] {
            R.id.excel_insert, R.id.excel_format,
            R.id.excel_formulas, R.id.excel_view_tab,
            R.id.excel_review_tab };
    // Ids of single formatting and data commands, grouped as one set rather than as whole tabs.
    private static final int[] drawingMenuIds = new int[] {
            R.id.excel_wrap_text, R.id.excel_merge,
            R.id.excel_currency, R.id.excel_percent,
            R.id.excel_autosumhome, R.id.excel_delete,
            R.id.excel_filter_menu, R.id.excel_removefilter_menu,
            R.id.excel_sort, R.id.excel_formatpainter,
            R.id.excel_border, R.id.excel_border_arrow };
    boolean fullLayout;
    public AutoHideHelper autoHideHelper;
    WorkbookLoader editor;
    RandomAccessFile fileStream;
    private String lastOpenedName;
    private TableView.TableViewState savedTableState;
    private InputMethodManager inputMethodManager;
    private Rect cachedRect;
    private BooleanCallback fontChangeListener;
    Uri pendingUri;
    private String pendingPath;
    private OdfDecrypter cryptoHelper;
    // The loaded workbook. It may be null before loading finishes, and several methods check for
    // that. ProgressTask synchronizes on this object, so it must be non-null whenever that task
    // runs.
    public org.apache.poi.hssf.usermodel.ax workbook;
    private FontsBizLogic.FontSelection fontsLogic = null;
    private RetryScheduler fontManager = null;
    public boolean fullScreen = false;
    String pendingText = null;
    String titleOverride = null;
    boolean modified = false;
    Uri fileUri = null;
    boolean awaitingCsvSettings = false;
    protected SheetTab sheetTab = null;
    public boolean readOnly = false;
    private int pendingSheetIndex = 0;
    Object lock = new Object();
    private boolean canUndo = true;
    private boolean canRedo = false;
    private boolean canPaste = false;
    public Menu menu = null;
    public boolean externalKeyboard = false;
    private boolean longPressArmed = false;
    private long keyDownTime = 0L;
    private String pendingName = null;
    AnimationSet showAnimation = null;
    AnimationSet hideAnimation = null;
    private ColorPickerPopup colorPicker = null;
    private ChartEditorController chartEditor = null;
    private int activeSheetIndex = 0;
    private boolean busy = false;
    private int pendingIndex = 0;
    private int pendingResultCode = 0;
    private Intent pendingData = null;
    private View rootView = null;
    private View secondaryLayout = null;
    private boolean viewsCreated = false;
    private boolean toolbarsCreated = false;
    public InlineSelectionState selectionState = new InlineSelectionState();
    public final TextBoxSelectionState sharedState = new TextBoxSelectionState();
    String sheetName = null;
    private String pendingTitle = null;
    MessageDialog dialog = null;
    private int highlightColor = -2560;
    private int textColor = -16777216;
    private UnderlineSpan underlineSpan = null;
    private StrikethroughSpan strikethroughSpan = null;
    private TextAppearanceSpan appearanceSpan = null;
    boolean busy2 = false;
    public boolean inFormulaMode = false;
    FindSettings defaultStyle = new FindSettings("", "",
            false, false, true);
    Timer idleTimer = null;
    Timer delayTimer = null;
    Timer refreshTimer = null;
    Timer hideTimer = null;
    Timer blinkTimer = null;
    Timer findTimer = null;
    Object actionMode = null;
    private String editingText = null;
    private int activeSheet = -1;
    private String password = null;
    private OOXMLDecrypter decrypter = null;
    private Paint gridPaint = new Paint();
    protected boolean dirty = false;
    protected boolean viewOnly = false;
    private DisplayMetrics displayMetrics = null;
    private int pendingRow = -1;
    ExcelFilterPanel toolbarHelper = null;
    FormatPanel cellEditor = null;
    private int pendingColumn = -1;
    private int anchorRow = -1;
    private View chartContainer = null;
    public android.support.v7.view.b actionModeStart = null;
    public android.support.v7.view.b actionModeEnd = null;
    private boolean cameraAllowed = false;
    private UploadHelper uploadHelper = null;
    String pendingFile = null;
    ExportProgressDialog cachedPassword = null;
    public PdfExporter pdfExporter = null;
    private File cachedFile = null;
    public SheetGridIndex tableState = null;
    CellSelector cellSelector = null;
    private SpinnerProUIOnlyNotify fontSizeSpinner = null;
    private ToolbarSpinner fontSpinner = null;
    private BordersButton bordersButton = null;
    private int pendingRequest = -1;
    public String[] sheetNames = null;
    public boolean autoCommit = true;
    public boolean isToolbarVisible = true;
    public boolean loading = false;
    Deque<Runnable> taskQueue = null;
    // A per-instance copy of drawRect, so it can be changed freely without touching the shared
    // constant.
    public RectF cellBounds = new RectF(drawRect);
    private InlineEditor cellEditor2 = null;
    public FormattedTextHelper formattedText = null;
    private boolean hasFormatPainter = false;
    private boolean isUnderlineActive = false;
    private boolean isItalicActive = false;
    private SheetNavigator navigator = null;
    private SheetHelper sheetHelper = null;
    ProgressDialog progressDialog = null;
    private ProgressDialog progressDialog2 = null;
    private String activeImageFileName = null;
    private String activeImageMimeType = null;
    PopupBarController cellMenu = null;
    public boolean embeddedMode = false;
    public TableEditHelper tableHelper = null;
    public ColumnHeaderHelper columnHeaderHelper = null;
    public FileOpenActivity activity = null;
    public boolean isOpening = false;
    public ChartHelper chartHelper = null;
    public TableHandler tableHandler = null;
    private ReceiverEntry[] pendingItems = null;
    private boolean webPictureFlag = false;
    private boolean editModeEventSent = false;
    private boolean spellCheckEventSent = false;
    boolean inlineEditEnabled = true;
    private int pendingToolbarId = 0;
    public FormatPainterHelper formatPainterHelper = null;
    Runnable pendingRunnable = null;
    public Runnable pendingAction = null;
    public AsyncLoader contextMenuController = null;
    private boolean menuVisible = false;

    // --- Inner handler classes ---
    protected final class RefreshTask extends TimerTask {
        /**
         * Runs on a java.util.Timer thread. It cancels the hide timer and then refreshes the view.
         * Catching every Throwable keeps the Timer thread alive; an uncaught exception would end
         * that thread and cancel every other task on the same Timer.
         */
        @Override
        public final void run() {
            try {
                ExcelViewer.this.cancelHideTimer();
                ExcelViewer.this.refreshView();
            } catch (Throwable t) {
                return;
            }
        }
    }

    // Answers a confirmation dialog. The sheet model and cell range it needs are captured when the
    // listener is created.
    private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
        private org.apache.poi.hssf.usermodel.h.g sheetModel;
        private org.apache.poi.hssf.b.b range;

        public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g sheetModel, org.apache.poi.hssf.b.b range) {
            this.sheetModel = sheetModel;
            this.range = range;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // -3 is DialogInterface.BUTTON_NEUTRAL and expands the selection to the merged area.
            // -1 is BUTTON_POSITIVE and goes on to data validation. Any other button, such as
            // negative (-2), does nothing.
            if (which == -3) {
                ExcelViewer.this.expandSelectionToMerged();
            } else if (which == -1) {
                org.apache.poi.hssf.usermodel.aq sheetRef = ExcelViewer.this.getActiveSheet2();
                DataValidationCallback options = new DataValidationCallback();
                // The dialog is run through ThreadUtils.execute. It receives the active sheet, the
                // captured range and model, and a fresh DataValidationCallback each time.
                ThreadUtils.execute(new DataValidationDialog(ExcelViewer.this,
                        sheetRef, this.range, this.sheetModel, options));
            }
            return;
        }
    }

    // Receives border colours from the colour picker. It stores the new colour on the borders
    // button and reapplies borders to the current selection.
    protected final class BordersColorListener implements com.fenlerel.customUi.ColorPicker.ColorListener {
        @Override
        public final void onBordersColorChanged(int color) {
            try {
                BordersButton bordersButton = ExcelViewer.this.getBordersButton();
                // With no borders button there is nothing to update, so the colour is dropped and
                // the selection is left alone.
                if (bordersButton == null) return;
                bordersButton.setBordersColor(color);
                ExcelViewer.this.applyBordersToSelection();
                // Uses postInvalidate rather than invalidate, so the redraw request is valid even
                // if the picker calls back from a thread other than the UI thread.
                bordersButton.postInvalidate();
            } catch (Throwable t) {
                return;
            }
        }

        /**
         * Clearing the colour leaves the current border colour and the selection unchanged.
         */
        @Override
        public final void onColorCleared() {
        }
    }

    // Runs an ExcelTask while holding the workbook's monitor, then closes the progress dialog it
    // was given.
    protected final class ProgressTask implements Runnable {
        private ExcelTask task;
        private ProgressDialog progressDialog;

        protected ProgressTask(ProgressDialog progressDialog, ExcelTask task) {
            this.progressDialog = progressDialog;
            this.task = task;
        }

        @Override
        public final void run() {
            // Locking the workbook object makes this task wait for, and block, any other code that
            // synchronizes on the same workbook. If the workbook is null, entering the block
            // throws NullPointerException before the task starts.
            synchronized (ExcelViewer.this.workbook) {
                // A null task skips everything, including the dismiss, so the progress dialog
                // stays open.
                if (this.task != null) {
                    Throwable t = null;
                    try {
                        // The table refresh is posted in both the success path and the catch path,
                        // so the grid is redrawn whatever state the task leaves behind.
                        this.task.execute2();

                        // Refresh the display
                        ExcelViewer.this.runOnUi(new TableRefreshRunnable());
                    } catch (Throwable throwable) {
                        t = throwable;
                        ExcelViewer.this.runOnUi(new TableRefreshRunnable());
                    } finally {
                        // Dismissing in finally closes the dialog even when the task throws. The
                        // error is reported only after that, outside the try.
                        this.progressDialog.dismiss();
                    }
                    if (t != null)
                        ExcelViewer.this.onError(t);
                }
                return;
            }
        }
    }

    // Captures a sheet index so that selectSheet can be posted as a Runnable and run later.
    protected final class IndexRunnable implements Runnable {
        int sheetIndex = 0;

        public IndexRunnable(int sheetIndex) {
            this.sheetIndex = sheetIndex;
        }

        @Override
        public final void run() {
            ExcelViewer.this.selectSheet(this.sheetIndex);
        }
    }

    // Reloads the whole table view. ProgressTask posts it to the UI thread as its completion step.
    protected final class TableRefreshRunnable implements Runnable {
        @Override
        public final void run() {
            ExcelViewer.this.getTableView().refreshAll();
        }
    }

    // Answers a file-name prompt for a Uri captured at construction. Cancel clears the activity's
    // temp path and then finishes the activity. Choosing a name loads the Uri under that name, and
    // any load failure goes to failed().
    protected final class FileOpenCallback implements com.dalnevia.office.FileNamePrompt.Listener {
        private Uri fileUri;

        public FileOpenCallback(Uri uri) {
            this.fileUri = uri;
        }

        @Override
        public final void onCancel2() {
            ExcelViewer.this.activity.clearTempPath();
            ExcelViewer.this.activity.finish();
        }

        @Override
        public final void onFileNameChosen(String fileName) {
            try {
                ExcelViewer.this.loadFromUri(this.fileUri, fileName);
            } catch (Throwable throwable) {
                ExcelViewer.this.failed(throwable);
            }
        }
    }

    // Maps keyboard editor actions onto handleBackKey: Next passes false and Previous passes true.
    // It returns true only when that call completed. If handleBackKey throws, or the action is any
    // other kind, it returns false, so the system applies its default handling.
    final class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result;
            // Masking with IME_MASK_ACTION removes the flag bits. An action code such as Next
            // combined with extra IME flags still matches IME_ACTION_NEXT this way.
            switch (actionId & EditorInfo.IME_MASK_ACTION) {
                case EditorInfo.IME_ACTION_NEXT:
                    try {
                        ExcelViewer.this.handleBackKey(false);
                    } catch (Throwable t) {
                        result = false;
                        break;
                    }
                    result = true;
                    break;
                case EditorInfo.IME_ACTION_PREVIOUS:
                    try {
                        ExcelViewer.this.handleBackKey(true);
                    } catch (Throwable t) {
                        result = false;
                        break;
                    }
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    }

    // Forwards the position chosen in the chart picker to showChartAtIndex.
    final class IndexChangeListener implements com.dalnevia.office.excel.ui.ChartPicker.Listener {
        @Override
        public final void onItemPicked(int index){
        	ExcelViewer.this.showChartAtIndex(index);
        }
    }

    // Runs loadRangeModel for the given find settings on its own thread. The caller must call
    // start(); calling run() directly would do the work on the calling thread.
    private final class RangeLoadThread extends Thread {
        private FindSettings rangeModel = null;

        public RangeLoadThread(FindSettings model) {
            this.rangeModel = model;
        }

        @Override
        public final void run() {
            ExcelViewer.loadRangeModel(ExcelViewer.this, this.rangeModel);
        }
    }

    // sheetName is reset first, so a null title also removes any earlier custom title. Both
    // branches then rebuild the title.
    public final void setCustomTitle(String title) {
        this.sheetName = null;
        if (title == null)
            updateTitle();
        else {
            this.sheetName = title;
            updateTitle();
        }
    }

    // Returns early when there is no override, so no title rebuild is posted for nothing.
    public final void clearDisplayName() {
        if (this.titleOverride == null) return;
        this.titleOverride = null;
        updateTitle();
    }

    // The whole rebuild is posted to the UI thread because it sets view text. It is also called
    // from callbacks such as onClose, which may not run on that thread.
    @Override
    public final void updateTitle() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                ExcelViewer.super.updateTitle();

                // Without an override, the title starts from the document's file name, or from the
                // untitled string when the document has no name yet.
                if (ExcelViewer.this.titleOverride == null) {
                    StringBuffer sb = new StringBuffer();
                    if (ExcelViewer.this.documentInfo._name != null) {
                        sb.append(ExcelViewer.this.documentInfo.getFileName());
                    }
                    else {
                        sb.append(ExcelViewer.this.getString(R.string.untitled_file_name));
                    }

                    if (ExcelViewer.this.workbook != null) {
                        // A leading asterisk marks unsaved state. It is added when workbook.v() is
                        // true, when the document has no name, or when hasPendingChanges reports
                        // edits. A new unnamed workbook therefore always shows an asterisk before
                        // the untitled text. None of this applies while the workbook is null.
                        if (ExcelViewer.this.workbook.v() || ExcelViewer.this.documentInfo._name == null || ExcelViewer.this.hasPendingChanges()) {
                            sb.insert(0, "*");
                        }
                        // The read-only marker is appended after the name, so it follows any
                        // asterisk added at the front.
                        if (ExcelViewer.this.isReadOnlyMode()) {
                            sb.append(ExcelViewer.this.getString(R.string.read_only_file_title));
                        }
                    }

                    // The header is cleared so only the title text shows. In the override branch
                    // the header carries the override instead, and the title stays as the
                    // superclass set it.
                    ExcelViewer.this.setHeaderText((CharSequence)null);
                    setTitleText(sb);
                }
                else {
                    ExcelViewer.this.setHeaderText((CharSequence) ExcelViewer.this.titleOverride);
                }

                // Runs in both branches, after the header and title text are in place.
                refreshTitleDisplay(ExcelViewer.this);
            }
        });
    }

    // Shows or hides the table layout, main layout and table view together. The argument is a View
    // visibility constant, and 0 is View.VISIBLE.
    protected final void setViewVisibility(int visibility) {
        TableView tableView;
        if (visibility == 0) {
            // Showing a loaded workbook while tableHelper is still null sets the pending flag. Any
            // hide clears it. Showing when the workbook is null, or when tableHelper exists,
            // leaves the flag unchanged.
            if (this.workbook != null && this.tableHelper == null) {
                setPendingFlag(true);
            }
            tableView = getTableView();
            // The toolbar height is measured again every time the table becomes visible.
            tableView.measureToolbarHeight();
        } else {
            setPendingFlag(false);
        }
        View tableLayout = this.rootView.findViewById(R.id.excel_table_layout);
        tableLayout.setVisibility(visibility);
        this.rootView.findViewById(R.id.excel_main_layout).setVisibility(visibility);
        this.rootView.findViewById(R.id.excel_view).setVisibility(visibility);
        // In full screen the header keeps its current visibility, so toggling the grid never
        // brings it back.
        if (!this.fullScreen) {
            this.rootView.findViewById(R.id.excel_header).setVisibility(visibility);
        }
        tableLayout.invalidate();
    }

    @Override
    protected final void onCreateContent(ViewGroup container, LayoutInflater inflater, Bundle savedInstanceState) {
        // The component is set before anything else. The startup task is posted to the global
        // handler, so it does not run inside this call, while inflation happens right away.
        setComponent(Component.Excel);
        AppGlobals.handler.post(new ViewerStartupTask(this));
        inflateContent(inflater, savedInstanceState);
    }

    // Leaves table selection mode before switching, then shows or hides the chart layout and the
    // chart view together.
    protected final void setChartVisibility(int visibility) {
        getTableView().setSelectionMode(false);
        RelativeLayout relLayout = (RelativeLayout) this.rootView.findViewById(R.id.excel_chart_layout);
        relLayout.setVisibility(visibility);
        this.rootView.findViewById(R.id.excel_chartview).setVisibility(visibility);
        relLayout.invalidate();
    }

    // Posts the switch from grid to chart to the UI thread. Chart mode is prepared, the chart is
    // shown and the grid is hidden. The chart tools tab is opened only if the chart was not
    // already showing, so repeated calls do not reset the menu.
    private void showChartView() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                boolean wasVisible;

                ChartView chartView = (ChartView) ExcelViewer.this.rootView.findViewById(R.id.excel_chartview);
                // isShown is true only when the view and all its ancestors are visible and
                // attached. This records whether a chart was on screen before the switch.
                if (chartView == null || !chartView.isShown()) {
                    wasVisible = false;
                } else {
                    wasVisible = true;
                }

                ExcelViewer.this.prepareChartMode();
                ExcelViewer.this.setChartVisibility(View.VISIBLE);
                ExcelViewer.this.setViewVisibility(View.INVISIBLE);
                ExcelViewer.this.postUpdateLayout();
                if (!wasVisible) {
                    ExcelViewer.this.updateChartToolsMenu();
                }

                // The sheet tab strip is optional. When it exists, its tabs are rebuilt and
                // redrawn to match the new mode.
                if (ExcelViewer.this.getSheetTab() != null) {
                    ExcelViewer.this.getSheetTab().updateTabs();
                    ExcelViewer.this.getSheetTab().invalidate();
                }
            }
        });
    }

    // With the toolbar visible, it changes to the chart tab only if the menu is already open. With
    // the toolbar hidden, it opens the menu on that tab, or selects the tab when the menu is
    // already open.
    private void updateChartToolsMenu() {
        TwoRowMenuHelper menuHelper = getTwoRowMenu();
        if (this.isToolbarVisible) {
            if (menuHelper.isOpen()) {
                menuHelper.selectTab(R.id.chart_tools);
            }
        }
        else {
            if (!menuHelper.isOpen()) {
                menuHelper.openTab(R.id.chart_tools);
            }
            else {
                menuHelper.selectTab(R.id.chart_tools);
            }
        }
    }

    // Mirrors showChartView. The grid is shown and the chart hidden, and only when a chart had
    // been showing does an open menu go back to the home tab.
    private void showTableView() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                boolean wasVisible;

                // Checked before the visibility swap below; afterwards the chart would always read
                // as hidden.
                ChartView chartView = (ChartView) ExcelViewer.this.rootView.findViewById(R.id.excel_chartview);
                if (chartView == null || !chartView.isShown()) {
                    wasVisible = false;
                } else {
                    wasVisible = true;
                }

                ExcelViewer.this.setViewVisibility(View.VISIBLE);
                ExcelViewer.this.setChartVisibility(View.INVISIBLE);
                ExcelViewer.this.postUpdateLayout();
                if (!wasVisible) {
                    return;
                }
                TwoRowMenuHelper menuHelper = ExcelViewer.this.getTwoRowMenu();
                if (menuHelper.isOpen()) {
                    menuHelper.selectTab(R.id.excel_home);
                }
            }
        });
    }

    @Override
    public final void onRowChanged(int row) {
        // Gets text for the row from workbook.c and posts a MessageRunnable with it to the UI
        // thread.
        String cs = this.workbook.c(row);
        MessageRunnable postRunnable = new MessageRunnable(cs);
        runOnUi(postRunnable);
    }

    @Override
    public final void onMessage(String text) {
        // The text is passed through unchanged in a MessageRunnable posted to the UI thread.
        MessageRunnable postRunnable = new MessageRunnable(text);
        runOnUi(postRunnable);
    }

    @Override
    public final void onColumnChanged(int column) {
        // Acts only when the value equals the current sheet index, or when the current index is
        // negative. It then selects the sheet given by workbook.f(), falling back to 0 when that
        // is negative or not below workbook.j(). For example, f() = 5 with j() = 3 selects sheet
        // 0.
        if (column == this.getCurrentSheetIndex() || this.getCurrentSheetIndex() < 0) {
            int itemCount = this.workbook.f();
            int selection = itemCount;
            if (itemCount < 0 || itemCount >= this.workbook.j()) {
                selection = 0;
            }
            this.selectSheet(selection);
        }
    }

    @Override
    public final void onZoomChanged(int scale) {
        // The value is passed unchanged to selectSheet as a sheet index.
        this.selectSheet(scale);
    }

    @Override
    public final void onRefresh() {
        // Does something only while a chart is on screen. It reloads the current sheet into the
        // table view from the workbook and then switches back to the grid. Otherwise nothing
        // happens.
        ChartView chartView = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
        if (chartView != null && chartView.isShown()) {
            int selection = this.getCurrentSheetIndex();
            TableView tableView = this.getTableView();
            tableView.loadSheet(selection, this.workbook);
            this.showTableView();
        }
    }

    @Override
    public final void onSheetChanged(org.apache.poi.hssf.usermodel.o chart) {
        ChartView chartView = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
        // While a chart is showing, the given object is drawn in the chart view. Otherwise the
        // grid path runs, and it does nothing if there is no table view.
        if (chartView != null && chartView.isShown()) {
            chartView.showChart(chart);
        } else {
            TableView tableView = getTableView();
            if (tableView == null) {
                return;
            }

            // Flag A on the workbook is set before the pending selection is committed and the
            // table is redrawn.
            this.workbook.A = true;
            tableView.commitPendingSelection();
            tableView.invalidate();
            this.postUpdateLayout();
        }
    }

    @Override
    public final void onError(Throwable e) {
        // Errors are reported with the host activity and no extra data, and are not thrown again.
        ExceptionReporter.report(this.activity, e, null);
    }

    @Override
    public final void onClose() {
        // Closing only rebuilds the title, for example so that the modified marker matches the
        // current state.
        this.updateTitle();
    }

    @Override
    public final void insertChartInSheet(org.apache.poi.hssf.usermodel.o chart, int sheetIndex) {
        // Inserts a chart into a given sheet as a command, placed using the table's current
        // visible range. Any Throwable is reported instead of thrown.
        try {
            TableView tableView = this.getTableView();
            if (tableView == null) {
                return;
            }

            org.apache.poi.hssf.usermodel.aq sheet;
            org.apache.poi.hssf.usermodel.bb protection = null;
            // A null workbook or an index with no sheet leaves protection null, so insertion goes
            // ahead.
            if (this.workbook != null && (sheet = this.workbook.f(sheetIndex)) != null) {
                protection = sheet.B();
            }
            // When the sheet's B() object reports E(), the sheet options for that index are shown
            // and nothing is inserted.
            if (protection != null && protection.E()) {
                this.showSheetOptions(sheetIndex);
                return;
            }
            
            VisibleRange visibleRange = tableView.getVisibleRange();
            final InsertChartInSheetCommand cmd = new InsertChartInSheetCommand();
            cmd.init(this, this.workbook, chart, sheetIndex, visibleRange);
            // The command is passed to workbook.a, and then the layout is refreshed so the new
            // chart appears.
            this.workbook.a(cmd);
            this.postUpdateLayout();
        } catch (Throwable e) {
            ExceptionReporter.report(this.activity, e, null);
        }
    }

    @Override
    public final void insertChart(org.apache.poi.hssf.usermodel.o chart) {
        // Inserts a chart at workbook level instead of into one sheet. Any Throwable is reported
        // instead of thrown.
        try {
            org.apache.poi.hssf.usermodel.be workbookProtection = null;
            if (this.workbook != null) {
                workbookProtection = this.workbook.M();
            }
            // When the workbook's M() object reports n(), the sheet visibility dialog opens
            // instead and no command is built.
            if (workbookProtection != null && workbookProtection.n()) {
                showSheetVisibilityDialog();
                return;
            }
            final InsertChartCommand cmd = new InsertChartCommand();
            cmd.init(this, this.workbook, chart);
            this.workbook.a(cmd);
            this.postUpdateLayout();
        } catch (Throwable e) {
            ExceptionReporter.report(this.activity, e, null);
        }
    }

    public final void insertImage(String imageFile, String imageName, String contentType, int sheetIndex, VisibleRange shapeData) {
        // Inserts an image from a temporary file into a sheet, using the same per-sheet check as
        // chart insertion. A sheet that fails the check shows its options and gets no image.
        try {
            org.apache.poi.hssf.usermodel.aq sheet;
            org.apache.poi.hssf.usermodel.bb protection = null;
            if (this.workbook != null && (sheet = this.workbook.f(sheetIndex)) != null) {
                protection = sheet.B();
            }

            if (protection != null && protection.E()) {
                this.showSheetOptions(sheetIndex);
                return;
            }
            InsertImageCommand insertImageCommand = new InsertImageCommand();
            org.apache.poi.hssf.usermodel.ax wbRef = this.workbook;
            // Fields are set directly on the command. If the sheet is available, a null mime
            // becomes an empty string, and a missing range defaults to columns 0 to 11 and rows 0
            // to 35. redo then applies the insertion at once.
            try {
                insertImageCommand._workBook = wbRef;
                insertImageCommand._sheetIdx = sheetIndex;
                insertImageCommand._excelViewerRef = new WeakReference<ExcelViewer>(this);
                insertImageCommand._visibleRange = shapeData;
                insertImageCommand._imgTmpFile = imageFile;
                insertImageCommand._imageName = imageName;
                insertImageCommand._shape = null;
                insertImageCommand._mime = contentType;
                if (!insertImageCommand.isSheetUnavailable()) {
                    insertImageCommand._mime = contentType != null ? contentType : "";
                    if (insertImageCommand._visibleRange == null) {
                        insertImageCommand._visibleRange = new VisibleRange();
                        insertImageCommand._visibleRange.firstColumn = 0;
                        insertImageCommand._visibleRange.lastColumn = 11;
                        insertImageCommand._visibleRange.firstRow = 0;
                        insertImageCommand._visibleRange.lastRow = 35;
                    }
                    insertImageCommand.redo();
                }
            } catch (Throwable ignored) {
            }

            // Uses the visible table sheet's executeCommand when a table sheet exists. Without
            // one, the command goes to the workbook's a() instead.
            TableView tableView = this.getTableView();
            TableSheet sheetView = tableView != null ? tableView.getTableSheet() : null;
            if (sheetView != null) {
                TableSheet sheetRef = sheetView;
                sheetRef.executeCommand(insertImageCommand);
            } else {
                org.apache.poi.hssf.usermodel.ax workBookRef = this.workbook;
                workBookRef.a(insertImageCommand);
            }

            // Runs on both routes so the layout shows the inserted image.
            this.postUpdateLayout();
        } catch (Throwable e) {
            ExceptionReporter.report(this.activity, e, null);
        }
    }
}
