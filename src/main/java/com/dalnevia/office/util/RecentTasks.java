/*
 * Collects the recent-task records of this app's own tasks from the ActivityManager's app-task
 * list, keeping only those whose base intent names a component.
 */
package com.dalnevia.office.util;

import android.app.ActivityManager;
import android.content.Context;

import com.fenlerel.android.AppContext;

import java.util.ArrayList;
import java.util.List;

public final class RecentTasks {

    private RecentTasks() {
    }

    /**
     * This app's tasks, most recent first.
     */
    public static List<ActivityManager.RecentTaskInfo> getRecentTasks() {
        List<ActivityManager.RecentTaskInfo> result = new ArrayList<>();
        ActivityManager am = (ActivityManager) AppContext.get().getSystemService(Context.ACTIVITY_SERVICE);
        // Without the service the list is empty, not null.
        if (am == null)
            return result;
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            // Callers can read baseIntent.getComponent() without a null check.
            if (info != null && info.baseIntent != null && info.baseIntent.getComponent() != null)
                result.add(info);
        }
        return result;
    }
}
