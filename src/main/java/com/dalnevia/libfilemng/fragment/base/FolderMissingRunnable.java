/*
 * Runnable that shows a short folder-does-not-exist toast for its fragment.
 */
package com.dalnevia.libfilemng.fragment.base;

import android.widget.Toast;

import com.dalnevia.libfilemng.R;

final class FolderMissingRunnable implements Runnable {
    final BasicDirFragment fragment;

    FolderMissingRunnable(BasicDirFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // The fragment must still have an activity.
        Toast.makeText(this.fragment.getActivity(), R.string.folder_does_not_exist, Toast.LENGTH_SHORT).show();
    }
}
