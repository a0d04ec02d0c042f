/*
 * Lists content profiles of the type given in the "CONTENT_PROFILE_TYPE" argument in a fullscreen
 * dialog and applies the chosen one to the PDF view's open stamp editor. Choosing a profile
 * dismisses the dialog, sets the stamp and closes the editor with true, or with false plus an
 * error message on PDFError; destroying the fragment closes a stamp editor still open with false.
 */
package com.dalnevia.office.pdf;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.content.ContentConstants;
import com.fenlerel.pdf.ui.PDFView;
import com.fenlerel.pdf.ui.ContentProfilesListFragment;
import com.fenlerel.pdf.ui.Utils;
import com.dalnevia.office.ui.FullscreenDialog;

public class SelectStampDialog extends ContentProfilesListFragment {
    private PdfDocumentController documentController;


    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // openProfile() and onDestroy use this controller without a null check.
        documentController = PdfDocumentController.getFrom(context);
    }

    @Override
    public final void openProfile(com.fenlerel.pdf.persistence.ContentProfile profile) {
        // The dialog is dismissed first, so it closes even when no annotation editor is open.
        PDFView view = documentController.getPDFView();
        getDialog().dismiss();
        com.fenlerel.pdf.ui.annotation.editor.AnnotationEditor ed = view.getAnnotationEditor();
        if (ed == null) {
            return;
        }
        if (ed instanceof com.fenlerel.pdf.ui.annotation.editor.StampEditor) {

            try {
                ((com.fenlerel.pdf.ui.annotation.editor.StampEditor) ed).setStamp(profile);
                view.closeAnnotationEditor(true);
            } catch (PDFError e) {
                view.closeAnnotationEditor(false);
                Utils.showError(documentController, e);
                return;
            }

        } else if (ed instanceof com.fenlerel.pdf.ui.annotation.editor.StampEditor) {
            try {
                ((com.fenlerel.pdf.ui.annotation.editor.StampEditor) ed).setStamp(profile);
            } catch (PDFError e) {
                Utils.showError(documentController, e);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        PDFView view = documentController.getPDFView();
        // A stamp editor still open when the fragment goes away, for example when the dialog was
        // left without a choice, is closed with false.
        if (view.getAnnotationEditor() instanceof com.fenlerel.pdf.ui.annotation.editor.StampEditor) {
            view.closeAnnotationEditor(false);
        }
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must hold CONTENT_PROFILE_TYPE; its persisted int is mapped back to the
        // type that supplies the dialog title.
        ContentConstants.ContentProfileType type = ContentConstants.ContentProfileType.fromPersistent(getArguments().getInt("CONTENT_PROFILE_TYPE"));
        Dialog dialog = new FullscreenDialog(getActivity());
        dialog.setTitle(type.getProfilesListTitleResId());
        return dialog;
    }
}
