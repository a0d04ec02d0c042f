package com.dalnevia.office.ui;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.awt.AndroidGraphics;
import com.dalnevia.office.powerpoint.CentralTextView;
import com.dalnevia.office.powerpoint.HandleDrawable;
import com.dalnevia.office.powerpoint.PowerPointContext;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.model.ShapePainter;

/**
 * The frame of a selected shape over the slide: it draws the shape at the frame's place and size,
 * its handles, a turning handle above it and the control points of its geometry, and lets the
 * user move it (drag inside), resize it (drag a handle), turn it (drag the turning handle) and move
 * its control points. The shape's view (its text) sits in the frame. Coordinates are the slide
 * view's (the frame lies over it); the frame turns about its centre with the shape.
 */
public abstract class ShapeFrameView extends FrameView
{
    public static final int TOUCH_MODE_IDLE = 0;
    public static final int TOUCH_MODE_LEFT = 1;
    public static final int TOUCH_MODE_TOP = 2;
    public static final int TOUCH_MODE_RIGHT = 4;
    public static final int TOUCH_MODE_BOTTOM = 8;
    public static final int TOUCH_MODE_ROTATE = 256;
    public static final int TOUCH_MODE_MOVE = 512;
    public static final int TOUCH_MODE_CONTROL_POINT = 1024;

    /** What the frame's owner shows of the edit: an edge of a table being dragged, and the view to refresh. */
    public static final class ItemsContainer
    {
        public boolean resizing;
        public final ShapeFrameView editorView;

        ItemsContainer(ShapeFrameView editorView)
        {
            this.editorView = editorView;
        }
    }

    public View centralView;
    /** The shape's place (unturned), in the slide view's pixels. */
    protected final RectF currentRect = new RectF();
    /** The place being tried by a move or resize, applied when it is allowed. */
    protected final RectF pendingRect = new RectF();
    /** Where the frame and its handles are drawn. */
    protected final Rect frameBounds = new Rect();
    /** Where a tap starts editing the text. */
    protected final RectF textArea = new RectF();
    /** The page's bounds the shape must touch. */
    protected final RectF maxLimits = new RectF();
    protected final ItemsContainer itemsContainer = new ItemsContainer(this);
    protected int touchMode = TOUCH_MODE_IDLE;
    /** What the touch holds: the control point's index while one is dragged. */
    protected Object touchTarget;
    /** A move, resize or turn by touch is going on. */
    protected boolean isTransforming;
    protected boolean editingText;
    protected boolean changed;
    protected boolean touchEnabled = true;
    protected boolean textEditEnabled;
    protected int minSize;

    private HandleDrawable handles;
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int slop;
    private int rotateDistance;
    private float downRawX;
    private float downRawY;
    private final RectF downRect = new RectF();
    private MotionEvent downEvent;

    public ShapeFrameView(Context context)
    {
        super(context);
        setWillNotDraw(false);
    }

    /** The shape in the frame. */
    public abstract Shape getShape();

    /** Sets the frame up around a view of the shape; the sizes (pixels) may come later. */
    public void setup(Context context, View view, RectF initialSize, RectF limits)
    {
        if (centralView != null && centralView.getParent() == this)
            removeView(centralView);
        centralView = view;
        if (view != null && view.getParent() == null)
            addView(view);
        handles = new HandleDrawable(context);
        Rect padding = new Rect();
        handles.getPadding(padding);
        float density = context.getResources().getDisplayMetrics().density;
        slop = Math.max(padding.left * 2, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics()));
        rotateDistance = (int) (30 * density);
        minSize = Math.max(padding.left * 2, (int) (12 * density));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(0xFF2196F3);
        outlinePaint.setStrokeWidth(Math.max(1f, density));
        pointPaint.setColor(0xFFFFC107);
        touchMode = TOUCH_MODE_IDLE;
        changed = false;
        if (initialSize != null)
            setCurrentSize(initialSize);
        if (limits != null)
            setMaxLimits(limits);
    }

    public View getCentralView()
    {
        return centralView;
    }

    // --- size and place

    public RectF getCurrentSize()
    {
        return currentRect;
    }

    public void setCurrentSize(RectF size)
    {
        setCurrentSizeInternal(size);
    }

    /** Puts the frame at a place: its view, handles and turning centre follow. */
    public void setCurrentSizeInternal(RectF size)
    {
        if (size != currentRect)
            currentRect.set(size);
        textArea.set(currentRect);
        Rect padding = new Rect();
        if (handles != null)
            handles.getPadding(padding);
        frameBounds.set(Math.round(currentRect.left) - padding.left, Math.round(currentRect.top) - padding.top,
                Math.round(currentRect.right) + padding.right, Math.round(currentRect.bottom) + padding.bottom);
        if (handles != null)
            handles.setBounds(frameBounds);
        setPivotX(currentRect.centerX());
        setPivotY(currentRect.centerY());
        requestLayout();
        invalidate();
    }

    public void setMaxLimits(RectF limits)
    {
        maxLimits.set(limits);
    }

    /** Takes the tried place. */
    public void applyPendingRect()
    {
        setCurrentSizeInternal(new RectF(pendingRect));
    }

    /** Lays the shape's view out at the frame's place and draws again. */
    public void updateFrame()
    {
        layoutFrame();
        invalidate();
    }

    /** Reads the frame's place again (the subclass maps the shape first). */
    public void reload()
    {
        updateFrame();
    }

    /** The edit's views changed: drawn again. */
    public void refresh()
    {
        requestLayout();
        invalidate();
    }

    /** The view shows the zoom (pixels to the point) the page has now. */
    public void applyZoom(float zoom, boolean animate)
    {
        setScale(zoom, false);
    }

    /** The frame's view shows the scale. */
    public void setScale(float scale, boolean skipLayout)
    {
        reload();
    }

    @Override
    public void scrollBy(int x, int y)
    {
        // the frame stays over its shape: the page scrolled the other way
        currentRect.offset(x, y);
        maxLimits.offset(x, y);
        setCurrentSizeInternal(currentRect);
    }

    /** How far the frame reaches out of the page on each side (pixels), for the page to scroll to it. */
    public int getInvisibleLeft()
    {
        return Math.max(0, Math.round(maxLimits.left - currentRect.left));
    }

    public int getInvisibleTop()
    {
        return Math.max(0, Math.round(maxLimits.top - currentRect.top));
    }

    public int getInvisibleRight()
    {
        return Math.max(0, Math.round(currentRect.right - maxLimits.right));
    }

    public int getInvisibleBottom()
    {
        return Math.max(0, Math.round(currentRect.bottom - maxLimits.bottom));
    }

    // --- state

    public boolean isChanged()
    {
        return changed;
    }

    public void setHasChange(boolean value)
    {
        changed = value;
    }

    /** Whether the frame was moved, resized or turned since the last commit. */
    public boolean isTextChanged()
    {
        return changed;
    }

    public boolean isInEditMode()
    {
        return editingText;
    }

    public void exitEditMode()
    {
        editingText = false;
        invalidate();
    }

    /** The selected object is deleted: the frame stops showing. */
    public void deleteSelected()
    {
        setVisibility(INVISIBLE);
    }

    /** Starts dragging the shape out of the frame (to another place or the delete zone). */
    public void startDrag()
    {
        ClipData data = ClipData.newPlainText("shape", "");
        startDragAndDrop(data, new View.DragShadowBuilder(centralView != null ? centralView : this), this, 0);
    }

    // --- layout

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        if (centralView != null)
            centralView.measure(MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(currentRect.width())), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(currentRect.height())), MeasureSpec.EXACTLY));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        layoutFrame();
    }

    /** Puts the shape's view at the frame's place. */
    public void layoutFrame()
    {
        if (centralView == null)
            return;
        int width = Math.max(0, Math.round(currentRect.width()));
        int height = Math.max(0, Math.round(currentRect.height()));
        if (centralView.getMeasuredWidth() != width || centralView.getMeasuredHeight() != height)
            centralView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        int left = Math.round(currentRect.left);
        int top = Math.round(currentRect.top);
        centralView.layout(left, top, left + width, top + height);
    }

    // --- drawing

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        drawBackground(canvas);
        super.dispatchDraw(canvas);
        drawSelection(canvas);
        drawFrame(canvas);
        drawOverlay(canvas);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        return super.drawChild(canvas, child, drawingTime);
    }

    /** Under the shape's view: the shape itself. */
    protected void drawBackground(Canvas canvas)
    {
        drawShapeContent(canvas);
    }

    /** Over the shape's view: nothing by default. */
    protected void drawSelection(Canvas canvas)
    {
    }

    /** The frame, its handles, the turning handle and the control points. */
    public void drawFrame(Canvas canvas)
    {
        if (handles == null || itemsContainer.resizing)
            return;
        handles.draw(canvas);
        float cx = currentRect.centerX();
        canvas.drawLine(cx, currentRect.top, cx, currentRect.top - rotateDistance, outlinePaint);
        canvas.drawCircle(cx, currentRect.top - rotateDistance, slop / 3f, pointPaint);
        for (ControlPoint point : controlPoints)
            canvas.drawCircle(currentRect.left + point.xFraction * currentRect.width(),
                    currentRect.top + point.yFraction * currentRect.height(), slop / 3f, pointPaint);
    }

    /** Over everything: nothing by default. */
    protected void drawOverlay(Canvas canvas)
    {
    }

    /** The shape drawn at the frame's place and size (its text left to the text view over it). */
    protected void drawShapeContent(Canvas canvas)
    {
        Shape shape = getShape();
        if (shape == null)
            return;
        RectF bounds = shape.getAnchor();
        if (bounds.width() <= 0 || bounds.height() <= 0 || currentRect.width() <= 0 || currentRect.height() <= 0)
            return;
        int save = canvas.save();
        try
        {
            canvas.translate(currentRect.left, currentRect.top);
            canvas.scale(currentRect.width() / bounds.width(), currentRect.height() / bounds.height());
            canvas.translate(-bounds.left, -bounds.top);
            // the frame turns with the shape: the shape is drawn unturned in it
            canvas.rotate(-shape.rotationDegrees(), bounds.centerX(), bounds.centerY());
            AndroidGraphics graphics = new AndroidGraphics(PowerPointContext.get());
            graphics.canvas = canvas;
            if (shape instanceof TextShape && centralView instanceof CentralTextView)
                ShapePainter.a(shape, graphics);
            else
                shape.a(graphics, false);
        }
        catch (RuntimeException e)
        {
            // a shape the editor cannot draw still shows its frame
        }
        finally
        {
            canvas.restoreToCount(save);
        }
    }

    /** A thin line around the shape. */
    protected void drawShapeOutline(Canvas canvas)
    {
        canvas.drawRect(currentRect, outlinePaint);
    }

    // --- touch

    /** The handle, control point or part of the frame at a point; TOUCH_MODE_IDLE outside. */
    public int hitTestHandle(float x, float y)
    {
        for (int i = 0; i < controlPoints.size(); i++)
        {
            ControlPoint point = controlPoints.get(i);
            float px = currentRect.left + point.xFraction * currentRect.width();
            float py = currentRect.top + point.yFraction * currentRect.height();
            if (Math.abs(px - x) <= slop && Math.abs(py - y) <= slop)
            {
                touchTarget = Integer.valueOf(i);
                return TOUCH_MODE_CONTROL_POINT;
            }
        }
        if (Math.abs(x - currentRect.centerX()) <= slop && Math.abs(y - (currentRect.top - rotateDistance)) <= slop)
            return TOUCH_MODE_ROTATE;
        RectF outer = new RectF(currentRect);
        outer.inset(-slop, -slop);
        if (!outer.contains(x, y))
            return TOUCH_MODE_IDLE;
        int mode = 0;
        if (Math.abs(x - currentRect.left) <= slop)
            mode |= TOUCH_MODE_LEFT;
        else if (Math.abs(x - currentRect.right) <= slop)
            mode |= TOUCH_MODE_RIGHT;
        if (Math.abs(y - currentRect.top) <= slop)
            mode |= TOUCH_MODE_TOP;
        else if (Math.abs(y - currentRect.bottom) <= slop)
            mode |= TOUCH_MODE_BOTTOM;
        // only the corners and the middles of the sides are handles
        boolean corner = (mode & (TOUCH_MODE_LEFT | TOUCH_MODE_RIGHT)) != 0 && (mode & (TOUCH_MODE_TOP | TOUCH_MODE_BOTTOM)) != 0;
        boolean side = (mode == TOUCH_MODE_LEFT || mode == TOUCH_MODE_RIGHT) ? Math.abs(y - currentRect.centerY()) <= slop
                : (mode == TOUCH_MODE_TOP || mode == TOUCH_MODE_BOTTOM) && Math.abs(x - currentRect.centerX()) <= slop;
        if (corner || side)
            return mode;
        return currentRect.contains(x, y) ? TOUCH_MODE_MOVE : TOUCH_MODE_IDLE;
    }

    /** Events reach the frame in its own (unturned) coordinates already. */
    public MotionEvent transformEvent(MotionEvent event)
    {
        return event;
    }

    /** Touches from more than two fingers or from a palm are let go. */
    public boolean shouldIgnoreTouch(MotionEvent event)
    {
        return event.getPointerCount() > 2 || event.getToolType(0) == MotionEvent.TOOL_TYPE_UNKNOWN;
    }

    /** Takes a touch that goes down on the frame; the rest of it goes to onTouchEvent. */
    public boolean consumesTouch(MotionEvent event)
    {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
            return isTransforming && handleTransform(event);
        int mode = hitTestHandle(event.getX(), event.getY());
        if (mode == TOUCH_MODE_IDLE)
            return false;
        touchMode = mode;
        onTouchDown(event);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (isTransforming)
            return handleTransform(event);
        return consumesTouch(event);
    }

    private boolean handleTransform(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_MOVE:
                onGestureMove(event, downEvent);
                return true;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                return true;
            case MotionEvent.ACTION_CANCEL:
                onTouchCancel(event);
                return true;
            default:
                return true;
        }
    }

    /** A touch went down on the frame. */
    public void onTouchDown(MotionEvent event)
    {
        isTransforming = true;
        downRawX = event.getRawX();
        downRawY = event.getRawY();
        downRect.set(currentRect);
        if (downEvent != null)
            downEvent.recycle();
        downEvent = MotionEvent.obtain(event);
    }

    /** The touch moved: the frame follows it as its mode says. */
    public void onGestureMove(MotionEvent event, MotionEvent down)
    {
        switch (touchMode)
        {
            case TOUCH_MODE_IDLE:
                return;
            case TOUCH_MODE_MOVE:
            {
                pendingRect.set(downRect);
                pendingRect.offset(event.getRawX() - downRawX, event.getRawY() - downRawY);
                RectF limits = new RectF(maxLimits);
                if (limits.isEmpty() || RectF.intersects(limits, pendingRect))
                    apply();
                return;
            }
            case TOUCH_MODE_ROTATE:
            {
                float angle = (float) Math.toDegrees(Math.atan2(event.getY() - currentRect.centerY(), event.getX() - currentRect.centerX())) + 90f;
                float rotation = (getRotation() + angle) % 360f;
                if (rotation < 0)
                    rotation += 360f;
                setRotation(Math.round(rotation));
                changed = true;
                invalidate();
                return;
            }
            case TOUCH_MODE_CONTROL_POINT:
            {
                if (touchTarget instanceof Integer && currentRect.width() > 0 && currentRect.height() > 0)
                {
                    setPointPosition((Integer) touchTarget, (event.getX() - currentRect.left) / currentRect.width(),
                            (event.getY() - currentRect.top) / currentRect.height());
                    invalidate();
                }
                return;
            }
            default:
            {
                pendingRect.set(currentRect);
                if ((touchMode & TOUCH_MODE_LEFT) != 0)
                    pendingRect.left = Math.min(event.getX(), pendingRect.right - minSize);
                if ((touchMode & TOUCH_MODE_RIGHT) != 0)
                    pendingRect.right = Math.max(event.getX(), pendingRect.left + minSize);
                if ((touchMode & TOUCH_MODE_TOP) != 0)
                    pendingRect.top = Math.min(event.getY(), pendingRect.bottom - minSize);
                if ((touchMode & TOUCH_MODE_BOTTOM) != 0)
                    pendingRect.bottom = Math.max(event.getY(), pendingRect.top + minSize);
                apply();
            }
        }
    }

    private void apply()
    {
        applyPendingRect();
        updateFrame();
        changed = true;
    }

    /** The touch ended. */
    public void onTouchUp(MotionEvent event)
    {
        if (touchMode == TOUCH_MODE_CONTROL_POINT)
            commitPoint(false);
        endTouch();
    }

    protected void onTouchCancel(MotionEvent event)
    {
        endTouch();
    }

    private void endTouch()
    {
        isTransforming = false;
        touchMode = TOUCH_MODE_IDLE;
        touchTarget = null;
        if (downEvent != null)
        {
            downEvent.recycle();
            downEvent = null;
        }
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }
}
