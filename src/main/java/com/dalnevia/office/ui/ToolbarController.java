package com.dalnevia.office.ui;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * The state of an editor's toolbar: whether it shows and whether it hides by itself after a
 * while without use; the content and the editor it belongs to are held weakly.
 */
public class ToolbarController
{
    /** Hears the toolbar (ExcelViewer is one; nothing calls a member of it yet). */
    public interface Listener
    {
    }

    /** Hears the toolbar's state (ExcelViewer is one; nothing calls a member of it yet). */
    public interface StateListener
    {
    }

    public boolean visible = true;
    public boolean autoHide;
    public WeakReference<? extends View> tableViewRef;
    public WeakReference<?> hostRef;
}
