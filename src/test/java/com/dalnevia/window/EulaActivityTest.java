/*
 * Starts EulaActivity twice in one test to show that the terms appear only until accepted. A
 * second test shows that a document passed in the "com.dalnevia.office.LAUNCHER_INTENT" extra
 * waits for the storage permission before it is opened. idle runs one second of main looper time
 * after each step, so posted work completes before the checks.
 */
package com.dalnevia.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dalnevia.office.PdfExportListener;
import com.dalnevia.office.files.HomeBrowserActivity;
import com.dalnevia.office.officeCommon.R;
import com.fenlerel.RequestPermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The launcher: terms on a first start, then the home screen; a document waits for storage permission. */
@RunWith(RobolectricTestRunner.class)
public class EulaActivityTest
{
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void termsOnFirstStartThenStraightOnToHome()
    {
        EulaActivity first = Robolectric.buildActivity(EulaActivity.class).setup().get();
        idle();
        String terms = ((TextView) first.findViewById(R.id.description_text)).getText().toString();
        // On a first start the description includes the terms_conds_eula text and no other
        // activity has been launched.
        assertTrue(terms, terms.contains(first.getString(R.string.terms_conds_eula)));
        assertEquals(null, shadowOf(first).getNextStartedActivity());

        // Clicking start accepts the terms; the activity then launches the home screen and
        // finishes.
        first.findViewById(R.id.button_start).performClick();
        idle();
        Intent home = shadowOf(first).getNextStartedActivity();
        assertEquals(HomeBrowserActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // A second instance sees the terms already accepted, goes to home at once and never shows
        // the start button.
        EulaActivity later = Robolectric.buildActivity(EulaActivity.class).setup().get();
        idle();
        assertEquals(HomeBrowserActivity.class.getName(),
                shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, later.findViewById(R.id.button_start));
    }

    @Test
    public void documentWaitsForStoragePermission()
    {
        // With the terms accepted in advance, only the permission request stands between the
        // activity and the document.
        PdfExportListener.EulaSettings.setEulaAccepted();
        Intent document = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Documents/a.docx"));
        Intent start = new Intent().putExtra("com.dalnevia.office.LAUNCHER_INTENT", document);
        EulaActivity activity = Robolectric.buildActivity(EulaActivity.class, start).create().start().resume().get();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RequestPermissionActivity.WRITE_EXTERNAL_STORAGE_REQUEST_CODE.intValue(), request.requestCode);
        // The permission request screen is the only activity started so far, so the document is
        // still held back.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Delivers a grant by hand; the activity must then start an intent carrying the document's
        // URI and finish.
        activity.onRequestPermissionsResult(request.requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(document.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
    }
}
