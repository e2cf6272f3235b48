/*
 * Stand-in for the SIP/video core's listener (see LinphoneCore): told when a call starts and ends.
 */
package org.linphone.core;

public interface LinphoneCoreListener {
	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state);
}
