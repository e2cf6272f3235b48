/*
 * Checks the security screen and the alarm page against the test host. On the zone screen it
 * disables one zone, enables a floor, switches floors, then arms and disarms. Disarming needs the
 * account password kept in preferences. For the alarm, a pushed message opens AlertActivity, which
 * lists the zones, starts the camera stream of zone 0, and after the right password sends the user
 * to the security tab with the alarm zones. typePassword always answers the latest dialog.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.linphone.ehome.network.TCPLink;
import org.linphone.ehome.ui.AlertActivity;
import org.linphone.ehome.ui.FragmentTabs;
import org.linphone.ehome.ui.Security;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SecurityTest extends AppTestBase {
	private LinphoneActivity connected() throws Exception {
		startHost();
		LinphoneActivity home = startHome();
		// The stored password is what the disarm dialogs compare against, so it must match the one
		// used for the login.
		LinphoneActivity.ehome_pref.edit().putString("pref_ehome_passwd", "5678").commit();
		connect("5678");
		return home;
	}

	private static void typePassword(String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edittext)).setText(password);
		// The user can only press a confirm button that is shown.
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void zonesFloorsEnableDisableArmAndDisarm() throws Exception {
		LinphoneActivity home = connected();
		home.findViewById(R.id.MainBtnSecurity).performClick();
		FragmentTabs tabs = startNext(FragmentTabs.class);
		// Zone icons use the zone index as view id; the label is the second child of the icon's
		// parent.
		View frontDoor = tabs.findViewById(0);
		assertEquals("Front door", ((TextView) ((ViewGroup) frontDoor.getParent()).getChildAt(1)).getText().toString());
		assertEquals(R.drawable.e207_diconzoneenable, backgroundOf(frontDoor));

		// Select the zone and disable it ("to one"): the host's refreshed list shows it grey.
		frontDoor.performClick();
		// "To one" disables the selected zone, which the host records as curr 1.
		tabs.findViewById(R.id.SecurityMidRightBtnToOne).performClick();
		waitFor(() -> host.zones.get(0).curr == 1);
		waitFor(() -> backgroundOf(frontDoor) == R.drawable.e207_diconzonedisable);

		// Enable every zone of the floor ("to all"); the other floor's disabled zone stays.
		tabs.findViewById(R.id.SecurityMidRightBtnToAll).performClick();
		waitFor(() -> host.zones.get(0).curr == 0 && host.zones.get(1).curr == 0);
		// Zone 3 is on the second floor, so "to all" on the first floor leaves it disabled.
		assertEquals(1, host.zones.get(3).curr);

		// The floor picker lists the floors; the second shows its own zones.
		tabs.findViewById(R.id.SecurityLeftBarFloor).performClick();
		LinearLayout floors = (LinearLayout) tabs.findViewById(R.id.SecurityMidFloorTop);
		assertEquals(2, floors.getChildCount());
		assertEquals("2F", ((TextView) floors.getChildAt(1)).getText().toString());
		floors.getChildAt(1).performClick();
		// Floors are counted from 0, so the second floor sets m_nowFloor to 1 and shows zone 3's
		// panel.
		assertEquals(1, Security.m_nowFloor);
		assertEquals(View.VISIBLE, ((View) tabs.findViewById(3).getParent().getParent()).getVisibility());

		// Arm: the shield turns red once the host reports protect state 0.
		tabs.findViewById(R.id.SecurityMidRightBtnToStart).performClick();
		// A protect state of "0" shows the red shield on both the tab screen and the home bar.
		waitFor(() -> TCPLink.getInstance().getProtectState().equals("0"));
		waitFor(() -> imageOf(tabs.Smallshield) == R.drawable.b03_protectred);
		assertEquals(R.drawable.b03_protectred, imageOf((android.widget.ImageView) home.findViewById(R.id.MainBarShield)));

		// Disarm asks for the account password; a wrong one is refused.
		tabs.findViewById(R.id.SecurityMidRightBtnToStart).performClick();
		typePassword("1111");
		// After the wrong password the host's protect value stays 0, so nothing was sent.
		assertEquals(0, host.protect);
		tabs.findViewById(R.id.SecurityMidRightBtnToStart).performClick();
		typePassword("5678");
		waitFor(() -> host.protect == 1 && TCPLink.getInstance().getProtectState().equals("1"));
		waitFor(() -> imageOf((android.widget.ImageView) home.findViewById(R.id.MainBarShield)) == R.drawable.b01_protectgreen);
	}

	@Test
	public void pushedAlarmOpensTheAlarmPageAndDisarmGoesToSecurity() throws Exception {
		connected();
		// The page shows the alarm3 background and lists zones 0 and 2 by name, in the order the
		// message gives them.
		host.operator("alarm 3 0,2");
		AlertActivity[] page = new AlertActivity[1];
		waitFor(() -> (page[0] = startNext(AlertActivity.class)) != null);
		AlertActivity alert = page[0];
		assertEquals(R.drawable.ehome_ui_alarm3, backgroundOf(alert.findViewById(R.id.AlarmLeftTop)));
		LinearLayout names = (LinearLayout) alert.findViewById(R.id.AlarmLayoutRightTopM);
		assertEquals("Front door", ((TextView) names.getChildAt(0)).getText().toString());
		assertEquals("Kitchen gas", ((TextView) names.getChildAt(1)).getText().toString());
		LinearLayout results = (LinearLayout) alert.findViewById(R.id.AlarmLayoutRightBtmR);
		assertEquals("通報完成", ((TextView) results.getChildAt(0)).getText().toString());
		assertEquals("第 2 次撥號", ((TextView) ((LinearLayout) alert.findViewById(R.id.AlarmLayoutRightBtmM)).getChildAt(0)).getText().toString());

		// Zone 0 has a camera: its stream goes to a video player.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("rtsp://127.0.0.1:8554/front", view.getDataString());

		// Back is consumed, so the page can only be left by the disarm button.
		assertTrue(alert.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null));
		alert.findViewById(R.id.ehome_btn_alert).performClick();
		typePassword("1111");
		assertTrue(ShadowToast.showedToast("密碼錯誤"));
		alert.findViewById(R.id.ehome_btn_alert).performClick();
		typePassword("5678");
		// The right password opens the Security tab with the alarm zones; DILength 2 matches the
		// two zones pushed.
		FragmentTabs[] security = new FragmentTabs[1];
		waitFor(() -> (security[0] = startNext(FragmentTabs.class)) != null);
		assertEquals(1, FragmentTabs.menuInt);
		assertNotNull(security[0].getIntent().getIntArrayExtra("whichDI"));
		assertEquals(2, security[0].getIntent().getIntExtra("DILength", 0));
		assertTrue(Security.isAlarmNOcheck);
		assertTrue(alert.isFinishing());
	}
}
