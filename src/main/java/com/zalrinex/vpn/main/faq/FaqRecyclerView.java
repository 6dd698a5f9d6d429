/*
 * Displays FaqItem entries as rows that toggle on click, and collapses the row recorded in
 * selectedPosition whenever a different row opens.
 */
package com.zalrinex.vpn.main.faq;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrinex.vpn.free.R;

import obnerel.li.view.recycler.BaseRecyclerView;

public class FaqRecyclerView extends BaseRecyclerView<FaqItem> {

	// Position of the item that was expanded last
	private int selectedPosition = 0;

	public FaqRecyclerView(Context context) {
		super(context);
	}

	public FaqRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_faq_item_view, parent, false);
		return new FaqViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		FaqViewHolder viewHolder = (FaqViewHolder) holder;
		final FaqItem item = getItemList().get(position);

		viewHolder.questionView.setText(item.question);
		viewHolder.questionView.setTextColor(item.expanded ? getResources().getColor(R.color.white1) : getResources().getColor(R.color.blue1));
		viewHolder.answerView.setText(item.answer);
		viewHolder.answerView.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
		viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, with item 0 open, clicking item 2 collapses 0, selects 2 and
				// redraws both. Clicking 2 again only collapses it and leaves selectedPosition at
				// 2, so a later expansion elsewhere resets item 2 harmlessly.
				item.expanded = !item.expanded;
				// Collapse the previously expanded item so only one stays open
				if(item.expanded && selectedPosition != position){
					getItemList().get(selectedPosition).expanded = false;
					notifyItemChanged(selectedPosition);
					selectedPosition = position;
				}
				notifyItemChanged(position);
			}
		});
	}
}
