package com.dalnevia.office.filesList;

import java.util.zip.ZipException;

/**
 * The names in a zip archive cannot be read in UTF-8; the archive has to be listed again with the
 * encoding the user picks.
 */
public class NeedZipEncodingException extends ZipException {
    private static final long serialVersionUID = 1L;

    public NeedZipEncodingException() {
        super();
    }
}
