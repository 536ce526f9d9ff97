/*
 * Checks the foreground link service through its static entry points: show() starts it or, once it
 * runs, rewrites its ongoing notification in place; stop() followed by destroy ends it; notice()
 * posts a separate notification that can be dismissed. Each test drives the service as Android
 * would, by replaying the start intent that show() recorded into a ServiceController. The
 * after-hook tears the link down so isRunning() does not carry over from one test to the next.
 */
package dk.veltatia.meshcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class LinkServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Starts the service from the intent that show() hands to Android, as Android would. */
    static ServiceController<LinkService> startFromShow(Application app, String title, String text) {
        LinkService.show(app, title, text);
        // Takes the next intent the application recorded as started, then creates the service from
        // it and delivers the command with start id 1; MainActivityTest reuses this to bring a
        // link up.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(LinkService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Reads title and text back as "title: text", so one string comparison checks both.
     */
    private static String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Calls stop() and then destroys a fresh service, the same sequence the tests use to end a
     * link, so a test that fails midway leaves no link running for the next.
     */
    @After
    public void giveUpLink() {
        LinkService.stop(app);
        Robolectric.buildService(LinkService.class).create().destroy();
    }

    @Test
    public void showKeepsLinkInForegroundAndUpdatesInPlace() {
        ServiceController<LinkService> link = startFromShow(app, "Mesh", "Linked to radio");
        assertTrue(LinkService.isRunning());
        ShadowService service = shadowOf(link.get());
        Notification shown = service.getLastForegroundNotification();
        assertEquals("Mesh: Linked to radio", text(shown));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(shown.contentIntent);

        LinkService.show(app, "Mesh", "Signal weak");
        // A show() while the service runs starts nothing new; the text lands in notification id 1,
        // replacing the earlier one.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Mesh: Signal weak", text(shadowOf(notifications).getNotification(1)));

        LinkService.stop(app);
        assertNotNull(shadowOf(app).getNextStoppedService());
        link.destroy();
        assertFalse(LinkService.isRunning());
        assertTrue(service.isForegroundStopped());
    }

    @Test
    public void startCommandFallsBackToDefaultsAndStopsWhenNoLongerWanted() {
        // Null title and text must fall back to the default wording checked below.
        ServiceController<LinkService> link = startFromShow(app, null, null);
        assertEquals("MeshCore: Connected to your radio",
                text(shadowOf(link.get()).getLastForegroundNotification()));
        LinkService.stop(app);
        link.destroy();

        LinkService.show(app, "Mesh", "Linked");
        // Catches the start intent before the service runs, so stop() lands first; the late start
        // command must then stop itself without ever going to the foreground.
        Intent inFlight = shadowOf(app).getNextStartedService();
        LinkService.stop(app);
        LinkService late = Robolectric.buildService(LinkService.class, inFlight)
                .create().startCommand(0, 2).get();
        assertTrue(shadowOf(late).isStoppedBySelf());
        assertNull(shadowOf(late).getLastForegroundNotification());
        assertFalse(LinkService.isRunning());
    }

    @Test
    public void noticeIsDismissableUnderItsOwnIdUntilTaskRemoved() {
        ServiceController<LinkService> link = startFromShow(app, "Mesh", "Linked");
        LinkService.notice(app, "Link lost", "Reconnecting");
        Notification notice = shadowOf(notifications).getNotification(2);
        assertEquals("Link lost: Reconnecting", text(notice));
        assertEquals(0, notice.flags & Notification.FLAG_ONGOING_EVENT);
        assertTrue((notice.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("Mesh: Linked", text(shadowOf(link.get()).getLastForegroundNotification()));

        // Removing the task must clear notice id 2 and make the service stop itself.
        link.get().onTaskRemoved(null);
        assertNull(shadowOf(notifications).getNotification(2));
        assertTrue(shadowOf(link.get()).isStoppedBySelf());
    }
}
