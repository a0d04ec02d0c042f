package com.dalnevia.libfilemng.fragment.dialog;

import android.support.v4.app.Fragment;

/**
 * A dialog shown inside a fragment (in its child fragment manager), so that fragment gets the
 * dialog's callbacks before the activity does.
 */
public abstract class TransactionDialogFragment extends BaseDialogFragment {

    public void showIn(Fragment fragment) {
        showFromFragment(fragment);
    }
}
