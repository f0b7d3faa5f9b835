/*
 * Supplies PagedList with the board list's layout, URL, row mapping and adapter; loading, paging
 * and display are PagedList's. Each JSON board becomes a map of ctid, name, thread count and full
 * image URL for BoardAdapter.
 */
package com.mp.ju.one;

import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.they.PagedList;
import com.mp.ju.utils.CommonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 看板页: all boards; a tap opens MyBoardDetailActivity (BoardAdapter in its "看板页" mode).
 */
public class OneSearchBoardActivity extends PagedList {

	@Override
	protected void initAttr() {
		init(R.layout.my_post, R.id.my_post_listview, R.id.my_post_pro, R.id.my_post_back);
		((TextView) findViewById(R.id.my_post_title)).setText("看板");
	}

	@Override
	protected String getUrl() {
		// page is PagedList's current page number, sent with each request.
		return CommonUtil.SERVER_IP + "forum.php?mod=collection&op=all&page=" + page + "&androidflag=1";
	}

	@Override
	protected Map<String, Object> row(JSONObject c) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		// c.get throws JSONException when a key is missing, so one incomplete board makes row
		// throw.
		map.put("ctid", c.get("ctid"));
		map.put("name", c.get("name"));
		map.put("threadnum", c.get("threadnum"));
		// The image path is relative to the server, as in SampleListFragment.
		map.put("image", CommonUtil.SERVER_IP + c.getString("image"));
		return map;
	}

	@Override
	protected BaseAdapter newAdapter(List<Map<String, Object>> rows) {
		return new BoardAdapter(this, rows, "看板页");
	}
}
