/*
 * Toggles on the server whether one thread (tid) belongs to one board (ctid), and updates an icon
 * to match. The constructor starts the work itself: if the network is available it reads the image
 * tag, runs add when the tag is "0" and Delete otherwise. Each task sends formhash with its POST.
 * On a result of "1" the task flips the tag and the icon. Any other result leaves both unchanged
 * without a message, and a missing response calls setNetworkMethod. The only call pattern is to
 * construct an instance.
 */
package com.mp.ju.one;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JoinTheBoardMethod {

	private Context context;
	private ImageView image;
	private String tid, ctid, formhash;
	private JSONParser jp;
	private CommonUtil commonUtil;

	public JoinTheBoardMethod(Context context, ImageView image,
			String formhash, String tid, String ctid) {
		this.context = context;
		this.image = image;
		this.formhash = formhash;
		this.tid = tid;
		this.ctid = ctid;

		jp = new JSONParser(context);
		commonUtil = new CommonUtil(context);

		if (commonUtil.isNetworkAvailable()) {
			// The image must carry a String tag; "0" means the thread is not in the board yet, and
			// any other value is treated as joined.
			if (image.getTag().equals("0")) {
				new add().execute();
			} else {
				new Delete().execute();
			}
		}

	}

	/**
	 * Removes the thread from the board by posting ctid, with the thread id in the delthread
	 * field.
	 */
	class Delete extends AsyncTask<String, String, String> {
		boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("ctid", ctid));
			params.add(new BasicNameValuePair("delthread", tid));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=edit&op=delthread&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			// result stays null only when no JSON came back, which is the case Net covers; a reply
			// without data.result gives "".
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
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// Only "1" counts as success; any other value leaves the icon and tag as they
				// were, so a retry runs Delete again.
				if (result.equals("1")) { 
					image.setTag("0");
					image.setImageResource(R.drawable.join_board);
				}
			} else {
				commonUtil.setNetworkMethod();
			}
		}
	}

	/**
	 * Adds the thread to the board; tid is sent both in the URL and in the body.
	 */
	class add extends AsyncTask<String, String, String> {
		boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("tid", tid));
			params.add(new BasicNameValuePair("ctid", ctid));
			params.add(new BasicNameValuePair("addthread", "1"));
			params.add(new BasicNameValuePair("submitaddthread", "1"));
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=edit&op=addthread&tid=" + tid + "&androidflag=1";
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
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				if (result.equals("1")) {
					// The tag switches to "1", so the next instance built on this image runs
					// Delete instead.
					image.setTag("1");
					image.setImageResource(R.drawable.join_board1);
				}
			} else {
				commonUtil.setNetworkMethod();
			}
		}
	}

}
