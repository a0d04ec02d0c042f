package com.dalnevia.office.util;

import android.net.Uri;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Mime types of file extensions (for attachments and the like).
 */
public final class EmailUtils
    {
    private EmailUtils()
        {
        }

    /**
     * The mime type of an extension given with or without its dot; application/octet-stream when
     * the extension is unknown (callers read its prefix), null for none.
     */
    public static String getMimeTypeForExtension(String ext)
        {
        if (ext == null)
            return null;
        if (ext.startsWith("."))
            ext = ext.substring(1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ENGLISH));
        return type != null ? type : "application/octet-stream";
        }

    /** The file's name as it may stand in a uri's query (encoded). */
    public static String formatFileName(String name)
        {
        return Uri.encode(name);
        }

    /**
     * The mime type of a file: given its name, or its extension with or without the dot. A mime
     * type given instead (it has a '/') is returned as it is; see getMimeTypeForExtension.
     */
    public static String getMimeType(String nameOrType)
        {
        if (nameOrType == null || nameOrType.indexOf('/') >= 0)
            return nameOrType;
        int dot = nameOrType.lastIndexOf('.');
        return getMimeTypeForExtension(dot >= 0 ? nameOrType.substring(dot + 1) : nameOrType);
        }

    /** The extension (no dot) of a mime type; null when unknown. */
    public static String getExtensionFromMime(String mime)
        {
        if (mime == null)
            return null;
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime.toLowerCase(Locale.ENGLISH));
        }

    /** The extension (no dot) of a mime type; "" when unknown. */
    public static String getExtensionForMimeType(String mime)
        {
        String ext = getExtensionFromMime(mime);
        return ext != null ? ext : "";
        }
    }
