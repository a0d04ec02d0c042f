/*
 * Process-wide single instance that init() creates and get() returns; get() returns null until
 * init() has run. It reaches Android resources through the application context from AppContext. It
 * caches a metafile context and the result of the font check in static fields. It also holds a PDF
 * typeface map and a suggestion-drawing flag that callers set.
 */
package com.dalnevia.office.powerpoint;

import android.content.Context;
import android.graphics.Typeface;

import com.fenlerel.android.AppContext;
import com.fenlerel.mfconverter.MetafileContext;
import com.fenlerel.mfconverter.base.ItemsContainer;
import com.dalnevia.office.fonts.FontsManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class PowerPointContext implements DocumentSource
{
    private static PowerPointContext _ppContext;
    private static MetafileContext _metafileContext;
    private boolean _drawSuggestions;
    private static Boolean _fontsSupported;
    private Map<Typeface, String> _pdfTypefaceMap;

    public static void init()
    {
        // Repeated calls keep the first instance.
        if (_ppContext == null)
            _ppContext = new PowerPointContext();
    }

    private PowerPointContext()
    {
    }

    @Override
    public Context getAndroidContext()
    {
        return AppContext.get();
    }

    public boolean getFontsSupported() {
        // The Boolean is boxed, so null means the fonts have not been checked yet, and the check
        // runs only on the first call.
        if (_fontsSupported == null) {
            _fontsSupported = FontsManager.checkFonts();
        }
        return _fontsSupported;
    }

    public Typeface getExtendedFont() {
        return getMetafileContext().getTypeface(null, 0);
    }

    public InputStream getAsset(String filename) throws IOException
    {
        Context c = AppContext.get();
        // With no application context this returns null instead of a stream; a missing asset makes
        // open throw IOException.
        return c == null ? null : c.getAssets().open(filename);
    }

    public CharSequence getHintText(int phType, int shapeType)
    {
        Context ctx = AppContext.get();
        if (ctx == null) return "";
        // The placeholder type is checked first: 0 and 6 give the title hint and 5 the subtitle
        // hint. Any other value falls through to the shape type, so phType 2 with shapeType 9
        // gives the footer hint.
        switch (phType)
        {
            case 0:
            case 6:
                return ctx.getText(R.string.pp_edit_title_hint);
            case 5:
                return ctx.getText(R.string.pp_edit_subtitle_hint);
            default:
                switch (shapeType)
                {
                    case 4:
                    case 16:
                        return ctx.getText(R.string.pp_edit_subtitle_hint);
                    case 9:
                        return ctx.getText(R.string.insert_footer);
                    case 26:
                        return ctx.getText(R.string.ppt_shape_insert_picture_fill);
                    default:
                        return ctx.getText(R.string.pp_edit_body_hint);
                }
        }
    }

    public ItemsContainer getMetafileContext()
    {
        // The metafile context is created on first use and held statically, so every caller shares
        // one.
        if (_metafileContext == null)
            _metafileContext = new MetafileContext();

        return _metafileContext;
    }

    public static PowerPointContext get() {
        return _ppContext;
    }

    public void setPdfTypefaceMap(Map<Typeface, String> pdfTypefaceMap){
        this._pdfTypefaceMap = pdfTypefaceMap;
    }

    public Map<Typeface, String> getPdfTypefaceMap(){
        return this._pdfTypefaceMap;
    }

    public boolean shouldDrawSuggestions() {
        return _drawSuggestions;
    }

    void setDrawSuggestions(boolean drawSuggestions) {
        _drawSuggestions = drawSuggestions;
    }
}
