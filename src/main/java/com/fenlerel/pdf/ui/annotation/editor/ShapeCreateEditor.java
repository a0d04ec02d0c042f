/*
 * Creates a shape annotation from a drag. The press position is kept, and only once the pointer
 * has moved beyond touchSlop is the annotation created there through addPoint. After that, each
 * move stretches its bounding box between the press point and the current point clamped to the
 * page crop box. On release the shape is kept and the view switches to the created-annotation
 * state, unless it is smaller than twice its border width, in which case it is removed and the
 * editor closes. Once isAnnotationCreated reports true, touches go to the base editor.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import android.view.MotionEvent;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.annotation.ShapeAnnotation;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.Utils;

/**
 * Editor that deals with shape creation
 */
public final class ShapeCreateEditor extends AnnotationEditor
{
    private float downX;
    private float downY;

    /**
     * Press point in page content coordinates, the fixed corner the shape is stretched from.
     */
    private PDFPoint lastPoint = new PDFPoint();

    public ShapeCreateEditor(PDFView pdfView)
    {
        super(pdfView);
    }

    @Override
    protected final boolean hitTestHandles(MotionEvent event)
    {
        // Every touch counts as a handle hit for this editor.
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        if (isAnnotationCreated())
        {
            return super.onTouchEvent(event);
        }

        int[] xy = getLocationInPdfView();

        // Event coordinates are shifted by the editor's offset inside the PDF view, so they share
        // one space with downX and downY and with the page conversions.
        float x = event.getX() + xy[0];
        float y = event.getY() + xy[1];
        PDFPoint point = new PDFPoint();
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            {
                //start the annotation here
                downX = x;
                downY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if (getPage() != null)
                {
                    ShapeAnnotation annotation = (ShapeAnnotation) getAnnotation();
                    boolean allowedMove = true;
                    point.x = x;
                    point.y = y;
                    getPage().convertToContent(point);
                    // Distance is in content units; with border width 3, a shape whose far corner
                    // ends less than 6 from the press point is discarded.
                    if (point.distance(lastPoint) < 2 * annotation.getBorderWidth())
                    {
                        allowedMove = false;
                    }
                    if (allowedMove)
                    {
                        getPDFView().setEditorState(BasePDFView.EditorState.CREATED_ANNOTATION);
                    }
                    else
                    {
                        try
                        {
                            removeAnnotation();
                            getPDFView().closeAnnotationEditor(false);
                        }
                        catch (PDFError e)
                        {
                            getPDFView().closeAnnotationEditor(false);
                            Utils.showError(getContext(), e);
                        }
                    }
                }
                else
                {
                    // No page means the drag never passed the slop, so nothing was created and the
                    // editor just closes.
                    getPDFView().closeAnnotationEditor(false);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                //update annotation view here
                try
                {
                    if (getPage() == null)
                    {
                        int dx = (int) (x - downX);
                        int dy = (int) (y - downY);
                        // Squared distance avoids a square root: with touchSlop 8 the drag must
                        // exceed 64, so dx 6 and dy 6 give 72 and start the shape.
                        if (dx * dx + dy * dy > touchSlop * touchSlop)
                        {
                            // If the press point cannot start an annotation, the current point is
                            // tried instead and becomes the anchor; if that also fails, the move
                            // is ignored.
                            if (!addPoint(downX, downY))
                            {
                                downX = x;
                                downY = y;
                                if (!addPoint(downX, downY))
                                {
                                    break;
                                }
                            }
                            point.x = downX;
                            point.y = downY;
                            getPage().convertToContent(point);
                            lastPoint.set(point.x, point.y);
                        }
                    }

                    if (getPage() != null)
                    {
                        ShapeAnnotation annotation = (ShapeAnnotation) getAnnotation();
                        point.x = x;
                        point.y = y;
                        getPage().convertToContent(point);
                        // The moving corner is clamped to the crop box before the box is set from
                        // the anchor with the page rotation.
                        point.clampToRect(getPage().cropBox);
                        annotation.setBoundingBox(getPage().pdfPage.getRotation(), lastPoint, point);
                        onAnnotationUpdated();
                    }
                }
                catch (PDFError e)
                {
                    getPDFView().closeAnnotationEditor(false);
                    Utils.showError(getContext(), e);
                }
                break;
            }
            // Other actions are not handled.
            default:
                return false;
        }
        return true;
    }

    @Override
    protected final boolean addPoint(float x, float y) throws PDFError
    {
        if (!super.addPoint(x, y))
        {
            return false;
        }

        PDFPoint from = new PDFPoint(x, y);
        page.convertToContent(from);
        // Creates the annotation with both corners at the same point, a zero-size box that later
        // moves widen.
        createAnnotation(getAnnotationClass(), from, from);
        return true;
    }
}
