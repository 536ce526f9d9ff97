package dk.veltatia.meshcore;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for a USB serial bridge behind UsbDeviceConnection, in place of Robolectric's
 * shadow, which writes IN transfers into its OUT pipe. It keeps what is written, hands back bytes
 * queued for reading (0 when there are none), records each control request as
 * "type request value index data" in hex, and can be told to refuse a request or a claim.
 */
@Implements(UsbDeviceConnection.class)
public class UsbBridge {
    static final ByteArrayOutputStream written = new ByteArrayOutputStream();
    static final ArrayDeque<Byte> toRead = new ArrayDeque<>();
    static final List<String> requests = new ArrayList<>();
    static int refusedRequest;
    static boolean refuseClaims;
    /** How many more bytes the bridge takes before it stops accepting data. */
    static int room;

    static void reset() {
        written.reset();
        toRead.clear();
        requests.clear();
        refusedRequest = -1;
        refuseClaims = false;
        room = Integer.MAX_VALUE;
    }

    static void queue(byte... bytes) {
        for (byte b : bytes) {
            toRead.add(b);
        }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface iface, boolean force) {
        return !refuseClaims;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface iface) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] data,
            int length, int timeout) {
        StringBuilder line = new StringBuilder(String.format("%02x %02x %04x %d ", type, request, value, index));
        for (int i = 0; i < length; i++) {
            line.append(String.format("%02x", data[i]));
        }
        requests.add(line.toString().trim());
        return request == refusedRequest ? -1 : length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            int taken = Math.min(length, room);
            room -= taken;
            written.write(buffer, offset, taken);
            return taken;
        }
        int got = 0;
        while (got < length && !toRead.isEmpty()) {
            buffer[offset + got++] = toRead.poll();
        }
        return got;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
