/*
 * Toggles a thread's like state on the server and mirrors the result in the UI. onPreExecute
 * covers the window with an empty popup. doInBackground picks like or unlike from the image tag
 * and reads data.result, and onPostExecute flips the icon, tag and count when that result is "1".
 * The new state and count go into MyApplication's static click fields, and when a list is showing,
 * the row at clickPosition in the shared adapter is patched too.
 */
package com.mp.ju.one;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OneLikeActivity extends AsyncTask<String, String, String> {

	private Context context;
	private String formhash;
	boolean Net = true;
	private PopupWindow pw;
	/**
	 * Taken from the application-wide adapter when the task is constructed, so it refers to
	 * whichever feed adapter was published last.
	 */
	private OneMainAdapter oneMainAdapter = MyApplication.oneMainAdapter;
	private ImageView imageView;
	private TextView textView;
	private String tid;

	public OneLikeActivity(Context context_, ImageView imageView_,
			TextView textView_, String tid_, String formhash_) {
		context = context_;
		formhash = formhash_;
		imageView = imageView_;
		tid = tid_;
		textView = textView_;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		View cont = new View(context);
		// -1 for both sizes is MATCH_PARENT, so this empty, non-focusable popup spans the window
		// until onPostExecute dismisses it.
		pw = new PopupWindow(cont, -1, -1);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(false);
		pw.setFocusable(false);
		pw.showAsDropDown(cont);
	}

	@Override
	protected String doInBackground(String... args) {

		// 1.创建请求参数集合，拼接请求地址
		String likeUrl;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Tags "0" and "10" mean not yet liked, for the plain and the link icons; any other tag
		// sends unlike.
		if (imageView.getTag().toString().equals("0")
				|| imageView.getTag().toString().equals("10")) {
			likeUrl = CommonUtil.SERVER_IP
					+ "forum.php?mod=threadlikecp&op=like&tid=" + tid
					+ "&formhash=" + formhash + "&androidflag=1";
		} else {
			likeUrl = CommonUtil.SERVER_IP
					+ "forum.php?mod=threadlikecp&op=unlike&tid=" + tid
					+ "&formhash=" + formhash + "&androidflag=1";
		}

		// 2.调用方法,去服务器上取得JSON对象
		JSONParser jp = new JSONParser(context);
		JSONObject json = jp.makeHttpRequest(likeUrl, "GET", params);
		// Stays null only when no JSON came back; a missing data.result leaves it empty, which
		// onPostExecute treats as no change.
		String string_result = null;
		if (json == null) {
			Net = false;
		} else {
			string_result = "";
			try {
				string_result = json.getJSONObject("data").get("result")
						.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return string_result;
	}

	@Override
	protected void onPostExecute(String string_result) {
		super.onPostExecute(string_result);
		pw.dismiss();
		if (Net) {
			// Reached only with a non-null result, since Net is false exactly when the result is
			// null.
			if (string_result.equals("1")) {
				if (imageView.getTag().toString().equals("0")) {
					imageView.setImageResource(R.drawable.isliked);
					imageView.setTag("1");
					MyApplication.clickisLiked = "1";
					// The count is read back from the visible text, e.g. "5" becomes 6;
					// non-numeric text makes parseInt throw.
					MyApplication.clickCount = Integer
							.parseInt(textView.getText().toString()) + 1;
					textView.setText(MyApplication.clickCount + "");
				} else if (imageView.getTag().toString().equals("1")) {
					imageView.setImageResource(R.drawable.islike);
					imageView.setTag("0");
					MyApplication.clickisLiked = "0";
					MyApplication.clickCount = Integer
							.parseInt(textView.getText().toString()) - 1;
					textView.setText(MyApplication.clickCount + "");
				}
				// This is not an else branch, but the plain tags "0"/"1" never equal "10"/"11", so
				// at most one of the two toggles runs per result.
				if (imageView.getTag().toString().equals("10")) {
					imageView.setImageResource(R.drawable.link_liked);
					imageView.setTag("11");
					MyApplication.clickisLiked = "1";
					MyApplication.clickCount = Integer
							.parseInt(textView.getText().toString()) + 1;
					textView.setText(MyApplication.clickCount + "");
				} else if (imageView.getTag().toString().equals("11")) {
					imageView.setImageResource(R.drawable.link_like);
					imageView.setTag("10");
					MyApplication.clickisLiked = "0";
					MyApplication.clickCount = Integer
							.parseInt(textView.getText().toString()) - 1;
					textView.setText(MyApplication.clickCount + "");
				}
				if (MyApplication.isList) {
					if (oneMainAdapter != null) {
						MyApplication.oneMainAdapter = oneMainAdapter;
						Map<String, Object> item = new HashMap<String, Object>();
						item = oneMainAdapter.mList
								.get(MyApplication.clickPosition);
						item.put("isliked", MyApplication.clickisLiked);
						item.put("liketimes", MyApplication.clickCount);
						oneMainAdapter.mList.set(MyApplication.clickPosition,
								item);
						oneMainAdapter.notifyDataSetChanged();
					}
				}
			}
		} else {
			// Shown only when the request returned no JSON; a server result other than "1" changes
			// nothing and shows nothing.
			Toast.makeText(context, "网络连接失败", Toast.LENGTH_SHORT).show();
		}
	}
}
