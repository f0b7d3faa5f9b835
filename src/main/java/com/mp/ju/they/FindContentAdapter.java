/*
 * Binds a list of thread rows, each a map of string-valued fields, to list items and turns taps on
 * each row into screen launches, like toggles, analytics events and a more-actions popup. getView
 * fills a reused ViewHolder and attaches per-position listeners that read and sometimes write the
 * row map, so changes such as like counts survive rebinding. The more button copies the row's tid,
 * share text, author uid, fid and position into adapter fields, which showMoreDialog,
 * showDeleteDialog and DoDelete then read in that order. Deletion posts to the server and, on
 * success, removes the stored position from mList and refreshes the list.
 */
package com.mp.ju.they;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class FindContentAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Public so owners can add or replace rows; every map is expected to hold keys such as tid,
	 * fid, author, authorid, subject, message, liketimes, isliked, replies, dateline, index and
	 * threadsrclink, because getView calls toString on them without null checks.
	 */
	public List<Map<String, Object>> mList;
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Sent with the delete request and passed to each like task; it is fixed at construction.
	 */
	private String formhash="";
	/**
	 * The share and delete fields below hold the row whose more button was tapped last; they are
	 * overwritten on each tap and read later by the popup and the delete task.
	 */
	private String shareTid="";
	private String shareTitle="";
	private String shareMessage="";
	private String shareUrl="";
	private String deleteuid="",deletefid="";
	/**
	 * Row index removed from mList after a successful delete; -1 until a more button is tapped.
	 */
	private int deleteposition=-1;
	private Context context;

	public FindContentAdapter(Context context, List<Map<String, Object>> mList,
			String formhash) {
		mInflater = LayoutInflater.from(context);
		this.formhash = formhash;
		commonUtil=new CommonUtil(context);
		jp=new JSONParser(context);
		this.context=context;
		// A null or empty list is swapped for a new adapter-owned list, so rows the caller later
		// adds to its own empty list are not seen here; such rows must go through mList.
		if (mList!=null&&mList.size() > 0) {
			this.mList = mList;
		} else {
			this.mList = new ArrayList<Map<String, Object>>();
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
		// The position doubles as the id, so ids are not stable across removals.
		return position;
	}

	/**
	 * Caches the row's child views on the inflated item through setTag, so recycled rows skip
	 * findViewById.
	 */
	public final class ViewHolder {
		public ImageView find_content_item_photo;
		public TextView find_content_item_time;
		public TextView find_content_item_username;
		private LinearLayout find_content_item_image_layout;
		public ImageView find_content_item_image;
		private LinearLayout find_content_item_comment_layout;
		public TextView find_content_item_comment_count;
		public TextView find_content_item_date;
		public TextView find_content_item_image_count;
		public TextView find_content_item_name;
		public TextView find_content_item_content;
		public ImageView find_content_item_more;
		public TextView find_content_item_say;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		// A new item is inflated only when no recycled view is offered; otherwise the holder
		// stored in its tag is reused and every field below is rebound.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.find_content_item, null);

			holder.find_content_item_photo = (ImageView) convertView
					.findViewById(R.id.find_content_item_photo);

			holder.find_content_item_time = (TextView) convertView
					.findViewById(R.id.find_content_item_time);
			holder.find_content_item_username = (TextView) convertView
					.findViewById(R.id.find_content_item_username);
			holder.find_content_item_image_layout = (LinearLayout) convertView
					.findViewById(R.id.find_content_item_image_layout);
			holder.find_content_item_image = (ImageView) convertView
					.findViewById(R.id.find_content_item_image);
			holder.find_content_item_comment_layout = (LinearLayout) convertView
					.findViewById(R.id.find_content_item_comment_layout);
			holder.find_content_item_comment_count = (TextView) convertView
					.findViewById(R.id.find_content_item_comment_count);
			holder.find_content_item_date = (TextView) convertView
					.findViewById(R.id.find_content_item_date);
			holder.find_content_item_image_count = (TextView) convertView
					.findViewById(R.id.find_content_item_image_count);
			holder.find_content_item_name = (TextView) convertView
					.findViewById(R.id.find_content_item_name);
			holder.find_content_item_content = (TextView) convertView
					.findViewById(R.id.find_content_item_content);
			holder.find_content_item_more = (ImageView) convertView
					.findViewById(R.id.find_content_item_more);
			holder.find_content_item_say = (TextView) convertView
					.findViewById(R.id.find_content_item_say);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The date header is shown only when the row's "index" value is "0"; otherwise it is
		// hidden so a recycled item does not keep a previous row's header.
		if (mList.get(position).get("index").toString().equals("0")) {
			holder.find_content_item_date.setVisibility(View.VISIBLE);
			holder.find_content_item_date.setText(mList.get(position)
					.get("date").toString());
		} else {
			holder.find_content_item_date.setVisibility(View.GONE);
		}
		// The placeholder is set before the asynchronous avatar load so a recycled item does not
		// briefly show the previous row's photo.
		holder.find_content_item_photo
				.setImageResource(R.drawable.empty_photo);
		
		// The avatar URL is built from the author id with the "middle" size and queued with the
		// shared ImageLoader against this ImageView.
		String url = CommonUtil.getImageUrl(
				mList.get(position).get("authorid").toString(), "middle");
		ImageLoader.getInstance(context).addTask(url,
				holder.find_content_item_photo);

		holder.find_content_item_username.setText(mList.get(position)
				.get("author").toString());
		holder.find_content_item_time.setText(Html.fromHtml(mList
				.get(position).get("dateline").toString()));
		// Listeners are recreated on every bind and capture the final position, so each tap reads
		// the row that currently occupies that index in mList.
		holder.find_content_item_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				JSONObject properties = new JSONObject();
				try {
					if(mList.get(position).get("username")==null){
					properties.put("用户名", mList
							.get(position).get("author")
							.toString());
					}else{
						properties.put("用户名", mList.get(
								position).get("author").toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击发布者头像", properties);

				Intent i = new Intent(context, Them.class);
				i.putExtra("uid",
						mList.get(position).get("authorid").toString());
				i.putExtra("username", mList.get(position).get("author")
						.toString());
				context.startActivity(i);
			}
		});
		holder.find_content_item_username
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						JSONObject properties = new JSONObject();
						try {
							properties.put("用户名", mList
									.get(position).get("author")
									.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ZhugeSDK.getInstance().onEvent(context, "内容列表页点击发布者头像", properties);
						Intent i = new Intent(context, Them.class);
						i.putExtra("uid", mList.get(position).get("authorid")
								.toString());
						i.putExtra("username", mList.get(position)
								.get("author").toString());
						context.startActivity(i);
					}
				});
		// The like icon and the view tag are set together from "isliked"; the click handler below
		// reads the tag, not the map, to decide which way to toggle.
		if (mList.get(position).get("isliked").toString()
				.equals("0")) {
			holder.find_content_item_image
					.setImageResource(R.drawable.islike2);
			holder.find_content_item_image.setTag("0");
		} else {
			holder.find_content_item_image
					.setImageResource(R.drawable.isliked2);
			holder.find_content_item_image.setTag("1");
		}

		holder.find_content_item_image_layout
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The global like flag is raised on every tap, before the login check,
						// even when no like is sent.
						MyApplication.LikeRefere = true;
						SharedPreferences sp = context
								.getSharedPreferences("userinfo",
										Context.MODE_PRIVATE);
						String id = sp.getString("uid", "");
						// An empty stored uid means no login, so the login screen opens and
						// nothing else changes; with no network the tap also does nothing.
						if (id.equals("")) {
							context.startActivity(new Intent(
									context, LoginActivity.class));
						} else {

							if (commonUtil.isNetworkAvailable()) {
								// The image tag holds the current like state: "1" liked, "0" not liked
								if (holder.find_content_item_image.getTag()
										.toString().equals("1")) {
									String like = "0";

									// The count is parsed from the map, changed by one and written
									// back as a string, so later binds show it; for example,
									// liketimes "5" on a liked row becomes "4" and the tag becomes
									// "0".
									int count = Integer
											.parseInt(mList.get(position)
													.get("liketimes")
													.toString());
									count--;
									holder.find_content_item_image_count
											.setText(count + "");
									mList.get(position).put("liketimes",
											count + "");
									holder.find_content_item_image
											.setTag(like);
									holder.find_content_item_image
											.setImageResource(R.drawable.islike2);
									mList.get(position)
											.put("isliked", like);

									JSONObject properties = new JSONObject();
									try {
										properties.put("操作结果", "取消赞");
										properties.put("标题", mList
												.get(position)
												.get("subject").toString());
									} catch (JSONException e) {
										e.printStackTrace();
									}
									ZhugeSDK.getInstance().onEvent(context, "内容列表页点击赞按钮", properties);
									// The UI and map are updated before the request, and the flag
									// passed is the state before the tap: "1" when the row was
									// liked, "0" when it was not.
									DoLikeByNote dl = new DoLikeByNote(
											context, "1", mList.get(position)
													.get("tid").toString(), formhash);
									dl.execute();

								} else {
									String like = "1";
									holder.find_content_item_image
											.setTag(like);
									holder.find_content_item_image
											.setImageResource(R.drawable.isliked2);
									// Same update as the unlike branch in the other direction:
									// liketimes "5" becomes "6" and isliked becomes "1".
									int count = Integer
											.parseInt(mList.get(position)
													.get("liketimes")
													.toString());
									count++;
									holder.find_content_item_image_count
											.setText(count + "");
									mList.get(position)
											.put("isliked", like);
									mList.get(position).put("liketimes",
											count + "");
									JSONObject properties = new JSONObject();
									try {
										properties.put("操作结果", "赞");
										properties.put("标题", mList
												.get(position)
												.get("subject").toString());
									} catch (JSONException e) {
										e.printStackTrace();
									}
									ZhugeSDK.getInstance().onEvent(context, "内容列表页点击赞按钮", properties);
									DoLikeByNote dl = new DoLikeByNote(
											context, "0", mList.get(position)
													.get("tid").toString(), formhash);
									dl.execute();

								}
							}
						}
					}

				});

		// The reply count is shown as the raw "replies" string.
		holder.find_content_item_comment_count.setText(mList
				.get(position).get("replies").toString());
		holder.find_content_item_comment_layout
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						JSONObject properties = new JSONObject();
						try{
						properties.put("标题", mList
								.get(position).get("subject")
								.toString());
						}catch (JSONException e) {
							e.printStackTrace();
						}
						ZhugeSDK.getInstance().onEvent(context, "内容列表页点击评论按钮", properties);
						// Rows whose "special" value is "11" open TheyComment with only the tid;
						// all others open DetailLeftActivity with a title made of the reply count
						// and a fixed suffix.
						if (mList.get(position).get("special")
								.toString().equals("11")) {
							Intent i = new Intent(context, TheyComment.class);
							i.putExtra("tid",
									mList.get(position).get("tid").toString());
							context.startActivity(i);
						} else {
							Intent i = new Intent(context,
									DetailLeftActivity.class);
							i.putExtra("tid",
									mList.get(position).get("tid").toString());
							i.putExtra("title", mList.get(position)
									.get("replies").toString()
									+ "条评论");
							// The url extra is added only for a non-empty source link, so the
							// detail screen can tell link threads from plain ones by the extra
							// being absent.
							if (!mList.get(position)
									.get("threadsrclink").toString().equals("")) {
								i.putExtra("url",
										mList.get(position)
												.get("threadsrclink")
												.toString());
							}
							context.startActivity(i);
						}
					}
				});
		holder.find_content_item_image_count.setText(mList
				.get(position).get("liketimes").toString());
		holder.find_content_item_name.setText(Html.fromHtml(mList
				.get(position).get("subject").toString()));
		// Messages longer than 40 characters are cut to their first 40 and given "..."; the cut is
		// made on the raw string before HTML parsing, so markup counts toward the 40.
		if (mList.get(position).get("message").toString().length() > 40) {
			holder.find_content_item_content.setText(Html.fromHtml(mList
					.get(position).get("message").toString()
					.substring(0, 40)+"..."));
		} else {
			holder.find_content_item_content.setText(Html.fromHtml(mList
					.get(position).get("message").toString()));
		}

		holder.find_content_item_more
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ZhugeSDK.getInstance().onEvent(context, "内容列表页点击内容cell右下角按钮");
						// The share URL is the server root plus a viewthread query for this tid;
						// rows with fid "36" or "37" also get "&vsrc=1".
						shareTid =mList.get(position).get("tid").toString() ;
						shareUrl =
								CommonUtil.SERVER_IP
								+ "forum.php?mod=viewthread&tid=" + shareTid;
						if (mList.get(position).get("fid").toString()
								.equals("36") || mList.get(position).get("fid").toString()
										.equals("37")) {
							shareUrl += "&vsrc=1";
						}
						shareTid =mList.get(position).get("tid").toString() ;
						shareUrl =
								CommonUtil.SERVER_IP
								+ "forum.php?mod=viewthread&tid=" + shareTid;
						if (mList.get(position).get("fid").toString()
								.equals("36") || mList.get(position).get("fid").toString()
										.equals("37")) {
							shareUrl += "&vsrc=1";
						}
						shareTitle = mList.get(position).get("subject")
								.toString();
						shareMessage = mList.get(position).get("message")
								.toString();
						// Author uid, fid and position are stored so the popup can decide whether
						// to offer delete and the delete task knows which row to drop.
						deleteuid = (mList.get(position).get("authorid")
								.toString());
						deletefid = mList.get(position).get("fid").toString();
						deleteposition = position;
						// Called last, after every shared field is set, because the popup's
						// listeners read those fields when tapped.
						showMoreDialog();
					}

				});
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject properties = new JSONObject();
				try{
				properties.put("标题", mList
						.get(position).get("subject")
						.toString());
				}catch (JSONException e) {
					e.printStackTrace();
				}
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击内容cell", properties);
				// The tapped index is stored globally before the detail screen opens.
				MyApplication.clickPosition = position;
				String tid = mList.get(position).get("tid").toString();
				// The forum id decides which detail screen opens
				if (mList.get(position).get("fid").toString()
						.equals("36")) {
					// This branch passes the link, title, message, like count and like state, so
					// the detail screen can show them without another lookup.
					Intent it = new Intent(context, LinkDetail.class);
					it.putExtra("tid", tid);
					it.putExtra("url", mList.get(position)
							.get("threadsrclink").toString());
					it.putExtra("title", mList.get(position).get("subject")
							.toString());
					it.putExtra("message", mList.get(position)
							.get("message").toString());
					it.putExtra("likecount", mList.get(position)
							.get("liketimes").toString());
					it.putExtra("isliked", mList.get(position).get("isliked")
							.toString());
					context.startActivity(it);
				} else if (mList.get(position).get("fid").toString()
						.equals("2")) {
					// Forum ids "2", "50" and "51" all open the same discussion detail with only
					// the tid and a fixed title.
					Intent it = new Intent(context, DetailLeftActivity.class);
					it.putExtra("tid", tid);
					it.putExtra("title", "讨论");
					context.startActivity(it);

				} else if (mList.get(position).get("fid").toString()
						.equals("50")) {

					Intent it = new Intent(context, DetailLeftActivity.class);
					it.putExtra("tid", tid);
					it.putExtra("title", "讨论");
					context.startActivity(it);
				} else if (mList.get(position).get("fid").toString()
						.equals("51")) {

					Intent it = new Intent(context, DetailLeftActivity.class);
					it.putExtra("tid", tid);
					it.putExtra("title", "讨论");
					context.startActivity(it);
				} else if (mList.get(position).get("fid").toString()
						.equals("37")) {
					// Like fid "36", this screen also gets the source link; a fid not matched by
					// any branch does nothing on tap.
					Intent it = new Intent(context, DetailLeftActivity.class);
					it.putExtra("tid", tid);
					it.putExtra("title", "产品");
					it.putExtra("url", mList.get(position)
							.get("threadsrclink").toString());
					context.startActivity(it);
				} else if (mList.get(position).get("fid").toString()
						.equals("47")) {

					Intent it = new Intent(context, CompanyDetail.class);
					it.putExtra("tid", tid);
					context.startActivity(it);
				} else if (mList.get(position).get("fid").toString()
						.equals("40")) {
					Intent it = new Intent(context, ZhongChuangDetail.class);
					it.putExtra("tid", tid);
					context.startActivity(it);

				} else if (mList.get(position).get("fid").toString()
						.equals("43")) {
					Intent it = new Intent(context, TouZiDetail.class);
					it.putExtra("tid", tid);
					context.startActivity(it);
				} else if (mList.get(position).get("fid").toString()
						.equals("45")) {
					Intent it = new Intent(context, TheyDetail2.class);
					it.putExtra("tid", tid);
					context.startActivity(it);
				}

			}

		});

		return convertView;
	}

	/**
	 * Shows a full-screen popup with add-to-board, share, cancel and author-only delete actions,
	 * acting on the row fields set by the last more-button tap.
	 */
	private void showMoreDialog() {
		View menuView = LayoutInflater.from(context).inflate(R.layout.index_list_dialog,
				null);
		final PopupWindow pop = new PopupWindow(menuView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, false);
		// Focusable and outside-touchable with a background drawable, so back presses and outside
		// touches can dismiss the popup.
		pop.setAnimationStyle(R.style.dialogWindowAnim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(menuView);
		RelativeLayout index_list_dialog_layout = (RelativeLayout) menuView
				.findViewById(R.id.index_list_dialog_layout);
		TextView index_list_dialog_add = (TextView) menuView
				.findViewById(R.id.index_list_dialog_add);
		TextView index_list_dialog_share = (TextView) menuView
				.findViewById(R.id.index_list_dialog_share);
		TextView index_list_dialog_cancel = (TextView) menuView
				.findViewById(R.id.index_list_dialog_cancel);
		LinearLayout index_list_dialog_delete = (LinearLayout) menuView
				.findViewById(R.id.index_list_dialog_delete);
		RelativeLayout index_list_dialog_bg = (RelativeLayout) menuView
				.findViewById(R.id.index_list_dialog_bg);
		// The background fade starts right after showing; the layout itself has no entry animation
		// apart from the window animation style.
		index_list_dialog_bg.startAnimation(AnimationUtils.loadAnimation(
				context, R.anim.alpha_pop_bg));

		SharedPreferences sp = context
				.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// The login uid is read once when the popup opens and shared by the add and delete checks
		// below.
		String id = sp.getString("uid", "");

		// Tapping the full-screen backdrop dismisses the popup.
		index_list_dialog_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				pop.dismiss();
			}
		});

		index_list_dialog_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击加入看板按钮");
				// Adding to a board needs login; otherwise the login screen opens, and the popup
				// closes in both cases.
				if (id.equals("")) {

					context.startActivity(new Intent(context, LoginActivity.class));
				} else {
					Intent i = new Intent(context, JoinTheBoard.class);
					i.putExtra("tid", shareTid);
					context.startActivity(i);
				}
				pop.dismiss();
			}
		});

		index_list_dialog_share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击分享按钮");
				// The share popup is only constructed with the stored title, message, shared image
				// and URL; the reference is not kept.
				@SuppressWarnings("unused")
				SharePopup share = new SharePopup(context, shareTitle,shareMessage,CommonUtil.SHARE_IMAGE,
						shareUrl, new View(context));
				pop.dismiss();
			}
		});
		index_list_dialog_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// Only the author may delete the thread
		if (id.equals(deleteuid)) {
			index_list_dialog_delete.setVisibility(View.VISIBLE);
			// The delete listener is attached only in this branch; when the uids differ, the
			// delete view keeps its layout-defined visibility and has no listener.
			index_list_dialog_delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View a) {
					showDeleteDialog();
					pop.dismiss();
				}
			});
		}

	}

	/**
	 * Builds a confirm dialog from the exit layout, with the message chosen by the stored fid: one
	 * text for "36", one for "37", another for all others.
	 */
	private void showDeleteDialog() {
		View deleteView=LayoutInflater.from(context).inflate(R.layout.exit, null);
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		final AlertDialog a = b.create();
		// The custom view is set with zero spacing on all sides, and the dialog is shown before
		// its child views are looked up and wired.
		a.setView(deleteView 
				, 0, 0, 0, 0);
		a.show();
		TextView exit_title=(TextView) deleteView.findViewById(R.id.exit_title);
		TextView exit_message=(TextView) deleteView.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel=(TextView) deleteView.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok=(TextView) deleteView.findViewById(R.id.my_list_detail_detele_ok);
		exit_title.setText("KissFire");
		
		if (deletefid.equals(
						"36")) {
			exit_message.setText("确定要删除推荐的文章么？");
		} else if (deletefid.equals(
						"37")) {
			exit_message.setText("确定要删除分享的产品么？");

		} else {
			exit_message.setText("确定要删除发起的讨论么？");

		}
		
		my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				a.dismiss();
			}
		});
		my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The delete task starts only when a network is available; the dialog closes
				// either way, so an offline tap gives no feedback.
				if (commonUtil.isNetworkAvailable()) {
					new DoDelete().execute();
				}
				a.dismiss();
			}
		});
	}

	/**
	 * Sends the delete request on a background thread and updates the list on the UI thread; Net
	 * separates a failed request from a server refusal.
	 */
	class DoDelete extends AsyncTask<String, String, String> {
		private boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The tid and formhash are sent both as POST fields and in the URL query string.
			params.add(new BasicNameValuePair("fromhash", formhash));
			params.add(new BasicNameValuePair("tid", shareTid));
			params.add(new BasicNameValuePair("submitdelete", "1"));
			String url =
					CommonUtil.SERVER_IP
					+ "forum.php?mod=threaddeletecp&op=delete&tid="
					+ shareTid + "&formhash=" + formhash
					+ "&androidflag=1&submitdelete=1";
			// A null response is treated as a network failure and skips response parsing.
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				Net = false;
				return null;
			} else {
				// Defaults to "" so a missing "data" or "success" key reads as a failed delete
				// rather than a crash on result.
				String res = "";
				try {
					JSONObject data = json.getJSONObject("data");
					res = data.get("success").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return res;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// Only a "success" value of "1" counts as deleted. The global refresh flags are set
				// and the row is removed locally, with no reload from the server.
				if (result.equals("1")) {
					MyApplication.PostRefere = true;
					HomePage.Refere = true;
					Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT)
							.show();
					// deleteposition is the index saved at the last more-button tap, so the
					// removed row is whichever sits at that index now.
					mList.remove(deleteposition);
					notifyDataSetChanged();
				} else {
					Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// The network-failure path goes through CommonUtil instead of showing a toast.
				commonUtil.setNetworkMethod();
			}
		}

	}

}
