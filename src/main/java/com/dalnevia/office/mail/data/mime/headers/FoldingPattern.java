/*
 * Finds and decodes RFC 2047 encoded words. Callers match text with pattern() and pass each match
 * to unfold, which decodes group 3 as Base64 or Q into bytes and then reads them in the charset of
 * group 1.
 */
package com.dalnevia.office.mail.data.mime.headers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Encoded words of header text (RFC 2047): =?charset?B|Q?text?=.
 */
final class FoldingPattern {
    /**
     * Group 1 is the charset, group 2 the encoding letter in either case, and group 3 the possibly
     * empty text; none of them may hold '?' or whitespace.
     */
    private static final Pattern PATTERN = Pattern.compile("=\\?([^?\\s]+)\\?([BbQq])\\?([^?\\s]*)\\?=");

    private FoldingPattern() {
    }

    static Pattern pattern() {
        return PATTERN;
    }

    /**
     * The decoded text of the word that the matcher found, or null when its charset is unknown or
     * its text does not decode.
     */
    static CharSequence unfold(CharSequence text, Matcher matcher) {
        try {
            // An unknown or malformed charset name throws an IllegalArgumentException subclass, as
            // do bad Base64 and a non-hex Q escape, so every decoding failure ends in the null
            // return.
            Charset charset = Charset.forName(matcher.group(1));
            String encoded = matcher.group(3);
            byte[] bytes;
            if (Character.toUpperCase(matcher.group(2).charAt(0)) == 'B') {
                bytes = Base64.getDecoder().decode(encoded);
            } else {
                bytes = decodeQ(encoded);
            }
            return new String(bytes, charset);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * For example, "caf=C3=A9" gives 63 61 66 C3 A9, which is "café" in UTF-8, and '_' stands for
     * a space.
     */
    private static byte[] decodeQ(String encoded) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(encoded.length());
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '_') {
                out.write(' ');
            } else if (c == '=') {
                // "=4" at the end has only one hex digit after '=', so i + 2 reaches the length.
                if (i + 2 >= encoded.length()) {
                    throw new IllegalArgumentException("Truncated escape");
                }
                out.write(Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.write(c);
            }
        }
        return out.toByteArray();
    }
}
