package com.dalnevia.libfilemng.fragment.ftp;

import com.dalnevia.libfilemng.entry.ServerEntry;
import com.dalnevia.office.filesList.IListEntry;

import java.util.List;

/**
 * The FTP and FTPS servers as list entries.
 */
public final class FtpServerEntries {
    private FtpServerEntries() {
    }

    public static List<IListEntry> getEntries() {
        return ServerEntry.list("ftp");
    }
}
