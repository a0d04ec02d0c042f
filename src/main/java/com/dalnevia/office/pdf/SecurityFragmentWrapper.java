package com.dalnevia.office.pdf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import com.fenlerel.pdf.ui.SecurityFragment;
import com.dalnevia.office.ui.FullscreenDialog;
import com.officeviewer.web.BackKeyInterceptor;

public class SecurityFragmentWrapper extends SecurityFragment implements FullscreenDialog.ConfirmListener {
    OnSecurityAppliedListener callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new FullscreenDialog(getActivity());
        dialog.setTitle(R.string.pdf_title_security);
        return dialog;
    }

    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            getDialog().cancel();
        }
    };

    /**
     * When e() is true, the toolbar is reset and back handling cleared. Otherwise a Save confirm
     * action is shown with this as its listener.
     */
    @Override
    public final void b() {
        FullscreenDialog dialog = (FullscreenDialog) getDialog();
        if (e()) {
            dialog.resetToolbar();
            dialog.setBackHandler((BackKeyInterceptor) null);
        } else {
            dialog.showConfirm(R.string.save_menu, this);
        }
    }

    @Override
    public final void onConfirm() {
        // c() runs before the callback. The callback receives the field e, not the result of e().
        c();
        if (callback != null) {
            callback.onSecurityApplied(e);
        }
    }

    @Override
    public final void a(boolean valid) {
        // This applies only while e() is false. The confirm button follows valid, and once g is
        // set a discard prompt is installed if no back handler exists.
        if (!e()) {
            FullscreenDialog dialog = (FullscreenDialog) getDialog();
            dialog.setConfirmEnabled(valid);
            if (g && dialog.getBackHandler() == null) {
                Resources r = dialog.getContext().getResources();
                dialog.setConfirmHandler(r.getString(R.string.fullscreen_dialog_discard_message),
                        r.getString(R.string.save_dialog_discard_button),
                        r.getString(R.string.pdf_btn_cancel));
            }
        }
    }

    interface OnSecurityAppliedListener {
        void onSecurityApplied(com.fenlerel.pdf.persistence.d profile);
    }
}
