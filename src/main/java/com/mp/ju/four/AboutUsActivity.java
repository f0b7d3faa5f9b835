/*
 * Shows the about screen with the app version taken from MyApplication.localVersionName. The
 * screen slides in from the right on create and slides back out to the right whether the user
 * leaves by the back icon or the back key. Each resume and pause is reported to Umeng, and the
 * Zhuge SDK is initialized on every resume.
 */
package com.mp.ju.four;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

/**************************
 * 关于我们
 * 
 */
public class AboutUsActivity extends Activity {
	private ImageView aboutBack;
	private TextView about_us_version;// 版本号
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutus);
		// The new screen enters from the right while the previous one exits to the left; both
		// exits below use the mirrored pair.
		this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		aboutBack = (ImageView) findViewById(R.id.aboutus_back);
		about_us_version = (TextView)findViewById(R.id.about_us_version);
		// String concatenation turns a null localVersionName into the text "null" rather than
		// throwing.
		about_us_version.setText("版本: "+MyApplication.localVersionName);
		aboutBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				// Called right after finish() so this pair replaces the default closing animation.
				AboutUsActivity.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	/**************************
	 * 后退键事件
	 */
	
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	    // Runs on every resume, not just once per screen.
	    ZhugeSDK.getInstance().init(getApplicationContext());
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this); 
	    
	}
}
