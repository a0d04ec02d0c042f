/*
 * Keeps modal tasks alive while their clients come and go, in tasks keyed by id: a running task as
 * a TaskEntry, which is also the task's ModalTaskHost, a stopped one as a SavedTask that rebuilds
 * the task by class name. While tasks run, onStartCommand and onTaskFinished hold the service in
 * the foreground with one notification per task whose tap reopens the progress screen. Progress
 * goes from the task through TaskEntry.showProgress to bound listeners and a throttled
 * notification. When a task ends its entry is dropped, listeners are told, and the foreground
 * notification passes to another running entry or the service stops.
 */
package com.dalnevia.android.ui.modaltaskservice;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;
import android.util.SparseArray;

import com.dalnevia.libfilemng.copypaste.ModalTaskManager;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Runs modal tasks (file operations) while their clients come and go. Each task is kept in tasks
 * under its id: a running one as a TaskEntry, a stopped one whose client went away as a SavedTask
 * holding what is needed to go on. While a task runs the service is in the foreground with a
 * notification that shows the task's progress and brings back its progress screen.
 */
public abstract class ModalTaskService extends Service {

    public static final boolean $assertionsOff = !ModalTaskService.class.desiredAssertionStatus();

    static final String CHANNEL_ID = "service_notifications";
    /**
     * Each task's notification id is this base plus its task id, so tasks never share a
     * notification.
     */
    private static final int NOTIFICATION_ID_BASE = 0x6D7400;
    /**
     * Minimum gap between two unforced notification updates of one task.
     */
    private static final long NOTIFICATION_UPDATE_MS = 500;

    /** TaskEntry or SavedTask objects by task id. */
    public final SparseArray<Object> tasks = new SparseArray<Object>();

    /**
     * Runnables posted here run on the UI thread; runOnUiThread and requestAttention use it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return new ModalTaskServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without the extra gives -1, which normally matches no task.
        int taskId = intent != null ? intent.getIntExtra("taskId", -1) : -1;
        Object stored = tasks.get(taskId);
        if (stored instanceof TaskEntry) {
            startForeground(notificationId(taskId), buildNotification((TaskEntry) stored));
        } else if (!hasRunningTasks()) {
            stopSelf(startId);
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private boolean hasRunningTasks() {
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.valueAt(i) instanceof TaskEntry)
                return true;
        }
        return false;
    }

    private static int notificationId(int taskId) {
        return NOTIFICATION_ID_BASE + taskId;
    }

    private void ensureChannel() {
        // Notification channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(com.dalnevia.libfilemng.R.string.service_notifications_channel_os),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * The intent of the task's progress screen.
     */
    Intent createProgressIntent(int taskId) {
        Intent intent = new Intent(this, ModalTaskProgressActivity.class);
        intent.putExtra("serviceClassName", getClass().getName());
        intent.putExtra("taskId", taskId);
        return intent;
    }

    android.app.Notification buildNotification(TaskEntry entry) {
        ensureChannel();
        TaskProgressStatus status = entry.lastStatus;
        String title = null;
        // A task that is not started yet may throw here; the title then stays null.
        try {
            title = entry.task.getNotificationTitle();
        } catch (RuntimeException e) {
            // not started yet: it has no host to take its strings from
        }
        Intent intent = createProgressIntent(entry.taskId);
        // Required because the intent is started from outside any activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent;
        // FLAG_IMMUTABLE exists only from API 23.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(com.dalnevia.libfilemng.R.drawable.notification_icon)
                .setContentTitle(title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, entry.taskId, intent, piFlags));
        // A pending question wins over progress; with no status yet an indeterminate bar is shown.
        if (entry.attentionMessage != null) {
            builder.setContentText(entry.attentionMessage);
        } else if (status != null) {
            builder.setContentText(status.fileName != null ? status.fileName : status.message);
            builder.setProgress((int) Math.min(status.max, Integer.MAX_VALUE),
                    (int) Math.min(status.progress, Integer.MAX_VALUE), status.indeterminate);
        } else {
            builder.setProgress(0, 0, true);
        }
        return builder.build();
    }

    void updateNotification(TaskEntry entry, boolean force) {
        long now = SystemClock.uptimeMillis();
        // With updates at 1000 ms and 1300 ms, the second is dropped since 300 is under 500; force
        // always posts, and the time is stored only when posting.
        if (!force && now - entry.lastNotificationTime < NOTIFICATION_UPDATE_MS)
            return;
        entry.lastNotificationTime = now;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId(entry.taskId), buildNotification(entry));
    }

    /**
     * The client activity is now shown (true) or left (false).
     */
    public void setForeground(int taskId, boolean isForeground) {
        Object stored = tasks.get(taskId);
        if (stored instanceof TaskEntry)
            ((TaskEntry) stored).foreground = isForeground;
    }

    /**
     * A client is released: the tasks let go of its activities that are finishing.
     */
    public void unregisterClient() {
        // Only entries whose client activity is finishing lose it and their manager; getCallback
        // then returns null for them.
        for (int i = 0; i < tasks.size(); i++) {
            Object stored = tasks.valueAt(i);
            if (stored instanceof TaskEntry) {
                TaskEntry entry = (TaskEntry) stored;
                if (entry.clientActivity != null && entry.clientActivity.isFinishing()) {
                    entry.clientActivity = null;
                    entry.manager = null;
                }
            }
        }
    }

    void attachListener(ModalTaskServiceBinder.TaskListener listener, int taskId) {
        Object stored = tasks.get(taskId);
        // A listener asking for a task that is not running is told at once it has finished, so a
        // progress screen closes.
        if (!(stored instanceof TaskEntry)) {
            listener.onTaskFinished(taskId);
            return;
        }
        TaskEntry entry = (TaskEntry) stored;
        if (!entry.listeners.contains(listener))
            entry.listeners.add(listener);
        // Replays the last status so a new listener does not wait for the next report.
        if (entry.lastStatus != null)
            listener.onTaskProgress(taskId, entry.lastStatus);
    }

    void removeListener(ModalTaskServiceBinder.TaskListener listener) {
        // The listener's task id is not known here, so it is removed from every entry.
        for (int i = 0; i < tasks.size(); i++) {
            Object stored = tasks.valueAt(i);
            if (stored instanceof TaskEntry)
                ((TaskEntry) stored).listeners.remove(listener);
        }
    }

    /**
     * The running task under the id, or null.
     */
    public TaskEntry getTask(int taskId) {
        Object stored = tasks.get(taskId);
        return stored instanceof TaskEntry ? (TaskEntry) stored : null;
    }

    void onTaskFinished(TaskEntry entry) {
        // The slot is cleared only while it still holds this entry.
        if (tasks.get(entry.taskId) == entry)
            tasks.remove(entry.taskId);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId(entry.taskId));
        // Listeners are called from a copy, so one that removes itself meanwhile does not break
        // the loop.
        for (ModalTaskServiceBinder.TaskListener listener : new ArrayList<ModalTaskServiceBinder.TaskListener>(entry.listeners))
            listener.onTaskFinished(entry.taskId);
        entry.listeners.clear();
        TaskEntry next = null;
        // SparseArray iterates in key order, so the foreground notification passes to the running
        // entry with the lowest id.
        for (int i = 0; i < tasks.size() && next == null; i++) {
            if (tasks.valueAt(i) instanceof TaskEntry)
                next = (TaskEntry) tasks.valueAt(i);
        }
        if (next != null) {
            startForeground(notificationId(next.taskId), buildNotification(next));
        } else {
            // No task runs: the notification goes away and the service asks to stop.
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * A task that was stopped when its client went away: the task's class and its state.
     */
    public static class SavedTask {
        private final String className;
        private final Serializable state;

        public SavedTask(String className, Serializable state) {
            this.className = className;
            this.state = state;
        }

        /**
         * A new task of the saved class, set to the saved state.
         */
        public ModalTask getTask() {
            try {
                // The saved class needs an accessible no-argument constructor; reflection failures
                // surface as IllegalStateException.
                ModalTask task = (ModalTask) Class.forName(className).newInstance();
                task.setPersistentState(state);
                return task;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot restore task " + className, e);
            }
        }
    }

    /**
     * A running task with its client (the manager that hears the result) and the activities that
     * show it: the client's, and the progress screen once it is up.
     */
    public class TaskEntry implements ModalTaskHost {
        final int taskId;
        final ModalTask task;
        private ModalTaskManager manager;
        /**
         * clientActivity and screen are volatile because the task thread reads them in getActivity
         * and requestAttention.
         */
        volatile Activity clientActivity;
        private volatile Activity screen;
        /**
         * Set by setForeground; while false, requestAttention opens the progress screen even
         * though a client activity exists.
         */
        volatile boolean foreground = true;
        /**
         * Non-null from requestAttention until endInteraction; it replaces progress in the
         * notification.
         */
        CharSequence attentionMessage;
        TaskProgressStatus lastStatus;
        long lastNotificationTime;
        final ArrayList<ModalTaskServiceBinder.TaskListener> listeners = new ArrayList<ModalTaskServiceBinder.TaskListener>();

        public TaskEntry(int taskId, ModalTaskService service, ModalTask task, ModalTaskManager manager) {
            this.taskId = taskId;
            this.task = task;
            this.manager = manager;
        }

        public ModalTask getModalTask() {
            return task;
        }

        void start(Activity activity) {
            if (activity != null)
                clientActivity = activity;
            // The entry is set before start so finish can report back through onTaskFinished.
            task.setEntry(this);
            task.start(this);
        }

        /**
         * Starts a task rebuilt from a SavedTask.
         */
        public void resume() {
            start(null);
        }

        /**
         * A new client takes the task over: it hears the result, its activity shows the task.
         */
        public void attach(ModalTaskManager manager, Activity activity) {
            this.manager = manager;
            // notifyAll under the entry's lock wakes requestAttention, which then finds this
            // activity through getActivity.
            synchronized (this) {
                clientActivity = activity;
                notifyAll();
            }
            // A task waiting for the user asks again in the new activity, and the last progress is
            // shown there.
            task.wakeUp();
            task.refreshProgress();
        }

        /**
         * The progress screen shows the task from now on.
         */
        public void attachScreen(Activity activity) {
            synchronized (this) {
                screen = activity;
                notifyAll();
            }
            task.wakeUp();
            task.refreshProgress();
        }

        public void detachScreen(Activity activity) {
            // Only the activity that is attached is cleared, so an older screen's onDestroy leaves
            // a newer one in place.
            if (screen == activity)
                screen = null;
        }

        /**
         * What a later client needs to go on with the unfinished task (its class name and state);
         * asking for it stops the task. Null when the task has ended.
         */
        public Pair<String, Serializable> getContinuation() {
            // Null when the task has ended or has no state to go on from.
            if (task.isFinished())
                return null;
            Serializable state = task.getPersistentState();
            if (state == null)
                return null;
            return new Pair<String, Serializable>(task.getClass().getName(), state);
        }

        void onTaskFinished() {
            ModalTaskService.this.onTaskFinished(this);
        }

        @Override
        public Context getContext() {
            Activity activity = getActivity();
            return activity != null ? activity : ModalTaskService.this;
        }

        @Override
        public Activity getActivity() {
            // The progress screen is preferred over the client activity; finishing activities are
            // skipped, and with neither left the result is null.
            Activity activity = screen;
            if (activity != null && !activity.isFinishing())
                return activity;
            activity = clientActivity;
            if (activity != null && !activity.isFinishing())
                return activity;
            return null;
        }

        @Override
        public Object getCallback() {
            return manager;
        }

        @Override
        public void runOnUiThread(Runnable runnable) {
            // Posting means the runnable runs later, even when the caller is already on the UI
            // thread.
            handler.post(runnable);
        }

        @Override
        public void showProgress(TaskProgressStatus status) {
            lastStatus = status;
            for (ModalTaskServiceBinder.TaskListener listener : new ArrayList<ModalTaskServiceBinder.TaskListener>(listeners))
                listener.onTaskProgress(taskId, status);
            // An entry no longer kept in tasks still feeds its listeners but no longer updates the
            // notification.
            if (tasks.get(taskId) == this)
                updateNotification(this, false);
        }

        @Override
        public void beginInteraction() {
            // the task asks the user through requestAttention
        }

        @Override
        public void endInteraction() {
            // With the message cleared, the next notification shows progress again.
            attentionMessage = null;
        }

        @Override
        public Activity requestAttention(final CharSequence message) {
            // Set before posting so the forced notification update shows the question.
            attentionMessage = message;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The entry may have ended before the runnable ran.
                    if (tasks.get(taskId) != TaskEntry.this)
                        return;
                    updateNotification(TaskEntry.this, true);
                    // The progress screen is launched only when no screen is up and either no
                    // usable activity exists or the client is in the background.
                    if (screen == null && (getActivity() == null || !foreground)) {
                        Intent intent = createProgressIntent(taskId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
            // Waits in one-second steps until an activity appears or the task is cancelled; an
            // interrupt, as from cancel(true), also ends the wait. Because the launch runnable is
            // posted to the UI thread, this must not be called on the UI thread.
            synchronized (this) {
                while (getActivity() == null && !task.isCancelled()) {
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            // Null when the wait ended by cancellation or interrupt before any activity came up.
            return getActivity();
        }
    }
}
