/*
 * Backs a list of invite conversations and lets the user open or delete one. Each row is a map
 * with otherimage, otherusername, lastupdate, lastmessage and tid keys. A tap starts InviteDetail
 * with the row's tid. A long press stores that row's position and tid in shared fields and shows a
 * confirm dialog, whose OK button runs DoDelete in the background. DoDelete reads those same
 * fields when it runs and sends a delete request with tid and formhash; on a result of "1" it
 * removes the stored row and refreshes the list.
 */
package com.mp.ju.they;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteListContentAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Row data: each map must hold every key read in getView, and a row is removed from here after
	 * a successful delete.
	 */
	public List<Map<String, Object>> mList;
	private String formhash = "";
	private CommonUtil commonUtil;
	private Context context;
	private JSONParser jp;
	/**
	 * tid and delposition are set together on each long press and read later by DoDelete, so they
	 * always describe the most recent long press.
	 */
	private String tid = "";
	private int delposition = 0;

	public InviteListContentAdapter(Context context,
			List<Map<String, Object>> plist, String formhash) {
		mInflater = LayoutInflater.from(context);

		this.formhash = formhash;
		this.commonUtil = new CommonUtil(context);
		jp = new JSONParser(context);
		this.context = context;
		// A null or empty list is replaced with a new ArrayList so getCount never sees null; a
		// non-empty list is kept by reference, so a removal here also changes the caller's list.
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
		// Row ids are just positions, so they shift when a row above is deleted.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// Child views are inflated and looked up only for a fresh row; a recycled row reuses the
		// ViewHolder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.invite_list_content_item,
					null);

			holder.invite_list_content_item_photo = (ImageView) convertView
					.findViewById(R.id.invite_list_content_item_photo);
			holder.invite_list_content_item_name = (TextView) convertView
					.findViewById(R.id.invite_list_content_item_name);
			holder.invite_list_content_item_time = (TextView) convertView
					.findViewById(R.id.invite_list_content_item_time);
			holder.invite_list_content_item_message = (TextView) convertView
					.findViewById(R.id.invite_list_content_item_message);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The placeholder is set first so a recycled row does not keep the previous row's avatar
		// before otherimage is queued with ImageLoader.
		holder.invite_list_content_item_photo
				.setImageResource(R.drawable.noavatar_small);
		ImageLoader.getInstance(context).addTask(
				mList.get(position).get("otherimage").toString(),
				holder.invite_list_content_item_photo);

		// Each value is read with toString(), so every row needs all of these keys present and
		// non-null.
		holder.invite_list_content_item_name.setText(mList.get(position)
				.get("otherusername").toString());
		// Only lastupdate is parsed as HTML, so markup in it is rendered rather than shown as
		// text.
		holder.invite_list_content_item_time.setText(Html.fromHtml(mList.get(
				position).get("lastupdate").toString()));
		holder.invite_list_content_item_message.setText(mList.get(position)
				.get("lastmessage").toString());

		// Listeners are replaced on every bind and capture the final position, so a recycled view
		// always acts on the row it currently shows.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, InviteDetail.class);
				intent.putExtra("tid", mList.get(position).get("tid")
						.toString());
				context.startActivity(intent);

			}
		});

		convertView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The chosen row is stored before the dialog opens because the dialog and DoDelete
				// get no other reference to it.
				delposition = position;
				tid = mList.get(position).get("tid").toString();
				showDeleteDialog();
				// consume the long press so the item click does not also open the detail
				return true;
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		TextView invite_list_content_item_name;
		TextView invite_list_content_item_time;
		TextView invite_list_content_item_message;
		ImageView invite_list_content_item_photo;
	}

	public void showDeleteDialog() {
		// The custom dialog uses the exit layout with zero view spacing; its child views are
		// looked up on the inflated layout itself, so finding them after show() still works.
		View inputDialog = LayoutInflater.from(context).inflate(
				R.layout.exit, null);
		AlertDialog.Builder exit_dialog_builder = new AlertDialog.Builder(
				context);
		AlertDialog alertDialog = exit_dialog_builder.create();
		alertDialog.setView(inputDialog, 0, 0, 0, 0);

		alertDialog.show();

		final AlertDialog dialog = alertDialog;

		TextView exit_title = (TextView) inputDialog
				.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog
				.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog
				.findViewById(R.id.my_list_detail_detele_ok);

		exit_title.setText("提示");
		exit_message.setText("是否要删除当前邀请？");

		my_list_detail_detele_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		my_list_detail_detele_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Without a network the delete is skipped, but the dialog is still dismissed.
				if (commonUtil.isNetworkAvailable()) {
					new DoDelete().execute();
				}

				dialog.dismiss();
			}
		});
	}

	class DoDelete extends AsyncTask<String, String, String> {

		boolean Net = true;

		@Override
		protected String doInBackground(String... args) {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// formhash is the value given at construction; tid is read from the field when the
			// task runs.
			String url = CommonUtil.SERVER_IP
					+ "home.php?mod=spacecp&ac=threadcontact&op=delete&"
					+ "tid=" + tid + "&formhash=" + formhash
					+ "&androidflag=1";

			JSONObject json = jp.makeHttpRequest(url, "GET", params);

			String result = "";

			// A null response counts as a network failure, and Net makes onPostExecute call
			// setNetworkMethod instead of checking the result.
			if (json == null) {
				Net = false;
				result = null;
			} else {

				// If data or result is missing, result stays the empty string, which onPostExecute
				// treats as a failed delete.
				try {

					JSONObject data = json.getJSONObject("data");
					result = data.getString("result");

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
				// Only the exact string "1" counts as success; for example "0" or "" shows the
				// failure toast.
				if (result.equals("1")) {
					// Removal uses the stored position, and later rows shift down by one index.
					mList.remove(delposition);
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
