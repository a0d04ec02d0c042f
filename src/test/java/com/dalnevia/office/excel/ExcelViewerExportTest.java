package com.dalnevia.office.excel;

import static com.dalnevia.office.excel.ExcelViewerJobsTest.idle;
import static com.dalnevia.office.excel.ExcelViewerJobsTest.menu;
import static com.dalnevia.office.excel.ExcelViewerJobsTest.open;
import static org.junit.Assert.assertEquals;

import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.excel.save.writer.ClipboardWriter;
import com.fenlerel.tempFiles.TempFileFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.aq;
import org.apache.poi.hssf.usermodel.ax;
import org.apache.poi.hssf.usermodel.m;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Export to PDF from the spreadsheet editor's menu, through ExcelViewer as a slot creates it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExcelViewerExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void acceptEula() {
        PdfExportListener.EulaSettings.setEulaAccepted();
    }

    @Test
    public void exportToPdfWritesTheSheetAsAnA4Page() throws Exception {
        TempFileFactory temp = new TempFileFactory(folder.newFolder());
        ax book = new ax(temp, false);
        aq sheet = book.b("Figures");
        am row = sheet.c(0);
        row.a(0, m.NUMERIC).a(12.5);
        row.a(1, m.NUMERIC).a(7.5);
        book.x();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "export.xls");
        new ClipboardWriter(null, book, null, -1, temp).write(file);

        ExcelViewer viewer = open(file);
        menu(viewer, R.id.excel_topdf);
        File pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), viewer.getDocumentInfo()._name + ".pdf");
        for (int i = 0; i < 50 && pdf.length() == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle();
        }
        PDDocument document = Loader.loadPDF(pdf);
        try {
            assertEquals(1, document.getNumberOfPages());
            assertEquals(595, document.getPage(0).getMediaBox().getWidth(), 0.5);
        } finally {
            document.close();
        }
    }
}
