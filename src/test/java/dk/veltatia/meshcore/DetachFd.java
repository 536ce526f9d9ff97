package dk.veltatia.meshcore;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Test stand-in for ParcelFileDescriptor.detachFd, which Robolectric lacks: it hands back the
 * real descriptor, so a test writes the image through it as the Qt side does.
 */
@Implements(ParcelFileDescriptor.class)
public class DetachFd extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
