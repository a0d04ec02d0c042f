/*
 * Part of the spreadsheet viewer screen. It routes option-menu, context-menu and
 * image/chart/text-box menu commands to the table view and dialogs, and runs long workbook tasks
 * behind a progress dialog. It also saves and restores the caret and selection of the cell editors
 * and text-box editor when focus is lost or the screen is rebuilt. Small Runnable and TimerTask
 * classes carry sheet indices and refresh requests from timer or worker threads back into the
 * viewer. Every menu path first checks that workbook is loaded, and workbook also serves as the
 * lock that makes background tasks run one at a time.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.fenlerel.android.MainThread;
import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.fenlerel.registration2.FeaturesCheck;
import com.fenlerel.util.ActivityUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.excel.drawing.DrawingObject;
import com.dalnevia.office.excel.drawing.DrawingShape;
import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.progress.ProgressReporter;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.BorderCommitter;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.CellSelector;
import com.dalnevia.office.excel.ui.EditDialog;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.ItemPickerDialog;
import com.dalnevia.office.excel.ui.ListDialog;
import com.dalnevia.office.excel.ui.OptionsMenu;
import com.dalnevia.office.excel.ui.PickerDialog;
import com.dalnevia.office.excel.ui.RangeDialog;
import com.dalnevia.office.excel.ui.SheetTabBar;
import com.dalnevia.office.excel.ui.ToolbarController;
import com.dalnevia.office.excel.ui.ValueDialog;
import com.dalnevia.office.fonts.FontManager;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.ui.DocumentCallbacks;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.KeyboardCallbacks;
import com.dalnevia.office.ui.MessageDialog;
import com.dalnevia.office.ui.ThemeCallbacks;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.ViewerCallbacks;
import com.dalnevia.office.ui.controls.actions.ActionHandler;
import com.dalnevia.provider.EntryUriProvider;
import java.io.File;
import java.util.TimerTask;

/**
 * The fragment itself is the listener for the toolbar, dialogs, table view, loader and editors, so
 * dialogs are built with this as their callback rather than with separate listener objects.
 */
public class ExcelViewer extends ToolbarFragment implements
        DialogInterface.OnDismissListener,
        View.OnClickListener, View.OnFocusChangeListener,
        Animation.AnimationListener,

        ColorPicker.ColorListener,

        ExcelSettings.SettingsListener,
        WorkbookLoader.LoadListener,
        ProgressReporter.ProgressHandle,
        FormatDialogFactory.Listener,

        TableView.EditListener, TableView.MessageListener, TableView.ViewCallbacks,
        InlineCellText.HeightChangeListener,
        InlineCellText.SelectionChangeListener,

        RangeDialog.Listener,
        OptionsMenu.Listener, ValueDialog.Listener,
        BorderCommitter,
        EditDialog.Listener,
        ListDialog.Listener,
        SheetTabBar.Listener, CellEditText.ChangeListener,
        CellEditText.ActionListener,
        ToolbarController.Listener,
        ToolbarController.StateListener,
        PickerDialog.Listener,
        DocumentCallbacks,
        ViewerCallbacks,
        KeyboardCallbacks,
        ThemeCallbacks,

        MessageDialog.Listener,
        MessageDialog.DismissListener,

        ActionHandler.Listener,
        org.apache.poi.hssf.usermodel.ag.c {
    WorkbookLoader editor;

    /**
     * Stays null until a document is loaded, and every menu handler below returns early while it
     * is null. ProgressTask also locks on this object, so tasks that edit the workbook never
     * overlap.
     */
    public org.apache.poi.hssf.usermodel.ax workbook;
    private FontManager fontManager = null;
    String pendingText = null;

    boolean modified = false;
    public boolean readOnly = false;
    Object lock = new Object();

    private boolean busy = false;
    private int pendingIndex = 0;

    CellSelector lastRowSelector = null;
    public String[] sheetNames = null;

    public TextBoxFormatter formattedText = null;
    public TableViewState tableHelper = null;

    public FileOpenActivity activity = null;

    /**
     * Runs on a java.util.Timer thread. Everything is caught because an exception escaping a
     * TimerTask ends the Timer's thread and cancels all its later tasks. The hide timer is
     * cancelled before the refresh so it cannot fire partway through.
     */
    protected final class RefreshTask extends TimerTask {
        @Override
        public final void run() {
            try {
                cancelHideTimer();
                refreshView();
            } catch (Throwable th) {
            }

        }
    }

    /**
     * Handles a three-button confirm dialog for a stored sheet model and range. Neutral calls
     * expandSelectionToMerged and shows nothing more. Positive opens a DataValidationDialog on the
     * active sheet for the range. Any other button does nothing.
     */
    private final class ConfirmClickListener2 implements android.content.DialogInterface.OnClickListener {
        private org.apache.poi.hssf.usermodel.h.g sheetModel;
        private org.apache.poi.hssf.b.b range;

        public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g sheetModel,
                                     org.apache.poi.hssf.b.b range) {
            this.sheetModel = sheetModel;
            this.range = range;
        }

        @Override
        public final void onClick(DialogInterface dialog,
                                  int which) {
            if (which == DialogInterface.BUTTON_NEUTRAL) {
                expandSelectionToMerged();
                return;
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                org.apache.poi.hssf.usermodel.aq sheet2 = getActiveSheet2();
                // A new DataValidationListener is made for every dialog, so no callback state
                // carries over from an earlier dialog.
                DataValidationListener callback = new DataValidationListener();
                com.dalnevia.office.excel.ui.DataValidationDialog dlg = new com.dalnevia.office.excel.ui.DataValidationDialog(
                        ExcelViewer.this, sheet2, range, this.sheetModel, callback);
                com.dalnevia.office.util.DialogUtils.showDialog(dlg);
            }
        }
    }

    /**
     * Reacts to the borders color picker by storing the color on the borders button and then
     * applying borders to the current selection.
     */
    protected final class BordersColorListener implements ColorPicker.ColorListener {
        @Override
        public final void onColorCleared() {

        }

        @Override
        public final void onBordersColorChanged(int color) {
            try {
                BordersButton bordersButton = getBordersButton();
                if (bordersButton != null) {
                    bordersButton.setBordersColor(color);
                    // The color is set on the button before applyBordersToSelection runs, and the
                    // repaint comes last; if the toolbar has no borders button, nothing is
                    // applied.
                    applyBordersToSelection();
                    // postInvalidate can be called from any thread, so the repaint does not depend
                    // on which thread delivers the picker callback.
                    bordersButton.postInvalidate();
                }
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Runs one ExcelTask while holding the workbook's monitor, then dismisses the progress dialog
     * it was given.
     */
    protected final class ProgressTask implements Runnable {
        private ProgressDialog progressDialog;
        private ExcelTask task;

        protected ProgressTask(ProgressDialog dialog, ExcelTask excelTask) {
            this.progressDialog = dialog;
            this.task = excelTask;
        }

        @Override
        public final void run() {

            synchronized (workbook) {

                if (task == null)
                    return;


                Throwable exception = null;
                try {
                    task.execute();
                    // A table refresh is posted on success and on failure alike, so the grid shows
                    // whatever the task changed before it threw.
                    runOnUi(new TableRefreshRunnable());
                } catch (Throwable th) {
                    exception = th;
                    runOnUi(new TableRefreshRunnable());
                } finally {
                    // In finally, so the dialog is dismissed whether execute returns or throws.
                    progressDialog.dismiss();
                }

                // The error is reported only after the dialog is gone, and while the workbook lock
                // is still held.
                if (exception != null) {
                    reportError(exception);
                }

            }
        }
    }

    /**
     * Wraps a sheet index so that selectSheet can be posted to another thread; the index is copied
     * in when the object is made.
     */
    protected final class IndexRunnable implements Runnable {
        int sheetIndex = 0;

        public IndexRunnable(int index) {
            this.sheetIndex = index;
        }

        @Override
        public final void run() {
            selectSheet(this.sheetIndex);
        }
    }

    /**
     * Posted through runOnUi from worker code because the table view must be redrawn on the UI
     * thread.
     */
    protected final class TableRefreshRunnable implements Runnable {
        @Override
        public final void run() {
            getTableView().refreshAll();
        }
    }

    /**
     * Reacts to the file-name prompt for a Uri being opened. Cancelling clears the activity's temp
     * path and finishes the activity. Choosing a name loads the Uri under that name, and any
     * failure goes to failed instead of being thrown.
     */
    protected final class FileOpenCallback implements com.dalnevia.office.FileNamePrompt.FileNameCallback {
        private Uri fileUri;

        public FileOpenCallback(Uri uri) {
            this.fileUri = uri;
        }

        @Override
        public final void onCancel() {
            activity.clearTempPath();
            activity.finish();
        }

        @Override
        public final void onFileNameChosen(String fileName) {
            try {
                loadFromUri(fileUri, fileName);
            } catch (Throwable th) {
                failed(th);
            }
        }
    }

    /**
     * The action id is masked with 0xFF, the IME action mask, so flag bits in the upper bits do
     * not stop a match: IME_ACTION_NEXT (5) with extra flags set still masks to 5. Next calls
     * handleBackKey(false) and Previous calls handleBackKey(true). The method returns true only
     * when that call finishes without throwing, and false lets the default editor handling run.
     */
    final class EditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public final boolean onEditorAction(TextView textView, int event,
                                            KeyEvent keyEvent) {
            boolean result;
            switch (event & 0xFF) {
                case EditorInfo.IME_ACTION_NEXT:
                    try {
                        handleBackKey(false);
                        result = true;
                    } catch (Throwable th) {
                        result = false;
                    }
                    break;
                case EditorInfo.IME_ACTION_PREVIOUS:
                    try {
                        handleBackKey(true);
                        result = true;
                    } catch (Throwable th) {
                        result = false;
                    }
                    break;
                default:
                    result = false;
                    break;

            }
            return result;
        }
    }

    /**
     * Passes the index chosen in the picker straight to showChartAtIndex.
     */
    final class IndexChangeListener implements ItemPickerDialog.Listener {
        @Override
        public final void onItemPicked(int index) {
            showChartAtIndex(index);
        }
    }

    /**
     * The timer-thread counterpart of IndexRunnable: when it fires it hands its sheet index to
     * scheduleSelectSheet instead of selecting the sheet directly.
     */
    private final class DelayedIndexTask extends TimerTask {
        private int sheetIndex = 0;

        public DelayedIndexTask(int sheetIndex) {
            this.sheetIndex = sheetIndex;
        }

        @Override
        public final void run() {
            scheduleSelectSheet(this.sheetIndex);
        }
    }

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
                    commitCellEdit();
                    return;
                }

                if (itemId == R.id.excel_redo_active) {
                    getTableView().setSelectionMode(false);
                    commitPendingEdit();
                    return;
                }

                if (itemId == R.id.image_view) {
                    getTableView().openActiveShape();
                    return;
                }

                // Sends the active picture to an external editor. It stops early if there is no
                // table view, no image store in workbook.z, or the active shape is not a
                // DrawingShape with an image key.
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
                            org.apache.poi.hssf.usermodel.bb ranges = null;
                            if (this.workbook != null) {
                                org.apache.poi.hssf.usermodel.aq protectedSheet = this.workbook.f(sheetIndex);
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

                            if (drawingObject instanceof DrawingShape) {
                                ImageStore.ImageKey key = ((DrawingShape) drawingObject)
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
                                    uri = EntryUriProvider.getContentUri(uri);
                                // Request code 5 tags the result that comes back from the editing
                                // app.
                                ActivityUtils.startActivityForResult(this,
                                        com.dalnevia.office.util.DialogUtils.createIntent(uri, key
                                                .getMimeType()),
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
                    getTableView().resetActiveShapeSize();
                    return;
                }

                if (itemId == R.id.image_delete) {
                    getTableView().deleteActiveShape();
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
                    getTableView().deleteActiveShape();
                    return;
                }

                if (itemId == R.id.textbox_edit) {
                    getTableView().editTextBox();
                    return;
                }

                if (itemId == R.id.textbox_delete) {
                    getTableView().deleteActiveShape();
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
                commitCellEdit();
                return true;
            }

            if (itemId == R.id.excelcontext_redo) {
                getTableView().setSelectionMode(false);
                commitPendingEdit();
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
                getTableView().deleteActiveShape();
                return true;
            }

            if (itemId == R.id.saveimagemenu) {
                saveActiveImage();
                return true;
            }

            if (itemId == R.id.resetimagemenu) {
                getTableView().resetActiveShapeSize();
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
                getTableView().editTextBox();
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
                setFullScreen(false);

            activity.showDialog(3);
        } catch (Throwable th) {
        }

    }

    /**
     * Shows the format dialog with this viewer as its listener, then gives focus back to the table
     * view so key input returns to the grid.
     */
    private void showFormatDialog2() {
        try {

            com.dalnevia.office.util.DialogUtils.showDialog(FormatDialogFactory.create(activity,
                    this));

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
            ActivityUtils.startActivity(this, com.dalnevia.office.HelpUrls.getHelpIntent(HELP_FILE_NAME));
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
    @Override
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
    void scheduleRefresh() {
        try {
            final ExcelViewer tableView = this;
            MainThread.handler.postDelayed(new Runnable() {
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
            InlineSelectionState formattedText2 = this.selectionState;
            formattedText2.restoreSelection(this);

            TextBoxSelectionState state = this.sharedState;
            state.restoreSelection(this);

        } catch (Throwable th) {
        }
    }

    /**
     * Does nothing while autoCommit is on; otherwise it calls refreshState.
     */
    private void refreshIfDirty() {
        if (autoCommit)
            return;

        refreshState();
    }
}
