/*
 * Provides a screen for adding a signature to the open PDF, and the background tasks that do the
 * signing. On creation it loads stored signature profiles of the type passed in the arguments,
 * fills the name picker and loads the first one. It keeps the field-lock options in step with the
 * document's form fields, refreshing them whenever the document changes. startSigning does not
 * sign by itself: it gives the activity an InvisibleSignTask as its document signer, and signing
 * runs only once that task's startSave is called. The task then finds or creates the signature
 * field, optionally draws the widget appearance, signs to the output file and reopens the document
 * from it, or rolls the document state back on failure.
 */
package com.fenlerel.pdf.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFObjectIdentifier;
import com.fenlerel.pdf.PDFPage;
import com.fenlerel.pdf.PDFRect;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.UtilsSE;
import com.fenlerel.pdf.annotation.WidgetAnnotation;
import com.fenlerel.pdf.content.ContentConstants;
import com.fenlerel.pdf.content.ContentPage;
import com.fenlerel.pdf.form.PDFForm;
import com.fenlerel.pdf.form.PDFFormField;
import com.fenlerel.pdf.form.PDFSignatureFormField;
import com.fenlerel.pdf.persistence.ContentProfile;
import com.fenlerel.pdf.persistence.PDFPersistenceExceptions;
import com.fenlerel.pdf.persistence.PDFPersistenceMgr;
import com.fenlerel.pdf.persistence.SignatureProfile;
import com.fenlerel.pdf.persistence.SignatureQuery;
import com.fenlerel.pdf.signatures.PDFCertificate;
import com.fenlerel.pdf.signatures.PDFPrivateKeyImpl;
import com.fenlerel.pdf.signatures.PDFSignature;
import com.fenlerel.pdf.signatures.PDFSignatureBuildData;
import com.fenlerel.pdf.signatures.PDFSignatureConstants;
import com.fenlerel.pdf.signatures.PDFSigningInfo;
import com.fenlerel.pdf.signatures.PDFTimeStamp;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;

/**
 * The preference fields used here (nameField, nameText, lockDocument, fieldLockAction,
 * numLockFields, detailsToggle) come from SignatureEditFragment; this subclass adds profile
 * loading and the signing hand-off on top of them.
 */
public class SignatureAddFragment extends SignatureEditFragment {
    /**
     * Runs in parallel with the entries of nameField, so nameField.selected indexes straight into
     * it; it stays null until LoadProfilesTask finishes with at least one profile.
     */
    protected long[] profileIds;
    /**
     * Built in onCreate with only the signature type set from the arguments; LoadProfilesTask
     * receives it to choose which stored profiles to list.
     */
    private SignatureQuery signatureQuery;

    /**
     * Writes one signature profile to the persistence store off the UI thread; onRequestFinished
     * does nothing with the outcome, so no result reaches the user.
     */
    static final class SaveProfileTask extends BackgroundTasks.BackgroundTask {
        Context context;
        SignatureProfile profile;

        SaveProfileTask(Context context, SignatureProfile profile) {
            this.context = context;
            this.profile = profile;
        }

        @Override
        public final void doInBackground() throws PDFPersistenceExceptions.DuplicateSignatureProfile, PDFPersistenceExceptions.GeneralDBException {
            // A new persistence manager is built on each run from the context given at
            // construction.
            new PDFPersistenceMgr(this.context).addSignatureProfile(this.profile);
        }

        @Override
        public final void onRequestFinished(Throwable th) {
        }
    }

    /**
     * Signs the document when startSave is called, in doInBackground on a background thread, then
     * reports to the activity's SaveCallback in onRequestFinished. Context, outputPath and
     * callback are null until startSave sets them, so the task must never be executed any other
     * way.
     */
    public static final class InvisibleSignTask extends BackgroundTasks.DocumentTask implements DocumentActivity.DocumentSigner {
        Context context;
        DocumentActivity.SaveCallback callback;
        PDFCertificate certificate;
        PDFObjectIdentifier fieldId;
        PDFSignatureBuildData filterBuildData;
        PDFSignatureBuildData appBuildData;
        PDFObjectIdentifier annotationId;
        ContentProfile contentProfile;
        int pageRotation;
        boolean saveProfile;
        String outputPath;
        SignatureProfile profile;
        /**
         * Created in doInBackground and read in onRequestFinished for time-stamp details; it stays
         * null if the run fails before it is made.
         */
        PDFSigningInfo signingInfo;
        /** What the signing runs under (made when it starts): cancelling the task cancels it. */
        volatile com.fenlerel.pdf.PDFCancellationSignal signingOptions;

        /**
         * Shown by startSave and dismissed in onRequestFinished, whether the run succeeds or
         * fails.
         */
        ProgressDialogHelper progressDialog;

        /**
         * If cancellation comes before doInBackground has made signingOptions, there is nothing to
         * signal here and the check skips it.
         */
        @Override
        protected void onCancelled() {
            if (signingOptions != null)
                signingOptions.cancel();
        }

        /**
         * Build data from the activity and from PDFSignature is captured now, at construction,
         * rather than when the background work starts.
         */
        InvisibleSignTask(DocumentActivity documentActivity, SignatureProfile signatureProfile, PDFObjectIdentifier fieldId, PDFObjectIdentifier annotationId, ContentProfile contentProfile, int pageRotation, boolean saveProfile) {
            super(documentActivity.getDocument());
            this.profile = new SignatureProfile(signatureProfile);
            this.appBuildData = documentActivity.buildSignatureData();
            this.filterBuildData = PDFSignature.getBuildData();
            this.fieldId = fieldId;
            this.annotationId = annotationId;
            this.contentProfile = contentProfile;
            this.pageRotation = pageRotation;
            this.saveProfile = saveProfile;
        }

        @Override
        public final void doInBackground() throws PDFError, IOException {
            // A fresh signal is made for each run; the field is volatile so onCancelled, running
            // on another thread, sees the new value.
            signingOptions = new com.fenlerel.pdf.PDFCancellationSignal();
            PDFPrivateKeyImpl privateKey;
            // With a null or empty certificate name no key is loaded, a null key goes to sign(),
            // and certificate stays null for the error details later.
            if (this.profile.certificateName == null || this.profile.certificateName.length() <= 0) {
                privateKey = null;
            } else {
                privateKey = new PDFPrivateKeyImpl(this.context, this.profile.certificateName);
                this.certificate = privateKey.getCertificate();
            }
            // The state is pushed before any change to the document so that the catch block can
            // pop it and undo a half-finished signature.
            this.document.pushState();
            try {
                this.signingInfo = createSigningInfo(this.profile);
                this.signingInfo.setAppBuildData(this.appBuildData);
                this.signingInfo.setFilterBuildData(this.filterBuildData);
                PDFForm form = this.document.getForm();
                PDFSignatureFormField signatureField = null;
                WidgetAnnotation widgetAnnotation = null;
                // A stored field id is used only if it resolves to a signature field; the widget
                // is looked up only inside such a field.
                if (this.fieldId != null) {
                    PDFFormField field = form.getFieldById(this.fieldId.getObject(), this.fieldId.getGeneration());
                    if (field instanceof PDFSignatureFormField) {
                        signatureField = (PDFSignatureFormField) field;
                        if (this.annotationId != null) {
                            widgetAnnotation = signatureField.getAnnotation(this.annotationId.getObject(), this.annotationId.getGeneration());
                        }
                    }
                }
                // With no usable field, an invisible signature field is added on page index 0 and
                // that page is serialized so the new field is written to the document.
                if (signatureField == null) {
                    PDFPage pdfPage = new PDFPage(this.document);
                    pdfPage.open(0);
                    signatureField = form.addInvisibleSignatureField(pdfPage);
                    pdfPage.serialize();
                }
                // The appearance is drawn only when both a widget and a content profile exist; a
                // field made just above never has a widget, so it gets none.
                if (widgetAnnotation != null && this.contentProfile != null) {
                    ContentPage createPage = ContentPage.createPage(this.contentProfile);
                    PDFRect pdfRect = new PDFRect();
                    // The widget's box sets the drawing size; the page rotation is negated so the
                    // content counters the page turn, e.g. a page rotated 90 renders its content
                    // at -90, fitted to the centre.
                    widgetAnnotation.getBoundingBox(pdfRect, 0);
                    PDFObjectIdentifier appearanceId = new PDFObjectIdentifier();
                    createPage.serialize(pdfRect.width(), pdfRect.height(), -this.pageRotation, ContentConstants.ContentFitType.FIT_CENTER, this.document, appearanceId);
                    // throwError turns a failing native return code into a PDFError, which jumps
                    // to the catch block and rolls the state back.
                    PDFError.throwError(widgetAnnotation.setAppearanceStreamNative(appearanceId.getObject(), appearanceId.getGeneration()));
                    widgetAnnotation.setLockedFlag(true);
                    PDFError.throwError(widgetAnnotation.serializeNative());
                }
                // The signed result is written to outputPath, and the signal lets a cancel stop
                // the signing midway.
                signatureField.sign(privateKey, this.signingInfo, this.outputPath, this.signingOptions);
            } catch (Throwable th) {
                // Restore the document state saved before signing started
                try {
                    // true is passed to popState; an error while popping is only logged, so the
                    // original failure is the one rethrown.
                    this.document.popState(true);
                } catch (Throwable popError) {
                    PDFTrace.e("Error popping document state", popError);
                }
                // Java's precise rethrow lets this Throwable pass under the method's PDFError and
                // IOException throws clause, since the try block throws only those checked types.
                throw th;
            }
            // Reached only on success; it sits outside the try, so a failure while reopening does
            // not pop the state.
            this.document.reopen(this.outputPath);
        }

        @Override
        public final void onRequestFinished(Throwable th) {
            // The dialog is dismissed first so it closes on both success and failure.
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
            }
            if (th != null) {
                PDFTrace.e("Error while invisible signing", th);
                if (th instanceof PDFError) {
                    PDFError pdfError = (PDFError) th;
                    // For error code -986 the error's details action opens the signer certificate,
                    // and the status text is added only when a certificate was loaded.
                    if (pdfError.errorCode() == -986) {
                        pdfError.setDetailsRunnable(new CertificateDetailsRunnable((AppCompatActivity) this.context, this.certificate));
                        if (this.certificate != null) {
                            pdfError.setDetailsText(this.certificate.getStatus().getDisplayString(this.context));
                        }
                    } else if (pdfError.errorCode() == -985) {
                        if (this.signingInfo != null) {
                            try {
                                PDFTimeStamp timeStamp = this.signingInfo.getTimeStamp();
                                PDFSignatureConstants.TimeStampStatus status = timeStamp.getStatus();
                                pdfError.setDetailsText(status.getDisplayString(this.context));
                                if (status == PDFSignatureConstants.TimeStampStatus.CERTIFICATE_ERROR) {
                                    pdfError.setDetailsRunnable(new CertificateDetailsRunnable((AppCompatActivity) this.context, timeStamp.getTimeStampCertificate()));
                                }
                            } catch (PDFError e) {
                                PDFTrace.e("Error while setting detailed error text", e);
                            }
                        }
                    }
                }
            } else if (this.saveProfile) {
                if (this.profile.sigType == PDFSignatureConstants.SigType.TIME_STAMP) {
                    this.profile.setName(this.profile.timeStampServerUrl);
                } else {
                    this.profile.setName(this.profile.certificateName);
                }
                BackgroundTasks.execute(new SaveProfileTask(this.context, this.profile));
            }
            // The callback is always called; its second argument is true only when no error was
            // thrown.
            this.callback.onSaveFinished(th, th == null);
        }

        @Override
        public final void startSave(Context context, PDFDocument document, File file, DocumentActivity.SaveCallback saveCallback) {
            this.context = context;
            this.outputPath = file.getAbsolutePath();
            this.callback = saveCallback;
            BackgroundTasks.execute(this);
            // A sigType that matches none of the three cases leaves titleId at 0 for the dialog.
            int titleId = 0;
            switch (this.profile.sigType) {
                case CERTIFICATION:
                    titleId = R.string.pdf_title_certifying_document;
                    break;
                case APPROVAL:
                    titleId = R.string.pdf_title_signing_document;
                    break;
                case TIME_STAMP:
                    titleId = R.string.pdf_title_timestamping_document;
                    break;
            }
            this.progressDialog = ProgressDialogHelper.show(context, titleId, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress dialog calls cancel() on this task.
                    InvisibleSignTask.this.cancel();
                }
            });
        }
    }

    /**
     * Opens the certificate details dialog from an error's details action; it does nothing once
     * the activity is finishing, since a fragment should not be shown on a finishing activity.
     */
    static final class CertificateDetailsRunnable implements Runnable {
        PDFCertificate certificate;
        AppCompatActivity activity;

        public CertificateDetailsRunnable(AppCompatActivity appCompatActivity, PDFCertificate pdfCertificate) {
            certificate = pdfCertificate;
            activity = appCompatActivity;
        }

        @Override
        public final void run() {
            if (activity.isFinishing()) {
                return;
            }
            CertificateDetailsFragment.newInstanceForCertificate(certificate).show(activity.getSupportFragmentManager(), null);
        }
    }

    /**
     * Reads the names and ids of the stored profiles matching the query in the background, then
     * fills the name picker and loads the first profile.
     */
    final class LoadProfilesTask extends BackgroundTasks.BackgroundTask {
        long[] profileIds;
        String[] profileNames;
        final SignatureQuery query;
        Context context;

        LoadProfilesTask(SignatureQuery signatureQuery) {
            this.query = new SignatureQuery(signatureQuery);
            // The application context is taken on the calling thread at construction, while
            // getActivity() is still available.
            this.context = SignatureAddFragment.this.getActivity().getApplicationContext();
        }

        @Override
        public final void doInBackground() throws PDFPersistenceExceptions.GeneralDBException {
            Cursor signatureProfileList = new PDFPersistenceMgr(this.context).getSignatureProfileList(this.query.filterText, this.query.sigType, this.query.sortBy, this.query.sortOrder);
            try {
                // The two arrays are sized from the cursor count and filled in step, so index i of
                // each refers to the same row; an empty cursor leaves both empty.
                int count = signatureProfileList.getCount();
                this.profileIds = new long[count];
                this.profileNames = new String[count];
                int columnIndex = signatureProfileList.getColumnIndex("sig_profile_name");
                int idColumnIndex = signatureProfileList.getColumnIndex("_id");
                signatureProfileList.moveToFirst();
                for (int i = 0; i < count; i++) {
                    this.profileNames[i] = signatureProfileList.getString(columnIndex);
                    this.profileIds[i] = signatureProfileList.getLong(idColumnIndex);
                    signatureProfileList.moveToNext();
                }
            } finally {
                // The cursor is closed even when reading a row throws.
                signatureProfileList.close();
            }
        }

        @Override
        public final void onRequestFinished(Throwable th) {
            // If the fragment is no longer attached to an activity, the result is dropped and no
            // UI is touched.
            if (SignatureAddFragment.this.getActivity() == null) {
                return;
            }
            if (th != null) {
                Utils.showError(SignatureAddFragment.this.getActivity(), th);
            } else if (this.profileNames.length > 0) {
                SignatureAddFragment.this.nameField.setEntries(this.profileNames);
                SignatureAddFragment.this.nameField.setVisible(this.profileNames.length > 1);
                SignatureAddFragment.this.profileIds = this.profileIds;
                SignatureAddFragment.this.loadProfile(SignatureAddFragment.this.profileIds[0]);
            }
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy; on a document change it reloads the field
     * names and reapplies the lock rules.
     */
    DocumentActivity.DocumentListener documentListener = new DocumentActivity.DocumentListener() {

        @Override
        public final void onDocumentChanged(PDFDocument pdfDocument) {
            PDFForm.FieldList formFieldNames = SignatureAddFragment.this.getFormFieldNames();
            String[] fieldNames = new String[formFieldNames.size()];
            formFieldNames.toArray(fieldNames);
            SignatureAddFragment.this.numLockFields.setEntries(fieldNames);
            SignatureAddFragment.this.updateLockState();
        }

        @Override
        public final void onPageChanged(int page) {
        }

        @Override
        public final void onContentModeChanged(DocumentActivity.ContentMode contentMode, boolean nightMode) {
        }

        @Override
        public final void onContentChanged() {
        }
    };

    /**
     * Enables the lock controls from the current choices. Locking the whole document disables both
     * controls. Otherwise the action is enabled only if the form has fields, and the field list
     * only if the action is enabled and is neither NONE nor ALL. Example: 3 fields with NONE
     * leaves the action on and the list off; 0 fields turns off both.
     */
    final void updateLockState() {
        boolean hasFields;
        boolean lockFieldsEnabled = true;
        if (this.lockDocument.isChecked()) {
            this.numLockFields.setEnabled(false);
            this.fieldLockAction.setEnabled(false);
            return;
        }
        // The selected index of the single-choice preference is turned into a FieldLockAction
        // through valueAt over all of the enum's constants.
        PDFSignatureConstants.FieldLockAction lockAction = valueAt(EnumSet.allOf(PDFSignatureConstants.FieldLockAction.class), this.fieldLockAction.selected);
        PreferenceDialogFragment.SingleChoicePreference lockActionPreference = this.fieldLockAction;
        if (this.numLockFields.entries == null) {
            hasFields = false;
        } else {
            hasFields = this.numLockFields.entries.length > 0;
        }
        lockActionPreference.setEnabled(hasFields);
        PreferenceDialogFragment.MultiChoicePreference lockFieldsPreference = this.numLockFields;
        if (!this.fieldLockAction.isEnabled() || lockAction == PDFSignatureConstants.FieldLockAction.NONE || lockAction == PDFSignatureConstants.FieldLockAction.ALL) {
            lockFieldsEnabled = false;
        }
        lockFieldsPreference.setEnabled(lockFieldsEnabled);
    }

    /**
     * Gives null for any signature type other than the three handled.
     */
    final CharSequence getTitle() {
        Resources resources = getActivity().getResources();
        switch (getSigType()) {
            case CERTIFICATION:
                return resources.getString(R.string.pdf_title_signature_certify);
            case APPROVAL:
                return resources.getString(R.string.pdf_title_signature_sign);
            case TIME_STAMP:
                return resources.getString(R.string.pdf_title_signature_timestamp);
            default:
                return null;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.signatureQuery = new SignatureQuery();
        this.signatureQuery.sigType = PDFSignatureConstants.SigType.fromPersistent(getArguments().getInt("SIG_PROFILE_SIG_TYPE"));
        this.nameText.setVisible(false);
        this.nameField.setVisible(false);
        this.nameField.setOnChangeListener(new PreferenceDialogFragment.PreferenceChangeListener() {
            @Override
            public final void onChanged(PreferenceDialogFragment.Preference preference) {
                // Relies on profileIds holding the ids that LoadProfilesTask set alongside the
                // picker entries.
                SignatureAddFragment.this.loadProfile(SignatureAddFragment.this.profileIds[SignatureAddFragment.this.nameField.selected]);
            }
        });
        PreferenceDialogFragment.PreferenceChangeListener lockStateListener = new PreferenceDialogFragment.PreferenceChangeListener() {
            @Override
            public final void onChanged(PreferenceDialogFragment.Preference preference) {
                SignatureAddFragment.this.updateLockState();
            }
        };
        this.lockDocument.setOnChangeListener(lockStateListener);
        this.fieldLockAction.setOnChangeListener(lockStateListener);
        PDFForm.FieldList formFieldNames = getFormFieldNames();
        String[] fieldNames = new String[formFieldNames.size()];
        formFieldNames.toArray(fieldNames);
        this.numLockFields.setEntries(fieldNames);
        updateLockState();
        this.detailsToggle.setOnChangeListener(new PreferenceDialogFragment.PreferenceChangeListener() {
            @Override
            public final void onChanged(PreferenceDialogFragment.Preference preference) {
                SignatureAddFragment.this.updateFieldStates();
            }
        });
        BackgroundTasks.execute(new LoadProfilesTask(this.signatureQuery));
        Utils.getDocumentActivity(getActivity()).addDocumentListener(this.documentListener);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate.
        Utils.getDocumentActivity(getActivity()).removeDocumentListener(this.documentListener);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the details toggle; onCreateView reads it back on recreation.
        bundle.putBoolean("SIG_ADD_SHOW_DETAILS", this.detailsToggle.isChecked());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        boolean showDetails = false;
        // The parent view is built first, then the toggle is restored, defaulting to unchecked
        // when there is no saved state.
        View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (bundle != null) {
            showDetails = bundle.getBoolean("SIG_ADD_SHOW_DETAILS");
        }
        this.detailsToggle.setVisible(true);
        this.detailsToggle.setChecked(showDetails);
        updateFieldStates();
        return onCreateView;
    }

    /**
     * Does nothing unless the fragment is hosted by a DocumentActivity. It gathers the form state
     * and the arguments (field, annotation, content profile and rotation, 0 by default) into an
     * InvisibleSignTask and installs it as the activity's signer.
     */
    public final void startSigning() {
        DocumentActivity activity = Utils.getDocumentActivity(getActivity());
        if (activity != null) {
            PDFObjectIdentifier fieldId = (PDFObjectIdentifier) getArguments().getSerializable("SIG_ADD_FIELD_ID");
            PDFObjectIdentifier annotationId = (PDFObjectIdentifier) getArguments().getSerializable("SIG_ADD_ANNOT_ID");
            Bundle bundle = getArguments().getBundle("SIG_ADD_CONTENT_PROFILE");
            ContentProfile contentProfile = bundle != null ? new ContentProfile(bundle) : null;
            int pageRotation = getArguments().getInt("SIG_ADD_PAGE_ROTATION", 0);
            getActivity();
            final DocumentActivity documentActivity = Utils.getDocumentActivity(getActivity());
            SignatureProfile profile = collectState();
            // Save the profile after signing when there is no stored profile yet
            boolean saveProfile = this.nameField.getEntryCount() == 0;
            activity.setDocumentSigner(new InvisibleSignTask(documentActivity, profile, fieldId, annotationId, contentProfile, pageRotation, saveProfile));
        }
    }

    /**
     * Returns an empty list when no document is open or reading the names fails; a failure is
     * logged, not thrown.
     */
    protected final PDFForm.FieldList getFormFieldNames() {
        PDFForm.FieldList fieldList = new PDFForm.FieldList();
        try {
            PDFDocument document = Utils.getDocumentActivity(getActivity()).getDocument();
            if (document != null) {
                new PDFForm(document).getFieldNames(fieldList);
            }
        } catch (PDFError e) {
            PDFTrace.e("Error reading form field names", e);
        }
        return fieldList;
    }

    /**
     * The signing time is the device clock at the moment doInBackground runs, formatted as a PDF
     * date string.
     */
    private static PDFSigningInfo createSigningInfo(SignatureProfile profile) throws PDFError {
        PDFSigningInfo info = new PDFSigningInfo(profile);
        info.setTime(UtilsSE.toPdfDateString(new Date()));
        return info;
    }
}
