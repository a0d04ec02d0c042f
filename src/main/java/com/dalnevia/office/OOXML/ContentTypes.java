/*
 * Holds the two maps behind a package's [Content_Types].xml and serializes them. A lookup checks
 * the part's override first and falls back to the default for its extension; write emits every
 * default and then every override.
 */
package com.dalnevia.office.OOXML;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The content types of a package's parts ([Content_Types].xml): defaults by extension and
 * overrides by part name.
 */
public class ContentTypes {
    /**
     * LinkedHashMap keeps insertion order, so write emits entries in the order they were added; a
     * repeated key replaces its type but keeps its first position.
     */
    public final Map<String, String> overrides = new LinkedHashMap<String, String>();
    public final Map<String, String> defaults = new LinkedHashMap<String, String>();

    public final void addOverride(String partName, String type) {
        overrides.put(partName, type);
    }

    public final void addDefault(String extension, String type) {
        // Extensions are lowercased with a fixed locale, and getContentType lowercases the same
        // way, so lookups match regardless of case or device locale.
        defaults.put(extension.toLowerCase(java.util.Locale.ENGLISH), type);
    }

    /** Whether any default or override has the type. */
    public final boolean containsType(String type) {
        return defaults.containsValue(type) || overrides.containsValue(type);
    }

    /** The type of a part, by its override or its extension's default, or null. */
    public final String getContentType(String partName) {
        // Override keys are expected with a leading slash, so "word/document.xml" is looked up as
        // "/word/document.xml".
        String name = partName.startsWith("/") ? partName : "/" + partName;
        String type = overrides.get(name);
        if (type != null) return type;
        int dot = name.lastIndexOf('.');
        // A name with no dot gives null, while "/media/image1.PNG" falls back to the default
        // stored under "png".
        return dot < 0 ? null : defaults.get(name.substring(dot + 1).toLowerCase(java.util.Locale.ENGLISH));
    }

    /** Writes [Content_Types].xml. */
    public final void write(OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                + "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">");
        for (Map.Entry<String, String> e : defaults.entrySet()) {
            sb.append("<Default Extension=\"").append(escape(e.getKey())).append("\" ContentType=\"")
                    .append(escape(e.getValue())).append("\"/>");
        }
        for (Map.Entry<String, String> e : overrides.entrySet()) {
            sb.append("<Override PartName=\"").append(escape(e.getKey())).append("\" ContentType=\"")
                    .append(escape(e.getValue())).append("\"/>");
        }
        sb.append("</Types>");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        // Ampersands are replaced first, so the entities added afterwards are not escaped again.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
