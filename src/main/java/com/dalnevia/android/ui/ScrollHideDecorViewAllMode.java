/*
 * Lays out nine children as stacked vertical bands and moves them between opened, closed and
 * hidden states. Each band is a start and end pair of y offsets in arrays indexed by the IDX_
 * slots. onMeasure fills currentOffsets, computeLayoutOffsets derives the offsets of a target
 * state, and runTransition either applies them at once or runs an OffsetAnimation between the two
 * arrays. Nested vertical scrolls of the content drive the same kind of animation by fraction, and
 * animateTo snaps to a state when the scroll or fling ends. While bands move, the
 * layoutAnimationRunning flag pauses measuring, layout, state requests and new scrolls.
 */
package com.dalnevia.android.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.NestedScrollingParent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.office_center.mymenutoolbar.R;
import com.dalnevia.android.ui.tworowsmenu.AnimationListenerWrapper;
import com.dalnevia.android.ui.tworowsmenu.ListenerList;
import com.dalnevia.android.ui.tworowsmenu.MSToolbarContainer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Custom decor view to show/hide all elements on scroll event
 */
public class ScrollHideDecorViewAllMode extends RelativeLayout implements NestedScrollingParent, OffsetAnimation.OffsetCalculator, ToolbarHost,
    ListenerRegistry, StateChangeable {

  /**
   * slotCount starts at 1 because IDX_START takes 0 directly. Every later constant takes the
   * current value and then increments it, so the slots run 1 through 17 and slotCount ends at 18.
   * Static initializers run in textual order before any instance exists, so the instance
   * initializer always sees 18. Inserting a slot here shifts every later index and every array
   * size.
   */
  private static int slotCount = 1;
  private static final int IDX_START = 0;                   // 0
  private static final int IDX_STATUSBAR_END = slotCount++; // 1
  private static final int IDX_TOOLBAR_START = slotCount++; // 2
  private static final int IDX_TOOLBAR_END = slotCount++;   // 3
  private static final int IDX_CONTENT_START = slotCount++; // 4
  private static final int IDX_CONTENT_END = slotCount++;   // 5
  private static final int IDX_TABS_START = slotCount++;    // 6
  private static final int IDX_TABS_END = slotCount++;      // 7
  private static final int IDX_OVERLAY_START = slotCount++; // 8
  private static final int IDX_OVERLAY_END = slotCount++;   // 9
  private static final int IDX_BOTTOM_START = slotCount++;  // 10
  private static final int IDX_BOTTOM_END = slotCount++;    // 11
  private static final int IDX_BOTTOM_VIEW_START = slotCount++; // 12
  private static final int IDX_BOTTOM_VIEW_END = slotCount++;   // 13
  private static final int IDX_BANDEROL_START = slotCount++; // 14
  private static final int IDX_BANDEROL_END = slotCount++;   // 15
  private static final int IDX_NAV_START = slotCount++;      // 16
  private static final int IDX_NAV_END = slotCount++;        // 17

  /**
   * Wraps the caller's listener for every transition whose offsets change. On end it clears the
   * running flag, which re-enables the toolbar, and requests a layout so onLayout stops deferring.
   * It reports an opened or closed end state to the state changer before the wrapped listener
   * hears the end; a hidden end state is never reported. getRefenrence supplies the outer view
   * because this inside this class is the listener.
   */
  public final class LayoutAnimationListener extends AnimationListenerWrapper {
    public LayoutAnimationListener(AnimationListener listener) {
      super(listener);
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
      setIsLayoutAnimationRunning(false);
      requestLayout();
      if (stateChanger != null && (state == STATE_OPENED || state == STATE_CLOSED)) {
        stateChanger.changeState(state, getRefenrence());
      }
      super.onAnimationEnd(animation);
    }
  }

  /**
   * Serves as the listener after a scroll or fling ends in a non-hidden state. Its end callback
   * schedules hideRunnable two seconds later, so bars revealed by scrolling hide again on their
   * own. The pending runnable is removed by a new animation start, by cancelHide, and by any
   * animated or to-hidden call to setStateAnimated.
   */
  private final class AutoHideListener implements Animation.AnimationListener {
    private Runnable hideRunnable = new Runnable() {
      @Override
      public final void run() {
        try {
          // setHidden(false) goes through setStateAnimated without animation. The catches drop the
          // IllegalStateException thrown when the overlay mode has no hidden state, along with any
          // other failure, since nothing on this posted runnable could handle them.
          setHidden(false);
        } catch (IllegalStateException e) {
          return;
        } catch (Throwable th) {
          return;
        }
      }
    };

    @Override
    public final synchronized void onAnimationStart(Animation animation) {
      ScrollHideDecorViewAllMode.this.removeCallbacks(hideRunnable);
    }

    @Override
    public final synchronized void onAnimationEnd(Animation animation) {
      // Each end posts another copy. View.removeCallbacks in cancelHide drops every pending copy
      // of this runnable.
      ScrollHideDecorViewAllMode.this.postDelayed(hideRunnable, 2000);

    }

    @Override
    public final synchronized void onAnimationRepeat(Animation animation) {}

    public final synchronized void cancelHide() {
      ScrollHideDecorViewAllMode.this.removeCallbacks(hideRunnable);
    }
  }

  /**
   * Offset-calculator callback for OffsetAnimation. contentAreaSlotOffsets[IDX_START] holds the
   * status bar stripe height, set in computeLayoutOffsets. While the toolbar's bottom edge is
   * below the stripe, the stripe stays at [0, stripe]; once the toolbar bottom reaches the stripe,
   * the stripe rides up with it. Example: stripe 24 and toolbar end 10 give the stripe [-14, 10].
   */
  @Override
  public final void computeOffsets(int[] out_offsets, int[] contentAreaSlotOffsets) {
    if (out_offsets[IDX_TOOLBAR_END] > contentAreaSlotOffsets[IDX_START]) {
      out_offsets[IDX_START] = 0;
      out_offsets[IDX_STATUSBAR_END] = contentAreaSlotOffsets[IDX_START];
    } else {
      out_offsets[IDX_START] = out_offsets[IDX_TOOLBAR_END] - contentAreaSlotOffsets[IDX_START];
      out_offsets[IDX_STATUSBAR_END] = out_offsets[IDX_TOOLBAR_END];
    }
    // Copied rather than aliased, so later writes to out_offsets do not show in targetOffsets.
    // onLayout reads this copy during a scroll, and animateTo adopts it as currentOffsets.
    targetOffsets = Arrays.copyOf(out_offsets, out_offsets.length);
  }

  /**
   * Banderol view
   */
  private View banderolView;
  /**
   * Measured height of banderolView, or 0 when that view is GONE. The banderol band at the bottom
   * is this tall.
   */
  private int banderolHeight;

  /**
   * system navigation bar view
   */
  private View navigationBarView;

  /**
   * Scaled touch slop in pixels. onNestedPreScroll hides the system UI while the scroll is within
   * this distance of the hidden layout.
   */
  private int touchSlop;

  private ScrollHideDecorViewAllMode.VisibilityToggle visibilityToggle;
  private View overlayView;
  private View bottomShadowView;
  private int bottomShadowHeight;
  /**
   * Offsets of the state a nested scroll moves toward. onStartNestedScroll fills them and hands
   * them to the scroll OffsetAnimation as its end offsets.
   */
  private int[] scrollStartOffsets;
  private ArrayList<StateListener> stateListeners;
  /**
   * Created over stateListeners in readAttributes. It is passed to every OffsetAnimation and told
   * when a nested scroll starts and finishes.
   */
  private StateListener stateListenerNotifier;
  private NavigationBarHeightGetter navigationBarHeightGetter;
  /**
   * Cached result of navigationBarHeightGetter, refreshed by updateNavigationBarHeight.
   * getNavigationBarHeight returns it only on KitKat or later and only while a getter is set.
   */
  private int navigationBarHeightValue;
  private ConfigurationChangedListener configurationListener;
  private StateChangedListener stateChangedListener;
  private View toolbarItemsBottomShade;
  /**
   * Sum of the dy this view has taken in the current nested scroll. onNestedPreScroll keeps it
   * between 0 and -scrollRange, so it is zero or has the opposite sign to scrollRange.
   */
  private int scrollDelta;
  /**
   * Distance the toolbar's bottom edge travels from the current layout to the scroll target. It is
   * negative when the scroll hides the bars and positive when it reveals them. Example: an opened
   * toolbar end of 136 and a hidden target of 24 give -112.
   */
  private int scrollRange;
  private OffsetAnimation scrollOffsetAnimation;
  private SystemUiVisibilityManager systemUiVisibilityManager;

  /**
   * True from accepting a nested scroll until onStopNestedScroll. While it is set, onLayout uses
   * currentOffsets instead of deferring for the running flag.
   */
  private boolean scrolling;
  /**
   * Set once the scroll has actually moved, meaning scrollDelta is non-zero. onLayout then places
   * children at targetOffsets.
   */
  private boolean layoutFromScroll;
  /**
   * Records whether onNestedPreScroll last hid the system UI, so the UI is shown again only once
   * after each hide.
   */
  private boolean systemUiHidden;
  /**
   * Read from the mstrt_resizeLayoutsDuringAnimation attribute. When true, computeLayoutOffsets
   * gives the animation WRAP_CONTENT as the content height instead of a pixel height.
   */
  boolean resizeLayoutsDuringAnimation;

  public ScrollHideDecorViewAllMode(Context context) {
    super(context);
    readAttributes(context, null);
  }

  public ScrollHideDecorViewAllMode(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  public ScrollHideDecorViewAllMode(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
  }

  /**
   * The order of state values matters. runTransition treats a move to a larger value (opened, then
   * closed, then hidden) as collapsing and a move to a smaller value as expanding.
   */
  private final static int STATE_OPENED = 1;
  private final static int STATE_CLOSED = 2;
  private final static int STATE_HIDDEN = 3;

  /**
   * The overlay mode decides where the content band starts and whether it reaches under the bottom
   * bars. Modes 0 and 1 put the overlay above content, and only they accept nested scrolls. Modes
   * 1, 3 and 4 have no hidden state: isHidden, computeLayoutOffsets and setStateAnimated throw
   * IllegalStateException for it.
   */
  private final static int OVERLAY_PROGRESS_SEARCH_MODE = 0;
  private final static int OVERLAY_SLIDING_MODE = 1;
  private final static int OVERLAY_IN_MODE = 2;
  private final static int OVERLAY_OUT_MODE = 3;
  private final static int OVERLAY_SLIDING_2_MODE = 4;

  /**
   * two rows toolbar container
   */
  MSToolbarContainer toolbarContainer = null;
  /**
   * opened two rows toolbar height
   */
  int twoRowOpenedHeight = 0;
  /**
   * closed two rows toolbar height
   */
  int twoRowClosedHeight = 0;
  /**
   * default toolbar container height
   */
  int toolbarContainerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
  /**
   * active(current) content view
   */
  View contentView = null;
  /**
   * measured content view height
   */
  int contentViewHeight = 0;
  /**
   * default content view height
   */
  int contentViewDefaultHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
  /**
   * a bottom view
   */
  View bottomPanel = null;
  /**
   * current height for above view
   */
  int bottomPanelHeight = 0;
  /**
   * default height for above view
   */
  int bottomPanelDefaultHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
  /**
   * banner view shown below the toolbar
   */
  View bannerView = null;
  /**
   * Measured height of bannerView, refreshed in onMeasure and when the shade toggle changes.
   * getCurrentBanderolViewHeight returns it while banderolVisible is set.
   */
  int bannerHeight = 0;

  /**
   * statusbar stripe
   */
  boolean statusbarStripeVisible = false;
  View statusbarStripeView = null;
  /**
   * Height passed to setStatusbarStripeHeight. getStatusbarStripeHeight reports it only while
   * statusbarStripeVisible is set and only on KitKat or later.
   */
  int statusbarStripeHeightValue = 0;

  /**
   * total widget measured height
   */
  int totalHeight = 0;

  /**
   * views moved by the offset animation, indexed by their start slot
   */
  View[] offsetViews;

  /**
   * offsets last applied by the scroll animation
   */
  private int[] targetOffsets;
  /**
   * Content-area values for the scroll animation, filled by computeLayoutOffsets in
   * onStartNestedScroll.
   */
  private int[] scrollViewOffsetsBuffer;

  int initialState = STATE_OPENED;
  StateChanger stateChanger = null;

  /**
   * Set for the whole of an animated transition, and from acceptance of a nested scroll until the
   * following transition ends. While it is set, onMeasure keeps the old size and onLayout defers
   * unless scrolling. setStateAnimated also drops requests, shade toggles wait and new nested
   * scrolls are refused.
   */
  volatile boolean layoutAnimationRunning = false;
  /**
   * runTransition animates only while this is true. setStateAnimated sets it around applyState and
   * clears it afterwards; the other callers set it and leave it set.
   */
  private boolean stateChangingInternally = false;
  volatile int state = STATE_OPENED;
  /**
   * Last non-hidden state that was requested. It is restored when leaving hidden through a fling,
   * a scroll, showPreviousState or an overlay-mode change.
   */
  int stateBeforeHidden = STATE_OPENED;
  int overlayMode = ScrollHideDecorViewAllMode.OVERLAY_OUT_MODE;
  /**
   * When true, the bottom panel also stays on screen in the closed and hidden states, sitting on
   * the banderol and shortening the content when the overlay is not above content.
   */
  boolean bottomViewVisibleInClosed = false;
  boolean pendingLayoutRequest = false;
  private boolean toolbarItemsShadeVisible = false;
  private boolean banderolVisible = false;
  /**
   * Set when onNestedFling starts a transition, so the following onStopNestedScroll does not start
   * a second one.
   */
  private boolean flingHandled = false;
  /**
   * Posted by onLayout while an animated transition runs. It retries the layout every 50 ms until
   * the running flag clears.
   */
  private Runnable requestLayoutTask = new Runnable() {
    @Override
    public final void run() {
      requestLayout();
    }
  };
  /**
   * Set when a nested scroll is accepted. The first move beyond the touch slop then shows the
   * system UI even if this view had not hidden it.
   */
  private boolean scrollStopped = false;
  private ScrollHideDecorViewAllMode.AutoHideListener autoHideListener = new ScrollHideDecorViewAllMode.AutoHideListener();
  /**
   * While true, onStartNestedScroll refuses new scrolls.
   */
  private boolean snackBarVisible = false;
  /**
   * Positions of the children outside a scroll. onMeasure writes them, every OffsetAnimation
   * starts from them, and animateTo replaces them with targetOffsets.
   */
  private int currentOffsets[];

  {
    // Offset arrays get one entry per slot (18). The view and content-area arrays get 17 because
    // offsetViews is indexed only by start slots, the highest of which is IDX_NAV_START (16).
    currentOffsets = new int[slotCount];
    offsetViews = new View[slotCount - 1];

    scrollStartOffsets = new int[slotCount];
    targetOffsets = new int[slotCount];
    scrollViewOffsetsBuffer = new int[slotCount - 1];
  }

  /**
   * Applies toState without a direction, so runTransition keeps the default start offset and
   * interpolator. It is used to re-apply the current state after measuring or after a shade or
   * stripe change.
   */
  protected final synchronized void transitionTo(int toState, boolean animateViaAnimation, AnimationListener listener) {
    runTransition(toState, toState, animateViaAnimation, listener);
  }

  private synchronized void runTransition(int fromState, int toState, boolean animateViaAnimation, AnimationListener listener) {
    final int computedOffsets[] = new int[slotCount];
    final int contentAreaslotOffsets[] = new int[slotCount - 1];
    // The target offsets go into new arrays, and currentOffsets is left as the start of the move.
    computeLayoutOffsets(computedOffsets, contentAreaslotOffsets, toState);

    // A transition animates only when the caller asks for it and an internal state change is in
    // progress. onMeasure passes false, so measuring always applies the end state directly.
    boolean animated = (stateChangingInternally && animateViaAnimation);

    if (!Arrays.equals(currentOffsets, computedOffsets)) {
      final LayoutAnimationListener wrapper = new LayoutAnimationListener(listener);

      final OffsetAnimation animation = new OffsetAnimation(offsetViews, currentOffsets, computedOffsets, contentAreaslotOffsets, getRight()
          - getLeft(), stateListenerNotifier);
      // Direction matters only with a visible stripe. Collapsing (toward a larger state value)
      // waits 100 ms and accelerates; expanding starts at once and decelerates. transitionTo
      // passes equal states and skips this block.
      if (getStatusbarStripeHeight() > 0 && fromState != toState) {
        if (fromState < toState) {
          animation.setStartOffset(100);
          animation.setInterpolator(new AccelerateInterpolator(1.5f));
        } else {
          animation.setStartOffset(0);
          animation.setInterpolator(new DecelerateInterpolator(1.5f));
        }
      }

      if (animated) {
        setIsLayoutAnimationRunning(true);
        animation.offsetCalculator = this;
        animation.prepare();
        animation.setAnimationListener(wrapper);
        // Starts on a later UI pass through post. clearAnimation first removes any earlier offset
        // animation on this view so the two do not both run.
        post(new Runnable() {
          @Override
          public final void run() {
            clearAnimation();// drop the previous animation before starting the new one
            startAnimation(animation);
          }
        });
      } else {
        // Without animation, the end offsets are applied at once. The wrapper's start and end
        // callbacks are then called by hand, so the flag reset, the relayout, the state-changer
        // report and the caller's listener all follow the same path as after a real animation.
        animation.applyEndState();
        wrapper.onAnimationStart(null);
        wrapper.onAnimationEnd(null);
        setIsLayoutAnimationRunning(false);
      }
    } else {
      // The offsets already match. The caller's listener still gets start and end, but the wrapper
      // is skipped, so no layout is requested and the state changer is not told.
      if (listener != null) {
        listener.onAnimationStart(null);
        listener.onAnimationEnd(null);
      }
      setIsLayoutAnimationRunning(false);
    }
  }

  /**
   * Writes the band positions for forState into computedOffsets and the animation's values into
   * contentAreaslotOffsets. It writes the hidden layout first, then overwrites what differs for
   * opened or closed. Example with stripe 24, open and closed toolbar heights 112 and 56, total
   * 1000, navigation bar 48, banderol 48, bottom panel 60, OVERLAY_OUT_MODE, opened: stripe
   * [0,24], toolbar [24,136], content from 136 to 844, bottom panel [844,904], banderol [904,952].
   */
  private void computeLayoutOffsets(int[] computedOffsets, int[] contentAreaslotOffsets, int forState) {
    int navigationBarHeight = 0;
    // The navigation bar reserves bottom space only while the stripe is shown; otherwise the
    // banderol reaches the bottom edge.
    if (statusbarStripeVisible) {
      navigationBarHeight = getNavigationBarHeight();
    }
    // prepare for computing (hidden state)
    computedOffsets[IDX_START] = 0; // start from the very origin of screen
    computedOffsets[IDX_STATUSBAR_END] = getStatusbarStripeHeight();
    // Hidden layout: the toolbar sits wholly above the stripe's bottom edge, the banner ends below
    // the toolbar by the banderol-view height, and content fills from the stripe down to the full
    // height.
    computedOffsets[IDX_TOOLBAR_END] = computedOffsets[IDX_STATUSBAR_END];
    computedOffsets[IDX_TOOLBAR_START] = computedOffsets[IDX_TOOLBAR_END] - twoRowClosedHeight;
    computedOffsets[IDX_CONTENT_END] = computedOffsets[IDX_TOOLBAR_END] + getCurrentBanderolViewHeight();
    computedOffsets[IDX_CONTENT_START] = computedOffsets[IDX_CONTENT_END] - bannerHeight;
    computedOffsets[IDX_TABS_START] = computedOffsets[IDX_STATUSBAR_END];
    computedOffsets[IDX_TABS_END] = totalHeight;

    // In the hidden layout the banderol ends at the bottom edge. The bottom panel hangs down from
    // the banderol's top unless bottomViewVisibleInClosed lifts it above the banderol, and the
    // bottom shadow lies below the bottom edge.
    computedOffsets[IDX_BANDEROL_END] = totalHeight;
    computedOffsets[IDX_BANDEROL_START] = computedOffsets[IDX_BANDEROL_END] - banderolHeight;

    computedOffsets[IDX_BOTTOM_VIEW_START] = computedOffsets[IDX_BANDEROL_START];
    if (bottomViewVisibleInClosed) {
      computedOffsets[IDX_BOTTOM_VIEW_START] = computedOffsets[IDX_BANDEROL_START] - bottomPanelHeight;
    }
    computedOffsets[IDX_BOTTOM_VIEW_END] = computedOffsets[IDX_BOTTOM_VIEW_START] + bottomPanelHeight;
    computedOffsets[IDX_BOTTOM_START] = computedOffsets[IDX_BANDEROL_END];
    computedOffsets[IDX_BOTTOM_END] = computedOffsets[IDX_BOTTOM_START] + bottomShadowHeight;

    // compute offsets
    switch (forState) {
      case STATE_OPENED:
        computedOffsets[IDX_START] = 0; // start from the very (top) of
                                        // screen
        computedOffsets[IDX_STATUSBAR_END] = getStatusbarStripeHeight();
        computedOffsets[IDX_TOOLBAR_START] = computedOffsets[IDX_STATUSBAR_END];
        computedOffsets[IDX_TOOLBAR_END] = twoRowOpenedHeight + getStatusbarStripeHeight(); // fully
                                                                                            // opened
                                                                                            // two
                                                                                            // rows
                                                                                            // toolbar
        computedOffsets[IDX_CONTENT_END] = computedOffsets[IDX_TOOLBAR_END] + getCurrentBanderolViewHeight();
        computedOffsets[IDX_CONTENT_START] = computedOffsets[IDX_CONTENT_END] - bannerHeight;
        // Start of the content band: modes 0 and 4 put it right under the stripe, mode 1 under the
        // closed toolbar height, and modes 2 and 3 under the full opened toolbar.
        switch (overlayMode) {
          case OVERLAY_PROGRESS_SEARCH_MODE:
          case OVERLAY_SLIDING_2_MODE:
            computedOffsets[IDX_TABS_START] = computedOffsets[IDX_STATUSBAR_END];
            break;
          case OVERLAY_SLIDING_MODE:
            computedOffsets[IDX_TABS_START] = twoRowClosedHeight + getStatusbarStripeHeight();
            break;
          case OVERLAY_IN_MODE:
          case OVERLAY_OUT_MODE:
            computedOffsets[IDX_TABS_START] = twoRowOpenedHeight + getStatusbarStripeHeight();
            break;
        }
        // Opened lifts the banderol above the navigation bar and stacks the bottom panel on it.
        // The content stops above the panel unless the overlay is above content, in which case it
        // keeps reaching totalHeight.
        computedOffsets[IDX_BANDEROL_END] = totalHeight - navigationBarHeight;
        computedOffsets[IDX_BANDEROL_START] = computedOffsets[IDX_BANDEROL_END] - banderolHeight;
        computedOffsets[IDX_BOTTOM_VIEW_END] = computedOffsets[IDX_BANDEROL_START];
        computedOffsets[IDX_BOTTOM_VIEW_START] = computedOffsets[IDX_BOTTOM_VIEW_END] - bottomPanelHeight;

        if (!isOverlayAboveContent()) {
          computedOffsets[IDX_TABS_END] = computedOffsets[IDX_BOTTOM_VIEW_START];
        }
        break;
      case STATE_CLOSED:
        computedOffsets[IDX_START] = 0; // start from the very (top) of
                                        // screen
        computedOffsets[IDX_STATUSBAR_END] = getStatusbarStripeHeight();
        computedOffsets[IDX_TOOLBAR_START] = computedOffsets[IDX_STATUSBAR_END];
        computedOffsets[IDX_TOOLBAR_END] = twoRowClosedHeight + getStatusbarStripeHeight(); // closed
                                                                                            // two
                                                                                            // rows
                                                                                            // toolbar
        computedOffsets[IDX_CONTENT_END] = computedOffsets[IDX_TOOLBAR_END] + getCurrentBanderolViewHeight();
        computedOffsets[IDX_CONTENT_START] = computedOffsets[IDX_CONTENT_END] - bannerHeight;
        // When closed, every mode except 0 and 4 starts the content under the closed toolbar
        // height.
        switch (overlayMode) {
          case OVERLAY_PROGRESS_SEARCH_MODE:
          case OVERLAY_SLIDING_2_MODE:
            computedOffsets[IDX_TABS_START] = computedOffsets[IDX_STATUSBAR_END];
            break;
          case OVERLAY_SLIDING_MODE:
          case OVERLAY_IN_MODE:
          case OVERLAY_OUT_MODE:
            computedOffsets[IDX_TABS_START] = twoRowClosedHeight + getStatusbarStripeHeight();
            break;
        }
        computedOffsets[IDX_BANDEROL_END] = totalHeight - navigationBarHeight;
        computedOffsets[IDX_BANDEROL_START] = computedOffsets[IDX_BANDEROL_END] - banderolHeight;

        if (!isOverlayAboveContent()) {
          computedOffsets[IDX_TABS_END] = computedOffsets[IDX_BANDEROL_START];
        }

        // The bottom panel stays on screen when closed only with bottomViewVisibleInClosed, and
        // then it may shorten the content. Otherwise it keeps the position written for the hidden
        // layout.
        if (bottomViewVisibleInClosed) {
          computedOffsets[IDX_BOTTOM_VIEW_END] = computedOffsets[IDX_BANDEROL_START];
          computedOffsets[IDX_BOTTOM_VIEW_START] = computedOffsets[IDX_BOTTOM_VIEW_END] - bottomPanelHeight;

          if (!isOverlayAboveContent()) {
            computedOffsets[IDX_TABS_END] = computedOffsets[IDX_BOTTOM_VIEW_START];
          }

          computedOffsets[IDX_BOTTOM_END] = computedOffsets[IDX_BOTTOM_VIEW_START];
        } else {
          computedOffsets[IDX_BOTTOM_END] = computedOffsets[IDX_BANDEROL_START];
        }
        // The bottom shadow ends at the top of the bottom panel when the panel stays, otherwise at
        // the top of the banderol. It then extends upward by the shadow view's measured height.
        computedOffsets[IDX_BOTTOM_START] = computedOffsets[IDX_BOTTOM_END] - bottomShadowView.getMeasuredHeight();

        break;
      case STATE_HIDDEN:
        // Hidden keeps the prepared layout. Modes without a hidden state throw here; setState and
        // onStartNestedScroll catch the exception.
        if (overlayMode == OVERLAY_OUT_MODE || overlayMode == OVERLAY_SLIDING_MODE
            || overlayMode == OVERLAY_SLIDING_2_MODE)
          throw new IllegalStateException("isHidden is not supported");

        break;
    }
    // The navigation bar band hangs below the banderol.
    computedOffsets[IDX_NAV_START] = computedOffsets[IDX_BANDEROL_END];
    computedOffsets[IDX_NAV_END] = computedOffsets[IDX_NAV_START] + getNavigationBarHeight();

    // The overlay runs from the banner's bottom to the highest of three edges: the bottom panel
    // top, the banderol top, and the content bottom (less the navigation bar when the overlay is
    // above content). bottomPopupsOffset then raises it further. In the opened example: min(844,
    // 904, 844) = 844, so the overlay is [136, 844].
    computedOffsets[IDX_OVERLAY_START] = computedOffsets[IDX_CONTENT_END];
    computedOffsets[IDX_OVERLAY_END] = Math.min(Math.min(computedOffsets[IDX_BOTTOM_VIEW_START], computedOffsets[IDX_BANDEROL_START]),
        computedOffsets[IDX_TABS_END] - (isOverlayAboveContent() ? getNavigationBarHeight() : 0)) - bottomPopupsOffset;

    // The content height given to the animation is the larger of the measured content height and
    // its band, so the content never shrinks during the move. It is WRAP_CONTENT when resizing is
    // allowed.
    int maxContentHeight = (computedOffsets[IDX_TABS_END] - computedOffsets[IDX_TABS_START]);
    int contentHeightToSet = resizeLayoutsDuringAnimation ? ViewGroup.LayoutParams.WRAP_CONTENT : Math.max(contentViewHeight,
        maxContentHeight);

    // Only two entries carry values: slot 0 holds the stripe height for computeOffsets, and
    // IDX_TABS_START holds the content height. All other entries stay WRAP_CONTENT.
    Arrays.fill(contentAreaslotOffsets, ViewGroup.LayoutParams.WRAP_CONTENT);
    contentAreaslotOffsets[IDX_START] = getStatusbarStripeHeight();
    contentAreaslotOffsets[IDX_TABS_START] = contentHeightToSet;
  }

  /**
   * Runs from every constructor, after the field initializers, so each attribute falls back to its
   * field's initial value: OVERLAY_OUT_MODE for the overlay mode and 0 for bottomPopupsOffset.
   * state and stateBeforeHidden both start at the toolbarState attribute, which defaults to
   * STATE_OPENED.
   */
  private void readAttributes(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MSTwoRowsToolbar);
    {
      this.resizeLayoutsDuringAnimation = a.getBoolean(R.styleable.MSTwoRowsToolbar_mstrt_resizeLayoutsDuringAnimation, false);
      this.initialState = a.getInteger(R.styleable.MSTwoRowsToolbar_mstrt_toolbarState, STATE_OPENED);
    }
    // Each TypedArray is recycled before the next one is obtained.
    a.recycle();

    a = context.obtainStyledAttributes(attrs, R.styleable.SemiHideDecorView);
    {
      this.overlayMode = a.getInt(R.styleable.SemiHideDecorView_mstrt_overlayMode, this.overlayMode);
      this.bottomViewVisibleInClosed = a
          .getBoolean(R.styleable.SemiHideDecorView_mstrt_bottomViewVisibleInClosed, bottomViewVisibleInClosed);
      this.bottomPopupsOffset = a.getDimensionPixelOffset(R.styleable.SemiHideDecorView_mstrt_bottomPopupsOffset, this.bottomPopupsOffset);
    }
    a.recycle();

    this.state = this.initialState;

    this.stateBeforeHidden = this.initialState;
    this.stateListeners = new ArrayList<StateListener>();
    this.stateListenerNotifier = new ListenerList(this.stateListeners);
  }

  @Override
  public final boolean isOpened() {
    return state == ScrollHideDecorViewAllMode.STATE_OPENED;
  }

  private boolean isClosed() {
    return state == ScrollHideDecorViewAllMode.STATE_CLOSED;
  }

  /**
   * Throws in modes without a hidden state. Callers that can run in any mode catch the exception.
   */
  @Override
  public final boolean isHidden() {
    if (overlayMode == OVERLAY_OUT_MODE || overlayMode == OVERLAY_SLIDING_MODE
        || overlayMode == OVERLAY_SLIDING_2_MODE)
      throw new IllegalStateException("isHidden is not supported");
    return state == ScrollHideDecorViewAllMode.STATE_HIDDEN;
  }

  /**
   * Children are bound by index, not by id: content 0, banner 1, toolbar 2 (must be an
   * MSToolbarContainer), bottom panel 3, stripe 4, banderol 5, navigation bar 6, overlay 7, bottom
   * shadow 8. Reordering the layout XML puts views into the wrong bands.
   */
  @Override
  protected void onFinishInflate() {
    // children: content, banner, toolbar container, bottom panel, statusbar
    // stripe, banderol, navigation bar, overlay, bottom shadow
    if (this.getChildCount() < 9) {
      throw new IllegalArgumentException("Must have at least 9 children");
    }

    final View tb = this.getChildAt(2);
    if (!(tb instanceof MSToolbarContainer))
      throw new IllegalArgumentException("First View must be instanceof MSToolbarContainer");
    toolbarContainer = (MSToolbarContainer) tb;
    contentView = this.getChildAt(0);
    bannerView = this.getChildAt(1);
    bottomPanel = this.getChildAt(3);
    statusbarStripeView = this.getChildAt(4);
    banderolView = this.getChildAt(5);
    navigationBarView = this.getChildAt(6);
    overlayView = this.getChildAt(7);
    bottomShadowView = this.getChildAt(8);
    // The navigation bar view takes the window's navigation bar color on Lollipop and later, where
    // Window.getNavigationBarColor exists, and black on older versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      navigationBarView.setBackgroundColor(ViewUtils.getActivity((this.getContext())).getWindow().getNavigationBarColor());
    } else {
      navigationBarView.setBackgroundColor(Color.BLACK);
    }
    // The heights from the XML layout params are kept so onMeasure can put them back on every
    // pass, because onLayout overwrites the content view's height with the height of its band.
    this.toolbarContainerHeight = toolbarContainer.getLayoutParams().height;
    this.contentViewDefaultHeight = contentView.getLayoutParams().height;
    this.bottomPanelDefaultHeight = bottomPanel.getLayoutParams().height;

    // Each moving view is registered at its band's start slot, and end slots stay null.
    // OffsetAnimation receives this array.
    offsetViews[IDX_START] = statusbarStripeView;
    offsetViews[IDX_TOOLBAR_START] = toolbarContainer;
    offsetViews[IDX_CONTENT_START] = bannerView;
    offsetViews[IDX_TABS_START] = contentView;
    offsetViews[IDX_BOTTOM_VIEW_START] = bottomPanel;
    offsetViews[IDX_BANDEROL_START] = banderolView;
    offsetViews[IDX_NAV_START] = navigationBarView;
    offsetViews[IDX_OVERLAY_START] = overlayView;
    offsetViews[IDX_BOTTOM_START] = bottomShadowView;

    // load touch slop in pixels
    touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();

  }

  /**
   * Measures the children from top to bottom while tracking heightLeft, the height still free for
   * the content band. It writes the current state's bands into currentOffsets and finishes with a
   * transition that is not animated. An exception in either stage is logged and falls back to
   * RelativeLayout measuring.
   */
  @Override
  protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // While bands move, the size stays as laid out and no child is re-measured, so the animation
    // is not disturbed.
    if (this.layoutAnimationRunning) {
      this.setMeasuredDimension(this.getWidth(), this.getHeight());
      return;
    }
    // ensure both modes are constrained
    if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    int heightLeft;
    try {
      // pre-measure toolbar with original params
      toolbarContainer.getLayoutParams().height = toolbarContainerHeight;
      contentView.getLayoutParams().height = contentViewDefaultHeight;
      bottomPanel.getLayoutParams().height = bottomPanelDefaultHeight;

      // measure myself
      totalHeight = MeasureSpec.getSize(heightMeasureSpec);
      heightLeft = totalHeight;

      bannerView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightLeft, MeasureSpec.AT_MOST));
      bannerHeight = bannerView.getMeasuredHeight();
      // compute initial layout
      currentOffsets[IDX_START] = 0; // start from the very (top) of screen
      currentOffsets[IDX_STATUSBAR_END] = getStatusbarStripeHeight();
      currentOffsets[IDX_TOOLBAR_START] = -twoRowClosedHeight + getStatusbarStripeHeight();
      currentOffsets[IDX_TOOLBAR_END] = getStatusbarStripeHeight();
      currentOffsets[IDX_CONTENT_END] = currentOffsets[IDX_TOOLBAR_END] + getCurrentBanderolViewHeight();
      currentOffsets[IDX_CONTENT_START] = currentOffsets[IDX_CONTENT_END] - bannerHeight;
      currentOffsets[IDX_TABS_START] = currentOffsets[IDX_STATUSBAR_END];
      currentOffsets[IDX_TABS_END] = totalHeight;
      currentOffsets[IDX_BOTTOM_VIEW_START] = totalHeight - getNavigationBarHeight();
      currentOffsets[IDX_BOTTOM_VIEW_END] = totalHeight + bottomPanelHeight - getNavigationBarHeight();

      if (toolbarContainer.getVisibility() != View.GONE) {
        toolbarContainer.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightLeft, MeasureSpec.AT_MOST));
        twoRowClosedHeight = toolbarContainer.getHeightClosed();
        twoRowOpenedHeight = toolbarContainer.getHeightOpen();
        // [ tabs view correct offsets
        switch (overlayMode) {
          case OVERLAY_PROGRESS_SEARCH_MODE:
          case OVERLAY_SLIDING_2_MODE:
            // tabs under toolbar
            heightLeft -= currentOffsets[IDX_STATUSBAR_END];
            currentOffsets[IDX_TABS_START] = currentOffsets[IDX_STATUSBAR_END];
            break;
          case OVERLAY_SLIDING_MODE:
            // tabs between two rows
            heightLeft -= (twoRowClosedHeight + getStatusbarStripeHeight());
            currentOffsets[IDX_TABS_START] = twoRowClosedHeight + getStatusbarStripeHeight();
            break;
          case OVERLAY_IN_MODE:
          case OVERLAY_OUT_MODE:
            // tabs under two rows
            if (isOpened()) {
              heightLeft -= (twoRowOpenedHeight + getStatusbarStripeHeight());
              currentOffsets[IDX_TABS_START] = twoRowOpenedHeight + getStatusbarStripeHeight();
            } else if (isClosed()) {
              heightLeft -= (twoRowClosedHeight + getStatusbarStripeHeight());
              currentOffsets[IDX_TABS_START] = twoRowClosedHeight + getStatusbarStripeHeight();
            } else if (isHidden()) {
              heightLeft -= (currentOffsets[IDX_STATUSBAR_END]);
              currentOffsets[IDX_TABS_START] = currentOffsets[IDX_STATUSBAR_END];
            }
            break;
        }
        // tabs view correct offsets ]
        // initial layout
        if (isOpened()) { // opened
          currentOffsets[IDX_START] = 0; // start from the very (top) of
                                         // screen
          currentOffsets[IDX_STATUSBAR_END] = getStatusbarStripeHeight();
          currentOffsets[IDX_TOOLBAR_START] = getStatusbarStripeHeight();
          currentOffsets[IDX_TOOLBAR_END] = twoRowOpenedHeight + getStatusbarStripeHeight();
          currentOffsets[IDX_CONTENT_END] = currentOffsets[IDX_TOOLBAR_END] + getCurrentBanderolViewHeight();
          currentOffsets[IDX_CONTENT_START] = currentOffsets[IDX_CONTENT_END] - bannerHeight;
        } else if (isClosed()) { // closed
          currentOffsets[IDX_START] = 0; // start from the very (top) of
                                         // screen
          currentOffsets[IDX_STATUSBAR_END] = getStatusbarStripeHeight();
          currentOffsets[IDX_TOOLBAR_START] = getStatusbarStripeHeight();
          currentOffsets[IDX_TOOLBAR_END] = twoRowClosedHeight + getStatusbarStripeHeight();
          currentOffsets[IDX_CONTENT_END] = currentOffsets[IDX_TOOLBAR_END] + getCurrentBanderolViewHeight();
          currentOffsets[IDX_CONTENT_START] = currentOffsets[IDX_CONTENT_END] - bannerHeight;

        } else if (isHidden()) {
          currentOffsets[IDX_START] = 0; // start from the very (top) of
                                         // screen
          currentOffsets[IDX_STATUSBAR_END] = getStatusbarStripeHeight();
          currentOffsets[IDX_TOOLBAR_END] = currentOffsets[IDX_STATUSBAR_END];
          currentOffsets[IDX_TOOLBAR_START] = currentOffsets[IDX_TOOLBAR_END] - twoRowClosedHeight;
          currentOffsets[IDX_CONTENT_END] = currentOffsets[IDX_TOOLBAR_END] + getCurrentBanderolViewHeight();
          currentOffsets[IDX_CONTENT_START] = currentOffsets[IDX_CONTENT_END] - bannerHeight;
        }
      } else {
        twoRowOpenedHeight = twoRowClosedHeight = 0;
      }

    } catch (Exception e) {
      UiUtils.logException(e);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    // banderol & bottom panel measuring
    try {
      // Modes without a hidden state throw from isHidden, and the catch leaves this false.
      boolean isHidden = false;
      try {
        isHidden = isHidden();
      } catch (Throwable th) {
        // hidden state not supported in this overlay mode
      }
      // measure banderol and layout it
      if (banderolView.getVisibility() != View.GONE) {
        banderolView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightLeft, MeasureSpec.AT_MOST));
        banderolHeight = banderolView.getMeasuredHeight();
        {
          int bottomPadding = 0;
          if (statusbarStripeVisible) {
            bottomPadding = getNavigationBarHeight();
          }
          currentOffsets[IDX_BANDEROL_END] = totalHeight - (isHidden ? 0 : bottomPadding);
          currentOffsets[IDX_BANDEROL_START] = currentOffsets[IDX_BANDEROL_END] - banderolHeight;
        }
        if (!isOverlayAboveContent()) {
          currentOffsets[IDX_TABS_END] = currentOffsets[IDX_BANDEROL_START];
          heightLeft -= banderolHeight;
        }
      } else {
        banderolHeight = 0;
      }

      // cl is true when the bottom panel is on screen: in the opened state, or in closed and
      // hidden with bottomViewVisibleInClosed.
      boolean cl = false;
      if (state == ScrollHideDecorViewAllMode.STATE_OPENED) {
        cl = true;
      }
      // measure bottom panel and layout it
      int bpHeight = 0;
      if (state == ScrollHideDecorViewAllMode.STATE_CLOSED || state == ScrollHideDecorViewAllMode.STATE_HIDDEN) {
        if (bottomViewVisibleInClosed) {
          cl = true;
        }
      }

      if (bottomPanel.getVisibility() != View.GONE) {
        bottomPanel.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightLeft, MeasureSpec.AT_MOST));
        bpHeight = bottomPanelHeight = bottomPanel.getMeasuredHeight();

        // On screen, the panel sits on the banderol and may shorten the content. Off screen, it
        // starts at the banderol's top and reaches below it.
        if (cl) {
          currentOffsets[IDX_BOTTOM_VIEW_END] = currentOffsets[IDX_BANDEROL_START];
          currentOffsets[IDX_BOTTOM_VIEW_START] = currentOffsets[IDX_BOTTOM_VIEW_END] - bpHeight;
          if (!isOverlayAboveContent()) {
            currentOffsets[IDX_TABS_END] = currentOffsets[IDX_BOTTOM_VIEW_START];
            heightLeft -= bpHeight;
          }
        } else {
          currentOffsets[IDX_BOTTOM_VIEW_START] = currentOffsets[IDX_BANDEROL_START];
          currentOffsets[IDX_BOTTOM_VIEW_END] = (currentOffsets[IDX_BANDEROL_START] + bpHeight);
        }
      } else {
        bpHeight = bottomPanelHeight = 0;
      }

      currentOffsets[IDX_NAV_START] = currentOffsets[IDX_BANDEROL_END];
      currentOffsets[IDX_NAV_END] = currentOffsets[IDX_NAV_START] + getNavigationBarHeight();

      // content may be not so tall
      contentView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightLeft, MeasureSpec.EXACTLY));
      contentViewHeight = contentView.getMeasuredHeight();

      // compute overlay position and size
      {
        // Same overlay formula as in computeLayoutOffsets; the overlay is measured to exactly its
        // band.
        currentOffsets[IDX_OVERLAY_START] = currentOffsets[IDX_CONTENT_END];
        currentOffsets[IDX_OVERLAY_END] = Math.min(
            Math.min(currentOffsets[IDX_BOTTOM_VIEW_START], currentOffsets[IDX_BANDEROL_START]),
            currentOffsets[IDX_TABS_END] - (isOverlayAboveContent() ? getNavigationBarHeight() : 0)) - bottomPopupsOffset;

        overlayView.measure(widthMeasureSpec,
            MeasureSpec.makeMeasureSpec((currentOffsets[IDX_OVERLAY_END] - currentOffsets[IDX_OVERLAY_START]), MeasureSpec.EXACTLY));
      }

      // measure statusbar transparent view and navigation bar
      if (statusbarStripeView != null && statusbarStripeVisible) {
        statusbarStripeView.measure(widthMeasureSpec, MeasureSpec
            .makeMeasureSpec(getStatusbarStripeHeight(), MeasureSpec.EXACTLY));
      }
      if (navigationBarView != null && statusbarStripeVisible) {
        navigationBarView.measure(widthMeasureSpec, MeasureSpec
            .makeMeasureSpec(getNavigationBarHeight(), MeasureSpec.EXACTLY));

      }
      // measure bottom shadow view
      bottomShadowView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightLeft,
          MeasureSpec.AT_MOST));
      this.bottomShadowHeight = bottomShadowView.getMeasuredHeight();
      bottomShadowView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightLeft,
          MeasureSpec.EXACTLY));

      // compute bottom view and bottom shadow view position
      float bottomShareHeightRatio = (float) (banderolView.getMeasuredHeight()
          + bottomPanel.getMeasuredHeight() + this.bottomShadowHeight)
          / (offsetViews[IDX_TOOLBAR_START].getHeight());
      int visualYMove = (int) ((currentOffsets[IDX_TOOLBAR_START] - this.offsetViews[IDX_START]
          .getMeasuredHeight()) * bottomShareHeightRatio);
      currentOffsets[IDX_BOTTOM_END] = currentOffsets[IDX_BOTTOM_VIEW_START]
          - visualYMove;
      currentOffsets[IDX_BOTTOM_START] = currentOffsets[IDX_BOTTOM_END]
          - bottomShadowView.getMeasuredHeight();

      this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), totalHeight);
      // Re-applies the current state through runTransition without animation, placing
      // computeLayoutOffsets' end state directly.
      transitionTo(state, false, null);
    } catch (Exception e) {
      UiUtils.logException(e);
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
  }

  /**
   * Returns 0 before KitKat and whenever the stripe is not shown.
   */
  private int getStatusbarStripeHeight() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
      return 0;
    if (statusbarStripeVisible) {
      return statusbarStripeHeightValue;
    }
    return 0;
  }

  /**
   * Unlike the stripe height, this does not depend on stripe visibility; callers that need that
   * check it themselves.
   */
  private int getNavigationBarHeight() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
      return 0;
    if (navigationBarHeightGetter == null) {
      return 0;
    }
    return navigationBarHeightValue;
  }

  /**
   * Places every child across the full width at the y offsets of one array: targetOffsets during a
   * scroll that has moved, otherwise currentOffsets. While an animated transition runs outside a
   * scroll, layout is put off and retried 50 ms later. Each retry replaces any retry already
   * posted.
   */
  @Override
  protected synchronized void onLayout(boolean changed, int l, int t, int r, int b) {
    int actualW = r - l;
    // [ animation (if any) apply
    int[] applyComputedOffsets = currentOffsets;
    if (layoutFromScroll)
      applyComputedOffsets = targetOffsets;
    else if (scrolling)
      applyComputedOffsets = currentOffsets;
    else if (layoutAnimationRunning) {
      // retry once the layout animation has finished
      this.removeCallbacks(requestLayoutTask);
      this.postDelayed(requestLayoutTask, 50);
      return;
    }

    // Clears any offset animation so the children are positioned only by the layout calls below.
    this.clearAnimation();// drop any transformation left by the offset animation
    if (statusbarStripeView.getVisibility() == View.VISIBLE)
      layoutChild(statusbarStripeView, 0, applyComputedOffsets[IDX_START], actualW,
          applyComputedOffsets[IDX_STATUSBAR_END]);
    layoutChild(toolbarContainer, 0, applyComputedOffsets[IDX_TOOLBAR_START], actualW,
        applyComputedOffsets[IDX_TOOLBAR_END]);

    if (bannerView.getVisibility() == View.VISIBLE)
      layoutChild(bannerView, 0, applyComputedOffsets[IDX_CONTENT_START], actualW,
          applyComputedOffsets[IDX_CONTENT_END]);
    layoutChild(contentView, 0, applyComputedOffsets[IDX_TABS_START], actualW,
        applyComputedOffsets[IDX_TABS_END]);

    // Records the content band's height in its layout params. onMeasure sets the XML value back on
    // the next pass.
    contentView.getLayoutParams().height = (applyComputedOffsets[IDX_TABS_END] - applyComputedOffsets[IDX_TABS_START]);

    layoutChild(banderolView, 0, applyComputedOffsets[IDX_BANDEROL_START], actualW,
        applyComputedOffsets[IDX_BANDEROL_END]);
    layoutChild(bottomPanel, 0, applyComputedOffsets[IDX_BOTTOM_VIEW_START], actualW,
        applyComputedOffsets[IDX_BOTTOM_VIEW_END]);
    if (navigationBarView.getVisibility() == View.VISIBLE)
      layoutChild(navigationBarView, 0, applyComputedOffsets[IDX_NAV_START], actualW,
          applyComputedOffsets[IDX_NAV_END]);
    layoutChild(overlayView, 0, applyComputedOffsets[IDX_OVERLAY_START], actualW,
        applyComputedOffsets[IDX_OVERLAY_END]);
    layoutChild(bottomShadowView, 0, applyComputedOffsets[IDX_BOTTOM_START], actualW,
        applyComputedOffsets[IDX_BOTTOM_END]);
    // A shade toggle that could not run while bands moved is retried after this layout.
    if (visibilityToggle != null) {
      post(runPendingToggleTask);
    }
  }

  /**
   * Measures a child to exactly its rectangle, then lays it out. Inverted input is normalized: a
   * negative right edge becomes the left edge with right set to 0, and top and bottom swap when
   * top is lower. Band arithmetic that crosses over therefore still gives non-negative sizes.
   * Example: top 50 and bottom 30 lay out from 30 to 50.
   */
  private static void layoutChild(View view, int left, int top, int right, int bottom) {
    if (right < 0) {
      left = right;
      right = 0;
    }
    if (top > bottom) {
      int t = top;
      top = bottom;
      bottom = t;
    }
    view.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(bottom - top, View.MeasureSpec.EXACTLY));
    view.layout(left, top, right, bottom);
  }

  /**
   * Reads the keys that onSaveInstanceState writes. The parameter is reassigned to the nested
   * instanceState so RelativeLayout gets back what it saved; a state that is not a Bundle goes to
   * super unchanged. On failure the error is logged and super still receives the parameter as it
   * stands.
   */
  @Override
  public void onRestoreInstanceState(Parcelable state) {
    try {
      Bundle savedState;
      if (state instanceof Bundle) {
        savedState = (Bundle) state;
        // this.state is the field. The bare state four lines down is the parameter.
        this.state = savedState.getInt("state");
        stateBeforeHidden = savedState.getInt("stateBeforeHidden");
        overlayMode = savedState.getInt("overlayMode");
        bottomViewVisibleInClosed = savedState.getBoolean("bottomViewOverlay");
        state = savedState.getParcelable("instanceState");
      }
    } catch (Exception e) {
      UiUtils.logException(e);
    }
    super.onRestoreInstanceState(state);
  }

  @Override
  public Parcelable onSaveInstanceState() {
    Bundle saveBundle = null;
    try {
      saveBundle = new Bundle();
      saveBundle.putParcelable("instanceState", super.onSaveInstanceState());
      saveBundle.putInt("state", state);
      saveBundle.putInt("stateBeforeHidden", stateBeforeHidden);
      saveBundle.putBoolean("bottomViewOverlay", bottomViewVisibleInClosed);
      saveBundle.putInt("overlayMode", overlayMode);
    } catch (Exception e) {
      UiUtils.logException(e);
      return null;
    }

    return saveBundle;
  }

  @Override
  public void setClosed(boolean animated) {
    this.animateToState(STATE_CLOSED, animated);
  }

  @Override
  public void setOpened(boolean animated) {
    this.animateToState(STATE_OPENED, animated);
  }

  @Override
  public final void showPreviousState(boolean animated) {
    // Goes back to the last non-hidden state that was requested.
    this.animateToState(this.stateBeforeHidden, animated);
  }

  @Override
  public void setHidden(boolean animated) {
    this.animateToState(STATE_HIDDEN, animated);
  }

  /**
   * Passes one flag as both animated and inBackground. inBackground is the value runTransition
   * uses to decide whether to animate.
   */
  private void animateToState(int state, boolean animated) {
    this.setStateAnimated(state, null, animated, animated);
  }

  @Override
  public final synchronized void setStateAnimated(int state, AnimationListener listener, boolean animated, boolean inBackground) {
    // Any animated request and any move to hidden cancels a pending auto-hide, so the hide cannot
    // override the new state.
    if (animated || state == STATE_HIDDEN) {
      autoHideListener.cancelHide();
    }
    if (this.layoutAnimationRunning)
      return;
    if (state == STATE_HIDDEN && (overlayMode == OVERLAY_OUT_MODE || overlayMode == OVERLAY_SLIDING_MODE
        || overlayMode == OVERLAY_SLIDING_2_MODE))
      throw new IllegalStateException("isHidden is not supported");

    if (this.state == STATE_HIDDEN && listener instanceof MSToolbarContainer.StateAnimationListener) {
      listener.onAnimationStart(null);// report completion without
                                      // switching state
      listener.onAnimationEnd(null);
      return;
    } else if (this.state == state) {
      if (listener != null) {
        listener.onAnimationStart(null);// report completion without
                                        // switching state
        listener.onAnimationEnd(null);
      }
      return;
    }

    // Must be true while applyState runs, since runTransition animates only when it is.
    this.stateChangingInternally = true;
    if (state != STATE_HIDDEN) // if to hidden from anything else - dont
                               // touch stateBeforeHidden
      this.stateBeforeHidden = state;

    this.applyState(state, listener, inBackground);
    this.stateChangingInternally = false;
  }

  /**
   * Commits the new state and tells the state-changed listener before the bands move. It then
   * transitions from the previous state so runTransition can choose the direction-dependent
   * timing.
   */
  private void applyState(int state, AnimationListener listener, boolean inBackground) {
    int previousState = this.state;
    if (this.state != state) {
      this.state = state;
      if (this.stateChangedListener != null)
        this.stateChangedListener.onStateChanged(state);
    }

    runTransition(previousState, this.state, inBackground, listener);
  }

  /**
   * Requests that come from this view itself are ignored, and the toolbar cannot change state
   * while everything is hidden. Other requests switch without animation, and failures such as an
   * unsupported hidden state are logged.
   */
  @Override
  public final void setState(int state, Object source) {
    // the toolbar cannot change the state while everything is hidden
    if (this.state == STATE_HIDDEN && source instanceof MSToolbarContainer) {
      return;
    }
    if (source != this) {
      try {
        this.animateToState(state, false);
      } catch (Exception e) {
        UiUtils.logException(e);
      }
    }
  }

  @Override
  public void setStateChanger(StateChanger changer) {
    this.stateChanger = changer;
    this.stateChanger.register(this);
  }

  @Override
  public final void addListener(StateListener list) {
    if (!this.stateListeners.contains(list)) {
      this.stateListeners.add(list);
    }
  }

  @Override
  public final void removeListener(StateListener list) {
    this.stateListeners.remove(list);
  }

  @Override
  public void setOverlayMode(int overlayMode) {
    if (this.state == STATE_HIDDEN) {
      if (overlayMode == OVERLAY_OUT_MODE || overlayMode == OVERLAY_SLIDING_MODE
          || overlayMode == OVERLAY_SLIDING_2_MODE) {
        this.state = this.stateBeforeHidden; // the new mode has no hidden state
      }
    }
    if (this.overlayMode != overlayMode) {
      this.overlayMode = overlayMode;
      this.stateChangingInternally = true;
      this.requestLayout();
    }
  }

  @Override
  public int getOverlayMode() {
    return this.overlayMode;
  }

  @Override
  public int getState() {
    return state;
  }

  @Override
  public void setBottomViewVisibleInClosed(boolean bottomViewOverlay) {
    bottomViewVisibleInClosed = bottomViewOverlay;
    requestLayout();
  }

  /**
   * True for OVERLAY_PROGRESS_SEARCH_MODE and OVERLAY_SLIDING_MODE. In these modes the content
   * keeps its full height under the bottom bars, the overlay ends above the navigation bar, and
   * nested scrolls are accepted.
   */
  private boolean isOverlayAboveContent() {
    return overlayMode == OVERLAY_PROGRESS_SEARCH_MODE || this.overlayMode == OVERLAY_SLIDING_MODE;
  }

  @Override
  public int getTwoRowToolbarOpenedHeight() {
    return this.twoRowOpenedHeight;
  }

  @Override
  public int getTwoRowToolbarClosedHeight() {
    return this.twoRowClosedHeight;
  }

  @Override
  public View focusSearch(int direction) {
    View newTarget = super.focusSearch(direction);
    if (newTarget != null) {
      try {
        if (this.isHidden() && ViewUtils.isDescendant(newTarget, this.toolbarContainer)) {
          newTarget = contentView;
        }
      } catch (IllegalStateException e) {
        // hidden state not supported in this overlay mode
      }
    }
    if (direction == View.FOCUS_DOWN && newTarget == null) {
      newTarget = contentView;
    }
    return newTarget;
  }

  @Override
  public View focusSearch(View focused, int direction) {
    View newTarget = super.focusSearch(focused, direction);
    if (newTarget != null) {
      try {
        if (this.isHidden() && ViewUtils.isDescendant(newTarget, this.toolbarContainer)) {
          newTarget = contentView;
        }
      } catch (IllegalStateException e) {
        // hidden state not supported in this overlay mode
      }
    }
    if (direction == View.FOCUS_DOWN && newTarget == null) {
      newTarget = contentView;
    }
    if (direction == View.FOCUS_UP && newTarget == null) {
      newTarget = this.toolbarContainer;
    }
    if (newTarget != null && ViewUtils.isDescendant(focused, this.toolbarContainer) && ViewUtils.isDescendant(newTarget, this.contentView)) {
      if (this.toolbarItemsShadeVisible) {
        newTarget = this.bannerView;
      }
    }
    return newTarget;
  }

  @Override
  public final void setStatusbarStripeHeight(int height) {
    this.statusbarStripeHeightValue = height;
    this.statusbarStripeVisible = true;
    statusbarStripeView.getLayoutParams().height = height;
    ViewUtils.show(statusbarStripeView);
    ViewUtils.show(navigationBarView);
    this.stateChangingInternally = true;
    this.requestLayout();
  }

  @Override
  public final void hideStatusbarStripe() {
    statusbarStripeVisible = false;
    this.stateChangingInternally = true;
    this.transitionTo(state, false, new AnimationListener() {
      @Override
      public final void onAnimationStart(Animation animation) {}

      @Override
      public final void onAnimationRepeat(Animation animation) {}

      @Override
      public final void onAnimationEnd(Animation animation) {
        ViewUtils.hide(statusbarStripeView);
        ViewUtils.hide(navigationBarView);
      }
    });
  }

  @Override
  public void setOnConfigurationChangedNavigationBarHeightGetter(
      NavigationBarHeightGetter getter) {
    this.navigationBarHeightGetter = getter;
    if (this.navigationBarHeightGetter != null) {
      final Configuration conf = getResources().getConfiguration();
      final int orientation = conf.orientation;
      updateNavigationBarHeight();
      post(new Runnable() {
        @Override
        public final void run() {
          if (conf.orientation != orientation) {
            handleConfigurationChange();
          }
        }
      });
    }

  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Asserts that the delivered configuration matches the resources' configuration before the
    // navigation bar height is read again.
    UiUtils.assertTrue(newConfig.equals((getContext()).getResources().getConfiguration()));
    handleConfigurationChange();
  }

  /**
   * Refreshes the cached navigation bar height and notifies the configuration listener. It
   * requests no layout; refreshLayout adds that step.
   */
  private void handleConfigurationChange() {
    updateNavigationBarHeight();
    if (configurationListener != null) {
      configurationListener.onConfigurationChanged2();
    }
  }

  @Override
  public final void updateNavigationBarHeight() {
    if (navigationBarHeightGetter != null) {
      navigationBarHeightValue = navigationBarHeightGetter.getNavigationBarHeight();
    }
  }

  @Override
  public void setOnConfigurationChangedListener(ConfigurationChangedListener listener) {
    this.configurationListener = listener;
  }

  @Override
  public void setOnStateChangedListener(StateChangedListener listener) {
    this.stateChangedListener = listener;
  }

  @Override
  public final void setToolbarItemsShade(boolean visible, boolean animate) {
    if (this.toolbarItemsShadeVisible != visible) {
      this.toolbarItemsShadeVisible = visible;
      if (visibilityToggle != null) {
        visibilityToggle.dismiss();
      }
      visibilityToggle = new ScrollHideDecorViewAllMode.VisibilityToggle(visible, animate);
      visibilityToggle.showIfIdle();
    }
  }

  /**
   * The extra height the banner takes below the toolbar: bannerHeight while banderolVisible is
   * set, else 0. With 0 the banner band ends at the toolbar's bottom edge, overlapping the toolbar
   * band.
   */
  private int getCurrentBanderolViewHeight() {
    if (this.banderolVisible) {
      return this.bannerHeight;
    }
    return 0;
  }

  /**
   * Holds one pending shade change. The first flag, the visible value from setToolbarItemsShade,
   * decides what is shown. The second flag, the animate value, decides whether the transition
   * animates.
   */
  private final class VisibilityToggle {
    public boolean autoHideEnabled;
    public boolean hideOnDismiss;

    public VisibilityToggle(boolean autoHideEnabled, boolean hideOnDismiss) {
      this.autoHideEnabled = autoHideEnabled;
      this.hideOnDismiss = hideOnDismiss;
    }

    private synchronized void applyToggle() {
      // Set before transitionTo so that this toggle's transition is allowed to animate.
      stateChangingInternally = true;
      // With the first flag set, the bottom shade view is made invisible and the banner is shown
      // at once. Otherwise the shade is shown, and the banner is hidden only when the transition
      // ends, so it stays visible while the bands move.
      if (autoHideEnabled) {
        ViewUtils.setInvisible(toolbarItemsBottomShade);
      } else {
        ViewUtils.show(toolbarItemsBottomShade);
      }

      AnimationListener listener = null;
      if (!autoHideEnabled) {
        listener = new AnimationListener() {
          @Override
          public final void onAnimationStart(Animation animation) {}

          @Override
          public final void onAnimationRepeat(Animation animation) {}

          @Override
          public final void onAnimationEnd(Animation animation) {
            ViewUtils.hide(bannerView);
          }
        };
      } else {
        ViewUtils.show(bannerView);
      }
      // The banner is re-measured at this view's width so that the new bannerHeight feeds the
      // offsets transitionTo computes.
      bannerView.measure(
          MeasureSpec.makeMeasureSpec(ScrollHideDecorViewAllMode.this.getMeasuredWidth(),
              MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(ScrollHideDecorViewAllMode.this.getMeasuredHeight(),
              MeasureSpec.AT_MOST));
      bannerHeight = bannerView.getMeasuredHeight();
      banderolVisible = autoHideEnabled;
      transitionTo(state, hideOnDismiss, listener);
      // Clears the outer pending toggle so that onLayout stops retrying it.
      visibilityToggle = null;
    }

    public final synchronized void dismiss() {
      // Dismissal applies the change immediately, without animation.
      hideOnDismiss = false;
      applyToggle();
    }

    public final synchronized void showIfIdle() {
      // The toggle stays pending while bands move, and onLayout's post retries it.
      if (layoutAnimationRunning)
        return;
      else {
        this.applyToggle();
      }
    }
  }

  /**
   * Posted after each layout while a toggle is pending.
   */
  private Runnable runPendingToggleTask = new Runnable() {

    @Override
    public void run() {
      if (visibilityToggle != null) {
        visibilityToggle.showIfIdle();
      }
    }
  };

  @Override
  public void setToolbarItemsBottomShade(View shade) {
    this.toolbarItemsBottomShade = shade;
  }

  @Override
  public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
    if (velocityY > 0 && this.getState() != STATE_HIDDEN) {
      // hide all
      flingHandled = true;
      this.animateTo(STATE_HIDDEN);
      return true;
    } else {
      if (velocityY < 0 && this.getState() == STATE_HIDDEN) {
        flingHandled = true;
        this.animateTo(stateBeforeHidden);
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
    // Never takes a fling ahead of the child; onNestedFling makes the decision instead.
    return false;
  }

  @Override
  public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
    int pDelta = dy;

    int consumedY = 0;

    // With a negative range (hiding), positive dy moves toward the target; with a positive range
    // (revealing), negative dy does. With a zero range nothing is taken and layoutFromScroll stays
    // false, so the division below never sees zero.
    if (scrollRange < 0) {
      consumedY = Math.max(Math.min(pDelta, Math.abs(scrollRange + scrollDelta)), -scrollDelta);
    } else {
      consumedY = Math.min(Math.max(pDelta, -Math.abs(scrollRange + scrollDelta)), -scrollDelta);
    }
    scrollDelta += consumedY;
    boolean isHidden = false;
    try {
      isHidden = this.isHidden();
    } catch (Throwable th) {
      // hidden state not supported in this overlay mode
    }

    if (scrollDelta != 0) {
      layoutFromScroll = true;
    }
    // With a system UI manager, the system bars are hidden while the scroll is within touch slop
    // of the hidden layout: near the start when revealing from hidden, near the end when hiding.
    // They are shown again once the scroll moves past that, at most once per hide or per accepted
    // scroll.
    if (systemUiVisibilityManager != null) {
      if (isHidden) {
        if (Math.abs(scrollDelta) < touchSlop) {
          systemUiVisibilityManager.hideSystemUi();
          systemUiHidden = true;
        } else if (systemUiHidden || scrollStopped) {
          systemUiVisibilityManager.showSystemUi();
          systemUiHidden = false;
          scrollStopped = false;
        }
      } else {
        if (Math.abs(scrollRange + scrollDelta) < touchSlop) {
          systemUiVisibilityManager.hideSystemUi();
          systemUiHidden = true;
        } else if (systemUiHidden || scrollStopped) {
          systemUiVisibilityManager.showSystemUi();
          systemUiHidden = false;
          scrollStopped = false;
        }
      }
    }
    if (layoutFromScroll)
      scrollOffsetAnimation.applyTransformation(Math.abs((float) scrollDelta / this.scrollRange), null);
  }

  @Override
  public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed,
      int dyUnconsumed) {

  }

  @Override
  public synchronized void onNestedScrollAccepted(View child, View target, int nestedScrollAxes) {
    this.setIsLayoutAnimationRunning(true);
    scrollStopped = true;
  }

  @Override
  public synchronized boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
    if (child == this.contentView && (nestedScrollAxes & View.SCROLL_AXIS_VERTICAL) == View.SCROLL_AXIS_VERTICAL
        && this.isOverlayAboveContent()) {
      if (!layoutAnimationRunning && !snackBarVisible) {
        int state = STATE_HIDDEN;

        try {
          if (this.isHidden()) {
            state = this.stateBeforeHidden;
          }
        } catch (IllegalStateException e1) {
          // hidden state not supported in this overlay mode
        }

        try {
          computeLayoutOffsets(this.scrollStartOffsets, this.scrollViewOffsetsBuffer, state);
        } catch (IllegalStateException e) {
          return false;
        }

        scrollDelta = 0;
        // The range and the animation both run from currentOffsets to the target computed just
        // above.
        scrollRange = this.scrollStartOffsets[IDX_TOOLBAR_END] - currentOffsets[IDX_TOOLBAR_END];
        scrollOffsetAnimation = new OffsetAnimation(offsetViews, currentOffsets,
            scrollStartOffsets, scrollViewOffsetsBuffer, getRight()
                - getLeft(), stateListenerNotifier);

        scrollOffsetAnimation.offsetCalculator = this;
        scrollOffsetAnimation.prepare();
        if (stateListenerNotifier != null) {
          stateListenerNotifier.onScrollStarted();
        }
        // Stays false until the first move, so a scroll that never moves is laid out at
        // currentOffsets.
        layoutFromScroll = false;
        scrolling = true;
        return true;
      }
    }
    return false;
  }

  @Override
  public void onStopNestedScroll(View target) {
    int newState = STATE_HIDDEN;
    scrolling = false;
    if (flingHandled) {
      flingHandled = false;
      return;
    }

    if (Math.abs(scrollDelta) > (Math.min(twoRowClosedHeight, twoRowOpenedHeight
        - twoRowClosedHeight) / 2)) {
      try {
        if (this.isHidden()) {
          newState = this.stateBeforeHidden;
        } else {
          newState = STATE_HIDDEN;
        }
      } catch (IllegalStateException e) {
        // Modes without a hidden state stay in their current state.
        newState = this.getState();
      }

    } else {
      newState = this.getState();
    }

    this.animateTo(newState);
  }

  /**
   * Finishes a scroll or fling. The children's last scroll positions become currentOffsets so the
   * animation starts from them, and listeners hear that scrolling finished. The system UI is
   * hidden before a move to hidden, and the state is applied with animation. Non-hidden targets
   * use autoHideListener, whose end callback schedules a hide two seconds later.
   */
  private void animateTo(int state) {
    this.currentOffsets = Arrays.copyOf(this.targetOffsets, this.targetOffsets.length);
    this.stateChangingInternally = true;
    if (stateListenerNotifier != null) {
      stateListenerNotifier.onScrollFinished();
    }
    if (state == STATE_HIDDEN && this.systemUiVisibilityManager != null) {
      this.systemUiVisibilityManager.hideSystemUi();
    }
    this.applyState(state, (state != STATE_HIDDEN ? autoHideListener : null), true);
    // Cleared after applyState, so onLayout goes back to currentOffsets.
    this.layoutFromScroll = false;
  }

  @Override
  public void setSystemUIVisibilityManager(SystemUiVisibilityManager mgr) {
    this.systemUiVisibilityManager = mgr;
  }

  @Override
  public int getNestedScrollAxes() {
    return View.SCROLL_AXIS_VERTICAL;
  }

  /**
   * The toolbar's enabled state follows the flag, so it is disabled while bands move.
   */
  private synchronized void setIsLayoutAnimationRunning(boolean isRunning) {
    this.layoutAnimationRunning = isRunning;
    toolbarContainer.setEnabled(!isRunning);
  }

  @Override
  public final void cancelAutoHide() {
    autoHideListener.cancelHide();
  }

  /**
   * Lets inner classes pass the outer view, since this inside them refers to the inner object.
   */
  public ScrollHideDecorViewAllMode getRefenrence() {
    return this;
  }

  @Override
  /** Whether the bars are still moving to a new state. */
  public final boolean isStateChangePending() {
    return layoutAnimationRunning;
  }

  /**
   * Re-reads the navigation bar height, notifies the configuration listener, then requests a
   * layout.
   */
  public final void refreshLayout() {
    this.handleConfigurationChange();
    this.requestLayout();
  }

  /**
   * Pixels by which the overlay band's bottom is raised above the bottom bars. It is read from the
   * mstrt_bottomPopupsOffset attribute and is 0 by default.
   */
  private int bottomPopupsOffset;

  /**
   * Takes effect at the next measure; no layout is requested here.
   */
  public void setBottomPopupsOffset(int bottomPopupsOffset) {
    this.bottomPopupsOffset = bottomPopupsOffset;
  }

  @Override
  public void setSnackBarVisibility(boolean isVisible) {
    this.snackBarVisible = isVisible;
  }
}
