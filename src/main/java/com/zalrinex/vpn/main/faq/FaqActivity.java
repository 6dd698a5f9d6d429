/*
 * Shows a fixed list of seven question and answer pairs, built from string resources, in a
 * FaqRecyclerView with the first answer open.
 */
package com.zalrinex.vpn.main.faq;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.ad.AdActivity;

import java.util.ArrayList;
import java.util.List;

public class FaqActivity extends AdActivity {

	private FaqRecyclerView recyclerView;

	public static Intent createIntent(Context context) {
		return new Intent(context, FaqActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(getResources().getString(R.string.main_navigation_faq));

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setupToolbar(toolbar);

		recyclerView = (FaqRecyclerView) findViewById(R.id.faq_recyclerView);
		List<FaqItem> itemList = new ArrayList<>();
		itemList.add(createItem(R.string.faq_q1, R.string.faq_a1));
		itemList.add(createItem(R.string.faq_q2, R.string.faq_a2));
		itemList.add(createItem(R.string.faq_q3, R.string.faq_a3));
		itemList.add(createItem(R.string.faq_q4, R.string.faq_a4));
		itemList.add(createItem(R.string.faq_q5, R.string.faq_a5));
		itemList.add(createItem(R.string.faq_q6, R.string.faq_a6));
		itemList.add(createItem(R.string.faq_q7, R.string.faq_a7));

		recyclerView.setItemList(itemList);
		// Expanding item 0 by hand matches FaqRecyclerView's initial selectedPosition of 0, so the
		// first expansion of another item collapses it. This needs the list set just above to be
		// non-empty.
		recyclerView.getItemList().get(0).expanded = true;
		recyclerView.notifyItemChanged(0);
	}

	/**
	 * Resolves both resource ids to plain strings; the new item starts collapsed.
	 */
	private FaqItem createItem(int questionId, int answerId) {
		FaqItem item = new FaqItem();
		item.question = getText(questionId).toString();
		item.answer = getText(answerId).toString();
		return item;
	}
}
