/*
 * Lets the user post a reply to one post of a forum thread from a full-screen text editor. On
 * create it reads fid, tid and pid from the intent and uid from preferences, wires the back and
 * send buttons, and, when online, starts SelectHidden. SelectHidden GETs the reply form and stores
 * its hidden values (formhash, posttime, notice fields, reppost, reppid) in this activity's
 * fields. SubmitComment posts those same fields plus the typed message, so it relies on
 * SelectHidden having filled them first. On a successful reply the screen closes with the
 * slide-down animation.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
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

/**
 * 约会详情中的回复功能
 *
 */
public class InviteDetailReply extends Activity{
	/**
	 * Bound to this activity; it gives the network check and, when a request gets no response, the
	 * setNetworkMethod call.
	 */
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * Both tasks send their requests through this; a null result is treated as no response.
	 */
	private JSONParser jp = new JSONParser(this);
	private ImageView index_life_comment_back;
	private TextView index_life_comment_submit;
	private EditText index_life_comment_edit;
	private TextView index_life_comment_title;
	/**
	 * uid 当前登陆ID
	 * fid fid
	 * tid tid
	 * pid pid
	 */
	private String uid="";
	private String username="";
	private String fid="";
	private String tid="";
	private String pid="";
	private String commentName = "";
	
	/**
	 * formhash posttime noticeauthor noticetrimstr
	 * noticeauthormsg reppost reppid
	 */
	private String formhash;
	/**
	 * These stay null until SelectHidden parses them, and the send handler uses a null formhash to
	 * mean they are not loaded yet.
	 */
	private String posttime;
	private String noticeauthor;
	private String noticetrimstr;
	private String noticeauthormsg;
	private String reppost;
	private String reppid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_life_comment);
		// The opposite pair (alpha_have_have, center_to_bottom) is used on every exit path below.
		overridePendingTransition(R.anim.bottom_to_center,R.anim.alpha_have_have);
		
		// initAttr sets fid, tid and pid from the intent before the hidden-field fetch reads them.
		initAttr();
		// Offline, nothing is fetched here; the hidden fields are only requested again when send
		// is pressed.
		if(commonUtil.isNetworkAvailable()){
			new SelectHidden().execute();
		}
	}
	
	private void initAttr() {
		Intent it = getIntent();
		// A missing extra gives null, which string concatenation puts into the request URL as the
		// text "null".
		fid = it.getStringExtra("fid");
		tid = it.getStringExtra("tid");
		pid = it.getStringExtra("pid");
		// Mode 0 is MODE_PRIVATE; a missing key yields "" instead of null.
		SharedPreferences info = getSharedPreferences("userinfo",0);
		uid = info.getString("uid","");
		username = info.getString("username","");
		index_life_comment_back = (ImageView)findViewById(R.id.index_life_comment_back);
		index_life_comment_submit = (TextView)findViewById(R.id.index_life_comment_submit);
		index_life_comment_edit = (EditText)findViewById(R.id.index_life_comment_edit);
		index_life_comment_title = (TextView)findViewById(R.id.index_life_comment_title);
		index_life_comment_edit.setHint("在这里输入回复内容");
		index_life_comment_title.setText("回复");
		index_life_comment_submit.setText("发送");
		CommonUtil.showSoftKeyBoard(index_life_comment_edit);

		index_life_comment_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_bottom);
			}
		});
		
		// 发送回复
		index_life_comment_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes input of only spaces count as empty, while the message actually
				// sent is the untrimmed text.
				if(index_life_comment_edit.getText().toString().trim().equals("")){
					Toast.makeText(InviteDetailReply.this, "请输入评论内容进行提交", Toast.LENGTH_SHORT).show();
				}else{
					// Offline, pressing send does nothing and shows no message.
					if(commonUtil.isNetworkAvailable()){
						// Until SelectHidden has brought the hidden fields, they are asked for again.
						if(formhash == null){
							new SelectHidden().execute();
							Toast.makeText(InviteDetailReply.this, "正在加载，请稍后再试", Toast.LENGTH_SHORT).show();
							return;
						}
						new SubmitComment().execute();
					}
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_bottom);
	}
	
	class SelectHidden extends AsyncTask<String, String, String>{
		boolean Net=true;
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// Passing pid as reppost asks the server for the form values for replying to that
			// particular post.
			String SelectHiddenUrl = CommonUtil.SERVER_IP+"forum.php?mod=post&action=reply&androidflag=1&fid="+fid+"&tid="+tid+"&reppost="+pid;
			JSONObject json = jp.makeHttpRequest(SelectHiddenUrl,"GET", pairs);
			if(json==null){
				Net=false;
			}else{
				// A missing "data" or key throws partway through, so the fields set before that
				// key keep their new values; e.g. a missing "noticeauthor" leaves formhash and
				// posttime set and the rest unchanged.
				try{
					JSONObject child = json.getJSONObject("data");
					// formhash is assigned first, so once any parse gets this far the send handler
					// proceeds to SubmitComment.
					formhash = child.getString("formhash");
					posttime = child.getString("posttime");
					noticeauthor = child.getString("noticeauthor");
					noticetrimstr = child.getString("noticetrimstr");
					noticeauthormsg = child.getString("noticeauthormsg");
					reppost = child.getString("reppost");
					reppid = child.getString("reppid");
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			// There is no onPostExecute; the results reach the rest of the activity only through
			// the shared fields.
			return null;
		}
	}
	
	// 提交回复
	class SubmitComment extends AsyncTask<String, String, String>{
		/**
		 * Stays true when a response came back; a missing "success" then counts as failure.
		 */
		boolean Net=true;
		@Override
		protected String doInBackground(String... params) {
			String success = "";
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			String success_01="";
			String returnMessage = index_life_comment_edit.getText().toString();
			pairs.add(new BasicNameValuePair("formhash",formhash));
			pairs.add(new BasicNameValuePair("posttime",posttime));
			pairs.add(new BasicNameValuePair("noticeauthor",noticeauthor));
			pairs.add(new BasicNameValuePair("reppid",reppid));
			pairs.add(new BasicNameValuePair("reppost",reppost));
			pairs.add(new BasicNameValuePair("message",returnMessage));
			pairs.add(new BasicNameValuePair("noticetrimstr",noticetrimstr));
			pairs.add(new BasicNameValuePair("noticeauthormsg",noticeauthormsg));

			// replysubmit=yes turns the same endpoint into the submit action; fid and tid go in
			// the query and everything else in the POST body.
			String url = CommonUtil.SERVER_IP+"forum.php?mod=post&action=reply&androidflag=1&fid="+fid+"&tid="+tid+"&replysubmit=yes";
			JSONObject json = jp.makeHttpRequest(url,"POST", pairs);
			if(json==null){
				Net=false;
				// A null result only reaches onPostExecute together with Net set to false, so the
				// equals check below never runs on it.
				success = null;
			}else{
				try{
					// Whatever JSON type "success" has is turned into a string; e.g. a numeric 0
					// becomes "0" (failure) and 1 becomes "1" (success).
					success_01 = json.get("success").toString();
					success = success_01;
				}catch(JSONException e){
					e.printStackTrace();
					success = "0";
				}
			}
			return success;
		}
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if(Net==true){
				// Only the exact string "0" counts as failure; any other value shows the success
				// toast and closes the screen.
				if(result.equals("0")){
					Toast.makeText(InviteDetailReply.this, "回复失败!请重新回复！", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(InviteDetailReply.this, "回复成功！", Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_bottom);
				}
			}else{
				// With no response the screen stays open and keeps the typed text, so the user can
				// send it again.
				commonUtil.setNetworkMethod();
			}
		}
	}
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Umeng's onResume here pairs with its onPause below; the Zhuge SDK is initialised again
		// on each resume.
		ZhugeSDK.getInstance().init(getApplicationContext());
	}
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}
}
