package com.fenlerel.mfconverter;

import android.graphics.Typeface;

import com.fenlerel.mfconverter.base.ItemsContainer;

/**
 * The host of a presentation's metafile pictures: their texts use the system's typefaces.
 */
public class MetafileContext implements ItemsContainer {
    @Override
    public Typeface getTypeface(String name, int style) {
        return Typeface.create(name, style);
    }
}
