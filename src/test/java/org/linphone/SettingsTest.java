/*
 * Checks the settings screen: field input filters, saving on the home icon, reading values back on
 * reopen, and the file reader launch. Other tests cover downloading floor plans from the host,
 * which then appear as the security screen's background, and the auto-read box, which fetches
 * messages while connected. Values pass between screens through Setting's static fields and
 * LinphoneActivity's preferences.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.linphone.ehome.ui.FragmentTabs;
import org.linphone.ehome.ui.Setting;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppTestBase {
	private static EditText field(FragmentTabs tabs, int id) {
		return (EditText) tabs.findViewById(id);
	}

	@Test
	public void fieldsAreSavedOnHomeAndReadBack() {
		LinphoneActivity home = startHome();
		home.findViewById(R.id.MainBtnSetting).performClick();
		FragmentTabs tabs = startNext(FragmentTabs.class);
		// The version label starts with "1.0 (android : ", followed by platform details.
		assertTrue(((TextView) tabs.findViewById(R.id.button4)).getText().toString().startsWith("1.0 (android : "));
		// The IP field drops characters that don't fit: "192.168.1a" keeps "192.168.1", and
		// "10..0.0.9" loses the extra dot.
		field(tabs, R.id.editTextIp1).setText("192.168.1a");
		assertEquals("192.168.1", field(tabs, R.id.editTextIp1).getText().toString());
		field(tabs, R.id.editTextIp1).setText("10..0.0.9");
		assertEquals("10.0.0.9", field(tabs, R.id.editTextIp1).getText().toString());
		field(tabs, R.id.editTextPort1).setText("5050");
		field(tabs, R.id.editTextAccount1).setText("1234");
		field(tabs, R.id.editTextPasswd1).setText("5678");
		field(tabs, R.id.editTextSipAccount1).setText("door");
		field(tabs, R.id.SettingSipProxyHostEdit).setText("10.0.0.1");
		// A timeout that is not a number leaves checkAliveTimeOut at 15 once saved.
		field(tabs, R.id.CheckAliveTimeOut).setText("abc");
		// The home icon saves the fields and finishes the screen.
		tabs.findViewById(R.id.EHomeSecondSmallHome).performClick();
		assertTrue(tabs.isFinishing());
		assertEquals(15, Setting.checkAliveTimeOut);

		home.findViewById(R.id.MainBtnSetting).performClick();
		FragmentTabs again = startNext(FragmentTabs.class);
		assertEquals("10.0.0.9", field(again, R.id.editTextIp1).getText().toString());
		assertEquals("5050", field(again, R.id.editTextPort1).getText().toString());
		assertEquals("5678", field(again, R.id.editTextPasswd1).getText().toString());
		assertEquals("door", field(again, R.id.editTextSipAccount1).getText().toString());
		assertEquals("10.0.0.1", field(again, R.id.SettingSipProxyHostEdit).getText().toString());

		// The file reader button starts an activity in the com.ehome.filereader package.
		again.findViewById(R.id.SettingEhomeFileReader).performClick();
		Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.ehome.filereader", reader.getComponent().getPackageName());
	}

	@Test
	public void floorPlansDownloadWithProgressAndShowOnSecurity() throws Exception {
		startHost();
		LinphoneActivity home = startHome();
		connect("5678");
		home.findViewById(R.id.MainBtnSetting).performClick();
		FragmentTabs tabs = startNext(FragmentTabs.class);
		// The floor plan button is enabled once the link is up.
		waitFor(() -> Setting.btnCommunityDialog.isEnabled());
		// ehome/ is there once messages have been read.
		new File(Environment.getExternalStorageDirectory(), "ehome/bulletin").mkdirs();
		Setting.btnCommunityDialog.performClick();
		File plan2 = new File(Environment.getExternalStorageDirectory(), "ehome/floor/2.png");
		// The status text shows "Layout2" after the last plan, and 1.png exists too, so both plans
		// were fetched.
		waitFor(() -> plan2.exists() && ((TextView) tabs.findViewById(R.id.textShow)).getText().toString().equals("Layout2"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ehome/floor/1.png").exists());
		// Equal length with the stub plan shows the file came through whole.
		assertEquals(new File("stubs/ehome-host/plan2.png").length(), plan2.length());

		tabs.findViewById(R.id.EHomeSecondSmallHome).performClick();
		home.findViewById(R.id.MainBtnSecurity).performClick();
		FragmentTabs security = startNext(FragmentTabs.class);
		// The security screen's zone panel then uses the downloaded plan as a bitmap background.
		assertTrue(((android.view.View) security.findViewById(0).getParent().getParent()).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void tickingAutoReadWhileConnectedFetchesTheMessages() throws Exception {
		startHost();
		LinphoneActivity home = startHome();
		home.findViewById(R.id.MainBtnSetting).performClick();
		FragmentTabs tabs = startNext(FragmentTabs.class);
		connect("5678");
		CheckBox autoRead = (CheckBox) tabs.findViewById(R.id.SettingMsgMode);
		// Ticking the box stores pref_AutoMsg and, with the link up, fetches messages; unticking
		// clears autosendMsg.
		autoRead.setChecked(true);
		assertTrue(LinphoneActivity.ehome_pref.getBoolean("pref_AutoMsg", false));
		waitFor(() -> new File(Environment.getExternalStorageDirectory(), "ehome/mngroommsg/fee.txt").exists());
		autoRead.setChecked(false);
		assertEquals(false, LinphoneActivity.autosendMsg);
	}
}
