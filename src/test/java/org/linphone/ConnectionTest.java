/*
 * Tests the link between the app and the host started by the test base. The settings screen is
 * filled with the loopback address, the base's port and account, and a password.
 * Setting.tcpipconnect is then called directly: the first call connects and a second call
 * disconnects. The checks follow the connection through LinphoneActivity.isConnected, TCPLink's
 * socket and the LED images on both the tab screen and the home bar. Further tests cover the
 * reader thread ending, the bad-credentials dialog, and the top-bar icons set by the host's
 * function mask and door state.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.linphone.ehome.network.TCPLink;
import org.linphone.ehome.ui.FragmentTabs;
import org.linphone.ehome.ui.Setting;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConnectionTest extends AppTestBase {
	/**
	 * Fills in IP, port and account but not the password, so each caller types the password it
	 * needs; the Setting singleton is read after idle() has let the new screen run its setup.
	 */
	private Setting openSettings(LinphoneActivity home) {
		home.findViewById(R.id.MainBtnSetting).performClick();
		FragmentTabs tabs = startNext(FragmentTabs.class);
		idle();
		Setting setting = Setting.getInstance();
		((EditText) tabs.findViewById(R.id.editTextIp1)).setText("127.0.0.1");
		((EditText) tabs.findViewById(R.id.editTextPort1)).setText(String.valueOf(port));
		((EditText) tabs.findViewById(R.id.editTextAccount1)).setText("1234");
		return setting;
	}

	@Test
	public void loginConnectsAndConnectAgainDisconnects() throws Exception {
		startHost();
		LinphoneActivity home = startHome();
		Setting setting = openSettings(home);
		FragmentTabs tabs = FragmentTabs.getInstance();
		((EditText) tabs.findViewById(R.id.editTextPasswd1)).setText("5678");

		// The Connect button itself stays behind the licence check.
		tabs.findViewById(R.id.btnConnect).performClick();
		assertEquals("時間已超過,無法連線使用", ((TextView) tabs.findViewById(R.id.textShow)).getText().toString());
		assertFalse(LinphoneActivity.isConnected);

		// Calling tcpipconnect directly goes past the licence check that stopped the button, so
		// this first call opens the link.
		setting.tcpipconnect();
		waitFor(() -> LinphoneActivity.isConnected && Setting.switchConnectBtnState);
		waitFor(() -> imageOf(tabs.connectionInFragment) == R.drawable.led_connected);
		assertEquals(R.drawable.led_connected, imageOf((ImageView) home.findViewById(R.id.MainBarConnection)));
		// The first layout entry comes from the host's reply to the login, so it proves data was
		// read over the link.
		assertEquals("1,1F", TCPLink.getInstance().getLayoutInfo()[0]);

		// On an open link the same call acts as a toggle and closes it; the wait needs both the
		// flag cleared and TCPLink.socket set back to null.
		setting.tcpipconnect();
		waitFor(() -> !LinphoneActivity.isConnected && TCPLink.socket == null);
		waitFor(() -> imageOf(tabs.connectionInFragment) == R.drawable.led_error);
	}

	@Test
	public void theReaderStopsWhenTheHostClosesTheLink() throws Exception {
		startHost();
		startHome();
		connect("5678");
		// The reader thread is taken before the host stops so the test can see it end on its own;
		// join waits at most 3000 ms, and isAlive false means it ended within that time.
		Thread reader = TCPLink.getInstance().runRead;
		host.stop();
		reader.join(3000);
		assertFalse(reader.isAlive());
	}

	@Test
	public void wrongPasswordShowsTheBadCredentialsDialog() throws Exception {
		startHost();
		Setting setting = openSettings(startHome());
		((EditText) FragmentTabs.getInstance().findViewById(R.id.editTextPasswd1)).setText("0000");
		setting.tcpipconnect();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("帳密輸入錯誤", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertFalse(LinphoneActivity.isConnected);
	}

	@Test
	public void functionMaskAndDoorStateShowOnTheTopBar() throws Exception {
		startHost().record("mask 255 9 255 255 255 255 255");
		LinphoneActivity home = startHome();
		connect("5678");
		// Bit 4 (LED) and bit 0x10 (clock) are clear in 9; 8 (shield) and 1 stay.
		waitFor(() -> home.findViewById(R.id.MainBarConnection).getVisibility() == View.INVISIBLE);
		assertEquals(View.INVISIBLE, home.findViewById(R.id.MainBarTime).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.MainBarShield).getVisibility());

		// MainBarSignal shows the door state, which starts closed and then follows each door
		// message the host operator sends.
		ImageView door = (ImageView) home.findViewById(R.id.MainBarSignal);
		assertEquals(R.drawable.b20_doorclose, imageOf(door));
		host.operator("door open");
		waitFor(() -> imageOf(door) == R.drawable.b20_dooropen);
		host.operator("door close");
		waitFor(() -> imageOf(door) == R.drawable.b20_doorclose);
		assertNotNull(TCPLink.getInstance());
	}
}
