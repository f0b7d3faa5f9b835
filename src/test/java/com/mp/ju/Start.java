/*
 * Runs the app from its launcher and reports where it lands. It optionally signs in, starts
 * MainActivity and waits for it to start another screen. It then prints that screen's class and
 * visible texts.
 */
package com.mp.ju;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start command (README): does the host's part. It starts the replacement server, launches
 * the launcher MainActivity with the config host pointed at it, follows the app to the screen it
 * opens and prints that screen's name and visible texts. -Dju.user=any signs a new user in first.
 */
public class Start extends Harness {

	@Test
	public void start() throws Exception {
		if (!System.getProperty("ju.user", "").isEmpty()) {
			signIn();
		}
		MainActivity main = open(MainActivity.class);
		// Polls at most 100 times and advances the main looper 100 ms each time, so MainActivity
		// gets about 10 s of looper time to start its next screen.
		for (int i = 0; i < 100 && shadowOf(main).peekNextStartedActivity() == null; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			settle();
		}
		Activity screen = follow(main);
		System.out.println("Screen: " + screen.getClass().getName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View v) {
		// A hidden view skips its whole subtree. Text prints only when non-empty and partly on
		// screen, in depth-first view-tree order.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect())) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
