/*
 * Binds a list of feed entries, each a map of string keys to values, into rows of a home feed, and
 * picks one of two row layouts from the entry's "idtype". A "newthread" entry shows a post card
 * with like, comment, open and more-menu actions. Any other entry shows a recommended-user card
 * with like and follow toggles. A toggle click updates the icon, the on-screen count and the
 * backing map together, then starts a background task. The more button copies its row's values
 * into shared fields, which showMoreDialog, showDeleteDialog and DoDelete then read, so those
 * fields describe only the row whose more button was tapped last.
 */
package com.mp.ju.they;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.SharePopup;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.me.Them;
import com.mp.ju.one.DetailLeftActivity;
import com.mp.ju.one.JoinTheBoard;
import com.mp.ju.one.LinkDetail;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePageAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Backing list of the adapter. Click handlers change its maps in place, and DoDelete removes
	 * entries from it. Every value is read through toString(), so each key a row uses must be
	 * present and non-null, or binding or clicking that row throws NullPointerException.
	 */
	public List<Map<String, Object>> mList;
	private CommonUtil commonUtil;
	private JSONParser jp;
	private Context context;
	/**
	 * Passed unchanged to every like, follow and delete request built here.
	 */
	private String formhash = "";
	/**
	 * The share fields are empty until a more button is clicked, which fills them from that row.
	 * The menu's add and share actions and DoDelete read them afterwards.
	 */
	private String shareTid = "";
	private String shareTitle = "";
	private String shareMessage = "";
	private String shareUrl = "";
	/**
	 * deleteuid is compared with the logged-in uid to decide whether the delete option appears.
	 * deletefid picks the confirmation text. deleteposition is the index DoDelete removes, and it
	 * stays -1 until a more button is clicked.
	 */
	private String deleteuid = "";
	private String deletefid = "";
	private int deleteposition = -1;

	/**
	 * A null or empty list is replaced by a new ArrayList, so getCount never dereferences null. A
	 * non-empty list is kept by reference, so the caller's later changes to it show after
	 * notifyDataSetChanged().
	 */
	public HomePageAdapter(Context context, List<Map<String, Object>> pList,
			String formhash) {
		mInflater = LayoutInflater.from(context);
		this.formhash = formhash;
		commonUtil = new CommonUtil(context);
		jp = new JSONParser(context);
		this.context = context;
		if (pList != null && pList.size() > 0) {
			mList = pList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the index, so the ids of later rows shift down by one whenever an entry
		// is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A new row is inflated only when there is no recycled view. Its child views are looked up
		// once and cached in a ViewHolder stored as the view's tag, and recycled rows get them
		// back from that tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.home_page_item, null);
			holder.home_page_item_photo = (ImageView) convertView
					.findViewById(R.id.home_page_item_photo);
			holder.home_page_item_say = (TextView) convertView
					.findViewById(R.id.home_page_item_say);
			holder.home_page_item_time = (TextView) convertView
					.findViewById(R.id.home_page_item_time);
			holder.home_page_item_username = (TextView) convertView
					.findViewById(R.id.home_page_item_username);
			holder.home_page_item_image_layout = (LinearLayout) convertView
					.findViewById(R.id.home_page_item_image_layout);
			holder.home_page_item_image = (ImageView) convertView
					.findViewById(R.id.home_page_item_image);
			holder.home_page_item_date = (TextView) convertView
					.findViewById(R.id.home_page_item_date);
			holder.home_page_item_image_count = (TextView) convertView
					.findViewById(R.id.home_page_item_image_count);
			holder.home_page_item_name = (TextView) convertView
					.findViewById(R.id.home_page_item_name);
			holder.home_page_item_content = (TextView) convertView
					.findViewById(R.id.home_page_item_content);
			holder.home_page_item_more = (ImageView) convertView
					.findViewById(R.id.home_page_item_more);
			holder.home_page_item_comment_layout = (LinearLayout) convertView
					.findViewById(R.id.home_page_item_comment_layout);
			holder.home_page_item_comment_count = (TextView) convertView
					.findViewById(R.id.home_page_item_comment_count);
			holder.home_page_item_say = (TextView) convertView
					.findViewById(R.id.home_page_item_say);
			holder.home_page_item_newthread = (LinearLayout) convertView
					.findViewById(R.id.home_page_item_newthread);
			holder.home_page_item_userlike = (LinearLayout) convertView
					.findViewById(R.id.home_page_item_userlike);
			holder.home_page_item_otherlike_layout = (LinearLayout) convertView
					.findViewById(R.id.home_page_item_otherlike_layout);
			holder.home_page_item_otherfollow_layout = (LinearLayout) convertView
					.findViewById(R.id.home_page_item_otherfollow_layout);
			holder.home_page_item_otherphoto = (ImageView) convertView
					.findViewById(R.id.home_page_item_otherphoto);
			holder.home_page_item_otherlike_image = (ImageView) convertView
					.findViewById(R.id.home_page_item_otherlike_image);
			holder.home_page_item_otherfollow_image = (ImageView) convertView
					.findViewById(R.id.home_page_item_otherfollow_image);
			holder.home_page_item_othername = (TextView) convertView
					.findViewById(R.id.home_page_item_othername);
			holder.home_page_item_otherposition = (TextView) convertView
					.findViewById(R.id.home_page_item_otherposition);
			holder.home_page_item_otherinfo = (TextView) convertView
					.findViewById(R.id.home_page_item_otherinfo);
			holder.home_page_item_otherlike_count = (TextView) convertView
					.findViewById(R.id.home_page_item_otherlike_count);
			holder.home_page_item_otherfollow_count = (TextView) convertView
					.findViewById(R.id.home_page_item_otherfollow_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The placeholder is set before the avatar load is queued because a recycled view may
		// still show the previous row's avatar until the new image arrives.
		holder.home_page_item_photo.setImageResource(R.drawable.empty_photo);
		ImageLoader.getInstance(context).addTask(
				CommonUtil.getImageUrl(mList.get(position).get("uid")
						.toString(), "middle"), holder.home_page_item_photo);
		holder.home_page_item_username.setText(mList.get(position).get(
				"username").toString());

		// Tapping the avatar or the username does the same thing: it logs an analytics event with
		// the username, then opens Them with the row's "uid" and "username".
		holder.home_page_item_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject eventObject = new JSONObject();
				try {
					eventObject.put("用户名", mList.get(position).get("username")
							.toString());
				} catch (JSONException e) {

					e.printStackTrace();
				}
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击发布者头像",
						eventObject);

				Intent intent = new Intent(context, Them.class);
				intent.putExtra("uid", mList.get(position).get("uid")
						.toString());
				intent.putExtra("username", mList.get(position)
						.get("username").toString());
				context.startActivity(intent);
			}
		});

		holder.home_page_item_username.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject eventObject = new JSONObject();
				try {
					eventObject.put("用户名", mList.get(position).get("username")
							.toString());
				} catch (JSONException e) {

					e.printStackTrace();
				}
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击发布者头像",
						eventObject);

				Intent intent = new Intent(context, Them.class);
				intent.putExtra("uid", mList.get(position).get("uid")
						.toString());
				intent.putExtra("username", mList.get(position)
						.get("username").toString());
				context.startActivity(intent);
			}
		});

		// "idtype" chooses the layout. Each branch sets the visibility of both sections because a
		// recycled view may last have shown the other card.
		if (mList.get(position).get("idtype").toString().equals("newthread")) {
			// "fid" chooses the action text after the name. Any fid other than 36, 37 or 45 gets
			// the discussion text.
			if (mList.get(position).get("fid").toString().equals("36")) {
				holder.home_page_item_say.setText(" 推荐了一篇文章");
			} else if (mList.get(position).get("fid").toString().equals("37")) {
				holder.home_page_item_say.setText(" 分享了一个产品");
			} else if (mList.get(position).get("fid").toString().equals("45")) {
				holder.home_page_item_say.setText(" 推荐了");
			} else {
				holder.home_page_item_say.setText(" 发布了一个讨论");
			}
			holder.home_page_item_newthread.setVisibility(View.VISIBLE);
			holder.home_page_item_userlike.setVisibility(View.GONE);
			// Clears any row-wide click listener a recycled view kept from the user-card branch,
			// so on a post card only the inner areas respond.
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
			holder.home_page_item_time.setText(Html.fromHtml(mList
					.get(position).get("dateline").toString()));
			// The image's tag mirrors the liked state as "1" or "0". The click handler reads this
			// tag, not the map, to decide whether the click likes or unlikes.
			if (mList.get(position).get("isliked").toString().equals("0")) {
				holder.home_page_item_image
						.setImageResource(R.drawable.islike2);
				holder.home_page_item_image.setTag("0");
			} else {
				holder.home_page_item_image
						.setImageResource(R.drawable.isliked2);
				holder.home_page_item_image.setTag("1");
			}
			// A click first sets MyApplication.LikeRefere. If the "uid" saved in the "userinfo"
			// preferences is empty it opens LoginActivity. If no network is available nothing else
			// happens. Otherwise it flips the like state.
			holder.home_page_item_image_layout
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							MyApplication.LikeRefere = true;
							final String id = context.getSharedPreferences(
									"userinfo", context.MODE_PRIVATE).getString("uid", "");
							if (id.equals("")) {
								context.startActivity(new Intent(context , LoginActivity.class));
							} else {
								if (commonUtil.isNetworkAvailable()) {
									if (holder.home_page_item_image.getTag()
											.toString().equals("1")) {
										JSONObject eventObject = new JSONObject();
										try {
											eventObject.put("操作结果", "取消赞");
											eventObject
													.put("标题",
															mList.get(position)
																	.get("subject")
																	.toString());
										} catch (JSONException e) {

											e.printStackTrace();
										}
										ZhugeSDK.getInstance().onEvent(
												context, "内容列表页点击赞按钮",
												eventObject);

										// The UI and the map are updated before the request runs.
										// For example, a liked post with "liketimes" "5" becomes
										// tag "0", shows 4 and stores "4" with "isliked" "0".
										// Integer.parseInt throws if "liketimes" is not a whole
										// number.
										holder.home_page_item_image.setTag("0");
										holder.home_page_item_image
												.setImageResource(R.drawable.islike2);
										int count = Integer.parseInt(mList.get(
												position).get("liketimes")
												.toString()) - 1;
										holder.home_page_item_image_count
												.setText(new StringBuilder()
														.append(count)
														.toString());
										mList.get(position).put("isliked", "0");
										mList.get(position).put("liketimes",
												new StringBuilder().append(
														count).toString());
										// "1" is passed for an unlike and "0" for a like, together
										// with the post's "tid" and formhash.
										new DoLikeByNote(context, "1", mList
												.get(position).get("tid")
												.toString(), formhash)
												.execute();
									} else {
										JSONObject eventObject = new JSONObject();
										try {
											eventObject.put("操作结果", "赞");
											eventObject
													.put("标题",
															mList.get(position)
																	.get("subject")
																	.toString());
										} catch (JSONException e) {

											e.printStackTrace();
										}
										ZhugeSDK.getInstance().onEvent(
												context, "内容列表页点击赞按钮",
												eventObject);
										// Like direction: tag "1", count plus one, and "isliked"
										// set to "1" in the map, so rebinding this row after
										// scrolling shows the new state.
										holder.home_page_item_image.setTag("1");
										holder.home_page_item_image
												.setImageResource(R.drawable.isliked2);
										int count = Integer.parseInt(mList.get(
												position).get("liketimes")
												.toString()) + 1;
										holder.home_page_item_image_count
												.setText(new StringBuilder()
														.append(count)
														.toString());
										mList.get(position).put("isliked", "1");
										mList.get(position).put("liketimes",
												new StringBuilder().append(
														count).toString());
										new DoLikeByNote(context, "0", mList
												.get(position).get("tid")
												.toString(), formhash)
												.execute();
									}

								}
							}

						}
					});
			holder.home_page_item_image_count.setText(mList.get(position).get(
					"liketimes").toString());
			holder.home_page_item_name.setText(Html.fromHtml(mList
					.get(position).get("subject").toString()));
			// A message longer than 40 characters is cut to its first 40 characters plus "..."
			// before HTML parsing. A 50-character message shows characters 0 to 39 and then "...".
			if (mList.get(position).get("message").toString().length() > 40) {
				holder.home_page_item_content
						.setText(Html.fromHtml(mList.get(position)
								.get("message").toString().substring(0, 40)
								+ "..."));
			} else {
				holder.home_page_item_content.setText(Html.fromHtml(mList
						.get(position).get("message").toString()));
			}
			holder.home_page_item_comment_count.setText(mList.get(position)
					.get("replies").toString());
			holder.home_page_item_comment_layout
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							JSONObject eventObject = new JSONObject();
							try {
								eventObject.put("标题", mList.get(position)
										.get("subject").toString());
							} catch (JSONException e) {

								e.printStackTrace();
							}
							ZhugeSDK.getInstance().onEvent(context, "内容列表页点击评论按钮",
									eventObject);
							// A "special" value of "11" opens TheyComment with only the tid.
							// Anything else opens DetailLeftActivity titled with the reply count
							// plus "条评论", and adds "url" only when "threadsrclink" is non-empty.
							if (mList.get(position).get("special").toString()
									.equals("11")) {
								Intent intent = new Intent(context,
										TheyComment.class);
								intent.putExtra("tid", mList.get(position)
										.get("tid").toString());
								context.startActivity(intent);
							} else {
								Intent intent = new Intent(context,
										DetailLeftActivity.class);
								intent.putExtra("tid", mList.get(position).get("tid")
										.toString());
								intent.putExtra("title", mList.get(position)
										.get("replies").toString()
										+ "条评论");
								if (!mList.get(position).get("threadsrclink")
										.toString().equals("")) {
									intent.putExtra("url", mList.get(position)
											.get("threadsrclink").toString());
								}
								context.startActivity(intent);
							}
						}
					});
			// Copies this row's values into the shared fields before opening the menu, because the
			// menu and the delete task have no position of their own. For fid 36 or 37 the share
			// link gets "&vsrc=1". For example, tid "123" gives SERVER_IP +
			// "forum.php?mod=viewthread&tid=123&vsrc=1".
			holder.home_page_item_more.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ZhugeSDK.getInstance().onEvent(context, "内容列表页点击内容cell右下角按钮");
					shareTid = mList.get(position).get("tid").toString();
					shareUrl = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + shareTid;
					if (mList.get(position).get("fid").toString().equals("36") ||
							mList.get(position).get("fid").toString().equals("37")) {
						shareUrl = shareUrl + "&vsrc=1";
					}
					shareTitle = mList.get(position).get("subject").toString();
					shareMessage = mList.get(position).get("message").toString();
					deleteuid = mList.get(position).get("uid").toString();
					deletefid = mList.get(position).get("fid").toString();
					deleteposition = position;
					showMoreDialog();
				}
			});
			holder.home_page_item_newthread
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							JSONObject eventObject = new JSONObject();
							try {
								eventObject.put("标题", mList.get(position)
										.get("subject").toString());
							} catch (JSONException e) {

								e.printStackTrace();
							}
							ZhugeSDK.getInstance().onEvent(context, "内容列表页点击内容cell",
									eventObject);
							// Records the tapped index in MyApplication.clickPosition before
							// launching a detail screen.
							MyApplication.clickPosition = position;
							String tid = mList.get(position).get("tid")
									.toString();
							// "fid" picks the detail screen. Fid 36 opens LinkDetail with the
							// link, text and like state. Fids 2, 50 and 51 open DetailLeftActivity
							// with a title. Fid 37 does the same and also adds the link. Fids 47,
							// 40, 43 and 45 open their own screens with only the tid. Any other
							// fid logs the event and opens nothing.
							if (mList.get(position).get("fid").toString()
									.equals("36")) {
								Intent intent = new Intent(context,
										LinkDetail.class);
								intent.putExtra("tid", tid);
								intent.putExtra("url", mList.get(position)
										.get("threadsrclink").toString());
								intent.putExtra("title", mList.get(position)
										.get("subject").toString());
								intent.putExtra("message", mList.get(position)
										.get("message").toString());
								intent.putExtra("likecount", mList.get(position)
										.get("liketimes").toString());
								intent.putExtra("isliked", mList.get(position)
										.get("isliked").toString());
								context.startActivity(intent);
							} else if (mList.get(position).get("fid").toString()
									.equals("2")) {
								Intent intent = new Intent(context,
										DetailLeftActivity.class);
								intent.putExtra("tid", tid);
								intent.putExtra("title", mList.get(position)
										.get("subject").toString());
								context.startActivity(intent);
							} else if (mList.get(position).get("fid").toString()
									.equals("50")) {
								Intent intent = new Intent(context,
										DetailLeftActivity.class);
								intent.putExtra("tid", tid);
								intent.putExtra("title", mList.get(position)
										.get("subject").toString());
								context.startActivity(intent);
							} else if (mList.get(position).get("fid").toString()
									.equals("51")) {
								Intent intent = new Intent(context,
										DetailLeftActivity.class);
								intent.putExtra("tid", tid);
								intent.putExtra("title", mList.get(position)
										.get("subject").toString());
								context.startActivity(intent);
							} else if (mList.get(position).get("fid").toString()
									.equals("37")) {
								Intent intent = new Intent(context,
										DetailLeftActivity.class);
								intent.putExtra("tid", tid);
								intent.putExtra("title", mList.get(position)
										.get("subject").toString());
								intent.putExtra("url", mList.get(position)
										.get("threadsrclink").toString());
								context.startActivity(intent);
							} else if (mList.get(position).get("fid").toString()
									.equals("47")) {
								Intent intent = new Intent(context,
										CompanyDetail.class);
								intent.putExtra("tid", tid);
								context.startActivity(intent);
							} else if (mList.get(position).get("fid").toString()
									.equals("40")) {
								Intent intent = new Intent(context,
										ZhongChuangDetail.class);
								intent.putExtra("tid", tid);
								context.startActivity(intent);
							} else if (mList.get(position).get("fid").toString()
									.equals("43")) {
								Intent intent = new Intent(context,
										TouZiDetail.class);
								intent.putExtra("tid", tid);
								context.startActivity(intent);
							} else if (mList.get(position).get("fid").toString()
									.equals("45")) {
								Intent intent = new Intent(context,
										TheyDetail2.class);
								intent.putExtra("tid", tid);
								context.startActivity(intent);
							}
						}
					});
		} else {
			// User-card branch: the action text ends with the entry's "verifytypename", and the
			// post section is hidden.
			holder.home_page_item_say.setText(" 推荐了一个"
					+ mList.get(position).get("verifytypename").toString());
			holder.home_page_item_newthread.setVisibility(View.GONE);
			holder.home_page_item_userlike.setVisibility(View.VISIBLE);
			// As with the poster avatar, the placeholder is reset before loading the image for
			// "fuid", the recommended user.
			holder.home_page_item_otherphoto
					.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(
					CommonUtil.getImageUrl(mList.get(position).get("fuid")
							.toString(), "middle"),
					holder.home_page_item_otherphoto);
			holder.home_page_item_othername.setText(mList.get(position).get(
					"fusername").toString());
			// Shows company and position joined by " · ". For example, "Acme" and "CTO" give "Acme
			// · CTO".
			holder.home_page_item_otherposition.setText(mList.get(position)
					.get("company").toString()
					+ " · "
					+ mList.get(position).get("position").toString());
			holder.home_page_item_otherinfo.setText(mList.get(position).get(
					"verifyintro").toString());
			// The like icon's tag is set from "isuserlike" and is read back by the click handler
			// below.
			if (mList.get(position).get("isuserlike").toString().equals("1")) {
				holder.home_page_item_otherlike_image
						.setImageResource(R.drawable.isliked2);
				holder.home_page_item_otherlike_image.setTag("1");
			} else {
				holder.home_page_item_otherlike_image
						.setImageResource(R.drawable.islike2);
				holder.home_page_item_otherlike_image.setTag("0");
			}
			holder.home_page_item_otherlike_count.setText(mList.get(position)
					.get("userliker").toString());
			// Same flow as the post like: LikeRefere flag, login check, network check, then an
			// immediate UI and map update. This one uses "isuserlike" and "userliker", sends
			// "fuid" to DoLikeByPerson ("1" to unlike, "0" to like), and logs no analytics event.
			holder.home_page_item_otherlike_layout
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							MyApplication.LikeRefere = true;
							final String id = context.getSharedPreferences(
									"userinfo", context.MODE_PRIVATE).getString("uid", "");
							if (id.equals("")) {
								context.startActivity(new Intent(context , LoginActivity.class));
							} else {
								if (commonUtil.isNetworkAvailable()) {
									if (holder.home_page_item_otherlike_image
											.getTag().toString().equals("1")) {
										holder.home_page_item_otherlike_image
												.setTag("0");
										holder.home_page_item_otherlike_image
												.setImageResource(R.drawable.islike2);
										int count = Integer
												.parseInt(mList.get(position)
														.get("userliker")
														.toString()) - 1;
										holder.home_page_item_otherlike_count
												.setText(new StringBuilder()
														.append(count)
														.toString());
										mList.get(position).put("isuserlike",
												"0");
										mList.get(position).put(
												"userliker",
												new StringBuilder().append(
														count).toString());
										new DoLikeByPerson(context, "1",
												mList.get(position).get("fuid")
														.toString(), formhash)
												.execute();
									} else {
										holder.home_page_item_otherlike_image
												.setTag("1");
										holder.home_page_item_otherlike_image
												.setImageResource(R.drawable.isliked2);
										int count = Integer
												.parseInt(mList.get(position)
														.get("userliker")
														.toString()) + 1;
										holder.home_page_item_otherlike_count
												.setText(new StringBuilder()
														.append(count)
														.toString());
										mList.get(position).put("isuserlike",
												"1");
										mList.get(position).put(
												"userliker",
												new StringBuilder().append(
														count).toString());
										new DoLikeByPerson(context, "0",
												mList.get(position).get("fuid")
														.toString(), formhash)
												.execute();
									}

								}
							}

						}
					});
			// The follow icon's tag mirrors "isfollow" as "1" or "0", and the count comes from the
			// "liker" key.
			if (mList.get(position).get("isfollow").toString().equals("1")) {
				holder.home_page_item_otherfollow_image
						.setImageResource(R.drawable.followed);
				holder.home_page_item_otherfollow_image.setTag("1");
			} else {
				holder.home_page_item_otherfollow_image
						.setImageResource(R.drawable.follow);
				holder.home_page_item_otherfollow_image.setTag("0");
			}
			holder.home_page_item_otherfollow_count.setText(mList.get(position)
					.get("liker").toString());
			// Follow toggle: a login check and a network check, then the count and the "isfollow"
			// and "liker" map values change by one. It then calls DoFollowByPerson with "1" to
			// unfollow or "0" to follow. Unlike the like handlers, it does not set LikeRefere.
			holder.home_page_item_otherfollow_layout
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							final String id = context.getSharedPreferences(
									"userinfo", context.MODE_PRIVATE).getString("uid", "");
							if (id.equals("")) {
								context.startActivity(new Intent(context , LoginActivity.class));
							} else {
								if (commonUtil.isNetworkAvailable()) {
									if (holder.home_page_item_otherfollow_image
											.getTag().toString().equals("1")) {
										holder.home_page_item_otherfollow_image
												.setTag("0");
										holder.home_page_item_otherfollow_image
												.setImageResource(R.drawable.follow);
										int count = Integer
												.parseInt(mList.get(position)
														.get("liker").toString()) - 1;
										holder.home_page_item_otherfollow_count
												.setText(new StringBuilder()
														.append(count)
														.toString());
										mList.get(position).put("isfollow",
												"0");
										mList.get(position).put("liker",
												new StringBuilder().append(
														count).toString());
										new DoFollowByPerson(context, "1",
												mList.get(position).get("fuid")
														.toString(), formhash)
												.execute();
									} else {
										holder.home_page_item_otherfollow_image
												.setTag("1");
										holder.home_page_item_otherfollow_image
												.setImageResource(R.drawable.followed);
										int count = Integer
												.parseInt(mList.get(position)
														.get("liker").toString()) + 1;
										holder.home_page_item_otherfollow_count
												.setText(new StringBuilder()
														.append(count)
														.toString());
										mList.get(position).put("isfollow",
												"1");
										mList.get(position).put("liker",
												new StringBuilder().append(
														count).toString());
										new DoFollowByPerson(context, "0",
												mList.get(position).get("fuid")
														.toString(), formhash)
												.execute();
									}

								}
							}
						}
					});
			// On a user card the whole row opens Them for "fuid" and passes no username.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, Them.class);
					intent.putExtra("uid", mList.get(position).get("fuid")
							.toString());
					context.startActivity(intent);
				}
			});
		}

		return convertView;
	}

	/**
	 * 获取悬浮框
	 */
	private void showMoreDialog() {
		// Builds a full-screen popup menu for the row whose more button was tapped last, using the
		// share and delete fields filled by that click.
		LayoutInflater inflater = LayoutInflater.from(context);
		View menu = inflater.inflate(R.layout.index_list_dialog, null);
		final PopupWindow pop = new PopupWindow(menu,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
		pop.setAnimationStyle(R.style.dialogWindowAnim);
		// Making the window focusable and outside-touchable, with a background drawable set, lets
		// a tap outside it or the back key dismiss it on older platform versions as well.
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(menu); // 设置悬浮窗口

		RelativeLayout index_list_dialog_bg = (RelativeLayout) menu
				.findViewById(R.id.index_list_dialog_bg);
		RelativeLayout index_list_dialog_layout = (RelativeLayout) menu
				.findViewById(R.id.index_list_dialog_layout);
		TextView index_list_dialog_add = (TextView) menu.findViewById(R.id.index_list_dialog_add);
		TextView index_list_dialog_share = (TextView) menu.findViewById(R.id.index_list_dialog_share);
		TextView index_list_dialog_cancel = (TextView) menu
				.findViewById(R.id.index_list_dialog_cancel);
		LinearLayout index_list_dialog_delete = (LinearLayout) menu.findViewById(R.id.index_list_dialog_delete);
		// Only the dimmed background fades in. The menu body relies on the window's animation
		// style.
		index_list_dialog_bg.startAnimation(AnimationUtils.loadAnimation(
				context, R.anim.alpha_pop_bg));
		// The logged-in uid is read once when the menu opens. The add action and the delete check
		// below both use this value.
		final String id = context.getSharedPreferences(
				"userinfo", context.MODE_PRIVATE).getString("uid", "");
		// Tapping the outer layout closes the menu, as the cancel button does.
		index_list_dialog_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		// "Add to board" needs a login. Without one, LoginActivity opens instead of JoinTheBoard.
		// The menu closes in both cases.
		index_list_dialog_add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击加入看板按钮");
				if (id.equals("")) {
					context.startActivity(new Intent(context , LoginActivity.class));
				} else {
					Intent intent = new Intent(context , JoinTheBoard.class);
					intent.putExtra("tid", shareTid);
					context.startActivity(intent);
				}
				pop.dismiss();
			}
		});
		
		index_list_dialog_share.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击分享按钮");
				// The share popup gets the post's title, message, the common share image and the
				// link built by the more button, anchored to a new View.
				new SharePopup(context, shareTitle, shareMessage, CommonUtil.SHARE_IMAGE, shareUrl, new View(context));
				pop.dismiss();
			}
		});
		
		index_list_dialog_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		// The delete option appears only when the logged-in uid equals the author uid of the row.
		// Otherwise its visibility is left as the layout inflated it.
		if (id.equals(deleteuid)) {
			index_list_dialog_delete.setVisibility(View.VISIBLE);
			index_list_dialog_delete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The confirmation dialog is opened before the menu is dismissed. It reads
					// deletefid, which the more button set.
					showDeleteDialog();
					pop.dismiss();
				}
			});
		}
		
	}

	/**
	 * 删除对话框
	 */
	private void showDeleteDialog() {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Reuses a generic confirm layout. Its title and message are overwritten below, and its
		// two buttons become cancel and delete.
		View inputDialog = inflater.inflate(R.layout.exit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final AlertDialog dialog = builder.create();
		// Zero spacing lets the custom layout fill the whole dialog.
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();

		TextView exit_title = (TextView) inputDialog
				.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog
				.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_ok);

		exit_title.setText("KissFire");
		// Fid 36 and fid 37 get their own confirmation wording, and any other fid gets the
		// discussion wording.
		if (deletefid.equals("36")) {
			exit_message.setText("确定要删除推荐的文章么？");
		} else if (deletefid.equals("37")) {
			exit_message.setText("确定要删除分享的产品么？");
		} else {
			exit_message.setText("确定要删除发起的讨论么？");
		}

		my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		}); // 取消

		my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Without a network the dialog still closes, but nothing is sent and no message is
				// shown.
				if (commonUtil.isNetworkAvailable()) {
					new DoDelete().execute();
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * 删除内容
	 */
	class DoDelete extends AsyncTask<String, String, String> {
		/**
		 * Set to false when the request returns no JSON at all. onPostExecute then calls the
		 * network-settings helper instead of showing a result toast.
		 */
		boolean Net = true;

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// These pairs go in the POST body, and the tid, formhash and submit flag are also
			// repeated in the query string of the URL.
			List<NameValuePair> part = new ArrayList<NameValuePair>();
			part.add(new BasicNameValuePair("fromhash", formhash));
			part.add(new BasicNameValuePair("tid", shareTid));
			part.add(new BasicNameValuePair("submitdelete", "1"));
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=threaddeletecp&op=delete&tid="
					+ shareTid + "&formhash=" + formhash + "&androidflag=1&submitdelete=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", part);
			if (json == null) {
				Net = false;
			} else {
				try {
					// The result is the "success" value inside "data". If either key is missing,
					// the exception is printed and result stays "", which shows the failure toast.
					result = json.getJSONObject("data").get("success")
							.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// Only the exact string "1" counts as success. It sets MyApplication.PostRefere,
				// removes the entry at deleteposition and redraws the list.
				if (result.equals("1")) {
					MyApplication.PostRefere = true;
					Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
					mList.remove(deleteposition);
					notifyDataSetChanged();
				} else {
					Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Reached only when the HTTP call gave no JSON.
				commonUtil.setNetworkMethod();
			}
		}
	}

	/**
	 * Caches a row's child views so getView skips repeated findViewById calls on recycled rows.
	 * The first group of fields belongs to the post card and the second group to the user card.
	 */
	public final class ViewHolder {
		private ImageView home_page_item_photo;
		private TextView home_page_item_say;
		private TextView home_page_item_time;
		private TextView home_page_item_username;
		private LinearLayout home_page_item_image_layout;
		private ImageView home_page_item_image;
		private TextView home_page_item_date;
		private TextView home_page_item_image_count;
		private TextView home_page_item_name;
		private TextView home_page_item_content;
		private ImageView home_page_item_more;
		private LinearLayout home_page_item_comment_layout;
		private TextView home_page_item_comment_count;
		private LinearLayout home_page_item_newthread;

		private LinearLayout home_page_item_userlike;
		private LinearLayout home_page_item_otherlike_layout;
		private LinearLayout home_page_item_otherfollow_layout;
		private ImageView home_page_item_otherphoto;
		private ImageView home_page_item_otherlike_image;
		private ImageView home_page_item_otherfollow_image;
		private TextView home_page_item_othername;
		private TextView home_page_item_otherposition;
		private TextView home_page_item_otherinfo;
		private TextView home_page_item_otherlike_count;
		private TextView home_page_item_otherfollow_count;
	}

}
