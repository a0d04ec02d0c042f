/*
 * Keeps one ContentValues of annotation properties per annotation class. Each entry is filled
 * first with built-in defaults and then, optionally, with values read from an XML resource. The
 * getters read through getProperties, which copies the entry of the class or of its nearest
 * superclass that has one, and they fall back to a fixed value when a key is absent. The setters
 * write straight into the class's own entry, creating it on first use. Entries never merge: a
 * class's own entry hides every key of its superclasses' entries.
 */
package com.fenlerel.pdf.ui;

import android.content.ContentValues;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;

import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.CircleAnnotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.HighlightAnnotation;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.annotation.LineAnnotation;
import com.fenlerel.pdf.annotation.SquareAnnotation;
import com.fenlerel.pdf.annotation.StrikeOutAnnotation;
import com.fenlerel.pdf.annotation.TextAnnotation;
import com.fenlerel.pdf.annotation.UnderlineAnnotation;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties a new annotation of each kind gets (colour, opacity, border width, font size and
 * name, line endings), and the ones the user chose last. The defaults come from the program, and
 * an XML resource may set others: elements {@code <annotation class="FreeTextAnnotation"
 * color="#0000ff" fontSize="12"/>}.
 */
public class DefaultAnnotationProperties
{
    /**
     * These names are both the keys in the stored ContentValues and the XML attribute names that
     * the resource constructor reads.
     */
    public static final String COLOR = "color";
    public static final String OPACITY = "opacity";
    public static final String BORDER_WIDTH = "borderWidth";
    public static final String FONT_SIZE = "fontSize";
    public static final String FONT_NAME = "fontName";
    public static final String LINE_ENDING_1 = "lineEnding1";
    public static final String LINE_ENDING_2 = "lineEnding2";

    /** Hands out the properties that annotations created in a view get. */
    public interface AnnotPropsProvider
    {
        DefaultAnnotationProperties getAnnotProps();
    }

    /**
     * Keyed by the exact class; a subclass reaches a superclass's entry only through the lookup in
     * getProperties.
     */
    private final Map<Class<?>, ContentValues> properties = new HashMap<Class<?>, ContentValues>();

    public DefaultAnnotationProperties(Resources resources)
    {
        values(TextAnnotation.class).put(COLOR, Color.YELLOW);
        values(HighlightAnnotation.class).put(COLOR, Color.YELLOW);
        values(UnderlineAnnotation.class).put(COLOR, Color.BLUE);
        values(StrikeOutAnnotation.class).put(COLOR, Color.RED);
        values(FreeTextAnnotation.class).put(COLOR, Color.BLACK);
        values(FreeTextAnnotation.class).put(FONT_NAME, "Helvetica");
        values(InkAnnotation.class).put(COLOR, Color.BLUE);
        values(InkAnnotation.class).put(BORDER_WIDTH, 2f);
        values(SquareAnnotation.class).put(COLOR, Color.RED);
        values(SquareAnnotation.class).put(BORDER_WIDTH, 2f);
        values(CircleAnnotation.class).put(COLOR, Color.RED);
        values(CircleAnnotation.class).put(BORDER_WIDTH, 2f);
        values(LineAnnotation.class).put(COLOR, Color.RED);
        values(LineAnnotation.class).put(BORDER_WIDTH, 2f);
        // Line endings are stored as the names of enum constants (strings). The XML path stores
        // them as the attribute's raw string.
        values(LineAnnotation.class).put(LINE_ENDING_1, LineAnnotation.LineEnding.None.name());
        values(LineAnnotation.class).put(LINE_ENDING_2, LineAnnotation.LineEnding.None.name());
    }

    public DefaultAnnotationProperties(Resources resources, int xmlResId)
    {
        this(resources);
        XmlResourceParser parser = resources.getXml(xmlResId);
        try
        {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event != XmlPullParser.START_TAG || !"annotation".equals(parser.getName()))
                    continue;
                // The class attribute holds a simple class name, resolved in the package of
                // Annotation, e.g. "FreeTextAnnotation". A missing or unknown name throws, and the
                // catch below ends the whole read; whatever earlier elements set is kept.
                Class<?> type = Class.forName(Annotation.class.getPackage().getName() + "." + parser.getAttributeValue(null, "class"));
                ContentValues v = values(type);
                for (int i = 0; i < parser.getAttributeCount(); i++)
                {
                    String name = parser.getAttributeName(i);
                    String value = parser.getAttributeValue(i);
                    // Each attribute is converted by key. Color goes through Color.parseColor
                    // ("#0000ff" becomes 0xff0000ff), opacity and font size become int, border
                    // width becomes float. All others, font name and line endings included, stay
                    // strings, and the class attribute itself is skipped.
                    if (COLOR.equals(name))
                        v.put(name, Color.parseColor(value));
                    else if (OPACITY.equals(name) || FONT_SIZE.equals(name))
                        v.put(name, Integer.parseInt(value));
                    else if (BORDER_WIDTH.equals(name))
                        v.put(name, Float.parseFloat(value));
                    else if (!"class".equals(name))
                        v.put(name, value);
                }
            }
        }
        catch (Exception e)
        {
            PDFTrace.e("Error reading annotation properties", e);
        }
        finally
        {
            // Closed in finally, so the parser is released whether the read finished or failed.
            parser.close();
        }
    }

    /**
     * Creates the class's entry on first use, and every setter writes through here. So calling
     * setColor on a class with no entry gives it one that from then on hides its superclass's
     * border width, opacity and other values.
     */
    private ContentValues values(Class<?> type)
    {
        ContentValues v = properties.get(type);
        if (v == null)
        {
            v = new ContentValues();
            properties.put(type, v);
        }
        return v;
    }

    /** The properties set for the class (or the nearest superclass that has some). */
    public final ContentValues getProperties(Class<?> type)
    {
        // Walks up from the class itself: for a subclass of InkAnnotation with no entry of its
        // own, the InkAnnotation entry (blue, width 2) is found. The copy keeps callers from
        // changing the stored values.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
            if (properties.containsKey(c))
                return new ContentValues(properties.get(c));
        // No class in the chain has an entry, so an empty set is returned and every getter falls
        // back to its default.
        return new ContentValues();
    }

    public final int getColor(Class<?> type)
    {
        Integer color = getProperties(type).getAsInteger(COLOR);
        // Black when no color is set for the class or a superclass.
        return color != null ? color : Color.BLACK;
    }

    public final void setColor(Class<?> type, int color)
    {
        values(type).put(COLOR, color);
    }

    /** Opacity 0..255. */
    public final int getOpacity(Class<?> type)
    {
        Integer opacity = getProperties(type).getAsInteger(OPACITY);
        return opacity != null ? opacity : 255;
    }

    public final void setOpacity(Class<?> type, int opacity)
    {
        values(type).put(OPACITY, opacity);
    }

    public final float getBorderWidth(Class<?> type)
    {
        Float width = getProperties(type).getAsFloat(BORDER_WIDTH);
        return width != null ? width : 1f;
    }

    public final void setBorderWidth(Class<?> type, float width)
    {
        values(type).put(BORDER_WIDTH, width);
    }

    /** The font size in points; 0 while none is set. */
    public final int getFontSize(Class<?> type)
    {
        Integer size = getProperties(type).getAsInteger(FONT_SIZE);
        return size != null ? size : 0;
    }

    public final void setFontSize(Class<?> type, int size)
    {
        values(type).put(FONT_SIZE, size);
    }

    public final String getFontName(Class<?> type)
    {
        // Null when no font name is set; the built-in defaults give one only to
        // FreeTextAnnotation.
        return getProperties(type).getAsString(FONT_NAME);
    }

    public final void setFontName(Class<?> type, String name)
    {
        values(type).put(FONT_NAME, name);
    }
}
