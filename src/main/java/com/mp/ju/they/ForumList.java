/*
 * Fills PagedList's hooks from four constructor values, so a subclass needs only a constructor.
 * The query goes into the URL, the image and intro keys pick the row fields, and the detail class
 * is the screen a tap opens. Rows are read into the keys ZhongChuangAdapter shows, and newAdapter
 * wraps that adapter to add the tap.
 */
package com.mp.ju.they;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of threads by forum (TouZi, Company, TongCheng) on ZhongChuang's screen and rows: image,
 * subject and a one-line intro; a tap opens the detail screen with the row's "tid".
 */
public abstract class ForumList extends PagedList {
	private String query, imageKey, introKey;
	private Class<?> detail;

	/**
	 * query selects the threads in forum.php?mod=forumdisplay; imageKey and introKey name the
	 * row's picture and intro.
	 */
	protected ForumList(String query, String imageKey, String introKey, Class<?> detail) {
		this.query = query;
		this.imageKey = imageKey;
		this.introKey = introKey;
		this.detail = detail;
	}

	@Override
	protected void initAttr() {
		init(R.layout.zhongchuang, R.id.zhongchuang_listview, R.id.zhongchuang_pro, R.id.zhongchuang_back);
		nodata = findViewById(R.id.zhongchuang_nodata);
	}

	@Override
	protected String getUrl() {
		// Example: Company's "fid=47" on page 2 gives
		// "forum.php?mod=forumdisplay&fid=47&androidflag=1&page=2" after SERVER_IP.
		return CommonUtil.SERVER_IP + "forum.php?mod=forumdisplay&" + query
				+ "&androidflag=1&page=" + page;
	}

	@Override
	protected Map<String, Object> row(JSONObject c) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("tid", c.get("tid"));
		map.put("subject", c.get("subject"));
		// The image path is relative, so SERVER_IP is prefixed.
		map.put("image", CommonUtil.SERVER_IP + c.get(imageKey));
		// ZhongChuangAdapter shows the intro from "placeintro".
		map.put("placeintro", c.get(introKey));
		return map;
	}

	@Override
	protected BaseAdapter newAdapter(List<Map<String, Object>> list) {
		return new ZhongChuangAdapter(this, list) {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// The listener is set on every getView call, so a recycled row opens the tid of
				// its current position, read from mList at tap time.
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ForumList.this, detail);
						intent.putExtra("tid", mList.get(position).get("tid").toString());
						startActivity(intent);
					}
				});
				return view;
			}
		};
	}
}
