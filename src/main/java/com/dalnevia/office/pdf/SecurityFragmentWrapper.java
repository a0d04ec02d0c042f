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
     * When isReadOnly() is true, the toolbar is reset and back handling cleared. Otherwise a Save
     * confirm action is shown with this as its listener.
     */
    @Override
    public final void onSettingsChanged() {
        FullscreenDialog dialog = (FullscreenDialog) getDialog();
        if (isReadOnly()) {
            dialog.resetToolbar();
            dialog.setBackHandler((BackKeyInterceptor) null);
        } else {
            dialog.showConfirm(R.string.save_menu, this);
        }
    }

    @Override
    public final void onConfirm() {
        // save() runs before the callback, which receives the profile.
        save();
        if (callback != null) {
            callback.onSecurityApplied(profile);
        }
    }

    @Override
    public final void onValidationChanged(boolean valid) {
        // This applies only while isReadOnly() is false. The confirm button follows valid, and
        // once modified is set a discard prompt is installed if no back handler exists.
        if (!isReadOnly()) {
            FullscreenDialog dialog = (FullscreenDialog) getDialog();
            dialog.setConfirmEnabled(valid);
            if (modified && dialog.getBackHandler() == null) {
                Resources r = dialog.getContext().getResources();
                dialog.setConfirmHandler(r.getString(R.string.fullscreen_dialog_discard_message),
                        r.getString(R.string.save_dialog_discard_button),
                        r.getString(R.string.pdf_btn_cancel));
            }
        }
    }

    interface OnSecurityAppliedListener {
        void onSecurityApplied(com.fenlerel.pdf.persistence.SecurityProfile profile);
    }
}
