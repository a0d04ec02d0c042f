package com.dalnevia.office.powerpoint.save.pptx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.dalnevia.office.OOXML.crypt.OOXMLDecrypter;
import com.dalnevia.office.exceptions.PasswordInvalidException;
import com.dalnevia.office.powerpoint.formats.encrypted.EncryptedPptxLoader;
import com.dalnevia.office.powerpoint.loader.ExportListener;
import com.dalnevia.office.powerpoint.save.ppt.PptRoundTripTest;
import com.fenlerel.pptx.loader.PptxLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.hslf.usermodel.SlideShow;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The presentation the ppt test makes (two slides, a text box, an auto shape, a table) saved as pptx: the
 * package has its parts with the relationships between them, and the slides hold the shapes with their
 * geometry, fill, text and table cells as well-formed XML.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PptxExportTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String part(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        assertNotNull(name, entry);
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            byte[] bytes = out.toByteArray();
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(bytes)); // well-formed
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void savesAsPptxWithSlidesShapesAndText() throws Exception {
        SlideShow presentation = PptRoundTripTest.presentation(null);
        File file = folder.newFile("out.pptx");
        new PptxExporter(presentation, file, null).export(null);

        try (ZipFile zip = new ZipFile(file)) {
            String types = part(zip, "[Content_Types].xml");
            assertTrue(types.contains("presentationml.presentation.main+xml"));
            assertTrue(types.contains("/ppt/slides/slide2.xml"));
            assertTrue(part(zip, "_rels/.rels").contains("Target=\"ppt/presentation.xml\""));

            String pres = part(zip, "ppt/presentation.xml");
            assertEquals(2, pres.split("<p:sldId ").length - 1);
            assertTrue(pres.contains("<p:sldSz cx=\"9144000\" cy=\"6858000\"/>"));
            String presRels = part(zip, "ppt/_rels/presentation.xml.rels");
            assertTrue(presRels.contains("Target=\"slides/slide1.xml\""));
            assertTrue(presRels.contains("Target=\"slideMasters/slideMaster1.xml\""));
            assertTrue(presRels.contains("Target=\"theme/theme1.xml\""));
            assertTrue(part(zip, "ppt/theme/theme1.xml").contains("<a:clrScheme"));

            String master = part(zip, "ppt/slideMasters/slideMaster1.xml");
            assertTrue(master.contains("<p:sldLayoutId "));
            assertTrue(part(zip, "ppt/slideMasters/_rels/slideMaster1.xml.rels").contains("slideLayouts/slideLayout1.xml"));
            part(zip, "ppt/slideLayouts/slideLayout1.xml");
            assertTrue(part(zip, "ppt/slideLayouts/_rels/slideLayout1.xml.rels").contains("slideMasters/slideMaster1.xml"));

            String slide = part(zip, "ppt/slides/slide1.xml");
            assertTrue(slide.contains("<p:cNvSpPr txBox=\"1\"/>"));
            assertTrue(slide.contains("<a:t>Quarterly report</a:t>"));
            // the ellipse: its geometry, anchor in EMU (3600 master units = 5 in) and red fill
            assertTrue(slide.contains("<a:prstGeom prst=\"ellipse\">"));
            assertTrue(slide.contains("<a:off x=\"5715000\" y=\"635000\"/>"));
            assertTrue(slide.contains("<a:srgbClr val=\"FF0000\">"));
            assertTrue(slide.contains("<a:t>round</a:t>"));
            // the table: 3 columns, 2 rows, text in the last cell
            assertEquals(3, slide.split("<a:gridCol ").length - 1);
            assertEquals(2, slide.split("<a:tr ").length - 1);
            assertTrue(slide.contains("<a:t>c6</a:t>"));
            assertTrue(part(zip, "ppt/slides/_rels/slide1.xml.rels").contains("slideLayouts/slideLayout1.xml"));
            assertTrue(part(zip, "ppt/slides/slide2.xml").contains("<a:t>Second slide</a:t>"));
        }
    }

    private static ExportListener password(final String password, final Throwable[] error) {
        return new ExportListener() {
            @Override public String providePassword() { return password; }
            @Override public void NotifyProgress(int progress) { }
            @Override public void Finished() { }
            @Override public void Error(Throwable e) { error[0] = e; }
            @Override public void Canceled() { }
        };
    }

    /** An encrypted pptx opens only with its password, which gives back the package as it was saved. */
    @Test
    public void encryptedPptxDecryptsWithItsPasswordOnly() throws Exception {
        File plain = folder.newFile("plain.pptx");
        File locked = locked(plain);

        Throwable[] error = new Throwable[1];
        new EncryptedPptxLoader(Uri.fromFile(locked), null, null, password("guess", error)).run();
        assertTrue(error[0] instanceof PasswordInvalidException);

        EncryptedPptxLoader right = new EncryptedPptxLoader(Uri.fromFile(locked), null, null, password("secret", error));
        right.run();
        assertNotNull(right.decryptedFile);
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(plain.toPath()),
                java.nio.file.Files.readAllBytes(right.decryptedFile.toPath())));
        right.decryptedFile.delete();
    }

    /** A password prompt dismissed (no password) cancels the load of an encrypted pptx: no error is reported. */
    @Test
    public void encryptedPptxWithoutAPasswordIsCanceled() throws Exception {
        Throwable[] error = new Throwable[1];
        new EncryptedPptxLoader(Uri.fromFile(locked(folder.newFile("plain.pptx"))), null, null, password(null, error)).run();
        assertNull(error[0]);
    }

    /** A presentation saved as pptx into plain, then encrypted with the password "secret". */
    private File locked(File plain) throws Exception {
        new PptxExporter(PptRoundTripTest.presentation(null), plain, null).export(null);
        File locked = folder.newFile("locked.pptx");
        OOXMLDecrypter.encrypt(plain, locked, "secret");
        return locked;
    }

    /** A .ppt as the loader reads it (masters with placeholders and text styles) saves as pptx too. */
    @Test
    public void loadedPptSavesAsPptx() throws Exception {
        File ppt = PptRoundTripTest.save(PptRoundTripTest.presentation(null), folder.newFile("made.ppt"));
        com.dalnevia.office.powerpoint.loader.PowerPointDocumentLoader loader =
                new com.dalnevia.office.powerpoint.loader.PowerPointDocumentLoader(new java.io.RandomAccessFile(ppt, "r"),
                        false, new com.fenlerel.tempFiles.TempFileFactory(folder.newFolder()), PptRoundTripTest.listener(null));
        loader.load();
        File file = folder.newFile("loaded.pptx");
        new PptxExporter(loader.getPresentation(), file, null).export(null);
        try (ZipFile zip = new ZipFile(file)) {
            assertTrue(part(zip, "ppt/slides/slide1.xml").contains("<a:t>Quarterly report</a:t>"));
            assertTrue(part(zip, "ppt/slideMasters/slideMaster1.xml").contains("<p:titleStyle>"));
        }
    }

    /** A pptx whose content types can't be read (its compressed data broken) fails to open, not opens empty. */
    @Test
    public void unreadablePptxPartFailsTheLoad() throws Exception {
        File file = folder.newFile("broken.pptx");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
            zip.write("<Types/>".getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        // the entry's data (after the 30-byte local header, its name and extra field) begins with a reserved block type
        bytes[30 + bytes[26] + bytes[28]] = (byte) 0xFF;
        java.nio.file.Files.write(file.toPath(), bytes);
        try {
            new PptxLoader(file.getPath(), null, null, null).load();
            fail("the load ended as if the file were read");
        } catch (IOException expected) {
        }
    }
}
