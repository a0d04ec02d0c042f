package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;

/**
 * A line between two points, each end drawn in a LineEnding style.
 */
public class LineAnnotation extends ShapeAnnotation {

    public enum LineEnding {
        None,
        Square,
        Circle,
        Diamond,
        OpenArrow,
        ClosedArrow,
        Butt,
        ROpenArrow,
        RClosedArrow,
        Slash
    }

    @Override
    protected PDAnnotation newPDAnnotation() {
        return new PDAnnotationLine();
    }

    private PDAnnotationLine line() {
        return (PDAnnotationLine) annotation;
    }

    /**
     * The line runs from p1 to p2; the rectangle holds it with room for the border.
     */
    @Override
    public void setBoundingBox(int rotation, PDFPoint p1, PDFPoint p2) throws PDFError {
        line().setLine(new float[]{p1.x, p1.y, p2.x, p2.y});
        float w = getBorderWidth() * 4;
        super.setBoundingBox(rotation, new PDFPoint(Math.min(p1.x, p2.x) - w, Math.min(p1.y, p2.y) - w),
                new PDFPoint(Math.max(p1.x, p2.x) + w, Math.max(p1.y, p2.y) + w));
    }
}
