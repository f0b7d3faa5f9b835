package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.SharePopup;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.one.DetailLeftAdapter;
import com.mp.ju.one.DetailLeftCommentActivity;
import com.mp.ju.one.LikesUserActivity;
import com.mp.ju.utils.CircularImage;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MTagHandler;
import com.mp.ju.utils.MyApplication;
import com.mp.ju.utils.URLImageGetter;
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
 * What the thread detail screens of this package share (TheyDetail2, CompanyDetail, TongChengDetail,
 * TheyComment): the "tid" extra (and "noticeid"/"noticetype" from a notice) is loaded page by page from
 * forum.php?mod=viewthread. The first post of page 1 and the kind's own fields go into the subclass's
 * header; the other posts are rows of a DetailLeftAdapter. Like, comment, share and the likers row are
 * wired here and called from the subclass's showHeader, after every page-1 load.
 */
abstract class ThreadDetailBase extends Activity implements DragListView.OnRefreshLoadingMoreListener {

	private JSONParser jp = new JSONParser(this);
	CommonUtil commonUtil = new CommonUtil(this);
	private DragListView listView;
	private View pro;
	private DetailLeftAdapter detailLeftAdapter;
	/** The rows of the latest page; a page-1 load hands it to the adapter, a load-more appends it. */
	List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
	/** The first post's attachments (aid, atta) for URLImageGetter and MTagHandler. */
	private List<Map<String, String>> aidList = new ArrayList<Map<String, String>>();
	private JSONArray threadlikers = new JSONArray();
	private List<String> likers = new ArrayList<String>();
	private int page = 1, nextpage = 0, DRAG_INDEX = 1, DRAG_MORE = 2;
	/** Set when the comment screen is opened from here; with MyApplication.CommentRefere it reloads. */
	private boolean commenting = false;
	/** "0" when data has a single key: the thread is gone. */
	private String success = "1";
	String tid = "", uid = "", formhash = "", subject = "", message = "", image = "";
	private String noticeid = "", noticetype = "", isliked = "", liketimes = "";
	private String hid_tid = "", hid_fid = "", hid_pid = "";

	/** Sets the layout with init and finds the header views. */
	abstract void initViews();

	/** Reads the kind's own fields of data; runs in the background. */
	void parse(JSONObject data) throws JSONException {
	}

	/** Fills the header after a page-1 load. */
	abstract void showHeader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		tid = getIntent().getStringExtra("tid");
		if (getIntent().getStringExtra("noticeid") != null) {
			noticeid = getIntent().getStringExtra("noticeid");
			noticetype = getIntent().getStringExtra("noticetype");
		}
		uid = getSharedPreferences("userinfo", 0).getString("uid", "");
		initViews();
		if (commonUtil.isNetworkAvailable()) {
			new GetThreadData(DRAG_INDEX).execute();
		}
	}

	/** Shows layout; the list gets the header (none when null) and the back button closes the screen. */
	void init(int layout, int list, int pro, int back, View header) {
		setContentView(layout);
		this.pro = findViewById(pro);
		listView = (DragListView) findViewById(list);
		listView.setOnRefreshListener(this);
		if (header != null) {
			listView.addHeaderView(header);
		}
		findViewById(back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}

	/**
	 * Shows the like state and wires the like and share buttons. A like updates the icon and count at
	 * once and tells the list that opened this screen through MyApplication.
	 */
	void showBar(int share, int like, int likeImage, int likeCount) {
		final ImageView likeImg = (ImageView) findViewById(likeImage);
		final TextView likeText = (TextView) findViewById(likeCount);
		if (liketimes.equals("") || liketimes.equals("null")) {
			liketimes = "0";
		}
		setLike(likeImg, likeText, isliked, liketimes);
		findViewById(like).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uid.equals("")) {
					startActivity(new Intent(ThreadDetailBase.this, LoginActivity.class));
				} else if (commonUtil.isNetworkAvailable()) {
					// DoLikeByNote takes the state before the tap: "1" unlikes, "0" likes.
					String before = likeImg.getTag().toString();
					int c = Integer.parseInt(likeText.getText().toString()) + (before.equals("1") ? -1 : 1);
					setLike(likeImg, likeText, before.equals("1") ? "0" : "1", c + "");
					MyApplication.LikeRefere = true;
					MyApplication.clickisLiked = likeImg.getTag().toString();
					MyApplication.clickCount = c;
					new DoLikeByNote(ThreadDetailBase.this, before, tid, formhash).execute();
				}
			}
		});
		findViewById(share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String detail_url = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid;
				new SharePopup(ThreadDetailBase.this, subject, message, image, detail_url, new View(ThreadDetailBase.this));
			}
		});
	}

	private void setLike(ImageView image, TextView count, String liked, String times) {
		image.setImageResource(liked.equals("1") ? R.drawable.isliked2 : R.drawable.islike2);
		image.setTag(liked);
		count.setText(times);
	}

	/** The button opens DetailLeftCommentActivity on the first post; from and zhuge may be null. */
	void showComment(int button, final String from, final String zhuge) {
		findViewById(button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (uid.equals("")) {
					startActivity(new Intent(ThreadDetailBase.this, LoginActivity.class));
				} else {
					commenting = true;
					Intent intent = new Intent(ThreadDetailBase.this, DetailLeftCommentActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("hid_fid", hid_fid);
					intent.putExtra("hid_tid", hid_tid);
					intent.putExtra("hid_pid", hid_pid);
					intent.putExtra("from", from);
					intent.putExtra("zhuge", zhuge);
					startActivity(intent);
				}
			}
		});
	}

	/** Up to five liker avatars; the row opens the full list. */
	void showLikers(LinearLayout row) {
		row.removeAllViews();
		for (int i = 0; i < likers.size() && i < 5; i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.detail_left_like_image, null);
			CircularImage avatar = (CircularImage) view.findViewById(R.id.detail_left_like_image_view);
			avatar.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(this).addTask(CommonUtil.getImageUrl(likers.get(i), "middle"), avatar);
			row.addView(view);
		}
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ThreadDetailBase.this, LikesUserActivity.class);
				intent.putExtra("threadlikers", threadlikers.toString());
				startActivity(intent);
			}
		});
	}

	/** Renders a post body: inline images load in place and open the image pager when tapped. */
	void showHtml(TextView view, String html) {
		view.setText(Html.fromHtml(html, new URLImageGetter(this, view, aidList), new MTagHandler(this, aidList)));
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	void showImage(ImageView view, String url) {
		view.setImageResource(R.drawable.empty_photo);
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view);
	}

	/** Whether onResume reloads page 1: after a comment was posted from here. */
	boolean reload() {
		boolean posted = commenting && MyApplication.CommentRefere;
		commenting = false;
		return posted;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (reload() && commonUtil.isNetworkAvailable()) {
			new GetThreadData(DRAG_INDEX).execute();
		}
		MobclickAgent.onResume(this);
		ZhugeSDK.getInstance().init(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetThreadData(DRAG_INDEX).execute();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetThreadData(DRAG_MORE).execute();
		}
	}

	/** One post (D) as a DetailLeftAdapter row, with its comments (C). */
	private Map<String, Object> post(JSONObject c) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		for (String key : new String[] { "message", "author", "dateline", "authorid", "pid", "tid", "fid", "commentcount" }) {
			map.put(key, c.get(key));
		}
		map.put("imageurl", CommonUtil.getImageUrl(c.get("authorid").toString(), "middle"));
		List<Map<String, Object>> comList = new ArrayList<Map<String, Object>>();
		// commentlist is read only when commentcount is not "0".
		if (!c.get("commentcount").toString().equals("0")) {
			JSONArray commentlist = c.getJSONArray("commentlist");
			for (int j = 0; j < commentlist.length(); j++) {
				JSONObject d = commentlist.getJSONObject(j);
				Map<String, Object> commentMap = new HashMap<String, Object>();
				for (String key : new String[] { "id", "tid", "pid", "author", "authorid", "dateline", "comment", "ruid", "rusername" }) {
					commentMap.put(key, d.get(key));
				}
				comList.add(commentMap);
			}
		}
		map.put("commentlist", comList);
		return map;
	}

	/** Loads one page: DRAG_INDEX reloads page 1, DRAG_MORE appends the next one. */
	class GetThreadData extends AsyncTask<String, String, String> {
		boolean Net = true;
		int index;

		public GetThreadData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... params) {
			if (index == DRAG_INDEX) {
				page = 1;
			} else {
				page++;
			}
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid + "&androidflag=1&page=" + page;
			if (!noticeid.equals("")) {
				url = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid + "&noticeid=" + noticeid + "&androidflag=1&noticetype=" + noticetype + "&page=" + page;
			}
			JSONObject json = jp.makeHttpRequest(url, "GET", nameValuePairs);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					if (data.length() == 1) {
						success = "0";
						return null;
					}
					formhash = data.get("formhash").toString();
					nextpage = data.getInt("nextpage");
					subject = data.getString("subject");
					isliked = data.getString("isliked");
					liketimes = data.getString("liketimes");
					threadlikers = data.getJSONArray("threadlikers");
					List<String> uids = new ArrayList<String>();
					for (int i = 0; i < threadlikers.length(); i++) {
						uids.add(threadlikers.getJSONObject(i).get("uid").toString());
					}
					likers = uids;
					JSONArray details = data.getJSONArray("details");
					for (int i = 0; i < details.length(); i++) {
						JSONObject c = details.getJSONObject(i);
						Map<String, Object> map = post(c);
						// The first post of page 1 is the header; its ids go to the comment screen.
						if (page == 1 && i == 0) {
							message = c.getString("message");
							hid_tid = c.getString("tid");
							hid_fid = c.getString("fid");
							hid_pid = c.getString("pid");
						} else {
							mapList.add(map);
						}
					}
					parse(data);
					if (page == 1) {
						JSONArray aidlist = data.getJSONArray("aidlist");
						List<Map<String, String>> aids = new ArrayList<Map<String, String>>();
						for (int i = 0; i < aidlist.length(); i++) {
							Map<String, String> map = new HashMap<String, String>();
							map.put("aid", aidlist.getJSONObject(i).getString("aid"));
							map.put("atta", aidlist.getJSONObject(i).getString("atta"));
							aids.add(map);
						}
						aidList = aids;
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
			if (!Net) {
				commonUtil.setNetworkMethod();
			} else if (success.equals("0")) {
				Toast.makeText(ThreadDetailBase.this, "该内容已被删除", Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			} else {
				pro.setVisibility(View.GONE);
				if (index == DRAG_INDEX) {
					showHeader();
					if (detailLeftAdapter != null) {
						detailLeftAdapter.mList = mapList;
						detailLeftAdapter.notifyDataSetChanged();
					} else {
						detailLeftAdapter = new DetailLeftAdapter(ThreadDetailBase.this, mapList, ThreadDetailBase.this, formhash);
						listView.setAdapter(detailLeftAdapter);
					}
					listView.onRefreshComplete();
				} else {
					detailLeftAdapter.mList.addAll(mapList);
					detailLeftAdapter.notifyDataSetChanged();
				}
				listView.onLoadMoreComplete(nextpage == 0);
			}
		}
	}
}
