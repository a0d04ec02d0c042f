/*
 * A spreadsheet screen fragment that loads a workbook, shows its sheets in a table or chart view,
 * and turns menu, dialog and clipboard events into edits on that workbook. Small inner classes
 * adapt single callbacks (colour picks, dialog buttons, timers, password entry) back into the
 * fragment's own methods, mostly swallowing or reporting any Throwable. Paste tries targets in a
 * fixed order: text-box editor, then the B() check on the active sheet, then an inline or cell
 * editor, then rich or plain clipboard content. onMenuItem maps numeric ids to zoom, visibility,
 * deletion, conditional-formatting and data-validation actions, most of which first run a check on
 * the sheet and show sheet options instead of editing. Work that changes the workbook under a
 * progress dialog holds the workbook monitor and always refreshes the table afterwards.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.dalnevia.libfilemng.fragment.dialog.DeleteConfirmationDialog;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.excel.commands.DeleteChartCommand;
import com.dalnevia.office.excel.commands.DeleteSheetCommand;
import com.dalnevia.office.excel.formattedText.FormattedText;
import com.dalnevia.office.excel.formattedText.FormattedTextBuilder;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.progress.ProgressTracker;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.SheetGridIndex;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.SheetTabBar;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.util.DialogUtils;
import java.util.TimerTask;

/**
 * Acts as the listener for nearly every sub-component, so callbacks from views, dialogs, the
 * loader and the export controller all land on this one object and share its fields.
 */
public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener, View.OnClickListener,
		View.OnFocusChangeListener, Animation.AnimationListener, ColorPicker.ColorPickListener,
		ExcelSettings.SettingsListener, WorkbookLoader.LoadListener, ProgressTracker.ProgressHandle,
		WorkbookObserver.Listener, TableView.EditListener, TableView.MessageListener, TableView.ViewCallbacks,
		InlineCellText.HeightChangeListener, InlineCellText.SelectionChangeListener,
		com.dalnevia.office.excel.ui.CellFormatPanel.Listener, com.dalnevia.office.excel.ui.FindBar.Listener,
		com.dalnevia.office.excel.ui.GoToDialog.Listener, com.dalnevia.office.excel.ui.BorderCommitter,
		com.dalnevia.office.excel.ui.PopupBarController.PopupCallback,
		com.dalnevia.office.excel.ui.SheetNameDialog.Listener, SheetTabBar.Listener,
		CellEditText.Listener, CellEditText.Callback,
		com.dalnevia.office.excel.ui.ChartEditDialog.ChartApplyCallback,
		com.dalnevia.office.excel.ui.ChartEditDialog.ChartEditCallback,
		com.dalnevia.office.excel.ui.NumberFormatDialog.Listener, com.dalnevia.office.ui.EditorHost,
		com.dalnevia.office.ui.ViewerHost, com.dalnevia.office.ui.MenuHost, com.dalnevia.office.ui.SaveHost,
		com.dalnevia.office.ui.ExportController.Listener, com.dalnevia.office.ui.ExportController.Callback,
		com.dalnevia.office.ui.controls.actions.ActionStrip.Listener, org.apache.poi.hssf.usermodel.ag.c {
	/**
	 * Set elsewhere and used by the password listener path through loadFromUri; kept so a load can
	 * be restarted with a password.
	 */
	WorkbookLoader loader;
	/**
	 * The open workbook; most actions read sheets from it by index and quietly do nothing when it
	 * is null, while ProgressTask uses it as its lock.
	 */
	public org.apache.poi.hssf.usermodel.ax workbook;
	private com.dalnevia.office.fonts.RetryScheduler fontManager = null;
	String pendingText = null;
	boolean modified = false;
	public boolean readOnly = false;
	/**
	 * Not used by the code shown; ProgressTask synchronizes on workbook rather than on this
	 * object.
	 */
	Object lock = new Object();
	private boolean busy = false;
	private int pendingIndex = 0;
	/**
	 * Created eagerly so paste can offer the clipboard text to replaceSelection without a null
	 * check in the normal case.
	 */
	public InlineSelectionState selectionState = new InlineSelectionState();
	private int highlightColor = -2560;
	/**
	 * Created lazily by initFormattedText the first time a paste needs formatted content, then
	 * reused.
	 */
	public TextBoxFormatter formattedText = null;
	public com.dalnevia.office.excel.tableView.TableViewState tableHelper = null;
	/**
	 * Host activity used as the context for dialogs, toasts and the clipboard; an action run
	 * before it is set would pass null to them.
	 */
	public FileOpenActivity activity = null;

	public interface BooleanCallback {
		void onAutoHideToggled(boolean enabled);
	}

	/**
	 * Starts or stops the idle timer only when an auto-hide helper exists and the two-row menu is
	 * in auto-hide mode; otherwise the toggle is ignored.
	 */
	public final class AutoHideListener implements BooleanCallback {
		@Override
		public final void onAutoHideToggled(boolean enabled) {
			// Any failure, such as a menu not yet built, is swallowed so toggling never crashes
			// the screen.
			try {
				if (ExcelViewer.this.autoHideHelper != null && ExcelViewer.this.getTwoRowsMenu().isAutoHide()) {
					if (enabled) {
						ExcelViewer.this.autoHideHelper.restartIdleTimer();
						return;
					}
					ExcelViewer.this.autoHideHelper.cancelIdleTimer();
				}
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Holds the range and the sheet model captured when the prompt was built, so the button
	 * handler opens the validation dialog for that same selection even if it has since changed.
	 */
	private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
		private org.apache.poi.hssf.usermodel.h.g sheetModel;
		private org.apache.poi.hssf.b.b range;

		public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g sheetModel1, org.apache.poi.hssf.b.b range1) {
			this.sheetModel = sheetModel1;
			this.range = range1;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			// Uses the standard dialog button ids: -3 (neutral) expands the selection to merged
			// cells, -1 (positive) opens the validation dialog, and any other button, including
			// negative, does nothing.
			if (which != -3) {
				if (which == -1) {
					org.apache.poi.hssf.usermodel.aq sheet = ExcelViewer.this.getActiveSheet2();
					DataValidationCallback callback = new DataValidationCallback();
					DialogUtils.show(new com.dalnevia.office.excel.ui.DataValidationDialog(ExcelViewer.this, sheet, this.range, this.sheetModel, callback));
				}
			} else {
				ExcelViewer.this.expandSelectionToMerged();
			}
		}
	}

	/**
	 * Applies a newly picked border colour to the current selection through the borders button.
	 */
	protected final class BordersColorListener implements ColorPicker.ColorPickListener {
		@Override
		public final void onBordersColorChanged(int color) {
			ExcelViewer viewer = ExcelViewer.this;
			try {
				BordersButton button = viewer.getBordersButton();
				if (button == null) {
					return;
				}
				// The colour is stored on the button before applyBordersToSelection runs, so the
				// apply step reads the new colour; postInvalidate then redraws the button from any
				// thread.
				button.setBordersColor(color);
				viewer.applyBordersToSelection();
				button.postInvalidate();
			} catch (Throwable ignored) {
			}
		}

		/**
		 * Clearing the colour is deliberately a no-op for borders.
		 */
		@Override
		public final void onColorCleared() {
		}
	}

	/**
	 * Drawing is switched off before the choice is handled; with no tableState nothing further
	 * happens, and drawing stays off.
	 */
	private final class ModeChangeListener implements SheetGridIndex.Callback {
		private ModeChangeListener() {
		}

		@Override
		public final void onChoice(boolean enabled) {
			try {
				TableView tableView = ExcelViewer.this.getTableView();
				if (tableView != null) {
					tableView.drawingEnabled = false;
				}
				if (ExcelViewer.this.tableState == null) {
					return;
				}
				// True releases the action bar and redraws the table; false goes on to PDF export.
				if (enabled) {
					ExcelViewer.this.releaseActionBar();
					if (tableView != null) {
						tableView.postInvalidate();
					}
				} else {
					ExcelViewer.this.exportPdf();
				}
			} catch (Throwable ignored) {
			}
		}
	}

	// Runs the task under the workbook lock, refreshes the table and always dismisses the progress dialog.
	protected final class ProgressTask implements Runnable {
		private ProgressDialog progressDialog;
		private ExcelTask task;

		protected ProgressTask(ProgressDialog progressDialog1, ExcelTask task1) {
			this.progressDialog = progressDialog1;
			this.task = task1;
		}

		@Override
		public final void run() {
			// Holding the workbook monitor keeps the task from running at the same time as other
			// code that locks on the same workbook.
			synchronized (ExcelViewer.this.workbook) {
				if (this.task != null) {
					Throwable error = null;
					try {
						this.task.execute();
						// The refresh is posted on both the success and failure paths, so the
						// table shows whatever partial state the task left.
						ExcelViewer.this.runOnUi(new TableRefreshRunnable());
					} catch (Throwable error2) {
						error = error2;
						ExcelViewer.this.runOnUi(new TableRefreshRunnable());
					} finally {
						this.progressDialog.dismiss();
					}
					// The failure is reported after the dialog has been dismissed in finally, so
					// the error message is not hidden behind the progress dialog.
					if (error != null) {
						ExcelViewer.this.reportFailure(error);
					}
				}
			}
		}
	}

	/**
	 * Defers a sheet switch so it can be posted to run later, for example on the UI thread.
	 */
	protected final class IndexRunnable implements Runnable {
		int sheetIndex = 0;

		public IndexRunnable(int index) {
			this.sheetIndex = index;
		}

		@Override
		public final void run() {
			ExcelViewer.this.selectSheet(this.sheetIndex);
		}
	}

	/**
	 * Posted through runOnUi because refreshAll touches views and the progress task runs off the
	 * UI thread.
	 */
	protected final class TableRefreshRunnable implements Runnable {
		@Override
		public final void run() {
			ExcelViewer.this.getTableView().refreshAll();
		}
	}

	/**
	 * Keeps the document URI so a password prompt can retry the same load.
	 */
	protected final class OpenPasswordListener implements com.dalnevia.office.PasswordPrompt.Listener {
		private Uri uri;

		public OpenPasswordListener(Uri uri1) {
			this.uri = uri1;
		}

		@Override
		public final void onCancelled() {
			// Cancelling the prompt stops loading and closes the activity, since the document
			// cannot be shown without the password.
			ExcelViewer.this.activity.abortLoading();
			ExcelViewer.this.activity.finish();
		}

		@Override
		public final void onPasswordEntered(String password) {
			// A failed retry, such as a wrong password, is routed to failed rather than thrown
			// back into the prompt.
			try {
				ExcelViewer.this.loadFromUri(this.uri, password);
			} catch (Throwable error) {
				ExcelViewer.this.failed(error);
			}
		}
	}

	/**
	 * Timer callback that stops the hide timer and refreshes the view; errors are dropped because
	 * it runs on a timer thread.
	 */
	protected final class RefreshTask extends TimerTask {
		@Override
		public final void run() {
			try {
				ExcelViewer.this.cancelHideTimer();
				ExcelViewer.this.refreshView();
			} catch (Throwable ignored) {
			}
		}
	}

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
			org.apache.poi.hssf.usermodel.aq sheet = null;
			org.apache.poi.hssf.usermodel.bb ranges = null;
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
			com.dalnevia.office.excel.clipboard.ExcelClipboard clipboard = new com.dalnevia.office.excel.clipboard.ExcelClipboard(this.activity);
			try {
				clipboard.open();
				if (!clipboard.manager.hasText()) {
					return;
				}
				CharSequence sequence = clipboard.readText();
				InlineCellText text = this.getInlineCellText();
				// A visible inline editor takes the text: it inserts directly if it has focus,
				// otherwise the text goes to the cell edit field if that exists.
				if (text != null && text.getVisibility() == View.VISIBLE) {
					if (text.isFocused()) {
						text.setSelectionText(sequence);
						return;
					}
					CellEditText cellEditText = this.getCellEditText();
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
					if (clipboard.hasTextBox() && view.extendTableDown(clipboard)) {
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
					com.dalnevia.office.clipboard.ClipboardReader reader = com.dalnevia.office.clipboard.ClipboardFactory.create();
					view.pasteClipboard(this.activity, reader);
					return;
				}
				// Plain path: the text is turned into formatted text with the workbook's settings
				// and pasted into the selection.
				FormattedText formatted = FormattedTextBuilder.build(this.workbook, sequence);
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
			com.dalnevia.office.excel.clipboard.ExcelClipboard clipboard = new com.dalnevia.office.excel.clipboard.ExcelClipboard(this.activity);
			try {
				clipboard.open();
				if (clipboard.manager.hasText()) {
					this.getTableView().pasteSheetContent(clipboard, false);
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
	@Override
	public final void onMenuItem(int itemId) {
		org.apache.poi.hssf.usermodel.h.g sheetModel = null;
		org.apache.poi.hssf.usermodel.be passwordUtil = null;
		org.apache.poi.hssf.usermodel.bb protectedRanges = null;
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
					org.apache.poi.hssf.usermodel.aq sheet = this.workbook.f(sheetIndex);
					if (sheet.b.c_3 && sheet.b.c() == 1) {
						try {
							org.apache.poi.hssf.usermodel.be passwordUtil2 = this.workbook.M();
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
						org.apache.poi.hssf.usermodel.o chart = view.getChart();
						try {
							org.apache.poi.hssf.usermodel.bb protectedRanges2 = sheet.B();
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
					org.apache.poi.hssf.usermodel.aq activeSheet = this.getTableView().getActiveSheet();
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
					org.apache.poi.hssf.usermodel.aq activeSheet = this.getTableView().getActiveSheet();
					if (activeSheet != null) {
						protectedRanges = activeSheet.B();
					}
					if (protectedRanges != null && protectedRanges.u()) {
						this.showSheetOptionsFor(activeSheet);
						break;
					}
					ActionCallbacks callbacks = new ActionCallbacks();
					android.support.v7.app.d alertDialog = null;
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
						org.apache.poi.hssf.usermodel.aq sheet = this.workbook.f(sheetIndex);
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
					org.apache.poi.hssf.usermodel.aq activeSheet = this.getTableView().getActiveSheet();
					if (activeSheet != null) {
						protectedRanges = activeSheet.B();
					}
					if (protectedRanges != null && protectedRanges.u()) {
						this.showSheetOptionsFor(activeSheet);
						break;
					}
					// The rules dialog opens only when there is at least one rule (e() != 0); an
					// empty set gives a toast.
					org.apache.poi.hssf.usermodel.e conditionalRules = activeSheet.u();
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
					org.apache.poi.hssf.usermodel.aq sheet = this.getActiveSheet2();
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
							org.apache.poi.hssf.b.b rangeRef = new org.apache.poi.hssf.b.b(selection);
							org.apache.poi.hssf.usermodel.h index = sheet.A();
							org.apache.poi.hssf.usermodel.h.i result = new org.apache.poi.hssf.usermodel.h.i();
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
				this.setShowHeadings(false);
				System.gc();
				break;
			case 32:
				this.setShowHeadings(true);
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
}
