package com.dalnevia.office.util.base64;

import android.util.Base64;

import com.dalnevia.office.exceptions.Base64DecoderException;

import java.nio.charset.StandardCharsets;

/**
 * Text to URL-safe Base64 (no padding, no line breaks) and back, so that it fits in one path
 * segment of a uri.
 */
public final class Base64Codec {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private Base64Codec() {
    }

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    public static String decode(String encoded) throws Base64DecoderException {
        try {
            return new String(Base64.decode(encoded, FLAGS), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
