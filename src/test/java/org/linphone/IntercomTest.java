/*
 * Exercises the intercom screen against the test host and LinphoneCore. The calls covered are the
 * door opener, a video call with speaker and volume that the host ends, an audio call hung up in
 * the app, and the camera monitor with its camera switch. The helpers open the intercom from the
 * home screen and wait for its LED, take the fragment of the next CallActivity, and start a
 * logged-in home. Other checks cover one wake lock kept across two taps on the camera panel, and
 * the refusal of video on a slow mobile network.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class IntercomTest extends AppTestBase {
	/**
	 * The wait ends once the connection LED has any image, meaning the screen has read the link
	 * state.
	 */
	private Ehome_intercom intercom(LinphoneActivity home) {
		home.findViewById(R.id.MainBtnIntercom).performClick();
		Ehome_intercom intercom = startNext(Ehome_intercom.class);
		ImageView led = (ImageView) intercom.findViewById(R.id.IntercomBarConnection);
		waitFor(() -> imageOf(led) != 0);
		return intercom;
	}

	private Fragment callScreen() {
		// A one-element array lets the lambda store the activity it finds, since a lambda can only
		// capture effectively final locals.
		CallActivity[] call = new CallActivity[1];
		waitFor(() -> (call[0] = startNext(CallActivity.class)) != null);
		idle();
		// The call screen puts its audio or video fragment directly in android.R.id.content.
		return call[0].getFragmentManager().findFragmentById(android.R.id.content);
	}

	private LinphoneActivity connectedHome() throws Exception {
		startHost();
		LinphoneActivity home = startHome();
		connect("5678");
		return home;
	}

	@Test
	public void longPressOpensTheDoor() throws Exception {
		LinphoneActivity home = startHome();
		// Without a host link, a long press only shows the not-connected toast.
		Ehome_intercom offline = intercom(home);
		offline.findViewById(R.id.intercomDoorBtn).performLongClick();
		assertTrue(ShadowToast.showedToast("未連接Ehome主機,請確認連線正常"));
		offline.finish();

		startHost();
		connect("5678");
		Ehome_intercom intercom = intercom(home);
		intercom.findViewById(R.id.intercomDoorBtn).performLongClick();
		waitFor(() -> ShadowToast.showedToast("執行開門命令"));
		// The door-open reply updates the door icon on both the intercom bar and the home bar.
		assertTrue(host.doorOpen);
		assertEquals(R.drawable.b20_dooropen, imageOf((ImageView) intercom.findViewById(R.id.IntercomBarSignal)));
		assertEquals(R.drawable.b20_dooropen, imageOf((ImageView) home.findViewById(R.id.MainBarSignal)));
	}

	@Test
	public void videoCallWithSpeakerAndVolumeEndedByTheHost() throws Exception {
		Ehome_intercom intercom = intercom(connectedHome());
		// A video call from default settings goes to "@" with video on, and sipusestate stays true
		// while the call lasts.
		intercom.findViewById(R.id.intercom_video_call).performClick();
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneCall call = lc.getCurrentCall();
		assertTrue(call.isVideoEnabled());
		assertEquals("@", call.getRemoteAddress());
		Fragment screen = callScreen();
		assertTrue(screen instanceof CallVideoFragment);
		assertTrue(LinphoneActivity.sipusestate);

		ImageView speaker = (ImageView) screen.getView().findViewById(R.id.incall_speaker_btn);
		speaker.performClick();
		assertTrue(lc.isSpeakerEnabled());
		assertEquals(R.drawable.ehome_speaker_on, backgroundOf(speaker));
		speaker.performClick();
		assertFalse(lc.isSpeakerEnabled());
		ImageView volume = (ImageView) screen.getView().findViewById(R.id.incall_volume_display);
		// Twenty presses take the volume down to mute whatever the level was before.
		for (int i = 0; i < 20; i++)
			screen.getView().findViewById(R.id.incall_volume_down).performClick();
		assertEquals(R.drawable.ehome_volume_mute, imageOf(volume));
		// Robolectric's AudioManager leaves the volume as it is; the device's ring volume is set here.
		((android.media.AudioManager) screen.getActivity().getSystemService(android.content.Context.AUDIO_SERVICE))
				.setStreamVolume(android.media.AudioManager.STREAM_RING, 7, 0);
		// With the ring volume set to 7, one press up shows the high-volume icon.
		screen.getView().findViewById(R.id.incall_volume_up).performClick();
		assertEquals(R.drawable.ehome_volume_high, imageOf(volume));

		// A second call is refused while this one runs.
		intercom.findViewById(R.id.intercom_video_call).performClick();
		assertEquals(call, lc.getCurrentCall());

		// A stop-call message from the host ends the call, finishes both the call and intercom
		// screens, and later clears sipusestate.
		host.operator("stopcall");
		waitFor(() -> lc.getCurrentCall() == null && screen.getActivity().isFinishing() && intercom.isFinishing());
		assertEquals(LinphoneCall.State.CallEnd, call.getState());
		waitFor(() -> !LinphoneActivity.sipusestate);
	}

	@Test
	public void audioCallAndCameraMonitorEndedFromTheApp() throws Exception {
		LinphoneActivity home = connectedHome();
		LinphoneActivity.ehome_pref.edit().putBoolean("pref_is_p2p", true).putString("pref_ehome_ip", "127.0.0.1").commit();
		Ehome_intercom intercom = intercom(home);
		intercom.findViewById(R.id.intercom_audio_call).performClick();
		LinphoneCore lc = LinphoneManager.getLc();
		assertEquals("sip:127.0.0.1", lc.getCurrentCall().getRemoteAddress());
		assertFalse(lc.getCurrentCall().isVideoEnabled());
		Fragment audio = callScreen();
		assertTrue(audio instanceof CallAudioFragment);
		idle();
		audio.getView().findViewById(R.id.InAudioCallHangUp).performClick();
		waitFor(() -> lc.getCurrentCall() == null && audio.getActivity().isFinishing());

		// Camera monitor: switch the camera (0x28), then leave by the home icon (0x34).
		intercom = intercom(home);
		intercom.findViewById(R.id.intercom_camera).performClick();
		// Camera mode clears isVideoCall, and the monitor call starts with the microphone muted
		// while the host reports SIP mode 1.
		assertFalse(Ehome_intercom.isVideoCall);
		intercom.findViewById(R.id.intercom_call_button).performClick();
		waitFor(() -> lc.getCurrentCall() != null);
		Fragment monitor = callScreen();
		assertTrue(monitor instanceof CallVideoFragment);
		assertTrue(lc.isMicMuted());
		waitFor(() -> host.sipMode == 1);
		monitor.getView().findViewById(R.id.imageMonitor).performClick();
		waitFor(() -> ShadowToast.showedToast("切換鏡頭"));
		// The switch-camera tap makes the host report camera 0 while still in the call.
		assertEquals(0, host.camera);
		assertTrue(host.inCall);
		// The home icon ends the monitor on both sides: the host leaves its call, the core has no
		// call, and the screen finishes.
		monitor.getView().findViewById(R.id.InCallStatusBarHome).performClick();
		waitFor(() -> !host.inCall && lc.getCurrentCall() == null && monitor.getActivity().isFinishing());
		assertNull(lc.getCurrentCall());
		assertNotNull(LinphoneManager.getInstance());
	}

	@Test
	public void theCameraPanelTappedTwiceKeepsOneWakeLockThatClosingReleases() throws Exception {
		connectedHome();
		ActivityController<Ehome_intercom> screen = Robolectric.buildActivity(Ehome_intercom.class).setup();
		Ehome_intercom intercom = screen.get();
		intercom.findViewById(R.id.intercom_camera).performClick();
		View panel = intercom.findViewById(R.id.intercom_call_button);
		panel.performClick();
		// The lock taken by the first tap is kept; the second tap comes once the call exists and
		// the panel is enabled again. Destroying the screen must release that first lock.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		waitFor(() -> LinphoneManager.getLc().getCurrentCall() != null && panel.isEnabled());
		panel.performClick();
		idle();
		screen.pause().stop().destroy();
		waitFor(() -> !first.isHeld());
		// Ends any call still open so the next test starts with none.
		LinphoneManager.getLc().terminateAllCalls();
	}

	@Test
	public void videoIsRefusedOnASlowMobileNetwork() throws Exception {
		Ehome_intercom intercom = intercom(startHome());
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) intercom.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// An EDGE mobile network makes the app refuse video with a toast, start no call and leave
		// the button enabled.
		org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE,
				android.telephony.TelephonyManager.NETWORK_TYPE_EDGE, true, android.net.NetworkInfo.State.CONNECTED));
		intercom.findViewById(R.id.intercom_video_call).performClick();
		assertTrue(ShadowToast.showedToast("無法建立影音通話，網路品質：差"));
		assertNull(LinphoneManager.getLc().getCurrentCall());
		assertTrue(intercom.findViewById(R.id.intercom_video_call).isEnabled());
	}
}
