package com.mp.ju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mp.ju.four.MyBoardDetailActivity;
import com.mp.ju.me.Me;
import com.mp.ju.me.Them;
import com.mp.ju.one.DetailLeftActivity;
import com.mp.ju.one.JoinTheBoard;
import com.mp.ju.they.InviteUsers;
import com.mp.ju.they.Search;
import com.mp.ju.they.SearchAll;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ju.server.Model;

/** Search, boards (看板) and inviting people to a thread, through the app's own screens. */
public class SearchBoardTest extends Harness {

	@Test
	public void searchListsEachKindInItsTab() throws Exception {
		signIn();
		String kw = newName();
		int author = register(newName());
		model().postThread(author, 36, kw + " 文章", "m", "http://a.example", Map.of());
		model().postThread(author, 37, kw + " 产品", "m", "http://p.example", Map.of());
		model().postThread(author, 2, kw + " 讨论", "m", "", Map.of());
		model().postThread(0, 45, kw + " 某人", "m", "", Map.of("image", "p.png", "peopleintro", "i", "peoplecompany",
				"c", "peopleposition", "p"));
		Search search = open(Search.class);
		click(search, R.id.search_top_one);
		type(search, R.id.search_top_two_edit, kw);
		search(search, R.id.search_top_two_edit);
		SearchAll all = (SearchAll) follow(search);
		Activity tab = all.getCurrentActivity();
		assertNotNull(row(tab, kw + " 文章"));
		assertNotNull(row(tab, kw + " 产品"));
		assertNotNull(row(tab, kw + " 讨论"));
		String[] kinds = { "文章", "产品", "讨论", "某人" };
		for (int i = 1; i <= 4; i++) {
			click(all.getTabHost().getTabWidget().getChildTabViewAt(i));
			tab = all.getCurrentActivity();
			assertNotNull(kinds[i - 1], row(tab, kw + " " + kinds[i - 1]));
			assertNull(kinds[i % 4], row(tab, kw + " " + kinds[i % 4]));
		}
	}

	@Test
	public void hotTagsOpenTheirPages() throws Exception {
		signIn();
		Search search = open(Search.class);
		String board = "板" + newName();
		model().createBoard(register(newName()), board);
		click(search, R.id.search_kanban);
		Activity boards = follow(search);
		assertEquals("看板", text(boards, R.id.my_post_title));
		assertNotNull(row(boards, board));
		click(search, R.id.search_touzi);
		assertNotNull(row(follow(search), "中原创投"));
		click(search, R.id.search_zhongchuang);
		assertNotNull(row(follow(search), "中原创客空间"));
	}

	@Test
	public void addThreadToNewBoard() throws Exception {
		int me = signIn();
		int tid = model().postThread(register(newName()), 2, "板内讨论", "m", "", Map.of());
		DetailLeftActivity detail = open(DetailLeftActivity.class, "tid", String.valueOf(tid));
		click(detail, R.id.detail_left_bottom_add_layout);
		JoinTheBoard join = (JoinTheBoard) follow(detail);
		String name = "板" + newName();
		click(join, R.id.join_the_board_create);
		type(join, R.id.join_the_board_bottom_edit, name);
		click(join, R.id.join_the_board_bottom_create);
		assertEquals("创建成功！", toast());
		click(row(join, name));
		click(join, R.id.join_the_board_submit);
		assertTrue(join.isFinishing());
		assertTrue(board(me, name).tids.containsKey(tid));
	}

	@Test
	public void openOwnBoardShowsItsThreads() throws Exception {
		int me = signIn();
		String name = boardWithThread(me, "看板里的帖子");
		MyBoardDetailActivity detail = openBoard(open(Me.class), name);
		assertEquals(name, text(detail, R.id.board_header_title));
		assertNotNull(row(detail, "看板里的帖子"));
		assertEquals("编辑", text(detail, R.id.board_header_follow));
	}

	@Test
	public void followAndUnfollowAnotherUsersBoard() throws Exception {
		int me = signIn();
		int other = register(newName());
		String name = boardWithThread(other, "别人的帖子");
		MyBoardDetailActivity detail = openBoard(open(Them.class, "uid", String.valueOf(other), "username", "x"), name);
		assertEquals("+关注", text(detail, R.id.board_header_follow));
		click(detail, R.id.board_header_follow);
		assertEquals("已关注", text(detail, R.id.board_header_follow));
		assertTrue(board(other, name).followers.contains(me));
		click(detail, R.id.board_header_follow);
		assertEquals("+关注", text(detail, R.id.board_header_follow));
		assertFalse(board(other, name).followers.contains(me));
	}

	@Test
	public void deleteOwnBoard() throws Exception {
		int me = signIn();
		String name = boardWithThread(me, "要删的帖子");
		MyBoardDetailActivity detail = openBoard(open(Me.class), name);
		click(detail, R.id.board_header_follow);
		click(popup(R.id.my_board_edit_delete));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.my_list_detail_detele_ok));
		assertEquals("删除成功！", toast());
		assertTrue(detail.isFinishing());
		assertNull(board(me, name));
	}

	@Test
	public void inviteAMemberToAThread() throws Exception {
		int me = signIn();
		String name = newName();
		int guest = register(name);
		int tid = model().postThread(me, 2, "来聊聊", "m", "", Map.of());
		DetailLeftActivity detail = open(DetailLeftActivity.class, "tid", String.valueOf(tid));
		click(detail, R.id.detail_life_header_yaoqing);
		InviteUsers invite = (InviteUsers) follow(detail);
		type(invite, R.id.invite_users_edit, name);
		search(invite, R.id.invite_users_edit);
		TextView button = row(invite, name).findViewById(R.id.invite_users_item_submit);
		assertEquals("邀请", button.getText().toString());
		click(button);
		assertEquals("已邀请", button.getText().toString());
		assertTrue(model().threads.get(tid).invited.contains(guest));
		assertTrue(model().notices.stream().anyMatch(n -> n.uid == guest && n.type.equals("userinvitethread")));
	}

	@Test
	public void searchRefusesBlankAndShowsNoMatchUntilRetyped() throws Exception {
		signIn();
		String kw = newName();
		model().postThread(register(newName()), 36, kw + " 文章", "m", "http://a.example", Map.of());
		Search search = open(Search.class);
		type(search, R.id.search_top_two_edit, "  ");
		search(search, R.id.search_top_two_edit);
		assertEquals("请输入内容进行搜索", toast());
		assertNull(shadowOf(search).getNextStartedActivity());
		type(search, R.id.search_top_two_edit, kw + "x");
		search(search, R.id.search_top_two_edit);
		SearchAll all = (SearchAll) follow(search);
		click(all.getTabHost().getTabWidget().getChildTabViewAt(1));
		Activity tab = all.getCurrentActivity();
		assertTrue(tab.findViewById(R.id.find_content_nodata).isShown());
		assertEquals("没有搜索到文章", text(tab, R.id.find_content_nodata));
		type(all, R.id.search_all_edit, kw);
		settle();
		assertNotNull(row(tab, kw + " 文章"));
		assertFalse(tab.findViewById(R.id.find_content_nodata).isShown());
	}

	@Test
	public void blankBoardNameAndBlankMemberSearchAreRefused() throws Exception {
		int me = signIn();
		int tid = model().postThread(me, 2, "空名", "m", "", Map.of());
		JoinTheBoard join = open(JoinTheBoard.class, "tid", String.valueOf(tid));
		click(join, R.id.join_the_board_create);
		click(join, R.id.join_the_board_bottom_create);
		assertEquals("请填写看板名称", toast());
		InviteUsers invite = open(InviteUsers.class, "tid", String.valueOf(tid));
		type(invite, R.id.invite_users_edit, " ");
		search(invite, R.id.invite_users_edit);
		assertEquals("请输入用户名进行搜索", toast());
	}

	/** The keyboard's search key in the field. */
	private static void search(Activity a, int field) {
		((TextView) a.findViewById(field)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	/** A new board of the user with one thread in it; returns its name. */
	private static String boardWithThread(int owner, String subject) {
		String name = "板" + newName();
		int ctid = model().createBoard(owner, name);
		model().boardThread(owner, ctid, model().postThread(owner, 2, subject, "m", "", Map.of()), true);
		return name;
	}

	/** From a profile (Me or Them): the 看板 tab, then the board's row. */
	private static MyBoardDetailActivity openBoard(Activity profile, String name) throws Exception {
		click(profile, R.id.me_board);
		click(row(profile, name));
		return (MyBoardDetailActivity) follow(profile);
	}

	private static Model.Board board(int owner, String name) {
		for (Model.Board b : model().boards.values()) {
			if (b.owner == owner && b.name.equals(name)) {
				return b;
			}
		}
		return null;
	}

	/** The view with the id in the latest popup window. */
	static View popup(int id) {
		List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = roots.get(i).findViewById(id);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** The row of a list on the screen (any list, in tabs too) that shows the text, or null. */
	static View row(Activity a, String text) {
		return row(a.getWindow().getDecorView(), text);
	}

	private static View row(View v, String text) {
		if (v instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View r = adapter.getView(i, null, (ViewGroup) v);
				if (shows(r, text)) {
					return r;
				}
			}
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = row(((ViewGroup) v).getChildAt(i), text);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
