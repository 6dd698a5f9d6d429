// Stand-in for the phone's local sockets (Robolectric has none): a server socket waits until it is closed.
package vpnhost;

import android.net.LocalSocketAddress;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The service's stat and protect servers bind, listen and accept here. No program connects to them
 * on this host (tun2socks and ss-local are not rebuilt), so accept waits, as a phone's does, until
 * the socket is closed, and then fails.
 */
@Implements(className = "android.net.LocalSocketImpl")
public class ShadowLocalSocketImpl {
    private final CountDownLatch closed = new CountDownLatch(1);

    /**
     * Every bind succeeds and the address is not kept, where Android's LocalSocketImpl throws an
     * IOException for a name already in use.
     */
    @Implementation
    protected void bind(LocalSocketAddress endpoint) {
    }

    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
        try {
            closed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new IOException("socket closed");
    }

    @Implementation
    protected void close() {
        closed.countDown();
    }
}
