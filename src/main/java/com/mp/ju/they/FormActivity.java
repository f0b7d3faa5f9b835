/*
 * Gives its subclasses a small lifecycle. initScreen sets the layout and starts the GET. GetData
 * stores formhash from the reply's data and then calls onLoad. Later, submit posts that formhash
 * with the form fields through DoSubmit. Both tasks make the request off the main thread and show
 * results in onPostExecute. A null reply is passed to commonUtil.setNetworkMethod instead of being
 * parsed. Subclasses override onLoad and, when needed, beforeSubmit.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What Invite, BecomeThey and PayOther share: the slide animations and back button,
 * the GET whose "data" fills formhash and the screen (onLoad), and the POST whose data.success
 * "1" closes the screen.
 */
public abstract class FormActivity extends Activity {
	/**
	 * These are created when the activity object is constructed, before onCreate runs.
	 */
	protected CommonUtil commonUtil = new CommonUtil(this);
	protected JSONParser jp = new JSONParser(this);
	/**
	 * formhash stays "" until GetData reads it, so a submit before the load finishes posts an
	 * empty formhash.
	 */
	protected String formhash = "";

	/**
	 * Shows the layout, makes the back view close the screen and, when url is not null, loads it.
	 */
	protected void initScreen(int layout, int back, String url) {
		setContentView(layout);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		findViewById(back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// A null url means nothing is fetched first, and formhash stays "".
		if (url != null) load(url);
	}

	protected void load(String url) {
		// Offline, no request is started.
		if (commonUtil.isNetworkAvailable()) {
			new GetData().execute(url);
		}
	}

	/**
	 * "&noticeid=..&noticetype=.." when the screen was opened from a notice, so the server marks it
	 * read; else "".
	 */
	protected String notice() {
		String noticeid = getIntent().getStringExtra("noticeid");
		if (noticeid == null) return "";
		// Example: noticeid "5" and noticetype "reply" give "&noticeid=5&noticetype=reply".
		return "&noticeid=" + noticeid + "&noticetype=" + getIntent().getStringExtra("noticetype");
	}

	/**
	 * Fills the screen from the reply's "data", on the main thread, after formhash was read.
	 */
	protected void onLoad(JSONObject data) throws JSONException {
	}

	/** True when a user is logged in; otherwise opens the login screen. */
	protected boolean loggedIn() {
		// Mode 0 is MODE_PRIVATE, the same "userinfo" preferences the other screens read the uid
		// from.
		if (!getSharedPreferences("userinfo", 0).getString("uid", "").equals("")) return true;
		startActivity(new Intent(this, LoginActivity.class));
		return false;
	}

	/** True when every field has text; otherwise says what is missing. */
	protected boolean filled(EditText... edits) {
		for (EditText edit : edits) {
			// Text is trimmed, so a field of only spaces counts as empty. The first empty field
			// ends the check with one message.
			if (edit.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请填写完整内容", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}

	/**
	 * POSTs formhash and each keys[i] = edits[i] to url; ok is shown and the screen closed when
	 * data.success is "1", else fail is shown.
	 */
	protected void submit(String url, String ok, String fail, String[] keys, EditText... edits) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("formhash", formhash));
		for (int i = 0; i < keys.length; i++) {
			// keys and edits are paired by index, so edits must be at least as long as keys.
			pairs.add(new BasicNameValuePair(keys[i], edits[i].getText().toString()));
		}
		if (commonUtil.isNetworkAvailable()) {
			new DoSubmit(pairs, ok, fail).execute(url);
		}
	}

	/**
	 * Runs in the background before the POST; a text returned here is shown instead of posting.
	 */
	protected String beforeSubmit() {
		return null;
	}

	@Override
	public void onBackPressed() {
		finish();
		// Runs after finish to play the slide-out animation, including when a successful submit
		// calls it.
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class GetData extends AsyncTask<String, String, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... url) {
			return jp.makeHttpRequest(url[0], "GET", new ArrayList<NameValuePair>());
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			super.onPostExecute(json);
			if (json == null) {
				commonUtil.setNetworkMethod();
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// formhash is set before onLoad runs. A reply without "data" or "formhash"
					// throws here, and onLoad is skipped.
					formhash = data.getString("formhash");
					onLoad(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class DoSubmit extends AsyncTask<String, String, String> {
		/**
		 * Net becomes false only when the POST returns null. A beforeSubmit text keeps it true, so
		 * that text is shown as a toast.
		 */
		boolean Net = true;
		boolean success = false;
		private List<NameValuePair> pairs;
		private String ok, fail;

		DoSubmit(List<NameValuePair> pairs, String ok, String fail) {
			this.pairs = pairs;
			this.ok = ok;
			this.fail = fail;
		}

		@Override
		protected String doInBackground(String... url) {
			String stop = beforeSubmit();
			// A text from beforeSubmit skips the POST; success stays false, so the screen stays
			// open.
			if (stop != null) return stop;
			JSONObject json = jp.makeHttpRequest(url[0], "POST", pairs);
			if (json == null) {
				Net = false;
				return null;
			}
			try {
				// A reply without data.success counts as failure: success stays false and fail is
				// shown.
				success = json.getJSONObject("data").getString("success").equals("1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return success ? ok : fail;
		}

		@Override
		protected void onPostExecute(String text) {
			super.onPostExecute(text);
			if (Net) {
				Toast.makeText(FormActivity.this, text, Toast.LENGTH_SHORT).show();
				if (success) onBackPressed();
			} else {
				commonUtil.setNetworkMethod();
			}
		}
	}
}
