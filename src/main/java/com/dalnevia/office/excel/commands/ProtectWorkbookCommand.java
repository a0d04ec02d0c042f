/*
 * Protects the whole workbook as an undoable command, using a password hash and two lock options
 * for structure and windows. prepare saves the workbook's current lock options. redo applies the
 * new hash and options to its protection object, creating one when none exists. Undo sets the flag
 * back, clears the password data and restores the saved options. readState replays the command by
 * calling prepare and then redo.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.exceptions.ErrorReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.WorkbookProtection;

public class ProtectWorkbookCommand extends ExcelUndoCommand
{
	public WeakReference<ExcelViewer> _excelViewerRef = null;
	public HSSFWorkbook _workbook = null;
	
	/**
	 * Passed to passwordUtil.b(int) by redo; undo passes 0 instead.
	 */
	public int _passwordHash = 0;
	
	//Workbook protection options
	public boolean _lockStructure = true;
	public boolean _lockWindows = false;
	
	//Options before protecting, restored on undo
	private boolean _lockStructureOld = true;
	/**
	 * These defaults match the option defaults above and are what undo restores when
	 * prepare finds no protection object.
	 */
	private boolean _lockWindowsOld = false;	
	
	//private methods
	private ExcelViewer getViewer()
	{
		if(_excelViewerRef == null) return null;
		return _excelViewerRef.get();
	}
	
	private void refreshViewer()
	{
		ExcelViewer excelViewer = getViewer();
		if(excelViewer == null) return;		
		excelViewer.postUpdateLayout();
	}	
	
	/**
	 * Must run before the first redo, which overwrites the options read here. With no workbook or
	 * no protection object, the Old fields keep their defaults.
	 */
	public final void prepare()
	{
		if(_workbook == null) return;
		
		try
		{
			WorkbookProtection passwordUtil = _workbook.M();
			if(passwordUtil == null) return;
			
			_lockStructureOld = passwordUtil.b();
			_lockWindowsOld = passwordUtil.c();
		}
		catch(Throwable e)
		{
			ExcelViewer excelViewer = getViewer();
			if(excelViewer == null) return;
			
			excelViewer.reportException(e);
		}
	}
	
	@Override
	public final void writeState(RandomAccessFile randomAccessFile) throws IOException
	{
		// Stored as one int and two booleans, 4 + 1 + 1 = 6 bytes, which readState reads back in
		// the same order.
		randomAccessFile.writeInt(_passwordHash);
		
		randomAccessFile.writeBoolean(_lockStructure);
		randomAccessFile.writeBoolean(_lockWindows);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile randomAccessFile) throws IOException
	{
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		_workbook = workbook;
		
		_passwordHash = randomAccessFile.readInt();
		
		_lockStructure = randomAccessFile.readBoolean();
		_lockWindows = randomAccessFile.readBoolean();
		
		prepare();		
		redo();
	}
		
	@Override
	public final void undo()
	{
		if(_workbook == null) return;		
		try
		{
			WorkbookProtection passwordUtil = _workbook.M();
			//Only a protected workbook can be unprotected
			if(passwordUtil == null || passwordUtil.a) return;
			
			// Flag a set to true is what redo checks for before it protects again. The calls that
			// follow pass 0, three nulls and -1, matching the reset that ProtectSheetCommand.undo
			// does through named setters, and then pass the two saved options.
			passwordUtil.a = true;
			passwordUtil.b(0);
			passwordUtil.c(null);
			passwordUtil.b((String)null);
			passwordUtil.d(null);
			passwordUtil.b(-1L);
			passwordUtil.b(_lockStructureOld);
			passwordUtil.c(_lockWindowsOld);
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
		try
		{
			WorkbookProtection passwordUtil = _workbook.M();
			// A missing protection object is replaced by a new one. An existing object is left
			// alone when its flag a is already false.
			if(passwordUtil == null)
			{
				passwordUtil = new WorkbookProtection();
			}
			else
			{
				//Already protected
				if(!passwordUtil.a) return;
			}
			
			passwordUtil.a = false;
			passwordUtil.b(_passwordHash);
			passwordUtil.b(_lockStructure);
			passwordUtil.c(_lockWindows);
			// The new or reused object is stored into _workbook.j.s only when j is non-null.
			if(_workbook.j != null)
			{
				_workbook.j.s = passwordUtil;
			}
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
		// After release, prepare, undo and redo return at once because _workbook is null.
		if(_excelViewerRef != null)
		{
			_excelViewerRef.clear();
			_excelViewerRef = null;
		}
		_workbook = null;
	}
	
	@Override
	public final int getCommandId() { return 53; }
}
