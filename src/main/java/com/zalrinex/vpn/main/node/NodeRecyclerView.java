/*
 * Binds node items to rows. onCreateViewHolder inflates the row layout into a NodeViewHolder.
 * onBindViewHolder fills in the flag and name, and attaches a click handler that passes the row's
 * node to the NodeListener set through setListener.
 */
package com.zalrinex.vpn.main.node;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrinex.vpn.ads.CountryFlags;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.node2.ServerNode;

import obnerel.li.view.recycler.BaseRecyclerView;

/**
 * Node list: each row shows the flag and name, and the auto node shows as the fastest server.
 */
public class NodeRecyclerView extends BaseRecyclerView<NodeItem> {

	private NodeListener listener;

	public NodeRecyclerView(Context context) {
		super(context);
	}

	public NodeRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(NodeListener listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_node_item_view, parent, false);
		return new NodeViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		NodeViewHolder viewHolder = (NodeViewHolder) holder;
		// item is final so that the click handler captures the node bound here.
		final NodeItem item = getItemList().get(position);

		// The node with id 4096 is the auto entry.
		if (4096 == item.node.getId()) {
			viewHolder.flagView.setImageResource(R.drawable.icon_node_auto);
			viewHolder.nameView.setText(R.string.node_fastest_server);
		} else {
			// Every other node shows the flag for its country code and its own name.
			viewHolder.flagView.setImageResource(CountryFlags.getFlagResource(item.node.getCountryCode()));
			viewHolder.nameView.setText(item.node.getName());
		}
		// A fresh handler on each bind replaces the one a recycled row carried from its earlier
		// node.
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, taps do nothing.
				if (listener != null) {
					listener.onNodeClick(item.node);
				}
			}
		});
	}

	public interface NodeListener {
		void onNodeClick(ServerNode node);
	}
}
