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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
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
 * {@code -Dstart.steps=step1,step2} runs one step each time the program comes to rest: tap:ID|TEXT,
 * long:ID|TEXT (touches at the view's centre, or at @X,Y in it), type:TEXT, key:NAME (key:ENTER, key:ctrl+S), menu:ID|TEXT, back, pick:PATH (the next
 * activity started for a result outside the program answers with this file), shot:NAME (a picture
 * NAME.png). {@code -Dstart.tap=id1,id2} is the short form of tap steps (e.g. button_start accepts
 * the terms). {@code -Dstart.open=path} opens the file from the home screen once it is in front, as
 * a user does. {@code -Dstart.recent=path1,path2} first records these files as opened through the
 * recents client, as an editor does when it opens a file. {@code -Dstart.keystore=FILE} (a PKCS#12 file,
 * -Dstart.keystore.password) is the system's key chain: a key asked for (signing a PDF) is its key;
 * {@code -Dstart.trusted=FILE} (a certificate) is in the system's store of certificate authorities.
 * {@code -Dstart.server=URL} is the cloud server's address (the setting connect_server_url).
 * A document handed to the print system is printed on A4 into print-N.pdf in the build folder.
 * The media player reads a sound file's duration from the file; notification:ID taps a button of the
 * program's notification, whose texts and picture come with the front window's; so does the text of
 * the latest toast shown since.
 * The services the program starts are run.
 * Not part of the test run (excluded in the pom): {@code mvn -B -q test -Dtest=StartProgram}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { StartProgram.KeyChainOfTheTry.class, StartProgram.PrintSystemOfTheTry.class })
public class StartProgram
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /** The bound services (recents, file operations), held as the system holds running services. */
    private final java.util.List<android.app.Service> services = new java.util.ArrayList<android.app.Service>();

    @Test
    public void start() throws Exception
    {
        java.util.List<String> steps = new java.util.ArrayList<String>();
        for (String id : System.getProperty("start.tap", "").split(","))
            if (!id.isEmpty())
                steps.add("tap:" + id);
        for (String step : System.getProperty("start.steps", "").split(","))
            if (step.matches("\\d+") && !steps.isEmpty() && steps.get(steps.size() - 1).matches(".*@\\d+"))
                steps.set(steps.size() - 1, steps.get(steps.size() - 1) + "," + step); // the Y of a point @X,Y
            else if (!step.isEmpty())
                steps.add(step);
        String open = System.getProperty("start.open", "");
        int done = 0;
        useStorage(System.getProperty("start.storage", ""));
        if (!System.getProperty("start.server", "").isEmpty())
            com.fenlerel.android.AppContext.get().getPreferences().edit().putString(
                    com.fenlerel.connect.client.connect.ConnectEndpoints.SERVER_URL_KEY, System.getProperty("start.server")).commit();
        if (!System.getProperty("start.trusted", "").isEmpty())
        {
            // the system's store of certificate authorities, as the platform's provider offers it
            java.security.Provider provider = new java.security.Provider("TrustedAuthoritiesOfTheTry", "1", "AndroidCAStore") { };
            provider.put("KeyStore.AndroidCAStore", TrustedAuthoritiesOfTheTry.class.getName());
            java.security.Security.addProvider(provider);
        }
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(StartProgram::mediaInfo);
        bindService(com.dalnevia.office.recentFiles.RecentFilesService.class);
        bindService(com.dalnevia.libfilemng.copypaste.ModalTaskServiceImpl.class);
        // the PDF export's services (Convert to PDF binds the one of the document's module)
        bindService(com.dalnevia.office.pdfExport.UnavailableExportService.class);
        bindService(com.dalnevia.office.powerpoint.pdfExport.PowerPointPdfExportService.class);
        bindService(com.dalnevia.office.excel.pdfExport.ExcelPdfExportService.class);
        for (String path : System.getProperty("start.recent", "").split(","))
        {
            if (!path.isEmpty())
                com.dalnevia.office.recentFiles.RecentFilesClient.addRecentFile(new File(path).getName(),
                        android.net.Uri.fromFile(new File(path).getAbsoluteFile()).toString());
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        java.util.ArrayDeque<ActivityController<? extends Activity>> back = new java.util.ArrayDeque<ActivityController<? extends Activity>>();
        ActivityController<? extends Activity> front = null;
        // the intent each screen was started with: the one under it may have asked for its result
        java.util.Map<Activity, Intent> startedWith = new java.util.IdentityHashMap<Activity, Intent>();
        for (int rounds = 0; rounds < 20 + 2 * steps.size(); rounds++)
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
                        else
                            back.push(front);
                    }
                    front = Robolectric.buildActivity(cls, intent).setup();
                    startedWith.put(front.get(), intent);
                }
                else if (picked != null && front != null)
                {
                    answer(front.get(), intent);
                }
            }
            intent = front == null ? null : settle(front.get());
            if (intent == null && front != null && front.get().isFinishing() && !back.isEmpty())
            {
                // the screen closed: the one under it comes back to the front
                System.out.println("start: back to " + back.peek().get().getClass().getName());
                front.pause().stop().destroy();
                Activity closed = front.get();
                front = back.pop();
                front.restart();
                try
                {
                    // as the system does, the closed screen's result reaches the one that started it for a result
                    shadowOf(front.get()).receiveResult(startedWith.remove(closed), shadowOf(closed).getResultCode(),
                            shadowOf(closed).getResultIntent());
                    System.out.println("start: result " + shadowOf(closed).getResultCode() + " delivered");
                }
                catch (NullPointerException e)
                {
                    // it was not started for a result ("No intent matches")
                    if (e.getMessage() == null || !e.getMessage().startsWith("No intent matches"))
                        throw e;
                }
                front.resume();
                intent = settle(front.get());
            }
            if (intent == null)
            {
                if (front == null)
                    break;
                if (!open.isEmpty() && front.get() instanceof com.dalnevia.office.files.HomeBrowserActivity)
                {
                    File file = new File(open).getAbsoluteFile();
                    System.out.println("start: open " + file);
                    // as a tap on the file in the home screen's lists opens it
                    com.dalnevia.libfilemng.FileBrowserActivity.openDocument(android.net.Uri.fromFile(file),
                            com.dalnevia.office.util.EmailUtils.getMimeType(file.getName()),
                            com.fenlerel.util.FileUtils.getExtension(file.getName()), android.net.Uri.fromFile(file),
                            file.getName(), null, front.get(), false, System.currentTimeMillis(), null, null);
                    open = "";
                }
                else if (done < steps.size())
                    step(front.get(), steps.get(done++));
                else
                    break;
                intent = settle(front.get());
            }
        }
        if (front != null)
            show(front.get(), "start-screen");
    }

    /** The file that pick:PATH answers with, until an activity outside the program asks. */
    private android.net.Uri picked;

    /** Runs one step of -Dstart.steps on the front window. */
    private void step(Activity activity, String step) throws Exception
    {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        System.out.println("start: " + step);
        View root = frontWindow(activity, false);
        if ("tap".equals(verb) || "long".equals(verb))
        {
            // a point in the view, @X,Y pixels from its top-left, else its centre
            java.util.regex.Matcher point = java.util.regex.Pattern.compile("(.*)@(\\d+),(\\d+)").matcher(arg);
            View view = findView(root, point.matches() ? point.group(1) : arg);
            // a popup that takes no focus (a field's error) covers only its place: the finger reaches the window under it
            if (view == null && root != frontWindow(activity, true))
                view = findView(frontWindow(activity, true), point.matches() ? point.group(1) : arg);
            if (view == null)
                System.out.println("start: " + arg + " is not shown");
            else if (view.getWidth() > 0 && view.getHeight() > 0 && view.isAttachedToWindow())
            {
                touch(view, point.matches() ? Integer.parseInt(point.group(2)) : view.getWidth() / 2,
                        point.matches() ? Integer.parseInt(point.group(3)) : view.getHeight() / 2, "long".equals(verb));
                // a tap on a text field leaves the cursor after its text, so that type: goes there
                if (view instanceof android.widget.EditText && !point.matches() && "tap".equals(verb))
                {
                    view.requestFocus();
                    ((android.widget.EditText) view).setSelection(((android.widget.EditText) view).length());
                }
            }
            else if ("tap".equals(verb))
                click(view);
            else
                view.performLongClick();
        }
        else if ("type".equals(verb))
        {
            // the text goes to the window that has the focus
            View focus = frontWindow(activity, true).findFocus();
            // a window that is shown gives its first text field the focus
            if (!(focus instanceof android.widget.EditText) && (focus == null || !focus.onCheckIsTextEditor())
                    && (focus = firstTextField(frontWindow(activity, true))) != null)
                focus.requestFocus();
            if (focus instanceof android.widget.EditText)
            {
                android.widget.EditText edit = (android.widget.EditText) focus;
                edit.getText().replace(Math.max(edit.getSelectionStart(), 0), Math.max(edit.getSelectionEnd(), 0), arg);
            }
            else if (focus != null && focus.onCheckIsTextEditor())
                // another text editor (a document's page) takes the text as an input method gives it
                focus.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText(arg, 1);
            else
                System.out.println("start: no text field has the focus");
        }
        else if ("key".equals(verb))
            pressKey(activity, root, arg);
        else if ("menu".equals(verb))
            selectMenuItem(activity, root, arg);
        else if ("back".equals(verb))
        {
            Dialog dialog = frontDialog();
            if (root != activity.getWindow().getDecorView() && (dialog == null || dialog.getWindow() == null || root != dialog.getWindow().getDecorView()))
            {
                // a popup (a menu) closes on the back key
                long now = android.os.SystemClock.uptimeMillis();
                root.dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK, 0));
                root.dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK, 0));
            }
            else if (dialog != null)
                dialog.onBackPressed();
            else
                activity.onBackPressed();
        }
        else if ("notification".equals(verb))
        {
            // a tap on a button of the program's notification in the notification shade
            for (View shade : notifications())
                if (shade.findViewById(app.getResources().getIdentifier(arg, "id", app.getPackageName())) != null)
                    shade.findViewById(app.getResources().getIdentifier(arg, "id", app.getPackageName())).performClick();
        }
        else if ("pick".equals(verb))
            picked = android.net.Uri.fromFile(new File(arg).getAbsoluteFile());
        else if ("shot".equals(verb))
            show(activity, arg);
        else
            System.out.println("start: unknown step " + step);
    }

    /** A view by its id name, else the shown view whose text (or description) is the given one. */
    private View findView(View root, String idOrText)
    {
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null)
            view = findByText(root, idOrText);
        if (view == null)
            view = scrollTo(root, idOrText);
        return view;
    }

    /**
     * Scrolls the window's scrolling lists (a RecyclerView, a ListView, a ScrollView) a page at a
     * time, down then up, as a user looks for an item below or above the screen, until the text shows.
     */
    private static View scrollTo(View root, String text)
    {
        java.util.List<View> lists = new java.util.ArrayList<View>();
        scrollingLists(root, lists);
        for (View list : lists)
            for (int direction : new int[] { 1, -1 })
                for (int pages = 0; pages < 50 && list.canScrollVertically(direction); pages++)
                {
                    int page = direction * Math.max(list.getHeight() * 3 / 4, 1);
                    if (list instanceof android.widget.AbsListView)
                        ((android.widget.AbsListView) list).scrollListBy(page);
                    else
                        list.scrollBy(0, page);
                    shadowOf(Looper.getMainLooper()).idle();
                    View view = findByText(root, text);
                    if (view != null)
                        return view;
                }
        return null;
    }

    private static void scrollingLists(View view, java.util.List<View> lists)
    {
        if (!view.isShown())
            return;
        if (view.canScrollVertically(1) || view.canScrollVertically(-1))
            lists.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                scrollingLists(((ViewGroup) view).getChildAt(i), lists);
    }

    private static View findByText(View view, String text)
    {
        if (!view.isShown())
            return null;
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
        if ((shown != null && text.equalsIgnoreCase(shown.toString().trim()))
                || (view.getContentDescription() != null && text.equalsIgnoreCase(view.getContentDescription().toString())))
        {
            // the click lands on the clickable view that holds the text, or on the row of a list
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof android.widget.AdapterView))
                target = (View) target.getParent();
            if (target.getParent() instanceof android.widget.AdapterView)
                return target;
            return target.isClickable() ? target : view;
        }
        if (view instanceof ViewGroup)
        {
            // the child drawn last lies on top (an open drawer over the toolbar): it is looked at first
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--)
            {
                View found = findByText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static View firstTextField(View view)
    {
        if (view instanceof android.widget.EditText && view.isShown() && view.isEnabled())
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = firstTextField(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * The user's finger on the view's window: down at the point (x, y in the view), held past the
     * long-press timeout for a long press, then up. A view outside the window is scrolled into it first.
     */
    private static void touch(View view, int x, int y, boolean hold)
    {
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (at[0] + x < 0 || at[1] + y < 0 || at[0] + x >= root.getWidth() || at[1] + y >= root.getHeight())
        {
            view.requestRectangleOnScreen(new android.graphics.Rect(x, y, x + 1, y + 1), true);
            shadowOf(Looper.getMainLooper()).idle();
            view.getLocationInWindow(at);
        }
        // a finger on a view that takes focus in touch mode focuses it, as on a device
        if (view.isFocusableInTouchMode())
            view.requestFocus();
        long down = android.os.SystemClock.uptimeMillis();
        java.util.List<View> windows = windows(view);
        boolean focusLost = false;
        for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP })
        {
            if (action == android.view.MotionEvent.ACTION_UP)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(hold
                        ? android.view.ViewConfiguration.getTapTimeout() + android.view.ViewConfiguration.getLongPressTimeout() + 100 : 50));
                // a window that takes the focus (a menu the long press opened) takes it from the touched window, whose
                // views drop their pressed state, as on a device: the lift then clicks nothing
                for (View window : windows(view))
                    if (!windows.contains(window) && window.isShown() && (((android.view.WindowManager.LayoutParams) window.getLayoutParams()).flags
                            & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0)
                        focusLost = true;
                if (focusLost)
                    root.dispatchWindowFocusChanged(false);
            }
            // a finger's touch (the short obtain gives a pointer of unknown tool type, which views take for a palm)
            android.view.MotionEvent.PointerProperties finger = new android.view.MotionEvent.PointerProperties();
            finger.id = 0;
            finger.toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
            android.view.MotionEvent.PointerCoords coords = new android.view.MotionEvent.PointerCoords();
            coords.x = at[0] + x;
            coords.y = at[1] + y;
            coords.pressure = coords.size = 1;
            android.view.MotionEvent event = android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, 1,
                    new android.view.MotionEvent.PointerProperties[] { finger }, new android.view.MotionEvent.PointerCoords[] { coords },
                    0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        if (focusLost)
            root.dispatchWindowFocusChanged(true);
    }

    /** The windows shown on the view's display (dialogs, popups, activities). */
    private static java.util.List<View> windows(View view)
    {
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                view.getContext().getSystemService(android.content.Context.WINDOW_SERVICE))).getViews();
    }

    /** A tap: a row of a list (a menu's, a dialog's) is the list's item click, else the view's click. */
    private static void click(View view)
    {
        if (!view.isClickable() && view.getParent() instanceof android.widget.AdapterView)
        {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        else
        {
            // a finger on a view that takes focus in touch mode focuses it, as on a device
            if (view.isFocusableInTouchMode())
                view.requestFocus();
            view.performClick();
        }
    }

    /** key:NAME, NAME a key code's name (ENTER, DPAD_DOWN, S) with ctrl+, shift+ or alt+ before it. */
    private static void pressKey(Activity activity, View root, String name)
    {
        int meta = 0;
        String key = name;
        for (int plus; (plus = key.indexOf('+')) > 0; key = key.substring(plus + 1))
        {
            String modifier = key.substring(0, plus).toLowerCase(java.util.Locale.ROOT);
            meta |= "ctrl".equals(modifier) ? android.view.KeyEvent.META_CTRL_ON | android.view.KeyEvent.META_CTRL_LEFT_ON
                    : "shift".equals(modifier) ? android.view.KeyEvent.META_SHIFT_ON | android.view.KeyEvent.META_SHIFT_LEFT_ON
                    : "alt".equals(modifier) ? android.view.KeyEvent.META_ALT_ON | android.view.KeyEvent.META_ALT_LEFT_ON : 0;
        }
        int code = android.view.KeyEvent.keyCodeFromString("KEYCODE_" + key.toUpperCase(java.util.Locale.ROOT));
        if (code == android.view.KeyEvent.KEYCODE_UNKNOWN)
        {
            System.out.println("start: no key " + name);
            return;
        }
        long now = android.os.SystemClock.uptimeMillis();
        Dialog dialog = frontDialog();
        for (int action : new int[] { android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP })
        {
            android.view.KeyEvent event = new android.view.KeyEvent(now, now, action, code, 0, meta);
            // as the system does: the focused view sees the key before the input method (onKeyPreIme); the input
            // method, in its own process, hands a key it doesn't take back later, after what the program posted meanwhile
            boolean handled = dialog != null ? dialog.dispatchKeyEvent(event)
                    : activity.getWindow().getDecorView().dispatchKeyEventPreIme(event) || inputMethodsTurn() && activity.dispatchKeyEvent(event);
            // a key with ctrl or alt that no view handled is then a shortcut of the window: its menus', the focused view's, Activity.onKeyShortcut
            View window = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
            if (!handled && (meta & (android.view.KeyEvent.META_CTRL_ON | android.view.KeyEvent.META_ALT_ON)) != 0
                    && action == android.view.KeyEvent.ACTION_DOWN)
                window.dispatchKeyShortcutEvent(event);
        }
    }

    /** The input method's turn with a key: what the program posted runs before the key comes back. */
    private static boolean inputMethodsTurn()
    {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * menu:ID|TEXT: the item of the screen's options menu with this id name or title; else a
     * toolbar item shown with that id or text is tapped.
     */
    private void selectMenuItem(Activity activity, View root, String idOrText)
    {
        int id = app.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        // through the panel, as the system asks, so that the screen's fragments add their items
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++)
        {
            android.view.MenuItem item = menu.getItem(i);
            if ((id != 0 && item.getItemId() == id) || (item.getTitle() != null && idOrText.equalsIgnoreCase(item.getTitle().toString())))
            {
                activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        View view = findView(root, idOrText);
        if (view != null)
            click(view);
        else
            System.out.println("start: no menu item " + idOrText);
    }

    /** The activity outside the program that the front one started for a result answers with the picked file. */
    private void answer(Activity activity, Intent request)
    {
        System.out.println("start: pick answers with " + picked);
        try
        {
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        }
        catch (RuntimeException e)
        {
            System.out.println("start: it was not started for a result");
        }
        picked = null;
    }

    /**
     * The device's internal storage: the given folder (-Dstart.storage=DIR, made if missing), else
     * Robolectric's. Its public folders (Documents, Download) lie in it, as on a device, and the
     * media store indexes its files.
     */
    private static void useStorage(String folder)
    {
        java.nio.file.Path storage = android.os.Environment.getExternalStorageDirectory().toPath();
        if (!folder.isEmpty())
        {
            storage = new File(folder).getAbsoluteFile().toPath();
            storage.toFile().mkdirs();
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage);
            System.out.println("start: internal storage is " + storage);
        }
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        com.dalnevia.libfilemng.library.DeviceMediaStore.install();
    }

    /**
     * The system's media player as it reads a file: its duration from the file (a sound file that
     * Java reads by its frames, else by its size at 128 kbit/s), ready at once.
     */
    private static org.robolectric.shadows.ShadowMediaPlayer.MediaInfo mediaInfo(org.robolectric.shadows.util.DataSource source)
    {
        try
        {
            java.lang.reflect.Field name = org.robolectric.shadows.util.DataSource.class.getDeclaredField("dataSource");
            name.setAccessible(true);
            android.net.Uri uri = android.net.Uri.parse((String) name.get(source));
            File file = new File(uri.getPath() != null ? uri.getPath() : uri.toString());
            int duration;
            try
            {
                javax.sound.sampled.AudioFileFormat format = javax.sound.sampled.AudioSystem.getAudioFileFormat(file);
                duration = (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
            }
            catch (javax.sound.sampled.UnsupportedAudioFileException e)
            {
                duration = (int) (file.length() * 8 / 128);
            }
            System.out.println("start: media " + file + ", " + duration + " ms");
            return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(duration, 0);
        }
        catch (Exception e)
        {
            System.out.println("start: no media for " + source + ": " + e);
            return null;
        }
    }

    /** Android binds a service of the manifest for its client; Robolectric needs it named. */
    private void bindService(Class<? extends android.app.Service> cls)
    {
        android.app.Service service = Robolectric.setupService(cls);
        services.add(service);
        Intent intent = new Intent(app, cls);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new android.content.ComponentName(app, cls),
                service.onBind(intent));
    }

    /** Android runs a service of the program that was started (a download, an export); Robolectric needs it run. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent)
    {
        android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName))
        {
            System.out.println("start: no service of the program for " + intent);
            return;
        }
        try
        {
            Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(info.serviceInfo.name);
            System.out.println("start: service " + cls.getName());
            // a running service (a bound one) takes the start itself
            for (android.app.Service running : services)
                if (running.getClass() == cls)
                {
                    running.onStartCommand(intent, 0, services.size());
                    return;
                }
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, services.size()).get());
        }
        catch (ClassNotFoundException e)
        {
            System.out.println("start: no class for the service " + info.serviceInfo.name);
        }
    }

    /** The activity of this program that the intent starts, or null (printed). */
    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent)
    {
        String name = null;
        if (intent.getComponent() != null)
        {
            name = intent.getComponent().getClassName();
            try
            {
                // a launcher alias of the manifest stands for its target activity
                android.content.pm.ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
                if (info.targetActivity != null)
                    name = info.targetActivity;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // not in the manifest: the class name is tried as it is
            }
        }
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
        for (int i = 0; i < 40; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            drawFrame(activity);
            Intent service = shadowApp.getNextStartedService();
            if (service != null)
            {
                startService(service);
                continue;
            }
            Intent next = shadowApp.getNextStartedActivity();
            if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()))
            {
                // the system's permission dialog: the user grants, and its answer reaches the activity as a result (which ends the request)
                String[] names = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                System.out.println("start: granted " + String.join(", ", names));
                shadowApp.grantPermissions(names);
                shadowOf(activity).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
                continue;
            }
            if (next != null)
                return next;
            Thread.sleep(20);
        }
        return null;
    }

    /** The screen the front window is drawn on each round, as the display does. */
    private Bitmap screen;

    /**
     * Draws the front window as the display would: Robolectric draws nothing, and what moves as
     * it is drawn (a drawer sliding open, a list settling its scroll) needs the frames.
     */
    private void drawFrame(Activity activity)
    {
        View root = frontWindow(activity, false);
        if (root.getWidth() == 0 || root.getHeight() == 0)
            return;
        if (screen == null || screen.getWidth() != root.getWidth() || screen.getHeight() != root.getHeight())
            screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
    }

    /**
     * The window on top: the last shown of the windows opened over the activity (dialogs, popup menus), else the
     * activity's; with focused, the last of those that take the focus (a field's error popup takes none).
     */
    private static View frontWindow(Activity activity, boolean focused)
    {
        View decor = activity.getWindow().getDecorView();
        java.util.List<View> windows = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                activity.getSystemService(android.content.Context.WINDOW_SERVICE))).getViews();
        for (int i = windows.size() - 1; i >= 0 && windows.get(i) != decor; i--)
            if (windows.get(i).isShown() && !closed(windows.get(i)) && !(focused && (((android.view.WindowManager.LayoutParams)
                    windows.get(i).getLayoutParams()).flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0))
                return windows.get(i);
        Dialog dialog = frontDialog();
        if (dialog != null && dialog.getWindow() != null)
            return dialog.getWindow().getDecorView();
        return decor;
    }

    /** The last shown dialog that is still showing (a dialog over another one may have closed), or null. */
    private static Dialog frontDialog()
    {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && !closed(shown.get(i).getContext()))
                return shown.get(i);
        return null;
    }

    /** Whether the window (a dialog's, a popup's) is of an activity that has finished. */
    private static boolean closed(View window)
    {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.getWindow() != null && dialog.getWindow().peekDecorView() == window)
                return closed(dialog.getContext());
        return closed(window.getContext());
    }

    /** Whether the context is of an activity that has finished: its windows are gone from the screen. */
    private static boolean closed(android.content.Context context)
    {
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper)
            context = ((android.content.ContextWrapper) context).getBaseContext();
        return context instanceof Activity && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed());
    }

    /** The toasts shown so far that were printed (the latest of them with the front window). */
    private int toastsPrinted;

    /** Prints the texts of the front window and saves its picture as NAME.png. */
    private void show(Activity activity, String name) throws Exception
    {
        View root = frontWindow(activity, false);
        System.out.println("front: " + activity.getClass().getName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(root);
        android.content.ClipData clip = ((android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null)
            System.out.println("clipboard: " + clip.getItemAt(0).getText());
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > toastsPrinted)
            System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        toastsPrinted = org.robolectric.shadows.ShadowToast.shownToastCount();
        java.util.List<View> shade = notifications();
        for (int i = 0; i < shade.size(); i++)
        {
            System.out.println("notification:" + (com.dalnevia.libfilemng.musicplayer.MusicService.mediaPlayer == null ? ""
                    : " (the media player is " + shadowOf(com.dalnevia.libfilemng.musicplayer.MusicService.mediaPlayer).getState() + ")"));
            printTexts(shade.get(i));
            save(shade.get(i), name + "-notification" + (i == 0 ? "" : "-" + i), false);
        }
        save(root, name, true);
    }

    /** The program's notifications as the notification shade shows them (their own views, expanded). */
    private java.util.List<View> notifications()
    {
        java.util.List<View> views = new java.util.ArrayList<View>();
        for (android.app.Notification notification : shadowOf((android.app.NotificationManager) app.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications())
        {
            android.widget.RemoteViews content = notification.bigContentView != null ? notification.bigContentView : notification.contentView;
            if (content != null)
                views.add(content.apply(app, new android.widget.FrameLayout(app)));
        }
        return views;
    }

    /** Saves a picture of the view as NAME.png in the build folder. */
    private void save(View root, String name, boolean window) throws Exception
    {
        if (root.getWidth() == 0 || root.getHeight() == 0)
        {
            int w = app.getResources().getDisplayMetrics().widthPixels;
            int h = app.getResources().getDisplayMetrics().heightPixels;
            // a window fills the screen, a notification is as high as its content
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, window ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
            root.layout(0, 0, w, root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(buildDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /** The build folder (target). */
    private static File buildDir() throws java.net.URISyntaxException
    {
        // this class lies in <build folder>/test-classes/com/dalnevia/office
        File buildDir = new File(ClassLoader.getSystemResource("com/dalnevia/office/StartProgram.class").toURI());
        for (int i = 0; i < 5; i++)
            buildDir = buildDir.getParentFile();
        return buildDir;
    }

    private static void printTexts(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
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

    /**
     * The system's key chain as it answers with the key and certificate of the PKCS#12 file given
     * by -Dstart.keystore=FILE (password -Dstart.keystore.password, empty by default): picking a
     * key (choosePrivateKeyAlias) answers its alias, as a user picking it does; without the file
     * no key is picked.
     */
    @Implements(android.security.KeyChain.class)
    public static class KeyChainOfTheTry
    {
        private static java.security.KeyStore store;
        private static String alias;

        private static synchronized boolean load()
        {
            String path = System.getProperty("start.keystore", "");
            if (path.isEmpty())
                return false;
            if (store == null)
            {
                try
                {
                    char[] password = System.getProperty("start.keystore.password", "").toCharArray();
                    java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
                    java.io.FileInputStream in = new java.io.FileInputStream(path);
                    try
                    {
                        keys.load(in, password);
                    }
                    finally
                    {
                        in.close();
                    }
                    for (java.util.Enumeration<String> e = keys.aliases(); e.hasMoreElements(); )
                    {
                        String a = e.nextElement();
                        if (keys.isKeyEntry(a))
                            alias = a;
                    }
                    store = keys;
                }
                catch (Exception e)
                {
                    System.out.println("start: keystore " + path + ": " + e);
                    return false;
                }
            }
            return alias != null;
        }

        @Implementation
        protected static void choosePrivateKeyAlias(Activity activity, android.security.KeyChainAliasCallback response,
                String[] keyTypes, java.security.Principal[] issuers, String host, int port, String preselected)
        {
            response.alias(load() ? alias : null);
        }

        @Implementation
        protected static java.security.PrivateKey getPrivateKey(android.content.Context context, String name) throws Exception
        {
            return load() && name.equals(alias)
                    ? (java.security.PrivateKey) store.getKey(alias, System.getProperty("start.keystore.password", "").toCharArray()) : null;
        }

        @Implementation
        protected static java.security.cert.X509Certificate[] getCertificateChain(android.content.Context context, String name) throws Exception
        {
            if (!load() || !name.equals(alias))
                return null;
            java.security.cert.Certificate[] chain = store.getCertificateChain(alias);
            return java.util.Arrays.copyOf(chain, chain.length, java.security.cert.X509Certificate[].class);
        }
    }

    /**
     * The system's store of certificate authorities (KeyStore "AndroidCAStore") as it holds the
     * certificate of the file given by -Dstart.trusted=FILE (PEM or DER), as a user installs a CA
     * certificate in the device's settings.
     */
    public static class TrustedAuthoritiesOfTheTry extends org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi.BCPKCS12KeyStore
    {
        @Override
        public void engineLoad(java.io.InputStream stream, char[] password) throws java.io.IOException
        {
            try (java.io.InputStream in = new java.io.FileInputStream(System.getProperty("start.trusted")))
            {
                super.engineLoad(stream, password);
                engineSetCertificateEntry("trusted", java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
            }
            catch (java.security.GeneralSecurityException e)
            {
                throw new java.io.IOException(e);
            }
        }
    }

    /**
     * The system's print service as it drives a document handed to PrintManager.print: onStart,
     * onLayout for A4, onWrite of all pages into print-N.pdf in the build folder, onFinish; then the
     * file's name and its page count are printed.
     */
    @Implements(android.print.PrintManager.class)
    public static class PrintSystemOfTheTry
    {
        private static int printed;

        @Implementation
        protected android.print.PrintJob print(String name, final android.print.PrintDocumentAdapter adapter, android.print.PrintAttributes attributes)
                throws Exception
        {
            final File file = new File(buildDir(), "print-" + ++printed + ".pdf");
            final android.print.PrintAttributes a4 = new android.print.PrintAttributes.Builder()
                    .setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new android.print.PrintAttributes.Resolution("pdf", "PDF", 300, 300))
                    .setMinMargins(android.print.PrintAttributes.Margins.NO_MARGINS)
                    .setColorMode(android.print.PrintAttributes.COLOR_MODE_COLOR).build();
            System.out.println("start: print " + name);
            adapter.onStart();
            adapter.onLayout(null, a4, new android.os.CancellationSignal(), new android.print.PrintDocumentAdapter.LayoutResultCallback()
            {
                @Override
                public void onLayoutFinished(android.print.PrintDocumentInfo info, boolean changed)
                {
                    try
                    {
                        final android.os.ParcelFileDescriptor out = android.os.ParcelFileDescriptor.open(file,
                                android.os.ParcelFileDescriptor.MODE_CREATE | android.os.ParcelFileDescriptor.MODE_TRUNCATE
                                        | android.os.ParcelFileDescriptor.MODE_READ_WRITE);
                        adapter.onWrite(new android.print.PageRange[] { android.print.PageRange.ALL_PAGES }, out,
                                new android.os.CancellationSignal(), new android.print.PrintDocumentAdapter.WriteResultCallback()
                        {
                            @Override
                            public void onWriteFinished(android.print.PageRange[] pages)
                            {
                                adapter.onFinish();
                                try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.Loader.loadPDF(file))
                                {
                                    out.close();
                                    System.out.println("print: " + file + ", " + pdf.getNumberOfPages() + " pages");
                                }
                                catch (java.io.IOException e)
                                {
                                    System.out.println("print: " + file + " is no PDF: " + e);
                                }
                            }

                            @Override
                            public void onWriteFailed(CharSequence error)
                            {
                                adapter.onFinish();
                                System.out.println("print: writing failed: " + error);
                            }
                        });
                    }
                    catch (java.io.IOException e)
                    {
                        System.out.println("print: " + file + ": " + e);
                    }
                }

                @Override
                public void onLayoutFailed(CharSequence error)
                {
                    adapter.onFinish();
                    System.out.println("print: layout failed: " + error);
                }
            }, new android.os.Bundle());
            return null;
        }
    }
}
