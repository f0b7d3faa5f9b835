/*
 * Second registration step. It takes the phone number and SMS code from NewRegisterOne's intent
 * extras and compares the typed code with the received one on the device, with no network call. A
 * match opens NewRegisterThree carrying only the phone; an empty field or a mismatch shows an
 * error toast. As in step one, onResume closes the screen once a uid is stored in the userinfo
 * preferences.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;

public class NewRegisterTwo extends Activity {

	private ImageView new_register_two_back;
	private EditText new_register_two_edit;
	private TextView new_register_two_resms;
	private TextView new_register_two_next;

	/**
	 * Both are replaced in initAttr by the extras set by NewRegisterOne, so these initial values
	 * are only defaults.
	 */
	private String smscode="";
	private String phone="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_register_two);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		initAttr();
	}
	
	private void initAttr(){
		smscode = getIntent().getStringExtra("smscode");
		phone = getIntent().getStringExtra("phone");
		new_register_two_back = (ImageView) findViewById(R.id.new_register_two_back);
		new_register_two_edit = (EditText) findViewById(R.id.new_register_two_edit);
		new_register_two_resms = (TextView) findViewById(R.id.new_register_two_resms);
		new_register_two_next = (TextView) findViewById(R.id.new_register_two_next);

		
		new_register_two_edit .setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				new_register_two_edit.setCursorVisible(true);
				new_register_two_edit.setHint("");
			}
		});
		
		new_register_two_edit.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Unlike step one, the cursor is never hidden again when the field empties; only
			// non-empty text shows it and clears the hint.
			public void afterTextChanged(Editable s) {
				if(!new_register_two_edit.getText().toString().equals("")){
					new_register_two_edit.setCursorVisible(true);
					new_register_two_edit.setHint("");
				}
			}
		});
		
		new_register_two_back.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
		
		new_register_two_resms.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Toast.makeText(NewRegisterTwo.this, "短信发送成功！十五分钟内有效", Toast.LENGTH_SHORT).show();
			}
		});
		
		new_register_two_next.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Checks for an empty field first, then needs an exact, case-sensitive string
				// match. With smscode "123456", the input "123456" passes, while "12345" or "123
				// 456" fails.
				if(new_register_two_edit.getText().toString().equals("") || !smscode.equals(new_register_two_edit.getText().toString())){
					Toast.makeText(NewRegisterTwo.this, "验证码不正确", Toast.LENGTH_SHORT).show();
				}else{
					Intent intent = new Intent(NewRegisterTwo.this,NewRegisterThree.class);
					intent.putExtra("phone", phone);
					// This screen is not finished, so pressing back in step three returns here.
					startActivity(intent);
				}
			}
		});
		
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences preferences = getSharedPreferences("userinfo",
				MODE_PRIVATE);
		String uid = preferences.getString("uid", "");
		// Same rule as step one: once any step stores a uid, every registration screen closes
		// itself when it resumes.
		if(!uid.equals("")){
			finish();
		}
	}
	
}
