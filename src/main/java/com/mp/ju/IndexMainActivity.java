/*
 * Hosts a home screen of three swipeable pages, each a pull-to-refresh DragListView filled by its
 * own AsyncTask: a home feed (GetData), a product feed (GetProductData) and a people feed
 * (GetTheyData). onRefresh and onLoadMore send work to the task for whichever ViewPager page is
 * showing. Each task builds row maps off the UI thread, then in onPostExecute either installs a
 * new adapter (refresh) or appends to the existing one (load more). Paging cursors, page counters,
 * the formhash token and the adapters are fields shared by the tasks and the activity callbacks.
 * Separately, onCreate starts a one-shot location request that either saves the fix and looks up a
 * city id, or after 12 seconds falls back to the last saved position.
 */
package com.mp.ju;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.one.OneMainAdapter;
import com.mp.ju.they.Search;
import com.mp.ju.one.OneSearchBoardActivity;
import com.mp.ju.one.OneSearchResultActivity;
import com.mp.ju.they.BecomeThey;
import com.mp.ju.they.Company;
import com.mp.ju.they.IndexMainTheyAdapter;
import com.mp.ju.they.MyPage;
import com.mp.ju.they.TongCheng;
import com.mp.ju.they.TouZi;
import com.mp.ju.they.ZhongChuang;
import com.mp.ju.two.CreateCommentActivity;
import com.mp.ju.two.CreateLinkActivity;
import com.mp.ju.two.CreateProductActivity;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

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

/**
 * Serves as the refresh and load-more listener for all three lists, as the location listener, and
 * as the Runnable posted for the location timeout.
 */
public class IndexMainActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener, AMapLocationListener, Runnable {
	private RelativeLayout index_main_module1, index_main_module5;
	private TextView index_main_module2_text, index_main_module3_text, index_main_module4_text, index_main_they_become;
	private LinearLayout index_main_find_wenzhang, index_main_find_chanpin, index_main_find_taolun, index_main_find_kanban, index_main_find_touzi, index_main_find_zhongchuang, index_main_find_tongcheng,
			index_main_find_company;
	public static ImageView index_main_module1_image;
	private Button index_main_add;
	/**
	 * One list per pager page. All three report refresh and load-more to this activity, which
	 * picks the feed by the current page rather than by which list fired.
	 */
	private DragListView index_main_home_listview, index_main_they_listview, index_main_product_listview;
	private RelativeLayout index_main_find_search, index_main_find_left, index_main_find_right;

	/**
	 * oneMainAdapter backs page 0 and oneMainAdapter_product backs page 1. Each stays null until
	 * the first refresh task of its feed finishes, and load-more appends into it.
	 */
	private OneMainAdapter oneMainAdapter, oneMainAdapter_product;
	private IndexMainTheyAdapter indexMainTheyAdapter;

	/**
	 * daybefore and daybefore_product are cursors the server returns and that are sent back as the
	 * day parameter on the next page. formhash is overwritten by whichever home or product
	 * response arrives last and is passed to every adapter built afterwards. uid caches the stored
	 * user id so onResume can detect a change.
	 */
	private String daybefore = "", daybefore_product = "", formhash = "", uid = "";
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private List<View> listViews;
	private ViewPager index_main_viewpager;
	/**
	 * Mode flags for the tasks: DRAG_INDEX resets a feed to page 1 and replaces its adapter, and
	 * DRAG_MORE advances the page and appends.
	 */
	private int DRAG_INDEX = 1, DRAG_MORE = 2;
	/**
	 * Per-feed page counters, changed inside doInBackground. A failed load-more steps its counter
	 * back, so the next attempt asks for the same page again.
	 */
	private int page = 1, page2 = 1, page_product = 1;
	/**
	 * Set from the people feed's nextpage field. The value "0" makes the people list receive true
	 * from onLoadMoreComplete.
	 */
	private String nextpage2 = "0";
	private AMapLocation aMapLocation;// 用于判断定位超时
	private LocationManagerProxy aMapLocManager = null;
	/**
	 * Created during activity construction on the main thread, so the timeout Runnable posted to
	 * it runs on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_main);
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// 定位provider，最短间隔2000毫秒，距离间隔10米
		aMapLocManager.requestLocationUpdates("lbs", 2000, 10, this);
		handler.postDelayed(this, 12000);// 设置超过12秒还没有定位到就停止定位
		// initAttr must run before the tasks start, because their onPostExecute fills the list
		// views it creates.
		initAttr();
		if (commonUtil.isNetworkAvailable()) {
			// The three feeds load in parallel and may finish in any order. With no network
			// nothing is requested, and the lists stay empty until a pull-to-refresh.
			new GetData(DRAG_INDEX).execute();
			new GetTheyData(DRAG_INDEX).execute();
			new GetProductData(DRAG_INDEX).execute();
		}
	}

	/**
	 * Builds the pager first, then reads the stored uid, loads the avatar and wires the header
	 * views to ClickListener.
	 */
	private void initAttr() {
		InitViewPager();
		SharedPreferences sp = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);

		uid = sp.getString("uid", "");
		index_main_module1 = (RelativeLayout) findViewById(R.id.index_main_module1);
		index_main_module5 = (RelativeLayout) findViewById(R.id.index_main_module5);
		index_main_module1_image = (ImageView) findViewById(R.id.index_main_module1_image);
		index_main_module2_text = (TextView) findViewById(R.id.index_main_module2_text);
		index_main_module3_text = (TextView) findViewById(R.id.index_main_module3_text);
		index_main_module4_text = (TextView) findViewById(R.id.index_main_module4_text);
		index_main_add = (Button) findViewById(R.id.index_main_add);

		// The placeholder is set before the image task is queued, so the header shows a default
		// picture until the download completes.
		index_main_module1_image.setImageResource(R.drawable.noavatar_small);
		ImageLoader.getInstance(this).addTask(CommonUtil.getImageUrl(uid, "middle"), index_main_module1_image);

		index_main_module1.setOnClickListener(new ClickListener());
		index_main_module2_text.setOnClickListener(new ClickListener());
		index_main_module3_text.setOnClickListener(new ClickListener());
		index_main_module4_text.setOnClickListener(new ClickListener());
		index_main_module5.setOnClickListener(new ClickListener());
		index_main_add.setOnClickListener(new ClickListener());

	}

	/**
	 * Page order comes from insertion order: 0 is the home feed, 1 the product feed (initView4)
	 * and 2 the people feed (initView2). onRefresh, onLoadMore, onResume and the tab handlers all
	 * depend on these indexes.
	 */
	private void InitViewPager() {
		index_main_viewpager = (ViewPager) findViewById(R.id.index_main_viewpager);
		listViews = new ArrayList<View>();
		listViews.add(initView1());
		listViews.add(initView4());
		listViews.add(initView2());
		// The pager is given all three pre-built views at once; no page is inflated lazily.
		index_main_viewpager.setAdapter(new MyPagerAdapter(listViews));
		index_main_viewpager.setCurrentItem(0);
		index_main_viewpager.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	private View initView1() {
		View view = LayoutInflater.from(this).inflate(R.layout.index_main_home, null);
		index_main_home_listview = (DragListView) view.findViewById(R.id.index_main_home_listview);
		index_main_home_listview.setOnRefreshListener(this);
		return view;
	}

	/**
	 * Inflates the people page and wires its link that opens BecomeThey.
	 */
	private View initView2() {
		View view = LayoutInflater.from(this).inflate(R.layout.index_main_they, null);
		index_main_they_listview = (DragListView) view.findViewById(R.id.index_main_they_listview);
		index_main_they_listview.setOnRefreshListener(this);
		index_main_they_become = (TextView) view.findViewById(R.id.index_main_they_become);
		index_main_they_become.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IndexMainActivity.this, BecomeThey.class));
			}
		});
		return view;
	}

	private View initView4() {
		View view = LayoutInflater.from(this).inflate(R.layout.index_main_product, null);
		index_main_product_listview = (DragListView) view.findViewById(R.id.index_main_product_listview);
		index_main_product_listview.setOnRefreshListener(this);
		return view;
	}

	/**
	 * Inflates a discovery layout and routes each of its entries through ClickListener, whose find
	 * cases open search, category results or the listed feature screens.
	 */
	private View initView3() {
		View view = LayoutInflater.from(this).inflate(R.layout.index_main_find, null);
		index_main_find_search = (RelativeLayout) view.findViewById(R.id.index_main_find_search);
		index_main_find_left = (RelativeLayout) view.findViewById(R.id.index_main_find_left);
		index_main_find_right = (RelativeLayout) view.findViewById(R.id.index_main_find_right);
		index_main_find_wenzhang = (LinearLayout) view.findViewById(R.id.index_main_find_wenzhang);
		index_main_find_chanpin = (LinearLayout) view.findViewById(R.id.index_main_find_chanpin);
		index_main_find_taolun = (LinearLayout) view.findViewById(R.id.index_main_find_taolun);
		index_main_find_kanban = (LinearLayout) view.findViewById(R.id.index_main_find_kanban);
		index_main_find_touzi = (LinearLayout) view.findViewById(R.id.index_main_find_touzi);
		index_main_find_zhongchuang = (LinearLayout) view.findViewById(R.id.index_main_find_zhongchuang);
		index_main_find_tongcheng = (LinearLayout) view.findViewById(R.id.index_main_find_tongcheng);
		index_main_find_company = (LinearLayout) view.findViewById(R.id.index_main_find_company);

		index_main_find_search.setOnClickListener(new ClickListener());
		index_main_find_left.setOnClickListener(new ClickListener());
		index_main_find_right.setOnClickListener(new ClickListener());
		index_main_find_wenzhang.setOnClickListener(new ClickListener());
		index_main_find_chanpin.setOnClickListener(new ClickListener());
		index_main_find_taolun.setOnClickListener(new ClickListener());
		index_main_find_kanban.setOnClickListener(new ClickListener());
		index_main_find_touzi.setOnClickListener(new ClickListener());
		index_main_find_zhongchuang.setOnClickListener(new ClickListener());
		index_main_find_tongcheng.setOnClickListener(new ClickListener());
		index_main_find_company.setOnClickListener(new ClickListener());
		return view;
	}

	/**
	 * Shows a full-screen, focusable popup anchored at the bottom with three create actions. Each
	 * action starts its screen and then dismisses the popup, while tapping the outer area or
	 * cancel only dismisses it.
	 */
	private void showAddPage() {
		View menu = LayoutInflater.from(this).inflate(R.layout.index_main_add, null);
		final PopupWindow pop = new PopupWindow(menu, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.showAtLocation(menu, Gravity.BOTTOM, 0, 0);
		RelativeLayout index_main_add_outside = (RelativeLayout) menu.findViewById(R.id.index_main_add_outside);
		TextView index_main_add_link = (TextView) menu.findViewById(R.id.index_main_add_link);
		TextView index_main_add_taolun = (TextView) menu.findViewById(R.id.index_main_add_taolun);
		TextView index_main_add_product = (TextView) menu.findViewById(R.id.index_main_add_product);
		TextView index_main_add_cancel = (TextView) menu.findViewById(R.id.index_main_add_cancel);
		index_main_add_outside.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		index_main_add_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IndexMainActivity.this, CreateLinkActivity.class));
				pop.dismiss();
			}
		});
		index_main_add_taolun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IndexMainActivity.this, CreateCommentActivity.class));
				pop.dismiss();
			}
		});
		index_main_add_product.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IndexMainActivity.this, CreateProductActivity.class));
				pop.dismiss();
			}
		});
		index_main_add_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 后退时更新点赞数量等
		if (index_main_viewpager.getCurrentItem() == 0) {
			if (oneMainAdapter != null) {
				// Points the application-wide adapter reference at this page's adapter. GetData
				// sets it only for the home feed.
				MyApplication.oneMainAdapter = oneMainAdapter;
				if (MyApplication.clickPosition != -1) {
					if (!MyApplication.clickisLiked.equals("-1")) {
						// The stored position indexes this adapter's current list directly, so it
						// must be within that list's size.
						Map<String, Object> map = oneMainAdapter.mList.get(MyApplication.clickPosition);
						map.put("isliked", MyApplication.clickisLiked);
						map.put("liketimes", MyApplication.clickCount + "");
						oneMainAdapter.mList.set(MyApplication.clickPosition, map);
						oneMainAdapter.notifyDataSetChanged();
						MyApplication.clickisLiked = "-1";
						MyApplication.clickCount = -1;
					}
					// The sentinels are reset even when no like change was recorded, so the same
					// position is not applied again on the next resume.
					MyApplication.clickPosition = -1;
					MyApplication.clickisLiked = "-1";
					MyApplication.clickCount = -1;
				}
			}
		} else if (index_main_viewpager.getCurrentItem() == 1) {
			if (oneMainAdapter_product != null) {
				MyApplication.oneMainAdapter = oneMainAdapter_product;
				if (MyApplication.clickPosition != -1) {
					if (!MyApplication.clickisLiked.equals("-1")) {
						Map<String, Object> map = oneMainAdapter_product.mList.get(MyApplication.clickPosition);
						map.put("isliked", MyApplication.clickisLiked);
						map.put("liketimes", MyApplication.clickCount + "");
						oneMainAdapter_product.mList.set(MyApplication.clickPosition, map);
						oneMainAdapter_product.notifyDataSetChanged();
						MyApplication.clickisLiked = "-1";
						MyApplication.clickCount = -1;
					}
					MyApplication.clickPosition = -1;
					MyApplication.clickisLiked = "-1";
					MyApplication.clickCount = -1;
				}
			}
		}
		// 如果用户改变重新进行加载
		SharedPreferences sp = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
		// When the stored uid differs from the cached one, the home and product feeds reload. The
		// people feed does not.
		if (!uid.equals(sp.getString("uid", ""))) {
			uid = sp.getString("uid", "");
			if (commonUtil.isNetworkAvailable()) {
				new GetData(DRAG_INDEX).execute();
				new GetProductData(DRAG_INDEX).execute();
			}
		}

		// Starts the analytics session here; onPause closes it.
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Keeps the three header tabs in step with swipes. The selected page's tab gets the accent
	 * colour and the other two get grey, matching what ClickListener does for taps.
	 */
	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			switch (arg0) {
			case 0:
				index_main_module2_text.setTextColor(Color.parseColor("#ed4c2a"));
				index_main_module3_text.setTextColor(Color.parseColor("#666666"));
				index_main_module4_text.setTextColor(Color.parseColor("#666666"));
				break;
			case 1:
				index_main_module3_text.setTextColor(Color.parseColor("#ed4c2a"));
				index_main_module2_text.setTextColor(Color.parseColor("#666666"));
				index_main_module4_text.setTextColor(Color.parseColor("#666666"));
				break;
			case 2:
				index_main_module4_text.setTextColor(Color.parseColor("#ed4c2a"));
				index_main_module3_text.setTextColor(Color.parseColor("#666666"));
				index_main_module2_text.setTextColor(Color.parseColor("#666666"));
				break;
			}
		}
	}

	/**
	 * One class serves every clickable view and switches on the view id, so a new clickable view
	 * needs its own case here.
	 */
	class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.index_main_module1:
				// An empty stored uid is treated as logged out and opens LoginActivity; any other
				// value opens MyPage.
				if (uid.equals("")) {
					intent = new Intent(IndexMainActivity.this, LoginActivity.class);
					startActivity(intent);
				} else {
					intent = new Intent(IndexMainActivity.this, MyPage.class);
					startActivity(intent);
				}
				break;
			case R.id.index_main_module2_text:
				// Tab taps set the page and recolour directly. setCurrentItem also triggers
				// onPageSelected when the page actually changes, which applies the same colours.
				index_main_viewpager.setCurrentItem(0);
				index_main_module2_text.setTextColor(Color.parseColor("#ed4c2a"));
				index_main_module3_text.setTextColor(Color.parseColor("#666666"));
				index_main_module4_text.setTextColor(Color.parseColor("#666666"));
				break;
			case R.id.index_main_module3_text:
				index_main_viewpager.setCurrentItem(1);
				index_main_module3_text.setTextColor(Color.parseColor("#ed4c2a"));
				index_main_module2_text.setTextColor(Color.parseColor("#666666"));
				index_main_module4_text.setTextColor(Color.parseColor("#666666"));
				break;
			case R.id.index_main_module4_text:
				index_main_viewpager.setCurrentItem(2);
				index_main_module4_text.setTextColor(Color.parseColor("#ed4c2a"));
				index_main_module3_text.setTextColor(Color.parseColor("#666666"));
				index_main_module2_text.setTextColor(Color.parseColor("#666666"));
				break;
			case R.id.index_main_module5:
				intent = new Intent(IndexMainActivity.this, Search.class);
				startActivity(intent);
				break;
			case R.id.index_main_add:
				showAddPage();
				break;
			case R.id.index_main_find_search:
				startActivity(new Intent(IndexMainActivity.this, Search.class));
				break;
			case R.id.index_main_find_wenzhang:
				// The three category entries open the same result screen and differ only in the
				// fid and text extras they pass.
				Intent wenzhang = new Intent(IndexMainActivity.this, OneSearchResultActivity.class);
				wenzhang.putExtra("fid", "36");
				wenzhang.putExtra("text", "链接");
				startActivity(wenzhang);
				break;
			case R.id.index_main_find_chanpin:
				Intent chanpin = new Intent(IndexMainActivity.this, OneSearchResultActivity.class);
				chanpin.putExtra("fid", "37");
				chanpin.putExtra("text", "产品");
				startActivity(chanpin);
				break;
			case R.id.index_main_find_taolun:
				Intent taolun = new Intent(IndexMainActivity.this, OneSearchResultActivity.class);
				taolun.putExtra("fid", "2");
				taolun.putExtra("text", "讨论");
				startActivity(taolun);
				break;
			case R.id.index_main_find_kanban:
				startActivity(new Intent(IndexMainActivity.this, OneSearchBoardActivity.class));
				break;
			case R.id.index_main_find_touzi:
				startActivity(new Intent(IndexMainActivity.this, TouZi.class));
				break;
			case R.id.index_main_find_zhongchuang:
				startActivity(new Intent(IndexMainActivity.this, ZhongChuang.class));
				break;
			case R.id.index_main_find_tongcheng:
				startActivity(new Intent(IndexMainActivity.this, TongCheng.class));
				break;
			case R.id.index_main_find_company:
				startActivity(new Intent(IndexMainActivity.this, Company.class));
				break;
			}
		}
	}

	/**
	 * Loads one page of the home feed. The response's datalist holds groups, each with a date
	 * header and a list of threads. Every thread becomes one flat row map that carries its group's
	 * count, date, datesrc and istoday, plus index, its position inside the group.
	 */
	class GetData extends AsyncTask<String, String, String> {
		private int index;// 用于判断是初始化刷新还是LoadMore
		/**
		 * Cleared only when no response arrives. A JSON parse error keeps it true, so
		 * onPostExecute shows whatever rows were parsed before the error.
		 */
		boolean Net = true;
		private List<Map<String, Object>> mapList;

		public GetData(int i) {
			index = i;
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Refresh resets the cursor and page; load more only increments page and reuses
			// daybefore from the previous response. Example: after a refresh page is 1, and the
			// first load-more sends page=2 with the day value that response returned.
			if (index == DRAG_INDEX) {
				daybefore = "";
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = CommonUtil.SERVER_IP + "forum.php?androidflag=1&page=" + page + "&day=" + daybefore;// 获取热布数据
			// This blocking call is only reached from doInBackground, so it runs off the UI
			// thread.
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			// A null response is treated as a network failure; Net stays false so onPostExecute
			// shows the network settings prompt instead of filling the list.
			if (json == null) {
				Net = false;
				if (index == DRAG_MORE) {
					page--;
				}
				return null;
			}
			try {
				JSONObject data = json.getJSONObject("data");
				// Both shared fields are overwritten here, on the background thread, before any
				// rows are parsed.
				formhash = data.get("formhash").toString();
				daybefore = data.get("daybefore").toString();
				JSONArray datalist = data.getJSONArray("datalist");
				// Nested loop: i walks the date groups and j walks the threads in each, producing
				// one row per thread.
				for (int i = 0; i < datalist.length(); i++) {
					JSONObject c = datalist.getJSONObject(i);
					JSONArray arrayList = c.getJSONArray("list");
					for (int j = 0; j < arrayList.length(); j++) {
						JSONObject d = arrayList.getJSONObject(j);
						Map<String, Object> map2 = new HashMap<String, Object>();
						// index restarts at 0 in each group, so a row with index "0" is the first
						// thread of its date group.
						map2.put("index", j + "");
						map2.put("count", c.get("count"));
						map2.put("date", c.get("date"));
						map2.put("datesrc", c.get("datesrc"));
						map2.put("istoday", c.get("istoday"));
						map2.put("tid", d.get("tid"));
						map2.put("subject", d.get("subject"));
						map2.put("replies", d.get("replies"));
						map2.put("liketimes", d.get("liketimes"));
						map2.put("collections", d.get("collections"));
						map2.put("authorid", d.get("authorid"));
						map2.put("author", d.get("author"));
						map2.put("dateline", d.get("dateline"));
						map2.put("fid", d.get("fid"));
						map2.put("special", d.get("special"));
						map2.put("specialname", d.get("specialname"));
						map2.put("message", d.get("message"));
						map2.put("isliked", d.get("isliked"));
						map2.put("threadsrclink", d.get("threadsrclink"));
						mapList.add(map2);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the UI thread. Refresh builds a fresh adapter and publishes it to MyApplication,
		 * while load more appends to the existing one. A load-more therefore depends on an earlier
		 * refresh having set oneMainAdapter.
		 */
		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);
			if (Net) {
				if (index == DRAG_INDEX) {
					oneMainAdapter = new OneMainAdapter(IndexMainActivity.this, mapList, IndexMainActivity.this, formhash);
					MyApplication.oneMainAdapter = oneMainAdapter;
					index_main_home_listview.setAdapter(oneMainAdapter);
					index_main_home_listview.onRefreshComplete();
					// A daybefore of "0" passes true to onLoadMoreComplete; any other value passes
					// false.
					if (daybefore.equals("0")) {
						index_main_home_listview.onLoadMoreComplete(true);
					} else {
						index_main_home_listview.onLoadMoreComplete(false);
					}
				} else {
					// Appended rows share the adapter's list, so notifyDataSetChanged is needed
					// for the new rows to be drawn.
					oneMainAdapter.mList.addAll(mapList);
					oneMainAdapter.notifyDataSetChanged();
					if (daybefore.equals("0")) {
						index_main_home_listview.onLoadMoreComplete(true);
					} else {
						index_main_home_listview.onLoadMoreComplete(false);
					}
				}
			} else {
				// On failure only the refresh header is closed, and CommonUtil.setNetworkMethod
				// runs in both modes.
				if (index == DRAG_INDEX) {
					index_main_home_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}

	/**
	 * Uses the same row layout as GetData with type=3 in the query and its own cursor and page
	 * counter. It keeps no Net flag, so onPostExecute takes the same path whether or not a
	 * response came back.
	 */
	class GetProductData extends AsyncTask<String, String, String> {
		private int index;// 用于判断是初始化刷新还是LoadMore
		private List<Map<String, Object>> mapList_product;

		public GetProductData(int i) {
			index = i;
		}

		@Override
		protected String doInBackground(String... arg0) {
			if (index == DRAG_INDEX) {
				daybefore_product = "";
				page_product = 1;
			} else {
				page_product++;
			}
			mapList_product = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = CommonUtil.SERVER_IP + "forum.php?type=3&androidflag=1&page=" + page_product + "&day=" + daybefore_product;// 获取产品数据
			// A null response means the request failed; the task then returns with no new rows.
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			if (json == null) {
				if (index == DRAG_MORE) {
					page_product--;
				}
				return null;
			}
			try {
				JSONObject data = json.getJSONObject("data");
				// Shares formhash with GetData, so whichever of the two finishes last decides the
				// value that later adapters receive.
				formhash = data.get("formhash").toString();
				daybefore_product = data.get("daybefore").toString();
				JSONArray datalist = data.getJSONArray("datalist");
				for (int i = 0; i < datalist.length(); i++) {
					JSONObject c = datalist.getJSONObject(i);
					JSONArray arrayList = c.getJSONArray("list");
					for (int j = 0; j < arrayList.length(); j++) {
						JSONObject d = arrayList.getJSONObject(j);
						Map<String, Object> map2 = new HashMap<String, Object>();
						map2.put("index", j + "");
						map2.put("count", c.get("count"));
						map2.put("date", c.get("date"));
						map2.put("datesrc", c.get("datesrc"));
						map2.put("istoday", c.get("istoday"));
						map2.put("tid", d.get("tid"));
						map2.put("subject", d.get("subject"));
						map2.put("replies", d.get("replies"));
						map2.put("liketimes", d.get("liketimes"));
						map2.put("collections", d.get("collections"));
						map2.put("authorid", d.get("authorid"));
						map2.put("author", d.get("author"));
						map2.put("dateline", d.get("dateline"));
						map2.put("fid", d.get("fid"));
						map2.put("special", d.get("special"));
						map2.put("specialname", d.get("specialname"));
						map2.put("message", d.get("message"));
						map2.put("isliked", d.get("isliked"));
						map2.put("threadsrclink", d.get("threadsrclink"));
						mapList_product.add(map2);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);
			// A refresh always installs a new adapter, built from whatever rows were parsed, which
			// may be none.
			if (index == DRAG_INDEX) {
				oneMainAdapter_product = new OneMainAdapter(IndexMainActivity.this, mapList_product, IndexMainActivity.this, formhash);
				index_main_product_listview.setAdapter(oneMainAdapter_product);
				index_main_product_listview.onRefreshComplete();
				if (daybefore_product.equals("0")) {
					index_main_product_listview.onLoadMoreComplete(true);
				} else {
					index_main_product_listview.onLoadMoreComplete(false);
				}
			} else {
				// Load more appends into oneMainAdapter_product, which only a finished refresh
				// sets.
				oneMainAdapter_product.mList.addAll(mapList_product);
				oneMainAdapter_product.notifyDataSetChanged();
				if (daybefore_product.equals("0")) {
					index_main_product_listview.onLoadMoreComplete(true);
				} else {
					index_main_product_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

	/**
	 * Loads one page of the people feed. Unlike the other feeds it pages by number alone, reads a
	 * nextpage field instead of a day cursor, and maps each list item straight to one row.
	 */
	class GetTheyData extends AsyncTask<String, String, String> {
		private int index;// 用于判断是初始化刷新还是LoadMore
		private List<Map<String, Object>> mapList2;

		public GetTheyData(int i) {
			index = i;
		}

		@Override
		protected String doInBackground(String... arg0) {
			if (index == DRAG_INDEX) {
				page2 = 1;
			} else {
				page2++;
			}
			mapList2 = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = CommonUtil.SERVER_IP + "forum.php?mod=people&androidflag=1&page=" + page2;// 获取他们数据
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			if (json == null) {
				if (index == DRAG_MORE) {
					page2--;
				}
				return null;
			}
			try {
				JSONObject data = json.getJSONObject("data");
				// Read before the list, so a response whose list fails to parse still updates the
				// load-more state.
				nextpage2 = data.get("nextpage").toString();
				JSONArray list = data.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject c = list.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tid", c.get("tid"));
					map.put("authorid", c.get("authorid"));
					map.put("author", c.get("author"));
					map.put("dateline", c.get("dateline"));
					map.put("subject", c.get("subject"));
					map.put("replies", c.get("replies"));
					map.put("liketimes", c.get("liketimes"));
					map.put("special", c.get("special"));
					map.put("isliked", c.get("isliked"));
					// The server's image path is made absolute by prefixing SERVER_IP.
					map.put("image", CommonUtil.SERVER_IP + c.get("image"));
					map.put("peopleintro", c.get("peopleintro"));
					map.put("peoplecompany", c.get("peoplecompany"));
					map.put("peopleposition", c.get("peopleposition"));
					map.put("peopleuid", c.get("peopleuid"));
					mapList2.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);
			if (index == DRAG_INDEX) {
				// Reuses the formhash last written by a home or product task; this task never sets
				// it.
				indexMainTheyAdapter = new IndexMainTheyAdapter(IndexMainActivity.this, mapList2, formhash);
				index_main_they_listview.setAdapter(indexMainTheyAdapter);
				index_main_they_listview.onRefreshComplete();
				if (nextpage2.equals("0")) {
					index_main_they_listview.onLoadMoreComplete(true);
				} else {
					index_main_they_listview.onLoadMoreComplete(false);
				}
			} else {
				// Load more appends into the adapter built by the last people refresh.
				indexMainTheyAdapter.mList.addAll(mapList2);
				indexMainTheyAdapter.notifyDataSetChanged();
				if (nextpage2.equals("0")) {
					index_main_they_listview.onLoadMoreComplete(true);
				} else {
					index_main_they_listview.onLoadMoreComplete(false);
				}
			}
		}
	}

	/**
	 * Serves a fixed list of pre-built page views, each acting as its own key object. Pages keep
	 * their list state when the pager detaches and re-attaches them.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));

		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			// Always 3 for this screen, the size of listViews.
			return mListViews.size();

		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			// The view is attached to the container and then returned as the key that
			// isViewFromObject compares by identity.
			return mListViews.get(position);

		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;

		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {

			// Returning null means the pager saves no adapter state across configuration changes.
			return null;

		}

		@Override
		public void startUpdate(View container) {

		}
	}

	/**
	 * The listener cannot tell which list fired, so the current page picks the feed. When offline,
	 * the refresh header is closed at once instead of starting a task.
	 */
	@Override
	public void onRefresh() {
		if (index_main_viewpager.getCurrentItem() == 0) {
			if (commonUtil.isNetworkAvailable()) {
				new GetData(DRAG_INDEX).execute();
			} else {
				index_main_home_listview.onRefreshComplete();
			}
		} else if (index_main_viewpager.getCurrentItem() == 1) {
			if (commonUtil.isNetworkAvailable()) {
				new GetProductData(DRAG_INDEX).execute();
			} else {
				index_main_product_listview.onRefreshComplete();
			}
		} else if (index_main_viewpager.getCurrentItem() == 2) {
			if (commonUtil.isNetworkAvailable()) {
				new GetTheyData(DRAG_INDEX).execute();
			} else {
				index_main_they_listview.onRefreshComplete();
			}
		}
	}

	/**
	 * Offline, nothing is started and the list's load-more state is left as it is.
	 */
	@Override
	public void onLoadMore() {
		if (index_main_viewpager.getCurrentItem() == 0) {
			if (commonUtil.isNetworkAvailable()) {
				new GetData(DRAG_MORE).execute();
			}
		} else if (index_main_viewpager.getCurrentItem() == 1) {
			if (commonUtil.isNetworkAvailable()) {
				new GetProductData(DRAG_MORE).execute();
			}
		} else if (index_main_viewpager.getCurrentItem() == 2) {
			if (commonUtil.isNetworkAvailable()) {
				new GetTheyData(DRAG_MORE).execute();
			}
		}
	}

	/**
	 * 销毁定位
	 */
	private void stopLocation() {
		// Unsubscribes, destroys the proxy and nulls it. The null check lets both the fix handler
		// and the timeout call this without failing on the second call.
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destroy();
		}
		aMapLocManager = null;
	}

	/**
	 * The plain Location and provider callbacks are left empty; only the AMapLocation overload
	 * does work.
	 */
	@Override
	public void onLocationChanged(Location location) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Handles only the first fix, because it ends by stopping location updates.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			// Recording the fix tells the timeout in run() not to fall back to saved values.
			aMapLocation = location;
			Double geoLat = location.getLatitude();
			Double geoLng = location.getLongitude();
			String desc = "";
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				locBundle.getString("citycode");
				desc = locBundle.getString("desc");
			}
			// The city is preferred and the province is used when the city is empty; replace
			// strips every occurrence of the given character. If both are empty, cityname keeps
			// its previous value.
			if (!"".equals(location.getCity())) {
				MyApplication.cityname = location.getCity().replace("市", "");
			} else if (!"".equals(location.getProvince())) {
				MyApplication.cityname = location.getProvince().replace("市", "");
			}

			// The city id is looked up by name in the background and saved separately by
			// GetCityData.
			if (commonUtil.isNetworkAvailable()) {
				new GetCityData().execute(MyApplication.cityname);
			}

			// mysmall holds latitude and mybig longitude. Both are saved as strings together with
			// the date, address description, city name and district.
			MyApplication.mysmall = geoLat;
			MyApplication.mybig = geoLng;
			SharedPreferences sp = getSharedPreferences("myPositionInfo", Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			// The date is stored as eight digits (year, month, day), so comparing two such strings
			// as text orders them by date.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date date = new Date(System.currentTimeMillis());
			edit.putString("date", sdf.format(date));
			edit.putString("small", MyApplication.mysmall + "");
			edit.putString("big", MyApplication.mybig + "");
			edit.putString("addr", desc);
			edit.putString("cityname", MyApplication.cityname);
			edit.putString("district", location.getDistrict());
			edit.commit();
			stopLocation();// 销毁掉定位
		}

	}

	@Override
	public void run() {
		if (aMapLocation == null) {
			SharedPreferences sp = getSharedPreferences("myPositionInfo", Activity.MODE_PRIVATE);
			// Coordinates were written as double-to-string text, so parseDouble reads them back
			// exactly.
			MyApplication.mysmall = Double.parseDouble(sp.getString("small", "0.0"));
			MyApplication.mybig = Double.parseDouble(sp.getString("big", "0.0"));
			MyApplication.cityid = sp.getString("cityid", "240");
			MyApplication.cityname = sp.getString("cityname", "郑州");
			stopLocation();// 销毁掉定位
		}

	}

	/**
	 * Looks up the id for a city name and stores it both in MyApplication and in the
	 * myPositionInfo preferences, where run() reads it on a later timeout.
	 */
	class GetCityData extends AsyncTask<String, String, String> {
		boolean Net = true;

		@Override
		protected String doInBackground(String... city) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "community.php?mod=search&op=searchcity&searchkey=" + city[0] + "&androidflag=1&cityonly=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {// 网络连接错误
				Net = false;
				return null;
			}
			try {
				// The id comes from data.cityinfo.id. A missing key throws JSONException, which is
				// printed and leaves the previous cityid in place.
				String id = json.getJSONObject("data").getJSONObject("cityinfo").getString("id");
				MyApplication.cityid = id;
				// 保存定位城市的id
				SharedPreferences sp = getSharedPreferences("myPositionInfo", Activity.MODE_PRIVATE);
				SharedPreferences.Editor edit = sp.edit();
				edit.putString("cityid", MyApplication.cityid);
				edit.commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	}
}
