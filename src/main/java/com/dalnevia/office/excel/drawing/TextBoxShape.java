package com.dalnevia.office.excel.drawing;

import com.dalnevia.office.excel.formattedText.FormattedText;

import org.apache.poi.hssf.record.ObjRecord;
import org.apache.poi.hssf.record.TextObjectRecord;

/**
 * A text box: a shape with formatted text and its horizontal alignment (0 left, 1 centre, 2 right, 3
 * justify), and the OBJ and TXO records that describe it in a sheet.
 */
public class TextBoxShape extends Shape {
    public FormattedText text;
    public int horizontalAlignment;
    private ObjRecord objRecord;
    private TextObjectRecord textObjectRecord;

    public TextBoxShape(Shape shape) {
        super(shape);
        markHasText();
    }

    public ObjRecord getObjRecord() {
        return objRecord;
    }

    public void setObjRecord(ObjRecord record) {
        objRecord = record;
    }

    public TextObjectRecord getTextObjectRecord() {
        return textObjectRecord;
    }

    public void setTextObjectRecord(TextObjectRecord record) {
        textObjectRecord = record;
    }
}
