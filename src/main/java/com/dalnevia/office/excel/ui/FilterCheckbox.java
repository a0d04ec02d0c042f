package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CheckBox;

/**
 * Implementierts ein besonderes CheckBox f√ºr die Autofilter Dialoge
 */
public class FilterCheckbox extends CheckBox
{
    /**
     * Konstruktor fuer die Java API
     *
     * @param context Context in dem das CheckBox eingebettet ist
     */
    public FilterCheckbox(Context context)
    {
        super(context);
    }

    /**
     * Konstruktor fuer die XML API
     *
     * @param context  Context in dem das CheckBox eingebettet ist
     * @param attrs    Attribute aus der xml Layout Datei
     * @param defStyle Style aus der Style-Tabelle
     */
    public FilterCheckbox(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Konstruktor fuer die XML API
     *
     * @param context Context in dem das CheckBox eingebettet ist
     * @param attrs   Attribute aus der xml Layout Datei
     */
    public FilterCheckbox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    //Berührungen werden ignoriert
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // All touches are refused, so the box never toggles itself and the tap goes to the
        // containing view. Its state changes only through setChecked or toggle.
        return false;
    }


}
