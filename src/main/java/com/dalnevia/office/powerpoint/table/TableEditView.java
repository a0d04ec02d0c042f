package com.dalnevia.office.powerpoint.table;

import android.content.Context;

import com.dalnevia.office.powerpoint.CentralTextView;
import com.dalnevia.office.powerpoint.SlideViewV2;
import com.dalnevia.office.powerpoint.TextFormatter;

import org.apache.poi.hslf.model.TableCell;

/** The view of a table in its frame: a text view over the cell whose text is edited. */
public final class TableEditView extends CentralTextView
{
    public TableEditView(Context context, TextFormatter formatter, SlideViewV2 slideView)
    {
        super(context, formatter, slideView);
        // the text view shows only while a cell is edited (TableShapeView.beginTextEdit), so taps reach the table's cells
        editText.setVisibility(INVISIBLE);
    }

    /** The cell whose text is edited; null for none. */
    public void setTextShape(TableCell cell)
    {
        if (cell == null)
        {
            textShape = null;
            return;
        }
        textShape = cell;
        requestLayout();
    }

    /** Loads the cell's text into the text view and starts editing it. */
    public void prepareEditor()
    {
        if (textShape == null)
            return;
        loadText();
        setReadOnly(false);
        requestLayout();
    }
}
