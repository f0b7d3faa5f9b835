/*
 * Walks the "他们" screens as a signed-in user and checks each against the Model. Covered: the
 * people tab and a person's detail, the company list and its web page, city events, invitations
 * sent and answered, and tipping through the Billing switch. Also covered: the verification
 * application and the error paths of each. Tests seed users and threads through register, post and
 * the Model, then open screens and compare the shown text with stored state. The helpers at the
 * end write a comment from a detail screen and fill or submit the BecomeThey form.
 */
package com.mp.ju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.webkit.WebView;

import com.mp.ju.me.Me;
import com.mp.ju.me.Them;
import com.mp.ju.one.DetailLeftActivity;
import com.mp.ju.four.SettingActivity;
import com.mp.ju.they.BecomeThey;
import com.mp.ju.they.Company;
import com.mp.ju.they.IndexTab;
import com.mp.ju.they.Invite;
import com.mp.ju.they.InviteDetail;
import com.mp.ju.they.InviteList;
import com.mp.ju.they.MyNotice;
import com.mp.ju.they.PayOther;
import com.mp.ju.they.TongCheng;

import ju.server.Model;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pay.Billing;

/** The "他们" jobs: people, companies, city events, invitations, tips and verification. */
public class TheyInviteTest extends Harness {

	@Test
	public void peopleTab() throws Exception {
		int me = signIn();
		// The seeded person's thread gets a reply from another user before the tab opens, so the
		// detail has an earlier comment to show.
		int tid = thread("张伟").tid;
		String earlier = "早先的评论" + newName(), mine = "我的评论" + newName();
		model().reply(register(newName()), tid, earlier, 0);
		IndexTab host = open(IndexTab.class);
		Activity they = tab(host, 1);
		assertNotNull(row(they, R.id.index_main_they_listview, "刘洋|中原创投 · 合伙人|早期投资人"));
		View row = row(they, R.id.index_main_they_listview, "张伟|聚创科技 · 创始人|连续创业者，专注本地生活");
		// The like count is read before liking, so the later checks can expect exactly one more
		// and then the original again.
		int likes = Integer.parseInt(text(row.findViewById(R.id.index_main_they_item_like_count)));
		click(row);

		Activity detail = follow(they);
		assertEquals("张伟", text(detail, R.id.they_detail2_name));
		assertEquals("聚创科技 · 创始人", text(detail, R.id.they_detail2_position));
		assertEquals("连续创业者，专注本地生活", text(detail, R.id.they_detail2_intro));
		assertNotNull(row(detail, R.id.touzi_detail_listview, earlier));
		click(detail, R.id.touzi_detail_like_layout);
		// Liking on the detail screen records the thread in the user's liked map.
		assertTrue(model().user(me).liked.containsKey(tid));
		comment(detail, R.id.touzi_detail_comment_layout, mine);
		assertNotNull(row(detail, R.id.touzi_detail_listview, mine));

		// Back on the host, the row is fetched again because resuming may have replaced the old
		// views.
		resume(host);
		row = row(they, R.id.index_main_they_listview, "张伟");
		// Tag "1" marks the liked state set on the detail screen, and the count has risen by one.
		assertEquals("1", row.findViewById(R.id.index_main_they_item_like_image).getTag());
		assertEquals(String.valueOf(likes + 1), text(row.findViewById(R.id.index_main_they_item_like_count)));
		click(row.findViewById(R.id.index_main_they_item_like_layout)); // unlike in the list; the row redrawn
		row = row(they, R.id.index_main_they_listview, "张伟");
		assertEquals("0", row.findViewById(R.id.index_main_they_item_like_image).getTag());
		assertEquals(String.valueOf(likes), text(row.findViewById(R.id.index_main_they_item_like_count)));
		assertFalse(model().user(me).liked.containsKey(tid));
		// The row's comment button opens the comments list, which holds both the earlier reply and
		// the one written here.
		click(row.findViewById(R.id.index_main_they_item_comment_layout));
		Activity comments = follow(they);
		assertNotNull(row(comments, R.id.they_comment_listview, earlier));
		assertNotNull(row(comments, R.id.they_comment_listview, mine));
	}

	@Test
	public void companyPage() throws Exception {
		signIn();
		Activity list = open(Company.class);
		click(row(list, R.id.zhongchuang_listview, "聚创科技|本地生活服务平台"));
		Activity detail = follow(list);
		assertEquals("聚创科技", text(detail, R.id.touzi_detail_title));
		assertEquals("本地生活服务平台", text(detail, R.id.touzi_detail_message));
		assertTrue(text(detail, R.id.touzi_item_link).contains("http://jc.example"));
		// The link opens a web screen titled after the company and loading the same address the
		// detail showed.
		Activity site = press(detail, R.id.touzi_item_link);
		assertEquals("聚创科技官网", text(site, R.id.show_link_title));
		assertEquals("http://jc.example", shadowOf((WebView) site.findViewById(R.id.show_link_web)).getLastLoadedUrl());

		String mine = "公司评论" + newName();
		comment(detail, R.id.touzi_detail_comment_layout, mine);
		assertNotNull(row(detail, R.id.touzi_detail_listview, mine));
		// A comment on the company is stored as a post on the company's own thread in the Model.
		assertTrue(thread("聚创科技").posts.stream().anyMatch(p -> p.text.equals(mine)));
	}

	@Test
	public void cityEvents() throws Exception {
		signIn();
		Activity list = open(TongCheng.class);
		assertNotNull(row(list, R.id.zhongchuang_listview, "硬件创业沙龙|2015-7-25 19:00"));
		click(row(list, R.id.zhongchuang_listview, "创业者周末路演|2015-7-18 14:00"));
		Activity detail = follow(list);
		// The detail screen prefixes the time and the place with labels, unlike the list row.
		assertEquals("创业者周末路演", text(detail, R.id.zhongchuang_detail_title));
		assertEquals("时间：2015-7-18 14:00", text(detail, R.id.zhongchuang_detail_username));
		assertEquals("地点：郑州市金水区花园路88号 中原创客空间", text(detail, R.id.zhongchuang_detail_addr));
	}

	@Test
	public void invitations() throws Exception {
		int me = signIn();
		String name = newName(), subject = "周末聊聊" + name, reply = "好的" + name;
		int other = register(name);
		Them them = open(Them.class, "uid", String.valueOf(other));
		Activity invite = press(them, R.id.me_bottom_message_layout);
		assertEquals("邀约" + name, text(invite, R.id.create_comment_top_title));
		type(invite, R.id.create_comment_title, subject);
		type(invite, R.id.create_comment_content, "周六下午有空吗");
		click(invite, R.id.create_comment_submit);
		assertEquals("邀约已发出", toast());
		// Special 14 marks an invitation thread, found here by its author and receiving uid.
		Model.Thread t = model().threads.values().stream()
				.filter(x -> x.special == 14 && x.authorid == me && x.touid == other).findFirst().get();
		assertEquals(subject, t.subject);

		// The Me screen's invite button opens a tab screen. Its tab2, reached through the 我邀约的
		// button, lists sent invitations.
		TabActivity list = (TabActivity) press(open(Me.class), R.id.me_invite);
		assertEquals("我邀约的", text(list, R.id.invite_list_myinvite));
		click(list, R.id.invite_list_myinvite);
		assertNotNull(
				row(list.getLocalActivityManager().getActivity("tab2"), R.id.invite_list_content_listview, name + "|"));

		signInAs(other);
		list = open(InviteList.class);
		assertEquals("邀约我的", text(list, R.id.invite_list_inviteme));
		// For the receiver, tab1 lists received invitations and is shown first.
		Activity received = list.getLocalActivityManager().getActivity("tab1");
		click(row(received, R.id.invite_list_content_listview, model().user(me).username + "|"));
		Activity detail = follow(received);
		assertEquals(model().user(me).username, text(detail, R.id.invite_detail_header_name));
		assertEquals(subject, text(detail, R.id.invite_detail_header_subject));
		assertEquals("周六下午有空吗", text(detail, R.id.invite_detail_header_message));
		Activity answer = press(detail, R.id.invite_detail_reply);
		type(answer, R.id.index_life_comment_edit, reply);
		click(answer, R.id.index_life_comment_submit);
		assertEquals("回复成功！", toast());
		resume(detail);
		assertNotNull(row(detail, R.id.invite_detail_listview, reply));
		// The reply is the thread's second post, after the invitation itself.
		assertEquals(2, t.posts.size());

		resume(received);
		View row = row(received, R.id.invite_list_content_listview, reply);
		// Long-press and confirm remove the invitation from the receiver's list only. The thread
		// stays, with the receiver recorded in hidden.
		row.performLongClick();
		click(ShadowDialog.getLatestDialog().findViewById(R.id.my_list_detail_detele_ok));
		assertFalse(shown(received.findViewById(R.id.invite_list_content_listview)).contains(reply));
		assertTrue(t.hidden.contains(other));
	}

	@Test
	public void tipAnAuthor() throws Exception {
		int me = signIn();
		String author = newName(), subject = "值得赞赏" + author;
		int tid = post(register(author), 2, subject);
		Activity thread = open(DetailLeftActivity.class, "tid", String.valueOf(tid));
		Activity pay = press(thread, R.id.detail_left_bottom_pay);
		assertEquals(author, text(pay, R.id.pay_other_name));
		assertEquals(subject, text(pay, R.id.pay_other_subject));
		// price2 picks 500 cents, which the pay list later shows as ￥5.00.
		click(pay, R.id.pay_other_price2);
		click(pay, R.id.pay_other_submit);
		// With Billing unpaid the tip is refused and nothing is recorded.
		assertEquals("支付未完成", toast());
		assertFalse(model().tips.stream().anyMatch(x -> x.tid == tid));

		// Billing's paid switch is static. The finally resets it so later clicks and tests see the
		// unpaid state even if the click throws.
		Billing.setPaid(true);
		try {
			click(pay, R.id.pay_other_submit);
		} finally {
			Billing.setPaid(false);
		}
		assertEquals("赞赏成功", toast());
		assertTrue(pay.isFinishing());
		Model.Tip tip = model().tips.get(0);
		assertEquals(tid, tip.tid);
		assertEquals(me, tip.payer);
		assertEquals(500, tip.cents);

		// In the pay list, tab2, reached through the mypay button, lists the tips made.
		TabActivity list = (TabActivity) press(open(Me.class), R.id.me_pay);
		click(list, R.id.pay_list_mypay);
		assertNotNull(row(list.getLocalActivityManager().getActivity("tab2"), R.id.pay_list_content_listview,
				"赞赏了" + author + " ￥5.00"));
	}

	@Test
	public void becomeVerified() throws Exception {
		int me = signIn();
		Activity form = press(open(Me.class), R.id.me_become_image);
		assertEquals("填写以下资料，申请成为他们", text(form, R.id.become_they_state));
		apply(form, "王小明");
		// State "1" goes with the under-review message the form shows next.
		assertEquals("1", model().application(me).get("state"));
		assertEquals("王小明", model().application(me).get("realname"));

		form = press(open(SettingActivity.class), R.id.setting_become);
		assertEquals("你的申请正在审核中，请耐心等待", text(form, R.id.become_they_state));
		assertEquals(View.GONE, form.findViewById(R.id.become_they_form).getVisibility());

		// A refusal with a reason sends a notice. Opening it brings back the form with the reason
		// shown and the earlier real name filled in, ready to apply again.
		model().refuseVerify(me, "资料不全");
		Activity notices = open(MyNotice.class);
		click(row(notices, R.id.my_notice_listview, "很遗憾，您填写的加V认证未通过审核，资料不全"));
		form = follow(notices);
		assertEquals("你的申请未通过：资料不全\n修改资料后可重新申请", text(form, R.id.become_they_state));
		assertEquals("王小明", text(form, R.id.become_they_realname));
		apply(form, "王明");

		// Once the application passes, the form reports success and hides its fields.
		assertTrue(model().passVerify(me, "1"));
		form = open(BecomeThey.class);
		assertEquals("你已通过认证，成为他们", text(form, R.id.become_they_state));
		assertEquals(View.GONE, form.findViewById(R.id.become_they_form).getVisibility());
	}

	@Test
	public void invitationErrors() throws Exception {
		int me = signIn(), other = register(newName());
		Activity invite = open(Invite.class, "touid", String.valueOf(other), "tousername", "x");
		// Content of spaces counts as empty, so the invitation is refused before sending.
		type(invite, R.id.create_comment_title, "只有标题");
		type(invite, R.id.create_comment_content, "  ");
		click(invite, R.id.create_comment_submit);
		assertEquals("请填写完整内容", toast());

		// Inviting oneself fails: a failure toast, the screen stays open, and no invitation thread
		// by this user exists.
		invite = open(Invite.class, "touid", String.valueOf(me), "tousername", "x");
		type(invite, R.id.create_comment_title, "约自己");
		type(invite, R.id.create_comment_content, "内容");
		click(invite, R.id.create_comment_submit);
		assertEquals("发送失败", toast());
		assertFalse(invite.isFinishing());
		assertTrue(model().threads.values().stream().noneMatch(t -> t.special == 14 && t.authorid == me));

		// The invitation is written by a new user to other, so opening it as the signed-in user
		// reports it deleted and closes the screen.
		int tid = model().invite(register(newName()), other, "私人邀约", "内容");
		signIn();
		Activity detail = open(InviteDetail.class, "tid", String.valueOf(tid));
		assertEquals("该内容已被删除", toast());
		assertTrue(detail.isFinishing());
	}

	@Test
	public void tipAndApplicationErrors() throws Exception {
		int me = signIn();
		int tid = post(register(newName()), 2, "讨论");
		Activity pay = open(PayOther.class, "tid", String.valueOf(tid));
		Billing.setPaid(true);
		try {
			// Zero, three decimal places and an empty amount are each refused even with Billing
			// set to pay, so no tip reaches the Model.
			for (String price : new String[] { "0", "1.234", "" }) {
				type(pay, R.id.pay_other_price, price);
				click(pay, R.id.pay_other_submit);
				assertEquals("请输入正确的金额", toast());
			}
		} finally {
			Billing.setPaid(false);
		}
		assertFalse(model().tips.stream().anyMatch(x -> x.tid == tid));

		// Both forms open before either applies, so the second still shows a fillable form. Its
		// submit after the first application fails, and the stored real name stays the first one.
		Activity first = open(BecomeThey.class), second = open(BecomeThey.class);
		apply(first, "甲");
		fill(second, "乙");
		click(second, R.id.become_they_submit);
		assertEquals("提交失败", toast());
		assertEquals("甲", model().application(me).get("realname"));
	}

	// ---- helpers

	/** Writes a comment from the detail screen's comment button and comes back to it. */
	private static void comment(Activity detail, int button, String text) throws Exception {
		Activity write = press(detail, button);
		type(write, R.id.index_life_comment_edit, text);
		click(write, R.id.index_life_comment_submit);
		assertEquals("评论成功！", toast());
		// resume reloads the detail so the new comment can be found in its list.
		resume(detail);
	}

	/**
	 * Types the four BecomeThey fields without submitting, so a test can submit separately and
	 * expect a failure.
	 */
	private static void fill(Activity form, String realname) {
		type(form, R.id.become_they_realname, realname);
		type(form, R.id.become_they_company, "聚创科技");
		type(form, R.id.become_they_position, "产品经理");
		type(form, R.id.become_they_intro, "做本地生活");
	}

	/** Fills the BecomeThey form and applies. */
	private static void apply(Activity form, String realname) {
		// Applying needs the form visible. A successful application shows the toast and closes the
		// screen.
		assertEquals(View.VISIBLE, form.findViewById(R.id.become_they_form).getVisibility());
		fill(form, realname);
		click(form, R.id.become_they_submit);
		assertEquals("申请已提交，请等待审核", toast());
		assertTrue(form.isFinishing());
	}
}
