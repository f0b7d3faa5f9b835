/*
 * Second step of posting a link thread. It receives the hidden form values, the link and a
 * suggested title from the previous screen as intent extras. It lets the user edit the title,
 * description and tags, then posts everything as a new thread. Unlike the discussion screen it
 * makes no request on open, so every hidden value comes only from the extras. Leaving by the back
 * arrow or the system back key reopens CreateLinkActivity with the same link so the first step can
 * be redone.
 */
package com.mp.ju.two;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateLink2Activity extends Activity {
	private EditText create_link_2_title, create_link_2_content,
			create_link_2_tag;
	private ImageView create_link_2_back;
	private TextView create_link_2_submit;
	/**
	 * initAttr replaces these defaults with the extras, so an absent extra makes the field null
	 * rather than an empty string.
	 */
	private String formhash = "", posttime = "", fid = "", special = "",
			threadlink = "", title = "";

	private CommonUtil commonUtil = new CommonUtil(this);
	// JSONParser object
	private JSONParser jp = new JSONParser(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_link_2);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}

	private void initAttr() {
		formhash = getIntent().getStringExtra("formhash");
		posttime = getIntent().getStringExtra("posttime");
		fid = getIntent().getStringExtra("fid");
		special = getIntent().getStringExtra("special");
		threadlink = getIntent().getStringExtra("threadlink");
		title = getIntent().getStringExtra("title");

		create_link_2_back = (ImageView) findViewById(R.id.create_link_2_back);
		create_link_2_title = (EditText) findViewById(R.id.create_link_2_title);
		create_link_2_content = (EditText) findViewById(R.id.create_link_2_content);
		create_link_2_tag = (EditText) findViewById(R.id.create_link_2_tag);
		create_link_2_submit = (TextView) findViewById(R.id.create_link_2_submit);

		// The title passed from the previous step prefills the editable name, which the user may
		// change before submitting.
		create_link_2_title.setText(title);

		create_link_2_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The link is passed back so CreateLinkActivity can show it again; finish() then
				// removes this screen so the two steps do not stack.
				Intent myIntent = new Intent(CreateLink2Activity.this,
						CreateLinkActivity.class);
				myIntent.putExtra("threadlink", threadlink);
				startActivity(myIntent);
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});

		create_link_2_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (Volidata() && commonUtil.isNetworkAvailable()) {
					new DoSubmit().execute();
				}
			}

		});
		

	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed() already finishes this screen; the earlier step is then started
		// with the link and finish() is called again.
		super.onBackPressed();
		Intent myIntent = new Intent(CreateLink2Activity.this,
				CreateLinkActivity.class);
		myIntent.putExtra("threadlink", threadlink);
		startActivity(myIntent);
		finish();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	/**
	 * Same rule as the discussion form: link name and description must both contain non-whitespace
	 * text, while tags are optional.
	 */
	private boolean Volidata() {
		if (create_link_2_title.getText().toString().trim().equals("")) {
			Toast.makeText(this, "链接名称不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (create_link_2_content.getText().toString().trim().equals("")) {
			Toast.makeText(this, "描述内容不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	// 提交链接帖子
	class DoSubmit extends AsyncTask<String, String, String> {
		/**
		 * False only when makeHttpRequest returned null; onPostExecute uses it to separate a
		 * missing response from a rejected post.
		 */
		boolean Net = true;

		protected String doInBackground(String... args) {
			// Building Parameters
			String results = "";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			params.add(new BasicNameValuePair("fid", fid));
			params.add(new BasicNameValuePair("special", special));
			params.add(new BasicNameValuePair("subject", create_link_2_title
					.getText().toString()));
			// Beyond the discussion fields, the body also carries threadlink, the link being
			// posted.
			params.add(new BasicNameValuePair("threadlink", threadlink));
			params.add(new BasicNameValuePair("tags", create_link_2_tag
					.getText().toString()));
			params.add(new BasicNameValuePair("message", create_link_2_content
					.getText().toString()));

			// fid here is the value received from the previous step, used both in the query string
			// and in the body.
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=post&action=newthread&topicsubmit=yes&fid="
					+ fid + "&androidflag=1";
			// getting JSON string from URL
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					// data.success is stringified; a missing key leaves results as "", which is
					// shown as a failure.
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
				// Only the exact string "1" succeeds; no refresh flags are raised here, and the
				// screen just closes with the reverse slide.
				if (results.equals("1")) {
					Toast.makeText(CreateLink2Activity.this, "发布成功！",
							Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.left_to_center,
							R.anim.center_to_right);
				} else {
					Toast.makeText(CreateLink2Activity.this, "发布失败！",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// Reached only when no JSON came back at all.
				commonUtil.setNetworkMethod();
			}
		}
	}

	
	@Override
	public void onResume() {
	    super.onResume();
	    // Analytics session tracking is paired with onPause below; the other analytics SDK is
	    // initialised on every resume.
	    MobclickAgent.onResume(this);
	    ZhugeSDK.getInstance().init(getApplicationContext());
	}

	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}

}
