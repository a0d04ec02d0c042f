package com.dalnevia.office.odf.styles;

import java.util.HashMap;
import java.util.Map;

/**
 * The styles of an OpenDocument file by name: common styles (styles.xml), automatic styles (each
 * part's own), default styles by family, number styles and font faces.
 */
public class StyleLookup {
    private final Map<String, Style> styles = new HashMap<>();
    private final Map<String, Style> automatic = new HashMap<>();
    private final Map<String, Style> defaults = new HashMap<>();
    private final Map<String, String> fontFaces = new HashMap<>();
    private boolean inAutomatic;

    /** The style of the name (automatic styles first), or null. */
    public Style getStyle(String name) {
        if (name == null)
            return null;
        Style s = automatic.get(name);
        return s != null ? s : styles.get(name);
    }

    /** The automatic styles of a part follow (they replace those of the part read before). */
    public void beginAutomaticStyles() {
        automatic.clear();
        inAutomatic = true;
    }

    /** The common styles follow. */
    public void beginCommonStyles() {
        inAutomatic = false;
    }

    /** Adds a style (to the automatic ones while they are being read). */
    public void add(Style style) {
        (inAutomatic ? automatic : styles).put(style.name, style);
    }

    /** Sets the default style of a family. */
    public void setDefault(Style style) {
        defaults.put(style.family, style);
    }

    /** The default style of a family, or null. */
    public Style getDefault(String family) {
        return defaults.get(family);
    }

    /** Names a font face's family. */
    public void addFontFace(String name, String family) {
        fontFaces.put(name, family);
    }

    /** The family of a font face (the name itself when it is not declared). */
    public String fontFamily(String fontName) {
        String family = fontFaces.get(fontName);
        return family != null ? family.replace("'", "") : fontName;
    }

    /** Links the styles to their parents and families' defaults. */
    public void resolveParents(Map<Style, String> parentNames) {
        for (Map.Entry<Style, String> e : parentNames.entrySet()) {
            Style parent = getStyle(e.getValue());
            if (parent != null && parent != e.getKey())
                e.getKey().parent = parent;
        }
    }
}
