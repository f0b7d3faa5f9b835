package com.mp.ju.they;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.Welcome;
import com.mp.ju.me.Me;
import com.mp.ju.service.UpdateService;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexTab extends TabActivity {
	private long m_exitTime = 0; // 上次按返回键的时间
	private JSONParser jp = new JSONParser(this); 
	private CommonUtil commonUtil = new CommonUtil(this);
	private View oneView;
	private View twoView;
	private View threeView;
	private View fourView;
	private View fiveView;
	private ImageView index_tab_notice_image; 
	public static TabHost tabHost;
	
	public static String countnewnotice = ""; //提醒新消息数量
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_tab);
		overridePendingTransition(R.anim.alpha_none_have,R.anim.alpha_have_none); //添加渐变动画
        initAttr();
        // Both requests are skipped when offline, so no network settings dialog appears at
        // start-up in that case.
        if(commonUtil.isNetworkAvailable()){
        	new GetNotice().execute();//通知数
            new GetVersion().execute();//版本更新
        }
    }
	
	/**
	 * Tab ids "tab1" to "tab5" must match the strings tested in the change listener; renaming one
	 * silently drops its animation and analytics event.
	 */
	private void initAttr() {
		tabHost = this.getTabHost();
		tabHost.addTab(tabHost
				.newTabSpec("tab1")
				.setContent(new Intent(this,HomePage.class))
				.setIndicator(createOneView()));
		tabHost.addTab(tabHost.newTabSpec("tab2")
				.setContent(new Intent(this,They.class))
				.setIndicator(createTwoView()));
		tabHost.addTab(tabHost.newTabSpec("tab3")
				.setContent(new Intent(this,Search.class))
				.setIndicator(createThreeView()));
		tabHost.addTab(tabHost.newTabSpec("tab4")
				.setContent(new Intent(this,MyNotice.class))
				.setIndicator(createFourView()));
		tabHost.addTab(tabHost.newTabSpec("tab5")
				.setContent(new Intent(this,Me.class))
				.setIndicator(createFiveView()));
		index_tab_notice_image = (ImageView)findViewById(R.id.index_tab_notice_image);//通知角标
		
		//切换标签时播放按钮动画
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if(tabId.equals("tab1")){ 
					Animation animation_tabbar = AnimationUtils.loadAnimation(IndexTab.this,R.anim.anim_home_btn);  
					oneView.startAnimation(animation_tabbar);
					
					// The count is fetched again only while the badge is hidden, so once it is
					// showing, switching tabs does not repeat the request until the notice tab
					// clears it.
					if((index_tab_notice_image.getVisibility() == View.GONE) && (commonUtil.isNetworkAvailable())){
						new GetNotice().execute();//通知数
					}
					ZhugeSDK.getInstance().onEvent(IndexTab.this, "tabbar点击首页按钮");
				}else if(tabId.equals("tab2")){
					Animation animation_tabbar = AnimationUtils.loadAnimation(IndexTab.this,R.anim.anim_home_btn);  
					twoView.startAnimation(animation_tabbar);
					
					if((index_tab_notice_image.getVisibility() == View.GONE) && (commonUtil.isNetworkAvailable())){
						new GetNotice().execute();//通知数
					}
					
					ZhugeSDK.getInstance().onEvent(IndexTab.this, "tabbar点击他们按钮");
				}else if(tabId.equals("tab3")){
					Animation animation_tabbar = AnimationUtils.loadAnimation(IndexTab.this,R.anim.anim_home_btn); 
					threeView.startAnimation(animation_tabbar);
					
					if((index_tab_notice_image.getVisibility() == View.GONE) && (commonUtil.isNetworkAvailable())){
						new GetNotice().execute();//通知数
					}
					
					ZhugeSDK.getInstance().onEvent(IndexTab.this, "tabbar点击发现按钮");
				}else if(tabId.equals("tab4")){
					Animation animation_tabbar = AnimationUtils.loadAnimation(IndexTab.this,R.anim.anim_home_btn); 
					fourView.startAnimation(animation_tabbar);
					// Opening the notice tab hides the badge, which lets the next switch to
					// another tab fetch the count again.
					index_tab_notice_image.setVisibility(View.GONE);
					
					ZhugeSDK.getInstance().onEvent(IndexTab.this, "tabbar点击提醒按钮");
				}else if(tabId.equals("tab5")){
					Animation animation_tabbar = AnimationUtils.loadAnimation(IndexTab.this,R.anim.anim_home_btn); 
					fiveView.startAnimation(animation_tabbar);
						
					if((index_tab_notice_image.getVisibility() == View.GONE) && (commonUtil.isNetworkAvailable())){
						new GetNotice().execute();//通知数
					}
					ZhugeSDK.getInstance().onEvent(IndexTab.this, "tabbar点击我的按钮");

				}				
			}
		});
	}
	 
	/**
	 * Each create method keeps its inflated view in a field so the change listener can animate
	 * that tab's indicator.
	 */
	private View createOneView() {
		oneView = View.inflate(this, R.layout.tabstyle, null);
		TextView tv_title = (TextView) oneView.findViewById(R.id.tv_title);
		ImageView tabstyle_iv = (ImageView) oneView.findViewById(R.id.tabstyle_iv);
		tv_title.setText("首页");
		tabstyle_iv.setImageResource(R.drawable.index_tab_one);
		return oneView;
	}
	 
	private View createTwoView() {
		twoView = View.inflate(this, R.layout.tabstyle, null);
		TextView tv_title = (TextView) twoView.findViewById(R.id.tv_title);
		ImageView tabstyle_iv = (ImageView) twoView.findViewById(R.id.tabstyle_iv);
		tv_title.setText("他们");
		tabstyle_iv.setImageResource(R.drawable.index_tab_three);
		return twoView;
	}
	 
	private View createThreeView() {
		threeView = View.inflate(this, R.layout.tabstyle, null);
		TextView tv_title = (TextView) threeView.findViewById(R.id.tv_title);
		ImageView tabstyle_iv = (ImageView) threeView.findViewById(R.id.tabstyle_iv);
		tv_title.setText("搜索");
		tabstyle_iv.setImageResource(R.drawable.index_tab_two);
		return threeView;
	}
	 
	private View createFourView() {
		fourView = View.inflate(this, R.layout.tabstyle, null);
		TextView tv_title = (TextView) fourView.findViewById(R.id.tv_title);
		ImageView tabstyle_iv = (ImageView) fourView
				.findViewById(R.id.tabstyle_iv);
		tv_title.setText("提醒");
		tabstyle_iv.setImageResource(R.drawable.index_tab_five);
		return fourView;
	}
	 
	private View createFiveView() {
		fiveView = View.inflate(this, R.layout.tabstyle, null);
		TextView tv_title = (TextView) fiveView.findViewById(R.id.tv_title);
		ImageView tabstyle_iv = (ImageView) fiveView
				.findViewById(R.id.tabstyle_iv);
		tv_title.setText("我的");
		tabstyle_iv.setImageResource(R.drawable.index_tab_four);
		return fiveView;
	}
	
	/**
	 * Runs on a background thread and writes the static countnewnotice there; onPostExecute reads
	 * it on the UI thread after the task completes.
	 */
	class GetNotice extends AsyncTask<String, String, String> {
		boolean Net = true;

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			String url = CommonUtil.SERVER_IP+"api/appxq/myprompt.php?op=get&v=2";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			
			if(json == null ){
				// A null response means the request failed, and the network settings dialog is
				// shown instead of touching the badge.
				Net = false;
			}else{
				try {
					countnewnotice = json.getJSONObject("data").getString("countnewnotice");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){//网络正常
				// countnewnotice is static and only overwritten on a successful parse, so a failed
				// parse leaves the previous count in place. Any value other than exactly "0",
				// including the initial "", shows the badge.
				if(countnewnotice.equals("0")){
					index_tab_notice_image.setVisibility(View.GONE);//隐藏通知提醒
				}else{
					index_tab_notice_image.setVisibility(View.VISIBLE);//显示通知提醒
				}
			}else{
				commonUtil.setNetworkMethod();//显示网络设置对话框
			}
		}	
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			// A back press more than 2000 ms after the last one only shows the hint and restarts
			// the window; a second press within 2000 ms flushes analytics and finishes. Both
			// branches consume the key down, so the default back handling never runs.
			if((System.currentTimeMillis()-m_exitTime)>2000){
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				m_exitTime = System.currentTimeMillis();
			}else{
				ZhugeSDK.getInstance().flush(this.getApplicationContext());
				finish();
				overridePendingTransition(R.anim.alpha_have_have,R.anim.alpha_have_none);
			}
		}else{
			return super.dispatchKeyEvent(event);
		}
		// Reached only for a back key down, returning true so the framework does not also finish
		// the activity.
		return true;
    }
	
	/*** 更新版本 *****/
	class GetVersion extends AsyncTask<String, String, String> {
		boolean Net = true;

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			String url = CommonUtil.SERVER_IP+"api/appversion/android.php?androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			String version = "";
			if(json == null ){
				Net = false;
				// Net is set to false alongside the null, so onPostExecute never calls matches on
				// a null result.
				version = null;
			}else{
				try {
					version = json.getJSONObject("data").getString("version");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return version;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){//网络正常
				// The server version must be all digits before parsing; an empty string or a value
				// like "1.2" fails the match and no dialog is shown. When the JSON is missing the
				// "data" or "version" field, the result stays "".
				boolean rn = result.matches("[0-9]+");
				if(rn){
					int sVersion = Integer.parseInt(result);//服务端版本号
					// A screen that onResume already closed for a signed-out user shows no dialog.
					if(MyApplication.localVersion < sVersion && !isFinishing()){
						showUpdateDialog();//更新对话框
					}
				}
			}
		}	
	}
	
	//版本更新对话框
	public void showUpdateDialog(){
		LayoutInflater factory = LayoutInflater.from(this);
    	final View entryView = factory.inflate(R.layout.exit, null);     
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// The dialog is created before the listeners are set so both click handlers can dismiss
    	// this same instance.
    	final AlertDialog dialog = builder.create();
    	dialog.setView(entryView, 0, 0, 0, 0);
    	dialog.show();
    	//初始化
    	TextView exit_title = (TextView)entryView.findViewById(R.id.exit_title);
		TextView exit_message = (TextView)entryView.findViewById(R.id.exit_message); 
    	TextView my_list_detail_detele_cancel = (TextView)entryView.findViewById(R.id.my_list_detail_detele_cancel);
    	TextView my_list_detail_detele_ok = (TextView)entryView.findViewById(R.id.my_list_detail_detele_ok);
    	//配置信息
    	exit_title.setText("KissFire");
    	exit_message.setText("发现有新版本，是否更新？");
    	//设置监听器
    	my_list_detail_detele_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();//销毁对话框
			}
		});
    	my_list_detail_detele_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
	    		// 启动后台更新服务>>>>>更新应用程序
	    		Intent updateIntent = new Intent(IndexTab.this, UpdateService.class);
	    		updateIntent.putExtra("app_name", getResources().getString(R.string.app_name));
	    		// The service is started by explicit class, so the action string is additional
	    		// data and not what selects the target.
	    		updateIntent.setAction("com.mp.service.UpdateService");
	    		startService(updateIntent);	
	    		dialog.dismiss();//销毁对话框
			}
		});
		
	}

    /**
	 * 恢复时检查登录状态，未登录则跳转欢迎页
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics is initialised on every resume, before the login check, so events from the tab
		// switches have an initialised SDK.
		ZhugeSDK.getInstance().init(this.getApplicationContext());
		SharedPreferences settings = getSharedPreferences("userinfo",MODE_PRIVATE);
		String uid = settings.getString("uid", "");
		// An empty or absent uid counts as logged out; the activity starts the welcome screen and
		// finishes itself so back does not return here.
		if (uid.equals("")) {
			startActivity(new Intent(this, Welcome.class));
			this.finish();
		}
	}
}
