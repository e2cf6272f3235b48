package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Plays the device's part: media for the key click, started services and activities. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Before
	public void deviceMedia() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(50, 0));
	}

	/** The launcher start: the home screen, then the service it starts. */
	protected LinphoneActivity startHome() {
		LinphoneActivity home = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service != null && service.getComponent().getClassName().equals(LinphoneService.class.getName()))
			Robolectric.buildService(LinphoneService.class, service).create();
		return home;
	}

	/** Builds the activity that was started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T startNext(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent != null && !intent.getComponent().getClassName().equals(type.getName()))
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			return null;
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}
}
