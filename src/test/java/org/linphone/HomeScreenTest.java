package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.linphone.ehome.ui.FragmentTabs;
import org.robolectric.RuntimeEnvironment;

public class HomeScreenTest extends AppTestBase {
	@Test
	public void eachControlStartsItsScreen() {
		LinphoneActivity home = startHome();
		int[] tabs = { R.id.MainBtnSecurity, R.id.MainBtnCommManage, R.id.MainBtnAtmosphere, R.id.MainBtnSetting };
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
}
