package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.ehome.network.TCPLink;

/**
 * Owns the SIP core for the service. A call that starts opens CallActivity, and a call that ends
 * closes it.
 */
public class LinphoneManager implements LinphoneCoreListener {
	private static LinphoneManager instance;
	private final Context mServiceContext;
	private final LinphoneCore mLc;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private LinphoneManager(Context context) {
		mServiceContext = context;
		mLc = new LinphoneCore(this);
	}

	public static synchronized LinphoneManager createAndStart(Context context) {
		instance = new LinphoneManager(context);
		return instance;
	}

	public static synchronized LinphoneManager getInstance() {
		return instance;
	}

	public static synchronized LinphoneCore getLc() {
		return instance == null ? null : instance.mLc;
	}

	/**
	 * Calls the door station: video with or without the camera-monitor mode, or audio only. The
	 * host is told the mode first (0x29: 1 for monitor). Only one call runs at a time.
	 */
	public void heroNewOutgoingCall(String address, boolean video, final boolean monitor) {
		if (mLc.getCurrentCall() != null)
			return;
		LinphoneActivity.m_NewOutgoingCall = true;
		final TCPLink tcp_link = TCPLink.getInstance();
		if (tcp_link != null && LinphoneActivity.isConnected) {
			new Thread(new Runnable() {
				public void run() {
					tcp_link.clinent_to_Server_cmd_parse(new byte[] { 0x29, (byte) (monitor ? 1 : 0) });
				}
			}).start();
		}
		mLc.invite(address, video);
	}

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state) {
		if (state == LinphoneCall.State.Connected) {
			Intent intent = new Intent(mServiceContext, CallActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mServiceContext.startActivity(intent);
		} else if (state == LinphoneCall.State.CallEnd) {
			mHandler.post(new Runnable() {
				public void run() {
					if (CallActivity.instance() != null)
						CallActivity.instance().finish();
				}
			});
		}
	}
}
