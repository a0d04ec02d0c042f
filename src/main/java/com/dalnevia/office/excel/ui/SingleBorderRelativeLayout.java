package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SingleBorderRelativeLayout extends HitTestRelativeLayout
{
    protected int borderButtonId = 0;
    
    public SingleBorderRelativeLayout(Context context)
    {
        super(context);
    }
    
    public SingleBorderRelativeLayout(Context context, AttributeSet attrSet)
    {
        super(context, attrSet);
    }
    
    public SingleBorderRelativeLayout(Context context, AttributeSet attrSet, int style)
    {
        super(context, attrSet, style);
    }

    public void setBorderButtonId(int id)
    {
        borderButtonId = id;
    }
    public int getBorderButtonId()
    {
        return borderButtonId;
    }
    
    public BorderToggleButton getBorderButton()
    {
        View v = findViewById(borderButtonId);
        // Null when the id matches no view or a view of another type.
        return (v instanceof BorderToggleButton) ? ((BorderToggleButton)v) : null;
    }
    
    /*
     * OVERRIDE EVENT METHODS
     * 
     */
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Returning true for a touch on the border button takes the gesture from the children, so
        // it reaches onTouchEvent below. Any exception means no interception.
        try
        {
            float x = event.getX();
            float y = event.getY();
            
            //If the click isn't inside the view, pass it to the next.
            if (isPointInside(x, y) == false)
                return false;
            
            //If the click is inside the border button, intercept all events.
            if (isPointInsideView(x, y, getBorderButton()) == true)
                return true;
        }
        catch (Throwable e)
        {
            ;
        }
        
        return false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only touches on the border button get the default handling; all others return false and
        // stay unconsumed.
        try
        {
            float x = event.getX();
            float y = event.getY();
            
            //If the click isn't inside the view, pass it to the next.
            if (isPointInside(x, y) == false)
                return false;
            
            //If the click is inside the border button, pass all events.
            if (isPointInsideView(x, y, getBorderButton()) == true)
                return super.onTouchEvent(event);
        }
        catch (Throwable e)
        {
            ;
        }
        
        return false;
    }
}
