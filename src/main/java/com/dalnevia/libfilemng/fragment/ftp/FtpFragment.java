package com.dalnevia.libfilemng.fragment.ftp;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.dalnevia.libfilemng.R;
import com.dalnevia.libfilemng.fragment.base.DirFragment;

/**
 * The list of FTP servers. No FTP client is part of this build, so the list stays empty and
 * servers cannot be added.
 */
public class FtpFragment extends DirFragment {
    /** Runs the server-list actions for any folder screen. */
    public static final FtpFragment INST = new FtpFragment();

    public void addServer(Fragment fragment) {
        Toast.makeText(fragment.getActivity(), R.string.network_locations_unavailable, Toast.LENGTH_SHORT).show();
    }
}
