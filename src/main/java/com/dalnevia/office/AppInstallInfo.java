package com.dalnevia.office;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.net.Uri;

import com.fenlerel.android.AppContext;
import com.fenlerel.util.FileUtils;
import com.dalnevia.office.files.NavigationDrawer;

import java.util.ArrayList;
import java.util.List;

/**
 * What the installed suite adds to the intents it hands on to its editors.
 */
public final class AppInstallInfo
{
    /** Read by EditorLauncher: true picks the module's own slot activities. */
    public static final String EXTRA_CALLED_FROM_OFFICE_SUITE = "IS_CALLED_FROM_OFFICE_SUITE";

    private AppInstallInfo()
    {
    }

    /** Marks an intent passed on inside the suite (e.g. by EulaActivity) as coming from it. */
    public static void addExtras(Intent intent)
    {
        intent.putExtra(EXTRA_CALLED_FROM_OFFICE_SUITE, true);
    }

    /** Slot activities of each kind: SlotActivity0 to SlotActivity9, WordSlotActivity0 to 9, ... */
    public static final int slotCount = 10;

    /** Separates the module's name from the action in a slot intent's action. */
    private static final char ACTION_SEPARATOR = ':';

    /** This app's tasks, as the recents list has them. */
    public static List<ActivityManager.RecentTaskInfo> getRecentTasks()
    {
        List<ActivityManager.RecentTaskInfo> result = new ArrayList<ActivityManager.RecentTaskInfo>();
        ActivityManager am = (ActivityManager) AppContext.get().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return result;
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            try {
                result.add(task.getTaskInfo());
            } catch (IllegalArgumentException e) {
                // the task went away meanwhile
            }
        }
        return result;
    }

    /**
     * The lowest slot number no task of this app holds (a task holds slot N when it was started
     * for a slot activity whose name ends in N); -1 when all slotCount slots are taken.
     */
    public static int getSlotIndex()
    {
        boolean[] taken = new boolean[slotCount];
        for (ActivityManager.RecentTaskInfo info : getRecentTasks()) {
            ComponentName cn = info.baseIntent != null ? info.baseIntent.getComponent() : null;
            String name = cn != null ? cn.getClassName() : "";
            for (int i = 0; i < slotCount; i++)
                if (name.endsWith("SlotActivity" + i))
                    taken[i] = true;
        }
        for (int i = 0; i < slotCount; i++)
            if (!taken[i])
                return i;
        return -1;
    }

    /** The class name of a free slot activity of that kind (baseName plus its number), or null. */
    public static String getSlotClassName(String baseName)
    {
        int index = getSlotIndex();
        return index < 0 ? null : baseName + index;
    }

    /** The action a slot activity is started with for the module: see buildAction. */
    public static String getSlotAction(Intent intent, Component component)
    {
        return buildAction(intent, component);
    }

    /**
     * The intent's action with the module's name put before it (e.g. "Excel:" plus the action),
     * so the slot activity knows its module (getComponent) and documents of different modules
     * never share a task.
     */
    public static String buildAction(Intent intent, Component component)
    {
        String action = plainAction(intent.getAction());
        return component.name() + ACTION_SEPARATOR + (action != null ? action : "");
    }

    /**
     * The module a slot activity was started for: the module's name in the intent's action (see
     * buildAction), else the module whose slots the intent's activity belongs to, else the module
     * of the file's type or extension; null when none fits.
     */
    public static Component getComponent(Intent intent)
    {
        String action = intent.getAction();
        int sep = action != null ? action.indexOf(ACTION_SEPARATOR) : -1;
        if (sep > 0) {
            try {
                return Component.valueOf(action.substring(0, sep));
            } catch (IllegalArgumentException e) {
                // not a module's name
            }
        }
        ComponentName cn = intent.getComponent();
        if (cn != null)
            for (Component c : Component.values())
                if (c.slotBaseName != null && cn.getClassName().startsWith(c.slotBaseName))
                    return c;
        Component byType = Component.getByMime(intent.getType());
        if (byType == null && intent.getData() != null)
            byType = Component.getByExt(FileUtils.getExtensionNoDot(intent.getData().getLastPathSegment()));
        return byType;
    }

    /**
     * Counts a document opened in a slot activity (a file, or a new document), for the invite
     * dialog that may follow some documents.
     */
    public static void recordLaunch(Intent intent)
    {
        if (intent.getData() != null || (intent.getAction() != null && intent.getAction().endsWith("NEW_DOCUMENT")))
            com.dalnevia.office.fragment.invites.InvitesFragment.incrementDocumentCount();
    }

    /** The titles of this app's tasks, kept where every process of the app reads them. */
    private static android.content.SharedPreferences taskTitles()
    {
        return com.fenlerel.prefs.PreferenceFactory.get("task_titles");
    }

    private static final java.util.Map<Integer, String> pendingTaskNames = new java.util.HashMap<Integer, String>();

    /** The name a task shows until its document has a title (applied by applyTaskName). */
    public static synchronized void setTaskName(int taskId, String name)
    {
        pendingTaskNames.put(taskId, name);
    }

    /** Stores the name set by setTaskName as the task's title. */
    public static synchronized void applyTaskName(int taskId)
    {
        String name = pendingTaskNames.remove(taskId);
        if (name != null)
            taskTitles().edit().putString(String.valueOf(taskId), name).apply();
    }

    /** The document's title as the task's title. */
    public static void setTaskTitle(int taskId, CharSequence title)
    {
        taskTitles().edit().putString(String.valueOf(taskId), title != null ? title.toString() : null).apply();
    }

    /** Gives the intent back its plain action, without the module's name. */
    public static void prepareIntent(Intent intent)
    {
        String action = intent.getAction();
        String plain = plainAction(action);
        if (action != null && !action.equals(plain))
            intent.setAction(plain.isEmpty() ? null : plain);
    }

    private static String plainAction(String action)
    {
        if (action == null)
            return null;
        int sep = action.indexOf(ACTION_SEPARATOR);
        if (sep > 0) {
            try {
                Component.valueOf(action.substring(0, sep));
                return action.substring(sep + 1);
            } catch (IllegalArgumentException e) {
                // not a module's name
            }
        }
        return action;
    }

    /** Empties a document's temp directory, so the document opens afresh from its file. */
    public static void resetTempDir(String tempPath)
    {
        com.fenlerel.tempFiles.TempFiles.get(tempPath).clear();
    }


    /**
     * The documents open in this app's slot tasks, for the drawer: the task's title (its task
     * description label, else the opened file's name), the file type's icon and the task id.
     */
    public static List<NavigationDrawer.OpenedEntryInfo> getOpenedDocuments()
    {
        List<NavigationDrawer.OpenedEntryInfo> result = new ArrayList<NavigationDrawer.OpenedEntryInfo>();
        ActivityManager am = (ActivityManager) AppContext.get().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return result;
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            ActivityManager.RecentTaskInfo info;
            try {
                info = task.getTaskInfo();
            } catch (IllegalArgumentException e) {
                continue; // the task went away meanwhile
            }
            Intent base = info.baseIntent;
            ComponentName cn = base != null ? base.getComponent() : null;
            Component comp = null;
            for (Component c : Component.values())
                if (cn != null && c.slotBaseName != null && cn.getClassName().startsWith(c.slotBaseName))
                    comp = c;
            if (comp == null)
                continue;
            Uri data = base.getData();
            String fileName = data != null ? data.getLastPathSegment() : null;
            CharSequence label = taskTitles().getString(String.valueOf(info.persistentId), null);
            if (label == null && info.taskDescription != null)
                label = info.taskDescription.getLabel();
            NavigationDrawer.OpenedEntryInfo oei = new NavigationDrawer.OpenedEntryInfo();
            oei.name = label != null ? label.toString() : fileName != null ? fileName : comp.name();
            oei.iconResId = FileUtils.getFileIconRes(FileUtils.getExtensionNoDot(fileName != null ? fileName : oei.name));
            oei.entryId = info.persistentId;
            result.add(oei);
        }
        return result;
    }
    /** Extra recognizers that can offer a module for a file: none are installed with this build. */
    public static List<EditorLauncher.IRecognizer> getRecognizers()
    {
        return new ArrayList<EditorLauncher.IRecognizer>();
    }

    /** Gives up a document's temp directory: its recovery entry and its files go. */
    public static void releaseTempDir(String tempPath)
    {
        com.fenlerel.tempFiles.TempFileFactory tempFiles = com.fenlerel.tempFiles.TempFiles.get(tempPath);
        tempFiles.release();
        DocumentRecoveryManager.deleteTempDir(tempPath);
        tempFiles.delete();
    }
}
