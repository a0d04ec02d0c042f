/*
 * Hosts a spreadsheet screen as a toolbar fragment: it starts workbook loading, routes edits
 * between the cell edit text and the table view, and drives find/replace, document properties,
 * save prompts and export. An edit is committed through commitEditor, which writes the cell only
 * after checking the typed text against lastOpenedName; restoreEditor and applyEditorText reset
 * the editor instead. Dialogs are built by numeric id in onCreateDialog, refreshed in
 * onPrepareDialog, and their results are read back in onDismiss. Replace-all runs on its own
 * thread behind a progress dialog, and exportToFile holds lock and wakes its waiters when the
 * write ends.
 */
package com.dalnevia.office.excel;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlerel.android.AppContext;
import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.util.FileUtils;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.android.ui.dialogs.SaveChangesDialog;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.office.OfficeFeatures;
import com.dalnevia.office.PasswordPrompt;
import com.dalnevia.office.excel.cells.CellAddress;
import com.dalnevia.office.excel.clipboard.ClipboardData;
import com.dalnevia.office.excel.csv.CsvWorkbookLoader;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.save.ProgressTracker;
import com.dalnevia.office.excel.save.csv.CsvExporter;
import com.dalnevia.office.excel.save.writer.ClipboardWriter;
import com.dalnevia.office.excel.save.xlsx.EncryptedXlsxExporter;
import com.dalnevia.office.excel.save.xlsx.XlsxExporter;
import com.dalnevia.office.excel.tableView.SearchParams;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.BorderCommitter;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.FormatCellsDialog;
import com.dalnevia.office.excel.ui.GoToDialog;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.ItemPickerPopup;
import com.dalnevia.office.excel.ui.NameDialog;
import com.dalnevia.office.excel.ui.PopupBarController;
import com.dalnevia.office.excel.ui.PropertiesDialog;
import com.dalnevia.office.excel.ui.ReplaceDialog;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.excel.ui.SortDialog;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.ui.ActionModeListener;
import com.dalnevia.office.ui.FileActionHandler;
import com.dalnevia.office.ui.KeyEventHandler;
import com.dalnevia.office.ui.TabsBar;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.ZoomHandler;
import com.dalnevia.office.ui.controls.popup.PopupHelper;
import com.dalnevia.office.util.DialogUtils;

import org.apache.poi.hssf.usermodel.aq;
import org.apache.poi.hssf.usermodel.bb;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

/**
 * Collects callbacks from the loader, the table view, the edit texts, the dialogs and the toolbar,
 * so one instance shares the workbook, edit state and dialog state across all of them.
 */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnFocusChangeListener,
	Animation.AnimationListener,
	ColorPicker.OnColorPickedListener,
	ExcelSettings.ChangeListener, 
	WorkbookLoader.LoadListener, 
	ProgressTracker.ProgressHandle,
	ActionHandler.Callback,
	TableView.EditListener, TableView.MessageListener, TableView.ViewCallbacks,
	InlineCellText.HeightChangeListener,
	InlineCellText.SelectionChangeListener,
	SortDialog.Listener,
	ReplaceDialog.Listener,
	NameDialog.Listener,
	BorderCommitter,
	PopupBarController.PopupCallback,
	FormatCellsDialog.Listener,
	SheetTabListener.Callback,
	CellEditText.TextListener,
	CellEditText.SelectionListener,
	ChartEditDialog.ChartApplyCallback,
	ChartEditDialog.ChartEditCallback,
	GoToDialog.Listener,
	FileActionHandler,
	KeyEventHandler,
	ActionModeListener,
	ZoomHandler,
	TabsBar.Listener,
	TabsBar.SelectionListener,
	PopupHelper.Listener, org.apache.poi.hssf.usermodel.ag.c {

	/**
	 * Loader that feeds this fragment through its LoadListener callbacks; onDismissCSVSettings
	 * replaces it with a CSV loader.
	 */
	WorkbookLoader editor;
	private RetryScheduler fontManager = null;

	boolean modified = false;
	/**
	 * Gate for onDismissCSVSettings: CSV loading starts only while this is true, and is cleared
	 * once a loader starts.
	 */
	boolean awaitingCsvSettings = false;
	public boolean readOnly = false;
	/**
	 * Monitor held for the whole of exportToFile; notifyAll on it at the end wakes any thread that
	 * waits for an export to finish.
	 */
	Object lock = new Object();
	private boolean busy = false;

	private int pendingIndex = 0;
	String pendingText = null;
	/**
	 * Layout root searched for R.id.excel_view whenever the table view is needed; hasCell and
	 * commitEditor return early when it has no such child.
	 */
	private View rootView = null;

	public TextBoxFormatter formattedText = null;
	public TableViewState tableHelper = null;
	/**
	 * Timer task that cancels the hide timer, then refreshes the view. It swallows every
	 * throwable, because an exception escaping a TimerTask would end the timer's thread.
	 */
	protected final class RefreshTask extends TimerTask {
		@Override
		public final void run() {
			try {
				cancelHideTimer();
				refreshView();
			} catch (Throwable th) {
				return;
			}
			
		}
	};

	/**
	 * Applies a picked color to the borders button and commits the borders at once; when there is
	 * no borders button it does nothing.
	 */
	protected final class BorderColorListener implements ColorPicker.OnColorPickedListener {
		@Override
		public final void onColorPicked(int color) {
			ExcelViewer viewer = ExcelViewer.this;
			try {
				BordersButton button = viewer.getBordersButton();
				if (button == null) {
					return;
				}
				button.setBordersColor(color);
				viewer.applyBorders();
				// postInvalidate asks for a redraw without requiring the UI thread.
				button.postInvalidate();
			} catch (Throwable th) {
			}
		}

		@Override
		public final void onColorPickerClosed() {
		}
	}

	// Runs a background task while the progress dialog is shown, then refreshes the table
	protected final class ProgressTaskRunner implements Runnable {
		/**
		 * Dismissed in the finally block, so it closes whether or not the task throws.
		 */
		private ProgressDialog progressDialog;
		private BackgroundTask task;

		protected ProgressTaskRunner(ProgressDialog progressDialog, BackgroundTask task) {
			this.progressDialog = progressDialog;
			this.task = task;
		}

		@Override
		public final void run() {
			// Holds the workbook monitor while the task runs, so other code that locks on the
			// workbook waits for the task to finish.
			synchronized (workbook) {
				if (task != null) {
					Throwable error = null;
					try {
						task.execute();
						// A table refresh is posted to the UI thread on both success and failure,
						// so partial changes are redrawn either way.
						runOnUi(new RefreshTableRunnable());
					} catch (Throwable th) {
						error = th;
						runOnUi(new RefreshTableRunnable());
					} finally {
						progressDialog.dismiss();
					}
					if (error != null) {
						// Reported only after the dialog is dismissed and the refresh is posted.
						reportError(error);
					}
				}
			}
		}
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
			getTableView().refreshContent();
		}
	}

	protected final class PasswordCallback implements PasswordPrompt.Listener {
		private Uri uri;

		public PasswordCallback(Uri uri) {
			this.uri = uri;
		}

		@Override
		public final void onCancel() {
			// Cancelling the password prompt abandons the open and closes the activity.
			activity.cancelOpen();
			activity.finish();
		}

		@Override
		public final void onPassword(String password) {
			try {
				openWithPassword(uri, password);
			} catch (Throwable th) {
				// Any failure while opening with the password goes to the load-failure path
				// instead of propagating.
				failed(th);
			}
		}
	}
	
	@Override
	public final boolean hasCell(CellAddress cellAddr) {
		// Returns false when the table view is not in the layout.
		TableView tableView = (TableView)rootView.findViewById(R.id.excel_view);
		return tableView != null ? tableView.containsCell(cellAddr.row, cellAddr.column) : false;
	}

	@Override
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
		editor = new CsvWorkbookLoader(uri, this, activity, getTempFiles());
		editor.start();
	}
	
	@Override
	public final void onCommitRequested(boolean doClose) {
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
				String text = tableView.getActiveCellText(false);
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
			setEditorText(tableView.getActiveCellText(true));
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
	
	public final void exportToFile(File file, String ext, String password) {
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
	    				File tmpFile = f.getFile("stream.dat");
	    				if (!tmpFile.exists()) {
	    					if (openedDocument != null && openedDocument._original.uri != null &&
	    						"account".equals(
	    							FileEntryFactory.getScheme(openedDocument._original.uri))) {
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
	public final Dialog onCreateDialog(int id) {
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
						saveAsFromDialog();
					}
			});
			if (OfficeFeatures.isLimited()) {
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
							continueSaveAs(pendingPath);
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
		return dlg != null ? dlg : super.onCreateDialog(id);
	}
	
	@Override
	public final void onPrepareDialog(int id, Dialog dlg) {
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
			// SearchParams reads three bits of flags: bit 1 and bit 2 must be set to give true,
			// while the last argument is true only when bit 4 is clear.
			SearchParams range = 
				new SearchParams(opts.getFindField().getText(), 
					opts.getReplaceField().getText(), 
					(flags & 1) == 1,
					(flags & 2) == 2,
					(flags & 4) == 0);
			TableView tableView = getTableView();					 			 
			assert(!opts.isShowing());
			// Mode 0 is find-next and mode 1 is replace-all.
			switch (opts.mode) {
			case 0 : 
				// The parameters are kept in defaultStyle so that later searchNext calls continue
				// the same search.
				defaultStyle = range; 
				fullLayout = true;
				if (VersionCompatibilityUtils.get().supportsActionMode()) {
					if (!VersionCompatibilityUtils.useAppCompat()) {
						actionMode = VersionCompatibilityUtils.get().startActionMode(activity, this);
					} else {
						actionMode = 
							VersionCompatibilityUtils.get()
							.startSupportActionMode((AppCompatActivity) activity, (ActionModeListener) this);
					}
				}
				busy2 = false;
				// When a text box is being edited, the search runs inside the text box and the
				// sheet is not searched.
				if (tableView.isTextBoxEditing()) {
					TextBoxEditText textEdit = getTextBox();
					if (textEdit != null) {
						if (!textEdit.findNext(defaultStyle, fullLayout)) {
							showSearchNotFound();
						}
						break;
					}
				}
				{
					Selection sel = tableView.getSelection();
					TableView.ScrollFlags flags1 = tableView.getScrollFlags();
					// A multi-cell selection limits the search to its rectangle only when the
					// scroll flags ask for selection-only. The search always starts at the
					// selection's top-left cell.
					if (!sel.isSingleCell() && flags1.selectionOnly) {
						defaultStyle.rangeTop = sel.top;
						defaultStyle.rangeBottom = sel.bottom;
						defaultStyle.rangeLeft = sel.left;
						defaultStyle.rangeRight = sel.right;
					}
					defaultStyle.startRow = sel.top;
					defaultStyle.startColumn = sel.left;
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
					bb ranges = null;
					int sheetIndex = getActiveSheetIndex();
					if (workbook != null) {
						aq sheet2 = workbook.f(sheetIndex);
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
					org.apache.poi.hssf.usermodel.ax book = this.workbook;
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
				} catch (IOException ex) {
					ErrorReporter.report(activity, ex, null);
				}
				
				// These run even when book.e() threw, because the IOException is caught above.
				onDocumentModified();
				postUpdateLayout();
			}
		}	
	}
	
	/**
	 * Clears earlier replace state and replaces any open progress dialog with a cancelable
	 * spinner. The work then runs on a RangeLoadThread, off the UI thread.
	 */
	public final void replaceAll(SearchParams range) {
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
	
	@Override
	protected final void releaseDocument() {
		// Detaches and releases the workbook, swallowing any failure. The superclass release
		// always runs afterwards.
		if (workbook != null) {
			try {
				workbook.D = null;
				workbook.a(1);
				workbook = null;
			} catch (Throwable th) {
			}
		}
		super.releaseDocument();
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
		ClipboardData clipboard = null;
		try {
			try {
				clipboard = new ClipboardData(activity);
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
			aq sheet2 = null;
			bb ranges = null;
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
			aq sheet2 = null;
			bb ranges = null;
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

	private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {		
		private org.apache.poi.hssf.usermodel.h.g sheetModel;
		private org.apache.poi.hssf.b.b range;		
		public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g sheetModel, org.apache.poi.hssf.b.b range1) {
			this.sheetModel = sheetModel;
			this.range = range1;
		}		
		@Override
		public final void onClick(DialogInterface dialog, int whichButton) {
			// The neutral button expands the selection to merged cells, and the positive button
			// opens data validation for the captured range. The negative button does nothing.
			if (whichButton == DialogInterface.BUTTON_NEUTRAL) {	
				expandSelectionToMerged();
			} else if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				aq sheet2 = getActiveSheet2();
				DataValidationListener listener = new DataValidationListener();
				DialogUtils.show(
						new DataValidationDialog(ExcelViewer.this, sheet2, range, sheetModel, listener));
			}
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
	 * Runs loadRange with the given parameters off the UI thread; replaceAll starts it after
	 * showing its progress dialog.
	 */
	private final class RangeLoadThread extends Thread {
		private SearchParams rangeModel = null;
		public RangeLoadThread(SearchParams rangeModel) {
			super();
			this.rangeModel = rangeModel;
		}
		@Override
		public final void run() {
			loadRange(rangeModel);
		}
	}
}
