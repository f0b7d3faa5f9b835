/*
 * Lets TabActivity screens run their real TabHost in Robolectric tests. The four empty shadows
 * take the place of Robolectric's built-in ones, so calls on TabHost, TabSpec, TabActivity and
 * ActivityGroup reach the framework code. Manager stands in for LocalActivityManager, which the
 * TabHost asks for each tab's window. Manager builds each tab's activity once, keeps it by tab id,
 * and keeps only the current tab resumed, following the host's resume and pause.
 */
package com.mp.ju;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for TabActivity screens (IndexTab, SearchAll, PayList...). Robolectric's own
 * shadows of TabHost, TabActivity and ActivityGroup keep tabs in a list and start no tab content,
 * and the platform's LocalActivityManager can't launch activities under it. These shadows let
 * the framework's real TabHost run and start each tab's activity through Robolectric, so its
 * window is shown in the tab content as on a device.
 */
public class RealTabs {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class Manager {
		/**
		 * The first start of a tab id builds its controller; later starts of that id reuse it, so
		 * a tab keeps its state across switches.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
		/**
		 * Holds the controllers resumed and not yet paused, so resume and pause never run a
		 * lifecycle step twice on one controller.
		 */
		private final Set<ActivityController<? extends Activity>> resumed = new HashSet<>();
		private ActivityController<? extends Activity> current;
		private String currentId;
		/**
		 * Set by dispatchResume and cleared by dispatchPause. A tab started while this is false,
		 * as during the host's onCreate, stays unresumed until dispatchResume.
		 */
		private boolean parentResumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			ActivityController<? extends Activity> c = started.get(id);
			// Switching tabs pauses the one shown. Selecting the shown tab again (c == current)
			// pauses nothing.
			if (current != null && current != c) {
				pause(current);
			}
			if (c == null) {
				// The intent must name a component. A reused id gets no new intent.
				c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
						intent).create().start().postCreate(null);
				started.put(id, c);
			}
			current = c;
			currentId = id;
			if (parentResumed) {
				resume(c);
			}
			// Example under a resumed host: tab1, then tab2, then tab1 again. This pauses tab1,
			// builds and resumes tab2, then pauses tab2 and resumes the same tab1 instance.
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			parentResumed = true;
			if (current != null) {
				resume(current);
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			parentResumed = false;
			if (current != null) {
				pause(current);
			}
		}

		private void resume(ActivityController<? extends Activity> c) {
			if (resumed.add(c)) {
				c.resume();
			}
		}

		private void pause(ActivityController<? extends Activity> c) {
			if (resumed.remove(c)) {
				c.pause();
			}
		}
	}
}
