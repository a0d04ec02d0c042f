/*
 * Shows one PDF annotation as an Android view over a rendered page, keeps its pixel bounding box
 * in step with the annotation's page rectangle, and lets an attached text editor draw a cursor,
 * selection and IME composing underline on top. attach stores the page, editor and annotation and
 * derives the box. The move, adjust and resize methods edit the box in page pixels and write it
 * back through the inverted content matrix. Rendering goes through BitmapRequest, and requestState
 * lets one request run at a time while the newest async request waits in pendingRequest until
 * onDraw sees BITMAP_LOADED.
 */
package com.fenlerel.pdf.ui.annotation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFMatrix;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFQuadrilateral;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFSize;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.HighlightAnnotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFChoiceField;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFTextFormField;
import com.fenlerel.pdf.ui.BackgroundTasks;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor;
import com.fenlerel.pdf.ui.text.SelectionHandles;
import com.fenlerel.pdf.ui.text.TextEditor;
import com.fenlerel.pdf.ui.text.TextInputConnection;

/**
 * View for a single annotation; attach must run before drawing, box edits or bitmap requests,
 * since those methods read visiblePage and annotation without null checks.
 */
public class AnnotationView
    extends View
{
    /**
     * Annotation bounds in pixels of the whole page at its current pixel size, with left <= right
     * and top <= bottom; onDraw and the fragment offsets subtract its left and top to reach view
     * coordinates.
     */
    private RectF boundingBox;

    /**
     * Snapshot of boundingBox taken at the start of each adjust or resize, used to clamp a box
     * pushed past a page edge and to restore a side that would shrink below the minimum size.
     */
    private RectF previousBox;

    protected VisiblePage visiblePage;

    /**
     * Page-pixel rectangle covered by fragmentBitmap, set when a fragment request finishes, so the
     * fragment can be drawn at the right spot inside the view.
     */
    private Rect visibleFragment;
    protected Annotation annotation;
    protected AnnotationEditor annotationEditor;

    /**
     * When true, a direct resize keeps the too-small width or height only if both are too small,
     * so one side is never reset alone and the aspect is not distorted.
     */
    private boolean keepAspect;

    protected Paint paint;

    protected Bitmap fragmentBitmap;
    protected Rect fragmentDrawRect;
    protected Bitmap fullBitmap;
    protected Rect fullDrawRect;
    protected Rect sourceRect;
    protected String errorText;
    private BitmapRequest pendingRequest;
    private EBitmapRequestsState requestState;
    /**
     * Padding as a float; the View padding gets the truncated int, while onDraw rounds it to the
     * nearest pixel.
     */
    private float padding;
    public boolean drawEditBox;
    /** The view was laid out (its editor places handles around it from then on). */
    public boolean hasLayout;
    private Drawable editBoxDrawable;
    /**
     * Minimum on-screen size in pixels; applyBoundingBox divides it by the page zoom to get a
     * minimum in page units.
     */
    private int minVisibleSize;

    protected TextEditor textEditor;

    /**
     * Kept so a text editor attached later receives the same mapping; setCharMapping also forwards
     * it to a live editor.
     */
    protected TextEditor.CharMapping charMapping;

    public AnnotationView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        boundingBox = new RectF();
        previousBox = new RectF();
        visibleFragment = new Rect();
        requestState = EBitmapRequestsState.COMPLETE;

        paint = new Paint();
        fullDrawRect = new Rect();
        fragmentDrawRect = new Rect();
        sourceRect = new Rect();

        int padding = context.getResources().getDimensionPixelSize(R.dimen.annotation_view_bitmap_padding);
        setPadding(padding);

        editBoxDrawable = context.getResources().getDrawable(R.drawable.pdf_annotation_edit_box_drawable);

        minVisibleSize = (int)getResources().getDimension(R.dimen.pdf_min_visible_annotation_size);

        // Lets the view take focus on touch, which it needs to receive key events and to open an
        // input connection.
        setFocusableInTouchMode(true);
    }

    public AnnotationView(Context context)
    {
        this(context, null);
    }

    public AnnotationView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public void attach(VisiblePage visiblePage, AnnotationEditor editor, Annotation annotation)
        throws PDFError
    {
        this.visiblePage = visiblePage;
        this.annotation = annotation;
        this.annotationEditor = editor;
        // Needs visiblePage and annotation set above, as updateBoundingBox reads both.
        updateBoundingBox();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // A finished request leaves BITMAP_LOADED; the first draw after it returns the state to
        // COMPLETE and starts any queued request asynchronously, so at most one background render
        // is running at a time.
        if (requestState == EBitmapRequestsState.BITMAP_LOADED)
        {
            setBitmapRequestState(EBitmapRequestsState.COMPLETE);
            if (pendingRequest != null)
            {
                BitmapRequest request = pendingRequest;
                pendingRequest = null;
                startBitmapRequest(request, true);
            }
        }

        if (fullBitmap != null || fragmentBitmap != null)
        {
            // For highlights the paint gets an alpha of 0xA0, and that alpha is applied to the
            // bitmap, so the highlight is drawn partly see-through over the page text.
            if (this.annotation instanceof HighlightAnnotation)
            {
                paint.setColor(0xA0FFFFFF);
            }
            else
            {
                paint.setColor(Color.WHITE);
            }
            // Cleared on every draw so no stale fragment area remains when only the full bitmap is
            // drawn.
            fragmentDrawRect.set(0, 0, 0, 0);
            if (fragmentBitmap != null)
            {
                fragmentDrawRect.set(visibleFragment);
                // Maps the fragment from page pixels to view pixels: with padding 8, box left 200
                // and fragment left 250, the fragment is drawn at x = 58.
                fragmentDrawRect.offset((int)(getPadding() - getBoundingBox().left + 0.5f),
                    (int)(getPadding() - getBoundingBox().top + 0.5f));
                sourceRect.set(0, 0, fragmentBitmap.getWidth(), fragmentBitmap.getHeight());
                canvas.drawBitmap(fragmentBitmap, sourceRect, fragmentDrawRect, paint);
            }
            else
            {
                // The full bitmap is used only when no fragment exists; it is stretched into the
                // view minus the padding on each side.
                if (fullBitmap != null)
                {
                    sourceRect.set(0, 0, fullBitmap.getWidth(), fullBitmap.getHeight());
                    int padding = (int)(getPadding() + 0.5f);
                    fullDrawRect.set(padding, padding, getWidth() - padding, getHeight() - padding);
                    canvas.drawBitmap(fullBitmap, sourceRect, fullDrawRect, paint);
                }
            }
        }
        else if (requestState == EBitmapRequestsState.FAILED && errorText != null)
        {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(Color.RED);

            Rect bounds = new Rect();
            paint.getTextBounds(errorText, 0, errorText.length(), bounds);

            // Centres the text bounds on the view; drawText takes a baseline, so the text sits
            // somewhat above the exact centre.
            int x = getWidth() / 2 - bounds.width() / 2;
            int y = getHeight() / 2 - bounds.height() / 2;

            canvas.drawText(errorText, x, y, paint);
        }

        // The edit box frame covers the whole view, padding included, so it surrounds the bitmap.
        if (drawEditBox)
        {
            fullDrawRect.set(0, 0, getWidth(), getHeight());
            editBoxDrawable.setBounds(fullDrawRect);
            editBoxDrawable.draw(canvas);
        }

        // Only free-text annotations draw a text cursor or selection over their bitmap.
        if (annotation instanceof FreeTextAnnotation)
        {
            drawSelection(canvas);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Set once and never cleared here; from this point the view has real width and height.
        hasLayout = true;
    }

    public void setKeepAspect(boolean keepAspect)
    {
        this.keepAspect = keepAspect;
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        // Reports the view as a text editor only after attachTextEditor, so the IME connects only
        // in that case.
        return textEditor != null;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Input connections come from the text editor; without one the view offers no connection.
        if (textEditor != null)
            return textEditor.onCreateInputConnection(outAttrs);

        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // always send some special keys

        if (keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_SOFT_RIGHT)
            return super.onKeyDown(keyCode, event);

        // 1 and -1 both mean handled; 0 falls back to the normal View handling.
        int result = dispatchKey(keyCode, event, null);
        return result != 0 ? true : super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        // dispatchKey gets a synthetic down event as its event and the original multiple event as
        // its third argument, so the key listener can try onKeyOther first.
        KeyEvent downEvent = KeyEvent.changeAction(event, KeyEvent.ACTION_DOWN);
        int result = dispatchKey(keyCode, downEvent, event);
        if (result == 0)
            return super.onKeyMultiple(keyCode, repeatCount, event);
        if (result == -1)
            return true;

        // Replays the rest of the repeat as up/down pairs after the first down was sent: with
        // repeatCount 4, looper starts at 3 and the loop runs twice.
        int looper = repeatCount - 1;
        KeyEvent ev = KeyEvent.changeAction(event, KeyEvent.ACTION_UP);
        if (result == 1)
        {
            textEditor.onKeyUp(this, keyCode, ev);
            while (--looper > 0)
            {
                textEditor.onKeyDown(this, keyCode, downEvent);
                textEditor.onKeyUp(this, keyCode, ev);
            }
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // A disabled view sends key-up events straight to the View default, like dispatchKey does
        // for key-down.
        if (!isEnabled())
        {
            return super.onKeyUp(keyCode, event);
        }

        // Key-up goes to the text editor only when it has a key listener, matching the check in
        // dispatchKey.
        if (textEditor != null && textEditor.keyListener != null)
        {
            if (textEditor.onKeyUp(this, keyCode, event))
            {
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    // returns:
    // -1 if the key listener handled the event fully
    // 0 no action was done
    // 1 the key was handled, the caller can send further key events afterward
    private int dispatchKey(int keyCode, KeyEvent event, KeyEvent downEvent)
    {
        // Disabled views report no action, so the caller falls back to View handling.
        if (!isEnabled())
        {
            return 0;
        }

        if (textEditor != null && textEditor.keyListener != null)
        {
            boolean dispatched = true;

            // The third argument is non-null only from onKeyMultiple, where the whole multiple
            // event is first offered to the listener's onKeyOther inside a batch edit.
            if (downEvent != null)
            {
                try
                {
                    TextEditor editor = textEditor;
                    editor.inputConnection.beginBatchEdit();
                    boolean handled =
                        editor.keyListener.onKeyOther(this, editor.inputConnection.getEditable(), downEvent);
                    editor.inputConnection.endBatchEdit();
                    if (handled)
                    {
                        // onKeyOther took the whole event, so no single down/up replay is needed.
                        return -1;
                    }
                    // Not handled by onKeyOther: dispatched stays false, so no key-down is sent
                    // and the method returns 0.
                    dispatched = false;
                }
                catch (AbstractMethodError e)
                {
                    dispatched = true;
                }
            }

            if (dispatched)
            {
                // A handled key-down returns 1, which lets onKeyMultiple replay the rest of the
                // repeat.
                if (textEditor.onKeyDown(this, keyCode, event))
                {
                    return 1;
                }

                // arrow keys are always consumed
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                {
                    // Returning 1 for arrows stops them from moving focus away from the editor
                    // even when the editor ignored them.
                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Draws over the annotation bitmap either the composing underline and cursor, for an empty
     * selection, or the filled selection shape. Text quadrilaterals are in page pixels and are
     * shifted by the fragment offset into view coordinates.
     */
    protected final void drawSelection(Canvas canvas)
    {
        if (textEditor != null)
        {
            TextEditor editor = textEditor;
            // Readies the editor before its selection and cursor positions are read.
            editor.prepareDraw();
            AnnotationView view = editor.view;
            float offsetX = view.getVisibleFragmentOffsetX();
            float offsetY = view.getVisibleFragmentOffsetY();
            // Limits drawing to the rendered fragment's area within the view.
            editor.clipRect.set(0.0f, 0.0f, view.getVisibleFragmentRect().width(),
                view.getVisibleFragmentRect().height());
            editor.clipRect.offset(offsetX, offsetY);

            int selectionStart = editor.selection.start;
            int selectionEnd = editor.selection.end;

            if (selectionStart == selectionEnd)
            {
                // The clip is applied only in the cursor branch; the selection branch clips its
                // path through addQuadrilateralToPath instead.
                canvas.clipRect(editor.clipRect);

                // underline the composing text
                if (editor.inputConnection != null)
                {
                    PDFText text = editor.selection.text;
                    int composingStart =
                        TextInputConnection.getComposingSpanStart(editor.inputConnection.getEditable());
                    int composingEnd =
                        TextInputConnection.getComposingSpanEnd(editor.inputConnection.getEditable());
                    // The composing span can run past the PDF text after edits, so its end is
                    // clamped to the text length.
                    int length = text.length();
                    if (composingEnd > length)
                    {
                        composingEnd = length;
                    }
                    if (composingStart >= 0 && composingStart < composingEnd)
                    {
                        // Moves the PDFText selection to the composing range to get its
                        // quadrilaterals; restoreTextSelection below puts back the user's
                        // selection.
                        text.setCursor(composingStart, false);
                        text.setCursor(composingEnd, true);
                        editor.paint.setStyle(Paint.Style.STROKE);
                        editor.paint.setColor(editor.composingColor);
                        editor.paint.setStrokeWidth(0.0f);
                        for (int i = 0; i < text.quadrilaterals(); i++)
                        {
                            PDFQuadrilateral quadrilateral = text.getQuadrilateral(i);
                            // Draws each quad's top edge from corner 1 to corner 2 as a hairline
                            // (stroke width 0) in the composing colour.
                            canvas.drawLine(quadrilateral.x1 + offsetX, quadrilateral.y1 + offsetY,
                                quadrilateral.x2 + offsetX, quadrilateral.y2 + offsetY, editor.paint);
                        }
                        editor.selection.restoreTextSelection();
                    }
                }

                // draw the cursor, split in two halves when there is a second cursor position
                if (editor.showCursor)
                {
                    SelectionHandles selection = editor.selection;
                    // Refreshes cursorTop and cursorBottom before they are read below.
                    selection.updateCursorPosition(null);
                    editor.paint.setStyle(Paint.Style.STROKE);
                    editor.paint.setColor(Color.BLACK);
                    editor.paint.setStrokeWidth(0.0f);
                    if (selection.getSecondCursorTop() != null)
                    {
                        // With two cursor positions, the first line runs from the middle of the
                        // first cursor to its bottom and the second from the top of the second
                        // cursor to its middle, so each shows as half a caret.
                        canvas.drawLine(selection.cursorTop.x + offsetX,
                            (selection.cursorTop.y + selection.cursorBottom.y) / 2 + offsetY,
                            selection.cursorBottom.x + offsetX, selection.cursorBottom.y + offsetY,
                            editor.paint);
                        canvas.drawLine(selection.getSecondCursorTop().x + offsetX,
                            selection.getSecondCursorTop().y + offsetY,
                            selection.getSecondCursorBottom().x + offsetX,
                            (selection.getSecondCursorBottom().y + selection.getSecondCursorTop().y) / 2
                                + offsetY, editor.paint);
                    }
                    else
                    {
                        canvas.drawLine(selection.cursorTop.x + offsetX, selection.cursorTop.y + offsetY,
                            selection.cursorBottom.x + offsetX, selection.cursorBottom.y + offsetY,
                            editor.paint);
                    }
                }
            }
            else
            {
                PDFText text = editor.selection.text;
                // Same clamp as the composing range: the selection end may exceed the current text
                // length.
                if (selectionEnd > text.length())
                {
                    selectionEnd = text.length();
                }
                if (selectionStart >= 0 && selectionStart < selectionEnd)
                {
                    text.setCursor(selectionStart, false);
                    text.setCursor(selectionEnd, true);
                    editor.paint.setStyle(Paint.Style.FILL);
                    editor.paint.setColor(editor.selectionColor);
                    editor.selectionPath.reset();
                    PDFMatrix matrix = new PDFMatrix();
                    // The matrix shifts each quad by the fragment offset as it is added to the
                    // path, clipped to clipRect.
                    matrix.translate(offsetX, offsetY);
                    for (int i = 0; i < text.quadrilaterals(); i++)
                    {
                        PDFQuadrilateral quadrilateral = text.getQuadrilateral(i);
                        Utils.addQuadrilateralToPath(editor.selectionPath, quadrilateral, matrix,
                            editor.clipRect);
                    }
                    canvas.drawPath(editor.selectionPath, editor.paint);
                    // Puts back the selection that setCursor replaced while the quads were read.
                    editor.selection.restoreTextSelection();
                }
            }
        }
    }

    public RectF getBoundingBox()
    {
        return boundingBox;
    }

    public Rect getVisibleFragmentRect()
    {
        return visibleFragment;
    }

    /**
     * X in view coordinates where the fragment starts: padding plus the fragment's left minus the
     * box's left in page pixels.
     */
    public float getVisibleFragmentOffsetX()
    {
        return getPadding() + getVisibleFragmentRect().left - getBoundingBox().left;
    }

    public float getVisibleFragmentOffsetY()
    {
        return getPadding() + getVisibleFragmentRect().top - getBoundingBox().top;
    }

    /**
     * Fragment origin in the parent's coordinates, found by adding the view's own left position.
     */
    public float getVisibleLeft()
    {
        return getLeft() + getVisibleFragmentOffsetX();
    }

    public float getVisibleTop()
    {
        return getTop() + getVisibleFragmentOffsetY();
    }

    /**
     * Creates a fresh TextEditor bound to this view and the given selection handles, with the
     * shared system TextKeyListener; after this onCheckIsTextEditor returns true and keys reach
     * the editor.
     */
    public final void attachTextEditor(SelectionHandles selection, boolean markup)
    {
        textEditor = new TextEditor();
        // Carries over any mapping set before the editor existed.
        textEditor.setCharMapping(charMapping);
        TextEditor editor = textEditor;
        TextKeyListener keyListener = TextKeyListener.getInstance();
        editor.view = this;
        editor.selection = selection;
        editor.keyListener = keyListener;
        editor.markup = markup;
        editor.inputMethodManager =
            (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        editor.composingColor = getContext().getResources().getColor(R.color.text_edit_composing_span_color);
        editor.selectionColor = getContext().getResources().getColor(R.color.pdf_selection_color);
    }

    /**
     * Maps the annotation's page rectangle, for the page's rotation, into page pixels. The (left,
     * bottom) and (right, top) corners are converted and then ordered, since the PDF y axis points
     * up and rotation can swap or flip axes.
     */
    public final void updateBoundingBox() throws PDFError
    {
        PDFRect pageRect = annotation.getBoundingRect(visiblePage.pdfPage.getRotation());
        PDFMatrix matrix = makeContentMatrix();

        PDFPoint p1 = new PDFPoint(pageRect.left(), pageRect.bottom());
        PDFPoint p2 = new PDFPoint(pageRect.right(), pageRect.top());

        p1.convert(matrix);
        p2.convert(matrix);

        float x1 = p1.x;
        float y1 = p1.y;

        float x2 = p2.x;
        float y2 = p2.y;

        // Sorting the converted coordinates keeps left <= right and top <= bottom whatever the
        // transform did.
        if (x1 < x2)
        {
            getBoundingBox().left = x1;
            getBoundingBox().right = x2;
        }
        else
        {
            getBoundingBox().left = x2;
            getBoundingBox().right = x1;
        }

        if (y1 < y2)
        {
            getBoundingBox().top = y1;
            getBoundingBox().bottom = y2;
        }
        else
        {
            getBoundingBox().top = y2;
            getBoundingBox().bottom = y1;
        }

    }

    /**
     * A move shifts opposite edges by the same delta; passing resizeDirect false means the
     * minimum-size check never restores a side.
     */
    public final void moveBoundingBox(RectF anchor, float deltaX, float deltaY) throws PDFError
    {
        adjustBoundingBox(anchor, deltaX, deltaY, deltaX, deltaY, false);
    }

    /**
     * Sets the box to anchor plus a delta per edge, keeps it inside the page and writes it to the
     * annotation. The anchor is the box where the gesture began, so deltas are totals, not
     * increments.
     */
    public final void adjustBoundingBox(RectF anchor, float deltaLeft, float deltaTop,
        float deltaRight, float deltaBottom, boolean resizeDirect) throws PDFError
    {
        float pageWidth = visiblePage.getWidthPx();
        float pageHeight = visiblePage.getHeightPx();

        RectF bbox = getBoundingBox();

        previousBox.set(bbox);
        bbox.set(anchor);
        bbox.left += deltaLeft;
        bbox.top += deltaTop;
        bbox.right += deltaRight;
        bbox.bottom += deltaBottom;

        // When a drag pushes one edge past the other, edges are swapped and so are their deltas,
        // so the page-edge checks below test the delta that now belongs to each edge.
        if (bbox.left > bbox.right)
        {
            float temp = bbox.left;
            bbox.left = bbox.right;
            bbox.right = temp;

            temp = deltaLeft;
            deltaLeft = deltaRight;
            deltaRight = temp;
        }

        if (bbox.top > bbox.bottom)
        {
            float temp = bbox.top;
            bbox.top = bbox.bottom;
            bbox.bottom = temp;

            temp = deltaTop;
            deltaTop = deltaBottom;
            deltaBottom = temp;
        }

        // An edge that moved past the page is pinned to it and the box keeps its previous width:
        // with a previous width 100, a left edge dragged to -10 gives left 0 and right 100.
        if (deltaLeft != 0 && bbox.left < 0)
        {
            bbox.left = 0;
            bbox.right = previousBox.width();
        }

        if (deltaRight != 0 && bbox.right > pageWidth)
        {
            bbox.left = pageWidth - previousBox.width();
            bbox.right = pageWidth;
        }

        // Same pinning for the vertical edges, using the previous height.
        if (deltaTop != 0 && bbox.top < 0)
        {
            bbox.top = 0;
            bbox.bottom = previousBox.height();
        }

        if (deltaBottom != 0 && bbox.bottom > pageHeight)
        {
            bbox.top = pageHeight - previousBox.height();
            bbox.bottom = pageHeight;
        }

        applyBoundingBox(bbox, resizeDirect);
    }

    /**
     * Turns a page-pixel box into page units through the inverse of the content matrix and stores
     * it on the annotation. When resizeDirect is set, it first restores any side that would drop
     * below the minimum size.
     */
    private void applyBoundingBox(RectF bbox, boolean resizeDirect) throws PDFError
    {
        PDFMatrix matrix = makeContentMatrix();
        // bottom and top are paired with the PDF bottom and top corners, matching the corner order
        // in updateBoundingBox.
        PDFPoint p1 = new PDFPoint(bbox.left, bbox.bottom);
        PDFPoint p2 = new PDFPoint(bbox.right, bbox.top);

        // minimal visible size in page units
        float minSize = minVisibleSize / getPage().getZoom();

        // When the matrix is null or cannot be inverted the annotation is left unchanged, even
        // though bbox already holds the new values.
        if (matrix != null && matrix.invert())
        {
            p1.convert(matrix);
            p2.convert(matrix);

            int pageRotation = visiblePage.pdfPage.getRotation();
            PDFSize pageSize = annotation.getMinSize(pageRotation);
            PDFRect pageRect = annotation.getBoundingRect(pageRotation);

            // convert to page dimensions units
            float width = Math.abs(p1.x - p2.x);
            float height = Math.abs(p1.y - p2.y);

            // keep the previous width and height if the annotation would become smaller than its
            // minimal size
            boolean resetWidth = (width < pageSize.width || width < minSize) && width < pageRect.width();
            boolean resetHeight =
                (height < pageSize.height || height < minSize) && height < pageRect.height();

            if (resizeDirect)
            {
                // Without keepAspect, a too-small width alone is reset; with keepAspect, width is
                // reset only when height is also too small. The view edge returns to previousBox
                // and the page edge to the annotation's current rect.
                if (resetWidth && !keepAspect || resetHeight && resetWidth)
                {
                    bbox.left = previousBox.left;
                    bbox.right = previousBox.right;

                    p1.x = pageRect.left();
                    p2.x = pageRect.right();
                }

                if (resetHeight && !keepAspect || resetWidth && resetHeight)
                {
                    bbox.top = previousBox.top;
                    bbox.bottom = previousBox.bottom;

                    p1.y = pageRect.bottom();
                    p2.y = pageRect.top();
                }
            }

            // For a move (resizeDirect false) no side is restored, so the box is written as
            // computed.
            annotation.setBoundingRect(pageRotation, p1, p2);
        }
    }

    /**
     * Scales the anchor box about its top-left corner and applies it as a direct resize. For
     * anchor 100 x 50 at (10, 20) and scale 2, the new right is 210 and the new bottom is 120.
     */
    public final void resizeBoundingBox(RectF anchor, float scale) throws PDFError
    {
        float pageWidth = visiblePage.getWidthPx();
        float pageHeight = visiblePage.getHeightPx();

        RectF bbox = getBoundingBox();

        previousBox.set(bbox);

        bbox.set(anchor);
        float newWidth = bbox.width() * scale;
        float newHeight = bbox.height() * scale;

        float newRight = bbox.left + newWidth;
        float newBottom = bbox.top + newHeight;

        // Rejects negative scales and results past the right or bottom page edge; then the view
        // box is left equal to anchor and the annotation is not changed.
        if (newRight < bbox.left || newBottom < bbox.top || newRight > pageWidth
            || newBottom > pageHeight)
        {
            return;
        }

        bbox.right = newRight;
        bbox.bottom = newBottom;

        applyBoundingBox(bbox, true);
    }

    public Annotation getAnnotation()
    {
        return annotation;
    }

    public VisiblePage getPage()
    {
        return visiblePage;
    }

    /**
     * Widgets return their form field's value for text and choice fields; any other annotation or
     * field type returns the annotation's contents.
     */
    public String getTextContent()
    {
        Annotation annotation = getAnnotation();
        if (annotation instanceof WidgetAnnotation)
        {
            PDFFormField field = ((WidgetAnnotation)annotation).getField();
            if (field instanceof PDFTextFormField)
            {
                return ((PDFTextFormField)field).getValue();
            }
            else if (field instanceof PDFChoiceField)
            {
                return ((PDFChoiceField)field).getValue();
            }
        }
        return annotation.getContents();
    }

    public boolean setTextContent(String text) throws PDFError
    {
        // Compares against the annotation's contents, not the widget field value that
        // getTextContent may return.
        String currentValue = getAnnotation().getContents();
        if (!currentValue.equals(text))
        {
            annotationEditor.setContents(text, false);
            // The contents changed, so the editor refreshes and the appearance stream is rebuilt.
            refreshEditor(true);
            return true;
        }
        else
        {
            return false;
        }
    }

    public void refreshEditor(boolean updateAp) throws PDFError
    {
        // Refresh runs before the appearance update, so the appearance is built from the refreshed
        // state.
        annotationEditor.refresh();

        if (updateAp)
        {
            annotationEditor.updateAppearance();
        }
    }

    public final void notifyListenerStart()
    {
        // Each link from the editor's page to its view's listener is checked, so a missing page,
        // view or listener sends no event.
        if (annotationEditor.getPage() != null && annotationEditor.getPage().view != null)
        {
            if (annotationEditor.getPage().view.getOnSateChangeListener() != null)
            {
                annotationEditor.getPage().view.getOnSateChangeListener().onEditStart();
            }
        }
    }

    public final void notifyListenerEnd()
    {
        if (annotationEditor.getPage() != null && annotationEditor.getPage().view != null)
        {
            if (annotationEditor.getPage().view.getOnSateChangeListener() != null)
            {
                annotationEditor.getPage().view.getOnSateChangeListener().onEditEnd();
            }
        }
    }

    /**
     * Drops a queued fragment request but keeps a queued full-view one, discards the current
     * fragment, and sets ABORTED so a request still running will not install its bitmap when it
     * finishes.
     */
    public final void abortBitmapRequest()
    {
        if (pendingRequest != null && !pendingRequest.fullView)
        {
            pendingRequest = null;
        }
        fragmentBitmap = null;
        setBitmapRequestState(EBitmapRequestsState.ABORTED);
        invalidate();
    }

    /**
     * Also hides the edit box; the request state is left unchanged.
     */
    public final void clearBitmaps()
    {
        fragmentBitmap = null;
        fullBitmap = null;
        drawEditBox = false;
        invalidate();
    }

    /**
     * Renders the whole annotation synchronously at the page's current zoom. For a 612-unit-wide
     * page at zoom 1.5, w is 918; the annotation's corners are mapped into that w x h space to get
     * its pixel offset and size.
     */
    public final void requestBitmap() throws PDFError
    {
        float zoom = visiblePage.view.getPageZoom(visiblePage.pageNumber);
        PDFRect pageRect = annotation.getBoundingRect(visiblePage.pdfPage.getRotation());

        int w = (int)(visiblePage.pageWidth * zoom + 0.5f);
        int h = (int)(visiblePage.pageHeight * zoom + 0.5f);
        // An empty page size would make BitmapRequest throw, so the request is skipped instead.
        if (w <= 0 || h <= 0)
        {
            return;
        }

        PDFMatrix out = visiblePage.pdfPage.makeTransformMappingContentToRect(0, 0, w, h);

        PDFPoint p1 = new PDFPoint(pageRect.left(), pageRect.bottom());
        PDFPoint p2 = new PDFPoint(pageRect.right(), pageRect.top());

        p1.convert(out);
        p2.convert(out);

        int fullWidth = (int)(Math.abs(p1.x - p2.x) + 0.5f);
        int fullHeight = (int)(Math.abs(p1.y - p2.y) + 0.5f);

        int fullPageX = (int)(Math.min(p1.x, p2.x) + 0.5f);
        int fullPageY = (int)(Math.min(p1.y, p2.y) + 0.5f);

        BitmapRequest request =
            new BitmapRequest(true, fullPageX, fullPageY, fullWidth, fullHeight, w, h);

        startBitmapRequest(request, false);
    }

    /**
     * Renders only the given page-pixel rectangle of the annotation, relative to the page at its
     * current pixel size.
     */
    public void requestFragment(boolean doAsync, Rect source)
    {
        int w = visiblePage.getWidthPx();
        int h = visiblePage.getHeightPx();
        BitmapRequest request =
            new BitmapRequest(false, source.left, source.top, source.width(), source.height(), w, h);
        startBitmapRequest(request, doAsync);
    }

    /**
     * Async requests start only when the state is COMPLETE; otherwise they replace any queued
     * request, so only the newest waits. Sync requests run at once, whatever the state.
     */
    private void startBitmapRequest(BitmapRequest request, boolean doAsync)
    {

        new StringBuilder().append("startBitmapRequest ").append(doAsync).append(" ")
            .append(requestState);

        // The old error is cleared so onDraw does not show it while the new request runs.
        errorText = null;
        if (doAsync)
        {
            if (requestState != EBitmapRequestsState.COMPLETE)
            {
                pendingRequest = request;
            }
            else
            {
                pendingRequest = null;
                setBitmapRequestState(EBitmapRequestsState.STARTED);
                if (!request.fullView)
                {
                    // A new fragment makes the old one stale, so it is dropped as the background
                    // render starts; a full-view request keeps the current bitmaps.
                    fragmentBitmap = null;
                }
                BackgroundTasks.execute(request);
            }
        }
        else
        {
            setBitmapRequestState(EBitmapRequestsState.STARTED);

            Exception e = null;
            try
            {
                // Any exception from rendering is passed to onRequestFinished, which turns it into
                // errorText and the FAILED state.
                request.doInBackground();
            }
            catch (Exception ex)
            {
                Log.e("RequestQueue", "Exception in onAsyncExec", ex);
                e = ex;
            }

            request.onRequestFinished(e);
        }
    }

    public void setDrawEditBox(boolean show)
    {
        drawEditBox = show;
    }

    public float getPadding()
    {
        return padding;
    }

    /**
     * Keeps the exact float for drawing and gives the View the truncated int padding on all four
     * sides.
     */
    public void setPadding(float padding)
    {
        this.padding = padding;
        int ipadding = (int)padding;
        super.setPadding(ipadding, ipadding, ipadding, ipadding);
    }

    protected Annotation.AppearanceMode getAppearanceMode()
    {
        return Annotation.AppearanceMode.APPEARANCE_NORMAL;
    }

    public PDFText getPDFText()
    {
        // Null until a text editor is attached; the text comes from its selection handles.
        return textEditor != null ? textEditor.selection.text : null;
    }

    public TextEditor getTextEditor()
    {
        return textEditor;
    }

    public void setCharMapping(TextEditor.CharMapping charMapping)
    {
        this.charMapping = charMapping;
        if (textEditor != null)
        {
            textEditor.setCharMapping(charMapping);
        }
    }

    public TextEditor.CharMapping getCharMapping()
    {
        return charMapping;
    }

    public EBitmapRequestsState getBitmapRequestState()
    {
        return requestState;
    }

    /**
     * Calls the hook only on a real change and passes the old state, so subclasses see each
     * transition once.
     */
    protected void setBitmapRequestState(EBitmapRequestsState requestState)
    {
        if (this.requestState != requestState)
        {
            EBitmapRequestsState oldRequestState = this.requestState;
            this.requestState = requestState;
            onBitmapRequestStateChanged(oldRequestState);
        }
    }

    /**
     * Empty hook for subclasses, called after requestState has changed.
     */
    protected void onBitmapRequestStateChanged(EBitmapRequestsState previousState)
    {

    }

    /**
     * Maps PDF page content onto a rectangle the size of the page in pixels; boundingBox lives in
     * this pixel space.
     */
    public final PDFMatrix makeContentMatrix() throws PDFError
    {
        return visiblePage.pdfPage.makeTransformMappingContentToRect(0, 0,
            visiblePage.getWidthPx(), visiblePage.getHeightPx());
    }


    /**
     * Life cycle of bitmap requests: STARTED while rendering, BITMAP_LOADED until the next draw,
     * then COMPLETE; FAILED keeps the error text, and ABORTED blocks a finishing result from being
     * installed.
     */
    public enum EBitmapRequestsState
    {
        STARTED, ABORTED, BITMAP_LOADED, COMPLETE, FAILED
    }

    /**
     * One render of the annotation, either the whole annotation (fullView) or a fragment, into a
     * bitmap of fragmentWidth x fragmentHeight. It runs on BackgroundTasks for async requests or
     * directly for sync ones.
     */
    public final class BitmapRequest
        extends BackgroundTasks.DocumentTask
    {

        private boolean fullView;
        private int offsetX;
        private int offsetY;
        private int fragmentWidth;
        private int fragmentHeight;
        private int pageWidth;
        private int pageHeight;
        PDFPage page;

        private Bitmap resultBitmap;
        private boolean needsLayout;

        public BitmapRequest(boolean fullView, int offsetX, int offsetY, int fragmentWidth,
            int fragmentHeight, int pageWidth, int pageHeight)
        {
            super(visiblePage.pdfPage.getDocument());
            // Zero or negative page sizes are refused here; requestBitmap checks them first to
            // avoid this exception.
            if (pageWidth <= 0 || pageHeight <= 0)
            {
                throw new IllegalArgumentException();
            }

            this.page = visiblePage.pdfPage;
            this.fullView = fullView;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.fragmentWidth = fragmentWidth;
            this.fragmentHeight = fragmentHeight;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            // Layout is requested after loading for full views, or when the fragment plus padding
            // on both sides differs from the view size: a 100 x 50 fragment with padding 8 needs a
            // 116 x 66 view.
            this.needsLayout = this.fullView || this.fragmentWidth + 2 * getPadding() != getWidth()
                || this.fragmentHeight + 2 * getPadding() != getHeight();
        }

        @Override
        public final void doInBackground()
            throws PDFError
        {
            // The editor's text, if any, is passed to the renderer together with the annotation.
            PDFText text = getPDFText();
            long time = System.currentTimeMillis();
            new StringBuilder().append("onAsyncExec ").append(text).append(" ").append(getWidth())
                .append(" (").append(offsetX).append(" ").append(offsetY).append(") (")
                .append(pageWidth).append(" ").append(pageHeight).append(") (")
                .append(fragmentWidth).append(" ").append(fragmentHeight).append(") ")
                .append(AnnotationView.this.getAppearanceMode());
            // Shifting the page rectangle by minus the offset puts the fragment's top-left corner
            // at the bitmap origin, so only the requested area fills the bitmap.
            PDFMatrix translate = page.makeTransformMappingContentToRect(-offsetX, -offsetY,
                pageWidth, pageHeight);
            resultBitmap = page.loadAnnotationBitmap(annotation, translate, fragmentWidth,
                fragmentHeight, AnnotationView.this.getAppearanceMode(), text);
            new StringBuilder().append("onAsyncExec end ").append(System.currentTimeMillis() - time);
        }

        @Override
        public final void onRequestFinished(Throwable e)
        {
            if (e == null)
            {
                if (resultBitmap != null)
                {
                    new StringBuilder().append("onRequestFinished ").append(fullView).append(" ")
                        .append(resultBitmap.getWidth());
                    // An abort during rendering keeps the result from replacing either bitmap, but
                    // the state still moves to BITMAP_LOADED, so the next draw can start the
                    // queued request.
                    if (requestState != EBitmapRequestsState.ABORTED)
                    {
                        if (fullView)
                        {
                            fullBitmap = resultBitmap;
                        }
                        else
                        {
                            fragmentBitmap = resultBitmap;
                            // The fragment rectangle is updated together with its bitmap, so
                            // onDraw places the new bitmap correctly.
                            getVisibleFragmentRect().set(offsetX, offsetY, offsetX + fragmentWidth,
                                offsetY + fragmentHeight);
                        }
                    }
                    setBitmapRequestState(EBitmapRequestsState.BITMAP_LOADED);

                    if (needsLayout)
                    {
                        requestLayout();
                    }
                    invalidate();
                }
                else
                {
                    // With no bitmap the fragment area is still recorded and the state goes
                    // straight to COMPLETE, so onDraw does not start a queued request.
                    if (!fullView)
                    {
                        getVisibleFragmentRect().set(offsetX, offsetY, offsetX + fragmentWidth,
                            offsetY + fragmentHeight);
                    }
                    setBitmapRequestState(EBitmapRequestsState.COMPLETE);
                }
            }
            else
            {
                // The error becomes text drawn by onDraw; the old bitmaps are kept, and onDraw
                // draws them in place of the error when any exist.
                errorText = Utils.getErrorMessage(getContext(), e);
                setBitmapRequestState(EBitmapRequestsState.FAILED);
            }
        }
    }
}
