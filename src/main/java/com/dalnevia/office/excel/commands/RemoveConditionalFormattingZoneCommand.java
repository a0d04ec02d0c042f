/*
 * Removes one conditional formatting zone, chosen by index, from one sheet as an undoable command.
 * readState and redo call removeZone, which keeps the removed zone in _zone before deleting it,
 * and undo puts that zone back at the same index. Neither direction changes a sheet for which
 * isSheetProtected is true. Undo and redo then ask the table view to recalculate formulas.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.exceptions.ErrorReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;

public class RemoveConditionalFormattingZoneCommand extends ExcelUndoCommand
{
	public WeakReference<ExcelViewer> _excelViewerRef = null;
	public HSSFWorkbook _workbook = null;
	
	public int _sheetIndex = -1;
	/**
	 * Filled by removeZone and held only in memory, because writeState stores just the two
	 * indexes. Undo has nothing to restore until a removal has run, and release clears it.
	 */
	private org.apache.poi.hssf.usermodel.ConditionalFormats.ConditionalFormat _zone = null;
	/**
	 * Position within the sheet's conditional formats; undo reinserts the zone at this same
	 * position.
	 */
	public int _zoneIndex = -1;
	
	private ExcelViewer getViewer()
	{
		if(_excelViewerRef == null) return null;
		return _excelViewerRef.get();
	}
	
	/**
	 * Returns false for a null sheet or for a sheet without a protection object, so both count as
	 * editable.
	 */
	private static boolean isSheetProtected(HSSFSheet sheet)
	{
		if(sheet == null) return false;
		SheetProtection protectedRanges = sheet.B();
		if(protectedRanges == null) return false;
		return protectedRanges.u();
	}
	
	private void removeZone(HSSFSheet sheet)
	{
		// On a protected sheet it returns before _zone is touched, so any zone saved earlier stays
		// available to undo.
		if(isSheetProtected(sheet) == true) return;
		org.apache.poi.hssf.usermodel.ConditionalFormats conditionalFormatting = sheet.u();
		if(conditionalFormatting == null) return;
		
		//Keep the removed zone for undo
		_zone = conditionalFormatting.f(_zoneIndex);
		conditionalFormatting.g(_zoneIndex);			
		// Called after each removal here and after each insertion in undo, with the sheet as its
		// argument.
		conditionalFormatting.a(sheet);
	}
	
	private void refreshView()
	{
		ExcelViewer excelViewer = getViewer();
		if(excelViewer == null) return;
		
		TableView tableView = excelViewer.getTableView();
		if(tableView == null) return;
		
		tableView.recalcFormulas(false);
	}
	
	@Override
	public final void writeState(RandomAccessFile randomAccessFile) throws IOException
	{
		// Two ints, 4 + 4 = 8 bytes, read back in the same order by readState.
		randomAccessFile.writeInt(_sheetIndex);
		randomAccessFile.writeInt(_zoneIndex);
	}

	@Override
	public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile randomAccessFile) throws IOException
	{
		_excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
		
		_workbook = workbook;
		
		_sheetIndex = randomAccessFile.readInt();
		_zoneIndex = randomAccessFile.readInt();
		
		// Applies the removal at once, so a replayed command leaves the zone removed and _zone
		// ready for undo.
		HSSFSheet sheet = _workbook.f(_sheetIndex);		
		removeZone(sheet);
	}
	
	@Override
	public final void undo()
	{
		if(_workbook == null) return;
		if(_sheetIndex < 0) return;
		// _zone stays null until removeZone has run on an unprotected sheet, so undo before any
		// removal does nothing.
		if(_zone == null) return;
		if(_zoneIndex < 0) return;
		
		try
		{
			HSSFSheet sheet = _workbook.f(_sheetIndex);
			if(sheet == null) return;	
			
			if(isSheetProtected(sheet) == false)
			{
				org.apache.poi.hssf.usermodel.ConditionalFormats conditionalFormatting = sheet.u();
						
				if(conditionalFormatting != null)
				{
					conditionalFormatting.a(_zoneIndex, _zone);
					conditionalFormatting.a(sheet);
				}
			}
			
			// Runs even when the sheet is protected and nothing was reinserted.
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
		if(_sheetIndex < 0) return;
		if(_zoneIndex < 0) return;
		try
		{
			HSSFSheet sheet = _workbook.f(_sheetIndex);
			if(sheet == null) return;	
			
			// Captures _zone again, so repeated undo and redo cycles always hold the zone removed
			// most recently.
			removeZone(sheet);
			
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
		_zone = null;
	}
	
	@Override
	public final int getCommandId() { return 38; }
}
