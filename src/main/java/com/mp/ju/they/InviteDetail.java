/*
 * Shows one invitation thread through ThreadDetailBase. initViews builds a header with avatar,
 * name, time, subject and message and adds it to the list. parse pulls the author fields in the
 * background, and showHeader fills them after each page-1 load. The reply button sets two flags
 * before opening InviteDetailReply: the list's refereState and the local replying flag. The
 * overridden reload turns replying into one page-1 reload on the next resume.
 */
package com.mp.ju.they;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.me.Them;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀约详情: one invitation (the first post of a special-14 thread) and its replies. The reply
 * button opens InviteDetailReply; coming back from it reloads the page, so a sent reply shows.
 */
public class InviteDetail extends ThreadDetailBase {
	private ImageView invite_detail_header_photo;
	private TextView invite_detail_header_name;
	private TextView invite_detail_header_time;
	private TextView invite_detail_header_subject;
	private TextView invite_detail_header_message;
	/**
	 * parse fills these on every page load; they start empty, so showHeader never sees null before
	 * the first load.
	 */
	private String authorid = "", author = "", dateline = "";
	/** Set when the reply screen is opened; the next resume reloads. */
	private boolean replying = false;

	@Override
	void initViews() {
		// Inflated with no parent, so the layout's root params are not applied; the view is
		// attached only as the list header, inside init.
		View header = LayoutInflater.from(this).inflate(R.layout.invite_detail_header, null);
		invite_detail_header_photo = (ImageView) header.findViewById(R.id.invite_detail_header_photo);
		invite_detail_header_name = (TextView) header.findViewById(R.id.invite_detail_header_name);
		invite_detail_header_time = (TextView) header.findViewById(R.id.invite_detail_header_time);
		invite_detail_header_subject = (TextView) header.findViewById(R.id.invite_detail_header_subject);
		invite_detail_header_message = (TextView) header.findViewById(R.id.invite_detail_header_message);
		init(R.layout.invite_detail, R.id.invite_detail_listview, R.id.invite_detail_pro, R.id.invite_detail_back, header);
		findViewById(R.id.invite_detail_reply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The invitation list shows the last message, so it reloads when shown again.
				InviteListContent.refereState = true;
				// reload reads and clears this flag. It replaces the base commenting check, so
				// only a reply opened here triggers the reload, whether or not
				// MyApplication.CommentRefere is set.
				replying = true;
				Intent intent = new Intent(InviteDetail.this, InviteDetailReply.class);
				// hid_fid and hid_pid come from the first post of page 1, so they are still empty
				// if the button is tapped before that load finishes.
				intent.putExtra("fid", hid_fid);
				intent.putExtra("tid", tid);
				intent.putExtra("pid", hid_pid);
				startActivity(intent);
			}
		});
	}

	@Override
	void parse(JSONObject data) throws JSONException {
		authorid = data.getString("authorid");
		author = data.getString("author");
		dateline = data.getString("dateline");
	}

	@Override
	void showHeader() {
		// Tapping the avatar opens the author's profile, passing both uid and username.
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
		// dateline goes through Html.fromHtml, so markup in it is rendered; a plain text value
		// shows unchanged.
		invite_detail_header_time.setText(Html.fromHtml(dateline));
		invite_detail_header_subject.setText(Html.fromHtml(subject));
		invite_detail_header_message.setText(Html.fromHtml(message));
	}

	@Override
	boolean reload() {
		// Returning the flag and clearing it makes the reload happen once per reply visit; a later
		// resume without a new reply does not fetch again.
		boolean replied = replying;
		replying = false;
		return replied;
	}
}
