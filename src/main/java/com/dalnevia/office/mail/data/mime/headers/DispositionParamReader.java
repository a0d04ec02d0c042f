package com.dalnevia.office.mail.data.mime.headers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the "; name=value" parameters of a header from its tokens, one token per parse() call,
 * and hands each to the listener. The tokenizer splits "name=value.txt" into several tokens, so a
 * parameter is the text between two ';'. Values split or encoded as RFC 2231 says
 * (name*0=..., name*=charset''%XX) are joined and decoded in finish(), which also ends the last
 * parameter.
 */
final class DispositionParamReader {

    interface ParamListener {
        void setParameter(String name, String value);
    }

    private final ParamListener listener;
    private final StringBuilder current = new StringBuilder();
    /**
     * Sections of split or encoded values by parameter name, in section order; a value ending in
     * '*' marks an encoded section.
     */
    private final Map<String, TreeMap<Integer, String>> sections = new HashMap<>();

    DispositionParamReader(ParamListener listener) {
        this.listener = listener;
    }

    final void parse(Tokenizer tokenizer) {
        if (tokenizer.eventType == Tokenizer.EventType.DELIMITER && ";".contentEquals(tokenizer.value)) {
            endParameter();
        } else {
            current.append(tokenizer.value);
        }
    }

    final void finish() {
        endParameter();
        for (Map.Entry<String, TreeMap<Integer, String>> entry : sections.entrySet()) {
            listener.setParameter(entry.getKey(), join(entry.getValue()));
        }
        sections.clear();
    }

    private void endParameter() {
        int equals = current.indexOf("=");
        if (equals > 0) {
            String name = current.substring(0, equals).trim();
            String value = current.substring(equals + 1);
            int star = name.indexOf('*');
            if (star < 0) {
                listener.setParameter(name, value);
            } else {
                boolean encoded = name.endsWith("*");
                String number = name.substring(star + 1, encoded ? name.length() - 1 : name.length());
                try {
                    int section = number.isEmpty() ? 0 : Integer.parseInt(number);
                    String base = name.substring(0, star);
                    TreeMap<Integer, String> parts = sections.get(base);
                    if (parts == null) {
                        parts = new TreeMap<>();
                        sections.put(base, parts);
                    }
                    parts.put(section, encoded ? value + "*" : value);
                } catch (NumberFormatException e) {
                    // not a section number: the parameter is dropped
                }
            }
        }
        current.setLength(0);
    }

    /**
     * Encoded sections are %XX bytes in the charset that the first section names before its two
     * quotes (charset'language'text); plain sections are text.
     */
    private static String join(TreeMap<Integer, String> parts) {
        Charset charset = StandardCharsets.US_ASCII;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean first = true;
        for (String part : parts.values()) {
            boolean encoded = part.endsWith("*");
            if (encoded) {
                part = part.substring(0, part.length() - 1);
                if (first) {
                    int quote = part.indexOf('\'');
                    int secondQuote = quote < 0 ? -1 : part.indexOf('\'', quote + 1);
                    if (secondQuote > 0) {
                        try {
                            charset = Charset.forName(part.substring(0, quote));
                        } catch (IllegalArgumentException e) {
                            // unknown charset: the bytes are read as ASCII
                        }
                        part = part.substring(secondQuote + 1);
                    }
                }
                for (int i = 0; i < part.length(); i++) {
                    char c = part.charAt(i);
                    if (c == '%' && i + 2 < part.length() && isHex(part, i + 1) && isHex(part, i + 2)) {
                        bytes.write(Integer.parseInt(part.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else {
                        bytes.write(c);
                    }
                }
            } else {
                byte[] plain = part.getBytes(charset);
                bytes.write(plain, 0, plain.length);
            }
            first = false;
        }
        return new String(bytes.toByteArray(), charset);
    }

    private static boolean isHex(String s, int index) {
        return Character.digit(s.charAt(index), 16) >= 0;
    }
}
