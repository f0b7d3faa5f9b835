/*
 * The people tab as a PagedList. With no back view, init builds a screen that does not slide, and
 * its nodata view shows when page 1 is empty. Each row copies eight server fields plus an absolute
 * image URL, and IndexMainTheyAdapter shows the rows. onResume calls showLike so a like changed on
 * the detail page updates its row.
 */
package com.mp.ju.they;

import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;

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
		init(R.layout.index_main_they, R.id.index_main_they_listview, R.id.index_main_they_pro, 0);
		nodata = findViewById(R.id.index_main_they_nodata);
		findViewById(R.id.index_main_they_become).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(They.this, BecomeThey.class));
			}
		});
	}

	@Override
	protected String getUrl() {
		// GetData sets page before this runs, so a refresh asks for page=1 and each load-more asks
		// for the next page.
		return CommonUtil.SERVER_IP + "forum.php?mod=people&androidflag=1&page=" + page;
	}

	@Override
	protected Map<String, Object> row(JSONObject c) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		for (String key : new String[] { "tid", "subject", "replies", "liketimes", "isliked",
				"peopleintro", "peoplecompany", "peopleposition" }) {
			// JSONObject.get throws when a key is missing; that stops the page, and only the rows
			// read before it are kept.
			map.put(key, c.get(key));
		}
		// The server sends a relative image path, and prefixing SERVER_IP makes it an absolute
		// URL.
		map.put("image", CommonUtil.SERVER_IP + c.get("image"));
		return map;
	}

	@Override
	protected BaseAdapter newAdapter(List<Map<String, Object>> list) {
		return new IndexMainTheyAdapter(this, list, formhash);
	}

	/** Applies a like made on the tapped person's page (TheyDetail2) back to that row. */
	@Override
	protected void onResume() {
		super.onResume();
		showLike();
	}
}
