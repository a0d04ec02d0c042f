/*
 * Builds a two-slide SlideShow in memory, saves it with PptSaver to a .ppt file, and reads it back
 * with PowerPointDocumentLoader to compare its shapes, text, fill, anchor, table and page size.
 * The ASSETS source and the presentation, listener and save helpers are public static, and
 * TryPresentation reuses them to write the same file. The password given to presentation is what
 * makes the saved file encrypted. The other tests reuse the save-and-load path to check a slide's
 * timing tree, an encrypted file opened with a wrong and then the right password, a source .ppt
 * that cannot be read, and a row added to a table that was read back.
 */
package com.dalnevia.office.powerpoint.save.ppt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.RectF;

import com.fenlerel.ooxml.pptx.timing.TimingState;
import com.fenlerel.tempFiles.TempFileFactory;
import com.dalnevia.office.exceptions.PasswordInvalidException;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.loader.ExportListener;
import com.dalnevia.office.powerpoint.loader.PowerPointDocumentLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.poi.hslf.model.AutoShape;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.ShapeGroup;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.SlideMaster;
import org.apache.poi.hslf.model.TextBox;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.model.color.PPTRGBColor;
import org.apache.poi.hslf.record.TimeNodeContainer;
import org.apache.poi.hslf.record.TimeSetBehaviorContainer;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A presentation made here (two slides, a text box, an auto shape, a table) is saved as .ppt
 * through PptSaver into the module's blank template, and PowerPointDocumentLoader loads it back
 * with its slides, shapes, text, fill and table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PptRoundTripTest {
    /**
     * Asset streams and the Android context both come from the Robolectric application, so
     * PptSaver and PPTXTable.createTable read the module's own assets during tests.
     */
    public static final DocumentSource ASSETS = new DocumentSource() {
        @Override
        public Context getAndroidContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public InputStream getAsset(String filename) throws IOException {
            return RuntimeEnvironment.getApplication().getAssets().open(filename);
        }
    };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A null password gives an unencrypted presentation; encryptedPptOpensWithItsPasswordOnly
     * passes "secret". One master is shared by both slides, and every shape is attached to its
     * slide before its anchor and text calls.
     */
    public static SlideShow presentation(String password) {
        SlideShow p = new SlideShow(password, null);
        SlideMaster master = new SlideMaster(1);
        p.a(master);
        for (int i = 1; i <= 2; i++) {
            // For i = 1 and 2 the second argument is 256 and 257 and the third is 1 and 2, so each
            // slide gets distinct values.
            Slide slide = new Slide(null, 255 + i, i);
            slide._masterSheet = master;
            p.a(slide);
        }
        Slide first = p._slides.get(0);
        TextBox text = new TextBox((ShapeGroup) null);
        first.a(text);
        text.e(new RectF(400, 400, 3200, 1000));
        text.a("Quarterly report");
        AutoShape ellipse = new AutoShape(3, null);
        first.a(ellipse);
        ellipse.e(new RectF(3600, 400, 5200, 2000));
        ellipse.d(true);
        // This 0xFFFF0000 colour is what the load-back test later reads through
        // ellipse.ag().a(first)._argb.
        ellipse.b(new PPTRGBColor(0xFFFF0000));
        ellipse.a("round");
        // The table has 2 rows and 3 columns, and cell indices count from zero, so (1, 2) is the
        // bottom-right cell.
        PPTXTable table = PPTXTable.createTable(first, 2, 3, ASSETS);
        table.getCell(1, 2).a("c6");
        first.a(table);
        TextBox second = new TextBox((ShapeGroup) null);
        p._slides.get(1).a(second);
        second.e(new RectF(400, 400, 3200, 1000));
        second.a("Second slide");
        return p;
    }

    /**
     * It supplies the given password, and every other callback does nothing, so errors reported
     * through it are dropped and failures show only through exceptions or the asserts.
     */
    public static ExportListener listener(final String password) {
        return new ExportListener() {
            @Override public String providePassword() { return password; }
            @Override public void NotifyProgress(int progress) { }
            @Override public void Finished() { }
            @Override public void Error(Throwable e) { }
            @Override public void Canceled() { }
        };
    }

    public static File save(SlideShow presentation, File file) throws Exception {
        // Temporary files for the save go to a "tmp" folder beside the output file.
        TempFileFactory temp = new TempFileFactory(new File(file.getParentFile(), "tmp"));
        // The last argument is the source .ppt path; null saves without a source, while
        // unreadableSourcePptFailsTheSave passes an empty file there.
        new PptSaver(ASSETS, temp, null, presentation, null).save(file);
        return file;
    }

    /** The presentation that the saved .ppt file loads back as. */
    private SlideShow loadBack(File file) throws Exception {
        PowerPointDocumentLoader loader = new PowerPointDocumentLoader(new RandomAccessFile(file, "r"), false,
                new TempFileFactory(folder.newFolder()), listener(null));
        loader.load();
        return loader.getPresentation();
    }

    @Test
    public void presentationSavedAsPptLoadsBack() throws Exception {
        // The file is saved and then loaded back with no password, since presentation(null) is not
        // encrypted.
        SlideShow loaded = loadBack(save(presentation(null), folder.newFile("made.ppt")));

        assertEquals(2, loaded._slides.size());
        Slide first = loaded._slides.get(0);
        assertEquals(3, first._shapes.size());
        assertEquals("Quarterly report", ((TextShape) first._shapes.get(0)).f());
        AutoShape ellipse = (AutoShape) first._shapes.get(1);
        assertEquals(3, ellipse.getShapeType());
        assertEquals(0xFFFF0000, ellipse.ag().a(first)._argb);
        // The anchor built as (3600, 400, 5200, 2000) comes back with every coordinate divided by
        // 8: 3600 / 8 = 450, 400 / 8 = 50, 5200 / 8 = 650 and 2000 / 8 = 250.
        assertEquals(new RectF(450, 50, 650, 250), ellipse.getAnchor());
        assertEquals("round", ellipse.f());
        PPTXTable table = (PPTXTable) first._shapes.get(2);
        assertEquals(2, table.getRowCount());
        assertEquals(3, table.getColumnCount());
        assertEquals("c6", table.getCell(1, 2).f());
        assertEquals("Second slide", ((TextShape) loaded._slides.get(1)._shapes.get(0)).f());
        assertNotNull(first._masterSheet);
        // presentation() never sets a page size, so the exact 5760 by 4320 checked here comes from
        // the saved file.
        assertTrue(loaded.pageSize.x == 5760 && loaded.pageSize.y == 4320);
    }

    @Test
    public void slideAnimationSavedAsPptLoadsBackWithItsBehavior() throws Exception {
        SlideShow made = presentation(null);
        TimingState timing = new TimingState();
        // beginNode and endNode calls pair up: "par" opens, "set" opens inside it, and both then
        // close, leaving that nesting under timing.root.
        timing.beginNode("par");
        timing.beginNode("set");
        timing.endNode();
        timing.endNode();
        made._slides.get(0)._timingTree = timing.root;
        SlideShow loaded = loadBack(save(made, folder.newFile("animated.ppt")));

        TimeNodeContainer root = loaded._slides.get(0)._timingTree;
        // The set node must come back with a TimeSetBehaviorContainer as its behavior, not merely
        // as a generic node.
        assertTrue(root._timeNodeContainers.get(0)._behavior instanceof TimeSetBehaviorContainer);
    }

    @Test
    public void encryptedPptOpensWithItsPasswordOnly() throws Exception {
        File file = save(presentation("secret"), folder.newFile("locked.ppt"));
        final Throwable[] error = new Throwable[1];
        ExportListener wrong = new ExportListener() {
            @Override public String providePassword() { return "guess"; }
            @Override public void NotifyProgress(int progress) { }
            @Override public void Finished() { }
            @Override public void Error(Throwable e) { error[0] = e; }
            @Override public void Canceled() { }
        };
        // With the wrong password, run() reports the failure through the listener's Error, and the
        // cause of that error carries PasswordInvalidException.
        new PowerPointDocumentLoader(new RandomAccessFile(file, "r"), true, null, wrong).run();
        assertNotNull(error[0]);
        assertTrue(error[0].getCause() instanceof PasswordInvalidException);

        PowerPointDocumentLoader right = new PowerPointDocumentLoader(new RandomAccessFile(file, "r"), true, null,
                listener("secret"));
        right.load();
        assertEquals("Second slide", ((TextShape) right.getPresentation()._slides.get(1)._shapes.get(0)).f());
    }

    /** Saving a presentation whose source .ppt can't be read fails, rather than saving it without the source's other streams. */
    @Test
    public void unreadableSourcePptFailsTheSave() throws Exception {
        File source = folder.newFile("source.ppt"); // empty: no compound file to copy from
        try {
            // The empty file holds no compound document, so the save must throw IOException
            // instead of returning.
            new PptSaver(ASSETS, new TempFileFactory(folder.newFolder()), null, presentation(null), source.getPath())
                    .save(folder.newFile("copy.ppt"));
            fail("the save ended as if the source's streams were copied");
        } catch (IOException expected) {
        }
    }

    /** A table read back from a .ppt has no table style, and still takes a new row. */
    @Test
    public void tableLoadedFromPptTakesARow() throws Exception {
        SlideShow loaded = loadBack(save(presentation(null), folder.newFile("table.ppt")));
        PPTXTable table = (PPTXTable) loaded._slides.get(0)._shapes.get(2);
        // Inserting below a cell of the last row, (1, 2), grows the table read back from 2 rows to
        // 3.
        table.insertRowBelow(table.getCell(1, 2));
        assertEquals(3, table.getRowCount());
    }
}
