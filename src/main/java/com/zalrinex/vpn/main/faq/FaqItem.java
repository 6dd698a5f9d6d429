/*
 * Holds one FAQ entry's text and whether its answer is shown.
 */
package com.zalrinex.vpn.main.faq;

import obnerel.li.view.item.ListItem;

class FaqItem implements ListItem {
	public String question;
	public String answer;
	public boolean expanded;

	@Override
	public int getItemType() {
		return 0;
	}
}
