/*
 * Shows a user profile screen, either for the signed-in user (uid read from the "userinfo"
 * preferences) or, when started with an "other_uid" extra, for another user. In both cases it
 * loads avatar images and fetches the registration time and a formhash from the forum server in
 * GetInfoList. On the signed-in user's own profile, tapping the avatar offers a gallery pick or a
 * camera shot. onActivityResult sends both into the crop intent from startPhotoZoom, writes the
 * cropped bitmap to a file and starts UploadPhoto, which posts it with the saved cookie and the
 * formhash that GetInfoList stored. onResume rebuilds the screen whenever the stored uid has
 * changed.
 */
package com.mp.ju.four;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.SharePopup;
import com.mp.ju.they.RegisterPhone;
import com.mp.ju.utils.CircularImage;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageFileCache;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FourActivity extends Activity {
	private TextView four_set;
	private TextView four_my_name;
	private TextView four_my_registertime;
	private CircularImage four_my_pic;
	private RelativeLayout four_my_post;
	private RelativeLayout four_my_board;
	private RelativeLayout four_my_comment;
	private RelativeLayout four_my_likes;
	private RelativeLayout four_my_set;
	private RelativeLayout four_no_login;
	private ScrollView four_login_on;
	private TextView four_login_btn;
	private TextView four_register_btn;
	/**
	 * An empty string means no user is signed in; onResume compares this value with the stored one
	 * to notice a sign-in or sign-out.
	 */
	private String uid = "";
	private String username = "";
	private ImageView four_back;
	private TextView four_title;
	private TextView four_my_post_text;
	private TextView four_my_board_text;
	private TextView four_my_comment_text;
	private TextView four_my_likes_text;
	private ImageView for_my_pic_bgimage;
	private CommonUtil commonUtil =new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * Non-empty only when the activity was opened with an "other_uid" extra; it selects the
	 * other-user mode and is forwarded to the list screens.
	 */
	private String otherUid="";
	private String otherUsername="";
	private RelativeLayout four_my_share;
	/**
	 * Stays empty until GetInfoList parses a reply, so an upload started before that sends an
	 * empty formhash in its URL.
	 */
	private String formhash="";
	private Button native_image;
	private Button photo_image;
	private PopupWindow pw;
	/**
	 * Set from the crop result and shown in the avatar once uploadFiles has sent the file.
	 */
	private Bitmap lastPhoto;// 存图片
	/**
	 * Passed to SharePopup as the view the share popup is attached to.
	 */
	private View four_show_share_view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// StrictMode policies are installed before any view work; the thread policy only logs,
		// while the VM policy kills the process when a SQLite object leaks.
		init();
		this.setContentView(R.layout.four);
		overridePendingTransition(R.anim.alpha_none_have,
				R.anim.alpha_have_have);
		// Must run after setContentView, because every findViewById in initAttr needs the inflated
		// layout.
		initAttr();
	}
	/**
	 * 初始化组件
	 */
	private void initAttr() {
		// The preferences are read again on each call, so initAttr can be rerun from onResume
		// after a sign-in or sign-out.
		SharedPreferences sp=getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid=sp.getString("uid", "");
		username=sp.getString("username", "");
		four_set = (TextView) this.findViewById(R.id.four_set);
		four_my_name = (TextView) this.findViewById(R.id.four_my_name);
		four_my_registertime=(TextView) this.findViewById(R.id.four_my_registertime);
		four_my_pic = (CircularImage) this.findViewById(R.id.four_my_pic);
		four_my_post = (RelativeLayout) this.findViewById(R.id.four_my_post);
		four_my_board = (RelativeLayout) this.findViewById(R.id.four_my_board);
		four_my_comment = (RelativeLayout) this.findViewById(R.id.four_my_comment);
		four_my_likes = (RelativeLayout) this.findViewById(R.id.four_my_likes);
		four_my_set = (RelativeLayout) this.findViewById(R.id.four_my_set);
		four_no_login = (RelativeLayout) this.findViewById(R.id.four_no_login);
		four_login_on = (ScrollView) this.findViewById(R.id.four_login_on);
		four_login_btn = (TextView) this.findViewById(R.id.four_login_btn);
		four_register_btn = (TextView) this.findViewById(R.id.four_register_btn);
		four_back = (ImageView) this.findViewById(R.id.four_back);
		four_title = (TextView) this.findViewById(R.id.four_title);
		four_my_post_text = (TextView) this.findViewById(R.id.four_my_post_text);
		four_my_board_text = (TextView) this.findViewById(R.id.four_my_board_text);
		four_my_comment_text = (TextView) this.findViewById(R.id.four_my_comment_text);
		four_my_likes_text = (TextView) this.findViewById(R.id.four_my_likes_text);
		for_my_pic_bgimage=(ImageView) this.findViewById(R.id.for_my_pic_bgimage);
		four_my_share=(RelativeLayout) this.findViewById(R.id.four_my_share);
		four_show_share_view = this.findViewById(R.id.four_show_share_view);
		// The mode is chosen by the extra alone: any non-null "other_uid" shows that user's
		// profile, whatever the signed-in state.
		if (this.getIntent().getStringExtra("other_uid") != null) {
			otherUid = this.getIntent().getStringExtra("other_uid");
			otherUsername = this.getIntent().getStringExtra("other_username");
			// The "small" image fills the background view and the "middle" image fills the
			// circular avatar; the own-profile branch loads them the same way.
			ImageLoader.getInstance(FourActivity.this).addTask(CommonUtil.getImageUrl(otherUid,"small"), for_my_pic_bgimage);
			ImageLoader.getInstance(FourActivity.this).addTask(CommonUtil.getImageUrl(otherUid,"middle"), four_my_pic);
			four_my_name.setText(otherUsername);
			four_back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					FourActivity.this.finish();
					FourActivity.this.overridePendingTransition(R.anim.alpha_have_have,R.anim.alpha_have_none);
				}
			});
			// Without a network the profile request is skipped, and the registration time keeps
			// whatever the layout holds.
			if(commonUtil.isNetworkAvailable()){
				new GetInfoList().execute(otherUid);
			}
			four_login_on.setVisibility(View.VISIBLE);
			four_back.setVisibility(View.VISIBLE);
			// Settings are hidden here, and the section labels are switched to wording about the
			// other user.
			four_my_set.setVisibility(View.GONE);
			four_title.setText("TA的资料");
			four_my_post_text.setText("TA的发布");
			four_my_board_text.setText("TA的看板");
			four_my_comment_text.setText("TA的评论");
			four_my_likes_text.setText("TA赞过的");
		} else {
			// Not signed in: the login prompt replaces the profile scroll view, and its buttons
			// open login, phone registration or settings.
			if (uid.equals("")) {
				four_no_login.setVisibility(View.VISIBLE);
				four_set.setVisibility(View.VISIBLE);
				four_login_on.setVisibility(View.GONE);
				four_login_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(FourActivity.this,LoginActivity.class);
						FourActivity.this.startActivity(intent);
					}
				});
				four_register_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(FourActivity.this,RegisterPhone.class);
						FourActivity.this.startActivity(intent);
					}
				});
				four_set.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						FourActivity.this.startActivity(new Intent(FourActivity.this,SettingActivity.class));
					}
				});
			} else {
				ImageLoader.getInstance(FourActivity.this).addTask(CommonUtil.getImageUrl(uid,"small"), for_my_pic_bgimage);
				ImageLoader.getInstance(FourActivity.this).addTask(CommonUtil.getImageUrl(uid,"middle"), four_my_pic);
				four_my_name.setText(username);
				if(commonUtil.isNetworkAvailable()){
				new GetInfoList().execute(uid);
				}
				four_login_on.setVisibility(View.VISIBLE);
				four_no_login.setVisibility(View.GONE);
				four_set.setVisibility(View.GONE);
				four_my_share.setVisibility(View.VISIBLE);
				four_my_share.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						new SharePopup(FourActivity.this,
								"SampleApp","创业者的聚集地", CommonUtil.SHARE_IMAGE,
								"http://forum.example/forum.php",
								four_show_share_view);
					}
				});
				// The avatar photo menu is wired only on this branch, so guests and other-user
				// profiles get no avatar tap handler.
				getMenu();
				
			}
			// Attached in both own-profile branches; in other-user mode this row is hidden and
			// gets no listener.
			four_my_set.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					FourActivity.this.startActivity(new Intent(FourActivity.this,SettingActivity.class));
				}
			});
		}
		// All four list rows work the same way: "otherUid" is put only in other-user mode, so an
		// intent without it opens the signed-in user's own list.
		four_my_post.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			Intent intent= new Intent(FourActivity.this,MyPostActivity.class);
			if(!otherUid.equals("")){
				intent.putExtra("otherUid", otherUid);
			}
			FourActivity.this.startActivity(intent);
			}
		});
		four_my_board.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			Intent intent= new Intent(FourActivity.this,MyBoardActivity.class);
			if(!otherUid.equals("")){
				intent.putExtra("otherUid", otherUid);
			}
			FourActivity.this.startActivity(intent);
			}
		});
		four_my_comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			Intent intent= new Intent(FourActivity.this,MyCommentActivity.class);
			if(!otherUid.equals("")){
				intent.putExtra("otherUid", otherUid);
			}
			FourActivity.this.startActivity(intent);
			}
		});
		four_my_likes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			Intent intent= new Intent(FourActivity.this,MyLikesActivity.class);
			if(!otherUid.equals("")){
				intent.putExtra("otherUid", otherUid);
			}
			FourActivity.this.startActivity(intent);
			}
		});
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the fade-out animation after the default back handling finishes the activity.
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.alpha_have_none);
	}
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp=getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// For example, uid was "" at creation and LoginActivity has since stored a uid; the values
		// differ, so initAttr rebuilds the views in signed-in mode.
		if(!uid.equals(sp.getString("uid", ""))){
			initAttr();
		}
		// In own-profile mode the avatar is requested again on every resume, so a picture changed
		// elsewhere shows up.
		if(otherUid.equals("")){
			uid =  sp.getString("uid", "");
			String ImageUrl = CommonUtil.getImageUrl(uid,"middle");
			ImageLoader.getInstance(FourActivity.this).addTask(ImageUrl, four_my_pic);
		}
		MobclickAgent.onResume(this);
	}
	 /**
	  * Builds a popup of full screen width and a third of its height (1080x1920 pixels gives
	  * 1080x640), and sets an avatar tap that shows an AlertDialog with the same gallery and
	  * camera choices.
	  */
	 private void getMenu() {
	        View view = getLayoutInflater().inflate(R.layout.image_menu, null);
	        DisplayMetrics dm = new DisplayMetrics();
	        dm = getResources().getDisplayMetrics();
	        int screenWidthDip = dm.widthPixels;
	        int screenHeightDip = dm.heightPixels;
	        pw = new PopupWindow(view, screenWidthDip, screenHeightDip / 3);
	        // 需要设置一下此参数，点击外边可消失
	        pw.setBackgroundDrawable(new BitmapDrawable());
	        // 设置点击窗口外边窗口消失
	        pw.setOutsideTouchable(true);
	        // 设置此参数获得焦点，否则无法点击
	        pw.setFocusable(true);
	        four_my_pic.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A fresh menu view is inflated on every tap, so each dialog has its own
					// buttons whose handlers dismiss that same dialog.
					View view = getLayoutInflater().inflate(R.layout.image_menu, null);
					AlertDialog.Builder builder=new AlertDialog.Builder(FourActivity.this);
					final AlertDialog dialog=builder.create();
					dialog.setView(view, 0, 0, 0, 0);
					 // With no network nothing happens; with a network, a guest is sent to
					 // LoginActivity instead of seeing the menu.
					 if (commonUtil.isNetworkAvailable()) {
							if(!uid.equals("")){
								 dialog.show();
							}else {
								Intent intent=new Intent(FourActivity.this, LoginActivity.class);
								FourActivity.this.startActivity(intent);
							}
						  }
					 native_image = (Button) view.findViewById(R.id.native_image);
				        native_image.setOnClickListener(new OnClickListener() {

				            @Override
				            public void onClick(View v) {
				                Intent intent = new Intent(Intent.ACTION_PICK, null);
				                intent.setDataAndType(
				                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				                        IMAGE_UNSPECIFIED);
				                // The picked image's URI comes back in the result intent, and
				                // onActivityResult hands it to startPhotoZoom.
				                startActivityForResult(intent, FourActivity.PHOTOZOOM);
				                dialog.dismiss();
				            }
				        });

				        photo_image = (Button) view.findViewById(R.id.photo_image);
				        photo_image.setOnClickListener(new OnClickListener() {

				            @Override
				            public void onClick(View v) {
				                Intent intent = new Intent(
				                        MediaStore.ACTION_IMAGE_CAPTURE);
				                // 指定调用相机拍照后照片的存储路径
				                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
				                                                        TMP_IMAGE_FILE_NAME)));
						        startActivityForResult(intent, PHOTOHRAPH);
						        dialog.dismiss();
				            }
				        });
				}
			});
	        // The same two actions are bound to the popup window's own view; they dismiss pw
	        // instead of a dialog.
	        native_image = (Button) view.findViewById(R.id.native_image);
	        native_image.setOnClickListener(new OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                Intent intent = new Intent(Intent.ACTION_PICK, null);
	                intent.setDataAndType(
	                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	                        IMAGE_UNSPECIFIED);
	                startActivityForResult(intent, FourActivity.PHOTOZOOM);
	                pw.dismiss();
	            }
	        });

	        photo_image = (Button) view.findViewById(R.id.photo_image);
	        photo_image.setOnClickListener(new OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                Intent intent = new Intent(
	                        MediaStore.ACTION_IMAGE_CAPTURE);
	                // 指定调用相机拍照后照片的存储路径
	                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
	                                                        TMP_IMAGE_FILE_NAME)));
			        startActivityForResult(intent, PHOTOHRAPH);
			        pw.dismiss();
	            }
	        });

	    }
	 /**
	  * Request codes that onActivityResult uses to tell the camera, gallery and crop results
	  * apart.
	  */
	 public static final int PHOTOHRAPH = 1;// 拍照
	 public static final int PHOTOZOOM = 2; // 缩放
	 public static final int PHOTORESOULT = 3;// 结果
	 public static final String IMAGE_UNSPECIFIED = "image/*";
	 /**
	  * Equal to Activity.RESULT_CANCELED, which is 0, so onActivityResult treats a result code of
	  * 0 as a cancel.
	  */
	 public static final int NONE = 0;
	 private static final String TMP_IMAGE_FILE_NAME = "temp.jpg";
	 /**
	  * Built by string concatenation of the data directory, CommonUtil.UPDATA_PHOTO and
	  * "temp.jpg"; uploadFiles reads the upload body from this path.
	  */
	 private String uploadFile = Environment.getDataDirectory()+CommonUtil.UPDATA_PHOTO+"temp.jpg";
	 @SuppressWarnings("resource")
	private void uploadFiles() {
		 try {
				String boundary = "*****";
				HttpURLConnection con = (HttpURLConnection) new URL(CommonUtil.SERVER_IP+
						"forum.php?mod=uploadphoto_android&formhash="+formhash).openConnection();
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
				con.setRequestProperty("Charset", "UTF-8");
				// 指定为form表单POST提交方式
				con.setRequestProperty("enctype",
						"multipart/form-data;boundary=" + boundary);
				// The session cookie saved in cookie.txt identifies the user; it is an empty
				// string when that file cannot be read.
				con.setRequestProperty("Cookie", getCookie2());
				DataOutputStream ds = new DataOutputStream(
						con.getOutputStream());
				FileInputStream fStream = new FileInputStream(uploadFile);
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];

				int length = -1;
				// The request body is the file's bytes, copied in chunks of up to 1024 bytes.
				while ((length = fStream.read(buffer)) != -1) {
					ds.write(buffer, 0, length);
				}
				fStream.close();
				ds.flush();
				// 取得服务器的返回
				InputStream is = con.getInputStream();
				StringBuffer b = new StringBuffer();
				int ch;
				while ((ch = is.read()) != -1) {
					b.append((char) ch);
				}
				// 更换头像后，删除以前的缓存头像
				ImageFileCache cache = new ImageFileCache();
				String userImageUrl = CommonUtil.getImageUrl(uid,"middle");
				String convertName = cache
						.convertUrlToFileName(userImageUrl);
				// The cache file name comes from ImageFileCache for the same "middle" URL the
				// ImageLoader requests, so deleting it makes the next load fetch the new avatar.
				String path = Environment.getExternalStorageDirectory()
						.getPath() + CommonUtil.CREATE_FOLDER + "/ImgCach/" + convertName;
				File file2 = new File(path);
				file2.delete();
				// Views may be changed only on the UI thread, so the new bitmap is posted there.
				runOnUiThread(new Runnable() {
					public void run() {
						four_my_pic.setImageBitmap(lastPhoto);
					}
				});
				ds.close();
			} catch (Exception e) {
	     }
	 }
	 /** Sends the cropped avatar off the UI thread. */
	 class UploadPhoto extends AsyncTask<String, String, String> {
		 @Override
		 protected String doInBackground(String... args) {
			 uploadFiles();
			 return null;
		 }
	 }
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        // 结果码不等于取消时候
	        if (resultCode != NONE) {
	            // The camera result is handled before the null-data check because its image goes
	            // to the file named in EXTRA_OUTPUT.
	            if (requestCode == PHOTOHRAPH) {
	                // 设置文件保存路径


	                File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
	                startPhotoZoom(Uri.fromFile(picture));
	            }

	            // A null intent stops processing here, so super.onActivityResult is not reached in
	            // that case.
	            if (data == null)
	                return;

	            // 读取相册缩放图片
	            if (requestCode == PHOTOZOOM) {
	                startPhotoZoom(data.getData());
	            }
	            // 处理结果
	            if (requestCode == PHOTORESOULT) {
	                Bundle extras = data.getExtras();
	                // startPhotoZoom asks for return-data, so the cropped 200x200 bitmap arrives
	                // inline under the "data" key.
	                if (extras != null && extras.getParcelable("data") != null) {
	                    lastPhoto = extras.getParcelable("data");
	                    extras.getParcelable("data");

	                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
	            		// Encoded as JPEG at quality 75 before being written to the upload file.
	            		lastPhoto.compress(Bitmap.CompressFormat.JPEG, 75, stream);
	            		byte[] byteArray = stream.toByteArray();
	            		// The parent directory is not created here, so the write only works if it
	            		// already exists; failures are only printed.
	            		File file = new File(Environment.getDataDirectory() + CommonUtil.UPDATA_PHOTO,"temp.jpg");
	            		try {
	            			FileOutputStream fos = new FileOutputStream(file);
	            			BufferedOutputStream bos = new BufferedOutputStream(fos);
	            			bos.write(byteArray);
	            			if (stream != null) {
	            				stream.close();
	            			}
	            			if (bos != null) {
	            				bos.close();
	            			}
	            			if (fos != null) {
	            				fos.close();
	            			}
	            		} catch (FileNotFoundException e) {
	            			e.printStackTrace();
	            		} catch (IOException e) {
	            			e.printStackTrace();
	            		}
	            		// The upload starts after the write attempt, and uploadFiles reads the
	            		// file back from uploadFile.
	            		new UploadPhoto().execute();
	                }
	            }
	            super.onActivityResult(requestCode, resultCode, data);
	        }
	    }
	public void startPhotoZoom(Uri uri) {
		// Starts the system crop activity with a 1:1 aspect ratio and a 200x200 output, and
		// returns the bitmap in extras under the PHOTORESOULT request code.
		Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);
        
        startActivityForResult(intent,PHOTORESOULT);
	}
	@SuppressLint("NewApi")
	private void init() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
	}
	/**
	 * Returns the contents of the app's private cookie.txt, or an empty string when the file is
	 * missing or cannot be read.
	 */
	private String getCookie2() {
		InputStream is;
		try {
			is = openFileInput("cookie.txt");
			return readInputStream(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Reads in chunks of up to 1024 bytes until read returns zero or less, closes the input, and
	 * decodes the bytes with the platform default charset.
	 */
	private String readInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int len = 0;
		while ((len = is.read(buff)) > 0) {
			bos.write(buff, 0, len);
		}
		bos.flush();
		is.close();
		bos.close();
		return bos.toString();
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * 获取信息数据
	 *
	 */
	class GetInfoList extends AsyncTask<String, String, String> {
		/**
		 * False only when no JSON came back; it is read in onPostExecute to choose between showing
		 * the result and calling commonUtil.setNetworkMethod.
		 */
		boolean Net = true;
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+
					"home.php?mod=space&do=profile&uid="+ params[0]+"&from=space&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET",
					param);
			if (json == null) {
				Net = false;
				return null;
			} else {
				String regdata="";
				try {
					JSONObject data = json.getJSONObject("data");
					// Written on the background thread and read later by uploadFiles.
					formhash=data.getString("formhash");
					regdata =data.get("regdate").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return regdata;
			}
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net) {
				// Runs on the UI thread, so the view can be set directly.
				four_my_registertime.setText(result);
			}else {
				commonUtil.setNetworkMethod();
			}
		}
	}
}
