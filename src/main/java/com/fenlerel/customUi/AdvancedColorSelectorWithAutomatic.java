package com.fenlerel.customUi;

import android.content.Context;
import android.util.AttributeSet;

import com.dalnevia.office.util.DialogUtils;

public class AdvancedColorSelectorWithAutomatic extends AdvancedColorSelector
{
	public AdvancedColorSelectorWithAutomatic(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected final void openPicker()
	{
		final Context context = getContext();
		ColorPickerPopup popup = new ColorPickerPopup(context);
		// With no color set, the popup is given no color and its automatic box is checked.
		if (colorSet)
		{
			popup.setColor(color);
		}
		else
		{
			popup.automaticCheckBox.setChecked(true);
		}
		// mode 1: picker offers the "automatic" option
		popup.setMode(1);
		popup.show();
		popup.setListener(this);
		DialogUtils.show(popup);
	}
	
	public final void selectAutomatic()
	{
		reset();
	}

	/**
	 * Automatic simply means no color is set; color is then 0 and carries no meaning.
	 */
	public final boolean isAutomatic()
	{
		return !colorSet;
	}
	
	@Override
	public final void reset()
	{
		// Clears to automatic, then redraws and calls updateColor so the cleared state is shown.
		color = 0;
		colorSet = false;
		dirty = true;
		postInvalidateDelayed(0);
		updateColor();
	}
}
