package com.fenlerel.spellchecker.core;

import java.util.Locale;

/**
 * Dictionary names are locales written as language_COUNTRY (such as "de_DE"); a hyphen stands
 * for the underscore.
 */
public final class DictionaryNames {
    private DictionaryNames() {
    }

    /**
     * The locale a dictionary name stands for; null for a name that is not one.
     */
    public static Locale parse(String name) {
        if (name == null) {
            return null;
        }
        String[] parts = name.replace('-', '_').split("_");
        if (parts.length == 1 && parts[0].length() >= 2) {
            return new Locale(parts[0]);
        }
        if (parts.length == 2 && parts[0].length() >= 2 && parts[1].length() >= 2) {
            return new Locale(parts[0], parts[1]);
        }
        return null;
    }
}
