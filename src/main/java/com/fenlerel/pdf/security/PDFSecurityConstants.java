package com.fenlerel.pdf.security;

import android.content.Context;
import android.util.SparseArray;

import com.fenlerel.pdf.PDFLibConstants;
import com.fenlerel.pdf.R;

import java.util.EnumSet;

/**
 * Each enum here pairs a native library value with a persistent value and a lazily loaded display
 * string. For every constant shown, the two values are equal.
 */
public class PDFSecurityConstants
{
    /**
     * Flags, specifying various document permissions.
     */
    public enum SecPermission implements PDFLibConstants.PDFLibPersConst
    {
        /** Empty permission flag without a display string. */
        EMPTY(0, 0, 0),

        /** No permissions. */
        NONE               (0x00,    0x00, R.string.pdf_sec_perm_none),
        /** Only low quality printing is permitted */
        PRINT_LQ           (0x04,    0x04, R.string.pdf_sec_perm_print_lq),
        /** High quality printing is permitted */
        PRINT_HQ           (0x800,   0x800, R.string.pdf_sec_perm_print_hq),
        /** Extraction of document content for accessibility for disabilities is permitted */
        EXTRACT_FOR_DISABILITY (0x200, 0x200, R.string.pdf_sec_perm_extact_for_disability),
        /** Document content extraction is permitted */
        EXTRACT            (0x10,    0x10, R.string.pdf_sec_perm_extract),
        /** Filling in forms is permitted */
        FORM_FILL_IN       (0x100,   0x100, R.string.pdf_sec_perm_form_fill_in),
        /** Annotations and forms modification is permitted */
        ANNOT_FORM_FILL_IN (0x20,    0x20, R.string.pdf_sec_perm_annot_form_fill_in),
        /** Document assembly is permitted */
        DOCUMENT_ASSEMBLY  (0x400,   0x400, R.string.pdf_sec_perm_document_assembly),
        /** General modifications are permitted */
        GENERAL_MODIFY     (0x08,    0x08, R.string.pdf_sec_perm_general_modify);

        /**
         * @return Value of the permission flag as defined in library.
         */
        @Override
        public final int toLib() {
            return mLibVal;
        }

        /**
         * @return Value of the permission flag used for persistence.
         */
        @Override
        public final int toPersistent() {return mPersistentVal;}

        /**
         * @return Permission flag corresponding to the value passed as parameter.
         * Value passed corresponds to the value of the permission flag as defined in library object.
         */
        public static SecPermission fromLib(int libVal) {
            // Returns null for a value with no constant. Value 0 yields NONE, never EMPTY, because
            // NONE is put into the map after EMPTY.
            return mLibValueMap.get(libVal);
        }


        /**
         * @return Permission flag corresponding to the value passed as parameter.
         * Value passed refers to the persistent value of the permission flag.
         */
        public static SecPermission fromPersistent(int persistentVal){
            // Unknown persistent values fall back to NONE instead of null. Value 0 also yields
            // NONE.
            return mPersistentValueMap.get(persistentVal, NONE);
        }

        /**
         * Creates set of permission flags from flags defined in library as a combination of flag values
         * combined with bitwise OR.
         * @param libSet Library flag values combined with bitwise OR.
         * @return Set of permission flags from flags defined in library.
         */
        public static EnumSet<SecPermission> fromLibSet(int libSet) {
            EnumSet<SecPermission> s = EnumSet.noneOf(SecPermission.class);
            for (int j = 0; j < values().length; j++) {
                SecPermission v = values()[j];
                // EMPTY and NONE have value 0, so they never match and are never added. A libSet
                // of 0 gives an empty set, not {NONE}, and bits with no constant are dropped.
                // Example: 0x814 gives PRINT_LQ, EXTRACT and PRINT_HQ.
                if((v.toLib() & libSet) != 0){
                    s.add(v);
                }
            }
            return s;
        }

        /**
         * Creates a combination of permission flags combined with bitwise OR.
         * @param set set of permission elements.
         * @return Permission flags as defined in library combined with bitwise OR.
         */
        public static int  toLibSet(EnumSet<SecPermission> set) {
            int lib = 0;
            // EMPTY and NONE add no bits. Example: {PRINT_LQ, EXTRACT} gives 0x04 | 0x10 = 0x14,
            // and an empty set gives 0.
            for (SecPermission p : set)
                lib |= p.toLib();
            return lib;
        }


        @Override
        public final String getDisplayString(Context ctx) {
            // The string is cached on the shared constant, so the first Context's resources decide
            // it and later calls ignore ctx. EMPTY has resource id 0 and gets an empty string
            // without a resource lookup.
            if (mStrVal == null) {
                if (mStrResId != 0)
                    mStrVal = ctx.getResources().getString(mStrResId);
                else  // no display string
                    mStrVal = "";
            }
            return mStrVal;
        }

        SecPermission(int libVal, int persistentVal, int resId) {
            mLibVal = libVal;
            mStrResId = resId;
            mPersistentVal = persistentVal;
        }


        private String mStrVal = null;
        private final int  mLibVal;
        private final int mStrResId;
        private final int  mPersistentVal;



        /**
         * These maps must be declared above the static block, because static initialisers run in
         * text order and the block needs them already created. The block runs after all constants
         * are built, so values() is complete.
         */
        private static SparseArray<SecPermission> mLibValueMap = new SparseArray<SecPermission>();
        private static SparseArray<SecPermission> mPersistentValueMap = new SparseArray<SecPermission>();
        static {
            // A later constant overwrites an earlier one with the same key. This is how NONE
            // replaces EMPTY under 0 in both maps.
            for (int n = 0, N = values().length; n < N; ++n) {
                SecPermission v = values()[n];
                mLibValueMap.put(v.mLibVal, v);
                mPersistentValueMap.put(v.mPersistentVal, v);
            }
        }

    }

    /**
     * The security handler types.
     */
    public enum SecType implements PDFLibConstants.PDFLibPersConst
    {
        /** Generic security handler which does not restrict access to the document in any way */
        NONE     (1, 1, R.string.pdf_sec_type_none),
        /**
         * Standard security handler which restricts document access based on password and
         * encryption provided on a particular document
         */
        STANDARD (2, 2, R.string.pdf_sec_type_standard);


        /**
         * @return Value of the security type that is defined in library.
         */
        @Override
        public final int toLib() {
            return mLibVal;
        }

        /**
         * @return Value of the security type used for persistence.
         */
        @Override
        public final int toPersistent() {return mPersistentVal;}


        /**
         * @return Security type corresponding to the value passed as parameter.
         * Value passed corresponds to the value of security type that is defined in library.
         */
        public static SecType fromLib(int libVal) {
            // Returns null for a value with no constant.
            return mLibValueMap.get(libVal);
        }

        /**
         * @return Security type corresponding to the value passed as parameter.
         * Value passed refers to the persistent value of the security type.
         */
        public static SecType fromPersistent(int persistentVal){
            // Unknown persistent values fall back to NONE, whereas fromLib returns null.
            return mPersistentValueMap.get(persistentVal, NONE);
        }

        @Override
        public final String getDisplayString(Context ctx) {
            if (mStrVal == null) {
                // Every SecType has a real resource id, so unlike SecPermission there is no zero
                // check. The first Context used decides the cached string.
                mStrVal = ctx.getResources().getString(mStrResId);
            }
            return mStrVal;
        }

        SecType(int libVal, int persistentVal, int resId) {
            mLibVal = libVal;
            mStrResId = resId;
            mPersistentVal = persistentVal;
        }

        private String mStrVal = null;
        private final int  mLibVal;
        private final int  mStrResId;
        private final int  mPersistentVal;

        private static SparseArray<SecType> mLibValueMap = new SparseArray<SecType>();
        private static SparseArray<SecType> mPersistentValueMap = new SparseArray<SecType>();
        static {
            for (int n = 0, N = values().length; n < N; ++n) {
                SecType v = values()[n];
                mLibValueMap.put(v.mLibVal, v);
                mPersistentValueMap.put(v.mPersistentVal, v);
            }
        }

    }

    /**
     * Encryption methods for a security handler, with the same library and persistent mapping
     * rules as SecType.
     */
    public enum CryptMethod implements PDFLibConstants.PDFLibPersConst
    {
        /** No encryption */
        NONE    (1, 1, R.string.pdf_sec_crypt_method_none),
        /** Version 2 encryption */
        V2      (2, 2, R.string.pdf_sec_crypt_method_v2),
        /** Version V2 AES crypt */
        AESV2   (3, 3, R.string.pdf_sec_crypt_method_aesv2),
        /** Version V3 AES crypt */
        AESV3   (4, 4, R.string.pdf_sec_crypt_method_aesv3);

        /**
         * @return Value of the crypt method parameter as defined in library.
         */
        @Override
        public final int toLib() {
            return mLibVal;
        }

        /**
         * @return Value of the crypt method parameter used for persistence.
         */
        @Override
        public final int toPersistent() {return mPersistentVal;}


        /**
         * @return Crypt method parameter corresponding to the value passed as parameter.
         * Value passed corresponds to the value of the crypt method parameter as defined in library.
         */
        public static CryptMethod fromLib(int libVal) {
            // Returns null for an unknown value. PDFSecurityHandler.exportSecProfile stores that
            // null in the profile as is.
            return mLibValueMap.get(libVal);
        }


        /**
         * @return Crypt method parameter corresponding to the value passed as parameter.
         * Value passed refers to the persistent value of the crypt method parameter.
         */
        public static CryptMethod fromPersistent(int persistentVal){
            // Unknown persistent values fall back to NONE.
            return mPersistentValueMap.get(persistentVal, NONE);
        }


        @Override
        public final String getDisplayString(Context ctx) {
            if (mStrVal == null) {
                mStrVal = ctx.getResources().getString(mStrResId);
            }
            return mStrVal;
        }

        CryptMethod(int libVal, int persistentVal, int resId) {
            mLibVal = libVal;
            mStrResId = resId;
            mPersistentVal = persistentVal;
        }

        private String mStrVal = null;
        private final int  mLibVal;
        private final int  mStrResId;
        private final int  mPersistentVal;

        private static SparseArray<CryptMethod> mLibValueMap = new SparseArray<CryptMethod>();
        private static SparseArray<CryptMethod> mPersistentValueMap = new SparseArray<CryptMethod>();
        static {
            for (int n = 0, N = values().length; n < N; ++n) {
                CryptMethod v = values()[n];
                mLibValueMap.put(v.mLibVal, v);
                mPersistentValueMap.put(v.mPersistentVal, v);
            }
        }

    }

}
