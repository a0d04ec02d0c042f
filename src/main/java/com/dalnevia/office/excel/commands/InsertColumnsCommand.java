package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.exceptions.ErrorReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;

/**
 * Undoable insertion of columns into one sheet. Load replays it from the state that writeState
 * saved.
 */
public class InsertColumnsCommand extends ExcelUndoCommand {

    // command id 73 stores the column count, id 5 always inserts a single column
    private int _commandId = 73;
    private int _sheetId;
    private int _column;
    private int _number;

    private WeakReference<ExcelViewer> _excelViewerRef = null;
    HSSFWorkbook _workbook;

    public InsertColumnsCommand() {
        super();
    }

    /**
     * The byte argument only selects the single-column variant. Its value is never read.
     */
    public InsertColumnsCommand(byte ignore) {
        super();
        _commandId = 5;
    }

    /**
     * Returns early when no viewer is held or the viewer has been collected, so the workbook is
     * then not marked as edited.
     */
    private void updateViewAfterEdit()
    {
        final ExcelViewer excelViewer;
        if (_excelViewerRef == null) {
            excelViewer = null;
        } else {
            excelViewer = _excelViewerRef.get();
        }
        if (excelViewer == null) {
            return;
        }
        // the document is now editing status
        _workbook.A = true;
        // check if there are formulas in workbook, and prompt user if required
        if (_workbook.x() != 0) {
            excelViewer.showStatusRes(R.string.formula_rec);
        }
        TableView tableView = excelViewer.getTableView();
        if (tableView != null) {
            tableView.refreshView();
        }
    }

    public final void insertColumns(final ExcelViewer excelViewer, final HSSFSheet sheet, final int column, final int number) {
        // Held weakly so this command does not keep the viewer reachable.
        _excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
        _workbook = sheet.m();
        _sheetId = _workbook.a(sheet);
        _column = column;
        _number = number;

        try {
        	// check to see if sheet is protected and that we can insert columns
        	if (isSheetLocked(sheet)) {
        		return;
        	}
        	
            // The end passed below is never less than the insertion column.
            int lastColumn = sheet.n();
            lastColumn = Math.max(column, lastColumn);
            HSSFSheet.c();
            sheet.a(column, lastColumn, number, true, column,
                    255);
            updateViewAfterEdit();
        }
        catch (Throwable t) {
            if (excelViewer != null) {
                ErrorReporter.report(excelViewer, t);
            }
        }
    }

    @Override
    public final int getCommandId() {
        return _commandId;
    }

    @Override
    public final void readState(final ExcelViewer excelViewer, final HSSFWorkbook workBook, final RandomAccessFile raFile) throws IOException
    {
        final int sheetIndex = raFile.readInt();
        final int column = raFile.readInt();
        // Must read fields in the order writeState writes them. Id 5 stores no count field, so its
        // count is always 1.
        final int number = (_commandId == 73) ?
                                raFile.readInt() : 1;
        final HSSFSheet sheet = workBook.f(sheetIndex);
        insertColumns(excelViewer, sheet, column, number);
    }

    @Override
    public final void writeState(RandomAccessFile raFile) throws IOException
    {
        // write out the sheet index
        raFile.writeInt(_sheetId);
        // the position of the inserted column
        raFile.writeInt(_column);
        // the number of columns inserted, stored only for command id 73
        if (_commandId == 73) {
            raFile.writeInt(_number);
        }
    }

    @Override
    public final void release()
    {
        _workbook = null;
    }

    @Override
    public final void redo()
    {
        // Failures here are reported like those in insertColumns.
        try {
            HSSFSheet sheet = _workbook.f(_sheetId);
        	// check to see if sheet is protected and that we can insert columns
        	if (isSheetLocked(sheet)) {
        		return;
        	}
        	
            int lastColumn = sheet.n();
            lastColumn = Math.max(_column, lastColumn);
            HSSFSheet.c();
            
            sheet.a(_column, lastColumn, _number, true, _column, 255);
            updateViewAfterEdit();
        }
        catch (Throwable t) {
            reportFailure(t);
        }
    }

    @Override
    public final void undo()
    {
        try {
            HSSFSheet sheet = _workbook.f(_sheetId);
        	// check to see if sheet is protected and that we can insert columns
        	if (isSheetLocked(sheet)) {
        		return;
        	}
        	
            // Reverses the insertion by starting right after the inserted block with a negative
            // count. For example, 3 columns inserted at 4 give start 7 and count -3.
            final int column = _column + _number;
            int lastColumn = sheet.n();
            lastColumn = Math.max(column, lastColumn);

            HSSFSheet.c();
            sheet.a(column, lastColumn, -_number, true, column,
                    255);
            updateViewAfterEdit();
        }
        catch (Throwable t) {
            reportFailure(t);
        }
    }

    /**
     * Reports a failure through the viewer if it is still held.
     */
    private void reportFailure(Throwable t) {
        final ExcelViewer excelViewer = (_excelViewerRef == null) ? null : _excelViewerRef.get();
        if (excelViewer != null) {
            ErrorReporter.report(excelViewer, t);
        }
    }

    /**
     * Method to check if a sheet's "Insert Columns" is locked.
     */
    private static boolean isSheetLocked(HSSFSheet sheet) {
        // A missing sheet or protection record counts as unlocked, so only the protection flag can
        // block the edit.
        if (sheet == null) {
            return false;
        }
        SheetProtection protections = sheet.B();
        if (protections == null) {
            return false;
        }
        return protections.x();
    }
}
