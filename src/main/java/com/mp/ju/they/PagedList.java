package com.mp.ju.they;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
import com.mp.ju.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A paged list screen in ZhongChuang's pattern: a pull-down refresh reloads page 1 into a new
 * adapter, a load-more appends the next page. The subclass sets its layout and views in initAttr
 * and says where a page comes from, how a row is read and which adapter shows the rows.
 */
public abstract class PagedList extends Activity implements
		DragListView.OnRefreshLoadingMoreListener {
	protected DragListView listview;
	protected View pro, nodata;
	protected BaseAdapter adapter;
	/** The rows the adapter shows; later pages are appended to it. */
	protected List<Map<String, Object>> shown;
	protected String formhash = "";
	protected CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	private int page = 1;
	private String nextpage = "";

	/** Sets the layout and the views listview, pro and nodata. */
	protected abstract void initAttr();

	protected abstract String url(int page);

	protected abstract Map<String, Object> row(JSONObject c) throws JSONException;

	protected abstract BaseAdapter newAdapter(List<Map<String, Object>> list);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAttr();
		listview.setOnRefreshListener(this);
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			pro.setVisibility(View.GONE);
			nodata.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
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
			new GetData(DRAG_INDEX).execute();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_MORE).execute();
		}
	}

	class GetData extends AsyncTask<String, String, String> {
		boolean Net = true;
		private int index;
		private List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();

		public GetData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page += 1;
			}
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			JSONObject json = jp.makeHttpRequest(url(page), "GET", param);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage = data.get("nextpage").toString();
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						mapList.add(row(list.getJSONObject(i)));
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
			if (!Net) {
				commonUtil.setNetworkMethod();
				return;
			}
			// The adapter keeps an empty list of its own, so a page after a missing or empty first
			// page starts a new adapter too.
			if (index == DRAG_INDEX || adapter == null || adapter.getCount() == 0) {
				pro.setVisibility(View.GONE);
				nodata.setVisibility(mapList.size() == 0 ? View.VISIBLE : View.GONE);
				shown = mapList;
				adapter = newAdapter(mapList);
				listview.setAdapter(adapter);
				listview.onRefreshComplete();
			} else {
				shown.addAll(mapList);
				adapter.notifyDataSetChanged();
			}
			listview.onLoadMoreComplete(nextpage.equals("0"));
		}
	}
}
