package com.mp.ju.one;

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
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A titled page of a paged list (layout my_post, as MyPostActivity) with back, pull to refresh and
 * load-more. The subclass sets the title, starts the first load with onRefresh(), and gives the URL
 * of the current page, reads one page's rows and shows them.
 */
public abstract class OneListActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener {
	protected DragListView my_post_listview;
	protected TextView my_post_title;
	private RelativeLayout my_post_pro, my_post_refere;
	protected CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	private int DRAG_INDEX = 1, DRAG_MORE = 2;
	/** The page requested last; 1 on a refresh. */
	protected int page = 1;
	protected String formhash = "";

	/** The URL of page "page". */
	protected abstract String getUrl();

	/** Adds the rows of one reply's "data" to rows; returns false when it was the last page. */
	protected abstract boolean readPage(JSONObject data, List<Map<String, Object>> rows) throws JSONException;

	/** Shows rows: in a new adapter on a refresh, else appended to the adapter's list. */
	protected abstract void showRows(List<Map<String, Object>> rows, boolean refresh);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_post);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		my_post_listview = (DragListView) findViewById(R.id.my_post_listview);
		my_post_listview.setOnRefreshListener(this);
		my_post_title = (TextView) findViewById(R.id.my_post_title);
		my_post_pro = (RelativeLayout) findViewById(R.id.my_post_pro);
		my_post_refere = (RelativeLayout) findViewById(R.id.my_post_refere);
		ImageView my_post_back = (ImageView) findViewById(R.id.my_post_back);
		my_post_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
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
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetData(DRAG_INDEX).execute();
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
		boolean more = false;
		private int index;
		private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

		public GetData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject json = jp.makeHttpRequest(getUrl(), "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					more = readPage(data, rows);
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
					my_post_pro.setVisibility(View.GONE);
					my_post_refere.setVisibility(View.GONE);
					showRows(rows, true);
					my_post_listview.onRefreshComplete();
				} else {
					showRows(rows, false);
				}
				my_post_listview.onLoadMoreComplete(!more);
			} else {
				commonUtil.setNetworkMethod();
			}
		}
	}
}
