package com.dalnevia.office.excel.drawing.records;

import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.ImageStore;
import com.dalnevia.office.excel.drawing.Shape;
import com.dalnevia.office.excel.drawing.TextBoxShape;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.poi.hssf.a.SheetModel;
import org.apache.poi.hssf.record.MSODrawingRecord;
import org.apache.poi.hssf.usermodel.ax;

/**
 * Writes a sheet's drawing records: a drawing record read from a file goes back with its drawing data;
 * text boxes get their OBJ and TXO records.
 */
public final class ShapeTreeWriter {
    private SheetModel sheet;

    public void prepare(DrawingManager manager, SheetModel sheet) {
        this.sheet = sheet;
    }

    /** Writes the drawing record of the shapes; returns the bytes written. */
    public int writeShapes(OutputStream stream, ImageStore images, DrawingManager manager, ArrayList<Shape> shapes, short baseObjectId,
                           boolean first) throws IOException {
        for (org.apache.poi.hssf.record.RecordBase r : sheet.getRecords()) {
            if (r instanceof MSODrawingRecord && ((MSODrawingRecord) r)._shapes == shapes) {
                MSODrawingRecord drawing = (MSODrawingRecord) r;
                if (drawing._rawData.length == 0)
                    return 0;
                byte[] data = drawing.toByteArray();
                stream.write(data);
                return data.length;
            }
        }
        return 0;
    }

    /** Writes text that waits for the TXO record before it; there is none kept apart here. */
    public int writePendingText(OutputStream stream) {
        return 0;
    }

    /** Writes a text box's OBJ and TXO records. */
    public int writeTextBox(OutputStream stream, TextBoxShape textBox, ax workbook) throws IOException {
        int written = 0;
        if (textBox.getObjRecord() != null) {
            byte[] data = textBox.getObjRecord().toByteArray();
            stream.write(data);
            written += data.length;
        }
        if (textBox.getTextObjectRecord() != null) {
            org.apache.poi.hssf.record.TextObjectRecord txo = textBox.getTextObjectRecord();
            byte[] data = new byte[txo.b()];
            txo.a(0, data, workbook.j);
            stream.write(data);
            written += data.length;
        }
        return written;
    }
}
