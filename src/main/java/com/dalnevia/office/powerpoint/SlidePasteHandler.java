/*
 * Inserts a copy of a copied slide right after the slide shown. The copy takes the copied slide's
 * notes, a slide number one past its index and a fresh id. It is applied through a paste command
 * that is handed to the document, and the viewer is then told the slides changed at its index.
 */
package com.dalnevia.office.powerpoint;

import com.dalnevia.office.exceptions.ErrorReporter;
import com.dalnevia.office.powerpoint.commands.PasteSlideCommand;

import java.io.IOException;

import org.apache.poi.hslf.model.Slide;

/** Pastes a copied slide after the slide shown; it becomes the slide shown. */
final class SlidePasteHandler
{
    private SlidePasteHandler()
    {
    }

    static void paste(PowerPointViewer viewer, Slide copied, int type)
    {
        Slide slide = copied.c();
        slide._notes = copied._notes;
        int index = viewer.getCurrentSlideIndex() + 1;
        slide._slideNo = index + 1;
        // Ids start at 256 when the show has no slides; otherwise the new id is one above the
        // largest, e.g. ids 256 and 260 give 261.
        slide._slideId = viewer.document._slides.isEmpty() ? 256 : nextSlideId(viewer);
        PasteSlideCommand command = new PasteSlideCommand();
        command._slideShow = viewer.document;
        command._newSlide = slide;
        PasteSlideCommand.insertSlide(slide, viewer.document);
        command.redo();
        try
        {
            viewer.document.a(command);
        }
        catch (IOException e)
        {
            ErrorReporter.report(viewer.activity, e, null);
        }
        viewer.onSlidesChanged(index);
    }

    private static int nextSlideId(PowerPointViewer viewer)
    {
        int id = 255;
        for (Slide s : viewer.document._slides)
            id = Math.max(id, s._slideId);
        return id + 1;
    }
}
