/*
 * Exercises the people and profile screens: Them for another user and Me for one's own, follows
 * and likes of people, the notices list, settings, feedback, update offers and the profile editor.
 * Most tests seed the Model directly, open a screen with Harness.open, act through clicks, and
 * then check both the views and the Model. content() seeds one user's liked thread, post, reply
 * and board and returns their four texts, which assertTabs() looks for in the ViewPager's four
 * fragments, one per tab. DataDir replaces Environment's data directory for the avatar test only,
 * and result() hands activity results back to a screen as the platform would.
 */
package com.mp.ju;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.mp.ju.four.FeedBackActivity;
import com.mp.ju.four.LoginActivity;
import com.mp.ju.four.SettingActivity;
import com.mp.ju.me.Me;
import com.mp.ju.me.Them;
import com.mp.ju.one.DetailLeftActivity;
import com.mp.ju.service.UpdateService;
import com.mp.ju.three.ThreeActivity;
import com.mp.ju.they.IndexTab;
import com.mp.ju.they.MyNotice;
import com.mp.ju.they.MyPageInfoIntro;
import com.mp.ju.utils.CommonUtil;
import com.mp.ju.utils.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** People and profile jobs: profiles, likes and follows of people, notices, settings. */
public class PeopleTest extends Harness {

	/**
	 * The device's /data, here a folder of the test's own: MyPageInfo keeps the cropped avatar in
	 * the app's folder under it (/data/data/com.mp.ju/ on a device), which the host can't write.
	 */
	@Implements(Environment.class)
	public static class DataDir extends ShadowEnvironment {
		@Implementation
		protected static File getDataDirectory() {
			// A folder in the app's cache dir, which the test can create and write.
			return new File(context().getCacheDir(), "data");
		}
	}

	@Test
	public void likeAndFollowAPerson() throws Exception {
		int me = signIn(), other = register(newName());
		Them them = open(Them.class, "uid", String.valueOf(other));
		// The first like click is expected to switch the icon to isliked2 and to record the like
		// on the server.
		click(them, R.id.me_bottom_like_layout);
		assertEquals(R.drawable.isliked2, icon(them.findViewById(R.id.me_bottom_like_image)));
		assertTrue(model().user(me).userliking.containsKey(other));
		click(them, R.id.me_bottom_follow_layout);
		assertEquals("已关注", text(them, R.id.me_bottom_follow_text));
		assertEquals(R.drawable.followed, icon(them.findViewById(R.id.me_bottom_follow_image)));
		assertTrue(model().user(me).following.containsKey(other));
		// Following writes a "userfollow" notice to the followed user, with me as the author.
		assertTrue(model().notices.stream()
				.anyMatch(n -> n.uid == other && n.authorid == me && n.type.equals("userfollow")));

		// The header's follow control reflects the same follow made from the bottom bar.
		assertEquals("已关注", text(them, R.id.me_follow));

		// A second like click and a click on the header's follow control undo both; the icons, the
		// text and the Model must all go back.
		click(them, R.id.me_bottom_like_layout);
		click(them, R.id.me_follow);
		assertEquals(R.drawable.islike2, icon(them.findViewById(R.id.me_bottom_like_image)));
		assertEquals("关注", text(them, R.id.me_bottom_follow_text));
		assertFalse(model().user(me).userliking.containsKey(other) || model().user(me).following.containsKey(other));
	}

	@Test
	public void anotherUsersProfileAndLists() throws Exception {
		signIn();
		String name = newName();
		int other = register(name), fan = register(newName());
		model().setProfile(other, "company", "聚创科技");
		model().setProfile(other, "position", "产品经理");
		// other and fan follow each other, so both of other's counts become 1.
		model().follow(other, fan, true);
		model().follow(fan, other, true);
		// Seeded before the screen opens, so its first load shows all four tabs' content.
		String[] content = content(other);
		Them them = open(Them.class, "uid", String.valueOf(other));
		assertEquals(name, text(them, R.id.me_username));
		assertEquals("聚创科技 · 产品经理", text(them, R.id.me_userintro));
		assertEquals("1", text(them, R.id.me_myfollow_person_count));
		assertEquals("1", text(them, R.id.me_followme_person_count));
		assertEquals("关注", text(them, R.id.me_follow));
		assertTabs(them, content);
		// a profile opened from this one keeps its own header when this one loads again
		Them second = open(Them.class, "uid", String.valueOf(fan));
		// Signs in as another new user, so the reload that resume() triggers runs under a
		// different uid.
		signIn();
		resume(them);
		assertEquals(View.GONE, second.findViewById(R.id.me_userintro).getVisibility());
	}

	@Test
	public void ownProfileInTheLastTab() throws Exception {
		int me = signIn();
		model().setProfile(me, "company", "自己的公司");
		String[] content = content(me);
		// Tab 4 of IndexTab is the Me page.
		Me page = (Me) tab(open(IndexTab.class), 4);
		assertEquals(model().user(me).username, text(page, R.id.me_username));
		// Only the company is set, so the empty position leaves a trailing " · ".
		assertEquals("自己的公司 · ", text(page, R.id.me_userintro));
		assertTabs(page, content);
	}

	@Test
	public void ownProfileTabsStillSwitchOnceTheScreenIsRecreated() throws Exception {
		signIn();
		// Built directly to keep the controller, which recreate() needs.
		ActivityController<Me> screen = Robolectric.buildActivity(Me.class).setup();
		settle();
		screen.recreate();
		settle();
		ViewPager pager = (ViewPager) screen.get().findViewById(R.id.pager);
		// After recreation, the pager must still switch pages.
		pager.setCurrentItem(1);
		settle();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void replyDeletedFromMyCommentsLeavesTheTab() throws Exception {
		// These static MyApplication flags are set to false before Me is opened.
		MyApplication.LikeRefere = MyApplication.PostRefere = MyApplication.CommentRefere = MyApplication.BoardRefere = false;
		// Element 2 of content() is the reply text.
		String reply = content(signIn())[2];
		Me page = open(Me.class);
		click(page, R.id.me_comment);
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>";
		// position 2 is the comments page.
		View comments = page.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2")
				.getView().findViewById(R.id.me_listview);
		// Opens the thread from the reply's row, long-presses the reply in the thread's list, and
		// confirms on the screen that the long press started.
		click(row(page, reply));
		Activity thread = follow(page);
		row(thread, R.id.detail_left_listview, reply).performLongClick();
		click(follow(thread), R.id.detele_ok);
		assertEquals("删除成功", toast());
		// Resuming Me makes it reload, and the deleted reply must be gone from the comments list.
		resume(page);
		assertFalse(shown(comments).contains(reply));
	}

	@Test
	public void followingAndFollowers() throws Exception {
		int me = signIn();
		String followed = newName(), fan = newName();
		int f = register(followed), c = register(fan);
		model().follow(me, f, true);
		// me and c both follow f, so f's fans list holds both of them.
		model().follow(c, f, true);
		Activity following = press(open(Me.class), R.id.me_myfollow_person);
		assertEquals("关注", text(following, R.id.my_follow_person_title));
		View row = row(following, R.id.my_follow_person_listview, followed);
		assertTrue(texts(row).contains("已关注"));
		click(row);

		Activity them = follow(following);
		assertEquals(followed, text(them, R.id.me_username));
		Activity fans = press(them, R.id.me_followme_person);
		assertEquals("粉丝", text(fans, R.id.my_follow_person_title));
		// My own row is listed among f's fans.
		assertNotNull(row(fans, R.id.my_follow_person_listview, model().user(me).username));
		row = row(fans, R.id.my_follow_person_listview, fan);
		assertTrue(texts(row).contains("加关注"));
		// c is not followed yet; clicking the row's follow area must update that same row and the
		// server.
		click(row.findViewById(R.id.my_follow_person_item_follow_layout));
		assertTrue(texts(row).contains("已关注"));
		assertTrue(model().user(me).following.containsKey(c));
	}

	@Test
	public void noticesOfWhatOthersDid() throws Exception {
		int me = signIn();
		int tid = post(me, 2, "我的讨论");
		String replier = newName(), liker = newName(), fan = newName();
		model().reply(register(replier), tid, "一条回复", 0);
		model().likeThread(register(liker), tid, true);
		// One reply, one like and one follow give me three notices.
		model().follow(register(fan), me, true);
		IndexTab host = open(IndexTab.class);
		View badge = host.findViewById(R.id.index_tab_notice_image);
		// The badge is visible when the host opens with unread notices.
		assertEquals(View.VISIBLE, badge.getVisibility());

		Activity notices = tab(host, 3);
		// Opening the notices tab hides the badge, and switching back to tab 0 does not bring it
		// back.
		assertEquals(View.GONE, badge.getVisibility());
		assertNotNull(row(notices, R.id.my_notice_listview, fan + " 关注了您"));
		// texts() joins a row's TextViews with "|", so this matches the notice text and the thread
		// subject in adjacent views.
		assertNotNull(row(notices, R.id.my_notice_listview, liker + " 赞了您发起的讨论|我的讨论"));
		tab(host, 0);
		assertEquals(View.GONE, badge.getVisibility());

		click(row(notices, R.id.my_notice_listview, replier + " 评论了您发起的讨论|我的讨论"));
		// The started intent is read rather than opened, to check its target and the tid string
		// extra.
		Intent detail = shadowOf(notices).getNextStartedActivity();
		assertEquals(DetailLeftActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(String.valueOf(tid), detail.getStringExtra("tid"));
	}

	@Test
	public void noticeListFromMePagesOnceAndDropsItsEmptyView() throws Exception {
		int me = signIn(), other = register(newName());
		ThreeActivity notices = (ThreeActivity) press(open(Me.class), R.id.me_notice);
		View empty = notices.findViewById(R.id.three_refere);
		// The empty view shows while there are no notices.
		assertEquals(View.VISIBLE, empty.getVisibility());
		int tid = post(me, 2, "我的讨论");
		// 21 replies fill one page of 20 and leave 1 for a second page.
		for (int i = 0; i < 21; i++) { // a page holds 20
			model().reply(other, tid, "回复", 0);
		}
		// onRefresh reloads the first page, which hides the empty view.
		notices.onRefresh();
		settle();
		assertEquals(View.GONE, empty.getVisibility());
		ListView list = (ListView) notices.findViewById(R.id.three_listview);
		int rows = list.getCount();
		scrollToEnd(list);
		// Scrolling to the end loads the second page, whose single notice adds one row: for
		// example, 20 rows become 21.
		assertEquals(rows + 1, list.getCount());
	}

	@Test
	@Config(shadows = DataDir.class)
	public void editProfileAndAvatar() throws Exception {
		int me = signIn();
		Me page = open(Me.class);
		Activity info = press(page, R.id.me_userphoto);
		assertEquals(model().user(me).username, text(info, R.id.my_page_info_name));
		Activity edit = press(info, R.id.my_page_info_company_layout);
		assertEquals("公司", text(edit, R.id.mpii_title));
		type(edit, R.id.mpii_edit, "新的公司");
		click(edit, R.id.mpii_submit);
		// The edit screen's result code and intent are handed back to the info screen as the
		// platform would.
		result(info, edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("新的公司", text(info, R.id.my_page_info_company));
		// The Me page below is expected to show the new company too.
		assertEquals("新的公司 · ", text(page, R.id.me_userintro));
		assertEquals("新的公司", model().user(me).company);

		// the app's folder under /data, as a device has it
		File crop = new File(Environment.getDataDirectory() + CommonUtil.UPDATA_PHOTO, "temp.jpg");
		crop.getParentFile().mkdirs();
		click(info, R.id.my_page_info_photo_layout);
		// The native-upload item starts the image picker for a result; a content Uri is returned
		// to it.
		click(popup(R.id.upload_photo_native));
		result(info, shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The next activity started for a result is the crop step; its result carries the bitmap
		// as the "data" extra.
		result(info, shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", photo));
		// The screen shows that exact Bitmap object.
		assertSame(photo, ((BitmapDrawable) ((ImageView) info.findViewById(R.id.my_page_info_photo)).getDrawable()).getBitmap());
		assertNotNull(model().user(me).avatar);
		// The bytes uploaded to the server equal the cropped file written to disk.
		assertArrayEquals(Files.readAllBytes(crop.toPath()), model().user(me).avatar);
	}

	@Test
	public void settingsClearCacheAndCopyAccount() throws Exception {
		signIn();
		SettingActivity settings = open(SettingActivity.class);
		// A 2048-byte file in the image cache on external storage, which Harness marks as mounted,
		// gives clearing something to delete.
		File cached = new File(Environment.getExternalStorageDirectory() + CommonUtil.IMG_CACH, "a.jpg");
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[2048]);
		}
		click(settings, R.id.setting_clear);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.my_list_detail_detele_ok));
		assertEquals("清除成功！", toast());
		assertFalse(cached.exists());
		// After clearing, the cache size reads "0B".
		assertEquals("0B", text(settings, R.id.cache));

		click(settings, R.id.set_weixin);
		assertEquals("已复制到剪贴板", toast());
		ClipboardManager clip = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("KissFire", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void feedback() throws Exception {
		int me = signIn();
		Activity form = press(open(SettingActivity.class), R.id.setting_feedback);
		type(form, R.id.feedback_mes, "希望增加夜间模式");
		type(form, R.id.feedback_email, "me@example.com");
		click(form, R.id.feedback_sub);
		assertEquals("感谢您提出的宝贵意见才我们会努力做到更好！", toast());
		assertTrue(form.isFinishing());
		// Each feedback entry is stored as uid, message and email, in that order.
		String[] last = model().feedback.get(model().feedback.size() - 1);
		assertArrayEquals(new String[] { String.valueOf(me), "希望增加夜间模式", "me@example.com" }, last);
		Activity again = open(FeedBackActivity.class);
		type(again, R.id.feedback_mes, "断网时写的");
		// With the server unreachable, the form stays open and keeps the typed message.
		offline();
		click(again, R.id.feedback_sub);
		assertFalse(again.isFinishing());
		assertEquals("断网时写的", text(again, R.id.feedback_mes));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		assertEquals("版本: 1.0", text(press(open(SettingActivity.class), R.id.setting_about), R.id.about_us_version));
	}

	@Test
	public void updateOfferedForANewerVersion() throws Exception {
		signIn();
		// Version "2" makes the server offer an update; the finally block puts back "1" so that
		// later tests see no offer.
		model().version = "2";
		try {
			IndexTab host = open(IndexTab.class);
			Dialog offer = ShadowDialog.getLatestDialog();
			assertEquals("发现有新版本，是否更新？", text(offer.findViewById(R.id.exit_message)));
			click(offer.findViewById(R.id.my_list_detail_detele_ok));
			// Confirming the offer starts UpdateService.
			assertEquals(UpdateService.class, service(host));

			SettingActivity settings = open(SettingActivity.class);
			assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_version_imageView).getVisibility());
			click(settings, R.id.setting_update);
			AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("软件升级", shadowOf(upgrade).getTitle().toString());
			click(upgrade.getButton(AlertDialog.BUTTON_POSITIVE));
			assertEquals(UpdateService.class, service(settings));
		} finally {
			model().version = "1";
		}
		// The dialog count is taken before reopening; with version "1", opening IndexTab must not
		// show another offer.
		int dialogs = ShadowDialog.getShownDialogs().size();
		open(IndexTab.class);
		SettingActivity settings = open(SettingActivity.class);
		click(settings, R.id.setting_update);
		assertEquals("当前已是最新版本", toast());
		assertEquals(View.GONE, settings.findViewById(R.id.setting_version_imageView).getVisibility());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void signedOutFollowAndLikeOpenLogin() throws Exception {
		int other = register(newName());
		Them them = open(Them.class, "uid", String.valueOf(other));
		// Signed out, each of the three controls starts LoginActivity; next() takes each started
		// intent, so every round checks its own click.
		for (int id : new int[] { R.id.me_bottom_follow_layout, R.id.me_bottom_like_layout, R.id.me_follow }) {
			click(them, id);
			assertEquals(LoginActivity.class.getName(), next(them));
		}
		// No follow was recorded: both fans queries come back empty.
		assertTrue(model().fans(other, true).isEmpty() && model().fans(other, false).isEmpty());
	}

	@Test
	public void unknownUserAndEmptyLists() throws Exception {
		signIn();
		// A uid taken as unknown to the server: the name is empty and the counts are 0.
		Them them = open(Them.class, "uid", "2147483647");
		assertEquals("", text(them, R.id.me_username));
		assertEquals("0", text(them, R.id.me_followme_person_count));
		// Each tab shows its own empty-state text instead of rows.
		assertTabs(them, "TA还没有赞过", "TA还没有发布", "TA还没有评论", "TA还没有收集");
		assertTabs(open(Me.class), "还没有赞过", "还没有发布", "还没有评论", "还没有收集");
		Activity notices = open(MyNotice.class);
		assertEquals(View.VISIBLE, notices.findViewById(R.id.my_notice_nodata).getVisibility());
	}

	@Test
	public void emptyInputIsRefused() throws Exception {
		signIn();
		int count = model().feedback.size();
		FeedBackActivity form = open(FeedBackActivity.class);
		// A message of only spaces is refused, and the server's feedback count stays the same.
		type(form, R.id.feedback_mes, "  ");
		click(form, R.id.feedback_sub);
		assertEquals("请输入反馈内容进行提交！", toast());
		assertEquals(count, model().feedback.size());

		// Opened with an explicit Intent carrying the resultCode int extra and an empty message.
		Intent intent = new Intent(context(), MyPageInfoIntro.class).putExtra("resultCode", 2222).putExtra("message", "");
		MyPageInfoIntro edit = open(MyPageInfoIntro.class, intent);
		click(edit, R.id.mpii_submit);
		assertEquals("请填写内容后进行提交", toast());
		assertFalse(edit.isFinishing());

		SettingActivity settings = open(SettingActivity.class);
		click(settings, R.id.setting_clear);
		// With no cache files, clearing is refused with a toast instead of a confirmation dialog.
		assertEquals("暂无缓存可清理", toast());
	}

	// ---- helpers

	/** Gives uid a liked thread, a post, a reply and a board; returns what the four tabs show of them. */
	private static String[] content(int uid) {
		String n = newName();
		int author = register(newName());
		// The liked thread and the replied-to thread are written by another user, so they show
		// only in the likes and comments tabs.
		int liked = post(author, 2, "赞过的" + n);
		model().likeThread(uid, liked, true);
		model().reply(uid, post(author, 2, "评论的" + n), "回复" + n, 0);
		post(uid, 2, "发布的" + n);
		// The order of the returned texts follows the tab order that assertTabs() checks.
		model().createBoard(uid, "看板" + n);
		return new String[] { "赞过的" + n, "发布的" + n, "回复" + n, "看板" + n };
	}

	/** Checks that each of the profile's four tabs (赞过/发布/评论/看板) shows its text. */
	private static void assertTabs(FragmentActivity profile, String... expected) {
		// Pages 0 to 3 are the likes, posts, comments and boards tabs.
		for (int i = 0; i < 4; i++) {
			View page = profile.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i)
					.getView();
			String shown = shown(page.findViewById(R.id.me_listview));
			// The failure message holds the tab index and that tab's full text.
			assertTrue(i + ": " + shown, shown.contains(expected[i]));
		}
	}

	/** Hands a screen the result of the one it started, as the platform does. */
	private static void result(Activity screen, Intent request, int code, Intent data) {
		// settle() afterwards lets any request the result started finish before the caller checks
		// the screen.
		shadowOf(screen).receiveResult(request, code, data);
		settle();
	}

	private static Class<?> service(Activity a) throws Exception {
		// Returns the class of the service the screen started last.
		return Class.forName(shadowOf(a).getNextStartedService().getComponent().getClassName());
	}
}
