package com.dalnevia.office.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.dalnevia.provider.EntryUriProvider;
import com.fenlerel.tempFiles.TempFileFactory;
import com.fenlerel.util.ActivityUtils;

import java.io.File;

/**
 * Takes a picture with the device's camera into a temporary file: the camera app writes the file,
 * and its result comes back to the fragment's activity under the request code given.
 */
public class PictureCapture {

    private final Fragment fragment;
    private final int requestCode;
    private TempFileFactory tempFiles;

    public PictureCapture(Fragment fragment, int requestCode) {
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    public void setTempFiles(TempFileFactory tempFiles) {
        this.tempFiles = tempFiles;
    }

    /** Starts the camera; returns the path of the file the picture goes to, or null when none starts. */
    public String takePicture() throws java.io.IOException {
        Activity activity = fragment.getActivity();
        if (activity == null || tempFiles == null) {
            return null;
        }
        File file = tempFiles.createTempFile("camera");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, EntryUriProvider.toContentUri(Uri.fromFile(file)));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return ActivityUtils.startForResult(activity, intent, requestCode) ? file.getAbsolutePath() : null;
    }
}
