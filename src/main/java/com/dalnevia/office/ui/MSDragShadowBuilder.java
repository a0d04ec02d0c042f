/*
 * Drag shadow that shows a move or copy icon, switched by setDragState while dragging. The
 * constructor reloads the two icons into static fields shared by all instances and sizes both to
 * the move icon's intrinsic width.
 */
package com.dalnevia.office.ui;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.fenlerel.android.AppContext;
import com.dalnevia.office.officeCommon.R;

public final class MSDragShadowBuilder extends View.DragShadowBuilder
{
    public enum State
    {
        MOVE,
        COPY;
    }

    private static Drawable moveIcon;
    private static Drawable copyIcon;

    private Drawable currentIcon;
    private int shadowSize;

    public MSDragShadowBuilder()
    {
        moveIcon = AppContext.get().getResources().getDrawable(R.drawable.dnd_move);
        copyIcon = AppContext.get().getResources().getDrawable(R.drawable.dnd_copy);
        currentIcon = moveIcon;

        this.shadowSize = moveIcon.getIntrinsicWidth();

        moveIcon.setBounds(0, 0, shadowSize, shadowSize);
        copyIcon.setBounds(0, 0, shadowSize, shadowSize);
    }

    @Override
    public final void onProvideShadowMetrics(Point shadowSize, Point touchPoint)
    {
        shadowSize.set(this.shadowSize, this.shadowSize);
        // The touch point is centered horizontally and one shadow size below the shadow's bottom
        // edge. A 48px icon gives touch point (24, 96), so the shadow is drawn above the finger.
        touchPoint.set(this.shadowSize / 2, this.shadowSize * 2);
    }

    public final void setDragState(State state)
    {
        switch (state)
        {
        case COPY:
            currentIcon = copyIcon;
            break;

        // Any state other than COPY shows the move icon.
        default:
            currentIcon = moveIcon;
            break;
        }
    }

    @Override
    public final void onDrawShadow(Canvas canvas)
    {
        currentIcon.draw(canvas);
    }

}
