/*
 * Runs Convert to PDF end to end under Robolectric with native graphics. Each test builds a
 * document in a temporary folder and hands it to a fresh controller created on the home activity.
 * It then runs the main looper until the controller stops exporting. Results are read back from
 * the intents the activity was asked to start, the latest toast, the notification manager and the
 * PDF itself, which PDFBox loads to count pages and check page width. The controller field is set
 * by convert and read by the waiting helpers, so convert must come first in each test.
 */
package com.dalnevia.office.pdfExport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;

import com.dalnevia.office.excel.export.CsvSettingsDialog;
import com.dalnevia.office.excel.pdfExport.ExcelPdfExportService;
import com.dalnevia.office.files.FileTypeUtils;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.pdfExport.PowerPointPdfExportService;
import com.dalnevia.office.powerpoint.save.ppt.PptSaver;
import com.fenlerel.android.AppContext;
import com.fenlerel.tempFiles.TempFileFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.hslf.model.AutoShape;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.model.color.PPTRGBColor;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Convert to PDF as the home screen runs it once a document is picked: PdfExportController binds
 * the module's export service, which loads the document and writes the PDF, then the controller
 * opens it, or (sent to the background) moves it to the export folder with a notification. An
 * encrypted presentation is read with the password the user gives when asked. Presentations give a
 * page per slide, workbooks an A4 page per sheet page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfExportControllerTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so the fixed names
     * Report.ppt and Budget.xlsx never clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HomeBrowserActivity home;
    /**
     * Holds the controller of the current test only; convert replaces it, awaitEnd polls it, and
     * the cancel test looks for it among the unbound connections.
     */
    private IPdfExportManager controller;

    @Before
    public void openHome() {
        // Marked accepted before the activity is built and set up, so the activity starts in that
        // state.
        com.dalnevia.office.PdfExportListener.EulaSettings.setEulaAccepted();
        // setup() takes the activity through create, start and resume, so the home screen is live
        // as the controller's host before any export begins.
        home = Robolectric.buildActivity(HomeBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Android binds the manifest's export services; Robolectric needs their binders named.
        bind(PowerPointPdfExportService.class);
        bind(ExcelPdfExportService.class);
    }

    private void bind(Class<? extends PdfExportService> type) {
        // setupService creates the service and runs its onCreate; the binder its onBind returns is
        // what a bind to this class's intent receives.
        PdfExportService service = Robolectric.setupService(type);
        Intent intent = new Intent(home, type);
        // The binder is registered for an explicit intent naming this class, so it is returned
        // when the controller binds that same component.
        shadowOf(AppContext.get()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(home, type), service.onBind(intent));
    }

    /** A presentation of slides, each a text box and a red ellipse, saved as .ppt. */
    private File presentation(int slides) throws Exception {
        // Passes no password, so the file is saved unencrypted.
        return presentation(slides, null);
    }

    /** The same, encrypted with password when one is given. */
    private File presentation(int slides, String password) throws Exception {
        SlideShow p = new SlideShow(password, null);
        SlideMaster master = new SlideMaster(1);
        p.a(master);
        for (int i = 1; i <= slides; i++) {
            // Slides are numbered from 1, so the first slide's text reads "Slide 1".
            Slide slide = new Slide(null, 255 + i, i);
            // Each slide refers to the single master created above.
            slide._masterSheet = master;
            p.a(slide);
            TextBox text = new TextBox((ShapeGroup) null);
            slide.a(text);
            // The text box spans x 400 to 3200 and the ellipse below spans x 3600 to 5200, so the
            // two shapes never overlap.
            text.e(new RectF(400, 400, 3200, 1000));
            text.a("Slide " + i);
            AutoShape ellipse = new AutoShape(3, null);
            slide.a(ellipse);
            ellipse.e(new RectF(3600, 400, 5200, 2000));
            ellipse.b(new PPTRGBColor(0xFFFF0000));
        }
        // Gives the saver the application's context and opens the named files from the
        // application's own assets.
        DocumentSource assets = new DocumentSource() {
            @Override
            public Context getAndroidContext() {
                return AppContext.get();
            }

            @Override
            public InputStream getAsset(String filename) throws IOException {
                return AppContext.get().getAssets().open(filename);
            }
        };
        // The name matters to the background test: Report.ppt becomes Report.pdf in the export
        // folder.
        File file = folder.newFile("Report.ppt");
        // The saver's temporary files go into a separate new folder inside the test's folder.
        new PptSaver(assets, new TempFileFactory(folder.newFolder()), null, p, null).save(file);
        return file;
    }

    /** What the home screen does with the file picked for Convert to PDF (request 7). */
    private void convert(File file) {
        // A new controller for each conversion. It is bound to the home activity, which records
        // the started activities and toasts that the tests check.
        controller = PdfExportController.create(home);
        // Only the intent's data URI carries the file; no type or extras are set, so the
        // document's kind comes from the file itself.
        controller.exportFile(new Intent().setData(Uri.fromFile(file)));
    }

    /** Runs the main looper until the controller is done (the work runs on other threads too). */
    private void awaitEnd() throws InterruptedException {
        // Up to 600 rounds of 50 ms each, about 30 seconds, before the assertion below fails. The
        // sleep gives the worker threads real time between runs of the main looper.
        for (int i = 0; i < 600 && controller.isExporting(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One more idle delivers anything the last step posted, such as the toast or the start of
        // the viewing activity.
        ShadowLooper.idleMainLooper();
        assertFalse("the export ends", controller.isExporting());
    }

    /** Runs the main looper until the progress dialog shows (the service is bound and exporting). */
    private DialogInterface awaitProgress() throws InterruptedException {
        // Up to 600 rounds of 20 ms each, about 12 seconds. The progress dialog's class is the
        // signal that the export has started.
        for (int i = 0; i < 600 && !(ShadowDialog.getLatestDialog() instanceof com.dalnevia.office.ExportProgressDialog); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.dalnevia.office.ExportProgressDialog);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first search of a view tree that returns the first EditText found, or null when the
     * tree has none.
     */
    private static android.widget.EditText editText(android.view.View view) {
        if (view instanceof android.widget.EditText)
            return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The pages of a presentation's PDF (720 points wide). */
    private static int pages(File pdf) throws IOException {
        // 720 points is 10 inches at 72 points an inch. This is the width expected for a
        // presentation's pages.
        return pages(pdf, 720);
    }

    private static int pages(File pdf, float width) throws IOException {
        PDDocument document = Loader.loadPDF(pdf);
        try {
            // Only the first page's width is checked, within half a point. For workbooks 595 is
            // used, the A4 width of 210 mm expressed in points.
            assertEquals(width, document.getPage(0).getMediaBox().getWidth(), 0.5);
            return document.getNumberOfPages();
        } finally {
            // The finally block closes the document even when the width assertion fails.
            document.close();
        }
    }

    @Test
    public void aPresentationBecomesAPdfWithAPagePerSlideThatOpens() throws Exception {
        convert(presentation(3));
        awaitEnd();
        // getNextStartedActivity removes and returns the oldest recorded start, which is the
        // controller's intent to view the PDF.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertNotNull("the PDF opens", open);
        assertEquals("application/pdf", open.getType());
        // The intent's URI path is read as a local file. Three slides must give three pages.
        assertEquals(3, pages(new File(open.getData().getPath())));
        // Compared with the string resource, so the test follows whatever text that resource
        // holds.
        assertEquals(AppContext.get().getString(com.dalnevia.office.officeCommon.R.string.exporttopdf_toast_done),
                ShadowToast.getTextOfLatestToast());
    }

    /** A workbook as .xlsx: sheet "Long" with 80 rows (two pages down), sheet "Short" with one cell. */
    private File workbook() throws IOException {
        // Row r holds the number r in column A and the formula Ar*2 in column B, with no cached
        // value. For example, row 5 holds 5 and A5*2.
        StringBuilder rows = new StringBuilder();
        for (int r = 1; r <= 80; r++)
            rows.append("<row r=\"").append(r).append("\"><c r=\"A").append(r).append("\"><v>").append(r)
                    .append("</v></c><c r=\"B").append(r).append("\"><f>A").append(r).append("*2</f></c></row>");
        String main = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
        String rels = "http://schemas.openxmlformats.org/package/2006/relationships";
        // The value ends in a slash so relationship type names can be appended to it; the
        // substring below drops that slash to form the namespace bound to the r prefix.
        String type = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
        // Each pair is a zip entry name and its XML text. Sheet "Short" has a single string cell
        // at B2 that points to shared string 0, "Notes".
        String[][] parts = {
                {"[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>"},
                {"_rels/.rels", "<Relationships xmlns=\"" + rels + "\"><Relationship Id=\"rId1\" Type=\"" + type
                        + "officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>"},
                {"xl/workbook.xml", "<workbook xmlns=\"" + main + "\" xmlns:r=\"" + type.substring(0, type.length() - 1) + "\"><sheets>"
                        + "<sheet name=\"Long\" sheetId=\"1\" r:id=\"rId1\"/><sheet name=\"Short\" sheetId=\"2\" r:id=\"rId2\"/></sheets></workbook>"},
                {"xl/_rels/workbook.xml.rels", "<Relationships xmlns=\"" + rels + "\">"
                        + "<Relationship Id=\"rId1\" Type=\"" + type + "worksheet\" Target=\"worksheets/sheet1.xml\"/>"
                        + "<Relationship Id=\"rId2\" Type=\"" + type + "worksheet\" Target=\"worksheets/sheet2.xml\"/>"
                        + "<Relationship Id=\"rId3\" Type=\"" + type + "sharedStrings\" Target=\"sharedStrings.xml\"/></Relationships>"},
                {"xl/sharedStrings.xml", "<sst xmlns=\"" + main + "\"><si><t>Notes</t></si></sst>"},
                {"xl/worksheets/sheet1.xml", "<worksheet xmlns=\"" + main + "\"><sheetData>" + rows + "</sheetData></worksheet>"},
                {"xl/worksheets/sheet2.xml", "<worksheet xmlns=\"" + main + "\"><sheetData><row r=\"2\"><c r=\"B2\" t=\"s\"><v>0</v></c></row>"
                        + "</sheetData></worksheet>"},
        };
        File file = folder.newFile("Budget.xlsx");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // Entries are written in array order. close() finishes the last entry and writes the zip's
        // central directory.
        for (String[] part : parts) {
            zip.putNextEntry(new ZipEntry(part[0]));
            zip.write(part[1].getBytes("UTF-8"));
        }
        zip.close();
        return file;
    }

    @Test
    public void aWorkbookBecomesAPdfWithAPagePerSheetPage() throws Exception {
        convert(workbook());
        awaitEnd();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertNotNull("the PDF opens", open);
        File pdf = new File(open.getData().getPath());
        // Expects three A4 pages: two for the 80 rows of "Long" and one for "Short".
        assertEquals(3, pages(pdf, 595));
        PDDocument document = Loader.loadPDF(pdf);
        try {
            // renderImage(0) draws the first page at PDFBox's default 72 dpi into an RGB image.
            java.awt.image.BufferedImage page = new org.apache.pdfbox.rendering.PDFRenderer(document).renderImage(0);
            int dark = 0;
            for (int y = 0; y < page.getHeight(); y++)
                for (int x = 0; x < page.getWidth(); x++)
                    if ((page.getRGB(x, y) & 0xFF) < 0x80)
                        dark++;
            // Requires more than 100 such pixels on the first page.
            assertTrue("the cells' text is drawn", dark > 100);
        } finally {
            document.close();
        }
    }

    @Test
    public void sentToTheBackgroundThePdfGoesToTheExportFolderWithANotification() throws Exception {
        convert(presentation(2));
        ((android.app.AlertDialog) awaitProgress()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        awaitEnd();
        // The PDF takes the document's name with a pdf extension, so Report.ppt gives Report.pdf.
        File exported = new File(FileTypeUtils.getExportDirUri().getPath(), "Report.pdf");
        assertTrue(exported.getPath(), exported.isFile());
        assertEquals(2, pages(exported));
        NotificationManager notifications = (NotificationManager) AppContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(notifications).getNotification(7);
        assertNotNull(done);
        // The shadow of the notification's PendingIntent exposes the intent it wraps. That intent
        // must point at the moved file.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Uri.fromFile(exported), open.getData());
        // The activity records no start, so the PDF was not opened directly.
        assertNull("nothing opens by itself", shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void anEncryptedPresentationIsExportedWithThePasswordTheUserGives() throws Exception {
        // The same password is typed into the prompt below.
        convert(presentation(2, "secret"));
        android.support.v7.app.AlertDialog prompt = null;
        // Polls up to 600 times at 20 ms for a support-library AlertDialog, which is taken as the
        // password prompt.
        for (int i = 0; i < 600 && prompt == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            if (ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog)
                prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertNotNull("the password is asked for", prompt);
        // The password goes into the first text field found in the dialog's window.
        editText(prompt.getWindow().getDecorView()).setText("secret");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitEnd();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertNotNull("the PDF opens", open);
        // Two pages for two slides show that the decrypted slides were read.
        assertEquals(2, pages(new File(open.getData().getPath())));
    }

    @Test
    public void aCsvIsExportedAfterItsSettingsAreAsked() throws Exception {
        File csv = folder.newFile("Fruit.csv");
        // Two lines, each a word and a number separated by a semicolon.
        java.nio.file.Files.write(csv.toPath(), "pear;3\napple;7\n".getBytes("UTF-8"));
        convert(csv);
        for (int i = 0; i < 600 && !(ShadowDialog.getLatestDialog() instanceof CsvSettingsDialog); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        CsvSettingsDialog settings = (CsvSettingsDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the csv settings are asked for", settings);
        ((android.widget.EditText) settings.findViewById(com.dalnevia.office.excel.R.id.csv_separator)).setText(";");
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitEnd();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertNotNull("the PDF opens", open);
        // Two short rows fit on a single A4 page.
        assertEquals(1, pages(new File(open.getData().getPath()), 595));
    }

    @Test
    public void aDocumentTheModuleCannotReadReportsTheFailure() throws Exception {
        // A valid zip named .pptx that holds only a Word document part, so it contains nothing a
        // presentation needs.
        File broken = folder.newFile("Broken.pptx");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(broken));
        zip.putNextEntry(new ZipEntry("word/document.xml"));
        zip.write("<w:document/>".getBytes("UTF-8"));
        zip.close();
        convert(broken);
        awaitEnd();
        // The failure toast is the only outcome.
        assertEquals(AppContext.get().getString(com.dalnevia.office.officeCommon.R.string.exporttopdf_toast_failed),
                ShadowToast.getTextOfLatestToast());
        assertNull("nothing opens", shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void cancellingTheProgressStopsTheExportService() throws Exception {
        convert(presentation(2));
        // Cancelling the progress dialog should stop the export.
        awaitProgress().cancel();
        awaitEnd();
        // Another second of looping, 40 rounds of 25 ms, so the service stop and unbind are
        // recorded after the export ends.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        // A .ppt export runs in the PowerPoint service, so that service is the one stopped.
        assertEquals(PowerPointPdfExportService.class.getName(), shadowOf(AppContext.get()).getNextStoppedService().getComponent().getClassName());
        // The controller is itself the service connection, so finding it in the unbound list shows
        // it unbound.
        assertTrue(shadowOf(AppContext.get()).getUnboundServiceConnections().contains(controller));
        assertNull("nothing opens", shadowOf(home).getNextStartedActivity());
        // Neither the done toast nor the failed toast appears when the export is cancelled.
        assertNull("no outcome is told", ShadowToast.getTextOfLatestToast());
    }
}
