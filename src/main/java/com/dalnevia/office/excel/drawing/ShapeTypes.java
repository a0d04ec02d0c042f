package com.dalnevia.office.excel.drawing;

/**
 * The names of the kinds of objects a sheet can hold, as the editor lists them.
 */
public final class ShapeTypes {
    public static final String TEXT_BOX = "textBox";
    public static final String PICTURE = "picture";
    public static final String LINE = "line";
    public static final String ARROW = "arrow";
    public static final String RECTANGLE = "rectangle";
    public static final String OVAL = "oval";
    public static final String CHART = "chart";

    private ShapeTypes() {
    }
}
