/*
 * Edits one form widget annotation in place on a PDF page. bindAnnotation sets up the widget: text
 * fields and editable combo boxes get a selection model, selection cursors and a copy/cut/paste
 * popup. onTouchEvent gives each touch to the cursors first and then to a gesture detector, which
 * handles taps (button toggles, list selection, combo dropdown) and scrolls the widget content.
 * onLayout does the deferred work: one-time view init, applying a cursor point queued by
 * setCursorFromView, activating the text editor, and placing the cursors, the combo expand button
 * and the dropdown. updateChoiceTopIndex and moveLine both work out how many rows fit by comparing
 * content size with client size, using widths instead of heights when the page and widget
 * rotations differ by 90 or 270.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFText;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.form.PDFButtonField;
import com.fenlerel.pdf.form.PDFChoiceField;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFSignatureFormField;
import com.fenlerel.pdf.form.PDFTextFormField;
import com.fenlerel.pdf.ui.BasePDFView;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.SelectionPopup;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.VisiblePage;
import com.fenlerel.pdf.ui.annotation.AnnotationView;
import com.fenlerel.pdf.ui.annotation.WidgetScrollableContentView;
import com.fenlerel.pdf.ui.annotation.WidgetView;
import com.fenlerel.pdf.ui.text.SelectionCursors;
import com.fenlerel.pdf.ui.text.SelectionHandles;
import com.fenlerel.pdf.ui.text.SelectionListener;
import com.fenlerel.pdf.ui.text.TextEditor;

public final class FormEditor extends AnnotationEditor implements SelectionListener
{
  /**
   * Set by bindAnnotation and cleared by the first onLayout that follows, which calls
   * initAfterLayout once.
   */
  private boolean        needsInit;
  /**
   * Selection model over the field's PDFText; it is created only for text fields and editable
   * combo boxes, and stays null for other widgets.
   */
  private SelectionHandles textModel;
  /**
   * Set when a text editor is attached, so that the next onLayout with cursors activates the
   * editor.
   */
  private boolean        focusPending;
  /**
   * Window coordinates queued by setCursorFromView; onLayout converts them to widget-local
   * coordinates, uses them and clears them.
   */
  private PDFPoint       pendingPoint;

  public FormEditor(PDFView pdfView)
  {
    super(pdfView);
  }

  /**
   * Receives only the events onTouchEvent forwards through gestureDetector; its return values feed
   * onTouchEvent's handled flag.
   */
  private final class GestureListener extends GestureDetector.SimpleOnGestureListener
  {
    /**
     * True while the selection cursors have already taken the event, so a tap is not acted on
     * twice; onTouchEvent sets and resets it around each detector call.
     */
    private boolean suppressGestures;

    private GestureListener()
    {
    }

    @Override
    public final boolean onDown(MotionEvent e)
    {
      boolean isWidgetHit = Utils.isPointInView(e.getRawX(), e.getRawY(), (WidgetView) annotationView);
      boolean isScrollHit =
          !isWidgetHit &&
          getWidget().isComboBox() &&
          Utils.isPointInView(e.getRawX(), e.getRawY(), ((WidgetView) annotationView).getScrollView());
      return isWidgetHit || isScrollHit;
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e)
    {
      if (annotationView == null)
      {
        return false;
      }
      if (suppressGestures)
      {
        return false;
      }
      WidgetView wv = (WidgetView) annotationView;

      // The open dropdown is tested before the widget bounds; subtracting the scroll view's left
      // and top makes the tap position relative to the list for selectOptionAt.
      if (getWidget().isComboBox() && Utils.isPointInView(e.getRawX(), e.getRawY(), wv.getScrollView()))
      {
        WidgetScrollableContentView scrollView = wv.getScrollView();
        try
        {
          scrollView.selectOptionAt(e.getX() - scrollView.getLeft(), e.getY() - scrollView.getTop());
        }
        catch (PDFError e1)
        {
          Utils.showError(getContext(), e1);
          return false;
        }
        return true;
      }

      if (Utils.isPointInView(e.getRawX(), e.getRawY(), annotationView))
      {
        // toggleButton changes state only for PDFButtonField; a signature field reaches the call
        // without effect, but the tap still counts as handled.
        if (getWidget().getField() instanceof PDFButtonField
            || getWidget().getField() instanceof PDFSignatureFormField)
        {
          toggleButton(false);
        }
        else if (getWidget().isComboBox())
        {
          // Tapping a combo box shows its dropdown and returns false, so the event also continues
          // to super.onTouchEvent.
          wv.getScrollView().setVisibility(View.VISIBLE);
          return false;
        }
        else if (getWidget().getField() instanceof PDFChoiceField)
        {
          try
          {
            // For a list box, the editor's offset turns the tap into PDF-view coordinates, and
            // convertToContent maps them to page space; an option is selected only when the
            // conversion succeeds.
            int[] loc = getLocationInPdfView();
            int left = loc[0];
            int top = loc[1];

            PDFPoint p = new PDFPoint(e.getX() + left, e.getY() + top);
            if (getPage().convertToContent(p))
            {
              getWidgetView().selectAtPoint(p);
            }
          }
          catch (PDFError e1)
          {
            Utils.showError(getContext(), e1);
            return false;
          }
        }
        else
        {
          return false;
        }
        return true;
      }
      else
      {
        return false;
      }
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
      new StringBuilder("onScroll ").append(distanceX).append(" ").append(distanceY);
      WidgetView wv = (WidgetView) annotationView;
      if (wv.isScrollable() || getWidget().isComboBox())
      {
        float zoom = page.getZoom();
        if (getWidget().isComboBox())
        {
          // A combo box scrolls its dropdown list using the dropdown's sizes; other widgets scroll
          // annotationView itself using the page's widget content and client sizes.
          WidgetScrollableContentView sv = ((WidgetView) annotationView).getScrollView();
          float contentWidth = sv.getDropDownContentSize().width;
          float clientWidth = sv.getDropDownClientSize().width;

          float contentHeight = sv.getDropDownContentSize().height;
          float clientHeight = sv.getDropDownClientSize().height;

          float newScrollX = sv.getScrollX() + distanceX;
          float newScrollY = sv.getScrollY() + distanceY;

          float xWidth = contentWidth - clientWidth;
          newScrollX = contentWidth > clientWidth ? Math.max(0, Math.min(newScrollX, xWidth * zoom)) : 0;
          float xHeight = contentHeight - clientHeight;
          newScrollY = contentHeight > clientHeight ? Math.max(0, Math.min(newScrollY, xHeight * zoom)) : 0;

          sv.scrollTo((int) newScrollX, (int) newScrollY);
        }
        else
        {
          float contentWidth = page.pdfPage.getWidgetContentWidth(wv.getWidget());
          float clientWidth = page.pdfPage.getWidgetClientWidth(wv.getWidget());

          float contentHeight = page.pdfPage.getWidgetContentHeight(wv.getWidget());
          float clientHeight = page.pdfPage.getWidgetClientHeight(wv.getWidget());

          float newScrollX = annotationView.getScrollX() + distanceX;
          float newScrollY = annotationView.getScrollY() + distanceY;

          float xWidth = contentWidth - clientWidth;
          newScrollX = contentWidth > clientWidth ? Math.max(0, Math.min(newScrollX, xWidth * zoom)) : 0;
          float xHeight = contentHeight - clientHeight;
          newScrollY = contentHeight > clientHeight ? Math.max(0, Math.min(newScrollY, xHeight * zoom)) : 0;
          annotationView.scrollTo((int) newScrollX, (int) newScrollY);
        }
      }
      return true;
    }
  }

  /**
   * Created at the end of bindAnnotation; a new detector is made for each binding.
   */
  private GestureDetector gestureDetector;
  private GestureListener gestureListener = new GestureListener();

  /**
   * Casts without checking, so it is valid only while a WidgetAnnotation is bound.
   */
  private WidgetAnnotation getWidget()
  {
    return (WidgetAnnotation) annotationView.getAnnotation();
  }

  @Override
  public final void bindAnnotation(VisiblePage page, Annotation annotation) throws PDFError
  {
    // Makes the next onLayout run initAfterLayout for the newly bound widget.
    needsInit = true;
    super.bindAnnotation(page, annotation);
    // Form widgets are edited in place and cannot be dragged; isDragEnabled agrees.
    setAllowDrag(false);
    final WidgetView widgetView = getWidgetView();
    WidgetAnnotation widget = (WidgetAnnotation) annotation;
    PDFFormField field = widget.getField();
    final boolean isChoice = field instanceof PDFChoiceField;
    if (isChoice)
    {
      widgetView.setDrawEditBox(false);
    }
    boolean isText = field instanceof PDFTextFormField;
    // Text fields and editable combo boxes get text editing; the field value is reloaded from
    // native first, and any failure is raised through PDFError.throwError, which aborts the bind.
    if (isText || widget.isEditableComboBox())
    {
      PDFError.throwError(widget.reloadFieldValueNative());
      final PDFText pdfText = new PDFText();
      textModel = new SelectionHandles(pdfText);
      cursors = new SelectionCursors(textModel);
      // The cursors attach to this editor as a ViewGroup; their popup routes copy, cut and paste
      // to the widget's text editor.
      cursors.attach((ViewGroup) this);
      cursors.initPopup(getContext(), this, new SelectionPopup.MenuCallback()
      {
        @Override
        public final boolean onMenuItemSelected(MenuItem item)
        {
          if (item.getItemId() == R.id.text_edit_copy_text)
          {
            widgetView.getTextEditor().performAction(android.R.id.copy, false);
          }
          else if (item.getItemId() == R.id.text_edit_cut_text)
          {
            widgetView.getTextEditor().performAction(android.R.id.cut, false);
          }
          else if (item.getItemId() == R.id.text_edit_paste_text)
          {
            widgetView.getTextEditor().performAction(android.R.id.paste, false);
          }

          // Consumes every menu item, including ones not listed above.
          return true;
        }
      });
      // Only a text field flagged multiline gets a multiline editor; editable combo boxes are
      // always single line.
      annotationView.attachTextEditor(textModel, isText && ((PDFTextFormField) field).isMultiline());

      cursors.setSelectionListener((SelectionListener) this);
      annotationView.getTextEditor().setListener(this);
      // The editor can only be activated once laid out, so activation is deferred to onLayout.
      focusPending = true;
      super.onActivate();
    }

    if (isChoice)
    {
      // List boxes reload their value here; editable combo boxes were already reloaded in the text
      // branch.
      if (!widget.isComboBox())
      {
        PDFError.throwError(widget.reloadFieldValueNative());
      }
      widgetView.requestFocus();
    }

    gestureDetector = new GestureDetector(getContext(), gestureListener);
  }

  @Override
  protected final AnnotationView createWidgetView()
  {
    new WidgetView(getContext());
    return (WidgetView) LayoutInflater.from(getContext()).inflate(R.layout.pdf_widget_view, null);
  }

  protected final WidgetView getWidgetView()
  {
    return (WidgetView) annotationView;
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
    final int action = event.getAction() & MotionEvent.ACTION_MASK;
    if (annotationView != null)
    {
      boolean handled = false;
      if (cursors != null)
      {
        final int padding = getScrollPadding();

        cursors.setOffset(annotationView.getVisibleLeft(), annotationView.getVisibleTop());

        handled = cursors.onTouch(event, this, annotationView, true, padding);
        handled |= cursors.activeId != -1;
      }
      // DOWN and UP reach the detector even when the cursors handled them, so it still sees each
      // gesture start and end; suppressGestures makes onSingleTapUp ignore those taps.
      if (!handled || action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
      {
        gestureListener.suppressGestures = handled;
        handled |= gestureDetector.onTouchEvent(event);
        gestureListener.suppressGestures = false;
      }
      if (handled)
      {
        return true;
      }
    }
    return super.onTouchEvent(event);
  }

  @Override
  protected final boolean hitTest(MotionEvent event)
  {
    boolean result = super.hitTest(event);

    if (result)
    {
      return result;
    }

    result = cursors != null;

    if (result)
    {
      result = Utils.isPointInView(event.getRawX(), event.getRawY(), cursors.startHandle)
          || Utils.isPointInView(event.getRawX(), event.getRawY(), cursors.endHandle)
          || Utils.isPointInView(event.getRawX(), event.getRawY(), cursors.cursorHandle);
    }

    return result;
  }

  @Override
  protected final void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    // Dismisses the selection popup when the editor leaves the window.
    if (cursors != null)
    {
      cursors.popup.dismiss();
    }
  }

  private int getScrollPadding()
  {
    float zoom = page.getZoom();
    final float borderFloat = annotationView.getAnnotation().getBorderWidth() * zoom + 0.5f;
    final int borderWidth = (int) borderFloat;
    final float paddingFloat = borderWidth + annotationView.getPadding();
    return (int) paddingFloat;
  }

  @Override
  public final void prepareEditor() throws PDFError
  {
    super.prepareEditor();
  }

  @Override
  public final void refreshOverlay()
  {
    if (cursors != null && annotationView != null)
    {
      cursors.setOffset(annotationView.getVisibleLeft(), annotationView.getVisibleTop());
      cursors.updateHandles(textModel.cursorAtStart, annotationView, this, getScrollPadding());
    }
  }

  @Override
  public final void onAnnotationUpdated()
  {
  }

  @Override
  public final void onDeselect()
  {
    super.onDeselect();
    if (annotationView != null)
    {
      setContextMenuVisibility(false);
    }
  }

  @Override
  public final void onActivate()
  {
    super.onActivate();
  }

  @Override
  protected final void onLayout(boolean changed, int l, int t, int r, int b)
  {
    super.onLayout(changed, l, t, r, b);
    WidgetView view = getWidgetView();
    if (needsInit)
    {
      view.initAfterLayout();
      needsInit = false;
    }
    if (cursors != null)
    {
      textModel.updateLayout();
      if (pendingPoint != null)
      {
        // Subtracting the view's window location turns the queued window point into widget-local
        // coordinates.
        int[] loc = new int[2];
        view.getLocationInWindow(loc);
        pendingPoint.x -= loc[0];
        pendingPoint.y -= loc[1];
        try
        {
          setCursorByPointInternal(pendingPoint);
        }
        catch (PDFError e)
        {
          // On error the point is dropped and the rest of this layout pass is skipped.
          pendingPoint = null;
          Utils.showError(getContext(), e);
          return;
        }
        pendingPoint = null;
      }
      if (focusPending && view.getTextEditor() != null)
      {
        focusPending = false;
        view.getTextEditor().activate();
      }
      // Cleared even when there is no text editor, so activation is never retried on later
      // layouts.
      focusPending = false;

      // Cursors are laid out over the widget's visible fragment, whose origin is fragmentBounds
      // plus the fragment offset inside the view.
      final float l0 = fragmentBounds.left + annotationView.getVisibleFragmentOffsetX();
      final float t0 = fragmentBounds.top + annotationView.getVisibleFragmentOffsetY();
      cursors.setOffset(l0, t0);

      int r0 = (int) (l0 + annotationView.getVisibleFragmentRect().width());
      int b0 = (int) (t0 + annotationView.getVisibleFragmentRect().height());
      cursors.layout((int) l0, (int) t0, r0, b0, annotationView.getVisibility() == VISIBLE);
      new StringBuilder("FormEditor.onLayout ").append(fragmentBounds).append(" ").append(textModel.bounds);
    }
    Button expandButton = view.getExpandButton();
    // Without a page both offsets are 0.
    int yOffset = page == null ? 0 : page.getOffsetY();
    int xOffset = page == null ? 0 : page.getOffsetX();
    if (expandButton != null)
    {
      // The bounding box is moved into this view's coordinates (page offset minus layout origin);
      // createComboBoxIcon fills drawRect, which then sizes the button.
      final RectF boundingBox = view.getBoundingBox();
      tmpRect.set((int) boundingBox.left, (int) boundingBox.top, (int) boundingBox.right, (int) boundingBox.bottom);
      tmpRect.offset(xOffset - l, yOffset - t);
      expandButton.setBackgroundDrawable(Utils.createComboBoxIcon(getContext(), view.getWidget(),
          getPage().pdfPage.getRotation(), this.tmpRect, drawRect));
      expandButton.layout(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom);
    }

    if (view == null || view.getScrollView() == null || page == null)
    {
      return;
    }
    WidgetScrollableContentView scrollView = view.getScrollView();
    try
    {
      // The dropdown is laid out only while visible. Its rect is converted with the page matrix,
      // and tmpRect takes its top from the converted bottom() and its bottom from top().
      if (scrollView.getVisibility() == View.VISIBLE)
      {
        scrollView.updateLayout();
        PDFRect dropDownRect = scrollView.getDropDownRect();
        dropDownRect.convert(page.makeMatrix(0, 0));
        tmpRect.set((int) dropDownRect.left(), (int) (dropDownRect.bottom()), (int) (dropDownRect.right()),
            (int) (dropDownRect.top()));
        tmpRect.offset(xOffset - l, yOffset - t);
        scrollView.layout(tmpRect.left, tmpRect.top, tmpRect.right, tmpRect.bottom);
        scrollView.refreshBitmap(false);
      }
    }
    catch (PDFError e)
    {
      Utils.showError(getContext(), e);
    }
  }

  public final void setCursorFromView(View v, float x, float y)
  {
    if (cursors == null)
    {
      return;
    }
    int[] loc = new int[2];
    v.getLocationInWindow(loc);
    x = x + loc[0];
    y = y + loc[1];

    pendingPoint = new PDFPoint(x, y);
    annotationView.requestLayout();
  }

  private void setCursorByPointInternal(PDFPoint p) throws PDFError
  {

    if (textModel != null)
    {
      // When bit 0 of setCursorAt's result is clear, the selection is reset to an empty one at
      // index 0.
      if ((textModel.setCursorAt(p.x, p.y, false, true) & 1) == 0)
      {
        textModel.setSelection(0, 0);
      }
      refreshTextEditor();
    }
    else if (!getWidget().isComboBox())
    {
      getWidgetView().selectAtPoint(p);
    }
  }

  @Override
  protected final void updateChoiceTopIndex() throws PDFError
  {
    final Annotation annotation = annotationView.getAnnotation();
    // Do not update top index if we don't have changes.
    if (!(annotation instanceof WidgetAnnotation) || !annotation.isModified())
    {
      super.updateChoiceTopIndex();
      return;
    }
    final WidgetAnnotation widget = (WidgetAnnotation) annotation;
    // Do not update top index if it is not a choice field.
    if (!(widget.getField() instanceof PDFChoiceField))
    {
      super.updateChoiceTopIndex();
      return;
    }

    final WidgetAnnotation widgetAnnotation = (WidgetAnnotation) annotationView.getAnnotation();
    final PDFChoiceField field = (PDFChoiceField) widgetAnnotation.getField();
    final int topOption = widgetAnnotation.getTopOption();
    // At least 1, so an empty list does not divide by zero.
    final int optionsCount = Math.max(field.getOptionsCount(), 1);
    // Adding 360 keeps the relative rotation in 0..359; at 90 or 270 widths play the role of
    // heights.
    final int matrixRotation = (getPage().pdfPage.getRotation() - getWidget().getRotation() + 360) % 360;
    final int height;
    final int contentHeight;
    switch (matrixRotation)
    {
    case 90:
    case 270:
      contentHeight = (int) getWidgetView().getPage().pdfPage
          .getWidgetContentWidth
              (getWidget());
      height = (int) getWidgetView().getPage().pdfPage.getWidgetClientWidth(getWidget());
      break;
    default:
      contentHeight = (int) getWidgetView().getPage().pdfPage.getWidgetContentHeight
          (getWidget());
      height = (int) getWidgetView().getPage().pdfPage.getWidgetClientHeight(getWidget());
      break;
    }
    final int optionHeight = contentHeight / optionsCount;
    // Integer division can make optionHeight 0 when options outnumber content pixels, hence the
    // max with 1.
    final int numOptionsVisible = height / (Math.max(optionHeight, 1));
    final int bottomOption = topOption + numOptionsVisible - 1;

    int topIndex;
    // If any visible option is selected, the current top index is kept.
    for (topIndex = topOption; topIndex <= bottomOption; topIndex++)
    {
      if (field.isValueSelected(topIndex))
      {
        field.setTopIndex(topOption);
        PDFError.throwError(widget.reloadFieldValueNative());
        super.updateChoiceTopIndex();
        return;
      }
    }
    int found = -1;
    for (topIndex = bottomOption; topIndex < field.getOptionsCount(); topIndex++)
    {
      if (field.isValueSelected(topIndex))
      {
        found = topIndex;
        break;
      }
    }
    int foundB = -1;
    for (topIndex = topOption; topIndex >= 0; topIndex--)
    {
      if (field.isValueSelected(topIndex))
      {
        foundB = topIndex;
        break;
      }
    }
    // Otherwise it jumps to the nearest selected option below or above; a tie goes to the one
    // above. With selections at 1 and 9 and visible rows 4 to 6, the distances 4-1 and 9-6 are
    // both 3, so the new top is 1. With no selection, the top stays at topOption.
    topIndex = topOption;
    if (found != -1 || foundB != -1)
    {
      if (found != -1 && foundB != -1)
      {
        // Compare which is closer
        if (topOption - foundB <= found - bottomOption)
        {
          found = foundB;
        }
      }
      else if (found == -1)
      {
        found = foundB;
      }
      topIndex = found;
    }
    field.setTopIndex(topIndex);
    PDFError.throwError(widget.reloadFieldValueNative());
    super.updateChoiceTopIndex();
  }

  public final void toggleButton(boolean propagate)
  {
    final WidgetAnnotation widget = (WidgetAnnotation) getAnnotation();
    final PDFFormField field = widget.getField();
    final PDFView view = getPDFView();
    final WidgetView widgetView = getWidgetView();
    if (field instanceof PDFButtonField)
    {
      widgetView.setAppearanceMode(Annotation.AppearanceMode.APPEARANCE_NORMAL);
      PDFButtonField buttonField = (PDFButtonField) field;
      final VisiblePage visiblePage = getPage();
      try
      {
        if (propagate)
        {
          final java.util.List<PDFObjectIdentifier> ids = buttonField.toggle(visiblePage.pdfPage, widget.getId());
          for (PDFObjectIdentifier id : ids)
          {
            if (id.equals(widget.getId()))
            {
              continue;
            }

            final WidgetAnnotation toggled = (WidgetAnnotation) visiblePage.pdfPage.getAnnotationById(id);
            PDFError.throwError(toggled.serializeNative());
          }
        }
        view.finishEditing(propagate);
      }
      catch (PDFError e)
      {
        view.finishEditing(false);
        Utils.showError(getContext(), e);
      }
    }
  }

  private void setContextMenuVisibility(boolean visible)
  {
    if (cursors != null)
    {
      cursors.setOffset(annotationView.getVisibleLeft(), annotationView.getVisibleTop());
      cursors.showMenu(this, null, visible);
    }
  }

  @Override
  public final void hideContextMenu()
  {
    setContextMenuVisibility(false);
  }

  @Override
  public final void refreshTextEditor()
  {
    final WidgetView widgetView = getWidgetView();
    if (widgetView != null && widgetView.getTextEditor() != null)
    {
      widgetView.getTextEditor().refresh(true);
      widgetView.getTextEditor().updateCursor();
    }
  }

  @Override
  public final void onEditingStarted()
  {
    setContextMenuVisibility(true);
    TextEditor textEditor = annotationView.getTextEditor();
    if (textEditor != null)
    {
      textEditor.activate();
    }
    super.onActivate();
  }

  @Override
  public final void onCursorMoved()
  {
    refreshTextEditor();
    WidgetView wv = getWidgetView();
    TextEditor textEditor = wv.getTextEditor();
    if (textEditor != null)
    {
      textEditor.activate();
    }
    annotationView.requestLayout();
    setContextMenuVisibility(true);
  }

  @Override
  public final void onTextLayoutChanged()
  {
    cursors.startHandle.requestLayout();
    cursors.endHandle.requestLayout();
    refreshOverlay();
  }

  @Override
  public final boolean isDragEnabled()
  {
    return false;
  }

  @Override
  public final boolean onContextMenuRequested(boolean longClick, Point point)
  {
    if (pdfView.getOnSateChangeListener() != null)
    {
      return pdfView.getOnSateChangeListener().onShowContextMenu(BasePDFView.ContextMenuType.TEXT_EDIT, longClick, point);
    }
    return false;
  }

  public final boolean moveLine(boolean backward, boolean extend)
  {
    if (cursors == null)
    {
      return false;
    }

    int rotation = (getPage().pdfPage.getRotation() - getWidget().getRotation() + 360) % 360;

    int height;
    int contentHeight;

    switch (rotation)
    {
    case 90:
    case 270:
      contentHeight = (int) getWidgetView().getPage().pdfPage.getWidgetContentWidth
          (getWidget());
      height = (int) getWidgetView().getPage().pdfPage.getWidgetClientWidth(getWidget());
      break;
    default:
      contentHeight = (int) getWidgetView().getPage().pdfPage.getWidgetContentHeight
          (getWidget());
      height = (int) getWidgetView().getPage().pdfPage.getWidgetClientHeight(getWidget());
      break;
    }

    float singleLineHeight = contentHeight / getWidgetView().getPDFText().getLinesCount();
    int lines = (int) (height / singleLineHeight);

    int pos = (textModel.cursorAtStart ? textModel.start : textModel.end);
    int line = getWidgetView().getPDFText().getLineIndex(pos);

    if (backward)
    {
      line -= lines;
      // Negative results clamp to the first line.
      if (line <= 0)
      {
        line = 0;
      }
      pos = getWidgetView().getPDFText().getLineStart(line);
    }
    else
    {
      line += lines;
      // Going past the last line clamps to it, and the position becomes one before that line's
      // end.
      if (line >= getWidgetView().getPDFText().getLinesCount() - 1)
      {
        line = getWidgetView().getPDFText().getLinesCount() - 1;
        pos = getWidgetView().getPDFText().getLineEnd(line) - 1;
      }
      else
      {
        pos = getWidgetView().getPDFText().getLineEnd(line);
      }
    }

    // The moved end is the active one; with extend, the other end stays, otherwise the selection
    // collapses to pos.
    if (textModel.cursorAtStart)
    {
      getWidgetView().getTextEditor().setSelection(pos, extend ? textModel.end : pos, true, true);
    }
    else
    {
      getWidgetView().getTextEditor().setSelection(extend ? textModel.start : pos, pos, true, true);
    }

    return true;
  }
}
