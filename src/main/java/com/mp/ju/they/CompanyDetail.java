/*
 * Supplies the company-specific parts of ThreadDetailBase's screen. initViews builds the header
 * and hands it to init, and parse reads companydata from the reply. showHeader fills the header
 * after loading, and reload tells the base whether to reload on resume. The logo, intro and
 * website set by parse are read later by showHeader and the website tap.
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
import com.mp.ju.utils.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公司详情: a company thread (fid 47, special 12), laid out as TouZiDetail: logo, name, intro, the
 * website (opens ShowLink), the thread body and the likers.
 */
public class CompanyDetail extends ThreadDetailBase {

	/** Set by DetailLeftCommentActivity after a comment posted with from="company"; onResume reloads page 1. */
	public static boolean refereState = false;
	/**
	 * These start as "", so showHeader and the website tap work before any data arrives.
	 */
	private String companyintro = "", companywebsite = "";
	private ImageView touzi_detail_image;
	private TextView touzi_detail_title, touzi_detail_message, touzi_item_link, touzi_detail_intro,
	touzi_detail_header_comment_text;
	private LinearLayout touzi_detail_likeusers_layout;

	@Override
	void initViews() {
		View header = LayoutInflater.from(this).inflate(R.layout.touzi_detail_header, null);
		touzi_detail_image = (ImageView) header.findViewById(R.id.touzi_detail_image);
		touzi_detail_title = (TextView) header.findViewById(R.id.touzi_detail_title);
		touzi_detail_message = (TextView) header.findViewById(R.id.touzi_detail_message);
		touzi_item_link = (TextView) header.findViewById(R.id.touzi_item_link);
		touzi_detail_intro = (TextView) header.findViewById(R.id.touzi_detail_intro);
		touzi_detail_likeusers_layout = (LinearLayout) header.findViewById(R.id.touzi_detail_likeusers_layout);
		touzi_detail_header_comment_text = (TextView) header.findViewById(R.id.touzi_detail_header_comment_text);
		// The header's views are all looked up before init receives the header.
		init(R.layout.touzi_detail, R.id.touzi_detail_listview, R.id.touzi_detail_pro, R.id.touzi_detail_back, header);
		touzi_item_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CompanyDetail.this, ShowLink.class);
				// subject comes from ThreadDetailBase. Example: subject "X" gives the title "X官网".
				intent.putExtra("title", subject + "官网");
				intent.putExtra("url", companywebsite);
				startActivity(intent);
			}
		});
	}

	@Override
	void parse(JSONObject data) throws JSONException {
		JSONObject companydata = data.getJSONObject("companydata");
		// The logo path is relative. It is stored in the base's image field, which showImage reads
		// in showHeader.
		image = CommonUtil.SERVER_IP + companydata.getString("imagelogo");
		companyintro = companydata.getString("companyintro");
		companywebsite = companydata.getString("companywebsite");
	}

	@Override
	void showHeader() {
		showBar(R.id.touzi_detail_share, R.id.touzi_detail_like_layout, R.id.touzi_detail_like_image, R.id.touzi_detail_like_count);
		// "company" is the from value after which DetailLeftCommentActivity sets refereState.
		showComment(R.id.touzi_detail_comment_layout, "company", null);
		showImage(touzi_detail_image, image);
		touzi_detail_title.setText(Html.fromHtml(subject));
		touzi_detail_message.setText(Html.fromHtml(companyintro));
		touzi_item_link.setText(Html.fromHtml("官网     <font color='#ed4c2a'>" + companywebsite + "</font>"));
		showBody(touzi_detail_intro, touzi_detail_likeusers_layout, touzi_detail_header_comment_text);
	}

	@Override
	boolean reload() {
		// Read and clear: a posted comment causes one reload, not a reload on every later resume.
		boolean posted = refereState;
		refereState = false;
		return posted;
	}
}
