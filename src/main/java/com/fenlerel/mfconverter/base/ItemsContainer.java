package com.fenlerel.mfconverter.base;

import android.graphics.Typeface;

/**
 * What the metafile (WMF/EMF) pictures of a document need from their host when they are drawn:
 * the typefaces of their texts.
 */
public interface ItemsContainer {
    /** The typeface of the family name (null: the default family) in the Typeface style. */
    Typeface getTypeface(String name, int style);
}
