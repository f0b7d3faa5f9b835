package com.mp.ju;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mp.ju.utils.CommonUtil;

import java.io.FileOutputStream;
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
		String name = newName();
		int uid = register(name);
		FileOutputStream out = context().openFileOutput("cookie.txt", Context.MODE_PRIVATE);
		out.write(("sid=" + model().session(uid)).getBytes("UTF-8"));
		out.close();
		context().getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putString("uid", String.valueOf(uid))
				.putString("username", name).putString("phone", model().user(uid).phone).commit();
		context().getSharedPreferences("hostaddr", Context.MODE_PRIVATE).edit()
				.putString("server_ip", CommonUtil.SERVER_IP).commit();
		return uid;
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

	protected static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	protected static void click(View v) {
		v.performClick();
		settle();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
