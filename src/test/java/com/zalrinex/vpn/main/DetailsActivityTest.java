package com.zalrinex.vpn.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrinex.shadowsocks.core.TrafficInfo;
import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.free.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DetailsActivityTest extends AppTestBase {

    @Test
    public void showsTrafficOfTheIntentSSVPNServiceSends() {
        TrafficInfo info = new TrafficInfo();
        info.host = "JP";
        info.password = "Tokyo 1";
        info.startTime = System.currentTimeMillis() - 3723000L;
        info.rxTotal = 1572864L;
        info.txTotal = 512L;
        Intent intent = new Intent("com.zalrinex.vpn.free.DETAILS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("traffic_result", (Parcelable) info);
        // The host resolves the service's implicit intent to the screen.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(DetailsActivity.class.getName(), target.activityInfo.name);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);

        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        ImageView flag = activity.findViewById(R.id.iv_icon);
        assertEquals(R.drawable.icon_node_jp, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals("Tokyo 1", text(activity, R.id.tv_country));
        assertEquals("01:02:03", text(activity, R.id.tv_duration));
        assertEquals("1.5 MB", text(activity, R.id.tv_download));
        assertEquals("512 B", text(activity, R.id.tv_upload));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void finishesWithoutTraffic() {
        assertTrue(Robolectric.buildActivity(DetailsActivity.class).setup().get().isFinishing());
    }

    private static String text(DetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
