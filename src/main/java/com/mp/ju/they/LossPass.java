/*
 * Runs a phone-based password reset. On open it fetches a formhash token, a button asks the server
 * to text a code to the entered number, and submit posts the number, the code and the new password
 * twice. Both later requests send whatever formhash GetHidden has stored by the time they run.
 * Input is checked locally first (phone pattern, password length and match, a four-character
 * code), and each server result code becomes a toast, with success closing the screen.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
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

public class LossPass extends Activity {
	private ImageView losspass_back;
	private EditText losspass_phone,losspass_code,losspass_newpass,losspass_newpass2;
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	private TextView losspass_getcode,losspass_submit;
	/**
	 * Written by GetHidden and read by GetCode and DoSubmit, which start only from button taps.
	 */
	private String formhash = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.losspass);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		// The token is requested only here, so it is fetched once per screen; offline at creation,
		// it stays unfetched.
		if (commonUtil.isNetworkAvailable()) {
			new GetHidden().execute();
		}
	}
	private void initAttr() {
		losspass_back = (ImageView)findViewById(R.id.losspass_back);
		losspass_getcode = (TextView)findViewById(R.id.losspass_getcode);
		losspass_submit = (TextView)findViewById(R.id.losspass_submit);
		losspass_phone = (EditText)findViewById(R.id.losspass_phone);
		losspass_code = (EditText)findViewById(R.id.losspass_code);
		losspass_newpass = (EditText)findViewById(R.id.losspass_newpass);
		losspass_newpass2 = (EditText)findViewById(R.id.losspass_newpass2);
		
		losspass_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		losspass_getcode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (commonUtil.isNetworkAvailable()) {
					// isMobileNO shows its own toast for a bad number, so a failed check needs
					// nothing more here.
					if (isMobileNO()) {
						new GetCode().execute();
					}
				}
			}
		});
		
		losspass_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (commonUtil.isNetworkAvailable()) {
					// Volidate stops at the first failing check and shows that check's toast.
					if (Volidate()) {
						new DoSubmit().execute();
					}
				}
			}
		});
		
		// Left gravity while the field is empty, centred once anything is typed; the three
		// watchers below do the same for their own fields.
		losspass_phone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (losspass_phone.getText().toString().equals("")) {
					losspass_phone.setGravity(Gravity.LEFT);
				}else {
					losspass_phone.setGravity(Gravity.CENTER);
				}

			}
		});
		losspass_code.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (losspass_code.getText().toString().equals("")) {
					losspass_code.setGravity(Gravity.LEFT);
				}else {
					losspass_code.setGravity(Gravity.CENTER);
				}

			}
		});
		losspass_newpass.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (losspass_newpass.getText().toString().equals("")) {
					losspass_newpass.setGravity(Gravity.LEFT);
				}else {
					losspass_newpass.setGravity(Gravity.CENTER);
				}

			}
		});
		losspass_newpass2.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (losspass_newpass2.getText().toString().equals("")) {
					losspass_newpass2.setGravity(Gravity.LEFT);
				}else {
					losspass_newpass2.setGravity(Gravity.CENTER);
				}

			}
		});
		
	}
	/**
	 * Checks run in order: new password of at least 6 characters, both entries equal, code of
	 * exactly 4 characters, then the phone. For example, a 5-character password fails the first
	 * test and the phone is never looked at, so only one toast appears; true is returned only when
	 * all four pass.
	 */
	private boolean Volidate() {
		boolean flag = false;
		String newpass = losspass_newpass.getText().toString();
		String newpass2 = losspass_newpass2.getText().toString();
		if (newpass.length()<6) 
			Toast.makeText(LossPass.this, "密码不得小于6位", Toast.LENGTH_SHORT).show();
		else if(!newpass.equals(newpass2))
			Toast.makeText(LossPass.this, "两次密码不相同", Toast.LENGTH_SHORT).show();
		else if (losspass_code.length()!=4) 
			Toast.makeText(LossPass.this, "请输入4位验证码", Toast.LENGTH_SHORT).show();
		else if (isMobileNO()) {
			flag = true;
		}
		return flag;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	/**
	 * 验证手机格式
	 */
	private boolean isMobileNO() {
		boolean flag = false;
		String mobiles = losspass_phone.getText().toString();
		/*
		 * 第一位必定为1，第二位必定为3、5、7或8，其他位置的可以为0-9
		 */
		String telRegex = "[1][3578]\\d{9}";
		// The regex must match the whole untrimmed text: 11 digits, the first 1 and the second one
		// of 3, 5, 7 or 8. So 13812345678 passes, while 12812345678, a 10-digit number or one with
		// a trailing space fails. Blank input and a mismatch show the same toast.
		if (mobiles.trim().equals("")) 
			Toast.makeText(LossPass.this, "手机号码不正确", Toast.LENGTH_SHORT).show();
		else if (mobiles.matches(telRegex)) 
			flag = true;
		else 
			Toast.makeText(LossPass.this, "手机号码不正确", Toast.LENGTH_SHORT).show();
		return flag;
	}
	/**
	 * Requests the reset endpoint by GET and keeps only data.formhash in the activity field.
	 */
	private class GetHidden extends AsyncTask<String, String, String>{
		boolean Net = true;

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"member.php?mod=getpasswdapp&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
	private class GetCode extends AsyncTask<String, String, String>{
		boolean Net = true;
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The POST carries the token and the entered number; the query string marks it as a
			// get-password mobile submission from the app.
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("mobilenumber", losspass_phone.getText().toString()));
			String url = CommonUtil.SERVER_IP+"misc.php?mod=mobileverify&op=getpassword&getmobilesubmit=1&submitgetmobile=1&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			// result starts empty, so a JSON error after a successful request matches none of the
			// codes below and no toast is shown.
			String result = "";
			if (json == null) {
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					result = data.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// Known codes: 1 means the text was sent, -1 the number is not registered, 0
				// sending failed; any other code shows nothing.
				if (result.equals("1")) 
					Toast.makeText(LossPass.this, "短信发送成功", Toast.LENGTH_SHORT).show();
				else if (result.equals("-1")) 
					Toast.makeText(LossPass.this, "该手机号码尚未注册过", Toast.LENGTH_SHORT).show();
			else if (result.equals("0")) 
				Toast.makeText(LossPass.this, "短信发送失败", Toast.LENGTH_SHORT).show();
			}else
				Toast.makeText(LossPass.this, "网络连接失败", Toast.LENGTH_SHORT).show();

		}
	}
	/**
	 * Posts the reset form to the same endpoint GetHidden read, adding getpwsubmit=1 and both
	 * password entries so the server can compare them too.
	 */
	private class DoSubmit extends AsyncTask<String, String, String>{
		boolean Net = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The button is disabled while the request runs so repeated taps cannot start a second
			// submit; onPostExecute restores its label and enables it in every outcome.
			losspass_submit.setText("提交中...");
			losspass_submit.setEnabled(false);
		}
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("phone", losspass_phone.getText().toString()));
			params.add(new BasicNameValuePair("gpwdcode", losspass_code.getText().toString()));
			params.add(new BasicNameValuePair("newpasswd1", losspass_newpass.getText().toString()));
			params.add(new BasicNameValuePair("newpasswd2", losspass_newpass2.getText().toString()));
			params.add(new BasicNameValuePair("getpwsubmit", "1"));
			String url = CommonUtil.SERVER_IP+"member.php?mod=getpasswdapp&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			// As in GetCode, a parse error leaves result empty, so the result matches no case
			// below.
			String result = "";
			if (json == null) {
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					result = data.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			losspass_submit.setText("提交");
			losspass_submit.setEnabled(true);
			if (Net) {
				// Only code 1 closes the screen. The listed negative codes each map to their own
				// toast (for example -7 for an expired code, -8 for a wrong one), and unlisted
				// codes show nothing.
				if (result.equals("1")) {
					Toast.makeText(LossPass.this, "密码修改成功！", Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				}else if(result.equals("-2")) 
					Toast.makeText(LossPass.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
				else if(result.equals("-4"))
					Toast.makeText(LossPass.this, "短信验证码不能为空", Toast.LENGTH_SHORT).show();
				else if(result.equals("-5"))
					Toast.makeText(LossPass.this, "两次密码不一致", Toast.LENGTH_SHORT).show();
				else if(result.equals("-6"))
					Toast.makeText(LossPass.this, "该手机号码尚未注册", Toast.LENGTH_SHORT).show();
				else if(result.equals("-7"))
					Toast.makeText(LossPass.this, "验证码已过期", Toast.LENGTH_SHORT).show();
				else if(result.equals("-8"))
					Toast.makeText(LossPass.this, "验证码错误", Toast.LENGTH_SHORT).show();
				else if(result.equals("-9"))
					Toast.makeText(LossPass.this, "密码中含有不合法字符", Toast.LENGTH_SHORT).show();
				else if(result.equals("-10"))
					Toast.makeText(LossPass.this, "密码不得少于6位数字", Toast.LENGTH_SHORT).show();
			}else 
				Toast.makeText(LossPass.this, "网络连接失败", Toast.LENGTH_SHORT).show();
		}
	}
}
