package com.dalnevia.libfilemng.entry;

import com.dalnevia.android.ui.UiUtils;
import com.dalnevia.libfilemng.FileEntryFactory;
import com.dalnevia.libfilemng.fragment.LocationInfo;

import java.util.List;

/**
 * Files are always lockable; folders only when isLockableFolder() allows it.
 */
public abstract class BaseLockableEntry extends BaseEntry {

    @Override
    public boolean isLockable() {
        if (isDirectory()) return isLockableFolder();
        return true;
    }

    /** Whether a folder of this kind can be secured. */
    protected abstract boolean isLockableFolder();

    // Path built from the location names; an encrypted entry leaves out its own last segment
    public final String getLocationPath() {
        List<LocationInfo> paths = FileEntryFactory.getLocationInfo(getUri());
        String resStr = "";

        // The size check keeps subList from dropping the only segment.
        if (isEncrypted() && UiUtils.ensure(paths.size() > 1)) {
            paths = paths.subList(0, paths.size() - 1);
        }

        // Segments are joined with "/" and no leading or trailing slash. For example, A, B, C
        // gives "A/B/C", or "A/B" when encrypted.
        for (int i = 0; i < paths.size(); i++) {
            resStr += paths.get(i).title;
            if (i < paths.size() - 1) {
                resStr += "/";
            }
        }
        return resStr;
    }
}
