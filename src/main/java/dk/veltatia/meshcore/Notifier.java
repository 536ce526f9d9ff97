/*
 * Posts, replaces and cancels message notifications on a high-importance channel, and checks or
 * requests the Android 13 notification permission. The caller chooses each notification's id, and
 * that id ties post and cancel to the same notification. The channel is created lazily on the
 * first post and remembered in a static flag for the life of the process.
 */
package dk.veltatia.meshcore;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Posts message notifications straight to NotificationManager.
 */
public class Notifier {
    private static final String CHANNEL_ID = "meshcore.messages";
    /**
     * Request code handed to requestPermissions; nothing in this class reads the answer.
     */
    private static final int PERMISSION_REQUEST = 4711;

    /**
     * Stays false if no NotificationManager was found, so the next post tries to create the
     * channel again.
     */
    private static boolean channelReady = false;

    private static NotificationManager managerFor(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void ensureChannel(Context context) {
        if (channelReady) {
            return;
        }
        NotificationManager manager = managerFor(context);
        if (manager == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Messages received over the mesh");
        manager.createNotificationChannel(channel);
        channelReady = true;
    }

    /** Post or replace a notification; tapping it brings the app up. */
    public static void post(Context context, int id, String title, String body) {
        NotificationManager manager = managerFor(context);
        if (manager == null) {
            return;
        }
        // The channel must exist before notify, or the notification posted on it is not shown on
        // Android 8 and later.
        ensureChannel(context);

        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the notification id as request code keeps tap intents apart per notification;
            // with FLAG_UPDATE_CURRENT, posting id 7 twice reuses one PendingIntent and updates
            // it.
            PendingIntent content = PendingIntent.getActivity(
                    context, id, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(content);
        }

        // A second post with the same id replaces the shown notification instead of adding
        // another.
        manager.notify(id, builder.build());
    }

    public static void cancel(Context context, int id) {
        NotificationManager manager = managerFor(context);
        if (manager != null) {
            manager.cancel(id);
        }
    }

    /** True where posting is currently allowed (always true below Android 13). */
    public static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        // Android 13 made posting a runtime permission, so from then on the answer depends on
        // whether the user granted it.
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Ask for the POST_NOTIFICATIONS runtime permission.
     *
     * The result is not handled here; callers re-check {@link #allowed}.
     */
    public static void requestPermission(Activity activity) {
        // Returns quietly where no permission is needed or there is no activity to ask from.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity == null) {
            return;
        }
        activity.requestPermissions(
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                PERMISSION_REQUEST);
    }
}
