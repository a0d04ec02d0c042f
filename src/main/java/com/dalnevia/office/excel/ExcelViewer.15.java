/*
 * Connects the spreadsheet screen's commands to the table view and the workbook: sorting,
 * filtering, cell editing, sheet tabs, saving, exporting and reloading. Most actions start on the
 * UI thread and check the active sheet and selection. Workbook-changing work is wrapped in an
 * ExcelTask and passed to runWithProgress. The task then runs on a worker thread inside
 * ProgressTask while that thread holds the workbook monitor, so such tasks run one at a time.
 * Results return to the UI thread through runOnUi or the shared handler, where the table is
 * refreshed and errors are reported.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import com.fenlerel.android.AppContext;
import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.fenlerel.registration2.FeaturesCheck;
import com.fenlerel.threads.WorkerThread;
import com.dalnevia.android.ui.dialogs.BusyDialog;
import com.dalnevia.office.FileNamePrompt;
import com.dalnevia.office.excel.commands.SetColumnFilterCommand;
import com.dalnevia.office.excel.commands.SetFilterCommand;
import com.dalnevia.office.excel.commands.Sort2Command;
import com.dalnevia.office.excel.export.CsvSettingsDialog;
import com.dalnevia.office.excel.export.SheetExporter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.sort.SortHelper;
import com.dalnevia.office.excel.tableView.ModeSelector;
import com.dalnevia.office.excel.tableView.RangeModel;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.ui.BorderCommitter;
import com.dalnevia.office.excel.ui.CellEditDialog;
import com.dalnevia.office.excel.ui.CellFormatDialog;
import com.dalnevia.office.excel.ui.CellPopup;
import com.dalnevia.office.excel.ui.ChartEditor;
import com.dalnevia.office.excel.ui.FunctionPicker;
import com.dalnevia.office.excel.ui.GoToDialog;
import com.dalnevia.office.excel.ui.HyperlinkDialog;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.InputBarDialog;
import com.dalnevia.office.excel.ui.MergeCellsDialog;
import com.dalnevia.office.excel.ui.SheetPicker;
import com.dalnevia.office.excel.ui.SheetTab;
import com.dalnevia.office.excel.ui.SortDialog;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.googleAnaliticsTracker.StatArg;
import com.dalnevia.office.googleAnaliticsTracker.StatManager;
import com.dalnevia.office.input.InputText;
import com.dalnevia.office.ui.DocumentHost;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.PrintHost;
import com.dalnevia.office.ui.SaveHost;
import com.dalnevia.office.ui.SearchBar;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.ToolbarHost;
import com.dalnevia.office.ui.common.actions.ActionBarHelper;
import com.dalnevia.office.util.DialogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.SortState;

/**
 * Implements the many listener and host interfaces so that dialogs, pickers, the table view and
 * the toolbar can all call back into this one object.
 */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener,
		View.OnClickListener, View.OnFocusChangeListener, Animation.AnimationListener,
		ColorPicker.OnColorPickedListener, EditorCallbacks.Listener, WorkbookLoader.LoadListener,
		CsvSettingsDialog.Listener, ExcelOptions.Listener, TableView.EditListener, TableView.MessageListener,
		TableView.ViewCallbacks, InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener,
		CellEditDialog.Listener, GoToDialog.Listener, HyperlinkDialog.Listener, BorderCommitter,
		CellPopup.PopupCallback, SortDialog.Listener, CellFormatDialog.Listener, FunctionPicker.PickListener,
		FunctionPicker.CancelListener, ChartEditor.ChartApplyCallback, ChartEditor.ChartEditCallback,
		InputBarDialog.Listener, DocumentHost, SaveHost, ToolbarHost, PrintHost, SearchBar.Listener,
		SearchBar.CloseListener, ActionBarHelper.Listener, org.apache.poi.hssf.usermodel.ag.c {

	boolean fullLayout;
	WorkbookLoader editor;
	private RetryScheduler fontManager = null;

	/** Work run on a background thread while a progress dialog is shown. */
	public interface ExcelTask {
		/**
		 * Called on a worker thread by ProgressTask while the workbook monitor is held. Any
		 * throwable is caught there and reported only after the progress dialog has been
		 * dismissed.
		 */
		void execute2() throws IOException;
	}
	String pendingText = null;
    boolean modified = false;
	public boolean readOnly = false;
	/**
	 * Monitor held by exportFile for the whole export, so a second export call waits until the
	 * first one returns.
	 */
	Object lock = new Object();
	private boolean busy = false;

	private int pendingIndex = 0;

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
		new WorkerThread(new ProgressTask(progress, task)).start();
	}

	/**
	 * Passes a sheet index picked in the SheetPicker straight to goToSheet.
	 */
	final class IndexChangeListener implements SheetPicker.Listener {
		@Override
		public final void onItemPicked(int i) {
			goToSheet(i);
		}
	}

	/**
	 * Runs when the user makes a mode choice. A zoom choice releases the action bar and redraws
	 * the table; the other choice starts a PDF export. Every throwable is swallowed, so a failure
	 * here leaves the screen unchanged.
	 */
	private final class ModeChangeListener implements ModeSelector.Listener {
		@Override
		public final void onChoice(boolean zoom) {
			try {
				TableView tableView = getTableView();
				// The pending flag is cleared even when tableState is null and the choice is then
				// dropped.
				if (tableView != null)
					tableView.modeChoicePending = false;
				if (tableState == null)
					return;
				if (zoom) {
					releaseActionBar();
					if (tableView != null)
						tableView.postInvalidate();
				} else {
					exportPdf();
				}
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Holds a sheet index so that selectSheet can be called later, for example after being posted
	 * to another thread.
	 */
	protected final class IndexRunnable implements Runnable {
		int index = 0;

		public IndexRunnable(int i) {
			index = i;
		}

		@Override
		public final void run() {
			selectSheet(index);
		}
	}

	/**
	 * Handles the file-name prompt for a URI being opened. Cancelling abandons the open and closes
	 * the activity, and any failure while opening goes to failed().
	 */
	protected final class FileOpenCallback implements FileNamePrompt.Listener {

		private Uri uri;

		public FileOpenCallback(Uri uri) {
			this.uri = uri;
		}

		@Override
		public final void onCancel2() {
			activity.cancelFileOpen();
			activity.finish();
		}

		@Override
		public final void onFileNameChosen(String fileName) {
			try {
				openWithFileName(uri, fileName);
			} catch (Throwable e) {
				failed(e);
			}
		}

	}

	/**
	 * Runnable given to the WorkerThread by runWithProgress, pairing one progress dialog with one
	 * task.
	 */
	protected final class ProgressTask implements Runnable {

		private ProgressDialog dlg;
		private ExcelTask task;

		protected ProgressTask(ProgressDialog dialog, ExcelTask task) {
			this.dlg = dialog;
			this.task = task;
		}

		@Override
		public final void run() {
			// Holding the workbook monitor makes each task wait for any other task, or other code
			// locked on the same workbook, to finish.
			synchronized (workbook) {
				if (task == null)
					return;
				Throwable error = null;
				try {
					// the table is refreshed whether or not the task failed
					try {
						task.execute2();
						// The refresh is posted to the UI thread, because the table view must not
						// be touched from this worker thread.
						runOnUi(new TableRefreshRunnable());
					} catch (Throwable e) {
						error = e;
						runOnUi(new TableRefreshRunnable());
					}
				} finally {
					// Placed in finally so that the dialog is dismissed even when posting the
					// refresh throws.
					dlg.dismiss();
				}
				// The error is reported only after the dialog has gone, and while the workbook
				// monitor is still held.
				if (error != null)
					reportError(error);
			}
		}

	}

	/**
	 * Redraws the whole table. It is posted after every background task, whether that task
	 * succeeded or failed.
	 */
	protected final class TableRefreshRunnable implements Runnable {

		@Override
		public final void run() {
			getTableView().refreshAll();
		}

	}

	/**
	 * Handles the prompt about merged cells: the neutral button expands the selection to the
	 * merged cells, and the positive button opens MergeCellsDialog with the stored range and sheet
	 * model. Any other button does nothing.
	 */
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
				case DialogInterface.BUTTON_NEUTRAL:
					expandSelectionToMerged();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet2();
					MergeListener listener = new MergeListener();
					MergeCellsDialog mgc = new MergeCellsDialog(ExcelViewer.this, sheet, range, sheetModel, listener);
					DialogUtils.show(mgc);
					break;
			}
		}

	}

	/**
	 * Applies a colour picked for cell borders to the borders button and updates the borders.
	 * Nothing happens when the button is absent.
	 */
	protected final class BorderColorListener implements ColorPicker.OnColorPickedListener {
		@Override
		public final void onColorPicked(int color) {
			ExcelViewer viewer = ExcelViewer.this;
			try {
				BordersButton button = viewer.getBordersButton();
				if (button == null)
					return;
				button.setBordersColor(color);
				viewer.updateBorders();
				// Uses postInvalidate, so the redraw is scheduled on the UI thread whichever
				// thread calls this.
				button.postInvalidate();
			} catch (Throwable ignored) {
			}
		}

		@Override
		public final void onPickerClosed() {
			// nothing to do when the picker closes
		}
	}

	/**
	 * Runs loadRangeModel for one RangeModel on its own thread, keeping that load off the UI
	 * thread.
	 */
	private final class RangeLoadThread extends Thread {
		private RangeModel rangeModel = null;

		public RangeLoadThread(RangeModel rangeModel) {
			this.rangeModel = rangeModel;
		}

		@Override
		public final void run() {
			loadRangeModel(rangeModel);
		}
	}

	public com.dalnevia.office.excel.formattedText.TextBoxFormatter formattedText = null;

	/** Timer **/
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

	public boolean embeddedMode = false;

	public com.dalnevia.office.excel.tableView.TableViewState tableHelper = null;
	public FileOpenActivity activity = null;

	/**
	 * Checks and adjusts the selection, then opens SortDialog with options taken from the sheet's
	 * stored sort state or from its filter. It is synchronized on this viewer, so two calls cannot
	 * adjust the same selection at once.
	 */
	private synchronized void applySort() {
		TableView tableView = getTableView();
		if (tableView == null)
			return;
		org.apache.poi.hssf.usermodel.aq originActiveSheet = tableView.getActiveSheet();
		if (originActiveSheet == null)
			return;
		Selection selection = tableView.getSelection();
		if (selection == null)
			return;
		org.apache.poi.hssf.usermodel.bb pr = originActiveSheet.B();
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
		// skipped when h() reports it as empty.
		org.apache.poi.hssf.usermodel.at auto_filter = findFilterInfo(originActiveSheet);
		int filterSelectedColumn = -1;
		if (auto_filter != null) {
			filterSelectedColumn = auto_filter.d();
			org.apache.poi.hssf.b.b filterRange = new org.apache.poi.hssf.b.b(auto_filter.a);
			if (auto_filter.f_3)
                filterRange.a++;
			if (auto_filter.g_3)
                filterRange.c--;
			if (!filterRange.h())
				tableView.selectRange(filterRange.a,
						filterRange.b, filterRange.c, filterRange.d,
                        selection.selRow, selection.selCol);
		}
		// Expands the selection to fully cover any merged cells it touches, then pushes the result
		// back to the view.
		if (selection.touchesMergedCells()) {
			selection.expandToMergedCells(originActiveSheet, false);
            tableView.selectRange(selection.top, selection.left, selection.bottom, selection.right, selection.selRow,
                    selection.selCol);
		}
		// Whole-row selections are widened across all columns, capped at index 255. Whole-column
		// selections cover rows 0 to g. Either case, or an earlier correction, is then written
		// back to the view.
		if (selection.isWholeRows() || selection.isWholeColumns() || corrected) {
			if (selection.isWholeRows()) {
                selection.left = 0;
                selection.right = maximumSheetCol;
                if (selection.right > 255)
                    selection.right = 255;
			}
			if (selection.isWholeColumns()) {
                selection.top = 0;
                selection.bottom = originActiveSheet.g;
			}
            tableView.selectRange(selection.top, selection.left, selection.bottom, selection.right, selection.selRow,
                    selection.selCol);
		}
        org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(selection.top, selection.bottom, selection.left,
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
					org.apache.poi.hssf.b.b ref = sortState.c;
					if (ref != null) {
						if (range.d(ref)) {
							options.copyFrom(sortState);
						} else if (!sortState.b) {
                            org.apache.poi.hssf.b.d colRange = new org.apache.poi.hssf.b.b(range);
                            colRange.a = range.a + 1;
							// the stored sort range may exclude a header row
							if (ref.d(colRange)) {
                                options.copyFrom(sortState);
								rangeAugmented = true;
							}
						} else {
                            org.apache.poi.hssf.b.d rowRange = new org.apache.poi.hssf.b.b(range);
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

	@Override
	public final void sortRange(SortHelper.SortOptions options, final org.apache.poi.hssf.b.b range, int column) {
		TableView tableView = getTableView();
		if (tableView == null)
			return;
		final org.apache.poi.hssf.usermodel.aq sheet = tableView.getActiveSheet();
		if (sheet == null)
			return;
		final Sort2Command command = new Sort2Command(options, column);
		ExcelTask task = new ExcelTask() {
			@Override
			public void execute2() throws IOException {
				getTableView().runSort(command, workbook, sheet, range);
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
		org.apache.poi.hssf.usermodel.aq originActiveSheet = tableView.getActiveSheet();
		if (originActiveSheet == null)
			return;
		org.apache.poi.hssf.usermodel.bb pr = originActiveSheet.B();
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
			if (bottom < 0 || selection.isWholeColumns())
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
		final org.apache.poi.hssf.usermodel.aq sheet = originActiveSheet;

		ExcelTask task = new ExcelTask() {
			@Override
			public void execute2() throws IOException {
				getTableView().runFilter(filterCommand, workbook,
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
			final ArrayList<org.apache.poi.hssf.usermodel.ad.d> list) {
		TableView tableView = getTableView();
		if (tableView == null)
			return;
		final org.apache.poi.hssf.usermodel.aq originActiveSheet = tableView.getActiveSheet();
		if (originActiveSheet == null)
			return;
		org.apache.poi.hssf.usermodel.bb pr = originActiveSheet.B();
		if (pr != null && !pr.a) {
			showSheetOptionsFor(originActiveSheet);
			return;
		}
		final SetColumnFilterCommand command = new SetColumnFilterCommand();
		ExcelTask task = new ExcelTask() {
			@Override
			public void execute2() throws IOException {
				getTableView().runColumnFilter(command,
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

	@Override
	public void onCancelCSVSettings() {
		activity.cancelFileOpen();
		activity.finish();
	}

	@Override
	public final void setCellTextValue(String key, String text, org.apache.poi.hssf.usermodel.m cell) {
		try {
			TableView tableView = getTableView();
			if (tableView == null)
				return;
			tableView.setCellText(key, text);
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
			org.apache.poi.hssf.usermodel.m firstCell = tableView.getActiveCell();
			Selection selection = tableView.getSelection();
			if (selection == null)
				return;
			org.apache.poi.hssf.usermodel.aq originActiveSheet = getActiveSheet2();
			org.apache.poi.hssf.usermodel.bb pr = originActiveSheet != null ? originActiveSheet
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
			org.apache.poi.hssf.usermodel.m firstCell = tableView.getActiveCell();
			Selection selection = tableView.getSelection();
			if (selection == null)
				return;
			int left, top;
			org.apache.poi.hssf.usermodel.bb pr;
			top = selection.top;
			left = selection.left;
			org.apache.poi.hssf.usermodel.aq sheet;
			int currentSheet = getActiveSheetIndex();
			if (workbook == null || (sheet = workbook.f(currentSheet)) == null) {
                pr = null;
			} else {
                pr = sheet.B();
			}
			if (pr != null && pr.E()) {
				showSheetMenu(currentSheet);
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
			getTableView().goToCell(row, col);
		} catch (Throwable e) {
			ErrorReporter.report(activity, e, null);
		}
	}

	@Override
	public final void setRangeValue(String key, int r1, int c1, String text) {
		TableView tableView = getTableView();
		if (tableView == null)
			return;
		tableView.setRangeText(key, r1, c1, text);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			// On one manufacturer's devices, the view regains focus when a hardware keyboard is
			// reported as shown and the stored keyboard state differs. The new state is then
			// stored for the next change.
			if ("Sony Ericsson".equals(DeviceInfo.manufacturer)) {
				if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
					if (this.pendingSheetIndex != newConfig.hardKeyboardHidden) {
						getContentView().requestFocus();
					}
				}
				this.pendingSheetIndex = newConfig.hardKeyboardHidden;
			}
			TableView tableView = getTableView();
			if (tableView != null) {
				tableView.refreshLayout();
				if (tableView.hasFocus())
					onTableFocused();
			}
			// The open cell popup is closed and its listener detached, so no callback reaches this
			// viewer after the layout has changed.
			if (cellMenu != null) {
				cellMenu.dismiss(true);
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
		selectSheetTab(getActiveSheetIndex());
		// The scroll offset saved at the start is restored after selectSheetTab, which may
		// otherwise have scrolled the tabs.
		sheetTab.scrollTo(offset, 0);
		if (secondaryLayout != null)
			secondaryLayout.setVisibility(View.VISIBLE);

	}

	@Override
	protected final void chooseSaveType(String path) {
		if (".csv".equalsIgnoreCase(path)
				&& !FeaturesCheck.run(activity, FeaturesCheck.SAVE_AS_CSV, false)) {
			onFinishSaving();
			StatManager.trackEvent(StatArg.Category.ModuleType.PREM_FEATURE,
					"confirm_save_as_type", "SAVE_AS_CSV");
		} else {
            if (saveOptions._extension != null && !path.equalsIgnoreCase(saveOptions._extension)) {
				pendingPath = path;
				activity.showDialog(2);
            } else {
				saveToFile(path);
			}
		}
	}

	@Override
	protected final void openUri(Uri uri, boolean adding) {
		if (uri.getLastPathSegment().toLowerCase().endsWith(".csv"))
			openWithEncoding(uri, "UTF-8");
		else
			openWithEncoding(uri, "UTF-8");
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
			org.apache.poi.hssf.usermodel.ax book = this.workbook;
			book.y = false;
			if (book.o != null && book.w) {
				book.q_3.setLength(0L);
				book.q_3.seek(0L);
				book.r = 0;
				book.n_3.e();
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
				refreshDisplay();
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
		return fileExtensions;
	}

	@Override
	protected final void onFinishSaving() {
		super.onFinishSaving();
		AppContext.handler
				.post(new Runnable() {
					@Override
					public void run() {
						refreshDisplay();
					}
				});
	}

	@Override
	public final void setCurrentSheet(int pos) {
		this.currentSheetIndex = pos;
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
}
