package com.dalnevia.office.powerpoint;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * What the presentation model asks of the program it runs in: the Android context and the
 * module's assets (templates, table styles).
 */
public interface DocumentSource {
    Context getAndroidContext();

    InputStream getAsset(String filename) throws IOException;
}
