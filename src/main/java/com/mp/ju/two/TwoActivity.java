/*
 * Shows a pull-to-refresh list of threads loaded page by page from the server, with a search
 * button and an add button. onCreate and onRefresh start a GetData task in DRAG_INDEX mode, which
 * reloads page 1 and builds a new adapter; onLoadMore starts one in DRAG_MORE mode, which appends
 * the next page to the existing adapter. onResume copies like changes, left by other screens in
 * MyApplication static fields, into the matching row, and reloads when the stored uid has changed.
 * The add button opens a popup of three create screens when a uid is stored, and the login screen
 * otherwise.
 */
package com.mp.ju.two;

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
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.one.OneMainAdapter;
import com.mp.ju.they.Search;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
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

public class TwoActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener
{

	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);

	private DragListView one_main_listview;
	private RelativeLayout one_main_pro;
	private TextView one_main_refere;

	private ImageView one_main_search;
	private ImageView one_main_add;

	private View one_pop_view;

	/**
	 * Mode codes passed to GetData; index is compared against them to choose between replacing the
	 * list and appending to it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;

	/**
	 * page is the page number last requested; nextpage is the server's value, and 0 tells the list
	 * that no further page can be loaded.
	 */
	private int page = 1;
	private int nextpage = 0;

	private OneMainAdapter oneMainAdapter;


	/**
	 * formhash is taken from each response and handed to a new adapter; an empty uid means no user
	 * is stored.
	 */
	private String daybefore = "";
	private String formhash = "";
	private String uid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.one_main);

		initAttr();

		if (commonUtil.isNetworkAvailable())
		{
			new GetData(DRAG_INDEX).execute();
		} else
		{
			// Without a network no task starts, so the progress view is hidden and the refere text
			// is shown in its place.
			one_main_pro.setVisibility(View.GONE);
			one_main_refere.setVisibility(View.VISIBLE);
		}
	}

	private void initAttr()
	{
		one_main_listview = (DragListView) findViewById(R.id.one_main_listview);
		one_main_listview.setOnRefreshListener(this);
		one_main_pro = (RelativeLayout) findViewById(R.id.one_main_pro);
		one_main_refere = (TextView) findViewById(R.id.one_main_refere);

		one_main_search = (ImageView) findViewById(R.id.one_main_search);
		one_main_add = (ImageView) findViewById(R.id.one_main_add);
		one_pop_view = findViewById(R.id.one_pop_view);

		// uid is read once here; onResume compares it with the stored value again to detect a
		// change of user.
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid = sp.getString("uid", "");

		one_main_search.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(TwoActivity.this, Search.class));
				MobclickAgent.onEvent(TwoActivity.this, "search");
			}
		});

		one_main_add.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (uid.equals(""))
				{
					startActivity(new Intent(TwoActivity.this, LoginActivity.class));
				} else
				{
					showAddPop();
				}
			}
		});

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// The like update runs only once the first load has built an adapter; until then the
		// pending values stay in MyApplication.
		if (oneMainAdapter != null)
		{
			MyApplication.oneMainAdapter = oneMainAdapter;

			if (MyApplication.clickPosition != -1)
			{
				// For example, clickPosition 3, clickisLiked "1" and clickCount 12 set row 3's
				// isliked to "1" and liketimes to "12".
				if (!MyApplication.clickisLiked.equals("-1"))
				{
					Map<String, Object> map = (Map<String, Object>) oneMainAdapter.mList.get(MyApplication.clickPosition);
					map.put("isliked", MyApplication.clickisLiked);
					map.put("liketimes", MyApplication.clickCount + "");
					oneMainAdapter.mList.set(MyApplication.clickPosition, map);
					oneMainAdapter.notifyDataSetChanged();
					MyApplication.clickisLiked = "-1";
					MyApplication.clickCount = -1;
				}
				// All three values return to their -1 sentinels whether or not a like change was
				// applied, so the same change is not applied again on the next resume.
				MyApplication.clickPosition = -1;
				MyApplication.clickisLiked = "-1";
				MyApplication.clickCount = -1;
			}
		}

		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);

		// A login or logout elsewhere changes the stored uid; the new uid is kept even when there
		// is no network, in which case no reload is started.
		if (!uid.equals(sp.getString("uid", "")))
		{
			uid = sp.getString("uid", "");
			if (commonUtil.isNetworkAvailable())
			{
				new GetData(DRAG_INDEX).execute();
			}
		}

		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());

	}

	private void showAddPop()
	{
		View view = LayoutInflater.from(this).inflate(R.layout.one_pop, null);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int heightPixels = metric.heightPixels;

		// The popup is half the screen width and is shifted left by a quarter of it; on a 1080 px
		// screen it is 540 px wide and moves 270 px left. The background drawable lets an outside
		// touch dismiss it.
		final PopupWindow pop = new PopupWindow(view, width / 2, LayoutParams.WRAP_CONTENT, false);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.showAsDropDown(one_pop_view, -width / 4, 0);

		TextView one_pop_create_link = (TextView) view.findViewById(R.id.one_pop_create_link);
		TextView one_pop_create_comment = (TextView) view.findViewById(R.id.one_pop_create_comment);
		TextView one_pop_create_product = (TextView) view.findViewById(R.id.one_pop_create_product);

		one_pop_create_link.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(TwoActivity.this, CreateLinkActivity.class));
				pop.dismiss();
			}
		});

		one_pop_create_comment.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(TwoActivity.this, CreateCommentActivity.class));
				pop.dismiss();
			}
		});

		one_pop_create_product.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(TwoActivity.this, CreateProductActivity.class));
				pop.dismiss();
			}
		});

	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh()
	{
		if (commonUtil.isNetworkAvailable())
		{
			new GetData(DRAG_INDEX).execute();
		} else
		{
			// With no network the refresh header is closed at once so it does not stay in its
			// loading state.
			one_main_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore()
	{
		// Load-more starts a task only when a network is available.
		if (commonUtil.isNetworkAvailable())
		{
			new GetData(DRAG_MORE).execute();
		}
	}

	/**
	 * Fetches one page of threads into its own mapList; page, nextpage and formhash are shared
	 * activity fields written off the UI thread, so overlapping tasks can interfere.
	 */
	class GetData extends AsyncTask<String, String, String>
	{

		/**
		 * Net turns false only when no response arrives; a JSON parse error leaves it true.
		 */
		boolean Net = true;
		private int index;
		private List<Map<String, Object>> mapList;

		public GetData(int index)
		{
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params)
		{
			// Refresh resets to page 1; load-more increments before the request, and steps back
			// when the request gets no response.
			if (index == DRAG_INDEX)
			{
				page = 1;
			} else
			{
				page++;
			}

			// Each task fills its own list, and onPostExecute either wraps it in a new adapter or
			// appends it to the existing one.
			mapList = new ArrayList<Map<String, Object>>();

			List<NameValuePair> para = new ArrayList<NameValuePair>();

			String GetDataUrl = CommonUtil.SERVER_IP + "forum.php?mod=allthread&orderbynew=1&androidflag=1&page=" + page;
			// The request has no parameters; the page number travels in the URL's page value.
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", para);
			if (json == null)
			{
				Net = false;
				if (index == DRAG_MORE)
				{
					page--;
				}
			} else
			{
				try
				{
					JSONObject data = json.getJSONObject("data");
					// These values are written to the activity fields, so a later task overwrites
					// them.
					formhash = data.get("formhash").toString();
					nextpage = data.getInt("nextpage");
					JSONArray arrayList = data.getJSONArray("list");

					// Every element is copied into a map under the same keys; a missing key
					// throws, and the rows parsed before it are kept.
					for (int i = 0; i < arrayList.length(); i++)
					{
						JSONObject d = arrayList.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("index", "1");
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

				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			if (Net)
			{
				if (index == DRAG_INDEX)
				{
					one_main_pro.setVisibility(View.GONE);
					one_main_refere.setVisibility(View.GONE);
					// A refresh replaces the adapter instead of clearing the old one, and
					// publishes it to MyApplication for other screens.
					oneMainAdapter = new OneMainAdapter(TwoActivity.this, mapList, TwoActivity.this, formhash);
					MyApplication.oneMainAdapter = oneMainAdapter;
					one_main_listview.setAdapter(oneMainAdapter);
					one_main_listview.onRefreshComplete();
					// nextpage 0 passes true to onLoadMoreComplete, and any other value passes
					// false.
					if (nextpage == 0)
					{
						one_main_listview.onLoadMoreComplete(true);
					} else
					{
						one_main_listview.onLoadMoreComplete(false);
					}

				} else
				{
					// Appending needs an adapter, so load-more depends on an earlier successful
					// refresh having built one.
					oneMainAdapter.mList.addAll(mapList);
					oneMainAdapter.notifyDataSetChanged();
					if (nextpage == 0)
					{
						one_main_listview.onLoadMoreComplete(true);
					} else
					{
						one_main_listview.onLoadMoreComplete(false);
					}
				}
			} else
			{
				if (index == DRAG_INDEX)
				{
					one_main_pro.setVisibility(View.GONE);
					// The refere text appears only when no list has been shown yet; an earlier
					// list stays visible after a failed refresh.
					if (oneMainAdapter == null)
					{
						one_main_refere.setVisibility(View.VISIBLE);
					}
					one_main_listview.onRefreshComplete();
				}
				// Reached on any failed request, for both refresh and load-more.
				commonUtil.setNetworkMethod();
			}
		}
	}

}
