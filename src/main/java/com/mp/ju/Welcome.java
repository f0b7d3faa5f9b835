/*
 * Offers login or registration and removes itself once either flow has stored a uid. The button
 * handlers only start the next screen with a slide-up animation. onResume is where the page checks
 * for a uid and ends itself when the user comes back to it. onResume also reports to the analytics
 * agent, paired with onPause.
 */
package com.mp.ju;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.mp.ju.they.NewLogin;
import com.mp.ju.they.NewRegisterOne;
import com.umeng.analytics.MobclickAgent;

/**
 * Landing page of a signed-out user: the app's name and slogan with 登录 and 注册. NewLogin and
 * NewRegisterThree open IndexTab themselves, so this page closes once a uid is stored.
 */
public class Welcome extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		findViewById(R.id.welcome_login).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Welcome.this, NewLogin.class));
				overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
			}
		});
		findViewById(R.id.welcome_register).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Welcome.this, NewRegisterOne.class));
				overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An empty or missing uid means signed out. Any other value closes this page when the user
		// returns from NewLogin or NewRegisterThree.
		if (!getSharedPreferences("userinfo", MODE_PRIVATE).getString("uid", "").equals("")) {
			finish();
		}
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
