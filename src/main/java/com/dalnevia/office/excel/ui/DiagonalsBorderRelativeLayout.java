/*
 * Takes over touches that hit both diagonal border buttons at once, instead of letting a child
 * button get them. The caller sets the button ids, and they are resolved with findViewById on each
 * touch. onInterceptTouchEvent takes the gesture only when the point passes isPointInside and
 * isPointInsideView for both buttons, and onTouchEvent then hands only such touches to the parent
 * class's handling and refuses all others.
 */
package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Das hier ist f√ºr die Rahmendialoge, nur hier ist es erlaubt die Ecken und Diagonalen in Excel zu treffen, sonst nirgendwo.
 */
public class DiagonalsBorderRelativeLayout extends HitTestRelativeLayout
{
    /**
     * View ids looked up on every call rather than cached buttons, so the buttons can be swapped
     * after the ids are set.
     */
    protected int borderDiagonal0ButtonId = 0;
    protected int borderDiagonal1ButtonId = 0;


    public DiagonalsBorderRelativeLayout(Context context)
    {
        super(context);
    }

    public DiagonalsBorderRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DiagonalsBorderRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    //Funktionen f√ºr die Diagonale0 Buttons
    //------------------------------------------------------------------------------------------
    /** setzt die Buttons f√ºr die Diagonale0 Linie */
    public void setBorderDiagonal0ButtonId(int buttonId)
    {
        borderDiagonal0ButtonId = buttonId;
    }

    /** gibt die Buttons f√ºr die Diagonale0 Linie zur√ºck */
    public int getBorderDiagonal0ButtonId()
    {
        return borderDiagonal0ButtonId;
    }

    public BorderToggleButton getBorderDiagonal0Button()
    {
        // Returns null when the id finds no view or a view of another type.
        View view = findViewById(borderDiagonal0ButtonId);
        if (view instanceof BorderToggleButton)
            return (BorderToggleButton) view;
        return null;
    }

    //------------------------------------------------------------------------------------------

    //Funktionen f√ºr die Diagonale1 Buttons
    //------------------------------------------------------------------------------------------
    /** setzt die Buttons f√ºr die Diagonale1 Linie */
    public void setBorderDiagonal1ButtonId(int buttonId)
    {
        borderDiagonal1ButtonId = buttonId;
    }

    /** gibt die Buttons f√ºr die Diagonale1 Linie zur√ºck */
    public int getBorderDiagonal1ButtonId()
    {
        return borderDiagonal1ButtonId;
    }

    public BorderToggleButton getBorderDiagonal1Button()
    {
        View view = findViewById(borderDiagonal1ButtonId);
        if (view instanceof BorderToggleButton)
            return (BorderToggleButton) view;
        return null;
    }

    //------------------------------------------------------------------------------------------

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {

        try
        {
            float relativeX = event.getX();
            float relativeY = event.getY();
            // Points outside this layout are never intercepted, leaving them to normal child
            // dispatch.
            if (!isPointInside(relativeX, relativeY))
                return false;

            BorderToggleButton button0 = getBorderDiagonal0Button();
            BorderToggleButton button1 = getBorderDiagonal1Button();

            boolean hit0 = isPointInsideView(relativeX, relativeY, button0);
            boolean hit1 = isPointInsideView(relativeX, relativeY, button1);

            // Both buttons must be hit; a point on just one of them is left to that child button.
            if (hit0 && hit1)
                return true;
        } catch (Throwable t)
        {
            //Darf nicht abst√ºrzen
        }
        // Exceptions also end here, so a failed lookup never takes the touch away from the
        // children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            float relativeX = event.getX();
            float relativeY = event.getY();
            // Returning false outside the layout or away from the overlap means this view does not
            // consume the gesture, so its later events are not sent here.
            if (!isPointInside(relativeX, relativeY))
                return false;

            BorderToggleButton button0 = getBorderDiagonal0Button();
            BorderToggleButton button1 = getBorderDiagonal1Button();

            boolean hit0 = isPointInsideView(relativeX, relativeY, button0);
            boolean hit1 = isPointInsideView(relativeX, relativeY, button1);

            // Only the overlap case reaches the parent class's handling, whose result is returned
            // unchanged.
            if (hit0 && hit1)
                return super.onTouchEvent(event);
        } catch (Throwable t)
        {
            //Darf nicht abst√ºrzen
        }
        return false;
    }
}
