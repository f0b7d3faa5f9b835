/*
 * Drives the app's search, board and thread-invite screens end to end. Each test checks both what
 * the screens show and what the server's in-memory Model records. A test signs in, seeds users,
 * threads and boards through model() or post(), then opens a screen and taps through it. The
 * helpers at the end build a board holding one thread, open a board from a profile's board tab,
 * and look up a board in the Model by owner and name. ownBoard leaves myUid and myBoard set for
 * the tests that check that board afterwards.
 */
package com.mp.ju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.mp.ju.four.MyBoardDetailActivity;
import com.mp.ju.me.Me;
import com.mp.ju.me.Them;
import com.mp.ju.one.DetailLeftActivity;
import com.mp.ju.one.JoinTheBoard;
import com.mp.ju.they.InviteUsers;
import com.mp.ju.they.MyNotice;
import com.mp.ju.they.Search;
import com.mp.ju.they.SearchAll;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ju.server.Model;

/** Search, boards (看板) and inviting people to a thread, through the app's own screens. */
public class SearchBoardTest extends Harness {
	/** The signed-in user and the board that ownBoard made. */
	private int myUid;
	/**
	 * Set only by ownBoard. deleteOwnBoard reads both afterwards to confirm the board is gone.
	 */
	private String myBoard;

	@Test
	public void searchListsEachKindInItsTab() throws Exception {
		signIn();
		String kw = newName();
		int author = register(newName());
		// Forums 36, 37 and 2 hold the article, product and discussion kinds named in the
		// subjects. Forum 45, with its profile extras, holds the person kind.
		post(author, 36, kw + " 文章");
		post(author, 37, kw + " 产品");
		post(author, 2, kw + " 讨论");
		model().postThread(0, 45, kw + " 某人", "m", "", Map.of("image", "p.png", "peopleintro", "i", "peoplecompany",
				"c", "peopleposition", "p"));
		Search search = open(Search.class);
		click(search, R.id.search_top_one);
		type(search, R.id.search_top_two_edit, kw);
		search(search, R.id.search_top_two_edit);
		SearchAll all = (SearchAll) follow(search);
		// The tab shown first lists all three thread kinds together.
		Activity tab = all.getCurrentActivity();
		assertNotNull(row(tab, kw + " 文章"));
		assertNotNull(row(tab, kw + " 产品"));
		assertNotNull(row(tab, kw + " 讨论"));
		String[] kinds = { "文章", "产品", "讨论", "某人" };
		// Tab i must hold kinds[i - 1] and not the next kind, with i % 4 wrapping at the end. For
		// example, i = 1 checks 文章 present and 产品 absent, and i = 4 checks 某人 present and 文章
		// absent.
		for (int i = 1; i <= 4; i++) {
			tab = tab(all, i);
			assertNotNull(kinds[i - 1], row(tab, kw + " " + kinds[i - 1]));
			assertNull(kinds[i % 4], row(tab, kw + " " + kinds[i % 4]));
		}
	}

	@Test
	public void hotTagsOpenTheirPages() throws Exception {
		signIn();
		Search search = open(Search.class);
		String board = "板" + newName();
		// The board belongs to another, newly registered user, so the 看板 list must show boards
		// beyond the signed-in user's own.
		model().createBoard(register(newName()), board);
		Activity boards = press(search, R.id.search_kanban);
		assertEquals("看板", text(boards, R.id.my_post_title));
		assertNotNull(row(boards, board));
		// Each hot tag opens a list screen holding a known seeded entry.
		assertNotNull(row(press(search, R.id.search_touzi), "中原创投"));
		assertNotNull(row(press(search, R.id.search_zhongchuang), "中原创客空间"));
	}

	@Test
	public void addThreadToNewBoard() throws Exception {
		int me = signIn();
		int tid = post(register(newName()), 2, "板内讨论");
		DetailLeftActivity detail = open(DetailLeftActivity.class, "tid", String.valueOf(tid));
		JoinTheBoard join = (JoinTheBoard) press(detail, R.id.detail_left_bottom_add_layout);
		String name = "板" + newName();
		click(join, R.id.join_the_board_create);
		type(join, R.id.join_the_board_bottom_edit, name);
		click(join, R.id.join_the_board_bottom_create);
		// The new board must appear as a row before it can be picked. Picking it and submitting
		// files the thread in it and closes the screen.
		assertEquals("创建成功！", toast());
		click(row(join, name));
		click(join, R.id.join_the_board_submit);
		assertTrue(join.isFinishing());
		assertTrue(board(me, name).tids.containsKey(tid));
	}

	@Test
	public void openOwnBoardShowsItsThreads() throws Exception {
		MyBoardDetailActivity detail = ownBoard("看板里的帖子");
		assertEquals(myBoard, text(detail, R.id.board_header_title));
		assertNotNull(row(detail, "看板里的帖子"));
		// On the owner's own board the header button reads 编辑 rather than a follow label.
		assertEquals("编辑", text(detail, R.id.board_header_follow));
	}

	@Test
	public void followAndUnfollowAnotherUsersBoard() throws Exception {
		int me = signIn();
		int other = register(newName());
		String name = boardWithThread(other, "别人的帖子");
		MyBoardDetailActivity detail = openBoard(open(Them.class, "uid", String.valueOf(other), "username", "x"), name);
		// Another user's board offers +关注. Each tap flips both the label and the membership of the
		// board's follower set.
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
		MyBoardDetailActivity detail = ownBoard("要删的帖子");
		// For the owner, the header button opens the edit popup, and delete then asks for
		// confirmation in a dialog.
		click(detail, R.id.board_header_follow);
		click(popup(R.id.my_board_edit_delete));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.my_list_detail_detele_ok));
		assertEquals("删除成功！", toast());
		assertTrue(detail.isFinishing());
		// board() returns null once the Model holds no board with that owner and name.
		assertNull(board(myUid, myBoard));
	}

	@Test
	public void inviteAMemberToAThread() throws Exception {
		int me = signIn();
		String name = newName();
		int guest = register(name);
		int tid = post(me, 2, "来聊聊");
		DetailLeftActivity detail = open(DetailLeftActivity.class, "tid", String.valueOf(tid));
		InviteUsers invite = (InviteUsers) press(detail, R.id.detail_life_header_yaoqing);
		type(invite, R.id.invite_users_edit, name);
		search(invite, R.id.invite_users_edit);
		// The search finds the guest by name, and the invite button sits inside the guest's result
		// row.
		TextView button = row(invite, name).findViewById(R.id.invite_users_item_submit);
		assertEquals("邀请", button.getText().toString());
		click(button);
		assertEquals("已邀请", button.getText().toString());
		// The invite is stored on the thread and gives the guest a notice of type
		// userinvitethread. Signed in as the guest, that notice leads to the thread detail.
		assertTrue(model().threads.get(tid).invited.contains(guest));
		assertTrue(model().notices.stream().anyMatch(n -> n.uid == guest && n.type.equals("userinvitethread")));
		signInAs(guest);
		Activity notices = open(MyNotice.class);
		click(row(notices, R.id.my_notice_listview, "邀请您参与讨论"));
		assertEquals(DetailLeftActivity.class.getName(), next(notices));
	}

	@Test
	public void searchKeepsHashPlusAndAmpersandOfTheKeyword() throws Exception {
		signIn();
		String kw = newName();
		int author = register(newName());
		// The plain "C 讨论" thread is the decoy. If #, + or & were dropped or split off on the way
		// to the server, the keyword would shrink to kw + "C" and also match it.
		for (String s : new String[] { "C# 讨论", "C++ 讨论", "C& 讨论", "C 讨论" }) {
			post(author, 2, kw + s);
		}
		for (String typed : new String[] { "C#", "C++", "C&" }) {
			// Each keyword gets a fresh Search screen.
			Search search = open(Search.class);
			type(search, R.id.search_top_two_edit, kw + typed);
			search(search, R.id.search_top_two_edit);
			Activity tab = ((SearchAll) follow(search)).getCurrentActivity();
			assertNotNull(typed, row(tab, kw + typed + " 讨论"));
			assertNull(typed, row(tab, kw + "C 讨论"));
		}
	}

	@Test
	public void searchRefusesBlankAndShowsNoMatchUntilRetyped() throws Exception {
		signIn();
		String kw = newName();
		post(register(newName()), 36, kw + " 文章");
		Search search = open(Search.class);
		// A field of spaces counts as blank: a toast is shown and no result screen is started.
		type(search, R.id.search_top_two_edit, "  ");
		search(search, R.id.search_top_two_edit);
		assertEquals("请输入内容进行搜索", toast());
		assertNull(shadowOf(search).getNextStartedActivity());
		// kw + "x" matches nothing, so the article tab shows its empty-state text.
		type(search, R.id.search_top_two_edit, kw + "x");
		search(search, R.id.search_top_two_edit);
		SearchAll all = (SearchAll) follow(search);
		Activity tab = tab(all, 1);
		assertTrue(tab.findViewById(R.id.find_content_nodata).isShown());
		assertEquals("没有搜索到文章", text(tab, R.id.find_content_nodata));
		// No search key is pressed here. Typing into SearchAll's own field and letting the looper
		// settle is enough to refill the tab and hide the empty-state text.
		type(all, R.id.search_all_edit, kw);
		settle();
		assertNotNull(row(tab, kw + " 文章"));
		assertFalse(tab.findViewById(R.id.find_content_nodata).isShown());
	}

	@Test
	public void joinTheBoardWaitsForItsListAndForTheServersYes() throws Exception {
		int me = signIn();
		int tid = post(me, 2, "板前");
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the screen opens but its board list never loads, so submit does
		// nothing and the screen stays open. The network is restored right after opening.
		shadowOf(cm).setActiveNetworkInfo(null);
		JoinTheBoard join = open(JoinTheBoard.class, "tid", String.valueOf(tid));
		shadowOf(cm).setActiveNetworkInfo(online);
		click(join, R.id.join_the_board_submit);
		assertFalse(join.isFinishing());
		// A fresh screen opened online loads its list. Deleting the thread on the server makes the
		// submit fail with a toast, and the screen still stays open.
		join = open(JoinTheBoard.class, "tid", String.valueOf(tid));
		model().deleteThread(me, tid);
		click(join, R.id.join_the_board_submit);
		assertEquals("提交失败！", toast());
		assertFalse(join.isFinishing());
	}

	@Test
	public void blankBoardNameAndBlankMemberSearchAreRefused() throws Exception {
		int me = signIn();
		int tid = post(me, 2, "空名");
		JoinTheBoard join = open(JoinTheBoard.class, "tid", String.valueOf(tid));
		click(join, R.id.join_the_board_create);
		// Creating a board with the name field left empty is refused with a toast.
		click(join, R.id.join_the_board_bottom_create);
		assertEquals("请填写看板名称", toast());
		InviteUsers invite = open(InviteUsers.class, "tid", String.valueOf(tid));
		// A single space is refused the same way as an empty user name.
		type(invite, R.id.invite_users_edit, " ");
		search(invite, R.id.invite_users_edit);
		assertEquals("请输入用户名进行搜索", toast());
	}

	/** The keyboard's search key in the field. */
	/** A new board of the user with one thread in it; returns its name. */
	private static String boardWithThread(int owner, String subject) {
		String name = "板" + newName();
		// createBoard returns the board id that boardThread needs to file the new thread in it.
		int ctid = model().createBoard(owner, name);
		model().boardThread(owner, ctid, post(owner, 2, subject), true);
		return name;
	}

	/** Signs in, gives the user a board with a thread of the subject and opens it from Me. */
	private MyBoardDetailActivity ownBoard(String subject) throws Exception {
		myUid = signIn();
		myBoard = boardWithThread(myUid, subject);
		return openBoard(open(Me.class), myBoard);
	}

	/** From a profile (Me or Them): the 看板 tab, then the board's row. */
	private static MyBoardDetailActivity openBoard(Activity profile, String name) throws Exception {
		// The me_board button switches the profile to its board list. The board's row then starts
		// the detail screen that follow returns.
		click(profile, R.id.me_board);
		click(row(profile, name));
		return (MyBoardDetailActivity) follow(profile);
	}

	private static Model.Board board(int owner, String name) {
		// Linear scan: the first board matching both owner and name wins, and null means none.
		for (Model.Board b : model().boards.values()) {
			if (b.owner == owner && b.name.equals(name)) {
				return b;
			}
		}
		return null;
	}
}
