/*
 * Person-card screen on ThreadDetailBase that reuses the touzi_detail layout for its list, cover,
 * back, share, like and comment views. parse reads the nested peopledata object in the background.
 * showHeader then wires the bar and the comment button and shows the cover image. It shows the
 * avatar only for a linked account, then the name (the thread subject), company with position and
 * intro, and last the body and likers through showBody.
 */
package com.mp.ju.they;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.me.Them;
import com.mp.ju.utils.CircularImage;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 他们详情页: a person thread (fid 45, special 11). The header is the person card: photo, name,
 * company and position, the short intro, the thread body and the likers; the avatar opens the
 * person's own profile when the person has an account (peopleuid not "0").
 */
public class TheyDetail2 extends ThreadDetailBase {

	private String peopleintro = "", peoplecompany = "", peopleposition = "", peopleuid = "";
	private ImageView they_detail2_image;
	private CircularImage they_detail2_avatar;
	private TextView they_detail2_name, they_detail2_position, they_detail2_intro, they_detail2_message,
	they_detail2_comment_text;
	private LinearLayout they_detail2_likeusers;

	@Override
	void initViews() {
		View header = LayoutInflater.from(this).inflate(R.layout.they_detail2_header, null);
		they_detail2_image = (ImageView) header.findViewById(R.id.they_detail2_image);
		they_detail2_avatar = (CircularImage) header.findViewById(R.id.they_detail2_avatar);
		they_detail2_name = (TextView) header.findViewById(R.id.they_detail2_name);
		they_detail2_position = (TextView) header.findViewById(R.id.they_detail2_position);
		they_detail2_intro = (TextView) header.findViewById(R.id.they_detail2_intro);
		they_detail2_message = (TextView) header.findViewById(R.id.they_detail2_message);
		they_detail2_likeusers = (LinearLayout) header.findViewById(R.id.they_detail2_likeusers);
		they_detail2_comment_text = (TextView) header.findViewById(R.id.they_detail2_comment_text);
		// Only the header layout belongs to this screen; the screen layout is shared.
		init(R.layout.touzi_detail, R.id.touzi_detail_listview, R.id.touzi_detail_pro, R.id.touzi_detail_back, header);
		they_detail2_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TheyDetail2.this, Them.class);
				// Sends only uid to Them, with no username.
				intent.putExtra("uid", peopleuid);
				startActivity(intent);
			}
		});
	}

	@Override
	void parse(JSONObject data) throws JSONException {
		JSONObject peopledata = data.getJSONObject("peopledata");
		// This overwrites the base image field, which showBar's share popup also uses, so a share
		// carries the person's image.
		image = CommonUtil.SERVER_IP + peopledata.getString("image");
		peopleintro = peopledata.getString("peopleintro");
		peoplecompany = peopledata.getString("peoplecompany");
		peopleposition = peopledata.getString("peopleposition");
		// get(...).toString accepts a number or a string, so 0 and "0" both compare equal to "0"
		// in showHeader.
		peopleuid = peopledata.get("peopleuid").toString();
	}

	@Override
	void showHeader() {
		showBar(R.id.touzi_detail_share, R.id.touzi_detail_like_layout, R.id.touzi_detail_like_image, R.id.touzi_detail_like_count);
		showComment(R.id.touzi_detail_comment_layout, null, "他们详情页");
		showImage(they_detail2_image, image);
		// "" is the value before any load; both cases hide the avatar, so no profile link is
		// offered.
		if (peopleuid.equals("0") || peopleuid.equals("")) {
			they_detail2_avatar.setVisibility(View.GONE);
		} else {
			they_detail2_avatar.setVisibility(View.VISIBLE);
			// The placeholder shows until the ImageLoader task fills the view.
			they_detail2_avatar.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(this).addTask(CommonUtil.getImageUrl(peopleuid, "middle"), they_detail2_avatar);
		}
		they_detail2_name.setText(Html.fromHtml(subject));
		// Example: company "A" and position "B" show as "A · B"; an empty value still leaves the
		// separator.
		they_detail2_position.setText(Html.fromHtml(peoplecompany + " · " + peopleposition));
		they_detail2_intro.setText(Html.fromHtml(peopleintro));
		showBody(they_detail2_message, they_detail2_likeusers, they_detail2_comment_text);
	}
}
