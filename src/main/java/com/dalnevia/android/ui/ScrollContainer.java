package com.dalnevia.android.ui;

/** A scrolling view a fast scroller moves: its scroll ranges and offsets, and a way to scroll it. */
public interface ScrollContainer
{
    void setScrollPosition(int x, int y);

    int computeVerticalScrollOffset();

    int computeVerticalScrollRange();

    int computeHorizontalScrollOffset();

    int computeHorizontalScrollRange();
}
