/*
 * Lists the companies linked to one place, named by the "tid" intent extra, in a pull-to-refresh
 * list built on the jingli layout. GetFind calls the threadplacerelcompanys endpoint for that tid.
 * DRAG_INDEX loads page 1 and replaces the adapter, while DRAG_MORE fetches the next page and
 * appends to jingLiAdapter.mList. The page counter and nextpage are activity fields written on the
 * background thread and read in onPostExecute, so load-more depends on a first successful load
 * having created the adapter.
 */
package com.mp.ju.they;

import android.app.Activity;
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

public class ZhongchuangThere extends Activity implements
		DragListView.OnRefreshLoadingMoreListener {

	private DragListView jingli_listview;
	private ImageView jingli_back;
	private RelativeLayout jingli_pro;
	private TextView jingli_title;
	private ZhongchuangThereAdapter jingLiAdapter;
	private CommonUtil commonUtil = new CommonUtil(ZhongchuangThere.this);
	private JSONParser jp = new JSONParser(ZhongchuangThere.this);
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * Set only when the intent carries "tid", and inserted into the request URL as placetid.
	 */
	private String tid = "";
	/** Set from the server's "nextpage"; "0" means no further page. */
	private String nextpage = "";
	private int page = 1;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jingli);
		overridePendingTransition(R.anim.right_to_center,
                R.anim.center_to_left);
		initAttr();
	}

	private void initAttr() {
		jingli_pro = (RelativeLayout) this.findViewById(R.id.jingli_pro);
		jingli_listview = (DragListView) this.findViewById(R.id.jingli_listview);
		jingli_listview.setOnRefreshListener(this);
		jingli_back = (ImageView) this.findViewById(R.id.jingli_back);
		jingli_title = (TextView) this.findViewById(R.id.jingli_title);
		jingli_title.setText("他们在这里");
		jingli_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
                        R.anim.center_to_right);
			}
		});
		// With no tid extra or no network nothing is requested, and the progress view stays
		// visible because only onPostExecute hides it.
		if (getIntent().getStringExtra("tid") != null) {
			tid = getIntent().getStringExtra("tid");
			if (commonUtil.isNetworkAvailable()) {
				new GetFind(DRAG_INDEX).execute("");
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
                R.anim.center_to_right);
	}
	
	 /**友盟开始*/
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause; ZhugeSDK is initialised again on each
		// resume.
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());
	}
	
	

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetFind(DRAG_INDEX).execute("");
		} else {
			jingli_listview.onRefreshComplete();
		}
	}
	
	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			// Unlike onRefresh, this makes no complete call when offline, so the list's load-more
			// state is left as it was.
			new GetFind(DRAG_MORE).execute("");
		}
	}

	class GetFind extends AsyncTask<String, String, String> {
		boolean Net = true;
		private int index = 1;
		private List<Map<String, Object>> mapList;

		public GetFind(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Example: with page at 3, a load-more requests page 4, and on a null response the
			// DRAG_MORE check drops it back to 3. A failed refresh leaves page at 1.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page += 1;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=threadplacerelcompanys&placetid="+tid+"&androidflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(url, "GET", param);
			if (json == null) {
				Net = false;
				if (index == DRAG_MORE) {
					page -= 1;
				}
			} else {
				JSONObject data;
				try {
					// A JSONException stops the loop but keeps the rows parsed so far, and since
					// Net stays true those rows are still shown.
					data = json.getJSONObject("data");
					nextpage = data.get("nextpage").toString();
					JSONArray list = data.getJSONArray("list");
					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i); // 遍历
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("companytid", c.getString("companytid")); // 公司id
						map.put("companysubject", c.getString("companysubject")); // 公司名称
						map.put("imagelogo", CommonUtil.SERVER_IP + c.getString("imagelogo")); // 公司logo
						map.put("companyintro", c.getString("companyintro")); // 公司简介
						map.put("companywebsite", c.getString("companywebsite")); // 公司网站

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
					jingli_pro.setVisibility(View.GONE);
					// A new adapter on each refresh drops the pages appended earlier, and no
					// empty-state view is shown when the list is empty.
					jingLiAdapter = new ZhongchuangThereAdapter(
							ZhongchuangThere.this, mapList);
					jingli_listview.setAdapter(jingLiAdapter);
					jingli_listview.onRefreshComplete();
					if (nextpage.equals("0")) {
						jingli_listview.onLoadMoreComplete(true);
					} else {
						jingli_listview.onLoadMoreComplete(false);
					}
				} else {
					jingLiAdapter.mList.addAll(mapList);
					jingLiAdapter.notifyDataSetChanged();
					// A nextpage of "0" passes true to onLoadMoreComplete, and any other value
					// passes false.
					if (nextpage.equals("0")) {
						jingli_listview.onLoadMoreComplete(true);
					} else {
						jingli_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				// A null response ends only this mode's indicator and then calls setNetworkMethod;
				// the rows already shown are kept.
				if (index == DRAG_INDEX) {
					jingli_listview.onRefreshComplete();
				} else {
					jingli_listview.onLoadMoreComplete(false);
				}
				commonUtil.setNetworkMethod();
			}
		}

	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
