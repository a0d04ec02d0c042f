/*
 * Merges a cell range, or with the merge flag false only splits, as an undoable command.
 * applyMerge records the workbook and sheet index and removes each merge that sheet.a(mergedRange)
 * reports as overlapping, keeping its address. For a merge it then adds the new range and updates
 * data validations, saving their old list first. redo repeats the removals and the addition from
 * the saved addresses; undo takes the new merge off, puts the old validation list back and re-adds
 * the removed merges.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;
import org.apache.poi.hssf.usermodel.DataValidations;

public class MergeSplitCellsCommand extends ExcelUndoCommand
{
    @Override
    public final int getCommandId() { return 20; } // merge

    @Override
    public final void release()
    {
        _workbook = null;
    }

    /**
     * Merges removed by applyMerge, in removal order; redo removes them again by address and undo
     * re-adds them.
     */
    ArrayList<org.apache.poi.hssf.b.CellRangeAddress> _overlappedMerges = new ArrayList<org.apache.poi.hssf.b.CellRangeAddress>();
    org.apache.poi.hssf.b.CellRangeAddress _mergedRange;
    HSSFWorkbook _workbook;
    /**
     * Index from _workbook.a(sheet); redo and undo look the sheet up by it.
     */
    int _sheetId;
    boolean _bIsMerge;
    /**
     * Validation list taken through f() before validation.b() changes it; stays null for a split
     * or when the sheet has no validations, and then undo leaves validations alone.
     */
    private ArrayList<DataValidations.DataValidation> _validationsOld = null;

    /**
     * Any Throwable inside is dropped unreported; _overlappedMerges then holds only the merges
     * removed before the failure.
     */
    public final void applyMerge(HSSFWorkbook workbook, HSSFSheet sheet, boolean bIsMerge, org.apache.poi.hssf.b.CellRangeAddress mergedRange)
    {
        _workbook = workbook;
        _sheetId = _workbook.a(sheet);
        _bIsMerge = bIsMerge;
        _mergedRange = mergedRange;

        try
        {
            if(isSheetProtected(sheet))
                return;

            ArrayList<Integer> overlappedMerges = sheet.a(mergedRange);
            org.apache.poi.hssf.b.CellRangeAddress tmpMergeRef;
            int num;
            int removedNum;
            // Worked case: overlapping indices [2, 5]; removing 2 turns 5 into 4, so the second
            // pass removes index 4, which is the same merge as before.
            for (int iRef = 0, numRefs = overlappedMerges.size(); iRef < numRefs; ++iRef)
            {
                removedNum = overlappedMerges.get(iRef);
                // The address is read with h() and saved before g() removes the merge at that
                // index.
                tmpMergeRef = sheet.h(removedNum);
                _overlappedMerges.add(tmpMergeRef);
                sheet.g(removedNum);
                // indices after the removed merge shift down by one
                for (int iNum = iRef + 1, numNums = overlappedMerges.size(); iNum < numNums; iNum++)
                {
                    num = overlappedMerges.get(iNum);
                    if (num > removedNum)
                        overlappedMerges.set(iNum, num - 1);
                }
            }

            // A split stops here, leaving the overlapping merges removed and adding nothing.
            if(bIsMerge)
            {
                sheet.b(_mergedRange);
                DataValidations validation = sheet.A();
                if (validation != null) {
                    _validationsOld = validation.f();
                    validation.b(_mergedRange);
                }
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Unlike applyMerge, this works from saved addresses, so no index bookkeeping is needed.
     */
    @Override
    public final void redo()
    {
        try {
            HSSFSheet sheet = _workbook.f(_sheetId);
            if(isSheetProtected(sheet))
                return;

            for (org.apache.poi.hssf.b.CellRangeAddress overlappedMerge : _overlappedMerges) sheet.d(overlappedMerge);

            if (_bIsMerge)
            {
                sheet.b(_mergedRange);

                DataValidations validation = sheet.A();
                if (validation != null)
                    validation.b(_mergedRange);
            }
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * The new merge goes first, then the validations, then the overlapped merges come back through
     * b().
     */
    @Override
    public final void undo()
    {
        try {
            HSSFSheet sheet = _workbook.f(_sheetId);
            if(isSheetProtected(sheet))
                return;

            if (_bIsMerge)
            {
                sheet.d(_mergedRange);
                DataValidations validation = sheet.A();
                if (validation != null && _validationsOld != null)
                    validation.a(_validationsOld);
            }
            for (org.apache.poi.hssf.b.CellRangeAddress overlappedMerge : _overlappedMerges) sheet.b(overlappedMerge);
        }
        catch (Throwable e)
        {
        }
    }

    /**
     * Reads sheet index, flag and range in writeState's order, then applyMerge recomputes and
     * reapplies the whole change on load.
     */
    @Override
    public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile fs) throws IOException
    {
        HSSFSheet sheet = workbook.f(fs.readInt());
        boolean bIsMerge = fs.readBoolean();
        org.apache.poi.hssf.b.CellRangeAddress mergedRange = new org.apache.poi.hssf.b.CellRangeAddress(0, 0, 0, 0);
        mergedRange.a(fs);
        applyMerge(workbook, sheet, bIsMerge, mergedRange);
    }

    /**
     * _mergedRange must be set, which applyMerge always does before anything can fail.
     */
    @Override
    public final void writeState(RandomAccessFile fs) throws IOException
    {
        fs.writeInt(_sheetId);
        fs.writeBoolean(_bIsMerge);
        _mergedRange.b(fs);
    }

    /**
     * A null sheet or one without SheetProtection counts as unprotected; otherwise the result is
     * the negation of prot.a.
     */
    private static boolean isSheetProtected(HSSFSheet sheet)
    {
        if(sheet == null)
            return false;

        SheetProtection prot = sheet.B();
        if(prot == null)
            return false;

        return !prot.a;
    }
}
