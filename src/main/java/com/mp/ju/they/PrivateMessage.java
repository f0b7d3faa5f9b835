/*
 * Shows the signed-in user's list of private-message conversations, loaded from the server one
 * page at a time into a pull-to-refresh list. onCreate and onRefresh start GetPrivateMessageData
 * in DRAG_INDEX mode, which resets page to 1 and replaces the adapter. onLoadMore uses DRAG_MORE
 * mode, which moves to the next page and appends rows to the adapter the refresh created. The
 * background step writes the shared fields page, nextpage and formhash and fills a per-task row
 * list, and onPostExecute then updates the views on the UI thread.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Context;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateMessage extends Activity implements DragListView.OnRefreshLoadingMoreListener {

	private CommonUtil commonUtil = new CommonUtil(this);
	private DragListView private_message_listview;
	private JSONParser jp = new JSONParser(this);
	private RelativeLayout private_message_pro;
	/**
	 * Mode values passed to GetPrivateMessageData, whose index field is compared against them to
	 * choose between replacing and appending.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * 1-based page counter shared by every task run; a refresh sets it to 1 and each load-more
	 * adds one.
	 */
	private int page = 1;
	/**
	 * Copied from the latest server response; the string "0" means the server has no further page.
	 */
	private String nextpage = "";
	private TextView private_message_nodata;
	private PrivateMessageAdapter privateMessageAdapter;
	private String formhash = "";
	private ImageView private_message_back;
	private String uid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.private_message);
		initAttr();
		// Without a network on start, nothing is requested; the progress panel is hidden and the
		// empty-state text is shown instead.
		if (commonUtil.isNetworkAvailable()) {
			new GetPrivateMessageData(DRAG_INDEX).execute();
		} else {
			private_message_pro.setVisibility(View.GONE);
			private_message_nodata.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化私信列表界面属性
	 */
	private void initAttr() {
		private_message_listview = (DragListView) findViewById(R.id.private_message_listview);
		private_message_listview.setOnRefreshListener(this);
		private_message_pro = (RelativeLayout) findViewById(R.id.private_message_pro);
		private_message_nodata = (TextView) findViewById(R.id.private_message_nodata);
		private_message_back = (ImageView) findViewById(R.id.private_message_back);
		private_message_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		uid = getSharedPreferences("userinfo", Context.MODE_PRIVATE)
				.getString("uid", "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetPrivateMessageData(DRAG_INDEX).execute();
		} else {
			// Closes the refresh header even though no request is made.
			private_message_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		// With no network, load-more does nothing at all, including no onLoadMoreComplete call.
		if (commonUtil.isNetworkAvailable()) {
			new GetPrivateMessageData(DRAG_MORE).execute();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class GetPrivateMessageData extends AsyncTask<String, String, String> {
		/**
		 * Set to false only when the request returns null; a JSONException leaves it true, with
		 * mapList holding whatever rows were parsed before the error.
		 */
		boolean Net = true;
		private int index;
		private List<Map<String, Object>> mapList;

		public GetPrivateMessageData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// The page counter is changed before the request and is rolled back if a load-more
			// request fails, so the next try asks for that page again.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = CommonUtil.SERVER_IP
					+ "home.php?mod=space&do=pm&filter=privatepm&androidflag=1&page="
					+ page;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			if (null == json) {
				Net = false;
				if (index == DRAG_MORE) {
					page--;
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.get("formhash").toString();
					nextpage = data.get("nextpage").toString();
					JSONArray message = data.getJSONArray("message");
					for (int i = 0; i < message.length(); i++) {
						JSONObject c = message.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("isnew", c.get("isnew"));
						// lastdateline is in seconds, and appending "000" turns it into
						// milliseconds for Date, e.g. "1500000000" becomes 1500000000000.
						String dateline2 = c.getString("lastdateline") + "000";
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String sd = sdf.format(new Date(Long
								.parseLong(dateline2)));
						map.put("lastdateline", sd);
						map.put("message", c.get("message"));
						map.put("msgtoid", c.get("msgtoid"));
						map.put("tousername", c.get("tousername"));
						map.put("msgfrom", c.get("msgfrom"));
						map.put("subject", c.get("subject"));
						mapList.add(map);
					}
					// Both return paths give null; onPostExecute reads Net and mapList, not the
					// result string.
					return null;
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
				// A refresh builds a new adapter around this page's rows, dropping any rows loaded
				// earlier.
				if (index == DRAG_INDEX) {
					private_message_pro.setVisibility(View.GONE);
					if (mapList.size() == 0) {
						private_message_nodata.setVisibility(View.VISIBLE);
					} else {
						private_message_nodata.setVisibility(View.GONE);
					}
					privateMessageAdapter = new PrivateMessageAdapter(
							PrivateMessage.this, mapList);
					private_message_listview.setAdapter(privateMessageAdapter);
					private_message_listview.onRefreshComplete();
					// Passes true to the list when the server reports no next page, false
					// otherwise.
					if (nextpage.equals("0")) {
						private_message_listview.onLoadMoreComplete(true);
					} else {
						private_message_listview.onLoadMoreComplete(false);
					}
				} else {
					// Load-more appends to the adapter's public mList in place and then notifies
					// the list so it redraws.
					privateMessageAdapter.mList.addAll(mapList);
					privateMessageAdapter.notifyDataSetChanged();
					if (nextpage.equals("0")) {
						private_message_listview.onLoadMoreComplete(true);
					} else {
						private_message_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				// On failure only a refresh has a header to close; both modes call
				// setNetworkMethod.
				if (index == DRAG_INDEX) {
					private_message_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
}
