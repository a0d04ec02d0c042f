package com.fenlerel.pdf.persistence;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.CancellationSignal;

import com.fenlerel.pdf.PDFTrace;
import com.fenlerel.pdf.content.ContentConstants;
import com.fenlerel.pdf.signatures.PDFSignatureConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages PDF persistence functionality.
 * Encapsulates DB attach/release functionality, management of signature profiles, etc.
 */
public final class PDFPersistenceMgr {
    /** Describes signature profiles sort order */
    public enum SigProfileListSortBy {
        /** List is sorted by signature profile names */
        NAME ("sig_profile_name"),
        /** List is sorted by signature profile last modification time */
        TIME ("sig_profile_last_modification_time"),
        /** List is sorted by signature profile last access time */
        ACCESS_TIME ("sig_profile_last_access_time");

        /**
         * The alias of a result column in the signature-profile SELECT; it is appended to ORDER BY
         * verbatim. Renaming an alias in the queries requires changing this value to match.
         */
        private final String val;
        /**
         * SigProfileListSortBy constructor
         *
         * @param val string value mapped to the enum value
         */
        private SigProfileListSortBy(String val) {
            this.val = val;
        }
        /**
         * Obtains string value of the enum entry.
         *
         * @return string value of the enum entry
         */
        public final String getVal() {
            return val;
        }
    }

    /** Describes content profiles sort order */
    public enum ContentProfileListSortBy {
        /** List is sorted by content profile names */
        NAME ("content_profile_name"),
        /** List is sorted by content profile last modification time */
        TIME ("content_profile_last_modification_time"),
        /** List is sorted by content profile last access time */
        ACCESS_TIME ("content_profile_last_access_time");

        /**
         * The alias of a result column in the content-profile SELECT; it is appended to ORDER BY
         * verbatim and must match that alias.
         */
        private final String val;
        /**
         * ContentProfileListSortBy constructor
         *
         * @param val string value mapped to the enum value
         */
        private ContentProfileListSortBy(String val) {
            this.val = val;
        }
        /**
         * Obtains string value of the enum entry.
         *
         * @return string value of the enum entry
         */
        public final String getVal() {
            return val;
        }
    }

    /** Describes options for sort order. */
    public enum SortOrder {
        /**
         * Appended verbatim after the ORDER BY column.
         */
        ASC ("ASC"),
        DESC ("DESC");
        private final String val;

        SortOrder(String val) {
            this.val = val;
        }

        public final String getVal() {
            return val;
        }
    }

    /**
     * Shared by every instance and by the static methods below. dbHelper stays null until the
     * first constructor call, so the static delete and update methods throw NullPointerException
     * if no instance has been created yet.
     */
    private static Context context = null;
    public static DbHelper dbHelper;
    private static AtomicBoolean attached = new AtomicBoolean(false);

    /**
     * Each instance has its own signal. The create and release methods synchronize on the
     * instance, but the query that uses the signal does not.
     */
    private CancellationSignal cancellationSignal = null;
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * The PDFPersistenceMgr constructor.
     *
     * @param   ctx The current application context.
     */
    public PDFPersistenceMgr(Context ctx) {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("Created");
        }
        // The lock and flag are static, so only the first instance created in the process attaches
        // the database. Later constructors ignore their ctx, and all instances share one dbHelper.
        synchronized (attached) {
            if (!attached.get()) {
                attachDb(ctx);
            }
        }
    }

    /**
     * Used to create CancellationSignal for the query in those places where it is possible to cancel DB query
     * (For API level >= 16), so that the query can be cancelled through it.
     */
    @TargetApi(16)
    private synchronized void createCancellationSignal() {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("createCancellationSignal called");
        }

        // Below API 16 the field stays null, and rawQuery is given a null signal, so those queries
        // cannot be cancelled.
        cancellationSignal = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            cancellationSignal = new CancellationSignal();
        }
        // Cleared at the start of every query, so one query's cancellation does not carry over to
        // the next.
        cancelled.set(false);
    }

    /**
     * Releases cancellation signal of the query.
     */
    private synchronized void releaseCancellationSignal() {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("releaseCancellationSignal called");
        }

        cancellationSignal = null;
    }

    /**
     * Makes the DbHelper used by this instance be the current database.
     *
     * @param   ctx The current application context.
     */
    private static void attachDb(Context ctx) {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("attachDb called");
        }

        // Any previous helper is closed before it is replaced, so at most one DbHelper is open at
        // a time.
        releaseDb();

        context = ctx;
        dbHelper = new DbHelper(context, new DbConfig());
        dbHelper.getWritableDatabase(); // do it to ensure that DB was created/upgraded before we try to write to it
        PDFPersistenceExceptions.init(context);

        // The flag is set only after the database has been opened and the exceptions initialised.
        // If any step above throws, a later constructor retries the attach.
        attached.set(true);
    }

    /** Releases the DbHelper used by this instance. */
    private static void releaseDb() {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("releaseDb called");
        }

        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Returns persistence beans for signature profiles satisfying specified constraints.
     *
     * @param   profileNameFilter   Signature profile name filter.                  [in]
     *                              Only signature profiles containing specified name filter
     *                              are returned.
     * @param   profileType         Signature profile type.                         [in]
     *                              Only signature profiles of specified type are returned.
     * @param   sortBy              List sort column.                               [in]
     * @param   sortOrder           Sort order.                                     [in]
     * @return  Cursor              Cursor described result table.
     *                              To get persistence beans associated with the query cursor, use
     *                              SignatureProfile constructor:
     *                              <code>
     *                              SignatureProfile p = new SignatureProfile(cursor);
     *                              </code>
     * @throws  GeneralDBException  if an communication error occurs
     *                              with the underlying database
     */
    public final Cursor getSignatureProfileList(String profileNameFilter, PDFSignatureConstants.SigType profileType,
                                                SigProfileListSortBy sortBy, SortOrder sortOrder) throws PDFPersistenceExceptions.GeneralDBException {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("getSignatureProfileList called");
        }

        SQLiteTransaction transaction = new SQLiteTransaction(dbHelper.getWritableDatabase());
        try {
            createCancellationSignal();
            String val_sql = "SELECT id _id, name sig_profile_name, last_modification_time sig_profile_last_modification_time, sig_type sig_profile_sig_type, filter sig_profile_filter, subfilter sig_profile_subfilter, " +
                    "digest_algorithm sig_profile_digest_algorithm, encrypt_algorithm sig_profile_encrypt_algorithm, reason sig_profile_reason, " +
                    "legal_attestation sig_profile_legal_attestation, signer_name sig_profile_signer_name, location sig_profile_location, " +
                    "contact_info sig_profile_contact_info, mdp_permissions sig_profile_mdp_permissions, field_lock_action sig_profile_field_lock_action, " +
                    "create_timestamp_fl sig_profile_create_timestamp_fl, tss_url sig_profile_tss_url, add_rev_info_fl sig_profile_add_rev_info_fl, " +
                    "cert_alias sig_profile_cert_alias, lock_document sig_profile_lock_document, last_access_time sig_profile_last_access_time, " +
                    "accessed_flag sig_profile_accessed_flag " +
                    "FROM signature_profiles ";

            String sel_sql = "";
            String[] sel_args = new String[1];
            // The pattern is always built, but it is dropped together with the LIKE clause when
            // the filter is null or empty. So the statement has either one placeholder with one
            // argument or none. The characters % and _ in the filter are passed through unescaped,
            // so SQLite LIKE treats them as wildcards. For example, the filter "a_b" matches
            // "axb".
            sel_args[0] = "%" + profileNameFilter + "%";
            if (profileNameFilter != null && profileNameFilter.length() > 0) {
                sel_sql = "sig_profile_name LIKE ? ";
            } else {
                sel_args = null;
            }

            if (profileType != null && profileType != PDFSignatureConstants.SigType.UNKNOWN) {
                if (sel_sql.length() > 0) {
                    sel_sql += " AND ";
                }
                // The type value is written into the SQL text rather than bound, so sel_args never
                // holds more than the single LIKE pattern.
                sel_sql += "sig_profile_sig_type = " + String.valueOf(profileType.toPersistent());
            }
            if (sel_sql.length() > 0) {
                // The WHERE clause refers to result-column aliases such as sig_profile_name.
                // SQLite resolves those aliases against the SELECT list.
                val_sql += "WHERE " + sel_sql;
            }

            // sortBy and sortOrder must be non-null; a null throws a RuntimeException, which is
            // rethrown as GeneralDBException. Only the fixed enum strings reach the SQL text here,
            // and each sortBy value must equal an alias in the SELECT list.
            val_sql += (" ORDER BY " + sortBy.getVal() + " " + sortOrder.getVal());
            // In SQLite a negative LIMIT means no upper bound, so all matching rows are returned.
            val_sql += (" LIMIT -1");
            val_sql += ";";

            // The caller owns the returned cursor and must close it. The cancellation signal is
            // cleared in finally as soon as rawQuery returns.
            return transaction.rawQuery(val_sql, sel_args, cancellationSignal);
        } catch (SQLiteException e) {
            throw new PDFPersistenceExceptions.GeneralDBException("Exception reading signature profile list", e);
        } catch (RuntimeException e) {
            wrapRuntimeException(e);
        } finally {
            releaseCancellationSignal();
        }
        // This is reached only when wrapRuntimeException returned, which means the query was
        // cancelled. A null result therefore signals cancellation, not an empty list.
        return null;
    }

    /**
     * Returns persistence bean for signature profile with specified ID.
     * @param    sigProfId        Signature profile unique ID in the DB table.       [in]
     * @return   SignatureProfile Signature profile persistence bean.
     * @throws   GeneralDBException  if an communication error occurs
     *                               with the underlying database
     */
    public final SignatureProfile getSignatureProfile(long sigProfId) throws PDFPersistenceExceptions.GeneralDBException {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("getSignatureProfile called, sigProfId=" + sigProfId);
        }

        SQLiteTransaction transaction = new SQLiteTransaction(dbHelper.getWritableDatabase());
        Cursor c = null;
        try {
            createCancellationSignal();

            final String sql = "SELECT id _id, name sig_profile_name, last_modification_time sig_profile_last_modification_time, sig_type sig_profile_sig_type, filter sig_profile_filter, subfilter sig_profile_subfilter, " +
                    "digest_algorithm sig_profile_digest_algorithm, encrypt_algorithm sig_profile_encrypt_algorithm, reason sig_profile_reason, " +
                    "legal_attestation sig_profile_legal_attestation, signer_name sig_profile_signer_name, location sig_profile_location, " +
                    "contact_info sig_profile_contact_info, mdp_permissions sig_profile_mdp_permissions, field_lock_action sig_profile_field_lock_action, " +
                    "create_timestamp_fl sig_profile_create_timestamp_fl, tss_url sig_profile_tss_url, add_rev_info_fl sig_profile_add_rev_info_fl, " +
                    "cert_alias sig_profile_cert_alias, lock_document sig_profile_lock_document, last_access_time sig_profile_last_access_time, " +
                    "accessed_flag sig_profile_accessed_flag " +
                    "FROM signature_profiles WHERE id = ?;";
            c = transaction.rawQuery(sql, new String[]{String.valueOf(sigProfId)}, cancellationSignal);

            // c.moveToFirst() is false when no row has this id.
            if (c != null && c.moveToFirst()) {
                return new SignatureProfile(c);
            } else {
                throw new PDFPersistenceExceptions.GeneralDBException("Signature profile no found");
            }
        } catch (SQLiteException e) {
            throw new PDFPersistenceExceptions.GeneralDBException("Exception reading signature profile", e);
        } catch (RuntimeException e) {
            wrapRuntimeException(e);
        } finally {
            releaseCancellationSignal();
            // The finally block closes the cursor only after the return expression has run. So
            // SignatureProfile must have read everything it needs from the cursor inside its
            // constructor.
            if (c != null) {
                c.close();
            }
        }
        // Reached only after a cancelled query. A missing ID does not return null; it throws
        // "Signature profile no found" above.
        return null;
    }

    /**
     * Returns true if signature profile of the specified type and name
     * is in the database, otherwise returns false.
     * @param    sigType             Signature profile type.            [in]
     * @param    sigProfName         Signature profile name.            [in]
     * @return   boolean             Returns true if signature profile of the specified type and name
     *                               is in the database, otherwise returns false.
     * @throws   GeneralDBException  if an communication error occurs
     *                               with the underlying database
     */
    private boolean signatureProfileExists(PDFSignatureConstants.SigType sigType, String sigProfName) throws PDFPersistenceExceptions.GeneralDBException {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("signatureProfileExists called, sigType=" + sigType + ", sigProfName=" + sigProfName);
        }

        boolean profileFound = false;

        Cursor cursor = null;
        SQLiteTransaction transaction = new SQLiteTransaction(dbHelper.getWritableDatabase());

        try {
            createCancellationSignal();

            final String sql = "SELECT id _id, name sig_profile_name, last_modification_time sig_profile_last_modification_time, sig_type sig_profile_sig_type, filter sig_profile_filter, subfilter sig_profile_subfilter, " +
                    "digest_algorithm sig_profile_digest_algorithm, encrypt_algorithm sig_profile_encrypt_algorithm, reason sig_profile_reason, " +
                    "legal_attestation sig_profile_legal_attestation, signer_name sig_profile_signer_name, location sig_profile_location, " +
                    "contact_info sig_profile_contact_info, mdp_permissions sig_profile_mdp_permissions, field_lock_action sig_profile_field_lock_action, " +
                    "create_timestamp_fl sig_profile_create_timestamp_fl, tss_url sig_profile_tss_url, add_rev_info_fl sig_profile_add_rev_info_fl, " +
                    "cert_alias sig_profile_cert_alias, lock_document sig_profile_lock_document, last_access_time sig_profile_last_access_time, " +
                    "accessed_flag sig_profile_accessed_flag " +
                    "FROM signature_profiles WHERE sig_type=? AND sig_profile_name = ?;";
            cursor = transaction.rawQuery(sql, new String[]{String.valueOf(sigType.toPersistent()), sigProfName}, cancellationSignal);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    profileFound = true;
                }
            }
        } catch (SQLiteException e) {
            throw new PDFPersistenceExceptions.GeneralDBException("Exception reading signature profile by type and name", e);
        } catch (RuntimeException e) {
            wrapRuntimeException(e);
        } finally {
            releaseCancellationSignal();
            if (cursor != null) {
                cursor.close();
            }
        }
        // A cancelled lookup leaves profileFound false, so the caller sees "not found".
        return profileFound;
    }

    /**
     * Adds the specified signature profile to the database.
     * @param    sigProf                        Persistence bean for the signature profile.        [in]
     * @return   long                           Signature profile unique ID in the DB table.       [in]
     * @throws   DuplicateSignatureProfile      if the DB already contains profile
     *                                          with the same name (name taken from
     *                                          passed bean).
     * @throws  GeneralDBException              if an communication error occurs
     *                                          with the underlying database
     */
    public final long addSignatureProfile(SignatureProfile sigProf) throws PDFPersistenceExceptions.DuplicateSignatureProfile, PDFPersistenceExceptions.GeneralDBException {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("addSignatureProfile called");
        }

        final String sql = "INSERT INTO signature_profiles (name, sig_type, filter, subfilter, " +
                "digest_algorithm, encrypt_algorithm, " +
                "reason, legal_attestation, signer_name, location, contact_info, " +
                "mdp_permissions, field_lock_action, create_timestamp_fl, tss_url, " +
                "add_rev_info_fl, cert_alias, lock_document) VALUES " +
                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        SQLiteTransaction transaction = new SQLiteTransaction(dbHelper.getWritableDatabase());
        try {
            // The existence check runs after beginTransaction, so the lookup and the insert share
            // one transaction. A duplicate is the same type and the same exact name; the same name
            // under another type is allowed.
            transaction.beginTransaction();
            if (signatureProfileExists(sigProf.sigType, sigProf.name)) {
                // Throwing here skips setTransactionSuccessful, so the transaction ends without
                // being marked successful.
                throw new PDFPersistenceExceptions.DuplicateSignatureProfile("Add signature profile: profile with the same name already exists");
            }

            // The values must follow the column order of the INSERT, 18 in all. Boolean flags are
            // stored as 1 or 0.
            long id = transaction.executeInsert(
                    sql,
                    new String[]{
                            sigProf.name,
                            String.valueOf(sigProf.sigType.toPersistent()),
                            String.valueOf(sigProf.filter.toPersistent()),
                            String.valueOf(sigProf.subFilter.toPersistent()),
                            String.valueOf(sigProf.digestAlgorithm.toPersistent()),
                            String.valueOf(sigProf.encryptAlgorithm.toPersistent()),
                            sigProf.reason,
                            sigProf.legalAttestation,
                            sigProf.signerName,
                            sigProf.location,
                            sigProf.contactInfo,
                            String.valueOf(sigProf.mdpPermissions.toPersistent()),
                            String.valueOf(sigProf.fieldLockAction.toPersistent()),
                            String.valueOf(sigProf.createTimestamp ? 1 : 0),
                            sigProf.timeStampServerUrl,
                            String.valueOf(sigProf.addRevisionInfo ? 1 : 0),
                            sigProf.certificateName,
                            String.valueOf(sigProf.lockDocument ? 1 : 0)
                    }
            );

            transaction.setTransactionSuccessful();
            return id;
        } catch (SQLiteException e) {
            // Only SQLiteException is translated here. Other runtime exceptions, for example from
            // a null field in sigProf, propagate unwrapped.
            throw new PDFPersistenceExceptions.GeneralDBException("Exception adding signature profile", e);
        }  finally {
            transaction.endTransaction();
        }
    }

    /**
     * Sets properties of the signature profile with specified ID.
     * @param    sigProfId                      Signature profile unique ID in the DB table.       [in]
     * @param    sigProf                        New signature profile properties.                  [in]
     * @throws   DuplicateSignatureProfile      if the DB already contains profile
     *                                          with the same name (name taken from
     *                                          passed bean).
     * @throws   GeneralDBException             if an communication error occurs
     *                                          with the underlying database
     */
    public final void setSignatureProfile(long sigProfId, SignatureProfile sigProf) throws PDFPersistenceExceptions.DuplicateSignatureProfile, PDFPersistenceExceptions.GeneralDBException {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("setSignatureProfile called, sigProfId=" + sigProfId);
        }

        Cursor c = null;
        SQLiteTransaction transaction = new SQLiteTransaction(dbHelper.getWritableDatabase());
        try {
            transaction.beginTransaction();

            // The LIKE filter also returns names that merely contain sigProf.name, limited to the
            // same type. The loop below keeps only exact matches. With an empty name the filter is
            // dropped, and every profile of that type is scanned.
            c = getSignatureProfileList(sigProf.name, sigProf.sigType, SigProfileListSortBy.NAME, SortOrder.ASC);
            // nameInd holds the index of the _id column, not of the name column.
            int nameInd = c.getColumnIndex("_id");
            int profNameInd = c.getColumnIndex("sig_profile_name");
            boolean duplicate = false;
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                // The row being edited is skipped, so saving a profile under its own current name
                // is not a duplicate.
                if (sigProfId != c.getLong(nameInd)) {
                    if (sigProf.name.equals(c.getString(profNameInd))) {
                        duplicate = true;
                        break;
                    }
                }
            }
            if (duplicate) {
                throw new PDFPersistenceExceptions.DuplicateSignatureProfile("Set signature profile: profile with the same name already exists");
            }

            // last_modification_time is set to the current Unix time in seconds. last_access_time
            // and accessed_flag are left unchanged.
            final String sql = "UPDATE signature_profiles SET name=?, sig_type=?, filter=?, subfilter=?, " +
                    "digest_algorithm=?, encrypt_algorithm=?, " +
                    "reason=?, legal_attestation=?, signer_name=?, location=?, contact_info=?, " +
                    "mdp_permissions=?, field_lock_action=?, create_timestamp_fl=?, tss_url=?, " +
                    "add_rev_info_fl=?, cert_alias=?, lock_document=?, last_modification_time = strftime('%s', 'now') WHERE id = ?;";

            // 19 values: the 18 SET columns in order, then the id for the WHERE clause.
            transaction.execSQL(sql, new String[]{
                    sigProf.name,
                    String.valueOf(sigProf.sigType.toPersistent()),
                    String.valueOf(sigProf.filter.toPersistent()),
                    String.valueOf(sigProf.subFilter.toPersistent()),
                    String.valueOf(sigProf.digestAlgorithm.toPersistent()),
                    String.valueOf(sigProf.encryptAlgorithm.toPersistent()),
                    sigProf.reason,
                    sigProf.legalAttestation,
                    sigProf.signerName,
                    sigProf.location,
                    sigProf.contactInfo,
                    String.valueOf(sigProf.mdpPermissions.toPersistent()),
                    String.valueOf(sigProf.fieldLockAction.toPersistent()),
                    String.valueOf(sigProf.createTimestamp ? 1 : 0),
                    sigProf.timeStampServerUrl,
                    String.valueOf(sigProf.addRevisionInfo ? 1 : 0),
                    sigProf.certificateName,
                    String.valueOf(sigProf.lockDocument ? 1 : 0),
                    String.valueOf(sigProfId)
            });

            transaction.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw new PDFPersistenceExceptions.GeneralDBException("Exception setting signature profile properties", e);
        } finally {
            transaction.endTransaction();
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Deletes signature profile with the specified ID.
     * @param    sigProfId      Signature profile unique ID in the DB table.       [in]
     * @throws   GeneralDBException  if an communication error occurs
     *                               with the underlying database
     */
    public static void deleteSignatureProfile(long sigProfId) throws PDFPersistenceExceptions.GeneralDBException {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("deleteSignatureProfile called, sigProfileId=" + sigProfId);
        }

        // An unknown id deletes nothing and raises no error.
        final String sql = "DELETE FROM signature_profiles WHERE id = ?;";
        SQLiteTransaction transaction = new SQLiteTransaction(dbHelper.getWritableDatabase());

        try {
            transaction.beginTransaction();

            transaction.execSQL(sql, new String[]{String.valueOf(sigProfId)});

            transaction.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw new PDFPersistenceExceptions.GeneralDBException("Exception deleting signature profile", e);
        } finally {
            transaction.endTransaction();
        }
    }

    /**
     * Returns persistence beans for content profiles satisfying specified constraints.
     *
     * @param   contentProfileNameFilter Content profile name filter.                  [in]
     *                                   Only content profiles containing specified name filter
     *                                   are returned.
     * @param   contentProfileType       Content profile type.                         [in]
     *                                   Only content profiles of specified type are returned.
     * @param   sortBy                   List sort column.                             [in]
     * @param   sortOrder                Sort order.                                   [in]
     * @return  Cursor                   Cursor described result table.
     *                                   To get persistence beans associated with the query cursor, use
     *                                   ContentProfile constructor:
     *                                   <code>
     *                                   ContentProfile p = new ContentProfile(cursor);
     *                                   </code>
     * @throws  GeneralDBException       if an communication error occurs
     *                                   with the underlying database
     */
    public final Cursor getContentProfileList(String contentProfileNameFilter, ContentConstants.ContentProfileType contentProfileType,
                                              ContentProfileListSortBy sortBy, SortOrder sortOrder) throws PDFPersistenceExceptions.GeneralDBException {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("getContentProfileList called");
        }

        SQLiteTransaction transaction = new SQLiteTransaction(dbHelper.getWritableDatabase());
        try {
            createCancellationSignal();
            String sql = "SELECT id _id, name content_profile_name, last_modification_time content_profile_last_modification_time, type content_profile_type, crop_box_ll_x content_profile_crop_box_ll_x, " +
                    "crop_box_ll_y content_profile_crop_box_ll_y, crop_box_ur_x content_profile_crop_box_ur_x, crop_box_ur_y content_profile_crop_box_ur_y, " +
                    "user_unit content_profile_user_unit, rotation content_profile_rotation, stream_type content_profile_stream_type, " +
                    "stream content_profile_stream, last_access_time content_profile_last_access_time, accessed_flag content_profile_accessed_flag " +
                    "FROM content_profiles ";

            String sel_sql = "";
            String[] sel_args = new String[1];
            sel_args[0] = "%" + contentProfileNameFilter + "%";
            if (contentProfileNameFilter != null && contentProfileNameFilter.length() > 0) {
                sel_sql = "content_profile_name LIKE ? ";
            } else {
                sel_args = null;
            }

            if (contentProfileType != null && contentProfileType != ContentConstants.ContentProfileType.UNKNOWN) {
                if (sel_sql.length() > 0) {
                    sel_sql += " AND ";
                }
                // Written into the SQL text rather than bound, so sel_args holds at most the LIKE
                // pattern.
                sel_sql += "content_profile_type = " + String.valueOf(contentProfileType.toPersistent());
            }
            if (sel_sql.length() > 0) {
                sql += "WHERE " + sel_sql;
            }

            sql += (" ORDER BY " + sortBy.getVal() + " " + sortOrder.getVal());
            // A negative LIMIT removes the row limit in SQLite.
            sql += (" LIMIT -1");
            sql += ";";

            // The caller owns and must close the returned cursor; null is returned only after
            // cancellation.
            return transaction.rawQuery(sql, sel_args, cancellationSignal);
        } catch (SQLiteException e) {
            throw new PDFPersistenceExceptions.GeneralDBException("Exception reading content profile list", e);
        } catch (RuntimeException e) {
            wrapRuntimeException(e);
        } finally {
            releaseCancellationSignal();
        }
        return null;
    }

    /**
     * Returns persistence bean for content profile with specified ID.
     * @param    contentProfileId Content profile unique ID in the DB table.               [in]
     * @return   ContentProfile   Content profile persistence bean.
     * @throws   GeneralDBException  if an communication error occurs
     *                               with the underlying database
     */
    public final ContentProfile getContentProfile(long contentProfileId) throws PDFPersistenceExceptions.GeneralDBException {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("getContentProfile called, contentProfId=" + contentProfileId);
        }

        SQLiteTransaction transaction = new SQLiteTransaction(dbHelper.getWritableDatabase());
        Cursor c = null;

        try {
            createCancellationSignal();

            final String sql = "SELECT id _id, name content_profile_name, last_modification_time content_profile_last_modification_time, type content_profile_type, crop_box_ll_x content_profile_crop_box_ll_x, " +
                    "crop_box_ll_y content_profile_crop_box_ll_y, crop_box_ur_x content_profile_crop_box_ur_x, crop_box_ur_y content_profile_crop_box_ur_y, " +
                    "user_unit content_profile_user_unit, rotation content_profile_rotation, stream_type content_profile_stream_type, " +
                    "stream content_profile_stream, last_access_time content_profile_last_access_time, accessed_flag content_profile_accessed_flag " +
                    "FROM content_profiles WHERE id = ?;";
            c = transaction.rawQuery(sql, new String[]{String.valueOf(contentProfileId)}, cancellationSignal);
            // A missing id is reported by throwing; null is returned only after a cancelled query.
            if (c != null && c.moveToFirst()) {
                return new ContentProfile(c);
            } else {
                throw new PDFPersistenceExceptions.GeneralDBException("Content profile no found");
            }
        } catch (SQLiteException e) {
            throw new PDFPersistenceExceptions.GeneralDBException("Exception reading content profile", e);
        } catch (RuntimeException e) {
            wrapRuntimeException(e);
        } finally {
            releaseCancellationSignal();
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Returns true if content profile of the specified type and name
     * is in the database, otherwise returns false.
     * @param   contentProfileType       ContentProfile type.            [in]
     * @param   name                     ContentProfile name.            [in]
     * @return  boolean                  Returns true if content profile of the specified type and name
     *                                   is in the database, otherwise returns false.
     * @throws  GeneralDBException       if an communication error occurs
     *                                   with the underlying database
     */
    private boolean contentProfileExists(ContentConstants.ContentProfileType contentProfileType, String name) throws PDFPersistenceExceptions.GeneralDBException {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("contentProfileExists called, type=" + contentProfileType + ", contentProfName=" + name);
        }

        boolean res = false;

        Cursor cursor = null;
        SQLiteTransaction transaction = new SQLiteTransaction(dbHelper.getWritableDatabase());
        try {
            createCancellationSignal();

            final String sql = "SELECT id _id, name content_profile_name, last_modification_time content_profile_last_modification_time, type content_profile_type, crop_box_ll_x content_profile_crop_box_ll_x, " +
                    "crop_box_ll_y content_profile_crop_box_ll_y, crop_box_ur_x content_profile_crop_box_ur_x, crop_box_ur_y content_profile_crop_box_ur_y, " +
                    "user_unit content_profile_user_unit, rotation content_profile_rotation, stream_type content_profile_stream_type, " +
                    "stream content_profile_stream, last_access_time content_profile_last_access_time, accessed_flag content_profile_accessed_flag " +
                    "FROM content_profiles WHERE content_profile_type = ? AND content_profile_name = ?;";
            // contentProfileType must be non-null; a null here throws a RuntimeException, which is
            // rethrown as GeneralDBException.
            cursor = transaction.rawQuery(sql, new String[]{String.valueOf(contentProfileType.toPersistent()), name}, cancellationSignal);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    res = true;
                }
            }
        } catch (SQLiteException e) {
            throw new PDFPersistenceExceptions.GeneralDBException("Exception reading content profile by type and name", e);
        } catch (RuntimeException e) {
            wrapRuntimeException(e);
        } finally {
            releaseCancellationSignal();
            if (cursor != null) {
                cursor.close();
            }
        }
        // A cancelled lookup leaves res false.
        return res;
    }

    /**
     * Adds the specified content profile to the database.
     * @param    contentProfile                 Persistence bean for the content profile.         [in]
     * @param    ignoreRecordTimes              ignore or not record times                        [in]
     * @return   long                           Content profile unique ID in the DB table.
     * @throws   DuplicateSignatureProfile      if the DB already contains profile
     *                                          with the same name (name taken from
     *                                          passed bean).
     * @throws   GeneralDBException             if an communication error occurs
     */
    public final long addContentProfile(ContentProfile contentProfile, boolean ignoreRecordTimes) throws PDFPersistenceExceptions.DuplicateSignatureProfile, PDFPersistenceExceptions.GeneralDBException {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("addContentProfile called");
        }

        String sql = "INSERT INTO content_profiles (name, type, crop_box_ll_x, crop_box_ll_y, crop_box_ur_x, crop_box_ur_y, " +
                "user_unit, rotation, stream_type, stream) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        // extended version (with last_modification_time and last_access_time fields)
        if (!ignoreRecordTimes) {
            sql = "INSERT INTO content_profiles (name, type, crop_box_ll_x, crop_box_ll_y, crop_box_ur_x, crop_box_ur_y, " +
                    "user_unit, rotation, stream_type, stream, last_modification_time, last_access_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        }
        SQLiteTransaction transaction = new SQLiteTransaction(dbHelper.getWritableDatabase());
        try {
            transaction.beginTransaction();
            // Duplicates are matched on type and exact name, and are reported with the
            // DuplicateSignatureProfile type even for content profiles.
            if (contentProfileExists(contentProfile.type, contentProfile.name)) {
                throw new PDFPersistenceExceptions.DuplicateSignatureProfile("Add content profile: profile with the same name already exists");
            }

            List<String> args = new ArrayList<String>();
            args.add(contentProfile.name);
            args.add(String.valueOf(contentProfile.type.toPersistent()));
            args.add(String.valueOf(contentProfile.cropBoxLowerLeft.x));
            args.add(String.valueOf(contentProfile.cropBoxLowerLeft.y));
            args.add(String.valueOf(contentProfile.cropBoxUpperRight.x));
            args.add(String.valueOf(contentProfile.cropBoxUpperRight.y));
            args.add(String.valueOf(contentProfile.userUnit));
            args.add(String.valueOf(contentProfile.rotation));
            args.add(String.valueOf(contentProfile.contentStreamType.toPersistent()));
            args.add(contentProfile.contentStream);
            // The argument list must match the chosen statement: 10 values, or 12 when the time
            // columns are included.
            if (!ignoreRecordTimes) {
                args.add(String.valueOf(contentProfile.lastModificationTime));
                args.add(String.valueOf(contentProfile.lastAccessTime));
            }

            // The list has 10 or 12 entries, one per placeholder in the chosen INSERT.
            long id = transaction.executeInsert(sql, args.toArray(new String[0]));

            transaction.setTransactionSuccessful();
            return id;
        } catch (SQLiteException e) {
            throw new PDFPersistenceExceptions.GeneralDBException("Exception adding content profile", e);
        } finally {
            transaction.endTransaction();
        }
    }

    /**
     * Deletes the content profile with the specified ID.
     * @param    contentProfileId      content profile unique ID in the DB table.          [in]
     * @throws   GeneralDBException    if an communication error occurs
     *                                 with the underlying database
     */
    public static void deleteContentProfile(long contentProfileId) throws PDFPersistenceExceptions.GeneralDBException {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("deleteContentProfile called, contentProfileId=" + contentProfileId);
        }

        final String sql = "DELETE FROM content_profiles WHERE id = ?;";
        SQLiteTransaction transaction = new SQLiteTransaction(dbHelper.getWritableDatabase());
        try {
            transaction.beginTransaction();

            transaction.execSQL(sql, new String[]{String.valueOf(contentProfileId)});

            transaction.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw new PDFPersistenceExceptions.GeneralDBException("Exception deleting content profile", e);
        } finally {
            transaction.endTransaction();
        }
    }

    /**
     * Updated "last_access_time" and "accessed_flag" data fields of the content profile with the specified ID.
     * @param    contentProfileId      Content profile unique ID in the DB table.          [in]
     * @throws   GeneralDBException    if an communication error occurs
     *                                 with the underlying database
     */
    public static void updateContentProfileAccessTime(long contentProfileId) throws PDFPersistenceExceptions.GeneralDBException {
        if (PDFTrace.isLoggable(3)) {
            PDFTrace.d("updateContentProfileAccessTime called, contentProfileId=" + contentProfileId);
        }

        // The access time is stored as Unix seconds, and accessed_flag is set to 1 on every call.
        // An unknown id updates nothing and raises no error.
        final String sql = "UPDATE content_profiles SET last_access_time = strftime('%s', 'now'), accessed_flag = 1 WHERE id = ?;";
        SQLiteTransaction transaction = new SQLiteTransaction(dbHelper.getWritableDatabase());
        try {
            transaction.beginTransaction();

            transaction.execSQL(sql, new String[]{String.valueOf(contentProfileId)});

            transaction.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw new PDFPersistenceExceptions.GeneralDBException("Exception updating last access time of content profile", e);
        } finally {
            transaction.endTransaction();
        }
    }

    /**
     * Check whether the given exception is thrown due to cancellation of the query and re-wrap it
     *
     * @param e Runtime exception throwned from the query on DB
     * @throws PDFPersistenceExceptions.GeneralDBException
     */
    private static void wrapRuntimeException(java.lang.RuntimeException e) throws PDFPersistenceExceptions.GeneralDBException {
        boolean isOperationCanceledException = false;

        // check whether the given exception is thrown due
        // to cancellation of the query
        try {
            // OperationCanceledException is looked up by name because android.os only has that
            // class from API 16 on. A direct reference would fail to resolve on older platforms,
            // where cancellation cannot occur anyway. This method returns normally only for a
            // cancelled query; callers then fall through to their trailing return of null or
            // false.
            Class<?> cancelExcClass = Class.forName("android.os.OperationCanceledException");
            isOperationCanceledException = cancelExcClass.isInstance(e);
            if (isOperationCanceledException) {
                if (PDFTrace.isLoggable(3)) {
                    PDFTrace.d("Operation cancelled");
                }
            }
        } catch (ClassNotFoundException e1) {
            // OperationCanceledException wasn't defined, this is definitely
            // not an OperationCanceledException
        }
        if (!isOperationCanceledException) {
            PDFPersistenceExceptions.GeneralDBException ex =
                    new PDFPersistenceExceptions.GeneralDBException("Runtime exception", e);
            throw ex;
        }
    }
}
