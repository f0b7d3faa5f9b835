/*
 * Feeds a list view of post replies, where each row is a string-keyed map. getView inflates or
 * reuses a row through ViewHolder, then loads the author avatar and rebuilds the nested comment
 * previews. It also splits any quoted block out of the message and wires click handlers for the
 * profile, comment detail, reply and long-press delete screens. The uid is read once from the
 * "userinfo" preferences at construction and is compared against each row's authorid. Every
 * handler reads mList by position when tapped, so that index must still exist then.
 */
package com.mp.ju.one;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.me.Them;
import com.mp.ju.utils.CircularImage;
import com.mp.ju.utils.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailLeftAdapter extends BaseAdapter {
	private Context context;
	private Activity activity;
	/**
	 * A null or empty argument is replaced by a new list of the adapter's own, so rows a caller
	 * later adds to the list it passed in are not shown unless mList itself is filled.
	 */
	public List<Map<String, Object>> mList;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private String formhash;
	/**
	 * Read only in the constructor, so a login or logout afterwards is not seen by the checks at
	 * reply and long-press time until a new adapter is built.
	 */
	private String uid = "";

	public DetailLeftAdapter(Context context, List<Map<String, Object>> mList,
			Activity activity, String formhash) {
		mInflater = LayoutInflater.from(context);
		this.formhash = formhash;
		this.context = context;
		this.activity = activity;
		imageLoader = ImageLoader.getInstance(context);
		SharedPreferences share = context.getSharedPreferences("userinfo",
				Context.MODE_PRIVATE);
		uid = share.getString("uid", "");
		if (mList == null || mList.size() <= 0) {
			this.mList = new ArrayList<Map<String, Object>>();
		} else {
			this.mList = mList;
		}
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are recycled, so every view state set in one branch below (visibility, listeners, child
	 * views) is reset in the other branch to avoid leaking into another position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.detail_left_item,
					null);
			holder.detail_left_detail_item_photo = (CircularImage) convertView
					.findViewById(R.id.detail_left_detail_item_photo);
			holder.detail_left_detail_item_name = (TextView) convertView
					.findViewById(R.id.detail_left_detail_item_name);
			holder.detail_left_detail_item_talk = (TextView) convertView
					.findViewById(R.id.detail_left_detail_item_talk);
			holder.detail_left_detail_item_time = (TextView) convertView
					.findViewById(R.id.detail_left_detail_item_time);
			holder.detail_left_detail_item_comment_text = (TextView) convertView
					.findViewById(R.id.detail_left_detail_item_comment_text);
			holder.detail_left_detail_item_comment_name = (TextView) convertView
					.findViewById(R.id.detail_left_detail_item_comment_name);
			holder.detail_left_detail_item_recomment = (ImageView) convertView
					.findViewById(R.id.detail_left_detail_item_recomment);
			holder.detail_left_detail_item_position = ((TextView) convertView
					.findViewById(R.id.detail_left_detail_item_position));
			holder.detail_left_detail_item_commentlist = ((LinearLayout) convertView
					.findViewById(R.id.detail_left_detail_item_commentlist));
			holder.detail_left_detail_item_commentcount = ((TextView) convertView
					.findViewById(R.id.detail_left_detail_item_commentcount));
			holder.detail_left_detail_item_commentview = convertView
					.findViewById(R.id.detail_left_detail_item_commentview);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A final copy of the holder so the asynchronous load callback can reach the avatar view.
		final ViewHolder photoHolder = holder;
		// Tagging the avatar with its URL lets the callback ignore stale loads: if a row shown for
		// position 3 is reused for position 10 before its image arrives, the tag no longer matches
		// and the old bitmap is dropped.
		holder.detail_left_detail_item_photo.setTag(mList.get(position).get(
				"imageurl").toString());
		// This uses the library's global loader singleton, not the imageLoader field created in
		// the constructor.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance()
				.loadImage(mList.get(position).get("imageurl").toString(),
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								super.onLoadingComplete(imageUri, view,
										loadedImage);
								if (imageUri
										.equals(photoHolder.detail_left_detail_item_photo
												.getTag())) {
									photoHolder.detail_left_detail_item_photo
											.setImageBitmap(loadedImage);
								}
							}
						});
		holder.detail_left_detail_item_photo
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						JSONObject prop = new JSONObject();
						try {
							prop.put("用户名", mList.get(position).get("author")
									.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ZhugeSDK.getInstance().onEvent(context,
								"评论页点击用户头像", prop);
						Intent intent = new Intent(context, Them.class);
						intent.putExtra("uid", mList.get(position)
								.get("authorid").toString());
						intent.putExtra("username", mList.get(position)
								.get("author").toString());
						context.startActivity(intent);
					}
				});

		// Unchecked cast; each row must hold a list of maps under "commentlist" whenever
		// commentcount is not "0", or the loop below fails.
		final List<Map<String, Object>> commentlist = (List<Map<String, Object>>) mList
				.get(position).get("commentlist");
		// The recycled row may still hold preview views from another position, so they are cleared
		// before new ones are added.
		holder.detail_left_detail_item_commentlist.removeAllViews();
		// The count is compared as a string here, but it is parsed as an int below, so it must be
		// numeric whenever it is not "0".
		if (!mList.get(position).get("commentcount").toString().equals("0")) {
			holder.detail_left_detail_item_commentview.setVisibility(View.VISIBLE);
			// Every entry in commentlist is rendered, while the "more" label below is driven only
			// by commentcount minus two.
			for (int j = 0; j < commentlist.size(); j++) {
				View view = LayoutInflater.from(context).inflate(
						R.layout.detail_comment_list_item, null);
				TextView detail_comment_list_content = (TextView) view
						.findViewById(R.id.detail_comment_list_content);
				TextView detail_comment_list_time = (TextView) view
						.findViewById(R.id.detail_comment_list_time);
				String fuid = "<font color=\"#ed4c2a\">"
						+ commentlist.get(j).get("author").toString()
						+ "</font> ";
				String commentTxt = commentlist.get(j).get("comment").toString();
				String time = "<font color=\"#cccccc\">"
						+ commentlist.get(j).get("dateline").toString()
						+ "</font>";
				// A ruid of "0" marks a plain comment; any other value inserts the name of the
				// user being replied to between author and text.
				if (!commentlist.get(j).get("ruid").toString().equals("0")) {
					String ruid = "<font color=\"#999999\"> 回复 "
							+ commentlist.get(j).get("rusername").toString()
							+ "</font> ";
					detail_comment_list_content.setText(Html.fromHtml(fuid + ruid + " : " + commentTxt));
				} else {
					detail_comment_list_content.setText(Html.fromHtml(fuid + " : " + commentTxt));
				}
				detail_comment_list_time.setText(Html.fromHtml(time));
				holder.detail_left_detail_item_commentlist.addView(view);
			}
			// The whole row opens the comment thread only when comments exist; the else branch
			// removes this listener again for recycled rows.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							CommentDetailActivity.class);
					intent.putExtra("tid", mList.get(position).get("tid")
							.toString());
					intent.putExtra("pid", mList.get(position).get("pid")
							.toString());
					// The position is sent shifted by two as a string, so row 0 is sent as "2".
					intent.putExtra("position", position + 2 + "");
					context.startActivity(intent);

				}
			});
			int count = Integer.parseInt(mList.get(position).get("commentcount")
					.toString());
			// With commentcount 5, the label reads "更多 3条回复..." and is shown; with 2 or fewer, it
			// is hidden.
			if (count > 2) {
				holder.detail_left_detail_item_commentcount
						.setVisibility(View.VISIBLE);
				holder.detail_left_detail_item_commentcount.setText("更多 "
						+ (count - 2) + "条回复...");
			} else {
				holder.detail_left_detail_item_commentcount
						.setVisibility(View.GONE);
			}
		} else {
			holder.detail_left_detail_item_commentlist.removeAllViews();
			holder.detail_left_detail_item_commentview.setVisibility(View.GONE);
			// A row reused from a position that had comments still carries the thread listener, so
			// it is detached and the row is made non-clickable.
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
		}
		holder.detail_left_detail_item_name.setText(mList.get(position)
				.get("author").toString());
		holder.detail_left_detail_item_time.setText(Html.fromHtml(mList
				.get(position).get("dateline").toString()));
		String str = mList.get(position).get("message").toString();
		// Quoted messages must contain "#999999" before "</blockquote>". The offset 9 skips the
		// 7-character colour plus the two characters that follow it, and 25 skips the 13-character
		// closing tag and 12 more characters before the reply text starts.
		if (str.indexOf("blockquote") != -1) {
			// 引用部分中的回复人信息
			String f = str.substring(str.indexOf("#999999") + 9,
					str.indexOf("</blockquote>"));
			String m = str.substring(str.indexOf("</blockquote>") + 25); // 去掉回复人
																		// 和留言
			holder.detail_left_detail_item_talk.setText(Html.fromHtml(m));
			holder.detail_left_detail_item_comment_text
					.setVisibility(View.VISIBLE);
			holder.detail_left_detail_item_comment_name
					.setVisibility(View.VISIBLE);
			// The quoted header must contain " 发表于"; everything before it is shown as the quoted
			// name, and a missing marker makes substring throw.
			String str1 = f.substring(0, f.indexOf(" 发表于"));
			holder.detail_left_detail_item_comment_name.setText(str1);
		} else {
			holder.detail_left_detail_item_talk.setText(Html.fromHtml(mList
					.get(position).get("message").toString()));
			holder.detail_left_detail_item_comment_text
					.setVisibility(View.GONE);
			holder.detail_left_detail_item_comment_name
					.setVisibility(View.GONE);
		}
		holder.detail_left_detail_item_recomment
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences share = context
								.getSharedPreferences("userinfo",
										Context.MODE_PRIVATE);
						String cname = share.getString("username", "");
						// An empty uid means no login was stored, so the login screen opens
						// instead of the reply form.
						if (uid.equals("")) {
							Intent intent = new Intent(context,
									LoginActivity.class);
							context.startActivity(intent);
						} else {
							// The self-reply check compares usernames, not ids, using the name
							// re-read from preferences on each tap.
							if (cname.equals(mList.get(position).get("author")
									.toString())) {
								Toast.makeText(context, "不能回复自己",
										Toast.LENGTH_SHORT).show();
							} else {
								JSONObject prop = new JSONObject();
								try {
									prop.put("评论者用户名", cname);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								ZhugeSDK.getInstance().onEvent(context,
										"评论页点击回复按钮", prop);
								// The post, thread and forum ids of this row go to the reply
								// screen, and the thread id is sent under both "hid_tid" and
								// "tid".
								String hid_pid = mList.get(position).get("pid")
										.toString();
								String hid_tid = mList.get(position).get("tid")
										.toString();
								String hid_fid = mList.get(position).get("fid")
										.toString();
								String commentName = mList.get(position)
										.get("author").toString();
								Intent intent = new Intent(context,
										IndexLifeCommentReturnActivity.class);
								intent.putExtra("hid_pid", hid_pid);
								intent.putExtra("hid_tid", hid_tid);
								intent.putExtra("hid_fid", hid_fid);
								intent.putExtra("tid", hid_tid);
								intent.putExtra("from", "lifeDetail");
								intent.putExtra("commentName", commentName);
								context.startActivity(intent);
							}
						}
					}
				});

		// The delete screen opens only when the stored uid equals the row's authorid. The form
		// hash given to the constructor is passed along with the row's tid and pid.
		convertView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (uid.equals(mList.get(position).get("authorid").toString())) {
					Intent intent = new Intent(context,
							CommentDelete.class);
					intent.putExtra("formhash",
							formhash);
					intent.putExtra("tid",
							mList.get(position).get("tid")
									.toString());
					intent.putExtra("pid",
							mList.get(position).get("pid")
									.toString());
					context.startActivity(intent);
				}
				// Returning false leaves the long press unconsumed for the view system.
				return false;
			}
		});

		return convertView;
	}

	/**
	 * Holds the row's child views, looked up once per inflated row and stored as the row's tag so
	 * reused rows skip findViewById.
	 */
	public final class ViewHolder {
		public TextView detail_left_detail_item_name, // 作者名
				detail_left_detail_item_commentcount;
		public CircularImage detail_left_detail_item_photo; // 作者头像
		public TextView detail_left_detail_item_time, // 发表时间
				detail_left_detail_item_talk, // 留言内容
				detail_left_detail_item_position, // 留言位置
				detail_left_detail_item_comment_text,
				detail_left_detail_item_comment_name; // 接受者名
		public ImageView detail_left_detail_item_recomment; // 评论
		public LinearLayout detail_left_detail_item_commentlist;
		public View detail_left_detail_item_commentview;
	}

}
