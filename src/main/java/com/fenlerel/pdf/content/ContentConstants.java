package com.fenlerel.pdf.content;

/**
 * The kinds of content profiles (a drawn signature), how their content is stored, and how content
 * is fitted into a box.
 */
public class ContentConstants {

    public enum ContentProfileType {
        UNKNOWN(0),
        SIGNATURE(1);

        private final int persistent;

        ContentProfileType(int persistent) {
            this.persistent = persistent;
        }

        public final int toPersistent() {
            return persistent;
        }

        public static ContentProfileType fromPersistent(int value) {
            for (ContentProfileType t : values())
                if (t.persistent == value)
                    return t;
            return UNKNOWN;
        }

        /** The name a stamp of this kind of profile gets. */
        public final String getDefaultStampName() {
            return this == SIGNATURE ? "Signature" : "Stamp";
        }

        public final int getEditorTitleResId() {
            return com.fenlerel.pdf.R.string.pdf_title_content_editor_sig;
        }

        public final int getProfilesListTitleResId() {
            return com.fenlerel.pdf.R.string.pdf_title_content_profiles_sig;
        }

        public final int getProfilesListEmptyResId() {
            return com.fenlerel.pdf.R.string.pdf_content_profiles_none;
        }

        public final int getProfileCopiedResId() {
            return com.fenlerel.pdf.R.string.pdf_msg_content_profile_copied;
        }

        public final int getProfileDeleteTitleResId() {
            return com.fenlerel.pdf.R.string.pdf_title_content_profile_delete;
        }

        public final int getProfileDeleteMsgResId() {
            return com.fenlerel.pdf.R.string.pdf_msg_content_profile_delete;
        }
    }

    public enum ContentProfileStreamType {
        UNKNOWN(0),
        XML(1),
        PNGB64(2);

        private final int persistent;

        ContentProfileStreamType(int persistent) {
            this.persistent = persistent;
        }

        public final int toPersistent() {
            return persistent;
        }

        public static ContentProfileStreamType fromPersistent(int value) {
            for (ContentProfileStreamType t : values())
                if (t.persistent == value)
                    return t;
            return UNKNOWN;
        }
    }

    /**
     * How content is put into a box: FIT_CENTER scales it to fit, keeping its proportions, and
     * centres it; FIT_NONE keeps its size.
     */
    public enum ContentFitType {
        FIT_NONE(0),
        FIT_CENTER(1);

        private final int lib;

        ContentFitType(int lib) {
            this.lib = lib;
        }

        public final int toLib() {
            return lib;
        }
    }
}
