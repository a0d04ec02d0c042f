/*
 * Shows a menu as a vertical, scrollable list of item views inside a single LinearLayout. addMenu
 * builds a view for each item through ItemsMSTwoRowsToolbar.bindMenuItem, wires its listeners and
 * icons, and recurses into submenu views that implement NestedMenuView. A shared counter makes the
 * caller's callback and arrangeItems run only once every item view and nested menu has reported
 * back. arrangeItems then refreshes item state and icons, tidies separators and links visible
 * views into a focus ring. Clicks pass through handleItemClick to dispatchItemClick and
 * menuListener, which forwards to the listener from setListener and posts dismissal of the popup.
 */
package com.dalnevia.android.ui.tworowsmenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.v4.view.AsyncLayoutInflater;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.SwitchCompatOS;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.office_center.mymenutoolbar.R;
import com.dalnevia.android.ui.menu.Menu2;
import com.dalnevia.android.ui.menu.MenuItem2;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.android.ui.buttons.ButtonStyle;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Vertical, scrollable popup list of menu items. Clicks go to the listener and close the popup set
 * by setPopupWindow, except for SwitchCompatOS views, which close from onSwitchAnimationEnd(View).
 */
public class PopupMenuMSTwoRowsToolbar extends ScrollView implements SwitchCompatOS.OnAnimationEndListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, NestedMenuView {

	@Override
	public final void addHiddenIds(Collection<? extends Integer> integers) {
	}

	@Override
	public final void addHiddenId(int id) {
	}

	public final void onGroupSelected(int groupId) {
	}

	@Override
	public final void reset() {
	}

	private PopupWindow popupWindow;

	/**
	 * Last view that dispatched an item or changed its checked state; onSwitchAnimationEnd acts
	 * only when the animating view is this one.
	 */
	private View mCheckedView;
	/**
	 * Layout resource for ordinary items, read from the mstrt_buttonId attribute; 0 when the
	 * attribute is absent.
	 */
	int buttonLayoutId;
	LinearLayout rowLayout;
	ToolbarMenu menu;
	ToolbarMenu.MenuListener listener;
	boolean allItemsEnabled;
	boolean allItemsFocusable;
	/**
	 * When nonzero, applyIcons layers this drawable beneath every item icon.
	 */
	int backgroundId;

	/**
	 * Passed to dispatchItemClick and handed to nested menus through addHiddenIds.
	 */
	protected HashSet<Integer> excludedIds = new HashSet<>();


	/**
	 * Handed to dispatchItemClick and to nested menus, so a selection anywhere in the tree reaches
	 * the outer listener (a null listener is tolerated) and then closes this popup.
	 */
	ToolbarMenu.MenuListener menuListener = new ToolbarMenu.MenuListener() {
		@Override
		public final void onItemSelected(MenuItem item, View view) {
			if (listener != null)
				listener.onItemSelected(item, view);
			dismissPopupAfterClick(view);
		}

		@Override
		public final void onMenuCreated(Menu menu, int flags) {
			if (listener != null)
				listener.onMenuCreated(menu, flags);
		}

		@Override
		public final void onMenuPrepared(Menu menu) {
			if (listener != null)
				listener.onMenuPrepared(menu);
		}

		@Override
		public final void onMenuClosed(Menu menu) {
			if (listener != null)
				listener.onMenuClosed(menu);
		}

		@Override
		public final void onShown() {
			if (listener != null)
				listener.onShown();
		}

		@Override
		public final void onHidden() {
			if (listener != null)
				listener.onHidden();
		}

		@Override
		public final void onMenuUpdated(Menu menu) {
			if (listener != null)
				listener.onMenuUpdated(menu);
		}
	};

	/**
	 * Defaults to true and can be overridden by the mstrt_useAlphaForDisable attribute;
	 * arrangeItems passes it to updateItemView.
	 */
	boolean useAlphaForDisable = true;

	public PopupMenuMSTwoRowsToolbar(Context context) {
		super(context);
		initFromAttributes(context, null);
	}

	public PopupMenuMSTwoRowsToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(context, attrs);
	}

	public PopupMenuMSTwoRowsToolbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(context, attrs);
	}

	/**
	 * Every constructor ends here, so each instance starts with exactly one child, the vertical
	 * row layout that addMenu fills.
	 */
	private void initFromAttributes(Context context, AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MSTwoRowsToolbar);
		buttonLayoutId = a.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_buttonId, 0);
		useAlphaForDisable = a.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_useAlphaForDisable, useAlphaForDisable);
		backgroundId = a.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_buttonBackgroundId, 0);
		// The TypedArray is recycled only after all three attributes are read, since reading from
		// it after recycle is not allowed.
		a.recycle();

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A ScrollView may hold only one direct child, so any existing children are removed before
		// the row layout is added.
		removeAllViews();
		// Inflating with this as parent but attachToRoot false gives the row layout params from
		// this ScrollView while leaving the addView call to attach it.
		rowLayout = (LinearLayout) inflater.inflate(R.layout.mstrt_linear_layout, this, false);
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		addView(rowLayout);
	}

	@Override
	public void onClick(View v) {
		handleItemClick(v);
	}

	/**
	 * Posted, so the popup closes only after the current click handling returns. SwitchCompatOS
	 * views are closed from onSwitchAnimationEnd(View) instead.
	 */
	private void dismissPopupAfterClick(View v) {
		if (!(v instanceof SwitchCompatOS)) {
			post(dismissPopupRunnable);
		}
	}

	/**
	 * Checks run in order: no menu, click not allowed, a toggle that already matches its checkable
	 * item, then a disabled toolbar; only after all of these does an item get dispatched.
	 */
	private void handleItemClick(View v) {
		if (menu == null)
			return;
		if (!ViewUtils.isClickAllowed(v)) {
			if (v instanceof CompoundButton) {
				CompoundButton b = (CompoundButton) v;
				b.setChecked(!b.isChecked());
			}
			// click rejected: undo the toggle
			return;
		}
		int id = v.getId();
		final MenuItem2 item = menu.findItemById(id);
		if (v instanceof CompoundButton) {
			if (item != null && item.isCheckable()) {
				// A button whose state already equals its item's causes no dispatch, so setting a
				// switch to match its item does not fire a second selection.
				if (((CompoundButton) v).isChecked() == item.isChecked()) {
					// checked state already matches the item
					return;
				}
			}
		}

		try {

			if (!isEnabled())
				return;
			// Dismissal is posted first, but dispatch below still runs because the posted runnable
			// waits until this handler returns.
			if (ItemsMSTwoRowsToolbar.isTextOrImage(v)) {
				dismissPopupAfterClick(v);
				if (item != null) {
					ItemsMSTwoRowsToolbar.dispatchItemClick(item, v, menuListener, excludedIds, this);
					mCheckedView = v;
				} else {
					// A toggle whose id matches no menu item is forced back to unchecked.
					if (v instanceof CompoundButton) {
						CompoundButton cb = (CompoundButton) v;
						cb.setChecked(false);
					}
				}
			}
		} catch (Exception e) {
			// Errors from listeners are logged rather than thrown out of the touch handling.
			UiUtils.logException(e);
		}

	}

	final void refreshMenu() {
		refresh();
	}

	/**
	 * Re-sends onMenuCreated with flags -1, then reapplies state and separators; it does nothing
	 * while menu is null.
	 */
	@Override
	public final void refresh() {
		try {
			if (menu != null && menuListener != null) {
				menuListener.onMenuCreated(menu, -1);
				arrangeItems(menu);
			}
		} catch (Exception e) {
			UiUtils.logException(e);
		}
	}

	@Override
	public void setAllItemsEnabled(boolean allItemsEnabled) {
		this.allItemsEnabled = !allItemsEnabled;
	}

	@Override
	public void setAllItemsFocusable(boolean allItemsFocusable) {
		this.allItemsFocusable = !allItemsFocusable;
	}

	@Override
	public void setListener(ToolbarMenu.MenuListener listener) {
		this.listener = listener;
	}

	/**
	 * remaining starts at the item count; each finished view counts down once, and each nested
	 * menu adds one that its own callback removes. For three items where one has a submenu the
	 * counter goes 3, 4, then four countdowns. With an empty menu no countdown happens here, so
	 * onAllDone is never reached from this method. It always returns 0.
	 */
	@Override
	public final synchronized int addMenu(final Menu2 items, final Runnable callback, final Collection<Integer> twoRowLayoutItemIds) {
		final Context context = getContext();
		final com.dalnevia.android.ui.buttons.MenuItemButton buttonItem = new com.dalnevia.android.ui.buttons.MenuItemButton(context);
		final com.dalnevia.android.ui.buttons.CheckedButtonFactory checkedButtonFactory = new com.dalnevia.android.ui.buttons.CheckedButtonFactory(context);
		final int i_count = items.size();
		AtomicInteger remaining = new AtomicInteger(i_count);
		Runnable onAllDone = new Runnable() {
			@Override
			public final void run() {
				if (callback != null)
					callback.run();
				arrangeItems(items);
			}
		};
		for (int i = 0; i < i_count; i++) {
			final MenuItem2 item = items.getItemAt(i);
			int layout = buttonLayoutId;
			// Separators use the separator layout instead of buttonLayoutId.
			if (item.getItemId() == R.id.separator)
				layout = R.layout.mstrt_popup_item_separator;
			// Items listed in twoRowLayoutItemIds pass ItemIdSets.FALLBACK_IDS to their
			// submenu and use checkedButtonFactory. Other items pass the same collection down.
			@SuppressWarnings("Convert2Lambda") final Collection ids = twoRowLayoutItemIds.contains(item.getItemId()) ? ItemIdSets.FALLBACK_IDS : twoRowLayoutItemIds;
			ButtonStyle style = buttonItem;
			final ButtonStyle style_f = (twoRowLayoutItemIds.contains(item.getItemId())) ? checkedButtonFactory : style;
			@SuppressWarnings("Convert2Lambda") AsyncLayoutInflater.OnInflateFinishedListener on_view_created = new AsyncLayoutInflater.OnInflateFinishedListener() {
				@Override
				public final void onInflateFinished(View view, int pos, ViewGroup parent) {
					if (item.hasSubMenu()) {
						// A submenu whose view does not implement NestedMenuView gets no nested
						// list.
						if (view instanceof NestedMenuView) {
							NestedMenuView v = (NestedMenuView) view;
							v.setListener(menuListener);
							v.addHiddenIds(excludedIds);
							// The increment comes before the nested addMenu, so the counter cannot
							// reach zero early if the nested menu finishes at once.
							remaining.incrementAndGet();
							v.addMenu((Menu2) item.getSubMenu(),
									() -> ItemsMSTwoRowsToolbar.countDownAndRun(remaining, onAllDone),
									ids);
						}
					}
					// The tag ties the item to its view; arrangeItems reads it back through
					// getTag.
					final ItemsMSTwoRowsToolbar.ItemTag tag = createItemTag();
					tag.view = view;
					if (ItemsMSTwoRowsToolbar.isTextOrImage(view)) {
						if (item.getItemId() != R.id.separator) {
							// SwitchCompatOS views also report back through onSwitchAnimationEnd(View).
							if (view instanceof SwitchCompatOS) {
								((SwitchCompatOS) view)
										.setOnAnimationEndListener(PopupMenuMSTwoRowsToolbar.this);
							}
							// SwitchCompat views get a checked-change listener instead of a click
							// listener; onCheckedChanged only records the view, and the click is
							// handled once the switch animation ends.
							if (view instanceof SwitchCompat) {
								((SwitchCompat) view)
										.setOnCheckedChangeListener(PopupMenuMSTwoRowsToolbar.this);
							} else {
								view.setOnClickListener(PopupMenuMSTwoRowsToolbar.this);
							}
							Drawable badge = null;
							if (item instanceof MenuItem2) {
								if (item.hasPremiumBadge) {
									badge = item.getPremiumBadge();
								}
							}
							applyIcons(view, item.getIcon(), badge);
						}
					}

					// Non-separator views take the item id, which handleItemClick later passes to
					// findItemById to find the item.
					if (item.getItemId() != R.id.separator)
						view.setId(item.getItemId());

					// Views are appended in the order their inflation callbacks run.
					rowLayout.addView(view);
					item.setTag(tag);
					if (item.isVisible())
						ViewUtils.show(view);
					else
						ViewUtils.hide(view);
					// The countdown comes last, so by the time onAllDone runs this view is added
					// and tagged.
					ItemsMSTwoRowsToolbar.countDownAndRun(remaining, onAllDone);
				}
			};
			ItemsMSTwoRowsToolbar.bindMenuItem(item, context, style_f, rowLayout, layout, on_view_created);
		}
		return 0;
	}

	static ItemsMSTwoRowsToolbar.ItemTag createItemTag() {
		return new ItemsMSTwoRowsToolbar.ItemTag();
	}

	@SuppressLint("RtlHardcoded")
	private void applyIcons(View view, Drawable icon, Drawable badge) {

		// A state list whose current drawable is a TransitionDrawable is started with 0 ms
		// duration, so it shows its end layer at once.
		if (icon instanceof StateListDrawable) {
			Drawable d = ((StateListDrawable) icon).getCurrent();
			if (d instanceof TransitionDrawable) {
				((TransitionDrawable) d).startTransition(0);
			}
		}

		if (backgroundId != 0) {
			Drawable background = getContext().getResources().getDrawable(backgroundId);
			// Left gravity draws the bitmap at its own size on the left of the layer bounds rather
			// than stretched over the background.
			if (icon instanceof BitmapDrawable)
				((BitmapDrawable) icon).setGravity(Gravity.LEFT);
			icon = new LayerDrawable(new Drawable[]{background, icon});
		}

		if (view instanceof TextView) {
			// On right-to-left layouts the icon goes on the right and the badge on the left;
			// otherwise the sides are swapped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
					&& getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)

				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(badge, null, icon, null);
			else
				((TextView) view).setCompoundDrawablesWithIntrinsicBounds(icon, null, badge, null);
		} else if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(icon);
			// Image views show the badge only when they are ImageViewWithBadge.
			if (view instanceof ImageViewWithBadge)
				((ImageViewWithBadge) view).setPremiumBadge(badge);
		}

	}

	public void setPopupWindow(PopupWindow popupWindow) {
		this.popupWindow = popupWindow;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		mCheckedView = buttonView;
	}

	@Override
	public final void onSwitchAnimationEnd(View v) {
		// Animation ends from any other view are ignored.
		if (mCheckedView == null || mCheckedView != v)
			return;
		handleItemClick(v);
		// Switch views are skipped by dismissPopupAfterClick, so their popup dismissal is posted
		// here instead.
		post(dismissPopupRunnable);
	}


	/**
	 * Four passes: refresh each item view, hide a trailing separator, adjust runs of separators,
	 * then link focus among eligible views; the layout refresh is posted last.
	 */
	protected final void arrangeItems(Menu2 menu) {
		final int i_count = menu.size();
		final ItemsMSTwoRowsToolbar.ItemActionCallback itemActionCallback = new ItemsMSTwoRowsToolbar.ItemActionCallback() {
			@Override
			public final void performAction(View view, MenuItem item) {
				Drawable badge = null;
				if (item instanceof MenuItem2) {
					MenuItem2 e = (MenuItem2) item;
					if (e.hasPremiumBadge) {
						badge = e.getPremiumBadge();
					}
				}
				applyIcons(view, item.getIcon(), badge);
			}

			@Override
			public final boolean accepts(View view) {
				return ItemsMSTwoRowsToolbar.isTextOrImage(view);
			}
		};
		for (int i = 0; i < i_count; i++) {
			final MenuItem2 item = menu.getItemAt(i);
			ItemsMSTwoRowsToolbar.updateItemView(
					item,
					useAlphaForDisable,
					itemActionCallback,
					allItemsEnabled,
					allItemsFocusable,
					false);
		}
		// hide the last separator unless a visible item follows it
		MenuItem2 trailingSeparator = null;
		// Scanning back, hidden items are skipped. For [A, S, B hidden] the scan stops at S and
		// hides it; for [A, S, B] it stops at B and changes nothing.
		for (int i = i_count - 1; i >= 0; i--) {
			final MenuItem2 item = menu.getItemAt(i);
			if (item.getItemId() == R.id.separator) {
				item.setVisible(false);
				trailingSeparator = item;
				break;
			} else if (item.isVisible()) {
				break;
			}
		}
		MenuItem2 lastVisible = null;
		// lastVisible holds a separator shown with no visible item after it yet. For [S1, S2, A]
		// S1 is shown, then hidden when S2 is reached, and S2 keeps its own visibility; a visible
		// item clears lastVisible.
		for (int i = 0; i < i_count; i++) {
			final MenuItem2 item = menu.getItemAt(i);
			if (item == trailingSeparator)
				break;
			if (item.getItemId() == R.id.separator) {
				if (lastVisible == null) {
					item.setVisible(true);
					lastVisible = item;
				} else {
					lastVisible.setVisible(false);
				}
			} else if (item.isVisible()) {
				lastVisible = null;
			}
		}
		View previous = null;
		View firstView = null;
		View lastView = null;
		//set each item view to the previous one
		for (int i = 0; i < i_count; i++) {
			final MenuItem2 item = menu.getItemAt(i);
			final ItemsMSTwoRowsToolbar.ItemTag tag = (ItemsMSTwoRowsToolbar.ItemTag) item.getTag();
			// A view joins the focus chain only if it is tagged, currently visible, and either
			// focusable or a nested menu.
			boolean visible = tag != null && tag.view != null && tag.view.getVisibility() == View.VISIBLE && (tag.view instanceof NestedMenuView || tag.view.isFocusable());
			if (visible && previous == null) {
				previous = tag.view;
				firstView = previous;
			} else if (visible) {
				final View current = tag.view;
				ItemsMSTwoRowsToolbar.linkFocus(previous, current);
				previous = current;
				lastView = current;
			}
		}
		//set first and last
		ItemsMSTwoRowsToolbar.linkFocus(lastView, firstView);
		//request layout
		post(new Runnable() {
			@Override
			public void run() {
				PopupMenuMSTwoRowsToolbar.this.invalidate();
				if (rowLayout != null) {
					rowLayout.invalidate();
					View child = rowLayout.getChildAt(0);
					if (child != null) {
						child.invalidate();
						child.requestLayout();
					} else {
						rowLayout.requestLayout();
					}
				}
				PopupMenuMSTwoRowsToolbar.this.requestLayout();
			}
		});
	}

	@SuppressWarnings("Convert2Lambda")
	private Runnable dismissPopupRunnable = new Runnable() {
		@Override
		public final void run() {
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
		}
	};


}
