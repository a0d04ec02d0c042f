/*
 * Layout that, after its size changes, replaces its custom_color_picker child with a new
 * CustomColorPickerView copied from the old one. onSizeChanged cancels any pending replacement and
 * schedules a new one 100 ms later, so a burst of size changes leads to one replacement.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dalnevia.office.officeCommon.R;

public class CustomColorPickerLayout extends LinearLayout
{
    public CustomColorPickerLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public CustomColorPickerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomColorPickerLayout(Context context)
    {
        super(context);
    }
    
    // replaces the picker view with a fresh copy so it is laid out for the new size
    private final Runnable relayoutTask = new Runnable()
    {
        @Override
        public final void run() 
        {
        	try
        	{
        		View view = findViewById(R.id.custom_color_picker);
        		
        		if (view instanceof CustomColorPickerView)
        		{
        			Context context = getContext();
        			
        			// Without a context no new view can be built, so the old view stays in place.
        			if (context == null)
        				return;
        			
        			CustomColorPickerView pickerView = (CustomColorPickerView)view;
        			removeView(pickerView);
        			// The copy keeps the old layout params, id, color and listener, but addView
        			// appends it, so it ends up after any other children.
        			addView(new CustomColorPickerView(context, pickerView));
        		}
			}
        	catch (Throwable t)
			{
				
			}
        }
	};
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh);
    	
        removeCallbacks(relayoutTask);
        postDelayed(relayoutTask, 100);
    }
}
