/*
 * Wraps a PDFBox annotation together with its page and document, and gives typed access to
 * contents, placement, colour, opacity, border, flags and appearance. The create factory picks a
 * subclass from the PDFBox annotation's runtime class, while newAnnotation builds a fresh PDFBox
 * annotation through each subclass's newPDAnnotation hook. Setters write to the PDFBox object and
 * raise the modified flag. serializeNative then rebuilds the appearance, stamps the modification
 * date, clears the flag and marks the document modified. drawAppearance scales the normal
 * appearance form into the annotation's rectangle, and drawVectorGraphics uses it to render the
 * annotation alone into a one-page PDF.
 */
package com.fenlerel.pdf.annotation;

import com.fenlerel.pdf.PDFVectorGraphics;
import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFSize;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationCircle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLine;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSound;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquare;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationStrikeout;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnderline;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;

/**
 * An annotation of a page, over the PDFBox annotation. Changes mark it modified; serializeNative
 * writes its appearance and marks the document changed.
 */
public class Annotation {

    public enum AppearanceMode {
        APPEARANCE_NORMAL,
        APPEARANCE_ROLLOVER,
        APPEARANCE_DOWN
    }

    /**
     * Order matters here: FreeTextAnnotation writes the ordinal as /Q, so ELeft, ECentered and
     * ERight stand for 0, 1 and 2.
     */
    public enum Justification {
        ELeft,
        ECentered,
        ERight
    }

    /**
     * attach sets page, document and annotation together. Every accessor below dereferences
     * annotation, and getId and serializeNative use document, so an instance must be attached
     * before use.
     */
    protected PDFPage page;
    protected PDFDocument document;
    protected PDAnnotation annotation;
    /**
     * Set by changed() and by newAnnotation, and cleared only by a serializeNative whose
     * appearance build succeeds.
     */
    protected boolean modified;

    /**
     * Instances come from create or newAnnotation, which call attach right after construction.
     * newAnnotation also needs each subclass to keep an accessible no-argument constructor for
     * reflection.
     */
    protected Annotation() {
    }

    final void attach(PDFPage page, PDFDocument document, PDAnnotation annotation) {
        this.page = page;
        this.document = document;
        this.annotation = annotation;
    }

    /**
     * The engine's annotation for a PDFBox one, of the class its subtype names.
     */
    public static Annotation create(PDFPage page, PDAnnotation a) {
        Annotation res;
        // Specific subtypes are tested before PDAnnotationMarkup, which they extend, so that a
        // highlight or a stamp gets its own class. Anything unmatched falls back to a plain
        // Annotation.
        if (a instanceof PDAnnotationWidget)
            res = new WidgetAnnotation();
        else if (a instanceof PDAnnotationHighlight)
            res = new HighlightAnnotation();
        else if (a instanceof PDAnnotationStrikeout)
            res = new StrikeOutAnnotation();
        else if (a instanceof PDAnnotationUnderline)
            res = new UnderlineAnnotation();
        else if (a instanceof PDAnnotationSquare)
            res = new SquareAnnotation();
        else if (a instanceof PDAnnotationCircle)
            res = new CircleAnnotation();
        else if (a instanceof PDAnnotationLine)
            res = new LineAnnotation();
        else if (a instanceof PDAnnotationInk)
            res = new InkAnnotation();
        else if (a instanceof PDAnnotationText)
            res = new TextAnnotation();
        else if (a instanceof PDAnnotationFreeText)
            res = new FreeTextAnnotation();
        else if (a instanceof PDAnnotationRubberStamp)
            res = new StampAnnotation();
        else if (a instanceof PDAnnotationFileAttachment)
            res = new FileAttachmentAnnotation();
        else if (a instanceof PDAnnotationSound)
            res = new SoundAnnotation();
        else if (a instanceof PDAnnotationMarkup)
            res = new MarkupAnnotation();
        else
            res = new Annotation();
        // The document comes from the page, so page must not be null here.
        res.attach(page, page.getDocument(), a);
        return res;
    }

    /**
     * A new annotation of the class for the page, not yet on it.
     */
    public static Annotation newAnnotation(PDFPage page, Class<? extends Annotation> type) throws PDFError {
        Annotation res;
        try {
            // Class.newInstance needs an accessible no-argument constructor. Any reflection
            // failure, such as an abstract class, becomes a general PDFError that carries the
            // cause.
            res = type.newInstance();
        } catch (Exception e) {
            throw new PDFError(PDFError.PDF_ERR_GENERAL, e);
        }
        PDAnnotation a = res.newPDAnnotation();
        // Annotation itself, and any subclass that does not override newPDAnnotation, returns
        // null, so asking for such a type fails here.
        if (a == null)
            throw new PDFError(PDFError.PDF_ERR_GENERAL);
        // Links the annotation to the page and sets the print flag. It is not added to the page's
        // annotation list here.
        a.setPage(page.getPDPage());
        a.setPrinted(true);
        res.attach(page, page.getDocument(), a);
        // Marked modified so that the first serializeNative builds its appearance.
        res.modified = true;
        return res;
    }

    /**
     * The PDFBox annotation that a new annotation of this class is made of.
     */
    protected PDAnnotation newPDAnnotation() {
        return null;
    }

    public final PDAnnotation getPDAnnotation() {
        return annotation;
    }

    public final PDFObjectIdentifier getId() {
        return document.objectId(annotation.getCOSObject());
    }

    /**
     * The index of the page the annotation is on, -1 if unknown.
     */
    public int getPage() {
        return page != null ? page.getPageIndex() : -1;
    }

    public final boolean isModified() {
        return modified;
    }

    protected final void changed() {
        modified = true;
    }

    public final String getContents() {
        String contents = annotation.getContents();
        // A missing /Contents reads as an empty string, so callers never get null.
        return contents != null ? contents : "";
    }

    public void setContents(String contents) {
        annotation.setContents(contents);
        changed();
    }

    // place

    public final PDFRect getBoundingRect(int rotation) {
        // When the annotation has no /Rect, the PDFRect is returned just as it was constructed.
        PDFRect r = new PDFRect();
        getBoundingBox(r, rotation);
        return r;
    }

    public final PDFRect getBoundingBox(int rotation) {
        return getBoundingRect(rotation);
    }

    public final void getBoundingBox(PDFRect rect, int rotation) {
        PDRectangle r = annotation.getRectangle();
        // The corners are passed as left, top, right, bottom. For example, a rectangle from
        // (10,20) to (110,70) gives set(10, 70, 110, 20).
        if (r != null)
            rect.set(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
    }

    /**
     * Places the annotation in the rectangle that the two points span (user space).
     */
    public void setBoundingBox(int rotation, PDFPoint p1, PDFPoint p2) throws PDFError {
        // Normalises the corners, so the points can be given in any order. For example, (50,10)
        // and (20,40) give x 20, y 10, width 30 and height 30.
        float l = Math.min(p1.x, p2.x), r = Math.max(p1.x, p2.x);
        float b = Math.min(p1.y, p2.y), t = Math.max(p1.y, p2.y);
        annotation.setRectangle(new PDRectangle(l, b, r - l, t - b));
        changed();
    }

    public final void setBoundingRect(int rotation, PDFPoint p1, PDFPoint p2) throws PDFError {
        setBoundingBox(rotation, p1, p2);
    }

    /**
     * The smallest size the annotation may be given.
     */
    public PDFSize getMinSize(int rotation) {
        return new PDFSize(1, 1);
    }

    // look

    /**
     * The colour as 0xRRGGBB, 0 when it has none.
     */
    public int getColor() {
        PDColor c = annotation.getColor();
        // Needs at least three components, so a missing colour or a one-component grey reads as 0,
        // which is the same as black.
        if (c == null || c.getComponents().length < 3)
            return 0;
        float[] v = c.getComponents();
        // Each 0..1 component is scaled and rounded to a byte. For example, (1, 0.5, 0) gives 255,
        // 128, 0, which is 0xFF8000.
        return (Math.round(v[0] * 255) << 16) | (Math.round(v[1] * 255) << 8) | Math.round(v[2] * 255);
    }

    public void setColor(int rgb) {
        annotation.setColor(toColor(rgb));
        changed();
    }

    protected static PDColor toColor(int rgb) {
        // Splits 0xRRGGBB into three 0..1 DeviceRGB components, and the per-channel mask drops any
        // bits above 24. For example, 0x336699 gives 0.2, 0.4, 0.6.
        return new PDColor(new float[]{((rgb >> 16) & 0xff) / 255f, ((rgb >> 8) & 0xff) / 255f, (rgb & 0xff) / 255f},
                PDDeviceRGB.INSTANCE);
    }

    /**
     * The width of the border (/BS /W), 1 when the annotation names none.
     */
    public final float getBorderWidth() {
        // Reads the raw /BS dictionary, so a missing dictionary or a non-number width falls back
        // to 1 without an error.
        COSBase bs = annotation.getCOSObject().getDictionaryObject(COSName.BS);
        if (bs instanceof COSDictionary) {
            COSBase w = ((COSDictionary) bs).getDictionaryObject(COSName.W);
            if (w instanceof COSNumber)
                return ((COSNumber) w).floatValue();
        }
        return 1;
    }

    public final void setBorderWidth(float width) {
        COSBase bs = annotation.getCOSObject().getDictionaryObject(COSName.BS);
        // Keeps the other entries of an existing /BS dictionary and creates one only when none is
        // there. setItem stores it back in either case.
        COSDictionary dict = bs instanceof COSDictionary ? (COSDictionary) bs : new COSDictionary();
        dict.setFloat(COSName.W, width);
        annotation.getCOSObject().setItem(COSName.BS, dict);
        changed();
    }

    public final boolean isVisible() {
        // Either the Hidden flag or the NoView flag makes the annotation invisible. The print flag
        // plays no part.
        return !annotation.isHidden() && !annotation.isNoView();
    }

    public final void setHidden(boolean hidden) {
        annotation.setHidden(hidden);
        changed();
    }

    public final void setPrint(boolean print) {
        annotation.setPrinted(print);
        changed();
    }

    public final void setNoView(boolean noView) {
        annotation.setNoView(noView);
        changed();
    }

    public final void setLockedFlag(boolean locked) {
        annotation.setLocked(locked);
        changed();
    }

    public final boolean isLocked() {
        return annotation.isLocked();
    }

    /**
     * Writes the appearance of a changed annotation; returns 0 or an error code.
     */
    public int serializeNative() {
        // An unmodified annotation is left alone, so neither its date nor the document's flag
        // changes.
        if (!modified)
            return PDFError.PDF_NO_ERROR;
        // Any failure while building the appearance is turned into an error code. modified stays
        // set, so a later call tries again.
        try {
            buildAppearance();
        } catch (IOException e) {
            return PDFError.PDF_ERR_IO;
        } catch (RuntimeException e) {
            return PDFError.PDF_ERR_GENERAL;
        }
        // /M is written only after a successful build, and it takes the current time.
        annotation.getCOSObject().setDate(COSName.M, java.util.Calendar.getInstance());
        modified = false;
        // Marks the owning document as changed, which needs an attached document.
        document.setModified();
        return PDFError.PDF_NO_ERROR;
    }

    protected void buildAppearance() throws IOException {
        // The base appearance is whatever PDFBox constructs for the subtype. Subclasses can
        // override this to build their own.
        annotation.constructAppearances(document.getPDDocument());
    }

    /**
     * Draws the normal appearance where the annotation stands, into a page's content.
     */
    public final void drawAppearance(PDPageContentStream cs) throws IOException {
        PDAppearanceStream ap = annotation.getNormalAppearanceStream();
        PDRectangle rect = annotation.getRectangle();
        // Nothing is drawn without a normal appearance or a rectangle. A zero-size bbox is also
        // skipped, because the scale below divides by its width and height.
        if (ap == null || rect == null)
            return;
        PDRectangle bbox = ap.getBBox();
        if (bbox == null || bbox.getWidth() == 0 || bbox.getHeight() == 0)
            return;
        cs.saveGraphicsState();
        // Only markup annotations apply a constant opacity here. It is set for both stroking and
        // filling through an extended graphics state inside the saved state.
        if (this instanceof MarkupAnnotation) {
            float opacity = ((PDAnnotationMarkup) annotation).getConstantOpacity();
            if (opacity < 1) {
                PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
                gs.setNonStrokingAlphaConstant(opacity);
                gs.setStrokingAlphaConstant(opacity);
                cs.setGraphicsStateParameters(gs);
            }
        }
        // Maps the form's bbox onto /Rect: it scales by the ratio of rect size to bbox size, then
        // translates so the bbox's lower-left corner lands on the rect's lower-left corner. For
        // example, bbox 0 0 50 20 drawn into a 100 by 40 rect at (100,200) gives scale 2, 2 and
        // offset 100, 200.
        cs.transform(new Matrix(rect.getWidth() / bbox.getWidth(), 0, 0, rect.getHeight() / bbox.getHeight(),
                rect.getLowerLeftX() - bbox.getLowerLeftX() * rect.getWidth() / bbox.getWidth(),
                rect.getLowerLeftY() - bbox.getLowerLeftY() * rect.getHeight() / bbox.getHeight()));
        // Wraps the appearance stream's dictionary as a form XObject so that drawForm can paint
        // it.
        cs.drawForm(new PDFormXObject(ap.getCOSObject()));
        // Restoring the state keeps the transform and the opacity from leaking into later page
        // content.
        cs.restoreGraphicsState();
    }

    /**
     * The opacity, 0..255 (the annotation's constant opacity).
     */
    public final int getOpacity() {
        COSBase ca = annotation.getCOSObject().getDictionaryObject(COSName.CA);
        // /CA holds a value in 0..1 and is scaled to 0..255, so 0.5 gives 128. When /CA is missing
        // or not a number, the result is fully opaque, 255.
        return ca instanceof COSNumber ? Math.round(((COSNumber) ca).floatValue() * 255) : 255;
    }

    public final void setOpacity(int opacity) {
        // Clamps to 0..255 before dividing, so 300 stores 1.0 and -5 stores 0.
        annotation.getCOSObject().setFloat(COSName.CA, Math.max(0, Math.min(255, opacity)) / 255f);
        changed();
    }

    /**
     * Takes the properties given (colour, opacity, border width; a free text's font size and name;
     * a line's endings), as the viewer keeps them for new annotations.
     */
    public void applyProperties(android.content.ContentValues properties) {
        // Each key is optional. The colour keeps only the low 24 bits, which drops any alpha byte
        // of an ARGB value.
        if (properties.containsKey("color"))
            setColor(properties.getAsInteger("color") & 0xffffff);
        if (properties.containsKey("opacity"))
            setOpacity(properties.getAsInteger("opacity"));
        if (properties.containsKey("borderWidth"))
            setBorderWidth(properties.getAsFloat("borderWidth"));
    }

    /**
     * Puts the annotation's appearance, as drawing, into the graphics; returns 0 or an error code.
     */
    public final int drawVectorGraphics(PDFVectorGraphics graphics) {
        // Both /Rect and a normal appearance are required; otherwise the result is NOT_FOUND.
        PDRectangle rect = annotation.getRectangle();
        if (rect == null || annotation.getNormalAppearanceStream() == null)
            return PDFError.PDF_ERR_NOT_FOUND;
        try {
            // A throwaway one-page document, sized to the rectangle, is built and always closed in
            // the finally block.
            org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument();
            try {
                org.apache.pdfbox.pdmodel.PDPage p = new org.apache.pdfbox.pdmodel.PDPage(new PDRectangle(rect.getWidth(), rect.getHeight()));
                doc.addPage(p);
                PDPageContentStream cs = new PDPageContentStream(doc, p);
                // Moves the origin to the rectangle's lower-left corner. drawAppearance places the
                // form at /Rect, so it lands at (0,0) on this page.
                cs.transform(Matrix.getTranslateInstance(-rect.getLowerLeftX(), -rect.getLowerLeftY()));
                drawAppearance(cs);
                // The content stream is closed before saving so that its drawing is written into
                // the page.
                cs.close();
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                doc.save(out);
                // Hands the saved PDF bytes and the rectangle's width and height to the graphics
                // object.
                graphics.set(out.toByteArray(), rect.getWidth(), rect.getHeight());
            } finally {
                doc.close();
            }
            return PDFError.PDF_NO_ERROR;
        } catch (IOException e) {
            return PDFError.PDF_ERR_IO;
        }
    }

    /**
     * The formatting of the annotation's text from start to end into formatting (one span with
     * the annotation's font); false when the annotation has no text there.
     */
    public boolean getFormatting(int start, int end, com.fenlerel.pdf.PDFTextFormatting formatting) {
        // The base annotation has no text, so it never fills formatting.
        return false;
    }
}
