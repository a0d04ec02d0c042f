/*
 * Records setting a hyperlink address on a selected cell range so it can be undone, redone and
 * saved. applyLink scans the sheet's hyperlinks for the first one whose range passes the selection
 * test. That link gets the new address and its old range, address and label are kept; when nothing
 * matches, a new hyperlink is added and its position kept. undo uses whichever of _editedLinkPos
 * and _insertedLinkPos was set to restore or delete that entry, then clears both. writeState saves
 * the sheet index, selection, address and _type, and readState reads them back and replays
 * applyLink.
 */
package com.dalnevia.office.excel.commands;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.dalnevia.office.excel.ExcelViewer;
import org.apache.poi.hssf.a.SheetModel;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.SheetProtection;

public class EditHyperlinkCommand extends ExcelUndoCommand {
    private org.apache.poi.hssf.b.CellRangeAddress _selection;
    private int _sheetId;
    private HSSFWorkbook _workbook;
    private String _address;
    /**
     * A weak reference does not stop the viewer from being collected; applyLink returns early once
     * it has been.
     */
    private WeakReference<ExcelViewer> _excelViewerRef;

    /**
     * Position of the link changed in place, or -1. A single applyLink call sets at most one of
     * this and _insertedLinkPos, because a match skips the insert branch.
     */
    private int _editedLinkPos = -1;
    private int _insertedLinkPos = -1;
    private org.apache.poi.hssf.b.CellRangeAddress _oldRange;
    private String _oldAddress;
    private String _oldLabel;
    private int _type;

    @Override
    public final void writeState(RandomAccessFile raf) throws IOException {
        raf.writeInt(_sheetId);
        // The range writes itself to the stream; readState rebuilds it with the CellRangeAddress
        // constructor at the same point.
        _selection.b(raf);
        raf.writeUTF(_address);
        raf.writeInt(_type);
    }

    @Override
    public final void readState(ExcelViewer excelViewer, HSSFWorkbook workbook,
                               RandomAccessFile raf2) throws IOException {
        _excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
        _sheetId = raf2.readInt();
        // Must be read in exactly the order writeState wrote: sheet index, range, address, type.
        _selection = new org.apache.poi.hssf.b.CellRangeAddress(raf2);
        _address = raf2.readUTF();
        _type = raf2.readInt();
        HSSFSheet sheet = workbook.f(_sheetId);
        applyLink(excelViewer, workbook, sheet, _address, _selection);
    }

    @Override
    public final void undo() {
        try {
            HSSFSheet sheet = _workbook.f(_sheetId);
            if (isSheetProtected(sheet))
                return;
            org.apache.poi.hssf.a.SheetHyperlinks ht = sheet.z();
            if (ht == null)
                return;
            // An in-place edit takes priority: its saved range, address and label are written
            // back. Otherwise the inserted link is removed by its position.
            if (_editedLinkPos != -1) {
                org.apache.poi.hssf.a.SheetHyperlinks.Hyperlink link = ht.b(_editedLinkPos);
                if (link != null) {
                    link.a(_oldRange, _oldAddress, _oldLabel, _workbook);
                }
            } else if (_insertedLinkPos != -1) {
                ht.a(_insertedLinkPos);
            }
            // Both positions are cleared, so a second undo does nothing until redo runs applyLink
            // again.
            _editedLinkPos = -1;
            _insertedLinkPos = -1;
        } catch (Throwable e) {
            // Errors are only printed, leaving the sheet as far as the undo got.
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public final void redo() {
        HSSFSheet sheet = _workbook.f(_sheetId);
        // redo reruns the whole search and insert with the stored address and selection, recording
        // fresh positions. With no live viewer it changes nothing.
        applyLink(
                _excelViewerRef == null ? null : _excelViewerRef.get(),
                _workbook, sheet, _address, _selection);
    }

    @Override
    public final void release() {
        if (_excelViewerRef != null) {
            _excelViewerRef.clear();
            _excelViewerRef = null;
        }
        _workbook = null;
    }

    public final void applyLink(ExcelViewer excelViewer, HSSFWorkbook workbook, HSSFSheet sheet,
                                String address, org.apache.poi.hssf.b.CellRangeAddress selection) {
        if (selection == null)
            return;

        try {
            _excelViewerRef = new WeakReference<ExcelViewer>(excelViewer);
            // Without a live viewer nothing is recorded or changed.
            if (_excelViewerRef.get() == null)
                return;

            _workbook = workbook;
            _sheetId = _workbook.a(sheet);
            _address = address;
            _selection = selection;

            // The protection test reads _selection, which is why the selection is stored before
            // this call.
            if (isSheetProtected(sheet))
                return;
            boolean insertOperationRequired = true;
            org.apache.poi.hssf.a.SheetHyperlinks ht = sheet.z();
            if (ht != null) {
                int linksNo = ht.a();
                for (int i = 0; i < linksNo; ++i) {
                    org.apache.poi.hssf.a.SheetHyperlinks.Hyperlink link = ht.b(i);
                    if (link == null)
                        continue;
                    org.apache.poi.hssf.b.CellRangeAddress linkRange = link.a();
                    // Only the first link that passes this test is edited; its own range and label
                    // are passed back unchanged, so just the address changes.
                    if (selection.d(linkRange)) {
                        _oldRange = link.a();
                        _oldAddress = link.b();
                        _oldLabel = link.c();
                        link.a(linkRange, _address, _oldLabel, _workbook);
                        _editedLinkPos = i;
                        insertOperationRequired = false;
                        break;
                    }
                }
            }

            if (insertOperationRequired) {
                // The null result from sheet.z() cannot be used for insertion; it is read again
                // after model.initHyperlinks().
                if (ht == null) {
                    SheetModel model = sheet.b;
                    model.initHyperlinks();
                    ht = sheet.z();
                }
                org.apache.poi.hssf.a.SheetHyperlinks.Hyperlink link = new org.apache.poi.hssf.a.SheetHyperlinks.Hyperlink(_selection, _address, null,
                        _workbook);
                ht.a(link);
                // The position is taken as the last index after the add; a count of four after
                // adding gives position 3.
                _insertedLinkPos = ht.a() - 1;
            }
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The sheet counts as protected when the protection object's first check is true or its check
     * against _selection fails. A null sheet, a missing protection object or any exception counts
     * as unprotected.
     */
    private boolean isSheetProtected(HSSFSheet sheet) {
        if (sheet == null)
            return false;
        try {
            SheetProtection prs = sheet.B();
            if (prs == null)
                return false;
            if (prs.z())
                return true;
            if (!prs.b(sheet, _selection))
                return true;
        } catch (Throwable e) {
            return false;
        }
        return false;
    }

    @Override
    public final int getCommandId() {
        return 47;
    }
}
