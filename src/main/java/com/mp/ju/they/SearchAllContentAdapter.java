/*
 * Binds search results to list rows, where each row is a map of string values keyed by names such
 * as "tid", "fid", "subject", "liketimes" and "authorid". Each row shows an author avatar, a like
 * toggle, a comment count, a shortened message and a "more" button, and a row whose "index" is "9"
 * also shows a strip built from a separate user list. Tapping like updates the image tag, the row
 * map and the count on screen at once, then sends the change in the background through
 * DoLikeByNote. The "more" button copies the tapped row's fields into adapter fields before
 * opening a popup. The share, join-board and delete actions read those fields, and DoDelete
 * removes the stored position from mList when the server reports success, so the fields always
 * describe the most recently tapped row.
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
import android.view.animation.Animation;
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

public class SearchAllContentAdapter extends BaseAdapter{

	private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
	public List<Map<String, Object>> mList;// 存放数据的集合
	private JSONParser jp;
	/**
	 * Sent with every like and delete request; stays empty unless the caller passes a value.
	 */
	private String formhash = "";
	private CommonUtil commonUtil;
	private Context context;
	/**
	 * The share and delete fields below are written only by the "more" click handler and read
	 * later by showMoreDialog, showDeleteDialog and DoDelete.
	 */
	private String shareTid = "";
	private String shareTitle = "";
	private String shareMessage = "";
	private String shareUrl = "";
	private String deleteuid = "";
	private String deletefid = "";
	/**
	 * Stays -1 until a "more" button is tapped; DoDelete removes this index from mList.
	 */
	private int deleteposition = -1;
	/**
	 * Read only when a row's "index" is "9", and never checked for null.
	 */
	private List<Map<String, Object>> userList ;

	/**
	 * Each adapter builds its own CommonUtil and JSONParser on the given context; these are later
	 * used for network checks and for the delete request.
	 */
	public SearchAllContentAdapter(Context context, List<Map<String, Object>> mList,String formhash,List<Map<String, Object>> userList){
		this.mInflater = LayoutInflater.from(context);
		this.formhash = formhash;
 		this.commonUtil = new CommonUtil(context);
		this.jp = new JSONParser(context);
		this.context = context;
		this.userList = userList;
		// A null or empty list is replaced by a new private list, so rows the caller later adds to
		// its own empty list do not reach this adapter.
		if (mList != null && mList.size() > 0) {
			this.mList = mList;
		}else{
			this.mList = new ArrayList<Map<String,Object>>();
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
		// Row ids are just positions, so an id changes when an earlier row is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Inflated rows are cached with their ViewHolder and recycled, so every bind below must
		// reset visibility, images, tags and listeners, or a row would show state left over from
		// the row it last displayed.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.search_all_content_item, null);
			holder.search_all_content_item_photo = (ImageView)convertView.findViewById(R.id.search_all_content_item_photo);
			holder.search_all_content_item_time = (TextView)convertView.findViewById(R.id.search_all_content_item_time);
			holder.search_all_content_item_username = (TextView)convertView.findViewById(R.id.search_all_content_item_username);
			holder.search_all_content_item_image_layout = (LinearLayout)convertView.findViewById(R.id.search_all_content_item_image_layout);
			
			holder.search_all_content_item_image = (ImageView)convertView.findViewById(R.id.search_all_content_item_image);
			holder.search_all_content_item_comment_layout = (LinearLayout)convertView.findViewById(R.id.search_all_content_item_comment_layout);
			holder.search_all_content_item_comment_count = (TextView)convertView.findViewById(R.id.search_all_content_item_comment_count);
			
			holder.search_all_content_item_image_count = (TextView)convertView.findViewById(R.id.search_all_content_item_image_count);
			holder.search_all_content_item_name = (TextView)convertView.findViewById(R.id.search_all_content_item_name);
			holder.search_all_content_item_content = (TextView)convertView.findViewById(R.id.search_all_content_item_content);
			holder.search_all_content_item_more = (ImageView)convertView.findViewById(R.id.search_all_content_item_more);
			holder.search_all_content_item_say = (TextView)convertView.findViewById(R.id.search_all_content_item_say);
			holder.search_all_content_item_layout = (LinearLayout)convertView.findViewById(R.id.search_all_content_item_layout);
			
			holder.search_all_content_item_users_layout = (LinearLayout)convertView.findViewById(R.id.search_all_content_item_users_layout);
			holder.search_all_content_item_users = (LinearLayout)convertView.findViewById(R.id.search_all_content_item_users);
			holder.search_all_content_item_users_more = (TextView)convertView.findViewById(R.id.search_all_content_item_users_more);
 			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Every row map needs an "index" entry, because toString on a missing value throws
		// NullPointerException.
		if (mList.get(position).get("index").toString().equals("9")) {//用户列表样式 
			holder.search_all_content_item_users_layout.setVisibility(View.VISIBLE);
			// The strip is rebuilt on every bind. Without removeAllViews, a recycled row would
			// keep the previous children and add another full set of users.
			holder.search_all_content_item_users.removeAllViews();
			for (int i = 0; i < userList.size(); i++) {
				View convertviews = mInflater.inflate(R.layout.search_all_content_user_item, null);
				final ImageView sacui_photo = (ImageView)convertviews.findViewById(R.id.sacui_photo);
				final TextView sacui_name = (TextView)convertviews.findViewById(R.id.sacui_name);
				// The placeholder is set before the image loader task is queued, so the slot never
				// shows an avatar from an earlier bind while the new one loads.
				sacui_photo.setImageResource(R.drawable.noavatar_small);
				ImageLoader.getInstance(context).addTask(userList.get(i).get("userphoto").toString(), sacui_photo);
				sacui_name.setText(userList.get(i).get("username").toString());
				// The loop counter is copied into a final local so the anonymous listener can read
				// it; the tap then opens TheyDetail2 with that user's "tid".
				final int index = i;
				sacui_photo.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,TheyDetail2.class);
						intent.putExtra("tid", userList.get(index).get("tid").toString());
						context.startActivity(intent);
					}
				});
				// A tap anywhere on the strip switches SearchAll's static tab host to tab 4. The
				// same listener is set again on each pass of the loop.
				holder.search_all_content_item_users_layout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SearchAll.tabHost.setCurrentTab(4);
					}
				});
				holder.search_all_content_item_users.addView(convertviews);
			}
		} else {
			// Recycled rows may have shown the strip before, so it is hidden explicitly here.
			holder.search_all_content_item_users_layout.setVisibility(View.GONE);
		}
		
		holder.search_all_content_item_photo.setImageResource(R.drawable.empty_photo);
		// The avatar URL is built from the row's "authorid" with size "middle", and the
		// placeholder above covers the time until it loads.
		ImageLoader.getInstance(context).addTask(CommonUtil.getImageUrl(mList.get(position).get("authorid").toString(), "middle"), holder.search_all_content_item_photo);
		holder.search_all_content_item_username.setText(mList.get(position).get("author").toString());
		holder.search_all_content_item_time.setText(Html.fromHtml(mList.get(position).get("dateline").toString()));
		// Avatar and username taps behave the same way: they log an analytics event with the
		// author name, then open Them with "uid" and "username".
		holder.search_all_content_item_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//统计埋点
				JSONObject json = new JSONObject();
				try {
					json.put("用户名", mList.get(position).get("author").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击发布者头像", json);
				Intent intent = new Intent(context,Them.class);
				intent.putExtra("uid", mList.get(position).get("authorid").toString());
				intent.putExtra("username", mList.get(position).get("author").toString());
				context.startActivity(intent);
			}
		});
		holder.search_all_content_item_username.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject json = new JSONObject();
				try {
					json.put("用户名", mList.get(position).get("author").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击发布者头像", json);
				Intent intent = new Intent(context,Them.class);
				intent.putExtra("uid", mList.get(position).get("authorid").toString());
				intent.putExtra("username", mList.get(position).get("author").toString());
				context.startActivity(intent);
			}
		});
		// The like state is mirrored into the ImageView tag as "0" or "1", and the click handler
		// reads the tag rather than the map. Any "isliked" value other than "0" is shown as liked.
		if(mList.get(position).get("isliked").toString().equals("0")){
			//未赞
			holder.search_all_content_item_image.setImageResource(R.drawable.islike2);
			holder.search_all_content_item_image.setTag("0");
		} else {
			//已赞
			holder.search_all_content_item_image.setImageResource(R.drawable.isliked2);
			holder.search_all_content_item_image.setTag("1");
		}

		holder.search_all_content_item_image_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This flag is set before the login check, so it is raised even when the tap only
				// leads to the login screen.
				MyApplication.LikeRefere = true;
				SharedPreferences sp =context.getSharedPreferences("userinfo", context.MODE_PRIVATE);
				String uid = sp.getString("uid", "");
				// An empty stored uid means no login. In that case only the login screen opens,
				// and nothing changes when the network is unavailable.
				if(uid.equals("")){
					Intent intent = new Intent(context,LoginActivity.class);
					context.startActivity(intent);
				}else{
					if(commonUtil.isNetworkAvailable()){
						// The update is applied on screen first. For example, a liked row with
						// liketimes "5" becomes tag "0", displays 4, and its map gets isliked "0"
						// and liketimes "4". The map is written so a later rebind after scrolling
						// shows the same state. parseInt throws if "liketimes" is not an integer.
						if(holder.search_all_content_item_image.getTag().toString().equals("1")){
							holder.search_all_content_item_image.setTag("0");//取消赞
							holder.search_all_content_item_image.setImageResource(R.drawable.islike2);
							int likeCount = Integer.parseInt(mList.get(position).get("liketimes").toString())-1;
							holder.search_all_content_item_image_count.setText(likeCount+"");
							mList.get(position).put("isliked", "0");
							mList.get(position).put("liketimes", likeCount+ "");
							JSONObject json = new JSONObject();
							try {
								json.put("操作结果", "取消赞");
								json.put("标题",mList.get(position).get("subject").toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ZhugeSDK.getInstance().onEvent(context, "内容列表页点击赞按钮", json);
							// DoLikeByNote receives "1" to unlike and "0" to like, together with
							// the thread id and formhash.
							new DoLikeByNote(context, "1", mList.get(position).get("tid").toString(),formhash).execute();
						}else{//赞
							JSONObject json = new JSONObject();
							try {
								json.put("操作结果", "赞");
								json.put("标题",mList.get(position).get("subject").toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ZhugeSDK.getInstance().onEvent(context, "内容列表页点击赞按钮", json);
							holder.search_all_content_item_image.setTag("1");//已赞
							holder.search_all_content_item_image.setImageResource(R.drawable.isliked2);
							int likeCount = Integer.parseInt(mList.get(position).get("liketimes").toString())+1;
							holder.search_all_content_item_image_count.setText(likeCount+"");
							mList.get(position).put("isliked", "1");
							mList.get(position).put("liketimes", likeCount+ "");
							// This mirrors the unlike branch: a row at "5" becomes "6" on screen
							// and in the map before the request is sent.
							new DoLikeByNote(context, "0", mList.get(position).get("tid").toString(),formhash).execute();
						}
					}
				}
			}
		});
		// The reply count comes straight from the "replies" string, and the comment button below
		// reuses it in the title.
		holder.search_all_content_item_comment_count.setText(mList.get(position).get("replies").toString());
		holder.search_all_content_item_comment_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JSONObject json = new JSONObject();
				try {
					json.put("标题",mList.get(position).get("subject").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击评论按钮", json);
					//显示评论列表
					if (mList.get(position).get("special").toString().equals("11")) {//普通点评
						Intent intent = new Intent(context, TheyComment.class);
						intent.putExtra("tid", mList.get(position).get("tid").toString());
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(context, DetailLeftActivity.class);
						intent.putExtra("tid", mList.get(position).get("tid").toString());
						// For example, replies "12" gives the title "12条评论".
						intent.putExtra("title", mList.get(position).get("replies").toString()+"条评论");
						// The "url" extra is added only when "threadsrclink" is non-empty, so the
						// detail screen gets no url key for rows without a source link.
						if (!mList.get(position).get("threadsrclink").toString().equals("")) {
							intent.putExtra("url", mList.get(position).get("threadsrclink").toString());
						}
						context.startActivity(intent);
					}
			}
		});
		holder.search_all_content_item_image_count.setText(mList.get(position).get("liketimes").toString());
		holder.search_all_content_item_name.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
		// Messages longer than 40 UTF-16 chars are cut to their first 40 and get "..." appended
		// before HTML parsing. A 55-char message shows 40 chars plus "...", while one of exactly
		// 40 is shown whole.
		if (mList.get(position).get("message").toString().length() > 40) {
			holder.search_all_content_item_content.setText(Html.fromHtml(mList.get(position).get("message").toString().substring(0, 40) + "..."));
		} else {
			holder.search_all_content_item_content.setText(Html.fromHtml(mList.get(position).get("message").toString()));
		}
		holder.search_all_content_item_more.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击内容cell右下角按钮");
				// The share URL is built from the server address and the thread id. For tid 123 on
				// board 36 or 37 it reads SERVER_IP + "forum.php?mod=viewthread&tid=123&vsrc=1",
				// and on any other board it has no "&vsrc=1".
				shareTid = mList.get(position).get("tid").toString();
				shareUrl = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + shareTid;
				if (mList.get(position).get("fid").toString().equals("36") || mList.get(position).get("fid").toString().equals("37")) {//推荐或产品
					shareUrl = shareUrl + "&vsrc=1";
				}
				shareTitle = mList.get(position).get("subject").toString();
				shareMessage = mList.get(position).get("message").toString();
				deleteuid = mList.get(position).get("authorid").toString();
				deletefid = mList.get(position).get("fid").toString();
				// The position is stored, rather than the map, so DoDelete can later remove it by
				// index. The index is taken at tap time and is not recomputed if mList changes
				// before the delete finishes.
				deleteposition = position;
				showMoreDialog();
			}
		});
		
		holder.search_all_content_item_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tapped position is published on MyApplication before the screen is chosen,
				// so it is set even when no screen opens.
				MyApplication.clickPosition = position;
				String tid = mList.get(position).get("tid").toString();
				JSONObject json = new JSONObject();
				try {
					json.put("标题",mList.get(position).get("subject").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击内容cell", json);
				// The board id picks the detail screen: 36 opens the link view with like state, 2,
				// 50, 51 and 37 open the discussion detail, 47, 40 and 43 open their own screens;
				// review rows (special "11") on any other board open the review detail, and other
				// rows do nothing.
				if(mList.get(position).get("fid").toString().equals("36")){//推荐
					Intent intent = new Intent(context, LinkDetail.class);
					intent.putExtra("tid", tid);
					intent.putExtra("url", mList.get(position).get("threadsrclink").toString());
					intent.putExtra("title", mList.get(position).get("subject").toString());
					intent.putExtra("message", mList.get(position).get("message").toString());
					intent.putExtra("likecount", mList.get(position).get("liketimes").toString());
					intent.putExtra("isliked", mList.get(position).get("isliked").toString());
					context.startActivity(intent);
					
				} else if(mList.get(position).get("fid").toString().equals("2")){
					Intent intent = new Intent(context, DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "讨论");
					context.startActivity(intent);
				} else if(mList.get(position).get("fid").toString().equals("50")){
					Intent intent = new Intent(context, DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "讨论");
					context.startActivity(intent);
				} else if(mList.get(position).get("fid").toString().equals("51")){
					Intent intent = new Intent(context, DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "讨论");
					context.startActivity(intent);
				} else if(mList.get(position).get("fid").toString().equals("37")){//产品
					Intent intent = new Intent(context, DetailLeftActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("title", "产品");
					intent.putExtra("url", mList.get(position).get("threadsrclink").toString());
					context.startActivity(intent);
				} else if(mList.get(position).get("fid").toString().equals("47")){//公司
					Intent intent = new Intent(context, CompanyDetail.class);
					intent.putExtra("tid", tid);
					context.startActivity(intent);
				} else if(mList.get(position).get("fid").toString().equals("40")){//众筹
					Intent intent = new Intent(context, ZhongChuangDetail.class);
					intent.putExtra("tid", tid);
					context.startActivity(intent);
				} else if(mList.get(position).get("fid").toString().equals("43")){//投资
					Intent intent = new Intent(context, TouZiDetail.class);
					intent.putExtra("tid", tid);
					context.startActivity(intent);
				} else if(mList.get(position).get("special").toString().equals("11")){//点评
					Intent intent = new Intent(context, TheyDetail2.class);
					intent.putExtra("tid", tid);
					context.startActivity(intent);
				}
			}
		});

		return convertView;
	}

	/**
	 * One holder exists per inflated row and is stored as the view's tag, so findViewById runs
	 * only once per row view.
	 */
	public final class ViewHolder{
		public ImageView search_all_content_item_photo;
		public TextView search_all_content_item_name;
		public TextView search_all_content_item_content;
		public TextView search_all_content_item_username;
		public TextView search_all_content_item_time;
		public ImageView search_all_content_item_more;
		public ImageView search_all_content_item_image;
		public TextView search_all_content_item_image_count;
		public TextView search_all_content_item_say;
		private LinearLayout search_all_content_item_image_layout;
		private LinearLayout search_all_content_item_comment_layout;
		public TextView search_all_content_item_comment_count;
		private LinearLayout search_all_content_item_layout;
		private LinearLayout search_all_content_item_users_layout;
		private LinearLayout search_all_content_item_users;
		private TextView search_all_content_item_users_more;
	}

	/**
	 * The logged-in uid is read once when the popup opens; the join and delete decisions below
	 * compare against that captured value.
	 */
	private void showMoreDialog() {
		final String id = context.getSharedPreferences("userinfo", context.MODE_PRIVATE).getString("uid", "");

		View view = LayoutInflater.from(context).inflate(
				R.layout.index_list_dialog, null);
		final PopupWindow pop = new PopupWindow(view,
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
		pop.setAnimationStyle(R.style.dialogWindowAnim);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		// Setting a background drawable together with focusable and outside-touchable is what lets
		// a PopupWindow close on an outside touch or the back key.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.showAsDropDown(view);
		RelativeLayout index_list_dialog_layout = (RelativeLayout)view.findViewById(R.id.index_list_dialog_layout);
		TextView   index_list_dialog_add = (TextView)view.findViewById(R.id.index_list_dialog_add);
		TextView index_list_dialog_share = (TextView)view.findViewById(R.id.index_list_dialog_share);
		TextView	index_list_dialog_cancel = (TextView)view.findViewById(R.id.index_list_dialog_cancel);
		LinearLayout full_image_show_delete = (LinearLayout)view.findViewById(R.id.index_list_dialog_delete);
		RelativeLayout index_list_dialog_bg  = (RelativeLayout)view.findViewById(R.id.index_list_dialog_bg);
		Animation alphapop = AnimationUtils.loadAnimation(context,R.anim.alpha_pop_bg);
		index_list_dialog_bg.startAnimation(alphapop);
		
		// The full-screen backdrop layout closes the popup when tapped.
		index_list_dialog_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// Joining a board needs a login. Otherwise the login screen opens instead, and the popup
		// closes in both cases.
		index_list_dialog_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击加入看板按钮");
				if(id.equals("")){//未登录
					Intent intent = new Intent(context,LoginActivity.class);
					context.startActivity(intent);
				}else{
					Intent in = new Intent(context, JoinTheBoard.class);
					in.putExtra("tid", shareTid);
					context.startActivity(in);
				}
				pop.dismiss();
			}
		});
		
		index_list_dialog_share .setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ZhugeSDK.getInstance().onEvent(context, "内容列表页点击分享按钮");
				// The share sheet uses the title, message and URL captured by the last "more" tap,
				// plus the shared image constant.
				new SharePopup(context, shareTitle, shareMessage,
						CommonUtil.SHARE_IMAGE, shareUrl, new View(context));
				pop.dismiss();
			}
		});
		index_list_dialog_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// The delete entry stays hidden unless the stored uid equals the tapped row's author id,
		// so only the author's own rows offer deletion.
		if (id.equals(deleteuid)) { //自己发布的内容才显示删除
			full_image_show_delete.setVisibility(View.VISIBLE);
			full_image_show_delete.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The confirmation dialog opens before the popup closes; it reads deletefid
					// and, through DoDelete, shareTid and deleteposition.
					showDeleteDialog();
					pop.dismiss();
				}
			});
		}
		
	}

	/**
	 * A custom layout is placed in an AlertDialog with zero padding. The confirmation text depends
	 * on deletefid: board 36 and board 37 each get their own wording, and every other board uses
	 * the discussion wording.
	 */
	private void showDeleteDialog() {
		View inputDialogs = LayoutInflater.from(context).inflate(R.layout.exit, null);
		AlertDialog.Builder builders = new AlertDialog.Builder(context);
		final AlertDialog dialog = builders.create();
		dialog.setView(inputDialogs ,0, 0, 0, 0);
		dialog.show();
		TextView exit_title = (TextView) inputDialogs .findViewById(R.id.exit_title );
		TextView exit_message = (TextView) inputDialogs .findViewById(R.id.exit_message );
		TextView my_list_detail_detele_cancel = (TextView) inputDialogs .findViewById(R.id.my_list_detail_detele_cancel );
		TextView my_list_detail_detele_ok = (TextView) inputDialogs .findViewById(R.id.my_list_detail_detele_ok );
		exit_title.setText("KissFire");

		//文章
		if (deletefid.equals("36")) {
			exit_message.setText("确定要删除推荐的文章么？");
		}//产品
		else if (deletefid.equals("37")) {
			exit_message.setText("确定要删除分享的产品么？");
		}else {
			exit_message.setText("确定要删除发起的讨论么？");
		}
		my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete request starts only when the network is available, and the dialog
				// closes either way. When offline, nothing is shown.
				if (commonUtil.isNetworkAvailable()) {
					new DoDelete().execute();
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * DoDelete posts the delete for shareTid, with tid and formhash sent both in the query string
	 * and as form parameters. Net records whether any JSON reply came back.
	 */
	class DoDelete extends AsyncTask<String , String, String>{
		boolean Net = true;
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			params2.add(new BasicNameValuePair("fromhash",formhash));
			params2.add(new BasicNameValuePair("tid",shareTid));
			params2.add(new BasicNameValuePair("submitdelete","1"));
			String url = CommonUtil.SERVER_IP+"forum.php?mod=threaddeletecp&op=delete&tid="+shareTid+"&formhash="+formhash+"&androidflag=1&submitdelete=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params2);
			String result = null;
			// A null reply means no usable response: Net becomes false and result stays null.
			// Otherwise result starts as "" and becomes data.success, so a reply without that
			// field counts as a failure.
			if (json == null) {
				Net = false;
			} else {
				result = "";
				try {
					//返回值为1时，表明删除成功
					result = json.getJSONObject("data").get("success").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// result is read only when Net is true, and in that case doInBackground has set it to
			// a non-null string; otherwise the network settings helper runs.
			if (Net) {
				if (result.equals("1") ) {
					// On success ("1"), the two refresh flags are raised for other screens. The
					// stored row is then removed, and the list redraws through
					// notifyDataSetChanged.
					MyApplication.PostRefere= true;
					HomePage.Refere = true;
					Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
					mList.remove(deleteposition);
					notifyDataSetChanged();
				} else {
					Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				commonUtil.setNetworkMethod();
			}
		}
	}
}
