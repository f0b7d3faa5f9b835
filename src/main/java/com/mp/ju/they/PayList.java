/*
 * Hosts two PayListContent activities as TabHost tabs, told apart only by a type extra of "1" or
 * "2". Both tabs receive the same optional noticeid and noticetype passed in from the caller.
 * Custom header text views switch tabs and restyle themselves. The back view and the system back
 * log ZhugeSDK events before closing, and the money view opens GetMoney.
 */
package com.mp.ju.they;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.mp.ju.R;
import com.zhuge.analysis.stat.ZhugeSDK;

public class PayList extends TabActivity {
	private ImageView pay_list_back;
	private TextView pay_list_money;
	private TextView pay_list_payme;
	private TextView pay_list_mypay;
	private TabHost tabHost;
	/**
	 * Default to "" so both tabs get empty extras when no notice was passed; they change only when
	 * a noticeid extra exists.
	 */
	private String noticeid = "";
	private String noticetype = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_list);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		initAttr();		
	}
	
	private void initAttr(){
      
        tabHost =this.getTabHost();
		
		pay_list_payme = (TextView) findViewById(R.id.pay_list_payme);
		pay_list_mypay = (TextView) findViewById(R.id.pay_list_mypay);
		pay_list_back = (ImageView) findViewById(R.id.pay_list_back);
		pay_list_money = (TextView) findViewById(R.id.pay_list_money);
		
		pay_list_back.setOnClickListener(new DoClickListener());
		pay_list_payme.setOnClickListener(new DoClickListener());
		pay_list_mypay.setOnClickListener(new DoClickListener());
		pay_list_money.setOnClickListener(new DoClickListener());
		
		// noticetype is copied only alongside noticeid, so a noticeid without a noticetype leaves
		// noticetype null.
		if(getIntent().getStringExtra("noticeid") != null){
			noticeid = getIntent().getStringExtra("noticeid");
			noticetype = getIntent().getStringExtra("noticetype");
		}
		
	    // Both intents target the same class: tab index 0 gets type "1" and tab index 1 gets type
	    // "2".
	    Intent wenzhang  =new Intent(this,PayListContent.class);
	    wenzhang.putExtra("type", "1");
		wenzhang.putExtra("noticeid", noticeid);
		wenzhang.putExtra("noticetype", noticetype);
	    Intent chanpin  =new Intent(this,PayListContent.class);
	    chanpin.putExtra("type", "2");
		chanpin.putExtra("noticeid", noticeid);
		chanpin.putExtra("noticetype", noticetype);
	    tabHost.addTab(tabHost.newTabSpec("tab1").setContent(wenzhang).setIndicator("我赞赏的"));
	    tabHost.addTab(tabHost.newTabSpec("tab2").setContent(chanpin).setIndicator("赞赏我的"));
	    // Fires whenever the tab index changes, including changes made by setCurrentTab in
	    // DoClickListener. It checks "tab1" and treats every other id as the second tab.
	    tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			
			public void onTabChanged(String tabId) {
				  if(tabId.equals("tab1")){
					  ZhugeSDK.getInstance().onEvent(PayList.this, "我的页点击赞赏我的按钮");
				  }else{
					  ZhugeSDK.getInstance().onEvent(PayList.this, "我的页点击我赞赏的按钮");
				  }
			}
		});
	}
	
	/**
	 * One class serves all four views through a switch on the clicked view's id; each view gets
	 * its own instance, and no state is kept between clicks.
	 */
	class DoClickListener implements OnClickListener{

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pay_list_payme:
				// The selected header is drawn in #ed4c2a at size 16 and the other in #666666 at
				// size 15; the mypay case mirrors this for tab 1.
				tabHost.setCurrentTab(0);
				pay_list_payme.setTextColor(Color.parseColor("#ed4c2a"));
				pay_list_payme.setTextSize(16);
				pay_list_mypay.setTextColor(Color.parseColor("#666666"));
				pay_list_mypay.setTextSize(15);
				break;
			case R.id.pay_list_mypay:
				tabHost.setCurrentTab(1);
				pay_list_payme.setTextColor(Color.parseColor("#666666"));
				pay_list_payme.setTextSize(15);
				pay_list_mypay.setTextColor(Color.parseColor("#ed4c2a"));
				pay_list_mypay.setTextSize(16);
				break;
			case R.id.pay_list_back:
				ZhugeSDK.getInstance().onEvent(PayList.this, "我的页点击退出赞赏页按钮");
				// finish() comes before overridePendingTransition so the slide-out animation
				// applies to this exit.
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
				break;
			case R.id.pay_list_money:
				ZhugeSDK.getInstance().onEvent(PayList.this, "我的页点击提现按钮");
				startActivity(new Intent(PayList.this,GetMoney.class));
				break;
			}
		}
	}

	@Override
    public void onBackPressed() {
		super.onBackPressed();
		// Logged after super.onBackPressed() has already started finishing the activity, which is
		// still a valid context for the event call.
		ZhugeSDK.getInstance().onEvent(PayList.this, "我的页点击系统退出赞赏页按钮");
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
}
