/*
 * Drives the home-control screens against the test host and checks each action by reading the
 * host's recorded state back. On the atmosphere screen it switches an output, sets a dimmer level,
 * runs a scene and edits a scene, including the name-length limit. On the appliance screen it
 * sends an IR device command and works the gas switch, using host.lastCommand, a map keyed by
 * command path. It also checks GasSWState and the gas-state request.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.linphone.ehome.network.TCPLink;
import org.linphone.ehome.ui.CommManage;
import org.linphone.ehome.ui.FragmentTabs;
import org.robolectric.shadows.ShadowToast;

public class HomeControlTest extends AppTestBase {
	/**
	 * Each test gets a fresh host, a logged-in home screen and the FragmentTabs screen the given
	 * home button starts.
	 */
	private FragmentTabs open(int button) throws Exception {
		startHost();
		LinphoneActivity home = startHome();
		connect("5678");
		home.findViewById(button).performClick();
		FragmentTabs tabs = startNext(FragmentTabs.class);
		idle();
		return tabs;
	}

	@Test
	public void outputsDimmersAndScenes() throws Exception {
		FragmentTabs tabs = open(R.id.MainBtnAtmosphere);
		TextView scene1 = (TextView) tabs.findViewById(R.id.AtmosphereMidRightBtnToOneL);
		waitFor(() -> scene1.getText().toString().equals("Evening"));
		assertEquals("Away", ((TextView) tabs.findViewById(R.id.AtmosphereMidRightBtnToTwoL)).getText().toString());

		// Switch the hall light (output 0) on: the host's refreshed state lights the icon.
		View hall = tabs.findViewById(0);
		// Output 0's view uses the output index as its id and starts with the light-off
		// background.
		assertEquals(R.drawable.g209_lightoff, backgroundOf(hall));
		hall.performClick();
		waitFor(() -> host.outputs.get(0).state == 1);
		waitFor(() -> backgroundOf(hall) == R.drawable.g209_lighton);

		// The dimmer opens its levels; level 3 goes to the host.
		tabs.findViewById(1).performClick();
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.AtmosphereMidEditLight).getVisibility());
		// Inside the level editor, the child with id 3 stands for level 3.
		tabs.findViewById(R.id.AtmosphereMidEditLight).findViewById(3).performClick();
		waitFor(() -> host.outputs.get(1).state == 3);

		// Run "Away": both outputs of the scene go off.
		tabs.findViewById(R.id.AtmosphereMidRightBtnToTwoL).performClick();
		waitFor(() -> host.outputs.get(0).state == 0 && host.outputs.get(1).state == 0);
		waitFor(() -> backgroundOf(hall) == R.drawable.g209_lightoff);

		// Edit scene 1: a name too long for its field is refused, a short one is saved.
		tabs.findViewById(R.id.AtmosphereMidRightBtnToOneR).performClick();
		// Ensure while the scene is still reloading is refused, and the editor stays open.
		((EditText) tabs.findViewById(R.id.MidSetEditTitle)).setText("Dinner");
		tabs.findViewById(R.id.AtmosphereMidSetBtnEnsure).performClick();
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.includedset).getVisibility());
		// Row id 2000 gets the first output's name once the scene reload has finished; only then
		// is Ensure accepted.
		waitFor(() -> ((TextView) tabs.findViewById(2000)).getText().toString().equals("Hall light"));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.includedset).getVisibility());
		EditText title = (EditText) tabs.findViewById(R.id.MidSetEditTitle);
		title.setText("Dinner time");
		tabs.findViewById(R.id.AtmosphereMidSetBtnEnsure).performClick();
		// "Dinner time" has 11 characters and is refused with a toast, leaving the host's scene
		// name unchanged; "Dinner" has 6 and is saved.
		assertTrue(ShadowToast.showedToast("場景設定 名稱超過6個字元"));
		assertEquals("Evening", host.scenes.get(0)[0].name);
		title.setText("Dinner");
		tabs.findViewById(R.id.AtmosphereMidSetBtnEnsure).performClick();
		waitFor(() -> host.scenes.get(0)[0].name.equals("Dinner"));
		// The saved scene keeps output 0 at value 1 and output 1 at value 5; the third id slot is
		// -1, as the scene holds only two outputs.
		assertEquals(0, host.scenes.get(0)[0].ids[0]);
		assertEquals(1, host.scenes.get(0)[0].values[0]);
		assertEquals(1, host.scenes.get(0)[0].ids[1]);
		assertEquals(5, host.scenes.get(0)[0].values[1]);
		assertEquals(-1, host.scenes.get(0)[0].ids[2]);
	}

	@Test
	public void applianceCommandsIrDevicesAndGasSwitch() throws Exception {
		FragmentTabs tabs = open(R.id.MainBtnCommManage);
		Spinner tvDevice = (Spinner) tabs.findViewById(R.id.spinner1);
		assertEquals(3, tvDevice.getAdapter().getCount());
		// Picks the second of the three entries; idle() lets the selection reach the screen before
		// the TV button reads it.
		tvDevice.setSelection(1);
		idle();
		tabs.findViewById(R.id.imageButtonTV).performClick();
		// The host keeps the last value per command key; here the TV button under key "1/2" sends
		// 0x0B.
		waitFor(() -> Integer.valueOf(0x0B).equals(host.lastCommand.get("1/2")));

		tabs.findViewById(R.id.ManageMidRightBtnToHiFi).performClick();
		TextView gas = (TextView) tabs.findViewById(R.id.textViewL41N1);
		tabs.findViewById(R.id.btnL41N1).performClick();
		waitFor(() -> CommManage.GasSWState == 0);
		waitFor(() -> gas.getText().toString().equals("瓦斯開關已關閉!"));
		// Closing the valve sends 1 under key "4/0" and sets GasSWState to 0.
		assertEquals(Integer.valueOf(1), host.lastCommand.get("4/0"));
		// With the valve closed, another press sends nothing.
		host.lastCommand.clear();
		tabs.findViewById(R.id.btnL41N1).performClick();
		assertTrue(ShadowToast.showedToast("瓦斯開關已關閉"));
		assertFalse(host.lastCommand.containsKey("4/0"));
		// The gas switch state request (0x37) carries its data byte.
		new Thread(() -> TCPLink.getInstance().clinent_to_Server_cmd_parse(new byte[] { 0x37, 0 })).start();
		waitFor(() -> Integer.valueOf(1).equals(host.lastCommand.get("gas state")));
	}
}
