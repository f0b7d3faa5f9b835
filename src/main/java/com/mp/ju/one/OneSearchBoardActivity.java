package com.mp.ju.one;

import android.os.Bundle;

import com.mp.ju.utils.CommonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 看板页: all boards; a tap opens MyBoardDetailActivity (BoardAdapter in its "看板页" mode).
 */
public class OneSearchBoardActivity extends OneListActivity {
	private BoardAdapter boardAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		my_post_title.setText("看板");
		onRefresh();
	}

	@Override
	protected String getUrl() {
		return CommonUtil.SERVER_IP + "forum.php?mod=collection&op=all&page=" + page + "&androidflag=1";
	}

	@Override
	protected boolean readPage(JSONObject data, List<Map<String, Object>> rows) throws JSONException {
		JSONArray list = data.getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("ctid", c.get("ctid"));
			map.put("name", c.get("name"));
			map.put("threadnum", c.get("threadnum"));
			// The image path is relative to the server, as in SampleListFragment.
			map.put("image", CommonUtil.SERVER_IP + c.getString("image"));
			rows.add(map);
		}
		return !data.getString("nextpage").equals("0");
	}

	@Override
	protected void showRows(List<Map<String, Object>> rows, boolean refresh) {
		if (refresh) {
			boardAdapter = new BoardAdapter(this, rows, "看板页");
			my_post_listview.setAdapter(boardAdapter);
		} else {
			boardAdapter.mList.addAll(rows);
			boardAdapter.notifyDataSetChanged();
		}
	}
}
