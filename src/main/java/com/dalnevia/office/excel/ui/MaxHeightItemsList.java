/*
 * Makes a ListView that, when its normal measured height exceeds maxHeight, shrinks to the total
 * height of the leading items that fit. A maxHeight of 0 or less leaves the standard measurement
 * untouched.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MaxHeightItemsList extends ListView {

	private int maxHeight = 0;

	public MaxHeightItemsList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MaxHeightItemsList(Context context) {
		super(context);
	}

	public void setMaxHeight(int value) {
		
		maxHeight = value;
	}
	
	@Override
	public boolean hasWindowFocus() {
		
		return true;
	}
	
	/**
	 * Each item is inflated through getView with no recycled view and measured unconstrained. For
	 * example, maxHeight 300 with items 120 high gives 120, then 240, and 360 stops the loop, so
	 * 240 is returned. A first item taller than maxHeight leaves fittingHeight at 0, and maxHeight
	 * is returned instead; any exception also falls back to maxHeight.
	 */
	private int getItemExactHeight() {

		try {
			
			int height = 0;
			int fittingHeight = 0;
			
			ListAdapter adapter = getAdapter();
			
			int count = adapter.getCount();
			
			// sum of the heights of the leading items that fit into maxHeight
			for (int i = 0; i < count; i++) {
				
				View item = adapter.getView(i, null, MaxHeightItemsList.this);
				
				item.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

				height += item.getMeasuredHeight();
				
				if (height > maxHeight) {
					
					break;
				}

				fittingHeight = height;
			}
			
			if (fittingHeight <= 0) {

				return maxHeight;
			}

			return fittingHeight;
		} catch (Throwable t) {
			
			return maxHeight;
		}
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {

    	try {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        
	        if (maxHeight <= 0) {

	        	return;
	        }
	        
	        int width = getMeasuredWidth();
	        int height = getMeasuredHeight();
	        
	        // Only the height is replaced; the width measured by ListView is kept.
	        if (height > maxHeight) {

	        	height = getItemExactHeight();
	        }
	        
	        setMeasuredDimension(width, height);
    	} catch (Throwable t) {
    		
    	}
    }

}
