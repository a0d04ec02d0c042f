/*
 * Color selector that opens a picker popup seeded with the current color and registers itself as
 * that popup's listener. Construction and setColor mark the color as set; setColor also flags
 * dirty, schedules a redraw and calls updateColor, while reset does nothing here.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.util.AttributeSet;

import com.dalnevia.office.util.DialogUtils;

public class AdvancedColorSelector extends ColorSelectorBase implements ColorPicker.OnColorSelectedListener
{
	public AdvancedColorSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		colorSet = true;
	}

	@Override
	protected void openPicker()
	{
		final Context context = getContext();
		ColorPickerPopup popup = new ColorPickerPopup(context);
		popup.setColor(color);
		popup.show();
		popup.setListener(this);
		DialogUtils.show(popup);
	}

	
	@Override
	public final void setColor(int newColor)
	{
		color = newColor;
		colorSet = true;
		dirty = true;
		postInvalidateDelayed(0);
		updateColor();
	}
	
	@Override
	public void reset()
	{
	}
}
