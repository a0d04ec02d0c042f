/*
 * Adapts the ItemsListenerHolder touch scrolling to a FunctionsListView. Scroll positions are read
 * from and written to the given View, while the scroll limits come from the list's maxScrollX and
 * maxScrollY fields.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.dalnevia.office.common.ItemsListenerHolder;

final class FunctionsListScrollHandler extends ItemsListenerHolder {
    final FunctionsListView listView;

    FunctionsListScrollHandler(FunctionsListView functionslistview, Context context1)
    {
        super(context1);
        listView = functionslistview;
    }

    @Override
    public final boolean handleTouch(boolean flag, MotionEvent motionevent)
    {
        // Only when the base handler consumes the event and flag is true is the list's access$7200
        // helper called; a consumed event always returns true.
        if (super.handleTouch(flag, motionevent))
        {
            if (flag)
            {
                FunctionsListView.access$7200(listView);
            }
            return true;
        }
        return false;
    }

    @Override
    protected final int getScrollX(View view)
    {
        return view.getScrollX();
    }

    @Override
    protected final int getScrollY(View view)
    {
        return view.getScrollY();
    }

    @Override
    protected final int getMaxScrollX()
    {
        return listView.maxScrollX;
    }

    @Override
    protected final int getMaxScrollY()
    {
        return listView.maxScrollY;
    }

    @Override
    protected final void scrollTo(View view, int i, int j)
    {
        view.scrollTo(i, j);
    }
}
