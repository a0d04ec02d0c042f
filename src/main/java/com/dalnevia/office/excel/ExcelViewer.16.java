/*
 * Hosts the spreadsheet screen and acts as the single callback target for the table, the formula
 * bar, the inline cell editor, dialogs and popups. Focus changes decide whether editing starts, is
 * committed or is skipped. Formatting requests go either to the text box being edited or to the
 * selected cells. Long tasks run through ProgressTask under the workbook's monitor and always post
 * a table refresh back to the UI thread. Two Timer fields, refreshTimer and hideTimer, delay
 * repaint work by 100 ms and are cancelled before being replaced, so each has at most one task
 * pending.
 */
package com.dalnevia.office.excel;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlerel.customUi.BordersButton;
import com.fenlerel.customUi.ColorPicker;
import com.dalnevia.android.ui.VersionCompatibilityUtils;
import com.dalnevia.office.excel.commands.EditTextBoxCommand;
import com.dalnevia.office.excel.formattedText.FormattedText;
import com.dalnevia.office.excel.formattedText.TextBoxEditManager;
import com.dalnevia.office.excel.formattedText.TextBoxEditText;
import com.dalnevia.office.excel.formattedText.TextBoxFormatter;
import com.dalnevia.office.excel.loader.WorkbookLoader;
import com.dalnevia.office.excel.tableView.ChartView;
import com.dalnevia.office.excel.tableView.RangeModel;
import com.dalnevia.office.excel.tableView.Selection;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.TableViewState;
import com.dalnevia.office.excel.ui.AutoFilterPopup;
import com.dalnevia.office.excel.ui.ChartImportDialog;
import com.dalnevia.office.excel.ui.DataValidationDialog;
import com.dalnevia.office.excel.ui.FormulaEditText;
import com.dalnevia.office.excel.ui.InlineCellText;
import com.dalnevia.office.excel.ui.InlineLayoutParams;
import com.dalnevia.office.excel.ui.SheetTab;
import com.dalnevia.office.fonts.RetryScheduler;
import com.dalnevia.office.ui.FileOpenActivity;
import com.dalnevia.office.ui.ToolbarFragment;
import com.dalnevia.office.ui.toolbar.host.ToolbarHost;
import com.dalnevia.office.util.DialogUtils;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements every listener interface its collaborators call back through, so dialogs, the table
 * view, the editors and the toolbar host all receive this same instance as their listener.
 */
public class ExcelViewer extends ToolbarFragment implements
    DialogInterface.OnDismissListener,
    View.OnClickListener,
    View.OnFocusChangeListener,
    Animation.AnimationListener,
    ColorPicker.ColorPickListener,
    com.dalnevia.office.excel.Settings.SettingsListener,
    WorkbookLoader.LoadListener,
    com.dalnevia.office.excel.impl.ExcelImpl.LoadListener,
    com.dalnevia.office.excel.ProgressReporter.ProgressHandle,
    TableView.EditListener,
    TableView.MessageListener,
    TableView.ViewCallbacks,
    InlineCellText.SelectionChangeListener,
    InlineCellText.HeightChangeListener,
    com.dalnevia.office.excel.ui.AutoFilterToolbar.FilterListener,
    com.dalnevia.office.excel.ui.DatePickerDialog.DatePickedListener,
    com.dalnevia.office.excel.ui.IndexPickDialog.IndexListener,
    com.dalnevia.office.excel.ui.MenuItemClickListener,
    com.dalnevia.office.excel.ui.AddSheetDialog.SheetNameListener,
    com.dalnevia.office.excel.ui.ChartTypeDialog.TypeListener,
    ChartImportDialog.ImportListener,
    FormulaEditText.TextChangeListener,
    FormulaEditText.ActionListener,
    com.dalnevia.office.excel.ui.ChartGenericsDialog.GenericsListener,
    com.dalnevia.office.excel.ui.ChartGenericsDialog.RangeListener,
    com.dalnevia.office.excel.ui.GotoDialog.SelectionListener,
    com.dalnevia.office.ui.HoverPopupCallback,
    com.dalnevia.office.ui.CtrlKeyListener,
    com.dalnevia.office.ui.ReformatListener,
    com.dalnevia.office.ui.BordersListener,
    com.dalnevia.office.ui.PivotDialog.PivotListener,
    com.dalnevia.office.ui.PivotDialog.RefListener,
    ToolbarHost.Listener,
    org.apache.poi.hssf.usermodel.ag.c
{
  WorkbookLoader editor;
  private RetryScheduler fontManager = null;
  String pendingText = null;
  boolean modified = false;
  // Read in onFocusChange to decide whether focusing the formula bar also shows the inline editor,
  // and set back to false at the end of every focus gain handled there.
  public boolean readOnly = false;
  Object lock = new Object();
  private boolean busy = false;
  private int pendingIndex = 0;
  String sheetName = null;
  public TextBoxFormatter formattedText = null;
  // When non-null, onReferenceSelected hands table references to this helper and leaves the
  // formula bar alone.
  public TableViewState tableHelper = null;
  public FileOpenActivity activity = null;

  // Runs on the Timer's own thread; every Throwable is swallowed because an uncaught exception
  // would end a java.util.Timer thread and drop its later tasks.
  protected final class RefreshTask extends TimerTask
  {
    @Override
    public final void run()
    {
      try  { cancelHideTimer(); refreshView(); }
      catch (Throwable ignore) {}
    }
  }

  // Carries the sheet model and range that were current when the prompt was built, so the dialog
  // opens on the same range even if the selection changes later.
  private final class DataValidationClickListener implements DialogInterface.OnClickListener
  {
    private org.apache.poi.hssf.usermodel.h.g sheetModel;
    private org.apache.poi.hssf.b.b range;

    public DataValidationClickListener(org.apache.poi.hssf.usermodel.h.g sheetModel, org.apache.poi.hssf.b.b range)
    {
      this.sheetModel = sheetModel;
      this.range = range;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
      switch ( which )
      {
        // The positive button opens the validation dialog on the active sheet with the stored
        // range; the neutral button widens the selection to cover merged cells; any other button
        // does nothing.
        case DialogInterface.BUTTON_POSITIVE:
        {
          org.apache.poi.hssf.usermodel.aq sheet = getActiveSheet();
          DataValidationCallback callback = new DataValidationCallback();
          DataValidationDialog dlg = new DataValidationDialog( ExcelViewer.this, sheet, range, sheetModel, callback );
          DialogUtils.show(dlg);
          break;
        }
        case DialogInterface.BUTTON_NEUTRAL:
        {
          expandSelectionToMerged();
          break;
        }
        default: break;
      }
    }
  }

  // Applies a colour chosen for borders: it stores the colour on the borders button, then
  // re-applies borders so the new colour takes effect. It returns quietly when no button exists
  // and swallows errors.
  protected final class BordersColorListener implements ColorPicker.ColorPickListener
  {
    @Override
    public final void onColorPicked(int color)
    {
      ExcelViewer viewer = ExcelViewer.this;
      try
      {
        BordersButton button = viewer.getBordersButton();
        if ( button == null ) return;
        button.setBordersColor(color);
        viewer.applyBorders();
        // postInvalidate is used instead of invalidate, so the redraw is queued safely even when
        // the callback arrives off the UI thread.
        button.postInvalidate();
      }
      catch (Throwable ignore) {}
    }

    @Override
    public final void onColorCleared() {}
  }

  // Runs an ExcelTask on a worker thread while holding the workbook monitor, so other code that
  // synchronizes on the workbook waits until the task ends.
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
        if (task == null) return;
        Throwable error = null;
        try
        {
          try
          {
            task.execute();
            // The table refresh is posted on both success and failure, so the grid shows whatever
            // state the task left, even a partial one.
            runOnUi(new TableRefreshRunnable());
          }catch (Throwable throwable)
          {
            error = throwable;
            runOnUi(new TableRefreshRunnable());
          }
        }
        finally { progressDialog.dismiss(); }
        if (error != null) reportFailure(error);
      }
    }
  }

  // Holds a sheet index so that selectIndex can run later, for example when posted to the UI
  // thread.
  protected final class IndexRunnable implements Runnable
  {
    int sheetIndex = 0;
    public IndexRunnable(int index)
    {
      sheetIndex = index;
    }

    @Override
    public final void run()
    {
      selectIndex(sheetIndex);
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

  // Waits for the user to name a file opened from a Uri. Cancelling clears the temporary path and
  // closes the activity; a chosen name starts loading from the stored Uri, and any exception goes
  // to failed.
  protected final class FileOpenCallback implements com.dalnevia.office.FileNameDialog.FileOpenListener
  {
    private Uri fileUri;

    public FileOpenCallback(Uri _fileUri)
    {
      fileUri = _fileUri;
    }

    @Override
    public final void onCancel()
    {
      activity.clearTempPath();
      activity.finish();
    }

    @Override
    public final void onFileNameChosen(String pathName)
    {
      try { loadFromUri(fileUri, pathName); }
      catch (Throwable exception) { failed(exception); }
    }
  }

  final class EditorActionListener implements TextView.OnEditorActionListener
  {
    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
    {
      // Masking with IME_MASK_ACTION strips flag bits from actionId, so only the action itself is
      // compared.
      switch( actionId & EditorInfo.IME_MASK_ACTION )
      {
        case EditorInfo.IME_ACTION_NEXT:
        {
          // Next maps to handleBackKey(false) and Previous to handleBackKey(true). True is
          // returned only when the call completes; on an exception or any other action, false
          // leaves the event to default handling.
          try { handleBackKey(false); }
          catch (Throwable ignore) { return false; }
          return true;
        }
        case EditorInfo.IME_ACTION_PREVIOUS:
        {
          try { handleBackKey(true); }
          catch (Throwable ignore) { return false; }
          return true;
        }
        default: break;
      }
      return false;
    }
  }

  final class IndexChangeListener implements com.dalnevia.office.excel.ui.IndexDialog.IndexListener
  {
    @Override
    public final void onItemPicked(int index)
    {
      // Schedules the sheet change instead of switching at once, so the dialog callback returns
      // first.
      scheduleSelectSheet(index);
    }
  }

  // Runs loadRange for the given model on its own thread, off the UI thread.
  private final class XlsxOpenThread extends Thread
  {
    private RangeModel rangeModel = null;

    public XlsxOpenThread(RangeModel rangeModel) { this.rangeModel = rangeModel; }
    @Override
    public final void run() { loadRange(rangeModel); }
  }

  @Override
  public final void onFailure(Throwable error)
  {
    showError(error);
  }

  public final void reportException(Throwable exception)
  {
    try { com.dalnevia.office.exceptions.ErrorReporter.report(activity, exception, null); }
    catch (Throwable ignore) { }
  }

  public final void scheduleSheetTabsRefresh() { runOnUi( new Runnable() { @Override public final void run() { refreshSheetTabs(); } } ); }

  public final void selectTab(int index) { sheetTab.setActiveTab(index); }

  @Override
  public final void onTabSelected(final int index)
  {
    // Negative indices are ignored. Without inline editing, the current edit is committed before
    // any sheet switch.
    if ( index < 0 ) return;

    if ( ! isInlineEditing() )
    {
      commitEditor(true, false);
    }

    // Only a different index switches sheets. The same index switches again only while the chart
    // view is showing, so reselecting the active tab from a chart still goes through
    // switchToSheet.
    if (getActiveSheetIndex() != index)
    {
      switchToSheet(index);
      return;
    }
    else
    {
      ChartView chartView = (ChartView)rootView.findViewById(R.id.excel_chartview);
      if (chartView != null && chartView.isShown()) { switchToSheet(index); }
    }
  }

  public final SheetTab getSheetTabBar() { return (SheetTab) secondaryLayout.findViewById( R.id.excel_tabs); }

  @Override
  public void onFocusChange(View view, boolean hasFocus)
  {
    // Only focus gains are handled; the focus tracker hears about every gained view before any
    // other step.
    if ( ! hasFocus ) return;

    if ( focusTracker != null ) focusTracker.onViewFocused(view);

    TableView tableView = getTableView();
    FormulaEditText formulaEdit = getFormulaEditText();
    InlineCellText inlineText = getInlineCellText();
    boolean handled;
    // handled becomes true only when focus reaches the formula bar or inline editor and the active
    // sheet's B() object returns true from a for the current selection; in that case editing is
    // not started below.
    if ( view != tableView && view != formulaEdit && view != inlineText )
    {
      handled = false;
    }
    else
    {
      if ( view == tableView )
      {
        // Focus returning to the grid commits a visible inline edit, unless the table is picking a
        // range for a formula.
        if ( ! tableView.isSelectionMode() && inlineText.getVisibility() == View.VISIBLE ) commitEditor(true, false);
        if ( pendingSelection != null && ! tableView.isSelectionMode() )
        {
          pendingSelection = null;
          updateToolbar();
        }
        handled = false;
      }
      else
      {
        // Focus on the formula bar or inline editor ends range-selection mode on the table and in
        // the viewer before the sheet is checked.
        tableView.setSelectionMode(false);
        cancelSelectionMode();
        final int activeSheetIndex = getActiveSheetIndex();
        org.apache.poi.hssf.usermodel.aq sheet;
        org.apache.poi.hssf.usermodel.bb sheetRules;
        // With no workbook, or no sheet at the active index, both stay null and handled ends up
        // false.
        if ( workbook != null )
        {
          sheet = workbook.f(activeSheetIndex);
          if ( sheet != null ) sheetRules = sheet.B();
          else sheetRules = null;
        }
        else
        {
          sheet = null;
          sheetRules = null;
        }

        if ( sheetRules != null )
        {
          Selection selection = tableView.getSelection();
          handled = sheetRules.a(sheet, selection);
          if ( handled )
          {
            try
            {
              // The selection is copied and the sheet index captured now, so the check posted to
              // the main thread sees the values from this focus change, not later ones.
              final org.apache.poi.hssf.b.b range = selection != null ? new org.apache.poi.hssf.b.b(selection) : null;
              com.fenlerel.android.MainThread.handler.post(new Runnable()
              {
                @Override
                public final void run() { checkSelectedRange(activeSheetIndex, range); }
              });
            }
            catch (Throwable ignore) {}
          }
        }
        else
        {
          handled = false;
        }

        if ( editToolbar != null ) editToolbar.refresh();
      }

      // While a text box is being edited, its visible editor takes focus back so that typing keeps
      // going to the shape's text.
      if ( tableView.isEditingTextBox() )
      {
        TextBoxEditText textBox = getTextBox();
        if ( textBox != null && textBox.getVisibility() == View.VISIBLE )
        {
          textBox.requestFocus();
          if ( editToolbar != null ) editToolbar.refresh();
        }
      }
    }

    if ( view == formulaEdit )
    {
      formulaEdit.setSingleLine(true);
      // The formula bar starts editing only when the focus was not handled above and editOnFocus
      // is set; the inline editor is shown too unless readOnly is set.
      if ( ! handled && editOnFocus )
      {
        if ( ! readOnly ) showInlineCellText();
        startEditing();
      }
      tableView.setEditMode(false);
    }
    else if ( view == inlineText )
    {
      if ( ! handled ) startEditing();
      onInlineCellTextFocused();
    }
    else
    {
      // Focus landing on any other view counts as leaving the editors.
      onEditorFocusLost();
    }

    if ( filterPopup != null && filterPopup.isShowing() )
    {
      AutoFilterPopup popup = filterPopup;
      // Focus moving to one of the filter popup's own views keeps it open
      boolean insidePopup = view != null && ( view == popup.getValueList() || view == popup.getSortAscButton()
          || view == popup.getSortDescButton() || view == popup.getSearchField()
          || view == (Button) popup.owner.get().findView(R.id.excel_filter_ok)
          || view == (Button) popup.owner.get().findView(R.id.excel_filter_cancel) );
      // Any other focused view closes the filter popup; the autocomplete and cell popups below
      // close on every focus gain.
      if ( ! insidePopup ) filterPopup.hide();
    }

    if ( autoCompletePopup != null && autoCompletePopup.isShowing() ) autoCompletePopup.dismiss();

    if ( cellPopup != null && cellPopup.shown ) cellPopup.hide();

    readOnly = false;
  }

  // Without action-mode support, fullscreen is a pair of window flags: one is set and the opposing
  // one cleared so they never both apply, and the layout is asked to measure again for the new
  // window size. With support, only a live action mode is refreshed.
  private void applyFullscreen()
  {
    if ( ! VersionCompatibilityUtils.getInstance().supportsActionMode() )
    {
      if (fullScreen) { activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); }
      else { activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN); activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); }

      getExcelLayout().requestLayout();
      return;
    }

    if (actionMode != null) VersionCompatibilityUtils.getInstance().updateActionMode(actionMode);
  }

  @Override
  public final void onDialogRequested()
  {
    dismissPopups();
    applyFullscreen();
    // Popups are dismissed and fullscreen re-applied before the activity's dialog opens.
    activity.showDialog(3);
  }

  @Override
  public final void onNextPressed()
  {
    // While editing a text box, Next moves the cursor in the current vertical mode; when
    // moveCursor returns false because it cannot move further, text box editing ends instead.
    // Otherwise the cell selection moves.
    keyNavigationPending = false;
    if ( getTableView().isEditingTextBox() )
    {
      TextBoxEditText textBox = getTextBox();
      if ( textBox != null )
      {
        moveForward = true;
        if ( ! textBox.moveCursor(moveVertical, moveForward) ) finishTextBoxEditing();
        return;
      }
    }
    selectNextCell();
  }

  @Override
  public final void onPreviousPressed()
  {
    keyNavigationPending = false;
    if ( getTableView().isEditingTextBox() )
    {
      TextBoxEditText textBox = getTextBox();
      if ( textBox != null )
      {
        moveForward = false;
        if ( ! textBox.moveCursor(moveVertical, moveForward) ) finishTextBoxEditing();
        return;
      }
    }
    selectPreviousCell();
  }

  @Override
  public final void onActionModeDestroyed()
  {
    dismissPopups();
    // actionMode is cleared before applyFullscreen so it does not refresh a mode that has just
    // been destroyed; the tab bar is then rebuilt and laid out again.
    actionMode = null;
    applyFullscreen();
    SheetTab tab = getSheetTabBar();
    if ( tab != null )
    {
      tab.refreshTabs();
      tab.requestLayout();
      tab.postInvalidate();
    }
  }

  @Override
  public final void onHighlightCleared()
  {
    TableView tableView = getTableView();
    // Clearing is skipped mid-scroll and when there is no highlight, which avoids needless
    // redraws.
    if ( tableView.isScrolling() ) return;

    if ( tableView.highlightRange != null )
    {
      tableView.clearHighlightRange();
      tableView.postInvalidate();
    }
  }

  @Override
  public final void onReferenceSelected(String reference)
  {
    if ( reference == null ) return;

    if ( tableHelper != null )
    {
      try
      {
        // With useSelection set, the incoming text is ignored and the reference is rebuilt from
        // the table's current selection with the table's absolute row and column flags. Any
        // missing piece returns without change, and errors are swallowed.
        if ( tableHelper.useSelection )
        {
          if ( workbook == null ) return;
          TableView tableView = getTableView();
          if ( tableView == null ) return;
          Selection selection = tableView.getSelection();
          if ( selection == null ) return;
          int activeSheetIdx = tableView.getActiveSheetIdx();
          String text = selection.toReference(workbook.c(activeSheetIdx), tableView.refRowAbsolute, tableView.refColumnAbsolute);
          tableHelper.setReference(text);
          return;
        }
        tableHelper.setReference(reference);
      }
      catch (Throwable ignore) {}
      return;
    }

    if ( isInlineEditing() )
    {
      // While editing inline, a reference to exactly one merged area is shortened before it is
      // inserted; when shortening fails, the original text is kept.
      String collapsed = collapseMergedReference(reference);
      if ( collapsed != null ) reference = collapsed;
    }

    FormulaEditText formulaEdit = getFormulaEditText();
    // updatingFormulaText is true only while the reference is inserted and the cursor is moved to
    // the end of the selection, so listeners can tell these edits apart from typing.
    updatingFormulaText = true;
    formulaEdit.insertReference(reference);
    formulaEdit.setRangeSetAndSelectedByTable(true);
    formulaEdit.setSelection(formulaEdit.getSelectionEnd());
    updatingFormulaText = false;
    if ( ! isInlineEditing() ) return;

    // The highlighter refresh is posted rather than run directly, so it sees the formula text
    // after this call returns.
    runOnUi( new Runnable() { @Override public final void run() { formulaHighlighter.refresh(); } } );
  }

  /* A reference that covers exactly one merged region is reduced to its top-left cell */
  private String collapseMergedReference(String reference)
  {
    // Returns null for a null reference, for an unparseable or invalid one, for any error, or when
    // no region matches; a null result means the caller keeps its text.
    if ( reference == null ) return null;

    if ( workbook != null && getTableView() != null )
    {
      try
      {
        Selection selection = Selection.Parser.parse(reference, workbook);
        if ( selection == null || selection.isInvalid() ) return null;

        org.apache.poi.hssf.usermodel.m cell = getTableView().getCell(selection.top, selection.left);
        org.apache.poi.hssf.b.d region;
        if ( cell != null ) region = cell.b();
        else region = null;

        // A match needs the region reported by the top-left cell to have its four fields equal to
        // the selection's top, bottom, left and right; bottom and right are then set to top and
        // left, leaving a one-cell selection.
        if ( region != null && region.a == selection.top && region.c == selection.bottom && region.b == selection.left
            && region.d == selection.right )
        {
          selection.bottom = selection.top;
          selection.right = selection.left;
          return selection.toString();
        }
      }
      catch (Throwable ignore) {}
      return null;
    }
    return null;
  }

  @Override
  public final void flushPendingUpdate()
  {
    // The flag is cleared only after performPendingUpdate returns, so an update that throws stays
    // pending for the next flush.
    if ( updatePending )
    {
      performPendingUpdate();
      updatePending = false;
    }
  }

  public final void onPendingFlagChanged(boolean _pendingFlag)
  {
    pendingFlag = _pendingFlag;
    refreshLayout();
  }

  public final void refreshLayout()
  {
    // updateLayout runs only while the loading flag is set; at other times the call does nothing.
    if ( ! loading ) return;
    updateLayout();
  }

  private void applyHorizontalAlign(short align)
  {
    TableView tableView = getTableView();
    // For a text box, the alignment is recorded as an undoable command; otherwise it is set on the
    // selected cells.
    if ( tableView.isEditingTextBox() )
    {
      TextBoxEditManager editManager = tableView.getTextBoxEditManager();
      if ( editManager == null ) return;

      try
      {
        ExcelViewer viewer = editManager.getViewer();
        if ( viewer == null ) return;

        TextBoxEditText edit = viewer.getTextBox();
        if ( edit == null ) return;

        TableView table = viewer.getTableView();
        if ( table == null ) return;

        if ( editManager.textBox == null ) return;

        int selectionStart;
        int selectionEnd;
        selectionStart = edit.getSelectionStart();
        // A negative selection bound means the editor has no cursor, so nothing is changed.
        if ( selectionStart < 0 ) return;

        selectionEnd = edit.getSelectionEnd();
        if ( selectionEnd < 0 ) return;

        int start = selectionStart, end = selectionEnd, swap;
        // Bounds are put in order, so a backward selection from 7 to 3 becomes start 3 and end 7.
        if (start > end) { swap = start; start = end; end = swap; }

        // Uncommitted typing is committed and the text box text is refreshed before the snapshot,
        // so the after state includes it.
        if (editManager.modified) { editManager.commitChanges(); }

        Editable text = edit.getText();
        editManager.textBox.updateText(text);
        FormattedText formattedText = editManager.textBox.formattedText;
        if ( editManager.original == null ) return;

        if ( formattedText == null ) return;
        FormattedText before = new FormattedText();
        // before is copied from original and after from the re-aligned text, so the command holds
        // two separate snapshots for undo and redo.
        before.copyFrom(editManager.original);

        formattedText.setAlignment(align, start, end);
        FormattedText after = new FormattedText();
        after.copyFrom(formattedText);

        int index = table.getActiveSheetIdx();
        EditTextBoxCommand command = new EditTextBoxCommand();
        command.init(viewer, index, editManager.shapeIndex, before, after, start, end);
        table.executeCommand(command);

        // original is moved to the new state so the next command's before snapshot matches what is
        // shown now.
        editManager.original.copyFrom(after);
        editManager.select( start, end, true );
        editManager.textBox.invalidateLayout();
      } catch (Throwable ignore) {}
    }
    else
    {
      tableView.setCellAlignment(align);
      refreshLayout();
    }
  }

  private void applyVerticalAlign(short align)
  {
    TableView view = getTableView();
    if ( view == null ) return;

    if ( view.isEditingTextBox() )
    {
      view.setTextBoxVAlign(align);
      refreshLayout();
    }
    else
    {
      view.setCellVerticalAlignment(align);
      refreshLayout();
    }
  }

  private void applyFontColor(int color)
  {
    // fontColor is stored before any check, so it keeps the last picked colour even when no table
    // exists.
    fontColor = color;
    try
    {
      TableView tableView = getTableView();
      if ( tableView == null ) return;

      if ( tableView.isEditingTextBox() )
      {
        tableView.setTextBoxColor(color);
        refreshLayout();
      }
      else
      {
        tableView.setCellColor(color);
        refreshLayout();
      }
    }
    catch (Throwable ignore) { }
  }

  @Override
  public final void onColorPicked(int color)
  {
    // Clears the pending-colour flag, then applies the colour to the edited text box or to the
    // selected cells.
    pendingColor = false;
    applyFontColor(color);
    System.gc();
  }

  @Override
  public final void onColorCleared()
  {
    TableView tableView = getTableView();
    if ( tableView == null ) return;
    // A text box gets colour 0, while cells have their colour cleared through a separate call.
    if ( tableView.isEditingTextBox() ) tableView.setTextBoxColor(0);
    else tableView.clearCellColor();
  }

  public final boolean isToolbarShown()
  {
    // Returns false when the tab bar or the ad container is GONE. A missing view or an exception
    // leaves the answer true.
    try
    {
      SheetTab tabBar = getSheetTabBar();
      if ( tabBar != null )
      {
        if ( tabBar.getVisibility() == View.GONE ) return false;
      }
      ViewGroup container = getAdContainer();
      if ( container != null )
      {
        if ( container.getVisibility() == View.GONE ) return false;
      }
    } catch (Throwable ignore) {}
    return true;
  }

  public final int measureToolbarHeight()
  {
    int toolbarHeight = 0;
    try
    {
      SheetTab tabBar = getSheetTabBar();
      if ( tabBar != null ) toolbarHeight += tabBar.getHeight();
      ViewGroup container = getAdContainer();
      if ( container != null ) toolbarHeight += container.getHeight();
      ToolbarHost host = (ToolbarHost)getToolbarHost();
      if ( host != null ) toolbarHeight += host.getToolbarHeight();
    } catch (Throwable ignore) {}

    // pendingToolbarId keeps the largest total seen and never shrinks. For example, tabs of 40, a
    // container of 50 and a toolbar of 60 give 150, but if 200 was stored earlier, 200 is
    // returned.
    if ( pendingToolbarId < toolbarHeight ) pendingToolbarId = toolbarHeight;

    return pendingToolbarId;
  }

  public final void cancelDelayedTask()
  {
    // A cancelled java.util.Timer cannot take new tasks, so it is purged, dropped and replaced by
    // a new Timer on the next schedule.
    if (refreshTimer != null)
    {
      refreshTimer.cancel();
      refreshTimer.purge();
      refreshTimer = null;
    }
  }

  public final void scheduleDelayedTask(boolean keepRefresh)
  {
    // Cancelling first leaves only one paint task pending; repeated calls within 100 ms push the
    // paint back.
    cancelDelayedTask();
    refreshTimer = new Timer();
    refreshTimer.schedule( new PaintTimerTask(keepRefresh), 100L );
  }

  public final void ensureInputVisible()
  {
    try
    {
      boolean keyboardShown = false;

      RelativeLayout rootLayout = getExcelLayout();
      // displayMetrics is only checked for null here; the screen height comes from fresh metrics
      // of the default display.
      if (rootLayout != null && displayMetrics != null)
      {
        int layoutHeight = rootLayout.getHeight();
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        /* The layout shrinks below half the screen while the soft keyboard is up */
        if (layoutHeight < (metrics.heightPixels * 50) / 100) keyboardShown = true;
      }

      if ( ! keyboardShown ) { VersionCompatibilityUtils.getInstance().onKeyboardHidden(); }

      // The inline editor is shown, focused and confirmed with haptic feedback only when the text
      // box editor is hidden, so an active text box edit is not taken over.
      if ( getTextBox().getVisibility() != View.VISIBLE )
      {
        showInlineCellText();
        getInlineCellText().requestFocus();
        getInlineCellText().performHapticFeedback(0);
        onInlineCellTextShown();
      }
    }
    catch ( Throwable ignore ) {}
  }

  protected final void cancelSecondaryTimer()
  {
    if (hideTimer != null)
    {
      hideTimer.cancel();
      hideTimer.purge();
      hideTimer = null;
    }
  }

  public final void scheduleSecondaryTimer()
  {
    // Both timers are cancelled, so a pending paint does not run after the new 100 ms task is
    // scheduled.
    cancelDelayedTask();
    cancelSecondaryTimer();
    hideTimer = new Timer();
    hideTimer.schedule( new NewSheetTimerTask(), 100L );
  }

  private void positionInlineCellText(int left, int top, int minHeight, int minWidth)
  {
    InlineCellText inlineText = getInlineCellText();
    ViewGroup.LayoutParams layoutParams = inlineText.getLayoutParams();
    // Negative margins are clamped to 0, which keeps the editor inside its parent.
    if ( left < 0 ) left = 0;
    if ( top < 0 ) top = 0;

    inlineText.autoSize = false;
    inlineText.setMinHeight(minHeight);
    inlineText.setMinWidth(minWidth);
    inlineText.autoSize = false;

    // Without FrameLayout params, only the minimum sizes change and the position is left as is.
    if ( ! (layoutParams instanceof FrameLayout.LayoutParams) ) return;

    // Plain FrameLayout params are converted once and set back on the view, which itself triggers
    // a layout; params that are already converted are changed in place and need the explicit
    // requestLayout below.
    if ( ! (layoutParams instanceof InlineLayoutParams) )
    {
      InlineLayoutParams params = InlineLayoutParams.from((FrameLayout.LayoutParams) layoutParams);
      params.setMargins(left, top, 0, 0);
      inlineText.setLayoutParams(params);
      return;
    }

    ((InlineLayoutParams) layoutParams).setMargins(left, top, 0, 0);
    inlineText.requestLayout();
  }

  private void undo()
  {
    try
    {
      TableView tableView = getTableView();
      if ( tableView == null ) return;

      // Uncommitted text box typing is committed first, so it becomes part of the history before
      // undo runs.
      if ( tableView.isEditingTextBox() )
      {
        TextBoxEditManager editManager = tableView.getTextBoxEditManager();
        if ( editManager != null && editManager.isModified() ) editManager.commitChanges();
      }

      if ( workbook == null ) return;
      // Nothing happens unless c on the workbook's n_3 returns true. After u runs, the sheet is
      // reloaded, the table takes focus unless a text box is being edited, and the selection is
      // redrawn. Errors go to ErrorReporter.
      if ( ! workbook.n_3.c() ) return;

      workbook.u();
      tableView.reloadSheet();
      if ( ! tableView.isEditingTextBox() ) tableView.requestFocus();
      tableView.refreshSelection();
    }
    catch (Throwable error)
    {
      com.dalnevia.office.exceptions.ErrorReporter.report(activity, error, null);
    }
  }

  private void redo()
  {
    try
    {
      if ( this.workbook == null ) return;
      // Proceeds only when d on n_3 returns true, calls b on it, and when the workbook's t flag is
      // false it lowers r by one and calls e; the sheet is then reloaded in the same way as undo.
      if ( ! this.workbook.n_3.d() ) return;

      org.apache.poi.hssf.usermodel.ax book = this.workbook;
      if ( book.n_3.d() )
      {
        book.n_3.b();
        if ( ! book.t )
        {
          book.r--;
          book.e();
        }
      }

      TableView tableView = getTableView();
      tableView.reloadSheet();
      if ( ! tableView.isEditingTextBox() ) tableView.requestFocus();
      tableView.refreshSelection();
    }
    catch (Throwable error)
    {
      com.dalnevia.office.exceptions.ErrorReporter.report(activity, error, null);
    }
  }

  @Override
  public final void onRowHeightChanged(int height)
  {
    // The inline editor's minimum height follows the row, so the editor stays at least as tall as
    // the row it covers.
    getTableView().setRowHeight(height);
    getInlineCellText().setMinHeight(height);
  }
}
