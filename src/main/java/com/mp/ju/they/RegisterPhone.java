/*
 * Phone sign-up screen. On creation it fetches a form hash and the server's form field names. It
 * then requests an SMS code, which returns the expected code that is stored and later compared
 * locally with what the user types. Validation checks phone, code, username and password in that
 * order. It then posts the registration with the fetched names as keys. On success the new uid,
 * username and phone go into the "userinfo" preferences and the screen closes. All network work
 * runs in AsyncTasks that share the activity's string fields.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.four.LoginActivity;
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

public class RegisterPhone extends Activity{
	private ImageView register_phone_back;
	private EditText register_phone_phone;
	private EditText register_phone_code;
	private EditText register_phone_pass;
	private EditText register_phone_name;
	private TextView register_phone_getcode;
	private TextView register_login;
	private Button register_phone_submit;
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * These stay empty unless GetRegFormHash succeeds, which runs only once in onCreate and only
	 * when the network is available.
	 */
	private String formhash = "";
	private String referer = "";
	private String regsubmit = "";
	/**
	 * The input* fields hold server-given field names, not user values; DoSubmit uses them as POST
	 * keys.
	 */
	private String inputname = "";
	private String inputpass1 = "";
	private String inputpass2 = "";
	private String inputemail = "";
	private String inputphone = "";
	/**
	 * Set by GetCode only when the server result is "1"; doVolidate compares the typed code
	 * against it.
	 */
	private String smscode = "";
	/**
	 * Holds the new uid after success, or the server's error code after a failed registration.
	 */
	private String uid = "";
	private MyCount mc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_phone);
		initAttr();
		if (commonUtil.isNetworkAvailable()) {
			new GetRegFormHash().execute();
		}
	}
	
	private void initAttr(){
		register_phone_back = (ImageView) findViewById(R.id.register_phone_back);
		register_phone_phone = (EditText) findViewById(R.id.register_phone_phone);
		register_phone_code = (EditText) findViewById(R.id.register_phone_code);
		register_phone_pass = (EditText) findViewById(R.id.register_phone_pass);
		register_phone_name = (EditText) findViewById(R.id.register_phone_name);
		register_phone_getcode = (TextView) findViewById(R.id.register_phone_getcode);
		register_login = (TextView) findViewById(R.id.register_login);
		register_phone_submit = (Button) findViewById(R.id.register_phone_submit);
		
		register_phone_back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		register_phone_getcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()) {
					if(isMobileNO()){
						// The button is disabled before the request starts and is enabled again
						// only by MyCount.onFinish after 60 seconds, whatever the SMS result.
						register_phone_getcode.setEnabled(false); //按钮不能点击
						mc = new MyCount(1000*60, 1000); //倒计时 1分钟  1 秒 走一步
						mc.start(); //开始计时
						new GetCode().execute();
					}
				}
			}
		});
		
		register_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RegisterPhone.this, LoginActivity.class));
				finish();
			}
		});
		
		register_phone_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The && short-circuits, so no validation toasts appear while offline.
				if (commonUtil.isNetworkAvailable() && doVolidate()) {
					new DoSubmit().execute();
				}
			}
		});
	}
	
	/**
	 * The checks run in a fixed order and stop at the first failure, each showing one toast
	 * (isMobileNO shows its own). Only when all pass does this return true.
	 */
	private boolean doVolidate(){
		boolean isani = false;
		String rn = register_phone_name.getText().toString();
		String rp = register_phone_pass.getText().toString();
		if(isMobileNO()){
			if(smscode.equals(register_phone_code.getText().toString().trim())){
				// A name made only of digits, such as "12345", is rejected before its length is
				// checked.
				boolean isnumber=rn.matches("[0-9]+"); 
				if(!isnumber){
					int vl = String_length(rn);
					if(vl >= 3 && vl <= 16){
						if(rp.length()>=6){
							isani = true;
						}else{
							Toast.makeText(getApplicationContext(), "密码不能小于6位", Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getApplicationContext(), "用户名只能在3-16个字符之间！", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getApplicationContext(), "用户名不能为纯数字组合！", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getApplicationContext(), "验证码不正确！", Toast.LENGTH_SHORT).show();
			}
		}
		return isani;
	}
	
	/**
	 * Weighted length, e.g. "ab" plus two CJK characters gives 1+1+2+2 = 6, so a name of two such
	 * characters scores 4 and passes the 3-16 limit.
	 */
	public static int String_length(String value) {    
		int valueLength = 0;    
		String chinese = "[\u4e00-\u9fa5]";    
		//获取字段值的长度，如果含中文字符，则每个中文字符长度为2，否则为1    
		for (int i = 0; i < value.length(); i++) {       
			//获取一个字符         
			String temp = value.substring(i, i + 1);      
			//判断是否为中文字符         
			if (temp.matches(chinese)) {            
				//中文字符长度为2           
				valueLength += 2;     
			} else {            
				//其他字符长度为1           
				valueLength += 1;    
			}    
		}    
		return valueLength;
	} 
	
	private boolean isMobileNO() {
		boolean isOk = false;
		String mobiles = register_phone_phone.getText().toString();
		String telRegex = "[1][3578]\\d{9}";// "[1]"代表第1位为数字1，"[3578]"代表第二位可以为3、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
		// Blank input is checked on the trimmed text, but the regex checks the untrimmed text, so
		// leading or trailing spaces also fail. "13812345678" passes.
		if (mobiles.trim().equals("")) {    
			Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
		} else if (mobiles.matches(telRegex)) {    
			isOk = true;
		} else {
			Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
		}
		return isOk;
	}
	
	// 防止按钮连点
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division floors, so the first tick near 59999 ms shows 59.
			register_phone_getcode.setText(millisUntilFinished / 1000 + "秒后可重发");
		}

		@Override
		public void onFinish() {
			register_phone_getcode.setEnabled(true);
			register_phone_getcode.setText("获取验证码");
		}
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
	
	/**
	 * Fills the form hash and field names from the "data" object. A null response or JSON error
	 * leaves them as they were, with no message shown.
	 */
	class GetRegFormHash extends AsyncTask<String, String, String> {
		boolean Net = true;
		@Override
		protected String doInBackground(String... params) {
			try {
				List<NameValuePair> namevalue = new ArrayList<NameValuePair>();
				String url = CommonUtil.SERVER_IP
						+ "member.php?mod=register&androidflag=1";
				JSONObject json = jp.makeHttpRequest(url, "GET", namevalue);
				if (null == json) {
					Net = false;
				} else {
					JSONObject o = json.getJSONObject("data");
					formhash = o.getString("formhash");
					referer = o.getString("referer");
					regsubmit = o.getString("regsubmit");
					inputname = o.getString("username");
					inputpass1 = o.getString("password");
					inputpass2 = o.getString("password2");
					inputemail = o.getString("email");
					inputphone = o.getString("phone");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Posts the form hash and phone number. It returns the server's "result" string, or "" on a
	 * JSON error, which onPostExecute shows as a send failure.
	 */
	class GetCode extends AsyncTask<String, String, String> {
		boolean Net = true;
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				List<NameValuePair> namevalue = new ArrayList<NameValuePair>();
				namevalue.add(new BasicNameValuePair("formhash", formhash));
				namevalue.add(new BasicNameValuePair("mobilenumber", register_phone_phone.getText().toString()));
				String url = CommonUtil.SERVER_IP
						+ "misc.php?mod=mobileverify&op=v2&getmobilesubmit=1&submitgetmobile=1&androidflag=1";
				JSONObject json = jp.makeHttpRequest(url, "POST", namevalue);
				if (null == json) {
					Net = false;
				} else {
					JSONObject o = json.getJSONObject("data");
					result = o.getString("result");
					// Only a "1" result stores smscode, so a failed send keeps any earlier code.
					if(o.getString("result").equals("1")){
						smscode = o.getString("smscode");
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				if(result.equals("1")){
					Toast.makeText(RegisterPhone.this, "短信发送成功", Toast.LENGTH_SHORT).show();
				}else if(result.equals("0")){
					Toast.makeText(RegisterPhone.this, "短信发送失败", Toast.LENGTH_SHORT).show();
				}else if(result.equals("-1")){
					Toast.makeText(RegisterPhone.this, "该手机号码已经注册过", Toast.LENGTH_SHORT).show();
				}else if(result.equals("-2")){
					Toast.makeText(RegisterPhone.this, "手机号码不合法", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(RegisterPhone.this, "短信发送失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(RegisterPhone.this, "网络连接异常", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
	
	/**
	 * Disables the submit button for the request and enables it again only on failure, since
	 * success closes the screen.
	 */
	class DoSubmit extends AsyncTask<String, String, String> {  
		boolean Net = true;
		@Override  
		protected void onPreExecute(){
			super.onPreExecute();
			register_phone_submit.setText("注册中...");
			register_phone_submit.setEnabled(false);
		}
		@Override  
		protected String doInBackground(String... args){
			String result = "";
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();  
			pairs.add(new BasicNameValuePair("formhash", formhash));  
			pairs.add(new BasicNameValuePair("referer", referer));  
			pairs.add(new BasicNameValuePair("regsubmit", regsubmit));
			// If GetRegFormHash never succeeded, these keys are empty strings.
			pairs.add(new BasicNameValuePair(inputname, register_phone_name.getText().toString()));
			pairs.add(new BasicNameValuePair(inputpass1, register_phone_pass.getText().toString()));
			pairs.add(new BasicNameValuePair(inputpass2, register_phone_pass.getText().toString()));
			pairs.add(new BasicNameValuePair(inputphone, register_phone_phone.getText().toString()));
			String url = CommonUtil.SERVER_IP + "member.php?mod=register&androidflag=1&mobile=0";
			JSONObject json = jp.makeHttpRequest(url,"POST", pairs);
			if(null == json){
				Net = false;
			} else {
				JSONObject o = null;
				try {
					o = json.getJSONObject("data");
					result = o.getString("success");
					// On success the uid sits in "userinfo"; otherwise "uid" carries an error code
					// that onPostExecute parses.
					if(result.equals("1")){
						JSONObject user = o.getJSONObject("userinfo");
						uid = user.getString("uid");
					}else{
						uid = o.getString("uid");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}  
		
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if(Net){
				if(result.equals("1")){
					Toast.makeText(RegisterPhone.this, "注册成功", Toast.LENGTH_SHORT).show();
					// 同步本地账户信息
					SharedPreferences sp = getSharedPreferences("userinfo",
							Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					// Same preferences file and "uid" key that PrivateMessageDetailAdapter reads
					// to spot the user's own messages.
					edit.putString("uid", uid);
					edit.putString("username", register_phone_name.getText().toString());
					edit.putString("phone", register_phone_phone.getText().toString());
					edit.commit();
					// 同步本地账户信息完毕
					finish();
				}else{
					register_phone_submit.setText("注册");
					register_phone_submit.setEnabled(true);
					// A uid that does not parse leaves code at 0, which matches no case below, so
					// no toast is shown.
					int code = 0;
					try {
						code = Integer.parseInt(uid);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					// Only -3, -2 and -1 have messages; any other failure code just restores the
					// button.
					switch(code){
					case -3:
						Toast.makeText(getApplicationContext(), "该用户已注册", Toast.LENGTH_SHORT).show();
						break;
					case -2:
						Toast.makeText(getApplicationContext(), "用户名包含被系统屏蔽的字符", Toast.LENGTH_SHORT).show();
						break;
					case -1:
						Toast.makeText(getApplicationContext(), "用户名包含敏感字符", Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}else{
				Toast.makeText(RegisterPhone.this, "网络连接异常", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
