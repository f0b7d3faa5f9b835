/*
 * Shows one conversation with the user given by the touid extra and lets the user send a reply.
 * onCreate starts GetHiddenData, which fetches the formhash and referer the reply form needs, and
 * a GetMessageDetailData task in DRAG_MORE mode for the first page; the two tasks share formhash.
 * GetMessageDetailData steps the shared page counter before each request and then takes the page
 * number the server returns. Pull-to-refresh steps the page down until it reaches 1, and both
 * modes insert their rows at the top of the list. DoSubmit posts the reply, and when it succeeds
 * adds a locally built row instead of reloading.
 */
package com.mp.ju.they;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListViewFooterGone;
import com.mp.ju.utils.JSONParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateMessageDetail extends Activity implements
		DragListViewFooterGone.OnRefreshLoadingMoreListener {

	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	private ImageView pmd_back;
	private RelativeLayout pmd_pro;
	private DragListViewFooterGone pmd_listview;
	private PrivateMessageDetailAdapter privateMessageDetailAdapter;
	private TextView pmd_title;
	private TextView pmd_submit;
	private EditText pmd_edit;
	private String touid = "";
	private String tousername = "";
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	/**
	 * Written both by GetHiddenData and by GetMessageDetailData; the value from whichever finishes
	 * last is the one DoSubmit sends.
	 */
	private String formhash = "";
	private String referer = "";
	/**
	 * Starts at -1 so that the first DRAG_MORE step makes it 0 and page=0 is requested; the
	 * server's reply then replaces it.
	 */
	private int page = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.private_message_detail);
		initAttr();
		if (commonUtil.isNetworkAvailable()) {
			new GetHiddenData().execute();
			// Without a network neither task starts, so the form fields stay empty and no rows
			// load.
			new GetMessageDetailData(DRAG_MORE).execute();
		}
	}

	private void initAttr() {
		// Both extras come from the row click in PrivateMessageAdapter.
		touid = getIntent().getStringExtra("touid");
		tousername = getIntent().getStringExtra("tousername");
		pmd_back = (ImageView) findViewById(R.id.pmd_back);
		pmd_pro = (RelativeLayout) findViewById(R.id.pmd_pro);
		pmd_listview = (DragListViewFooterGone) findViewById(R.id.pmd_listview);
		pmd_listview.setOnRefreshListener(this);
		pmd_title = (TextView) findViewById(R.id.pmd_title);
		pmd_submit = (TextView) findViewById(R.id.pmd_submit);
		pmd_edit = (EditText) findViewById(R.id.pmd_edit);

		pmd_title.setText(tousername);
		pmd_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		pmd_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Input that is empty after trimming is rejected with a toast, and no request is
				// made.
				if (pmd_edit.getText().toString().trim().equals("")) {
					Toast.makeText(PrivateMessageDetail.this, "请输入回复内容进行回复",
							Toast.LENGTH_SHORT).show();
				} else {
					if (commonUtil.isNetworkAvailable()) {
						new DoSubmit().execute();
					}
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetMessageDetailData(DRAG_INDEX).execute();
		} else {
			pmd_listview.onRefreshComplete();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetMessageDetailData(DRAG_MORE).execute();
		}
	}

	class DoSubmit extends AsyncTask<String, String, String> {
		boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("referer", referer));
			// The recipient is identified by username; the touid query parameter in the URL is
			// left empty.
			params.add(new BasicNameValuePair("username", tousername));
			params.add(new BasicNameValuePair("message", pmd_edit.getText()
					.toString()));
			params.add(new BasicNameValuePair("pmsubmit", "1"));
			String url = CommonUtil.SERVER_IP
					+ "home.php?mod=spacecp&ac=pm&op=send&touid=&pmid=0&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String result = "";
			if (null == json) {
				Net = false;
				// null marks a network failure; after a JSONException result stays "", which leads
				// to the failure toast below.
				result = null;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					result = data.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// The server's result "1" means the message was sent.
				if (result.equals("1")) {
					Map<String, Object> map = new HashMap<String, Object>();
					// The local row uses the same keys as rows from GetMessageDetailData, and it
					// is built from the edit text before that text is cleared.
					map.put("message", pmd_edit.getText().toString());
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String sd = sdf.format(new Date(System.currentTimeMillis()));
					map.put("dateline", sd);
					map.put(
							"msgfrom",
							getSharedPreferences("userinfo",
									Context.MODE_PRIVATE).getString(
									"username", ""));
					map.put(
							"authorid",
							getSharedPreferences("userinfo",
									Context.MODE_PRIVATE).getString(
									"uid", ""));
					// If no GetMessageDetailData has created privateMessageDetailAdapter yet, the
					// local row creates it with an empty list.
					if (privateMessageDetailAdapter == null) {
						privateMessageDetailAdapter = new PrivateMessageDetailAdapter(
								PrivateMessageDetail.this, new ArrayList<Map<String, Object>>());
						pmd_listview.setAdapter(privateMessageDetailAdapter);
					}
					privateMessageDetailAdapter.mList.add(map);
					privateMessageDetailAdapter.notifyDataSetChanged();
					pmd_listview.setSelection(pmd_listview.getChildCount());
					// Hides the keyboard and clears the input only after a successful send, so a
					// failed message stays in the box for another try.
					CommonUtil.hiddenSoftKeyBoard(pmd_edit);
					pmd_edit.setText("");
				} else {
					Toast.makeText(PrivateMessageDetail.this, "发送失败",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				commonUtil.setNetworkMethod();
			}
		}
	}

	class GetHiddenData extends AsyncTask<String, String, String> {
		boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "home.php?mod=spacecp&ac=pm&mobile=0&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (null == json) {
				Net = false;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// DoSubmit posts these two values with the reply.
					formhash = data.getString("formhash");
					referer = data.getString("referer");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	class GetMessageDetailData extends AsyncTask<String, String, String> {
		boolean Net = true;
		int index = 0;
		private List<Map<String, Object>> mapList;

		public GetMessageDetailData(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... arg0) {
			mapList = new ArrayList<Map<String, Object>>();
			// A refresh already at page 1 makes no request; Net stays true, so onPostExecute
			// inserts an empty list and closes the header.
			if (index == DRAG_INDEX) {
				if (page == 1) {
					return null;
				} else {
					// Refresh moves down one page and load-more moves up one, e.g. page 3 becomes
					// 2 or 4.
					page--;
				}
			} else {
				page++;
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String GetDataUrl = CommonUtil.SERVER_IP
					+ "home.php?mod=space&do=pm&subop=view&mobile=0&touid="
					+ touid + "&androidflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(GetDataUrl, "GET", params);
			if (null == json) {
				Net = false;
				// The page step is undone, so the next try asks for the same page.
				if (index == DRAG_INDEX) {
					// The page step is reversed in the opposite direction to the step taken before
					// the request.
					page++;
				} else {
					page--;
				}
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// The server's page number replaces the local counter, e.g. a request for page
					// 0 answered with page 5 means the next refresh asks for page 4.
					page = data.getInt("page");
					formhash = data.getString("formhash");
					JSONArray message = data.getJSONArray("message");
					for (int i = 0; i < message.length(); i++) {
						JSONObject c = message.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("message", c.get("message"));
						// dateline is in seconds; the added "000" makes it milliseconds for Date.
						String dateline2 = c.getString("dateline") + "000";
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						String sd = sdf.format(new Date(Long
								.parseLong(dateline2)));
						map.put("dateline", sd);
						map.put("msgfrom", c.get("msgfrom"));
						map.put("authorid", c.get("authorid"));
						mapList.add(map);
					}
					return null;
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
				pmd_pro.setVisibility(View.GONE);
				// Both modes insert the new rows at index 0, above the rows already shown; only a
				// refresh also closes the header.
				if (index == DRAG_INDEX) {
					if (privateMessageDetailAdapter == null) {
						privateMessageDetailAdapter = new PrivateMessageDetailAdapter(
								PrivateMessageDetail.this, mapList);
						pmd_listview.setAdapter(privateMessageDetailAdapter);
					} else {
						privateMessageDetailAdapter.mList.addAll(0, mapList);
						privateMessageDetailAdapter.notifyDataSetChanged();
					}
					pmd_listview.onRefreshComplete();
					// True is passed on every successful load, whatever page was returned.
					pmd_listview.onLoadMoreComplete(true);
				} else {
					if (privateMessageDetailAdapter == null) {
						privateMessageDetailAdapter = new PrivateMessageDetailAdapter(
								PrivateMessageDetail.this, mapList);
						pmd_listview.setAdapter(privateMessageDetailAdapter);
					} else {
						privateMessageDetailAdapter.mList.addAll(0, mapList);
						privateMessageDetailAdapter.notifyDataSetChanged();
					}
					pmd_listview.onLoadMoreComplete(true);
				}
			} else {
				// On failure only a refresh has a header to close; both modes call
				// setNetworkMethod.
				if (index == DRAG_INDEX) {
					pmd_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
}
