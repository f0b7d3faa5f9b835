/*
 * Shows a paged list of investment events for the item whose tid arrives in the launching Intent,
 * using a DragListView that supports pull-to-refresh and load-more. Each refresh or load-more
 * starts a GetFind task. The task moves the shared page counter, fetches one page of JSON off the
 * main thread and turns each entry into a map. Back on the UI thread, it either replaces the
 * adapter or appends to the adapter's list. The server's nextpage value decides whether the list
 * still offers loading more, and nothing is fetched unless a tid was supplied and the network
 * check passes.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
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

public class JingLi extends Activity implements DragListView.OnRefreshLoadingMoreListener{
	private JingLiAdapter jingLiAdapter;
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private ImageView jingli_back;
	private RelativeLayout jingli_pro;
	private DragListView jingli_listview;
	/**
	 * Mode codes passed to GetFind: DRAG_INDEX reloads from page 1, DRAG_MORE asks for the page
	 * after the current one.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	private String tid = "";
	/** Set from the server's "nextpage"; "0" means no further page. */
	private String nextpage = "";
	/**
	 * One-based number of the page last requested, shared by every GetFind; for example, after the
	 * first load and two load-mores it is 3.
	 */
	private int page = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jingli);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}
	private void initAttr() {
		jingli_pro = (RelativeLayout)findViewById(R.id.jingli_pro);
		jingli_listview = (DragListView)findViewById(R.id.jingli_listview);
		jingli_listview.setOnRefreshListener(this);

		jingli_back = (ImageView)findViewById(R.id.jingli_back);
		jingli_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});

		// With no tid no request starts, so the progress overlay is never hidden and the list
		// stays empty.
		if (getIntent().getStringExtra("tid") != null) {
			tid = getIntent().getStringExtra("tid");
			if (commonUtil.isNetworkAvailable()) {
				new GetFind(DRAG_INDEX).execute();
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	@Override
	protected void onResume() {
		super.onResume();
		//友盟统计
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
		if (commonUtil.isNetworkAvailable()) {
			new GetFind(DRAG_INDEX).execute();
		} else {
			// Offline, the refresh header is closed here because no task will run to close it.
			jingli_listview.onRefreshComplete();
		}
	}
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetFind(DRAG_MORE).execute();
		}
	}
	/**
	 * One fetch of a single page: index chooses reset or append, and Net records whether any JSON
	 * came back.
	 */
	class GetFind extends AsyncTask<String, String, String>{
		boolean Net = true;
		private int index;
		private List<Map<String, Object>> mapList;
		public GetFind(int index) {
			this.index = index;
		}
		protected String doInBackground(String... args) {
			// The page moves before the request is built: a refresh forces 1, a load-more adds
			// one.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page += 1;
			}
			mapList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"forum.php?mod=investevent&op=listfrom&tid="+tid+"&androidflag=1&page="+page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// A null response counts as a network failure, and a failed load-more undoes its
			// increment; for example, a failing request for page 3 steps back to 2, so the next
			// attempt asks for 3 again.
			if (json == null) {
				Net = false;
				if (index == DRAG_MORE) {
					page -= 1;
				}
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					// Read as a string whatever its JSON type, so the "0" comparison below works
					// for numbers too.
					nextpage = data.get("nextpage").toString();
					JSONArray  list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						// Each field is stored as a string; an entry missing any of these keys
						// throws and ends the loop, keeping the entries already added.
						map.put("companytid", c.getString("companytid"));
						map.put("companysubject", c.getString("companysubject"));
						map.put("investdateline", c.getString("investdateline"));
						map.put("investmoney", c.getString("investmoney"));
						map.put("investcurrency", c.getString("investcurrency"));
						map.put("investround", c.getString("investround"));
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			
			if (Net) {
				if (index == DRAG_INDEX) {
					jingli_pro.setVisibility(View.GONE);
					// A refresh wraps this page's list in a new adapter, dropping any earlier
					// pages.
					jingLiAdapter = new JingLiAdapter(JingLi.this,mapList);
					jingli_listview.setAdapter(jingLiAdapter);
					jingli_listview.onRefreshComplete();
					// Passing true tells the list there is nothing more to load; false keeps
					// load-more available.
					if (nextpage.equals("0")) {
						jingli_listview.onLoadMoreComplete(true);
					}else{
						jingli_listview.onLoadMoreComplete(false);
					}
				}else{
					// A load-more appends straight into the adapter's public list, then redraws.
					jingLiAdapter.mList.addAll(mapList);
					jingLiAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						jingli_listview.onLoadMoreComplete(true);
					}else{
						jingli_listview.onLoadMoreComplete(false);
					}
				}
			}else{
				if (index == DRAG_INDEX) {
					jingli_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
}
