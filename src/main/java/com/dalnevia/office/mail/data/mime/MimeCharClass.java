package com.dalnevia.office.mail.data.mime;

/**
 * Character classes of MIME header text (RFC 5322).
 */
public final class MimeCharClass {
    private MimeCharClass() {
    }

    /**
     * Control characters (0-31 and DEL), which end an atom or a header name. The line end is one
     * of them.
     */
    public static boolean isSpecial(byte b) {
        return (b >= 0 && b < 32) || b == 127;
    }
}
