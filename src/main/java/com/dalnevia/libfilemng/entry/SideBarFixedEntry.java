package com.dalnevia.libfilemng.entry;

/**
 * A drawer row that is only shown (space, separator, section title): it can be neither clicked
 * nor focused.
 */
public abstract class SideBarFixedEntry extends SpecialEntry {

    protected SideBarFixedEntry(String title, int layout) {
        super(title, 0, null, null, layout);
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public boolean isFocusable() {
        return false;
    }
}
