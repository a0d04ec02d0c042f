package com.dalnevia.office.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalnevia.office.clipboard.text.properties.CGraphicsProperties;
import com.dalnevia.office.clipboard.text.properties.CSpanProperties;
import com.dalnevia.office.word.documentModel.properties.BooleanProperty;
import com.dalnevia.office.word.documentModel.properties.ElementPropertiesType;

import java.io.ByteArrayInputStream;
import java.io.File;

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
        File dir = new File(context.getFilesDir(), "clipboard/shared");
        SharedClipboard target = new SharedClipboard(dir);
        target.open();
        CSpanProperties bold = new CSpanProperties();
        bold.setProperty(2805, BooleanProperty.TRUE);
        target.startHyperlink("http://example.org");
        target.text("Sales");
        target.setSpanProperties(bold);
        target.endSpan();
        target.endHyperlink();
        target.text(" up");
        target.endSpan();
        target.endParagraph();
        target.addGraphic(new CGraphicsProperties(),
                new ByteArrayInputStream(new byte[]{1, 2, 3}), "chart.png");
        target.close();

        // another editor's reader, over the same files
        SharedClipboard reader = new SharedClipboard(dir);
        reader.open();
        assertEquals("Sales up", reader.getText(0, reader.getTextLength()).toString());
        assertTrue(reader.getPropertiesAt(2, ElementPropertiesType.spanProperties).getBoolean(2805));
        assertEquals(3, reader.howLongIsElementAt(2, ElementPropertiesType.spanProperties));
        assertEquals("http://example.org", reader.getHyperlinkAddress(0));
        assertFalse(reader.inHyperlinkRange(6));
        assertEquals(1, reader.getGraphicsCount());
        assertEquals("image/png", reader.getMimeType(0));
        assertEquals(3, reader.getGraphicStream(0).read(new byte[8]));
        assertTrue(reader.holds("Sales up"));
        reader.close();
    }
}
