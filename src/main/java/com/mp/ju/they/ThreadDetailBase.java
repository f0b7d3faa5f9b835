/*
 * Base for the thread screens. initAttr reads tid, the optional notice ids and the logged-in uid,
 * then calls the subclass's initViews. readPage runs in the background and stores thread-level
 * fields: subject, like state, likers and attachments. It moves the first post of page 1 into
 * message and the hid_ ids, turns the other posts into rows, and calls parse for the kind's
 * fields. On the UI thread, showRows either closes a deleted thread or shows the rows and then
 * calls showHeader after each page-1 load; showHeader uses showBar, showComment, showBody and
 * showImage. onResume reloads page 1 whenever reload() returns true.
 */
package com.mp.ju.they;

import android.content.Intent;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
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
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.MTagHandler;
import com.mp.ju.utils.MyApplication;
import com.mp.ju.utils.URLImageGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the thread detail screens of this package share (TheyDetail2, CompanyDetail, TongChengDetail,
 * TheyComment, InviteDetail): the "tid" extra (and "noticeid"/"noticetype" from a notice) is loaded page
 * by page from forum.php?mod=viewthread. The first post of page 1 and the kind's own fields go into the
 * subclass's header; the other posts are rows of a DetailLeftAdapter. Like, comment, share, the body and
 * the likers row are wired here and called from the subclass's showHeader, after every page-1 load.
 */
abstract class ThreadDetailBase extends PagedList {

	/** The first post's attachments (aid, atta) for URLImageGetter and MTagHandler. */
	private List<Map<String, String>> aidList = new ArrayList<Map<String, String>>();
	/**
	 * Replaced on every page read; likers holds the uids of the same users, in the same order.
	 */
	private JSONArray threadlikers = new JSONArray();
	private List<String> likers = new ArrayList<String>();
	/** Set when the comment screen is opened from here; with MyApplication.CommentRefere it reloads. */
	private boolean commenting = false;
	/** "0" when data has a single key: the thread is gone. */
	private String success = "1";
	/**
	 * Package-visible so subclasses can read subject, message and image in showHeader and set
	 * image in parse.
	 */
	String tid = "", uid = "", subject = "", message = "", image = "";
	/**
	 * hid_tid is the first post's tid; it goes to the comment screen with the other hid_ ids.
	 */
	private String noticeid = "", noticetype = "", isliked = "", liketimes = "", hid_tid = "";
	/** fid and pid of the first post. */
	String hid_fid = "", hid_pid = "";

	/** Sets the layout with init and finds the header views. */
	abstract void initViews();

	/** Reads the kind's own fields of data; runs in the background. */
	void parse(JSONObject data) throws JSONException {
	}

	/** Fills the header after a page-1 load. */
	abstract void showHeader();

	@Override
	protected void initAttr() {
		tid = getIntent().getStringExtra("tid");
		if (getIntent().getStringExtra("noticeid") != null) {
			noticeid = getIntent().getStringExtra("noticeid");
			noticetype = getIntent().getStringExtra("noticetype");
		}
		// Empty when no user is logged in; like and comment then open LoginActivity instead.
		uid = getSharedPreferences("userinfo", 0).getString("uid", "");
		initViews();
	}

	/** Shows layout with init; the list gets the header (none when null). */
	void init(int layout, int list, int pro, int back, View header) {
		// The header is added after init sets listview and before any adapter exists, because
		// loading starts only after initAttr returns.
		init(layout, list, pro, back);
		if (header != null) {
			listview.addHeaderView(header);
		}
	}

	/**
	 * Shows the like state and wires the like and share buttons. A like updates the icon and count at
	 * once and tells the list that opened this screen through MyApplication.
	 */
	void showBar(int share, int like, int likeImage, int likeCount) {
		final ImageView likeImg = (ImageView) findViewById(likeImage);
		final TextView likeText = (TextView) findViewById(likeCount);
		// The server may send "" or the text "null"; both show as 0, so the tap handler's parseInt
		// gets a number.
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
					// The state before the tap comes from the view's tag, not from the loaded
					// isliked. Example: tag "0" and count 7 turn the icon liked with count 8; a
					// second tap, with tag "1" and 8, gives 7. The screen updates before the
					// request returns and is not changed back here.
					int c = Integer.parseInt(likeText.getText().toString()) + (before.equals("1") ? -1 : 1);
					setLike(likeImg, likeText, before.equals("1") ? "0" : "1", c + "");
					MyApplication.LikeRefere = true;
					// Read after setLike, so it records the new state; showLike in the list
					// applies it together with clickCount.
					MyApplication.clickisLiked = likeImg.getTag().toString();
					MyApplication.clickCount = c;
					// formhash is the one read from the last loaded page.
					new DoLikeByNote(ThreadDetailBase.this, before, tid, formhash).execute();
				}
			}
		});
		findViewById(share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String detail_url = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid;
				// image is "" unless a subclass's parse set it.
				new SharePopup(ThreadDetailBase.this, subject, message, image, detail_url, new View(ThreadDetailBase.this));
			}
		});
	}

	private void setLike(ImageView image, TextView count, String liked, String times) {
		// The tag is the only record of the current state, and the tap handler reads it back.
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
					// reload checks this together with MyApplication.CommentRefere on the next
					// resume.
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

	/**
	 * Renders the first post in body (inline images load in place and open the image pager when tapped),
	 * up to five liker avatars in likersRow (none when null; the row opens the full list), and the title
	 * over the replies while there are any.
	 */
	void showBody(TextView body, LinearLayout likersRow, View repliesTitle) {
		// aidList comes from the latest page-1 read; both helpers get the same list, so attachment
		// ids map to the same images.
		body.setText(Html.fromHtml(message, new URLImageGetter(this, body, aidList), new MTagHandler(this, aidList)));
		body.setMovementMethod(LinkMovementMethod.getInstance());
		// shown is the row list of the page just shown; a page 1 holding only the first post hides
		// the replies title.
		repliesTitle.setVisibility(shown.size() == 0 ? View.GONE : View.VISIBLE);
		if (likersRow == null) {
			return;
		}
		// Cleared first because showBody runs after every page-1 load and would otherwise stack
		// duplicate avatars.
		likersRow.removeAllViews();
		// At most five avatars are shown here; the full list goes to LikesUserActivity as JSON
		// text.
		for (int i = 0; i < likers.size() && i < 5; i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.detail_left_like_image, null);
			CircularImage avatar = (CircularImage) view.findViewById(R.id.detail_left_like_image_view);
			avatar.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(this).addTask(CommonUtil.getImageUrl(likers.get(i), "middle"), avatar);
			likersRow.addView(view);
		}
		likersRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ThreadDetailBase.this, LikesUserActivity.class);
				intent.putExtra("threadlikers", threadlikers.toString());
				startActivity(intent);
			}
		});
	}

	void showImage(ImageView view, String url) {
		// The placeholder is set before the library call, so an old image does not stay while the
		// new one loads.
		view.setImageResource(R.drawable.empty_photo);
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, view);
	}

	/** Whether onResume reloads page 1: after a comment was posted from here. */
	boolean reload() {
		// Both must hold: a comment screen was opened from here, and the shared flag is set. Only
		// commenting is cleared here; CommentRefere is left as it is.
		boolean posted = commenting && MyApplication.CommentRefere;
		commenting = false;
		return posted;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (reload()) {
			onRefresh();
		}
	}

	@Override
	protected String getUrl() {
		// With notice ids, the request also carries noticeid and noticetype.
		if (noticeid.equals("")) {
			return CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid + "&androidflag=1&page=" + page;
		}
		return CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid + "&noticeid=" + noticeid + "&androidflag=1&noticetype=" + noticetype + "&page=" + page;
	}

	/** One post (D) as a DetailLeftAdapter row, with its comments (C). */
	@Override
	protected Map<String, Object> row(JSONObject c) throws JSONException {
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
		// A post with no comments still gets an empty list under "commentlist".
		map.put("commentlist", comList);
		return map;
	}

	/** Reads one page: the first post of page 1 goes to the header, the others are rows. */
	@Override
	protected void readPage(JSONObject data, List<Map<String, Object>> rows) throws JSONException {
		// A data object with a single key marks a deleted thread; nothing else is read, and more
		// keeps its earlier value.
		if (data.length() == 1) {
			// Nothing in this class sets success back to "1", so the next showRows closes the
			// screen.
			success = "0";
			return;
		}
		// Unlike the base, nextpage is read as an int here, so a value that is not numeric throws.
		more = data.getInt("nextpage") != 0;
		subject = data.getString("subject");
		isliked = data.getString("isliked");
		liketimes = data.getString("liketimes");
		threadlikers = data.getJSONArray("threadlikers");
		List<String> uids = new ArrayList<String>();
		for (int i = 0; i < threadlikers.length(); i++) {
			uids.add(threadlikers.getJSONObject(i).get("uid").toString());
		}
		// Replaced whole rather than added to, so likers from an earlier load do not pile up.
		likers = uids;
		JSONArray details = data.getJSONArray("details");
		for (int i = 0; i < details.length(); i++) {
			JSONObject c = details.getJSONObject(i);
			// The first post of page 1 is the header; its ids go to the comment screen.
			if (page == 1 && i == 0) {
				message = c.getString("message");
				hid_tid = c.getString("tid");
				hid_fid = c.getString("fid");
				hid_pid = c.getString("pid");
			} else {
				// On later pages every post, including the one at index 0, becomes a row.
				rows.add(row(c));
			}
		}
		// Called after the shared fields are set, so a subclass may overwrite them, as TheyDetail2
		// does with image.
		parse(data);
		// Attachments are read only on page 1; later pages keep the earlier list.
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
	}

	@Override
	protected BaseAdapter newAdapter(List<Map<String, Object>> rows) {
		// The activity is passed twice, once as the context argument and once as the third
		// argument.
		return new DetailLeftAdapter(this, rows, this, formhash);
	}

	/** A gone thread closes the screen; a reload keeps the adapter, so the list stays where it was. */
	@Override
	protected void showRows(List<Map<String, Object>> rows, boolean refresh) {
		// Checked before any rows are shown, so a deleted thread never reaches showHeader.
		if (success.equals("0")) {
			Toast.makeText(this, "该内容已被删除", Toast.LENGTH_SHORT).show();
			finish();
			overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			return;
		}
		// Example: the user has loaded three pages and comes back from commenting; the new page-1
		// rows go into the same adapter instead of a new one, so the list position is kept while
		// the rows of pages 2 and 3 drop out.
		if (refresh && adapter != null) {
			// The adapter's mList is pointed at this same new list in the next step, so later
			// appends to shown appear in the adapter.
			shown = rows;
			((DetailLeftAdapter) adapter).mList = rows;
			adapter.notifyDataSetChanged();
			listview.onRefreshComplete();
		} else {
			super.showRows(rows, refresh);
		}
		// Runs after every page-1 load, refreshes included, so the header views are set again each
		// time.
		if (refresh) {
			showHeader();
		}
	}
}
