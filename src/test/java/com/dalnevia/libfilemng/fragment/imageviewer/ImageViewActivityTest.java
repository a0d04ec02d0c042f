/*
 * Writes a small red PNG into the app's files folder and starts ImageViewActivity with a VIEW
 * intent for it. It then polls until the PhotoView holds a drawable and checks that the progress
 * bar is gone.
 */
package com.dalnevia.libfilemng.fragment.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.dalnevia.libfilemng.R;
import com.fenlerel.android.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import uk.co.senab.photoview.PhotoView;

/**
 * An image opened with VIEW is shown by ImageViewActivity: its ImageFragment loads it (through
 * MyModule's loader) into the zoomable view and hides the spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest
    {
    @Test
    public void imageIsLoadedIntoTheZoomableView() throws Exception
        {
        // The file sits under getFilesDir so that a file URI can point at it.
        File image = new File(AppContext.get().getFilesDir(), "red.png");
        // An 8x8 ARGB_8888 bitmap filled with opaque red is enough for the loader to decode; PNG
        // is lossless, so the quality of 100 in compress has no effect.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(image))
            {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class,
            new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(image), "image/png")).setup().get();
        PhotoView view = (PhotoView) activity.findViewById(R.id.image_fragment_view);
        // The load is polled rather than given a fixed delay: up to 100 rounds, each advancing the
        // main looper by 50 ms and sleeping 20 ms of real time (about 7 s in all), and the loop
        // stops as soon as a drawable appears.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++)
            {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            }
        assertNotNull(view.getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar_image_view).getVisibility());
        }
    }
