/*
 * Passes each of the four action mode calls straight to the wrapped callback and returns its
 * answers, adding two effects on the fragment: its actionModeActive flag is set when a mode is
 * created, and its overlay is restored once a mode is destroyed.
 */
package com.dalnevia.office.ui;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Passes an editor's action mode callback on, and gives the two-row toolbar back its state when
 * the mode ends.
 */
final class ActionModeCallbackWrapper implements ActionMode.Callback
{
    private final ActionMode.Callback callback;
    private final TwoRowFragment fragment;

    ActionModeCallbackWrapper(ActionMode.Callback callback, TwoRowFragment fragment)
    {
        this.callback = callback;
        this.fragment = fragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // The flag is set before delegating, so it is already true while the wrapped callback
        // builds its menu.
        fragment.actionModeActive = true;
        return callback.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        return callback.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        return callback.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        // The wrapped callback finishes its teardown before the fragment restores its overlay.
        callback.onDestroyActionMode(mode);
        fragment.restoreOverlay();
    }
}
