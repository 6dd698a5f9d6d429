/*
 * Asks for VPN permission, then starts SSVPNService with an action saying whether permission was
 * granted, and closes the activity. The "profile" extra is passed along only on the granted path.
 * onCreate either shows the system consent screen or calls onActivityResult directly with
 * RESULT_OK, so both routes end in the same handling.
 */
package com.zalrinex.shadowsocks.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

public class SSActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No prepare intent means the VPN permission was already granted
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            // Request code 32768 must match the check in onActivityResult; data is null here,
            // which is harmless because only resultCode is read.
            onActivityResult(32768,
                    RESULT_OK, null);
        } else {
            startActivityForResult(intent, 32768);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        if (32768 == requestCode) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, SSVPNService.class);
                intent.setAction("com.zalrinex.vpn.free.SERVICE");
                intent.putExtra("profile",
                        getIntent().getSerializableExtra("profile"));
                // On Android O and later the service is started as a foreground service, so it
                // must call startForeground soon after starting.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            } else if (resultCode == RESULT_CANCELED) {
                Intent intent = new Intent(this, SSVPNService.class);
                intent.setAction("com.zalrinex.vpn.free.PREPARE_CANCEL");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        }
        // Runs for every request code and result, so the activity never stays on screen.
        finish();
    }

    // Returns true when the user still has to grant the VPN permission
    public static boolean isVpnPrepared(Context context) {
        if (context == null) {
            return false;
        }
        return (VpnService.prepare(context) != null);
    }
}
