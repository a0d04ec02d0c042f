/*
 * Selector variant where an unset color means no fill: openPicker passes the color to the popup
 * only when one is set, otherwise pre-checks the popup's automatic box, and then uses picker mode
 * 2; isNoFill and hasFill are exact opposites.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.util.AttributeSet;

import com.dalnevia.office.util.DialogUtils;

public class AdvancedColorSelectorWithNoFill extends AdvancedColorSelector
{
	public AdvancedColorSelectorWithNoFill(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected final void openPicker()
	{
		final Context context = getContext();
		ColorPickerPopup popup = new ColorPickerPopup(context);
		if (colorSet)
		{
			popup.setColor(color);
		}
		else
		{
			popup.automaticCheckBox.setChecked(true);
		}
		// mode 2: picker offers the "no fill" option
		popup.setMode(2);
		popup.show();
		popup.setListener(this);
		DialogUtils.show(popup);
	}
	
	public final boolean isNoFill()
	{
		return !colorSet;
	}
	
	/**
	 * Only clears the flag: unlike reset, it keeps color, leaves dirty alone and triggers no
	 * redraw or updateColor.
	 */
	public final void setNoFill()
	{
		colorSet = false;
	}

	public final boolean hasFill()
	{
		return colorSet;
	}

	@Override
	public final void reset()
	{
		color = 0;
		colorSet = false;
		dirty = true;
		postInvalidateDelayed(0);
		updateColor();
	}
}
