/*
 * Adds a named sheet to a workbook as an undoable command. insertSheet and redo create the sheet
 * by name and schedule the viewer to select it and refresh. Before doing so they record the
 * viewer's active sheet, and undo reselects that sheet and removes the sheet found by its name.
 * All three steps do nothing when the workbook protection's n() returns true, and they report
 * errors through the viewer only if it is still held.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.WorkbookProtection;

public class InsertSheetCommand extends ExcelUndoCommand
{

    int _prevSheetIndex = 0;
    String _name;
    HSSFWorkbook _workBook;
    WeakReference<ExcelViewer> _excelViewerRef = null;

    @Override
    public final void release()
    {
        if (_excelViewerRef != null) {
            _excelViewerRef.clear();
            _excelViewerRef = null;
        }
        _workBook = null;
    }

    /**
     * Commits any open editor first, including a formula being typed, so that the switch to the
     * new sheet does not lose that input.
     */
    public final void insertSheet(final ExcelViewer excelViewer,
            final HSSFWorkbook workBook, final String name)
    {
        try {
            _workBook = workBook;
            _name = name;
            _excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
            if (excelViewer != null) {
                _prevSheetIndex = excelViewer.getActiveSheetIndex();
            }

            if (isSheetProtected()) {
                return;
            }

            final HSSFSheet sheet = _workBook.b(name);
            final int sidx = _workBook.a(sheet);
            if (excelViewer != null) {
                // commit unfinished editing, a formula being typed too
                excelViewer.commitEditor(true, false);
                excelViewer.scheduleSelectSheet(sidx);
                excelViewer.scheduleRefresh();
            }
            // check if there are formulas in workbook, and prompt user if
            // required
            if (_workBook.x() != 0 && excelViewer != null) {
                excelViewer.showStatusRes(R.string.formula_rec);
            }
        }
        catch (Throwable t) {
            if (excelViewer != null) {
                excelViewer.reportException(t);
            }
        }
    }

    @Override
    public final void redo()
    {
        try {
            if (isSheetProtected()) {
                return;
            }

            ExcelViewer excelViewer = getViewer();
            if (excelViewer != null) {
                _prevSheetIndex = excelViewer.getActiveSheetIndex();
            }

            HSSFSheet sheet = _workBook.b(_name);
            final int index = _workBook.a(sheet);
            if (excelViewer != null) {
                excelViewer.scheduleSelectSheet(index);
            }
            if (excelViewer != null) {
                excelViewer.scheduleRefresh();
            }
        }
        catch (Throwable t) {
            ExcelViewer excelViewer = getViewer();
            if (excelViewer != null) {
                excelViewer.reportException(t);
            }
        }
    }

    @Override
    public final void undo()
    {
        try {
            if (isSheetProtected()) {
                return;
            }

            ExcelViewer excelViewer = getViewer();
            if (excelViewer != null) {
                excelViewer.scheduleSelectSheet(_prevSheetIndex);
            }

            // The sheet is found by the stored name, not by an index, so undo removes the sheet
            // whose name matches at the time it runs.
            int index = _workBook.a(_name);
            _workBook.b(index, false);
            if (excelViewer != null) {
                excelViewer.scheduleRefresh();
            }
        }
        catch (Throwable t) {
            ExcelViewer excelViewer = getViewer();
            if (excelViewer != null) {
                excelViewer.reportException(t);
            }
        }
    }

    @Override
    public final int getCommandId()
    {
        return 11;
    }

    /**
     * Persisted state is only the sheet name; reading it replays insertSheet, so the active sheet
     * is captured again on load.
     */
    @Override
    public final void readState(final ExcelViewer excelViewer,
            final HSSFWorkbook workBook, final RandomAccessFile raFile)
                    throws IOException
    {
        insertSheet(excelViewer, workBook, raFile.readUTF());
    }

    @Override
    public final void writeState(RandomAccessFile raFile) throws IOException
    {
        raFile.writeUTF(_name);
    }

    private ExcelViewer getViewer()
    {
        return _excelViewerRef == null ? null : _excelViewerRef.get();
    }

    private boolean isSheetProtected()
    {
        if (_workBook == null) {
            return false;
        }
        WorkbookProtection protection = _workBook.M();
        if (protection == null) {
            return false;
        }
        return protection.n();
    }

}
