/*
 * Registers the high-importance marketing notification channel with lights and vibration, taking
 * its id, name and description from string resources.
 */
package pl.zentalin.android.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import pl.selnotia.R;

public class AppNotificationChannel {

    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getString(R.string.notification_channel_marketing_id);
        String channelName = context.getString(R.string.notification_channel_marketing_name);

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(context.getString(R.string.notification_channel_marketing_description));
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);

        // Creating a channel whose id already exists does not override importance settings the
        // user has changed, so repeated calls are harmless.
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
