/*
 * Runs the spreadsheet viewer and editor screen. One object implements the many listener
 * interfaces, so the loader, the table view, the panels, the dialogs and the toolbar all report
 * back to it. The inner classes turn single callbacks into calls on the outer viewer: dialog
 * button handlers, timer tasks and posted Runnables. Two holder classes record a text selection
 * and later put it back, focusing and scrolling the field. ProgressTask runs an ExcelTask while
 * holding the workbook's monitor, always posts a table refresh and reports errors only after its
 * dialog is dismissed.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.Editable;
import android.text.Layout;
import android.view.View;
import android.view.animation.Animation;

import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.dalnevia.office.FileNameRequest;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.progress.ProgressTracker;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewMode;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.AutoFormatPanel;
import com.dalnevia.office.excel.ui.BorderCommitter;
import com.dalnevia.office.excel.ui.CellEditText;
import com.dalnevia.office.excel.ui.ChartEditDialog;
import com.dalnevia.office.excel.ui.ChoicePopup;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.DockContainer;
import com.dalnevia.office.excel.ui.FontStylePanel;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.OptionsDialog;
import com.dalnevia.office.excel.ui.PopupHelper;
import com.dalnevia.office.excel.ui.SelectAllHelper;
import com.dalnevia.office.excel.ui.SheetTabListener;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.ui.ActivityCallbacks;
import com.dalnevia.office.ui.DocumentCallbacks;
import com.dalnevia.office.ui.EditorCallbacks;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.ToolbarActions;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.ViewerCallbacks;
import com.dalnevia.office.ui.navigation.drawer.DrawerLayoutHelper;
import com.dalnevia.office.util.DialogUtils;
import java.util.Timer;
import java.util.TimerTask;

public class ExcelViewer extends ToolbarFragment implements DialogInterface.OnDismissListener,
                                                            View.OnClickListener,
                                                            View.OnFocusChangeListener,
                                                            Animation.AnimationListener,
                                                            ColorPicker.BordersColorChangeListener,
                                                            ExcelSettings.SettingsListener,
                                                            WorkbookLoader.LoadListener,
                                                            ProgressTracker.ProgressHandle,
                                                            Operations.OperationListener,
                                                            TableView.EditListener,
                                                            TableView.MessageListener,
                                                            TableView.ViewCallbacks,
                                                            InlineCellText.HeightChangeListener,
                                                            InlineCellText.SelectionChangeListener,
                                                            AutoFormatPanel.AutoFormatChangeListener,
                                                            SelectAllHelper.SelectAllListener,
                                                            OptionsDialog.OptionsListener,
                                                            BorderCommitter,
                                                            PopupHelper.PopupCallback,
                                                            FontStylePanel.BoldChangeListener,
                                                            SheetTabListener.Callback,
                                                            CellEditText.EditListener,
                                                            CellEditText.MenuChangeListener,
                                                            ChartEditDialog.ChartApplyCallback,
                                                            ChartEditDialog.ChartEditCallback,
                                                            DockContainer.DockContainerListener,
                                                            DocumentCallbacks,
                                                            ActivityCallbacks,
                                                            ViewerCallbacks,
                                                            EditorCallbacks,
                                                            ToolbarActions.Listener,
                                                            ToolbarActions.StateProvider,
                                                            DrawerLayoutHelper.DrawerToggleListener,
                                                            org.apache.poi.hssf.usermodel.ag.c {

    static final String[] strings;

    // Holds the WorkbookLoader. The viewer also receives the loader's callbacks through
    // WorkbookLoader.LoadListener.
    WorkbookLoader editor;
    private RetryScheduler fontManager = null;
    String pendingText = null;
    boolean modified = false;
    // InlineSelectionState.restoreSelection sets this to true only for the duration of
    // requestFocus, so focus handlers can tell that a restore caused the focus change.
    public boolean readOnly = false;
    Object lock = new Object();
    private boolean busy = false;
    private int pendingIndex = 0;
    Timer refreshTimer = null;
    Timer hideTimer = null;
    Object actionMode = null;
    protected boolean viewOnly = false;
    public TextBoxFormatter formattedText = null;

    // SearchRunnable replaces this with a new spinner dialog on every run, after calling
    // cancelTimerAndDismiss.
    ProgressDialog progressDialog = null;
	public TableViewState tableHelper = null;
	public FileOpenActivity activity = null;

	// Handles a three-button dialog about data validation on a range. Positive opens the
	// validation dialog for the captured model and range, neutral widens the selection to merged
	// cells, and negative does nothing.
	private final class ConfirmClickListener2 implements DialogInterface.OnClickListener {

		private org.apache.poi.hssf.usermodel.h.g mModel;
		private org.apache.poi.hssf.b.b mRange;

		public ConfirmClickListener2(org.apache.poi.hssf.usermodel.h.g model,org.apache.poi.hssf.b.b rng) {
			mModel = model;
			mRange = rng;
		}

		@Override
		public void onClick(DialogInterface dialog,int which) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					// The sheet is looked up at click time, not at construction, so the dialog
					// uses whichever sheet is active when the button is pressed.
					org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet2();
					DataValidationCallback callback = new DataValidationCallback();

					DataValidationDialog validationDialog = new DataValidationDialog(ExcelViewer.this,sheet,mRange,mModel,callback);

					DialogUtils.show(validationDialog);

					break;
				case DialogInterface.BUTTON_NEUTRAL:
					expandSelectionToMerged();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
			}
		}
	}

	// Forwards a picked border colour to the borders button and then to the current selection.
	// Every Throwable is swallowed, so a failed apply never reaches the colour picker.
	protected final class BordersColorListener implements ColorPicker.BordersColorChangeListener {

		@Override
		public void onBordersColorChanged(int color) {
			try {
				ExcelViewer viewer = ExcelViewer.this;
				BordersButton button = viewer.getBordersButton();
				// Without a borders button, nothing is coloured or applied.
				if (button == null) return;
				button.setBordersColor(color);
				// The button receives the new colour first, and only then is the selection
				// updated. postInvalidate is used so the redraw can be requested from any thread.
				viewer.applyBordersToSelection();
				button.postInvalidate();
			} catch (Throwable thr) {
			}
		}

		@Override
		public void onColorCleared() {
		}

	};

	// Receives the user's answer from the table view mode prompt. Keeping the current state
	// releases the action bar, and the other answer starts the PDF export.
	private final class ModeChangeListener implements TableViewMode.Callback {

		private ModeChangeListener() {
		}

	    @Override
	    public void onChoice(boolean preserve) {

			try{
			TableView view = ExcelViewer.this.getTableView();
			// The waiting flag is cleared before the tableState check, so the view stops waiting
			// even when the method returns early.
			if (view != null) view.awaitingChoice = false;
			if (ExcelViewer.this.tableState == null) return;
			if (preserve) {
				ExcelViewer.this.releaseActionBar();
				if (view != null) view.postInvalidate();
			} else {
				ExcelViewer.this.exportPdf();
			}
            }catch (Throwable thr){
            }

	    }

	};

	// Captures a sheet index at construction so the sheet switch can be posted and run later.
	protected final class IndexRunnable implements Runnable {

		int sheetIndex = 0;

		public IndexRunnable(int index) {
			this.sheetIndex = index;
		}

		@Override
		public void run() {
			ExcelViewer.this.selectSheet(sheetIndex);
		}

	};

	// Cancels the secondary timer before making the input visible. Errors are swallowed because
	// this runs as a posted callback.
	protected final class ReloadRunnable implements Runnable {

		public ReloadRunnable() {
		}

		@Override
		public void run() {
			try{
			ExcelViewer.this.cancelSecondaryTimer();
			ExcelViewer.this.ensureInputVisible();
			}catch (Throwable thr){
			}
		}

	}

	// Keeps the source Uri until a file name is chosen. Cancelling clears the activity's temp path
	// and closes the activity, and a chosen path starts loading from the Uri. Load failures go to
	// failed().
	protected final class FileOpenCallback implements FileNameRequest.Callback {

		private Uri fileUri;

		public FileOpenCallback(Uri fileUri) {
			this.fileUri = fileUri;
		}

		@Override
		public void onCancel2() {
			ExcelViewer.this.activity.clearTempPath();
			ExcelViewer.this.activity.finish();
		}

		@Override
		public void onFileNameChosen(String path) {
			try {
				ExcelViewer.this.loadFromUri(fileUri,path);
			} catch (Throwable thr) {
				failed(thr);
			}
		}

	};

	// Passes the popup's chosen index straight to applyChoice.
	final class PopupChoiceListener implements ChoicePopup.ChoiceListener {

		@Override
		public void onChoiceMade(int index) {
			ExcelViewer.this.applyChoice(index);
		}

	}

	// Runs on the Timer's own thread, not the UI thread. An exception escaping run() would end
	// that Timer's thread, so everything is caught here.
	protected final class RefreshTask extends TimerTask {

		@Override
		public void run() {
			try{
			ExcelViewer.this.cancelHideTimer();
			ExcelViewer.this.refreshView();
			}catch (Throwable thr){
			}
		}

	};

	// Posted by ProgressTask through runOnUi after each task, whether the task succeeded or
	// failed, so the table is redrawn on the UI thread.
	protected final class TableRefreshRunnable implements Runnable {

		@Override
		public void run() {
			ExcelViewer.this.getTableView().refreshAll();
		}

	};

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

	// Executes one ExcelTask inside the workbook's monitor, so tasks run one at a time against
	// other code that locks the same object.
	protected final class ProgressTask implements Runnable {

		private ProgressDialog progressDialog;
		private ExcelTask task;

		protected ProgressTask(ProgressDialog progressDialog,ExcelTask task) {
			this.progressDialog = progressDialog;
			this.task = task;
		}

		@Override
		public void run() {

			synchronized (workbook) {
				// With a null task the whole body is skipped, including the dismiss.
				if (task != null) {
					Throwable thr = null;
					try {
						// выполнение задачи
						task.execute2();
						// перерисовка
						runOnUi(new TableRefreshRunnable());
					} catch (Throwable thr2) {
						// The error is only stored here. The refresh is still posted, so a
						// half-applied change is redrawn.
						thr = thr2;
						// перерисовка
						runOnUi(new TableRefreshRunnable());
					} finally {
						progressDialog.dismiss();
					}
					// The error is reported after the finally block, so the progress dialog is
					// already dismissed when the error surfaces.
					if (thr != null) reportError(thr);
				}
			}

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

	// Pairs an IntentFilter with the BroadcastReceiver it belongs to, so the two are kept
	// together.
	protected static final class ReceiverEntry {

		protected IntentFilter intentFilter;
		protected BroadcastReceiver receiver;

	}

}
