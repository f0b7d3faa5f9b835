/*
 * Splash screen that animates a logo, fetches the app's remote configuration and, after a
 * two-second delay, moves on to the next screen. GetHostAddr downloads the server base address and
 * the download and share settings on a background thread. On the main thread it then saves the
 * address in "hostaddr" preferences, wipes the saved login and cookie file if the address changed,
 * and copies all four values into CommonUtil's static fields for the rest of the app. Finally it
 * identifies the user to ZhugeSDK and starts Welcome when no uid is stored, or IndexTab otherwise.
 * Without a network or a usable response, the screen simply closes after two seconds.
 */
package com.mp.ju;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.mp.ju.they.IndexTab;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.FileControl;
import com.mp.ju.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private ImageView image;
	private Handler handler;
	private FileControl fileControl = new FileControl();
	private JSONParser jp = new JSONParser(MainActivity.this);
	private CommonUtil commonUtil = new CommonUtil(MainActivity.this);
	/**
	 * GetHostAddr.doInBackground fills these fields and its onPostExecute reads them; AsyncTask
	 * runs the two in that order.
	 */
	private String hostapp = "",hostappdownandroidversion = "",hostappdownandroid = "",hostappdownandroidshareicon = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		image = (ImageView) findViewById(R.id.image);
		// 加载动画
		Animation animation = AnimationUtils.loadAnimation(this,R.anim.anim_main_image);
		// 使用ImageView显示动画
		image.startAnimation(animation);
		
		//友盟更新
		MobclickAgent.updateOnlineConfig(this);
		MobclickAgent.setDebugMode(true);
		
		//隐藏状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//判断sdcard是否存在 创建文件
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			fileControl.createFolder();
		}
		
		if (commonUtil.isNetworkAvailable()) {
			 new GetHostAddr().execute();
		}else {
			// Offline, no configuration is loaded and no next screen is started; the splash just
			// finishes after 2000 ms.
			handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
					overridePendingTransition(R.anim.alpha_none_have,R.anim.alpha_have_have);
				}
			}, 2000);
		}
	}
	
	/**
	 * 设置cookie
	 * @param result
	 */
	private void setCookie(String result)   {
		// Overwrites cookie.txt in the app's private storage with the given text. Passing an empty
		// string leaves an empty file, erasing the stored cookie. Failures are only printed.
		try {
			FileOutputStream outStream = openFileOutput("cookie.txt",Context.MODE_PRIVATE);    
			outStream.write(result.getBytes());
			outStream.flush();
			outStream.close();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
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
	
	//获取配置信息
	class GetHostAddr extends AsyncTask<String, String, String> {
		/**
		 * Stays true only when a response arrived and all four keys were read. A null response or
		 * any missing key sets it to false.
		 */
		boolean Net = true;
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "http://appconfig.example/appconfig.php?appid=102";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			}else {
				try {
					JSONObject data = json.getJSONObject("data");
					// A trailing slash is added so callers can append paths directly, as
					// IndexActivity does with CommonUtil.SERVER_IP + "api/...".
					hostapp = data.getString("hostapp") + "/";
					hostappdownandroidversion = data.getString("hostappdownandroidversion");
					hostappdownandroid = data.getString("hostappdownandroid");
					hostappdownandroidshareicon = data.getString("hostappdownandroidshareicon");
				}catch (JSONException e) {
					e.printStackTrace();
					Net = false;
				}
			}
			// The results travel through the outer fields, not through this return value.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				SharedPreferences sp = getSharedPreferences("hostaddr", MODE_PRIVATE);		
				// A changed server address invalidates the stored session: the new address is
				// saved, and the userinfo preferences and the cookie are cleared. On first launch
				// the stored value is empty, which never equals hostapp because hostapp ends with
				// a slash, so this block always runs then.
				if (!sp.getString("server_ip", "").equals(hostapp)) {
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("server_ip", hostapp);
					edit.commit();
					
					SharedPreferences usersp = getSharedPreferences("userinfo", MODE_PRIVATE);
					//获取用户信息编辑器
					SharedPreferences.Editor useredit = usersp.edit();
					//清空
					useredit.clear();
					useredit.commit();
					
					setCookie("");
				}
				// These fields are set on every successful start, not only when the address
				// changed.
				CommonUtil.SERVER_IP = hostapp;
				CommonUtil.SERVER_VERSION = hostappdownandroidversion;
				CommonUtil.SERVER_APK = hostappdownandroid;
				CommonUtil.SHARE_IMAGE = hostappdownandroidshareicon;
				handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Preferences are read again inside the delayed task, after any clearing
						// above. A changed server therefore leaves an empty uid and routes the
						// user to Welcome.
						SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
						String uid = sp.getString("uid", "");
						String username = sp.getString("username", "");
						String phone = sp.getString("phone", "");
						JSONObject eventObject = new JSONObject();
						try {
							eventObject.put("用户名", username);
							eventObject.put("uid", uid);
							eventObject.put("手机号", phone);
							eventObject.put("头像", CommonUtil.getImageUrl(uid, "middle"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The user is identified even when uid is empty; in that case username and
						// phone read as empty strings too.
						ZhugeSDK.getInstance().identify(getApplicationContext(),uid,eventObject);
						if (getSharedPreferences("userinfo", MODE_PRIVATE).getString("uid", "").equals("")) {
							startActivity(new Intent(MainActivity.this,Welcome.class));
						}else {
							startActivity(new Intent(MainActivity.this,IndexTab.class));
						}
						finish();
						overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
					}
				}, 2000);
			}else {
				// A null response or missing key ends here: commonUtil.setNetworkMethod is called
				// and the splash closes after two seconds, with no next screen started.
				commonUtil.setNetworkMethod();
				handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
						overridePendingTransition(R.anim.alpha_none_have,R.anim.alpha_have_have);
					}
				}, 2000);
			}
		}
	}
}
