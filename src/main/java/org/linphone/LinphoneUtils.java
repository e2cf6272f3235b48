package org.linphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.linphone.core.LinphoneCall;

public final class LinphoneUtils {
	/** A connected network other than a 2G mobile one (GPRS, EDGE, iDEN) carries video. */
	public static boolean isHightBandwidthConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;
		if (info.getType() != ConnectivityManager.TYPE_MOBILE)
			return true;
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		default:
			return true;
		}
	}

	public static boolean isCallEstablished(LinphoneCall call) {
		return call != null && call.getState() == LinphoneCall.State.Connected;
	}
}
