/*
 * Exercises reading and writing threads through the home feed and thread screens, checking both
 * the views and the Model. The home feed is the HomePage activity in IndexTab's first tab, reached
 * through the RealTabs tab manager. home() keeps it in a field so later steps can read it again
 * after a resume. Threads are seeded with post or the Model. Tests then tap rows and popup items,
 * follow the started screens and compare shown text with the Model. create, submit and
 * deleteLeavesTheFeed bundle the repeated create and delete flows.
 */
package com.mp.ju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.mp.ju.one.CommentDetailActivity;
import com.mp.ju.one.DetailLeftActivity;
import com.mp.ju.me.Me;
import com.mp.ju.one.LinkDetail;
import com.mp.ju.they.HomePage;
import com.mp.ju.they.IndexTab;
import com.mp.ju.they.Search;
import com.mp.ju.they.SearchAll;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ju.server.Model;

/** Jobs 7-9, 11 and 18-25: reading the feed and threads, replying, commenting, deleting, liking, posting. */
public class ThreadTest extends Harness {
	/**
	 * List ids of the home feed and the thread detail, so rows are looked up in that list only.
	 */
	private static final int FEED = R.id.home_page_listview, THREAD = R.id.detail_left_listview;
	/**
	 * Set by home(); create, deleteLeavesTheFeed and the tests that resume the feed read it.
	 */
	private HomePage home;

	@Test
	public void homeFeedShowsTheThreadsOfFollowedPeople() throws Exception {
		int me = signIn(), other = register(newName());
		model().follow(me, other, true);
		String n = newName();
		// Only followed users' threads reach the feed, so this stranger's thread must be absent.
		post(register(newName()), 2, "Stranger " + n);
		post(other, 36, "Link " + n);
		post(other, 37, "Product " + n);
		post(other, 2, "Talk " + n);
		home();
		assertEquals("今天", text(home, R.id.home_page_data));
		// Forum 36 shows as a recommended article, 37 as a shared product and 2 as a discussion,
		// each after the author's name.
		assertTrue(texts(row(home, FEED, "Link " + n)).contains(" 推荐了一篇文章"));
		assertTrue(texts(row(home, FEED, "Product " + n)).contains(" 分享了一个产品"));
		assertTrue(texts(row(home, FEED, "Talk " + n)).contains(model().user(other).username + "| 发布了一个讨论"));
		assertNull(row(home, FEED, "Stranger " + n));
	}

	@Test
	public void feedRowOpensTheThreadWithItsReplies() throws Exception {
		int me = signIn(), other = register(newName()), third = register(newName());
		model().follow(me, other, true);
		String n = newName();
		int tid = post(other, 2, "Talk " + n);
		model().reply(third, tid, "Reply " + n, 0);
		home();
		// The tap target is the thread part of the row, which opens the thread detail.
		click(row(home, FEED, "Talk " + n).findViewById(R.id.home_page_item_newthread));
		Activity detail = follow(home);
		assertTrue(detail instanceof DetailLeftActivity);
		String s = shown(detail.findViewById(THREAD));
		// The detail list shows the subject with its body, a reply count of one, and the reply
		// under its author's name.
		assertTrue(s, s.contains("Talk " + n + "|Body of Talk " + n) && s.contains("评论 1"));
		assertTrue(s, s.contains(model().user(third).username + "|") && s.contains("Reply " + n));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageOfReplies() throws Exception {
		signIn();
		int other = register(newName()), tid = post(other, 2, "Talk " + newName());
		for (int i = 1; i <= 21; i++) { // the server's page holds 20 replies: page 2 holds the last one
			model().reply(other, tid, "Reply no. " + i + ".", 0);
		}
		Activity detail = openThread(tid);
		ListView list = (ListView) detail.findViewById(THREAD);
		// Before scrolling, only the first page is loaded, ending at reply 20. Reaching the end
		// fetches reply 21 from page two.
		assertTrue(shown(list).contains("Reply no. 20."));
		scrollToEnd(list);
		assertTrue(shown(list).contains("Reply no. 21."));
	}

	@Test
	public void linkRowOpensTheLinkedPage() throws Exception {
		int me = signIn(), other = register(newName());
		model().follow(me, other, true);
		String n = newName();
		int tid = post(other, 36, "Link " + n);
		model().reply(other, tid, "Nice", 0);
		home();
		click(row(home, FEED, "Link " + n).findViewById(R.id.home_page_item_newthread));
		Activity page = follow(home);
		// A forum 36 row opens the link screen instead of the thread detail. It loads the thread's
		// stored link, and its comment count shows the one reply.
		assertTrue(page instanceof LinkDetail);
		assertEquals(model().threads.get(tid).link,
				shadowOf((WebView) page.findViewById(R.id.link_detail_web)).getLastLoadedUrl());
		assertEquals("1", text(page, R.id.link_detail_bottom_comment_count));
	}

	@Test
	public void replyToAThread() throws Exception {
		int me = signIn(), other = register(newName());
		int tid = post(other, 2, "Talk " + newName());
		Activity detail = openThread(tid);
		Activity editor = press(detail, R.id.detail_left_bottom_comment_layout);
		type(editor, R.id.index_life_comment_edit, "My reply");
		click(editor, R.id.index_life_comment_submit);
		assertEquals("评论成功！", toast());
		assertTrue(editor.isFinishing());
		// Index 0 is the thread's opening post, so the first reply sits at index 1. Replying also
		// gives the author a notice of type post.
		Model.Post p = model().threads.get(tid).posts.get(1);
		assertEquals(me, p.authorid);
		assertEquals("My reply", p.text);
		assertTrue(model().notices.stream().anyMatch(x -> x.uid == other && x.authorid == me && x.tid == tid
				&& x.type.equals("post")));
		// resume reloads the detail so the reply shows in its list.
		resume(detail);
		assertTrue(shown(detail.findViewById(THREAD)).contains("My reply"));
	}

	@Test
	public void commentOnAReplyAndReadAllItsComments() throws Exception {
		int me = signIn(), other = register(newName());
		int tid = post(other, 2, "Talk " + newName());
		int pid = model().reply(other, tid, "Their reply", 0);
		model().comment(other, pid, "First", 0, "");
		model().comment(other, pid, "Second", 0, "");
		Activity detail = openThread(tid);
		// The recomment button on a reply opens an editor titled with that reply's author.
		click(row(detail, THREAD, "Their reply").findViewById(R.id.detail_left_detail_item_recomment));
		Activity editor = follow(detail);
		assertEquals("回复 " + model().user(other).username, text(editor, R.id.index_life_comment_title));
		type(editor, R.id.index_life_comment_edit, "My comment");
		click(editor, R.id.index_life_comment_submit);
		assertEquals("回复成功！", toast());
		assertTrue(editor.isFinishing());
		// Two comments were seeded first, so the new one sits at index 2.
		Model.Comment c = model().post(pid).comments.get(2);
		assertEquals(me, c.authorid);
		assertEquals("My comment", c.text);
		resume(detail);
		View row = row(detail, THREAD, "Their reply");
		// The row shows the new comment and a link counting one reply beyond those it shows.
		// Tapping the row opens the full list with the reply and all three comments.
		assertTrue(texts(row).contains("My comment") && texts(row).contains("更多 1条回复..."));
		click(row);
		Activity all = follow(detail);
		assertTrue(all instanceof CommentDetailActivity);
		String s = shown(all.findViewById(R.id.comment_detail_listview));
		assertTrue(s, s.contains("Their reply") && s.contains("First") && s.contains("Second") && s.contains("My comment"));
	}

	@Test
	public void deleteOwnReply() throws Exception {
		int me = signIn(), other = register(newName());
		int tid = post(other, 2, "Talk " + newName());
		int pid = model().reply(me, tid, "Mine to delete", 0);
		Activity detail = openThread(tid);
		// Long-pressing one's own reply starts a confirm screen rather than a dialog. Confirming
		// removes the post from the Model.
		row(detail, THREAD, "Mine to delete").performLongClick();
		Activity confirm = follow(detail);
		click(confirm, R.id.detele_ok);
		assertEquals("删除成功", toast());
		assertTrue(confirm.isFinishing());
		assertNull(model().post(pid));
		resume(detail);
		assertNull(row(detail, THREAD, "Mine to delete"));
	}

	@Test
	public void deleteOwnThreadFromTheFeed() throws Exception {
		int me = signIn();
		String subject = "Product " + newName();
		int tid = post(me, 37, subject);
		home();
		click(row(home, FEED, subject).findViewById(R.id.home_page_item_more));
		// The row's more button opens a popup. Delete then asks in a dialog whose message names
		// the product kind.
		click(popup(R.id.index_list_dialog_delete));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除分享的产品么？", text(confirm.findViewById(R.id.exit_message)));
		click(confirm.findViewById(R.id.my_list_detail_detele_ok));
		assertEquals("删除成功", toast());
		// The row leaves the feed without any resume.
		assertNull(row(home, FEED, subject));
		assertFalse(model().threads.containsKey(tid));
	}

	@Test
	public void threadDeletedFromMyPostsSearchOrBoardLeavesTheFeed() throws Exception {
		int me = signIn();
		String n = newName(), posted = "Posted " + n, found = "Found " + n, boarded = "Boarded " + n;
		post(me, 2, posted);
		post(me, 2, found);
		// Three of the user's own threads, one filed in a board, are each deleted from a different
		// screen. The user's own threads also appear in their feed.
		model().boardThread(me, model().createBoard(me, "板" + n), post(me, 2, boarded), true);
		HomePage.Refere = false;
		home();
		Me page = open(Me.class);
		click(page, R.id.me_post);
		// Each route has its own more-button id on the row.
		deleteLeavesTheFeed(row(page, posted).findViewById(R.id.find_content_item_more), posted);

		Search search = open(Search.class);
		type(search, R.id.search_top_two_edit, found);
		search(search, R.id.search_top_two_edit);
		Activity all = ((SearchAll) follow(search)).getCurrentActivity();
		deleteLeavesTheFeed(row(all, found).findViewById(R.id.search_all_content_item_more), found);

		// The Me page opened before the search is reused here; its board tab leads to the board
		// detail.
		click(page, R.id.me_board);
		click(row(page, "板" + n));
		Activity board = follow(page);
		deleteLeavesTheFeed(row(board, boarded).findViewById(R.id.find_content_item_more), boarded);
	}

	@Test
	public void shareAThreadAsItsPlainText() throws Exception {
		signIn();
		int tid = model().postThread(register(newName()), 2, "Tom & Jerry", "Line one\nLine two", "", Map.of());
		Activity detail = openThread(tid);
		click(detail, R.id.detail_left_share);
		click(popup(R.id.share_popup_more));
		// The share popup's more item starts a chooser, whose wrapped send intent carries the
		// text.
		Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The ampersand stays literal and the body keeps its line breaks, ahead of whatever text
		// follows.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Tom & Jerry\nLine one\nLine two\n"));
	}

	@Test
	public void likeInTheFeedAndUnlikeOnTheThread() throws Exception {
		int me = signIn(), other = register(newName());
		model().follow(me, other, true);
		String subject = "Talk " + newName();
		int tid = post(other, 2, subject);
		home();
		View row = row(home, FEED, subject);
		click(row.findViewById(R.id.home_page_item_image_layout));
		assertLike(row, R.id.home_page_item_image, R.id.home_page_item_image_count, true, "1");
		assertTrue(model().user(me).liked.containsKey(tid));
		click(row.findViewById(R.id.home_page_item_newthread));
		Activity detail = follow(home);
		// The bottom bar is searched from the decor view so assertLike can find its views.
		View bar = detail.getWindow().getDecorView();
		assertLike(bar, R.id.detail_left_bottom_like_image, R.id.detail_left_bottom_like_count, true, "1");
		click(detail, R.id.detail_left_bottom_like_layout);
		assertLike(bar, R.id.detail_left_bottom_like_image, R.id.detail_left_bottom_like_count, false, "0");
		assertFalse(model().user(me).liked.containsKey(tid));
		// After the unlike on the thread, resuming the feed must show the row unliked too.
		resume(home);
		assertLike(row(home, FEED, subject), R.id.home_page_item_image, R.id.home_page_item_image_count, false, "0");
	}

	@Test
	public void postALink() throws Exception {
		String link = "http://news.example/" + newName();
		// A link on the clipboard prefills the link form, with the link's host name as the title.
		clipboard(link);
		Activity form = create(R.id.home_page_add_pop_wenzhang);
		assertEquals("news.example", text(form, R.id.create_link_title));
		type(form, R.id.create_link_content, "Worth reading");
		assertEquals(link, submit(form, R.id.create_link_submit, "发布成功！", 36, "news.example").link);

		// Without a link on the clipboard, the link, title and content are all typed.
		clipboard("no link"); // a link typed by hand
		form = create(R.id.home_page_add_pop_wenzhang);
		type(form, R.id.create_link_text, link + "/typed");
		type(form, R.id.create_link_title, "Typed");
		type(form, R.id.create_link_content, "Also worth it");
		assertEquals(link + "/typed", submit(form, R.id.create_link_submit, "发布成功！", 36, "Typed").link);
	}

	@Test
	public void shareAProduct() throws Exception {
		Activity form = create(R.id.home_page_add_pop_chanpin);
		type(form, R.id.create_product_title, "Gadget");
		type(form, R.id.create_product_url, "http://gadget.example");
		type(form, R.id.create_product_content, "Handy");
		// A product is stored in forum 37 with the typed address as its link.
		assertEquals("http://gadget.example", submit(form, R.id.create_product_submit, "分享成功！", 37, "Gadget").link);
	}

	@Test
	public void startADiscussionAndSeeItInTheFeed() throws Exception {
		Activity form = create(R.id.home_page_add_pop_taolun);
		assertEquals("一起聊聊", text(form, R.id.create_comment_top_title));
		String subject = "Topic " + newName();
		type(form, R.id.create_comment_title, subject);
		type(form, R.id.create_comment_content, "Let us talk");
		submit(form, R.id.create_comment_submit, "发布成功！", 2, subject);
		// The new discussion shows in the feed once the feed is resumed.
		resume(home);
		assertTrue(texts(row(home, FEED, subject)).contains(" 发布了一个讨论"));
	}

	@Test
	public void deletedThreadEmptyReplyAndInvalidLink() throws Exception {
		signIn();
		int other = register(newName());
		int gone = post(other, 2, "Gone");
		model().deleteThread(other, gone);
		// A deleted thread opens, reports the deletion and closes.
		Activity detail = openThread(gone);
		assertEquals("该内容已被删除", toast());
		assertTrue(detail.isFinishing());

		int tid = post(other, 2, "Talk " + newName());
		detail = openThread(tid);
		Activity editor = press(detail, R.id.detail_left_bottom_comment_layout);
		type(editor, R.id.index_life_comment_edit, "  ");
		click(editor, R.id.index_life_comment_submit);
		assertEquals("请输入评论内容进行提交", toast());
		assertFalse(editor.isFinishing());
		// The refused blank reply leaves only the opening post.
		assertEquals(1, model().threads.get(tid).posts.size());

		// A malformed link on the clipboard is refused as soon as the link form opens.
		clipboard("http:/nowhere");
		open(com.mp.ju.two.CreateLinkActivity.class);
		assertEquals("无效链接！", toast());
	}

	// ---- steps

	private HomePage home() {
		// "tab1" is the id under which the RealTabs Manager stored the feed when IndexTab started
		// it.
		home = (HomePage) open(IndexTab.class).getLocalActivityManager().getActivity("tab1");
		return home;
	}

	/** Signs in, opens the home feed, taps "+" and the popup's item; returns the create screen. */
	private Activity create(int item) throws Exception {
		// Signs in itself, so the tests calling create don't.
		signIn();
		click(home(), R.id.home_page_add);
		click(popup(item));
		return follow(home);
	}

	private static Activity openThread(int tid) {
		return open(DetailLeftActivity.class, "tid", String.valueOf(tid), "title", "讨论");
	}

	/** Deletes my thread through the row's "more" menu; the home feed, shown again, no longer lists it. */
	private void deleteLeavesTheFeed(View more, String subject) {
		// The thread must be in the feed before deletion, so its absence afterwards shows that the
		// delete reached the feed.
		assertNotNull(row(home, FEED, subject));
		click(more);
		click(popup(R.id.index_list_dialog_delete));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.my_list_detail_detele_ok));
		assertEquals("删除成功", toast());
		// The feed is resumed so it reloads before the check.
		resume(home);
		assertNull(row(home, FEED, subject));
	}

	private static void clipboard(String text) {
		((ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newPlainText("", text));
	}

	/** Submits a create form; checks the toast, that it closed and the kind and subject of the new thread. */
	private static Model.Thread submit(Activity form, int button, String toast, int fid, String subject) {
		click(form, button);
		assertEquals(toast, toast());
		assertTrue(form.isFinishing());
		Model.Thread t = null; // the newest thread of the signed-in user
		// Compared as text with uid(). If the user has no thread, t stays null and the fid check
		// throws.
		for (Model.Thread x : model().threads.values())
			if (String.valueOf(x.authorid).equals(uid())) t = x;
		assertEquals(fid, t.fid);
		assertEquals(subject, t.subject);
		return t;
	}

	private static void assertLike(View v, int image, int count, boolean liked, String n) {
		// The liked state is read from the icon's drawable id (isliked2 or islike2), and the count
		// from its text.
		assertEquals(liked ? R.drawable.isliked2 : R.drawable.islike2, icon(v.findViewById(image)));
		assertEquals(n, text(v.findViewById(count)));
	}
}
