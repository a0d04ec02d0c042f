package com.dalnevia.office.filesList;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.fenlerel.connect.common.files.FileId;

import java.io.IOException;
import java.io.InputStream;

/**
 * One row of a file list: a file, a folder or a special location, addressed by its uri. BaseEntry
 * holds the common implementation.
 * An entry goes into intents' extras as it is (the music player's broadcasts), so it is
 * serializable.
 */
public interface IListEntry extends java.io.Serializable {

    Uri ROOT_URI = Uri.parse("root://");
    Uri HOME_URI = Uri.parse("os_home://");
    /** Drawer locations that open next to the current window in multi-window mode. */
    Uri MULTI_WINDOW_URI = Uri.parse("multi_window://");
    Uri MULTI_WINDOW_SECONDARY_URI = Uri.parse("multi_window://secondary");
    Uri HOME_BROWSER_URI = Uri.parse("os_home://browser");
    Uri HOME_COMPONENT_URI = Uri.parse("os_home_component://");
    Uri MODULE_URI = HOME_COMPONENT_URI;
    Uri CHATS_URI = Uri.parse("chats://");
    Uri BROWSE_URI = Uri.parse("browse://");
    Uri OPEN_URI = Uri.parse("open://");
    Uri CREATE_DOCUMENT_URI = Uri.parse("create_document://");
    Uri TEMPLATES_URI = Uri.parse("templates://");
    Uri TEMPLATES_NEW_URI = Uri.parse("templates://new");
    Uri TEMPLATES_PICK_URI = Uri.parse("templates://pick");
    Uri ACCOUNT_URI = Uri.parse("account://");
    Uri CLOUD_URI = Uri.parse("cloud://");
    Uri CLOUD_ROOT_URI = Uri.parse("account://mscloud");
    Uri FTP_URI = Uri.parse("ftp://");
    Uri SMB_URI = Uri.parse("smb://");
    Uri WEBDAV_URI = Uri.parse("webdav://");
    Uri REMOTE_FILES_URI = Uri.parse("remotefiles://");
    Uri REMOTE_SHARES_URI = Uri.parse("remoteshares://");
    Uri VERSIONS_URI = Uri.parse("versions://");
    Uri BOOKMARKS_URI = Uri.parse("bookmarks://");
    /** An installed application's location is this and its package name. */
    String APPLICATION_URI_PREFIX = "application://";
    Uri SETTINGS_URI = Uri.parse("settings://");
    Uri HELP_FEEDBACK_URI = Uri.parse("help_feedback://");
    Uri PREMIUM_URI = Uri.parse("go_premium://");
    Uri OUR_APPS_URI = Uri.parse("our_apps://");
    Uri MESSAGE_CENTER_URI = Uri.parse("message_center://");
    Uri EXCHANGE_URI = Uri.parse("exchange://");
    Uri FALLBACK_PARENT_URI = Uri.parse("file:///");

    String getName();

    /**
     * The name of the file the entry stands for, extension included.
     */
    default String getFileName() {
        return getName();
    }

    Uri getUri();

    /** The path of the entry's uri. */
    default String getPath() {
        return getUri().getPath();
    }

    boolean isDirectory();

    /** Last modification time in ms; 0 when unknown. */
    default long getLastModified() {
        return 0L;
    }

    /** Same as getLastModified under the name the lists use. */
    default long getTimestamp() {
        return getLastModified();
    }

    long getSize();

    /** Same as getSize under the name the lists use. */
    default long getFileSize() {
        return getSize();
    }

    default InputStream openInputStream() throws IOException {
        throw new IOException("no content");
    }

    default void deleteSync() throws Throwable {
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes the entry (a folder must be empty); a failure is thrown unchecked, with the cause.
     */
    default void delete() {
        try {
            deleteSync();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t.getMessage(), t);
        }
    }

    /** An encrypted entry that can be opened here. */
    default boolean isSecured() {
        return isEncrypted();
    }

    default boolean hasThumbnail() {
        return false;
    }

    String getExtension();

    void setupIcon();

    boolean isSameAs(IListEntry other);

    boolean isLockable();

    boolean hasKnownSize();

    int getLayoutResId();

    void setLayoutResId(int resId);

    int getGridLayoutResId();

    void setGridDirectoryLayoutResId(int resId);

    long getDisplaySize();

    int getIcon();

    Bitmap getThumbnail(int width, int height);

    Uri getParentUri();

    void rename(String name);

    Drawable getIconDrawable();

    int getIconRes();

    void markUseOpenWith();

    boolean isUseOpenWith();

    void setUseOpenAs(boolean value);

    boolean isUseOpenAs();

    long getModifiedTime();

    void setXargs(Bundle xargs);

    Bundle getXargs();

    String getLowerCaseName();

    String getDetailText(boolean showParentName);

    String getDisplayName();

    void setOriginalName(String originalFileName);

    String getAltName();

    String getExtraText();

    String getUriString();

    /**
     * Key of the entry's cached thumbnail; with getCacheVersion it changes when the file does.
     */
    default String getCacheId() {
        return getUriString();
    }

    default long getCacheVersion() {
        return getTimestamp();
    }

    boolean isMarked();

    boolean isFocusable();

    boolean isClickable();

    /** Whether the entry opens itself when tapped (it is then a View.OnClickListener). */
    default boolean handlesClick() {
        return false;
    }

    /**
     * Shows the entry in a list row; the default shows nothing.
     */
    default void bindView(com.dalnevia.libfilemng.fragment.base.EntryViewHolder holder) {
    }

    /**
     * The place among entries sorted by order (lower first); 0 by default.
     */
    default int getOrder() {
        return 0;
    }

    /**
     * Makes sure the entry's details (name, type, size) are read before it is opened; entries that
     * know them already do nothing.
     */
    default void ensureResolved() {
    }

    /**
     * Whether the entry may be deleted or renamed; rows that are not files (drawer, toggles) may
     * not.
     */
    default boolean isDeletable() {
        return canDelete();
    }

    /** As isDeletable: the name the chat rows give it. */
    default boolean canDelete() {
        return false;
    }

    /** Whether the entry's content can be written; rows that are not files can't. */
    default boolean isWritable() {
        return false;
    }

    default boolean isRenamable() {
        return false;
    }

    /**
     * Reads the entry's state again (size, time); nothing to read by default.
     */
    default void refresh() {
    }

    /**
     * The entry's content; null for entries that have none.
     */
    default InputStream getInputStream() throws IOException {
        return null;
    }

    boolean isEncryptedName();

    boolean isEncrypted();

    InputStream openStream() throws IOException;

    InputStream openStream(String origName) throws IOException;

    int getTypeStringRes();

    int getDeleteMessageRes();

    int getPropertiesTitleRes();

    String getMimeType();

    CharSequence getDescription();

    void setEnabled2(boolean enabled);

    boolean isSelectable();

    void setBookmark(boolean bookmark);

    boolean isGroupShared();

    FileId getFileId();

    boolean isShared();

    boolean isAvailableInNetwork();

    String getSecondaryText();
}
