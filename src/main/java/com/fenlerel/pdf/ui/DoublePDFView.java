/*
 * Lays out the pages of the view's range in one row. Each page is centred vertically in a row as
 * tall as the tallest page, or as the view if that is taller. The row is centred horizontally with
 * a margin around each page, and fit-to-width and the current page treat the row as a whole.
 */
package com.fenlerel.pdf.ui;

import android.content.Context;

/**
 * Two pages side by side, as in a book (the paged double modes).
 */
public class DoublePDFView extends PDFView
{
    public DoublePDFView(Context context)
    {
        super(context);
    }

    private int scaled(float size)
    {
        // Rounds to the nearest pixel, as PDFView does for page sizes.
        return (int) (size * scale + 0.5f);
    }

    @Override
    public int getPageTop(int pageIndex)
    {
        int rowHeight = 0;
        for (int i = rangeStart(); i < rangeEnd(); i++)
            rowHeight = Math.max(rowHeight, scaled(getPageHeight(i)));
        // E.g. view height 1000, margin 10, row height 800 and this page 600: max(980, 800) = 980,
        // and (980 - 600) / 2 = 190, so the top is 200.
        return getPageMargin() + Math.max(0, (Math.max(getHeight() - 2 * getPageMargin(), rowHeight) - scaled(getPageHeight(pageIndex))) / 2);
    }

    @Override
    public int getPageLeft(int pageIndex)
    {
        int rowWidth = getPageMargin();
        for (int i = rangeStart(); i < rangeEnd(); i++)
            rowWidth += scaled(getPageWidth(i)) + getPageMargin();
        int left = Math.max(0, (getContentWidth() - rowWidth) / 2) + getPageMargin();
        for (int i = rangeStart(); i < pageIndex; i++)
            left += scaled(getPageWidth(i)) + getPageMargin();
        return left;
    }

    @Override
    protected int getContentWidth()
    {
        int rowWidth = getPageMargin();
        for (int i = rangeStart(); i < rangeEnd(); i++)
            rowWidth += scaled(getPageWidth(i)) + getPageMargin();
        return Math.max(getWidth(), rowWidth);
    }

    @Override
    protected int getContentHeight()
    {
        int rowHeight = 0;
        for (int i = rangeStart(); i < rangeEnd(); i++)
            rowHeight = Math.max(rowHeight, scaled(getPageHeight(i)));
        return rowHeight + 2 * getPageMargin();
    }

    /** Both pages fill the width together. */
    @Override
    public float getFitWidthScale(int pageIndex)
    {
        float total = 0;
        for (int i = rangeStart(); i < rangeEnd(); i++)
            total += getPageWidth(i);
        // One margin before, between and after the pages: two 612-wide pages in a 1260-pixel view
        // with 12-pixel margins give (1260 - 36) / 1224 = 1.
        int width = getPageSizeProvider().getWidth(this) - (rangeEnd() - rangeStart() + 1) * getPageMargin();
        return total <= 0 || width <= 0 ? scale : width / total;
    }

    @Override
    public int getCurrentPage()
    {
        return rangeStart();
    }
}
