/*
 * Stacks all children in one padded rectangle and slides them vertically together with setY in
 * response to nested scrolling. It acts as both nested-scroll child and parent, and forwards every
 * scroll and fling to its own parent first. Leftover scroll then moves currentOffset between
 * -maxOffset and overlappedHeight. setOverlappedHeightReaderView sets the resting offset, and
 * pre-scrolls pull a positive offset back toward zero before the child scrolls.
 */
package com.dalnevia.office.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.NestedScrollingParentHelper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ContentShifter extends ViewGroup implements android.support.v4.view.NestedScrollingChild, android.support.v4.view.NestedScrollingParent
{
	/**
	 * The resting downward offset; scrolling never pushes currentOffset above it.
	 */
	public int overlappedHeight;
	/**
	 * How far children may rise above their laid-out top. Nothing here assigns it, so it stays 0
	 * unless a caller sets it, and scrolling down then cannot move the children.
	 */
	public int maxOffset;
	/**
	 * The Y applied to every child, kept between -maxOffset and overlappedHeight.
	 */
	public int currentOffset;
	NestedScrollingChildHelper nestedScrollHelper;
	NestedScrollingParentHelper nestedScrollParentHelper;

	public ContentShifter(Context context)
	{
		this(context, null, 0);
	}

	public ContentShifter(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public ContentShifter(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		nestedScrollHelper = new NestedScrollingChildHelper(this);
		nestedScrollParentHelper = new NestedScrollingParentHelper(this);
		setNestedScrollingEnabled(true);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ContentShifter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		nestedScrollHelper = new NestedScrollingChildHelper(this);
		nestedScrollParentHelper = new NestedScrollingParentHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	protected void onLayout(boolean b, int l, int t, int r, int vBottom)
	{
		// Every child gets the same padded rectangle, whatever size it measured.
		final int childWidth = r - l - getPaddingLeft() - getPaddingRight();
		final int childHeight = vBottom - t - getPaddingTop() - getPaddingBottom();

		int count = getChildCount();
		int childLeft = getPaddingLeft();
		int childTop = getPaddingTop();
		int childRight = childLeft + childWidth;
		int childBottom = childTop + childHeight;

		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);
			child.layout(childLeft, childTop, childRight, childBottom);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		int maxHeight = 0;
		int maxWidth = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			final View child = getChildAt(i);
			if (child.getMeasuredHeight() > maxHeight)
				maxHeight = child.getMeasuredHeight();
			if (child.getMeasuredWidth() > maxWidth)
				maxWidth = child.getMeasuredWidth();
		}

		// Size is the largest child per axis plus padding. For example, children of 100x200 and
		// 300x50 with 10px padding on every side give 320x220, unless the suggested minimum is
		// larger.
		setMeasuredDimension(Math.max(maxWidth + getPaddingLeft() + getPaddingRight(),
						getSuggestedMinimumWidth()), Math.max(maxHeight + getPaddingTop() +
						getPaddingBottom(), getSuggestedMinimumHeight()));
	}

	public void setOverlappedHeightReaderView(int readerViewPortionHeight)
	{
		// A negative height is rejected. The children move to the new height, and the offset
		// resets to that resting position.
		if (readerViewPortionHeight < 0)
			throw new IllegalArgumentException();

		for (int i = 0, s = getChildCount(); i < s; ++i)
		{
			final View child = getChildAt(i);
			child.setY(readerViewPortionHeight);
		}
		overlappedHeight = readerViewPortionHeight;
		currentOffset = overlappedHeight;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled)
	{
		nestedScrollHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean isNestedScrollingEnabled()
	{
		return nestedScrollHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean startNestedScroll(int axes)
	{
		// This returns true whatever the helper reports, so onStartNestedScroll accepts every
		// nested scroll on any axis, even when no parent takes it.
		nestedScrollHelper.startNestedScroll(axes, 0);
		return true;
	}

	@Override
	public void stopNestedScroll()
	{
		nestedScrollHelper.stopNestedScroll(0);
	}

	@Override
	public boolean hasNestedScrollingParent()
	{
		return nestedScrollHelper.hasNestedScrollingParent(0);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
	{
		return nestedScrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
	{
		return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
	{
		return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY)
	{
		return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean onStartNestedScroll(View child, View target, int axes)
	{
		return startNestedScroll(axes);
	}

	@Override
	public void onNestedScrollAccepted(View child, View target, int axes)
	{
		nestedScrollParentHelper.onNestedScrollAccepted(child, target, axes);
	}

	@Override
	public void onStopNestedScroll(View target)
	{
		nestedScrollParentHelper.onStopNestedScroll(target);
		// Ending the inner scroll also ends the one this view started with its own parent.
		stopNestedScroll();
	}

	@Override
	public void onNestedScroll(final View target, final int dxConsumed, final int dyConsumed,
					final int dxUnconsumed, final int dyUnconsumed)
	{
		new StringBuilder().append("onNestedScroll(").append(dxConsumed).append(", ").append(dyConsumed).append(", ").
						append(dxUnconsumed).append(", ").append(dyUnconsumed).append(")");
		// Dispatch to parents
		dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, null);
		// Negative leftover means the child hit its top, so the children slide down. For example,
		// with overlappedHeight 200, currentOffset 150 and dyUnconsumed -80, the offset becomes
		// 230 and is clamped to 200.
		if (dyUnconsumed < 0 && currentOffset < overlappedHeight)
		{
			// Notice, adjusting the origin of drawing maps to scrolling up.
			currentOffset -= dyUnconsumed;
			if (currentOffset >= overlappedHeight)
				currentOffset = overlappedHeight;
			for (int i = 0, s = getChildCount(); i < s; ++i)
			{
				final View child = getChildAt(i);
				child.setY(currentOffset);
			}
		}
		else if (dyUnconsumed > 0 && -currentOffset < maxOffset)
		{
			// Notice, subtracting from the new origin maps to treat scrolling down.
			currentOffset -= dyUnconsumed;
			// For example, with maxOffset 100, currentOffset 20 and dyUnconsumed 150, the offset
			// becomes -130 and is clamped to -100.
			if (-currentOffset >= maxOffset)
				currentOffset = -maxOffset;
			for (int i = 0; i < getChildCount(); ++i)
			{
				final View child = getChildAt(i);
				child.setY(currentOffset);
			}
		}
	}

	@Override
	public void onNestedPreScroll(View target, int dx, int dy, int[] consumed)
	{
		// Dispatch up to the nested parent first
		dispatchNestedPreScroll(dx, dy, consumed, null);
		// At offset zero the whole pre-scroll is left to the child.
		if (currentOffset == 0)
			return;
		// Not managing horizontal scroll yet.
		consumed[1] = Math.max(0, Math.min(dy, currentOffset));
		// The claim is dy limited to [0, currentOffset]. With offset 120, a dy of 50 claims 50 and
		// leaves 70, while a dy of 200 claims 120 and leaves 0. A negative offset or a negative dy
		// claims nothing.
		if (dy > 0)
		{
			// Notice, subtracting from the new origin maps to treat scrolling down.
			currentOffset -= consumed[1];
			// Only the claimed part moves the children, so the offset does not pass zero here.
			for (int i = 0, s = getChildCount(); i < s; ++i)
			{
				final View child = getChildAt(i);
				child.setY(currentOffset);
			}
		}
	}

	@Override
	public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed)
	{
		// Flings only pass to the parent; they never move the children.
		return dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean onNestedPreFling(View target, float velocityX, float velocityY)
	{
		return dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public int getNestedScrollAxes()
	{
		// These are the axes recorded by onNestedScrollAccepted.
		return nestedScrollParentHelper.getNestedScrollAxes();
	}
}
