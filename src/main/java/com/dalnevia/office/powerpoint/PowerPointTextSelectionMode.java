/*
 * Handles text selection inside slide shapes for mouse, touch and long-press input. It also sets
 * which main and edit menu items are shown, and runs the copy and lookup actions of the selection
 * popup. On a press, handleTouch hit-tests the slide and finds a character index; findCharIndex
 * also stores the text layout. A mouse drag or a handle drag then rewrites selectedShape's
 * selectedFrom and selectedTo and invalidates the view. drawHandles turns those two offsets into
 * view positions and records each handle's rectangle, minus scroll, so the next ACTION_DOWN can
 * tell whether a handle was grabbed. preparePopupMenu and onPopupItemClick read the same from/to
 * pair, so every path that changes it affects what the popup offers.
 */
package com.dalnevia.office.powerpoint;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.android.AppContext;
import com.fenlerel.android.wrappers.WrappedSpannable;
import com.fenlerel.edittext.Layout;
import com.fenlerel.edittext.SpanUtils;
import com.fenlerel.edittext.TextUtils;
import com.fenlerel.edittext.popup.TextPopupMenu;
import com.fenlerel.analytics.tracking.AnalyticsTracker;
import com.dalnevia.android.ui.menu.MenuHelper;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.powerpoint.slideshowshare.SlideShowShareManager;
import com.dalnevia.office.ui.controls.edit.EditModeController;
import com.dalnevia.office.util.ExternalLinkLauncher;

import java.util.regex.Pattern;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.TextShape;

final class PowerPointTextSelectionMode extends ShapeHitFinder {
    private int tapIndex = -1;      // character index of the initial mouse press
    private boolean multiTouch;     // multi-touch may follow a mouse touch
    /**
     * Handle rectangle in view coordinates with the scroll offset removed, written by drawHandles,
     * tested against the finger on ACTION_DOWN and cleared to null by reset.
     */
    private Rect leftHandleBounds;
    private Rect rightHandleBounds;
    private int draggedHandle = 0;  // which handle is being dragged (0 == none, 1 == left, 2 == right)
    private int handleOffsetY;      // offset from pointer to handle (to hide pointer underneath handle)
    private EditModeController editorController = null;
    /**
     * Set while a mouse drag extends a selection, so ACTION_UP keeps the selection and only clears
     * this flag.
     */
    private boolean selecting;
    /**
     * Sampled from the slide view on each move; like selecting, it makes ACTION_UP keep the
     * selection.
     */
    private boolean panning;
    /**
     * Press position in view pixels, rounded for the handle hit test.
     */
    private float downX;
    private float downY;

    /**
     * Loaded once for the class and shared by all instances; drawHandles changes their bounds
     * before each draw.
     */
    private final static Drawable handleLeft =
        AppContext.get().getResources().getDrawable(R.drawable.pp_cursor_handle_left);
    private final static Drawable handleRight =
        AppContext.get().getResources().getDrawable(R.drawable.pp_cursor_handle_right);

    /**
     * Caches the edit mode controller that toggleEditing and handleLongPress read.
     */
    PowerPointTextSelectionMode(PowerPointViewer viewer) {
        super(viewer);
        editorController = viewer.getEditModeController();

        // suggestions look odd in selection
        PowerPointContext.get().setDrawSuggestions(false);
    }

    @Override
    protected final void prepareMainMenu(Menu menu) {
        // Overflow and send need a loaded document and must not be in editing.
        boolean baseEnabled = viewer.document != null && !viewer.editing;
        MenuHelper.setEnabled(menu, R.id.pp_overflow, baseEnabled);

        MenuHelper.setEnabled(menu, R.id.pp_save_file_action, viewer.canSaveFile());
        MenuHelper.setEnabled(menu, R.id.pp_save_as_action, viewer.isDocumentLoaded());
        MenuHelper.setEnabled(menu, R.id.pp_export_to_pdf_action, viewer.isDocumentLoaded());
        MenuHelper.setVisible(menu, R.id.send_to_chat_action, CollaborationSettings.isChatsEnabled());
        MenuHelper.setEnabled(menu, R.id.pp_send_action, viewer.isDocumentLoaded() && baseEnabled);
        MenuHelper.setEnabled(menu, R.id.protect_action, viewer.isDocumentLoaded());
        MenuHelper.setVisible(menu, R.id.pp_print_as_pdf_action, viewer.canPrint());
        MenuHelper.setEnabled(menu, R.id.pp_start_slideshow_action, viewer.canStartSlideshow());
        MenuHelper.setEnabled(menu, R.id.pp_advance_slides_action, viewer.canStartSlideshow());
        // Cast always stays visible; only its enabled state follows whether a slideshow can start.
        MenuHelper.setVisible(menu, R.id.pp_cast_presentation_action, true);
        MenuHelper.setEnabled(menu, R.id.pp_cast_presentation_action, viewer.canStartSlideshow());
        MenuHelper.setEnabled(menu, R.id.pp_outline_action, viewer.hasSlides());
        MenuHelper.setChecked(menu, R.id.pp_outline_action, viewer.isOutlineMode());
        MenuHelper.setEnabled(menu, R.id.pp_goto_slide_action, viewer.hasSlides());
        MenuHelper.setEnabled(menu, R.id.pp_search_action, viewer.hasSlides());
        MenuHelper.setEnabled(menu, R.id.pp_zoom_action, viewer.hasSlides() && !viewer.isOutlineMode());

        MenuHelper.setVisible(menu, R.id.pp_help_action, AnalyticsTracker.isHelpEnabled());

        MenuHelper.setVisible(menu, R.id.versions, viewer.hasVersions());

        SlideShowShareManager.updateMenu(menu);
    }

    @Override
    protected final void populateMenu(Menu menu) {
        viewer.fillMenu(menu, true);
    }

    @Override
    protected final void prepareEditMenu(Menu menu) {
        // In combined mode a single undo/redo action is shown, otherwise separate undo and redo.
        // Either kind appears only while editing.
        boolean editCommon = viewer.useCombinedUndoRedo();
        boolean hasPresentation = viewer.editing;
        MenuHelper.setVisible(menu, R.id.pp_save_action, false);
        MenuHelper.setVisible(menu, R.id.pp_undo_action, !editCommon && hasPresentation);
        MenuHelper.setVisible(menu, R.id.pp_redo_action, !editCommon && hasPresentation);
        MenuHelper.setVisibleAndEnabled(menu, R.id.pp_undo_redo_action, editCommon && hasPresentation);
        MenuHelper.setVisible(menu, R.id.pp_view_mode, false);
        MenuHelper.setVisible(menu, R.id.send_to_chat_action, CollaborationSettings.isChatsEnabled());
        MenuHelper.setVisible(menu, R.id.pp_send_action, true);
        MenuHelper.setVisible(menu, R.id.pp_overflow, true);
    }

    @Override
    public final void toggleEditing() {
        // Reads the mode once and pushes its negation to the controller, viewer, toolbar and
        // slides pane, so two calls restore the starting state. longPressTimeout also calls this.
        final boolean editMode = editorController.editMode;   // current edit mode

        // toggle edit mode
        editorController.setEditMode(!editMode);
        viewer.setEditModeEnabled(!editMode);
        viewer.updateEditToolbar(!editMode);
        viewer.getSlidesPane().setEditable(!editMode);
    }

    @Override
    public final void onDeactivate() {
        super.onDeactivate();
        slideView.dismissPopups();
    }

    /**
     * Always returns true, so the long press is consumed even when no shape is hit. A text shape's
     * character index is computed here, and the popup is posted to the handler so it runs after
     * this event has finished.
     */
    final boolean handleLongPress(MotionEvent e) {
        Shape shape = findShapeAt(e);
        if (shape != null) {
            viewer.exitTextSelection();
            viewer.getSlideEditView().selectShapeWithEvent(shape, e);

            // if editMode is enabled, immediately enter text edit mode
            if (editorController.editMode) {
                viewer.getShapeTextEditor().startEditing();
            }

            if (shape instanceof TextShape) {
                final int tapIndex = findCharIndex(e, (TextShape) shape);
                AppContext.handler.post(new SelectionPopupRunnable(this, tapIndex));
            }
        }
        return true;
    }

    @Override
    final void drawHandles(Canvas canvas, float viewX, float viewY, float scale) {
        // With no selection nothing is drawn, not even the base class part.
        if (!hasSelection()) {
            return;
        }
        super.drawHandles(canvas, viewX, viewY, scale);

        // no handles while a mouse selection is being made
        if (tapIndex != -1) {
            return;
        }

        // no handles during a multi-touch gesture
        else if (multiTouch) {
            return;
        }

        // variable setup
        float handleWidth = handleLeft.getIntrinsicWidth();
        // Splits the handle width 1:3. The left handle reaches three quarters left of its anchor
        // and the right handle three quarters right of its own. With width 40, lH is 10 and rH is
        // 30: a left anchor at x=100 spans 70..110, and a right anchor at 200 spans 190..230. The
        // intrinsic height sets how far each handle hangs below the line top.
        final float lH = handleWidth / 4.0F;
        final float rH = handleWidth * 3.0F / 4.0F;
        float wSelection = handleLeft.getIntrinsicHeight();
        int left, top, right, bottom;

        // The handles are drawn in scrolled canvas coordinates. Subtracting the scroll makes the
        // stored bounds comparable with MotionEvent coordinates in handleTouch.
        int scrollX = slideView.getScrollX();
        int scrollY = slideView.getScrollY();

        // compute and draw the left handle
        float[] leftPoints = computeHandlePoints(layout, selectedShape.selectedFrom, viewX, viewY, scale);
        left = Math.round(leftPoints[0] - rH);
        top = Math.round(leftPoints[1]);
        right = Math.round(leftPoints[0] + lH);
        bottom = Math.round(leftPoints[1] + wSelection);
        handleLeft.setBounds(left, top, right, bottom);
        leftHandleBounds = new Rect(left - scrollX, top - scrollY, right - scrollX, bottom - scrollY);
        handleLeft.draw(canvas);

        // compute and draw the right handle
        float[] rightPoints = computeHandlePoints(layout, selectedShape.selectedTo, viewX, viewY, scale);
        left = Math.round(rightPoints[0] - lH);
        top = Math.round(rightPoints[1]);
        right = Math.round(rightPoints[0] + rH);
        bottom = Math.round(rightPoints[1] + wSelection);
        handleRight.setBounds(left, top, right, bottom);
        rightHandleBounds = new Rect(left - scrollX, top - scrollY, right - scrollX, bottom - scrollY);
        handleRight.draw(canvas);
    }

    /**
     * Returns null when the slide index is not below the slide count, for example index 0 of an
     * empty presentation. Otherwise it points the hit tester at the current slide before each
     * query.
     */
    final Shape findShapeAt(MotionEvent e) {
        if (slideView.getSlideIdx() >= slideView.getSlideCount()) {
            return null;
        }

        // initialize the hit finder
        slideView.hitTester.slide = slideView.getSlide();

        // get coordinates for the shape hit finder
        float x = slideView.coordinates.toSlideX(e.getX());
        float y = slideView.coordinates.toSlideY(e.getY());

        // return shape
        return slideView.hitTester.findShapeAt(x, y);
    }

    /**
     * Replaces the layout field as a side effect. drawHandles and handle dragging rely on the
     * layout of the shape last queried here.
     */
    final int findCharIndex(MotionEvent e, TextShape shape) {
        Pair<Integer, Layout> result =
            getCharIndexAndLayout(shape, slideView.coordinates.toSlideX(e.getX()),
                slideView.coordinates.toSlideY(e.getY()));

        layout = result.second;
        return result.first;
    }

    /**
     * Maps a character's line top and horizontal position from layout space to view space. The
     * order is scale, then translate, then rotate about the scaled shape centre. Example: x=12,
     * line top 30, scale 2, bounds.left 50, viewX 10, an added vertical term of 5 and viewY 0 give
     * (24+110, 60+10) = (134, 70) before rotation.
     */
    private float[] computeHandlePoints(Layout layout, int index, float viewX, float viewY, float scale) {
        // set up and retrieve layout data
        int line = layout.getLineForOffset(index);
        int y = layout.getLineTop(line);
        int x = (int)layout.getPrimaryHorizontal(index);

        // set up matrix
        Matrix matrix = new Matrix();

        // adjust for the shape offset
        RectF bounds = selectedShape.h();
        matrix.setScale(scale, scale);

        // translate by the shape position and the vertical offset of the text in the box
        matrix.postTranslate(
            bounds.left * scale + viewX,
            org.apache.poi.hslf.model.TextPainter.a(bounds, layout, selectedShape) * scale + viewY
        );

        // rotate the cursor coordinates to match the shape
        matrix.postRotate(
            selectedShape.L(),
            bounds.centerX() * scale,
            bounds.centerY() * scale
        );

        // The destination array is overwritten by mapPoints, which reads from the separate source
        // array.
        float[] floatPoints = { x, y };

        // determine boundary positions for the handles
        matrix.mapPoints(floatPoints, new float[] { x, y });

        return floatPoints;
    }

    /**
     * Returns one character's range packed in a long, treating a surrogate pair as one character.
     * It prefers the character at the offset, else the one before it. For "ab", offset 0 gives
     * 0..1 and offset 2 gives 1..2. A pair at 0..1 gives 0..2 from offset 0 or 2, and empty text
     * at offset 0 gives 0..0.
     */
    final static long getCharRange(CharSequence text, int offset) {
        int len = text.length();
        int start = offset;
        int end;

        // prefer the character at the offset, else the one before it; surrogate pairs count as one
        if (offset + 1 < len &&
            Character.isSurrogatePair(text.charAt(offset), text.charAt(offset + 1))) {
            end = offset + 2;
        }
        else if (offset < len) {
            end = offset + 1;
        }
        else if (offset - 2 >= 0 &&
            Character.isSurrogatePair(text.charAt(offset - 2), text.charAt(offset - 1))) {
            start = offset - 2;
            end = offset;
        }
        else if (offset - 1 >= 0) {
            start = offset - 1;
            end = offset;

        } else {
            end = offset;
        }

        return TextUtils.packRangeInLong(start, end);
    }

    @Override
    public final void attachTouchListener() {
        viewer.getSlideContainer().clearFocus();
        setTouchListener(viewer.getSlideContainer(), focusTouchListener);
    }

    @Override
    public final void attachGestureDetector() {
        // Cancels any gesture in progress. The only gesture handled is a double tap, which leaves
        // text selection and focuses the editor view.
        viewer.gestureHandler.cancel();
        viewer.getEditorView().setGestureDetector(new GestureDetector(
            viewer.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public final boolean onDoubleTap(MotionEvent e) {
                    viewer.exitTextSelection();
                    viewer.getEditorView().requestFocus();
                    return true;
                }
            }
        ));
    }

    boolean scrolling;
    /**
     * Set on a second pointer and cleared by each ACTION_DOWN.
     */
    boolean pointerDown;
    /**
     * A long press that has already been handled; ACTION_UP consumes and clears it.
     */
    boolean longPressed;
    /**
     * Volatile because it is set on touch dispatch and cleared by the posted runnable.
     */
    volatile boolean longPressPending;
    /**
     * Runs 500 ms after a single press unless a second press removes it first.
     */
    Runnable longPressTimeout = new Runnable() {
        @Override
        public void run() {
            toggleEditing();

            longPressPending = false;
        }
    };

    /**
     * A press toggles edit mode after 500 ms; a second press within that time cancels it,
     * leaves the text selection and focuses the touched view.
     */
    private final View.OnTouchListener focusTouchListener = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent e) {
            // Only ACTION_DOWN acts, and every event is consumed because the listener returns
            // true.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                if (longPressPending) {
                    longPressPending = false;
                    // Removing the callback first means the pending toggle cannot fire after the
                    // selection is left.
                    AppContext.handler.removeCallbacks(longPressTimeout);
                    viewer.exitTextSelection();
                    v.requestFocus();

                } else {

                    longPressPending = true;
                    AppContext.handler.postDelayed(
                        longPressTimeout,
                        500L
                    );
                }
            }
            return true;
        }
    };

    @Override
    public final void addMenuItems(Menu menu) {
    }

    @Override
    public final void reset() {
        super.reset();
        // Without this, stale rectangles could still catch a press after the selection is gone.
        leftHandleBounds = rightHandleBounds = null;
    }

    @Override
    public final void onDetach() {
    }

    @Override
    public final void onFocusChange(boolean hasFocus) {
        // Restores the stored cursor before the base class handles the focus change.
        if (hasFocus && cursorPosition != null) {
            setCursor(cursorPosition);
        }

        super.onFocusChange(hasFocus);
    }

    @Override
    public final void preparePopupMenu(TextPopupMenu popupMenu) {
        super.preparePopupMenu(popupMenu);
        popupMenu.setEditingEnabled(false);
        popupMenu.hideEditItems();
        popupMenu.readOnly = true;

        int from = selectedShape.selectedFrom;
        int to = selectedShape.selectedTo;
        boolean isWordSelected = from != to;
        boolean isPhraseSelected = isWordSelected &&
            !Pattern.matches("[ ]+", selectedShape.f().substring(from, to));
        boolean enableLookup = AnalyticsTracker.isDictionaryLookupEnabled()
            && isPhraseSelected;

        popupMenu.setItemVisibility(R.id.popup_copy, isWordSelected ? View.VISIBLE : View.GONE);
        popupMenu.setItemVisibility(R.id.popup_lookup_dict_pp, enableLookup ? View.VISIBLE : View.GONE);
        popupMenu.setItemVisibility(R.id.popup_lookup_web_pp, isPhraseSelected ? View.VISIBLE : View.GONE);
    }

    @Override
    public final boolean onPopupItemClick(View popupItem) {
        // The base handler runs first, but its result is ignored; only the three ids below return
        // true.
        super.onPopupItemClick(popupItem);
        final int id = popupItem.getId();

        // get text and bounds
        WrappedSpannable text = TextRunFactory.create(selectedShape,
            PowerPointContext.get(), viewer.getSlideEditView().getSlideIdx(), 0);

        int from = selectedShape.selectedFrom;
        int to = selectedShape.selectedTo;

        if (id == R.id.popup_copy) {
            Spannable s = SpanUtils.subSpannable((Spannable) text, from, to);
            TextFormatter.copySpannableToClipboard(viewer.getContext(), viewer.document, s);
            return true;
        }
        else if (id == R.id.popup_lookup_dict_pp) {
            ExternalLinkLauncher.lookupInDictionary(viewer, text.toString().substring(from, to));
            return true;
        }
        else if (id == R.id.popup_lookup_web_pp) {
            ExternalLinkLauncher.searchWeb(viewer, text.toString().substring(from, to));
            return true;
        }

        return false;
    }

    @Override
    public final ShapeHitFinder.TouchResult handleTouch(MotionEvent e) {
        // Mouse and touchpad sources use the mouse path; secondary-button presses are consumed
        // with nothing else done.
        boolean isMouse = e.getSource() == InputDevice.SOURCE_MOUSE ||
            e.getSource() == InputDevice.SOURCE_TOUCHPAD;

        // right clicks are consumed without further processing
        if (isMouse && e.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
            return new TouchResult(true);
        }

        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Each new gesture clears the mouse anchor, the multi-touch flag and the
            // second-pointer flag.
            tapIndex = -1;
            multiTouch = false;
            pointerDown = false;

            downX = e.getX();
            downY = e.getY();

            // pass mouse processing to the mouse handler
            if (isMouse) {
                // a primary-button press dismisses the popups
                if (e.getButtonState() == MotionEvent.BUTTON_PRIMARY) {
                    slideView.dismissPopups();
                }

                // find the initially selected shape
                // a press inside the current selection doesn't start a new one
                Shape shape = findShapeAt(e);
                if (shape != null
                    && shape instanceof TextShape) {
                    TextShape textShape = (TextShape) shape;

                    // only shapes with text can be selected
                    if (!TextUtils.isEmpty(textShape.f())) {
                        tapIndex = findCharIndex(e, textShape);

                        // A new selection starts on a different shape or a press outside the
                        // range. A press inside it keeps the range and sets tapIndex to -1, so a
                        // move does not restart it and handles stay drawn. With a range of 5..10,
                        // a tap at 7 keeps it, and a tap at 11 anchors a new drag at 11.
                        if ( selectedShape == null ||
                            selectedShape != shape ||
                            tapIndex < selectedShape.selectedFrom || tapIndex > selectedShape.selectedTo ) {
                            // select the pressed shape
                            selectedShape = textShape;

                        } else {
                            tapIndex = -1;
                        }
                    }
                }
            }

            // else, check the touched pointer position against the existing handle coordinates
            else if (selectedShape != null) {
                // Rounded view coordinates are tested against the scroll-adjusted handle
                // rectangles. The left handle is tested first, so it wins where the two overlap.
                int x = Math.round(downX);
                int y = Math.round(downY);

                // check touched position against existing handle positions
                if (leftHandleBounds != null && leftHandleBounds.contains(x, y)) {
                    draggedHandle = 1;
                }
                else if (rightHandleBounds != null && rightHandleBounds.contains(x, y)) {
                    draggedHandle = 2;
                }

                // don't allow focus handling if you're working with a handle
                if (draggedHandle > 0) {
                    // prevent text focus and dragging if the user has grabbed the handle
                    slideView.touchFocusEnabled = false;

                    // save y offset
                    handleOffsetY = Math.round(e.getY()) -
                        (draggedHandle == 1 ? leftHandleBounds != null ? leftHandleBounds.top-2 : 0 :
                         rightHandleBounds != null ? rightHandleBounds.top - 2 : 0);
                }
            }

            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            pointerDown = true;
            break;
        case MotionEvent.ACTION_MOVE:
            panning = slideView.isPanning();

            // if a handle is being dragged, update the bounds
            if (draggedHandle > 0) {
                // hide the selection popup while a handle is dragged
                slideView.hideSelectionPopup();

                // Copied before a possible swap below changes draggedHandle.
                int dragged = draggedHandle;

                // get index at finger down location and update from or to
                float x = slideView.coordinates.toSlideX(e.getX());
                float y = slideView.coordinates.toSlideY(e.getY() - handleOffsetY);

                // shape bounds
                RectF bounds = selectedShape.h();

                // compute text offset
                y -= bounds.top;

                // convert to line and offset
                int line = layout.getLineForVertical((int)y);
                x -= bounds.left;
                int index = layout.getOffsetForHorizontal(line, x);

                if (dragged == 1) {
                    selectedShape.selectedFrom = index;
                } else if (dragged == 2) {
                    selectedShape.selectedTo = index;
                }

                int from = selectedShape.selectedFrom;
                int to = selectedShape.selectedTo;
                // When the handles cross, the ends and the dragged handle are swapped so further
                // moves drive the other end. Dragging the left end of 5..10 to 12 gives 12..10,
                // stored as 10..12, and the drag continues as the right handle.
                if (from > to) {
                    selectedShape.selectedFrom = to;
                    selectedShape.selectedTo = from;
                    draggedHandle = dragged != 1 ? 1 : 2;   // swap the dragged handle
                }

                // Marks the selection changed and redraws; the move is consumed here.
                dirty = true;
                slideView.invalidate();

                return new TouchResult(true, false);
            }

            // check for selection
            if (isMouse) {
                // pass mouse processing to the mouse handler
                if (tapIndex != -1) {
                    if (selectedShape != null && e.getPointerCount() < 2) {
                        int index = findCharIndex(e, selectedShape);

                        // set from and to, and draw a selection
                        int from = tapIndex < index ? tapIndex : index;
                        int to = index >= tapIndex ? index : tapIndex;
                        selectedShape.selectedFrom = from;
                        selectedShape.selectedTo = to;
                        selecting = true;
                        slideView.invalidate();
                        break;
                    }
                }
                // Two pointers suppress the handles until the next ACTION_DOWN clears multiTouch.
                if(e.getPointerCount() == 2){
                    multiTouch = true;
                }
            }

            break;
        case MotionEvent.ACTION_UP:
            // the long press has already been handled

            if (longPressed) {
                longPressed = false;
                return new TouchResult(true);
            }

            // set the cursor if a character was pressed on mouse down
            if (cursorPosition != null && tapIndex != -1) {
                // set cursor
                setCursor(cursorPosition);
            }

            // A plain tap with a selection clears it, unless a handle was being released.
            // Releasing a handle re-enables touch focus, shows the popup and ends the drag. After
            // selecting, scrolling or panning, the flags are cleared, the event is consumed and
            // the selection stays.
            if (!selecting && !scrolling && !panning) {
                if (selectedShape != null) {
                    // a tap that doesn't release a handle clears the selection
                    if (this.draggedHandle == 0) {
                        this.reset();
                        slideView.dismissPopups();
                        slideView.invalidate();
                        return new TouchResult(false);
                    }
                    else {
                        slideView.touchFocusEnabled = true;
                        slideView.showSelectionPopup();
                        draggedHandle = 0;
                        setCursor(cursorPosition);
                        return new TouchResult(true, false);
                    }
                }
            }
            else {
                selecting = scrolling = panning = false;
                return new TouchResult(true);
            }
        }

        // Other actions, and taps where no selection exists, are reported as not handled.
        return new TouchResult(false);
    }
}
