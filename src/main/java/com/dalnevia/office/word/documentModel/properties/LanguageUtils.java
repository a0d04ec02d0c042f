package com.dalnevia.office.word.documentModel.properties;

import java.util.Locale;

/** Languages of text: as tags ("en-US") and as the documents' language ids. */
public final class LanguageUtils
{
    private LanguageUtils()
    {
    }

    /** The language tag of a locale ("en_US" or "en-US"). */
    public static String getLanguageTag(String locale)
    {
        return locale == null ? null : Locale.forLanguageTag(locale.replace('_', '-')).toLanguageTag();
    }

    /** The language id of a locale, or null when the documents have none for it. */
    public static Integer getLanguageId(String locale)
    {
        int id = ListFormat.getLanguageId(getLanguageTag(locale));
        return id == 0 ? null : Integer.valueOf(id);
    }
}
