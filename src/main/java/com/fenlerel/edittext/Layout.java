package com.fenlerel.edittext;

import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * The laid-out lines of edited or shown text: an Android layout of the editor's spans (their runs'
 * fonts, sizes and paragraph looks), as a text view or a shape's text lays it out.
 */
public class Layout extends android.text.Layout
{
    private final android.text.Layout lines;

    public Layout(android.text.Layout lines)
    {
        super(lines.getText(), lines.getPaint(), lines.getWidth(), lines.getAlignment(), lines.getSpacingMultiplier(),
                lines.getSpacingAdd());
        this.lines = lines;
    }

    /** Lays out the text at a width (in the text's units) with the default look of the paint. */
    public static Layout create(CharSequence text, TextPaint paint, int width)
    {
        return new Layout(StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setIncludePad(false).build());
    }

    /** The height of the text. */
    public final int getTextHeight()
    {
        return getHeight();
    }

    @Override
    public int getLineCount()
    {
        return lines.getLineCount();
    }

    @Override
    public int getLineTop(int line)
    {
        return lines.getLineTop(line);
    }

    @Override
    public int getLineDescent(int line)
    {
        return lines.getLineDescent(line);
    }

    @Override
    public int getLineStart(int line)
    {
        return lines.getLineStart(line);
    }

    @Override
    public int getParagraphDirection(int line)
    {
        return lines.getParagraphDirection(line);
    }

    @Override
    public boolean getLineContainsTab(int line)
    {
        return lines.getLineContainsTab(line);
    }

    @Override
    public Directions getLineDirections(int line)
    {
        return lines.getLineDirections(line);
    }

    @Override
    public int getTopPadding()
    {
        return lines.getTopPadding();
    }

    @Override
    public int getBottomPadding()
    {
        return lines.getBottomPadding();
    }

    @Override
    public int getEllipsisStart(int line)
    {
        return lines.getEllipsisStart(line);
    }

    @Override
    public int getEllipsisCount(int line)
    {
        return lines.getEllipsisCount(line);
    }
}
