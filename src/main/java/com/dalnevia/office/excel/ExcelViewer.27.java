/*
 * Hosts the spreadsheet viewer fragment and the small listener, runnable, timer-task and thread
 * classes it hands to widgets, dialogs, timers and worker threads. Each inner class captures at
 * most a few values, such as an index, a message or search options, and calls back into the
 * enclosing viewer. They therefore all share the viewer's workbook, table view, cell editor and
 * flags such as busy2, dirty and viewOnly. Work that starts on a Timer or worker thread reaches
 * the widgets through runOnUi, while ProgressTask holds the workbook's monitor for the whole of a
 * task. Typed text is routed into either the cell or a selected text box by EditTextWatcher, and
 * find and replace results come back through NavigateRangeRunnable and ReplaceAllRunnable.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Toast;

import com.fenlerel.customUi.BordersButton;
import com.dalnevia.libfilemng.fragment.dialog.DeleteConfirmationDialog;
import com.dalnevia.office.excel.commands.DeleteSheetCommand;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.Options;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.ui.ToolbarFragment;
import java.util.TimerTask;

/**
 * The fragment implements every listener and callback interface itself, so most widget and dialog
 * events land directly on this object; the nested classes below cover the cases where a separate
 * object has to carry its own state.
 */
public class ExcelViewer extends ToolbarFragment implements
		DialogInterface.OnDismissListener, View.OnClickListener,
		View.OnFocusChangeListener, Animation.AnimationListener,
		com.fenlerel.customUi.ColorPicker.OnColorSelectedListener,
		com.dalnevia.office.excel.Settings.Callback,
		com.dalnevia.office.excel.loader.AsyncLoader.LoadListener,
		com.dalnevia.office.excel.progress.ProgressController.ProgressHandle,
		com.dalnevia.office.excel.WorkbookEvents.Listener, TableView.EditListener,
		TableView.MessageListener, TableView.ViewCallbacks, InlineCellText.HeightChangeListener,
		InlineCellText.SelectionChangeListener, com.dalnevia.office.excel.ui.FormulaListener.Callback,
		com.dalnevia.office.excel.ui.SortListener.Callback,
		com.dalnevia.office.excel.ui.FilterListener.Callback,
		com.dalnevia.office.excel.ui.BorderCommitter,
		com.dalnevia.office.excel.ui.PopupMenuHelper.PopupCallback,
		com.dalnevia.office.excel.ui.ZoomListener.Callback, SheetTabListener.Callback,
		com.dalnevia.office.excel.ui.CellEditText.TextListener,
		com.dalnevia.office.excel.ui.CellEditText.FocusListener,
		com.dalnevia.office.excel.ui.ChartEditDialog.ChartApplyCallback,
		com.dalnevia.office.excel.ui.ChartEditDialog.ChartEditCallback,
		com.dalnevia.office.excel.ui.TextBoxListener.Callback,
		com.dalnevia.office.ui.ContentListener, com.dalnevia.office.ui.MenuListener,
		com.dalnevia.office.ui.ViewListener, com.dalnevia.office.ui.StateListener,
		com.dalnevia.office.ui.ValueListener.Callback, com.dalnevia.office.ui.ValueListener.Listener,
		com.dalnevia.office.ui.controls.host.Host.Listener, org.apache.poi.hssf.usermodel.ag.c {
	static final String[] STRINGS;
	boolean hasPendingChanges;
	com.dalnevia.office.excel.loader.AsyncLoader loader;
	// Besides holding the document, this object is the monitor ProgressTask synchronizes on, so a
	// task run through ProgressTask excludes any other code that locks the same workbook.
	public org.apache.poi.hssf.usermodel.ax workbook;
	private com.dalnevia.office.fonts.FontRegistry fontRegistry = null;
	String lastMessage = null;
	boolean isLoaded = false;
	public boolean closing = false;
	Object lock = new Object();
	private boolean isPaused = false;
	private int requestCount = 0;
	public ToolbarState toolbarState = new ToolbarState();
	// NavigateRangeRunnable sets this before restarting a search from the wrap point and never
	// clears it, so it allows at most one wrap-around per search as far as that runnable is
	// concerned.
	boolean busy2 = false;
	// Shared find state: NavigateRangeRunnable reads and rewrites its row, column and range fields
	// when a search wraps.
	Options findOptions = new Options("", "", false, false, true);
	// FontNameSelectedListener indexes this with the spinner position after header rows are
	// removed; null or a short array makes that listener skip the font change.
	public String[] fontNames = null;
	public com.dalnevia.office.excel.formattedText.TextFormatter textFormatter = null;
	public com.dalnevia.office.excel.tableView.CellSelection cellSelection = null;

	/*
	 * --------------------------------- Timer tasks
	 * -------------------------------------
	 */
	protected final class ReloadRunnable extends TimerTask
	{// ReloadRunnable
		// -----
		@Override
		public void run() {
			// Exceptions are swallowed because an uncaught exception in a TimerTask ends the
			// Timer's thread, which would cancel every task still scheduled on it.
			try {
				ExcelViewer.this.cancelTimerAndDismiss();
				ExcelViewer.this.refreshView();
			} catch (Throwable tr) {}
		}
	}// ReloadRunnable

	public final class AutoHideListener implements BooleanCallback
	{// AutoHideListener
		// -----
		@Override
		public void onAutoHideToggled(boolean doAutoHide) {
			try {
				// Nothing happens when there is no helper or when auto-hide is turned off in the
				// settings, so the toggle only starts or stops hiding while the feature is
				// enabled.
				if (ExcelViewer.this.autoHideHelper == null)
					return;

				if (ExcelViewer.this.getSettings().isAutoHideEnabled()) {
					if (doAutoHide)
						ExcelViewer.this.autoHideHelper.startAutoHide();
					else
						ExcelViewer.this.autoHideHelper.stopAutoHide();
				}
			} catch (Throwable tr) {}
		}//onAutoHideToggled()
	}//class AutoHideListener

	private final class HideTimerTask extends TimerTask {// HideTimerTask
		// -----
		public HideTimerTask() {
		}

		@Override
		public void run() {
			try {
				ExcelViewer.this.refreshFormulaView();
			} catch (Throwable tr) {
			}
		}
	}// HideTimerTask

	private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
		// -----
		private org.apache.poi.hssf.usermodel.h.g sheetModel = null;
		private org.apache.poi.hssf.b.b range = null;

		/**
		 * Captures the sheet model and range at the moment the confirmation dialog is built, so
		 * the data-validation dialog opened later works on that range even if the selection has
		 * moved since.
		 */
		public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g sheetModel,
				org.apache.poi.hssf.b.b range) {
			this.sheetModel = sheetModel;
			this.range = range;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The neutral button grows the selection to cover merged cells instead of opening the
			// dialog, and the positive button opens it for the captured range; any other button
			// does nothing.
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				ExcelViewer.this.expandSelectionToMerged();
			} else if (which == DialogInterface.BUTTON_POSITIVE) {
				org.apache.poi.hssf.usermodel.aq activeSheet = ExcelViewer.this.getActiveSheet2();
				DialogDataCallback callback = new DialogDataCallback((byte) 0);
				com.dalnevia.office.util.DialogUtils.show(
						new com.dalnevia.office.excel.ui.DataValidationDialog(ExcelViewer.this,
								activeSheet, this.range, this.sheetModel, callback));
			}
		}
	}// ConfirmClickListener2

	protected final class BorderColorListener implements
			com.fenlerel.customUi.ColorPicker.OnColorSelectedListener
	{// BorderColorListener
		// -----
		@Override
		public void onColorSelected(int color) {
			ExcelViewer viewer = ExcelViewer.this;
			try {
				BordersButton button = viewer.getBordersButton();
				if (button == null)
					return;

				// The new colour is stored on the button first, because updateBorders runs after
				// it and picks up the button's current state; postInvalidate then queues a redraw
				// rather than drawing at once.
				button.setBordersColor(color);
				viewer.updateBorders();
				button.postInvalidate();
			} catch (Throwable tr) {}
		}

		@Override
		public void onPickerDismissed() {
		}
	}// BorderColorListener

	protected final class ProgressTask implements Runnable {// ProgressTask
		// -----
		private ProgressDialog progressDialog = null;
		private ExcelTask task = null;

		protected ProgressTask(ProgressDialog progressDialog, ExcelTask task) {
			this.progressDialog = progressDialog;
			this.task = task;
		}

		/**
		 * Holds the workbook's monitor while the task runs. The table refresh is posted to the UI
		 * thread on both success and failure, and the dialog is dismissed in finally before any
		 * error reaches onFailure.
		 */
		@Override
		public void run() {
			// When task is null the method returns at once, before the dialog is touched.
			synchronized (ExcelViewer.this.workbook) {
				if (this.task == null)
					return;

				Throwable error = null;
				try {
					this.task.execute2();
					ExcelViewer.this.runOnUi(new TableRefreshRunnable());
				} catch (Throwable tr) {
					error = tr;
					ExcelViewer.this.runOnUi(new TableRefreshRunnable());
				} finally {
					this.progressDialog.dismiss();
				}

				if (error != null) {
					ExcelViewer.this.onFailure(error);
				}
			}
		}
	}// ProgressTask

	protected final class IndexRunnable implements Runnable
	{// IndexRunnable
		int sheetIndex = 0;

		// -----
		public IndexRunnable(int index) {
			this.sheetIndex = index;
		}

		@Override
		public void run() {
			ExcelViewer.this.selectSheet(this.sheetIndex);
		}
	}// class IndexRunnable

	protected final class TableRefreshRunnable implements
			Runnable {// TableRefreshRunnable
		// -----
		@Override
		public void run() {
			ExcelViewer.this.getTableView().refreshAll();
		}//run()
	}// TableRefreshRunnable

	protected final class FileOpenCallback implements
			com.dalnevia.office.FileNameDialog.FileNameListener {
		// -----
		private Uri filePath;

		/**
		 * Keeps the URI until the user has chosen a name; a load failure is passed to failed, and
		 * cancelling both cancels the opening and closes the activity.
		 */
		public FileOpenCallback(Uri filePath) {
			this.filePath = filePath;
		}

		@Override
		public void onFileNameChosen(String fileName) {
			try {
				ExcelViewer.this.loadFromUri(this.filePath, fileName);
			} catch (Throwable t) {
				ExcelViewer.this.failed(t);
			}
		}

		@Override
		public void onCancel2() {
			ExcelViewer.this.activity.cancelOpening();
			ExcelViewer.this.activity.finish();
		}//onCancel2()
	}//class FileOpenCallback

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
				if (adapter instanceof com.dalnevia.office.ui.HeaderAdapter) {
					// skip the adapter's leading items
					position -= ((com.dalnevia.office.ui.HeaderAdapter) adapter).getHeaderCount();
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
				viewer.toolbarState.reset();
				if (position < 0 || viewer.fontNames == null || position >= viewer.fontNames.length) {
					viewer.selectionFeedback();
					return;
				}

				int sheetIndex = viewer.getActiveSheetIndex();
				org.apache.poi.hssf.usermodel.bb protectedRange = null;
				if (viewer.workbook != null) {
					org.apache.poi.hssf.usermodel.aq sheet = viewer.workbook.f(sheetIndex);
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
				viewer.selectionFeedback();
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
				ExcelViewer.this.onFontSizeSelected((int) id);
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
								ExcelViewer.this.hideKeyboard2();
							} else {
								ExcelViewer.this.finishInlineEdit(true);
							}//if/else

						} catch (Throwable tr) {}
					}//run()
				});// post()
			} catch (Throwable tr) {}
		}//onInputFocus()
	}

	// Each callback only scrolls the table: a cut scrolls to the left edge, a copy to the top, and
	// a paste to the selection. A failure goes to onFailure instead of being swallowed.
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
			ExcelViewer.this.deleteChart(this.chartIndex);
		}

		@Override
		public void onCancelled() {
			// do nothing
		}
	}

	final class IndexChangeListener implements com.dalnevia.office.excel.ui.ChartActions.Callback
	{// IndexChangeListener
		// -----
		@Override
		public void onItemPicked(int index) {
			ExcelViewer.this.showChartAtIndex(index);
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
				org.apache.poi.hssf.usermodel.be protectedRange = ExcelViewer.this.workbook.M();
				if (protectedRange != null && protectedRange.n()) {
					ExcelViewer.this.showSheetVisibilityDialog();
					return;
				}

				// The deletion goes through a command object passed to workbook.a, then the layout
				// update is queued and an invalidate is posted to the UI thread. Any failure is
				// reported through ExceptionHandler with the activity.
				DeleteSheetCommand command = new DeleteSheetCommand();
				command.init(ExcelViewer.this, ExcelViewer.this.workbook,
						this.deleteIndex);
				ExcelViewer.this.workbook.a(command);
				ExcelViewer.this.postUpdateLayout();
				ExcelViewer.this.runOnUi(new InvalidateRunnable());
			} catch (Throwable tr) {
				com.dalnevia.office.exceptions.ExceptionHandler.report(ExcelViewer.this.activity, tr,
						null);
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
				org.apache.poi.hssf.usermodel.be protectedRange = ExcelViewer.this.workbook.M();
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
			ExcelViewer.this.setTitleOverride(this.title);
		}
	}// SetTitleRunnable

	final class SetProgressRunnable implements Runnable {// SetProgressRunnable
		/**
		 * The value is multiplied by 100 before it reaches updateProgress, so 5 becomes 500;
		 * nothing happens while progressView is null.
		 */
		int zoomPercent;

		// -----
		SetProgressRunnable(int zoomPercent) {
			this.zoomPercent = zoomPercent;
		}

		@Override
		public void run() {
			if (ExcelViewer.this.progressView != null)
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
			// Runs Settings.shareFile with the activity and this viewer for the captured URI; it
			// is a Runnable so the share can be started from the UI thread.
			Settings.shareFile(ExcelViewer.this.activity, ExcelViewer.this, this.fileUri);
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
		private org.apache.poi.hssf.usermodel.ax workbook;
		private TableView.TableViewState viewState;

		public ApplyViewStateRunnable(org.apache.poi.hssf.usermodel.ax workbook,
				TableView.TableViewState viewState) {
			this.workbook = workbook;
			this.viewState = viewState;
		}

		@Override
		public void run() {
			ExcelViewer.this.openWorkbook(this.workbook, this.viewState);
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
				ExcelViewer.this.postCommit();
			} else {
				ExcelViewer.this.postRollback();
			}
		}
	}

	// Runs replaceAll with the given options on its own thread; ReplaceAllRunnable is what later
	// reports the result on the UI thread.
	private final class RangeLoadThread extends Thread
	{// RangeLoadThread
		private Options rangeModel = null;

		// -----
		public RangeLoadThread(Options rangeModel) {
			this.rangeModel = rangeModel;
		}

		@Override
		public void run() {
			ExcelViewer.this.replaceAll(this.rangeModel);
		}
	}// class RangeLoadThread

	private final class ReplaceAllRunnable implements Runnable {// ReplaceAllRunnable
		private Options replaceOptions = null;

		private boolean showResultMessage = false;

		// -----
		public ReplaceAllRunnable(Options replaceOptions, boolean showResultMessage) {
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
				if (!ExcelViewer.this.getTableView().isReplaceFinished())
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
		private Options findOptions = null;
		private boolean isForward = true;

		// -----
		public NavigateRangeRunnable(Options findOptions, boolean isForward) {
			this.findOptions = findOptions;
			this.isForward = isForward;
		}

		@Override
		public void run() {
			if (this.isForward) {
				// forward search
				ExcelViewer.this.hideSearchProgress();

				TableView tvv = ExcelViewer.this.getTableView();
				// Scope 0 with the table no longer searching means the search has ended, so
				// nothing is shown; scope 1 selects the cell held in row and column.
				if (this.findOptions.scope == 0 && !tvv.isSearching())
					return;

				if (this.findOptions.scope == 1) {
					tvv.selectCell2(this.findOptions.row, this.findOptions.column);
					return;
				}

				// move the beginning of search
				boolean changed = false;
				// rangeFirstRow of -1 means no range is set, so the search wraps to cell (0,0).
				// Otherwise it wraps to the range's first cell; for example, a search ending at
				// (12,3) with no range moves to (0,0).
				if (this.findOptions.rangeFirstRow != -1) {
					if (this.findOptions.row != this.findOptions.rangeFirstRow
							|| this.findOptions.column != this.findOptions.rangeFirstColumn) {
						this.findOptions.row = this.findOptions.rangeFirstRow;
						this.findOptions.column = this.findOptions.rangeFirstColumn;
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

				if (this.findOptions.scope == 1)
					tvv.selectCell2(this.findOptions.row, this.findOptions.column);
				else
					ExcelViewer.this.showSearchNotFound();

			} else {
				// backward search
				ExcelViewer.this.hideSearchProgress();

				TableView tvv = ExcelViewer.this.getTableView();
				if (this.findOptions.scope == 0 && !tvv.isSearching())
					return;

				if (this.findOptions.scope == 1) {
					tvv.selectCell2(this.findOptions.row, this.findOptions.column);
					return;
				}

				// move the beginning of search
				boolean changed = false;
				// Backward search wraps to the range's last cell when a range is set. Otherwise it
				// wraps to the active sheet's g row and n() column, taken as the end point of the
				// sheet.
				if (this.findOptions.rangeFirstRow != -1) {
					if (this.findOptions.row != this.findOptions.rangeLastRow
							|| this.findOptions.column != this.findOptions.rangeLastColumn) {
						this.findOptions.row = this.findOptions.rangeLastRow;
						this.findOptions.column = this.findOptions.rangeLastColumn;
						changed = true;
					}
				} else {
					// start over from the end of the sheet
					org.apache.poi.hssf.usermodel.aq sheet = ExcelViewer.this.getTableView().getActiveSheet();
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

				if (this.findOptions.scope == 1)
					tvv.selectCell2(this.findOptions.row, this.findOptions.column);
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
				// Timer tasks run on the Timer's thread, so this one only posts NewSheetRunnable
				// to the UI thread; a failure is swallowed to keep the Timer alive.
				ExcelViewer.this.runOnUi(new NewSheetRunnable());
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
			ExcelViewer.this.runOnUi(new SearchRunnable((byte) 0));
		}
	}// DefaultTimerTask
}// class ExcelViewer
