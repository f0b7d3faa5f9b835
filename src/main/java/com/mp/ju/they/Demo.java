/*
 * Shows a paged list of items fetched for a user id, with pull-to-refresh and load-more on a
 * DragListView. A refresh resets page to 1 and builds a new DemoAdapter. A load-more moves to the
 * next page and appends to the existing adapter. GetDemoData does the request off the UI thread
 * and shares page, nextpage, formhash and uid with the activity. Load-more uses demoAdapter, which
 * only exists after one successful refresh, so the first fetch must be a refresh.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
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

public class Demo extends Activity implements DragListView.OnRefreshLoadingMoreListener{

	private ImageView demo_back;
	private DragListView demo_listview;
	private RelativeLayout demo_pro;
	private TextView demo_create;
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	//刷新方式，分为刷新和加载更多
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * 1-based page number. It is changed on the background thread and rolled back when a load-more
	 * request fails.
	 */
	private int page = 1;
	/**
	 * Holds the server's "nextpage" flag; "0" is treated as no further page.
	 */
	private String nextpage = "";
	private String formhash = "";
	private DemoAdapter demoAdapter;
	private String uid = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		if (commonUtil.isNetworkAvailable()) {
			new GetDemoData(DRAG_INDEX).execute();
		} else {
			// Offline: the spinner is hidden and the list stays empty until the user pulls to
			// refresh.
			demo_pro.setVisibility(View.GONE);
		}
	}
	
	private void initAttr() {
		demo_listview = (DragListView)findViewById(R.id.demo_listview);
		demo_listview.setOnRefreshListener(this);
		demo_pro = (RelativeLayout)findViewById(R.id.demo_pro);
		demo_back = (ImageView)findViewById(R.id.demo_back);
		demo_create = (TextView)findViewById(R.id.demo_create);
		demo_create.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Demo.this, DemoCreate.class);
				startActivity(intent);
			}
		});
		demo_back.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		uid = getSharedPreferences("userinfo", MODE_PRIVATE).getString("uid", "");
		// With no "uid" extra, or one equal to the stored uid, the viewer's own list is shown with
		// the create button. Any other uid replaces the field and hides the button, e.g. extra
		// "42" with stored "7" fetches uid 42, read-only.
		if (getIntent().getStringExtra("uid")==null) {
			demo_create.setVisibility(View.VISIBLE);
		} else {
			if (getIntent().getStringExtra("uid").equals(uid)) {
				demo_create.setVisibility(View.VISIBLE);
				
			} else {
				uid = getIntent().getStringExtra("uid");
				demo_create.setVisibility(View.GONE);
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
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());
	}
	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new Demo.GetDemoData(DRAG_INDEX).execute();
		} else {
			// Without network the refresh header must still be closed, or it keeps spinning.
			demo_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new Demo.GetDemoData(DRAG_MORE).execute();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	class GetDemoData extends AsyncTask<String, String, String> {
		private int index;
		/**
		 * Net becomes false only when no response comes back. A JSONException still counts as
		 * success, with whatever items were parsed before it.
		 */
		boolean Net = true;
		private List<Map<String, Object>> mapList;

		public GetDemoData(int index) {
			this.index = index;
		}
		@Override
		protected String doInBackground(String... args) {
			// Refresh always restarts at page 1, and load-more advances before the request is
			// built, e.g. page 2 becomes 3, then &page=3 is requested.
			if (index==DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String,Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = CommonUtil.SERVER_IP+"home.php?mod=space&uid="+uid+"&do=threadproductproject&androidflag=1&page="+page;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
            if (json == null) {
                Net = false;
                if (index == DRAG_MORE) {
                    // Undo the increment so the next load-more asks for the same page again, e.g.
                    // page 3 fails, page returns to 2, and the retry requests 3.
                    page--;
                }
            } else {
            	try {
            		JSONObject data = json.getJSONObject("data");
            		formhash = data.get("formhash").toString();
            		nextpage = data.get("nextpage").toString();
            		JSONArray list = data.getJSONArray("list");
            		for (int i = 0; i < list.length(); i++) {
            			JSONObject item = list.getJSONObject(i);
            			Map<String, Object> map = new HashMap<String, Object>();
            			map.put("tid", item.get("tid"));
            			map.put("subject", item.get("subject"));
            			// The server gives a relative image path, which is made absolute with
            			// SERVER_IP for the image loader.
            			map.put("image", CommonUtil.SERVER_IP+item.get("image"));
            			map.put("intro", item.get("intro"));
            			map.put("link", item.get("link"));
            			mapList.add(map);
            		}
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
			// The result string is unused; onPostExecute reads mapList, Net and nextpage from
			// fields instead.
			return null;
		}
		
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (Net) {
            	if (index==DRAG_INDEX) {
            		demo_pro.setVisibility(View.GONE);
            		// A fresh adapter discards all previously loaded pages.
            		demoAdapter = new DemoAdapter(Demo.this, mapList);
            		demo_listview.setAdapter(demoAdapter);
            		demo_listview.onRefreshComplete();
            		// true tells the list there is nothing more to load; false re-enables
            		// load-more.
            		if (nextpage.equals("0")) {
            			demo_listview.onLoadMoreComplete(true);
            		} else {
            			demo_listview.onLoadMoreComplete(false);
            		}
                } else {
                	// Appends straight into the adapter's public list, then notifies so the new
                	// rows are drawn.
                	demoAdapter.mList.addAll(mapList);
            		demoAdapter.notifyDataSetChanged();
            		if (nextpage.equals("0")) {
            			demo_listview.onLoadMoreComplete(true);
            		} else {
            			demo_listview.onLoadMoreComplete(false);
            		}
                }
            } else {
                // After a failed load-more, only the refresh indicator is left alone; the footer
                // state is not reset here.
                if (index == DRAG_INDEX) {
                    demo_listview.onRefreshComplete();
                }
                commonUtil.setNetworkMethod();
            }
        }		
	}
}
