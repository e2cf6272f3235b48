package org.linphone;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;

import org.linphone.core.LinphoneCall;

/**
 * In-call screen: CallVideoFragment for a call with video, CallAudioFragment for audio only. It
 * ends when the call ends.
 */
public class CallActivity extends Activity {
	private static CallActivity instance;
	private final Handler mHandler = new Handler();
	private CallVideoFragment videoCallFragment;
	private CallAudioFragment audioCallFragment;

	public static CallActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		LinphoneCall call = LinphoneManager.getLc() == null ? null : LinphoneManager.getLc().getCurrentCall();
		if (call == null) {
			finish();
			return;
		}
		final Fragment fragment = call.isVideoEnabled() ? new CallVideoFragment() : new CallAudioFragment();
		mHandler.post(new Runnable() {
			public void run() {
				getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
			}
		});
	}

	public void bindVideoFragment(CallVideoFragment fragment) {
		videoCallFragment = fragment;
	}

	public void bindAudioFragment(CallAudioFragment fragment) {
		audioCallFragment = fragment;
	}

	/** Drops what this screen still has queued, once a fragment has started. */
	public void removeCallbacks() {
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		videoCallFragment = null;
		audioCallFragment = null;
		super.onDestroy();
	}
}
