package com.mp.ju.one;

import android.content.Context;
import android.os.Bundle;

import com.mp.ju.they.FindContentAdapter;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.MyApplication;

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
public class OneSearchResultActivity extends OneListActivity {
	/** The thread keys FindContentAdapter reads. */
	private static final String[] KEYS = { "tid", "subject", "replies", "liketimes", "authorid", "author",
			"dateline", "fid", "special", "message", "isliked", "threadsrclink" };
	private FindContentAdapter findContentAdapter;
	private String fid, typeid;
	/** Day cursor of the typeid list: "" for the newest day, "0" when no older day is left. */
	private String daybefore = "";
	private String uid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fid = getIntent().getStringExtra("fid");
		typeid = getIntent().getStringExtra("typeid");
		my_post_title.setText(getIntent().getStringExtra("text"));
		uid = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
		onRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A like changed on the detail page of the row at clickPosition.
		if (findContentAdapter != null && MyApplication.clickPosition != -1
				&& findContentAdapter.mList.size() > MyApplication.clickPosition) {
			if (!MyApplication.clickisLiked.equals("-1")) {
				findContentAdapter.mList.get(MyApplication.clickPosition).put("isliked", MyApplication.clickisLiked);
				findContentAdapter.mList.get(MyApplication.clickPosition).put("liketimes", MyApplication.clickCount + "");
				findContentAdapter.notifyDataSetChanged();
			}
			MyApplication.clickPosition = -1;
			MyApplication.clickisLiked = "-1";
			MyApplication.clickCount = -1;
		}
		// reload when the logged-in user has changed
		String newUid = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
		if (!uid.equals(newUid)) {
			uid = newUid;
			onRefresh();
		}
	}

	@Override
	protected String getUrl() {
		if (typeid == null) {
			return CommonUtil.SERVER_IP + "forum.php?mod=forumdisplay&fid=" + fid + "&page=" + page + "&androidflag=1";
		}
		if (page == 1) {
			daybefore = "";
		}
		return CommonUtil.SERVER_IP + "forum.php?type=" + typeid + "&androidflag=1&page=" + page + "&day=" + daybefore;
	}

	@Override
	protected boolean readPage(JSONObject data, List<Map<String, Object>> rows) throws JSONException {
		if (typeid == null) {
			JSONArray list = data.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				rows.add(threadRow(list.getJSONObject(i), "1", ""));
			}
			return !data.getString("nextpage").equals("0");
		}
		daybefore = data.getString("daybefore");
		JSONArray datalist = data.getJSONArray("datalist");
		for (int i = 0; i < datalist.length(); i++) {
			JSONObject c = datalist.getJSONObject(i);
			JSONArray list = c.getJSONArray("list");
			// "index" "0" starts a day group: the adapter shows its date above it.
			for (int j = 0; j < list.length(); j++) {
				rows.add(threadRow(list.getJSONObject(j), j + "", c.getString("date")));
			}
		}
		return !daybefore.equals("0");
	}

	private Map<String, Object> threadRow(JSONObject d, String index, String date) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("index", index);
		map.put("date", date);
		for (String key : KEYS) {
			map.put(key, d.get(key));
		}
		return map;
	}

	@Override
	protected void showRows(List<Map<String, Object>> rows, boolean refresh) {
		if (refresh) {
			findContentAdapter = new FindContentAdapter(this, rows, formhash);
			my_post_listview.setAdapter(findContentAdapter);
		} else {
			findContentAdapter.mList.addAll(rows);
			findContentAdapter.notifyDataSetChanged();
		}
	}
}
