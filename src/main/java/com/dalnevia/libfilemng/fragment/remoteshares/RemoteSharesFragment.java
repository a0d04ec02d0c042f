package com.dalnevia.libfilemng.fragment.remoteshares;

import android.app.Activity;
import android.widget.Toast;

import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.base.DirFragment;

/**
 * The list of remote shares (shares found on the local network). Network browsing is not part of
 * this build, so the list stays empty and shares cannot be added.
 */
public class RemoteSharesFragment extends DirFragment {

    public static void showAddShareDialog(Activity activity) {
        Toast.makeText(activity, R.string.network_locations_unavailable, Toast.LENGTH_SHORT).show();
    }
}
