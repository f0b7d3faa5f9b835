/*
 * Shows the signed-in user's notices as a paged list inside a DragListViewFooterGone. All loading
 * goes through GetNoticeData. In DRAG_INDEX mode it reloads from page 1 and replaces the adapter;
 * in DRAG_MORE mode it fetches the next page and appends it. The background step writes the
 * activity fields page, nextpage and formhash, and onPostExecute then reads them on the UI thread.
 * Loads start from onCreate, from onResume when IndexTab.countnewnotice is not "0", and from the
 * list's refresh and load-more callbacks.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListViewFooterGone;
import com.mp.ju.utils.DragListViewFooterGone.OnRefreshLoadingMoreListener;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyNotice extends Activity implements OnRefreshLoadingMoreListener {  

	private CommonUtil commonUtil = new CommonUtil(MyNotice.this); 
	private JSONParser jp = new JSONParser(MyNotice.this);
	
	/**
	 * Mode codes handed to GetNoticeData: 1 restarts from the first page, 2 appends the following
	 * page.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	
	private DragListViewFooterGone my_notice_listview;
	private RelativeLayout my_notice_pro;
	private LinearLayout my_notice_nodata;
	private TextView my_notice_goindex;
	
	private MyNoticeAdapter myNoticeAdapter;
	
	/**
	 * Last page requested. It is reset to 1 on refresh, incremented on load-more, and stepped back
	 * when a load-more request fails.
	 */
	private int page = 1;
	/**
	 * Server flag from the latest response; "0" is read in onPostExecute as "no further pages".
	 */
	private String nextpage = "";
	private String formhash = "";
	private String uid = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  	
        setContentView(R.layout.my_notice);  
        initAttr();
        
        // Offline at start there is no retry: the spinner is hidden and the empty-state view is
        // shown instead.
        if (commonUtil.isNetworkAvailable()) {
			new GetNoticeData(DRAG_INDEX).execute();
		} else {
			my_notice_pro.setVisibility(View.GONE);
			my_notice_nodata.setVisibility(View.VISIBLE);
		}
        
	}  
    
	private void initAttr() {
		my_notice_listview = (DragListViewFooterGone) findViewById(R.id.my_notice_listview);
		my_notice_listview.setOnRefreshListener(this);
		my_notice_pro = (RelativeLayout) findViewById(R.id.my_notice_pro);
		my_notice_nodata = (LinearLayout) findViewById(R.id.my_notice_nodata);
		
		my_notice_goindex = (TextView) findViewById(R.id.my_notice_goindex);
		my_notice_goindex.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) { 
				// The "go to index" link switches IndexTab's shared tab host to its first tab.
				IndexTab.tabHost.setCurrentTab(0);
			}});
		
        // Reads the stored uid from the "userinfo" preferences, falling back to an empty string.
        SharedPreferences settings = getSharedPreferences("userinfo", 0);  
        uid = settings.getString("uid", "");
	}  
	
	@Override
	protected void onResume() {  
	    super.onResume();  
	    MobclickAgent.onResume(this); 
	    ZhugeSDK.getInstance().init(getApplicationContext()); 
	    
	    // The list is reloaded from page 1 only while IndexTab.countnewnotice differs from "0";
	    // otherwise the rows already shown are kept.
	    if (!IndexTab.countnewnotice.equals("0")) {
			if (commonUtil.isNetworkAvailable()) {
				new GetNoticeData(DRAG_INDEX).execute();
			} else {
				my_notice_pro.setVisibility(View.GONE);
				my_notice_nodata.setVisibility(View.VISIBLE);
			}
		}
	    
	    // Puts the shared MyApplication click fields back to their -1 / "-1" values each time this
	    // screen comes to the foreground.
	    MyApplication.clickPosition = -1;
		MyApplication.clickisLiked = "-1";
		MyApplication.clickCount = -1;
	}
	
	public void onPause() {  
	    super.onPause();  
	    MobclickAgent.onPause(this);  
	} 
	
	/**
	 * Load-more does nothing while offline, so the list's loading state is never completed in
	 * that case; refresh just completes the refresh.
	 */
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetNoticeData(DRAG_MORE).execute();
		}
	}

	/**
	 * Offline, refresh only ends the pull-to-refresh state and leaves the current rows as they
	 * are.
	 */
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetNoticeData(DRAG_INDEX).execute();
		} else {
			my_notice_listview.onRefreshComplete();
		}
	}
    
    /**
     * Fetches one notice page on a worker thread and turns every item into a Map keyed by the JSON
     * field names. The adapter then consumes those maps.
     */
    class GetNoticeData extends AsyncTask<String, String, String> {
		
    	/**
    	 * Set to false only when the request returns null. A JSON parse error leaves it true.
    	 */
    	boolean Net = true;
		private int index = 1;
		private List<Map<String, Object>> mapList;

		public GetNoticeData(int index) {
    		this.index = index;
    	}
    	
		@Override
		protected String doInBackground(String... arg0) {
			
			// Worked example: after pages 1 and 2 are loaded, page is 2; a load-more requests 3,
			// while a refresh requests 1 again.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page ++;
			}
			mapList = new ArrayList<Map<String,Object>>();
			
			// Building Parameters 
	        List<NameValuePair> params = new ArrayList<NameValuePair>(); 

	        // getting JSON string from URL 
	        String url = CommonUtil.SERVER_IP + "home.php?mod=space&do=notice&androidflag=1&new=-1&page=" + page;
	        // POST with an empty parameter list, because the page number travels in the query
	        // string. A null result is treated as a network failure.
	        JSONObject json = jp.makeHttpRequest(url, "POST", params); 

	        if (json == null) {
	        	Net = false;
	        	// Undoing the increment makes the next load-more ask for the same page again, for
	        	// example 3 rolls back to 2.
	        	if (index == DRAG_MORE) {
	        		page--;
	        	}
	        } else {
	        	
	        	try {  
	        		JSONObject data = json.getJSONObject("data");  
	        		
	        		// Both values are overwritten on every successful response, so nextpage always
	        		// reflects the page just fetched.
	        		formhash = data.get("formhash").toString(); 
	        		nextpage = data.get("nextpage").toString(); 
	        		
	        		JSONArray noticeList = data.getJSONArray("list"); 
	        		// get() throws JSONException for a missing key. That exits the loop, so
	        		// mapList keeps only the items parsed before the bad one.
	        		for (int j = 0; j < noticeList.length(); j++) {  
				    	JSONObject d = noticeList.getJSONObject(j);
				    	
				    	Map<String, Object> map = new HashMap<String, Object>();
				    	map.put("id", d.get("id"));
				    	map.put("uid", d.get("uid"));
				    	map.put("type", d.get("type"));
				    	map.put("new", d.get("new"));
				    	map.put("authorid", d.get("authorid"));
				    	map.put("author", d.get("author"));
				    	
				    	// The avatar URL is derived from authorid at "middle" size rather than
				    	// read from the response.
				    	map.put("authorImage", (CommonUtil.getImageUrl(d.get("authorid").toString(), "middle"))); 
				    	
				    	map.put("note", d.get("note"));
				    	map.put("dateline", d.get("dateline"));
				    	map.put("from_id", d.get("from_id"));
				    	map.put("from_idtype", d.get("from_idtype"));
				    	map.put("from_num", d.get("from_num"));
				    	map.put("subject", d.get("subject"));
				    	map.put("special", d.get("special"));
				    	map.put("specialname", d.get("specialname"));
				    	map.put("datelineapp", d.get("datelineapp"));
				    	map.put("threadsrclink", d.get("threadsrclink"));
				    	map.put("tid", d.get("tid"));
				    	
				    	// Each other user is reduced to uid and username. An empty array yields an
				    	// empty list, never null, under "otherList".
				    	JSONArray otherusers = d.getJSONArray("otherusers");
				    	List<Map<String,Object>> otherList= new ArrayList<Map<String,Object>>();
					    if (otherusers.length() > 0) {
					    	for (int i = 0; i < otherusers.length();i++) {  
							    	JSONObject c = otherusers.getJSONObject(i);
							    	Map<String, Object> otherUserMap = new HashMap<String, Object>();
							    	otherUserMap.put("uid", c.get("uid"));
							    	otherUserMap.put("username", c.get("username"));
							    	otherList.add(otherUserMap);
					    	}
					    }
				    	map.put("otherList", otherList);
				    	
				    	map.put("authorthreadtid", d.get("authorthreadtid"));
				    	map.put("authorthreadsubject", d.get("authorthreadsubject"));
				    	map.put("authorthreadspecial", d.get("authorthreadspecial"));
				    	map.put("reason", d.get("reason"));
				    	
				    	map.put("threadrewardprice", d.get("threadrewardprice"));
				    	
				    	map.put("authorthreadiamge", d.get("authorthreadiamge"));
				    	
				    	mapList.add(map);
	        		} 
	                	
	        	} catch (JSONException e) {  
	        		// After a parse error the task still reports success, so the rows parsed so
	        		// far are shown.
	        		e.printStackTrace();  
	        	}
	        }
	        
	        return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (Net) {
				
				// Refresh path: the spinner is hidden, the empty view or the list is shown
				// depending on the row count, and a new adapter replaces the old rows.
				if (index == DRAG_INDEX) {
					my_notice_pro.setVisibility(View.GONE);
					
					if (mapList.size() == 0) {
						my_notice_nodata.setVisibility(View.VISIBLE);
						my_notice_listview.setVisibility(View.GONE);
					} else {
						my_notice_nodata.setVisibility(View.GONE);
						my_notice_listview.setVisibility(View.VISIBLE);
					}
					
					myNoticeAdapter = new MyNoticeAdapter(MyNotice.this, mapList);
					my_notice_listview.setAdapter(myNoticeAdapter);
					my_notice_listview.onRefreshComplete();
					
					// Passes true when the server reports nextpage "0", and false otherwise.
					if (nextpage.equals("0")) {
						my_notice_listview.onLoadMoreComplete(true);
					} else {
						my_notice_listview.onLoadMoreComplete(false);
					}
				} else {
					// Appends straight into the adapter's mList. This needs an adapter created by
					// an earlier successful DRAG_INDEX load.
					myNoticeAdapter.mList.addAll(mapList);
					myNoticeAdapter.notifyDataSetChanged();
					
					if (nextpage.equals("0")) {
						my_notice_listview.onLoadMoreComplete(true);
					} else {
						my_notice_listview.onLoadMoreComplete(false);
					}
				}
				
			} else {
				// Only the refresh state is closed on failure. setNetworkMethod is called for both
				// modes.
				if (index == DRAG_INDEX) {
					my_notice_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
    	
    }
}
