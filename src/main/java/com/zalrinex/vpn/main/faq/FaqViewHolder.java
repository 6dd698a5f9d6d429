/*
 * Caches the question and answer text views of one inflated FAQ row so that binding avoids
 * repeated view lookups.
 */
package com.zalrinex.vpn.main.faq;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrinex.vpn.free.R;

class FaqViewHolder extends RecyclerView.ViewHolder {

	public TextView questionView;
	public TextView answerView;

	public FaqViewHolder(View itemView) {
		super(itemView);

		questionView = (TextView) itemView.findViewById(R.id.tv_question);
		answerView = (TextView) itemView.findViewById(R.id.tv_answer);
	}
}
