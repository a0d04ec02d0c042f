package com.crashlytics.android.core;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the crash-reporting SDK's binary-images converter (the SDK is not served here):
 * only the strategy that names a library file by an id.
 */
final class BinaryImagesConverter {
    interface FileIdStrategy {
        String createId(File file) throws FileNotFoundException;
    }
}
