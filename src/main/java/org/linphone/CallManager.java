package org.linphone;

import org.linphone.core.LinphoneCore;

public class CallManager {
	private static CallManager instance;

	public static synchronized CallManager getInstance() {
		if (instance == null)
			instance = new CallManager();
		return instance;
	}

	/** Applies the core's current settings, such as a newly chosen camera, to the running call. */
	public void updateCall() {
		LinphoneCore lc = LinphoneManager.getLc();
		lc.updateCall(lc.getCurrentCall());
	}
}
