package com.dalnevia.office.powerpoint;

import android.graphics.Canvas;

import org.apache.poi.hslf.usermodel.SlideShow;

/** Draws a slide of a presentation onto a canvas at a scale (pixels to the point). */
public interface RenderContext
{
    void draw(SlideShow presentation, int slideIndex, Canvas canvas, float scale);
}
