/*
 * Builds and shows a bottom share menu as soon as it is constructed, so a caller only creates it
 * and keeps no reference. The constructor turns the HTML title and content into plain text,
 * inflates the menu, picks a window to attach to, and registers itself as the listener of all five
 * buttons. onClick then reads the stored fields. Every button closes the popup first. Copy puts
 * the link on the clipboard, cancel does nothing more, and the other three open a system chooser.
 */
package com.mp.ju;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 分享弹窗: shown from the constructor at the bottom of the caller's window. The share choices hand
 * title, content and link to the system share sheet; the image URL has no use in a text share.
 */
public class SharePopup implements OnClickListener {

	private Context context;
	private String title, content, targetUrl;
	private PopupWindow pop;

	public SharePopup(Context context, String title, String content, String imageUrl, String targetUrl, View anchor) {
		this.context = context;
		// The posts hold HTML; the share carries their plain text, as the screens show it.
		this.title = Html.fromHtml(title).toString();
		this.content = Html.fromHtml(content).toString();
		this.targetUrl = targetUrl;

		View menu = LayoutInflater.from(context).inflate(R.layout.share_popup, null);
		// The popup is built unfocusable and then made focusable, so it takes key events such as
		// back while it is shown.
		pop = new PopupWindow(menu, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		pop.setAnimationStyle(R.style.dialogWindowAnim);
		pop.setFocusable(true);
		// A background drawable lets a touch outside the popup close it.
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
		// Most callers pass a detached new View(this): the activity's own window holds the popup then.
		View parent = anchor.getWindowToken() != null ? anchor.getRootView() : ((Activity) context).getWindow().getDecorView();
		pop.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

		menu.findViewById(R.id.share_popup_weixin).setOnClickListener(this);
		menu.findViewById(R.id.share_popup_circle).setOnClickListener(this);
		menu.findViewById(R.id.share_popup_more).setOnClickListener(this);
		menu.findViewById(R.id.share_popup_copy).setOnClickListener(this);
		menu.findViewById(R.id.share_popup_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		pop.dismiss();
		if (v.getId() == R.id.share_popup_copy) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// Only the link is copied; the title becomes the clip's label, not part of its text.
			clipboard.setPrimaryClip(ClipData.newPlainText(title, targetUrl));
			Toast.makeText(context, "已复制到剪贴板", 0).show();
		} else if (v.getId() != R.id.share_popup_cancel) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			// Example: title "A", content "B" and link "u" give the text "A\nB\nu".
			intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + content + "\n" + targetUrl);
			// The chooser's title is the tapped button's own text, so each share button must be a
			// TextView or the cast fails.
			context.startActivity(Intent.createChooser(intent, ((TextView) v).getText()));
		}
	}

}
