package com.mp.ju.they;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.me.Them;
import com.mp.ju.one.DetailLeftAdapter;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListViewFooterGone;
import com.mp.ju.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀约详情: one invitation (the first post of a special-14 thread) and its replies. The reply
 * button opens InviteDetailReply; the page reloads on every resume, so a sent reply shows.
 */
public class InviteDetail extends FormActivity implements DragListViewFooterGone.OnRefreshLoadingMoreListener {
	private DragListViewFooterGone invite_detail_listview;
	private View invite_detail_pro;
	private ImageView invite_detail_header_photo;
	private TextView invite_detail_header_name;
	private TextView invite_detail_header_time;
	private TextView invite_detail_header_subject;
	private TextView invite_detail_header_message;
	private DetailLeftAdapter detailLeftAdapter;
	private String tid = "", url = "";
	/** fid and pid of the invitation's first post, for the reply screen. */
	private String hid_fid = "", hid_pid = "";
	private int page = 1;
	/** true while the page being loaded is appended (load-more). */
	private boolean more = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen(R.layout.invite_detail, R.id.invite_detail_back, null);
		tid = getIntent().getStringExtra("tid");
		url = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid + notice() + "&androidflag=1&page=";
		invite_detail_pro = findViewById(R.id.invite_detail_pro);
		invite_detail_listview = (DragListViewFooterGone) findViewById(R.id.invite_detail_listview);
		invite_detail_listview.setOnRefreshListener(this);
		View header = LayoutInflater.from(this).inflate(R.layout.invite_detail_header, null);
		invite_detail_header_photo = (ImageView) header.findViewById(R.id.invite_detail_header_photo);
		invite_detail_header_name = (TextView) header.findViewById(R.id.invite_detail_header_name);
		invite_detail_header_time = (TextView) header.findViewById(R.id.invite_detail_header_time);
		invite_detail_header_subject = (TextView) header.findViewById(R.id.invite_detail_header_subject);
		invite_detail_header_message = (TextView) header.findViewById(R.id.invite_detail_header_message);
		invite_detail_listview.addHeaderView(header);

		findViewById(R.id.invite_detail_reply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The invitation list shows the last message, so it reloads when shown again.
				InviteListContent.refereState = true;
				Intent intent = new Intent(InviteDetail.this, InviteDetailReply.class);
				intent.putExtra("fid", hid_fid);
				intent.putExtra("tid", tid);
				intent.putExtra("pid", hid_pid);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		onRefresh();
	}

	@Override
	public void onRefresh() {
		more = false;
		page = 1;
		load(url + page);
	}

	@Override
	public void onLoadMore() {
		more = true;
		page++;
		load(url + page);
	}

	@Override
	protected void onLoad(JSONObject data) throws JSONException {
		invite_detail_pro.setVisibility(View.GONE);
		// formhash alone means the invitation is gone, or is not the user's.
		if (data.length() == 1) {
			Toast.makeText(this, "该内容已被删除", Toast.LENGTH_SHORT).show();
			onBackPressed();
			return;
		}
		boolean end = data.getInt("nextpage") == 0;
		JSONArray details = data.getJSONArray("details");
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// On page 1 the first post is the invitation itself, shown in the header.
		int first = 0;
		if (!more) {
			first = 1;
			JSONObject c = details.getJSONObject(0);
			hid_fid = c.getString("fid");
			hid_pid = c.getString("pid");
			final String authorid = data.getString("authorid");
			final String author = data.getString("author");
			ImageLoader.getInstance(this).addTask(CommonUtil.getImageUrl(authorid, "middle"), invite_detail_header_photo);
			invite_detail_header_photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(InviteDetail.this, Them.class);
					intent.putExtra("uid", authorid);
					intent.putExtra("username", author);
					startActivity(intent);
				}
			});
			invite_detail_header_name.setText(author);
			invite_detail_header_time.setText(Html.fromHtml(data.getString("dateline")));
			invite_detail_header_subject.setText(Html.fromHtml(data.getString("subject")));
			invite_detail_header_message.setText(Html.fromHtml(c.getString("message")));
		}
		for (int i = first; i < details.length(); i++) {
			rows.add(row(details.getJSONObject(i)));
		}
		if (more) {
			detailLeftAdapter.mList.addAll(rows);
			detailLeftAdapter.notifyDataSetChanged();
		} else if (detailLeftAdapter == null) {
			detailLeftAdapter = new DetailLeftAdapter(this, rows, this, formhash);
			invite_detail_listview.setAdapter(detailLeftAdapter);
		} else {
			detailLeftAdapter.mList = rows;
			detailLeftAdapter.notifyDataSetChanged();
		}
		invite_detail_listview.onRefreshComplete();
		invite_detail_listview.onLoadMoreComplete(end);
	}

	/** One reply with the keys DetailLeftAdapter reads. */
	private static Map<String, Object> row(JSONObject c) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		for (String key : new String[] { "message", "author", "dateline", "authorid", "pid", "tid", "fid", "commentcount" }) {
			map.put(key, c.get(key));
		}
		map.put("imageurl", CommonUtil.getImageUrl(c.getString("authorid"), "middle"));
		List<Map<String, Object>> comList = new ArrayList<Map<String, Object>>();
		if (!c.getString("commentcount").equals("0")) {
			JSONArray l = c.getJSONArray("commentlist");
			for (int q = 0; q < l.length(); q++) {
				JSONObject com = l.getJSONObject(q);
				Map<String, Object> comMap = new HashMap<String, Object>();
				for (String key : new String[] { "id", "tid", "pid", "author", "authorid", "dateline", "comment", "ruid", "rusername" }) {
					comMap.put(key, com.get(key));
				}
				comList.add(comMap);
			}
		}
		map.put("commentlist", comList);
		return map;
	}
}
