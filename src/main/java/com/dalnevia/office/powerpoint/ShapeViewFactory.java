package com.dalnevia.office.powerpoint;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalnevia.office.powerpoint.table.TableEditView;
import com.dalnevia.office.powerpoint.table.TableShapeView;

import org.apache.poi.hslf.model.AutoShape;
import org.apache.poi.hslf.model.PPTXTable;
import org.apache.poi.hslf.model.Shape;
import org.apache.poi.hslf.model.TextShape;

/**
 * Makes the editor of a shape: a table's (its cells' text), a text shape's (its text over the
 * shape), an auto shape's (its text within its outline), a line's, or a frame alone (pictures,
 * groups).
 */
final class ShapeViewFactory
{
    /** Shape types drawn as lines: line, straight and bent connectors. */
    private static final int[] LINE_TYPES = {20, 32, 33, 34, 35, 36, 37, 38, 39, 40};

    private ShapeViewFactory()
    {
    }

    /** The editor of the shape over the slide view; primary for the editor the selection opened with. */
    static ShapeEditorView create(SlideViewV2 slideView, Shape shape, SlideViewV2.PageLoader pageLoader, TextFormatter formatter,
            boolean primary)
    {
        if (shape == null)
            return null;
        Context context = slideView.getContext();
        float zoom = slideView.getZoomScale();
        ShapeEditorView editor;
        View central;
        if (shape instanceof PPTXTable)
        {
            editor = new TableShapeView(context);
            TableEditView view = new TableEditView(context, formatter, slideView);
            view.bind(shape, null, zoom);
            central = view;
        }
        else if (isLine(shape))
        {
            editor = new ShapeEditorView(context);
            central = new CentralLineView(context);
        }
        else if (shape instanceof TextShape)
        {
            editor = new ShapeEditorView(context);
            CentralTextView view = shape instanceof AutoShape
                    ? new SlideEditAutoShape(context, formatter, slideView) : new CentralTextView(context, formatter, slideView);
            view.bind(shape, (TextShape) shape, zoom);
            central = view;
        }
        else
        {
            editor = new ShapeEditorView(context);
            central = new View(context);
        }
        editor.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        editor.setModeListener(slideView);
        editor.bind(context, central, shape, slideView.coordinates, pageLoader, slideView);
        return editor;
    }

    private static boolean isLine(Shape shape)
    {
        for (int type : LINE_TYPES)
            if (shape.getShapeType() == type)
                return true;
        return false;
    }
}
