/*
 * Pastes sheet 0 of a clipboard workbook into a destination sheet as an undoable command built on
 * SaveCellsRangeCommand. paste shifts the clipboard sheet so the copied selection lines up with
 * the target cell, widens the range over the user's selection when one cell was copied, has the
 * base class save the target range, then calls pasteCells. pasteCells clears the target cells,
 * then either hands a multi-cell range to CellRangePaster or repeats the single source cell, with
 * its formula offsets, hyperlink and properties, over every target cell. writeState stores the
 * clipboard workbook after the base state as a length-prefixed blob, and readState reads it back
 * and reruns pasteCells.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.clipboard.CellRangePaster;
import com.dalnevia.office.excel.clipboard.clipboard.ClipboardSource;
import com.dalnevia.office.excel.save.writer.ClipboardWriter;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.exceptions.PasswordInvalidException;
import com.dalnevia.office.exceptions.UnsupportedCryptographyException;
import com.dalnevia.office.exceptions.UnsupportedFileFormatException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.a.SheetModel;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.FormulaShifter;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class PasteCommand extends SaveCellsRangeCommand
{
    @Override
    public final int getCommandId() { return 10; } //paste

    /**
     * Source workbook whose sheet 0 is pasted; set at the end of paste or by readState, and let go
     * through a(1) in release.
     */
    HSSFWorkbook _clipbook;
    WeakReference<ExcelViewer> _excelViewerRef = null;
    /**
     * The user's selection size; used only to stretch the range when a single cell was copied.
     */
    int _selectedRows = 0, _selectedCols = 0;

    public final void paste(ExcelViewer excelViewer, HSSFWorkbook clipbook, HSSFSheet sheetDest, int firstRow, int firstCol, int selectedRows, int selectedCols)
    {
        _selectedRows = selectedRows;
        _selectedCols = selectedCols;

        // The copied selection comes from sheetSrc.l(), and the code below changes it in place.
        HSSFSheet sheetSrc = clipbook.f(0);
        org.apache.poi.hssf.b.CellRangeAddressBase selection = sheetSrc.l();

        // xshift is a row offset and yshift a column offset: a selection starting at row 2, column
        // 1 pasted at row 5, column 3 gives xshift 3 and yshift 2.
        int xshift = firstRow - selection.a;
        int yshift = firstCol - selection.b;

        int nRightMax = sheetSrc.g;
        int nBottomMax = sheetSrc.n();

        HSSFSheet.b();
        HSSFSheet.c();

        // For a negative shift the minimum is its absolute value (xshift -2 gives 2); otherwise 0.
        // It is the first argument passed to the matching shift call below.
        int nXShiftMin = xshift < 0 ? -xshift : 0;
        int nYShiftMin = yshift < 0 ? -yshift : 0;

        // No shift is done along an axis the selection covers completely, or when the offset is
        // zero.
        if (!selection.isFullColumnRange() && xshift != 0)
            sheetSrc.a(nXShiftMin, nRightMax, xshift, false, false, 0, 65535, true);

        if (!selection.isFullRowRange() && yshift != 0)
            sheetSrc.a(nYShiftMin, nBottomMax, yshift, false, 0, 255);

        // The selection address is moved by the same offsets, so it now names the target cells; a
        // full-column selection keeps its rows, a full-row one its columns.
        if (!selection.isFullColumnRange())
        {
            selection.a += xshift;
            selection.c += xshift;
        }

        if (!selection.isFullRowRange())
        {
            selection.b += yshift;
            selection.d += yshift;
        }

        // Widening the copy below leaves selection itself unchanged.
        org.apache.poi.hssf.b.CellRangeAddressBase pasteRange = selection.copy();

        _excelViewerRef = new WeakReference<>(excelViewer);

        //a single copied cell is repeated over the whole selected area
        if (selection.isSingleCell())
        {
            // Single cell landing at row 5, column 3 with 4 rows and 3 columns selected: d becomes
            // 3 + 2 = 5 and c becomes 5 + 3 = 8, so the range is rows 5..8, columns 3..5.
            if (_selectedCols > 1)
                pasteRange.d += (_selectedCols - 1);

            if (_selectedRows > 1)
                pasteRange.c += (_selectedRows - 1);
        }

        // The target cells are saved before pasteCells overwrites them.
        super.saveCellsRange(excelViewer, sheetDest, pasteRange);

        pasteCells(excelViewer, sheetSrc, sheetDest, pasteRange);
        _clipbook = clipbook;
    }

    /**
     * selection holds the target range in destination coordinates, c and d being its last row and
     * last column.
     */
    private void pasteCells(ExcelViewer excelViewer, HSSFSheet sheetSrc, HSSFSheet sheetDest, org.apache.poi.hssf.b.CellRangeAddressBase selection)
    {
        // The protection check uses the _selection field, not the selection argument.
        if(isPasteBlocked())
            return;

        int row1 = selection.a;
        int row2 = selection.c;
        int col1 = selection.b;
        int col2 = selection.d;

        // Rows are clamped to sheetDest.f..g here; columns are clamped row by row below.
        row1 = Math.max(row1, sheetDest.f);
        row2 = Math.min(row2, sheetDest.g);

        //clear the destination cells
        HSSFRow row;
        HSSFCell cell = null;
        int colMin = 0, colMax = 0;
        HSSFWorkbook destBook = sheetDest.m();

        for (int irow = row1; irow <= row2; irow++)
        {
            row = sheetDest.d(irow);

            if (row != null)
            {
                // When selection.isFullRowRange() holds, the whole destination row is removed rather than cell
                // by cell. Otherwise the columns are clamped to the row's own b()..c() span.
                if (!selection.isFullRowRange())
                {
                    // A row spanning columns 2..10 with a target of columns 4..20 has only columns
                    // 4..10 cleared.
                    colMin = Math.max(col1, row.b());
                    colMax = Math.min(col2, row.c());

                    for (int icol = colMin; icol <= colMax; icol++)
                    {
                        cell = row.b(icol);
                        if (cell != null)
                        {
                            // Each cell's value is set to null, then the cell leaves the row, then
                            // destBook.a(cell) is called, in that order.
                            cell.a((HSSFRichTextString) null);
                            row.a(cell);
                            destBook.a(cell);
                        }
                    }
                }
                else
                {
                    // With a full-row selection the whole row is removed, and destBook.v.a() runs
                    // when v is present.
                    sheetDest.a(row);

                    if (destBook.v != null)
                        destBook.v.a();
                }
            }
        }


        CellRangePaster pasteCmd = new CellRangePaster();

        // A multi-cell source is pasted in one call; a single source cell is instead cloned into
        // every target cell.
        if(!sheetSrc.l().isSingleCell())
        {
            pasteCmd.pasteRange(sheetSrc, sheetDest, selection, true);
        }
        else
        {
            int cellRow = selection.a;
            int cellCol = selection.b;
            HSSFRow srcRow = sheetSrc.d(cellRow);
            if(srcRow != null)
            {
                HSSFCell srcCell = srcRow.b(cellCol);
                if(srcCell != null)
                {
                    // When the source row, cell or record is missing nothing is pasted, though the
                    // clearing above has already happened.
                    CellValueRecordInterface cellRecord = srcCell.d;

                    if (cellRecord != null)
                    {
                        final int mode = srcCell.c;

                        int firstRow = selection.a;
                        int lastRow =  selection.c;
                        int firstColumn = selection.b;
                        int lastColumn = selection.d;

                        HSSFWorkbook destBook1, srcBook;
                        destBook1 = sheetDest.m();
                        SheetModel sm1 = sheetDest.b;
                        srcBook = sheetSrc.m();
                        int sheetIndex = srcBook.a(sheetSrc);
                        // Source sheet number handed to FormulaShifter for each formula clone.
                        short externSheetNum = srcBook.j.l(sheetIndex);

                        for (int i = firstRow; i <= lastRow; i++)
                        {
                            row = sheetDest.d(i);
                            // Missing target rows are created with c(i); a row that still cannot
                            // be had is skipped.
                            if(row == null)
                                row = sheetDest.c(i);
                            if(row == null)
                                continue;

                            for (int j = firstColumn; j <= lastColumn; j++)
                            {
                                CellValueRecordInterface clone;

                                // Each target cell gets a fresh clone; a formula clone is shifted
                                // by its offset from the top-left, so cell (7, 4) in a range
                                // starting at (5, 3) is shifted by (2, 1).
                                clone = cellRecord.h();
                                // 2: formula cell
                                if (mode == 2 && clone instanceof FormulaRecordAggregate)
                                {
                                    FormulaRecordAggregate fmlAgg = (FormulaRecordAggregate) clone;
                                    FormulaShifter.a(fmlAgg, externSheetNum, i - firstRow, j - firstColumn);
                                }

                                // The clone is moved to its target position before remapping and
                                // insertion.
                                clone.a(i);
                                clone.b((short) j);

                                pasteCmd.remapRecord(clone, srcBook, destBook1);

                                //clone cell into dest cell
                                HSSFCell shCell = row.a(clone);

                                // After insertion the cell is remapped, passed to destBook1.a, and
                                // its value refreshed through the destination sheet model.
                                CellRangePaster.remapCell(srcBook, shCell);

                                destBook1.a(shCell);

                                sm1.refreshCellValue(clone);
                            }
                        }

                        //copy the source cell's hyperlink to the pasted range
                        {
                            // Any error while copying the hyperlink is dropped, so the pasted
                            // cells stay in place.
                            org.apache.poi.hssf.a.SheetHyperlinks hyperlinkTableSrc = sheetSrc.z();
                            if (hyperlinkTableSrc != null && hyperlinkTableSrc != null && sheetSrc != null && sheetDest != null && selection != null)
                            {
                                try
                                {
                                    //hyperlink at the source cell position
                                    org.apache.poi.hssf.a.SheetHyperlinks.Hyperlink linkInfoIter = hyperlinkTableSrc.a(cellRow, cellCol);
                                    if (linkInfoIter != null)
                                    {
                                        //get the destination hyperlink table, create it if it does not exist
                                        org.apache.poi.hssf.a.SheetHyperlinks hyperlinkTableDest = sheetDest.z();
                                        if (hyperlinkTableDest == null)
                                        {
                                            // The destination has no hyperlink table yet, so
                                            // sheetModelDest.initHyperlinks() is called and the table is looked
                                            // up again.
                                            SheetModel sheetModelDest = sheetDest.b;
                                            sheetModelDest.initHyperlinks();

                                            hyperlinkTableDest = sheetDest.z();
                                        }
                                        if (hyperlinkTableDest != null)
                                        {
                                            //add a copy of the hyperlink covering the pasted range
                                            org.apache.poi.hssf.a.SheetHyperlinks.Hyperlink linkInfoIterClone = new org.apache.poi.hssf.a.SheetHyperlinks.Hyperlink(linkInfoIter);
                                            // The copy is anchored over the whole pasted range,
                                            // with arguments given first column, first row, last
                                            // column, last row.
                                            linkInfoIterClone.a(selection.b, selection.a, selection.d, selection.c);
                                            hyperlinkTableDest.a(linkInfoIterClone);
                                        }
                                    }
                                }
                                catch (Throwable ex)
                                {
                                }
                            }
                        }

                        // Range properties are copied only when sheetSrc.o() is true.
                        if (sheetSrc.o())
                            CellRangePaster.copyRangeProperties(sheetSrc, sheetDest, selection);

                        // The cast selects the CellRangeAddressBase overload of sheetDest.a.
                        org.apache.poi.hssf.b.CellRangeAddress pasted = new org.apache.poi.hssf.b.CellRangeAddress(firstRow, lastRow, firstColumn, lastColumn);
                        sheetDest.a((org.apache.poi.hssf.b.CellRangeAddressBase) pasted);
                    }
                }
            }
        }

        if(sheetDest != null)
        {
            try
            {
                HSSFWorkbook book = sheetDest.m();
                // book.A is set after every paste that gets this far; the formula_rec status shows
                // only when w() is non-zero and a viewer exists.
                book.A = true;
                if(book.w() != 0)
                    if(excelViewer != null)
                        excelViewer.showStatusRes(R.string.formula_rec);
            } catch (Throwable e) {
                if(excelViewer != null)
                    ErrorReporter.report(excelViewer, e);
            }
        }
    }

    /**
     * The base release runs first; the clipboard workbook gets a(1) before being dropped.
     */
    @Override
    public final void release()
    {
        super.release();

        if(_excelViewerRef != null)
        {
            _excelViewerRef.clear();
            _excelViewerRef = null;
        }

        if(_clipbook != null)
        {
            _clipbook.a(1);
            _clipbook = null;
        }
    }

    /**
     * Stream layout: base state, an int byte count, then that many clipboard bytes, matching
     * writeState.
     */
    @Override
    public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile fs)
        throws IOException
    {
        super.readState(excelViewer, workbook, fs);

        HSSFSheet sheetDest = _workbook.f(_sheetId);

        // Deleted first because opening with "rw" does not truncate, so stale trailing bytes from
        // an earlier file could remain.
        File tmpFile = workbook.e("pastecmd.tmp");
        tmpFile.delete();

        RandomAccessFile tmpfileStream = null;

        final int size = fs.readInt();
        final int BUF_SIZE = 8196;
        byte[] buf = new byte[BUF_SIZE];
        int written = 0;

        try
        {
            tmpfileStream = new RandomAccessFile(tmpFile, "rw");
            // Copies exactly size bytes in chunks of at most 8196: for 20000 bytes that is 8196,
            // 8196, then 3608.
            while (size > written)
            {
                int readBytes = fs.read(
                    buf,
                    0,
                    Math.min(
                        BUF_SIZE,
                        size - written)
                );

                // The stream ending before size bytes is an error, not a short copy.
                if (readBytes == -1)
                    throw(new EOFException());

                tmpfileStream.write(buf, 0, readBytes);

                written += readBytes;
            }
        }
        finally
        {
            if (tmpfileStream != null)
                tmpfileStream.close();
        }

        try
        {
            // Format, cryptography and password failures are rethrown unchecked;
            // workbook.f("pastecmd.tmp") runs in the finally block either way.
            POIFSFileSystem poiFile = new POIFSFileSystem(new RandomAccessFile(tmpFile, "rw"));
            _clipbook = new HSSFWorkbook(poiFile, workbook.o);
        }
        catch (POIFSException e)
        {
            throw new RuntimeException(e);
        }
        catch (UnsupportedCryptographyException e)
        {
            throw new RuntimeException(e);
        }
        catch (UnsupportedFileFormatException e)
        {
            throw new RuntimeException(e);
        }
        catch (PasswordInvalidException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            workbook.f("pastecmd.tmp");
        }

        // paste shifted sheet 0 of this same workbook in place before it was stored, so no shift
        // is repeated; pasting targets _selection restored by the base state.
        _excelViewerRef = new WeakReference<>(excelViewer);
        pasteCells(excelViewer, _clipbook.f(0), sheetDest, _selection);
    }

    @Override
    public final void writeState(RandomAccessFile fs) throws IOException
    {
        super.writeState(fs);

        // The clipboard workbook is written to a temp file first so its length is known before the
        // bytes are copied.
        File tmpFile = _clipbook.e("pastecmd.tmp");

        ClipboardWriter writer = new ClipboardWriter
        (
            new ClipboardSource(),
            _clipbook,
            null,
            0,
            null
        );

        writer.write(tmpFile);

        RandomAccessFile tmpfileStream = null;

        try
        {
            tmpfileStream = new RandomAccessFile(tmpFile, "r");
            // The length is cast to int, matching the readInt in readState.
            fs.writeInt((int) tmpfileStream.length());

            byte[] buf = new byte[8196];
            int read;

            while ((read = tmpfileStream.read(buf)) != -1)
                fs.write(buf, 0, read);
        }
        finally
        {
            try
            {
                if (tmpfileStream != null)
                    tmpfileStream.close();
            }
            finally
            {
                // Runs even when the copy or the close fails.
                _clipbook.f("pastecmd.tmp");
            }
        }
    }

    /**
     * When protection refuses the range, undo does nothing, not even the base restore.
     */
    @Override
    public final void undo()
    {
        if(isPasteBlocked())
            return;

        super.undo();
    }

    /**
     * The base redo runs first, then the cells are pasted again from _clipbook onto the sheet
     * found by _sheetId.
     */
    @Override
    public final void redo()
    {
        super.redo();

        pasteCells(getExcelViewer(), _clipbook.f(0), _workbook.f(_sheetId), _selection);
    }

    private ExcelViewer getExcelViewer()
    {
        if(_excelViewerRef == null)
            return null;
        return _excelViewerRef.get();
    }

    /**
     * A missing workbook, negative index, missing sheet, missing protection or any exception all
     * count as not blocked.
     */
    private boolean isPasteBlocked()
    {
        if(_workbook == null)
            return false;

        if(_sheetId < 0)
            return false;

        try
        {
            HSSFSheet sheet = _workbook.f(_sheetId);
            if(sheet == null)
                return false;

            SheetProtection prot = sheet.B();
            if(prot == null)
                return false;

            // Blocked only when prot.b refuses the sheet's _selection range.
            boolean bPermitted = prot.b(sheet, _selection);

            return !bPermitted;
        }
        catch (Throwable e)
        {
            ExcelViewer excelViewer = getExcelViewer();
            if(excelViewer != null)
                ErrorReporter.report(excelViewer, e);
            return false;
        }
    }

}
