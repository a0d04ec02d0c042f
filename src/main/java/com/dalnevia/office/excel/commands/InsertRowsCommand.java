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
 * Undoable insertion of rows into one sheet. Load replays it from the state that writeState saved.
 */
public class InsertRowsCommand extends ExcelUndoCommand 
{

    // command id 72 stores the row count, id 1 always inserts a single row
    private int _commandId = 72;
    private int _sheetId;
    private int _row;
    private int _number;
    
	private WeakReference<ExcelViewer> _excelViewerRef = null;
	HSSFWorkbook _workbook;
    
    public InsertRowsCommand() 
    {
        super();
    }
    
    /**
     * The byte argument only selects the single-row variant. Its value is never read.
     */
    public InsertRowsCommand(byte ignore)
    {
        super();
        _commandId = 1;
    }
    
    /**
     * Returns early with no live viewer, so the workbook is then not marked as edited. Rows are
     * refreshed after the whole view.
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
        
        // The document is now editing status
        _workbook.A = true;
        if (_workbook.x() != 0) {
            excelViewer.showStatusRes(R.string.formula_rec);
        }
        TableView tableView = excelViewer.getTableView();
        if (tableView != null) {
            tableView.refreshView();
            tableView.rebuildRowOffsets();
        }
    }
    
    public final void insertRows(final ExcelViewer excelViewer, final HSSFSheet sheet, final int row, final int number) {
    	_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
    	_workbook = sheet.m();
    	_sheetId = _workbook.a(sheet);
    	_row = row;
    	_number = number;
    	
    	try {
            
    		// check to see if sheet is protected and that we can insert rows
    		if (isSheetLocked(sheet)) {
    			return;
    		}
    		
    		// Unlike the column command, the end passed below is used as is, not raised to the
    		// insertion row.
    		int lastRow = sheet.g;
    		HSSFSheet.b();
    		sheet.a(row, lastRow, number, true, true, row, 65535, false);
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
        final int row = raFile.readInt();
        // Must read fields in the order writeState writes them. Id 1 stores no count field and
        // always inserts one row.
        final int number = (_commandId == 72) ?
                                raFile.readInt() : 1;
        final HSSFSheet sheet = workBook.f(sheetIndex);
        insertRows(excelViewer, sheet, row, number);
    }

    @Override
    public final void writeState(RandomAccessFile raFile) throws IOException
    {
        // write out the sheet index
        raFile.writeInt(_sheetId);
        // the position of the inserted row
        raFile.writeInt(_row);                           
        // the number of rows inserted, stored only for command id 72
        if (_commandId == 72) {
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
        // Failures here are reported when a viewer is still available.
        try {
        	HSSFSheet sheet = _workbook.f(_sheetId);
        	// check to see if sheet is protected and that we can insert rows
        	if (isSheetLocked(sheet)) {
        		return;
        	}
        	
        	int lastRow = sheet.g;
        	HSSFSheet.b();
        	sheet.a(_row, lastRow, _number, true, true, _row, 65535, false);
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
        	// check to see if sheet is protected and that we can insert rows
        	if (isSheetLocked(sheet)) {
        		return;
        	}
        	
        	// Starts right after the inserted block with a negative count. For example, 2 rows
        	// inserted at 10 give start 12 and count -2.
        	int row = _row + _number;
        	int lastRow = sheet.g;
        	HSSFSheet.b();
        	sheet.a(row, lastRow, -_number, true, true, row, 65535, false);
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
	 * Method to check if a sheet's "Insert Rows" is locked.
	 */
	private static boolean isSheetLocked(HSSFSheet sheet) {
		// A missing sheet or protection record counts as unlocked.
		if (sheet == null) {
			return false;
		}
		
		SheetProtection protections = sheet.B();
		if (protections == null) {
			return false;
		}
		return protections.y();
	}
}
