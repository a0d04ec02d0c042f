/*
 * Wraps one PDFBox page of a PDFDocument for a viewer. open loads the page by index and builds the
 * Annotation list, and until close most calls work on that page; with none open they fail with
 * PDF_ERR_NOT_FOUND or fall back to defaults. Drawing runs PDFBox's Java2D renderer into a
 * BufferedImage whose transform is the caller's matrix after the inverse of PDFBox's own page
 * placement, then copies the ARGB pixels into an Android Bitmap. Text comes from a PDFTextStripper
 * whose callbacks turn each glyph into a quadrilateral mapped by a matrix. Annotation edits change
 * both the PDFBox page and the cached list and mark the document modified, while the form-field
 * helpers measure and draw with Android Paint and Canvas.
 */
package com.fenlerel.pdf;

import android.graphics.Bitmap;

import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.PageDrawer;
import org.apache.pdfbox.rendering.PageDrawerParameters;
import org.apache.pdfbox.rendering.RenderDestination;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a PDFDocument: its size, its rendering into a bitmap, its text with the place of each
 * character, and its annotations. Coordinates of the page's content are the PDF user space of the
 * page (y up); makeTransformMappingContentToRect maps them to a rectangle of pixels (y down) with
 * the page's rotation.
 */
public class PDFPage {

    /**
     * loadContentInBitmap flags: the page's own content, its annotations, a white paper under them.
     */
    public static final int DRAW_CONTENT = 1;
    /**
     * Single bits, so they combine with |; for example DRAW_CONTENT | DRAW_BACKGROUND is 5.
     */
    public static final int DRAW_ANNOTATIONS = 2;
    public static final int DRAW_BACKGROUND = 4;

    /**
     * The owner whose PDDocument supplies the pages; it is fixed for the life of this object, and
     * a new page index can be opened on it at any time.
     */
    private final PDFDocument document;
    /**
     * Null while no page is open. opened() and the early returns in the drawing and text methods
     * test this field.
     */
    private PDPage page;
    /**
     * Zero-based index of the open page, or -1 after close or before the first open. PDFBox's
     * renderer takes it as is, while the text stripper needs it plus one.
     */
    private int pageIndex = -1;
    /**
     * Read by getWarning and zeroed by resetWarning.
     */
    private int warning;
    /**
     * One wrapper per entry of the page's /Annots, in the same order, rebuilt by open and emptied
     * by close. addAnnotation and removeAnnotation keep it in step with the page.
     */
    private final List<Annotation> annotations = new ArrayList<Annotation>();

    public PDFPage(PDFDocument document) {
        this.document = document;
    }

    public final PDFDocument getDocument() {
        return document;
    }

    /**
     * The document is checked first, so a missing PDDocument reports PDF_ERR_ACCESS_DENIED, not
     * PDF_ERR_NOT_FOUND. Calling open again on another index replaces the page and rebuilds the
     * annotation list.
     */
    public final void open(int pageIndex) throws PDFError {
        PDDocument doc = document.getPDDocument();
        if (doc == null)
            throw new PDFError(PDFError.PDF_ERR_ACCESS_DENIED);
        if (pageIndex < 0 || pageIndex >= doc.getNumberOfPages())
            throw new PDFError(PDFError.PDF_ERR_NOT_FOUND);
        this.pageIndex = pageIndex;
        page = doc.getPage(pageIndex);
        // Clearing first stops wrappers of a previously opened page from staying in the list.
        annotations.clear();
        try {
            for (PDAnnotation a : page.getAnnotations())
                annotations.add(Annotation.create(this, a));
        } catch (IOException e) {
            throw new PDFError(PDFError.PDF_ERR_INVALID_FORMAT, e);
        }
    }

    /**
     * Only the cached state is dropped. The PDDocument and its page stay as they are.
     */
    public final void close() {
        page = null;
        pageIndex = -1;
        annotations.clear();
    }

    public final PDPage getPDPage() {
        return page;
    }

    public final int getPageIndex() {
        return pageIndex;
    }

    /**
     * Guard used by the methods that throw. It returns the page so a call can chain onto it, as in
     * opened().getCropBox().
     */
    private PDPage opened() throws PDFError {
        if (page == null)
            throw new PDFError(PDFError.PDF_ERR_NOT_FOUND);
        return page;
    }

    public final int getRotation() {
        // Normalises PDFBox's /Rotate to 0..359. For example, -90 gives ((-90 % 360) + 360) % 360
        // = 270, and 450 gives 90.
        return page == null ? 0 : ((page.getRotation() % 360) + 360) % 360;
    }

    /**
     * PDF /UserUnit, the size of one user space unit in 1/72 inch. It is 1 when no page is open.
     */
    public final float getUserUnit() {
        return page == null ? 1 : page.getUserUnit();
    }

    /**
     * Fills the caller's two points in place with the crop box corners, in unrotated user space.
     * Nothing is returned.
     */
    public final void getCropBox(PDFPoint min, PDFPoint max) throws PDFError {
        PDRectangle box = opened().getCropBox();
        min.set(box.getLowerLeftX(), box.getLowerLeftY());
        max.set(box.getUpperRightX(), box.getUpperRightY());
    }

    /**
     * The size of the page as it is shown, in user space units: width and height of the crop box,
     * swapped when the page is turned by 90 or 270 degrees.
     */
    public final PDFSize getContentSize() throws PDFError {
        PDRectangle box = opened().getCropBox();
        // For example, a 612 x 792 crop box with a rotation of 90 gives a size of 792 x 612.
        if (getRotation() % 180 != 0)
            return new PDFSize(box.getHeight(), box.getWidth());
        return new PDFSize(box.getWidth(), box.getHeight());
    }

    /**
     * The matrix that puts the shown page into the rectangle (x, y, width, height) of pixels.
     */
    public final PDFMatrix makeTransformMappingContentToRect(float x, float y, float width, float height) throws PDFError {
        PDRectangle box = opened().getCropBox();
        return contentToRect(box.getLowerLeftX(), box.getLowerLeftY(), box.getUpperRightX(), box.getUpperRightY(),
                getRotation(), x, y, width, height);
    }

    /**
     * The matrix that puts the box (x0, y0)-(x1, y1) of a page turned by rotation degrees into
     * the rectangle (x, y, width, height) of pixels.
     */
    public static PDFMatrix contentToRect(float x0, float y0, float x1, float y1, int rotation,
            float x, float y, float width, float height) {
        // At 90 or 270 degrees the box's height runs across the pixels and its width down them, so
        // the two scale factors come from swapped sides.
        boolean turned = rotation % 180 != 0;
        float sx = width / (turned ? y1 - y0 : x1 - x0), sy = height / (turned ? x1 - x0 : y1 - y0);
        // The matrix is read as x' = a*x + c*y + e and y' = b*x + d*y + f, the order
        // deviceTransform hands to AffineTransform. Each case sends the corner that shows at top
        // left to (x, y) and flips y so that it grows downwards.
        switch (rotation) {
            case 90:
                return new PDFMatrix(0, sy, sx, 0, x - y0 * sx, y - x0 * sy);
            case 180:
                return new PDFMatrix(-sx, 0, 0, sy, x + x1 * sx, y - y0 * sy);
            case 270:
                return new PDFMatrix(0, -sy, -sx, 0, x + y1 * sx, y + x1 * sy);
            default:
                // Unrotated case. For example, box (0,0)-(612,792) into (0,0,306,396) gives sx =
                // sy = 0.5 and the matrix (0.5, 0, 0, -0.5, 0, 396). The point (0,792) then maps
                // to pixel (0,0), and (0,0) maps to (0,396).
                return new PDFMatrix(sx, 0, 0, -sy, x - x0 * sx, y + y1 * sy);
        }
    }

    public final void resetWarning() {
        warning = 0;
    }

    /**
     * A problem met while drawing the page that still gave a picture (0 for none).
     */
    public final int getWarning() {
        return warning;
    }

    /**
     * Draws the page through the matrix into a bitmap of width x height pixels. flags choose the
     * layers (DRAW_CONTENT, DRAW_ANNOTATIONS, DRAW_BACKGROUND); without DRAW_BACKGROUND the page is
     * drawn over what the bitmap holds. Returns 0 or an error code.
     */
    public final int loadContentInBitmap(PDFMatrix matrix, Bitmap bitmap, int width, int height,
            PDFCancellationSignal cancel, int flags, boolean annotationsOnly) {
        // Error codes are returned here rather than thrown, and the bitmap is untouched on every
        // early return.
        if (page == null)
            return PDFError.PDF_ERR_NOT_FOUND;
        if (cancel != null && cancel.isCancelled())
            return PDFError.PDF_ERR_CANCELLED;
        try {
            // The renderer clears the page to the graphics' background first, so without a paper
            // the page is drawn on a clear picture that then goes over the bitmap's pixels.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            // One buffer is used for both directions: reading the old bitmap when there is no
            // paper, then writing the result back.
            int[] pixels = new int[width * height];
            boolean paper = (flags & DRAW_BACKGROUND) != 0;
            Graphics2D g = image.createGraphics();
            // This background is what the renderer clears to. It is opaque white with paper, and
            // fully transparent otherwise so that only drawn marks cover the bitmap.
            g.setBackground(paper ? Color.WHITE : new Color(0, 0, 0, 0));
            if (paper) {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, width, height);
            }
            // With only DRAW_BACKGROUND set, no renderer runs and the bitmap becomes plain white.
            if ((flags & (DRAW_CONTENT | DRAW_ANNOTATIONS)) != 0) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Makes PDFBox's own placement of the page cancel out, so the caller's matrix
                // alone decides where the page lands.
                g.setTransform(deviceTransform(matrix));
                // annotationsOnly overrides the DRAW_CONTENT bit.
                final boolean content = (flags & DRAW_CONTENT) != 0 && !annotationsOnly;
                PDFRenderer renderer = new PDFRenderer(document.getPDDocument()) {
                    @Override
                    protected PageDrawer createPageDrawer(PageDrawerParameters parameters) throws IOException {
                        return new PageDrawer(parameters) {
                            // True only while the page's own content stream runs. Annotation
                            // appearances are processed after processPage returns, so they see
                            // false.
                            private boolean inPage;

                            // Without the content layer the page's own operators are skipped, its annotations still drawn.
                            @Override
                            public void processPage(PDPage p) throws IOException {
                                inPage = true;
                                super.processPage(p);
                                inPage = false;
                            }

                            @Override
                            protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
                                if (content || !inPage)
                                    super.processOperator(operator, operands);
                            }
                        };
                    }
                };
                // Without DRAW_ANNOTATIONS, the filter rejects every annotation, so none is drawn.
                if ((flags & DRAW_ANNOTATIONS) == 0)
                    renderer.setAnnotationsFilter(a -> false);
                // Scale 1 on both axes keeps PDFBox's placement in user space units, which is
                // exactly what deviceTransform inverts.
                renderer.renderPageToGraphics(pageIndex, g, 1, 1, RenderDestination.VIEW);
            }
            g.dispose();
            // Without paper, the old bitmap pixels go into a base image, and the rendered picture
            // is composited over it with source-over alpha. Transparent pixels therefore keep what
            // the bitmap held.
            if (!paper) {
                BufferedImage base = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                base.setRGB(0, 0, width, height, pixels, 0, width);
                Graphics2D bg = base.createGraphics();
                bg.drawImage(image, 0, 0, null);
                bg.dispose();
                image = base;
            }
            // Both BufferedImage.getRGB and Bitmap.setPixels use packed non-premultiplied ARGB
            // ints, so the buffer moves across without conversion.
            image.getRGB(0, 0, width, height, pixels, 0, width);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return PDFError.PDF_NO_ERROR;
        } catch (IOException e) {
            PDFTrace.e("Error drawing page " + pageIndex, e);
            return PDFError.PDF_ERR_INVALID_FORMAT;
        } catch (NoninvertibleTransformException e) {
            // Only reached when deviceTransform cannot invert the placement, for example with an
            // empty crop box.
            return PDFError.PDF_ERR_GENERAL;
        }
    }

    /**
     * The renderer puts the page at the origin, turned and flipped, at scale 1; the graphics
     * transform is the given matrix after the inverse of that.
     */
    private AffineTransform deviceTransform(PDFMatrix m) throws NoninvertibleTransformException {
        // Rebuilds, in the same steps, the transform PDFBox applies at scale 1: turn the page into
        // positive coordinates, rotate, flip y, then shift the crop box's corner to the origin.
        PDRectangle box = page.getCropBox();
        AffineTransform base = new AffineTransform();
        int rotation = getRotation();
        if (rotation != 0) {
            float tx = 0, ty = 0;
            // The translation keeps the rotated page in positive x and y. For example, at 90
            // degrees, rotating moves x into -height..0, so translating by the box height first
            // brings it back to 0..height.
            if (rotation == 90)
                tx = box.getHeight();
            else if (rotation == 270)
                ty = box.getWidth();
            else if (rotation == 180) {
                tx = box.getWidth();
                ty = box.getHeight();
            }
            base.translate(tx, ty);
            base.rotate(Math.toRadians(rotation));
        }
        base.translate(0, box.getHeight());
        base.scale(1, -1);
        base.translate(-box.getLowerLeftX(), -box.getLowerLeftY());
        // AffineTransform takes (m00, m10, m01, m11, m02, m12), so a, b, c and d are the linear
        // part and e, f are the translation.
        AffineTransform t = new AffineTransform(m.a, m.b, m.c, m.d, m.e, m.f);
        // concatenate applies the inverse first, so a user-space point leaves PDFBox's placement
        // unchanged and then goes through m.
        t.concatenate(base.createInverse());
        return t;
    }

    /**
     * Reads the page's text into text, each character with its box in user space mapped by the
     * matrix. Returns 0 or an error code.
     */
    public final int loadContent(PDFMatrix matrix, PDFCancellationSignal cancel, int reserved, final PDFText text, int flags) {
        if (page == null)
            return PDFError.PDF_ERR_NOT_FOUND;
        // Text extraction also depends on the document's EXTRACT permission, which drawing does
        // not check.
        if (!document.isPermissionGranted(PDFDocument.PDFPermission.EXTRACT))
            return PDFError.PDF_ERR_ACCESS_DENIED;
        final PDRectangle box = page.getCropBox();
        // A null matrix falls back to new PDFMatrix(), so boxes stay in the coordinates read from
        // the text matrix.
        final PDFMatrix m = matrix != null ? matrix : new PDFMatrix();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String string, List<TextPosition> positions) {
                    PDFText.Sequence seq = new PDFText.Sequence();
                    for (TextPosition tp : positions) {
                        // The glyph's origin from its text matrix, shifted by the crop box's
                        // lower-left corner.
                        float x = tp.getTextMatrix().getTranslateX() + box.getLowerLeftX();
                        float y = tp.getTextMatrix().getTranslateY() + box.getLowerLeftY();
                        float w = tp.getWidthDirAdj();
                        float h = tp.getHeightDir();
                        // The box runs from a quarter of the glyph's height below the baseline to
                        // its full height above. For example, x = 100, y = 700, w = 6 and h = 10
                        // give (100, 697.5)-(106, 710).
                        PDFQuadrilateral q = new PDFQuadrilateral(x, y - h * 0.25f, x + w, y + h);
                        transform(q, m);
                        String u = tp.getUnicode();
                        String font = tp.getFont() == null ? null : tp.getFont().getName();
                        // A glyph that decodes to several characters, such as a ligature, adds
                        // each character with the same box, so the text length matches the number
                        // of Sequence entries.
                        for (int i = 0; i < u.length(); i++)
                            seq.add(u.charAt(i), q, font, tp.getFontSizeInPt());
                    }
                    text.addSequence(seq);
                }

                @Override
                protected void writeWordSeparator() {
                    text.addSeparator(' ');
                }

                @Override
                protected void writeLineSeparator() {
                    text.addSeparator('\n');
                }
            };
            // Sorting by position makes the order follow where text stands on the page instead of
            // the order of the content stream.
            stripper.setSortByPosition(true);
            // The stripper counts pages from 1, so the zero-based index is shifted by one, and
            // start and end are the same page.
            stripper.setStartPage(pageIndex + 1);
            stripper.setEndPage(pageIndex + 1);
            stripper.getText(document.getPDDocument());
            return PDFError.PDF_NO_ERROR;
        } catch (IOException e) {
            PDFTrace.e("Error reading text of page " + pageIndex, e);
            return PDFError.PDF_ERR_INVALID_FORMAT;
        }
    }

    /**
     * Changes q in place. Each of the four corners goes through PDFPoint.convert, using a scratch
     * array so every corner is read before any is written.
     */
    private static void transform(PDFQuadrilateral q, PDFMatrix m) {
        float[] xy = {q.x1, q.y1, q.x2, q.y2, q.x3, q.y3, q.x4, q.y4};
        PDFPoint p = new PDFPoint();
        for (int i = 0; i < 8; i += 2) {
            p.set(xy[i], xy[i + 1]);
            p.convert(m);
            xy[i] = p.x;
            xy[i + 1] = p.y;
        }
        q.x1 = xy[0];
        q.y1 = xy[1];
        q.x2 = xy[2];
        q.y2 = xy[3];
        q.x3 = xy[4];
        q.y3 = xy[5];
        q.x4 = xy[6];
        q.y4 = xy[7];
    }

    // annotations

    public final int getAnnotationsCount() {
        return annotations.size();
    }

    public final Annotation getAnnotation(int index) {
        // Throws IndexOutOfBoundsException outside 0..getAnnotationsCount()-1, like any List.
        return annotations.get(index);
    }

    /**
     * Linear search that returns the first wrapper whose id equals id, or null when none matches.
     */
    public final Annotation getAnnotationById(PDFObjectIdentifier id) {
        for (Annotation a : annotations)
            if (a.getId().equals(id))
                return a;
        return null;
    }

    /**
     * Adds an annotation of the given class whose rectangle spans the two points (user space).
     */
    public final Annotation addAnnotation(Class<? extends Annotation> type, PDFPoint p1, PDFPoint p2) throws PDFError {
        // Called only for its check, so a closed page throws before any annotation is built.
        opened();
        Annotation a = Annotation.newAnnotation(this, type);
        // The rotation is passed along so the new box can be placed relative to the page as it is
        // shown.
        a.setBoundingBox(getRotation(), p1, p2);
        try {
            // The page's PDFBox list is changed first, so if that step fails the cached list and
            // the modified flag are left as they were.
            page.getAnnotations().add(a.getPDAnnotation());
        } catch (IOException e) {
            throw new PDFError(PDFError.PDF_ERR_INVALID_FORMAT, e);
        }
        annotations.add(a);
        document.setModified();
        return a;
    }

    public final void removeAnnotation(Annotation annotation) throws PDFError {
        opened();
        try {
            List<PDAnnotation> list = page.getAnnotations();
            // Matches on the identity of the COS dictionary, not on equals. The i-- revisits the
            // shifted slot, so every entry holding that dictionary is removed, even two in a row.
            for (int i = 0; i < list.size(); i++)
                if (list.get(i).getCOSObject() == annotation.getPDAnnotation().getCOSObject())
                    list.remove(i--);
            // Writes the edited list back so the page's /Annots follows it.
            page.setAnnotations(list);
        } catch (IOException e) {
            throw new PDFError(PDFError.PDF_ERR_INVALID_FORMAT, e);
        }
        annotations.remove(annotation);
        document.setModified();
    }

    public final PDFRect getAnnotationRect(WidgetAnnotation annotation) {
        PDFRect rect = new PDFRect();
        getAnnotationRect(annotation, rect);
        return rect;
    }

    public final void getAnnotationRect(Annotation annotation, PDFRect rect) {
        PDRectangle r = annotation.getPDAnnotation().getRectangle();
        if (r != null)
            rect.set(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
    }

    /**
     * Writes the appearance of every changed annotation into the page.
     */
    public final void serialize() throws PDFError {
        opened();
        // Runs in list order. Each annotation's result code goes through PDFError.throwError
        // before the next one is handled.
        for (Annotation a : annotations)
            PDFError.throwError(a.serializeNative());
    }

    /**
     * Draws the annotations with the given ids into the page's content and removes them as
     * annotations, so they can no longer be changed.
     */
    public final void embedAnnotations(List<PDFObjectIdentifier> ids) throws PDFError {
        opened();
        List<Annotation> embed = new ArrayList<Annotation>();
        // Ids that match no annotation on this page are skipped. If none match, the content stream
        // is never opened.
        for (PDFObjectIdentifier id : ids) {
            Annotation a = getAnnotationById(id);
            if (a != null)
                embed.add(a);
        }
        if (embed.isEmpty())
            return;
        try {
            // APPEND adds the drawing after the existing content, the first true compresses it,
            // and the second wraps the old content in save/restore so the new drawing starts from
            // the default graphics state.
            PDPageContentStream cs = new PDPageContentStream(document.getPDDocument(), page,
                    PDPageContentStream.AppendMode.APPEND, true, true);
            try {
                for (Annotation a : embed) {
                    PDFError.throwError(a.serializeNative());
                    // The appearance is refreshed just before it is drawn, so what goes into the
                    // content matches the annotation's current state.
                    a.drawAppearance(cs);
                }
            } finally {
                // Closing in finally writes out the stream even when an appearance fails partway.
                // Any error then skips the removal loop below, so the annotations stay on the
                // page.
                cs.close();
            }
        } catch (IOException e) {
            throw new PDFError(PDFError.PDF_ERR_IO, e);
        }
        // Runs only after every appearance is drawn. Each removal goes through removeAnnotation,
        // which updates both lists and marks the document modified.
        for (Annotation a : embed)
            removeAnnotation(a);
    }

    /**
     * Adds this page to the target document as a picture at dpi dots per inch (no limit when 0 or
     * less: 300), its size scaled by scale.
     */
    public final int export(PDFDocument target, float scale, int dpi) {
        if (page == null)
            return PDFError.PDF_ERR_NOT_FOUND;
        try {
            // For example, with dpi 150 and scale 1, a 612 x 792 pt page renders at 150 dpi into
            // 612*150/72 = 1275 by 1650 pixels, and those pixels fill a 612 x 792 pt page.
            float resolution = dpi > 0 ? dpi : 300;
            PDFRenderer renderer = new PDFRenderer(document.getPDDocument());
            // The renderer applies the page's rotation, which matches getContentSize swapping
            // width and height for turned pages.
            BufferedImage image = renderer.renderImageWithDPI(pageIndex, resolution * scale, ImageType.RGB);
            PDFSize size = getContentSize();
            PDDocument out = target.getPDDocument();
            PDPage newPage = new PDPage(new PDRectangle(size.width * scale, size.height * scale));
            PDImageXObject img = LosslessFactory.createFromImage(out, image);
            PDPageContentStream cs = new PDPageContentStream(out, newPage);
            try {
                // The picture is stretched over the whole new page, so its size in points depends
                // only on scale, while dpi only sets how many pixels it holds.
                cs.drawImage(img, 0, 0, size.width * scale, size.height * scale);
            } finally {
                cs.close();
            }
            out.addPage(newPage);
            target.setModified();
            return PDFError.PDF_NO_ERROR;
        } catch (IOException e) {
            PDFTrace.e("Error exporting page " + pageIndex, e);
            return PDFError.PDF_ERR_IO;
        } catch (PDFError e) {
            // A PDFError here can come only from getContentSize. It is turned back into its code
            // to keep this method's return-code contract.
            return e.errorCode();
        }
    }

    // an annotation by itself, form fields' text and drop-down lists

    /**
     * Draws the annotation alone (its appearance of the mode) through the matrix into a bitmap of
     * width x height pixels; with text, its text's characters and their places in the bitmap go
     * there.
     */
    public final android.graphics.Bitmap loadAnnotationBitmap(Annotation annotation, PDFMatrix matrix, int width, int height,
            Annotation.AppearanceMode mode, PDFText text) throws PDFError {
        opened();
        // A zero or negative size returns null before any appearance is serialized.
        if (width <= 0 || height <= 0)
            return null;
        // Refreshes the appearance before drawing so the bitmap shows the current value.
        PDFError.throwError(annotation.serializeNative());
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        // A throwaway one-page document holds only this annotation on a page with the same boxes
        // and rotation. The page's own content is never drawn, and deviceTransform still fits the
        // real page.
        PDDocument single = new PDDocument();
        try {
            PDPage copy = new PDPage(page.getMediaBox());
            copy.setCropBox(page.getCropBox());
            copy.setRotation(page.getRotation());
            List<PDAnnotation> list = new ArrayList<PDAnnotation>();
            // The same PDAnnotation object is reused, not a copy, so the copy page shows the same
            // appearance the real page holds.
            list.add(annotation.getPDAnnotation());
            copy.setAnnotations(list);
            single.addPage(copy);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // A transparent background leaves only the annotation's own marks opaque in the
            // bitmap.
            g.setBackground(new Color(0, 0, 0, 0));
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setTransform(deviceTransform(matrix));
            new PDFRenderer(single).renderPageToGraphics(0, g, 1, 1, RenderDestination.VIEW);
            g.dispose();
            int[] pixels = new int[width * height];
            image.getRGB(0, 0, width, height, pixels, 0, width);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (IOException e) {
            throw new PDFError(PDFError.PDF_ERR_INVALID_FORMAT, e);
        } catch (NoninvertibleTransformException e) {
            throw new PDFError(PDFError.PDF_ERR_GENERAL, e);
        } finally {
            try {
                // Closing happens in finally, so the temporary document is released even when
                // drawing fails. An error while closing is only logged and does not replace the
                // bitmap.
                single.close();
            } catch (IOException e) {
                PDFTrace.e("Error closing a drawing document", e);
            }
        }
        // The text layout is computed on its own with Android Paint, not read back from the
        // rendered appearance.
        if (text != null)
            layoutText(annotation, matrix, text);
        return bitmap;
    }

    /** The text an annotation shows: a text or choice field's value, else its contents. */
    private static String shownText(Annotation annotation) {
        // Widgets with any other kind of field, or with no field, yield "". Other annotations give
        // their contents as they stand.
        if (annotation instanceof WidgetAnnotation) {
            com.fenlerel.pdf.form.PDFFormField field = ((WidgetAnnotation) annotation).getField();
            String v = null;
            if (field instanceof com.fenlerel.pdf.form.PDFTextFormField)
                v = ((com.fenlerel.pdf.form.PDFTextFormField) field).getValue();
            else if (field instanceof com.fenlerel.pdf.form.PDFChoiceField)
                v = ((com.fenlerel.pdf.form.PDFChoiceField) field).getValue();
            return v != null ? v : "";
        }
        return annotation.getContents();
    }

    /** The font size the annotation's text shows in (its default appearance; auto: fits its height). */
    private static float fontSize(Annotation annotation) {
        org.apache.pdfbox.cos.COSDictionary dict = annotation.getPDAnnotation().getCOSObject();
        String da = dict.getString(org.apache.pdfbox.cos.COSName.DA);
        // The widget's own /DA is used first, and the field's /DA only when the widget has none.
        if (da == null && annotation instanceof WidgetAnnotation) {
            com.fenlerel.pdf.form.PDFFormField field = ((WidgetAnnotation) annotation).getField();
            if (field != null)
                da = field.getPDField().getCOSObject().getString(org.apache.pdfbox.cos.COSName.DA);
        }
        // Takes the first number written before Tf. For example, "/Helv 10 Tf 0 g" gives 10.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([0-9.]+)\\s+Tf").matcher(da != null ? da : "");
        float size = m.find() ? Float.parseFloat(m.group(1)) : 0;
        // A size of 0 means auto, and a missing one is treated the same way: 70% of the
        // rectangle's height, capped at 12. A 10 pt high rectangle gives 7; a 20 pt one gives 12.
        if (size <= 0) {
            PDRectangle r = annotation.getPDAnnotation().getRectangle();
            size = r != null ? Math.min(12, r.getHeight() * 0.7f) : 12;
        }
        return size;
    }

    /**
     * Lays the annotation's text out in lines as its appearance shows it (from the top left of its
     * rectangle, 2 points in; a free text wrapped at its width), each character with its box mapped by the matrix.
     */
    private void layoutText(Annotation annotation, PDFMatrix matrix, PDFText text) {
        PDRectangle r = annotation.getPDAnnotation().getRectangle();
        if (r == null)
            return;
        text.clear();
        String value = shownText(annotation);
        float size = fontSize(annotation);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTextSize(size);
        // Only widgets whose text field is not multiline count as single line. Free text and other
        // annotations are laid out from the top.
        boolean singleLine = annotation instanceof WidgetAnnotation && !isMultiline((WidgetAnnotation) annotation);
        float lineHeight = size * 1.15f;
        float x0 = r.getLowerLeftX() + 2;
        // Single-line text is centred vertically. For example, a rectangle from y 100 to 120 at
        // size 10 gives top = 100 + (20 + 10) / 2 = 115.
        float top = singleLine ? r.getLowerLeftY() + (r.getHeight() + size) / 2 : r.getUpperRightY() - 2;
        // The limit of -1 keeps trailing empty lines, so a value ending in a newline gets an empty
        // final line.
        String[] lines = value.split("\n", -1);
        // row counts shown rows across all lines. It goes up once per line and again at each wrap,
        // so later lines move down past the wrapped rows.
        for (int l = 0, row = 0; l < lines.length; l++, row++) {
            PDFText.Sequence seq = new PDFText.Sequence();
            String line = lines[l];
            // Free text supplies its wrap points within this line; any other annotation gets only
            // [0] and never wraps.
            List<Integer> starts = annotation instanceof FreeTextAnnotation ? ((FreeTextAnnotation) annotation).getLineStarts(line) : java.util.Collections.singletonList(0);
            for (int i = 0, start = 0; i < line.length(); i++) {
                // At a wrap point, the row goes down one and measuring restarts from that
                // character, so the new row begins again at x0.
                if (i > 0 && starts.contains(i)) {
                    row++;
                    start = i;
                }
                // Continuing the example above, row 0 gives a baseline of 115 - 8 = 107 and a
                // character box from 105 to 115.
                float baseline = top - size * 0.8f - row * lineHeight;
                // The character's left and right edges are the widths of the row's text before and
                // including it, so kerning and proportional widths are honoured.
                float left = x0 + paint.measureText(line, start, i);
                float right = x0 + paint.measureText(line, start, i + 1);
                PDFQuadrilateral q = new PDFQuadrilateral(left, baseline - size * 0.2f, right, baseline + size * 0.8f);
                transform(q, matrix);
                seq.add(line.charAt(i), q, null, size);
            }
            text.addSequence(seq);
            // A newline separator goes between lines, never after the last one.
            if (l < lines.length - 1)
                text.addSeparator('\n');
        }
    }

    private static boolean isMultiline(WidgetAnnotation widget) {
        com.fenlerel.pdf.form.PDFFormField field = widget.getField();
        return field instanceof com.fenlerel.pdf.form.PDFTextFormField && ((com.fenlerel.pdf.form.PDFTextFormField) field).isMultiline();
    }

    private static float lines(String text) {
        // The empty string counts as one line. Because of the -1 limit, "a\nb" and "a\n" both give
        // 2.
        return text.isEmpty() ? 1 : text.split("\n", -1).length;
    }

    /** The width of the widget's text, in points. */
    public final float getWidgetContentWidth(WidgetAnnotation widget) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setTextSize(fontSize(widget));
        float widest = 0;
        for (String line : shownText(widget).split("\n", -1))
            widest = Math.max(widest, paint.measureText(line) + 4);
        return Math.max(widest, getWidgetClientWidth(widget));
    }

    /** The height of the widget's text (a list box: its options), in points. */
    public final float getWidgetContentHeight(WidgetAnnotation widget) {
        float lineHeight = fontSize(widget) * 1.15f;
        float height = lines(shownText(widget)) * lineHeight;
        // A list box, meaning a choice field that is not a combo box, takes its height from the
        // number of options instead of from its value.
        if (widget.getField() instanceof com.fenlerel.pdf.form.PDFChoiceField && !widget.isComboBox())
            height = ((com.fenlerel.pdf.form.PDFChoiceField) widget.getField()).getOptionsCount() * lineHeight;
        return Math.max(height, getWidgetClientHeight(widget));
    }

    /** The width inside the widget's border, in points. */
    public final float getWidgetClientWidth(WidgetAnnotation widget) {
        PDRectangle r = widget.getPDAnnotation().getRectangle();
        // The border is taken off both sides, and the result is clamped at 0. Without a /Rect it
        // is 0.
        return r == null ? 0 : Math.max(0, r.getWidth() - 2 * widget.getBorderWidth());
    }

    public final float getWidgetClientHeight(WidgetAnnotation widget) {
        PDRectangle r = widget.getPDAnnotation().getRectangle();
        return r == null ? 0 : Math.max(0, r.getHeight() - 2 * widget.getBorderWidth());
    }

    /**
     * Scroll offsets of drop-down lists, keyed by widget id. They live as long as this object, and
     * a widget with no entry reads as offset (0, 0).
     */
    private final java.util.Map<PDFObjectIdentifier, PDFPoint> dropDownOffsets = new java.util.HashMap<PDFObjectIdentifier, PDFPoint>();

    /**
     * Checks that the widget's field is a choice field. Any other field type gives
     * PDF_ERR_GENERAL.
     */
    private com.fenlerel.pdf.form.PDFChoiceField choice(WidgetAnnotation widget) throws PDFError {
        com.fenlerel.pdf.form.PDFFormField field = widget.getField();
        if (!(field instanceof com.fenlerel.pdf.form.PDFChoiceField))
            throw new PDFError(PDFError.PDF_ERR_GENERAL);
        return (com.fenlerel.pdf.form.PDFChoiceField) field;
    }

    /** The size of a combo box's whole list of options, in points. */
    public final PDFSize getDropDownContentSize(WidgetAnnotation widget) throws PDFError {
        PDRectangle r = widget.getPDAnnotation().getRectangle();
        float lineHeight = fontSize(widget) * 1.15f;
        // At least one row high even with no options, so the list never has a height of zero.
        return new PDFSize(r.getWidth(), Math.max(1, choice(widget).getOptionsCount()) * lineHeight);
    }

    /** Where the list shows: under the field (over it when the visible part has no room below), at most five options high. */
    public final PDFRect getWidgetDropDownRect(WidgetAnnotation widget, PDFRect visible) throws PDFError {
        PDRectangle r = widget.getPDAnnotation().getRectangle();
        // Capped at five rows. For example, size 10 gives rows of 11.5, so 8 options need 92 but
        // get 57.5.
        float height = Math.min(getDropDownContentSize(widget).height, fontSize(widget) * 1.15f * 5);
        // The smaller of top and bottom is the visible area's lower edge, whichever way the
        // caller's rect is ordered.
        float visibleBottom = Math.min(visible.top(), visible.bottom());
        // Opens downwards when it fits above the lower edge of the visible area, or when that area
        // has no height. For example, a field spanning 100..120 with a list 57.5 high and a
        // visible bottom of 50 does not fit below (42.5 < 50), so it opens above, spanning
        // 120..177.5.
        if (r.getLowerLeftY() - height >= visibleBottom || visible.height() == 0)
            return new PDFRect(r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getLowerLeftY() - height);
        return new PDFRect(r.getLowerLeftX(), r.getUpperRightY() + height, r.getUpperRightX(), r.getUpperRightY());
    }

    public final PDFSize getDropDownClientSize(WidgetAnnotation widget, PDFRect rect) throws PDFError {
        // Absolute differences give a positive size for either orientation of rect.
        return new PDFSize(Math.abs(rect.right() - rect.left()), Math.abs(rect.top() - rect.bottom()));
    }

    /** How far the list is scrolled, in points. */
    public final PDFPoint getDropDownContentOffset(WidgetAnnotation widget, PDFRect rect) throws PDFError {
        PDFPoint offset = dropDownOffsets.get(widget.getId());
        // Returns a copy, so changing the result does not move the stored scroll.
        return offset != null ? new PDFPoint(offset) : new PDFPoint();
    }

    public final void setDropDownContentOffset(WidgetAnnotation widget, PDFRect rect, float x, float y) throws PDFError {
        // Replaces any earlier offset for this widget.
        dropDownOffsets.put(widget.getId(), new PDFPoint(x, y));
    }

    /**
     * Draws the list's options (the chosen ones marked) from its scroll offset into a bitmap of
     * width x height pixels; each option is a line of text, in the bitmap's pixels.
     */
    public final android.graphics.Bitmap loadWidgetDropDownContent(WidgetAnnotation widget, PDFMatrix matrix, PDFRect rect, int width,
            int height, PDFText text) throws PDFError {
        com.fenlerel.pdf.form.PDFChoiceField field = choice(widget);
        float clientHeight = Math.abs(rect.top() - rect.bottom());
        // Pixels per point, taken from the list's height in points. For example, 115 pixels over
        // 57.5 pt gives 2. A rect of zero height falls back to 1.
        float zoom = clientHeight > 0 ? height / clientHeight : 1;
        float lineHeight = fontSize(widget) * 1.15f * zoom;
        PDFPoint offset = getDropDownContentOffset(widget, rect);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        canvas.drawColor(android.graphics.Color.WHITE);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(fontSize(widget) * zoom);
        text.clear();
        for (int i = 0; i < field.getOptionsCount(); i++) {
            // Row top in pixels. Continuing the example, size 10 gives rows of 23 px; option 3
            // with a scroll of 10 pt starts at 69 - 20 = 49.
            float top = i * lineHeight - offset.y * zoom;
            String option = field.getOptionDisplayValue(i);
            // A chosen option gets a filled bar the full width of its row and white text; others
            // get black text.
            if (field.isValueSelected(i)) {
                paint.setColor(0xff3366cc);
                canvas.drawRect(0, top, width, top + lineHeight, paint);
                paint.setColor(android.graphics.Color.WHITE);
            } else
                paint.setColor(android.graphics.Color.BLACK);
            // The 2 point inset is scaled and shifted by the horizontal scroll. The baseline sits
            // at 80% of the row's height.
            canvas.drawText(option, 2 * zoom - offset.x * zoom, top + lineHeight * 0.8f, paint);
            PDFText.Sequence seq = new PDFText.Sequence();
            // Each option is recorded as its first character only (a space when it is empty), with
            // a box spanning its whole row in bitmap pixels, so hit tests map a row to an option
            // index.
            seq.add(option.isEmpty() ? ' ' : option.charAt(0), new PDFQuadrilateral(0, top + lineHeight, width, top), null, 0);
            text.addSequence(seq);
            text.addSeparator('\n');
        }
        return bitmap;
    }
}
