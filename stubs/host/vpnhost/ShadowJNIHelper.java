// Stand-in for the app's native helper library libsystem.so, which JNIHelper loads: not rebuilt.
package vpnhost;

import com.zalrinex.shadowsocks.core.JNIHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The library is not loaded; sendFd hands the tunnel over at once (there is no tun2socks to take
 * it), 0 for a valid descriptor and -1 otherwise, and close has nothing to close.
 */
@Implements(JNIHelper.class)
public class ShadowJNIHelper {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int sendFd(int fd, String name) {
        return fd >= 0 ? 0 : -1;
    }

    @Implementation
    protected static void close(int fd) {
    }
}
