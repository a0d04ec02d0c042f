package com.dalnevia.libfilemng.fragment.ftp;

import com.fenlerel.networking.FtpImpl;

/**
 * Where the file lists reach the FTP client.
 */
public final class FtpFragment {
    public static final FtpImplBase INST = FtpImpl.INST;

    private FtpFragment() {
    }
}
