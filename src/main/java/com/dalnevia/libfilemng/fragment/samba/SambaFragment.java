package com.dalnevia.libfilemng.fragment.samba;

import com.fenlerel.networking.SmbImpl;

/**
 * Where the file lists reach the SMB client.
 */
public final class SambaFragment {
    public static final SmbProvider INST = SmbImpl.INST;

    private SambaFragment() {
    }
}
