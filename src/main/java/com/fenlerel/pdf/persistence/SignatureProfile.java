/*
 * Holds every setting used to sign a document and moves it between three forms: a database row
 * read through a Cursor, a Bundle written by saveTo and read back by the Bundle constructor, and a
 * copy of another profile. Enums are kept as the ints their toPersistent gives and are read back
 * with fromPersistent. In the database the booleans are integers, and the Cursor form reads
 * aliased column names (_id, sig_profile_*) rather than the table's own, so the query must rename
 * them.
 */
package com.fenlerel.pdf.persistence;

import android.database.Cursor;
import android.os.Bundle;

import com.fenlerel.pdf.signatures.PDFSignatureConstants.DigestAlgorithm;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.EncryptAlgorithm;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.FieldLockAction;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.Filter;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.MDPPermissions;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.SigType;
import com.fenlerel.pdf.signatures.PDFSignatureConstants.SubFilter;

import java.util.ArrayList;

/**
 * How a document is signed: the kind of signature, its algorithms, the signer's details, the
 * certificate (by its alias in the system's store) and the time-stamp server.
 */
public class SignatureProfile {

    /**
     * -1 means no row id yet, and the Bundle constructor falls back to -1 when the key is missing.
     */
    public long id = -1;
    public String name = "";
    public long lastModificationTime;
    /**
     * New profiles default to an approval signature under the Adobe PPKLite filter with detached
     * PKCS#7, SHA-256 and RSA.
     */
    public SigType sigType = SigType.APPROVAL;
    public Filter filter = Filter.ADOBE_PPKLITE;
    public SubFilter subFilter = SubFilter.ADBE_PKCS7_DETACHED;
    public DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
    public EncryptAlgorithm encryptAlgorithm = EncryptAlgorithm.RSA;
    public String reason = "";
    public String legalAttestation = "";
    public String signerName = "";
    public String location = "";
    public String contactInfo = "";
    /**
     * No MDP permissions and no field lock unless a profile sets them.
     */
    public MDPPermissions mdpPermissions = MDPPermissions.NONE;
    public FieldLockAction fieldLockAction = FieldLockAction.NONE;
    /**
     * The field names that the field lock action applies to. signature_profiles has no column for
     * them, so a profile read from a Cursor keeps this empty list, while a Bundle round trip keeps
     * them.
     */
    public ArrayList<String> lockFields = new ArrayList<String>();
    public boolean createTimestamp;
    public String timeStampServerUrl = "";
    public boolean addRevisionInfo;
    /**
     * Holds the KeyChain alias of the signing key, stored in the cert_alias column, not a display
     * name.
     */
    public String certificateName = "";
    public boolean lockDocument;

    public SignatureProfile() {
    }

    /**
     * Copies every field of another profile.
     */
    public SignatureProfile(SignatureProfile p) {
        id = p.id;
        name = p.name;
        lastModificationTime = p.lastModificationTime;
        sigType = p.sigType;
        filter = p.filter;
        subFilter = p.subFilter;
        digestAlgorithm = p.digestAlgorithm;
        encryptAlgorithm = p.encryptAlgorithm;
        reason = p.reason;
        legalAttestation = p.legalAttestation;
        signerName = p.signerName;
        location = p.location;
        contactInfo = p.contactInfo;
        mdpPermissions = p.mdpPermissions;
        fieldLockAction = p.fieldLockAction;
        // A new list, so adding lock fields to the copy leaves the source's list unchanged; every
        // other field is immutable or primitive.
        lockFields = new ArrayList<String>(p.lockFields);
        createTimestamp = p.createTimestamp;
        timeStampServerUrl = p.timeStampServerUrl;
        addRevisionInfo = p.addRevisionInfo;
        certificateName = p.certificateName;
        lockDocument = p.lockDocument;
    }

    /**
     * A row of PDFPersistenceMgr's signature profile queries.
     */
    public SignatureProfile(Cursor c) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so a
        // query missing any of these aliases fails here instead of leaving a default.
        id = c.getLong(c.getColumnIndexOrThrow("_id"));
        name = c.getString(c.getColumnIndexOrThrow("sig_profile_name"));
        lastModificationTime = c.getLong(c.getColumnIndexOrThrow("sig_profile_last_modification_time"));
        sigType = SigType.fromPersistent(c.getInt(c.getColumnIndexOrThrow("sig_profile_sig_type")));
        filter = Filter.fromPersistent(c.getInt(c.getColumnIndexOrThrow("sig_profile_filter")));
        subFilter = SubFilter.fromPersistent(c.getInt(c.getColumnIndexOrThrow("sig_profile_subfilter")));
        digestAlgorithm = DigestAlgorithm.fromPersistent(c.getInt(c.getColumnIndexOrThrow("sig_profile_digest_algorithm")));
        encryptAlgorithm = EncryptAlgorithm.fromPersistent(c.getInt(c.getColumnIndexOrThrow("sig_profile_encrypt_algorithm")));
        // Text columns are taken exactly as the cursor gives them, without the empty-string
        // fallback the Bundle constructor applies.
        reason = c.getString(c.getColumnIndexOrThrow("sig_profile_reason"));
        legalAttestation = c.getString(c.getColumnIndexOrThrow("sig_profile_legal_attestation"));
        signerName = c.getString(c.getColumnIndexOrThrow("sig_profile_signer_name"));
        location = c.getString(c.getColumnIndexOrThrow("sig_profile_location"));
        contactInfo = c.getString(c.getColumnIndexOrThrow("sig_profile_contact_info"));
        mdpPermissions = MDPPermissions.fromPersistent(c.getInt(c.getColumnIndexOrThrow("sig_profile_mdp_permissions")));
        fieldLockAction = FieldLockAction.fromPersistent(c.getInt(c.getColumnIndexOrThrow("sig_profile_field_lock_action")));
        // Flags are stored as integers and any non-zero value reads as true, so 1 or 2 give true
        // and 0 gives false.
        createTimestamp = c.getInt(c.getColumnIndexOrThrow("sig_profile_create_timestamp_fl")) != 0;
        timeStampServerUrl = c.getString(c.getColumnIndexOrThrow("sig_profile_tss_url"));
        addRevisionInfo = c.getInt(c.getColumnIndexOrThrow("sig_profile_add_rev_info_fl")) != 0;
        certificateName = c.getString(c.getColumnIndexOrThrow("sig_profile_cert_alias"));
        lockDocument = c.getInt(c.getColumnIndexOrThrow("sig_profile_lock_document")) != 0;
    }

    /**
     * Reads what saveTo writes. The id and strings fall back to the field defaults (-1 and the
     * empty string) when a key is missing, while the enum ints fall back to 0 before
     * fromPersistent and the booleans to false.
     */
    public SignatureProfile(Bundle b) {
        id = b.getLong("SIG_PROFILE_ID", -1);
        name = b.getString("SIG_PROFILE_NAME", "");
        lastModificationTime = b.getLong("SIG_PROFILE_LAST_MODIFICATION_TIME");
        sigType = SigType.fromPersistent(b.getInt("SIG_PROFILE_SIG_TYPE"));
        filter = Filter.fromPersistent(b.getInt("SIG_PROFILE_FILTER"));
        subFilter = SubFilter.fromPersistent(b.getInt("SIG_PROFILE_SUBFILTER"));
        digestAlgorithm = DigestAlgorithm.fromPersistent(b.getInt("SIG_PROFILE_DIGEST_ALGORITHM"));
        encryptAlgorithm = EncryptAlgorithm.fromPersistent(b.getInt("SIG_PROFILE_ENCRYPT_ALGORITHM"));
        reason = b.getString("SIG_PROFILE_REASON", "");
        legalAttestation = b.getString("SIG_PROFILE_LEGAL_ATTESTATION", "");
        signerName = b.getString("SIG_PROFILE_SIGNER_NAME", "");
        location = b.getString("SIG_PROFILE_LOCATION", "");
        contactInfo = b.getString("SIG_PROFILE_CONTACT_INFO", "");
        mdpPermissions = MDPPermissions.fromPersistent(b.getInt("SIG_PROFILE_MDP_PERMISSIONS"));
        fieldLockAction = FieldLockAction.fromPersistent(b.getInt("SIG_PROFILE_FIELD_LOCK_ACTION"));
        ArrayList<String> fields = b.getStringArrayList("SIG_PROFILE_LOCK_FIELDS");
        // getStringArrayList gives null for a missing key, so an empty list keeps lockFields
        // non-null.
        lockFields = fields != null ? fields : new ArrayList<String>();
        createTimestamp = b.getBoolean("SIG_PROFILE_CREATE_TIMESTAMP");
        timeStampServerUrl = b.getString("SIG_PROFILE_TSS_URL", "");
        addRevisionInfo = b.getBoolean("SIG_PROFILE_ADD_REV_INFO");
        certificateName = b.getString("SIG_PROFILE_CERT_ALIAS", "");
        lockDocument = b.getBoolean("SIG_PROFILE_LOCK_DOCUMENT");
    }

    /**
     * Writes every field under the keys the Bundle constructor reads, so a round trip restores the
     * whole profile, including the lock fields the database does not keep.
     */
    public final void saveTo(Bundle b) {
        b.putLong("SIG_PROFILE_ID", id);
        b.putString("SIG_PROFILE_NAME", name);
        b.putLong("SIG_PROFILE_LAST_MODIFICATION_TIME", lastModificationTime);
        b.putInt("SIG_PROFILE_SIG_TYPE", sigType.toPersistent());
        b.putInt("SIG_PROFILE_FILTER", filter.toPersistent());
        b.putInt("SIG_PROFILE_SUBFILTER", subFilter.toPersistent());
        b.putInt("SIG_PROFILE_DIGEST_ALGORITHM", digestAlgorithm.toPersistent());
        b.putInt("SIG_PROFILE_ENCRYPT_ALGORITHM", encryptAlgorithm.toPersistent());
        b.putString("SIG_PROFILE_REASON", reason);
        b.putString("SIG_PROFILE_LEGAL_ATTESTATION", legalAttestation);
        b.putString("SIG_PROFILE_SIGNER_NAME", signerName);
        b.putString("SIG_PROFILE_LOCATION", location);
        b.putString("SIG_PROFILE_CONTACT_INFO", contactInfo);
        b.putInt("SIG_PROFILE_MDP_PERMISSIONS", mdpPermissions.toPersistent());
        b.putInt("SIG_PROFILE_FIELD_LOCK_ACTION", fieldLockAction.toPersistent());
        b.putStringArrayList("SIG_PROFILE_LOCK_FIELDS", lockFields);
        b.putBoolean("SIG_PROFILE_CREATE_TIMESTAMP", createTimestamp);
        b.putString("SIG_PROFILE_TSS_URL", timeStampServerUrl);
        b.putBoolean("SIG_PROFILE_ADD_REV_INFO", addRevisionInfo);
        b.putString("SIG_PROFILE_CERT_ALIAS", certificateName);
        b.putBoolean("SIG_PROFILE_LOCK_DOCUMENT", lockDocument);
    }

    public final void setName(CharSequence name) {
        // A null name becomes the empty string, so name is never null, in line with the table's
        // NOT NULL name column.
        this.name = name == null ? "" : name.toString();
    }
}
