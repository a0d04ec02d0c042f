/*
 * Places a stamp annotation whose look comes from a content profile or content page. The
 * constructor turns on keep-aspect mode, so only the keep-aspect handle shows and stamps scale
 * uniformly. placeStamp writes the content into the document and sizes the annotation to fit
 * within a zoom-dependent width and height limit while keeping the content's proportions. It then
 * points the annotation at the written object and gives it the stamp name of contentProfileType.
 */
package com.fenlerel.pdf.ui.annotation.editor;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.content.ContentConstants;
import com.fenlerel.pdf.content.ContentPage;
import com.fenlerel.pdf.persistence.ContentProfile;
import com.fenlerel.pdf.ui.PDFView;

/**
 * A stamp editor.
 * <br/>
 * It can be used to create {@link com.fenlerel.pdf.annotation.StampAnnotation}s.
 * <br><br>
 * Usage:
 * <ul>
 *     <li>call {@link #setStamp(com.fenlerel.pdf.persistence.ContentProfile)} to set the stamp
 * </ul>
 */
public final class StampEditor extends AnnotationResizeEditor
{

    /**
     * this flag indicates which type of content profile should be used
     */
    protected ContentConstants.ContentProfileType contentProfileType = ContentConstants.ContentProfileType.SIGNATURE;

    public StampEditor(PDFView pdfView)
    {
        super(pdfView);
        setKeepAspect(true);
    }


    /**
     * Sets the stamp content profile
     *
     * @param stampContentProfile the content profile
     */
    public final void setStamp(ContentProfile stampContentProfile) throws PDFError
    {
        // Does nothing until an annotation view exists, because placeStamp reads the annotation
        // from it.
        if (annotationView != null)
        {
            setStamp(ContentPage.createPage(stampContentProfile));
        }
    }

    public final void setStamp(ContentPage stampContentPage) throws PDFError
    {
        placeStamp(stampContentPage, true);
    }

    public final void placeStamp(ContentPage stampContentPage, boolean refresh) throws PDFError
    {
        int rotation = page.pdfPage.getRotation();
        StampAnnotation annotation = (StampAnnotation) annotationView.getAnnotation();
        PDFRect stampContentBbox = stampContentPage.getContent().getContentBox();
        PDFObjectIdentifier stampObjectId = new PDFObjectIdentifier();
        // Serializes the content with the negated page rotation and a center fit; the new object's
        // number and generation are written into stampObjectId.
        stampContentPage.serialize(stampContentBbox.width(),
                stampContentBbox.height(),
                -rotation,
                ContentConstants.ContentFitType.FIT_CENTER,
                getPDFView().getDocument(), stampObjectId);


        // place first stamp
        final double STAMP_PLACEMENT_WIDTH = 209.736;
        final double STAMP_PLACEMENT_HEIGHT = 147.38400000000001;

        // The limits shrink as zoom grows, and the scale fits the width first and falls back to
        // the height. At zoom 2 the limits are about 104.87 by 73.69, so 200 by 100 content gets
        // scale 0.524 (52.4 high). 100 by 200 content would be 209.7 high and is scaled by 0.368
        // instead.
        double maxWidth = STAMP_PLACEMENT_WIDTH / page.getZoom();
        double maxHeight = STAMP_PLACEMENT_HEIGHT / page.getZoom();
        double scale = maxWidth / stampContentBbox.width();
        if (stampContentBbox.height() * scale > maxHeight)
        {
            scale = maxHeight / stampContentBbox.height();
        }


        // The lower-left corner of the existing box stays put, and the opposite corner is moved
        // out to the scaled size.
        PDFRect bbox = annotation.getBoundingBox(0);
        PDFPoint v0 = new PDFPoint(bbox.left(), bbox.bottom());
        PDFPoint v1 = new PDFPoint(v0);
        v1.x += (float) (stampContentBbox.width() * scale);
        v1.y += (float) (stampContentBbox.height() * scale);
        annotation.setBoundingBox(0, v0, v1);

        annotation.setStampObject(stampObjectId.getObject(), stampObjectId.getGeneration());
        annotation.setStampName(contentProfileType.getDefaultStampName());

        // With refresh false the annotation is changed but onAnnotationUpdated is not called, so
        // the handles are not re-shown here.
        if (refresh)
        {
            onAnnotationUpdated();
        }
    }

}
