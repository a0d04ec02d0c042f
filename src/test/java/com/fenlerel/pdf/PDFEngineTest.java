/*
 * Drives the PDF engine through JUnit under Robolectric, using PDF files that PDFBox builds in a
 * temporary folder. Before each test, makeFile writes a two-page Letter document with a filled
 * rectangle and a line of Helvetica text on each page, plus one text field. Each test opens that
 * file through the nested Doc opener, or first extends a copy of it with PDFBox. Changes go
 * through the engine's page or field serialize call and then a save, and a second open of the
 * saved file checks what was kept.
 */
package com.fenlerel.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.HighlightAnnotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFTextFormField;
import com.fenlerel.pdf.persistence.SecurityProfile;
import com.fenlerel.pdf.security.PDFSecurityConstants;
import com.fenlerel.pdf.security.PDFSecurityHandler;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The engine as the viewer calls it, on files that the test makes with PDFBox: open, render,
 * text and search, an annotation, a form field and a password kept through save and reopen; then
 * a wrong password, a damaged file and a refused permission.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFEngineTest {

    /**
     * Gives each test a fresh folder for the sample file and every copy saved beside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opens files as the viewer's CachedPdfDocument does, without its cache folder.
     */
    static final class Doc extends PDFDocument {
        /**
         * Calls loadLibrary before the document object is made, then init opens the file by its
         * absolute path. A file that cannot be opened surfaces here as a thrown PDFError, which
         * damagedFileIsRefused relies on.
         */
        static Doc open(File f) throws PDFError {
            loadLibrary();
            Doc d = new Doc();
            d.init(f.getAbsolutePath(), 0);
            return d;
        }
    }

    /**
     * The two-page sample written by makeFile; some tests save over it and others save copies next
     * to it.
     */
    private File file;

    /**
     * Runs before every test, so each one starts from the unchanged two-page file. Both pages are
     * Letter, 612 by 792 points, the size the rendering test asserts.
     */
    @Before
    public void makeFile() throws Exception {
        file = tmp.newFile("two-pages.pdf");
        PDDocument doc = new PDDocument();
        for (int i = 0; i < 2; i++) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            doc.addPage(page);
            // A new content stream for each page; it is closed before the next page starts and
            // before the save, so its drawing is written out.
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            // Rectangle from x 100 to 300 and y 500 to 600 in PDF space with y up, filled in the
            // default black.
            cs.addRect(100, 500, 200, 100);
            cs.fill();
            cs.beginText();
            cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
            // Text baseline at (100, 700), above the rectangle; the selection box check in the
            // text test is built around this line.
            cs.newLineAtOffset(100, 700);
            cs.showText(i == 0 ? "Hello engine world" : "Second page");
            cs.endText();
            cs.close();
        }
        PDAcroForm form = new PDAcroForm(doc);
        doc.getDocumentCatalog().setAcroForm(form);
        PDResources dr = new PDResources();
        // Registers Helvetica under the resource name Helv, so the default appearance string set
        // next can refer to it by that name.
        dr.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
        form.setDefaultResources(dr);
        form.setDefaultAppearance("/Helv 12 Tf 0 g");
        // The only field in the base file: a text field named name on the first page, at x
        // 100..300 and y 300..320.
        addField(doc, new PDTextField(form), "name", new PDRectangle(100, 300, 200, 20));
        doc.save(file);
        doc.close();
    }

    /** Puts the field, named, in the form, and its widget at rect on the first page. */
    private static void addField(PDDocument pd, PDTerminalField field, String name, PDRectangle rect) throws IOException {
        // A newly built PDFBox terminal field carries one widget, and that widget is placed here.
        // Both list additions below are needed: the page's annotation list puts it on page 0, and
        // the form's field list lets it be found by name.
        field.setPartialName(name);
        PDAnnotationWidget w = field.getWidgets().get(0);
        w.setRectangle(rect);
        w.setPage(pd.getPage(0));
        pd.getPage(0).getAnnotations().add(w);
        // Added to the top-level fields, so the engine finds it by its partial name alone.
        pd.getDocumentCatalog().getAcroForm().getFields().add(field);
    }

    @Test
    public void opensRendersReadsAndFindsText() throws Exception {
        Doc doc = Doc.open(file);
        // makeFile wrote two pages.
        assertEquals(2, doc.pageCount());
        PDFPage page = new PDFPage(doc);
        page.open(0);
        PDFSize size = page.getContentSize();
        assertEquals(612, size.width, 0.1);
        assertEquals(792, size.height, 0.1);

        // the page at 1/2 scale: 306 x 396 pixels, y down
        Bitmap bitmap = Bitmap.createBitmap(306, 396, Bitmap.Config.ARGB_8888);
        // Maps the 612 by 792 page into the 306 by 396 rectangle at a scale of 0.5 with y flipped.
        // For example, PDF y 600 becomes (792 - 600) / 2 = 96.
        PDFMatrix m = page.makeTransformMappingContentToRect(0, 0, 306, 396);
        assertEquals(0, page.loadContentInBitmap(m, bitmap, 306, 396, null, 7, false));
        // the filled rectangle (100..300, 500..600) lands at x 50..150, y 96..146
        assertEquals(Color.BLACK, bitmap.getPixel(100, 120) | 0xff000000);
        // Pixel (5, 390) maps back to PDF point (10, 12), where nothing is drawn, so it shows the
        // white page.
        assertEquals(Color.WHITE, bitmap.getPixel(5, 390));

        PDFText text = new PDFText();
        // An identity matrix, so the text and its quadrilaterals are in page units with y up, as
        // the bounding-box check below assumes.
        assertEquals(0, page.loadContent(new PDFMatrix(), null, 0, text, 0));
        assertTrue(text.toString(), text.toString().contains("Hello engine world"));
        // The upper-case query finds the lower-case word, so the search ignores case; 6 is the
        // offset of engine after 'Hello '.
        int hit = text.indexOf("ENGINE", 0);
        assertEquals(6, hit);
        // The first call places the cursor, and the second, with true, extends the selection over
        // the six letters of engine.
        text.setCursor(hit, false);
        text.setCursor(hit + 6, true);
        // The selection lies on one line, so a single quadrilateral covers it.
        assertEquals(1, text.quadrilaterals());
        // copying the selection keeps its font
        PDFTextFormatting formatting = new PDFTextFormatting();
        formatting.initScale(page);
        assertEquals("engine", text.extractText(text.getSelectionStart(), text.getSelectionEnd(), formatting));
        // One span, because the whole selection is set in one font.
        assertEquals(1, formatting.getSpansCount());
        assertEquals("Helvetica", formatting.getSpan(0).getStringProp(PDFTextFormatting.EProperty.FontName));
        PDFRect box = text.getQuadrilateral(0).getBoundingBox();
        // At 24 points, Helvetica makes 'Hello ' about 61 units wide and 'engine' about 72, so the
        // box sits near x 161..233. The range y 690..730 brackets the baseline at 700.
        assertTrue(box.toString(), box.left() > 150 && box.right() < 260 && box.bottom() > 690 && box.top() < 730);
        // A string that is not on the page gives -1, not an exception.
        assertEquals(-1, text.indexOf("nowhere", 0));
        doc.close();
    }

    @Test
    public void annotationSurvivesSaveAndReopen() throws Exception {
        Doc doc = Doc.open(file);
        PDFPage page = new PDFPage(doc);
        page.open(0);
        // The first page already holds the name field's widget, so before counts it, and the new
        // annotation is expected at index before.
        int before = page.getAnnotationsCount();
        // Both points are the same; the highlight's extent comes from the quadrilateral added
        // next.
        HighlightAnnotation a = (HighlightAnnotation) page.addAnnotation(HighlightAnnotation.class,
                new PDFPoint(100, 700), new PDFPoint(100, 700));
        // Quadrilateral from x 100 to 300 over y 695..720, covering the text line; its right edge
        // of 300 is checked after the reopen.
        a.addQuadrilateral(new PDFQuadrilateral(100, 695, 300, 720));
        a.setContents("look here");
        // Writes the page's annotation changes into the document ahead of the save.
        page.serialize();
        File out = new File(tmp.getRoot(), "annotated.pdf");
        // Saves to a new file, so the base file stays as makeFile wrote it.
        doc.save(out.getAbsolutePath());
        doc.close();

        Doc again = Doc.open(out);
        PDFPage p = new PDFPage(again);
        p.open(0);
        assertEquals(before + 1, p.getAnnotationsCount());
        Annotation found = p.getAnnotation(before);
        assertTrue(found instanceof HighlightAnnotation);
        assertEquals("look here", found.getContents());
        // The right edge of the bounding rectangle comes back from the saved quadrilateral's x of
        // 300.
        assertEquals(300, found.getBoundingRect(0).right(), 0.1);
        again.close();
    }

    @Test
    public void filledFieldSurvivesSaveAndReopen() throws Exception {
        Doc doc = Doc.open(file);
        // Looked up by the partial name that addField set.
        PDFFormField field = doc.getForm().getField("name");
        assertTrue(field instanceof PDFTextFormField);
        ((PDFTextFormField) field).setValue("Alice");
        // Commits the value to the document, which is what makes isModified true on the next line.
        field.serialize();
        assertTrue(doc.isModified());
        // Saves over the base file itself; makeFile rewrites it before the next test.
        doc.save(file.getAbsolutePath());
        doc.close();

        Doc again = Doc.open(file);
        assertEquals("Alice", ((PDFTextFormField) again.getForm().getField("name")).getValue());
        again.close();
    }

    @Test
    public void pushButtonIsNotToggled() throws Exception {
        // Extends the base file with PDFBox rather than through the engine, then saves it as a
        // separate copy.
        PDDocument pd = org.apache.pdfbox.Loader.loadPDF(file);
        PDAcroForm form = pd.getDocumentCatalog().getAcroForm();
        org.apache.pdfbox.pdmodel.interactive.form.PDPushButton button = new org.apache.pdfbox.pdmodel.interactive.form.PDPushButton(form);
        addField(pd, button, "send", new PDRectangle(100, 200, 80, 20));
        // Gives the button widget a normal appearance stream that has no content.
        org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary ap =
                new org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary();
        ap.setNormalAppearance(new org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream(pd));
        button.getWidgets().get(0).setAppearance(ap);
        File out = new File(tmp.getRoot(), "button.pdf");
        pd.save(out);
        pd.close();

        Doc doc = Doc.open(out);
        PDFPage page = new PDFPage(doc);
        page.open(0);
        com.fenlerel.pdf.form.PDFButtonField field = (com.fenlerel.pdf.form.PDFButtonField) doc.getForm().getField("send");
        try {
            // Toggles through the first widget's id; for a push button the engine must refuse with
            // PDF_ERR_GENERAL rather than change its state.
            field.toggle(page, field.getAnnotations()[0].getId());
            fail("a push button toggled");
        } catch (PDFError e) {
            assertEquals(PDFError.PDF_ERR_GENERAL, e.errorCode());
        }
        doc.close();
    }

    @Test
    public void scrolledDropDownKeepsItsOffset() throws Exception {
        PDDocument pd = org.apache.pdfbox.Loader.loadPDF(file);
        PDAcroForm form = pd.getDocumentCatalog().getAcroForm();
        org.apache.pdfbox.pdmodel.interactive.form.PDComboBox box = new org.apache.pdfbox.pdmodel.interactive.form.PDComboBox(form);
        // Six options, so the drop-down list has entries to scroll through.
        box.setOptions(java.util.Arrays.asList("Oslo", "Rome", "Lima", "Kyiv", "Doha", "Baku"));
        addField(pd, box, "city", new PDRectangle(100, 200, 100, 20));
        File out = new File(tmp.getRoot(), "combo.pdf");
        pd.save(out);
        pd.close();

        Doc doc = Doc.open(out);
        PDFPage page = new PDFPage(doc);
        page.open(0);
        com.fenlerel.pdf.annotation.WidgetAnnotation widget = doc.getForm().getField("city").getAnnotations()[0];
        PDFRect rect = new PDFRect(0, 0, 100, 40);
        // Sets an offset of x 0 and y 24 inside the 100 by 40 list rectangle; reading it back with
        // the same widget and rectangle must return the same y.
        page.setDropDownContentOffset(widget, rect, 0, 24);
        assertEquals(24, page.getDropDownContentOffset(widget, rect).y, 0.01);
        doc.close();
    }

    @Test
    public void passwordSurvivesSaveAndReopen() throws Exception {
        Doc doc = Doc.open(file);
        SecurityProfile profile = new SecurityProfile();
        profile.securityType = PDFSecurityConstants.SecType.STANDARD;
        profile.setUserPassword("user");
        profile.setOwnerPassword("owner");
        // Pushes a document state before the output security handler is set.
        doc.pushState();
        // The handler is built from the profile's standard security type and both passwords, and
        // the save below applies it.
        doc.setOutputSecurityHandler(PDFSecurityHandler.Create(doc, profile));
        File out = new File(tmp.getRoot(), "locked.pdf");
        doc.save(out.getAbsolutePath());
        doc.close();

        Doc again = Doc.open(out);
        // Until a password is accepted, the document reports zero pages.
        assertTrue(again.requiresPassword());
        assertEquals(0, again.pageCount());
        // A wrong password returns the access-denied code and leaves the document locked.
        assertEquals(PDFError.PDF_ERR_ACCESS_DENIED, again.setPassword("wrong"));
        assertEquals(0, again.pageCount());
        // The user password returns 0 and unlocks both pages, but without the right to change
        // security.
        assertEquals(0, again.setPassword("user"));
        assertEquals(2, again.pageCount());
        assertTrue(again.getSecurityHandler().isEncrypted());
        assertFalse(again.isPermissionGranted(PDFDocument.PDFPermission.SECURITY_CHANGE));
        assertTrue(again.requiresFullAccess(PDFDocument.PDFPermission.SECURITY_CHANGE));
        // The owner password, given on the same open document, raises access to full.
        assertEquals(0, again.setPassword("owner"));
        assertTrue(again.isPermissionGranted(PDFDocument.PDFPermission.SECURITY_CHANGE));
        again.close();
    }

    @Test
    public void refusedExtractionKeepsTheText() throws Exception {
        PDDocument pd = org.apache.pdfbox.Loader.loadPDF(file);
        AccessPermission ap = new AccessPermission();
        ap.setCanExtractContent(false);
        ap.setCanModifyAnnotations(false);
        // Sets only an owner password with an empty user password, so the engine opens the file
        // without asking. Extraction and annotation changes are still forbidden.
        pd.protect(new StandardProtectionPolicy("owner", "", ap));
        File out = new File(tmp.getRoot(), "restricted.pdf");
        pd.save(out);
        pd.close();

        Doc doc = Doc.open(out);
        assertFalse(doc.requiresPassword());
        assertFalse(doc.isPermissionGranted(PDFDocument.PDFPermission.EXTRACT));
        assertFalse(doc.isPermissionGranted(PDFDocument.PDFPermission.ANNOTS_MODIFY));
        PDFPage page = new PDFPage(doc);
        page.open(0);
        // With extraction not granted, loading the page's text is refused with the access-denied
        // code.
        assertEquals(PDFError.PDF_ERR_ACCESS_DENIED, page.loadContent(new PDFMatrix(), null, 0, new PDFText(), 0));
        doc.close();
    }

    @Test
    public void damagedFileIsRefused() throws Exception {
        File bad = tmp.newFile("damaged.pdf");
        FileOutputStream out = new FileOutputStream(bad);
        // A valid header line followed by bytes that hold no PDF objects, which open must reject
        // as an invalid format.
        out.write("%PDF-1.7\nthis is no PDF at all".getBytes("US-ASCII"));
        out.close();
        try {
            Doc.open(bad);
            fail("a damaged file opened");
        } catch (PDFError e) {
            assertEquals(PDFError.PDF_ERR_INVALID_FORMAT, e.errorCode());
        }
    }

    @Test
    public void formScriptCalculatesTheTotal() throws Exception {
        PDDocument pd = org.apache.pdfbox.Loader.loadPDF(file);
        PDAcroForm form = pd.getDocumentCatalog().getAcroForm();
        org.apache.pdfbox.cos.COSArray order = new org.apache.pdfbox.cos.COSArray();
        // Three text fields; only total gets a calculate action and a place in the calculation
        // order.
        for (String n : new String[]{"a", "b", "total"}) {
            PDTextField f = new PDTextField(form);
            addField(pd, f, n, new PDRectangle(100, 100 + 30 * order.size(), 100, 20));
            if (n.equals("total")) {
                org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions aa =
                        new org.apache.pdfbox.pdmodel.interactive.action.PDFormFieldAdditionalActions();
                // The calculate action sums fields a and b, so with 2 and 3.5 the total must
                // become 5.5.
                aa.setC(new org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript(
                        "AFSimple_Calculate(\"SUM\", new Array(\"a\", \"b\"));"));
                f.setActions(aa);
                order.add(f.getCOSObject());
            }
        }
        // The form's calculation order (CO) lists total alone, the only field with a calculate
        // action.
        form.getCOSObject().setItem(COSName.CO, order);
        File out = new File(tmp.getRoot(), "sum.pdf");
        pd.save(out);
        pd.close();

        Doc doc = Doc.open(out);
        ((PDFTextFormField) doc.getForm().getField("a")).setValue("2");
        ((PDFTextFormField) doc.getForm().getField("b")).setValue("3.5");
        com.fenlerel.pdf.js.JSEngine engine = new com.fenlerel.pdf.js.JSEngine(
                org.robolectric.RuntimeEnvironment.getApplication(), doc);
        // Returns 0; the loop below then waits, because the total may not be set yet when the call
        // returns.
        assertEquals(0, engine.calculateForm());
        PDFTextFormField total = (PDFTextFormField) doc.getForm().getField("total");
        // the scripts run on their own thread and ask the main thread for the fields
        for (int i = 0; i < 500 && !"5.5".equals(total.getValue()); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("5.5", total.getValue());
        doc.close();
    }

    @Test
    public void undoAndRedoFollowPushedStates() throws Exception {
        Doc doc = Doc.open(file);
        PDFPage page = new PDFPage(doc);
        // The second page has no annotations, since addField only places widgets on page 0, so the
        // counts below start from zero.
        page.open(1);
        // A freshly opened document has nothing to undo.
        assertFalse(doc.canUndo());
        page.addAnnotation(com.fenlerel.pdf.annotation.SquareAnnotation.class, new PDFPoint(10, 10), new PDFPoint(50, 50));
        page.serialize();
        // The state is pushed after the change, which makes the square undoable.
        doc.pushState();
        assertTrue(doc.canUndo());
        doc.undo();
        // The page is reopened after undo, and again after redo, so it reads the document as
        // restored.
        page.open(1);
        assertEquals(0, page.getAnnotationsCount());
        assertTrue(doc.canRedo());
        doc.redo();
        page.open(1);
        assertEquals(1, page.getAnnotationsCount());

        // a state pushed before a change that fails is popped with the change left out
        doc.pushState();
        page.removeAnnotation(page.getAnnotation(0));
        doc.popState(true);
        page.open(1);
        assertEquals(1, page.getAnnotationsCount());
        // The annotation kept by popState still has its id.
        assertNotNull(page.getAnnotation(0).getId());
        doc.close();
    }

    @Test
    public void theAnnotationsLayerLeavesOutThePagesOwnContent() throws Exception {
        Doc doc = Doc.open(file);
        PDFPage page = new PDFPage(doc);
        page.open(0);
        // A red square from (400, 100) to (500, 200) in page units, clear of the page's own filled
        // rectangle.
        page.addAnnotation(com.fenlerel.pdf.annotation.SquareAnnotation.class, new PDFPoint(400, 100), new PDFPoint(500, 200)).setColor(Color.RED);
        page.serialize();
        Bitmap bitmap = Bitmap.createBitmap(306, 396, Bitmap.Config.ARGB_8888);
        PDFMatrix m = page.makeTransformMappingContentToRect(0, 0, 306, 396);
        // Only the DRAW_ANNOTATIONS flag is passed, so the page's content must stay out of the
        // bitmap.
        assertEquals(0, page.loadContentInBitmap(m, bitmap, 306, 396, null, PDFPage.DRAW_ANNOTATIONS, true));
        // the square (x 200..250, y 296..346) is drawn, the page's filled rectangle is not
        int ink = 0;
        // Counts the 60 columns x 195..254 along rows 296 and 297, the square's top edge; more
        // than 20 marked pixels shows that the edge was drawn.
        for (int x = 195; x < 255; x++)
            ink += bitmap.getPixel(x, 296) != 0 || bitmap.getPixel(x, 297) != 0 ? 1 : 0;
        assertTrue("square drawn", ink > 20);
        // A new ARGB_8888 bitmap starts at 0, and this pixel inside the page's rectangle stays 0
        // because the page content was not drawn.
        assertEquals(0, bitmap.getPixel(100, 120));
        doc.close();
    }
}
