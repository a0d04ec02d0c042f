/*
 * Span that applies a text appearance and then sets the paint's typeface and size from values kept
 * exactly as given, so fractional sizes and a chosen Typeface reach text measurement.
 */
package com.dalnevia.office.powerpoint;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TextAppearanceSpan;

public class FloatSizeTextAppearanceSpan extends TextAppearanceSpan
{
    public float textSize;
    public Typeface typeface;

    public FloatSizeTextAppearanceSpan(String family, Typeface p, int style, float textSize, ColorStateList color, ColorStateList linkColor)
    {
        // The base class receives the size cut to an int, so 10.7 becomes 10.
        super(family, style, (int) textSize, color, linkColor);
    	this.textSize = textSize;
    	this.typeface = p;
    }
    
    // The base class only keeps an int size, so the exact float size is applied here
    public void updateMeasureState(TextPaint p)
    {
        super.updateMeasureState(p);
        
       	if (typeface != null)
       	{
       		p.setTypeface(typeface);
       	}
       	
    	// A size of zero or less keeps the size the base class set.
    	if (textSize > 0)
       	{
       		p.setTextSize(textSize);
       	}
    }
}
