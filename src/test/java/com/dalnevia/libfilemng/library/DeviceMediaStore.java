package com.dalnevia.libfilemng.library;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The device's media store (the system's media provider, which Robolectric lacks): its files table
 * holds every file and folder of the internal storage by path (_data), as the media scanner
 * indexes them; a selection "_data like ?" keeps the paths that match the pattern (% for any text).
 */
public class DeviceMediaStore extends ContentProvider
{
    /** Makes it the media store of this run. */
    public static void install()
    {
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        List<String> pieces = new ArrayList<String>();
        for (String piece : (selection == null ? "%" : selectionArgs[0]).split("%", -1))
            pieces.add(Pattern.quote(piece));
        Pattern like = Pattern.compile(String.join(".*", pieces));
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Files.FileColumns.DATA });
        try (Stream<Path> paths = Files.walk(Environment.getExternalStorageDirectory().toPath()))
        {
            paths.map(Path::toString).filter(path -> like.matcher(path).matches()).forEach(path -> cursor.addRow(new Object[] { path }));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
