/*
 * Screen for sharing a product: the user enters a name, a description, tags and a link, and the
 * activity posts them as a new forum thread. Gethidden runs once at startup when the network is
 * available and stores the hidden form values in the formhash, posttime, fid and special fields.
 * DoSubmit sends those fields with the typed text, so it relies on Gethidden having stored them
 * first; otherwise it sends the initial empty strings. A successful post sets two static refresh
 * flags and closes the screen.
 */
package com.mp.ju.two;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class CreateProductActivity extends Activity{
	
	/*****返回按钮******/
	private ImageView create_product_back;
	
	/**
	 * Shared by both tasks, and each task makes a single request through it.
	 */
	private JSONParser jp = new JSONParser(this);

	/*****产品名称******/
	private EditText create_product_title;
	
	/*****描述内容******/
	private EditText create_product_content;

	/*****产品标签******/
	private EditText create_product_tag;
	
	/*****产品链接******/
	private EditText create_product_url;
	
	/*****提交按钮******/
	private TextView create_product_submit;
	
	/**
	 * Written on Gethidden's background thread and read by DoSubmit when it builds its form.
	 */
	private String formhash="",posttime="",fid="",special="";
	
	private CommonUtil commonUtil = new CommonUtil(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_product);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}
	
	private void initAttr() {
		create_product_back=(ImageView)findViewById(R.id.create_product_back);
		create_product_title=(EditText)findViewById(R.id.create_product_title);
		create_product_content=(EditText)findViewById(R.id.create_product_content);
		create_product_tag=(EditText)findViewById(R.id.create_product_tag);
		create_product_url=(EditText)findViewById(R.id.create_product_url);
		create_product_submit=(TextView)findViewById(R.id.create_product_submit);
		
		create_product_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/*************ZHUGEIO BEGIN**************/
		 		 ZhugeSDK.getInstance().onEvent(CreateProductActivity.this, "+页点击退出分享产品按钮");
		 		/*************ZHUGEIO END**************/
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		create_product_submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Validation runs before the network check, so a missing field is reported even
				// when offline.
				if(Volidata() && commonUtil.isNetworkAvailable()){
					/*************ZHUGEIO BEGIN**************/
			 		 ZhugeSDK.getInstance().onEvent(CreateProductActivity.this, "+页点击发送按钮");
			 		/*************ZHUGEIO END**************/
					new DoSubmit().execute();
					
				}
			}
		});
		
		// This runs after both listeners are set, so the buttons work while the fetch is still
		// running. When offline no fetch is made, and the hidden fields keep their empty strings.
		if(commonUtil.isNetworkAvailable()){
			new Gethidden().execute();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		/*************ZHUGEIO BEGIN**************/
 		 ZhugeSDK.getInstance().onEvent(CreateProductActivity.this, "+页点击系统退出分享产品按钮");
 		/*************ZHUGEIO END**************/
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	/**
	 * Each field is trimmed before the check, so "   " counts as empty. The checks run in order
	 * (name, link, description), and the tag field is optional.
	 */
	private boolean Volidata(){
		boolean result=false;
		if(create_product_title.getText().toString().trim().equals("")){
			Toast.makeText(CreateProductActivity.this, "产品名称不能为空", Toast.LENGTH_SHORT).show();;
		}else if(create_product_url.getText().toString().trim().equals("")){
			Toast.makeText(CreateProductActivity.this, "产品链接不能为空", Toast.LENGTH_SHORT).show();;
		}else if(create_product_content.getText().toString().trim().equals("")){
			Toast.makeText(CreateProductActivity.this, "描述内容不能为空", Toast.LENGTH_SHORT).show();;
		}else{
			result=true;
		}
		return result;
	}
	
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
    		params.add(new BasicNameValuePair("subject",create_product_title.getText().toString()));
    		params.add(new BasicNameValuePair("tags",create_product_tag.getText().toString()));
    		params.add(new BasicNameValuePair("message",create_product_content.getText().toString()));
    		params.add(new BasicNameValuePair("productlink",create_product_url.getText().toString()));
    		StringBuilder urlBuilder=new StringBuilder(CommonUtil.SERVER_IP);
    		// The fid in the URL and in the body both come from the Gethidden response, not from
    		// the 37 used to fetch it.
    		urlBuilder.append("forum.php?mod=post&action=newthread&topicsubmit=yes&fid=").append(fid).append("&androidflag=1");
    		JSONObject json = jp.makeHttpRequest(urlBuilder.toString(), "POST",  params);
    		// A null response means a network failure. A JSONException leaves result as "", which
    		// is reported as a failed share.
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
      		// Only the exact string "1" counts as success; any other value keeps the screen open
      		// so the user can retry.
      		if(result.equals("1")){
      			/**********有新的帖子*********/
      			MyApplication.PostRefere=true;
      			/**********刷新主页*********/
  				HomePage.Refere=true;
      			Toast.makeText(CreateProductActivity.this, "分享成功！", Toast.LENGTH_SHORT).show();
      			finish();
    			overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
      	 	   }
      	 	else{
      	 		Toast.makeText(CreateProductActivity.this, "分享失败！", Toast.LENGTH_SHORT).show();
      	 	  }
      	  }else{
        		  commonUtil.setNetworkMethod();
        	  }
      	  
        }
    }
    //获取发帖所需的隐藏值
    class Gethidden extends AsyncTask<String, String, String> {
		
		boolean Net = true;
    	@Override
    	protected String doInBackground(String... arg0) {
    		
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	StringBuilder urlBuilder=new StringBuilder(CommonUtil.SERVER_IP);
    		// The fetch uses fid 37; the server's reply supplies the fid that DoSubmit actually
    		// posts to.
    		urlBuilder.append("forum.php?mod=post&action=newthread&fid=37&androidflag=1");
    		JSONObject json = jp.makeHttpRequest(urlBuilder.toString(), "GET",  params);
    		 if(json == null ) Net = false;
    		 else{
    			try {
    				JSONObject obj = json.getJSONObject("data");
                	// These are assigned in order, so a JSONException part way through keeps the
                	// fields that were already set.
                	formhash = obj.get("formhash").toString();
                	posttime = obj.get("posttime").toString();
                	fid = obj.get("fid").toString();
                	special = obj.get("special").toString();
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		 }
			// There is no onPostExecute, so this return value and Net are never read, and nothing
			// is shown to the user when the fetch fails.
			return null;

    	}
    }
    
    @Override
	public void onResume() {
		super.onResume();
	    // MobclickAgent.onResume here pairs with MobclickAgent.onPause in onPause. ZhugeSDK is
	    // initialised again on every resume, not only on the first.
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
}
