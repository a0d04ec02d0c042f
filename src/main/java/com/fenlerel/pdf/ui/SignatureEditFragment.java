/*
 * Builds and runs an editor dialog for a signature profile whose signature type comes from the
 * fragment arguments. onCreate creates one preference widget per profile field and adds only those
 * that fit the type to a group. It fills the choice lists from enum sets, and the static helpers
 * map list positions to enum values by walking a set in iteration order. collectState reads the
 * widgets into a SignatureProfile and restoreState writes one back. Profiles load from the
 * database, and keys from the key chain, on background tasks whose completion callbacks update the
 * widgets and re-run validate.
 */
package com.fenlerel.pdf.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.fenlerel.pdf.PDFError;
import com.fenlerel.pdf.PDFLibConstants;
import com.fenlerel.pdf.R;
import com.fenlerel.pdf.persistence.PDFPersistenceExceptions;
import com.fenlerel.pdf.persistence.PDFPersistenceMgr;
import com.fenlerel.pdf.persistence.SignatureProfile;
import com.fenlerel.pdf.signatures.PDFPrivateKeyImpl;
import com.fenlerel.pdf.signatures.PDFSignature;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.DigestAlgorithm;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.EncryptAlgorithm;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.FieldLockAction;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.Filter;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.MDPPermissions;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.SigType;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.SubFilter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedList;

/**
 * Keeps its widgets as fields so collectState, restoreState, updateFieldStates and the task
 * callbacks can all reach them; they are created in onCreate and set to null in onDestroy.
 */
public class SignatureEditFragment extends PreferenceDialogFragment {
    /**
     * Holds only the most recent profile load; its callback compares itself to this field, so a
     * result from an earlier load, or one arriving after onDestroy cleared the field, is dropped.
     */
    private ProfileLoadTask loadTask;
    /**
     * Fixed in onCreate from the arguments; it decides which widgets appear and which subfilters
     * are listed, and restoreState rejects a profile of any other type.
     */
    protected SigType sigType;

    /**
     * Every MDP permission except UNKNOWN; its iteration order maps positions of
     * mdpPermissionsField to values in both collectState and restoreState.
     */
    EnumSet<MDPPermissions> mdpPermissions;

    //<editor-fold desc="Preference fields">
    protected PDFPrivateKeyImpl privateKey = null;
    protected SingleChoicePreference digestAlgorithm;
    protected SingleChoicePreference fieldLockAction;
    protected SingleChoicePreference mdpPermissionsField;
    protected EditTextPreference nameText;
    protected EditTextPreference reason;
    protected EditTextPreference legal;
    protected EditTextPreference signerName;
    protected EditTextPreference location;
    protected EditTextPreference contact;
    protected EditTextPreference tssUrl;
    protected ButtonPreference certificate;
    protected CheckBoxPreference lockDocument;
    protected CheckBoxPreference addRevisionInfo;
    protected SingleChoicePreference nameField;
    protected SingleChoicePreference subFilter;
    protected MultiChoicePreference numLockFields;
    protected TwoStatePreference detailsToggle;
    //</editor-fold>

    static <T extends Enum<T> & PDFLibConstants.PDFLibConst>
    CharSequence[] toDisplayStrings(Context context, EnumSet<T> enumSet) {
        // Labels come out in the set's iteration order, so label i is the element valueAt returns
        // for i and indexOf returns i for; an empty set gives an empty array.
        LinkedList<CharSequence> strings = new LinkedList<>();
        int count = 0;
        for (T e : enumSet) {
            strings.add(e.getDisplayString(context));
            ++count;
        }
        return strings.toArray(new String[count]);
    }

    /**
     * Returns the position of item in the set's iteration order, or -1 if the set does not hold
     * it. This matches the order used by toDisplayStrings, so the result can be passed straight to
     * setSelected. A null item gives -1.
     */
    static <T extends Enum<T> & PDFLibConstants.PDFLibConst>
    int indexOf(EnumSet<T> enumSet, T item) {
        int index = 0;
        for (T e : enumSet) {
            if (e.equals(item))
                return index;
            ++index;
        }
        return -1;
    }

    /**
     * Inverse of indexOf: counts down while walking the set. For {A, B, C} and index 1, the test
     * sees 1 at A and 0 at B, so it returns B. A negative index, as for an unselected choice, or
     * one past the end gives null.
     */
    static <T extends Enum<T> & PDFLibConstants.PDFLibConst>
    T valueAt(EnumSet<T> enumSet, int index) {
        if (index < 0)
            return null;

        for (T e : enumSet)
            if (index-- == 0)
                return e;

        return null;
    }

    /**
     * Every widget is built even when it is not added to the group, so later methods can use each
     * field without null checks. A stored profile is loaded only on first creation; after
     * recreation onViewStateRestored refills the widgets from the saved bundle instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The type is kept in the arguments as its persistent int and decoded here.
        sigType = SigType.fromPersistent(getArguments().getInt("SIG_PROFILE_SIG_TYPE"));
        mdpPermissions = EnumSet.allOf(MDPPermissions.class);
        mdpPermissions.remove(MDPPermissions.UNKNOWN);

        // Only the time-stamp URL field registers this listener, so editing it re-runs validate
        // and refreshes its error message.
        PreferenceChangeListener prefChanged = new PreferenceChangeListener() {
            @Override
            public void onChanged(Preference pref) {
                noOp();
                validate();
            }
        };
        Resources res = getActivity().getResources();

        super.onCreate(savedInstanceState);
        PreferenceGroup preferences = new PreferenceGroup();

        nameText = new EditTextPreference();
        nameText.setTitle(res.getText(R.string.pdf_text_sig_profile_name));

        nameField = new SingleChoicePreference();
        nameField.setTitle(res.getText(R.string.pdf_text_sig_profile_name));

        subFilter = new SingleChoicePreference();
        subFilter.setTitle(res.getText(R.string.pdf_text_sig_profile_subfilter));

        certificate = new ButtonPreference();
        certificate.setTitle(res.getText(R.string.pdf_text_sig_profile_certificate));
        certificate.setSummary(res.getText(R.string.pdf_msg_select_certificate));
        certificate.setOnClickListener(new PreferenceClickListener() {
            @Override
            public void onClick() {
                chooseCertificate();
            }
        });

        detailsToggle = new TogglePreference();
        detailsToggle.setTextOff(res.getText(R.string.pdf_btn_details_show));
        detailsToggle.setTextOn(res.getText(R.string.pdf_btn_details_hide));
        // Starting checked means updateFieldStates first runs with details shown.
        detailsToggle.setChecked(true);

        digestAlgorithm = new SingleChoicePreference();
        digestAlgorithm.setTitle(res.getText(R.string.pdf_text_sig_profile_digest_alg));

        reason = new EditTextPreference();
        reason.setTitle(res.getText(R.string.pdf_text_sig_profile_reason));

        legal = new EditTextPreference();
        legal.setTitle(res.getText(R.string.pdf_text_sig_profile_legal));

        signerName = new EditTextPreference();
        signerName.setTitle(res.getText(R.string.pdf_text_sig_profile_signer_name));

        location = new EditTextPreference();
        location.setTitle(res.getText(R.string.pdf_text_sig_profile_location));

        contact = new EditTextPreference();
        contact.setTitle(res.getText(R.string.pdf_text_sig_profile_contact));

        tssUrl = new EditTextPreference();
        tssUrl.setTitle(res.getText(R.string.pdf_text_sig_profile_tss_url));
        tssUrl.setOnChangeListener(prefChanged);

        addRevisionInfo = new CheckBoxPreference();
        addRevisionInfo.setSummary(res.getText(R.string.pdf_text_sig_profile_add_rev_info));

        mdpPermissionsField = new SingleChoicePreference();
        mdpPermissionsField.setTitle(res.getText(R.string.pdf_text_sig_profile_mdp_permissions));
        // Entries follow the order of mdpPermissions, the same set that valueAt and indexOf later
        // walk for this field.
        mdpPermissionsField.setEntries(toDisplayStrings(getActivity(), mdpPermissions));

        lockDocument = new CheckBoxPreference();
        lockDocument.setSummary(res.getText(R.string.pdf_text_sig_profile_lock_document));

        fieldLockAction = new SingleChoicePreference();
        fieldLockAction.setTitle(res.getText(R.string.pdf_text_sig_profile_field_lock_action));
        fieldLockAction.setEntries(toDisplayStrings(getActivity(), EnumSet.allOf(FieldLockAction.class)));

        numLockFields = new MultiChoicePreference(res.getText(R.string.pdf_text_sig_profile_num_lock_fields));
        numLockFields.setSummary(res.getText(R.string.pdf_text_sig_profile_no_lock_fields));
        numLockFields.setTitle(res.getText(R.string.pdf_text_sig_profile_lock_fields));

        preferences.addPreference(nameText);

        // A time-stamp profile needs a server URL instead of a certificate, so the URL field takes
        // the certificate's slot near the top.
        if (sigType == SigType.TIME_STAMP)
            preferences.addPreference(tssUrl);
        else
            preferences.addPreference(certificate);

        preferences.addPreference(nameField);
        preferences.addPreference(detailsToggle);
        preferences.addPreference(subFilter);
        preferences.addPreference(digestAlgorithm);

        // Non-time-stamp types get the descriptive fields and the URL field lower down; legal
        // attestation and MDP permissions appear only for certification, and the lock-document box
        // for any other type.
        if (sigType != SigType.TIME_STAMP) {
            preferences.addPreference(reason);

            if (sigType == SigType.CERTIFICATION)
                preferences.addPreference(legal);

            preferences.addPreference(signerName);
            preferences.addPreference(location);
            preferences.addPreference(contact);
            preferences.addPreference(tssUrl);
            preferences.addPreference(addRevisionInfo);

            if (sigType == SigType.CERTIFICATION)
                preferences.addPreference(mdpPermissionsField);
            else
                preferences.addPreference(lockDocument);
        } else
            preferences.addPreference(addRevisionInfo);

        preferences.addPreference(fieldLockAction);
        preferences.addPreference(numLockFields);

        // The subfilter entries and getSubFilter both come from getSupportedSubFilters(sigType),
        // so a selected position maps to the value shown.
        EnumSet<SubFilter> filters = PDFSignature.getSupportedSubFilters(sigType);
        subFilter.setEntries(toDisplayStrings(getActivity(), filters));
        // privateKey is still null here, so the digest list covers what any key supports;
        // KeyLoadTask rebuilds it once a key is accepted.
        digestAlgorithm.setEntries(toDisplayStrings(getActivity(), getDigestAlgorithms()));

        updateFieldStates();
        setPreference(preferences);

        if (savedInstanceState == null) {
            // A missing or negative id means a new profile, so nothing is loaded and the widgets
            // keep their defaults.
            long editedProfile = getArguments().getLong("SIG_PROFILE_ID", -1);
            if (editedProfile >= 0)
                loadProfile(editedProfile);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing loadTask makes a pending ProfileLoadTask fail its identity check and discard
        // its result.
        loadTask = null;
        nameText = null;
        nameField = null;
        subFilter = null;
        certificate = null;
        detailsToggle = null;
        digestAlgorithm = null;
        reason = null;
        legal = null;
        signerName = null;
        location = null;
        contact = null;
        tssUrl = null;
        addRevisionInfo = null;
        mdpPermissionsField = null;
        lockDocument = null;
        fieldLockAction = null;
        numLockFields = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the edited values rather than the stored profile, so unsaved edits survive
        // recreation.
        collectState().saveTo(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Reads back the bundle written by onSaveInstanceState; restoreState also restarts loading
        // the key when a certificate name was saved.
        if (savedInstanceState != null)
            restoreState(new SignatureProfile(savedInstanceState));
    }

    /**
     * Copies each widget into a new profile, turning null text into an empty string and choice
     * positions into enum values through valueAt, so an unselected choice becomes null.
     */
    protected final SignatureProfile collectState() {
        SignatureProfile profile = new SignatureProfile();
        profile.addRevisionInfo = addRevisionInfo.isChecked();

        // The certificate name is read from the summary, which shows the key alias once a key is
        // accepted; without a key the field is left at the profile's default.
        if (privateKey != null) {
            CharSequence certName = certificate.getSummary();
            if (certName != null)
                profile.certificateName = certName.toString();
            else
                profile.certificateName = "";
        }

        CharSequence text = contact.getText();
        if (text != null)
            profile.contactInfo = text.toString();
        else
            profile.contactInfo = "";

        EnumSet<DigestAlgorithm> algorithmSet = getDigestAlgorithms();
        // Uses the same set the digest entries were last built from, so the position maps to the
        // algorithm shown; the set depends on the subfilter and key, so it is recomputed, not
        // cached.
        profile.digestAlgorithm = valueAt(algorithmSet, digestAlgorithm.selected);

        profile.fieldLockAction = valueAt(
                EnumSet.allOf(FieldLockAction.class), fieldLockAction.selected);

        profile.filter = Filter.ADOBE_PPKLITE;

        text = legal.getText();
        if (text != null)
            profile.legalAttestation = text.toString();
        else
            profile.legalAttestation = "";

        text = location.getText();
        if (text != null)
            profile.location = text.toString();
        else
            profile.location = "";

        profile.lockDocument = lockDocument.isChecked();

        // Collect the names of the checked lock fields
        ArrayList<String> checkedValues = new ArrayList<>();
        // The entries stay null until lock-field choices are set; checked is read at the same
        // indexes as entries.
        if (numLockFields.entries != null) {
            for (int i = 0; i < numLockFields.entries.length; i++) {
                if (numLockFields.checked[i])
                    checkedValues.add(numLockFields.entries[i].toString());
            }
        }
        profile.lockFields = new ArrayList<>(checkedValues);
        profile.mdpPermissions = valueAt(mdpPermissions, mdpPermissionsField.selected);
        profile.setName(nameText.getText());

        text = reason.getText();
        if (text != null)
            profile.reason = text.toString();
        else
            profile.reason = "";

        text = signerName.getText();
        if (text != null)
            profile.signerName = text.toString();
        else
            profile.signerName = "";

        profile.sigType = sigType;
        profile.subFilter = valueAt(PDFSignature.getSupportedSubFilters(sigType),
                subFilter.selected);

        // A non-empty URL turns time stamping on; an empty field gives false and stores an empty
        // URL.
        profile.createTimestamp = tssUrl.getText() != null && tssUrl.getText().length() > 0;

        text = tssUrl.getText();
        if (text != null)
            profile.timeStampServerUrl = text.toString();
        else
            profile.timeStampServerUrl = "";

        return profile;
    }

    /**
     * Reverse of collectState, turning enum values into positions with indexOf, so a value missing
     * from the current set selects -1. A profile of another type throws IllegalArgumentException
     * because the widget set and the subfilter list depend on the type.
     */
    final void restoreState(SignatureProfile profile) {
        if (sigType != profile.sigType)
            throw new IllegalArgumentException();

        addRevisionInfo.setChecked(profile.addRevisionInfo);

        // An empty name shows the select-certificate prompt; a non-empty one is shown at once and
        // also starts loading that key below.
        if (profile.certificateName.length() > 0)
            certificate.setSummary(profile.certificateName);
        else
            certificate.setSummary(getActivity().getResources().
                    getText(R.string.pdf_msg_select_certificate));

        contact.setText(profile.contactInfo);

        EnumSet<DigestAlgorithm> algorithmSet = getDigestAlgorithms();
        // The position is found in the current set; when the key later arrives, KeyLoadTask maps
        // the selection again into the new set.
        digestAlgorithm.setSelected(indexOf(algorithmSet, profile.digestAlgorithm));

        fieldLockAction.setSelected(indexOf(EnumSet.allOf(FieldLockAction.class),
                profile.fieldLockAction));
        legal.setText(profile.legalAttestation);
        location.setText(profile.location);
        lockDocument.setChecked(profile.lockDocument);
        numLockFields.setCheckedValues(profile.lockFields);
        mdpPermissionsField.setSelected(indexOf(mdpPermissions, profile.mdpPermissions));
        nameText.setText(profile.name);
        reason.setText(profile.reason);
        signerName.setText(profile.signerName);
        subFilter.setSelected(indexOf(PDFSignature.getSupportedSubFilters(sigType),
                profile.subFilter));
        tssUrl.setText(profile.timeStampServerUrl);

        // The certificate name is used as the key-chain alias; privateKey is not changed until the
        // task accepts the loaded key.
        if (profile.certificateName.length() > 0)
            BackgroundTasks.execute(new KeyLoadTask(getActivity(), profile.certificateName));

        validate();
    }

    protected final SigType getSigType() {
        return sigType;
    }

    /**
     * Optional fields show only with details on. The subfilter picker also needs to be enabled and
     * have more than one entry. The URL field needs the detached PKCS#7 or RFC 3161 subfilter, and
     * for time-stamp profiles it ignores the toggle.
     */
    protected void updateFieldStates() {
        boolean showDetails = detailsToggle.isChecked();

        subFilter.setVisible(subFilter.isEnabled() && subFilter.getEntryCount() > 1 &&
                showDetails);
        reason.setVisible(showDetails);
        legal.setVisible(showDetails);
        signerName.setVisible(showDetails);
        location.setVisible(showDetails);
        contact.setVisible(showDetails);
        mdpPermissionsField.setVisible(showDetails);
        lockDocument.setVisible(showDetails);
        tssUrl.setVisible((showDetails || sigType == SigType.TIME_STAMP) &&
                (getSubFilter() == SubFilter.ADBE_PKCS7_DETACHED ||
                        getSubFilter() == SubFilter.ETSI_RFC3161));
        digestAlgorithm.setVisible(showDetails);
        fieldLockAction.setVisible(showDetails);
        numLockFields.setVisible(showDetails);
        addRevisionInfo.setVisible(showDetails);
    }

    /**
     * Starts from the digests the selected subfilter supports and, for non-time-stamp types, keeps
     * those the loaded key supports, or those any key supports when none is loaded. retainAll
     * narrows the returned set in place.
     */
    final EnumSet<DigestAlgorithm> getDigestAlgorithms() {
        EnumSet<DigestAlgorithm> set = PDFSignature.getSupportedDigestAlgorithms(getSubFilter());
        if (sigType != SigType.TIME_STAMP) {
            if (privateKey != null)
                set.retainAll(privateKey.getSupportedDigestAlgorithms());
            else
                set.retainAll(PDFPrivateKeyImpl.getAllSupportedDigestAlgorithms());
        }

        return set;
    }

    final SubFilter getSubFilter() {
        // Walks the same type-based set as the entries; with no selection it gives null.
        return valueAt(PDFSignature.getSupportedSubFilters(sigType), subFilter.selected);
    }

    /**
     * On API 14 and later, opens the system key-chain picker limited to the key types of the
     * subfilter's encryption algorithms, and the alias arrives in KeyChainCallback. On older
     * versions, or if the call throws, a toast reports the Android version error.
     */
    @TargetApi(14)
    protected final void chooseCertificate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            EnumSet<EncryptAlgorithm> algorithmSet =
                    PDFSignature.getSupportedEncryptAlgorithms(getSubFilter());

            try {
                KeyChain.choosePrivateKeyAlias(getActivity(), new KeyChainCallback(),
                        EncryptAlgorithm.getKeyTypesStr(algorithmSet),
                        null, null, -1, null);
                return;
            } catch (Throwable err) {
                ThrowableExtension.printStackTrace(err);
            }
        }

        Toast.makeText(getActivity(), R.string.pdf_sig_err_android_version, Toast.LENGTH_SHORT).
                show();
    }

    public final void loadProfile(long profileID) {
        // Storing the new task makes any earlier load still running discard its result.
        loadTask = new ProfileLoadTask(profileID);
        BackgroundTasks.execute(loadTask);
    }

    /**
     * Non-time-stamp types pass with a loaded key, time-stamp ones with a non-empty URL. Only the
     * URL check sets an error on its field, and a pass clears it; a missing key returns false and
     * leaves the field's error as it was.
     */
    public boolean validate() {
        if (this.sigType != SigType.TIME_STAMP && privateKey == null)
            return false;

        if (this.sigType == SigType.TIME_STAMP && tssUrl.getText().length() == 0) {
            // Set only when no error is shown, so repeated checks while typing don't replace it.
            if (tssUrl.getError() == null)
                tssUrl.setError(getActivity().getResources().getString(
                        R.string.pdf_msg_sig_profile_tss_url_empty));

            return false;
        }

        tssUrl.setError(null);
        return true;
    }

    public static void noOp() {
    }

    /**
     * Reads one profile by id off the main thread and passes it to restoreState on completion,
     * holding the application context for the query.
     */
    private final class ProfileLoadTask extends BackgroundTasks.BackgroundTask {
        SignatureProfile profile;
        final long profileId;
        Context context;

        ProfileLoadTask(long profileId) {
            this.profileId = profileId;
            context = getActivity().getApplicationContext();
        }

        @Override
        public void doInBackground() throws PDFPersistenceExceptions.GeneralDBException {
            this.profile = new PDFPersistenceMgr(context).getSignatureProfile(profileId);
        }

        @Override
        public void onRequestFinished(Throwable error) {
            // Another load or onDestroy has replaced loadTask, so this result is stale.
            if (loadTask != this)
                return;

            loadTask = null;
            // The fragment may have left its activity while the query ran; nothing is shown then.
            if (getActivity() == null) return;
            if (error != null) {
                Utils.showError(getActivity(), error);
            } else
                restoreState(profile);
        }
    }

    /**
     * Loads the key for an alias off the main thread and accepts it only if its encryption
     * algorithm suits the selected subfilter. When accepted, it becomes the fragment's key, the
     * digest list is rebuilt for it and validation re-runs. Otherwise the certificate line goes
     * back to its prompt and any earlier key stays.
     */
    protected final class KeyLoadTask extends BackgroundTasks.BackgroundTask {
        PDFPrivateKeyImpl privateKey;
        String alias;
        Context context;

        KeyLoadTask(Context context, String alias) {
            this.alias = alias;
            this.context = context;
        }

        @Override
        public void doInBackground() throws PDFError {
            privateKey = new PDFPrivateKeyImpl(context, alias);
        }

        @Override
        public void onRequestFinished(Throwable error) {
            if (getActivity() == null) return;

            if (error != null) {
                Utils.showError(getActivity(), error);
                return;
            }

            String text = getActivity().getResources().getString(R.string.pdf_msg_select_certificate);
            if (PDFSignature.getSupportedEncryptAlgorithms(getSubFilter()).
                    contains(privateKey.getEncryptAlgorithm())) {
                text = privateKey.getAlias();

                // The current choice is read before the key is swapped, since its position is only
                // valid in the old set. For example, with an old set {A, B} and position 1 this
                // gives B; if the new set is {B}, indexOf selects 0, and if B is gone it selects
                // -1.
                DigestAlgorithm selValue = valueAt(getDigestAlgorithms(), digestAlgorithm.selected);
                SignatureEditFragment.this.privateKey = privateKey;

                EnumSet<DigestAlgorithm> algorithmSet = getDigestAlgorithms();

                digestAlgorithm.setEntries(toDisplayStrings(getActivity(), algorithmSet));
                digestAlgorithm.setSelected(indexOf(algorithmSet, selValue));

                noOp();
                validate();
            }

            certificate.setSummary(text);
        }
    }

    /**
     * A null alias means the picker closed with no choice and is ignored. The application context
     * is taken at construction, so the callback must be created while the fragment is attached.
     */
    @TargetApi(14)
    protected final class KeyChainCallback implements KeyChainAliasCallback {
        private Context context;

        public KeyChainCallback() {
            this.context = getActivity().getApplicationContext();
        }

        @Override
        public void alias(String alias) {
            if (alias == null)
                return;

            BackgroundTasks.execute(new KeyLoadTask(this.context, alias));
        }
    }
}
