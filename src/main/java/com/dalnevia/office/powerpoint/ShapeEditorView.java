/*
 * Wraps one slide shape, or a group of shapes, in an on-screen editing frame that handles touch,
 * mouse, drag-and-drop and keyboard input, and writes each finished edit back to the document as
 * an undoable command. The caller first binds the view to a shape, a coordinate mapper and the
 * slide view; bind reads the shape's bounds into screen coordinates, and commitShapeRect later
 * maps the frame back to slide coordinates to build the command. Touches go through onTouchEvent
 * to dispatchFrameEvent, which chooses between the gesture detector, the frame's handles, the
 * central child view and the slide view. The inner ModeController switches between shape mode and
 * text-editing mode, and child editors in childEditors hold the extra shapes of a multiple
 * selection.
 */
package com.dalnevia.office.powerpoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalnevia.android.ui.ViewUtils;
import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.powerpoint.commands.DeleteShapesCommand;
import com.dalnevia.office.powerpoint.commands.PowerPointUndoCommand;
import com.dalnevia.office.powerpoint.commands.UpdateShapePathCommand;
import com.dalnevia.office.powerpoint.commands.UpdateShapeRectCommand;
import com.dalnevia.office.ui.FrameView.ControlPoint;
import com.dalnevia.office.ui.InputDeviceUtils;
import com.dalnevia.office.ui.ShapeFrameView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.AutoShape;
import org.apache.poi.hslf.model.Shape;

public class ShapeEditorView extends ShapeFrameView
{
    // modes of the mode controller
    private static final int MODE_EDITING = 0;
    private static final int MODE_SHAPE = 1;

    // requests passed to the mode controller
    private static final int REQUEST_NONE = -1;
    private static final int REQUEST_EDIT = 2;
    private static final int REQUEST_EXIT = 3;
    private static final int REQUEST_TAP_INSIDE = 4;

    /**
     * Created again on each bind, with GestureHandler as its listener.
     */
    private GestureDetector gestureDetector;

    /**
     * Converts between screen and slide coordinates in both directions, for single points and for
     * rects.
     */
    protected SlideViewV2.ScrollZoomMapper coordinateMapper;

    private Shape shape;

    /**
     * Start of a drag in slide coordinates, set by handleLongPress and cleared when a drop is
     * applied or the drag ends.
     */
    private Point dragStartPoint;
    /**
     * True from a drag-starting long press until touch up or cancel; while true, onGestureMove
     * does not move the frame.
     */
    private boolean dragging;

    /**
     * Frame drawn instead of the normal frame while text is edited; its bounds follow frameBounds.
     */
    private NinePatchDrawable frameDrawable = null;

    /**
     * Screen distance between the stroke bounds and the rect from getAnchor(). null until
     * refreshShapeBounds runs.
     */
    private Float lineWidth = null;

    /**
     * The view rotation saved when text editing starts, because editing sets the rotation to 0.
     * commitShapeRect uses it while editing, and applyInputMode puts it back on exit.
     */
    private float savedRotation = 0;

    /**
     * Gives the page size for getPageLimits and the document that executes the undo commands.
     */
    private SlideViewV2.PageLoader pageInfo;

    private ModeListener modeListener;

    private GestureDetector.SimpleOnGestureListener userGestureListener = null;

    /**
     * Set once the central view accepts an event while text is edited, so the rest of that gesture
     * goes to it first; cleared on ACTION_UP or ACTION_CANCEL.
     */
    private boolean pendingPointerEvent = false;

    private ModeController modeController = new ModeController();

    protected Context context;

    protected SlideViewV2 slideView;

    /**
     * Hit tester used by onSingleTap; bind sets it to the slide view's current slide.
     */
    protected ShapeHitTester shapeFinder = new ShapeHitTester();
    /**
     * The three rects are allocated in bind and reused by getPageLimits and refreshShapeBounds, so
     * those methods must not run before bind.
     */
    private RectF pageBounds;
    private RectF shapeBounds;
    private RectF pageLimitsRect;

    /**
     * Path points as they were before the last recorded point edit; commitPoint passes the old
     * point to the undo command, then reads the list again.
     */
    private List<PointF> originalPoints;

    /**
     * Index of the control point last moved by setPointPosition, or -1 when none, in which case
     * commitPoint does nothing.
     */
    private int selectedPointIndex;
    
    /**
     * multipleSelection turns on group behaviour such as measuring, laying out and framing the
     * children, and tap toggling; multipleShapesSelected is true only while childEditors is
     * non-empty and turns off this view's own background, selection and overlay drawing.
     */
    boolean multipleSelection;
    boolean multipleShapesSelected = false;
    /**
     * Editors for the extra selected shapes; their central views are added as children of this
     * view.
     */
    private List<ShapeEditorView> childEditors = new ArrayList<ShapeEditorView>();

    public ShapeEditorView(Context context)
    {
        super(context);
    }

    /**
     * Must run before the other methods, since it allocates the working rects, the gesture
     * detector and the frame drawable. It can be called again to move this editor onto another
     * shape, as onSingleTap does when it promotes a child editor.
     */
    public final void bind(Context context, View centralView, Shape shape, SlideViewV2.ScrollZoomMapper coordinateMapper,
            SlideViewV2.PageLoader pageInfo, SlideViewV2 slideView)
    {
        super.setup(context,centralView,null,null);
        // Software layer for this view.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        this.shape = shape;
        lineWidth = null;
        this.context = context;
        this.pageInfo = pageInfo;
        this.coordinateMapper = coordinateMapper;
        this.pageBounds = new RectF();
        this.pageLimitsRect = new RectF();
        this.shapeBounds = new RectF();
        pendingPointerEvent = false;
        frameDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.frame_non_edit);

        userGestureListener = slideView.getOnSimpleGestureListener();
        gestureDetector = new GestureDetector(context, new GestureHandler());
        this.slideView = slideView;

        // Leaves text editing if the previous binding was editing, so a new binding always starts
        // in shape mode.
        modeController.transition(REQUEST_EXIT);
        selectedPointIndex = -1;
        originalPoints = null;
        shapeFinder.slide = slideView.getSlide();

        // Reads the shape's bounds into the frame; this relies on every field set above.
        refreshShapeBounds();
    }

    @Override
    public final boolean isTextChanged()
    {
        // Also counts edits still pending in the text formatter, which commitShapeRect commits
        // before it checks this.
        return (super.isTextChanged() || ((centralView instanceof CentralTextView)
            && ((CentralTextView)centralView).getTextFormatter().hasPendingEdits()));
    }

    /**
     * Only valid when the central view is a CentralTextView; otherwise the cast throws
     * ClassCastException.
     */
    public RectF getCurrentPosition() {
        return ((CentralTextView)centralView).getCurrentPosition();
    }
    /**
     * Rebuilds the frame's control points from the auto shape's path, for a single selection only.
     * On the first call for a binding it also records the current points in originalPoints as the
     * baseline for undo.
     */
    private void syncPathPoints()
    {
        if (!(shape instanceof AutoShape) || multipleSelection) {
            return;
        }

        AutoShape autoshape = (AutoShape) shape;
        if (org.apache.poi.hslf.model.ecma376.PresetGeometryInfo.c(autoshape.getShapeType()).a() <= 0) {
            return;
        }

        controlPoints.clear();
        List<PointF> pts = autoshape.a();
        if (originalPoints == null) {
            originalPoints = pts;
        }
        RectF r = autoshape.getAnchor();

        // Points are stored as fractions of the getAnchor() size. For example, (50, 20) in a 200 by 80
        // rect gives (0.25, 0.25).
        for (PointF p : pts) {
            controlPoints.add(new ControlPoint(p.x / r.width(), p.y / r.height()));
        }
        onControlPointsChanged();
    }

    /**
     * Only moves the control point in the frame; nothing reaches the shape until commitPoint. An
     * index outside controlPoints throws from List.get.
     */
    @Override
    public final void setPointPosition(int pointIndex, float xFraction, float yFraction)
    {
        selectedPointIndex = pointIndex;

        ControlPoint ctrl = controlPoints.get(pointIndex);
        ctrl.xFraction = xFraction;
        ctrl.yFraction = yFraction;
    }


    @Override
    public final void commitPoint(boolean skipCommand)
    {
        if (multipleSelection || (selectedPointIndex == -1)) {
            return;
        }
        if (shape instanceof AutoShape) {
            AutoShape autoshape = (AutoShape) shape;
            RectF r = autoshape.getAnchor();
            ControlPoint ctrl = controlPoints.get(selectedPointIndex);
            float x = ctrl.xFraction * r.width();
            float y = ctrl.yFraction * r.height();

            //change the value in the shape and then read back the value the shape stored
            autoshape.a(selectedPointIndex, new PointF(x, y));
            PointF roundTrip = autoshape.c(selectedPointIndex);
            // Snaps the control point to the value the shape actually stored, so the handle
            // matches the drawn path.
            setPointPosition(selectedPointIndex, roundTrip.x / r.width(), roundTrip.y / r.height());

            autoshape.c(true);
            refreshEditText();
            if (!skipCommand) {
                UpdateShapePathCommand cmd = new UpdateShapePathCommand();
                // The undo command gets the point from before the edit, which comes from
                // originalPoints.
                cmd.init(autoshape, selectedPointIndex, originalPoints.get(selectedPointIndex));
                executeCommand(cmd);
                // Reads the baseline again so the next command records this edit's result as its
                // old value.
                originalPoints = autoshape.a();
            }
        }
    }

    /**
     * Needs a SlideEditAutoShape central view; it lays out and redraws the edit text so it reflows
     * after the path changes.
     */
    public final void refreshEditText()
    {
        SlideEditAutoShape view = (SlideEditAutoShape) centralView;
        View ev = view.getEditText();
        ev.requestLayout();
        ev.invalidate();
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        boolean more = false;
        if (!multipleShapesSelected || childEditors.isEmpty()) {
            more |= super.drawChild(canvas, child, drawingTime);
        }
        else {
            for (ShapeEditorView childEditor : childEditors) {
                if (child == childEditor.centralView) {
                    more |= childEditor.drawChild(canvas, child, drawingTime);
                }
                else if(child == centralView) {
                    more |= super.drawChild(canvas, child, drawingTime);
                }
            }
        }
        return more;
    }

    @Override
    public void drawFrame(Canvas canvas)
    {
        if (isEditingText()) {
            frameDrawable.draw(canvas);
        }
        else {
            if (multipleSelection) {
                for (ShapeEditorView childEditor : childEditors) {
                    childEditor.drawFrame(canvas);
                }
            }
            super.drawFrame(canvas);
        }
    }

    @Override
    final protected void drawBackground(Canvas canvas)
    {
        if(!multipleShapesSelected) {
            super.drawBackground(canvas);
        }
    }

    @Override
    final protected void drawSelection(Canvas canvas)
    {
        if(!multipleShapesSelected) {
            super.drawSelection(canvas);
        }
    }

    @Override
    final protected void drawOverlay(Canvas canvas)
    {
        if(!multipleShapesSelected) {
            super.drawOverlay(canvas);
        }
    }

    /**
     * Rescales the child editors first, then reloads this view's bounds from the shape at the new
     * mapping, then scales the text. With skipLayout set, the caller takes care of the text view's
     * layout.
     */
    public final void setScale(float scale, boolean skipLayout)
    {
        if (multipleShapesSelected) {
            for (ShapeEditorView childEditor : childEditors) {
                childEditor.setScale(scale, skipLayout);
            }
        }

        reload();

        if (centralView instanceof CentralTextView) {

            CentralTextView textView = (CentralTextView) getCentralView();
            textView.setScale(scale);
            if (!skipLayout) {
                textView.requestLayout();
            }
        }
    }

    @Override
    public void setCurrentSizeInternal(RectF value) {
        super.setCurrentSizeInternal(value);
        frameDrawable.setBounds(frameBounds);
    }

    @Override
    public void scrollBy(int x, int y)
    {
        super.scrollBy(x, y);
        if (multipleShapesSelected) {
            for (ShapeEditorView childEditor : childEditors) {
                childEditor.scrollBy(x, y);
            }
        }
        else {
            frameDrawable.setBounds(frameBounds);
        }
    }


    /**
     * Any tap handled here asks for text editing; ModeController ignores the request unless the
     * central view is a CentralTextView.
     */
    public boolean handleTap(MotionEvent event)
    {
        enterEditMode();
        return true;
    }

    public final void enterEditMode() {
        modeController.transition(REQUEST_EDIT);
    }

    @Override
    public void exitEditMode() {
        modeController.transition(REQUEST_EXIT);
    }

    public void setModeListener(ModeListener modeListener) {
        this.modeListener = modeListener;
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        int action = event.getAction();
        switch (action) {

            case  DragEvent.ACTION_DRAG_STARTED:
                return slideView.touchListener.onDragStarted();

            case  DragEvent.ACTION_DRAG_LOCATION: {
                SlideViewV2.TouchEventListener listener = slideView.touchListener;
                return true;
            }

            case  DragEvent.ACTION_DROP: {
                int[] location = new int[2];
                getLocationOnScreen(location);

                // Both the drop point and dragStartPoint come from screen coordinates (view
                // location plus local offset, and raw event coordinates), mapped to slide
                // coordinates.
                int x = location[0] + (int) event.getX();
                int y = location[1] + (int) event.getY();
                boolean consumed = false;
                // a single shape dragged from this view is moved to the drop point
                if ((shape != null) && (getSelectedShapes().size() == 1) && (dragStartPoint != null)
                        && (event.getLocalState() != null)) {
                    RectF r = ShapeGeometry.RectConverter.toRectF(shape.getAnchorInMasterUnits());
                    float newX = coordinateMapper.toSlideX(x);
                    float newY = coordinateMapper.toSlideY(y);
                    // For example, a start of (100, 40) and a drop mapped to (130, 25) move the
                    // anchor by (30, -15).
                    float deltaX = newX - dragStartPoint.x;
                    float deltaY = newY - dragStartPoint.y;
                    r.offset(deltaX, deltaY);

                    UpdateShapeRectCommand cmd = new UpdateShapeRectCommand();
                    // The value from L() is shifted left 16 bits, the same form commitShapeRect
                    // uses for its rotation argument.
                    cmd.init(shape, r,shape.L() << 16);
                    executeCommand(cmd);
                    dragStartPoint = null;
                    consumed = true;
                }
                return (consumed || slideView.touchListener.onDrop(event,-1));
            }

            case DragEvent.ACTION_DRAG_ENDED:
                // Clear drag start point
                dragStartPoint = null;
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                slideView.updateDragState(event,false);
                return slideView.touchListener.onDragEntered(event,this);

            case DragEvent.ACTION_DRAG_EXITED:
                slideView.updateDragState(event,true);
                return slideView.touchListener.onDragExited(event,this);

            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        MouseHelper helper = slideView.getMouseHelper();
        return ((helper != null) && helper.handleGenericMotion(event));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        //dispatch touch events using the mouse helper
        MouseHelper mouseHelper = slideView.getMouseHelper();
        if ((mouseHelper != null) && (mouseHelper instanceof SelectionMouseHelper)) {
            SelectionMouseHelper selectionHelper = (SelectionMouseHelper) mouseHelper;
            // A touch the selection helper handles clears touchTarget, so no frame handle stays
            // active.
            if (selectionHelper.handleTouch(event)) {
                touchTarget = null;
                return true;
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mouseHelper.onTouchDown(event, false);
            }
        }

        if(touchEnabled) {

            if (!slideView.isScrollerBusy() && shouldIgnoreTouch(event)) {
                return true;
            }

            // the slide view may take the touch; the central view still gets it
            if (slideView.handleScrollerTouch(event)) {
                touchTarget = null;
                isTransforming = false;
                // The central view still gets the event, so text selection follows scrolling.
                centralView.dispatchTouchEvent(event);
                return true;
            }

            boolean handled = dispatchFrameEvent(event);
            if (mouseHelper != null) {
                // The selection helper goes inactive at the end of each gesture it did not handle.
                if ((mouseHelper instanceof SelectionMouseHelper) && (event.getAction() == MotionEvent.ACTION_UP)) {
                    mouseHelper.setActive(false);
                }
            }
            return handled;
        }

        // touches are not handled here: pass them to the slide view
        return slideView != null && slideView.onTouchEvent(event);
    }

    @Override
    public final boolean shouldIgnoreTouch(MotionEvent event) {
        if (multipleShapesSelected) {
            return false;
        }
        return super.shouldIgnoreTouch(event);
    }

    /**
     * Gestures with more than two pointers are not handled. Otherwise events are tried in this
     * order: the central view's gesture in progress, the gesture detector, a frame transform in
     * progress, the frame's handles (not while editing), the central view (while editing, inside
     * currentRect), and finally the slide view. Every path after the pointer check returns true
     * unless the central view rejects the event.
     */
    private boolean dispatchFrameEvent(MotionEvent event)
    {
        if (event.getPointerCount() > 2) {
            return false;
        }

        if (pendingPointerEvent) {
            if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                // The flag is cleared before the final event is sent, so ACTION_UP and
                // ACTION_CANCEL still reach the central view.
                pendingPointerEvent = false;
            }
            MotionEvent transitionEvent = copyEventForChild(event);
            if (centralView.dispatchTouchEvent(transitionEvent)) {
                return true;
            }
        }

        //handle gesture events of our page (to manage edit and shape handles)
        if (gestureDetector.onTouchEvent(event)) {
            // A gesture the detector consumed ends any frame transform, so later moves are not
            // applied to the frame.
            isTransforming = false;
            return true;
        }

        if (isTransforming) {
            super.onTouchEvent(event);
            return true;
        }

        transformEvent(event);

        if (!isEditingText()) {
            // This calls the base class directly, so the override of consumesTouch in this class
            // is bypassed.
            if (super.consumesTouch(event)) {
                return true;
            }
        }

        if (isEditingText()) {
            if (currentRect.contains(event.getX(), event.getY())) {
                //forward this event to the child
                MotionEvent childEvent = copyEventForChild(event);
                if (centralView.dispatchTouchEvent(childEvent)) {
                    // Later events of this gesture go to the central view first, even if they
                    // leave currentRect.
                    pendingPointerEvent = true;
                    return true;
                }
            }
        }

        //all other cases
        //forward to the slideView
        slideView.forwardTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The slide view is told about a forwarded ACTION_DOWN separately, so it can start its
            // own gesture.
            slideView.onForwardedTouchDown(event);
        }
        return true;
    }


    @Override
    public void onGestureMove(MotionEvent e1, MotionEvent e2)
    {
        if (!dragging) {
            super.onGestureMove(e1, e2);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (multipleSelection) {
            for (ShapeEditorView childEditor : childEditors) {
                childEditor.measure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        if (multipleSelection) {
            for (ShapeEditorView childEditor : childEditors) {
                childEditor.layoutFrame();
            }
        }
    }

    /**
     * Converts the tap to slide coordinates and hit-tests it. In a group, the tap toggles the hit
     * shape in or out of the selection. With a single shape, the tap switches the editor to
     * another shape, opens a context highlight on a secondary mouse click, runs a placeholder
     * action, or commits the frame and then passes the tap to the mode controller.
     */
    public boolean onSingleTap(MotionEvent event)
    {
        float pageX = coordinateMapper.toSlideX(event.getX());
        float pageY = coordinateMapper.toSlideY(event.getY());

        // find the shape under the tapped point
        Shape next = shapeFinder.findShapeAt(pageX, pageY);
        if(multipleSelection) {
            // Taps on empty space, or while touchMode has any other value, leave the selection
            // unchanged.
            if (next != null && (touchMode == 512 || touchMode == 0)) {
                ShapeEditorView childView = null;
                if (next != shape) {
                    for (ShapeEditorView childEditor : childEditors) {
                        if (next == childEditor.shape) {
                            childView = childEditor;
                            break;
                        }
                    }
                }
                else {
                    childView = this;
                }
                if (childView != null) {
                    if (next == shape) {
                        // Removing the primary shape promotes the first child editor: this editor
                        // is bound again to that child's shape and central view, and the child's
                        // view is already in this view's hierarchy. A group with only the primary
                        // shape cannot remove it and consumes the tap.
                        if (!childEditors.isEmpty()) {
                            // The editor stops covering the shape, so the slide draws it again.
                            shape._visible = true;
                            removeView(centralView);
                            ShapeEditorView newShapeEditor = childEditors.remove(0);
                            bind(context, newShapeEditor.centralView, newShapeEditor.shape, coordinateMapper, pageInfo, slideView);
                        }
                        else {
                            return true;
                        }
                    }
                    else {
                        childView.shape._visible = true;
                        childEditors.remove(childView);
                        removeView(childView.centralView);
                        touchMode = 0;
                    }
                    slideView.invalidateShapes();
                }
                else {
                    // A shape that was not selected is added as a new child editor.
                    addShapeView(next);
                    touchMode = 0;
                }
                // Drawing as a group depends on childEditors being non-empty.
                setMultipleShapesSelected(!childEditors.isEmpty());
                invalidate();
                if (modeListener != null) {
                    modeListener.onSelectionChanged();
                }
            }
        }
        else if (shape != next) {
            // another shape was tapped: switch the editor to it
            SlideViewV2 mSlideView = slideView;
            mSlideView.exitEditorAsync(true, true);
            mSlideView.openEditor(next, true);
        }
        else if ((shape == next) && InputDeviceUtils.isMouseEvent(event) && (event.getButtonState() == MotionEvent.BUTTON_SECONDARY)) {
            slideView.highlight = slideView.createHighlight(event,shape);
            slideView.scrollToShape(shape);

        }
        else if (shape._placeholderType == 26) {
            slideView.viewer.onActionPlaceholderTapped();
        } else {
            //try to enter edit mode
            commitShapeRect();
            return handleModeTouch(event);
        }
        return true;
    }

    /**
     * Turns this editor into a group even if it held one shape before.
     */
    public final void addToSelection(Shape shape) {
        addShapeView(shape);
        setMultipleSelection(true);
        setMultipleShapesSelected(!childEditors.isEmpty());
        invalidate();
        if (modeListener != null) {
            modeListener.onSelectionChanged();
        }
    }

    /**
     * Does nothing when the factory returns no editor. The new child's shape is hidden on the
     * slide, so only the editor's copy is drawn, and the slide shapes are redrawn.
     */
    private void addShapeView(Shape shape)
    {
        ShapeEditorView newView = ShapeViewFactory.create(slideView, shape, pageInfo, new TextFormatter(pageInfo.document,slideView.viewer),
                false);
        if (newView != null) {
            addView(newView.centralView);
            newView.setMultipleSelection(true);
            newView.setMultipleShapesSelected(true);
            childEditors.add(newView);
            shape._visible = false;
            slideView.invalidateShapes();
        }
    }


    /**
     * Picks a request from the current mode and whether the tap falls inside the text area. For
     * example, a tap inside in shape mode asks for editing, and a tap outside in either mode asks
     * to exit; a non-text central view only reports that the edit changed. The result says whether
     * the tap was consumed.
     */
    protected final boolean handleModeTouch(final MotionEvent event)
    {
        if (!(centralView instanceof CentralTextView)) {
            modeListener.onEditChanged(false);
            return true;
        }
        ModeController controller = modeController;
        // The transformed event gives the tap in frame coordinates for the text-area test.
        MotionEvent frameEvent = transformEvent(event);
        float x = frameEvent.getX();
        float y = frameEvent.getY();
        int request = REQUEST_EXIT;
        if (centralView instanceof CentralTextView) {
            switch (controller.mode) {
                case MODE_EDITING:
                    if (controller.containsPoint(x, y)) {
                        request = REQUEST_TAP_INSIDE;
                    }
                    break;
                case MODE_SHAPE:
                    if (controller.containsPoint(x, y)) {
                        request = REQUEST_EDIT;
                    }
                    break;
                default:
                    request = REQUEST_NONE;
                    break;
            }
        }
        else {
            request = REQUEST_NONE;
        }
        ModeController.ModeResult result = controller.transition(request);
        // After switching into editing, the tap is also sent to the text view, so the caret lands
        // where the user tapped. It is posted so it runs after the focus and mode changes made in
        // transition.
        if (controller.isIdle()) {
            // pass the tap on to the text view once editing has started
            post(new Runnable() {
                @Override
                public void run() {
                    sendTapToChild(event);
                }
            });
        }
        // The listener hears about the exit only when the base class's touch mode is not idle.
        if (result.exitsEditing && modeListener != null && touchMode != TOUCH_MODE_IDLE) {
            modeListener.onEditChanged(false);
        }
        return result.consumed;
    }

    public void handleLongPress(MotionEvent e)
    {
        if (slideView.isScrollerBusy()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dragging = true;
            modeListener.onViewChanged(this);

            //enter the drag mode
            startDrag();
            // No start point is saved while text is edited, so such a drag ends in the slide
            // view's onDrop and does not move the shape.
            if (!isEditingText()) {
                //remember where the drag started, in slide coordinates
                int x = (int) coordinateMapper.toSlideX(e.getRawX());
                int y = (int) coordinateMapper.toSlideY(e.getRawY());
                dragStartPoint = new Point(x, y);
            }
        }
        else {
            if (isTransforming) {
                return;
            }
            userGestureListener.onLongPress(e);
        }
    }

    public boolean handleDoubleTap(MotionEvent e)
    {
        return dispatchFrameEvent(e);
    }

    /**
     * True only in MODE_EDITING.
     */
    public boolean isEditingText() {
        return modeController.isIdle();
    }


    @Override
    public final void onTouchDown(MotionEvent event) {
        slideView.clearHighlight();
        slideView.resumeTextCursor();
        super.onTouchDown(event);
    }

    /**
     * Creates a child gesture event to pass on
     */
    final MotionEvent copyEventForChild(MotionEvent event)
    {
        // A copy, so the caller's event keeps its coordinates. For example, (150, 90) with
        // currentRect at left 100 and top 60 becomes (50, 30).
        MotionEvent events = MotionEvent.obtain(event);
        //make it relative the edit mode child's bounding rect
        events.offsetLocation(-currentRect.left, -currentRect.top);
        return events;
    }

    /**
     * Sends a down and an up event to the central view
     */
    private void sendTapToChild(MotionEvent event)
    {
        // One copy is used for both actions; its coordinates are the same for the down and the up.
        MotionEvent childEvent = copyEventForChild(event);
        childEvent.setAction(MotionEvent.ACTION_DOWN);
        centralView.dispatchTouchEvent(childEvent);
        childEvent.setAction(MotionEvent.ACTION_UP);
        centralView.dispatchTouchEvent(childEvent);
    }

    /**
     * Writes the frame's current bounds and rotation back to the shape as one undoable command,
     * and only when something changed. If the text formatter was canceled, nothing is written.
     * Pending text edits are committed first, so isTextChanged also sees them.
     */
    public final void commitShapeRect()
    {
        if (centralView instanceof CentralTextView) {
            TextFormatter textFormatter = ((CentralTextView) centralView).getTextFormatter();
            if (textFormatter.canceled) {
                return;
            }
            textFormatter.commitPendingChanges();
        }

        if (isTextChanged()) {
            // The change flag is cleared before the command runs, so a second call makes no
            // duplicate command.
            setHasChange(false);
            RectF value = getCurrentSize();
            int rotation = (int) this.getRotation();
            String s = "getUpdateShapeSizeCommand: "+value.toString();
            RectF r = new RectF();

            RectF screenBounds = new RectF(value);
            // Removes the margin that refreshShapeBounds added. For example, a frame of (97, 97,
            // 203, 153) with a lineWidth of 3 becomes (100, 100, 200, 150) before mapping.
            screenBounds.inset(lineWidth,lineWidth);

            coordinateMapper.mapFromScreen(screenBounds,r);

            s = "updateTheShape: "+r.toString();
            Rect bounds = new Rect();
            r.round(bounds);
            Rect sbounds = new Rect();
            shape.getAnchor().round(sbounds);

            // Bounds are compared after rounding to whole units, so changes smaller than rounding
            // do not count as a move.
            boolean isMoved = !bounds.equals(sbounds);

            if(isEditingText()) {
                // While editing, the view rotation is forced to 0, so the saved value is the one
                // compared and written.
                rotation = (int) savedRotation;
            }

            boolean isRotated = rotation != shape.L();

            UpdateShapeRectCommand cmd = null;
            // A command is made only when the rounded bounds or the rotation differ from the
            // shape.
            if(isMoved || isRotated) {
                cmd = new UpdateShapeRectCommand();
                cmd.init(shape, r,rotation << 16);
            }
            if ((cmd != null)) {
                executeCommand(cmd);
            }
        }
    }

    /**
     * Runs the command through the document's undo system; an IOException is reported against the
     * activity instead of being thrown.
     */
    protected final void executeCommand(PowerPointUndoCommand cmd)
    {
        try {
            pageInfo.document.execute(cmd);
        }
        catch (IOException e) {
            ErrorReporter.report(ViewUtils.getActivity(context), e, null);
        }
    }

    @Override
    public final void deleteSelected()
    {
        super.deleteSelected();
        if (modeListener != null) {
            modeListener.onEditChanged(true);
        }

        DeleteShapesCommand cmd = new DeleteShapesCommand();
        cmd.init(getSelectedShapes());
        executeCommand(cmd);
    }

    private void nudgeShape(int dx, int dy)
    {
        //update clip if needed
        pendingRect.set(currentRect);
        pendingRect.offset(dx,dy);

        RectF r = new RectF(getPageLimits());
        r.inset(50, 50);
        if (r.intersect(pendingRect)) {
            applyPendingRect();
            updateFrame();
            setHasChange(true);
        }
    }

    private void resizeShape(int dx, int dy)
    {
        //update clip if needed
        pendingRect.set(currentRect);
        pendingRect.inset(dx, dy);

        if ((pendingRect.width() > minSize) && (pendingRect.height() > minSize)) {
            applyPendingRect();
            updateFrame();
            setHasChange(true);
        }
    }


    /**
     * CTRL + Arrow Key moves item
     * SHIFT + Arrow Key resizes item
     * DEL or FORWARD_DEL deletes the selected shapes, unless only META is held or text is being edited
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Ctrl takes precedence over Shift, and arrow keys with either modifier are always
        // consumed.
        if (event.isCtrlPressed()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    nudgeShape(0, -50);
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    nudgeShape(0, 50);
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    nudgeShape(-50, 0);
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    nudgeShape(50, 0);
                    return true;
            }
        }
        else if (event.isShiftPressed()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    resizeShape(0, -25);
                    return true;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    resizeShape(0, 25);
                    return true;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    resizeShape(25, 0);
                    return true;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    resizeShape(-25, 0);
                    return true;
            }
        }
        if (((keyCode == KeyEvent.KEYCODE_DEL) || (keyCode == KeyEvent.KEYCODE_FORWARD_DEL)) &&
                (event.isCtrlPressed() || event.isShiftPressed() || !event.isMetaPressed())) {
            if (!isEditingText()) {
                deleteSelected();
            }
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }


    /**
     * Returns the shared pageLimitsRect, which the next call overwrites; nudgeShape copies it
     * before changing it.
     */
    private RectF getPageLimits()
    {
        pageBounds.set(0, 0, pageInfo.getPageWidth(), pageInfo.getPageHeight());
        coordinateMapper.mapToScreen(pageBounds, pageLimitsRect);
        return pageLimitsRect;
    }

    /**
     * Pending frame edits are committed first, so reading the shape back does not undo them. While
     * editing, the value from L() is saved instead of applied, because editing keeps the rotation
     * at 0.
     */
    private void refreshShapeBounds()
    {
        commitShapeRect();

        if (isEditingText()) {
            savedRotation = shape.L();
        }
        else {
            setRotation(shape.L());
        }

        RectF bounds = getStrokeBounds(shape);

        coordinateMapper.mapToScreen(bounds, shapeBounds);

        setCurrentSize(shapeBounds);
        setMaxLimits(getPageLimits());

        RectF r = shape.getAnchor();
        RectF scaled = new RectF(r);


        coordinateMapper.mapToScreen(r,scaled);
        // The difference between the stroke bounds and the anchor at the top edge becomes
        // lineWidth; commitShapeRect insets by it to get back to the anchor.
        lineWidth = Math.abs(shapeBounds.top - scaled.top);

        if (centralView instanceof SlideEditAutoShape) {
            ((SlideEditAutoShape) centralView).setLineWidth(lineWidth);
        }
        if (centralView instanceof CentralLineView) {
            ((CentralLineView) centralView).setLineWidth(lineWidth);
        }

        // Control points are rebuilt last, after the shape's anchor has been used for the frame.
        syncPathPoints();
    }

    /**
     * Refreshes the child editors first, then the text, then reloads this view's bounds from the
     * shape.
     */
    public void refreshLayout() {
        if (multipleSelection) {
            for (ShapeEditorView childEditor : childEditors) {
                childEditor.refreshLayout();
            }
        }
        if (centralView instanceof CentralTextView) {
            CentralTextView centralTextView = (CentralTextView) centralView;
            centralTextView.refreshText();
        }
        reload();
    }

    @Override
    public final void reload()
    {
        // The frame is loaded from the shape before the base class reloads.
        refreshShapeBounds();
        super.reload();
    }

    /**
     * Grows the anchor by ae() on every side. For example, (10, 10, 110, 60) with ae() = 2 becomes
     * (8, 8, 112, 62).
     */
    protected static RectF getStrokeBounds(Shape sp)
    {
        RectF r = sp.getAnchor();
        // The copy keeps the inset from changing the rect getAnchor() returned.
        r = new RectF(r);
        float a = -sp.ae();
        r.inset(a, a);
        return r;
    }


    /**
     * Returns false from the gesture callbacks while a frame transform is in progress, so
     * dispatchFrameEvent goes on to the frame handling instead.
     */
    final class GestureHandler extends GestureDetector.SimpleOnGestureListener
    {
        //Consume the events that we need but forward the others

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent event)
        {
            // Fires only once no double tap follows, so single taps never also count as double
            // taps.
            return onSingleTap(event);
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent e)
        {
            if (isTransforming) {
                return false;
            }
            return userGestureListener.onSingleTapUp(e);
        }

        @Override
        public final void onLongPress(MotionEvent e)
        {
            handleLongPress(e);
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY){
            if (isTransforming) {
                return false;
            }
            return userGestureListener.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            if (isTransforming) {
                return false;
            }
            return userGestureListener.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public final void onShowPress(MotionEvent e)
        {
            if (isTransforming) {
                return;
            }
            userGestureListener.onShowPress(e);
        }

        @Override
        public final boolean onDown(MotionEvent e)
        {
            // Leaves ACTION_DOWN unconsumed, so dispatchFrameEvent still passes it to the frame
            // handles and the central view.
            return false;
        }

        @Override
        public final boolean onDoubleTap(MotionEvent e)
        {
            return handleDoubleTap(e);
        }

        @Override
        public final boolean onDoubleTapEvent(MotionEvent e)
        {
           return userGestureListener.onDoubleTapEvent(e);
        }
    }

    /**
     * Switches between shape mode and text-editing mode. It holds a single ModeResult that each
     * transition resets and fills, so callers must read the result before the next call.
     */
    final class ModeController
    {
        public int mode = MODE_SHAPE;
        private ModeResult result = new ModeResult();

        final class ModeResult
        {
            boolean consumed = false;
            boolean exitsEditing = false;
        }

        public final boolean isIdle() {
            return (mode == MODE_EDITING);
        }

        public final boolean containsPoint(float x, float y)
        {
            // textArea is in frame coordinates, so callers pass transformed events.
            return (textArea.contains(x,y));
        }

        private void applyInputMode(boolean isOnTextView)
        {
            ((CentralTextView)centralView).setReadOnly(true);
            setRotation(savedRotation);
            editingText = false;
            invalidate();

            InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(isOnTextView) {
                manager.hideSoftInputFromWindow(centralView.getWindowToken(), 0);
            } else {
                manager.restartInput(((CentralTextView)centralView).getView());
            }
        }

        final ModeResult transition(int next){

            result.consumed = false;
            result.exitsEditing = false;

            //no actions for not yet bound controls
            if (!(centralView instanceof CentralTextView)) {
                return result;
            }

            switch(mode) {
                case MODE_EDITING:
                    if (next == REQUEST_EXIT) {
                        result.consumed = true;
                        result.exitsEditing = true;
                        applyInputMode(true);
                        mode = MODE_SHAPE;
                    }
                    else {

                        // A tap inside the text while editing returns to shape mode without
                        // consuming the tap, and does not report an exit.
                        if (next == REQUEST_TAP_INSIDE) {
                            result.consumed = false;
                            applyInputMode(false);
                            mode = MODE_SHAPE;
                        }
                    }
                    break;

                case MODE_SHAPE:
                    if (next == REQUEST_EDIT) {
                        result.consumed = true;

                        ((CentralTextView)centralView).setReadOnly(false);

                        centralView.requestFocus();
                        // Rotation is saved and set to 0, so the text is edited unrotated;
                        // applyInputMode restores it.
                        savedRotation = ShapeEditorView.this.getRotation();
                        editingText = true;
                        ShapeEditorView.this.setRotation(0);
                        invalidate();

                        // modeListener must be set before editing starts, since it is called
                        // without a null check.
                        modeListener.onEditStarted();
                        //clear the ui
                        touchTarget = null;
                        invalidate();
                        mode = MODE_EDITING;
                    }
                    else {
                        // An exit from shape mode is consumed and reported even though the mode
                        // stays the same.
                        if (next == REQUEST_EXIT) {
                           result.consumed = true;
                           result.exitsEditing = true;
                        }
                    }
                    break;

                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Callbacks to the owner for mode exits, drag starts, content changes, selection changes and
     * the start of text editing.
     */
    public interface ModeListener
    {
        void onModeExit();
        void onViewChanged(View vew);
        void onEditChanged(boolean textChanged);
        void onSelectionChanged();
        void onEditStarted();
    }

    @Override
    public final boolean consumesTouch(MotionEvent event) {
        // dispatchFrameEvent calls super.consumesTouch directly, so this override never affects
        // that check.
        return true;
    }

    public Shape getShape() {
        return shape;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // with several shapes selected the touches stay with this view
        if (multipleShapesSelected) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public void onTouchUp(MotionEvent event)
    {
        super.onTouchUp(event);
        if (dragging) {
            dragging = false;
        }
        modeListener.onModeExit();

        if (changed) {
            commitShapeRect();
        }
    }

    @Override
    final protected void onTouchCancel(MotionEvent event)
    {
        if (dragging) {
            dragging = false;
        }
        super.onTouchCancel(event);
    }

    /**
     * A new list each call: the primary shape first, then each child editor's shape in selection
     * order.
     */
    public List<Shape> getSelectedShapes() {
        List<Shape> shapes = new ArrayList<Shape>();
        shapes.add(shape);
        for (ShapeEditorView childEditor : childEditors) {
            shapes.add(childEditor.shape);
        }
        return shapes;
    }

    public void setMultipleSelection(boolean multipleSelection) {
        this.multipleSelection = multipleSelection;
    }

    public void setMultipleShapesSelected(boolean multipleShapesSelected) {
        this.multipleShapesSelected = multipleShapesSelected;
    }
}
