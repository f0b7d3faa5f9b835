/*
 * Shows a pageable list of place entries for the current city in a pull-to-refresh list. The first
 * load and every pull-to-refresh run GetTouziData with DRAG_INDEX, which fetches page 1 and
 * replaces the adapter. Load-more runs it with DRAG_MORE, which fetches the next page and appends
 * to zhongChuangAdapter.mList. The page counter and the nextpage and formhash strings are activity
 * fields shared by every task. They are written on the background thread and read later in
 * onPostExecute, so load-more depends on an earlier successful load having created the adapter.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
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

public class ZhongChuang extends Activity implements
		DragListView.OnRefreshLoadingMoreListener {
	private DragListView zhongchuang_listview;
	private RelativeLayout zhongchuang_pro;
	private TextView zhongchuang_nodata;
	private CommonUtil commonUtil = new CommonUtil(ZhongChuang.this);
	private JSONParser jp = new JSONParser(ZhongChuang.this);
	/**
	 * Task modes: DRAG_INDEX reloads from page 1 and replaces the list, and DRAG_MORE requests
	 * page + 1 and appends.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * Last page requested. It is updated on the background thread before the request, and a
	 * load-more steps it back when that request gets no response.
	 */
	private int page = 1;
	private ZhongChuangAdapter zhongChuangAdapter;
	/**
	 * Copied from data.nextpage in each response; the value "0" makes onPostExecute pass true to
	 * onLoadMoreComplete.
	 */
	private String nextpage = "";
	private String formhash = "";
	private String uid = "";
	private ImageView zhongchuang_back;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhongchuang);
		overridePendingTransition(R.anim.right_to_center,
                R.anim.center_to_left);
		initAttr();
		// Without a network the progress view is hidden and the no-data text shown, and no adapter
		// exists until a refresh succeeds.
		if (commonUtil.isNetworkAvailable()) {
			new GetTouziData(DRAG_INDEX).execute("");
		} else {
			zhongchuang_pro.setVisibility(View.GONE);
			zhongchuang_nodata.setVisibility(View.VISIBLE);
		}

	}

	private void initAttr() {
		zhongchuang_listview = (DragListView) this
				.findViewById(R.id.zhongchuang_listview);
		zhongchuang_listview.setOnRefreshListener(this);
		zhongchuang_pro = (RelativeLayout) this
				.findViewById(R.id.zhongchuang_pro);
		zhongchuang_nodata = (TextView) this
				.findViewById(R.id.zhongchuang_nodata);
		zhongchuang_back = (ImageView)this.findViewById(R.id.zhongchuang_back);
		zhongchuang_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
                        R.anim.center_to_right);
			}
		});
		SharedPreferences share = this.getSharedPreferences("userinfo", 0);
		uid = share.getString("uid", "");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	/** 友盟开始 */
	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent.onResume is paired with the call in onPause; the Zhuge SDK is initialised
		// again on every resume.
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());
	}
	
	

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetTouziData(DRAG_INDEX).execute("");
		} else {
			// No task will run, so the refresh indicator has to be ended here.
			zhongchuang_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetTouziData(DRAG_MORE).execute("");
		} else {
			zhongchuang_listview.onLoadMoreComplete(false);
		}
	}

	class GetTouziData extends AsyncTask<String, String, String> {
		boolean Net = true;
		private int index = 1;
		private List<Map<String, Object>> mapList;

		public GetTouziData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {
			// Example: after a refresh page is 1, and a load-more raises it to 2 and requests
			// page=2. If that returns null, page drops back to 1, so the next load-more asks for
			// page 2 again.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page += 1;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			String GetDataUrl = CommonUtil.SERVER_IP
					+ "forum.php?mod=place&cityid="
					+ MyApplication.cityid
					+ "&androidflag=1&page="
					+ page;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", param);
			if (json == null) {
				Net = false;
				if (index != DRAG_INDEX) {
					page -= 1;
				}
			} else {
				JSONObject data;
				try {
					// A missing key throws JSONException, which leaves mapList with the rows
					// parsed so far while Net stays true, so that partial list is still shown.
					data = json.getJSONObject("data");
					formhash = data.get("formhash").toString();
					nextpage = data.get("nextpage").toString();
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i); // 遍历
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("tid", c.get("tid"));
						map.put("authorid", c.get("authorid"));
						map.put("author", c.get("author"));
						map.put("dateline", c.get("dateline"));
						map.put("subject", c.get("subject"));
						map.put("replies", c.get("replies"));
						map.put("special", c.get("special"));
						// The server sends a path, and it is joined to SERVER_IP to form the URL
						// the adapter loads.
						map.put("image", CommonUtil.SERVER_IP
								+ c.get("image"));
						map.put("placeaddress", c.get("placeaddress"));
						map.put("placeintro", c.get("placeintro"));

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
				if (index == DRAG_INDEX) {
					zhongchuang_pro.setVisibility(View.GONE);
					if (mapList.size() == 0) {
						zhongchuang_nodata.setVisibility(View.VISIBLE);
					} else {
						zhongchuang_nodata.setVisibility(View.GONE);
					}
					// A fresh adapter replaces any earlier one, so a refresh discards the pages
					// appended so far.
					zhongChuangAdapter = new ZhongChuangAdapter(
							ZhongChuang.this, mapList);
					zhongchuang_listview.setAdapter(zhongChuangAdapter);
					zhongchuang_listview.onRefreshComplete();
					if (nextpage.equals("0")) {
						zhongchuang_listview.onLoadMoreComplete(true);
					} else {
						zhongchuang_listview.onLoadMoreComplete(false);
					}
				} else {
					// Appends to the list the adapter already holds; this needs the adapter built
					// by an earlier successful refresh.
					zhongChuangAdapter.mList.addAll(mapList);
					zhongChuangAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						zhongchuang_listview.onLoadMoreComplete(true);
					} else {
						zhongchuang_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				// A null response is treated as a network failure, and only this mode's indicator
				// is ended, so the shown rows stay as they were.
				commonUtil.setNetworkMethod();
				if (index == DRAG_INDEX) {
					zhongchuang_listview.onRefreshComplete();
				} else {
					zhongchuang_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
