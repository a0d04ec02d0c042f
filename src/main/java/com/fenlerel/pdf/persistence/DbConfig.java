/*
 * Holds the database file name and the CREATE TABLE statements that DbHelper runs when it creates
 * the database. Both tables get an autoincrement id, a last_modification_time that defaults to the
 * current Unix time in seconds through strftime('%s', 'now'), and last_access_time and
 * accessed_flag columns that default to 0.
 */
package com.fenlerel.pdf.persistence;

/**
 * The profile database: its file name and its tables.
 */
public final class DbConfig {

    final String name = "pdf_persistence.db";

    /**
     * DbHelper.onCreate runs these in array order, and only when the database is first created, so
     * a change here reaches only newly created databases.
     */
    final String[] createStatements = {
        "CREATE TABLE signature_profiles (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
            + "last_modification_time INTEGER DEFAULT (strftime('%s', 'now')), sig_type INTEGER, filter INTEGER, "
            + "subfilter INTEGER, digest_algorithm INTEGER, encrypt_algorithm INTEGER, reason TEXT, "
            + "legal_attestation TEXT, signer_name TEXT, location TEXT, contact_info TEXT, mdp_permissions INTEGER, "
            + "field_lock_action INTEGER, create_timestamp_fl INTEGER, tss_url TEXT, add_rev_info_fl INTEGER, "
            + "cert_alias TEXT, lock_document INTEGER, last_access_time INTEGER DEFAULT 0, accessed_flag INTEGER DEFAULT 0)",
        "CREATE TABLE content_profiles (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
            + "last_modification_time INTEGER DEFAULT (strftime('%s', 'now')), type INTEGER, crop_box_ll_x REAL, "
            + "crop_box_ll_y REAL, crop_box_ur_x REAL, crop_box_ur_y REAL, user_unit REAL, rotation INTEGER, "
            + "stream_type INTEGER, stream TEXT, last_access_time INTEGER DEFAULT 0, accessed_flag INTEGER DEFAULT 0)"
    };
}
