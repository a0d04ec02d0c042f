package com.dalnevia.office.powerpoint;

/** Draws the slides of the slide view. */
public interface SlideRenderer extends RenderContext
{
}
