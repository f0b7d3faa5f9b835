/*
 * Screen for recommending an article by link: the user fills in a link, a title and an
 * introduction, and the activity posts them as a new forum thread. On start it prefills the link
 * from the clipboard or the incoming intent. Gethidden then fetches the hidden form values into
 * activity fields and, for a non-empty link, chains into GetLink, which asks the server for the
 * link's title. DoSubmit later reads those same fields, so a submission sent before Gethidden has
 * stored them carries the initial empty strings. All three tasks report a null response through
 * commonUtil.setNetworkMethod.
 */
package com.mp.ju.two;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.they.HomePage;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.mp.ju.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateLinkActivity extends Activity{
	/*****返回按钮******/
	private ImageView create_link_back;
	
	/**
	 * One parser instance is shared by all three tasks, and each task makes a single request
	 * through it.
	 */
	private JSONParser jp = new JSONParser(this);
	
	/*****文章链接******/
	private EditText create_link_text;
	/*****文章标题******/
	private EditText create_link_title;
	/*****文章介绍******/
	private EditText create_link_content;
	/*****文章提交******/
	private TextView create_link_submit;
	
	/**
	 * Gethidden and GetLink write these on background threads; DoSubmit and GetLink read them.
	 * title is filled only by GetLink and copied into the title box when the link is accepted.
	 */
	private String formhash="",posttime="",fid="",special="",title="";
	
	private CommonUtil commonUtil = new CommonUtil(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_link);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}

	private void initAttr() {
		create_link_back=(ImageView)findViewById(R.id.create_link_back);
		create_link_text=(EditText)findViewById(R.id.create_link_text);
		create_link_title=(EditText)findViewById(R.id.create_link_title);
		create_link_content=(EditText)findViewById(R.id.create_link_content);
		create_link_submit=(TextView)findViewById(R.id.create_link_submit);
	
		String text = "";
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (cmb.getText()!=null) text = cmb.getText().toString();
		if(text.indexOf("http")!= -1 && text.substring(0, 4).equals("http")){
			create_link_text.setText(cmb.getText().toString());
		}
		// Back from the second step brings its link along.
		if(getIntent().getStringExtra("threadlink") != null){
			// This runs after the clipboard check, so an intent link replaces any pasted clipboard
			// text.
			create_link_text.setText(getIntent().getStringExtra("threadlink"));
		}
		if(commonUtil.isNetworkAvailable()){
			// The hidden form values are fetched for a link typed by hand too; GetLink runs after
			// them only for a pasted link, to look up its title.
			new Gethidden().execute();
		}
		
		create_link_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/*************ZHUGEIO BEGIN**************/
		 		 ZhugeSDK.getInstance().onEvent(CreateLinkActivity.this, "+页点击退出推荐文章按钮");
		 		/*************ZHUGEIO END**************/
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		create_link_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Validation runs before the network check, so an empty field still shows its
				// toast when offline.
				if(volidata() && commonUtil.isNetworkAvailable()){
					/*************ZHUGEIO BEGIN**************/
			 		 ZhugeSDK.getInstance().onEvent(CreateLinkActivity.this, "+页点击发送按钮");
			 		/*************ZHUGEIO END**************/
					new DoSubmit().execute();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		/*************ZHUGEIO BEGIN**************/
 		 ZhugeSDK.getInstance().onEvent(CreateLinkActivity.this, "+页点击系统退出推荐文章按钮");
 		/*************ZHUGEIO END**************/
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	/**
	 * The checks run in order (link, then title, then introduction), and only the first empty one
	 * shows its toast. Text is not trimmed, so a single space counts as filled.
	 */
	private boolean volidata(){
		boolean result=false;
		if(create_link_text.getText().toString().equals("")){
        	Toast.makeText(CreateLinkActivity.this, "请粘贴文章链接", Toast.LENGTH_SHORT).show();
        }else if(create_link_title.getText().toString().equals("")){
        	Toast.makeText(CreateLinkActivity.this, "请为文章添加标题", Toast.LENGTH_SHORT).show();
        }else if(create_link_content.getText().toString().equals("")){
        	Toast.makeText(CreateLinkActivity.this, "请为文章添加内容介绍", Toast.LENGTH_SHORT).show();
        }else{
        	result=true;
        }
		return result;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    MobclickAgent.onResume(this);
	    /*************ZHUGEIO BEGIN**************/	    
	      ZhugeSDK.getInstance().init(getApplicationContext());
	   /*************ZHUGEIO END**************/ 
	}
	@Override
	public void onPause() {
	    super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Posts the typed text together with the hidden values from Gethidden, and reports the outcome
	 * as the server's data.success value rendered as a string.
	 */
	class DoSubmit extends AsyncTask<String, String, String> {
		
		boolean Net = true;
    	@Override
        protected String doInBackground(String... args){
        	String result = "";
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("formhash",formhash));
    		params.add(new BasicNameValuePair("posttime",posttime));
    		params.add(new BasicNameValuePair("fid",fid));
    		params.add(new BasicNameValuePair("special",special));
    		params.add(new BasicNameValuePair("subject",create_link_title.getText().toString()));
    		params.add(new BasicNameValuePair("threadlink",create_link_text.getText().toString()));
    		params.add(new BasicNameValuePair("tags",""));
    		params.add(new BasicNameValuePair("message",create_link_content.getText().toString()));
    		StringBuilder urlBuilder=new StringBuilder(CommonUtil.SERVER_IP);
    		// fid goes into the URL query as well as the form body, and both use the
    		// server-supplied value.
    		urlBuilder.append("forum.php?mod=post&action=newthread&topicsubmit=yes&fid=").append(fid).append("&androidflag=1");
    		JSONObject json = jp.makeHttpRequest(urlBuilder.toString(), "POST",  params);
    		// A null response marks a network failure. A JSONException leaves result as "", which
    		// onPostExecute treats as a failed post rather than a network error.
    		if(json == null ) Net = false;
    		else{
    			try {
    				result = json.getJSONObject("data").get("success").toString();
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		}
    		return result;
        }
    	@Override
        protected void onPostExecute(String result) {
      	  super.onPostExecute(result);
      	  if(Net){
      		// Only the exact string "1" counts as success. It sets the two static flags before
      		// finishing, so they are set by the time the previous screen resumes.
      		if(result.equals("1")){
      			/**********有新的推荐文章*********/
      			MyApplication.PostRefere=true;
      			/**********刷新主页*********/
  				HomePage.Refere=true;
      			Toast.makeText(CreateLinkActivity.this, "发布成功！", Toast.LENGTH_SHORT).show();
      			finish();
    			overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
      	 	   }
      	 	else{
      	 		Toast.makeText(CreateLinkActivity.this, "发布失败！", Toast.LENGTH_SHORT).show();
      	 	  }
      	  }else{
        		  commonUtil.setNetworkMethod();
        	  }
      	  
        }
    }
	
	
    //获取发帖所需的隐藏值
    class Gethidden extends AsyncTask<String, String, String> {
		
		boolean Net = true;
		/** Whether the box held a pasted link when the fetch began. */
		boolean link;
	    @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	// Read on the UI thread before the background work starts, so it reflects the link
        	// that was prefilled in initAttr.
        	link = create_link_text.length() > 0;
        	if(link) create_link_title.setHint("正在获取标题...");
        }
    	@Override
    	protected String doInBackground(String... arg0) {
    		
    		String result = "";
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	StringBuilder urlBuilder=new StringBuilder(CommonUtil.SERVER_IP);
    		// The fetch uses fid 36; the fid the server returns in data is the one that DoSubmit
    		// later posts to.
    		urlBuilder.append("forum.php?mod=post&action=newthread&fid=36&androidflag=1");
    		JSONObject json = jp.makeHttpRequest(urlBuilder.toString(), "GET",  params);
    		 if(json == null ) Net = false;
    		 else{
    			try {
    				JSONObject obj = json.getJSONObject("data");
                	// These assignments run in order, so a JSONException on a later key leaves the
                	// earlier fields updated and the rest unchanged.
                	formhash = obj.get("formhash").toString();
                	posttime = obj.get("posttime").toString();
                	fid = obj.get("fid").toString();
                	special = obj.get("special").toString();
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		 }
			return result;
    	}
    	@Override
      	protected void onPostExecute(String result) {
    		  super.onPostExecute(result);
    		  if(Net){
    			  // GetLink starts only after this task has finished, because its request includes
    			  // the formhash stored here.
    			  if(link) new GetLink().execute();
    		  }
    		  else{
    			  // The hint changes on any network failure, even when no link was present and no
    			  // title lookup was planned.
    			  create_link_title.setHint("未获取到标题，请手动添加");
    			  commonUtil.setNetworkMethod();
    			  
    		  }
    	}
    
    }
    
    //请求服务器匹配链接
    class GetLink extends AsyncTask<String, String, String> {

  		/**
  		 * Asks the server to check the link in the box and, if the server accepts it, to return
  		 * its title.
  		 */
  		boolean Net = true;
  		@Override
  	    protected String doInBackground(String... args){
  	        	
  	        	String result = "";
  	        	List<NameValuePair> params = new ArrayList<NameValuePair>();
  	        	params.add(new BasicNameValuePair("formhash",formhash));
  	    		params.add(new BasicNameValuePair("getproducturlsubmit","1"));
  	    		params.add(new BasicNameValuePair("submitgetproducturl","1"));
  	    		params.add(new BasicNameValuePair("inputurl", create_link_text.getText().toString()));
  	    		StringBuilder urlBuilder=new StringBuilder(CommonUtil.SERVER_IP);
  	    		urlBuilder.append("forum.php?mod=getthreadlinkurl&action=get&androidflag=1");
  	    		JSONObject json = jp.makeHttpRequest(urlBuilder.toString(), "POST",  params);
  	    		  if(json == null ) Net = false;
  	    		  else{
  	    			try {
  	    				JSONObject obj = json.getJSONObject("data");
  	    				result = obj.get("result").toString();
  	    				// result is read before title, so if data has result "1" but no title key,
  	    				// title keeps its last value (initially "") and the title box is set to
  	    				// that value.
  	    				title = obj.getString("title");
  	    			} catch (JSONException e) {
  	    				e.printStackTrace();
  	    			}
  	    			  
  	    		  }
  				return result;
  	    		 
  	    }
  	    @Override
  	    protected void onPostExecute(String result) {
        	  super.onPostExecute(result);
        	  if(Net){
        		if(result.equals("1")){
        			create_link_title.setText(title);
        	 	   }
        	 	else{
        	 		  // Any result other than "1", including "" after a JSONException, shows the
        	 		  // invalid-link toast.
        	 		  Toast.makeText(CreateLinkActivity.this, "无效链接！", Toast.LENGTH_SHORT).show();
        	 	  }
        	  }else{
        		  commonUtil.setNetworkMethod();
        	  }
        	  
        }
    }
    

}
