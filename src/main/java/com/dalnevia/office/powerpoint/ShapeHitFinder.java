package com.dalnevia.office.powerpoint;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Pair;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;

import com.fenlerel.edittext.Layout;
import com.fenlerel.edittext.popup.TextPopupMenu;
import com.dalnevia.android.ui.menu.MenuHelper;

import org.apache.poi.hslf.model.Hyperlink;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.TextShape;

/**
 * What touches on the slide do while shapes are edited (the viewer's normal mode): a press marks
 * the shape under it for the slide view (a long press then opens its editor), the slide's text
 * selection is drawn, the menus are prepared. The text selection mode of reading extends it.
 */
public class ShapeHitFinder
{
    /** What became of a touch: whether it was taken, and whether the slide view still gets it. */
    public static final class TouchResult
    {
        public final boolean handled;
        public final boolean passToView;

        public TouchResult(boolean handled)
        {
            this(handled, !handled);
        }

        public TouchResult(boolean handled, boolean passToView)
        {
            this.handled = handled;
            this.passToView = passToView;
        }
    }

    protected final PowerPointViewer viewer;
    protected final SlideViewV2 slideView;
    /** The shape whose text is selected, or null. */
    protected TextShape selectedShape;
    /** The laid-out text of the selected shape. */
    protected Layout layout;
    /** The selection changed and is drawn again. */
    protected boolean dirty;
    /** The pointer shown over text. */
    protected PointerIcon cursorPosition;
    /** A frame drawn with the mouse over text (view pixels), or null; a release in it selects its text. */
    RectF selectionRect;
    private TextPopupMenu popupMenu;
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ShapeHitFinder(PowerPointViewer viewer)
    {
        this.viewer = viewer;
        this.slideView = viewer.getSlideView();
        selectionPaint.setColor(SlideViewV2.searchHighlightColor);
        selectionPaint.setStyle(Paint.Style.FILL);
    }

    // --- touch

    /** A touch on the slide. */
    public TouchResult onTouch(MotionEvent event)
    {
        return handleTouch(event);
    }

    /** A press marks the shape under it; the slide view keeps the touch. */
    public TouchResult handleTouch(MotionEvent event)
    {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !viewer.slideShowMode)
        {
            boolean taken = slideView.selectShapeAt(event);
            return new TouchResult(taken, true);
        }
        return new TouchResult(false, true);
    }

    /** A view of the slide's popups was clicked; true when the slide goes on as before. */
    public boolean handleClick(View view)
    {
        if (view.getId() == R.id.popup_open_link)
        {
            Shape shape = slideView.getEditShape() != null ? slideView.getEditShape() : slideView.pressedShape;
            Hyperlink link = shape != null ? shape._hyperlink : null;
            if (link != null)
                HyperlinkHandler.handleHyperlink(link._address, viewer.slideNavigator(), viewer.getContext(), viewer.document, shape, 0);
        }
        return true;
    }

    /** A shape came into focus at a place of the view: the view scrolls to show it. */
    public void onShapeFocused(RectF viewRect)
    {
        int dx = 0;
        int dy = 0;
        if (viewRect.left < 0)
            dx = (int) viewRect.left;
        else if (viewRect.right > slideView.getWidth())
            dx = (int) Math.min(viewRect.left, viewRect.right - slideView.getWidth());
        if (viewRect.top < 0)
            dy = (int) viewRect.top;
        else if (viewRect.bottom > slideView.getHeight())
            dy = (int) Math.min(viewRect.top, viewRect.bottom - slideView.getHeight());
        if (dx != 0 || dy != 0)
            slideView.scrollToPosition(slideView.getScrollX() + dx, slideView.getScrollY() + dy);
    }

    /** Sets the pointer shown over the slide's text. */
    protected final void setCursor(PointerIcon icon)
    {
        cursorPosition = icon;
        if (icon != null)
            slideView.setPointerIcon(icon);
    }

    public void attachTouchListener()
    {
        setTouchListener(viewer.getSlideContainer(), null);
    }

    protected final void setTouchListener(View view, View.OnTouchListener listener)
    {
        if (view != null)
            view.setOnTouchListener(listener);
    }

    public void attachGestureDetector()
    {
        viewer.getEditorView().setGestureDetector(null);
    }

    public void onFocusChange(boolean hasFocus)
    {
        if (!hasFocus && popupMenu != null)
            popupMenu.dismiss();
    }

    /** The mode ends. */
    public void onDeactivate()
    {
        reset();
        if (popupMenu != null)
            popupMenu.dismiss();
    }

    public void onDetach()
    {
        reset();
    }

    /** No text is selected any more. */
    public void reset()
    {
        if (selectedShape != null)
        {
            selectedShape.selectedFrom = -1;
            selectedShape.selectedTo = -1;
        }
        selectedShape = null;
        layout = null;
        dirty = false;
    }

    // --- text selection

    public boolean hasSelection()
    {
        return selectedShape != null && selectedShape.selectedFrom >= 0
                && selectedShape.selectedFrom != selectedShape.selectedTo;
    }

    /** The character of a shape's text at a slide point, and the laid-out text. */
    protected final Pair<Integer, Layout> getCharIndexAndLayout(TextShape shape, float x, float y)
    {
        return getSelectionAt(shape, x, y);
    }

    /** The character of a shape's text at a slide point (points), and the laid-out text. */
    public static Pair<Integer, Layout> getSelectionAt(TextShape shape, float x, float y)
    {
        Layout text = new org.apache.poi.hslf.model.TextPainter(shape).a(PowerPointContext.get(), null);
        RectF bounds = shape.h();
        float[] point = {x, y};
        if (shape.L() != 0)
        {
            Matrix m = new Matrix();
            m.setRotate(-shape.L(), bounds.centerX(), bounds.centerY());
            m.mapPoints(point);
        }
        float top = org.apache.poi.hslf.model.TextPainter.a(bounds, text, shape);
        int line = text.getLineForVertical(Math.round(point[1] - top));
        int offset = text.getOffsetForHorizontal(line, point[0] - bounds.left);
        return new Pair<Integer, Layout>(offset, text);
    }

    /** Selects the text of the shape under a frame (view pixels): from its top left to its bottom right. */
    final void selectInRect(RectF frame)
    {
        SlideViewV2.ScrollZoomMapper map = slideView.coordinates;
        slideView.hitTester.slide = slideView.getSlide();
        Shape shape = slideView.hitTester.findShapeAt(map.toSlideX(frame.centerX()), map.toSlideY(frame.centerY()));
        selectionRect = null;
        if (!(shape instanceof TextShape))
            return;
        TextShape text = (TextShape) shape;
        int from = getSelectionAt(text, map.toSlideX(frame.left), map.toSlideY(frame.top)).first;
        Pair<Integer, Layout> to = getSelectionAt(text, map.toSlideX(frame.right), map.toSlideY(frame.bottom));
        selectedShape = text;
        layout = to.second;
        text.selectedFrom = Math.min(from, to.first);
        text.selectedTo = Math.max(from, to.first);
        dirty = true;
        slideView.invalidate();
    }

    /** Where (view pixels) the menu over the selected text shows: above the selection's start. */
    final android.graphics.Point popupPosition()
    {
        if (selectedShape == null)
            return new android.graphics.Point(0, 0);
        RectF bounds = selectedShape.getAnchor();
        SlideViewV2.ScrollZoomMapper map = slideView.coordinates;
        return new android.graphics.Point(Math.round(map.toScreenX(bounds.left)),
                Math.max(0, Math.round(map.toScreenY(bounds.top)) - dpToPx(48)));
    }

    private static int dpToPx(float dp)
    {
        return PowerPointViewer.dpToPx(dp);
    }

    /** Draws the slide's text selection on the tile at (x, y) and scale. */
    public void draw(Canvas canvas, float x, float y, float scale)
    {
        drawHandles(canvas, x, y, scale);
    }

    /** Draws the selected text's highlight. */
    void drawHandles(Canvas canvas, float x, float y, float scale)
    {
        if (!hasSelection())
            return;
        if (layout == null)
            layout = new org.apache.poi.hslf.model.TextPainter(selectedShape).a(PowerPointContext.get(), null);
        Path path = SlideViewV2.buildHighlightPath(selectedShape, layout, x, y, scale);
        canvas.drawPath(path, selectionPaint);
        dirty = false;
    }

    /** Draws a search match; after a search moved to it, the view scrolls to show it. */
    public void drawSearchHighlight(Canvas canvas, float x, float y, Path path, RectF bounds, boolean scrolledToHighlight)
    {
        canvas.drawPath(path, selectionPaint);
        if (scrolledToHighlight)
        {
            final RectF view = new RectF(bounds);
            view.offset(-slideView.getScrollX(), -slideView.getScrollY());
            slideView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    onShapeFocused(view);
                }
            });
        }
    }

    // --- popups

    /** The popup menu over selected text, made on first use. */
    final TextPopupMenu getPopupMenu()
    {
        if (popupMenu == null)
        {
            popupMenu = new TextPopupMenu(viewer.getContext(), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onPopupItemClick(v);
                }
            });
        }
        return popupMenu;
    }

    public void preparePopupMenu(TextPopupMenu popup)
    {
        popup.readOnly = viewer.isReadOnly();
        popup.setEditingEnabled(!viewer.isReadOnly());
    }

    /** A popup item was clicked; true when it was handled here. */
    public boolean onPopupItemClick(View item)
    {
        return false;
    }

    // --- menus

    /** The main menu's items as the mode allows them. */
    protected void prepareMainMenu(Menu menu)
    {
        boolean loaded = viewer.isDocumentLoaded();
        MenuHelper.setEnabled(menu, R.id.pp_save_file_action, viewer.canSaveFile());
        MenuHelper.setEnabled(menu, R.id.pp_save_as_action, loaded);
        MenuHelper.setEnabled(menu, R.id.pp_export_to_pdf_action, loaded);
        MenuHelper.setVisible(menu, R.id.pp_print_as_pdf_action, viewer.canPrint());
        MenuHelper.setEnabled(menu, R.id.pp_start_slideshow_action, viewer.canStartSlideshow());
        MenuHelper.setEnabled(menu, R.id.pp_advance_slides_action, viewer.canStartSlideshow());
        MenuHelper.setEnabled(menu, R.id.pp_outline_action, viewer.hasSlides());
        MenuHelper.setChecked(menu, R.id.pp_outline_action, viewer.isOutlineMode());
        MenuHelper.setEnabled(menu, R.id.pp_goto_slide_action, viewer.hasSlides());
        MenuHelper.setEnabled(menu, R.id.pp_search_action, viewer.hasSlides());
        MenuHelper.setEnabled(menu, R.id.pp_zoom_action, viewer.hasSlides() && !viewer.isOutlineMode());
    }

    /** Fills the menu with the mode's items. */
    protected void populateMenu(Menu menu)
    {
        viewer.fillMenu(menu, false);
    }

    /** The editing items as the mode allows them. */
    protected void prepareEditMenu(Menu menu)
    {
        boolean combined = viewer.useCombinedUndoRedo();
        boolean editing = viewer.editing;
        MenuHelper.setVisible(menu, R.id.pp_undo_action, !combined && editing);
        MenuHelper.setEnabled(menu, R.id.pp_undo_action, viewer.canUndo());
        MenuHelper.setVisible(menu, R.id.pp_redo_action, !combined && editing);
        MenuHelper.setEnabled(menu, R.id.pp_redo_action, viewer.canRedo());
        MenuHelper.setVisibleAndEnabled(menu, R.id.pp_undo_redo_action, combined && editing);
    }

    /** Items a mode adds to the menu. */
    public void addMenuItems(Menu menu)
    {
    }

    /** Switches between reading and editing. */
    public void toggleEditing()
    {
        viewer.setEditModeEnabled(!viewer.editing);
    }
}
