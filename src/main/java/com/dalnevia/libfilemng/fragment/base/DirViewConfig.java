package com.dalnevia.libfilemng.fragment.base;

import android.net.Uri;
import android.view.View;

import com.dalnevia.office.filesList.IListEntry;

import java.util.HashSet;
import java.util.Set;

/**
 * How the rows of one entry list are shown: view mode, selection and the optional row parts.
 * Shared by the holders of the list; the resolved secure icons are cached here.
 */
public class DirViewConfig {

    /**
     * Loads the thumbnails of all lists (grid mode).
     */
    public static final ThumbnailLoader thumbnailLoader = new ThumbnailLoader();

    public final Selection selection = new Selection();
    public DirViewMode viewMode = DirViewMode.List;
    public boolean showCheckBox;
    public boolean showArrow;
    public boolean showSecureIcon;
    /** Secure / unsecure icons from the theme; 0 until first resolved. */
    public int secureIconRes;
    public int unsecureIconRes;
    /** The list view, whose theme the icons are resolved in. */
    public View view;

    /**
     * The entries selected in the list, by uri.
     */
    public static class Selection {
        public final Set<Uri> uris = new HashSet<>();
        public boolean multiSelect;

        public boolean isSelected(IListEntry entry) {
            return uris.contains(entry.getUri());
        }

        public boolean isMultiSelect() {
            return multiSelect;
        }
    }
}
