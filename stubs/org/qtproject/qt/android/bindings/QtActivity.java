// Stand-in for Qt's Android activity (Qt's runtime is not served by any registry here). The real
// one loads the Qt application; this one is a plain Activity, so MainActivity can be built and run.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
