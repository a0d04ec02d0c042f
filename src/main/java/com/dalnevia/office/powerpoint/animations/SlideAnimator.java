/*
 * Plays a slide show inside a view group that stacks two full-size image views: the back one shows
 * the outgoing slide and the front one the incoming slide. Navigating builds a transition from the
 * slide's settings and renders the slide bitmap through a PageRenderTask. The render callback then
 * starts the transition on the main thread. When a transition finishes, a timing-tree player runs
 * shape animations and redraws frames through the front view's draw callback. Touch, gesture, key
 * and scroll input become steps or navigation calls on a listener, gated by an optional cast
 * controller. setPresentation must run before navigation, layout or input reads the presentation.
 */
package com.dalnevia.office.powerpoint.animations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.KeyShortcuts;
import com.fenlerel.android.AppContext;
import com.fenlerel.awt.AndroidGraphics;
import com.dalnevia.office.documentLoader.LoadCallback;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.dalnevia.office.powerpoint.CoordinatesCalculator;
import com.dalnevia.office.powerpoint.DocumentSource;
import com.dalnevia.office.powerpoint.HyperlinkHandler;
import com.dalnevia.office.powerpoint.PowerPointContext;
import com.dalnevia.office.powerpoint.PowerPointViewer;
import com.dalnevia.office.powerpoint.R;
import com.dalnevia.office.powerpoint.RenderContext;
import com.dalnevia.office.powerpoint.ShapeHitTester;
import com.dalnevia.office.powerpoint.TextStyleUtil;
import com.dalnevia.office.powerpoint.freehand.FreehandDrawView;
import com.dalnevia.office.powerpoint.loader.PageRenderTask;
import com.dalnevia.office.powerpoint.slideshowshare.CastPresentationController;
import com.dalnevia.office.powerpoint.timingtree.ClickEvent;
import com.dalnevia.office.powerpoint.timingtree.IAnimationNode;
import com.dalnevia.office.powerpoint.timingtree.StartEvent;
import com.dalnevia.office.powerpoint.timingtree.TimingController;
import com.dalnevia.office.powerpoint.timingtree.TimingTreeBuilder;
import com.dalnevia.office.powerpoint.ui.SlideShowPopupToolbar;
import com.dalnevia.office.ui.InputDeviceUtils;
import com.dalnevia.office.ui.OnSwipeGestureListener;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.Slide;
import org.apache.poi.hslf.model.Transition;
import org.apache.poi.hslf.record.TimeNodeContainer;
import org.apache.poi.hslf.usermodel.SlideShow;

public class SlideAnimator
  extends ViewGroup
  implements SlideShowPopupToolbar.Callback
{
  /**
   * One density-independent pixel of padding, converted to pixels once when the class loads and
   * applied on all four sides in initViews.
   */
  private static final int padding = PowerPointViewer.dpToPx(1.0F);
  private CastPresentationController castController;
  private FreehandDrawView freehandView;
  /**
   * Set by a long press or a followed hyperlink, and cleared on every ACTION_DOWN; while set, the
   * tap callbacks consume the gesture without stepping, so one touch does not act twice.
   */
  private volatile boolean gestureHandled;
  private DocumentSource documentContext;
  private boolean initialized;
  private Context context;
  /**
   * Computed in onLayout; when true, SlideRenderer.draw allocates a new bitmap of the view size
   * instead of reusing slideBitmap.
   */
  private boolean needsBitmapRefresh;
  /**
   * Set by startSlideShow and run at most once by onLayout, after the view has a nonzero width and
   * height, because transitions and bitmaps need a real size.
   */
  private Runnable pendingLayoutAction;
  /**
   * Shape hit at ACTION_DOWN; while it is non-null, later move and up events are checked for a
   * hyperlink press.
   */
  private Shape pressedShape;
  private String documentTitle;
  public SlideImageView frontView;
  /**
   * Zero-based index of the shown slide; startSlideShow can briefly leave it at -1 before
   * showSlide overwrites it, so readers check the range first.
   */
  public int slideIndex;
  SlideAnimator.SlideRenderer slideRenderer;
  private SlideImageView backView;
  private SlideAnimation currentAnimation;
  private SlideShow presentation;
  /**
   * Page size in slide units; it stays null until setPresentation, and onMeasure uses that null to
   * fall back to default measuring.
   */
  private RectF slideBounds;
  /**
   * Bounds from the last onLayout in parent coordinates; their width and height size the slide
   * bitmap and the transitions, and their left and top offset the coordinate mapping.
   */
  private Rect viewBounds;
  /**
   * Most recent rendered slide; previousBitmap holds the one it replaced, and transitions animate
   * from previousBitmap to slideBitmap.
   */
  private Bitmap slideBitmap;
  /**
   * Canvas wrapping slideBitmap, recreated whenever slideBitmap is replaced so drawing always
   * targets the current bitmap.
   */
  private Canvas canvas;
  private Bitmap previousBitmap;
  /**
   * The one render task being tracked; a new render replaces it, and callbacks clear it only if
   * their own task is still this one.
   */
  private PageRenderTask pendingRender;
  private RenderContext renderContext;
  private TransitionPicker randomPicker;
  private NavigationListener listener;
  private TimingController timingController;
  private TimingController.RedrawListener redrawListener;
  /**
   * When false, showSlide skips the timing tree and plays only the transition.
   */
  private boolean showAnimations;
  private GestureDetector gestureDetector;
  private float downX;
  private float downY;
  private ItemsListenerHolder slideShowController;
  /**
   * Slide-to-view scale factor recomputed in onLayout; touch coordinates are divided by it to
   * reach slide units.
   */
  private float scale = 1.0F;
  private ShapeHitTester shapeFinder = new ShapeHitTester();
  private HyperlinkHandler.Hit pressedHyperlink = null;
  private SlideAnimator.CoordinateMapper coordinates = new SlideAnimator.CoordinateMapper();
  /**
   * Handed to HyperlinkHandler so hyperlink actions reach the host listener or this view's first
   * and last slide helpers.
   */
  private HyperlinkHandler.NavigationCallback navigationListener = new HyperlinkHandler.NavigationCallback() {
    @Override
    public final void goNext() {
      if (SlideAnimator.this.listener != null) {
        SlideAnimator.this.listener.goNext();
      }
    }

    @Override
    public final void goToSlide(int slideNumber) {
      // Hyperlink slide numbers count from 1, so slide number 3 becomes index 2; numbers outside
      // the deck are ignored.
      int index = slideNumber - 1;
      if ((SlideAnimator.this.isValidSlide(index)) && (SlideAnimator.this.listener != null)) {
        SlideAnimator.this.listener.goToSlide(index);
      }
    }

    @Override
    public final void goPrevious() {
      if (SlideAnimator.this.listener != null) {
        SlideAnimator.this.listener.goPrevious();
      }
    }

    @Override
    public final void goToLastSlide() {
      SlideAnimator.this.goToLastSlide();
    }

    @Override
    public final void goToFirstSlide() {
      SlideAnimator.this.goToFirstSlide();
    }
  };

  public SlideAnimator(Context context) {
    super(context);
    initViews();
  }

  public SlideAnimator(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    initViews();
  }

  public SlideAnimator(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    initViews();
  }

  /**
   * Creates the two image views, the renderer used during shape animation, the timing controller
   * and the slide-show controller whose listener routes remote callbacks back into this view.
   */
  private void initViews() {
    Context viewContext = getContext();
    this.backView = new SlideImageView(viewContext);
    viewContext = getContext();
    this.frontView = new SlideImageView(viewContext);
    // The back view is added first so the front view draws over it; -1 is MATCH_PARENT for both
    // dimensions.
    addView(this.backView, -1, -1);
    addView(this.frontView, -1, -1);
    setPadding(padding, padding, padding, padding);
    setBackgroundResource(R.drawable.pp_slide_view_transition_bkg);
    // -1 is opaque white, so each image view shows white wherever no bitmap is drawn.
    this.frontView.setBackgroundColor(-1);
    this.frontView.setPadding(0, 0, 0, 0);
    this.backView.setBackgroundColor(-1);
    this.backView.setPadding(0, 0, 0, 0);
    // FIT_XY stretches a bitmap of any size to the full view, so a slightly stale bitmap still
    // fills it.
    this.frontView.setScaleType(ImageView.ScaleType.FIT_XY);
    this.backView.setScaleType(ImageView.ScaleType.FIT_XY);
    PowerPointContext powerPointContext = PowerPointContext.get();
    this.slideRenderer = new SlideAnimator.SlideRenderer(powerPointContext);
    this.viewBounds = new Rect();
    this.randomPicker = new TransitionPicker();
    this.timingController = new TimingController();
    ItemsListenerHolder.Listener controllerListener = new ItemsListenerHolder.Listener()
    {
      @Override
      public final void onNavigate(final int index)
      {
        // Navigation and step callbacks are posted so they run on this view's UI thread instead of
        // the caller's thread.
        SlideAnimator.this.post(new Runnable() {
          @Override
          public final void run() {
            // fromUser is true, so the cast gate in tryNavigateToSlide applies to these requests.
            SlideAnimator.this.tryNavigateToSlide(index, true);
          }
        });
      }

      @Override
      public final void onStepDone() {
        SlideAnimator.this.post(new Runnable() {
          @Override
          public final void run() {
            SlideAnimator.this.advanceStep();
          }
        });
      }

      @Override
      public final int getCurrentSlide() {
        // Reports 0 whenever slideIndex is -1 or otherwise outside the deck.
        if (SlideAnimator.this.isValidSlide(SlideAnimator.this.slideIndex)) {
          return SlideAnimator.this.slideIndex;
        }
        return 0;
      }

      @Override
      public final int getSlideCount() {
        return SlideAnimator.this.presentation._slides.size();
      }

      @Override
      public final String getTitle() {
        String title = SlideAnimator.this.documentTitle;
        if (title == null) {
          // A null title falls back to the localized untitled-file name.
          return SlideAnimator.this.context.getString(R.string.untitled_file_name);
        }
        return title;
      }

      @Override
      public final void setPaused(boolean paused)
      {
        SlideAnimator.this.listener.setPaused(paused);
      }
    };
    getContext();
    this.slideShowController = new ItemsContainer(controllerListener);
  }

  /**
   * Switches between transition mode and shape-animation mode and reports the same flag to the
   * listener as the auto-play state. True hides the back view (4 is INVISIBLE) and lets
   * slideRenderer draw the front view live. False removes the renderer and shows the back view
   * again (0 is VISIBLE).
   */
  public void setViewsForShapeAnimation(boolean animating) {
    if (this.listener != null) {
      this.listener.onAutoPlayChanged(animating);
    }
    if (animating) {
      this.backView.setVisibility(4);
      this.frontView.setAnimationActor(this.slideRenderer);
    } else {
      this.frontView.setAnimationActor(null);
      this.backView.setVisibility(0);
      int index = this.slideIndex;
      if (isValidSlide(index)) {
        this.presentation.getSlide(index).i();
      }
    }
  }

  public void setListener(NavigationListener navigationListener)
  {
    this.listener = navigationListener;
  }

  public void setCastPresentationController(CastPresentationController controller) {
    this.castController = controller;
  }

  public int getSlideIdx() {
    return this.slideIndex;
  }

  public Rect getViewBound() {
    return this.viewBounds;
  }

  /**
   * The runnable argument is not used; while a render is pending nothing changes, otherwise the
   * renderer's queued action is dropped and the front view is redrawn.
   */
  public final void clearDrawCallback(Runnable runnable)
  {
    if (this.pendingRender != null) {
      return;
    }
    this.slideRenderer.pendingAction = null;
    this.frontView.invalidate();
  }

  /**
   * Stores the deck and its sources, derives slideBounds from the page size, and links the timing
   * controller to this view. It builds the redraw listener, which rerenders the current slide into
   * slideBitmap for each frame the player requests. It also creates the gesture detector that maps
   * taps and swipes to steps and navigation.
   */
  public final void setPresentation(SlideShow slideShow, RenderContext renderContext, DocumentSource documentSource, Context context)
  {
    this.initialized = true;
    this.presentation = slideShow;
    this.context = context;
    Point pageSize = SlideShow.a(this.presentation.pageSize);
    this.slideBounds = new RectF(0.0F, 0.0F, pageSize.x, pageSize.y);
    this.renderContext = renderContext;
    this.documentContext = documentSource;
    this.timingController.view = this;
    // The freehand view may be absent from the hierarchy; the gesture code treats null the same as
    // drawing being disabled.
    this.freehandView = ((FreehandDrawView) getRootView().findViewById(R.id.freehand_draw));
    TimingController redrawController = this.timingController;
    TimingController.RedrawListener redrawListener = new TimingController.RedrawListener()
    {
      @Override
      public final void onRedrawRequested() {
        // Unlike the base listener, this one starts no transition: it only swaps in the rerendered
        // bitmap, then leaves shape-animation mode on success, error or cancel.
        final class RenderListener extends SlideAnimator.BitmapLoadListener {
          RenderListener() {
            super();
          }

          @Override
          public final void Finished() {
            SlideAnimator.this.post(new Runnable() {
              @Override
              public final void run() {
                PageRenderTask renderedTask = RenderListener.this.renderTask;
                if (renderedTask != null) {
                  Bitmap renderedBitmap = renderedTask.bitmap;
                  // The old bitmap becomes previousBitmap before the new one is stored, matching
                  // the rotation in BitmapLoadListener.Finished.
                  previousBitmap = slideBitmap;
                  slideBitmap = renderedBitmap;
                  if (slideBitmap != null) {
                    canvas = new Canvas(slideBitmap);
                  }
                  // pendingRender is cleared only if it is still this task, so a newer render
                  // started in the meantime stays tracked.
                  if (renderedTask == pendingRender) {
                    pendingRender = null;
                  }
                }
                setViewsForShapeAnimation(false);
              }
            });
          }

          @Override
          public final void Error(Throwable error) {
            SlideAnimator.this.post(new Runnable() {
              @Override
              public final void run() {
                setViewsForShapeAnimation(false);
              }
            });
          }

          @Override
          public final void Canceled()
          {
            SlideAnimator.this.post(new Runnable() {
              @Override
              public final void run() {
                setViewsForShapeAnimation(false);
              }
            });
          }

          @Override
          public final void NotifyProgress(int progress)
          {
          }
        }
        // Rerenders the current slide at the current scale, passing slideBitmap as the bitmap
        // argument.
        SlideAnimator.this.renderSlide(slideIndex, scale, slideBitmap, new RenderListener());
      }
    };
    // The redraw listener is kept for players created later, and attached now if a player exists.
    this.redrawListener = redrawListener;
    if (redrawController.player != null) {
      redrawController.player.renderListener = redrawListener;
    }
    this.gestureDetector = new GestureDetector(getContext(), new OnSwipeGestureListener()
    {
      @Override
      public final boolean onDoubleTap(MotionEvent event) {
        // A long press or followed hyperlink earlier in this gesture suppresses the double-tap
        // action.
        if (!gestureHandled) {
          advanceOrShowControls();
        }
        return true;
      }

      @Override
      public final void onLongPress(MotionEvent event) {
        // Marks the gesture handled so the taps that follow do nothing, then calls
        // setSlideLocked(false).
        gestureHandled = true;
        SlideAnimator.this.listener.setSlideLocked(false);
      }

      @Override
      public final boolean onSwipe(OnSwipeGestureListener.Direction direction)
      {
        // Left swipe calls advanceOrShowControls and right swipe calls goNext; both are suppressed
        // while freehand drawing is on but still consume the swipe. Up or down toggles auto play,
        // and any other direction is not consumed.
        switch (direction)
        {
        default:
          break;
        case left:
          if ((freehandView == null) || (!freehandView.drawingEnabled)) {
            advanceOrShowControls();
          }
          return true;
        case right:
          if ((freehandView == null) || (!freehandView.drawingEnabled)) {
            listener.goNext();
          }
          return true;
        case up:
        case down:
          // Vertical swipe: if the listener reports animating, auto play is switched off;
          // otherwise it is switched on and the animation restarts.
          if (listener.isAnimating()) {
            listener.onAutoPlayChanged(false);
          } else {
            listener.onAutoPlayChanged(true);
            listener.restartAnimation();
          }
          return true;
        }

        return false;
      }

      @Override
      public final boolean onSingleTapConfirmed(MotionEvent event)
      {
        if (gestureHandled) {
          return true;
        }
        if ((freehandView == null) || (!freehandView.drawingEnabled)) {
          // With freehand drawing on, every tap is consumed with no action. A mouse
          // secondary-button click (state 2) calls setSlideLocked(false) and a primary-button
          // click (state 1) steps; other mouse buttons do nothing. A touch tap always steps.
          boolean isMouse = InputDeviceUtils.isMouseEvent(event);
          if ((isMouse) && (event.getButtonState() == 2))
          {
            listener.setSlideLocked(false);
          } else {
            if ((!isMouse) || (event.getButtonState() == 1)) {
              advanceOrShowControls();
            }
            return true;
          }
        }
        return true;
      }
    });
  }

  public GestureDetector getGestureDetector()
  {
    return this.gestureDetector;
  }

  /**
   * Steps only when the timing controller is active, and, while casting on a connected session,
   * only in the controlling state. In every other case it turns auto play off and calls
   * listener.goPrevious(). Example: with no cast controller and an active controller it calls
   * advanceStep; with an inactive controller it goes to the previous slide.
   */
  private void advanceOrShowControls() {
    boolean stepped = this.timingController.isActive();
    if (stepped) {
      if (this.castController != null) {
        CastPresentationController controller = this.castController;
        // While casting, local steps are only allowed in the controlling state.
        boolean canStep = !controller.isConnected()
            || (controller.state instanceof CastPresentationController.ControllingState);
        if (canStep) {
          advanceStep();
        } else {
          stepped = false;
        }
      } else {
        advanceStep();
      }
    }
    else
      stepped = false;
    if (!stepped) {
      this.listener.onAutoPlayChanged(false);
      this.listener.goPrevious();
    }
  }

  /**
   * Passes the document source and scale to the slide at index; runs before a player starts and on
   * relayout while timing is active.
   */
  private void drawSlideAt(int index, float slideScale) {
    Slide slide = this.presentation.getSlide(index);
    slide.a(this.documentContext, slideScale);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Action 0 is ACTION_DOWN, 2 is ACTION_MOVE and 1 is ACTION_UP. Down hit-tests a shape and
    // looks for a hyperlink under the finger. Moving past the touch slop cancels that press, and
    // lifting the finger follows the hyperlink. Every event except a move inside the slop also
    // reaches the gesture detector, and all events are consumed.
    int action = event.getAction();
    Shape shape = null;
    if (action == 0) {
      if ((this.slideIndex >= 0) && (this.slideIndex < this.presentation._slides.size())) {
        Slide slide = this.presentation.getSlide(this.slideIndex);
        // View pixels are divided by scale to get slide units; with scale 0.5, a touch at (200,
        // 100) tests slide point (400, 200).
        float slideX = event.getX() / this.scale;
        float slideY = event.getY() / this.scale;
        this.shapeFinder.slide = slide;
        shape = this.shapeFinder.findShapeAt(slideX, slideY);
      }
      this.pressedShape = shape;
      if (this.pressedShape != null) {
        Shape pressed = this.pressedShape;
        RectF anchor = pressed.getAnchor();
        // The shape's anchor is converted to view pixels so the offset is relative to the shape's
        // top-left; anchor left 100 at scale 0.5 with touch x 80 gives offset 30.
        float left = anchor.left * this.scale;
        float top = anchor.top * this.scale;
        this.pressedHyperlink = HyperlinkHandler.findHyperlink(event.getX() - left, event.getY() - top, pressed, this.scale);
      }
      this.downX = event.getX();
      this.downY = event.getY();
      this.frontView.invalidate();
      this.gestureHandled = false;
    }
    else if (this.pressedShape != null) {
      if (event.getAction() == 2) {
        int dx = (int) Math.abs(this.downX - event.getX());
        int dy = (int) Math.abs(this.downY - event.getY());
        // A move smaller than the touch slop on both axes keeps the press and returns before the
        // gesture detector sees the event.
        if ((dx < ViewConfiguration.get(this.context).getScaledTouchSlop()) && (dy < ViewConfiguration.get(this.context).getScaledTouchSlop())) {
          return true;
        }
        this.pressedHyperlink = null;
        this.pressedShape = null;
        this.frontView.invalidate();
      } else if (event.getAction() == 1) {
        // Tracking runs on every release over a pressed shape, with or without a hyperlink; its
        // exceptions are printed and swallowed so hyperlink handling continues.
        try {
          AnalyticsTracker.trackEvent("powerpoint", "slide_animator", "handle_hyperlink");
        } catch (Throwable throwable) {
          ThrowableExtension.printStackTrace(throwable);
        }
        if (this.pressedHyperlink != null) {
          HyperlinkHandler.handleHyperlink(this.pressedHyperlink.address, this.navigationListener, this.context, this.presentation, this.pressedShape, 0);
          // The tap confirmed after this release must not also step, so the gesture is marked
          // handled.
          this.gestureHandled = true;
        }
        this.pressedHyperlink = null;
        this.pressedShape = null;
        this.frontView.invalidate();
      }
    }
    this.gestureDetector.onTouchEvent(event);
    return true;
  }

  /**
   * Navigation counts as backwards only when the current slide is valid and higher than index;
   * going back plays the left slide's transition with its direction mirrored. Example: moving from
   * slide 4 to slide 2 uses slide 4's transition, reversed. A missing transition, or a type
   * createAnimation does not know, falls back to type 0.
   */
  private SlideAnimation createTransition(int index)
  {
    boolean backwards;
    if ((this.slideIndex >= 0) && (this.slideIndex > index)) {
      backwards = true;
    } else {
      backwards = false;
    }
    // Moving back plays the transition of the slide being left.
    int transitionSlide;
    if (backwards) {
      transitionSlide = this.slideIndex;
    } else {
      transitionSlide = index;
    }
    Transition transition = this.presentation.getSlide(transitionSlide).j();
    SlideAnimation animation = null;
    if (transition != null) {
      long duration;
      // A _duration of 0 maps to 1500 ms, 2 maps to 500 ms, and every other value to 1000 ms.
      switch ((int) transition._duration) {
      default:
        duration = 1000L;
        break;
      case 0:
        duration = 1500L;
        break;
      case 2:
        duration = 500L;
        break;
      }
      byte direction = transition._direction;
      if (backwards) {
        // Mirror the direction of directional transitions.
        switch (transition._type) {
        default:
          break;
        case 11:
          // Type 11 toggles between directions 0 and 1; any nonzero value becomes 0.
          direction = (byte) (transition._direction != 0 ? 0 : 1);
          break;
        case 10:
        case 20:
        case 4:
        case 7:
          // Types 10, 20, 4 and 7 swap directions 0 with 2, 1 with 3, 4 with 7 and 5 with 6; for
          // example, direction 1 on a type 20 transition becomes 3 when going back. Other values
          // pass through.
          switch (direction)
          {
          default:
            break;
          case 0:
            direction = 2;
            break;
          case 1:
            direction = 3;
            break;
          case 2:
            direction = 0;
            break;
          case 3:
            direction = 1;
            break;
          case 4:
            direction = 7;
            break;
          case 5:
            direction = 6;
            break;
          case 6:
            direction = 5;
            break;
          case 7:
            direction = 4;
          }
          break;
        }
      }
      animation = createAnimation(transition._type, direction, duration);
      int soundRefId = transition._soundRefId;
      // Sound is attached only when the flag is set, the reference id is not -1, and an animation
      // was built.
      if ((transition._soundFlag) && (soundRefId != -1) && (animation != null)) {
        animation.setSound(this.presentation.a(soundRefId, false));
      }
    }
    if (animation != null) {
      return animation;
    }
    // Fallback is type 0, a CutTransition with direction 0 lasting 1000 ms.
    return createAnimation(0, (byte) 0, 1000L);
  }

  /**
   * Maps a transition type to an animation over the two image views and returns null for unknown
   * types. slideBounds is reset to the page size first because several transitions receive it.
   */
  private SlideAnimation createAnimation(int type, byte direction, long duration)
  {
    Point pageSize = SlideShow.a(this.presentation.pageSize);
    this.slideBounds.set(0.0F, 0.0F, pageSize.x, pageSize.y);
    switch (type) {
    case 2:
      return new BlindsTransition(this.frontView, this.backView, this.viewBounds, this.slideBounds, direction, duration);
    case 3:
      return new CheckerTransition(this.frontView, this.backView, this.viewBounds, this.slideBounds, direction, duration);
    case 1:
      TransitionPicker picker = this.randomPicker;
      // Type 1 picks a table row from uptime modulo the row count, then a direction from columns 1
      // onward, because column 0 holds the type. With 5 rows and uptime 1234, the row is 4; if
      // that row has 3 entries, the column is 1234 % 2 + 1 = 1. The call then recurses with the
      // chosen type.
      int row = (int) (SystemClock.uptimeMillis() % TransitionPicker.TABLE.length);
      int[] entry = TransitionPicker.TABLE[row];
      int column = (int) (SystemClock.uptimeMillis() % (entry.length - 1)) + 1;
      picker.choice.type = entry[0];
      picker.choice.direction = ((byte) entry[column]);
      TransitionPicker.Choice choice = picker.choice;
      return createAnimation(choice.type, choice.direction, duration);
    case 0:
      // A direction of 1 is passed to CutTransition as true, any other value as false.
      return new CutTransition(this.frontView, this.backView, this.viewBounds, direction == 1, duration);
    case 6:
      // Types 6 and 23 both build a FadeTransition; they differ only in the final flag.
      return new FadeTransition(this.frontView, this.backView, duration, this.viewBounds, true);
    case 23:
      return new FadeTransition(this.frontView, this.backView, duration, this.viewBounds, false);
    case 4:
      return new CoverTransition(this.frontView, this.backView, this.viewBounds, direction, duration);
    case 20:
      return new PushTransition(this.frontView, this.backView, this.viewBounds, direction, duration);
    case 7:
      return new PullTransition(this.frontView, this.backView, this.viewBounds, direction, duration);
    case 11:
      return new ZoomTransition(this.frontView, this.backView, this.viewBounds, direction, duration);
    case 10:
      return new WipeTransition(this.frontView, this.backView, this.viewBounds, this.slideBounds, direction, duration);
    case 19:
      return new WedgeTransition(this.frontView, this.backView, this.viewBounds, this.slideBounds, duration);
    case 17:
      return new DiamondTransition(this.frontView, this.backView, this.viewBounds, this.slideBounds, duration);
    case 9:
      return new StripsTransition(this.frontView, this.backView, this.viewBounds, this.slideBounds, direction, duration);
    case 18:
      return new PlusTransition(this.frontView, this.backView, this.viewBounds, this.slideBounds, duration);
    case 22:
      return new NewsflashTransition(this.frontView, this.backView, duration, this.viewBounds);
    case 8:
      return new RandomBarTransition(this.frontView, this.backView, this.viewBounds, this.slideBounds, direction, duration);
    case 5:
      return new DissolveTransition(this.frontView, this.backView, this.viewBounds, this.slideBounds, duration);
    case 13:
      return new SplitTransition(this.frontView, this.backView, this.viewBounds, direction, this.slideBounds, duration);
    case 21:
      return new CombTransition(this.frontView, this.backView, this.viewBounds, this.slideBounds, direction, duration);
    case 27:
      return new CircleTransition(this.frontView, this.backView, this.viewBounds, this.slideBounds, duration);
    case 26:
      return new WheelTransition(this.frontView, this.backView, this.viewBounds, this.slideBounds, direction, duration);
    default:
      return null;
    }
  }

  /**
   * slideIndex is set first so later callbacks see the new slide. With immediate set or animations
   * off, only the transition plays. Otherwise the old player stops and the transition's finish
   * switches into shape-animation mode. A posted task then builds the slide's timing tree, starts
   * a fresh player and starts the transition.
   */
  private void showSlide(final int index, final SlideAnimation animation, boolean immediate)
  {
    this.slideIndex = index;
    if ((immediate) || (!this.showAnimations)) {
      startAnimation(this.slideIndex, animation, this.scale);
    } else {
      // Stops the previous slide's player so its events do not act on the new slide.
      this.timingController.stop();
      animation.setListener(new SlideAnimation.Listener()
      {
        @Override
        public final void onFinished() {
          SlideAnimator.this.post(new Runnable() {
            @Override
            public final void run() {
              SlideAnimator.this.setViewsForShapeAnimation(true);
              TimingController controller = SlideAnimator.this.timingController;
              if (controller.player != null) {
                // The player receives StartEvent and is then released from waiting for the
                // transition, both on the UI thread after the transition ends.
                controller.player.postEvent(new StartEvent());
              }
              controller = SlideAnimator.this.timingController;
              if (controller.player != null) {
                controller.player.waitingForTransition = false;
              }
            }
          });
        }
      });
      post(new Runnable() {
        @Override
        public final void run() {
          // Resets the shared static draw counter before the new slide's first frames.
          AndroidGraphics.drawCounter.set(0);
          Sheet sheet = presentation._slides.get(index);
          TimeNodeContainer timingTree = sheet._timingTree;
          IAnimationNode rootNode = null;
          if (timingTree != null) {
            // A slide with no timing tree, or one whose build yields null, gets no player and only
            // plays the transition.
            rootNode = TimingTreeBuilder.build(null, sheet._timingTree, sheet, documentContext);
          }
          if (rootNode != null) {
            drawSlideAt(index, scale);
            TimingController controller = timingController;
            // Each slide gets a new Player that is reset, linked to the redraw listener, posted to
            // the controller's view to run, and has its clock started.
            controller.player = controller.new Player(rootNode);
            TimingController.Player player = controller.player;
            player.renderListener = redrawListener;
            player.running = true;
            player.pendingEvents.clear();
            player.startTime = 0L;
            controller.view.post(controller.player);
            player.clock.start();
          }
          // Reads the slideIndex field, not index, so a navigation that ran before this post is
          // honoured.
          startAnimation(slideIndex, animation, scale);
        }
      });
    }
  }

  /**
   * Records the animation for BitmapLoadListener.Finished to start, and renders the slide with
   * previousBitmap as the bitmap argument. Before layout gives a nonzero size no render starts, so
   * the animation is not started from here.
   */
  private void startAnimation(int index, SlideAnimation animation, float slideScale) {
    Bitmap oldBitmap = this.previousBitmap;
    this.currentAnimation = animation;
    if ((this.viewBounds.width() != 0) && (this.viewBounds.height() != 0)) {
      BitmapLoadListener loadListener = new BitmapLoadListener();
      renderSlide(index, slideScale, oldBitmap, loadListener);
    }
  }

  /**
   * Tracks a single render: the new task replaces pendingRender, and the listener keeps its own
   * task so callbacks can tell whether they are still current.
   */
  private void renderSlide(int index, float slideScale, Bitmap bitmap, BitmapLoadListener loadListener)
  {
    if ((this.pendingRender != null) && (this.presentation.s != null)) {
      this.presentation.s.a((Runnable) this.pendingRender);
    }
    this.pendingRender = new PageRenderTask(PowerPointContext.get(), this.presentation, this.renderContext, index, slideScale, loadListener, bitmap, 0);
    loadListener.renderTask = this.pendingRender;
    this.pendingRender.start();
  }

  /**
   * The slide-show controller's current slide is updated only when tryNavigateToSlide accepts the
   * move.
   */
  public final void navigateToSlide(int index, boolean fromUser) {
    if ((tryNavigateToSlide(index, fromUser)) && (this.slideShowController != null))
      this.slideShowController.setCurrentSlide(this.context, index);
  }

  private boolean tryNavigateToSlide(int index, boolean fromUser)
  {
    // Programmatic navigation always passes this gate; user navigation passes only with no cast
    // controller, a disconnected one, or when this device is the presenter. Otherwise the call
    // returns false and nothing changes.
    if ((!fromUser) || (this.castController == null) || (!this.castController.isConnected()) || (this.castController.isPresenter()))
    {
      if (!isValidSlide(index)) {
        return false;
      }
      // Stopping first detaches the old animation's listener, so it cannot switch the new slide
      // into shape-animation mode.
      stopCurrentAnimation();
      SlideAnimation animation = createTransition(index);
      showSlide(index, animation, false);
      if (this.listener != null) {
        this.listener.onSlideChanged(index);
      }
      if ((fromUser) && (this.castController != null)) {
        // Only user navigation is forwarded to the cast session, with 0 as the second argument.
        this.castController.sendSlide(index, 0);
      }
      if (this.slideShowController != null) {
        this.slideShowController.notifySlideChanged(this.context);
      }
      return true;
    }

    return false;
  }

  /**
   * An empty deck returns at once. Otherwise both image views and slideBitmap are cleared, so the
   * first transition starts from no bitmap. The first showSlide is deferred to onLayout. A
   * startIndex of -1 starts at slide 0.
   */
  public final void startSlideShow(boolean withAnimations, int startIndex) {
    if (this.presentation._slides.isEmpty()) {
      return;
    }
    this.slideShowController.prepare(getContext());
    requestLayout();
    requestFocus();
    this.showAnimations = withAnimations;
    this.slideIndex = startIndex;
    int index = 0;
    this.currentAnimation = createTransition(0);
    this.slideBitmap = null;
    this.frontView.setImageBitmap(null);
    this.backView.setImageBitmap(null);
    if (startIndex != -1) {
      index = startIndex;
    }
    final int firstSlide = index;
    this.pendingLayoutAction = new Runnable() {
      @Override
      public final void run() {
        currentAnimation = createTransition(firstSlide);
        showSlide(firstSlide, currentAnimation, false);
      }
    };
    if (this.slideShowController != null) {
      this.slideShowController.start(this.context);
      this.slideShowController.setCurrentSlide(this.context, index);
    }
  }

  private boolean isValidSlide(int index) {
    // Valid indexes run from 0 to presentation._slides.size() minus one.
    boolean belowCount = index < this.presentation._slides.size();
    boolean valid = false;
    if ((belowCount) && (index >= 0)) valid = true;
    return valid;
  }

  /**
   * Only an unfinished animation is stopped; its listener is removed first so onFinished cannot
   * fire, and any pending render is flagged cancelled. Shape-animation mode is always left.
   */
  private void stopCurrentAnimation()
  {
    if ((this.currentAnimation != null) && (!this.currentAnimation.isFinished()))
    {
      this.currentAnimation.setListener(null);
      this.currentAnimation.stop();
      if (this.pendingRender != null) {
        this.pendingRender.cancelled = true;
        this.pendingRender = null;
      }
    }
    setViewsForShapeAnimation(false);
    this.presentation.h();
  }

  /**
   * Skips the timing tree, listener notification and cast forwarding that tryNavigateToSlide
   * performs. Clearing slideBitmap makes the next render's Finished set previousBitmap to null, so
   * the transition starts from no bitmap.
   */
  public final void goToSlideImmediately(int index)
  {
    if (!isValidSlide(index)) {
      return;
    }
    stopCurrentAnimation();
    SlideAnimation animation = createTransition(index);
    this.slideBitmap = null;
    showSlide(index, animation, true);
  }

  /**
   * Does nothing until setPresentation has run, since the deck would still be null.
   */
  public final void release()
  {
    if (!this.initialized) {
      return;
    }
    this.presentation.i();
    clearBitmaps();
    setViewsForShapeAnimation(false);
    if (this.slideShowController != null) {
      this.slideShowController.stop(this.context);
      this.slideShowController.release(getContext());
    }
  }

  /**
   * Drops every bitmap reference and stops the player; the views show only their white background
   * until the next render.
   */
  public final void clearBitmaps()
  {
    this.frontView.setImageBitmap(null);
    this.backView.setImageBitmap(null);
    this.slideBitmap = null;
    this.previousBitmap = null;
    this.timingController.stop();
  }

  /**
   * Fits the slide's aspect ratio inside the available size using the smaller axis scale. Example:
   * 1000 by 600 available for a 720 by 540 slide gives scales 1.389 and 1.111, so the view
   * measures 800 by 600.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    if (this.slideBounds == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);
    float scaleX = width / this.slideBounds.width();
    float scaleY = height / this.slideBounds.height();
    if (scaleX < scaleY) {
      scaleY = scaleX;
    }
    setMeasuredDimension((int) (this.slideBounds.width() * scaleY), (int) (this.slideBounds.height() * scaleY));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    this.viewBounds.set(left, top, right, bottom);
    // Children are laid out at the origin because viewBounds is in the parent's coordinates, not
    // this view's.
    this.backView.layout(0, 0, this.viewBounds.width(), this.viewBounds.height());
    this.frontView.layout(0, 0, this.viewBounds.width(), this.viewBounds.height());
    if ((this.slideBounds != null) && (this.viewBounds != null)) {
      // Same smaller-axis rule as onMeasure; with a 800 by 600 view and a 720 by 540 slide, scale
      // becomes 1.111.
      float scaleX = this.viewBounds.width() / this.slideBounds.width();
      float scaleY = this.viewBounds.height() / this.slideBounds.height();
      if (scaleX < scaleY) {
        scaleY = scaleX;
      }
      this.scale = scaleY;
    } else {
      this.scale = 1.0F;
    }
    // The cached bitmap is reused only while it still matches the view size within a few pixels.
    boolean refresh;
    // Example: a 800 by 600 bitmap in a 803 by 598 view is reused, while a 6-pixel difference on
    // either axis forces a new bitmap.
    if ((this.slideBitmap != null) && (Math.abs(this.slideBitmap.getWidth() - this.viewBounds.width()) <= 5) && (Math.abs(this.slideBitmap.getHeight() - this.viewBounds.height()) <= 5)) {
      refresh = false;
    } else {
      refresh = true;
    }
    this.needsBitmapRefresh = refresh;
    // While shapes animate, the slide is redrawn at the new scale so the live frames match the new
    // size.
    if ((this.timingController != null) && (this.timingController.isActive()) && (this.slideIndex >= 0) && (this.slideIndex < this.presentation._slides.size())) {
      drawSlideAt(this.slideIndex, this.scale);
    }
    if ((this.pendingLayoutAction != null) && (this.viewBounds.width() != 0) && (this.viewBounds.height() != 0))
    {
      // Runs the first showSlide from startSlideShow once real bounds exist, then clears it so
      // later layouts do not repeat it.
      this.pendingLayoutAction.run();
      this.pendingLayoutAction = null;
    }
    SlideAnimator.CoordinateMapper mapper = this.coordinates;
    // The listener is told only after scale and viewBounds hold their new values, so its
    // conversions use them.
    if (mapper.listener != null) {
      mapper.listener.onCoordinatesChanged();
    }
  }

  @Override
  public boolean onGenericMotionEvent(MotionEvent event)
  {
    // Action 8 is ACTION_SCROLL and axis 9 is AXIS_VSCROLL; a positive wheel value calls goNext,
    // while zero or negative calls advanceOrShowControls. Every generic motion event is consumed.
    if (event.getAction() == 8) {
      if (event.getAxisValue(9) > 0.0F) {
        this.listener.goNext();
      } else {
        advanceOrShowControls();
      }
    }
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Key code 47 is KEYCODE_S, 111 KEYCODE_ESCAPE (the viewer ends the show). Returning false
    // leaves them to other handlers.
    if (keyCode == 47 || keyCode == 111) {
      return false;
    }

    // Android key codes 21 DPAD_LEFT, 19 DPAD_UP, 92 PAGE_UP and the PREVIOUS shortcut reach the
    // last branch and call listener.goNext().
    if ((keyCode != 21) && (keyCode != 19) && (keyCode != 92) && (!KeyShortcuts.matches(event, keyCode, KeyShortcuts.PREVIOUS))) {
      // Codes 22 DPAD_RIGHT, 20 DPAD_DOWN, 93 PAGE_DOWN and the NEXT shortcut call
      // advanceOrShowControls when a listener is set.
      if ((keyCode != 22) && (keyCode != 20) && (keyCode != 93) && (!KeyShortcuts.matches(event, keyCode, KeyShortcuts.NEXT))) {
        // The MENU shortcut, 82 MENU, 1 SOFT_LEFT and 140 F10 call setSlideLocked(true).
        if ((!KeyShortcuts.matches(event, keyCode, KeyShortcuts.MENU)) && (keyCode != 82) && (keyCode != 1) && (keyCode != 140)) {
          // 66 ENTER and 23 DPAD_CENTER call advanceOrShowControls; 122 MOVE_HOME goes to the
          // first slide and 123 MOVE_END to the last. Every other key is consumed with no action.
          if ((keyCode != 66) && (keyCode != 23)) {
            if (keyCode == 122) {
              goToFirstSlide();
            }
            else if (keyCode == 123) {
              goToLastSlide();
            }
            return true;
          }
          advanceOrShowControls();
          return true;
        }
        this.listener.setSlideLocked(true);
        return true;
      }
      if (this.listener != null) {
        advanceOrShowControls();
      }
      return true;
    }
    if (this.listener != null) {
      this.listener.goNext();
    }
    return true;
  }

  /**
   * Turns auto play on, forwards one step to the cast session when controlling or when presenting
   * while connected, then posts a click to the current player. Always returns true, even when
   * there is no player.
   */
  public final boolean advanceStep() {
    if (this.listener != null) {
      this.listener.onAutoPlayChanged(true);
    }
    if (this.castController != null) {
      CastPresentationController controller = this.castController;
      boolean sendStep = (controller.state instanceof CastPresentationController.ControllingState)
          || ((controller.isPresenter()) && (controller.state instanceof CastPresentationController.ConnectedState));
      if (sendStep) {
        controller.stepCount += 1;
        // Each forwarded step increments stepCount before command 106 is sent.
        controller.sendCommand(106);
      }
    }
    TimingController timing = this.timingController;
    if (timing.player != null) {
      timing.player.postEvent(new ClickEvent(-1));
    }
    return true;
  }

  public CoordinatesCalculator getCoordinatesCalculator()
  {
    return this.coordinates;
  }

  public void setDocumentTitle(String title)
  {
    this.documentTitle = title;
  }

  @Override
  public final void playFromCurrent()
  {
    requestFocus();
    this.listener.restartAnimation();
  }

  @Override
  public final boolean isShowingAnimation()
  {
    // Neither toolbar callback checks listener for null.
    return this.listener.isAnimating();
  }

  public final void goToLastSlide() {
    // With an empty deck, last is -1, fails isValidSlide and nothing happens.
    int last = this.presentation._slides.size() - 1;
    if ((isValidSlide(last)) && (this.listener != null)) {
      this.listener.goToSlide(last);
    }
  }

  public final void goToFirstSlide() {
    if ((isValidSlide(0)) && (this.listener != null)) {
      this.listener.goToSlide(0);
    }
  }

  /**
   * Render callback that starts the stored transition once the slide bitmap is ready. Finished and
   * Error post to the app's main handler before touching fields; Canceled only forgets its task.
   */
  private class BitmapLoadListener
    implements LoadCallback
  {
    PageRenderTask renderTask;

    private BitmapLoadListener()
    {
    }

    @Override
    public void NotifyProgress(int progress)
    {
    }

    @Override
    public void Finished() {
      AppContext.handler.post(new Runnable() {
        @Override
        public final void run() {
          PageRenderTask renderedTask = renderTask;
          if (renderedTask != null) {
            Bitmap renderedBitmap = renderedTask.bitmap;
            // Rotating the bitmaps gives the transition its two ends: the old slide as
            // previousBitmap and the new render as slideBitmap.
            previousBitmap = slideBitmap;
            slideBitmap = renderedBitmap;
            if (slideBitmap != null) {
              canvas = new Canvas(slideBitmap);
            }
            if (renderedTask == pendingRender) {
              pendingRender = null;
            }
          }
          // Starts whatever currentAnimation is at delivery time, then plays its sound if one was
          // attached.
          currentAnimation.start(previousBitmap, slideBitmap);
          MediaPlayer player = currentAnimation.getSound();
          if (player != null) {
            player.start();
          }
          if (castController != null) {
            // The page index is read before renderTask is cleared on the next line.
            castController.onPageRendered(renderTask.pageIndex);
          }
          renderTask = null;
        }
      });
    }

    @Override
    public void Error(Throwable error)
    {
      AppContext.handler.post(new Runnable() {
        @Override
        public final void run() {
          // An error clears pendingRender only if this task is still the tracked one.
          if ((renderTask != null) && (renderTask == pendingRender)) {
            pendingRender = null;
          }
          renderTask = null;
        }
      });
    }

    @Override
    public void Canceled() {
      renderTask = null;
    }
  }

  /**
   * Host callbacks: navigation, auto-play state, slide lock, pause and restart requests from this
   * view.
   */
  public interface NavigationListener {

    void onSlideChanged(int index);

    void onAutoPlayChanged(boolean autoPlay);

    boolean isAnimating();

    void goNext();

    void setSlideLocked(boolean locked);

    void goToSlide(int slideIdx);

    void goPrevious();

    void setPaused(boolean paused);

    void restartAnimation();
  }

  /**
   * Draws the front view during shape animation. Each frame clears slideBitmap to white, draws the
   * current slide into it at the view scale, adds any hyperlink highlight, runs the queued action
   * once, then copies the bitmap onto the view canvas.
   */
  final class SlideRenderer
    implements SlideImageView.DrawCallback
  {
    long frameTime = 0L;

    Paint bitmapPaint;
    Runnable pendingAction;
    AndroidGraphics animationEngine;
    double progress = 0.0D;
    int frameRate = 5;
    Paint slidePaint;

    SlideRenderer(DocumentSource documentSource)
    {
      this.animationEngine = new AndroidGraphics(documentSource, new TextStyleUtil());
      // Flag 3 combines ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG for smooth shapes and scaled
      // bitmaps.
      this.slidePaint = new Paint(3);
      this.slidePaint.setColor(-1);
      this.animationEngine.paint = this.slidePaint;
      this.bitmapPaint = new Paint(3);
      this.bitmapPaint.setColor(-1);
      if (SlideAnimator.this.slideBitmap != null) {
        SlideAnimator.this.canvas = new Canvas(SlideAnimator.this.slideBitmap);
      }
      AndroidGraphics.drawCounter.set(0);
    }

    @Override
    public final void draw(Canvas viewCanvas) {
      // Holds the presentation's monitor for the whole frame, serializing drawing with any other
      // code that synchronizes on the same object.
      synchronized (SlideAnimator.this.presentation) {
        // The text style is supplied only while the timing controller is active and removed
        // otherwise.
        if ((SlideAnimator.this.timingController != null) && (SlideAnimator.this.timingController.isActive())) {
          if (this.animationEngine.animationStyle == null) {
            this.animationEngine.animationStyle = new TextStyleUtil();
          }
        }
        else {
          this.animationEngine.animationStyle = null;
        }
        // The engine gets a one-based slide number, so index 0 draws as slide 1.
        this.animationEngine.slideNumber = (SlideAnimator.this.slideIndex + 1);
        viewCanvas.save();

        if ((!SlideAnimator.this.needsBitmapRefresh) && (SlideAnimator.this.slideBitmap != null)) {
          if (SlideAnimator.this.canvas == null) {
            SlideAnimator.this.canvas = new Canvas(SlideAnimator.this.slideBitmap);
          }
        } else {
          try {
            // RGB_565 has no alpha and uses two bytes per pixel. needsBitmapRefresh is reset only
            // in onLayout, so this allocation repeats on every frame while it stays true.
            SlideAnimator.this.slideBitmap = Bitmap.createBitmap(SlideAnimator.this.viewBounds.width(), SlideAnimator.this.viewBounds.height(), Bitmap.Config.RGB_565);
            SlideAnimator.this.canvas = new Canvas(SlideAnimator.this.slideBitmap);
          } catch (OutOfMemoryError outOfMemory) {
            // When memory runs out, the frame is skipped and slideBitmap is dropped, so the next
            // draw tries to allocate again.
            SlideAnimator.this.slideBitmap = null;
            Log.e("SlideAnimator", "not enough memory for bitmap");
            return;
          }
        }
        this.slidePaint.setColor(-1);
        // The whole bitmap is filled white in view pixels before scaling, so areas outside the
        // slide stay white.
        SlideAnimator.this.canvas.drawRect(0.0F, 0.0F, SlideAnimator.this.slideBitmap.getWidth(), SlideAnimator.this.slideBitmap.getHeight(), this.slidePaint);
        this.animationEngine.canvas = SlideAnimator.this.canvas;

        SlideAnimator.this.canvas.save();
        this.animationEngine.scale = SlideAnimator.this.scale;
        // After scaling, drawing is in slide units; the second fill covers exactly the page area.
        SlideAnimator.this.canvas.scale(SlideAnimator.this.scale, SlideAnimator.this.scale);
        SlideAnimator.this.canvas.drawRect(0.0F, 0.0F, SlideAnimator.this.slideBounds.width(), SlideAnimator.this.slideBounds.height(), this.slidePaint);

        SlideAnimator.this.presentation.getSlide(SlideAnimator.this.slideIndex).a(this.animationEngine, true);

        if (SlideAnimator.this.pressedHyperlink != null) {
          // The highlight is drawn after the slide, in slide units, so it sits on top of the
          // pressed shape.
          SlideAnimator.this.pressedHyperlink.highlight.draw(SlideAnimator.this.canvas);
        }
        SlideAnimator.this.canvas.restore();
        // The queued action runs after the slide is drawn and before the blit, and only once.
        if (this.pendingAction != null) {
          this.pendingAction.run();
          this.pendingAction = null;
        }
        viewCanvas.drawBitmap(SlideAnimator.this.slideBitmap, 0.0F, 0.0F, this.bitmapPaint);
      }
    }

    @Override
    public final boolean isDrawEnabled() {
      return true;
    }
  }

  /**
   * Converts between slide units and parent coordinates using scale and the offset of viewBounds.
   * Example: with scale 0.5 and left 40, slide x 200 maps to 140 and 140 maps back to 200.
   */
  final class CoordinateMapper
    implements CoordinatesCalculator
  {
    CoordinatesCalculator.Listener listener;

    CoordinateMapper()
    {
    }

    @Override
    public final float getScale()
    {
      return SlideAnimator.this.scale;
    }

    @Override
    public final float toScreenX(float x) {
      return x * SlideAnimator.this.scale + SlideAnimator.this.viewBounds.left;
    }

    @Override
    public final float toScreenY(float y) {
      return y * SlideAnimator.this.scale + SlideAnimator.this.viewBounds.top;
    }

    @Override
    public final float toSlideX(float x) {
      return (x - SlideAnimator.this.viewBounds.left) / SlideAnimator.this.scale;
    }

    @Override
    public final float toSlideY(float y) {
      return (y - SlideAnimator.this.viewBounds.top) / SlideAnimator.this.scale;
    }

    @Override
    public final void setListener(CoordinatesCalculator.Listener coordinatesListener) {
      this.listener = coordinatesListener;
    }
  }
}
