/*
 * A spreadsheet fragment that opens workbook files, restores its on-screen state and builds its
 * options menu. The document format is recognised first, and each format starts its own loader
 * thread with this fragment as the listener that receives the result. Password-protected files
 * either reuse a password and decrypter kept from an earlier open, or try a default password, or
 * prompt the user and resume the load from the prompt's callback. The workbook is shared state:
 * background tasks lock on it while the UI is refreshed through posted runnables.
 * onSaveInstanceState writes the selection, scroll, zoom and decryption state under fixed keys, so
 * anything that reads them back must use the same keys.
 */
package com.dalnevia.office.excel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.fenlerel.customUi.BordersButton;
import com.fenlerel.registration2.FeaturesCheck;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.util.FileUtils;
import com.dalnevia.office.PasswordPrompt;
import com.dalnevia.office.OOXML.crypt.OOXMLDecrypter;
import com.dalnevia.office.OOXML.crypt.OOXMLEncryptionInfo;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.ods.OdsLoader;
import com.dalnevia.office.excel.progress.ProgressTracker;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewHelper;
import com.dalnevia.office.excel.ui.BorderCommitter;
import com.dalnevia.office.excel.ui.CellChangeNotifier;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.ContextMenuHelper;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.ExcelEnterPasswordDialog;
import com.dalnevia.office.excel.ui.IndexPicker;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.ItemSelector;
import com.dalnevia.office.excel.ui.PopupBarController;
import com.dalnevia.office.excel.ui.SheetTabBar;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.excel.ui.ZoomControl;
import com.dalnevia.office.excel.xlsx.PasswordXlsxLoader;
import com.dalnevia.office.excel.xlsx.XlsxLoader;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.exceptions.FileCorruptedException;
import com.dalnevia.office.exceptions.UnsupportedCryptographyException;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.odf.crypto.OdfManifestFileRegistry;
import com.dalnevia.office.ui.BackListener;
import com.dalnevia.office.ui.DocumentInfo;
import com.dalnevia.office.ui.ItemClickListener;
import com.dalnevia.office.ui.KeyListener;
import com.dalnevia.office.ui.OptionsMenu;
import com.dalnevia.office.ui.ToolbarCallback;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.share.dialog.ShareDialog;
import com.dalnevia.office.util.DialogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.TimerTask;

/**
 * Implements the listener interfaces of the loaders, table view, dialogs, toolbar and pickers, so
 * each of them calls back into this one fragment; every loader started in openDocument is given
 * this as its listener.
 */
public class ExcelViewer
    extends ToolbarFragment
    implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener, Animation.AnimationListener, com.fenlerel.customUi.ColorPicker.ColorListener, ExcelSettings.ChangeListener, WorkbookLoader.LoadListener, ProgressTracker.ProgressHandle, Exporter.ExportCallback, TableView.EditListener, TableView.MessageListener, TableView.ViewCallbacks, InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener, CellChangeNotifier.CellChangeListener, ItemSelector.ItemSelectListener, ContextMenuHelper.ContextListener, BorderCommitter, PopupBarController.PopupCallback, SheetTabBar.TabCallback, SheetTabListener.Callback, CellEditText.FocusListener, CellEditText.TextListener, ChartEditDialog.ChartApplyCallback, ChartEditDialog.ChartEditCallback, ZoomControl.ZoomCallback, ToolbarCallback, ItemClickListener, KeyListener, BackListener, OptionsMenu.Callback, OptionsMenu.Listener, ShareDialog.ShareListener,
    org.apache.poi.hssf.usermodel.ag.c
{
    boolean fullLayout;
    /**
     * The loader for the current open; each openDocument branch replaces it and then calls start()
     * on it.
     */
    WorkbookLoader editor;
    /**
     * Public and used as the monitor in ProgressTask, so work done under that lock runs one task
     * at a time against the workbook.
     */
    public org.apache.poi.hssf.usermodel.ax workbook;
    private RetryScheduler fontManager = null;

    String pendingText = null;

    boolean modified        = false;
    public boolean readOnly = false;
    Object lock             = new Object();

    private boolean busy = false;

    private int pendingIndex = 0;
    private View rootView    = null;

    /**
     * Kept together with decrypter and written to the saved state, so reopening a protected file
     * can skip the password prompt.
     */
    private String password      = null;
    private OOXMLDecrypter decrypter = null;

    /**
     * Saved under the "TAKEPHOTO_KEY_FILE_PATH" key whether or not a workbook is loaded.
     */
    String pendingFile = null;

    private int pendingRequest = -1;

    public TextBoxFormatter formattedText = null;
    private String activeImageFileName  = null;
    private String activeImageMimeType  = null;

    public TableViewHelper tableHelper = null;
    private boolean editModeEventSent = false;
    private boolean spellCheckEventSent = false;

    
    /**
     * Password-prompt callback for a protected .xls file; it holds the file URI until the user
     * answers.
     */
    protected final class FileOpenCallback implements PasswordPrompt.FileNameCallback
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
        public final void onFileNameChosen(String fileName)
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
        public final void onCancel2()
        {
            activity.releaseDocument();
            activity.finish();
        }
    }

    /**
     * Runs on the Timer's own thread; exceptions are swallowed because an uncaught exception in a
     * TimerTask ends the whole Timer and no later task would run.
     */
    protected final class RefreshTask extends TimerTask
    {
        @Override
        public final void run()
        {
            try
            {
                // The hide timer is cancelled before the refresh, so the refresh is not undone by
                // a pending hide.
                cancelHideTimer();
                refreshView();
            }
            catch (Throwable th)
            {
                // ignore errors at this point
            }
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
     * Captures a sheet index so that selectSheet can run later, for example when posted to the UI
     * thread.
     */
    protected final class IndexRunnable implements Runnable
    {
        int sheetIndex = 0;

        public IndexRunnable(int sheetIndex)
        {
            this.sheetIndex = sheetIndex;
        }

        @Override
        public final void run()
        {
            selectSheet(sheetIndex);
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
                        task.execute2();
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
     * Answers a confirmation dialog about data validation for a range; it keeps the sheet model
     * and range so that the validation dialog can be opened afterwards.
     */
    private final class ConfirmClickListener2 implements DialogInterface.OnClickListener
    {
        private org.apache.poi.hssf.usermodel.h.g sheetModel;
        private org.apache.poi.hssf.b.b range;

        public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g sheet, org.apache.poi.hssf.b.b newRange)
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
                    org.apache.poi.hssf.usermodel.aq currentSheet = getActiveSheet2();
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
    protected final class BordersColorListener implements com.fenlerel.customUi.ColorPicker.ColorListener
    {
        @Override
        public final void onBordersColorChanged(int color)
        {
              try
              {
                  BordersButton bb = getBordersButton();
                  // With no borders button present, the color change is dropped without applying
                  // anything.
                  if (bb == null)
                      return;
                  bb.setBordersColor(color);
                  applyBordersToSelection();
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
        public final void onColorCleared()
        { }
    }

    private static final RectF drawRect = new RectF();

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
            state.putSerializable("doc_info", docInfo);
            state.putBoolean("lastSearchFor", fullLayout);

            ChartView chart = (ChartView) rootView.findViewById(R.id.excel_chartview);
            // The table state is skipped while a chart is on screen, because the chart replaces
            // the table view at that time.
            boolean chartActive = (chart != null && chart.isShown());
            state.putBoolean("chartActive", chartActive);
            state.putBoolean("viewMode", viewState.viewMode);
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
                docInfo.getDisplayName();
                DocumentInfo info = docInfo;

                // No MIME type is given, so format recognition depends on the path alone.
                openDocument(fileUri, null);
                onDocumentOpened();
            }
            catch (Throwable th)
            {
                ErrorReporter.reportError(activity, th);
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
            editor = new WorkbookLoader(fileStream, password, this, getTempFiles());
            editor.start();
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
            tempFiles = TempFileManager.getFactory(activity.getIntent().getStringExtra("com.dalnevia.office.TEMP_PATH"));
        return tempFiles;
    }
    
    @Override
    public final void openUri(Uri fileUri)
    {
        openDocument(fileUri, null);
    }
    
    /**
     * Dispatches on the recognised format; each branch records the importer file type in docInfo,
     * sets pendingRow and canUndo, and starts the matching loader or prompt.
     */
    @Override
    public final void openDocument(Uri fileUri, String mimeType)
    {
        try
        {
            FormatRecognizer.Format format = FormatRecognizer.recognize(mimeType, fileUri.getPath());
            
            switch (format)
            {
                case XLS:
                    docInfo._importerFileType = ".xls";
                    
                    loadFromUri(fileUri, (String) null);
                    break;
                    
                case PASSWORD_PROTECTED_XLS:
                    docInfo._importerFileType = ".xls";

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
                        String displayName = docInfo.getDisplayName();
                        String cutted = displayName;
                        // Falls back to the last URI segment when there is no display name, e.g.
                        // ".../docs/budget.xls" shows as "budget.xls".
                        if (displayName == null)
                            cutted = fileUri.getLastPathSegment();
                        ExcelEnterPasswordDialog.show(activity, new FileOpenCallback(fileUri), cutted);
                    }
                    break;
    
                case XLSX:
                    docInfo._importerFileType = ".xlsx";
                    
                    fileStream = null;
                    pendingRow = 1;
                    showLoading();
                    canUndo = true;
                    editor = new XlsxLoader(fileUri, this, getTempFiles());
                    editor.start();
                    break;
    
                case PASSWORD_PROTECTED_XLSX:
                {
                    docInfo._importerFileType = ".xlsx";
                    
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
                            editor = new PasswordXlsxLoader(decrypter, this, tempFiles, password);
                            editor.start();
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
                    
                                editor = new PasswordXlsxLoader(decrypter, this, tempFiles, password);
                                editor.start();
                            }
                            else
                            {
                                // Rewound again because the failed attempt may have read part of
                                // the header.
                                rfile.seek(0L);
                                ei = OOXMLEncryptionInfo.read(rfile);
                                if (ei.isSupported())
                                {
                                    String displayName = docInfo.getDisplayName();
                                    String cutted = displayName;
                                    if (displayName == null)
                                        cutted = fileUri.getLastPathSegment();
                                    // The open file and the parsed encryption info go to
                                    // XlsxOpenTask, which resumes the load once the user enters a
                                    // password.
                                    ExcelEnterPasswordDialog.show(activity, new XlsxOpenTask(rfile, ei, getTempFiles()), cutted);
                                }
                                else
                                {
                                    throw new UnsupportedCryptographyException();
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
                    StatManager.logEvent(StatArg.Category.ModuleType.PREM_FEATURE, (String) null, "OPEN_DOCS_FORMAT");
                    if (FeaturesCheck.run(activity, FeaturesCheck.OPEN_DOCS_FORMAT, true))
                    {
                        prepareOdfDocument();
                        docInfo._importerFileType = ".ods";
                        // ODS documents always open read-only and flagged as ODF.
                        docInfo._readOnly = true;
                        docInfo._isODF = true;
                        fileStream = null;
                        
                        pendingRow = 3;
                        showLoading();
                        canUndo = true;
                        
                        // A new registry is created for every ODS open and passed to the loader
                        // with a callback bound to this URI.
                        cryptoHelper = new OdfManifestFileRegistry();
                        editor = new OdsLoader(fileUri, this, getTempFiles(), cryptoHelper, null, new OdsOpenCallback(fileUri));
                        editor.start();
                    }
                    break;
                    
                // Any unrecognised format is handled as CSV; the URI is stored and
                // awaitingCsvSettings is set before posting ShareFileRunnable to the UI thread.
                default:
                    this.fileUri = fileUri;
                    
                    docInfo._importerFileType = ".csv";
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
            ErrorReporter.showError((Activity) activity, (Throwable) new FileNotFoundException(FileUtils.getFileName(fileUri.toString())), (File) null, (String) null);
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
            org.apache.poi.hssf.usermodel.ax workbook2 = new org.apache.poi.hssf.usermodel.ax(getTempFiles(), true);
            workbook2.b("Sheet 1");
            workbook2.b("Sheet 2");
            workbook2.b("Sheet 3");
            loaded(workbook2, true);
        }
        catch (Throwable e)
        {
            ErrorReporter.showError((Activity) activity, e, (File) null, (String) null);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        
        // View mode inflates the viewer menu only; edit mode inflates two menu resources in order,
        // so the items of both appear together.
        if (viewState.viewMode)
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
}
