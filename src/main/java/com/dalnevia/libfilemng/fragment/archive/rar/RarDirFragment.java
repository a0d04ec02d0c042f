package com.dalnevia.libfilemng.fragment.archive.rar;

import com.dalnevia.libfilemng.fragment.base.DirFragment;

/**
 * Lists the inside of a rar archive.
 */
public abstract class RarDirFragment extends DirFragment {
}
