/*
 * Maps the integer codes of the PDF signature library, and the codes kept in storage, to Java enum
 * constants that each carry an Android string resource to display. Each nested enum keeps its
 * codes in final fields. When the enum class initializes, a static block fills one or two
 * SparseArray lookups from values(), and fromLib or fromPersistent answer through those arrays.
 * Display strings are read from the Context's resources and, in all enums but MDPPermissions, kept
 * in the constant after the first read. The signing, modification, time-stamp and certificate
 * status enums each also point at a SigStatus constant, so a detailed result can be folded into
 * one of SigStatus's coarse values.
 */
package com.fenlerel.pdf.signatures;

import android.content.Context;
import android.util.SparseArray;

import com.fenlerel.pdf.PDFLibConstants;
import com.fenlerel.pdf.R;

import java.util.EnumSet;

/**
 * Only groups the enums as static nested types; it has no fields or methods of its own.
 */
public class PDFSignatureConstants {
    /**
     * Signature kind, with the same number for the library and for storage. The values 1, 2, 4 and
     * 8 are single bits, so a combined value is not a key in either lookup: fromLib(3) finds no
     * entry and yields UNKNOWN.
     */
    public enum SigType implements PDFLibConstants.PDFLibPersConst {
        /**
         * UNKNOWN passes the same resource for both strings, so getDisplayString and
         * getDisplayString2 give equal text for it.
         */
        UNKNOWN(0,
                0,
                R.string.pdf_sig_type_unknown,
                R.string.pdf_sig_type_unknown),
        CERTIFICATION(1,
                1,
                R.string.pdf_sig_type_certification,
                R.string.pdf_sig_type_certified_by),
        APPROVAL(2,
                2,
                R.string.pdf_sig_type_approval,
                R.string.pdf_sig_type_approved_by),
        USAGE_RIGHTS(4,
                4,
                R.string.pdf_sig_type_usage_rights,
                R.string.pdf_sig_type_usage_rights_by),
        TIME_STAMP(8,
                8,
                R.string.pdf_sig_type_timestamp,
                R.string.pdf_sig_type_timestamped_by),
        ;
        /**
         * Java does not let enum constructors read non-constant static fields, so the constants
         * cannot register themselves; these arrays are filled in the static block after every
         * constant exists.
         */
        private static SparseArray<PDFSignatureConstants.SigType> mPersistentValueMap = new SparseArray<>();
        private static SparseArray<PDFSignatureConstants.SigType> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        private final int mStrResId2;
        private final int mPersistentVal;
        /**
         * Null means the string has not been loaded yet; it is set on the first getDisplayString
         * call.
         */
        private String mStrVal = null;
        private String mStrVal2 = null;

        /**
         * The library value and the persistent value are separate parameters, so one can change
         * without breaking the other; every constant here passes the same number for both.
         */
        SigType(int libVal, int persistentVal, int strId, int strId2) {
            mLibVal = libVal;
            mStrResId = strId;
            mStrResId2 = strId2;
            mPersistentVal = persistentVal;
        }

        /**
         * Loads the resource only while mStrVal is null. Each enum constant exists once per
         * process, so the first Context's resources decide the text that every later caller gets,
         * whatever Context it passes.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        /**
         * Uses its own cache, mStrVal2, apart from getDisplayString's, so calling one never loads
         * or changes the other string.
         */
        public final String getDisplayString2(final Context context) {
            if (mStrVal2 == null) {
                mStrVal2 = context.getResources().getString(mStrResId2);
            }

            return mStrVal2;
        }

        public final int toLib() {
            return mLibVal;
        }

        public final int toPersistent() {
            return mPersistentVal;
        }

        /**
         * SparseArray.get with a default returns UNKNOWN for any unmapped value instead of null.
         * For example, fromPersistent(16) gives UNKNOWN because only 0, 1, 2, 4 and 8 are keys.
         */
        public static PDFSignatureConstants.SigType fromPersistent(final int persistentVal) {
            return mPersistentValueMap.get(persistentVal, UNKNOWN);
        }

        /**
         * Same lookup over the library values; an unmapped value such as 5 gives UNKNOWN, so the
         * result is never null.
         */
        public static PDFSignatureConstants.SigType fromLib(final int libVal) {
            return mLibValueMap.get(libVal, UNKNOWN);
        }

        static {
            // Runs once, after all constants are built, because the maps are declared above this
            // block. If two constants shared a value, SparseArray.put would keep the one declared
            // later.
            for (final PDFSignatureConstants.SigType status : PDFSignatureConstants.SigType.values()) {
                mPersistentValueMap.put(status.mPersistentVal, status);
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Signature filter with two constants. The NONE and ALL below are int fields, not constants of
     * this enum, so values() still holds only UNKNOWN and ADOBE_PPKLITE.
     */
    public enum Filter implements PDFLibConstants.PDFLibPersConst {
        UNKNOWN(0,
                0,
                R.string.pdf_filter_unknown),
        ADOBE_PPKLITE(1,
                1,
                R.string.pdf_filter_adobe_ppklite),
        ;
        /**
         * NONE is 0, the same number as UNKNOWN. ALL is Integer.MAX_VALUE, which has bits 0
         * through 30 set, so as a mask it includes every value declared here.
         */
        public static final int NONE = 0;
        public static final int ALL = Integer.MAX_VALUE;

        /**
         * Filled by the static block below; the persistent and library values match for both
         * constants.
         */
        private static SparseArray<PDFSignatureConstants.Filter> mPersistentValueMap = new SparseArray<>();
        private static SparseArray<PDFSignatureConstants.Filter> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        private final int mPersistentVal;
        private String mStrVal = null;

        Filter(int libVal, int persistentVal, int strId) {
            mLibVal = libVal;
            mStrResId = strId;
            mPersistentVal = persistentVal;
        }

        /**
         * Caches the resource string in the constant on the first call, so later calls ignore the
         * Context they are given.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        public final int toPersistent() {
            return mPersistentVal;
        }

        /**
         * Only 0 and 1 are keys; any other stored number, such as 2, falls back to UNKNOWN.
         */
        public static PDFSignatureConstants.Filter fromPersistent(final int persistentVal) {
            return mPersistentValueMap.get(persistentVal, UNKNOWN);
        }

        /**
         * fromLib(ALL) gives UNKNOWN, because Integer.MAX_VALUE is a mask and not a key.
         */
        public static PDFSignatureConstants.Filter fromLib(final int libVal) {
            return mLibValueMap.get(libVal, UNKNOWN);
        }

        static {
            for (final PDFSignatureConstants.Filter status : Filter.values()) {
                mPersistentValueMap.put(status.mPersistentVal, status);
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Signature subfilter whose non-zero values are the single bits 1 through 16. UNKNOWN has the
     * value 0, the same number as the int NONE.
     */
    public enum SubFilter implements PDFLibConstants.PDFLibPersConst {
        UNKNOWN(0,
                0,
                R.string.pdf_subfilter_unknown),
        ADBE_X509_RSA_SHA1(1,
                1,
                R.string.pdf_subfilter_x509_sha1),
        ADBE_PKCS7_DETACHED(2,
                2,
                R.string.pdf_subfilter_pkcs7_detached),
        ADBE_PKCS7_SHA1(4,
                4,
                R.string.pdf_subfilter_pkcs7_sha1),
        ETSI_CADES_DETACHED(8,
                8,
                R.string.pdf_subfilter_etsi_cades_detached),
        ETSI_RFC3161(16,
                16,
                R.string.pdf_subfilter_etsi_rfc3161),
        ;
        /**
         * As a mask, ALL has bits 0 through 30 set, so it covers 1, 2, 4, 8 and 16. Like any
         * combined value, it is not itself a lookup key.
         */
        public static final int NONE = 0;
        public static final int ALL = Integer.MAX_VALUE;

        private static SparseArray<PDFSignatureConstants.SubFilter> mPersistentValueMap = new SparseArray<>();
        private static SparseArray<PDFSignatureConstants.SubFilter> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        private final int mPersistentVal;
        /**
         * Null until getDisplayString first loads the resource.
         */
        private String mStrVal = null;

        SubFilter(int libVal, int persistentVal, int strId) {
            mLibVal = libVal;
            mStrResId = strId;
            mPersistentVal = persistentVal;
        }

        /**
         * Reads the resource once and returns the stored copy after that.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        public final int toPersistent() {
            return mPersistentVal;
        }

        /**
         * Example: a stored 6, which is 2 | 4, is not a key and yields UNKNOWN, not
         * ADBE_PKCS7_DETACHED or ADBE_PKCS7_SHA1.
         */
        public static PDFSignatureConstants.SubFilter fromPersistent(final int persistentVal) {
            return mPersistentValueMap.get(persistentVal, UNKNOWN);
        }

        /**
         * Same fallback to UNKNOWN for library values outside 0, 1, 2, 4, 8 and 16.
         */
        public static PDFSignatureConstants.SubFilter fromLib(final int libVal) {
            return mLibValueMap.get(libVal, UNKNOWN);
        }

        static {
            // Registers each constant under both of its numbers; the map field declarations above
            // must stay ahead of this block.
            for (final PDFSignatureConstants.SubFilter status : SubFilter.values()) {
                mPersistentValueMap.put(status.mPersistentVal, status);
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Digest algorithm with single-bit values from 1 to 1024. The declaration order is not the
     * numeric order: SHA1, value 1, comes after SHA512. So values(), ordinal() and EnumSet
     * iteration list SHA256 before SHA1.
     */
    public enum DigestAlgorithm implements PDFLibConstants.PDFLibPersConst {
        UNKNOWN(0,
                0,
                R.string.pdf_digest_algorithm_unknown),
        SHA256(2,
                2,
                R.string.pdf_digest_algorithm_sha256),
        SHA384(4,
                4,
                R.string.pdf_digest_algorithm_sha384),
        SHA512(8,
                8,
                R.string.pdf_digest_algorithm_sha512),
        /**
         * Declared fourth but has the smallest non-zero value; moving it would change ordinals but
         * not its lookup keys.
         */
        SHA1(1,
                1,
                R.string.pdf_digest_algorithm_sha1),
        RIPEMD160(16,
                16,
                R.string.pdf_digest_algorithm_ripemd160),
        MD2(32,
                32,
                R.string.pdf_digest_algorithm_md2),
        MD4(64,
                64,
                R.string.pdf_digest_algorithm_md4),
        MD5(128,
                128,
                R.string.pdf_digest_algorithm_md5),
        MDC2(256,
                256,
                R.string.pdf_digest_algorithm_mdc2),
        SHA(512,
                512,
                R.string.pdf_digest_algorithm_sha),
        GOST_R3411_94(1024,
                1024,
                R.string.pdf_digest_algorithm_gost_r_34_11_1994),
        ;
        /**
         * ALL, Integer.MAX_VALUE, sets bits 0 through 30 and so includes every flag up to 1024
         * when used as a mask.
         */
        public static final int NONE = 0;
        public static final int ALL = Integer.MAX_VALUE;

        private static SparseArray<PDFSignatureConstants.DigestAlgorithm> mPersistentValueMap = new SparseArray<>();
        private static SparseArray<PDFSignatureConstants.DigestAlgorithm> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        private final int mPersistentVal;
        /**
         * Null until the first getDisplayString call stores the resource text.
         */
        private String mStrVal = null;

        DigestAlgorithm(int libVal, int persistentVal, int strId) {
            mLibVal = libVal;
            mStrResId = strId;
            mPersistentVal = persistentVal;
        }

        /**
         * Loads on first use and returns the stored string after that; the text stays fixed to the
         * resources of the first Context passed.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        public final int toPersistent() {
            return mPersistentVal;
        }

        /**
         * Example: a stored 3, which is SHA1 | SHA256, is not a key and gives UNKNOWN.
         */
        public static PDFSignatureConstants.DigestAlgorithm fromPersistent(final int persistentVal) {
            return mPersistentValueMap.get(persistentVal, UNKNOWN);
        }

        /**
         * Library values map one to one onto the same numbers; anything unmapped gives UNKNOWN.
         */
        public static PDFSignatureConstants.DigestAlgorithm fromLib(final int libVal) {
            return mLibValueMap.get(libVal, UNKNOWN);
        }

        static {
            // Builds both lookups in declaration order; the values are distinct, so no entry
            // replaces another.
            for (final PDFSignatureConstants.DigestAlgorithm status : DigestAlgorithm.values()) {
                mPersistentValueMap.put(status.mPersistentVal, status);
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Public-key algorithm with single-bit values 1 through 256. Each constant also carries a
     * key-type name, which only RSA and DSA have; every other constant, UNKNOWN included, passes
     * null.
     */
    public enum EncryptAlgorithm implements PDFLibConstants.PDFLibPersConst {
        UNKNOWN(0,
                0,
                R.string.pdf_encrypt_algorithm_unknown,
                null),
        RSA(1,
                1,
                R.string.pdf_encrypt_algorithm_rsa,
                "RSA"),
        DSA(2,
                2,
                R.string.pdf_encrypt_algorithm_dsa,
                "DSA"),
        DH(4,
                4,
                R.string.pdf_encrypt_algorithm_dh,
                null),
        EC(8,
                8,
                R.string.pdf_encrypt_algorithm_ec,
                null),
        DSA2(16,
                16,
                R.string.pdf_encrypt_algorithm_dsa2,
                null),
        GOST_R3410_94(32,
                32,
                R.string.pdf_encrypt_algorithm_gost_r_34_11_94,
                null),
        GOST_R3410_2001(64,
                64,
                R.string.pdf_encrypt_algorithm_gost_r_34_11_2001,
                null),
        GOST_R3410_94_CC(128,
                128,
                R.string.pdf_encrypt_algorithm_gost_34_10_94_CC,
                null),
        GOST_R3410_2001_CC(256,
                256,
                R.string.pdf_encrypt_algorithm_gost_34_10_2001_CC,
                null),
        ;
        public static final int NONE = 0;
        /**
         * As a mask, ALL covers every value here, from 1 to 256.
         */
        public static final int ALL = Integer.MAX_VALUE;

        private static SparseArray<PDFSignatureConstants.EncryptAlgorithm> mPersistentValueMap = new SparseArray<>();
        private static SparseArray<PDFSignatureConstants.EncryptAlgorithm> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        private final int mPersistentVal;
        /**
         * Not final, but only set in the constructor; null for every constant except RSA and DSA.
         */
        private String mKeyType;
        private String mStrVal = null;

        /**
         * keyType may be null. It is stored as given and not checked.
         */
        EncryptAlgorithm(int libVal, int persistentVal, int strId, String keyType) {
            mLibVal = libVal;
            mStrResId = strId;
            mPersistentVal = persistentVal;
            mKeyType = keyType;
        }

        /**
         * Caches the resource string on first use, as the other enums do.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        public final int toPersistent() {
            return mPersistentVal;
        }

        /**
         * Returns null for the eight constants without a key type, so callers must handle null.
         */
        public final String getKeyType() {
            return mKeyType;
        }

        /**
         * Falls back to UNKNOWN, which makes getKeyType null for any unmapped stored value.
         */
        public static PDFSignatureConstants.EncryptAlgorithm fromPersistent(final int persistentVal) {
            return mPersistentValueMap.get(persistentVal, UNKNOWN);
        }

        /**
         * Example: fromLib(1) gives RSA, whose getKeyType is "RSA"; fromLib(3) gives UNKNOWN.
         */
        public static PDFSignatureConstants.EncryptAlgorithm fromLib(final int libVal) {
            return mLibValueMap.get(libVal, UNKNOWN);
        }

        static {
            // Fills both lookups once the class initializes; getKeyTypesStr does not use them.
            for (final PDFSignatureConstants.EncryptAlgorithm status : EncryptAlgorithm.values()) {
                mPersistentValueMap.put(status.mPersistentVal, status);
                mLibValueMap.put(status.mLibVal, status);
            }
        }

        /**
         * Builds an array of set.size() entries and fills it while iterating the EnumSet, which
         * runs in declaration order, not in the order the caller added items. Example:
         * EnumSet.of(EC, RSA, DSA) gives ["RSA", "DSA", null]. An empty set gives a zero-length
         * array, and a null set throws NullPointerException at set.size().
         */
        public static String[] getKeyTypesStr(EnumSet<EncryptAlgorithm> set) {
            String[] res = new String[set.size()];
            // A separate counter is needed because the for-each loop over the set has no index.
            int i = 0;
            for (EncryptAlgorithm alg : set) {
                // Null key types are stored as they are, so the array length always equals the set
                // size and each position matches the iteration order.
                res[i] = alg.getKeyType();
                i++;
            }
            return res;
        }
    }

    /**
     * Modification permission level with the consecutive values 0 through 3, not bits. The
     * declaration order matches the numeric order, and merge depends on that order through
     * ordinal().
     */
    public enum MDPPermissions implements PDFLibConstants.PDFLibPersConst {
        UNKNOWN(0,
                0,
                R.string.pdf_mdp_permissions_unknown),
        /**
         * This NONE is a constant of this enum, value 1, unlike the int NONE fields in Filter,
         * SubFilter, DigestAlgorithm and EncryptAlgorithm.
         */
        NONE(1,
                1,
                R.string.pdf_mdp_permissions_none),
        LEVEL2(2,
                2,
                R.string.pdf_mdp_permissions_level2),
        LEVEL3(3,
                3,
                R.string.pdf_mdp_permissions_level3),
        ;
        private static SparseArray<PDFSignatureConstants.MDPPermissions> mPersistentValueMap = new SparseArray<>();
        private static SparseArray<PDFSignatureConstants.MDPPermissions> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        private final int mPersistentVal;
        /**
         * Holds the last string getDisplayString loaded; here it is overwritten on every call, not
         * used as a cache.
         */
        private String mStrVal = null;

        MDPPermissions(int libVal, int persistentVal, int strId) {
            mLibVal = libVal;
            mStrResId = strId;
            mPersistentVal = persistentVal;
        }

        /**
         * Unlike the other enums, reads the resource on every call, so the Context passed each
         * time decides the text returned.
         */
        public final String getDisplayString(final Context context) {
            mStrVal = context.getResources().getString(mStrResId);

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        public final int toPersistent() {
            return mPersistentVal;
        }

        /**
         * Combines two levels by returning the one with the lower ordinal, with UNKNOWN acting as
         * "no value". Examples: LEVEL3.merge(LEVEL2) gives LEVEL2; UNKNOWN.merge(LEVEL3) gives
         * LEVEL3; NONE.merge(UNKNOWN) gives NONE. A null other is returned when this is UNKNOWN,
         * and otherwise throws NullPointerException at other.ordinal().
         */
        public final PDFSignatureConstants.MDPPermissions merge(final PDFSignatureConstants.MDPPermissions other) {
            // UNKNOWN has ordinal 0, so without these two checks it would win every comparison
            // below.
            if (this == UNKNOWN) {
                return other;
            }

            if (other == UNKNOWN) {
                return this;
            }

            // The comparison is strict: for equal levels it returns other, which is the same
            // constant anyway.
            if (this.ordinal() < other.ordinal()) {
                return this;
            }

            return other;
        }

        /**
         * Example: a stored 9 gives UNKNOWN, which merge then treats as no value.
         */
        public static PDFSignatureConstants.MDPPermissions fromPersistent(final int persistentVal) {
            return mPersistentValueMap.get(persistentVal, UNKNOWN);
        }

        /**
         * Library values 0 through 3 map directly; any other value gives UNKNOWN.
         */
        public static PDFSignatureConstants.MDPPermissions fromLib(final int libVal) {
            return mLibValueMap.get(libVal, UNKNOWN);
        }

        static {
            // Registers the four constants under their persistent and library numbers.
            for (final PDFSignatureConstants.MDPPermissions status : MDPPermissions.values()) {
                mPersistentValueMap.put(status.mPersistentVal, status);
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Field lock action with values 0 through 3. It has no UNKNOWN constant, so its lookups fall
     * back to NONE. Its NONE and ALL are enum constants, not int masks.
     */
    public enum FieldLockAction implements PDFLibConstants.PDFLibPersConst {
        NONE(0,
                0,
                R.string.pdf_field_lock_action_none),
        ALL(1,
                1,
                R.string.pdf_field_lock_action_all),
        INCLUDE(2,
                2,
                R.string.pdf_field_lock_action_include),
        EXCLUDE(3,
                3,
                R.string.pdf_field_lock_action_exclude),
        ;
        private static SparseArray<PDFSignatureConstants.FieldLockAction> mPersistentValueMap = new SparseArray<>();
        private static SparseArray<PDFSignatureConstants.FieldLockAction> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        private final int mPersistentVal;
        /**
         * Null until getDisplayString first loads the resource.
         */
        private String mStrVal = null;

        FieldLockAction(int libVal, int persistentVal, int strId) {
            mLibVal = libVal;
            mStrResId = strId;
            mPersistentVal = persistentVal;
        }

        /**
         * Caches the resource string in the constant on the first call.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        public final int toPersistent() {
            return mPersistentVal;
        }

        /**
         * Unmapped values give NONE. For example, fromPersistent(7) and fromPersistent(0) both
         * return NONE, so the result cannot show that the stored number was unknown.
         */
        public static PDFSignatureConstants.FieldLockAction fromPersistent(final int persistentVal) {
            return mPersistentValueMap.get(persistentVal, NONE);
        }

        /**
         * Same NONE fallback for library values outside 0 through 3.
         */
        public static PDFSignatureConstants.FieldLockAction fromLib(final int libVal) {
            return mLibValueMap.get(libVal, NONE);
        }

        static {
            // Fills both lookups from values(); every number from 0 to 3 is taken once.
            for (final PDFSignatureConstants.FieldLockAction status : FieldLockAction.values()) {
                mPersistentValueMap.put(status.mPersistentVal, status);
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Overall signature status. It implements PDFLibConst rather than PDFLibPersConst, so it has a
     * library value only, with no persistent value or fromPersistent. It is the target that the
     * detailed status enums below fold into.
     */
    public enum SigStatus implements PDFLibConstants.PDFLibConst {
        NOT_SIGNED(0,
                R.string.pdf_sig_status_not_signed,
                R.string.pdf_sig_status_not_signed_long),
        /**
         * Shares both resources with NOT_TRUSTED, so their display text is the same; compare the
         * constants, not the strings, to tell them apart.
         */
        NOT_VALIDATED(1,
                R.string.pdf_sig_status_unknown,
                R.string.pdf_sig_status_unknown_long),
        NOT_TRUSTED(2,
                R.string.pdf_sig_status_unknown,
                R.string.pdf_sig_status_unknown_long),
        VALID(3,
                R.string.pdf_sig_status_verified,
                R.string.pdf_sig_status_verified_long),
        INVALID(4,
                R.string.pdf_sig_status_invalid,
                R.string.pdf_sig_status_invalid_long),
        ;
        /**
         * The only lookup for this enum, keyed by the library values 0 through 4.
         */
        private static SparseArray<PDFSignatureConstants.SigStatus> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        private final int mStrResIdLong;
        private String mStrVal = null;
        /**
         * Separate cache for the long text, filled only by getDisplayStringLong.
         */
        private String mStrValLong = null;

        SigStatus(int libVal, int strId, int strLongId) {
            mLibVal = libVal;
            mStrResId = strId;
            mStrResIdLong = strLongId;
        }

        /**
         * Loads the short resource once and keeps it in mStrVal.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        /**
         * Loads the long resource once and keeps it apart from the short one.
         */
        public final String getDisplayStringLong(final Context context) {
            if (mStrValLong == null) {
                mStrValLong = context.getResources().getString(mStrResIdLong);
            }

            return mStrValLong;
        }

        public final int toLib() {
            return mLibVal;
        }

        /**
         * SparseArray.get without a default returns null for unmapped keys, unlike the lookups
         * with an UNKNOWN fallback. For example, fromLib(5) gives null, so callers must check
         * before use.
         */
        public static PDFSignatureConstants.SigStatus fromLib(final int libVal) {
            return mLibValueMap.get(libVal);
        }

        static {
            // Registers each status by library value; this runs before any other enum that refers
            // to SigStatus constants can finish initializing.
            for (final PDFSignatureConstants.SigStatus status : SigStatus.values()) {
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Result of checking the signature itself. Each constant names the SigStatus it folds into:
     * UNKNOWN to NOT_TRUSTED, OK to VALID, and each of the five failure codes to INVALID. Naming
     * SigStatus constants in these arguments makes SigStatus initialize first.
     */
    public enum SigSignStatus implements PDFLibConstants.PDFLibConst {
        UNKNOWN(0,
                R.string.pdf_sig_sign_status_unknown,
                SigStatus.NOT_TRUSTED),
        OK(1,
                R.string.pdf_sig_sign_status_ok,
                SigStatus.VALID),
        NOT_SUPPORTED(2,
                R.string.pdf_sig_sign_status_not_supported,
                SigStatus.INVALID),
        UNEXPECTED(3,
                R.string.pdf_sig_sign_status_unexpected,
                SigStatus.INVALID),
        DIGEST_FAILURE(4,
                R.string.pdf_sig_sign_status_digest_failure,
                SigStatus.INVALID),
        SIGNATURE_FAILURE(5,
                R.string.pdf_sig_sign_status_signature_failure,
                SigStatus.INVALID),
        CERTIFICATE_FAILURE(6,
                R.string.pdf_sig_sign_status_certificate_failure,
                SigStatus.INVALID),
        ;
        private static SparseArray<PDFSignatureConstants.SigSignStatus> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        /**
         * Not final, but only set in the constructor; non-null for each constant.
         */
        private SigStatus mSigStatus;
        private String mStrVal = null;

        SigSignStatus(int libVal, int strId, SigStatus sigStatus) {
            mLibVal = libVal;
            mStrResId = strId;
            mSigStatus = sigStatus;
        }

        /**
         * Caches the resource text in the constant on first use.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        /**
         * Library values 0 through 6 are mapped; any other value gives null, not UNKNOWN.
         */
        public static PDFSignatureConstants.SigSignStatus fromLib(final int libVal) {
            return mLibValueMap.get(libVal);
        }

        /**
         * Example: fromLib(4) is DIGEST_FAILURE, whose toSigStatus gives INVALID. fromLib(9) is
         * null, so calling toSigStatus on it throws NullPointerException.
         */
        public final SigStatus toSigStatus() {
            return mSigStatus;
        }

        static {
            // Fills the single lookup from values() when the class initializes.
            for (final PDFSignatureConstants.SigSignStatus status : SigSignStatus.values()) {
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Result of the modification check. UNKNOWN folds to NOT_TRUSTED, OK to VALID, and FAILURE,
     * UNEXPECTED and INVALID_REVISION to INVALID.
     */
    public enum SigModStatus implements PDFLibConstants.PDFLibConst {
        UNKNOWN(0,
                R.string.pdf_sig_mod_status_unknown,
                SigStatus.NOT_TRUSTED),
        OK(1,
                R.string.pdf_sig_mod_status_ok,
                SigStatus.VALID),
        FAILURE(2,
                R.string.pdf_sig_mod_status_failure,
                SigStatus.INVALID),
        UNEXPECTED(3,
                R.string.pdf_sig_mod_status_unexpected,
                SigStatus.INVALID),
        INVALID_REVISION(4,
                R.string.pdf_sig_mod_status_invalid_revision,
                SigStatus.INVALID),
        ;
        private static SparseArray<PDFSignatureConstants.SigModStatus> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        private SigStatus mSigStatus;
        /**
         * Null until the first getDisplayString call.
         */
        private String mStrVal = null;

        SigModStatus(int libVal, int strId, SigStatus sigStatus) {
            mLibVal = libVal;
            mStrResId = strId;
            mSigStatus = sigStatus;
        }

        /**
         * Reads the resource once and then returns the stored text.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        /**
         * Maps 0 through 4; any other value gives null.
         */
        public static PDFSignatureConstants.SigModStatus fromLib(final int libVal) {
            return mLibValueMap.get(libVal);
        }

        /**
         * Never null for a constant, because each constructor call passes a SigStatus.
         */
        public final SigStatus toSigStatus() {
            return mSigStatus;
        }

        static {
            for (final PDFSignatureConstants.SigModStatus status : SigModStatus.values()) {
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Time-stamp check result, values 0 through 7. It follows the same folding: UNKNOWN to
     * NOT_TRUSTED, OK to VALID, and each of the six error codes to INVALID.
     */
    public enum TimeStampStatus implements PDFLibConstants.PDFLibConst {
        UNKNOWN(0,
                R.string.pdf_ts_status_unknown,
                SigStatus.NOT_TRUSTED),
        OK(1,
                R.string.pdf_ts_status_ok,
                SigStatus.VALID),
        UNEXPECTED(2,
                R.string.pdf_ts_status_unexpected,
                SigStatus.INVALID),
        CERTIFICATE_ERROR(3,
                R.string.pdf_ts_status_certificate_error,
                SigStatus.INVALID),
        SIGNATURE_ERROR(4,
                R.string.pdf_ts_status_signature_error,
                SigStatus.INVALID),
        DIGEST_ERROR(5,
                R.string.pdf_ts_status_digest_error,
                SigStatus.INVALID),
        INVALID_RESULT(6,
                R.string.pdf_ts_status_invalid_result,
                SigStatus.INVALID),
        AUTHORITY_NAME_ERROR(7,
                R.string.pdf_ts_status_authority_name_error,
                SigStatus.INVALID),
        ;
        private static SparseArray<PDFSignatureConstants.TimeStampStatus> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        private SigStatus mSigStatus;
        /**
         * Null until the first getDisplayString call.
         */
        private String mStrVal = null;

        TimeStampStatus(int libVal, int strId, SigStatus sigStatus) {
            mLibVal = libVal;
            mStrResId = strId;
            mSigStatus = sigStatus;
        }

        /**
         * Caches the resource string on the first call.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        /**
         * Returns null for values outside 0 through 7.
         */
        public static PDFSignatureConstants.TimeStampStatus fromLib(final int libVal) {
            return mLibValueMap.get(libVal);
        }

        /**
         * Example: fromLib(7) is AUTHORITY_NAME_ERROR, which gives INVALID.
         */
        public final SigStatus toSigStatus() {
            return mSigStatus;
        }

        static {
            for (final PDFSignatureConstants.TimeStampStatus status : TimeStampStatus.values()) {
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Certificate check result, values 0 through 10. UNKNOWN folds to NOT_TRUSTED and OK to VALID.
     * Every other constant, NOT_TRUSTED included, folds to INVALID.
     */
    public enum CertStatus implements PDFLibConstants.PDFLibConst {
        UNKNOWN(0,
                R.string.pdf_cert_status_unknown,
                SigStatus.NOT_TRUSTED),
        OK(1,
                R.string.pdf_cert_status_ok,
                SigStatus.VALID),
        UNEXPECTED(2,
                R.string.pdf_cert_status_unexpected,
                SigStatus.INVALID),
        UNKNWON_CA(3,
                R.string.pdf_cert_status_unknown_ca,
                SigStatus.INVALID),
        TIME_INVALID(4,
                R.string.pdf_cert_status_time_invalid,
                SigStatus.INVALID),
        INVALID(5,
                R.string.pdf_cert_status_invalid,
                SigStatus.INVALID),
        REVOKED(6,
                R.string.pdf_cert_status_revoked,
                SigStatus.INVALID),
        INVALID_PURPOSE(7,
                R.string.pdf_cert_status_invalid_purpose,
                SigStatus.INVALID),
        SIGNATURE_FAILURE(8,
                R.string.pdf_cert_status_signature_failure,
                SigStatus.INVALID),
        CRL_ERROR(9,
                R.string.pdf_cert_status_crl_error,
                SigStatus.INVALID),
        /**
         * Its name matches SigStatus.NOT_TRUSTED, but it folds to SigStatus.INVALID; only
         * CertStatus.UNKNOWN folds to SigStatus.NOT_TRUSTED.
         */
        NOT_TRUSTED(10,
                R.string.pdf_cert_status_not_trusted,
                SigStatus.INVALID);

        private static SparseArray<PDFSignatureConstants.CertStatus> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        private SigStatus mSigStatus;
        /**
         * Null until getDisplayString first runs.
         */
        private String mStrVal = null;

        CertStatus(int libVal, int strId, SigStatus sigStatus) {
            mLibVal = libVal;
            mStrResId = strId;
            mSigStatus = sigStatus;
        }

        /**
         * Caches the resource text in the constant on first use.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        /**
         * Maps 0 through 10; for example, fromLib(11) gives null.
         */
        public static PDFSignatureConstants.CertStatus fromLib(final int libVal) {
            return mLibValueMap.get(libVal);
        }

        /**
         * Returns the SigStatus fixed at construction, never null for a constant.
         */
        public final SigStatus toSigStatus() {
            return mSigStatus;
        }

        static {
            for (final PDFSignatureConstants.CertStatus status : CertStatus.values()) {
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Certificate key-usage flag with the single-bit values 1 through 256 and no zero constant.
     * The lookup holds only single bits: fromLib(0) and a combined value such as 3,
     * DIGITAL_SIGNATURE | NON_REPUDIATION, both give null.
     */
    public enum CertKeyUsage implements PDFLibConstants.PDFLibConst {
        DIGITAL_SIGNATURE(1,
                R.string.pdf_cert_key_usage_digital_signature),
        NON_REPUDIATION(2,
                R.string.pdf_cert_key_usage_non_repudiation),
        KEY_ENCIPHERMENT(4,
                R.string.pdf_cert_key_usage_key_encipherment),
        DATA_ENCIPHERMENT(8,
                R.string.pdf_cert_key_usage_data_encipherment),
        KEY_AGREEMENT(16,
                R.string.pdf_cert_key_usage_key_agreement),
        KEY_CERT_SIGN(32,
                R.string.pdf_cert_key_usage_key_cert_sign),
        CRL_SIGN(64,
                R.string.pdf_cert_key_usage_crl_sign),
        ENCIPHER_ONLY(128,
                R.string.pdf_cert_key_usage_encipher_only),
        DECIPHER_ONLY(256,
                R.string.pdf_cert_key_usage_decipher_only),
        ;
        private static SparseArray<PDFSignatureConstants.CertKeyUsage> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        /**
         * Null until the first getDisplayString call.
         */
        private String mStrVal = null;

        CertKeyUsage(int libVal, int strId) {
            mLibVal = libVal;
            mStrResId = strId;
        }

        /**
         * Loads the resource once and returns the stored copy after that.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        /**
         * No default is given, so any value that is not exactly one of the nine bits gives null.
         */
        public static PDFSignatureConstants.CertKeyUsage fromLib(final int libVal) {
            return mLibValueMap.get(libVal);
        }

        static {
            // Each bit is registered once; no two constants share a value.
            for (final PDFSignatureConstants.CertKeyUsage status : CertKeyUsage.values()) {
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Extended key-usage flag with the single-bit values 1 through 128 and no zero or fallback
     * constant; combined values are not keys.
     */
    public enum CertXKeyUsage implements PDFLibConstants.PDFLibConst {
        SERVER_AUTH(1,
                R.string.pdf_cert_xkey_usage_server_auth),
        CLIENT_AUTH(2,
                R.string.pdf_cert_xkey_usage_client_auth),
        EMAIL_PROTECTION(4,
                R.string.pdf_cert_xkey_usage_email_protection),
        CODE_SIGN(8,
                R.string.pdf_cert_xkey_usage_code_sign),
        SGC(16,
                R.string.pdf_cert_xkey_usage_sgc),
        OCSP_SIGN(32,
                R.string.pdf_cert_xkey_usage_ocsp_sign),
        TIMESTAMP(64,
                R.string.pdf_cert_xkey_usage_timestamp),
        DVCS(128,
                R.string.pdf_cert_xkey_usage_dvcs),
        ;
        private static SparseArray<PDFSignatureConstants.CertXKeyUsage> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        /**
         * Null until getDisplayString first loads the resource.
         */
        private String mStrVal = null;

        CertXKeyUsage(int libVal, int strId) {
            mLibVal = libVal;
            mStrResId = strId;
        }

        /**
         * Caches the text on first use, like the other enums.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        /**
         * Example: fromLib(64) gives TIMESTAMP, and fromLib(65) gives null.
         */
        public static PDFSignatureConstants.CertXKeyUsage fromLib(final int libVal) {
            return mLibValueMap.get(libVal);
        }

        static {
            for (final PDFSignatureConstants.CertXKeyUsage status : CertXKeyUsage.values()) {
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Certificate extension kind with the consecutive values 0 through 17, not bits. UNKNOWN is an
     * ordinary key at 0 and is not used as a fallback.
     */
    public enum CertExtensionType implements PDFLibConstants.PDFLibConst {
        UNKNOWN(0,
                R.string.pdf_cert_extn_type_unknown),
        AUTHORITY_KEY_IDENTIFIER(1,
                R.string.pdf_cert_extn_type_authority_key_identifier),
        SUBJECT_KEY_IDENTIFIER(2,
                R.string.pdf_cert_extn_type_subject_key_identifier),
        KEY_USAGE(3,
                R.string.pdf_cert_extn_type_key_usage),
        CERTIFICATE_POLICIES(4,
                R.string.pdf_cert_extn_type_certificate_policies),
        POLICY_MAPPINGS(5,
                R.string.pdf_cert_extn_type_policy_mappings),
        SUBJECT_ALTERNATIVE_NAME(6,
                R.string.pdf_cert_extn_type_subject_alternative_name),
        ISSUER_ALTERNATIVE_NAME(7,
                R.string.pdf_cert_extn_type_issuer_alternative_name),
        SUBJECT_DIRECTORY_ATTRIBUTES(8,
                R.string.pdf_cert_extn_type_subject_directory_attributes),
        BASIC_CONSTRAINTS(9,
                R.string.pdf_cert_extn_type_basic_constraints),
        NAME_CONSTRAINTS(10,
                R.string.pdf_cert_extn_type_name_constraints),
        POLICY_CONSTRAINTS(11,
                R.string.pdf_cert_extn_type_policy_constraints),
        EXTENDED_KEY_USAGE(12,
                R.string.pdf_cert_extn_type_extended_key_usage),
        CRL_DISTRIBUTION_POINTS(13,
                R.string.pdf_cert_extn_type_crl_distribution_points),
        INHIBIT_ANY_POLICY(14,
                R.string.pdf_cert_extn_type_inhibit_any_policy),
        FRESHEST_CRL(15,
                R.string.pdf_cert_extn_type_freshest_crl),
        AUTHORITY_INFORMATION_ACCESS(16,
                R.string.pdf_cert_extn_type_authority_information_access),
        SUBJECT_INFORMATION_ACCESS(17,
                R.string.pdf_cert_extn_type_subject_information_access),
        ;

        private static SparseArray<PDFSignatureConstants.CertExtensionType> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        /**
         * Null until the first getDisplayString call.
         */
        private String mStrVal = null;

        CertExtensionType(int libVal, int strId) {
            mLibVal = libVal;
            mStrResId = strId;
        }

        /**
         * Reads the resource once and keeps the result in the constant.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        /**
         * fromLib(0) gives UNKNOWN because 0 is a key, but fromLib(18) gives null.
         */
        public static PDFSignatureConstants.CertExtensionType fromLib(final int libVal) {
            return mLibValueMap.get(libVal);
        }

        static {
            // Fills the lookup with all 18 constants when the class initializes.
            for (final PDFSignatureConstants.CertExtensionType status : CertExtensionType.values()) {
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Modification-detection status with the consecutive values 0 through 3; its lookup returns
     * null, not UNKNOWN, for any other value.
     */
    public enum MDStatus implements PDFLibConstants.PDFLibConst {
        UNKNOWN(0,
                R.string.pdf_sig_md_status_unknown),
        UNMODIFIED(1,
                R.string.pdf_sig_md_status_unmodified),
        MODIFIED_LEGAL(2,
                R.string.pdf_sig_md_status_modified_legal),
        MODIFIED_ILLEGAL(3,
                R.string.pdf_sig_md_status_modified_illegal),
        ;
        private static SparseArray<PDFSignatureConstants.MDStatus> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        /**
         * Null until getDisplayString first loads the resource.
         */
        private String mStrVal = null;

        MDStatus(int libVal, int strId) {
            mLibVal = libVal;
            mStrResId = strId;
        }

        /**
         * Loads the resource once and returns the stored copy after that.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        /**
         * Maps only 0 through 3.
         */
        public static PDFSignatureConstants.MDStatus fromLib(final int libVal) {
            return mLibValueMap.get(libVal);
        }

        static {
            for (final PDFSignatureConstants.MDStatus status : MDStatus.values()) {
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }

    /**
     * Reason attached to a modification-detection result, with the consecutive values 0 through 30
     * in declaration order, so ordinal() equals the library value for every constant.
     */
    public enum MDReason implements PDFLibConstants.PDFLibConst {
        UNKNOWN(0,
                R.string.pdf_sig_md_reason_unknown),
        ROOT_OBJ(1,
                R.string.pdf_sig_md_reason_root_obj),
        CATALOG(2,
                R.string.pdf_sig_md_reason_catalog),
        TRAILING_DICT(3,
                R.string.pdf_sig_md_reason_trailing_dict),
        ADDITIONAL_ACTIONS(4,
                R.string.pdf_sig_md_reason_additional_actions),
        LEGAL(5,
                R.string.pdf_sig_md_reason_legal),
        PERMS(6,
                R.string.pdf_sig_md_reason_perms),
        PAGES(7,
                R.string.pdf_sig_md_reason_pages),
        NAMES(8,
                R.string.pdf_sig_md_reason_names),
        INFO_DICT(9,
                R.string.pdf_sig_md_reason_info_dict),
        PAGE_TEMPLATE_NAME(10,
                R.string.pdf_sig_md_reason_page_template_name),
        SPAWN_TEMPLATE(11,
                R.string.pdf_sig_md_reason_spawn_template),
        PAGE(12,
                R.string.pdf_sig_md_reason_page),
        PAGE_MISMATCH(13,
                R.string.pdf_sig_md_reason_page_mismatch),
        PAGE_ADD(14,
                R.string.pdf_sig_md_reason_page_add),
        PAGE_NO_TEMPLATE(15,
                R.string.pdf_sig_md_reason_page_no_template),
        ANNOTATIONS(16,
                R.string.pdf_sig_md_reason_annotations),
        ANNOTATION_CREATE(17,
                R.string.pdf_sig_md_reason_annotation_create),
        ANNOTATION_DELETE(18,
                R.string.pdf_sig_md_reason_annotation_delete),
        ANNOTATION_MODIFY(19,
                R.string.pdf_sig_md_reason_annotation_modify),
        ANNOTATION_MODIFY_TYPE(20,
                R.string.pdf_sig_md_reason_annotation_modify_type),
        FORM_FIELD_ADD(21,
                R.string.pdf_sig_md_reason_form_field_add),
        FORM_FIELD_DELETE(22,
                R.string.pdf_sig_md_reason_form_field_delete),
        FORM_FIELD_FILL_IN(23,
                R.string.pdf_sig_md_reason_form_field_fill_in),
        FORM_FIELD_MODIFY(24,
                R.string.pdf_sig_md_reason_form_field_modify),
        SIGNATURE_ADD(25,
                R.string.pdf_sig_md_reason_signature_add),
        SIGNATURE_SIGN(26,
                R.string.pdf_sig_md_reason_signature_sign),
        SIGNATURE_CLEAR(27,
                R.string.pdf_sig_md_reason_signature_clear),
        SIGNATURE_MODIFY(28,
                R.string.pdf_sig_md_reason_signature_modify),
        EMBEDDED_FILES(29,
                R.string.pdf_sig_md_reason_embedded_files),
        TEMPLATES(30,
                R.string.pdf_sig_md_reason_templates),
        ;
        private static SparseArray<PDFSignatureConstants.MDReason> mLibValueMap = new SparseArray<>();
        private final int mLibVal;
        private final int mStrResId;
        /**
         * Null until the first getDisplayString call.
         */
        private String mStrVal = null;

        MDReason(int libVal, int strId) {
            mLibVal = libVal;
            mStrResId = strId;
        }

        /**
         * Caches the resource text on first use, so it stays fixed to the first Context's
         * resources.
         */
        public final String getDisplayString(final Context context) {
            if (mStrVal == null) {
                mStrVal = context.getResources().getString(mStrResId);
            }

            return mStrVal;
        }

        public final int toLib() {
            return mLibVal;
        }

        /**
         * Values outside 0 through 30 give null; 0 gives UNKNOWN only because it is a real key.
         */
        public static PDFSignatureConstants.MDReason fromLib(final int libVal) {
            return mLibValueMap.get(libVal);
        }

        static {
            // Registers all 31 reasons; the values are distinct, so no entry is replaced.
            for (final PDFSignatureConstants.MDReason status : MDReason.values()) {
                mLibValueMap.put(status.mLibVal, status);
            }
        }
    }
}
