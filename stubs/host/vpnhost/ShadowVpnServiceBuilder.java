// Stand-in for the phone's VPN tunnel: takes VpnService.Builder's configuration and gives no tunnel.
package vpnhost;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host has no VPN tunnel: addresses, routes and DNS servers are taken without a check, and
 * establish() answers null as a phone does when the tunnel cannot be made, so the service's own
 * failure path runs.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder realBuilder;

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
    protected ParcelFileDescriptor establish() {
        return null;
    }
}
