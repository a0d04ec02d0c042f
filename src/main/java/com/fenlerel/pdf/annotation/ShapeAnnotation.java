package com.fenlerel.pdf.annotation;

/**
 * Square, circle and line: a shape drawn with a border of some width.
 */
public class ShapeAnnotation extends MarkupAnnotation {
}
