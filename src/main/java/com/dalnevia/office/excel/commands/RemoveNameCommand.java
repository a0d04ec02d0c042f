/*
 * Deletes a defined name, found by its text and scope, as an undoable command. redo finds the
 * name's index in the workbook, keeps its NameRecord and removes it, and undo adds the kept record
 * back. Both skip the change when isScopeProtected is true, and both recalculate formulas
 * afterward. readState replays the command by calling redo.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.exceptions.ErrorReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;

public class RemoveNameCommand extends ExcelUndoCommand
{
	public WeakReference<ExcelViewer> _excelViewerRef = null;
	public HSSFWorkbook _workbook = null;
	
	/**
	 * Must be non-null before writeState, because writeUTF cannot write a null string.
	 */
	public String _name = null;
	/**
	 * Zero passes both the scope check and redo's guard. A negative scope makes redo do nothing.
	 */
	public int _scope = -1;
	/**
	 * Set by redo from the entry it removes and held only in memory. A command restored from state
	 * can be undone only if its redo in readState found the name.
	 */
	private NameRecord _nameRecord = null;
	
	private ExcelViewer getViewer()
	{
		if(_excelViewerRef == null) return null;
		return _excelViewerRef.get();
	}
	
	//A scope above zero refers to the sheet at index scope - 1
	private boolean isScopeProtected()
	{
		// Example: scope 3 checks the sheet at index 2. The result is true only when that sheet
		// has a protection object whose flag a is false, the state ProtectSheetCommand.redo
		// leaves.
		if(_workbook == null) return false;
		if(_scope <= 0) return false;
		
		HSSFSheet sheet = _workbook.f(_scope - 1);
		if(sheet == null) return false;
				
		SheetProtection protectedRanges = sheet.B();
		return protectedRanges != null && !protectedRanges.a;
	}
	
	private void refreshView()
	{
		ExcelViewer excelViewer = getViewer();
		if(excelViewer == null) return;
		
		TableView tableView = excelViewer.getTableView();
		if(tableView == null) return;
		
		// Passes true here, while RemoveConditionalFormattingZoneCommand passes false.
		tableView.recalcFormulas(true);
	}
	
	@Override
	public final void writeState(RandomAccessFile randomAccessFile) throws IOException
	{
		// writeUTF stores a two-byte length before the encoded text, so the name "Total" with
		// scope 0 takes 2 + 5 + 4 = 11 bytes.
		randomAccessFile.writeUTF(_name);		
		randomAccessFile.writeInt(_scope);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile randomAccessFile) throws IOException
	{
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		
		_workbook = workbook;
		
		_name = randomAccessFile.readUTF();		
		_scope = randomAccessFile.readInt();
		
		redo();
	}
	
	@Override
	public final void undo()
	{
		if(_workbook == null) return;
		if(_nameRecord == null) return;
		try
		{
			if(isScopeProtected() == true) return;
			
			//Restore the removed name
			_workbook.a(_nameRecord);			
			refreshView();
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
		if(_name == null) return;
		if(_scope < 0) return;
		try
		{
			if(isScopeProtected() == true) return;
			
			// A negative result ends redo without any change.
			int nameIndex = _workbook.a(_name, _scope);
			if(nameIndex < 0) return;
			
			// The record is taken before the removal so undo can add it back.
			_nameRecord = _workbook.h(nameIndex);
			_workbook.i(nameIndex);
			
			refreshView();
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
		if(_excelViewerRef != null)
		{
			_excelViewerRef.clear();
			_excelViewerRef = null;
		}
		_workbook = null;
		_name = null;
		_nameRecord = null;
	}
	
	@Override
	public final int getCommandId() { return 40; }
}
