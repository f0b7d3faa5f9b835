package com.mp.ju;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mp.ju.utils.CommonUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ju.server.JuServer;
import ju.server.Model;

/**
 * Shared by the tests: one replacement server per test JVM, the app pointed at it the way
 * MainActivity does, and small steps to drive the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Tabs.class, RealTabs.Group.class,
		RealTabs.Manager.class })
public abstract class Harness {
	protected static JuServer server;
	private static int users;
	/** The app's AsyncTasks run one after another on this thread, as on a device, and are counted. */
	private static final ExecutorService background = Executors.newSingleThreadExecutor();
	private static final AtomicInteger running = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = JuServer.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		CommonUtil.SERVER_IP = server.base() + "/";
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			background.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
	}

	protected static Model model() {
		return server.model();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Points the app at a closed port on this machine, as if the network were down. */
	protected static void offline() throws IOException {
		try (ServerSocket closed = new ServerSocket(0)) {
			CommonUtil.SERVER_IP = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
	}

	/** A new user name each call, so tests sharing the server never collide. */
	protected static String newName() {
		return "user" + (++users) + "x" + System.nanoTime() % 100000;
	}

	/** Registers a user on the server (password "secret1") and returns the uid. */
	protected static int register(String name) {
		return model().register(name, "secret1", "138" + String.format("%08d", Math.abs(name.hashCode()) % 100000000), "",
				"", "", "");
	}

	/** Signs the app in as a new user, as a finished log-in leaves it; returns the uid. */
	protected static int signIn() throws Exception {
		return signInAs(register(newName()));
	}

	/** Signs the app in as an existing user, as a finished log-in leaves it; returns the uid. */
	protected static int signInAs(int uid) throws Exception {
		try (FileOutputStream out = context().openFileOutput("cookie.txt", Context.MODE_PRIVATE)) {
			out.write(("sid=" + model().session(uid)).getBytes("UTF-8"));
		}
		context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("uid", String.valueOf(uid))
				.putString("username", model().user(uid).username).putString("phone", model().user(uid).phone).commit();
		context().getSharedPreferences("hostaddr", Context.MODE_PRIVATE).edit()
				.putString("server_ip", CommonUtil.SERVER_IP).commit();
		return uid;
	}

	/** The uid the app is signed in as ("" when signed out). */
	protected static String uid() {
		return context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("uid", "");
	}

	/** Posts a thread of uid in forum fid (2 discussion, 36 link, 37 product); returns its tid. */
	protected static int post(int uid, int fid, String subject) {
		return model().postThread(uid, fid, subject, "Body of " + subject, fid == 2 ? "" : "http://site.example/" + newName(),
				Map.of());
	}

	/** The server's (first) thread with the subject. */
	protected static Model.Thread thread(String subject) {
		return model().threads.values().stream().filter(t -> t.subject.equals(subject)).findFirst().get();
	}

	/** Starts a screen with string extras given as name, value pairs, and waits for its loading. */
	protected static <T extends Activity> T open(Class<T> screen, String... extras) {
		Intent intent = new Intent(context(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return open(screen, intent);
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return activity;
	}

	/** Opens the screen that the activity started last. */
	@SuppressWarnings("unchecked")
	protected static Activity follow(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Clicks the view with the id and opens the screen that the click started. */
	protected static Activity press(Activity a, int id) throws Exception {
		click(a, id);
		return follow(a);
	}

	/** The class name of the screen the activity started last, or null. */
	protected static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** Shows a screen again after the one it opened is done: paused, then resumed. */
	protected static void resume(Activity a) {
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnResume(a);
		settle();
	}

	/** Clicks the i-th tab of a tab screen and returns the screen it shows. */
	protected static Activity tab(TabActivity host, int i) {
		click(host.getTabWidget().getChildTabViewAt(i));
		return host.getCurrentActivity();
	}

	/** Runs the main looper until the background tasks are done and nothing is left to run. */
	protected static void settle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		do {
			main.idle();
			while (running.get() > 0) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			main.idle();
		} while (running.get() > 0 || !main.isIdle());
	}

	/** Presses the keyboard's search key in the text field and waits for what it starts. */
	protected static void search(Activity a, int field) {
		((TextView) a.findViewById(field)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		settle();
	}

	/** Brings the list to rest at its end, as a user's scroll does, and waits for what that loads. */
	protected static void scrollToEnd(View list) {
		AbsListView l = (AbsListView) list;
		((AbsListView.OnScrollListener) l).onScroll(l, 0, l.getCount(), l.getCount());
		((AbsListView.OnScrollListener) l).onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
	}

	protected static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	protected static void click(View v) {
		v.performClick();
		settle();
	}

	protected static void type(Activity a, int id, String text) {
		type(a.findViewById(id), text);
	}

	/** Types the text into the text field. */
	protected static void type(View v, String text) {
		((TextView) v).setText(text);
	}

	protected static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	/** The text the text view shows. */
	protected static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The drawable resource the image view shows. */
	protected static int icon(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** The view with the id in the latest popup window. */
	protected static View popup(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** The row of any list shown on the screen (in its tabs too) whose texts contain the text, or null. */
	protected static View row(Activity a, String text) {
		return row(a.getWindow().getDecorView(), text);
	}

	/** The row of the screen's list with the id whose texts contain the text, or null. */
	protected static View row(Activity a, int list, String text) {
		return row(a.findViewById(list), text);
	}

	private static View row(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View r = adapter.getView(i, null, (ViewGroup) v);
				if (texts(r).contains(text)) {
					if (r.getParent() == null) {
						new FrameLayout(context()).addView(r); // a parent, as in the list
					}
					return r;
				}
			}
			return null;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = row(((ViewGroup) v).getChildAt(i), text);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/** The texts of all rows of a list, its header and footer rows included, a line each. */
	protected static String shown(View list) {
		Adapter adapter = ((AdapterView<?>) list).getAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			s.append(texts(adapter.getView(i, null, (ViewGroup) list))).append('\n');
		}
		return s.toString();
	}

	/** The visible texts of a view and its children, each followed by "|". */
	protected static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder s = new StringBuilder();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			s.append(((TextView) v).getText()).append('|');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return s.toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
