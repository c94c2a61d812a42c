/*
 * Cancels, prunes and posts notifications through the system NotificationManager. showNotification
 * creates its channel on first use, so callers pass only a channel id, and deleteChannelsExcept
 * removes every channel of the app not named in a keep list.
 */
package app.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class NotificationUtils {

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    /**
     * Deletes each existing channel whose id is absent from ids; an empty array deletes them all.
     */
    public static void deleteChannelsExcept(Context context, String[] ids) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = manager.getNotificationChannels();
        for (NotificationChannel channel : channels) {
            String channelId = channel.getId();
            boolean needDelete = true;
            for (String id : ids) {
                if (channelId.equals(id)) {
                    needDelete = false;
                    break;
                }
            }
            if (needDelete) {
                manager.deleteNotificationChannel(channelId);
            }
        }
    }

    /**
     * contentTitle and contentText are shown as given, and intent is what gets broadcast when the
     * notification is tapped.
     */
    public static void showNotification(Context context, int notificationId,
            String channelId, int iconId, String contentTitle, String contentText, Intent intent) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is reused untouched; the settings below only apply when the channel
        // is first created, with its id also used as its visible name.
        NotificationChannel channel = manager.getNotificationChannel(channelId);

        if (channel == null) {
            channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        Notification.Builder builder = new Notification.Builder(context.getApplicationContext(),
                channelId);
        builder.setSmallIcon(iconId);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);

        // The intent is delivered as a broadcast. All notifications share request code 1000, and
        // FLAG_CANCEL_CURRENT invalidates the PendingIntent of an earlier notification still
        // showing. FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent intentDetail = PendingIntent
                .getBroadcast(context.getApplicationContext(), 1000, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(intentDetail);
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        // Auto-cancel removes the notification when the user taps it.
        builder.setAutoCancel(true);

        Notification notification = builder.build();
        // Posting again with the same notificationId replaces the notification already shown under
        // that id.
        manager.notify(notificationId, notification);
    }
}
