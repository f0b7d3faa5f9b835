/*
 * Shows thread search results for the text held in SearchAll.searchText as a list that supports
 * pull-to-refresh and load-more. Every load runs through the inner task GetTheyData. Its mode
 * decides whether the page resets to 1 or moves forward, and whether onPostExecute builds a new
 * adapter or appends to the current one. The activity fields page, nextpage and formhash are
 * shared state: the background task writes them, and the next request and adapter read them.
 * onCreate, onResume, Refere and the list callbacks only start tasks, and each does so only after
 * the network check passes.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//现在那边的人
public class SearchAllThey extends Activity implements
		DragListView.OnRefreshLoadingMoreListener {

	// RelativeLayout 状态提示
	private RelativeLayout index_main_they_top_layout;
	// 列表
	private DragListView index_main_they_listview;
	/**
	 * A DRAG_MORE result is appended to this adapter's mList, so a DRAG_INDEX or DRAG_LOAD result
	 * must have built the adapter before any load-more finishes.
	 */
	private IndexMainTheyAdapter indexMainTheyAdapter;
	// 立即成为他们
	private TextView index_main_they_become;
	// 进度条
	private RelativeLayout index_main_they_pro;
	// 没有数据
	private TextView index_main_they_nodata;

	// 上拉有关
	private int DRAG_INDEX = 1;
	/**
	 * DRAG_MORE moves page forward by one, while DRAG_INDEX and DRAG_LOAD reset it to 1; DRAG_LOAD
	 * also shows the progress overlay, which its task's constructor does.
	 */
	private int DRAG_MORE = 2;
	// 加载
	private int DRAG_LOAD = 3;

	// 当前页
	private int page = 1;
	// 是否有下页0没有1有
	private String nextpage = "0";
	// formhash ...getString("formhash")
	private String formhash = "";
	// JSONParser
	private JSONParser jp = new JSONParser(this);

	// CommonUtil
	private CommonUtil commonUtil = new CommonUtil(this);
	// uid
	private String uid = "";

	// 当前列表对应的搜索内容
	private String firstSearch = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_main_they);
		// Runs after setContentView because findViewById can only return views from the inflated
		// layout.
		initAttr();
		if (commonUtil.isNetworkAvailable()) {
			// 去刷新全部
			new GetTheyData(DRAG_INDEX).execute();
		}

	}

	/**
	 * Records uid and firstSearch as the baselines that onResume compares against to decide
	 * whether to reload.
	 */
	private void initAttr() {
		// uid
		uid = getSharedPreferences("userinfo", 0).getString("uid", "");
		// RelativeLayout 状态提示
		index_main_they_top_layout = (RelativeLayout) findViewById(R.id.index_main_they_top_layout);
		// 列表
		index_main_they_listview = (DragListView) findViewById(R.id.index_main_they_listview);
		// 下拉刷新
		index_main_they_listview.setOnRefreshListener(this);
		// 立即成为他们
		index_main_they_become = (TextView) findViewById(R.id.index_main_they_become);
		// 进度条
		index_main_they_pro = (RelativeLayout) findViewById(R.id.index_main_they_pro);
		// 没有数据
		index_main_they_nodata = (TextView) findViewById(R.id.index_main_they_nodata);
		// 立即成为他们
		index_main_they_become.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SearchAllThey.this,
						BecomeThey.class);
				startActivity(intent);
			}
		});
		// 隐藏top提示
		index_main_they_top_layout.setVisibility(View.GONE);

		// onCreate时搜索的内容セット
		firstSearch = SearchAll.searchText;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 判断是否有登陆
		SharedPreferences sp = getSharedPreferences("userinfo", 0);
		// Reloads page 1 only when the stored uid differs from the one last seen, for example
		// after a login or logout while this screen was in the background.
		if (!uid.equals(sp.getString("uid", ""))) {
			uid = sp.getString("uid", "");
			if (commonUtil.isNetworkAvailable()) {
				// 去刷新全部
				new GetTheyData(DRAG_INDEX).execute();
			}
		}
		// 判断是否是进入该Activity时的内容是否一致
		if (!firstSearch.equals(SearchAll.searchText)) {
			// 去搜索
			firstSearch = SearchAll.searchText;
			// firstSearch is updated before the load starts, so a later resume with the same text
			// does not start another search.
			if (commonUtil.isNetworkAvailable()) {
				// 带进度条重新加载
				new GetTheyData(DRAG_LOAD).execute();
			}
		}
		// Starts the analytics session for this screen on every resume.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			// 去刷新全部
			new GetTheyData(DRAG_INDEX).execute();
		} else {
			// No task starts while offline, so the refresh header has to be dismissed here or it
			// would keep spinning.
			index_main_they_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			// 去加载下一页
			new GetTheyData(DRAG_MORE).execute();
		}
	}

	// 从外部调用的方法
	public void Refere() {
		// Storing the current text in firstSearch here keeps the next onResume from repeating the
		// same search.
		if (commonUtil.isNetworkAvailable()) {
			// 去搜索
			firstSearch = SearchAll.searchText;
			new GetTheyData(DRAG_LOAD).execute();
		}
	}

	// 获取列表
	class GetTheyData extends AsyncTask<String, String, String> {

		// 加载方式：刷新全部、上拉加载或带进度条加载
		private int index;
		// 是否联网
		boolean Net = true;
		/**
		 * Created fresh by each task in doInBackground and read on the UI thread in onPostExecute,
		 * so results never mix between tasks.
		 */
		private List<Map<String, Object>> mapList;

		public GetTheyData(int index) {
			this.index = index;
			// The constructor runs on the calling UI thread, so the overlay becomes visible before
			// the request is sent.
			if (index == DRAG_LOAD) {
				index_main_they_pro.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected String doInBackground(String... arg0) {
			// For example, if page 2 is showing, DRAG_MORE requests page=3, while a refresh or
			// DRAG_LOAD requests page=1 again.
			if (index == DRAG_INDEX || index == DRAG_LOAD) {
				// 当前页为1
				page = 1;
			} else {
				// 当前页+1
				page = page + 1;
			}
			// mapList
			mapList = new ArrayList<Map<String, Object>>();

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// 拼接请求地址
			String GetDataUrl = CommonUtil.SERVER_IP
					+ "search.php?mod=thread&srchtxt=" + Uri.encode(SearchAll.searchText)
					+ "&special=11&formhash=" + SearchAll.formhash
					+ "&searchsubmit=true&androidflag=1&page=" + page
					+ "&searchTag=";

			// 发送请求
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "POST", params);
			// A null reply is treated as no network; Net stays false and onPostExecute shows the
			// network prompt instead of filling the list.
			if (json == null) {
				Net = false;
			} else {
				// formhash and nextpage are written to the activity fields. If parsing throws
				// partway, Net stays true and mapList keeps only the rows parsed before the error.
				try {
					// 解析json的data部分
					JSONObject c = json.getJSONObject("data");
					// 登陆后返回的验证码
					formhash = c.getString("formhash");
					// 是否有下一页0没有1有
					nextpage = c.get("nextpage").toString();
					// list部分
					JSONArray list = c.getJSONArray("list");

					// Each row is copied into a map for the adapter, and the image path gets the
					// SERVER_IP prefix so the adapter receives a full address.
					for (int i = 0; i < list.length(); i++) {
						JSONObject d = list.getJSONObject(i);
						// 定义为map
						Map<String, Object> map = new HashMap<String, Object>();

						// tid
						map.put("tid", d.get("tid"));
						// authorid
						map.put("authorid", d.get("authorid"));
						// author
						map.put("author", d.get("author"));
						// dateline
						map.put("dateline", d.get("dateline"));
						// subject
						map.put("subject", d.get("subject"));
						// replies
						map.put("replies", d.get("replies"));
						// liketimes
						map.put("liketimes", d.get("liketimes"));
						// special
						map.put("special", d.get("special"));
						// isliked
						map.put("isliked", d.get("isliked"));
						// image
						map.put("image", CommonUtil.SERVER_IP
								+ d.get("image").toString());
						// peopleintro
						map.put("peopleintro", d.get("peopleintro"));
						// peopleuid
						map.put("peopleuid", d.get("peopleuid"));
						// peoplecompany
						map.put("peoplecompany", d.get("peoplecompany"));
						// peopleposition
						map.put("peopleposition", d.get("peopleposition"));

						// list添加map
						mapList.add(map);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The result is unused; onPostExecute reads the task's fields and the activity's
			// fields instead.
			return null;
		}

		@Override
		protected void onPostExecute(String arg0) {
			super.onPostExecute(arg0);

			// Net is also true when the reply did not parse, and in that case mapList may be
			// empty.
			if (Net) {
				// 进度条
				index_main_they_pro.setVisibility(RelativeLayout.GONE);
				if (index == DRAG_INDEX || index == DRAG_LOAD) {
					// On a first-page load an empty result hides the list and shows the no-data
					// text.
					if (mapList.size() == 0) {
						// 没有数据
						index_main_they_nodata.setVisibility(View.VISIBLE);
						index_main_they_listview.setVisibility(View.GONE);
					} else {
						// 有数据
						index_main_they_nodata.setVisibility(View.GONE);
						index_main_they_listview.setVisibility(View.VISIBLE);
					}
					indexMainTheyAdapter = new IndexMainTheyAdapter(
							SearchAllThey.this, mapList, formhash);
					// 设置adapter
					index_main_they_listview.setAdapter(indexMainTheyAdapter);
					// 下拉完成
					index_main_they_listview.onRefreshComplete();
					// 设置是否完全加载
					if (nextpage.equals("0")) {
						// A nextpage of "0" marks the last page, so passing true ends load-more;
						// any other value, such as "1", leaves it enabled.
						index_main_they_listview.onLoadMoreComplete(true);
					} else {
						index_main_they_listview.onLoadMoreComplete(false);
					}
				} else {
					// 插入集合
					indexMainTheyAdapter.mList.addAll(mapList);
					// 刷新列表
					indexMainTheyAdapter.notifyDataSetChanged();
					// 设置是否完全加载
					if (nextpage.equals("0")) {
						index_main_they_listview.onLoadMoreComplete(true);
					} else {
						index_main_they_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				// The overlay is hidden on failure as well, because a DRAG_LOAD task showed it
				// from its constructor.
				index_main_they_pro.setVisibility(RelativeLayout.GONE);
				if (index == DRAG_MORE) {
					// Undoes the page advance made in doInBackground, so the next try asks for the
					// same page: if page 3 failed, page goes back to 2 and the next load-more
					// requests 3 again.
					page = page - 1;
					index_main_they_listview.onLoadMoreComplete(false);
				} else {
					index_main_they_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
}
