/*
 * Shows one thread's message body. The peopletid extra becomes the tid of a viewthread request.
 * The first entry of data.details supplies the message HTML, which is rendered into the text view
 * with Html.fromHtml. The request runs only when the network is available; on a null response
 * commonUtil.setNetworkMethod is called instead.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherMessage extends Activity {

	private ImageView other_message_back;
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * Stays "" if parsing fails, and Net is still true then, so onPostExecute renders empty text.
	 */
	private String message="";
	private TextView other_message_text;
	private String peopletid = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_message);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		initAttr();
	}
	
	private void initAttr(){
		peopletid = getIntent().getStringExtra("peopletid");
		other_message_back = (ImageView) findViewById(R.id.other_message_back);
		other_message_text = (TextView) findViewById(R.id.other_message_text);
		other_message_back.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
		
		if(commonUtil.isNetworkAvailable()){
			new GetMessage().execute();
		}
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	
	 class GetMessage extends AsyncTask<String, String, String> {

		 boolean Net = true;

		 @Override
		 protected String doInBackground(String... args) {

		  List<NameValuePair> params = new ArrayList<NameValuePair>();
		  // A missing extra leaves peopletid null, which Java string concatenation writes into the
		  // URL as "null".
		  String  url=CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid="+peopletid+"&androidflag=1";
		  JSONObject json = jp.makeHttpRequest(url, "GET",params);

		  if (json == null){
		   Net = false;
		  }else{
		   try {
		    JSONObject jo1 = json.getJSONObject("data");
		    JSONArray ja2 = jo1.getJSONArray("details");
			// Only index 0 is read; an empty details array throws a JSONException, which is caught
			// and leaves message unchanged.
			JSONObject jo2 = ja2.getJSONObject(0);
			message = jo2.getString("message");
			
		   } catch (JSONException e) {
		    e.printStackTrace();
		   }
		  }
		  return null;
		 }

		 @Override
		 protected void onPostExecute(String result) {
		  super.onPostExecute(result);
		  if (Net){
			  // The server value is HTML, and fromHtml turns its tags into styled spans instead of
			  // showing them as literal text.
			  other_message_text.setText(Html.fromHtml(message));
		  }else{
			  commonUtil.setNetworkMethod();
		  }
		 }
		}
}
