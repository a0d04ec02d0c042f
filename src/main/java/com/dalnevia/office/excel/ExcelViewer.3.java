/*
 * Builds and wires the spreadsheet editing screen. onCreateContentView inflates the layout,
 * configures the toolbar controller, formula bar, inline cell editor, filter and format panels and
 * their animations, then picks a document source. That source is a saved bundle, a new or template
 * workbook, a recovered file, or plain intent data, and the choice sets flags that later decide
 * between view mode and cell text mode. The nested classes forward list clicks, sheet selection,
 * timed refreshes and data validation results back into the viewer. AutoHideTimer keeps at most
 * one pending 15-second timer that hides the toolbar after idle time, and most steps swallow
 * failures so the screen still appears.
 */
package com.dalnevia.office.excel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.fenlerel.android.AppContext;
import com.fenlerel.customUi.PopupHost;
import com.fenlerel.registration2.PremiumManager;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.tworowsmenu.TwoRowMenu;
import com.dalnevia.office.OOXML.crypt.OOXMLDecrypter;
import com.dalnevia.office.OfficeSetup;
import com.dalnevia.office.excel.commands.AddDataValidationCommand;
import com.dalnevia.office.excel.contextmenu.ContextMenuController;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.grid.GridController;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.menu.ExcelMenuHelper;
import com.dalnevia.office.excel.options.OptionsListener;
import com.dalnevia.office.excel.tableData.CellMetrics;
import com.dalnevia.office.excel.tableView.ColumnHeaderHelper;
import com.dalnevia.office.excel.tableView.SearchParams;
import com.dalnevia.office.excel.tableView.TableHelper;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.ui.CellActionsBar;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.CellSelector;
import com.dalnevia.office.excel.ui.CellTextViewer;
import com.dalnevia.office.excel.ui.ChartEditor;
import com.dalnevia.office.excel.ui.ChartHelper;
import com.dalnevia.office.excel.ui.ColumnWidthDialog;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.ExcelFilterPanel;
import com.dalnevia.office.excel.ui.FindBar;
import com.dalnevia.office.excel.ui.FormatDialog;
import com.dalnevia.office.excel.ui.FormatPanel;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.InsertFunctionDialog;
import com.dalnevia.office.excel.ui.PopupBarController;
import com.dalnevia.office.excel.ui.SheetActionListener;
import com.dalnevia.office.excel.ui.SheetRenameDialog;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.excel.ui.ToolbarSpinner;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.ui.DocumentInfo;
import com.dalnevia.office.ui.DocumentListener;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.KeyboardListener;
import com.dalnevia.office.ui.MenuHelper;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.ToolbarListener;
import com.dalnevia.office.ui.ViewerCallbacks;
import com.dalnevia.office.ui.toolbar.control.ToolbarController;
import com.dalnevia.office.util.DialogUtils;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements many listener interfaces so the table view, formula bar, inline editor, dialogs and
 * toolbar can all call back into this one object; most registrations in onCreateContentView simply
 * pass this.
 */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
        View.OnFocusChangeListener, Animation.AnimationListener, PopupHost.Callback,
        ExcelSettings.Listener, WorkbookLoader.LoadListener,
        GridController.Callback, OptionsListener, TableView.EditListener, TableView.MessageListener,
        TableView.ViewCallbacks, InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener,
        CellActionsBar.Listener, InsertFunctionDialog.Listener, ColumnWidthDialog.Listener,
        SheetActionListener, PopupBarController.PopupCallback, SheetRenameDialog.Listener,
        SheetTabListener.Callback, CellEditText.FormulaRangeSelectionListener, CellEditText.FormulaHintListener,
        FormatDialog.Listener, FormatDialog.ApplyListener, FindBar.Listener, DocumentListener, ToolbarListener,
        KeyboardListener, ViewerCallbacks, MenuHelper.Listener, MenuHelper.ItemListener,
        ToolbarController.Host, org.apache.poi.hssf.usermodel.ag.c
{
    static final String[] sheetNames;
    static final String[] sheetNameDefaults;
    /**
     * Bounds in density-independent units; onCreateContentView multiplies each edge by screen
     * density and rounds the result into cachedRect.
     */
    private static final Rect BUTTON_BOUNDS;
    /**
     * Unscaled source for cellBounds, which starts as a copy of this rectangle and is multiplied
     * by density once the display metrics are known.
     */
    private static final RectF drawRect;
    boolean fullLayout;
    /**
     * Created only when autoCommit is false; otherwise it stays null, so AutoHideListener does
     * nothing and ExcelMenuHelper.setup receives null.
     */
    public AutoHideTimer autoHideHelper;
    WorkbookLoader editor;
    /**
     * Table state read back from a saved bundle; left null when the saved state had a chart active
     * or when the restore call returned false.
     */
    private TableView.TableViewState savedTableState;
    private InputMethodManager inputMethodManager;
    /**
     * Pixel version of BUTTON_BOUNDS, each edge rounded half up after scaling by density.
     */
    private Rect cachedRect;
    private RetryScheduler fontManager = null;
    /**
     * Path of the data URI from a new-document intent, stored before the default workbook is
     * loaded; stays null when the intent has no data.
     */
    String pendingText = null;
    boolean modified = false;
    public boolean readOnly = false;
    Object lock = new Object();
    public Menu menu = null;
    private boolean longPressArmed = false;
    private String pendingName = null;
    private ChartEditor chartEditor = null;
    private boolean busy = false;
    private int pendingIndex = 0;
    private int pendingResultCode = 0;
    private View rootView = null;
    public InlineSelectionState selectionState = new InlineSelectionState();
    String sheetName = null;
    SearchParams defaultStyle = new SearchParams("", "", false, false, true);
    /**
     * Sheet index read from the saved bundle; -1 remains when nothing was restored.
     */
    private int activeSheet = -1;
    /**
     * Read from the saved bundle together with decrypter just before the saved document is
     * reopened.
     */
    private String password = null;
    private OOXMLDecrypter decrypter = null;
    protected boolean dirty = false;
    protected boolean viewOnly = false;
    private DisplayMetrics displayMetrics = null;
    ExcelFilterPanel toolbarHelper = null;
    FormatPanel cellEditor = null;
    /**
     * True only when the package manager lists at least one activity for the image capture intent;
     * any failure during the query leaves it false.
     */
    private boolean cameraAllowed = false;
    CellSelector cellSelector = null;
    private ToolbarSpinner fontSpinner = null;
    private int pendingRequest = -1;
    /**
     * When false, onCreateContentView creates the idle auto-hide timer and marks the toolbar
     * controller for auto-hide.
     */
    public boolean autoCommit = true;
    public boolean isToolbarVisible = true;
    public boolean loading = false;
    /**
     * Holds drawRect's unscaled values until onCreateContentView rewrites it in pixels.
     */
    public RectF cellBounds = new RectF(drawRect);
    public TextBoxFormatter formattedText = null;
    /**
     * Set when a new-document intent carries no assets or template URI; it makes the startup mode
     * cell text mode.
     */
    private boolean hasFormatPainter = false;
    /**
     * Set when a new document comes from an assets or template URI; it also makes the startup mode
     * cell text mode.
     */
    private boolean isUnderlineActive = false;
    /**
     * Set for both recover intents; it also makes the startup mode cell text mode.
     */
    private boolean isItalicActive = false;
    private SheetNavigator navigator = null;
    private String activeImageFileName = null;
    private String activeImageMimeType = null;
    PopupBarController cellMenu = null;
    public TableHelper tableHelper = null;
    public ColumnHeaderHelper columnHeaderHelper = null;
    public FileOpenActivity activity = null;
    public ChartHelper chartHelper = null;
    /**
     * Both flags are read back from the saved bundle, defaulting to false when their keys are
     * absent.
     */
    private boolean editModeEventSent = false;
    private boolean spellCheckEventSent = false;
    /**
     * Cleared on tablets when the read-only cell text viewer is tapped, just before cell text mode
     * is shown.
     */
    boolean inlineEditEnabled = true;
    public Runnable pendingAction = null;
    public ContextMenuController contextMenuController = null;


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
        ToolbarController state = (ToolbarController) getToolbarController();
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
        CellMetrics.setDensity(this.displayMetrics.density);
        TableView view = getTableView();
        view.setOnFocusChangeListener(this);
        view.setTableViewListener(this);
        view.setExcelViewer(this);
        view.setSelectionRangeChangeListener(this);
        view.setVisibility(View.INVISIBLE);
        // The controller reaches the table view and this viewer only through weak references,
        // which do not keep either object reachable on their own.
        ToolbarController viewState = (ToolbarController) getToolbarController();
        if (view != null) {
            viewState.tableViewRef = new WeakReference<>(view);
        }
        ToolbarController holder = (ToolbarController) getToolbarController();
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
        // PendingCellAction and shows cell text mode. On phones the runnable does nothing.
        cellTextViewer.setOnTouchUpRunnable(() -> {
            if (ExcelFlags.isTablet) {
                inlineEditEnabled = false;
                pendingAction = new PendingCellAction(this);
                showCellTextMode(true);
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
                    this.docInfo = savedDocInfo;
                    this.fullLayout = savedInstanceState.getBoolean("lastSearchFor");
                    boolean chartActive = savedInstanceState.getBoolean("chartActive");
                    this.activeSheet = savedInstanceState.getInt("activeSheetIdx");
                    this.password = savedInstanceState.getString("87yn4vgt");
                    this.decrypter = (OOXMLDecrypter) savedInstanceState.getSerializable("trev8g7n");
                    // Table state is restored only when no chart was active; otherwise
                    // savedTableState stays null.
                    if (!chartActive) {
                        this.savedTableState = null;
                        TableView.TableViewState tableState = new TableView.TableViewState();
                        if (tableState.restore(savedInstanceState)) {
                            this.savedTableState = tableState;
                        }
                    }
                    this.editModeEventSent = savedInstanceState.getBoolean(".SK_IS_EDIT_MODE_USED_F_EVENT_SENT", false);
                    this.spellCheckEventSent = savedInstanceState.getBoolean(".SK_IS_SPELL_CHECK_USED_F_EVENT_SENT", false);
                    // Reopens the saved data file path after the password, decrypter and table
                    // state have been read back.
                    openDocument(this.docInfo._dataFilePath);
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
                exitCellTextMode(false);
            } else {
                showCellTextMode(false);
            }
        } catch (Throwable th4) {
        }

        // These steps also run when the document step threw, because that exception was swallowed
        // above.
        this.cellMenu = new PopupBarController(this);
        OfficeSetup.init(this.activity);
        PremiumManager.checkStatus();
        // The active image name and MIME type come back only from a saved bundle; otherwise both
        // stay null.
        if (savedInstanceState != null) {
            this.activeImageFileName = savedInstanceState.getString("_activeImageFileName");
            this.activeImageMimeType = savedInstanceState.getString("_activeImageMimeType");
        }
        this.columnHeaderHelper = new ColumnHeaderHelper(this);
        this.contextMenuController = new ContextMenuController(this);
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
            ExcelViewer.this.onOptionSelected(isFirst);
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
                if (ExcelViewer.this.autoHideHelper != null && ExcelViewer.this.getMenuToolbar().isAutoHideEnabled())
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


    public interface BooleanCallback
    {
        void onAutoHideToggled(boolean z);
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
                ExcelViewer.this.refreshView();
            }
            catch (Throwable th)
            {
            }
        }
    }


    /**
     * Keeps at most one pending idle timer, because every restart cancels the previous one first.
     */
    public final class AutoHideTimer implements TwoRowMenu.ActivityListener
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
         * a later restart finds editing over. Otherwise HideToolbarTask runs after 15000 ms, which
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
                    this.idleTimer.schedule(new HideToolbarTask(), 15000L);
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
     * Holds the chart and range until the user answers. Only the positive button opens the
     * DataValidationDialog for the active sheet; any other button does nothing.
     */
    private final class ConfirmClickListener implements DialogInterface.OnClickListener
    {
        private org.apache.poi.hssf.b.b range;
        private org.apache.poi.hssf.usermodel.h.g chart;

        public ConfirmClickListener(org.apache.poi.hssf.usermodel.h.g chart, org.apache.poi.hssf.b.b range)
        {
            this.chart = chart;
            this.range = range;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                org.apache.poi.hssf.usermodel.aq sheet = ExcelViewer.this.getActiveSheet2();
                DataValidationCallback callback = new DataValidationCallback();
                DialogUtils.show(new DataValidationDialog(ExcelViewer.this, sheet, this.range, this.chart, callback));
            }
        }
    }

    /**
     * Applies the new validation to the given range through the table view; any exception is
     * dropped and no error reaches the user.
     */
    private final class DataValidationCallback implements DataValidationDialog.DataValidationListener
    {
        private DataValidationCallback()
        {
        }

        @Override
        public final void onValidationAdded(org.apache.poi.hssf.b.b range, AddDataValidationCommand.ValidationData validation)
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
}
