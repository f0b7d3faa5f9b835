/*
 * Hosts three tabs, each running FindContent with a different typeid extra, and replaces the stock
 * tab bar with three text labels that switch tabs and restyle themselves so only the chosen label
 * is highlighted. A separate search area opens Search and logs an analytics event. The label
 * handler relies on the tab indices that initAttr assigns, so the two must stay in step.
 */
package com.mp.ju.they;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.they.Search;
import com.umeng.analytics.MobclickAgent;

public class Find extends TabActivity{
	private TabHost tabHost;
	private RelativeLayout find_search;
	private TextView find_wenzhang;
	private TextView find_chanpin;
	private TextView find_taolun;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find);
		initAttr();
	}
	
	/**
	 * Each view gets its own DoClickListener instance, which is harmless because the listener
	 * keeps no state and only switches on the clicked view's id.
	 */
	private void initAttr() {
		tabHost=getTabHost();
		find_search=(RelativeLayout) findViewById(R.id.find_search);
		find_wenzhang=(TextView) findViewById(R.id.find_wenzhang);
		find_chanpin=(TextView) findViewById(R.id.find_chanpin);
		find_taolun=(TextView) findViewById(R.id.find_taolun);
		find_search.setOnClickListener(new DoClickListener());
		find_wenzhang.setOnClickListener(new DoClickListener());
		find_chanpin.setOnClickListener(new DoClickListener());
		find_taolun.setOnClickListener(new DoClickListener());
		
		// FindContent reads typeid to build its request URL; the text extra travels along with it.
		Intent wenzhang=new Intent(this, FindContent.class).putExtra("typeid", "2").putExtra("text", "文章");
		Intent chanpin=new Intent(this, FindContent.class).putExtra("typeid", "3").putExtra("text", "产品");
		Intent taolun=new Intent(this,FindContent.class).putExtra("typeid", "1").putExtra("text", "讨论");
		
		// The order of these addTab calls fixes the indices 0, 1 and 2 that onClick passes to
		// setCurrentTab, so reordering them would send the labels to the wrong tabs.
		tabHost.addTab(tabHost.newTabSpec("tab1").setContent(wenzhang).setIndicator("文章"));
		tabHost.addTab(tabHost.newTabSpec("tab2").setContent(chanpin).setIndicator("产品"));
		tabHost.addTab(tabHost.newTabSpec("tab3").setContent(taolun).setIndicator("讨论"));
		
	}
	
	class DoClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.find_wenzhang:
				// The chosen label gets color #ed4c2a at size 16 and the other two go back to
				// #666666 at size 15, so after any label click exactly one label stands out.
				tabHost.setCurrentTab(0);
				find_wenzhang.setTextColor(Color.parseColor("#ed4c2a"));
				find_wenzhang.setTextSize(16);
				find_chanpin.setTextColor(Color.parseColor("#666666"));
				find_chanpin.setTextSize(15);
				find_taolun.setTextColor(Color.parseColor("#666666"));
				find_taolun.setTextSize(15);
				break;
				
			case R.id.find_chanpin:
				tabHost.setCurrentTab(1);
				find_wenzhang.setTextColor(Color.parseColor("#666666"));
				find_wenzhang.setTextSize(15);
				find_chanpin.setTextColor(Color.parseColor("#ed4c2a"));
				find_chanpin.setTextSize(16);
				find_taolun.setTextColor(Color.parseColor("#666666"));
				find_taolun.setTextSize(15);
				break;
			case R.id.find_taolun:
				tabHost.setCurrentTab(2);
				find_wenzhang.setTextColor(Color.parseColor("#666666"));
				find_wenzhang.setTextSize(15);
				find_chanpin.setTextColor(Color.parseColor("#666666"));
				find_chanpin.setTextSize(15);
				find_taolun.setTextColor(Color.parseColor("#ed4c2a"));
				find_taolun.setTextSize(16);
				break;
			case R.id.find_search:
				// Search does not change the current tab; it starts Search and records the
				// "search" event through MobclickAgent.
				startActivity(new Intent(Find.this, Search.class));
				MobclickAgent.onEvent(Find.this, "search");
				break;
				
			default:
				break;
			}
		}
		
	}

}
