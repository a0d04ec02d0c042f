package com.fenlerel.pdf.ui.text;

import android.graphics.Point;

/**
 * Told by a text selection's cursors what the user does with them. The views that show a
 * selection (a page's overlay, the reflowed text, a form field's editor) take the calls they need.
 */
public interface SelectionListener
{
    /** The selection changed and the view should draw it again. */
    default void redraw()
    {
    }

    /** The selection's view should be laid out and drawn again. */
    default void refresh() throws com.fenlerel.pdf.PDFError
    {
    }

    default void showSelectionMenu()
    {
    }

    default void hideSelectionMenu()
    {
    }

    /** The user lifted the finger from a cursor. */
    default void onSelectionIdle()
    {
    }

    default void onSelectionStarted()
    {
    }

    default void onSelectionFinished()
    {
    }

    default void onSelectionCleared()
    {
    }

    /** Whether the view is scrolling (cursors then stay hidden). */
    default boolean isScrolling()
    {
        return false;
    }

    /** A selection starts at the point (in window coordinates); visible asks for its menu. */
    default boolean startSelectionAt(boolean visible, Point point)
    {
        return false;
    }

    /** The user asks to act on the selection (copy, or its menu) at the point. */
    default boolean onSelectionAction(boolean copy, Point point)
    {
        return false;
    }

    /** The caret of an edited text was placed: typing starts. */
    default void onEditingStarted()
    {
    }

    default void onCursorMoved()
    {
    }

    default void onTextLayoutChanged()
    {
    }

    default boolean onContextMenuRequested(boolean longClick, Point point)
    {
        return false;
    }
}
