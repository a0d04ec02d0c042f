package com.fenlerel.edittext;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * A hyperlink of the text: its address and its kind (8 an address outside the presentation, as
 * the presentation's hyperlinks number them).
 */
public final class HyperlinkSpan extends CharacterStyle
{
    public final int type;
    public final String url;

    public HyperlinkSpan(int type, String url)
    {
        this.type = type;
        this.url = url;
    }

    @Override
    public void updateDrawState(TextPaint paint)
    {
        paint.setUnderlineText(true);
    }
}
