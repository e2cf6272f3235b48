/*
 * Checks that each home button opens its screen and that the message and intercom screens stop
 * their background threads once destroyed. For the tab screens, FragmentTabs.menuInt records which
 * tab the button asked for. For thread checks, a snapshot of live threads is taken before the
 * screen is built. Then threadsOf looks for new threads whose stacks run code from the screen's
 * nested classes.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.linphone.ehome.ui.FragmentTabs;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HomeScreenTest extends AppTestBase {
	@Test
	public void eachControlStartsItsScreen() {
		LinphoneActivity home = startHome();
		int[] tabs = { R.id.MainBtnSecurity, R.id.MainBtnCommManage, R.id.MainBtnAtmosphere, R.id.MainBtnSetting };
		// Each of the four buttons sets menuInt to its index plus one: Security 1, appliances 2,
		// atmosphere 3, Setting 4.
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabs[i]).performClick();
			assertEquals(i + 1, FragmentTabs.menuInt);
			FragmentTabs screen = startNext(FragmentTabs.class);
			assertNotNull(screen);
			screen.finish();
		}
		home.findViewById(R.id.MainBtnIntercom).performClick();
		assertNotNull(startNext(Ehome_intercom.class));
		home.findViewById(R.id.MainBtnMsg).performClick();
		assertNotNull(startNext(Ehome_msg.class));
	}

	/** Live threads, not among those given, that run code of the screen's inner classes. */
	private static java.util.List<Thread> threadsOf(Class<?> screen, java.util.Set<Thread> before) {
		java.util.List<Thread> found = new java.util.ArrayList<>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			for (StackTraceElement frame : stack)
				if (!before.contains(thread) && frame.getClassName().startsWith(screen.getName() + "$")) {
					found.add(thread);
					break;
				}
		});
		return found;
	}

	@Test
	public void closedScreensStopTheirClocks() {
		startHome();
		for (Class<? extends Activity> type : java.util.Arrays.asList(Ehome_msg.class, Ehome_intercom.class)) {
			// The snapshot is taken before the screen exists so threads already running are never
			// counted as its own.
			java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
			ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
			waitFor(() -> !threadsOf(type, before).isEmpty());
			// Pausing, stopping and destroying the screen should end each of its threads; the wait
			// fails if any of them stays alive.
			screen.pause().stop().destroy();
			waitFor(() -> threadsOf(type, before).isEmpty());
		}
	}
}
