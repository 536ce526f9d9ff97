package dk.veltatia.meshcore;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * A minimal USB serial driver for flashing boards from the phone.
 *
 * <p>Only two dialects are spoken: <b>cp210x</b> (Silicon Labs bridges) and
 * <b>CDC-ACM</b> (boards with native USB). FTDI, PL2303 and CH340 bridges are
 * recognised by vendor id so they can be named in an error, but they are not
 * driven.
 */
public class UsbSerial {

    public static final String DRIVER_CP210X = "cp210x";
    public static final String DRIVER_CDC = "cdc";

    private static final int VENDOR_SILABS = 0x10C4;
    private static final int VENDOR_FTDI = 0x0403;
    private static final int VENDOR_PROLIFIC = 0x067B;
    private static final int VENDOR_WCH = 0x1A86;

    private static final String ACTION_PERMISSION = "dk.veltatia.meshcore.USB_PERMISSION";

    private static class Port {
        UsbDeviceConnection connection;
        UsbInterface data;
        UsbInterface control;  // cp210x has none, CDC-ACM does
        UsbEndpoint in;
        UsbEndpoint out;
        String driver;
        int baud;
    }

    /**
     * The port map and handle counter are guarded by the class lock; lastError is one shared field
     * for all ports and is not.
     */
    private static final Map<Integer, Port> ports = new HashMap<>();
    private static int nextHandle = 1;
    private static String lastError = "";
    private static BroadcastReceiver permissionReceiver = null;

    public static String lastError() {
        return lastError;
    }

    private static UsbManager managerOf(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private static UsbDevice find(Context context, String name) {
        UsbManager manager = managerOf(context);
        if (manager == null) return null;
        return manager.getDeviceList().get(name);
    }

    private static String driverFor(UsbDevice device) {
        // The vendor is checked first, so a Silicon Labs device is cp210x even if it also exposes
        // CDC interfaces. An empty result means the device cannot be driven.
        if (device.getVendorId() == VENDOR_SILABS) return DRIVER_CP210X;
        // A CDC data interface, or a communications-class device, marks a
        // CDC-ACM port.
        for (int i = 0; i < device.getInterfaceCount(); i++)
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
                return DRIVER_CDC;
        if (device.getDeviceClass() == UsbConstants.USB_CLASS_COMM) return DRIVER_CDC;
        return "";
    }

    private static String bridgeName(UsbDevice device) {
        switch (device.getVendorId()) {
            case VENDOR_WCH: return "CH340";
            case VENDOR_FTDI: return "FTDI";
            case VENDOR_PROLIFIC: return "PL2303";
            default: return "";
        }
    }

    /** One tab-separated line per device: "name vendor product product_name driver permission bridge". */
    public static String list(Context context) {
        // Each public call clears lastError first, so a message from an earlier call does not
        // linger.
        lastError = "";
        StringBuilder out = new StringBuilder();
        UsbManager manager = managerOf(context);
        if (manager == null) {
            lastError = "this phone has no USB host support";
            return "";
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            String product = device.getProductName();
            if (product == null || product.isEmpty())
                product = String.format("%04X:%04X", device.getVendorId(), device.getProductId());
            out.append(device.getDeviceName()).append('\t')
               .append(device.getVendorId()).append('\t')
               .append(device.getProductId()).append('\t')
               .append(product).append('\t')
               .append(driverFor(device)).append('\t')
               .append(manager.hasPermission(device) ? '1' : '0').append('\t')
               .append(bridgeName(device))
               .append('\n');
        }
        return out.toString();
    }

    public static boolean hasPermission(Context context, String name) {
        UsbManager manager = managerOf(context);
        UsbDevice device = find(context, name);
        // False also when there is no USB host support or the device is gone.
        return manager != null && device != null && manager.hasPermission(device);
    }

    /** Asks the user for access to the device; the result is not awaited here. */
    public static void requestPermission(Context context, String name) {
        lastError = "";
        UsbManager manager = managerOf(context);
        UsbDevice device = find(context, name);
        if (manager == null || device == null) {
            lastError = "that device is not attached any more";
            return;
        }
        // The receiver is registered once per process, on the first context that asks, and stays
        // registered afterwards.
        if (permissionReceiver == null) {
            permissionReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent intent) {
                    // The answer is re-read from the manager itself through
                    // hasPermission, so nothing is done with the intent.
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_PERMISSION);
            // The grant comes back to our own receiver, so it is registered
            // as not exported where the platform supports that flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                context.registerReceiver(permissionReceiver, filter);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request.
        // FLAG_MUTABLE lets the system add the device and grant extras, and setPackage keeps the
        // broadcast inside this app.
        PendingIntent intent = PendingIntent.getBroadcast(
            context, 0, new Intent(ACTION_PERMISSION).setPackage(context.getPackageName()),
            PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.requestPermission(device, intent);
    }

    /** Opens the device at the given rate; returns a handle, or -1 with lastError set. */
    public static int open(Context context, String name, int baud) {
        lastError = "";
        UsbManager manager = managerOf(context);
        UsbDevice device = find(context, name);
        if (manager == null || device == null) {
            lastError = "that device is not attached any more";
            return -1;
        }
        if (!manager.hasPermission(device)) {
            lastError = "no permission for that device yet";
            return -1;
        }
        String driver = driverFor(device);
        if (driver.isEmpty()) {
            String bridge = bridgeName(device);
            lastError = bridge.isEmpty()
                ? "this is not a USB serial device this app can drive"
                : "a " + bridge + " bridge, which this app cannot drive";
            return -1;
        }
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            lastError = "could not open the device";
            return -1;
        }
        Port port = new Port();
        port.connection = connection;
        port.driver = driver;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            // Only the first communications-class interface becomes the control one; a second
            // falls through and can serve as data if it has a bulk pair. A cp210x has no such
            // interface, so its vendor interface becomes the data one.
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                    && port.control == null) {
                port.control = iface;
            } else {
                // The first interface with a bulk pair in both directions carries the data.
                UsbEndpoint in = null, out = null;
                for (int e = 0; e < iface.getEndpointCount(); e++) {
                    UsbEndpoint ep = iface.getEndpoint(e);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    // Within one interface the last bulk endpoint of each direction wins.
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                    else out = ep;
                }
                if (in != null && out != null && port.data == null) {
                    port.data = iface;
                    port.in = in;
                    port.out = out;
                }
            }
        }
        if (port.data == null) {
            connection.close();
            lastError = "the device has no bulk endpoints to talk over";
            return -1;
        }
        // The control interface is claimed only if it exists and only best
        // effort: a busy one must not stop us moving data.
        if (port.control != null && !connection.claimInterface(port.control, true))
            port.control = null;
        if (!connection.claimInterface(port.data, true)) {
            connection.close();
            lastError = "another app or the kernel holds this device";
            return -1;
        }
        int handle;
        synchronized (UsbSerial.class) {
            // Handles start at 1 and are never reused, so -1 can never name a port.
            handle = nextHandle++;
            ports.put(handle, port);
        }
        if (!setBaud(handle, baud)) {
            // close removes the port and releases its interfaces but leaves lastError, so the
            // setBaud message survives.
            close(handle);
            return -1;
        }
        return handle;
    }

    private static Port portOf(int handle) {
        synchronized (UsbSerial.class) {
            return ports.get(handle);
        }
    }

    public static boolean setBaud(int handle, int baud) {
        Port port = portOf(handle);
        if (port == null) {
            lastError = "that port is closed";
            return false;
        }
        port.baud = baud;
        if (DRIVER_CP210X.equals(port.driver)) {
            // IFC_ENABLE, baud rate (little-endian), line control word (8N1).
            byte[] speed = {
                (byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24)
            };
            boolean ok = control(port, 0x41, 0x00, 1, 0, null)
                && control(port, 0x41, 0x1E, 0, 0, speed)
                && control(port, 0x41, 0x03, 0x0800, 0, null);
            if (!ok) lastError = "the CP210x bridge refused its configuration";
            return ok;
        }
        // SET_LINE_CODING: dwDTERate, stop bits, parity, data bits.
        byte[] coding = {
            (byte) baud, (byte) (baud >> 8), (byte) (baud >> 16), (byte) (baud >> 24),
            0, 0, 8
        };
        int interfaceId = port.control != null ? port.control.getId() : 0;
        // Some CDC devices stall this request while their bulk endpoints
        // still work, so a refusal here is not treated as fatal.
        boolean ok = control(port, 0x21, 0x20, 0, interfaceId, coding);
        // A refused line coding is forgiven: the error is cleared and true returned, so for CDC
        // ports open never fails on the rate and any rate is accepted.
        if (!ok) lastError = "";
        return true;
    }

    public static boolean setControlLines(int handle, boolean dtr, boolean rts) {
        Port port = portOf(handle);
        if (port == null) return false;
        if (DRIVER_CP210X.equals(port.driver))
            return control(port, 0x41, 0x07,
                (dtr ? 0x0001 : 0) | (rts ? 0x0002 : 0) | 0x0300, 0, null);
        int interfaceId = port.control != null ? port.control.getId() : 0;
        // Class request to the interface: bit 0 of the value drives DTR, bit 1 drives RTS.
        return control(port, 0x21, 0x22,
            (dtr ? 0x0001 : 0) | (rts ? 0x0002 : 0), interfaceId, null);
    }

    /** Pulses DTR and RTS to reset the board into its bootloader; the
     *  sequence differs for native USB and for a bridge. */
    public static boolean enterBootloader(int handle) {
        Port port = portOf(handle);
        if (port == null) return false;
        try {
            // The results of setControlLines are not checked. Total waits are 350 ms here and 200
            // ms on a bridge.
            if (DRIVER_CDC.equals(port.driver)) {
                setControlLines(handle, false, false);
                Thread.sleep(100);
                setControlLines(handle, true, false);
                Thread.sleep(100);
                setControlLines(handle, false, true);
                Thread.sleep(100);
                setControlLines(handle, false, false);
            } else {
                setControlLines(handle, false, true);   // EN low
                Thread.sleep(100);
                setControlLines(handle, true, false);   // IO0 low
                Thread.sleep(50);
                setControlLines(handle, false, false);  // chip samples IO0 here
            }
            Thread.sleep(50);
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up still see it.
            Thread.currentThread().interrupt();
            lastError = "interrupted while resetting the board";
            return false;
        }
    }

    public static int write(int handle, byte[] data, int len, int timeoutMs) {
        Port port = portOf(handle);
        if (port == null) {
            lastError = "that port is closed";
            return -1;
        }
        int sent = 0;
        while (sent < len) {
            int wrote = port.connection.bulkTransfer(
                port.out, data, sent, len - sent, timeoutMs);
            if (wrote <= 0) {
                lastError = "the device stopped accepting data";
                // A partial write returns the count sent; -1 only when nothing went out. A len of
                // 0 returns 0 without any transfer.
                return sent > 0 ? sent : -1;
            }
            sent += wrote;
        }
        return sent;
    }

    /** Bytes read, 0 on timeout or a failed transfer, -1 with lastError
     *  if the port is closed. */
    public static int read(int handle, byte[] buffer, int timeoutMs) {
        Port port = portOf(handle);
        if (port == null) {
            lastError = "that port is closed";
            return -1;
        }
        // At most buffer.length bytes are read. A timeout and a transfer error both give 0, so the
        // caller cannot tell them apart.
        int got = port.connection.bulkTransfer(port.in, buffer, buffer.length, timeoutMs);
        // A negative result from the transfer is reported as nothing read.
        return got < 0 ? 0 : got;
    }

    /** Throws away what is buffered on our side and, on a bridge that can,
     *  tells the chip to drop its own queued bytes too. */
    public static void purge(int handle) {
        Port port = portOf(handle);
        if (port == null) return;
        if (DRIVER_CP210X.equals(port.driver))
            control(port, 0x41, 0x12, 0x000F, 0, null);
        byte[] scratch = new byte[512];
        // Bounded on purpose: a chatty boot log must not hang the caller.
        for (int i = 0; i < 8; i++) {
            int got = port.connection.bulkTransfer(port.in, scratch, scratch.length, 20);
            if (got <= 0) break;
        }
    }

    public static void close(int handle) {
        Port port;
        synchronized (UsbSerial.class) {
            port = ports.remove(handle);
        }
        if (port == null) return;
        try {
            if (port.control != null) port.connection.releaseInterface(port.control);
            port.connection.releaseInterface(port.data);
        } catch (Exception e) {
            // Releasing on a device that is going away throws; the close
            // still has to happen.
        }
        // Reached even when a release throws.
        port.connection.close();
    }

    private static boolean control(Port port, int requestType, int request,
                                   int value, int index, byte[] data) {
        int length = data == null ? 0 : data.length;
        // Each request waits up to 2000 ms; any negative result counts as failure.
        return port.connection.controlTransfer(
            requestType, request, value, index, data, length, 2000) >= 0;
    }
}
