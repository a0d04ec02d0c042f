package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFForm;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;

/**
 * A form field's widget: where and how a field shows on a page.
 */
public class WidgetAnnotation extends Annotation {

    private PDFFormField field;

    /**
     * The widget of a field, as the field lists it.
     */
    public static WidgetAnnotation of(PDFDocument document, PDAnnotationWidget widget, PDFFormField field) {
        WidgetAnnotation res = new WidgetAnnotation();
        res.attach(null, document, widget);
        res.field = field;
        return res;
    }

    private PDAnnotationWidget widget() {
        return (PDAnnotationWidget) annotation;
    }

    /** The widget's field; null when it has none or the document's form cannot be read. */
    public final PDFFormField getField() {
        if (field == null) {
            try {
                field = document.getForm().getFieldOf(widget());
            } catch (PDFError e) {
                PDFTrace.e("Error reading the form", e);
            }
        }
        return field;
    }

    private PDField pdField() {
        PDFFormField f = getField();
        return f == null ? null : f.getPDField();
    }

    @Override
    public int getPage() {
        if (page != null)
            return page.getPageIndex();
        PDPage p = widget().getPage();
        if (p == null || document.getPDDocument() == null)
            return -1;
        return document.getPDDocument().getPages().indexOf(p);
    }

    private PDAppearanceCharacteristicsDictionary mk() {
        return widget().getAppearanceCharacteristics();
    }

    private static int rgb(PDColor c) {
        if (c == null || c.getComponents().length == 0)
            return 0;
        float[] v = c.getComponents();
        if (v.length < 3) {
            int g = Math.round(v[0] * 255);
            return 0xff000000 | (g << 16) | (g << 8) | g;
        }
        if (v.length == 4) {
            float k = 1 - v[3];
            v = new float[]{(1 - v[0]) * k, (1 - v[1]) * k, (1 - v[2]) * k};
        }
        return 0xff000000 | (Math.round(v[0] * 255) << 16) | (Math.round(v[1] * 255) << 8) | Math.round(v[2] * 255);
    }

    /**
     * The background colour as 0xAARRGGBB, 0 (transparent) for none.
     */
    public final int getBgrColor() {
        return mk() == null ? 0 : rgb(mk().getBackground());
    }

    public final int getBorderColor() {
        return mk() == null ? 0 : rgb(mk().getBorderColour());
    }

    public final int getRotation() {
        return mk() == null ? 0 : mk().getRotation();
    }

    public final boolean isPushButton() {
        return pdField() instanceof PDPushButton;
    }

    public final boolean isComboBox() {
        return pdField() instanceof PDComboBox;
    }

    public final boolean isEditableComboBox() {
        PDField f = pdField();
        return f instanceof PDComboBox && ((PDComboBox) f).isEdit();
    }

    public final int getTopOption() throws PDFError {
        PDField f = pdField();
        return f instanceof PDListBox ? ((PDListBox) f).getTopIndex() : 0;
    }

    /**
     * True for a check box or radio button widget that is on.
     */
    public final boolean isBoxChecked() throws PDFError {
        PDField f = pdField();
        if (!(f instanceof PDCheckBox) && !(f instanceof PDRadioButton))
            return false;
        COSName state = widget().getAppearanceState();
        return state != null && !COSName.Off.equals(state);
    }

    /**
     * Reads the field's value again after it changed, so that the widget shows it.
     */
    public final int reloadFieldValueNative() {
        modified = true;
        return serializeNative();
    }

    /**
     * Shows the form object with the given id as the widget's normal appearance.
     */
    public final int setAppearanceStreamNative(int objectNumber, int generation) {
        COSBase obj = document.object(objectNumber, generation);
        if (!(obj instanceof COSStream))
            return PDFError.PDF_ERR_NOT_FOUND;
        PDAppearanceDictionary ap = new PDAppearanceDictionary();
        ap.setNormalAppearance(new PDAppearanceStream((COSStream) obj));
        widget().setAppearance(ap);
        changed();
        return PDFError.PDF_NO_ERROR;
    }

    /**
     * A field's appearance is written when its value is set; here only the changed flags count.
     */
    @Override
    protected void buildAppearance() {
    }
}
