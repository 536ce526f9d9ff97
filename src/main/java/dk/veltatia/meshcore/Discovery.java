package dk.veltatia.meshcore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * The phone's Bluetooth device discovery, as far as the lifecycle needs it.
 */
public class Discovery {

    /** Ends a running discovery scan; returns quietly without Bluetooth or the scan permission. */
    public static void stop(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(
                Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
            return;
        }
        try {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException ignored) {
            // BLUETOOTH_SCAN not granted: both callers are lifecycle methods that must not throw.
        }
    }
}
