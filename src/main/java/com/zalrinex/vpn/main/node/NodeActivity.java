/*
 * Screen for choosing a server node. onCreate looks up the shared ConnectionManager, fills the
 * list from its current nodes, and registers a listener whose onNodesPinged rebuilds the list.
 * Only then does it ask for a ping round, so the end of the round cannot be missed. A tap sets
 * that row's node as current on the manager and finishes the screen. onDestroy removes the
 * listener, so the manager keeps no reference to a destroyed activity.
 */
package com.zalrinex.vpn.main.node;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.ad.AdActivity;
import com.zalrinex.vpn.node2.ConnectionListener;
import com.zalrinex.vpn.node2.ConnectionManager;
import com.zalrinex.vpn.node2.ServerNode;
import com.zalrinex.vpn.services.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the nodes, the auto entry first. Opening starts a ping round and the list is redrawn in
 * its new order when the round ends; a tap picks the node and closes the screen.
 */
public class NodeActivity extends AdActivity {

	private NodeRecyclerView recyclerView;
	private ConnectionManager vpnManager;
	private ConnectionListener vpnListener;

	public static Intent createIntent(Context context) {
		return new Intent(context, NodeActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_node);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.node_toolbar_title));

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupToolbar(toolbar);

		vpnManager = (ConnectionManager) ServiceRegistry.getInstance().getService(ConnectionManager.class);
		recyclerView = (NodeRecyclerView) findViewById(R.id.node_recyclerView);
		recyclerView.setListener(new NodeRecyclerView.NodeListener() {
			@Override
			public void onNodeClick(ServerNode node) {
				vpnManager.setCurrentNode(node);
				finish();
			}
		});
		// Shows the nodes as they stand before pinging, so the screen is not empty while the round
		// runs.
		refreshList();

		vpnListener = new ConnectionListener() {
			// The ping round has ended and sorted the nodes.
			@Override
			public void onNodesPinged() {
				refreshList();
			}

			@Override
			public void onStateChanged(int state, String message) {
			}

			@Override
			public void onEvent(String name, String message) {
			}

			@Override
			public void onNodesLoaded(boolean success) {
			}
		};
		vpnManager.addListener(vpnListener);
		vpnManager.pingNodes();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (vpnManager != null) {
			vpnManager.removeListener(vpnListener);
		}
	}

	private void refreshList() {
		List<NodeItem> itemList = new ArrayList<>();
		// Each node is wrapped in turn, so the rows keep the manager's order, auto entry included.
		for (ServerNode node : vpnManager.getNodes()) {
			NodeItem item = new NodeItem();
			item.node = node;
			itemList.add(item);
		}
		recyclerView.setItemList(itemList);
	}
}
