/*
 * Wraps a document's PDFBox AcroForm: fields are found by full name, by object id or by widget,
 * and each one found is wrapped in the engine field class that matches its PDFBox type. Wrapping
 * goes through one FieldRef per PDField object, kept in an identity map, so the same field object
 * is always handed to PDFHandles with the same ref. Lookups never create the AcroForm; only adding
 * a signature field does, and that call also marks the document modified.
 */
package com.fenlerel.pdf.form;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFHandles;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.annotation.WidgetAnnotation;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The interactive form of a document: its fields by full name or id. Each field's handle names
 * a FieldRef, the field with its form.
 */
public class PDFForm {

    /**
     * What a form field's handle names.
     */
    public static final class FieldRef {
        public final PDFForm form;
        public final PDField field;
        boolean modified;

        FieldRef(PDFForm form, PDField field) {
            this.form = form;
            this.field = field;
        }
    }

    /**
     * The full names of the form's fields, in the order of the form.
     */
    public static final class FieldList extends ArrayList<String> {
        private static final long serialVersionUID = 1L;
    }

    private final PDFDocument document;
    /**
     * Keyed by object identity, not equals: another PDField object for the same field dictionary
     * gets its own FieldRef.
     */
    private final Map<PDField, FieldRef> refs = new IdentityHashMap<PDField, FieldRef>();

    public PDFForm(PDFDocument document) {
        this.document = document;
    }

    public final PDFDocument getDocument() {
        return document;
    }

    /**
     * The document's AcroForm, made on first use when create is set.
     */
    final PDAcroForm acroForm(boolean create) throws PDFError {
        // With create false, a document without a form gives null, which the lookups turn into a
        // null field or, for names, an unchanged list.
        PDAcroForm form = document.getCatalog().getAcroForm();
        if (form == null && create) {
            form = new PDAcroForm(document.getPDDocument());
            document.getCatalog().setAcroForm(form);
        }
        return form;
    }

    final long handleOf(PDField field) {
        // The ref is made once per field object and then reused, so repeated wraps of one PDField
        // share it.
        FieldRef ref = refs.get(field);
        if (ref == null)
            refs.put(field, ref = new FieldRef(this, field));
        return PDFHandles.handleOf(this, ref);
    }

    /**
     * The engine's field for a PDFBox one, of the class its type names.
     */
    public final PDFFormField wrap(PDField field) throws PDFError {
        if (field == null)
            return null;
        long h = handleOf(field);
        // These four PDFBox field families do not overlap, so the order of the checks decides
        // nothing. Any other field, such as a non-terminal one, gets the plain PDFFormField. Each
        // call makes a new wrapper around the same handle.
        if (field instanceof PDTextField)
            return new PDFTextFormField(h);
        if (field instanceof PDButton)
            return new PDFButtonField(h);
        if (field instanceof PDChoice)
            return new PDFChoiceField(h);
        if (field instanceof PDSignatureField)
            return new PDFSignatureFormField(h);
        return new PDFFormField(h);
    }

    public final PDFFormField getField(String fullName) {
        try {
            PDAcroForm form = acroForm(false);
            // A PDFError while reading the form is swallowed and reads as no field; a name PDFBox
            // does not find gives null through wrap.
            return form == null ? null : wrap(form.getField(fullName));
        } catch (PDFError e) {
            return null;
        }
    }

    public final PDFFormField getFieldById(int objectNumber, int generation) throws PDFError {
        COSBase obj = document.object(objectNumber, generation);
        PDAcroForm form = acroForm(false);
        if (form == null || !(obj instanceof COSDictionary))
            return null;
        // Matches by identity of the COS dictionary across every field in the tree, so the id must
        // resolve to the very object PDFBox holds; anything but a dictionary gives null.
        for (PDField f : form.getFieldTree())
            if (f.getCOSObject() == obj)
                return wrap(f);
        return null;
    }

    /**
     * The field that the widget belongs to.
     */
    public final PDFFormField getFieldOf(PDAnnotationWidget widget) throws PDFError {
        PDAcroForm form = acroForm(false);
        if (form == null)
            return null;
        // Widgets are matched by their COS dictionaries rather than by wrapper objects, and the
        // first field in the tree that lists the widget wins.
        for (PDField f : form.getFieldTree())
            for (PDAnnotationWidget w : f.getWidgets())
                if (w.getCOSObject() == widget.getCOSObject())
                    return wrap(f);
        return null;
    }

    public final FieldList getFieldNames() throws PDFError {
        return getFieldNames(new FieldList());
    }

    /** Adds the fully qualified names of the form's fields to the list. */
    public final FieldList getFieldNames(FieldList list) throws PDFError {
        PDAcroForm form = acroForm(false);
        if (form != null)
            for (PDField f : form.getFieldTree())
                list.add(f.getFullyQualifiedName());
        return list;
    }

    /**
     * Adds a signature field with no visible widget, on the page.
     */
    public final PDFSignatureFormField addInvisibleSignatureField(PDFPage page) throws PDFError {
        PDAcroForm form = acroForm(true);
        PDSignatureField field;
        try {
            // PDSignatureField's constructor makes its widget. The zero-size rectangle keeps that
            // widget from showing, while it is still added to the page's annotations and the field
            // to the form's fields.
            field = new PDSignatureField(form);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            widget.setRectangle(new PDRectangle(0, 0, 0, 0));
            widget.setPage(page.getPDPage());
            widget.setPrinted(true);
            page.getPDPage().getAnnotations().add(widget);
            form.getFields().add(field);
            // Sets the form's signatures-exist and append-only flags, which tell viewers to save
            // the file by appending.
            form.setSignaturesExist(true);
            form.setAppendOnly(true);
        } catch (IOException e) {
            throw new PDFError(PDFError.PDF_ERR_GENERAL, e);
        }
        // Called with the new field's dictionary before the document is marked modified. The cast
        // below holds because wrap maps a PDSignatureField to PDFSignatureFormField.
        document.objectId(field.getCOSObject());
        document.setModified();
        return (PDFSignatureFormField) wrap(field);
    }

    /**
     * The widgets of the field as engine annotations.
     */
    final WidgetAnnotation[] widgets(PDFFormField field) {
        // One engine widget per PDFBox widget, in the field's order, each handed the field so its
        // getField needs no form search.
        List<PDAnnotationWidget> list = field.getPDField().getWidgets();
        WidgetAnnotation[] res = new WidgetAnnotation[list.size()];
        for (int i = 0; i < res.length; i++)
            res[i] = WidgetAnnotation.of(document, list.get(i), field);
        return res;
    }
}
