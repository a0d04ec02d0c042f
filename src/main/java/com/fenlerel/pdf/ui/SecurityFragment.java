/*
 * Edits a PDF document's password protection, permissions and encryption settings, kept in a
 * SecurityProfile, through a tree of preference widgets. onCreateView builds the widgets and
 * registers the fragment as a document listener. onViewStateRestored and onDocumentChanged both
 * run onConfirm, which decides whether editing is allowed, exports the document's current profile
 * if the profile's id is negative, and loads the profile into the widgets. User edits set the
 * modified flag and trigger revalidation. applyToProfile writes the widget state back into the
 * profile, for both onSaveInstanceState and save. save passes the profile to the activity as a
 * SaveRequest, whose background task applies the settings, writes the file and reopens it.
 */
package com.fenlerel.pdf.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fenlerel.pdf.PDFDocument;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.persistence.SecurityProfile;
import com.fenlerel.pdf.security.PDFSecurityConstants;
import com.fenlerel.pdf.security.PDFSecurityHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class SecurityFragment extends PreferenceDialogFragment implements DocumentActivity.DocumentListener {
    /**
     * Index order matters: onConfirm and applyToProfile treat index 0 as no printing, 1 as
     * PRINT_LQ and 2 as PRINT_HQ. Index 2 also grants PRINT_LQ, so reordering the array would
     * silently change the permissions that get saved.
     */
    static final PDFSecurityConstants.SecPermission[] printPermissions = {
            PDFSecurityConstants.SecPermission.NONE,
            PDFSecurityConstants.SecPermission.PRINT_LQ,
            PDFSecurityConstants.SecPermission.PRINT_HQ
    };

    /**
     * onConfirm and applyToProfile hard-code these indices. Index 4 stores GENERAL_MODIFY together
     * with ANNOT_FORM_FILL_IN, and onConfirm reads that pair back as 4.
     */
    static final PDFSecurityConstants.SecPermission[] changePermissions = {
            PDFSecurityConstants.SecPermission.NONE,
            PDFSecurityConstants.SecPermission.FORM_FILL_IN,
            PDFSecurityConstants.SecPermission.ANNOT_FORM_FILL_IN,
            PDFSecurityConstants.SecPermission.DOCUMENT_ASSEMBLY,
            PDFSecurityConstants.SecPermission.GENERAL_MODIFY
    };

    /**
     * Same scheme as the print levels: index 2 grants EXTRACT and EXTRACT_FOR_DISABILITY, index 1
     * grants only the latter.
     */
    static final PDFSecurityConstants.SecPermission[] extractPermissions = {
            PDFSecurityConstants.SecPermission.NONE,
            PDFSecurityConstants.SecPermission.EXTRACT_FOR_DISABILITY,
            PDFSecurityConstants.SecPermission.EXTRACT
    };

    /**
     * The choice labels run from 40 to 128 in 8-bit steps. Each is parsed with Integer.parseInt
     * when the profile is loaded or written, and it only takes effect for the first crypt method,
     * V2.
     */
    static final String[] keyLengths = {
        "40", "48", "56", "64", "72", "80", "88", "96", "104", "112", "120", "128"
    };

    /**
     * The working profile. onCreateView creates it, the first successful onConfirm may replace it
     * with the document's exported profile, and onDestroyView sets it to null.
     */
    protected SecurityProfile profile;

    /**
     * Set in onConfirm when there is no document, the document is signed, or it lacks
     * SECURITY_CHANGE. It disables every widget, hides the password fields and makes save throw.
     */
    protected boolean readOnly = false;
    private PDFDocument document = null;
    /**
     * Set by either listener on any user edit and cleared by onDocumentChanged; save does nothing
     * while it is false.
     */
    protected boolean modified = false;

    /**
     * Visible only when the document denies SECURITY_CHANGE; clicking it asks for the owner
     * password and hands the text to applyPassword.
     */
    ButtonPreference ownerPasswordGroup;
    /** Shows why the security cannot be changed (its title). */
    PreferenceGroup messagePreference;
    CheckBoxPreference userPasswordEnabled;
    EditTextPreference userPassword;
    EditTextPreference reenterUserPassword;

    CheckBoxPreference ownerPasswordEnabled;
    EditTextPreference ownerPassword;
    EditTextPreference reenterOwnerPassword;

    SingleChoicePreference printingAllowed;
    SingleChoicePreference changesAllowed;
    SingleChoicePreference extractionAllowed;

    CheckBoxPreference encryptMetadata;
    SingleChoicePreference cryptMethod;
    SingleChoicePreference keyLength;

    /**
     * Only the two password checkboxes and the crypt method change which widgets are visible, so
     * only they rerun updateEnabledState. Every other choice just marks the form as modified.
     */
    PreferenceChangeListener settingsListener = new PreferenceChangeListener() {
        @Override
        public void onChanged(Preference preference) {
            if (preference == userPasswordEnabled) {
                updateEnabledState();
                if (userPasswordEnabled.isChecked()) {
                    userPassword.requestFocus();
                }
            } else if (preference == ownerPasswordEnabled) {
                updateEnabledState();
                if (ownerPasswordEnabled.isChecked()) {
                    ownerPassword.requestFocus();
                }
            } else if (preference == cryptMethod) {
                updateEnabledState();
            }

            modified = true;
        }
    };

    /**
     * Revalidates on every keystroke-level change to any of the four password fields and reports
     * the result through onValidationChanged.
     */
    PreferenceChangeListener passwordListener = new PreferenceChangeListener() {
        @Override
        public void onChanged(Preference preference) {
            modified = true;
            onValidationChanged(validatePasswords(getActivity()));
        }
    };

    /**
     * Builds one label per permission in array order, so choice index i always corresponds to
     * permissions[i].
     */
    private static CharSequence[] permissionLabels(Context context, PDFSecurityConstants.SecPermission[] permissions) {
        List<CharSequence> list = new ArrayList<CharSequence>();
        for (PDFSecurityConstants.SecPermission permission : permissions) {
            list.add(permission.getDisplayString(context));
        }

        CharSequence[] result = new CharSequence[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Stores each profile field under its own key so that onCreateView can rebuild the profile
     * with SecurityProfile(Bundle). The permission set is stored as a single int produced by
     * toLibSet.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pulls the current widget state into the profile first; without this the bundle would
        // hold the profile as it was loaded, losing unsaved edits.
        applyToProfile();

        SecurityProfile profile = this.profile;
        outState.putLong("SEC_PROFILE_ID", profile.profileId);
        outState.putString("SEC_PROFILE_NAME", profile.name);
        outState.putLong("SEC_PROFILE_LAST_MODIFICATION_TIME", profile.lastModificationTime);
        outState.putInt("SEC_PROFILE_SEC_TYPE", profile.securityType.toPersistent());
        outState.putBoolean("SEC_PROFILE_USER_PASSWORD_EXISTS", profile.userPasswordExists);
        outState.putString("SEC_PROFILE_USER_PASSWORD", profile.userPassword);
        outState.putString("SEC_PROFILE_REENTER_USER_PASSWORD", profile.reenterUserPassword);
        outState.putBoolean("SEC_PROFILE_OWNER_PASSWORD_EXISTS", profile.ownerPasswordExists);
        outState.putString("SEC_PROFILE_OWNER_PASSWORD", profile.ownerPassword);
        outState.putString("SEC_PROFILE_REENTER_OWNER_PASSWORD", profile.reenterOwnerPassword);
        outState.putInt("SEC_PROFILE_PERMISSIONS", PDFSecurityConstants.SecPermission.toLibSet(profile.permissions));
        outState.putBoolean("SEC_PROFILE_ENCRYPT_METADATA", profile.encryptMetadata);
        outState.putInt("SEC_PROFILE_CRYPT_METHOD", profile.cryptMethod.toPersistent());
        outState.putInt("SEC_PROFILE_KEYLEN_IN_BITS", profile.keyLengthInBits);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // After onConfirm has exported once, the saved id is 0. A restored profile therefore is
        // not exported again, and the restored edits are not overwritten.
        if (savedInstanceState == null) {
            profile = new SecurityProfile();
        } else {
            profile = new SecurityProfile(savedInstanceState);
        }

        Resources resources = getActivity().getResources();

        PreferenceGroup root = new PreferenceGroup();
        messagePreference = root;

        ownerPasswordGroup = new ButtonPreference();
        ownerPasswordGroup.setSummary(resources.getString(R.string.pdf_text_sec_owner_password));
        ownerPasswordGroup.setOnClickListener(new PreferenceClickListener() {
            @Override
            public void onClick() {
                // The dialog outlives this listener, so the fragment is captured here for the OK
                // handler.
                final SecurityFragment fragment = SecurityFragment.this;

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(fragment.getActivity());
                dialogBuilder.setTitle(R.string.pdf_text_sec_enter_owner_password);

                // The view passed at the second setView below replaces this layout id.
                // passwordInput is looked up in that inflated view, so it is the field that is
                // actually shown.
                dialogBuilder.setView(R.layout.pdf_alert_dialog_password_field);
                LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.pdf_alert_dialog_password_field, null, false);

                final EditText passwordInput = (EditText) view.findViewById(R.id.password);
                dialogBuilder.setView(view);

                dialogBuilder.setNegativeButton(android.R.string.cancel, null);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text is applied as the owner password, and onConfirm then
                        // reruns to re-check permissions.
                        fragment.applyPassword(passwordInput.getText());
                    }
                });
                dialogBuilder.show();
            }
        });
        root.addPreference(ownerPasswordGroup);

        userPasswordEnabled = new CheckBoxPreference();
        userPasswordEnabled.setSummary(resources.getString(R.string.pdf_text_sec_enable_user_password));
        root.addPreference(userPasswordEnabled);

        userPassword = new EditTextPreference();
        userPassword.setSummary(resources.getString(R.string.pdf_text_sec_user_password));
        userPassword.setPasswordInput();
        root.addPreference(userPassword);

        reenterUserPassword = new EditTextPreference();
        reenterUserPassword.setSummary(resources.getString(R.string.pdf_text_sec_reenter_user_password));
        reenterUserPassword.setPasswordInput();
        root.addPreference(reenterUserPassword);

        ownerPasswordEnabled = new CheckBoxPreference();
        ownerPasswordEnabled.setSummary(resources.getString(R.string.pdf_text_sec_enable_owner_password));
        root.addPreference(ownerPasswordEnabled);

        ownerPassword = new EditTextPreference();
        ownerPassword.setSummary(resources.getString(R.string.pdf_text_sec_owner_password));
        ownerPassword.setPasswordInput();
        root.addPreference(ownerPassword);

        reenterOwnerPassword = new EditTextPreference();
        reenterOwnerPassword.setSummary(resources.getString(R.string.pdf_text_sec_reenter_owner_password));
        reenterOwnerPassword.setPasswordInput();
        root.addPreference(reenterOwnerPassword);

        printingAllowed = new SingleChoicePreference();
        printingAllowed.setTitle(resources.getString(R.string.pdf_text_sec_printing_allowed));
        // The entries come from printPermissions, so the selected index maps straight back into
        // that array.
        printingAllowed.setEntries(permissionLabels(getActivity(), printPermissions));
        root.addPreference(printingAllowed);

        changesAllowed = new SingleChoicePreference();
        changesAllowed.setTitle(resources.getString(R.string.pdf_text_sec_changes_allowed));
        changesAllowed.setEntries(permissionLabels(getActivity(), changePermissions));
        root.addPreference(changesAllowed);

        extractionAllowed = new SingleChoicePreference();
        extractionAllowed.setTitle(resources.getString(R.string.pdf_text_sec_extraction_allowed));
        extractionAllowed.setEntries(permissionLabels(getActivity(), extractPermissions));
        root.addPreference(extractionAllowed);

        encryptMetadata = new CheckBoxPreference();
        encryptMetadata.setSummary(resources.getString(R.string.pdf_text_sec_encrypt_metadata));
        root.addPreference(encryptMetadata);

        cryptMethod = new SingleChoicePreference();
        cryptMethod.setTitle(resources.getString(R.string.pdf_text_sec_crypt_method));
        // Entry order V2, AESV2, AESV3 must stay in step with indices 0, 1 and 2 in onConfirm,
        // applyToProfile and updateEnabledState, where index 0 is the only one that shows the key
        // length.
        cryptMethod.setEntries(new CharSequence[] {PDFSecurityConstants.CryptMethod.V2.getDisplayString(getActivity()),
                PDFSecurityConstants.CryptMethod.AESV2.getDisplayString(getActivity()), PDFSecurityConstants.CryptMethod.AESV3.getDisplayString(getActivity())});
        cryptMethod.setOnChangeListener(settingsListener);
        root.addPreference(cryptMethod);

        keyLength = new SingleChoicePreference();
        keyLength.setTitle(resources.getString(R.string.pdf_text_sec_keylen));
        keyLength.setEntries(keyLengths);
        root.addPreference(keyLength);

        setPreference(root);

        // Registered so onDocumentChanged can refresh the form; onDestroyView unregisters it. The
        // document may still be null here, which onConfirm treats as read-only.
        document = Utils.getDocumentActivity(getActivity()).getDocument();
        Utils.getDocumentActivity(getActivity()).addDocumentListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the tree and the document listener before the widget references are cleared, so
        // no callback runs against null fields.
        setPreference(null);
        Utils.getDocumentActivity(getActivity()).removeDocumentListener(this);

        profile = null;

        super.onDestroyView();

        ownerPasswordGroup = null;
        userPasswordEnabled = null;
        userPassword = null;
        reenterUserPassword = null;

        ownerPasswordEnabled = null;
        ownerPassword = null;
        reenterOwnerPassword = null;

        printingAllowed = null;
        changesAllowed = null;
        extractionAllowed = null;

        encryptMetadata = null;
        cryptMethod = null;
        keyLength = null;
    }

    /**
     * Runs after the widgets exist and the framework has restored view state, so the values that
     * onConfirm writes are not overwritten afterwards.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        onConfirm();
    }

    /**
     * Computes readOnly and the message, loads the profile if needed, then copies it into the
     * widgets. Listeners are detached during the copy and reattached after it, and visibility and
     * validation are recomputed at the end.
     */
    private void onConfirm() {
        // Hidden by default; only the permission-denied branch below shows it again.
        ownerPasswordGroup.setVisible(false);
        if (document != null) {
            readOnly = false;
            messagePreference.setTitle(null);

            // A signature takes precedence: the reason is shown as the root group's title. The
            // permission-denied case instead shows the owner-password button so the user can
            // unlock editing.
            if (document.hasSignatures()) {
                readOnly = true;
                messagePreference.setTitle(getActivity().getResources().getString(R.string.pdf_msg_sec_document_signed));
            } else if (!document.isPermissionGranted(PDFDocument.PDFPermission.SECURITY_CHANGE)) {
                readOnly = true;
                ownerPasswordGroup.setTitle(getActivity().getResources().getString(R.string.pdf_msg_sec_access_denied));
                ownerPasswordGroup.setVisible(true);
            }

            // A negative id means the profile has not been loaded from the document yet. After a
            // successful export the id is set to 0, so later calls from onDocumentChanged or
            // applyPassword keep the current profile.
            if (profile.profileId < 0) {
                try {
                    profile = document.getSecurityHandler().exportSecProfile();
                } catch (PDFError e) {
                    Utils.showError(getActivity(), e);
                    return;
                }
                profile.profileId = 0;

                // Decides which field the password used to open the document belongs in. With no
                // owner password it must be the user password. If an owner password exists and
                // SECURITY_CHANGE is granted, it is taken as the owner password. Otherwise it is
                // treated as the user password.
                if (document.getPassword() != null) {
                    if (!profile.ownerPasswordExists) {
                        profile.setUserPassword(document.getPassword());
                        profile.setReenterUserPassword(document.getPassword());
                    } else if (document.isPermissionGranted(PDFDocument.PDFPermission.SECURITY_CHANGE)) {
                        profile.setOwnerPassword(document.getPassword());
                        profile.setReenterOwnerPassword(document.getPassword());
                    } else {
                        profile.setUserPassword(document.getPassword());
                        profile.setReenterUserPassword(document.getPassword());
                    }
                }
            }
        } else {
            readOnly = true;
        }

        // Listeners are removed so that the programmatic setChecked, setText and setSelected calls
        // below do not set modified or trigger validation.
        userPasswordEnabled.setOnChangeListener(null);
        userPassword.setOnChangeListener(null);
        reenterUserPassword.setOnChangeListener(null);
        ownerPasswordEnabled.setOnChangeListener(null);
        ownerPassword.setOnChangeListener(null);
        reenterOwnerPassword.setOnChangeListener(null);
        printingAllowed.setOnChangeListener(null);
        changesAllowed.setOnChangeListener(null);
        extractionAllowed.setOnChangeListener(null);
        encryptMetadata.setOnChangeListener(null);
        cryptMethod.setOnChangeListener(null);
        keyLength.setOnChangeListener(null);

        // Security types other than NONE and STANDARD leave both checkboxes as they were.
        if (profile.securityType == PDFSecurityConstants.SecType.NONE) {
            userPasswordEnabled.setChecked(false);
            ownerPasswordEnabled.setChecked(false);
        } else if (profile.securityType == PDFSecurityConstants.SecType.STANDARD) {
            userPasswordEnabled.setChecked(profile.userPasswordExists);
            ownerPasswordEnabled.setChecked(profile.ownerPasswordExists);
        }

        userPassword.setText(profile.userPassword);
        reenterUserPassword.setText(profile.reenterUserPassword);

        ownerPassword.setText(profile.ownerPassword);
        reenterOwnerPassword.setText(profile.reenterOwnerPassword);

        // Checks run in order and a later match wins. FORM_FILL_IN plus DOCUMENT_ASSEMBLY gives 3.
        // ANNOT_FORM_FILL_IN gives 2 regardless of the others, and 4 only if GENERAL_MODIFY is
        // also present. GENERAL_MODIFY alone leaves the earlier value.
        int changeValue = 0;
        if (profile.permissions.contains(PDFSecurityConstants.SecPermission.FORM_FILL_IN)) {
            changeValue = 1;
        }

        if (profile.permissions.contains(PDFSecurityConstants.SecPermission.DOCUMENT_ASSEMBLY)) {
            changeValue = 3;
        }

        if (profile.permissions.contains(PDFSecurityConstants.SecPermission.ANNOT_FORM_FILL_IN)) {
            changeValue = 2;

            if (profile.permissions.contains(PDFSecurityConstants.SecPermission.GENERAL_MODIFY)) {
                changeValue = 4;
            }
        }

        changesAllowed.setSelected(changeValue);

        // PRINT_HQ counts only alongside PRINT_LQ; a set holding PRINT_HQ alone maps to 0, no
        // printing.
        int printValue = 0;
        if (profile.permissions.contains(PDFSecurityConstants.SecPermission.PRINT_LQ)) {
            printValue = 1;

            if (profile.permissions.contains(PDFSecurityConstants.SecPermission.PRINT_HQ)) {
                printValue = 2;
            }
        }

        printingAllowed.setSelected(printValue);

        // As with printing, EXTRACT is recognised only when EXTRACT_FOR_DISABILITY is also
        // present.
        int extractValue = 0;
        if (profile.permissions.contains(PDFSecurityConstants.SecPermission.EXTRACT_FOR_DISABILITY)) {
            extractValue = 1;

            if (profile.permissions.contains(PDFSecurityConstants.SecPermission.EXTRACT)) {
                extractValue = 2;
            }
        }

        extractionAllowed.setSelected(extractValue);

        encryptMetadata.setChecked(profile.encryptMetadata);

        switch (profile.cryptMethod) {
            case V2: {
                cryptMethod.setSelected(0);
                break;
            }
            case AESV2: {
                cryptMethod.setSelected(1);
                break;
            }
            case AESV3:
            // Any method other than V2 or AESV2 is shown as the third entry, AESV3.
            default: {
                cryptMethod.setSelected(2);
                break;
            }
        }

        // The loop stops one short of the last index, so an unmatched length leaves index 11,
        // "128". For example, an AESV3 profile with 256 bits selects 128; this is harmless because
        // the key length is only shown for V2.
        int keyLengthIndex = 0;
        for (; keyLengthIndex < keyLengths.length-1; keyLengthIndex++) {
            int keyLenth = Integer.parseInt(keyLengths[keyLengthIndex]);
            if (keyLenth == profile.keyLengthInBits) {
                break;
            }
        }

        keyLength.setSelected(keyLengthIndex);

        userPasswordEnabled.setOnChangeListener(settingsListener);
        userPassword.setOnChangeListener(passwordListener);
        reenterUserPassword.setOnChangeListener(passwordListener);
        ownerPasswordEnabled.setOnChangeListener(settingsListener);
        ownerPassword.setOnChangeListener(passwordListener);
        reenterOwnerPassword.setOnChangeListener(passwordListener);
        printingAllowed.setOnChangeListener(settingsListener);
        changesAllowed.setOnChangeListener(settingsListener);
        extractionAllowed.setOnChangeListener(settingsListener);
        encryptMetadata.setOnChangeListener(settingsListener);
        cryptMethod.setOnChangeListener(settingsListener);
        keyLength.setOnChangeListener(settingsListener);

        // When readOnly is set, every widget stays visible where updateEnabledState allows but
        // cannot be changed.
        userPasswordEnabled.setEnabled(!readOnly);
        userPassword.setEnabled(!readOnly);
        reenterUserPassword.setEnabled(!readOnly);
        ownerPasswordEnabled.setEnabled(!readOnly);
        ownerPassword.setEnabled(!readOnly);
        reenterOwnerPassword.setEnabled(!readOnly);
        printingAllowed.setEnabled(!readOnly);
        changesAllowed.setEnabled(!readOnly);
        extractionAllowed.setEnabled(!readOnly);
        encryptMetadata.setEnabled(!readOnly);
        cryptMethod.setEnabled(!readOnly);
        keyLength.setEnabled(!readOnly);

        // The hook comes first, then visibility is recomputed and, if editable, the passwords are
        // revalidated.
        onSettingsChanged();
        updateEnabledState();
    }

    /**
     * Copies widget state into the profile. With neither password enabled, only securityType is
     * set to NONE and all other profile fields keep their previous values.
     */
    private void applyToProfile() {
        if (userPasswordEnabled.isChecked() || ownerPasswordEnabled.isChecked()) {
            profile.securityType = PDFSecurityConstants.SecType.STANDARD;
            profile.userPasswordExists = userPasswordEnabled.isChecked();
            profile.setUserPassword(userPassword.getText());
            profile.setReenterUserPassword(reenterUserPassword.getText());

            profile.ownerPasswordExists = ownerPasswordEnabled.isChecked();
            profile.setOwnerPassword(ownerPassword.getText());
            profile.setReenterOwnerPassword(reenterOwnerPassword.getText());

            // The profile's own set is cleared in place, so the saved permissions come only from
            // the three choices below.
            EnumSet<PDFSecurityConstants.SecPermission> requestedPermissions = profile.permissions;
            requestedPermissions.clear();

            // The fall-through is deliberate. Case 2 adds PRINT_HQ and then runs case 1 to add
            // PRINT_LQ, matching the pairing that onConfirm expects. Index 0 adds nothing.
            switch (printingAllowed.selected) {
                case 2: {
                    requestedPermissions.add(PDFSecurityConstants.SecPermission.PRINT_HQ);
                }
                case 1: {
                    requestedPermissions.add(PDFSecurityConstants.SecPermission.PRINT_LQ);
                }
            }

            // The same deliberate fall-through: index 2 adds both extraction permissions.
            switch (extractionAllowed.selected) {
                case 2: {
                    requestedPermissions.add(PDFSecurityConstants.SecPermission.EXTRACT);
                }
                case 1: {
                    requestedPermissions.add(PDFSecurityConstants.SecPermission.EXTRACT_FOR_DISABILITY);
                }
            }

            // No fall-through here; each level adds only its own permission, apart from level 4,
            // which also adds ANNOT_FORM_FILL_IN.
            switch (changesAllowed.selected) {
                case 1: {
                    requestedPermissions.add(PDFSecurityConstants.SecPermission.FORM_FILL_IN);
                    break;
                }
                case 2: {
                    requestedPermissions.add(PDFSecurityConstants.SecPermission.ANNOT_FORM_FILL_IN);
                    break;
                }
                case 3: {
                    requestedPermissions.add(PDFSecurityConstants.SecPermission.DOCUMENT_ASSEMBLY);
                    break;
                }
                case 4: {
                    requestedPermissions.add(PDFSecurityConstants.SecPermission.GENERAL_MODIFY);
                    requestedPermissions.add(PDFSecurityConstants.SecPermission.ANNOT_FORM_FILL_IN);
                    break;
                }
            }

            profile.encryptMetadata = encryptMetadata.isChecked();

            // Only V2 takes its length from the key length choice, for example index 5 gives 80
            // bits. AESV2 is fixed at 128 and AESV3 at 256, whatever is selected.
            switch (cryptMethod.selected) {
                case 0: {
                    profile.cryptMethod = PDFSecurityConstants.CryptMethod.V2;
                    profile.keyLengthInBits = Integer.parseInt(keyLengths[keyLength.selected]);
                    break;
                }
                case 1: {
                    profile.cryptMethod = PDFSecurityConstants.CryptMethod.AESV2;
                    profile.keyLengthInBits = 128;
                    break;
                }
                case 2: {
                    profile.cryptMethod = PDFSecurityConstants.CryptMethod.AESV3;
                    profile.keyLengthInBits = 256;
                    break;
                }
            }
        } else {
            profile.securityType = PDFSecurityConstants.SecType.NONE;
        }
    }

    /**
     * Callers must first check isReadOnly and that the passwords validate; otherwise an
     * IllegalStateException is thrown. With no edits it returns without scheduling anything.
     * Otherwise the activity receives a SaveRequest, which builds its own SecurityProfile from
     * this one.
     */
    public final void save() {
        if (readOnly || !validatePasswords(getActivity())) {
            throw new IllegalStateException();
        }

        if (!modified) {
            return;
        }

        applyToProfile();

        DocumentActivity activity = Utils.getDocumentActivity(getActivity());
        if (activity != null) {
            SaveRequest request = new SaveRequest(profile);
            activity.setDocumentSigner(request);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.pdf_title_security);
        return dialog;
    }

    /**
     * Password inputs appear only when their checkbox is on and the form is editable. Permission
     * choices appear only with an owner password. Encryption options appear with either password,
     * and key length only for crypt method 0 (V2). Validation runs last because validatePasswords
     * decides what to check from these visibility flags.
     */
    protected final void updateEnabledState() {
        userPassword.setVisible(userPasswordEnabled.isChecked() && !readOnly);
        reenterUserPassword.setVisible(userPasswordEnabled.isChecked() && !readOnly);

        ownerPassword.setVisible(ownerPasswordEnabled.isChecked() && !readOnly);
        reenterOwnerPassword.setVisible(ownerPasswordEnabled.isChecked() && !readOnly);

        changesAllowed.setVisible(ownerPasswordEnabled.isChecked());
        printingAllowed.setVisible(ownerPasswordEnabled.isChecked());
        extractionAllowed.setVisible(ownerPasswordEnabled.isChecked());

        encryptMetadata.setVisible(userPasswordEnabled.isChecked() || ownerPasswordEnabled.isChecked());

        cryptMethod.setVisible(encryptMetadata.isVisible());
        keyLength.setVisible(cryptMethod.isVisible() && cryptMethod.selected == 0);

        if (!readOnly) {
            onValidationChanged(validatePasswords(getActivity()));
        }
    }

    /**
     * Checks only the visible password pairs and puts error text on the offending field. A
     * mismatch is reported only when the re-entered text is not empty. An empty re-entry still
     * fails without a message; for example, user "abc" with an empty re-entry returns false but
     * leaves reenterUserPassword without an error.
     */
    final boolean validatePasswords(Context context) {
        Resources resources = context.getResources();
        boolean valid = true;

        if (userPassword.isVisible()) {
            String userPwd = userPassword.getText().toString();
            String reenterUserPwd = reenterUserPassword.getText().toString();

            if (userPwd.length() == 0) {
                userPassword.setError(resources.getString(R.string.pdf_msg_sec_user_password_empty));
                valid = false;
            } else {
                userPassword.setError(null);
            }

            if (reenterUserPwd.compareTo(userPwd) != 0 && reenterUserPwd.length() > 0) {
                reenterUserPassword.setError(resources.getString(R.string.pdf_msg_sec_user_password_not_equal));
                valid = false;
            } else {
                reenterUserPassword.setError(null);
            }
            if (reenterUserPwd.length() == 0) {
                valid = false;
            }
        }

        if (ownerPassword.isVisible()) {
            String ownerPwd = ownerPassword.getText().toString();
            String reenterOwnerPwd = reenterOwnerPassword.getText().toString();

            if (ownerPwd.length() == 0) {
                ownerPassword.setError(resources.getString(R.string.pdf_msg_sec_owner_password_empty));
                valid = false;
            } else {
                ownerPassword.setError(null);
            }

            if (reenterOwnerPwd.compareTo(ownerPwd) != 0 && reenterOwnerPwd.length() > 0) {
                reenterOwnerPassword.setError(resources.getString(R.string.pdf_msg_sec_owner_password_not_equal));
                valid = false;
            } else {
                reenterOwnerPassword.setError(null);
            }
            if (reenterOwnerPwd.length() == 0) {
                valid = false;
            }
        }

        // Runs only if everything else passed, and rejects identical user and owner passwords,
        // putting the error on the owner re-entry field.
        if (valid && userPassword.isVisible() && ownerPassword.isVisible()) {
            String userPwd = userPassword.getText().toString();
            String ownerPwd = ownerPassword.getText().toString();

            if (userPwd.length() > 0 && userPwd.equals(ownerPwd)) {
                reenterOwnerPassword.setError(resources.getString(R.string.pdf_msg_sec_owner_and_user_password_equal));
                valid = false;
            }
        }

        return valid;
    }

    public final boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Given to the activity by save; the activity later calls startSave with the document and
     * target file. A PDFError thrown while building the task is logged and reported through the
     * callback as a failure.
     */
    static final class SaveRequest implements DocumentActivity.DocumentSigner {
        SecurityProfile profile;

        SaveRequest(SecurityProfile profile) {
            this.profile = new SecurityProfile(profile);
        }

        @Override
        public void startSave(Context context, PDFDocument doc, File dst, DocumentActivity.SaveCallback callback) {
            try {
                BackgroundTasks.execute(new SaveDocumentTask(context, doc, profile, dst, callback));
            } catch (PDFError pdfError) {
                PDFTrace.e("Error creating SaveDocumentRequest", pdfError);
                callback.onSaveFinished(pdfError, false);
            }
        }
    }

    /**
     * Shows a progress dialog as soon as it is built; cancelling that dialog cancels the task. The
     * profile, target path and callback are fixed at construction.
     */
    static final class SaveDocumentTask extends BackgroundTasks.DocumentTask {
        SecurityProfile                  profile;
        String                           filePath;
        DocumentActivity.SaveCallback    callback;
        ProgressDialogHelper             progressDialog;
        ProgressTracker                  progress;
        int                              saveOptions;

        /**
         * A PDFError thrown by this constructor propagates to SaveRequest.startSave, which reports
         * it.
         */
        SaveDocumentTask(Context context, PDFDocument doc, SecurityProfile profile, File dst, DocumentActivity.SaveCallback callback) throws PDFError {
            super(doc);

            this.profile = new SecurityProfile(profile);
            this.filePath = dst.getAbsolutePath();
            this.callback = callback;

            progressDialog = ProgressDialogHelper.create(context, R.string.pdf_title_securing_document,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel();
                        }
                    });
            progressDialog.show();

            progress = new ProgressTracker(progressDialog.getDialog());
        }

        @Override
        public void doInBackground() throws PDFError, IOException {
            boolean canUndo = false;

            try {
                // The state is pushed before anything changes so that a failure while creating the
                // handler or saving can restore the document.
                document.pushState();
                canUndo = true;

                // apply the new security profile
                PDFSecurityHandler newHandler = PDFSecurityHandler.Create(document, profile);
                document.setOutputSecurityHandler(newHandler);
                document.save(filePath, saveOptions, progress);

                // the pushed state is only rolled back when applying or saving fails
                canUndo = false;

                // Loads the file just written, so the open document reflects the new security
                // settings. A failure here does not pop the state, because the file has already
                // been saved.
                document.reopen(filePath);
            } catch (Throwable error) {
                // A failure while popping is only logged, so the error rethrown is always the
                // original one.
                try {
                    if (canUndo) {
                        document.popState(true);
                    }
                } catch (Throwable t) {
                    PDFTrace.e("Error popping document state", t);
                }
                throw error;
            }
        }

        /**
         * Dismisses the progress dialog, then reports success to the callback only when no error
         * occurred.
         */
        @Override
        public void onRequestFinished(Throwable error) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (error != null) {
                PDFTrace.e("Error while saving the document", error);
            }

            callback.onSaveFinished(error, (error == null));
        }
    }

    /**
     * Empty hook called with each validation result from passwordListener and updateEnabledState.
     */
    public void onValidationChanged(boolean valid) {
    }

    /**
     * Empty hook called near the end of every onConfirm, after the widgets have been filled.
     */
    public void onSettingsChanged() {
    }

    /**
     * Takes the new document, discards the modified flag and reloads the form. The profile is
     * exported again only if its id is still negative, for example after an earlier export failed.
     */
    @Override
    public final void onDocumentChanged(PDFDocument pdf) {
        this.document = pdf;
        this.modified = false;
        onConfirm();
    }

    /**
     * The remaining listener callbacks do not affect this form and are ignored.
     */
    @Override
    public final void onDocumentClosed() {
    }

    @Override
    public final void onPageChanged(int newPageIndex) {
    }

    @Override
    public final void onContentModeChanged(DocumentActivity.ContentMode newMode, boolean nightMode) {
    }

    /**
     * Sets the entered owner password on the document and in the profile, then reruns onConfirm.
     * readOnly and the button's visibility then follow whatever SECURITY_CHANGE permission the
     * document now reports.
     */
    protected final void applyPassword(CharSequence pwd) {
        document.setPassword(pwd.toString());
        profile.setOwnerPassword(pwd);
        profile.setReenterOwnerPassword(pwd);
        onConfirm();
    }
}
