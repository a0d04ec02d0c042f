package com.fenlerel.pdf.ui.annotation;

import android.content.ClipData;
import android.view.View;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFPoint;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.MarkupAnnotation;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.VisiblePage;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

import java.util.ArrayList;
import java.util.List;

/**
 * Annotations copied (or dragged) to be pasted on a page: their kind, size and properties. A
 * pasted annotation is a new one with the copied one's properties at the point.
 */
public final class AnnotationClipboard
{
    /** A copied annotation. */
    public static final class Item
    {
        final Class<? extends Annotation> type;
        final COSDictionary properties;
        final float width;
        final float height;
        final boolean signMode;

        Item(Annotation annotation, boolean signMode)
        {
            type = annotation.getClass();
            properties = new COSDictionary();
            for (COSName key : annotation.getPDAnnotation().getCOSObject().keySet())
            {
                if (COSName.P.equals(key) || COSName.RECT.equals(key) || COSName.NM.equals(key) || COSName.getPDFName("Popup").equals(key)
                        || COSName.getPDFName("IRT").equals(key))
                    continue;
                COSBase value = annotation.getPDAnnotation().getCOSObject().getItem(key);
                properties.setItem(key, value);
            }
            PDFRect r = annotation.getBoundingBox(0);
            width = Math.abs(r.right() - r.left());
            height = Math.abs(r.top() - r.bottom());
            this.signMode = signMode;
        }
    }

    public final List<Item> items = new ArrayList<Item>();

    public void clear()
    {
        items.clear();
    }

    /** Keeps the annotation as the one to paste. */
    public void copy(Annotation annotation, boolean signMode)
    {
        items.clear();
        items.add(new Item(annotation, signMode));
    }

    /** Pastes the kept annotation centred at the point of the view; false when none is kept or no page lies there. */
    public boolean paste(PDFView view, PDFPoint point) throws PDFError
    {
        if (items.isEmpty())
            return false;
        VisiblePage page = view.findPageAt((int) point.x, (int) point.y);
        if (page == null || !page.opened)
            return false;
        Item item = items.get(0);
        PDFPoint at = new PDFPoint(point.x, point.y);
        page.convertToContent(at);
        PDFPoint p1 = new PDFPoint(at.x - item.width / 2, at.y - item.height / 2);
        PDFPoint p2 = new PDFPoint(at.x + item.width / 2, at.y + item.height / 2);
        Annotation annotation = page.pdfPage.addAnnotation(item.type, p1, p2);
        COSDictionary dict = annotation.getPDAnnotation().getCOSObject();
        for (COSName key : item.properties.keySet())
            if (!COSName.getPDFName("AP").equals(key) && !COSName.getPDFName("QuadPoints").equals(key)
                    && !COSName.getPDFName("InkList").equals(key) && !COSName.getPDFName("L").equals(key))
                dict.setItem(key, item.properties.getItem(key));
        annotation.setBoundingBox(0, p1, p2);
        if (annotation instanceof MarkupAnnotation)
            annotation.setContents(annotation.getContents());
        PDFError.throwError(annotation.serializeNative());
        page.pdfPage.serialize();
        view.getDocument().pushState();
        view.reloadPage(page.pageNumber);
        return true;
    }

    /** The annotation a drag starts with is kept to be dropped. */
    public void prepareDrag(PDFView view, Annotation annotation, boolean signMode) throws PDFError
    {
        copy(annotation, signMode);
    }

    /** Starts dragging the kept annotation from the point of the view. */
    public void startDrag(PDFView view, PDFPoint point)
    {
        if (items.isEmpty())
            return;
        ClipData data = ClipData.newPlainText("annotation", items.get(0).type.getSimpleName());
        view.startDrag(data, new View.DragShadowBuilder(view.getAnnotationEditor() != null ? view.getAnnotationEditor().getAnnotationView() : view),
                this, 0);
    }
}
