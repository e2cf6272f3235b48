/*
 * Stand-in for a call of the SIP/video core (see LinphoneCore): it keeps the call's address,
 * state, video and zoom settings.
 */
package org.linphone.core;

public class LinphoneCall {
	public enum State { Connected, CallEnd }

	private final String address;
	private final boolean videoEnabled;
	private State state;
	private boolean cameraEnabled = true;
	private int videoDevice;
	private float zoomFactor = 1f, zoomCenterX = 0.5f, zoomCenterY = 0.5f;

	LinphoneCall(String address, boolean videoEnabled) {
		this.address = address;
		this.videoEnabled = videoEnabled;
	}

	public String getRemoteAddress() {
		return address;
	}

	public boolean isVideoEnabled() {
		return videoEnabled;
	}

	public State getState() {
		return state;
	}

	void setState(State state) {
		this.state = state;
	}

	public void enableCamera(boolean enabled) {
		cameraEnabled = enabled;
	}

	void setVideoDevice(int device) {
		videoDevice = device;
	}

	public void zoomVideo(float factor, float centerX, float centerY) {
		zoomFactor = factor;
		zoomCenterX = centerX;
		zoomCenterY = centerY;
	}
}
