/*
 * What a long press on an entry does: nothing, selection, or context menu.
 */
package com.dalnevia.libfilemng.fragment.base;

public enum LongPressMode {
    Nothing, Selection, ContextMenu
}
