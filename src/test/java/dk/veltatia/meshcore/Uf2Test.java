/*
 * Checks Uf2 against a drive served by the Drive provider over a temporary folder. info() and
 * entries() read that folder, and openForWrite() replaces an image file and hands back a raw
 * descriptor. The DetachFd shadow makes that descriptor real, so the test can write through its
 * /proc/self/fd path.
 */
package dk.veltatia.meshcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DetachFd.class)
public class Uf2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Drive drive = Robolectric.buildContentProvider(Drive.class).create(Drive.AUTHORITY).get();

    private void put(String name, String content) throws IOException {
        Files.write(new File(drive.folder, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void infoAndEntriesReadTheDrive() throws IOException {
        put("CURRENT.UF2", "old");
        // Without INFO_UF2.TXT, info() gives an empty string and records no error.
        assertEquals("", Uf2.info(app, Drive.TREE));
        assertEquals("", Uf2.lastError());

        put("INFO_UF2.TXT", "UF2 Bootloader v0.9\nBoard-ID: nRF52840\n");
        assertEquals("UF2 Bootloader v0.9\nBoard-ID: nRF52840\n", Uf2.info(app, Drive.TREE));
        // Entries come back in name order, one per line, because Drive sorts its listing.
        assertEquals("CURRENT.UF2\nINFO_UF2.TXT", Uf2.entries(app, Drive.TREE));
    }

    @Test
    public void openForWriteReplacesFileAndTakesTheImage() throws IOException {
        put("firmware.uf2", "old image");
        // Asking for FIRMWARE.UF2 while firmware.uf2 exists must delete the lower-case file, so
        // names match whatever their case.
        int fd = Uf2.openForWrite(app, Drive.TREE, "FIRMWARE.UF2");
        assertTrue(fd >= 0);
        byte[] image = {0x55, 0x46, 0x32, 0x0A, 0x57, 0x51, 0x5D, (byte) 0x9E};
        try (FileOutputStream out = new FileOutputStream("/proc/self/fd/" + fd)) {
            out.write(image);
        }
        assertFalse(new File(drive.folder, "firmware.uf2").exists());
        assertArrayEquals(image, Files.readAllBytes(new File(drive.folder, "FIRMWARE.UF2").toPath()));

        drive.refuseNewFiles = true;
        // When the drive throws on createDocument, openForWrite() returns -1 and lastError()
        // carries the exception message.
        assertEquals(-1, Uf2.openForWrite(app, Drive.TREE, "NEXT.UF2"));
        assertEquals("the drive is read-only", Uf2.lastError());
    }
}
