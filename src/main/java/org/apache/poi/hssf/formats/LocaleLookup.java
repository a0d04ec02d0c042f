package org.apache.poi.hssf.formats;

import java.util.Locale;

/**
 * Locales by the codes formats use: a Windows locale id in hex (409), or a language tag (en-US); the
 * device's locale for an empty code.
 */
public final class LocaleLookup {

    private LocaleLookup() {
    }

    /** The locale of the code, or null when the code is null. */
    public static Locale findLocale(String code) {
        if (code == null)
            return null;
        String c = code.trim();
        if (c.isEmpty())
            return Locale.getDefault();
        try {
            switch ((int) Long.parseLong(c, 16) & 0xFFFF) {
                case 0x409: return Locale.US;
                case 0x809: return Locale.UK;
                case 0x407: return Locale.GERMANY;
                case 0x40C: return Locale.FRANCE;
                case 0x410: return Locale.ITALY;
                case 0x411: return Locale.JAPAN;
                case 0x412: return Locale.KOREA;
                case 0x804: return Locale.CHINA;
                case 0x404: return Locale.TAIWAN;
                case 0x419: return new Locale("ru", "RU");
                case 0x40A:
                case 0xC0A: return new Locale("es", "ES");
                case 0x416: return new Locale("pt", "BR");
                case 0x816: return new Locale("pt", "PT");
                case 0x413: return new Locale("nl", "NL");
                case 0x415: return new Locale("pl", "PL");
                case 0x41F: return new Locale("tr", "TR");
                default: return c.matches("[A-Za-z]+") ? Locale.forLanguageTag(c) : Locale.getDefault();
            }
        } catch (NumberFormatException e) {
            return Locale.forLanguageTag(c);
        }
    }
}
