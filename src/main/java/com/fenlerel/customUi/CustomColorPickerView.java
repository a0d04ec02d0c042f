/*
 * Color wheel view that reports the chosen color to its ColorChangeListener only when a touch
 * ends, and wraps the superclass's color, sizing, drawing and state calls so that exceptions are
 * swallowed. A copy constructor builds a new view with the same layout params, id, color and
 * listener, and onMeasure keeps the view square.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class CustomColorPickerView extends com.a.a.ColorWheelView
{
	public CustomColorPickerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView();
	}

	public CustomColorPickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	public CustomColorPickerView(Context context)
	{
		super(context);
		initView();
	}
	
	/**
	 * With a null source, the new view only gets the settings from initView.
	 */
	public CustomColorPickerView(Context context, CustomColorPickerView colorPickerView)
	{
		super(context);
		initView();
		
		if (colorPickerView == null)
			return;

		{
			ViewGroup.LayoutParams lp = colorPickerView.getLayoutParams();
			// LinearLayout params are copied as LinearLayout params so weight and gravity carry
			// over; any other params become plain ViewGroup params.
			setLayoutParams(lp instanceof LinearLayout.LayoutParams
					? new LinearLayout.LayoutParams((LinearLayout.LayoutParams) lp)
					: new ViewGroup.LayoutParams(lp));
		}
		
		setId(colorPickerView.getId());
		setColor(colorPickerView.getColor());
		setListener(colorPickerView.listener);
	}

	private void initView() 
    {
		setClickable(true);
		setFocusable(true);
		setFocusableInTouchMode(false);
		setLongClickable(false);
	}

	private ColorChangeListener listener = null;

	public interface ColorChangeListener 
    {
		void onColorChanged(int newColor);
	}

	public void setListener(final ColorChangeListener listener) 
    {
		this.listener = listener;
	}
	
    @Override
	public void setColor(int color)
    {
    	try
		{
    		super.setColor(color);
        	postInvalidateDelayed(0);
		}
    	catch (Throwable t)
		{
    		
		}
    }
    
    @Override
	public int getColor() 
    {	
    	try
		{
    		return super.getColor();
		}
    	catch (Throwable t)
		{
			return Color.WHITE;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
    {
    	if (event == null)
    		return false;
    	
    	try
		{
			// Down and move events go to the superclass; only ACTION_UP reaches the listener,
			// which gets the color that getColor then reports, and the event counts as handled.
			if (event.getActionMasked() != MotionEvent.ACTION_UP)
				return super.onTouchEvent(event);
		}
    	catch (Throwable t)
		{
    		return false;
		}

    	try
		{
			if (listener != null)
			{
				int color = getColor();
				listener.onColorChanged(color);
			}
		}
    	catch (Throwable t)
		{
			
		}
    	
    	return true;
    }
    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Height matches width, and when the parent limits height to the width or less, both
        // become that limit. Example: width 400 with AT_MOST 300 gives 300×300, while width 200
        // under the same limit stays 200×200.
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = w;
        
        int hms = MeasureSpec.getMode(heightMeasureSpec);
        
		if (hms == MeasureSpec.EXACTLY || hms == MeasureSpec.AT_MOST)
    	{
			int mh = MeasureSpec.getSize(heightMeasureSpec);
			
			if (w >= mh)
				w = h = mh;
    	}
		
		setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	try
		{
    		super.onSizeChanged(w, h, oldw, oldh);
		}
    	catch (Throwable t)
		{
			
		}
    }

    @Override
	protected void onDraw(Canvas canvas)
    {
    	try
		{
    		super.onDraw(canvas);
		}
    	catch (Throwable t)
		{
			
		}
    }

    @Override
	protected Parcelable onSaveInstanceState()
    {
    	try
		{
    		return super.onSaveInstanceState();
		}
    	catch (Throwable t)
		{
			// If saving fails, a non-null empty state is still returned.
			return BaseSavedState.EMPTY_STATE;
		}
    }
    
    @Override
	protected void onRestoreInstanceState(Parcelable ss)
    {
    	try
		{
    		super.onRestoreInstanceState(ss);
		}
    	catch (Throwable t)
		{
			
		}
    }
	
}
