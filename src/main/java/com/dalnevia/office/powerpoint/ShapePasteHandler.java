/*
 * Keeps only the Shape items of the pasted data, builds a paste command for the current slide and
 * runs it on the document, then selects the shapes added after the slide's earlier count.
 */
package com.dalnevia.office.powerpoint;

import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.powerpoint.commands.PasteShapesCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hslf.model.Shape;

/** Pastes copied shapes on the slide shown, as one step of the history; they are selected. */
final class ShapePasteHandler
{
    private ShapePasteHandler()
    {
    }

    static void paste(PowerPointViewer viewer, List<?> data)
    {
        List<Shape> shapes = new ArrayList<Shape>();
        for (Object item : data)
            if (item instanceof Shape)
                shapes.add((Shape) item);
        if (shapes.isEmpty() || viewer.document._slides.isEmpty())
            return;
        int slideIndex = viewer.getCurrentSlideIndex();
        // The shape count before the paste marks where the new shapes start: with 3 before and 5
        // after, the shapes at indices 3 and 4 get selected.
        int before = viewer.document.getSlide(slideIndex)._shapes.size();
        PasteShapesCommand command = new PasteShapesCommand();
        command.pasteShapes(slideIndex, shapes, viewer.document);
        try
        {
            viewer.document.a(command);
        }
        catch (IOException e)
        {
            // The error is reported and the selection step below still runs.
            ErrorReporter.report(viewer.activity, e, null);
        }
        List<Shape> slideShapes = viewer.document.getSlide(slideIndex)._shapes;
        // Math.min keeps subList in range when the slide now holds fewer shapes than before; the
        // selection is then empty.
        viewer.getSlideView().selectShapes(new ArrayList<Shape>(slideShapes.subList(Math.min(before, slideShapes.size()), slideShapes.size())));
    }
}
