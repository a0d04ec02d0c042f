package com.dalnevia.office.ui;

import android.net.Uri;

import com.fenlerel.io.FileSink;

import java.io.File;

/**
 * File sink callback that holds the launch arguments until the local copy is ready. It then opens
 * the copy with the original uri, type and crc.
 */
final class FileOpenFragment$9
        implements
        FileSink.Callback
{
    final FileOpenFragment this$0;
    final Uri val$uri;
    final String val$type;
    final boolean val$isLocked;
FileOpenFragment$9( FileOpenFragment fragment, Uri uri, String s, boolean flag)
{
    super();
    this$0 = fragment;
    val$uri = uri;
    val$type = s;
    val$isLocked = false;
}

@Override
public final void onFileReady( File file, int crc )
{
    this$0.openFile( val$uri, file, val$type, crc );

    if ( val$isLocked )
    {
        new File(val$uri.getPath()).delete();
    }
}
}
