/*
 * Shows the boards a thread can be filed under and lets the user pick boards, create a new one and
 * submit the choice. The thread id arrives as the "tid" intent extra. Gethidden is started from
 * initAttr and GETs the board list. It stores formhash and subject in activity fields and builds
 * the adapter whose mList holds the per-row ctid, name and iscollected values. CreateList and
 * DoSubmit both send that formhash, so before the first load finishes they post an empty one. A
 * global layout listener watches the keyboard height and shows or hides the bottom create bar to
 * match.
 */
package com.mp.ju.one;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinTheBoard extends Activity {
	
	private ImageView join_the_board_back;
	private TextView join_the_board_name,join_the_board_create,join_the_board_submit,join_the_board_bottom_create;
	private ListView join_the_board_listview;
	private EditText create_list_edit,join_the_board_bottom_edit;
	private LinearLayout join_the_board_outside;
	private RelativeLayout join_the_board_bottom_layout;
	private JoinTheBoardAdapter adapter;
	
	private JSONParser jp = new JSONParser(this); 
	private CommonUtil commonUtil = new CommonUtil(this);  
	/**
	 * tid comes from the intent; formhash and subject are overwritten by each Gethidden run and
	 * read by the later POST tasks.
	 */
	private String tid = "",formhash = "",subject = "";
	private AlertDialog dialog;
	/**
	 * joinCtid is rebuilt from scratch on every submit tap and read by DoSubmit when it runs.
	 */
	private String joinCtid = "",joinCtided = "";
	/**
	 * Last keyboard-height difference seen above 100, kept so the listener can tell a keyboard
	 * closing apart from a layout pass where it was already closed.
	 */
	int rootHeight = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_the_board);
		// Enter animation; the back button and back arrow play the matching exit animation after
		// finish().
		overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
		initAttr();		
	}
	
	private void initAttr() {
		join_the_board_back = (ImageView) findViewById(R.id.join_the_board_back);
		join_the_board_name = (TextView) findViewById(R.id.join_the_board_name);
		join_the_board_create = (TextView) findViewById(R.id.join_the_board_create);
		join_the_board_submit = (TextView) findViewById(R.id.join_the_board_submit);
		join_the_board_listview = (ListView) findViewById(R.id.join_the_board_listview);
		join_the_board_outside = (LinearLayout)findViewById(R.id.join_the_board_outside);
		join_the_board_bottom_layout = (RelativeLayout)findViewById(R.id.join_the_board_bottom_layout);
		join_the_board_bottom_edit = (EditText)findViewById(R.id.join_the_board_bottom_edit);
		join_the_board_bottom_create = (TextView)findViewById(R.id.join_the_board_bottom_create);
		
		tid = getIntent().getStringExtra("tid");
		
		// An empty click listener makes the bar clickable, so taps on it are consumed and do not
		// reach the views behind it.
		join_the_board_bottom_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}
		});
		
		// 点击新建看板按钮
		join_the_board_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(JoinTheBoard.this, "加入看板页点击新建看板按钮");
				
				if (join_the_board_bottom_layout.getVisibility() == View.GONE) {
					join_the_board_bottom_layout.setVisibility(View.VISIBLE);
				}
				
				// Focusing the field and opening the keyboard also fires the global layout
				// listener, which records rootHeight while the bar is already visible.
				join_the_board_bottom_edit.setFocusable(true);
				join_the_board_bottom_edit.requestFocus();
          	  	CommonUtil.showSoftKeyBoard(join_the_board_bottom_edit);
			}
		});
		
		// 点击创建按钮
		join_the_board_bottom_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (commonUtil.isNetworkAvailable()) {
					// Only an exactly empty string is rejected; a name made only of spaces is
					// still sent.
					if (join_the_board_bottom_edit.getText().toString().equals("")) {
						 Toast.makeText(JoinTheBoard.this, "请填写看板名称", Toast.LENGTH_SHORT).show();
					} else {
						JSONObject eventObject=new JSONObject();
		                try {
		                    eventObject.put("看板名", join_the_board_bottom_edit.getText().toString());
		                } catch (JSONException e) {
		                    e.printStackTrace();
		                }
		          	    ZhugeSDK.getInstance().onEvent(JoinTheBoard.this, "加入看板页点击创建按钮", eventObject);									
						new CreateList().execute();
					}
				}
			}
		});
		
		// 软键盘上的完成按钮
		join_the_board_bottom_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is handled; returning false leaves the event unconsumed, so
				// the editor's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
				     if (commonUtil.isNetworkAvailable()) {
							if (join_the_board_bottom_edit.getText().toString().equals("")) {
								 Toast.makeText(JoinTheBoard.this, "请填写看板名称", Toast.LENGTH_SHORT).show();
							} else {
								JSONObject eventObject=new JSONObject();
				                try {
				                    eventObject.put("看板名", join_the_board_bottom_edit.getText().toString());
				                } catch (JSONException e) {
				                    e.printStackTrace();
				                }
				          	    ZhugeSDK.getInstance().onEvent(JoinTheBoard.this, "加入看板页点击键盘完成按钮", eventObject);
								new CreateList().execute();
							}
				     }
				}
				return false;
			}
		});
		
		// 退出页面按钮
		join_the_board_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(JoinTheBoard.this, "加入看板页点击退出按钮");
				finish();
				overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_bottom);
			}
		});
		
		// 确定按钮
		join_the_board_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(JoinTheBoard.this, "加入看板页点击确定按钮");
				joinCtid = "";
			    // adapter is only assigned after Gethidden succeeds, so a tap before the list
			    // loads does nothing.
			    if (adapter == null) {
			    	return;
			    }
			    // Example: rows with ctid 5 "1", 7 "0" and 9 "1" give joinCtid "5,9,", with a
			    // trailing comma. If nothing is selected, an empty string is sent.
			    for (int i = 0; i < adapter.mList.size(); i ++) {
					if (adapter.mList.get(i).get("iscollected").toString().equals("1")) {
						
						joinCtid += adapter.mList.get(i).get("ctid").toString() + ",";
					}
				}
				
				// The id list is built even when offline, but the request is sent only when the
				// network check passes.
				if (commonUtil.isNetworkAvailable()) {
					new DoSubmit().execute();
				}
			}
		});
		
		// Initial load of the board list and formhash; the list stays empty until it returns.
		if (commonUtil.isNetworkAvailable()) {
			new Gethidden().execute();
		}
		
		join_the_board_outside.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// The root view height minus this layout's height. For example, 1920 - 1200 = 720,
				// which is above 100, so it counts as the keyboard being open.
				int r = join_the_board_outside.getRootView().getHeight() - join_the_board_outside.getHeight();
				if (r > 100) {
					// 软键盘弹出
					if (join_the_board_bottom_layout.getVisibility() == View.GONE) {
						join_the_board_bottom_layout.setVisibility(View.VISIBLE);
						// The text is cleared only when the bar was hidden, so a name typed while
						// the bar is showing survives later layout passes.
						join_the_board_bottom_edit.setText("");
						
						join_the_board_bottom_edit.setFocusable(true);
						join_the_board_bottom_edit.requestFocus();
		          	  	CommonUtil.showSoftKeyBoard(join_the_board_bottom_edit);
					}
					
					rootHeight = r;
				} else {
					// 软键盘隐藏
					if (rootHeight > 100) {
						// Resetting to the small value stops later closed-keyboard passes from
						// running this branch again.
						rootHeight = r;
						if (join_the_board_bottom_layout.getVisibility() == View.VISIBLE) {
							join_the_board_bottom_layout.setVisibility(View.GONE);
						}
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		ZhugeSDK.getInstance().onEvent(JoinTheBoard.this, "加入看板页点击系统退出按钮");
		finish();
		overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_bottom);
	}
	
	@Override
	public void onResume() {
		super.onResume();
        MobclickAgent.onResume(this);
        ZhugeSDK.getInstance().init(getApplicationContext());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	// 创建看板
	class CreateList extends AsyncTask<String, String, String> {
		boolean Net = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The button is disabled to block repeat submissions; every branch of onPostExecute
			// enables it again.
			join_the_board_bottom_create.setEnabled(false);
			CommonUtil.hiddenSoftKeyBoard(join_the_board_bottom_edit);
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			// The title is read from the field when the background work runs, not when the button
			// was tapped.
			params.add(new BasicNameValuePair("title", join_the_board_bottom_edit.getText().toString()));
			params.add(new BasicNameValuePair("collectionsubmit", "1"));
			params.add(new BasicNameValuePair("submitcollection", "1"));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=edit&op=add&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String result = null;
			if (json == null) {
				Net = false;
			} else {
				result = "";
				try {
					result = json.getJSONObject("data").getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result ;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// Net being true means result was set to a non-null string, so equals is reached
				// only on a string; "" lands in the failure branch.
				if (result.equals("1")) {
					MyApplication.BoardRefere = true;
					Toast.makeText(JoinTheBoard.this, "创建成功！", Toast.LENGTH_SHORT).show();
					if (commonUtil.isNetworkAvailable()) {
						// Reloading builds a new adapter from server data, which replaces the old
						// one along with any toggles the user had not yet submitted.
						new Gethidden().execute();
					}
					join_the_board_bottom_create.setEnabled(true);
				} else {
					Toast.makeText(JoinTheBoard.this, "创建失败！", Toast.LENGTH_SHORT).show();
					join_the_board_bottom_create.setEnabled(true);
				}
			} else {
				commonUtil.setNetworkMethod();
				join_the_board_bottom_create.setEnabled(true);
			}
		}
	}
	
	// 确定加入看板
	class DoSubmit extends AsyncTask<String, String, String> {
		boolean Net = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			// tid is sent both in the body and in the URL; selctids carries the comma-joined list
			// built in the submit click handler.
			params.add(new BasicNameValuePair("tid", tid));
			params.add(new BasicNameValuePair("addthread", "1"));
			params.add(new BasicNameValuePair("submitaddthread", "1"));
			params.add(new BasicNameValuePair("selctids", joinCtid));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=edit&op=addthreadnew&tid=" + tid + "&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String result = null;
			if (json == null) {
				Net = false;
			} else {
				result = "";
				try {
					result = json.getJSONObject("data").getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result ;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The screen closes only when data.result is "1"; any other reply shows a failure
			// message and keeps the screen open.
			if (Net) {
				if (result.equals("1")) {
					MyApplication.BoardRefere = true;
					finish();
					overridePendingTransition(R.anim.alpha_have_have,R.anim.center_to_bottom);
				} else {
					Toast.makeText(JoinTheBoard.this, "提交失败！", Toast.LENGTH_SHORT).show();
				}
			} else {
				commonUtil.setNetworkMethod();
			}
		}
	}
	
	// 获取已加入看板信息和所有看板信息
	class Gethidden extends AsyncTask<String, String, String> {
		boolean Net = true;
		/**
		 * A new list is created on each run, so every run gives the adapter its own list.
		 */
		private List<Map<String, Object>> mapList;
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			mapList = new ArrayList<Map<String,Object>>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=edit&op=mycollection&tid=" + tid + "&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {
					JSONObject list = json.getJSONObject("data");
					// These fields are written here and read later by CreateList, DoSubmit and
					// onPostExecute.
					formhash = list.get("formhash").toString();
					subject = list.getString("subject");
					JSONArray collections = list.getJSONArray("list");
					for (int i = 0; i < collections.length(); i ++) {
						JSONObject c = collections.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();

						// Values are stored as whatever JSON type the server sent; readers call
						// toString(), so a numeric 1 and a string "1" compare the same.
						map.put("ctid", c.get("ctid"));
						map.put("name", c.get("name"));
						map.put("iscollected", c.get("iscollected"));
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The return value is not used; onPostExecute reads mapList and the activity fields
			// instead.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				join_the_board_name.setText(subject);
				// A new adapter replaces any earlier one; the submit handler reads this adapter's
				// mList.
				adapter = new JoinTheBoardAdapter(JoinTheBoard.this, mapList,formhash,tid);  
				join_the_board_listview.setAdapter(adapter); 
			} else {
				commonUtil.setNetworkMethod();
			}
		}
	}

}
