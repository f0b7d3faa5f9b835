/*
 * Shows the special=6 thread search results for SearchAll.searchText in a pull-to-refresh list
 * backed by FindContentAdapter. GetSearchData does all the loading. Refresh and reload fetch page
 * 1 and replace the adapter, while load-more fetches the next page and appends to it. onResume
 * writes like changes recorded in MyApplication into the clicked row, and reloads when SearchAll's
 * text differs from the text last searched.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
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

public class SearchAllContent1 extends Activity implements DragListView.OnRefreshLoadingMoreListener {

	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private int DRAG_INDEX = 1;// 1为初始或刷新赋值
	private int DRAG_MORE = 2;// 2为加载更多赋值
	private int DRAG_LOAD = 3;// 3为重新搜索赋值
	/**
	 * Recreated on every refresh or reload; load-more appends to its mList.
	 */
	private FindContentAdapter findContentAdapter;
	private String special = "";
	private String uid = "";
	/**
	 * Holds data.nextpage from the latest successful page; "0" is passed to the list as
	 * onLoadMoreComplete(true).
	 */
	private String nextpage = "1";
	/**
	 * Reset to 1 for refresh and reload, incremented for load-more, and decremented again when
	 * that request gets no response.
	 */
	private int page = 1;
	/**
	 * Search text the shown results belong to; onResume reloads when SearchAll.searchText no
	 * longer matches it.
	 */
	private String firstSearch = "";

	private RelativeLayout find_content_pro;
	private TextView find_content_nodata;
	private DragListView find_content_listview;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_content);
		initAttr();
	}

	// 初始化数据
	private void initAttr() {
		find_content_nodata = (TextView) findViewById(R.id.find_content_nodata);
		// Overrides the empty-state text of the shared find_content layout with this screen's "no
		// articles found" message.
		find_content_nodata.setText("没有搜索到文章");
		find_content_pro = (RelativeLayout) findViewById(R.id.find_content_pro);
		find_content_listview = (DragListView) findViewById(R.id.find_content_listview);
		find_content_listview.setOnRefreshListener(this);

		uid = this.getSharedPreferences("userinfo", 0).getString("uid", "");
		firstSearch = SearchAll.searchText;
		if (commonUtil.isNetworkAvailable()) {
			// There is no user stage here; the first load goes straight to the thread request.
			new GetSearchData(DRAG_INDEX).execute();
		}
		
		find_content_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CommonUtil.hiddenSoftKeyBoard(SearchAll.search_all_edit);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applies the pending like state from MyApplication, where -1 and "-1" mean none. The size
		// check stops a stale position from indexing past the list.
		if (findContentAdapter != null && MyApplication.clickPosition != -1
				&& findContentAdapter.mList.size() > MyApplication.clickPosition) {
			if (!MyApplication.clickisLiked.equals("-1")) {
				findContentAdapter.mList.get(MyApplication.clickPosition).put("isliked", MyApplication.clickisLiked);
				findContentAdapter.mList.get(MyApplication.clickPosition).put("liketimes",
						MyApplication.clickCount + "");
				findContentAdapter.notifyDataSetChanged();
			}

			// Reset even when no like change was recorded, so the position is not reused on a
			// later resume.
			MyApplication.clickPosition = -1;
			MyApplication.clickisLiked = "-1";
			MyApplication.clickCount = -1;
		}

		// A changed search text triggers a reload from page 1 with the progress view shown.
		if (!firstSearch.equals(SearchAll.searchText)) {
			firstSearch = SearchAll.searchText;
			if (commonUtil.isNetworkAvailable()) {
				new GetSearchData(DRAG_LOAD).execute();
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
		// Offline, the refresh state is ended at once so the list does not stay in refresh.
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
		// Reloads for SearchAll's current text and records it, so onResume does not reload a
		// second time.
		if (commonUtil.isNetworkAvailable()) {
			firstSearch = SearchAll.searchText;
			new GetSearchData(DRAG_LOAD).execute();
		}
	}
	
	class GetSearchData extends AsyncTask<String, String, String> {
		boolean Net = true;
		private int index = 0;
		private List<Map<String, Object>> mapList;

		public GetSearchData(int i) {
			index = i;
			// Only a reload makes the progress view visible; onPostExecute hides it on both
			// success and failure.
			if(index == DRAG_LOAD){
				find_content_pro.setVisibility(View.VISIBLE);
			}
		}

		protected String doInBackground(String... args) {
			// Refresh and reload restart at page 1. Load-more advances the shared page counter,
			// and a failed request steps it back.
			if (index == DRAG_INDEX || index == DRAG_LOAD) {
				page = 1;
			} else {
				page++;
			}

			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Only the search text is URL-encoded. The page number and formhash go in the query
			// string, and the POST parameter list is empty.
			String GetDataUrl = CommonUtil.SERVER_IP + "search.php?mod=thread&srchtxt=" + Uri.encode(SearchAll.searchText)
					+ "&special=6&formhash=" + SearchAll.formhash + "&searchsubmit=true&androidflag=1&page=" + page
					+ "&searchTag=";
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "POST", params);
			if (json == null) {
				Net = false;
				if (index == DRAG_MORE) {
					page--;
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					nextpage = data.get("nextpage").toString();
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject user = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						// Every row is marked "1"; there is no user list here to mark a last row
						// differently.
						map.put("index", "1");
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
					// The empty message depends only on the thread rows, with no user list to
					// consider.
					if (mapList.size() == 0) {
						find_content_nodata.setVisibility(View.VISIBLE);
						find_content_listview.setVisibility(View.GONE);
					} else {
						find_content_nodata.setVisibility(View.GONE);
						find_content_listview.setVisibility(View.VISIBLE);
					}

					// A new adapter replaces the old one, so rows from earlier pages are dropped
					// on refresh or reload.
					findContentAdapter = new FindContentAdapter(SearchAllContent1.this, mapList, SearchAll.formhash);
					find_content_listview.setAdapter(findContentAdapter);
					find_content_listview.onRefreshComplete();
					if (nextpage.equals("0")) {
						find_content_listview.onLoadMoreComplete(true);
					} else {
						find_content_listview.onLoadMoreComplete(false);
					}
				} else {// 加载更多的数据
					// Needs an adapter from an earlier refresh or reload to append to.
					findContentAdapter.mList.addAll(mapList);
					findContentAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						find_content_listview.onLoadMoreComplete(true);
					} else {
						find_content_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				
				// On failure the progress view is hidden whatever the index, including a failed
				// load-more.
				find_content_pro.setVisibility(View.GONE);
				if (index == DRAG_MORE) {
					find_content_listview.onLoadMoreComplete(false);
				} else {
					find_content_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
				
			}
		}
	}

}
