/*
 * Shows the signed-in user's notices as a paged list fetched from the server; with no stored user
 * id it shows a login and register prompt instead. initAttr reads the user id from the "userinfo"
 * preferences, picks which views to show and, when signed in, starts GetSearchResult for the first
 * page. GetSearchResult turns each notice into a map in the background and, back on the UI thread,
 * either builds a new ThreeAdapter or appends to the current one. The page counter and nextpage
 * are shared between the task, the refresh and load-more callbacks, and the footer state. onResume
 * runs initAttr again when the stored user id has changed.
 */
package com.mp.ju.three;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.they.RegisterPhone;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListViewFooterGone;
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

/**
 * The list calls onRefresh on a pull and onLoadMore at its footer, and each one starts
 * GetSearchResult in the matching mode.
 */
public class ThreeActivity extends Activity implements
		DragListViewFooterGone.OnRefreshLoadingMoreListener {
	private CommonUtil commonUtil = new CommonUtil(this);
	private DragListViewFooterGone three_listview;
	private RelativeLayout three_pro, three_refere, three_no_login;
	private TextView three_login_btn, three_register_btn;
	private JSONParser jp = new JSONParser(this);
	private ThreeAdapter threeAdapter;
	private ImageView three_back;

	/**
	 * These are the two task modes: DRAG_INDEX reloads from page 1 and DRAG_MORE fetches the
	 * following page and appends it.
	 */
	private int DRAG_INDEX = 1, DRAG_MORE = 2;
	/**
	 * page is the last page requested; nextpage comes from each response, and 0 marks that no
	 * further page exists.
	 */
	private int page = 1, nextpage = 1;
	private String formhash = "";

	/**
	 * Holds the id read by the last initAttr call, so onResume can detect a login or logout.
	 */
	private String uid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.three);
		initAttr();
	}

	/**
	 * This also runs from onResume, so click listeners are set again and, when signed in, the
	 * first page is reloaded.
	 */
	private void initAttr() {
		three_listview = (DragListViewFooterGone) findViewById(R.id.three_listview);
		three_listview.setOnRefreshListener(this);

		three_pro = (RelativeLayout) findViewById(R.id.three_pro);
		three_refere = (RelativeLayout) findViewById(R.id.three_refere);

		three_no_login = (RelativeLayout) findViewById(R.id.three_no_login);
		three_login_btn = (TextView) findViewById(R.id.three_login_btn);
		three_register_btn = (TextView) findViewById(R.id.three_register_btn);
		three_back = (ImageView) findViewById(R.id.three_back);
		three_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// An empty stored uid counts as signed out.
		SharedPreferences mysp = getSharedPreferences("userinfo", 0);
		uid = mysp.getString("uid", "");
		if (uid.equals("")) {
			three_login_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(ThreeActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
			});

			three_register_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(ThreeActivity.this,
							RegisterPhone.class);
					startActivity(intent);
				}
			});

			three_no_login.setVisibility(View.VISIBLE);
			three_pro.setVisibility(View.GONE);
			three_refere.setVisibility(View.GONE);
			three_listview.setVisibility(View.GONE);
		} else {
			three_no_login.setVisibility(View.GONE);
			three_pro.setVisibility(View.VISIBLE);
			three_listview.setVisibility(View.VISIBLE);
			// With no network no request is sent, and three_pro stays visible.
			if (commonUtil.isNetworkAvailable()) {
				new GetSearchResult(DRAG_INDEX).execute();
			}
		}
	}

	/**
	 * Fetches one page of notices; the index given to the constructor decides whether the page
	 * counter resets and whether rows replace or extend the list.
	 */
	class GetSearchResult extends AsyncTask<String, String, String> {
		/**
		 * Net turns false only when the request returns null; a JSON error leaves it true, so the
		 * rows parsed before the error are still shown.
		 */
		boolean Net = true;
		private int index;
		private List<Map<String, Object>> mapList;

		public GetSearchResult(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {
			// Worked case: a refresh sets page to 1, a load-more raises it to 2, and if that
			// request fails the counter is set back to 1.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> nameValuePairList = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "home.php?mod=space&do=notice&androidflag=1&new=-1&page=" + page;

			JSONObject json = jp.makeHttpRequest(url, "POST",
					nameValuePairList);
			if (json == null) {
				Net = false;
				if (index == DRAG_MORE) {
					page--;
				}
			} else {
				try {

					// getJSONObject, getInt and getJSONArray throw JSONException when a key is
					// missing, which ends parsing with the rows already in mapList.
					JSONObject jsonoBJdata = json.getJSONObject("data");

					formhash = jsonoBJdata.get("formhash").toString();
					nextpage = jsonoBJdata.getInt("nextpage");
					JSONArray jsonArray = jsonoBJdata.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("id", jsonObject.get("id"));
						map.put("uid", jsonObject.get("uid"));
						map.put("type", jsonObject.get("type"));
						map.put("new", jsonObject.get("new"));
						map.put("authorid", jsonObject.get("authorid"));
						map.put("author", jsonObject.get("author"));
						// The avatar URL is built from authorid at the "middle" size, and the
						// adapter loads it from there.
						map.put("authorImage", CommonUtil.getImageUrl(
								jsonObject.get("authorid").toString(), "middle"));
						map.put("note", jsonObject.get("note"));
						map.put("dateline", jsonObject.get("dateline"));
						map.put("from_id", jsonObject.get("from_id"));
						map.put("from_idtype", jsonObject.get("from_idtype"));
						map.put("from_num", jsonObject.get("from_num"));
						map.put("subject", jsonObject.get("subject"));
						map.put("special", jsonObject.get("special"));
						map.put("specialname", jsonObject.get("specialname"));
						map.put("datelineapp", jsonObject.get("datelineapp"));
						map.put("threadsrclink", jsonObject.get("threadsrclink"));
						map.put("tid", jsonObject.get("tid"));

						// Each otherusers entry becomes a uid/username map under "otherList"; an
						// empty array gives an empty list, and the adapter then hides that line.
						JSONArray otherusersjsonArray = jsonObject
								.getJSONArray("otherusers");
						List<Map<String, Object>> otherList = new ArrayList<Map<String, Object>>();
						if (otherusersjsonArray.length() > 0) {
							for (int j = 0; j < otherusersjsonArray.length(); j++) {

								JSONObject otherusersjsonObject = otherusersjsonArray
										.getJSONObject(j);
								Map<String, Object> othermap = new HashMap<String, Object>();
								othermap.put("uid", otherusersjsonObject.get("uid"));
								othermap.put("username", otherusersjsonObject.get("username"));
								otherList.add(othermap);
							}
						}
						map.put("otherList", otherList);

						map.put("authorthreadtid",
								jsonObject.get("authorthreadtid"));
						map.put("authorthreadsubject",
								jsonObject.get("authorthreadsubject"));
						map.put("authorthreadspecial",
								jsonObject.get("authorthreadspecial"));
						map.put("reason", jsonObject.get("reason"));
						map.put("threadrewardprice",
								jsonObject.get("threadrewardprice"));
						map.put("authorthreadiamge",
								jsonObject.get("authorthreadiamge"));
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// The result string is always null; the outcome travels in the Net and mapList fields
			// instead.
			return null;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				if (index == DRAG_INDEX) {
					three_pro.setVisibility(View.GONE);
					// An empty first page shows the empty-state view, a non-empty one hides it.
					three_refere.setVisibility(mapList.size() == 0 ? View.VISIBLE : View.GONE);
					// A new adapter replaces the old one, so a refresh drops every row loaded
					// before it.
					threeAdapter = new ThreeAdapter(ThreeActivity.this,
							mapList, ThreeActivity.this);
					three_listview.setAdapter(threeAdapter);
					three_listview.onRefreshComplete();
					// The flag given to onLoadMoreComplete follows nextpage: 0 gives true, and any
					// other value gives false.
					if (nextpage == 0) {
						three_listview.onLoadMoreComplete(true);
					} else {

						three_listview.onLoadMoreComplete(false);
					}
				} else {
					// This appends into the adapter's own list, so it relies on a first-page load
					// having created threeAdapter.
					threeAdapter.mList.addAll(mapList);
					threeAdapter.notifyDataSetChanged();

					if (nextpage == 0) {
						three_listview.onLoadMoreComplete(true);
					} else {

						three_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				// On a network failure the list's refresh or load-more state is reset.
				if (index == DRAG_INDEX) {
					three_listview.onRefreshComplete();
				} else {
					three_listview.onLoadMoreComplete(false);
				}
				commonUtil.setNetworkMethod();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences mysp = getSharedPreferences("userinfo", 0);
		String shareduid = mysp.getString("uid", "");
		// Rebuild the screen when the logged-in user has changed
		if (!uid.equals(shareduid)) {
			initAttr();
		}
		// Analytics sessions are reported here and in onPause.
		MobclickAgent.onResume(ThreeActivity.this);
		ZhugeSDK.getInstance().init(getApplicationContext());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(ThreeActivity.this);
	}

	@Override
	public void onRefresh() {

		if (commonUtil.isNetworkAvailable()) {
			new GetSearchResult(DRAG_INDEX).execute();
		} else {
			// With no network the refresh ends at once, so the list does not stay in its
			// refreshing state.
			three_listview.onRefreshComplete();
		}

	}

	@Override
	public void onLoadMore() {

		if (commonUtil.isNetworkAvailable()) {
			new GetSearchResult(DRAG_MORE).execute();
		} else {
			// The page counter is untouched here, so the next load-more asks for the same page.
			three_listview.onLoadMoreComplete(false);
		}

	}

}
