package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.linphone.ehome.network.TCPLink;
import org.linphone.ehome.ui.AlertActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class AlarmRecordTest extends AppTestBase {
	private ActivityController<AlertActivity> page(String alarmInfo) {
		startHome();
		TCPLink link = TCPLink.getInstance();
		link.DI_info = new String[] { "0,Front door,0,0,0,1,0,2,1,0,300,200" };
		TCPLink.DI_info_state = true;
		link.alarm_info = alarmInfo;
		return Robolectric.buildActivity(AlertActivity.class).setup();
	}

	@Test
	public void zonesAreNamedAndInput168IsTheEmergencyButton() {
		// level 7, no call-out, two zones: 168 and 0, each with yy,MM,dd,HH,mm,ss
		AlertActivity alert = page("7,0,0,2,168,24,5,1,10,30,0,0,24,5,1,10,31,5,").get();
		LinearLayout names = (LinearLayout) alert.findViewById(R.id.AlarmLayoutRightTopM);
		assertEquals("緊急按鈕", ((TextView) names.getChildAt(0)).getText().toString());
		assertEquals("Front door", ((TextView) names.getChildAt(1)).getText().toString());
		LinearLayout times = (LinearLayout) alert.findViewById(R.id.AlarmLayoutRightTopL);
		assertEquals("2.  2024/5/1 10:31:5", ((TextView) times.getChildAt(1)).getText().toString());
		assertEquals(R.drawable.ehome_ui_alarm7, backgroundOf(alert.findViewById(R.id.AlarmLeftTop)));
		assertFalse(alert.isFinishing());
	}

	@Test
	public void aShortRecordClosesThePageAndLetsTheScreenSleep() {
		ActivityController<AlertActivity> alert = page("7,0");
		idle();
		assertTrue(alert.get().isFinishing());
		alert.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
