/*
 * Writes rows of objects as CSV text, one line per list, each ended with a newline. Values become
 * text through String.valueOf, so null is written as null. Embedded double quotes are doubled. The
 * shorter writeLine forms pass a space as quotechar, which selects quoting only where it is
 * needed.
 */
package com.fenlerel.connect.common.util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class CsvUtils {
    private final static char DEFAULT_SEPARATOR = ',';

    public static void writeAll(Writer writer, List<List<Object>> allLines) throws IOException {
        for (List<Object> line : allLines) {
            writeLine(writer, line);
        }
    }

    public static void writeLine(Writer writer, List<Object> nextLine) throws IOException {
        writeLine(writer, nextLine, DEFAULT_SEPARATOR, ' ');
    }

    public static void writeLine(Writer writer, List<Object> nextLine, char separator) throws IOException {
        writeLine(writer, nextLine, separator, ' ');
    }

    /**
     * A space in separator or quotechar means unset: the separator falls back to a comma, and
     * values are written unquoted unless they contain the separator, a quote or a line break.
     */
    public static void writeLine(Writer writer, List<Object> nextLine, char separator, char quotechar) throws IOException {
        if (separator == ' ')
            separator = DEFAULT_SEPARATOR;
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (Object data : nextLine) {
            // first keeps the separator out before the first value. An empty list yields just a
            // newline.
            if(!first) {
                sb.append(separator);
            }
            if (quotechar == ' ') {
                String value = String.valueOf(data);
                if (value.indexOf(separator) >= 0 || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                    // Example with a comma separator: the value a,"b is written as "a,""b".
                    sb.append('"').append(followCVSformat(value)).append('"');
                } else {
                    sb.append(value);
                }
            } else {
                // With an explicit quotechar every value is wrapped in it. Only double quotes
                // inside are doubled, not the quotechar itself.
                sb.append(quotechar).append(followCVSformat(String.valueOf(data))).append(quotechar);
            }
            first = false;
        }
        // Lines end with \n only, not \r\n, whatever the platform.
        sb.append("\n");
        writer.append(sb.toString());
    }

    private static String followCVSformat(String value) {

        String result = value;
        if (result.contains("\"")) {
            result = result.replace("\"", "\"\"");
        }
        return result;

    }
}
