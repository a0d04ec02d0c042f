/*
 * Builds small OpenDocument presentation packages in a temporary folder by zipping hand-written
 * styles.xml and content.xml strings. It runs OdpLoader on each package on the test thread and
 * checks the SlideShow it returns. The shared NS and STYLES strings give every package the same
 * namespace declarations and a master named Default; every page names that master. The first test
 * observes the load through a LoadCallback that writes its outcome into one-element arrays. The
 * second passes no callback and checks only how a row-spanned cell marks the covered cell below
 * it.
 */
package com.dalnevia.office.powerpoint.formats.drawml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.dalnevia.office.documentLoader.LoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hslf.model.AutoShape;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An odp made here loads as the export service starts its loader: the page size and master of
 * styles.xml, both pages with their title, ellipse (geometry, fill from its style) and table, and
 * the notes of a page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OdpLoaderTest {
    /**
     * Namespace declarations for every prefix the XML strings use, spliced into each root start
     * tag so that the prefixed elements and attributes resolve.
     */
    private static final String NS = " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\""
            + " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
            + " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\""
            + " xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\""
            + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
            + " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
            + " xmlns:presentation=\"urn:oasis:names:tc:opendocument:xmlns:presentation:1.0\"";
    /**
     * Page layout PM1 is 28cm by 21cm, and master page Default points to it; both tests zip this
     * same styles part.
     */
    private static final String STYLES = "<office:document-styles" + NS + "><office:automatic-styles>"
            + "<style:page-layout style:name=\"PM1\"><style:page-layout-properties fo:page-width=\"28cm\""
            + " fo:page-height=\"21cm\"/></style:page-layout></office:automatic-styles><office:master-styles>"
            + "<style:master-page style:name=\"Default\" style:page-layout-name=\"PM1\"/></office:master-styles>"
            + "</office:document-styles>";
    /**
     * Automatic style gr1 (solid red fill, no stroke) is referenced by the custom shape, and text
     * style T1 (32pt bold) by the span holding Hello. Page one holds a title frame, an ellipse, a
     * table frame with two columns from one repeated column and two rows, and notes; page two
     * holds one text frame.
     */
    private static final String CONTENT = "<office:document-content" + NS + "><office:automatic-styles>"
            + "<style:style style:name=\"gr1\" style:family=\"graphic\"><style:graphic-properties draw:fill=\"solid\""
            + " draw:fill-color=\"#ff0000\" draw:stroke=\"none\"/></style:style>"
            + "<style:style style:name=\"T1\" style:family=\"text\"><style:text-properties fo:font-size=\"32pt\""
            + " fo:font-weight=\"bold\"/></style:style></office:automatic-styles>"
            + "<office:body><office:presentation>"
            + "<draw:page draw:name=\"one\" draw:master-page-name=\"Default\">"
            + "<draw:frame presentation:class=\"title\" svg:x=\"2cm\" svg:y=\"1cm\" svg:width=\"24cm\" svg:height=\"3cm\">"
            + "<draw:text-box><text:p><text:span text:style-name=\"T1\">Hello</text:span> ODP</text:p></draw:text-box>"
            + "</draw:frame>"
            + "<draw:custom-shape draw:style-name=\"gr1\" svg:x=\"2cm\" svg:y=\"5cm\" svg:width=\"4cm\" svg:height=\"4cm\">"
            + "<text:p>round</text:p><draw:enhanced-geometry draw:type=\"ellipse\"/></draw:custom-shape>"
            + "<draw:frame svg:x=\"8cm\" svg:y=\"5cm\" svg:width=\"10cm\" svg:height=\"2cm\"><table:table>"
            + "<table:table-column table:number-columns-repeated=\"2\"/>"
            + "<table:table-row><table:table-cell><text:p>a1</text:p></table:table-cell>"
            + "<table:table-cell><text:p>b1</text:p></table:table-cell></table:table-row>"
            + "<table:table-row><table:table-cell><text:p>a2</text:p></table:table-cell>"
            + "<table:table-cell><text:p>b2</text:p></table:table-cell></table:table-row>"
            + "</table:table></draw:frame>"
            + "<presentation:notes><draw:frame presentation:class=\"notes\" svg:x=\"1cm\" svg:y=\"1cm\" svg:width=\"5cm\""
            + " svg:height=\"1cm\"><draw:text-box><text:p>say hello</text:p></draw:text-box></draw:frame>"
            + "</presentation:notes></draw:page>"
            + "<draw:page draw:name=\"two\" draw:master-page-name=\"Default\">"
            + "<draw:frame svg:x=\"1cm\" svg:y=\"1cm\" svg:width=\"5cm\" svg:height=\"1cm\"><draw:text-box>"
            + "<text:p>second</text:p></draw:text-box></draw:frame></draw:page>"
            + "</office:presentation></office:body></office:document-content>";

    /**
     * A fresh folder is created for each test and deleted afterwards, so the two tests' odp files
     * never meet.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void odpLoadsWithSlidesShapesAndText() throws Exception {
        File odp = folder.newFile("made.odp");
        // The package holds just the two parts, styles.xml first and then content.xml, which is
        // all this test gives the loader to read.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(odp))) {
            for (String[] part : new String[][] {{"styles.xml", STYLES}, {"content.xml", CONTENT}}) {
                zip.putNextEntry(new ZipEntry(part[0]));
                zip.write(part[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // The anonymous callback can only capture effectively final locals, so one-element arrays
        // carry its results out to the asserts.
        final Throwable[] error = new Throwable[1];
        final boolean[] finished = new boolean[1];
        OdpLoader loader = new OdpLoader(Uri.fromFile(odp), null, null, new LoadCallback() {
            @Override public void NotifyProgress(int progress) { }
            @Override public void Finished() { finished[0] = true; }
            @Override public void Error(Throwable e) { error[0] = e; }
            @Override public void Canceled() { }
        });
        // run() is called directly rather than on another thread, so both callback results are
        // already set when the asserts below read them.
        loader.run();
        assertNull(error[0]);
        assertTrue(finished[0]);

        SlideShow presentation = loader.getPresentation();
        assertEquals(2, presentation._slides.size());
        // 28cm is 28 / 2.54 ≈ 11.02 inches, and 11.02 × 576 ≈ 6349.6; the delta of 1 allows for
        // rounding to whole units.
        assertEquals(28 * 576 / 2.54, presentation.pageSize.x, 1);
        Slide first = presentation._slides.get(0);
        // Both slides name Default, so the first slide must hold the very master object loaded
        // from styles.xml, not a copy.
        assertSame(presentation._masters.get(0), first._masterSheet);
        // The three shapes are the title, the ellipse and the table, in document order; the notes
        // frame belongs to first._notes instead.
        assertEquals(3, first._shapes.size());

        TextShape title = (TextShape) first._shapes.get(0);
        // The T1 span "Hello" and the plain text " ODP" join into one string, and no separator is
        // added at the span boundary.
        assertEquals("Hello ODP", title.f());
        // The first run is the span styled T1 (32pt, bold), so this check and the next expect 32
        // and TRUE from it.
        assertEquals(32, title.getTextRun()._rtRuns.get(0).d(9));
        assertEquals(Boolean.TRUE, title.getTextRun()._rtRuns.get(0).d(0));

        AutoShape ellipse = (AutoShape) first._shapes.get(1);
        // draw:type ellipse is expected to load as shape type 3, the same type PptRoundTripTest
        // uses to construct its ellipse.
        assertEquals(3, ellipse.getShapeType());
        // gr1's fill colour #ff0000 comes back with full alpha as 0xFFFF0000.
        assertEquals(0xFFFF0000, ellipse.ag().a(first)._argb);
        // The text:p placed directly inside draw:custom-shape becomes the ellipse's own text.
        assertEquals("round", ellipse.f());

        PPTXTable table = (PPTXTable) first._shapes.get(2);
        assertEquals(2, table.getRowCount());
        // Two columns come from the single table-column element with number-columns-repeated="2".
        assertEquals(2, table.getColumnCount());
        // Cell indices count from zero, so (1, 1) is the bottom-right cell, "b2".
        assertEquals("b2", table.getCell(1, 1).f());

        assertEquals("say hello", ((TextShape) first._notes._shapes.get(0)).f());
        assertEquals("second", ((TextShape) presentation._slides.get(1)._shapes.get(0)).f());
    }

    @Test
    public void aCellBelowARowSpanBesideAVisibleCellMergesWithTheCellAbove() throws Exception {
        // b1 spans two rows, so row two holds a2 followed by a covered-table-cell standing under
        // b1; the page and frame carry no name and no position.
        String content = "<office:document-content" + NS + "><office:body><office:presentation>"
                + "<draw:page draw:master-page-name=\"Default\"><draw:frame svg:width=\"10cm\" svg:height=\"2cm\">"
                + "<table:table><table:table-column table:number-columns-repeated=\"2\"/>"
                + "<table:table-row><table:table-cell><text:p>a1</text:p></table:table-cell>"
                + "<table:table-cell table:number-rows-spanned=\"2\"><text:p>b1</text:p></table:table-cell></table:table-row>"
                + "<table:table-row><table:table-cell><text:p>a2</text:p></table:table-cell><table:covered-table-cell/>"
                + "</table:table-row></table:table></draw:frame></draw:page></office:presentation></office:body>"
                + "</office:document-content>";
        File odp = folder.newFile("spans.odp");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(odp))) {
            for (String[] part : new String[][] {{"styles.xml", STYLES}, {"content.xml", content}}) {
                zip.putNextEntry(new ZipEntry(part[0]));
                zip.write(part[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // No callback is passed here, so a failed load shows up only through the table lookups and
        // asserts below.
        OdpLoader loader = new OdpLoader(Uri.fromFile(odp), null, null, null);
        loader.run();
        PPTXTable table = (PPTXTable) loader.getPresentation()._slides.get(0)._shapes.get(0);
        // Cell (1, 1) is the covered cell under b1: it is marked as a vertical merge with the cell
        // above, and not as a horizontal merge with a2 beside it.
        assertTrue(table.getCell(1, 1)._vMerge);
        assertFalse(table.getCell(1, 1)._hMerge);
    }
}
