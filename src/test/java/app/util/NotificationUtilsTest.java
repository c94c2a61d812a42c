/*
 * Checks under Robolectric that showNotification posts a notification under the given id. The test
 * expects a tap on it to send the given intent as an immutable broadcast rather than start an
 * activity.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

    @Test
    public void notificationTapBroadcastsTheIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("open").putExtra("uri", "/sdcard/Download/a.mp4");
        // Id 7 is the key the shadow manager is asked for below, and the intent's open action is
        // what the tap must carry.
        NotificationUtils.showNotification(context, 7, "push", android.R.drawable.stat_notify_chat, "Title", "Text", intent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertTrue(shadowOf(notification.contentIntent).isBroadcast());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        assertEquals("open", shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }
}
