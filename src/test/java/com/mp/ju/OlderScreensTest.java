/*
 * Opens older activities directly with open(), seeds their data straight into the server's Model,
 * and checks that each shows it and that its main button changes the Model or the screen. The data
 * is set up through Model calls and Harness.post rather than through the UI, so each test
 * exercises only the screen under test. The private register helper fills in RegisterActivity's
 * form and leaves the click to the caller, so one test checks a success and another checks each
 * refusal.
 */
package com.mp.ju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mp.ju.four.FourActivity;
import com.mp.ju.four.MyBoardActivity;
import com.mp.ju.four.RegisterActivity;
import com.mp.ju.one.DetailLeftActivity;
import com.mp.ju.they.CreateTaolun;
import com.mp.ju.they.Find;
import com.mp.ju.they.IndexTab;
import com.mp.ju.they.MyPage;
import com.mp.ju.me.Them;
import com.mp.ju.they.NewRegisterFour;
import com.mp.ju.they.SearchAll;
import com.mp.ju.they.SearchAllUsers;
import com.mp.ju.two.CreateCommentActivity;
import com.mp.ju.two.CreateLink2Activity;

import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ju.server.Model;

/**
 * The older screens the manifest declares and nothing in the new UI starts: each loads its data
 * from the server and its main action works.
 */
public class OlderScreensTest extends Harness {

	@Test
	public void indexActivityTabsShowHotNewestNoticesAndMe() throws Exception {
		int me = signIn();
		int other = register(newName());
		String mine = "我的" + newName(), hot = "旧版" + newName();
		// Another user's reply to my post gives me a notice, which the badge and the notices tab
		// below are expected to show.
		model().reply(other, post(me, 2, mine), "回复", 0);
		post(other, 2, hot);
		IndexActivity index = open(IndexActivity.class);
		// The badge is shown before the notices tab has been opened.
		assertTrue(index.findViewById(R.id.xx_news).isShown());
		Activity one = index.getCurrentActivity();
		assertNotNull(row(one, hot));
		// The add button opens a popup window, and popup() finds the create-comment item inside
		// it.
		click(one, R.id.one_main_add);
		click(popup(R.id.one_pop_create_comment));
		assertEquals(CreateCommentActivity.class, follow(one).getClass());
		// tab() clicks the tab and returns the activity the tab host then shows.
		assertNotNull(row(tab(index, 1), hot));
		assertTrue(texts(row(tab(index, 2), mine)).contains("评论了你"));
		// Opening the notices tab is expected to hide the badge.
		assertFalse(index.findViewById(R.id.xx_news).isShown());
		Activity four = tab(index, 3);
		assertEquals(model().user(me).username, text(four, R.id.four_my_name));
		// Model.when formats the registration date the way the screen shows it.
		assertEquals(Model.when(model().user(me).regdate), text(four, R.id.four_my_registertime));
	}

	@Test
	public void fourActivityOpensMyPostsLikesCommentsAndBoards() throws Exception {
		int me = signIn();
		int other = register(newName());
		post(me, 2, "我发的");
		// Each like and reply goes to a separate thread by the other user, so each list is checked
		// against its own subject.
		model().likeThread(me, post(other, 2, "我赞的"), true);
		model().reply(me, post(other, 2, "我评的"), "评", 0);
		model().createBoard(me, "我的板");
		FourActivity four = open(FourActivity.class);
		assertNotNull(row(press(four, R.id.four_my_post), "我发的"));
		assertNotNull(row(press(four, R.id.four_my_likes), "我赞的"));
		Activity comments = press(four, R.id.four_my_comment);
		click(row(comments, "我评的"));
		assertTrue(follow(comments) instanceof DetailLeftActivity);
		Activity boards = press(four, R.id.four_my_board);
		assertNotNull(row(boards, "我的板"));
		// The board is created through the dialog, and the new row is expected to appear on the
		// same screen without reopening it.
		click(boards, R.id.my_board_create);
		type(ShadowDialog.getLatestDialog().findViewById(R.id.create_board_dialog_edit), "新建的板");
		click(ShadowDialog.getLatestDialog().findViewById(R.id.create_board_dialog_submit));
		assertEquals("创建成功！", toast());
		assertNotNull(row(boards, "新建的板"));
		assertTrue(model().boards.values().stream().anyMatch(b -> b.owner == me && b.name.equals("新建的板")));
	}

	@Test
	public void indexMainActivityShowsItsPagesAndOpensMyPage() throws Exception {
		int me = signIn();
		model().setProfile(me, "company", "旧公司");
		model().setProfile(me, "position", "旧职位");
		String tag = newName();
		// Forum 2 is for discussions and 37 for products, per Harness.post.
		post(me, 2, "热" + tag);
		post(me, 37, "品" + tag);
		// Forum 45 threads carry people fields in the extra map; the author uid is 0.
		model().postThread(0, 45, "人" + tag, "m", "", Map.of("image", "p.png", "peopleintro", "i", "peoplecompany", "c",
				"peopleposition", "p"));
		IndexMainActivity main = open(IndexMainActivity.class);
		assertNotNull(row(main, "热" + tag));
		assertNotNull(row(main, "品" + tag));
		// Switches the page to the section that lists the people thread.
		click(main, R.id.index_main_module4_text);
		assertNotNull(row(main, "人" + tag));
		MyPage page = (MyPage) press(main, R.id.index_main_module1);
		// Company and position are shown joined by " · ".
		assertEquals("旧公司 · 旧职位", text(page, R.id.my_page_userintro));
		assertNotNull(row(press(page, R.id.my_page_post), "热" + tag));
	}

	@Test
	public void findShowsArticlesThenDiscussions() throws Exception {
		signIn();
		String tag = newName();
		post(register(newName()), 36, "文" + tag);
		post(register(newName()), 2, "论" + tag);
		Find find = open(Find.class);
		assertNotNull(row(find.getCurrentActivity(), "文" + tag));
		click(find, R.id.find_taolun);
		assertNotNull(row(find.getCurrentActivity(), "论" + tag));
		assertNull(row(find.getCurrentActivity(), "文" + tag));
	}

	@Test
	public void createTaolunPicksTheKindAndCreateLink2PostsTheLink() throws Exception {
		int me = signIn();
		CreateTaolun taolun = open(CreateTaolun.class);
		assertEquals("尽请问我", text(press(taolun, R.id.create_taolun_jinqing), R.id.create_comment_top_title));
		String title = "链" + newName();
		// Takes the eight characters after "sid=" in cookie.txt as the formhash extra; for
		// "sid=abcdefgh12", that gives "abcdefgh".
		String formhash = new String(Files.readAllBytes(context().getFileStreamPath("cookie.txt").toPath())).substring(4, 12);
		CreateLink2Activity link = open(CreateLink2Activity.class, "formhash", formhash, "posttime", "1", "fid", "36",
				"special", "6", "threadlink", "http://l.example", "title", title);
		assertEquals(title, text(link, R.id.create_link_2_title));
		type(link, R.id.create_link_2_content, "值得一看");
		click(link, R.id.create_link_2_submit);
		assertEquals("发布成功！", toast());
		// The new thread must keep the author, forum, title and link passed in as extras.
		assertTrue(model().threads.values().stream()
				.anyMatch(t -> t.authorid == me && t.fid == 36 && t.subject.equals(title) && t.link.equals("http://l.example")));
	}

	@Test
	public void registerActivitySignsUpByEmail() throws Exception {
		String name = newName();
		RegisterActivity reg = register(name, "pw1234", "pw1234");
		click(reg, R.id.do_register_activity);
		assertEquals("注册成功", toast());
		assertTrue(reg.isFinishing());
		assertEquals(name + "@mail.example", model().user(Integer.parseInt(uid())).email);
	}

	@Test
	public void searchAllUsersListsTheMatchingMembers() throws Exception {
		signIn();
		String name = newName();
		register(name);
		// SearchAllUsers is opened with no extras; the query is set through this static field
		// first.
		SearchAll.searchText = name;
		SearchAllUsers users = open(SearchAllUsers.class);
		click(row(users, name));
		assertEquals(Them.class, follow(users).getClass());
	}

	@Test
	public void newRegisterFourFollowsTheTickedPeople() throws Exception {
		int me = signIn();
		String keep = newName(), drop = newName();
		int kept = register(keep), dropped = register(drop);
		NewRegisterFour four = open(NewRegisterFour.class);
		assertNotNull(row(four, keep));
		// Clicking a row toggles its tick; only the dropped user is clicked, so the kept one stays
		// as the screen first showed it.
		click(row(four, drop));
		assertEquals(IndexTab.class, press(four, R.id.new_register_four_submit).getClass());
		assertTrue(model().user(me).following.containsKey(kept));
		assertFalse(model().user(me).following.containsKey(dropped));
	}

	@Test
	public void olderFormsRefuseBadInput() throws Exception {
		String taken = newName();
		register(taken);
		// A name made only of digits is refused.
		click(register("123456", "pw1234", "pw1234"), R.id.do_register_activity);
		assertEquals("用户名不能为纯数字组合！", toast());
		click(register(newName(), "pw1234", "pw9999"), R.id.do_register_activity);
		assertEquals("密码与确认密码不相同！", toast());
		RegisterActivity again = register(taken, "pw1234", "pw1234");
		click(again, R.id.do_register_activity);
		assertEquals("该用户名已被注册", toast());
		assertFalse(again.isFinishing());
		MyBoardActivity boards = open(MyBoardActivity.class);
		click(boards, R.id.my_board_create);
		// A name of a single space counts as empty.
		type(ShadowDialog.getLatestDialog().findViewById(R.id.create_board_dialog_edit), " ");
		click(ShadowDialog.getLatestDialog().findViewById(R.id.create_board_dialog_submit));
		assertEquals("请输入看板名称", toast());
		// The link form is submitted with no description.
		CreateLink2Activity link = open(CreateLink2Activity.class, "fid", "36", "threadlink", "http://l.example", "title", "t");
		click(link, R.id.create_link_2_submit);
		assertEquals("描述内容不能为空", toast());
		// The back button starts a screen whose link field is expected to show the link.
		assertEquals("http://l.example", text(press(link, R.id.create_link_2_back), R.id.create_link_text));
	}

	/** RegisterActivity with the form filled in. */
	private static RegisterActivity register(String name, String pass, String pass2) {
		// The email field is always filled, so each refusal comes from the name or the passwords.
		RegisterActivity reg = open(RegisterActivity.class);
		type(reg, R.id.rname_activity, name);
		type(reg, R.id.rpass_activity, pass);
		type(reg, R.id.rpass2_activity, pass2);
		type(reg, R.id.remail_activity, name + "@mail.example");
		return reg;
	}
}
