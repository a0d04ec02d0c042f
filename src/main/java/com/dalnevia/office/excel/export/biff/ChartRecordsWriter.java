package com.dalnevia.office.excel.export.biff;

import com.dalnevia.office.excel.drawing.DrawingManager;
import com.dalnevia.office.excel.drawing.records.ShapeTreeWriter;
import com.fenlerel.tempFiles.TempFileFactory;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.a.SheetModel;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFChart;

/**
 * Writes an embedded chart back into its sheet: its drawing shape and OBJ, then the chart records that were
 * copied aside when the sheet was read.
 */
public final class ChartRecordsWriter {

    private ChartRecordsWriter() {
    }

    public static int write(SheetModel sheet, int chartIndex, int chartCount, HSSFWorkbook workbook, HSSFChart chart, OutputStream stream, byte[] buffer,
                            boolean streamMode, TempFileFactory tempFiles, ShapeTreeWriter drawingWriter, DrawingManager manager,
                            int baseObjectId, boolean firstDrawing) throws IOException {
        byte[] records = chart.records();
        if (records == null)
            return 0;
        int written = 0;
        if (drawingWriter != null && chart.z() != null && chart.z()._shapes != null && !chart.z()._shapes.isEmpty()) {
            // the chart's shape and its OBJ come before the chart's substream
            written += drawingWriter.writeShapes(stream, workbook.z, manager, chart.z()._shapes, (short) baseObjectId, firstDrawing);
            byte[] data = ShapeTreeWriter.objRecord(5).toByteArray();
            stream.write(data);
            written += data.length;
        }
        stream.write(records);
        return written + records.length;
    }
}
