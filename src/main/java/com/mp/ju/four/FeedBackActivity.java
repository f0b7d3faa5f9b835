/*
 * Collects a feedback message and an optional contact field, then posts them to the server's
 * feedback endpoint through the shared JSONParser. Submission starts only when volidate() finds
 * non-blank message text, and it runs in the inner FeedBackSubmit AsyncTask. onPreExecute opens
 * the pDialog field and onPostExecute dismisses it. The success flag, written in the background,
 * decides the outcome on the UI thread. With no reply, CommonUtil.setNetworkMethod is called and
 * the screen stays open; otherwise a thanks toast is shown and the activity finishes.
 */
package com.mp.ju.four;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

/**************************
 * 用户反馈页面
 * 
 */
public class FeedBackActivity  extends Activity{
	private ImageView feedback_back;
	private Button feedback_sub;
	private EditText feedback_mes,feedback_email;
	private ProgressDialog pDialog;
	/**
	 * Built at field initialization with this activity as its context, before onCreate runs.
	 */
	private JSONParser jp=new JSONParser(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}
	/**************************
	 * 后退键事件
	 */
	
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	private void initAttr(){
		feedback_back = (ImageView)findViewById(R.id.feedback_back);
		feedback_sub  = (Button)findViewById(R.id.feedback_sub);
		feedback_mes   =(EditText)findViewById(R.id.feedback_mes);
		feedback_email   =(EditText)findViewById(R.id.feedback_email);
		feedback_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FeedBackActivity.this.finish();
				FeedBackActivity.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		// The keyboard is raised for the message box as soon as the screen opens.
		CommonUtil.showSoftKeyBoard(feedback_mes);
		feedback_sub.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the message is checked, so an empty contact field is still submitted.
				if(volidate()){
					ZhugeSDK.getInstance().onEvent(FeedBackActivity.this, "设置页点击提交按钮");
					new FeedBackSubmit().execute();
				}
			}
		});
	}
	/**************************
	 * 参数检测
	 * 
	 */
	private boolean volidate(){
		boolean checkflag=true;
		// Trimming makes a whitespace-only message such as "   " count as empty, though the
		// untrimmed text is what gets sent.
		if(feedback_mes.getText().toString().trim().equals("")){
			checkflag=false;
			Toast.makeText(this, "请输入反馈内容进行提交！", Toast.LENGTH_SHORT).show();
		}
		return checkflag;
	}
	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	    ZhugeSDK.getInstance().init(getApplicationContext());
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this); 
	    
	}
	/**************************
	 * 发表反馈信息
	 * 
	 */
	class FeedBackSubmit extends AsyncTask<String, String, String>{
		
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order,
		 * so the value is final by the time it is read.
		 */
		private int success;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A new dialog is created for each submit and dismissed in onPostExecute.
			pDialog = new ProgressDialog(FeedBackActivity.this);
			pDialog.setMessage("正在提交...");
			pDialog.show();
		}
		@Override
		protected String doInBackground(String... arg0) {
			
			// SERVER_IP is concatenated with the path with no separator added, so any needed slash
			// must already end SERVER_IP.
			String url=new StringBuilder(String.valueOf(CommonUtil.SERVER_IP))
			.append("misc.php?mod=about&do=feedback&action=submit&androidflag=1").toString();
			
			String content=feedback_mes.getText().toString();
			String contact=feedback_email.getText().toString();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("content", content));
	        params.add(new BasicNameValuePair("contact", contact));
	        // The form values go in the POST body; mod, do, action and androidflag travel in the
	        // query string.
	        params.add(new BasicNameValuePair("submit", "1"));
	        // Only a reply counts as sent; without one the page stays, with the text still in it.
	        success = jp.makeHttpRequest(url, "POST", params) == null ? 0 : 1;
			// The return value is unused; the outcome reaches onPostExecute only through success.
			return null;
		}
		@Override
		protected void onPostExecute(String arg0) {
			super.onPostExecute(arg0);
			pDialog.dismiss();
			if (success == 0) {
				// Returning here skips both the thanks toast and finish().
				new CommonUtil(FeedBackActivity.this).setNetworkMethod();
				return;
			}
			Toast.makeText(FeedBackActivity.this, "感谢您提出的宝贵意见才我们会努力做到更好！", Toast.LENGTH_LONG).show();
			FeedBackActivity.this.finish();
		}
		
	}

}
