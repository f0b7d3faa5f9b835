/*
 * Asks the user to confirm removing one thread from a collection, posts that removal to the
 * server, and on success drops the matching row from the list adapter passed in. The constructor
 * captures the form hash, thread id, list position and adapter, and reads ctid from the static
 * field on MyBoardDetailActivity, so that field must be set before this object is built.
 * showDeleteDialog shows the dialog, and its confirm button starts DeleteBoardItem. That task's
 * onPostExecute then uses the stored dialog and position.
 */
package com.mp.ju.four;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.one.OneMainAdapter;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 删除我的帖子
 */
public class MyBoardDeteleItem {
	private Context context;
	private CommonUtil commonUtil;
	private JSONParser jp;
	private String formhash;
	private String ctid;
	private String tid;
	/**
	 * Index into oneMainAdapter.mList of the row to remove after a successful delete; it must
	 * still point at that row when the request returns.
	 */
	private int position;
	private OneMainAdapter oneMainAdapter;
	private AlertDialog dialog;
	
	public MyBoardDeteleItem(Context context,String formhash,String tid,int position,OneMainAdapter oneMainAdapter){
		this.context=context;
		this.formhash=formhash;
		// Read once here, so a later change to MyBoardDetailActivity.ctid does not affect this
		// instance.
		this.ctid=MyBoardDetailActivity.ctid;
		this.tid=tid;
		this.position=position;
		this.oneMainAdapter=oneMainAdapter;
		this.commonUtil = new CommonUtil(context);
		this.jp = new JSONParser(context);
	}
	
	/**
	 * 弹出删除的dialog
	 */
	public void showDeleteDialog(){
		View inputDialog =LayoutInflater.from(context).inflate(
				R.layout.exit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Kept in a field so that the task's onPostExecute can dismiss the same dialog after a
		// successful delete.
		dialog=builder.create();
		dialog.setView(inputDialog, 0, 0, 0, 0);
		dialog.show();
		
		final TextView  exit_title     = (TextView) inputDialog.findViewById(R.id.exit_title);
		final TextView  exit_message   = (TextView) inputDialog.findViewById(R.id.exit_message);
		final TextView  my_list_detail_detele_cancel = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_cancel);
		final TextView  my_list_detail_detele_ok = (TextView) inputDialog.findViewById(R.id.my_list_detail_detele_ok);
		
		exit_title.setText("删除提示");
		exit_message.setText("确定要删除当前选择条目？");
		
		my_list_detail_detele_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		my_list_detail_detele_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no network the click does nothing and the dialog stays open.
				if(commonUtil.isNetworkAvailable()){
					new DeleteBoardItem().execute();
				}
			}
		});
	}
	
	/**
	 * 删除帖子结果
	 */
   class DeleteBoardItem extends AsyncTask<String, String, String> {
	   /**
	    * Cleared only when the parser returns no JSON; onPostExecute then skips reading result and
	    * calls setNetworkMethod instead.
	    */
	   boolean Net=true;
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("ctid",ctid));
			params.add(new BasicNameValuePair("delthread",tid));
			String url = new StringBuilder(CommonUtil.SERVER_IP).append("forum.php?mod=collection&action=edit&op=delthread&androidflag=1").toString();
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			String result ="";
			if(json==null)
			{	
				Net=false;
				result=null;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					// If data or result is absent, the exception is printed and result stays an
					// empty string, which onPostExecute reports as a failure.
					result=data.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}
		
	  protected void onPostExecute(String result) {
	    	super.onPostExecute(result);
			if (Net){
				// Only the exact string "1" counts as success; any other value, including "",
				// shows the failure toast and leaves the dialog open.
				if(result.equals("1"))
				{
					Toast.makeText(context, "删除成功！", Toast.LENGTH_SHORT).show();
					// remove(int) shifts later rows up by one, so position must match the row this
					// dialog was opened for.
					oneMainAdapter.mList.remove(position);
					oneMainAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}else{
					Toast.makeText(context, "删除失败！", Toast.LENGTH_SHORT).show();
				}
			}else
			{
				commonUtil.setNetworkMethod();
			}
		}
   }
	
}
