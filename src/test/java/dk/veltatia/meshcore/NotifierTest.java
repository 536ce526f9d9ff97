/*
 * Checks Notifier's message notifications and its permission handling. post() under one id
 * replaces what that id showed, sits on the meshcore.messages channel and opens MainActivity when
 * tapped; cancel() removes it. allowed() follows the POST_NOTIFICATIONS grant, and
 * requestPermission() asks an activity for it.
 */
package dk.veltatia.meshcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void postOpensAppReplacesByIdAndCancels() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notifier.post(app, 7, "Ana", "Are you there?");
        Notifier.post(app, 7, "Ana", "On my way");
        // Two posts under id 7 leave a single notification that holds the second text.
        assertEquals(1, shadowOf(manager).size());
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("meshcore.messages", shown.getChannelId());
        assertEquals("On my way", shown.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent is compared by the class name of its target component.
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        Notifier.cancel(app, 7);
        assertNull(shadowOf(manager).getNotification(7));
    }

    @Test
    public void permissionFollowsGrantAndIsAskedFor() {
        // Robolectric starts with the permission denied, so allowed() stays false until the grant
        // below.
        assertFalse(Notifier.allowed(app));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(Notifier.allowed(app));

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Notifier.requestPermission(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        // A null activity must be accepted without throwing; the test passes only if this call
        // returns.
        Notifier.requestPermission(null);
    }
}
