/*
 * Shows the home feed of threads grouped by day in a DragListView with pull-to-refresh and
 * load-more. GetData runs in two modes: DRAG_INDEX resets the page and day cursor and replaces the
 * adapter, and DRAG_MORE advances the page and appends rows. Both modes read the formhash that is
 * handed to the adapter. The adapter is published to MyApplication so the like task can patch
 * rows, and onResume copies any like change recorded in MyApplication's click fields back into the
 * list. The add button needs a stored uid, otherwise it opens the login screen, and then offers
 * three creation screens in a popup.
 */
package com.mp.ju.one;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.two.CreateCommentActivity;
import com.mp.ju.two.CreateLinkActivity;
import com.mp.ju.two.CreateProductActivity;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.mp.ju.they.Search;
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

public class OneMainActivity extends Activity implements
		DragListView.OnRefreshLoadingMoreListener {

	private DragListView one_main_listview;
	private RelativeLayout one_main_pro;
	private TextView one_main_refere;
	private ImageView one_main_add;
	private ImageView one_main_search;
	private OneMainAdapter oneMainAdapter;

	private CommonUtil commonUtil = new CommonUtil(OneMainActivity.this);
	private JSONParser jp = new JSONParser(OneMainActivity.this);
	/**
	 * Mode codes passed to GetData: 1 reloads from the first page, 2 fetches the next page.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * page and daybefore form the paging cursor shared by every GetData run; they are changed on
	 * the background thread and sent as the page and day query parameters.
	 */
	private int page = 1;
	private String daybefore = "";
	private String formhash = "";
	/**
	 * Last uid read from the "userinfo" preferences; comparing it with the stored value detects a
	 * login or logout that happened elsewhere.
	 */
	private String uid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_main);
		initAttr();
		// Without a network the spinner is hidden, the refresh text is shown, and nothing is
		// fetched.
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			one_main_pro.setVisibility(View.GONE);
			one_main_refere.setVisibility(View.VISIBLE);
		}
	}

	private void initAttr() {
		one_main_listview = (DragListView) findViewById(R.id.one_main_listview);
		one_main_listview.setOnRefreshListener(this);
		one_main_pro = (RelativeLayout) findViewById(R.id.one_main_pro);
		one_main_refere = (TextView) findViewById(R.id.one_main_refere);
		one_main_search = (ImageView) findViewById(R.id.one_main_search);
		one_main_add = (ImageView) findViewById(R.id.one_main_add);
		one_pop_view = findViewById(R.id.one_pop_view);
		SharedPreferences sp = getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");
		one_main_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(OneMainActivity.this,
						Search.class));
				MobclickAgent.onEvent(OneMainActivity.this, "search");
			}
		});
		one_main_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 检测用户是否登录
				SharedPreferences sp = getSharedPreferences("userinfo",
						Context.MODE_PRIVATE);
				// Re-reads the uid on each tap so that a login made since onResume is seen; a
				// changed uid also reloads the first page.
				if (!uid.equals(sp.getString("uid", ""))) {
					uid = sp.getString("uid", "");
					if (commonUtil.isNetworkAvailable()) {
						new GetData(DRAG_INDEX).execute();
					}
				}
				if (uid.equals("")) {
					startActivity(new Intent(OneMainActivity.this,
							LoginActivity.class));
				} else {
					showAddPop();
				}
			}
		});
	}

	private View one_pop_view;

	private void showAddPop() {
		View contentView = LayoutInflater.from(OneMainActivity.this).inflate(
		        R.layout.one_pop, null);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// The popup is half the screen wide and is shifted left by a quarter width below the
		// anchor, e.g. on a 1080-pixel screen a 540-pixel popup is offset by -270.
		final PopupWindow pop = new PopupWindow(contentView, width / 2,
		        ViewGroup.LayoutParams.WRAP_CONTENT, false);
		// A background drawable with outside touch and focus enabled lets a tap outside the popup,
		// or the back key, close it.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAsDropDown(one_pop_view, -width / 4, 0);
		TextView one_pop_create_link = (TextView) contentView
                .findViewById(R.id.one_pop_create_link);
		TextView one_pop_create_comment = (TextView) contentView
                .findViewById(R.id.one_pop_create_comment);
		TextView one_pop_create_product = (TextView) contentView
                .findViewById(R.id.one_pop_create_product);
		one_pop_create_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(OneMainActivity.this,
						CreateLinkActivity.class));
				pop.dismiss();
			}
		});
		one_pop_create_comment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(OneMainActivity.this,
						CreateCommentActivity.class));
				pop.dismiss();
			}
		});
		one_pop_create_product.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(OneMainActivity.this,
						CreateProductActivity.class));
				pop.dismiss();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before the first successful load there is no adapter, so any pending click state is left
		// untouched.
		if (oneMainAdapter != null) {
			MyApplication.oneMainAdapter = oneMainAdapter;
			// clickPosition -1 means no row was opened, and clickisLiked "-1" means its like state
			// did not change; otherwise the row at clickPosition takes the recorded state and
			// count, with the count stored as a string here.
			if (MyApplication.clickPosition != -1) {
				if (!MyApplication.clickisLiked.equals("-1")) {
					Map<String, Object> item = new HashMap<String, Object>();
					item = oneMainAdapter.mList.get(MyApplication.clickPosition);
					item.put("isliked", MyApplication.clickisLiked);
					item.put("liketimes", MyApplication.clickCount + "");
					oneMainAdapter.mList.set(MyApplication.clickPosition, item);
					oneMainAdapter.notifyDataSetChanged();
					MyApplication.clickisLiked = "-1";
					MyApplication.clickCount = -1;
				}
				// All three click fields return to -1 whether or not a change was applied, so the
				// same recorded change is not applied again on a later resume.
				MyApplication.clickPosition = -1;
				MyApplication.clickisLiked = "-1";
				MyApplication.clickCount = -1;
			}
		}
		// 检测用户是否登录
		SharedPreferences sp = getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		// A uid that differs from the last one seen means the user logged in or out, so the first
		// page is reloaded.
		if (!uid.equals(sp.getString("uid", ""))) {
			uid = sp.getString("uid", "");
			if (commonUtil.isNetworkAvailable()) {
				new GetData(DRAG_INDEX).execute();
			}
		}
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			// Without a network the pull gesture is ended at once instead of waiting for a task.
			one_main_listview.onRefreshComplete();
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
		private List<Map<String, Object>> mapList;

		public GetData(int index_) {
			this.index = index_;
		}

		@Override
		protected String doInBackground(String... args) {
			// A refresh clears the day cursor and returns to page 1; load-more moves on one page,
			// e.g. page 3 becomes 4.
			if (index == DRAG_INDEX) {
				daybefore = "";
				page = 1;
			} else {
				page = page + 1;
			}
			// Each run collects into its own fresh list, which onPostExecute either wraps in a new
			// adapter or appends.
			mapList = new ArrayList<Map<String, Object>>();
			// 1.创建请求参数集合，拼接请求地址
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = CommonUtil.SERVER_IP
					+ "forum.php?androidflag=1&page=" + page + "&day="
					+ daybefore;

			// 2.调用方法,去服务器上取得JSON对象
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			if (json == null) {
				Net = false;
				// A failed load-more steps the page back, e.g. 4 returns to 3, so the next attempt
				// asks for the same page.
				if (index == DRAG_MORE) {
					page = page - 1;
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// The formhash and day cursor are overwritten by every successful response;
					// the formhash goes to the adapter, and daybefore is sent back as day on the
					// next request.
					formhash = data.get("formhash").toString();
					daybefore = data.get("daybefore").toString();
					JSONArray datalist = data.getJSONArray("datalist");
					// Flattens the day groups into one row per thread; each row repeats its day's
					// count, date, datesrc and istoday and records its position within that day as
					// index, e.g. the second thread of a day gets "1".
					for (int i = 0; i < datalist.length(); i++) {
						JSONObject c = datalist.getJSONObject(i);
						JSONArray arrayList = c.getJSONArray("list");
						for (int j = 0; j < arrayList.length(); j++) {
							JSONObject d = arrayList.getJSONObject(j);
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("index", j + "");
							map.put("count", c.get("count"));
							map.put("date", c.get("date"));
							map.put("datesrc", c.get("datesrc"));
							map.put("istoday", c.get("istoday"));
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
					}
				} catch (JSONException e) {
					// A parse error keeps the rows collected so far and Net stays true, so those
					// rows are still shown.
					e.printStackTrace();
				}
			}
			// Results travel through the mapList, formhash and daybefore fields rather than the
			// return value.
			return null;
		}

		@Override
		protected void onPostExecute(String string_result) {
			super.onPostExecute(string_result);
			if (Net) {
				if (index == DRAG_INDEX) {
					one_main_pro.setVisibility(View.GONE);
					one_main_refere.setVisibility(View.GONE);
					oneMainAdapter = new OneMainAdapter(OneMainActivity.this,
							mapList, OneMainActivity.this, formhash);
					// Published so that OneLikeActivity and onResume patch this adapter's rows.
					MyApplication.oneMainAdapter = oneMainAdapter;
					one_main_listview.setAdapter(oneMainAdapter);
					one_main_listview.onRefreshComplete();
					// A daybefore of "0" is passed to the list as true for load-more completion,
					// and any other value as false.
					if (daybefore.equals("0")) {
						one_main_listview.onLoadMoreComplete(true);
					} else {
						one_main_listview.onLoadMoreComplete(false);
					}
				} else {
					// Appends to the adapter built by an earlier refresh, so load-more relies on a
					// successful DRAG_INDEX run having come first.
					oneMainAdapter.mList.addAll(mapList);
					oneMainAdapter.notifyDataSetChanged();
					if (daybefore.equals("0")) {
						one_main_listview.onLoadMoreComplete(true);
					} else {
						one_main_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				commonUtil.setNetworkMethod();
				// On failure only the gesture that started the task is ended, and load-more is
				// reported with false.
				if (index == DRAG_INDEX) {
					one_main_listview.onRefreshComplete();
				} else {
					one_main_listview.onLoadMoreComplete(false);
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
