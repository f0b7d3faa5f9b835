/*
 * Login screen that signs the user in against the server and saves who they are. On creation it
 * fetches form tokens with a GET, but only if the network is up. A timer thread checks the two
 * input fields and sends the result to a main-thread Handler, which toggles the submit button.
 * Submitting posts the credentials with those tokens. On success it stores uid, username and phone
 * in the "userinfo" preferences and closes. The token fields are written by GetLoginFormHash and
 * read by doLogin. If the first request has not finished or failed to parse, the login is sent
 * with empty tokens.
 */
package com.mp.ju.four;

import android.app.Activity;
import android.app.ProgressDialog;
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
import com.mp.ju.they.LossPass;
import com.mp.ju.they.RegisterPhone;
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

public class LoginActivity extends Activity{


private Button submit;
private Button login_back;
private EditText uname;
private EditText upass;
private TextView LoginUid;
private TextView login_register;
private TextView login_losspass;
private ProgressDialog pDialog;
private String USERNAME="";
private String USERPASS="";
private String SUCCESS="success";
private String UID="";
private String url="";
private String loginformhash="";
private String loginreferer="";
private String loginhash="";
private String username="";
private String phone="";
JSONParser jsonParser = new JSONParser(this);
JSONParser jParser_gethash = new JSONParser(this);
/**
 * Success flag from the last login response. It starts at 0 and is only updated when the response
 * parses, so a parse failure keeps the previous value.
 */
private int suc=0;
private CommonUtil commonUtil=new CommonUtil(this);
private Timer timer;

private final static int EMPTY=1;
private final static int NOT_EMPTY=2;
/**
 * Created during construction on the main thread, so handleMessage runs there. That is why
 * InputTask, which runs on the Timer's own thread, sends messages instead of touching the button
 * itself.
 */
private Handler handler = new Handler() {
public void handleMessage(android.os.Message msg) {
		switch (msg.what) {
		case EMPTY:
		    	submit.setEnabled(false);
		    	submit.setTextColor(getResources().getColor( R.color.bt_login2));
		    
			break;
		case NOT_EMPTY:
			 	
				submit.setEnabled(true);
				submit.setTextColor(getResources().getColor( R.color.bt_login));
				
			   
			
			break;
		}
		super.handleMessage(msg);
	}
};
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_activity);
    overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
    initAttr();
    if (commonUtil.isNetworkAvailable()) {
        new GetLoginFormHash().execute();
            	}
    
}
/**
 * Runs on the Timer thread once per second and turns the field check into an EMPTY or NOT_EMPTY
 * message.
 */
class InputTask extends TimerTask {
	public void run() {
		Message message = Message.obtain();
		if (doLoginVoid())
			message.what = NOT_EMPTY;
		else
			message.what = EMPTY;
		handler.sendMessage(message);
	}
}
/**
 * Returns true only when both fields contain something other than whitespace. For example, a
 * username of "  " gives false. Each call also overwrites USERNAME and USERPASS.
 */
private boolean doLoginVoid(){
	USERNAME=uname.getText().toString();
    USERPASS=upass.getText().toString();
	if(USERNAME.trim().equals("") || USERPASS.trim().equals("")){
		return false;
	}
	return true;
}
private void initAttr(){
	submit =(Button) findViewById(R.id.dologin2);
	// Starts disabled, so the button stays off until the first poll, one second in, finds both
	// fields filled.
	submit.setEnabled(false);
	login_back =(Button) findViewById(R.id.login_back2);
	uname=(EditText) findViewById(R.id.uname2);
	upass=(EditText) findViewById(R.id.upass2);
	LoginUid=(TextView) findViewById(R.id.LoginUid2);
	login_register = (TextView)findViewById(R.id.login_register);
	login_losspass = (TextView)findViewById(R.id.login_losspass);

    //注册
    login_register.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent mintent = new Intent(LoginActivity.this,RegisterPhone.class);
			startActivity(mintent);
			// Finishing here means going back from registration skips this screen. The
			// forgot-password link below does not finish, so back returns here.
			finish();
			overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
		}
	});
    
    //忘记密码
    login_losspass.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent mintent = new Intent(LoginActivity.this,LossPass.class);
			startActivity(mintent);
		}
	});

    // poll the input fields every second to enable or disable the login button
    timer = new Timer();
	timer.schedule(new TimerTask() {
		public void run() {
		}
	}, 500);
	// Checks the fields every 1000 ms, starting 1 s after creation, so the button state can lag
	// typing by up to a second. The timer is cancelled when the activity is destroyed.
	timer.scheduleAtFixedRate(new InputTask(), 1000, 1000);
	
	
submit.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View arg0) {

		// Without a network the click is silently ignored.
		if (commonUtil.isNetworkAvailable()) {
		new doLogin().execute();
		}
		}
						});
	 
login_back.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View arg0) {
    	finish();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
    }
});
}


/**
 * Reads data.formhash, data.referer and data.loginhash into the shared fields. On a JSONException
 * those fields keep their earlier values, empty strings at first. onPostExecute does nothing, so
 * the button state does not depend on this task finishing.
 */
class GetLoginFormHash extends AsyncTask<String, String, String>{

    @Override
    protected void onPreExecute() {
     
        super.onPreExecute();
     
    }
    
    @Override
    protected String doInBackground(String... params) {

      try {
        List<NameValuePair> namevalue = new ArrayList<NameValuePair>();
        // The GET carries no parameters; everything is in the query string.
        JSONObject json = jParser_gethash.makeHttpRequest(CommonUtil.SERVER_IP+"member.php?mod=logging&action=login&androidflag=1" +
                "&mobile=0", "GET", namevalue);
        Log.d("获得json字符串",json.toString());
        JSONObject jdata = json.getJSONObject("data");
    	loginformhash=jdata.getString("formhash");
    	loginreferer=jdata.getString("referer");
    	loginhash=jdata.getString("loginhash");
      } catch (JSONException e) {
        e.printStackTrace();
      }

      return null;
    }

    protected void onPostExecute(String file_url) {
    }

  }
  	
class doLogin extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is cancelable, but nothing listens for cancel, so dismissing it leaves
            // the request running.
            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage("数据处理中...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
            // onPreExecute runs on the main thread, so this pause holds the UI for 500 ms after
            // the dialog appears.
            try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }

        @Override
        protected String doInBackground(String... args) {
        	// loginhash goes in the query string, while formhash and referer are sent in the POST
        	// body below.
        	url=CommonUtil.SERVER_IP+"member.php?mod=logging&androidflagtest=1&androidflag=1&action=login&mobile=0&loginsubmit=yes&loginhash="+loginhash;
            List<NameValuePair> params = new ArrayList<NameValuePair>();
	        // Reads the EditTexts directly rather than the USERNAME and USERPASS fields cached by
	        // the poll.
	        String name = uname.getText().toString();
	        String pass = upass.getText().toString();
	        params.add(new BasicNameValuePair("username", name));
	        params.add(new BasicNameValuePair("password", pass));
	        params.add(new BasicNameValuePair("formhash", loginformhash));
	        params.add(new BasicNameValuePair("referer",loginreferer));
            JSONObject json = jsonParser.makeHttpRequest(url, "POST", params);
            try {
				JSONObject jdata = json.getJSONObject("data");
				// uid, username and phone are read only when success is 1. onPostExecute branches
				// only on whether suc is 0.
				int success = jdata.getInt(SUCCESS);
				suc=success;
				if (success==1) { 
					UID=jdata.getString("uid");
					username=jdata.getString("username");
					phone=jdata.getString("phone");
		        }
				} catch (JSONException e) {
				e.printStackTrace();
				}
            return null;
        }
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
            // A server rejection lands here. So does a first attempt whose response failed to
            // parse, because suc is still 0.
            if(suc==0){
            	Toast.makeText(LoginActivity.this, "用户名或密码错误！", Toast.LENGTH_LONG).show();
            }else{
            //登录信息保存
            LoginUid.setText(UID);
            String userid = LoginUid.getText().toString();
            SharedPreferences sp = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("username", username);
            editor.putString("uid",userid);
            editor.putString("phone",phone);
            // commit writes synchronously, so the preferences are saved before the activity
            // finishes.
            editor.commit();
            Toast.makeText(LoginActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
            finish();
            overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
            }
            }
   }

/**
 * Finishes with the same exit animation as the back button, and does not call super.
 */
@Override
public void onBackPressed() {
     finish();
     overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
 }  

@Override  
public void onResume() {  
     super.onResume();  
     // Umeng session tracking needs onResume and onPause to be called in pairs.
     MobclickAgent.onResume(this);  
}
@Override 
public void onPause() {  
     super.onPause();  
     MobclickAgent.onPause(this); 
}
@Override
protected void onDestroy() {
     // Stops further InputTask runs. A message already sent to the handler can still be delivered.
     timer.cancel();
     super.onDestroy();
}
}
