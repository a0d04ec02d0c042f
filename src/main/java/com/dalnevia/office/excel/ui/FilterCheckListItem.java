package com.dalnevia.office.excel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevia.office.excel.R;

/**
 * Eintrag in der Filter Eintrag Check List
 */

public class FilterCheckListItem extends LinearLayout implements Checkable, CompoundButton.OnCheckedChangeListener
{
    /**
     * The source of truth for Checkable. The CheckBox only mirrors it.
     */
    private boolean checked;

    /**
     * Konstruktor zum initialisieren der Komponente
     *
     * @param context Das context in welchem das View erstellt wird
     */
    public FilterCheckListItem(Context context)
    {
        super(context);
        checked = false;
    }

    /**
     * Konstruktor zum initialisieren der Komponente
     *
     * @param context Das context in welchem das View erstellt wird
     * @param attrs   Die Attribute des Xml-Eintrages
     */
    public FilterCheckListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        checked = false;
    }

    /**
     * Konstruktor zum initialisieren der Komponente
     *
     * @param context  Das context in welchem das View erstellt wird
     * @param attrs    Die Attribute des Xml-Eintrages
     * @param defStyle Style aus der Style-Tabelle
     */
    public FilterCheckListItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        checked = false;
    }

    /**
     * Gibt den TextView des Eintrages zur√ºck
     *
     * @return TextView zum setzen des Textes
     */
    public TextView getTextView()
    {
        // Needs a child with id ef_text_item, or returns null.
        return (TextView) findViewById(R.id.ef_text_item);
    }

    /**
     * Gibt die CheckBox des Eintrages zur√ºck
     *
     * @return CheckBox die man auf checked oder nicht checked setzten kann
     */
    public CheckBox getCheckBox()
    {
        // Needs a child with id ef_check. The methods below call it without a null check.
        return (CheckBox) findViewById(R.id.ef_check);
    }

    @Override
    public void setPressed(boolean pressed)
    {
        super.setPressed(pressed);
        // Forwards the row's pressed state so the CheckBox shows the touch feedback.
        getCheckBox().setPressed(pressed);
    }


    @Override
    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        //Wenn true √ºbergeben wurde dann CheckBox auf checked setzen
        getCheckBox().setChecked(this.checked);
        invalidate();
    }

    /**
     * Schaltet den Zustand um und setzt die CheckBox entsprechend.
     */
    @Override
    public void toggle()
    {
        //Wenn false soll es true werden
        if (!checked)
        {
            checked = true;
        } else
        {
            //Wenn true soll es false werden
            checked = false;
        }
        getCheckBox().setChecked(checked);
        invalidate();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Keeps the field in step when the CheckBox changes on its own. Changes from other buttons
        // are ignored.
        if (null == buttonView)
        {
            return;
        }
        if (buttonView == getCheckBox())
        {
            checked = isChecked;
        }
    }
}
