/*
 * Supplies the shared behaviour of file list entries: lazily cached values derived from the name
 * (extension, lowercase name, MIME type, dated description, icon), detection of secured entries,
 * and binding an entry onto a reused list or grid row. Detection runs through isEncrypted, which
 * checks crypto availability, lockability and the name before reading the file header once and
 * caching the outcome and the decrypted name. getDisplayName, getExtension, getLowerCaseName,
 * getDisplaySize and openStream all depend on that result. rename clears the name-derived caches
 * so they are rebuilt from the new name. Static helpers format dates and sizes and classify ZIP
 * and RAR archives.
 */
package com.dalnevia.libfilemng.entry;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlerel.android.AppContext;
import com.fenlerel.connect.common.files.FileId;
import com.fenlerel.util.FileUtils;
import com.fenlerel.util.StreamUtils2;
import com.dalnevia.android.ui.ImageViewThemed;
import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.libfilemng.ContextUtils;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.cryptography.CryptoSettings;
import com.dalnevia.libfilemng.cryptography.encrypted.EncryptedFiles;
import com.dalnevia.libfilemng.cryptography.encrypted.EncryptedName;
import com.dalnevia.libfilemng.cryptography.encrypted.EncryptedStreams;
import com.dalnevia.libfilemng.cryptography.encrypted.SecuredNames;
import com.dalnevia.libfilemng.fragment.ListFilter;
import com.dalnevia.libfilemng.filters.FileExtFilter;
import com.dalnevia.libfilemng.visibility.VisibilityChecker;
import com.dalnevia.libfilemng.fragment.base.DirViewConfig;
import com.dalnevia.libfilemng.fragment.base.DirViewMode;
import com.dalnevia.libfilemng.fragment.base.EntryViewHolder;
import com.dalnevia.libfilemng.fragment.base.ThumbnailLoader;
import com.dalnevia.office.CollaborationSettings;
import com.dalnevia.office.filesList.IListEntry;
import com.dalnevia.office.onlineDocs.AccountType;
import com.dalnevia.office.util.DialogUtils;
import com.dalnevia.office.util.EmailUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;

public abstract class BaseEntry implements IListEntry {

    /**
     * Date templates; formatDateWith turns them into locale-ordered patterns on API 18 and newer
     * and uses them literally on older releases.
     */
    private static String shortDatePattern = "MMM d";
    private static String shortYearDatePattern = "MMM d yyyy";
    private static String dateTimePattern = "MMM d yyyy, H:mm";
    private static String dateTimePatternKHour = "MMM d yyyy, k:mm";
    protected static String noYearDateTimePattern = "MMM d, H:mm";
    protected static String noYearDateTimePatternKHour = "MMM d, k:mm";
    /**
     * Resolved once when the class is initialised, so AppContext must already hold the application
     * context before any entry class is loaded.
     */
    private static final int indicatorMarginPx = AppContext.get().getResources().getDimensionPixelSize(R.dimen.fb_list_item_indicator_margin);

    /**
     * Row layout for list mode; the one-argument constructor replaces it, and setLayoutResId can
     * change it later.
     */
    public int _layoutResId = R.layout.file_list_item_two_rows;
    protected int _gridLayoutResId = R.layout.file_grid_item;
    protected int _gridDirectoryLayoutResId = R.layout.file_grid_item_directory;
    /**
     * Icon resource; 0 means not yet chosen, and setupIcon fills it unless a subclass has already
     * set a positive value.
     */
    public int _icon = 0;

    public BaseEntry(int layoutResId) {
        _layoutResId = layoutResId;
    }

    public BaseEntry() {
    }

    /**
     * Cached extension, derived from the display name (the decrypted name for secured files);
     * directories leave it null.
     */
    private String ext;

    @Override
    public String getExtension() {
        if (this.ext != null) {
            return this.ext;
        }
        if (isDirectory()) {
            return null;
        }
        String name = getDisplayName();
        if (name == null) {
            return null;
        }
        this.ext = FileUtils.getExtensionNoDot(name);
        return this.ext;
    }

    /**
     * Caches for the lowercase current name, the lowercase decrypted name and the decrypted name
     * itself; rename resets all of them.
     */
    private String nameToLower;
    private boolean setupDone;
    private String _originalFileName;
    private String _originalFileNameToLower;

    private String _resolvedMimeType;
    /**
     * desc is valid only for the modification time in descMtime, so a new time forces it to be
     * formatted again.
     */
    private long descMtime;
    private String desc;

    /**
     * Header read from a secured file, holding the original name and the header size; null until
     * it has been read successfully.
     */
    protected EncryptedName _customFileData;
    /**
     * Tri-state cache for isEncrypted: null means not yet worked out.
     */
    private Boolean _canDecrypt;
    private Cipher _decryptionCipher;
    /**
     * Tri-state cache of the locked-signature check; it stays null if reading the stream failed,
     * so the next check tries again.
     */
    private Boolean mIsLockedFileSignature;
    private Bundle xargs;


    /**
     * Drives isFocusable, isClickable and the enabled state of the row's child views in bindView.
     */
    boolean _isEnabled = true;
    boolean _isBookmark;
    private boolean _useOpenWith = false;
    private boolean _useOpenAs = false;

    @Override
    public final void setupIcon() {
        // Runs at most once per entry; setupDone is set before getIcon is called, so the setupIcon
        // call that getIcon makes off the main thread returns at once instead of recursing.
        if (setupDone) {
            return;
        }
        setupDone = true;

        // A positive icon set in advance by a subclass is kept; otherwise folders get the folder
        // drawable and files one chosen by extension.
        if (getIcon() > 0) {
            return;
        }

        if (isDirectory()) {
            _icon = R.drawable.folder;
        } else {
            // getExtension may go through getDisplayName and isEncrypted, which can read the file
            // header, so this can do I/O.
            _icon = FileUtils.getFileIconRes(getExtension());

        }
    }

    /**
     * Two entries match only if class, display name, URI string and description agree; the
     * description holds the formatted modification time, so a changed time makes them differ.
     */
    @Override
    public boolean isSameAs(IListEntry other) {
        if (other == null) return false;
        if (!getClass().equals(other.getClass())) return false;
        if (!TextUtils.equals(getDisplayName(), other.getDisplayName())) return false;
        if (!TextUtils.equals(getUriString(), other.getUriString())) return false;
        if (!TextUtils.equals(getDescription(), other.getDescription())) return false;
        return true;
    }

    @Override
    public boolean isLockable() {
        return false;
    }

    /** Frees what the entry holds (an open file, a client); plain entries hold nothing. */
    public void release() {
    }

    /** Whether the entry is hidden (its name starts with a dot). */
    public boolean isHidden() {
        return getName() != null && getName().startsWith(".");
    }

    public boolean isSymlink() {
        return false;
    }

    public boolean isReadOnly() {
        return false;
    }

    /** The entry's share of a whole (the storage analyzer's), as shown; null for none. */
    protected String getPercent() {
        return null;
    }

    /** The icon the row shows. */
    public int getIconResId() {
        return getIcon();
    }

    /** Undoes the colours a bind of another entry left in the reused row. */
    public void restoreColors(EntryViewHolder holder) {
    }

    /**
     * A size of -1, the default from getSize, marks an unknown size; directories never report a
     * known size.
     */
    @Override
    public boolean hasKnownSize() {
        return !isDirectory() && getSize() != -1;
    }

    @Override
    public final int getLayoutResId() {
        return _layoutResId;
    }

    @Override
    public final void setLayoutResId(int resId) {
        _layoutResId = resId;
    }

    @Override
    public final int getGridLayoutResId() {
        // Directories and files can use different grid layouts, set separately.
        if (isDirectory()) return _gridDirectoryLayoutResId;
        return _gridLayoutResId;
    }

    @Override
    public final void setGridDirectoryLayoutResId(int resId) {
        _gridDirectoryLayoutResId = resId;
    }

    /**
     * For secured files the stored header is subtracted, e.g. raw size 1000 with a 64-byte header
     * gives 936.
     */
    @Override
    public final long getDisplaySize() {
        if (isEncrypted() && !isDirectory()) {
            EncryptedName customFileData = readCustomFileData();
            long headerSize = customFileData.headerSize;
            long size = getSize();
            // When the raw size is not larger than the header, the assertion is signalled and the
            // raw size is returned.
            if (size > headerSize) {
                return size - headerSize;
            }
            UiUtils.ensure(false);
        }
        return getSize();
    }

    @Override
    public int getIcon() {
        // Off the main thread the icon is computed on demand, because working it out may read the
        // file.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            setupIcon();
        } else {
            // On the main thread the icon must already be set up, unless crypto is unavailable,
            // the entry is not lockable or its name is not an encrypted one; in those cases
            // isEncrypted answers without opening the file.
            UiUtils.ensure(setupDone || (!CryptoSettings.isCryptoAvailable() || !isLockable() || !isEncryptedName()));
        }
        return _icon;
    }

    @Override
    public final Bitmap getThumbnail(int width, int height) {
        Bitmap thumb = createThumbnail(width, height);
        if (thumb == null) {
            return null;
        }
        // Only thumbnails larger than the box in either dimension are scaled, e.g. 200x100 into
        // 128x128 is scaled, while 100x100 is returned as is.
        if (thumb.getWidth() > width || thumb.getHeight() > height)
            return FileListEntry.scaleBitmap(width, height, thumb);
        return thumb;
    }

    public Bitmap createThumbnail(int width, int height) {
        return null;
    }


    /**
     * Binds this entry onto a holder that may still show another entry, so each view it touches is
     * explicitly set both visible and hidden, and each value is written even when it matches a
     * default.
     */
    public void bindView(EntryViewHolder holder) {
        DirViewConfig p = holder.config;
        holder.itemView.setEnabled(isEnabledFlag());
        holder.itemView.setFocusable(isFocusable());
        holder.itemView.setActivated(p.selection.isSelected(this));

        // 0 in list mode and 1 in any other mode; it is passed as the image level of the icon,
        // grid icon and secure views so one drawable resource can vary by mode.
        int se = p.viewMode == DirViewMode.List ? 0 : 1;

        // Clears a progress indicator left by an earlier thumbnail load and shows the plain icon
        // again.
        if (holder.thumbProgress() != null) {
            holder.thumbProgress().setVisibility(View.GONE);
            holder.iconView().setVisibility(View.VISIBLE);
        }

        if (holder.iconView() != null) {
            boolean thumbnail = false;
            ImageView target = holder.iconView();

            // Thumbnails are tried only outside list mode and only when the holder's directory
            // enables them.
            if (p.viewMode != DirViewMode.List && holder.dir.isThumbnailsEnabled()) {

                ThumbnailLoader loader = DirViewConfig.thumbnailLoader;
                // The holder itself listens for layout changes, added once per holder; the flag
                // keeps later binds from adding it again.
                if (!holder.listenerAttached) {
                    target.addOnLayoutChangeListener(holder);
                    holder.listenerAttached = true;
                }
                holder.boundIcon = target;
                if (target.getWidth() == 0 || target.getHeight() == 0) {
                    // when view is being added, its size is 0x0 and later it will be relaid out
                } else {
                    // The base key names the entry; the sized key also depends on the directory
                    // and the target view, so the same entry at two sizes has two cache slots.
                    String baseKey = ThumbnailLoader.baseKey(this);
                    String key = ThumbnailLoader.sizedKey(holder.dir, baseKey, target);

                    ThumbnailLoader.log("request", holder, -1, key);

                    Object thumb;
                    thumb = loader.bitmapCache.get(key);
                    // The marker means a load for this key is already running, so the fallback
                    // icon is shown meanwhile.
                    if (thumb == ThumbnailLoader.LOADING_MARKER) {
                        thumbnail = false;
                    } else if (thumb != null) {
                        // show bitmap on the icon view
                        ThumbnailLoader.showBitmap(target, (Bitmap) thumb);
                        thumbnail = true;
                    } else {
                        // fall back to a bitmap cached under the base key
                        thumb = loader.reuseCache.get(baseKey);
                        ThumbnailLoader.log(thumb != null ? "reuse" : "no-reuse", holder, -1, baseKey);
                        if (null != thumb) {
                            // show reused bitmap on the icon view
                            ThumbnailLoader.showBitmap(target, (Bitmap) thumb);
                            thumbnail = true;
                        } else {
                            thumbnail = false;
                        }

                        // At most one task is tracked per key; when a recycled holder asks for a
                        // key another holder started, the task is handed over so its bitmap lands
                        // in the row now showing this entry.
                        ThumbnailLoader.ThumbnailTask task = loader.tasks.get(key);
                        if (task != null) {
                            // The assertion holds because a task that names this holder must be
                            // the one stored as its pending task.
                            if (task.getHolder() == holder) {
                                UiUtils.ensure(holder.pendingTask == task);
                            } else {
                                // the task for this key belongs to another holder; take it over
                                task.setHolder(holder);
                            }
                        } else {
                            // The holder's previous task is detached so its result cannot
                            // overwrite this row with another entry's thumbnail.
                            if (holder.pendingTask != null) {
                                holder.pendingTask.setHolder(null);
                            }
                            task = loader.new ThumbnailTask(holder, holder.dir, key, baseKey);
                            holder.pendingTask = task;
                        }
                    }
                }
            }

            // Fallback when no thumbnail is shown: a drawable from the subclass wins, then the
            // icon resource; an icon of -1 leaves the view's image as it was.
            if (!thumbnail) {

                ThumbnailLoader.log("set-icon", holder, -1, getUri().toString());

                if (holder.iconView() instanceof ImageViewThemed) {
                    ((ImageViewThemed) holder.iconView()).setMakeWhite(isWhiteIcon());
                }

                if (getIconDrawable() != null) {
                    holder.iconView().setImageDrawable(getIconDrawable());
                } else if (getIcon() != -1) {
                    holder.iconView().setImageResource(getIcon());
                    holder.iconView().setImageLevel(se);
                }
            }
        }

        // In grid mode the separate grid icon view always shows the resource icon, with the same
        // mode level.
        if (p.viewMode == DirViewMode.Grid && getIcon() != -1) {
            if (holder.gridIconView() != null) {
                holder.gridIconView().setImageResource(getIcon());
                holder.gridIconView().setImageLevel(se);
            }
        }

        if (holder.nameView() != null) {
            String name = getDisplayName();
            // Names over 256 characters become the first 128, an ellipsis and the last 128, i.e.
            // 257 characters; a 300-character name keeps characters 0 to 127 and 172 to 299.
            if (name != null && name.length() > 256) {
                String res = name.substring(0, 128);
                res += "\u2026" + name.substring(name.length() - 128, name.length());
                name = res;
            }

            holder.itemView.setContentDescription(name);
            holder.nameView().setText(name);
        }

        // detail view text
        if (holder.detailView() != null) {
            // The detail line shows the description when the subclass asks for it there, otherwise
            // the size text when the size is known, otherwise nothing, and an empty result hides
            // the view.
            CharSequence text = "";
            if (isDescriptionShown()) {
                text = getDescription();
            } else if (hasKnownSize()) {
                text = getSizeText();
            } else if (p.viewMode == DirViewMode.List) {
                isDirectory();
            }

            if (TextUtils.isEmpty(text)) {
                holder.detailView().setVisibility(View.GONE);
            } else {
                holder.detailView().setVisibility(View.VISIBLE);
                holder.detailView().setText(text);
            }
        }

        // The separate description line is used only when the detail line is not already showing
        // the description; bookmarked entries get a favourite mark beside it.
        if (!isDescriptionShown() && holder.descView() != null) {
            CharSequence text = getDescription();
            if (!TextUtils.isEmpty(text)) {
                holder.descView().setVisibility(View.VISIBLE);
                holder.descView().setText(text);

                Drawable rightDrawable = null;
                if (_isBookmark) {
                    rightDrawable = DialogUtils.getDrawable(R.drawable.favorite_small);
                }

                // API 17 and older use absolute left placement; newer releases use the relative
                // start side so right-to-left layouts put the mark at the start.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    holder.descView().setCompoundDrawablesWithIntrinsicBounds(rightDrawable, null, null, null);

                } else {
                    holder.descView().setCompoundDrawablesRelativeWithIntrinsicBounds(rightDrawable, null, null, null);
                }
            } else {
                holder.descView().setVisibility(View.GONE);
            }
        }

        // isVisible records whether any indicator is shown, and it decides the container's
        // visibility; that visibility is updated only when the holder has a location indicator
        // view.
        if (holder.findView(R.id.indicators_layout) != null) {
            boolean isVisible = false;

            // Indicator used for collaboration entries
            if (CollaborationSettings.isCollaborationEnabled()) {
                if (holder.groupIndicatorView() == null) {
                    // Group indicator is not a part of layout
                } else {
                    if (isGroupShared()) {
                        isVisible = true;
                        holder.groupIndicatorView().setVisibility(View.VISIBLE);
                        holder.groupIndicatorView().setImageResource(R.drawable.ic_group_small);
                    } else {
                        holder.groupIndicatorView().setVisibility(View.GONE);
                    }
                }
            }

            // Indicator used for location entries
            if (holder.indicatorView() == null) {
                // Location indicator is not a part of layout
            } else {
                if (hasLocationIndicator()) {
                    // When the group indicator is showing, the location indicator gets an end
                    // margin to separate them, and none otherwise.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.indicatorView().getLayoutParams();
                    params.setMargins(0, 0, isVisible ? indicatorMarginPx : 0, 0);
                    // Accounts of the MsCloud type get a fixed drawable; every other location asks
                    // the factory, and a resource of 0 hides the indicator.
                    Uri resolvedUri = FileEntryFactory.resolveDisplayUri(getUri(), true);

                    int resId;
                    if (FileEntryFactory.getUriType(resolvedUri).equals("account")
                            && AccountType.MsCloud == AccountType.get(resolvedUri)) {
                        resId = R.drawable.ic_osdrive;
                    } else {
                        resId = FileEntryFactory.getIndicatorRes(resolvedUri);
                    }

                    // The tint uses SRC_IN so only the icon's shape keeps the indicator colour.
                    if (resId != 0) {
                        holder.indicatorView().setVisibility(View.VISIBLE);
                        holder.indicatorView().setImageResource(resId);
                        ContextUtils.applyTheme();
                        holder.indicatorView().setColorFilter(AppContext.get().getResources().getColor(R.color.fb_list_item_indicator_color_dark), PorterDuff.Mode.SRC_IN);

                    } else {
                        holder.indicatorView().setVisibility(View.GONE);
                    }
                    isVisible = true;
                } else {
                    holder.indicatorView().setVisibility(View.GONE);
                }

                holder.findView(R.id.indicators_layout).setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        }

        // The enabled flag is passed to each child view so disabled entries look disabled, not
        // only the row.
        EntryViewHolder.setEnabledFor(holder.nameView(), isEnabledFlag());
        EntryViewHolder.setEnabledFor(holder.detailView(), isEnabledFlag());
        EntryViewHolder.setEnabledFor(holder.descView(), isEnabledFlag());
        EntryViewHolder.setEnabledFor(holder.iconView(), isEnabledFlag());

        EntryViewHolder.setEnabledFor(holder.actionView(), isEnabledFlag());
        if (holder.actionView() != null) {
            holder.actionView().setOnClickListener(holder);
            // The selection control is shown only with checkboxes enabled and multi-select on,
            // and, when crypto is available, not in grid mode over a secured grid.
            if (p.showCheckBox && p.selection.isMultiSelect() && (!CryptoSettings.isCryptoAvailable() || p.viewMode != DirViewMode.Grid || !holder.dir.isGridSecured())) {
                holder.actionView().setVisibility(View.VISIBLE);
                EntryViewHolder.setEnabledFor(holder.actionView(), isEnabledFlag());
            } else {
                holder.actionView().setVisibility(View.GONE);
            }
        }

        if (holder.findView(R.id.entry_item_arrow) != null) {
            if (p.showArrow) {
                holder.findView(R.id.entry_item_arrow).setVisibility(View.VISIBLE);
            } else {
                holder.findView(R.id.entry_item_arrow).setVisibility(View.GONE);
            }
        }

        if (holder.secureView() != null) {
            // The secure toggle needs the config to ask for it, crypto to be available and the
            // entry to be lockable.
            if (p.showSecureIcon && CryptoSettings.isCryptoAvailable() && isLockable()) {
                holder.secureView().setEnabled(true);
                holder.secureView().setOnClickListener(holder);
                holder.secureView().setVisibility(View.VISIBLE);
                if (isEncrypted()) {
                    ImageView imageView = holder.secureView();
                    // Theme icons are looked up once and cached in the shared config, with 0
                    // meaning not yet resolved; the TypedArray is recycled right after reading.
                    if (p.secureIconRes == 0) {
                        TypedArray srcTypedArray = p.view.getContext().obtainStyledAttributes(new int[]{R.attr.fb_secure_files_icon});
                        p.secureIconRes = srcTypedArray.getResourceId(0, 0);
                        srcTypedArray.recycle();
                    }
                    imageView.setImageResource(p.secureIconRes);
                } else {
                    ImageView imageView = holder.secureView();
                    if (p.unsecureIconRes == 0) {
                        TypedArray srcTypedArray = p.view.getContext().obtainStyledAttributes(new int[]{R.attr.fb_unsecure_files_icon});
                        p.unsecureIconRes = srcTypedArray.getResourceId(0, 0);
                        srcTypedArray.recycle();
                    }
                    imageView.setImageResource(p.unsecureIconRes);
                }
                holder.secureView().setImageLevel(se);
            } else {
                holder.secureView().setVisibility(View.GONE);
            }
        }

        // The small badge on thumbnails marks secured entries.
        if (holder.thumbSecureView() != null) {
            if (isEncrypted()) {
                holder.thumbSecureView().setVisibility(View.VISIBLE);
                holder.thumbSecureView().setImageResource(R.drawable.ic_secured_thumb);
            } else {
                holder.thumbSecureView().setVisibility(View.GONE);
            }
        }
    }


    @Override
    public Uri getParentUri() {
        return FileEntryFactory.getParentUri(getUri());
    }

    /**
     * Subclasses that can rename override this; the base throws, so rename fails for them before
     * any cache is cleared.
     */
    public void doRename(String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void rename(String name) {
        // The old URI is captured before doRename, which changes what getUri returns.
        Uri old = getUri();
        doRename(name);
        Uri updated = getUri();
        // Decryption state, original name, extension and the values derived from the name are
        // cleared so they are recomputed from the new name.
        _canDecrypt = null;
        _originalFileName = null;
        _originalFileNameToLower = null;
        nameToLower = null;
        _resolvedMimeType = null;
        ext = null;
        // getExtension runs after the reset, so the factory is told the extension of the new name.
        FileEntryFactory.onRenamed(old, updated, getExtension());
    }

    @Override
    public Drawable getIconDrawable() {

        return null;
    }

    public boolean isWhiteIcon() {
        return false;
    }

    public void unbindView(EntryViewHolder holder) {
    }

    @Override
    public int getIconRes() {
        return getIcon();
    }

    @Override
    public final void markUseOpenWith() {
        _useOpenWith = true;
    }

    @Override
    public final boolean isUseOpenWith() {
        return _useOpenWith;
    }

    @Override
    public final void setUseOpenAs(boolean value) {
        _useOpenAs = value;
    }

    @Override
    public final boolean isUseOpenAs() {
        return _useOpenAs;
    }

    @Override
    public long getSize() {
        return -1L;
    }


    protected String getSizeText() {
        return FileUtils.formatFileSize(getSize());
    }

    @Override
    public long getModifiedTime() {
        return getLastModified();
    }

    @Override
    public final void setXargs(Bundle xargs) {
        this.xargs = xargs;
    }

    @Override
    public final Bundle getXargs() {
        return xargs;
    }

    /**
     * Lowercases with the default locale and caches the two forms apart, so the decrypted name and
     * the stored name never share a cache.
     */
    @Override
    public final String getLowerCaseName() {
        // isEncrypted runs first and may set _originalFileName; if it can't, the stored name is
        // used.
        if (isEncrypted() && _originalFileName != null) {
            if (_originalFileNameToLower == null) {
                _originalFileNameToLower = _originalFileName.toLowerCase();
            }
            return _originalFileNameToLower;

        } else {
            if (nameToLower == null) {
                nameToLower = getName().toLowerCase();
            }
            return nameToLower;
        }
    }

    @Override
    public String getDetailText(boolean showParentName) {
        return null;
    }

    @Override
    public String getDisplayName() {
        // Evaluation order matters: isEncrypted may fill _originalFileName, so it must run before
        // the field is read; for a secured file whose header can't be read this yields the stored
        // name.
        return isEncrypted() && _originalFileName != null ? _originalFileName : getName();
    }

    @Override
    public void setOriginalName(String originalFileName) {
    }

    @Override
    public String getAltName() {
        return null;
    }

    @Override
    public String getExtraText() {
        return null;
    }

    @Override
    public String getUriString() {
        return getUri().toString();
    }

    @Override
    public boolean isMarked() {
        return false;
    }

    @Override
    public boolean isFocusable() {
        // Focus and clicks follow the enabled flag unless a subclass overrides them.
        return isEnabledFlag();
    }

    @Override
    public boolean isClickable() {
        return isEnabledFlag();
    }

    /**
     * Opens the raw stream to check the locked-file signature and closes it quietly even when
     * opening failed.
     */
    private boolean checkLockedSignature() {
        if (mIsLockedFileSignature == null) {
            InputStream in = null;
            try {
                in = openInputStream();
                mIsLockedFileSignature = Boolean.valueOf(EncryptedFiles.isLockedSignature(in));
            } catch (Exception localException) {
                Log.getStackTraceString(localException);
            } finally {
                StreamUtils2.closeQuietly(in);
            }
        }
        // A failed read leaves the cache null, so this call returns false and a later call tries
        // again.
        if (mIsLockedFileSignature != null) {
            return mIsLockedFileSignature.booleanValue();
        }
        return false;
    }

    /**
     * Returns null when the stream can't be opened or the header can't be read; neither failure is
     * cached, so the next call reads again.
     */
    private EncryptedName readCustomFileData() {
        if (_customFileData == null) {
            try {
                InputStream in;
                try {
                    in = openInputStream();
                } catch (Throwable e) {
                    Log.getStackTraceString(e);
                    in = null;
                }
                if (in == null) {
                    return null;
                }
                try {
                    // Decoding uses this entry's cipher, and the stream is closed in the finally
                    // block whether or not reading succeeds.
                    _customFileData = EncryptedFiles.readEncryptedName(in, getDecryptionCipher(), false);
                } finally {
                    in.close();
                }
            } catch (Throwable e) {
                Log.getStackTraceString(e);
            }
        }
        return _customFileData;
    }

    /**
     * Created once per entry and reused for every later header read.
     */
    public final Cipher getDecryptionCipher() {
        if (_decryptionCipher == null) {
            _decryptionCipher = CryptoSettings.createCipher((byte[]) null);
        }
        return _decryptionCipher;
    }

    @Override
    public final boolean isEncryptedName() {
        if (isDirectory()) {
            // Folders count as encrypted when their name starts with a fixed prefix; files are
            // judged by EncryptedName.
            return getName().startsWith("_FileCommanderFolder_");
        }
        return EncryptedName.isEncryptedFileName(getName());
    }


    @Override
    public boolean isEncrypted() {
        // Crypto availability is checked on every call before the cache, so while crypto is
        // unavailable this returns false whatever the cache holds.
        if (!CryptoSettings.isCryptoAvailable()) {
            return false;
        }

        // Once worked out, the answer holds until rename clears it.
        if (_canDecrypt != null) return _canDecrypt;

        if (!isLockable()) {
            _canDecrypt = false;
            return false;
        }

        if (!isEncryptedName()) {
            _canDecrypt = false;
            return false;
        }

        // A folder is secured only when SecuredNames finds its original name; a file needs the
        // locked signature and a readable header, e.g. right signature with an unreadable header
        // gives false.
        if (isDirectory()) {
            String original = SecuredNames.findOriginalName(getName(), true);
            if (original == null) {
                _canDecrypt = false;
            } else {
                _canDecrypt = true;
                _originalFileName = original;
            }
        } else {
            _canDecrypt = checkLockedSignature();
            if (_canDecrypt) {
                EncryptedName data = readCustomFileData();
                if (data != null) {
                    _originalFileName = data.getOriginalName();
                } else {
                    _canDecrypt = false;
                }
            }
        }

        return _canDecrypt;
    }


    @Override
    public final InputStream openStream() throws IOException {
        return openStream((String) null);
    }

    /**
     * Directories can't be read; plain entries go to openRawStream, and secured files return a
     * decrypting stream.
     */
    @Override
    public final InputStream openStream(String origName) throws IOException {
        if (isDirectory()) {
            throw new IOException();
        }
        if (!isEncrypted()) {
            return openRawStream(origName);
        }
        // Secured files take no original-name hint.
        UiUtils.ensure(origName == null);
        InputStream st = EncryptedStreams.openDecrypted(this);
        return st;
    }


    /**
     * The base implementation accepts no name hint and returns the raw input stream unchanged;
     * subclasses can override it.
     */
    public InputStream openRawStream(String origName) throws IOException {
        UiUtils.ensure(origName == null);
        return openInputStream();
    }

    @Override
    public int getTypeStringRes() {
        if (isDirectory()) {
            return R.string.folder;
        }
        return FileUtils.getDocumentTypeName(getExtension());
    }

    @Override
    public int getDeleteMessageRes() {
        if (isDirectory()) {
            return R.string.delete_folder_message2;
        } else {
            return R.string.confirm_delete;
        }
    }

    @Override
    public int getPropertiesTitleRes() {
        return isDirectory() ? R.string.properties_title_folder : R.string.properties_title;
    }

    /**
     * Directories have no MIME type; for files the type follows the extension and is cached until
     * rename.
     */
    @Override
    public String getMimeType() {
        if (isDirectory()) {
            return null;
        }
        if (_resolvedMimeType == null) {
            _resolvedMimeType = EmailUtils.getMimeTypeForExtension(getExtension());
        }
        return _resolvedMimeType;
    }

    /**
     * A modification time of 0 yields an empty string; otherwise the formatted date is cached and
     * reused until the time changes.
     */
    @Override
    public CharSequence getDescription() {
        long mtime = getLastModified();
        if (mtime == 0L) {
            return "";
        }
        if (mtime == this.descMtime) {
            return this.desc;
        }
        this.descMtime = mtime;
        this.desc = formatDate(mtime);
        return this.desc;
    }

    /**
     * API 18 and newer use the H hour template, older releases the k template, both passed through
     * formatDateWith.
     */
    public static final String formatDate(long mtime) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return formatDateWith(dateTimePattern ,mtime);
        } else {
            return formatDateWith(dateTimePatternKHour, mtime);
        }
    }


    protected static final String formatDateWith(String patternTemplate, long mtime) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // getBestDateTimePattern treats the template as a skeleton and reorders its fields for
            // the default locale, so the same template gives locale-specific output.
            String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), patternTemplate);
            return DateFormat.format(pattern, mtime).toString();

        } else {
            return DateFormat.format(patternTemplate, mtime).toString();
        }
    }

    @Override
    public final void setEnabled2(boolean enabled) {
        _isEnabled = enabled;
    }

    public boolean isEnabledFlag() {
        return _isEnabled;
    }

    /**
     * When the entry is serialized, Java serialization calls this and writes a SerializedEntry
     * built from the URI in its place.
     */
    protected final Object writeReplace() {
        return new SerializedEntry(getUri());
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public final void setBookmark(boolean bookmark) {
        _isBookmark = bookmark;
    }

    @Override
    public boolean isGroupShared() {
        return false;
    }

    @Override
    public FileId getFileId() {
        return null;
    }

    @Override
    public boolean isShared() {
        return false;
    }

    @Override
    public boolean isAvailableInNetwork() {
        return false;
    }

    public boolean hasLocationIndicator() {
        return false;
    }

    @Override
    public String getSecondaryText() {
        return null;
    }

    public boolean isDescriptionShown() {
        return false;
    }

    /**
     * Builds "date - size", either part alone, or null when the date and size are both zero or
     * negative.
     */
    public static String formatDateRange(long date, long size) {
        String dateString = null;
        String sizeString = null;

        if (date > 0) {
            Calendar calendarDate = Calendar.getInstance();
            calendarDate.setTimeInMillis(date);
            int year = calendarDate.get(Calendar.YEAR);
            Calendar today = Calendar.getInstance();
            int currentYear = today.get(Calendar.YEAR);

            // Dates in the current calendar year drop the year; other years keep it.
            String pattern = year != currentYear ? shortYearDatePattern : shortDatePattern;
            dateString = formatDateWith(pattern, date);
        }

        if (size > 0) {
            sizeString = FileUtils.formatFileSize(size);
        }

        if (sizeString != null && dateString != null) {
            return String.format("%s - %s", dateString, sizeString);

        } else if (sizeString != null) {
            return sizeString;

        } else if (dateString != null) {
            return dateString;

        } else {
            return null;
        }
    }

    //
    // Archives related
    //
    /**
     * Whether the entry is left out of lists: hidden, encrypted without being secured, or (with a
     * filter) not matching it.
     */
    public static boolean isExcluded(final IListEntry entry, final FileExtFilter filter) {
        return !VisibilityChecker.isEntryAllowedByFilter(entry, filter, false);
    }

    /**
     * Checks in order: non-clickable entries fail, directories pass, then the entry must be a ZIP
     * or RAR archive, not secured, and not blocked by the filter; an encrypted ZIP gives false.
     */
    public static boolean isArchiveOpenable(final IListEntry entry, final ListFilter filter) {
        if (!entry.isClickable()) {
            return false;
        }

        if (entry.isDirectory()) {
            return true;
        }

        if (!isArchive(entry)) {
            return false;
        }

        if (entry.isEncrypted()) {
            return false;
        }

        if (filter != null && filter.isArchiveBlocked()) {
            return false;
        }

        return true;
    }

    public static boolean isArchive(final IListEntry entry) {
        return isZip(entry) || isRar(entry);
    }

    public static boolean isArchive(final File entry) {
        return isZip(entry) || isRar(entry);
    }

    /**
     * Judged by the extension of the display name, so a secured file counts by its decrypted name.
     */
    public static boolean isZip(final IListEntry entry) {
        return !entry.isDirectory() && "zip".equalsIgnoreCase(entry.getExtension());
    }

    /**
     * File names are lowercased with Locale.US, so "DATA.ZIP" matches whatever the device locale.
     */
    public static boolean isZip(final File entry) {
        return entry.getName().toLowerCase(Locale.US).endsWith(".zip") && !entry.isDirectory();
    }

    public static boolean isZipExtension(final String ext) {
        return "zip".equalsIgnoreCase(ext);
    }

    public static boolean isRar(final IListEntry entry) {
        return !entry.isDirectory() && "rar".equalsIgnoreCase(entry.getExtension());
    }

    public static boolean isRar(final File entry) {
        return entry.getName().toLowerCase(Locale.US).endsWith(".rar") && !entry.isDirectory();
    }

    public static boolean isRarExtension(final String ext) {
        return "rar".equalsIgnoreCase(ext);
    }

}
