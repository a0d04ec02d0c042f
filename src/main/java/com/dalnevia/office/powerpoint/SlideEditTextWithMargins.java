package com.dalnevia.office.powerpoint;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;

import org.apache.poi.hslf.model.TextShape;

/**
 * The text view of a shape's text: the text at the shape's text margins and vertical anchor, at
 * the slide's zoom, over a transparent background.
 */
public class SlideEditTextWithMargins extends ContextMenuEditTextSelectable
{
    private TextFormatter formatter;

    public SlideEditTextWithMargins(Context context, TextFormatter formatter)
    {
        super(context);
        this.formatter = formatter;
        setBackgroundColor(Color.TRANSPARENT);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        setSingleLine(false);
        setHorizontallyScrolling(false);
        setIncludeFontPadding(false);
        setTextColor(Color.BLACK);
    }

    public TextFormatter getTextFormatter()
    {
        return formatter;
    }

    /** Sets the margins and anchor of the shape's text at the zoom (pixels to the point). */
    public void applyShape(TextShape shape, float zoom)
    {
        setPadding(Math.round(shape.p(0) * zoom), Math.round(shape.p(1) * zoom), Math.round(shape.p(2) * zoom),
                Math.round(shape.p(3) * zoom));
        int anchor = shape.ak();
        int vertical = anchor == 1 || anchor == 4 ? Gravity.CENTER_VERTICAL
                : anchor == 2 || anchor == 5 || anchor == 7 || anchor == 9 ? Gravity.BOTTOM : Gravity.TOP;
        setGravity(vertical | Gravity.START);
        setScale(zoom);
    }
}
