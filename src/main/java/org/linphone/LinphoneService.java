package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Keeps the SIP core (LinphoneManager) alive while the app runs, and opens the home screen when
 * an alarm arrives with no screen up.
 */
public class LinphoneService extends Service {
	private static LinphoneService instance;
	private SurfaceView mOverlay;

	public static LinphoneService instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		LinphoneManager.createAndStart(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void startLinphoneActivity() {
		Intent intent = new Intent(this, LinphoneActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/** Shows the remote video in a small window over other apps while the call screen is hidden. */
	public void createOverlay() {
		if (mOverlay != null)
			return;
		mOverlay = new SurfaceView(this);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(320, 240,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		((WindowManager) getSystemService(WINDOW_SERVICE)).addView(mOverlay, params);
		LinphoneManager.getLc().setVideoWindow(mOverlay);
	}

	public void destroyOverlay() {
		if (mOverlay == null)
			return;
		((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mOverlay);
		mOverlay = null;
		LinphoneManager.getLc().setVideoWindow(null);
	}

	@Override
	public void onDestroy() {
		destroyOverlay();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
