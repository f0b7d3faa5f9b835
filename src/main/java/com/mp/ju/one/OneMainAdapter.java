/*
 * Extends the shared feed row with wiring done on every getView call: rows are recycled, so each
 * listener must capture the current position and item. The like state comes from the row's
 * "isliked" and goes into the image and its tag. A tap on the like area, when logged in and
 * online, hands the row to OneLikeActivity through MyApplication fields, which are cleared when
 * the task finishes. The label and long-press listeners are also reset for each row.
 */
package com.mp.ju.one;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.four.MyBoardDeteleItem;
import com.mp.ju.they.FindContentAdapter;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.MyApplication;

import java.util.List;
import java.util.Map;

/**
 * Feed rows of the older screens (IndexMainActivity, OneMainActivity, TwoActivity). The row, the day
 * header of "index" "0" rows and the tap routing by fid are FindContentAdapter's; this adds the old
 * like button (OneLikeActivity), the thread-type label (MyViewGroupClickListener) and the long-press
 * delete from a board (MyBoardDeteleItem, while MyApplication.boardLongClick is set).
 */
public class OneMainAdapter extends FindContentAdapter {
	private Context context;
	private String formhash;
	private CommonUtil commonUtil;

	public OneMainAdapter(Context context, List<Map<String, Object>> mList,
			Activity activity, String formhash) {
		super(context, mList, formhash);
		this.context = context;
		this.formhash = formhash;
		commonUtil = new CommonUtil(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// super.getView builds or recycles the row. Everything below overwrites per-row state, so
		// a recycled row never keeps a previous item's like icon, tag or listeners.
		View view = super.getView(position, convertView, parent);
		final Map<String, Object> item = mList.get(position);
		String fid = item.get("fid").toString();
		// Any value other than "0" counts as liked.
		boolean liked = !item.get("isliked").toString().equals("0");

		// OneLikeActivity reads the state from the tag: "0"/"1" on normal rows, "10"/"11" on link rows.
		final ImageView image = (ImageView) view.findViewById(R.id.find_content_item_image);
		final TextView count = (TextView) view.findViewById(R.id.find_content_item_image_count);
		if (fid.equals("36")) {
			image.setImageResource(liked ? R.drawable.link_liked : R.drawable.link_like);
			image.setTag(liked ? "11" : "10");
		} else {
			image.setImageResource(liked ? R.drawable.isliked : R.drawable.islike);
			image.setTag(liked ? "1" : "0");
		}
		view.findViewById(R.id.find_content_item_image_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String uid = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
				// Logged out, the tap goes to login instead of liking. Logged in but offline,
				// nothing happens.
				if (uid.equals("")) {
					context.startActivity(new Intent(context, LoginActivity.class));
				} else if (commonUtil.isNetworkAvailable()) {
					// OneLikeActivity updates the row at clickPosition of MyApplication.oneMainAdapter.
					MyApplication.oneMainAdapter = OneMainAdapter.this;
					MyApplication.clickPosition = position;
					new OneLikeActivity(context, image, count, item.get("tid").toString(), formhash) {
						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
							// The row is done; the callers' onResume must not apply it to a row tapped later.
							MyApplication.clickPosition = -1;
							MyApplication.clickisLiked = "-1";
							MyApplication.clickCount = -1;
						}
					}.execute();
				}
			}
		});

		// The label opens the list of its thread type (forum.php?type=, as in Find): 2 articles, 3 products, 1 discussions.
		TextView label = (TextView) view.findViewById(R.id.find_content_item_say);
		// Example: fid "50" gives typeid "1". A fid not listed gives null, and the typeid is kept
		// on the label's tag.
		String typeid = fid.equals("36") ? "2" : fid.equals("37") ? "3"
				: fid.equals("2") || fid.equals("50") || fid.equals("51") ? "1" : null;
		label.setText(" 发布了" + item.get("specialname"));
		label.setTag(typeid);
		label.setOnClickListener(new MyViewGroupClickListener(context, formhash, item.get("specialname").toString()));
		// This comes after setOnClickListener, which makes a view clickable, and turns
		// clickability back off for rows without a typeid.
		label.setClickable(typeid != null);

		view.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (MyApplication.boardLongClick) {
					new MyBoardDeteleItem(context, formhash, item.get("tid").toString(), position,
							OneMainAdapter.this).showDeleteDialog();
				}
				// Returning false while boardLongClick is off leaves the long press unconsumed.
				return MyApplication.boardLongClick;
			}
		});
		return view;
	}
}
