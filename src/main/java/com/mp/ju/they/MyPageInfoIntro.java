/*
 * Edit screen shared by the self-introduction, company and position fields. The caller passes a
 * title, the current text and a result code. On submit it returns the edited text under "message"
 * with that same result code. Empty or whitespace-only input is refused with a toast, and backing
 * out returns the default cancelled result, which MyPageInfo ignores.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;

//自我介绍的更新页面，更新自我介绍，公司，职位。
public class MyPageInfoIntro extends Activity{

	private ImageView mpii_back;
	private TextView mpii_submit;
	private TextView mpii_title;
	private EditText mpii_edit;
	/**
	 * Defaults to 0, the same value as RESULT_CANCELED, so a missing extra makes a submit look
	 * like a cancel to MyPageInfo.
	 */
	private int resultCode=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_page_info_intro);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		
	}
	private void initAttr(){
		Intent intent = getIntent();
		resultCode = intent.getIntExtra("resultCode",0);
		mpii_back = (ImageView)findViewById(R.id.mpii_back);
		mpii_title = (TextView)findViewById(R.id.mpii_title);
		mpii_submit = (TextView)findViewById(R.id.mpii_submit);
		mpii_edit = (EditText)findViewById(R.id.mpii_edit);
		// Only the self-introduction (1111) gets a taller box, at least 200 pixels.
		if(resultCode == 1111)
			mpii_edit.setMinHeight(200);
		mpii_title.setText(intent.getStringExtra("title"));
		mpii_edit.setText(intent.getStringExtra("message"));
		// Puts the cursor after the existing text.
		mpii_edit.setSelection(mpii_edit.getText().toString().length());
		
		mpii_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The check trims, but the text sent back keeps its surrounding whitespace.
				if(mpii_edit.getText().toString().trim().equals("")){
					// A duration of 0 is Toast.LENGTH_SHORT.
					Toast.makeText(MyPageInfoIntro.this, "请填写内容后进行提交", 0).show();
				}else{
					Intent intent = new Intent(MyPageInfoIntro.this,MyPageInfo.class);
					intent.putExtra("message",mpii_edit.getText().toString());
					// Returns the caller's own code (1111, 2222 or 3333) so MyPageInfo knows which
					// field changed.
					MyPageInfoIntro.this.setResult(resultCode,intent);
					MyPageInfoIntro.this.finish();
					MyPageInfoIntro.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				}
			}
		});
		mpii_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// No result is set, so the caller receives RESULT_CANCELED and stops at its NONE
				// check.
				MyPageInfoIntro.this.finish();
				MyPageInfoIntro.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
}
