package com.dalnevia.office.excel.drawing;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.o;

/**
 * The drawing objects of a sheet (or of a chart), in drawing order.
 */
public class DrawingManager {
    private final List<DrawingObject> objects = new ArrayList<>();

    public void addShape(DrawingObject shape) {
        objects.add(shape);
    }

    /** Takes a changed shape: a text box that replaces the shape it was made from takes its place. */
    public void updateShape(DrawingObject shape) {
        if (shape instanceof TextBoxShape) {
            for (int k = 0; k < objects.size(); k++) {
                DrawingObject old = objects.get(k);
                if (old instanceof Shape && !(old instanceof TextBoxShape) && old.getCol1() == shape.getCol1()
                        && old.getRow1() == shape.getRow1() && old.getCol2() == shape.getCol2() && old.getRow2() == shape.getRow2()) {
                    objects.set(k, shape);
                    return;
                }
            }
        }
        if (!objects.contains(shape))
            objects.add(shape);
    }

    public int getObjectCount() {
        return objects.size();
    }

    public DrawingObject getObject(int index) {
        return objects.get(index);
    }

    public void removeShape(DrawingObject shape) {
        objects.remove(shape);
    }

    /** The shape of a chart, or null. */
    public Shape getChartShape(o chart) {
        for (DrawingObject object : objects) {
            if (object instanceof ChartShape && chart != null && chart.z() != null && chart.z().a((Shape) object))
                return (Shape) object;
        }
        return null;
    }
}
