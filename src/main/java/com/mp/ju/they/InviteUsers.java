/*
 * Lets the user pick users to invite to the thread whose tid comes from the launching Intent.
 * GetSearchData with DRAG_INDEX replaces the list on start, on pull-to-refresh and on search
 * submit; with DRAG_MORE it appends the next page on load-more. When the search box holds text,
 * the task posts a paged member search; when the box is empty, it fetches the thread's invite list
 * without paging. page, nextpage and formhash are activity fields shared between tasks. Each task
 * updates them in the background, and onPostExecute uses them to build or extend an
 * InviteUsersAdapter and to tell the DragListView whether more pages exist.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListView;
import com.mp.ju.utils.DragListView.OnRefreshLoadingMoreListener;
import com.mp.ju.utils.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteUsers extends Activity implements OnRefreshLoadingMoreListener{

	private TextView invite_users_back;
	private RelativeLayout invite_users_pro;
	private EditText invite_users_edit;
	private ImageView invite_users_cancel;
	private DragListView invite_users_listview;
	private InviteUsersAdapter inviteUsersAdapter;
	private String tid = "";
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * This is the current page. A DRAG_INDEX task resets it to 1, and a DRAG_MORE task increments
	 * it before its request and rolls it back if that request fails.
	 */
	private int page = 1;
	/**
	 * DRAG_INDEX and DRAG_MORE select the task mode: replace the list from page 1, or append the
	 * next page.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * nextpage holds the server's value from the latest parsed response; "0" tells the list view
	 * that no more pages can be loaded.
	 */
	private String nextpage = "0";
	/**
	 * Every successful response refreshes this value, and it is handed to each new adapter, which
	 * sends it with invites.
	 */
	private String formhash = "";
	/**
	 * Set to false by the first successful DRAG_INDEX task and back to true on each search, so the
	 * progress overlay shows for the initial load and for searches but not for later refreshes.
	 */
	private boolean firstSearch = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_users);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		initAttr();
		
		// The initial load runs with an empty search box, so it fetches the inviteuser list rather
		// than a search.
		if (commonUtil.isNetworkAvailable()) {
			new GetSearchData(DRAG_INDEX).execute();
		}
	}
	
	private void initAttr() {
		// tid identifies the thread in every request here and is also passed on to each adapter.
		tid = getIntent().getStringExtra("tid");
		
		invite_users_back = (TextView)findViewById(R.id.invite_users_back);
		invite_users_edit = (EditText)findViewById(R.id.invite_users_edit);
		invite_users_cancel = (ImageView)findViewById(R.id.invite_users_cancel);
		invite_users_listview = (DragListView)findViewById(R.id.invite_users_listview);
		invite_users_listview.setOnRefreshListener(this);
		invite_users_pro = (RelativeLayout)findViewById(R.id.invite_users_pro);
		
		invite_users_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the text also hides this button through the TextWatcher below.
				invite_users_edit.setText("");
				CommonUtil.showSoftKeyBoard(invite_users_edit);
			}
		});
		
		invite_users_edit.setOnEditorActionListener(new EditorAction());
		
		invite_users_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The cancel button is visible only while the box holds text; spaces count as text
				// here, unlike the trimmed check used for search.
				if (invite_users_edit.getText().toString().equals("")) {
					invite_users_cancel.setVisibility(View.GONE);
				} else {
					invite_users_cancel.setVisibility(View.VISIBLE);
				}
			}
		});
		
		invite_users_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
	}
	
	class EditorAction implements OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {

			// The method returns true for every action, so the editor's default handling never
			// runs; only the search action can start a request.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {

				if (invite_users_edit.getText().toString().trim().equals("")) {

					Toast.makeText(InviteUsers.this, "请输入用户名进行搜索", Toast.LENGTH_SHORT)
							.show();

				} else {

					CommonUtil.hiddenSoftKeyBoard(invite_users_edit);
					
					// This is reset before GetSearchData is constructed because the constructor
					// reads it to decide whether to show the overlay.
					firstSearch = true;
					
					if (commonUtil.isNetworkAvailable()) {
						new GetSearchData(DRAG_INDEX).execute();
					}
				}
			}

			return true;
		}

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,
				R.anim.center_to_right);
	}

	@Override
	public void onRefresh() {
		
		if (commonUtil.isNetworkAvailable()) {
			new GetSearchData(DRAG_INDEX).execute();
		} else {
			// Without a network no task will close the refresh header, so it is closed here.
			invite_users_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		
		if (commonUtil.isNetworkAvailable()) {
			new GetSearchData(DRAG_MORE).execute();
		}
	}
	
	class GetSearchData extends AsyncTask<String, String, String> {

		private int index;
		boolean Net = true;
		private List<Map<String, Object>> mapList;
		
		/**
		 * The constructor runs on the calling thread before execute, so the overlay appears before
		 * the request starts.
		 */
		public GetSearchData(int index) {
			this.index = index;
			
			if (firstSearch) {
				invite_users_pro.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected String doInBackground(String... args) {
			
			// The page changes before the URL is built. For example, two load-mores take page from
			// 1 to 2 to 3, and a refresh sets it back to 1.
			if (index == DRAG_INDEX) {
				page = 1;	
			} else {
				page++;	
			}
			
			mapList = new ArrayList<Map<String, Object>>();
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			String url = "";
			String method = "";
			
			// A non-blank box means a paged member search; otherwise the thread's invite list is
			// fetched with a URL that has no page parameter.
			if (!invite_users_edit.getText().toString().trim().equals("")) {
				
				method = "POST";
				// The untrimmed text is Uri-encoded so spaces and non-ASCII characters survive in
				// the query. All parameters go in the URL, and params stays empty even for POST.
				url = CommonUtil.SERVER_IP + "forum.php?mod=searchmember&" + "searchsubmit=" +
						"1" + "&searchkey=" + Uri.encode(invite_users_edit.getText().toString()) + "&threadinvite=1" +
						"&tid=" + tid + "&androidflag=1" + "&page=" + page + "&searchTag=";
				
			} else {
				method = "GET";
				url = CommonUtil.SERVER_IP + "forum.php?mod=inviteuser&op=get&tid=" + tid
						+ "&androidflag=1";
			}

			JSONObject json = jp.makeHttpRequest(url, method, params);
			
			// On failure a DRAG_MORE task undoes its increment so the next load-more asks for the
			// same page again; for example, a failed page 3 returns page to 2.
			if (json == null) {
				Net = false;
				if (index == DRAG_MORE) {
					page--;
				}
			} else {

				try {

					JSONObject data = json.getJSONObject("data");
					
					formhash = data.getString("formhash");
					
					// Each entry becomes a map with the keys InviteUsersAdapter reads; isinvited
					// is stored as state, and userphoto is derived from uid.
					JSONArray jsonJsonArray = data
							.getJSONArray("list");

					for (int i = 0; i < jsonJsonArray.length(); i++) {

						JSONObject c = jsonJsonArray
								.getJSONObject(i);

						Map<String, Object> map = new HashMap<String, Object>();
						map.put("uid", c.get("uid"));
						map.put("userphoto", CommonUtil.getImageUrl(c.get("uid").toString(), "middle"));
						map.put("username", c.get("username"));
						map.put("userliker", c.get("userliker"));
						map.put("userliking", c.get("userliking"));
						map.put("realname", c.get("realname"));
						map.put("liker", c.get("liker"));
						map.put("liking", c.get("liking"));
						map.put("company", c.get("company"));
						map.put("position", c.get("position"));
						map.put("verifytypename", c.get("verifytypename"));
						map.put("verifyintro", c.get("verifyintro"));
						map.put("self", c.get("self"));
						map.put("isfollow", c.get("isfollow"));
						map.put("isuserlike", c.get("isuserlike"));
						map.put("state", c.get("isinvited"));

						mapList.add(map);
					}
					
					
					// A JSONException earlier leaves nextpage at its previous value and keeps any
					// rows parsed before the failure.
					nextpage = data.get("nextpage").toString();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (Net) {
			
				// A DRAG_INDEX result always builds a new adapter, replacing earlier rows, while
				// DRAG_MORE appends to the existing adapter's list.
				if (index == DRAG_INDEX) {

					firstSearch = false;
					invite_users_pro.setVisibility(View.GONE);
					
					inviteUsersAdapter = new InviteUsersAdapter(InviteUsers.this, mapList, formhash, tid);	
					invite_users_listview.setAdapter(inviteUsersAdapter);
					
					invite_users_listview.onRefreshComplete();

					// Passing true marks the end of data; any other nextpage value leaves
					// load-more enabled.
					if (nextpage.equals("0")) {
						invite_users_listview.onLoadMoreComplete(true);
					} else {
						invite_users_listview.onLoadMoreComplete(false);
					}

				} else {

					// New rows are appended straight to the adapter's public list, and
					// notifyDataSetChanged makes them appear.
					inviteUsersAdapter.mList.addAll(mapList);
					inviteUsersAdapter.notifyDataSetChanged();

					if (nextpage.equals("0")) {
						invite_users_listview.onLoadMoreComplete(true);
					} else {
						invite_users_listview.onLoadMoreComplete(false);
					}
				}
				
			} else {
				// Only a refresh has a header to close; a failed load-more is reported through
				// setNetworkMethod alone.
				if (index == DRAG_INDEX) {
					invite_users_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}

}
