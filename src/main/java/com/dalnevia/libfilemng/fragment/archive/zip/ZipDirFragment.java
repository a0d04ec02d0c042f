package com.dalnevia.libfilemng.fragment.archive.zip;

import com.dalnevia.libfilemng.fragment.base.DirFragment;

/**
 * Lists the inside of a zip archive.
 */
public abstract class ZipDirFragment extends DirFragment {
}
