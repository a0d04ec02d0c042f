/*
 * Turns a finished picture load into the promotion's notification: with the bitmap on success and
 * without it on failure. Both paths use the app name as ticker, the promotion's update intent as
 * content and auto-cancel, then hand the result to the sink.
 */
package com.dalnevia.office.monetization;

import android.app.Notification;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.mb.mon.NotificationUtils;
import com.fenlerel.android.AppContext;
import com.fenlerel.connect.client.utils.ImageLoader;
import com.dalnevia.libfilemng.R;

final class NotificationImageCallback implements ImageLoader.Callback {
  final GoPremiumPromotion promotion;
  final NotificationUtils.NotificationCallback sink;

  NotificationImageCallback(GoPremiumPromotion promotion, NotificationUtils.NotificationCallback sink) {
    this.promotion = promotion;
    this.sink = sink;
  }

  @Override
  public final void onLoaded(Bitmap bitmap) {
    NotificationUtils.NotificationCallback sink = this.sink;
    NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder();
    builder.setTicker(AppContext.get().getString(R.string.app_name));
    builder.setContentIntent(promotion.getUpdateNotificationIntent());
    builder.setAutoCancel(true);
    // The bitmap is passed to the builder helper, which is the only difference from onFailed.
    Notification note = NotificationUtils.buildNotification(builder, promotion.getTitle(), promotion.getNotificationMessage(), R.drawable.notif_os_logo, bitmap);
    sink.onNotification(note);
  }

  @Override
  public final void onFailed() {
    NotificationUtils.NotificationCallback sink = this.sink;
    NotificationCompat.Builder builder = NotificationUtils.createNotificationBuilder();
    builder.setTicker(AppContext.get().getString(R.string.app_name));
    builder.setContentIntent(promotion.getUpdateNotificationIntent());
    builder.setAutoCancel(true);
    // On failure the notification is still built and delivered, just without a picture, so a
    // failed load never drops it.
    Notification note = NotificationUtils.buildNotification(builder, promotion.getTitle(), promotion.getNotificationMessage(), R.drawable.notif_os_logo);
    sink.onNotification(note);
  }
}
