/*
 * Lays out one tab-bar row by hand instead of through RelativeLayout rules. Nine children named by
 * required XML attributes are looked up after inflation, and onLayout shows, hides and places them
 * along one line according to three flags checked in order: toolbar locked, full-width title,
 * title mode. Children are placed from both ends inward: the up button and actions group take
 * their measured width and the rest goes to the title or toolbar, mirrored for right-to-left
 * layouts. Title-mode and configuration changes push portrait and landscape heights back to a
 * HeightByOrientationLinearLayout parent, using the larger one in multi-window mode.
 */
package com.dalnevia.android.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.office_center.mymenutoolbar.R;
import com.dalnevia.android.ui.tworowsmenu.ItemsMSTwoRowsToolbar;

public class TabsContainerRelativeLayout extends RelativeLayout implements TabsContainer {
	/**
	 * Used by onLayout only while the toolbar is not locked; setFullWidthTitle refuses to change
	 * it while locked.
	 */
	private boolean fullWidthTitleMode;
	/**
	 * Stored by initAttributes; onLayout reads the current configuration through it.
	 */
	private Context context;
	private boolean toolbarLocked;

	/**
	 * Has no effect while the toolbar is locked or a full-width title is shown; toggled by
	 * enterTitleMode and exitTitleMode.
	 */
	private boolean titleMode;

	/**
	 * Resource ids of the nine managed children, read from XML; 0 means the attribute is absent
	 * and is rejected by initAttributes.
	 */
	private int actionsGroupId = 0;
	private int msActionbarId = 0;
	private int titleFullWidthViewId = 0;
	private int titleViewId = 0;
	private int toolbarViewId = 0;
	private int upButtonId = 0;
	private int upButtonFocusableId = 0;
	private int actionsGroupFocusableId = 0;
	private int hideButtonFocusableId = 0;

	private View actionsGroup = null;
	private View msActionbar = null;
	private View titleFullWidthView = null;
	private View titleView = null;
	private View toolbarView = null;
	private View upButton = null;
	private View upButtonFocusable = null;
	private View actionsGroupFocusable = null;
	private View hideButtonFocusable = null;
	/**
	 * True for a right-to-left layout direction; below the API check in onFinishInflate it is
	 * never set and stays false.
	 */
	private boolean isRtl;
	/**
	 * Only stored by setMultiWindow; it takes effect at the next updateHeights call.
	 */
	private boolean multiWindow = false;
	/**
	 * Posted from onLayout so the extra layout pass starts after the current one has returned.
	 */
	private Runnable requestLayoutRunnable = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	/**
	 * Captured from the orientation parent when it is attached or set, and -1 until then;
	 * updateHeights reads them only once a parent exists.
	 */
	private int heightLandscape = -1;
	private int heightPortrait = -1;

	private HeightByOrientationLinearLayout orientationParent = null;

	public TabsContainerRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	public TabsContainerRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public TabsContainerRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs);
	}

	public TabsContainerRelativeLayout(Context context) {
		super(context);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		this.context = context;

		// Every id is mandatory; a missing attribute throws IllegalArgumentException naming it.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TabsRelativeLayout);
		actionsGroupId = a.getResourceId(R.styleable.TabsRelativeLayout_actionsGroupId, 0);
		msActionbarId = a.getResourceId(R.styleable.TabsRelativeLayout_msActionbarId, 0);
		titleFullWidthViewId = a.getResourceId(R.styleable.TabsRelativeLayout_titleFullWidthViewId, 0);
		titleViewId = a.getResourceId(R.styleable.TabsRelativeLayout_titleViewId, 0);
		toolbarViewId = a.getResourceId(R.styleable.TabsRelativeLayout_toolbarViewId, 0);
		upButtonId = a.getResourceId(R.styleable.TabsRelativeLayout_upButtonId, 0);
		upButtonFocusableId = a.getResourceId(R.styleable.TabsRelativeLayout_upButtonFocusableId, 0);
		actionsGroupFocusableId = a.getResourceId(R.styleable.TabsRelativeLayout_actionsGroupFocusableId, 0);
		hideButtonFocusableId = a.getResourceId(R.styleable.TabsRelativeLayout_hideButtonFocusableId, 0);

		if (actionsGroupId == 0)
			throw new IllegalArgumentException("actionsGroupId should be provided");
		if (msActionbarId == 0)
			throw new IllegalArgumentException("msActionbarId should be provided");
		if (titleFullWidthViewId == 0)
			throw new IllegalArgumentException("titleFullWidthViewId should be provided");
		if (titleViewId == 0)
			throw new IllegalArgumentException("titleViewId should be provided");
		if (toolbarViewId == 0)
			throw new IllegalArgumentException("toolbarViewId should be provided");
		if (upButtonId == 0)
			throw new IllegalArgumentException("upButtonId should be provided");
		if (upButtonFocusableId == 0)
			throw new IllegalArgumentException("upButtonFocusableId should be provided");
		if (actionsGroupFocusableId == 0)
			throw new IllegalArgumentException("actionsGroupFocusableId should be provided");
		if (hideButtonFocusableId == 0)
			throw new IllegalArgumentException("hideButtonFocusableId should be provided");

		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Each id must resolve to a descendant or an exception is thrown, so onLayout uses all
		// nine views without null checks.
		actionsGroup = findViewById(actionsGroupId);
		msActionbar = findViewById(msActionbarId);
		titleFullWidthView = findViewById(titleFullWidthViewId);
		titleView = findViewById(titleViewId);
		toolbarView = findViewById(toolbarViewId);
		upButton = findViewById(upButtonId);
		upButtonFocusable = findViewById(upButtonFocusableId);
		actionsGroupFocusable = findViewById(actionsGroupFocusableId);
		hideButtonFocusable = findViewById(hideButtonFocusableId);

		if (this.actionsGroup == null)
			throw new IllegalArgumentException("actionsGroup not found");
		if (this.msActionbar == null)
			throw new IllegalArgumentException("msActionbar not found");
		if (titleFullWidthView == null)
			throw new IllegalArgumentException("titleFullWthView not found");
		if (titleView == null)
			throw new IllegalArgumentException("titleView not found");
		if (toolbarView == null)
			throw new IllegalArgumentException("toolbarView not found");
		if (upButton == null)
			throw new IllegalArgumentException("upButton not found");
		if (upButtonFocusable == null)
			throw new IllegalArgumentException("upButtonFocusableView not found");
		if (actionsGroupFocusable == null)
			throw new IllegalArgumentException("actionsGroupFocusableView not found");
		if (hideButtonFocusable == null)
			throw new IllegalArgumentException("hideButtonFocusableView not found");

		// Layout direction 1 is View.LAYOUT_DIRECTION_RTL.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
			this.isRtl = getContext().getResources().getConfiguration().getLayoutDirection() == 1;

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		final ViewParent parent = getParent();
		// Only the first parent is captured, so one already given through setParentView is kept;
		// the heights read here are what updateHeights later restores.
		if (parent instanceof HeightByOrientationLinearLayout && orientationParent == null) {
			orientationParent = (HeightByOrientationLinearLayout)parent;
			heightLandscape = orientationParent.getHeightLandscape();
			heightPortrait = orientationParent.getHeightPortrait();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// RelativeLayout.onLayout is not called; every managed child is measured and placed by
		// layoutChild, with offsetStart and offsetEnd bounding the free span as children take
		// width.
		int width = r - l;
		int height = b - t;

		final Configuration config = context.getResources().getConfiguration();
		final int orientation = config.orientation;
		ViewUtils.applyConfiguration(config);

		boolean requestLayout = false;
		int offsetStart = 0;
		int offsetEnd = width;

		// a new layout pass is requested whenever a child's visibility had to change
		if (this.toolbarLocked) {
			// Locked: every child but msActionbar is hidden and msActionbar spans the full width.
			// Each hasX holds the OR of all results so far, not its own view's; since every
			// show/hide call sits left of ||, all of them run even after one reports a change, and
			// swapping the operands would skip the rest.
			final boolean hasTitle = ViewUtils.hide(this.titleView);
			final boolean hasMsActionbar = ViewUtils.show(this.msActionbar) || hasTitle;
			final boolean hasFullWidthTitleButton = ViewUtils.hide(this.upButton) || hasMsActionbar;
			final boolean hasActionButtons = ViewUtils.hide(this.actionsGroup) || hasFullWidthTitleButton;
			final boolean hasToolbar = ViewUtils.hide(this.toolbarView) || hasActionButtons;
			requestLayout = ViewUtils.hide(this.titleFullWidthView) || hasToolbar;
			offsetStart += layoutChild(this.msActionbar, 0, width, height, true);
		} else {
			final boolean hasUpButton;
			final boolean hasMsActionbar;
			final boolean hasFullWidthTitleButton;
			final boolean hasActionButtons;
			final boolean hasTitle;
			final boolean hasToolbar;

			// Unlocked: the up button is shown and msActionbar hidden. The up button sits at the
			// right end in RTL, shrinking offsetEnd, otherwise at the left, growing offsetStart;
			// e.g. width 400 and button 48 gives offsetStart 48, or offsetEnd 352. The width
			// passed in is the one from the previous measure pass.
			hasUpButton = ViewUtils.show(this.upButton);
			hasMsActionbar = ViewUtils.hide(this.msActionbar) || hasUpButton;
			if (isRtl)
				offsetEnd -= layoutChild(this.upButton, offsetEnd - this.upButton.getMeasuredWidth(), offsetEnd, height, false);
			else
				offsetStart += layoutChild(this.upButton, offsetStart, offsetStart + this.upButton.getMeasuredWidth(), height, false);
			// Full-width title: title, actions group and toolbar are hidden, titleFullWidthView
			// fills what is left after the up button, and upButtonFocusable is linked to itself.
			if (this.fullWidthTitleMode) {
				hasFullWidthTitleButton = ViewUtils.hide(this.titleView) || hasMsActionbar;
				hasActionButtons = ViewUtils.hide(this.actionsGroup) || hasFullWidthTitleButton;
				hasToolbar = ViewUtils.hide(this.toolbarView) || hasActionButtons;
				requestLayout = ViewUtils.show(this.titleFullWidthView) || hasToolbar;
				offsetStart += layoutChild(this.titleFullWidthView, offsetStart, offsetEnd, height, true);
				ItemsMSTwoRowsToolbar.linkFocus(this.upButtonFocusable, this.upButtonFocusable);
			} else if (this.titleMode) {
				hasTitle = ViewUtils.show(this.titleView) || hasMsActionbar;
				hasToolbar = ViewUtils.show(this.actionsGroup) || hasTitle;
				hasActionButtons = ViewUtils.hide(this.toolbarView) || hasToolbar;
				requestLayout = ViewUtils.hide(this.titleFullWidthView) || hasActionButtons;
				if (isRtl)
					offsetStart += layoutChild(this.actionsGroup, offsetStart, offsetStart + this.actionsGroup.getMeasuredWidth(), height, false);
				else
					offsetEnd -= layoutChild(this.actionsGroup, offsetEnd - this.actionsGroup.getMeasuredWidth(), offsetEnd, height, false);
				offsetStart += layoutChild(this.titleView, offsetStart, offsetEnd, height, true);
				// With the actions focusable visible, the links form the cycle up → actions → hide
				// → up; otherwise up is linked to itself.
				if (actionsGroupFocusable.getVisibility() == VISIBLE) {
					ItemsMSTwoRowsToolbar.linkFocus(this.upButtonFocusable, this.actionsGroupFocusable);
					ItemsMSTwoRowsToolbar.linkFocus(this.actionsGroupFocusable, this.hideButtonFocusable);
					ItemsMSTwoRowsToolbar.linkFocus(this.hideButtonFocusable, this.upButtonFocusable);
				} else {
					ItemsMSTwoRowsToolbar.linkFocus(this.upButtonFocusable, this.upButtonFocusable);
				}
			} else {
				// Default mode: title hidden, actions group and toolbar shown, the toolbar
				// wrapping its content in the span left between them. With the numbers above it
				// gets at most 256, starting at 48 in LTR. Focus goes up → toolbar → actions →
				// hide → up, or toolbar straight back to up.
				hasTitle = ViewUtils.hide(this.titleView) || hasMsActionbar;
				hasToolbar = ViewUtils.show(this.actionsGroup) || hasTitle;
				hasActionButtons = ViewUtils.show(this.toolbarView) || hasToolbar;
				requestLayout = ViewUtils.hide(this.titleFullWidthView) || hasActionButtons;
				if (isRtl)
					offsetStart += layoutChild(this.actionsGroup, offsetStart, offsetStart + this.actionsGroup.getMeasuredWidth(), height, false);
				else
					offsetEnd -= layoutChild(this.actionsGroup, offsetEnd - this.actionsGroup.getMeasuredWidth(), offsetEnd, height, false);
				offsetStart += layoutChild(this.toolbarView, offsetStart, offsetEnd, height, false);
				ItemsMSTwoRowsToolbar.linkFocus(this.upButtonFocusable, this.toolbarView);
				if (actionsGroupFocusable.getVisibility() == VISIBLE) {
					ItemsMSTwoRowsToolbar.linkFocus(this.toolbarView, this.actionsGroupFocusable);
					ItemsMSTwoRowsToolbar.linkFocus(this.actionsGroupFocusable, this.hideButtonFocusable);
					ItemsMSTwoRowsToolbar.linkFocus(this.hideButtonFocusable, this.upButtonFocusable);
				} else {
					ItemsMSTwoRowsToolbar.linkFocus(this.toolbarView, this.upButtonFocusable);
				}
			}
		}

		if (requestLayout)
			post(requestLayoutRunnable);
	}

	// Lays out a child between start and end and returns the width it takes.
	private int layoutChild(View child, int start, int end, int height, boolean fillWidth) {
		int width;
		width = end - start;
		// Layout params are rewritten to the given height and either the span width or
		// wrap_content, matching the specs used below.
		final ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp != null) {
			lp.height = height;
			if (fillWidth)
				lp.width = width;
			else
				lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		// Fill: exactly end - start wide, and that width is returned. Otherwise the span is an
		// upper bound and the measured width is returned, right-aligned in RTL; e.g. span 48..304
		// with measured 120 gives 48..168, or 184..304 in RTL. Height is always exact from top 0.
		if (fillWidth) {
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			child.layout(start, 0, end, height);
		} else {
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			width = child.getMeasuredWidth();
			if (isRtl)
				child.layout(end - width, 0, end, height);
			else
				child.layout(start, 0, start+width, height);
		}
		return width;
	}

	@Override
	public final boolean setFullWidthTitle(final boolean fullWidthTitle) {
		// Refused with false while locked, leaving the mode unchanged; otherwise applied on the
		// requested layout.
		if (this.toolbarLocked)
			return false;
		this.fullWidthTitleMode = fullWidthTitle;
		requestLayout();
		return true;
	}

	@Override
	public final boolean setToolbarLocked(final boolean locked) {
		// Always accepted; toolbarView is disabled while locked, and onLayout then hides every
		// child but msActionbar.
		toolbarLocked = locked;
		toolbarView.setEnabled(!toolbarLocked);
		requestLayout();
		return true;
	}

	@Override
	public final boolean enterTitleMode()
	{
		// Heights are pushed to the parent before the layout request.
		titleMode = true;
		updateHeights();
		requestLayout();
		return true;
	}

	/**
	 * Does nothing without an orientation parent. In multi-window mode both get the larger value,
	 * e.g. portrait 56 and landscape 48 both become 56; otherwise the heights captured at attach
	 * or set time are restored, not current ones.
	 */
	private void updateHeights() {
		if (this.orientationParent != null) {
			if (this.multiWindow) {
				int maxHeight = Math.max(this.heightPortrait, this.heightLandscape);
				this.orientationParent.setHeightPortrait(maxHeight);
				this.orientationParent.setHeightLandscape(maxHeight);
			} else {
				this.orientationParent.setHeightPortrait(this.heightPortrait);
				this.orientationParent.setHeightLandscape(this.heightLandscape);
			}
		}
	}

	@Override
	public final boolean exitTitleMode()
	{
		// Mirrors enterTitleMode; heights are pushed the same way regardless of mode.
		titleMode = false;
		updateHeights();
		requestLayout();
		return true;
	}

	@Override
	public void setParentView(View view) {
		// Unlike onAttachedToWindow, replaces any parent already recorded and re-reads its
		// heights; a view of another type is ignored.
		if (view instanceof HeightByOrientationLinearLayout) {
			orientationParent = (HeightByOrientationLinearLayout)view;
			heightLandscape = orientationParent.getHeightLandscape();
			heightPortrait = orientationParent.getHeightPortrait();
		}
	}

	@Override
	public void setMultiWindow(boolean multiWindow) {
		// Only stored; the heights change at the next title-mode switch or configuration change.
		this.multiWindow = multiWindow;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Heights are reapplied on every configuration change, using multiWindow as last set.
		updateHeights();

		// isRtl from the new configuration is used from the next onLayout.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
			this.isRtl = newConfig.getLayoutDirection() == 1;
	}
}
