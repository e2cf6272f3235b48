/*
 * Feeds comma-separated records to EHomeDI (zones) and EHomeDO (outputs) and compares the icon
 * background each picks against a drawable. It also checks the backgrounds matchLight sets for
 * dimmer levels.
 */
package org.linphone.ehome.ui;

import static org.junit.Assert.assertEquals;
import static org.linphone.AppTestBase.backgroundOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconRulesTest {
	/**
	 * Each call builds a fresh view on an activity that Robolectric builds but does not create, so
	 * no state is carried from one record to the next.
	 */
	private static int icon(String record) {
		EHomeDI di = new EHomeDI();
		di.init(Robolectric.buildActivity(Activity.class).get());
		di.splitInfo(record);
		di.getIcon();
		return backgroundOf(di.getImg());
	}

	@Test
	public void alarmStatusOverridesTheZoneStatus() {
		// id,name,floor,nonc,curr,visible,icon,status,alarm,special,x,y
		assertEquals(R.drawable.e207_diconzoneenable, icon("0,a,0,0,0,1,0,2,0,0,300,200"));
		// Same record as the line above except the alarm field, which is 1 here: the alarm icon
		// wins over status 2.
		assertEquals(R.drawable.e207_diconzonealarm, icon("0,a,0,0,0,1,0,2,1,0,300,200"));
		// With curr set to 1, status 0 gives the disabled icon and status 1 gives the
		// disabled-selected one.
		assertEquals(R.drawable.e207_diconzonedisable, icon("0,a,0,0,1,1,0,0,0,0,300,200"));
		assertEquals(R.drawable.e207_diconzonedisablesel, icon("0,a,0,0,1,1,0,1,0,0,300,200"));
	}

	@Test
	public void specialZonesShowEnabledOrAlarmAndTheCameraIgnoresAlarms() {
		assertEquals(R.drawable.e210_diconfireenable, icon("4,b,1,0,0,1,1,0,0,0,500,250"));
		// For the icon-1 zone, status 3 gives the alarm icon and status 0 gives the enabled one.
		assertEquals(R.drawable.e210_diconfirealarm, icon("4,b,1,0,0,1,1,3,0,0,500,250"));
		assertEquals(R.drawable.e208_dicongasalarm, icon("2,c,0,0,0,1,2,2,1,0,600,300"));
		assertEquals(R.drawable.e209_diconsosenable, icon("5,d,0,0,0,1,3,2,0,0,600,300"));
		// The icon-4 zone shows enabled despite alarm 1; only status 4 switches it to disabled.
		assertEquals(R.drawable.e211_dicondicamenable, icon("6,e,0,0,0,1,4,2,1,0,600,300"));
		assertEquals(R.drawable.e211_dicondicicamdisable, icon("6,e,0,0,0,1,4,4,0,0,600,300"));
	}

	private static int output(String record) {
		EHomeDO out = new EHomeDO(0);
		out.init(Robolectric.buildActivity(Activity.class).get());
		out.splitInfo(record);
		out.getIcon();
		return backgroundOf(out.getImg());
	}

	@Test
	public void outputIconsFollowTypeAndState() {
		// id,name,floor,state,visible,icon,status,x,y,mode,param
		assertEquals(R.drawable.g209_lighton, output("0,a,0,1,1,6,0,300,350,0,0"));
		assertEquals(R.drawable.g209_lightoff, output("0,a,0,0,1,6,0,300,350,0,0"));
		assertEquals(R.drawable.g210_drapestop, output("2,c,0,1,1,8,0,600,200,0,0"));
		// For type 10, state 0 gives the off icon and state 7 gives the on icon.
		assertEquals(R.drawable.ehome_s_light_off, output("1,b,0,0,1,10,0,450,350,0,0"));
		assertEquals(R.drawable.ehome_s_light_on, output("1,b,0,7,1,10,0,450,350,0,0"));
	}

	@Test
	public void dimmerButtonsShowTheirLevel() {
		android.widget.Button button = new android.widget.Button(Robolectric.buildActivity(Activity.class).get());
		new matchLight().match(button, 3);
		assertEquals(R.drawable.ehome_s_light_30, backgroundOf(button));
		// Levels 3 and 13 both give the 30 background, while 12 gives the exit background.
		new matchLight().match(button, 13);
		assertEquals(R.drawable.ehome_s_light_30, backgroundOf(button));
		new matchLight().match(button, 12);
		assertEquals(R.drawable.ehome_s_light_exit, backgroundOf(button));
	}
}
