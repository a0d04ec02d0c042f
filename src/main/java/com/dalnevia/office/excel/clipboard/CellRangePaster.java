package com.dalnevia.office.excel.clipboard;

import org.apache.poi.hssf.a.SheetHyperlinks;
import org.apache.poi.hssf.b.CellRangeAddress;
import org.apache.poi.hssf.b.CellRangeAddressBase;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NameRecord;
import org.apache.poi.hssf.record.aggregates.FormulaRecordAggregate;
import org.apache.poi.hssf.record.formula.Area3DPtg;
import org.apache.poi.hssf.record.formula.NamePtg;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.formula.Ref3DPtg;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFComment;

/**
 * Pastes the cells of a sheet of one workbook (the clipboard's) into a sheet of another, at the same
 * places: each cell's record is copied, and its format, text and the sheets its formula names are
 * made the destination workbook's.
 */
public class CellRangePaster {

    /**
     * Pastes the source's cells of the range into the destination; with all, the merged regions,
     * hyperlinks and comments inside the range come along, and the heights of whole rows and the
     * widths of whole columns.
     */
    public void pasteRange(HSSFSheet source, HSSFSheet dest, CellRangeAddressBase range, boolean all) {
        HSSFWorkbook sourceBook = source.m();
        HSSFWorkbook destBook = dest.m();
        int lastRow = Math.min(range.c, source.g);
        for (int r = Math.max(range.a, 0); r <= lastRow; r++) {
            HSSFRow row = source.d(r);
            if (row == null)
                continue;
            for (int c = Math.max(range.b, row.b()); c <= range.d && c < row.c(); c++) {
                HSSFCell cell = row.b(c);
                if (cell == null)
                    continue;
                CellValueRecordInterface record = cell.d.h();
                remapRecord(record, sourceBook, destBook);
                HSSFRow destRow = dest.d(r);
                if (destRow == null)
                    destRow = dest.c(r);
                HSSFCell pasted = destRow.a(record);
                remapCell(sourceBook, pasted);
                destBook.a(pasted);
            }
        }
        if (!all)
            return;
        for (int k = dest.k() - 1; k >= 0; k--) {
            CellRangeAddress region = dest.h(k);
            if (inside(region, range))
                dest.g(k);
        }
        for (int k = 0; k < source.k(); k++) {
            CellRangeAddress region = source.h(k);
            if (inside(region, range))
                dest.b(new CellRangeAddress(region));
        }
        SheetHyperlinks sourceLinks = source.z();
        for (int k = 0; k < sourceLinks.a(); k++) {
            SheetHyperlinks.Hyperlink link = sourceLinks.b(k);
            if (inside(link.a(), range))
                dest.z().a(new SheetHyperlinks.Hyperlink(link));
        }
        if (source.o())
            copyRangeProperties(source, dest, range);
        if (range.isFullRowRange()) {
            for (int r = Math.max(range.a, 0); r <= lastRow; r++) {
                HSSFRow row = source.d(r);
                if (row != null && row.b.customHeight()) {
                    HSSFRow destRow = dest.d(r) != null ? dest.d(r) : dest.c(r);
                    destRow.b.field_4_height = row.b.field_4_height;
                    destRow.b.customHeight(true);
                }
            }
        }
        if (range.isFullColumnRange()) {
            for (int c = Math.max(range.b, 0); c <= Math.min(range.d, 255); c++)
                dest.setColumnWidth(c, source.j(c));
        }
    }

    private static boolean inside(CellRangeAddressBase part, CellRangeAddressBase range) {
        return part.a >= range.a && part.c <= range.c && part.b >= range.b && part.d <= range.d;
    }

    /**
     * Makes a copied record the destination workbook's: its cell format, and the sheets and names that
     * its formula names.
     */
    public void remapRecord(CellValueRecordInterface record, HSSFWorkbook sourceBook, HSSFWorkbook destBook) {
        if (sourceBook == destBook)
            return;
        record.a(destBook.a(sourceBook.c(record.g())).a());
        if (!(record instanceof FormulaRecordAggregate))
            return;
        Ptg[] tokens = ((FormulaRecordAggregate) record)._formulaRecord.field_8_parsed_expr;
        if (tokens == null)
            return;
        for (Ptg token : tokens) {
            if (token instanceof Ref3DPtg)
                ((Ref3DPtg) token).externSheet = externSheet(((Ref3DPtg) token).externSheet, sourceBook, destBook);
            else if (token instanceof Area3DPtg)
                ((Area3DPtg) token).externSheet = externSheet(((Area3DPtg) token).externSheet, sourceBook, destBook);
            else if (token instanceof NamePtg)
                remapName((NamePtg) token, sourceBook, destBook);
        }
    }

    /** An add-in function's name is added to the destination; a defined name is found there by its text. */
    private static void remapName(NamePtg name, HSSFWorkbook sourceBook, HSSFWorkbook destBook) {
        if (name.external) {
            NamePtg added = destBook.j.addInName(sourceBook.j.externalName(name.externSheet, name.index));
            name.externSheet = added.externSheet;
            name.index = added.index;
            return;
        }
        NameRecord record = sourceBook.h(name.index - 1);
        if (record == null)
            return;
        int found = destBook.a(record.getName(), 0);
        if (found >= 0)
            name.index = found + 1;
    }

    /**
     * A sheet reference of the source made the destination's: the sheet of the same name; a sheet the
     * destination lacks is kept past the destination's sheets (and comes back from there), so that
     * pasting the clipboard's cells into their own workbook finds the sheets they named.
     */
    private static int externSheet(int externSheet, HSSFWorkbook sourceBook, HSSFWorkbook destBook) {
        int sheet = sourceBook.j.sheetOf(externSheet);
        if (sheet < 0)
            return destBook.j.externSheet(sheet, sheet);
        int count = sourceBook.j();
        int destSheet = sheet < count ? destBook.a(sourceBook.c(sheet)) : -1;
        if (destSheet < 0)
            destSheet = sheet < count ? destBook.j() + sheet : sheet - count;
        return destBook.j.l(destSheet);
    }

    /**
     * Gives a pasted text cell its text again in the destination workbook (its record still holds the
     * source workbook's string index): the text and its font runs.
     */
    public static void remapCell(HSSFWorkbook sourceBook, HSSFCell cell) {
        if (cell == null || cell.c != HSSFCell.STRING || cell.a == sourceBook)
            return;
        HSSFRichTextString text = sourceBook.j.b(((LabelSSTRecord) cell.d).field_4_sst_index);
        HSSFRichTextString copy = new HSSFRichTextString(text.toString());
        int runs = text.runCount();
        if (runs > 0) {
            int[] pairs = new int[runs * 2];
            for (int k = 0; k < runs; k++) {
                pairs[2 * k] = text.runStart(k);
                pairs[2 * k + 1] = cell.a.j.findFont(sourceBook.j.font(text.runFont(k)));
            }
            copy.runs(pairs);
        }
        cell.a(copy);
    }

    /** Copies the comments of the source's cells in the range to the same cells of the destination. */
    public static void copyRangeProperties(HSSFSheet source, HSSFSheet dest, CellRangeAddressBase range) {
        for (HSSFComment comment : source.comments()) {
            if (!range.isInRange(comment.c, comment.b))
                continue;
            HSSFComment copy = new HSSFComment(comment.c, comment.b, comment.d, comment.u);
            dest.b(comment.c, comment.b);
            dest.b.insertNoteRecords(dest.b.createNoteRecords(copy));
        }
    }
}
