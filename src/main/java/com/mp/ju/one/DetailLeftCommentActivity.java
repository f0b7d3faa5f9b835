/*
 * Lets the user write a comment or reply on a forum thread and posts it in two steps. On start,
 * and again on a submit tap while formhash is still null, SelectHidden fetches the reply form's
 * hidden values for the fid, tid and pid passed in the intent and stores them in this activity's
 * fields. The submit button then runs SubmitComment, which posts those stored values with the
 * typed message. On success it sets static flags on MyApplication and on the screen class named by
 * the "from" extra, then closes the activity. The "zhuge" extra only picks which analytics event
 * names are sent.
 */
package com.mp.ju.one;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.they.CompanyDetail;
import com.mp.ju.they.TouZiDetail;
import com.mp.ju.they.ZhongChuangDetail;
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

public class DetailLeftCommentActivity extends Activity{
    private CommonUtil commonUtil = new CommonUtil(this);
    private JSONParser jp = new JSONParser(this);
	/**
	 * Filled by SelectHidden and posted back unchanged by SubmitComment. formhash stays null until
	 * a load succeeds, and the submit handler uses that null to tell that the form is not loaded
	 * yet. uid and username come from the "userinfo" preferences and are "" when those keys are
	 * absent.
	 */
	private String formhash,
            posttime,
            noticeauthor,
            noticetrimstr,
            noticeauthormsg,
            reppost,
            reppid,
            uid = "",
            username = "";
    private TextView index_life_comment_title,
                     index_life_comment_submit;
    /**
     * The "" defaults matter for zhuge and commentName, which are only overwritten by non-null
     * extras, so their equals calls never see null. The hid_* fields and tid are assigned straight
     * from getStringExtra and can become null.
     */
    private String tid = "",
            hid_fid = "",
            hid_tid = "",
            hid_pid = "",
            commentName = "",
            zhuge = "";
    private ImageView index_life_comment_back;
	private EditText index_life_comment_edit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index_life_comment);
        // Every exit path in this class (back button, system back and a successful submit) plays
        // the matching center_to_bottom pair.
        overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
        // initAttr assigns the hid_* fields from the intent before SelectHidden starts, so the
        // task's worker thread reads them already set.
        initAttr();
        // When offline at start no load runs; the submit handler starts one later if formhash is
        // still null.
        if(commonUtil.isNetworkAvailable()){
            new SelectHidden().execute();
        }
    }
    private void initAttr(){
        Intent intent = getIntent();
        hid_fid = intent.getStringExtra("hid_fid");
        hid_tid = intent.getStringExtra("hid_tid");
        hid_pid = intent.getStringExtra("hid_pid");
        if(getIntent().getStringExtra("zhuge") != null){
            zhuge = getIntent().getStringExtra("zhuge");
        }
        tid = intent.getStringExtra("tid");
        SharedPreferences sp=getSharedPreferences("userinfo", 0);
        uid = sp.getString("uid", "");
        username = sp.getString("username", "");
        index_life_comment_back = (ImageView)findViewById(R.id.index_life_comment_back);
        index_life_comment_submit = (TextView)findViewById(R.id.index_life_comment_submit);
        index_life_comment_edit = (EditText)findViewById(R.id.index_life_comment_edit);
        index_life_comment_title = (TextView)findViewById(R.id.index_life_comment_title);
        // A present commentName makes this a reply to a named comment. It also stops SubmitComment
        // from bumping LinkDetail's comment count.
        if(intent.getStringExtra("commentName") != null){
            commentName = intent.getStringExtra("commentName");
            index_life_comment_title.setText("回复 " + commentName);
            index_life_comment_edit.setHint("输入回复内容");
        }
        CommonUtil.showSoftKeyBoard(index_life_comment_edit);
        index_life_comment_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // For example, zhuge "他们详情页" sends that text plus the suffix as the event name.
                // Any other value, including the default "", sends the fixed generic name.
                if(zhuge.equals("他们详情页")){
                    ZhugeSDK.getInstance().onEvent(DetailLeftCommentActivity.this, zhuge + "点击退出写评论按钮");
                }else{
                    ZhugeSDK.getInstance().onEvent(DetailLeftCommentActivity.this, "评论页点击退出说说你的看法按钮");
                }
                finish();
                overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
            }
        });
        index_life_comment_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Whitespace-only input counts as empty. The text sent later is the untrimmed
                // original.
                if(index_life_comment_edit.getText().toString().trim().equals("")){
                    Toast.makeText(DetailLeftCommentActivity.this, "请输入评论内容进行提交", 0).show();
                }else{
                    // When offline the tap does nothing and shows no message.
                    if(commonUtil.isNetworkAvailable()){
                        // formhash is null while a load is still running, failed, or never started
                        // because the device was offline at start. Another load is started and the
                        // user must tap again once it finishes.
                        if(formhash == null){
                            new SelectHidden().execute();
                            Toast.makeText(DetailLeftCommentActivity.this, "正在加载，请稍后再试", 0).show();
                            return;
                        }
                        // A JSONException from put is only logged, and the event is still sent
                        // with whatever the object holds.
                        JSONObject eventObject = new JSONObject();
                        try {
                            eventObject.put("评论内容", index_life_comment_edit.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(zhuge.equals("他们详情页")){
                            ZhugeSDK.getInstance().onEvent(DetailLeftCommentActivity.this, zhuge + "点击发送按钮", eventObject);
                        }else{
                            ZhugeSDK.getInstance().onEvent(DetailLeftCommentActivity.this, "评论页点击发送看法按钮", eventObject);
                        }
                        new SubmitComment().execute();
                    }
                }
            }
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(zhuge.equals("他们详情页")){
            ZhugeSDK.getInstance().onEvent(DetailLeftCommentActivity.this, zhuge + "点击系统退出写评论按钮");
        }else{
            ZhugeSDK.getInstance().onEvent(DetailLeftCommentActivity.this, "评论页点击系统退出说说你的看法按钮");
        }
        finish();
        overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
    }

    // Loads the hidden reply form fields that the submit request needs
    class SelectHidden extends AsyncTask<String, String, String>{
		boolean Net = true;

        @Override
        protected String doInBackground(String... args) {
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	String SelectHiddenUrl = CommonUtil.SERVER_IP + "forum.php?mod=post&action=reply&androidflag=1" + "&fid=" + hid_fid + "&tid=" + hid_tid + "&reppost="+ hid_pid;
			JSONObject json = jp.makeHttpRequest(SelectHiddenUrl, "GET", params);
			// A failed request shows no message; formhash stays null, so the next submit tap
			// retries the load.
			if (json == null) {
				Net = false;
			} else{
				try {
					JSONObject data = json.getJSONObject("data");
					// formhash is read first. If a later key is missing, the JSONException leaves
					// formhash set while the later fields keep their earlier values (null on a
					// first load), and submit goes ahead with them.
					formhash = data.getString("formhash");
					posttime = data.getString("posttime");
					noticeauthor = data.getString("noticeauthor");
					noticetrimstr = data.getString("noticetrimstr");
					noticeauthormsg = data.getString("noticeauthormsg");
					reppost = data.getString("reppost");
					reppid = data.getString("reppid");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
            return null;
        }
	}

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Zhuge is initialised on every resume, before any click handler can send an event.
        ZhugeSDK.getInstance().init(getApplicationContext());
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    class SubmitComment extends AsyncTask<String, String, String>{
		boolean Net = true;
        @Override
        protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The message is read when the task runs, so it reflects the text at that moment.
			String returnMessage = index_life_comment_edit.getText().toString();

			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("posttime", posttime));
			params.add(new BasicNameValuePair("noticeauthor", noticeauthor));
			params.add(new BasicNameValuePair("reppid", reppid));
			params.add(new BasicNameValuePair("reppost", reppost));
			params.add(new BasicNameValuePair("message", returnMessage));
			params.add(new BasicNameValuePair("noticetrimstr", noticetrimstr));
			params.add(new BasicNameValuePair("noticeauthormsg", noticeauthormsg));
			// Same endpoint as SelectHidden's GET, but with replysubmit=yes and without reppost in
			// the query; the hidden values travel in the POST body instead.
			String url = CommonUtil.SERVER_IP + "forum.php?mod=post&action=reply&androidflag=1" + "&fid=" + hid_fid + "&tid=" + hid_tid + "&replysubmit=yes";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			if (json == null) {
				Net = false;
				return null;
			}
			String success = "";
			try {
				// A missing "success" counts as failure.
				success = json.get("success").toString();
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
                // Only "0" means failure. For example, success 1 is stringified to "1" and takes
                // the success branch, while 0 or a missing key shows the failure toast. result is
                // non-null here because Net is true only when doInBackground returned the success
                // string.
                if(result.equals("0")){
                    Toast.makeText(DetailLeftCommentActivity.this, "评论失败!请重新评论！", 0).show();
                }else{
                    MyApplication.CommentRefere = true;
                    Toast.makeText(DetailLeftCommentActivity.this, "评论成功！", 0).show();
                    if(getIntent().getStringExtra("from") != null){
                        String fromString = getIntent().getStringExtra("from");
                        if(fromString.equals("link")){

                        }
                    }

                    // Only a top-level comment (commentName "") from "link" updates LinkDetail's
                    // static count and its view directly. For example, a count of 4 becomes 5, the
                    // view is shown if it was GONE, and its text becomes "5". Replies leave the
                    // count alone.
                    if(getIntent().getStringExtra("from") != null && getIntent().getStringExtra("from").equals("link") && commentName.equals("")){
                        LinkDetail.comment_count++;
                        if(LinkDetail.link_detail_come_count.getVisibility() == View.GONE)
                            LinkDetail.link_detail_come_count.setVisibility(View.VISIBLE);
                        LinkDetail.link_detail_come_count.setText(String.valueOf(LinkDetail.comment_count));
                    }
                    else if(getIntent().getStringExtra("from") != null && getIntent().getStringExtra("from").equals("touzi")){
                        TouZiDetail.refereState = true;
                    }
                    else if(getIntent().getStringExtra("from") != null && getIntent().getStringExtra("from").equals("zhongchuang")){
                        ZhongChuangDetail.refereState = true;
                    }

                    if(getIntent().getStringExtra("from") != null && getIntent().getStringExtra("from").equals("company")){
                        CompanyDetail.refereState = true;
                    }

                    finish();
                    overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
                }
			}else{
				// A null response shows no toast; setNetworkMethod is called instead and the
				// activity stays open.
				commonUtil.setNetworkMethod();
			}
		}
	}
}
