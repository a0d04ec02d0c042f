package com.fenlerel.edittext;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.LeadingMarginSpan;

import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.usermodel.RichTextRun;
import org.apache.poi.hslf.usermodel.SlideShow;

/**
 * The paragraph look of a paragraph of the edited text: alignment, indent level, margins and the
 * bullet, read from and written to the paragraph properties of the run it stands for (0 bullet
 * shown, 4 bullet character, 8 alignment 0 left 1 centre 2 right, 12 margin and 13 first-line
 * indent in master units, 22 numbered, 24 first number). The bullet is drawn in the margin.
 */
public class ParagraphSpan implements FormatSpan, AlignmentSpan, LeadingMarginSpan
{
    protected RichTextRun style;
    /** Pixels to the point the text is shown at. */
    public float scale = 1f;

    public ParagraphSpan(RichTextRun style)
    {
        this.style = style;
    }

    @Override
    public RichTextRun getStyle()
    {
        return style;
    }

    /** The run of the paragraph's look. */
    public RichTextRun getRun()
    {
        return style;
    }

    @Override
    public ParagraphSpan copy()
    {
        ParagraphSpan span = new ParagraphSpan(new RichTextRun(style._run, style));
        span.scale = scale;
        return span;
    }

    public int getIndentLevel()
    {
        return style.i();
    }

    public int getLevel()
    {
        return style.i();
    }

    public void setIndentLevel(int level)
    {
        style.i(level);
    }

    @Override
    public Layout.Alignment getAlignment()
    {
        Object v = style.paragraphValue(8);
        int align = v instanceof Number ? ((Number) v).intValue() : 0;
        return align == 1 ? Layout.Alignment.ALIGN_CENTER : align == 2 ? Layout.Alignment.ALIGN_RIGHT
                : Layout.Alignment.ALIGN_LEFT;
    }

    /** Sets the alignment; the normal and opposite alignments follow the text's direction. */
    public void setAlignment(Layout.Alignment alignment, boolean rtl)
    {
        int align;
        if (alignment == Layout.Alignment.ALIGN_CENTER)
            align = 1;
        else if (alignment == Layout.Alignment.ALIGN_RIGHT)
            align = 2;
        else if (alignment == Layout.Alignment.ALIGN_LEFT)
            align = 0;
        else if (alignment == Layout.Alignment.ALIGN_OPPOSITE)
            align = rtl ? 0 : 2;
        else
            align = rtl ? 2 : 0;
        style.a(8, align);
    }

    public boolean hasBullet()
    {
        return style.e(0).a();
    }

    public boolean isBulletNumbered()
    {
        return style.j();
    }

    public boolean isNumbered()
    {
        return isBulletNumbered();
    }

    /** Whether the paragraph has a bullet character (true) or a number (false). */
    public boolean isBulletOfType(boolean character)
    {
        return hasBullet() && isBulletNumbered() != character;
    }

    public void setBulletVisible(boolean visible)
    {
        style.a(0, visible);
    }

    public void setBulletNumbered(boolean numbered)
    {
        style.a(22, numbered);
    }

    public void setBulletChar(char bullet, SlideShow presentation)
    {
        style.a(4, bullet);
    }

    /** Null leaves numbering to the paragraph's style. */
    public void setBulletAutoNumber(Boolean numbered)
    {
        if (numbered != null)
            style.a(22, numbered);
        else
            style._props._props[0].remove(22);
    }

    public void setBulletStartNumber(int number)
    {
        style.a(24, number);
    }

    /** A list paragraph shows its bullet and hangs its first line by a level's indent. */
    public void setListStyle(boolean list)
    {
        style.a(0, list);
        int margin = list ? (style.i() + 1) * 288 : style.i() * 288;
        style.a(12, margin);
        style.a(13, list ? -288 : 0);
    }

    private float points(int id)
    {
        Object v = style.paragraphValue(id);
        return v instanceof Number ? ((Number) v).floatValue() / Shape.UNITS_PER_POINT : 0f;
    }

    @Override
    public int getLeadingMargin(boolean first)
    {
        float margin = points(12);
        if (first)
            margin += points(13);
        return Math.max(0, Math.round(margin * scale));
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom,
            CharSequence text, int start, int end, boolean first, android.text.Layout layout)
    {
        if (!first || !hasBullet() || !(text instanceof Spanned) || ((Spanned) text).getSpanStart(this) != start)
            return;
        String bullet = isBulletNumbered() ? number(text, start) + "." : String.valueOf(bulletChar());
        float bulletX = x + dir * Math.max(0, Math.round((points(12) + Math.min(0f, points(13))) * scale));
        if (dir < 0)
            bulletX -= paint.measureText(bullet);
        canvas.drawText(bullet, bulletX, baseline, paint);
    }

    private char bulletChar()
    {
        char c = style.m();
        return c == 0xFFFF || c == 0 ? '\u2022' : c;
    }

    /** The number of this paragraph: its first number plus the numbered paragraphs of its level before it. */
    private int number(CharSequence text, int start)
    {
        int first = style.l() > 0 ? style.l() : 1;
        int n = 0;
        Spanned spanned = (Spanned) text;
        for (ParagraphSpan span : spanned.getSpans(0, start, ParagraphSpan.class))
            if (spanned.getSpanStart(span) < start && span.isBulletNumbered() && span.hasBullet()
                    && span.getLevel() == getLevel())
                n++;
        return first + n;
    }
}
