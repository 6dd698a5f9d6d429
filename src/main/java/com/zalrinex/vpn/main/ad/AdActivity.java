/*
 * Base activity that, on each create and destroy, tries three interstitial ad configs from the
 * registry's VPN controller in turn and stops at the first one the ad helper shows. An instance
 * recreated by the system from saved state goes back to the splash screen instead of reaching the
 * ads. It also reports every stop to a shared activity utility and offers subclasses a toolbar
 * whose back arrow calls the overridable goBack.
 */
package com.zalrinex.vpn.main.ad;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zalrinex.vpn.ads.AdHelper;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.SplashActivity;
import com.zalrinex.vpn.services.ServiceRegistry;
import com.zalrinex.vpn.api.VpnController;

import obnerel.li.utils.ActivityUtils;

public class AdActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * 由系统恢复重建时，重新从启动页进入，不再处理广告
         * */
        if (savedInstanceState != null) {
            Intent intent = new Intent(AdActivity.this, SplashActivity.class);
            // NEW_TASK with CLEAR_TASK empties the restored back stack, so the splash screen
            // starts alone; finish and return keep this instance from running the ad calls.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        /**
         * 广告优先级:
         * 按照disconnect>connect>booster的顺序。一次展现成功，其它不展示
         * */
        VpnController vpnController = (VpnController) ServiceRegistry.getInstance().getService(VpnController.class);
        // A true result means an ad was shown, so later configs are skipped; these calls pass the
        // "all_create" tag, while onDestroy passes "all_destroy".
        if (AdHelper.showInterstitial(vpnController.getAdConfig("android_mango_interstitial_disconnect"), "all_create")) {
            return;
        }
        if (AdHelper.showInterstitial(vpnController.getAdConfig("android_mango_interstitial_connect"), "all_create")) {
            return;
        }
        if (AdHelper.showInterstitial(vpnController.getAdConfig("android_mango_interstitial_booster"), "all_create")) {
            return;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        /**
         * 指令优先级
         * */
        VpnController vpnController = (VpnController) ServiceRegistry.getInstance().getService(VpnController.class);
        // This runs on every destroy, including the restored case that returned early in onCreate.
        if (AdHelper.showInterstitial(vpnController.getAdConfig("android_mango_interstitial_disconnect"), "all_destroy")) {
            return;
        }
        if (AdHelper.showInterstitial(vpnController.getAdConfig("android_mango_interstitial_connect"), "all_destroy")) {
            return;
        }
        if (AdHelper.showInterstitial(vpnController.getAdConfig("android_mango_interstitial_booster"), "all_destroy")) {
            return;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityUtils.onActivityStop();
    }

    protected void setupToolbar(Toolbar toolbar) {
        toolbar.setNavigationIcon(R.drawable.icon_toolbar_back);
        setSupportActionBar(toolbar);
        // Safe to dereference because setSupportActionBar was just called; the empty title hides
        // the activity label.
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdActivity.this.goBack();
            }
        });
    }

    /**
     * The default back action only finishes; subclasses can override it to change what the toolbar
     * arrow does.
     */
    protected void goBack() {
        finish();
    }

}
