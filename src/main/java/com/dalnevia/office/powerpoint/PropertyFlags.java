package com.dalnevia.office.powerpoint;

import android.view.KeyEvent;

/**
 * The presentation editor's keyboard shortcuts over the slide: Ctrl+S saves, Ctrl+F finds, F5
 * starts the slide show, Ctrl+Z/Y undo and redo, Ctrl+B/I/U format the text being edited.
 */
final class PropertyFlags
{
    private PropertyFlags()
    {
    }

    /** Runs the shortcut of the key; true when it was one. */
    static boolean handleKey(int keyCode, KeyEvent event, PowerPointViewer viewer)
    {
        if (keyCode == KeyEvent.KEYCODE_F5)
        {
            if (viewer.canStartSlideshow())
                viewer.startSlideShow(event.isShiftPressed() ? viewer.getCurrentSlideIndex() : 0);
            return true;
        }
        if (!event.isCtrlPressed())
            return false;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_S:
                if (viewer.canSaveFile())
                    viewer.saveDocument();
                return true;
            case KeyEvent.KEYCODE_F:
                viewer.showSearch();
                return true;
            case KeyEvent.KEYCODE_Z:
            case KeyEvent.KEYCODE_Y:
                viewer.undoOrRedo(keyCode == KeyEvent.KEYCODE_Z);
                return true;
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_I:
            case KeyEvent.KEYCODE_U:
            {
                TextFormatter formatter = viewer.getSlideView().getTextFormatter();
                if (formatter == null || formatter.editText == null || !formatter.editText.hasFocus())
                    return false;
                if (keyCode == KeyEvent.KEYCODE_B)
                    formatter.toggleBold();
                else if (keyCode == KeyEvent.KEYCODE_I)
                    formatter.toggleItalic();
                else
                    formatter.toggleUnderline();
                return true;
            }
            default:
                return false;
        }
    }
}
