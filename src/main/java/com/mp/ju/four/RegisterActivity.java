/*
 * Runs the registration screen. On creation it asks the server for the register form's hidden
 * values and field names, which are stored in shared fields. A one-second timer checks whether the
 * name and password fields are filled and, through a Handler, enables the register button on the
 * UI thread. A click validates locally, then posts the form using the server-supplied field names.
 * On success it stores the user in the "userinfo" preferences and closes. doRegister needs
 * GetRegFormHash to finish first, and a non-null inputemail is the sign that it has.
 */
package com.mp.ju.four;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity{
	private Button reg_back;
	private Button do_register;
	private EditText rname;
	private EditText rpass;
	private EditText rpass2;
	private EditText remail;
	private TextView register_login;
	private String username;
	private String userpass;
	private String userpass2;
	/**
	 * On a rejected registration this holds the server's negative code, which picks the toast; a
	 * successful one sets it to -7, which matches no case.
	 */
	private int userId;
	private String uName;
	private String uId;
	private String email;
	String se;
	/**
	 * Server result flag: 0 means rejected with a code in userId, any other value means
	 * registered; it starts at 0.
	 */
	private int success;
 	private ProgressDialog pDialog;
	JSONParser jsonParser = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * Filled by GetRegFormHash; inputname through inputemail are the request parameter names the
	 * server expects, not what the user typed.
	 */
	private String  formhash;
	private String  referer;
	private String  regsubmit;
	private String  inputname;
	private String  inputpass1;
	private String  inputpass2;
	private String  inputemail;
	private Timer timer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		
		initAttr();
		
		if(commonUtil.isNetworkAvailable())
		{
			new GetRegFormHash().execute();
		}
		
	}
	private void initAttr() {
		reg_back = (Button)findViewById(R.id.reg_back_activity);
		do_register = (Button)findViewById(R.id.do_register_activity);
		
		// Disabled until the first InputTask tick, about a second after start, finds the required
		// fields filled.
		do_register.setEnabled(false);
		
		rname = (EditText)findViewById(R.id.rname_activity);
		rpass = (EditText)findViewById(R.id.rpass_activity);
		rpass2 = (EditText)findViewById(R.id.rpass2_activity);
		remail = (EditText)findViewById(R.id.remail_activity);
		
		register_login =(TextView)findViewById(R.id.register_login);
		register_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
				RegisterActivity.this.finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		
		timer = new Timer();
		timer.schedule(new TimerTask(){
			public void run(){}
		}, 500);
		
		// InputTask runs on the Timer's own thread every 1000 ms after a 1000 ms delay, so it only
		// posts a message and never touches the button itself.
		timer.scheduleAtFixedRate(new InputTask(), 1000, 1000);
		
		reg_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RegisterActivity.this.finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		
		do_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Registration is sent only when validation passes, a network is available and the
				// form fields have been received; if they have not, they are requested again.
				// Otherwise nothing is sent, and no message is shown when the network is down.
				if(doVolidate() && commonUtil.isNetworkAvailable())
				{
					if(inputemail != null)
					{
						new doRegister().execute();
					}
					else
					{
						new GetRegFormHash().execute();
					}
				}
			}
		});
	}
	
	private boolean doVolidate() {
		boolean result = false;
		String rn = rname.getText().toString();
		String rp = rpass.getText().toString();
		String rp2 = rpass2.getText().toString();
		String regex = "[0-9]+" ;
		// matches() must cover the whole string, so "12345" is rejected while "a123" passes.
		boolean flag = rn.matches(regex) ;
		if(flag)
		{
			Toast.makeText(getApplicationContext(), "用户名不能为纯数字组合！", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Length is weighted by String_length, so "张三" counts 4 and passes, while "ab" counts
			// 2 and fails.
			int name_length = String_length(rn);
			if(name_length < 3 || name_length > 16)
			{
				Toast.makeText(getApplicationContext(), "用户名只能在3-16个字符之间！", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The email is not checked here; bad or taken addresses come back from the server
				// as codes -4 to -6.
				if(!rp.equals(rp2))
				{
					Toast.makeText(getApplicationContext(), "密码与确认密码不相同！", Toast.LENGTH_SHORT).show();
				}
				else
				{
					result = true;
				}
			}
		}
		
		return result;
	}
	
	// Chinese characters count as two, everything else as one
	public static int String_length(String value) {
        int valueLength = 0;
        // Only the basic CJK ideograph range counts double; a character outside it, or each half
        // of a surrogate pair, counts one. Example: "ab中" gives 1+1+2 = 4.
        String chinese = "[\u4e00-\u9fa5]";
        
        for (int i = 0; i < value.length(); i++) {
            String temp = value.substring(i, i + 1);
            if (temp.matches(chinese)) {
                valueLength += 2;
            } else {
                valueLength += 1;
            }
        }
        
        
        return valueLength;
   }
	
	private boolean doVolidate1() {
		boolean result = false;
		String rn = rname.getText().toString();
		String rp = rpass.getText().toString();
		String rp2 = rpass2.getText().toString();
		// Trimming makes a whitespace-only field count as empty; the email field is not required
		// for the button to enable.
		if (!("".equals(rn.trim()) || "".equals(rp.trim()) || "".equals(rp2.trim())))
			result = true;
		return result;
	}
	
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
	}
	
	// Periodically enables the register button only while all required fields are filled
	class InputTask extends TimerTask {
		
		public void run() {
			Message msg = Message.obtain();
			if (doVolidate1()){
				msg.what = NOT_EMPTY;
			}else{
				msg.what = EMPTY;
			}
			// The handler is created with the activity on the main thread, so handleMessage runs
			// there, where the button may be changed.
			handler.sendMessage(msg);
		}
		
	}
	private static final int EMPTY = 1;
	private static final int NOT_EMPTY = 2;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EMPTY:
				do_register.setEnabled(false);
				do_register.setTextColor(getResources().getColor(R.color.bt_login2));
				break;
			case NOT_EMPTY:
				do_register.setEnabled(true);
				do_register.setTextColor(getResources().getColor(R.color.bt_login));
			}
			super.handleMessage(msg);
		}
	};
	
	class GetRegFormHash extends AsyncTask<String ,String ,String>
	{
		@Override
		protected String doInBackground(String... params) {
			JSONObject json = null;
			// This is the same URL doRegister posts to; a GET returns the form's metadata under
			// "data".
			String url = CommonUtil.SERVER_IP + "member.php?mod=register&androidflag=1&mobile=0";
			try {
				List<NameValuePair> namevalue = new ArrayList<NameValuePair>();
				json = jsonParser.makeHttpRequest(url, "GET", namevalue);
				Log.d("获得json字符串",json.toString());
				JSONObject result = json.getJSONObject("data");
				formhash = result.getString("formhash");
				referer = result.getString("referer");
				regsubmit = result.getString("regsubmit");
				inputname = result.getString("username");
				inputpass1 = result.getString("password");
				inputpass2 = result.getString("password2");
				// The fields are set in order, so a JSONException on any earlier key leaves
				// inputemail null, and the click handler then fetches the form again instead of
				// registering.
				inputemail = result.getString("email");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Nothing is returned; results reach doRegister only through the activity fields.
			return null;
		}
		
	}
	
	class doRegister extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(RegisterActivity.this);
			pDialog.setMessage("数据处理中...");
			pDialog.setIndeterminate(false);
			// Cancelling the dialog only hides it; the request still runs and onPostExecute still
			// acts on the result.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(String... args) {
			// The inputs are read when the request is sent, after doVolidate has passed on the
			// click.
			username = rname.getText().toString();
			userpass = rpass.getText().toString();
			userpass2 = rpass2.getText().toString();
			email = remail.getText().toString();

			String url = CommonUtil.SERVER_IP
					+ "member.php?mod=register&androidflag=1&mobile=0";
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The names come from the fetched form, so the post matches whatever field names the
			// server issued; the hidden values follow under fixed keys.
			params.add(new BasicNameValuePair(inputname, username));
			params.add(new BasicNameValuePair(inputpass1, userpass));
			params.add(new BasicNameValuePair(inputpass2, userpass2));
			params.add(new BasicNameValuePair(inputemail, email));
			params.add(new BasicNameValuePair("field1", se));
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("referer", referer));
			params.add(new BasicNameValuePair("regsubmit", regsubmit));
			
			JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
			JSONObject result;
			try {
				result = json.getJSONObject("data");
				// When success is 0, uid is expected to be an error code from -1 to -6; any other
				// code ends with no message.
				success = result.getInt("success");
				if (success == 0) {
					userId = result.getInt("uid");
				} else {
					// On success the real uid is taken as a string from "userinfo", and userId
					// gets -7, which no case handles.
					userId = -7;
					JSONObject msg = result.getJSONObject("userinfo");
					uName = msg.getString("username");
					uId = msg.getString("uid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			if (success == 0) {
				switch (userId) {
				case -6:
					Toast.makeText(getApplicationContext(), "该 Email 地址已被注册", Toast.LENGTH_SHORT).show();
					break;
				case -5:
					Toast.makeText(getApplicationContext(), "抱歉，Email 包含不可使用的邮箱域名", Toast.LENGTH_SHORT).show();
					break;
				case -4:
					Toast.makeText(getApplicationContext(), "Email 地址无效", Toast.LENGTH_SHORT).show();
					break;
				case -3:
					Toast.makeText(getApplicationContext(), "该用户名已被注册", Toast.LENGTH_SHORT).show();
					break;
				case -2:
					Toast.makeText(getApplicationContext(), "用户名包含被系统屏蔽的字符", Toast.LENGTH_SHORT).show();
					break;
				case -1:
					Toast.makeText(getApplicationContext(), "用户名包含敏感字符", Toast.LENGTH_SHORT).show();
					break;
				}
			} else {
				// Stores the username, uid and tabCur "2" in the private "userinfo" preferences;
				// commit() writes them before the screen closes.
				SharedPreferences sp = RegisterActivity.this
						.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("username", uName);
				editor.putString("tabCur", "2");
				editor.putString("uid", uId);
				editor.commit();
				Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
				RegisterActivity.this.finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		}
	}
	
	public void onResume() {
		super.onResume();
		// Starts the Umeng analytics page session, which onPause ends.
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the timer stops InputTask from posting to the handler after the activity is
		// destroyed.
		timer.cancel();
		super.onDestroy();
	}
}
