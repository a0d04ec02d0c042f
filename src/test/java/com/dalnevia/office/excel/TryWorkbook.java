package com.dalnevia.office.excel;

import com.dalnevia.office.excel.save.writer.ClipboardWriter;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.File;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Makes the workbook of the README's try (README "Spreadsheets"): a sheet "Fruit" with names in
 * column A and quantities (3, 7, 5) in column B, and a sheet "Second", saved as .xls into the file
 * {@code -Dtry.xls=FILE} (default try.xls). Not part of the test run (excluded in the pom):
 * {@code mvn -B -q test -Dtest=TryWorkbook -Dtry.xls=$PWD/try.xls}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TryWorkbook
{
    @Test
    public void make() throws Exception
    {
        File file = new File(System.getProperty("try.xls", "try.xls")).getAbsoluteFile();
        File temp = java.nio.file.Files.createTempDirectory("try").toFile();
        HSSFWorkbook book = new HSSFWorkbook(new TempFileFactory(temp), false);
        HSSFSheet sheet = book.b("Fruit");
        String[] names = { "pear", "apple", "fig" };
        double[] quantities = { 3, 7, 5 };
        for (int r = 0; r < names.length; r++)
        {
            HSSFRow row = sheet.c(r);
            row.a(0, HSSFCell.STRING).a(new HSSFRichTextString(names[r]));
            row.a(1, HSSFCell.NUMERIC).a(quantities[r]);
        }
        book.b("Second").c(0).a(0, HSSFCell.STRING).a(new HSSFRichTextString("other"));
        book.x();
        new ClipboardWriter(null, book, null, -1, new TempFileFactory(temp)).write(file);
        System.out.println("made " + file);
    }
}
