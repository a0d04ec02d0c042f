package com.dalnevia.office.powerpoint;

/**
 * After a long press in the text selection left it for editing: the pressed character becomes the
 * cursor of the shape's text, once its editor shows.
 */
final class SelectionPopupRunnable implements Runnable
{
    private final ShapeHitFinder mode;
    private final int charIndex;

    SelectionPopupRunnable(ShapeHitFinder mode, int charIndex)
    {
        this.mode = mode;
        this.charIndex = charIndex;
    }

    @Override
    public void run()
    {
        TextFormatter formatter = mode.viewer.getSlideView().getTextFormatter();
        if (formatter == null || formatter.editText == null)
            return;
        int length = formatter.editText.getTextLength();
        formatter.editText.setSelection(Math.max(0, Math.min(charIndex, length)));
    }
}
