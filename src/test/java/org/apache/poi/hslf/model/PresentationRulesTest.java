package org.apache.poi.hslf.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import com.fenlerel.drawml.parse.DrawMLStyleParser;
import com.fenlerel.drawml.parse.XmlHelper;

import org.apache.poi.ddf.EscherContainerRecord;
import org.apache.poi.ddf.EscherOptRecord;
import org.apache.poi.ddf.EscherSimpleProperty;
import org.apache.poi.ddf.EscherSpRecord;
import org.apache.poi.hslf.model.color.PPTXRGBColor;
import org.apache.poi.hslf.model.ecma376.PresetGeometry;
import org.apache.poi.hslf.model.ecma376.ShapeTypes;
import org.apache.poi.hslf.model.textproperties.TextPropCollection;
import org.apache.poi.hslf.record.CString;
import org.apache.poi.hslf.record.ExHyperlink;
import org.apache.poi.hslf.record.Record;
import org.apache.poi.hslf.record.RecordContainer;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.apache.poi.util.LittleEndian;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;

/**
 * The rules the files and the drawing rest on: where a run's text properties come from, preset
 * geometries filling the shape's anchor, and records stating the length of what they hold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresentationRulesTest {

    /** A run's own property wins; else its master's style for the text type and level; else the presentation's. */
    @Test
    public void textPropertiesComeFromRunThenMasterThenPresentation() {
        SlideShow presentation = new SlideShow(null);
        SlideMaster master = new SlideMaster(1);
        presentation.a(master);
        TextProps bodyLevel0 = new TextProps();
        bodyLevel0.a(new TextProp(9, 28));   // font size 28 for the body's first level
        master.a(1, 0, bodyLevel0);
        presentation.defaultCharStyles[0] = new TextProps();
        presentation.defaultCharStyles[0].a(new TextProp(0, Boolean.TRUE)); // bold by default
        Slide slide = new Slide(null, 256, 1);
        slide._masterSheet = master;
        presentation.a(slide);

        TextBox box = new TextBox((ShapeGroup) null);
        slide.a(box);
        box.a("Body text");
        TextRun run = box.getTextRun();
        run._runType = 1;
        RichTextRun r = run._rtRuns.get(0);

        assertEquals(28, r.d(9));                 // from the master's body style
        assertTrue(r.f(0).a());                   // bold from the presentation's defaults
        assertNull(r.a(9));                       // the run states no size itself
        r.b(9, 12);
        assertEquals(12, r.d(9));                 // its own size now wins
        assertFalse(r.f(1).b());                  // italic stated nowhere
    }

    /** A preset shape's outline fills its anchor, and the binary shape types map to DrawingML's names. */
    @Test
    public void presetGeometryFillsItsAnchor() {
        assertEquals("ellipse", ShapeTypes.getPresetName(3));
        assertEquals(3, ShapeTypes.getShapeType("ellipse"));
        RectF anchor = new RectF(10, 20, 210, 120);
        List<PresetGeometry.GeometryPath> paths = PresetGeometry.get("triangle").build(anchor, null);
        RectF bounds = new RectF();
        paths.get(0).path.computeBounds(bounds, true);
        assertEquals(anchor.left, bounds.left, 0.5f);
        assertEquals(anchor.right, bounds.right, 0.5f);
        assertEquals(anchor.top, bounds.top, 0.5f);
        assertEquals(anchor.bottom, bounds.bottom, 0.5f);
    }

    /** A container's header states the length of its children; read back it holds the same atoms. */
    @Test
    public void recordsStateTheirLength() throws Exception {
        ExHyperlink link = new ExHyperlink(8);
        link.friendlyName.a("Report");
        link.address.a("http://example.com/report");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        link.writeOut(out);
        byte[] b = out.toByteArray();
        int length = (b[4] & 0xFF) | (b[5] & 0xFF) << 8 | (b[6] & 0xFF) << 16 | (b[7] & 0xFF) << 24;
        assertEquals(b.length - 8, length);

        Record back = Record.createRecordForType(link.getRecordType(), b, 0, b.length);
        assertTrue(back instanceof ExHyperlink);
        Record[] children = ((RecordContainer) back).getChildRecords();
        assertEquals("Report", ((CString) children[1]).getText());
        assertEquals("http://example.com/report", ((CString) children[2]).getText());
    }

    /** A paragraph run's tab stops are written back as read; one written from the model states none it lacks. */
    @Test
    public void tabStopsAreWrittenBackWithTheRun() throws Exception {
        byte[] run = {1, 0, 1, 0, 0x40, 0, 0, 0};   // alignment 1; one tab stop (count, then 4 bytes)
        TextPropCollection read = new TextPropCollection();
        assertEquals(run.length, read.a(0x800 | 0x100000, run, 0, true));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        read.a(out);
        byte[] b = out.toByteArray();
        assertEquals(0x100800, LittleEndian.c(b, 0));
        assertArrayEquals(run, Arrays.copyOfRange(b, 4, b.length));

        out.reset();
        TextPropsConverter.a(TextPropsConverter.a(read), null).a(out);
        b = out.toByteArray();
        assertEquals(b.length - 4, new TextPropCollection().a(LittleEndian.c(b, 0), b, 4, true));
    }

    /** An HSL colour of pure green (hue 120, full saturation, half luminance) reads as green. */
    @Test
    public void hslColourReadsAsItsRgb() throws Exception {
        Element fill = XmlHelper.parse(new ByteArrayInputStream(
                "<a:solidFill><a:hslClr hue=\"7200000\" sat=\"100000\" lum=\"50000\"/></a:solidFill>".getBytes("UTF-8")));
        assertEquals(0xFF00FF00, ((PPTXRGBColor) DrawMLStyleParser.parseColor(fill))._color._argb);
    }

    /** A shape with a shadow and the shadow adjust flag loads on to its fill. */
    @Test
    public void shapeWithAdjustedShadowLoadsItsFill() {
        SlideShow presentation = new SlideShow(null);
        Slide slide = new Slide(null, 256, 1);
        presentation.a(slide);
        AutoShape shape = new AutoShape(1, null);
        shape.b(slide);
        EscherContainerRecord sp = new EscherContainerRecord((short) 0xF004);
        sp.b(new EscherSpRecord());
        EscherOptRecord opt = new EscherOptRecord();
        opt.a(new EscherSimpleProperty((short) 385, 0x0000FF));   // red fill
        opt.a(new EscherSimpleProperty((short) 517, 25400));      // shadow offset
        opt.a(new EscherSimpleProperty((short) 575, 0x2));       // adjust the shadow
        sp.b(opt);
        ShapeFactory.a(sp, shape);
        assertEquals(0xFFFF0000, shape.ag().a(slide)._argb);
    }
}
