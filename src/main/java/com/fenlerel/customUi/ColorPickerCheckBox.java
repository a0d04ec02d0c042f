/*
 * Check box that can only be cleared through uncheck(): setChecked(false) is ignored, so a click
 * or any code that would clear it leaves the box checked.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

public class ColorPickerCheckBox extends AppCompatCheckBox
{
    public ColorPickerCheckBox(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
    
    public ColorPickerCheckBox(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public ColorPickerCheckBox(Context context) 
    {
        super(context);
    }

    /*
     * Requests to uncheck are ignored here; use uncheck() to clear the box.
     */ 
    @Override
    public void setChecked(boolean checked)
    {
    	if (checked)
    	{
    		super.setChecked(true);
    	}
	}
    
    /**
     * Calls the superclass directly to get past the override.
     */
    public final void uncheck()
    {
    	super.setChecked(false);
    }
}
