/*
 * Shows one of four paged profile lists, chosen by the position argument: liked threads, posted
 * threads, replies, or collections. The list can belong to the signed-in user or to another user.
 * Each instance inflates one ListView with a placeholder header and a loading footer. One of four
 * inner AsyncTask loaders then fetches JSON pages from the server, turns each entry into a map and
 * hands the maps to that tab's adapter. A first-page load resets the tab's page counter to 1 and
 * replaces the adapter's rows; a load-more advances the counter, appends, and steps the counter
 * back if no JSON came back.
 */
package com.mp.ju.me;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.four.MyCommentAdapter;
import com.mp.ju.one.BoardAdapter;
import com.mp.ju.they.FindContentAdapter;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own list scroll listener so one instance both drives paging and forwards scroll
 * positions to the tab holder inherited from ScrollTabHolderFragment.
 */
public class SampleListFragment extends ScrollTabHolderFragment implements OnScrollListener {
	/**마지막으로 보이는 항목 다음 번호*/
	private int lastItemIndex;
	/**
	 * Only the ListView matching mPosition is assigned in onCreateView; the other three stay null,
	 * so every access sits inside the same mPosition branch.
	 */
	private ListView my_like_listview,my_post_listview,my_comment_listview,my_board_listview;
	/**
	 * Progress views cover each list until that tab's first-page load succeeds; a failed first
	 * load leaves them visible.
	 */
	private RelativeLayout my_like_pro,my_post_pro,my_comment_pro,my_board_pro;
	
	private CommonUtil commonUtil = null;
	private JSONParser jp = null;
	/**
	 * Tab index from the arguments: 0 liked, 1 posted, 2 replies, 3 collections. Any other value
	 * leaves rootView null and starts no loader.
	 */
	private int mPosition; // list位置
	private static final String ARG_POSITION = "position";
	/**
	 * When set, it is appended to every request as a uid query parameter and switches the
	 * empty-list texts to the other-user variants.
	 */
	private String otherUid = "";// 他人id, 자신이면 ""
	
	/**
	 * Overwritten by the like, post and reply loaders from each response. It reaches an adapter
	 * only when that adapter is first built, so later values don't change an existing adapter.
	 */
	private String formhash = "";
	/**
	 * Load modes passed to each loader: DRAG_INDEX reloads from page 1 and replaces the rows,
	 * DRAG_MORE requests the next page and appends.
	 */
	private int DRAG_INDEX = 1,DRAG_MORE = 2;
	
	private FindContentAdapter like_findContentAdapter;
	/**
	 * like_nextpage holds the server's nextpage value from the last parsed response, and 0 means
	 * no further page. like_page is the page last requested; the other three tabs keep the same
	 * pair.
	 */
	private int like_nextpage = 0;
	private int like_page = 1;
	
	private FindContentAdapter post_findContentAdapter;
	private int post_nextpage = 0;
	private int post_page = 1;
	
	private MyCommentAdapter myCommentAdapter;
	private int comment_nextpage = 0;
	private int comment_page = 1;
	
	private BoardAdapter boardAdapter;
	private int board_nextpage = 0;
	private int board_page = 1;
	
	private TextView mLoadMoreTextView;
	private LinearLayout mLoadingView;
	private View me_footer_bottom;
	/**
	 * Holds only the latest load-more task so onScrollStateChanged starts at most one at a time;
	 * first-page loads are not stored here and are not blocked by it.
	 */
	private AsyncTask<String, String, String> moreTask;
	/**
	 * Packs the tab index and the profile owner's uid into the fragment arguments, where onCreate
	 * reads them back.
	 */
	public static Fragment newInstance(int position, String uid) {
		SampleListFragment f = new SampleListFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putString("uid",uid);
		f.setArguments(b);
		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPosition = getArguments().getInt(ARG_POSITION);
		SharedPreferences sp = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// The uid argument must be non-null because equals is called on it. A missing stored uid
		// reads as empty. Example: stored uid 7 with argument 7 keeps otherUid empty; argument 9
		// sets otherUid to 9.
		if (!getArguments().getString("uid").equals(sp.getString("uid",""))) {
			otherUid = getArguments().getString("uid");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 初始化加载更多控件
		View mFootView = inflater.inflate(R.layout.me_footer, null);
		mLoadMoreTextView = (TextView) mFootView.findViewById(R.id.me_footer_load_more_tv);
		mLoadMoreTextView.setText("已无更多内容");
		mLoadMoreTextView.setVisibility(View.VISIBLE);
		mLoadingView = (LinearLayout) mFootView.findViewById(R.id.me_footer_loading_layout);
		// Net effect of the last four calls: the end text starts hidden, and the loading layout
		// keeps its layout-defined visibility until a scroll or a loader changes it.
		mLoadMoreTextView.setVisibility(View.GONE);
		me_footer_bottom = mFootView.findViewById(R.id.me_footer_bottom);
		// Stays null when mPosition is outside 0 to 3.
		View rootView = null;
		if (mPosition==0) {
			rootView = inflater.inflate(R.layout.me_like, null);
			my_like_listview = (ListView)rootView.findViewById(R.id.me_listview);
			my_like_pro = (RelativeLayout)rootView.findViewById(R.id.me_pro);
			// The placeholder header takes list position 0, which is why adjustScroll selects
			// position 1 as the first real row. Passing false uses the list for layout params
			// without attaching the view.
			View placeHolderView = inflater.inflate(R.layout.view_header_placeholder, my_like_listview, false);
			my_like_listview.addHeaderView(placeHolderView);
			// Each fragment inflates its own footer, so mLoadMoreTextView, mLoadingView and
			// me_footer_bottom always belong to this tab's list.
			my_like_listview.addFooterView(mFootView);
		}else if (mPosition==1) {
			rootView = inflater.inflate(R.layout.me_like, null);
			my_post_listview = (ListView)rootView.findViewById(R.id.me_listview);
			my_post_pro = (RelativeLayout)rootView.findViewById(R.id.me_pro);
			View placeHolderView = inflater.inflate(R.layout.view_header_placeholder, my_post_listview, false);
			my_post_listview.addHeaderView(placeHolderView);
			my_post_listview.addFooterView(mFootView);
		}else if (mPosition==2) {
			rootView = inflater.inflate(R.layout.me_like, null);
			my_comment_listview = (ListView)rootView.findViewById(R.id.me_listview);
			my_comment_pro = (RelativeLayout)rootView.findViewById(R.id.me_pro);
			View placeHolderView = inflater.inflate(R.layout.view_header_placeholder, my_comment_listview, false);
			my_comment_listview.addHeaderView(placeHolderView);
			my_comment_listview.addFooterView(mFootView);
		}else if (mPosition==3) {
			rootView = inflater.inflate(R.layout.me_like, null);
			my_board_listview = (ListView)rootView.findViewById(R.id.me_listview);
			my_board_pro = (RelativeLayout)rootView.findViewById(R.id.me_pro);
			View placeHolderView = inflater.inflate(R.layout.view_header_placeholder, my_board_listview, false);
			my_board_listview.addHeaderView(placeHolderView);
			my_board_listview.addFooterView(mFootView);
		}
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The helpers are built once, on the first activity creation, because both need the
		// activity as context.
		if (commonUtil==null) {
			commonUtil = new CommonUtil(getActivity());
			jp = new JSONParser(getActivity());
		}
		// Without a network, neither the scroll listener nor the first load is set up for this
		// tab.
		if (commonUtil.isNetworkAvailable()) {
			if (mPosition==0) {
				my_like_listview.setOnScrollListener(this);
				new GetLikeData(DRAG_INDEX).execute();
			}else if (mPosition==1) {
				my_post_listview.setOnScrollListener(this);
				new GetPostData(DRAG_INDEX).execute();
			}else if (mPosition==2) {
				my_comment_listview.setOnScrollListener(this);
				new GetCommentData(DRAG_INDEX).execute();
			}else if (mPosition==3) {
				my_board_listview.setOnScrollListener(this);
				new GetBoardData(DRAG_INDEX).execute();
			}
		}
		
	}
	
	/**
	 * Called with the shared header's scroll offset to line this list up with it. With an offset
	 * of 0 and a real row already at the top, it returns without moving the list.
	 */
	@Override
	public void adjustScroll(int scrollHeight) {
		if (mPosition == 0) {
			if (scrollHeight == 0 && my_like_listview.getFirstVisiblePosition() >=1) {
				return;
			}
			// Only the signed-in user's own lists react to the shared refresh flag in
			// MyApplication. The flag is cleared before the reload starts, so one raised flag
			// triggers one reload.
			if (otherUid.equals("")) {
				if (MyApplication.LikeRefere) {
					MyApplication.LikeRefere = false;
					if (commonUtil.isNetworkAvailable()) {
						new GetLikeData(DRAG_INDEX).execute();
					}
				}
			}
			// Places row 1, the first row after the placeholder, at scrollHeight - 1 pixels from
			// the top. For example, a scrollHeight of 200 puts it at 199.
			my_like_listview.setSelectionFromTop(1, scrollHeight -1);
		}else if (mPosition == 1) {
			if (scrollHeight == 0 && my_post_listview.getFirstVisiblePosition() >=1) {
				return;
			}
			if (otherUid.equals("")) {
				if (MyApplication.PostRefere) {
					MyApplication.PostRefere = false;
					if (commonUtil.isNetworkAvailable()) {
						new GetPostData(DRAG_INDEX).execute();
					}
				}
			}
			my_post_listview.setSelectionFromTop(1, scrollHeight -1);
		}else if (mPosition == 2) {
			if (scrollHeight == 0 && my_comment_listview.getFirstVisiblePosition() >=1) {
				return;
			}
			if (otherUid.equals("")) {
				if (MyApplication.CommentRefere) {
					MyApplication.CommentRefere = false;
					if (commonUtil.isNetworkAvailable()) {
						new GetCommentData(DRAG_INDEX).execute();
					}
				}
			}
			my_comment_listview.setSelectionFromTop(1, scrollHeight -1);
		}else if (mPosition == 3) {
			if (scrollHeight == 0 && my_board_listview.getFirstVisiblePosition() >=1) {
				return;
			}
			if (otherUid.equals("")) {
				if (MyApplication.BoardRefere) {
					MyApplication.BoardRefere = false;
					if (commonUtil.isNetworkAvailable()) {
						new GetBoardData(DRAG_INDEX).execute();
					}
				}
			}
			my_board_listview.setSelectionFromTop(1, scrollHeight -1);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Counts include the header and footer, so this equals getCount() once the footer is on
		// screen. Example: 10 rows plus header and footer give a count of 12, and first visible 5
		// with 7 visible also gives 12.
		lastItemIndex = firstVisibleItem + visibleItemCount;
		// mScrollTabHolder is inherited; passing the tab index lets the holder tell which tab
		// produced the scroll.
		if (mScrollTabHolder != null)
			mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, mPosition);
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		System.out.println("lastItemIndex = "+lastItemIndex+" view.getCount() = "+view.getCount());
		// Paging fires only when scrolling stops with the last row visible and no earlier
		// load-more task is still pending or running.
		if(scrollState ==OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex == view.getCount()
				&& (moreTask == null || moreTask.getStatus() == AsyncTask.Status.FINISHED)) {
			if (mPosition==0) {
				// A non-zero nextpage from the last response means more pages exist. Otherwise the
				// end text replaces the spinner and no request is made.
				if (like_nextpage
						!=0) {
					mLoadMoreTextView.setVisibility(View.GONE);
					mLoadingView.setVisibility(View.VISIBLE);
					moreTask = new GetLikeData(DRAG_MORE).execute();
				}else {
					mLoadMoreTextView.setVisibility(View.VISIBLE);
					mLoadingView.setVisibility(View.GONE);
				}
			} else if (mPosition==1){
				if (post_nextpage
						!=0) {
					mLoadMoreTextView.setVisibility(View.GONE);
					mLoadingView.setVisibility(View.VISIBLE);
					moreTask = new GetPostData(DRAG_MORE).execute();
				}else {
					mLoadMoreTextView.setVisibility(View.VISIBLE);
					mLoadingView.setVisibility(View.GONE);
				}
			} else if (mPosition==2){
				if (comment_nextpage
						!=0) {
					mLoadMoreTextView.setVisibility(View.GONE);
					mLoadingView.setVisibility(View.VISIBLE);
					moreTask = new GetCommentData(DRAG_MORE).execute();
				}else {
					mLoadMoreTextView.setVisibility(View.VISIBLE);
					mLoadingView.setVisibility(View.GONE);
				}
			} else if (mPosition==3){
				if (board_nextpage
						!=0) {
					mLoadMoreTextView.setVisibility(View.GONE);
					mLoadingView.setVisibility(View.VISIBLE);
					moreTask = new GetBoardData(DRAG_MORE).execute();
				}else {
					mLoadMoreTextView.setVisibility(View.VISIBLE);
					mLoadingView.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**수집 데이터 가져 오기*/
	class GetBoardData extends AsyncTask<String, String, String> {
		/**
		 * Loads the collection tab. Net turns false only when the request returns no JSON. A
		 * JSONException keeps it true, so rows parsed before the error are still shown.
		 */
		boolean Net = true;
		int index;
		private List<Map<String, Object>> board_mapList;
		public GetBoardData(int index) {
			this.index = index;
		}
		@Override
		protected String doInBackground(String... args) {
			// The page counter is changed here on the background thread and read again in
			// onPostExecute on the UI thread.
			if (index==DRAG_INDEX) {
				board_page = 1;
			}else {
				board_page+=1;
			}
			board_mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "";
			// Own collections omit the uid parameter and another user's add it. Example: DRAG_MORE
			// after page 1 sets board_page to 2 and requests page=2.
			if (otherUid.equals("")) {
				url = CommonUtil.SERVER_IP+"home.php?mod=space&do=collection&view=me&from=space&type=&androidflag=1&page="+board_page;
			}else {
				url = CommonUtil.SERVER_IP+"home.php?mod=space&do=collection&view=me&from=space&type=&uid="+otherUid+"&androidflag=1&page="+board_page;
			}
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json==null) {//未真正能够连接网络
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					// nextpage is read before the list, so an error inside the list still updates
					// it. If reading data itself fails, the previous nextpage value stays.
					board_nextpage = data.getInt("nextpage");
					JSONArray arrayList = data.getJSONArray("list");
					for (int i = 0; i < arrayList.length(); i++) {
						JSONObject c = arrayList.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ctid", c.get("ctid"));
						map.put("name", c.get("name"));
						map.put("threadnum", c.get("threadnum"));
						// Each image path is prefixed with the server address before it reaches
						// the adapter.
						map.put("image", CommonUtil.SERVER_IP+c.getString("image"));
						board_mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Results reach onPostExecute through board_mapList and the shared fields, not through
			// this return value.
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The fragment may be detached by the time the request ends; in that case no view is
			// touched.
			if (getActivity()==null) {
				return;
			}
			if (Net) {//正确获取数据
				if (index==DRAG_INDEX) {
					my_board_pro.setVisibility(View.GONE);
					// On a reload the existing adapter gets the new list; a new adapter is built
					// only on the first successful load.
					if (boardAdapter!=null) {
						boardAdapter.mList = board_mapList;
						boardAdapter.notifyDataSetChanged();
					}else {
						boardAdapter = new BoardAdapter(getActivity(), board_mapList, otherUid);
						my_board_listview.setAdapter(boardAdapter);
					}
					// With no further page, the end text replaces the spinner. Fewer than 5 rows
					// show the extra bottom view and 5 or more hide it. Example: 3 rows show it
					// with the end text, while 0 rows show a gray empty message padded 80 px from
					// the top.
					if (board_nextpage == 0) {
						mLoadMoreTextView.setVisibility(View.VISIBLE);
						mLoadingView.setVisibility(View.GONE);
						if (boardAdapter.mList.size()<5) {
							me_footer_bottom.setVisibility(View.VISIBLE);
							if (otherUid.equals("")) {
								if (board_mapList.size() ==0) {
									mLoadMoreTextView.setText("还没有收集");
									mLoadMoreTextView.setPadding(0, 80, 0, 0);
									mLoadMoreTextView.setTextColor(Color.parseColor("#cccccc"));
								}else {
									mLoadMoreTextView.setText("已无更多内容");
								}
							}else {
								if (board_mapList.size() ==0) {
									mLoadMoreTextView.setText("TA还没有收集");
									mLoadMoreTextView.setPadding(0, 80, 0, 0);
									mLoadMoreTextView.setTextColor(Color.parseColor("#cccccc"));
								}else {
									mLoadMoreTextView.setText("已无更多内容");
								}
							}
						}else {
							me_footer_bottom.setVisibility(View.GONE);
						}
						
					}
				}else {
					// Load-more appends this page to the rows the adapter already holds.
					boardAdapter.mList.addAll(board_mapList);
					boardAdapter.notifyDataSetChanged();
				}
				
			}else {
				// A failed load-more steps the page counter back so the next bottom scroll asks
				// for the same page again. A failed first load keeps the progress view visible.
				if (index==DRAG_MORE) {
					board_page-=1;
					mLoadingView.setVisibility(View.GONE);
				}
				// setNetworkMethod on CommonUtil is called for both failed modes.
				commonUtil.setNetworkMethod();
			}
		}
	}
	
	/**评论数据 获取 */
	class GetCommentData extends AsyncTask<String, String, String> {
		/**
		 * Loads the reply tab, where each row is a thread with the user's replies nested under it.
		 * Net and error handling match the collection loader.
		 */
		boolean  Net = true;
		int index;
		private List<Map<String, Object>> comment_mapList;
		public GetCommentData(int index) {
			this.index = index;
		}
		@Override
		protected String doInBackground(String... args) {
			if (index==DRAG_INDEX) {
				comment_page = 1;
			}else {
				comment_page+=1;
			}
			comment_mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "";
			if (otherUid.equals("")) {
				url = CommonUtil.SERVER_IP+"home.php?mod=space&do=thread&view=me&from=space&type=reply&androidflag=1&page="+comment_page;
			}else {
				url = CommonUtil.SERVER_IP+"home.php?mod=space&do=thread&view=me&from=space&type=reply&androidflag=1&uid="+otherUid+"&page="+comment_page;
			}
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json==null) {//未真正能够连接网络
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					// formhash is stored before the paging values; the adapter receives it only if
					// the adapter is built on this load.
					formhash = data.get("formhash").toString();
					comment_nextpage = data.getInt("nextpage");
					JSONArray arrayList = data.getJSONArray("list");
					for (int i = 0; i < arrayList.length(); i++) {
						JSONObject c = arrayList.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("tid", c.get("tid"));
						map.put("fid", c.get("fid"));
						map.put("subject", c.get("subject"));
						map.put("message", c.get("message"));
						map.put("threadsrclink", c.get("threadsrclink"));
						// Each reply message goes under the key subject in its nested map.
						// threadSize is the string 1 when at least one reply exists and 0
						// otherwise.
						JSONArray lastthreads = c.getJSONArray("replylist");
						List<Map<String, Object>> threadList = new ArrayList<Map<String, Object>>();
						
						for (int j = 0; j < lastthreads.length(); j++) {
							JSONObject d = lastthreads.getJSONObject(j);
							Map<String, Object> map2 = new HashMap<String, Object>();
							map2.put("subject", d.get("message"));
							threadList.add(map2);
						}
						if (threadList.size() == 0) {
							map.put("threadSize", "0");
						}else {
							map.put("threadSize", "1");
						}
						
						map.put("threadList", threadList);
						comment_mapList.add(map);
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
			if (getActivity()==null) {
				return;
			}
			if (Net) {//正确获取数据
				if (index==DRAG_INDEX) {
					my_comment_pro.setVisibility(View.GONE);
					if (myCommentAdapter!=null) {
						myCommentAdapter.mList = comment_mapList;
						myCommentAdapter.notifyDataSetChanged();
					}else {
						// Built with the formhash and otherUid values as they stand after this
						// response.
						myCommentAdapter = new MyCommentAdapter(getActivity(), comment_mapList,getActivity(), formhash,otherUid);
						my_comment_listview.setAdapter(myCommentAdapter);
					}
					if (comment_nextpage == 0) {
						mLoadMoreTextView.setVisibility(View.VISIBLE);
						mLoadingView.setVisibility(View.GONE);
						if (myCommentAdapter.mList.size()<5) {
							me_footer_bottom.setVisibility(View.VISIBLE);
							if (otherUid.equals("")) {
								if (comment_mapList.size() ==0) {
									mLoadMoreTextView.setText("还没有评论");
									mLoadMoreTextView.setPadding(0, 80, 0, 0);
									mLoadMoreTextView.setTextColor(Color.parseColor("#cccccc"));
								}else {
									mLoadMoreTextView.setText("已无更多内容");
								}
							}else {
								// For another user's empty reply list only the text changes;
								// padding and color keep whatever values they had before.
								if (comment_mapList.size() ==0) {
									mLoadMoreTextView.setText("TA还没有评论");
								}else {
									mLoadMoreTextView.setText("已无更多内容");
								}
							}
						}else {
							me_footer_bottom.setVisibility(View.GONE);
						}
						
					}
				}else {
					myCommentAdapter.mList.addAll(comment_mapList);
					myCommentAdapter.notifyDataSetChanged();
				}
				
			}else {
				if (index==DRAG_MORE) {
					comment_page-=1;
					mLoadingView.setVisibility(View.GONE);
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
	
	/**欣赏数据 获取 */
	class GetLikeData extends AsyncTask<String, String, String> {
		/**
		 * Loads the liked-thread tab. Each row carries the same thread fields the post loader
		 * builds, so both tabs use FindContentAdapter.
		 */
		boolean Net = true;
		int index;
		private List<Map<String, Object>> like_mapList;
		public GetLikeData(int index) {
			this.index = index;
		}
		@Override
		protected String doInBackground(String... args) {
			if (index==DRAG_INDEX) {
				like_page = 1;
			}else {
				like_page+=1;
			}
			like_mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "";
			if (otherUid.equals("")) {
				url = CommonUtil.SERVER_IP+"home.php?mod=space&do=threadlike&from=space&androidflag=1&page="+like_page;
			}else {
				url = CommonUtil.SERVER_IP+"home.php?mod=space&do=threadlike&from=space&androidflag=1&uid="+otherUid+"&page="+like_page;
			}
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json==null) {//未真正能够连接网络
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.get("formhash").toString();
					like_nextpage = data.getInt("nextpage");
					JSONArray arrayList = data.getJSONArray("list");
					for (int i = 0; i < arrayList.length(); i++) {
						JSONObject d = arrayList.getJSONObject(i);
						Map<String, Object> map2 = new HashMap<String, Object>();
						// Every row gets the fixed index value 2 next to the thread fields copied
						// from the response.
						map2.put("index", "2");
						map2.put("tid",  d.get("tid"));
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
						like_mapList.add(map2);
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
			if (getActivity()==null) {
				return;
			}
			if (Net) {//正确获取数据
				if (index  == DRAG_INDEX) {
					my_like_pro.setVisibility(View.GONE);
					if (like_findContentAdapter!=null) {
						like_findContentAdapter.mList = like_mapList;
						like_findContentAdapter.notifyDataSetChanged();
					}else {
						// formhash here is the value this loader stored in doInBackground, unless
						// another loader overwrote it in between.
						like_findContentAdapter = new FindContentAdapter(getActivity(), like_mapList, formhash);
						my_like_listview.setAdapter(like_findContentAdapter);
					}
					if (like_nextpage == 0) {
						mLoadMoreTextView.setVisibility(View.VISIBLE);
						mLoadingView.setVisibility(View.GONE);
						if (like_findContentAdapter.mList.size()<5) {
							me_footer_bottom.setVisibility(View.VISIBLE);
							if (otherUid.equals("")) {
								if (like_mapList.size() ==0) {
									mLoadMoreTextView.setText("还没有赞过");
									mLoadMoreTextView.setPadding(0, 80, 0, 0);
									mLoadMoreTextView.setTextColor(Color.parseColor("#cccccc"));
								}else {
									mLoadMoreTextView.setText("已无更多内容");
								}
							}else {
								if (like_mapList.size() ==0) {
									mLoadMoreTextView.setText("TA还没有赞过");
									mLoadMoreTextView.setPadding(0, 80, 0, 0);
									mLoadMoreTextView.setTextColor(Color.parseColor("#cccccc"));
								}else {
									mLoadMoreTextView.setText("已无更多内容");
								}
							}
						}else {
							me_footer_bottom.setVisibility(View.GONE);
						}
						
					}
				}else {
					// Appends the next page of liked threads to the adapter's existing rows.
					like_findContentAdapter.mList.addAll(like_mapList);
					like_findContentAdapter.notifyDataSetChanged();
				}
				
			}else {
				// The rollback applies only to load-more, because a first load resets the page
				// counter to 1 anyway.
				if (index==DRAG_MORE) {
					like_page-=1;
					mLoadingView.setVisibility(View.GONE);
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
	
	/**帖子 데이터 获取 */
	class GetPostData extends AsyncTask<String, String, String> {
		/**
		 * Loads the posted-thread tab. It builds the same row fields as the like loader and
		 * differs only in the request URL.
		 */
		boolean  Net = true;
		int index;
		private List<Map<String, Object>> post_mapList;
		public GetPostData(int index) {
			this.index = index;
		}
		@Override
		protected String doInBackground(String... args) {
			if (index==DRAG_INDEX) {
				post_page = 1;
			}else {
				post_page+=1;
			}
			post_mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = "";
			if (otherUid.equals("")) {
				// Every loader puts the page number last in the query. The position of uid and
				// androidflag differs from loader to loader.
				url = CommonUtil.SERVER_IP+"home.php?mod=space&do=thread&view=me&from=space&androidflag=1&page="+post_page;
			}else {
				url = CommonUtil.SERVER_IP+"home.php?mod=space&do=thread&view=me&from=space&uid="+otherUid+"&androidflag=1&page="+post_page;
			}
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json==null) {//未真正能够连接网络
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.get("formhash").toString();
					post_nextpage = data.getInt("nextpage");
					JSONArray arrayList = data.getJSONArray("list");
					for (int i = 0; i < arrayList.length(); i++) {
						JSONObject d = arrayList.getJSONObject(i);
						Map<String, Object> map2 = new HashMap<String, Object>();
						map2.put("index", "2");
						map2.put("tid",  d.get("tid"));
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
						post_mapList.add(map2);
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
			if (getActivity()==null) {
				return;
			}
			if (Net) {//正确获取数据
				if (index == DRAG_INDEX) {
					my_post_pro.setVisibility(View.GONE);
					if (post_findContentAdapter!=null) {
						post_findContentAdapter.mList = post_mapList;
						post_findContentAdapter.notifyDataSetChanged();
					}else {
						post_findContentAdapter = new FindContentAdapter(getActivity(), post_mapList, formhash);
						my_post_listview.setAdapter(post_findContentAdapter);
					}
					if (post_nextpage == 0) {
						mLoadMoreTextView.setVisibility(View.VISIBLE);
						mLoadingView.setVisibility(View.GONE);
						if (post_findContentAdapter.mList.size()<5) {
							me_footer_bottom.setVisibility(View.VISIBLE);
							if (otherUid.equals("")) {
								if (post_mapList.size() ==0) {
									mLoadMoreTextView.setText("还没有发布");
									mLoadMoreTextView.setPadding(0, 80, 0, 0);
									mLoadMoreTextView.setTextColor(Color.parseColor("#cccccc"));
								}else {
									mLoadMoreTextView.setText("已无更多内容");
								}
							}else {
								if (post_mapList.size() ==0) {
									mLoadMoreTextView.setText("TA还没有发布");
									mLoadMoreTextView.setPadding(0, 80, 0, 0);
									mLoadMoreTextView.setTextColor(Color.parseColor("#cccccc"));
								}else {
									mLoadMoreTextView.setText("已无更多内容");
								}
							}
						}else {
							me_footer_bottom.setVisibility(View.GONE);
						}
						
					}
				}else {
					// Appends the posted threads from the next page to the adapter's existing
					// rows.
					post_findContentAdapter.mList.addAll(post_mapList);
					post_findContentAdapter.notifyDataSetChanged();
				}
				
			}else {
				// Same rollback as the other loaders: if page 3 fails, the counter returns to 2,
				// so the next bottom scroll requests page 3 again.
				if (index==DRAG_MORE) {
					post_page-=1;
					mLoadingView.setVisibility(View.GONE);
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
	
	
}
