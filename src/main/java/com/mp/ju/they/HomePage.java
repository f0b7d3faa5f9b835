/*
 * Shows the home feed of dated entries in a pull-to-refresh list, with a + button that opens a
 * menu for creating posts. onCreate reads the stored uid and calls initAttr, which wires the list
 * and starts the first GetHome load when the network is up. GetHome fetches one page in the
 * background and flattens each dated group's entries into maps. Its onPostExecute either builds a
 * new adapter (refresh) or appends to the current one (load more), and points the static dateList
 * at the adapter's list. The page counter, formhash, nextpage and firstdate are fields shared
 * across GetHome runs. onResume copies like changes made on another screen back into the list
 * through MyApplication's click fields, and reloads when the static Refere flag is set.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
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
import com.mp.ju.utils.DragListViewByHome;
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

/**
 * The list calls back into onRefresh and onLoadMore through the OnRefreshLoadingMoreListener
 * interface, after initAttr registers this activity.
 */
public class HomePage extends Activity implements DragListViewByHome.OnRefreshLoadingMoreListener {
	private RelativeLayout home_page_pro, home_page_top_layout, home_page_no_login;
	private TextView home_page_login_btn, home_page_register_btn;
	private DragListViewByHome home_page_listview;
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * These are the two modes passed to GetHome: 1 reloads page 1 and replaces the list, 2 fetches
	 * the next page and appends to it.
	 */
	private int DRAG_INDEX = 1, DRAG_MORE = 2;
	/**
	 * After each successful load this refers to the adapter's own list, so readers see the same
	 * map objects the list shows.
	 */
	public static List<Map<String, Object>> dateList = new ArrayList<Map<String, Object>>();
	/**
	 * GetHome writes these from the latest response. A nextpage of "0" means there are no more
	 * pages, and firstdate is taken only from page 1.
	 */
	private String formhash = "", firstdate = "", nextpage = "0", uid = "";
	private int page = 1;
	/**
	 * When onResume finds this true, it clears it and reloads the feed from page 1.
	 */
	public static boolean Refere = false;
	private HomePageAdapter homePageAdapter;
	private ImageView home_page_add;
	public static TextView home_page_data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_page);
		// An empty uid means no user is logged in. It is read only here, so the + button checks
		// the value from when the activity was created.
		uid = this.getSharedPreferences("userinfo", MODE_PRIVATE).getString(
				"uid", "");
		home_page_add=(ImageView)findViewById(R.id.home_page_add);
		home_page_no_login = (RelativeLayout) findViewById(R.id.home_page_no_login);
		initAttr();

	}

	/**
	 * Shows the not-logged-in panel in place of the + button, with buttons leading to login and to
	 * phone registration.
	 */
	private void initNoLogin() {
		home_page_no_login.setVisibility(View.VISIBLE);
		home_page_add.setVisibility(View.GONE);
		home_page_login_btn = (TextView) findViewById(R.id.home_page_login_btn);
		home_page_register_btn = (TextView) findViewById(R.id.home_page_register_btn);
		home_page_login_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(HomePage.this, LoginActivity.class));
			}
		});
		home_page_register_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(HomePage.this, RegisterPhone.class));
			}
		});
	}

	/**
	 * Must run after onCreate has found home_page_no_login and home_page_add, because it sets
	 * their visibility first.
	 */
	private void initAttr() {
		home_page_data= (TextView)findViewById(R.id.home_page_data);
		home_page_no_login.setVisibility(View.GONE);
		home_page_add.setVisibility(View.VISIBLE);
		home_page_pro = (RelativeLayout) findViewById(R.id.home_page_pro);
		home_page_top_layout = (RelativeLayout) findViewById(R.id.home_page_top_layout);
		home_page_listview = (DragListViewByHome) findViewById(R.id.home_page_listview);
		home_page_listview.setOnRefreshListener(this);
		View header = LayoutInflater.from(this).inflate(R.layout.home_header,
				null);
		// The header is added before any adapter is set, which ListView requires on older Android
		// versions.
		home_page_listview.addHeaderView(header);
		home_page_top_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				home_page_listview.smoothScrollToPosition(0);
			}
		});
		home_page_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(HomePage.this, "首页点击+按钮");
				// With no stored uid the button leads to login instead of the create menu.
				if (uid.equals("")) {
					startActivity(new Intent(HomePage.this, LoginActivity.class));
				} else {
					showPop();
				}
			}
		});
		// When offline, no request is made and the progress view home_page_pro stays up, because
		// only a successful refresh hides it.
		if (commonUtil.isNetworkAvailable()) {
			new GetHome(DRAG_INDEX).execute();
		}
	}

	/**
	 * Opens a full-screen popup below the + button. Tapping its background dismisses it, and each
	 * of the three entries logs an event, opens an editor and then dismisses the popup.
	 */
	private void showPop() {
		// 1.得到contentView
		View view = this.getLayoutInflater().inflate(
				R.layout.home_page_add_pop, null);
		// 3.申明一个PopupWindow对象
		final PopupWindow pw = new PopupWindow(view,
				WindowManager.LayoutParams.FILL_PARENT,
				WindowManager.LayoutParams.FILL_PARENT, false);
		// 4.设置动画
		pw.setAnimationStyle(R.style.pop_anim);
		// 5. 设置PopupWindow的背景
		pw.setBackgroundDrawable(new BitmapDrawable());
		// 6.设置PopupWindow是否能响应外部点击事件
		pw.setOutsideTouchable(true);
		// 7.设置PopupWindow是否能响应点击事件
		pw.setFocusable(true);
		// 8.PopupWindow显示的位置，参照于某个控件上
		pw.showAsDropDown(home_page_add);
		// 7.在contentView找到相应控件
		RelativeLayout home_page_add_pop_layout = (RelativeLayout) view
				.findViewById(R.id.home_page_add_pop_layout);
		TextView home_page_add_pop_wenzhang = (TextView) view
				.findViewById(R.id.home_page_add_pop_wenzhang);
		TextView home_page_add_pop_chanpin = (TextView) view
				.findViewById(R.id.home_page_add_pop_chanpin);
		TextView home_page_add_pop_taolun = (TextView) view
				.findViewById(R.id.home_page_add_pop_taolun);
		// 9.设置相应控件的响应事件
		home_page_add_pop_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pw.dismiss();
			}
		});
		home_page_add_pop_wenzhang.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(HomePage.this, "+页点击推荐文章按钮");
				startActivity(new Intent(HomePage.this,
						CreateLinkActivity.class));
				pw.dismiss();
			}
		});
		home_page_add_pop_chanpin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(HomePage.this, "+页点击分享产品按钮");
				startActivity(new Intent(HomePage.this,
						CreateProductActivity.class));
				pw.dismiss();
			}
		});
		home_page_add_pop_taolun.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(HomePage.this, "+页点击发起讨论按钮");
				Intent intent = new Intent(HomePage.this,
						CreateCommentActivity.class);
				// The discussion editor is opened with a fixed forum id "2" and a fixed title
				// extra.
				intent.putExtra("fid", "2");
				intent.putExtra("title", "一起聊聊");
				startActivity(intent);
				pw.dismiss();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A clickPosition of -1 means no detail screen reported a change. The size check skips the
		// update when a refresh has since left fewer rows than that position.
		if (homePageAdapter != null
				&& MyApplication.clickPosition != -1
				&& homePageAdapter.mList.size() > MyApplication.clickPosition) {
			// A clickisLiked of "-1" means the entry was opened without a like change. For
			// example, clickPosition 3, clickisLiked "1" and clickCount 8 set row 3 to isliked "1"
			// and liketimes "8".
			if (!MyApplication.clickisLiked.equals("-1")) {
				homePageAdapter.mList.get(MyApplication.clickPosition).put(
						"isliked", MyApplication.clickisLiked);
				homePageAdapter.mList.get(MyApplication.clickPosition).put(
						"liketimes", MyApplication.clickCount + "");
				homePageAdapter.notifyDataSetChanged();
			}
			// All three fields are reset so the same change is not applied on the next resume.
			MyApplication.clickPosition = -1;
			MyApplication.clickisLiked = "-1";
			MyApplication.clickCount = -1;
		}
		if (Refere) {
			Refere = false;
			if (commonUtil.isNetworkAvailable()) {
				new GetHome(DRAG_INDEX).execute();
			}
		}
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());//诸葛IO初始化
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh() {
		ZhugeSDK.getInstance().onEvent(this, "首页下拉刷新操作");
		// When offline, the pull indicator is ended at once so the list does not stay in the
		// refreshing state.
		if (commonUtil.isNetworkAvailable()) {
			new GetHome(DRAG_INDEX).execute();
		} else {
			home_page_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		// When offline, load-more does nothing, and the list's load-more state is not reset here.
		if (commonUtil.isNetworkAvailable()) {
			new GetHome(DRAG_MORE).execute();
		}
	}

	/**
	 * index selects refresh or append. Net turns false only on a null response. mapList is filled
	 * in doInBackground and consumed in onPostExecute.
	 */
	class GetHome extends AsyncTask<String, String, String> {
		boolean Net = true;
		private int index;
		private List<Map<String, Object>> mapList;

		public GetHome(int index) {
			this.index = index;
		}

		protected String doInBackground(String... arg0) {
			// page is set before the request. For example, on page 3 a load-more asks for 4, and
			// if that returns null it drops back to 3, so the next attempt asks for 4 again.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=feedcytome&v=2&androidflag=1&page="
					+ page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			// A null response skips parsing and leaves mapList empty. onPostExecute then takes the
			// failure branch.
			if (json == null) {
				Net = false;
				if (index == DRAG_MORE) {
					page--;
				}
			} else {
				// A JSONException stops parsing partway but leaves Net true, so onPostExecute
				// still shows the maps built before the error.
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.get("formhash").toString();
					nextpage = data.get("nextpage").toString();
					JSONArray datalist = data.getJSONArray("datalist");
					for (int i = 0; i < datalist.length(); i++) {
						JSONObject c = datalist.getJSONObject(i);
						// Only the first group of page 1 sets the date header, so loading more
						// pages never changes it.
						if (i == 0 && page == 1) {
							firstdate = c.get("date").toString();
						}
						JSONArray arrayList = c.getJSONArray("list");
						for (int j = 0; j < arrayList.length(); j++) {
							JSONObject d = arrayList.getJSONObject(j);
							Map<String, Object> map = new HashMap<String, Object>();
							// Each group has a date and a list of entries, and every map gets its
							// group's date plus its position within the group as a string. A group
							// of three entries gives index "0", "1" and "2".
							map.put("index", j + "");
							map.put("date", c.get("date"));
							map.put("feedid", d.get("feedid"));
							map.put("uid", d.get("uid"));
							map.put("username", d.get("username"));
							map.put("idtype", d.get("idtype"));
							map.put("id", d.get("id"));
							JSONObject feedcontent = d.getJSONObject("feedcontent");
							// Entries with idtype "newthread" get article fields, and any other
							// idtype gets person fields. The person's uid and username go under
							// fuid and fusername, so they do not overwrite the entry's own uid and
							// username.
							if (d.get("idtype").toString().equals("newthread")) {// 文章
								map.put("tid", feedcontent.get("tid"));
								map.put("subject", feedcontent.get("subject"));
								map.put("replies", feedcontent.get("replies"));
								map.put("liketimes", feedcontent.get("liketimes"));
								map.put("collections", feedcontent.get("collections"));
								map.put("author", feedcontent.get("author"));
								map.put("authorid", feedcontent.get("authorid"));
								map.put("dateline", feedcontent.get("dateline"));
								map.put("fid", feedcontent.get("fid"));
								map.put("special", feedcontent.get("special"));
								map.put("specialname", feedcontent.get("specialname"));
								map.put("message", feedcontent.get("message"));
								map.put("isliked", feedcontent.get("isliked"));
								map.put("threadsrclink", feedcontent.get("threadsrclink"));
								map.put("threadviewurl", feedcontent.get("threadviewurl"));
							} else {
								map.put("fuid", feedcontent.get("uid"));
								map.put("fusername", feedcontent.get("username"));
								map.put("liker", feedcontent.get("liker"));
								map.put("liking", feedcontent.get("liking"));
								map.put("userliker", feedcontent.get("userliker"));
								map.put("userliking", feedcontent.get("userliking"));
								map.put("realname", feedcontent.get("realname"));
								map.put("company", feedcontent.get("company"));
								map.put("position", feedcontent.get("position"));
								map.put("verifytype", feedcontent.get("verifytype"));
								map.put("verifytypename", feedcontent.get("verifytypename"));
								map.put("verifyintro", feedcontent.get("verifyintro"));
								map.put("self", feedcontent.get("self"));
								map.put("isfollow", feedcontent.get("isfollow"));
								map.put("isuserlike", feedcontent.get("isuserlike"));
							}
							mapList.add(map);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The result is unused, because onPostExecute reads the task's fields instead.
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// A refresh hides the first-load progress view, shows firstdate and replaces the
				// adapter, so earlier rows are dropped.
				if (index == DRAG_INDEX) {
					getSharedPreferences("userinfo", MODE_PRIVATE);
					home_page_pro.setVisibility(View.GONE);
					home_page_data.setText(firstdate);
					homePageAdapter = new HomePageAdapter(
							HomePage.this, mapList, formhash);
					home_page_listview.setAdapter(homePageAdapter);
					home_page_listview.onRefreshComplete();
					dateList = homePageAdapter.mList;
					// Passing true tells the list there is no further page to load; passing false
					// allows more loading.
					if (nextpage.equals("0")) {
						home_page_listview.onLoadMoreComplete(true);
					} else {
						home_page_listview.onLoadMoreComplete(false);
					}
				} else {
					// Appending relies on homePageAdapter having been created by an earlier
					// successful refresh.
					homePageAdapter.mList.addAll(mapList);
					homePageAdapter.notifyDataSetChanged();
					dateList = homePageAdapter.mList;
					if (nextpage.equals("0")) {
						home_page_listview.onLoadMoreComplete(true);
					} else {
						home_page_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				// A null response leaves the list as it is, ends the busy indicator and sends the
				// user to network settings.
				if (index == DRAG_INDEX) {
					home_page_listview.onRefreshComplete();
				} else {
					home_page_listview.onLoadMoreComplete(false);
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
}
