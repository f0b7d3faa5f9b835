/*
 * First step of phone registration. On start it fetches a formhash token from the server. On
 * submit it checks the typed number locally and posts it with that formhash to request an SMS
 * code. GetHidden fills the shared formhash field in the background, and GetSms later reads it
 * together with the edit text. On result "1" GetSms stores the returned smscode and hands code and
 * phone to NewRegisterTwo; on "-1" it routes to NewLogin with the phone filled in. onResume closes
 * the screen once a uid exists in the userinfo preferences.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewRegisterOne extends Activity {

	private ImageView new_register_one_back;
	private EditText new_register_one_edit;
	private TextView new_register_one_submit;
	/**
	 * Both helpers are built at field initialisation with this activity as their context, and they
	 * are shared by the UI code and the background tasks.
	 */
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * Stays empty until GetHidden succeeds, and it is also left empty if that request fails or has
	 * not finished before submit, in which case GetSms posts an empty value.
	 */
	private String formhash="";
	/**
	 * Written only when the SMS request returns result "1", and then forwarded as an extra to the
	 * next step.
	 */
	private String smscode="";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_register_one);
		overridePendingTransition(R.anim.bottom_to_center,R.anim.alpha_have_have);
		initAttr();
	
		
		
		
		// The formhash request starts only when the network is available; nothing in this screen
		// retries it later.
		if(commonUtil.isNetworkAvailable()){
			new GetHidden().execute();
		}
	}
	
	private void initAttr(){
		new_register_one_back = (ImageView) findViewById(R.id.new_register_one_back);
		new_register_one_edit = (EditText) findViewById(R.id.new_register_one_edit);
		new_register_one_submit = (TextView) findViewById(R.id.new_register_one_submit);
		
		new_register_one_edit .setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				new_register_one_edit.setCursorVisible(true);
				new_register_one_edit.setHint("");
			}
		});
		
		new_register_one_back.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_bottom);
			}
		});
		
		new_register_one_submit.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// isMobileNO shows its own toast on failure, so a rejected number needs no further
				// handling here.
				if(isMobileNO()){
					new GetSms().execute();
				}
				
			}
		});
		
		new_register_one_edit.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
			
			// Hides the cursor whenever the field becomes empty and shows it again on any text;
			// for example, deleting the last digit hides it and typing one digit brings it back.
			public void afterTextChanged(Editable s) {
				if(new_register_one_edit.getText().toString().equals("")){
					new_register_one_edit.setCursorVisible(false);
				}else{
					new_register_one_edit.setCursorVisible(true);
				}
				
			}
		});
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_bottom);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences preferences = getSharedPreferences("userinfo",
				MODE_PRIVATE);
		String uid = preferences.getString("uid", "");
		// Also runs when the user comes back from later steps, so a stored uid, meaning
		// registration or login has completed, removes this screen from the back stack.
		if(!uid.equals("")){
			finish();
		}
	}
	
	private boolean isMobileNO() {   
		boolean result=false;
		String mobiles = new_register_one_edit.getText().toString();
		String telRegex = "[1][3578]\\d{9}";// "[1]"代表第1位为数字1，"[3578]"代表第二位可以为3、5、7、8，"\\d{9}"代表后面是可以是0～9的数字，有9位。   
		// Blank or whitespace-only input gets the same toast as a non-matching number. matches()
		// needs the whole string to fit, so "13812345678" (1, 3, then nine digits) passes, while "
		// 13812345678" or a twelve-digit number fails.
		if(mobiles.trim().equals("")){   
			Toast.makeText(NewRegisterOne.this, "手机号码不正确", Toast.LENGTH_SHORT).show();
		}else if(mobiles.matches(telRegex)){   
			result = true;
		}else{
			Toast.makeText(NewRegisterOne.this, "手机号码不正确", Toast.LENGTH_SHORT).show();
		}
		return result;   
	}
	 class GetHidden extends AsyncTask<String, String, String> {
		 
		  boolean Net  = true;
		 
		 @Override
		  protected String doInBackground(String... args) {
		   
		   List<NameValuePair> params = new ArrayList<NameValuePair>();
		   
		   String url=CommonUtil.SERVER_IP + "member.php?mod=register&androidflag=1";
		   
		   // A null result means the request gave no JSON; a JSONException leaves formhash at its
		   // previous value.
		   JSONObject json = jp.makeHttpRequest(url, "GET",params);
		   
		   if (json == null){
		    Net  = false;
		   }else{
		    try {
		     JSONObject jo1 = json.getJSONObject("data");

		     formhash = jo1.getString("formhash");
		     
		    } catch (JSONException e) {
		     e.printStackTrace();
		    }
		   }
		   return null;
		  }
		 }
	
	 class GetSms extends AsyncTask<String, String, String> {

		 @Override
		 protected void onPreExecute() {
		  super.onPreExecute();
		  // Disabling both views stops a second submit, and stops edits to the number, while the
		  // request is in flight; onPostExecute enables them again.
		  new_register_one_edit.setEnabled(false);
		  new_register_one_submit.setEnabled(false);
		 }

		 boolean Net = true;

		 @Override
		 protected String doInBackground(String... args) {

		  List<NameValuePair> params = new ArrayList<NameValuePair>();
		  params.add(new BasicNameValuePair("formhash",formhash));
		  // Sends the number exactly as typed, which isMobileNO has already checked against the
		  // regex at submit time.
		  params.add(new BasicNameValuePair("mobilenumber",new_register_one_edit.getText().toString()));
		  
		  String url=CommonUtil.SERVER_IP + "misc.php?mod=mobileverify&getmobilesubmit=1&submitgetmobile=1&androidflag=1";
		  JSONObject json = jp.makeHttpRequest(url, "POST",params);
		  // Starts as "" so that a JSONException ends in the generic failure toast. It becomes
		  // null only when there is no JSON; Net is then false, so onPostExecute never calls
		  // equals on the null.
		  String result = "";
		  if (json == null){
		   result = null;
		   Net = false;
		  }else{
		   try {
		    JSONObject jo1 = json.getJSONObject("data");
		    result  = jo1.getString("result");
		    if(jo1.getString("result").equals("1")){
		    	smscode = jo1.getString("smscode");
		    }
		    
		   } catch (JSONException e) {
		    e.printStackTrace();
		   }
		  }
		  return result;
		 }

		 @Override
		 protected void onPostExecute(String result) {
		  super.onPostExecute(result);
		  new_register_one_edit.setEnabled(true);
		  new_register_one_submit.setEnabled(true);
		  // When the response was null, control passes to commonUtil.setNetworkMethod instead of
		  // any result handling.
		  if (Net){
			  if(result.equals("1")){
				  Toast.makeText(NewRegisterOne.this,"短信发送成功！十五分钟内有效", Toast.LENGTH_SHORT).show();
				  Intent intent = new Intent(NewRegisterOne.this,NewRegisterTwo.class);
				  intent.putExtra("smscode", smscode);
				  intent.putExtra("phone", new_register_one_edit.getText().toString());
				  startActivity(intent);
			  }else if(result.equals("-1")){
				  Toast.makeText(NewRegisterOne.this,"该手机号码已经注册过", Toast.LENGTH_SHORT).show();
				  Intent intent = new Intent(NewRegisterOne.this,NewLogin.class);
				  intent.putExtra("phone", new_register_one_edit.getText().toString());
				  startActivity(intent);
				  finish();
			  }else if(result.equals("-2")){
				  Toast.makeText(NewRegisterOne.this,"手机号码不正确", Toast.LENGTH_SHORT).show();
			  }else{
				  Toast.makeText(NewRegisterOne.this,"短信发送失败", Toast.LENGTH_SHORT).show();
			  }
		  }else{
			commonUtil.setNetworkMethod();
		  }
		 }
		}
	 
}
