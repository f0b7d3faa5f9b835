/*
 * Shows forum search results for the text held in SearchAll.searchText in a DragListView, which
 * calls back into onRefresh and onLoadMore. Every load runs through the inner GetSearchData task.
 * Its mode (DRAG_INDEX, DRAG_MORE or DRAG_LOAD) decides whether the page counter is reset or
 * advanced, and whether the rows replace the adapter or are appended to it. firstSearch records
 * the text that was last loaded, so onResume reloads only when the shared text has changed.
 * onResume also copies like state left in MyApplication's static click fields into the matching
 * row.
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

//搜索产品的listActivity
public class SearchAllContent2 extends Activity implements DragListView.OnRefreshLoadingMoreListener {

	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);

	/**
	 * Load modes for GetSearchData: 1 is the first load or a pull-to-refresh, 2 fetches the next
	 * page, and 3 reloads page 1 while the progress overlay is shown.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	private int DRAG_LOAD = 3;
	private String special = "";
	private String uid = "";
	/**
	 * Text of the last nextpage value from the server; "0" leads to onLoadMoreComplete(true) and
	 * any other value to false.
	 */
	private String nextpage = "1";
	/**
	 * Page number of the latest request; modes 1 and 3 set it to 1 and mode 2 adds one.
	 */
	private int page = 1;
	/**
	 * Search text the current rows were loaded for, compared with SearchAll.searchText on each
	 * resume.
	 */
	private String firstSearch = "";
	private DragListView find_content_listview;
	private FindContentAdapter findContentAdapter;
	private RelativeLayout find_content_pro;
	private TextView find_content_nodata;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_content);
		initAttr();
	}

	private void initAttr() {
		find_content_nodata = (TextView) findViewById(R.id.find_content_nodata);
		find_content_nodata.setText("没有搜索到产品");
		find_content_pro = (RelativeLayout) findViewById(R.id.find_content_pro);
		find_content_listview = (DragListView) findViewById(R.id.find_content_listview);
		find_content_listview.setOnRefreshListener(this);
		uid = getSharedPreferences("userinfo", 0).getString("uid", "");
		firstSearch = SearchAll.searchText;
		// Without network no request is made here; a pull-to-refresh, Refere or a changed search
		// text starts the load later.
		if (commonUtil.isNetworkAvailable()) {
			new GetSearchData(DRAG_INDEX).execute();
		}
		find_content_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Tapping a row here only hides the soft keyboard of the shared search box.
				CommonUtil.hiddenSoftKeyBoard(SearchAll.search_all_edit);
			};
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The click fields are used only when an adapter exists and the stored position lies
		// inside its list; for example, clickPosition 4 with 3 rows leaves them unchanged.
		if (findContentAdapter != null && MyApplication.clickPosition != -1 && findContentAdapter.mList.size() > MyApplication.clickPosition) {
			// When clickisLiked is "-1" the row is not touched, but the fields are still reset
			// below.
			if (!MyApplication.clickisLiked.equals("-1")) {
				findContentAdapter.mList.get(MyApplication.clickPosition).put("isliked", MyApplication.clickisLiked);
				findContentAdapter.mList.get(MyApplication.clickPosition).put("liketimes", MyApplication.clickCount + "");
				findContentAdapter.notifyDataSetChanged();
			}
			// Resetting to -1 keeps the same change from being applied again on the next resume.
			MyApplication.clickPosition = -1;
			MyApplication.clickisLiked = "-1";
			MyApplication.clickCount = -1;
		}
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

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetSearchData(DRAG_INDEX).execute();
		} else {
			// Ends the pull animation here because no task will run to call onRefreshComplete.
			find_content_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetSearchData(DRAG_MORE).execute();
		}
	}

	// 请求搜索数据
	class GetSearchData extends AsyncTask<String, String, String> {
		/**
		 * Set to false only when makeHttpRequest returns null; a parse error leaves it true.
		 */
		boolean Net = true;
		private int index;
		/**
		 * Rows are built on the background thread and read in onPostExecute on the UI thread.
		 */
		private List<Map<String, Object>> mapList;

		public GetSearchData(int index) {
			this.index = index;
			// The constructor runs on the caller's thread, so the overlay appears before the
			// request starts, and only for mode 3.
			if (index == DRAG_LOAD) {
				find_content_pro.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Example: from page 2 a load-more asks for page 3, while a refresh or a new-text load
			// goes back to page 1.
			if (index == DRAG_INDEX || index == DRAG_LOAD) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// special=7 limits results to this tab's content type. The search text is URL-encoded
			// before it is appended.
			String url = CommonUtil.SERVER_IP + "search.php?mod=thread&srchtxt=" + Uri.encode(SearchAll.searchText) + "&special=7&formhash=" + SearchAll.formhash
					+ "&searchsubmit=true&androidflag=1&page=" + page + "&searchTag=";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				Net = false;
				if (index == DRAG_MORE) {
					// Undoes the increment so the next load-more asks for the same page again, for
					// example 3 back to 2.
					page--;
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// If parsing throws, nextpage keeps its earlier value and any rows added
					// before the failure stay in mapList.
					nextpage = data.get("nextpage").toString();
					JSONArray arrayList = data.getJSONArray("list");
					for (int j = 0; j < arrayList.length(); j++) {
						JSONObject d = arrayList.getJSONObject(j);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("index", "1");
						map.put("tid", d.get("tid"));// 主题ID
						map.put("subject", d.get("subject"));// 主题标题
						map.put("replies", d.get("replies"));// 回复数
						map.put("liketimes", d.get("liketimes"));// 顶操作
						map.put("collections", d.get("collections"));// 喜欢操作
						map.put("authorid", d.get("authorid"));// 作者id
						map.put("author", d.get("author"));// 作者名
						map.put("dateline", d.get("dateline"));// 日期
						map.put("fid", d.get("fid"));// 版块ID
						map.put("special", d.get("special"));// 主题分类
						map.put("specialname", d.get("specialname"));// 主题分类名称
						map.put("message", d.get("message"));// 内容
						map.put("isliked", d.get("isliked"));//按钮颜色
						map.put("threadsrclink", d.get("threadsrclink"));//最热今日帖中判断是否有文章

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
				if (index == DRAG_INDEX || index == DRAG_LOAD) {
					find_content_pro.setVisibility(View.GONE);
					// An empty first page shows the no-data text instead of the list; the adapter
					// is still replaced.
					if (mapList.size() == 0) {
						find_content_nodata.setVisibility(View.VISIBLE);
						find_content_listview.setVisibility(View.GONE);
					} else {
						find_content_nodata.setVisibility(View.GONE);
						find_content_listview.setVisibility(View.VISIBLE);
					}
					// A new adapter drops all earlier rows, so a refresh or a new-text load starts
					// the list over.
					findContentAdapter = new FindContentAdapter(SearchAllContent2.this, mapList,SearchAll.formhash);
					find_content_listview.setAdapter(findContentAdapter);
					find_content_listview.onRefreshComplete();
					if (nextpage.equals("0")) {
						find_content_listview.onLoadMoreComplete(true);
					} else {
						find_content_listview.onLoadMoreComplete(false);
					}
				} else {
					// Mode 2 appends to the existing adapter's list rather than replacing it.
					findContentAdapter.mList.addAll(mapList);
					findContentAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						find_content_listview.onLoadMoreComplete(true);
					} else {
						find_content_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				find_content_pro.setVisibility(View.GONE);
				// A failure ends only the interaction that started this task: load-more with
				// false, otherwise the refresh.
				if (index == DRAG_MORE) {
					find_content_listview.onLoadMoreComplete(false);
				} else {
					find_content_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
	/**
	 * Reloads page 1 for the current shared text and stores it in firstSearch first, so the next
	 * onResume does not load the same text again.
	 */
	public void Refere(){
		if (commonUtil.isNetworkAvailable()) {
			firstSearch = SearchAll.searchText;
			new GetSearchData(DRAG_LOAD).execute();
		}
	}
}
