/*
 * Hosts the search entry screen: a collapsed header that expands into a text field, a row of hot
 * tags, and a keyboard search action, each of which opens another screen. Every launch of
 * SearchAll passes the cached formhash and a search text as intent extras. GetHostSearch fetches
 * the formhash once from onCreate and keeps it in a field. If a keyboard search happens while it
 * is still empty, a second GetHostSearch with index 2 fetches it and opens SearchAll when it
 * finishes. Several tag taps and direct keyboard searches log Zhuge events, and keyboard searches
 * also log an Umeng event.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.one.OneSearchBoardActivity;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends Activity{
	private CommonUtil commonUtil = new CommonUtil(this);
	private JSONParser jp=new JSONParser(this);
	private RelativeLayout search_top_one,search_top_two,search_body;
	private ImageView search_top_two_cancel;
	private EditText search_top_two_edit;
	private TextView search_kanban,search_touzi,search_zhongchuang,
			         search_o2o,search_airbnb,search_uber;
	/**
	 * Empty until GetHostSearch stores the server's value; it is written on the background thread
	 * in doInBackground and read on the UI thread when SearchAll is launched.
	 */
	private String formhash="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.search);
    	// Applies the entering slide transition for this screen's opening.
    	overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
    	// The formhash is prefetched only when online, and index 1 just caches it without opening
    	// anything; offline it stays empty, and a later keyboard search retries the fetch.
    	if(commonUtil.isNetworkAvailable()){
    		new GetHostSearch(1).execute();
    	}
	
    	initAttr();
    }
    
    
    /**
     * Starting the prefetch first is harmless because the task touches no views until
     * onPostExecute, which runs on the UI thread after onCreate has returned.
     */
    private void initAttr(){
    	search_top_one=(RelativeLayout) this.findViewById(R.id.search_top_one);
    	search_top_two=(RelativeLayout) this.findViewById(R.id.search_top_two);
    	search_top_two_edit=(EditText) this.findViewById(R.id.search_top_two_edit);
    	search_top_two_cancel=(ImageView) this.findViewById(R.id.search_top_two_cancel);
    	search_kanban=(TextView) this.findViewById(R.id.search_kanban);
    	search_touzi=(TextView) this.findViewById(R.id.search_touzi);
    	search_zhongchuang=(TextView) this.findViewById(R.id.search_zhongchuang);
    	search_o2o=(TextView) this.findViewById(R.id.search_o2o);
    	search_airbnb=(TextView) this.findViewById(R.id.search_airbnb);
    	search_uber=(TextView) this.findViewById(R.id.search_uber);
    	search_body=(RelativeLayout) this.findViewById(R.id.search_body);

    	// Each clickable view gets its own DoClickListener, but the listener holds no state and
    	// dispatches on the view id, so one shared instance would behave the same.
    	search_top_one.setOnClickListener(new DoClickListener());
    	search_top_two_cancel.setOnClickListener(new DoClickListener());
    	search_kanban.setOnClickListener(new DoClickListener());
    	search_touzi.setOnClickListener(new DoClickListener());
    	search_zhongchuang.setOnClickListener(new DoClickListener());
    	search_o2o.setOnClickListener(new DoClickListener());
    	search_airbnb.setOnClickListener(new DoClickListener());
    	search_uber.setOnClickListener(new DoClickListener());
    	search_body.setOnClickListener(new DoClickListener());
    	
    	search_top_two_edit.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Shows the clear icon only while the field has text; clearing through the cancel
				// icon comes back through here and hides it again.
				if(search_top_two_edit.getText().toString().equals("")){
					search_top_two_cancel.setVisibility(View.GONE);
				}else{
					search_top_two_cancel.setVisibility(View.VISIBLE);
					
				}
			}});

    	search_top_two_edit.setOnEditorActionListener(new EditorAction());
    }
   
    /**
     * Routes taps by view id: header and blank-area taps manage the input field and keyboard, the
     * topic tags open fixed screens, and the O2O, Airbnb and Uber tags open SearchAll with that
     * word as the search text.
     */
    class DoClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			  // Created per click so each event carries only its one tag-name property; the cases
			  // that log nothing leave it empty.
			  JSONObject eventObject =new JSONObject();
              switch(v.getId()){
              case R.id.search_top_one://显示输入框
            	  search_top_one.setVisibility(View.GONE);
            	  search_top_two.setVisibility(View.VISIBLE);
            	  // The field takes focus before the keyboard is shown so the keyboard attaches to
            	  // it.
            	  search_top_two_edit.setFocusable(true);
            	  search_top_two_edit.requestFocus();
            	  CommonUtil.showSoftKeyBoard(search_top_two_edit);  
            	
            	  break;
              case R.id.search_top_two_cancel://输入框清空
            	  // Setting empty text fires afterTextChanged, which hides this cancel icon; the
            	  // keyboard is reopened for new input.
            	  search_top_two_edit.setText("");
            	  CommonUtil.showSoftKeyBoard(search_top_two_edit);
            	  break;
              case R.id.search_body:  //空白处收起键盘
            	  CommonUtil.hiddenSoftKeyBoard(search_top_two_edit);
            	  break;
              case R.id.search_kanban:
            	  try {
            		  eventObject.put("标签名", "看板");
				  } catch (JSONException e) {
					  e.printStackTrace();
				  }
                  ZhugeSDK.getInstance().onEvent(Search.this,"搜索页点击热门标签按钮", eventObject);
            	  startActivity(new Intent(Search.this,OneSearchBoardActivity.class));
            	  break;
              // This tag and the next one open their screens without logging any analytics event.
              case R.id.search_touzi:  //投资 页面
            	  startActivity(new Intent(Search.this,TouZi.class));            	  
        		  break;
              case R.id.search_zhongchuang:  //众创 页面
                  startActivity(new Intent(Search.this,ZhongChuang.class));            	           		  
        		  break;
              case R.id.search_o2o:  //o2o

                  try {
                      eventObject.put("标签名", "O2O");
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }
                  ZhugeSDK.getInstance().onEvent(Search.this,"搜索页点击热门标签按钮", eventObject);

                  // Follows the same launch contract as a keyboard search, with formhash and text
                  // extras; formhash may still be empty if the prefetch has not finished or
                  // failed.
                  Intent ointent = new Intent(Search.this, SearchAll.class);
                  ointent.putExtra("formhash", formhash);
                  ointent.putExtra("text", "O2O");
                  startActivity(ointent);
        		  break;
              case R.id.search_airbnb://airbnb查询


                  try {
                      eventObject.put("标签名", "Airbnb");
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }
                  ZhugeSDK.getInstance().onEvent(Search.this,"搜索页点击热门标签按钮", eventObject);

                  Intent aintent = new Intent(Search.this, SearchAll.class);
                  aintent.putExtra("formhash", formhash);
                  aintent.putExtra("text", "Airbnb");
                  startActivity(aintent);

        		  break;
              case R.id.search_uber://uber查询

                  try {
                      eventObject.put("标签名", "Uber");
                  } catch (JSONException e) {
                      e.printStackTrace();
                  }
                  ZhugeSDK.getInstance().onEvent(Search.this,"搜索页点击热门标签按钮", eventObject);

                  Intent uintent=new Intent(Search.this,SearchAll.class);
        		  uintent.putExtra("formhash", formhash);
        		  uintent.putExtra("text", "Uber");
            	  startActivity(uintent);
        		  break;
              }
		}    	
    }
    
    
    //输入框回车
    class EditorAction implements TextView.OnEditorActionListener{
		/**
		 * Only IME_ACTION_SEARCH is acted on, but true is returned for every action id, so other
		 * editor actions are consumed with no effect.
		 */
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (actionId){
	        case EditorInfo.IME_ACTION_SEARCH:
	        	// Whitespace-only input counts as empty and only shows a toast.
	        	if(search_top_two_edit.getText().toString().trim().equals("")){
	        		Toast.makeText(Search.this, "请输入内容进行搜索", Toast.LENGTH_SHORT).show();
	        	}else{
	        		// Without a formhash, and only when online, the fetch is retried with index 2
	        		// so that onPostExecute opens SearchAll; offline, the action is simply
	        		// consumed.
	        		if(formhash.equals("")){
	            		if(commonUtil.isNetworkAvailable()){
	                		new GetHostSearch(2).execute();
	                	}  		
	            	}else{

                        JSONObject eventObject =new JSONObject();
                        try {
                            eventObject.put("搜索关键字", search_top_two_edit.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ZhugeSDK.getInstance().onEvent(Search.this,"搜索页点击键盘搜索按钮", eventObject);
                        Intent intent=new Intent(Search.this,SearchAll.class);
	        			intent.putExtra("formhash", formhash);
	        			intent.putExtra("text", search_top_two_edit.getText().toString());
	        		    // Cleared only after the text has been copied into the intent; clearing
	        		    // first would send an empty search. The index 2 path leaves the field as
	        		    // it is.
	        		    search_top_two_edit.setText("");
	        			startActivity(intent);
	        			
	        			//友盟
	        			MobclickAgent.onEvent(Search.this, "searchBar");
	            	}
	        	}
	            break;
	        default:
	            break;
	        }
			return true;
		}   	
    }
    
    /**
     * Fetches the formhash. Index 1 only caches it, while index 2 also opens SearchAll with the
     * current field text once the request completes.
     */
    class GetHostSearch extends AsyncTask<String , String , String >{
        int index=0;
        public GetHostSearch(int index){
            this.index=index;
        }

        /**
         * Set false only when the request yields no JSON; a JSON parse failure leaves it true and
         * formhash unchanged, so index 2 still opens SearchAll.
         */
        boolean  Net=true;
        @Override
        protected String doInBackground(String... arg0) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String url=CommonUtil.SERVER_IP+"forum.php?mod=post&action=newthread&fid=2&androidflag=1";
            JSONObject json = jp.makeHttpRequest(url, "GET", params);
            if(json==null){
            	Net=false;
            }else{
                try {
                    JSONObject data= json.getJSONObject("data");
                    // Kept in the activity field so later taps and searches reuse it without
                    // another request.
                    formhash=data.get("formhash").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Nothing is returned; onPostExecute reads Net and the formhash field instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so it can read the formhash written in doInBackground and
            // start an activity.
            if(Net){
                if(this.index==2){
                    Intent intent=new Intent(Search.this,SearchAll.class);
                    // Reads the field at completion time, so edits made while the request was
                    // running are included.
                    intent.putExtra("text", search_top_two_edit.getText().toString());
                    intent.putExtra("formhash", formhash);
                	startActivity(intent);
                	
                	//友盟统计
                	MobclickAgent.onEvent(Search.this, "searchBar");
                }
            }else{
            	// A null response, with either index, is handed to CommonUtil.setNetworkMethod.
            	commonUtil.setNetworkMethod();
            }
        }
    }
}
