/*
 * Records and applies protection for one sheet as an undoable command. The caller sets the public
 * fields with the sheet index, a password hash and fifteen lock options. prepare then saves the
 * sheet's current lock options into the Old fields, and redo writes the new options onto the
 * sheet's protection object, creating one when the sheet has none. Undo sets the protection flag
 * back, clears the password data and restores the saved options. writeState and readState store
 * and replay the command, and readState calls prepare before redo so the saved options show the
 * sheet as it was before protection.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.exceptions.ErrorReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;

public class ProtectSheetCommand extends ExcelUndoCommand
{
	/**
	 * Held weakly so the command does not keep the viewer alive. getViewer returns null once the
	 * viewer has been collected or release has run, and every caller then skips its refresh or
	 * error report.
	 */
	public WeakReference<ExcelViewer> _excelViewerRef = null;
	/**
	 * Set by the caller or by readState and cleared by release; prepare, undo and redo all return
	 * at once while it is null.
	 */
	public HSSFWorkbook _workbook = null;
	
	/**
	 * -1 means unset; prepare, undo and redo do nothing while it is negative.
	 */
	public int _sheetIndex = -1;
	
	/**
	 * Written onto the protection object by redo. Undo does not restore an earlier hash: it passes
	 * 0 and clears the other password fields.
	 */
	public int _passwordHash = 0;
	
	//Sheet protection options
	public boolean _selectLockedCells = false;
	public boolean _selectUnlockedCells = false;
	/**
	 * Each option goes to the lock method of the same name in redo, and writeState and readState
	 * store the options in this field order.
	 */
	public boolean _formatCells = true;
	public boolean _formatColumns = true;
	public boolean _formatRows = true;
	public boolean _insertColumns = true;
	public boolean _insertRows = true;
	public boolean _insertHyperlinks = true;
	public boolean _deleteColumns = true;
	public boolean _deleteRows = true;
	public boolean _sort = true;
	public boolean _autoFilter = true;
	public boolean _pivotTables = true;
	public boolean _objects = false;
	public boolean _scenarios = false;
	
	//Options before protecting, restored on undo
	private boolean _selectLockedCellsOld = false;
	/**
	 * These defaults equal the option defaults above and stay in force when prepare finds
	 * no protection object.
	 */
	private boolean _selectUnlockedCellsOld = false;
	private boolean _formatCellsOld = true;
	private boolean _formatColumnsOld = true;
	private boolean _formatRowsOld = true;
	private boolean _insertColumnsOld = true;
	private boolean _insertRowsOld = true;
	private boolean _insertHyperlinksOld = true;
	private boolean _deleteColumnsOld = true;
	private boolean _deleteRowsOld = true;
	private boolean _sortOld = true;
	private boolean _autoFilterOld = true;
	private boolean _pivotTablesOld = true;
	private boolean _objectsOld = false;
	private boolean _scenariosOld = false;
	
	//private methods
	private ExcelViewer getViewer()
	{
		if(_excelViewerRef == null) return null;
		return _excelViewerRef.get();
	}
	
	/**
	 * Asks the viewer to redo its layout after protection changes; does nothing once the viewer is
	 * gone.
	 */
	private void refreshViewer()
	{
		ExcelViewer excelViewer = getViewer();
		if(excelViewer == null) return;
		excelViewer.postUpdateLayout();
	}
	
	//public methods
	public final void prepare()
	{
		// Must run before the first redo, because it reads the options the sheet has now and redo
		// overwrites them. If the workbook, index, sheet or protection object is missing, the Old
		// fields keep their defaults, and undo writes those back.
		if(_workbook == null) return;
		if(_sheetIndex < 0) return;
		
		try
		{
			HSSFSheet sheet = _workbook.f(_sheetIndex);
			if(sheet == null) return;
			
			SheetProtection protectedRanges = sheet.B();			
			if(protectedRanges == null) return;
			
			_selectLockedCellsOld = protectedRanges.isSelectLockedCellsLocked();
			_selectUnlockedCellsOld = protectedRanges.isSelectUnlockedCellsLocked();
			_formatCellsOld = protectedRanges.isFormatCellsLocked();
			_formatColumnsOld = protectedRanges.isFormatColumnsLocked();
			_formatRowsOld = protectedRanges.isFormatRowsLocked();
			_insertColumnsOld = protectedRanges.isInsertColumnsLocked();
			_insertRowsOld = protectedRanges.isInsertRowsLocked();
			_insertHyperlinksOld = protectedRanges.isInsertHyperlinksLocked();
			_deleteColumnsOld = protectedRanges.isDeleteColumnsLocked();
			_deleteRowsOld = protectedRanges.isDeleteRowsLocked();
			_sortOld = protectedRanges.isSortLocked();
			_autoFilterOld = protectedRanges.isAutoFilterLocked();
			_pivotTablesOld = protectedRanges.isPivotTablesLocked();
			_objectsOld = protectedRanges.isObjectsLocked();
			_scenariosOld = protectedRanges.isScenariosLocked();
		}
		catch(Throwable e)
		{
			// Any Throwable, runtime errors included, is reported through the viewer if it still
			// exists and is otherwise dropped; Old fields read before the failure keep their new
			// values.
			ExcelViewer excelViewer = getViewer();
			if(excelViewer == null) return;
			
			ErrorReporter.reportException(excelViewer, e);
		}
	}
	
	@Override
	public final void writeState(RandomAccessFile randomAccessFile) throws IOException
	{	
		// The layout is two ints followed by fifteen booleans, 4 + 4 + 15 = 23 bytes, and
		// readState must read the same fields in the same order.
		randomAccessFile.writeInt(_sheetIndex);
		
		randomAccessFile.writeInt(_passwordHash);
		
		randomAccessFile.writeBoolean(_selectLockedCells);
		randomAccessFile.writeBoolean(_selectUnlockedCells);
		randomAccessFile.writeBoolean(_formatCells);
		randomAccessFile.writeBoolean(_formatColumns);
		randomAccessFile.writeBoolean(_formatRows);
		randomAccessFile.writeBoolean(_insertColumns);
		randomAccessFile.writeBoolean(_insertRows);
		randomAccessFile.writeBoolean(_insertHyperlinks);
		randomAccessFile.writeBoolean(_deleteColumns);
		randomAccessFile.writeBoolean(_deleteRows);
		randomAccessFile.writeBoolean(_sort);		
		randomAccessFile.writeBoolean(_autoFilter);	
		randomAccessFile.writeBoolean(_pivotTables);
		randomAccessFile.writeBoolean(_objects);
		randomAccessFile.writeBoolean(_scenarios);		
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile randomAccessFile) throws IOException
	{
		// The viewer and workbook are not part of the stored state, so they are bound here to the
		// ones the command is replayed against.
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		
		_workbook = workbook;
		
		_sheetIndex = randomAccessFile.readInt();
		
		_passwordHash = randomAccessFile.readInt();
		
		_selectLockedCells = randomAccessFile.readBoolean();
		_selectUnlockedCells = randomAccessFile.readBoolean();
		_formatCells = randomAccessFile.readBoolean();
		_formatColumns = randomAccessFile.readBoolean();
		_formatRows = randomAccessFile.readBoolean();
		_insertColumns = randomAccessFile.readBoolean();
		_insertRows = randomAccessFile.readBoolean();
		_insertHyperlinks = randomAccessFile.readBoolean();
		_deleteColumns = randomAccessFile.readBoolean();
		_deleteRows = randomAccessFile.readBoolean();
		_sort = randomAccessFile.readBoolean();
		_autoFilter = randomAccessFile.readBoolean();
		_pivotTables = randomAccessFile.readBoolean();
		_objects = randomAccessFile.readBoolean();
		_scenarios = randomAccessFile.readBoolean();
		
		// Calling prepare first lets the Old fields capture the options from before redo applies
		// protection again.
		prepare();
		
		redo();
	}	
	
	@Override
	public final void undo()
	{
		if(_workbook == null) return;
		if(_sheetIndex < 0) return;
		
		try
		{
			HSSFSheet sheet = _workbook.f(_sheetIndex);
			if(sheet == null) return;
			
			SheetProtection protectedRanges = sheet.B();
			//Only a protected sheet can be unprotected
			if(protectedRanges == null || protectedRanges.a) return;
			
			// Flag a set to true is the state redo needs on an existing object before it protects
			// again, so undo and redo alternate; undo itself returns when the flag is already
			// true.
			protectedRanges.a = true;
			// Clears all password data: hash 0, no hash value, algorithm or salt, and spin count
			// -1, the same value RemoveRangeProtectionCommand uses for an unread spin count.
			protectedRanges.setPasswordHash(0);
			protectedRanges.setHashValue(null);
			protectedRanges.setAlgorithmName(null);
			protectedRanges.setSaltValue(null);
			protectedRanges.setSpinCount(-1L);
			
			// Restores what prepare saved, or the field defaults if prepare found no protection
			// object.
			protectedRanges.lockSelectLockedCells(_selectLockedCellsOld);
			protectedRanges.lockSelectUnlockedCells(_selectUnlockedCellsOld);
			protectedRanges.lockFormatCells(_formatCellsOld);
			protectedRanges.lockFormatColumns(_formatColumnsOld);
			protectedRanges.lockFormatRows(_formatRowsOld);
			protectedRanges.lockInsertColumns(_insertColumnsOld);
			protectedRanges.lockInsertRows(_insertRowsOld);
			protectedRanges.lockInsertHyperlinks(_insertHyperlinksOld);
			protectedRanges.lockDeleteColumns(_deleteColumnsOld);
			protectedRanges.lockDeleteRows(_deleteRowsOld);
			protectedRanges.lockSort(_sortOld);
			protectedRanges.lockAutoFilter(_autoFilterOld);
			protectedRanges.lockPivotTables(_pivotTablesOld);
			protectedRanges.lockObjects(_objectsOld);
			protectedRanges.lockScenarios(_scenariosOld);
			//refresh cell table
			refreshViewer();
		}
		catch(Throwable e)
		{
			ExcelViewer excelViewer = getViewer();
			if(excelViewer == null) return;
			
			ErrorReporter.reportException(excelViewer, e);
		}
	}
	
	@Override
	public final void redo()
	{
		if(_workbook == null) return;
		if(_sheetIndex < 0) return;
		
		try
		{
			HSSFSheet sheet = _workbook.f(_sheetIndex);
			if(sheet == null) return;
			
			SheetProtection protectedRanges = sheet.B();
			// A sheet without a protection object gets a new one, which is passed to sheet.a at
			// the end. An existing object is reused, but redo returns early when its flag a is
			// already false.
			if(protectedRanges == null)
			{
				protectedRanges = new SheetProtection();
			}
			else
			{
				//Already protected
				if(!protectedRanges.a) return;
			}
			
			// Flag a false is the state undo requires before it unprotects, and the state
			// RemoveNameCommand and RemoveRangeProtectionCommand treat as a protected sheet.
			protectedRanges.a = false;
			protectedRanges.setPasswordHash(_passwordHash);
			
			protectedRanges.lockSelectLockedCells(_selectLockedCells);
			protectedRanges.lockSelectUnlockedCells(_selectUnlockedCells);			
			protectedRanges.lockFormatCells(_formatCells);
			protectedRanges.lockFormatColumns(_formatColumns);
			protectedRanges.lockFormatRows(_formatRows);
			protectedRanges.lockInsertColumns(_insertColumns);
			protectedRanges.lockInsertRows(_insertRows);
			protectedRanges.lockInsertHyperlinks(_insertHyperlinks);
			protectedRanges.lockDeleteColumns(_deleteColumns);
			protectedRanges.lockDeleteRows(_deleteRows);
			protectedRanges.lockSort(_sort);
			protectedRanges.lockAutoFilter(_autoFilter);
			protectedRanges.lockPivotTables(_pivotTables);
			protectedRanges.lockObjects(_objects);
			protectedRanges.lockScenarios(_scenarios);
			
			// Every protected range held by the protection object also gets its own flag a set to
			// false.
			int rangeCount = protectedRanges.F();
			for(int i = 0 ; i < rangeCount ; i++)
			{
				SheetProtection.ProtectedRange protectedRange = protectedRanges.b(i);
				if(protectedRange == null) continue;
				
				protectedRange.a = false;
			}			
			
			// Reached for both new and reused protection objects, so the sheet always receives the
			// object that was just changed.
			sheet.a(protectedRanges);		
			//refresh cell table
			refreshViewer();
		}
		catch(Throwable e)
		{
			ExcelViewer excelViewer = getViewer();
			if(excelViewer == null) return;
			
			ErrorReporter.reportException(excelViewer, e);
		}
	}
	
	@Override
	public final void release()
	{
		// After release, prepare, undo and redo do nothing because their workbook null checks
		// return early.
		if(_excelViewerRef != null)
		{
			_excelViewerRef.clear();
			_excelViewerRef = null;
		}
		
		_workbook = null;
	}
	
	@Override
	public final int getCommandId() { return 55; }
}
