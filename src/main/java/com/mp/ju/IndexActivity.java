/*
 * Hosts the app's four-tab main screen, where each tab runs its own activity inside a TabHost, and
 * manages two badge images: xx_news for notices and version_news for an update. On creation it
 * reads the saved uid and starts getThreeNotice only when a user is logged in and the network is
 * up; that task's result then shows or hides xx_news on the main thread. Each tab change logs an
 * analytics event and hides the badge that belongs to the tab just opened. Pressing Back twice
 * within two seconds closes the activity.
 */
package com.mp.ju;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.four.FourActivity;
import com.mp.ju.one.OneMainActivity;
import com.mp.ju.three.ThreeActivity;
import com.mp.ju.two.TwoActivity;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends TabActivity{

	private TabHost tabHost;
	private ImageView xx_news,version_news;
	/**
	 * Time of the last Back press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast and never exits.
	 */
	private long m_exitTime = 0;
	private String uid = "";
	/**
	 * Both helpers hold this activity as their context. The background tasks below use them.
	 */
	private CommonUtil commonUtil = new CommonUtil(IndexActivity.this);
	private JSONParser jp = new JSONParser(IndexActivity.this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
		initAttr();
	}
	
	/**
	 * Builds one tab indicator from the index_tabwidget layout. It picks the icon by an exact
	 * match on the label text, so a label other than the four known ones keeps the layout's
	 * default image.
	 */
	private View createView(String str) {
		View view = View.inflate(this, R.layout.index_tabwidget, null);
		TextView tv_title = (TextView)view.findViewById(R.id.tv_title);
		tv_title.setText(str);
		
		ImageView tabstyle_iv = (ImageView)view.findViewById(R.id.tabstyle_iv);
		
		if (str.equals("首页")) {
			tabstyle_iv.setImageResource(R.drawable.index_tab_one);
		}else if (str.equals("最新")) {
			tabstyle_iv.setImageResource(R.drawable.index_tab_two);
		}else if (str.equals("提醒")) {
			tabstyle_iv.setImageResource(R.drawable.index_tab_three);
		}else if (str.equals("我的")) {
			tabstyle_iv.setImageResource(R.drawable.index_tab_four);
		}
		
		return view;
	}
	
	/**
	 * Must run after setContentView because it looks up views in the inflated layout. The notice
	 * task starts before xx_news is assigned; this works because onPostExecute runs on the main
	 * thread only after this method has returned.
	 */
	private void initAttr() {
		SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = sp.getString("uid", "");
		//判断是否有用户登录 是否有网络
		if (!uid.equals("")) {
			if (commonUtil.isNetworkAvailable()) {
				 new getThreeNotice().execute();
			}
		}
		
		xx_news = (ImageView) findViewById(R.id.xx_news);
		version_news = (ImageView) findViewById(R.id.version_news);
		
		// The tab ids are "tab1" to "tab4". The change listener below depends on the fourth
		// character of each id being the tab's digit.
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(createView("首页")).setContent(new Intent(IndexActivity.this,OneMainActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(createView("最新")).setContent(new Intent(IndexActivity.this,TwoActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(createView("提醒")).setContent(new Intent(IndexActivity.this,ThreeActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(createView("我的")).setContent(new Intent(IndexActivity.this,FourActivity.class)));
		// An alpha of 150 out of 255 makes the background partly transparent.
		tabHost.setBackgroundColor(Color.argb(150, 22, 70, 150));
		if (getIntent()!=null) {
			getIntent().getIntExtra("index",0);
		}
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// charAt(3) takes the digit from the ids set above; for example, "tab3" gives '3'.
				switch (tabId.charAt(3)) {
				case '1':
					MobclickAgent.onEvent(IndexActivity.this, "home");
					break;
				case '2':
					MobclickAgent.onEvent(IndexActivity.this, "new");
					break;
				case '3':
					// Opening the reminders tab counts as seeing the notices, so the notice badge
					// is cleared.
					if (xx_news.getVisibility() == View.VISIBLE) {
						xx_news.setVisibility(View.GONE);
					}
					MobclickAgent.onEvent(IndexActivity.this, "remind");
					break;
				case '4':
					if (version_news.getVisibility() == View.VISIBLE) {
						version_news.setVisibility(View.GONE);
					}
					MobclickAgent.onEvent(IndexActivity.this, "me");
					break;
				default:
					break;
				}
			}
		});
		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only ACTION_DOWN is handled, so the matching ACTION_UP of the same press is not counted
		// as a second press.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a press at 10000 ms shows the toast and records 10000. A press at 11500 is
			// only 1500 ms later, so the activity finishes. A press at 12500 would instead show
			// the toast again and record the new time.
			if (System.currentTimeMillis() - m_exitTime > 2000) {
				Toast.makeText(this, "再按一次退出程序",Toast.LENGTH_SHORT).show();
				m_exitTime = System.currentTimeMillis();
			}else {
				finish();
				overridePendingTransition(R.anim.alpha_have_have,R.anim.alpha_have_none);
			}
			// Back is consumed in both branches, so the default handling never also closes the
			// activity.
			return true;
		}
		return super.dispatchKeyEvent(event);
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
	 * Reads the plain-text body at CommonUtil.SERVER_VERSION line by line, dropping the line
	 * breaks. On the main thread it compares that number with MyApplication.localVersion to set
	 * version_news.
	 */
	class Version extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			DefaultHttpClient httpclient = new DefaultHttpClient();  
	        HttpGet httpGet = new HttpGet(CommonUtil.SERVER_VERSION);  
	        String result = ""; 
			try {
				HttpResponse response = httpclient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				InputStream instream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(instream, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();  
				String line = null;
				while ((line = reader.readLine()) != null) {  
	            	sb.append(line);  
	            }
				instream.close();
				result = sb.toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Example: with localVersion 5, a body of "6" shows the badge and "5" hides it.
			if (MyApplication.localVersion < Integer.parseInt(result)) {
				version_news.setVisibility(View.VISIBLE);
			}else {
				version_news.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Asks the myprompt endpoint for the user's notice count. Net tells the main thread whether
	 * any response arrived at all.
	 */
	class getThreeNotice extends AsyncTask<String, String, String> {
		boolean Net = true;
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "api/appxq/myprompt.php?op=get";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// count defaults to "0". A response whose data or count key is missing therefore hides
			// the badge rather than showing it.
			String count = "0";
			if (json == null) {
				Net = false;
				// A null count is returned only together with Net set to false, so onPostExecute
				// never calls equals on it.
				count = null;
			}else {
				
				try {
					JSONObject data = json.getJSONObject("data");
					count = data.get("count").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return count;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (Net) {
				// Any count other than the exact string "0" shows the badge, for example "3".
				if (result.equals("0")) {
					xx_news.setVisibility(View.GONE);
				}else {
					xx_news.setVisibility(View.VISIBLE);
				}
			}else {
				// When there is no response, the badge is left as it was and
				// commonUtil.setNetworkMethod is called instead.
				commonUtil.setNetworkMethod();
			}
		}
	}
}
