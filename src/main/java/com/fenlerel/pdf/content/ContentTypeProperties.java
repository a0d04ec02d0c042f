/*
 * Mutable, serializable set of drawing settings for one content type: stroke colour, opacity, line
 * width and font size. The copy constructor lets ContentProperties start each type from the
 * current defaults.
 */
package com.fenlerel.pdf.content;

import java.io.Serializable;

public class ContentTypeProperties implements Serializable
{

	private static final long	serialVersionUID	= 1L;

	/**
	 * Without a stroke-color tag this value stays 0x00ff0000. Only its low 24 bits survive
	 * writeProperties.
	 */
	protected int							strokeColor				= 0x00ff0000;

	/**
	 * Kept apart from the colour, with 255 by default. It is written back as its low byte only.
	 */
	protected int							opacity						= 255;

	protected float						lineWidth					= 4;

	protected int							fontSize					= 10;

	public ContentTypeProperties()
	{
	}

	public ContentTypeProperties(ContentTypeProperties properties)
	{
		this.strokeColor = properties.strokeColor;
		this.opacity = properties.opacity;
		this.lineWidth = properties.lineWidth;
		this.fontSize = properties.fontSize;
	}

	public final int getStrokeColor()
	{
		return strokeColor;
	}

	public final void setStrokeColor(int strokeColor)
	{
		this.strokeColor = strokeColor;
	}

	public final int getOpacity()
	{
		return opacity;
	}

	public final void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public final float getLineWidth()
	{
		return lineWidth;
	}

	public final void setLineWidth(float lineWidth)
	{
		this.lineWidth = lineWidth;
	}

	public final int getFontSize()
	{
		return fontSize;
	}

	public final void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

}
