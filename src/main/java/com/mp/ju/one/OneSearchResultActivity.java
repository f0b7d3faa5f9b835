/*
 * Lists threads for PagedList in one of two modes, chosen by which extra is set. With typeid null,
 * it shows a forum's list, paged by page number with PagedList's own parsing. With a typeid, it
 * shows day groups: the server returns a daybefore cursor, and the next request sends it back.
 * Both modes build rows through threadRow, so FindContentAdapter always sees the same keys.
 * onResume reloads when the stored uid differs from the one read at start.
 */
package com.mp.ju.one;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.they.FindContentAdapter;
import com.mp.ju.they.PagedList;
import com.mp.ju.utils.CommonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The threads of one forum ("fid" extra, from IndexMainActivity) or of one thread type ("typeid"
 * extra, from MyViewGroupClickListener, paged by day like FindContent), titled with "text".
 */
public class OneSearchResultActivity extends PagedList {
	/** The thread keys FindContentAdapter reads. */
	private static final String[] KEYS = { "tid", "subject", "replies", "liketimes", "authorid", "author",
			"dateline", "fid", "special", "message", "isliked", "threadsrclink" };
	/**
	 * Only typeid is checked by getUrl and readPage, so fid is used only when typeid is null.
	 */
	private String fid, typeid;
	/** Day cursor of the typeid list: "" for the newest day, "0" when no older day is left. */
	private String daybefore = "";
	private String uid = "";

	@Override
	protected void initAttr() {
		init(R.layout.my_post, R.id.my_post_listview, R.id.my_post_pro, R.id.my_post_back);
		((TextView) findViewById(R.id.my_post_title)).setText(getIntent().getStringExtra("text"));
		fid = getIntent().getStringExtra("fid");
		typeid = getIntent().getStringExtra("typeid");
		uid = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		showLike();
		// reload when the logged-in user has changed
		String newUid = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
		if (!uid.equals(newUid)) {
			uid = newUid;
			// Example: a user logs in on another screen, uid changes from "" to their id, and
			// onRefresh is called on return.
			onRefresh();
		}
	}

	@Override
	protected String getUrl() {
		if (typeid == null) {
			return CommonUtil.SERVER_IP + "forum.php?mod=forumdisplay&fid=" + fid + "&page=" + page + "&androidflag=1";
		}
		// A first page must start from the newest day; without this reset a refresh would continue
		// from the last cursor.
		if (page == 1) {
			daybefore = "";
		}
		return CommonUtil.SERVER_IP + "forum.php?type=" + typeid + "&androidflag=1&page=" + page + "&day=" + daybefore;
	}

	@Override
	protected void readPage(JSONObject data, List<Map<String, Object>> rows) throws JSONException {
		if (typeid == null) {
			super.readPage(data, rows);
			return;
		}
		daybefore = data.getString("daybefore");
		// "0" from the server ends paging; any other value is the day the next page starts from.
		more = !daybefore.equals("0");
		JSONArray datalist = data.getJSONArray("datalist");
		for (int i = 0; i < datalist.length(); i++) {
			JSONObject c = datalist.getJSONObject(i);
			JSONArray list = c.getJSONArray("list");
			// "index" "0" starts a day group: the adapter shows its date above it.
			for (int j = 0; j < list.length(); j++) {
				// The row's position inside its day becomes "index", so only the first row of each
				// day is "0". Example: a day with three threads gives "0", "1", "2".
				rows.add(threadRow(list.getJSONObject(j), j + "", c.getString("date")));
			}
		}
	}

	@Override
	protected Map<String, Object> row(JSONObject c) throws JSONException {
		// Forum-mode rows all get index "1" and no date, so no day header is shown for them.
		return threadRow(c, "1", "");
	}

	private Map<String, Object> threadRow(JSONObject d, String index, String date) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("index", index);
		map.put("date", date);
		for (String key : KEYS) {
			// d.get throws when a key is missing, so every thread must carry all KEYS.
			map.put(key, d.get(key));
		}
		return map;
	}

	@Override
	protected BaseAdapter newAdapter(List<Map<String, Object>> rows) {
		return new FindContentAdapter(this, rows, formhash);
	}
}
