package dk.veltatia.meshcore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would, with Robolectric as the host: MainActivity through create,
 * start and resume, then stop and destroy. Run it with the README's start command; its name keeps
 * it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);
        app.setup();
        System.out.println("MainActivity started");
        app.stop();
        System.out.println("MainActivity stopped");
        app.destroy();
        System.out.println("MainActivity destroyed");
    }
}
