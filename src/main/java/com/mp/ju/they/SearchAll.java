/*
 * Shows search results as five tabs, each hosting its own activity, below a shared search field.
 * It first needs a formhash, taken from the launching intent or fetched by GetFormhash when that
 * extra is empty; only then does initAttr build the tabs. The current query lives in the static
 * searchText. Typing non-empty text or pressing the keyboard search key updates it and calls
 * Refere on whichever tab activity is showing. Public static fields expose the tab host, the field
 * and the query to any class in the app.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.app.TabActivity;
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
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAll extends TabActivity {
	/**
	 * Static, so one TabHost reference is shared process-wide and is replaced each time initAttr
	 * runs.
	 */
	public static TabHost tabHost;

	private RelativeLayout search_all_top;
	public static  EditText search_all_edit;
	private ImageView search_all_top_cancel;
	
	/**
	 * Set from the launching intent or by GetFormhash; being static, the latest value is shared by
	 * all instances and reachable from any class.
	 */
	public static String formhash="";
	/**
	 * Filled from the intent's text extra in initAttr and overwritten when the field gets
	 * non-empty text or a keyboard search runs; clearing the field keeps the last value.
	 */
	public static String searchText="";
	public static String special="6";
	private TextView search_all_back;
	
	private JSONParser jp=new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_all);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		formhash=getIntent().getStringExtra("formhash");
		// An empty formhash extra triggers a fetch, and initAttr then runs from
		// GetFormhash.onPostExecute; with no network and no formhash, neither path runs and no
		// tabs are built.
		if (formhash.equals("")) {

 	          if(commonUtil.isNetworkAvailable()){
				new GetFormhash().execute();
			}	
        }else{
    		initAttr();
		}
	}
	
	/**
	 * Fetches the formhash from a different endpoint than Search uses, then builds the screen, or
	 * hands off to setNetworkMethod when no JSON comes back.
	 */
	class GetFormhash extends AsyncTask<String , String , String >{
		boolean Net = true;
        @Override
        protected String doInBackground(String... arg0) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String url = CommonUtil.SERVER_IP + "api/appversion/android.php?androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
            if(json==null){
            	Net = false;
            }else{
            	try {
					JSONObject jo=json.getJSONObject("data");
					// A parse failure leaves formhash unchanged and Net true, so initAttr still
					// runs.
					formhash=jo.getString("formhash");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
            return null;
            
        }
        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	if(Net){
        		initAttr();
        	}else{
            	commonUtil.setNetworkMethod();
            }
        }

    }
	
	/**
	 * Inflates one tab label carrying the given text, used as the indicator for each tab.
	 */
	private View createView(String tabName) {
		View titleView = View.inflate(this, R.layout.search_all_tabwidget, null);
		TextView tv_title = (TextView) titleView
				.findViewById(R.id.search_all_tabwidget_text);
		tv_title.setText(tabName);
		return titleView;
	}
	
	private void initAttr() {
		// Set before any tab is added.
		searchText = getIntent().getStringExtra("text");
		tabHost=getTabHost();
		
		Intent intent1 = new Intent(this, SearchAllContent.class);
		Intent intent2 = new Intent(this, SearchAllContent1.class);
		Intent intent3 = new Intent(this, SearchAllContent2.class);
		Intent intent4 = new Intent(this, SearchAllContent3.class);
		Intent intent5 = new Intent(this, SearchAllThey.class);

		
		// The ids tab1 to tab5 are matched by string in the change listener below, so renaming one
		// silently drops its event; the first tab added becomes the current one.
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(createView("全部")).setContent(intent1));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(createView("文章")).setContent(intent2));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(createView("产品")).setContent(intent3));
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(createView("讨论")).setContent(intent4));
		tabHost.addTab(tabHost.newTabSpec("tab5").setIndicator(createView("他们")).setContent(intent5));
		// Logs one Zhuge event per tab switch, chosen by the tab id.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
		      @Override
		      public void onTabChanged(String tabId){
		          if(tabId.equals("tab1")){
		              ZhugeSDK.getInstance().onEvent(SearchAll.this,"搜索结果页点击全部按钮");
		          }else if(tabId.equals("tab2")){
                      ZhugeSDK.getInstance().onEvent(SearchAll.this,"搜索结果页点击文章按钮");
		          }else if(tabId.equals("tab3")){
                      ZhugeSDK.getInstance().onEvent(SearchAll.this,"搜索结果页点击产品按钮");
		          }else if(tabId.equals("tab4")){
                      ZhugeSDK.getInstance().onEvent(SearchAll.this,"搜索结果页点击讨论按钮");
		          }else if(tabId.equals("tab5")){
                      ZhugeSDK.getInstance().onEvent(SearchAll.this,"搜索结果页点击他们按钮");
		          }
		      }
		    });

		
		search_all_back=(TextView)this.findViewById(R.id.search_all_back);
		search_all_top_cancel=(ImageView)this.findViewById(R.id.search_all_top_cancel);
		search_all_top=(RelativeLayout)this.findViewById(R.id.search_all_top);
		search_all_edit=(EditText)this.findViewById(R.id.search_all_edit);

		search_all_top_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				search_all_edit.setText("");
				CommonUtil.showSoftKeyBoard(search_all_edit);
			}});
		search_all_edit.setOnEditorActionListener(new EditorAction());
				// The field is filled after the editor listener is attached but before the
				// TextWatcher is added, so the initial text neither triggers a Refere call nor
				// updates the cancel icon's visibility.
				search_all_edit.setText(searchText);
		search_all_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text only hides the cancel icon; non-empty text updates searchText and
				// refreshes the visible tab, so every keystroke that leaves text triggers a
				// Refere.
				if(search_all_edit.getText().toString().equals("")){
					search_all_top_cancel.setVisibility(View.GONE);
				}else{
					
					search_all_top_cancel.setVisibility(View.VISIBLE);
					searchText=search_all_edit.getText().toString();
					
					// getCurrentActivity returns the selected tab's activity. Each of the five
					// content classes is checked and cast separately to call its Refere, and any
					// other type is ignored.
					Activity aty = getCurrentActivity();
					if (aty instanceof SearchAllContent) {
				        SearchAllContent ca = (SearchAllContent) aty;
				        ca.Refere();
	                }else if (aty instanceof SearchAllContent1) {
	                	SearchAllContent1 ca = (SearchAllContent1) aty;
	                    ca.Refere();
	                }else if (aty instanceof SearchAllContent2) {
	                	SearchAllContent2 ca = (SearchAllContent2) aty;
	                    ca.Refere();
	                }else if (aty instanceof SearchAllContent3) {
	                	SearchAllContent3 ca = (SearchAllContent3) aty;
	                    ca.Refere();
	                }
					else if (aty instanceof SearchAllThey) {
						SearchAllThey ca = (SearchAllThey) aty;
						ca.Refere();
					}


				}
			}});
		

		
		// Closes this screen and plays the reverse slide, matching onBackPressed.
		search_all_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				SearchAll.this.finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}});
  }
		
    
    @Override
    public void onBackPressed() {
    	// The default handling finishes the activity, then the reverse slide replaces the normal
    	// exit animation.
    	super.onBackPressed();
    	overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
    }
    
    class EditorAction implements TextView.OnEditorActionListener{
		/**
		 * Does the same refresh as typing, but also logs the keyword and hides the keyboard; it
		 * stays on this screen and returns true for every action id.
		 */
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			switch (actionId){
	        case EditorInfo.IME_ACTION_SEARCH:
        	if(search_all_edit.getText().toString().trim().equals("")){
        		Toast.makeText(SearchAll.this, "请输入内容进行搜索", Toast.LENGTH_SHORT).show();
        	}
        	else{

                JSONObject eventObject =new JSONObject();
                try {
                    eventObject.put("搜索关键字", search_all_edit.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ZhugeSDK.getInstance().onEvent(SearchAll.this,"搜索页点击键盘搜索按钮", eventObject);
        		CommonUtil.hiddenSoftKeyBoard(search_all_edit);
				// Stored before the visible tab is refreshed.
				searchText = search_all_edit.getText().toString();

				Activity aty = getCurrentActivity();
				if (aty instanceof SearchAllContent) {
			        SearchAllContent ca = (SearchAllContent) aty;
			        ca.Refere();
                }else if (aty instanceof SearchAllContent1) {
                	SearchAllContent1 ca = (SearchAllContent1) aty;
                    ca.Refere();
                }else if (aty instanceof SearchAllContent2) {
                	SearchAllContent2 ca = (SearchAllContent2) aty;
                    ca.Refere();
                }else if (aty instanceof SearchAllContent3) {
                	SearchAllContent3 ca = (SearchAllContent3) aty;
                    ca.Refere();
                }
				else if (aty instanceof SearchAllThey) {
					SearchAllThey ca = (SearchAllThey) aty;
					ca.Refere();
				}
        	}
            break;
	        default:
	            break;
	        }
			return true;
		}   	
    	
    }
        
}
