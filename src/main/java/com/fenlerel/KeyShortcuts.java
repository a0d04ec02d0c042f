package com.fenlerel;

import android.view.KeyEvent;

/**
 * Keyboard shortcuts besides the keys the screens check themselves: which other keys stand for
 * the menu, moving on or back, the next item and plain navigation.
 */
public final class KeyShortcuts {
    public static final int MENU = 1;
    public static final int NEXT = 2;
    public static final int PREVIOUS = 3;
    public static final int NEXT_ITEM = 4;
    public static final int NAVIGATION = 5;
    public static final int PAGE_UP = 6;
    public static final int PAGE_DOWN = 7;
    /** The zoom key has no other key standing for it. */
    public static final int ZOOM = 8;

    private KeyShortcuts() {
    }

    public static boolean matches(KeyEvent event, int keyCode, int shortcut) {
        switch (shortcut) {
            case MENU:
                // Shift+F10, as on desktop keyboards.
                return keyCode == KeyEvent.KEYCODE_F10 && event != null && event.isShiftPressed();
            case NEXT:
                return keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_N;
            case PREVIOUS:
                return keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_P;
            case NEXT_ITEM:
                return keyCode == KeyEvent.KEYCODE_TAB;
            case NAVIGATION:
                return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                        || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        || keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN
                        || keyCode == KeyEvent.KEYCODE_MOVE_HOME || keyCode == KeyEvent.KEYCODE_MOVE_END;
            case PAGE_UP:
                // Fn+Up on keyboards without a page key.
                return keyCode == KeyEvent.KEYCODE_DPAD_UP && event != null && event.isFunctionPressed();
            case PAGE_DOWN:
                return keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event != null && event.isFunctionPressed();
            default:
                return false;
        }
    }
}
