package com.dalnevia.office;

/**
 * An activity that shows a DirectoryChooserFragment.
 */
public interface ChooserHost {

    /**
     * True when the chooser should open its start folder alone, without the folders leading to it.
     */
    boolean isDirectOpen();
}
