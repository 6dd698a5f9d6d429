/*
 * Holds one node row's flag image and name text, looked up by id once when the row is created;
 * NodeRecyclerView fills them on each bind.
 */
package com.zalrinex.vpn.main.node;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrinex.vpn.free.R;

/**
 * Keeps the flag and name views so each bind avoids repeated lookups.
 */
class NodeViewHolder extends RecyclerView.ViewHolder {

	public ImageView flagView;
	public TextView nameView;

	public NodeViewHolder(View itemView) {
		super(itemView);

		flagView = (ImageView) itemView.findViewById(R.id.iv_flag);
		nameView = (TextView) itemView.findViewById(R.id.tv_name);
	}
}
