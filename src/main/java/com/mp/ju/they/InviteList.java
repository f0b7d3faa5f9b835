/*
 * Hosts the two tabs of the "related to me" screen; each tab runs InviteListContent. Tab 0 gets
 * type "1", and also noticeid and noticetype when this activity received them, while tab 1 gets
 * type "2". The two text headers switch between the tabs and swap their colour and size to mark
 * the selected one, and the back image closes the screen with a slide-right animation.
 */
package com.mp.ju.they;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mp.ju.R;

/**
 * 与我相关-tab界面
 *
 */
public class InviteList extends TabActivity {
	private ImageView invite_list_back;
	private TextView invite_list_inviteme;
	private TextView invite_list_myinvite;
	
	private TabHost tabHost;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_list);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		initAttr();
	}
	
	private void initAttr() {
		tabHost = getTabHost();
		invite_list_inviteme = (TextView)findViewById(R.id.invite_list_inviteme);
		invite_list_myinvite = (TextView)findViewById(R.id.invite_list_myinvite);
		invite_list_back = (ImageView)findViewById(R.id.invite_list_back);
		
		// One listener class serves all three views and tells them apart by view id.
		invite_list_back.setOnClickListener(new DoClickListener());
		invite_list_inviteme.setOnClickListener(new DoClickListener());
		invite_list_myinvite.setOnClickListener(new DoClickListener());
		
		Intent wenzhang = new Intent(InviteList.this,InviteListContent.class);
		wenzhang.putExtra("type", "1");
		// noticetype is passed on only when noticeid is present, and only the first tab receives
		// either of them.
		if(getIntent().getStringExtra("noticeid")!=null){
			wenzhang.putExtra("noticeid", getIntent().getStringExtra("noticeid"));
			wenzhang.putExtra("noticetype", getIntent().getStringExtra("noticetype"));
		}
		Intent chanpin = new Intent(InviteList.this,InviteListContent.class);
		chanpin.putExtra("type", "2");
		
		// The order in which tabs are added fixes indices 0 and 1, which DoClickListener passes to
		// setCurrentTab.
		tabHost.addTab(tabHost.newTabSpec("tab1").setContent(wenzhang).setIndicator("我赞赏的"));
        tabHost.addTab(tabHost.newTabSpec("tab2").setContent(chanpin).setIndicator("赞赏我的"));
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same exit animation as the back image, so both ways out look the same.
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	
	class DoClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.invite_list_inviteme:
				tabHost.setCurrentTab(0);
				// The selected header gets the red colour at size 16 and the other gets grey at
				// size 15.
				invite_list_inviteme.setTextColor(Color.parseColor("#ed4c2a"));
				invite_list_inviteme.setTextSize(16);
				invite_list_myinvite.setTextColor(Color.parseColor("#666666"));
				invite_list_myinvite.setTextSize(15);
				break;
			case R.id.invite_list_myinvite:
				tabHost.setCurrentTab(1);
				invite_list_inviteme.setTextColor(Color.parseColor("#666666"));
				invite_list_inviteme.setTextSize(15);
				invite_list_myinvite.setTextColor(Color.parseColor("#ed4c2a"));
				invite_list_myinvite.setTextSize(16);
				break;
			case R.id.invite_list_back:
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
				break;
			default:
				break;
			}
		}
	}
}
