/*
 * Builds a new special-14 thread aimed at the "touid" user. onCreate derives one base URL and
 * hands it to initScreen, then relabels the shared create_comment layout as an invitation form
 * with the tag row hidden. A tap on 发送 posts the subject and message to that same URL with
 * topicsubmit=yes added.
 */
package com.mp.ju.they;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;

/**
 * 邀约: sends an invitation (a special-14 "threadcontact") with a subject and a message to the user
 * of the "touid"/"tousername" extras. It then shows in both users' InviteList.
 */
public class Invite extends FormActivity {
	private EditText create_comment_title;
	private EditText create_comment_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This one string is both the screen's load URL and, with "&topicsubmit=yes" added, the
		// submit target, so changing it moves both.
		final String url = CommonUtil.SERVER_IP + "forum.php?mod=post&action=newthread&special=14&touid="
				+ getIntent().getStringExtra("touid") + "&androidflag=1";
		initScreen(R.layout.create_comment, R.id.create_comment_back, url);
		create_comment_title = (EditText) findViewById(R.id.create_comment_title);
		create_comment_content = (EditText) findViewById(R.id.create_comment_content);
		((TextView) findViewById(R.id.create_comment_top_title)).setText("邀约" + getIntent().getStringExtra("tousername"));
		findViewById(R.id.create_comment_tag).setVisibility(View.GONE);
		TextView create_comment_submit = (TextView) findViewById(R.id.create_comment_submit);
		create_comment_submit.setText("发送");
		create_comment_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The && short-circuits, so filled is not checked when loggedIn fails, and nothing
				// is posted unless both pass.
				if (loggedIn() && filled(create_comment_title, create_comment_content)) {
					// The names array pairs with the field arguments by position: "subject" takes
					// the title text and "message" the content text.
					submit(url + "&topicsubmit=yes", "邀约已发出", "发送失败", new String[] { "subject", "message" },
							create_comment_title, create_comment_content);
				}
			}
		});
	}
}
