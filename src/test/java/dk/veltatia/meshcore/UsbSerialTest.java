/*
 * Checks UsbSerial against devices attached to Robolectric's UsbManager, with UsbBridge on the
 * connection recording control requests as hex lines and holding written and queued bytes. The
 * tests cover listing and permissions, refusals from open(), the CP210x line setup and data path,
 * partial writes, and the control-line pulses for the bootloader. Port numbers from open() are
 * handles for write, read, purge, enterBootloader and close; failures return -1 or false and leave
 * a message in lastError().
 */
package dk.veltatia.meshcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbBridge.class)
public class UsbSerialTest {
    private static final String CP210X = "/dev/bus/usb/001/002";
    private static final String CDC = "/dev/bus/usb/001/003";

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = app.getSystemService(UsbManager.class);

    /**
     * Under USB, bit 7 of an endpoint address gives its direction, so 0x81 and 0x82 are IN
     * endpoints that read from the queue, and 0x01 and 0x02 are OUT endpoints that take writes.
     */
    private static UsbEndpoint bulk(int address) {
        return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    }

    private static UsbInterface iface(int id, int type, UsbEndpoint... endpoints) {
        UsbInterface iface = new UsbInterface(id, 0, null, type, 0, 0);
        iface.setEndpoints(endpoints);
        return iface;
    }

    /** A USB-serial bridge's one vendor interface with its bulk pair. */
    private static UsbInterface bridge() {
        return iface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, bulk(0x81), bulk(0x01));
    }

    /** Attaches a device with one configuration of the given interfaces. */
    private void attach(String name, int vendor, String product, boolean granted, UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, vendor, 0xEA60, 0, 0, 0, null, product, "1.0",
                new UsbConfiguration[] {config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(usb).addOrUpdateUsbDevice(device, granted);
    }

    private void attachCp210x() {
        attach(CP210X, 0x10C4, "CP2102", true, bridge());
    }

    private void attachCdc() {
        attach(CDC, 0x239A, "Feather", true, iface(0, UsbConstants.USB_CLASS_COMM),
                iface(1, UsbConstants.USB_CLASS_CDC_DATA, bulk(0x82), bulk(0x02)));
    }

    /**
     * UsbBridge keeps its state in static fields, so each test starts with empty buffers, no
     * refused request, claims allowed and unlimited room.
     */
    @Before
    public void freshBridge() {
        UsbBridge.reset();
    }

    @Test
    public void listFindsDevicesAndPermissions() {
        attach(CP210X, 0x10C4, null, true, bridge());
        attach("/dev/bus/usb/001/004", 0x1A86, "USB Serial", false, bridge());
        List<String> lines = List.of(UsbSerial.list(app).split("\n"));
        // Lines are tab-separated: path, then vendor and product ids in decimal (0x10C4 is 4292,
        // 0x1A86 is 6790, 0xEA60 is 60000), then the product name or, when it is null, VID:PID in
        // hex; the sixth field is 1 when permission is held and 0 when not.
        assertTrue(lines.contains(CP210X + "\t4292\t60000\t10C4:EA60\tcp210x\t1\t"));
        assertTrue(lines.contains("/dev/bus/usb/001/004\t6790\t60000\tUSB Serial\t\t0\tCH340"));

        assertTrue(UsbSerial.hasPermission(app, CP210X));
        assertFalse(UsbSerial.hasPermission(app, "/dev/bus/usb/001/004"));
        UsbSerial.requestPermission(app, "/dev/bus/usb/001/004");
        assertEquals("", UsbSerial.lastError());
        // Requesting permission registers a receiver for the app's USB_PERMISSION action, while an
        // unknown path fails with the not-attached message.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction("dk.veltatia.meshcore.USB_PERMISSION")));
        UsbSerial.requestPermission(app, "/dev/bus/usb/009/009");
        assertEquals("that device is not attached any more", UsbSerial.lastError());
    }

    @Test
    public void openRefusesWhatItCannotDrive() {
        // Each device below fails in exactly one way, and open() must return -1 with the message
        // for that one.
        assertEquals(-1, UsbSerial.open(app, CP210X, 115200));
        assertEquals("that device is not attached any more", UsbSerial.lastError());

        attach("/dev/bus/usb/001/005", 0x10C4, "CP2102", false, bridge());
        assertEquals(-1, UsbSerial.open(app, "/dev/bus/usb/001/005", 115200));
        assertEquals("no permission for that device yet", UsbSerial.lastError());

        attach("/dev/bus/usb/001/006", 0x0403, "FT232R", true, bridge());
        assertEquals(-1, UsbSerial.open(app, "/dev/bus/usb/001/006", 115200));
        assertEquals("a FTDI bridge, which this app cannot drive", UsbSerial.lastError());

        attach("/dev/bus/usb/001/007", 0x239A, "Half", true,
                iface(0, UsbConstants.USB_CLASS_CDC_DATA, bulk(0x82)));
        assertEquals(-1, UsbSerial.open(app, "/dev/bus/usb/001/007", 115200));
        assertEquals("the device has no bulk endpoints to talk over", UsbSerial.lastError());

        attachCdc();
        UsbBridge.refuseClaims = true;
        assertEquals(-1, UsbSerial.open(app, CDC, 115200));
        assertEquals("another app or the kernel holds this device", UsbSerial.lastError());
    }

    @Test
    public void cp210xPortConfiguresLineAndMovesData() {
        attachCp210x();
        int port = UsbSerial.open(app, CP210X, 115200);
        assertTrue(port > 0);
        // Opening a CP210x sends three vendor requests in order; the second carries 115200 as four
        // little-endian bytes, 0x0001C200 written as 00 c2 01 00.
        assertEquals(List.of("41 00 0001 0", "41 1e 0000 0 00c20100", "41 03 0800 0"), UsbBridge.requests);

        byte[] frame = "hello radio".getBytes();
        assertEquals(frame.length, UsbSerial.write(port, frame, frame.length, 100));
        assertArrayEquals(frame, UsbBridge.written.toByteArray());

        UsbBridge.queue((byte) 'o', (byte) 'k');
        byte[] buffer = new byte[64];
        assertEquals(2, UsbSerial.read(port, buffer, 100));
        assertEquals('k', buffer[1]);
        // Two queued bytes come back as a count of 2, and an empty queue reads as 0, not as an
        // error.
        assertEquals(0, UsbSerial.read(port, buffer, 100));

        UsbBridge.queue(new byte[2000]);
        // purge() sends one more request and also drains the 2000 queued bytes.
        UsbSerial.purge(port);
        assertEquals("41 12 000f 0", UsbBridge.requests.get(UsbBridge.requests.size() - 1));
        assertTrue(UsbBridge.toRead.isEmpty());

        UsbSerial.close(port);
        // After close() the handle is dead: both directions return -1 and name the closed port.
        assertEquals(-1, UsbSerial.write(port, frame, frame.length, 100));
        assertEquals(-1, UsbSerial.read(port, buffer, 100));
        assertEquals("that port is closed", UsbSerial.lastError());
    }

    @Test
    public void bridgeRefusalsAndPartialWrites() {
        attachCp210x();
        UsbBridge.refusedRequest = 0x1E;
        assertEquals(-1, UsbSerial.open(app, CP210X, 115200));
        assertEquals("the CP210x bridge refused its configuration", UsbSerial.lastError());

        attachCdc();
        UsbBridge.refusedRequest = 0x20;
        int port = UsbSerial.open(app, CDC, 9600);
        assertTrue(port > 0);
        // A refused 0x20 request on the CDC port still opens it, and the success clears the error
        // left by the CP210x failure above.
        assertEquals("", UsbSerial.lastError());

        UsbBridge.room = 3;
        // With room for 3 of 5 bytes, write() returns the 3 taken and reports that the device
        // stopped accepting data.
        assertEquals(3, UsbSerial.write(port, new byte[5], 5, 100));
        assertEquals("the device stopped accepting data", UsbSerial.lastError());
    }

    @Test
    public void enterBootloaderPulsesControlLines() {
        attachCp210x();
        attachCdc();
        assertTrue(UsbSerial.enterBootloader(UsbSerial.open(app, CP210X, 115200)));
        assertTrue(UsbSerial.enterBootloader(UsbSerial.open(app, CDC, 115200)));
        // The filter keeps type-41 request-07 lines and type-21 request-22 lines from both opens
        // and both pulses; the 41 lines come from the CP210x port and the 21 lines from the CDC
        // port, in the order sent.
        assertEquals(List.of("41 07 0302 0", "41 07 0301 0", "41 07 0300 0",
                "21 22 0000 0", "21 22 0001 0", "21 22 0002 0", "21 22 0000 0"),
                UsbBridge.requests.stream().filter(r -> r.matches("41 07.*|21 22.*")).toList());
    }
}
