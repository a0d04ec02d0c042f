package com.dalnevia.libfilemng.fragment.analyze;

import com.dalnevia.libfilemng.fragment.base.DirViewConfig;
import com.dalnevia.office.filesList.IListEntry;

/**
 * What the analyzer's screen asks: whether it can be refreshed, and the selection of the
 * analyzer list shown (set by the list as it is shown).
 */
public final class AnalyzeUtils {
    /** The selection of the analyzer list shown; null while none is. */
    public static DirViewConfig.Selection shownSelection;

    private AnalyzeUtils() {
    }

    /** The sizes are read again from the storage on a refresh. */
    public static boolean canRefresh() {
        return true;
    }

    public static boolean isSelected(IListEntry entry) {
        DirViewConfig.Selection selection = shownSelection;
        return selection != null && selection.isSelected(entry);
    }
}
