/*
 * Shows a paged list of thread contacts from the threadcontact endpoint, with the type ("1" or
 * "2") taken from the intent. GetinviteList runs in two modes: DRAG_INDEX resets to page 1 and
 * installs a new adapter, while DRAG_MORE requests the next page and appends it to the existing
 * adapter's mList. The DragListView refresh and load-more callbacks start these tasks, and
 * onResume reloads page 1 when the static refereState flag is set. The server's nextpage value
 * tells the list whether more pages can be loaded.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

/**
 * 与我相关-列表内容
 *
 */
public class InviteListContent extends Activity implements DragListView.OnRefreshLoadingMoreListener{
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private DragListView invite_list_content_listview;
	private InviteListContentAdapter inviteListContentAdapter;
	private TextView invite_list_content_nodata;
	private RelativeLayout invite_list_content_pro;
	/**
	 * Mode values handed to GetinviteList to choose between reloading and appending.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	
	
	/**
	 * Last page requested; it changes only inside GetinviteList.doInBackground.
	 */
	private int page = 1;
	
	private String uid = "";
	private String formhash = "";
	/**
	 * "0" means no page follows; every successful parse overwrites it.
	 */
	private String nextpage="0";
	/**
	 * Static, so one flag is shared by every instance (both tabs): the first one to resume while
	 * it is true clears it and reloads, and the other does not.
	 */
	public static boolean refereState = false;
	private String type = "1";
	
	private String statnum = "";
	private String statpricesum = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_list_content);
		
		initAttr();
	}
	
	private void initAttr() {
		invite_list_content_pro = (RelativeLayout)findViewById(R.id.invite_list_content_pro);
		invite_list_content_nodata = (TextView)findViewById(R.id.invite_list_content_nodata);
		invite_list_content_listview = (DragListView)findViewById(R.id.invite_list_content_listview);
		invite_list_content_listview.setOnRefreshListener(this);
		SharedPreferences info = getSharedPreferences("userinfo",0);
		uid = info.getString("uid","");
		
		// Without a type extra no load is started, so the list and progress view stay as they were
		// inflated.
		if(getIntent().getStringExtra("type")!=null){
			type = getIntent().getStringExtra("type");
			if(commonUtil.isNetworkAvailable()){
				new GetinviteList(DRAG_INDEX).execute();
			}
		}
	}
	
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());
		if(refereState==true){
			refereState = false;
			if(getIntent().getStringExtra("type")!=null){
				type = getIntent().getStringExtra("type");
				if(commonUtil.isNetworkAvailable()){
					new GetinviteList(DRAG_INDEX).execute();
				}
			}
		}
	}
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
			new GetinviteList(DRAG_INDEX).execute();
		}else{
			// The pull-to-refresh indicator must still be closed when offline; onLoadMore does not
			// do this when offline.
			invite_list_content_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetinviteList(DRAG_MORE).execute();
		}
	}
	
	class GetinviteList extends AsyncTask<String, String, String> {
		boolean Net = true;
		private int index;
		private List<Map<String, Object>> mapList;
		public GetinviteList(int i) {
			index = i;
		}
		@Override
		protected String doInBackground(String... params) {
			if (index == DRAG_INDEX) {
				// page is changed on the worker thread before the request; a failed load-more
				// steps it back, so the next attempt retries that page.
				page = 1;
			} else {
				page++;
			}
			
			mapList = new ArrayList<Map<String, Object>>();
			
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			String url;
			if(type.equals("1")){
				String noticeid = "";
				String noticetype = "";
				// When only noticeid was passed, noticetype is null and goes into the URL as
				// "null".
				if(getIntent().getStringExtra("noticeid")!=null){
					noticeid = getIntent().getStringExtra("noticeid");
					noticetype = getIntent().getStringExtra("noticetype");
				}
				url = CommonUtil.SERVER_IP+"home.php?mod=space&do=threadcontact&type=1&androidflag=1&noticeid="+noticeid+"&noticetype="+noticetype+"&page="+page;
			}else{
				url = CommonUtil.SERVER_IP+"home.php?mod=space&do=threadcontact&type=2&androidflag=1&page="+page;
			}
			JSONObject json = jp.makeHttpRequest(url, "GET", pairs);
			if(json==null){
				Net=false;
				if(index==DRAG_MORE){
					page--;
				}
			}else{
				try{
					JSONObject data = json.getJSONObject("data");
					// Taken from every page, but it only reaches the adapter when a DRAG_INDEX
					// reload builds a new one.
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					// If an item throws, the items already added stay in mapList and the later
					// ones are skipped.
					for(int i=0;i<list.length();i++){
						JSONObject child = list.getJSONObject(i);
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("tid", child.get("tid"));
						map.put("otheruid", child.get("otheruid"));
						map.put("otherusername", child.get("otherusername"));
						map.put("dateline", child.get("dateline"));
						map.put("lastupdate", child.get("lastupdate"));
						map.put("lastmessage", child.get("lastmessage"));
						// Builds the avatar URL from otheruid at "middle" size instead of reading
						// an image field from the item.
						map.put("otherimage",CommonUtil.getImageUrl(child.get("otheruid").toString(), "middle"));
						mapList.add(map);
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
			return null;
		}
		
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if (Net == true) {
				if(index==DRAG_INDEX){
					// An empty first page shows the no-data text; an empty extra page just adds
					// nothing.
					if (mapList.size() == 0) {
						invite_list_content_nodata.setVisibility(View.VISIBLE);
					} else {
						invite_list_content_nodata.setVisibility(View.GONE);
					}
					SharedPreferences info = getSharedPreferences("userinfo",0);
					invite_list_content_pro.setVisibility(View.GONE);
					inviteListContentAdapter = new InviteListContentAdapter(InviteListContent.this, mapList ,formhash);
					invite_list_content_listview.setAdapter(inviteListContentAdapter);
					invite_list_content_listview.onRefreshComplete();
					// For example, nextpage "0" gives onLoadMoreComplete(true) and load-more
					// stops, while "2" gives false and more pages can be loaded.
					if (nextpage.equals("0")) {
						invite_list_content_listview.onLoadMoreComplete(true);
					}else{
						invite_list_content_listview.onLoadMoreComplete(false);
					}
				}else{
					// Appending to the adapter's own list and then notifying keeps the rows
					// already shown in place.
					inviteListContentAdapter.mList.addAll(mapList);
					inviteListContentAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						invite_list_content_listview.onLoadMoreComplete(true);
					}else{
						invite_list_content_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				// After a failure only a reload closes the refresh indicator; a failed load-more
				// makes no load-more completion call.
				if(index==DRAG_INDEX){
					invite_list_content_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
}
