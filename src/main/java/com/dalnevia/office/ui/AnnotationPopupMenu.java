/*
 * Places a popup of buttons just above the annotation view of the PDF view's current annotation
 * editor, showing only the buttons that fit the annotation's type. show and update place or move
 * it; a click reads the editor again, closes the popup and carries out the action through the
 * controller. The properties dialog puts a PropertyPanel over an AnnotationPropertiesAdapter, and
 * its OK button passes the adapter to apply. apply writes each property whose bit is set in
 * changedFlags to whichever editor is current at that moment.
 */
package com.dalnevia.office.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dalnevia.office.FileSaver;
import com.dalnevia.office.FileSaverMode;
import com.dalnevia.office.pdf.AnnotationPropertiesAdapter;
import com.dalnevia.office.pdf.PdfDocumentController;
import com.dalnevia.office.pdf.R;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.annotation.Annotation;
import com.fenlerel.pdf.annotation.FileAttachmentAnnotation;
import com.fenlerel.pdf.annotation.FreeTextAnnotation;
import com.fenlerel.pdf.annotation.LineAnnotation;
import com.fenlerel.pdf.annotation.MarkupAnnotation;
import com.fenlerel.pdf.annotation.SoundAnnotation;
import com.fenlerel.pdf.annotation.StampAnnotation;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.ui.AnnotationTextEditDialog;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.annotation.AnnotationView;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor;
import com.fenlerel.pdf.ui.annotation.editor.StampEditor;

/**
 * The buttons over an annotation being edited: its comment, its properties, copy and delete, and
 * play (a sound) or save (an attached file).
 */
public class AnnotationPopupMenu implements View.OnClickListener
{
    /** The properties dialog opened from the menu, so that closing the editor closes it. */
    public AlertDialog dialog;
    private final PdfDocumentController controller;
    private final PopupWindow window;
    private final View content;

    private AnnotationPopupMenu(PdfDocumentController controller)
    {
        this.controller = controller;
        content = LayoutInflater.from(controller.activity).inflate(R.layout.pdf_annotation_popup, null);
        // One listener serves all six buttons; onClick tells them apart by view id.
        for (int id : new int[] {R.id.pdf_annotation_comment, R.id.pdf_annotation_properties, R.id.pdf_annotation_copy,
                R.id.pdf_annotation_delete, R.id.pdf_annotation_play, R.id.pdf_annotation_save_attachment})
            content.findViewById(id).setOnClickListener(this);
        // Built without the focusable flag, so the popup does not take focus from the PDF view.
        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    public static AnnotationPopupMenu create(PdfDocumentController controller)
    {
        return new AnnotationPopupMenu(controller);
    }

    /**
     * Null when there is no PDF view; callers treat that like an editor with no annotation.
     */
    private AnnotationEditor editor()
    {
        PDFView view = controller.getPDFView();
        return view != null ? view.getAnnotationEditor() : null;
    }

    /** Shows the menu over the edited annotation. */
    public void show()
    {
        update(editor());
    }

    /** Shows the buttons that fit the editor's annotation, placed over it. */
    public void update(AnnotationEditor editor)
    {
        Annotation annotation = editor != null ? editor.getAnnotation() : null;
        AnnotationView view = editor != null ? editor.getAnnotationView() : null;
        // With no annotation, no annotation view or a view not attached to a window, there is
        // nothing to place the popup over, so it is closed instead.
        if (annotation == null || view == null || view.getWindowToken() == null)
        {
            dismiss();
            return;
        }
        boolean markup = annotation instanceof MarkupAnnotation;
        // Sounds and file attachments are markup but get no properties button; the comment button
        // is likewise hidden for free text, and copy and delete for form widgets.
        boolean properties = markup && !(annotation instanceof SoundAnnotation) && !(annotation instanceof FileAttachmentAnnotation);
        content.findViewById(R.id.pdf_annotation_comment).setVisibility(markup && !(annotation instanceof FreeTextAnnotation) ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.pdf_annotation_properties).setVisibility(properties ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.pdf_annotation_copy).setVisibility(!(annotation instanceof WidgetAnnotation) ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.pdf_annotation_delete).setVisibility(!(annotation instanceof WidgetAnnotation) ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.pdf_annotation_play).setVisibility(annotation instanceof SoundAnnotation ? View.VISIBLE : View.GONE);
        content.findViewById(R.id.pdf_annotation_save_attachment).setVisibility(annotation instanceof FileAttachmentAnnotation ? View.VISIBLE : View.GONE);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Measuring with unspecified size specs gives the content's natural size, which is needed
        // before the popup first shows.
        content.measure(0, 0);
        // The popup sits its own height above the annotation: a view at y 300 with a 120 pixel
        // menu gives 180, and a view at y 50 gives 0 rather than a negative offset.
        int y = Math.max(0, location[1] - content.getMeasuredHeight());
        // A showing popup is moved in place, keeping its size (-1 leaves width and height
        // unchanged), rather than shown a second time.
        if (window.isShowing())
            window.update(location[0], y, -1, -1);
        else
            window.showAtLocation(view, Gravity.LEFT | Gravity.TOP, location[0], y);
    }

    public boolean isShowing()
    {
        return window.isShowing();
    }

    public void dismiss()
    {
        if (window.isShowing())
            window.dismiss();
    }

    @Override
    public void onClick(View v)
    {
        AnnotationEditor editor = editor();
        // A click arriving after the editor closed or lost its annotation does nothing.
        if (editor == null || editor.getAnnotation() == null)
            return;
        Annotation annotation = editor.getAnnotation();
        int id = v.getId();
        // The popup closes before the action runs, so it is gone even when the action fails or
        // opens a dialog.
        dismiss();
        try
        {
            if (id == R.id.pdf_annotation_comment)
                AnnotationTextEditDialog.newInstance(annotation, false).show(controller.activity.getSupportFragmentManager(), null);
            else if (id == R.id.pdf_annotation_properties)
            {
                // Kept in the field so that closing the editor can also close the dialog.
                dialog = createPropertiesDialog(controller.activity, new AnnotationPropertiesAdapter(controller, editor));
                showDialog(dialog);
            }
            else if (id == R.id.pdf_annotation_copy)
            {
                controller.getAnnotationManager().copy(annotation, controller.getViewer().isSignMode());
                controller.getViewer().updateMenu();
            }
            else if (id == R.id.pdf_annotation_delete)
            {
                editor.deleteAnnotation();
                // The annotation is deleted first, then the editor is closed.
                controller.getPDFView().closeAnnotationEditor(false);
            }
            else if (id == R.id.pdf_annotation_play)
                controller.playAudio(((SoundAnnotation) annotation).getStreamId(), 0);
            else if (id == R.id.pdf_annotation_save_attachment)
            {
                Intent intent = new Intent(controller, FileSaver.class);
                intent.putExtra("mode", FileSaverMode.SaveAs);
                intent.putExtra("name", ((FileAttachmentAnnotation) annotation).getFileName());
                // The chosen target comes back to the activity's onActivityResult under this
                // request code.
                controller.activity.startActivityForResult(intent, 12003);
            }
        }
        catch (PDFError e)
        {
            // A PDFError from any action is shown to the user rather than thrown.
            Utils.showError(controller, e);
        }
    }

    /**
     * The dialog of the annotation's properties; OK writes what the user changed to the edited
     * annotation.
     */
    public static AlertDialog createPropertiesDialog(Activity activity, final AnnotationPropertiesAdapter adapter)
    {
        // The dialog is only built here; showDialog shows it.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.pdf_menuitem_edit_properties)
                .setView(new PropertyPanel(activity, adapter))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        // Changes are written only on OK; cancel discards what the panel changed.
                        apply(adapter);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public static void showDialog(AlertDialog dialog)
    {
        dialog.show();
    }

    /** Writes the changed properties (changedFlags) to the edited annotation. */
    static void apply(AnnotationPropertiesAdapter adapter)
    {
        PDFView view = adapter.controller.getPDFView();
        // The editor is looked up again when OK is pressed; if it has been closed since the dialog
        // opened, nothing is written.
        AnnotationEditor editor = view != null ? view.getAnnotationEditor() : null;
        if (editor == null || editor.getAnnotation() == null)
            return;
        // Bits of changedFlags: 1 color, 2 opacity, 4 first line ending, 8 second line ending,
        // 0x10 thickness, 0x20 font, 0x40 font size, 0x80 alignment. For example 0x13 writes
        // color, opacity and thickness.
        int flags = adapter.changedFlags;
        try
        {
            // A stamp takes only color, opacity and thickness, each as a string through
            // updateStamp; its other bits are ignored, and the early return skips the menu update.
            if (editor instanceof StampEditor && editor.getAnnotation() instanceof StampAnnotation)
            {
                if ((flags & 1) != 0)
                    adapter.updateStamp(editor, "color", String.valueOf(adapter.color));
                if ((flags & 2) != 0)
                    adapter.updateStamp(editor, "opacity", String.valueOf(adapter.opacity));
                if ((flags & 0x10) != 0)
                    adapter.updateStamp(editor, "thickness", String.valueOf(adapter.thickness));
                return;
            }
            if ((flags & 1) != 0)
                editor.setColor(adapter.color);
            if ((flags & 2) != 0)
                editor.setOpacity(adapter.opacity);
            // Line endings are written only to line annotations; for any other annotation these
            // bits have no effect.
            if ((flags & 4) != 0 && editor.getAnnotation() instanceof LineAnnotation)
                editor.setLineEnding1(adapter.lineEnding1);
            if ((flags & 8) != 0 && editor.getAnnotation() instanceof LineAnnotation)
                editor.setLineEnding2(adapter.lineEnding2);
            if ((flags & 0x10) != 0)
                editor.setBorderWidth(adapter.thickness);
            if ((flags & 0x20) != 0)
            {
                com.dalnevia.office.pdf.FontRegistry.FontEntry[] entries = com.dalnevia.office.pdf.FontRegistry.getFontEntries(adapter.fontName);
                // The style index picks one entry from the family's entries; with no entries or an
                // index past the end there is no entry, and the family name is used instead.
                com.dalnevia.office.pdf.FontRegistry.FontEntry entry = entries != null && adapter.fontStyleIndex < entries.length
                        ? entries[adapter.fontStyleIndex] : null;
                editor.setFontTypeface(entry != null && entry.postscriptName != null ? entry.postscriptName : adapter.fontName);
            }
            // The cast truncates the size, so 11.7 becomes 11.
            if ((flags & 0x40) != 0)
                editor.setFontSize((int) adapter.fontSize);
            if ((flags & 0x80) != 0)
                editor.setFreeTextAlignment(adapter.alignment);
            // The menu is refreshed only after every write succeeded; a PDFError skips the
            // remaining writes and this refresh.
            adapter.controller.getViewer().updateMenu();
        }
        catch (PDFError e)
        {
            Utils.showError(adapter.controller, e);
        }
    }
}
