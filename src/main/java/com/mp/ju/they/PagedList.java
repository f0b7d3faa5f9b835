/*
 * Runs a paged JSON list. onCreate calls the subclass's initAttr, which must set listview and pro
 * through init before the refresh listener is attached. Each load is a GetData task:
 * doInBackground moves page, fetches getUrl, stores formhash and hands the "data" object to
 * readPage. onPostExecute then passes the rows to showRows and tells the list whether more pages
 * follow. A refresh resets page to 1 and replaces the shown list, a load-more increments page and
 * appends, and a failed load-more steps page back.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A paged list screen in ZhongChuang's pattern: page 1 loads on open and on a pull-down refresh
 * into a new adapter, a load-more appends the next page. The subclass sets its layout and views in
 * initAttr, gives the URL of the current page, reads a row and makes the adapter that shows the rows.
 */
public abstract class PagedList extends Activity implements DragListView.OnRefreshLoadingMoreListener {
	/**
	 * Set by init; every other method assumes it is non-null, so initAttr must call init first.
	 */
	protected DragListView listview;
	/** The cover shown until page 1 is in, and the view shown when it is empty (none when null). */
	protected View pro, nodata;
	protected BaseAdapter adapter;
	/** The rows the adapter shows; later pages are appended to it. */
	protected List<Map<String, Object>> shown;
	/**
	 * Overwritten from each page's data and passed to newAdapter, so an adapter holds the formhash
	 * read for the page it was built on.
	 */
	protected String formhash = "";
	protected CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * Task kinds for GetData: DRAG_INDEX loads page 1, for the first load or a refresh, and
	 * DRAG_MORE loads the next page.
	 */
	private int DRAG_INDEX = 1, DRAG_MORE = 2;
	/** The page requested last; 1 on a refresh. */
	protected int page = 1;
	/** Whether a page follows the one read last; readPage sets it. */
	protected boolean more = false;
	/** Whether the screen slides in and out (it has a back button). */
	private boolean slide = false;

	/** Sets the layout with init, nodata when the screen has one, and reads the intent. */
	protected abstract void initAttr();

	/** The URL of page "page"; runs in the background. */
	protected abstract String getUrl();

	/**
	 * Turns one element of the page's "list" array into a row map; runs in the background.
	 */
	protected abstract Map<String, Object> row(JSONObject c) throws JSONException;

	/**
	 * Called only from showRows, for page 1 or for a later page that arrives into an empty list.
	 * The adapter must show the given list object itself, because later pages are appended to that
	 * same object.
	 */
	protected abstract BaseAdapter newAdapter(List<Map<String, Object>> rows);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initAttr();
		listview.setOnRefreshListener(this);
		// Without a network the first page is never requested; when nodata is null the cover pro
		// stays visible.
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else if (nodata != null) {
			pro.setVisibility(View.GONE);
			nodata.setVisibility(View.VISIBLE);
		}
	}

	/** Shows layout with its list and cover; a back view (0 for none) closes the screen, which then slides in and out. */
	protected void init(int layout, int list, int pro, int back) {
		setContentView(layout);
		listview = (DragListView) findViewById(list);
		this.pro = findViewById(pro);
		// A back of 0 means a tab screen, with no back view and no slide animation.
		if (back != 0) {
			slide = true;
			overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
			findViewById(back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (slide) {
			overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// This runs on every resume, not only the first.
		ZhugeSDK.getInstance().init(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/** Applies a like made on the detail page of the row at MyApplication.clickPosition back to that row. */
	protected void showLike() {
		// clickPosition is -1 when no detail page recorded a tap. The size check drops a position
		// past the end, for example after a refresh shrank the list.
		if (shown != null && MyApplication.clickPosition != -1 && shown.size() > MyApplication.clickPosition) {
			// A clickisLiked of "-1" means the like did not change, so the row is left as it was.
			if (!MyApplication.clickisLiked.equals("-1")) {
				shown.get(MyApplication.clickPosition).put("isliked", MyApplication.clickisLiked);
				shown.get(MyApplication.clickPosition).put("liketimes", MyApplication.clickCount + "");
				adapter.notifyDataSetChanged();
			}
			// All three values are reset whenever a valid position was handled, so a like is
			// applied at most once.
			MyApplication.clickPosition = -1;
			MyApplication.clickisLiked = "-1";
			MyApplication.clickCount = -1;
		}
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
		} else {
			// Offline, the refresh header is closed at once and no task runs.
			listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		// Offline, load-more does nothing here, so the list's load-more state is not completed.
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_MORE).execute();
		}
	}

	/** Sets more and adds a row() for each of data's "list" to rows; runs in the background. */
	protected void readPage(JSONObject data, List<Map<String, Object>> rows) throws JSONException {
		// nextpage is compared as text, so any value other than "0", such as 2 or "2", counts as
		// another page.
		more = !data.get("nextpage").toString().equals("0");
		JSONArray list = data.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			rows.add(row(list.getJSONObject(i)));
		}
	}

	/**
	 * Shows a page's rows: page 1 in a new adapter, a later page appended. The adapters keep an empty
	 * list of their own, so a page after a missing or empty first page starts a new adapter too.
	 */
	protected void showRows(List<Map<String, Object>> rows, boolean refresh) {
		// Example: page 1 returns no rows, so the adapter count is 0; a load-more then brings 10
		// rows, which go into a new adapter instead of being appended to the empty one.
		if (refresh || adapter == null || adapter.getCount() == 0) {
			pro.setVisibility(View.GONE);
			if (nodata != null) {
				nodata.setVisibility(rows.size() == 0 ? View.VISIBLE : View.GONE);
			}
			// shown and the adapter hold the same list object, so later addAll calls appear after
			// notifyDataSetChanged.
			shown = rows;
			adapter = newAdapter(rows);
			listview.setAdapter(adapter);
			listview.onRefreshComplete();
		} else {
			shown.addAll(rows);
			adapter.notifyDataSetChanged();
		}
	}

	class GetData extends AsyncTask<String, String, String> {
		/**
		 * False only when the request returned null. A JSON error still counts as success, and the
		 * rows read before it are shown.
		 */
		boolean Net = true;
		private int index;
		/**
		 * Filled in the background and read only in onPostExecute, after doInBackground has
		 * finished.
		 */
		private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

		public GetData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {
			if (index == DRAG_INDEX) {
				// page is an activity field changed on the background thread; getUrl reads it
				// right after, so the URL uses the new value.
				page = 1;
			} else {
				page++;
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject json = jp.makeHttpRequest(getUrl(), "GET", params);
			if (json == null) {
				Net = false;
				if (index == DRAG_MORE) {
					// Example: page is 3, load-more raises it to 4 and the request fails, so page
					// goes back to 3 and the next load-more asks for 4 again. A failed refresh
					// leaves page at 1.
					page--;
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// formhash is read before readPage, so a page without formhash throws and none
					// of its rows are read.
					formhash = data.getString("formhash");
					readPage(data, rows);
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
				showRows(rows, index == DRAG_INDEX);
				// Passes !more so the list stops offering load-more after the last page; more
				// comes from the page just read.
				listview.onLoadMoreComplete(!more);
			} else {
				if (index == DRAG_INDEX) {
					listview.onRefreshComplete();
				} else {
					listview.onLoadMoreComplete(!more);
				}
				// Called on every null response, whether for a refresh or a load-more.
				commonUtil.setNetworkMethod();
			}
		}
	}
}
