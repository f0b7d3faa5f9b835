/*
 * Binds a list of maps, one per person entry, to rows of a list and handles taps on each row. Each
 * row shows an image and a subject, plus a company · position line and an intro line, each hidden
 * when its value is empty or "null". The like button first changes the icon, the count and the
 * map, then runs DoLikeByNote in the background. The comment area opens TheyComment, and tapping
 * the row records its position in MyApplication.clickPosition and opens TheyDetail2. mList is
 * public, and a non-empty list passed in is used as it is, not copied.
 */
package com.mp.ju.they;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IndexMainTheyAdapter extends BaseAdapter {
	/**
	 * Holds a row's views. It is stored as the row's tag so that recycled rows skip the
	 * findViewById lookups.
	 */
	public final class ViewHolder {
		ImageView index_main_they_item_image;
		ImageView index_main_they_item_like_image;
		TextView index_main_they_item_name;
		TextView index_main_they_item_like_count;
		TextView index_main_they_item_message;
		LinearLayout index_main_they_item_like_layout;
		TextView index_main_they_item_intro;
		LinearLayout index_main_they_item_comment_layout;
		TextView index_main_they_item_comment_count;
	}

	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	/**
	 * Sent with every DoLikeByNote request started from this adapter.
	 */
	private String formhash;
	private Context context;
	private CommonUtil commonUtil;

	public IndexMainTheyAdapter(Context context,
			List<Map<String, Object>> pList, String formhash) {
		this.mInflater = LayoutInflater.from(context);
		this.formhash = formhash;
		this.context = context;
		commonUtil = new CommonUtil(context);
		// A null or empty list is replaced by a new empty one, so getCount returns 0 and does not
		// fail.
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return mList.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		final ViewHolder holder;
		// A new row is inflated only when no recycled view is offered. Otherwise the cached holder
		// is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.index_main_they_item, null);
			holder.index_main_they_item_image = (ImageView) convertView
					.findViewById(R.id.index_main_they_item_image);
			holder.index_main_they_item_like_image = (ImageView) convertView
					.findViewById(R.id.index_main_they_item_like_image);
			holder.index_main_they_item_name = (TextView) convertView
					.findViewById(R.id.index_main_they_item_name);
			holder.index_main_they_item_like_count = (TextView) convertView
					.findViewById(R.id.index_main_they_item_like_count);
			holder.index_main_they_item_message = (TextView) convertView
					.findViewById(R.id.index_main_they_item_message);
			holder.index_main_they_item_like_layout = (LinearLayout) convertView
					.findViewById(R.id.index_main_they_item_like_layout);
			holder.index_main_they_item_intro = (TextView) convertView
					.findViewById(R.id.index_main_they_item_intro);
			holder.index_main_they_item_comment_layout = (LinearLayout) convertView
					.findViewById(R.id.index_main_they_item_comment_layout);
			holder.index_main_they_item_comment_count = (TextView) convertView
					.findViewById(R.id.index_main_they_item_comment_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The placeholder is set before loading, so a recycled row does not show the previous
		// row's image while the new one arrives.
		holder.index_main_they_item_image.setImageResource(R.drawable.noavatar_small);
		ImageLoader.getInstance().displayImage(
				mList.get(position).get("image").toString(),
				holder.index_main_they_item_image);
		holder.index_main_they_item_name.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
		// JSON values can arrive as the text "null", so both that and "" hide the line. Company
		// "A" and position "B" show as "A · B".
		if (mList.get(position).get("peoplecompany").toString().equals("")
				|| mList.get(position).get("peoplecompany").toString()
						.equals("null")) {
			holder.index_main_they_item_message.setVisibility(View.GONE);
		} else {
			holder.index_main_they_item_message.setVisibility(View.VISIBLE);
			holder.index_main_they_item_message.setText(Html
					.fromHtml(mList.get(position).get("peoplecompany")
							.toString()
							+ " · "
							+ mList.get(position).get("peopleposition")
									.toString()));
		}
		// ZAN
		if (mList.get(position).get("isliked").toString().equals("1")) {
			holder.index_main_they_item_like_image
			.setImageResource(R.drawable.isliked2);
			// The tag stores the like state on the view itself. The click handler reads this tag,
			// not the map, to decide which way to toggle.
			holder.index_main_they_item_like_image.setTag("1");
		} else {
			holder.index_main_they_item_like_image
			.setImageResource(R.drawable.islike2);
			holder.index_main_they_item_like_image.setTag("0");
		}
		holder.index_main_they_item_like_count.setText(mList.get(position).get("liketimes").toString());
		// Comment
		holder.index_main_they_item_comment_count.setText(mList.get(position).get("replies").toString());
		// LikeRefere is set on every tap, even when the user then goes to login or is offline.
		// Offline taps change nothing else.
		holder.index_main_they_item_like_layout
		.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MyApplication.LikeRefere = true;
				String uid = context.getSharedPreferences("userinfo",
						context.MODE_PRIVATE).getString("uid", "");
				if (uid.equals("")) {
					context.startActivity(new Intent(context,
							LoginActivity.class));
				} else {
					if (commonUtil.isNetworkAvailable()) {
						// A tag of "1" means the row is liked now, so this branch removes the
						// like.
						if (holder.index_main_they_item_like_image.getTag().toString()
								.equals("1")) {
							holder.index_main_they_item_like_image.setTag("0");
							holder.index_main_they_item_like_image
							.setImageResource(R.drawable.islike2);
							// The count comes from the text shown, e.g. "12" becomes "11". A
							// non-numeric liketimes would throw here.
							holder.index_main_they_item_like_count
							.setText((Integer.parseInt(
											holder.index_main_they_item_like_count
											.getText().toString()) - 1)
											+ "");
							// The map is updated as well, so the new state survives when the row
							// scrolls away and is bound again.
							mList.get(position).put("isliked", "0");
							mList.get(position).put("liketimes",
									holder.index_main_they_item_like_count.getText().toString());
							// The second argument is the state before the tap: "1" when removing a
							// like and "0" when adding one.
							new DoLikeByNote(context, "1", mList.get(position)
									.get("tid").toString(), formhash)
							.execute();
							// Statistics
							JSONObject eventObject = new JSONObject();
							try {
								eventObject.put("用户名", mList.get(position).get("subject").toString());
								eventObject.put("操作结果", "取消赞");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ZhugeSDK.getInstance().onEvent(context, "他们列表页点击赞按钮", eventObject);
						} else {
							holder.index_main_they_item_like_image.setTag("1");
							holder.index_main_they_item_like_image
							.setImageResource(R.drawable.isliked2);
							// The count is raised by one from the text shown, so "12" becomes
							// "13".
							holder.index_main_they_item_like_count
							.setText((Integer.parseInt(
											holder.index_main_they_item_like_count
											.getText().toString()) + 1)
											+ "");
							mList.get(position).put("isliked", "1");
							mList.get(position).put("liketimes",
									holder.index_main_they_item_like_count.getText().toString());
							new DoLikeByNote(context, "0", mList.get(position)
									.get("tid").toString(), formhash)
							.execute();
							// Statistics
							JSONObject eventObject = new JSONObject();
							try {
								eventObject.put("用户名", mList.get(position).get("subject").toString());
								eventObject.put("操作结果", "赞");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ZhugeSDK.getInstance().onEvent(context, "他们列表页点击赞按钮", eventObject);
						}
					}
				}
			}
		});
		// The intro line follows the same empty and "null" rule as the company line.
		if (mList.get(position).get("peopleintro").toString().equals("")
				|| mList.get(position).get("peopleintro").toString()
						.equals("null")) {
			holder.index_main_they_item_intro.setVisibility(View.GONE);
		} else {
			holder.index_main_they_item_intro.setVisibility(View.VISIBLE);
			holder.index_main_they_item_intro.setText(Html.fromHtml(mList.get(position).get("peopleintro").toString()));
		}
		holder.index_main_they_item_comment_layout
		.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The comment screen is given only the row's tid.
				Intent intent = new Intent(context, TheyComment.class);
				intent.putExtra("tid", mList.get(position).get("tid")
						.toString());
				context.startActivity(intent);
			}
		});
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Statistics
				JSONObject eventObject = new JSONObject();
				try {
					eventObject.put("用户名", mList.get(position).get("subject").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ZhugeSDK.getInstance().onEvent(context, "他们列表页点击他们列表页cell", eventObject);
				// HomePage.onResume reads this shared static field, together with clickisLiked and
				// clickCount, to copy a like change back into its list.
				MyApplication.clickPosition = position;
				Intent intent = new Intent(context, TheyDetail2.class);
				intent.putExtra("tid", mList.get(position).get("tid")
						.toString());
				context.startActivity(intent);
			}
		});
		return convertView;
	}

}
