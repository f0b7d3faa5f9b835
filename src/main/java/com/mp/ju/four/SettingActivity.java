/*
 * Settings screen that connects each row of the layout to an action and reports most taps to the
 * analytics SDK. On creation it reads the stored uid to decide which rows to show, and it starts
 * GetVersion to fetch the server version in the background. GetVersion stores that version in
 * sVersion and shows or hides the red dot; checkVersion later compares against the same field when
 * the update row is tapped. Cache clearing confirms first, then runs CancleClear behind a progress
 * dialog. Logging out wipes the "userinfo" preferences and the cookie file, then closes the
 * screen.
 */
package com.mp.ju.four;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.SharePopup;
import com.mp.ju.service.UpdateService;
import com.mp.ju.they.BecomeThey;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.FileControl;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity {
	private ImageView setting_back; // 返回
	private RelativeLayout setting_update; // 检查更新
	private RelativeLayout setting_feedback; // 意见反馈
	private RelativeLayout setting_clear; // 清理缓存
	private RelativeLayout setting_about; // 关于我们
	private RelativeLayout setting_login_out; // 退出登录
	private TextView setting_version_imageView; // 版本小红点

	private RelativeLayout setting_share; // 邀请好友
	private LinearLayout setting_become; // 我是他
	private RelativeLayout set_weixin; // 微信

	private TextView cache;

	/**
	 * Empty means logged out. It is read only once in initAttr, so a login or logout made
	 * elsewhere while this screen stays open is not reflected here.
	 */
	private String uid = "";
	private FileControl fileControl = new FileControl();
	/**
	 * Holds the last measured size text of the image cache folder; the clear handler decides
	 * emptiness from it by string comparison.
	 */
	private String fileCacheSize = "";
	private CommonUtil commonUtil = new CommonUtil(this);

	private JSONParser jp = new JSONParser(this);
	/**
	 * Stays 0 until GetVersion receives an all-digit version string, so tapping update before that
	 * finishes compares the local version against 0.
	 */
	private int sVersion = 0; // 服务端版本号

	/**
	 * Created in CancleClear.onPreExecute and dismissed in its onPostExecute, so only one clearing
	 * task should own it at a time.
	 */
	private ProgressDialog hostpDialog; // 清理缓存进度框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		// Slide-in pair for entering; every exit path here uses the reverse pair left_to_center
		// and center_to_right.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}

	private void initAttr() {
		setting_back = (ImageView) findViewById(R.id.setting_back);
		setting_update = (RelativeLayout) findViewById(R.id.setting_update);
		setting_feedback = (RelativeLayout) findViewById(R.id.setting_feedback);
		setting_clear = (RelativeLayout) findViewById(R.id.setting_clear);
		setting_about = (RelativeLayout) findViewById(R.id.setting_about);
		setting_login_out = (RelativeLayout) findViewById(R.id.setting_login_out);
		setting_version_imageView = (TextView) findViewById(R.id.setting_version_imageView);

		setting_share = (RelativeLayout) findViewById(R.id.setting_share);
		setting_become = (LinearLayout) findViewById(R.id.setting_become);
		set_weixin = (RelativeLayout) findViewById(R.id.set_weixin);

		cache = (TextView) findViewById(R.id.cache);

		// Mode 0 is MODE_PRIVATE; the same "userinfo" file is cleared entirely on logout.
		uid = getSharedPreferences("userinfo", 0).getString("uid", "");

		// A logged-in user gets a working logout row, while a logged-out user has the "become" row
		// hidden. The become row's click listener below is still attached in both cases.
		if (!uid.equals("")) {
			setting_login_out.setVisibility(View.VISIBLE);
			setting_login_out.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ZhugeSDK.getInstance().onEvent(SettingActivity.this,"设置页点击退出登录cell");
					showLoginOutDialog();
				}
			});
		} else {
			setting_become.setVisibility(View.GONE);
		}

		setting_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(SettingActivity.this, "设置页点击退出按钮");
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});

		setting_become.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(SettingActivity.this, BecomeThey.class));
			}
		});

		setting_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Read at click time rather than once in initAttr, so the share title uses the
				// current stored name; with no name it starts directly with "邀请你".
				String username = getSharedPreferences("userinfo", 0).getString("username", "");
				ZhugeSDK.getInstance().onEvent(SettingActivity.this, "设置页点击邀请好友cell");
				new SharePopup(SettingActivity.this, username + "邀请你到KissFire相会", "让创业路上每一次遇见都意义非凡",CommonUtil.SHARE_IMAGE, CommonUtil.SERVER_IP,new View(SettingActivity.this));
			}
		});

		setting_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With no network the tap does nothing at all. With a network it reuses the cached
				// sVersion instead of asking the server again.
				if (commonUtil.isNetworkAvailable()) {
					checkVersion();
				}
			}
		});

		setting_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(SettingActivity.this, "设置页点击意见反馈cell");
				startActivity(new Intent(SettingActivity.this, FeedBackActivity.class));
			}
		});

		setting_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				ZhugeSDK.getInstance().onEvent(SettingActivity.this, "设置页点击清理缓存cell");
				// The same folder path is built again in CancleClear; the two must stay identical
				// or the size shown and the files deleted will differ.
				String folderPath = Environment.getExternalStorageDirectory().getPath() + CommonUtil.CREATE_FOLDER + "/ImgCach";
				fileCacheSize = fileControl.getAutoFileOrFilesSize(folderPath);
				cache.setText(fileCacheSize);

				// Only the exact text "0B" counts as empty, so any other way of writing a zero
				// size would still open the confirm dialog.
				if (cache.getText().toString().equals("0B")) {
					Toast.makeText(SettingActivity.this, "暂无缓存可清理", Toast.LENGTH_SHORT).show();
				} else {

					showClearDialog();
				}
			}
		});

		setting_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ZhugeSDK.getInstance().onEvent(SettingActivity.this, "设置页点击关于我们cell");
				startActivity(new Intent(SettingActivity.this, AboutUsActivity.class));
			}
		});

		set_weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				copy("KissFire", SettingActivity.this);
			}
		});

		// The version fetch runs once per creation and only with a network; otherwise the red dot
		// keeps its layout default and sVersion stays 0.
		if (commonUtil.isNetworkAvailable()) {
			new GetVersion().execute();
		}

	}

	// ClipboardManager 系统剪贴板
	private void copy(String content, Context context) {

		// The deprecated android.text.ClipboardManager cast works because the clipboard service
		// object extends it; the text is trimmed before copying.
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content.trim());

		Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity; the transition is overridden afterwards so the reverse
		// slide replaces the default one.
		super.onBackPressed();
		ZhugeSDK.getInstance().onEvent(SettingActivity.this, "设置页系统点击退出按钮");
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	public void showLoginOutDialog() {
		// Both confirmation dialogs inflate the same "exit" layout and only change the title, the
		// message and the OK action.
		View inputDialog = LayoutInflater.from(this).inflate(R.layout.exit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		// Zero spacing lets the custom layout fill the dialog without the default padding.
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();

		TextView exit_title = (TextView) inputDialog.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_ok);

		exit_title.setText("KissFire");
		exit_message.setText("确定要退出登录？");

		my_list_detail_detele_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		my_list_detail_detele_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// All-empty properties with an empty id are sent to identify so the analytics
				// profile is no longer tied to the user who is leaving.
				JSONObject eventObject = new JSONObject();
				try {
					eventObject.put("用户名", "");
					eventObject.put("uid", "");
					eventObject.put("手机号", "");
					eventObject.put("头像", "");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// 取消诸葛的注册
				ZhugeSDK.getInstance().identify(getApplicationContext(), "", eventObject);

				// 初始化sharedpreferenced数据
				SharedPreferences sp = getSharedPreferences("userinfo", 0);
				// clear() removes every key in "userinfo", not just uid; commit() writes
				// synchronously before the screen finishes.
				SharedPreferences.Editor editor = sp.edit();
				editor.clear();
				editor.commit();

				// Writing an empty string leaves cookie.txt existing but empty.
				setCookie("");

				Toast.makeText(SettingActivity.this, "退出成功！", Toast.LENGTH_SHORT).show();
				// The rows are hidden although finish() follows at once; nothing else on this
				// screen updates after logout.
				setting_login_out.setVisibility(View.GONE);
				setting_become.setVisibility(View.GONE);
				dialog.dismiss();
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}

		});

	}

	/**
	 * 设置cookie
	 */
	private void setCookie(String cookie) {
		try {
			// MODE_PRIVATE overwrites any existing file; failures are only printed, so the logout
			// continues even if the cookie could not be reset.
			FileOutputStream fos = openFileOutput("cookie.txt", MODE_PRIVATE);
			fos.write(cookie.getBytes());
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void showClearDialog() {
		View inputDialog = LayoutInflater.from(this).inflate(R.layout.exit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();

		TextView exit_title = (TextView) inputDialog.findViewById(R.id.exit_title);
		TextView exit_message = (TextView) inputDialog.findViewById(R.id.exit_message);
		TextView my_list_detail_detele_cancel = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_cancel);
		TextView my_list_detail_detele_ok = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_ok);

		exit_title.setText("缓存处理");
		exit_message.setText("缓存处理可能需要用几秒到几分钟不等，是否选择继续清理？");

		my_list_detail_detele_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		my_list_detail_detele_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// The task shows its own progress dialog in onPreExecute, so dismissing the
				// confirm dialog afterwards leaves only the progress dialog visible.
				new CancleClear().execute();

				dialog.dismiss();
			}

		});

	}

	/**
	 * Does the deletion off the UI thread; onPreExecute and onPostExecute run on the UI thread and
	 * handle the dialog and the refreshed size.
	 */
	class CancleClear extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			hostpDialog = new ProgressDialog(SettingActivity.this);
			hostpDialog.setMessage("正在清理，请稍等...");
			hostpDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			String folderPath = Environment.getExternalStorageDirectory().getPath() + CommonUtil.CREATE_FOLDER + "/ImgCach";

			// Clears ImageLoader's memory cache and its disc cache, then deletes the app's own
			// image folder on external storage.
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().clearDiscCache();
			fileControl.deleteAllFiles(folderPath);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// 清理完
			hostpDialog.dismiss();
			Toast.makeText(SettingActivity.this, "清除成功！", Toast.LENGTH_SHORT).show();

			String folderPath = Environment.getExternalStorageDirectory().getPath() + CommonUtil.CREATE_FOLDER + "/ImgCach";
			// The size is measured again rather than set to zero, so any files the delete left
			// behind still show up in the label.
			String size = fileControl.getAutoFileOrFilesSize(folderPath);
			cache.setText(size);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// 初始化诸葛io
		ZhugeSDK.getInstance().init(getApplicationContext());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	/**
	 * 检查更新
	 */
	public void checkVersion() {
		// Update only when the server number is strictly greater: a local version of 5 and an
		// sVersion of 6 opens the dialog, while 6 and 6 shows the up-to-date toast.
		if (MyApplication.localVersion < sVersion) {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("软件升级").setMessage("发现新版本,建议(在连接wifi的情况下)立即更新使用.").setPositiveButton("更新", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent updateIntent = new Intent(SettingActivity.this, UpdateService.class);
					updateIntent.putExtra("app_name", SettingActivity.this.getResources().getString(R.string.app_name));
					// The intent already names UpdateService explicitly, so the action string is
					// extra data; the app name is passed as an extra.
					updateIntent.setAction("com.mp.service.UpdateService");
					startService(updateIntent);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.create().show();
		} else {
			Toast.makeText(this, "当前已是最新版本", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 获取服务端版本号
	 */
	class GetVersion extends AsyncTask<String, String, String> {

		/**
		 * Set to false only when the HTTP request returns null, which tells onPostExecute that
		 * result is null.
		 */
		boolean Net = true;

		@Override
		protected String doInBackground(String... arg0) {
			// Stays empty if "data" or "version" is missing, and the digit check in onPostExecute
			// then ignores it.
			String success = "";

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "api/appversion/android.php?androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
				return null;
			}

			try {
				JSONObject JsonData = json.getJSONObject("data");
				success = JsonData.getString("version");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return success;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// This guard keeps matches() from being called on the null result of a failed request.
			if (Net) {
				// The whole string must be digits: "12" becomes 12, while "1.2" or "" leaves
				// sVersion and the dot unchanged.
				boolean rn = result.matches("[0-9]+");
				if (rn) {
					sVersion = Integer.parseInt(result);
					if (MyApplication.localVersion < sVersion) {
						// 显示红色小点
						setting_version_imageView.setVisibility(View.VISIBLE);
					} else {
						setting_version_imageView.setVisibility(View.GONE);
					}
				}
			}
		}
	}
}
