/*
 * Shows a paged list of posts for the typeid passed in the intent, loaded from the server's
 * forum.php by a background GetFind task. A first load or refresh (DRAG_INDEX) clears the day
 * cursor and replaces the adapter, while load-more (DRAG_MORE) sends the daybefore cursor from the
 * previous response and appends rows. The task and the activity share formhash and daybefore.
 * Loads start from onCreate, from a pull-to-refresh, and from onResume when the stored uid differs
 * from the cached one.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
import com.mp.ju.utils.JSONParser;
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

public class FindContent extends Activity implements DragListView.OnRefreshLoadingMoreListener{
	private RelativeLayout find_content_pro;
	private DragListView find_content_listview;
	private CommonUtil commonUtil=new CommonUtil(this);
	private JSONParser jp=new JSONParser(this);
	/**
	 * Mode values handed to GetFind: 1 replaces the list, 2 appends to it.
	 */
	private int DRAG_INDEX=1;
	private int DRAG_MORE=2;
	private FindContentAdapter findContentAdapter;
	private String typeid="";
	private String formhash="";
	/**
	 * Paging cursor: empty for the first page, then whatever the server returned as daybefore.
	 */
	private String daybefore="";
	/**
	 * Cached so that onResume can detect a change of logged-in user.
	 */
	private String uid="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_content);
		initAttr();
	}

	private void initAttr() {
		find_content_pro=(RelativeLayout) findViewById(R.id.find_content_pro);
		find_content_listview=(DragListView) findViewById(R.id.find_content_listview);
		find_content_listview.setOnRefreshListener(this);
		SharedPreferences sp=getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
		uid=sp.getString("uid", "");
		// Without a typeid extra or a network connection nothing is requested, so the progress
		// view stays visible and the list stays empty.
		if(getIntent().getStringExtra("typeid")!=null){
			typeid=getIntent().getStringExtra("typeid");
			if(commonUtil.isNetworkAvailable()){
				new GetFind(DRAG_INDEX).execute();
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp=getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
		// reload when the logged-in user has changed
		if(!uid.equals(sp.getString("uid", ""))){
			uid=sp.getString("uid", "");
			if(commonUtil.isNetworkAvailable()){
				new GetFind(DRAG_INDEX).execute();
			}
		}
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
			new GetFind(DRAG_INDEX).execute();
		}else{
			// When offline, the refresh indicator is closed at once so the list does not stay in
			// its refreshing state.
			find_content_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetFind(DRAG_MORE).execute();
		}
	}

	/**
	 * Each instance runs one request; Net turns false only when the parser returns null, and
	 * mapList collects the flattened rows for onPostExecute.
	 */
	class GetFind extends AsyncTask<String, String, String>{
		boolean Net=true;
		private int index;
		private List<Map<String, Object>> mapList;
		
		public GetFind(int index) {
			this.index=index;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Clearing the cursor makes a refresh start again from the newest page, whatever
			// load-more had reached.
			if(index==DRAG_INDEX){
				daybefore="";
			}
			mapList=new ArrayList<Map<String,Object>>();
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
        	// For example, typeid "2" on a refresh gives SERVER_IP +
        	// "forum.php?type=2&androidflag=1&day="; params2 stays empty.
        	String url=CommonUtil.SERVER_IP+"forum.php?type="+typeid+"&androidflag=1&day="+daybefore;
			JSONObject json = jp.makeHttpRequest(url, "GET", params2);
			if(json==null){
				Net=false;
			}else{
				try {
					JSONObject data=json.getJSONObject("data");
					formhash=data.get("formhash").toString();
					daybefore=data.get("daybefore").toString();
					// Each datalist entry is a day group, and every post in its list becomes one
					// map that also carries the group's count, date, datesrc and istoday. "index"
					// is the post's position within its own group, so two groups of 3 and 2 posts
					// give five maps indexed "0","1","2","0","1".
					JSONArray datalist=data.getJSONArray("datalist");
					for(int i=0; i<datalist.length(); i++){
						JSONObject c=datalist.getJSONObject(i);
						JSONArray arrayList=c.getJSONArray("list");
						for(int j=0; j<arrayList.length(); j++){
							JSONObject d=arrayList.getJSONObject(j);
							Map<String, Object> map2 = new HashMap<String, Object>();
							map2.put("index", j+"");
							map2.put("count", c.get("count"));
							map2.put("date", c.get("date"));
							map2.put("datesrc", c.get("datesrc"));
							map2.put("istoday", c.get("istoday"));
							map2.put("tid", d.get("tid"));
							map2.put("subject", d.get("subject"));
							map2.put("replies", d.get("replies"));
							map2.put("liketimes", d.get("liketimes"));
							map2.put("collections", d.get("collections"));
							map2.put("authorid", d.get("authorid"));
							map2.put("author", d.get("author"));
							map2.put("dateline", d.get("dateline"));
							map2.put("fid", d.get("fid"));
							map2.put("special", d.get("special"));
							map2.put("specialname", d.get("specialname"));
							map2.put("message", d.get("message"));
							map2.put("isliked", d.get("isliked"));
							map2.put("threadsrclink", d.get("threadsrclink"));
							mapList.add(map2);
						}
					}
				} catch (JSONException e) {
					// Net stays true here, so any rows parsed before the error are still shown.
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				if(index==DRAG_INDEX){
					SharedPreferences sp=getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
					sp.getString("uid", "");
					find_content_pro.setVisibility(View.GONE);
					// A new adapter replaces all earlier rows and receives the latest formhash.
					findContentAdapter=new FindContentAdapter(FindContent.this, mapList, formhash);
					find_content_listview.setAdapter(findContentAdapter);
					find_content_listview.onRefreshComplete();
					// The list is told true when the server's daybefore is "0" and false
					// otherwise.
					if(daybefore.equals("0")){
						find_content_listview.onLoadMoreComplete(true);
					}else{
						find_content_listview.onLoadMoreComplete(false);
					}
				}else{
					// Appending assumes an earlier DRAG_INDEX load has already created
					// findContentAdapter.
					findContentAdapter.mList.addAll(mapList);
					findContentAdapter.notifyDataSetChanged();
					if(daybefore.equals("0")){
						find_content_listview.onLoadMoreComplete(true);
					}else{
						find_content_listview.onLoadMoreComplete(false);
					}
				}
			}else{
				// After a failed request only a refresh closes its indicator, and then
				// commonUtil.setNetworkMethod() is called.
				if(index==DRAG_INDEX){
					find_content_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
	
}
