/*
 * Turns a list of notice records, each a map of string keys to values, into rows of a notification
 * list, and sends taps on those rows to other screens. getView reuses recycled rows through a
 * ViewHolder stored as the row's tag. It picks the avatar, title and content from the record's
 * "from_idtype" value and the record's "special" value, then sets the time and the unread marker.
 * Each bind attaches two click listeners that read the same record by its position. The avatar
 * listener opens a user profile. The row listener chooses a target activity first by "special" and
 * then by "from_idtype", and most targets receive "noticeid" and "noticetype" extras.
 */
package com.mp.ju.they;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.me.Them;
import com.mp.ju.one.DetailLeftActivity;
import com.mp.ju.one.LinkDetail;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageLoader;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseAdapter over notice maps. Every key that a chosen branch reads has to be present, because
 * each value is turned into text with toString(), and a missing key throws a NullPointerException
 * when that row is bound or tapped.
 */
public class MyNoticeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Backing rows, package-private; getCount, getItem, getView and both click listeners all read
	 * this one list by position.
	 */
	List<Map<String, Object>> mList;
	private Context context;

	/**
	 * Keeps the context both for inflating rows and for the image loaders, analytics calls and
	 * startActivity calls made later from the click listeners.
	 */
	public MyNoticeAdapter(Context context1, List<Map<String, Object>> pList) {
		mInflater = LayoutInflater.from(context1);
		context = context1;

		// A null or empty list is replaced by a fresh empty ArrayList, so getCount never
		// dereferences null. A non-empty list is stored by reference, so changes the caller makes
		// to it later are read here. An empty list that is passed in is not kept, so items the
		// caller adds to it afterwards never reach this adapter.
		if (pList != null && pList.size() > 0) {
			mList = pList;
		} else {
			mList = new ArrayList<Map<String, Object>>();
		}

	}

	/**
	 * Row count is the size of mList, which after construction is never null.
	 */
	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	/**
	 * The id is just the row index, so it changes whenever rows are inserted or removed ahead of
	 * it.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Binds one row. It inflates or reuses the view, fills it from the record at position
	 * according to the record's type, sets the time and unread marker, and finally attaches fresh
	 * click listeners that capture this position and holder.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A null convertView means no row is available for reuse. The five child views are looked
		// up once and cached in a ViewHolder, and later binds of the same view fetch them back
		// from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so the row is not attached here; the ListView attaches
			// the returned view itself.
			convertView = mInflater.inflate(R.layout.my_notice_item, null);
			holder.my_notice_item_photo = (ImageView) convertView.findViewById(R.id.my_notice_item_photo);
			holder.my_notice_item_title = (TextView) convertView.findViewById(R.id.my_notice_item_title);
			holder.my_notice_item_time = (TextView) convertView.findViewById(R.id.my_notice_item_time);
			holder.my_notice_item_new = (ImageView) convertView.findViewById(R.id.my_notice_item_new);
			holder.my_notice_item_content = (TextView) convertView.findViewById(R.id.my_notice_item_content);

			// Storing the holder as the tag is what lets the else branch recover the child lookups
			// without calling findViewById again.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The if/else chain compares "from_idtype" against fixed strings, and the first match
		// wins. Because views are recycled, a branch must set every field it relies on, including
		// title visibility, or a value left from a different record shows through.
		if (mList.get(position).get("from_idtype").toString().equals("post")) {

			// The placeholder is set before the asynchronous load is queued, so a recycled row
			// does not keep showing the previous record's avatar until the new one arrives.
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.VISIBLE);
			// Only "special" values 9, 6, 0 and 7 set a title. For any other value the title is
			// hidden.
			if (mList.get(position).get("special").toString().equals("9")) {
				// The author name is placed inside a coloured font tag and the whole string is
				// parsed by Html.fromHtml. Any markup inside the author value is therefore
				// interpreted as well.
				holder.my_notice_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">"+mList.get(position).get("author").toString()+"</font> 评论了您的活动"));
			} else if(mList.get(position).get("special").toString().equals("6")) {
				holder.my_notice_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">"+mList.get(position).get("author").toString()+"</font> 评论了您推荐的文章"));
			}else if(mList.get(position).get("special").toString().equals("0")){
				holder.my_notice_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">"+mList.get(position).get("author").toString()+"</font> 评论了您发起的讨论"));
			}else if(mList.get(position).get("special").toString().equals("7")){
				holder.my_notice_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">" + mList.get(position).get("author").toString() + "</font> 评论了您分享的产品"));
			}else{
				holder.my_notice_item_title.setVisibility(View.GONE);
			}
			// For post notices the subject goes through Html.fromHtml, so tags or entities in it
			// render as formatting instead of appearing as literal text.
			holder.my_notice_item_content.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
		
		} else if (mList.get(position).get("from_idtype").toString().equals("threadlike")) {
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.VISIBLE);
			if (mList.get(position).get("special").toString().equals("9")) {
				holder.my_notice_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">"+ mList.get(position).get("author").toString() + "</font> 赞了您的活动"));
			} else if(mList.get(position).get("special").toString().equals("6")) {
				holder.my_notice_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">"+ mList.get(position).get("author").toString() + "</font> 赞了您推荐的文章"));
			}else if(mList.get(position).get("special").toString().equals("0")){		
				holder.my_notice_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">" + mList.get(position).get("author").toString() + "</font> 赞了您发起的讨论"));
			}else if(mList.get(position).get("special").toString().equals("7")){
				holder.my_notice_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">" + mList.get(position).get("author").toString() + "</font> 赞了您分享的产品"));
			}else{
				holder.my_notice_item_title.setVisibility(View.GONE);
			}
			// Here the subject is set as plain text without HTML parsing, so any markup in it is
			// shown literally.
			holder.my_notice_item_content.setText(mList.get(position).get("subject").toString());
		} else if (mList.get(position).get("from_idtype").toString().equals("postreply")) {
			// Reply notices always show a title, whatever the value of "special".
			holder.my_notice_item_title.setVisibility(View.VISIBLE);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">" + mList.get(position).get("author").toString() + "</font> 回复了您的评论"));
			holder.my_notice_item_content.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
		} else if (mList.get(position).get("from_idtype").toString().equals("userfollow")) {
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.GONE);
			holder.my_notice_item_content.setText(Html.fromHtml("<font color=\"#ed4c2a\">" + mList.get(position).get("author").toString() + "</font> 关注了您"));
		} else if (mList.get(position).get("from_idtype").toString().equals("followplacenewcyactivity")) {
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			// The global Universal Image Loader instance is used here, so it must have been
			// initialised before any row of this type is bound.
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(CommonUtil.SERVER_IP + mList.get(position).get("authorthreadiamge").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.VISIBLE);
			holder.my_notice_item_title.setText(Html.fromHtml("关注的众创空间 <font color=\"#ed4c2a\">" + mList.get(position).get("authorthreadsubject").toString() + "</font> 发布了新的活动"));
			holder.my_notice_item_content.setText(mList.get(position).get("subject").toString());
		} else if (mList.get(position).get("from_idtype").toString().equals("validatecyactivity")) {
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.GONE);
			holder.my_notice_item_content.setText(Html.fromHtml("发布的活动 <font color=\"#ed4c2a\">" + mList.get(position).get("subject").toString() + "</font> 通过了审核"));
		} else if (mList.get(position).get("from_idtype").toString().equals("followplacenewlink")) {
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(CommonUtil.SERVER_IP + mList.get(position).get("authorthreadiamge").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.VISIBLE);
			holder.my_notice_item_title.setText(Html.fromHtml("关注的众创空间 <font color=\"#ed4c2a\">" + mList.get(position).get("authorthreadsubject").toString() + "</font> 添加了文章"));
			holder.my_notice_item_content.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
		}else if (mList.get(position).get("from_idtype").toString().equals("followplacenewcompany")) {
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(CommonUtil.SERVER_IP + mList.get(position).get("authorthreadiamge").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.VISIBLE);
			holder.my_notice_item_title.setText(Html.fromHtml("关注的众创空间 <font color=\"#ed4c2a\">" + mList.get(position).get("authorthreadsubject").toString() + "</font> 入住了新的团队"));
			holder.my_notice_item_content.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
		}else if (mList.get(position).get("from_idtype").toString().equals("followinvestinsnewcompany")) {
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(CommonUtil.SERVER_IP + mList.get(position).get("authorthreadiamge").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.VISIBLE);
			holder.my_notice_item_title.setText(Html.fromHtml("关注的投资机构 <font color=\"#ed4c2a\">" + mList.get(position).get("authorthreadsubject").toString() + "</font> 投资了新的团队"));
			holder.my_notice_item_content.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
		} else if (mList.get(position).get("from_idtype").toString().equals("verifyvid1passed")) {
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.GONE);
			holder.my_notice_item_content.setText(Html.fromHtml("恭喜您，您填写的加V认证审核已通过！"));
		} else if (mList.get(position).get("from_idtype").toString().equals("verifyvid1refusal")) {
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.GONE);
			holder.my_notice_item_content.setText(Html.fromHtml("很遗憾，您填写的加V认证未通过审核，<font color=\"#ed4c2a\">"+mList.get(position).get("reason").toString()+"</font>"));
		} else if (mList.get(position).get("from_idtype").toString().equals("userlike")) {
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.GONE);
			holder.my_notice_item_content.setText(Html.fromHtml("<font color=\"#ed4c2a\">" + mList.get(position).get("author").toString() + "</font> 赞了您"));
		} else if (mList.get(position).get("from_idtype").toString().equals("threadreward")) {
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.GONE);
			holder.my_notice_item_content.setText(Html.fromHtml("<font color=\"#ed4c2a\">" + mList.get(position).get("author").toString() + "</font> 赞赏了您发布的内容 "+mList.get(position).get("subject").toString()));
		}else if (mList.get(position).get("from_idtype").toString().equals("cyactivityattend")) {
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.GONE);
			holder.my_notice_item_content.setText(Html.fromHtml("<font color=\"#ed4c2a\">"+ mList.get(position).get("author").toString()+ "</font> 参加了您发起的活动 "+mList.get(position).get("subject").toString()));
		}else if (mList.get(position).get("from_idtype").toString().equals("threadcontact")) {
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setVisibility(View.GONE);
			holder.my_notice_item_content.setText(Html.fromHtml("<font color=\"#ed4c2a\">" + mList.get(position).get("author").toString() + "</font> 邀约了您"));
		}else if (mList.get(position).get("from_idtype").toString().equals("threadcontactreply")) {
			holder.my_notice_item_title.setVisibility(View.VISIBLE);
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">" +mList.get(position).get("author").toString() + "</font> 回复了您的邀约"));
			holder.my_notice_item_content.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
		}else if (mList.get(position).get("from_idtype").toString().equals("threadcontactrefuse")) {
			holder.my_notice_item_title.setVisibility(View.VISIBLE);
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">" + mList.get(position).get("author").toString() + "</font> 拒绝了您的邀约"));
			holder.my_notice_item_content.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
		}else if(mList.get(position).get("from_idtype").toString().equals("userinvitethread")){
			holder.my_notice_item_title.setVisibility(View.VISIBLE);
			holder.my_notice_item_photo.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">"+ mList.get(position).get("author").toString()+"</font> 邀请您参与讨论"));
			holder.my_notice_item_content.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
		}else if(mList.get(position).get("from_idtype").toString().equals("threadpeoplelike")){
			holder.my_notice_item_title.setVisibility(View.GONE);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_content.setText(Html.fromHtml("<font color=\"#ed4c2a\">"+mList.get(position).get("author").toString()+"</font> 赞了您"));
		}else if(mList.get(position).get("from_idtype").toString().equals("threadpeoplereply")){
			// Comment-on-person notices show a title with the author and the subject as content.
			holder.my_notice_item_title.setVisibility(View.VISIBLE);
			ImageLoader.getInstance(context).addTask(mList.get(position).get("authorImage").toString(), holder.my_notice_item_photo);
			holder.my_notice_item_title.setText(Html.fromHtml("<font color=\"#ed4c2a\">"+mList.get(position).get("author").toString()+"</font> 评论了您"));
			holder.my_notice_item_content.setText(Html.fromHtml(mList.get(position).get("subject").toString()));
		}else{
			holder.my_notice_item_photo.setImageResource(R.drawable.no_data_image);
			holder.my_notice_item_title.setVisibility(View.GONE);
			holder.my_notice_item_content.setText("出错了");
		}
		// Applies to every row type. The display time comes from "datelineapp" and is parsed as
		// HTML.
		holder.my_notice_item_time.setText(Html.fromHtml(mList.get(position).get("datelineapp").toString()));

		// The unread marker shows only when "new" is exactly the string "1"; any other value, such
		// as "0", hides it.
		if (mList.get(position).get("new").toString().equals("1")) {
			holder.my_notice_item_new.setVisibility(View.VISIBLE);
		} else {
			holder.my_notice_item_new.setVisibility(View.GONE);
		}
		
		
		// Attached on every bind; setOnClickListener replaces the listener from the view's
		// previous binding, so a recycled row acts on its new position. Because the avatar handles
		// its own clicks, tapping it does not fire the row listener below.
		holder.my_notice_item_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Builds the analytics payload for the avatar tap. JSONObject.put throws
				// JSONException only for a null key or an invalid number, so the catch only prints
				// the stack trace.
				JSONObject eventObject = new JSONObject();
				try {
					eventObject.put("用户名", mList.get(position).get("author").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The event is logged before the check below, so it is recorded even when no
				// profile opens.
				ZhugeSDK.getInstance().onEvent(context, "提醒页点击用户头像", eventObject);
				// An "authorid" of "0" opens no profile, for example on system notices that have
				// no author. Any other value opens the Them screen with that uid and the author
				// name.
				if (!mList.get(position).get("authorid").toString().equals("0")) {
					Intent intent1 = new Intent(context, Them.class);
					intent1.putExtra("uid", mList.get(position).get("authorid").toString());
					intent1.putExtra("username", mList.get(position).get("author").toString());
					context.startActivity(intent1);
				}

			}
		});
		
		// Row tap. It first logs an event carrying the record's "note", then chooses a target
		// screen, then hides the unread marker.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				JSONObject eventObject = new JSONObject();
				try {
					eventObject.put("提醒名称", mList.get(position).get("note").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ZhugeSDK.getInstance().onEvent(context, "提醒页点击提醒cell", eventObject);
				// The outer branch is chosen by "special", the inner one by "from_idtype". A pair
				// with no matching branch starts nothing but still logs the event and hides the
				// marker. For example, special "0" with "cyactivityattend" matches no inner case,
				// and special "13" matches no outer case.
				if(mList.get(position).get("special").toString().equals("0")){
					// Comment and discussion-invite notices on a discussion open
					// DetailLeftActivity with the thread id in "tid" and a fixed title.
					if (mList.get(position).get("from_idtype").toString().equals("post")||mList.get(position).get("from_idtype").toString().equals("userinvitethread")) {
						Intent intent = new Intent(context, DetailLeftActivity.class);
						intent.putExtra("tid", mList.get(position).get("tid").toString());
						intent.putExtra("title", "讨论");
						intent.putExtra("noticeid",mList.get(position).get("id").toString());
						intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
						context.startActivity(intent);
					
					} else if (mList.get(position).get("from_idtype").toString().equals("postreply")) {
						Intent intent = new Intent(context, DetailLeftActivity.class);
						intent.putExtra("tid", mList.get(position).get("tid").toString());
						intent.putExtra("title", "讨论");
						intent.putExtra("noticeid",mList.get(position).get("id").toString());
						intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
						context.startActivity(intent);
					
					}else if (mList.get(position).get("from_idtype").toString().equals("threadlike")) {
						Intent intent = new Intent(context, DetailLeftActivity.class);
						intent.putExtra("tid", mList.get(position).get("tid").toString());
						intent.putExtra("title", "讨论");
						intent.putExtra("noticeid",mList.get(position).get("id").toString());
						intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
						context.startActivity(intent);
					
					}else if(mList.get(position).get("from_idtype").toString().equals("userfollow")){
						Intent intent = new Intent(context, Them.class);
						intent.putExtra("uid",mList.get(position).get("authorid").toString());
						intent.putExtra("noticeid",mList.get(position).get("id").toString());
						intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
						context.startActivity(intent);
					}else if (mList.get(position).get("from_idtype").toString().equals("verifyvid1passed")) {
						
						Intent intent = new Intent(context, BecomeThey.class);  
						intent.putExtra("noticeid",mList.get(position).get("id").toString());
						intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
						context.startActivity(intent);
						
					}else if (mList.get(position).get("from_idtype").toString().equals("verifyvid1refusal")) {
						
						Intent intent = new Intent(context, BecomeThey.class);  
						intent.putExtra("noticeid",mList.get(position).get("id").toString());
						intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
						context.startActivity(intent);
						
					}else if (mList.get(position).get("from_idtype").toString().equals("userlike")) {
						
						Intent intent = new Intent(context, Them.class);  
						intent.putExtra("uid",mList.get(position).get("authorid").toString());
						intent.putExtra("noticeid",mList.get(position).get("id").toString());
						intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
						context.startActivity(intent);
						
					}else if (mList.get(position).get("from_idtype").toString().equals("threadreward")) {
						
						Intent intent = new Intent(context, PayList.class);  
						intent.putExtra("uid",mList.get(position).get("authorid").toString());
						intent.putExtra("noticeid",mList.get(position).get("id").toString());
						intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
						context.startActivity(intent);
					}

				}else if(mList.get(position).get("special").toString().equals("6")){
					if (mList.get(position).get("from_idtype").toString().equals("post")||mList.get(position).get("from_idtype").toString().equals("postreply")) {
						
						Intent intent = new Intent(context, DetailLeftActivity.class);
						intent.putExtra("tid", mList.get(position).get("tid").toString());
						intent.putExtra("title", "讨论");
						intent.putExtra("url",mList.get(position).get("threadsrclink").toString());
						intent.putExtra("noticeid",mList.get(position).get("id").toString());
						intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
						context.startActivity(intent);
						
					}else{
						
						Intent intent = new Intent(context, LinkDetail.class);
						intent.putExtra("tid", mList.get(position).get("tid").toString());
						intent.putExtra("url",mList.get(position).get("threadsrclink").toString());
						intent.putExtra("noticeid",mList.get(position).get("id").toString());
						intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
						context.startActivity(intent);
					}

				}else if(mList.get(position).get("special").toString().equals("7")){
					Intent intent = new Intent(context, DetailLeftActivity.class);
					intent.putExtra("tid", mList.get(position).get("tid").toString());
					intent.putExtra("title", "产品");
					intent.putExtra("url",mList.get(position).get("threadsrclink").toString());
					intent.putExtra("noticeid",mList.get(position).get("id").toString());
					intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
					context.startActivity(intent);	
					
				}else if(mList.get(position).get("special").toString().equals("8")){
					
					Intent intent = new Intent(context,ZhongChuangDetail.class);  
					intent.putExtra("tid",mList.get(position).get("tid").toString());
					intent.putExtra("noticeid",mList.get(position).get("id").toString());
					intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
					intent.putExtra("noticeid",mList.get(position).get("id").toString());
					intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
					context.startActivity(intent);
					
				}else if(mList.get(position).get("special").toString().equals("9")){
					
					Intent intent = new Intent(context,TongChengDetail.class);  
					intent.putExtra("tid",mList.get(position).get("tid").toString());
					intent.putExtra("noticeid",mList.get(position).get("id").toString());
					intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
					intent.putExtra("noticeid",mList.get(position).get("id").toString());
					intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
					context.startActivity(intent);
					
				}else if(mList.get(position).get("special").toString().equals("10")){
					
					Intent intent = new Intent(context,TouZiDetail.class);  
					intent.putExtra("tid",mList.get(position).get("tid").toString());
					intent.putExtra("noticeid",mList.get(position).get("id").toString());
					intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
					context.startActivity(intent);
					
				}else if(mList.get(position).get("special").toString().equals("11")){
					
					Intent intent = new Intent(context,TheyDetail2.class);  
					intent.putExtra("tid",mList.get(position).get("tid").toString());
					intent.putExtra("noticeid",mList.get(position).get("id").toString());
					intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
					context.startActivity(intent);
					
				}else if(mList.get(position).get("special").toString().equals("12")){
					if(mList.get(position).get("from_idtype").toString().equals("post")||mList.get(position).get("from_idtype").toString().equals("postreply")){
						Intent intent = new Intent(context,TheyComment.class);  
						intent.putExtra("tid",mList.get(position).get("tid").toString());
						intent.putExtra("noticeid",mList.get(position).get("id").toString());
						intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
						context.startActivity(intent);
					}else{
						Intent intent = new Intent(context,CompanyDetail.class);  
						intent.putExtra("tid",mList.get(position).get("tid").toString());
						context.startActivity(intent);
						
					}
					
					
				}else if(mList.get(position).get("special").toString().equals("14")){
					if(mList.get(position).get("from_idtype").toString().equals("threadcontact")){
						
						Intent intent = new Intent(context,InviteList.class);  
						intent.putExtra("noticeid",mList.get(position).get("id").toString());
						intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
						context.startActivity(intent);
						
					}else{
						
						Intent intent = new Intent(context,InviteDetail.class);  
						intent.putExtra("tid",mList.get(position).get("tid").toString());
						intent.putExtra("noticeid",mList.get(position).get("id").toString());
						intent.putExtra("noticetype",mList.get(position).get("from_idtype").toString());
						context.startActivity(intent);
						
					}
					
				}
				
				// hide the unread marker once the notice has been opened
				if(holder.my_notice_item_new.getVisibility() == View.VISIBLE){
					// Only the view changes here. The record's "new" value in mList stays the
					// same, so the next getView for this position sets the marker from that value
					// again.
					holder.my_notice_item_new.setVisibility(View.GONE);
				}
			}
		});

		// The same view object is returned whether it was just inflated or recycled.
		return convertView;
	}

	/**
	 * Holds the five child views of one inflated row. One holder is created per inflated view and
	 * reused through the view's tag.
	 */
	public final class ViewHolder {
		private ImageView my_notice_item_photo;
		public TextView my_notice_item_title;
		public TextView my_notice_item_time;
		public TextView my_notice_item_content;
		public ImageView my_notice_item_new;
	}

}
