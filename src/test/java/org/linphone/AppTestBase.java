package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import ehomehost.EhomeHost;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.linphone.ehome.network.TCPLink;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Plays the device's part: media for the key click, Wi-Fi, started services and activities. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Before
	public void deviceMedia() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(50, 0));
		// Robolectric's default network is a mobile one of EDGE speed; the device here is on Wi-Fi.
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
				android.net.NetworkInfo.State.CONNECTED));
	}

	protected EhomeHost host;
	protected int port;

	/** The ehome host stand-in with the home of stubs/ehome-host/home.txt, on a free port. */
	protected EhomeHost startHost() throws Exception {
		host = new EhomeHost(new File("stubs/ehome-host/home.txt"));
		port = host.start(0);
		return host;
	}

	/** Logs in as the user would behind the licence check, and waits for the login's requests. */
	protected void connect(String password) {
		LinphoneActivity.getInstance().autoconnect("127.0.0.1", String.valueOf(port), "1234", password, 1);
		if (password.equals("5678"))
			// The function mask (0x35) is the last request after login; its reply is saved.
			waitFor(() -> LinphoneActivity.isConnected && LinphoneActivity.ehome_pref.contains("pref_AppSub3"));
	}

	@After
	public void disconnect() throws Exception {
		TCPLink link = TCPLink.getInstance();
		if (link != null) {
			link.closeall(0);
			if (link.runRead != null)
				link.runRead.join(3000);
		}
		LinphoneActivity.isConnected = false;
		LinphoneActivity.door_state = false;
		LinphoneActivity.alarmActive = false;
		org.linphone.ehome.ui.Security.isAlarmNOcheck = false;
		if (host != null)
			host.stop();
	}

	/** Runs the main looper until the condition holds, for up to 15 s. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	protected static int imageOf(ImageView view) {
		Drawable d = view.getDrawable();
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	public static int backgroundOf(android.view.View view) {
		Drawable d = view.getBackground();
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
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
