/*
 * Removes one named protected range from a sheet's protection as an undoable command. prepare
 * finds the range by the title in _nameOld and saves its password hash, hash value, algorithm
 * name, salt, spin count and cell range addresses. redo then removes that entry. Undo builds a new
 * protected range from the saved values and adds it to the sheet's protection object, creating
 * that object if needed. Only the sheet index and the title are stored, so readState runs prepare
 * and then redo to rebuild the saved values.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.exceptions.ErrorReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HashBytes;
import org.apache.poi.hssf.usermodel.SheetProtection;

public class RemoveRangeProtectionCommand extends ExcelUndoCommand
{
	public WeakReference<ExcelViewer> _excelViewerRef = null;
	public HSSFWorkbook _workbook = null;
	
	public int _sheetIndex = -1;
	
	/**
	 * Must be non-null before writeState, because writeUTF cannot write a null string; undo also
	 * uses it as the title of the rebuilt range.
	 */
	public String _nameOld = null;
	
	//State of the removed protected range, restored on undo
	private int _passwordHashOld = 0;
	private HashBytes _hashValueOld = null;
	private String _algorithmNameOld = null;
	private HashBytes _saltValueOld = null;
	/**
	 * Stays -1 until prepare reads a value; ProtectSheetCommand.undo sets the same value when it
	 * clears password data.
	 */
	private long _spinCountOld = -1;
	/**
	 * Stays null when prepare saves no address, and undo treats null or empty as nothing to
	 * restore.
	 */
	private ArrayList<CellRangeAddress> _rangesOld = null;
	
	//private methods
	private ExcelViewer getViewer()
	{
		if(_excelViewerRef == null) return null;
		return _excelViewerRef.get();
	}
	
	//public methods
	public final void prepare()
	{
		// A missing workbook, sheet, protection object or range leaves the saved values as they
		// were.
		if(_workbook == null) return;
		if(_sheetIndex < 0) return;
		
		try
		{
			HSSFSheet sheet = _workbook.f(_sheetIndex);
			if(sheet == null) return;
			
			SheetProtection protectedRanges = sheet.B();
			if(protectedRanges == null) return;

			// A negative index ends prepare without saving anything.
			int rangeIndex = protectedRanges.b(_nameOld);
			if(rangeIndex < 0) return;
			
			SheetProtection.ProtectedRange range = protectedRanges.b(rangeIndex);
			if(range == null) return;
			
			_passwordHashOld = range.getPasswordHash();
			_hashValueOld = range.getHashValue();
			_algorithmNameOld = range.getAlgorithmName();
			_saltValueOld = range.getSaltValue();
			_spinCountOld = range.getSpinCount();
			
			// Cleared first so that running prepare again does not append to the addresses saved
			// earlier.
			if(_rangesOld != null) _rangesOld.clear();
			
			int count = range.i();
			for(int i = 0 ; i < count ; i++)
			{
				CellRangeAddress cellRangeAddressRef = range.b(i);
				// Null addresses are skipped, so a range holding only nulls leaves _rangesOld null
				// or empty.
				if(cellRangeAddressRef == null) continue;
				
				if(_rangesOld == null)
				{
					_rangesOld = new ArrayList<CellRangeAddress>();
				}
				_rangesOld.add(cellRangeAddressRef);
			}			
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
		// An int followed by a UTF string: the title "Range1" takes 4 + 2 + 6 = 12 bytes.
		randomAccessFile.writeInt(_sheetIndex);
		randomAccessFile.writeUTF(_nameOld);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile randomAccessFile) throws IOException
	{
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		
		_workbook = workbook;
		
		_sheetIndex = randomAccessFile.readInt();
		_nameOld = randomAccessFile.readUTF();
		//Capture the range before removing its protection
		prepare();
		
		redo();
	}
	
	@Override
	public final void undo()
	{
		if(_workbook == null) return;
		if(_sheetIndex < 0) return;
		if(_nameOld == null) return;
		// Without saved addresses there is no range to rebuild.
		if(_rangesOld == null) return;
		try
		{
			//Insert range protection
			int rangeCount = _rangesOld.size();
			if(rangeCount <= 0) return;
			
			HSSFSheet sheet = _workbook.f(_sheetIndex);
			if(sheet == null) return;	
						
			SheetProtection.ProtectedRange protectedRange = new SheetProtection.ProtectedRange();
			// Flag a false matches what ProtectSheetCommand.redo sets on each range of a sheet it
			// protects.
			protectedRange.a = false;
			protectedRange.setPasswordHash(_passwordHashOld);
			protectedRange.setHashValue(_hashValueOld);
			protectedRange.setAlgorithmName(_algorithmNameOld);
			protectedRange.setSaltValue(_saltValueOld);
			protectedRange.setSpinCount(_spinCountOld);			
			protectedRange.setTitle(_nameOld);
			
			for(int i = 0 ; i < rangeCount ; i++)
			{
				CellRangeAddress cellRangeAddressRef = _rangesOld.get(i);
				if(cellRangeAddressRef == null) continue;
				
				protectedRange.a(cellRangeAddressRef);
			}

			//Check that at least one range was added
			rangeCount = protectedRange.i();
			if(rangeCount <= 0) return;
			
			SheetProtection protectedRanges = sheet.B();			
			// A sheet without a protection object gets a new one. An existing object takes the
			// range only while its flag a is true, the state ProtectSheetCommand.undo leaves.
			if(protectedRanges == null)
			{
				protectedRanges = new SheetProtection();
			}
			else
			{
				if(!protectedRanges.a) return;
			}
			
			protectedRanges.a(protectedRange);
			// Reached for both new and reused protection objects.
			sheet.a(protectedRanges);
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
		if(_nameOld == null) return;
		
		try
		{
			HSSFSheet sheet = _workbook.f(_sheetIndex);
			if(sheet == null) return;	
						
			SheetProtection protectedRanges = sheet.B();			
			// Redo acts only while flag a is true, so it removes nothing from a sheet that
			// ProtectSheetCommand has protected.
			if(protectedRanges == null || !protectedRanges.a) return;

			int rangeIndex = protectedRanges.b(_nameOld);
			if(rangeIndex < 0) return;
			
			// Removes the entry found for _nameOld; undo rebuilds it from what prepare
			// saved in readState.
			protectedRanges.c(rangeIndex);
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
		// Drops the saved values along with the references. _passwordHashOld and _spinCountOld
		// keep their numbers, but undo returns early once _workbook and _rangesOld are null.
		if(_excelViewerRef != null)
		{
			_excelViewerRef.clear();
			_excelViewerRef = null;
		}
		
		_workbook = null;		
		_nameOld = null;	
		
		_hashValueOld = null;
		_algorithmNameOld = null;
		_saltValueOld = null;
		
		_rangesOld = null;
	}
	
	@Override
	public final int getCommandId() { return 58; }
}
