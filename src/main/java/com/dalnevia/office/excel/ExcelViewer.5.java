/*
 * Hosts spreadsheet viewing and editing in a toolbar fragment, and receives callbacks from
 * dialogs, the table view, the toolbar, search, saving and export through the many listener
 * interfaces it implements. Small inner runnables and listeners turn those events into calls on
 * the viewer: refreshing or invalidating the table, selecting a sheet, applying font or border
 * colors, and adding data validation. ProgressTask runs long work while holding the workbook's
 * monitor, and posts table refreshes to the UI thread. Most of the logic shown is
 * onPrepareOptionsMenu, which rebuilds the menu's visible, enabled, checked and title states from
 * the current state each time the menu is prepared. That state covers viewer mode, chart or table
 * display, text-box editing or cell selection, the selection's style, feature checks and the
 * clipboard.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.SpinnerAdapter;

import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.fenlerel.registration2.FeaturesCheck;
import com.dalnevia.android.ui.SpinnerProUIOnlyNotify;
import com.dalnevia.android.ui.menu.MenuHelper;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.PrintHelper;
import com.dalnevia.office.RegistrationHelper;
import com.dalnevia.office.excel.clipboard.clipboard;
import com.dalnevia.office.excel.commands.AddDataValidationCommand;
import com.dalnevia.office.excel.export.ProgressTracker;
import com.dalnevia.office.excel.formattedText.SpanInfo;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.tasks.AsyncLoader;
import com.dalnevia.office.excel.ui.BorderCommitter;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.ChartEditor;
import com.dalnevia.office.excel.ui.ChartTypeDialog;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.FontFormatDialog2;
import com.dalnevia.office.excel.ui.FormatCellsDialog;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.InsertFunctionDialog;
import com.dalnevia.office.excel.ui.ItemPicker;
import com.dalnevia.office.excel.ui.NumberFormatDialog;
import com.dalnevia.office.excel.ui.PopupBarController;
import com.dalnevia.office.excel.ui.SearchBar;
import com.dalnevia.office.excel.ui.SheetTabs;
import com.dalnevia.office.excel.ui.ToolbarSpinner;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.ui.ActionBarHelper;
import com.dalnevia.office.ui.DocumentSaveListener;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.PasswordListener;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.ToolbarListener;
import com.dalnevia.office.ui.ValueChangeEvents;
import com.dalnevia.office.ui.ZoomListener;
import com.dalnevia.office.ui.print.pdf.PdfExporter;
import com.dalnevia.office.util.DialogUtils;
import java.util.TimerTask;

/**
 * Excel spreadsheet viewer and editor.
 */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
        View.OnFocusChangeListener, Animation.AnimationListener, ColorPicker.OnColorPickedListener,
        ExcelSettings.Listener, WorkbookLoader.LoadListener, ProgressTracker.ProgressHandle, EditorEvents.Listener,
        TableView.InputManager, TableView.EditListener, TableView.MessageListener, InlineCellText.ViewCallbacks,
        InlineCellText.HeightChangeListener, SheetTabs.SelectionChangeListener, ChartEditDialog.ChartEditCallback,
        ChartTypeDialog.ChartApplyCallback, BorderCommitter, PopupBarController.PopupCallback, CellEditText.Listener,
        NumberFormatDialog.Listener, SearchBar.SearchListener, SearchBar.CloseListener, FormatCellsDialog.StyleListener,
        FormatCellsDialog.BorderListener, InsertFunctionDialog.Listener, DocumentSaveListener, PasswordListener,
        ZoomListener, ToolbarListener, ActionBarHelper.MenuListener, ActionBarHelper.ModeListener,
        PdfExporter.ExportListener, org.apache.poi.hssf.usermodel.ag.c {

        /**
         * Groups of menu item ids switched together by onPrepareOptionsMenu: table-only items are
         * enabled only when no chart is shown, and chart-only items are visible only when one is.
         */
        private static final int[] TABLE_ONLY_ITEMS;
        private static final int[] CHART_ONLY_ITEMS;
        /**
         * Edit and format item groups, made visible only for a table selection that is not in
         * text-box editing.
         */
        private static final int[] TABLE_EDIT_ITEMS;
        private static final int[] TABLE_FORMAT_ITEMS;

        WorkbookLoader editor;
        /**
         * Source of selection styles and fonts for the menu state, and the monitor ProgressTask
         * synchronizes on; it must be non-null before a ProgressTask runs, since synchronizing on
         * null throws NullPointerException.
         */
        public org.apache.poi.hssf.usermodel.ax workbook;

        private RetryScheduler fontManager = null;

        /**
         * Picks which of the full-screen and normal-screen menu items is visible: exactly one of
         * the two is shown.
         */
        public boolean fullScreen = false;
        String pendingText = null;

        boolean modified = false;
        public boolean readOnly = false;
        Object lock = new Object();
        private boolean canRedo = false;
        public Menu menu = null;
        private long keyDownTime = 0;

        private ChartEditor chartEditor = null;

        private boolean busy = false;

        private int pendingIndex = 0;

        /**
         * Searched for the chart view when preparing the menu in viewer mode; it must be set
         * before the menu is prepared in that mode.
         */
        private View rootView = null;

        /**
         * When false, onPrepareOptionsMenu redraws the highlight color indicator on its menu item;
         * when true, that indicator is left as it is.
         */
        private boolean flagC = false;
        /**
         * Same gate as flagC, but for the text color indicator.
         */
        private boolean flagD = false;

        /**
         * Color painted on the highlight button indicator while flagC is false.
         */
        private int highlightColor = 0xFFFFF600;
        /**
         * Color painted on the text color button indicator while flagD is false.
         */
        private int textColor = 0xFF000000;

        /**
         * Visibility given to the insert-camera item in the table branch when the camera feature
         * is visible; the item's visibility is set again later in the same pass from
         * ExcelFlags.insertEnabled.
         */
        private boolean cameraAllowed = false;

        /**
         * Compared case-insensitively with the current font name, and the matching index (plus any
         * adapter offset) becomes the font-name spinner selection; with no match the index is 0.
         */
        public String[] sheetNames = null;

        /**
         * Rectangle handed to setColorIndicator when the highlight and text color indicators are
         * drawn.
         */
        public RectF cellBounds = new RectF(drawRect);

        public TextBoxFormatter formattedText = null;

        public TableViewState tableHelper = null;

        /**
         * Host activity, used for the print capability check and as the context for the clipboard
         * opened during menu preparation.
         */
        public FileOpenActivity activity = null;

        /**
         * The set-language item is enabled only while this is non-null and its getResult() is
         * non-null.
         */
        public AsyncLoader contextMenuController = null;

        /**
         * Runs on a java.util.Timer thread. It cancels the hide timer and then refreshes the view,
         * and it swallows every Throwable, because an exception escaping run would terminate the
         * Timer's thread and stop later scheduled tasks.
         */
        protected final class RefreshTask extends TimerTask {
                @Override
                public final void run() {
                        try {
                                cancelHideTimer();
                                refreshView();
                        } catch (final Throwable t) {
                        }
                }
        }

        /**
         * Routes a color picked for the font straight to setFontColor; clearing the color has no
         * effect.
         */
        protected final class ColorPickListener implements ColorPicker.OnColorPickedListener {
                @Override
                public final void onColorPicked(final int color) {
                        setFontColor(color);
                }

                @Override
                public final void onColorCleared() { }
        }

        /**
         * Applies a picked border color. The color is stored on the borders button first, so that
         * applyBordersToSelection uses it, and then the button is redrawn. postInvalidate is used
         * because it is allowed from any thread.
         */
        protected final class BordersColorListener implements ColorPicker.OnColorPickedListener {
                @Override
                public final void onColorPicked(final int color) {
                        final ExcelViewer v = ExcelViewer.this;
                        try {
                                final BordersButton b = v.getBordersButton();
                                // With no borders button there is nowhere to keep the color, so
                                // nothing is applied to the selection.
                                if (b == null) {
                                        return;
                                }
                                b.setBordersColor(color);
                                v.applyBordersToSelection();
                                b.postInvalidate();
                        } catch (final Throwable t) {
                        }
                }

                @Override
                public final void onColorCleared() {
                }
        }

        /**
         * Runs a task while a progress dialog is shown, refreshes the table
         * afterwards and reports a failure once the dialog is dismissed.
         */
        protected final class ProgressTask implements Runnable {
                /**
                 * Dismissed in every path once the task ends, whether it succeeded or failed.
                 */
                private ProgressDialog progressDialog;
                /**
                 * Work to run; when it is null, run does nothing at all inside the lock.
                 */
                private ExcelTask task;

                protected ProgressTask(final ProgressDialog progressDialog, final ExcelTask task) {
                        this.progressDialog = progressDialog;
                        this.task = task;
                }

                @Override
                public final void run() {
                        // Holding the workbook's monitor makes this work exclusive with any other
                        // code that synchronizes on the same workbook object. That other code
                        // waits until the task and the dismissal have finished.
                        synchronized (workbook) {
                                if (task != null) {
                                        Throwable error = null;
                                        try {
                                                try {
                                                        task.execute();
                                                        // The refresh is posted to the UI thread in both the
                                                        // success and the failure path, so the table shows
                                                        // whatever state the task left, even after a partial
                                                        // failure.
                                                        runOnUi(new TableRefreshRunnable());
                                                } catch (final Throwable t) {
                                                        // The failure is kept rather than rethrown, so the
                                                        // finally block can dismiss the dialog before the
                                                        // error is reported.
                                                        error = t;
                                                        runOnUi(new TableRefreshRunnable());
                                                }
                                        } finally {
                                                // Dismissing in finally ensures the dialog also
                                                // closes if posting the refresh throws.
                                                progressDialog.dismiss();
                                        }
                                        if (error != null) {
                                                showError(error);
                                        }
                                }
                        }
                }

        }

        /**
         * Posted to the UI thread to redraw the whole table after background work changes the
         * workbook.
         */
        protected final class TableRefreshRunnable implements Runnable {
                @Override
                public final void run() {
                        getTableView().refreshAll();
                }
        }

        /**
         * Posted to ask the table view for a redraw without the full refresh that
         * TableRefreshRunnable does.
         */
        protected final class InvalidateRunnable implements Runnable {

                @Override
                public final void run() {
                        getTableView().invalidate();
                }
        }

        /**
         * Keeps a sheet index captured when it was built, so that selectSheet can be run later,
         * for example posted to another thread.
         */
        protected final class IndexRunnable implements Runnable {
                int sheetIndex = 0;

                public IndexRunnable(final int index) {
                        sheetIndex = index;
                }

                @Override
                public final void run() {
                        selectSheet(sheetIndex);
                }
        }

        /**
         * Handles the dialog shown before data validation is added. It keeps the sheet model and
         * range so they can be passed on to DataValidationDialog if the user goes ahead.
         */
        private final class DataValidationConfirmListener implements DialogInterface.OnClickListener {
                private org.apache.poi.hssf.usermodel.h.g sheetModel;
                private org.apache.poi.hssf.b.b range;

                public DataValidationConfirmListener(final org.apache.poi.hssf.usermodel.h.g sheetModel, final org.apache.poi.hssf.b.b range) {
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
                                        getActiveSheet2(),
                                        range,
                                        sheetModel,
                                        new DataValidationCallback()));
                        }
                }

        }

        /**
         * Receives the validation built by DataValidationDialog and adds it to the table view for
         * its range. Any failure is swallowed, so the dialog flow is never interrupted.
         */
        private final class DataValidationCallback implements DataValidationDialog.OnValidationAddedListener {
                private DataValidationCallback() {}

                @Override
                public final void onValidationAdded(final org.apache.poi.hssf.b.b range, final AddDataValidationCommand.ValidationData validation) {
                        try {
                                getTableView().addDataValidation(range, validation);
                        } catch (final Throwable t) {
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
                        registerMenuItem.setVisible(RegistrationHelper.isRegisterVisible());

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
                        MenuHelper.setItemVisible(theMenu, R.id.excel_formatpainter, visible);

                        visible = FeaturesCheck.isVisible(FeaturesCheck.INSERT_FILTER);
                        MenuHelper.setItemVisible(theMenu, R.id.excel_filter_menu, visible);
                }
                // Each of these locals is given a value on every branch below, so later code can
                // read them without null-initialization. A non-null spanInfo means "format state
                // comes from the text box"; otherwise it comes from style.
                final org.apache.poi.hssf.usermodel.n style;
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

                                // The name search needs sheetNames. If it is null, the font-name
                                // spinner keeps its previous selection during text-box editing.
                                if (spanInfo != null && this.sheetNames != null) {
                                        try {
                                                //select current font
                                                final SpinnerProUIOnlyNotify fontSpinner = getFontNameSpinner();
                                                if (fontSpinner != null) {
                                                        final SpinnerAdapter adapter = fontSpinner.getAdapter();
                                                        if (adapter instanceof ValueChangeEvents) {
                                                                final ValueChangeEvents va = (ValueChangeEvents) adapter;
                                                                String spanName = spanInfo.fontName;
                                                                // A span with no font name is matched as "Arial".
                                                                if (spanName == null) { spanName = "Arial";
                                                                }
                                                                int selectionIdx = 0;
                                                                final int len = this.sheetNames.length;
                                                                for (int i = 0; i < len; ++i) {
                                                                        final String currName = this.sheetNames[i];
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
                                                                final int actualIndex = selectionIdx + va.getItemOffset();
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
                                                        final org.apache.poi.hssf.usermodel.af font = style.a(this.workbook);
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
                                                final org.apache.poi.hssf.usermodel.af font = style.a(this.workbook);
                                                int selectionIdx;
                                                if (font != null) {
                                                        final String fontName = font.a.field_11_font_name;
                                                        if (fontName != null) {
                                                                // Scans every entry for a case-insensitive match
                                                                // with the cell font's name, keeping the first
                                                                // match. Index 0 is used when there is no match, no
                                                                // font name or no font; any exception during the
                                                                // scan leaves the spinner unchanged.
                                                                final int len = this.sheetNames.length;
                                                                selectionIdx = 0;
                                                                for (int i = 0; i < len; ++i) {
                                                                        final String currName = this.sheetNames[i];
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
                                                // even when the adapter is not a ValueChangeEvents;
                                                // the offset is simply not added.
                                                if (adapter instanceof ValueChangeEvents) {
                                                        final ValueChangeEvents va = (ValueChangeEvents) adapter;
                                                        actualIndex += va.getItemOffset();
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
                                setColorIndicator(hMenuItem, this.highlightColor, this.cellBounds);
                        }

                        if (!this.flagD) {
                                MenuItem tMenuItem = theMenu.findItem(R.id.excel_text_color_button);
                                setColorIndicator(tMenuItem, this.textColor, this.cellBounds);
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
                                                final org.apache.poi.hssf.usermodel.af font1 = style.a(this.workbook);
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
                                org.apache.poi.hssf.usermodel.af font1;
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
                                                final org.apache.poi.hssf.usermodel.af font1 = style.a(this.workbook);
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
                                org.apache.poi.hssf.usermodel.af font2;
                                if (spanInfo != null) {
                                        state = spanInfo.strikethrough;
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
                                // as.g, applied to the whole selection style.
                                final boolean wrap = org.apache.poi.hssf.usermodel.as.g(style);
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
                        sendToChatItem.setVisible(CollaborationSettings.isChatEnabled());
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
                        final boolean shift = v.selectMode;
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
                MenuHelper.setItemVisible(theMenu, R.id.excel_help, visibility);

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
                        final org.apache.poi.hssf.usermodel.be prot = this.workbook != null ? this.workbook.M() : null;
                        if ((prot == null) || prot.a) {
                                protWbMenuIt.setTitle(R.string.excel_protect_workbook_menu);
                        } else {
                                protWbMenuIt.setTitle(R.string.excel_protect_workbook_unprotect_menu);
                        }
                }

                // protect current sheet:
                final org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet2();
                final MenuItem protShMenuIt = theMenu.findItem(R.id.excel_protect_sheet_menu);
                if (protShMenuIt != null) {
                        // The sheet title follows the same rule, using the active sheet's B();
                        // with no active sheet it reads "protect".
                        final org.apache.poi.hssf.usermodel.bb prot = sheet != null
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
                MenuHelper.setItemVisible(theMenu, R.id.excel_check_spelling, FeaturesCheck.isVisible(FeaturesCheck.QUICK_SPELL));

                try {
                        final MenuItem langItem = theMenu.findItem(R.id.excel_set_language);
                        // Set Language is enabled only after the controller has produced a result;
                        // a missing controller or a null result disables it.
                        if (langItem != null) { langItem.setEnabled((this.contextMenuController != null) && (this.contextMenuController.getResult() != null));
                        }
                } catch (final Throwable t) {
                }
        }

        /**
         * Maps the index picked in an ItemPicker to showChartAtIndex, so choosing an entry
         * displays the chart at that position.
         */
        final class IndexChangeListener implements ItemPicker.OnItemPickedListener {
                @Override
                public final void onItemPicked(final int i) {
                        showChartAtIndex(i);
                }
        }

}
