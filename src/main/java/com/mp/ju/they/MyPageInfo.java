/*
 * Shows and edits the current user's profile: name, self-introduction, company, position and
 * avatar. onCreate installs StrictMode policies, binds the views and, when online, runs
 * GetInfoList to fetch the profile, fill the fields and store formhash for later posts. Text
 * fields are edited in MyPageInfoIntro, whose result code (1111, 2222 or 3333) tells
 * onActivityResult which field to update and post through DoSubmitIntro, keyed by the shared
 * submitType field. The avatar path runs from the popup in showUploadPhoto through a camera shot
 * or gallery pick, a square crop, a JPEG written to local storage and UploadPhoto, which posts
 * that file and pushes the new bitmap to image views here and on other screens.
 */
package com.mp.ju.they;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.IndexMainActivity;
import com.mp.ju.R;
import com.mp.ju.me.Me;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageFileCache;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.JSONParser;
import com.zhuge.analysis.stat.ZhugeSDK;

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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料修改
 * */
public class MyPageInfo extends Activity{

	private ImageView my_page_info_back;					//返回按钮,
	private ImageView my_page_info_photo;					//头部头像
	private RelativeLayout my_page_info_photo_layout;		//头像修改
	private RelativeLayout my_page_info_intro_layout;		//自我介绍
	private RelativeLayout my_page_info_company_layout;		//公司
	private RelativeLayout my_page_info_posi_layout;		//职位
	private TextView my_page_info_name;						//名称
	private TextView my_page_info_intro;					//自我介绍
	private TextView my_page_info_company;					//公司名
	private TextView my_page_info_posi;						//工作职位
	
	/**
	 * Shared by GetInfoList and DoSubmitIntro for their HTTP requests.
	 */
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);
	/**
	 * Filled by GetInfoList; until that finishes it is empty, so an edit or upload made before the
	 * profile loads sends an empty formhash.
	 */
	private String formhash="";									//数据提交
	/**
	 * Form field name ("bio", "company" or "position") set in onActivityResult just before a
	 * DoSubmitIntro is started; the task reads it only when it runs.
	 */
	private String submitType="";								//提交类型
	private String uid="";
	private String username="";									//用户名
	private String bio="";										//自我介绍
	private String company="";									//公司
	private String posi="";										//　工作职位
	/**
	 * Built by plain string concatenation, so whether a separator appears before temp.jpg depends
	 * on how CommonUtil.UPDATA_PHOTO ends.
	 */
	private String uploadFile = Environment.getDataDirectory()+CommonUtil.UPDATA_PHOTO+"temp.jpg";
	
	//以下是上传头像用到的常量
	public static final int NONE = 0;//取消
    /**
     * Request codes for the avatar flow: PHOTOHRAPH for the camera, PHOTOZOOM for the gallery
     * pick, PHOTORESOULT for the crop. NONE is 0, the same value as Activity.RESULT_CANCELED, and
     * is compared with result codes rather than request codes.
     */
    public static final int PHOTOHRAPH = 1;//拍照上传
    public static final int PHOTOZOOM = 2; // 相册中选取后裁剪
    public static final int PHOTORESOULT = 3;// 裁剪后得到结果
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Set from the crop result in onActivityResult and read on the UI thread once uploadFiles gets
     * a response.
     */
    private Bitmap lastPhoto;//裁剪后待上传的头像
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView so the StrictMode policies already apply to layout inflation
		// and to the profile request.
		init();
		setContentView(R.layout.my_page_info);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		// When offline no request is made and the fields stay empty; this screen does not retry.
		if(commonUtil.isNetworkAvailable())
	        new GetInfoList().execute();
		
	}
	private void initAttr(){
		Intent intent = getIntent();
		uid = intent.getStringExtra("uid");
		my_page_info_back = (ImageView)findViewById(R.id.my_page_info_back);
		my_page_info_photo = (ImageView)findViewById(R.id.my_page_info_photo);
		my_page_info_photo_layout = (RelativeLayout)findViewById(R.id.my_page_info_photo_layout);
		my_page_info_intro_layout = (RelativeLayout)findViewById(R.id.my_page_info_intro_layout);
		my_page_info_company_layout = (RelativeLayout)findViewById(R.id.my_page_info_company_layout);
		my_page_info_posi_layout = (RelativeLayout)findViewById(R.id.my_page_info_posi_layout);
		my_page_info_name = (TextView)findViewById(R.id.my_page_info_name);
		my_page_info_intro = (TextView)findViewById(R.id.my_page_info_intro);
		my_page_info_company = (TextView)findViewById(R.id.my_page_info_company);
		my_page_info_posi = (TextView)findViewById(R.id.my_page_info_posi);
		
		// Every view gets its own DoClickListener instance; the listener picks its action from the
		// clicked view's id.
		my_page_info_photo_layout.setOnClickListener(new DoClickListener());
		my_page_info_intro_layout.setOnClickListener(new DoClickListener());
		my_page_info_company_layout.setOnClickListener(new DoClickListener());
		my_page_info_posi_layout.setOnClickListener(new DoClickListener());
		my_page_info_back.setOnClickListener(new DoClickListener());
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Logs the same analytics event as the on-screen back button in DoClickListener.
		ZhugeSDK.getInstance().onEvent(this,"我的页点击系统退出个人资料页按钮");
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	// 更换头像,提供更换的方法
		private void showUploadPhoto() {
			View menu = LayoutInflater.from(this).inflate(R.layout.uploadphoto, null);
			final PopupWindow pop = new PopupWindow(menu, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,false);
			// Making the popup focusable lets it take key events, so the back key closes it
			// instead of this activity.
			pop.setFocusable(true);
			pop.setAnimationStyle(R.style.pop_anim);
			pop.showAtLocation(menu, Gravity.BOTTOM, 0, 0);
			
			RelativeLayout upload_photo_layout = (RelativeLayout)menu.findViewById(R.id.upload_photo_layout);
			TextView upload_photo_native = (TextView)menu.findViewById(R.id.upload_photo_native);
			TextView upload_photo_camera = (TextView)menu.findViewById(R.id.upload_photo_camera);
			TextView upload_photo_cancel = (TextView)menu.findViewById(R.id.upload_photo_cancel);
			
			// This layout fills the popup, so a tap outside the option buttons dismisses it.
			upload_photo_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					pop.dismiss();
				}
			});
			upload_photo_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					pop.dismiss();
				}
			});
			 // 选择"从本地相册中获取图片"之后的响应
	        upload_photo_native.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					
					 // The picked image's content Uri comes back in data.getData() and is cropped
					 // in the PHOTOZOOM branch of onActivityResult.
					 Intent intent = new Intent(Intent.ACTION_PICK, null);
					 intent.setDataAndType(Media.EXTERNAL_CONTENT_URI,
	                         IMAGE_UNSPECIFIED);
					 startActivityForResult(intent, PHOTOZOOM); 
					pop.dismiss();
				}
			});
	        // 选择"拍照上传"之后的响应
	        upload_photo_camera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
			        Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			        // The camera writes the full image to temp.jpg in the external storage root;
			        // request code 1 equals PHOTOHRAPH, whose branch reads that same file back.
			        intent2.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
			                        .getExternalStorageDirectory(), "temp.jpg")));
			        startActivityForResult(intent2, 1);
					pop.dismiss();
				}
			});
		}
		// 上传头像
		private void uploadFiles() {
			// Every exception from connecting, reading the file or reading the response is caught
			// at the end and ignored, so a failed upload leaves all views unchanged.
			try {
				String boundary = "*****";
				// The session is carried by the Cookie header from cookie.txt, and formhash goes
				// in the query string.
				URL url = new URL(CommonUtil.SERVER_IP+"forum.php?mod=uploadphoto_android&formhash="+formhash);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setDoInput(true);
				con.setDoOutput(true);
				con.setUseCaches(false);
				//使用post方法
				con.setRequestMethod("POST");
				con.setRequestProperty("Connection", "Keep-Alive");
				con.setRequestProperty("Charset", "UTF-8");
				con.setRequestProperty("enctype", "multipart/form-data;boundary="+boundary);
				con.setRequestProperty("Cookie", getCookie2());
				DataOutputStream ds = new DataOutputStream(con.getOutputStream());
				//发送文件数据
				FileInputStream fStream = new FileInputStream(uploadFile);
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];
				int length = -1;
				//发送显示图片到服务器
				while((length = fStream.read(buffer)) != -1){
					ds.write(buffer, 0, length);
				}
				fStream.close();
				ds.flush();
				// Waits for the server's answer and reads it to the end, turning each byte into
				// one char, before any view is updated.
				InputStream is = con.getInputStream();
			
				StringBuffer b = new StringBuffer();
				int ch;
				while((ch = is.read())!=-1){
					b.append((char)ch);
				}
				//更新图片
				ImageFileCache cache = new ImageFileCache();
				String userImageUrl = CommonUtil.getImageUrl(uid, "middle");
				String convertName = cache.convertUrlToFileName(userImageUrl);
				String path = Environment.getExternalStorageDirectory().getPath()+CommonUtil.CREATE_FOLDER +"/ImgCach/"+ convertName;
				File file = new File(path);
				file.delete();
				
				// uploadFiles runs inside UploadPhoto.doInBackground, so the image views have to
				// be updated on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							my_page_info_photo.setImageBitmap(lastPhoto);
							// These static views belong to other screens and must already exist,
							// otherwise the NullPointerException is swallowed here.
							Me.me_userphoto.setImageBitmap(lastPhoto);
							IndexMainActivity.index_main_module1_image.setImageBitmap(lastPhoto);
						} catch (NullPointerException e) {
						}
					}
				});
				
				ds.close();
			
			} catch (Exception e) {
			}
		}

	    /**
	     * 裁剪图片方法实现
	     * 
	     * @param uri
	     */
	    public void startPhotoZoom(Uri uri) {
	        // Asks for a 1:1 crop scaled to 200x200. "return-data" makes the crop send back the
	        // bitmap in the result's "data" extra, which the PHOTORESOULT branch reads.
	        Intent intent = new Intent("com.android.camera.action.CROP");
	        intent.setDataAndType(uri, "image/*");

	        intent.putExtra("crop", "true");
	        // aspectX , aspectY :宽高的比例
	        intent.putExtra("aspectX", 1);
	        intent.putExtra("aspectY", 1);

	        // outputX , outputY : 裁剪图片宽高
	        intent.putExtra("outputX", 200);
	        intent.putExtra("outputY", 200);
	        intent.putExtra("return-data", true);
	        startActivityForResult(intent, PHOTORESOULT);
	    }
	
	    @SuppressLint("NewApi")
		private void init(){
	    	// On this thread, disk and network access on the main thread are only logged. Under
	    	// the VM policy a leaked SQLite object kills the process.
	    	StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
	    	     .detectDiskReads()
	    	     .detectDiskWrites()
	    	     .detectNetwork()   // or .detectAll() for all detectable problems
	    	     .penaltyLog()
	    	     .build());
	    	StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
	    	     .detectLeakedSqlLiteObjects()
	    	     .penaltyLog()
	    	     .penaltyDeath()
	    	     .build());
	    	
	    }
	    
	    /**
	     * Reads the session cookie from the app's private cookie.txt and returns "" when the file
	     * is missing or unreadable.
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
		 * Reads until read returns 0 or less, closes the input and decodes the bytes with the
		 * platform's default charset.
		 */
		private String readInputStream(InputStream is) throws IOException{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int len = 0;
			byte[] buff = new byte[1024];
			while ((len = is.read(buff))>0) {
				bos.write(buff, 0, len);
			}
			bos.flush();
			is.close();
			bos.close();
			return bos.toString();
		}
	    
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        
	    	// Any cancelled child, whether camera, gallery, crop or editor, stops here.
	    	if (resultCode == NONE)
	            return;
	        // This branch comes before the null check on data because, with EXTRA_OUTPUT set, the
	        // camera result can arrive without data.
	        if (requestCode == PHOTOHRAPH) {//拍照上传
	            // 设置文件保存路径这里放在跟目录下
	            File picture = new File(Environment.getExternalStorageDirectory()
	                    + "/temp.jpg");
	            startPhotoZoom(Uri.fromFile(picture));
	        }

	        // The editor always returns an Intent, so its results get past this check.
	        if (data == null)
	            return;

	        // 读取相册缩放图片
	        if (requestCode == PHOTOZOOM) {
	            startPhotoZoom(data.getData());
	        }
	        // 处理结果
	        if (requestCode == PHOTORESOULT) {
	            Bundle extras = data.getExtras();
	            if (extras != null && extras.getParcelable("data") != null) {
	                lastPhoto = (Bitmap) extras.getParcelable("data");
	                extras.getParcelable("data");
	                
	                ByteArrayOutputStream stream = new ByteArrayOutputStream();
	                
	                // A 200x200 crop compressed at JPEG quality 75, written to temp.jpg under the
	                // data directory and CommonUtil.UPDATA_PHOTO, the same pieces uploadFile is
	                // built from.
	                lastPhoto.compress(Bitmap.CompressFormat.JPEG, 75, stream);
	                byte[] byteArray = stream.toByteArray();
	                
	                File file = new File(Environment.getDataDirectory()+CommonUtil.UPDATA_PHOTO, "temp.jpg");
	    			FileOutputStream fos;
	    			try {
	    				fos = new FileOutputStream(file);
	    				BufferedOutputStream bos = new BufferedOutputStream(fos);
	    				bos.write(byteArray);
	    				if(stream != null){
	    					stream.close();
	    				}
	    				if(bos != null){
	    					bos.close();
	    				}
	    				if(fos != null){
	    					fos.close();
	    				}
	    			} catch (FileNotFoundException e) {
	    				e.printStackTrace();
	    			} catch (IOException e) {
	    				e.printStackTrace();
	    			}
	                // Hands off to UploadPhoto, which posts the file and then shows lastPhoto.
	                new UploadPhoto().execute();
	                
	            }
	        }
	        
	        //处理编辑页面返回的内容
	        if(resultCode == 1111){
	        	my_page_info_intro.setText(data.getStringExtra("message"));
	        	submitType = "bio";
	        	if(commonUtil.isNetworkAvailable())
	        		new DoSubmitIntro().execute(data.getStringExtra("message"));
	        }
	        if(resultCode == 2222){
	        	my_page_info_company.setText(data.getStringExtra("message"));
	        	submitType = "company";
	        	if(commonUtil.isNetworkAvailable())
	        		new DoSubmitIntro().execute(data.getStringExtra("message"));
	        	
	        	// Rebuilds the subtitle on the Me screen; for example, company "A" and position
	        	// "B" give "A · B". Me.me_userintro is a static view and must already exist.
	        	Me.me_userintro.setText(my_page_info_company.getText().toString()+" · "+my_page_info_posi.getText().toString());
	        	
	        }
	        if(resultCode == 3333){
	        	my_page_info_posi.setText(data.getStringExtra("message"));
	        	submitType = "position";
	        	if(commonUtil.isNetworkAvailable())
	        		new DoSubmitIntro().execute(data.getStringExtra("message"));
	        	
	        	Me.me_userintro.setText(my_page_info_company.getText().toString()+" · "+my_page_info_posi.getText().toString());
	        }
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	class DoClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			// Only the three edit cases use this intent.
			Intent intent = new Intent(MyPageInfo.this,MyPageInfoIntro.class);
			switch(view.getId()){
			case R.id.my_page_info_back:
				ZhugeSDK.getInstance().onEvent(MyPageInfo.this,"我的页点击系统退出个人资料页按钮");
				MyPageInfo.this.finish();
				MyPageInfo.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				break;
			case R.id.my_page_info_photo_layout:
				showUploadPhoto();
				break;
			case R.id.my_page_info_intro_layout:
				intent.putExtra("message", my_page_info_intro.getText().toString());
				intent.putExtra("title","自我介绍");
				// The same code is the request code and the extra that MyPageInfoIntro returns as
				// its result code.
				intent.putExtra("resultCode", 1111);
				MyPageInfo.this.startActivityForResult(intent,1111);
				break;
			case R.id.my_page_info_company_layout:
				intent.putExtra("message", my_page_info_company.getText().toString());
				intent.putExtra("title","公司");
				intent.putExtra("resultCode", 2222);
				MyPageInfo.this.startActivityForResult(intent,2222);
				break;
			case R.id.my_page_info_posi_layout:
				intent.putExtra("message", my_page_info_posi.getText().toString());
				intent.putExtra("title","职位");
				intent.putExtra("resultCode", 3333);
				MyPageInfo.this.startActivityForResult(intent,3333);
				break;
			}
		}
	}
	
	/** Sends the cropped avatar off the UI thread. */
	class UploadPhoto extends AsyncTask<String,String,String>{
		@Override
		protected String doInBackground(String... arg0) {
			// The result is ignored; nothing runs in onPostExecute.
			uploadFiles();
			return null;
		}
	}
	/**
	 * Posts a single profile field named by submitType, with the value in arg0[0]. The same value
	 * is also placed, encoded, in the editkey query parameter. The server response is ignored.
	 */
	class DoSubmitIntro extends AsyncTask<String,String,String>{

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash",formhash));
			params.add(new BasicNameValuePair("profilesubmit","1"));
			// submitType is read when this runs, so the field name is whatever onActivityResult
			// set last.
			params.add(new BasicNameValuePair(submitType,arg0[0]));
			String url = CommonUtil.SERVER_IP+"home.php?mod=spacecp&ac=profile&op=base&androidflag=1&editkey="+Uri.encode(arg0[0]);
			jp.makeHttpRequest(url,"POST",params);
			return null;
		}
	}
	class GetInfoList extends AsyncTask<String,String,String>{
		
		/**
		 * Becomes false only when no JSON came back. A JSON error keeps it true, so onPostExecute
		 * still shows whatever was parsed.
		 */
		boolean Net = true;						//当前网络状态
	    		@Override
	    		protected String doInBackground(String... params) {
	        List<NameValuePair> param = new ArrayList<NameValuePair>();							//设置url
	        String url = CommonUtil.SERVER_IP+"home.php?mod=space&do=profile&uid="+uid+"&from=space&androidflag=1";		
	        JSONObject json = jp.makeHttpRequest(url,"GET",param);
	        if(json == null){
	        	Net = false;
	        }else{	        	
		        try {
		            JSONObject data = json.getJSONObject("data");
	            	// Fields are read in order, and the first missing key stops the parse; for
	            	// example, a missing "company" leaves position and bio at their earlier
	            	// values, "" on first load.
	            	formhash = data.getString("formhash");
		        	username = data.getString("username");
		        	JSONObject profile = data.getJSONObject("profile");
		        	JSONObject companyO = profile.getJSONObject("company");
		        	company = companyO.getString("value");
		        	JSONObject positionO = profile.getJSONObject("position");
		        	posi = positionO.getString("value");
		        	JSONObject bioO = profile.getJSONObject("bio");
		        	bio = bioO.getString("value");
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        }
	        return null;
	    }
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        if(Net){
	        	// The placeholder shows until ImageLoader delivers the middle-size avatar for uid.
	        	my_page_info_photo.setImageResource(R.drawable.noavatar_small);
	        	ImageLoader.getInstance(MyPageInfo.this).addTask(CommonUtil.getImageUrl(uid, "middle"),my_page_info_photo);
	        	my_page_info_name.setText(username);
	        	my_page_info_intro.setText(bio);
	        	my_page_info_company.setText(company);
	        	my_page_info_posi.setText(posi);
	        }else{
	        	commonUtil.setNetworkMethod();
	        }
	    }
	}

}
