/*
 * Comment list built on ThreadDetailBase with no header. The first post is kept out of the list,
 * and showHeader only wires the write button, passing no from value and no analytics label.
 */
package com.mp.ju.they;

import com.mp.ju.R;

/**
 * The comments of a person (special 11) or company (special 12) thread: its posts after the first,
 * and a button to write one.
 */
public class TheyComment extends ThreadDetailBase {

	@Override
	void initViews() {
		init(R.layout.they_comment, R.id.they_comment_listview, R.id.they_comment_pro, R.id.they_comment_back, null);
	}

	@Override
	void showHeader() {
		showComment(R.id.they_comment_comment_layout, null, null);
	}
}
