/*
 * Checks that what one SharedClipboard writes into a directory can be read back by a new instance
 * over the same directory. The first test writes through the clipboard's own calls and reads back
 * the text, span properties and lengths, link address and range, and the graphic's count, type and
 * bytes. The other three write through ShapeClipboardBridge from slide objects: a text run with a
 * one-character link, a run with a paragraph property, and a filled picture. They check that the
 * link, the property's value, and the picture's colour and a double property survive. Each test
 * uses its own subdirectory of the app's files directory.
 */
package com.dalnevia.office.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;

import com.dalnevia.office.clipboard.text.properties.CGraphicsProperties;
import com.dalnevia.office.powerpoint.LinkedPictureData;
import com.dalnevia.office.powerpoint.TextRunFactory;
import com.dalnevia.office.clipboard.text.properties.CSpanProperties;
import com.dalnevia.office.word.documentModel.properties.BooleanProperty;
import com.dalnevia.office.word.documentModel.properties.ColorProperty;
import com.dalnevia.office.word.documentModel.properties.DoubleProperty;
import com.dalnevia.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.android.wrappers.SpannableWrapper;
import com.fenlerel.clipboard.ShapeClipboardBridge;
import com.fenlerel.edittext.HyperlinkSpan;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.TextProp;
import org.apache.poi.hslf.model.TextProps;
import org.apache.poi.hslf.model.TextRun;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.model.color.PPTRGBColor;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What one editor copies to the shared clipboard, read back by another from the files. */
@RunWith(RobolectricTestRunner.class)
public class SharedClipboardTest {

    @Test
    public void formattedTextAndPicturesCopiedForOtherEditorsComeBackFromTheFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writer and reader are given only this directory, so the files in it are the whole
        // channel between them.
        File dir = new File(context.getFilesDir(), "clipboard/shared");
        SharedClipboard target = new SharedClipboard(dir);
        // The writer's calls sit between open and close, the same bracket the reader uses below.
        target.open();
        CSpanProperties bold = new CSpanProperties();
        // Property id 2805 is set to TRUE here, and the reader checks the same id.
        bold.setProperty(2805, BooleanProperty.TRUE);
        // "Sales" is written inside the link and closed as a span carrying the bold properties. "
        // up" then closes a second span with no properties, outside the link. So characters 0 to 4
        // are bold and linked, and 5 to 7 are neither.
        target.startHyperlink("http://example.org");
        target.text("Sales");
        target.setSpanProperties(bold);
        target.endSpan();
        target.endHyperlink();
        target.text(" up");
        target.endSpan();
        target.endParagraph();
        // Three bytes stored under the name chart.png; the reader reports image/png for this
        // graphic and returns exactly these three bytes.
        target.addGraphic(new CGraphicsProperties(),
                new ByteArrayInputStream(new byte[]{1, 2, 3}), "chart.png");
        target.close();

        // another editor's reader, over the same files
        SharedClipboard reader = new SharedClipboard(dir);
        reader.open();
        // The reader sees the two spans' text joined, eight characters in all.
        assertEquals("Sales up", reader.getText(0, reader.getTextLength()).toString());
        // Position 2 is inside "Sales", which spans 0 to 5, so the length counted from there is 5
        // - 2 = 3. Lengths are measured from the given position, not from the span's start.
        assertTrue(reader.getPropertiesAt(2, ElementPropertiesType.spanProperties).getBoolean(2805));
        assertEquals(3, reader.howLongIsElementAt(2, ElementPropertiesType.spanProperties));
        // Position 6 lies in " up", after the link ends at 5.
        assertEquals("http://example.org", reader.getHyperlinkAddress(0));
        assertFalse(reader.inHyperlinkRange(6));
        assertEquals(1, reader.getGraphicsCount());
        assertEquals("image/png", reader.getMimeType(0));
        // The buffer holds eight bytes, but only the three stored come back.
        assertEquals(3, reader.getGraphicStream(0).read(new byte[8]));
        assertTrue(reader.holds("Sales up"));
        reader.close();
    }

    @Test
    public void aOneCharacterLinkCopiedFromASlideComesBackAsALink() throws Exception {
        // A run with no shape behind it, holding the text "A plan".
        TextRun run = new TextRun((TextShape) null);
        run.a("A plan", new RichTextRun(run, 0, 0));
        SpannableWrapper text = TextRunFactory.create(run, null);
        // The link covers only character 0 (end exclusive at 1); the 8 is passed to HyperlinkSpan
        // as it stands.
        text.setSpan(new HyperlinkSpan(8, "http://example.org"), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clipboard/slide");
        // No open or close here: writeSpannable is handed a fresh clipboard and does the writing
        // itself.
        ShapeClipboardBridge.writeSpannable(new SharedClipboard(dir), text);

        SharedClipboard reader = new SharedClipboard(dir);
        reader.open();
        assertEquals("A plan", reader.getText(0, reader.getTextLength()).toString());
        assertEquals("http://example.org", reader.getHyperlinkAddress(0));
        // Position 1 is just past the one-character link, so a link that grew while being copied
        // would fail here.
        assertFalse(reader.inHyperlinkRange(1));
        reader.close();
    }

    @Test
    public void aParagraphsLineSpacingCopiedFromASlideComesBackTheSame() throws Exception {
        // Two paragraphs, "One\r" and "Two", each with its own rich text run; only the first is
        // given a TextProps holding one TextProp with value 87.
        TextRun run = new TextRun((TextShape) null);
        RichTextRun first = new RichTextRun(run, 0, 0);
        TextProps spacing = new TextProps();
        spacing.a(new TextProp(9, 87));
        first.a(spacing);
        run.a("One\r", first);
        run.a("Two", new RichTextRun(run, 0, 0));
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clipboard/spacing");
        ShapeClipboardBridge.writeSpannable(new SharedClipboard(dir), TextRunFactory.create(run, null));

        // toClipboardUnit reads the directory back into a unit whose first data item is a TextRun;
        // its first rich text run must carry the same 87.
        TextRun pasted = (TextRun) ShapeClipboardBridge.toClipboardUnit(new SharedClipboard(dir), null, null)._data.get(0);
        assertEquals(87, pasted._rtRuns.get(0).x());
    }

    @Test
    public void aFilledPictureCopiedFromASlideKeepsItsFillColourAndOpacity() throws Exception {
        // A three-byte file on disk that LinkedPictureData refers to, so the picture's data comes
        // from this file.
        File png = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        Files.write(png.toPath(), new byte[]{1, 2, 3});
        SlideShow presentation = new SlideShow((TempFileFactory) null);
        Slide slide = new Slide(null, 256, 1);
        presentation.a(slide);
        Picture picture = new Picture(presentation.pictureList.a(new LinkedPictureData(png)), null);
        slide.a(picture);
        picture.d(Boolean.TRUE);
        // The colour given here, 0xFF00FF00, must come back as property 3106; property 3110 must
        // read 1.0 within 0.01.
        picture.b(new PPTRGBColor(0xFF00FF00));
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clipboard/picture");
        ShapeClipboardBridge.writeShapes(new SharedClipboard(dir), Collections.<Shape>singletonList(picture));

        SharedClipboard reader = new SharedClipboard(dir);
        reader.open();
        CGraphicsProperties props = reader.getGraphicProperties(0);
        assertEquals(0xFF00FF00, ((ColorProperty) props.getProperty(3106))._color);
        assertEquals(1.0, ((DoubleProperty) props.getProperty(3110))._value, 0.01);
        reader.close();
    }
}
