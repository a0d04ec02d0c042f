/*
 * Runs the spreadsheet screen as a toolbar fragment: it switches between view and edit mode,
 * mirrors the focused text field's text and selection, runs find/next/previous either inside an
 * edited text box or over the table, and steps font sizes through the size spinner. The many
 * listener interfaces route callbacks from UI parts, the workbook loader and dialogs into its
 * methods, and the small inner classes adapt timers, dialogs, editor actions and worker threads
 * back onto them. Shared state includes the mode flags (viewModeSet, modeState), searchOptions
 * with searchForward, and fullScreen. Work on other threads returns to the UI through runOnUi, and
 * ProgressTask holds the workbook monitor while it runs.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.customUi.BordersButton;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.excel.formattedText.SpanInfo;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.shapes.ShapeManager;
import com.dalnevia.office.excel.shapes.ShapeTypes;
import com.dalnevia.office.excel.spellcheck.SpellChecker;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.SearchOptions;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.FontSizes;
import com.dalnevia.office.excel.ui.FontToolbar;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.PopupBarController;
import com.dalnevia.office.excel.ui.SheetTab;
import com.dalnevia.office.excel.ui.ToolbarSpinner;
import com.dalnevia.office.fonts.FontsBizLogic;
import com.dalnevia.office.tracking.Analytics;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.mode.toggle.ModeToggle;
import com.dalnevia.office.util.DialogUtils;
import java.util.TimerTask;

/**
 * Each implemented interface makes this fragment the single receiver for that component's
 * callbacks, so changes to a callback's behaviour happen here rather than in the component.
 */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
        View.OnFocusChangeListener, Animation.AnimationListener,
        com.fenlerel.customUi.ColorPicker.OnColorChangedListener,
        ExcelSettings.ChangeListener, com.dalnevia.office.excel.loader.WorkbookLoader.Listener,
        com.dalnevia.office.excel.export.ProgressTracker.Listener,
        com.dalnevia.office.excel.events.EventDispatcher.Listener, TableView.EditListener,
        TableView.MessageListener, TableView.ViewCallbacks, InlineCellText.HeightChangeListener,
        InlineCellText.SelectionChangeListener, com.dalnevia.office.excel.ui.SheetMenu.Listener,
        com.dalnevia.office.excel.ui.RowColumnMenu.Listener, com.dalnevia.office.excel.ui.CellMenu.Listener,
        com.dalnevia.office.excel.ui.CellActionHandler, PopupBarController.Callback,
        com.dalnevia.office.excel.ui.ZoomControl.Listener, FontToolbar.Listener, CellEditText.ActionListener,
        CellEditText.FocusListener, com.dalnevia.office.excel.ui.ChartEditor.Listener,
        com.dalnevia.office.excel.ui.ChartEditor.StyleListener, com.dalnevia.office.excel.ui.FindBar.Listener,
        com.dalnevia.office.ui.ToolbarListener, com.dalnevia.office.ui.FullScreenListener,
        com.dalnevia.office.ui.ModeListener, com.dalnevia.office.ui.PopupListener,
        com.dalnevia.office.ui.ActionBar.Listener, com.dalnevia.office.ui.ActionBar.MenuListener,
        ModeToggle.Listener, org.apache.poi.hssf.usermodel.ag.c {

    // Direction for text-box find: startSearch and findNext set it true, findPrevious sets it
    // false, and it is passed as-is to TextBoxEditText.find.
    boolean searchForward;
    com.dalnevia.office.excel.loader.WorkbookLoader editor;
    private com.dalnevia.office.fonts.RetryScheduler fontManager = null;
    String pendingText = null;
    boolean modified = false;
    public boolean busy = false;
    Object lock = new Object();
    private boolean dirty2 = false;
    private int pendingIndex = 0;
    private String pendingTitle = null;
    private int highlightColor = -2560;
    // Null until ensureFormatter creates it, after which it is reused.
    public com.dalnevia.office.excel.formattedText.TextBoxFormatter formattedText = null;
    public com.dalnevia.office.excel.tableView.TableViewState tableHelper = null;

    // Timer tick: onTimer runs on the timer's thread, then postTimerUpdate hands updateOnTimer to
    // the UI thread; every Throwable is swallowed so none escapes run, which on a java.util.Timer
    // would end the timer thread.
    protected final class RefreshTask extends TimerTask {

        @Override
        public final void run() {
            try {
                onTimer();
                postTimerUpdate();
            } catch (Throwable t) { }
        }

    }

    // Handles the buttons of a confirmation dialog for the stored range and sheetModel: positive
    // opens a DataValidationDialog on the active sheet, neutral widens the selection to merged
    // cells, and any other button does nothing.
    private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {

        private org.apache.poi.hssf.usermodel.h.g sheetModel;
        private org.apache.poi.hssf.b.b range;

        public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g sheetModel, org.apache.poi.hssf.b.b range) {
            this.sheetModel = sheetModel;
            this.range = range;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet2();
                    DialogUtils.show(new com.dalnevia.office.excel.ui.DataValidationDialog(ExcelViewer.this, sheet,
                            range, sheetModel, new DataValidationListener()));
                    return;
                case DialogInterface.BUTTON_NEUTRAL:
                    expandSelectionToMerged();
                    return;
            }
        }

    }

    // Applies a colour from the picker to the borders button and re-applies borders with it; with
    // no borders button the colour is ignored, and errors are swallowed.
    protected final class BordersColorListener implements com.fenlerel.customUi.ColorPicker.OnColorChangedListener {

        @Override
        public final void onColorChanged(int color) {
            ExcelViewer viewer = ExcelViewer.this;
            try {
                BordersButton button = viewer.getBordersButton();
                if (button == null) {
                    return;
                }
                button.setBordersColor(color);
                viewer.applyBorders();
                // Redraw is requested after applyBorders so the button shows the new colour.
                button.postInvalidate();
            } catch (Throwable t) { }
        }

        @Override
        public final void onColorPickerClosed() {
        }

    }

    // Runs an ExcelTask, normally on a worker thread, while holding the workbook monitor, so it
    // never overlaps other code synchronized on the same workbook.
    protected final class ProgressTask implements Runnable {

        private ProgressDialog dialog;
        private ExcelTask task;

        protected ProgressTask(ProgressDialog dialog, ExcelTask task) {
            this.dialog = dialog;
            this.task = task;
        }

        @Override
        public final void run() {
            synchronized (workbook) {
                // With a null task it returns here, before the try, so this run does not dismiss
                // the dialog.
                if (task == null) {
                    return;
                }
                Throwable error = null;
                try {
                    try {
                        task.execute();
                        // The table is refreshed on the UI thread whether the task succeeds or
                        // throws, since a failed task may still have changed cells.
                        runOnUi(new TableRefreshRunnable());
                    } catch (Throwable t) {
                        error = t;
                        runOnUi(new TableRefreshRunnable());
                    }
                } finally {
                    // Dismissal is in finally so the dialog closes even if posting the refresh
                    // throws.
                    dialog.dismiss();
                }
                if (error != null) {
                    // The error is reported only after the dialog has been dismissed, still inside
                    // the workbook lock.
                    showError(error);
                }
            }
        }

    }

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

    // Re-reads the cells of the table view; ProgressTask posts it to the UI thread after each
    // task.
    protected final class TableRefreshRunnable implements Runnable {

        @Override
        public final void run() {
            getTableView().refreshCells();
        }

    }

    // Answers the file-name dialog for fileUri: cancelling tells the host activity and finishes
    // it, while a chosen name loads the URI under that name and passes any failure to failed.
    protected final class FileOpenCallback implements com.dalnevia.office.FileNameDialog.Listener {

        private Uri fileUri;

        public FileOpenCallback(Uri fileUri) {
            this.fileUri = fileUri;
        }

        @Override
        public final void onCancel() {
            hostActivity.onOpenCancelled();
            hostActivity.finish();
        }

        @Override
        public final void onFileNameChosen(String fileName) {
            try {
                loadFromUri(fileUri, fileName);
            } catch (Throwable t) {
                failed(t);
            }
        }

    }

    // Maps the keyboard's Next and Previous actions to moving to the following or preceding cell.
    final class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // Masking with 0xFF, the same mask as EditorInfo.IME_MASK_ACTION, keeps only the
            // action so flag bits set above it do not stop a match.
            switch (actionId & 0xFF) {
                case EditorInfo.IME_ACTION_NEXT:
                    try {
                        // Returning true consumes the action; if moving throws, false is returned
                        // so the keyboard's default handling applies.
                        moveToNextCell(false);
                        return true;
                    } catch (Throwable t) { }
                    return false;
                case EditorInfo.IME_ACTION_PREVIOUS:
                    try {
                        moveToNextCell(true);
                        return true;
                    } catch (Throwable t) { }
                    return false;
                default:
                    break;
            }
            return false;
        }

    }

    final class ListItemListener implements com.dalnevia.office.excel.ui.ListPopup.OnItemSelectedListener {

        @Override
        public final void onItemSelected(int position) {
            onListItemSelected(position);
        }

    }

    // Runs runSearch with the options given at construction, off the UI thread.
    private final class SearchThread extends Thread {

        private SearchOptions options = null;

        public SearchThread(SearchOptions options) {
            this.options = options;
        }

        @Override
        public final void run() {
            runSearch(options);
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

    // Builds the formatter once from hostActivity; later calls return at once.
    public final void ensureFormatter() {
        if (formattedText != null) {
            return;
        }
        formattedText = new com.dalnevia.office.excel.formattedText.TextBoxFormatter(hostActivity);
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
    @Override
    public final void markTableReady() {
        getTableView();
        TableView.sTouchEnabled = true;
    }

    // Returns null when workbook.G is null or there is no table view; otherwise passes sheet.a of
    // the current selection to styles.a and returns its result.
    private org.apache.poi.hssf.usermodel.at findCellStyle(org.apache.poi.hssf.usermodel.aq sheet) {
        org.apache.poi.hssf.usermodel.av styles = workbook.G;
        if (styles == null) {
            return null;
        }
        TableView table = getTableView();
        if (table == null) {
            return null;
        }
        return styles.a(sheet.a(table.getSelection()));
    }

    // Chooses the lock dialog for the current selection; nothing happens without a workbook or an
    // active sheet, and any Throwable is swallowed.
    private void showSelectionMenu() {
        try {
            if (workbook == null) {
                return;
            }

            int index = getActiveSheetIndex();
            org.apache.poi.hssf.usermodel.aq sheet = workbook.f(index);
            if (sheet == null) {
                return;
            }

            org.apache.poi.hssf.usermodel.bb protection = sheet.B();
            // When sheet.B() returns an object whose a field is false, the sheet-protected notice
            // is shown for this index instead of a lock dialog.
            if (protection != null && !protection.a) {
                showSheetProtected(index);
                return;
            }

            CellLockListener listener = new CellLockListener();
            org.apache.poi.hssf.usermodel.at style = findCellStyle(sheet);
            boolean lock;
            TableView table;
            // The initial lock state comes from sheet.b(selection) only when workbook.G and the
            // table view both exist; otherwise it starts false.
            if (workbook.G != null && (table = getTableView()) != null) {
                lock = sheet.b(table.getSelection());
            } else {
                lock = false;
            }

            // No style from findCellStyle gives LockCellsDialog; a style gives LockRangeDialog,
            // which also receives the workbook and that style.
            DialogUtils.show(style == null
                    ? new com.dalnevia.office.excel.ui.LockCellsDialog(hostActivity, listener, lock)
                    : new com.dalnevia.office.excel.ui.LockRangeDialog(hostActivity, listener, workbook, style, lock));
        } catch (Throwable t) { }
    }

    // Fonts arrive asynchronously; the callback stores them in fontsLogic and defers
    // populateFontList through runWhenReady instead of calling it directly.
    public final void loadFonts() {
        FontsBizLogic.requestFonts(getActivity(), new FontsBizLogic.FontsCallback() {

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
        if (((ModeToggle) getModeToggle()).isToggleRequested()) {
            toggleEditMode();
        }
    }

    // Turns on editing; the order matters because the toolbars and text fields must be swapped
    // before the table, tabs and headers are told to refresh.
    public final void enterEditMode(boolean relayout) {
        setViewMode(false);
        ((ModeToggle) getModeToggle()).setViewMode(false);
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
        cellText.setCancelListener(new CellCancelListener());
        cellText.setPopupBarListener(this);
        // ignoreCellTextChange is true only while the copied text and selection are set, and it is
        // cleared immediately after.
        ignoreCellTextChange = true;
        cellText.setText(text);
        cellText.setSelection(selectionStart, selectionEnd);
        ignoreCellTextChange = false;
        viewerText.setVisibility(8);

        if (isCellPopupShown()) {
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

        org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet2();
        ShapeManager shapeManager = null;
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
            RelativeLayout layout = getMainLayout();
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
        ((ModeToggle) getModeToggle()).setViewMode(true);
        getViewerToolbar().setVisibility(0);
        getEditorToolbar().setVisibility(8);
        getEditButton().setOnClickListener(this);
        CellEditText cellText = (CellEditText) rootView.findViewById(R.id.cell_text);
        CellEditText viewerText = (CellEditText) rootView.findViewById(R.id.cell_text_viewer);
        cellText.setVisibility(8);
        viewerText.setVisibility(0);

        if (isCellPopupShown()) {
            hideCellPopup();
        }
        TableView tableView = getTableView();
        tableView.updateEditMode();
        hideKeyboard();
        endCellEditing();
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
            RelativeLayout layout = getMainLayout();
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
            ((ModeToggle) getModeToggle()).setFullScreen(paramBoolean);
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
                boolean bool = this.fullScreen;
                // The tab bar's listener gets the new state before the tab bar is redrawn.
                if (localSheetTabBar.listener != null) {
                    localSheetTabBar.listener.onFullScreenChanged(bool);
                }
                localSheetTabBar.invalidate();
            }
        }
    }

    // Starts a new search for text with fresh options; the start row is the selection's top row
    // and the column is moved back one from the value SearchOptions set.
    @Override
    public final void startSearch(String text) {
        searchOptions = new SearchOptions(text, "", false, false, true);
        searchForward = true;
        busy2 = false;
        TableView tableView = getTableView();
        Selection selection = tableView.getSelection();
        searchOptions.row = selection.top;
        searchOptions.column--;
        // While a text box is being edited the search runs only inside that box, and a miss shows
        // the not-found notice instead of moving on to the table.
        if (tableView.isEditingTextBox()) {
            TextBoxEditText textBox = getTextBox();
            if (textBox != null) {
                if (!textBox.find(searchOptions, searchForward)) {
                    showSearchNotFound();
                }
                return;
            }
        }
        searchNext();
    }

    // Searches forward with the searchOptions stored by startSearch; the text box gets focus
    // before find so the match lands in the focused field.
    public final void findNext(String text) {
        busy2 = false;
        if (getTableView().isEditingTextBox()) {
            TextBoxEditText textBox = getTextBox();
            if (textBox != null) {
                searchForward = true;
                textBox.requestFocus();
                if (!textBox.find(searchOptions, searchForward)) {
                    showSearchNotFound();
                }
                return;
            }
        }
        searchNext();
    }

    // Same as findNext but backward: text-box find gets false, and the table path uses
    // startFindBackward.
    @Override
    public final void findPrevious(String text) {
        busy2 = false;
        if (getTableView().isEditingTextBox()) {
            TextBoxEditText textBox = getTextBox();
            if (textBox != null) {
                searchForward = false;
                textBox.requestFocus();
                if (!textBox.find(searchOptions, searchForward)) {
                    showSearchNotFound();
                }
                return;
            }
        }
        startFindBackward();
    }

    @Override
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
        activity.applyStatusBarColor(getResources().getColor(R.color.excelTabBackground));
    }

    @Override
    public final void onToolbarVisibilityChanged(boolean paramBoolean)
    {
        // The font change listener is told about the new toolbar visibility before the base class
        // handles it.
        if (fontChangeListener != null) {
            fontChangeListener.onStateChanged(paramBoolean);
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
    @Override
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
    @Override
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
            boolean editingTextBox = tableView.isEditingTextBox();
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
                org.apache.poi.hssf.usermodel.n selectionStyle = tableView.getSelectionStyle();
                if (selectionStyle != null) {
                    org.apache.poi.hssf.usermodel.n style = workbook.q();
                    style.a(selectionStyle);
                    org.apache.poi.hssf.usermodel.af font = style.a(workbook);
                    if (font != null) {
                        fontSize = (int) font.a();
                    }
                }
            }

            // The new index is clamped to 0..maxIndex; for example, with maxIndex 15 and
            // currentIndex 15, a step of +1 gives 16, clamped to 15, which equals the current
            // index, so nothing is applied.
            int currentIndex = FontSizes.indexOf(fontSize);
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
                applyFontSize();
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
    @Override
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
                        popup.createPopup();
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
                    // spell-check run is active; otherwise 0 is passed, and updateButtons returns
                    // the action actually used to show the popup.
                    boolean spellCheck = controller != null && controller.isMisspelled(view, str)
                            && !controller.isChecking();
                    int action = spellCheck ? R.id.popup_spell_check_layout : 0;

                    action = popup.updateButtons(null, str, action, controller);
                    popup.showAtCursor(excel, view, action, 0);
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

    @Override
    public final SpellChecker getSpellChecker() {
        return spellChecker;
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
        SpellChecker spellChecker = this.spellChecker;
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

}
