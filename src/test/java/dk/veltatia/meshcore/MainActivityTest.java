/*
 * Checks MainActivity against the launcher, the Qt application state and Bluetooth discovery. Qt
 * state is read back from the QtNative log tag, where each change of state leaves one line. The
 * test compares those lines after each lifecycle step, with and without a running link service.
 */
package dk.veltatia.meshcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What Qt was told since the last call, as the Qt stand-in logs it. */
    private static List<String> qtStates() {
        List<String> states = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QtNative")) {
            states.add(item.msg);
        }
        // Clearing the log makes each call return only what was logged since the previous one, so
        // a bare call discards whatever setup logged.
        ShadowLog.clear();
        return states;
    }

    @Test
    public void launcherStartsMainActivity() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertFalse(activity.isFinishing());
        // A nonzero icon resource shows the application declares an icon.
        assertNotEquals(0, app.getApplicationInfo().icon);
    }

    @Test
    public void qtStateFollowsActivityAndLink() {
        ServiceController<LinkService> link = LinkServiceTest.startFromShow(app, "MeshCore", "up");
        ActivityController<MainActivity> held = Robolectric.buildActivity(MainActivity.class).setup();
        qtStates();
        held.stop();
        // While a link runs, stopping the activity reports state 4 and then 2, and destroying it
        // reports 0.
        assertEquals(List.of("application state 4", "application state 2"), qtStates());
        held.destroy();
        assertEquals(List.of("application state 0"), qtStates());

        LinkService.stop(app);
        link.destroy();
        ActivityController<MainActivity> free = Robolectric.buildActivity(MainActivity.class).setup();
        qtStates();
        free.stop();
        // With no link, stopping the activity logs no change at all.
        assertEquals(List.of(), qtStates());
    }

    @Test
    public void discoveryEndsWhenUiStopsOrLinkServiceGoes() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        adapter.startDiscovery();
        // Stopping the UI must end a running scan, and so must destroying the link service after
        // stop().
        Robolectric.buildActivity(MainActivity.class).setup().stop();
        assertFalse(adapter.isDiscovering());

        adapter.startDiscovery();
        LinkService.stop(app);
        Robolectric.buildService(LinkService.class).create().destroy();
        assertFalse(adapter.isDiscovering());

        // Without Bluetooth support getAdapter() returns null, so this stop must return quietly
        // instead of throwing; the last assertion confirms that path was taken.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(MainActivity.class).setup().stop();
        assertNull(app.getSystemService(BluetoothManager.class).getAdapter());
    }
}
