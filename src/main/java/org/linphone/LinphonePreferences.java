package org.linphone;

import android.preference.PreferenceManager;

public class LinphonePreferences {
	private static LinphonePreferences instance;

	public static synchronized LinphonePreferences instance() {
		if (instance == null)
			instance = new LinphonePreferences();
		return instance;
	}

	/** The floating video overlay is off unless the default preference pref_display_overlay is set. */
	public boolean isOverlayEnabled() {
		LinphoneService service = LinphoneService.instance();
		return service != null && PreferenceManager.getDefaultSharedPreferences(service).getBoolean("pref_display_overlay", false);
	}
}
