/*
 * Drives the spreadsheet editor's PDF export and print from its menu, then checks the PDF each one
 * produces. Each test opens a freshly written .xls through the same launcher path a tap uses.
 * Export goes through the page grid's own Export to PDF item, and the PDF it writes is loaded with
 * PDFBox and checked for one A4 page. Print is caught by a shadow of PrintManager, and the test
 * then runs the captured adapter through start, layout, write and finish itself.
 */
package com.dalnevia.office.excel;

import static com.dalnevia.office.excel.ExcelViewerJobsTest.idle;
import static com.dalnevia.office.excel.ExcelViewerJobsTest.menu;
import static com.dalnevia.office.excel.ExcelViewerJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.excel.save.writer.ClipboardWriter;
import com.dalnevia.office.excel.tableView.TableActionMode;
import com.dalnevia.office.files.FileTypeUtils;
import com.fenlerel.tempFiles.TempFileFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Export to PDF and print from the spreadsheet editor's menu, through ExcelViewer as a slot creates
 * it: export shows the page grid, whose item writes the sheet as an A4 page into the export folder
 * and says where; print hands the system's print service a job whose document is the same PDF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExcelViewerExportTest {
    /**
     * A new folder for each test, deleted after it, which holds the temp files used to build the
     * workbook.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void acceptEula() {
        // Runs before each test, so each export starts with the EULA already marked as accepted.
        PdfExportListener.EulaSettings.setEulaAccepted();
    }

    /** The system's print service: it keeps the document adapter of the last print job. */
    @Implements(PrintManager.class)
    public static class ShadowPrintService {
        /**
         * Static, so it keeps the adapter from the last print call until the next one replaces it;
         * it stays null if print is never called.
         */
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            adapter = documentAdapter;
            // The test reads only the adapter, so no print job object is returned.
            return null;
        }
    }

    /** An .xls with one sheet of two numbers, opened in the editor. */
    private ExcelViewer openBook() throws Exception {
        TempFileFactory temp = new TempFileFactory(folder.newFolder());
        HSSFWorkbook book = new HSSFWorkbook(temp, false);
        HSSFSheet sheet = book.b("Figures");
        HSSFRow row = sheet.c(0);
        row.a(0, HSSFCell.NUMERIC).a(12.5);
        row.a(1, HSSFCell.NUMERIC).a(7.5);
        book.x();
        // Written into the app's files directory so the launcher can open it as a file URI, just
        // as the other job tests do.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "export.xls");
        new ClipboardWriter(null, book, null, -1, temp).write(file);
        return open(file);
    }

    private static void assertOneA4Page(File pdf) throws Exception {
        // Waits up to 50 rounds of 100 ms (5 s) for the file to get any bytes, idling the main
        // looper each round so posted work runs.
        for (int i = 0; i < 50 && pdf.length() == 0; i++) {
            Thread.sleep(100);
            idle();
        }
        // A file with bytes may still be partly written, so this waits one more second (10 rounds)
        // before PDFBox parses it.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle();
        }
        PDDocument document = Loader.loadPDF(pdf);
        try {
            assertEquals(1, document.getNumberOfPages());
            // An A4 page is 595 points wide (210 mm at 72 points per inch is about 595.3), so a
            // tolerance of 0.5 passes A4 and rejects Letter at 612.
            assertEquals(595, document.getPage(0).getMediaBox().getWidth(), 0.5);
        } finally {
            document.close();
        }
    }

    /** Export to PDF from the menu; the page grid shows first: its Export to PDF item writes the PDF, one A4 page. */
    private static File exportedPdf(ExcelViewer viewer) throws Exception {
        menu(viewer, R.id.excel_topdf);
        // After the menu item, the table state is the page grid's action mode, and its active mode
        // holds the menu.
        TableActionMode grid = (TableActionMode) viewer.tableState;
        grid.onActionItemClicked(grid.active, grid.active.getMenu().findItem(R.id.excel_topdf));
        // The path the export is expected to use: the export folder plus the document's name plus
        // ".pdf".
        File pdf = new File(FileTypeUtils.getExportDirUri().getPath(), viewer.getDocumentInfo()._name + ".pdf");
        assertOneA4Page(pdf);
        return pdf;
    }

    @Test
    public void exportToPdfWritesTheSheetAsAnA4Page() throws Exception {
        ExcelViewer viewer = openBook();
        File pdf = exportedPdf(viewer);
        assertEquals("Exported to " + pdf.getPath(), ShadowToast.getTextOfLatestToast());
    }

    /** The page's grid is closed: a line runs down the last column's right edge and along the last row's bottom. */
    @Test
    public void exportedPageHasTheLastColumnsRightEdge() throws Exception {
        PDDocument document = Loader.loadPDF(exportedPdf(openBook()));
        // 144 DPI is twice 72, so each point is two pixels and the 60-point margin starts at pixel
        // 120.
        BufferedImage page = new PDFRenderer(document).renderImageWithDPI(0, 144);
        document.close();
        // the cells start at the 60-point margin (120 pixels), below the sheet's name
        int right = 0;
        int bottom = 0;
        // Keeps the rightmost and lowest non-white pixel past the margin; the mask drops alpha, so
        // only RGB white counts as empty.
        for (int y = 120; y < page.getHeight(); y++)
            for (int x = 120; x < page.getWidth(); x++)
                if ((page.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
        // Every pixel in that column, down to the lowest row, must be inked: the right edge is one
        // unbroken line.
        for (int y = 121; y < bottom; y++)
            assertTrue("right edge at " + right + "," + y, (page.getRGB(right, y) & 0xFFFFFF) != 0xFFFFFF);
        for (int x = 121; x < right; x++)
            assertTrue("bottom edge at " + x + "," + bottom, (page.getRGB(x, bottom) & 0xFFFFFF) != 0xFFFFFF);
    }

    @Test
    @Config(shadows = ShadowPrintService.class)
    public void printHandsThePrintServiceTheSheetAsPdf() throws Exception {
        ExcelViewer viewer = openBook();
        // Under the shadow config, the print item's call to PrintManager.print lands in
        // ShadowPrintService.
        menu(viewer, R.id.excel_print_as_pdf);
        PrintDocumentAdapter adapter = ShadowPrintService.adapter;
        assertNotNull("a print job starts", adapter);
        // Runs the adapter in the order the print framework uses: onStart, onLayout, onWrite, then
        // onFinish.
        adapter.onStart();
        final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(),
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                        info[0] = documentInfo;
                    }
                }, null);
        // Read right after onLayout returns, with no idle in between, so the layout result must
        // arrive during that call; the name is the opened file's name without ".xls".
        assertEquals("export", info[0].getName());
        File pdf = folder.newFile("printed.pdf");
        final PageRange[][] written = new PageRange[1][];
        // Asks for all pages, written through a descriptor that truncates the target file first.
        adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES },
                ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        written[0] = pages;
                    }
                });
        // Polls, because the PDF may still be written after onWrite returns; only after that is
        // the write callback checked.
        assertOneA4Page(pdf);
        assertNotNull("the print service is told the pages are written", written[0]);
        adapter.onFinish();
    }
}
