/*
 * Binds each company map in mList to a row of R.layout.zhongchuang_companys, showing the logo URL
 * and the name and intro rendered as HTML. Tapping a row opens CompanyDetail, passing the
 * company's companytid as the "tid" extra. mList is public because ZhongchuangThere appends
 * further pages to it before calling notifyDataSetChanged.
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ZhongchuangThereAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	public List<Map<String, Object>> mList;

	public ZhongchuangThereAdapter(Context context,
			List<Map<String, Object>> pList) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		// A non-empty list is kept by reference, so later appends through mList also change the
		// caller's list; a null or empty one is replaced by a new ArrayList.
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
		ViewHolder holder = null;
		// Each new row stores its ViewHolder as the tag, so reused rows skip the findViewById
		// lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.zhongchuang_companys,
					null);
			holder.zc_companys_image = (ImageView) convertView
					.findViewById(R.id.zc_companys_image);
			holder.zc_companys_name = (TextView) convertView
					.findViewById(R.id.zc_companys_name);
			holder.zc_companys_message = (TextView) convertView
					.findViewById(R.id.zc_companys_message);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The placeholder is set before the asynchronous load so that a reused row does not show
		// the previous company's logo.
		holder.zc_companys_image.setImageResource(R.drawable.empty_photo);
		ImageLoader.getInstance().displayImage(
				mList.get(position).get("imagelogo").toString(),
				holder.zc_companys_image);
		holder.zc_companys_name.setText(Html.fromHtml(mList.get(position)
				.get("companysubject").toString()));
		holder.zc_companys_message.setText(Html.fromHtml(mList.get(position)
				.get("companyintro").toString()));

		// Set again on every bind so that the captured position matches the row's current item.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, CompanyDetail.class);
				intent.putExtra("tid", mList.get(position).get("companytid")
						.toString());
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		public ImageView zc_companys_image;
		public TextView zc_companys_name;
		public TextView zc_companys_message;
	}

}
