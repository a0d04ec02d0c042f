package com.dalnevia.office.exceptions;

import java.io.IOException;

/**
 * A folder to be listed does not exist (any more) or is not a folder.
 */
public class FolderNotFoundException extends IOException {
    private static final long serialVersionUID = 1L;

    public FolderNotFoundException(String path) {
        super(path);
    }
}
