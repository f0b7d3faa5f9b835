/*
 * Shows a paged list of threads the current user has replied to, or those of another user when an
 * otherUid extra is passed, each with its reply texts. initAttr binds the views, sets the title
 * and loads page 1. The DragListView's pull-to-refresh and load-more callbacks start GetPostData
 * with DRAG_INDEX or DRAG_MORE. GetPostData fetches one page on a background thread and turns the
 * JSON into row maps. Its onPostExecute either installs a fresh MyCommentAdapter or appends to the
 * existing one. The page, nextpage and formhash fields are written by each task and read by the
 * next one.
 */
package com.mp.ju.four;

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

/**
 * 我的评论
 */
public class MyCommentActivity extends Activity implements DragListView.OnRefreshLoadingMoreListener {
	private DragListView my_board_listview;

	private MyCommentAdapter myCommentAdapter;


	/**
	 * Created at field-init time with the activity as context, before onCreate runs.
	 */
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);

	private TextView my_board_title;

	/**
	 * Tags passed to GetPostData: DRAG_INDEX reloads from page 1 and replaces the adapter,
	 * DRAG_MORE fetches the next page and appends to it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;

	private RelativeLayout my_board_pro, my_board_refere;
	private ImageView my_board_back, my_board_select_icon;
	private TextView my_board_create;
    private String formhash = "";
	// 他人的id
	private String otherUid = "";
	private String type = "";
	// 下一页（0没有数据，1有数据）
	private int nextpage=0;
	// 从第一页开始
	private int page = 1;
	

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_board);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		initAttr();
	}

	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}

	/** 初始化用到的相关控件 **/
	private void initAttr() {
		this.my_board_listview = (DragListView) findViewById(R.id.my_board_listview);
		this.my_board_listview.setOnRefreshListener(this);
		this.my_board_title=(TextView) findViewById(R.id.my_board_title);
		this.my_board_pro = (RelativeLayout) findViewById(R.id.my_board_pro);
		this.my_board_refere = (RelativeLayout) findViewById(R.id.my_board_refere);

		this.my_board_back = (ImageView) findViewById(R.id.my_board_back);
		this.my_board_select_icon = (ImageView) findViewById(R.id.my_board_select_icon);
		my_board_select_icon.setVisibility(View.GONE);
		this.my_board_create = (TextView) findViewById(R.id.my_board_create);
		my_board_create.setVisibility(View.GONE);


		this.my_board_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		
        // A non-null otherUid extra switches the request URL to that user's replies; otherwise
        // otherUid stays "" and the current user's list is fetched.
        if (getIntent().getStringExtra("otherUid") != null) {
			otherUid = getIntent().getStringExtra("otherUid");
			this.my_board_title.setText("TA的评论");
		} else {
			this.my_board_title.setText("我的评论");

		}

		if (commonUtil.isNetworkAvailable()) {
			// Without a network no first load starts, so my_board_pro and my_board_refere are
			// never hidden; only a successful first-page load hides them.
			new GetPostData(DRAG_INDEX).execute();
		}
	}

	/** 友盟统计 **/
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetPostData(DRAG_INDEX).execute();
		} else {
			// Offline, the refresh indicator is ended here at once, because no task will run to
			// end it.
			my_board_listview.onRefreshComplete();
		}
	}

	public void onLoadMore() {
			if (commonUtil.isNetworkAvailable()) {
				// Offline, load-more starts no task and calls no completion method on the list.
				new GetPostData(DRAG_MORE).execute();
			}
	}

	/**
	 * 获取评论列表
	 */

	class GetPostData extends AsyncTask<String, String, String> {
		int index;
		boolean Net=true;
		/**
		 * Built fresh by each task in doInBackground, then handed to a new adapter or appended in
		 * onPostExecute.
		 */
		private List<Map<String, Object>> mapList;
		public GetPostData(int index) {
			this.index = index;
		}

		protected String doInBackground(String... args) {
			// page is changed on the background thread; a load-more that gets no response
			// steps it back so the same page is asked for again next time.
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>();
			String url="";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			if (otherUid.equals("")) {
				url = new StringBuilder(CommonUtil.SERVER_IP)
						.append("home.php?mod=space&do=thread&view=me&from=space&type=reply&androidflag=1&page=")
						.append(page).toString();
			} else {
				url = new StringBuilder(CommonUtil.SERVER_IP)
						.append("home.php?mod=space&do=thread&view=me&from=space&type=reply&androidflag=1&uid=")
						.append(otherUid).append("&page=" + page).toString();
			}
			// The params list is empty; the page number and uid travel in the URL, e.g. a second
			// load-more after page 1 requests page=3.
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				if (index == DRAG_MORE) {
					page--;
				}
				Net=false;	
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// 刷新formhash;
					formhash = data.get("formhash").toString();

					// A value of 0 means no further page; onPostExecute then passes true to
					// onLoadMoreComplete, and any other value passes false so loading more stays
					// possible.
					nextpage = data.getInt("nextpage");
					JSONArray arrayList = data.getJSONArray("list");
					for (int j = 0; j < arrayList.length(); j++) {
						JSONObject c = arrayList.getJSONObject(j);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("tid", c.get("tid"));
						map.put("fid", c.get("fid"));
						map.put("subject", c.get("subject"));
						map.put("threadsrclink", c.get("threadsrclink"));
						
						//评论
						JSONArray lastthreads = c.getJSONArray("replylist");
						List<Map<String, Object>> threadList = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < lastthreads.length(); i++) {
							JSONObject d = lastthreads.getJSONObject(i);
							Map<String, Object> map2 = new HashMap<String, Object>();
							map2.put("subject", d.get("message"));
							threadList.add(map2);
						}
						
						// threadSize is a string flag, not a count: "0" for no replies, "1"
						// otherwise; MyCommentAdapter checks it to pick the empty-row layout.
						if (threadList.size()==0) {
							map.put("threadSize","0");
						} else {
							map.put("threadSize","1");
						}
						map.put("threadList", threadList);
						mapList.add(map);

					}
				} catch (JSONException e) {
					// A parse error partway through keeps the rows already added to mapList, and
					// Net stays true, so onPostExecute still shows them.
					e.printStackTrace();
				}
			}
			// The result string is unused; onPostExecute reads the task's fields instead.
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				if (index == DRAG_INDEX) {
					my_board_pro.setVisibility(View.GONE);
					my_board_refere.setVisibility(View.GONE);

					// The adapter always receives "" for otherUid here, so its click handler takes
					// the branch for an empty id.
					myCommentAdapter = new MyCommentAdapter(MyCommentActivity.this, mapList,
							MyCommentActivity.this, formhash,
							"");
					my_board_listview.setAdapter(myCommentAdapter);

					my_board_listview.onRefreshComplete();

					if (nextpage == 0) {
						my_board_listview.onLoadMoreComplete(true);
					} else {
						my_board_listview.onLoadMoreComplete(false);
					}
				} else {
					// mList is the adapter's public list, so new rows are appended in place and
					// the scroll position is kept.
					myCommentAdapter.mList.addAll(mapList);
					myCommentAdapter.notifyDataSetChanged();

					if (nextpage == 0) {
						my_board_listview.onLoadMoreComplete(true);
					} else {
						my_board_listview.onLoadMoreComplete(false);
					}

				}
			} else {
				if (index == DRAG_INDEX) {
					my_board_listview.onRefreshComplete();
				} else {
					// A failed load-more passes false so the list still allows another attempt at
					// the same page.
					my_board_listview.onLoadMoreComplete(false);
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
}
