package com.dalnevia.office.util;

import android.app.ActivityManager;
import android.content.Context;

import com.fenlerel.android.AppContext;

/**
 * Looks up this app's tasks.
 */
public final class TaskUtils
{
    private TaskUtils()
    {
    }

    /** The info of this app's running task with that id, or null when no such task is alive. */
    public static ActivityManager.RecentTaskInfo getRecentTaskInfo(int taskId)
    {
        if (taskId < 0)
            return null;
        ActivityManager am = (ActivityManager) AppContext.get().getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null)
            return null;
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            try {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info != null && info.id == taskId)
                    return info;
            } catch (IllegalArgumentException e) {
                // the task went away meanwhile
            }
        }
        return null;
    }
}
