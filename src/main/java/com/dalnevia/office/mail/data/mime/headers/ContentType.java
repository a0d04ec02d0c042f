/*
 * Parses a Content-Type value from the tokenizer. The first atom gives type and subtype, and every
 * later atom, quote or delimiter token goes to a DispositionParamReader, which calls setParameter
 * back for each parameter. The first token of another kind ends parsing and makes finish() report
 * the last parameter.
 */
package com.dalnevia.office.mail.data.mime.headers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Content-Type header: type/subtype and its parameters (names in lower case). Without the
 * header a part is text/plain (RFC 2045).
 */
public final class ContentType implements DispositionParamReader.ParamListener {
    public String type = "text";
    public String subtype = "plain";
    public final Map<String, String> parameters = new HashMap<>();

    @Override
    public final void setParameter(String name, String value) {
        // Lower-casing makes names case-insensitive, so "Charset" and "charset" share one key and
        // the later value wins.
        parameters.put(name.toLowerCase(Locale.ROOT), value);
    }

    final void parse(Tokenizer tokenizer) {
        tokenizer.advance();
        if (tokenizer.eventType != Tokenizer.EventType.ATOM) {
            // The first token is not an atom, so type and subtype keep text/plain.
            return;
        }
        String value = tokenizer.value.toString().toLowerCase(Locale.ROOT);
        int slash = value.indexOf('/');
        // "TEXT/HTML" gives text and html. "multipart", or "/x" with its slash at 0, becomes the
        // whole type with an empty subtype.
        if (slash > 0) {
            type = value.substring(0, slash);
            subtype = value.substring(slash + 1);
        } else {
            type = value;
            subtype = "";
        }

        DispositionParamReader reader = new DispositionParamReader(this);
        while (true) {
            tokenizer.advance();
            switch (tokenizer.eventType) {
            case ATOM:
            case QUOTE:
            case DELIMITER:
                break;
            default:
                reader.finish();
                return;
            }
            if (tokenizer.value != null && tokenizer.value.length() > 0) {
                reader.parse(tokenizer);
            }
        }
    }
}
