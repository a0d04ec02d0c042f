/*
 * Parses the literal text a script passes back into plain text, held in text and returned by
 * toString, and registers the object with PDFHandles so finalize can release it. Null, or the text
 * null or undefined, gives an empty string. A double-quoted string is unquoted with its escapes
 * resolved. Any other text, such as a number or true, is kept as written.
 */
package com.fenlerel.pdf.js;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;

/**
 * A value that a script handed over, parsed from its literal text; finalize drops its handle.
 */
public class JSValue {
    private long _handle;
    public JSValue(String value) throws PDFError {
        PDFError.throwError(init(value));
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    /**
     * The value as text: a script's string literal unquoted, any other literal (a number,
     * true or false) as written; null and undefined give "".
     */
    private String text;

    private int init(String string) {
        _handle = PDFHandles.handleOf(null, this);
        if (string == null || "null".equals(string) || "undefined".equals(string)) {
            text = "";
        } else if (string.length() >= 2 && string.charAt(0) == '"' && string.charAt(string.length() - 1) == '"') {
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i < string.length() - 1; i++) {
                char c = string.charAt(i);
                // A backslash that is the last character before the closing quote is kept as it
                // is.
                if (c != '\\' || i + 1 >= string.length() - 1) {
                    sb.append(c);
                    continue;
                }
                char n = string.charAt(++i);
                // n, r, t, b and f become their control characters, and any other escaped
                // character is kept without its backslash, so \" gives a quote. The literal "x\ty"
                // gives x, a tab, then y.
                switch (n) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        // The four hex digits must lie before the end of the string; otherwise
                        // nothing is appended for this escape.
                        if (i + 4 < string.length()) {
                            sb.append((char) Integer.parseInt(string.substring(i + 1, i + 5), 16));
                            i += 4;
                        }
                        break;
                    default: sb.append(n);
                }
            }
            text = sb.toString();
        } else {
            text = string;
        }
        return PDFError.PDF_NO_ERROR;
    }

    private void destroy() {
        PDFHandles.release(this);
    }

    @Override
    public String toString() {
        return text;
    }


}
