package dk.veltatia.meshcore;

import org.qtproject.qt.android.QtNative;
import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Qt Activity with one extra duty: while the radio link is being held,
 * the Qt application state is briefly set to active and then to inactive
 * when the activity stops, and to suspended when it is destroyed.
 */
public class MainActivity extends QtActivity {

    // Qt::ApplicationState values.
    private static final int APPLICATION_SUSPENDED = 0x00;
    private static final int APPLICATION_INACTIVE = 0x02;
    private static final int APPLICATION_ACTIVE = 0x04;

    @Override
    protected void onStop() {
        // Any running discovery scan ends when the UI goes away.
        Discovery.stop(this);
        super.onStop();
        if (!LinkService.isRunning()) {
            return;
        }
        // Runs after super.onStop(), so these states come last. ACTIVE first makes INACTIVE a
        // change, leaving Qt inactive rather than suspended while the link is held.
        QtNative.setApplicationState(APPLICATION_ACTIVE);
        QtNative.setApplicationState(APPLICATION_INACTIVE);
    }

    @Override
    protected void onDestroy() {
        // Suspended regardless of whether the link service is running.
        QtNative.setApplicationState(APPLICATION_SUSPENDED);
        super.onDestroy();
    }
}
