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

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.compat.views;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnevia.android.ui.SpinnerProUIOnlyNotify;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.dialogs.BusyDialog;
import com.dalnevia.android.ui.dialogs.MessageDialog;
import com.dalnevia.android.ui.dialogs.SaveChangesDialog;
import com.dalnevia.android.ui.menu.MenuUtils;
import com.dalnevia.android.ui.tworowsmenu.ToggleButtonWithTooltip;
import com.dalnevia.android.ui.tworowsmenu.ToolbarMenu;
import com.dalnevia.android.ui.tworowsmenu.TwoRowMenuHelper;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.fragment.dialog.DeleteConfirmationDialog;
import com.dalnevia.office.CallbacksActivity;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.Component;
import com.dalnevia.office.DocumentRecoveryManager;
import com.dalnevia.office.ExportProgressDialog;
import com.dalnevia.office.FileSaver;
import com.dalnevia.office.FileSaverMode;
import com.dalnevia.office.OOXML.crypt.OOXMLDecrypter;
import com.dalnevia.office.OOXML.crypt.OOXMLEncryptionInfo;
import com.dalnevia.office.PrintHelper;
import com.dalnevia.office.clipboard.SharedClipboard;
import com.dalnevia.office.clipboard.ClipboardTarget;
import com.dalnevia.office.excel.async.AsyncLoader;
import com.dalnevia.office.excel.clipboard.ClipboardBridge;
import com.dalnevia.office.excel.clipboard.clipboard;
import com.dalnevia.office.excel.commands.AddDataValidationCommand;
import com.dalnevia.office.excel.commands.DeleteChartCommand;
import com.dalnevia.office.excel.commands.DeleteSheetCommand;
import com.dalnevia.office.excel.commands.EditChartCommand;
import com.dalnevia.office.excel.commands.EditTextBoxCommand;
import com.dalnevia.office.excel.commands.HideSheetCommand;
import com.dalnevia.office.excel.commands.InsertChartCommand;
import com.dalnevia.office.excel.commands.InsertChartInSheetCommand;
import com.dalnevia.office.excel.commands.InsertImageCommand;
import com.dalnevia.office.excel.commands.InsertSheetCommand;
import com.dalnevia.office.excel.commands.RenameSheetCommand;
import com.dalnevia.office.excel.commands.ReorderSheetsComand;
import com.dalnevia.office.excel.commands.ReplaceImageCommand;
import com.dalnevia.office.excel.commands.SetColumnFilterCommand;
import com.dalnevia.office.excel.commands.SetFilterCommand;
import com.dalnevia.office.excel.commands.Sort2Command;
import com.dalnevia.office.excel.contextmenu.ContextMenuController;
import com.dalnevia.office.excel.contextmenu.ContextMenuPopup;
import com.dalnevia.office.excel.csv.CsvWorkbookLoader;
import com.dalnevia.office.excel.drawing.PictureShape;
import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.export.CsvSettingsDialog;
import com.dalnevia.office.excel.export.SheetExporter;
import com.dalnevia.office.excel.formattedText.FormattedText;
import com.dalnevia.office.excel.formattedText.FormattedTextBuilder;
import com.dalnevia.office.excel.formattedText.SpanInfo;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.menu.ExcelMenuHelper;
import com.dalnevia.office.excel.ods.OdsLoader;
import com.dalnevia.office.excel.open.UriWorkbookLoader;
import com.dalnevia.office.excel.pdfExport.ChartPdfView;
import com.dalnevia.office.excel.pdfExport.ExportOption;
import com.dalnevia.office.excel.pdfExport.FontAwarePdfCanvas;
import com.dalnevia.office.excel.pdfExport.PdfExportDialog;
import com.dalnevia.office.excel.pdfExport.PdfExporter;
import com.dalnevia.office.excel.pdfExport.PdfSheetRange;
import com.dalnevia.office.excel.pdfExport.PdfTableView;
import com.dalnevia.office.excel.g.ProgressTracker;
import com.dalnevia.office.excel.save.csv.CsvExporter;
import com.dalnevia.office.excel.save.writer.ClipboardWriter;
import com.dalnevia.office.excel.save.xlsx.EncryptedXlsxExporter;
import com.dalnevia.office.excel.save.xlsx.XlsxExporter;
import com.dalnevia.office.excel.drawing.ChartShape;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.Shape;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.ShapeTypes;
import com.dalnevia.office.excel.drawing.TextBoxShape;
import com.dalnevia.office.excel.sort.SortHelper;
import com.dalnevia.office.excel.spellcheck.SpellChecker;
import com.dalnevia.office.excel.tableData.ExcelFontsManager;
import com.dalnevia.office.excel.tableView.ChartPreview;
import com.dalnevia.office.excel.tableView.ChartSelection;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.ColumnHeaderCache;
import com.dalnevia.office.excel.tableView.ColumnHeaderHelper;
import com.dalnevia.office.excel.menu.FontNameAdapter;
import com.dalnevia.office.excel.tableView.Options;
import com.dalnevia.office.excel.tableView.RangeModel;
import com.dalnevia.office.excel.tableView.SearchRequest;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.SheetGridIndex;
import com.dalnevia.office.excel.tableView.TableActionMode;
import com.dalnevia.office.excel.tableView.TableHandler;
import com.dalnevia.office.excel.tableView.TableSheet;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.tableView.UnitConverter;
import com.dalnevia.office.excel.tableView.VisibleRange;
import com.dalnevia.office.excel.ui.AlignmentDialog;
import com.dalnevia.office.excel.ui.AutoFilterPopup;
import com.dalnevia.office.excel.ui.BorderCommitter;
import com.dalnevia.office.excel.ui.BordersMenu;
import com.dalnevia.office.excel.ui.CellActionDialogs;
import com.dalnevia.office.excel.ui.CellContextMenu;
import com.dalnevia.office.excel.ui.CellEditDialog;
import com.dalnevia.office.excel.ui.CellEditPopup;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.CellEditor;
import com.dalnevia.office.excel.ui.CellSelector;
import com.dalnevia.office.excel.ui.CellTextViewer;
import com.dalnevia.office.excel.ui.ChartData;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.ChartEditor;
import com.dalnevia.office.excel.ui.ChartHelper;
import com.dalnevia.office.excel.ui.ChartTypeDialog;
import com.dalnevia.office.excel.ui.ChoicePopup;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.EditableSpinnerAdapter;
import com.dalnevia.office.excel.ui.ExcelEnterPasswordDialog;
import com.dalnevia.office.excel.ui.ExcelFilterPanel;
import com.dalnevia.office.excel.ui.ConditionalFormattingRulesDialog;
import com.dalnevia.office.excel.ui.TopBottomAverageDialog;
import com.dalnevia.office.excel.ui.HighlightCellsDialog;
import com.dalnevia.office.excel.ui.FontFormatDialog2;
import com.dalnevia.office.excel.ui.FormatBorderDialog;
import com.dalnevia.office.excel.ui.FormatPanel;
import com.dalnevia.office.excel.ui.FunctionHintPanel;
import com.dalnevia.office.excel.ui.FunctionPicker;
import com.dalnevia.office.excel.ui.GoToDialog;
import com.dalnevia.office.excel.ui.IconListAdapter;
import com.dalnevia.office.excel.ui.IndexPicker;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.InlineEditor;
import com.dalnevia.office.excel.ui.InlineLayoutParams;
import com.dalnevia.office.excel.ui.InputBarDialog;
import com.dalnevia.office.excel.ui.ItemPickerPopup;
import com.dalnevia.office.ui.ListPopup;
import com.dalnevia.office.excel.ui.NameManagerDialog;
import com.dalnevia.office.excel.ui.NumberFormatDialog;
import com.dalnevia.office.excel.ui.NumberKeys;
import com.dalnevia.office.excel.ui.PopupBarController;
import com.dalnevia.office.excel.ui.PropertiesDialog;
import com.dalnevia.office.excel.ui.ProtectSheetDialog;
import com.dalnevia.office.excel.ui.ProtectWorkbookDialog;
import com.dalnevia.office.excel.ui.RangePicker;
import com.dalnevia.office.excel.ui.ProtectRangeDialog;
import com.dalnevia.office.excel.ui.ReplaceDialog;
import com.dalnevia.office.excel.ui.SheetDialogs;
import com.dalnevia.office.excel.ui.SheetOptionsDialog;
import com.dalnevia.office.excel.ui.SheetPasswordDialog;
import com.dalnevia.office.excel.ui.SheetPicker;
import com.dalnevia.office.excel.ui.SheetPickerDialog;
import com.dalnevia.office.excel.ui.SheetTab;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.excel.ui.ShowSheetOptionsDialog;
import com.dalnevia.office.excel.ui.SortDialog;
import com.dalnevia.office.excel.ui.TableCreateDialog;
import com.dalnevia.office.excel.ui.TableSettingsDialog;
import com.dalnevia.office.excel.ui.ToolbarSpinner;
import com.dalnevia.office.excel.ui.UnprotectSheetDialog;
import com.dalnevia.office.excel.ui.UnprotectWorkbookDialog;
import com.dalnevia.office.excel.ui.WorkbookProtectionDialog;
import com.dalnevia.office.excel.xlsx.PasswordXlsxLoader;
import com.dalnevia.office.excel.xlsx.XlsxLoader;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.exceptions.FileCorruptedException;
import com.dalnevia.office.exceptions.UnsupportedCryptographyException;
import com.dalnevia.office.files.FileTypeUtils;
import com.dalnevia.office.fonts.FontManager;
import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.fonts.FontsCache;
import com.dalnevia.office.fonts.FontsManager;
import com.dalnevia.office.fonts.RetryScheduler;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.dalnevia.office.googleAnaliticsTracker.GaTracker;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.input.InputText;
import com.dalnevia.office.odf.crypto.OdfDecrypter;
import com.dalnevia.office.odf.crypto.OdfManifestFileRegistry;
import com.dalnevia.office.pdfExport.NativePdfWriter;
import com.dalnevia.office.pdfExport.PdfExportController;
import com.dalnevia.office.pdfExport.PdfWriter;
import com.dalnevia.office.powerpoint.pdfExport.PdfCanvas;
import com.dalnevia.office.recentFiles.RecentFilesClient;
import com.dalnevia.office.analytics.Analytics;
import com.dalnevia.office.ui.ActionModeListener;
import com.dalnevia.office.ui.DocumentCallbacks;
import com.dalnevia.office.ui.DocumentInfo;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.FileOpenFragment;
import com.dalnevia.office.ui.ItemClickListener;
import com.dalnevia.office.ui.MenuHelper;
import com.dalnevia.office.ui.PasswordListener;
import com.dalnevia.office.ui.SheetNameDialog;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.android.ui.ToolbarHost;
import com.dalnevia.office.ui.bars.bottom.BottomBarController;
import com.dalnevia.office.ui.controls.actions.ActionHandler;
import com.dalnevia.office.ui.mode.toggle.ModeToggle;
import com.dalnevia.office.ui.ToolbarController;
import com.dalnevia.office.ui.toolbar.presenter.Presenter;
import com.dalnevia.office.ui.toolbar.presenter.ViewerPresenter;
import com.dalnevia.office.ui.widgets.actionbar.ActionBarMenu;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.util.MimeTypes;
import com.dalnevia.office.util.UploadHelper;
import com.dalnevia.provider.EntryUriProvider;
import com.fenlerel.KeyShortcuts;
import com.fenlerel.android.AppContext;
import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.fenlerel.registration2.FeaturesCheck;
import com.fenlerel.registration2.PremiumManager;
import com.fenlerel.tasks.BackgroundTask;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFiles;
import com.fenlerel.threads.BackgroundThread;
import com.fenlerel.util.ActivityUtils;
import com.fenlerel.util.FileUtils;
import com.fenlerel.customUi.ColorPickerPopup;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.errors.reporting.CrashReporter;
import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.formats.DefaultDateFormatUtil;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.aggregates.RowRecordsAggregate;
import org.apache.poi.hssf.record.aggregates.ValueRecordsAggregate;
import org.apache.poi.hssf.usermodel.SortState;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.SheetProtection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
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
                            CsvSettingsDialog.Listener,
                            WorkbookLoader.LoadListener,
                            ProgressTracker.ProgressHandle,
                            SheetEvents.Listener,
                            TableView.EditListener,
                            TableView.MessageListener,
                            TableView.ViewCallbacks,
                            com.dalnevia.office.ui.SearchCallback,
                            InlineCellText.HeightChangeListener,
                            InlineCellText.SelectionChangeListener,
                            com.dalnevia.office.excel.ui.RangeSelector.Listener,
                            com.dalnevia.office.excel.ui.SheetPicker.Listener,
                            com.dalnevia.office.excel.ui.ZoomPicker.Listener,
                            BorderCommitter,
                            PopupBarController.PopupCallback,
                            com.dalnevia.office.excel.ui.FunctionPicker.Listener,
                            SheetTabListener.Callback,
                            SheetNameDialog.Listener,
                            SheetNameDialog.Validator,
                            com.dalnevia.office.excel.ui.FindReplace.Listener,
                            com.dalnevia.office.excel.ui.FindReplace.Callback,
                            com.dalnevia.office.excel.ui.ChartEditDialog.ChartApplyCallback,
                            com.dalnevia.office.excel.ui.ChartEditDialog.ChartEditCallback,
                            com.dalnevia.office.excel.ui.GoToDialog.Listener,
                            com.dalnevia.office.ui.DocumentCallbacks,
                            com.dalnevia.office.ui.SaveCallbacks,
                            com.dalnevia.office.ui.PrintCallbacks,
                            com.dalnevia.office.ui.ShareCallbacks,
                            com.dalnevia.office.ui.ToolbarController.Listener,
                            com.dalnevia.office.ui.ToolbarController.StateListener,
                            com.dalnevia.office.ui.common.actions.ActionHandler.Listener,
                            org.apache.poi.hssf.usermodel.Recalculation.Listener {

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
    boolean lastSearchForward;
    public AutoHideTimer autoHideHelper;
    WorkbookLoader currentLoader;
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
    public org.apache.poi.hssf.usermodel.HSSFWorkbook workbook;
    private FontsBizLogic.FontSelection fontsLogic = null;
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
    // When set and its dialog is showing, a plain Down key in the formula-bar editor moves focus
    // into the chart dialog instead of the text.
    private ChartEditor chartEditor = null;
    private int activeSheetIndex = 0;
    private boolean busy = false;
    private int pendingIndex = 0;
    private int pendingResultCode = 0;
    private Intent pendingData = null;
    View rootView = null;
    private View secondaryLayout = null;
    private boolean viewsCreated = false;
    private boolean toolbarsCreated = false;
    public InlineSelectionState selectionState = new InlineSelectionState();
    public final TextBoxSelectionState sharedState = new TextBoxSelectionState();
    private String pendingTitle = null;
    MessageDialog dialog = null;
    int highlightColor = -2560;
    int textColor = -16777216;
    private UnderlineSpan underlineSpan = null;
    private StrikethroughSpan strikethroughSpan = null;
    private TextAppearanceSpan appearanceSpan = null;
    boolean busy2 = false;
    public boolean inFormulaMode = false;
    SearchRequest searchRequest = new SearchRequest("", "",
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
    // State flags read and set across the viewer.
    private boolean ready, pendingFlag, inlineEditMode, viewModeSet, editOnFocus, adBannerShown;
    private boolean updatePending, updatingFormulaText, ignoreNavKeys, ignoreCellTextChange;
    private boolean keyNavigationPending, moveVertical, moveForward;
    private boolean pendingColor, textColorIconTinted, highlightIconTinted;
    private int fontColor, zoomPercent = 100;
    private Timer findBtn;
    // The progress indicator's show/hide animations and its tick timer.
    AnimationSet progressShowAnimation, progressHideAnimation;
    Timer progressTimer;
    public String password = null;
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
    public android.support.v7.view.ActionMode actionModeStart = null;
    public android.support.v7.view.ActionMode actionModeEnd = null;
    private boolean cameraAllowed = false;
    private UploadHelper uploadHelper = null;
    String pendingFile = null;
    ExportProgressDialog cachedPassword = null;
    public PdfExporter pdfExporter = null;
    private File cachedFile = null;
    // SelectionChangeHandler and ModeChangeListener stop right after clearing the table view's
    // actionPending flag when this is null.
    public SheetGridIndex tableState = null;
    CellSelector cellSelector = null;
    private ToolbarSpinner fontSizeSpinner = null;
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
    /**
     * Created on demand by copySelectionToClipboard through initFormattedText(). It then receives
     * each FormattedText that is copied.
     */
    public TextBoxFormatter formattedText = null;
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

    // Non-null only while a range is being picked for input. beginRangeSelection sets it, and
    // clearRangeSelection and finishRangeSelection reset it to null.
    public TableViewState tableHelper = null;
    public ColumnHeaderHelper columnHeaderHelper = null;
    public boolean isOpening = false;
    public ChartHelper chartHelper = null;
    public TableHandler tableHandler = null;
    private ReceiverEntry[] pendingItems = null;
    private boolean webPictureFlag = false;
    private boolean editModeEventSent = false;
    private boolean spellCheckEventSent = false;
    boolean inlineEditEnabled = true;
    private int pendingToolbarId = 0;
    public CellSelectionUpdater formatPainterHelper = null;
    Runnable pendingRunnable = null;
    public Runnable pendingAction = null;
    public ContextMenuController contextMenuController = null;
    private boolean menuVisible = false;


    /**
     * Runs on the Timer's background thread. It cancels the hide timer and then refreshes the
     * view, ignoring any failure.
     */
    protected final class RefreshTask extends TimerTask
    {
        @Override
        public final void run()
        {
            try
            {
                ExcelViewer.this.cancelHideTimer();
                ExcelViewer.this.refreshTableView();
            }
            catch (Throwable th)
            {
            }
        }
    }

    /**
     * Answers a confirmation dialog about data validation for a range; it keeps the sheet model
     * and range so that the validation dialog can be opened afterwards.
     */
    private final class ConfirmClickListener2 implements DialogInterface.OnClickListener
    {
        private org.apache.poi.hssf.usermodel.DataValidations.DataValidation sheetModel;
        private org.apache.poi.hssf.b.CellRangeAddress range;

        public ConfirmClickListener2(org.apache.poi.hssf.usermodel.DataValidations.DataValidation sheet, org.apache.poi.hssf.b.CellRangeAddress newRange)
        {
            sheetModel = sheet;
            range = newRange;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                // Positive opens the validation dialog on the currently active sheet, neutral
                // expands the selection to cover merged cells, and any other button does nothing.
                case DialogInterface.BUTTON_POSITIVE:
                {
                    org.apache.poi.hssf.usermodel.HSSFSheet currentSheet = getActiveSheet();
                    DataValidationCallback callback = new DataValidationCallback();
                    DataValidationDialog dialog2 = new DataValidationDialog(ExcelViewer.this, currentSheet, range, sheetModel, callback);
                    DialogUtils.show(dialog2);
                    break;
                }
                case DialogInterface.BUTTON_NEUTRAL:
                {
                    expandSelectionToMerged();
                    break;
                }
            }
        }
    }

    /**
     * Color picker listener for the borders button: a new color is stored on the button and
     * applied to the current selection straight away.
     */
    protected final class BordersColorListener implements ColorPicker.OnColorSelectedListener
    {
        @Override
        public final void setColor(int color)
        {
              try
              {
                  BordersButton bb = getBordersButton();
                  // With no borders button present, the color change is dropped without applying
                  // anything.
                  if (bb == null)
                      return;
                  bb.setBordersColor(color);
                  applyBorders();
                  // postInvalidate schedules a redraw of the button and may be called from any
                  // thread.
                  bb.postInvalidate();
              }
              catch (Throwable th)
              {
                  // ignore
              }
        }

        @Override
        public final void reset()
        { }
    }

    /**
     * Runs an ExcelTask while holding the workbook lock, then refreshes the table on the UI thread
     * and reports any error.
     */
    protected final class ProgressTask implements Runnable
    {
        private ProgressDialog progressDialog;
        private ExcelTask task;

        protected ProgressTask(ProgressDialog progressDialog, ExcelTask task)
        {
            this.progressDialog = progressDialog;
            this.task = task;
        }

        @Override
        public final void run()
        {
            synchronized (workbook)
            {
                if (task != null)
                {
                    Throwable t2 = null;
                    try
                    {
                        // Both the success and failure paths post a table refresh, so partial
                        // changes made before an exception are still redrawn.
                        task.execute();
                        runOnUi(new TableRefreshRunnable());
                    }
                    catch (Throwable th)
                    {
                        t2 = th;
                        runOnUi(new TableRefreshRunnable());
                    }
                    finally
                    {
                        // Dismissing in finally means the dialog closes even when the task throws.
                        progressDialog.dismiss();
                    }

                    // The error is reported only after the dialog is gone, still inside the
                    // workbook lock.
                    if (t2 != null)
                        reportError(t2);
                }
            }
        }
    }

    /**
     * Captures the sheet index when constructed, so the selection runs with that index whenever
     * run is called.
     */
    protected final class IndexRunnable implements Runnable
    {
        int sheetIndex = 0;

        public IndexRunnable(int index)
        {
            this.sheetIndex = index;
        }

        @Override
        public final void run()
        {
            ExcelViewer.this.selectSheet(this.sheetIndex);
        }
    }

    protected final class TableRefreshRunnable implements Runnable
    {
        @Override
        public final void run()
        {
            getTableView().refreshAll();
        }
    }


    /**
     * Password-prompt callback for a protected .xls file; it holds the file URI until the user
     * answers.
     */
    protected final class FileOpenCallback implements com.dalnevia.office.password.PasswordCallback
    {
        private Uri fileUri;

        public FileOpenCallback(Uri fileUri)
        {
            this.fileUri = fileUri;
        }

        /**
         * The chosen string is passed to loadFromUri as its password argument; any failure in
         * starting the load goes to failed().
         */
        @Override
        public final void onPasswordEntered(String fileName)
        {
            try
            {
                loadFromUri(fileUri, fileName);
            } catch (Throwable e)
            {
                failed(e);
            }
        }

        /**
         * Cancelling the prompt releases the document and closes the activity, because nothing
         * else can be shown without the password.
         */
        @Override
        public final void onPasswordCanceled()
        {
            activity.finish();
        }
    }

    /**
     * Maps the keyboard's action key onto back-key handling: NEXT calls handleBackKey(false) and
     * PREVIOUS calls handleBackKey(true).
     */
    final class EditorActionListener implements TextView.OnEditorActionListener
    {
        @Override
        public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent)
        {
            boolean retval = false;
            // Masking with 0xFF keeps only the action id and drops the IME option flags, e.g. NEXT
            // combined with a flag still matches the NEXT case.
            switch ((actionId & 0xFF))
            {
                case EditorInfo.IME_ACTION_NEXT:
                    try
                    {
                        handleBackKey(false);
                        // Returning true reports the action as consumed; if handling throws, false
                        // lets the editor fall back to its default behaviour.
                        retval = true;
                    }
                    catch (Throwable th)
                    {
                        // ignore and return false
                    }
                    break;

                case EditorInfo.IME_ACTION_PREVIOUS:
                    try
                    {
                        handleBackKey(true);
                        retval = true;
                    }
                    catch (Throwable th)
                    {
                        // ignore and return false
                    }
                    break;
            }
            return retval;
        }
    }

    final class IndexChangeListener implements IndexPicker.Listener
    {
        @Override
        public final void onItemPicked(int index)
        {
            showChartAtIndex(index);
        }
    }

    /**
     * Runs loadRange on its own thread for the model given at construction; the work starts only
     * when start() is called, not run().
     */
    private final class RangeLoadThread extends Thread {
        private RangeModel rangeModel;

        public RangeLoadThread(RangeModel rangeModel1) {
            rangeModel = null;
            rangeModel = rangeModel1;
        }

        @Override
        public final void run() {
            loadRange(rangeModel);
        }
    }

    // titleOverride is reset first, so a null title also removes any earlier custom title. Both
    // branches then rebuild the title.
    public final void setCustomTitle(String title) {
        this.titleOverride = null;
        if (title == null)
            updateTitle();
        else {
            this.titleOverride = title;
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
                        sb.append(ExcelViewer.this.documentInfo.getDisplayName());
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
                        if (ExcelViewer.this.isReadOnly()) {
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
                onPendingFlagChanged(true);
            }
            tableView = getTableView();
            // The toolbar height is measured again every time the table becomes visible.
            measureToolbarHeight();
        } else {
            onPendingFlagChanged(false);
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
        AppContext.handler.post(new Runnable() {
            @Override
            public void run() {
                loadFonts();
            }
        });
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

                ExcelViewer.this.prepareChartView();
                ExcelViewer.this.setChartVisibility(View.VISIBLE);
                ExcelViewer.this.setViewVisibility(View.INVISIBLE);
                ExcelViewer.this.postUpdateLayout();
                if (!wasVisible) {
                    ExcelViewer.this.updateChartToolsMenu();
                }

                // The sheet tab strip is optional. When it exists, its tabs are rebuilt and
                // redrawn to match the new mode.
                if (ExcelViewer.this.getSheetTabBar() != null) {
                    ExcelViewer.this.getSheetTabBar().updateTabs();
                    ExcelViewer.this.getSheetTabBar().invalidate();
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
        ShowStringToastRunnable postRunnable = new ShowStringToastRunnable(cs);
        runOnUi(postRunnable);
    }

    @Override
    public final void onMessage(String text) {
        // The text is passed through unchanged in a MessageRunnable posted to the UI thread.
        ShowStringToastRunnable postRunnable = new ShowStringToastRunnable(text);
        runOnUi(postRunnable);
    }

    @Override
    public final void onColumnChanged(int column) {
        // Acts only when the value equals the current sheet index, or when the current index is
        // negative. It then selects the sheet given by workbook.f(), falling back to 0 when that
        // is negative or not below workbook.j(). For example, f() = 5 with j() = 3 selects sheet
        // 0.
        if (column == this.getActiveSheetIndex() || this.getActiveSheetIndex() < 0) {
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
            int selection = this.getActiveSheetIndex();
            TableView tableView = this.getTableView();
            tableView.loadSheet(selection, this.workbook);
            this.showTableView();
        }
    }

    @Override
    public final void onSheetChanged(org.apache.poi.hssf.usermodel.HSSFChart chart) {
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
        ErrorReporter.report(this.activity, e, null);
    }

    @Override
    public final void onClose() {
        // Closing only rebuilds the title, for example so that the modified marker matches the
        // current state.
        this.updateTitle();
    }

    @Override
    public final void onChartReady(org.apache.poi.hssf.usermodel.HSSFChart chart, int sheetIndex) {
        // Inserts a chart into a given sheet as a command, placed using the table's current
        // visible range. Any Throwable is reported instead of thrown.
        try {
            TableView tableView = this.getTableView();
            if (tableView == null) {
                return;
            }

            org.apache.poi.hssf.usermodel.HSSFSheet sheet;
            org.apache.poi.hssf.usermodel.SheetProtection protection = null;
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
            ErrorReporter.report(this.activity, e, null);
        }
    }

    @Override
    public final void onChartReady(org.apache.poi.hssf.usermodel.HSSFChart chart) {
        // Inserts a chart at workbook level instead of into one sheet. Any Throwable is reported
        // instead of thrown.
        try {
            org.apache.poi.hssf.usermodel.WorkbookProtection workbookProtection = null;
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
            ErrorReporter.report(this.activity, e, null);
        }
    }

    public final void insertImage(String imageFile, String imageName, String contentType, int sheetIndex, VisibleRange shapeData) {
        // Inserts an image from a temporary file into a sheet, using the same per-sheet check as
        // chart insertion. A sheet that fails the check shows its options and gets no image.
        try {
            org.apache.poi.hssf.usermodel.HSSFSheet sheet;
            org.apache.poi.hssf.usermodel.SheetProtection protection = null;
            if (this.workbook != null && (sheet = this.workbook.f(sheetIndex)) != null) {
                protection = sheet.B();
            }

            if (protection != null && protection.E()) {
                this.showSheetOptions(sheetIndex);
                return;
            }
            InsertImageCommand insertImageCommand = new InsertImageCommand();
            // Fields are set directly on the command. If the sheet is available, a null mime
            // becomes an empty string, and a missing range defaults to columns 0 to 11 and rows 0
            // to 35. redo then applies the insertion at once.
            try {
                insertImageCommand._workBook = this.workbook;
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

            // The command has run (redo above), so it is only recorded: through the visible
            // table sheet when a table sheet exists, else through the workbook's a().
            TableView tableView = this.getTableView();
            TableSheet sheetView = tableView != null ? tableView.getTableSheet() : null;
            if (sheetView != null) {
                sheetView.addCommand(insertImageCommand);
            } else {
                this.workbook.a(insertImageCommand);
            }

            // Runs on both routes so the layout shows the inserted image.
            this.postUpdateLayout();
        } catch (Throwable e) {
            ErrorReporter.report(this.activity, e, null);
        }
    }


    public interface BooleanCallback
    {
        void onAutoHideToggled(boolean z);
    }

    // Handles the buttons of a sort confirmation dialog, using the sheet model and range captured
    // at construction. The neutral button widens the selection to cover merged cells, and the positive
    // button opens DataValidationDialog on the active sheet with the stored range. The negative button
    // and any other button do nothing.
    private final class ConfirmClickListener implements DialogInterface.OnClickListener {

        private org.apache.poi.hssf.usermodel.DataValidations.DataValidation sheetModel;
        private org.apache.poi.hssf.b.CellRangeAddress range;

        public ConfirmClickListener(org.apache.poi.hssf.usermodel.DataValidations.DataValidation sheetModel1, org.apache.poi.hssf.b.CellRangeAddress pr) {
            sheetModel = sheetModel1;
            range = pr;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
                case DialogInterface.BUTTON_NEUTRAL:
                    expandSelectionToMerged();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    org.apache.poi.hssf.usermodel.HSSFSheet sh = getActiveSheet();
                    DataValidationCallback op = new DataValidationCallback();
                    DialogUtils.show(new DataValidationDialog(ExcelViewer.this, sh, range, sheetModel, op));
                    break;
                default:
                    break;
            }
        }
    }// PaintTimerTask

    private final class DelayedIndexTask extends TimerTask
    {// DelayedIndexTask
        private int sheetIndex = 0;

        // -----
        public DelayedIndexTask(int index) {
            this.sheetIndex = index;
        }

        @Override
        public void run() {
            // Unlike the other timer tasks, this calls scheduleSelectSheet directly on the Timer
            // thread and leaves any hop to the UI thread to that method.
            ExcelViewer.this.scheduleSelectSheet(this.sheetIndex);
        }
    }

    @Override
    public final DateFormat getDateFormat() {
        return android.text.format.DateFormat.getDateFormat(this.activity);
    }
    /**
     * Flag for a pending action, paired with pendingIndex.
     */
    private boolean actionPending = false;

    /**
     * Records a chart change as an EditChartCommand handed to workbook.a. When the chart view is
     * hidden, it uses the given sheet and origChart, marks workbook.A true and redraws the table
     * selection. When the chart view is showing, the chart view's own sheet index and chart
     * replace the sheet and origChart arguments. Errors are reported rather than thrown.
     */
    @Override
    public final void onChartChanged(int sheet, org.apache.poi.hssf.usermodel.HSSFChart origChart, org.apache.poi.hssf.usermodel.HSSFChart modChart) {
        try {
            EditChartCommand oe;
            ChartView cv = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
            // A missing or hidden chart view means the edit came from a chart embedded in the
            // table.
            if (cv == null || !cv.isShown()) {
                TableView tableView = getTableView();
                // With no workbook loaded, nothing is recorded.
                if (this.workbook != null) {
                    EditChartCommand oe2 = new EditChartCommand();
                    oe2.init(this, this.workbook, sheet, origChart, modChart);
                    this.workbook.a(oe2);
                    this.workbook.A = true;
                    tableView.commitPendingSelection();
                    tableView.invalidate();
                    // Posted rather than called directly, so toolbars refresh on the UI thread
                    // after the command is stored.
                    postUpdateLayout();
                    return;
                }
                return;
            }
            oe = new EditChartCommand();
            oe.init(this, this.workbook, cv.getActiveSheetIndex(), cv.getChart(), modChart);
            this.workbook.a(oe);
            postUpdateLayout();
            return;
        } catch (Throwable th) {
            ErrorReporter.report(this.activity, th, null);
        }
    }

    /**
     * Returns the chart behind the current selection. In the visible table view this is the active
     * shape's chart, but only when that shape is a ChartShape. Otherwise it is the chart shown in
     * a visible chart view. It returns null when no workbook is loaded or nothing matches.
     */
    private org.apache.poi.hssf.usermodel.HSSFChart getSelectedShape() {
        TableView tableView = getTableView();
        if (this.workbook == null) {
            return null;
        }
        // Visibility 0 is View.VISIBLE.
        if (tableView.getVisibility() == 0) {
            DrawingObject shape = tableView.getActiveShape();
            if (shape == null) {
                return null;
            }
            if (shape instanceof ChartShape) {
                return ((ChartShape) shape).getChart();
            }
            return null;
        }
        ChartView cv = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
        if (cv == null || cv.getVisibility() != 0) {
            return null;
        }
        return cv.getChart();
    }

    /**
     * Puts a function into the cell editor. If the editor does not already hold a formula starting
     * with '=' and a valid cursor, the text is replaced by '=' plus the name and argument part,
     * and the first argument is selected. Otherwise the name and argument part are inserted at the
     * cursor with no selection change. Errors are swallowed.
     */
    public final void insertFunction2(String name) {
        try {
            CellEditText editText = getCellText();
            editText.requestFocus();
            String cmdPart = trimFormulaSuffix(org.apache.poi.hssf.record.formula.b.FunctionMetadataRegistry.a().b(name).c);
            Editable ed = editText.getText();
            String text = null;
            if (ed != null) {
                String tx = ed.toString();
                // A negative selection start means no cursor position, so the text is treated as
                // not being a formula.
                if (tx != null && tx.length() > 0 && tx.charAt(0) == '=' && editText.getSelectionStart() >= 0) {
                    text = tx;
                }
            }
            if (text == null) {
                editText.setTextForced("=" + name + cmdPart);
                // Select the first argument of the inserted function.
                int start = (name.length() + 1) + 1;
                // Without a comma, end drops the closing parenthesis: for cmdPart "(x)", end is
                // 3+5-2=6, so only 'x' at index 5 is selected.
                int end = (cmdPart.length() + start) - 2;
                // 44 is the character code of ','. With a comma, the selection stops at the first
                // argument: for "(a,b)" the comma is at 2, so end is 2+5-1=6 and only "a" is
                // selected.
                int comma = cmdPart.indexOf(44);
                if (comma != -1) {
                    end = (comma + start) - 1;
                }
                editText.setSelection(start, end);
                return;
            }
            editText.insertAtCursor(name + cmdPart);
        } catch (Throwable th) {
        }
    }

    /**
     * Full function insertion used by the input panel. It restarts the input method so the
     * keyboard sees the forced text, inserts the name and argument part, selects the first
     * argument, then pushes the result to the formula bar. Any error is swallowed.
     */
    public final void insertFunction(String name) {
        try {
            int pos = 0;
            int end = 0;
            CellEditText editText = getCellText();
            try {
                // A failure to restart the keyboard is ignored so the insertion still proceeds.
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService("input_method");
                if (imm != null) {
                    imm.restartInput(editText);
                }
            } catch (Throwable th) {
            }
            String cmdPart = trimFormulaSuffix(org.apache.poi.hssf.record.formula.b.FunctionMetadataRegistry.a().b(name).c);
            Editable ed = editText.getText();
            String text = null;
            if (ed != null) {
                String tx = ed.toString();
                // Only text that starts with '=' counts as an open formula. Anything else is
                // replaced, and pos starts at 0.
                if (tx == null || tx.length() <= 0 || tx.charAt(0) != '=') {
                    pos = 0;
                } else {
                    pos = editText.getSelectionStart();
                    if (pos >= 0) {
                        text = tx;
                    }
                }
            } else {
                pos = 0;
            }
            if (text == null) {
                editText.setTextForced("=" + name + cmdPart);
                // Fresh formula: pos is set exactly as in insertFunction2, just after "=" + name +
                // "(".
                pos = (name.length() + 1) + 1;
                end = (cmdPart.length() + pos) - 2;
                int comma = cmdPart.indexOf(44);
                if (comma != -1) {
                    end = (comma + pos) - 1;
                }
            } else {
                editText.insertAtCursor(name + cmdPart);
                end = name.length();
                // At a cursor of 0 or less, pos is placed after an assumed leading '='. Otherwise
                // pos moves past the name and its opening parenthesis. Example: text "=A1+" with
                // the cursor at 4 gives pos 4+3+1=8 for SUM, the argument index in "=A1+SUM(x)"
                // when insertAtCursor inserts at that cursor.
                if (pos <= 0) {
                    pos = (name.length() + 1) + 1;
                } else {
                    pos += name.length() + 1;
                }
                // end is computed from the same cmdPart rule: the argument part minus its closing
                // parenthesis, or up to the first comma when there is one.
                end = (cmdPart.length() + pos) - 2;
                int comma2 = cmdPart.indexOf(44);
                if (comma2 != -1) {
                    end = (comma2 + pos) - 1;
                }
            }
            // Select the first argument without reporting the selection change.
            editText.setIgnoreSelectionChange(true);
            editText.setSelection(pos, end);
            editText.setIgnoreSelectionChange(false);
            // readOnly is true only while focus is requested, so focus-change handling during this
            // call sees it set.
            this.readOnly = true;
            editText.requestFocus();
            this.readOnly = false;
            updateFormulaBar(editText.getEditableText());
        } catch (Throwable th) {
        }
    }

    /**
     * Safe to call from any thread: selection is posted to the UI thread through an IndexRunnable.
     */
    public final void scheduleSelectSheet(int sheetIndex) {
        runOnUi(new IndexRunnable(sheetIndex));
    }

    /**
     * Switches display to the given sheet. It does nothing without a workbook or while
     * tableView.showZeros is set. It first closes any text box editor, refreshes pending changes
     * and hides the cell popup. When sheet.b.c_3 holds, the chart view is shown; otherwise the
     * table view is. It ends by passing the index to workbook.b.
     */
    public final void selectSheet(int sheetIndex) {
        if (this.workbook != null) {
            TableView tableView = getTableView();
            if (!tableView.showZeros) {
                if (tableView.isTextBoxEditing()) {
                    tableView.closeTextBoxEditor();
                }
                refreshIfDirty();
                hideCellPopup();
                tableView.setSelectionMode(false);
                org.apache.poi.hssf.usermodel.HSSFSheet sheet = this.workbook.f(sheetIndex);
                // Chart path: when sheet.b.c() is positive, sheet.b(0) is passed to showChart,
                // otherwise null. The previous active index is passed too, and the go-back flag is
                // cleared, unlike showChartAtIndex.
                if (sheet.b.streamMode) {
                    ChartView chartView = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
                    if (sheet.b.getChartCount() <= 0) {
                        chartView.showChart(this.workbook, null, getActiveSheetIndex(), sheetIndex);
                    } else {
                        org.apache.poi.hssf.usermodel.HSSFChart c = sheet.b(0);
                        chartView.showChart(this.workbook, c, getActiveSheetIndex(), sheetIndex);
                    }
                    chartView.setGoBackFlag(false);
                    onChartSheetSelected(sheetIndex);
                    showChartView();
                } else {
                    hideInlineCellText();
                    // The cell text is made unfocusable while the table view takes focus, so focus
                    // lands on the table. Both focus flags are restored right after.
                    getCellText().setFocusable(false);
                    showTableView();
                    tableView.loadSheet(sheetIndex, this.workbook);
                    tableView.requestFocus();
                    getCellText().setFocusable(true);
                    getCellText().setFocusableInTouchMode(true);
                    if (this.columnHeaderHelper != null) {
                        this.columnHeaderHelper.update();
                    }
                    refreshLayout();
                }
                // After either path, the fullscreen state is reapplied and any open popup menu is
                // dismissed, so neither carries over from the previous sheet.
                if (this.actionMode != null) {
                    applyFullscreen();
                }
                if (this.actionModeStart != null) {
                    dismissPopupMenu();
                }
                this.workbook.b(sheetIndex);
            }
        }
    }

    /**
     * Refreshes the action mode when one is active. The two toolbars are updated only while the
     * loading flag is true.
     */
    public final void updateLayout() {
        if (this.actionModeStart != null) {
            this.actionModeStart.invalidate();
        }
        if (this.loading) {
            getTwoRowMenu().update();
            getTwoRowMenu().update();
        }
    }

    /**
     * Posts updateLayout to the UI thread so callers on other threads or inside command handling
     * can request a toolbar refresh.
     */
    public final void postUpdateLayout() {
        runOnUi(new Runnable() {
            @Override
            public final void run() {
                ExcelViewer.this.updateLayout();
            }
        });
    }

    /**
     * Opens the chart at the given index on the active sheet in the chart view. With no items,
     * null is shown. The sheet index is passed as both arguments and the go-back flag is set, so
     * the chart view can return to the table. Nothing happens when there is no active sheet.
     */
    public final void showChartAtIndex(int index) {
        hideCellPopup();
        org.apache.poi.hssf.usermodel.HSSFSheet sheet = getActiveSheet();
        if (sheet != null) {
            ChartView chartView = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
            int pos = getActiveSheetIndex();
            if (sheet.b.getChartCount() <= 0) {
                chartView.showChart(this.workbook, null, pos, pos);
            } else {
                org.apache.poi.hssf.usermodel.HSSFChart shape = sheet.b(index);
                chartView.showChart(this.workbook, shape, pos, pos);
            }
            chartView.setGoBackFlag(true);
            showChartView();
        }
    }

    /**
     * Takes the sheet index from whichever view is visible, table view first. When neither is
     * visible it falls back to 0.
     */
    public final int getActiveSheetIndex() {
        TableView tableView = getTableView();
        if (tableView.getVisibility() == 0) {
            return tableView.getActiveSheetIdx();
        }
        ChartView cv = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
        if (cv.getVisibility() == 0) {
            return cv.getActiveSheetIndex();
        }
        return 0;
    }

    /**
     * Any exception, including the NullPointerException from a null workbook, yields null instead
     * of a sheet.
     */
    public final org.apache.poi.hssf.usermodel.HSSFSheet getActiveSheet() {
        int index = getActiveSheetIndex();
        try {
            return this.workbook.f(index);
        } catch (Throwable th) {
            return null;
        }
    }

    public final RelativeLayout getExcelLayout() {
        return (RelativeLayout) this.rootView.findViewById(R.id.excel_layout);
    }

    public final TableView getTableView() {
        return (TableView) this.rootView.findViewById(R.id.excel_view);
    }

    private ImageButton getOkButton() {
        return (ImageButton) this.rootView.findViewById(R.id.excel_OK_button);
    }

    private ImageButton getFxButton() {
        return (ImageButton) this.rootView.findViewById(R.id.excel_fx_button);
    }

    private TextView getCellPositionView() {
        return (TextView) this.rootView.findViewById(R.id.cell_position);
    }

    /**
     * Read-only modes (embedded, or ExcelFlags.restricted) use a separate viewer widget, so
     * callers always get the one that is laid out. This is the same test as isEditingAllowed,
     * inverted.
     */
    public final CellEditText getCellText() {
        CellEditText editText;
        if (this.embeddedMode || ExcelFlags.restricted) {
            editText = (CellEditText) this.rootView.findViewById(R.id.cell_text_viewer);
        } else {
            editText = (CellEditText) this.rootView.findViewById(R.id.cell_text);
        }
        return editText;
    }

    /**
     * Looked up in secondaryLayout, so it needs onCreateView to have run.
     */
    public final NumberKeys getNumberKeys() {
        return (NumberKeys) this.secondaryLayout.findViewById(R.id.excel_numbers);
    }

    public final InlineCellText getInlineCellText() {
        return (InlineCellText) this.rootView.findViewById(R.id.inline_cell_text);
    }

    /**
     * Returns 0 when the text is null or the lookup throws, so callers never see an exception.
     */
    public final int getInlineTextLength() {
        try {
            Editable inlineText = getInlineCellText().getText();
            if (inlineText == null) {
                return 0;
            }
            return inlineText.length();
        } catch (Throwable th) {
            return 0;
        }
    }

    public final boolean isEditingAllowed() {
        if (this.embeddedMode) {
            return false;
        }
        return !ExcelFlags.restricted;
    }

    public final TextBoxEditText getTextBox() {
        return (TextBoxEditText) this.rootView.findViewById(R.id.textbox);
    }

    /**
     * Shows the inline editor over the active cell unless editing is disallowed, it is already
     * shown, or a TextBoxShape is active. It sets inFormulaMode even when it then shows nothing.
     * The editor is filled and styled, placed at the cell's bounds, and the table stops drawing
     * its own active cell. The edited column and row are saved in pendingColumn and anchorRow.
     */
    public final void showInlineCellText() {
        if (!this.embeddedMode && !ExcelFlags.restricted) {
            this.inFormulaMode = true;
            TableView tableView;
            try {
                if (!isInlineEditorShown()) {
                    InlineCellText inlineText = getInlineCellText();
                    tableView = getTableView();
                    if (!(tableView.getActiveShape() instanceof TextBoxShape)) {
                        inlineText.lineCount = 0;
                        inlineText.textChanged = false;
                        int x = tableView.getActiveCellX();
                        int y = tableView.getActiveCellY();
                        int height = tableView.getActiveCellHeight();
                        int width = tableView.getActiveCellWidth();
                        // Negative sizes, or a cell whose right or bottom edge lies above or left
                        // of the origin, skip showing the editor.
                        if (width >= 0 && height >= 0 && x + width >= 0 && y + height >= 0) {
                            // viewOnly is true only for the duration of the updateInlineCellText
                            // call.
                            this.viewOnly = true;
                            updateInlineCellText(width, false);
                            this.viewOnly = false;
                            positionInlineCellText(x, y, height, width);
                            tableView.finishAutoFill(true);
                            tableView.setDrawActiveCell(false);
                            tableView.invalidate();
                            inlineText.setVisibility(0);
                            inlineText.setClickable(true);
                            inlineText.setCursorVisible(true);
                            this.pendingColumn = tableView.getActiveCellColumn();
                            this.anchorRow = tableView.getActiveCellRow();
                            // Row resizing is switched off when the cell is shorter than the
                            // editor's current height and on otherwise.
                            if (height < inlineText.getHeight()) {
                                inlineText.setResizeRow(false);
                            } else {
                                inlineText.setResizeRow(true);
                            }
                        }
                    }
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Copies the cell editor's text into the inline editor and styles it like the cell. overTwo
     * adds a trailing "%". Old spans are removed before the text is replaced so styles do not pile
     * up across calls. Errors are swallowed.
     */
    protected final void updateInlineCellText(int cellWidth, boolean overTwo) {
        if (!this.embeddedMode && !ExcelFlags.restricted) {
            try {
                InlineCellText inlineText = getInlineCellText();
                TableView tableView = getTableView();
                org.apache.poi.hssf.usermodel.HSSFCell activeCell = tableView.getActiveCell();
                String tx = getCellText().getText().toString();
                if (overTwo) {
                    tx = tx + "%";
                }
                inlineText.setSingleLine(true);
                inlineText.setMaxWidth(getTableView().getWidth());
                inlineText.setWordWrapped(false);
                Editable ed = inlineText.getText();
                if (ed != null) {
                    if (this.strikethroughSpan != null) {
                        ed.removeSpan(this.strikethroughSpan);
                        this.strikethroughSpan = null;
                    }
                    if (this.underlineSpan != null) {
                        ed.removeSpan(this.underlineSpan);
                        this.underlineSpan = null;
                    }
                    if (this.appearanceSpan != null) {
                        ed.removeSpan(this.appearanceSpan);
                        this.appearanceSpan = null;
                    }
                }
                ed.replace(0, ed.length(), tx, 0, tx.length());
                // -1 is opaque white and -16777216 is opaque black in ARGB. These defaults apply
                // when there is no workbook or no active cell.
                if (this.workbook == null || activeCell == null) {
                    inlineText.setBackgroundColor(-1);
                    inlineText.setTextColor(-16777216);
                    if (activeCell == null && this.workbook != null) {
                        // Empty cell: use the font of the column's default style.
                        short column = (short) tableView.getActiveCellColumn();
                        org.apache.poi.hssf.usermodel.HSSFFont font = tableView.getActiveSheet().b.getColumnStyle(this.workbook, column).a(this.workbook);
                        float fontSize = font != null ? font.a() : 11.0F;
                        int fontUnits = (int) tableView.getUnitConverter().pointsToPixels(fontSize);
                        int sl2 = ed.length();
                        this.appearanceSpan = new TextAppearanceSpan("Ariel", 0, fontUnits, null, null);
                        // Flag 18 is Spannable.SPAN_INCLUSIVE_INCLUSIVE, so text typed at either
                        // end keeps the span.
                        ed.setSpan(this.appearanceSpan, 0, sl2, 18);
                        if (sl2 <= 0) {
                            // Unit 0 is TypedValue.COMPLEX_UNIT_PX. For empty text the size is set
                            // on the view directly, since a span over zero characters has no
                            // effect.
                            inlineText.setTextSize(0, (float) fontUnits);
                        }
                    } else {
                        int fontUnits = tableView.getUnitConverter().pointsToPixels(11);
                        int sl = ed.length();
                        if (sl <= 0) {
                            inlineText.setTextSize(0, (float) fontUnits);
                        }
                        this.appearanceSpan = new TextAppearanceSpan("Ariel", 0, fontUnits, null, null);
                        ed.setSpan(this.appearanceSpan, 0, sl, 18);
                    }
                } else {
                    org.apache.poi.hssf.usermodel.HSSFCellStyle cellStyle = activeCell.m();
                    // Word wrap limited to the cell width applies only when the width is positive
                    // and the value from StyleReader.f is 5 or 7, or StyleReader.g reports true.
                    if (cellWidth > 0) {
                        short format2 = org.apache.poi.hssf.usermodel.StyleReader.f(cellStyle);
                        if (format2 == (short) 5 || format2 == (short) 7 || org.apache.poi.hssf.usermodel.StyleReader.g(cellStyle)) {
                            inlineText.setMaxWidth(cellWidth);
                            inlineText.setSingleLine(false);
                            inlineText.setWordWrapped(true);
                        }
                    }
                    org.apache.poi.hssf.usermodel.HSSFFont font2 = cellStyle.a(this.workbook);
                    if (font2 != null) {
                        this.workbook.j.s();
                        int fontUnits = (int) tableView.getUnitConverter().pointsToPixels(font2.a());
                        int sl = ed.length();
                        if (sl <= 0) {
                            inlineText.setTextSize(0, (float) fontUnits);
                        }
                        // OR-ing with 0xFF000000 forces the stored colour fully opaque.
                        inlineText.setTextColor(-16777216 | font2.a._color);
                        int cellColor = tableView.getActiveCellColor();
                        // A cell colour of 0 is replaced by opaque white so the editor is never
                        // transparent over the grid.
                        if (cellColor == 0) {
                            cellColor = -1;
                        }
                        inlineText.setBackgroundColor(cellColor);
                        if (font2.a.field_6_underline != 0) {
                            this.underlineSpan = new UnderlineSpan();
                            ed.setSpan(this.underlineSpan, 0, ed.length(), 18);
                        }
                        if (font2.a.g()) {
                            this.strikethroughSpan = new StrikethroughSpan();
                            ed.setSpan(this.strikethroughSpan, 0, ed.length(), 18);
                        }
                        // Typeface style: 1 bold, 2 italic, 3 bold italic.
                        int fontStyle = 0;
                        // fontStyle becomes 1 when only the 700 weight holds, 2 when only
                        // font2.a.f() holds, and 3 when both hold, matching the Typeface style
                        // values.
                        if (font2.a.f() || font2.a.field_4_bold_weight == 700) {
                            fontStyle = 1;
                            if (font2.a.f()) {
                                fontStyle = 2;
                                if (font2.a.field_4_bold_weight == 700) {
                                    fontStyle = 3;
                                }
                            }
                        }
                        this.appearanceSpan = new TextAppearanceSpan(font2.a.field_11_font_name, fontStyle, fontUnits, null, null);
                        ed.setSpan(this.appearanceSpan, 0, sl, 18);
                    }
                }
                // When inline editing is enabled, the styled text is forced in and the cursor
                // moved to its end. cellWidth is reused here for the text length.
                if (this.inlineEditEnabled) {
                    inlineText.setTextForced(ed);
                    cellWidth = ed.length();
                    inlineText.setSelection(cellWidth, cellWidth);
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Reverses showInlineCellText: the table draws its own active cell again, the editor is hidden
     * (8 is View.GONE), and pendingColumn and anchorRow go back to -1. It is skipped when
     * ExcelFlags.restricted is set.
     */
    // The visible inline editor moves over the active cell's current bounds again (after a
    // scroll, zoom or layout change); a cell out of sight leaves it where it is.
    private void refreshInlineLayout() {
        TableView tableView = getTableView();
        int x = tableView.getActiveCellX();
        int y = tableView.getActiveCellY();
        int height = tableView.getActiveCellHeight();
        int width = tableView.getActiveCellWidth();
        if (width < 0 || height < 0 || x + width < 0 || y + height < 0) {
            return;
        }
        positionInlineCellText(x, y, height, width);
        this.pendingColumn = tableView.getActiveCellColumn();
        this.anchorRow = tableView.getActiveCellRow();
    }

    public final void hideInlineCellText() {
        if (!ExcelFlags.restricted) {
            try {
                TableView tableView = getTableView();
                tableView.setDrawActiveCell(true);
                getInlineCellText().setVisibility(8);
                this.pendingColumn = -1;
                this.anchorRow = -1;
                tableView.invalidate();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Sets up the fragment. It takes the host activity, restores a pending file path from saved
     * state, loads premium state and configuration, creates the cell editor, and broadcasts that
     * the editor was launched. Font settings are stored whenever FontsBizLogic delivers them.
     * Analytics and premium failures are ignored so creation continues.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // disableCellEdit is called both before and after super.onCreate.
        disableCellEdit();
        super.onCreate(savedInstanceState);
        // the options menu of onCreateOptionsMenu (undo, save, find, ...) is the screen's
        setHasOptionsMenu(true);
        views.start();
        disableCellEdit();
        try {
            AnalyticsTracker.initialize();
            if (savedInstanceState != null) {
                this.pendingFile = savedInstanceState.getString("TAKEPHOTO_KEY_FILE_PATH", null);
            }
        } catch (Throwable th) {
        }
        try {
            PremiumManager.init();
        } catch (Throwable th) {
        }
        loadConfiguration();
        this.cellEditor2 = new CellEditor(this);
        Intent cellEditor = new Intent();
        cellEditor.setAction("com.dalnevia.office.EDITOR_LAUNCHED");
        this.activity.sendBroadcast(cellEditor);
        FontsBizLogic.loadFonts(getActivity(), new FontsBizLogic.FontsCallback() {
            @Override
            public final void onFontsLoaded(FontsBizLogic.FontSelection fontSelection) {
                ExcelViewer.this.fontsLogic = fontSelection;
            }
        });
    }

    /**
     * Inflates the bottom bar layout and returns it as the fragment's view. The sheet tab bar and
     * the bottom bar's tab and ad containers are wired to it. The bottom bar holds those
     * containers through weak references, so it does not keep the views alive.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        this.secondaryLayout = inflater.inflate(R.layout.excel_bottom, container, false);
        this.sheetTab = getSheetTabBar();
        getBottomBar().tabsContainer = new WeakReference<>(this.secondaryLayout.findViewById(R.id.excel_tabs_container));
        getBottomBar().adContainer = new WeakReference<>(getAdContainer());
        // The tab bar is given this fragment both as its listener and as its viewer, so tab events
        // reach the selectSheet path.
        this.sheetTab.setListener(this);
        this.sheetTab.setExcelViewer(this);
        return this.secondaryLayout;
    }


    /**
     * Wires every widget and helper panel to this viewer before any document is opened or loaded.
     * Then it chooses the document source. The popup, column header and context menu controllers
     * are created last, after the document step, unless recovery fails and the method returns
     * early.
     */
    @Override
    public final View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.rootView = inflater.inflate(R.layout.excel_layout, container, false);
        ToolbarController state = getToolbarController();
        state.visible = this.isToolbarVisible;
        // With autoCommit true, no timer is made and the controller's autoHide flag is left as it
        // was.
        if (!this.autoCommit)
        {
            this.autoHideHelper = new AutoHideTimer();
            state.autoHide = true;
        }
        ExcelMenuHelper.setup(this, this.autoHideHelper);
        this.inputMethodManager = (InputMethodManager) this.activity.getSystemService("input_method");
        // Tablets show the cell position view and hide the fx button, and phones do the reverse.
        // The recalculate button gets this viewer as its click listener in both cases.
        if (ExcelFlags.isTablet) {
            getCellPositionView().setVisibility(View.VISIBLE);
            getFxButton().setVisibility(View.GONE);
            getRecalculateButton().setOnClickListener(this);
        } else {
            getCellPositionView().setVisibility(View.GONE);
            getFxButton().setVisibility(View.VISIBLE);
            getRecalculateButton().setOnClickListener(this);
        }
        if (!ExcelFlags.isTablet) {
            // Skips the chart editor only on SDK levels 12 and 13. For level 13 both tests fail
            // and nothing is created; for 11 or 21 one test holds and the editor is built. Tablets
            // never create it here.
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion < 12 || 13 < sdkVersion)
            {
                this.chartEditor = new ChartEditor(this);
                this.chartEditor.init();
            }
        }
        try
        {
            // Starts true and is cleared when the query returns an empty list, so cameraAllowed
            // ends up true only when at least one capture handler exists.
            boolean bl = true;
            this.cameraAllowed = false;
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            List<ResolveInfo> cameraIntents = this.activity.getPackageManager().queryIntentActivities(intent, 65536);
            if (cameraIntents.size() <= 0) {
                bl = false;
            }
            this.cameraAllowed = bl;
        } catch (Throwable th) {
            this.cameraAllowed = false;
        }
        this.displayMetrics = new DisplayMetrics();
        // Metrics must be filled before the scaling below. With density 1.5, an edge of 7 becomes
        // (int)(0.5 + 10.5) = 11.
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        // Scale the dp-based button bounds to pixels
        this.cachedRect = new Rect(
                (int) (0.5 + displayMetrics.density * BUTTON_BOUNDS.left),
                (int) (0.5 + displayMetrics.density * BUTTON_BOUNDS.top),
                (int) (0.5 + displayMetrics.density * BUTTON_BOUNDS.right),
                (int) (0.5 + displayMetrics.density * BUTTON_BOUNDS.bottom));
        TableView view = getTableView();
        view.setOnFocusChangeListener(this);
        view.setTableViewListener(this);
        view.setActivity(this);
        view.setSelectionRangeChangeListener(this);
        view.setVisibility(View.INVISIBLE);
        // The controller reaches the table view and this viewer only through weak references,
        // which do not keep either object reachable on their own.
        ToolbarController viewState = getToolbarController();
        if (view != null) {
            viewState.tableViewRef = new WeakReference<>(view);
        }
        ToolbarController holder = getToolbarController();
        holder.hostRef = new WeakReference<>(this);
        // Unlike cachedRect, cellBounds is scaled without rounding, so fractional pixel edges are
        // kept.
        this.cellBounds.set(drawRect.left * this.displayMetrics.density, drawRect.top * this.displayMetrics.density, drawRect.right * this.displayMetrics.density, drawRect.bottom * this.displayMetrics.density);
        getOkButton().setOnClickListener(this);
        getFxButton().setOnClickListener(this);
        TextView unfreezeView = getUnfreezeButton();
        unfreezeView.setClickable(true);
        unfreezeView.setOnClickListener(this);
        this.dirty = false;
        this.viewOnly = false;
        CellEditText cellText = (CellEditText) this.rootView.findViewById(R.id.cell_text);
        CellTextViewer cellTextViewer = (CellTextViewer) this.rootView.findViewById(R.id.cell_text_viewer);
        // On tablets, releasing a touch on the read-only viewer turns off inline editing, queues a
        // the active cell's edit and shows cell text mode. On phones the runnable does nothing.
        cellTextViewer.setOnTouchUpRunnable(() -> {
            if (ExcelFlags.isTablet) {
                inlineEditEnabled = false;
                pendingAction = this::editActiveCell;
                enterEditMode(true);
            }
        });
        // The viewer's typeface is reused for the formula bar and the inline editor, so all three
        // draw cell text with one face.
        Typeface typeface = cellTextViewer.getTypeface();
        // Tablets show only the read-only viewer. Phones show the editable cell text with a cancel
        // drawable, a cancel runnable and the popup bar.
        if (ExcelFlags.isTablet) {
            cellText.setVisibility(View.GONE);
            cellTextViewer.setVisibility(View.VISIBLE);
        } else {
            cellText.setVisibility(View.VISIBLE);
            cellText.setCancelDrawable(R.drawable.excel_reject);
            cellText.setCancelListener(new EditFocusRunnable());
            cellText.setPopupBarListener(this);
            cellTextViewer.setVisibility(View.GONE);
        }
        CellEditText formulaBar = getCellText();
        // This EditorActionListener instance is also given to the inline editor, so both editors
        // route editor actions through one handler.
        EditTextWatcher d1 = new EditTextWatcher();
        EditorActionListener e1 = new EditorActionListener();
        formulaBar.addTextChangedListener(d1);
        formulaBar.setOnEditorActionListener(e1);
        formulaBar.init();
        formulaBar.setOnFocusChangeListener(this);
        formulaBar.setFormulaRangeSelectionListener(this);
        formulaBar.setFormulaHintListener(this);
        formulaBar.setCursorVisible(true);
        formulaBar.setTypeface(typeface);
        // The text color comes from a color state list resource; any failure while reading it is
        // ignored and the default colors stay.
        try {
            int[] drawableState = formulaBar.getDrawableState();
            int[][] colors = (int[][]) Array.newInstance(Integer.TYPE, new int[] {1, 1});
            colors[0] = drawableState;
            XmlResourceParser xml = getResources().getXml(R.color.excelcursorcolors);
            formulaBar.setTextColor(ColorStateList.createFromXml(getResources(), xml));
        } catch (Throwable th) {}

        InlineCellText text = getInlineCellText();
        text.addTextChangedListener(new CellTextWatcher());
        text.setOnEditorActionListener(e1);
        text.init();
        text.setOnFocusChangeListener(this);
        text.setClickable(true);
        text.setCursorVisible(true);
        text.setGravity(112);
        text.setHeightChangeListener(this);
        text.setSelectionChangeLIstener(this);
        text.setPopupBarListener(this);
        text.setTextForced(" ");
        text.setSelection(0, 0);
        text.setTypeface(typeface);

        // The custom list gets ten comparison choices, from equals to below average. A clicked
        // position is read against this add order, so reordering the calls changes which choice
        // each position means.
        this.toolbarHelper = new ExcelFilterPanel(this);
        ExcelFilterPanel panel = this.toolbarHelper;
        FileOpenActivity fileActivity = panel.getViewer().activity;
        ListView mainList = panel.getMainList();
        ListView customList =  panel.getCustomList();
        ArrayAdapter adapter = new ArrayAdapter(fileActivity, R.layout.excel_filter_main_list_item, R.id.ef_main_item);
        adapter.add(AppContext.get().getString(R.string.ef_equals));
        adapter.add(AppContext.get().getString(R.string.ef_notequals));
        adapter.add(AppContext.get().getString(R.string.ef_greater));
        adapter.add(AppContext.get().getString(R.string.ef_greaterorequal));
        adapter.add(AppContext.get().getString(R.string.ef_less));
        adapter.add(AppContext.get().getString(R.string.ef_lessorequal));
        adapter.add(AppContext.get().getString(R.string.ef_between));
        adapter.add(AppContext.get().getString(R.string.ef_topn));
        adapter.add(AppContext.get().getString(R.string.ef_aboveaverage));
        adapter.add(AppContext.get().getString(R.string.ef_belowaverage));
        customList.setAdapter(adapter);
        customList.setOnItemClickListener(panel);
        // The main list has five entries: clear filter, two sort directions, custom and multiple
        // choice. The check list adapter starts empty.
        panel.mainAdapter = new ArrayAdapter(fileActivity, R.layout.excel_filter_main_list_item, R.id.ef_main_item);
        panel.mainAdapter.add(AppContext.get().getString(R.string.ef_clear_filter));
        panel.mainAdapter.add(AppContext.get().getString(R.string.ef_stol));
        panel.mainAdapter.add(AppContext.get().getString(R.string.ef_ltos));
        panel.mainAdapter.add(AppContext.get().getString(R.string.ef_custom));
        panel.mainAdapter.add(AppContext.get().getString(R.string.ef_multiplechoice));
        mainList.setAdapter(panel.mainAdapter);
        mainList.setOnItemClickListener(panel);
        ListView checkList = panel.getCheckList();
        panel.checkAdapter = new ArrayAdapter(fileActivity, R.layout.excel_filter_checkedlistitem, R.id.ef_text_item);
        checkList.setAdapter(panel.checkAdapter);
        checkList.setOnItemClickListener(panel);
        checkList.setChoiceMode(2);
        // Expand grows vertically from zero to full height while fading from 0.1 to 0.9, both over
        // 280 ms. Passing true makes the children share one interpolator.
        panel.expandAnimation = new AnimationSet(true);
        Animation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
        animation.setDuration(280);
        panel.expandAnimation.addAnimation(animation);
        animation = new AlphaAnimation(0.1f, 0.9f);
        animation.setDuration(280);
        panel.expandAnimation.addAnimation(animation);
        panel.expandAnimation.setAnimationListener(panel);
        // Hide shrinks over 280 ms but fades over 300 ms, so the whole set lasts 300 ms. Every set
        // reports back to the panel as its listener.
        panel.hideAnimation = new AnimationSet(true);
        animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
        animation.setDuration(280);
        panel.hideAnimation.addAnimation(animation);
        animation = new AlphaAnimation(1.0f, 0.3f);
        animation.setDuration(300);
        panel.hideAnimation.addAnimation(animation);
        panel.hideAnimation.setAnimationListener(panel);
        // The check list and the two transitions out of the main and custom lists use 200 ms
        // versions of the same scale-and-fade pattern.
        panel.checkListAnimation = new AnimationSet(true);
        animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
        animation.setDuration(200);
        panel.checkListAnimation.addAnimation(animation);
        animation = new AlphaAnimation(0.1f, 0.9f);
        animation.setDuration(200);
        panel.checkListAnimation.addAnimation(animation);
        panel.checkListAnimation.setAnimationListener(panel);
        panel.mainToCheckAnimation = new AnimationSet(true);
        animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
        animation.setDuration(200);
        panel.mainToCheckAnimation.addAnimation(animation);
        animation = new AlphaAnimation(0.9f, 0.1f);
        animation.setDuration(200);
        panel.mainToCheckAnimation.addAnimation(animation);
        panel.mainToCheckAnimation.setAnimationListener(panel);
        panel.customListAnimation = new AnimationSet(true);
        animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
        animation.setDuration(200);
        panel.customListAnimation.addAnimation(animation);
        animation = new AlphaAnimation(0.9f, 0.1f);
        animation.setDuration(200);
        panel.customListAnimation.addAnimation(animation);
        panel.customListAnimation.setAnimationListener(panel);
        // Both translations move by 100 along x from the start position over 280 ms, with no
        // vertical movement.
        panel.buttonsMoveAnimation = new TranslateAnimation(0, 100.0f, 0, 0.0f, 0, 0.0f, 0, 0.0f);
        panel.buttonsMoveAnimation.setAnimationListener(panel);
        panel.buttonsMoveAnimation.setDuration(280);
        panel.customListMoveAnimation = new TranslateAnimation(0, 100.0f, 0, 0.0f, 0, 0.0f, 0, 0.0f);
        panel.customListMoveAnimation.setAnimationListener(panel);
        panel.customListMoveAnimation.setDuration(280);
        panel.getOkButton().setOnClickListener(panel);
        panel.getCancelButton().setOnClickListener(panel);
        // The show and hide sets last 100 ms each. A failure while building them is logged, and
        // the rest of setup continues.
        this.cellSelector = new CellSelector(this);
        CellSelector selector = this.cellSelector;
        try {
            selector.showSet = new AnimationSet(true);
            animation = new ScaleAnimation(0.1f, 0.9f, 0.1f, 0.9f, 1, 0.5f, 1, 0.5f);
            animation.setDuration(100);
            selector.showSet.addAnimation(animation);
            animation = new AlphaAnimation(0.1f, 0.9f);
            animation.setDuration(100);
            selector.showSet.addAnimation(animation);
            selector.hideSet = new AnimationSet(true);
            animation = new ScaleAnimation(1.0f, 0.3f, 1.0f, 0.3f, 1, 0.5f, 1, 0.5f);
            animation.setDuration(100);
            selector.hideSet.addAnimation(animation);
            animation = new AlphaAnimation(1.0f, 0.3f);
            animation.setDuration(100);
            selector.hideSet.addAnimation(animation);
        } catch (Throwable th2) {
            Log.w("", th2);
        }

        // Format panel wiring is skipped when it has no viewer or no value list. Its show and hide
        // animations repeat the filter panel's 280 and 300 ms timings.
        this.cellEditor = new FormatPanel(this);
        FormatPanel panel2 = this.cellEditor;
        ExcelViewer viewer = panel2.getViewer();
        if (viewer != null)
        {
            FileOpenActivity viewerActivity = viewer.activity;
            ListView valueList = panel2.getValueList();
            if (valueList != null)
            {
                panel2.valueAdapter = new ArrayAdapter(viewerActivity, R.layout.excel_value_list_item, R.id.excel_value_list_main_item);
                valueList.setOnItemClickListener(panel2);
                valueList.setAdapter(panel2.valueAdapter);
                panel2.showAnimation = new AnimationSet(true);
                ScaleAnimation scaleAnim = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
                scaleAnim.setDuration(280);
                panel2.showAnimation.addAnimation(scaleAnim);
                AlphaAnimation alphaAnim = new AlphaAnimation(0.1f, 0.9f);
                alphaAnim.setDuration(280);
                panel2.showAnimation.addAnimation(alphaAnim);
                panel2.showAnimation.setAnimationListener(panel2);
                panel2.hideAnimation = new AnimationSet(true);
                ScaleAnimation scaleAnim2 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
                scaleAnim2.setDuration(280);
                panel2.hideAnimation.addAnimation(scaleAnim2);
                AlphaAnimation alphaAnim2 = new AlphaAnimation(1.0f, 0.3f);
                alphaAnim2.setDuration(300);
                panel2.hideAnimation.addAnimation(alphaAnim2);
                panel2.hideAnimation.setAnimationListener(panel2);
            }
        }

        getNumberKeys().setExcelActivity(this);
        loadConfiguration();
        // A failure while setting the text size is ignored, and the widget keeps its existing
        // size.
        try {
            getTextSize().setTextSize(2, 15.0f);
        } catch (Throwable th3) {}

        getTextBox().addTextChangedListener(new InlineTextWatcher());
        this.navigator = new SheetNavigator(this);
        Intent intent = this.activity.getIntent();
        getTempFiles();
        String path = null;
        try {
            // Saved state wins over the intent: restored becomes true only when the bundle holds
            // doc_info, and then the intent is never examined. Anything thrown inside this block
            // is swallowed, and setup continues after it.
            boolean restored = false;
            // Restore the state saved by a previous instance
            if (savedInstanceState != null) {
                DocumentInfo savedDocInfo = (DocumentInfo) savedInstanceState.getSerializable("doc_info");
                if (savedDocInfo != null) {
                    this.documentInfo = savedDocInfo;
                    this.lastSearchForward = savedInstanceState.getBoolean("lastSearchFor");
                    boolean chartActive = savedInstanceState.getBoolean("chartActive");
                    this.activeSheet = savedInstanceState.getInt("activeSheetIdx");
                    this.password = savedInstanceState.getString("87yn4vgt");
                    this.decrypter = (OOXMLDecrypter) savedInstanceState.getSerializable("trev8g7n");
                    // Table state is restored only when no chart was active; otherwise
                    // savedTableState stays null.
                    if (!chartActive) {
                        this.savedTableState = null;
                        TableView.TableViewState tableState = new TableView.TableViewState();
                        if (tableState.restoreFromBundle(savedInstanceState)) {
                            this.savedTableState = tableState;
                        }
                    }
                    this.editModeEventSent = savedInstanceState.getBoolean(".SK_IS_EDIT_MODE_USED_F_EVENT_SENT", false);
                    this.spellCheckEventSent = savedInstanceState.getBoolean(".SK_IS_SPELL_CHECK_USED_F_EVENT_SENT", false);
                    // Reopens the saved data file path after the password, decrypter and table
                    // state have been read back.
                    openDocument(this.documentInfo._dataFilePath);
                    restored = true;
                }
            }
            if (!restored && intent != null) {
                String action = intent.getAction();
                // A NEW_DOCUMENT intent with an assets or template URI loads that document. Any
                // other URI, or none, loads the default workbook and initializes a new one,
                // keeping the URI path in pendingText when a URI exists.
                if (action.equals("com.dalnevia.office.OfficeIntent.NEW_DOCUMENT")) {
                    Uri data = intent.getData();
                    if (data != null && (data.getScheme().equals("assets") || data.getScheme().equals("template"))) {
                        this.isUnderlineActive = true;
                        loadDocument(getTempFiles());
                    } else {
                        this.hasFormatPainter = true;
                        if (data != null) {
                            this.pendingText = data.getPath();
                        }
                        loadDefaultWorkbook();
                        initNewDocument();
                    }
                } else if (action.equals("com.dalnevia.office.OfficeIntent.RECOVER_DOCUMENT") || action.equals("com.dalnevia.office.OfficeIntent.RECOVER_NEW_DOCUMENT")) {
                    this.isItalicActive = true;
                    Uri data = intent.getData();
                    if (data == null) {
                    } else {
                        String recoverScheme = data.getScheme();
                        if (recoverScheme != null && !recoverScheme.equals("file") && !recoverScheme.equals("template")) {
                        } else {
                            path = data.getPath();
                        }
                    }
                    if (!recoverDocument(intent.getBooleanExtra("com.fenlerel.files.remote_readonly", false), path, getTempFiles(), intent.getAction().equals("com.dalnevia.office.OfficeIntent.RECOVER_NEW_DOCUMENT"))) {
                        // When recovery reports failure the method returns at once, which skips
                        // the mode choice and the popup, column header and context menu setup
                        // below.
                        return this.rootView;
                    }
                } else if (intent.getData() != null) {
                    intent.getData();
                    loadDocument(getTempFiles());
                }
            }
            // New, template and recovered documents start in edit mode unless a saved mode exists
            boolean viewMode = savedInstanceState != null && savedInstanceState.containsKey("viewMode") ? savedInstanceState.getBoolean("viewMode") : !this.hasFormatPainter && !this.isUnderlineActive && !this.isItalicActive && !VersionCompatibilityUtils.isEditModeDefault();
            // Example: a plain file open with no saved mode gives viewMode = !isEditModeDefault().
            // A new blank document sets hasFormatPainter, which makes viewMode false and enters
            // cell text mode.
            if (viewMode) {
                enterViewMode(false);
            } else {
                enterEditMode(false);
            }
        } catch (Throwable th4) {
        }

        // These steps also run when the document step threw, because that exception was swallowed
        // above.
        this.cellMenu = new PopupBarController(this);
        com.fenlerel.kddi.KddiSupport.init(this.activity);
        PremiumManager.get().refreshLicense();
        // The active image name and MIME type come back only from a saved bundle; otherwise both
        // stay null.
        if (savedInstanceState != null) {
            this.activeImageFileName = savedInstanceState.getString("_activeImageFileName");
            this.activeImageMimeType = savedInstanceState.getString("_activeImageMimeType");
        }
        this.columnHeaderHelper = new ColumnHeaderHelper(this);
        this.contextMenuController = new ContextMenuController(this);
        this.spellChecker = this.contextMenuController;
        return this.rootView;
    }


    /**
     * Maps a list click to a boolean: position 0 passes true to onOptionSelected, and every other
     * position passes false.
     */
    private final class OptionItemClickListener implements AdapterView.OnItemClickListener
    {
        private OptionItemClickListener()
        {
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            boolean isFirst = position == 0;
            ExcelViewer.this.toggleSpellCheck(isFirst);
        }
    }


    /**
     * Forwards a toggle only when autoHideHelper exists and the menu toolbar has auto-hide
     * enabled. True restarts the idle countdown and false cancels it, and any exception is
     * dropped.
     */
    public final class AutoHideListener implements BooleanCallback
    {
        @Override
        public final void onAutoHideToggled(boolean enabled)
        {
            try
            {
                if (ExcelViewer.this.autoHideHelper != null && ExcelViewer.this.getToolbarController().autoHide)
                {
                    if (enabled)
                    {
                        ExcelViewer.this.autoHideHelper.restartIdleTimer();
                        return;
                    }
                    ExcelViewer.this.autoHideHelper.cancelIdleTimer();
                }
            }
            catch (Throwable th)
            {
            }
        }
    }


    /**
     * Keeps at most one pending idle timer, because every restart cancels the previous one first.
     */
    public final class AutoHideTimer implements TwoRowMenuHelper.ActivityListener
    {
        /**
         * Null when no hide is pending; cancelIdleTimer resets it to null.
         */
        private Timer idleTimer;

        /**
         * Cancel stops the timer and its thread, and purge drops any cancelled tasks. Clearing the
         * field lets the next restart build a new Timer, because a cancelled one cannot schedule
         * again.
         */
        public final void cancelIdleTimer()
        {
            if (this.idleTimer == null)
            {
                return;
            }
            try
            {
                this.idleTimer.cancel();
                this.idleTimer.purge();
                this.idleTimer = null;
            }
            catch (Throwable th)
            {
            }
        }

        /**
         * No timer is scheduled while the text box is being edited, so no auto-hide happens until
         * a later restart finds editing over. Otherwise HideTimerTask runs after 15000 ms, which
         * is 15 s, without further activity.
         */
        public final void restartIdleTimer()
        {
            try
            {
                cancelIdleTimer();
                if (!ExcelViewer.this.getTableView().isTextBoxEditing())
                {
                    this.idleTimer = new Timer();
                    this.idleTimer.schedule(new HideTimerTask(), 15000L);
                }
            }
            catch (Throwable th)
            {
            }
        }

        @Override
        public final void onActivity()
        {
            restartIdleTimer();
        }
    }

    /**
     * Applies the new validation to the given range through the table view; any exception is
     * dropped and no error reaches the user.
     */
    private final class DataValidationCallback implements DataValidationDialog.Listener
    {
        private DataValidationCallback()
        {
        }

        @Override
        public final void onValidationAdded(org.apache.poi.hssf.b.CellRangeAddress range, AddDataValidationCommand.Options validation)
        {
            try
            {
                ExcelViewer.this.getTableView().addDataValidation(range, validation);
            }
            catch (Throwable th)
            {
            }
        }
    }

    /**
     * Always stores the two analytics flags; everything that depends on a document is written only
     * when a workbook is loaded.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        if (state == null)
            return;

        try
        {
            state.putString("TAKEPHOTO_KEY_FILE_PATH", pendingFile);
        }
        catch (Throwable th)
        {
            // ignore
        }

        if (workbook != null)
        {
            state.putSerializable("doc_info", documentInfo);
            state.putBoolean("lastSearchFor", lastSearchForward);

            ChartView chart = (ChartView) rootView.findViewById(R.id.excel_chartview);
            // The table state is skipped while a chart is on screen, because the chart replaces
            // the table view at that time.
            boolean chartActive = (chart != null && chart.isShown());
            state.putBoolean("chartActive", chartActive);
            state.putBoolean("viewMode", modeState.viewMode);
            state.putInt("activeSheetIdx", getActiveSheetIndex());

            if (!chartActive)
            {
                TableView.TableViewState tvs = getTableView().getTableViewState();
                if (tvs != null)
                {
                    try
                    {
                        // A version value is stored next to the table fields so that a reader can
                        // reject a layout it does not know.
                        state.putInt("1_TableViewState._version", 1048577);
                        state.putInt("2_TableViewState._sheetIdx", tvs._sheetIdx);
                        state.putInt("3_TableViewState._selection.top", tvs._selection.top);
                        state.putInt("4_TableViewState._selection.bottom", tvs._selection.bottom);
                        state.putInt("5_TableViewState._selection.left", tvs._selection.left);
                        state.putInt("6_TableViewState._selection.right", tvs._selection.right);
                        state.putInt("7_TableViewState._selection.selCol", tvs._selection.selCol);
                        state.putInt("8_TableViewState._selection.selRow", tvs._selection.selRow);
                        state.putBoolean("9_TableViewState._selection.bColSelected", tvs._selection.bColSelected);
                        state.putBoolean("a_TableViewState._selection.bRowSelected", tvs._selection.bRowSelected);
                        state.putInt("b_TableViewState._scrollX", tvs._scrollX);
                        state.putInt("c_TableViewState._scrollY", tvs._scrollY);
                        state.putInt("d_TableViewState._fr_scrollX", tvs._fr_scrollX);
                        state.putInt("e_TableViewState._fr_scrollY", tvs._fr_scrollY);
                        state.putInt("f_TableViewState._zoom", tvs._zoom);
                    } catch (Throwable th)
                    {
                        // ignore
                    }
                }
            }

            // Storing the password and the serializable decrypter lets a recreated fragment reopen
            // a protected .xlsx through the first branch of the PASSWORD_PROTECTED_XLSX case with
            // no prompt.
            state.putString("87yn4vgt", password);
            state.putSerializable("trev8g7n", decrypter);
            state.putString("_activeImageFileName", activeImageFileName);
            state.putString("_activeImageMimeType", activeImageMimeType);
        }

        state.putBoolean(".SK_IS_EDIT_MODE_USED_F_EVENT_SENT", editModeEventSent);
        state.putBoolean(".SK_IS_SPELL_CHECK_USED_F_EVENT_SENT", spellCheckEventSent);
    }

    /**
     * With a null name, a new document is created: on the main thread through FileOpenAsyncTask,
     * and on any other thread synchronously, followed by onNewDocumentCreated.
     */
    @Override
    protected final void openDocument(String name)
    {
        if (name == null)
        {
            if (Looper.myLooper() == Looper.getMainLooper())
            {
                (new FileOpenAsyncTask()).execute();
            }
            else
            {
                loadDefaultWorkbook();
                onNewDocumentCreated();
            }
        }
        else
        {
            try
            {
                Uri fileUri = Uri.parse("file://" + Uri.encode(name, "/"));
                documentInfo.getDisplayName();
                DocumentInfo info = documentInfo;

                // No MIME type is given, so format recognition depends on the path alone.
                openDocument(fileUri, null);
                onDocumentOpened();
            }
            catch (Throwable th)
            {
                ErrorReporter.report(activity, th, null);
            }
        }
    }

    /**
     * Starts the binary workbook loader on a read-only stream of the file; password may be null
     * for an unprotected file.
     */
    protected final void loadFromUri(Uri fileUri, String password)
    {
        pendingRow = 0;
        canUndo = true;

        try
        {
            // Failure to open the stream is swallowed here; the null check below decides whether
            // loading goes on or the activity finishes.
            fileStream = new RandomAccessFile(fileUri.getPath(), "r");
        }
        catch (Exception e)
        { }

        if (fileStream != null)
        {
            showLoading();
            currentLoader = new WorkbookLoader(fileStream, password, this, getTempFiles());
            currentLoader.start();
        }
        else
            activity.finish();
    }

    /**
     * Lazily creates the temp file factory once, from the TEMP_PATH intent extra; later calls
     * return the cached instance.
     */
    private TempFileFactory getTempFiles()
    {
        if (tempFiles == null)
            tempFiles = TempFiles.get(activity.getIntent().getStringExtra("com.dalnevia.office.TEMP_PATH"));
        return tempFiles;
    }

    public final void openUri(Uri fileUri)
    {
        openDocument(fileUri, null);
    }

    /**
     * Dispatches on the recognised format; each branch records the importer file type in documentInfo,
     * sets pendingRow and canUndo, and starts the matching loader or prompt.
     */
    public final void openDocument(Uri fileUri, String mimeType)
    {
        try
        {
            FormatRecognizer.Format format = FormatRecognizer.recognize(mimeType, fileUri.getPath());

            switch (format)
            {
                case XLS:
                    documentInfo._importerFileType = ".xls";

                    loadFromUri(fileUri, (String) null);
                    break;

                case PASSWORD_PROTECTED_XLS:
                    documentInfo._importerFileType = ".xls";

                    canUndo = true;
                    // A password already kept from a previous open is reused, so the prompt is
                    // shown only the first time.
                    if (password != null)
                    {
                        try
                        {
                            loadFromUri(fileUri, password);
                        }
                        catch (Throwable th)
                        {
                            failed(th);
                        }
                    }
                    else
                    {
                        String displayName = documentInfo.getDisplayName();
                        String cutted = displayName;
                        // Falls back to the last URI segment when there is no display name, e.g.
                        // ".../docs/budget.xls" shows as "budget.xls".
                        if (displayName == null)
                            cutted = fileUri.getLastPathSegment();
                        ExcelEnterPasswordDialog.showDialog(activity, new FileOpenCallback(fileUri), cutted);
                    }
                    break;

                case XLSX:
                    documentInfo._importerFileType = ".xlsx";

                    fileStream = null;
                    pendingRow = 1;
                    showLoading();
                    canUndo = true;
                    currentLoader = new XlsxLoader(fileUri, this, getTempFiles());
                    currentLoader.start();
                    break;

                case PASSWORD_PROTECTED_XLSX:
                {
                    documentInfo._importerFileType = ".xlsx";

                    fileStream = null;
                    canUndo = true;
                    File file = new File(fileUri.getPath());
                    // Throws FileNotFoundException for a missing file, which the outer catch turns
                    // into a not-found error naming the file.
                    RandomAccessFile rfile = new RandomAccessFile(file, "r");
                    OOXMLEncryptionInfo ei = null;
                    try
                    {
                        // Both a password and a decrypter are needed to skip straight to
                        // decryption; otherwise the encryption info is read again from the file.
                        if (password != null && decrypter != null)
                        {
                            showLoading();
                            decrypter.setInput(rfile);
                            currentLoader = new PasswordXlsxLoader(decrypter, this, tempFiles, password);
                            currentLoader.start();
                        }
                        else
                        {
                            // try Excel's default encryption password before asking the user
                            try
                            {
                                this.decrypter = OOXMLEncryptionInfo.read(rfile).createDecrypter("VelvetSweatshop", null);
                                // The field is set only after createDecrypter succeeds; if it
                                // throws, decrypter is reset and the field keeps its previous
                                // value.
                                password = "VelvetSweatshop";
                            }
                            catch (Throwable e) { decrypter = null; }
                            if (decrypter != null)
                            {
                                // Reading the encryption info moved the file pointer, so the
                                // stream is rewound before the decrypter reads it from the start.
                                rfile.seek(0L);
                                showLoading();
                                decrypter.setInput(rfile);

                                currentLoader = new PasswordXlsxLoader(decrypter, this, tempFiles, password);
                                currentLoader.start();
                            }
                            else
                            {
                                // Rewound again because the failed attempt may have read part of
                                // the header.
                                rfile.seek(0L);
                                ei = OOXMLEncryptionInfo.read(rfile);
                                if (ei.isSupported())
                                {
                                    String displayName = documentInfo.getDisplayName();
                                    String cutted = displayName;
                                    if (displayName == null)
                                        cutted = fileUri.getLastPathSegment();
                                    // The open file and the parsed encryption info go to
                                    // XlsxOpenTask, which resumes the load once the user enters a
                                    // password.
                                    ExcelEnterPasswordDialog.showDialog(activity, new XlsxOpenTask(rfile, ei, getTempFiles()), cutted);
                                }
                                else
                                {
                                    throw new UnsupportedCryptographyException("The file's encryption can't be read");
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // The file is closed only when an exception occurs; on success it stays
                        // open for the decrypter or the prompt task, and the rethrown exception
                        // reaches the outer handlers.
                        rfile.close();
                        throw e;
                    }
                    break;
                }

                case ODS:
                    // Edit mode is changed before the feature check, and the event is logged
                    // whatever the check returns; when the check fails, nothing is loaded.
                    updateEditMode(false, true);
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, (String) null, "OPEN_DOCS_FORMAT");
                    if (FeaturesCheck.run(activity, FeaturesCheck.OPEN_DOCS_FORMAT, true))
                    {
                        prepareOdfDocument();
                        documentInfo._importerFileType = ".ods";
                        // ODS documents always open read-only and flagged as ODF.
                        documentInfo._readOnly = true;
                        documentInfo._isODF = true;
                        fileStream = null;

                        pendingRow = 3;
                        showLoading();
                        canUndo = true;

                        // A new registry is created for every ODS open and passed to the loader
                        // with a callback bound to this URI.
                        cryptoHelper = new OdfManifestFileRegistry();
                        currentLoader = new OdsLoader(fileUri, this, getTempFiles(), cryptoHelper, null, new OdsOpenCallback(fileUri));
                        currentLoader.start();
                    }
                    break;

                // Any unrecognised format is handled as CSV; the URI is stored and
                // awaitingCsvSettings is set before posting ShareFileRunnable to the UI thread.
                default:
                    this.fileUri = fileUri;

                    documentInfo._importerFileType = ".csv";
                    fileStream = null;
                    pendingRow = 2;
                    canUndo = true;
                    awaitingCsvSettings = true;

                    runOnUi(new ShareFileRunnable(fileUri));
                    break;
            }
        }
        catch (FileNotFoundException e)
        {
            // The replacement exception carries only the file name, so the error shows the name
            // rather than the full path.
            ErrorReporter.report((Activity) activity, (Throwable) new FileNotFoundException(FileUtils.getFileName(fileUri.toString())), (File) null, (String) null);
        }
        catch (Throwable e)
        {
            // Every other failure, including UnsupportedCryptographyException, is wrapped as a
            // corrupted-file error.
            failed(new FileCorruptedException(e));
        }
    }

    /**
     * Builds a new workbook with three empty sheets and passes it to loaded() as if a loader had
     * produced it; the intent's data URI, if any, becomes the document URI.
     */
    private void loadDefaultWorkbook()
    {
        Intent intent = activity.getIntent();
        Uri toOpen = intent.getData();
        if (toOpen != null)
            setDocumentUri(toOpen);

        try
        {
            hasFormatPainter = true;
            org.apache.poi.hssf.usermodel.HSSFWorkbook workbook2 = new org.apache.poi.hssf.usermodel.HSSFWorkbook(getTempFiles(), true);
            workbook2.b("Sheet 1");
            workbook2.b("Sheet 2");
            workbook2.b("Sheet 3");
            loaded(workbook2, true);
        }
        catch (Throwable e)
        {
            ErrorReporter.report(activity, e, null);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // View mode inflates the viewer menu only; edit mode inflates two menu resources in order,
        // so the items of both appear together.
        if (modeState.viewMode)
        {
            inflater.inflate(R.menu.excel_menu_viewer, menu);
        }
        else
        {
            inflater.inflate(R.menu.excel_active_menu, menu);
            inflater.inflate(R.menu.excel_menu, menu);
        }

        // The menu is kept so that its items can be updated after creation.
        this.menu = menu;
    }

        /**
         * Groups of menu item ids switched together by onPrepareOptionsMenu: table-only items are
         * enabled only when no chart is shown, and chart-only items are visible only when one is.
         */
        private static final int[] TABLE_ONLY_ITEMS = {R.id.excel_find, R.id.excel_freeze, R.id.go_to_cell,
                R.id.excel_sort, R.id.excel_filter_menu, R.id.excel_removefilter_menu, R.id.excel_insert_function,
                R.id.excel_name_manager, R.id.excel_data_validation, R.id.excel_conditional_formatting};
        private static final int[] CHART_ONLY_ITEMS = {R.id.chart_tools};
        /**
         * Edit and format item groups, made visible only for a table selection that is not in
         * text-box editing.
         */
        private static final int[] TABLE_EDIT_ITEMS = {R.id.excel_clearcontents, R.id.excel_delete, R.id.excel_insert,
                R.id.excel_insert_cells, R.id.excel_insert_row, R.id.excel_insert_column, R.id.excel_autosumhome};
        private static final int[] TABLE_FORMAT_ITEMS = {R.id.excel_format, R.id.excel_formatcells, R.id.excel_border,
                R.id.excel_font_name, R.id.excel_font_size, R.id.excel_format_table};

        /**
         * When false, onPrepareOptionsMenu redraws the highlight color indicator on its menu item;
         * when true, that indicator is left as it is.
         */
        private boolean flagC = false;
        /**
         * Same gate as flagC, but for the text color indicator.
         */
        private boolean flagD = false;

    // Passes the picked color to setFontColor; clearing the color does nothing.
    protected final class ColorPickListener implements ColorPicker.OnColorSelectedListener {
        @Override
        public final void setColor(final int newValue) {
            ExcelViewer.this.setFontColor(newValue);
        }
        @Override
        public final void reset() {
        }
    }

    /**
     * Calls invalidate on the table view with no null check, so it expects the view to exist. It
     * is meant to run on the UI thread, because View.invalidate is only valid there.
     */
    protected final class InvalidateRunnable implements Runnable {
        @Override
        public final void run() {
            TableView view = getTableView();
            view.invalidate();
        }
    }

        /**
         * Handles the dialog shown before data validation is added. It keeps the sheet model and
         * range so they can be passed on to DataValidationDialog if the user goes ahead.
         */
        private final class DataValidationConfirmListener implements DialogInterface.OnClickListener {
                private org.apache.poi.hssf.usermodel.DataValidations.DataValidation sheetModel;
                private org.apache.poi.hssf.b.CellRangeAddress range;

                public DataValidationConfirmListener(final org.apache.poi.hssf.usermodel.DataValidations.DataValidation sheetModel, final org.apache.poi.hssf.b.CellRangeAddress range) {
                        this.sheetModel = sheetModel;
                        this.range = range;
                }

                @Override
                public final void onClick(final DialogInterface dialog, final int button) {
                        // The values -3 and -1 are Android's DialogInterface.BUTTON_NEUTRAL and
                        // BUTTON_POSITIVE. Any other button, such as negative (-2), falls through
                        // and does nothing.
                        if (button == -3) { // expand to merged
                                expandSelectionToMerged();
                        } else if (button == -1) { // apply
                                // Opens the validation dialog on the stored range, and gives it a
                                // DataValidationCallback so a completed validation is added to the
                                // table view.
                                DialogUtils.show(new DataValidationDialog(
                                        ExcelViewer.this,
                                        getActiveSheet(),
                                        range,
                                        sheetModel,
                                        new DataValidationCallback()));
                        }
                }

        }

        /**
         * Called before the options menu is shown. It rewrites visibility, enabled state, checked
         * state and titles on each call, so every item needs an explicit value here or it keeps
         * whatever the previous call set. There are three paths: a custom early exit, a
         * viewer-mode branch that returns early, and the full editor path that syncs format
         * toggles with the selection.
         */
        @Override
        public void onPrepareOptionsMenu(final Menu theMenu) {
                super.onPrepareOptionsMenu(theMenu);

                // When prepareMenu reports true, the menu is taken as fully handled and none of
                // the state below is applied.
                if (prepareMenu(theMenu)) {
                        return;
                }
                setupOptionsMenu(theMenu);

                // Viewer mode sets only navigation, view and print items and returns at the end of
                // the branch, so none of the editing state below is touched.
                if (ExcelFlags.viewerMode) {
                        final MenuItem registerMenuItem = theMenu.findItem(R.id.excel_register);
                        // This assumes the viewer-mode menu always has a register item, since
                        // findItem's result is used without a null check.
                        registerMenuItem.setVisible(PremiumManager.get().shouldShowUpgrade());

                        final MenuItem m = theMenu.findItem(R.id.excel_freeze);
                        // Both branches set the same icon; only the title switches between
                        // unfreeze and freeze, depending on hasTableModel().
                        if (getTableView().hasTableModel()) {
                                m.setIcon(R.drawable.excel_freeze);
                                m.setTitle(R.string.excel_unfreeze_menu);
                        } else {
                                m.setIcon(R.drawable.excel_freeze);
                                m.setTitle(R.string.excel_freeze_menu);
                        }

                        // A chart view that exists and is shown switches the viewer menu to chart
                        // mode, where the table navigation items have no meaning.
                        final ChartView s = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
                        if ((s != null) && s.isShown()) {
                                MenuItem vMenuItem = theMenu.findItem(R.id.excel_vieweredit);
                                // Edit mode stays offered in chart mode when isEditModeAvailable()
                                // allows it.
                                if (vMenuItem != null) { vMenuItem.setVisible(isEditModeAvailable());
                                }
                                final MenuItem sMenuItem = theMenu.findItem(R.id.excel_search);
                                // In chart mode, search, freeze, go-to-cell, both screen toggles
                                // and fit-column are hidden. Each lookup is null-checked because
                                // these items may not be in every menu layout.
                                if (sMenuItem != null) { sMenuItem.setVisible(false);
                                }

                                final MenuItem vMenuItem2 = theMenu.findItem(R.id.excel_freeze);
                                if (vMenuItem2 != null) { vMenuItem2.setVisible(false);
                                }
                                final MenuItem vMenuItem3 = theMenu.findItem(R.id.go_to_cell);
                                if (vMenuItem3 != null) { vMenuItem3.setVisible(false);
                                }
                                final MenuItem vMenuItem4 = theMenu.findItem(R.id.excel_full_screen);
                                if (vMenuItem4 != null) { vMenuItem4.setVisible(false);
                                }
                                final MenuItem vMenuItem5 = theMenu.findItem(R.id.excel_normal_screen);
                                if (vMenuItem5 != null) { vMenuItem5.setVisible(false);
                                }
                                final MenuItem vMenuItem6 = theMenu.findItem(R.id.excel_fit_column);
                                if (vMenuItem6 != null) { vMenuItem6.setVisible(false);
                                }

                                vMenuItem = theMenu.findItem(R.id.excel_print_as_pdf);
                                if (vMenuItem != null) {
                                        // Print-as-PDF is shown only when the activity can print;
                                        // the same check is repeated in the other branch and again
                                        // in the editor path.
                                        if (PrintHelper.canPrint(this.activity)) {
                                                vMenuItem.setVisible(true);
                                        } else {
                                                vMenuItem.setVisible(false);
                                        }
                                }
                        } else {
                                // Table mode in the viewer: the navigation items are shown again,
                                // so a switch back from a chart does not leave them hidden.
                                MenuItem vMenuItem = theMenu.findItem(R.id.excel_vieweredit);
                                if (vMenuItem != null) { vMenuItem.setVisible(isEditModeAvailable());
                                }

                                final MenuItem vMenuItem2 = theMenu.findItem(R.id.excel_freeze);
                                if (vMenuItem2 != null) { vMenuItem2.setVisible(true);
                                }

                                final MenuItem vMenuItem3 = theMenu.findItem(R.id.go_to_cell);
                                if (vMenuItem3 != null) { vMenuItem3.setVisible(true);
                                }

                                final MenuItem sMenuItem = theMenu.findItem(R.id.excel_search);
                                if (sMenuItem != null) { sMenuItem.setVisible(true);
                                }

                                MenuItem vMenuItem4 = theMenu.findItem(R.id.excel_full_screen);
                                if (vMenuItem4 != null) {
                                        // Exactly one of the two screen items is visible:
                                        // full-screen while not full screen, normal-screen while
                                        // full screen.
                                        vMenuItem4.setVisible(!this.fullScreen);
                                        vMenuItem4.setEnabled(true);
                                }
                                final MenuItem vMenuItem5 = theMenu.findItem(R.id.excel_normal_screen);
                                if (vMenuItem5 != null) { vMenuItem5.setVisible(this.fullScreen);
                                }

                                final MenuItem vMenuItem6 = theMenu.findItem(R.id.excel_fit_column);
                                if (vMenuItem6 != null) { vMenuItem6.setVisible(true);
                                }

                                vMenuItem = theMenu.findItem(R.id.excel_print_as_pdf);
                                if (vMenuItem != null) {
                                        if (PrintHelper.canPrint(this.activity)) {
                                                vMenuItem.setVisible(true);
                                        } else {
                                                vMenuItem.setVisible(false);
                                        }
                                }
                        }
                        // Ends viewer-mode preparation, so the editor-only code below never runs
                        // in viewer mode.
                        return;
                }

                final TableView v = getTableView();
                // The editor path branches on this everywhere: chart mode skips every
                // selection-dependent item.
                final boolean hasChart = hasChartView();

                final MenuItem freezeItem = theMenu.findItem(R.id.excel_freeze);
                // Here the freeze title alone is switched; the icon is left as the menu defines
                // it.
                if (v.hasTableModel()) {
                        freezeItem.setTitle(R.string.excel_unfreeze_menu);
                } else {
                        freezeItem.setTitle(R.string.excel_freeze_menu);
                }

                MenuHelper.setItemsEnabled(theMenu, TABLE_ONLY_ITEMS, !hasChart);
                MenuHelper.setItemsVisible(theMenu, CHART_ONLY_ITEMS, hasChart);

                if (!hasChart) {
                        // During text-box editing the cell edit and format groups are hidden,
                        // because they act on cells and not on the text being edited.
                        final boolean enabled = !getTableView().isTextBoxEditing();

                        MenuHelper.setItemsVisible(theMenu, TABLE_EDIT_ITEMS, enabled);
                        MenuHelper.setItemsVisible(theMenu, TABLE_FORMAT_ITEMS, enabled);

                        // visible when supported:
                        boolean visible = FeaturesCheck.isVisible(FeaturesCheck.EXCEL_FORMAT_PAINTER);
                        MenuUtils.setVisible(theMenu, R.id.excel_formatpainter, visible);

                        visible = FeaturesCheck.isVisible(FeaturesCheck.INSERT_FILTER);
                        MenuUtils.setVisible(theMenu, R.id.excel_filter_menu, visible);
                }
                // Each of these locals is given a value on every branch below, so later code can
                // read them without null-initialization. A non-null spanInfo means "format state
                // comes from the text box"; otherwise it comes from style.
                final org.apache.poi.hssf.usermodel.HSSFCellStyle style;
                final SpanInfo spanInfo;
                final int hAlign;
                final int vAlign;
                if (!hasChart) {
                        // Obtains a style object from the workbook and passes the table's
                        // selection style into it, so later reads reflect the current selection.
                        style = this.workbook.q();
                        style.a(v.getSelectionStyle());
                        if (v.isTextBoxEditing()) {
                                final TextBoxEditManager textBoxEditManager = v.getTextBoxEditManager();
                                if (textBoxEditManager != null) {
                                        spanInfo = textBoxEditManager.getSpanInfo();
                                        // In a text box the alignment comes from the edit manager.
                                        // Vertical alignment falls back to 0 when the manager has
                                        // no textFormat, and 0 is the value that checks the
                                        // top-align item below.
                                        hAlign = textBoxEditManager.getHorizontalAlignment();
                                        vAlign = textBoxEditManager.textFormat == null ? 0 : textBoxEditManager.textFormat.verticalAlignment;
                                } else {
                                        spanInfo = null;
                                        // Defaults 1 and 0 check the left-align and top-align
                                        // items, but they are only used for alignment when
                                        // spanInfo is non-null, which these branches never make
                                        // it.
                                        hAlign = 1;
                                        vAlign = 0;
                                }
                        } else {
                                spanInfo = null;
                                hAlign = 1;
                                vAlign = 0;
                        }

                        // With an active sheet filter manager, only the remove-filter item is
                        // shown; without one, only the filter item is shown. Both are hidden while
                        // a text box is being edited.
                        if (v != null && !v.isTextBoxEditing()) {
                                if (v.getSheetFilterManager() != null) {
                                        theMenu.findItem(R.id.excel_filter_menu).setVisible(false);
                                        theMenu.findItem(R.id.excel_removefilter_menu).setVisible(true);
                                } else {
                                        theMenu.findItem(R.id.excel_filter_menu).setVisible(true);
                                        theMenu.findItem(R.id.excel_removefilter_menu).setVisible(false);
                                }
                        } else {
                                theMenu.findItem(R.id.excel_filter_menu).setVisible(false);
                                theMenu.findItem(R.id.excel_removefilter_menu).setVisible(false);
                        }
                } else {
                        // In chart mode there is no selection style or span, so every format block
                        // below is skipped by its null checks or by the !hasChart guard.
                        style = null;
                        spanInfo = null;
                        hAlign = 1;
                        vAlign = 0;
                }

                if (!hasChart) {
                        //full screen and normal screen
                        MenuItem vMenuItem4 = theMenu.findItem(R.id.excel_full_screen);
                        if (vMenuItem4 != null) {
                                vMenuItem4.setVisible(!this.fullScreen);
                                vMenuItem4.setEnabled(true);
                        }
                        final MenuItem vMenuItem5 = theMenu.findItem(R.id.excel_normal_screen);
                        if (vMenuItem5 != null) { vMenuItem5.setVisible(this.fullScreen);
                        }

                        //insert camera
                        final MenuItem camera = theMenu.findItem(R.id.excel_insert_camera);
                        if (camera != null) {
                                if (FeaturesCheck.isVisible(FeaturesCheck.CAMERA_PICTURE)) {
                                        camera.setVisible(cameraAllowed);
                                } else {
                                        // make sure it is not visible
                                        camera.setVisible(false);
                                }
                        }

                        // When a text box is being edited, the toolbar spinners follow the
                        // formatting of the text span; otherwise they follow the cell style in the
                        // else branch.
                        if (spanInfo != null) {
                                if (spanInfo != null) {
                                        try {
                                                final ToolbarSpinner fontSizeSpinner = getFontSizeSpinner();
                                                if (fontSizeSpinner != null) {
                                                        // The span's font size is truncated to an int before
                                                        // the lookup, so a size of 11.5 is searched as 11.
                                                        int fontSize = (int) spanInfo.fontSize;
                                                        int selectionIdx = resolveSpinnerValue(fontSizeSpinner, fontSize, FontFormatDialog2.fontSizeToIndex(fontSize));
                                                        fontSizeSpinner.setSelectionByCode(selectionIdx);
                                                }
                                        } catch (final Throwable t) {
                                        }
                                }

                                // The name search needs fontNames. If it is null, the font-name
                                // spinner keeps its previous selection during text-box editing.
                                if (spanInfo != null && this.fontNames != null) {
                                        try {
                                                //select current font
                                                final SpinnerProUIOnlyNotify fontSpinner = getFontNameSpinner();
                                                if (fontSpinner != null) {
                                                        final SpinnerAdapter adapter = fontSpinner.getAdapter();
                                                        if (adapter instanceof FontNameAdapter) {
                                                                final FontNameAdapter va = (FontNameAdapter) adapter;
                                                                String spanName = spanInfo.fontName;
                                                                // A span with no font name is matched as "Arial".
                                                                if (spanName == null) { spanName = "Arial";
                                                                }
                                                                int selectionIdx = 0;
                                                                final int len = this.fontNames.length;
                                                                for (int i = 0; i < len; ++i) {
                                                                        final String currName = this.fontNames[i];
                                                                        if (currName != null) {
                                                                                if (spanName.compareToIgnoreCase(currName) == 0) {
                                                                                        selectionIdx = i;
                                                                                        break;
                                                                                }
                                                                        }
                                                                }
                                                                // The adapter's item offset shifts the list index to
                                                                // the spinner position. A match at index 2 with an
                                                                // offset of 1 selects position 3, and no match with
                                                                // offset 1 selects position 1.
                                                                final int actualIndex = selectionIdx + va.getHeaderCount();
                                                                fontSpinner.setSelectionWONotify(actualIndex);
                                                        }
                                                }
                                        } catch (final Throwable t) {
                                        }
                                }
                        } else {
                                try {
                                        // Cell mode: the font-size spinner follows the font found
                                        // from the selection style through style.a(workbook). Any
                                        // failure leaves the spinner as it was, because the
                                        // Throwable is swallowed.
                                        if (style != null && this.workbook != null) {
                                                final ToolbarSpinner spinner = getFontSizeSpinner();
                                                if (spinner != null) {
                                                        final org.apache.poi.hssf.usermodel.HSSFFont font = style.a(this.workbook);
                                                        final int currVal;
                                                        final int code;
                                                        // defaults when the style has no font
                                                        if (font == null) {
                                                                // With no font for the style, the spinner is driven
                                                                // by value 10 and code 4 instead of values taken
                                                                // from a font.
                                                                currVal = 10;
                                                                code = 4;
                                                        } else {
                                                                currVal = (int) font.a();
                                                                // Otherwise the value is font.a() truncated to an
                                                                // int, and the code is that value's index from
                                                                // FontFormatDialog2.fontSizeToIndex.
                                                                code = FontFormatDialog2.fontSizeToIndex(currVal);
                                                        }
                                                        final int selectionIndex = resolveSpinnerValue(spinner, currVal, code);
                                                        spinner.setSelectionByCode(selectionIndex);
                                                }
                                        }
                                } catch (final Throwable t) {
                                }

                                if (style != null && this.workbook != null) {
                                        try {
                                                //select current font
                                                final SpinnerProUIOnlyNotify fontSpinner = getFontNameSpinner();
                                                final org.apache.poi.hssf.usermodel.HSSFFont font = style.a(this.workbook);
                                                int selectionIdx;
                                                if (font != null) {
                                                        final String fontName = font.a.field_11_font_name;
                                                        if (fontName != null) {
                                                                // Scans every entry for a case-insensitive match
                                                                // with the cell font's name, keeping the first
                                                                // match. Index 0 is used when there is no match, no
                                                                // font name or no font; any exception during the
                                                                // scan leaves the spinner unchanged.
                                                                final int len = this.fontNames.length;
                                                                selectionIdx = 0;
                                                                for (int i = 0; i < len; ++i) {
                                                                        final String currName = this.fontNames[i];
                                                                        if (fontName.compareToIgnoreCase(currName) == 0) {
                                                                                selectionIdx = i;
                                                                                break;
                                                                        }
                                                                }
                                                        } else {
                                                                selectionIdx = 0;
                                                        }
                                                } else {
                                                        selectionIdx = 0;
                                                }
                                                final SpinnerAdapter adapter = fontSpinner.getAdapter();
                                                int actualIndex = selectionIdx;
                                                // Unlike the text-box branch, the selection is made
                                                // even when the adapter is not a FontNameAdapter;
                                                // the offset is simply not added.
                                                if (adapter instanceof FontNameAdapter) {
                                                        final FontNameAdapter va = (FontNameAdapter) adapter;
                                                        actualIndex += va.getHeaderCount();
                                                }
                                                fontSpinner.setSelectionWONotify(actualIndex);
                                        } catch (final Throwable t) {
                                        }
                                }
                        }

                        if (!this.flagC) {
                                MenuItem hMenuItem = theMenu.findItem(R.id.excel_highlight_button);

                                // Redraws the highlight indicator with the current highlightColor,
                                // unless flagC says to leave it.
                                tintMenuIcon(hMenuItem, this.highlightColor, this.cellBounds);
                        }

                        if (!this.flagD) {
                                MenuItem tMenuItem = theMenu.findItem(R.id.excel_text_color_button);
                                tintMenuIcon(tMenuItem, this.textColor, this.cellBounds);
                        }
                        // Each toggle prefers the text span's flag. For cells it consults the font
                        // only when style.g() returns true, and is unchecked otherwise.
                        if (style != null) {
                                final MenuItem m = theMenu.findItem(R.id.excel_bold);
                                boolean state;
                                int len;
                                if (spanInfo != null) {
                                        state = spanInfo.bold;
                                } else {
                                        if (style.g()) {
                                                final org.apache.poi.hssf.usermodel.HSSFFont font1 = style.a(this.workbook);
                                                if (font1 != null) {
                                                        len = font1.a.field_4_bold_weight;
                                                        // A bold weight of exactly 400 leaves Bold
                                                        // unchecked; any other weight, such as 700, checks
                                                        // it.
                                                        state = len != 400;
                                                } else {
                                                        state = false;
                                                }
                                        } else {
                                                state = false;
                                        }
                                }
                                m.setChecked(state);
                        }
                        if (style != null) {
                                final MenuItem favoriteMenuItem = theMenu.findItem(R.id.excel_italic);
                                boolean state;
                                org.apache.poi.hssf.usermodel.HSSFFont font1;
                                if (spanInfo != null) {
                                        state = spanInfo.italic;
                                } else {
                                        if (style.g()) {
                                                font1 = style.a(this.workbook);
                                                // Italic is checked only when a font exists and its
                                                // record's f() returns true.
                                                state = (font1 != null) && font1.a.f();
                                        } else {
                                                state = false;
                                        }
                                }
                                favoriteMenuItem.setChecked(state);
                        }
                        if (style != null) {
                                //underline
                                final MenuItem underlineMenuItem = theMenu.findItem(R.id.excel_underline);
                                boolean state;
                                int len;
                                if (spanInfo != null) {
                                        state = spanInfo.underline;
                                } else {
                                        if (style.g()) {
                                                final org.apache.poi.hssf.usermodel.HSSFFont font1 = style.a(this.workbook);
                                                if (font1 != null) {
                                                        len = font1.a.field_6_underline;
                                                        // Any non-zero underline value checks the Underline
                                                        // item; 0 leaves it unchecked.
                                                        state = len != 0;
                                                } else {
                                                        state = false;
                                                }
                                        } else {
                                                state = false;
                                        }
                                }
                                underlineMenuItem.setChecked(state);
                        }
                        if (style != null) {
                                //strike-thru
                                final MenuItem strikeThroughMenuItem = theMenu.findItem(R.id.excel_strikethrough);
                                boolean state;
                                org.apache.poi.hssf.usermodel.HSSFFont font2;
                                if (spanInfo != null) {
                                        state = spanInfo.strike;
                                } else {
                                        if (style.g()) {
                                                font2 = style.a(this.workbook);
                                                // Strikethrough mirrors the italic logic, using g()
                                                // on the font record.
                                                state = (font2 != null) && font2.a.g();
                                        } else {
                                                state = false;
                                        }
                                }
                                strikeThroughMenuItem.setChecked(state);
                        }

                        //alignment commands
                        if (spanInfo != null) {
                                // Text-box alignment: hAlign 1, 2 and 3 check left, center and
                                // right, and vAlign 0, 1 and 2 check top, center and bottom. Any
                                // other value leaves all three of its group unchecked.
                                theMenu.findItem(R.id.excel_align_left).setChecked(hAlign == 1);
                                theMenu.findItem(R.id.excel_align_center).setChecked(hAlign == 2);
                                theMenu.findItem(R.id.excel_align_right).setChecked(hAlign == 3);

                                theMenu.findItem(R.id.excel_valign_top).setChecked(vAlign == 0);
                                theMenu.findItem(R.id.excel_valign_center).setChecked(vAlign == 1);
                                theMenu.findItem(R.id.excel_valign_bottom).setChecked(vAlign == 2);

                        } else if (style != null) {
                                // Cell alignment uses the same value mapping, read from style.k()
                                // for horizontal and style.m() for vertical alignment.
                                final short align = style.k();
                                theMenu.findItem(R.id.excel_align_left).setChecked(align == 1);
                                theMenu.findItem(R.id.excel_align_center).setChecked(align == 2);
                                theMenu.findItem(R.id.excel_align_right).setChecked(align == 3);

                                final short valign = style.m();
                                theMenu.findItem(R.id.excel_valign_top).setChecked(valign == 0);
                                theMenu.findItem(R.id.excel_valign_center).setChecked(valign == 1);
                                theMenu.findItem(R.id.excel_valign_bottom).setChecked(valign == 2);
                        } else {
                                theMenu.findItem(R.id.excel_align_left).setChecked(false);
                                theMenu.findItem(R.id.excel_align_center).setChecked(false);
                                theMenu.findItem(R.id.excel_align_right).setChecked(false);

                                theMenu.findItem(R.id.excel_valign_top).setChecked(false);
                                theMenu.findItem(R.id.excel_valign_center).setChecked(false);
                                theMenu.findItem(R.id.excel_valign_bottom).setChecked(false);
                        }

                        //data type
                        final short dataFormat = style != null ? style.c() : 0;
                        if ((dataFormat >= 5) && (dataFormat <= 8)) {
                                theMenu.findItem(R.id.excel_currency).setChecked(true);
                                theMenu.findItem(R.id.excel_percent).setChecked(false);
                        } else if ((dataFormat == 9) || (dataFormat == 10)) {
                                theMenu.findItem(R.id.excel_currency).setChecked(false);
                                theMenu.findItem(R.id.excel_percent).setChecked(true);
                        } else {
                                theMenu.findItem(R.id.excel_currency).setChecked(false);
                                theMenu.findItem(R.id.excel_percent).setChecked(false);
                        }

                        // wrap-text
                        if (style != null) {
                                // The wrap-text check comes from the style through the helper
                                // StyleReader.g, applied to the whole selection style.
                                final boolean wrap = org.apache.poi.hssf.usermodel.StyleReader.g(style);
                                theMenu.findItem(R.id.excel_wrap_text).setChecked(wrap);
                        }

                        //merge cells
                        theMenu.findItem(R.id.excel_merge).setChecked(getTableView().hasCellContent());
                }

                // Save and the save action share the result of canSaveDocument(). Save-as, PDF
                // export and send depend only on whether the workbook is editable.
                final boolean canSave = canSaveDocument();

                final MenuItem saveItem = theMenu.findItem(R.id.excel_save);
                if (saveItem != null) { saveItem.setEnabled(canSave);
                }
                final MenuItem saveActionItem = theMenu.findItem(R.id.excel_save_action);
                if (saveActionItem != null) { saveActionItem.setEnabled(canSave);
                }

                final boolean hasWB = isWorkbookEditable();
                final MenuItem saveAsItem = theMenu.findItem(R.id.excel_save_as);
                if (saveAsItem != null) { saveAsItem.setEnabled(hasWB);
                }
                final MenuItem topdfItem = theMenu.findItem(R.id.excel_topdf);
                if (topdfItem != null) { topdfItem.setEnabled(hasWB);
                }
                final MenuItem sendToChatItem = theMenu.findItem(R.id.send_to_chat);
                if (sendToChatItem != null) {
                        // Send-to-chat visibility depends only on the collaboration chat setting,
                        // whatever the document state.
                        sendToChatItem.setVisible(CollaborationSettings.isChatsEnabled());
                }
                final MenuItem sendItem = theMenu.findItem(R.id.excel_send);
                if (sendItem != null) { sendItem.setEnabled(hasWB);
                }

                final MenuItem vMenuItem = theMenu.findItem(R.id.excel_print_as_pdf);
                if (vMenuItem != null) {
                        // This runs in the editor path even when a chart is shown, so print
                        // availability is never left stale.
                        if (PrintHelper.canPrint(this.activity)) {
                                vMenuItem.setVisible(true);
                        } else {
                                vMenuItem.setVisible(false);
                        }
                }

                if (!hasChart) {
                        // In select mode only End Select is shown, otherwise only Start Select, so
                        // the two are never visible together.
                        final boolean shift = v.selectionMode;
                        theMenu.findItem(R.id.excel_start_select).setVisible(!shift);
                        theMenu.findItem(R.id.excel_end_select).setVisible(shift);
                        // Hide Gridlines is checked whenever the current sheet is not editable.
                        theMenu.findItem(R.id.excel_hide_gridlines).setChecked(!isCurrentSheetEditable());
                }

                final MenuItem cameraMenuItem = theMenu.findItem(R.id.excel_insert_image);
                // Insert-image visibility follows ExcelFlags.insertEnabled in both table and chart
                // modes.
                if (cameraMenuItem != null) { cameraMenuItem.setVisible(ExcelFlags.insertEnabled);
                }

                //Camera picture menu item
                final MenuItem cameraMenuItemNEW = theMenu.findItem(R.id.excel_insert_camera);
                // This runs after the table-branch camera step, so its value is the one that
                // remains: insertEnabled when the camera feature is visible, hidden otherwise.
                if (cameraMenuItemNEW != null) {
                        if (FeaturesCheck.isVisible(FeaturesCheck.CAMERA_PICTURE)) {
                                cameraMenuItemNEW.setVisible(ExcelFlags.insertEnabled);
                        } else {
                                cameraMenuItemNEW.setVisible(false);
                        }
                }

                final MenuItem protectedMenuItem = theMenu.findItem(R.id.excel_protect);
                if (protectedMenuItem != null) {
                        // Protect is shown only when the password feature is visible and
                        // protection is enabled.
                        if (FeaturesCheck.isVisible(FeaturesCheck.SET_PASSWORD)) {
                                protectedMenuItem.setVisible(ExcelFlags.protectionEnabled);
                        } else {
                                protectedMenuItem.setVisible(false);
                        }
                }

                //Help menu item
                boolean visibility = AnalyticsTracker.isHelpEnabled();
                MenuUtils.setVisible(theMenu, R.id.excel_help, visibility);

                //Conditional formatting menu
                visibility = FeaturesCheck.isVisible(FeaturesCheck.INSERT_CONDITIONAL_FORMATTING);
                // Conditional formatting and Add Name are only ever hidden here, when their
                // feature is not visible; otherwise they keep the visibility the menu definition
                // gives them.
                if (!visibility) {
                        final MenuItem conditionFormatting = theMenu.findItem(R.id.excel_conditional_formatting);
                        if (conditionFormatting != null) { conditionFormatting.setVisible(false);
                        }
                }

                // Add name:
                visibility = FeaturesCheck.isVisible(FeaturesCheck.DEFINE_NAMES);
                if (!visibility) {
                        final MenuItem addName = theMenu.findItem(R.id.excel_add_name);
                        if (addName != null) { addName.setVisible(false);
                        }
                }

                // protected workbook
                final MenuItem protWbMenuIt = theMenu.findItem(R.id.excel_protect_workbook_menu);
                if (protWbMenuIt != null) {
                        // The workbook title reads "protect" when M() returns null or its a field
                        // is true, and "unprotect" otherwise. A missing workbook counts as null.
                        final org.apache.poi.hssf.usermodel.WorkbookProtection prot = this.workbook != null ? this.workbook.M() : null;
                        if ((prot == null) || prot.a) {
                                protWbMenuIt.setTitle(R.string.excel_protect_workbook_menu);
                        } else {
                                protWbMenuIt.setTitle(R.string.excel_protect_workbook_unprotect_menu);
                        }
                }

                // protect current sheet:
                final org.apache.poi.hssf.usermodel.HSSFSheet sheet = getActiveSheet();
                final MenuItem protShMenuIt = theMenu.findItem(R.id.excel_protect_sheet_menu);
                if (protShMenuIt != null) {
                        // The sheet title follows the same rule, using the active sheet's B();
                        // with no active sheet it reads "protect".
                        final org.apache.poi.hssf.usermodel.SheetProtection prot = sheet != null
                                ? sheet.B()
                                : null;
                        if ((prot == null) || prot.a) {
                                protShMenuIt.setTitle(R.string.excel_protect_sheet_menu);
                        } else {
                                protShMenuIt.setTitle(R.string.excel_protect_sheet_unprotect_menu);
                        }
                }

                final MenuItem insertColumnMenu = theMenu.findItem(R.id.excel_insert_column);
                // Insert Column is disabled when the active sheet's x() returns true, and stays
                // enabled when there is no active sheet.
                if (insertColumnMenu != null) { insertColumnMenu.setEnabled(sheet != null ? !sheet.x() : true);
                }

                //paste menu
                try {
                        final MenuItem pasteMenuItem = theMenu.findItem(R.id.excel_paste);
                        if (pasteMenuItem != null) {
                                // A clipboard wrapper is opened for each menu preparation and
                                // closed in finally, so it is released even when reading or
                                // checking the text fails.
                                final clipboard cb = new clipboard(this.activity);
                                boolean enabled;
                                try {
                                        cb.open();
                                        // Paste is enabled only when the clipboard has text that
                                        // the check for the current target accepts: a text box
                                        // while one is being edited, cells otherwise. Any failure
                                        // disables Paste.
                                        if (cb.manager.hasText()) {
                                                if (v.isTextBoxEditing()) {
                                                        enabled = clipboard.canPasteIntoTextBox(cb.getText());
                                                } else {
                                                        enabled = clipboard.canPasteIntoCells(cb.getText());
                                                }
                                        } else {
                                                enabled = false;
                                        }
                                } catch (final Throwable t) {
                                        enabled = false;
                                } finally {
                                        cb.close();
                                }
                                pasteMenuItem.setEnabled(enabled);
                                // The icon is refreshed after the enabled state changes, so the
                                // item's appearance matches it.
                                MenuHelper.refreshItemIcon(theMenu, R.id.excel_paste);
                        }
                } catch (final Throwable t) {
                }

                final MenuItem insertHlItem = theMenu.findItem(R.id.excel_insert_hyperlink);
                // Both hyperlink items follow the insert flag.
                if (insertHlItem != null) { insertHlItem.setVisible(ExcelFlags.insertEnabled);
                }
                final MenuItem editHlItem = theMenu.findItem(R.id.excel_edit_hyperlink);
                if (editHlItem != null) { editHlItem.setVisible(ExcelFlags.insertEnabled);
                }

                try {
                        if (theMenu.findItem(R.id.excel_check_spelling) != null) {
                                MenuHelper.refreshItemIcon(theMenu, R.id.excel_check_spelling);
                        }
                } catch (final Throwable t) {
                }

                // Spell check is locked when the feature cannot run, and is visible only when the
                // feature is visible. The two checks are separate, so the item can be shown in a
                // locked state.
                MenuHelper.setItemLocked(theMenu, R.id.excel_check_spelling, !FeaturesCheck.canRun(FeaturesCheck.QUICK_SPELL));
                MenuUtils.setVisible(theMenu, R.id.excel_check_spelling, FeaturesCheck.isVisible(FeaturesCheck.QUICK_SPELL));

                try {
                        final MenuItem langItem = theMenu.findItem(R.id.excel_set_language);
                        // Set Language is enabled only after the controller has produced a result;
                        // a missing controller or a null result disables it.
                        if (langItem != null) { langItem.setEnabled((this.contextMenuController != null) && (this.contextMenuController.getResult() != null));
                        }
                } catch (final Throwable t) {
                }
        }

    CellSelector lastRowSelector = null;

    /**
     * Ids are checked one after another and the first match returns. Nothing happens without a
     * workbook, and any exception is swallowed, so a failed command leaves the screen as it was.
     */
    public final void onMenuItemSelected(MenuItem item) {
        if (workbook != null) {
            try {
                int itemId = item.getItemId();
                if (itemId == R.id.excel_undo_active) {
                    // Range-selection mode is switched off before the edit is committed, here and
                    // in the matching context-menu items.
                    getTableView().setSelectionMode(false);
                    undo();
                    return;
                }

                if (itemId == R.id.excel_redo_active) {
                    getTableView().setSelectionMode(false);
                    redo();
                    return;
                }

                if (itemId == R.id.image_view) {
                    getTableView().openActiveShape();
                    return;
                }

                // Sends the active picture to an external editor. It stops early if there is no
                // table view, no image store in workbook.z, or the active shape is not a
                // PictureShape with an image key.
                if (itemId == R.id.image_edit) {
                    if (workbook != null) {
                        try {

                            TableView tableView = getTableView();
                            if (tableView == null)
                                return;

                            ImageStore imageStore = workbook.z;
                            if (imageStore == null)
                                return;

                            int sheetIndex = getActiveSheetIndex();
                            org.apache.poi.hssf.usermodel.SheetProtection ranges = null;
                            if (this.workbook != null) {
                                org.apache.poi.hssf.usermodel.HSSFSheet protectedSheet = this.workbook.f(sheetIndex);
                                if (protectedSheet != null)
                                    ranges = protectedSheet.B();
                            }
                            // When B() on the active sheet returns a value whose E() is true, the
                            // sheet options are shown for that sheet and the image is not handed
                            // out.
                            if (ranges != null && ranges.E()) {
                                showSheetOptions(sheetIndex);
                                return;
                            }

                            DrawingObject drawingObject = tableView
                                    .getActiveShape();

                            if (drawingObject instanceof PictureShape) {
                                ImageStore.ImageKey key = ((PictureShape) drawingObject)
                                        .getImageKey();
                                if(key == null)
                                    return;

                                // Hand the image file to another app for editing
                                File imageFile = imageStore.getFile(key);
                                Uri uri = Uri.fromFile(imageFile);
                                // From API 26 the file Uri is replaced by a content Uri from
                                // EntryUriProvider, so the receiving app reads the image through
                                // the provider instead of a file path.
                                if (Build.VERSION.SDK_INT >= 26)
                                    uri = EntryUriProvider.toContentUri(uri);
                                // Request code 5 tags the result that comes back from the editing
                                // app.
                                ActivityUtils.startForResult(activity,
                                        com.dalnevia.office.util.DialogUtils.createIntent(uri, key
                                                .getMime()),
                                        5);

                            }
                            return;
                        } catch (Throwable th) {
                            // Failures are only logged with an empty tag, so the menu press has no
                            // visible effect.
                            Log.w("", th);
                            return;
                        }
                    }
                    return;
                }

                if (itemId == R.id.image_reset_size) {
                    getTableView().resetSelectedImage();
                    return;
                }

                if (itemId == R.id.image_delete) {
                    getTableView().deleteSelectedObject();
                    return;
                }

                if (itemId == R.id.image_extract) {
                    saveActiveImage();
                    return;
                }

                if (itemId == R.id.image_copy) {
                    copySelectionToClipboard();
                    return;
                }

                if (itemId == R.id.chart_open) {
                    getTableView().openActiveShape();
                    return;
                }

                if (itemId == R.id.chart_edit) {
                    // The event is tracked before the feature check, so it is counted even when
                    // the check blocks chart editing.
                    StatManager.trackEvent(com.dalnevia.office.googleAnaliticsTracker.StatArg.Category.ModuleType.PREM_FEATURE,
                            "menu", "EDIT_CHARTS");
                    // The shape dialog opens only when FeaturesCheck.run returns true; otherwise
                    // the item does nothing more.
                    if (FeaturesCheck.run(activity, FeaturesCheck.EDIT_CHARTS, false)) {
                        showShapeDialog();
                        return;
                    }
                    return;
                }

                if (itemId == R.id.chart_delete) {
                    getTableView().deleteSelectedObject();
                    return;
                }

                if (itemId == R.id.textbox_edit) {
                    getTableView().onTextBoxEditRequested();
                    return;
                }

                if (itemId == R.id.textbox_delete) {
                    getTableView().deleteSelectedObject();
                }
            } catch (Throwable th) {
            }

        }

    }

    /**
     * Returns true when there is no workbook and when any handler throws, so the menu system
     * treats those presses as consumed. Only ids not matched below reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (workbook == null) {
            return true;
        }
        try {
            int itemId = menuItem.getItemId();

            if (itemId == R.id.excelcontext_undo) {
                getTableView().setSelectionMode(false);
                undo();
                return true;
            }

            if (itemId == R.id.excelcontext_redo) {
                getTableView().setSelectionMode(false);
                redo();
                return true;
            }

            if (itemId == R.id.excel_cut) {
                getTableView().setSelectionMode(false);
                onEditAction();
                return true;
            }

            if (itemId == R.id.excel_copy) {
                getTableView().setSelectionMode(false);
                copySelectionToClipboard();
                return true;
            }

            if (itemId == R.id.excel_paste) {
                getTableView().setSelectionMode(false);
                paste(false);
                return true;
            }

            if (itemId == R.id.excelcontext_start_select) {
                getTableView().setSelectionMode(true);
                return true;
            }

            if (itemId == R.id.excelcontext_end_select) {
                getTableView().setSelectionMode(false);
                return true;
            }

            if (itemId == R.id.excelzoomtonormal) {
                // The zoom-to-normal item always sets the zoom to 75, not to a value based on the
                // current zoom.
                getTableView().setZoom(75);
                return true;
            }

            if (itemId == R.id.keyboard) {
                VersionCompatibilityUtils.getInstance().showKeyboard();
                return true;
            }

            if (itemId == R.id.excel_clearcontents) {
                onSelectionAction();
                return true;
            }

            if (itemId == R.id.openshapemenu) {
                getTableView().openActiveShape();
                return true;
            }

            if (itemId == R.id.deleteshapemenu) {
                getTableView().deleteSelectedObject();
                return true;
            }

            if (itemId == R.id.saveimagemenu) {
                saveActiveImage();
                return true;
            }

            if (itemId == R.id.resetimagemenu) {
                getTableView().resetSelectedImage();
                return true;
            }

            if (itemId == R.id.editshapemenu) {
                StatManager.trackEvent(com.dalnevia.office.googleAnaliticsTracker.StatArg.Category.ModuleType.PREM_FEATURE,
                        "context_menu", "EDIT_CHARTS");
                if (FeaturesCheck.run(activity, FeaturesCheck.EDIT_CHARTS, false)) {
                    showShapeDialog();
                    return true;
                }
                return true;
            }

            if (itemId == R.id.edittextboxmenu) {
                getTableView().onTextBoxEditRequested();
                return true;
            }

            // Reached only for ids none of the checks above matched.
            return super.onContextItemSelected(menuItem);


        } catch (Throwable th) {
            return true;
        }
    }

    /**
     * Leaves selection mode and full screen before asking the activity for dialog id 3, so the
     * dialog opens over the normal layout. Errors are ignored.
     */
    private void showConfirmDialog() {
        try {
            getTableView().setSelectionMode(false);

            if (fullScreen)
                setFullScreen(false, true);

            activity.showDialog(3);
        } catch (Throwable th) {
        }

    }

    /**
     * Shows the format dialog with this viewer as its listener, then gives focus back to the table
     * view so key input returns to the grid.
     */
    private void showFormatDialog() {
        try {

            com.dalnevia.office.util.DialogUtils.showDialog(FormatDialogFactory.create(activity,
                    new IndexOpsCallback()));

            getTableView().requestFocus();
        } catch (Throwable th) {
        }
    }

    /**
     * Despite the name, this starts the help intent for HELP_FILE_NAME; if it fails to start,
     * nothing happens.
     */
    private void shareFile() {
        try {
            ActivityUtils.startActivity(activity, com.dalnevia.office.HelpUrls.getHelpIntent(HELP_FILE_NAME));
        } catch (Throwable th) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Forwards every option-menu press to handleMenuItem with no second argument.
        return handleMenuItem(item, null);
    }

    /**
     * Records the caret and selection of whichever cell editor has focus, the formula-bar
     * CellEditText or the InlineCellText, together with the inline-editing flag, and then commits
     * the editor. The state is reset first, so if neither editor has focus it ends up empty and
     * nothing is committed.
     */
    void updateFocusedFields() {
        try {
            InlineSelectionState formattedText2 = this.selectionState;
            formattedText2.reset();

            boolean ie = isInlineEditing();
            CellEditText et = getCellText();
            InlineCellText ict = getInlineCellText();
            boolean etHasFocus = et != null && et.isFocused();
            boolean ictHasFocus = ict != null && ict.isFocused();
            if (!etHasFocus && !ictHasFocus)
                return;

            if (etHasFocus)
                formattedText2.capture(et, ie);
            if (ictHasFocus)
                formattedText2.capture(ict, ie);
            // Reached only after a focused editor's state was captured, so a commit never happens
            // without something to restore later.
            commitEditor(true, true);
        } catch (Throwable th) {
        }

    }

    /**
     * Saves both kinds of editing state before focus is lost: first the cell editors, then the
     * text-box editor. The text-box selection is saved, and its editor closed, only when the table
     * view is editing a text box and that box has focus.
     */
    public final void saveFocusState() {
        updateFocusedFields();
        // markEdited runs even when updateFocusedFields found no focused editor or swallowed an
        // error.
        selectionState.markEdited();
        try {
            TextBoxSelectionState sharedState2 = this.sharedState;
            sharedState2.reset();
            TableView tv = getTableView();
            if (tv != null && tv.isTextBoxEditing()) {
                TextBoxEditText tbEdit = getTextBox();
                if (tbEdit != null && tbEdit.isFocused()) {
                    sharedState2.saveSelection(tbEdit);
                    tv.closeTextBoxEditor();
                }
            }

        } catch (Throwable th) {
        }
        // Outside the try, so the shared state is marked dirty even when saving the text box
        // threw.
        this.sharedState.markDirty();
    }

    /**
     * Posts refreshSelection to the main handler 300 ms later, so the saved caret positions are
     * restored only after the views have had time to settle. Any error while posting is ignored.
     */
    public void scheduleRefresh() {
        try {
            final ExcelViewer tableView = this;
            AppContext.handler.postDelayed(new Runnable() {
                @Override
                public final void run() {

                    tableView.refreshSelection();
                }
            }, 300L);
        } catch (Throwable th) {
        }
    }

    /**
     * Restores the cell-editor selection first and the text-box selection second, each from the
     * state that saveFocusState filled. An error in either restore is swallowed, and an error in
     * the first also skips the second.
     */
    protected final void refreshSelection() {
        try {
            this.selectionState.restoreSelection(this);

            this.sharedState.restoreSelection(this);

        } catch (Throwable th) {
        }
    }

    /**
     * Does nothing while autoCommit is on; otherwise it calls refreshState.
     */
    private void refreshIfDirty() {
        if (autoCommit)
            return;

        updateLayout();
    }
    static final String[] LABELS = {};
    static final String[] DESCRIPTIONS = {};
    boolean initialized = false;
    WorkbookLoader documentLoader;
    private String lastPath;
    private com.dalnevia.office.fonts.FontList fontList = null;
    boolean loaded = false;
    private boolean firstStart = true;
    private boolean paused = false;
    private boolean resumed = false;
    public Menu optionsMenu = null;
    private String fileName = null;
    private boolean saving = false;
    private int orientation = 0;
    boolean editing = false;
    /**
     * Starts with empty search and replace strings and three boolean flags (false, false, true).
     * It keeps one set of parameters across search operations for this viewer.
     */
    SearchRequest searchParams = new SearchRequest("", "", false, false, true);
    Timer autoSaveTimer = null;
    ExcelFilterPanel filterPanel = null;
    CellEditPopup cellEditPopup = null;
    public android.support.v7.view.ActionMode selectionActionMode = null;
    public android.support.v7.view.ActionMode formatActionMode = null;
    /**
     * Path returned by the camera capture helper. It is reset to null when starting the capture
     * throws, so a failed attempt does not leave an old path behind.
     */
    String cameraImagePath = null;
    CellContextMenu contextMenu = null;
    public String[] recentFiles = null;
    Deque<Runnable> pendingTasks = null;
    /**
     * Starts as its own RectF built from DEFAULT_RECT. The RectF copy constructor copies the
     * coordinates, so changing visibleRect leaves DEFAULT_RECT unchanged.
     */
    public RectF visibleRect = new RectF(ExcelViewer.drawRect);
    public com.dalnevia.office.excel.formattedText.FormattedTextLayout textLayout = null;
    private String exportPath = null;
    public ChartSelection chartSelection = null;
    public com.dalnevia.office.excel.ui.SheetStatusBar statusBar = null;
    private SheetInfo[] sheetInfos = null;
    private boolean exporting = false;
    public KeyboardHelper keyboardHelper = null;
    public boolean closing = false;

    /**
     * Maps a list click to a boolean: position 0 gives applyListChoice(true) and every other
     * position gives false. For example, tapping the second row (position 1) calls
     * applyListChoice(false).
     */
    private final class ToggleItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            boolean first = position == 0;
            ExcelViewer.this.toggleSpellCheck(first);
        }
    }

    /**
     * Forwards the three values picked in a ValuePickerDialog to the table view in the same order.
     * When no table view exists the picked values are dropped silently.
     */
    private final class ValuePickedListener implements com.dalnevia.office.excel.ui.ValuePickerDialog.Listener {
        @Override
        public final void onValuesPicked(int first, int second, int third) {
            ExcelViewer viewer = ExcelViewer.this;
            try {
                TableView view = viewer.getTableView();
                if (view == null)
                    return;
                view.applyPickedValues(first, second, third);
            } catch (Throwable ex) {
            }
        }
    }



    /**
     * Captures a rule and a range at construction and applies them when the dialog is confirmed.
     * Only the positive button acts: it opens DataValidationDialog for the active sheet, the captured
     * range and rule, and a RangeApplyCallback. Any other button does nothing.
     */
    private final class ApplyRuleClickListener implements DialogInterface.OnClickListener {
        private org.apache.poi.hssf.usermodel.DataValidations.DataValidation rule;
        private org.apache.poi.hssf.b.CellRangeAddress range;

        public ApplyRuleClickListener(org.apache.poi.hssf.usermodel.DataValidations.DataValidation rule, org.apache.poi.hssf.b.CellRangeAddress range) {
            this.rule = rule;
            this.range = range;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                org.apache.poi.hssf.usermodel.HSSFSheet sheet = getActiveSheet();
                DataValidationCallback callback = new DataValidationCallback();
                DialogUtils.show(new com.dalnevia.office.excel.ui.DataValidationDialog(ExcelViewer.this, sheet, range, rule,
                        callback));
            }
        }
    }

    public interface IOAction {
        void execute() throws IOException;
    }

    /**
     * Returns true for every item except those falling through to the superclass handler, whose
     * result is returned instead. A thrown exception is swallowed and the current result returned.
     * An unloaded workbook consumes the item without doing anything. The view argument is the
     * tapped control; several popups below use it as their anchor.
     */
    public final boolean handleMenuItem(MenuItem menuItem, View view) {
        boolean result = true;
        if (workbook == null)
            return true;
        try {
            updateFocusedFields();
            int itemId = menuItem.getItemId();
            // handleCommonItem gets the first chance at every id. When it claims one, the method
            // returns right away and skips the filter-panel handling, hideFilterPopupAsync and
            // scheduleRefresh at the end.
            if (handleCommonItem(itemId))
                return true;
            // Only without auto-commit does the choice between hiding the filter panels and
            // keeping the toolbar active apply. With autoCommit true this whole block is skipped.
            if (!autoCommit) {
                // Formatting and undo/redo items keep the toolbar shown, most others hide the filter panels
                if ((itemId != R.id.excel_bold)
                        && (itemId != R.id.excel_italic)
                        && (itemId != R.id.excel_underline)
                        && (itemId != R.id.excel_strikethrough)
                        && (itemId != R.id.excel_border)
                        && (itemId != R.id.excel_highlight_button)
                        && (itemId != R.id.excel_text_color_button)
                        && (itemId != R.id.excel_align_left)
                        && (itemId != R.id.excel_align_center)
                        && (itemId != R.id.excel_align_right)
                        && (itemId != R.id.excel_valign_top)
                        && (itemId != R.id.excel_valign_center)
                        && (itemId != R.id.excel_valign_bottom)
                        && (itemId != R.id.go_premium_button_actionbar)
                        && (itemId != R.id.excel_undo)
                        && (itemId != R.id.excel_undo_active)
                        && (itemId != R.id.excel_redo)
                        && (itemId != R.id.excel_redo_active)) {
                    // Copy, cut and paste hide the filter panels only outside text-box editing.
                    // The arrow buttons, delete, data validation and open-recent items keep them,
                    // since each opens a menu anchored to the tapped view. Every other item hides
                    // them.
                    if ((itemId == R.id.excel_paste)
                            || (itemId == R.id.excel_copy)
                            || (itemId == R.id.excel_cut)) {
                        if (!getTableView().isTextBoxEditing())
                            hideFilterPopup();
                    } else if ((itemId != R.id.excel_border_arrow)
                            && (itemId != R.id.excel_highlight_arrow)
                            && (itemId != R.id.excel_text_color_arrow)
                            && (itemId != R.id.excel_delete)
                            && (itemId != R.id.excel_data_validation)
                            && (itemId != R.id.excel_open_recent))
                        hideFilterPopup();
                } else {
                    // The formatting, alignment, premium and undo/redo items restart the idle
                    // countdown instead, so the toolbar stays visible for the next tap.
                    if (autoHideHelper != null) {
                        autoHideHelper.restartIdleTimer();
                    }
                }
            }
            // Fetched once and reused by most branches, though a few call getTableView() again.
            TableView tableView = getTableView();
            if (!handleCommonItem(menuItem.getItemId())) {
                if (itemId == R.id.excel_fit_column) {
                    GaTracker.trackEvent("Excel", "menu", "excel_fit_column");
                    tableView.fitColumnsToWindow(activity);
                } else if (itemId == R.id.excel_filter_menu) {
                    GaTracker.trackEvent("Excel", "menu", "excel_filter_menu");
                    // Paid features follow one pattern: StatManager.report records the attempt
                    // first, then FeaturesCheck.run decides whether the action may run. When it
                    // returns false the action is skipped and nothing else happens.
                    // applyFilter(false) adds the filter and applyFilter(true) removes it.
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "INSERT_FILTER");
                    if (FeaturesCheck.run(activity,
                            FeaturesCheck.INSERT_FILTER, false)) {
                        applyFilter(false);
                    }
                } else if (itemId == R.id.excel_removefilter_menu) {
                    GaTracker.trackEvent("Excel", "menu", "excel_removefilter_menu");
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "INSERT_FILTER");
                    if (FeaturesCheck.run(activity,
                            FeaturesCheck.INSERT_FILTER, false)) {
                        applyFilter(true);
                    }
                } else if (itemId == R.id.excel_cell_content) {
                    GaTracker.trackEvent("Excel", "menu", "excel_cell_content");
                    // The text of the active cell is shown in a plain message dialog. An empty or
                    // null cell opens nothing.
                    String message = getTableView().getSelectedCellText(false);
                    if ((message != null) && (message.length() > 0)) {
                        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(activity);
                        dialog.setMessage(message);
                        android.support.v7.app.AlertDialog dialog2 = dialog.create();
                        // A tap outside the dialog closes it, and the owner activity ties the
                        // dialog to the host activity.
                        dialog2.setCanceledOnTouchOutside(true);
                        dialog2.setOwnerActivity(activity);
                        DialogUtils.show(dialog2);
                    }
                } else if (itemId == R.id.excel_edit_comment) {
                    GaTracker.trackEvent("Excel", "menu", "excel_edit_comment");
                    showInputBar();
                } else if (itemId == R.id.excel_insert_comment) {
                    GaTracker.trackEvent("Excel", "menu", "excel_insert_comment");
                    showInputBar();
                } else if (itemId == R.id.excel_insert_hyperlink) {
                    GaTracker.trackEvent("Excel", "menu", "excel_insert_hyperlink");
                    openCellMenu();
                } else if (itemId == R.id.excel_edit_hyperlink) {
                    GaTracker.trackEvent("Excel", "menu", "excel_edit_hyperlink");
                    openCellMenu();
                } else if ((itemId == R.id.excel_edit)
                        || (itemId == R.id.excel_edit_chart)) {
                    // Chart editing only happens while the chart view is shown. Otherwise this
                    // item does nothing, and the paid-feature report is not sent either.
                    ChartView chartView = (ChartView) rootView.findViewById(R.id.excel_chartview);
                    if (chartView != null && chartView.isShown()) {
                        StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                                "EDIT_CHARTS");
                        if (FeaturesCheck.run(activity,
                                FeaturesCheck.EDIT_CHARTS, false)) {
                            try {
                                // Sheet check used by many branches: the active sheet is fetched
                                // with f(index) and its B() value read. When that value is
                                // non-null and the chosen check passes (E() here),
                                // showSheetOptions is shown in place of the requested action.
                                int sheetIndex = getActiveSheetIndex();
                                org.apache.poi.hssf.usermodel.SheetProtection ranges = null;
                                if (workbook != null) {
                                    org.apache.poi.hssf.usermodel.HSSFSheet sheet = workbook.f(sheetIndex);
                                    if (sheet != null) {
                                        ranges = sheet.B();
                                    }
                                }

                                if ((ranges != null) && (ranges.E())) {
                                    showSheetOptions(sheetIndex);
                                } else {
                                    // The visibility is checked again inside the try block before
                                    // a chart is read, so the editor opens only while the chart
                                    // view is still shown.
                                    ChartView shownChart = (ChartView) rootView.findViewById(R.id.excel_chartview);
                                    if (shownChart != null && shownChart.isShown()) {
                                        org.apache.poi.hssf.usermodel.HSSFChart chart = getSelectedShape();
                                        if (chart != null) {
                                            // The dialog edits a copy, the original is kept for cancelling
                                            org.apache.poi.hssf.usermodel.HSSFChart chartCopy = new org.apache.poi.hssf.usermodel.HSSFChart();
                                            chartCopy.a(chart);
                                            ChartData chartData = new ChartData(workbook, chartCopy);
                                            // The dialog gets both the original chart and the
                                            // copy, so Apply can write the copy back and Cancel
                                            // can leave the original untouched. The false and -1
                                            // arguments are passed unchanged to the dialog.
                                            DialogUtils.show(new ChartEditDialog(this, chartData, chart,
                                                    chartCopy, workbook, false, -1, getActiveSheetIndex(), this, null));
                                        }
                                    }
                                }
                            } catch (Throwable ex) {
                            }
                        }
                    }
                } else if ((itemId == R.id.excel_save_action)
                        || (itemId == R.id.excel_save)
                        || (itemId == R.id.excel_file_save_action)) {
                    GaTracker.trackEvent("Excel", "menu", "excel_save");
                    // Pending text-box changes are committed before saveDocument runs, so edits
                    // still open in a text box become part of the workbook. Without changes
                    // nothing is committed.
                    if (tableView.isTextBoxEditing()) {
                        com.dalnevia.office.excel.formattedText.TextBoxEditManager editManager = tableView
                                .getTextBoxEditManager();
                        if (editManager != null && editManager.hasChanges()) {
                            editManager.commitChanges();
                        }
                    }
                    saveDocument();
                } else if ((itemId == R.id.excel_save_as)
                        || (itemId == R.id.excel_file_save_as_action)) {
                    GaTracker.trackEvent("Excel", "menu", "excel_save_as");
                    saveAs();
                } else if (itemId == R.id.excel_view_edit_mode) {
                    GaTracker.trackEvent("Excel", "menu", "excel_view_edit_action");
                    toggleEditMode();
                } else if ((itemId == android.R.id.home)
                        || (itemId == R.id.excel_close)) {
                    GaTracker.trackEvent("Excel", "menu", "excel_close");
                    closeDocument();
                } else if (itemId == R.id.excel_newfile) {
                    GaTracker.trackEvent("Excel", "menu", "excel_newfile");
                    createNewFile();
                } else if (itemId == R.id.excel_openfile) {
                    GaTracker.trackEvent("Excel", "menu", "excel_openfile");
                    openFile();
                } else if (itemId == R.id.excel_recalculate) {
                    GaTracker.trackEvent("Excel", "menu", "excel_recalculate");
                    tableView.recalcFormulas(true);
                } else if ((itemId == R.id.change_sheet)
                        || (itemId == R.id.excel_change_sheetinchart)
                        || (itemId == R.id.excel_change_sheet)) {
                    GaTracker.trackEvent("Excel", "menu", "excel_change_sheet");
                    // Selection mode is turned off before the sheet picker opens, as many branches
                    // below do before opening a dialog. This keeps later taps from extending the
                    // selection.
                    tableView.setSelectionMode(false);
                    com.dalnevia.office.excel.ui.SheetPickerDialog sheetDialog = new com.dalnevia.office.excel.ui.SheetPickerDialog(
                            activity, workbook, new SheetItemClickListener());
                    sheetDialog.show();
                } else if (itemId == R.id.excel_rename_sheet) {
                    GaTracker.trackEvent("Excel", "menu", "excel_rename_sheet");
                    org.apache.poi.hssf.usermodel.WorkbookProtection sheetProtection = (workbook != null ? workbook.M() : null);
                    // When the workbook's M() value is non-null and n() is true, the sheet
                    // visibility dialog is shown instead of the rename dialog.
                    if ((sheetProtection != null) && (sheetProtection.n())) {
                        showSheetVisibilityDialog();
                    } else {
                        // Mode 0 opens the dialog as a rename, prefilled with the current
                        // sheetName. The viewer is passed twice, as the name listener and as the
                        // name validator.
                        String sheetName = workbook.c(getActiveSheetIndex());
                        SheetNameDialog dialog = new SheetNameDialog(activity,
                                0, this, this,
                                R.string.excel_rename_sheet,
                                R.string.excel_sheet_name, sheetName);
                        DialogUtils.show(dialog);
                    }
                } else if (itemId == R.id.excel_insert_sheet) {
                    GaTracker.trackEvent("Excel", "menu", "excel_insert_sheet");
                    tableView.setSelectionMode(false);
                    org.apache.poi.hssf.usermodel.WorkbookProtection sheetProtection = (workbook != null ? workbook.M() : null);
                    if ((sheetProtection != null) && (sheetProtection.n())) {
                        showSheetVisibilityDialog();
                    } else {
                        // Default name for a new sheet. For example, if workbook.j() returns 3 the
                        // proposed name is "Sheet 4". The dialog then opens in mode 1 with that
                        // name.
                        String sheetName2 = "Sheet " + (workbook.j() + 1);
                        SheetNameDialog dialog = new SheetNameDialog(activity,
                                1, this, this,
                                R.string.excel_insert_sheet, R.string.excel_sheet_name,
                                sheetName2);
                        DialogUtils.show(dialog);
                    }
                } else if ((itemId == R.id.go_to_cell)
                        || (itemId == R.id.excel_goto_cell_action)) {
                    GaTracker.trackEvent("Excel", "menu", "go_to_cell");
                    showFormatDialog();
                } else if ((itemId == R.id.excel_help)
                        || (itemId == R.id.excel_help_action)) {
                    GaTracker.trackEvent("Excel", "menu", "excel_help");
                    shareFile();
                } else if (itemId == R.id.excel_search) {
                    GaTracker.trackEvent("Excel", "menu", "excel_search");
                    showConfirmDialog();
                } else if (itemId == R.id.excel_find_action) {
                    GaTracker.trackEvent("Excel", "menu", "excel_find_action");
                    if (this.actionMode == null) {
                        this.actionMode = VersionCompatibilityUtils
                                .get()
                                .openSearch((AppCompatActivity) this.activity, this);
                        // After find mode starts, the sheet tab bar rebuilds its tabs, requests a
                        // layout pass and posts a redraw.
                        SheetTab sheetTabBar = getSheetTabBar();
                        if (sheetTabBar != null) {
                            sheetTabBar.updateTabs();
                            sheetTabBar.requestLayout();
                            sheetTabBar.postInvalidate();
                        }
                    }
                } else if ((itemId == R.id.excel_full_screen)
                        || (itemId == R.id.excel_normal_screen)) {
                    GaTracker.trackEvent("Excel", "menu", "excel_full_screen");
                    // Both the full-screen and normal-screen items flip the current state: with
                    // fullScreen true this calls setFullScreen(false), and with it false,
                    // setFullScreen(true).
                    this.setFullScreen(!fullScreen, true);
                } else if ((itemId == R.id.excel_freeze)
                        || (itemId == R.id.excel_freeze_action)) {
                    tableView.setSelectionMode(false);
                    // One item both freezes and unfreezes. When the table view already has a table
                    // model it is flushed, and any failure goes to reportException. Otherwise
                    // FreezeDialog opens. The tracking label matches the path taken.
                    if (tableView.hasTableModel()) {
                        GaTracker.trackEvent("Excel", "menu", "excel_unfreeze");
                        try {
                            tableView.flushTableModel();
                        } catch (Throwable ex) {
                            reportException(ex);
                        }
                    } else {
                        GaTracker.trackEvent("Excel", "menu", "excel_freeze");
                        DialogUtils.show(new FreezeDialog(activity,
                                new CutReceiver()).dialog);
                    }
                } else if ((itemId == R.id.excel_change_chartinchart)
                        || (itemId == R.id.excel_change_chart)
                        || (itemId == R.id.excel_charts)
                        || (itemId == R.id.excel_select_chart)
                        || (itemId == R.id.excel_charts_action)) {
                    GaTracker.trackEvent("Excel", "menu", "excel_change_chart");
                    tableView.setSelectionMode(false);
                    // With no active sheet nothing happens. When the sheet's B() value passes E(),
                    // sheet options replace the chart type dialog.
                    org.apache.poi.hssf.usermodel.HSSFSheet _sheet = getActiveSheet();
                    if (_sheet != null) {
                        org.apache.poi.hssf.usermodel.SheetProtection ranges = _sheet.B();
                        if ((ranges != null) && ranges.E()) {
                            showSheetOptionsFor(_sheet);
                        } else {
                            new com.dalnevia.office.excel.ui.ChartTypeDialog(activity, _sheet,
                                    new IndexChangeListener()).show();
                        }
                    }
                } else if (itemId == R.id.excel_insert_chart) {
                    GaTracker.trackEvent("Excel", "menu", "excel_insert_chart");
                    tableView.setSelectionMode(false);
                    // The same helper covers both inserts: false for a chart on the sheet, true
                    // for a separate chart sheet.
                    showSheetMenu(false);
                } else if (itemId == R.id.excel_insert_chartsheet) {
                    GaTracker.trackEvent("Excel", "menu", "excel_insert_chartsheet");
                    tableView.setSelectionMode(false);
                    showSheetMenu(true);
                } else if (itemId == R.id.excel_register) {
                    GaTracker.trackEvent("Excel", "menu", "excel_register");
                    FileOpenActivity registerActivity = this.activity;
                    this.activity.getIntent();
                    com.dalnevia.office.GoPremium.GoPremium.start(registerActivity, registerActivity.getIntent());
                } else if (handleFormatItem(itemId)) {
                } else if ((itemId == R.id.excel_undo)
                        || (itemId == R.id.excel_undo_active)
                        || (itemId == R.id.excel_undo_redo_dropdown)
                        || (itemId == R.id.excel_undo_dropdown)) {
                    GaTracker.trackEvent("Excel", "menu", "excel_undo");
                    tableView.setSelectionMode(false);
                    undo();
                } else if ((itemId == R.id.excel_redo)
                        || (itemId == R.id.excel_redo_active)
                        || (itemId == R.id.excel_redo_dropdown)) {
                    GaTracker.trackEvent("Excel", "menu", "excel_redo");
                    tableView.setSelectionMode(false);
                    redo();
                } else if (itemId == R.id.excel_insert_row) {
                    GaTracker.trackEvent("Excel", "menu", "excel_insert_row");
                    tableView.setSelectionMode(false);
                    try {
                        getTableView().deleteSelectedRows();
                    } catch (Throwable ex) {
                        // Failures of this row operation go to ErrorReporter.report with the
                        // activity rather than being swallowed like most errors here.
                        ErrorReporter.report(activity, ex, null);
                    }
                } else if (itemId == R.id.excel_insert_column) {
                    GaTracker.trackEvent("Excel", "menu", "excel_insert_column");
                    tableView.setSelectionMode(false);
                    try {
                        getTableView().deleteSelectedColumns();
                    } catch (Throwable ex) {
                        ErrorReporter.report(activity, ex, null);
                    }
                } else if (itemId == R.id.excel_insert_cells) {
                    GaTracker.trackEvent("Excel", "menu", "excel_insert_cells");
                    tableView.setSelectionMode(false);
                    if (menuItem != null) {
                        com.dalnevia.office.excel.ui.InsertCellsPopup.show(getTableView().getSelection(), this,
                                menuItem);
                    }
                } else if (itemId == R.id.excel_insert_function) {
                    GaTracker.trackEvent("Excel", "menu", "excel_insert_function");
                    tableView.setSelectionMode(false);
                    showReplaceDialog();
                } else if (itemId == R.id.excel_cut) {
                    GaTracker.trackEvent("Excel", "menu", "excel_cut");
                    tableView.setSelectionMode(false);
                    onEditAction();
                } else if (itemId == R.id.excel_copy) {
                    GaTracker.trackEvent("Excel", "menu", "excel_copy");
                    tableView.setSelectionMode(false);
                    copySelectionToClipboard();
                } else if (itemId == R.id.excel_paste) {
                    GaTracker.trackEvent("Excel", "menu", "excel_paste");
                    tableView.setSelectionMode(false);
                    // Plain paste(false) is used unless every condition holds: an activity exists,
                    // the tapped view is a split ToggleButtonWithTooltip, its second part was
                    // tapped, and a window with a decor view exists. Only then is the paste
                    // options popup offered. Any throwable while building the popup also falls
                    // back to paste(false).
                    try {
                        if (this.activity == null) {
                            paste(false);
                        } else if (!(view instanceof ToggleButtonWithTooltip)) {
                            paste(false);
                        } else {
                            ToggleButtonWithTooltip button = (ToggleButtonWithTooltip) view;
                            if (!button.isSplitText()) {
                                paste(false);
                            } else if (button.isFirstAction()) {
                                paste(false);
                            } else {
                                Window window = activity.getWindow();

                                if (window == null) {
                                    paste(false);
                                } else {
                                    View view3 = window.getDecorView();
                                    if (view3 == null) {
                                        paste(false);
                                    } else {
                                        // Offers "keep formatting" and "text only" depending on the clipboard content
                                        com.dalnevia.office.excel.clipboard.clipboard wrapper = new com.dalnevia.office.excel.clipboard.clipboard(
                                                activity);
                                        CharSequence s = null;
                                        try {
                                            // The clipboard is read once to decide which options
                                            // to enable. close() runs in finally, so it is
                                            // released even if getText throws, and a read failure
                                            // just leaves s null.
                                            wrapper.open();
                                            if (wrapper.hasText())
                                                s = wrapper.getText();
                                        } catch (Throwable ex) {
                                        } finally {
                                            wrapper.close();
                                        }

                                        boolean available;
                                        boolean textAvailable;

                                        // Own content enables "keep formatting" only for Spanned
                                        // text. Foreign content always enables it, and "text only"
                                        // additionally needs hasPlainText. For example, non-empty
                                        // foreign text without plain text gives keep=true and
                                        // text=false; an empty clipboard (s null) disables both.
                                        if (s != null) {
                                            textAvailable = s.length() > 0;

                                            if (wrapper.isOwnContent(s)) {
                                                available = s instanceof Spanned;
                                            } else {
                                                textAvailable = com.dalnevia.office.excel.clipboard.clipboard
                                                        .hasPlainText(s) & textAvailable;
                                                available = true;
                                            }
                                        } else {
                                            available = false;
                                            textAvailable = false;
                                        }

                                        Drawable formatIcon = IconListAdapter.getDrawable(
                                                activity,
                                                R.drawable.keep_formating);
                                        Drawable textIcon = IconListAdapter.getDrawable(
                                                activity,
                                                R.drawable.text_only);
                                        String keepFormatting = activity
                                                .getString(R.string.paste_options_keep_formatting);
                                        String textOnly = activity
                                                .getString(R.string.paste_options_text_only);

                                        String[] items = new String[] {
                                                keepFormatting, textOnly };
                                        Drawable[] icons = new Drawable[] {
                                                formatIcon, textIcon };
                                        // Index order must match the items and icons arrays: 0 is
                                        // keep formatting and 1 is text only, so a disabled entry
                                        // lines up with its label.
                                        boolean[] enabled = new boolean[2];
                                        enabled[0] = available;
                                        enabled[1] = textAvailable;

                                        IconListAdapter adapter = new IconListAdapter(
                                                activity, items, icons,
                                                enabled);
                                        SheetItemClickListener listener = new SheetItemClickListener();
                                        // The popup is anchored to the tapped paste button, with
                                        // the window's decor view as its root. SheetItemClickListener
                                        // receives the chosen row, and the popup opens with
                                        // Gravity.LEFT | Gravity.TOP.
                                        ListPopup popupMenu = new ListPopup(
                                                view, view3, adapter,
                                                listener);
                                        popupMenu.show(Gravity.LEFT
                                                | Gravity.TOP);
                                    }
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        paste(false);
                    }
                } else if (itemId == R.id.excel_select_all) {
                    GaTracker.trackEvent("Excel", "menu", "excel_select_all");
                    tableView.setSelectionMode(false);
                    tableView.refreshSelection();
                    tableView.requestFocus();
                } else if (itemId == R.id.excel_delete) {
                    GaTracker.trackEvent("Excel", "menu", "excel_delete");
                    tableView.setSelectionMode(false);
                    // The delete choices open as a menu anchored to the tapped view. This is one
                    // of the items that leaves the filter panels open.
                    CellActionDialogs.showDelete(this, view);
                } else if (itemId == R.id.excel_zoom) {
                    GaTracker.trackEvent("Excel", "menu", "excel_zoom");
                    SheetDialogs.showZoom(activity, this);
                } else if (itemId == R.id.excel_zoom_action) {
                    GaTracker.trackEvent("Excel", "menu", "excel_zoom_action");
                    SheetDialogs.showZoomPicker(activity, this);
                } else if (itemId == R.id.excel_formatcells) {
                    GaTracker.trackEvent("Excel", "menu", "excel_formatcells");
                    tableView.setSelectionMode(false);
                    showStyleDialog((short) 0);
                } else if (itemId == R.id.excel_formatrow) {
                    GaTracker.trackEvent("Excel", "menu", "excel_formatrow");
                    tableView.setSelectionMode(false);
                    SheetDialogs.showFormatRow(activity, this);
                } else if (itemId == R.id.excel_formatcolumn) {
                    GaTracker.trackEvent("Excel", "menu", "excel_formatcolumn");
                    tableView.setSelectionMode(false);
                    SheetDialogs.showFormatColumn(activity, this);
                } else if (itemId == R.id.excel_sort) {
                    GaTracker.trackEvent("Excel", "menu", "excel_sort");
                    tableView.setSelectionMode(false);
                    applySort();
                } else if (itemId == R.id.excel_clear_formats) {
                    GaTracker.trackEvent("Excel", "menu", "excel_clear_formats");
                    tableView.setSelectionMode(false);
                    insertTableBorders();
                } else if (itemId == R.id.excel_clearcontents) {
                    GaTracker.trackEvent("Excel", "menu", "excel_clearcontents");
                    onSelectionAction();
                } else if (itemId == R.id.excel_start_select) {
                    GaTracker.trackEvent("Excel", "menu", "excel_start_select");
                    // The two selection items differ only in the flag: true starts selection mode
                    // and false ends it. Both return focus to the table and post a layout update.
                    tableView.setSelectionMode(true);
                    tableView.requestFocus();
                    postUpdateLayout();
                } else if (itemId == R.id.excel_end_select) {
                    GaTracker.trackEvent("Excel", "menu", "excel_end_select");
                    tableView.setSelectionMode(false);
                    tableView.requestFocus();
                    postUpdateLayout();
                } else if (itemId == R.id.excel_commitcell) {
                    GaTracker.trackEvent("Excel", "menu", "excel_commitcell");
                    tableView.setSelectionMode(false);
                    // On commit, the editor content is written first, then focus returns to the
                    // table and finishEdit runs. The cancel branch below restores the editor
                    // instead of committing, in the same order.
                    commitEditor(false, true);
                    tableView.requestFocus();
                    finishEdit();
                } else if (itemId == R.id.excel_cancelcell) {
                    GaTracker.trackEvent("Excel", "menu", "excel_cancelcell");
                    tableView.setSelectionMode(false);
                    restoreEditor();
                    tableView.requestFocus();
                    finishEdit();
                } else if (itemId == R.id.excel_functionincell) {
                    GaTracker.trackEvent("Excel", "menu", "excel_functionincell");
                    tableView.setSelectionMode(false);
                    showReplaceDialog();
                } else if ((itemId == R.id.excel_protect)
                        || (itemId == R.id.excel_file_protect_action)) {
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "SET_PASSWORD");
                    boolean sendEvent = FeaturesCheck.run(activity,
                            FeaturesCheck.SET_PASSWORD, false);
                    if (sendEvent) {
                        activity.showDialog(4);
                    }
                } else if (itemId == R.id.excel_formatcellsnumber) {
                    GaTracker.trackEvent("Excel", "menu", "excel_formatcellsnumber");
                    // The short selects the style dialog page used by the format items: 0 for
                    // number, 1 for alignment, 2 for font and 3 for border.
                    showStyleDialog((short) 0);
                } else if (itemId == R.id.excel_insert_image) {
                    GaTracker.trackEvent("Excel", "menu", "excel_insert_image");
                    int sheetIndex2 = getActiveSheetIndex();
                    org.apache.poi.hssf.usermodel.HSSFSheet sheet = null;
                    org.apache.poi.hssf.usermodel.SheetProtection ranges = null;
                    if (workbook != null) {
                        sheet = workbook.f(sheetIndex2);
                        if (sheet != null) {
                            ranges = sheet.B();
                        }
                    }

                    if ((ranges != null) && (ranges.E())) {
                        showSheetOptions(sheetIndex2);
                    } else {
                        showImagePicker();
                    }
                } else if (itemId == R.id.excel_insert_pic_from_web) {
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "INSERT_WEB_PICTURE");
                    if (FeaturesCheck.run(activity,
                            FeaturesCheck.WEB_PICTURE, false)) {
                        insertWebPicture();
                    }
                } else if (itemId == R.id.excel_vieweredit) {
                    try {
                        enterEditMode(true);
                    } catch (Throwable ex) {
                    }
                } else if (itemId == R.id.excel_insert_camera) {
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "INSERT_CAMERA_PICTURE");
                    boolean sendEvent = FeaturesCheck.run(activity,
                            FeaturesCheck.CAMERA_PICTURE, false);
                    if (sendEvent) {
                        try {
                            int sheetIndex3 = getActiveSheetIndex();
                            org.apache.poi.hssf.usermodel.HSSFSheet sheet = null;
                            org.apache.poi.hssf.usermodel.SheetProtection ranges = null;
                            if (workbook != null) {
                                sheet = workbook.f(sheetIndex3);
                                if (sheet != null) {
                                    ranges = sheet.B();
                                }
                            }

                            if ((ranges != null) && (ranges.E())) {
                                showSheetOptions(sheetIndex3);
                            } else {
                                // The capture helper is created with the viewer and the value 4,
                                // and given the temp file list before takePicture. The returned
                                // path is kept in cameraImagePath, and the helper reference is
                                // dropped at once.
                                com.dalnevia.office.util.PictureCapture capture = new com.dalnevia.office.util.PictureCapture(this, 4);
                                capture.setTempFiles(getTempFiles());
                                cameraImagePath = capture.takePicture();
                                capture = null;
                            }
                        } catch (Throwable ex) {
                            ThrowableExtension.printStackTrace(ex);
                            cameraImagePath = null;
                        }
                    }
                } else if ((itemId == R.id.excel_topdf)
                        || (itemId == R.id.excel_file_export_action)) {
                    // An open text-box edit is ended and pending changes are committed before the
                    // export starts, so the export works from the current workbook state.
                    if (tableView.isTextBoxEditing()) {
                        tableView.closeTextBoxEditor();
                    }
                    commitPendingChanges();
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "PDF_EXPORT");
                    exportPdfFile();
                } else if ((itemId == R.id.excel_print_as_pdf)
                        || (itemId == R.id.excel_file_print_action)) {
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "PRINT");
                    printDocument();
                } else if (itemId == R.id.excel_conditional_formatting) {
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "INSERT_CONDITIONAL_FORMATTING");
                    boolean sendEvent = FeaturesCheck.run(activity,
                            FeaturesCheck.INSERT_CONDITIONAL_FORMATTING, false);
                    if (sendEvent) {
                        tableView.setSelectionMode(false);
                        int sheetIndex4 = getActiveSheetIndex();
                        org.apache.poi.hssf.usermodel.SheetProtection boundaries = null;
                        if (workbook != null) {
                            org.apache.poi.hssf.usermodel.HSSFSheet sheet2 = workbook
                                    .f(sheetIndex4);
                            if (sheet2 != null) {
                                boundaries = sheet2.B();
                            }
                        }

                        // Conditional formatting uses the u() check on the sheet's B() value, not
                        // E(), when deciding whether to show sheet options instead.
                        if ((boundaries != null) && (boundaries.u())) {
                            showSheetOptions(sheetIndex4);
                        } else {
                            SheetDialogs.showConditionalFormatting(activity,
                                    this);
                        }
                    }
                } else if (itemId == R.id.excel_name_manager) {
                    GaTracker.trackEvent("Excel", "menu", "excel_name_manager");
                    tableView.setSelectionMode(false);
                    try {
                        int sheetIndex5 = getActiveSheetIndex();
                        org.apache.poi.hssf.usermodel.HSSFSheet sheet3 = null;
                        org.apache.poi.hssf.usermodel.SheetProtection ranges = null;
                        if (workbook != null) {
                            sheet3 = workbook.f(sheetIndex5);
                            if (sheet3 != null) {
                                ranges = sheet3.B();
                            }
                        }

                        // Name-related and protection items use the negated field a on the B()
                        // value for this check. Otherwise the manager opens only when workbook.L()
                        // is above zero, and a long toast appears when it is zero.
                        if (ranges != null && !ranges.a) {
                            showSheetOptions(sheetIndex5);
                        } else if (this.workbook.L() > 0) {
                            TableCallbacks callbacks = new TableCallbacks();
                            DialogUtils.show(new com.dalnevia.office.excel.ui.NameManagerDialog(
                                    this, this.workbook, callbacks));
                        } else {
                            Toast.makeText(activity, R.string.excel_no_names,
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Throwable t) {
                    }
                } else if (itemId == R.id.excel_add_name) {
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "DEFINE_NAMES");
                    boolean sendEvent = FeaturesCheck.run(activity,
                            FeaturesCheck.DEFINE_NAMES, false);
                    if (sendEvent) {
                        tableView.setSelectionMode(false);
                        try {
                            int sheetIndex6 = getActiveSheetIndex();
                            org.apache.poi.hssf.usermodel.HSSFSheet sheet4 = null;
                            org.apache.poi.hssf.usermodel.SheetProtection ranges = null;
                            if (workbook != null) {
                                sheet4 = workbook.f(sheetIndex6);
                                if (sheet4 != null) {
                                    ranges = sheet4.B();
                                }
                            }

                            if ((ranges != null) && (!ranges.a)) {
                                showSheetOptions(sheetIndex6);
                            } else {
                                Selection selection = getTableView().getSelection();
                                // The proposed name text comes from the current selection: a range
                                // is built from it, tagged with the active sheet index and passed
                                // to d.a with the workbook. The result prefills DefineNameDialog.
                                org.apache.poi.hssf.b.CellRangeAddress range2 = new org.apache.poi.hssf.b.CellRangeAddress(selection);
                                range2.a(sheetIndex6);
                                String name2 = org.apache.poi.hssf.b.CellRangeAddressBase.a(range2, workbook, true,
                                        true);
                                TableCallbacks callbacks = new TableCallbacks();
                                DialogUtils.show(new com.dalnevia.office.excel.ui.DefineNameDialog(
                                        this, this.workbook, callbacks, name2));
                            }
                        } catch (Throwable t) {
                        }
                    }
                } else if (itemId == R.id.excel_bold) {
                    GaTracker.trackEvent("Excel", "menu", "excel_bold");
                    if (navigator != null)
                        navigator.toggleBold();
                } else if (itemId == R.id.excel_italic) {
                    GaTracker.trackEvent("Excel", "menu", "excel_italic");
                    if (navigator != null)
                        navigator.toggleItalic();
                } else if (itemId == R.id.excel_underline) {
                    GaTracker.trackEvent("Excel", "menu", "excel_underline");
                    if (navigator != null)
                        navigator.toggleUnderline();
                } else if (itemId == R.id.excel_strikethrough) {
                    GaTracker.trackEvent("Excel", "menu", "excel_strikethrough");
                    if (navigator != null)
                        navigator.toggleStrikethrough();
                } else if (itemId == R.id.excel_highlight_button) {
                    GaTracker.trackEvent("Excel", "menu", "cell color");
                    // Both branches apply highlightColor. Only outside text-box editing is the
                    // selection state marked as edited as well. The text color button below
                    // follows the same rule.
                    if (tableView.isTextBoxEditing()) {
                        applyCellColor(highlightColor);
                    } else {
                        applyCellColor(highlightColor);
                        selectionState.markEdited();
                    }
                } else if (itemId == R.id.excel_highlight_arrow) {
                    GaTracker.trackEvent("Excel", "menu", "excel_highlight_arrow");
                    int sheetIndex7 = getActiveSheetIndex();
                    org.apache.poi.hssf.usermodel.HSSFSheet sheet5 = null;
                    org.apache.poi.hssf.usermodel.SheetProtection ranges = null;
                    if (workbook != null) {
                        sheet5 = workbook.f(sheetIndex7);
                        if (sheet5 != null) {
                            ranges = sheet5.B();
                        }
                    }
                    boolean hasContent = false;
                    // Which check on the B() value counts depends on editing: E() while a text box
                    // is edited, u() otherwise. When it passes, sheet options replace the
                    // highlight color menu.
                    if ((ranges != null)
                            && (getTableView().isTextBoxEditing() ? ranges.E()
                                    : ranges.u())) {
                        hasContent = true;
                    }
                    if (hasContent) {
                        showSheetOptions(sheetIndex7);
                    } else {
                        ColorMenus.showHighlight(this, view);
                    }
                } else if (itemId == R.id.excel_text_color_button) {
                    GaTracker.trackEvent("Excel", "menu", "text color");
                    if (tableView.isTextBoxEditing()) {
                        setFontColor(textColor);
                    } else {
                        setFontColor(textColor);
                        selectionState.markEdited();
                    }
                } else if (itemId == R.id.excel_text_color_arrow) {
                    GaTracker.trackEvent("Excel", "menu", "excel_text_color_arrow");
                    int sheetIndex8 = getActiveSheetIndex();
                    org.apache.poi.hssf.usermodel.HSSFSheet sheet6 = null;
                    org.apache.poi.hssf.usermodel.SheetProtection ranges = null;
                    if (workbook != null) {
                        sheet6 = workbook.f(sheetIndex8);
                        if (sheet6 != null) {
                            ranges = sheet6.B();
                        }
                    }

                    boolean hasContent = false;
                    if ((ranges != null)
                            && (getTableView().isTextBoxEditing() ? ranges.E()
                                    : ranges.u())) {
                        hasContent = true;
                    }

                    if (hasContent) {
                        showSheetOptions(sheetIndex8);
                    } else {
                        ColorMenus.showTextColor(this, view);
                    }
                } else if (itemId == R.id.excel_align_left) {
                    GaTracker.trackEvent("Excel", "menu", "alignhorizontal");
                    // Horizontal alignment passes 1, 2 or 3 for left, center and right, and marks
                    // the selection edited. Vertical alignment passes 0, 1 or 2 for top, center
                    // and bottom and does not mark it.
                    short alignment = 1;
                    applyHorizontalAlign(alignment);
                    selectionState.markEdited();
                } else if (itemId == R.id.excel_align_center) {
                    GaTracker.trackEvent("Excel", "menu", "alignhorizontal");
                    short alignment = 2;
                    applyHorizontalAlign(alignment);
                    selectionState.markEdited();
                } else if (itemId == R.id.excel_align_right) {
                    GaTracker.trackEvent("Excel", "menu", "alignhorizontal");
                    short alignment = 3;
                    applyHorizontalAlign(alignment);
                    selectionState.markEdited();
                } else if (itemId == R.id.excel_valign_top) {
                    GaTracker.trackEvent("Excel", "menu", "alignvertical");
                    short alignment = 0;
                    applyVerticalAlign(alignment);
                } else if (itemId == R.id.excel_valign_center) {
                    GaTracker.trackEvent("Excel", "menu", "alignvertical");
                    short alignment = 1;
                    applyVerticalAlign(alignment);
                } else if (itemId == R.id.excel_valign_bottom) {
                    GaTracker.trackEvent("Excel", "menu", "alignvertical");
                    short alignment = 2;
                    applyVerticalAlign(alignment);
                } else if (itemId == R.id.excel_currency) {
                    GaTracker.trackEvent("Excel", "menu", "excel_currency");
                    if (navigator != null) {
                        try {
                            ExcelViewer viewer = navigator.getViewer();
                            if (viewer != null) {
                                TableView sheetView = viewer.getTableView();
                                // Number formats apply only when the table view is visible and no
                                // text-box edit manager exists, so this toggle does nothing while
                                // a text box is being edited.
                                if (sheetView != null && sheetView.getVisibility() == View.VISIBLE
                                        && sheetView.getTextBoxEditManager() == null) {
                                    org.apache.poi.hssf.usermodel.HSSFWorkbook viewerWorkbook = viewer.workbook;
                                    if (viewerWorkbook != null) {
                                        org.apache.poi.hssf.usermodel.HSSFCellStyle selectionStyle = sheetView.getSelectionStyle();
                                        if (selectionStyle != null) {
                                            // The selection's style is copied into a new style
                                            // from q() before c() is read, so checking the format
                                            // leaves the selection style unchanged.
                                            org.apache.poi.hssf.usermodel.HSSFCellStyle style = viewerWorkbook.q();
                                            style.a(selectionStyle);
                                            short format = style.c();
                                            // A selection already in a currency format gets its number format removed
                                            if (4 < format && format < 9) {
                                                sheetView.removeNumberFormat();
                                            } else {
                                                sheetView.applyCurrencyFormat();
                                            }
                                            viewer.refreshMenus();
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ex) {
                        }
                    }
                } else if (itemId == R.id.excel_percent) {
                    GaTracker.trackEvent("Excel", "menu", "excel_percent");
                    if (navigator != null) {
                        try {
                            ExcelViewer viewer = navigator.getViewer();
                            if (viewer != null) {
                                TableView sheetView = viewer.getTableView();
                                if (sheetView != null && sheetView.getVisibility() == View.VISIBLE
                                        && sheetView.getTextBoxEditManager() == null) {
                                    org.apache.poi.hssf.usermodel.HSSFWorkbook viewerWorkbook = viewer.workbook;
                                    if (viewerWorkbook != null) {
                                        org.apache.poi.hssf.usermodel.HSSFCellStyle selectionStyle = sheetView.getSelectionStyle();
                                        if (selectionStyle != null) {
                                            org.apache.poi.hssf.usermodel.HSSFCellStyle style = viewerWorkbook.q();
                                            style.a(selectionStyle);
                                            short format = style.c();
                                            // A selection already in a percent format gets its number format removed
                                            if (8 < format && format < 11) {
                                                sheetView.removeNumberFormat();
                                            } else {
                                                sheetView.applyPercentFormat();
                                            }
                                            viewer.refreshMenus();
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ex) {
                        }
                    }
                } else if (itemId == R.id.excel_format_cell_number) {
                    GaTracker.trackEvent("Excel", "menu", "format_cell_number");
                    showStyleDialog((short) 0);
                    System.gc();
                } else if (itemId == R.id.excel_templates) {
                    GaTracker.trackEvent("Excel", "menu", "templates");
                    showTemplates();
                } else if (itemId == R.id.excel_format_cell_alignment) {
                    GaTracker.trackEvent("Excel", "menu", "format_cell_alignment");
                    showStyleDialog((short) 1);
                } else if (itemId == R.id.excel_format_cell_font) {
                    GaTracker.trackEvent("Excel", "menu", "format_cell_font");
                    showStyleDialog((short) 2);
                    System.gc();
                } else if (itemId == R.id.excel_format_cell_border) {
                    GaTracker.trackEvent("Excel", "menu", "format_cell_border");
                    showStyleDialog((short) 3);
                } else if (itemId == R.id.excel_format_row_hide) {
                    GaTracker.trackEvent("Excel", "menu", "format_row_hide");
                    boolean hidden = true;
                    boolean row = true;
                    setHiddenState(hidden, row);
                } else if (itemId == R.id.excel_format_row_unhide) {
                    GaTracker.trackEvent("Excel", "menu", "format_row_unhide");
                    boolean hidden = false;
                    boolean row = true;
                    setHiddenState(hidden, row);
                } else if (itemId == R.id.excel_format_column_fit) {
                    GaTracker.trackEvent("Excel", "menu", "format_column_fit");
                    tableView.fitColumnsToWindow(activity);
                } else if (itemId == R.id.excel_format_column_hide) {
                    GaTracker.trackEvent("Excel", "menu", "format_column_hide");
                    boolean hidden = true;
                    boolean row = false;
                    setHiddenState(hidden, row);
                } else if (itemId == R.id.excel_open_recent) {
                    GaTracker.trackEvent("Excel", "menu", "recent files");
                    showRecentFiles(view);
                } else if ((itemId == R.id.send_to_chat)
                        || (itemId == R.id.send_to_chat_action)) {
                    GaTracker.trackEvent("Excel", "menu", "send_to_chat");
                    // The label passed to sendChatMessage depends on whether the viewer is in view
                    // mode.
                    String label = isViewMode() ? "Module-Send app-bar button in View mode"
                            : "Module-Edit mode";
                    sendChatMessage(label);
                } else if ((itemId == R.id.excel_send)
                        || (itemId == R.id.excel_file_send_action)) {
                    GaTracker.trackEvent("Excel", "menu", "send");
                    // When the "SupportSendFile" module is present it handles sending. Otherwise a
                    // missing extension or a visible formula bar shares a link, and anything else
                    // shares the file itself.
                    if (com.dalnevia.office.BuildInfo.isEnabled("SupportSendFile")) {
                        shareAsFile();
                    } else {
                        if ((documentInfo._extension == null)
                                || isFormulaBarVisible()) {
                            shareAsLink();
                        } else {
                            shareAsFile();
                        }
                    }
                } else if (itemId == R.id.excel_format_column_unhide) {
                    GaTracker.trackEvent("Excel", "menu", "format_column_unhide");
                    boolean hidden = false;
                    boolean row = false;
                    setHiddenState(hidden, row);
                } else if (itemId == R.id.auto_sum) {
                    GaTracker.trackEvent("Excel", "menu", "auto_sum");
                    tableView.autoSum();
                } else if (itemId == R.id.excel_fn_financial) {
                    GaTracker.trackEvent("Excel", "menu", "excel_fn_financial");
                    tableView.setSelectionMode(false);
                    // Each function category item opens the same dialog at its own index:
                    // financial 8, logical 3, text 5, date 7, reference 6 and math 2.
                    showReplaceDialogAt(8);
                } else if (itemId == R.id.excel_fn_logical) {
                    GaTracker.trackEvent("Excel", "menu", "excel_fn_logical");
                    tableView.setSelectionMode(false);
                    showReplaceDialogAt(3);
                } else if (itemId == R.id.excel_fn_text) {
                    GaTracker.trackEvent("Excel", "menu", "excel_fn_text");
                    tableView.setSelectionMode(false);
                    showReplaceDialogAt(5);
                } else if (itemId == R.id.excel_fn_date) {
                    GaTracker.trackEvent("Excel", "menu", "excel_fn_date");
                    tableView.setSelectionMode(false);
                    showReplaceDialogAt(7);
                } else if (itemId == R.id.excel_fn_reference) {
                    GaTracker.trackEvent("Excel", "menu", "excel_fn_reference");
                    tableView.setSelectionMode(false);
                    showReplaceDialogAt(6);
                } else if (itemId == R.id.excel_fn_math) {
                    GaTracker.trackEvent("Excel", "menu", "excel_fn_math");
                    tableView.setSelectionMode(false);
                    showReplaceDialogAt(2);
                } else if (itemId == R.id.excel_find) {
                    GaTracker.trackEvent("Excel", "menu", "excel_find");
                    showConfirmDialog();
                } else if (itemId == R.id.excel_autosumhome) {
                    GaTracker.trackEvent("Excel", "toolbar", "excel_auto_sum");
                    tableView.autoSum();
                } else if (itemId == R.id.excel_wrap_text) {
                    GaTracker.trackEvent("Excel", "toolbar", "excel_wrap_text");
                    if (navigator != null) {
                        navigator.toggleWrapText();
                    }
                } else if (itemId == R.id.excel_merge) {
                    GaTracker.trackEvent("Excel", "toolbar", "excel_merge");
                    if (navigator != null) {
                        navigator.toggleMerge();
                    }
                } else if (itemId == R.id.excel_hide_gridlines) {
                    GaTracker.trackEvent("Excel", "menu", "excel_hide_gridlines");
                    if (navigator != null) {
                        navigator.toggleGridlines();
                    }
                } else if (itemId == R.id.excel_gridlines_switch) {
                    GaTracker.trackEvent("Excel", "menu", "excel_hide_gridlines");
                    if (navigator != null) {
                        navigator.toggleGridlines();
                    }
                } else if (itemId == R.id.excel_zoom_to_normal) {
                    GaTracker.trackEvent("Excel", "menu", "excel_zoom_to_normal");
                    tableView.resetZoom();
                } else if (itemId == R.id.excel_border) {
                    GaTracker.trackEvent("Excel", "menu", "excel_border");
                    applyBorders();
                } else if (itemId == R.id.excel_border_arrow) {
                    GaTracker.trackEvent("Excel", "menu", "excel_border_arrow");
                    tableView.setSelectionMode(false);
                    int sheetIndex9 = getActiveSheetIndex();
                    org.apache.poi.hssf.usermodel.HSSFSheet sheet7 = null;
                    org.apache.poi.hssf.usermodel.SheetProtection ranges = null;
                    if (workbook != null) {
                        sheet7 = workbook.f(sheetIndex9);
                        if (sheet7 != null) {
                            ranges = sheet7.B();
                        }
                    }

                    // When the u() check passes, sheet options replace the borders menu. Otherwise
                    // the menu opens anchored to the tapped view, with the border button's current
                    // color.
                    if ((ranges != null) && (ranges.u())) {
                        showSheetOptions(sheetIndex9);
                    } else {
                        int color = getBordersButton().getBordersColor();
                        BordersMenu.show(this, view, color);
                    }
                } else if (itemId == R.id.excel_data_validation) {
                    GaTracker.trackEvent("Excel", "menu", "excel_data_validation");
                    tableView.setSelectionMode(false);
                    CellActionDialogs.showDataValidation(this, view);
                } else if (itemId == R.id.excel_protect_workbook_menu) {
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "PROTECT_WORKBOOK");
                    tableView.setSelectionMode(false);
                    boolean sendEvent = FeaturesCheck.run(activity,
                            FeaturesCheck.EXCEL_PROTECTION, false);
                    if (sendEvent) {
                        org.apache.poi.hssf.usermodel.WorkbookProtection sheetProtection = (workbook != null ? workbook.M() : null);
                        // A non-null M() value whose field a is false leads to the visibility
                        // dialog. A null M() value, or one with a true, opens the workbook
                        // protection dialog.
                        if (sheetProtection != null && !sheetProtection.a)
                            showSheetVisibilityDialog();
                        else
                            showSheetProtectionDialog();
                    }
                } else if (itemId == R.id.excel_protect_sheet_menu) {
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "PROTECT_SHEET");
                    tableView.setSelectionMode(false);
                    boolean sendEvent = FeaturesCheck.run(activity,
                            FeaturesCheck.EXCEL_PROTECTION, false);
                    if (sendEvent) {
                        int sheetIndex10 = getActiveSheetIndex();
                        org.apache.poi.hssf.usermodel.HSSFSheet sheet8 = null;
                        org.apache.poi.hssf.usermodel.SheetProtection ranges = null;
                        if (workbook != null) {
                            sheet8 = workbook.f(sheetIndex10);
                            if (sheet8 != null) {
                                ranges = sheet8.B();
                            }
                        }

                        // Sheet protection, range protection and the range manager share the
                        // negated a check on the active sheet's B() value. Only when it does not
                        // pass does the requested dialog open.
                        if ((ranges != null) && (!ranges.a)) {
                            showSheetOptions(sheetIndex10);
                        } else {
                            showRangeDialog();
                        }
                    }
                } else if (itemId == R.id.excel_protect_range_menu) {
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "PROTECT_RANGE");
                    tableView.setSelectionMode(false);
                    boolean sendEvent = FeaturesCheck.run(activity,
                            FeaturesCheck.EXCEL_PROTECTION, false);
                    if (sendEvent) {
                        int sheetIndex11 = getActiveSheetIndex();
                        org.apache.poi.hssf.usermodel.HSSFSheet sheet9 = null;
                        org.apache.poi.hssf.usermodel.SheetProtection ranges = null;
                        if (workbook != null) {
                            sheet9 = workbook.f(sheetIndex11);
                            if (sheet9 != null) {
                                ranges = sheet9.B();
                            }
                        }
                        if ((ranges != null) && (!ranges.a)) {
                            showSheetOptions(sheetIndex11);
                        } else {
                            showAddRangeDialog();
                        }
                    }
                } else if (itemId == R.id.excel_protect_range_manager_menu) {
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "PROTECT_RANGE_MANAGER");
                    tableView.setSelectionMode(false);
                    boolean sendEvent = FeaturesCheck.run(activity,
                            FeaturesCheck.EXCEL_PROTECTION, false);
                    if (sendEvent) {
                        int sheetIndex12 = getActiveSheetIndex();
                        org.apache.poi.hssf.usermodel.HSSFSheet sheet10 = null;
                        org.apache.poi.hssf.usermodel.SheetProtection ranges = null;
                        if (workbook != null) {
                            sheet10 = workbook.f(sheetIndex12);
                            if (sheet10 != null) {
                                ranges = sheet10.B();
                            }
                        }
                        if ((ranges != null) && (!ranges.a)) {
                            showSheetOptions(sheetIndex12);
                        } else {
                            showRangeManagerDialog();
                        }
                    }
                } else if (itemId == R.id.excel_delete_comment) {
                    GaTracker.trackEvent("Excel", "menu", "excel_delete_comment");
                    moveToSelectionStart();
                } else if (itemId == R.id.excel_formatpainter) {
                    StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE, "menu",
                            "FORMAT_PAINTER");
                    boolean sendEvent = FeaturesCheck.run(activity,
                            FeaturesCheck.EXCEL_FORMAT_PAINTER, false);
                    // When the format painter may not be used, the layout is refreshed instead, so
                    // the toolbar state is rebuilt after the refused tap.
                    if (sendEvent) {
                        tableView.startFormatPainter();
                    } else {
                        refreshLayout();
                    }
                } else if (itemId == R.id.excel_insert_textbox) {
                    GaTracker.trackEvent("Excel", "menu", "excel_insert_textbox");
                    tableView.insertTextBox();
                } else if (itemId == R.id.excel_format_table) {
                    showSelectionMenu();
                } else if (itemId == R.id.excel_check_spelling) {
                    showNavigationPopup(view);
                } else if (itemId == R.id.excel_set_language) {
                    showPopupAt(view);
                } else {
                    GaTracker.trackEvent("Excel", "menu", "excel_else");
                    // Ids not matched above go to the superclass handler. Its return value is the
                    // only way this method can return false.
                    result = super.onOptionsItemSelected(menuItem);
                }
            }
            // Runs after every branch, including those that only opened a dialog or popup: the
            // filter popup is hidden asynchronously and a view refresh is scheduled.
            hideFilterPopupLater();
            scheduleRefresh();
        } catch (Throwable ex) {
        }
        return result;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With a workbook present, the result is acted on here first and then passed on to the
        // superclass.
        if (workbook != null) {
            handleActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        // No workbook yet: keep the result and replay it once loading has finished
        busy = true;
        // Only one early result is kept; a second result before loading finishes overwrites the
        // first.
        pendingIndex = requestCode;
        pendingResultCode = resultCode;
        pendingData = data;
        super.deferActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches on request code: 1 applies settings, 3 exports the active image to the chosen
     * target, 4 queues a DeferredResultRunnable until ready, and 5 inserts the picked image, or asks
     * before replacing the selected picture with it.
     * Any other code is ignored.
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so only custom codes from 1
            // upward apply the settings. For example, a result of 1 applies them, while -1 does
            // not.
            if (resultCode > 0) {
                applySettings();
            }
        } else if (requestCode == 3) {
            if (data == null) {
                return;
            }

            // Each missing piece below makes the export end silently: intent, target uri, image
            // name, MIME type, image store or the image file.
            Uri target = data.getData();
            if (target == null) {
                return;
            }

            if (activeImageFileName == null) {
                return;
            }

            if (activeImageMimeType == null) {
                return;
            }

            ImageStore imageStore = workbook.z;
            if (imageStore == null) {
                return;
            }

            File imageFile = imageStore.getImageFile(activeImageFileName);
            if (imageFile == null) {
                return;
            }

            // The scheme decides the route. A "file" target is copied locally, an "account" target
            // is uploaded from the image file with its MIME type, and any other scheme only shows
            // a status message.
            if (!"file".equals(FileEntryFactory.getScheme(target))) {
                if ("account".equals(FileEntryFactory.getScheme(target))) {
                    try {
                        try (java.io.InputStream in = new java.io.FileInputStream(imageFile)) {
                            FileEntryFactory.uploadFile(target, activeImageFileName, in, null, null, null);
                        }
                    } catch (Throwable e) {
                        ErrorReporter.report(activity, e, null);
                    }

                    return;
                }

                showStatusRes(R.string.dropbox_stderr);
                return;
            }

            String path = target.getPath();
            if (path == null) {
                return;
            }

            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(imageFile);
                out = new FileOutputStream(path);
                // read returns -1 at end of stream, and the loop stops on any value that is not
                // positive. A 10000-byte image is written as 4096, 4096 and 1808 bytes before the
                // -1 ends it.
                byte[] buffer = new byte[4096];
                int read;
                for (read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }

                showStatusRes(R.string.excel_image_saved_msg);
            } catch (Throwable e) {
                ErrorReporter.report(activity, e, null);
            } finally {
                // Each stream is closed in its own try, so a failure closing the input still lets
                // the output close.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable e) {
                    }
                }

                if (out != null) {
                    try {
                        out.close();
                    } catch (Throwable e) {
                    }
                }
            }
        } else if (requestCode == 4) {
            runWhenReady(new DeferredResultRunnable(this));
        } else if (requestCode == 5) {
            // -1 is Activity.RESULT_OK; a cancelled pick does nothing.
            if (resultCode != -1) {
                return;
            }

            if (data == null) {
                return;
            }

            Uri imageUri = data.getData();
            if (imageUri == null) {
                return;
            }

            // With no picture selected, the picked picture is inserted from a copy among the temp
            // files; with one selected, the user is asked whether it replaces that picture.
            if (!(getTableView().getActiveShape() instanceof PictureShape)) {
                try {
                    File file = getTempFiles().createTempFile("image");
                    try (InputStream in = activity.getContentResolver().openInputStream(imageUri);
                         FileOutputStream out = new FileOutputStream(file)) {
                        com.fenlerel.util.StreamUtils.copy(in, out);
                    }
                    String type = activity.getContentResolver().getType(imageUri);
                    insertImageFromUri(imageUri, file, type != null ? type
                            : com.dalnevia.office.util.EmailUtils.getMimeTypeForExtension(FileUtils.getExtension(imageUri.getLastPathSegment())), 0);
                } catch (Throwable e) {
                    ErrorReporter.report(activity, e, null);
                }
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setMessage(R.string.excel_ask_replace_image);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOwnerActivity(activity);
            String okText = activity.getString(R.string.ok);
            String cancelText = activity.getString(R.string.cancel);
            ReplaceImageListener listener = new ReplaceImageListener(imageUri);
            // Both buttons share one ReplaceImageListener, which receives -1 for OK and -2 for
            // cancel as its which argument.
            dialog.setButton(-1, okText, listener);
            dialog.setButton(-2, cancelText, listener);
            DialogUtils.showDialog(dialog);
        }
    }

    /**
     * Hides the loading indicator, then reports. A failure inside the reporter is swallowed so
     * that reporting cannot throw back into the caller.
     */
    public final synchronized void reportError(Throwable e) {
        hideLoading();
        e.printStackTrace();
        System.gc();
        try {
            ErrorReporter.report(activity, e, null);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public synchronized void failed(Throwable e) {
        hideLoading();
        e.printStackTrace();
        this.currentLoader = null;
        this.savedTableState = null;
        this.activeSheet = -1;
        try {
            if (fileStream != null) {
                fileStream.close();
                fileStream = null;
            }
        } catch (IOException ignored) {
        }

        System.gc();
        this.busy = false;
        this.pendingIndex = 0;
        this.pendingResultCode = 0;
        this.pendingData = null;
        if (canUndo) {
            try {
                File documentFile = getDocumentFile();
                String documentName = getDocumentName();
                dismissProgressDialog();
                ErrorReporter.report(activity, e, documentFile, documentName);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void loaded(org.apache.poi.hssf.usermodel.HSSFWorkbook workbook, boolean progress) {
        try {
            if (!workbook.a(this)) {
                if (workbook.o != null) {
                    if (workbook.w) {
                        workbook.p_3 = workbook.o.openRandomAccessFile("state.bin");
                        workbook.s = 1;
                        workbook.r = 0;
                        workbook.q_3 = workbook.o.openRandomAccessFile("log.bin");
                        workbook.e();
                    }
                }
            }

            TableView.TableViewState state = null;
            if (!isFreshStart()) {
                Object retained = getRetainedState();
                if (retained instanceof TableView.TableViewState) {
                    state = (TableView.TableViewState) retained;
                }
            }

            workbook.B();
            ApplyViewStateRunnable applyRunnable = new ApplyViewStateRunnable(workbook, state);
            // With progress shown, the apply step is posted 5 ms later rather than at once.
            long delay = progress ? 5L : 0L;
            AppContext.handler.postDelayed(applyRunnable, delay);
        } catch (Throwable e) {
            // Once the document has been modified, an exception here is not routed to failed(),
            // which would drop the loader and the pending state.
            if (!modified) {
                failed(e);
            }
        }
    }

    /**
     * Synchronized, so it cannot interleave with failed() or the status posters on the same
     * fragment. It finishes loading in a fixed order: take the workbook, set up the toolbar and
     * tabs, pick the sheet, show the chart or the table, scan for content, then replay any parked
     * activity result.
     */
    public final synchronized void applyLoadedWorkbook(org.apache.poi.hssf.usermodel.HSSFWorkbook workbook, TableView.TableViewState tableState) {
        if (currentLoader instanceof CsvWorkbookLoader) {
            editingText = ((CsvWorkbookLoader) currentLoader).getEncoding();
        }

        currentLoader = null;
        this.workbook = workbook;
        // When this flag is set, the importer file type is recorded as ".xlsm".
        if (this.workbook.hasMacros) {
            documentInfo._importerFileType = ".xlsm";
        }

        this.workbook.recalcListener = this;
        this.pendingTitle = workbook.x;
        // Errors from these workbook calls are printed and ignored, so a partial setup still goes
        // on to show the sheet.
        try {
            if (this.workbook.h) {
                this.workbook.x();
            } else if (this.workbook.i) {
                this.workbook.y();
            }

            this.workbook.E();
            this.workbook.A();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            ToolbarMenu toolbar = getToolbar();

            // On large screens no id list is passed; on smaller ones the three ids are passed to
            // inflate.
            toolbar.inflate(R.menu.excel_menu_toolbar,
                    isLargeScreen() ? null : new int[] { R.id.font_select_style, R.id.section1, R.id.section2 });

            toolbar.setCheckable(R.id.excel_bold);
            toolbar.setCheckable(R.id.excel_italic);
            toolbar.setCheckable(R.id.excel_underline);
            toolbar.setCheckable(R.id.excel_strikethrough);

            toolbar.setCheckable(R.id.excel_align_left);
            toolbar.setCheckable(R.id.excel_align_center);
            toolbar.setCheckable(R.id.excel_align_right);

            toolbar.setCheckable(R.id.excel_valign_top);
            toolbar.setCheckable(R.id.excel_valign_center);
            toolbar.setCheckable(R.id.excel_valign_bottom);

            toolbar.setCheckable(R.id.excel_currency);
            toolbar.setCheckable(R.id.excel_percent);

            toolbar.setCheckable(R.id.excel_wrap_text);
            toolbar.setCheckable(R.id.excel_merge);
            toolbar.setCheckable(R.id.excel_hide_gridlines);
            // a tap on a ribbon item is a menu item press, as in the options menu
            getTwoRowToolbar().getRibbon().setListener(new RibbonListener());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The font list is filled in later through runWhenReady rather than during this call.
        runWhenReady(this::populateFontList);

        refreshLayout();
        refreshSheetTabs();
        hideLoading();

        // The stream is no longer needed once the workbook is in place, so it is closed here and
        // cleared to null.
        if (fileStream != null) {
            try {
                fileStream.close();
            } catch (IOException ignored) {
            }

            fileStream = null;
        }

        TableView tableView = getTableView();
        int sheetIndex;
        // A sheet index saved earlier wins and is used up by resetting it to -1; otherwise the
        // workbook's own choice is used. Both are clamped, so with 3 sheets a value of 7 or -2
        // becomes 0.
        if (this.activeSheet != -1) {
            sheetIndex = this.activeSheet;
            this.activeSheet = -1;
        } else {
            sheetIndex = 0;
            try {
                sheetIndex = workbook.f();
            } catch (Throwable ignored) {
            }
        }

        if (sheetIndex < 0) {
            sheetIndex = 0;
        }

        if (sheetIndex >= workbook.j()) {
            sheetIndex = 0;
        }

        // Skip to the first sheet that is neither hidden nor very hidden
        try {
            // If no sheet passes the check, the loop changes nothing and the clamped index stays.
            if (workbook.d(sheetIndex) || workbook.e(sheetIndex)) {
                int count = workbook.j();
                int i;
                for (i = 0; i < count; ++i) {
                    if (!workbook.d(i) && !workbook.e(i)) {
                        sheetIndex = i;
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        org.apache.poi.hssf.usermodel.HSSFSheet sheet = workbook.f(sheetIndex);
        selectTab(sheetIndex);

        // The chosen sheet is shown either in the chart view or in the table view. Each path sets
        // the pending flag differently: false for the chart, true for the table.
        if (sheet.b.streamMode) {
            ChartView chartView = (ChartView) rootView.findViewById(R.id.excel_chartview);

            // A count of zero or less passes a null chart to showChart; otherwise the first chart
            // on the sheet is shown.
            if (sheet.b.getChartCount() <= 0) {
                chartView.showChart(this.workbook, null, sheetIndex, sheetIndex);
            } else {
                org.apache.poi.hssf.usermodel.HSSFChart chart = sheet.b(0);
                chartView.showChart(this.workbook, chart, sheetIndex, sheetIndex);
            }

            chartView.setGoBackFlag(false);

            showChartView();

            onPendingFlagChanged(false);
        } else {
            tableView.loadSheet(sheetIndex, this.workbook);

            // The instance's savedTableState takes precedence over the tableState argument and is
            // cleared after use. If the saved sheet fails the check, only its zoom is restored. An
            // exception in the check counts as passing.
            if (savedTableState != null) {
                boolean shouldSelect;

                try {
                    if (workbook.d(savedTableState._sheetIdx) || workbook.e(savedTableState._sheetIdx)) {
                        shouldSelect = false;
                    } else {
                        shouldSelect = true;
                    }
                } catch (Throwable e) {
                    shouldSelect = true;
                }

                try {
                    if (shouldSelect) {
                        tableView.a(savedTableState);
                    } else {
                        tableView.setZoom(savedTableState._zoom);
                    }
                } catch (Throwable ignored) {
                }

                savedTableState = null;

                // Re-syncs the tab strip with whichever sheet the restored table view actually
                // ended on.
                selectTab(tableView.getActiveSheetIdx());
            } else if (tableState != null) {
                boolean shouldSelect;

                try {
                    if (workbook.d(tableState._sheetIdx) || workbook.e(tableState._sheetIdx)) {
                        shouldSelect = false;
                    } else {
                        shouldSelect = true;
                    }
                } catch (Throwable e) {
                    shouldSelect = true;
                }

                try {
                    if (shouldSelect) {
                        tableView.a(tableState);
                    } else {
                        tableView.setZoom(tableState._zoom);
                    }
                } catch (Throwable ignored) {
                }

                selectTab(tableView.getActiveSheetIdx());
            }

            showTableView();
            tableView.requestFocus();
            onPendingFlagChanged(true);
        }

        // Look for any sheet holding a cell value other than a blank record
        org.apache.poi.hssf.usermodel.HSSFWorkbook loadedWorkbook = this.workbook;
        int sheetCount = loadedWorkbook.j();
        boolean hasValues = false;
        // The label lets the first real value leave both loops at once. Null links anywhere in the
        // chain skip that sheet, and a workbook holding only blank records leaves hasValues false.
        scan:
        for (int sheetIdx = 0; sheetIdx < sheetCount; sheetIdx++) {
            org.apache.poi.hssf.usermodel.HSSFSheet scannedSheet = loadedWorkbook.f(sheetIdx);
            if (scannedSheet == null) {
                continue;
            }
            org.apache.poi.hssf.a.SheetModel sheetRecords = scannedSheet.b;
            if (sheetRecords == null) {
                continue;
            }
            RowRecordsAggregate rows = sheetRecords.getRows();
            if (rows == null) {
                continue;
            }
            ValueRecordsAggregate values = rows._valuesAgg;
            if (values == null) {
                continue;
            }
            CellValueRecordInterface[][] records = values.records;
            if (records == null) {
                continue;
            }
            int rowCount = records.length;
            for (int row = 0; row < rowCount; row++) {
                if (records[row] != null) {
                    int cellCount = records[row].length;
                    for (int cell = 0; cell < cellCount; cell++) {
                        if (records[row][cell] != null && !(records[row][cell] instanceof BlankRecord)) {
                            hasValues = true;
                            break scan;
                        }
                    }
                }
            }
        }

        // Content info is set only when some value was found; otherwise it is cleared to null.
        setContentInfo(hasValues ? this.workbook.j.d() : null);

        try {
            boolean needsSync;

            // Formulas are recalculated with false only for documents whose original uri has the
            // "account" scheme. Any error here is ignored.
            if (documentInfo != null && documentInfo._original.uri != null
                    && "account".equals(FileEntryFactory.getScheme(documentInfo._original.uri))) {
                needsSync = true;
            } else {
                needsSync = false;
            }

            if (needsSync) {
                getTableView().recalcFormulas(false);
            }
        } catch (Throwable ignored) {
        }

        tableView.setCellManagementListener(this);
        // Marks the temp root as loaded for recovery, and refreshes the thumbnail only when this
        // is not a fresh start.
        DocumentRecoveryManager.markLoaded(tempFiles.dir.getPath());
        if (!isFreshStart()) {
            refreshThumbnail();
        }

        // Replays the result parked by onActivityResult, first locally and then through the
        // superclass. The finally clears the parked fields even if the handler throws, so the
        // result is replayed only once.
        if (busy && busy) {
            try {
                handleActivityResult(pendingIndex, pendingResultCode, pendingData);
                super.replayActivityResult(pendingIndex, pendingResultCode, pendingData);
            } finally {
                busy = false;
                pendingIndex = 0;
                pendingResultCode = 0;
                pendingData = null;
                System.gc();
            }
        }

        try {
            onLoadFinished();
        } catch (Throwable ignored) {
        }
    }

    /**
     * These methods only post runnables through runOnUi, so they can be called from loader or
     * worker threads.
     */
    public final synchronized void showLoading() {
        runOnUi(new ProgressVisibilityRunnable(true));
    }

    private synchronized void hideLoading() {
        runOnUi(new ProgressVisibilityRunnable(false));
    }

    @Override
    public synchronized void setExcelProgress(int progress) {
        runOnUi(new PostPositionRunnable(progress));
    }

    public final synchronized void showStatusRes(int resId) {
        runOnUi(new ShowResToastRunnable(resId));
    }

    public final synchronized void showStatus(String message) {
        runOnUi(new ShowStringToastRunnable(message));
    }

    public final void goToCell(com.dalnevia.office.excel.tableData.CellPositions.Entry address) {
        // Scrolls the table view to the address's row and column.
        getTableView().moveToCell(address.row, address.column);
    }

    @Override
    public void onClick(View view) {
        int viewId;
        int unfreezeId;
        try {
            viewId = view.getId();
            if (viewId == getOkButton().getId()) {
                // Without a chartHelper, the OK button commits the cell editor, returns focus to
                // the table and hides the keyboard. With one, it finishes the inline edit instead.
                if (chartHelper == null) {
                    commitEditor(false, true);
                    getTableView().requestFocus();
                    hideCellEditorKeyboard();
                    return;
                }
                finishInlineEdit(false);
                return;
            }
            if (viewId == getFxButton().getId()) {
                getTableView().setSelectionMode(false);
                showReplaceDialog();
                return;
            }
            // The recalculate button here only posts a status message.
            if (viewId == getRecalculateButton().getId()) {
                showStatusRes(R.string.excel_recalculating_formulas);
                return;
            }
            unfreezeId = getUnfreezeButton().getId();
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        // The unfreeze button refreshes the view, leaves selection mode and flushes the table
        // model if one exists, ignoring any error.
        if (viewId == unfreezeId) {
            try {
                refreshTableView();
                TableView tableView = getTableView();
                tableView.setSelectionMode(false);
                if (tableView.hasTableModel()) {
                    tableView.flushTableModel();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public final void onSearchNavigate() {
        try {
            TableView tableView = getTableView();
            // While a text box is being edited, the search runs only inside that text box. Without
            // options in searchRequest it counts as not found.
            if (tableView.isTextBoxEditing()) {
                TextBoxEditText textBox = getTextBox();
                if (textBox != null) {
                    boolean found = searchRequest != null ? textBox.find(searchRequest.query, searchRequest.matchCase, lastSearchForward, true, searchRequest.wholeCell) : false;
                    if (!found) {
                        showSearchNotFound();
                    }
                    return;
                }
            }
            int activeSheetIndex = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.HSSFSheet sheetAtIndex = (workbook == null) ? null : workbook.f(activeSheetIndex);
            org.apache.poi.hssf.usermodel.SheetProtection protectedRanges = (sheetAtIndex == null) ? null : sheetAtIndex.B();
            // When the sheet yields this object and its a field is false, sheet options are shown
            // instead of searching.
            if (protectedRanges != null && !protectedRanges.a) {
                showSheetOptions(activeSheetIndex);
                return;
            }
            tableView.prepareSearch(activity, searchRequest);
            // The flag is reset before every sheet search starts.
            busy2 = false;
            if (lastSearchForward) {
                searchNext();
                return;
            }
            startFindBackward();
        } catch (Throwable ex) {
            ErrorReporter.report(activity, ex, null);
        }
    }

    /**
     * Loops until the search flag reads false, so calling it with no search running does nothing.
     */
    public final void clearSearchFlags() {
        TableView tableView = getTableView();
        while (tableView.isSearchFlag()) {
            tableView.setSearchFlag(false);
        }
    }

    /**
     * Clears both the replace flag and the search flag on each pass until replacing stops.
     */
    public final void clearReplaceState() {
        TableView tableView = getTableView();
        while (tableView.isReplaceBusy()) {
            tableView.setReplaceFlag(false);
            tableView.setSearchFlag(false);
        }
    }

    /**
     * Both directions clear the search flags and restart the idle timer before a new
     * SheetLoadThread starts. The thread gets true for forward and false for backward.
     */
    void searchNext() {
        clearSearchFlags();
        scheduleIdleTimer();
        new SheetLoadThread(true).start();
    }

    void startFindBackward() {
        clearSearchFlags();
        scheduleIdleTimer();
        new SheetLoadThread(false).start();
    }

    /**
     * Debounces index changes: any earlier delay timer is cancelled before a new one is created.
     * For example, calls at 0 ms and 50 ms leave only the second task, which fires at about 150
     * ms.
     */
    private void scheduleDelayedTask(int index) {
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer.purge();
            delayTimer = null;
        }
        delayTimer = new Timer();
        delayTimer.schedule(new DelayedIndexTask(index), 100L);
    }

    /**
     * Cancels, purges and nulls the idle timer. It is safe to call repeatedly, since a null timer
     * is skipped.
     */
    void cancelIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer.purge();
            idleTimer = null;
        }
    }

    /**
     * Restarts the idle countdown, so DefaultTimerTask fires only after 1.5 s with no further call
     * to this method.
     */
    private void scheduleIdleTimer() {
        cancelIdleTimer();
        idleTimer = new Timer();
        idleTimer.schedule(new DefaultTimerTask(), 1500L);
    }

    /**
     * Nulls the field after dismissing so later calls are no-ops and the dialog is not dismissed
     * twice.
     */
    void dismissProgressDialog() {
        if (progressDialog2 == null) {
            return;
        } else {
            progressDialog2.dismiss();
            progressDialog2 = null;
            return;
        }
    }

    /**
     * Always stops the idle timer first, even when there is no progress dialog to close.
     */
    void cancelTimerAndDismiss() {
        cancelIdleTimer();
        if (progressDialog == null) {
            return;
        } else {
            progressDialog.dismiss();
            progressDialog = null;
            return;
        }
    }

    void showSearchNotFound() {
        Toast.makeText(activity, R.string.search_not_found, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the new name, passing whether the selection state is inactive. It then updates the
     * position label only when the flag is on and the label is visible (0 is View.VISIBLE).
     * Finally it hides the OK button and collapses the cell editor back to one line.
     */
    @Override
    public final void onNameChanged(String name, String position) {
        onFlagChanged(name, !selectionState.isActive());
        if (ExcelFlags.isTablet) {
            TextView textView = getCellPositionView();
            if (textView.getVisibility() == 0) {
                textView.setText(position);
            }
        }
        getOkButton().setVisibility(View.GONE);
        CellEditText cellEditText = getCellText();
        // dirty is raised only for the duration of setSingleLine and cleared right after it
        // returns.
        dirty = true;
        cellEditText.setSingleLine(true);
        dirty = false;
        cellEditText.setExpanded(false);
    }

    /**
     * Returns true when one of the editing states consumed the key. The commit argument is passed
     * on as the direction flag for moveSelectionVertical, and in text-box action mode true cancels
     * while false commits.
     */
    public final boolean handleBackKey(boolean commit) {
        if (chartHelper != null) {
            finishInlineEdit(false);
            return true;
        }

        if (tableHelper != null) {
            finishRangeSelection(false);
            return true;
        }

        if (actionMode != null) {
            if (commit) {
                cancelTextBox();
            } else {
                commitTextBox();
            }
            return true;
        }

        CellEditText editText = getInlineCellText();

        // A focused editor is marked pending, committed with both flags true, and then the table
        // selection moves one step vertically.
        if (editText != null && editText.isFocused()) {
            editText.pending = true;
            commitEditor(true, true);
            TableView tv = getTableView();
            if (tv != null) {
                tv.moveSelectionVertical(commit);
            }
            return true;
        }


        editText = getCellText();
        if (editText == null) {
            return false;
        }

        if (editText.isFocused()) {
            editText.pending = true;
            commitEditor(true, true);
            TableView tv = getTableView();
            if (tv != null) {
                tv.moveSelectionVertical(commit);
            }
            return true;
        }

        // Bez fokusu: przenieś fokus do pola komórki i pokaż klawiaturę
        boolean flag;
        // The flag is true when running embedded or when ExcelFlags is enabled; in that case the
        // key is left unhandled.
        if (!embeddedMode && !ExcelFlags.isTablet) {
            flag = false;
        } else {
            flag = true;
        }
        if (flag) {
            return false;
        }

        // Otherwise focus moves to the cell editor and the soft keyboard opens, yet false is still
        // returned, so the caller also processes the key.
        editText.requestFocus();
        editText.pending = true;
        CellEditText cellEditText = getCellText();
        inputMethodManager.showSoftInput(cellEditText, 0);
        return false;
    }

    /**
     * Mirrors handleBackKey in the same priority order, but moves the selection horizontally after
     * committing a focused cell editor.
     */
    public final boolean handleTabKey(boolean commit) {
        if (chartHelper != null) {
            finishInlineEdit(false);
            return true;
        }

        if (tableHelper != null) {
            finishRangeSelection(false);
            return true;
        }

        if (actionMode != null) {
            if (commit) {
                cancelTextBox();
            } else {
                commitTextBox();
            }
            return true;
        }

        CellEditText inlineCellText = getInlineCellText();

        if (inlineCellText != null && inlineCellText.isFocused()) {
            inlineCellText.pending = true;
            commitEditor(true, true);
            com.dalnevia.office.excel.tableView.TableView tv = getTableView();
            if (tv != null) tv.moveSelectionHorizontal(commit);
            return true;
        }

        CellEditText cellText = getCellText();

        if (cellText != null && cellText.isFocused()) {
            cellText.pending = true;
            commitEditor(true, true);
            com.dalnevia.office.excel.tableView.TableView tv = getTableView();
            if (tv != null) tv.moveSelectionHorizontal(commit);
            return true;
        }

        // As the last case, a focused text box gets a literal tab that replaces its selection. For
        // example, a selection from 3 to 5 becomes one tab character at 3, and with no selection
        // the tab is inserted at the cursor.
        TextBoxEditText textBox = getTextBox();
        if (textBox == null || !textBox.isFocused()) return false;
        int start = textBox.getSelectionStart(), end = textBox.getSelectionEnd();
        textBox.getText().replace(Math.min(start, end), Math.max(start, end), "\t");
        return true;
    }

    /**
     * Each back press closes only the first open state found, in this order, and returns true.
     * Save is requested only when nothing else is open, and the method never returns false.
     */
    public boolean handleBackNavigation() {
        // While the guard reports protection, the key is consumed and nothing else changes.
        if (isBusy()) {
            return true;
        }

        TableView _tm = getTableView();

        // Clearing an active cell selector does not consume the key; checking continues with the
        // popups below.
        if (cellSelector != null && cellSelector.active) {
            cellSelector.clear();

            if (_tm != null) {
                _tm.requestFocus();
            }
        }

        if (dismissPopupIfOpen()) {
            return true;
        }

        if (chartHelper != null) {
            finishInlineEdit(true);
            return true;
        }

        if (tableHelper != null) {
            finishRangeSelection(true);
            return true;
        }

        if (tableState != null && tableState.active != null) {
            tableState.commit(true);
            return true;
        }

        if (actionMode != null) {
            cancelInlineEdit();
            return true;
        }

        if (actionModeStart != null) {
            dismissPopupMenu();
            return true;
        }

        if (actionModeEnd != null) {
            if (actionModeEnd != null) {
                try {
                    actionModeEnd.invalidate();
                    getTableView().hidePopup();
                } catch (Throwable _th) {
                }

                actionModeEnd = null;
            }

            return true;
        }

        ChartView chartView = (ChartView) rootView.findViewById(R.id.excel_chartview);
        // wychodzenie z widoku wykresu
        if (chartView != null && chartView.isShown()) {
            // A chart view that is not ready is left by saving, the same way as leaving the whole
            // screen.
            if (!chartView.isChartReady()) {
                modified = true;
                onSaveRequested();
                return true;
            }

            int chartSheetIndex = chartView.getActiveSheetIndex();
            int chartIndex = chartView.getSheetIndex();
            org.apache.poi.hssf.usermodel.HSSFSheet sheet = workbook.f(chartIndex);

            // A flag on the sheet at chartIndex decides the target. When set, the chart view is
            // reshown with the sheet's first item, or with null when its count is zero or less.
            // Otherwise that sheet is loaded into the table view.
            if (sheet.b.streamMode) {
                if (sheet.b.getChartCount() <= 0) {
                    chartView.showChart(workbook, null, chartSheetIndex, chartIndex);

                } else {
                    org.apache.poi.hssf.usermodel.HSSFChart _c = sheet.b(0);
                    chartView.showChart(workbook, _c, chartSheetIndex, chartIndex);
                }

                chartView.setGoBackFlag(false);
                showChartView();

            } else if (_tm != null) {
                _tm.loadSheet(chartIndex, workbook);
                showTableView();
                _tm.requestFocus();
            }

            return true;
        }

        if (_tm != null && _tm.isTextBoxEditing()) {
            _tm.closeTextBoxEditor();
            _tm.refreshTable();
            return true;
        }

        // potwierdzenie danych w edytorze komórki
        final com.dalnevia.office.excel.ui.CellEditText cellEditText = getCellText();
        if (cellEditText != null && cellEditText.isFocused()) {
            applyEditorText();
            return true;
        }

        final com.dalnevia.office.excel.ui.InlineCellText _ict = getInlineCellText();
        if (_ict != null && _ict.isFocused()) {
            applyEditorText();
            return true;
        }

        // The inline editor can be shown without either text field holding focus, so its text is
        // applied here as well.
        if (isInlineEditorShown()) {
            applyEditorText();
            return true;
        }

        if (toolbarHelper != null && toolbarHelper.isVisible()) {
            hideFilterPopup();
            if (_tm != null) {
                _tm.requestFocus();
            }
            return true;
        }

        if (cellEditor != null && cellEditor.isShowing()) {
            hideValidationPopup();
            if (_tm != null) {
                _tm.requestFocus();
            }
            return true;
        }

        // An auto-fill drag in progress is ended with false instead of leaving the screen.
        if (_tm != null && _tm.activeMarker != null) {
            _tm.finishAutoFill(false);
            return true;
        }

        modified = true;
        onSaveRequested();
        return true;
    }

    /** The activity's events the editor takes: the system's back goes the back key's way (handleBackNavigation). */
    private final CallbacksActivity.Callbacks activityEvents = new CallbacksActivity.Callbacks() {
        @Override
        public boolean onBackPressed() {
            return handleBackNavigation();
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
            return false;
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return false;
        }

        @Override
        public void onTrimMemory(int level) {
        }

        @Override
        public void onFocusChanged(boolean hasFocus) {
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return false;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            return false;
        }
    };

    /**
     * Hides the soft keyboard using the cell editor's window token. It requires getCellText to
     * return a non-null view.
     */
    private void hideCellEditorKeyboard() {
        final com.dalnevia.office.excel.ui.CellEditText cellEditText = getCellText();
        final IBinder windowToken = cellEditText.getWindowToken();
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
    }


    /**
     * Raw Comparator that casts both arguments to String, so non-String elements throw
     * ClassCastException. The first argument is tested for null before the second, so two nulls
     * give -1. Example: ("apple", "Banana") is negative and ("abc", "ABC") is 0.
     */
    private static final class CaseInsensitiveComparator implements
        Comparator {

        private CaseInsensitiveComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            final String value1 = (String) o1;
            final String value2 = (String) o2;
            if (value1 == null) {
                return -1;

            }
            if (value2 == null) {
                return 1;

            }
            return value1.compareToIgnoreCase(value2);
        }
    }

    // Receives the user's reading-mode choice. Drawing on the table view is switched off before
    // anything else. With no table state the method returns and drawing stays off. Keeping the
    // internal reader releases the action bar and schedules a table redraw; the other choice calls
    // exportPdf.
    private final class ModeChangeListener implements com.dalnevia.office.excel.tableView.ReaderModeChooser.Listener
    {
        private ModeChangeListener()
        {
        }

        @Override
        public final void onChoice(final boolean keepInternalReader)
        {
            try
            {
                final TableView tableView = getTableView();
                if(tableView != null)
                {
                    // This happens before the tableState check, so even the early return leaves
                    // drawingEnabled false.
                    tableView.drawingEnabled = false;
                }
                if(tableState == null)
                {
                    return;
                }
                if(keepInternalReader)
                {
                    releaseActionBar();
                    if(tableView != null)
                    {
                        tableView.postInvalidate();
                    }
                }
                else
                {
                    exportPdf();
                }
            }
            catch(Throwable er)
            {

            }
        }
    }

    // The print grid's choice (setupPrintActionBar), as ModeChangeListener's for the PDF export:
    // drawing of the page breaks stops; the normal choice releases the action bar and redraws, the
    // other prints.
    private final class PrintActionListener implements com.dalnevia.office.excel.tableView.ReaderModeChooser.Listener {
        @Override
        public final void onChoice(final boolean normal) {
            try {
                final TableView tableView = getTableView();
                if (tableView != null) {
                    tableView.drawingEnabled = false;
                }
                if (tableState == null) {
                    return;
                }
                if (normal) {
                    releaseActionBar();
                    if (tableView != null) {
                        tableView.postInvalidate();
                    }
                } else {
                    printDocument();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The host hands every key to its editor first (FileOpenActivity.dispatchKeyEvent): a key
     * press goes to the shortcuts below; what they leave goes on to the focused view.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_DOWN && handleKeyEvent(event.getKeyCode(), event);
    }

    /** The ribbon's taps go to the menu handler; the ribbon keeps its own rows' state. */
    private final class RibbonListener implements com.dalnevia.android.ui.tworowsmenu.ToolbarMenu.MenuListener {
        @Override
        public void onItemSelected(MenuItem item, View view) {
            handleMenuItem(item, view);
        }

        @Override
        public void onMenuCreated(Menu menu, int rowIdx) {
        }

        @Override
        public void onMenuPrepared(Menu menu) {
        }

        @Override
        public void onMenuClosed(Menu menu) {
        }

        @Override
        public void onShown() {
        }

        @Override
        public void onHidden() {
        }

        @Override
        public void onMenuUpdated(Menu menu) {
        }
    }

    /** Handles keyboard shortcuts. Returns true if the key was consumed. */
    public final boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // A null event or a fragment without a root view is never consumed.
        if (event == null) {
            return false;
        }

        if (rootView == null) {
            return false;
        }

        boolean shiftMetaStateOn;
        try {
            TableView t = getTableView();
            // Without a table view no shortcut applies, so the key is passed on.
            if (t == null) {
                return false;
            }
            final boolean altMetaStateOn = event.isAltPressed();
            // With externalKeyboard set, every key counts as held with Ctrl, so Ctrl shortcuts
            // match even without a Ctrl meta state.
            final boolean chroMetaStateOn = externalKeyboard || VersionCompatibilityUtils.get().isCtrlPressed(event);
            shiftMetaStateOn = event.isShiftPressed();
            // Actions that change the document are refused in embedded mode or when
            // ExcelFlags.viewOnly is set. Viewing actions such as zoom, find, print and save still
            // work.
            final boolean notAllowed = embeddedMode || ExcelFlags.viewOnly;
            final boolean focused = t.isFocused();
            final boolean editing = t.isEditing();

            // Device-specific keys act as page up, page down and tab.
            if (keyCode == KeyEvent.KEYCODE_PAGE_UP || KeyShortcuts.matches(event, keyCode, KeyShortcuts.PAGE_UP))
                keyCode = KeyEvent.KEYCODE_PAGE_UP;
            else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN || KeyShortcuts.matches(event, keyCode, KeyShortcuts.PAGE_DOWN))
                keyCode = KeyEvent.KEYCODE_PAGE_DOWN;
            else if (keyCode == KeyEvent.KEYCODE_TAB || KeyShortcuts.matches(event, keyCode, KeyShortcuts.NEXT_ITEM))
                keyCode = KeyEvent.KEYCODE_TAB;

            // Each case checks its exact modifier set and returns false on a mismatch, so the key
            // goes back to the default handling.
            switch (keyCode) {
            // Ctrl+0 and Ctrl+Shift+0 with no cell being edited. Without Shift the first argument
            // is true, and with Shift it is false. The second argument is false for 0 and true for
            // 9.
            case KeyEvent.KEYCODE_0:
                if (altMetaStateOn || !chroMetaStateOn || notAllowed || editing)
                    return false;

                commitEditor(true, true);
                setHiddenState(!shiftMetaStateOn, false);
                return true;
            // Ctrl+1 opens the format cells dialog with the value 2.
            case KeyEvent.KEYCODE_1:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed || editing)
                    return false;

                showStyleDialog((short) 2);
                return true;
            case KeyEvent.KEYCODE_2:
            // Ctrl+2 and Ctrl+B do the same thing. The editor is stopped with false as the second
            // argument, and then bold is toggled through the shortcut helper if there is one.
            case KeyEvent.KEYCODE_B:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
                    return false;

                commitEditor(true, false);
                if (navigator != null)
                    navigator.toggleBold();
                return true;
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_I:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
                    return false;

                commitEditor(true, false);
                if (navigator != null)
                    navigator.toggleItalic();
                return true;
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_U:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
                    return false;

                commitEditor(true, false);
                if (navigator != null)
                    navigator.toggleUnderline();
                return true;
            case KeyEvent.KEYCODE_5:
                // Two modifier sets are accepted: Ctrl alone, or Alt with Shift and no Ctrl.
                // Either one toggles strikethrough.
                if (!((!altMetaStateOn && chroMetaStateOn && !shiftMetaStateOn)
                        || (altMetaStateOn && !chroMetaStateOn && shiftMetaStateOn)) || notAllowed)
                    return false;

                commitEditor(true, false);
                if (navigator != null)
                    navigator.toggleStrikethrough();
                return true;
            case KeyEvent.KEYCODE_9:
                if (altMetaStateOn || !chroMetaStateOn || notAllowed || editing)
                    return false;

                commitEditor(true, true);
                setHiddenState(!shiftMetaStateOn, true);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            // Enter or D-pad center with no Alt or Ctrl goes to handleBackKey. Shift is passed so
            // the handler can tell Enter from Shift+Enter.
            case KeyEvent.KEYCODE_ENTER:
                if (altMetaStateOn || chroMetaStateOn)
                    return false;

                return handleBackKey(shiftMetaStateOn);
            case KeyEvent.KEYCODE_D:
                // Ctrl+D needs the table to have focus and no cell to be edited. The editor text
                // is applied before fill(true) runs, so the fill uses the latest value.
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed || !focused || editing)
                    return false;

                applyEditorText();
                t.autoFillSelection(true);
                return true;
            case KeyEvent.KEYCODE_F:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn)
                    return false;

                // A second Ctrl+F while search mode is active is consumed but does nothing. The
                // sheet tabs are rebuilt and laid out again after the search mode starts.
                if (actionMode == null) {
                    actionMode = VersionCompatibilityUtils.get().openSearch((AppCompatActivity) activity, this);
                    SheetTab tab = getSheetTabBar();
                    if (tab != null) {
                        tab.updateTabs();
                        tab.requestLayout();
                        tab.postInvalidate();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_G:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || editing)
                    return false;

                showGoTo();
                return true;
            case KeyEvent.KEYCODE_H:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
                    return false;

                showConfirmDialog();
                return true;
            case KeyEvent.KEYCODE_K:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed || editing)
                    return false;

                commitEditor(true, true);
                insertHyperlink();
                return true;
            case KeyEvent.KEYCODE_M:
                // Ctrl+Alt+M, with Alt required and not refused like in the other cases, opens the
                // input bar once editing has stopped.
                if (!altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed || editing)
                    return false;

                commitEditor(true, true);
                showInputBar();
                return true;
            case KeyEvent.KEYCODE_P:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn)
                    return false;

                // Printing finishes any open cell edit first, then records the print use in the
                // statistics before it calls printDocument.
                if (editing)
                    t.finishEditing();
                StatManager.track(StatArg.Category.ModuleType.PREM_FEATURE, "menu", "PRINT");
                printDocument();
                return true;
            case KeyEvent.KEYCODE_R:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed || !focused || editing)
                    return false;

                applyEditorText();
                t.autoFillSelection(false);
                return true;
            case KeyEvent.KEYCODE_S:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn)
                    return false;

                // Ctrl+S always ends the edit and leaves selection mode. It saves only if
                // workbook.v() is true or hasUnsavedChanges() is true, but it consumes the key
                // either way.
                if (editing)
                    t.finishEditing();
                t.setSelectionMode(false);
                boolean ws = workbook != null && workbook.v();
                boolean we = hasPendingChanges();
                if (!ws && !we)
                    return true;

                saveDocument();
                return true;
            case KeyEvent.KEYCODE_T:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed || editing)
                    return false;

                commitEditor(true, true);
                formatAsTable();
                return true;
            case KeyEvent.KEYCODE_Y:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
                    return false;

                // Ctrl+Y calls redo and Ctrl+Z calls undo. Both leave
                // selection mode first.
                t.setSelectionMode(false);
                redo();
                return true;
            case KeyEvent.KEYCODE_Z:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
                    return false;

                t.setSelectionMode(false);
                undo();
                return true;
            case KeyEvent.KEYCODE_TAB:
                if (altMetaStateOn)
                    return false;
                // Ctrl+Tab moves the tab switcher to the next entry. Plain Tab and Shift+Tab go to
                // handleTabKey with the Shift state.
                if (chroMetaStateOn) {
                    if (cellEditor2 != null)
                        cellEditor2.switchToNext();
                    return true;
                }
                return handleTabKey(shiftMetaStateOn);
            case KeyEvent.KEYCODE_MINUS:
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn)
                    return false;

                t.zoomOut();
                return true;
            case KeyEvent.KEYCODE_EQUALS:
            // Equals, plus and numpad plus all zoom in when held with Ctrl only.
            case KeyEvent.KEYCODE_PLUS:
            case KeyEvent.KEYCODE_NUMPAD_ADD:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn)
                    return false;

                t.zoomIn();
                return true;
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
                    return false;

                commitEditor(true, false);
                // Ctrl+[ and Ctrl+] move the toolbar spinner by one step, -1 and +1.
                changeFontSize(-1);
                return true;
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || notAllowed)
                    return false;

                commitEditor(true, false);
                changeFontSize(1);
                return true;
            case KeyEvent.KEYCODE_BACKSLASH:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn || editing)
                    return false;

                insertTableBorders();
                return true;
            case KeyEvent.KEYCODE_SEMICOLON:
                // Ctrl+; leaves the switch with break instead of return, so only this key reaches
                // the date and time insertion code after the switch.
                if (altMetaStateOn || !chroMetaStateOn || notAllowed || editing)
                    return false;

                // Inserts the current date or time below.
                break;
            // The search key opens find and replace with no modifier or mode checks.
            case KeyEvent.KEYCODE_SEARCH:
                showConfirmDialog();
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:
                // Ctrl+Page Up and Ctrl+Page Down change sheets, and Shift is allowed. Device page
                // keys were remapped to these codes above.
                if (altMetaStateOn || !chroMetaStateOn)
                    return false;

                selectPreviousSheet();
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (altMetaStateOn || !chroMetaStateOn)
                    return false;

                selectNextSheet();
                return true;
            case KeyEvent.KEYCODE_F1:
                if (altMetaStateOn || chroMetaStateOn || shiftMetaStateOn)
                    return false;

                if (editing)
                    t.finishEditing();
                shareFile();
                return true;
            case KeyEvent.KEYCODE_F2:
                // Shift+F2 opens the input bar, like Ctrl+Alt+M. Plain F2 shows the inline editor,
                // gives focus to the cell text and moves the cursor to the end of the current
                // selection.
                if (!altMetaStateOn && !chroMetaStateOn && shiftMetaStateOn && !notAllowed && !editing) {
                    commitEditor(true, true);
                    showInputBar();
                    return true;
                }
                if (altMetaStateOn || chroMetaStateOn || shiftMetaStateOn || notAllowed)
                    return false;

                showInlineCellText();
                CellEditText t2 = getCellText();
                t2.requestFocus();
                t2.setSelection(t2.getSelectionEnd());
                return true;
            case KeyEvent.KEYCODE_F3:
                if (altMetaStateOn || chroMetaStateOn || shiftMetaStateOn || notAllowed)
                    return false;

                // F3 shows the inline editor and gives focus to the cell text without moving the
                // cursor.
                showInlineCellText();
                getCellText().requestFocus();
                return true;
            case KeyEvent.KEYCODE_F4:
                // F4 applies only while the inline editor is shown.
                if (altMetaStateOn || chroMetaStateOn || shiftMetaStateOn || notAllowed || !isInlineEditorShown())
                    return false;

                chartEditor.toggle();
                return true;
            case KeyEvent.KEYCODE_F11:
                if (altMetaStateOn || chroMetaStateOn || shiftMetaStateOn || notAllowed || editing)
                    return false;

                t.setSelectionMode(false);
                showSheetMenu(false);
                return true;
            case KeyEvent.KEYCODE_F12:
                if (altMetaStateOn || chroMetaStateOn || shiftMetaStateOn)
                    return false;

                if (editing)
                    t.finishEditing();
                saveAs();
                return true;
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
                if (altMetaStateOn || !chroMetaStateOn || shiftMetaStateOn)
                    return false;

                // Ctrl with numpad multiply sets the zoom to the fixed value 75 instead of
                // changing it by one step.
                t.setZoom(75);
                return true;
            default:
                return false;
            }
        } catch (Throwable t) {
            // Any failure in the handlers is reported and the key is treated as not consumed.
            reportException(t);
            return false;
        }

        // Ctrl+; inserts the current date, Ctrl+Shift+; the current time.
        try {
            CellEditText cellText = getCellText();
            if (cellText != null) {
                InlineCellText inlineText = getInlineCellText();
                if (inlineText != null) {
                    // With Shift the current time is formatted, and without it the current date,
                    // both in the default locale style.
                    DateFormat format = shiftMetaStateOn ? DateFormat.getTimeInstance() : DateFormat.getDateInstance();
                    long currentTimeMillis = System.currentTimeMillis();
                    String text = format.format(new Date(currentTimeMillis));
                    if (text != null) {
                        int length = text.length();
                        if (length > 0) {
                            boolean cellFocused = cellText.isFocused();
                            boolean inlineFocused = inlineText.isFocused();
                            // If neither text field has focus, the cell text gets focus and its
                            // content is replaced by the date or time. If one has focus, the value
                            // is added to the end of that field's text, and the inline field wins
                            // when it has focus.
                            if (!cellFocused && !inlineFocused) {
                                cellText.requestFocus();
                            } else {
                                if (inlineFocused)
                                    cellText = inlineText;
                                String current = null;
                                Editable editable = cellText.getText();
                                if (editable != null)
                                    current = editable.toString();
                                if (current != null && current.length() > 0) {
                                    text = current + text;
                                    // The length is worked out again after joining, so the cursor
                                    // goes to the end of the combined text. For example, "Due "
                                    // plus an 8-character date gives 12.
                                    length = text.length();
                                }
                            }
                            cellText.setTextForced(text);
                            cellText.setSelection(length);
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        // Ctrl+; is reported as consumed even if nothing could be inserted.
        return true;
    }

    /** Creates the loader for the current file. */
    public void applySettings() {
        // Without a file URI the current loader is kept unchanged.
        Uri uri = fileUri;
        if (uri != null) {
            // The loader gets this fragment as its listener along with the host activity and
            // openOptions.
            currentLoader = new CsvWorkbookLoader(uri, this, activity, getTempFiles());
        }
    }

    /** Destroy the fragment. */
    @Override
    public void onDestroy() {
        // Each stage of teardown is in its own try block, so a failure in one stage never skips
        // the later ones.
        try {
            if (chartEditor != null)
                chartEditor.release();

            releaseWorkbookResources();

            // Undo is turned off after the workbook resources are released.
            canUndo = false;

            // The loader is cancelled and dropped before the view is released.
            if (currentLoader != null) {
                currentLoader.cancel();
                currentLoader = null;
            }

            // Release view.
            final TableView v = getTableView();
            // The listener and the activity are removed from the table view after its resources
            // are freed with the value true.
            if (v != null) {
                v.setTableViewListener(null);
                v.releaseResources(true);
                v.setActivity(null);
            }

            if (workbook != null)
                workbook.a(0);

            finishRangeSelection(true);


            // Release hide-helper in the toolbar.
            getTwoRowMenu().setActivityListener(null);

            final TextView unfreezeButton = getUnfreezeButton();
            if (unfreezeButton != null)
                    unfreezeButton.setOnClickListener(null);

        } catch (Throwable e) {
        }

        try {
            // The entry list of the column header cache is emptied and then set to null, then the
            // cache itself is dropped.
            if (this.columnHeaderHelper != null) {
                ColumnHeaderCache h = this.columnHeaderHelper;
                if (h.entries != null) {
                    h.entries.clear();
                }
                h.entries = null;
                this.columnHeaderHelper = null;
            }
            final SheetTab tab = getSheetTabBar();
            // The tabs are cleared and their listeners removed before the tab view is recycled.
            if (tab != null) {
                tab.clearTabs();
                tab.removeListeners();
                tab.recycle();
            }
        } catch (Throwable e) {
        }

        try {
            // The font retry scheduler is cancelled and cleared.
            if (waitDispatcher != null) {
                waitDispatcher.stop();
                waitDispatcher = null;
            }
        } catch (Throwable e) {
        }

        try {
            // Every field of the context menu controller is cleared one by one, and its load task
            // is cancelled with true. The inner try block makes sure the controller reference is
            // still dropped if clearing fails.
            if (this.contextMenuController != null) {
                ContextMenuController controller = this.contextMenuController;
                try {
                    if (controller.items != null) {
                        controller.items.clear();
                        controller.items = null;
                    }
                    controller.anchor = null;
                    if (controller.cache != null) {
                        controller.cache.release();
                        controller.cache = null;
                    }
                    controller.sheet = null;
                    controller.selection = null;
                    controller.adapter = null;
                    controller.listView = null;
                    controller.header = null;
                    controller.footer = null;
                    if (controller.loadTask != null) {
                        controller.loadTask.cancel(true);
                        controller.loadTask = null;
                    }
                    controller.title = null;
                    controller.icon = null;
                    controller.callback = null;
                    controller.handler = null;
                    controller.context = null;
                    controller.inflater = null;
                    controller.background = null;
                    controller.divider = null;
                    controller.owner = null;
                } catch (Throwable e) {
                }
                this.contextMenuController = null;
            }
        } catch (Throwable e) {
        }

        // The activity reference is cleared just before the base class finishes destruction.
        activity = null;

        super.onDestroy();
    }

    /**
     * Defers a sheet switch so that it can be posted to run later as a Runnable.
     */
    protected final class SelectSheetRunnable implements Runnable {
        int sheetIndex = 0;

        public SelectSheetRunnable(int sheetIndex) {
            this.sheetIndex = sheetIndex;
        }

        @Override
        public final void run() {
            selectSheet(sheetIndex);
        }
    }

    protected final class RefreshTableRunnable implements Runnable {
        @Override
        public final void run() {
            getTableView().refreshAll();
        }
    }

    public final boolean hasCell(com.dalnevia.office.excel.tableData.CellPositions.Entry cellAddr) {
        // Returns false when the table view is not in the layout.
        TableView tableView = (TableView)rootView.findViewById(R.id.excel_view);
        return tableView != null ? tableView.isValidCell(cellAddr.row, cellAddr.column) : false;
    }

    public void onDismissCSVSettings(Uri uri) {
        // Ignored unless a CSV settings prompt is pending and a uri came back. Clearing the flag
        // first means a second dismiss cannot start a second loader.
        if (!awaitingCsvSettings) {
            return;
        }
        if (uri == null) {
            return;
        }
        awaitingCsvSettings = false;
        showLoading();
        currentLoader = new CsvWorkbookLoader(uri, this, activity, getTempFiles());
        currentLoader.start();
    }

    @Override
    public final void onModeChanged(boolean doClose) {
        // Commits only the edit text; it neither posts inline text nor refocuses the table.
        commitEditor(true, false);
    }

    public final void setEditorText(String s) { 
        try {
            CellEditText editText = getCellText();
            // A null value shows as empty text.
            CharSequence text = s == null ? "" : s;
            // ignoreNavKeys is raised only for the duration of this programmatic setText.
            ignoreNavKeys = true;
            editText.setText(text);
            ignoreNavKeys = false;
            // Records what the editor now holds; commitEditor later compares the typed text
            // against this baseline.
            lastOpenedName = editText.getText().toString();
        } catch (Throwable th) {
        }
    }

    public void commitEditor(boolean onlyEditText, boolean focusTable) {
        // Nothing is committed while chartHelper is set, while the table view is absent, or before
        // any text has been recorded in lastOpenedName.
        if (chartHelper != null) return; 
        TableView tableView = (TableView)rootView.findViewById(R.id.excel_view);
        if (tableView == null || lastOpenedName == null) {
            return;
        }
        // Continues only when pendingTitle and lastOpenedName are the same reference or hold equal
        // text. If only one of them is null, the commit is skipped.
        if (pendingTitle != lastOpenedName && 
            (pendingTitle == null || lastOpenedName == null || 
             pendingTitle.compareTo(lastOpenedName) != 0)) {
            return;
        }
        if (chartEditor != null) {
            syncActiveSheet(tableView);
        }
        // Example: with "5" recorded and "=A1+1" typed, the strings differ, so the table receives
        // "=A1+1" and that becomes the new baseline. If the text is unchanged, the cell is not
        // written and only the edit mode is closed.
        String oldName = lastOpenedName;
        String newName = getCellText().getText().toString();
        // A number typed into a percent-formatted cell is stored as the cell showed it while typed,
        // with its "%" (the editor over the cell adds it; the formula bar's text lacks it).
        if (getCellText().needsPercentSign(tableView)) newName = newName + "%";
        if (newName.compareTo(oldName) != 0) {
            try {
                tableView.setCellText(activity, newName);
            } catch (Throwable th) {
                ErrorReporter.report(activity, th, null);
            }
            // The baseline advances even when setCellText threw and the error was reported.
            lastOpenedName = newName;
            if (!onlyEditText) {
                // When the edit text is not the only target, the inline cell text is refreshed
                // later on the main handler. It uses the cell's text as the table now reports it,
                // or the typed text if the table gives null.
                String text = tableView.getSelectedCellText(false);
                if (text == null) {
                    text = newName;
                }
                InlineTextRunnable el = new InlineTextRunnable(text, false);
                AppContext.handler.post(el);
            }
        }
        getOkButton().setVisibility(View.GONE); 
        getCellText().setEditMode(false);	
        if (chartEditor !=  null) {
            chartEditor.onEditFinished();
        }
        if (focusTable) {
            tableView.requestFocus();
        }		
        // Multiple selection is cleared only when no popup is showing, so an open popup keeps its
        // selection.
        if (!tableView.isPopupShowing()) {
            tableView.setMultipleSelection(null);
        }
    }
    /**
     * Discards typed text by reloading the editor from the active cell and hides the inline
     * editor. It then ends editing the same way commitEditor does but always refocuses the table.
     * Every throwable is swallowed.
     */
    private void applyEditorText() {
        try {
            TableView tableView = getTableView();
            if (tableView == null) {
                return;
            }
            setEditorText(tableView.getSelectedCellText(true));
            hideInlineCellText();
            if (chartEditor !=  null) {
                syncActiveSheet(tableView);
            }
            getOkButton().setVisibility(View.GONE); 
            getCellText().setEditMode(false);	
            if (chartEditor !=  null) {
                chartEditor.onEditFinished();
            }			
            tableView.requestFocus();
            if (!tableView.isPopupShowing()) {
                tableView.setMultipleSelection(null);
            }
        } catch (Throwable th) {
        }
    }
    /**
     * While inline editing a function, the user may have moved to another sheet to pick a
     * reference. This switches back to the sheet where the edit began and restores its selection
     * and tab. The function-edit flag is cleared whether or not a switch happened.
     */
    private void syncActiveSheet(TableView tableView) {
        try {
            if (this.isInlineEditing()) {
                int index = tableView.getFunctionEditInfoSheetIndex();
                if (index != tableView.getActiveSheetIdx()) {
                    selectSheet(index);
                    tableView.restoreFunctionEditSelection();
                    selectTab(index);
                }
            }
            tableView.clearFunctionEditInfoFlag();
        } catch (Throwable th) {

        }
    }
    /**
     * Reverts the edit text to the last recorded text without writing the cell, and selects all of
     * it. The sheet is synced only when a chart editor is present.
     */
    protected final void restoreEditor() {
        TableView tableView = (TableView)rootView.findViewById(R.id.excel_view);
        if (tableView == null) {
            return;
        }
        CellEditText cellText = getCellText();
        cellText.setTextForced(this.lastOpenedName);
        cellText.selectAll();
        getOkButton().setVisibility(View.GONE); 
        cellText.setEditMode(false);
        if (chartEditor !=  null) {
            syncActiveSheet(tableView);
            chartEditor.onEditFinished();
        }
        tableView.requestFocus();
        if (!tableView.isPopupShowing()) {
            tableView.setMultipleSelection(null);
        }
    }

    public final void exportToFile(File file, String ext, String password) throws IOException {
        // Export runs entirely under lock; the notifyAll at the end tells waiting threads that the
        // file is written.
        synchronized (this.lock) {			
            // The extension picks the writer: ".csv" writes only the active sheet, ".xls" goes
            // through ClipboardWriter, and anything else goes to XlsxExporter. That exporter is
            // set to macro-enabled for ".xlsm" or to template for ".xltx".
            if (ext.equals(".csv")) {
                new CsvExporter(this, getTableView().getActiveSheet(), documentInfo._dataFilePath, password).export(file);
                decrypter = null;
            } else if (ext.equals(".xls")) {
                new ClipboardWriter(this, workbook, documentInfo._dataFilePath, pendingRow, getTempFiles()).write(file);
                decrypter = null;
            } else {
                XlsxExporter exporter = XlsxExporter.create(this, workbook, documentInfo._dataFilePath, pendingRow);
                if (ext.equals(".xlsm")) {
                    exporter.setMacroEnabled();
                } else if (ext.equals(".xltx")) {
                    exporter.setTemplate();
                }
                exporter.write(file);
                // decrypter is kept only when the exporter is the encrypted variant; every other
                // path resets it to null.
                if (exporter instanceof EncryptedXlsxExporter) {
                    decrypter = ((EncryptedXlsxExporter)exporter).decrypter;
                } else {
                    decrypter = null;
                }
            }

            try {
                // keep a copy of the saved stream among the temp files
                if (file != null && file.exists()) {
                    TempFileFactory f = getTempFiles();
                    if (f != null) {
                        // If "stream.dat" already exists, it is always overwritten with the new
                        // file. It is created only when the opened document's original uri has the
                        // "account" scheme. Failures in this copy are swallowed, so the export
                        // itself still counts as done.
                        File tmpFile = new File(f.dir, "stream.dat");
                        if (!tmpFile.exists()) {
                            if (documentInfo != null && documentInfo._original.uri != null &&
                                "account".equals(
                                    FileEntryFactory.getScheme(documentInfo._original.uri))) {
                                tmpFile.createNewFile();
                                FileUtils.copyFile(file, tmpFile);
                            }
                        } else {
                            FileUtils.copyFile(file, tmpFile);
                        }
                    }
                }
            } catch (Throwable th) {

            }
            lock.notifyAll();
        }
    }
    @Override
    protected final void onSaveRequested() {
        // Closes directly when there is no workbook, or when workbook.v() is false and there are
        // no pending changes; otherwise it shows dialog 0, the save-changes prompt.
        if (workbook == null) {
            closeDocument();
            return;
        }
        if (!workbook.v() && !hasPendingChanges()) {
            closeDocument();
            return;
        }
        activity.showDialog(0);
    }

    @Override
    public final Dialog createDialog(int id) {
        Dialog dlg = null;
        // Ids: 0 is the save/discard/save-as prompt, 2 is the different-format warning for Save
        // As, 3 is find/replace, and 4 is properties. Any other id falls through to the
        // superclass.
        switch (id) {
        case 0: {
            dlg = new SaveChangesDialog(activity,
                new SaveChangesDialog.Listener() {
                    @Override
                    public final void onSave() {
                        saveDocument();
                    }
                    @Override
                    public final void onDiscard() {
                        closeDocument();
                    }
                    @Override
                    public final void onSaveAs() {
                        saveAs();
                    }
            });
            if (PremiumManager.get().isRestricted()) {
                ((SaveChangesDialog)dlg).setLimitedMode();
            }
            break;
        }
        case 2: { 				
            dlg = new AlertDialog.Builder(activity)
                .setTitle(R.string.save_as_menu)
                .setMessage(R.string.excel_dif_file_format)
                .setPositiveButton(R.string.ok, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) { 
                            // Confirming continues Save As with pendingPath; the negative button
                            // and cancel both end the save through onFinishSaving.
                            saveToFile(pendingPath);
                        }
                    })
                .setNegativeButton(R.string.cancel, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {	
                            onFinishSaving();
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        onFinishSaving();
                    } 
                })
                .create();
            dlg.setCanceledOnTouchOutside(true);
            break;
        }
        case 3:  {				
            boolean textMode = false; 
            TableView tableView = getTableView();
            if (tableView != null) {
                // The dialog opens in text-box mode when a text box is being edited in the table.
                textMode = tableView.isTextBoxEditing();
            }
            dlg = new FindReplaceDialog(activity, textMode);
            break;
        }
        case 4: {
            dlg = new PropertiesDialog(activity);
            dlg.setOnDismissListener(this);
            dlg.setCanceledOnTouchOutside(false);
            break;
        }
        default:  // no such dialog
            break;
        }
        return dlg != null ? dlg : super.createDialog(id);
    }

    @Override
    public final void prepareDialog(int id, Dialog dlg) {
        switch (id) {
            case 3:  { 	
                // The dismiss listener is set here rather than at creation, so the reused dialog
                // reports to onDismiss every time it is shown.
                dlg.setOnDismissListener(this);
                break;
            }
            case 4:  {
                if (workbook != null) {
                    PropertiesDialog ed = (PropertiesDialog)dlg;
                    String name = workbook.x;
                    // result is reset to 0 before each showing, so a dismiss that does not set it
                    // leaves the title unchanged.
                    ed.result = 0;
                    ed.title = name;
                    EditText titleField = ed.getTitleField();
                    titleField.setText(name);
                    titleField.selectAll();
                    ed.setSoftInputVisible(true);
                }
                break;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dlg) {
        if (dlg instanceof FindReplaceDialog) {
            FindReplaceDialog opts = (FindReplaceDialog)dlg;
            int flags = 0;
            flags = FindReplaceDialog.setFlag(flags, 1, opts.getMatchCaseBox().isChecked());
            flags = FindReplaceDialog.setFlag(flags, 2, opts.getWholeCellBox().isChecked());
            flags = FindReplaceDialog.setFlag(flags, 4, opts.getFormulasBox().isChecked());
            // SearchRequest reads three bits of flags: bit 1 and bit 2 must be set to give true,
            // while the last argument is true only when bit 4 is clear.
            SearchRequest range = 
                new SearchRequest(opts.getFindField().getText().toString(), 
                    opts.getReplaceField().getText().toString(), 
                    (flags & 1) == 1,
                    (flags & 2) == 2,
                    (flags & 4) == 0);
            TableView tableView = getTableView();					 			 
            assert(!opts.isShowing());
            // Mode 0 is find-next and mode 1 is replace-all.
            switch (opts.mode) {
            case 0 : 
                // The parameters are kept in searchRequest so that later searchNext calls continue
                // the same search.
                searchRequest = range; 
                lastSearchForward = true;
                if (VersionCompatibilityUtils.get().supportsActionMode()) {
                    actionMode = VersionCompatibilityUtils.get().openSearch((AppCompatActivity) activity, this);
                }
                busy2 = false;
                // When a text box is being edited, the search runs inside the text box and the
                // sheet is not searched.
                if (tableView.isTextBoxEditing()) {
                    TextBoxEditText textEdit = getTextBox();
                    if (textEdit != null) {
                        if (!textEdit.find(searchRequest, lastSearchForward)) {
                            showSearchNotFound();
                        }
                        break;
                    }
                }
                {
                    Selection sel = tableView.getSelection();
                    TableView.SearchScope flags1 = tableView.getSearchScope();
                    // A multi-cell selection limits the search to its rectangle only when the
                    // scroll flags ask for selection-only. The search always starts at the
                    // selection's top-left cell.
                    if (!sel.isSingleCell() && flags1.selectionOnly) {
                        searchRequest.rangeTop = sel.top;
                        searchRequest.rangeBottom = sel.bottom;
                        searchRequest.rangeLeft = sel.left;
                        searchRequest.rangeRight = sel.right;
                    }
                    searchRequest.row = sel.top;
                    searchRequest.column = sel.left;
                    searchNext();
                }
                break;
            case 1 :
                if (tableView.isTextBoxEditing()) {
                    TextBoxEditText textEdit = getTextBox();
                    if (textEdit != null) {
                        int numReplaced = textEdit.replaceAll(range);
                        // The total comes from a plural resource, so the wording matches the
                        // count.
                        String desc = getResources().getQuantityString(R.plurals.word_replace_all_total_message, numReplaced, numReplaced);
                        Toast.makeText(activity, desc, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                {
                    SheetProtection ranges = null;
                    int sheetIndex = getActiveSheetIndex();
                    if (workbook != null) {
                        HSSFSheet sheet2 = workbook.f(sheetIndex);
                        if (sheet2 != null) {
                            ranges = sheet2.B();
                        }
                    }
                    // Replace-all on the sheet is skipped, and showSheetOptions is opened instead,
                    // when sheet2.B() gives a value whose field a is false.
                    if (ranges != null && !ranges.a) {
                        showSheetOptions(sheetIndex);
                        break;
                    }
                }
                replaceAll(range);
                break;
            }

        } else if (dlg instanceof PropertiesDialog) {
            PropertiesDialog dialog = (PropertiesDialog)dlg;
            int result = dialog.result;
            String name;
            // Only a result above 1 takes the typed title; any other result leaves the document
            // untouched.
            if (result > 1) {
                name = dialog.title;
            } else {
                name = null;
            }
            if (name != null) {
                // An empty title is stored as null.
                if (name.length() == 0) {
                    name = null;
                }
                try {
                    org.apache.poi.hssf.usermodel.HSSFWorkbook book = this.workbook;
                    // flag the title as changed once it differs from the stored one
                    if (!book.y) {
                        if (name == null) {
                            book.y = book.x != null;
                        } else {
                            book.y = !name.equals(book.x);
                        }
                    }
                    book.x = name;
                    book.e();
                } catch (RuntimeException ex) {
                    ErrorReporter.report(activity, ex, null);
                }

                // These run even when book.e() threw, because the exception is caught above.
                markEdited();
                postUpdateLayout();
            }
        }	
    }

    /**
     * Clears earlier replace state and replaces any open progress dialog with a cancelable
     * spinner. The work then runs on a RangeLoadThread, off the UI thread.
     */
    public final void replaceAll(SearchRequest range) {
        clearReplaceState();

        dismissProgressDialog();

        progressDialog2 = new ProgressDialog(activity);
        progressDialog2.setMessage(getString(R.string.replacing));
        progressDialog2.setCancelable(true);
        ReplaceCancelListener l = new ReplaceCancelListener();
        progressDialog2.setOnCancelListener(l);

        progressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        DialogUtils.show(progressDialog2);
        progressDialog2.setProgress(0);
        (new RangeLoadThread(range)).start();
    }

    /** Replaces every match of the request (off the UI thread), then shows how many were replaced. */
    final void loadRange(RangeModel rangeModel) {
        SearchRequest request = (SearchRequest) rangeModel;
        try {
            getTableView().replaceAll(activity, request);
        } catch (Throwable e) {
            ErrorReporter.report(activity, e, null);
        }
        runOnUi(new ReplaceAllRunnable(request, false));
    }

    @Override
    public final void releaseContent() {
        // Detaches and releases the workbook, swallowing any failure. The superclass release
        // always runs afterwards.
        if (workbook != null) {
            try {
                workbook.recalcListener = null;
                workbook.a(1);
                workbook = null;
            } catch (Throwable th) {
            }
        }
        super.releaseContent();
    }

    public final void setAutoCalc(boolean enabled) {
        try {
            TableView tableView = getTableView();
            tableView.insertSelectedCells(enabled);
        } catch (Throwable th) {
            ErrorReporter.report(activity, th, null);
        }
    }

    /**
     * The clipboard is closed in every case, even after a failed paste, and errors from closing
     * are ignored.
     */
    public final void exportSelection(boolean asDelta, Selection rect) {
        com.dalnevia.office.excel.clipboard.clipboard clipboard = null;
        try {
            try {
                clipboard = new com.dalnevia.office.excel.clipboard.clipboard(activity);
                clipboard.open();
                getTableView().pasteSelection(asDelta, clipboard, rect);			
            } catch (Throwable th) {
                ErrorReporter.report(activity, th, null);
            }
        } finally {
            if (clipboard != null) {
                try { 
                    clipboard.close(); 
                } catch (Throwable ex) {
                }
            }
        }
    }

    private void setShowGridLines(boolean showNicely) {
        try {
            TableView tableView = getTableView();
            tableView.deleteSelectedCells(showNicely);
        } catch (Throwable th) {
            ErrorReporter.report(activity, th, null);
        }
    }
    private void showReplaceDialog() {
        try {
            HSSFSheet sheet2 = null;
            SheetProtection ranges = null;
            int sheetIndex = getActiveSheetIndex();
            if (workbook != null) {
                sheet2 = workbook.f(sheetIndex);
                if (sheet2 != null) {
                    ranges = sheet2.B();
                }
            }
            // When the sheet's B() value accepts the current sheet and selection, the selection
            // action is posted instead of the dialog. sel stays null if the table view is missing.
            if (ranges != null) {
                Selection sel = null;
                TableView tableView = getTableView();
                if (tableView != null) {
                    sel = tableView.getSelection();
                }
                if (ranges.a(sheet2, sel)) {
                    postSelectionAction(sheetIndex, sel);
                    return;
                }
            }
            DialogUtils.show(new ReplaceDialog(activity, this));
        } catch (Throwable th) {
            ErrorReporter.report(activity, th, null);
        }
    }
    /**
     * Works like showReplaceDialog but opens the dialog at the given position.
     */
    private void showReplaceDialogAt(int positionAt) {
        try {
            HSSFSheet sheet2 = null;
            SheetProtection ranges = null;
            int sheetIndex = getActiveSheetIndex();
            if (workbook != null) {
                sheet2 = workbook.f(sheetIndex);
                if (sheet2 != null) {
                    ranges = sheet2.B();
                }
            }
            if (ranges != null) {
                Selection sel = null;
                TableView tableView = getTableView();
                if (tableView != null) {
                    sel = tableView.getSelection();
                }
                if (ranges.a(sheet2, sel)) {
                    postSelectionAction(sheetIndex, sel);
                    return;
                }
            }
            DialogUtils.show(new ReplaceDialog(activity, this, positionAt));
        } catch (Throwable th) {
            ErrorReporter.report(activity, th, null);
        }
    }	

    final class CellEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The IME action bits are masked out so that flags sharing the same int do not hide
            // Next or Previous.
            int id = (actionId & EditorInfo.IME_MASK_ACTION);
            switch (id) {
            case EditorInfo.IME_ACTION_NEXT:
                try {
                    handleBackKey(false);
                } catch (Throwable th) {
                    // Returning false when handling throws, or for any other action, lets the
                    // default IME behaviour run.
                    return false;
                }
                return true;
            case EditorInfo.IME_ACTION_PREVIOUS:
                try {
                    handleBackKey(true);
                } catch (Throwable th) {
                    return false;
                }
                return true;
            }
            return false;
        }	
    }		
    final class ChartPickListener implements ItemPickerPopup.OnItemPickedListener {
        @Override
        public final void onItemPicked(int idx) {
            showChartAtIndex(idx);
        }
    }

    /**
     * Opens the chart editor for a range derived from the current selection. For a new sheet it
     * first checks the workbook object returned by M(); otherwise it checks the sheet's
     * getProtectedRanges(). Either check may send the user to a different dialog instead.
     * Exceptions are dropped silently.
     */
    private void showSheetMenu(boolean newSheet) {
        try {
            if (workbook == null) {
                return;
            }

            // Get current selection.
            final Selection sel = getTableView().getSelection();
            // The selection's bottom row and right column are the range end unless the selection
            // covers whole rows or whole columns.
            int row1 = sel.bottom;
            int col1 = sel.right;

            // Adjust columns and rows depending on selection.
            TableSheet sheet = getTableView().getTableSheet();
            if (sheet == null) {
                return;
            }
            int sheetIndex = getActiveSheetIndex();

            if (newSheet) {
                org.apache.poi.hssf.usermodel.WorkbookProtection password = workbook.M();
                if (password != null && password.n()) {
                    showSheetVisibilityDialog();
                    return;
                }
            } else {
                org.apache.poi.hssf.usermodel.SheetProtection pr = sheet.getProtection();
                if (pr != null && pr.E()) {
                    showSheetOptions(sheetIndex);
                    return;
                }
            }

            // Whole-row selections stretch to the sheet's last column, and whole-column selections
            // to its last row. Example: rows 2 to 4 selected in full on a sheet whose last column
            // is 10 give top 2, bottom 4, right 10.
            int endColumn = sel.isEntireRows() ? sheet.getLastColumn() : col1;
            int endRow = sel.isEntireColumns() ? sheet.getLastRow() : row1;

            // Constructor order is top, bottom, left, right. Field e is then set to the active
            // sheet index.
            org.apache.poi.hssf.b.CellRangeAddress ref = new org.apache.poi.hssf.b.CellRangeAddress(sel.top, endRow, sel.left, endColumn);
            ref.e = sheetIndex;

            org.apache.poi.hssf.usermodel.HSSFChart shape = getSelectedShape();

            // A fresh shape is passed to ChartData and to the dialog next to the currently
            // selected shape, which may be null.
            org.apache.poi.hssf.usermodel.HSSFChart shape2 = new org.apache.poi.hssf.usermodel.HSSFChart();

            ChartData chartData = new ChartData(workbook, shape2, ref);

            // The two calls differ only in the seventh argument: the active sheet index for an
            // existing sheet, -1 when newSheet is set.
            ChartEditDialog dialog = !newSheet ? new ChartEditDialog(ExcelViewer.this, chartData, shape, shape2, workbook, true, sheetIndex, getActiveSheetIndex(), null, this) :
                new ChartEditDialog(ExcelViewer.this, chartData, shape, shape2, workbook, true, -1, getActiveSheetIndex(), null, this);
            DialogUtils.show(dialog);

        } catch (Throwable t) {
        }
    }

    // sheetAction: 0 renames the active sheet, 1 inserts a sheet, 2 renames the sheet at activeSheetIndex
    public boolean isValidSheetName(final int sheetAction, final String sheetName) {
        assert sheetAction == 0 || sheetAction == 1 || sheetAction == 2;
        // The index passed with the name to workbook.j.a is -1 for an insert, the displayed sheet for
        // action 0, and the activeSheetIndex field for action 2. A name is valid only when both
        // BoundSheetRecord.b and that call return false.
        int selectedSheetIndex = -1;
        if (sheetAction == 0) {
            selectedSheetIndex = getActiveSheetIndex();
        } else if (sheetAction == 2) {
            selectedSheetIndex = activeSheetIndex;
        }
        boolean valid = !BoundSheetRecord.b(sheetName) && !workbook.j.a(sheetName, selectedSheetIndex);
        if (!valid) {
            // An invalid name also shows a long toast at the top centre, 30 pixels down, so every
            // caller reports the problem to the user the same way.
            Toast toast = Toast.makeText(activity, R.string.excel_sheet_invalidname, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 30);
            toast.show();
        }
        return valid;
    }

    public void applySheetName(int sheetAction, final String sheetName) {
        Throwable t;
        org.apache.poi.hssf.usermodel.WorkbookProtection pe;
        assert sheetAction == 0 || sheetAction == 1 || sheetAction == 2;
        // With assertions enabled this re-runs validation, which can show the toast a second time.
        assert isValidSheetName(sheetAction, sheetName);
        // All three branches first check workbook.M() and divert to the visibility dialog. The
        // insert and rename commands are passed to workbook.a only after insertSheet or
        // renameSheet has been called on them. Action 0 renames the displayed sheet and action 2
        // renames the sheet at activeSheetIndex.
        if (sheetAction == 1) {
            try {
                pe = workbook != null ? workbook.M() : null;
                if (pe != null && pe.n()) {
                    showSheetVisibilityDialog();
                    return;
                }
                InsertSheetCommand insertSheetCommand = new InsertSheetCommand();
                insertSheetCommand.insertSheet(this, workbook, sheetName);
                workbook.a(insertSheetCommand);
                postUpdateLayout();
            } catch (Throwable t2) {
                t = t2;
                ErrorReporter.report(activity, t, null);
            }
        } else if (sheetAction == 0) {
            try {
                pe = workbook != null ? workbook.M() : null;
                if (pe != null && pe.n()) {
                    showSheetVisibilityDialog();
                    return;
                }
                final RenameSheetCommand renameSheetCommand = new RenameSheetCommand();
                renameSheetCommand.renameSheet(this, workbook, getActiveSheetIndex(), sheetName);

                workbook.a(renameSheetCommand);
                postUpdateLayout();
            } catch (Throwable t3) {
                t = t3;
                ErrorReporter.report(activity, t, null);
            }
        } else if (sheetAction == 2) {
            try {
                pe = workbook != null ? workbook.M() : null;
                if (pe != null && pe.n()) {
                    showSheetVisibilityDialog();
                    return;
                }
                RenameSheetCommand renameSheetCommand = new RenameSheetCommand();
                renameSheetCommand.renameSheet(this, workbook, activeSheetIndex, sheetName);
                workbook.a(renameSheetCommand);
                postUpdateLayout();
            } catch (Throwable t4) {
                t = t4;

                ErrorReporter.report(activity, t, null);
            }
        }

    }

    /**
     * Does nothing when no dialog is open. The field is cleared before the layout and toolbar
     * refresh, so they see that no dialog is open and prepareMenu re-enables items.
     */
    protected final void dismissDialog() {
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
        dialog = null;
        refreshLayout(false);
        refreshMenus();
    }

    public void postCommand(int commandId) {
        // Defers the command through runOnUi instead of running it in the caller's frame.
        runOnUi(() -> onMenuItem(commandId));
    }

    /**
     * Menu items are enabled only while no dialog is open. The return value is true exactly when a
     * dialog is showing.
     */
    public boolean prepareMenu(Menu menu) {
        boolean empty = dialog == null;
        MenuUtils.setItemsEnabled(menu, empty);
        return !empty;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window settings are reapplied on every start, after the superclass has run its own
        // onStart.
        VersionCompatibilityUtils.getInstance().applyWindowSettings(activity, true);
    }

    @Override
    public void commit(org.apache.poi.hssf.usermodel.HSSFCellStyle style) {
        try {
            final TableView tableView = getTableView();
            // A null options argument separates this path from the two-argument commit; both end in
            // the same TableView.applyCellStyle.
            tableView.applyCellStyle(style, null);
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }

    @Override
    public void commit(org.apache.poi.hssf.usermodel.HSSFCellStyle style, org.apache.poi.hssf.usermodel.FontEdit options) {
        try {
            final TableView tableView = getTableView();
            tableView.applyCellStyle(style, options);
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }

    @Override
    public void commitBorder(org.apache.poi.hssf.usermodel.BorderEdit format) {
        try {
            final TableView tableView = getTableView();
            // Borders from the border dialog go straight to the table, and failures are reported
            // instead of thrown back to the dialog.
            tableView.applyBorder(format);
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }

    public void applyCellStyle(org.apache.poi.hssf.usermodel.HSSFCellStyle style, boolean applyAll) {
        try {
            final TableView tableView = getTableView();
            // applyAll is forwarded unchanged; how it widens the target is decided by
            // TableView.applyStyleFlag.
            tableView.applyStyleFlag(style, applyAll);
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }

    // type: 0 number format, 1 alignment, 2 font, 3 borders
    private void showStyleDialog(short type) {
        // Get the selection.
        Selection sel = getTableView().getSelection();
        // A range such as rows 3 to 3 and columns 1 to 4 gives multiRow false and multiColumn
        // true. Only the border dialog uses these flags.
        boolean multiRow = sel.top != sel.bottom;
        boolean multiColumn = sel.left != sel.right;
        boolean allowClear = true;

        // A style from the workbook is filled from the current selection before each dialog opens,
        // so the dialog starts with the selection's settings.
        org.apache.poi.hssf.usermodel.HSSFCellStyle style = workbook.q();

        int sheetIndex = getActiveSheetIndex();
        org.apache.poi.hssf.usermodel.HSSFSheet sheet = workbook != null ? workbook.f(sheetIndex) : null;
        org.apache.poi.hssf.usermodel.SheetProtection pr = sheet != null ? sheet.B() : null;

        // When the sheet's B() object reports u(), sheet options open instead of any style dialog.
        // For alignment, allowClear becomes false when that object's a(sheet, sel) is true.
        if (pr != null) {
            if (pr.u()) {
                showSheetOptions(sheetIndex);
                return;
            } else if (type == 1) {
                allowClear = !pr.a(sheet, sel);
            }
        }
        // Create the dialog.
        android.support.v7.app.AlertDialog dlg = null;
        switch (type) {
            case 2:
                org.apache.poi.hssf.usermodel.FontEdit fontOptions = new org.apache.poi.hssf.usermodel.FontEdit();
                // The font dialog also gets fontOptions, which getSelectionFontStyle fills while
                // returning the font style.
                style.a(getTableView().collectSelectionFonts(fontOptions));
                dlg = new FontFormatDialog2(ExcelViewer.this, activity, style, workbook, fontOptions, getTableView().getFontManager());
                break;
            case 0:
                style.a(getTableView().getSelectionStyle());
                dlg = new NumberFormatDialog(ExcelViewer.this, activity, style, workbook);
                break;
            case 3:
                style.a(getTableView().getSelectionStyle());
                org.apache.poi.hssf.usermodel.BorderEdit bdr =
                    new org.apache.poi.hssf.usermodel.BorderEdit(style, multiRow, multiColumn);
                dlg = new FormatBorderDialog(ExcelViewer.this, activity, bdr, workbook);
                break;
            case 1:
                style.a(getTableView().getSelectionStyle());
                TableView.ScrollFlags flags = getTableView().getCellFlags();
                dlg = new AlignmentDialog(ExcelViewer.this, activity, style, flags.enabled, flags.visible, allowClear);
                break;
            // An unknown type leaves dlg null, so nothing is shown; the assert only fires when
            // assertions are enabled.
            default:
                assert false;
                break;
        }
        if (dlg != null) {
            // Show the dialog.
            DialogUtils.show(dlg);
        }
    }


    /**
     * Builds a style from the workbook and applies it to the selection. It goes through the same
     * path as the two-argument commit, with nine option flags set.
     */
    private void insertTableBorders() {
        try {
            int tabIndex = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.HSSFSheet sheet = workbook != null ? workbook.f(tabIndex) : null;
            org.apache.poi.hssf.usermodel.SheetProtection pr = sheet != null ? sheet.B() : null;
            // Stops before any style is built when the sheet's B() object reports u(), opening
            // sheet options instead.
            if (pr != null && pr.u()) {
                showSheetOptions(tabIndex);
                return;
            }
            org.apache.poi.hssf.usermodel.HSSFCellStyle style = workbook.c(org.apache.poi.hssf.a.InternalWorkbook.g());
            style.V();

            org.apache.poi.hssf.usermodel.HSSFFont palette = workbook.n();

            // The style and the options get the same workbook palette before the flags are set.
            style.a(palette);

            org.apache.poi.hssf.usermodel.FontEdit options = new org.apache.poi.hssf.usermodel.FontEdit();
            options.a(palette);
            options.a = true;
            options.k = true;
            options.i = true;
            options.e = true;
            options.q = true;
            options.m = true;
            options.c = true;
            options.g = true;
            options.o = true;
            final TableView tableView = getTableView();
            tableView.applyCellStyle(style, options);
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }


    /**
     * Hiding is refused with a toast when the table reports it cannot hide rows or columns.
     * Unhiding is never refused. rows chooses rows over columns.
     */
    private void setHiddenState(boolean hidden, boolean rows) {
        try {
            if (hidden && !getTableView().canHide(rows)) {
                Toast toast = Toast.makeText(activity, R.string.excel_cannot_hide, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 30);
                toast.show();
                return;
            }
            getTableView().setHidden(hidden, rows);
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }

    /**
     * Performs a cut. A text box being edited cuts through its own manager. A selection the
     * sheet's B() object flags is passed to postSelectionAction. Otherwise the selection is
     * copied, and its source is cleared only if the copy returned true.
     */
    public void onEditAction() {
        try {
            final TableView tableView = getTableView();
            if (tableView.isTextBoxEditing()) {
                TextBoxEditManager textBoxEditManager = tableView.getTextBoxEditManager();
                if (textBoxEditManager != null) {
                    textBoxEditManager.cut();
                }
                return;
            }
            int sheetIndex = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.SheetProtection pr = null;
            org.apache.poi.hssf.usermodel.HSSFSheet sheet = null;
            if (workbook != null) {
                sheet = workbook.f(sheetIndex);
                pr = sheet != null ? sheet.B() : null;
            }
            if (pr != null) {
                Selection selection = tableView != null ? tableView.getSelection() : null;
                if (pr.a(sheet, selection)) {
                    postSelectionAction(sheetIndex, selection);
                    return;
                }
            }
            if (copySelectionToClipboard()) {
                try {
                    InlineCellText inlineCellText = getInlineCellText();
                    // Visibility 0 is View.VISIBLE. The focused inline editor is cleared first,
                    // then the cell edit text. If the inline editor is visible, not focused, and
                    // there is no cell edit text, clearing falls through to the selection state.
                    if (inlineCellText != null && inlineCellText.getVisibility() == 0) {
                        if (inlineCellText.isFocused()) {
                            inlineCellText.setSelectionText("");
                            return;
                        }
                        CellEditText cellEditText = getCellText();
                        if (cellEditText != null) {
                            cellEditText.setSelectionText("");
                            return;
                        }
                    }
                    // If selectionState can replace its text with an empty string, the edit is
                    // committed. Otherwise the selected cell range is cleared.
                    if (selectionState == null || !selectionState.replaceSelection("")) {
                        tableView.clearSelectedCells();
                        return;
                    } else {
                        commitEditor(true, false);
                        return;
                    }
                } catch (Throwable e) {
                    // Clearing failures are shown to the user. Failures outside this block are
                    // only logged through CrashReporter.
                    ErrorReporter.report(activity, e, null);
                }
            }
        } catch (Throwable t) {
            CrashReporter.report(t);
        }
    }

    /**
     * Same check as onEditAction, then the cell range is cleared without copying anything.
     */
    private void onSelectionAction() {
        try {
            final TableView tableView = getTableView();
            int sheetIndex = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.SheetProtection pr = null;
            org.apache.poi.hssf.usermodel.HSSFSheet sheet = null;
            if (workbook != null) {
                sheet = workbook.f(sheetIndex);
                pr = sheet != null ? sheet.B() : null;
            }
            if (pr != null) {
                Selection selection = tableView != null ? tableView.getSelection() : null;
                if (pr.a(sheet, selection)) {
                    postSelectionAction(sheetIndex, selection);
                    return;
                }
            }
            tableView.clearSelectedCells();
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }

    /**
     * Copy sources are tried in this order: a text box being edited, the selected text of a
     * visible inline or cell editor, selectionState, the active shape, and finally the selected
     * cells. Returns false only when an exception reaches the outer catch. Early returns give true
     * but skip postUpdateLayout.
     */
    public boolean copySelectionToClipboard() {
        boolean shape = false;
        try {
            final TableView tableView = getTableView();
            TextBoxEditManager textBoxEditManager = tableView.getTextBoxEditManager();
            if (textBoxEditManager != null) {
                textBoxEditManager.copy();
                return true;
            }
            // Initialize the clipboard
            final com.dalnevia.office.excel.clipboard.clipboard clipboard = new com.dalnevia.office.excel.clipboard.clipboard(activity);
            try {
                // clipboard.close() in the finally block also runs on every early return inside this
                // try.
                clipboard.open();
                // Get the selected text first.
                InlineCellText inlineCellText = getInlineCellText();
                String data = null;
                if (inlineCellText != null && inlineCellText.getVisibility() == 0) {
                    if (inlineCellText.isFocused()) {
                        data = inlineCellText.getSelectionText();
                    } else {
                        CellEditText cellEditText = getCellText();
                        if (cellEditText != null) {
                            data = cellEditText.getSelectionText();
                        }
                    }
                }
                // selectionState is asked only when neither visible editor supplied selected text.
                if (data == null) {
                    if (selectionState != null) {
                        data = selectionState.getSelectedText();
                    }
                }
                FormattedText formattedText;
                if (data != null) {
                    // Text and data are reset before the formatted text is built. If building
                    // returns null, the clipboard is left empty and true is still returned.
                    clipboard.resetText();
                    clipboard.resetData();
                    formattedText = FormattedTextBuilder.create(workbook, data);
                    if (formattedText == null) {
                        return true;
                    }
                } else {
                    // Try copying the active shape, else the selected cells
                    DrawingObject activeShape = tableView.getActiveShape();
                    shape = activeShape != null;

                    if (shape) {
                        clipboard.resetText();
                        clipboard.resetData();
                        // Copying a shape puts one of two fixed characters in the text, chosen by
                        // whether the shape is a PictureShape.
                        data = activeShape instanceof PictureShape ? "\ue005" : "\ue00c";
                        formattedText = FormattedTextBuilder.create(workbook, data);
                        if (formattedText == null) {
                            return true;
                        }
                    } else {
                        // Cell copy fills the clipboard with table data first, then takes the
                        // plain text from the table's copy FormattedText.
                        tableView.copyToClipboard(clipboard);
                        formattedText = tableView.getCopyText();
                        if (formattedText == null) {
                            return true;
                        }
                        data = formattedText.getPlainText();
                        if (data == null) {
                            return true;
                        }
                    }
                }
                clipboard.setText(data);
                // The copied FormattedText is stored on the formatter, which is created on first
                // use here.
                TextBoxFormatter formattedText2 = this.formattedText;
                if (formattedText2 == null) {
                    initFormattedText();
                    formattedText2 = this.formattedText;
                }
                if (formattedText2 != null) {
                    formattedText2.setCopiedText(formattedText);
                }
                if (shape) {
                    if (this != null) {
                        try {
                            // The export to the provider's target opens and closes it around
                            // copyShape. A missing target or any export failure is ignored, so the
                            // copy still counts as successful.
                            ClipboardTarget target = SharedClipboard.getInstance();
                            if (target != null) {
                                try {
                                    target.open();
                                    ClipboardBridge.exportActiveShape(this, target);
                                } finally {
                                    target.close();
                                }
                            }
                        } catch (Throwable t) {
                        }
                    }
                } else {
                    try {
                        FormattedText clipboardFormattedText = formattedText;
                        // Text exports go to the provider target without an explicit open or
                        // close; failures are ignored as in the shape branch.
                        ClipboardBridge.exportSelectionToClipboard(this, SharedClipboard.getInstance(), clipboardFormattedText);
                    } catch (Throwable t) {
                    }
                }
            } finally {
                clipboard.close();
            }
            postUpdateLayout();
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
            return false;
        }
        return true;
    }
    /**
     * Set elsewhere and used by the password listener path through loadFromUri; kept so a load can
     * be restarted with a password.
     */
    WorkbookLoader loader;

    /**
     * plain asks for content without formatting; it is passed to the text-box editor and decides
     * between the rich and plain branches below.
     */
    public final void paste(boolean plain) {
        try {
            TableView view = this.getTableView();
            TextBoxEditManager textBoxEditManager = view.getTextBoxEditManager();
            // An active text box takes the whole paste, so no cell-level paste happens while one
            // is being edited.
            if (textBoxEditManager != null) {
                textBoxEditManager.apply(plain);
                return;
            }
            int sheetIndex = this.getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.HSSFSheet sheet = null;
            org.apache.poi.hssf.usermodel.SheetProtection ranges = null;
            if (this.workbook != null) {
                sheet = this.workbook.f(sheetIndex);
                if (sheet != null) {
                    ranges = sheet.B();
                }
            }
            if (ranges != null) {
                Selection selection = view.getSelection();
                // When the a(sheet, selection) check passes, a selection action is posted instead
                // of pasting, and the clipboard is never opened.
                if (ranges.a(sheet, selection)) {
                    this.postSelectionAction(sheetIndex, selection);
                    return;
                }
            }
            // Every path after open() reaches the finally block, so the clipboard is always
            // closed, even on the early returns.
            com.dalnevia.office.excel.clipboard.clipboard clipboard = new com.dalnevia.office.excel.clipboard.clipboard(this.activity);
            try {
                clipboard.open();
                if (!clipboard.manager.hasText()) {
                    return;
                }
                CharSequence sequence = clipboard.getText();
                InlineCellText text = this.getInlineCellText();
                // A visible inline editor takes the text: it inserts directly if it has focus,
                // otherwise the text goes to the cell edit field if that exists.
                if (text != null && text.getVisibility() == View.VISIBLE) {
                    if (text.isFocused()) {
                        text.setSelectionText(sequence);
                        return;
                    }
                    CellEditText cellEditText = this.getCellText();
                    if (cellEditText != null) {
                        cellEditText.setSelectionText(sequence);
                        return;
                    }
                }
                // If the selection state accepts the text, the edit is committed at once rather
                // than left open.
                if (this.selectionState != null && this.selectionState.replaceSelection(sequence)) {
                    this.commitEditor(true, false);
                    return;
                }
                // The rich branch runs only for a non-plain request when isRichContent() is false;
                // every other case drops to the plain build at the end.
                if (!plain && !clipboard.isRichContent()) {
                    if (clipboard.hasTextBox() && view.pasteFromClipboard(clipboard)) {
                        return;
                    }
                    if (clipboard.hasFormattedText()) {
                        TextBoxFormatter formatter = this.formattedText;
                        // The formatter is built on first use; if it is still unavailable after
                        // that, the code falls through to the generic clipboard reader.
                        if (formatter == null) {
                            this.initFormattedText();
                            formatter = this.formattedText;
                        }
                        if (formatter != null && formatter.isAvailable()) {
                            FormattedText content = formatter.content;
                            view.pasteText(this.activity, content);
                            return;
                        }
                    }
                    com.dalnevia.office.clipboard.ClipboardReader reader = com.dalnevia.office.clipboard.SharedClipboard.getInstance();
                    view.pasteClipboard(this.activity, reader);
                    return;
                }
                // Plain path: the text is turned into formatted text with the workbook's settings
                // and pasted into the selection.
                FormattedText formatted = FormattedTextBuilder.fromText(this.workbook, sequence);
                view.pasteText(this.activity, formatted);
            } finally {
                clipboard.close();
            }
        } catch (Throwable error) {
            ErrorReporter.report(this.activity, error, null);
        }
    }

    /**
     * Unlike paste, always sends clipboard text straight to the sheet with the flag false,
     * skipping the editor and rich-content checks.
     */
    public final void pasteText() {
        try {
            com.dalnevia.office.excel.clipboard.clipboard clipboard = new com.dalnevia.office.excel.clipboard.clipboard(this.activity);
            try {
                clipboard.open();
                if (clipboard.manager.hasText()) {
                    this.getTableView().insertFromClipboard(clipboard, false);
                }
            } finally {
                clipboard.close();
            }
        } catch (Throwable error) {
            ErrorReporter.report(this.activity, error, null);
        }
    }

    /**
     * Ids are fixed numbers from the menu; each case guards its own failures, and ids not listed
     * are ignored.
     */
    public final void onMenuItem(int itemId) {
        org.apache.poi.hssf.usermodel.DataValidations.DataValidation sheetModel = null;
        org.apache.poi.hssf.usermodel.WorkbookProtection passwordUtil = null;
        org.apache.poi.hssf.usermodel.SheetProtection protectedRanges = null;
        switch (itemId) {
            case 0:
                try {
                    this.getTableView().clearSelection();
                } catch (Throwable error) {
                    ErrorReporter.report(this.activity, error, null);
                }
                // Several branches request garbage collection after actions that may release large
                // objects.
                System.gc();
                break;
            case 1:
                try {
                    this.getTableView().clearSelectionFormat();
                } catch (Throwable error) {
                    ErrorReporter.report(this.activity, error, null);
                }
                System.gc();
                break;
            case 2:
                if (this.workbook != null) {
                    passwordUtil = this.workbook.M();
                }
                // If the n() check on passwordUtil passes, the visibility dialog is shown instead
                // of removal; with one sheet left a toast explains that it cannot be removed.
                if (passwordUtil != null && passwordUtil.n()) {
                    this.showSheetVisibilityDialog();
                } else if (this.workbook.k()) {
                    SheetRemoveListener listener = new SheetRemoveListener();
                    new com.dalnevia.office.excel.ui.SheetRemoveDialog(this.activity, this.workbook, listener).show();
                } else {
                    Toast toast = Toast.makeText(this.activity, R.string.excel_one_sheet_alert, Toast.LENGTH_LONG);
                    // Gravity 49 is Android's TOP combined with CENTER_HORIZONTAL, so the toast
                    // appears near the top, 30 pixels down.
                    toast.setGravity(49, 0, 30);
                    toast.show();
                }
                System.gc();
                this.refreshIfDirty();
                break;
            case 3: {
                ChartView view = (ChartView) this.rootView.findViewById(R.id.excel_chartview);
                // A visible chart view means the delete applies to the chart: a sheet passing the
                // c_3 and c() == 1 check is removed whole, otherwise only the shown chart is
                // deleted.
                if (view != null && view.isShown()) {
                    int sheetIndex = this.getActiveSheetIndex();
                    org.apache.poi.hssf.usermodel.HSSFSheet sheet = this.workbook.f(sheetIndex);
                    if (sheet.b.streamMode && sheet.b.getChartCount() == 1) {
                        try {
                            org.apache.poi.hssf.usermodel.WorkbookProtection passwordUtil2 = this.workbook.M();
                            if (passwordUtil2 != null && passwordUtil2.n()) {
                                this.showSheetVisibilityDialog();
                            } else {
                                DeleteSheetCommand command = new DeleteSheetCommand();
                                command.setup(this, this.workbook, sheetIndex);
                                // Deletions are passed to the workbook as command objects rather
                                // than edited directly.
                                this.workbook.a(command);
                                this.postUpdateLayout();
                            }
                        } catch (Throwable error) {
                            ErrorReporter.report(this.activity, error, null);
                        }
                    } else {
                        org.apache.poi.hssf.usermodel.HSSFChart chart = view.getChart();
                        try {
                            org.apache.poi.hssf.usermodel.SheetProtection protectedRanges2 = sheet.B();
                            if (protectedRanges2 != null && protectedRanges2.E()) {
                                this.showSheetOptions(sheetIndex);
                            } else {
                                DeleteChartCommand command2 = new DeleteChartCommand();
                                command2.setup(this.workbook, sheetIndex, chart);
                                this.workbook.a(command2);
                                this.postUpdateLayout();
                                // After a chart is removed the sheet is reloaded into the table
                                // and the table view is shown in place of the chart.
                                this.getTableView().loadSheet(sheetIndex, this.workbook);
                                this.showTableView();
                            }
                        } catch (Throwable error) {
                            ErrorReporter.report(this.activity, error, null);
                        }
                    }
                } else {
                    // With no chart showing, the delete confirms through a dialog on the table's
                    // active sheet.
                    org.apache.poi.hssf.usermodel.HSSFSheet activeSheet = this.getTableView().getActiveSheet();
                    if (activeSheet != null) {
                        SheetDeleteListener listener2 = new SheetDeleteListener();
                        new com.dalnevia.office.excel.ui.SheetDeleteDialog(this.activity, activeSheet, listener2).show();
                    }
                }
                System.gc();
                break;
            }
            case 4:
                this.moveToSelectionStart();
                break;
            case 5:
                // Cases 5 to 8, 18 and 19 set fixed zoom percentages: 100, 75, 50, 25, 125 and
                // 150.
                this.getTableView().setZoom(100);
                break;
            case 6:
                this.getTableView().setZoom(75);
                break;
            case 7:
                this.getTableView().setZoom(50);
                break;
            case 8:
                this.getTableView().setZoom(25);
                break;
            case 9:
                this.showStyleDialog((short) 0);
                System.gc();
                break;
            case 10:
                this.showStyleDialog((short) 1);
                break;
            case 11:
                this.showStyleDialog((short) 2);
                System.gc();
                break;
            case 12:
                this.showStyleDialog((short) 3);
                break;
            case 13:
                this.setHiddenState(true, true);
                break;
            case 14:
                this.setHiddenState(false, true);
                break;
            case 15:
                this.getTableView().fitColumnsToWindow(this.activity);
                break;
            case 16:
                this.setHiddenState(true, false);
                break;
            case 17:
                this.setHiddenState(false, false);
                break;
            case 18:
                this.getTableView().setZoom(125);
                break;
            case 19:
                this.getTableView().setZoom(150);
                break;
            case 20:
            case 21:
            case 22:
            case 23:
                // Ids 20 to 23 share the same check before opening one of four rule dialogs; a
                // failing check shows sheet options instead.
                try {
                    org.apache.poi.hssf.usermodel.HSSFSheet activeSheet = this.getTableView().getActiveSheet();
                    if (activeSheet != null) {
                        protectedRanges = activeSheet.B();
                    }
                    if (protectedRanges != null && protectedRanges.u()) {
                        this.showSheetOptionsFor(activeSheet);
                        break;
                    }
                    ActionCallbacks callbacks = new ActionCallbacks();
                    android.support.v7.app.AlertDialog alertDialog = null;
                    switch (itemId) {
                        case 20:
                            alertDialog = new com.dalnevia.office.excel.ui.HighlightCellsDialog(this.activity, activeSheet, callbacks);
                            break;
                        case 21:
                            alertDialog = new com.dalnevia.office.excel.ui.TopBottomAverageDialog(this.activity, activeSheet, callbacks);
                            break;
                        case 22:
                            alertDialog = new com.dalnevia.office.excel.ui.DuplicateRuleDialog(this.activity, callbacks);
                            break;
                        case 23:
                            alertDialog = new com.dalnevia.office.excel.ui.UniqueRuleDialog(this.activity, callbacks);
                            break;
                    }
                    if (alertDialog != null) {
                        DialogUtils.show(alertDialog);
                    }
                } catch (Throwable ignored) {
                }
                break;
            case 24:
                try {
                    int sheetIndex = this.getActiveSheetIndex();
                    if (this.workbook != null) {
                        org.apache.poi.hssf.usermodel.HSSFSheet sheet = this.workbook.f(sheetIndex);
                        if (sheet != null) {
                            protectedRanges = sheet.B();
                        }
                    }
                    if (protectedRanges != null && protectedRanges.u()) {
                        this.showSheetOptions(sheetIndex);
                        break;
                    }
                    String title = this.getString(R.string.conditional_formatting);
                    ActionCallbacks callbacks = new ActionCallbacks();
                    DialogUtils.show(DeleteConfirmationDialog.createConfirmationDialog(
                            this.activity, callbacks, title, R.string.confirm_delete_item, R.string.delete));
                } catch (Throwable ignored) {
                }
                break;
            case 25:
                try {
                    org.apache.poi.hssf.usermodel.HSSFSheet activeSheet = this.getTableView().getActiveSheet();
                    if (activeSheet != null) {
                        protectedRanges = activeSheet.B();
                    }
                    if (protectedRanges != null && protectedRanges.u()) {
                        this.showSheetOptionsFor(activeSheet);
                        break;
                    }
                    // The rules dialog opens only when there is at least one rule (e() != 0); an
                    // empty set gives a toast.
                    org.apache.poi.hssf.usermodel.ConditionalFormats conditionalRules = activeSheet.u();
                    if (conditionalRules != null && conditionalRules.e() != 0) {
                        ActionCallbacks callbacks = new ActionCallbacks();
                        DialogUtils.show(new com.dalnevia.office.excel.ui.ConditionalFormattingRulesDialog(this.activity, activeSheet, callbacks));
                    } else {
                        Toast toast = Toast.makeText(this.activity, R.string.no_conditional_formatting, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } catch (Throwable ignored) {
                }
                break;
            case 26:
                try {
                    // Clearing is skipped without any message when there is no table view or no
                    // selection.
                    TableView view = this.getTableView();
                    if (view == null) {
                        break;
                    }
                    if (view.getSelection() == null) {
                        break;
                    }
                    view.clearSelectedCells();
                } catch (Throwable error) {
                    ErrorReporter.report(this.activity, error, null);
                }
                break;
            case 27:
                try {
                    org.apache.poi.hssf.usermodel.HSSFSheet sheet = this.getActiveSheet();
                    if (sheet != null) {
                        protectedRanges = sheet.B();
                        // Sheet options are shown only when B() returns a value whose a field is
                        // false; a null B() lets editing go ahead.
                        if (protectedRanges != null && !protectedRanges.a) {
                            this.showSheetOptionsFor(sheet);
                        } else {
                            Selection selection = this.getTableView().getSelection();
                            // The current selection is copied into a range that is used both for
                            // the a(rangeRef, result) call and for the dialog that follows.
                            org.apache.poi.hssf.b.CellRangeAddress rangeRef = new org.apache.poi.hssf.b.CellRangeAddress(selection);
                            org.apache.poi.hssf.usermodel.DataValidations index = sheet.A();
                            org.apache.poi.hssf.usermodel.DataValidations.RangeValidations result = new org.apache.poi.hssf.usermodel.DataValidations.RangeValidations();
                            if (index != null) {
                                sheetModel = index.a(rangeRef, result);
                            }
                            // result.b selects the flow: 0 opens the dialog at once; 1 with
                            // result.c also opens it; 1 without c asks through the single-item
                            // confirm; more than 1 uses the multi-item confirm.
                            if (result.b == 0) {
                                DataValidationCallback callback = new DataValidationCallback();
                                DialogUtils.show(new com.dalnevia.office.excel.ui.DataValidationDialog(this, sheet, rangeRef, sheetModel, callback));
                            } else if (result.b == 1 && result.c) {
                                DataValidationCallback callback = new DataValidationCallback();
                                DialogUtils.show(new com.dalnevia.office.excel.ui.DataValidationDialog(this, sheet, rangeRef, sheetModel, callback));
                            } else if (result.b == 1) {
                                ConfirmClickListener2 listener = new ConfirmClickListener2(sheetModel, rangeRef);
                                com.dalnevia.office.excel.ui.SheetDialogs.showConfirm(this, listener);
                            } else if (result.b > 1) {
                                ConfirmClickListener listener2 = new ConfirmClickListener(sheetModel, rangeRef);
                                com.dalnevia.office.excel.ui.SheetDialogs.showConfirmMany(this, listener2);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Runs even when the steps above failed, so any pending refresh still happens.
                this.refreshIfDirty();
                break;
            case 28:
                this.setShowGridLines(true);
                break;
            case 29:
                this.setShowGridLines(false);
                break;
            case 30:
                this.expandSelectionToMerged();
                break;
            case 31:
                this.setAutoCalc(false);
                System.gc();
                break;
            case 32:
                this.setAutoCalc(true);
                System.gc();
                break;
        }
    }

    /**
     * Looked up in rootView on each call rather than cached, so it returns null if the layout
     * lacks the button or rootView is not set yet.
     */
    final ImageButton getRecalculateButton() {
        return (ImageButton) this.rootView.findViewById(R.id.excel_recalculate_button);
    }
    static final String[] stringTable = {};

    WorkbookLoader workbookLoader;
    private RetryScheduler retryScheduler = null;
    private boolean toggleState = false;
    private int stepCount = 0;
    // Chooses which editor a character typed on the table goes to: true uses the inline cell
    // editor; false uses the formula-bar editor unless getInlineEditMode() returns a value above
    // zero.
    public boolean editInCell = false;
    // When false, moving focus from the menu back to the table with a short menu-key press also
    // collapses an expanded menu.
    public boolean keepMenuOpen = true;
    public TextBoxFormatter textBoxFormatter = null;
    // Combined with ExcelFlags.viewOnly into editingLocked in handleKeyEvent. That flag blocks the
    // word and line delete shortcuts, clearing cells and typing into a cell, and it skips the
    // commit on soft-right.
    public boolean editingDisabled = false;
    public TableViewState viewState = null;

    /**
     * Receiver entry.
     */
    protected final static class ReceiverEntry {
        /**
         * Broadcast receiver.
         */
        protected BroadcastReceiver receiver;
        /**
         * Intent filter.
         */
        protected IntentFilter intentFilter;
    }

    // Returns true when the key is consumed. A null event or no root view means not handled.
    // Steps: device keys are mapped first, then menu-key press tracking runs for every action,
    // non-down events stop there, and the rest are dispatched by key code and current focus. Any
    // throwable goes to handleException and the key is not consumed.
    @Override
    public final boolean handleKeyEvent(KeyEvent event) {
        if (event == null) {
            return false;
        }
        if (rootView == null) {
            return false;
        }
        try {
            int keyCode = event.getKeyCode();
            // An unknown key code is consumed so that nothing else acts on it.
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                return true;
            }
            // Device specific keys are treated as page up, page down, menu and tab
            if (keyCode == KeyEvent.KEYCODE_PAGE_UP || KeyShortcuts.matches(event, keyCode, KeyShortcuts.PAGE_UP)) {
                keyCode = KeyEvent.KEYCODE_PAGE_UP;
            } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN || KeyShortcuts.matches(event, keyCode, KeyShortcuts.PAGE_DOWN)) {
                keyCode = KeyEvent.KEYCODE_PAGE_DOWN;
            } else if (keyCode == KeyEvent.KEYCODE_MENU || KeyShortcuts.matches(event, keyCode, KeyShortcuts.MENU)) {
                keyCode = KeyEvent.KEYCODE_MENU;
            } else if (keyCode == KeyEvent.KEYCODE_TAB || KeyShortcuts.matches(event, keyCode, KeyShortcuts.NEXT_ITEM)) {
                keyCode = KeyEvent.KEYCODE_TAB;
            }
            int action = event.getAction();
            // Runs for both down and up events. Because remapping happens first, a device menu key
            // counts as KEYCODE_MENU here. For example, a menu down at 1000 ms and an up at 1300
            // ms gives 300 ≤ 450, so focus toggles. An up at 1500 ms gives 500, and nothing
            // happens.
            if (keyCode != KeyEvent.KEYCODE_SOFT_LEFT && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_F10) {
                if (externalKeyboard && longPressArmed) {
                    longPressArmed = false;
                }
            } else if (action == KeyEvent.ACTION_DOWN) {
                externalKeyboard = true;
                longPressArmed = true;
                keyDownTime = SystemClock.elapsedRealtime();
            } else if (action == KeyEvent.ACTION_UP) {
                externalKeyboard = false;
                if (longPressArmed) {
                    longPressArmed = false;
                    // A short press with no other key in between moves the focus between the menu and the sheet
                    if (SystemClock.elapsedRealtime() - keyDownTime <= 450L) {
                        try {
                            TwoRowMenuHelper menu = getTwoRowMenu();
                            // Toggles focus: if the menu lacks focus it takes it; otherwise focus
                            // returns to the table, but only when the table is visible.
                            if (!isMenuFocused()) {
                                menu.focusMenu();
                            } else {
                                TableView tableView = getTableView();
                                if (tableView.getVisibility() == View.VISIBLE) {
                                    tableView.requestFocus();
                                    if (!keepMenuOpen && menu.isExpanded()) {
                                        menu.collapse();
                                    }
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
            // Tracking above has to run before this return, because key-up events must still
            // update the press state. Only key-down events reach the shortcuts below.
            if (action != KeyEvent.ACTION_DOWN) {
                return false;
            }

            boolean altPressed = event.isAltPressed();
            // While a menu-like key is held, externalKeyboard is true, so a second key pressed
            // during the hold is treated as a Ctrl shortcut.
            boolean ctrlPressed = externalKeyboard || VersionCompatibilityUtils.get().isCtrlPressed(event);
            boolean shiftPressed = event.isShiftPressed();
            boolean editingLocked = editingDisabled || ExcelFlags.viewOnly;
            View header = rootView.findViewById(R.id.excel_header);
            boolean headerShown = header != null && header.isShown();
            CellEditText cellText = getCellText();
            boolean cellTextFocused = cellText != null && cellText.isFocused();
            InlineCellText inlineText = getInlineCellText();
            boolean inlineTextFocused = inlineText != null && inlineText.isFocused();
            TableView tableView = getTableView();
            boolean tableFocused = tableView != null && tableView.isFocused();
            TextBoxEditText textBox = getTextBox();
            boolean textBoxFocused = textBox != null && textBox.isFocused();
            // Navigate-previous and navigate-next become Alt+Up and Alt+Down. In the formula-bar
            // editor this moves the table selection instead of the caret.
            if (VersionCompatibilityUtils.usesNavigateKeys()) {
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
                // Soft-right with no modifiers commits any open edit (unless editing is locked)
                // and activates the sheet tab. The key is consumed even if activation throws.
                case KeyEvent.KEYCODE_SOFT_RIGHT:
                    if (!altPressed && !ctrlPressed && !shiftPressed) {
                        if (!editingLocked) {
                            commitEditor(true, true);
                        }
                        try {
                            sheetTab.activate();
                        } catch (Throwable ignored) {
                        }
                        return true;
                    }
                    return false;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    return handleBackNavigation();
                case KeyEvent.KEYCODE_TAB:
                    // Shift is passed on so handleTabKey can move in the reverse direction; Alt or
                    // Ctrl leaves Tab unhandled.
                    if (!altPressed && !ctrlPressed) {
                        return handleTabKey(shiftPressed);
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Arrow keys are handled here only while the header is shown; otherwise they
                    // pass through unconsumed.
                    if (headerShown) {
                        if (cellTextFocused) {
                            // In the formula-bar editor only Alt+arrow moves the table selection;
                            // a plain arrow is left to the text field.
                            if (altPressed) {
                                if (tableView != null) {
                                    tableView.handleKeyEvent(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        if (inlineTextFocused) {
                            if (!ctrlPressed && !shiftPressed) {
                                int selectionStartLine = inlineText.getSelectionStartLine();
                                int selectionEndLine = inlineText.getSelectionEndLine();
                                if (selectionStartLine > 0 && selectionEndLine > 0) {
                                    return false;
                                }
                                if (tableView != null) {
                                    tableView.requestFocus();
                                    tableView.handleKeyEvent(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        // A text box does not hand Up to the table. On its first line the
                        // selection collapses to its start instead.
                        if (textBoxFocused && !ctrlPressed && !shiftPressed) {
                            int selectionStartLine = textBox.getSelectionStartLine();
                            int selectionEndLine = textBox.getSelectionEndLine();
                            if (selectionStartLine > 0 && selectionEndLine > 0) {
                                return false;
                            }
                            int selectionStart = textBox.getSelectionStart();
                            int selectionEnd = textBox.getSelectionEnd();
                            // A selection made backwards has start after end; the smaller offset
                            // is used. For example, 5..2 becomes a caret at 2.
                            if (selectionStart > selectionEnd) {
                                selectionStart = selectionEnd;
                            }
                            textBox.setSelection(selectionStart, selectionStart);
                            return true;
                        }
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (headerShown) {
                        if (cellTextFocused) {
                            if (altPressed) {
                                if (tableView != null) {
                                    tableView.handleKeyEvent(event);
                                }
                                return true;
                            }
                            if (!ctrlPressed && !shiftPressed && chartEditor != null) {
                                ChartEditor editor = chartEditor;
                                // With a showing chart dialog that can take focus, Down moves
                                // focus into its content. The key is consumed even if requesting
                                // focus throws.
                                if (editor.dialog != null && editor.dialog.isShowing() && chartEditor.canFocusDialog()) {
                                    ChartEditor focusedEditor = chartEditor;
                                    if (focusedEditor.dialog != null) {
                                        try {
                                            ChartEditDialog dialog = focusedEditor.dialog;
                                            if (dialog.isShowing()) {
                                                dialog.getContentView().requestFocus();
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                    }
                                    return true;
                                }
                            }
                            return false;
                        }
                        if (inlineTextFocused) {
                            if (!ctrlPressed && !shiftPressed) {
                                int selectionStartLine = inlineText.getSelectionStartLine();
                                int selectionEndLine = inlineText.getSelectionEndLine();
                                int lastLine = inlineText.getLineCount() - 1;
                                if (selectionStartLine < lastLine && selectionEndLine < lastLine) {
                                    return false;
                                }
                                if (tableView != null) {
                                    tableView.requestFocus();
                                    tableView.handleKeyEvent(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        if (textBoxFocused && !ctrlPressed && !shiftPressed) {
                            int selectionStartLine = textBox.getSelectionStartLine();
                            int selectionEndLine = textBox.getSelectionEndLine();
                            int lastLine = textBox.getLineCount() - 1;
                            if (selectionStartLine < lastLine && selectionEndLine < lastLine) {
                                return false;
                            }
                            int selectionStart = textBox.getSelectionStart();
                            int selectionEnd = textBox.getSelectionEnd();
                            // Collapses to the larger offset, so the caret ends at the bottom end
                            // of the selection.
                            if (selectionEnd >= selectionStart) {
                                selectionStart = selectionEnd;
                            }
                            textBox.setSelection(selectionStart, selectionStart);
                            return true;
                        }
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (headerShown) {
                        if (cellTextFocused) {
                            if (altPressed) {
                                if (tableView != null) {
                                    tableView.handleKeyEvent(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        if (inlineTextFocused) {
                            if (!ctrlPressed && !shiftPressed) {
                                int selectionStart = inlineText.getSelectionStart();
                                int selectionEnd = inlineText.getSelectionEnd();
                                // Left uses character offsets, not lines. With both ends above 0
                                // the editor moves the caret; at offset 0 the table takes the key.
                                if (selectionStart > 0 && selectionEnd > 0) {
                                    return false;
                                }
                                if (tableView != null) {
                                    tableView.requestFocus();
                                    tableView.handleKeyEvent(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        if (textBoxFocused && !ctrlPressed && !shiftPressed) {
                            int selectionStart = textBox.getSelectionStart();
                            int selectionEnd = textBox.getSelectionEnd();
                            // At offset 0 the selection collapses to its smaller end instead of
                            // leaving the text box.
                            if (selectionStart > 0 && selectionEnd > 0) {
                                return false;
                            }
                            if (selectionStart > selectionEnd) {
                                selectionStart = selectionEnd;
                            }
                            textBox.setSelection(selectionStart, selectionStart);
                            return true;
                        }
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (headerShown) {
                        if (cellTextFocused) {
                            if (altPressed) {
                                if (tableView != null) {
                                    tableView.handleKeyEvent(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        if (inlineTextFocused) {
                            if (!ctrlPressed && !shiftPressed) {
                                int selectionStart = inlineText.getSelectionStart();
                                int selectionEnd = inlineText.getSelectionEnd();
                                Editable editable = inlineText.getText();
                                int length;
                                // With no text the length counts as 0, so any caret is treated as
                                // being at the end and the key goes to the table.
                                if (editable != null) {
                                    length = editable.length();
                                } else {
                                    length = 0;
                                }
                                if (selectionStart < length && selectionEnd < length) {
                                    return false;
                                }
                                if (tableView != null) {
                                    tableView.requestFocus();
                                    tableView.handleKeyEvent(event);
                                }
                                return true;
                            }
                            return false;
                        }
                        if (textBoxFocused && !ctrlPressed && !shiftPressed) {
                            int selectionStart = textBox.getSelectionStart();
                            int selectionEnd = textBox.getSelectionEnd();
                            Editable editable = textBox.getText();
                            int length;
                            if (editable != null) {
                                length = editable.length();
                            } else {
                                length = 0;
                            }
                            if (selectionStart < length && selectionEnd < length) {
                                return false;
                            }
                            // At the end of the text the selection collapses to its larger end
                            // instead of leaving the text box.
                            if (selectionEnd >= selectionStart) {
                                selectionStart = selectionEnd;
                            }
                            textBox.setSelection(selectionStart, selectionStart);
                            return true;
                        }
                    }
                    return false;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // Enter and center are handled only when one of the two cell editors has
                    // focus, the header is shown and neither Alt nor Ctrl is pressed; Shift is
                    // passed to handleEnterKey.
                    if (!cellTextFocused && !inlineTextFocused || !headerShown || altPressed || ctrlPressed) {
                        return false;
                    }
                    return handleBackKey(shiftPressed);
                case KeyEvent.KEYCODE_DEL:
                    // Backspace passes false to deleteWord for Ctrl and true to deleteToLineEdge
                    // for Shift. Forward delete below passes the opposite values. Other
                    // combinations are left to the field.
                    if (cellTextFocused) {
                        if (!altPressed && ctrlPressed && !shiftPressed && !editingLocked) {
                            cellText.deleteWord(false);
                            return true;
                        }
                        if (!altPressed && !ctrlPressed && shiftPressed && !editingLocked) {
                            cellText.deleteToLineEdge(true);
                            return true;
                        }
                        return false;
                    }
                    if (inlineTextFocused) {
                        if (!altPressed && ctrlPressed && !shiftPressed && !editingLocked) {
                            inlineText.deleteWord(false);
                            return true;
                        }
                        if (!altPressed && !ctrlPressed && shiftPressed && !editingLocked) {
                            inlineText.deleteToLineEdge(true);
                            return true;
                        }
                        return false;
                    }
                    // On the table, backspace clears the cell contents and then runs the Enter
                    // handling, whatever the Ctrl and Shift state.
                    if (tableFocused) {
                        if (!altPressed && !editingLocked) {
                            clearCellContents();
                            handleBackKey(shiftPressed);
                            return true;
                        }
                        return false;
                    }
                    if (textBoxFocused) {
                        if (!altPressed && ctrlPressed && !shiftPressed && !editingLocked) {
                            textBox.deleteWord(false);
                            return true;
                        }
                        if (!altPressed && !ctrlPressed && shiftPressed && !editingLocked) {
                            textBox.deleteToLineEdge(true);
                            return true;
                        }
                    }
                    return false;
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    if (cellTextFocused) {
                        if (!altPressed && ctrlPressed && !shiftPressed && !editingLocked) {
                            cellText.deleteWord(true);
                            return true;
                        }
                        if (!altPressed && !ctrlPressed && shiftPressed && !editingLocked) {
                            cellText.deleteToLineEdge(false);
                            return true;
                        }
                        return false;
                    }
                    if (inlineTextFocused) {
                        if (!altPressed && ctrlPressed && !shiftPressed && !editingLocked) {
                            inlineText.deleteWord(true);
                            return true;
                        }
                        if (!altPressed && !ctrlPressed && shiftPressed && !editingLocked) {
                            inlineText.deleteToLineEdge(false);
                            return true;
                        }
                        return false;
                    }
                    if (tableFocused) {
                        // Forward delete on the table clears the contents without the Enter step,
                        // and only on API levels above 10.
                        if (!altPressed && !editingLocked && Build.VERSION.SDK_INT > 10) {
                            clearCellContents();
                            return true;
                        }
                        return false;
                    }
                    if (textBoxFocused) {
                        if (!altPressed && ctrlPressed && !shiftPressed && !editingLocked) {
                            textBox.deleteWord(true);
                            return true;
                        }
                        if (!altPressed && !ctrlPressed && shiftPressed && !editingLocked) {
                            textBox.deleteToLineEdge(false);
                            return true;
                        }
                    }
                    return false;
                default:
                    // Typing a character on the sheet starts editing in the matching editor
                    if (tableFocused && headerShown && !altPressed && !ctrlPressed && !editingLocked && cellText != null
                            && inlineText != null && event.getUnicodeChar() >= 32) {
                        // In range-insertion mode the formula's insertion end is read before
                        // beginCellEdit. The caret is then put back there while selection changes
                        // are ignored, so the cell editor's listeners don't react to the move. The
                        // key is left unconsumed.
                        if (tableView.isRangeInsertionMode()) {
                            int rangeIsertionEndPos = cellText.getRangeIsertionEndPos();
                            beginCellEdit();
                            cellText.requestFocus();
                            // A negative position skips restoring the caret.
                            if (rangeIsertionEndPos >= 0) {
                                cellText.setIgnoreSelectionChange(true);
                                cellText.setSelection(rangeIsertionEndPos, rangeIsertionEndPos);
                                cellText.setIgnoreSelectionChange(false);
                            }
                            return false;
                        }
                        // A selected text box takes focus itself, and the key is left for it.
                        if (tableView.isTextBoxSelected()) {
                            TextBoxEditText selectedTextBox = getTextBox();
                            if (selectedTextBox != null) {
                                selectedTextBox.requestFocus();
                            }
                            return false;
                        }
                        // Without in-cell editing and with inline mode at zero or below, the key
                        // goes to the formula-bar editor.
                        if (!editInCell && getInlineEditMode() <= 0) {
                            cellText.requestFocus();
                            return false;
                        }
                        beginCellEdit();
                        inlineText.requestFocus();
                        // The inline editor's whole text is selected before the unconsumed key
                        // reaches it, so the typed character replaces the existing content.
                        inlineText.selectAll();
                    }
                    return false;
            }
        } catch (Throwable e) {
            // Failures are passed to handleException, and the key is reported as not consumed.
            reportException(e);
            return false;
        }
    }

    /** Work run on a background thread while a progress dialog is shown. */
    public interface ExcelTask {
        /**
         * Called on a worker thread by ProgressTask while the workbook monitor is held. Any
         * throwable is caught there and reported only after the progress dialog has been
         * dismissed.
         */
        void execute() throws IOException;
    }

    /**
     * Shows a progress dialog that the user cannot cancel, with the given message, and then starts
     * a WorkerThread running the task. The caller returns at once, and the dialog is closed by
     * ProgressTask once the task has finished.
     */
    public final void runWithProgress(ExcelTask task, int text_res) {
        String text = getString(text_res);
        ProgressDialog progress = new ProgressDialog(activity, 0);
        progress.setTitle(getText(R.string.please_wait));
        progress.setCancelable(false);
        progress.setMessage(text);
        DialogUtils.show(progress);
        new BackgroundThread(new ProgressTask(progress, task)).start();
    }

    /**
     * Checks and adjusts the selection, then opens SortDialog with options taken from the sheet's
     * stored sort state or from its filter. It is synchronized on this viewer, so two calls cannot
     * adjust the same selection at once.
     */
    private synchronized void applySort() {
        TableView tableView = getTableView();
        if (tableView == null)
            return;
        org.apache.poi.hssf.usermodel.HSSFSheet originActiveSheet = tableView.getActiveSheet();
        if (originActiveSheet == null)
            return;
        Selection selection = tableView.getSelection();
        if (selection == null)
            return;
        org.apache.poi.hssf.usermodel.SheetProtection pr = originActiveSheet.B();
        // Sheet-level checks through B() can redirect the call to the sheet options or to a posted
        // selection action before any sorting starts.
        if (pr != null) {
            if (pr.C()) {
                showSheetOptionsFor(originActiveSheet);
                return;
            } else if (pr.a(originActiveSheet, selection)) {
                postSheetSelectionAction(originActiveSheet, selection);
                return;
            }
        }
        // Worked example: n() returns 10, so the last column index is 9, and a selection whose
        // right edge is 15 is cut back to 9 and marked corrected. When n() is 0, the limit is kept
        // at 0.
        int maximumSheetCol = originActiveSheet.n() - 1;
        if (maximumSheetCol < 0)
            maximumSheetCol = 0;
        int maximumSheetRow = originActiveSheet.g;
        boolean corrected = false;
        if (selection.right > maximumSheetCol) {
            selection.right = maximumSheetCol;
            corrected = true;
        }
        if (selection.right < selection.left) {
            selection.right = selection.left;
            corrected = true;
        }
        if (selection.bottom > maximumSheetRow) {
            selection.bottom = maximumSheetRow;
            corrected = true;
        }
        if (selection.bottom < selection.top) {
            selection.top = selection.bottom;
            corrected = true;
        }
        boolean rangeAugmented = false;
        // With a filter present, the selection is replaced by the filter's range. That range is
        // shrunk by one at one end when f_3 is set and at the other when g_3 is set, and is
        // skipped when isSingleCell() reports it as empty.
        org.apache.poi.hssf.usermodel.Table auto_filter = findFilterInfo(originActiveSheet);
        int filterSelectedColumn = -1;
        if (auto_filter != null) {
            filterSelectedColumn = auto_filter.d();
            org.apache.poi.hssf.b.CellRangeAddress filterRange = new org.apache.poi.hssf.b.CellRangeAddress(auto_filter.a);
            if (auto_filter.f_3)
                filterRange.a++;
            if (auto_filter.g_3)
                filterRange.c--;
            if (!filterRange.isSingleCell())
                tableView.selectRange(filterRange.a,
                        filterRange.b, filterRange.c, filterRange.d,
                        selection.selRow, selection.selCol);
        }
        // Expands the selection to fully cover any merged cells it touches, then pushes the result
        // back to the view.
        if (selection.touchesMergedCells(originActiveSheet)) {
            selection.expandToMergedCells(originActiveSheet, false);
            tableView.selectRange(selection.top, selection.left, selection.bottom, selection.right, selection.selRow,
                    selection.selCol);
        }
        // Whole-row selections are widened across all columns, capped at index 255. Whole-column
        // selections cover rows 0 to g. Either case, or an earlier correction, is then written
        // back to the view.
        if (selection.isEntireRows() || selection.isEntireColumns() || corrected) {
            if (selection.isEntireRows()) {
                selection.left = 0;
                selection.right = maximumSheetCol;
                if (selection.right > 255)
                    selection.right = 255;
            }
            if (selection.isEntireColumns()) {
                selection.top = 0;
                selection.bottom = originActiveSheet.g;
            }
            tableView.selectRange(selection.top, selection.left, selection.bottom, selection.right, selection.selRow,
                    selection.selCol);
        }
        org.apache.poi.hssf.b.CellRangeAddress range = new org.apache.poi.hssf.b.CellRangeAddress(selection.top, selection.bottom, selection.left,
                selection.right);
        // A range containing merged cells is never sorted; instead a toast is shown near the top
        // of the screen.
        boolean contains_merge = SortHelper.hasMergedCells(originActiveSheet, range);
        if (contains_merge) {
            Toast toast = Toast.makeText(activity, R.string.sortmerge,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
            toast.show();
        } else {
            SortHelper.SortOptions options = new SortHelper.SortOptions();
            // For a filtered sheet, the options come from the filter's sort state. When f_3 is
            // set, range.a is lowered by one, mirroring the increment applied to the filter range
            // above, and the dialog is told the range was augmented.
            if (filterSelectedColumn != -1) {
                SortState sortState = auto_filter.t;
                if (sortState != null)
                    options.copyFrom(sortState);
                rangeAugmented = auto_filter.f_3;
                if (rangeAugmented)
                    range.a--;
            } else {
                // Without a filter, the sheet's stored sort state is used when its reference
                // passes range.d. Otherwise a copy of the range, shifted by one in the field that
                // the b flag selects, is tested against the stored reference.
                SortState sortState = originActiveSheet.i;
                if (sortState != null) {
                    org.apache.poi.hssf.b.CellRangeAddress ref = sortState.c;
                    if (ref != null) {
                        if (range.d(ref)) {
                            options.copyFrom(sortState);
                        } else if (!sortState.b) {
                            org.apache.poi.hssf.b.CellRangeAddressBase colRange = new org.apache.poi.hssf.b.CellRangeAddress(range);
                            colRange.a = range.a + 1;
                            // the stored sort range may exclude a header row
                            if (ref.d(colRange)) {
                                options.copyFrom(sortState);
                                rangeAugmented = true;
                            }
                        } else {
                            org.apache.poi.hssf.b.CellRangeAddressBase rowRange = new org.apache.poi.hssf.b.CellRangeAddress(range);
                            rowRange.b = range.b + 1;
                            // the stored sort range may exclude a header column
                            if (ref.d(rowRange)) {
                                options.copyFrom(sortState);
                                rangeAugmented = true;
                            }
                        }
                    }

                }
            }
            SortDialog sortDialog = new SortDialog(this, activity, range,
                    tableView, options, rangeAugmented, filterSelectedColumn);
            DialogUtils.show(sortDialog);
        }
    }

    public final void sortRange(SortHelper.SortOptions options, final org.apache.poi.hssf.b.CellRangeAddress range, int column) {
        TableView tableView = getTableView();
        if (tableView == null)
            return;
        final org.apache.poi.hssf.usermodel.HSSFSheet sheet = tableView.getActiveSheet();
        if (sheet == null)
            return;
        final Sort2Command command = new Sort2Command(options, column);
        ExcelTask task = new ExcelTask() {
            @Override
            public void execute() throws IOException {
                getTableView().applySort(command, workbook, sheet, range);
            }
        };
        runWithProgress(task, R.string.sorting);
    }

    /**
     * Applies or removes an auto-filter on the active sheet. When removing, all four bounds stay 0
     * and are passed unchanged with remove set to true.
     */
    private void applyFilter(boolean remove) {
        TableView tableView = getTableView();
        if (tableView == null)
            return;
        org.apache.poi.hssf.usermodel.HSSFSheet originActiveSheet = tableView.getActiveSheet();
        if (originActiveSheet == null)
            return;
        org.apache.poi.hssf.usermodel.SheetProtection pr = originActiveSheet.B();
        // Sheets whose B() object is present but whose a flag is false are sent to the sheet
        // options instead of being filtered.
        if (pr != null && !pr.a) {
            showSheetOptionsFor(originActiveSheet);
            return;
        }
        int left = 0, top = 0, bottom = 0, right = 0;
        if (!remove) {
            Selection selection = tableView.getSelection();
            if (selection == null) {
                showStatusRes(R.string.ef_range_error);
                return;
            }
            top = selection.top; // row start
            left = selection.left; // col start
            right = selection.right; // col end
            bottom = selection.bottom; // row end
            if (top < 0)
                top = 0;
            // A single-row or whole-column selection is extended to the view's row count. Worked
            // example: top 5 with bottom 5 gives bottom = getRowsCount().
            if (bottom < 0 || selection.isEntireColumns())
                bottom = tableView.getRowsCount();
            if (top == bottom)
                bottom = tableView.getRowsCount();
            // Worked example: top 0 with bottom 250000 is capped to bottom 100000.
            if (bottom - top > 100000) // at most 100000 rows
                bottom = top + 100000;
            if (left < 0)
                left = 0;
            if (right < 0)
                right = left + 255;
            if (right - left > 255)
                right = 256 - left;
            // Stops with the range error when clamping leaves no rows, for example when the row
            // count is not greater than top.
            if (top >= bottom) {
                showStatusRes(R.string.ef_range_error);
                return;
            }
        }
        SetFilterCommand command = new SetFilterCommand();

        // The bounds are copied into final locals so that the anonymous task can capture them.
        final int filterLeft = left;
        final int filterTop = top;
        final int filterRight = right;
        final int filterBottom = bottom;
        final boolean filterRemove = remove;
        final SetFilterCommand filterCommand = command;
        final org.apache.poi.hssf.usermodel.HSSFSheet sheet = originActiveSheet;

        ExcelTask task = new ExcelTask() {
            @Override
            public void execute() throws IOException {
                getTableView().applyFilter(filterCommand, workbook,
                        sheet, filterLeft, filterTop, filterRight, filterBottom, filterRemove);
            }
        };
        runWithProgress(task, R.string.filter);

    }

    /**
     * Applies the entries in list as a column filter over the given bounds, as a background task,
     * after the same sheet check used by applyFilter.
     */
    public final void applyColumnFilter(final int left, final int right, final int bottom,
            final ArrayList<org.apache.poi.hssf.usermodel.AutoFilter.ColumnFilter> list) {
        TableView tableView = getTableView();
        if (tableView == null)
            return;
        final org.apache.poi.hssf.usermodel.HSSFSheet originActiveSheet = tableView.getActiveSheet();
        if (originActiveSheet == null)
            return;
        org.apache.poi.hssf.usermodel.SheetProtection pr = originActiveSheet.B();
        if (pr != null && !pr.a) {
            showSheetOptionsFor(originActiveSheet);
            return;
        }
        final SetColumnFilterCommand command = new SetColumnFilterCommand();
        ExcelTask task = new ExcelTask() {
            @Override
            public void execute() throws IOException {
                getTableView().applyColumnFilter(command,
                        workbook, originActiveSheet, list, left, right, bottom);
            }
        };
        runWithProgress(task, R.string.filter);
    }

    public final void hideKeyboard() {
        try {
            // Uses the content view's window token. Any throwable is swallowed, so a missing view
            // simply leaves the keyboard as it is.
            inputMethodManager.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
        } catch (Throwable ignored) {
        }
    }

    public void onCancelCSVSettings() {
        activity.finish();
    }

    public final void setCellTextValue(String key, String text, org.apache.poi.hssf.usermodel.HSSFCell cell) {
        try {
            TableView tableView = getTableView();
            if (tableView == null)
                return;
            tableView.setCellText(activity, text);
        } catch (Throwable e) {
            ErrorReporter.report(activity, e, null);
        }
    }

    /**
     * Opens CellEditDialog for the active cell and selection, unless a sheet-level check through
     * B() redirects the call first.
     */
    private void openCellMenu() {
        try {
            TableView tableView = getTableView();
            if (tableView == null)
                return;
            org.apache.poi.hssf.usermodel.HSSFCell firstCell = tableView.getActiveCell();
            Selection selection = tableView.getSelection();
            if (selection == null)
                return;
            org.apache.poi.hssf.usermodel.HSSFSheet originActiveSheet = getActiveSheet();
            org.apache.poi.hssf.usermodel.SheetProtection pr = originActiveSheet != null ? originActiveSheet
                    .B() : null;
            if (pr != null) {
                if (pr.z()) {
                    showSheetOptionsFor(originActiveSheet);
                    return;
                } else if (pr.a(originActiveSheet, selection)) {
                    postSheetSelectionAction(originActiveSheet, selection);
                    return;
                }
            }
            CellEditDialog mgc = new CellEditDialog(originActiveSheet, this, activity, firstCell, selection);
            DialogUtils.show(mgc);
        } catch (Throwable e) {
            ErrorReporter.report(activity, e, null);
        }

    }

    /**
     * Opens the input bar at the selection's top-left cell. When the current sheet's B() object
     * has E() set, the sheet menu is shown instead.
     */
    public final void showInputBar() {
        try {
            TableView tableView = getTableView();
            if (tableView == null)
                return;
            org.apache.poi.hssf.usermodel.HSSFCell firstCell = tableView.getActiveCell();
            Selection selection = tableView.getSelection();
            if (selection == null)
                return;
            int left, top;
            org.apache.poi.hssf.usermodel.SheetProtection pr;
            top = selection.top;
            left = selection.left;
            org.apache.poi.hssf.usermodel.HSSFSheet sheet;
            int currentSheet = getActiveSheetIndex();
            if (workbook == null || (sheet = workbook.f(currentSheet)) == null) {
                pr = null;
            } else {
                pr = sheet.B();
            }
            if (pr != null && pr.E()) {
                showSheetOptions(currentSheet);
                return;
            }
            String text = InputText.getInitialText(null);
            InputBarDialog mgc = new InputBarDialog(this, activity, firstCell, top, left,
                    text);
            DialogUtils.show(mgc);
        } catch (Throwable e) {
            ErrorReporter.report(activity, e, null);
        }
    }

    /**
     * Moves the view to the top-left cell of the current selection.
     */
    private void moveToSelectionStart() {
        try {
            TableView tableView = getTableView();
            if (tableView == null)
                return;
            Selection selection = tableView.getSelection();
            if (selection == null)
                return;
            int row = selection.top;
            int col = selection.left;
            getTableView().moveToCell(row, col);
        } catch (Throwable e) {
            ErrorReporter.report(activity, e, null);
        }
    }

    public final void setRangeValue(String key, int r1, int c1, String text) {
        TableView tableView = getTableView();
        if (tableView == null)
            return;
        tableView.addNamedItem(key, r1, c1, text);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // On one manufacturer's devices, the view regains focus when a hardware keyboard is
            // reported as shown and the stored keyboard state differs. The new state is then
            // stored for the next change.
            if ("Sony Ericsson".equals(android.os.Build.MANUFACTURER)) {
                if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
                    if (this.pendingSheetIndex != newConfig.hardKeyboardHidden) {
                        getContentView().requestFocus();
                    }
                }
                this.pendingSheetIndex = newConfig.hardKeyboardHidden;
            }
            TableView tableView = getTableView();
            if (tableView != null) {
                tableView.invalidateLayout();
                if (tableView.hasFocus())
                    onTableFocused();
            }
            // The open cell popup is closed and its listener detached, so no callback reaches this
            // viewer after the layout has changed.
            if (cellMenu != null) {
                cellMenu.dismissPopup(true);
                cellMenu.listener = null;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Posts to the UI thread a re-layout of the inline editor, but only while it is visible. Focus
     * is restored afterwards, and all text is selected when the edited cell changed, for example
     * from row 3 to row 4.
     */
    public final void refreshInlineText() {
        runOnUi(new Runnable() {
            @Override
            public void run() {

                try {
                    InlineCellText inline = getInlineCellText();
                    if (inline.getVisibility() == View.VISIBLE) {
                        boolean hasFocus = inline.isFocused();
                        // The pending cell is read before refreshInlineLayout, because that call
                        // may move it.
                        int oldRow = pendingRow;
                        int oldCol = pendingColumn;
                        refreshInlineLayout();
                        inline.invalidate();
                        if (hasFocus)
                            inline.requestFocus();
                        boolean cellChanged = oldRow != pendingRow
                                || oldCol != pendingColumn;
                        if (cellChanged)
                            inline.selectAll();
                    }

                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Rebuilds the sheet tabs from the workbook while keeping the user's scroll position. Without
     * a workbook it does nothing.
     */
    private void refreshSheetTabs() {
        if (workbook == null)
            return;
        int count = workbook.j();
        int offset = sheetTab.scrollOffset;
        // The cached drag bitmap is dropped before the rebuild, and a garbage collection is
        // requested.
        if (sheetTab.dragCache != null) {
            sheetTab.dragCache.bitmap = null;
            System.gc();
        }
        sheetTab.pressedTab = -1;
        sheetTab.tabs.clear();
        sheetTab.updateTabs();
        sheetTab.invalidate();
        for (int i = 0; i < count; i++) {
            String name = workbook.c(i);
            boolean visible = workbook.d(i);
            // A tab is shown as visible when either d(i) or e(i) is true for that sheet.
            visible = visible || workbook.e(i);
            sheetTab.pressedTab = -1;
            sheetTab.tabs.add(new SheetTab.Tab(name.toUpperCase(), i, visible));
            sheetTab.invalidate();
        }
        selectTab(getActiveSheetIndex());
        // The scroll offset saved at the start is restored after selectSheetTab, which may
        // otherwise have scrolled the tabs.
        sheetTab.scrollTo(offset, 0);
        if (secondaryLayout != null)
            secondaryLayout.setVisibility(View.VISIBLE);

    }

    @Override
    protected final void chooseSaveType(final String path) {
        if (".csv".equalsIgnoreCase(path)
                && !FeaturesCheck.run(activity, FeaturesCheck.SAVE_AS_CSV, false)) {
            onFinishSaving();
            StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE,
                    "confirm_save_as_type", "SAVE_AS_CSV");
        } else if (".csv".equalsIgnoreCase(path)) {
            // a CSV is written with the separator and the encoding asked for first; the type is
            // compared with the document's own as it is now, before the document takes the chosen
            // file's name (while the dialog shows)
            final String extension = documentInfo._extension;
            CsvSettingsDialog.show(activity, new CsvSettingsDialog.Listener() {
                @Override
                public void onDismissCSVSettings(Uri uri) {
                    confirmSaveType(path, extension);
                }
            }, null);
        } else {
            confirmSaveType(path, documentInfo._extension);
        }
    }

    private void confirmSaveType(String path, String extension) {
        if (extension != null && !path.equalsIgnoreCase(extension)) {
            pendingPath = path;
            activity.showDialog(2);
        } else {
            saveToFile(path);
        }
    }

    @Override
    protected final void openUri(Uri uri, boolean adding) {
        if (uri.getLastPathSegment().toLowerCase().endsWith(".csv"))
            openUri(uri);
        else
            openUri(uri);
    }

    @Override
    protected final void exportFile(File file, String pdfSheets,
                                    String bookOrSelection) {
        synchronized (lock) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (dialog == null) {
                        dialog = new BusyDialog(activity);
                        dialog.setCancelable(false);
                        DialogUtils.show(dialog);
                        setExporting(true);
                        setExportProgress(0);
                        onExportStarted();
                    }
                }
            });
            SheetExporter.export(this, file, pdfSheets, bookOrSelection);
        }
    }

    @Override
    protected final void reloadFile(File path) {
        try {
            org.apache.poi.hssf.usermodel.HSSFWorkbook book = this.workbook;
            book.y = false;
            if (book.o != null && book.w) {
                book.q_3.setLength(0L);
                book.q_3.seek(0L);
                book.r = 0;
                book.n_3.clear();
                book.e();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Afterwards, the password is read back from the workbook and the display is rebuilt on
        // the UI thread.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                password = workbook != null ? workbook.x : null;
                refreshTableView();
                updateLayout();
            }
        });
    }

    @Override
    protected final int getFileTypesResId() {
        return R.array.excel_save_file_types_new_templates;
    }

    @Override
    protected final String[] getFileExtensions() {
        return sheetNames2;
    }

    @Override
    protected final void onFinishSaving() {
        super.onFinishSaving();
        AppContext.handler
                .post(new Runnable() {
                    @Override
                    public void run() {
                        refreshTableView();
                    }
                });
    }

    @Override
    public final void setCurrentSheet(int pos) {
        this.activeSheetIndex = pos;
        if (!ready) {
            updateSheetState();
            postUpdateLayout();
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                saveThumbnail();
                updateSheetState();
                postUpdateLayout();
            }
        });
    }

  // Carries the sheet model and range that were current when the prompt was built, so the dialog
  // opens on the same range even if the selection changes later.
  private final class DataValidationClickListener implements DialogInterface.OnClickListener
  {
    private org.apache.poi.hssf.usermodel.DataValidations.DataValidation sheetModel;
    private org.apache.poi.hssf.b.CellRangeAddress range;

    public DataValidationClickListener(org.apache.poi.hssf.usermodel.DataValidations.DataValidation sheetModel, org.apache.poi.hssf.b.CellRangeAddress range)
    {
      this.sheetModel = sheetModel;
      this.range = range;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
      switch ( which )
      {
        // The positive button opens the validation dialog on the active sheet with the stored
        // range; the neutral button widens the selection to cover merged cells; any other button
        // does nothing.
        case DialogInterface.BUTTON_POSITIVE:
        {
          org.apache.poi.hssf.usermodel.HSSFSheet sheet = getActiveSheet();
          DataValidationCallback callback = new DataValidationCallback();
          DataValidationDialog dlg = new DataValidationDialog( ExcelViewer.this, sheet, range, sheetModel, callback );
          DialogUtils.show(dlg);
          break;
        }
        case DialogInterface.BUTTON_NEUTRAL:
        {
          expandSelectionToMerged();
          break;
        }
        default: break;
      }
    }
  }

  // Runs loadRange for the given model on its own thread, off the UI thread.
  private final class XlsxOpenThread extends Thread
  {
    private RangeModel rangeModel = null;

    public XlsxOpenThread(RangeModel rangeModel) { this.rangeModel = rangeModel; }
    @Override
    public final void run() { loadRange(rangeModel); }
  }

  public final void onFailure(Throwable error)
  {
    reportError(error);
  }

  public final void reportException(Throwable exception)
  {
    try { ErrorReporter.report(activity, exception, null); }
    catch (Throwable ignore) { }
  }

  public final void scheduleSheetTabsRefresh() { runOnUi( new Runnable() { @Override public final void run() { refreshSheetTabs(); } } ); }

  public final void selectTab(int index) { sheetTab.setActiveTab(index); }

  @Override
  public final void onTabSelected(final int index)
  {
    // Negative indices are ignored. Without inline editing, the current edit is committed before
    // any sheet switch.
    if ( index < 0 ) return;

    if ( ! isInlineEditing() )
    {
      commitEditor(true, false);
    }

    // Only a different index switches sheets. The same index switches again only while the chart
    // view is showing, so reselecting the active tab from a chart still goes through
    // switchToSheet.
    if (getActiveSheetIndex() != index)
    {
      selectSheet(index);
      return;
    }
    else
    {
      ChartView chartView = (ChartView)rootView.findViewById(R.id.excel_chartview);
      if (chartView != null && chartView.isShown()) { selectSheet(index); }
    }
  }

  public final SheetTab getSheetTabBar() { return (SheetTab) secondaryLayout.findViewById( R.id.excel_tabs); }

  @Override
  public void onFocusChange(View view, boolean hasFocus)
  {
    // Only focus gains are handled; the focus tracker hears about every gained view before any
    // other step.
    if ( ! hasFocus ) return;


    TableView tableView = getTableView();
    CellEditText formulaEdit = getCellText();
    InlineCellText inlineText = getInlineCellText();
    boolean handled;
    // handled becomes true only when focus reaches the formula bar or inline editor and the active
    // sheet's B() object returns true from a for the current selection; in that case editing is
    // not started below.
    if ( view != tableView && view != formulaEdit && view != inlineText )
    {
      handled = false;
    }
    else
    {
      if ( view == tableView )
      {
        // Focus returning to the grid commits a visible inline edit, unless the table is picking a
        // range for a formula.
        if ( ! tableView.isTouchSelectionActive() && inlineText.getVisibility() == View.VISIBLE ) commitEditor(true, false);
        if ( pendingSelection != null && ! tableView.isTouchSelectionActive() )
        {
          pendingSelection = null;
          refreshMenus();
        }
        handled = false;
      }
      else
      {
        // Focus on the formula bar or inline editor ends range-selection mode on the table and in
        // the viewer before the sheet is checked.
        tableView.setSelectionMode(false);
        cancelSelectionMode();
        final int activeSheetIndex = getActiveSheetIndex();
        org.apache.poi.hssf.usermodel.HSSFSheet sheet;
        org.apache.poi.hssf.usermodel.SheetProtection sheetRules;
        // With no workbook, or no sheet at the active index, both stay null and handled ends up
        // false.
        if ( workbook != null )
        {
          sheet = workbook.f(activeSheetIndex);
          if ( sheet != null ) sheetRules = sheet.B();
          else sheetRules = null;
        }
        else
        {
          sheet = null;
          sheetRules = null;
        }

        if ( sheetRules != null )
        {
          Selection selection = tableView.getSelection();
          handled = sheetRules.a(sheet, selection);
          if ( handled )
          {
            try
            {
              // The selection is copied and the sheet index captured now, so the check posted to
              // the main thread sees the values from this focus change, not later ones.
              final org.apache.poi.hssf.b.CellRangeAddress range = selection != null ? new org.apache.poi.hssf.b.CellRangeAddress(selection) : null;
              AppContext.handler.post(new Runnable()
              {
                @Override
                public final void run() { showCellOptionsDialog(activeSheetIndex, range); }
              });
            }
            catch (Throwable ignore) {}
          }
        }
        else
        {
          handled = false;
        }

        getTwoRowMenu().update();
      }

      // While a text box is being edited, its visible editor takes focus back so that typing keeps
      // going to the shape's text.
      if ( tableView.isTextBoxEditing() )
      {
        TextBoxEditText textBox = getTextBox();
        if ( textBox != null && textBox.getVisibility() == View.VISIBLE )
        {
          textBox.requestFocus();
          getTwoRowMenu().update();
        }
      }
    }

    if ( view == formulaEdit )
    {
      formulaEdit.setSingleLine(true);
      // The formula bar starts editing only when the focus was not handled above and editOnFocus
      // is set; the inline editor is shown too unless readOnly is set.
      if ( ! handled && editOnFocus )
      {
        if ( ! readOnly ) showInlineCellText();
        startEditing();
      }
      tableView.setEditMode(false);
    }
    else if ( view == inlineText )
    {
      if ( ! handled ) startEditing();
      onInlineCellTextFocused();
    }
    else
    {
      // Focus landing on any other view counts as leaving the editors.
      onEditorFocusLost();
    }

    if ( toolbarHelper != null && toolbarHelper.isVisible() )
    {
      ExcelFilterPanel popup = toolbarHelper;
      // Focus moving to one of the filter popup's own views keeps it open
      boolean insidePopup = view != null && ( view == popup.getMainList() || view == popup.getCheckList()
          || view == popup.getCustomList() || view == popup.getOkButton() || view == popup.getCancelButton() );
      // Any other focused view closes the filter popup; the autocomplete and cell popups below
      // close on every focus gain.
      if ( ! insidePopup ) popup.hide();
    }


    hideCellPopupIfShown();

    readOnly = false;
  }

  // Without action-mode support, fullscreen is a pair of window flags: one is set and the opposing
  // one cleared so they never both apply, and the layout is asked to measure again for the new
  // window size. With support, only a live action mode is refreshed.
  private void applyFullscreen()
  {
    if ( ! VersionCompatibilityUtils.getInstance().supportsActionMode() )
    {
      if (fullScreen) { activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); }
      else { activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); }

      getExcelLayout().requestLayout();
      return;
    }

    if (actionMode != null) VersionCompatibilityUtils.getInstance().updateActionMode(actionMode);
  }

  public final void onDialogRequested()
  {
    dismissPopupIfOpen();
    applyFullscreen();
    // Popups are dismissed and fullscreen re-applied before the activity's dialog opens.
    activity.showDialog(3);
  }

  public final void onNextPressed()
  {
    // While editing a text box, Next moves the cursor in the current vertical mode; when
    // moveCursor returns false because it cannot move further, text box editing ends instead.
    // Otherwise the cell selection moves.
    keyNavigationPending = false;
    if ( getTableView().isTextBoxEditing() )
    {
      TextBoxEditText textBox = getTextBox();
      if ( textBox != null )
      {
        moveForward = true;
        if ( ! textBox.moveCursor(moveVertical, moveForward) ) commitTextBox();
        return;
      }
    }
    selectNextCell();
  }

  public final void onPreviousPressed()
  {
    keyNavigationPending = false;
    if ( getTableView().isTextBoxEditing() )
    {
      TextBoxEditText textBox = getTextBox();
      if ( textBox != null )
      {
        moveForward = false;
        if ( ! textBox.moveCursor(moveVertical, moveForward) ) commitTextBox();
        return;
      }
    }
    selectPreviousCell();
  }

  /** The search bar's text: a new search from the selection. */
  @Override
  public final void onQueryChanged(String query)
  {
    startSearch(query);
  }

  @Override
  public final void onSearchClosed()
  {
    onActionModeDestroyed();
  }

  public final void onActionModeDestroyed()
  {
    dismissPopupIfOpen();
    // actionMode is cleared before applyFullscreen so it does not refresh a mode that has just
    // been destroyed; the tab bar is then rebuilt and laid out again.
    actionMode = null;
    applyFullscreen();
    SheetTab tab = getSheetTabBar();
    if ( tab != null )
    {
      tab.refreshTabs();
      tab.requestLayout();
      tab.postInvalidate();
    }
  }

  public final void onHighlightCleared()
  {
    TableView tableView = getTableView();
    // Clearing is skipped mid-scroll and when there is no highlight, which avoids needless
    // redraws.
    if ( tableView.isScrolling() ) return;

    if ( tableView.activeEditor != null )
    {
      tableView.setMultipleSelection(null);
      tableView.postInvalidate();
    }
  }

  @Override
  public final void onReferenceSelected(String reference)
  {
    if ( reference == null ) return;

    if ( tableHelper != null )
    {
      try
      {
        // With useSelection set, the incoming text is ignored and the reference is rebuilt from
        // the table's current selection as the table writes it (getSelectionRangeAsText). Any
        // missing piece returns without change, and errors are swallowed.
        if ( tableHelper.useSelection )
        {
          if ( workbook == null ) return;
          TableView tableView = getTableView();
          if ( tableView == null ) return;
          Selection selection = tableView.getSelection();
          if ( selection == null ) return;
          String text = tableView.getSelectionRangeAsText();
          tableHelper.setReference(text);
          return;
        }
        tableHelper.setReference(reference);
      }
      catch (Throwable ignore) {}
      return;
    }

    if ( isInlineEditing() )
    {
      // While editing inline, a reference to exactly one merged area is shortened before it is
      // inserted; when shortening fails, the original text is kept.
      String collapsed = collapseMergedReference(reference);
      if ( collapsed != null ) reference = collapsed;
    }

    CellEditText formulaEdit = getFocusedInput();
    // updatingFormulaText is true only while the reference is inserted and the cursor is moved to
    // the end of the selection, so listeners can tell these edits apart from typing.
    updatingFormulaText = true;
    formulaEdit.insertReference(reference);
    formulaEdit.setRangeSetAndSelectedByTable(true);
    formulaEdit.setSelection(formulaEdit.getSelectionEnd());
    updatingFormulaText = false;
    if ( ! isInlineEditing() ) return;

    // The highlighter refresh is posted rather than run directly, so it sees the formula text
    // after this call returns.
    runOnUi( new Runnable() { @Override public final void run() { chartEditor.redraw(); } } );
  }

  /* A reference that covers exactly one merged region is reduced to its top-left cell */
  private String collapseMergedReference(String reference)
  {
    // Returns null for a null reference, for an unparseable or invalid one, for any error, or when
    // no region matches; a null result means the caller keeps its text.
    if ( reference == null ) return null;

    if ( workbook != null && getTableView() != null )
    {
      try
      {
        Selection selection = Selection.Parser.parse(reference, workbook);
        if ( selection == null || selection.isInvalid() ) return null;

        org.apache.poi.hssf.usermodel.HSSFCell cell = getTableView().getCellAt(selection.top, selection.left);
        org.apache.poi.hssf.b.CellRangeAddressBase region;
        if ( cell != null ) region = cell.b();
        else region = null;

        // A match needs the region reported by the top-left cell to have its four fields equal to
        // the selection's top, bottom, left and right; bottom and right are then set to top and
        // left, leaving a one-cell selection.
        if ( region != null && region.a == selection.top && region.c == selection.bottom && region.b == selection.left
            && region.d == selection.right )
        {
          selection.bottom = selection.top;
          selection.right = selection.left;
          return selection.toString();
        }
      }
      catch (Throwable ignore) {}
      return null;
    }
    return null;
  }

  public final void flushPendingUpdate()
  {
    // The flag is cleared only after performPendingUpdate returns, so an update that throws stays
    // pending for the next flush.
    if ( updatePending )
    {
      performPendingUpdate();
      updatePending = false;
    }
  }

  public final void onPendingFlagChanged(boolean _pendingFlag)
  {
    pendingFlag = _pendingFlag;
    refreshLayout();
  }

  public final void refreshLayout()
  {
    // updateLayout runs only while the loading flag is set; at other times the call does nothing.
    if ( ! loading ) return;
    updateLayout();
  }

  private void applyHorizontalAlign(short align)
  {
    TableView tableView = getTableView();
    // For a text box, the alignment is recorded as an undoable command; otherwise it is set on the
    // selected cells.
    if ( tableView.isTextBoxEditing() )
    {
      TextBoxEditManager editManager = tableView.getTextBoxEditManager();
      if ( editManager == null ) return;

      try
      {
        ExcelViewer viewer = editManager.getViewer();
        if ( viewer == null ) return;

        TextBoxEditText edit = viewer.getTextBox();
        if ( edit == null ) return;

        TableView table = viewer.getTableView();
        if ( table == null ) return;

        if ( editManager.textBox == null ) return;

        int selectionStart;
        int selectionEnd;
        selectionStart = edit.getSelectionStart();
        // A negative selection bound means the editor has no cursor, so nothing is changed.
        if ( selectionStart < 0 ) return;

        selectionEnd = edit.getSelectionEnd();
        if ( selectionEnd < 0 ) return;

        int start = selectionStart, end = selectionEnd, swap;
        // Bounds are put in order, so a backward selection from 7 to 3 becomes start 3 and end 7.
        if (start > end) { swap = start; start = end; end = swap; }

        // Uncommitted typing is committed and the text box text is refreshed before the snapshot,
        // so the after state includes it.
        if (editManager.modified) { editManager.commitChanges(); }

        Editable text = edit.getText();
        editManager.textBox.updateText(text);
        FormattedText formattedText = editManager.textBox.formattedText;
        if ( editManager.original == null ) return;

        if ( formattedText == null ) return;
        FormattedText before = new FormattedText();
        // before is copied from original and after from the re-aligned text, so the command holds
        // two separate snapshots for undo and redo.
        before.copyFrom(editManager.original);

        formattedText.setAlignment(align, start, end);
        FormattedText after = new FormattedText();
        after.copyFrom(formattedText);

        int index = table.getActiveSheetIdx();
        EditTextBoxCommand command = new EditTextBoxCommand();
        command.init(viewer, index, editManager.shapeIndex, before, after, start, end);
        table.executeEditTextBox(command);

        // original is moved to the new state so the next command's before snapshot matches what is
        // shown now.
        editManager.original.copyFrom(after);
        editManager.select( start, end, true );
        editManager.textBox.invalidateLayout();
      } catch (Throwable ignore) {}
    }
    else
    {
      tableView.setCellAlignment(align);
      refreshLayout();
    }
  }

  private void applyVerticalAlign(short align)
  {
    TableView view = getTableView();
    if ( view == null ) return;

    if ( view.isTextBoxEditing() )
    {
      view.setTextBoxVAlign(align);
      refreshLayout();
    }
    else
    {
      view.setCellVerticalAlignment(align);
      refreshLayout();
    }
  }

  private void applyFontColor(int color)
  {
    // fontColor is stored before any check, so it keeps the last picked colour even when no table
    // exists.
    fontColor = color;
    try
    {
      TableView tableView = getTableView();
      if ( tableView == null ) return;

      if ( tableView.isTextBoxEditing() )
      {
        tableView.setTextBoxColor(color);
        refreshLayout();
      }
      else
      {
        tableView.setCellColor(color);
        refreshLayout();
      }
    }
    catch (Throwable ignore) { }
  }

  public final void onColorPicked(int color)
  {
    // Clears the pending-colour flag, then applies the colour to the edited text box or to the
    // selected cells.
    pendingColor = false;
    applyFontColor(color);
    System.gc();
  }

  public final void onColorCleared()
  {
    TableView tableView = getTableView();
    if ( tableView == null ) return;
    // A text box gets colour 0, while cells have their colour cleared through a separate call.
    if ( tableView.isTextBoxEditing() ) tableView.setTextBoxColor(0);
    else tableView.clearCellColor();
  }

  public final boolean isToolbarShown()
  {
    // Returns false when the tab bar or the ad container is GONE. A missing view or an exception
    // leaves the answer true.
    try
    {
      SheetTab tabBar = getSheetTabBar();
      if ( tabBar != null )
      {
        if ( tabBar.getVisibility() == View.GONE ) return false;
      }
      ViewGroup container = getAdContainer();
      if ( container != null )
      {
        if ( container.getVisibility() == View.GONE ) return false;
      }
    } catch (Throwable ignore) {}
    return true;
  }

  public final int measureToolbarHeight()
  {
    int toolbarHeight = 0;
    try
    {
      SheetTab tabBar = getSheetTabBar();
      if ( tabBar != null ) toolbarHeight += tabBar.getHeight();
      ViewGroup container = getAdContainer();
      if ( container != null ) toolbarHeight += container.getHeight();
      ToolbarHost host = getToolbarHost();
      if ( host != null ) toolbarHeight += ((View) host).getHeight();
    } catch (Throwable ignore) {}

    // pendingToolbarId keeps the largest total seen and never shrinks. For example, tabs of 40, a
    // container of 50 and a toolbar of 60 give 150, but if 200 was stored earlier, 200 is
    // returned.
    if ( pendingToolbarId < toolbarHeight ) pendingToolbarId = toolbarHeight;

    return pendingToolbarId;
  }

  public final void cancelDelayedTask()
  {
    // A cancelled java.util.Timer cannot take new tasks, so it is purged, dropped and replaced by
    // a new Timer on the next schedule.
    if (refreshTimer != null)
    {
      refreshTimer.cancel();
      refreshTimer.purge();
      refreshTimer = null;
    }
  }

  public final void scheduleDelayedTask(boolean keepRefresh)
  {
    // Cancelling first leaves only one paint task pending; repeated calls within 100 ms push the
    // paint back.
    cancelDelayedTask();
    refreshTimer = new Timer();
    refreshTimer.schedule( new PaintTimerTask(keepRefresh), 100L );
  }

  public final void ensureInputVisible()
  {
    try
    {
      boolean keyboardShown = false;

      RelativeLayout rootLayout = getExcelLayout();
      // displayMetrics is only checked for null here; the screen height comes from fresh metrics
      // of the default display.
      if (rootLayout != null && displayMetrics != null)
      {
        int layoutHeight = rootLayout.getHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        /* The layout shrinks below half the screen while the soft keyboard is up */
        if (layoutHeight < (metrics.heightPixels * 50) / 100) keyboardShown = true;
      }

      if ( ! keyboardShown ) { VersionCompatibilityUtils.getInstance().onKeyboardHidden(); }

      // The inline editor is shown, focused and confirmed with haptic feedback only when the text
      // box editor is hidden, so an active text box edit is not taken over.
      if ( getTextBox().getVisibility() != View.VISIBLE )
      {
        showInlineCellText();
        getInlineCellText().requestFocus();
        getInlineCellText().performHapticFeedback(0);
        onInlineCellTextShown();
      }
    }
    catch ( Throwable ignore ) {}
  }

  protected final void cancelSecondaryTimer()
  {
    if (hideTimer != null)
    {
      hideTimer.cancel();
      hideTimer.purge();
      hideTimer = null;
    }
  }

  public final void scheduleSecondaryTimer()
  {
    // Both timers are cancelled, so a pending paint does not run after the new 100 ms task is
    // scheduled.
    cancelDelayedTask();
    cancelSecondaryTimer();
    hideTimer = new Timer();
    hideTimer.schedule( new NewSheetTimerTask(), 100L );
  }

  private void positionInlineCellText(int left, int top, int minHeight, int minWidth)
  {
    InlineCellText inlineText = getInlineCellText();
    ViewGroup.LayoutParams layoutParams = inlineText.getLayoutParams();
    // Negative margins are clamped to 0, which keeps the editor inside its parent.
    if ( left < 0 ) left = 0;
    if ( top < 0 ) top = 0;

    inlineText.autoSize = false;
    inlineText.setMinHeight(minHeight);
    inlineText.setMinWidth(minWidth);
    inlineText.autoSize = false;

    // Without FrameLayout params, only the minimum sizes change and the position is left as is.
    if ( ! (layoutParams instanceof FrameLayout.LayoutParams) ) return;

    // Plain FrameLayout params are converted once and set back on the view, which itself triggers
    // a layout; params that are already converted are changed in place and need the explicit
    // requestLayout below.
    if ( ! (layoutParams instanceof com.dalnevia.office.excel.ui.OffsetLayoutParams) )
    {
      com.dalnevia.office.excel.ui.OffsetLayoutParams params = com.dalnevia.office.excel.ui.OffsetLayoutParams.from((FrameLayout.LayoutParams) layoutParams);
      params.setMargins(left, top, 0, 0);
      inlineText.setLayoutParams(params);
      return;
    }

    ((com.dalnevia.office.excel.ui.OffsetLayoutParams) layoutParams).setMargins(left, top, 0, 0);
    inlineText.requestLayout();
  }

  private void undo()
  {
    try
    {
      TableView tableView = getTableView();
      if ( tableView == null ) return;

      // Uncommitted text box typing is committed first, so it becomes part of the history before
      // undo runs.
      if ( tableView.isTextBoxEditing() )
      {
        TextBoxEditManager editManager = tableView.getTextBoxEditManager();
        if ( editManager != null && editManager.isModified() ) editManager.commitChanges();
      }

      if ( workbook == null ) return;
      // Nothing happens unless canUndo on the workbook's n_3 returns true. After u runs, the sheet is
      // reloaded, the table takes focus unless a text box is being edited, and the selection is
      // redrawn. Errors go to ErrorReporter.
      if ( ! workbook.n_3.canUndo() ) return;

      workbook.u();
      tableView.refreshAll();
      if ( ! tableView.isTextBoxEditing() ) tableView.requestFocus();
      tableView.refreshSelection();
    }
    catch (Throwable error)
    {
      ErrorReporter.report(activity, error, null);
    }
  }

  private void redo()
  {
    try
    {
      if ( this.workbook == null ) return;
      // Proceeds only when canRedo on n_3 returns true, calls redo on it, and when the workbook's t flag is
      // false it lowers r by one and calls e; the sheet is then reloaded in the same way as undo.
      if ( ! this.workbook.n_3.canRedo() ) return;

      org.apache.poi.hssf.usermodel.HSSFWorkbook book = this.workbook;
      if ( book.n_3.canRedo() )
      {
        book.n_3.redo();
        if ( ! book.t )
        {
          book.r--;
          book.e();
        }
      }

      TableView tableView = getTableView();
      tableView.refreshAll();
      if ( ! tableView.isTextBoxEditing() ) tableView.requestFocus();
      tableView.refreshSelection();
    }
    catch (Throwable error)
    {
      ErrorReporter.report(activity, error, null);
    }
  }

  @Override
  public final void onHeightChanged(int height)
  {
    // The inline editor's minimum height follows the row, so the editor stays at least as tall as
    // the row it covers.
    getTableView().ensureRowHeight(height);
    getInlineCellText().setMinHeight(height);
  }
  boolean cellEditMode;

  private final class SheetItemClickListener2 implements AdapterView.OnItemClickListener
  {
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Only the first entry, position 0, passes true; any other position, e.g. 2, calls
        // toggleSpellCheck(false).
        boolean isFirst = position == 0;
        ExcelViewer.this.toggleSpellCheck(isFirst);
    }
  }

  // The table reports a position (row, column) to show, as a drawing moved there: the cell is
  // scrolled into view like a go-to; failures are ignored.
  @Override
  public final void onCellSelected(int row, int column)
  {
    try
    {
      TableView view = getTableView();
      if(view != null) view.ensureCellVisible(row, column);
    }
    catch(Throwable t) {}
  }

  /**
   * Passes the two values from ProtectWorkbookDialog to protectWorkbook unchanged, and does
   * nothing when there is no table view.
   */
  private final class ProtectWorkbookCallback implements com.dalnevia.office.excel.ui.ProtectWorkbookDialog.Listener
  {
    @Override
    public final void onProtectWorkbook(final int index1, final int index2)
    {
      try
      {
        TableView table = ExcelViewer.this.getTableView();
        if(table == null) return;
        table.protectWorkbook(index1, index2);
      }
      catch(Throwable t) {}
    }
  }

  // Scrolls the table to the cell chosen in the go-to dialog; nothing happens when the table view
  // is gone, and failures are ignored.
  private final class IndexOpsCallback implements com.dalnevia.office.excel.ui.GoToCellDialog.OnCellSelectedListener
  {
    @Override
    public final void onTableScrolled(int newRow, int newCol)
    {
      ExcelViewer viewer = ExcelViewer.this;
      try
      {
        TableView view = viewer.getTableView();
        if(view == null) return;
        view.ensureCellVisible(newRow, newCol);
      }
      catch(Throwable t) {}
    }
  }

  // ------------------------------------------------------------------
  // Filter and validation list popups
  // ------------------------------------------------------------------

  public final void showFilterPopup()
  {
    // All work happens on the UI thread. It returns early while the popup is already showing or
    // when there is no table view or selection, and it refuses to open on a protected sheet.
    this.runOnUi(new Runnable()
    {
      @Override
      public final void run()
      {
        ExcelViewer viewer = ExcelViewer.this;
        if(viewer.toolbarHelper == null) return;
        try
        {
          // The cell selector is dismissed first, even when the filter popup then turns out to be
          // open already.
          if(viewer.cellSelector != null) viewer.cellSelector.dismiss();
          if(viewer.toolbarHelper.isVisible()) return;
          TableView view = viewer.getTableView();
          if(view == null) return;
          Selection selection = view.getSelection();
          if(selection == null) return;
          int sheetIndex = viewer.getActiveSheetIndex();
          org.apache.poi.hssf.usermodel.SheetProtection protection = null;
          if(viewer.workbook != null)
          {
            org.apache.poi.hssf.usermodel.HSSFSheet sheet = viewer.workbook.f(sheetIndex);
            if(sheet != null) protection = sheet.B();
          }
          // Protection here covers the whole sheet, while the validation popup checks only the
          // selected range. With no workbook, protection stays null and the popup may open.
          if(protection != null && protection.D())
          {
            viewer.showSheetProtectedMessage(sheetIndex);
            return;
          }

          // Remember where the selected cell and the table are on screen
          ExcelFilterPanel panel = viewer.toolbarHelper;
          // The selected cell's rectangle is stored in the panel so the popup can be anchored to
          // it (boundTop/fallbackX/boundBottom/anchorY: the cell's left, right, top and bottom;
          // minX/maxX/minY/maxY: the table's visible bounds); for example, a column left of 120
          // and a width of 80 give left 120 and right 200.
          int selRow = selection.selRow;
          int selCol = selection.selCol;
          if(view != null)
          {
            try
            {
              int rowHeight = view.getRowHeight(selRow);
              int colWidth = view.getColumnWidth(selCol);
              panel.boundTop = view.computeColumnLeft(selCol);
              panel.fallbackX = colWidth + panel.boundTop;
              panel.boundBottom = view.computeRowTop(selRow);
              panel.anchorY = rowHeight + panel.boundBottom;
              // The bounds rectangle is filled first and its edges are then copied into separate
              // fields, so the panel holds both forms.
              view.getDrawingRect(panel.visibleRect);
              panel.minX = panel.visibleRect.left;
              panel.maxX = panel.visibleRect.right;
              panel.minY = panel.visibleRect.top;
              panel.maxY = panel.visibleRect.bottom;
            }
            catch(Throwable t) {}
          }

          // The filter is looked up at the table's filter row and column, not at the selection, so
          // the popup lists values for the column the filter belongs to.
          int filterCol = view.getFilterCol();
          int filterRow = view.getFilterRow();
          ExcelFilterPanel filterPanel = viewer.toolbarHelper;
          ExcelViewer owner = filterPanel.getViewer();
          if(owner != null)
          {
            TableView ownerView = owner.getTableView();
            if(ownerView != null)
            {
              // The sheet's filter is read through the table; the panel's filter actions use it.
              org.apache.poi.hssf.usermodel.AutoFilter autoFilter = ownerView.getSheetFilterManager();
              if(autoFilter != null)
              {
                filterPanel.autoFilter = autoFilter;
                  filterPanel.columnIndex = filterCol;
                  filterPanel.rowIndex = filterRow;
                  // If loadFilterValues returns false, the popup stays hidden and no message is shown.
                  if(filterPanel.loadFilterValues(filterCol, ownerView, autoFilter))
                  {
                    // Anchored at the left edge and bottom of the selected cell, so the list drops
                    // down below it.
                    filterPanel.setPosition(filterPanel.boundTop, filterPanel.anchorY);
                    LinearLayout layout = filterPanel.getFilterLayout();
                    // The show steps run only when the layout is not already VISIBLE (0), so a
                    // repeated request does not replay the animation.
                    if(layout.getVisibility() != 0)
                    {
                      ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
                      if(layoutParams != null)
                      {
                        // -2 is WRAP_CONTENT, so the popup sizes itself to the freshly loaded list
                        // on every opening.
                        layoutParams.height = -2;
                        layoutParams.width = -2;
                      }
                      // The buttons become INVISIBLE (4) and keep their space, while the
                      // custom-filter and check lists become GONE (8), so each opening starts on
                      // the plain value list.
                      filterPanel.getButtonLayout().setVisibility(4);
                      filterPanel.getMainList().setVisibility(0);
                      filterPanel.getCustomList().setVisibility(8);
                      filterPanel.getCheckList().setVisibility(8);
                      layout.requestLayout();
                      layout.setVisibility(0);
                      filterPanel.getMainList().requestFocus();
                      if(filterPanel.expandAnimation != null)
                        layout.startAnimation(filterPanel.expandAnimation);
                      layout.performHapticFeedback(0);
                    }
                  }
              }
            }
          }
        }
        catch(Throwable t) {}
      }
    });
  }

  // Does nothing when there is no filter panel; failures while hiding are ignored.
  public final void hideFilterPopup()
  {
    if(this.toolbarHelper == null) return;
    try
    {
      this.toolbarHelper.hide();
    }
    catch(Throwable t) {}
  }

  // Opens the data-validation drop-down for the selected cell on the UI thread, after the same
  // early exits as the filter popup.
  public final void showValidationPopup()
  {
    this.runOnUi(new Runnable()
    {
      @Override
      public final void run()
      {
        ExcelViewer viewer = ExcelViewer.this;
        if(viewer.cellEditor == null) return;
        try
        {
          if(viewer.cellSelector != null) viewer.cellSelector.dismiss();
          if(viewer.cellEditor.isShowing()) return;
          TableView view = viewer.getTableView();
          if(view == null) return;
          Selection selection = view.getSelection();
          if(selection == null) return;
          int sheetIndex = viewer.getActiveSheetIndex();
          org.apache.poi.hssf.usermodel.HSSFSheet sheet;
          org.apache.poi.hssf.usermodel.SheetProtection protection;
          if(viewer.workbook != null)
          {
            sheet = viewer.workbook.f(sheetIndex);
            if(sheet != null)
              protection = sheet.B();
            else
              protection = null;
          }
          else
          {
            sheet = null;
            protection = null;
          }
          // Protection is tested against both the sheet and the selection, so only a protected
          // range blocks this list; the message receives the sheet index and the selection.
          if(protection != null && protection.a(sheet, selection))
          {
            viewer.showRangeProtectedMessage(sheetIndex, selection);
            return;
          }

          // Remember where the selected cell and the table are on screen
          FormatPanel panel = viewer.cellEditor;
          int selRow = selection.selRow;
          int selCol = selection.selCol;
          if(view != null)
          {
            try
            {
              int rowHeight = view.getRowHeight(selRow);
              int colWidth = view.getColumnWidth(selCol);
              panel.cellLeft = view.computeColumnLeft(selCol);
              panel.cellRight = colWidth + panel.cellLeft;
              panel.cellTop = view.computeRowTop(selRow);
              panel.cellBottom = rowHeight + panel.cellTop;
              view.getDrawingRect(panel.visibleBounds);
              panel.viewLeft = panel.visibleBounds.left;
              panel.viewRight = panel.visibleBounds.right;
              panel.viewTop = panel.visibleBounds.top;
              panel.viewBottom = panel.visibleBounds.bottom;
              // Row and column are stored because the list source below is built from them; if
              // measuring throws, they keep their earlier values.
              panel.row = selRow;
              panel.col = selCol;
            }
            catch(Throwable t) {}
          }

          // A table's total row maps to 1 and selects an editable list source, and otherwise 0
          // selects a drop-down source; for example, isSelectedCellInTable() true gives EditListSource.
          int listMode = view.isSelectedCellInTable() ? 1 : 0;
          FormatPanel listPanel = viewer.cellEditor;
          // Cleared before the switch, so a constructor that throws cannot leave the previous
          // cell's source in place.
          listPanel.listSource = null;
          switch(listMode)
          {
          case 0:
            listPanel.listSource = new FormatPanel.DropDownListSource(listPanel.getViewer(), listPanel.row, listPanel.col);
            break;
          case 1:
            listPanel.listSource = new FormatPanel.EditListSource(listPanel.getViewer(), listPanel.row, listPanel.col);
            break;
          default:
            break;
          }
          FormatPanel.ListSource source = listPanel.listSource;
          ExcelViewer owner = listPanel.getViewer();
          boolean shown = false;
          if(owner != null)
          {
            TableView ownerView = owner.getTableView();
            // Short-circuit evaluation means loadItems runs only when a source exists and reports
            // items.
            if(ownerView != null && source != null && source.hasItems() && listPanel.loadItems(ownerView, source))
            {
              listPanel.moveTo(listPanel.cellLeft, listPanel.cellBottom);
              LinearLayout layout = listPanel.getPopupLayout();
              if(layout.getVisibility() != 0)
              {
                ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
                if(layoutParams != null)
                {
                  layoutParams.height = -2;
                  layoutParams.width = -2;
                }
                listPanel.getListView().setVisibility(0);
                layout.requestLayout();
                layout.setVisibility(0);
                listPanel.getListView().requestFocus();
                if(listPanel.showAnimation != null)
                  layout.startAnimation(listPanel.showAnimation);
                layout.performHapticFeedback(0);
              }
              // Set even when the layout was already visible, so an open popup does not trigger
              // the no-list message.
              shown = true;
            }
          }
          // When no list could be loaded, the owning viewer reports that the cell has no
          // validation list.
          if(!shown)
          {
            ExcelViewer listOwner = listPanel.getViewer();
            if(listOwner != null)
              listOwner.showNoValidationList();
          }
        }
        catch(Throwable t) {}
      }
    });
  }

  // Counterpart of hideFilterPopup for the validation list; nothing happens while cellEditor is
  // null.
  private void hideValidationPopup()
  {
    if(this.cellEditor == null) return;
    try
    {
      this.cellEditor.hide();
    }
    catch(Throwable t) {}
  }

  // Hides the filter popup through runOnUi instead of directly in the caller.
  private void hideFilterPopupLater()
  {
    this.runOnUi(new Runnable()
    {
      @Override
      public final void run()
      {
        ExcelViewer.this.hideFilterPopup();
      }
    });
  }

  // ------------------------------------------------------------------
  // Delayed update
  // ------------------------------------------------------------------

  public final void postDelayedUpdate()
  {
    // The updater runnable is created once and reused. Each call posts it again 11 ms later
    // without removing earlier posts, so several quick calls run it several times. Without a
    // shared handler the request is dropped.
    Handler handler = AppContext.handler;
    if(handler == null) return;
    if(this.formatPainterHelper == null)
      this.formatPainterHelper = new CellSelectionUpdater();
    handler.postDelayed(this.formatPainterHelper, 11L);
  }

  // ------------------------------------------------------------------
  // TableView operations
  // ------------------------------------------------------------------

  public final boolean isTableActive()
  {
    // True only while the table view is editing a cell; a missing view counts as inactive.
    TableView view = this.getTableView();
    if(view == null) return false;
    else if(view.isEditing()) return true;
    return false;
  }

  // Layout is recomputed before invalidating so the redraw uses the new geometry, and a layout
  // update is then posted; any failure, such as a missing table view, is ignored.
  public final void refreshTable()
  {
    try
    {
      TableView view = getTableView();
      view.invalidateLayout();
      view.invalidate();
      this.postUpdateLayout();
    }
    catch(Throwable t) {}
  }

  // Redraws without recomputing layout; pass true to cancel the secondary timer first.
  public final void updateTableView(boolean clearTimer)
  {
    try
    {
      if(clearTimer)
        this.cancelSecondaryTimer();
      this.getTableView().invalidate();
      this.postUpdateLayout();
    }
    catch(Throwable t) {}
  }

  /** Mirrors the selection of the inline editor into the formula bar editor. */
  @Override
  public final void onSelectionMoved(int start, int end)
  {
    try
    {
      CellEditText editText = this.getCellText();
      InlineCellText text = this.getInlineCellText();
      if(editText == null) return;
      if(text == null) return;
      // Copies the selection only while the inline editor has focus, and raises the flag only
      // around setSelection so the formula bar editor can tell that the change came from the
      // inline editor.
      if(text.hasFocus())
      {
        editText.setSelectionUpdatedByInline(true);
        editText.setSelection(start, end);
        editText.setSelectionUpdatedByInline(false);
      }
    }
    catch(Throwable t) {}
  }

  // ------------------------------------------------------------------
  // Function hint
  // ------------------------------------------------------------------

  @Override
  public final void showFunctionHint(String name)
  {
    // The signature is built on the calling thread and stored in functionHint; the posted
    // runnables read that field when they run, so they show whatever value is current at that
    // time.
    this.functionHint = buildFunctionSignature(name);
    // For an unknown function, the formula bar is updated and its hint is cleared instead.
    if(this.functionHint == null)
    {
      this.updateFormulaBar(this.getCellText().getText());
      this.runOnUi(new Runnable()
      {
        @Override
        public final void run()
        {
          ExcelViewer.this.setFormulaHint((CharSequence)null);
        }
      });
      return;
    }
    this.runOnUi(new Runnable()
    {
      @Override
      public final void run()
      {
        if(ExcelViewer.this.chartHelper == null)
        {
          ExcelViewer.this.setFormulaHint((CharSequence)ExcelViewer.this.functionHint);
          return;
        }
        FunctionHintPanel panel = ExcelViewer.this.chartHelper;
        String hint = ExcelViewer.this.functionHint;
        // When the panel has no hint object, the new text is dropped without any message.
        if(panel.hint != null)
        {
          try
          {
            panel.hint.text = hint;
            if(panel.hintView != null)
              panel.hintView.refresh();
          }
          catch(Throwable t) {}
        }
      }
    });
  }

  // Editability depends only on a loaded workbook and the global editor restrictions; the readOnly
  // field is not consulted.
  private boolean isWorkbookEditable()
  {
    return this.workbook != null && !ExcelFlags.viewOnly;
  }

  /**
   * Determines formula bar visibility based on workbook editability and pending toolbar state
   */
  @Override
  protected final boolean isFormulaBarVisible()
  {
    if (this.workbook == null)
      return false;

    boolean excelCheck = this.isWorkbookEditable();
    boolean excelCheckB = this.workbook.v();

    // Needs editability plus either workbook.v() or a pending toolbar; for example, editable with
    // v() false and no pending toolbar gives false.
    boolean hasContent = excelCheck && (excelCheckB || this.hasPendingChanges());

    // workbookBusy remembers the last result. The options menu is invalidated only when the result
    // changes from false to true; a change back to false only clears the flag.
    if (this.workbookBusy)
    {
      if (!hasContent)
        this.workbookBusy = false;
    }
    else if (hasContent)
    {
      this.workbookBusy = true;
      this.runOnUi(new Runnable()
      {
        @Override
        public final void run()
        {
          if (ExcelViewer.this.getActivity() != null)
            ExcelViewer.this.getActivity().invalidateOptionsMenu();
        }
      });
    }

    return hasContent;
  }

  @Override
  public final void hideFunctionHint()
  {
    // Returns early when no hint is set, so the formula bar is not updated needlessly.
    if(this.functionHint == null) return;
    this.functionHint = null;
    this.updateFormulaBar(this.getCellText().getText());
  }

  /** Returns the function name followed by its argument list, or null if the function is unknown. */
  private static String buildFunctionSignature(String name)
  {
    try
    {
      // Looks the name up through FunctionMetadataRegistry.a().b(name); a null entry or any exception is treated as an
      // unknown function.
      org.apache.poi.hssf.record.formula.b.FunctionMetadata info = org.apache.poi.hssf.record.formula.b.FunctionMetadataRegistry.a().b(name);
      if(info == null) return null;
      return name + info.c;
    }
    catch(Throwable t)
    {
      return null;
    }
  }

  /** Cuts a signature before its first optional argument ('[') and closes the argument list. */
  public static String stripOptionalArguments(String signature)
  {
    if(signature == null) return null;
    try
    {
      // Example: in "SUM(number1,[number2])" the '[' is at index 12 and a comma at 11, so the
      // result is "SUM(number1)". With no '[' (-1), or '[' at index 0, the text is returned
      // unchanged.
      int indexOf = signature.indexOf(91);
      if(indexOf <= 0) return signature;
      return signature.substring(0, signature.charAt(indexOf - 1) == ',' ? indexOf - 1 : indexOf) + ")";
    }
    catch(Throwable t)
    {
      return signature;
    }
  }

  // ------------------------------------------------------------------
  // Recalculation progress
  // ------------------------------------------------------------------

  @Override
  public final void showProgressIndicator()
  {
    this.runOnUi(new Runnable()
    {
      @Override
      public final void run()
      {
        ExcelViewer viewer = ExcelViewer.this;
        try
        {
          // Both animations are built once and reused. Each takes 380 ms and grows or shrinks from
          // the view's top-left corner, because a ScaleAnimation without pivot arguments scales
          // about (0,0).
          if(viewer.progressShowAnimation == null)
          {
            viewer.progressShowAnimation = new AnimationSet(true);
            Animation scale = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F);
            scale.setDuration(380L);
            viewer.progressShowAnimation.addAnimation(scale);
            Animation alpha = new AlphaAnimation(0.1F, 0.9F);
            alpha.setDuration(380L);
            viewer.progressShowAnimation.addAnimation(alpha);
            viewer.progressShowAnimation.setAnimationListener(viewer);
          }
          if(viewer.progressHideAnimation == null)
          {
            viewer.progressHideAnimation = new AnimationSet(true);
            Animation scale = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F);
            scale.setDuration(380L);
            viewer.progressHideAnimation.addAnimation(scale);
            Animation alpha = new AlphaAnimation(0.9F, 0.1F);
            alpha.setDuration(380L);
            viewer.progressHideAnimation.addAnimation(alpha);
            viewer.progressHideAnimation.setAnimationListener(viewer);
          }
        }
        catch(Throwable t)
        {
          // If building failed, both are cleared so the indicator still appears, just without
          // animation.
          viewer.progressShowAnimation = null;
          viewer.progressHideAnimation = null;
        }
        try
        {
          // The background is reset to the first progress drawable every time the indicator
          // appears.
          viewer.getProgressView().setBackgroundResource(R.drawable.fx_progress1);
          viewer.getProgressView().setVisibility(0);
          if(viewer.progressShowAnimation != null)
            viewer.getProgressView().startAnimation(viewer.progressShowAnimation);
          // The old timer is stopped before a new one is created, so repeated calls keep a single
          // tick task; ticks start after 350 ms and repeat every 200 ms.
          viewer.stopProgressTimer();
          viewer.progressTimer = new Timer();
          viewer.progressTimer.schedule(viewer.new ProgressTickTask(), 350L, 200L);
        }
        catch(Throwable t) {}
      }
    });
  }

  @Override
  public final void hideProgressIndicator()
  {
    this.runOnUi(new Runnable()
    {
      @Override
      public final void run()
      {
        ExcelViewer viewer = ExcelViewer.this;
        try
        {
          // Placed first in the try block, so the timer is stopped even if hiding the view then
          // fails.
          viewer.stopProgressTimer();
          viewer.getProgressView().setVisibility(8);
          System.gc();
        }
        catch(Throwable t) {}
        // Runs outside the try block above, so workbook.a(workbook.v) is still called when hiding
        // the view failed; it is skipped when the workbook or its v field is null.
        if(ExcelViewer.this.workbook != null)
        {
          org.apache.poi.hssf.usermodel.HSSFWorkbook workbook = ExcelViewer.this.workbook;
          if(workbook.v != null)
            workbook.a(workbook.v);
        }
      }
    });
  }

  @Override
  public final void scheduleRecalc()
  {
    // Only posts an InvalidateRunnable through runOnUi; the work happens when that runnable runs.
    this.runOnUi(new InvalidateRunnable());
  }

  @Override
  public final void onRecalcOutOfMemory()
  {
    this.showStatusRes(R.string.excel_outmem_recalculation);
  }

  @Override
  public final void onRecalcLowMemory()
  {
    this.showStatusRes(R.string.excel_lowmem_recalculation);
  }

  /** True if about 4.5 MB can still be allocated, or about 6.5 MB are free (after a GC if needed). */
  @Override
  public final boolean hasEnoughMemory()
  {
    // Example: a maximum of 64 MB and a total of 62 MB leave 2 MB, under 4.5 MB; with 5 MB free,
    // under 6.5 MB, a GC runs, and if 5 MB is still free, 5 + 2 = 7 MB passes. Negative headroom
    // counts as 0 only in the first test, while the final sum uses the raw value. Any exception
    // answers true.
    long available;
    long freeMemory;
    try
    {
      Runtime runtime = Runtime.getRuntime();
      long totalMemory = runtime.totalMemory();
      available = runtime.maxMemory() - totalMemory;
      if((available >= 0L ? available : 0L) >= 4718592L) return true;
      if(6815744L < runtime.freeMemory()) return true;
      System.gc();
      freeMemory = runtime.freeMemory();
    }
    catch(Throwable t)
    {
      return true;
    }
    return 6815744L < freeMemory + available;
  }

  // ------------------------------------------------------------------
  // Lifecycle
  // ------------------------------------------------------------------

  private void releaseWorkbookResources()
  {
    // Clears the e field of the workbook's v object and sets its c flag inside a block
    // synchronized on its d field, so threads that lock d see the change; nothing happens without
    // a workbook or v.
    org.apache.poi.hssf.usermodel.HSSFWorkbook wb;
    try
    {
      if(this.workbook == null) return;
      wb = this.workbook;
    }
    catch(Throwable t)
    {
      return;
    }
    try
    {
      if(wb.v != null)
      {
        wb.v.e = null;
        org.apache.poi.hssf.usermodel.Recalculation tracker = wb.v;
        synchronized(tracker.d)
        {
          tracker.c = true;
        }
      }
    }
    catch(Throwable t) {}
  }

  // Runs its teardown before super.onPause: release the workbook's v object, drop the font
  // listener, unregister receivers, pause the text helper, then stop background loading.
  @Override
  public void onPause()
  {
    this.releaseWorkbookResources();
    this.fontChangeListener = null;

    // Receivers are unregistered only while an activity is attached and the pendingItems array
    // exists.
    if(this.activity != null && this.pendingItems != null)
    {
      try
      {
        // Null entries are skipped, and each unregister call has its own try block, so one failure
        // does not leave the remaining receivers registered.
        for(int i = 0, count = this.pendingItems.length; i < count; ++i)
        {
          ReceiverEntry item = this.pendingItems[i];
          if(item != null)
          {
            try
            {
              AppContext.unregister(item.receiver);
            }
            catch(Throwable t) {}
          }
        }
      }
      catch(Throwable t) {}
    }

    ZoomLabel textHelper = this.getTextHelper();
    if(textHelper != null)
      textHelper.setShown(false);

    if(this.activity != null && this.activity.callbacks == this.activityEvents)
      this.activity.callbacks = null;

    if(this.contextMenuController != null)
    {
      AsyncLoader controller = this.contextMenuController;
      try
      {
        if(controller.task != null)
        {
          // The task is cancelled with true and then dropped, so a later pause does not cancel it
          // again.
          controller.task.cancel(true);
          controller.task = null;
        }
        if(controller.progressDialog != null)
          controller.progressDialog.dismiss();
      }
      catch(Throwable t) {}
    }

    super.onPause();
  }

  // Repeats the release done in onPause; running it twice only sets the same values again.
  @Override
  public void onStop()
  {
    this.releaseWorkbookResources();
    super.onStop();
  }

  // False when there is no chart editor; otherwise returns the result of its isActive().
  public final boolean isInlineEditing()
  {
    if(this.chartEditor == null)
      return false;
    if(this.chartEditor.isActive())
      return true;
    return false;
  }

    // Decides from the edited text whether the formula helper should be visible: it shows only for
    // text starting with '=' while the cell text or the inline editor has focus. For example,
    // "=SUM(" typed with focus shows it, while "12", an empty string or null hides it.
    public final void updateFormulaBar(Editable editable) {
        if (this.chartEditor == null) {
            return;
        }
        if (inlineEditEnabled == false) {
            return;
        }
        try {
            if (editable == null) {
                TableView tableView = getTableView();
                // Before any hide, a saved function-edit state is first synced back through
                // syncActiveSheet, so leaving formula mode restores the sheet it was saved for.
                if (tableView.isFunctionEditInfoSaved()) {
                    syncActiveSheet(tableView);
                }
                this.chartEditor.hide();
                return;
            }
            String val = editable.toString();
            if (val == null || val.length() <= 0) {
                TableView tableView = this.getTableView();
                if (tableView.isFunctionEditInfoSaved()) {
                    this.syncActiveSheet(tableView);
                }
                this.chartEditor.hide();
                return;
            }
            char first = val.charAt(0);
            if (first == '=') {
                InlineCellText inlineCellText = this.getInlineCellText();
                boolean focused = this.getCellText().hasFocus() || inlineCellText.hasFocus();
                if (focused == false) {
                    TableView tableView = this.getTableView();
                    if (tableView.isFunctionEditInfoSaved()) {
                        this.syncActiveSheet(tableView);
                    }
                    this.chartEditor.hide();
                    return;
                }
                // The inline editor is hidden while the helper is shown, so the two editors are
                // not visible together.
                if (inlineCellText.getVisibility() == View.VISIBLE) {
                    this.hideInlineCellText();
                }
                this.chartEditor.show(true);
                TableView tableView = this.getTableView();
                // Saving edit info here is what later hide paths detect through
                // isFunctionEditInfoSaved.
                tableView.saveFunctionEditInfo();
                return;
            }
            TableView tableView = this.getTableView();
            if (tableView.isFunctionEditInfoSaved()) {
                this.syncActiveSheet(tableView);
            }
            this.chartEditor.hide();
        } catch (Throwable ignore) {}
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (animation != null && animation == this.hideAnimation) {
                this.getRecalculateButton().setVisibility(View.GONE);
            }
        } catch (Throwable ignore) {
        }
    }

    // Cancels, purges and clears the blink timer; the null check makes a second call harmless.
    final void cancelTimer() {
        if (this.blinkTimer != null) {
            this.blinkTimer.cancel();
            this.blinkTimer.purge();
            this.blinkTimer = null;
        }
    }

    // Builds a half-A4 thumbnail of the active sheet, capped in height by the recent-files
    // thumbnail limit. For example, with a targetSize of 400 and a half height of 841, scale
    // becomes about 0.476, the height becomes 400, the width shrinks by the same factor, and the
    // table zoom becomes 47. Returns null and recycles the bitmap on any failure.
    private Bitmap createPreviewBitmap() {
        Bitmap previewBitmap = null;
        try {
            // 1. Получаем физические размеры листа A4 (в точках PDF: 72
            // точки/дюйм)
            UnitConverter cache = new UnitConverter(this.activity);
            int a4WidthPts = cache.pointsToPixels(595);
            int a4HeightPts = cache.pointsToPixels(841);

            // 2. Определяем масштаб так,
            // чтобы высота не превышала
            // максимальный размер миниатюры
            int targetSize = RecentFilesClient.getThumbnailMaxSize();
            int width = (a4WidthPts / 2);
            int height = (a4HeightPts / 2);
            float scale = 1f;

            // Если высота больше
            // максимального размера
            // миниатюры, уменьшаем
            // превью
            if (height > targetSize) {
                scale = (float) targetSize / height;
                height = targetSize;
                width = (int) (width * scale);
            }

            // 3. Создаем битмап с
            // нужными размерами
            previewBitmap = Bitmap.createBitmap(width, height, RecentFilesClient.DEFAULT_THUMB_CONFIG);
            // Density 0 marks the bitmap as having no density, so it is not rescaled when drawn;
            // eraseColor(-1) fills it with opaque white.
            previewBitmap.setDensity(0);
            previewBitmap.eraseColor(-1);
            Canvas canvas = new Canvas(previewBitmap);

            // 4. Безопасное
            // получение текущего
            // листа
            int activeSheetIndex = 0;
            try {
                activeSheetIndex = this.workbook.f();
            } catch (Throwable ignore) {
            }
            // Any index from workbook.f() outside 0 to workbook.j()-1, or an exception while
            // reading it, falls back to the first sheet.
            if (activeSheetIndex < 0) {
                activeSheetIndex = 0;
            }
            if (activeSheetIndex >= this.workbook.j()) {
                activeSheetIndex = 0;
            }

            // 5. Определяем контент
            // листа (Таблица или
            // График)
            org.apache.poi.hssf.usermodel.HSSFSheet sheet = this.workbook.f(activeSheetIndex);
            // When sheet.b.c_3 is set, the thumbnail is drawn by ChartPreview from sheet.b(0), or
            // from null when sheet.b.c() is not positive; otherwise a throwaway TableView draws
            // it.
            if (sheet.b.streamMode) {
                // --- СЦЕНАРИЙ: ГРАФИК ---
                ChartPreview chartPreview = new ChartPreview(this.activity);

                // Задаем фиксированный размер
                // view для корректной
                // отрисовки пропорций
                // (заполняем все поле
                // превью)
                chartPreview.layout(0, 0, width, height);

                if (sheet.b.getChartCount() > 0) {
                    // Берем самый первый график
                    // на листе для иконки
                    org.apache.poi.hssf.usermodel.HSSFChart chart = sheet.b(0);
                    chartPreview.setChart(this.workbook, chart, activeSheetIndex);
                } else {
                    chartPreview.setChart(this.workbook, null, activeSheetIndex);
                }
                chartPreview.drawTo(canvas);
            } else {
                // --- СЦЕНАРИЙ: ТАБЛИЦА ---
                ExcelFontsManager fontsManager = null;
                TableView currentTable = getTableView();
                if (currentTable != null) {
                    fontsManager = currentTable.getFontManager();
                }

                // A separate TableView draws the thumbnail so the on-screen table keeps its zoom
                // and scroll; it borrows the visible table's fonts manager when one exists.
                TableView tableThumbnail = new TableView(this.activity);
                tableThumbnail.setFontsManager(fontsManager);

                // Принудительно задаем
                // размеры и рассчитываем
                // зум
                tableThumbnail.layout(0, 0, width, height);
                tableThumbnail.setZoomForTumbnail((int) (scale * 100));

                tableThumbnail.loadSheet(activeSheetIndex, this.workbook);
                tableThumbnail.drawTable(canvas);
            }

            // 6. Очистка и восстановление
            if (this.workbook != null) {
                // Rendering through the temporary views is followed by pointing workbook.u back at
                // the on-screen table, on this path and on the error path alike.
                this.workbook.u = getTableView();
            }
            System.gc();
            return previewBitmap;
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
            if (previewBitmap != null) {
                try {
                    previewBitmap.recycle();
                } catch (Throwable ex) {
                }
            }
            try {
                if (this.workbook != null) {
                    this.workbook.u = getTableView();
                }
            } catch (Throwable ex) {
            }
            System.gc();
            return null;
        }
    }

    // Exports the sheets of wb into pdfWriter page by page, using the page size and drawing flags
    // of gridIndex when one is given, or A4 with a 60-point margin and no grid or headers
    // otherwise. Charts and tables use separate views; progress is reported after each sheet, and
    // failures go to progressHandle.onError instead of propagating.
    public static void writePdf(Context context, PdfExporter.ProgressTracker progressHandle, SheetGridIndex gridIndex,
            ExcelViewer excelViewer, org.apache.poi.hssf.usermodel.HSSFWorkbook wb, PdfWriter pdfWriter, PdfCanvas pdfCanvas,
            ExportOption[] options) {
        if (context == null || wb == null) {
            return;
        }
        TableView tableView = null;
        tableView = excelViewer != null ? excelViewer.getTableView() : null;
        PdfTableView pdfTableView = null;
        try {
            UnitConverter converter = new UnitConverter(context);
            converter.setZoom(100);
            int pdfWidth;
            int pdfHeight;
            int marginLeft;
            int marginTop;
            if (gridIndex != null) {
                pdfWidth = converter.pointsToPixels(gridIndex.getPageWidth());
                pdfHeight = converter.pointsToPixels(gridIndex.getPageHeight());
                marginLeft = converter.pointsToPixels(60);
                marginTop = converter.pointsToPixels(60);
            } else {
                // A4 в точках (72 dpi)
                pdfWidth = converter.pointsToPixels(595);
                pdfHeight = converter.pointsToPixels(842);
                marginLeft = converter.pointsToPixels(60);
                marginTop = converter.pointsToPixels(60);
            }

            // totalRows is the progress denominator: each chart sheet counts as 20 and each table
            // sheet as sheet.g + 1. For example, a table with g of 99 plus one chart gives 120, so
            // progress reads 83 after the table and 100 after the chart.
            int sheetCount = wb.j();
            long totalRows = 0;
            if (wb != null) {
                for (int sh = 0, count = wb.j(); sh < count; sh++) {
                    org.apache.poi.hssf.usermodel.HSSFSheet sheet = wb.f(sh);
                    if (sheet.b.streamMode) {
                        totalRows += 20; // фиксированный "объём" для графика
                    } else {
                        totalRows += sheet.g + 1;
                    }
                }
            }
            pdfTableView = new PdfTableView(context);
            if (tableView != null) {
                // The viewer's fonts manager is wired into the canvas and table view only below
                // API 24 and when the writer is not a NativePdfWriter.
                if (Build.VERSION.SDK_INT < 24 && !(pdfWriter instanceof NativePdfWriter)) {
                    if (pdfCanvas instanceof FontAwarePdfCanvas) {
                        ((FontAwarePdfCanvas) pdfCanvas).setFontsManager(tableView.getFontManager());
                    }
                    pdfTableView.setFontsManager(tableView.getFontManager());
                }
            }
            pdfTableView.setActivity(excelViewer);
            if (gridIndex == null) {
                pdfTableView.setGridDrawn(false);
                pdfTableView.setSheetNameDrawn(true);
                pdfTableView.setHeadersDrawn(false);
            } else {
                pdfTableView.setGridDrawn(gridIndex.gridDrawn);
                pdfTableView.setSheetNameDrawn(gridIndex.sheetNameDrawn);
                pdfTableView.setHeadersDrawn(gridIndex.headersDrawn);
            }
            pdfTableView.setPdfCanvas(pdfCanvas);
            pdfTableView.setPdfWriter(pdfWriter);
            // The table view spans from the margin to the page size minus one margin; at 1:1
            // conversion, a 595-wide page with margin 60 lays out from 60 to 535.
            int contentRight = pdfWidth - marginLeft;
            int contentBottom = pdfHeight - marginTop;
            pdfTableView.layout(marginLeft, marginTop, contentRight, contentBottom);
            pdfTableView.setZoomForTumbnail(100);
            long rowOffset = 0;
            ChartPdfView chartView = null;
            for (int index = 0; index < sheetCount; index++) {
                // Sheets for which wb.d or wb.e is true, and sheets that gridIndex excludes, are
                // skipped and add nothing to rowOffset.
                if (wb.d(index) || wb.e(index)) {
                    continue;
                }
                org.apache.poi.hssf.usermodel.HSSFSheet sheet = wb.f(index);
                if (gridIndex != null && !gridIndex.includesSheet(sheet)) {
                    continue;
                }
                String sheetName = wb.c(index);
                if (sheet.b.streamMode) {
                    // A single ChartPdfView is created lazily and reused for every chart sheet.
                    if (chartView == null) {
                        chartView = new ChartPdfView(context);
                        chartView.layout(marginLeft, marginTop, pdfWidth - 2 * marginLeft, pdfHeight - 2 * marginTop);
                    }
                    if (sheet.b.getChartCount() <= 0) {
                        chartView.setChart(wb, null, index);
                    } else {
                        chartView.setChart(wb, sheet.b(0), index);
                    }
                    chartView.exportPage(pdfWriter, pdfCanvas, pdfWidth, pdfHeight, context);
                    rowOffset += 20;
                } else {
                    pdfTableView.loadSheet(index, wb);
                    TableSheet pdfTableSheet = pdfTableView.getTableSheet();
                    float factor;
                    int availWidth = pdfWidth - 2 * marginLeft;
                    int availHeight = pdfHeight - 2 * marginTop;
                    if (gridIndex == null) {
                        factor = SheetGridIndex.computeScale(pdfTableSheet, converter, availWidth, availHeight, (byte) 1);
                    } else {
                        factor = gridIndex.getScale(pdfTableSheet, converter, availWidth, availHeight);
                    }
                    // A factor above 1 enlarges the page, the margins and the layout by the same
                    // factor before exporting. For example, 1.5 on a 595 width gives a 892 page
                    // with a left of 89. The base layout is restored afterwards so the next sheet
                    // starts unscaled.
                    if (factor > 1.0F) {
                        int scaledWidth = (int) (pdfWidth * factor);
                        int scaledHeight = (int) (pdfHeight * factor);
                        int scaledTop = (int) (marginTop * factor);
                        int scaledLeft = (int) (marginLeft * factor);
                        int needWidth = scaledWidth - scaledLeft;
                        int needHeight = scaledHeight - scaledTop;
                        pdfTableView.layout(scaledLeft, scaledTop, needWidth, needHeight);
                        int positionCorrection = scaledTop;
                        pdfTableView.exportPages(context, scaledWidth, scaledHeight, scaledLeft, scaledTop, factor,
                                progressHandle, rowOffset, totalRows, positionCorrection, sheetName, options);
                        pdfTableView.layout(marginLeft, marginTop, contentRight, contentBottom);
                    } else {
                        pdfTableView.exportPages(context, pdfWidth, pdfHeight, marginLeft, marginTop, 1.0f, progressHandle,
                                rowOffset, totalRows, marginTop, sheetName, options);
                    }
                    rowOffset += sheet.g + 1;
                }
                if (progressHandle != null) {
                    int progressPercent = (int) (100L * rowOffset / totalRows);
                    progressHandle.onProgress(progressPercent);
                }
            }
            // A writer left with no pages receives one empty page, so the output always has at
            // least one page.
            int pageCount = pdfWriter.getPageCount();
            if (pageCount <= 0) {
                pdfWriter.beginPage(pdfWidth, pdfHeight, UnitConverter.scale(context, 1.0F));
                pdfWriter.endPage();
            }
            // Clearing the activity and fonts manager releases the viewer references held by the
            // export view; nulling the local keeps the catch block from repeating this.
            pdfTableView.setActivity(null);
            pdfTableView.setFontsManager(null);
            // ресурсы уже освобождены, при ошибке ниже повторно не освобождаем
            pdfTableView = null;
            if (wb != null && tableView != null) {
                wb.u = tableView;
            }
            if (excelViewer != null) {
                excelViewer.releaseActionBar();
            }
            System.gc();
        } catch (Throwable throwable) {
            ThrowableExtension.printStackTrace(throwable);
            if (pdfTableView != null) {
                pdfTableView.setActivity(null);
                pdfTableView.setFontsManager(null);
            }
            try {
                if (pdfTableView != null) {
                    pdfTableView.setActivity(null);
                    pdfTableView.setFontsManager(null);
                }
                if (wb != null && tableView != null) {
                    wb.u = tableView;
                }
            } catch (Throwable ex) {
            }
            if (progressHandle != null) {
                progressHandle.onError(throwable);
            }
            if (excelViewer != null) {
                excelViewer.releaseActionBar();
            }
            System.gc();
        }
    }

    // Skips thumbnail work when no workbook is loaded; a null bitmap from createPreviewBitmap
    // leaves the previous thumbnail in place.
    @Override
    protected final void refreshThumbnail() {
        try {
            if (this.workbook == null) {
                return;
            }

            Bitmap previewBitmap = createPreviewBitmap();

            if (previewBitmap != null) {
                setThumbnail(previewBitmap);
            }
        } catch (Throwable ignore) {
        }
    }

    // Loads the default workbook in the background. Both stages re-read activity into a local
    // and stop if it is null or finishing, since the activity can close between the two stages.
    private final class FileOpenAsyncTask extends com.fenlerel.tasks.BackgroundTask {
        private FileOpenAsyncTask() {
        }

        FileOpenAsyncTask(byte unused) {
            this();
        }

        @Override
        protected final void doInBackground() {
            FileOpenActivity fileOpenActivity = ExcelViewer.this.activity;
            if (fileOpenActivity == null || fileOpenActivity.isFinishing()) {
                return;
            }
            ExcelViewer.this.loadDefaultWorkbook();
        }

        @Override
        protected final void onPostExecute() {
            FileOpenActivity fileOpenActivity = ExcelViewer.this.activity;
            if (fileOpenActivity == null || fileOpenActivity.isFinishing()) {
                return;
            }
            ExcelViewer.this.onNewDocumentCreated();
        }
    }

    @Override
    protected final void insertImageFromUri(Uri uri, final File file, final String mimeType, int point) {
        if (uri == null) {
            return;
        }
        if (file == null) {
            return;
        }
        if (mimeType == null) {
            return;
        }
        try {
            // Only content-scheme URIs are resolved. When resolveUri returns null, the original
            // URI is kept and used.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                Uri p3 = FileEntryFactory.resolveUri(uri, true);
                if (p3 != null) {
                    uri = p3;
                }
            }
            String fileName = FileEntryFactory.getFileName(uri);
            if (fileName == null) {
                return;
            }
            // The unique name is worked out on the calling thread, before anything is posted.
            final String uniqueName = InsertImageCommand.makeUniqueFileName(workbook, fileName);
            if (uniqueName != null) {
                // The runnable captures the final locals file, uniqueName and mimeType. It reads
                // the active sheet and the visible range when it runs, not at the moment the image
                // was picked.
                runOnUi(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            TableView view = ExcelViewer.this.getTableView();
                            if (view == null) {
                                return;
                            }
                            String path = file.getAbsolutePath();
                            int sheetIndex = ExcelViewer.this.getActiveSheetIndex();
                            VisibleRange visibleRange = view.getVisibleRange();
                            ExcelViewer.this.insertImage(path, uniqueName, mimeType, sheetIndex, visibleRange);
                        } catch (Throwable e) {

                        }
                    }
                });
            }
        } catch (Throwable e2) {

        }
    }

    /**
     * Opens the FileSaver Save As screen for the selected image with request code 3, which lets
     * the activity result handler tell this request apart from others.
     */
    private void saveActiveImage() {
        org.apache.poi.hssf.usermodel.SheetProtection prs = null;
        int sheetIndex = getActiveSheetIndex();
        org.apache.poi.hssf.usermodel.HSSFSheet sheet;
        if ((workbook != null) && ((sheet = workbook.f(sheetIndex)) != null)) {
            prs = sheet.B();
        }
        // When the active sheet's B() object exists and E() returns true, sheet options are shown
        // instead and no save starts.
        if ((prs != null) && (prs.E())) {
            showSheetOptions(sheetIndex);
            return;
        }
        // data[0] is used as the image file name and data[1] as its MIME type. Both are kept in
        // fields, so they outlive this call.
        String[] data = getTableView().getActiveImageData();
        if ((data == null) || (data.length < 2)) {
            return;
        }
        activeImageFileName = data[0];
        activeImageMimeType = data[1];
        if ((activeImageFileName == null) || (activeImageMimeType == null)) {
            return;
        }
        // The name must contain a dot that is not its last character. For example, "chart.png"
        // gives the name "chart" and the extension "png". "photo" and "photo." both return early.
        // ".png" has pos 0, so it takes the untitled name with the extension "png".
        int pos = activeImageFileName.lastIndexOf('.');
        if (pos < 0) {
            return;
        }
        if (pos >= activeImageFileName.length() - 1) {
            return;
        }
        String name;
        if (pos == 0) {
            name = getString(R.string.untitled_file_name);
        } else {
            name = activeImageFileName.substring(0, pos);
        }
        // toLowerCase() with no argument uses the default locale.
        String extension = activeImageFileName.substring(pos + 1).toLowerCase();
        try {
            Intent intent = new Intent(activity, FileSaver.class);
            intent.putExtra("name", name);
            intent.putExtra("extension", extension);
            // A starting folder is passed only when the document may be saved where it is. The
            // documents URI is added whenever it is non-null.
            if (documentInfo.isEditable()) {
                intent.putExtra("path", documentInfo._dir.uri);
            }
            Uri sdcard = FileTypeUtils.getMyDocumentsUri();
            if (sdcard != null) {
                intent.putExtra("myDocumentsUri", sdcard);
            }
            intent.putExtra("mode", FileSaverMode.SaveAs);
            intent.putExtra("show_fc_icon", false);
            intent.putExtra("open_selected_files", false);
            ActivityUtils.startForResult(activity, intent, 3);
        } catch (Throwable e) {

        }
    }

    /**
     * Opens the chart editor only when the selected shape is a ChartShape that has a model and the
     * active sheet passes the same B()/E() check as saveActiveImage. Any exception closes the
     * dialog path without notice.
     */
    private void showShapeDialog() {
        try {
            DrawingObject selectedShape = getTableView().getActiveShape();
            if (selectedShape == null) {
                return;
            }

            if (!(selectedShape instanceof ChartShape)) {
                return;
            }
            org.apache.poi.hssf.usermodel.HSSFChart model = ((ChartShape) selectedShape).getChart();
            if (model == null)
                return;
            int sheetIndex = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.SheetProtection prs = null;
            if (workbook != null) {
                org.apache.poi.hssf.usermodel.HSSFSheet sheet = workbook.f(sheetIndex);
                if(sheet != null) {
                    prs = sheet.B();
                }
            }
            if ((prs != null) && (prs.E())) {
                showSheetOptions(sheetIndex);
                return;
            }
            org.apache.poi.hssf.usermodel.HSSFChart selectedShape1 = getSelectedShape();
            // A new HSSFChart object is created on every call and given the chart model through a(model).
            // The dialog gets both this object and the current getSelectedShape() result.
            org.apache.poi.hssf.usermodel.HSSFChart selected = new org.apache.poi.hssf.usermodel.HSSFChart();
            selected.a(model);
            ChartData data = new ChartData(this.workbook, selected);
            DialogUtils.show(new ChartEditDialog(this, data, selectedShape1, selected, this.workbook, false, -1, getActiveSheetIndex(), this, null));
            return;
        } catch (Throwable e) {

        }
    }

    /**
     * Saves the table view's state as the fragment's state. getTableView() must return a non-null
     * view when this is called.
     */
    @Override
    protected final Serializable getViewState() {
        return getTableView().getTableViewState();
    }

    public final void commitCellText() {
        if (chartEditor != null) {
            if (!inlineEditEnabled) {
                return;
            }
            runOnUi(new Runnable() {
                @Override
                public final void run() {
                    try {
                        String text = null;
                        // An open inline editor takes priority: its edit is committed, and the
                        // formula-bar text is then ignored.
                        if (isInlineEditorShown()) {
                            chartEditor.commitEdit();
                            return;
                        }

                        Editable edit = getCellText().getText();
                        if (edit == null) {
                            return;
                        }
                        text = edit.toString();

                        // An empty formula bar commits nothing. This also guards charAt(0) below.
                        if (text == null || text.length() <= 0) {
                            return;
                        }

                        int index = getActiveSheetIndex();
                        org.apache.poi.hssf.usermodel.HSSFSheet sheet = null;
                        org.apache.poi.hssf.usermodel.SheetProtection prs = null;
                        if (workbook != null) {
                            sheet = workbook.f(index);
                            if(sheet != null) {
                                prs = sheet.B();
                            }
                        }

                        // When the active sheet has a B() object and a(sheet, sel) returns true
                        // for the current selection, the commit stops here. sel is null when there
                        // is no table view.
                        if (prs != null) {
                            TableView tb = getTableView();
                            Selection sel = tb != null ? tb.getSelection() : null;
                            if (prs.a(sheet, sel)) {
                                return;
                            }
                        }

                        // Only text that starts with '=' goes further. For example, "=SUM(A1:A3)"
                        // ends formula editing and saves the function edit info while either text
                        // field has focus. "42" changes nothing here.
                        if (text.charAt(0) == '=') {
                            InlineCellText inlineCellText = getInlineCellText();
                            if (getCellText().hasFocus() || inlineCellText.hasFocus()) {
                                if(inlineCellText.getVisibility() == View.VISIBLE) {
                                    // readOnly is set only when the inline field was visible, and
                                    // it is set before that field is hidden.
                                    readOnly = true;
                                    hideInlineCellText();
                                }
                                chartEditor.setEditing(false);
                                getTableView().saveFunctionEditInfo();
                            }
                        }
                    } catch (Throwable e) {


                    }
                }
            });
        }
    }

    /**
     * The view is looked up in rootView on every call instead of being stored.
     */
    public final TextView getZoomText() {
        return (TextView) rootView.findViewById(R.id.excel_zoom_text);
    }

    /**
     * Returns the table's action bar type, or -1 when there is no table, the table is not visible,
     * or the lookup throws. showPopupMenu maps 1, 2 and 3 to menu titles and every other value to
     * the shape title.
     */
    public final int getActionBarType() {
        try {
            TableView table = getTableView();
            if (table != null) {
                if (table.getVisibility() == View.VISIBLE) {
                    return table.getActionBarType();
                }
            }
            return -1;
        } catch (Throwable e) {

            return -1;
        }
    }


    /**
     * Switches between the editable formula field with its fx button and the read-only viewer. It
     * does nothing when ExcelFlags.restricted is set or in embedded mode. A missing view is
     * skipped, not treated as an error.
     */
    public final void setCellTextVisible(boolean visible, boolean commit) {
        if (ExcelFlags.restricted) {
            return;
        }
        if (embeddedMode) {
            return;
        }
        try {
            ImageButton fx = getFxButton();
            CellEditText edit = (CellEditText) rootView.findViewById(R.id.cell_text);
            CellEditText viewer = (CellEditText) rootView.findViewById(R.id.cell_text_viewer);
            if (visible) {
                if (fx != null) {
                    fx.setVisibility(View.VISIBLE);
                }
                if (edit != null) {
                    edit.setVisibility(View.VISIBLE);
                }
                if (viewer != null) {
                    viewer.setVisibility(View.GONE);
                }
            } else {
                if (fx != null) {
                    fx.setVisibility(View.INVISIBLE);
                }
                if (edit != null) {
                    // When hiding, commit=true commits the editor. commit=false puts
                    // lastOpenedName back into the field, selects all of it, and locks the field
                    // against edits.
                    if (commit) {
                        commitEditor(true, false);
                    } else {
                        // dirty is true only while setTextForced runs and is reset straight after.
                        dirty = true;
                        edit.setTextForced(lastOpenedName);
                        dirty = false;
                        edit.selectAll();
                        edit.setEditable(false);
                    }
                    edit.setVisibility(View.GONE);
                }
                if (viewer != null) {
                    // The viewer is emptied before it is shown, so it never displays text left
                    // over from before.
                    viewer.setTextForced("");
                    viewer.setVisibility(View.VISIBLE);
                }
                if (chartEditor != null) {
                    chartEditor.redraw();
                }
                // The OK button is hidden along with the editor, and showButton makes it visible
                // again.
                ImageButton ok = getOkButton();
                if (ok != null) {
                    ok.setVisibility(View.GONE);
                }
            }
        } catch (Throwable e) {

        }
    }

    /**
     * actionModeStart is cleared first, because showPopupMenu returns early while it is non-null.
     * The formula field is then shown without committing. The bottom menu is updated only under
     * autoCommit, and only when ExcelFlags.restricted is false.
     */
    public final void resetEditing() {
        actionModeStart = null;
        getTableView().refreshTable();
        setCellTextVisible(true, false);
        if (!ExcelFlags.restricted) {
            if (autoCommit) {
                TwoRowMenuHelper bottomMenu = getTwoRowMenu();
                bottomMenu.update();
            }
        }
    }

    /**
     * Starts an action mode for the current selection. It returns early in embedded mode, when
     * disabled, when tableState is set, or when an action mode is already stored.
     */
    public final void showPopupMenu() {
        try {
            if (embeddedMode) {
                return;
            }
            if (ExcelFlags.restricted) {
                return;
            }
            if (tableState != null) {
                return;
            }
            if (actionModeStart != null) {
                return;
            }

            TwoRowMenuHelper refreshView = getTwoRowMenu();
            // Under autoCommit with the tools menu open, the title comes from getActionBarType():
            // 1 gives the insert image title, 2 the chart tools title, 3 the text box title, and
            // any other value, including -1, the shape title. Without autoCommit, the tools menu
            // is closed and the callback is built with a true flag.
            if (autoCommit) {
                if (refreshView.isOpen()) {
                    String refreshView1 = null;
                    switch (getActionBarType()) {
                        case 1:
                            refreshView1 = activity.getString(R.string.excel_insert_image_menu);
                            break;
                        case 2:
                            refreshView1 = activity.getString(R.string.excel_chart_tools);
                            break;
                        case 3:
                            refreshView1 = activity.getString(R.string.textbox_title);
                            break;
                        default:
                            refreshView1 = activity.getString(R.string.menu_tab_shape);
                            break;
                    }
                    actionModeStart = startActionModeWithTitle(new com.dalnevia.office.excel.ui.ActionModeCallback(this), refreshView1);
                } else {
                    actionModeStart = startActionModeCallback(new com.dalnevia.office.excel.ui.ActionModeCallback(this));
                }
            } else {
                if (refreshView.isOpen()) {
                    refreshView.close();
                }
                actionModeStart = startActionModeCallback(new com.dalnevia.office.excel.ui.ActionModeCallback(this, true));
            }
            // A null result means no action mode started, so only the active sheet's shape manager
            // is refreshed. Otherwise the formula field is hidden with commit=true, so the pending
            // text is saved before the action mode takes over.
            if (actionModeStart == null) {
                org.apache.poi.hssf.usermodel.HSSFSheet sheet = getActiveSheet();
                if (sheet != null) {
                    DrawingManager shapeManager = sheet.r();
                    if (shapeManager != null) {
                        shapeManager.refresh();
                    }
                }
            } else {
                setCellTextVisible(false, true);
                if (autoCommit) {
                    TwoRowMenuHelper bottomMenu = getTwoRowMenu();
                    if (bottomMenu != null) {
                        bottomMenu.update();
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Calls c() on the stored action mode. actionModeStart itself is left set here, and
     * resetEditing is the method that clears it.
     */
    public final void dismissPopupMenu() {
        if (actionModeStart == null) {
            return;
        }

        try {
            actionModeStart.invalidate();
        } catch (Throwable e) {

        }
    }

    /**
     * Does its work only while the OK button is hidden: it shows the button and makes the formula
     * field editable. Repeated calls return early.
     */
    protected final void showButton() {
        if (embeddedMode) {
            return;
        }
        if (ExcelFlags.restricted) {
            return;
        }
        ImageButton ok = getOkButton();
        if (ok.getVisibility() == View.VISIBLE) {
            return;
        }
        ok.setVisibility(View.VISIBLE);
        getCellText().setEditable(true);
    }

    /**
     * Asks the cell popup to dismiss itself. Exceptions are passed to ThrowableExtension.printStackTrace instead of being
     * dropped.
     */
    public final void hideCellPopup() {
        if (cellMenu == null) {
            return;
        }

        try {
            cellMenu.dismissPopup(true);
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Reports the PopupWindow's real showing state. hideCellPopupIfShown relies on the showing
     * flag instead.
     */
    public final boolean isCellPopupShowing() {
        if (cellMenu == null) {
            return false;
        }
        try {
            PopupBarController popup = cellMenu;
            if (popup.popupWindow == null) {
                return false;
            }
            return popup.popupWindow.isShowing();
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    /**
     * On the UI thread, this clears the cell selector, dismisses any current popup, builds the
     * window if needed, updates its buttons for the selected text, then places it above the
     * table's move-up point.
     */
    public final void showCellPopup() {
        runOnUi(new Runnable() {
            @Override
            public final void run() {
                ExcelViewer viewer = ExcelViewer.this;
                if (viewer.cellMenu == null) {
                    return;
                }

                PopupBarController refreshView;
                try {
                    if (viewer.cellSelector != null) {
                        viewer.cellSelector.clear();
                    }
                    refreshView = viewer.cellMenu;
                } catch (Throwable e) {
                    ThrowableExtension.printStackTrace(e);
                    return;
                }

                try {
                    refreshView.dismissPopup(true);
                    if(refreshView.popupWindow == null) {
                        refreshView.buildPopup();
                        if(refreshView.popupWindow == null)
                            return;
                    }
                    ExcelViewer parent = refreshView.getViewer();
                    if (parent == null) {
                        return;
                    }
                    TableView table = parent.getTableView();
                    if (table == null) {
                        return;
                    }

                    boolean shown = refreshView.updateButtons(table, table.getSelectionText(), 0, null);
                    View popupView = refreshView.popupWindow.getContentView();
                    if (popupView == null) {
                        return;
                    }

                    int popupWidth;
                    int popupHeight;
                    // When updateButtons returns true, the content is measured again with no
                    // constraints. Otherwise the last laid-out size is reused, unless it is zero
                    // (for example, before the first display), in which case it is measured.
                    if (shown) {
                        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                        popupWidth = popupView.getMeasuredWidth();
                        popupHeight = popupView.getMeasuredHeight();
                    } else {
                        popupWidth = popupView.getWidth();
                        popupHeight = popupView.getHeight();
                        if(popupWidth <= 0 || popupHeight <= 0) {
                            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                            popupWidth = popupView.getMeasuredWidth();
                            popupHeight = popupView.getMeasuredHeight();
                        }
                    }

                    int moveUpPosX = table.getMoveUpPositionX();
                    int moveUpPosY = table.getMoveUpPositionY();
                    // Negative move-up coordinates are clamped to 0 before the table's screen
                    // position is added to them.
                    int left = moveUpPosX < 0 ? 0 : moveUpPosX;
                    int top = moveUpPosY < 0 ? 0 : moveUpPosY;
                    // location is zeroed and then filled by getLocationOnScreen, which turns the
                    // table-relative point into screen coordinates.
                    refreshView.location[0] = 0;
                    refreshView.location[1] = 0;
                    table.getLocationOnScreen(refreshView.location);
                    left += refreshView.location[0];
                    top += refreshView.location[1];
                    // Centered horizontally on the move-up position, one and a half popup heights above it
                    int x = left - popupWidth / 2;
                    RelativeLayout relative = parent.getExcelLayout();
                    // Gravity 0 places the window by its top-left corner. For example, with left
                    // 300, top 500 and a popup of 200 by 40, x is 200 and y is 500 - 60 = 440.
                    refreshView.popupWindow.showAtLocation(relative, 0, x, (int) (top - popupHeight * 1.5));
                    // showing becomes true only after showAtLocation returns without throwing.
                    refreshView.showing = true;
                } catch (Throwable e) {

                }
            }
        });
    }

    /**
     * Returns true as soon as the popup is flagged as showing, before the posted hide has actually
     * run on the UI thread.
     */
    public final boolean hideCellPopupIfShown() {
        if (cellMenu == null) {
            return false;
        }

        if (cellMenu.showing) {
            runOnUi(new Runnable() {
                @Override
                public final void run() {
                    hideCellPopup();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Tests the workbook's M()/n() first and shows the visibility dialog instead of inserting when
     * they match. Any failure is sent to ErrorReporter.
     */
    public final void insertSheet() {
        try {
            org.apache.poi.hssf.usermodel.WorkbookProtection prot = null;
            if (workbook != null) {
                prot = workbook.M();
            }
            if ((prot != null) && (prot.n())) {
                showSheetVisibilityDialog();
                return;
            }
            InsertSheetCommand command = new InsertSheetCommand();
            // Naming starts from j() + 1. For example, when j() is 3 the first candidate is "Sheet
            // 4". Each non-negative result from a(name) moves to the next number, so "Sheet 5" is
            // tried next, until a negative result is returned.
            int count = workbook.j() + 1; // default naming of
            // a new sheet - Sheet N
            // where N is the next index
            StringBuilder builder = new StringBuilder().append("Sheet ").append(count);
            boolean nameChecked = false;// check if default name is
            // available
            while (nameChecked == false) {
                int index = workbook.a(builder.toString());
                if (index < 0) {
                    nameChecked = true;
                    continue;
                }
                builder = new StringBuilder().append("Sheet ").append(++count);
            }

            // The command inserts the sheet and is then handed to workbook.a. The tab bar and the
            // layout are refreshed only afterwards.
            command.insertSheet(this, workbook, builder.toString());
            workbook.a(command);
            SheetTab sheetBar = getSheetTabBar();
            if (sheetBar != null) {
                sheetBar.refresh();
            }
            postUpdateLayout();
            return;
        } catch (Throwable e2) {
            ErrorReporter.report(activity, e2, null);
        }
    }

    /**
     * Makes the same M()/n() check as insertSheet. When k() returns true, confirmation is handled
     * by a new PropertyFlags. Otherwise, a long toast placed 30 px below the top shows the
     * excel_one_sheet_alert message.
     */
    public final void deleteSheet(int sheetIndex) {
        org.apache.poi.hssf.usermodel.WorkbookProtection prot = null;
        if (workbook != null) {
            prot = workbook.M();
        }
        if ((prot != null) && (prot.n())) {
            showSheetVisibilityDialog();
            return;
        }

        boolean hasMultiple = workbook.k();
        if (hasMultiple) {
            new SheetRemoveListener().onSheetSelected(sheetIndex);
        } else {
            Toast alert = Toast.makeText(activity, R.string.excel_one_sheet_alert, Toast.LENGTH_LONG);
            alert.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 30);
            alert.show();
        }
        System.gc();
    }

    public final void renameSheet(int index) {
        org.apache.poi.hssf.usermodel.WorkbookProtection prot = null;
        String currentName = null;
        try {
            if (workbook != null) {
                prot = workbook.M();
            }
            if ((prot != null) && (prot.n())) {
                showSheetVisibilityDialog();
                return;
            }
            currentName = workbook.c(index);
        } catch (Throwable e) {

            return;
        }

        if (currentName == null) {
            return;
        }
        // activeSheetIndex is stored before the dialog opens. The dialog gets mode 2, with this
        // instance as both its listener and its callback.
        activeSheetIndex = index;
        DialogUtils.show(new SheetNameDialog(activity, 2, this, this, R.string.excel_rename_sheet,
                R.string.excel_sheet_name, currentName));
    }

    /**
     * Returns 0 when the dialog view is null or when the lookup throws, which includes a view that
     * is not an ActionBarMenu and so fails the cast.
     */
    private int getActionBarHeight() {
        try {
            View view = getRootContainer();
            if (view == null) {
                return 0;
            }
            return view.getHeight();
        } catch (Throwable e) {

            return 0;
        }
    }

    private FontsCache fontsCache = null;

    @Override
    public final void onDragSelection(int oldIndex, int newIndex) {
        // Keeps the same sheet active after a tab is dragged from oldIndex to newIndex. For a drag
        // from 1 to 4, min is 1, max is 4 and step is -1. An active sheet 3 becomes 2, because the
        // tabs in between shift left. If the dragged tab itself was active (index 1), index 4 is
        // selected. An active sheet outside 1 to 4 is left alone. For a drag from 4 to 1, step is
        // +1 and an active sheet 2 becomes 3.
        int currIndex = getActiveSheetIndex();

        int minIndex = oldIndex > newIndex ? newIndex : oldIndex;
        int maxIndex = oldIndex > newIndex ? oldIndex : newIndex;
        int step = oldIndex > newIndex ? 1 : -1;

        if (currIndex < minIndex) {
            return;
        }

        if (currIndex > maxIndex) {
            return;
        }

        selectSheet(currIndex != oldIndex ? currIndex + step : newIndex);
    }

    public final void reorderSheets(int from, int to, int sheetIndexesCount) {
        // A target equal to the count is ignored, so nothing is reordered and the layout is not
        // redrawn.
        if (to == sheetIndexesCount) {
            return;
        }
        org.apache.poi.hssf.usermodel.WorkbookProtection wp = null;
        try {
            if (workbook != null) {
                wp = workbook.M();
            }

            // When the workbook's M() object reports n(), the sheet visibility dialog is shown and
            // no command runs. hideSheet and showSheetOptions use the same guard.
            if (wp != null && wp.n()) {
                showSheetVisibilityDialog();
                return;
            }

            // The command position is derived from the count and both indexes. With a count of 5,
            // from 1 and to 3, the position is 5 - 3 + 1 = 3. A negative result ends the call with
            // no command.
            int position = sheetIndexesCount - to + from;
            if (position < 0) {
                return;
            }

            // Reorder sheet
            ReorderSheetsComand swapCommand = new ReorderSheetsComand();
            swapCommand.moveSheet(this, workbook, from, position);
            // The reorder is applied by handing the command to workbook.a rather than moving
            // sheets directly.
            workbook.a(swapCommand);

            // Redraw sheet tab
            postUpdateLayout();
        } catch(Throwable ignore) {}
    }

    protected final void exportPdf() {
        try {
            // A missing document or document name falls back to the untitled file name string, so
            // a file is always named.
            String fileName = documentInfo != null && documentInfo._name != null
                    ? documentInfo._name : getString(R.string.untitled_file_name);

            // The PDF goes into the export folder (My Documents) as the name plus ".pdf", so a
            // document named Budget becomes Budget.pdf there (Budget (1).pdf when that is taken).
            // pendingUri keeps that target for later use.
            File exportDir = new File(FileTypeUtils.getExportDirUri().getPath());
            exportDir.mkdirs();
            pendingUri = Uri.fromFile(FileUtils.makeUniqueNamedFile(exportDir, fileName, ".pdf"));
            startPdfExport(pendingUri);
        } catch(Throwable ignore) {}
    }

    // Create PDF document
    private void startPdfExport(Uri uri) {
        // The exporter is started before its progress dialog exists. If building the dialog fails,
        // the inner catch only clears exportProgressDialog and the export keeps running without
        // visible progress.
        try {
            pdfExporter = new PdfExporter(this, uri, new PdfExportProgressListener());
            pdfExporter.start();

            String fileName = FileUtils.getFileName(uri.getPath());

            try {
                ExportProgressDialog dialog = new ExportProgressDialog(activity, fileName);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pdfExporter != null) {
                            // Cancelling the dialog only sets the exporter's cancelled flag and
                            // leaves the pdfExporter reference in place. onClosed is the path that
                            // also clears the reference.
                            pdfExporter.cancelled = true;
                        }
                    }
                });

                dialog.listener = new ExportProgressDialog.Listener() {
                    @Override
                    public final void onClosed() {
                        if (exportProgressDialog != null) {
                            try {
                                exportProgressDialog.dismiss();
                                exportProgressDialog = null;
                            } catch (Throwable ignore) {}
                        }
                        if (pdfExporter != null) {
                            pdfExporter.cancelled = true;
                            pdfExporter = null;
                        }
                    }
                };

                exportProgressDialog = dialog;
                DialogUtils.show(exportProgressDialog);
                // The positive button is hidden, so the dialog offers only cancel or close while
                // the export runs.
                exportProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

            } catch (Throwable err) {
                exportProgressDialog = null;
            }

        } catch (Throwable err) {
            // If starting the exporter itself throws, any dialog is dismissed and both references
            // are cleared, so later closes and cancels see nothing to stop.
            try {
                if (exportProgressDialog != null) {
                    exportProgressDialog.dismiss();
                    exportProgressDialog = null;
                }

            } catch (Throwable ignore) {}

            pdfExporter = null;
        }
    }

    public static boolean isAmazonDevice() {
        // The result depends on Build.MANUFACTURER matching the given string. Any exception while
        // reading the Build fields yields false.
        try {
            if (Build.MANUFACTURER.equals("Amazon")) {
                if (!Build.MODEL.equals("Kindle Fire") && !Build.MODEL.startsWith("KF")) {
                    return true;
                }
                return true;
            }
            return false;
        } catch (Throwable ex) {
            return false;
        }
    }

    protected final void hideAdBanner() {
        // Changes a view, so it must run on the UI thread, and hideAdBannerOnUi posts it there. If
        // setVisibility throws, adBannerShown keeps its previous value.
        try {
            getAdBannerView().setVisibility(View.GONE);
            adBannerShown = false;
        } catch (Throwable ignore) {}
    }

    @TargetApi(19)
    protected final void printDocument() {
        // The Android print framework exists from API 19, which is why the method is annotated
        // that way. The current zoom and tableState are passed along to the printer.
        ExcelPrinter.getInstance().print(this, documentInfo, zoomPercent, tableState);
    }

    @Override
    protected final void exportPdfToDefaultFolder() {
        // The app's external files directory is created when missing. If it is null, java.io.File
        // treats the null parent as absent and resolves the name on its own.
        File dir = FileUtils.getAppExternalFilesDir();
        if (dir != null) {
            boolean exists = dir.exists();
            if (!exists) {
                dir.mkdirs();
            }
        }

        String name = documentInfo._name;

        if (name == null){
            name = getString(R.string.untitled_file_name);
        }

        // cachedFile keeps the export target, named the document name plus ".pdf", for use after
        // the export.
        cachedFile = new File(dir, name + ".pdf");
        startPdfExport(Uri.fromFile(cachedFile));
    }

    @Override
    protected final boolean isTemplateFileName(String extension) {
        // The argument includes the leading dot and matching ignores case. For example, ".XLTX"
        // returns true and ".xlsx" returns false.
        if (extension.equalsIgnoreCase(".xltx")) {
            return true;
        }

        if (extension.equalsIgnoreCase(".xlt")) {
            return true;
        }

        if (extension.equalsIgnoreCase(".ots")) {
            return true;
        }

        return false;
    }

    protected final void saveThumbnail() {
        try {
            // No thumbnail is made before a workbook is loaded. Any failure while rendering or
            // storing the preview is ignored.
            if (workbook == null) {
                return;
            }

            Bitmap preBmp = createPreviewBitmap();

            setThumbnail(preBmp);
        } catch (Throwable ignore) {}
    }

    @Override
    protected final void setupPdfExportActionBar() {
        try {
            // A TableActionMode with the PDF export menu replaces tableState. Zoom 25 and
            // isPrinting switch the grid into a reduced page preview until the mode ends.
            tableState = new TableActionMode(this, new ModeChangeListener(), R.menu.excel_export_to_pdf_action_bar);

            TableView tableControl = getTableView();
            if (tableControl != null) {
                tableControl.setZoom(25);
                tableControl.isPrinting = true;
                tableControl.postInvalidate();
            }

        } catch (Throwable ignore) {}
    }

    @Override
    protected final void setupPrintActionBar() {
        try {

            // Same preview setup as for PDF export, but with the print listener and the print
            // menu.
            tableState = new TableActionMode(this, new PrintActionListener(), R.menu.excel_print_action_bar);

            TableView tableControl = getTableView();

            if (tableControl != null) {
                tableControl.setZoom(25);
                tableControl.isPrinting = true;
                tableControl.postInvalidate();
            }

        } catch (Throwable ignore) {}
    }

    @Override
    protected final boolean hasCustomToolbar() {
        // True only while a password is set on this viewer.
        return password != null;
    }

    public final boolean isInlineEditorShown() {
        boolean isShown;
        try {
            // A missing chart editor counts as not shown. The visible flag is checked first,
            // isOpen() only when that flag is false, and any exception also yields false.
            if (chartEditor == null) {
                return false;
            }

            if (chartEditor.visible) {
                return true;
            }

            isShown = chartEditor.isOpen();
        } catch (Throwable ignore) {
            return false;
        }

        return isShown;
    }

    public final void hideSheet(int sheetIndex) {
        org.apache.poi.hssf.usermodel.WorkbookProtection wp = null;
        try {
            if (workbook != null) {
                // Hiding is blocked by the same M().n() check as reordering. When allowed, a
                // HideSheetCommand is handed to workbook.a and the tab layout is refreshed.
                wp = workbook.M();
            }

            if (wp != null && wp.n()) {
                showSheetVisibilityDialog();
                return;
            }

            HideSheetCommand hideCommand = new HideSheetCommand();
            hideCommand.hideSheet(this, workbook, sheetIndex);

            workbook.a(hideCommand);
            postUpdateLayout();

        } catch (Throwable ignore) {}
    }

    public final void showSheetOptions() {
        org.apache.poi.hssf.usermodel.WorkbookProtection wp = null;
        // Unlike hideSheet and reorderSheets, this method has no catch, so exceptions from the
        // check or from showing the dialog reach the caller.
        if (workbook != null) {
            wp = workbook.M();
        }

        if (wp != null && wp.n()) {
            showSheetVisibilityDialog();
            return;
        }

        DialogUtils.show(new SheetOptionsDialog(this));
    }

    /**
     * Switches the cell editor between range picking and normal editing.
     * @param isInlineEdit true while a range is being picked
     */
    public final void setInlineEditMode(boolean isInlineEdit) {
        // Viewer-only builds never switch modes, so the text boxes and popup bar keep their
        // current state.
        if (ExcelFlags.viewOnly) {
            return;
        }

        // A call with the current mode returns early, so the text is not copied between the boxes
        // again and the popup bar is not rebuilt.
        if (inlineEditMode == isInlineEdit) {
            return;
        }

        try {
            inlineEditMode = isInlineEdit;

            // Set sheet tab mode
            if (sheetTab != null) {
                // The sheet tab receives the same mode flag and is redrawn, so its drawing follows
                // the current editing state.
                final SheetTab sheetTab2 = sheetTab;
                sheetTab2.inlineEditMode = isInlineEdit;
                sheetTab2.postInvalidate();
            }

            // Find elements
            ImageButton fxButton = getFxButton();
            CellEditText textBox = (CellEditText) rootView.findViewById(R.id.cell_text);
            CellEditText textBoxViewer = (CellEditText) rootView.findViewById(R.id.cell_text_viewer);

            // Apply text for inline editor
            if (isInlineEdit) {
                // Text moves from the box being hidden into the box being shown, so the visible
                // editor always shows the same contents during the switch.
                textBoxViewer.setTextForced(textBox.getText());
            } else {
                textBox.setTextForced(textBoxViewer.getText());
            }

            // Entering range picking hides the fx button, disables editing, cancels the text box
            // and hides any validation popup. Setting cellMenu to null means no popup bar appears
            // while cells are clicked to pick a range.
            if (isInlineEdit) {
                fxButton.setVisibility(View.INVISIBLE);

                textBox.setVisibility(View.GONE);
                textBoxViewer.setVisibility(View.VISIBLE);
                setEditingEnabled(false);

                cancelTextBox();
                hideValidationPopup();

                cellMenu = null;
            }
            else {
                fxButton.setVisibility(View.VISIBLE);

                textBox.setVisibility(View.VISIBLE);
                textBoxViewer.setVisibility(View.GONE);
                setEditingEnabled(true);

                // Leaving range picking builds a new PopupBarController, so cell popups work
                // again.
                cellMenu = new PopupBarController(this);
            }

            // Call GC
            System.gc();


        } catch(Throwable ignore) {}
    }

    private void beginRangeSelection(com.dalnevia.office.excel.ui.RangeSelector.RangeSelectListener callback, String bufferedText, String fixedRange, boolean dependsOnCurrent) {
        // The new TableViewState replaces any previous one in tableHelper. The toast is centred
        // and long so the prompt to pick a range is hard to miss.
        tableHelper = new TableViewState(this, callback, bufferedText, fixedRange, dependsOnCurrent);

        Toast toast = Toast.makeText(activity, R.string.excel_selection_manager_select_range, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public final void selectRangeForInput(com.dalnevia.office.excel.ui.RangeSelector.RangeSelectListener callback, String buffertedText, boolean enableCols, boolean enableRows, boolean dependsOnCurrent) {
        // Inline edit mode and range highlighting are switched on before any check, so even the
        // fallback paths below start picking with the editor already swapped.
        try {

            String caption;
            Selection rangeSelection = null;

            // Set inline edit mode
            setInlineEditMode(true);

            // Apply range border
            setRangeHighlight(true);

            // With no workbook, table view or current sheet there is nothing to preselect, so
            // picking starts with the localized select-range caption.
            if (workbook == null) {
                caption = getString(R.string.excel_selection_manager_select_range);
                beginRangeSelection(callback, caption, buffertedText, dependsOnCurrent);
                return;
            }

            TableView tbl = getTableView();
            if (tbl == null) {
                caption = getString(R.string.excel_selection_manager_select_range);
                beginRangeSelection(callback, caption, buffertedText, dependsOnCurrent);
                return;
            }

            // Setup table control
            tbl.restrictToCurrentSheet = !dependsOnCurrent;
            tbl.allowColumnSelection = enableCols;
            tbl.allowRowSelection = enableRows;

            // Get selected sheet
            int selectedSheet = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.HSSFSheet cursheet = workbook.f(selectedSheet);
            if (cursheet == null) {
                caption = getString(R.string.excel_selection_manager_select_range);
                beginRangeSelection(callback, caption, buffertedText, dependsOnCurrent);
                return;
            }

            // Parse selection
            rangeSelection = Selection.Parser.parse(buffertedText, workbook);
            if (rangeSelection == null) {

                if (cursheet.b.streamMode) {

                    caption = getString(R.string.excel_selection_manager_select_range);
                    beginRangeSelection(callback, caption, buffertedText, dependsOnCurrent);
                    return;
                }

                // Select initial
                selectSheet(selectedSheet);
                setCurrentSheet(selectedSheet);

                // Start range selection
                String curText = tbl.getSelectionRangeAsText();
                beginRangeSelection(callback, curText, buffertedText, dependsOnCurrent);
                return;
            }
            else {

                // Parsed text moves the view to the parsed sheet and selection. For example, a
                // result with _sheetIndex 1, top 2, left 1, bottom 4 and right 3 selects that
                // block on sheet 1. When c_3 is set, a negative sheet index falls back to the
                // caption instead.
                if (cursheet.b.streamMode) {

                    if (rangeSelection._sheetIndex < 0) {
                        caption = getString(R.string.excel_selection_manager_select_range);
                        beginRangeSelection(callback, caption, buffertedText, dependsOnCurrent);
                        return;
                    }


                    // Apply selection
                    selectSheet(rangeSelection._sheetIndex);
                    setCurrentSheet(rangeSelection._sheetIndex);

                    // Set current selection
                    tbl.selectRange(rangeSelection.top, rangeSelection.left, rangeSelection.bottom, rangeSelection.right, rangeSelection.selRow, rangeSelection.selCol);

                    // Redraw
                    tbl.postInvalidate();

                    // Start range selection
                    beginRangeSelection(callback, buffertedText, buffertedText, dependsOnCurrent);
                    return;
                }
                else {

                    // Apply selection
                    selectSheet(rangeSelection._sheetIndex);
                    setCurrentSheet(rangeSelection._sheetIndex);

                    // Set current selection
                    tbl.selectRange(rangeSelection.top, rangeSelection.left, rangeSelection.bottom, rangeSelection.right, rangeSelection.selRow, rangeSelection.selCol);

                    // Redraw
                    tbl.postInvalidate();

                    // Start range selection
                    beginRangeSelection(callback, buffertedText, buffertedText, dependsOnCurrent);
                    return;
                }
            }


        } catch (Throwable err) {
            // Any failure abandons picking completely and resets the table and editor state.
            clearRangeSelection();
        }
    }

    public final void clearRangeSelection() {
        // Drops the picking state without reporting to the callback, unlike finishRangeSelection,
        // which marks the callback accepted or not.
        tableHelper = null;

        TableView tbl = getTableView();
        // The table view is used without a null check. Its flags go back to the defaults: any
        // sheet, and columns and rows allowed.
        tbl.restrictToCurrentSheet = false;
        tbl.allowColumnSelection = true;
        tbl.allowRowSelection = true;

        // Disable inline edit
        setInlineEditMode(false);

        // Hide range border
        setRangeHighlight(false);
    }


    private void finishRangeSelection(boolean handled) {
        if (tableHelper != null) {
            // Release handler
            TableViewState state = tableHelper;
            try {
                // The callback is told whether the range was handled and is then detached, so it
                // cannot be reported twice.
                if (state.pendingCallback != null) {
                    state.pendingCallback.accepted = handled;
                    state.pendingCallback = null;
                }
                if (state.hintPopup != null) {
                    state.hintPopup.dismiss();
                    state.hintPopup = null;
                }
            } catch (Throwable ignore) {}
            tableHelper = null;
        }

        // Hide inline editor
        if (inlineEditMode) {
            setInlineEditMode(false);
        }
    }

    // Set range highlight mode
    private void setRangeHighlight(boolean isEnabled) {
        TableView tbl;

        tbl = getTableView();
        if (tbl == null) {
            return;
        }

        // Repeated calls with the same value skip the redraw.
        if (tbl.highlightRange == isEnabled) {
            return;
        }

        tbl.highlightRange = isEnabled;
        tbl.postInvalidate();
    }

    private void releaseActionBar() {

        // tableState is released only after its action mode reports finished. A mode that is still
        // active keeps its reference.
        if (tableState == null) {
            return;
        }

        if (!tableState.finished) {
            return;
        }

        tableState = null;
    }

    @Override
    public final void runOnUi(Runnable toRun) {
        // When the fragment has no activity, the runnable is dropped without running, so posted
        // refreshes are lost after detaching.
        if (activity != null) {
            activity.runOnUiThread(toRun);
        }
    }

    final void scheduleUpdate(final int index) {
        Handler handler = AppContext.handler;
        // Any update still queued is removed first, so a quick series of calls refreshes only the
        // last index. Calls with 2 and then 3 before the handler runs produce only
        // refreshSheet(3).
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        pendingRunnable = () -> refreshSheet(index);
        handler.post(pendingRunnable);
    }


    final void refreshLayout(boolean showSheetTab) {
        // The toolbar is always unhidden, whatever the value of showSheetTab.
        setToolbarHidden(false);
        setSheetTabsVisible(showSheetTab);
    }

    @Override
    public final ViewGroup getAdContainer() {
        try {
            // No container is returned when no banner provider is configured or when the found
            // view is not a ViewGroup. Exceptions also yield null.
            if (!com.mb.android.ads.AdLogicFactory.isBannerEnabled()) {
                return null;
            }

            View adView = secondaryLayout.findViewById(R.id.excel_ad_container);

            if (adView instanceof ViewGroup) {
                return (ViewGroup)adView;
            }
            return null;
        } catch (Throwable ignore) {
            return null;
        }
    }

    public final View findViewByIdRes(int id) {
        // Searches only inside rootView, so views outside this fragment's layout are not found.
        return rootView.findViewById(id);
    }

    @Override
    public final void showAdBanner() {
        try {
            // The visibility change is posted to the UI thread, and the shown flag is set only
            // after setVisibility succeeds.
            runOnUi(new Runnable() {
                @Override
                public final void run() {
                    ExcelViewer viewer = ExcelViewer.this;
                    try {
                        viewer.getAdBannerView().setVisibility(View.VISIBLE);
                        viewer.adBannerShown = true;
                    } catch (Throwable ignore) {}
                }
            });
        } catch (Throwable ignore) {}
    }

    @Override
    public final void hideAdBannerOnUi() {
        try {
            runOnUi(new Runnable() {
                @Override
                public final void run() {
                    hideAdBanner();
                }
            });
        } catch (Throwable ignore) {}
    }

    public final SpinnerProUIOnlyNotify getFontNameSpinner() {
        // The lookup is cached on first use, so the toolbar must already contain the item. After
        // that the same view is reused even if the toolbar is rebuilt.
        if (fontNameSpinner == null) {
            fontNameSpinner = (SpinnerProUIOnlyNotify) getToolbar().findItemView(R.id.excel_font_name);
        }
        return fontNameSpinner;
    }

    private ToolbarSpinner getFontSizeSpinner() {
        // Cached in the same way as the font name spinner.
        if (fontSizeSpinner == null) {
            fontSizeSpinner = (ToolbarSpinner) getToolbar().findItemView(R.id.excel_font_size);
        }
        return fontSizeSpinner;
    }

    public final BordersButton getBordersButton() {
        // Cached in the same way. BordersColorListener copes with a null result here.
        if(bordersButton == null){
            bordersButton = (BordersButton) getToolbar().findItemView(R.id.excel_border);
        }

        return bordersButton;
    }

    final void populateFontList() {
        try {
            // The array is sized for the worst case: built-in names from index 1 onward, every
            // workbook font and every system font. count tracks the filled prefix. Say there are 4
            // built-in entries, so 3 are used. Add 2 workbook fonts, one of which repeats a
            // built-in, and 1 new system font. The array holds 3 + 2 + 1 = 6 slots, and count ends
            // at 5.
            short xf_c = workbook.o();
            int maxFontsCount = (FontFormatDialog2.FONT_NAMES.length - 1) + xf_c;
            ArrayList<String> sysFonts = FontsManager.getAvailableFontNames();
            String[] fonts2 = new String[maxFontsCount + sysFonts.size()];
            short i = 1;
            // Index 0 of FontFormatDialog2.FONT_NAMES is skipped, so built-in names go into the array from
            // slot 0.
            while (i < FontFormatDialog2.FONT_NAMES.length) {
                fonts2[i - 1] = FontFormatDialog2.FONT_NAMES[i];
                i = (short) (i + 1);
            }

            short count = (short) (FontFormatDialog2.FONT_NAMES.length - 1);

            for (int i2 = 0; i2 < xf_c; i2++) {

                String fontName = workbook.a((short) i2).a.field_11_font_name;
                boolean add = true;

                if (fontName != null) {
                    // The duplicate test scans only the first count slots, which are always
                    // filled, so compareToIgnoreCase never meets an empty slot. Matching ignores
                    // case.
                    for (short j = 0; j < count; j = (short) (j + 1)) {
                        if (fonts2[j].compareToIgnoreCase(fontName) == 0) {
                            add = false;
                            break;
                        }
                    }
                } else {
                    // Workbook fonts without a name are skipped rather than added as null entries.
                    add = false;
                }

                if (add) {
                    count = (short) (count + 1);
                    fonts2[count - 1] = fontName;
                }
            }

            int size = sysFonts.size();
            for ( int i2 = 0; i2 < size; i2++) {

                String fontName = sysFonts.get(i2);

                boolean add = true;

                if (fontName != null) {
                    for (short j = 0; j < count; j = (short) (j + 1)) {
                        if (fonts2[j].compareToIgnoreCase(fontName) == 0) {
                            add = false;
                            break;
                        }
                    }
                } else {
                    add = false;
                }

                // System fonts go through the same case-insensitive check, so a name already
                // present as built-in or from the workbook is listed once.
                if (add) {
                    count = (short) (count + 1);
                    fonts2[count - 1] = fontName;
                }
            }

            final SpinnerProUIOnlyNotify spinner = getFontNameSpinner();

            // Only the filled prefix is copied out, so the spinner list has no null slots before
            // sorting.
            fontNames = new String[count];
            for (int i3 = 0; i3 < count; i3++) {
                fontNames[i3] = fonts2[i3];
            }

            Arrays.sort(fontNames, String.CASE_INSENSITIVE_ORDER);

            SpinnerAdapter srca = spinner.getAdapter();
            // The adapter's items are set to null, so it does not keep showing the old list.
            if (srca instanceof FontNameAdapter) {
                ((FontNameAdapter) srca).items = null;
            }

            // Font logic loads asynchronously the first time and is cached in fontsLogic. Later
            // calls set up the spinner right away with the cached value.
            if (fontsLogic == null) {

                FontsBizLogic.loadFonts(getActivity(), new FontsBizLogic.FontsCallback() {
                    @Override
                    public final void onFontsLoaded(FontsBizLogic.FontSelection actions) {
                        ExcelViewer.this.fontsLogic = actions;
                        ExcelViewer.this.setupFontNameSpinner(spinner, ExcelViewer.this.fontsLogic);
                    }
                });
            } else {
                setupFontNameSpinner(spinner, fontsLogic);
            }

            ToolbarSpinner spinner2 = getFontSizeSpinner();
            // The size spinner gets a fresh adapter and listener on every call, and selects entry
            // 4 through setSelectionByCode. pendingRequest is reset to -1 afterwards.
            spinner2.setAdapter(new EditableSpinnerAdapter(activity, R.layout.excel_fontsize_bar_item, R.id.spinnerTarget, FontFormatDialog2.FONT_SIZE_VALUES));
            spinner2.setOnItemSelectedListener(new FontSizeSelectedListener());
            spinner2.setSelectionByCode(4);
            pendingRequest = -1;

        } catch (Throwable ignore) {}
    }

    boolean chartEditing;

     // The spinner starts at position 0 unless its adapter implements FontNameAdapter and
     // reports a selected position. The listener is installed before setSelectionWONotify, which
     // moves the spinner without firing it, so the initial selection is not applied as a user
     // edit.
     private void setupFontSpinner(SpinnerProUIOnlyNotify fontSizeSpinner, FontsBizLogic.FontSelection fontSelection)
     {
         SpinnerAdapter spAdapter = FontNameAdapter.create(this, fontSelection);
         fontSizeSpinner.setAdapter(spAdapter);
         int pos = 0;

         if (spAdapter instanceof FontNameAdapter)
             pos = pos + ((FontNameAdapter)spAdapter).getHeaderCount();

         fontSizeSpinner.setOnItemSelectedListener(new FontNameSelectedListener());		 
         fontSizeSpinner.setSelectionWONotify(pos);
     }

    // fontSize is a spinner index that indexToFontSize converts to a point size, and a negative
    // index means no concrete size. On the cell path a negative index still marks the selection
    // edited and refreshes. On the text-box path it does nothing.
    protected final void applyFontSize(int fontSize) {
        final TableView tableView = getTableView();
        if (tableView == null) {
            return;
        }
        if (!tableView.isTextBoxEditing()) {
            // Focused fields are updated before the index check, so they are updated on the
            // negative-index path as well.
            updateFocusedFields();
            if (fontSize < 0) {
                selectionState.markEdited();
                scheduleRefresh();
                return;
            }
            int size = FontFormatDialog2.indexToFontSize(fontSize);
            int activeSheetIndex = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.SheetProtection pRanges = null;
            if (workbook != null) {
                org.apache.poi.hssf.usermodel.HSSFSheet s = workbook.f(activeSheetIndex);
                if (s != null) {
                    pRanges = s.B();
                }
            }
            // When the active sheet's B() result is non-null and its u() returns true,
            // showSheetOptions is opened instead and the size is not applied.
            if (pRanges != null && pRanges.u()) {
                showSheetOptions(activeSheetIndex);
            } else {
                // The chosen size is kept in pendingRequest and narrowed to short for the table
                // call.
                pendingRequest = size;
                getTableView().setCellFontSize((short)size);
                selectionState.markEdited();
                scheduleRefresh();
            }
        } else {
            if (fontSize < 0) {
                return;
            }
            int size = FontFormatDialog2.indexToFontSize(fontSize);
            TextBoxEditManager editManager = tableView.getTextBoxEditManager();
            if (editManager != null) {
                editManager.setAttribute(5, size);
            }
        }
    }

     // With defPosition of 0 or more, any custom entry is cleared and defPosition is returned.
     // With a negative defPosition, index is added as a custom string entry and its position is
     // returned, which equals the count before the add. For example, with 10 items and index 13,
     // "13" becomes item 10 and 10 is returned. Any negative result, including a null spinner or a
     // non-editable adapter with a negative defPosition, maps to 4.
     private static int resolveSpinnerValue(ToolbarSpinner spinner, 
             int index, int defPosition) 
     {
        int result = defPosition;
        if (spinner != null) {
            SpinnerAdapter ad = spinner.getAdapter();

            if (ad instanceof EditableSpinnerAdapter) {
                EditableSpinnerAdapter adapter = (EditableSpinnerAdapter) ad;
                if (defPosition < 0) {
                    String value = String.valueOf(index);
                    adapter.clearCustomValue();
                    adapter.customValue = value;
                    if (adapter.customValue == null) {
                        result = -1;
                    } else {
                        result = adapter.getCount();
                        adapter.add(adapter.customValue);
                    }
                } else {
                    adapter.clearCustomValue();
                }

            }
        }
        return result < 0 ? 4 : result;
     }

     // Places an empty ARGB_8888 bitmap under the icon in a LayerDrawable, which is the shape
     // tintMenuIcon later paints into. The bitmap is at least as large as the icon and as bounds
     // rounded up. For example, a 24x24 icon with bounds.right 30.2 gives a width of 31. CENTER
     // gravity keeps a bitmap icon from stretching over the larger layer. A null icon throws
     // inside the try and leaves the item unchanged.
     public static void applyMenuIconBitmap(MenuItem item, RectF bounds) 
     {
         try { 
             Drawable menuitemIcon = item.getIcon();

             if (menuitemIcon instanceof BitmapDrawable) ((BitmapDrawable)menuitemIcon).setGravity(Gravity.CENTER);

             int iconWidth = menuitemIcon.getIntrinsicWidth();
             int iconHeight = menuitemIcon.getIntrinsicHeight();

             iconWidth = Math.max(iconWidth, (int)Math.ceil(bounds.right));
             iconHeight = Math.max(iconHeight, (int)Math.ceil(bounds.bottom));

             Bitmap b = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);

             BitmapDrawable pencilBitmapDraw = new BitmapDrawable(b);

             Drawable[] layersArray = new Drawable[2];

             layersArray[0] = pencilBitmapDraw;
             layersArray[1] = menuitemIcon;

             LayerDrawable menuitemIconLayers = new LayerDrawable(layersArray);

             item.setIcon(menuitemIconLayers);
         } catch (Throwable tw) {  }
     }

     // The tinted flags are set before the icon is checked, so they become true even if the icon
     // is not layered and nothing is painted.
     private void tintMenuIcon(MenuItem item, int color, RectF bounds)
     {
         try {
             if (item.getItemId() == R.id.excel_highlight_button) highlightIconTinted = true;
             if (item.getItemId() == R.id.excel_text_color_button) textColorIconTinted = true;

             Drawable menuitemIcon = item.getIcon();

             if (menuitemIcon instanceof LayerDrawable)
             {			
                 LayerDrawable bitmapDrawable = (LayerDrawable)menuitemIcon;

                 BitmapDrawable pencilBitmapDraw = (BitmapDrawable)bitmapDrawable.getDrawable(0);
                 Bitmap pencilBitmap = pencilBitmapDraw.getBitmap();

                 // The bottom layer is cleared to transparent with CLEAR and then filled with
                 // color over bounds, with each edge rounded. This repaints the color strip under
                 // the original icon.
                 Canvas c = new Canvas(pencilBitmap);
                 c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                 // The shared gridPaint is reused and left with FILL style and this color, so code
                 // that draws with gridPaint later sees these settings.
                 Paint p = gridPaint;
                 p.setStyle(Paint.Style.FILL);
                 p.setColor(color);
                 c.drawRect(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom), p);

                 // Both the bitmap layer and the LayerDrawable are invalidated so the menu redraws
                 // with the new pixels.
                 pencilBitmapDraw.invalidateSelf();
                 menuitemIcon.invalidateSelf();
             }
         } catch (Throwable tw) { }
     }

     // The color is stored and textColorIconTinted is reset before any table work, so the stored
     // color updates even when no table view exists or the call throws.
     public final void setFontColor(int color)
     {
         textColor = color;
         textColorIconTinted = false;

         try
         {			 
             TableView tableView = getTableView();
             if (tableView == null) { return; }
             // On the cell path the RGB color is applied, the layout is refreshed and a garbage
             // collection is requested. On the text-box path the color goes to the edit manager as
             // attribute 6.
             if (!tableView.isTextBoxEditing()) { 
                 tableView.setCellFontColorRGB(color);
                 refreshLayout();
                 System.gc();
                 return; 
             }

             TextBoxEditManager edit = tableView.getTextBoxEditManager();
             if(edit != null)
                 edit.setAttribute(6, color);
         } 
         catch (Throwable tw) { }
     }

    // autoCommit is always set to true here. Toolbar visibility comes from checking the current
    // resource Configuration.
    private void loadConfiguration() {
        try {
            Resources res = getResources();
            Configuration configuration = res.getConfiguration();
            autoCommit = true;
            isToolbarVisible = VersionCompatibilityUtils.get().checkConfiguration(
                    configuration);

        } catch (Throwable tw) {
        }

    }

    public final void setHeaderText(CharSequence title) 
    {
        try 
        {
            // A null title becomes an empty string, so the header text is cleared rather than left
            // unchanged.
            if(title == null) {
                title = "";
            }

            getHeaderTextView().setText(title);
        }
        catch (Throwable tw) { }
    }

    public final void setToolbarItemsEnabled(boolean isEnabled) {
        try {
            getTwoRowToolbar().setAllItemsEnabled(isEnabled);
        } catch (Throwable tw) {}
    }

    // Returns d() of the active sheet. With no active sheet, or when that lookup throws, it
    // returns true, and the throwable is passed to ThrowableExtension.printStackTrace.
    public final boolean isCurrentSheetEditable() 
    {
        try {
            org.apache.poi.hssf.usermodel.HSSFSheet sheetViewModel = getActiveSheet();

            if(sheetViewModel != null) {
                boolean editable = sheetViewModel.d();

                return editable;
            }
        }
        catch (Throwable tw) { ThrowableExtension.printStackTrace(tw); }

        return true;
    }

    // The work is posted through runOnUi and reads the current border styles and color from the
    // BordersButton. It stops silently if the button, table view, selection or selection style is
    // missing. It also stops, after opening showSheetOptions, when the active sheet's B() result
    // is non-null and its u() returns true.
    public final void applyBorders() {
        try {
        runOnUi(new Runnable() {

            @Override
            public final void run() {
                try {
                    BordersButton v = getBordersButton();
                    if (v == null) {
                        return;
                    }
                    TableView tableView = getTableView();
                    if (tableView == null) {
                        return;
                    }
                    Selection selection = tableView.getSelection();
                    if (selection == null) {
                        return;
                    }
                    org.apache.poi.hssf.usermodel.HSSFCellStyle style = tableView.getSelectionStyle();
                    if (style == null) {
                        return;
                    }
                    org.apache.poi.hssf.usermodel.HSSFCellStyle selectionStyle = workbook
                            .q();

                    int activeSheetIndex = getActiveSheetIndex();
                    org.apache.poi.hssf.usermodel.SheetProtection pRanges = null;
                    if (workbook != null) {
                        org.apache.poi.hssf.usermodel.HSSFSheet s = workbook.f(activeSheetIndex);
                        if (s != null) {
                            pRanges = s.B();
                        }
                    }
                    if (pRanges != null && pRanges.u()) {
                        showSheetOptions(activeSheetIndex);
                        return;
                    }

                    // A span is multiple when its first and last indices differ. For example, top
                    // 2 and bottom 5 gives multipleRows true, and a single cell gives both false.
                    boolean multipleRows = selection.top != selection.bottom;
                    boolean multipleCols = selection.left != selection.right;

                    selectionStyle.a(style);

                    org.apache.poi.hssf.usermodel.BorderEdit builder = new org.apache.poi.hssf.usermodel.BorderEdit(
                            selectionStyle, multipleRows, multipleCols);

                    builder.h(true);
                    builder.i(false);
                    builder.b(false);
                    builder.a(false);
                    builder.e(false);
                    builder.g(false);

                    builder.c = true;
                    builder.d = true;

                    // The button's RGB int is turned into a byte array whose first three entries
                    // are looked up in the workbook palette. a() is tried first, and c() is tried
                    // when a() returns null.
                    int bordersColorRGB = v.getBordersColor();
                    byte[] bordersColorRGBArray = org.apache.poi.hssf.b.PaletteColor
                            .a(bordersColorRGB);

                    org.apache.poi.hssf.usermodel.HSSFPalette colorPalette = workbook.j.s();

                    org.apache.poi.hssf.b.PaletteColor cti = colorPalette.a(
                            bordersColorRGBArray[0], bordersColorRGBArray[1],
                            bordersColorRGBArray[2]);
                    if (cti == null) {
                        cti = colorPalette.c(
                                bordersColorRGBArray[0], bordersColorRGBArray[1],
                                bordersColorRGBArray[2]);
                    }

                    short bordersColor = cti.a();

                    short border;

                    // Each side's style is always set, even to 0, while its color is set only when
                    // the style is non-zero.
                    border = (short) v.getLeftBorder();
                    builder.f(border);
                    if (border != 0) {
                        builder.j(bordersColor);						
                    }

                    border = (short) v.getRightBorder();
                    builder.g(border);
                    if (border != 0) {
                        builder.k(bordersColor);						
                    }

                    border = (short) v.getTopBorder();
                    builder.h(border);
                    if (border != 0) {
                        builder.l(bordersColor);						
                    }

                    border = (short) v.getBottomBorder();
                    builder.i(border);
                    if (border != 0) {
                        builder.m(bordersColor);						
                    }

                    // Inner vertical and horizontal borders are written only when the builder's b
                    // and a flags are set, which are computed inside the builder from the row and
                    // column spans.
                    if (builder.b) {
                        border = (short) v.getCenterVBorder();
                        builder.r(border);
                        if (border != 0) {
                            builder.s(bordersColor);							
                        }
                    }

                    if (builder.a) {
                        border = (short) v.getCenterHBorder();
                        builder.p(border);
                        if (border != 0) {
                            builder.q(bordersColor);							
                        }
                    }

                    tableView.applyBorder(builder);

                } catch (Throwable tw) {
                }

            }

        });
        } catch (Throwable tw) {
        }

    }

    public final DocumentInfo getDocumentInfo() 
    {
        return documentInfo;
    }

    // For each feature, an item is shown when FeaturesCheck.isVisible is true and marked
    // restricted when canRun is false. The isEnabled* locals hold !canRun, so true means
    // restricted. A null menu returns at once, and an exception stops the updates at that item,
    // leaving later items as they were.
    public static void updateMenuVisibility(Menu pMenu) 
    {
        if (pMenu == null)
            return;

        try
        {
            // EDIT CHARTS
            boolean isVisibleEdit = FeaturesCheck
                    .isVisible(FeaturesCheck.EDIT_CHARTS);
            MenuUtils.setVisible(pMenu,
                    R.id.excel_edit, isVisibleEdit);
            MenuUtils
                    .setVisible(pMenu,
                            R.id.excel_edit_chart,
                            isVisibleEdit);

            boolean isEnabledEdit = !FeaturesCheck.canRun(FeaturesCheck.EDIT_CHARTS);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_edit_chart,
                    isEnabledEdit);

            // INSERT FILTER
            boolean isVisibleFilter = FeaturesCheck
                    .isVisible(FeaturesCheck.INSERT_FILTER);
            MenuUtils.setVisible(pMenu, R.id.t_filter,
                    isVisibleFilter);
            MenuUtils
                    .setVisible(pMenu,
                            R.id.excel_filter_menu,
                            isVisibleFilter);

            boolean isEnabledFilter = !FeaturesCheck
                    .canRun(FeaturesCheck.INSERT_FILTER);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_filter_menu,
                    isEnabledFilter);

            // INSERT CONDITIONAL FORMATTING
            boolean isVisibleFilterForm = FeaturesCheck
                    .isVisible(FeaturesCheck.INSERT_CONDITIONAL_FORMATTING);
            MenuUtils.setVisible(pMenu,
                    R.id.excel_conditional_formatting,
                    isVisibleFilterForm);

            boolean isEnabledFilterForm = !FeaturesCheck
                    .canRun(FeaturesCheck.INSERT_CONDITIONAL_FORMATTING);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_conditional_formatting,
                    isEnabledFilterForm);

            // PRINT
            boolean isVisiblePrint = FeaturesCheck
                    .isVisible(FeaturesCheck.PRINT);
            // PRINT controls the visibility of both t_print and excel_print_as_pdf, but only
            // excel_print_as_pdf is marked restricted.
            MenuUtils.setVisible(pMenu, R.id.t_print,
                    isVisiblePrint);
            MenuUtils
                    .setVisible(pMenu,
                            R.id.excel_print_as_pdf,
                            isVisiblePrint);

            // PRINT AS PDF
            boolean isEnabledPrint = !FeaturesCheck
                    .canRun(FeaturesCheck.PRINT);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_print_as_pdf, isEnabledPrint);

            // SAVE AS PDF
            boolean isVisiblePdf = FeaturesCheck
                    .isVisible(FeaturesCheck.PDF_EXPORT);
            MenuUtils.setVisible(pMenu,
                    R.id.excel_topdf, isVisiblePdf);

            boolean isEnabledPdf = !FeaturesCheck
                    .canRun(FeaturesCheck.PDF_EXPORT);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_topdf, isEnabledPdf);

            // SET PASSWORD
            boolean isVisibleSetPassword = FeaturesCheck
                    .isVisible(FeaturesCheck.SET_PASSWORD);
            MenuUtils.setVisible(pMenu,
                    R.id.excel_protect, isVisibleSetPassword);

            boolean isEnabledSetPassword = !FeaturesCheck
                    .canRun(FeaturesCheck.SET_PASSWORD);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_protect, isEnabledSetPassword);

            // CAMERA PICTURE
            boolean isVisibleCameraPicture = FeaturesCheck
                    .isVisible(FeaturesCheck.CAMERA_PICTURE);
            MenuUtils.setVisible(pMenu,
                    R.id.excel_insert_camera, isVisibleCameraPicture);

            boolean isEnabledCameraPicture = !FeaturesCheck
                    .canRun(FeaturesCheck.CAMERA_PICTURE);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_insert_camera, isEnabledCameraPicture);

            // DEFINE NAMES
            boolean isVisibleDefineNames = FeaturesCheck
                    .isVisible(FeaturesCheck.DEFINE_NAMES);
            MenuUtils.setVisible(pMenu,
                    R.id.excel_add_name, isVisibleDefineNames);

            boolean isEnabledDefineNames = !FeaturesCheck
                    .canRun(FeaturesCheck.DEFINE_NAMES);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_add_name, isEnabledDefineNames);

            // PROTECTION
            boolean isVisibleProtection = FeaturesCheck
                    .isVisible(FeaturesCheck.EXCEL_PROTECTION);

            // The four protection items share one visibility value and one restricted value.
            boolean isDisabledProtection = !FeaturesCheck
                    .canRun(FeaturesCheck.EXCEL_PROTECTION);
            MenuUtils.setVisible(pMenu,
                    R.id.excel_protect_workbook_menu, isVisibleProtection);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_protect_workbook_menu, isDisabledProtection);
            MenuUtils.setVisible(pMenu,
                    R.id.excel_protect_sheet_menu, isVisibleProtection);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_protect_sheet_menu, isDisabledProtection);
            MenuUtils.setVisible(pMenu,
                    R.id.excel_protect_range_menu, isVisibleProtection);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_protect_range_menu, isDisabledProtection);
            MenuUtils.setVisible(pMenu,
                    R.id.excel_protect_range_manager_menu,
                            isVisibleProtection);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_protect_range_manager_menu,
                            isDisabledProtection);

            // FORMAT PAINTER
            boolean isVisibleFormatPainter = FeaturesCheck
                    .isVisible(FeaturesCheck.EXCEL_FORMAT_PAINTER);
            MenuUtils.setVisible(pMenu,
                    R.id.excel_formatpainter, isVisibleFormatPainter);

            boolean isEnabledFormatPainter = !FeaturesCheck
                    .canRun(FeaturesCheck.EXCEL_FORMAT_PAINTER);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_formatpainter, isEnabledFormatPainter);

            //INSERT FROM WEB
            boolean isVisibleWebPicture = FeaturesCheck
                    .isVisible(FeaturesCheck.WEB_PICTURE);
            MenuUtils.setVisible(pMenu,
                    R.id.excel_insert_pic_from_web,
                    isVisibleWebPicture);

            boolean isEnabledWebPicture = !FeaturesCheck
                    .canRun(FeaturesCheck.WEB_PICTURE);
            MenuHelper.setItemRestricted(pMenu,
                    R.id.excel_insert_pic_from_web, isEnabledWebPicture);		

        } catch (Throwable tw) { }
    }
    private com.dalnevia.office.fonts.RetryScheduler waitDispatcher = null;
    private boolean refreshPending = false;
    com.dalnevia.android.ui.dialogs.BusyDialog busyDialog = null;
    public com.dalnevia.office.excel.formattedText.FormattedTextBuilder formattedTextBuilder = null;
    public com.dalnevia.office.excel.tableView.TableViewState tableViewState = null;

    private final class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            boolean first = position == 0;
            ExcelViewer.this.toggleSpellCheck(first);
        }
    }

    protected final class SelectSheetTask implements Runnable {
        int sheetIndex = 0;

        public SelectSheetTask(int sheetIndex) {
            this.sheetIndex = sheetIndex;
        }

        @Override
        public final void run() {
            ExcelViewer.this.selectSheet(sheetIndex);
        }
    }

    protected final class TableRefreshTask implements Runnable {
        @Override
        public final void run() {
            ExcelViewer.this.getTableView().refreshAll();
        }
    }

    final class SheetChoiceListener implements com.dalnevia.office.excel.ui.SheetListDialog.Listener {
        @Override
        public final void onSheetSelected(int index) {
            ExcelViewer.this.selectSheet(index);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null)
            activity.callbacks = activityEvents;

        updateMenuVisibility(menu);

        // Re-applies fonts to the workbook once they have been loaded.
        final Runnable runnable = new Runnable() {

            @Override
            public final void run() {
                if (workbook != null) {
                    loadFonts();
                    org.apache.poi.hssf.usermodel.HSSFWorkbook theBook = workbook;

                    try {
                        final short count = theBook.o();

                        for (int i = 0; i <= count; i++) {
                            final org.apache.poi.hssf.usermodel.HSSFFont font = theBook.a(((short) i));

                            if (font != null) {
                                font.a((Typeface) null);
                            }
                        }
                    } catch (final Throwable th) {
                    }

                    TableView tableView = getTableView();

                    if (tableView != null) {
                        tableView.clearMetricCaches();
                        tableView.invalidateLayout();
                        tableView.postInvalidate();
                    }
                }
            }
        };

        waitDispatcher = new com.dalnevia.office.fonts.RetryScheduler(getActivity(), runnable);

        if (waitDispatcher != null) {
            waitDispatcher.start();
        }

        this.fontChangeListener = new AutoHideListener();

        if (activity != null) {
            try {
                for (final ReceiverEntry item : pendingItems) {
                    if (item != null) {
                        try {
                            AppContext.get().registerReceiver(item.receiver, item.intentFilter);
                        } catch (final Throwable th) {
                        }
                    }
                }
            } catch (final Throwable th) {
            }
        }

        updateLayout();
        StatManager.onEvent(3);

        try {
            DefaultDateFormatUtil.a(org.apache.poi.hssf.formats.DateFormatFactory.fallbackPattern = (org.apache.poi.hssf.formats.DateFormatFactory.fallbackLocale = getResources()
                    .getConfiguration().locale).toString());
        } catch (final Throwable ex) {
        }

        if ( contextMenuController != null ) {
            contextMenuController.refreshMenu();
        }
    }

    public final boolean hasChartView() {
        boolean result;

        final ChartView chartView = (ChartView) rootView.findViewById(R.id.excel_chartview);

        result = chartView != null && (chartView.isShown() || chartView.getVisibility() == View.VISIBLE);

        return result;
    }

    @Override
    public final void onFlagChanged(final String fileName, final boolean isNewFile) {
        this.lastOpenedName = fileName;

        InlineTextRunnable ooff = new InlineTextRunnable(fileName, isNewFile);
        AppContext.handler.post(ooff);
    }

    public final void expandSelectionToMerged() {
        try {
            final TableView tv = getTableView();
            if (tv == null) return;

            if (tv.getVisibility() != View.VISIBLE) {
                return;
            }

            Selection sel = tv.getSelection();

            if (sel == null) {
                return;
            }

            org.apache.poi.hssf.usermodel.HSSFSheet theSheet = tv.getActiveSheet();

            if (theSheet == null) {
                return;
            }

            org.apache.poi.hssf.usermodel.DataValidations mergeTable = theSheet.A();

            if (mergeTable == null) {
                return;
            }

            org.apache.poi.hssf.b.CellRangeAddress bounds = new org.apache.poi.hssf.b.CellRangeAddress(sel);
            org.apache.poi.hssf.usermodel.DataValidations.DataValidation r = mergeTable.a(bounds, null);

            if (r == null) {
                return;
            }

            int n = r.p();

            if ( n <= 0 ) {
                return;
            }

            // Pick the first region that contains the current selection.
            for ( int i=0; i<n; i++ ) {
                org.apache.poi.hssf.b.CellRangeAddress bTest = r.d(i);

                if ( bTest != null && bTest.intersects(bounds) ) {
                    bounds = bTest;
                    break;
                }
            }

            tv.setSelection(bounds);
            tv.postInvalidate();
        } catch (final Throwable th) {
        }
    }

    private void setTableEditable(final boolean editable) {
        try {
            final TableView table = getTableView();
            if (table == null) return;

            if (table.getVisibility() != View.VISIBLE) {
                return;
            }

            table.setCircleInvalid(editable);
            table.postInvalidate();
        } catch (final Throwable th) {
        }
    }

    /** Entry point for starting inline editing.
     * 
     * @param sheetIndex
     * @param ordinal
     * @param dialogText
     * @param addRefs
     * @param absRefs
     */
    public final void startInlineEdit(final int sheetIndex, final com.dalnevia.office.excel.ui.RangeSelectionDialog.Target ordinal, final String dialogText, final boolean addRefs, final boolean absRefs) {
        try {
            chartHelper = new com.dalnevia.office.excel.InlineSelectionState( this, ordinal, dialogText );

            setRangeHighlight(true);

            if (sheetIndex != getActiveSheetIndex()) {
                selectSheet(sheetIndex);
                selectTab(sheetIndex);
            }

            TableView tv = getTableView();

            tv.absoluteRefs = addRefs;
            tv.fullRedraw = absRefs;

            com.dalnevia.office.excel.ui.CellEditText cell = getCellText();

            if ((dialogText != null) && (dialogText.length() > 0)) {
                if (!dialogText.startsWith("=")) {
                    final String txt = "" + dialogText;

                    cell.setTextForced(txt);
                    cell.setSelection(1, txt.length());
                } else {
                    cell.setTextForced(dialogText);
                }
            } else {
                final String txt = "" + tv.getSelectionRangeAsText();

                cell.setTextForced(txt);
                cell.setSelection(1, txt.length());
            }

            cell.requestFocus();
        } catch (final Throwable th) {
            cancelInlineEdit();
        }
    }

    /** Exit inline editing.
     * 
     * @param save
     */
    public final void finishInlineEdit(boolean save) {
        try {
            if (chartHelper != null) {
                com.dalnevia.office.excel.InlineSelectionState helper = (com.dalnevia.office.excel.InlineSelectionState) chartHelper;

                try {
                    if (helper.request != null) {
                        helper.request.confirmed = save;
                        helper.request = null;
                    }
                    if (helper.dialog != null) {
                        helper.dialog.reopen();
                        helper.dialog = null;
                    }
                } catch (final Throwable th) {
                }

                chartHelper = null;
            }
        } catch (final Throwable th) {
            cancelInlineEdit();
        }
    }

    /** Cancel inline editing. */
    public final void cancelInlineEdit() {
        try {
            chartHelper = null;

            TableView tv = getTableView();

            tv.absoluteRefs = true;
            tv.fullRedraw = true;

            setRangeHighlight(false);
            restoreEditor();
        } catch (final Throwable th) {
        }
    }

    public final void refreshFormulaView() {
        runOnUi(new Runnable() {

            @Override
            public final void run() {
                try {
                    if (autoHideHelper != null) {
                        autoHideHelper.cancelIdleTimer();
                    }
                } catch (final Throwable th) {
                    return;
                }

                try {
                    if (getToolbarController() == null || !getToolbarController().autoHide) {
                        return;
                    }

                    setToolbarHidden(true);
                } catch (final Throwable th) {
                }
            }

        });
    }

    private void showSheetProtectionDialog() {
        runOnUi(new Runnable() {
            @Override
            public final void run() {
                org.apache.poi.hssf.usermodel.WorkbookProtection putil = null;
                try {
                    if ( workbook != null ) {
                        putil = workbook.M();
                    }
                    if ( putil != null && !putil.a ) {
                        return;
                    }
                    ProtectWorkbookCallback cback = new ProtectWorkbookCallback();
                    DialogUtils.show(new com.dalnevia.office.excel.ui.ProtectWorkbookDialog(activity, cback, putil));
                } catch (final Throwable th) {
                }
            }
        });
    }

    private void showRangeDialog() {
        runOnUi(new Runnable() {
            @Override
            public final void run() {
                try {
                    final int sheet = getActiveSheetIndex();
                    org.apache.poi.hssf.usermodel.SheetProtection rangeMgr = null;
                    if ( workbook != null ) {
                        final org.apache.poi.hssf.usermodel.HSSFSheet currsh = workbook.f(sheet);
                        if ( currsh != null ) {
                            rangeMgr = currsh.B();
                        }
                    }
                    if ( rangeMgr != null &&  !rangeMgr.a ) {
                        return;
                    }
                    CellOpsCallback cback = new CellOpsCallback();
                    DialogUtils.show(new com.dalnevia.office.excel.ui.ProtectSheetDialog(activity, cback, sheet, rangeMgr));
                } catch (final Throwable th) {
                }
            }
        });
    }

    private void showAddRangeDialog() {
        try {
            final TableView tv = getTableView();
            String currentSelection = null;
            if ( tv != null ) {
                final Selection selection = tv.getSelection();
                if ( selection != null ) {
                    currentSelection = selection.toRangeString(true, true);
                }
            }
            final String outSel = currentSelection;
            runOnUi(new Runnable() {
                @Override
                public final void run() {
                    try {
                        final org.apache.poi.hssf.usermodel.HSSFSheet theSheet = getActiveSheet();
                        org.apache.poi.hssf.usermodel.SheetProtection rangeMgr = null; 
                        if ( theSheet != null ) {
                            rangeMgr = theSheet.B(); 
                        }
                        if ( rangeMgr != null &&  !rangeMgr.a ) {
                            return;
                        }
                        TableOpsCallback cback = new TableOpsCallback();
                        DialogUtils.show(new com.dalnevia.office.excel.ui.ProtectRangeDialog(ExcelViewer.this, cback, theSheet, outSel ));
                    } catch (final Throwable th) {
                    }
                }
            });
        } catch (Throwable th) {
        }
    }

    private void showRangeManagerDialog() {
        runOnUi(new Runnable() {
            @Override
            public final void run() {
                try {
                    final org.apache.poi.hssf.usermodel.HSSFSheet sheet = getActiveSheet();
                    org.apache.poi.hssf.usermodel.SheetProtection rangeMgr = null;
                    if ( sheet != null ) {
                        rangeMgr = sheet.B();
                    }
                    int rangeCount;
                    if ( rangeMgr != null ) {
                        if ( !rangeMgr.a ) {
                            return;
                        }
                        rangeCount = rangeMgr.F();
                    } else {
                        rangeCount = 0;
                    }
                    if ( rangeCount <= 0 ) {
                        // there are no ranges to manage; say why
                        Toast.makeText(activity, R.string.excel_protect_range_manager_empty_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    TableOpsCallback cback = new TableOpsCallback();
                    DialogUtils.show(new com.dalnevia.office.excel.ui.ProtectRangeManagerDialog(ExcelViewer.this, cback, sheet));
                } catch (final Throwable th) {
                }
            }
        });
    }

    public final void showSheetVisibilityDialog() {
        runOnUi(new Runnable() {
            @Override
            public final void run() {
                org.apache.poi.hssf.usermodel.WorkbookProtection putil = null;
                try {
                    if ( workbook != null ) {
                        putil = workbook.M();
                    }
                    if ( putil == null ||  putil.a ) {
                        return;
                    }
                    boolean currentState = putil.o();
                    RangePasswordCallback cback = new RangePasswordCallback();
                    DialogUtils.show(new WorkbookProtectionDialog(activity, cback, currentState));
                } catch (final Throwable th) {
                }
            }
        });
    }

    public final void showSheetOptions(final int sheet) {
        runOnUi(new Runnable() {
            @Override
            public final void run() {
                org.apache.poi.hssf.usermodel.SheetProtection prot = null;
                try {
                    if ( workbook != null ) {
                        final org.apache.poi.hssf.usermodel.HSSFSheet currsh = workbook.f(sheet);
                        if ( currsh != null ) {
                            prot = currsh.B();
                        }
                    }
                    if ( prot == null || prot.a ) {
                        return;
                    }
                    boolean currentState = prot.G();
                    SheetPasswordCallback cback = new SheetPasswordCallback();
                    DialogUtils.show(new ShowSheetOptionsDialog(activity, cback, sheet, currentState));
                } catch (final Throwable th) {
                }
            }
        });
    }

    public final void showSheetOptionsFor(final org.apache.poi.hssf.usermodel.HSSFSheet currsel) {
        int sheet = -1;
        try {
            showSheetOptions(workbook != null && currsel != null ? workbook.a(currsel) : sheet);
        } catch (Throwable th) {
        }
    }

    public final void showCellOptionsDialog(final int sheet, final org.apache.poi.hssf.b.CellRangeAddressBase refer) {
        try {
            org.apache.poi.hssf.usermodel.SheetProtection prot = null;
            org.apache.poi.hssf.usermodel.HSSFSheet currsh;
            if ( this.workbook != null ) {
                currsh = this.workbook.f(sheet);
                if ( currsh != null ) {
                    prot = currsh.B();
                }
            } else {
                currsh = null;
            }
            if ( prot == null || prot.a ) {
                return;
            }

            android.support.v7.app.AlertDialog host;
            if ( prot.a(currsh, refer) ) {
                // the range is protected on its own
                CellPasswordCallback cback = new CellPasswordCallback();
                host = new UnprotectSheetDialog( activity, cback, sheet, refer); 
            } else {
                boolean currentState = prot.G();
                SheetPasswordCallback cback = new SheetPasswordCallback();
                host = new ShowSheetOptionsDialog(activity, cback, sheet, currentState);
            }
            DialogUtils.show(host);
        } catch (final Throwable th) {
        }
    }

    private void postCellAction(final int sheet, final org.apache.poi.hssf.b.CellRangeAddressBase refer) {
        runOnUi(new Runnable() {
            @Override
            public final void run() {
                showCellOptionsDialog(sheet, refer);
            }
        });
    }

    public final void postSelectionAction(final int sheet, final Selection theSel) {
        org.apache.poi.hssf.b.CellRangeAddress refer = null;
        try {
            postCellAction(sheet, theSel != null ? new org.apache.poi.hssf.b.CellRangeAddress(theSel) : refer);
        } catch (final Throwable th) {
        }
    }

    public final void postSheetSelectionAction(final org.apache.poi.hssf.usermodel.HSSFSheet workingSheet, final Selection theSel) {
        int sheet = -1;
        try {
            postCellAction(workbook != null && workingSheet != null ? workbook.a(workingSheet) : sheet,
                    theSel != null ? new org.apache.poi.hssf.b.CellRangeAddress(theSel) : null);
        } catch (final Throwable th) {
        }
    }

    public final void adjustScrollForKeyboard() {
        if (pendingAction != null) {
            final Runnable runnable = pendingAction;
            pendingAction = null;
            AppContext.handler.post(runnable);
        } else {
            refreshSelection();
        }

        if (autoCommit) {
            return;
        }

        try {
            final TableView table = getTableView();

            if (table.getVisibility() != View.VISIBLE) {
                return;
            }

            final int mainToolbarHeight = getActionBarHeight();
            View mainView = this.rootView;

            if (mainView != null) try {
                table.keyboardOffset = 0;
                table.screenLocation[0] = 0;
                table.screenLocation[1] = 0;
                table.getLocationOnScreen(table.screenLocation);

                int tableTop = table.screenLocation[1];

                table.screenLocation[0] = 0;
                table.screenLocation[1] = 0;
                mainView.getLocationOnScreen(table.screenLocation);

                int invMargin = tableTop - table.screenLocation[1] + table.getHeadingRowHeightInPixels();

                // shift the table up when its headings are hidden under the toolbar
                if (invMargin < mainToolbarHeight) {
                    table.keyboardOffset = invMargin - mainToolbarHeight;

                    if (table.scrollOffset < 0) {
                        table.scrollOffset = 0;
                        table.postInvalidate();
                    }
                }
            } catch (final Throwable th) {
                ThrowableExtension.printStackTrace(th);
            }

            if (getCellText().isFocused()) {
                getTableView().requestFocus();
            }
        } catch (final Throwable th) {
        }
    }

    public final void refreshTableView() {
        refreshSelection();

        if (autoCommit) {
            return;
        }

        try {
            final TableView table = getTableView();

            if (table.getVisibility() != View.VISIBLE) {
                return;
            }

            table.resetScrollPosition();
        } catch (final Throwable th) {
        }
    }

    public final void startScrollAnimation() {
        try {
            sheetTab.start();
        } catch (final Throwable th) {
        }
    }

    public final void stopScrollAnimation() {
        try {
            sheetTab.stop();
        } catch (final Throwable th) {
        }
    }

    private boolean isFormulaBarUnfocused() {
        boolean hasFocus;

        try {
            hasFocus = rootView.hasFocus();
        } catch (final Throwable th) {
            return false;
        }

        return !hasFocus;
    }

    private boolean dismissPopupIfOpen() {
        boolean result;

        try {
            if (autoCommit) {
                result = false;
            } else {
                if (getToolbarController().autoHide) {
                    refreshIfDirty();
                    return true;
                }
                result = false;
            }
        } catch (final Throwable th) {
            result = false;
        }

        return result;
    }

    /** Cancel the timer of the hide button. */
    private void cancelHideTimer() {
        if (findBtn == null) {
            return;
        }

        try {
            findBtn.cancel();
            findBtn.purge();
            findBtn = null;
        } catch (final Throwable th) {
        }
    }

    public final void scheduleHideHeadings() {
        try {
            final TableView tableView = getTableView();
            if (tableView == null) return;

            if (tableView.getVisibility() != View.VISIBLE) {
                return;
            }

            RefreshTask task = new RefreshTask();

            cancelHideTimer();

            try {
                findBtn = new Timer();
                findBtn.schedule(task, 2800L);
            } catch (final Throwable th) {
            }

            runOnUi(new Runnable() {
                @Override
                public final void run() {
                    try {
                        showFindButtons();
                    } catch (final Throwable th) {
                    }
                }
            });
        } catch (final Throwable th) {
        }
    }

    private TextView getUnfreezeButton() {
        return (TextView) findViewByIdRes(R.id.excel_unfreeze_btn);
    }

    // Direction for text-box find: startSearch and findNext set it true, findPrevious sets it
    // false, and it is passed as-is to TextBoxEditText.find.
    boolean searchForward;
    private boolean dirty2 = false;

    // Carries a sheet index so selectSheet can be posted to run later.
    protected final class SheetSelectRunnable implements Runnable {

        int index = 0;

        public SheetSelectRunnable(int index) {
            this.index = index;
        }

        @Override
        public final void run() {
            selectSheet(index);
        }

    }

    // Runs runSearch with the options given at construction, off the UI thread.
    private final class SearchThread extends Thread {

        private SearchRequest options = null;

        public SearchThread(SearchRequest options) {
            this.options = options;
        }

        @Override
        public final void run() {
            runSearch(ExcelViewer.this, options);
        }

    }

    // scheduleHideHeadings: while the table scrolls back into its frozen panes the unfreeze button
    // shows; RefreshTask hides it again 2.8 s later (updateOnTimer).
    private void showFindButtons() {
        TextView button = getUnfreezeButton();
        if (button != null) {
            button.setVisibility(View.VISIBLE);
        }
    }

    private void updateOnTimer() {
        cancelHideTimer();
        TextView button = getUnfreezeButton();
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    // Called from RefreshTask; both the posting and updateOnTimer swallow Throwables, so no
    // failure reaches the timer's thread.
    public final void postTimerUpdate() {
        try {
            runOnUi(new Runnable() {

                @Override
                public final void run() {
                    try {
                        updateOnTimer();
                    } catch (Throwable t) { }
                }

            });
        } catch (Throwable t) { }
    }

    // Builds the formatter once from activity; later calls return at once.
    public final void ensureFormatter() {
        if (formattedText != null) {
            return;
        }
        formattedText = new com.dalnevia.office.excel.formattedText.TextBoxFormatter(activity);
    }

    // Returns 1 before displayMetrics is set, so any size scaled by it stays unscaled until real
    // metrics arrive.
    public final float getDensity() {
        if (displayMetrics == null) {
            return 1;
        } else {
            return displayMetrics.density;
        }
    }

    // getTableView is called before touch is enabled; sTouchEnabled is static, so the flag holds
    // for every TableView instance.
    public final void markTableReady() {
        getTableView();
        TableView.sTouchEnabled = true;
    }

    // Returns null when workbook.G is null or there is no table view; otherwise passes the index of
    // the table at the active cell to styles.a and returns its result.
    private org.apache.poi.hssf.usermodel.Table findCellStyle(org.apache.poi.hssf.usermodel.HSSFSheet sheet) {
        org.apache.poi.hssf.usermodel.WorkbookTables styles = workbook.G;
        if (styles == null) {
            return null;
        }
        TableView table = getTableView();
        if (table == null) {
            return null;
        }
        Selection selection = table.getSelection();
        return styles.a(sheet.f(selection.selRow, selection.selCol));
    }

    // Chooses the lock dialog for the current selection; nothing happens without a workbook or an
    // active sheet, and any Throwable is swallowed.
    private void showSelectionMenu() {
        try {
            if (workbook == null) {
                return;
            }

            int index = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.HSSFSheet sheet = workbook.f(index);
            if (sheet == null) {
                return;
            }

            org.apache.poi.hssf.usermodel.SheetProtection protection = sheet.B();
            // When sheet.B() returns an object whose a field is false, the sheet-protected notice
            // is shown for this index instead of a lock dialog.
            if (protection != null && !protection.a) {
                showSheetProtectedMessage(index);
                return;
            }

            CellLockListener listener = new CellLockListener();
            org.apache.poi.hssf.usermodel.Table style = findCellStyle(sheet);
            boolean lock;
            TableView table;
            // The initial lock state (the selection holds locked cells) is read only when workbook.G and the
            // table view both exist; otherwise it starts false.
            if (workbook.G != null && (table = getTableView()) != null) {
                lock = sheet.B() != null && sheet.B().a(sheet, table.getSelection());
            } else {
                lock = false;
            }

            // No style from findCellStyle gives LockCellsDialog; a style gives LockRangeDialog,
            // which also receives the workbook and that style.
            DialogUtils.show(style == null
                    ? new com.dalnevia.office.excel.ui.LockCellsDialog(activity, listener, lock)
                    : new com.dalnevia.office.excel.ui.LockRangeDialog(activity, listener, workbook, style, lock));
        } catch (Throwable t) { }
    }

    // Fonts arrive asynchronously; the callback stores them in fontsLogic and defers
    // populateFontList through runWhenReady instead of calling it directly.
    public final void loadFonts() {
        FontsBizLogic.loadFonts(getActivity(), new FontsBizLogic.FontsCallback() {

            @Override
            public final void onFontsLoaded(FontsBizLogic.FontSelection fontSelection) {
                fontsLogic = fontSelection;
                runWhenReady(() -> populateFontList());
            }
        });
    }

    // The base class handles the change first, then a layout update is posted for this screen.
    @Override
    public final void onToolbarLayoutChanged() {
        super.onToolbarLayoutChanged();

        // Adjust layout
        postUpdateLayout();
    }

    // Flips the mode from modeState.viewMode and always asks for a relayout.
    private void toggleEditMode() {
        if (modeState.viewMode) {
            enterEditMode(true);
            return;
        }
        enterViewMode(true);
    }

    // Switches mode only if the toggle reports a pending request.
    @Override
    protected final void onModeToggleReady() {
        if (getModeToggle().isToggleRequested()) {
            toggleEditMode();
        }
    }

    // Turns on editing; the order matters because the toolbars and text fields must be swapped
    // before the table, tabs and headers are told to refresh.
    public final void enterEditMode(boolean relayout) {
        setViewMode(false);
        getModeToggle().setViewMode(false);
        getToolbar().selectTab(R.id.excel_home);
        // 8 is View.GONE and 0 is View.VISIBLE: the viewer toolbar is removed and the editor
        // toolbar shown.
        getViewerToolbar().setVisibility(8);
        getEditorToolbar().setVisibility(0);
        int sdk = Build.VERSION.SDK_INT;
        // An EditModeTracker is started for every SDK level except 12 and 13, e.g. 11 and 14 start
        // one while 13 does not.
        if (sdk < 12 || 13 < sdk) {
            editModeTracker = new com.dalnevia.office.excel.ui.EditModeTracker(this);
            editModeTracker.start();
        }

        // Move text and selection from the viewer field to the editable field
        CellEditText cellText = (CellEditText) rootView.findViewById(R.id.cell_text);
        CellEditText viewerText = (CellEditText) rootView.findViewById(R.id.cell_text_viewer);
        // Selection and text are read from the viewer field before either field's visibility
        // changes, so the caret position carries over to the editable field.
        int selectionStart = viewerText.getSelectionStart();
        int selectionEnd = viewerText.getSelectionEnd();
        String text = viewerText.getText().toString();
        cellText.setVisibility(0);
        cellText.setCancelDrawable(R.drawable.excel_reject);
        cellText.setCancelListener(new EditFocusRunnable());
        cellText.setPopupBarListener(this);
        // dirty is true only while the copied text and selection are set, and it is
        // cleared immediately after.
        dirty = true;
        cellText.setText(text);
        cellText.setSelection(selectionStart, selectionEnd);
        dirty = false;
        viewerText.setVisibility(8);

        if (isCellPopupShowing()) {
            hideCellPopup();
        }
        TableView tableView = getTableView();
        tableView.updateEditMode();
        SheetTab sheetTab = getSheetTabBar();
        if (sheetTab != null) {
            sheetTab.refreshTabs();
        }
        if (columnHeaderHelper != null) {
            columnHeaderHelper.refresh();
        }

        org.apache.poi.hssf.usermodel.HSSFSheet sheet = getActiveSheet();
        DrawingManager shapeManager = null;
        // shapeManager is assigned inside the condition, so hasSelectedShape is true only when the
        // sheet, its shape manager and a selected shape all exist, and shapeManager is non-null at
        // the refresh below.
        boolean hasSelectedShape = sheet != null && (shapeManager = sheet.r()) != null
                && shapeManager.getSelectedShape() != null;
        ChartView chartView = (ChartView) rootView.findViewById(R.id.excel_chartview);
        // A visible chart view is closed; the shape selection is refreshed only when no chart is
        // shown.
        if (chartView != null && chartView.isShown()) {
            closeChartView();
        } else if (hasSelectedShape) {
            shapeManager.refreshSelection();
        }

        if (relayout) {
            tableView.requestLayout();
            tableView.postInvalidate();
            if (sheetTab != null) {
                sheetTab.requestLayout();
                sheetTab.invalidate();
            }
            RelativeLayout layout = getExcelLayout();
            layout.requestLayout();
            layout.postInvalidate();
            postUpdateLayout();
        }

        // The flag is set only after the event is sent, so an event that throws is tried again the
        // next time edit mode is entered.
        if (!editModeEventSent) {
            try {
                Analytics.event("excel_feature_edit_mode").send();
                editModeEventSent = true;
            } catch (Throwable t) { }
        }
    }

    // Reverses enterEditMode: it shows the viewer field and toolbar, rebinds the edit button to
    // this fragment, hides the keyboard, ends cell editing and leaves selection mode, but selects
    // no tab and starts no tracker.
    private void enterViewMode(boolean relayout) {
        setViewMode(true);
        getModeToggle().setViewMode(true);
        getViewerToolbar().setVisibility(0);
        getEditorToolbar().setVisibility(8);
        getEditButton().setOnClickListener(this);
        CellEditText cellText = (CellEditText) rootView.findViewById(R.id.cell_text);
        CellEditText viewerText = (CellEditText) rootView.findViewById(R.id.cell_text_viewer);
        cellText.setVisibility(8);
        viewerText.setVisibility(0);

        if (isCellPopupShowing()) {
            hideCellPopup();
        }
        TableView tableView = getTableView();
        tableView.updateEditMode();
        hideKeyboard();
        resetEditing();
        SheetTab sheetTab = getSheetTabBar();
        if (sheetTab != null) {
            sheetTab.refreshTabs();
        }
        if (columnHeaderHelper != null) {
            columnHeaderHelper.refresh();
        }
        // Selection mode is switched off, so view mode never keeps a range-selection gesture
        // active.
        if (getTableView().selectionMode) {
            getTableView().setSelectionMode(false);
        }

        if (relayout) {
            tableView.requestLayout();
            tableView.postInvalidate();
            if (sheetTab != null) {
                sheetTab.requestLayout();
                sheetTab.invalidate();
            }
            RelativeLayout layout = getExcelLayout();
            layout.requestLayout();
            layout.postInvalidate();
            postUpdateLayout();
        }
    }

    // Applies the state locally and then updates the mode toggle; a Throwable from either is
    // swallowed.
    @Override
    public final void onFullScreenToggled(boolean paramBoolean)
    {
        try
        {
            applyFullScreen(paramBoolean);
            getModeToggle().setFullScreen(paramBoolean);
        } catch (Throwable t) { }
    }

    // Does nothing when the value is unchanged, so repeated calls from setFullScreen and the
    // toggle are harmless.
    private void applyFullScreen(boolean fullScreen)
    {
        if (fullScreen != this.fullScreen)
        {
            this.fullScreen = fullScreen;
            View localView = this.rootView.findViewById(R.id.excel_header);
            // The header is only shown again when full screen ends; hideHeader is the method that
            // hides it.
            if ((localView != null) && (!this.fullScreen))
            {
                localView.setVisibility(0);
            }
            SheetTab localSheetTabBar = getSheetTabBar();
            if (localSheetTabBar != null)
            {
                // The tab bar's listener gets the new state before the tab bar is redrawn.
                if (localSheetTabBar.listener != null) {
                    localSheetTabBar.listener.onFullScreenToggled(this.fullScreen);
                }
                localSheetTabBar.invalidate();
            }
        }
    }

    // Starts a new search for text with fresh options; the start row is the selection's top row
    // and the column is moved back one from the value SearchRequest set.
    public final void startSearch(String text) {
        searchRequest = new SearchRequest(text, "", false, false, true);
        searchForward = true;
        busy2 = false;
        TableView tableView = getTableView();
        Selection selection = tableView.getSelection();
        searchRequest.row = selection.top;
        searchRequest.column--;
        // While a text box is being edited the search runs only inside that box, and a miss shows
        // the not-found notice instead of moving on to the table.
        if (tableView.isTextBoxEditing()) {
            TextBoxEditText textBox = getTextBox();
            if (textBox != null) {
                if (!textBox.find(searchRequest, searchForward)) {
                    showSearchNotFound();
                }
                return;
            }
        }
        searchNext();
    }

    // Searches forward with the searchRequest stored by startSearch; the text box gets focus
    // before find so the match lands in the focused field.
    public final void findNext(String text) {
        busy2 = false;
        if (getTableView().isTextBoxEditing()) {
            TextBoxEditText textBox = getTextBox();
            if (textBox != null) {
                searchForward = true;
                textBox.requestFocus();
                if (!textBox.find(searchRequest, searchForward)) {
                    showSearchNotFound();
                }
                return;
            }
        }
        searchNext();
    }

    // Same as findNext but backward: text-box find gets false, and the table path uses
    // startFindBackward.
    public final void findPrevious(String text) {
        busy2 = false;
        if (getTableView().isTextBoxEditing()) {
            TextBoxEditText textBox = getTextBox();
            if (textBox != null) {
                searchForward = false;
                textBox.requestFocus();
                if (!textBox.find(searchRequest, searchForward)) {
                    showSearchNotFound();
                }
                return;
            }
        }
        startFindBackward();
    }

    public final void hideColumnHeader() {
        if (columnHeaderHelper != null) {
            columnHeaderHelper.hide();
        }
    }

    // Uses this.activity, not the context argument, to configure the window and set the status bar
    // colour.
    public void onAttach(Context context) {
        super.onAttach(context);
        FileOpenActivity activity = this.activity;
        VersionCompatibilityUtils.get().configureWindow(activity.getWindow());
        activity.getWindow().setStatusBarColor(getResources().getColor(R.color.excelTabBackground));
    }

    @Override
    public final void onToolbarVisibilityChanged(boolean paramBoolean)
    {
        // The font change listener is told about the new toolbar visibility before the base class
        // handles it.
        if (fontChangeListener != null) {
            fontChangeListener.onAutoHideToggled(paramBoolean);
        }
        super.onToolbarVisibilityChanged(paramBoolean);
    }

    // The base class updates first; applyFullScreen then syncs local state and returns early if it
    // already matches.
    @Override
    public final void setFullScreen(boolean paramBoolean1, boolean paramBoolean2)
    {
        super.setFullScreen(paramBoolean1, paramBoolean2);
        applyFullScreen(paramBoolean1);
    }

    // Only writes visibility when the header is not already GONE.
    public final void hideHeader() {
        View localView = this.rootView.findViewById(R.id.excel_header);
        if ((localView != null) && (localView.getVisibility() != 8)) {
            localView.setVisibility(8);
        }
    }

    // After this, isViewMode returns true again, because no mode has been set.
    private void clearViewMode() {
        viewModeSet = false;
        modeState.reset();
    }

    private void setViewMode(boolean viewMode) {
        viewModeSet = true;
        modeState.viewMode = viewMode;
    }

    // Treats "no mode chosen" as view mode: with viewModeSet false it returns true whatever
    // modeState.viewMode holds.
    public final boolean isViewMode() {
        return (!this.viewModeSet) || (this.modeState.viewMode);
    }

    // Moves the font size by step entries in the size list; a step of 0, a missing spinner or
    // table view, or an empty adapter returns without change.
    private void changeFontSize(int step) {
        if (step == 0) {
            return;
        }
        try {
            ToolbarSpinner spinner = getFontSizeSpinner();
            if (spinner == null) {
                return;
            }
            Adapter adapter = spinner.getAdapter();
            if (adapter == null) {
                return;
            }
            int maxIndex = adapter.getCount() - 1;
            if (maxIndex < 0) {
                return;
            }
            TableView tableView = getTableView();
            if (tableView == null) {
                return;
            }

            // Current font size of the edited text box or of the selected cells
            boolean editingTextBox = tableView.isTextBoxEditing();
            int fontSize = -1;
            if (editingTextBox) {
                if (tableView != null) {
                    TextBoxEditManager textBoxEditManager = tableView.getTextBoxEditManager();
                    if (textBoxEditManager != null) {
                        SpanInfo span = textBoxEditManager.getCurrentSpan();
                        if (span != null) {
                            // The cast drops any fraction, so a span of 10.5 is looked up as size
                            // 10.
                            fontSize = (int) span.fontSize;
                        }
                    }
                }
            } else if (workbook != null && tableView != null) {
                org.apache.poi.hssf.usermodel.HSSFCellStyle selectionStyle = tableView.getSelectionStyle();
                if (selectionStyle != null) {
                    org.apache.poi.hssf.usermodel.HSSFCellStyle style = workbook.q();
                    style.a(selectionStyle);
                    org.apache.poi.hssf.usermodel.HSSFFont font = style.a(workbook);
                    if (font != null) {
                        fontSize = (int) font.a();
                    }
                }
            }

            // The new index is clamped to 0..maxIndex; for example, with maxIndex 15 and
            // currentIndex 15, a step of +1 gives 16, clamped to 15, which equals the current
            // index, so nothing is applied.
            int currentIndex = FontFormatDialog2.fontSizeToIndex(fontSize);
            int newIndex = step + currentIndex;
            int index;
            if (newIndex < 0) {
                index = 0;
            } else if (newIndex <= maxIndex) {
                index = newIndex;
            } else {
                index = maxIndex;
            }
            if (index != currentIndex) {
                setFontSizeSelection(index);
                applyFontSize(index);
            }
        } catch (Throwable t) { }
    }

    // After the base handling, hides the cell popup and keyboard, then collapses the selection in
    // each text field to its end so no text stays selected while the toolbar acts.
    @Override
    public final void onToolbarItemClick(View view) {
        super.onToolbarItemClick(view);
        try {
            hideCellPopup();
            hideKeyboard();

            // Unselect text in cell text field
            CellEditText cellText = getCellText();
            if (cellText != null) {
                int selectionEnd = cellText.getSelectionEnd();
                cellText.setSelection(selectionEnd, selectionEnd);
            }

            InlineCellText inlineText = getInlineCellText();
            if (inlineText != null) {
                int selectionEnd = inlineText.getSelectionEnd();
                inlineText.setSelection(selectionEnd, selectionEnd);
            }

            TextBoxEditText textBox = getTextBox();
            if (textBox != null) {
                int selectionEnd = textBox.getSelectionEnd();
                textBox.setSelection(selectionEnd, selectionEnd);
            }

        } catch (Throwable t) {

        }
    }

    // Returns the selected text of the first focused field, checked in the order cell text, inline
    // cell text, text box, table; returns null if none is focused or on any Throwable.
    public final String getSelectedText() {
        try {
            CellEditText cellText = getCellText();
            if (cellText != null && cellText.isFocused()) {
                return cellText.getSelectionText();
            }

            InlineCellText inlineText = getInlineCellText();
            if (inlineText != null && inlineText.isFocused()) {
                return inlineText.getSelectionText();
            }

            TextBoxEditText textBox = getTextBox();
            if (textBox != null && textBox.isFocused()) {
                return textBox.getSelectionText();
            }

            TableView tableView = getTableView();
            if (tableView != null && tableView.isFocused()) {
                return tableView.getSelectionText();
            }

            return null;
        } catch (Throwable t) { }
        return null;
    }

    // Posted to the UI thread; nothing happens when cellMenu is null.
    public final void showTextPopup(EditText editText, String text) {
        runOnUi(new Runnable() {

            @Override
            public final void run() {
                if (cellMenu == null) {
                    return;
                }

                PopupBarController popup;
                EditText view;
                String str;
                try {
                    if (cellSelector != null) {
                        cellSelector.hide();
                    }
                    popup = cellMenu;
                    view = editText;
                    str = text;
                } catch (Throwable t) {
                    return;
                }

                try {
                    // Any open popup is dismissed first, and one is created if missing; if
                    // creation still leaves no window, the popup is not shown.
                    popup.dismissPopup(true);

                    if (popup.popupWindow == null) {
                        popup.buildPopup();
                        if (popup.popupWindow == null) {
                            return;
                        }
                    }

                    if (view == null) {
                        return;
                    }

                    ExcelViewer excel = popup.getViewer();
                    if (excel == null) {
                        return;
                    }

                    SpellChecker controller = excel.spellChecker;
                    // The spell-check layout is requested only for a misspelled word while no
                    // spell-check run is active; otherwise 0 is passed, and updateButtons tells
                    // whether the bar must be measured again.
                    boolean spellCheck = controller != null && controller.isMisspelled(view, str)
                            && !controller.isChecking();
                    int action = spellCheck ? R.id.popup_spell_check_layout : 0;

                    boolean remeasure = popup.updateButtons(null, str, action, controller);
                    popup.showAtCursor(excel, view, remeasure, action);
                } catch (Throwable t) {
                }
            }

        });

    }

    @Override
    public final void onPopupDismissed() {
        hideCellPopup();
    }

    @Override
    protected final String[] getShapeTypes() {
        // A new array is built on every call, so callers may change it without affecting later
        // calls.
        return new String[]{
                ShapeTypes.TEXT_BOX,
                ShapeTypes.PICTURE,
                ShapeTypes.LINE,
                ShapeTypes.ARROW,
                ShapeTypes.RECTANGLE,
                ShapeTypes.OVAL,
                ShapeTypes.CHART,
        };
    }

    // Creates the helper on first use and returns the same instance afterwards.
    public final SheetHelper getSheetHelper() {
        if (sheetHelper == null) {
            sheetHelper = new SheetHelper(this);
        }
        return sheetHelper;
    }

    public final SpellChecker getSpellChecker() {
        return spellChecker;
    }

    @Override
    public final SpellChecker getSpellCheckManager() {
        return spellChecker;
    }

    @Override
    public final void onDismiss() {
        hideCellPopup();
    }

    /** Puts the word (a spelling suggestion) in place of the misspelled word in the editor. */
    @Override
    public final void replaceWord(EditText cellTextView, String word) {
        if (spellChecker != null) {
            spellChecker.replace(cellTextView, word);
        }
    }

    // Acts as a toggle: a running check is stopped and the method returns without an analytics
    // event; otherwise a session is started with the given interactive flag.
    private void toggleSpellCheck(boolean interactive) {
        if (this.spellChecker == null) {
            return;
        }
        if (this.spellChecker.isChecking()) {
            this.spellChecker.stop();
            return;
        }
        try {
            SpellChecker.Session session = spellChecker.getSession();
            if (session != null) {
                session.interactive = interactive;
                session.start(session);
            }
        } catch (Throwable t) { }
        // Sent once per fragment, even if no session could be started; the flag is set only after
        // a successful send.
        if (!spellCheckEventSent) {
            try {
                Analytics.event("excel_feature_spell_check").send();
                spellCheckEventSent = true;
            } catch (Throwable t) { }
        }
    }
    private boolean dialogOpen = false;
    private int pendingCount = 0;
    Timer fadeTimer = null;

    @Override
    public final ViewerPresenter createPresenter() {
        // The presenter gets this viewer as its host, which this class can serve because it
        // implements ViewerPresenter.Host.
        return new ViewerPresenter(this);
    }

    @Override
    public final void onDocumentClosed() {
    }

    @Override
    public final String getTemplateName() {
        return null;
    }

    @Override
    public final String getMimeType() {
        // The standard Office Open XML spreadsheet MIME type, returned regardless of the format of
        // the file that was actually loaded.
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    }

    @Override
    public final String getAppName() {
        return "Excel";
    }

    @Override
    protected final String getDocumentTypeName() {
        return "Book";
    }

    @Override
    public final void onToolbarShown() {
    }

    @Override
    public final void onToolbarHidden() {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Every prerequisite, from the controller down to the window's decor view, is checked in turn,
     * and the method returns silently if any is missing. The popup is stored on the controller
     * only after show() succeeds, so the controller never holds a popup that failed to appear.
     */
    private void showPopupAt(View anchor) {
        try {
            if (contextMenuController == null) return;
            if (anchor == null) return;
            ExcelViewer excelViewer = contextMenuController.getViewer();
            if (excelViewer == null) return;
            Activity activity = excelViewer.activity;
            if (activity == null) return;
            Window window = activity.getWindow();
            if (window == null) return;
            View decorView = window.getDecorView();
            if (decorView == null) return;
            ContextMenuPopup popup = new ContextMenuPopup(anchor, decorView, contextMenuController);
            popup.show(Gravity.LEFT | Gravity.TOP);
            contextMenuController.setPopup(popup);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Chooses the input in priority order: the focused formula cell text, then the focused inline
     * editor, then selectionState.target. If none of these applies, it returns the cell text even
     * when unfocused, which may be null. Any exception also yields null.
     */
    public final CellEditText getFocusedInput() {
        try {
            CellEditText result = getCellText();
            if (result != null && result.isFocused()) {
                return result;
            } else {
                InlineCellText inlineText = getInlineCellText();
                if (inlineText != null && inlineText.isFocused()) {
                    return inlineText;
                } else {
                    if (selectionState != null
                            && selectionState.target != null) {
                        return selectionState.target;
                    }
                }
            }
            return result;
        } catch (Throwable ignored) {
        }
        return null;
    }

    public final int getSelectedRow() {
        // Reads selectionState.savedStart directly, with no lookup in the table view.
        return selectionState.savedStart;
    }

    public final int getSelectedColumn() {
        // Reads selectionState.savedEnd directly, with no lookup in the table view.
        return selectionState.savedEnd;
    }

    public final void deferOperation(Runnable runnable) {
        // While the loading flag is set, the task runs synchronously on the caller's thread.
        // Otherwise it is appended to taskQueue, which is created on first use and keeps tasks in
        // FIFO order.
        if (loading) {
            runnable.run();
        } else {
            if (taskQueue == null) {
                taskQueue = new ArrayDeque<Runnable>();
            }
            taskQueue.addLast(runnable);
        }
    }

    /**
     * Moves the grid only when the requested start differs from the selection's top-left. For
     * example, with the selection at (3,2), a call with start (3,2) skips moveToCell and only
     * updates the text range.
     */
    public final void selectCell(int startRow, int startCol, int focusRow, int focusCol) {
        try {
            if (selectionState == null) return;
            TableView tableView = getTableView();
            if (tableView == null) return;
            Selection sel = tableView.getSelection();
            if (sel == null) return;
            int curTop = sel.top;
            int curLeft = sel.left;
            if (startRow != curTop || startCol != curLeft) {
                tableView.moveToCell(startRow, startCol);
            }
            CellEditText input = getFocusedInput();
            if (input == null) return;
            // The range is set before markEdited and scheduleRefresh, so the refresh sees the new
            // bounds.
            selectionState.setRange(input, focusRow, focusCol);
            selectionState.markEdited();
            scheduleRefresh();
            InlineCellText inlineText = getInlineCellText();
            // Shows the inline editor only when it exists and is not already visible, so repeated
            // calls do not re-show it.
            if (inlineText != null && inlineText.getVisibility() != View.VISIBLE) {
                showInlineCellText();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Places a collapsed caret at the index, meaning start equals end, either in the cell editor
     * or in the text box editor, depending on whether any shapes are selected.
     */
    public final void selectIndex(int index) {
        try {
            TableView tableView = getTableView();
            if (tableView == null) return;
            org.apache.poi.hssf.usermodel.HSSFSheet sheet = tableView.getActiveSheet();
            if (sheet == null) return;
            DrawingManager mgr = sheet.r();
            // A missing manager is mapped to -1, so it takes the same no-shape path as a count of
            // zero.
            int shapeCount = mgr != null ? mgr.getSelectionCount() : -1;
            if (shapeCount <= 0) {
                if (selectionState == null) return;
                CellEditText input = getFocusedInput();
                if (input == null) return;
                selectionState.setRange(input, index, index);
                selectionState.markEdited();
                scheduleRefresh();
                InlineCellText inlineText = getInlineCellText();
                if (inlineText != null && inlineText.getVisibility() != View.VISIBLE) {
                    showInlineCellText();
                }
                return;
            }
            // When shapes are selected but the selected one is not a text box, or its editor is
            // hidden, nothing happens.
            if (mgr.getSelectedShape() instanceof TextBoxShape) {
                TextBoxEditText textBoxEdit = getTextBox();
                if (textBoxEdit != null && textBoxEdit.getVisibility() == View.VISIBLE) {
                    textBoxEdit.setSelection(index, index);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public final boolean hasFormulaBar() {
        return false;
    }

    /**
     * A search limited to the selection is applied only when the selection covers more than one
     * cell. It then clamps all four bounds to the selection and starts at its top-left corner; a
     * single-cell selection searches with the options unchanged.
     */
    static void runSearch(ExcelViewer viewer, SearchRequest options) {
        Selection selection = viewer.getTableView().getSelection();
        TableView.SearchScope scope = viewer.getTableView().getSearchScope();
        if (!selection.isSingleCell() && scope.selectionOnly) {
            options.rangeTop = selection.top;
            options.rangeBottom = selection.bottom;
            options.rangeLeft = selection.left;
            options.rangeRight = selection.right;
            options.row = selection.top;
            options.column = selection.left;
        }
        boolean hasError = false;
        try {
            viewer.getTableView().searchForward(options, true);
        } catch (Throwable e) {
            ErrorReporter.report(viewer.activity, e, null);
            hasError = true;
        }
        // Posted even when the search threw an error, so the UI always gets a completion callback,
        // with hasError telling it whether to treat the result as a failure.
        viewer.runOnUi(viewer.new SearchDoneRunnable(options, hasError));
    }

    static void findPreviousMatch(ExcelViewer viewer) {
        viewer.findForward = false;
        // Steps one cell back before searching so the current match is not found again. For
        // example, row 4 column 0 becomes row 3 column 255, while row 4 column 7 becomes row 4
        // column 6.
        if (viewer.searchRequest.column > 0) {
            viewer.searchRequest.column--;
        } else {
            // wrap to the last column of the previous row
            viewer.searchRequest.column = 255;
            viewer.searchRequest.row--;
        }
        viewer.getTableView().searchBackward(viewer.searchRequest);
        viewer.runOnUi(viewer.new NavigateRangeRunnable(viewer.searchRequest, false));
    }

    static void findNextMatch(ExcelViewer viewer) {
        viewer.findForward = true;
        // Advances one column so the forward search begins after the current cell; the row is left
        // for findNext to handle.
        viewer.searchRequest.column++;
        viewer.getTableView().searchForward(viewer.searchRequest, true);
        viewer.runOnUi(viewer.new NavigateRangeRunnable(viewer.searchRequest, true));
    }

    static void checkCompatibility(ExcelViewer viewer) {
        // The warning is shown when a workbook exists and any one of the three workbook checks is
        // true; otherwise the caller's action continues without a prompt.
        if (viewer.workbook != null && (viewer.workbook.v() || viewer.workbook.n_3.canRedo() || viewer.workbook.n_3.canUndo())) {
            viewer.showCompatibilityWarning();
            return;
        }
        viewer.proceedWithoutWarning();
    }

    static void deleteChart(ExcelViewer viewer, int chartIndex) {
        if (viewer.workbook == null) return;
        int sheetIndex = viewer.getActiveSheetIndex();
        org.apache.poi.hssf.usermodel.HSSFSheet sheet = viewer.workbook.f(sheetIndex);
        if (sheet == null) return;
        org.apache.poi.hssf.usermodel.HSSFChart chart = sheet.b(chartIndex);
        if (chart == null) return;
        // When both conditions on the sheet hold, the whole sheet is removed with
        // DeleteSheetCommand instead of just the chart, unless the workbook protection check
        // blocks it.
        if (sheet.b.streamMode && sheet.b.getChartCount() == 1) {
            try {
                org.apache.poi.hssf.usermodel.WorkbookProtection workbookProtection = viewer.workbook.M();
                if (workbookProtection != null && workbookProtection.n()) {
                    viewer.showWorkbookProtectedMessage();
                    return;
                }
                DeleteSheetCommand command = new DeleteSheetCommand();
                command.perform(viewer, viewer.workbook, sheetIndex);
                // The command is passed to the workbook only after perform() has returned without
                // throwing, and the view refresh follows that.
                viewer.workbook.a(command);
                viewer.refreshTableView();
            } catch (Throwable e) {
                ErrorReporter.report(viewer.activity, e, null);
            }
            return;
        }
        try {
            org.apache.poi.hssf.usermodel.SheetProtection sheetProtection = sheet.B();
            // A chart is never deleted when the sheet protection check is true; the user sees a
            // protected-sheet message for this sheet index instead.
            if (sheetProtection != null && sheetProtection.E()) {
                viewer.showSheetProtectedMessage(sheetIndex);
                return;
            }
            DeleteChartCommand command = new DeleteChartCommand();
            command.perform(viewer.workbook, sheetIndex, chart);
            viewer.workbook.a(command);
            viewer.refreshTableView();
            ChartView chartView = (ChartView) viewer.rootView.findViewById(R.id.excel_chartview);
            // When the chart view is open, the sheet is shown in the grid before the chart view
            // closes, so the table is ready when the view switches back.
            if (chartView != null && chartView.isShown()) {
                viewer.getTableView().loadSheet(sheetIndex, viewer.workbook);
                viewer.closeChartView();
            }
        } catch (Throwable e) {
            ErrorReporter.report(viewer.activity, e, null);
        }
    }

    static void clearPendingAction(ExcelViewer viewer) {
        // Clears the pending action without running it.
        viewer.pendingAction = null;
    }

    static void updateCellEditorBounds(ExcelViewer viewer) {
        try {
            TableView tableView = viewer.getTableView();
            // Text boxes have their own editor, so the cell editor is not repositioned while one
            // is active.
            if (tableView.getActiveShape() instanceof TextBoxShape) return;
            // Note the argument order: the active cell's height is passed before its width.
            viewer.showCellEditorAt(tableView.getActiveCellX(), tableView.getActiveCellY(),
                    tableView.getActiveCellHeight(), tableView.getActiveCellWidth());
        } catch (Throwable ignored) {
        }
    }

    static void openExportedPdf(ExcelViewer viewer) {
        if (viewer.exportedPdfUri != null) {
            Intent intent;
            if (viewer.exportedPdfUri == null) {
                intent = null;
            } else {
                intent = PdfExportController.buildOpenIntent(viewer.exportedPdfUri, true);
            }
            // The URI is cleared before the activity starts, so a second call finds null and does
            // not open the same PDF again.
            viewer.exportedPdfUri = null;
            if (intent != null) {
                viewer.startActivity(intent);
            }
        }
    }

    static void replaceImage(ExcelViewer viewer, Uri uri) {
        TableView tableView = viewer.getTableView();
        if (tableView == null) return;
        org.apache.poi.hssf.usermodel.HSSFSheet activeSheet = tableView.getActiveSheet();
        if (activeSheet == null) return;
        DrawingObject activeShape = tableView.getActiveShape();
        if (!(activeShape instanceof PictureShape)) return;
        // The buffer size affects only how many bytes each copy step moves, not which bytes end up
        // in the file.
        byte[] buffer;
        try {
            buffer = new byte[10240];
        } catch (Throwable e) {
            // fall back to a smaller buffer when memory is low
            try {
                buffer = new byte[1024];
            } catch (Throwable e2) {
                ErrorReporter.report(viewer.activity, e2, null);
                return;
            }
        }
        try {
            String path = uri.getPath();
            if (path == null) return;
            int length = path.length();
            int lastSlash = path.lastIndexOf('/');
            // Keeps only the text after the last slash when that slash is neither the first nor
            // the last character. For example, "/a/b/pic.png" becomes "pic.png", while "/pic.png"
            // and "/a/" are left whole.
            if (lastSlash > 0 && lastSlash < length - 1) {
                path = path.substring(lastSlash + 1);
                if (path == null) return;
            }
            String imageName = InsertImageCommand.makeUniqueFileName(viewer.workbook, path);
            File file = viewer.getTempFiles().createTempFile("chart");
            InputStream stream = null;
            RandomAccessFile output = null;
            String mimeType;
            try {
                ContentResolver contentResolver = viewer.activity.getContentResolver();
                String type = contentResolver.getType(uri);
                // The MIME type comes from the content resolver; only when that yields null is it
                // inferred from the extension of the URI's last path segment.
                mimeType = type == null
                        ? com.dalnevia.office.util.EmailUtils.getMimeTypeForExtension(FileUtils.getExtension(uri.getLastPathSegment()))
                        : type;
                stream = contentResolver.openInputStream(uri);
                output = new RandomAccessFile(file, "rw");
                int count = 0;
                // read() returns -1 at end of stream, which ends the loop. A read of 0 bytes
                // writes nothing and loops again.
                while (count >= 0) {
                    count = stream.read(buffer);
                    if (count > 0) {
                        output.write(buffer, 0, count);
                    }
                }
            } catch (Throwable e) {
                // On a copy failure both handles are closed before the original error is rethrown
                // to the outer handlers, which report it according to its type.
                if (stream != null) stream.close();
                if (output != null) output.close();
                throw e;
            }
            if (stream != null) stream.close();
            output.close();
            String absolutePath = file.getAbsolutePath();
            PictureShape imageShape = (PictureShape) activeShape;
            // A failure in the replace command is reported here and does not reach the outer
            // toast; by this point the temp file has already been written.
            try {
                ReplaceImageCommand command = new ReplaceImageCommand();
                command.perform(viewer, activeSheet, imageShape, absolutePath, imageName, mimeType);
                viewer.workbook.a(command);
            } catch (Throwable e) {
                ErrorReporter.report(viewer.activity, e, null);
            }
        } catch (OutOfMemoryError e) {
            ErrorReporter.report(viewer.activity, e, null);
        } catch (IOException e) {
            ErrorReporter.report(viewer.activity, e, null);
        } catch (Throwable e) {
            // Errors other than out-of-memory and I/O failures are logged and shown as an "unable
            // to insert picture" toast, not passed to ErrorReporter.
            Log.w("", e);
            Toast.makeText(viewer.activity, R.string.unable_to_insert_picture, Toast.LENGTH_LONG).show();
        }
    }

    static void showStatusText(ExcelViewer viewer) {
        try {
            TextView statusView = viewer.getStatusTextView();
            // Visibility is checked first so that a view already in the target state is not set
            // again.
            if (statusView.getVisibility() == View.VISIBLE) return;
            statusView.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {
        }
    }

    /** The header line shows only when it has a text (the title override). */
    static void refreshTitleDisplay(ExcelViewer viewer) {
        TextView header = viewer.getHeaderTextView();
        if (header != null)
            header.setVisibility(android.text.TextUtils.isEmpty(header.getText()) ? View.GONE : View.VISIBLE);
    }

    /** The hint line over the grid (auto fill, the signature of the function being typed). */
    public final TextView getHintView() {
        return getStatusTextView();
    }

    /** Shows the hint under the formula bar, or hides it for null. */
    final void setFormulaHint(CharSequence hint) {
        TextView hintView = getHintView();
        if (hintView == null)
            return;
        hintView.setText(hint);
        hintView.setVisibility(hint == null ? View.GONE : View.VISIBLE);
    }

    /** The container of the sheet tabs in the bottom bar. */
    final ViewGroup getSheetTabContainer() {
        return secondaryLayout == null ? null : (ViewGroup) secondaryLayout.findViewById(R.id.excel_tabs_container);
    }

    static void hideStatusText(ExcelViewer viewer) {
        try {
            TextView statusView = viewer.getStatusTextView();
            if (statusView.getVisibility() == View.GONE) return;
            // GONE rather than INVISIBLE, so the hidden status text takes no layout space.
            statusView.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }

    protected final class TableCommandListener implements TableCreateDialog.ConfirmListener, TableSettingsDialog.Listener {

        @Override
        public final void onConfirm(boolean checkboxOne, boolean checkboxTwo) {
            try {
                // A fresh listener instance handles the settings dialog's add, edit and remove
                // callbacks, and the two checkbox values are passed through unchanged.
                TableCommandListener listener = new TableCommandListener();
                TableSettingsDialog dlg = new TableSettingsDialog(activity, listener, workbook, checkboxOne, checkboxTwo);
                DialogUtils.show(dlg);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public final void addTable(boolean val1, String name, String ref1, boolean val2, boolean val3, boolean val4, boolean val5) {
            try {
                TableView tableView = getTableView();
                // The add, edit and remove callbacks each forward to the TableView and swallow any
                // error, so a failed table operation produces no message.
                tableView.addTable(val1, name, ref1, val2, val3, val4, val5);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public final void editTable(String currentName, String currentRef, String newName, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
            try {
                TableView tableView = getTableView();
                tableView.editTable(currentName, currentRef, newName, flag1, flag2, flag3, flag4);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public final void removeTable(String tableName) {
            try {
                TableView tableView = getTableView();
                tableView.removeTable(tableName);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Uses an unchecked generic cast so that any Throwable, including checked exceptions, can be
     * thrown without being declared. The call itself never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private void showNavigationPopup(View anchor) {
        try {
            FileOpenActivity context = activity;
            if (context == null) {
                toggleSpellCheck(true);
                return;
            }
            if (!(anchor instanceof ToggleButtonWithTooltip)) {
                toggleSpellCheck(true);
                return;
            }
            ToggleButtonWithTooltip toggle = (ToggleButtonWithTooltip) anchor;
            // Spell check runs directly, with no popup, unless the toggle has premiumFlag set and
            // firstActionFlag clear.
            if (!toggle.premiumFlag) {
                toggleSpellCheck(true);
                return;
            } else {
                if (((ToggleButtonWithTooltip) anchor).firstActionFlag) {
                    toggleSpellCheck(true);
                    return;
                }
                Window window = context.getWindow();
                if (window == null) {
                    toggleSpellCheck(true);
                    return;
                }
                View decorView = window.getDecorView();
                if (decorView == null) {
                    toggleSpellCheck(true);
                    return;
                }
                Drawable nextDrawable = IconListAdapter.getDrawable(activity, R.drawable.tb_next);
                Drawable prevDrawable = IconListAdapter.getDrawable(activity, R.drawable.tb_prev);
                // The order of labels and drawables must match: index 0 is "next" and index 1 is
                // "previous", which is what SheetItemClickListener2 relies on.
                String[] labels = new String[]{activity.getString(R.string.spell_navigate_next), activity.getString(R.string.spell_navigate_previous)};
                Drawable[] drawables = new Drawable[]{nextDrawable, prevDrawable};
                boolean[] checked = {true, true};
                IconListAdapter adapter = new IconListAdapter(activity, labels, drawables, checked);
                SheetItemClickListener2 listener = new SheetItemClickListener2();
                ListPopup popup = new ListPopup(anchor, decorView, adapter, listener);
                popup.show(Gravity.LEFT | Gravity.TOP);
                // The cell popup is hidden after the list popup is shown, so the two are not both
                // on screen.
                hideCellPopup();
            }
        } catch (Throwable ignored) {
            try {
                // An error while building the popup falls back to running spell check in the
                // default direction, and a failure in that fallback is ignored.
                toggleSpellCheck(true);
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Passes name-manager edits on to the table view. Any failure, including a missing view, is
     * caught and dropped, so the dialog never receives an exception.
     */
    protected final class TableCallbacks implements NameManagerDialog.Listener {
        @Override
        public void addName(final String key, final int type, final String name) {
            try {
                final TableView view = getTableView();

                view.addName(key, type, name);
            } catch (Throwable e) {
            }
        }

        @Override
        public void editName(final String key, final int total, final String name, final String value) {
            try {
                final TableView view = getTableView();

                view.editName(key, total, name, value);
            } catch (Throwable e) {
            }
        }

        @Override
        public void removeName(final String param, final int total) {
            try {
                final TableView view = getTableView();

                view.removeName(param, total);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Serves the conditional-formatting rule dialogs and the rules manager. Every method passes
     * its arguments straight to the matching TableView method and drops any Throwable. onCancelled is
     * empty, so cancelling a delete confirmation leaves everything unchanged.
     */
    protected final class ActionCallbacks implements DeleteConfirmationDialog.ConfirmationCallback, HighlightCellsDialog.RuleListener, TopBottomAverageDialog.ApplyListener, ConditionalFormattingRulesDialog.RuleRemovedListener, com.dalnevia.office.excel.ui.DuplicateRuleDialog.Listener, com.dalnevia.office.excel.ui.UniqueRuleDialog.Listener {
        @Override
        public void onCancelled() {

        }

        @Override
        public void addCellIsRule(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type, final int index, final String param1) {
            try {
                final TableView view = getTableView();

                view.addValueRule(type, index, param1);
            } catch (Throwable e) {
            }
        }

        @Override
        public void addCellIsBetweenRule(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type, final int index1, final String param1, final String param2) {
            try {
                final TableView view = getTableView();

                view.addBetweenRule(type, index1, param1, param2);
            } catch (Throwable e) {
            }
        }

        @Override
        public void addContainsTextRule(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type, final String param1) {
            try {
                final TableView view = getTableView();

                view.addContainsRule(type, param1);
            } catch (Throwable e) {
            }
        }

        @Override
        public void addBeginsWithTextRule(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type, final String param1) {
            try {
                final TableView view = getTableView();

                view.addBeginsWithRule(type, param1);
            } catch (Throwable e) {
            }
        }

        @Override
        public void addEndsWithTextRule(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type, final String param1) {
            try {
                final TableView view = getTableView();

                view.addEndsWithRule(type, param1);
            } catch (Throwable e) {
            }
        }

        @Override
        public void addNotContainsTextRule(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type, final String param1) {
            try {
                final TableView view = getTableView();

                view.addNotContainsRule(type, param1);
            } catch (Throwable e) {
            }
        }

        @Override
        public void addDateRule(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type, final int index1) {
            try {
                final TableView view = getTableView();

                view.addDateRule(type, index1);
            } catch (Throwable e) {
            }
        }

        public void addDuplicateRule(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type) {
            try {
                final TableView view = getTableView();

                view.addDuplicateRule(type);
            } catch (Throwable e) {
            }
        }

        public void addUniqueRule(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type) {
            try {
                final TableView view = getTableView();

                view.addUniqueRule(type);
            } catch (Throwable e) {
            }
        }

        @Override
        public void addBlanksRule(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type) {
            try {
                final TableView view = getTableView();

                view.addBlanksRule(type);
            } catch (Throwable e) {
            }
        }

        @Override
        public void addErrorsRule(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type) {
            try {
                final TableView view = getTableView();

                view.addErrorsRule(type);
            } catch (Throwable e) {
            }
        }

        @Override
        public void applyNumeric(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type, final int param1, final boolean param2, final boolean param3) {
            try {
                final TableView view = getTableView();

                view.addTopBottomRule(type, param1, param2, param3);
            } catch (Throwable e) {
            }
        }

        @Override
        public void applyAverage(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type, final boolean param1, final boolean param2, final int param3) {
            try {
                final TableView view = getTableView();

                view.addAverageRule(type, param1, param2, param3);
            } catch (Throwable e) {
            }
        }

        @Override
        public void onRuleRemoved(final int param) {
            try {
                final TableView view = getTableView();

                view.removeConditionalFormattingZone(param);
            } catch (Throwable e) {
            }
        }

        public void editRule(final int param) {
            try {
                final TableView view = getTableView();

                view.addRuleByIndex(param);
            } catch (Throwable e) {
            }
        }

        public void moveRules(final int[] rows, final int[] cols) {
            try {
                final TableView view = getTableView();

                view.addRuleForZones(rows, cols);
            } catch (Throwable e) {
            }
        }

        // The clear-formatting confirmation (menu action 24) was accepted: the rules go.
        @Override
        public void onConfirmed() {
            try {
                final TableView view = getTableView();

                view.clearConditionalFormatting();
            } catch (Throwable e) {
            }
        }

        @Override
        public void addNonBlanksRule(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type) {
            try {
                getTableView().addNonBlanksRule(type);
            } catch (Throwable e) {
            }
        }

        @Override
        public void addNoErrorsRule(final org.apache.poi.hssf.usermodel.DifferentialFormats.DifferentialFormat type) {
            try {
                getTableView().addNoErrorsRule(type);
            } catch (Throwable e) {
            }
        }
    }

    /** OK of the "replace the picture?" question puts the picked image in place of the selected picture. */
    private final class ReplaceImageListener implements DialogInterface.OnClickListener {
        private final Uri uri;

        ReplaceImageListener(final Uri uri) {
            this.uri = uri;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                replaceImage(ExcelViewer.this, this.uri);
            }
        }
    }

    /** The camera's picture (request 4) goes into the active sheet once the viewer is ready. */
    private static final class DeferredResultRunnable implements Runnable {
        private final ExcelViewer viewer;

        DeferredResultRunnable(final ExcelViewer viewer) {
            this.viewer = viewer;
        }

        @Override
        public void run() {
            final String path = viewer.cameraImagePath;
            viewer.cameraImagePath = null;
            if (path == null) {
                return;
            }
            final File file = new File(path);
            if (file.length() <= 0) {
                return;
            }
            viewer.insertImageFromUri(Uri.fromFile(file), file, "image/jpeg", 0);
        }
    }

    /** The end of a search started from the find dialog: an error only closes the progress; else the found cell is shown. */
    private final class SearchDoneRunnable implements Runnable {
        private final SearchRequest options;
        private final boolean hasError;

        SearchDoneRunnable(final SearchRequest options, final boolean hasError) {
            this.options = options;
            this.hasError = hasError;
        }

        @Override
        public void run() {
            if (this.hasError) {
                cancelTimerAndDismiss();
                return;
            }
            new NavigateRangeRunnable(this.options, true).run();
        }
    }

    /**
     * Runs the PDF export to the stored uri only when the user confirms with the positive button.
     */
    private final class UriConfirmListener implements DialogInterface.OnClickListener {
        private Uri uri;

        private UriConfirmListener(final Uri uri) {
            this.uri = uri;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                startPdfExport(this.uri);
            }
        }
    }

    /**
     * Fires when the auto-hide delay runs out and calls refreshFormulaView. It runs on the Timer's
     * own background thread, not the UI thread. Exceptions are swallowed, because a TimerTask that
     * throws ends its Timer thread.
     */
    private final class HideTimerTask extends TimerTask {
        public HideTimerTask() {
        }

        @Override
        public void run() {
            try {
                refreshFormulaView();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Handles a password entered to remove protection from the sheet at index.
     */
    // The lock dialogs' answer: the selection's cells are locked or unlocked (their format's
    // protection part alone changes), as one undo step.
    private final class CellLockListener implements com.dalnevia.office.excel.ui.LockCellsDialog.Listener {
        @Override
        public void onLockChanged(boolean lock) {
            try {
                TableView table = getTableView();
                org.apache.poi.hssf.usermodel.HSSFCellStyle style = workbook.q();
                style.a(table.getSelectionStyle());
                style.a(false);
                style.b(false);
                style.g(false);
                style.h(false);
                style.i(false);
                style.e(true);
                style.j(lock);
                table.applyCellStyle(style, null);
            } catch (Throwable t) {
                ErrorReporter.report(activity, t, null);
            }
        }
    }

    // The delete dialog's pick, on the sheet it was opened on: the selected cells go with the cells
    // right of them shifted left or those below shifted up, or their entire rows or columns go
    // (TableView's clearSelection / clearSelectionFormat, as onMenuItem 0 and 1).
    private final class SheetDeleteListener implements com.dalnevia.office.excel.ui.SheetDeleteDialog.Listener {
        @Override
        public void onDelete(org.apache.poi.hssf.usermodel.HSSFSheet sheet, int choice) {
            try {
                TableView table = getTableView();
                if (table == null || table.getActiveSheet() != sheet) {
                    return;
                }
                if (choice == com.dalnevia.office.excel.ui.SheetDeleteDialog.SHIFT_LEFT) {
                    table.deleteSelectedCells(true);
                } else if (choice == com.dalnevia.office.excel.ui.SheetDeleteDialog.SHIFT_UP) {
                    table.deleteSelectedCells(false);
                } else if (choice == com.dalnevia.office.excel.ui.SheetDeleteDialog.ENTIRE_ROW) {
                    table.clearSelection();
                } else if (choice == com.dalnevia.office.excel.ui.SheetDeleteDialog.ENTIRE_COLUMN) {
                    table.clearSelectionFormat();
                }
            } catch (Throwable t) {
                ErrorReporter.report(activity, t, null);
            }
        }
    }

    // The exported PDF went to the share sheet: the next export asks for its target again.
    private void closeAfterPdfShare() {
        cachedFile = null;
        finishAfterExport();
    }

    // The PDF export is done: the export bar closes if it is still open.
    private void finishAfterExport() {
        if (tableState != null && tableState.active != null) {
            tableState.commit(true);
        }
    }

    private final class CellPasswordCallback implements UnprotectSheetDialog.Listener {
        @Override
        public void onPasswordEntered(final int index, final char[] password) {
            final ExcelViewer viewer = ExcelViewer.this;

            try {
                final TableView table = viewer.getTableView();

                // With no table view there is nothing to unprotect, so the entry is ignored
                // without a message.
                if (table == null) {
                    return;
                }

                org.apache.poi.hssf.usermodel.SheetProtection protection = null;

                if (viewer.workbook != null) {
                    final org.apache.poi.hssf.usermodel.HSSFSheet sheet = viewer.workbook.f(index);

                    if (sheet != null) {
                        protection = sheet.B();
                    }
                }

                // Returns without a toast when no protection value is found or its a flag is set.
                // Only a failed check shows the invalid-password message.
                if (protection == null || protection.a) {
                    return;
                }

                // The password is checked twice. First d is called with the value from
                // WorkbookProtection.a(password); if that fails, c is called with the value from
                // protection.a(password). Either check passing unlocks the sheet.
                final int hash = org.apache.poi.hssf.usermodel.WorkbookProtection.a(password);
                boolean unlocked = protection.d(hash);

                if (!unlocked) {
                    unlocked = protection.c(protection.a(password));
                }

                // On success the table view unprotects the sheet; on failure a long toast appears
                // on the host activity.
                if (unlocked) {
                    table.unprotectSheet(index);
                } else {
                    Toast.makeText(viewer.activity, R.string.excel_protect_password_invalid_msg, Toast.LENGTH_LONG).show();
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Follows the same flow as CellPasswordCallback, for workbook protection. The protection value
     * comes from workbook.M(), the checks are c(hash) and then e(b(password)), and success calls
     * unprotectWorkbook.
     */
    private final class RangePasswordCallback implements UnprotectWorkbookDialog.Listener {
        @Override
        public void onPasswordEntered(final char[] password) {
            final ExcelViewer viewer = ExcelViewer.this;

            try {
                final TableView table = viewer.getTableView();

                if (table == null) {
                    return;
                }

                org.apache.poi.hssf.usermodel.WorkbookProtection protection = null;

                if (viewer.workbook != null) {
                    protection = viewer.workbook.M();
                }

                if (protection == null || protection.a) {
                    return;
                }

                final int hash = org.apache.poi.hssf.usermodel.WorkbookProtection.a(password);
                boolean unlocked = protection.c(hash);

                if (!unlocked) {
                    unlocked = protection.e(protection.b(password));
                }

                if (unlocked) {
                    table.unprotectWorkbook();
                } else {
                    Toast.makeText(viewer.activity, R.string.excel_protect_password_invalid_msg, Toast.LENGTH_LONG).show();
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Handles a password entered together with flags for the sheet at index, and applies sheet
     * protection when protection.a accepts them.
     */
    private final class SheetPasswordCallback implements SheetPasswordDialog.Listener {
        @Override
        public void onPasswordEntered(final int index, final org.apache.poi.hssf.b.CellRangeAddressBase flags, final char[] password) {
            final ExcelViewer viewer = ExcelViewer.this;

            try {
                final TableView table = viewer.getTableView();

                if (table == null) {
                    return;
                }

                org.apache.poi.hssf.usermodel.HSSFSheet sheet = null;
                org.apache.poi.hssf.usermodel.SheetProtection protection = null;

                if (viewer.workbook != null) {
                    sheet = viewer.workbook.f(index);

                    if (sheet != null) {
                        protection = sheet.B();
                    }
                }

                if (protection == null || protection.a) {
                    return;
                }

                // The hash and the list from protection.b(password) are each computed once. Both
                // go to protection.a with the sheet and flags, and when it accepts, the same two
                // values are passed to applySheetProtection, so what is applied matches what was
                // checked.
                final int hash = org.apache.poi.hssf.usermodel.WorkbookProtection.a(password);
                final ArrayList<org.apache.poi.hssf.usermodel.SheetProtection.RangeHash> result = protection.b(password);

                if (protection.a(sheet, flags, hash, result)) {
                    table.unlockRange(index, hash, result);
                } else {
                    Toast.makeText(viewer.activity, R.string.excel_protect_password_invalid_msg, Toast.LENGTH_LONG).show();
                }
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Passes protected-range add, delete and edit requests from ProtectRangeDialog on to the
     * table view. Requests are ignored when there is no view.
     */
    private final class TableOpsCallback implements ProtectRangeDialog.RangeListener {
        @Override
        public void onRangeAdded(
                final int index,
                final String title,
                final int state,
                final ArrayList<org.apache.poi.hssf.b.CellRangeAddress> ranges) {
            final ExcelViewer viewer = ExcelViewer.this;

            try {
                final TableView table = viewer.getTableView();

                if (table == null) {
                    return;
                }

                table.addRangeProtection(index, title, state, ranges);
            } catch (Throwable t) {
            }
        }

        @Override
        public void onRangeDeleted(final int index, final String title) {
            final ExcelViewer viewer = ExcelViewer.this;

            try {
                final TableView table = viewer.getTableView();

                if (table == null) {
                    return;
                }

                table.removeRangeProtection(index, title);
            } catch (Throwable t) {
            }
        }

        @Override
        public void onRangeUpdated(final int index, final String origTitle,
                                   final String newTitle, final int intersectionState, final org.apache.poi.hssf.usermodel.HashBytes from,
                                   final String onSheet, final org.apache.poi.hssf.usermodel.HashBytes to, final long activeState,
                                   final ArrayList<org.apache.poi.hssf.b.CellRangeAddress> ranges) {
            final ExcelViewer viewer = ExcelViewer.this;

            try {
                final TableView table = viewer.getTableView();

                if (table == null) {
                    return;
                }

                table.editRangeProtection(
                        index, origTitle, newTitle, intersectionState,
                        from, onSheet, to, activeState, ranges);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Passes the three values from ProtectSheetDialog to protectSheet unchanged, and does nothing
     * when there is no table view.
     */
    private final class CellOpsCallback implements ProtectSheetDialog.Listener {
        @Override
        public void onProtectSheet(final int index1, final int index2, final int index3) {
            final ExcelViewer viewer = ExcelViewer.this;

            try {
                final TableView table = viewer.getTableView();

                if (table == null) {
                    return;
                }

                table.protectSheet(index1, index2, index3);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Listener for the input prompt shown before opening the document at uri.
     */
    protected final class OpenPromptListener implements com.dalnevia.office.password.PasswordCallback {
        private Uri uri;

        public OpenPromptListener(final Uri uri) {
            this.uri = uri;
        }

        @Override
        public void onPasswordCanceled() {
            // Cancelling finishes the activity, so it closes without a document.
            activity.finish();
        }

        @Override
        public void onPasswordEntered(final String value) {
            try {
                // The entered string is passed to openDocument along with the stored uri. Any
                // failure goes to failed instead of propagating into the prompt.
                openDocument(uri, value);
            } catch (Throwable e) {
                failed(e);
            }
        }
    }

    /**
     * Handles the PDF export dialog. The cancelled flag set by onCancel is read later by
     * PdfProgressCallback.
     */
    final class PdfExportListener implements PdfExportDialog.Listener {
        boolean cancelled = false;

        @Override
        public void onExport(final ParcelFileDescriptor.AutoCloseOutputStream stream, final PdfSheetRange[] sheets, final PdfExportDialog.Callback callback) {
            try {
                // Each export gets a new PdfExporter that writes to the given stream, with the
                // dialog callback wrapped in PdfProgressCallback.
                final PdfExporter exporter = new PdfExporter(ExcelViewer.this, stream, new PdfProgressCallback(callback), sheets);

                // The started flag keeps the exporter's thread from launching twice. It is set
                // only after start succeeds, so if start throws it stays false.
                if (!exporter.started) {
                    try {
                        new BackgroundThread(exporter).start();

                        exporter.started = true;
                    } catch (Throwable t) {
                    }
                }
            } catch (Throwable t) {
                // If building or starting the exporter fails, the pdfExporter field is cleared.
                pdfExporter = null;
            }
        }

        @Override
        public void onCancel() {
            cancelled = true;
        }

        @Override
        public void onExportStarted() {
            // Table rendering is switched off while the export runs; onExportEnded switches it
            // back on.
            tableState.rendering = false;
        }

        @Override
        public void onExportEnded() {
            // Rendering is restored first, then the action bar is released, then a redraw is
            // requested if a table view still exists.
            tableState.rendering = true;

            releaseActionBar();

            final TableView view = getTableView();

            if (view != null) {
                view.postInvalidate();
            }
        }

        /**
         * Passes exporter results back to the export dialog.
         */
        protected final class PdfProgressCallback implements PdfExporter.ProgressListener {
            PdfExportDialog.Callback callback = null;

            private PdfProgressCallback(final PdfExportDialog.Callback c) {
                this.callback = c;
            }

            @Override
            public void onExportFinished(final boolean result) {
                try {
                    // The dialog callback always receives the result first, even after a cancel.
                    // Cancelling only suppresses the status message that follows.
                    callback.onFinished(result);

                    if (cancelled) {
                        return;
                    }

                    if (result) {
                        showStatusRes(R.string.exporttopdf_toast_failed);
                    }
                } catch (Throwable e) {
                }
            }

            /**
             * Gives the exporter the host activity field, which is null until it has been
             * assigned.
             */
            @Override
            public Activity getHostActivity() {
                return activity;
            }
        }
    }
    private RetryScheduler fontRetryScheduler = null;
    // CellSelectionUpdater moves this to the table selection's top-left cell; while it is null
    // that runnable does nothing.
    CellSelector cellReference = null;
    public com.dalnevia.office.excel.formattedText.TextFormatter textFormatter = null;
    public com.dalnevia.office.excel.tableView.TableController tableController = null;

    // Captures the row index when posted, so scheduleUpdate later receives that value even if the
    // selection has moved since.
    final class PostPositionRunnable implements Runnable {
        private int rowIndex;

        public PostPositionRunnable(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        @Override
        public final void run() {
            ExcelViewer.this.scheduleUpdate(this.rowIndex);
        }
    }

    // Handles the table state's toggle result. actionPending is always cleared first so the table
    // view stops waiting; acceptance then releases the action bar and redraws, and rejection
    // closes the action mode.
    private final class SelectionChangeHandler implements TableViewState.ToggleListener {
        private SelectionChangeHandler() {
        }

        /**
         * The byte argument is ignored; this constructor only gives the enclosing class a way to
         * reach the private one.
         */
        SelectionChangeHandler(byte unused) {
            this();
        }

        @Override
        public final void onToggle(boolean accepted) {
            try {
                TableView tableView = ExcelViewer.this.getTableView();
                if (tableView != null) {
                    tableView.actionPending = false;
                }
                if (ExcelViewer.this.tableState == null) {
                    return;
                }
                if (accepted) {
                    ExcelViewer.this.releaseActionBar();
                    if (tableView != null) {
                        tableView.postInvalidate();
                        return;
                    }
                    return;
                }
                // ExcelViewer.super calls the ToolbarFragment implementation, bypassing any
                // override of closeActionMode in this class.
                ExcelViewer.super.dismissActionMode();
            } catch (Throwable ignored) {
            }
        }
    }

    // Drives the progress dialog held in exportProgressDialog during PDF export. Each callback does
    // nothing while that field is null.
    protected final class PdfExportProgressListener implements com.dalnevia.office.excel.pdfExport.PdfExporter.Listener {
        @Override
        public final void onProgress(int progress) {
            try {
                if (ExcelViewer.this.exportProgressDialog == null) {
                    return;
                }
                ExcelViewer.this.exportProgressDialog.setProgress(progress);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public final void onFinished(boolean failure, String filePath) {
            try {
                if (ExcelViewer.this.exportProgressDialog == null) {
                    return;
                }
                // The bar is forced to 100 whatever the exporter last reported, before the result
                // is examined.
                ExcelViewer.this.exportProgressDialog.setProgress(100);
                if (failure) {
                    ExcelViewer.this.showStatusRes(R.string.exporttopdf_toast_failed);
                } else if (ExcelViewer.this.cachedFile != null) {
                    com.dalnevia.office.FileSharing.share(ExcelViewer.this.activity, ExcelViewer.this.cachedFile, ExcelViewer.this.cachedFile.getName(), com.dalnevia.office.util.EmailUtils.getMimeType("pdf"), true);
                    ExcelViewer.this.closeAfterPdfShare();
                } else {
                    String string = ExcelViewer.this.getString(R.string.excel_exported_to, filePath);
                    ExcelViewer.this.showStatus(string);
                    // A resumed fragment finishes right away; otherwise the dialog is turned into
                    // a completion notice.
                    if (ExcelViewer.this.resumed) {
                        ExcelViewer.this.finishAfterExport();
                    } else {
                        // 8 is View.GONE and 0 is View.VISIBLE: the cancel button is hidden and
                        // the OK button shown, and the dialog becomes cancelable.
                        ExcelViewer.this.exportProgressDialog.getButton(-2).setVisibility(8);
                        ExcelViewer.this.exportProgressDialog.getButton(-1).setVisibility(0);
                        ExcelViewer.this.exportProgressDialog.setCancelable(true);
                        ExcelViewer.this.exportProgressDialog.setMessage(String.format(ExcelViewer.this.getString(R.string.msg_pdfexport_done), ExcelViewer.this.getFileTypesResId()));
                    }
                }
                ExcelViewer.this.exportProgressDialog.dismiss();
            } catch (Throwable ignored) {
            }
        }

        @Override
        public final Activity getActivity() {
            return ExcelViewer.this.activity;
        }

        /**
         * Always true, so the exporter may offer cancellation.
         */
        @Override
        public final boolean canCancel() {
            return true;
        }
    }

    // Animates the recalculate button on a timer. frame is incremented before use and wraps at 8,
    // so the first run shows fx_progress2 and the eighth shows fx_progress1. Runs then cycle
    // through frames 1 to 7 and 0.
    private final class ProgressAnimationTask extends TimerTask {
        int frame = 0;

        public ProgressAnimationTask() {
        }

        @Override
        public final void run() {
            try {
                this.frame++;
                if (this.frame >= 8) {
                    this.frame = 0;
                }
                ImageButton recalculateButton = ExcelViewer.this.getRecalculateButton();
                switch (this.frame) {
                    case 0:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress1);
                        break;
                    case 1:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress2);
                        break;
                    case 2:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress3);
                        break;
                    case 3:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress4);
                        break;
                    case 4:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress5);
                        break;
                    case 5:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress6);
                        break;
                    case 6:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress7);
                        break;
                    case 7:
                        recalculateButton.setBackgroundResource(R.drawable.fx_progress8);
                        break;
                }
                // Any exception here, for example from a null button, is swallowed so the Timer
                // keeps running.
                recalculateButton.invalidate();
            } catch (Throwable ignored) {
            }
        }
    }

    // Moves the cell reference box to the table's current selection. A null reference, table view
    // or selection at any step makes the run a no-op.
    public final class CellSelectionUpdater implements Runnable {

        private CellSelectionUpdater() {
        }

        CellSelectionUpdater(byte unused) {
            this();
        }

        @Override
        public final void run() {
            try {
                if (ExcelViewer.this.cellReference == null) {
                    return;
                }
                TableView tableView = ExcelViewer.this.getTableView();
                if (tableView == null) {
                    return;
                }
                Selection selection = tableView.getSelection();
                if (selection == null) {
                    return;
                }
                // Only the top-left corner is passed, so a multi-cell range shows as its first
                // cell.
                ExcelViewer.this.cellReference.select(selection.top, selection.left);
            } catch (Throwable ignored) {
            }
        }
    }

    // Cancels the secondary timer and then ensures the input is visible, swallowing any failure.
    protected final class ReloadRunnable implements Runnable {
        public ReloadRunnable() {
        }

        @Override
        public final void run() {
            try {
                ExcelViewer.this.cancelSecondaryTimer();
                ExcelViewer.this.ensureInputVisible();
            } catch (Throwable ignored) {
            }
        }
    }

    // Shows or hides the sheet tab and its container, and then relayouts the table. Visibility is
    // changed only when it differs, using 0 (VISIBLE) and 8 (GONE).
    protected final class ToolbarVisibilityRunnable implements Runnable {
        boolean visible = true;

        public ToolbarVisibilityRunnable(boolean visible) {
            this.visible = visible;
        }

        @Override
        public final void run() {
            try {
                ExcelViewer.this.cancelDelayedTask();
                if (this.visible) {
                    // Each branch has its own try, so a failure while showing or hiding still
                    // reaches the relayout below.
                    try {
                        SheetTab sheetTab = ExcelViewer.this.getSheetTabBar();
                        if (sheetTab != null && sheetTab.getVisibility() != 0) {
                            sheetTab.setVisibility(0);
                        }
                        ViewGroup sheetTabContainer = ExcelViewer.this.getSheetTabContainer();
                        if (sheetTabContainer != null && sheetTabContainer.getVisibility() != 0) {
                            sheetTabContainer.setVisibility(0);
                        }
                        ExcelViewer.this.onToolbarShown();
                    } catch (Throwable ignored) {
                    }
                } else {
                    try {
                        SheetTab sheetTab = ExcelViewer.this.getSheetTabBar();
                        if (sheetTab != null && sheetTab.getVisibility() != 8) {
                            sheetTab.setVisibility(8);
                        }
                        ViewGroup sheetTabContainer = ExcelViewer.this.getSheetTabContainer();
                        if (sheetTabContainer != null && sheetTabContainer.getVisibility() != 8) {
                            sheetTabContainer.setVisibility(8);
                        }
                        ExcelViewer.this.onToolbarHidden();
                    } catch (Throwable ignored) {
                    }
                }
                // A GONE view takes no space, so the table must be laid out again to claim or give
                // up the tab bar's area before it is redrawn.
                ExcelViewer.this.getTableView().requestLayout();
                ExcelViewer.this.getTableView().invalidate();
            } catch (Throwable ignored) {
            }
        }
    }

    // Position 1 calls paste(true) and every other position calls paste(false).
    private final class SheetItemClickListener implements AdapterView.OnItemClickListener {
        private SheetItemClickListener() {
        }

        SheetItemClickListener(byte unused) {
            this();
        }

        @Override
        public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            ExcelViewer.this.paste(position == 1);
        }
    }

    // Pushes text into the formula bar and settles its selection. Afterwards it refreshes the
    // context menu if that menu is anchored to what is now selected.
    protected final class InlineTextRunnable implements Runnable {
        /**
         * Keeps the text as given, possibly null, for pendingTitle, while text is normalised to an
         * empty string.
         */
        String originalText = null;
        String text = "";
        boolean selectAllText = false;

        public InlineTextRunnable(String text, boolean selectAllText) {
            this.text = text;
            this.originalText = text;
            if (this.text == null) {
                this.text = "";
            }
            this.selectAllText = selectAllText;
        }

        @Override
        public final void run() {
            ContextMenuController controller;
            try {
                InlineCellText inlineCellText = ExcelViewer.this.getInlineCellText();
                CellEditText cellText = ExcelViewer.this.getCellText();
                // The old selection is read before setTextForced replaces the text, because the
                // non-inline branch restores these positions.
                int selectionStart = cellText.getSelectionStart();
                int selectionEnd = cellText.getSelectionEnd();
                cellText.setTextForced(this.text);
                ExcelViewer.this.pendingTitle = this.originalText;
                ExcelViewer.this.updateFormulaBar(cellText.getText());
                if (ExcelViewer.this.inlineEditEnabled) {
                    if (this.selectAllText) {
                        cellText.selectAll();
                    } else {
                        // text is never null here because the constructor replaced null with "".
                        // Text "abc" gives a cursor at (3,3), after the last character.
                        int length = this.text != null ? this.text.length() : 0;
                        cellText.setSelection(length, length);
                    }
                } else {
                    cellText.setSelection(selectionStart, selectionEnd);
                }
                // Clears the inline editor's change flag after this text was set here.
                inlineCellText.textChanged = false;
                ExcelViewer.this.postUpdateLayout();
                if (ExcelViewer.this.contextMenuController == null) {
                    return;
                }
                // The controller is captured inside the first try so the second stage runs only
                // when one exists.
                controller = ExcelViewer.this.contextMenuController;
            } catch (Throwable ignored) {
                return;
            }
            // Refresh the controller when its anchor is the selected cell or the visible text box
            try {
                if (controller.pendingAction == null) {
                    return;
                }
                // The pending action is consumed before the remaining checks, so it is handled at
                // most once even when a later check returns early.
                controller.pendingAction = null;
                if (controller.target == null) {
                    return;
                }
                ExcelViewer viewer = controller.getViewer();
                if (viewer == null) {
                    return;
                }
                TableView tableView = viewer.getTableView();
                if (tableView == null) {
                    return;
                }
                TableSheet tableSheet = tableView.getTableSheet();
                if (tableSheet == null) {
                    return;
                }
                org.apache.poi.hssf.usermodel.HSSFSheet sheet = tableSheet.getSheet();
                if (sheet == null) {
                    return;
                }
                Selection selection = tableView.getSelection();
                if (selection == null) {
                    return;
                }
                int top = selection.top;
                int left = selection.left;
                com.dalnevia.office.excel.drawing.DrawingManager drawings = sheet.r();
                // shapeIndex is -1 when the sheet has no drawings or none is selected; the
                // cell-anchor branch requires that.
                int shapeIndex = drawings != null ? drawings.getSelectedShapeIndex() : -1;
                com.dalnevia.office.excel.menu.anchor.Anchor anchor = controller.target.anchor;
                if (anchor instanceof com.dalnevia.office.excel.menu.anchor.CellAnchor) {
                    com.dalnevia.office.excel.menu.anchor.CellAnchor cellAnchor = (com.dalnevia.office.excel.menu.anchor.CellAnchor) anchor;
                    int row = cellAnchor.row;
                    int column = cellAnchor.column;
                    // Anchor (3,2) with selection top 3, left 2 and no shape triggers
                    // update(true); a selection at (4,2) leaves the controller alone.
                    if (shapeIndex < 0 && top == row && left == column) {
                        controller.update(true);
                        return;
                    }
                    return;
                }
                // A shape anchor needs the same shape index and a visible text box editor (0 is
                // View.VISIBLE).
                if (anchor instanceof com.dalnevia.office.excel.menu.anchor.ShapeAnchor) {
                    if (shapeIndex != ((com.dalnevia.office.excel.menu.anchor.ShapeAnchor) anchor).shapeIndex) {
                        return;
                    }
                    TextBoxEditText textBox = viewer.getTextBox();
                    if (textBox == null || textBox.getVisibility() != 0) {
                        return;
                    }
                    controller.update(true);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    // Password step for encrypted XLSX files. verifyPassword stores the decrypter made with the
    // password, and onVerifySuccess then uses it to build the loader.
    protected final class XlsxOpenTask extends FileOpenFragment.PasswordTask {
        private String password;
        private com.fenlerel.tempFiles.TempFileFactory tempFile;

        public XlsxOpenTask(RandomAccessFile randomAccessFile, OOXMLEncryptionInfo decryptor, com.fenlerel.tempFiles.TempFileFactory tempFileFactory) {
            super(randomAccessFile, decryptor);
            this.tempFile = tempFileFactory;
        }

        @Override
        protected final void verifyPassword(OOXMLEncryptionInfo decryptor, String password, com.dalnevia.office.OOXML.crypt.KeyData keyData) throws Exception {
            ExcelViewer.this.decrypter = decryptor.createDecrypter(password, keyData);
            // The password is kept only after decrypt returns, so a throwing decrypt leaves the
            // field unchanged.
            this.password = password;
        }

        @Override
        protected final void onVerifySuccess() {
            ExcelViewer.this.showLoading();
            // As when the file is opened again with the saved password: the decrypter reads the
            // file from its start, and the password is kept for that.
            ExcelViewer.this.password = this.password;
            try {
                this.file.seek(0L);
            } catch (IOException e) {
                onVerifyError(e);
                return;
            }
            ExcelViewer.this.decrypter.setInput(this.file);
            ExcelViewer.this.currentLoader = new PasswordXlsxLoader(ExcelViewer.this.decrypter, ExcelViewer.this, this.tempFile, this.password);
            // The XLSX loader is called directly through run(), while the ODS path below calls
            // start().
            ExcelViewer.this.currentLoader.run();
        }

        @Override
        protected final void onVerifyError(Exception exc) {
            if (!(exc instanceof com.dalnevia.office.exceptions.PasswordInvalidException)) {
                ExcelViewer.this.failed(exc);
                return;
            }
            // a wrong password is told in words, then asked for again
            final FileOpenActivity host = ExcelViewer.this.activity;
            ErrorReporter.report(host, new Exception(host.getString(R.string.invalid_password)), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ExcelEnterPasswordDialog.showDialog(host, XlsxOpenTask.this, documentInfo.getDisplayName());
                }
            });
        }
    }

    // Password step for ODS files. It passes itself to the password dialog, so the entered text
    // comes back to onPasswordEntered, which builds and starts a new loader.
    public final class OdsOpenCallback implements com.dalnevia.office.excel.ods.OdsLoader.PasswordListener, com.dalnevia.office.password.PasswordCallback {
        private Uri uri;

        public OdsOpenCallback(Uri uri) {
            this.uri = uri;
        }

        @Override
        public final void onPasswordRequired() {
            // The URI's last path segment is shown as the file name in the password dialog.
            ExcelEnterPasswordDialog.showDialog(ExcelViewer.this.activity, this, this.uri.getLastPathSegment());
        }

        @Override
        public final void onPasswordEntered(String password) {
            // Each attempt replaces currentLoader with a fresh OdsLoader that carries the entered
            // password and the file's decrypter (cryptoHelper).
            ExcelViewer.this.currentLoader = new OdsLoader(this.uri, ExcelViewer.this, ExcelViewer.this.getTempFiles(), ExcelViewer.this.cryptoHelper, password, null);
            ExcelViewer.this.currentLoader.start();
        }

        @Override
        public final void onPasswordCanceled() {
            ExcelViewer.this.activity.finish();
        }
    }

    // Only afterTextChanged does work: it tells the context menu controller the edited text
    // changed.
    final class InlineTextWatcher implements TextWatcher {
        @Override
        public final void afterTextChanged(Editable editable) {
            if (ExcelViewer.this.contextMenuController != null) {
                ExcelViewer.this.contextMenuController.onEditTextChanged();
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    }

    // Mirrors the inline cell editor's text into the formula bar. It is skipped in view-only mode
    // and while the inline editor's suppressChanges is set.
    final class CellTextWatcher implements TextWatcher {
        @Override
        public final void afterTextChanged(Editable editable) {
            InlineCellText inlineCellText;
            if (ExcelViewer.this.viewOnly) {
                return;
            }
            try {
                inlineCellText = ExcelViewer.this.getInlineCellText();
                try {
                    if (inlineCellText.suppressChanges) {
                        return;
                    }
                } catch (Throwable ignored) {
                }
            } catch (Throwable ignored) {
                // If getting the inline editor fails, the context menu is still notified, but the
                // mirroring below throws on the null reference and is swallowed.
                inlineCellText = null;
            }
            if (ExcelViewer.this.contextMenuController != null) {
                ExcelViewer.this.contextMenuController.onEditTextChanged();
            }
            // Holds the fragment's monitor, so code synchronized on the same instance cannot run
            // during the formula bar update.
            synchronized (ExcelViewer.this) {
                try {
                    // The OK button and edit mode are turned on only when the change comes from a
                    // focused inline editor.
                    if (inlineCellText.hasFocus()) {
                        ExcelViewer.this.getOkButton().setVisibility(0);
                        ExcelViewer.this.getCellText().setEditMode(true);
                    }
                    String cellValue = inlineCellText.getText().toString();
                    // dirty is true only while the formula bar's text is being replaced and is
                    // reset straight after.
                    ExcelViewer.this.dirty = true;
                    // The length is taken before any percent sign is added, so "12" becomes "12%"
                    // in the formula bar with the cursor at 2, just before the '%'.
                    int length = cellValue != null ? cellValue.length() : 0;
                    boolean percent = inlineCellText.needsPercentSign(ExcelViewer.this.getTableView());
                    if (percent) {
                        cellValue = cellValue + "%";
                    }
                    CellEditText cellText = ExcelViewer.this.getCellText();
                    cellText.setTextForced(cellValue);
                    cellText.setSelection(length, length);
                    ExcelViewer.this.dirty = false;
                    if (percent) {
                        // The inline editor's cursor is moved to match, before the appended
                        // percent sign.
                        inlineCellText.moveCursorBeforePercent();
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
    }
    static final String[] STRINGS = {};
    boolean hasPendingChanges;
    private com.dalnevia.office.fonts.FontRegistry fontRegistry = null;
    String lastMessage = null;
    boolean isLoaded = false;
    private boolean isPaused = false;
    private int requestCount = 0;
    public ToolbarState toolbarState = new ToolbarState();
    // The find steps run on searchRequest (the request the find dialog and search bar keep);
    // this second name of it is no longer read.
    SearchRequest findOptions = new SearchRequest("", "", false, false, true);
    // FontNameSelectedListener indexes this with the spinner position after header rows are
    // removed; null or a short array makes that listener skip the font change.
    public String[] fontNames = null;
    /** The signature of the function being typed, shown as the formula bar's hint. */
    String functionHint;
    /** The formula bar was visible at the last check. */
    boolean workbookBusy;
    public com.dalnevia.office.excel.tableView.CellSelection cellSelection = null;//class FileOpenCallback

    final class FontNameSelectedListener implements AdapterView.OnItemSelectedListener
    {// FontNameSelectedListener
        // -----
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                Adapter adapter = parent.getAdapter();
                // Header rows come before the font names in the list, so the spinner position is
                // shifted to index fontNames. For example, with 2 headers, position 5 selects
                // fontNames[3], and picking a header gives a negative index that the bounds checks
                // below reject.
                if (adapter instanceof FontNameAdapter) {
                    // skip the adapter's leading items
                    position -= ((FontNameAdapter) adapter).getHeaderCount();
                }

                ExcelViewer viewer = ExcelViewer.this;
                TableView tableView = viewer.getTableView();
                if (tableView == null)
                    return;

                // While a text box is being edited, the font goes only to its edit manager and the
                // cell formatting path below is skipped entirely.
                if (tableView.isTextBoxEditing()) {
                    if (position >= 0 && viewer.fontNames != null && position < viewer.fontNames.length) {
                        String fontName = viewer.fontNames[position];
                        com.dalnevia.office.excel.formattedText.TextBoxEditManager textBoxEditManager = tableView
                                .getTextBoxEditManager();
                        if (textBoxEditManager != null && fontName != null)
                            textBoxEditManager.setAttribute(4, fontName);
                    }
                    return;
                }

                // In cell mode the format change is prepared and the toolbar state is reset even
                // when the chosen position turns out to be invalid; selectionFeedback then reports
                // the unchanged selection.
                viewer.prepareFormatChange();
                viewer.resetToolbar();
                if (position < 0 || viewer.fontNames == null || position >= viewer.fontNames.length) {
                    viewer.refreshSelection();
                    return;
                }

                int sheetIndex = viewer.getActiveSheetIndex();
                org.apache.poi.hssf.usermodel.SheetProtection protectedRange = null;
                if (viewer.workbook != null) {
                    org.apache.poi.hssf.usermodel.HSSFSheet sheet = viewer.workbook.f(sheetIndex);
                    if (sheet != null)
                        protectedRange = sheet.B();
                }

                // When the active sheet's B() is non-null and its u() is true, the sheet options
                // for that sheet are shown and the font is not applied.
                if (protectedRange != null && protectedRange.u()) {
                    viewer.showSheetOptions(sheetIndex);
                    return;
                }

                tableView.setCellFontName(viewer.fontNames[position]);
                viewer.refreshSelection();
            } catch (Throwable tr) {}
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }// FontNameSelectedListener

    final class FontSizeSelectedListener implements AdapterView.OnItemSelectedListener
    {// FontSizeSelectedListener
        // -----
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The item id, not the position, is passed on as the size, so the adapter's ids
                // decide which size is applied.
                ExcelViewer.this.applyFontSize((int) id);
            } catch (Throwable tr) {}
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }// FontSizeSelectedListener

    /*
     * --------------------------------- Content editing
     * -------------------------------------
     */
    final class EditTextWatcher implements TextWatcher {
        // -----
        // set while typed text is forwarded to the selected text box
        private boolean isSuppressed = false;

        @Override
        public void afterTextChanged(Editable s) {
            // A suppressed change was already sent to the text box, so the flag is cleared and the
            // cell commit below is skipped for this change.
            if (this.isSuppressed) {
                this.isSuppressed = false;
                return;
            }
            // Changes made while dirty is set, or while the editor is resizing, are not treated as
            // user input and are not committed.
            if (ExcelViewer.this.dirty)
                return;

            com.dalnevia.office.excel.ui.CellEditText etObj = null;
            try {
                etObj = ExcelViewer.this.getCellText();
                if (etObj.resizing)
                    return;
            } catch (Throwable tr) {
            }// try/catch

            // Any pending context-menu action is cancelled, because the cell text it was based on
            // has just changed.
            if (ExcelViewer.this.contextMenuController != null)
                ExcelViewer.this.contextMenuController.cancelPending();

            // The commit runs under the viewer's monitor, so it does not interleave with other
            // code that locks the viewer.
            synchronized (ExcelViewer.this) {
                try {
                    if (etObj.hasFocus() && ExcelViewer.this.inlineEditEnabled)
                        ExcelViewer.this.showButton();

                    if (ExcelViewer.this.chartHelper == null) {
                        ExcelViewer.this.updateFormulaBar(s);

                        // The text is committed to the table before the inline editor is resized.
                        // The old width is read first so updateInlineCellText can compare against
                        // it, and viewOnly is true only while that update runs.
                        boolean changed = etObj.commitTo(ExcelViewer.this.getTableView());
                        int oldWidth = ExcelViewer.this.getInlineCellText().getWidth();
                        ExcelViewer.this.viewOnly = true;
                        ExcelViewer.this.updateInlineCellText(oldWidth, changed);
                        ExcelViewer.this.viewOnly = false;

                        if (changed)
                            etObj.finishEditing();
                    } else if (s != null && s.length() > 0) {
                        ExcelViewer.this.updateFormulaBar(s);
                    } else {
                        // keep the leading "=" and put the cursor after it
                        etObj.setTextForced("=");
                        etObj.setSelection(1, 1);
                    }
                } catch (Throwable tr) {
                }// try/catch
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
            // The flag is cleared on every change, so a forward to the text box is decided afresh
            // for each keystroke.
            this.isSuppressed = false;
            if (ExcelViewer.this.dirty)
                return;
            try {
                TableView gv = ExcelViewer.this.getTableView();
                com.dalnevia.office.excel.ui.CellEditText etObj = ExcelViewer.this.getCellText();

                if (etObj.resizing)
                    return;

                // if editing has stopped, reinstate it
                if (!etObj.editing) {

                    // typing goes to the selected text box instead
                    if (gv != null && (!gv.isTextBoxEditing()) && gv.isTextBoxSelected()
                            && gv.hasFocus()) {
                        this.isSuppressed = true;
                        return;
                    }

                    ExcelViewer.this.showInlineCellText();
                    etObj.requestFocus();
                }
            } catch (Throwable tr) {}
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                int before, int count) {
            try {
                // Only the newly inserted slice goes to the text box. For example, typing "a" with
                // start 3 and count 1 appends "a", while a deletion with count 0 passes null.
                if (this.isSuppressed) {
                    TableView gv = ExcelViewer.this.getTableView();
                    if (gv != null)
                        // the typed text is appended to the selected text box
                        gv.appendTextBoxText((s != null && count > 0) ? s
                                .subSequence(start, start + count).toString()
                                : null);
                }

            } catch (Throwable tr) {
            }
        }
    }

    final class EditFocusRunnable implements
            com.dalnevia.office.excel.ui.CellEditText.Callback {
        // -----
        @Override
        public void onInputFocus() {
            // The work is posted with runOnUi, because the callback may arrive outside the UI
            // thread and the code touches views and the keyboard.
            try {
                ExcelViewer.this.runOnUi(new Runnable() {// Runnable
                    // -----
                    @Override
                    public void run() {
                        try {
                            // Without chartHelper, the editor is restored and focus returns to the
                            // table with the keyboard hidden; with chartHelper, the inline edit is
                            // finished and committed instead.
                            if (ExcelViewer.this.chartHelper == null) {
                                ExcelViewer.this.restoreEditor();
                                ExcelViewer.this.getTableView().requestFocus();
                                ExcelViewer.this.hideCellEditorKeyboard();
                            } else {
                                ExcelViewer.this.finishInlineEdit(true);
                            }//if/else

                        } catch (Throwable tr) {}
                    }//run()
                });// post()
            } catch (Throwable tr) {}
        }//onInputFocus()
    }

    // The freeze dialog's answers: "cut" freezes the first column, "copy" the top row, and "paste"
    // the panes at the selection. A failure goes to onFailure instead of being swallowed.
    final class CutReceiver implements com.dalnevia.office.excel.ActionController.Callback
    {// CutReceiver
        // -----
        @Override
        public void onCut() {
            try {
                ExcelViewer.this.getTableView().scrollToLeft();
            } catch (Throwable tr) {
                ExcelViewer.this.onFailure(tr);
            }
        }

        @Override
        public void onCopy() {
            try {
                ExcelViewer.this.getTableView().scrollToTop();
            } catch (Throwable tr) {
                ExcelViewer.this.onFailure(tr);
            }
        }

        @Override
        public void onPaste() {
            try {
                ExcelViewer.this.getTableView().scrollToSelection();
            } catch (Throwable tr) {
                ExcelViewer.this.onFailure(tr);
            }
        }
    }// CutReceiver

    final class DeleteListener implements DeleteConfirmationDialog.ConfirmationCallback,
            com.dalnevia.office.excel.ui.ChartActions.Callback {
        // -----
        private int chartIndex;

        /**
         * A chart without a name is shown by its 1-based position, so index 0 appears as "Chart
         * 1". The index is kept in a field because this same object receives onConfirmed.
         */
        @Override
        public void onItemPicked(int chartIndex) {
            int sheetIndex = ExcelViewer.this.getActiveSheetIndex();
            String chartName = ExcelViewer.this.workbook.f(sheetIndex).a(
                    chartIndex);

            if (chartName == null || chartName.length() == 0) {
                chartName = "Chart " + Integer.toString(chartIndex + 1);
            }

            this.chartIndex = chartIndex;
            // Nothing is deleted here; deleteChart runs only when the user confirms, using the
            // index stored above.
            com.dalnevia.office.util.DialogUtils.show(DeleteConfirmationDialog
                    .createConfirmationDialog(ExcelViewer.this.activity, this,
                            chartName, R.string.confirm_delete_item,
                            R.string.delete));
        }

        @Override
        public void onConfirmed() {
            deleteChart(ExcelViewer.this, this.chartIndex);
        }

        @Override
        public void onCancelled() {
            // do nothing
        }
    }// IndexChangeListener

    final class SheetRemoveListener implements
            DeleteConfirmationDialog.ConfirmationCallback,
            com.dalnevia.office.excel.ui.SheetMenuActions.Callback {
        // -----
        private int deleteIndex;

        /**
         * The index is stored before the dialog opens, because onConfirmed receives no argument
         * and deletes whatever deleteIndex holds when the user confirms.
         */
        @Override
        public void onSheetSelected(int sheetIndex) {
            this.deleteIndex = sheetIndex;
            com.dalnevia.office.util.DialogUtils.show(DeleteConfirmationDialog
                    .createConfirmationDialog(ExcelViewer.this.activity, this,
                            ExcelViewer.this.workbook.c(sheetIndex),
                            R.string.confirm_delete_item, R.string.delete));
        }

        @Override
        public void onConfirmed() {
            assert ExcelViewer.this.workbook.k();

            try {
                // When the workbook's M() is non-null and its n() is true, the sheet visibility
                // dialog is shown instead and no sheet is deleted.
                org.apache.poi.hssf.usermodel.WorkbookProtection protectedRange = ExcelViewer.this.workbook.M();
                if (protectedRange != null && protectedRange.n()) {
                    ExcelViewer.this.showSheetVisibilityDialog();
                    return;
                }

                // The deletion goes through a command object passed to workbook.a, then the layout
                // update is queued and an invalidate is posted to the UI thread. Any failure is
                // reported through ErrorReporter with the activity.
                DeleteSheetCommand command = new DeleteSheetCommand();
                command.init(ExcelViewer.this, ExcelViewer.this.workbook,
                        this.deleteIndex);
                ExcelViewer.this.workbook.a(command);
                ExcelViewer.this.postUpdateLayout();
                ExcelViewer.this.runOnUi(new InvalidateRunnable());
            } catch (Throwable tr) {
                ErrorReporter.report(ExcelViewer.this.activity, tr, null);
            }
        }

        @Override
        public void onCancelled() {
            // do nothing
        }//onCancelled()
    }// SheetRemoveListener

    final class SheetSelectListener implements
            com.dalnevia.office.excel.ui.SheetMenuActions.Callback
    {// SheetSelectListener
        // -----
        @Override
        public void onSheetSelected(int index) {
            // The visibility dialog can only interrupt a selection when workbook.d(index) is true
            // and the workbook's M().n() check also holds.
            if (ExcelViewer.this.workbook.d(index)) {
                org.apache.poi.hssf.usermodel.WorkbookProtection protectedRange = ExcelViewer.this.workbook.M();
                if (protectedRange != null && protectedRange.n()) {
                    ExcelViewer.this.showSheetVisibilityDialog();
                    return;
                }
            }

            // Picking another sheet selects it and its tab. Picking the sheet that is already
            // active does this again only while the chart view is shown, and otherwise does
            // nothing.
            if (ExcelViewer.this.getActiveSheetIndex() != index) {
                ExcelViewer.this.selectSheet(index);
                ExcelViewer.this.selectTab(index);
            } else {
                ChartView chartView = (ChartView) ExcelViewer.this.rootView
                        .findViewById(R.id.excel_chartview);
                if (chartView != null && chartView.isShown()) {
                    ExcelViewer.this.selectSheet(index);
                    ExcelViewer.this.selectTab(index);
                }
            }
        }
    }

    /*
     * --------------------------------- Runnables
     * -------------------------------------
     */
    final class SetTitleRunnable implements Runnable {// SetTitleRunnable
        private String title;

        // -----
        public SetTitleRunnable(String title) {
            if (title != null)
                this.title = title;
            else
                this.title = null;
        }

        @Override
        public void run() {
            ExcelViewer.this.setCustomTitle(this.title);
        }
    }// SetTitleRunnable

    final class SetProgressRunnable implements Runnable {// SetProgressRunnable
        /**
         * The value is multiplied by 100 before it reaches updateProgress, so 5 becomes 500;
         * nothing happens while there is no progress view.
         */
        int zoomPercent;

        // -----
        SetProgressRunnable(int zoomPercent) {
            this.zoomPercent = zoomPercent;
        }

        @Override
        public void run() {
            if (ExcelViewer.this.getProgressView() != null)
                ExcelViewer.this.updateProgress(this.zoomPercent * 100);
        }
    }// SetProgressRunnable

    final class ShareFileRunnable implements Runnable {
        // -----
        private Uri fileUri;

        public ShareFileRunnable(Uri fileUri) {
            this.fileUri = fileUri;
        }

        @Override
        public void run() {
            // Asks for the CSV file's settings for the captured URI; their dialog's dismiss
            // loads it (onDismissCSVSettings). A Runnable, so it runs on the UI thread.
            CsvSettingsDialog.show(ExcelViewer.this.activity, ExcelViewer.this, this.fileUri);
        }
    }

    final class ShowStringToastRunnable implements Runnable
    {// ShowStringToastRunnable
        // -----
        private String message;

        public ShowStringToastRunnable(String message) {
            this.message = message;
        }

        @Override
        public void run() {
            // Plain-text messages use a long toast, while resource messages use a short one; both
            // sit at the bottom centre, raised 30 pixels by the y offset.
            Toast toast = Toast.makeText(ExcelViewer.this.activity, this.message,
                    Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 30);
            toast.show();
        }//run()
    }//ShowStringToastRunnable

    final class ShowResToastRunnable implements
            Runnable {
        // -----
        private int resourceId;

        public ShowResToastRunnable(int resourceId) {
            this.resourceId = resourceId;
        }

        @Override
        public void run() {
            Toast toast = Toast.makeText(ExcelViewer.this.activity, this.resourceId,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 30);
            toast.show();
        }//run()
    }

    final class ProgressVisibilityRunnable implements
            Runnable {
        // -----
        private boolean showProgress;

        public ProgressVisibilityRunnable(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        public void run() {
            // Showing the progress refreshes the layout and also resets the progress to 0, so a
            // new run does not start from the previous value; hiding only refreshes the layout.
            if (this.showProgress) {
                ExcelViewer.this.refreshLayout(true);
                ExcelViewer.this.setExcelProgress(0);
            } else {
                ExcelViewer.this.refreshLayout(false);
            }
        }
    }

    final class ApplyViewStateRunnable implements
            Runnable {// ApplyViewStateRunnable
        // -----
        private org.apache.poi.hssf.usermodel.HSSFWorkbook workbook;
        private TableView.TableViewState viewState;

        public ApplyViewStateRunnable(org.apache.poi.hssf.usermodel.HSSFWorkbook workbook,
                TableView.TableViewState viewState) {
            this.workbook = workbook;
            this.viewState = viewState;
        }

        @Override
        public void run() {
            ExcelViewer.this.applyLoadedWorkbook(this.workbook, this.viewState);
        }
    }// ApplyViewStateRunnable

    final class ProgressRunnable implements Runnable {// ProgressRunnable
        // -----
        private int progress;

        public ProgressRunnable(int progress) {
            this.progress = progress;
        }

        @Override
        public void run() {
            ExcelViewer.this.updateProgress(this.progress);
        }//run()
    }// ProgressRunnable

    /*
     * --------------------------------- Threads
     * -------------------------------------
     */
    private final class SheetLoadThread extends Thread {
        /**
         * False runs postCommit and true runs postRollback, both on this new thread rather than
         * the caller's.
         */
        private boolean isUndo = true;

        // -----
        public SheetLoadThread(boolean isUndo) {
            this.isUndo = isUndo;
        }

        @Override
        public void run() {

            if (!this.isUndo) {
                findPreviousMatch(ExcelViewer.this);
            } else {
                findNextMatch(ExcelViewer.this);
            }
        }
    }// class RangeLoadThread

    private final class ReplaceAllRunnable implements Runnable {// ReplaceAllRunnable
        private SearchRequest replaceOptions = null;

        private boolean showResultMessage = false;

        // -----
        public ReplaceAllRunnable(SearchRequest replaceOptions, boolean showResultMessage) {
            this.replaceOptions = replaceOptions;
            this.showResultMessage = showResultMessage;
        }

        @Override
        public void run() {
            // The progress dialog is dismissed and the table repainted before the summary appears.
            ExcelViewer.this.dismissProgressDialog();

            TableView tvv = ExcelViewer.this.getTableView();
            tvv.refreshView();

            // The summary toast and the hand-over of results happen only when showResultMessage is
            // false.
            if (!this.showResultMessage) {
                // The count both picks the plural form and fills the message. When the table
                // reports the replace as unfinished, the replace_stopped text is put in front.
                String message = ExcelViewer.this.getResources().getQuantityString(
                        R.plurals.word_replace_all_total_message,
                        this.replaceOptions.replaceCount,
                        Integer.valueOf(this.replaceOptions.replaceCount));
                if (!ExcelViewer.this.getTableView().isReplaceFlag())
                    message = ExcelViewer.this.getString(R.string.replace_stopped)
                            + message;

                Toast.makeText(ExcelViewer.this.activity, message,
                        Toast.LENGTH_LONG).show();

                if (ExcelViewer.this.contextMenuController != null) {
                    // The pending result becomes the previous one and the pending slot is cleared,
                    // so the next search starts without it.
                    ExcelViewer.this.contextMenuController.previousResult = ExcelViewer.this.contextMenuController.pendingResult;
                    ExcelViewer.this.contextMenuController.pendingResult = null;
                }
            }
        }
    }// ReplaceAllRunnable

    private final class NavigateRangeRunnable implements Runnable
    {// NavigateRangeRunnable
        private SearchRequest findOptions = null;
        private boolean isForward = true;

        // -----
        public NavigateRangeRunnable(SearchRequest findOptions, boolean isForward) {
            this.findOptions = findOptions;
            this.isForward = isForward;
        }

        @Override
        public void run() {
            if (this.isForward) {
                // forward search
                ExcelViewer.this.cancelTimerAndDismiss();

                TableView tvv = ExcelViewer.this.getTableView();
                // Scope 0 with the table no longer searching means the search has ended, so
                // nothing is shown; scope 1 selects the cell held in row and column.
                if (this.findOptions.result == 0 && !tvv.isSearchFlag())
                    return;

                if (this.findOptions.result == 1) {
                    tvv.moveToCell(this.findOptions.row, this.findOptions.column);
                    return;
                }

                // move the beginning of search
                boolean changed = false;
                // rangeFirstRow of -1 means no range is set, so the search wraps to cell (0,0).
                // Otherwise it wraps to the range's first cell; for example, a search ending at
                // (12,3) with no range moves to (0,0).
                if (this.findOptions.rangeTop != -1) {
                    if (this.findOptions.row != this.findOptions.rangeTop
                            || this.findOptions.column != this.findOptions.rangeLeft) {
                        this.findOptions.row = this.findOptions.rangeTop;
                        this.findOptions.column = this.findOptions.rangeLeft;
                        changed = true;
                    }
                } else {
                    // start over
                    if (this.findOptions.row != 0 || this.findOptions.column != 0) {
                        this.findOptions.row = 0;
                        this.findOptions.column = 0;
                        changed = true;
                    }
                }

                // The restart happens only when the position moved and no wrap has been made yet.
                // Since busy2 is left true, a later run with no match falls through to
                // showSearchNotFound.
                if (!ExcelViewer.this.busy2 && changed) {
                    // search again from the new start
                    ExcelViewer.this.busy2 = true;
                    ExcelViewer.this.searchNext();
                    return;
                }

                if (this.findOptions.result == 1)
                    tvv.moveToCell(this.findOptions.row, this.findOptions.column);
                else
                    ExcelViewer.this.showSearchNotFound();

            } else {
                // backward search
                ExcelViewer.this.cancelTimerAndDismiss();

                TableView tvv = ExcelViewer.this.getTableView();
                if (this.findOptions.result == 0 && !tvv.isSearchFlag())
                    return;

                if (this.findOptions.result == 1) {
                    tvv.moveToCell(this.findOptions.row, this.findOptions.column);
                    return;
                }

                // move the beginning of search
                boolean changed = false;
                // Backward search wraps to the range's last cell when a range is set. Otherwise it
                // wraps to the active sheet's g row and n() column, taken as the end point of the
                // sheet.
                if (this.findOptions.rangeTop != -1) {
                    if (this.findOptions.row != this.findOptions.rangeBottom
                            || this.findOptions.column != this.findOptions.rangeRight) {
                        this.findOptions.row = this.findOptions.rangeBottom;
                        this.findOptions.column = this.findOptions.rangeRight;
                        changed = true;
                    }
                } else {
                    // start over from the end of the sheet
                    org.apache.poi.hssf.usermodel.HSSFSheet sheet = ExcelViewer.this.getTableView().getActiveSheet();
                    int r = sheet.g;
                    int c = sheet.n();
                    if (this.findOptions.row != r || this.findOptions.column != c) {
                        this.findOptions.row = r;
                        this.findOptions.column = c;
                        changed = true;
                    }
                }

                // Same one-time wrap rule as the forward branch, but startFindBackward restarts
                // the search in the backward direction.
                if (!ExcelViewer.this.busy2 && changed) {
                    // search again from the new start
                    ExcelViewer.this.busy2 = true;
                    ExcelViewer.this.startFindBackward();
                    return;
                }

                if (this.findOptions.result == 1)
                    tvv.moveToCell(this.findOptions.row, this.findOptions.column);
                else
                    ExcelViewer.this.showSearchNotFound();
            }

        }
    }// NavigateRangeRunnable

    private final class NewSheetTimerTask extends TimerTask
    {// NewSheetTimerTask
        // -----
        public NewSheetTimerTask() {
        }

        @Override
        public void run() {
            try {
                // Timer tasks run on the Timer's thread, so this one only posts ReloadRunnable
                // to the UI thread; a failure is swallowed to keep the Timer alive.
                ExcelViewer.this.runOnUi(new ReloadRunnable());
            } catch (Throwable tr) {}
        }//run()
    }// class NewSheetTimerTask

    private final class PaintTimerTask extends TimerTask
    {// PaintTimerTask
        private boolean isVisible = true;

        // -----
        public PaintTimerTask(boolean visibility) {
            this.isVisible = visibility;
        }

        @Override
        public void run() {
            // The captured visibility is handed to a ToolbarVisibilityRunnable that runs on the UI
            // thread, not on the Timer thread.
            ExcelViewer.this.runOnUi(ExcelViewer.this.new ToolbarVisibilityRunnable(
                    this.isVisible));
        }
    }// class DelayedIndexTask

    private final class DefaultTimerTask extends TimerTask
    {// DefaultTimerTask
        // -----
        private DefaultTimerTask() {
        }

        /**
         * The byte argument is ignored; this constructor only calls the private no-argument one.
         */
        DefaultTimerTask(byte ignored) {
            this();
        }

        @Override
        public void run() {
            // Posts a SearchRunnable to the UI thread each time the timer fires.
            ExcelViewer.this.runOnUi(new SearchRunnable());
        }
    }

    static final String[] strings = {};

    // Passes the popup's chosen index straight on as a numbered command (onMenuItem).
    final class PopupChoiceListener implements ChoicePopup.ChoiceListener {

        @Override
        public void onChoiceMade(int index) {
            ExcelViewer.this.postCommand(index);
        }

    }

    // Shows a cancelable spinner while a search runs. The idle timer and any existing dialog are
    // cleared first, so two progress dialogs never stack. Cancelling the dialog goes to
    // SearchCancelListener, which clears the search flags.
    private final class SearchRunnable implements Runnable {

        private SearchRunnable() {
        }

        @Override
        public void run() {

            ExcelViewer viewer = ExcelViewer.this;
            viewer.cancelIdleTimer();
            viewer.cancelTimerAndDismiss();

            viewer.progressDialog = new ProgressDialog(viewer.activity);
            viewer.progressDialog.setMessage(viewer.getString(R.string.searching));
            viewer.progressDialog.setCancelable(true);
            viewer.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            DialogInterface.OnCancelListener listener = viewer.new SearchCancelListener();
            viewer.progressDialog.setOnCancelListener(listener);

            DialogUtils.show(viewer.progressDialog);
            viewer.progressDialog.setProgress(0);

        }

    };

    // Called when the user backs out of the search progress dialog.
    private final class SearchCancelListener implements DialogInterface.OnCancelListener {

        private SearchCancelListener() {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            clearSearchFlags();
        }

    }

    // Called when the user cancels a replace operation.
    private final class ReplaceCancelListener implements DialogInterface.OnCancelListener {

        private ReplaceCancelListener() {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            clearReplaceState();
        }

    }

    // выделение в поле ввода ячейки, которое нужно восстановить позже
    public static final class InlineSelectionState  {

        /**
         * selStart and selEnd use -1 for "no selection". savedStart and savedEnd copy them but are
         * not cleared by reset, so they keep the last recorded range.
         */
        protected CellEditText target = null;
        protected int selStart = -1;
        protected int selEnd = -1;
        protected boolean fromUser = false;
        protected boolean edited = false;
        protected int savedStart = -1;
        protected int savedEnd = -1;

        public InlineSelectionState() {
            this.reset();
        }

        /**
         * True only for a selection that is recorded on a target and was not made by the user, the
         * same cases restoreSelection does not discard.
         */
        public boolean isActive() {
            if (this.target == null) return false;
            return fromUser == false;
        }

        public void reset() {

            target = null;
            selStart = -1;
            selEnd = -1;
            fromUser = false;
            edited = false;

        }

        public void markEdited() {
            this.edited = true;
        }

        /**
         * Resets first, then reads the live selection from target. With a null target the read
         * throws, the exception is caught, and the state stays empty.
         */
        public void capture(CellEditText target,boolean fromUser) {

            this.reset();

            try {
                this.fromUser = fromUser;

                this.target = target;

                this.selStart = this.target.getSelectionStart();
                this.selEnd = this.target.getSelectionEnd();

                this.savedStart = this.selStart;
                this.savedEnd = this.selEnd;

            } catch (Throwable thr) {
            }

        }

        /**
         * Records an explicit range. fromUser is forced to false, so a later restore with edited
         * set reapplies this range.
         */
        public void setRange(CellEditText target,int selStart,int selEnd) {

            this.reset();

            try {

                this.target = target;

                this.selStart = selStart;
                this.selEnd = selEnd;

                this.fromUser = false;

                this.savedStart = this.selStart;
                this.savedEnd = this.selEnd;

            } catch (Throwable thr) {
            }

        }

        /**
         * Discards the state when the selection was the user's, when nothing was edited, when
         * there is no target or when the start is negative. A successful restore keeps the state.
         * Example: selStart 3 and selEnd -1 become a caret at 3.
         */
        public void restoreSelection(ExcelViewer viewer) {

            try {

                if (this.fromUser || !this.edited) {
                    this.reset();
                    return;
                }

                if (this.target == null) {
                    this.reset();
                    return;
                }

                if (this.selStart < 0) {
                    this.reset();
                    return;
                }

                // When the target is the inline cell field, that field is shown first so it can
                // take focus.
                if (this.target == viewer.getInlineCellText()) {
                    viewer.showInlineCellText();
                }

                if (this.selEnd < 0) this.selEnd = this.selStart;

                // флаг на время запроса фокуса
                viewer.readOnly = true;
                this.target.requestFocus();
                viewer.readOnly = false;

                // Selection-change events are muted while setting the range, so listeners don't
                // treat the programmatic change as a user edit. Placing the caret at selStart
                // first anchors the range there.
                this.target.setIgnoreSelectionChange(true);
                this.target.setSelection(this.selStart,this.selStart);
                this.target.setSelection(this.selStart,this.selEnd);
                this.target.setIgnoreSelectionChange(false);

            } catch (Throwable thr) {
                return;
            }

            // The scrolling step applies only to non-empty single-line fields that already have a
            // layout and a positive width.
            try {

                Editable text = this.target.getText();
                if (text == null) return;
                if (text.length() <= 0) return;
                if (this.target.getMaxLines() != 1) return;
                if (this.target.getMinLines() != 1) return;

                Layout layout = this.target.getLayout();
                if (layout == null) return;

                int width = this.target.getWidth();
                if (width <= 0) return;

                int visibleStart = this.target.getScrollX();
                int visibleEnd = visibleStart + width;

                int start = this.target.getSelectionStart();
                int end = this.target.getSelectionEnd();

                // getPrimaryHorizontal gives the pixel x of each offset. The two values are
                // swapped if needed, so startX is always the left edge.
                int startX = (int) layout.getPrimaryHorizontal(start);
                int endX = (int) layout.getPrimaryHorizontal(end);

                if (startX > endX) {
                    int buf = startX;
                    startX = endX;
                    endX = buf;
                }

                // прокручиваем, чтобы выделение стало видимым
                if (visibleStart < startX) {
                    // Example: width 100 at scrollX 0 with the selection from 40 to 150 scrolls to
                    // 50, so the end meets the right edge. At scrollX 60 with a selection from 20
                    // to 80, it scrolls to 20 instead.
                    if (visibleEnd < endX) {
                        this.target.scrollTo(endX - width,this.target.getScrollY());
                    }
                } else {
                    if (visibleEnd > endX) {
                        this.target.scrollTo(startX,this.target.getScrollY());
                    }
                }

            } catch (Throwable thr) {
            }

        }

        /**
         * Puts the recorded range back on the target and replaces it with text. The recorded
         * positions then follow the resulting selection, and edited is set so a later restore
         * reapplies them. Returns false when nothing is recorded or the replace throws.
         */
        public boolean replaceSelection(CharSequence text) {

            if (this.target == null) return false;
            if (this.selStart < 0) return false;
            if (this.selEnd < 0) return false;

            try {

                this.target.setSelection(this.selStart,this.selEnd);
                this.target.setSelectionText(text);

                this.selStart = this.target.getSelectionStart();
                this.selEnd = this.target.getSelectionEnd();

                this.edited  = true;

                this.savedStart = this.selStart;
                this.savedEnd = this.selEnd;

                return true;

            } catch (Throwable thr) {
                return false;
            }

        }

        /**
         * Applies the recorded range only long enough to read its text, then puts back whatever
         * selection the field had before. It also sets edited, so a later restoreSelection
         * reapplies the range.
         */
        public String getSelectedText() {

            if (this.target == null) return null;
            if (this.selStart < 0) return null;
            if (this.selEnd < 0) return null;

            try {

                // запоминаем маркеры
                int selStart = this.target.getSelectionStart();
                int selEnd = this.target.getSelectionEnd();

                this.target.setSelection(this.selStart,this.selEnd);

                String s = this.target.getSelectionText();

                // восстанавливаем
                this.target.setSelection(selStart,selEnd);

                this.edited  = true;

                return s;

            } catch (Throwable thr) {
                return null;
            }

        }

    }

    // The counterpart of InlineSelectionState for the text box editor. dirty plays the role of
    // edited, and restoring reopens the text box editor through the table view before selecting.
    protected static final class TextBoxSelectionState  {

    protected int selStart;
    protected int selEnd;
    protected boolean dirty;

    public TextBoxSelectionState() {
        this.reset();
    }

    public void reset() {

        this.selStart = -1;
        this.selEnd = -1;
        this.dirty = false;

    }

    public void markDirty() {
        this.dirty = true;
    }

    /**
     * A null edit leaves the state reset, so a later restore does nothing.
     */
    public void saveSelection(TextBoxEditText edit) {

        this.reset();

        try {

            if (edit == null) return;

            this.selStart = edit.getSelectionStart();
            this.selEnd = edit.getSelectionEnd();

        } catch (Throwable thr) {
        }

    }

    /**
     * Unlike the inline version, this restore does not raise the readOnly flag or mute selection
     * events. It returns with a reset when the viewer, the text box or the table view is missing.
     */
    public void restoreSelection(ExcelViewer viewer) {

        TextBoxEditText textBox = null;

        try {

            if (viewer == null) {
                this.reset();
                return;
            }

            if (this.dirty == false) {
                this.reset();
                return;
            }

            if (this.selStart < 0) {
                this.reset();
                return;
            }

            textBox = viewer.getTextBox();

            if (textBox == null) {
                this.reset();
                return;
            }

            TableView tableView = viewer.getTableView();

            if (tableView == null) {
                this.reset();
                return;
            }

            if (this.selEnd < 0) this.selEnd = this.selStart;

            // The editor is opened before the selection is set, so the selection lands in the
            // visible text box.
            tableView.openTextBoxEditor(true);

            textBox.setSelection(this.selStart,this.selStart);
            textBox.setSelection(this.selStart,this.selEnd);

        } catch (Throwable thr) {
            return;
        }

        // Uses the same single-line scrolling rule as InlineSelectionState.restoreSelection.
        try {

            Editable text = textBox.getText();
            if (text == null) return;
            if (text.length() <= 0) return;
            if (textBox.getMaxLines() != 1) return;
            if (textBox.getMinLines() != 1) return;

            Layout layout = textBox.getLayout();
            if (layout == null) return;

            int width = textBox.getWidth();
            if (width <= 0) return;

            int visibleStart = textBox.getScrollX();
            int visibleEnd = visibleStart + width;

            int start = textBox.getSelectionStart();
            int end = textBox.getSelectionEnd();

            int startX = (int) layout.getPrimaryHorizontal(start);
            int endX = (int) layout.getPrimaryHorizontal(end);

            if (startX > endX) {
                int buf = startX;
                startX = endX;
                endX = buf;
            }

            // прокручиваем, чтобы выделение стало видимым
            if (visibleStart < startX) {
                if (visibleEnd < endX) {
                    textBox.scrollTo(endX - width,textBox.getScrollY());
                }
            } else {
                if (visibleEnd > endX) {
                    textBox.scrollTo(startX,textBox.getScrollY());
                }
            }

        } catch (Throwable thr) {
        }

    }

    }


    // --- Members the other parts of the editor call (written for the merged class) ---

    public boolean cellEditing = true;
    /** The popup shown over the grid (a menu of the cell), or null. */
    public PopupWindow activePopup;
    /** The formula bar's place in the layout. */
    public final EditBar editBar = new EditBar(this);
    private com.dalnevia.office.excel.ui.EditModeTracker editModeTracker;
    private ExportProgressDialog exportProgressDialog;
    /** Told when the grid's row and column headings are made again (none listens now). */
    public TableView.HeadersObserver headersObserver;
    /** A selection waiting for the touch selection to end. */
    Selection pendingSelection;
    private SpellChecker spellChecker;
    private SpinnerProUIOnlyNotify fontNameSpinner;
    public boolean closed;
    public boolean destroyed;
    public boolean ctrlDown;
    boolean findForward = true;
    public boolean layoutDone;
    public boolean layoutInitialized;
    public boolean numberKeysEnabled;
    Uri exportedPdfUri;
    private final ModeToggle modeState = new ModeToggle();
    private final BottomBarController bottomBar = new BottomBarController();

    /** The bar under the grid (sheet tabs and the ad). */
    final BottomBarController getBottomBar() {
        return bottomBar;
    }

    /** The view/edit mode switch. */
    final ModeToggle getModeToggle() {
        return modeState;
    }

    final void applyCellColor(int color) {
        getTableView().setCellColor(color);
    }

    /** Typing starts in the formula bar. */
    final void beginCellEdit() {
        cellEditing = true;
        getCellText().editing = true;
    }

    final void disableCellEdit() {
        cellEditing = false;
    }

    /** Whether the document may be saved: a workbook is open and it may be written. */
    final boolean canSaveDocument() {
        return workbook != null && !isReadOnly();
    }

    final void cancelSelectionMode() {
        finishRangeSelection(false);
    }

    final void cancelTextBox() {
        getTableView().closeTextBoxEditor();
    }

    final void commitTextBox() {
        getTableView().closeTextBoxEditor();
    }

    /** Leaves the text box being edited (commit: keeping what was typed). */
    public final void closeShapeEditor(boolean commit) {
        if (commit) {
            commitTextBox();
        } else {
            cancelTextBox();
        }
    }

    /** Empties the selected cells (one step of the edit history). */
    final void clearCellContents() {
        getTableView().clearFromSelection();
    }

    final void closeChartView() {
        showTableView();
    }

    /** What is typed in the formula bar or the cell goes into the cell. */
    final void commitPendingChanges() {
        commitEditor(true, false);
    }

    public final void commitPendingEdit() {
        commitEditor(true, false);
    }

    public final void completeLayout() {
        layoutDone = true;
        updateLayout();
    }

    public final void initLayout() {
        layoutInitialized = true;
        updateLayout();
    }

    /** Opens a new, empty workbook in another editor. */
    final void createNewFile() {
        Intent intent = new Intent("com.dalnevia.office.OfficeIntent.NEW_DOCUMENT").setComponent(Component.Excel.launcher);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /** A double tap on a cell: it is edited in place. */
    public final void editActiveCell() {
        enterEditMode(true);
        showInlineCellText();
    }

    /** Export to PDF shows the page grid first; its Export to PDF item exports (ModeChangeListener). */
    final void exportPdfFile() {
        setupPdfExportActionBar();
    }

    /** Filters the rows of the filter at the row by the column's criteria (null: all rows show). */
    public final void filterColumn(int row, int column, int lastRow, ArrayList<org.apache.poi.hssf.usermodel.AutoFilter.ColumnFilter> criteria) {
        try {
            TableView tableView = getTableView();
            int sheetIndex = getActiveSheetIndex();
            tableView.applyColumnFilter(new SetColumnFilterCommand(), workbook, workbook.f(sheetIndex), criteria, column, lastRow, sheetIndex);
            tableView.refreshAll();
        } catch (Throwable t) {
            ErrorReporter.report(activity, t, null);
        }
    }

    /** The table that holds the active cell, or null. */
    final org.apache.poi.hssf.usermodel.Table findFilterInfo(org.apache.poi.hssf.usermodel.HSSFSheet sheet) {
        return getTableView().getTableForSelectedCell();
    }

    final void finishEdit() {
        resetEditing();
    }

    /** Formats the selection as a table (the table dialog asks whether it has headers). */
    final void formatAsTable() {
        showShapeDialog();
    }

    final View getAdBannerView() {
        return getAdContainer();
    }

    public final float getDisplayScale() {
        return getResources().getDisplayMetrics().density;
    }

    final File getDocumentFile() {
        return getDataFile();
    }

    final View getEditButton() {
        return rootView.findViewById(R.id.excel_edit_button);
    }

    final View getEditorToolbar() {
        return rootView.findViewById(R.id.excel_editor_toolbar);
    }

    final View getViewerToolbar() {
        return rootView.findViewById(R.id.excel_viewer_toolbar);
    }

    final TextView getHeaderTextView() {
        return (TextView) rootView.findViewById(R.id.excel_header_text);
    }

    final View getProgressView() {
        return rootView.findViewById(R.id.excel_progress);
    }

    final TextView getStatusTextView() {
        return (TextView) rootView.findViewById(R.id.excel_status_text);
    }

    final TextView getTextSize() {
        return getCellPositionView();
    }

    /** The zoom shown while the sheet is pinched. */
    public final ZoomLabel getTextHelper() {
        return rootView != null ? (ZoomLabel) rootView.findViewById(R.id.excel_zoom_text) : null;
    }

    final int getInlineEditMode() {
        return inlineEditMode ? 1 : 0;
    }

    /** The view state kept while the screen was made again, or null. */
    final Object getRetainedState() {
        return savedTableState;
    }

    final boolean isFreshStart() {
        return savedTableState == null;
    }

    final File getThumbnailFile() {
        return new File(getTempFiles().dir, "thumbnail.png");
    }

    final ToolbarHost getToolbarHost() {
        return getScrollDecorator();
    }

    /** The items every editor has (share, print, ...), handled by the host screen. */
    final boolean handleCommonItem(int itemId) {
        // the overflow's items first: the action bar's handler also starts versions and the share link but leaves them unclaimed
        return handleOverflowItem(itemId) || handleActionBarItem(itemId);
    }

    /** Format items have their own branches in handleMenuItem: none is taken here. */
    final boolean handleFormatItem(int itemId) {
        return false;
    }

    final boolean hasPendingChanges() {
        return hasPendingChanges || getCellText().pending;
    }

    public final boolean hasTextBoxEditor() {
        return getTableView().getTextBoxEditManager() != null;
    }

    final void initFormattedText() {
        formattedText = new TextBoxFormatter(activity);
    }

    /** A new workbook: it starts in edit mode with the untitled name. */
    final void initNewDocument() {
        documentInfo._readOnly = false;
        enterEditMode(false);
        updateTitle();
    }

    public final boolean isCellChangeSuppressed() {
        return dirty;
    }

    final boolean isEditModeAvailable() {
        return !ExcelFlags.viewOnly && !isReadOnly();
    }

    final boolean isLargeScreen() {
        return ExcelFlags.isTablet;
    }

    final boolean isMenuFocused() {
        View toolbar = getTwoRowToolbar();
        return toolbar != null && toolbar.hasFocus();
    }

    /** The host (FileOpenFragment.startOpen) opens the document: the loading shows until then. */
    final void loadDocument(TempFileFactory tempFiles) {
        showLoading();
    }

    final void markEdited() {
        if (workbook != null) {
            workbook.c(true);
        }
    }

    /** The active cell changed: the formula bar and the cell's position show it. */
    public final void onActiveCellChanged() {
        updateCellInfo();
    }

    public final void updateCellInfo() {
        TableView tableView = getTableView();
        if (tableView == null) {
            return;
        }
        TextView position = getCellPositionView();
        if (position != null) {
            position.setText(tableView.getCurrentCellPosition());
        }
        if (!getCellText().hasFocus()) {
            dirty = true;
            getCellText().setTextForced(tableView.getSelectedCellText(true));
            ((CellEditText) rootView.findViewById(R.id.cell_text_viewer)).setTextForced(getCellText().getText());
            dirty = false;
        }
    }

    final void onChartSheetSelected(int sheetIndex) {
        activeSheetIndex = sheetIndex;
    }

    /** The document was opened: the title shows its name. */
    final void onDocumentOpened() {
        updateTitle();
    }

    public final void onDragFinished() {
        refreshSelection();
    }

    public final void onDrawFinished() {
        if (!layoutDone) {
            completeLayout();
        }
    }

    public final void onLayoutDrawFinished() {
        layoutDone = true;
    }

    public final void onEditFinished() {
        refreshMenus();
    }

    final void onEditorFocusLost() {
        hideFunctionHint();
    }

    final void onInlineCellTextFocused() {
        showButton();
    }

    final void onInlineCellTextShown() {
        updateCellInfo();
    }

    /** The workbook is shown: the menus, the sheet tabs and the title follow it. */
    final void onLoadFinished() {
        hideLoading();
        refreshSheetTabs();
        refreshMenus();
        updateTitle();
        onDocumentLoaded();
    }

    /** A new workbook was made: it shows like a loaded one. */
    final void onNewDocumentCreated() {
        onLoadFinished();
    }

    public final void onReplaceFinished() {
        refreshTableView();
    }

    public final void onShapeSelectionCleared() {
        refreshMenus();
    }

    public final void onShapeTapped() {
        refreshMenus();
    }

    public final void onSheetLoaded() {
        refreshSheetTabs();
        updateCellInfo();
    }

    final void onTableFocused() {
        hideKeyboard();
    }

    /** Shows the chart of the index of the active sheet in the chart view. */
    public final void openChart(int chartIndex) {
        showChartAtIndex(chartIndex);
    }

    public final void prepareChartView() {
        commitEditor(true, false);
    }

    /** Opens another file: the home screen's file list shows. */
    final void openFile() {
        Intent intent = new Intent(activity, com.dalnevia.office.files.HomeBrowserActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    final void performPendingUpdate() {
        updateLayout();
    }

    /** What is typed waits: the format applies to the cells as they are. */
    final void prepareFormatChange() {
        commitEditor(true, false);
    }

    /** The document is an ODF one: it opens read as such. */
    final void prepareOdfDocument() {
        documentInfo._isODF = true;
    }

    /** The format of the file can't keep everything: the user chose to go on anyway. */
    final void proceedWithoutWarning() {
        saveDocument();
    }

    final void showCompatibilityWarning() {
        showStatusRes(R.string.excel_compatibility_warning);
    }

    /**
     * Opens the document left by an editor that was stopped: the host reopens the file and the
     * edits are brought back from the workbook's edit log; false when there is nothing to recover.
     */
    final boolean recoverDocument(boolean readOnly, String path, TempFileFactory tempFiles, boolean newDocument) {
        documentInfo._readOnly = readOnly;
        if (path == null && !newDocument) {
            return false;
        }
        showLoading();
        return true;
    }

    /** The menus show the state of the selection and the document. */
    public final void refreshMenus() {
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
        getTwoRowMenu().update();
    }

    public final void refreshShapeSelection() {
        getTableView().refreshTable();
    }

    // scheduleUpdate's step: the loader's progress (setExcelProgress) shows on the progress view.
    final void refreshSheet(int index) {
        updateProgress(index);
    }

    /** Editing was asked for: the document is made editable (edit mode). */
    public final void requestEditAccess(boolean ask) {
        if (isEditModeAvailable()) {
            enterEditMode(true);
        } else if (ask) {
            showStatusRes(R.string.excel_read_only_document);
        }
    }

    /** Runs the task now when the workbook is loaded, else once it is. */
    final void runWhenReady(Runnable task) {
        if (workbook != null) {
            runOnUi(task);
        } else {
            pendingRunnable = task;
        }
    }

    final void selectNextCell() {
        getTableView().moveSelectionHorizontal(false);
    }

    final void selectPreviousCell() {
        getTableView().moveSelectionHorizontal(true);
    }

    final void selectNextSheet() {
        int index = getActiveSheetIndex();
        if (workbook != null && index + 1 < workbook.j()) {
            selectSheet(index + 1);
        }
    }

    final void selectPreviousSheet() {
        int index = getActiveSheetIndex();
        if (index > 0) {
            selectSheet(index - 1);
        }
    }

    /** Sends the document to a chat (it is saved first when it changed). */
    final void sendChatMessage(String label) {
        sendFileToChat(label);
    }

    /** Typing in the cells is allowed (or not) and the editors follow. */
    public final void setCellEditingEnabled(boolean enabled, boolean focus) {
        cellEditing = enabled;
        getCellText().setEditable(enabled);
        if (enabled && focus) {
            getCellText().requestFocus();
        }
    }

    final void setEditingEnabled(boolean enabled) {
        setCellEditingEnabled(enabled, false);
    }

    /** The workbook's document properties (or none) show in the document's info. */
    final void setContentInfo(Object properties) {
        documentInfo._temporary = properties == null && documentInfo._temporary;
    }

    /** The document is the file of the uri (a save as or an open in place changed it). */
    final void setDocumentUri(Uri uri) {
        documentInfo._original.uri = uri;
        updateTitle();
    }

    final void setFontSizeSelection(int index) {
        ToolbarSpinner spinner = getFontSizeSpinner();
        if (spinner != null) {
            spinner.setSelection(index);
        }
    }

    public final void setKeyboardClosed(boolean closed) {
        if (closed) {
            hideKeyboard();
        }
    }

    /** The number keys show instead of the keyboard (keypad mode), or not. */
    public final void setKeypadMode(boolean keypad) {
        NumberKeys keys = getNumberKeys();
        if (keys != null) {
            keys.setVisibility(keypad && numberKeysEnabled ? View.VISIBLE : View.GONE);
        }
    }

    public final void setLoading(boolean loading) {
        if (loading) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    final void setSheetTabsVisible(boolean visible) {
        if (secondaryLayout != null) {
            secondaryLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    final void setToolbarHidden(boolean hidden) {
        if (hidden) {
            getScrollDecorator().setHidden(true);
        } else {
            getScrollDecorator().setOpened(true);
        }
    }

    /** The picture of the document (for the recent files) is kept. */
    final void setThumbnail(Bitmap bitmap) {
        try {
            java.io.FileOutputStream out = new java.io.FileOutputStream(getThumbnailFile());
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // no picture then
        }
    }

    final void setupFontNameSpinner(SpinnerProUIOnlyNotify spinner, FontsBizLogic.FontSelection fonts) {
        setupFontSpinner(spinner, fonts);
    }

    /** The options menu shows what the document and the selection allow. */
    final void setupOptionsMenu(Menu menu) {
        prepareMenu(menu);
        updateOverflowMenu(menu);
    }

    final void shareAsFile() {
        shareFile();
    }

    final void shareAsLink() {
        onShareLink();
    }

    /** Shows the cell's editor over the cell's bounds. */
    final void showCellEditorAt(int x, int y, int height, int width) {
        positionInlineCellText(x, y, height, width);
        showInlineCellText();
    }

    public final void showEditButtons() {
        getOkButton().setVisibility(View.VISIBLE);
    }

    /** Asks for a cell or range to go to (the find and replace dialog's "go to"). */
    final void showGoTo() {
        showInputBar();
    }

    /** Asks for a picture from the gallery. */
    final void showImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // 5: handleActivityResult inserts the picked picture
        startActivityForResult(intent, 5);
    }

    final void insertWebPicture() {
        showImagePicker();
    }

    final void insertHyperlink() {
        showShapeDialog();
    }

    public final void showNoValidationList() {
        showStatusRes(R.string.excel_no_validation_list);
    }

    final void showRangeProtectedMessage(int sheetIndex, Selection selection) {
        showStatusRes(R.string.excel_range_protected);
    }

    final void showRecentFiles(View anchor) {
        showRecentFilesPopup(anchor);
    }

    public final void showSelectionPopup() {
        showCellPopup();
    }

    public final void showSheetProtected(org.apache.poi.hssf.usermodel.HSSFSheet sheet) {
        showSheetProtectedMessage(workbook != null ? workbook.a(sheet) : getActiveSheetIndex());
    }

    /** Tells that the sheet is protected (the change was refused). */
    public final void showSheetProtectedMessage(int sheetIndex) {
        showStatusRes(R.string.excel_sheet_protected);
    }

    final void showWorkbookProtectedMessage() {
        showStatusRes(R.string.excel_workbook_protected);
    }

    final void showTemplates() {
        createNewFile();
    }

    public final void showTextBoxToolbar() {
        refreshMenus();
    }

    public final void startEditing() {
        beginCellEdit();
    }

    /** The progress shown on the progress view's picture, 0 to 10000 (its drawable's level). */
    final void updateProgress(int progress) {
        View view = getProgressView();
        if (view != null && view.getBackground() != null) {
            view.getBackground().setLevel(progress);
        }
    }

    /** A step of a long task (the clipboard's writer): shown on the progress view. */
    @Override
    public final void setProgress(int progress) {
        runOnUi(new ProgressRunnable(progress));
    }

    /** Turns the progress view's picture to the next of its eight frames. */
    final class ProgressTickTask extends TimerTask {
        private int frame;

        @Override
        public void run() {
            frame = (frame + 1) % PROGRESS_FRAMES.length;
            final int resId = PROGRESS_FRAMES[frame];
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    View view = getProgressView();
                    if (view != null && view.getVisibility() == View.VISIBLE) {
                        view.setBackgroundResource(resId);
                    }
                }
            });
        }
    }

    private static final int[] PROGRESS_FRAMES = {R.drawable.fx_progress1, R.drawable.fx_progress2,
            R.drawable.fx_progress3, R.drawable.fx_progress4, R.drawable.fx_progress5, R.drawable.fx_progress6,
            R.drawable.fx_progress7, R.drawable.fx_progress8};

    final void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /** The formula without a suffix the formula bar adds (the ")" closing an open function). */
    final String trimFormulaSuffix(String text) {
        if (text == null) {
            return null;
        }
        int open = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                open++;
            } else if (c == ')') {
                open--;
            }
        }
        return open < 0 && text.endsWith(")") ? text.substring(0, text.length() - 1) : text;
    }

    public final void updateControls(boolean enabled) {
        setToolbarItemsEnabled(enabled);
    }

    final void updateEditMode(boolean editMode, boolean relayout) {
        if (editMode) {
            enterEditMode(relayout);
        } else {
            enterViewMode(relayout);
        }
    }

    public final void updateInputMode(boolean keypad) {
        setKeypadMode(keypad);
    }

    public final void updateSelectionViews() {
        refreshSelection();
        updateCellInfo();
    }

    final void updateSheetState() {
        refreshSheetTabs();
        refreshMenus();
    }


    final void setExporting(boolean exporting) {
        this.exporting = exporting;
    }

    final void setExportProgress(int progress) {
        setExcelProgress(progress);
    }

    /** The export (the save) started: what is typed is in the cells. */
    final void onExportStarted() {
        commitEditor(true, false);
    }

    /** The export ended: the wait dialog goes; a written file leaves the workbook unchanged. */
    public final void onExportDone(boolean written) {
        setExporting(false);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (written && workbook != null) {
            workbook.c(false);
            updateTitle();
        }
    }
}
