package com.dalnevia.office.excel.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Context;

import org.apache.poi.hssf.b.CellRangeAddressBase;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Copying cells to the clipboard's workbook and pasting them into another workbook, as cut/copy/paste do. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    @Test
    public void copiedCellsPasteIntoAnotherWorkbookWithTextFormatsFormulasAndMerges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HSSFWorkbook source = new HSSFWorkbook();
        source.b("Other");
        HSSFSheet data = source.b("Data");
        data.c(0).a(0, HSSFCell.NUMERIC).a(2.0);
        HSSFCell label = data.c(0).a(1, HSSFCell.STRING);
        label.a(new HSSFRichTextString("two"));
        HSSFCellStyle bold = source.q();
        HSSFFont font = source.n();
        font.b((short) 700);
        bold.a(font);
        label.a(bold);
        data.c(0).a(2, HSSFCell.FORMULA).a("A1*3+Other!A1");
        data.b(new org.apache.poi.hssf.b.CellRangeAddress(1, 1, 0, 1));
        data.b.insertNoteRecords(data.b.createNoteRecords(new HSSFComment(1, 0, "me", new HSSFRichTextString("note"))));
        CellRangeAddressBase copied = new CellRangeAddressBase(0, 1, 0, 2);

        // copy: the cells go into the clipboard's workbook, kept as a file with the text
        clipboard copy = new clipboard(context);
        copy.open();
        copy.resetText();
        copy.resetData();
        copy.beginWrite();
        HSSFWorkbook book = copy.getWorkbook();
        HSSFSheet sheet = book.b("Data");
        new CellRangePaster().pasteRange(data, sheet, copied, true);
        sheet.a(copied);
        copy.commitWrite();
        copy.setText("2\ttwo\t6");
        copy.close();

        // paste: another clipboard reads the cells back while the system clipboard holds that text
        clipboard paste = new clipboard(context);
        paste.open();
        assertTrue(paste.hasText());
        assertFalse(paste.isRichContent());
        assertTrue(paste.hasTextBox());
        HSSFWorkbook clip = paste.getWorkbook();
        paste.endRead();
        paste.close();
        HSSFSheet clipSheet = clip.f(0);
        CellRangeAddressBase range = clipSheet.l();
        assertEquals(0, range.a);
        assertEquals(2, range.d);

        // at C4 of another workbook: the clipboard's sheet moves there first, as PasteCommand does
        HSSFWorkbook dest = new HSSFWorkbook();
        dest.b("Other").c(0).a(0, HSSFCell.NUMERIC).a(10.0);
        HSSFSheet target = dest.b("Data");
        HSSFSheet.b();
        clipSheet.a(0, clipSheet.g, 3, false, false, 0, 65535, true);
        clipSheet.a(0, clipSheet.n(), 2, false, 0, 255);
        HSSFSheet.c();
        new CellRangePaster().pasteRange(clipSheet, target, new CellRangeAddressBase(3, 4, 2, 4), true);
        dest.x();

        assertEquals(2, target.d(3, 2).h(), 0);
        HSSFCell text = target.d(3, 3);
        assertEquals("two", text.j().toString());
        assertEquals(700, text.m().a(dest).a.field_4_bold_weight);
        HSSFCell formula = target.d(3, 4);
        // references to the copied sheet move with the cells; the other sheet is still found by its name
        assertEquals("C4*3+Other!A1", formula.f());
        assertEquals(16, formula.h(), 0);
        assertNotNull(target.j(4, 3));
        assertEquals("note", target.a(4, 2).u.toString());

        // text copied in another app: the cells are no longer the clipboard's content
        paste.manager.setPrimaryClip(ClipData.newPlainText("", "elsewhere"));
        assertTrue(paste.isRichContent());
        assertFalse(paste.hasTextBox());
    }
}
