/*
 * Loads the user's saved application fields and state through FormActivity's GET, fills the four
 * edits in KEYS order, and decides whether the form shows. Submitting requires a login and all
 * four fields filled, then posts the same four keys. FormActivity closes the screen on success.
 */
package com.mp.ju.they;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 立即成为他们: shows the state of the user's application to become a verified "他们" person and,
 * when there is none or it was refused, the form that applies.
 */
public class BecomeThey extends FormActivity {
	/** The form's fields, in the order of KEYS. */
	private static final String[] KEYS = { "realname", "company", "position", "intro" };
	private EditText[] edits;
	private TextView become_they_state;
	private View become_they_form;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen(R.layout.become_they, R.id.become_they_back,
				CommonUtil.SERVER_IP + "home.php?mod=spacecp&ac=verify&op=get&androidflag=1" + notice());
		become_they_state = (TextView) findViewById(R.id.become_they_state);
		become_they_form = findViewById(R.id.become_they_form);
		// This must follow KEYS order: onLoad and submit pair edits[i] with KEYS[i].
		edits = new EditText[] { (EditText) findViewById(R.id.become_they_realname), (EditText) findViewById(R.id.become_they_company),
				(EditText) findViewById(R.id.become_they_position), (EditText) findViewById(R.id.become_they_intro) };
		findViewById(R.id.become_they_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loggedIn() && filled(edits)) {
					submit(CommonUtil.SERVER_IP + "home.php?mod=spacecp&ac=verify&op=apply&androidflag=1", "申请已提交，请等待审核",
							"提交失败", KEYS, edits);
				}
			}
		});
	}

	/** state: "0" none, "1" pending, "2" passed, "3" refused (with reason). */
	@Override
	protected void onLoad(JSONObject data) throws JSONException {
		String state = data.getString("state");
		String reason = data.getString("reason");
		for (int i = 0; i < KEYS.length; i++) {
			// The fields are filled in every state, so a refused applicant edits their previous
			// answers.
			edits[i].setText(data.getString(KEYS[i]));
		}
		if (state.equals("1")) {
			become_they_state.setText("你的申请正在审核中，请耐心等待");
		} else if (state.equals("2")) {
			become_they_state.setText("你已通过认证，成为他们");
		} else if (state.equals("3")) {
			become_they_state.setText("你的申请未通过：" + reason + "\n修改资料后可重新申请");
		} else {
			become_they_state.setText("填写以下资料，申请成为他们");
		}
		// A pending or passed application hides the form; none, refused and any other state show
		// it.
		become_they_form.setVisibility(state.equals("1") || state.equals("2") ? View.GONE : View.VISIBLE);
	}
}
