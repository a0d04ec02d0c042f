/*
 * Maps language tags to numeric language ids and back, filled once from a fixed table. Tag lookup
 * ignores case and falls back to the first table entry of the same language. Id lookup falls back
 * to en-US.
 */
package com.dalnevia.office.word.documentModel.properties;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The language ids documents number languages by (Windows locale ids), and their tags. */
public final class ListFormat
{
    /**
     * Keys are lowercased tags, and insertion order makes the language fallback pick the earliest
     * listed region: "de" finds de-DE (1031) before de-CH or de-AT.
     */
    private static final Map<String, Integer> IDS = new LinkedHashMap<String, Integer>();
    private static final Map<Integer, String> TAGS = new HashMap<Integer, String>();

    static
    {
        // Tags and ids alternate in pairs, which the loop below reads two at a time.
        Object[] table = {"ar-SA", 1025, "bg-BG", 1026, "ca-ES", 1027, "zh-TW", 1028, "cs-CZ", 1029, "da-DK", 1030,
                "de-DE", 1031, "el-GR", 1032, "en-US", 1033, "fi-FI", 1035, "fr-FR", 1036, "he-IL", 1037, "hu-HU", 1038,
                "is-IS", 1039, "it-IT", 1040, "ja-JP", 1041, "ko-KR", 1042, "nl-NL", 1043, "nb-NO", 1044, "pl-PL", 1045,
                "pt-BR", 1046, "ro-RO", 1048, "ru-RU", 1049, "hr-HR", 1050, "sk-SK", 1051, "sv-SE", 1053, "th-TH", 1054,
                "tr-TR", 1055, "id-ID", 1057, "uk-UA", 1058, "sl-SI", 1060, "et-EE", 1061, "lv-LV", 1062, "lt-LT", 1063,
                "vi-VN", 1066, "zh-CN", 2052, "de-CH", 2055, "en-GB", 2057, "es-MX", 2058, "nl-BE", 2067, "pt-PT", 2070,
                "sr-Latn-RS", 2074, "de-AT", 3079, "en-AU", 3081, "es-ES", 3082, "fr-CA", 3084, "en-CA", 4105};
        for (int i = 0; i < table.length; i += 2)
        {
            IDS.put(((String) table[i]).toLowerCase(), (Integer) table[i + 1]);
            TAGS.put((Integer) table[i + 1], (String) table[i]);
        }
    }

    private ListFormat()
    {
    }

    /** The language id of a tag (the tag's language alone when its region has none); 0 for none. */
    public static int getLanguageId(String tag)
    {
        if (tag == null)
            return 0;
        Integer id = IDS.get(tag.toLowerCase());
        if (id == null)
        {
            // With no exact match, only the part before the first hyphen or underscore counts:
            // "fr-BE" becomes "fr", which matches fr-FR and gives 1036.
            String language = tag.split("[-_]")[0].toLowerCase();
            for (Map.Entry<String, Integer> e : IDS.entrySet())
                if (e.getKey().startsWith(language + "-"))
                    return e.getValue();
            return 0;
        }
        return id;
    }

    /** The tag of a language id; en-US for an unknown one. */
    public static String getLanguageTag(int id)
    {
        String tag = TAGS.get(id);
        return tag != null ? tag : "en-US";
    }
}
