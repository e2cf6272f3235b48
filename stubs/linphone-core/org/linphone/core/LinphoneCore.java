/*
 * Stand-in for the SIP/video core that the app is built against (no SIP stack, no media): it keeps
 * the state the app reads and writes, and tells its listener when a call starts and ends.
 */
package org.linphone.core;

public class LinphoneCore {
	private final LinphoneCoreListener listener;
	private LinphoneCall currentCall;
	private boolean micMuted, speakerEnabled;
	private Object videoWindow, previewWindow;
	private int videoDevice;

	public LinphoneCore(LinphoneCoreListener listener) {
		this.listener = listener;
	}

	/** Places a call, which becomes the current call until it is terminated. */
	public synchronized LinphoneCall invite(String address, boolean videoEnabled) {
		currentCall = new LinphoneCall(address, videoEnabled);
		currentCall.setState(LinphoneCall.State.Connected);
		listener.callState(this, currentCall, LinphoneCall.State.Connected);
		return currentCall;
	}

	public synchronized LinphoneCall getCurrentCall() {
		return currentCall;
	}

	public synchronized void terminateCall(LinphoneCall call) {
		if (call == null || call.getState() == LinphoneCall.State.CallEnd)
			return;
		call.setState(LinphoneCall.State.CallEnd);
		if (call == currentCall)
			currentCall = null;
		listener.callState(this, call, LinphoneCall.State.CallEnd);
	}

	public void terminateAllCalls() {
		terminateCall(getCurrentCall());
	}

	/** Calls are placed one at a time, so there is never a conference. */
	public boolean isInConference() {
		return false;
	}

	public void terminateConference() {
		terminateAllCalls();
	}

	/** Applies the core's current video device to the call. */
	public void updateCall(LinphoneCall call) {
		if (call != null)
			call.setVideoDevice(videoDevice);
	}

	public void muteMic(boolean muted) {
		micMuted = muted;
	}

	public boolean isMicMuted() {
		return micMuted;
	}

	public void enableSpeaker(boolean enabled) {
		speakerEnabled = enabled;
	}

	public boolean isSpeakerEnabled() {
		return speakerEnabled;
	}

	public boolean hasCrappyOpenGL() {
		return false;
	}

	public void setVideoWindow(Object window) {
		videoWindow = window;
	}

	public void setPreviewWindow(Object window) {
		previewWindow = window;
	}

	public int getVideoDevice() {
		return videoDevice;
	}

	public void setVideoDevice(int device) {
		videoDevice = device;
	}
}
