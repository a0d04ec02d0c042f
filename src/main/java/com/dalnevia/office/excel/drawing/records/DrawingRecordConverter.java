package com.dalnevia.office.excel.drawing.records;

import com.dalnevia.office.excel.drawing.ChartShape;
import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.drawing.PictureShape;
import com.dalnevia.office.excel.drawing.Shape;

import java.util.ArrayList;

import org.apache.poi.hssf.record.DrawingRecord;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.usermodel.HSSFChart;
import org.apache.poi.util.LittleEndian;

/**
 * Takes a sheet's drawing records apart into shapes: for each shape container, its type (Sp), properties
 * (Opt) and cell anchor (ClientAnchor). The record keeps its drawing data, which is written back as read.
 */
public final class DrawingRecordConverter {
    private static final int SP_CONTAINER = 0xF004;
    private static final int SP = 0xF00A;
    private static final int OPT = 0xF00B;
    private static final int CLIENT_ANCHOR = 0xF010;
    private static final int CLIENT_TEXTBOX = 0xF00D;

    public DrawingManager drawingManager;
    /** The last shape converted, whose client text box may come in the next drawing record. */
    private Shape lastShape;

    public DrawingRecordConverter(DrawingManager manager) {
        this.drawingManager = manager;
    }

    public MSODrawingRecord convert(DrawingRecord record, ImageStore images) {
        return convert(record, images, null);
    }

    /** The record's shapes, added to the drawing manager (made when there is none); null when there are none. */
    public MSODrawingRecord convert(DrawingRecord record, ImageStore images, HSSFChart chart) {
        byte[] data = record._rawData;
        ArrayList<Shape> shapes = new ArrayList<>();
        Shape shape = null;
        int pos = 0;
        while (pos + 8 <= data.length) {
            int verInst = LittleEndian.b(data, pos);
            int type = LittleEndian.b(data, pos + 2);
            int length = LittleEndian.c(data, pos + 4);
            pos += 8;
            if ((verInst & 0xF) == 0xF) {
                if (type == SP_CONTAINER) {
                    shape = new Shape();
                    shapes.add(shape);
                }
                continue;
            }
            if (length < 0 || pos + length > data.length)
                break;
            if (shape == null && type == CLIENT_TEXTBOX && lastShape != null) {
                // the client text box of the last shape, in a drawing record of its own before its TXO
                lastShape.markHasText();
            }
            if (shape != null) {
                if (type == SP) {
                    shape.setShapeType((short) (verInst >> 4));
                    // the sheet's patriarch group is the drawing's frame, no shape of its own
                    if (length >= 8 && (LittleEndian.c(data, pos + 4) & 0x4) != 0) {
                        shapes.remove(shape);
                        shape = null;
                    }
                } else if (type == OPT) {
                    int count = verInst >> 4;
                    // complex properties' data follows the table, in the order of the properties
                    int complexAt = pos + 6 * count;
                    for (int k = 0; k < count && 6 * k + 6 <= length; k++) {
                        int id = LittleEndian.b(data, pos + 6 * k);
                        int value = LittleEndian.c(data, pos + 6 * k + 2);
                        Shape.Property property = Shape.Property.create(id & 0x3FFF, value, (id & 0x4000) != 0, (id & 0x8000) != 0, (byte) 0);
                        if (property.complex && value >= 0 && complexAt + value <= pos + length) {
                            property.data = java.util.Arrays.copyOfRange(data, complexAt, complexAt + value);
                            complexAt += value;
                        }
                        shape.addProperty(property);
                    }
                } else if (type == CLIENT_ANCHOR && length >= 18) {
                    shape.setCol1(LittleEndian.b(data, pos + 2));
                    shape.setDx1(LittleEndian.b(data, pos + 4));
                    shape.setRow1(LittleEndian.b(data, pos + 6));
                    shape.setDy1(LittleEndian.b(data, pos + 8));
                    shape.setCol2(LittleEndian.b(data, pos + 10));
                    shape.setDx2(LittleEndian.b(data, pos + 12));
                    shape.setRow2(LittleEndian.b(data, pos + 14));
                    shape.setDy2(LittleEndian.b(data, pos + 16));
                } else if (type == CLIENT_TEXTBOX) {
                    shape.markHasText();
                }
            }
            pos += length;
        }
        if (shapes.isEmpty())
            return null;
        for (int k = 0; k < shapes.size(); k++) {
            PictureShape picture = picture(shapes.get(k), images);
            if (picture != null)
                shapes.set(k, picture);
        }
        if (chart != null) {
            // a chart's drawing: its shape shows the chart
            for (int k = 0; k < shapes.size(); k++) {
                ChartShape chartShape = new ChartShape();
                chartShape.copyFrom(shapes.get(k), false);
                chartShape.getProperties().addAll(shapes.get(k).getProperties());
                chartShape.setShapeType(shapes.get(k).getShapeType());
                chartShape.setChart(chart);
                shapes.set(k, chartShape);
            }
        }
        lastShape = shapes.get(shapes.size() - 1);
        if (drawingManager == null)
            drawingManager = new DrawingManager();
        for (Shape s : shapes)
            drawingManager.addShape(s);
        return new MSODrawingRecord(shapes, data);
    }

    /** A picture frame whose blip the workbook holds becomes a picture shape showing it (with its turn); else null. */
    private static PictureShape picture(Shape shape, ImageStore images) {
        if (images == null || shape.getShapeType() != 75)
            return null;
        ImageStore.ImageKey key = null;
        int rotation = 0;
        for (Shape.Property p : shape.getProperties()) {
            if (p.id == 0x104 && p.blip)
                key = images.getBlip(p.value);
            else if (p.id == 0x004)
                rotation = p.value >> 16;
        }
        if (key == null)
            return null;
        PictureShape picture = new PictureShape(key);
        picture.copyFrom(shape, false);
        picture.getProperties().addAll(shape.getProperties());
        picture.setRotation(rotation);
        return picture;
    }
}
