/*
 * Checks the kind and label Net reports for the active network. Each case gives Robolectric's
 * active network one transport type and, unless metered, the not-metered capability, then reads
 * both values.
 */
package dk.veltatia.meshcore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);

    /** Kind and label of the active network with the given transport and metering. */
    private String over(int transport, boolean metered) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        if (!metered) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        // Attaches the capabilities to the current active network, so both Net calls see this
        // transport and metering.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return Net.linkKind(app) + " / " + Net.linkLabel(app);
    }

    @Test
    public void kindAndLabelFollowTransportAndMetering() {
        assertEquals("wifi / Wi-Fi", over(NetworkCapabilities.TRANSPORT_WIFI, false));
        assertEquals("wifi-metered / Wi-Fi, metered", over(NetworkCapabilities.TRANSPORT_WIFI, true));
        assertEquals("wired / wired", over(NetworkCapabilities.TRANSPORT_ETHERNET, false));
        // Metering splits Wi-Fi into two kinds but not ethernet, which reads the same either way;
        // a transport with no case of its own, such as Bluetooth, falls to unknown.
        assertEquals("wired / wired", over(NetworkCapabilities.TRANSPORT_ETHERNET, true));
        assertEquals("mobile / mobile data", over(NetworkCapabilities.TRANSPORT_CELLULAR, true));
        assertEquals("unknown / this network", over(NetworkCapabilities.TRANSPORT_BLUETOOTH, false));

        // Once the default network is reported inactive, both values read as having no network.
        shadowOf(cm).setDefaultNetworkActive(false);
        assertEquals("none / no network", Net.linkKind(app) + " / " + Net.linkLabel(app));
    }
}
