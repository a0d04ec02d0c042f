package com.fenlerel;

import android.view.KeyEvent;

/**
 * The keyboard shortcuts the editors share, and whether a key event is one of them.
 */
public final class KeyUtils
{
    /** A key with the modifiers it needs (and no others of Ctrl, Alt, Shift). */
    public static final class Shortcut
    {
        final int keyCode;
        final int meta;

        Shortcut(int keyCode, int meta)
        {
            this.keyCode = keyCode;
            this.meta = meta;
        }
    }

    /** Ctrl+F6: between the document and the toolbar. */
    public static final Shortcut FOCUS_SWITCH = new Shortcut(KeyEvent.KEYCODE_F6, KeyEvent.META_CTRL_ON);
    /** Shift+Space: a screen up. */
    public static final Shortcut PAGE_UP = new Shortcut(KeyEvent.KEYCODE_SPACE, KeyEvent.META_SHIFT_ON);
    /** Space: a screen down. */
    public static final Shortcut PAGE_DOWN = new Shortcut(KeyEvent.KEYCODE_SPACE, 0);
    /** Ctrl+Enter: the next field. */
    public static final Shortcut TAB = new Shortcut(KeyEvent.KEYCODE_ENTER, KeyEvent.META_CTRL_ON);

    private static final int MODIFIERS = KeyEvent.META_CTRL_ON | KeyEvent.META_ALT_ON | KeyEvent.META_SHIFT_ON;

    private KeyUtils()
    {
    }

    public static boolean isShortcut(KeyEvent event, int keyCode, Shortcut shortcut)
    {
        if (keyCode != shortcut.keyCode)
            return false;
        int meta = 0;
        if (event.isCtrlPressed())
            meta |= KeyEvent.META_CTRL_ON;
        if (event.isAltPressed())
            meta |= KeyEvent.META_ALT_ON;
        if (event.isShiftPressed())
            meta |= KeyEvent.META_SHIFT_ON;
        return (meta & MODIFIERS) == shortcut.meta;
    }
}
