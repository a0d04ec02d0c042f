/*
 * Builds one slide in memory, draws it through AndroidGraphics onto an ARGB bitmap, and reads
 * pixels back where the shapes' anchors lie. The slide holds a text box, a red ellipse and a
 * two-by-two table with one blue cell fill and one green border. A second test gives a table a
 * style with several part fills and a last-column part, then checks which fill each column shows.
 * Robolectric's native graphics mode makes the Canvas really rasterise, so getPixel sees the drawn
 * colours.
 */
package org.apache.poi.hslf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.fenlerel.awt.AndroidGraphics;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.FillProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.LineProperties;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.TablePartStyle;
import com.dalnevia.office.OOXML.PowerPointDrawML.theme.TableStyle;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.util.optionalProperties.OptionalBool;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.poi.hslf.model.color.PPTRGBColor;
import org.apache.poi.hslf.model.color.PPTXRGBColor;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A slide draws itself onto a bitmap through AndroidGraphics: an ellipse with its fill, a text
 * box's text, and a table's cells with their fills and borders show where their anchors put them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class SlideDrawingTest {
    /**
     * getAsset always throws a FileNotFoundException naming the asset, so any drawing step that
     * asks for a bundled file fails instead of reading one.
     */
    private static final DocumentSource NO_ASSETS = new DocumentSource() {
        @Override
        public Context getAndroidContext() {
            return RuntimeEnvironment.getApplication();
        }

        @Override
        public InputStream getAsset(String filename) throws FileNotFoundException {
            throw new FileNotFoundException(filename);
        }
    };

    @Test
    public void slideDrawsItsShapes() {
        SlideShow presentation = new SlideShow(null);
        Slide slide = new Slide(null, 256, 1);
        presentation.a(slide);

        TextBox text = new TextBox((ShapeGroup) null);
        slide.a(text);
        text.e(new RectF(400, 80, 3200, 700));
        text.a("Hello slides");

        AutoShape ellipse = new AutoShape(3, null);
        slide.a(ellipse);
        ellipse.e(new RectF(3600, 400, 5200, 2000));
        ellipse.b(new PPTRGBColor(0xFFFF0000));

        PPTXTable table = PPTXTable.createTable(slide, 2, 2, NO_ASSETS);
        slide.a(table);
        TableCell cell = table.getCell(1, 0);
        cell.d(true);
        cell.b(new PPTRGBColor(0xFF0000FF));
        LineProperties border = new LineProperties();
        border.hasLine = 1;
        // There are 12700 EMU to a point, so 38100 gives a 3-point border.
        border.lineWidthEmu = 38100;
        border.color = new PPTXRGBColor(0xFF00FF00);
        table.getCell(0, 1).a(0, border, true);

        Bitmap bitmap = Bitmap.createBitmap(720, 540, Bitmap.Config.ARGB_8888);
        // Untouched pixels stay white, so darkPixels counts only what the drawing put down.
        bitmap.eraseColor(Color.WHITE);
        AndroidGraphics graphics = new AndroidGraphics(NO_ASSETS);
        // Setting the canvas before slide.a is what routes the drawing into this bitmap.
        graphics.canvas = new Canvas(bitmap);
        slide.a(graphics, false);

        // The point checked is the ellipse anchor's centre divided by 8: (3600+5200)/2/8 = 550 and
        // (400+2000)/2/8 = 150.
        assertEquals(Color.RED, bitmap.getPixel(550, 150));
        RectF blue = cell.getAnchor();
        // Cell anchors are used directly as pixel coordinates, and the fill given to cell (1,0) is
        // expected at its centre.
        assertEquals(Color.BLUE, bitmap.getPixel((int) blue.centerX(), (int) blue.centerY()));
        RectF top = table.getCell(0, 1).getAnchor();
        // The border given to cell (0,1) with index 0 is expected on the cell's top edge, sampled
        // at its centre x.
        assertEquals(Color.GREEN, bitmap.getPixel((int) top.centerX(), (int) top.top));
        assertTrue("the text box's text is drawn", darkPixels(bitmap, text.getAnchor()) > 20);
    }

    /** With banded columns and a last-column part, the last column keeps the whole table's fill, not a band's. */
    @Test
    public void bandedColumnsSkipTheLastColumn() {
        SlideShow presentation = new SlideShow(null);
        Slide slide = new Slide(null, 256, 1);
        presentation.a(slide);
        PPTXTable table = PPTXTable.createTable(slide, 2, 3, NO_ASSETS);
        slide.a(table);
        TableStyle style = new TableStyle();
        style.setPartStyle(0, part(0xFF00FF00));
        style.setPartStyle(3, part(0xFF0000FF));
        style.setPartStyle(4, part(0xFF0000FF));
        // This part carries bold and no fill, so the green expected in the last column must come
        // from part 0 rather than from the blue parts 3 and 4.
        TablePartStyle lastColumn = new TablePartStyle();
        lastColumn.bold = OptionalBool.TRUE;
        style.setPartStyle(5, lastColumn);
        table._styleGetter.setStyle(style, "banded");
        table._styleGetter.setFlags(false, false, true, false, false, true);
        // Cell fills come from the style and flags set just above, so this call must follow both.
        table.applyStyle();

        Bitmap bitmap = Bitmap.createBitmap(720, 540, Bitmap.Config.ARGB_8888);
        AndroidGraphics graphics = new AndroidGraphics(NO_ASSETS);
        graphics.canvas = new Canvas(bitmap);
        slide.a(graphics, false);

        RectF middle = table.getCell(1, 1).getAnchor();
        assertEquals(Color.BLUE, bitmap.getPixel((int) middle.centerX(), (int) middle.centerY()));
        RectF last = table.getCell(1, 2).getAnchor();
        assertEquals(Color.GREEN, bitmap.getPixel((int) last.centerX(), (int) last.centerY()));
    }

    /**
     * The returned part style has a single setting: a fill with the given ARGB fore colour.
     */
    private static TablePartStyle part(int argb) {
        TablePartStyle part = new TablePartStyle();
        part.fill = new FillProperties();
        part.fill.foreColor = new PPTXRGBColor(argb);
        return part;
    }

    /**
     * A pixel counts when its lowest byte, the blue channel, is below 0x80; white scores 0xFF,
     * while black text or any colour with little blue counts.
     */
    private static int darkPixels(Bitmap bitmap, RectF area) {
        int count = 0;
        for (int y = (int) area.top; y < (int) area.bottom; y++) {
            for (int x = (int) area.left; x < (int) area.right; x++) {
                if ((bitmap.getPixel(x, y) & 0xFF) < 0x80) count++;
            }
        }
        return count;
    }
}
