/*
 * Walks the maker space, investor, private message, reward, withdrawal and project screens,
 * seeding or reading the model and asserting on what each screen shows. Seeded places such as
 * 中原创客空间 and 北辰资本 are looked up by name through thread(). Money amounts go in as decimal strings
 * and come back from balance() in hundredths, so 10.00 yuan reads as 1000. The helpers chain the
 * screens in order (Me, then PayList, then GetMoney), and pickPicture takes DemoCreate through the
 * real album picker and back.
 */
package com.mp.ju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.mp.ju.me.Me;
import com.mp.ju.they.Demo;
import com.mp.ju.they.DemoCreate;
import com.mp.ju.they.GetMoney;
import com.mp.ju.they.JingLi;
import com.mp.ju.they.PayList;
import com.mp.ju.they.PrivateMessage;
import com.mp.ju.they.PrivateMessageDetail;
import com.mp.ju.they.Search;
import com.mp.ju.they.TouZiDetail;
import com.mp.ju.they.ZhongChuangDetail;
import com.mp.ju.they.ZhongChuangLinkUs;
import com.mp.ju.they.ZhongchuangThere;
import com.mp.ju.uploadimage.Bimp;
import com.mp.ju.uploadimage.TestPicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ju.server.Model;

/** Maker spaces, investors, private messages, rewards, withdrawals and projects, through the app's own screens. */
public class PlacesMoneyTest extends Harness {

	@Test
	public void makerSpaceListPageCompaniesAndContact() throws Exception {
		signIn();
		Activity list = press(open(Search.class), R.id.search_zhongchuang);
		// 北辰孵化器 is only checked as being listed, while 中原创客空间 is the one opened.
		assertNotNull(row(list, "北辰孵化器"));
		click(row(list, "中原创客空间"));
		ZhongChuangDetail detail = (ZhongChuangDetail) follow(list);
		assertNotNull(row(detail, "郑州市金水区花园路88号"));
		assertNotNull(row(detail, "聚创科技"));
		assertNotNull(row(detail, "小园农业"));
		// Opening the detail shows a "没有数据" toast on top of the rows it lists.
		assertEquals("没有数据", toast());
		ZhongchuangThere there = (ZhongchuangThere) press(detail, R.id.zcdh_companys_more);
		assertNotNull(row(there, "小园农业"));
		// The full company list holds 小园农业 but not 北斗机器人, and it ends with the no-more marker.
		assertNull(row(there, "北斗机器人"));
		assertTrue(shown(there.findViewById(R.id.jingli_listview)).contains("已无更多内容"));
		ZhongChuangLinkUs us = (ZhongChuangLinkUs) press(detail, R.id.zhongchuang_detail_we);
		assertEquals("0371-66668888", text(us, R.id.zhongchuang_linkus_phone));
		assertEquals("hi@zykj.example", text(us, R.id.zhongchuang_linkus_email));
	}

	@Test
	public void investorPageAndItsEvents() throws Exception {
		signIn();
		TouZiDetail detail = open(TouZiDetail.class, "tid", String.valueOf(thread("中原创投").tid));
		// The rows show the investor's rounds, fields, a company and an amount; 北斗机器人 isn't among
		// them.
		assertNotNull(row(detail, "天使轮,A轮"));
		assertNotNull(row(detail, "本地生活,农业"));
		assertNotNull(row(detail, "聚创科技"));
		assertNotNull(row(detail, "300万"));
		assertNull(row(detail, "北斗机器人"));
		JingLi events = (JingLi) press(detail, R.id.touzi_detail_anli_more);
		assertNotNull(row(events, "500万"));
		assertNotNull(row(events, "小园农业"));
		assertTrue(shown(events.findViewById(R.id.jingli_listview)).contains("已无更多内容"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void investorAndMakerSpaceLoadLaterRepliesAndCommentOnTheMainPost() throws Exception {
		signIn();
		int other = register(newName());
		// Each row is { screen class, seeded thread name, list id, main-post comment button id },
		// so one loop covers both detail screens.
		Object[][] pages = { { TouZiDetail.class, "北辰资本", R.id.touzi_detail_listview, R.id.touzi_detail_comment_layout },
				{ ZhongChuangDetail.class, "北辰孵化器", R.id.zhongchuang_detail_listview,
						R.id.zhongchuang_detail_comment_layout } };
		for (Object[] p : pages) {
			Model.Thread t = thread((String) p[1]);
			// 21 replies fill one page of 20 and leave one over, so only scrolling to the end
			// brings in reply 21 and then the end marker.
			for (int i = 1; i <= 21; i++) { // a page holds 20 replies
				model().reply(other, t.tid, p[1] + " reply " + i + ".", 0);
			}
			Activity detail = open((Class<Activity>) p[0], "tid", String.valueOf(t.tid));
			View list = detail.findViewById((Integer) p[2]);
			scrollToEnd(list);
			assertTrue(shown(list).contains(p[1] + " reply 21.") && shown(list).contains("已无更多内容"));
			click(detail, (Integer) p[3]);
			// The comment button on the main post passes the thread's first post id as hid_pid.
			assertEquals(String.valueOf(t.posts.get(0).pid),
					shadowOf(detail).getNextStartedActivity().getStringExtra("hid_pid"));
		}
	}

	@Test
	public void privateMessageListAndSend() throws Exception {
		int me = signIn();
		String name = newName();
		int other = register(name);
		// sendMessage(from, to, text): other writes to me, so the message shows in me's list.
		model().sendMessage(other, me, "在吗");
		PrivateMessage list = open(PrivateMessage.class);
		click(row(list, "在吗"));
		PrivateMessageDetail talk = (PrivateMessageDetail) follow(list);
		assertEquals(name, text(talk, R.id.pmd_title));
		assertNotNull(row(talk, "在吗"));
		// An empty reply is refused with a toast before anything is sent.
		click(talk, R.id.pmd_submit);
		assertEquals("请输入回复内容进行回复", toast());
		type(talk, R.id.pmd_edit, "在的");
		click(talk, R.id.pmd_submit);
		assertNotNull(row(talk, "在的"));
		// The newest message is last in messages.
		Model.Message sent = model().messages.get(model().messages.size() - 1);
		assertEquals(me, sent.from);
		assertEquals(other, sent.to);
		assertEquals("在的", sent.text);
		// The sent reply must also show in the receiver's own message list.
		signInAs(other);
		assertNotNull(row(open(PrivateMessage.class), "在的"));
	}

	@Test
	public void rewardsReceivedAndGiven() throws Exception {
		int me = signIn();
		String name = newName();
		int other = register(name);
		// tip(from, to, tid, amount): other tips me 5.00 on my thread, and me tips other 1.50 on
		// theirs.
		model().tip(other, me, post(me, 2, "我的讨论"), "5.00");
		model().tip(me, other, post(other, 2, "他的讨论"), "1.50");
		PayList pay = payList();
		// PayList hosts its two lists as local activities "tab1" (received) and "tab2" (given).
		Activity tab = pay.getLocalActivityManager().getActivity("tab1");
		assertEquals("获得赞赏 1 次，共 5.00 元", text(tab, R.id.pay_list_content_all));
		assertNotNull(row(tab, name + "赞赏了我 ￥5.00"));
		assertNotNull(row(tab, "我的讨论"));
		// The tab2 activity is looked up only after its button is clicked.
		click(pay, R.id.pay_list_mypay);
		tab = pay.getLocalActivityManager().getActivity("tab2");
		assertEquals("赞赏 1 次，共 1.50 元", text(tab, R.id.pay_list_content_all));
		assertNotNull(row(tab, "赞赏了" + name + " ￥1.50"));
	}

	@Test
	public void withdrawReceivedTips() throws Exception {
		int me = signIn();
		model().tip(register(newName()), me, 0, "11.00");
		// An earlier 1.00 withdrawal out of an 11.00 tip leaves 10.00, shown as the maximum and
		// held as 1000.
		model().withdraw(me, "1", "old@alipay.example", "1.00");
		GetMoney money = getMoney();
		assertEquals("本次最高可提现 10.00 元", text(money, R.id.get_money_header_all));
		type(money, R.id.get_money_header_zhifubao, "me@alipay.example");
		type(money, R.id.get_money_header_count, "3");
		withdraw(money, "wrong1");
		assertEquals("密码错误，请重新输入", toast());
		// A wrong password leaves the balance at 1000.
		assertEquals(1000, model().balance(me));
		withdraw(money, "secret1");
		assertEquals("提现申请已发出，我们会在24小时内处理完成", toast());
		// Taking out 3.00 leaves 1000 - 300 = 700, shown as 7.00.
		assertEquals(700, model().balance(me));
		// The test expects index 0 to hold the request just made through the screen, not the
		// earlier one recorded through the model.
		assertEquals("me@alipay.example", model().withdrawals.get(0).account);
		assertEquals("本次最高可提现 7.00 元", text(money, R.id.get_money_header_all));
		assertNotNull(row(money, "提现3.00元"));
		// The wrapped adapter leaves the header out and counts the two withdrawals.
		assertEquals(2, ((HeaderViewListAdapter) ((ListView) money.findViewById(R.id.get_money_listview)).getAdapter())
				.getWrappedAdapter().getCount());
		type(money, R.id.get_money_header_count, "8");
		// After a successful request, submit stays disabled until the account is typed in again.
		assertFalse(money.findViewById(R.id.get_money_header_submit).isEnabled());
		type(money, R.id.get_money_header_zhifubao, "me@alipay.example");
		click(money, R.id.get_money_header_submit);
		// 8.00 is more than the 7.00 left, so the request is refused and the balance stays 700.
		assertEquals("余额不足", toast());
		assertEquals(700, model().balance(me));
	}

	@Test
	public void withdrawalRefusals() throws Exception {
		int me = signIn();
		model().tip(register(newName()), me, 0, "2.00");
		GetMoney money = getMoney();
		type(money, R.id.get_money_header_count, "1");
		// Submit stays disabled while the account is empty, and also when the amount is 0.
		assertFalse(money.findViewById(R.id.get_money_header_submit).isEnabled());
		type(money, R.id.get_money_header_zhifubao, "me@alipay.example");
		type(money, R.id.get_money_header_count, "0");
		assertFalse(money.findViewById(R.id.get_money_header_submit).isEnabled());
		type(money, R.id.get_money_header_count, "1");
		withdraw(money, "");
		assertEquals("密码不能为空", toast());
		// A withdrawal made behind the screen's back cuts 2.00 to 0.50 (balance 50). The screen
		// still lets 1 be submitted, and the check at submit time refuses it.
		model().withdraw(me, "1", "me@alipay.example", "1.50");
		withdraw(money, "secret1");
		assertEquals("提现额度大于当前余额", toast());
		assertEquals(50, model().balance(me));
	}

	@Test
	public void createProjectWithPicture() throws Exception {
		int me = signIn();
		Demo demo = (Demo) press(open(Me.class), R.id.me_demo);
		String name = "项目" + newName();
		assertNull(row(demo, name));
		click(demo, R.id.demo_create);
		// The controller is built from the intent Demo started, so DemoCreate runs as it would
		// when opened from the list; pickPicture needs the controller to move it through its
		// lifecycle.
		ActivityController<DemoCreate> create = Robolectric.buildActivity(DemoCreate.class,
				shadowOf(demo).getNextStartedActivity()).setup();
		settle();
		pickPicture(create);
		fillProject(create.get(), name, "一句话介绍");
		click(create.get(), R.id.demo_create_submit);
		assertEquals("发布成功，请等待审核", toast());
		Model.Thread t = thread(name);
		// Projects are stored as threads, and the picture's bytes are kept under the id held in
		// the thread's "image" field.
		assertEquals(13, t.special);
		assertEquals(me, t.authorid);
		assertTrue(model().files.get(t.ex("image")).length > 0);
		// The project list reloads only on refresh.
		demo.onRefresh();
		settle();
		assertNotNull(row(demo, name));
	}

	@Test
	public void projectRefusals() throws Exception {
		DemoCreate out = open(DemoCreate.class);
		// Opened while signed out, the screen shows a toast and finishes at once.
		assertEquals("当前用户未登录", toast());
		assertTrue(out.isFinishing());
		int me = signIn();
		ActivityController<DemoCreate> create = Robolectric.buildActivity(DemoCreate.class).setup();
		settle();
		click(create.get(), R.id.demo_create_submit);
		// The checks run in order: icon first, then a name that isn't blank, then an intro of at
		// most 50 characters, so 51 is the smallest length refused.
		assertEquals("请添加项目图标", toast());
		pickPicture(create);
		fillProject(create.get(), " ", "介绍");
		click(create.get(), R.id.demo_create_submit);
		assertEquals("请添加项目名称", toast());
		fillProject(create.get(), "项目", "介".repeat(51));
		click(create.get(), R.id.demo_create_submit);
		assertEquals("介绍文字不能大于50字", toast());
		// None of the refused attempts created a thread.
		assertTrue(model().threads.values().stream().noneMatch(t -> t.authorid == me));
	}

	private static PayList payList() throws Exception {
		// Both helpers reach their screen from the Me page through the real buttons.
		return (PayList) press(open(Me.class), R.id.me_pay);
	}

	private static GetMoney getMoney() throws Exception {
		return (GetMoney) press(payList(), R.id.pay_list_money);
	}

	/** 提现, then the login password in the check dialog. */
	private static void withdraw(GetMoney money, String password) {
		click(money, R.id.get_money_header_submit);
		Dialog check = ShadowDialog.getLatestDialog();
		// The password dialog is the latest dialog shown once submit is pressed.
		type(check.findViewById(R.id.get_money_volidate_edit), password);
		click(check.findViewById(R.id.get_money_volidate_submit));
	}

	/**
	 * The project icon: a small JPEG in the device's album, picked in TestPicActivity; DemoCreate
	 * reads the choice when it comes back to the front.
	 */
	private static void pickPicture(ActivityController<DemoCreate> create) throws Exception {
		ContentValues picture = new ContentValues();
		picture.put(MediaStore.Images.Media.DISPLAY_NAME, "logo.jpg");
		picture.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		File file;
		try (Cursor c = context().getContentResolver().query(context().getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture), new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			c.moveToFirst();
			file = new File(c.getString(0));
		}
		file.getParentFile().mkdirs();
		// A real 40×30 JPEG is written at that path so the picker and DemoCreate have an image to
		// decode.
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		click(create.get(), R.id.demo_create_image);
		TestPicActivity picker = (TestPicActivity) follow(create.get());
		GridView grid = picker.findViewById(R.id.test_pic_grid);
		grid.performItemClick(null, 0, 0); // the album
		grid.performItemClick(null, 0, 0); // its picture
		click(picker, R.id.test_pic_done);
		// Stopping and restarting DemoCreate brings it back to the front, where it reads the
		// picked image.
		create.pause().stop().restart().resume();
		// Waits while Bimp.max is still below Bimp.drr.size(), capped at 100 rounds so a stuck
		// load can't hang the test.
		for (int i = 0; i < 100 && Bimp.max < Bimp.drr.size(); i++) {
			settle();
		}
		settle();
	}

	private static void fillProject(DemoCreate create, String name, String intro) {
		// Only name and intro change between calls; the other fields get values that pass.
		type(create, R.id.demo_create_name, name);
		type(create, R.id.demo_create_addr, "郑州");
		type(create, R.id.demo_create_posi, "创始人");
		type(create, R.id.demo_create_link, "http://demo.example");
		type(create, R.id.demo_create_intro, intro);
	}
}
