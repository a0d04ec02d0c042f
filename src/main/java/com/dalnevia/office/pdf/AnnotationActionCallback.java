/*
 * Drives the contextual action bar shown while an annotation editor is open on the PDF view. The
 * properties and delete items are offered only when the document is editable, clicks act on the
 * view's current editor, and ending the mode detaches it from the controller and closes any editor
 * still open.
 */
package com.dalnevia.office.pdf;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.Utils;
import com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor;

/**
 * The action mode of an annotation being made (a text markup, ink): its properties and delete
 * commands, and closing the mode keeps the annotation and closes its editor.
 */
public final class AnnotationActionCallback implements ActionMode.Callback
{
    final PdfDocumentController controller;
    final PDFView pdfView;
    final boolean readOnly;

    public AnnotationActionCallback(PdfDocumentController controller, PDFView pdfView, boolean readOnly)
    {
        this.controller = controller;
        this.pdfView = pdfView;
        this.readOnly = readOnly;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        mode.getMenuInflater().inflate(R.menu.pdf_annotation_action_mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // A read-only document keeps the mode but hides both commands.
        menu.findItem(R.id.menu_annotation_properties).setVisible(!readOnly);
        menu.findItem(R.id.menu_annotation_delete).setVisible(!readOnly);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        AnnotationEditor editor = pdfView.getAnnotationEditor();
        // With no open editor no command applies, so the click is left unhandled.
        if (editor == null)
            return false;
        if (item.getItemId() == R.id.menu_annotation_properties)
        {
            controller.showAnnotationPopup();
            return true;
        }
        if (item.getItemId() == R.id.menu_annotation_delete)
        {
            try
            {
                editor.deleteAnnotation();
            }
            catch (PDFError e)
            {
                Utils.showError(controller, e);
            }
            // The mode is finished whether or not the delete failed; a PDFError is only shown to
            // the user.
            mode.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // The controller's mode is cleared only while this callback is still its current one, so a
        // newer mode started after this one is not forgotten.
        if (controller.annotationActionCallback == this)
            controller.annotationActionMode = null;
        // Closed by the user (done or back): the editor is still open.
        if (pdfView.getAnnotationEditor() != null)
            controller.closeAnnotationEditor(true);
    }
}
