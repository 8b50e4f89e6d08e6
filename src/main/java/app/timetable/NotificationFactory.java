/*
 * Returns a new Notification.Builder for the given context and channel id on each call.
 */
package app.timetable;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationFactory {
    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
