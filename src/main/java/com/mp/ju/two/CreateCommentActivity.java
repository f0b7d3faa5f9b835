/*
 * Lets the user start a new discussion thread in a forum section. On opening it fetches the
 * section's hidden form fields. On submit it checks the title and description, then posts them
 * with those fields and the optional tags. The fid field starts at "2" and can be replaced by an
 * intent extra; Gethidden then overwrites it with the server's reply, so each request uses the
 * value last stored. Gethidden writes formhash, posttime, fid and special on a background thread,
 * and DoSubmit reads them as they stand, so they are still empty strings if that fetch never
 * completed. A successful post raises refresh flags on MyApplication and HomePage before the
 * screen closes.
 */
package com.mp.ju.two;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.they.HomePage;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateCommentActivity extends Activity {
	private TextView create_comment_top_title, create_comment_submit;
	private EditText create_comment_title, create_comment_content,
			create_comment_tag;
	private ImageView create_comment_back;

	/**
	 * Hidden form values sent back with a new thread; they stay empty strings until Gethidden
	 * fills them, and fid keeps "2" unless an extra or the server replaces it.
	 */
	private String formhash = "", posttime = "", fid = "2", special = "";

	private CommonUtil commonUtil = new CommonUtil(this);

	// JSONParser object
	private JSONParser jp = new JSONParser(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_comment);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();

	}

	private void initAttr() {
		create_comment_top_title = (TextView) findViewById(R.id.create_comment_top_title);
		create_comment_back = (ImageView) findViewById(R.id.create_comment_back);
		create_comment_title = (EditText) findViewById(R.id.create_comment_title);
		create_comment_content = (EditText) findViewById(R.id.create_comment_content);
		create_comment_tag = (EditText) findViewById(R.id.create_comment_tag);
		create_comment_submit = (TextView) findViewById(R.id.create_comment_submit);
		// A missing extra keeps the defaults: fid stays "2" and the heading keeps the layout's own
		// text.
		if (getIntent().getStringExtra("fid") != null)
			fid = getIntent().getStringExtra("fid");
		if (getIntent().getStringExtra("title") != null)
			create_comment_top_title.setText(getIntent().getStringExtra("title"));

		create_comment_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(CreateCommentActivity.this,
						"+页点击退出发起讨论按钮");
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});

		create_comment_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Validation runs first, so an empty title or description shows its toast and
				// sends nothing; with no network the click does nothing at all.
				if (Volidata() && commonUtil.isNetworkAvailable()) {
					ZhugeSDK.getInstance().onEvent(
							CreateCommentActivity.this, "+页点击发送按钮");
					new DoSubmit().execute();
				}
			}

		});

		// 判断网络状况
		if (commonUtil.isNetworkAvailable()) {
			// The hidden-field fetch starts only if a network is present at creation; otherwise
			// formhash and the rest stay empty for any later submit.
			new Gethidden().execute();
		}

	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() finishes the activity; the exit event is then logged and the
		// reverse slide animation set.
		super.onBackPressed();
		ZhugeSDK.getInstance().onEvent(this, "+页点击系统退出发起讨论按钮");
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	/**
	 * Returns true only when both title and description contain non-whitespace text, e.g. a title
	 * of "   " trims to "" and fails; tags are never checked.
	 */
	private boolean Volidata() {
		if (create_comment_title.getText().toString().trim().equals("")) {
			Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (create_comment_content.getText().toString().trim().equals("")) {
			Toast.makeText(this, "描述内容不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	// 提交发起讨论
	class DoSubmit extends AsyncTask<String, String, String> {
		/**
		 * Cleared on the background thread when makeHttpRequest returns null, then read in
		 * onPostExecute on the UI thread to tell a missing response from a rejected post.
		 */
		boolean Net = true;

		protected String doInBackground(String... args) {
			// Building Parameters
			String results = "";
			// The body carries the four hidden fields plus the untrimmed subject, tags and message
			// text.
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("special", special));
			params.add(new BasicNameValuePair("subject", create_comment_title
					.getText().toString()));
			params.add(new BasicNameValuePair("tags", create_comment_tag
					.getText().toString()));
			params.add(new BasicNameValuePair("message", create_comment_content
					.getText().toString()));

			// With fid "2" this yields SERVER_IP +
			// "forum.php?mod=post&action=newthread&topicsubmit=yes&fid=2&androidflag=1", so fid
			// travels both in the query and in the body.
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=post&action=newthread&topicsubmit=yes&fid="
					+ fid + "&androidflag=1";
			// getting JSON string from URL
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					// data.success is stringified, so a numeric 1 and a string "1" both become
					// "1"; a missing key throws JSONException and leaves results as "", which
					// onPostExecute treats as failure.
					results = json.getJSONObject("data").get("success")
							.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return results;
		}

		@Override
		protected void onPostExecute(String results) {
			super.onPostExecute(results);
			if (Net) {
				// Only the exact string "1" counts as success; the static flags set here tell
				// other screens to reload.
				if (results.equals("1")) {
					MyApplication.PostRefere = true;
					HomePage.Refere = true;
					Toast.makeText(CreateCommentActivity.this, "发布成功！",
							Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				} else {
					Toast.makeText(CreateCommentActivity.this, "发布失败！",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Reached only when no JSON came back at all.
				commonUtil.setNetworkMethod();
			}
		}
	}

	// 获取发帖所需的隐藏字段
	class Gethidden extends AsyncTask<String, String, String> {
		boolean Net = true;

		protected String doInBackground(String... args) {
			// Building Parameters

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// Same section path without topicsubmit, requested with GET and an empty parameter
			// list.
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=post&action=newthread&fid=" + fid
					+ "&androidflag=1";
			// getting JSON string from URL
			JSONObject json = jp.makeHttpRequest(url, "GET", params);

			if (json == null) {
				Net = false;
			} else {
				try {

					// Fields are copied one at a time, so a missing key stops part-way: earlier
					// fields take the new values and later ones keep their previous values.
					JSONObject data = json.getJSONObject("data");
					formhash = data.get("formhash").toString();
					posttime = data.get("posttime").toString();
					fid = data.get("fid").toString();
					special = data.get("special").toString();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Analytics sessions are paired, onResume here and onPause below; the other analytics SDK
	    // is initialised with the application context on every resume.
	    MobclickAgent.onResume(this);
	    ZhugeSDK.getInstance().init(getApplicationContext());
	}

	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}

}
