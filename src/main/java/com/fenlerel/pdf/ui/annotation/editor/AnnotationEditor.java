/*
 * Edits one annotation laid over a PDF page view. bindAnnotation puts an AnnotationView for the
 * annotation into this group. onLayout places it at the page's offset minus the page view's
 * scroll, and onAnnotationUpdated and onViewChanged lay it out again after the box or the view
 * changes. Touches either add ink points while an ink annotation is being created, or drag the
 * bound annotation once the finger passes the touch slop; a tap without a drag goes to onActivate.
 * Property setters change the annotation, rebuild its appearance and tell the listener. finish
 * either writes the page and pushes an undo state, or removes a new annotation and restores the
 * last stable document state.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import android.content.ContentValues;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.FileAttachmentAnnotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.InkAnnotation;
import com.fenlerel.pdf.annotation.LineAnnotation;
import com.fenlerel.pdf.annotation.MarkupAnnotation;
import com.fenlerel.pdf.annotation.ShapeAnnotation;
import com.fenlerel.pdf.annotation.SoundAnnotation;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.annotation.TextAnnotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFSignatureFormField;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.annotation.AnnotationView;
import com.fenlerel.pdf.ui.text.SelectionCursors;

/**
 * Edits one annotation on a page view: it shows the annotation in its own view with an edit box,
 * moves it with the finger, changes its properties, and on closing keeps the changes (a step of
 * undo) or gives them up. Before an annotation exists, the editor places a new one of its class.
 */
public class AnnotationEditor extends ViewGroup implements View.OnTouchListener
{
    /** The host of the editor: told of what the user does with the annotation. */
    public interface AnnotationEditListener
    {
        /**
         * Called from onActivate when a tapped note, sound or file attachment is to end the
         * editing.
         */
        void onAnnotationEditFinished();

        /**
         * Called when a drag or resize starts.
         */
        void dismissAnnotationPopup();

        /**
         * Called after each property change.
         */
        void updateAnnotationPopup();

        /**
         * Called on every refresh.
         */
        void onAnnotationEditorChanged(AnnotationEditor editor);

        /**
         * Called after a change or a deletion has been written as an undo step.
         */
        void onUndoRedoChanged();

        /** An unsigned signature field was opened for signing. */
        void showSignatureChoice(PDFObjectIdentifier field, PDFObjectIdentifier annotation, int pageRotation);
    }

    /**
     * The host view. Its scroll offsets and page lookup place the editor's content, and it
     * supplies the document and the stored annotation properties.
     */
    protected final PDFView pdfView;
    /**
     * The annotation's page. It can be set before any annotation exists, by createAnnotationAt or
     * by the first ink point.
     */
    protected VisiblePage page;
    /**
     * Null until bindAnnotation, and null again after removeAnnotation. getAnnotation reads the
     * annotation through it.
     */
    protected AnnotationView annotationView;
    /**
     * Not assigned in this class; while it is null, hideContextMenu does nothing.
     */
    protected SelectionCursors cursors;
    /**
     * The annotation's box in editor coordinates, without padding, rewritten on each layout.
     */
    protected final Rect annotationRect = new Rect();
    /**
     * The annotation view's bounds, padding included, rewritten on each layout.
     */
    protected final Rect fragmentBounds = new Rect();
    protected final Rect drawRect = new Rect();
    protected final Rect tmpRect = new Rect();
    /**
     * The event position at ACTION_DOWN, in editor coordinates; drag offsets are measured from it.
     */
    protected final PointF touchDownPoint = new PointF();
    /**
     * The box at ACTION_DOWN. Each move offsets this box by the whole distance so far, not from
     * the last position, so the steps do not pile up.
     */
    protected final RectF initialBoundingBox = new RectF();
    /**
     * Set by ACTION_DOWN and by startResize, and cleared by clearTouchedHandle. Moves made while
     * it is false are not treated as drags.
     */
    protected boolean isTouching;
    protected boolean resizeEnabled = true;
    protected boolean hasResizeHandles;
    /**
     * The distance in pixels a finger must travel before a touch becomes a drag.
     */
    protected final int touchSlop;
    /**
     * Used only while no annotation is bound. Once one is, getAnnotationClass reports the
     * annotation's own class.
     */
    private Class<? extends Annotation> annotationClass;
    /**
     * When null, new markup annotations get no title.
     */
    private String author;
    private boolean allowDrag = true;
    /**
     * True for an annotation made by this editor and not yet written. finish(true) then writes it
     * even if unmodified, and finish(false) takes it off the page.
     */
    private boolean isNew;
    /**
     * True once the current gesture has passed the touch slop.
     */
    private boolean dragging;
    /**
     * May be null; every call on it is guarded.
     */
    private AnnotationEditListener editListener;

    public AnnotationEditor(PDFView pdfView)
    {
        super(pdfView.getContext());
        this.pdfView = pdfView;
        touchSlop = ViewConfiguration.get(pdfView.getContext()).getScaledTouchSlop();
        // The editor draws nothing itself; only its children draw.
        setWillNotDraw(true);
    }

    // what is edited

    public final PDFView getPDFView()
    {
        return pdfView;
    }

    public final VisiblePage getPage()
    {
        return page;
    }

    public final Annotation getAnnotation()
    {
        return annotationView != null ? annotationView.getAnnotation() : null;
    }

    public final AnnotationView getAnnotationView()
    {
        return annotationView;
    }

    public final Class<? extends Annotation> getAnnotationClass()
    {
        Annotation annotation = getAnnotation();
        return annotation != null ? annotation.getClass() : annotationClass;
    }

    public final void setAnnotationClass(Class<? extends Annotation> type)
    {
        annotationClass = type;
    }

    /** The author new annotations get. */
    public final void setAuthor(String author)
    {
        this.author = author;
    }

    public final boolean isAnnotationCreated()
    {
        return getAnnotation() != null;
    }

    public final void setNew(boolean isNew)
    {
        this.isNew = isNew;
    }

    public final void setAllowDrag(boolean allowDrag)
    {
        this.allowDrag = allowDrag;
    }

    public boolean isDragEnabled()
    {
        return allowDrag;
    }

    public final SelectionCursors getSelectionCursors()
    {
        return cursors;
    }

    public final void setAnnotationEditListener(AnnotationEditListener listener)
    {
        editListener = listener;
    }

    public final AnnotationEditListener getAnnotationEditListener()
    {
        return editListener;
    }

    /** The editor's place in the page view, which event points are offset by. */
    public final int[] getLocationInPdfView()
    {
        // Adding these to an event's getX and getY turns editor coordinates into the coordinates
        // that addPoint and findPageAt take. With a left of 600 and a scrollX of 600, the offset
        // is 0.
        return new int[] {getLeft() - pdfView.getScrollX(), getTop() - pdfView.getScrollY()};
    }

    // binding and placing

    protected AnnotationView createWidgetView()
    {
        // Hook for the kind of view that shows the annotation; the base editor uses a plain
        // AnnotationView.
        return new AnnotationView(getContext());
    }

    /** Shows the annotation of the page in the editor. */
    public void bindAnnotation(VisiblePage page, Annotation annotation) throws PDFError
    {
        this.page = page;
        // Only one annotation view lives in the editor, so the previous one is taken out before
        // the new one is added.
        if (annotationView != null)
            removeView(annotationView);
        annotationView = createWidgetView();
        annotationView.attach(page, this, annotation);
        annotationView.setDrawEditBox(true);
        // The view's touches reach onTouch first. onTouch returns false here, so they are not
        // consumed there.
        annotationView.setOnTouchListener(this);
        addView(annotationView);
        // The order matters: the view is attached and added before prepareEditor asks for its
        // bitmap, and onAnnotationUpdated then sizes it.
        prepareEditor();
        onAnnotationUpdated();
    }

    /** Readies the editor after binding (the views' content). */
    public void prepareEditor() throws PDFError
    {
        // Subclasses can extend this hook; the base only asks for the first bitmap.
        annotationView.requestBitmap();
    }

    /** The annotation's place or look changed: its view is drawn and laid out again. */
    public void onAnnotationUpdated() throws PDFError
    {
        if (annotationView == null)
            return;
        // The box is read first, so the layout requested next uses the new place.
        annotationView.updateBoundingBox();
        annotationView.requestBitmap();
        requestLayout();
        invalidate();
    }

    /** The page view scrolled or scaled: the annotation's view follows. */
    public void onViewChanged()
    {
        if (annotationView == null)
            return;
        try
        {
            annotationView.updateBoundingBox();
        }
        catch (PDFError e)
        {
            // If the read fails, the view keeps its last place and nothing is laid out again.
            return;
        }
        requestLayout();
        refreshOverlay();
    }

    /** Places the editor's view of the annotation over it on the page. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (annotationView == null || page == null)
            return;
        RectF box = annotationView.getBoundingBox();
        int padding = (int) annotationView.getPadding();
        // The page offset minus the page view's scroll puts the page in editor coordinates. A page
        // at offset (0, 2000) with scroll (0, 1800) starts at y 200, so a box top of 20 lands at
        // 220.
        int x = page.getOffsetX() - pdfView.getScrollX();
        int y = page.getOffsetY() - pdfView.getScrollY();
        annotationRect.set(x + (int) box.left, y + (int) box.top, x + (int) box.right, y + (int) box.bottom);
        // The view is grown by its padding on every side, which leaves room for the edit box
        // around the annotation.
        annotationView.layout(annotationRect.left - padding, annotationRect.top - padding, annotationRect.right + padding,
                annotationRect.bottom + padding);
        fragmentBounds.set(annotationView.getLeft(), annotationView.getTop(), annotationView.getRight(), annotationView.getBottom());
        // Its bitmap and text are laid out for the whole box: the caret and selection are drawn in that fragment.
        annotationView.getVisibleFragmentRect().set(Math.round(box.left), Math.round(box.top), Math.round(box.right), Math.round(box.bottom));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The editor takes the whole size it is offered, so it can cover the page view.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /** Puts a new annotation of the editor's class on the page at a point of its content. */
    public void createAnnotationAt(VisiblePage page, PDFPoint at) throws PDFError
    {
        this.page = page;
        float w, h;
        // The class must be set before this call, because a null class fails the checks below.
        Class<? extends Annotation> type = annotationClass;
        // Default sizes in page content units: 150 by 30 for free text, 100 by 60 for stamps,
        // shapes and ink, and 24 by 24 for any other kind.
        if (FreeTextAnnotation.class.isAssignableFrom(type))
        {
            w = 150;
            h = 30;
        }
        else if (StampAnnotation.class.isAssignableFrom(type) || ShapeAnnotation.class.isAssignableFrom(type)
                || InkAnnotation.class.isAssignableFrom(type))
        {
            w = 100;
            h = 60;
        }
        else
        {
            w = 24;
            h = 24;
        }
        PDFRect crop = page.cropBox;
        float x = at.x, y = at.y;
        // Keeps the box inside the crop box, with the point as its top left corner; the min and
        // max calls allow either order of the crop's edges. With a 612 by 792 crop, a free text
        // placed at (600, 10) moves to x 462 and y 30, spanning (462, 0) to (612, 30).
        if (crop != null)
        {
            x = Math.max(crop.left(), Math.min(x, Math.max(crop.left(), crop.right()) - w));
            y = Math.max(Math.min(crop.top(), crop.bottom()) + h, Math.min(y, Math.max(crop.top(), crop.bottom())));
        }
        // y is the box's top edge and y - h its bottom edge.
        createAnnotation(type, new PDFPoint(x, y - h), new PDFPoint(x + w, y));
    }

    /** Adds an annotation of the class spanning the two points of the page content, and edits it. */
    public void createAnnotation(Class<? extends Annotation> type, PDFPoint p1, PDFPoint p2) throws PDFError
    {
        Annotation annotation = page.pdfPage.addAnnotation(type, p1, p2);
        // The page view's stored properties for this class are applied before editing starts.
        ContentValues properties = pdfView.getAnnotProps().getProperties(type);
        annotation.applyProperties(properties);
        if (annotation instanceof MarkupAnnotation && author != null)
            ((MarkupAnnotation) annotation).setTitle(author);
        if (annotation instanceof FreeTextAnnotation && annotation.getContents().length() == 0)
            annotation.setContents("");
        // Marked new before binding, so giving up the edit removes the annotation again.
        isNew = true;
        bindAnnotation(page, annotation);
    }

    /** Takes the page under the point of the view as the page of the annotation to come. */
    protected boolean addPoint(float x, float y) throws PDFError
    {
        // The first point picks the page. Later points stay on that page, even if the finger
        // crosses onto another one.
        if (page == null)
        {
            VisiblePage found = pdfView.findPageAt((int) x, (int) y);
            // With no open page under the point, nothing is taken and false is returned.
            if (found == null || !found.opened)
                return false;
            page = found;
        }
        if (InkAnnotation.class.isAssignableFrom(getAnnotationClass()))
        {
            // The first ink point creates the annotation with a zero-size box at that point, and
            // each point, first included, is then added to the ink.
            PDFPoint p = new PDFPoint(x, y);
            page.convertToContent(p);
            if (getAnnotation() == null)
                createAnnotation(getAnnotationClass(), p, p);
            ((InkAnnotation) getAnnotation()).addPoint(p, false);
            onAnnotationUpdated();
        }
        // For kinds other than ink, only the page is taken here.
        return true;
    }

    /** Takes the annotation off its page (a new one that is given up). */
    public void removeAnnotation() throws PDFError
    {
        Annotation annotation = getAnnotation();
        if (annotation == null || page == null)
            return;
        // Only the page object changes here. Writing the page and the undo step are left to
        // callers such as deleteAnnotation and finish.
        page.pdfPage.removeAnnotation(annotation);
        if (annotationView != null)
        {
            removeView(annotationView);
            annotationView = null;
        }
    }

    public void deleteAnnotation() throws PDFError
    {
        Annotation annotation = getAnnotation();
        if (annotation == null)
            return;
        VisiblePage p = page;
        removeAnnotation();
        // After removal the page is written and a state is pushed, so the deletion becomes one
        // undo step.
        p.pdfPage.serialize();
        pdfView.getDocument().pushState();
        isNew = false;
        if (editListener != null)
            editListener.onUndoRedoChanged();
    }

    /**
     * Ends the editing: with keep the annotation's changes are written (a step of undo); else a
     * new annotation is taken off and other changes are given up.
     */
    public void finish(boolean keep) throws PDFError
    {
        Annotation annotation = getAnnotation();
        if (annotationView != null && annotationView.getTextEditor() != null)
            annotationView.getTextEditor().showCursor = false;
        if (annotation == null || page == null)
            return;
        PDFDocument document = pdfView.getDocument();
        if (keep)
        {
            // An annotation opened and closed without any change pushes no undo step.
            if (annotation.isModified() || isNew)
            {
                PDFError.throwError(annotation.serializeNative());
                page.pdfPage.serialize();
                document.pushState();
                if (editListener != null)
                    editListener.onUndoRedoChanged();
            }
        }
        else if (isNew)
        {
            // A new annotation is removed and the document is rolled back to its last stable
            // state; an existing one is rolled back only if it changed.
            removeAnnotation();
            document.restoreLastStableState();
        }
        else if (annotation.isModified())
            document.restoreLastStableState();
        // Reset so that a later finish does not treat the annotation as new.
        isNew = false;
    }

    // contents and properties

    public final void setContents(String contents) throws PDFError
    {
        setContents(contents, true);
    }

    /**
     * The text of the annotation; a form field's value. With updateAppearance its look is made
     * again at once.
     */
    public void setContents(String contents, boolean updateAppearance) throws PDFError
    {
        Annotation annotation = getAnnotation();
        if (annotation == null)
            return;
        if (annotation instanceof WidgetAnnotation)
        {
            // Only text fields and choice fields take the text; for other kinds of fields the
            // value is just reloaded.
            PDFFormField field = ((WidgetAnnotation) annotation).getField();
            if (field instanceof com.fenlerel.pdf.form.PDFTextFormField)
                ((com.fenlerel.pdf.form.PDFTextFormField) field).setValue(contents);
            else if (field instanceof com.fenlerel.pdf.form.PDFChoiceField)
                ((com.fenlerel.pdf.form.PDFChoiceField) field).setEditableValue(contents);
            // The widget reloads the field's value before the form handler is told of the change
            // under the field's full name.
            PDFError.throwError(((WidgetAnnotation) annotation).reloadFieldValueNative());
            if (pdfView.formEventHandler != null)
                pdfView.formEventHandler.onFieldUpdate(field.getFullName(), true);
        }
        else
            annotation.setContents(contents);
        // Callers that set the text many times can pass false here and rebuild the appearance once
        // at the end.
        if (updateAppearance)
        {
            updateAppearance();
            refresh();
        }
    }

    /** Makes the annotation's look from its properties again. */
    public void updateAppearance() throws PDFError
    {
        Annotation annotation = getAnnotation();
        if (annotation != null)
            PDFError.throwError(annotation.serializeNative());
    }

    /** Shows the annotation as it is now. */
    public void refresh() throws PDFError
    {
        onAnnotationUpdated();
        if (editListener != null)
            editListener.onAnnotationEditorChanged(this);
    }

    private void changed() throws PDFError
    {
        // The appearance is rebuilt before refresh asks for a bitmap, and the popup is updated
        // last.
        updateAppearance();
        refresh();
        if (editListener != null)
            editListener.updateAnnotationPopup();
    }

    public final int getColor()
    {
        // The getters and setters below need a bound annotation, since getAnnotation is null
        // otherwise.
        return getAnnotation().getColor();
    }

    public final void setColor(int color) throws PDFError
    {
        getAnnotation().setColor(color);
        changed();
    }

    /** The opacity, 0..255. */
    public final int getOpacity()
    {
        return getAnnotation().getOpacity();
    }

    public final void setOpacity(int opacity) throws PDFError
    {
        getAnnotation().setOpacity(opacity);
        changed();
    }

    public final float getBorderWidth()
    {
        return getAnnotation().getBorderWidth();
    }

    public final void setBorderWidth(float width) throws PDFError
    {
        getAnnotation().setBorderWidth(width);
        changed();
    }

    public final LineAnnotation.LineEnding getLineEnding1()
    {
        Annotation a = getAnnotation();
        // true selects the line's first end and false its second; other kinds of annotations
        // report None.
        return a instanceof LineAnnotation ? ((LineAnnotation) a).getLineEnding(true) : LineAnnotation.LineEnding.None;
    }

    public final LineAnnotation.LineEnding getLineEnding2()
    {
        Annotation a = getAnnotation();
        return a instanceof LineAnnotation ? ((LineAnnotation) a).getLineEnding(false) : LineAnnotation.LineEnding.None;
    }

    public final void setLineEnding1(LineAnnotation.LineEnding ending) throws PDFError
    {
        // The line, font and alignment setters ignore other kinds of annotations, and then skip
        // changed.
        if (getAnnotation() instanceof LineAnnotation)
        {
            ((LineAnnotation) getAnnotation()).setLineEnding(true, ending);
            changed();
        }
    }

    public final void setLineEnding2(LineAnnotation.LineEnding ending) throws PDFError
    {
        if (getAnnotation() instanceof LineAnnotation)
        {
            ((LineAnnotation) getAnnotation()).setLineEnding(false, ending);
            changed();
        }
    }

    /** The font size of a free text, 0 for other annotations. */
    public final float getFontSize()
    {
        Annotation a = getAnnotation();
        // 0 for any other kind of annotation.
        return a instanceof FreeTextAnnotation ? ((FreeTextAnnotation) a).getFontSize() : 0;
    }

    public final void setFontSize(int size) throws PDFError
    {
        if (getAnnotation() instanceof FreeTextAnnotation)
        {
            ((FreeTextAnnotation) getAnnotation()).setFontSize(size);
            changed();
        }
    }

    /** The font (family or PostScript name) of a free text; empty for other annotations. */
    public final String getFontTypeface()
    {
        Annotation a = getAnnotation();
        String name = a instanceof FreeTextAnnotation ? ((FreeTextAnnotation) a).getFontName() : null;
        // A null font name reads as empty.
        return name != null ? name : "";
    }

    public final void setFontTypeface(String name) throws PDFError
    {
        if (getAnnotation() instanceof FreeTextAnnotation)
        {
            ((FreeTextAnnotation) getAnnotation()).setFontName(name);
            changed();
        }
    }

    public final Annotation.Justification getFreeTextAlignment()
    {
        Annotation a = getAnnotation();
        return a instanceof FreeTextAnnotation ? ((FreeTextAnnotation) a).getJustification() : Annotation.Justification.ELeft;
    }

    public final void setFreeTextAlignment(Annotation.Justification justification) throws PDFError
    {
        if (getAnnotation() instanceof FreeTextAnnotation)
        {
            ((FreeTextAnnotation) getAnnotation()).setJustification(justification);
            changed();
        }
    }

    // handles, moving and resizing

    protected final void addHandle(ImageView handle, int id)
    {
        // Uses the default resize handle drawable.
        addCustomHandle(handle, id, com.fenlerel.pdf.R.drawable.pdf_resize_handle_drawable);
    }

    protected final void addCustomHandle(ImageView handle, int id, int drawable)
    {
        handle.setId(id);
        handle.setImageResource(drawable);
        // Handles start hidden and send their touches to onTouch.
        handle.setVisibility(GONE);
        handle.setOnTouchListener(this);
        addView(handle);
    }

    /** Centres the handle on the point. */
    protected final void layoutHandle(ImageView handle, int x, int y)
    {
        int w = handle.getDrawable().getIntrinsicWidth(), h = handle.getDrawable().getIntrinsicHeight();
        // Centres the handle and keeps an odd size: a 21-pixel handle at x 100 spans 90 to 111.
        handle.layout(x - w / 2, y - h / 2, x + w - w / 2, y + h - h / 2);
    }

    protected boolean isResizeSupported()
    {
        // The base editor offers no resizing.
        return false;
    }

    protected void clearTouchedHandle()
    {
        // Subclasses can also clear their own handle state here.
        isTouching = false;
    }

    protected void setContentsVisibility(boolean visible)
    {
        if (annotationView != null)
            annotationView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /** A resize begins: the annotation's view hides its stale bitmap while the size changes. */
    protected final void startResize(boolean keepContent)
    {
        isTouching = true;
        // A drag passes true, so the old bitmap stays shown while the box moves. A call with false
        // stops the pending bitmap request.
        if (!keepContent && annotationView != null)
            annotationView.abortBitmapRequest();
        if (editListener != null)
            editListener.dismissAnnotationPopup();
    }

    /** Whether the touch lies on the annotation's view. */
    protected boolean hitTest(MotionEvent event)
    {
        // Uses raw screen coordinates, as isPointInView needs.
        return annotationView != null && Utils.isPointInView(event.getRawX(), event.getRawY(), annotationView);
    }

    protected boolean hitTestHandles(MotionEvent event)
    {
        // Subclasses can also count their handles as hits.
        return hitTest(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The base editor consumes nothing here.
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // With an annotation bound, a down that misses it is refused, so the whole gesture passes
        // the editor by. With no annotation, every down is taken, as ink drawing needs.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getAnnotation() != null && !hitTestHandles(event))
            return false;
        return super.dispatchTouchEvent(event);
    }

    /** Drags the annotation (or, while none exists, draws an ink stroke). */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int[] xy = getLocationInPdfView();
        // Touches add ink points before any annotation exists, or while the page view is still
        // creating an ink annotation. Other kinds of annotations ignore touches until one is
        // created.
        if (getAnnotation() == null || (InkAnnotation.class.isAssignableFrom(getAnnotationClass()) && pdfView.getEditorState() == BasePDFView.EditorState.CREATING_ANNOTATION))
        {
            if (!InkAnnotation.class.isAssignableFrom(getAnnotationClass()))
                return false;
            try
            {
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        // A down adds its point, then calls addPoint(null, true) on the ink
                        // annotation once it exists.
                        if (addPoint(event.getX() + xy[0], event.getY() + xy[1]) && getAnnotation() != null)
                            ((InkAnnotation) getAnnotation()).addPoint(null, true);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        addPoint(event.getX() + xy[0], event.getY() + xy[1]);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The page view switches to its created state only after something has
                        // been drawn.
                        if (getAnnotation() != null)
                            pdfView.setEditorState(BasePDFView.EditorState.CREATED_ANNOTATION);
                        return true;
                    default:
                        return true;
                }
            }
            catch (PDFError e)
            {
                // Any failure closes the editor without keeping, then shows the error.
                pdfView.closeAnnotationEditor(false);
                Utils.showError(getContext(), e);
                return false;
            }
        }
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                touchDownPoint.set(event.getX(), event.getY());
                // Records the start of a possible drag.
                initialBoundingBox.set(annotationView.getBoundingBox());
                isTouching = true;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
            {
                // Moves made while not touching, with dragging off, or with more than one finger
                // are not drags.
                if (!isTouching || !isDragEnabled() || event.getPointerCount() != 1)
                    return isTouching;
                float dx = event.getX() - touchDownPoint.x, dy = event.getY() - touchDownPoint.y;
                // Compares squared distances: with a slop of 8, a move of (5, 5) gives 50, under
                // 64, and is ignored, while (6, 6) gives 72 and starts the drag.
                if (!dragging && dx * dx + dy * dy < touchSlop * touchSlop)
                    return true;
                if (!dragging)
                    startResize(true);
                dragging = true;
                try
                {
                    // The whole offset from the down point is applied to the starting box.
                    annotationView.moveBoundingBox(initialBoundingBox, dx, dy);
                    requestLayout();
                }
                catch (PDFError e)
                {
                    pdfView.closeAnnotationEditor(false);
                    Utils.showError(getContext(), e);
                    return false;
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                boolean moved = dragging;
                clearTouchedHandle();
                dragging = false;
                try
                {
                    // A drag ends with a refresh. An up without a drag is a tap and goes to
                    // onActivate; a cancel without a drag does nothing.
                    if (moved)
                        refresh();
                    else if (event.getActionMasked() == MotionEvent.ACTION_UP)
                        onActivate();
                }
                catch (PDFError e)
                {
                    Utils.showError(getContext(), e);
                }
                return true;
            }
            default:
                return isTouching;
        }
    }

    // hooks of the kinds of editors

    /**
     * The annotation was tapped in the editor: a note or free text opens its text, an unsigned
     * signature field asks how to sign.
     */
    public void onActivate()
    {
        // A note, sound or file attachment ends the editing through the listener.
        Annotation annotation = getAnnotation();
        // A widget reacts only in the page view's editing state. An unsigned signature field
        // passes the field, the annotation and the page rotation to the listener.
        if (annotation instanceof WidgetAnnotation && editListener != null && pdfView.getEditorState() == BasePDFView.EditorState.EDITING_ANNOTATION)
        {
            PDFFormField field = ((WidgetAnnotation) annotation).getField();
            if (field instanceof PDFSignatureFormField && !((PDFSignatureFormField) field).isSigned())
                editListener.showSignatureChoice(field.getId(), annotation.getId(), page.pdfPage.getRotation());
        }
        else if ((annotation instanceof TextAnnotation || annotation instanceof SoundAnnotation || annotation instanceof FileAttachmentAnnotation)
                && editListener != null)
            editListener.onAnnotationEditFinished();
    }

    public void onDeselect()
    {
        // Deselecting closes the text menu.
        hideContextMenu();
    }

    /** Lays the selection cursors of the edited text out again. */
    public void refreshOverlay()
    {
    }

    public void hideContextMenu()
    {
        // With no cursors, or no open popup, there is nothing to close.
        if (cursors != null && cursors.popup != null)
            cursors.popup.dismiss();
    }

    public void refreshTextEditor()
    {
        // Updates the caret of the text editor, if the view has one.
        if (annotationView != null && annotationView.getTextEditor() != null)
            annotationView.getTextEditor().updateCursor();
    }

    /** A choice field's list scrolled to show its selection: its look is made again. */
    protected void updateChoiceTopIndex() throws PDFError
    {
        // The base editor only rebuilds the appearance.
        updateAppearance();
    }

    /** A menu over the edited text is asked for at the point. */
    public boolean onContextMenuRequested(boolean longClick, Point point)
    {
        BasePDFView.StateChangeListener listener = pdfView.getOnSateChangeListener();
        // False when no listener is set; otherwise the listener decides whether a text-edit menu
        // is shown.
        return listener != null && listener.onShowContextMenu(BasePDFView.ContextMenuType.TEXT_EDIT, true, point);
    }
}
