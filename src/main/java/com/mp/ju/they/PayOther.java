/*
 * Tip screen built on FormActivity. onCreate loads the thread's page-1 view, and onLoad uses it to
 * show the author photo, name and subject and to keep the subject for the payment. Four preset
 * buttons copy their tag into the amount field. The submit button validates the typed amount and
 * then calls submit with the reward URL; the overridden beforeSubmit first charges subject and
 * price through Billing.
 */
package com.mp.ju.they;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.ju.R;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

import pay.Billing;

/**
 * 赞赏: tips the author of the "tid" thread an amount that is picked or typed. The money goes
 * through the payment service; a paid tip is then reported to the server, which lists it in
 * PayList and adds it to the author's balance (GetMoney).
 */
public class PayOther extends FormActivity {
	private ImageView pay_other_photo;
	private TextView pay_other_name;
	private TextView pay_other_subject;
	private EditText pay_other_price;
	/**
	 * Kept from onLoad for beforeSubmit; it stays empty if the thread has not loaded.
	 */
	private String subject = "";
	/**
	 * Set on each submit tap before submit is called, so beforeSubmit charges exactly the amount
	 * validated there.
	 */
	private String price = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String tid = getIntent().getStringExtra("tid");
		initScreen(R.layout.pay_other, R.id.pay_other_back,
				CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + tid + "&androidflag=1&page=1");
		pay_other_photo = (ImageView) findViewById(R.id.pay_other_photo);
		pay_other_name = (TextView) findViewById(R.id.pay_other_name);
		pay_other_subject = (TextView) findViewById(R.id.pay_other_subject);
		pay_other_price = (EditText) findViewById(R.id.pay_other_price);

		// Each choice's tag is its amount; picking one puts it in the amount field.
		View.OnClickListener choose = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag's text goes into the field as is and faces the same check on submit as a
				// typed amount.
				pay_other_price.setText(v.getTag().toString());
			}
		};
		for (int id : new int[] { R.id.pay_other_price1, R.id.pay_other_price2, R.id.pay_other_price3, R.id.pay_other_price4 }) {
			findViewById(id).setOnClickListener(choose);
		}

		findViewById(R.id.pay_other_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pattern below takes digits with at most two decimals and no sign: "5" and
				// "0.5" pass, while "5." and "1.234" fail. "0.00" passes the pattern but parses to
				// 0, so it is refused too.
				price = pay_other_price.getText().toString();
				// 最多保留两位小数, more than 0
				if (!price.matches("\\d+(\\.\\d{1,2})?") || Float.parseFloat(price) == 0) {
					Toast.makeText(PayOther.this, "请输入正确的金额", Toast.LENGTH_SHORT).show();
				} else {
					submit(CommonUtil.SERVER_IP + "forum.php?mod=threadreward&op=pay&tid=" + tid + "&androidflag=1", "赞赏成功",
							"赞赏失败", new String[] { "price" }, pay_other_price);
				}
			}
		});
	}

	@Override
	protected void onLoad(JSONObject data) throws JSONException {
		subject = data.getString("subject");
		ImageLoader.getInstance(this).addTask(CommonUtil.getImageUrl(data.getString("authorid"), "middle"), pay_other_photo);
		pay_other_name.setText(data.getString("author"));
		pay_other_subject.setText(Html.fromHtml(subject));
	}

	/** Pays before the tip is reported; an unpaid tip is not reported. */
	@Override
	protected String beforeSubmit() {
		// Returns null when Billing.pay returns true, and the message text otherwise.
		return Billing.pay(subject, price) ? null : "支付未完成";
	}
}
