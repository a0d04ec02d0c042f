package com.dalnevia.libfilemng.fragment;

import com.fenlerel.networking.WebDavImpl;

/**
 * Where the file lists reach the WebDAV client.
 */
public final class DavFragment {
    public static final WebDavProvider INST = WebDavImpl.INST;

    private DavFragment() {
    }
}
