/*
 * Runs a screen for requesting a cash withdrawal to an account and for listing past withdrawal
 * requests. On create, GetMoneyHidden fetches a formhash, an account type and the current balance.
 * If that request succeeds, it starts GetMoneyHistory for page 1 of the list and GetUserHistory
 * for the saved accounts; if it fails, the screen closes. The header's text watchers enable submit
 * from the field contents. Submit opens a password dialog, and GetMoneyVolidate must answer "0"
 * before DoSubmit posts the request, whose success reruns GetMoneyHidden to refresh everything.
 */
package com.mp.ju.they;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.DragListViewFooterGone;
import com.mp.ju.utils.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the list's refresh and load-more listener, so a pull-down reloads page 1 and
 * the footer appends the next page.
 */
public class GetMoney extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener {
	
	private ImageView get_money_back;
	private TextView get_money_header_all;
	private TextView get_money_header_notice;
	private TextView get_money_header_submit;
	private TextView get_money_header_history;
	private ImageView get_money_header_moreuser;
	private EditText get_money_header_zhifubao;
	private EditText get_money_header_count;
	private View get_money_header_view;
	private DragListViewFooterGone get_money_listview;
	private RelativeLayout get_money_pro;
	private GetMoneyAdapter getMoneyAdapter;
	/**
	 * Saved account strings filled by GetUserHistory on a background thread; it stays null until
	 * that task parses a list, and showUserHistory reads it.
	 */
	private String[] userHistory;
	
	private JSONParser jp = new JSONParser(this);
	private CommonUtil commonUtil = new CommonUtil(this); 
	/**
	 * Next-page marker from the last history response; "0" tells the list footer that no more
	 * pages remain.
	 */
	private String nextpage = "0";
	/**
	 * Token from GetMoneyHidden that DoSubmit posts back; it stays empty if that request or its
	 * parse fails.
	 */
	private String formhash = "";
	private String accountstype = "";
	private String accountstypename = "";
	/**
	 * Balance as the server's string; the amount watcher and the submit click parse it as a float,
	 * and it is empty until GetMoneyHidden has parsed it.
	 */
	private String currentbalance= "";
	//列表参数
	private int page = 1;
	/**
	 * DRAG_INDEX and DRAG_MORE tell GetMoneyHistory whether to reload page 1 and replace the
	 * adapter, or fetch the next page and append to it.
	 */
	private int DRAG_INDEX = 1;
	private int DRAG_MORE = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_money);
		// This entry animation is paired with the reverse animation used by the back arrow and
		// onBackPressed.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		
		initAttr();
		// With no network no task starts, so the balance, history and saved accounts stay
		// unloaded.
		if(commonUtil.isNetworkAvailable()){
			new GetMoneyHidden().execute();
		}
	}
	
	private void initAttr() {
		get_money_back = (ImageView) findViewById(R.id.get_money_back);
		get_money_listview = (DragListViewFooterGone) findViewById(R.id.get_money_listview);
		get_money_listview.setOnRefreshListener(this);
		get_money_pro = (RelativeLayout) findViewById(R.id.get_money_pro);

		initHeader();
		get_money_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	
	
	/**
	 * Inflates the form header and wires its watchers and submit click. It then adds the header to
	 * the list, so the form scrolls together with the history rows.
	 */
	private void initHeader() {
		View headerView = LayoutInflater.from(this).inflate(R.layout.get_money_header, null);
		get_money_header_all = (TextView) headerView.findViewById(R.id.get_money_header_all);
		get_money_header_notice = (TextView) headerView.findViewById(R.id.get_money_header_notice);
		get_money_header_submit = (TextView) headerView.findViewById(R.id.get_money_header_submit);
		get_money_header_zhifubao = (EditText) headerView.findViewById(R.id.get_money_header_zhifubao);
		get_money_header_count = (EditText) headerView.findViewById(R.id.get_money_header_count);
		get_money_header_history = (TextView) headerView.findViewById(R.id.get_money_header_history);
		get_money_header_moreuser = (ImageView) headerView.findViewById(R.id.get_money_header_moreuser);
		get_money_header_moreuser.setTag("0");
		get_money_header_view = headerView.findViewById(R.id.get_money_header_view);

		//设置编辑框事件
		get_money_header_zhifubao.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Checks only that both fields are non-empty, not the amount against the balance;
				// the amount watcher and the submit click do that comparison.
				if(!get_money_header_zhifubao.getText().toString().equals("") && !get_money_header_count.getText().toString().equals("")){
					get_money_header_submit.setEnabled(true);
					get_money_header_submit.setBackgroundResource(R.drawable.bg_getmoney_red);
				}else{
					get_money_header_submit.setEnabled(false);
					get_money_header_submit.setBackgroundResource(R.drawable.bg_getmoney_gray);
				}
			}
		});
		get_money_header_count.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// A lone "." counts as empty because it cannot be parsed as an amount.
				if(get_money_header_count.getText().toString().equals("") || get_money_header_count.getText().toString().equals(".")){
					get_money_header_notice.setVisibility(View.GONE);
					get_money_header_submit.setEnabled(false);
					get_money_header_submit.setBackgroundResource(R.drawable.bg_getmoney_gray);
				}else{
					String temp = get_money_header_count.getText().toString();
					// 最多保留两位小数
					if(temp.indexOf(".") != -1 && temp.length() > temp.indexOf(".")+3){
						get_money_header_count.setText(get_money_header_count.getText().toString().substring(0,temp.indexOf(".")+3));
						get_money_header_count.setSelection(get_money_header_count.getText().toString().length());
					}
					// Float.parseFloat throws when currentbalance is still empty or unparsed.
					// In that case submit stays disabled, and the submit click checks again.
					float all;
					float now;
					try {
						all = Float.parseFloat(currentbalance);
						now = Float.parseFloat(get_money_header_count.getText().toString());
					} catch (NumberFormatException e) {
						get_money_header_notice.setVisibility(View.GONE);
						get_money_header_submit.setEnabled(false);
						get_money_header_submit.setBackgroundResource(R.drawable.bg_getmoney_gray);
						return;
					}
					// Amounts such as "0" or "0.00" parse to 0 and keep submit disabled.
					if(get_money_header_zhifubao.getText().toString().equals("") || now == 0){
						get_money_header_notice.setVisibility(View.GONE);
						get_money_header_submit.setEnabled(false);
						get_money_header_submit.setBackgroundResource(R.drawable.bg_getmoney_gray);
					}else{
						//比较大小
						if(now > all){
							// Example: with a balance of "50" and an amount of "60", 60 > 50 shows
							// the maximum-amount notice and disables submit.
							get_money_header_notice.setVisibility(View.VISIBLE);
							get_money_header_submit.setEnabled(false);
							get_money_header_submit.setBackgroundResource(R.drawable.bg_getmoney_gray);
						}else{
							get_money_header_notice.setVisibility(View.GONE);
							get_money_header_submit.setEnabled(true);
							get_money_header_submit.setBackgroundResource(R.drawable.bg_getmoney_red);
						}
					}
				}
			}
		});

		//设置提交按钮事件
		get_money_header_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Compares again here because the account watcher can enable the button without
				// checking the balance. A parse failure of either value, such as an empty balance,
				// shows the wrong-amount toast instead of the dialog.
				try {
					float all = Float.parseFloat(currentbalance);
					float now = Float.parseFloat(get_money_header_count.getText().toString());
					if(all < now){
						Toast.makeText(GetMoney.this, "余额不足", Toast.LENGTH_SHORT).show();
					}else{
						showVolidatePop();
					}
				} catch (Exception e) {
					Toast.makeText(GetMoney.this, "输入金额错误", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		get_money_listview.addHeaderView(headerView);
	}
	
	/**
	 * Builds a dialog from the password layout with zero view spacing and shows it. It then opens
	 * the soft keyboard on the password field.
	 */
	private void showVolidatePop(){
		View popView = LayoutInflater.from(this).inflate(R.layout.get_money_volidate, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(GetMoney.this);
    	final AlertDialog dialog = builder.create();
    	dialog.setView(popView, 0, 0, 0 , 0);
    	dialog.show();
    	
    	RelativeLayout get_money_volidate_layout = (RelativeLayout) popView.findViewById(R.id.get_money_volidate_layout);
    	final EditText get_money_volidate_edit = (EditText) popView.findViewById(R.id.get_money_volidate_edit);
    	TextView get_money_volidate_cancel = (TextView) popView.findViewById(R.id.get_money_volidate_cancel);
    	TextView get_money_volidate_submit = (TextView) popView.findViewById(R.id.get_money_volidate_submit);
    	
    	CommonUtil.showSoftKeyBoard(get_money_volidate_edit);
    	//点击周围关闭弹窗
    	get_money_volidate_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    	//取消按钮
    	get_money_volidate_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    	//提交按钮
    	get_money_volidate_submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blocks an empty or whitespace-only password, but sends the untrimmed text
				// otherwise. The dialog closes even when no network is available and no check
				// starts.
				if(get_money_volidate_edit.getText().toString().trim().equals("")){
					Toast.makeText(GetMoney.this, "密码不能为空", Toast.LENGTH_SHORT).show();
				}else{
					//验证密码
					if(commonUtil.isNetworkAvailable()){
						new GetMoneyVolidate().execute(get_money_volidate_edit.getText().toString());
					}
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Opens a popup below the account row, screenWidth-60 wide (1080 gives 1020), with one
	 * tappable row per saved account. Tapping a row fills the account field. Dismissing the popup
	 * restores the down arrow that the arrow click had switched to up.
	 */
	private void showUserHistory(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		LinearLayout get_money_pop_layout = (LinearLayout) LayoutInflater.from(GetMoney.this).inflate(R.layout.get_money_pop,null);
		final PopupWindow pop = new PopupWindow(get_money_pop_layout,screenWidth-60,LinearLayout.LayoutParams.WRAP_CONTENT,false);
        pop.setAnimationStyle(R.style.pop_anim);
        pop.setFocusable(true);
        pop.setOutsideTouchable(true); 
        // An empty background drawable, together with setOutsideTouchable, lets touches outside
        // the popup dismiss it.
        pop.setBackgroundDrawable(new BitmapDrawable());  
        pop.showAsDropDown(get_money_header_view);
        for(int i = 0;i < userHistory.length;i++){
	        final TextView textView = new TextView(GetMoney.this);
	        textView.setText(userHistory[i]);
	        textView.setTextColor(Color.parseColor("#ffffff"));
	        textView.setPadding(20, 20, 20, 20);
	        textView.setTextSize(16);
	        textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					get_money_header_zhifubao.setText(textView.getText().toString());
					pop.dismiss();
				}
			});
	        get_money_pop_layout.addView(textView);
        }
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				get_money_header_moreuser.setImageResource(R.drawable.down);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	/**
	 * Without network, completes the refresh at once so the list header does not stay in its
	 * refreshing state.
	 */
	@Override
	public void onRefresh() {
		//获得提现明细
		if(commonUtil.isNetworkAvailable()){
			new GetMoneyHistory(DRAG_INDEX).execute();
		}else{
			get_money_listview.onRefreshComplete();
		}
	}

	/**
	 * Loads the next page; without network no task starts.
	 */
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new GetMoneyHistory(DRAG_MORE).execute();
		}
	}
	
	//请求隐藏值
	class GetMoneyHidden extends AsyncTask<String, String, String> {
		
		/**
		 * Becomes false only when the request returns null. A JSON parse failure leaves it true,
		 * and fields parsed before the failure keep their new values.
		 */
		boolean Net = true;
		
		@Override
		protected String doInBackground(String... passwords) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();  
			String url = CommonUtil.SERVER_IP + "forum.php?mod=withdrawalapply&op=apply&androidflag=1";  
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if(json == null){
				Net = false;
			}else{
				try {
					JSONObject dataObject = json.getJSONObject("data");
					formhash = dataObject.get("formhash").toString();
					JSONArray accountsArr = dataObject.getJSONArray("accountstypearr");
					// Only the first entry of accountstypearr is read. An empty array throws here
					// after formhash is set, leaving the account type and balance unchanged.
					JSONObject c = accountsArr.getJSONObject(0);
					accountstype = c.get("accountstype").toString();
					accountstypename = c.get("accountstypename").toString();
					currentbalance = dataObject.getString("currentbalance");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String r) {
			super.onPostExecute(r);
			// On success, history and saved accounts load in parallel; on a failed request, the
			// screen closes.
			if(Net){
				get_money_header_all.setText("本次最高可提现 " + currentbalance + " 元");
				get_money_header_notice.setText("本次最高可提现 " + currentbalance + " 元");
				//获得提现明细
				new GetMoneyHistory(DRAG_INDEX).execute();
				//获得绑定的支付宝账号列表
				new GetUserHistory().execute();
			}else{
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		}
	}
	
	//请求提现明细
	class GetMoneyHistory extends AsyncTask<String, String, String> {

		boolean Net = true;
		int index = 0;
		private List<Map<String, Object>> mapList;
		
		public GetMoneyHistory(int i) {
			index = i;
		}
		
		@Override
		protected String doInBackground(String... passwords) {
			// page changes before the request: a reload sets 1, and a load-more increments it. A
			// failed load-more decrements it again, so page 2 → 3 → back to 2 and the next attempt
			// asks for page 3 again.
			if(index == DRAG_INDEX){
				page = 1;
	    	}else{
	    		page++;
	    	}
			// A fresh list for each task, so onPostExecute sees only this page's rows.
			mapList = new ArrayList<Map<String, Object>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();  
			String url = CommonUtil.SERVER_IP + "forum.php?mod=withdrawalapply&op=mylist&androidflag=1&page=" + page;  
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if(json == null){
				Net = false;
				if(index == DRAG_MORE){
					page--;
				}
			}else{
				try {
					JSONObject dataObject = json.getJSONObject("data");
					nextpage = dataObject.getString("nextpage");
					JSONArray dataArray = dataObject.getJSONArray("list");
					//循环获取list数据
					for(int i = 0;i < dataArray.length();i++){
						JSONObject c = dataArray.getJSONObject(i);
						//先封装进Map
						Map<String, Object> map = new HashMap<String, Object>();
						// Stores the raw JSON values; the adapter turns them into text with
						// toString.
						map.put("applydateline", c.get("applydateline"));
						map.put("baseprice", c.get("baseprice"));
						map.put("status", c.get("status"));
						
						//再封装进列表
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String r) {
			super.onPostExecute(r);
			if(Net){
				// A reload hides the progress view and hides the history title when page 1 is
				// empty. It then builds a new adapter over the page and sets the footer from
				// nextpage.
				if(index == DRAG_INDEX){
					get_money_pro.setVisibility(View.GONE);
					if(mapList.size() == 0){
						get_money_header_history.setVisibility(View.GONE);
					}else{
						get_money_header_history.setVisibility(View.VISIBLE);
					}
					//设置适配器
					getMoneyAdapter = new GetMoneyAdapter(GetMoney.this, mapList);
			    	get_money_listview.setAdapter(getMoneyAdapter);
			    	get_money_listview.onRefreshComplete();
			    	if(nextpage.equals("0")){
			    		get_money_listview.onLoadMoreComplete(true);
			    	}else{
			    		get_money_listview.onLoadMoreComplete(false);
			    	}
				}else{
					// An append adds to the adapter's public list and notifies it, so it relies on
					// an adapter set by an earlier reload.
					getMoneyAdapter.mList.addAll(mapList);
					getMoneyAdapter.notifyDataSetChanged();
					if(nextpage.equals("0")){
						get_money_listview.onLoadMoreComplete(true);
			    	}else{
			    		get_money_listview.onLoadMoreComplete(false);
			    	}
				}
			}else{
				//没网络
				if(index == DRAG_INDEX){
					get_money_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
	
	//请求绑定的支付宝账号列表
	class GetUserHistory extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... passwords) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();  
			String url = CommonUtil.SERVER_IP + "forum.php?mod=withdrawalapply&op=myaccounts&androidflag=1";  
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if(json == null){
				return null;
			}
			JSONObject dataObject = null ;
			try {
				dataObject = json.getJSONObject("data");
				JSONArray dataArray = dataObject.getJSONArray("list");
				// The array is sized to every entry, but only positions whose accountstype is "1"
				// are filled; the others stay null.
				userHistory = new String[dataArray.length()];
				//循环获取list数据
				for(int i = 0;i < dataArray.length();i++){
					JSONObject c = dataArray.getJSONObject(i);
					// 只添加支付宝账号
					if(c.get("accountstype").toString().equals("1")){
						userHistory[i] = c.getString("accounts");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String r) {
			super.onPostExecute(r);
			// The first saved account becomes the default, and the arrow is shown and set to open
			// the popup. A null or empty array hides the arrow.
			if(userHistory != null && userHistory.length > 0){
				//设置默认支付宝账号
				get_money_header_zhifubao.setText(userHistory[0]);
				get_money_header_moreuser.setVisibility(View.VISIBLE);
				get_money_header_moreuser.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						get_money_header_moreuser.setImageResource(R.drawable.up);
						//绑定账号事件
						showUserHistory();
					}
				});
			}else{
				get_money_header_moreuser.setVisibility(View.GONE);
			}
		}
	}
		
	//提交提现申请
	class DoSubmit extends AsyncTask<String, String, String> {
		
		boolean Net = true;
		
		@Override
		protected String doInBackground(String... arg0) {
			// Posts the formhash from GetMoneyHidden, account type "1", and the current texts of
			// the account and amount fields.
			List<NameValuePair> params = new ArrayList<NameValuePair>();  
			params.add(new BasicNameValuePair("formhash", formhash));  
			params.add(new BasicNameValuePair("accountstype", "1"));  
			params.add(new BasicNameValuePair("accounts", get_money_header_zhifubao.getText().toString()));  
			params.add(new BasicNameValuePair("baseprice", get_money_header_count.getText().toString()));  
			params.add(new BasicNameValuePair("withdrawalapplysubmit", "1")); 
			String url = CommonUtil.SERVER_IP + "forum.php?mod=withdrawalapply&op=apply&androidflag=1";  
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			// Stays "" on a null response or a parse failure, so onPostExecute can call equals
			// without a null check.
			String id = "";
			if(json == null){
				Net = false;
			}else{
				JSONObject dataObject = null ;
				try {
					dataObject = json.getJSONObject("data");
					String	result = dataObject.getString("result");
					id = result;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return id;
		}
		
		@Override
		protected void onPostExecute(String p) {
			super.onPostExecute(p);
			if(Net){
				// After a successful result, GetMoneyHidden reruns to refresh the balance, the
				// history and the saved accounts; result codes not handled below show no message.
				if(p.equals("1")){
					//成功
					Toast.makeText(GetMoney.this, "提现申请已发出，我们会在24小时内处理完成", Toast.LENGTH_SHORT).show();
					new GetMoneyHidden().execute();
				}else if(p.equals("-1")){
					//当前用户未登录
					Toast.makeText(GetMoney.this, "当前用户未登录", Toast.LENGTH_SHORT).show();
				}else if(p.equals("-2")){
					//选择的账户类型不支持
					Toast.makeText(GetMoney.this, "选择的账户类型不支持", Toast.LENGTH_SHORT).show();
				}else if(p.equals("-3")){
					//提现额度大于当前余额
					Toast.makeText(GetMoney.this, "提现额度大于当前余额", Toast.LENGTH_SHORT).show();
				}
			}else{
				//没网络
				commonUtil.setNetworkMethod();
			}
		}
	}	
	
	//验证密码
	class GetMoneyVolidate extends AsyncTask<String, String, String> {
		boolean Net = true;
		
		@Override
		protected String doInBackground(String... passwords) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();  
			// Sends the dialog's password as oldpassword to the password-check endpoint;
			// onPostExecute treats a result of "0" as passed.
			params.add(new BasicNameValuePair("oldpassword", passwords[0]));  
			String url = CommonUtil.SERVER_IP + "misc.php?mod=checkpasswd&androidflag=1";  
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String id = "";
			if(json == null){
				Net = false;
			}else{
				JSONObject dataObject = null ;
				try {
					dataObject = json.getJSONObject("data");
					String	result = dataObject.getString("result");
					id = result;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return id;
		}
		
		@Override
		protected void onPostExecute(String p) {
			super.onPostExecute(p);
			if(Net){
				if(p.equals("0")){
					//验证通过
					new DoSubmit().execute();
				}else{
					Toast.makeText(GetMoney.this, "密码错误，请重新输入", Toast.LENGTH_SHORT).show();
				}
			}else{
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		}
	}	
}
