package com.fenlerel.tempFiles;

import java.io.File;
import java.io.IOException;

/**
 * Makes temporary files in a place of its own.
 */
public interface TempFileFactory
    {
    File createTempFile(String name) throws IOException;
    }
