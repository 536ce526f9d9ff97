package dk.veltatia.meshcore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * How this process reaches the internet, read from the OS rather than guessed.
 */
public class Net {
    /**
     * "wifi", "wifi-metered", "mobile", "wired", "none", "unknown".
     *
     * The active network is the device's current default route. The transport
     * decides the kind; the metered state only adds a suffix.
     */
    public static String linkKind(Context context) {
        // "unknown" means the state could not be read, as opposed to "none".
        if (context == null) {
            return "unknown";
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "unknown";
        }
        Network active = cm.getActiveNetwork();
        if (active == null) {
            // No default network means offline, not unknown.
            return "none";
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        if (caps == null) {
            return "none";
        }
        // A network that does not report NOT_METERED counts as metered.
        boolean metered = !caps.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Wi-Fi is checked first, so a network with several transports takes the earliest match.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return metered ? "wifi-metered" : "wifi";
        }
        // Ethernet is "wired" whether metered or not.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "wired";
        }
        // Cellular is "mobile" whether metered or not.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "mobile";
        }
        return "unknown";
    }

    /**
     * Short, human label for linkKind.
     */
    public static String linkLabel(Context context) {
        String kind = linkKind(context);
        if ("wifi".equals(kind))
            return "Wi-Fi";
        if ("wifi-metered".equals(kind))
            return "Wi-Fi, metered";
        if ("mobile".equals(kind))
            return "mobile data";
        if ("wired".equals(kind))
            return "wired";
        if ("none".equals(kind))
            return "no network";
        // Any other kind, including "unknown", gets the generic label.
        return "this network";
    }
}
