/*
 * Click handler for a label view: it records an analytics event, then opens
 * OneSearchResultActivity with the label text, the formhash, and the clicked view's tag as the
 * type id.
 */
package com.mp.ju.one;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;

import com.umeng.analytics.MobclickAgent;

public class MyViewGroupClickListener implements OnClickListener{

	private Context context;
	private String text;
	private String formhash;
	
	public MyViewGroupClickListener(Context context,String formhash,String text){
		this.context = context;
		this.formhash=formhash;
		this.text = text;
	}
	@Override
	public void onClick(View v) {
		MobclickAgent.onEvent(context, "hotLabel");
		Intent intent = new Intent(context,OneSearchResultActivity.class);
		intent.putExtra("text", text);
		intent.putExtra("formhash", formhash);
		// The clicked view must carry a tag; a null tag makes toString throw a
		// NullPointerException.
		intent.putExtra("typeid", v.getTag().toString());
		context.startActivity(intent);
	}

}
