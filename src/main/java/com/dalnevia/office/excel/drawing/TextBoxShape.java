package com.dalnevia.office.excel.drawing;

import android.view.View;
import android.widget.EditText;

import com.dalnevia.office.excel.formattedText.FormattedText;
import com.dalnevia.office.excel.tableData.ExcelFontsManager;
import com.dalnevia.office.excel.tableView.UnitConverter;

import org.apache.poi.hssf.record.ObjRecord;
import org.apache.poi.hssf.record.TextObjectRecord;

/**
 * A text box: a shape with formatted text and its horizontal alignment (0 left, 1 centre, 2 right, 3
 * justify), and the OBJ and TXO records that describe it in a sheet.
 */
public class TextBoxShape extends Shape {
    /** Escher shape type of a text box. */
    private static final short TEXT_BOX = 202;

    public FormattedText text;
    public int horizontalAlignment;
    /** The box's fill (ARGB) and the text's vertical place: 0 top, 1 middle, 2 bottom. */
    public int fillColor = 0xFFFFFFFF;
    public int verticalAlignment;
    private ObjRecord objRecord;
    private TextObjectRecord textObjectRecord;

    /** The text's distances from the box's edges (left, top, right, bottom). */
    private int leftMargin, topMargin, rightMargin, bottomMargin;

    /** The edit of the box's text in progress; its changes are committed when the edit finishes. */
    public interface EditSession {
        void commitChanges();
    }

    private EditSession editSession;
    private boolean editing;

    /** A new, empty text box. */
    public TextBoxShape() {
        setShapeType(TEXT_BOX);
        markHasText();
    }

    public TextBoxShape(Shape shape) {
        super(shape);
        markHasText();
    }

    public void setLeftMargin(int margin) {
        leftMargin = margin;
    }

    public void setTopMargin(int margin) {
        topMargin = margin;
    }

    public void setRightMargin(int margin) {
        rightMargin = margin;
    }

    public void setBottomMargin(int margin) {
        bottomMargin = margin;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    /** The box's cells or margins changed: its anchor is taken again from them. */
    public void updateLayout() {
        refreshAnchor();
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

    /** The box's text goes into the editor over the sheet; session commits what is typed there. */
    public void startEditing(EditText edit, UnitConverter metrics, ExcelFontsManager fonts, EditSession session) {
        editing = true;
        editSession = session;
        if (edit != null) {
            edit.setText(text == null ? "" : text.getText());
            edit.setVisibility(View.VISIBLE);
            edit.requestFocus();
        }
    }

    public boolean isEditing() {
        return editing;
    }

    /** Commits the edit's changes into the box's text and hides the editor. */
    public void finishEditing(EditText edit) {
        EditSession session = editSession;
        editSession = null;
        if (session != null) {
            session.commitChanges();
        }
        editing = false;
        if (edit != null) {
            edit.setVisibility(View.GONE);
        }
    }
}
