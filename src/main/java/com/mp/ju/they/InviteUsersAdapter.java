/*
 * Binds the user rows built by InviteUsers and sends an invite when a row's button is tapped. Each
 * row shows an avatar, a username, an optional company·position line, and a button whose label
 * follows the row's state, where "0" means not yet invited. Tapping an uninvited button marks the
 * row invited in both the view and the map at once. DoInvite then posts formhash, tid and the uid
 * to the inviteuser add endpoint in the background. The response is not read, so the row stays
 * marked invited whatever the server answers.
 */
package com.mp.ju.they;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InviteUsersAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	public List<Map<String, Object>> mList;
	private String formhash = "";
	private CommonUtil commonUtil;
	private Context context;
	private JSONParser jp;
	private String tid = "";
	/**
	 * Holds the uid of the most recent invite tap; it is handed to DoInvite when the task starts.
	 */
	private String fuids = "";
	private ImageLoader imageLoader;

	public InviteUsersAdapter(Context context,
			List<Map<String, Object>> plist, String formhash, String tid) {
		mInflater = LayoutInflater.from(context);

		this.formhash = formhash;
		this.commonUtil = new CommonUtil(context);
		jp = new JSONParser(context);
		this.context = context;
		this.tid = tid;

		imageLoader = ImageLoader.getInstance(context);

		// A null or empty list becomes a new ArrayList; otherwise the caller's list is kept by
		// reference, so rows InviteUsers appends to mList show after notifyDataSetChanged.
		if (plist != null && plist.size() > 0) {
			mList = plist;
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.invite_users_item, null);

			holder.invite_users_item_photo = (ImageView) convertView
					.findViewById(R.id.invite_users_item_photo);
			holder.invite_users_item_submit = (TextView) convertView
					.findViewById(R.id.invite_users_item_submit);
			holder.invite_users_item_title = (TextView) convertView
					.findViewById(R.id.invite_users_item_title);
			holder.invite_users_item_message = (TextView) convertView
					.findViewById(R.id.invite_users_item_message);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The placeholder is set first so a recycled row does not keep the previous user's avatar
		// before userphoto is queued with the shared ImageLoader.
		holder.invite_users_item_photo.setImageResource(R.drawable.noavatar_small);
		imageLoader.addTask(mList.get(position).get("userphoto").toString(), holder.invite_users_item_photo);
			
		holder.invite_users_item_title.setText(mList.get(position).get("username")
				.toString());
		
		// The company line is hidden when company is empty or the text "null", which is what a
		// JSON null becomes through toString().
		if (!mList.get(position).get("company").toString().equals("") 
				&& !mList.get(position).get("company").toString().equals("null")) {
			holder.invite_users_item_message.setVisibility(View.VISIBLE);
			
			holder.invite_users_item_message.setText(mList.get(position).get("company").toString()
					+ "·" + mList.get(position).get("position").toString());
		} else {
			holder.invite_users_item_message.setVisibility(View.GONE);
		}
		
		holder.invite_users_item_submit.setTag(mList.get(position).get("state").toString());
		// Any state other than "0" shows the invited label.
		if (mList.get(position).get("state").toString().equals("0")) {
			holder.invite_users_item_submit.setText("邀请");
		} else {
			holder.invite_users_item_submit.setText("已邀请");
		}
		
		holder.invite_users_item_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The handler checks the button's label rather than the map, so a button already
				// showing the invited label ignores further taps.
				if (holder.invite_users_item_submit.getText().toString().equals("邀请")) {
					if (commonUtil.isNetworkAvailable()) {
						// The label, tag and map state are all updated before the task starts, so
						// the row reads as invited at once.
						fuids = mList.get(position).get("uid")
								.toString();
						holder.invite_users_item_submit.setText("已邀请");
						holder.invite_users_item_submit.setTag("1");
						// Writing "1" into the map keeps the row invited when this view is
						// recycled and rebound after scrolling.
						mList.get(position).put("state", "1");
						new DoInvite().execute(fuids);
					}
				}
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		private ImageView invite_users_item_photo;
		private TextView invite_users_item_submit;
		private TextView invite_users_item_title;
		private TextView invite_users_item_message;
	}
	
	class DoInvite extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// formhash and tid go in the POST body, and tid is also in the URL.
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("tid", tid));
			params.add(new BasicNameValuePair("fuids", args[0]));

			String url = CommonUtil.SERVER_IP + "forum.php?mod=inviteuser&op=add&tid="
					+ tid + "&androidflag=1";

			jp.makeHttpRequest(url, "POST", params);

			return null;

		}

	}
}
