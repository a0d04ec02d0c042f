package com.dalnevia.office;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dalnevia.window.EulaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.fenlerel.android.AppContext;

import java.io.File;

/**
 * A file opened from another app reaches the manifest's RecognizerLauncher alias of EditorLauncher;
 * with the terms not yet accepted, the launcher hands the open over to EulaActivity, naming the
 * module picked by the MIME type, or by the extension when the MIME type names none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EditorLauncherTest.App.class)
public class EditorLauncherTest
{
    /** The application base the launcher reaches through AppContext.get(). */
    public static class App extends AppContext
    {
        @Override protected void initApp() { }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent handOff(String fileName, String mime)
    {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(app.getFilesDir(), fileName)), mime);
        view.setComponent(new ComponentName(app, "com.dalnevia.office.RecognizerLauncher"));
        EditorLauncher launcher = Robolectric.buildActivity(EditorLauncher.class, view).create().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(view.getData(), ((Intent) next.getParcelableExtra("com.dalnevia.office.LAUNCHER_INTENT")).getData());
        return next;
    }

    @Test
    public void openBeforeTermsGoesToEulaWithModuleByMimeThenExtension()
    {
        Intent unknownType = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///x/sheet.xlsx"), "application/octet-stream");
        ResolveInfo ri = app.getPackageManager().resolveActivity(unknownType, 0);
        assertEquals("com.dalnevia.office.RecognizerLauncher", ri.activityInfo.name);
        assertEquals(Component.Pdf, handOff("report.xlsx", "application/pdf").getSerializableExtra("com.dalnevia.window.EulaActivity.module"));
        assertEquals(Component.Excel, handOff("sheet.xlsx", "application/octet-stream").getSerializableExtra("com.dalnevia.window.EulaActivity.module"));
    }
}
