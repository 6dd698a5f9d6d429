/*
 * Wraps one ServerNode as a row of the node list; every row has view type 0.
 */
package com.zalrinex.vpn.main.node;

import com.zalrinex.vpn.node2.ServerNode;

import obnerel.li.view.item.ListItem;

/**
 * Holds one node of the list.
 */
class NodeItem implements ListItem {
	public ServerNode node;

	@Override
	public int getItemType() {
		// All rows share a single view type.
		return 0;
	}
}
