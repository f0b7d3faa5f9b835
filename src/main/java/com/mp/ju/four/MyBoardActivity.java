/*
 * Shows a paged list of boards for the viewer, or for another user when an otherUid extra is
 * present, filtered by a type chosen from a dropdown popup. Each load runs a GetPostData task off
 * the UI thread. A DRAG_INDEX load resets page to 1 and swaps in a new adapter, while a DRAG_MORE
 * load advances page and appends to the adapter's mList. The fields page, nextpage, type, otherUid
 * and formhash carry state between the popup, the loads and the list's refresh and load-more
 * callbacks. formhash comes from the last list response and is sent by CreateList, which reloads
 * page 1 after a successful create.
 */
package com.mp.ju.four;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import com.mp.ju.utils.DragListView;
import com.mp.ju.utils.DragListView.OnRefreshLoadingMoreListener;
import com.mp.ju.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBoardActivity extends Activity implements OnRefreshLoadingMoreListener{
	private DragListView my_board_listview;
	private TextView my_board_title;//标题
	private RelativeLayout my_board_pro,my_board_refere;//加载进度 加载失败
	private ImageView my_board_back;//返回
	private View my_board_title_bottom;
	private ImageView my_board_select_icon;
	private LinearLayout my_board_select_layout;
	private TextView my_board_create;
	private CommonUtil commonUtil=new CommonUtil(this);
	private JSONParser jp=new JSONParser(this);
	/**
	 * Mode codes for GetPostData: DRAG_INDEX reloads from page 1 and replaces the rows, while
	 * DRAG_MORE fetches the following page and appends it.
	 */
	private int DRAG_INDEX=1,DRAG_MORE=2;
	/**
	 * Filled from each successful list response and sent with the create request, so it stays
	 * empty until a list load succeeds.
	 */
	private String formhash="";//formhash
	private MyBoardAdapter myBoardAdapter;//适配器
	/**
	 * Empty means the viewer's own boards. A non-empty value switches the titles, hides the create
	 * button and adds uid to the list URL.
	 */
	private String otherUid="";//其他用户id
	private PopupWindow pop;
	private View pop_view;
	/**
	 * Sent as the type query parameter: empty for all boards, or "create" or "follow" as set by
	 * the popup items.
	 */
	private String type="";//类型
	/**
	 * Copied from the server's nextpage on each load; 0 marks the last page for the list view.
	 */
	private int nextpage=0;//下一页
	/**
	 * Page asked for by the latest load. GetPostData sets it to 1 or increments it, and rolls the
	 * increment back when the request returns no JSON.
	 */
	private int page=1;//当前页
	/**
	 * Kept as fields so the submit handler can dismiss the dialog and CreateList can read the
	 * title typed into the EditText.
	 */
	private AlertDialog dialog;//创建列表
	private EditText create_list_edit;//输入框
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_board);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		initAttr();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	private void initAttr(){
		my_board_listview=(DragListView) findViewById(R.id.my_board_listview);//初始化listView
		my_board_listview.setOnRefreshListener(this);//刷新加载监听
		my_board_title=(TextView) findViewById(R.id.my_board_title);//初始化标题
		my_board_pro=(RelativeLayout) findViewById(R.id.my_board_pro);//加载进度
		my_board_refere=(RelativeLayout) findViewById(R.id.my_board_refere);//加载失败
		my_board_back=(ImageView) findViewById(R.id.my_board_back);//返回
		my_board_title_bottom=findViewById(R.id.my_board_title_bottom);//下线条
		my_board_select_icon=(ImageView) findViewById(R.id.my_board_select_icon);//下拉箭头
		// The underline's tag records the arrow state: "0" shows the down arrow and "1" the up
		// arrow. The header click and each popup item keep it in step.
		my_board_title_bottom.setTag("0");
		my_board_select_layout=(LinearLayout) findViewById(R.id.my_board_select_layout);
		my_board_create=(TextView) findViewById(R.id.my_board_create);
		initPopup();
		my_board_select_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Flips the arrow and tag, then closes the popup if it is showing, or otherwise
				// builds and shows a new one.
				if(my_board_title_bottom.getTag().equals("0")){
					my_board_select_icon.setImageResource(R.drawable.index_life_select_up);
					my_board_title_bottom.setTag("1");
				}else{
					my_board_select_icon.setImageResource(R.drawable.index_life_select_down);
					my_board_title_bottom.setTag("0");
				}
				if(null!=pop&&pop.isShowing()){
					pop.dismiss();
				}else{
					showBoardPopup();
				}
			}
		});
		my_board_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		// On another user's page the create button is hidden, so only the viewer's own page wires
		// up board creation.
		if(null!=getIntent().getStringExtra("otherUid")){
			otherUid=getIntent().getStringExtra("otherUid");
			my_board_create.setVisibility(View.GONE);
			my_board_title.setText("TA的看板");
		}else{
			my_board_title.setText("我的看板");
			my_board_create.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					showCreateDialog();
				}
			});
		}
		// The first load is only requested when a network is available; otherwise nothing is
		// fetched here.
		if(commonUtil.isNetworkAvailable()){
			new GetPostData(DRAG_INDEX).execute();
		}
	}
	private void initPopup(){
		// Inflated once and reused by every popup that showBoardPopup builds, so the item
		// listeners are reattached to the same views each time.
		pop_view = LayoutInflater.from(this).inflate(R.layout.my_board_popup, null);
	}
	@SuppressLint("ResourceAsColor")
	private void showBoardPopup(){
		DisplayMetrics metric = new DisplayMetrics();//显示的大小
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		// The popup is half the screen wide. For example, on a 1080-pixel-wide screen it is 540
		// pixels wide, and its left edge sits 270 pixels left of the underline's left edge and 20
		// pixels up.
		pop=new PopupWindow(pop_view, width/2, LayoutParams.WRAP_CONTENT,false);
		pop.showAsDropDown(my_board_title_bottom, -width/4, -20);
		final TextView my_board_popup_all=(TextView) pop_view.findViewById(R.id.my_board_popup_all);
		final TextView my_board_popup_my_create=(TextView) pop_view.findViewById(R.id.my_board_popup_my_create);
		final TextView my_board_popup_my_follow=(TextView) pop_view.findViewById(R.id.my_board_popup_my_follow);
		// For another user, the two filter labels switch to third-person wording.
		if(!otherUid.equals("")){
			my_board_popup_my_create.setText("TA创建的");
			my_board_popup_my_follow.setText("TA关注的");
		}
		// Each item highlights itself and clears the other two (0x00000000 is fully transparent).
		// It then closes the popup, resets the arrow state, sets type and the title, and reloads
		// from page 1.
		my_board_popup_all.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				my_board_popup_all.setTextColor(getResources().getColor(R.color.my_board_pop_textcolor1));
				my_board_popup_my_create.setTextColor(getResources().getColor(R.color.my_board_pop_textcolor));
				my_board_popup_my_follow.setTextColor(getResources().getColor(R.color.my_board_pop_textcolor));
				my_board_popup_all.setBackgroundColor(getResources().getColor(R.color.my_board_pop_textbg));
				my_board_popup_my_create.setBackgroundColor(0x00000000);
				my_board_popup_my_follow.setBackgroundColor(0x00000000);
				pop.dismiss();
				my_board_select_icon.setImageResource(R.drawable.index_life_select_down);
				my_board_title_bottom.setTag("0");
				// An empty type asks for every board with no filter.
				type="";
				if(!otherUid.equals("")){
					my_board_title.setText("TA的看板");
				}else{
					my_board_title.setText("我的看板");
				}
				if(commonUtil.isNetworkAvailable()){
					new GetPostData(DRAG_INDEX).execute();
				}
			}
		});
		// Same steps as the all item, but with type "create".
		my_board_popup_my_create.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				my_board_popup_all.setTextColor(getResources().getColor(R.color.my_board_pop_textcolor));
				my_board_popup_my_create.setTextColor(getResources().getColor(R.color.my_board_pop_textcolor1));
				my_board_popup_my_follow.setTextColor(getResources().getColor(R.color.my_board_pop_textcolor));
				my_board_popup_all.setBackgroundColor(0x00000000);
				my_board_popup_my_create.setBackgroundColor(getResources().getColor(R.color.my_board_pop_textbg));
				my_board_popup_my_follow.setBackgroundColor(0x00000000);
				pop.dismiss();
				my_board_select_icon.setImageResource(R.drawable.index_life_select_down);
				my_board_title_bottom.setTag("0");
				type="create";
				if(!otherUid.equals("")){
					my_board_title.setText("TA创建的");
				}else{
					my_board_title.setText("我创建的");
				}
				if(commonUtil.isNetworkAvailable()){
					new GetPostData(DRAG_INDEX).execute();
				}
			}
		});
		// Same steps as the all item, but with type "follow".
		my_board_popup_my_follow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				my_board_popup_all.setTextColor(getResources().getColor(R.color.my_board_pop_textcolor));
				my_board_popup_my_create.setTextColor(getResources().getColor(R.color.my_board_pop_textcolor));
				my_board_popup_my_follow.setTextColor(getResources().getColor(R.color.my_board_pop_textcolor1));
				my_board_popup_all.setBackgroundColor(0x00000000);
				my_board_popup_my_create.setBackgroundColor(0x00000000);
				my_board_popup_my_follow.setBackgroundColor(getResources().getColor(R.color.my_board_pop_textbg));
				pop.dismiss();
				my_board_select_icon.setImageResource(R.drawable.index_life_select_down);
				my_board_title_bottom.setTag("0");
				type="follow";
				if(!otherUid.equals("")){
					my_board_title.setText("TA关注的");
				}else{
					my_board_title.setText("我关注的");
				}
				if(commonUtil.isNetworkAvailable()){
					new GetPostData(DRAG_INDEX).execute();
				}
			}
		});
	}
	/*********************************************创建列表*****************************************************************/
	public void showCreateDialog(){
		// A new dialog and input view are built on every call, and the fields are overwritten, so
		// CreateList reads the newest input.
		View inputDialog=LayoutInflater.from(MyBoardActivity.this).inflate(R.layout.create_board_dialog, null);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		dialog=builder.create();
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		create_list_edit=(EditText) inputDialog.findViewById(R.id.create_board_dialog_edit);
		TextView create_list_submit=(TextView) inputDialog.findViewById(R.id.create_board_dialog_submit);
		create_list_submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A title that is blank after trimming is rejected with a toast; the untrimmed
				// text is what CreateList sends.
				if(create_list_edit.getText().toString().trim().equals("")){
					Toast.makeText(MyBoardActivity.this, "请输入看板名称", Toast.LENGTH_SHORT).show();
				}else{
					// The task reads create_list_edit in the background after the dialog has been
					// dismissed here.
					new CreateList().execute();
					dialog.dismiss();
				}
			}
		});
	}
	class CreateList extends AsyncTask<String, String, String>{
		/**
		 * Set false only when the POST returns no JSON, which sends onPostExecute to the network
		 * prompt.
		 */
		boolean Net=true;
		@Override
		protected String doInBackground(String... arg0) {
			/*********************获取名字信息******************/
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The formhash from the last list load goes with the create request.
			params.add(new BasicNameValuePair("formhash", formhash));//formhash
			params.add(new BasicNameValuePair("title", create_list_edit.getText().toString()));//name
			params.add(new BasicNameValuePair("collectionsubmit", "1"));
			params.add(new BasicNameValuePair("submitcollection","1"));
			/******************获取地址信息,并解析获得json数据**********************/
			String url=CommonUtil.SERVER_IP+"forum.php?mod=collection&action=edit&op=add&androidflag=1";
			JSONObject json=jp.makeHttpRequest(url, "POST", params);
			if(json==null){
				Net=false;
				return null;
			}else{
				String result="";
				try {
					// A missing data or result key leaves result as the empty string, which
					// onPostExecute treats as failure.
					result=json.getJSONObject("data").getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return result;
			}
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				// Only the server result "1" counts as success; it then reloads page 1 so the new
				// board appears.
				if(result.equals("1")){
					dialog.dismiss();
					Toast.makeText(MyBoardActivity.this, "创建成功！", Toast.LENGTH_SHORT).show();
					if(commonUtil.isNetworkAvailable()){
						new GetPostData(DRAG_INDEX).execute();
					}
				}else{
					Toast.makeText(MyBoardActivity.this, "创建失败！", Toast.LENGTH_SHORT).show();
				}
			}else{
				commonUtil.setNetworkMethod();
			}
		}
	}
	/*********************************************获取看板列表数据****************************************************************/
	class GetPostData extends AsyncTask<String, String, String>{
		/**
		 * Net is false only when the request returned no JSON. In that case the list's rows are left
		 * untouched and the network prompt is shown.
		 */
		boolean Net=true;
		int index;
		private List<Map<String,Object>> mapList;
		public GetPostData(int index){
			this.index=index;
		}
		@Override
		protected String doInBackground(String... arg0) {
			// Page bookkeeping happens before the request. For example, with page at 2, a
			// load-more asks for page 3, and a refresh always asks for page 1.
			if(index==DRAG_INDEX){
				page=1;
			}else{
				page++;
			}
			// A fresh list for each run, so a failed parse gives an empty or partial list rather
			// than rows from an earlier load.
			mapList=new ArrayList<Map<String,Object>>();
			/*********************请求参数******************/
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			/******************获取地址信息****************/
			String url="";
			// The uid parameter is added only for another user's boards. An empty type still
			// produces an empty type= parameter.
			if(otherUid.equals("")){
				url=CommonUtil.SERVER_IP+"home.php?mod=space&do=collection&view=me&from=space&type="+type+"&androidflag=1&page="+page;
			}else{
				url=CommonUtil.SERVER_IP+"home.php?mod=space&do=collection&view=me&from=space&type="+type+"&uid="+otherUid+"&androidflag=1&page="+page;
			}
			/*****************解析json获得数据****************/
			JSONObject json=jp.makeHttpRequest(url, "GET", params);
			if(json==null){
				Net=false;
				// Undoes the increment so the next load-more asks for the same page again.
				if(index!=DRAG_INDEX){
					page--;
				}
			}else{
				try {
					JSONObject data=json.getJSONObject("data");
					// Updated on every successful load, so later creates use the newest formhash.
					formhash=data.get("formhash").toString();
					nextpage=data.getInt("nextpage");
					JSONArray arrayList=data.getJSONArray("list");
					for(int i=0;i<arrayList.length();i++){
						JSONObject c=arrayList.getJSONObject(i);
						Map<String, Object> map=new HashMap<String, Object>();
						map.put("ctid", c.get("ctid"));
						map.put("name",c.get("name"));
						map.put("threadnum",c.get("threadnum"));
						// Each board carries its latest threads as tid and subject maps, and the
						// adapter lists their subjects under the board title.
						JSONArray lastthreads=c.getJSONArray("lastthreads");
						List<Map<String, Object>> threadList=new ArrayList<Map<String,Object>>();
						for(int j=0;j<lastthreads.length();j++){
							JSONObject d=lastthreads.getJSONObject(j);
							Map<String, Object> map2=new HashMap<String, Object>();
							map2.put("tid", d.get("tid"));
							map2.put("subject",d.get("subject"));
							threadList.add(map2);
						}
						// threadSize is a "0"/"1" flag that the adapter checks before reading
						// threadList.
						if(threadList.size()==0){
							map.put("threadSize","0");
						}else{
							map.put("threadSize","1");
						}
						map.put("threadList",threadList);
						mapList.add(map);
					}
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
				// A refresh hides the progress and failure views and installs a new adapter over
				// mapList. A load-more appends to the existing adapter's list, so a refresh must
				// have created that adapter first.
				if(index==DRAG_INDEX){
					my_board_pro.setVisibility(View.GONE);
					my_board_refere.setVisibility(View.GONE);
					myBoardAdapter=new MyBoardAdapter(MyBoardActivity.this, mapList,MyBoardActivity.this,formhash);
					my_board_listview.setAdapter(myBoardAdapter);
					my_board_listview.onRefreshComplete();
					// When nextpage is 0, onLoadMoreComplete gets true; any other value passes
					// false.
					if(nextpage==0){
						my_board_listview.onLoadMoreComplete(true);
					}else{
						my_board_listview.onLoadMoreComplete(false);
					}
				}else{
					myBoardAdapter.mList.addAll(mapList);
					myBoardAdapter.notifyDataSetChanged();//通知Adapter更新
					if(nextpage==0){
						my_board_listview.onLoadMoreComplete(true);
					}else{
						my_board_listview.onLoadMoreComplete(false);
					}
				}
			}else{
				// Only a refresh needs its indicator closed here; the network prompt is shown in
				// both modes.
				if(index==DRAG_INDEX){
					my_board_listview.onRefreshComplete();
				}
				commonUtil.setNetworkMethod();
			}
		}
	}
	/**************************************************友盟统计*****************************************************************/
	@Override
	public void onResume(){
		super.onResume();
		// Reports each resume, and in onPause each pause, to the analytics agent, so the two calls
		// stay paired.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**************************************************刷新加载*****************************************************************/
	@Override
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
			new GetPostData(DRAG_INDEX).execute();
		}else{
			// Without a network the refresh indicator is closed at once, because no task will run
			// to close it.
			my_board_listview.onRefreshComplete();
		}
	}
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			// Without a network nothing is requested and page stays unchanged.
			new GetPostData(DRAG_MORE).execute();
		}
	}
}
