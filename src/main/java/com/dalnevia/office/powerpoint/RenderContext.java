package com.dalnevia.office.powerpoint;

import android.graphics.Canvas;

import org.apache.poi.hslf.usermodel.h;

/** Draws a slide of a presentation onto a canvas at a scale (pixels to the point). */
public interface RenderContext
{
    void draw(h presentation, int slideIndex, Canvas canvas, float scale);
}
