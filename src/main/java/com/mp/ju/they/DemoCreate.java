/*
 * Lets a signed-in user post a project with an icon image and five text fields as a new thread in
 * forum 49. On start, GetHidden fetches formhash and posttime from the new-thread page, or closes
 * the screen when the server reports result -1 or -2. Picked or photographed image paths collect
 * in Bimp.drr; each time the activity restarts, loading() decodes the new ones, saves copies
 * through FileUtils and records the last path and bitmap in bstr and bmp. Submitting runs
 * volidate, then DoSubmit uploads the icon for an attachment id (aid) and posts the thread with
 * it.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.uploadimage.Bimp;
import com.mp.ju.uploadimage.FileUtils;
import com.mp.ju.uploadimage.TestPicActivity;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DemoCreate extends Activity {
	
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESOULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	
	private ImageView demo_create_back, demo_create_image;
	private TextView demo_create_submit;
	private EditText demo_create_name, demo_create_addr, demo_create_posi, 
					demo_create_link, demo_create_intro;
	
	private CommonUtil commonUtil = new CommonUtil(DemoCreate.this);
	private JSONParser jp = new JSONParser(DemoCreate.this);

	/**
	 * formhash and posttime are filled by GetHidden and sent by DoSubmit; formhash also goes in
	 * the raw upload URL. They stay "" if GetHidden never ran or failed.
	 */
	private String formhash = "", posttime = "", fid = "", special = "";

	/**
	 * Default only; DoSubmit points this at the FileUtils copy of the chosen image before calling
	 * uploadFiles.
	 */
	private String uploadFile = Environment.getDataDirectory() + CommonUtil.UPDATA_PHOTO + "temp.jpg";
	private String actionUrl = CommonUtil.SERVER_IP + "misc.php?mod=uploadandroid";
	/**
	 * Trimmed response body of the raw upload, passed on as the "attachment" parameter of the
	 * swfupload request.
	 */
	private String attachment = "";
	private String attachnew = "";
	private String uid = "";
	/**
	 * Attachment id from the swfupload reply; DoSubmit resets it to 0 before uploading and treats
	 * 0 as a failed upload.
	 */
	private int aid = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demo_create);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		// Offline, GetHidden is skipped, so formhash and posttime stay "" for any later submit.
		if (commonUtil.isNetworkAvailable()) {
			GetHidden mGetHidden = new GetHidden();
			mGetHidden.execute();
		}
	}

	private void initAttr() {
		// Bimp and the FileUtils directory are shared with the picker, so they are cleared to keep
		// images from an earlier session out of this post.
		Bimp.bmp.clear();
		Bimp.drr.clear();
		Bimp.max = 0;
		FileUtils.deleteDir();
		// uid is "" when no user is stored; it goes into the swfupload URL as is.
		SharedPreferences preferences = getSharedPreferences("userinfo", 0);
		uid = preferences.getString("uid", "");
		demo_create_back = (ImageView) findViewById(R.id.demo_create_back);
		demo_create_image = (ImageView) findViewById(R.id.demo_create_image);
		demo_create_submit = (TextView) findViewById(R.id.demo_create_submit);
		demo_create_name = (EditText) findViewById(R.id.demo_create_name);
		demo_create_addr = (EditText) findViewById(R.id.demo_create_addr);
		demo_create_posi = (EditText) findViewById(R.id.demo_create_posi);
		demo_create_link = (EditText) findViewById(R.id.demo_create_link);
		demo_create_intro = (EditText) findViewById(R.id.demo_create_intro);

		demo_create_image.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Resetting Bimp.max to 0 makes the next loading() call start again from the first
				// picked path.
				Bimp.bmp.clear();
				Bimp.drr.clear();
				Bimp.max = 0;
				Intent intent = new Intent(DemoCreate.this, TestPicActivity.class);
				DemoCreate.this.startActivity(intent);
			}
		});

		demo_create_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});

		demo_create_submit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// When offline the tap does nothing; volidate shows its own toast for the first
				// missing field.
				if (commonUtil.isNetworkAvailable()) {
					if (volidate()) {
						DoSubmit mDoSubmit = new DoSubmit();
						mDoSubmit.execute();
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	/**
	 * Two requests in sequence: the bytes of uploadFile are POSTed with formhash and the stored
	 * cookie, and the reply is kept as attachment; then filename, width, filesize and attachment
	 * are POSTed to swfupload, and its "aid" becomes aid. Any exception in the first step returns
	 * at once, and a null or aid-less JSON reply leaves aid unchanged, so DoSubmit sees 0.
	 */
	private void uploadFiles(final String fileName, String fileWidth) {
		String boundary = "*****";
		String fileSize = "";
		try {
			URL url = new URL(CommonUtil.SERVER_IP	+ "misc.php?mod=uploadandroid&formhash=" + formhash);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// 允许输入输出流
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			// 使用POST方法
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("enctype", "multipart/form-data;boundary=" + boundary);
			// Session cookie from the app-private cookie.txt; "" if the file is missing.
			con.setRequestProperty("Cookie", getCookie2());
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());

			FileInputStream fStream = new FileInputStream(uploadFile);
			// Taken from available() before any bytes are read, then sent as a decimal string.
			fileSize = fStream.available() + "";
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length = -1;
			// 从文件读取数据至缓冲区
			while ((length = fStream.read(buffer)) != -1) {
				// 将资料写入DataOutputStream中
				ds.write(buffer, 0, length);
			}
			fStream.close();
			ds.flush();
			InputStream is = con.getInputStream();
			int ch;
			StringBuffer b = new StringBuffer();
			// Each response byte is cast to one char, so the reply is read one byte per character.
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			attachment = b.toString().trim();
			ds.close();
		} catch (Exception e) {
			return;
		}

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// fileName comes without an extension, e.g. "IMG_1" is sent as "IMG_1.jpg".
		params.add(new BasicNameValuePair("filename", fileName + ".jpg"));
		params.add(new BasicNameValuePair("width", fileWidth));
		params.add(new BasicNameValuePair("filesize", fileSize));
		params.add(new BasicNameValuePair("attachment", attachment));

		String insertUrl = CommonUtil.SERVER_IP	+ "misc.php?mod=swfupload&operation=upload&type=image&inajax=yes&infloat=yes&simple=2&androidflag=1"
							+ "&uid=" + uid + "&fid=49";

		JSONObject json = jp.makeHttpRequest(insertUrl, "POST", params);
		if (json == null) {
			return;
		}

		try {
			aid = json.getInt("aid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the whole of cookie.txt as text, or "" if opening or reading fails.
	 */
	private String getCookie2() {
		try {
			InputStream is = openFileInput("cookie.txt");
			return readInputStream(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns 0 or -1, closes the input and
	 * decodes the bytes with the platform default charset.
	 */
	private String readInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len = 0;
		byte[] buff = new byte[1024];
		while ((len = is.read(buff)) > 0) {
			bos.write(buff, 0, len);
		}
		bos.flush();
		is.close();
		bos.close();
		return bos.toString();
	}

	/**
	 * Built on the main thread, so loading()'s worker can update the view through it. what 1
	 * always shows the first bitmap in Bimp.bmp, even though bmp and bstr track the last one
	 * decoded.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (Bimp.bmp.size() > 0) {
					demo_create_image.setImageBitmap(Bimp.bmp.get(0));
				}
				break;
			case 3:
				Toast.makeText(DemoCreate.this, "无法获取当前图片路径", 0).show();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Processes picked paths from Bimp.max up to drr.size() on a background thread, posting an
	 * update per image and once at the end. A path that doesn't decode is passed over.
	 */
	public void loading() {
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					// Once every path has been handled, a final what 1 refreshes the icon and the
					// thread ends.
					if (Bimp.max == Bimp.drr.size()) {
						Message message = new Message();
						message.what = 1;
						handler.sendMessage(message);
						break;
					} else {
						try {
							String path = Bimp.drr.get(Bimp.max);
							Bitmap bm = Bimp.revitionImageSize(path);
							// bmp and bstr are set before the null check, so a path that fails to
							// decode leaves bmp null and volidate then blocks submitting.
							bmp = bm;
							bstr = path;
							if (bm != null) {
								Bimp.bmp.add(bm);
								// Takes the name between the last "/" and the last ".", e.g.
								// "/x/y/IMG_1.jpg" becomes "IMG_1"; DoSubmit rebuilds the same
								// name to find the file to upload.
								String newStr = path.substring(
										path.lastIndexOf("/") + 1,
										path.lastIndexOf("."));
								FileUtils.saveBitmap(bm, "" + newStr);
								Message message = new Message();
								message.what = 1;
								handler.sendMessage(message);
							}
							// Advancing the index here makes the next pass take the next path.
							Bimp.max += 1;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	private String bstr = "";

	public String getString(String s) {
		String path = null;
		if (s == null)
			return "";
		for (int i = s.length() - 1; i > 0; i--) {
			s.charAt(i);
		}
		return path;
	}

	@Override
	protected void onRestart() {
		// Runs on every restart, e.g. when the picker or the camera returns, to take in any paths
		// added to Bimp.drr.
		loading();
		super.onRestart();
	}

	/**
	 * The camera writes to a timestamped .jpg under external storage; its path is kept in path for
	 * onActivityResult.
	 */
	public void photo() {
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = new File(Environment.getExternalStorageDirectory()
				+ CommonUtil.IMG_CACH + "/", String.valueOf(System
				.currentTimeMillis())
				+ ".jpg");
		path = file.getPath();
		Uri imageUri = Uri.fromFile(file);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, TAKE_PICTURE);
	}

	private static final int TAKE_PICTURE = 0;
	private String path = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result or a null data Intent adds nothing.
		if (resultCode == Activity.RESULT_CANCELED || data == null) {
			return;
		}
		switch (requestCode) {
		case TAKE_PICTURE:
			// -1 is Activity.RESULT_OK; the path is added only while fewer than
			// MyApplication.uploadImageCount images are queued.
			if (Bimp.drr.size() < MyApplication.uploadImageCount
					&& resultCode == -1) {
				Bimp.drr.add(path);
			}
			break;
		}
	}

	private Bitmap bmp = null;

	/**
	 * Checks run in order and stop at the first failure with its toast. The empty check trims, the
	 * length check does not: an intro of 51 characters counting spaces is refused.
	 */
	private boolean volidate() {
		if (bmp == null) {
			Toast.makeText(DemoCreate.this, "请添加项目图标", 0).show();
			return false;
		} else if (demo_create_name.getText().toString().trim().equals("")) {
			Toast.makeText(DemoCreate.this, "请添加项目名称", 0).show();
			return false;
		} else if (demo_create_addr.getText().toString().trim().equals("")) {
			Toast.makeText(DemoCreate.this, "请添加地区", 0).show();
			return false;
		} else if (demo_create_posi.getText().toString().trim().equals("")) {
			Toast.makeText(DemoCreate.this, "请添加你的职位", 0).show();
			return false;
		} else if (demo_create_link.getText().toString().trim().equals("")) {
			Toast.makeText(DemoCreate.this, "请添加官网链接", 0).show();
			return false;
		} else if (demo_create_intro.getText().toString().trim().equals("")) {
			Toast.makeText(DemoCreate.this, "请添加一句话介绍", 0).show();
			return false;
		} else if (demo_create_intro.getText().toString().length() > 50) {
			Toast.makeText(DemoCreate.this, "介绍文字不能大于50字", 0).show();
			return false;
		}
		return true;
	}

	/**
	 * Shows a progress dialog, uploads the icon if one is recorded, posts the thread and reports
	 * the result.
	 */
	class DoSubmit extends AsyncTask<String, String, String> {

		ProgressDialog pd;
		/**
		 * Set false only when the post reply is null; onPostExecute then calls setNetworkMethod
		 * instead of showing a toast.
		 */
		boolean Net = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(DemoCreate.this);
			pd.setCanceledOnTouchOutside(false);
			pd.setMessage("发布中...");
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {

			// bstr is "" when no image was processed; then nothing is uploaded and the thread is
			// posted with aid 0.
			if (!bstr.equals("")) {
				String Str = bstr.substring(bstr.lastIndexOf("/") + 1,
						bstr.lastIndexOf("."));
				uploadFile = FileUtils.SDPATH + Str + ".JPEG";
				// The width sent with the upload is read by decoding the saved copy.
				Bitmap myBitmap = BitmapFactory.decodeFile(uploadFile);
				String picWidth = myBitmap.getWidth() + "";
				aid = 0;
				uploadFiles(Str, picWidth);
				// Without the icon's attachment the project isn't posted.
				if (aid == 0) {
					return "";
				}
			}

			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			params2.add(new BasicNameValuePair("formhash", formhash));
			params2.add(new BasicNameValuePair("posttime", posttime));
			// fid and special are fixed at "49" and "13"; the values GetHidden stored in fid and
			// special are not used here.
			params2.add(new BasicNameValuePair("fid", "49"));
			params2.add(new BasicNameValuePair("special", "13"));
			params2.add(new BasicNameValuePair("subject", demo_create_name.getText().toString()));
			params2.add(new BasicNameValuePair("projectintro", demo_create_intro.getText().toString()));
			params2.add(new BasicNameValuePair("projectwebsite", demo_create_link.getText().toString()));
			params2.add(new BasicNameValuePair("message", demo_create_name.getText().toString()));
			// The same attachment id serves as the thread icon and as the new attachment.
			params2.add(new BasicNameValuePair("threadiconlogoaid", aid + ""));
			params2.add(new BasicNameValuePair("attachnew_android", aid + ""));

			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=post&action=newthread&topicsubmit=yes&fid=49&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params2);
			String success = "";
			try {
				if (json == null) {
					Net = false;
					success = null;
				} else {
					// "1" means the post was accepted. "" from a failed upload or a JSONException
					// leads to the failure toast.
					success = json.getJSONObject("data").getString("success");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			pd.dismiss();
			if (Net) {
				if (DemoCreate.this != null) {
					if (s.equals("1")) {
						Toast.makeText(DemoCreate.this, "发布成功，请等待审核", 0).show();
						finish();
						overridePendingTransition(R.anim.left_to_center,
								R.anim.center_to_right);
					} else {
						Toast.makeText(DemoCreate.this, "发布失败", 0).show();
					}
				}
			} else {
				commonUtil.setNetworkMethod();
			}
		}

	}

	/**
	 * Fetches formhash and posttime for the new-thread form and returns the server's result code
	 * when they are absent.
	 */
	class GetHidden extends AsyncTask<String, String, String> {

		boolean Net = true;

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=post&action=newthread&fid=49&androidflag=1";
			// A GET with no parameters; the session is left to JSONParser.
			JSONObject json = jp.makeHttpRequest(url, "GET", params2);
			String result = "";
			try {
				if (json == null) {
					Net = false;
					result = null;
				} else {
					JSONObject data = json.getJSONObject("data");
					// Written on the background thread and read later by DoSubmit and uploadFiles.
					formhash = data.getString("formhash");
					posttime = data.getString("posttime");
					fid = data.getString("fid");
					special = data.getString("special");
				}
			} catch (JSONException e) {
				// Reached when data lacks the form fields; data.result is returned for
				// onPostExecute, and both branches below are empty.
				try {
					result = json.getJSONObject("data").getString("result");
					if (result.equals("-1")) {
					} else if (result.equals("-2")) {
					}
				} catch (JSONException s) {
					s.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (Net) {
				if (DemoCreate.this != null) {
					// Per the toasts, -1 means not logged in and -2 means no V certification; both
					// close the screen. "" after a normal fetch keeps it open.
					if (s.equals("-1")) {
						Toast.makeText(DemoCreate.this, "当前用户未登录", 0).show();
						finish();
						overridePendingTransition(R.anim.left_to_center,
								R.anim.center_to_right);
					} else if (s.equals("-2")) {
						Toast.makeText(DemoCreate.this, "当前用户未加V认证，无权限发布内容", 0).show();
						finish();
						overridePendingTransition(R.anim.left_to_center,
								R.anim.center_to_right);
					}
				}
			} else {
				commonUtil.setNetworkMethod();
			}
		}

	}

}
