/*
 * Text view that reads left, top, right and bottom compound drawables from its own styled
 * attributes and loads them through AppCompatResources. Every constructor leads into the
 * three-argument one, which applies the drawables once the superclass is set up.
 */
package com.fenlerel.customUi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.fenlerel.office.common.R;

public class CompatDrawableTextView extends AppCompatTextView
{

	public CompatDrawableTextView(Context context)
	{
		this(context, null);
	}

	public CompatDrawableTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CompatDrawableTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		applyCompoundDrawables(context, attrs);
	}

	public void applyCompoundDrawables(Context context, AttributeSet attrs)
	{
		// attrs is null when the view is built from code; the array then holds no values, so every
		// side ends up with no drawable.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CompatDrawableTextView);
		
		// -1 marks a missing attribute and leaves that side empty.
		int leftCompatDrawableId = array.getResourceId(R.styleable.CompatDrawableTextView_drawableLeftCompat, -1);
		int rightCompatDrawableId = array.getResourceId(R.styleable.CompatDrawableTextView_drawableRightCompat, -1);
		int bottomCompatDrawableId = array.getResourceId(R.styleable.CompatDrawableTextView_drawableBottomCompat, -1);
		int topCompatDrawableId = array.getResourceId(R.styleable.CompatDrawableTextView_drawableTopCompat, -1);
		
		Drawable leftCompatDrawable = leftCompatDrawableId != -1 ? AppCompatResources.getDrawable(context, leftCompatDrawableId) : null;
		Drawable rightCompatDrawable = rightCompatDrawableId != -1 ? AppCompatResources.getDrawable(context, rightCompatDrawableId) : null;
		Drawable bottomCompatDrawable = bottomCompatDrawableId != -1 ? AppCompatResources.getDrawable(context, bottomCompatDrawableId) : null;
		Drawable topCompatDrawable = topCompatDrawableId != -1 ? AppCompatResources.getDrawable(context, topCompatDrawableId) : null;

		// Argument order is left, top, right, bottom; this replaces any compound drawables the
		// superclass already set, including those from the standard drawable attributes.
		this.setCompoundDrawablesWithIntrinsicBounds(leftCompatDrawable, topCompatDrawable, rightCompatDrawable, bottomCompatDrawable);

		// After recycling, the array must not be read again.
		array.recycle();
	}
}
