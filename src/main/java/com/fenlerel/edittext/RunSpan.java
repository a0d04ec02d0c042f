package com.fenlerel.edittext;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import org.apache.poi.hslf.model.Sheet;
import org.apache.poi.hslf.model.TextShape;
import org.apache.poi.hslf.model.color.PPColor;
import org.apache.poi.hslf.usermodel.RichTextRun;

/**
 * The character look of a part of the edited text: the run of the presentation's text it stands
 * for. Values the run does not state come from its text, its master and the presentation, as when
 * the slide is drawn. It draws the text in that look at the view's scale (pixels to the point).
 * Character properties: 0 bold, 1 italic, 2 underline, 3 shadow, 6 strikethrough, 8 font, 9 size,
 * 10 colour, 11 baseline (superscript above 0, subscript below), 24 language, 25 small caps.
 */
public class RunSpan extends MetricAffectingSpan implements FormatSpan
{
    private static final float DEFAULT_SIZE = 18f;

    protected RichTextRun style;
    /** The font's name, or null for the text's default. */
    public String fontName;
    /** Pixels to the point the text is shown at. */
    public float scale = 1f;

    public RunSpan(RichTextRun style)
    {
        this.style = style;
        this.fontName = style.C();
    }

    @Override
    public RichTextRun getStyle()
    {
        return style;
    }

    @Override
    public RunSpan copy()
    {
        RunSpan span = new RunSpan(new RichTextRun(style._run, style));
        span.scale = scale;
        return span;
    }

    /** A copy for text typed at the cursor: the look without the run's hyperlink or field. */
    public RunSpan copyForInput()
    {
        return copy();
    }

    private boolean flag(int id)
    {
        return style.f(id).a();
    }

    public boolean isBold() { return flag(0); }
    public boolean isItalic() { return flag(1); }
    public boolean isUnderlined() { return flag(2); }
    public boolean isUnderline() { return isUnderlined(); }
    public boolean isShadowed() { return flag(3); }
    public boolean isStrikethrough() { return flag(6); }
    public boolean isSmallCaps() { return flag(25); }

    public boolean isSuperscript()
    {
        Object v = style.d(11);
        return v instanceof Number && ((Number) v).intValue() > 0;
    }

    public boolean isSubscript()
    {
        Object v = style.d(11);
        return v instanceof Number && ((Number) v).intValue() < 0;
    }

    public void setBold(boolean value) { style.b(0, value); }
    public void setItalic(boolean value) { style.b(1, value); }
    public void setUnderlined(boolean value) { style.b(2, value); }
    public void setShadow(boolean value) { style.b(3, value); }
    public void setStrikethrough(boolean value) { style.b(6, value); }

    public void setSuperscript(boolean value)
    {
        style.b(11, value ? 30 : 0);
    }

    public void setSubscript(boolean value)
    {
        style.b(11, value ? -25 : 0);
    }

    public void setFontName(String name)
    {
        style.b(8, name);
        fontName = name;
    }

    /** The size in points. */
    public float getFontSize()
    {
        Object v = style.d(9);
        float size = v instanceof Number ? ((Number) v).floatValue() : DEFAULT_SIZE;
        return size > 0 ? size : DEFAULT_SIZE;
    }

    /** The size in pixels as shown. */
    public float getScaledFontSize()
    {
        return getFontSize() * scale;
    }

    public void setFontSize(int points)
    {
        style.b(9, points);
    }

    /** The first-line indent (master units) of the run's paragraph. */
    public void setIndent(int indent)
    {
        style.a(13, indent);
    }

    public void setIndentLevel(int level)
    {
        style.i(level);
    }

    /** A run of a list takes its paragraph's bullet. */
    public void setListStyle(boolean list)
    {
        style.a(0, list);
    }

    public String getLanguage()
    {
        Object v = style.d(24);
        return v instanceof String ? (String) v : null;
    }

    public void setLanguage(String language)
    {
        style.b(24, language);
    }

    /** The text colour, ARGB. */
    public int getColor()
    {
        PPColor color = style.B();
        TextShape shape = style._run != null ? style._run._shape : null;
        Sheet sheet = shape != null ? shape.getSheet() : null;
        return color.a(sheet)._argb;
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        float size = getScaledFontSize();
        if (isSuperscript() || isSubscript())
            size *= 0.7f;
        paint.setTextSize(Math.max(1f, size));
        int typefaceStyle = (isBold() ? Typeface.BOLD : 0) | (isItalic() ? Typeface.ITALIC : 0);
        paint.setTypeface(Typeface.create(fontName, typefaceStyle));
        if (isSuperscript())
            paint.baselineShift += (int) (paint.ascent() / 2);
        else if (isSubscript())
            paint.baselineShift -= (int) (paint.ascent() / 2);
    }

    @Override
    public void updateDrawState(TextPaint paint)
    {
        updateMeasureState(paint);
        paint.setColor(getColor());
        paint.setUnderlineText(isUnderlined());
        paint.setStrikeThruText(isStrikethrough());
        if (isShadowed())
            paint.setShadowLayer(1f, 1f, 1f, 0x80000000);
    }
}
