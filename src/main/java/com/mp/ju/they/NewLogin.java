/*
 * Signs a user in against the forum server's member.php login endpoint. onCreate fetches the
 * hidden form values (formhash, referer, loginhash) in the background with GetHidden, and DoSubmit
 * later posts them together with the typed user name and password. When the success flag is "1",
 * the returned uid, user name and phone are saved to the "userinfo" preferences and the user is
 * identified to ZhugeSDK. IndexTab then replaces this screen. The register link hands the fetched
 * formhash on to NewRegisterOne, so both the login and the register link depend on GetHidden
 * having finished.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewLogin extends Activity{
	
	private TextView new_login_submit,new_login_losspass,new_login_register;
	private EditText new_login_name,new_login_pass;
	private ImageView new_login_back;
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	
	/**
	 * GetHidden fills formhash, referer and loginhash on a background thread, and DoSubmit and the
	 * register link read them; until that request succeeds they stay empty strings. DoSubmit sets
	 * uid, username and phone only on a successful login.
	 */
	private String formhash = "",referer = "",loginhash = "",uid = "",username = "",phone = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_login);
		
		// The screen slides in from the bottom, and the back paths use center_to_bottom to reverse
		// it.
		overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		
		initAttr();
		
		// With no connection, no fetch is started here, so the hidden values stay empty.
		if(commonUtil.isNetworkAvailable()){
			new GetHidden().execute();
		}
	}
	
	private void initAttr() {
		
		new_login_name = (EditText) findViewById(R.id.new_login_name);
		new_login_pass = (EditText) findViewById(R.id.new_login_pass);
		new_login_submit = (TextView) findViewById(R.id.new_login_submit);
		new_login_losspass = (TextView) findViewById(R.id.new_login_losspass);
		new_login_register = (TextView) findViewById(R.id.new_login_register);
		new_login_back = (ImageView) findViewById(R.id.new_login_back);
		
		// A caller can prefill the name field with a "phone" extra; focus then moves to the
		// password field so only that has to be typed.
		if(getIntent().getStringExtra("phone")!=null){
			new_login_name.setText(getIntent().getStringExtra("phone"));
			new_login_pass.setFocusable(true);
			new_login_pass.requestFocus();
		}
		
		new_login_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
				// This runs after finish() so the exit animation replaces the default one.
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		
		new_login_losspass.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				ZhugeSDK.getInstance().onEvent(NewLogin.this, "注册登录页点击忘记密码按钮");
				startActivity(new Intent(NewLogin.this, LossPass.class));
			}
		});
		
		new_login_register.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(NewLogin.this, NewRegisterOne.class);
				// The formhash is passed as currently stored, which is empty if GetHidden has not
				// succeeded yet.
				intent.putExtra("formhash", formhash);
				startActivity(intent);
			}
		});
		
		new_login_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(commonUtil.isNetworkAvailable()){
					if(volidate()){
						ZhugeSDK.getInstance().onEvent(NewLogin.this, "注册登录页点击登录按钮");
						// The button is disabled so a second tap cannot start a parallel login;
						// onPostExecute re-enables it whatever the outcome.
						new_login_submit.setEnabled(false);
						new DoSubmit().execute();
					}
				}
			}
		});
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
	};
	
	/**
	 * Returns true only when both fields are non-blank after trimming. At the first empty field it
	 * shows a toast and returns false, so the name is checked before the password.
	 */
	private boolean volidate() {
		
		if(new_login_name.getText().toString().trim().equals("")){
			Toast.makeText(NewLogin.this, "请输入用户名", Toast.LENGTH_SHORT).show();
		}else if(new_login_pass.getText().toString().trim().equals("")){
			Toast.makeText(NewLogin.this, "请输入密码", Toast.LENGTH_SHORT).show();
		}else{
			return true;
		}
		return false;
	}

	/**
	 * Posts the login form. Net records whether any response arrived. The returned string is the
	 * server's success flag, or empty if the JSON lacked the expected fields.
	 */
	class DoSubmit extends AsyncTask<String, String, String>{
		boolean Net = true;
		protected String doInBackground(String... args) {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("referer", referer));
			params.add(new BasicNameValuePair("loginhash", loginhash));
			params.add(new BasicNameValuePair("loginsubmit", "yes"));
			params.add(new BasicNameValuePair("loginfield", "username"));
			// Both values are sent as typed, untrimmed, while volidate checked their trimmed form.
			params.add(new BasicNameValuePair("username", new_login_name.getText().toString()));
			params.add(new BasicNameValuePair("password", new_login_pass.getText().toString()));
			
			String url = CommonUtil.SERVER_IP+"member.php?mod=logging&action=login&androidflag=1&mobile=0";
			
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			
			String success = "";
			
			// A null response means no reply was parsed. Net=false sends onPostExecute to the
			// network settings prompt instead of reading result, which is null in this case.
			if(json == null){
				Net = false;
				success=null;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					// get(...).toString() accepts the flag as either a number or a string, so both
					// 1 and "1" compare equal to "1".
					success = data.get("success").toString();
					if(success.equals("1")){
						uid = data.getString("uid");
						username = data.getString("username");
						phone = data.getString("phone");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
			return success;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			new_login_submit.setEnabled(true);
			if(Net){
				// With Net true, result is never null: it is either the flag or the empty initial
				// value, and the empty value is reported as wrong credentials.
				if(result.equals("1")){
					
					SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
					Editor editor = sp.edit();
					editor.putString("username", username);
					editor.putString("uid", uid);
					editor.putString("phone", phone);
					// commit() writes synchronously, so the stored uid is saved before IndexTab is
					// started.
					editor.commit();
					
					//大数据数据绑定
					JSONObject eventObject= new JSONObject();
					try {
						eventObject.put("name", username);
						eventObject.put("uid", uid);
						eventObject.put("mobile", phone);
						eventObject.put("avatar", CommonUtil.getImageUrl(uid, "middle"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Links the ZhugeSDK analytics profile to this uid, with name, mobile and
					// avatar URL as properties.
					ZhugeSDK.getInstance().identify(getApplicationContext(), uid, eventObject);
					
					Toast.makeText(NewLogin.this, "登录成功！", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(NewLogin.this, IndexTab.class));
					finish();
					overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
				}else{
					Toast.makeText(NewLogin.this, "用户名或密码错误！", Toast.LENGTH_SHORT).show();
				}
				
			}else{
				commonUtil.setNetworkMethod();
			}
		}
	}
	
	/**
	 * Only fills the hidden fields. There is no onPostExecute, so nothing on screen changes and a
	 * failed fetch (Net false) is not reported.
	 */
	class GetHidden extends AsyncTask<String, String, String>{
		boolean Net = true;
		protected String doInBackground(String... args) {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			String url = CommonUtil.SERVER_IP+"member.php?mod=logging&action=login&androidflag=1";
			
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			
			if(json == null){
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					referer = data.getString("referer");
					loginhash = data.getString("loginhash");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
	}
}
