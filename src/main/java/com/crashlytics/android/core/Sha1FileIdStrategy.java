/*
 * Builds a file's id as the SHA-1 hash of its bytes, read through a buffered stream opened on the
 * file's path; a missing file throws FileNotFoundException to the caller.
 */
package com.crashlytics.android.core;

import io.fabric.sdk.android.services.common.CommonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

class Sha1FileIdStrategy implements BinaryImagesConverter.FileIdStrategy {
    @Override
    public String createId(File arch) throws FileNotFoundException {
        return getFileSHA(arch.getPath());
    }

    private static String getFileSHA(String path) throws FileNotFoundException {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            return CommonUtils.sha1(in);
        } finally {
            // Runs whether hashing returns or throws, so the stream is closed on both paths.
            CommonUtils.closeQuietly(in);
        }
    }
}
