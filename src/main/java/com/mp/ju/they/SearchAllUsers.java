/*
 * Shows member search results for SearchAll.searchText in a list that supports pull-to-refresh and
 * load-more, with MyFollowPersonAdapter rendering the rows. The inner task GetTheyData has two
 * modes. DRAG_INDEX fetches page 1 into a new adapter, and DRAG_MORE fetches the next page and
 * appends it. The activity fields page, nextpage and formhash are shared between tasks and the UI.
 * onCreate only wires up the views. Loads start from onResume, Refere and the list callbacks, each
 * only after the network check passes.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

//搜他的人
public class SearchAllUsers extends Activity implements
		DragListView.OnRefreshLoadingMoreListener {

	// RelativeLayout 状态提示
	private RelativeLayout index_main_they_top_layout;
	// 列表
	private DragListView index_main_they_listview;
	/**
	 * A DRAG_MORE result is appended to this adapter's mList, so a DRAG_INDEX result must have
	 * built the adapter first.
	 */
	private MyFollowPersonAdapter indexMainTheyAdapter;
	// 立即成为他们
	private TextView index_main_they_become;
	// 进度条
	private RelativeLayout index_main_they_pro;
	// 上拉有关
	private int DRAG_INDEX = 1;
	/**
	 * DRAG_MORE requests page+1; DRAG_INDEX resets page to 1 and replaces the adapter.
	 */
	private int DRAG_MORE = 2;
	// 当前页
	private int page = 1;
	// 是否有下页0没有1有
	private String nextpage = "0";
	// Handler
	public static Handler handler;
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
		// Only wires up the views; no request is sent until onResume or a list callback runs.
		initAttr();

	}

	// 搜索之后刷新
	public void Refere() {
		if (commonUtil.isNetworkAvailable()) {
			// 去刷新全部
			new GetTheyData(DRAG_INDEX).execute();
		}
	}

	/**
	 * Records uid and firstSearch as the baselines that onResume compares with the current values.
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
		// 立即成为他们
		index_main_they_become.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(SearchAllUsers.this,
						BecomeThey.class);
				startActivity(intent);
			}
		});
		// 隐藏top提示
		index_main_they_top_layout.setVisibility(View.GONE);

		// onCreate时搜索的内容セット
		firstSearch = SearchAll.searchText;
	}

	// 创建收到消息后重新搜索的Handler
	private void getSelect() {
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// 去搜索
				firstSearch = SearchAll.searchText;
				if (commonUtil.isNetworkAvailable()) {
					// 去刷新全部
					new GetTheyData(DRAG_INDEX).execute();
				}
				super.handleMessage(msg);
			}
		};

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 判断是否有登陆
		SharedPreferences sp = getSharedPreferences("userinfo", 0);
		// Reloads page 1 when the stored uid differs from the one last seen, for example after a
		// login or logout elsewhere.
		if (!uid.equals(sp.getString("uid", ""))) {
			uid = sp.getString("uid", "");
			if (commonUtil.isNetworkAvailable()) {
				// 去刷新全部
				new GetTheyData(DRAG_INDEX).execute();
			}
		}
		// 判断是否是进入该Activity时的内容是否一致
		if (firstSearch.equals(SearchAll.searchText)) {
			// 去搜索
			firstSearch = SearchAll.searchText;
			if (commonUtil.isNetworkAvailable()) {
				// 去刷新全部
				new GetTheyData(DRAG_INDEX).execute();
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
			// No task runs while offline, so the refresh header is dismissed here directly.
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

	// 获取列表
	class GetTheyData extends AsyncTask<String, String, String> {

		// 加载方式：刷新全部或上拉加载
		private int index;
		// 是否联网
		boolean Net = true;
		/**
		 * Created fresh by each task in doInBackground and read on the UI thread in onPostExecute.
		 */
		private List<Map<String, Object>> mapList;

		public GetTheyData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// For example, with page 2 showing, DRAG_MORE requests page=3, and DRAG_INDEX goes
			// back to page=1.
			if (index == DRAG_INDEX) {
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
					+ "forum.php?mod=searchmember&searchsubmit=1&searchkey="
					+ Uri.encode(SearchAll.searchText) + "&androidflag=1&page=" + page
					+ "&searchTag=";

			// 发送请求
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "POST", params);
			// A null reply means no network; Net is cleared and onPostExecute shows the
			// network prompt.
			if (json == null) {
				Net = false;
				if (index == DRAG_MORE) {
					// The rollback happens here in the background thread rather than in
					// onPostExecute. If a load-more for page 3 fails, page returns to 2, so the
					// next try requests page 3 again.
					page--;
				}
			} else {
				// formhash and nextpage go to the activity fields. A JSONException partway leaves
				// Net true and keeps the rows parsed so far.
				try {
					// 解析json的data部分
					JSONObject c = json.getJSONObject("data");
					// 登陆后返回的验证码
					formhash = c.getString("formhash");
					// 是否有下一页0没有1有
					nextpage = c.get("nextpage").toString();
					// list部分
					JSONArray list = c.getJSONArray("list");

					// The fields of each row are copied into a map as they arrive, with no address
					// prefix added.
					for (int i = 0; i < list.length(); i++) {
						JSONObject d = list.getJSONObject(i);
						// 定义为map
						Map<String, Object> map = new HashMap<String, Object>();

						// uid
						map.put("uid", d.get("uid"));
						// username
						map.put("username", d.get("username"));
						// userliker
						map.put("userliker", d.get("userliker"));
						// userliking
						map.put("userliking", d.get("userliking"));
						// realname
						map.put("realname", d.get("realname"));
						// liker
						map.put("liker", d.get("liker"));
						// liking
						map.put("liking", d.get("liking"));
						// company
						map.put("company", d.get("company"));
						// position
						map.put("position", d.get("position"));
						// verifytypename
						map.put("verifytypename", d.get("verifytypename"));
						// verifyintro
						map.put("verifyintro", d.get("verifyintro"));
						// self
						map.put("self", d.get("self"));
						// isfollow
						map.put("isfollow", d.get("isfollow"));
						// isuserlike
						map.put("isuserlike", d.get("isuserlike"));

						// list添加map
						mapList.add(map);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The result is unused; onPostExecute works from the task's fields.
			return null;
		}

		@Override
		protected void onPostExecute(String arg0) {
			super.onPostExecute(arg0);
			if (Net) {
				// 进度条
				index_main_they_pro.setVisibility(RelativeLayout.GONE);
				// There is no separate no-data view here, so an empty first page shows as an empty
				// list inside the new adapter.
				if (index == DRAG_INDEX) {
					indexMainTheyAdapter = new MyFollowPersonAdapter(
							SearchAllUsers.this, mapList, formhash);
					// 设置adapter
					index_main_they_listview.setAdapter(indexMainTheyAdapter);

					// 下拉完成
					index_main_they_listview.onRefreshComplete();
					// 设置是否完全加载
					if (nextpage.equals("0")) {
						// A nextpage of "0" marks the last page and ends load-more; any other
						// value keeps it available.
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
						// After an append, the same nextpage rule decides whether another
						// load-more may start.
						index_main_they_listview.onLoadMoreComplete(true);
					} else {
						index_main_they_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				// On failure only a refresh dismisses its header; the DRAG_MORE branch makes no
				// list call here.
				if (index == DRAG_INDEX) {
					index_main_they_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
}
