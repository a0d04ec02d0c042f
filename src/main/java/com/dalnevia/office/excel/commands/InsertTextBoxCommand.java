/*
 * Inserts a text box shape on one sheet as an undoable command, and removes that same shape again
 * on undo. readState restores the sheet index and visible range from the stream and inserts at
 * once; redo also goes through insertTextBox. insertTextBox builds the shape only once and keeps
 * it in _textBox, places it relative to the visible range, adds its records to the sheet, then
 * registers and selects it in the sheet's DrawingManager. The viewer is reached through a
 * WeakReference, so every use checks for null, and release drops every reference.
 */
package com.dalnevia.office.excel.commands;

import com.dalnevia.office.excel.ExcelViewer;
import com.dalnevia.office.excel.R;
import com.dalnevia.office.excel.formattedText.FormattedText;
import com.dalnevia.office.excel.formattedText.FormattedTextBuilder;
import com.dalnevia.office.excel.formattedText.SpanInfo;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.TextBoxShape;
import com.dalnevia.office.excel.tableView.TableView;
import com.dalnevia.office.excel.tableView.VisibleRange;
import com.dalnevia.office.exceptions.ErrorReporter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.poi.hssf.a.SheetModel;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;

public class InsertTextBoxCommand extends ExcelUndoCommand
{
    /**
     * getExcelViewer returns null both when this was never set and when the referent is gone;
     * every caller checks for that.
     */
    public WeakReference<ExcelViewer> _excelViewerRef = null;

    private ExcelViewer getExcelViewer()
    {
        if(_excelViewerRef == null)
            return null;
        return _excelViewerRef.get();
    }

    public HSSFWorkbook _workbook = null;
    /**
     * Stays -1 until set; undo and insertTextBox return early while it is negative.
     */
    public int _sheetIndex = -1;
    /**
     * writeState stores these bounds as firstColumn, lastColumn, firstRow, lastRow, and readState
     * reads them back in that same order.
     */
    public VisibleRange _visibleRange = null;
    /**
     * Created on the first insert that gets past the guards, then reused, so undo and later redos
     * all act on one shape instance.
     */
    private TextBoxShape _textBox = null;

    /**
     * With no SheetProtection the sheet counts as unprotected; otherwise the answer is whatever
     * prot.E() returns.
     */
    private static boolean isSheetProtected(HSSFSheet sheet)
    {
        SheetProtection prot = sheet.B();
        if(prot == null)
            return false;
        return prot.E();
    }

    @Override
    public final int getCommandId() { return 62; }

    /**
     * Requires _visibleRange to be set; the five ints must stay in step with readState.
     */
    @Override
    public final void writeState(RandomAccessFile fs) throws IOException
    {
        fs.writeInt(_sheetIndex);
        fs.writeInt(_visibleRange.firstColumn);
        fs.writeInt(_visibleRange.lastColumn);
        fs.writeInt(_visibleRange.firstRow);
        fs.writeInt(_visibleRange.lastRow);
    }

    @Override
    public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook, RandomAccessFile fs) throws IOException
    {
        _excelViewerRef = new WeakReference<>(excelViewer);

        _workbook = workbook;
        _sheetIndex = fs.readInt();

        if(_visibleRange == null)
            _visibleRange = new VisibleRange();

        _visibleRange.firstColumn = fs.readInt();
        _visibleRange.lastColumn = fs.readInt();
        _visibleRange.firstRow = fs.readInt();
        _visibleRange.lastRow = fs.readInt();

        // Replaying the stored state performs the insert straight away; the boolean result is not
        // used here.
        insertTextBox();
    }

    /**
     * Nothing is undone without a workbook, a valid sheet index and a shape from an earlier
     * insert.
     */
    @Override
    public final void undo()
    {
        if(_workbook == null)
            return;

        if(_sheetIndex < 0)
            return;

        if(_textBox == null)
            return;

        try
        {
            HSSFSheet sheet = _workbook.f(_sheetIndex);

            if(sheet == null)
                return;

            if(isSheetProtected(sheet))
                return;

            ExcelViewer excelViewer = getExcelViewer();
            if(excelViewer != null)
            {
                // The shape editor is closed, and the table view re-checks its selection and
                // redraws, before the shape is taken off the sheet.
                excelViewer.closeShapeEditor(true);

                TableView tableView = excelViewer.getTableView();
                if(tableView != null)
                {
                    tableView.ensureActiveSelection();
                    tableView.postInvalidate();
                }
            }

            // The shape is removed from the sheet model and from the drawing manager; its drawing
            // index is looked up now through indexOfShape rather than stored at insert time.
            SheetModel sheetModel = sheet.b;
            if(sheetModel != null)
                sheetModel.removeTextBox(_textBox);

            DrawingManager shapeManager = sheet.r();
            if(shapeManager != null)
                shapeManager.removeShape(shapeManager.indexOfShape(_textBox));
        }
        catch (Throwable e)
        {
            // A failure is reported only while the viewer still exists; otherwise it is dropped.
            ExcelViewer excelViewer = getExcelViewer();
            if(excelViewer != null)
                ErrorReporter.report(excelViewer, e);
        }
    }

    /**
     * Returns true only when the box was added to the sheet records and ended up selected. Any
     * exception gives false and is reported when the viewer is available.
     */
    private boolean insertTextBox()
    {
        // Each guard returns false before anything on the sheet changes.
        if(_workbook == null)
            return false;

        if(_sheetIndex < 0)
            return false;

        if(_visibleRange == null)
            return false;

        try
        {
            HSSFSheet sheet = _workbook.f(_sheetIndex);

            if(sheet == null)
                return false;

            if(isSheetProtected(sheet))
                return false;

            // Only the first call builds the shape and its text; later calls keep the earlier text
            // and only reset position, margins and records.
            if(_textBox == null)
            {
                _textBox = new TextBoxShape();

                FormattedText formattedText;
                ExcelViewer excelViewer = getExcelViewer();
                // Without a viewer no string resource can be read, so the text is empty.
                if(excelViewer == null)
                {
                    formattedText = new FormattedText("", 0, 0);
                }
                else
                {
                    // With a viewer the text is one paragraph holding one span of the
                    // textbox_title string at fontSize 11.
                    SpanInfo spanInfo = new SpanInfo();
                    spanInfo.fontSize = 11;

                    String text = excelViewer.activity.getString(R.string.textbox_title);
                    FormattedTextBuilder builder = new FormattedTextBuilder();
                    builder.newParagraph();
                    builder.addSpan(spanInfo, text);
                    builder.endParagraph();
                    formattedText = builder.build(_workbook);
                }

                _textBox.text = formattedText;
            }

            // Integer division: columns 0..12 and rows 0..25 give widthPart 2 and heightPart 5, so
            // the box spans columns 2..4 and rows 5..8; a range under 6 columns wide gives
            // widthPart 0 and the box starts at firstColumn.
            int widthPart = (_visibleRange.lastColumn - _visibleRange.firstColumn) / 6;
            int heightPart = (_visibleRange.lastRow - _visibleRange.firstRow) / 5;

            int x1 = _visibleRange.firstColumn + widthPart;
            int y1 = _visibleRange.firstRow + heightPart;
            int x2 = x1 + 2;
            int y2 = y1 + 3;

            _textBox.setCol1(x1);
            _textBox.setCol2(x2);
            _textBox.setRow1(y1);
            _textBox.setRow2(y2);

            _textBox.setLeftMargin(0x99);
            _textBox.setRightMargin(0x99);
            _textBox.setTopMargin(0x99);
            _textBox.setBottomMargin(0x99);

            // Called after all four anchors and margins are set.
            _textBox.updateLayout();

            boolean bResult = false;

            // The records go in at getDrawingInsertIndex(); no SheetModel, no records or a false
            // result from sheet.a means failure, and the shape never reaches the drawing manager.
            SheetModel sheetModel = sheet.b;
            if(sheetModel != null)
            {
                ArrayList<Record> records = SheetModel.createTextBoxRecords(_textBox);
                if(records != null && records.size() > 0)
                    bResult = sheet.a(records, sheetModel.getDrawingInsertIndex());
            }

            if(!bResult)
                return false;

            DrawingManager shapeManager = sheet.r();
            // When sheet.r() gives null, sheet.t() is called and r() is asked again before use.
            if(shapeManager == null)
            {
                sheet.t();
                shapeManager = sheet.r();
            }

            // the new shape gets the index equal to the previous shape count
            int index = shapeManager.getShapeCount();
            // initShape comes after addShape, and the shape is then selected by the count taken
            // just before adding it.
            shapeManager.addShape(_textBox);
            shapeManager.initShape(_textBox, _workbook, _sheetIndex);
            shapeManager.selectShape(index);

            // Success is judged by whether any shape ended up selected.
            if(shapeManager.getSelectedShape() != null)
                return true;
        }
        catch (Throwable e)
        {
            ExcelViewer excelViewer = getExcelViewer();
            if(excelViewer != null)
                ErrorReporter.report(excelViewer, e);
        }

        return false;
    }

    /**
     * Selection, menus and the table view are refreshed only after a successful insert.
     */
    @Override
    public final void redo()
    {
        try
        {
            boolean bRes = insertTextBox();
            if(!bRes)
                return;

            ExcelViewer excelViewer = getExcelViewer();
            if(excelViewer != null)
            {
                excelViewer.refreshShapeSelection();
                excelViewer.refreshMenus();

                TableView tableView = excelViewer.getTableView();
                if(tableView != null)
                    tableView.postInvalidate();
            }
        }
        catch (Throwable e)
        {
            ExcelViewer excelViewer = getExcelViewer();
            if(excelViewer != null)
                ErrorReporter.report(excelViewer, e);
        }
    }

    /**
     * After this, undo and insertTextBox stop at their null checks.
     */
    @Override
    public final void release()
    {
        if(_excelViewerRef != null)
        {
            _excelViewerRef.clear();
            _excelViewerRef = null;
        }

        _workbook = null;
        _visibleRange = null;
        _textBox = null;
    }
}
