/*
 * Shows a chooser with a back button and three options. Each option opens CreateCommentActivity
 * with its own "fid" and "title" extras and then closes this screen. Every way of leaving plays
 * the reverse of the slide used on entry.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mp.ju.R;
import com.mp.ju.two.CreateCommentActivity;

public class CreateTaolun extends Activity {
	private ImageView create_taolun_back;
	private RelativeLayout create_taolun_yiqi,create_taolun_jinqing,create_taolun_bufu;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_taolun);
		// Entry slide from the right; the back button and onBackPressed play the mirror pair so
		// the screen leaves the way it came.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}

	private void initAttr() {
		create_taolun_back = (ImageView)findViewById(R.id.create_taolun_back);
		create_taolun_yiqi = (RelativeLayout)findViewById(R.id.create_taolun_yiqi);
		create_taolun_jinqing = (RelativeLayout)findViewById(R.id.create_taolun_jinqing);
		create_taolun_bufu = (RelativeLayout)findViewById(R.id.create_taolun_bufu);
		//返回
		create_taolun_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() must run before overridePendingTransition so the exit animation
				// replaces the default one for this close.
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		//一起聊聊
		create_taolun_yiqi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateTaolun.this, CreateCommentActivity.class);
				// fid and title are the only data handed over; the three options differ only in
				// these two values.
				intent.putExtra("fid", "2");
				intent.putExtra("title", "一起聊聊");
				startActivity(intent);
				// Finishing right after startActivity drops the chooser from the back stack, so
				// backing out of the comment screen skips it.
				finish();
			}
		});
		//尽请问我
		create_taolun_jinqing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateTaolun.this, CreateCommentActivity.class);
				intent.putExtra("fid", "50");
				intent.putExtra("title", "尽请问我");
				startActivity(intent);
				finish();
			}
		});
		//不服来辩
		create_taolun_bufu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateTaolun.this, CreateCommentActivity.class);
				intent.putExtra("fid", "51");
				intent.putExtra("title", "不服来辩");
				startActivity(intent);
				finish();
			}
		});
	}
	@Override
	public void onBackPressed() {
		// super closes the activity first; the transition override that follows then applies to
		// that close.
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
}
