/*
 * Shows up to three contact rows (a link, a phone number and an email) taken from the "link",
 * "phone" and "email" intent extras. A row is hidden when its extra is an empty string. Tapping
 * the link opens ShowLink with a title and the URL, and tapping the phone number starts a call.
 * The email is only displayed.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.ju.R;

public class ZhongChuangLinkUs extends Activity {
	private ImageView become_they_back;
	private TextView zhongchuang_linkus_link;
	private TextView zhongchuang_linkus_phone;
	private TextView zhongchuang_linkus_email;
	private LinearLayout zhongchuang_linkus_link_layout;
	private LinearLayout zhongchuang_linkus_phone_layout;
	private LinearLayout zhongchuang_linkus_email_layout;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhongchuang_linkus);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);
		initAttr();
		
	}

	private void initAttr() {
		become_they_back = (ImageView) this.findViewById(R.id.become_they_back);
		zhongchuang_linkus_link_layout = (LinearLayout)this.findViewById(R.id.zhongchuang_linkus_link_layout);
		zhongchuang_linkus_phone_layout = (LinearLayout)this.findViewById(R.id.zhongchuang_linkus_phone_layout);
		zhongchuang_linkus_email_layout = (LinearLayout)this.findViewById(R.id.zhongchuang_linkus_email_layout);
		zhongchuang_linkus_link = (TextView)this.findViewById(R.id.zhongchuang_linkus_link);
		zhongchuang_linkus_phone = (TextView)this.findViewById(R.id.zhongchuang_linkus_phone);
		zhongchuang_linkus_email = (TextView)this.findViewById(R.id.zhongchuang_linkus_email);
		// All three extras are read with getStringExtra and then compared with equals, so the
		// caller must supply each one and use "" for a missing value.
		final Intent intent = getIntent();
		final String phone = intent.getStringExtra("phone");
		final String email = intent.getStringExtra("email");
		final String link = intent.getStringExtra("link");
		if(link.equals("")){
			zhongchuang_linkus_link_layout.setVisibility(View.GONE);
		}else{
			zhongchuang_linkus_link_layout.setVisibility(View.VISIBLE);
			zhongchuang_linkus_link.setText(link);
			zhongchuang_linkus_link.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This new local intent shadows the outer one; the link goes in as the "url"
					// extra.
					Intent intent = new Intent(ZhongChuangLinkUs.this, ShowLink.class);
					intent.putExtra("title", "官网");
					intent.putExtra("url", link);
					startActivity(intent);
				}
			});
		}
		if(phone.equals("")){
			zhongchuang_linkus_phone_layout.setVisibility(View.GONE);
		}else{
			zhongchuang_linkus_phone_layout.setVisibility(View.VISIBLE);
			zhongchuang_linkus_phone.setText(phone);
			zhongchuang_linkus_phone.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// ACTION_CALL dials the number directly rather than opening the dialer, and
					// Android requires the CALL_PHONE permission for it.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));  
					startActivity(intent);
				}
			});
		}
		if(email.equals("")){
			zhongchuang_linkus_email_layout.setVisibility(View.GONE);
		}else{
			zhongchuang_linkus_email_layout.setVisibility(View.VISIBLE);
			// No click action is attached to the email.
			zhongchuang_linkus_email.setText(email);
		}
		become_they_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing with the reverse slide animation, as onBackPressed does, makes both
				// ways out look the same.
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}
}
