/*
 * Maps a Roboto face name to a system sans-serif Typeface and applies it to a TextView.
 * setTypeface skips a null view or name; getTypeface does the mapping.
 */
package com.fenlerel.util;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Gives text views one of the Roboto faces by name ("Roboto-Medium", "Roboto-Light"...), using the
 * system's sans-serif family of that weight.
 */
public final class TypefaceUtils {

    private TypefaceUtils() {
    }

    public static void setTypeface(TextView view, String name) {
        if (view == null || name == null)
            return;
        view.setTypeface(getTypeface(name));
    }

    static Typeface getTypeface(String name) {
        // The optional "Roboto-" prefix is dropped; for example "Roboto-MediumItalic" becomes
        // "MediumItalic", which gives sans-serif-medium in italic.
        String style = name.startsWith("Roboto-") ? name.substring("Roboto-".length()) : name;
        // "Italic" anywhere in the name turns on italic; the weight comes only from how the name
        // starts.
        int flags = style.contains("Italic") ? Typeface.ITALIC : Typeface.NORMAL;
        if (style.startsWith("Bold"))
            return Typeface.create("sans-serif", flags | Typeface.BOLD);
        if (style.startsWith("Medium"))
            return Typeface.create("sans-serif-medium", flags);
        if (style.startsWith("Light"))
            return Typeface.create("sans-serif-light", flags);
        if (style.startsWith("Thin"))
            return Typeface.create("sans-serif-thin", flags);
        if (style.startsWith("Condensed"))
            return Typeface.create("sans-serif-condensed", flags);
        // A name that starts with none of the weights above, such as "Regular", gets plain
        // sans-serif.
        return Typeface.create("sans-serif", flags);
    }
}
