package com.mp.ju.they;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
import com.mp.ju.utils.MyApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IndexTab's "他们" tab: the people list, with the "立即成为他们" hint on top.
 */
public class They extends PagedList {

	@Override
	protected void initAttr() {
		setContentView(R.layout.index_main_they);
		listview = (DragListView) findViewById(R.id.index_main_they_listview);
		pro = findViewById(R.id.index_main_they_pro);
		nodata = findViewById(R.id.index_main_they_nodata);
		findViewById(R.id.index_main_they_become).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(They.this, BecomeThey.class));
			}
		});
	}

	@Override
	protected String url(int page) {
		return CommonUtil.SERVER_IP + "forum.php?mod=people&androidflag=1&page=" + page;
	}

	@Override
	protected Map<String, Object> row(JSONObject c) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		for (String key : new String[] { "tid", "subject", "replies", "liketimes", "isliked",
				"peopleintro", "peoplecompany", "peopleposition" }) {
			map.put(key, c.get(key));
		}
		map.put("image", CommonUtil.SERVER_IP + c.get("image"));
		return map;
	}

	@Override
	protected BaseAdapter newAdapter(List<Map<String, Object>> list) {
		return new IndexMainTheyAdapter(this, list, formhash);
	}

	/**
	 * Applies a like made on the tapped person's page (TheyDetail2) back to that row.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (shown != null && MyApplication.clickPosition != -1
				&& shown.size() > MyApplication.clickPosition) {
			if (!MyApplication.clickisLiked.equals("-1")) {
				shown.get(MyApplication.clickPosition).put("isliked", MyApplication.clickisLiked);
				shown.get(MyApplication.clickPosition).put("liketimes", MyApplication.clickCount + "");
				adapter.notifyDataSetChanged();
			}
			MyApplication.clickPosition = -1;
			MyApplication.clickisLiked = "-1";
			MyApplication.clickCount = -1;
		}
	}
}
