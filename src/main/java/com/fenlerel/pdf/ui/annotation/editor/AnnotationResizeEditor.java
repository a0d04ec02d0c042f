/*
 * Adds drag handles that resize the edited annotation: eight handles at the corners and edge
 * midpoints, plus one keep-aspect handle at the lower-right corner, are created in the
 * constructor, shown or hidden as a group, and positioned around annotationRect in onLayout.
 * onTouch records which handle a gesture started on. onTouchEvent then uses that id on ACTION_DOWN
 * to snapshot the touch point and bounding box and start the resize, and on each ACTION_MOVE it
 * recomputes the box from that snapshot. The keepAspect flag decides which handle set is visible
 * and whether the lower-right drag scales uniformly. Each move requests a new layout so the
 * handles follow the box.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * This editor extends the {@link AnnotationEditor} and adds support for
 * resizing
 * <ul>
 *     <li>{@link com.fenlerel.pdf.annotation.InkAnnotation}s
 *     <li>{@link com.fenlerel.pdf.annotation.StampAnnotation}s
 * </ul>
 * <br/><br/>
 * In order to support resizing the following resources are needed:
 * <ul>
 *     <li>pdf_resize_handle_keep_aspect_ration_drawable
 * </ul>
 */
public class AnnotationResizeEditor extends AnnotationEditor
{
    /**
     * When true, only keepAspectHandle is shown and a drag on it scales width and height by the
     * same factor; the flag is also handed to the annotation view when a resize starts.
     */
    private boolean keepAspect;


    /**
     * Id of the view the current gesture started on, set by onTouch; -1 means no handle, which
     * makes ACTION_DOWN fall through to the base editor.
     */
    private int touchedHandleId = -1;
    private ImageView handleLL;
    private ImageView handleLR;
    private ImageView handleUR;
    private ImageView handleUL;

    private ImageView handleLeft;
    private ImageView handleTop;
    private ImageView handleRight;
    private ImageView handleBottom;

    private ImageView keepAspectHandle;

    /**
     * Holds all nine handles, including keepAspectHandle, so visibility changes and hit tests can
     * loop over them in one pass.
     */
    private List<ImageView> resizeHandles;

    public AnnotationResizeEditor(PDFView pdfView)
    {
        super(pdfView);
        handleLL = new ImageView(pdfView.getContext());
        handleLR = new ImageView(pdfView.getContext());
        handleUR = new ImageView(pdfView.getContext());
        handleUL = new ImageView(pdfView.getContext());
        handleLeft = new ImageView(pdfView.getContext());
        handleTop = new ImageView(pdfView.getContext());
        handleRight = new ImageView(pdfView.getContext());
        handleBottom = new ImageView(pdfView.getContext());
        keepAspectHandle = new ImageView(pdfView.getContext());
        addHandle(handleLL, R.id.annotation_resize_handle_ll_id);
        addHandle(handleLR, R.id.annotation_resize_handle_lr_id);
        addHandle(handleUR, R.id.annotation_resize_handle_ur_id);
        addHandle(handleUL, R.id.annotation_resize_handle_ul_id);
        addHandle(handleLeft, R.id.annotation_resize_handle_left_id);
        addHandle(handleTop, R.id.annotation_resize_handle_top_id);
        addHandle(handleRight, R.id.annotation_resize_handle_right_id);
        addHandle(handleBottom, R.id.annotation_resize_handle_bottom_id);
        // The keep-aspect handle reuses the lower-right id, so a drag on it takes the lower-right
        // branch in onTouchEvent, which scales uniformly when keepAspect is set; it is added with
        // its own drawable instead of the default handle image.
        addCustomHandle(keepAspectHandle, R.id.annotation_resize_handle_lr_id, R.drawable.pdf_resize_handle_keep_aspect_ration_drawable);

        resizeHandles = Arrays.asList(handleLL, handleLR, handleUR, handleUL, handleLeft, handleTop, handleRight, handleBottom, keepAspectHandle);
        hasResizeHandles = true;
    }

    @Override
    protected final boolean isResizeSupported()
    {
        // Only ink and stamp annotations count as resizable here; for any other class onTouchEvent
        // calls onAnnotationUpdated itself after each resize step.
        return InkAnnotation.class.equals(getAnnotationClass()) || StampAnnotation.class.equals(getAnnotationClass());
    }

    /**
     * If true, the annotation aspect is kept while resizing it
     */
    public void setKeepAspect(boolean keepAspect)
    {
        this.keepAspect = keepAspect;
    }

    /**
     * @return resize handle changing the keep aspect state
     */
    public ImageView getKeepAspectResizeHandle()
    {
        return keepAspectHandle;
    }

    /**
     * Shows the resize handles
     */
    protected void showResizeHandles()
    {
        setResizeHandlesVisibility(VISIBLE);
    }

    /**
     * Shows or hides the resize handles
     *
     * @param visibility visibility of resize handles, one of
     *                   {@link View#VISIBLE}, {@link View#INVISIBLE} or {@link View#GONE}
     */
    protected void setResizeHandlesVisibility(int visibility)
    {
        // The list also contains keepAspectHandle, so its visibility is set again after each loop
        // to override what the loop gave it: in free mode it is always GONE, and in keep-aspect
        // mode it is the only handle that gets the requested visibility.
        if (!keepAspect)
        {
            for (ImageView h : resizeHandles)
            {
                h.setVisibility(visibility);
            }
            keepAspectHandle.setVisibility(GONE);
        }
        else
        {
            for (ImageView h : resizeHandles)
            {
                h.setVisibility(GONE);
            }
            keepAspectHandle.setVisibility(visibility);
        }
    }

    /**
     * {@inheritDoc}
     *
     * clears the currently touched resize handle
     */
    @Override
    protected final void clearTouchedHandle()
    {
        // Resetting to -1 means a later ACTION_DOWN without a fresh onTouch cannot start a resize
        // on a stale handle.
        touchedHandleId = -1;
        super.clearTouchedHandle();
    }

    @Override
    public final void onAnnotationUpdated() throws PDFError
    {
        super.onAnnotationUpdated();
        // show resize handles
        if (annotationView != null)
        {
            // Re-shows the handles after every update, which also re-applies the keepAspect choice
            // between the two handle sets.
            showResizeHandles();
        }
    }

    @Override
    protected void setContentsVisibility(boolean visible)
    {
        super.setContentsVisibility(visible);

        if (visible)
        {
            showResizeHandles();
        }
        else
        {
            setResizeHandlesVisibility(GONE);
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Only remembers which view was touched; returning false leaves the touch unconsumed by
        // this listener.
        touchedHandleId = v.getId();
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int totalLeft, int totalTop, int totalRight, int totalBottom)
    {
        super.onLayout(changed, totalLeft, totalTop, totalRight, totalBottom);

        // Handles are placed only once the annotation view is visible and laid out, because every
        // position is read from annotationRect.
        if (annotationView != null && annotationView.getVisibility() == VISIBLE && annotationView.hasLayout)
        {

            //layout the handles

            layoutHandle(handleLL, annotationRect.left, annotationRect.bottom);
            layoutHandle(handleLR, annotationRect.right, annotationRect.bottom);
            layoutHandle(handleUR, annotationRect.right, annotationRect.top);
            layoutHandle(handleUL, annotationRect.left, annotationRect.top);

            // Midpoints for the edge handles; integer division rounds down, e.g. left 10 and right
            // 21 give centerX 15.
            int centerX = (annotationRect.left + annotationRect.right) / 2;
            int centerY = (annotationRect.top + annotationRect.bottom) / 2;
            layoutHandle(handleLeft, annotationRect.left, centerY);
            layoutHandle(handleTop, centerX, annotationRect.top);
            layoutHandle(handleRight, annotationRect.right, centerY);
            layoutHandle(handleBottom, centerX, annotationRect.bottom);

            int x = annotationRect.right;
            int y = annotationRect.bottom;

            // Unlike the other handles, the keep-aspect handle is laid out with its top-left at
            // the lower-right corner of the box and sized by its drawable's intrinsic dimensions,
            // so it sits outside the box.
            int w = keepAspectHandle.getDrawable().getIntrinsicWidth();
            int h = keepAspectHandle.getDrawable().getIntrinsicHeight();

            keepAspectHandle.layout(x, y, x + w, y + h);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (annotationView == null)
        {
            return super.onTouchEvent(event);
        }

        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {
                if (resizeEnabled)
                {
                    // A resize starts only for a single pointer on a recorded handle. The down
                    // point and the starting box are kept so that every later move is measured
                    // from them, not from the previous move.
                    if (event.getPointerCount() == 1 && touchedHandleId != -1)
                    {
                        touchDownPoint.set(event.getX(), event.getY());
                        initialBoundingBox.set(annotationView.getBoundingBox());
                        annotationView.setKeepAspect(keepAspect);
                        startResize(false);
                        // Consuming ACTION_DOWN keeps the rest of the gesture coming to this view.
                        return true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE:
                // Moves that arrive while isTouching is false are left to the base class.
                if (!isTouching)
                {
                    break;
                }

                if (event.getPointerCount() == 1)
                {
                    if (touchedHandleId != -1)
                    {
                        float dx = (event.getX() - touchDownPoint.x);
                        float dy = (event.getY() - touchDownPoint.y);

                        // These are scale factors relative to the starting box: width 100 and dx
                        // 20 give scaleX 1.2, and height 50 and dy -5 give scaleY 0.9. The
                        // keep-aspect branch uses the smaller one, 0.9.
                        float scaleX = (initialBoundingBox.width() + dx) / initialBoundingBox.width();
                        float scaleY = (initialBoundingBox.height() + dy) / initialBoundingBox.height();

                        // Size before this move is applied, used below to report the change made
                        // by this single step.
                        float w = annotationView.getBoundingBox().width();
                        float h = annotationView.getBoundingBox().height();

                        try
                        {
                            // Each handle moves only the edges it touches. The four delta
                            // arguments are left, top, right and bottom offsets applied to
                            // initialBoundingBox, so the upper-left handle passes dx and dy for
                            // left and top and zeros for the rest.
                            if (touchedHandleId == R.id.annotation_resize_handle_ul_id)
                            {
                                annotationView.adjustBoundingBox(initialBoundingBox, dx, dy, 0, 0, true);
                            }
                            else
                            {
                                if (touchedHandleId == R.id.annotation_resize_handle_ur_id)
                                {
                                    annotationView.adjustBoundingBox(initialBoundingBox, 0, dy, dx, 0, true);
                                }
                                else
                                {
                                    if (touchedHandleId == R.id.annotation_resize_handle_lr_id)
                                    {
                                        if (keepAspect)
                                        {
                                            // Uses the smaller of the two factors as one uniform
                                            // scale of the starting box, so width and height keep
                                            // their ratio.
                                            annotationView.resizeBoundingBox(initialBoundingBox, Math.min(scaleX, scaleY));
                                        }
                                        else
                                        {
                                            annotationView.adjustBoundingBox(initialBoundingBox, 0, 0, dx, dy, true);
                                        }
                                    }
                                    else
                                    {
                                        if (touchedHandleId == R.id.annotation_resize_handle_ll_id)
                                        {
                                            annotationView.adjustBoundingBox(initialBoundingBox, dx, 0, 0, dy, true);
                                        }
                                        else
                                        {
                                            if (touchedHandleId == R.id.annotation_resize_handle_left_id)
                                            {
                                                annotationView.adjustBoundingBox(initialBoundingBox, dx, 0, 0, 0, true);
                                            }
                                            else
                                            {
                                                if (touchedHandleId == R.id.annotation_resize_handle_right_id)
                                                {
                                                    annotationView.adjustBoundingBox(initialBoundingBox, 0, 0, dx, 0, true);
                                                }
                                                else
                                                {
                                                    if (touchedHandleId == R.id.annotation_resize_handle_top_id)
                                                    {
                                                        annotationView.adjustBoundingBox(initialBoundingBox, 0, dy, 0, 0, true);
                                                    }
                                                    else
                                                    {
                                                        if (touchedHandleId == R.id.annotation_resize_handle_bottom_id)
                                                        {
                                                            annotationView.adjustBoundingBox(initialBoundingBox, 0, 0, 0, dy, true);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (!isResizeSupported())
                            {
                                onAnnotationUpdated();
                            }

                            float top = initialBoundingBox.top;
                            float bottom = initialBoundingBox.bottom;
                            float left = initialBoundingBox.left;
                            float right = initialBoundingBox.right;

                            // Reports the size ratio of this step alone, e.g. a box going from 100
                            // to 110 wide gives 1.1 horizontally.
                            onScaleChanged(annotationView.getBoundingBox().width() / w, annotationView.getBoundingBox().height() / h);
                        }
                        catch (PDFError e)
                        {
                            // On failure the editor is closed before the error is shown, and the
                            // event is reported as unhandled.
                            getPDFView().closeAnnotationEditor(false);
                            Utils.showError(getContext(), e);
                            return false;
                        }

                        // Triggers onLayout so the handles move to the new box.
                        requestLayout();
                        return true;
                    }
                    break;
                }
                else
                {
                    // A second pointer during a move drops the recorded handle, ending
                    // handle-based resizing for the gesture before the base class gets the event.
                    clearTouchedHandle();
                    break;
                }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected boolean hitTestHandles(MotionEvent event)
    {
        // Base handles are checked first; the loop then stops at the first resize handle that
        // contains the raw screen point.
        boolean hitTestHandles = super.hitTestHandles(event);
        for (ImageView iv : resizeHandles)
        {
            if (hitTestHandles)
            {
                break;
            }
            hitTestHandles = Utils.isPointInView(event.getRawX(), event.getRawY(), iv);
        }
        return hitTestHandles;
    }

    /**
     * Called when the annotation scale changed.
     *
     * @param scaleX new horizontal scale
     * @param scaleY new vertical scale
     */
    public void onScaleChanged(float scaleX, float scaleY)
    {
        // nothing to do here
    }
}
