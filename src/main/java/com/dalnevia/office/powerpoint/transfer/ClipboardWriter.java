package com.dalnevia.office.powerpoint.transfer;

import com.fenlerel.clipboard.ClipboardUnit;
import com.fenlerel.clipboard.ClipboardUnitFactory;
import com.fenlerel.android.AppContext;

import java.io.IOException;

import org.apache.poi.hslf.usermodel.SlideShow;

/** Keeps what a drag out of the editor carries, for the drop to paste. */
public final class ClipboardWriter
{
    private final SlideShow document;

    public ClipboardWriter(SlideShow document)
    {
        this.document = document;
    }

    public void write(ClipboardUnit<?> unit)
    {
        ClipboardUnitFactory factory = new ClipboardUnitFactory(AppContext.get(), document);
        try
        {
            factory.open();
            factory.writeUnit(unit);
        }
        catch (IOException e)
        {
            // nothing is kept without a clipboard
        }
        finally
        {
            factory.close();
        }
    }
}
