/*
 * Drives EditorLauncher directly with a VIEW intent for a file name in the app's files folder, the
 * terms accepted before each test. The intent names the RecognizerLauncher component. The launcher
 * is built and the main looper idled before its outcome is checked. An unknown extension must
 * finish the launcher with the recognizer-failed toast and start nothing. With ten Excel tasks
 * already registered, opening a spreadsheet must show the no-free-slots dialog and start nothing.
 */
package com.dalnevia.office.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dalnevia.office.EditorLauncher;
import com.dalnevia.office.EditorLauncherTest;
import com.dalnevia.office.eula.EulaSettings;
import com.dalnevia.office.officeCommon.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A file opened with the terms accepted goes through EditorLauncher, which takes a free slot
 * activity of the module: with none free it says so; a file that no module opens is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = EditorLauncherTest.App.class)
public class SlotLaunchTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void acceptTerms()
    {
        EulaSettings.acceptEula();
    }

    private EditorLauncher open(String fileName)
    {
        // Only the URI is built; the file is never created, so the two tests differ by the file
        // name alone.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(app.getFilesDir(), fileName)),
                "application/octet-stream");
        // The component name is set by hand; the activity built from the intent is EditorLauncher
        // regardless.
        view.setComponent(new ComponentName(app, "com.dalnevia.office.RecognizerLauncher"));
        EditorLauncher launcher = Robolectric.buildActivity(EditorLauncher.class, view).setup().get();
        // Work the launcher posts during setup runs here, before the assertions read its state.
        shadowOf(Looper.getMainLooper()).idle();
        return launcher;
    }

    @Test
    public void fileOfNoModuleIsRefused()
    {
        EditorLauncher launcher = open("notes.xyz");
        assertTrue(launcher.isFinishing());
        // The refusal must also be shown to the user, as the latest toast.
        assertEquals(app.getString(R.string.recognizer_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void allSlotsTakenShowsNoFreeSlots()
    {
        List<ActivityManager.AppTask> tasks = new ArrayList<ActivityManager.AppTask>();
        // Ten tasks whose base intents name ExcelSlotActivity0 to ExcelSlotActivity9 stand for
        // running spreadsheet slots.
        for (int i = 0; i < 10; i++) {
            ActivityManager.AppTask task = ShadowAppTask.newInstance();
            ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
            info.baseIntent = new Intent().setComponent(new ComponentName(app, "com.dalnevia.office.slots.ExcelSlotActivity" + i));
            shadowOf(task).setTaskInfo(info);
            tasks.add(task);
        }
        // The shadow ActivityManager returns these as the app's tasks, which is what the launcher
        // sees when it picks a slot.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(tasks);

        EditorLauncher launcher = open("sheet.xlsx");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // android.R.id.message is the message view of a standard alert dialog, which the dialog
        // must be for this lookup to work.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.dlg_no_free_slots_message), message.getText().toString());
        // Nothing may start while the dialog is shown.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
