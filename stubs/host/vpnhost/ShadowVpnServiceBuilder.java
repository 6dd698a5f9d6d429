// Stand-in for the phone's VPN tunnel: takes VpnService.Builder's configuration and gives a plain file as the tunnel.
package vpnhost;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host has no VPN tunnel: addresses, routes and DNS servers are taken without a check.
 * establish() answers, as a phone does, null while the app lacks the VPN permission
 * (VpnService.prepare gives an Intent), and otherwise a descriptor of a plain file in the app's
 * files folder in place of the tunnel.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder realBuilder;

    /**
     * Like addRoute and addDnsServer below, this neither checks nor keeps its value, where
     * Android's Builder throws IllegalArgumentException for a bad address or prefix length.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        File tunnel = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tun");
        return ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
