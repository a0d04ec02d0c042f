package com.dalnevia.libfilemng.entry;

import com.dalnevia.libfilemng.drawer.DrawerController;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer's "user exchange" links, used only on one operator's builds. Loaded entries are
 * kept here; none are known to this build, so the list stays empty.
 */
public class ExchangeEntryLoader {
    private final List<SpecialEntry> entries = new ArrayList<>();

    public ExchangeEntryLoader(DrawerController controller) {
    }

    public void load() {
    }

    public boolean hasEntries() {
        return !entries.isEmpty();
    }

    public List<SpecialEntry> getEntries() {
        return entries;
    }
}
