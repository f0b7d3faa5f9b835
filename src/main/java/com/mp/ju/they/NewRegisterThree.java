/*
 * Runs the last registration step: it reads a phone number from the starting Intent, fetches
 * hidden form fields from the server, checks the name, password, company and position, posts the
 * registration, then logs in with the same name and password and opens IndexTab. The server calls
 * run in AsyncTask subclasses that share the activity's string fields. GetHidden fills formhash,
 * referer, regsubmit and the server-supplied field names, and DoSubmit then uses those names as
 * its parameter keys. GetLoginHidden refreshes formhash before DoLoginSubmit posts the login. An
 * optional avatar goes from gallery or camera through a crop request and is saved as a JPEG, and
 * UploadPhoto sends it with the cookie read from cookie.txt.
 */
package com.mp.ju.they;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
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

public class NewRegisterThree extends Activity {

	private ImageView new_register_three_back,new_register_three_photo;
	private LinearLayout new_register_three_upload;
	private EditText new_register_three_name,new_register_three_pass,new_register_three_company,new_register_three_position;
	private TextView new_register_three_next;
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp = new JSONParser(this);
	/**
	 * Overlay that DoSubmit makes visible; the failure branches hide it, and the login chain hides
	 * it when it ends.
	 */
	private RelativeLayout new_register_three_dialog;
	
	/**
	 * Phone number from the "phone" Intent extra, or null if the caller did not supply it; it is
	 * sent with the registration, saved to preferences and reported to analytics.
	 */
	private String myphone = "";
	/**
	 * Hidden register-page values posted back by DoSubmit; formhash is overwritten by
	 * GetLoginHidden and is also put in the photo upload URL.
	 */
	private String formhash = "";
	private String referer = "";
	private String regsubmit = "";

	/**
	 * These hold field names returned by the server, not user input: DoSubmit uses them as the
	 * parameter keys, so they stay empty strings until GetHidden succeeds. DoLoginSubmit later
	 * overwrites username and phone with the values from its reply.
	 */
	private String username = "";
	private String password = "";
	private String password2 = "";
	private String email = "";
	private String phone = "";
	private String company = "";
	private String position = "";
	private String truename = "";
	/**
	 * Set from the register reply, where -1, -2 and -3 choose the error toast, then replaced by
	 * the login reply and saved to preferences.
	 */
	private String uid = "";
	

	/**
	 * File that uploadFiles streams to the server; the crop result is written as temp.jpg under
	 * the data directory plus CommonUtil.UPDATA_PHOTO.
	 */
	private String uploadFile = Environment.getDataDirectory()+CommonUtil.UPDATA_PHOTO+"temp.jpg";
	
	/**
	 * NONE is 0, the same value as Activity.RESULT_CANCELED, so onActivityResult compares
	 * resultCode with it to drop a cancelled pick, capture or crop; the other three are request
	 * codes.
	 */
	public final static int NONE = 0;    
	public final static int PHOTOHRAPH = 1;// 拍照    
	public final static int PHOTOZOOM = 2; // 缩放    
	public final static int PHOTORESOULT = 3;// 结果    
	public final static String IMAGE_UNSPECIFIED = "image/*";
	
	/**
	 * Bitmap from the most recent crop, shown in the photo view and compressed into the saved
	 * JPEG.
	 */
	private Bitmap lastPhoto;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs first so that its StrictMode policies cover everything that comes after it,
		// including the GetHidden request.
		init();
		setContentView(R.layout.new_register_three);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
		
		// This is the only place GetHidden is started, and it runs only if a network is available
		// when the screen is created; otherwise the keys used by DoSubmit keep their empty
		// defaults.
		if (commonUtil.isNetworkAvailable()){
			new GetHidden().execute();
		}
	}
	
	
	private void initAttr(){
		Intent intent = this.getIntent();
		myphone = intent.getStringExtra("phone");
		
		
		new_register_three_back = (ImageView)findViewById(R.id.new_register_three_back);
		new_register_three_photo = (ImageView)findViewById(R.id.new_register_three_photo);
		new_register_three_upload = (LinearLayout)findViewById(R.id.new_register_three_upload);
		new_register_three_name = (EditText)findViewById(R.id.new_register_three_name);
		new_register_three_pass = (EditText)findViewById(R.id.new_register_three_pass);
		new_register_three_company = (EditText)findViewById(R.id.new_register_three_company);
		new_register_three_position = (EditText)findViewById(R.id.new_register_three_position);
		new_register_three_next = (TextView)findViewById(R.id.new_register_three_next);
		new_register_three_dialog = (RelativeLayout)findViewById(R.id.new_register_three_dialog);
		
		
		// A click listener makes the overlay clickable, so it takes taps that would otherwise
		// reach the form and buttons behind it while requests run.
		new_register_three_dialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		new_register_three_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right); 
			}
		});
		
		new_register_three_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showUploadPhoto();
			}
		});
		
		// Without a network the tap does nothing; a failed check shows the toast from volidate. On
		// success an analytics event is logged before DoSubmit starts.
		new_register_three_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (commonUtil.isNetworkAvailable()){
					if (volidate()){
						ZhugeSDK.getInstance().onEvent(NewRegisterThree.this, "注册登录页点击注册按钮");
						new DoSubmit().execute();
					}
				}
			}
		});
		
	}
	
	/**
	 * Checks the fields in order and stops at the first failure, showing its toast. The name must
	 * score 3 to 16 by String_length, the password must be at least 6 chars, and company and
	 * position must not be empty. Nothing is trimmed, so a company of spaces passes. Example: two
	 * ideographs score 4 and pass, while "ab" scores 2 and fails.
	 */
	private boolean volidate(){
		String rn = new_register_three_name.getText().toString();
		String rp = new_register_three_pass.getText().toString();
		String rc = new_register_three_company.getText().toString();
		String rpo = new_register_three_position.getText().toString();
		
		int nameLength = String_length(rn);
		if (nameLength < 3 || nameLength > 16){
			Toast.makeText(getApplicationContext(), "用户名只能在3-16个字符之间！", Toast.LENGTH_SHORT).show();
			return false;
		} else if (rp.length() < 6){
			Toast.makeText(getApplicationContext(), "密码不能小于6位", Toast.LENGTH_SHORT).show();
			return false;
		}else if (rc.equals("")){
			Toast.makeText(getApplicationContext(), "请填写工作单位", Toast.LENGTH_SHORT).show();
			return false;
		}else if (rpo.equals("")){
			Toast.makeText(getApplicationContext(), "请填写职位名称", Toast.LENGTH_SHORT).show();
			return false;
		}
		else return true;
	}
	// 汉字按2个字符计算
	private int String_length(String value) {      
		// Walks the string one UTF-16 char at a time: a char in the range U+4E00 to U+9FA5 adds 2,
		// and any other char adds 1. Example: "Li" followed by two ideographs gives 1+1+2+2 = 6. A
		// character outside the BMP is two chars and scores 2.
		int valueLength = 0;      
		String chinese = "[\u4e00-\u9fa5]";   
		for (int i = 0; i < value.length(); i++) { 
			String temp = value.substring(i, i + 1);         
			if (temp.matches(chinese)) {           
				valueLength += 2;         
			} else {          
				valueLength += 1;         
			}      
		}      
		return valueLength;   
	} 
	/**
	 * Overwrites cookie.txt in app-private storage with the given text and only logs errors; the
	 * call with "" after registration leaves the file empty.
	 */
	private void setCookie(String cookie){
		try {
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
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the reverse of the slide animation applied in onCreate, matching the back arrow.
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right); 
	}
	
	/**
	 * Shows a full-screen popup with three choices; tapping the background or cancel dismisses it.
	 * Both the gallery and the camera choice come back through onActivityResult, which passes the
	 * image on to startPhotoZoom.
	 */
	private void showUploadPhoto(){
		View menu = LayoutInflater.from(this).inflate(R.layout.uploadphoto, null);
		final PopupWindow pop = new PopupWindow(menu, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, false);
		// Focusable, so the popup gets touches and key events before the activity does.
		pop.setFocusable(true);
		pop.setAnimationStyle(R.style.pop_anim);
		pop.showAtLocation(menu, Gravity.BOTTOM, 0, 0);
		
		RelativeLayout upload_photo_layout = (RelativeLayout)menu.findViewById(R.id.upload_photo_layout);
		final TextView upload_photo_native = (TextView)menu.findViewById(R.id.upload_photo_native);
		final TextView upload_photo_camera = (TextView)menu.findViewById(R.id.upload_photo_camera);
		final TextView upload_photo_cancel = (TextView)menu.findViewById(R.id.upload_photo_cancel);
		upload_photo_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		upload_photo_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		
		upload_photo_native.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Gallery pick: the Uri of the chosen image comes back in the result Intent's
				// data.
				Intent intent = new Intent(Intent.ACTION_PICK, null);    
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);    
				startActivityForResult(intent, PHOTOZOOM);
				pop.dismiss();
			}
		});
		
		upload_photo_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera writes the full image to temp.jpg on external storage instead of
				// returning it in data; onActivityResult reads the same path back, so the two
				// paths must stay the same.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);     
				intent.putExtra( MediaStore.EXTRA_OUTPUT,   
						Uri.fromFile(new File( Environment .getExternalStorageDirectory(), "temp.jpg" )));   
				startActivityForResult(intent, PHOTOHRAPH);
				pop.dismiss();
			}
		});
		
	}
	
	
	/**
	 * POSTs the bytes of uploadFile to the upload endpoint, with formhash in the query string and
	 * the stored cookie as the Cookie header. The body is the file's bytes as they are, copied in
	 * 1024-byte chunks. Any exception, such as a missing file, ends the upload without a report.
	 */
	private void uploadFiles(){
		try
		{
			String boundary = "*****";
			URL url = new URL(CommonUtil.SERVER_IP+"forum.php?mod=uploadphoto_android&formhash="+formhash);

			// Open a HTTP connection to the URL
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			
			// Allow Inputs
			con.setDoInput(true);

			// Allow Outputs
			con.setDoOutput(true);

			// Don't use a cached copy.
			con.setUseCaches(false);

			// Use a post method.
			con.setRequestMethod("POST");

			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("enctype", "multipart/form-data;boundary=" + boundary);
			con.setRequestProperty("Cookie", getCookie2());

			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			FileInputStream fStream = new FileInputStream(uploadFile);
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			int length = -1;
		
			while((length = fStream.read(buffer)) != -1)
			{
				ds.write(buffer, 0, length);
			}
			
			fStream.close();
			ds.flush();

			// With HttpURLConnection, asking for the input stream is what completes the request;
			// the reply is read one byte per char.
			InputStream is = con.getInputStream();
			StringBuffer b =  new StringBuffer();
			int ch;
			while((ch = is.read()) != -1)
			{
				b.append((char)ch);
			}

			ds.close();
			
		}catch (Exception e) {
		}
	}
	
	
	/**
	 * Asks a crop activity for a 1:1 crop scaled to 200x200 and returned as a bitmap in the result
	 * extras, under request code PHOTORESOULT.
	 */
	public void startPhotoZoom(Uri uri) {  
		Intent intent = new Intent("com.android.camera.action.CROP");    
		intent.setDataAndType(uri, "image/*");    
		intent.putExtra("crop", "true");    
		intent.putExtra("aspectX", 1);     
		intent.putExtra("aspectY", 1);    
		intent.putExtra("outputX", 200);    
		intent.putExtra("outputY", 200);    
		intent.putExtra("return-data", true);    
		
		startActivityForResult(intent, PHOTORESOULT);    
	}

	
	@SuppressLint("NewApi") 
	private void init() {      
		// The thread policy only logs disk and network use on the main thread, while the VM policy
		// kills the process when it finds a leaked SQLite object.
		StrictMode.ThreadPolicy policy = new  
				StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();     
		StrictMode.setThreadPolicy(policy);   
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()     
				.detectLeakedSqlLiteObjects()     
				.penaltyLog()     
				.penaltyDeath()     
				.build());    
	}
	
	/**
	 * Returns the contents of cookie.txt, or "" when the file is missing or cannot be read;
	 * uploadFiles sends it as the Cookie header.
	 */
	private String getCookie2(){
		try {
			InputStream is = openFileInput("cookie.txt");
			String cookie = readInputStream(is);
			return cookie;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	/**
	 * Copies the stream until read returns 0 or less and closes it; the bytes are decoded with the
	 * platform default charset.
	 */
	private String readInputStream(InputStream is) throws IOException{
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
		// A cancelled result stops here whatever the request code.
		if ( resultCode == NONE)    
			return ;
		 
		// Camera results are handled before the null check on data, because with EXTRA_OUTPUT set
		// the image is in the file and data may be null.
		if(requestCode == PHOTOHRAPH){          
			File picture = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");//指定刚才保存时的相片路径   
			startPhotoZoom(Uri.fromFile(picture)); 
		}  
		if (data == null)   
			return;  
		if (requestCode == PHOTOZOOM){
			startPhotoZoom(data.getData());  
		}  
		 // Crop result: the bitmap under "data" is shown, and the upload prompt is hidden, which
		 // later makes DoLoginSubmit start UploadPhoto. The bitmap is then saved as a JPEG at
		 // quality 75.
		 if (requestCode == PHOTORESOULT) {  
			 Bundle extras = data.getExtras();   
			 if (extras != null && extras.getParcelable("data") != null) {   
				 lastPhoto = extras.getParcelable("data"); 
				 extras.getParcelable("data");   
				
				 ByteArrayOutputStream stream = new ByteArrayOutputStream();   
				 lastPhoto.compress(Bitmap.CompressFormat.JPEG, 75, stream);
				 
				 new_register_three_photo.setImageBitmap(lastPhoto);
				 new_register_three_upload.setVisibility(View.GONE);
				 
				 byte[] byteArray = stream.toByteArray();        
				 File file = new File( Environment.getDataDirectory()+CommonUtil.UPDATA_PHOTO, "temp.jpg");      
				 FileOutputStream fos;
				 
				 // Write errors are only logged, so the photo view can show a picture that was
				 // never saved.
				 try {
					 fos = new FileOutputStream(file);
					 BufferedOutputStream bos = new BufferedOutputStream(fos);
					 bos.write(byteArray);
					 if (stream != null){
						 stream.close();
					 }
					 if (bos != null){
						 bos.close();
					 }
					 if (fos != null)
						 fos.close();
				 } catch (FileNotFoundException e) {
					 e.printStackTrace();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }   
			 }     
		 }  
		 super.onActivityResult(requestCode, resultCode, data); 
    }
	
	
	//注册第一次
	class GetHidden extends AsyncTask<String, String, String>{
		/**
		 * Fetches the register page as JSON and copies the hidden values and field names into the
		 * activity fields. A null reply changes nothing. A missing key throws at that key: the
		 * values read before it are kept, and the rest stay as they were.
		 */
		boolean Net = true;
		@Override
		protected String doInBackground(String... arg0) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();		
			String url = CommonUtil.SERVER_IP+"member.php?mod=register&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			
			if (json == null) Net = false;
			else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					referer = data.getString("referer");
					regsubmit = data.getString("regsubmit");
					
					username = data.getString("username");
					password = data.getString("password");
					password2 = data.getString("password2");
					
					email = data.getString("email");
					phone = data.getString("phone");
					
					company = data.getString("company");
					position = data.getString("position");
					
					truename = data.getString("truename");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
	}
	//注册提交
	class DoSubmit extends AsyncTask<String, String, String>{
		boolean Net = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			new_register_three_dialog.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(String... arg0) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();		
			// The password goes in twice as the confirmation, and the name is sent again under the
			// truename key.
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("referer", referer));
			params.add(new BasicNameValuePair("regsubmit", regsubmit));
			params.add(new BasicNameValuePair(username, new_register_three_name.getText().toString()));
			params.add(new BasicNameValuePair(password, new_register_three_pass.getText().toString()));
			params.add(new BasicNameValuePair(password2, new_register_three_pass.getText().toString()));
			params.add(new BasicNameValuePair(phone, myphone));
			params.add(new BasicNameValuePair(company, new_register_three_company.getText().toString()));
			params.add(new BasicNameValuePair(position, new_register_three_position.getText().toString()));
			params.add(new BasicNameValuePair(truename, new_register_three_name.getText().toString()));
			
			String url = CommonUtil.SERVER_IP+"member.php?mod=register&androidflag=1&mobile=0";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String success = "";
			// A null reply sets Net to false, which onPostExecute checks before it looks at
			// result.
			if (json == null) {
				Net = false;
				success = null;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					success = data.getString("success");
					// Success "1" puts uid inside data.userinfo; otherwise uid sits directly under
					// data and gives the reason for the failure.
					if (success.equals("1")){
						JSONObject userinfo = data.getJSONObject("userinfo");
						uid = userinfo.getString("uid");
					} else uid = data.getString("uid");
					 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net){
				// A reply other than "1" counts as an error only for uid -1, -2 or -3. Any other
				// uid, including "" when a JSONException left success empty, is treated as
				// registered and goes on to login after the cookie file is emptied.
				if (result.equals("1")){
					//注册成功
					setCookie("");
					new GetLoginHidden().execute();
				}else {
					new_register_three_dialog.setVisibility(View.GONE);
					if (uid.equals("-1")){
						Toast.makeText(getApplicationContext(), "用户名包含敏感字符", Toast.LENGTH_SHORT).show();
					} else if (uid.equals("-2")){
						Toast.makeText(getApplicationContext(), "用户名包含被系统屏蔽的字符", Toast.LENGTH_SHORT).show();
					} else if (uid.equals("-3")){
						Toast.makeText(getApplicationContext(), "该用户已注册", Toast.LENGTH_SHORT).show();
					} else {
						//注册成功
						setCookie("");
						new GetLoginHidden().execute();
					}
				}
			} else {
				new_register_three_dialog.setVisibility(View.GONE);
				commonUtil.setNetworkMethod();
			}
		}
	}
	//登录第一次
	class GetLoginHidden extends AsyncTask<String, String, String>{
		/**
		 * Fetches the login page to refresh formhash and set loginreferer and loginhash.
		 * onPostExecute starts DoLoginSubmit whether or not this fetch worked, so a failure leaves
		 * the older values in place.
		 */
		boolean Net = true;
		@Override
		protected String doInBackground(String... arg0) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();		
			String url = CommonUtil.SERVER_IP+"member.php?mod=logging&action=login&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			
			if (json == null) Net = false;
			else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					loginreferer = data.getString("referer");
					loginhash = data.getString("loginhash");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			new DoLoginSubmit().execute();
		}
	}
	
	/**
	 * Set by GetLoginHidden and read only by DoLoginSubmit.
	 */
	private String loginreferer = "";
	private String loginhash = "";
	//登录提交
	class DoLoginSubmit extends AsyncTask<String, String, String>{
		/**
		 * Logs in by username with the name and password just registered. On success it saves the
		 * user to the userinfo preferences and identifies them to ZhugeSDK with an avatar URL from
		 * CommonUtil. It starts UploadPhoto if a crop hid the upload prompt, then opens IndexTab.
		 */
		boolean Net = true;
		@Override
		protected String doInBackground(String... arg0) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();		
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("referer", loginreferer));
			params.add(new BasicNameValuePair("loginhash", loginhash));
			params.add(new BasicNameValuePair("loginsubmit", "yes"));
			params.add(new BasicNameValuePair("loginfield", "username"));
			params.add(new BasicNameValuePair("username", new_register_three_name.getText().toString()));
			params.add(new BasicNameValuePair("password", new_register_three_pass.getText().toString()));
			
			String url = CommonUtil.SERVER_IP+"member.php?mod=logging&action=login&androidflag=1&mobile=0";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String success = "";
			if (json == null) {
				Net = false;
				success = null;
			} else {
				try {
					JSONObject data = json.getJSONObject("data");
					// Using get().toString() accepts success whether the reply holds it as a
					// number or a string.
					success = data.get("success").toString();
					if (success.equals("1")){
						// The reply's values replace these fields, but the saved preferences take
						// the name from the form and the phone from myphone.
						uid = data.getString("uid");
						username = data.getString("username");
						phone = data.getString("phone");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return success;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net){
				if (result.equals("1")){
					SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("uid", uid);
					edit.putString("username", new_register_three_name.getText().toString());
					edit.putString("phone", myphone);
					// commit writes synchronously, so the preferences are stored before IndexTab
					// starts.
					edit.commit();
					
					JSONObject eventObject = new JSONObject();
			        try {
			        	eventObject.put("name",new_register_three_name.getText().toString());
						eventObject.put("uid",uid);
						eventObject.put("mobile", myphone);
						eventObject.put("avatar",CommonUtil.getImageUrl(uid, "middle"));		
					} catch (JSONException e) {
						e.printStackTrace();
					}
			        ZhugeSDK zg = ZhugeSDK.getInstance();
			        zg.identify(getApplicationContext(), uid, eventObject);
			        
					//调转界面上传图片
					if (new_register_three_upload.getVisibility() == View.GONE){
						// Only onActivityResult hides the prompt, and only after a crop, so the
						// upload runs only when a photo was picked and cropped.
						new UploadPhoto().execute();
					}
					new_register_three_dialog.setVisibility(View.GONE);
					Intent intent = new Intent(NewRegisterThree.this, IndexTab.class);
					startActivity(intent);
					
					NewRegisterThree.this.finish();
					NewRegisterThree.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right); 
				}else {
					// Any reply other than "1", including "" after a JSONException, shows the
					// wrong-credentials toast.
					new_register_three_dialog.setVisibility(View.GONE);
					Toast.makeText(NewRegisterThree.this, "用户名或密码错误！", Toast.LENGTH_SHORT).show();
				}
			} else {
				new_register_three_dialog.setVisibility(View.GONE);
				commonUtil.setNetworkMethod();
			}
		}
	}
	/** Sends the picked photo off the UI thread; it goes on after the screen closes. */
	class UploadPhoto extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... arg0) {
			uploadFiles();
			return null;
		}
	}
	//获取formhash
	class GetFormhash extends AsyncTask<String, String, String>{
		/**
		 * Fetches only formhash from the register page, then starts UploadPhoto and opens IndexTab
		 * as the login success path does. With no reply it calls setNetworkMethod and leaves the
		 * overlay and the screen as they are.
		 */
		boolean Net = true;
		@Override
		protected String doInBackground(String... arg0) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();		
			String url = CommonUtil.SERVER_IP+"member.php?mod=register&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			
			if (json == null) Net = false;
			else {
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (Net){
				// The upload starts before leaving. Success or failure of the upload does not
				// change the navigation.
				new UploadPhoto().execute();
				new_register_three_dialog.setVisibility(View.GONE);
				Intent intent = new Intent(NewRegisterThree.this, IndexTab.class);
				startActivity(intent);
				
				NewRegisterThree.this.finish();
				NewRegisterThree.this.overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right); 
			} else {
				commonUtil.setNetworkMethod();
			}
		}
	}
	
}
