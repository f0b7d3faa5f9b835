/*
 * Runs a two-stage search for the text held in SearchAll.searchText and shows the results in a
 * pull-to-refresh list. GetUserData first fetches the request with special=11 into userList. On
 * success it starts GetSearchData with the same index, which fetches one page of threads with
 * special=-1. Refresh and reload build a new SearchAllContentAdapter from that page and userList;
 * load-more appends to the existing adapter. When no thread matches but userList has entries, a
 * header strip of avatars is shown instead. onResume copies like changes recorded in MyApplication
 * into the clicked row, and reruns the full search when SearchAll's text has changed.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAllContent extends Activity implements DragListView.OnRefreshLoadingMoreListener {
	
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private int DRAG_INDEX = 1;// 1为初始或刷新赋值
	private int DRAG_MORE = 2;// 2为加载更多赋值
	private int DRAG_LOAD = 3;// 3为重新搜索赋值
	/**
	 * Written by GetUserData on a background thread and read by GetSearchData, both to mark rows
	 * and to build the header. GetUserData assigns a new list on each run rather than clearing the
	 * old one.
	 */
	private List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
	private SearchAllContentAdapter searchAllContentAdapter;
	private String special = "";
	private String uid = "";
	/**
	 * Set from data.nextpage on each successful page. The value "0" is passed to the list as
	 * onLoadMoreComplete(true), and anything else as false.
	 */
	private String nextpage = "1";
	/**
	 * Page number sent with the thread request. It is reset to 1 for refresh and reload,
	 * incremented for load-more, and rolled back when that load-more gets no response.
	 */
	private int page = 1;
	/**
	 * Search text the shown results were fetched for; onResume compares it with
	 * SearchAll.searchText to decide whether to search again.
	 */
	private String firstSearch = "";
	
	private RelativeLayout find_content_layout;
	private RelativeLayout find_content_pro;
	private TextView find_content_nodata;
	private DragListView find_content_listview;
	private LinearLayout search_all_content_header_users_layout;
	private LinearLayout search_all_content_header_users;
	private TextView search_all_content_header_more;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_content);
		initAttr();
	}

	// 初始化数据
	private void initAttr() {
		find_content_layout = (RelativeLayout) findViewById(R.id.find_content_layout);
		find_content_pro = (RelativeLayout) findViewById(R.id.find_content_pro);
		find_content_nodata = (TextView) findViewById(R.id.find_content_nodata);
		find_content_listview = (DragListView) findViewById(R.id.find_content_listview);
		find_content_listview.setOnRefreshListener(this);
		// The header is attached here, before GetSearchData sets any adapter.
		initHeader();

		uid = this.getSharedPreferences("userinfo", 0).getString("uid", "");
		firstSearch = SearchAll.searchText;
		// The first load goes through GetUserData, which chains into GetSearchData; offline, no
		// request is made.
		if (commonUtil.isNetworkAvailable()) {
			new GetUserData(DRAG_INDEX).execute();
		}
		
		find_content_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Tapping a row only hides the soft keyboard of SearchAll's search field.
				CommonUtil.hiddenSoftKeyBoard(SearchAll.search_all_edit);
			}
		});
	}
	
	private void initHeader(){
		// Inflated without a parent; it holds the avatar strip shown above the thread rows.
		View view =  LayoutInflater.from(SearchAllContent.this).inflate(R.layout.search_all_content_header, null);
		search_all_content_header_users_layout = (LinearLayout) view.findViewById(R.id.search_all_content_header_users_layout);
		search_all_content_header_users = (LinearLayout) view.findViewById(R.id.search_all_content_header_users);
		search_all_content_header_more = (TextView) view.findViewById(R.id.search_all_content_header_more);
		find_content_listview.addHeaderView(view);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Applies the like state held in MyApplication's static fields, where -1 and "-1" mean
		// nothing is pending. The size check keeps a stale position from indexing past the current
		// list.
		if(searchAllContentAdapter != null && MyApplication.clickPosition != -1 && searchAllContentAdapter.mList.size() > MyApplication.clickPosition){
			if(!MyApplication.clickisLiked.equals("-1")){
				searchAllContentAdapter.mList.get(MyApplication.clickPosition).put("isliked", MyApplication.clickisLiked);
				searchAllContentAdapter.mList.get(MyApplication.clickPosition).put("liketimes", MyApplication.clickCount + "");
				searchAllContentAdapter.notifyDataSetChanged();
			}
			
			// The shared fields are reset even when no like change was recorded, so the same
			// position is not applied again later.
			MyApplication.clickPosition = -1;
			MyApplication.clickisLiked = "-1";
			MyApplication.clickCount = -1;
		}
		
		// SearchAll's text changed while this screen was away. The full search (users, then
		// threads) reruns with the progress view shown.
		if(!firstSearch.equals(SearchAll.searchText)){
			firstSearch = SearchAll.searchText;
			if (commonUtil.isNetworkAvailable()) {
				new GetUserData(DRAG_LOAD).execute();
			}
		}
		
		MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
         super.onPause();
         MobclickAgent.onPause(this);
    }

	/**
	 * 下拉刷新
	 */
	public void onRefresh() {
		// Pull-to-refresh reloads only the threads from page 1 and reuses the userList from the
		// last GetUserData.
		if (commonUtil.isNetworkAvailable()) {
			new GetSearchData(DRAG_INDEX).execute();
		} else {
			find_content_listview.onRefreshComplete();
		}
	}

	/**
	 * 点击执行更多操作
	 */
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetSearchData(DRAG_MORE).execute();
		}
	}

	/*刷新页面*/
    public void Refere() {     
		// Reruns the full search for SearchAll's current text and records that text, so onResume
		// does not repeat the search.
		if (commonUtil.isNetworkAvailable()) {
			firstSearch = SearchAll.searchText;
			new GetUserData(DRAG_LOAD).execute();
		}
	}
	
	/**
	 * Fetches one page of thread results into its own mapList. page is a field shared between
	 * tasks. Overlapping tasks therefore race on it.
	 */
	class GetSearchData extends AsyncTask<String, String, String> {
		/**
		 * Cleared when the request returns no JSON; onPostExecute then takes the failure branch.
		 */
		boolean Net = true;
		private int index = 0;
		private List<Map<String, Object>> mapList;

		public GetSearchData(int i) {
			index = i;
		}

		protected String doInBackground(String... args) {
			// Refresh and reload both restart at page 1. Only load-more moves the counter forward,
			// and it is stepped back below if no response arrives.
			if (index == DRAG_INDEX || index == DRAG_LOAD) {
				page = 1;
			} else {
				page++;
			}

			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Only the search text is URL-encoded; formhash is appended as it is. All parameters
			// go in the query string, and the POST parameter list is empty.
			String GetDataUrl = CommonUtil.SERVER_IP + "search.php?mod=thread&srchtxt=" + Uri.encode(SearchAll.searchText)
					+ "&special=-1&formhash=" + SearchAll.formhash + "&searchsubmit=true&androidflag=1&page=" + page + "&searchTag=";
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "POST", params);
			if (json == null) {
				Net = false;
				if (index == DRAG_MORE) {
					page--;
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// Each successful page overwrites this, so the latest response decides whether
					// more pages exist.
					nextpage = data.get("nextpage").toString();
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject user = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						// Example: page 1 with 20 results and at least one user marks row 19, the
						// last, with index "9". Every other row, and every row on later pages or
						// with no users, gets "1".
						if(page == 1 && i == list.length() - 1 && userList.size() > 0){
							map.put("index", "9");
						}else{
							map.put("index", "1");
						}
						
						map.put("tid", user.get("tid"));
						map.put("subject", user.get("subject"));
						map.put("replies", user.get("replies"));
						map.put("liketimes", user.get("liketimes"));
						map.put("collections", user.get("collections"));
						map.put("authorid", user.get("authorid"));
						map.put("author", user.get("author"));
						map.put("dateline", user.get("dateline"));
						map.put("fid", user.get("fid"));
						map.put("special", user.get("special"));
						map.put("specialname", user.get("specialname"));
						map.put("message", user.get("message"));
						map.put("isliked", user.get("isliked"));
						map.put("threadsrclink", user.get("threadsrclink"));
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				if (index == DRAG_INDEX || index == DRAG_LOAD) {// 初始化以及下拉刷新的数据
					find_content_pro.setVisibility(View.GONE);
					// The empty message appears only when both the threads and the users came back
					// empty.
					if (mapList.size() == 0 && userList.size() == 0) {
						find_content_nodata.setVisibility(View.VISIBLE);
						find_content_listview.setVisibility(View.GONE);
					} else {
						find_content_nodata.setVisibility(View.GONE);
						find_content_listview.setVisibility(View.VISIBLE);
					}

					// Users are shown in the header only when no thread matched. With threads
					// present, the users reach the adapter through userList instead.
					if(mapList.size() == 0 && userList.size() > 0){
						search_all_content_header_users_layout.setVisibility(View.VISIBLE);
						// Cleared before refilling, so repeated searches do not stack avatars.
						search_all_content_header_users.removeAllViews();
						
						for(int i = 0; i < userList.size(); i ++){
							View view = LayoutInflater.from(SearchAllContent.this).inflate(R.layout.search_all_content_user_item, null);
							ImageView sacui_photo = (ImageView) view.findViewById(R.id.sacui_photo);
							TextView sacui_name = (TextView) view.findViewById(R.id.sacui_name);
							sacui_photo.setImageResource(R.drawable.noavatar_small);
							// The placeholder is set first, then ImageLoader is given the photo
							// URL built by GetUserData.
							ImageLoader.getInstance(SearchAllContent.this).addTask(userList.get(i).get("userphoto").toString(), sacui_photo);
							sacui_name.setText(userList.get(i).get("username").toString());
							
							// Copied to a final local so each avatar's listener reads its own
							// entry's tid.
							final int position = i;
							sacui_photo.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent(SearchAllContent.this, TheyDetail2.class);
									intent.putExtra("tid", userList.get(position).get("tid").toString());
									startActivity(intent);
								}
							});
							
							// Set again on each pass, so the last listener stays; tapping the
							// header area switches SearchAll's tab host to tab 4.
							search_all_content_header_users_layout.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									SearchAll.tabHost.setCurrentTab(4);
								}
							});
							
							search_all_content_header_users.addView(view);
						}
						
					}else{
						search_all_content_header_users_layout.setVisibility(View.GONE);
					}
					
					// A fresh adapter replaces the old one on refresh or reload, so pages loaded
					// earlier are dropped.
					searchAllContentAdapter = new SearchAllContentAdapter(SearchAllContent.this, mapList, SearchAll.formhash, userList);
					find_content_listview.setAdapter(searchAllContentAdapter);
					find_content_listview.onRefreshComplete();
					if(nextpage.equals("0")){
						find_content_listview.onLoadMoreComplete(true);
					}else{
				        find_content_listview.onLoadMoreComplete(false);
					}
				} else {// 加载更多的数据
					// Load-more appends to the adapter's mList, which needs an earlier refresh or
					// reload to have created the adapter.
					searchAllContentAdapter.mList.addAll(mapList);
					searchAllContentAdapter.notifyDataSetChanged();
					if(nextpage.equals("0")){
						find_content_listview.onLoadMoreComplete(true);
					}else{
				        find_content_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				// A failed load-more only resets the footer state; a failed refresh or reload also
				// hides the progress view and ends the refresh.
				if (index == DRAG_MORE) {
					find_content_listview.onLoadMoreComplete(false);
				} else {
					find_content_pro.setVisibility(View.GONE);
					find_content_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
	
	/**
	 * First stage of a full search. It fetches the special=11 results into userList, and on
	 * success starts GetSearchData with the same index. Only a reload shows the progress view,
	 * which is hidden again by GetSearchData or by this task's failure path.
	 */
	class GetUserData extends AsyncTask<String, String, String> {
		boolean Net = true;
		int index = 0;

		public GetUserData(int i) {
			index = i;
			if(index == DRAG_LOAD){
				find_content_pro.setVisibility(View.VISIBLE);
			}
		}

		protected String doInBackground(String... args) {
			// Replaced before the request, so a failed request leaves userList empty rather than
			// holding the previous search's users.
			userList = new ArrayList<Map<String, Object>>();

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = CommonUtil.SERVER_IP + "search.php?mod=thread&srchtxt=" + Uri.encode(SearchAll.searchText)
					+ "&special=11&formhash=" + SearchAll.formhash + "&searchsubmit=true&androidflag=1&searchTag=";
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "POST", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject user = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("tid", user.get("tid"));
						map.put("username", user.get("subject"));
						// The photo URL is the server address followed by the image field.
						map.put("userphoto", CommonUtil.SERVER_IP + user.get("image"));
						userList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// Threads are fetched only after userList is complete, because GetSearchData reads
				// it to mark rows and to build the header.
				new GetSearchData(index).execute();
			} else {
				// On failure the thread request is skipped entirely.
				find_content_pro.setVisibility(View.GONE);
				commonUtil.setNetworkMethod();
			}
		}
	}
}
