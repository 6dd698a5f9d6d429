/*
 * Tests the node picker end to end, using the node list from VpnNodeManagerTest. pick clicks the
 * main screen's node row and builds NodeActivity from the intent the app started. It resumes that
 * activity only after the server has seen the given number of ping requests. It then waits for the
 * ranked names, taps a row, and brings the main screen back through pause, stop, restart and
 * resume. The test picks Germany and then the auto entry, checking the name, the flag and the
 * current node each time.
 */
package com.zalrinex.vpn.main.node;

import static com.zalrinex.vpn.node.VpnNodeManagerTest.awaitPings;
import static com.zalrinex.vpn.node.VpnNodeManagerTest.manager;
import static com.zalrinex.vpn.node.VpnNodeManagerTest.openMain;
import static com.zalrinex.vpn.node.VpnNodeManagerTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.MainActivity;
import com.zalrinex.vpn.node.VpnNodeManagerTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NodeActivityTest extends AppTestBase {

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // A row that is not laid out yields null, so a list that shows fewer rows than the
            // adapter holds never equals the expected names.
            names.add(row == null ? null : ((TextView) row.itemView.findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    /** Taps the main screen's node row, opens the node screen it asks for, waits for the ranked list, taps a row. */
    private void pick(ActivityController<MainActivity> main, int row, List<String> ranked, int pings) throws Exception {
        main.get().findViewById(R.id.ll_node).performClick();
        // Only create runs here. The rest of the lifecycle waits until the pings have arrived, so
        // the list is built from a finished round.
        ActivityController<NodeActivity> controller = Robolectric.buildActivity(NodeActivity.class, started(NodeActivity.class)).create();
        // The totals are cumulative because the server keeps earlier requests in its log. The
        // second pick therefore passes 6, three pings per round.
        awaitPings(server, pings);
        NodeActivity nodes = controller.start().postCreate(null).resume().visible().get();
        RecyclerView list = nodes.findViewById(R.id.node_recyclerView);
        waitFor(() -> ranked.equals(names(list)));
        assertEquals(ranked, names(list));
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        assertTrue(nodes.isFinishing());
        // Takes the main screen through the lifecycle it would see when returning from the node
        // screen, so it shows the new pick.
        main.pause().stop().restart().resume();
    }

    @Test
    public void pingRoundRanksRowsAndPickShowsOnMainScreen() throws Exception {
        server.setData("nodes.json", VpnNodeManagerTest.NODES);
        ActivityController<MainActivity> main = openMain();
        TextView name = main.get().findViewById(R.id.tv_node);
        ImageView flag = main.get().findViewById(R.id.iv_node);
        String fastest = main.get().getString(R.string.node_fastest_server);
        // After the round: auto entry, the best pinged node, ..., the node that doesn't answer last.
        List<String> ranked = Arrays.asList(fastest, "United Kingdom", "Germany", "United States", "Singapore", "France");

        // Row 2 is Germany, counting the auto entry at row 0.
        pick(main, 2, ranked, 3);
        assertEquals("DE", manager().getCurrentNode().getCountryCode());
        assertEquals("Germany", name.getText().toString());
        assertEquals(R.drawable.icon_node_de, shadowOf(flag.getDrawable()).getCreatedFromResId());

        pick(main, 0, ranked, 6);
        // 4096 is the id the auto entry carries in every list in these tests.
        assertEquals(4096, manager().getCurrentNode().getId());
        assertEquals(fastest, name.getText().toString());
        assertEquals(R.drawable.icon_node_auto, shadowOf(flag.getDrawable()).getCreatedFromResId());
    }
}
