package com.dalnevia.office;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as Android does: the manifest's Application, then its launcher activity. Runs
 * the main looper, follows each activity the program starts to the front and grants the runtime
 * permissions it asks for (what a user grants in the system dialog). Then prints the texts of the
 * front window and saves a picture of it (start-screen.png in the build folder).
 * {@code -Dstart.tap=id1,id2} taps the views with these ids, one each time the program comes to
 * rest (e.g. button_start accepts the terms). {@code -Dstart.recent=path1,path2} first records these
 * files as opened through the recents client, as an editor does when it opens a file.
 * Not part of the test run (excluded in the pom): {@code mvn -B -q test -Dtest=StartProgram}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartProgram
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /** The bound recents service, held as the system holds a running service. */
    private com.dalnevia.office.recentFiles.RecentFilesService recents;

    @Test
    public void start() throws Exception
    {
        String[] taps = System.getProperty("start.tap", "").split(",");
        int tapped = 0;
        bindRecents();
        for (String path : System.getProperty("start.recent", "").split(","))
        {
            if (!path.isEmpty())
                com.dalnevia.office.recentFiles.RecentFilesClient.addRecentFile(new File(path).getName(),
                        android.net.Uri.fromFile(new File(path).getAbsoluteFile()).toString());
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> front = null;
        for (int steps = 0; steps < 20; steps++)
        {
            if (intent != null)
            {
                Class<? extends Activity> cls = activityClass(intent);
                if (cls != null)
                {
                    System.out.println("start: " + cls.getName());
                    if (front != null)
                    {
                        front.pause().stop();
                        if (front.get().isFinishing())
                            front.destroy();
                    }
                    front = Robolectric.buildActivity(cls, intent).setup();
                }
            }
            intent = front == null ? null : settle(front.get());
            if (intent == null)
            {
                if (front == null || tapped >= taps.length || taps[tapped].isEmpty())
                    break;
                tap(front.get(), taps[tapped++]);
                intent = settle(front.get());
            }
        }
        if (front != null)
            show(front.get());
    }

    /** Android binds the manifest's RecentFilesService for its client; Robolectric needs it named. */
    private void bindRecents()
    {
        recents = Robolectric.setupService(com.dalnevia.office.recentFiles.RecentFilesService.class);
        Intent intent = new Intent(app, com.dalnevia.office.recentFiles.RecentFilesService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                new android.content.ComponentName(app, com.dalnevia.office.recentFiles.RecentFilesService.class),
                recents.onBind(intent));
    }

    /** The activity of this program that the intent starts, or null (printed). */
    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent)
    {
        String name = null;
        if (intent.getComponent() != null)
            name = intent.getComponent().getClassName();
        else
        {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName))
                name = info.activityInfo.name;
        }
        if (name == null)
        {
            System.out.println("start: " + intent + " goes outside the program");
            return null;
        }
        try
        {
            return (Class<? extends Activity>) Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            System.out.println("start: " + name + " is not in the program yet");
            return null;
        }
    }

    /**
     * Runs the main looper until the program rests, granting the permissions the activity asks
     * for; returns the next activity intent the program started, or null.
     */
    private Intent settle(Activity activity) throws InterruptedException
    {
        ShadowActivity.PermissionsRequest answered = null;
        for (int i = 0; i < 40; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered)
            {
                answered = request;
                System.out.println("start: granted " + String.join(", ", request.requestedPermissions));
                shadowApp.grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                continue;
            }
            Intent next = shadowApp.getNextStartedActivity();
            // the system's permission dialog is answered above
            if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()))
                return next;
            if (next != null)
                continue;
            Thread.sleep(20);
        }
        return null;
    }

    private void tap(Activity activity, String idName)
    {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : frontWindow(activity).findViewById(id);
        System.out.println("start: tap " + idName + (view == null ? " (not shown)" : ""));
        if (view != null)
            view.performClick();
    }

    private static View frontWindow(Activity activity)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null)
            return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    /** Prints the texts of the front window and saves its picture. */
    private void show(Activity activity) throws Exception
    {
        View root = frontWindow(activity);
        System.out.println("front: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(root);
        if (root.getWidth() == 0 || root.getHeight() == 0)
        {
            int w = app.getResources().getDisplayMetrics().widthPixels;
            int h = app.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // this class lies in <build folder>/test-classes/com/dalnevia/office
        File buildDir = new File(ClassLoader.getSystemResource("com/dalnevia/office/StartProgram.class").toURI());
        for (int i = 0; i < 5; i++)
            buildDir = buildDir.getParentFile();
        File png = new File(buildDir, "start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view)
    {
        if (!view.isShown())
            return;
        if (view instanceof TextView)
        {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                System.out.println("  " + text.toString().trim().replace("\n", " / "));
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
