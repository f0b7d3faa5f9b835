/*
 * Lets the user post a short comment under one post, given by tid and pid, optionally addressed to
 * another user through ruid and rusername. On start, and again on a submit tap while formhash is
 * still null, SelectHidden fetches only formhash for that post. The submit button runs
 * SubmitComment, which posts formhash and the message, plus ruid and rusername when ruid is set.
 * On a non-"0" success value it shows a toast and closes the activity. Unlike
 * DetailLeftCommentActivity, it sets no static flags on other screens.
 */
package com.mp.ju.one;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.zhuge.analysis.stat.ZhugeSDK;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexLifeCommentReturnActivity extends Activity{
    private CommonUtil commonUtil = new CommonUtil(this);
    private JSONParser jp = new JSONParser(this);
	private String formhash;
    private TextView index_life_comment_title,
                     index_life_comment_submit;
    /**
     * ruid keeps its "" default when the extra is absent, so ruid.equals in SubmitComment never
     * sees null. hid_tid, hid_pid and from are assigned straight from getStringExtra and can be
     * null.
     */
    private String hid_tid = "",
                   hid_pid = "",
                   commentName = "",
                   from = "",
                   position = "",
                   ruid = "",
                   rusername = "";
    private ImageView index_life_comment_back;
	private EditText index_life_comment_edit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index_life_comment);
        overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
        initAttr();
        if(commonUtil.isNetworkAvailable()){
            new SelectHidden().execute();
        }
    }
    private void initAttr(){
        Intent intent = getIntent();
        hid_tid = intent.getStringExtra("hid_tid");
        hid_pid = intent.getStringExtra("hid_pid");
        from = intent.getStringExtra("from");
        if(intent.getStringExtra("position") != null){
            position = intent.getStringExtra("position");
        }
        // rusername is read only when ruid is present, so without ruid both stay "".
        if(intent.getStringExtra("ruid") != null){
            ruid = intent.getStringExtra("ruid");
            rusername = intent.getStringExtra("rusername");
        }
        index_life_comment_back = (ImageView)findViewById(R.id.index_life_comment_back);
        index_life_comment_submit = (TextView)findViewById(R.id.index_life_comment_submit);
        index_life_comment_edit = (EditText)findViewById(R.id.index_life_comment_edit);
        index_life_comment_title = (TextView)findViewById(R.id.index_life_comment_title);
        if(intent.getStringExtra("commentName") != null){
            commentName = intent.getStringExtra("commentName");
            index_life_comment_title.setText("回复 " + commentName);
            index_life_comment_edit.setHint("输入回复内容");
        }
        CommonUtil.showSoftKeyBoard(index_life_comment_edit);
        index_life_comment_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ZhugeSDK.getInstance().onEvent(IndexLifeCommentReturnActivity.this, "评论页点击退出回复按钮");
                finish();
                overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
            }
        });
        index_life_comment_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(index_life_comment_edit.getText().toString().trim().equals("")){
                    Toast.makeText(IndexLifeCommentReturnActivity.this, "请输入评论内容进行提交", 0).show();
                }else{
                    if(commonUtil.isNetworkAvailable()){
                        // A null formhash means the load has not succeeded yet. A new load starts
                        // and the user must tap again.
                        if(formhash == null){
                            new SelectHidden().execute();
                            Toast.makeText(IndexLifeCommentReturnActivity.this, "正在加载，请稍后再试", 0).show();
                            return;
                        }
                        ZhugeSDK.getInstance().onEvent(IndexLifeCommentReturnActivity.this, "评论页点击发送回复按钮");
                        new SubmitComment().execute();
                    }
                }
            }
        });
        // Without a commentName the title keeps its layout text. The button reads "完成" only if
        // that text equals "评论"; a "回复 name" title always gives "回复".
        if(index_life_comment_title.getText().toString().equals("评论")){
            index_life_comment_submit.setText("完成");
        }else{
            index_life_comment_submit.setText("回复");
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ZhugeSDK.getInstance().onEvent(IndexLifeCommentReturnActivity.this, "评论页点击系统退出回复按钮");
        overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        ZhugeSDK.getInstance().init(getApplicationContext());
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    // Loads the formhash that the submit request needs
    class SelectHidden extends AsyncTask<String, String, String>{
		boolean Net = true;

        @Override
        protected String doInBackground(String... args) {
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	// ruid is always in the query, as "&ruid=" when empty; formhash is the only value
        	// taken from the reply.
        	String SelectHiddenUrl = CommonUtil.SERVER_IP + "forum.php?mod=misc&action=comment&tid=" + hid_tid + "&pid="+ hid_pid + "&androidflag=1&ruid=" + ruid;
			JSONObject json = jp.makeHttpRequest(SelectHiddenUrl, "GET", params);
			if (json == null) {
				Net = false;
			} else{
				try {
					JSONObject data = json.getJSONObject("data");
					// On a missing key formhash stays null, and the next submit tap starts a new
					// load.
					formhash = data.getString("formhash");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
            return null;
        }
	}
    class SubmitComment extends AsyncTask<String, String, String>{
		boolean Net = true;
        @Override
        protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String returnMessage = index_life_comment_edit.getText().toString();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("message", returnMessage));
            // The reply target is added only for a non-empty ruid. For example, ruid "" posts just
            // formhash and message.
            if(!ruid.equals("")){
                params.add(new BasicNameValuePair("ruid", ruid));
                params.add(new BasicNameValuePair("rusername", rusername));
            }
            // Submits through the post/reply endpoint with comment=yes and commentsubmit=yes, not
            // the misc/comment endpoint that SelectHidden reads.
            String url = CommonUtil.SERVER_IP + "forum.php?mod=post&action=reply&" +
                         "comment=yes&tid=" + hid_tid + "&pid="+ hid_pid + "&commentsubmit=yes&infloat=yes&androidflag=1";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				Net = false;
				return null;
			}
            String success = "";
            try {
                // Unlike DetailLeftCommentActivity, success is read inside "data". A missing key
                // counts as failure.
                JSONObject data = json.getJSONObject("data");
                success = data.get("success").toString();
            } catch (JSONException e) {
                e.printStackTrace();
                success = "0";
            }
           return success;
        }
        @Override
        protected void onPostExecute(String result) {
        	super.onPostExecute(result);
        	if(Net){
                // Only "0" is failure. For example, data.success 1 becomes "1" and closes the
                // activity, while 0 or a missing key shows the failure toast.
                if(result.equals("0")){
                    Toast.makeText(IndexLifeCommentReturnActivity.this, "回复失败!请重新回复！", 0).show();
                }else{
                    Toast.makeText(IndexLifeCommentReturnActivity.this, "回复成功！", 0).show();
                    finish();
                    overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
                }
			}else{
				// A null response shows no toast; setNetworkMethod is called and the activity
				// stays open.
				commonUtil.setNetworkMethod();
			}
		}
	}
}
