package org.apache.poi.hssf.record.formula.eval;

/**
 * Error values: their codes and texts.
 */
public final class ErrorConstants {
    public static final int NULL = 0;
    public static final int DIV0 = 7;
    public static final int VALUE = 15;
    public static final int REF = 23;
    public static final int NAME = 29;
    public static final int NUM = 36;
    public static final int NA = 42;

    private ErrorConstants() {
    }

    /** The text of an error code, as a cell shows it. */
    public static String b(int code) {
        switch (code) {
            case NULL:
                return "#NULL!";
            case DIV0:
                return "#DIV/0!";
            case VALUE:
                return "#VALUE!";
            case REF:
                return "#REF!";
            case NAME:
                return "#NAME?";
            case NUM:
                return "#NUM!";
            case NA:
                return "#N/A";
            default:
                return "#ERR" + code;
        }
    }

    /** The code of an error text, or -1. */
    public static int a(String text) {
        for (int code : new int[]{NULL, DIV0, VALUE, REF, NAME, NUM, NA}) {
            if (b(code).equalsIgnoreCase(text))
                return code;
        }
        return -1;
    }
}
