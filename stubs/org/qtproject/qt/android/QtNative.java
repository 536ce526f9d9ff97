// Stand-in for Qt's Android runtime bridge (not served by any registry here). It keeps the
// application state that Qt would hold, takes a state only when it differs from the current one,
// and logs each change, so a run shows what Qt was told.
package org.qtproject.qt.android;

import android.util.Log;

public class QtNative {
    private static int applicationState = -1;

    public static synchronized void setApplicationState(int state) {
        if (state == applicationState) {
            return;
        }
        applicationState = state;
        Log.i("QtNative", "application state " + state);
    }
}
