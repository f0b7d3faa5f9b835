/*
 * Shows a grid of the users who liked a thread, built from a JSON array passed in the launching
 * intent under "threadlikers". onCreate sets the layout and calls initAttr. initAttr wires the
 * back button, turns each array entry into a map of uid, username and avatar URL, and gives that
 * list to UsersAdapter. Tapping a cell logs an event and opens Them for that user. The lifecycle
 * hooks report resume and pause to MobclickAgent and set up ZhugeSDK on each resume.
 */
package com.mp.ju.one;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.me.Them;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikesUserActivity extends Activity {

	private ImageView likes_user_back;
	private GridView likes_user_gridview;
	
	/**
	 * One map per liker with keys uid, username and userimage; filled once in initAttr before the
	 * adapter is built and then read by it.
	 */
	private List<Map<String,Object>> mapList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.likes_user);
		// Entry animation; both exit paths use the mirrored pair so leaving slides the other way.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		initAttr();
		
	}

	private void initAttr() {
		
		likes_user_back = (ImageView) findViewById(R.id.likes_user_back);
		likes_user_gridview = (GridView) findViewById(R.id.likes_user_gridview);
		
		likes_user_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZhugeSDK.getInstance().onEvent(LikesUserActivity.this, "他们详情页点击退出赞过的人按钮");
				LikesUserActivity.this.finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
		
		try {
			// A JSONException from parsing or from a missing key is caught below, so entries read
			// before the failure stay in mapList and the grid shows a partial list.
			JSONArray pJsonArray = new JSONArray(getIntent().getStringExtra("threadlikers"));
			for (int i = 0; i < pJsonArray.length(); i++) {
				JSONObject c = pJsonArray.getJSONObject(i);
				
				// toString turns a numeric uid such as 42 into "42", so every map value the
				// adapter reads is a String.
				String uid = c.get("uid").toString();
				String username = c.get("username").toString();
				
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("uid", uid);
				map.put("username", username);
				
				map.put("userimage", CommonUtil.getImageUrl(uid, "middle"));
				
				mapList.add(map);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		UsersAdapter adapter = new UsersAdapter(mapList);
		likes_user_gridview.setAdapter(adapter);

	}

	class UsersAdapter extends BaseAdapter {

		private LayoutInflater mInflater = LayoutInflater.from(LikesUserActivity.this);
		private List<Map<String, Object>> mList;

		public UsersAdapter(List<Map<String, Object>> pList) {

			// A null or empty list is replaced with a new empty one, so getCount returns 0 instead
			// of failing on null.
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
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.likes_user_item, null);
				
				holder.likess_user_item_image = (ImageView) convertView.findViewById(R.id.likess_user_item_image);
				holder.likess_user_item_text = (TextView) convertView.findViewById(R.id.likess_user_item_text);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A recycled convertView may still show the previous user's avatar, so the placeholder
			// is set before the async load is queued.
			holder.likess_user_item_image.setImageResource(R.drawable.noavatar_small);
			ImageLoader.getInstance(LikesUserActivity.this).addTask(mList.get(position).get("userimage").toString(), holder.likess_user_item_image);
			
			holder.likess_user_item_text.setText(mList.get(position).get("username").toString());
			
			// The listener is replaced on every bind so the captured position matches the row now
			// shown, not the one the view first held.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject pJsonObject = new JSONObject();
					try {
						pJsonObject.put("用户名", mList.get(position).get("username").toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ZhugeSDK.getInstance().onEvent(LikesUserActivity.this, "他们详情页点击用户头像", pJsonObject);
					Intent intent = new Intent(LikesUserActivity.this, Them.class);
					intent.putExtra("uid", mList.get(position).get("uid").toString());
					intent.putExtra("username", mList.get(position).get("username").toString());
					startActivity(intent);
				}
			});
			
			return convertView;
		}

		public final class ViewHolder {

			public ImageView likess_user_item_image;
			public TextView likess_user_item_text;

		}
	}
	
	@Override
	public void onBackPressed() {
		// The super call finishes the activity first. The transition override afterwards still
		// applies to that exit, which matches the back button's animation.
		super.onBackPressed();
		ZhugeSDK.getInstance().onEvent(LikesUserActivity.this, "他们详情页点击系统退出赞过的人按钮");
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// init runs on every resume, not only on the first creation.
		ZhugeSDK.getInstance().init(getApplicationContext());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
