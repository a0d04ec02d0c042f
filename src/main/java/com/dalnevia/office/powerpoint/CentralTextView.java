package com.dalnevia.office.powerpoint;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.TextShape;

/**
 * The view of a shape's text in its frame: the text view lies over the text's shape (the frame's
 * shape, or a cell of it) at the frame's scale. It shows the text read-only until editing starts.
 */
public class CentralTextView extends ViewGroup
{
    protected final TextFormatter formatter;
    protected final SlideViewV2 slideView;
    protected final SlideEditTextWithMargins editText;
    /** The shape of the frame. */
    protected Shape frameShape;
    /** The shape whose text is shown. */
    protected TextShape textShape;
    private float scale = 1f;

    public CentralTextView(Context context, TextFormatter formatter, SlideViewV2 slideView)
    {
        super(context);
        this.formatter = formatter;
        this.slideView = slideView;
        this.editText = new SlideEditTextWithMargins(context, formatter);
        editText.document = slideView.viewer != null ? slideView.viewer.document : null;
        addView(editText);
        // Escape in the text closes the shape's editor (the text view would only let go of the focus)
        editText.setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event)
            {
                if (keyCode != android.view.KeyEvent.KEYCODE_ESCAPE)
                    return false;
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN)
                    CentralTextView.this.slideView.dismissEditor();
                return true;
            }
        });
        setReadOnly(true);
    }

    /** Shows the text of a shape of the frame. */
    public void bind(Shape frame, TextShape text, float zoom)
    {
        frameShape = frame;
        textShape = text;
        scale = zoom;
        if (text != null)
            loadText();
    }

    /** The text of the shape goes into the text view, the formatter edits it. */
    protected final void loadText()
    {
        formatter.shape = textShape;
        formatter.editText = editText;
        formatter.resetFormatting();
        editText.applyShape(textShape, scale);
        formatter.setText(TextRunFactory.create(textShape, PowerPointContext.get(), slideView.getSlideIdx(), 0), false);
        editText.setScale(scale);
    }

    public TextFormatter getTextFormatter()
    {
        return formatter;
    }

    /** The text view. */
    public View getView()
    {
        return editText;
    }

    public SlideEditTextWithMargins getEditText()
    {
        return editText;
    }

    /** Editing on (the text view takes the focus and the keyboard) or off. */
    public void setReadOnly(boolean readOnly)
    {
        editText.setFocusable(!readOnly);
        editText.setFocusableInTouchMode(!readOnly);
        editText.setCursorVisible(!readOnly);
        editText.setLongClickable(!readOnly);
        if (!readOnly)
        {
            editText.requestFocus();
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null)
                manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
        else if (editText.hasFocus())
            editText.clearFocus();
    }

    /** Shows the text at a scale (pixels to the point). */
    public void setScale(float value)
    {
        scale = value;
        if (textShape != null)
            editText.applyShape(textShape, value);
    }

    /** Reads the shape's text again (after an undo or a change elsewhere). */
    public void refreshText()
    {
        if (textShape != null && !formatter.hasPendingEdits())
            loadText();
    }

    /** Where the cursor is, in this view's pixels; null before the text is laid out. */
    public RectF getCurrentPosition()
    {
        android.text.Layout layout = editText.getLayout();
        if (layout == null)
            return null;
        int offset = Math.max(0, editText.getSelectionEnd());
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + editText.getCompoundPaddingLeft() + editText.getLeft();
        float top = layout.getLineTop(line) + editText.getExtendedPaddingTop() + editText.getTop();
        float bottom = layout.getLineBottom(line) + editText.getExtendedPaddingTop() + editText.getTop();
        return new RectF(x, top, x + 1, bottom);
    }

    /** Where the text view lies: the text's shape in the frame's shape, at the view's size. */
    private RectF textBounds(int width, int height)
    {
        if (frameShape == null || textShape == null || textShape == frameShape)
            return new RectF(0, 0, width, height);
        RectF frame = frameShape.getAnchor();
        RectF text = textShape.getAnchor();
        float sx = frame.width() > 0 ? width / frame.width() : 1;
        float sy = frame.height() > 0 ? height / frame.height() : 1;
        return new RectF((text.left - frame.left) * sx, (text.top - frame.top) * sy, (text.right - frame.left) * sx,
                (text.bottom - frame.top) * sy);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        RectF bounds = textBounds(width, height);
        editText.measure(MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(bounds.width())), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, Math.round(bounds.height())), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        RectF bounds = textBounds(r - l, b - t);
        editText.layout(Math.round(bounds.left), Math.round(bounds.top), Math.round(bounds.right), Math.round(bounds.bottom));
    }
}
