/*
 * Shows a pageable list of threads liked either by the signed-in user or, when an "otherUid" extra
 * is present, by that user, loaded as JSON from the server. initAttr sets up the views and starts
 * the first load, and onRefresh, onLoadMore and an account change seen in onResume each start a
 * GetPostData task. A task is tagged DRAG_INDEX to reload from page 1 or DRAG_MORE to fetch the
 * next page. Its background step moves the page counter, requests that page and turns each entry
 * into a map. onPostExecute then replaces or extends the adapter and tells the DragListView
 * whether more pages remain.
 */
package com.mp.ju.four;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.they.FindContentAdapter;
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

public class MyLikesActivity extends Activity implements
		DragListView.OnRefreshLoadingMoreListener {
	private CommonUtil commonUtil = new CommonUtil(MyLikesActivity.this);
	private DragListView my_post_listview;
	private JSONParser jp = new JSONParser(MyLikesActivity.this);
	/**
	 * DRAG_INDEX tags a reload that restarts at page 1 and replaces the list; DRAG_MORE tags a
	 * fetch of the following page whose rows are appended.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * Taken from the latest successful response and passed to each newly built adapter.
	 */
	private String formhash = "";
	/**
	 * Empty means the signed-in user's own likes; any other value is sent as the uid query
	 * parameter.
	 */
	private String otherUid = "";
	/**
	 * Remembered at start so onResume can tell whether the stored account changed while this
	 * screen was away.
	 */
	private String uid = "";
	private FindContentAdapter findContentAdapter;
	private RelativeLayout my_post_pro;
	private RelativeLayout my_post_refere;
	/**
	 * Holds the server's "nextpage" value from the last parse; 0 tells the list there is nothing
	 * more to load.
	 */
	private int nextpage = 0;
	private int page = 1;
	private TextView my_post_title;
	private ImageView my_post_back;
	
	private void initAttr() {
		my_post_listview = (DragListView) findViewById(R.id.my_post_listview);
		my_post_listview.setOnRefreshListener(this);
		my_post_title = (TextView) findViewById(R.id.my_post_title);
		my_post_pro = (RelativeLayout) findViewById(R.id.my_post_pro);
		my_post_refere = (RelativeLayout) findViewById(R.id.my_post_refere);
		my_post_back = (ImageView) findViewById(R.id.my_post_back);
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid","");
		
		my_post_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		if (getIntent().getStringExtra("otherUid") != null) {
			otherUid = getIntent().getStringExtra("otherUid");
			my_post_title.setText("TA赞过的");
		} else {
			my_post_title.setText("我赞过的");
		}
		// Without network no request starts, and the two overlays are hidden only by a successful
		// reload.
		if (commonUtil.isNetworkAvailable()) {
			new GetPostData(DRAG_INDEX).execute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_post);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);//取出用户信息
		// onResume also runs right after onCreate, but uid was just read there, so this reload
		// only fires when a different uid was stored in the meantime.
		if (!uid.equals(sp.getString("uid",""))) {
			//用户换了账号
			uid = sp.getString("uid","");
			//刷新下帖子列表
			if (commonUtil.isNetworkAvailable()) {
				new GetPostData(DRAG_INDEX).execute();
			}
		}
		
        MobclickAgent.onResume(MyLikesActivity.this);
    }
	
	 @Override
	public void onPause() {
	   super.onPause();
	   MobclickAgent.onPause(MyLikesActivity.this);
	 }

	@Override
	public void onRefresh() { 
		if (commonUtil.isNetworkAvailable()) {
			new GetPostData(DRAG_INDEX).execute();
		} else {
			// No task is started offline, so the pull-to-refresh header is closed here instead of
			// waiting for onPostExecute.
			my_post_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetPostData(DRAG_MORE).execute();
		}
	}

	/**
	 * Page state (page, nextpage, formhash) lives on the activity, so each task reads and
	 * overwrites the values left by the previous one; each task keeps its own mapList.
	 */
	class GetPostData extends AsyncTask<String, String, String> {

		boolean Net = true;
		int index;
		private List<Map<String, Object>> mapList;

		public GetPostData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Example: with pages 1 and 2 shown, page is 2, a DRAG_MORE task asks for page 3, and
			// a refresh resets it to 1.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page = page + 1;
			}
			mapList = new ArrayList<Map<String, Object>>();

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url;
			if (otherUid.equals("")) {
				url = CommonUtil.SERVER_IP
						+ "home.php?mod=space&do=threadlike&from=space&androidflag=1&page="+page;
			} else {
				url = CommonUtil.SERVER_IP
						+ "home.php?mod=space&do=threadlike&from=space&androidflag=1&uid=" 
						+ otherUid + "&page="+page;
			}
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// A null result means the request failed; a load-more rolls page back (3 to 2 in the
			// example) so the next attempt asks for the same page again.
			if (json == null) {
				Net = false;
				if (index == DRAG_MORE) {
					page = page - 1;
				}
			} else {
				// A JSONException ends the loop early; maps added before it are kept and Net stays
				// true, so a partial page is still shown.
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.get("formhash").toString();
					nextpage = data.getInt("nextpage");
					JSONArray arrayList = data.getJSONArray("list");
					for (int i = 0; i < arrayList.length(); i++) {
						JSONObject d = arrayList.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						// Every row gets the fixed "index" value "2" plus fields copied unchanged
						// from the entry; d.get throws JSONException if a key is absent.
						map.put("index", "2");
						map.put("tid", d.get("tid"));
						map.put("subject", d.get("subject"));
						map.put("replies", d.get("replies"));
						map.put("liketimes", d.get("liketimes"));
						map.put("collections", d.get("collections"));
						map.put("authorid", d.get("authorid"));
						map.put("author", d.get("author"));
						map.put("dateline", d.get("dateline"));
						map.put("fid", d.get("fid"));
						map.put("special", d.get("special"));
						map.put("specialname", d.get("specialname"));
						map.put("message", d.get("message"));
						map.put("isliked", d.get("isliked"));
						map.put("threadsrclink", d.get("threadsrclink"));
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The return value is unused; onPostExecute reads Net, mapList and the activity fields
			// instead.
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				if (index == DRAG_INDEX) {
					my_post_pro.setVisibility(View.GONE);
					my_post_refere.setVisibility(View.GONE);
					// A reload builds a fresh adapter, so earlier rows are dropped rather than
					// merged.
					findContentAdapter = new FindContentAdapter(MyLikesActivity.this, mapList,
							formhash);
					my_post_listview.setAdapter(findContentAdapter);
					my_post_listview.onRefreshComplete();
					if (nextpage == 0) {
						my_post_listview.onLoadMoreComplete(true);
					} else {
						my_post_listview.onLoadMoreComplete(false);
					}
				} else {
					// Rows go straight into the adapter's list, which relies on an earlier
					// successful reload having created findContentAdapter.
					findContentAdapter.mList.addAll(mapList);
					findContentAdapter.notifyDataSetChanged();
					if (nextpage == 0) {
						my_post_listview.onLoadMoreComplete(true);
					} else {
						my_post_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				// On failure only a reload's header needs closing; setNetworkMethod is called for
				// both kinds of task.
				if (index == DRAG_INDEX) {
					my_post_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
}
