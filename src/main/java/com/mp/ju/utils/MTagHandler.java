/*
 * Html.TagHandler that makes inline non-GIF images clickable. For each img tag it finds the
 * ImageSpan just placed at the end of the text and adds an ImageClick span over the same
 * character. A click builds the full URL list from the attachment maps, finds the clicked image in
 * it, and opens ImagePagerActivity at that index.
 */
package com.mp.ju.utils;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.mp.ju.photoview.ImagePagerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.XMLReader;

public class MTagHandler implements Html.TagHandler
{

	private final Context mContext;
	private final List<Map<String, String>> mlist;

	public MTagHandler(Context context, List<Map<String, String>> plist)
	{
		mContext = context;
		// A null list becomes an empty one, so a click then opens the pager with an empty URL
		// array.
		if (plist != null)
		{
			mlist = plist;
		} else
		{
			mlist = new ArrayList<Map<String, String>>();
		}
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
	{
		if (tag.toLowerCase().equals("img"))
		{
			int len = output.length();
			// An img tag has just added an ImageSpan on the last character, so only the span over
			// the range len-1 to len is looked up.
			ImageSpan[] images = output.getSpans(len - 1, len, ImageSpan.class);

			for (int i = 0; i < images.length; i++)
			{
				String imgURL = images[i].getSource();
				// Images whose source contains ".gif" get no click span.
				if (imgURL.indexOf(".gif") == -1)
				{
					output.setSpan(new ImageClick(mContext, imgURL), len - 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

			}
		}
	}

	/** 内部类 **/
	private class ImageClick extends ClickableSpan
	{

		private Context context;
		private String url;

		public ImageClick(Context context, String url)
		{
			this.context = context;
			this.url = url;
		}

		@Override
		public void onClick(View widget)
		{

			String url2 = CommonUtil.SERVER_IP + this.url;
			String[] urls = new String[mlist.size()];
			int position = 0;
			// An entry matches when the clicked URL contains "aid=" plus its aid, or, while
			// position is still 0, its atta path; position becomes the index whose full URL equals
			// url2. For example, with three entries and a URL containing entry 1's aid, position
			// is 1. With no match it stays 0.
			for (int i = 0; i < mlist.size(); i++)
			{
				urls[i] = CommonUtil.SERVER_IP + mlist.get(i).get("atta");
				if (this.url.indexOf("aid=" + mlist.get(i).get("aid")) != -1)
					url2 = CommonUtil.SERVER_IP + mlist.get(i).get("atta");
				if (position == 0 && this.url.indexOf(mlist.get(i).get("atta")) != -1)
					url2 = CommonUtil.SERVER_IP + mlist.get(i).get("atta");

				if (url2.equals(urls[i]))
					position = i;
			}

			imageBrower(position, urls);

		}

		private void imageBrower(int position, String[] urls)
		{
			Intent intent = new Intent(mContext, ImagePagerActivity.class);
			intent.putExtra("image_urls", urls);
			intent.putExtra("image_index", position);
			mContext.startActivity(intent);
		}

	}

}
