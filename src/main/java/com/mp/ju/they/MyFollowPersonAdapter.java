/*
 * Binds the user maps built by MyFollowPerson (keys uid, username, company, position, isfollow) to
 * list rows. Each row shows an avatar, a name, an optional "company · position" line and a follow
 * toggle. Tapping the toggle flips the row at once, writes the new isfollow back into the map so
 * recycled rows redraw correctly, and starts DoFollowByPerson with the shared formhash. Tapping
 * elsewhere on the row opens Them for that uid, and a user who is not logged in is sent to
 * LoginActivity.
 */
package com.mp.ju.they;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.me.Them;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyFollowPersonAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	
	/**
	 * Public because the activity appends later pages here and then calls notifyDataSetChanged().
	 */
	public List<Map<String, Object>> mList;
	
	/**
	 * Taken from the first page's response and sent with every follow request this adapter makes.
	 */
	private String formhash = "";
	private Context context;
	private CommonUtil commonUtil;
	
	public MyFollowPersonAdapter(Context c, List<Map<String, Object>> 
				pList, String pformhash) {
		this.mInflater = LayoutInflater.from(c);
		this.formhash = pformhash;
		this.context = c;
		this.commonUtil = new CommonUtil(c);
		// A null or empty list is replaced by a new list so that getCount() returns 0 and the
		// activity's later addAll() has a list to append to; a non-empty list is kept as the same
		// object.
		if(pList!=null&&pList.size()>0){
			this.mList = pList;
		}else{
			this.mList = new ArrayList<Map<String,Object>>();
		}
	}

	public int getCount() {
		return this.mList.size();
	}

	public Object getItem(int pos) {
		return this.mList.get(pos);
	}

	/**
	 * The row position doubles as the item id.
	 */
	public long getItemId(int arg0) {
		return arg0;
	}

	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		// Inflates and looks up the child views once per recycled view, then stores them in the
		// tag for reuse.
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(
					R.layout.my_follow_person_item, null);

			holder.my_follow_person_item_photo = (ImageView) 
                    convertView.findViewById(R.id.my_follow_person_item_photo);
			holder.my_follow_person_item_follow_layout = (LinearLayout)
					convertView.findViewById(R.id.my_follow_person_item_follow_layout);
			holder.my_follow_person_item_follow_image = (ImageView) convertView
					.findViewById(R.id.my_follow_person_item_follow_image);
			holder.my_follow_person_item_follow_text = (TextView) convertView
					.findViewById(R.id.my_follow_person_item_follow_text);
			holder.my_follow_person_item_name = (TextView) convertView
					.findViewById(R.id.my_follow_person_item_name);
			holder.my_follow_person_item_content = (TextView)convertView.findViewById(
					R.id.my_follow_person_item_content);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		
        // Resets to the placeholder before the async load, so a recycled row does not briefly show
        // the previous user's avatar.
        holder.my_follow_person_item_photo.setImageResource(R.drawable.noavatar_small);

		ImageLoader.getInstance(this.context).addTask(CommonUtil.getImageUrl(
				this.mList.get(position).get("uid").toString(), "middle"), 
				holder.my_follow_person_item_photo);
		
		// Compares through toString(), so both the string "1" and the integer 1 from JSON count as
		// followed.
		if(this.mList.get(position).get("isfollow").toString().equals("1")){
			holder.my_follow_person_item_follow_image.setImageResource(R.drawable.followed);
			// The image tag records the current state, and the click handler reads this tag rather
			// than the map.
			holder.my_follow_person_item_follow_image.setTag("1");
			holder.my_follow_person_item_follow_text.setText("已关注");
			holder.my_follow_person_item_follow_text.setTextColor(Color.parseColor("#888888"));
		}else{
			holder.my_follow_person_item_follow_image.setImageResource(R.drawable.follow);
			holder.my_follow_person_item_follow_image.setTag("0");
			holder.my_follow_person_item_follow_text.setText("加关注");
			holder.my_follow_person_item_follow_text.setTextColor(Color.parseColor("#ed4c2a"));
		}

		final ViewHolder vh = holder;
		
		holder.my_follow_person_item_follow_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sp = context.getSharedPreferences("userinfo", 0);
				// An empty stored uid means no login, so the tap opens the login screen instead of
				// toggling.
				if(sp.getString("uid", "").equals("")){
					context.startActivity(new Intent(context, LoginActivity.class));
				}else{
					// With no network, the tap is ignored and the row keeps its state.
					if(commonUtil.isNetworkAvailable()){
						if(vh.my_follow_person_item_follow_image.getTag().toString().equals("1")){
	
							vh.my_follow_person_item_follow_image.setTag("0");
							vh.my_follow_person_item_follow_image.setImageResource(R.drawable.follow);
							vh.my_follow_person_item_follow_text.setText("加关注");
							vh.my_follow_person_item_follow_text.setTextColor(Color.parseColor("#ed4c2a"));
							
							// Updates the backing map so the new state survives scrolling and view
							// recycling.
							mList.get(position).put("isfollow", "0");
			
							// Passes "1", the state before the tap, when unfollowing; the other
							// branch passes "0" when following.
							new DoFollowByPerson(context, "1", mList.get(position).get("uid").toString(), 
									formhash).execute();
						}else{

							vh.my_follow_person_item_follow_image.setTag("1");
							vh.my_follow_person_item_follow_image.setImageResource(R.drawable.followed);
							vh.my_follow_person_item_follow_text.setText("已关注");
							vh.my_follow_person_item_follow_text.setTextColor(Color.parseColor("#888888"));
							
							mList.get(position).put("isfollow", "1");
			
							new DoFollowByPerson(context, "0", mList.get(position).get("uid").toString(), 
									formhash).execute();
						}
					}
				}
			}
		});
		
		holder.my_follow_person_item_name.setText(this.mList.get(position).get("username").toString());
		// An empty company hides the second line; otherwise the line reads company, " · ",
		// position.
		if(this.mList.get(position).get("company").toString().equals("")){
			holder.my_follow_person_item_content.setVisibility(View.GONE);
		}else{
			holder.my_follow_person_item_content.setVisibility(View.VISIBLE);
			holder.my_follow_person_item_content.setText(this.mList.get(position).get("company").toString()
					+" · "+this.mList.get(position).get("position").toString());
		}
		
		// The listener is reattached on every bind so that it captures the current position of a
		// recycled view.
		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, Them.class);
				intent.putExtra("uid", mList.get(position).get("uid").toString());
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		ImageView my_follow_person_item_photo;
		LinearLayout my_follow_person_item_follow_layout;
		ImageView my_follow_person_item_follow_image;
		TextView my_follow_person_item_follow_text;
		TextView my_follow_person_item_name;
		TextView my_follow_person_item_content;
	}
}
