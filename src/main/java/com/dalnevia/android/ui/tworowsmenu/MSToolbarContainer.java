/*
 * Hosts a two-row toolbar whose child 0 holds the actions row and whose child 1 holds the tabs
 * row, and resizes itself between a tabs-only height and a tabs-plus-actions height. Measurement
 * records both heights and uses the current state to pick which height to apply, while layout pins
 * the actions row to the bottom edge so it slides under the tabs as the height shrinks. The open
 * and close methods post one delayed runnable at a time. That runnable either delegates the change
 * to a ToolbarHost parent or animates the height itself. StateAnimationListener then writes
 * targetState and state back and notifies the registered StateChanger. State changes and the
 * pending runnable are guarded by a lock on this view.
 */
package com.dalnevia.android.ui.tworowsmenu;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.RelativeLayout;

import com.office_center.mymenutoolbar.R;
import com.dalnevia.android.ui.FadeAnimator;
import com.dalnevia.android.ui.ListenerRegistry;
import com.dalnevia.android.ui.ResizeAnimator;
import com.dalnevia.android.ui.StateChangeable;
import com.dalnevia.android.ui.StateChanger;
import com.dalnevia.android.ui.ToolbarHost;

import java.util.ArrayList;

public class MSToolbarContainer extends RelativeLayout implements ListenerRegistry, StateChangeable {
    StateChanger stateChanger;
    int heightOpen;
    int tabsHeight;
    /**
     * Displayed state. Value 1 shows tabs and actions, and onMeasure treats any other value as
     * tabs only.
     */
    int state;
    /**
     * State being moved toward. It is set when an animation starts, so it can differ from state
     * while an animation runs.
     */
    int targetState;

    /**
     * When true, the animations use ResizeAnimator, and when false they use FadeAnimator.
     */
    boolean resizeDuringAnimation;
    int rootViewSiblingId;
    int animationDuration;
    View rootViewSibling;

    protected StateListener listener;
    protected ArrayList<StateListener> listeners;

    public MSToolbarContainer(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public MSToolbarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MSToolbarContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MSTwoRowsToolbar);
        rootViewSiblingId = a.getResourceId(R.styleable.MSTwoRowsToolbar_mstrt_toolbarRootViewSiblingId, 0);
        resizeDuringAnimation = a.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_resizeLayoutsDuringAnimation, false);
        // Defaults to 1, so a container without the attribute starts with both rows shown.
        int defLifeState = a.getInteger(R.styleable.MSTwoRowsToolbar_mstrt_toolbarState, 1);
        a.recycle();

        Resources resources = context.getResources();
        animationDuration = resources.getInteger(R.integer.mstrt_show_hide_actions_animation_duration);
        state = defLifeState;
        targetState = defLifeState;
        // Forces left-to-right layout on API 17 only.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayoutDirection(LAYOUT_DIRECTION_LTR);
        }

        listeners = new ArrayList<>();
        // The listener wraps the listeners list created just above. It is handed to FadeAnimator
        // as the state listener.
        listener = new ListenerList(listeners);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View vTabs = getTabs();
        View vActions = getActions();

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int topPadding = 0;

        // Horizontal padding is subtracted from the width given to the children only when the spec
        // is bounded and wider than the padding. For example, an AT_MOST spec of 400 with padding
        // 16 + 16 becomes 368 for the children.
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            int hpadding = getPaddingLeft() + getPaddingRight();
            if (widthSize > hpadding) {
                widthSize -= hpadding;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);
            }
        }

        int totalWidth = 0;
        int availableHeight = 0;
        if (vTabs != null) {
            // Children are measured with an unspecified height so that each reports its full
            // natural height, regardless of how tall this container currently is.
            vTabs.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            totalWidth = vTabs.getMeasuredWidth();
            availableHeight += vTabs.getMeasuredHeight() + topPadding;
        }
        // Captured before the actions are added, so tabsHeight is the tabs-only (closed) height.
        tabsHeight = availableHeight;
        if (vActions != null) {
            vActions.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
            totalWidth = Math.max(totalWidth, vActions.getMeasuredWidth());
            availableHeight += vActions.getMeasuredHeight();
        }
        // With tabs 48 and actions 96 tall, heightOpen is 144 and tabsHeight is 48.
        heightOpen = availableHeight;
        // state 1 shows tabs and actions, any other state only the tabs
        if (state == 1) {
            getLayoutParams().height = heightOpen;
        } else {
            getLayoutParams().height = tabsHeight;
        }

        // An exact height from the parent wins, which lets an animator drive intermediate heights.
        // The measured width is the wider child, without padding.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            setMeasuredDimension(totalWidth, MeasureSpec.getSize(heightMeasureSpec));
        } else if (state == 1) {
            setMeasuredDimension(totalWidth, heightOpen);
        } else {
            setMeasuredDimension(totalWidth, tabsHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();

        View vTabs = getTabs();
        if (vTabs != null) {
            // The tabs always occupy the top tabsHeight pixels.
            vTabs.layout(paddingLeft, 0, right - left - paddingRight, tabsHeight);
        }

        View vActions = getActions();
        if (vActions != null) {
            // The actions row is bottom-aligned. With heightOpen 144 and tabsHeight 48, a height
            // of 144 places it at 48..144, and a height of 48 places it at -48..48. In the second
            // case it lies under the tabs, which are child 1 and are drawn after it.
            int height = bottom - top;
            vActions.layout(
                    paddingLeft, height - heightOpen + tabsHeight,
                    right - left - paddingRight, height);
        }

    }

    private View getTabs() {
        if (getChildCount() >= 2) {
            return getChildAt(1);
        } else {
            return null;
        }
    }

    private View getActions() {
        if (getChildCount() > 0) {
            return getChildAt(0);
        } else {
            return null;
        }
    }

    /**
     * Looked up lazily in the root view and cached once found. An id of 0 means there is no
     * sibling, and the result stays null.
     */
    protected View getToolbarRootViewSibling() {
        if (rootViewSibling == null) {
            rootViewSibling = rootViewSiblingId != 0 ? getRootView().findViewById(rootViewSiblingId) : null;
        }
        return rootViewSibling;
    }

    /**
     * The runnable most recently posted by open or close. Replacing it removes the earlier one
     * from the queue, so only the latest request runs.
     */
    Runnable pendingAnimation = null;

    /**
     * Requests state 2 (tabs-only height, per onMeasure). The listener given here is wrapped so
     * that the container's state fields are updated around it.
     */
    public final void open(final AnimationListener listener, final boolean animated) {
        final AnimationListener stateAnimationListener = new StateAnimationListener(listener, 2, getReference());

        synchronized (getReference()) {
            if (pendingAnimation != null) {
                removeCallbacks(pendingAnimation);
            }
            pendingAnimation = new Runnable() {
                public final void run() {
                    synchronized (getReference()) {
                        ViewParent parent = getParent();
                        boolean b = false;
                        // An IllegalStateException from the host is swallowed, and the host is
                        // then treated as having no pending change.
                        if (parent instanceof ToolbarHost) {
                            try {
                                b = ((ToolbarHost) parent).isStateChangePending();
                            } catch (IllegalStateException ignore) {
                            }
                        }
                        // If state 2 is already the target and the host has nothing pending, no
                        // animation runs. Start and end are fired straight away, so the caller's
                        // listener and the StateChanger are still notified.
                        if (targetState != 2 || b) {
                            if (parent instanceof ToolbarHost) {
                                ((ToolbarHost) parent).setStateAnimated(2, stateAnimationListener, animated, true);
                            } else {
                                View vParent = getToolbarRootViewSibling();
                                // Stops any running animation on this view before starting the new
                                // one.
                                clearAnimation();
                                if (resizeDuringAnimation) {
                                    ResizeAnimator.animate(getReference(), heightOpen, tabsHeight, animationDuration, vParent, stateAnimationListener);
                                } else {
                                    FadeAnimator.animate(getReference(), heightOpen, tabsHeight, animationDuration, vParent, stateAnimationListener, MSToolbarContainer.this.listener);
                                }
                                pendingAnimation = null;
                            }
                        } else {
                            stateAnimationListener.onAnimationStart(null);
                            stateAnimationListener.onAnimationEnd(null);
                        }
                    }
                }
            };
            // Animated requests are posted with no delay, and non-animated ones after 70 ms.
            // Either way, the work runs on the view's message queue rather than inline.
            postDelayed(pendingAnimation, animated ? 0 : 70);
        }
    }

    /**
     * Mirror of open that requests state 1, the tabs-plus-actions height. It passes the two
     * heights to the animator in the opposite order.
     */
    public final void close(final AnimationListener listener, final boolean animated) {
        final AnimationListener stateAnimationListener = new StateAnimationListener(listener, 1, getReference());

        synchronized (getReference()) {
            if (pendingAnimation != null) {
                removeCallbacks(pendingAnimation);
            }
            pendingAnimation = new Runnable() {
                public final void run() {
                    synchronized (getReference()) {
                        ViewParent parent = getParent();
                        boolean b = false;
                        if (parent instanceof ToolbarHost) {
                            try {
                                b = ((ToolbarHost) parent).isStateChangePending();
                            } catch (IllegalStateException ignore) {
                            }
                        }
                        // No-op path: when state 1 is already the target and the host has nothing
                        // pending, only the listener callbacks are fired.
                        if (targetState != 1 || b) {
                            if (parent instanceof ToolbarHost) {
                                ((ToolbarHost) parent).setStateAnimated(1, stateAnimationListener, animated, true);
                            } else {
                                View vParent = getToolbarRootViewSibling();
                                clearAnimation();
                                if (resizeDuringAnimation) {
                                    ResizeAnimator.animate(getReference(), tabsHeight, heightOpen, animationDuration, vParent, stateAnimationListener);
                                } else {
                                    FadeAnimator.animate(getReference(), tabsHeight, heightOpen, animationDuration, vParent, stateAnimationListener, MSToolbarContainer.this.listener);
                                }
                                pendingAnimation = null;
                            }
                        } else {
                            stateAnimationListener.onAnimationStart(null);
                            stateAnimationListener.onAnimationEnd(null);
                        }
                    }
                }
            };
            postDelayed(pendingAnimation, animated ? 0 : 70);
        }
    }

    public int getTabsHeight() {
        return tabsHeight;
    }

    /**
     * Every touch cancels the host's auto-hide. While an animation has started and not yet ended,
     * all touches are intercepted so the children do not receive them mid-resize.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ViewParent parent = getParent();
        if (parent instanceof ToolbarHost) {
            ((ToolbarHost) parent).cancelAutoHide();
        }
        Animation a = getAnimation();
        if (a == null) {
            return false;
        }
        if (a.hasStarted() && !a.hasEnded()) {
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    public int getHeightOpen() {
        return heightOpen;
    }

    public int getHeightClosed() {
        return tabsHeight;
    }

    /**
     * Registers this view with the changer and then passes the same changer up to a
     * StateChangeable parent.
     */
    @Override
    public void setStateChanger(StateChanger stateChanger) {
        this.stateChanger = stateChanger;
        this.stateChanger.register(this);

        ViewParent parent = getParent();
        if (parent instanceof StateChangeable) {
            ((StateChangeable) parent).setStateChanger(this.stateChanger);
        }
    }

    @Override
    public final synchronized void setState(int state, Object data) {
        targetState = state;
        this.state = state;
    }

    public final synchronized boolean isOpen() {
        return targetState == 1;
    }

    @Override
    public final void addListener(StateListener listener) {
        // Adds the listener to the local list only if it is not already there. It is then
        // forwarded to a ListenerRegistry parent in every case.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        ViewParent parent = getParent();
        if (parent instanceof ListenerRegistry) {
            ((ListenerRegistry) parent).addListener(listener);
        }
    }

    @Override
    public final void removeListener(StateListener listener) {
        listeners.remove(listener);
        ViewParent parent = getParent();
        if (parent instanceof ListenerRegistry) {
            ((ListenerRegistry) parent).removeListener(listener);
        }
    }

    final MSToolbarContainer getReference() {
        return this;
    }

    /**
     * Wraps a caller's AnimationListener, forwarding each callback to it before updating the
     * container.
     */
    public final class StateAnimationListener extends AnimationListenerWrapper {
        int targetState;
        /**
         * Lock object, which the open and close callers pass as the container itself, so updates
         * share the lock used by setState and the pending runnable.
         */
        Object container;

        public StateAnimationListener(AnimationListener listener, int targetState, Object container) {
            super(listener);
            this.targetState = targetState;
            this.container = container;
        }

        @Override
        public final void onAnimationStart(Animation animation) {
            super.onAnimationStart(animation);
            synchronized (container) {
                // Recording the target on start makes isOpen and later open/close calls see the
                // new target while the animation is still running.
                MSToolbarContainer.this.targetState = targetState;
            }
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            super.onAnimationEnd(animation);
            synchronized (container) {
                MSToolbarContainer.this.state = targetState;
                if (stateChanger != null) {
                    stateChanger.changeState(state, getReference());
                }
            }
            // Called after the lock is released so that onMeasure reruns and applies the height
            // for the new state.
            requestLayout();
        }
    }
}
