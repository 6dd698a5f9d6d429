/*
 * Connects app code to the VPN service in this same package. The constructor binds the service by
 * intent action with BIND_AUTO_CREATE; once connected, the manager registers a callback and copies
 * the service's state. The callback arrives on a binder thread and posts to a main-looper Handler,
 * which updates the cached state and then notifies the listeners in order. getProfile and
 * disconnect call the service and return null or false while it is unbound or when a
 * RemoteException occurs. applyProfile does not use the binding at all.
 */
package com.zalrinex.shadowsocks.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.vpn.service.aidl.IVpnService;
import com.vpn.service.aidl.IVpnServiceCallback;
import com.zalrinex.shadowsocks.AppContext;
import com.zalrinex.shadowsocks.core.SSActivity;
import com.zalrinex.shadowsocks.core.ServerConfig;

import java.io.Serializable;

import obnerel.li.core.impl.BaseObservable;

/**
 * Binds SSVPNService for the whole process and relays each of its state changes to the
 * MessageListeners as onStateChanged(state, message), on the main thread.
 */
public class ProxyManager extends BaseObservable<MessageListener> implements ProxyController {
    private Context context = null;
    private Handler handler = null;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every call through it
     * checks for null first.
     */
    private IVpnService service = null;
    // 4097: connected, 4099: not connected
    private int state = 4099;

    private IVpnServiceCallback.Stub callback = new IVpnServiceCallback.Stub() {
        @Override
        public void onTrafficUpdated(long rxRate, long txRate, long rxTotal, long txTotal) {
        }

        @Override
        public void onStateChanged(final int state, final String message) {
            // Posting moves the work off the binder thread, so the state write and the listener
            // calls happen together on the main thread.
            ProxyManager.this.handler.post(new Runnable() {
                @Override
                public void run() {
                    ProxyManager.this.state = state;
                    for (MessageListener listener : ProxyManager.this.getListeners()) {
                        listener.onStateChanged(state, message);
                    }
                }
            });
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ProxyManager.this.service = IVpnService.Stub.asInterface(binder);
            // asInterface gives null for a null binder, and the manager then behaves as unbound.
            if (null == ProxyManager.this.service) {
                return;
            }

            try {
                ProxyManager.this.service.registerCallback(ProxyManager.this.callback);
                // The state is read after registering, so a change that happens in between still
                // arrives through the callback.
                ProxyManager.this.state = ProxyManager.this.service.getState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ProxyManager.this.service = null;
            // A lost service counts as not connected; listeners are not told.
            ProxyManager.this.state = 4099;
        }
    };

    public ProxyManager() {
        // Needs AppContext.setContext to have run already; with a null context the lines below
        // throw.
        this.context = AppContext.getContext();
        this.handler = new Handler(Looper.getMainLooper());

        Intent intent = new Intent("com.zalrinex.vpn.free.SERVICE");
        // setPackage limits the intent to this app, making it explicit enough for bindService,
        // which rejects implicit service intents.
        intent.setPackage(this.context.getPackageName());
        this.context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public ServerConfig getProfile() {
        if (null == this.service) {
            return null;
        }

        try {
            return this.service.getProfile();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getState() {
        return this.state;
    }

    /**
     * Asks the service to disconnect; false when the service is not bound.
     */
    @Override
    public boolean disconnect() {
        if (null == this.service) {
            return false;
        }

        try {
            this.service.disconnect();
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Opens SSActivity, which asks for the VPN permission and then starts the service with the
     * profile.
     */
    @Override
    public boolean applyProfile(ServerConfig profile) {
        Intent intent = new Intent(this.context, SSActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The cast picks the Serializable overload; ServerConfig is also Parcelable, so without
        // the cast the call would be ambiguous.
        intent.putExtra("profile", (Serializable) profile);
        this.context.startActivity(intent);
        // Always true, meaning only that the activity was asked to start.
        return true;
    }
}
