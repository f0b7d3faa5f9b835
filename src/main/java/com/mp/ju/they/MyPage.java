/*
 * Shows the signed-in user's profile page and links to their related lists. On creation it reads
 * uid and username from the "userinfo" preferences, attaches one DoClickListener to each tappable
 * view, and, if online, runs GetInfoList. GetInfoList loads formhash, company, position and bio on
 * a worker thread. Its onPostExecute then fills the avatar, a blurred background and the name and
 * intro lines. onResume closes the page once no uid is stored and reloads when the stored uid has
 * changed, so the page follows account switches made on other screens.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.ju.R;
import com.mp.ju.four.MyBoardActivity;
import com.mp.ju.four.MyCommentActivity;
import com.mp.ju.four.MyLikesActivity;
import com.mp.ju.four.MyPostActivity;
import com.mp.ju.four.SettingActivity;
import com.mp.ju.three.ThreeActivity;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageFileCache;
import com.mp.ju.utils.ImageLoader;
import com.mp.ju.utils.JSONParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPage extends Activity {
	
	/**
	 * jp performs the profile request. commonUtil provides the network check, the failure handling
	 * and the blur.
	 */
	private JSONParser jp = new JSONParser(MyPage.this);
	private CommonUtil commonUtil = new CommonUtil(MyPage.this);
	
    public ImageView my_page_userphoto;  
    private ImageView my_page_bg;
    private TextView my_page_username;
    public TextView my_page_userintro;
    
    public ImageView my_page_set;
    private ImageView my_page_back;
    
    private LinearLayout my_page_notice; 
    private LinearLayout my_page_pmessage;
    
    private RelativeLayout my_page_like;
    private RelativeLayout my_page_post;
    private RelativeLayout my_page_comment;
    private RelativeLayout my_page_board;
    
    private LinearLayout my_page_myfollow_person;
    private LinearLayout my_page_followme_person;
    
    /**
     * uid and username come from preferences. The three profile strings stay empty until
     * GetInfoList succeeds, so MyPageInfo opened earlier receives empty extras.
     */
    private String uid = "";
    private String formhash = "";
    private String username = "";
    private String companyStr = "";
    private String positionStr = "";
    private String bioStr = "";
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  	
        setContentView(R.layout.my_page);  
        
        initAttr();
        
        // When offline nothing is loaded and no message is shown; the views keep their layout
        // defaults.
        if (commonUtil.isNetworkAvailable()) {
			new GetInfoList().execute();
		}
        
    }  
    
    private void initAttr() {
    	
        // Mode 0 is Context.MODE_PRIVATE; absent keys default to empty strings.
        SharedPreferences settings = getSharedPreferences("userinfo", 0);  
        uid = settings.getString("uid", ""); 
        username = settings.getString("username", "");
        
    	my_page_bg = (ImageView) findViewById(R.id.my_page_bg);
		my_page_userphoto = (ImageView) findViewById(R.id.my_page_userphoto);
		my_page_back = (ImageView) findViewById(R.id.my_page_back);
		my_page_username = (TextView) findViewById(R.id.my_page_username);
		my_page_userintro = (TextView) findViewById(R.id.my_page_userintro);
		my_page_set = (ImageView) findViewById(R.id.my_page_set);
		
	    my_page_notice = (LinearLayout) findViewById(R.id.my_page_notice);
	    my_page_pmessage = (LinearLayout) findViewById(R.id.my_page_pmessage);
		
	    my_page_like = (RelativeLayout) findViewById(R.id.my_page_like);
	    my_page_post = (RelativeLayout) findViewById(R.id.my_page_post);
	    my_page_comment = (RelativeLayout) findViewById(R.id.my_page_comment);
	    my_page_board = (RelativeLayout) findViewById(R.id.my_page_board);
	    my_page_myfollow_person = (LinearLayout) findViewById(R.id.my_page_myfollow_person);
	    my_page_followme_person = (LinearLayout) findViewById(R.id.my_page_followme_person);
	    
	    // DoClickListener holds no state and dispatches on the view id, so a separate instance per
	    // view behaves the same as a shared one.
	    my_page_userphoto.setOnClickListener(new DoClickListener());
	    my_page_username.setOnClickListener(new DoClickListener());
	    my_page_back.setOnClickListener(new DoClickListener());
	    my_page_set.setOnClickListener(new DoClickListener());
	    my_page_notice.setOnClickListener(new DoClickListener());
	    my_page_pmessage.setOnClickListener(new DoClickListener());
	    my_page_like.setOnClickListener(new DoClickListener());
	    my_page_post.setOnClickListener(new DoClickListener());
	    my_page_comment.setOnClickListener(new DoClickListener());
	    my_page_board.setOnClickListener(new DoClickListener());
	    my_page_myfollow_person.setOnClickListener(new DoClickListener());
	    my_page_followme_person.setOnClickListener(new DoClickListener());
    }
    
    protected void onResume() {  
	    super.onResume();  
	    
	    SharedPreferences settings = getSharedPreferences("userinfo", 0);  
        // finish() does not return, so the uid comparison below still runs in the same call.
        if (settings.getString("uid", "").equals("")) {
			finish();
		}
        // Example: after switching accounts in settings the stored uid differs, so the name is
        // shown at once and the rest arrives when the profile loads.
        if (!uid.equals(settings.getString("uid", ""))) {
        	uid = settings.getString("uid", ""); 
        	username = settings.getString("username", "");
        	my_page_username.setText(username);
        	if (commonUtil.isNetworkAvailable()) {
    			new GetInfoList().execute();
    		} 
		}
        
	}
    
    class DoClickListener implements OnClickListener {

		public void onClick(View v) {

			switch (v.getId()) {
			// Tapping the avatar or the name opens MyPageInfo with the same extras; position goes
			// under the key "posi".
			case R.id.my_page_userphoto : {
				Intent infoIntent = new Intent(MyPage.this, MyPageInfo.class);
				infoIntent.putExtra("uid", uid);
				infoIntent.putExtra("username", username);
				infoIntent.putExtra("company", companyStr);
				infoIntent.putExtra("posi", positionStr);
				infoIntent.putExtra("bio", bioStr);
				startActivity(infoIntent);
				break;
			}
			case R.id.my_page_username : {
				Intent infoIntent2 = new Intent(MyPage.this, MyPageInfo.class);
				infoIntent2.putExtra("uid", uid);
				infoIntent2.putExtra("username", username);
				infoIntent2.putExtra("company", companyStr);
				infoIntent2.putExtra("posi", positionStr);
				infoIntent2.putExtra("bio", bioStr);
				startActivity(infoIntent2);
				break;
			}
			case R.id.my_page_myfollow_person : { //我关注的人
				Intent MyFollow = new Intent(MyPage.this, MyFollowPerson.class);
				// MyFollowPerson receives "1" here and "2" for the followers entry below.
				MyFollow.putExtra("type", "1");
				startActivity(MyFollow);
				break;
			}
			case R.id.my_page_followme_person : { //关注我的人 
				Intent FollowMe = new Intent(MyPage.this, MyFollowPerson.class);
				FollowMe.putExtra("type", "2");
				startActivity(FollowMe);
				break;
			}
			case R.id.my_page_pmessage : { 
				startActivity(new Intent(MyPage.this, PrivateMessage.class));
				break;
			}
			case R.id.my_page_notice : { //我的消息
				// The notices entry opens ThreeActivity rather than MyNotice directly.
				startActivity(new Intent(MyPage.this, ThreeActivity.class));
				break;
			}
			case R.id.my_page_back : { //返回
				finish();
				break;
			}
			case R.id.my_page_set : { //设置
				startActivity(new Intent(MyPage.this, SettingActivity.class));
				break;
			}
			case R.id.my_page_like : { //我喜欢的
				startActivity(new Intent(MyPage.this, MyLikesActivity.class));
				break;
			}
			case R.id.my_page_post : { //我发表的
				startActivity(new Intent(MyPage.this, MyPostActivity.class));
				break;
			}
			case R.id.my_page_comment : { //我评论的
				startActivity(new Intent(MyPage.this, MyCommentActivity.class));
				break;
			}
			case R.id.my_page_board : { //我参与圈子的
				startActivity(new Intent(MyPage.this, MyBoardActivity.class));
				break;
			}
			}
		}
    }
    
    class GetInfoList extends AsyncTask<String, String, String> {
   		
       	/**
       	 * Becomes false only when the request returns null; parse errors keep it true.
       	 */
       	boolean Net = true;
       	
   		@Override
   		protected String doInBackground(String... arg0) {
   	    	
   			// Building Parameters 
   	        List<NameValuePair> param = new ArrayList<NameValuePair>(); 

   	        // getting JSON string from URL 
   	        String url = CommonUtil.SERVER_IP + "home.php?mod=space&do=profile&uid=" + uid + "&from=space&androidflag=1";
   	        // GET for the profile of the stored uid, with an empty parameter list because
   	        // everything is in the query string.
   	        JSONObject json = jp.makeHttpRequest(url, "GET", param); 

   	        
   	        if (json == null) {
   	        	Net = false;
   	        } else {
   	        	
   	        	try {  
	        		JSONObject data = json.getJSONObject("data");  
	        		
	        		// getString/getJSONObject throw on a missing key. The fields assigned before
	        		// that keep their new values, and the later ones keep their previous values.
	        		formhash = data.getString("formhash");
	        		JSONObject profile = data.getJSONObject("profile");  
	        		// Each profile entry is an object whose "value" member holds the displayed
	        		// text.
	        		JSONObject company = profile.getJSONObject("company");  
	        		companyStr = company.getString("value");
	        		JSONObject position = profile.getJSONObject("position");  
	        		positionStr = position.getString("value");
	        		JSONObject bio = profile.getJSONObject("bio");  
	        		bioStr = bio.getString("value");
	        		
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
   				
   				// The placeholder avatar is shown first, and ImageLoader is then handed the
   				// "middle" avatar URL for this view.
   				my_page_userphoto.setImageResource(R.drawable.noavatar_small); 
   		        ImageLoader.getInstance(MyPage.this).addTask(CommonUtil.getImageUrl(uid, "middle"), my_page_userphoto); 
   				
   		    	// The background reuses the avatar's cached file: external storage path plus
   		    	// CREATE_FOLDER, "/ImgCach/" and the file name that ImageFileCache derives from
   		    	// the same URL.
   		    	ImageFileCache cache = new ImageFileCache();
   		        final String userImageUrl = CommonUtil.getImageUrl(uid, "middle");
   		        final String convertName = cache.convertUrlToFileName(userImageUrl);
   		        final String path = Environment.getExternalStorageDirectory().getPath() + CommonUtil.CREATE_FOLDER + "/ImgCach/" + convertName;
   		        File file = new File(path);
   		        if (file.exists()) {  
   		        	Bitmap bitmap = BitmapFactory.decodeFile(path);
   		        	// A cached file is decoded and passed to fastblur with 50. Without one,
   		        	// fastblur gets null with the same argument.
   		        	my_page_bg.setImageBitmap(commonUtil.fastblur(bitmap, 50));
   			    } else {
   			    	my_page_bg.setImageBitmap(commonUtil.fastblur(null, 50));
   			    }
   		         
   				my_page_username.setText(username);
   				// With both fields empty the intro line reads just " · ".
   				my_page_userintro.setText(companyStr + " · " + positionStr);
   				
   			} else {
   				// On a failed request the profile views are left unchanged and only the
   				// network-failure handling runs.
   				commonUtil.setNetworkMethod();
   			}
   			
   		}
       }  
    
}
