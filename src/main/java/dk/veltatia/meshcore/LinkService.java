package dk.veltatia.meshcore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

/**
 * Keeps the radio link alive when the UI is not in front.
 *
 * A foreground service keeps the process, and with it the connection to the
 * radio, running while the app is in the background. Message notifications
 * are a separate path (Notifier).
 */
public class LinkService extends Service {

    private static final String CHANNEL_ID = "meshcore.link";
    private static final int NOTIFICATION_ID = 1;
    private static final int NOTICE_ID = 2;

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";

    // What the user wants, vs what Android actually delivered. A service can
    // be wanted before it is alive (startForegroundService only promises
    // onStartCommand later), so the Qt side must not read "asked" as "done".
    private static volatile boolean wanted = false;
    private static volatile boolean running = false;

    private static boolean channelReady = false;

    public static boolean isRunning() {
        return running;
    }

    public static void show(Context context, String title, String text) {
        // Update in place only once the service is both wanted and has reached onStartCommand.
        // Before that no foreground notification exists yet, so the request goes through
        // startForegroundService.
        boolean updateInPlace = wanted && running;
        wanted = true;
        if (updateInPlace) {
            NotificationManager manager = managerFor(context);
            if (manager != null) {
                // Reposting under NOTIFICATION_ID replaces the foreground notification's text
                // without restarting the service.
                manager.notify(NOTIFICATION_ID, build(context, title, text));
            }
            return;
        }
        // Title and text travel in the start intent. If they are missing, onStartCommand falls
        // back to its own defaults.
        Intent intent = new Intent(context, LinkService.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TEXT, text);
        try {
            context.startForegroundService(intent);
        } catch (Exception ignored) {
            // The start may be refused, e.g. by background-start restrictions.
        }
    }

    public static void stop(Context context) {
        // Cleared before stopService, so an onStartCommand still in flight sees it and stops
        // instead of going foreground.
        wanted = false;
        context.stopService(new Intent(context, LinkService.class));
    }

    /** One-off status (link lost, restored…), cancelled when the task is removed. */
    public static void notice(Context context, String title, String text) {
        NotificationManager manager = managerFor(context);
        if (manager == null) {
            return;
        }
        // Its own id never replaces the foreground notification. Built as not ongoing, so the user
        // can dismiss it and a tap clears it.
        manager.notify(NOTICE_ID, build(context, title, text, false));
    }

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
                CHANNEL_ID,
                "Staying connected",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(
                "Shown while MeshCore is holding the link to your radio open "
                        + "so messages arrive with the screen off");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
        // Set only after the channel exists. If no manager was available, the next build tries
        // again.
        channelReady = true;
    }

    private static Notification build(Context context, String title, String text) {
        return build(context, title, text, true);
    }

    private static Notification build(Context context, String title, String text,
            boolean ongoing) {
        ensureChannel(context);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        PendingIntent open = null;
        if (launch != null) {
            // SINGLE_TOP with CLEAR_TOP brings an existing activity forward rather than stacking a
            // new one.
            launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Both notifications use NOTIFICATION_ID as request code. With FLAG_UPDATE_CURRENT
            // they share one PendingIntent.
            open = PendingIntent.getActivity(context, NOTIFICATION_ID, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setCategory(ongoing ?
                        Notification.CATEGORY_SERVICE : Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setShowWhen(false);
        if (open != null) {
            builder.setContentIntent(open);
        }
        return builder.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!wanted) {
            // The user turned the connection off while startForegroundService
            // was in flight; starting foreground now would leave a
            // notification with no service behind it.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        String text = intent != null ? intent.getStringExtra(EXTRA_TEXT) : null;
        // startForeground has to follow startForegroundService promptly, or the system stops the
        // app. The type given here must also be declared for the service.
        startForeground(NOTIFICATION_ID,
                build(this, title != null ? title : "MeshCore",
                        text != null ? text : "Connected to your radio"),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        // Set only after startForeground, so show() updates in place only while a foreground
        // notification exists.
        running = true;
        // Not sticky: if the process is killed, the system does not recreate the service with a
        // null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The task was swiped away: end the service rather than hold the
        // link with no UI left to stop it from.
        wanted = false;
        NotificationManager manager = managerFor(this);
        if (manager != null) {
            // Only the status notice is cancelled here. The foreground notification goes in
            // onDestroy.
            manager.cancel(NOTICE_ID);
        }
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Never leave a scan running after the connection has been given up.
        Discovery.stop(this);
        // Cleared so a later show() starts the service again instead of notifying an id no service
        // holds.
        running = false;
        // The foreground notification goes with the service.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding. The service is driven only through the static methods and start intents.
        return null;
    }
}
