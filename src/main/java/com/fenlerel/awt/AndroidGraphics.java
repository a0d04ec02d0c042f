package com.fenlerel.awt;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.dalnevia.office.powerpoint.DocumentSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Graphics over an Android Canvas: the viewer, the thumbnails, the slide show and the PDF export
 * set the canvas (already scaled to points) and draw a slide through it.
 */
public class AndroidGraphics extends Graphics
    {
    /** Counts the shapes drawn since the last reset, for the slide show's progress. */
    public static final AtomicInteger drawCounter = new AtomicInteger();

    public Canvas canvas;
    public Paint paint;
    public float scale = 1.0F;
    public int pageNumber;
    public int slideNumber = 1;
    public boolean usingNativeCanvas;
    /** Typefaces by font name, filled as fonts are asked for. */
    public Map<String, Typeface> fontMap = new HashMap<String, Typeface>();
    /** The canvas of the program's own PDF writer during an export through it; null otherwise. */
    public com.dalnevia.office.powerpoint.pdfExport.PdfCanvas pdfCanvas;
    /** Typefaces the PDF canvas embeds, by typeface. */
    public Map<Typeface, String> typefaceMap;
    /** Bitmaps decoded for pictures during one export, keyed by picture. */
    public Map<Object, Object> drawCache = new HashMap<Object, Object>();
    /** While the slide show animates: the shapes show as their animations have them; null otherwise. */
    public com.dalnevia.office.powerpoint.TextStyleUtil animationStyle;
    private final DocumentSource source;

    public AndroidGraphics(DocumentSource source)
        {
        this.source = source;
        }

    public AndroidGraphics(DocumentSource source, com.dalnevia.office.powerpoint.TextStyleUtil animationStyle)
        {
        this.source = source;
        this.animationStyle = animationStyle;
        }

    public DocumentSource getDocumentSource()
        {
        return source;
        }

    @Override
    public Canvas getCanvas()
        {
        return canvas;
        }

    @Override
    public int getSlideNumber()
        {
        return slideNumber;
        }

    @Override
    public Typeface getTypeface(String family, int style)
        {
        String key = family + "/" + style;
        Typeface typeface = fontMap.get(key);
        if (typeface == null)
            {
            typeface = Typeface.create(family, style);
            fontMap.put(key, typeface);
            }
        return typeface;
        }
    }
