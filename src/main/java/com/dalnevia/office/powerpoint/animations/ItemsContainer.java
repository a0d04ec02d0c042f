/*
 * Posts an ongoing notification while a slide show runs, titled with the presentation and naming
 * the slide shown. prepare creates a low-importance channel on API 26 and later. start sets
 * running and posts the first notification, and each slide change reposts under the same id, which
 * replaces it. stop clears running and cancels the notification, and release does the same.
 */
package com.dalnevia.office.powerpoint.animations;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.dalnevia.office.powerpoint.R;

/**
 * The slide show's notification: while the show runs it names the presentation and the slide
 * shown ("Slide 3 of 12").
 */
final class ItemsContainer extends ItemsListenerHolder
{
    private static final String CHANNEL = "slide_show";
    private static final int NOTIFICATION_ID = 0x5150;
    private boolean running;

    ItemsContainer(Listener listener)
    {
        super(listener);
    }

    @Override
    void prepare(Context context)
    {
        NotificationManager manager = manager(context);
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.pp_menu_slideshow), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    void start(Context context)
    {
        running = true;
        notifySlideChanged(context);
    }

    @Override
    void setCurrentSlide(Context context, int index)
    {
        notifySlideChanged(context);
    }

    @Override
    void notifySlideChanged(Context context)
    {
        NotificationManager manager = manager(context);
        // Updates before start or after stop post nothing, and a null context or missing service
        // is skipped.
        if (!running || manager == null)
            return;
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        // The listener's current slide is passed plus one; e.g. slide 2 of 12 is shown as 3 and
        // 12.
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(listener.getTitle())
                .setContentText(context.getString(R.string.pp_slide_of, listener.getCurrentSlide() + 1, listener.getSlideCount()))
                .setOngoing(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    void stop(Context context)
    {
        running = false;
        NotificationManager manager = manager(context);
        if (manager != null)
            manager.cancel(NOTIFICATION_ID);
    }

    @Override
    void release(Context context)
    {
        stop(context);
    }

    private static NotificationManager manager(Context context)
    {
        return context == null ? null : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
