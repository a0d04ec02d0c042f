/*
 * Pager that sizes its height to a single measure view and cannot be swiped. onMeasure picks the
 * view whose id was given to setMeasureView, or else the first non-null child, measures it with
 * unbounded height, and forces the pager to exactly that height, capped by the parent's limit.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerViewPager extends ViewPager 
{
    public ColorPickerViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ColorPickerViewPager(Context context)
    {
        super(context);
    }
    
    /**
     * Zero means no id was chosen, so the first child is used.
     */
    private int measureViewId = 0;
    
    public void setMeasureView(int measureViewId)
    {
    	this.measureViewId = measureViewId;
    	// The new measure view only takes effect on the next measure pass, which requestLayout
    	// triggers.
    	requestLayout();
    }
    
    private View getMeasureView()
    {
    	if (measureViewId != 0)
    	{
    		View view = findViewById(measureViewId);
    		
    		if (view != null)
    			return view;
    	}

    	int count = getChildCount();
        
        for (int i = 0; i < count; ++i)
        {
            View child = getChildAt(i);
            
            if (child != null)
                return child;
        }
        
        return null;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	try
    	{
    		View child = getMeasureView();
            
            if (child != null)
            {
				int maxHeight = 0;

	    		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    		
	    		// With UNSPECIFIED, maxHeight stays 0, which means no cap.
	    		if (heightMode == MeasureSpec.EXACTLY ||
	    			heightMode == MeasureSpec.AT_MOST)
	    		{
	    			maxHeight = MeasureSpec.getSize(heightMeasureSpec);
	    		}

    			int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				child.measure(widthMeasureSpec, childHeightMeasureSpec);
            	
        		int childHeight = child.getMeasuredHeight();
        		
        		// Example: a child of 500 under a parent AT_MOST 300 gives an exact 300; with no
        		// cap, or with a child of 200, the child's own height is used.
        		if (childHeight > maxHeight && maxHeight > 0)
        		{
        			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
        		}
        		else
        		{
        			heightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        		}
            }
    	}
    	catch (Throwable t)
    	{
    		
    	}
        
        // If finding or measuring the view throws, the original height spec reaches the superclass
        // unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    

    // touch is ignored, so the pages cannot be swiped
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {     
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return false;
    }
}
