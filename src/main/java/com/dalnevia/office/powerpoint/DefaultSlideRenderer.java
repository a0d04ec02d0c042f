/*
 * Paints one slide onto an Android canvas at a scale, using the presentation from the constructor
 * when the caller passes none. An index out of range draws nothing.
 */
package com.dalnevia.office.powerpoint;

import android.graphics.Canvas;
import android.graphics.Color;

import com.fenlerel.awt.AndroidGraphics;

import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.usermodel.SlideShow;

/** Draws a slide on white: its background, its master's shapes and its own visible shapes. */
public final class DefaultSlideRenderer implements SlideRenderer
{
    private final SlideShow document;

    public DefaultSlideRenderer(SlideShow document)
    {
        this.document = document;
    }

    @Override
    public void draw(SlideShow presentation, int slideIndex, Canvas canvas, float scale)
    {
        SlideShow p = presentation != null ? presentation : document;
        if (slideIndex < 0 || slideIndex >= p._slides.size())
            return;
        Slide slide = p.getSlide(slideIndex);
        canvas.drawColor(Color.WHITE);
        // The saved count lets the finally block remove the scale even if painting throws, so the
        // caller's canvas keeps its own matrix afterwards.
        int save = canvas.save();
        try
        {
            canvas.scale(scale, scale);
            AndroidGraphics graphics = new AndroidGraphics(PowerPointContext.get());
            graphics.canvas = canvas;
            graphics.scale = scale;
            // Slide numbers are 1-based: index 0 gives number 1.
            graphics.slideNumber = slideIndex + 1;
            slide.a(graphics, false);
        }
        finally
        {
            canvas.restoreToCount(save);
        }
    }
}
