/*
 * Confirmation dialog for deleting a post or one of its comments. Intent extras supply formhash,
 * tid, pid and an optional commentid. OK starts DoDeletePinglun when commentid is empty and
 * DoDeleteHuifu otherwise, each POSTing to its own endpoint. A "success" value of "1" sets a
 * static MyApplication flag, shows a toast and closes the dialog. Any other value shows a failure
 * toast and keeps the dialog open, and a null response calls setNetworkMethod. Tapping outside or
 * Cancel closes it without a request.
 */
package com.mp.ju.one;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;


public class CommentDelete extends Activity {
	private RelativeLayout delete_outside;
	private LinearLayout delete_layout;
	private TextView delete_title,delete_message,detele_cancel,detele_ok;

	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);

	private String formhash = "";
	private String tid = "";
	private String pid = "";
	/**
	 * Stays "" when the extra is absent, and "" selects DoDeletePinglun.
	 */
	private String commentid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_delete);

		initAttr();
	}

	private void initAttr() {
		Intent intent = getIntent();
		formhash = intent.getStringExtra("formhash");
		tid = intent.getStringExtra("tid");
		pid = intent.getStringExtra("pid");
		// The null check keeps the "" default, so the equals call on OK never sees null.
		if(intent.getStringExtra("commentid")!=null){
			commentid = intent.getStringExtra("commentid");
		}

		delete_layout = (LinearLayout) findViewById(R.id.delete_layout);
		delete_outside = (RelativeLayout) findViewById(R.id.delete_outside);
		
		delete_title = (TextView) findViewById(R.id.delete_title);
		delete_message = (TextView) findViewById(R.id.delete_message);
		detele_cancel = (TextView) findViewById(R.id.detele_cancel);
		detele_ok = (TextView) findViewById(R.id.detele_ok);
		
		// Tapping the dimmed area around the dialog closes it.
		delete_outside.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
		
		// Swallow clicks inside the dialog so they don't reach the outside layer
		delete_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
		
		detele_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
		
		detele_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		// Without a network the tap does nothing and the dialog stays open.
        		if(commonUtil.isNetworkAvailable()){
        			// Example: commentid "" runs DoDeletePinglun; commentid "57" runs
        			// DoDeleteHuifu.
        			if(commentid.equals("")){
        				new DoDeletePinglun().execute();
        			}else{
        				new DoDeleteHuifu().execute();
        			}
        		}
            }
        });
	}
	
	class DoDeleteHuifu extends AsyncTask<String, String, String> {
		/**
		 * Cleared only when the parser returns null.
		 */
		boolean Net = true;

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// tid, pid and commentid go both in the POST body and in the query string below.
			params.add(new BasicNameValuePair("formhash", formhash));
		    params.add(new BasicNameValuePair("tid", tid));
		    params.add(new BasicNameValuePair("pid", pid));
		    params.add(new BasicNameValuePair("commentid", commentid));
		    params.add(new BasicNameValuePair("postcommentdeletesubmit", "1"));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=misc&action=commentdelete&tid="+tid+"&pid="+pid+"&commentid="+commentid+"&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);

			// Starts as "", so a JSONException returns "" and gives the failure toast. null is
			// returned only together with Net false, so onPostExecute never calls equals on it.
			String message = "";
			if (json == null) {
				Net = false;
				message = null;
			} else {
				try {
					// Here "success" sits inside the "data" object; DoDeletePinglun reads it from
					// the top level.
					message = json.getJSONObject("data").get("success").toString();
				} catch (JSONException e) {
					  e.printStackTrace();
				}       
			}
			return message;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				if(result.equals("1")){
					// This task sets PostRefere; DoDeletePinglun sets CommentRefere instead.
					MyApplication.PostRefere = true;
					Toast.makeText(CommentDelete.this,"删除成功",Toast.LENGTH_SHORT).show();
					// Only success closes the dialog; on failure it stays open so the user can
					// press OK again.
					finish();
				}else{
					Toast.makeText(CommentDelete.this,"删除失败",Toast.LENGTH_SHORT).show();
				}
			}else{
				commonUtil.setNetworkMethod();
			}
		}
	}
	
	class DoDeletePinglun extends AsyncTask<String, String, String> {
		boolean Net = true;

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
		    params.add(new BasicNameValuePair("tid", tid));
		    params.add(new BasicNameValuePair("pid", pid));
		    // The delete goes through the post edit endpoint with editsubmit=1 in the URL and
		    // delete=1 in the body.
		    params.add(new BasicNameValuePair("delete", "1"));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=post&action=edit&editsubmit=1&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);

			String message = "";
			if (json == null) {
				Net = false;
				message = null;
			} else {
				try {
					// The "success" flag is read from the top level of the response.
					message = json.get("success").toString();
				} catch (JSONException e) {
					  e.printStackTrace();
				}       
			}
			return message;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				if(result.equals("1")){
					MyApplication.CommentRefere = true;
					Toast.makeText(CommentDelete.this,"删除成功",Toast.LENGTH_SHORT).show();
					finish();
				}else{
					Toast.makeText(CommentDelete.this,"删除失败",Toast.LENGTH_SHORT).show();
				}
			}else{
				commonUtil.setNetworkMethod();
			}
		}
	}
}
