/*
 * Runs the video screen of an intercom call or monitor session. It binds the remote and preview
 * surfaces to the Linphone core, turns touch gestures into zoom and pan, and refreshes a status
 * bar every second. onCreateView builds and sizes the layout through ehomeUiInit. onStart binds to
 * CallActivity and creates the result handler, onResume attaches the video window and starts the
 * clock thread, and onPause detaches it and hangs up. Buttons send two-byte TCPLink commands on
 * worker threads and post message 0 or 1, which the handler judges by the shared state string.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.app.AlertDialog.Builder;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

import org.linphone.compatibility.Compatibility;
import org.linphone.compatibility.CompatibilityScaleGestureDetector;
import org.linphone.compatibility.CompatibilityScaleGestureListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.ehome.network.TCPLink;
import org.linphone.ehome.ui.FragmentTabs;
import org.linphone.mediastream.Log;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;
import org.linphone.mediastream.video.capture.hwconf.AndroidCameraConfiguration;

/**
 * The class is its own gesture, double-tap and scale listener, so the detectors built in onResume
 * call back into onScroll, onDoubleTap and onScale below.
 */
@SuppressLint("ClickableViewAccessibility")
public class CallVideoFragment extends Fragment implements OnGestureListener, OnDoubleTapListener, CompatibilityScaleGestureListener {
	/**
	 * Set in onCreateView and cleared in onDestroy, so getInstance returns null outside that span.
	 */
	private static CallVideoFragment VideoCallFragment;
	/**
	 * True from onResume until onDestroy.
	 */
	static boolean videocallfragment_run;
	/**
	 * Set in onStart; onResume uses it as the detectors' context, so onStart must run first.
	 */
	private CallActivity inCallActivity;
	private Thread timeThread;
	private SurfaceView mVideoView;
	/**
	 * Replaced by whatever surface the preview-ready callback reports, then handed to the core as
	 * its preview window.
	 */
	private SurfaceView mCaptureView;

	/**
	 * Its size toggles between the 4:3 frame and the full display on double tap.
	 */
	FrameLayout videoViewFrame;
	private AndroidVideoWindowImpl androidVideoWindowImpl;
	/**
	 * Touch-down point in the preview's own coordinates, used as the drag origin.
	 */
	private int previewX, previewY;
	/**
	 * Multiplied by each pinch step and clamped in onScale before it goes to zoomVideo.
	 */
	private float mZoomFactor = 1f;
	/**
	 * Zoom centre as fractions of the image in 0..1. Both start at 0 until resetZoom sets them to
	 * 0.5.
	 */
	private float mZoomCenterX, mZoomCenterY;
	private GestureDetector mGestureDetector;
	private CompatibilityScaleGestureDetector mScaleDetector;
	/**
	 * endCall sets this, so a pause after a user hang-up skips the early-failure toast.
	 * onCreateView clears it.
	 */
	static boolean nouser_endcall = false;
	private Timer timer;

	/**
	 * The handler treats only "cmd ok" as success. checkConnection writes it, and so does each
	 * command reply.
	 */
	private String state = "";
	/**
	 * Created in onStart for worker-thread results. uiHandler instead carries the clock ticks.
	 * onDestroy nulls both, which stops the clock loop and makes late replies skip posting.
	 */
	private Handler handler;

	private TextView InCallStatusBarTime;
	private TextView InCallStatusBarDate;
	private TextView InCalltextView3;
	private ImageView statusHome;
	private ImageView statusElevator;
	private ImageView statusBarShield;
	private ImageView InCallStatusBarSignal;
	private ImageView speaker;
	private ImageView volumeUp;
	private ImageView volumeDown;
	private ImageView volumeDisplay;
	private ImageView hangUpButton;
	private ImageView doorButton;
	private ImageView recordBtn;
	private ImageView videoCallBtn;
	private ImageView cameraSelectionBtn;
	private TCPLink tcp_link;
	/**
	 * Full display size in pixels, the target of a first double tap.
	 */
	int dm_w;
	int dm_h;
	/**
	 * The 4:3 frame size computed in ehomeUiInit, restored on the second double tap.
	 */
	int videoViewFrameLayout_width;
	int videoViewFrameLayout_height;
	/**
	 * Scale from a 240-pixel-tall reference to 70% of the screen height.
	 */
	private double ratio = 1.0;
	private Handler uiHandler = new Handler();
	private AudioManager audioManager;
	/**
	 * Starts false to match the enableSpeaker(false) calls in ehomeUiInit.
	 */
	private boolean isSpeakerEnabled = false;
	public static CallVideoFragment getInstance(){
		return VideoCallFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		System.out.printf("---CallVideoFragment:onCreateView\n");
		System.out.printf("--CallOutgoingActivity:CallVideoFragment:onCreateView\n" );
		nouser_endcall = false;
		// Starts both the two-minute idle limit checked by the clock and the 2000 ms window
		// onPause uses to detect a failed start.
		m_time = new Date().getTime();
		View view;
		if (LinphoneManager.getLc().hasCrappyOpenGL()) {
			view = inflater.inflate(R.layout.video_no_opengl, container, false);
		}else{
			view = inflater.inflate(R.layout.video, container, false);
		}
		mVideoView = (SurfaceView) view.findViewById(R.id.videoSurface);
		mCaptureView = (SurfaceView) view.findViewById(R.id.videoCaptureSurface);
		// Published before the window callbacks are wired so getInstance works during setup.
		VideoCallFragment = this;
		view.findViewById(R.id.imagePlayerr).setVisibility(View.GONE);
		// Push-buffer surface type for the camera preview feed.
		mCaptureView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		fixZOrder(mVideoView, mCaptureView);
		// When a surface becomes ready, the core receives it: the rendering surface as its video
		// window and the preview surface as its preview window. The destroyed callbacks do
		// nothing.
		androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, mCaptureView, new AndroidVideoWindowImpl.VideoWindowListener() {
			@Override
			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				mVideoView = surface;
				LinphoneManager.getLc().setVideoWindow(vw);
			}
			@Override
			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
			}
			@Override
			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				mCaptureView = surface;
				LinphoneManager.getLc().setPreviewWindow(mCaptureView);
			}
			@Override
			public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {
			}
		});
		mVideoView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The scale detector is only created in onResume, so it is skipped while null;
				// returning true keeps every touch on the video.
				if (mScaleDetector != null) { mScaleDetector.onTouchEvent(event);}
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});
		mCaptureView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Lets the user drag the preview window with one finger.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					previewX = (int) event.getX();
					previewY = (int) event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
	
					int dx = (int) event.getX();
					int dy = (int) event.getY();
	
					RelativeLayout.LayoutParams layoutparams1 = (RelativeLayout.LayoutParams) mCaptureView.getLayoutParams();
					// Clearing the bottom and right rules makes the layout place the preview from
					// its left and top margins instead of keeping it pinned to the corner.
					layoutparams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					layoutparams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
	
					// Adds the finger's offset from the down point to the margins. For example,
					// down at (10, 10) and move to (25, 4) shifts left by +15 and top by -6.
					int left = layoutparams1.leftMargin + (dx - previewX);
					int top = layoutparams1.topMargin + (dy - previewY);
					layoutparams1.leftMargin = left;
					layoutparams1.topMargin = top;
	
					v.setLayoutParams(layoutparams1);
					break;
				}
				return true;
			}
		});
		audioManager = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));
		tcp_link = TCPLink.getInstance();
		// topProtectCheck only updates the shield while currentView is 5.
		tcp_link.currentView = 5;
		ehomeUiInit(view);

		if(uiHandler == null) uiHandler = new Handler();
		// Posted so it runs after onCreateView returns, with the status views already found by
		// ehomeUiInit.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				topProtectCheck();
				checkConnection();
				

				if( (LinphoneActivity.AppMainFuncMask[1] & 0x01 )==0 ){//no home
					statusHome.setVisibility(View.INVISIBLE);
				}
				if( (LinphoneActivity.AppMainFuncMask[1] & 0x04 )==0 ){//no Connection
					connectionInCallStatusBar.setVisibility(View.INVISIBLE);
				}
				if( (LinphoneActivity.AppMainFuncMask[1] & 0x08 )==0 ){//no Shield
					statusBarShield.setVisibility(View.INVISIBLE);
				}
				if ((LinphoneActivity.AppMainFuncMask[1] & 0x10) == 0) {// clock
					InCallStatusBarTime.setVisibility(View.INVISIBLE);
					InCallStatusBarDate.setVisibility(View.INVISIBLE);
					InCalltextView3.setVisibility(View.INVISIBLE);
				}
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		System.out.printf("---CallVideoFragment:onStart\n");
		super.onStart();
		// A video call binds at once; a monitor session first waits one second on this thread.
		if(Ehome_intercom.isVideoCall){

		}else {
			try {
				System.out.printf("---CallVideoFragment:sleep\n");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		inCallActivity = (CallActivity) getActivity();
		if (inCallActivity != null) {
			inCallActivity.bindVideoFragment(this);
		}
		// Any message gets the error path unless state is "cmd ok". Message 0 comes from the door
		// long press. Message 1 comes from the hang-up button in monitor mode.
		handler = new Handler() {
			@SuppressLint("ShowToast")
			@Override
			public void handleMessage(Message msg) {
				if (!CallVideoFragment.this.state.equals("cmd ok")) {
					if (FragmentTabs.getInstance() != null) {
						FragmentTabs.getInstance().closeProgressDialog();
						FragmentTabs.getInstance().showErrorToast();
					}
				} else {
					switch (msg.what) {
					case 0:
						if (FragmentTabs.getInstance() != null) {
							FragmentTabs.getInstance().closeProgressDialog();
						}
						Toast.makeText(getActivity(), "執行開門命令", Toast.LENGTH_SHORT).show();
						break;
					case 1:
						if (FragmentTabs.getInstance() != null) {
							FragmentTabs.getInstance().closeProgressDialog();
						}

						Toast t= Toast.makeText(CallVideoFragment.this.getActivity(),
								"切換鏡頭", Toast.LENGTH_SHORT);
						// A successful message 1 restarts the two-minute idle limit.
						m_time = new Date().getTime();
						t.show();
						break;
					}
				}
				super.handleMessage(msg);
			}
		};

		changeVolumeDisplay();
	}

	/**
	 * Puts the preview surface above the remote video as a media overlay so the small window stays
	 * visible.
	 */
	private void fixZOrder(SurfaceView video, SurfaceView preview) {
		video.setZOrderOnTop(false);
		preview.setZOrderOnTop(true);
		preview.setZOrderMediaOverlay(true);
	}

	public void switchCamera() {

		try {
			// Cycles to the next camera index. With two cameras and device 1, (1 + 1) % 2 gives 0.
			int camId = (LinphoneManager.getLc().getVideoDevice() + 1) % AndroidCameraConfiguration.retrieveCameras().length;
			LinphoneManager.getLc().setVideoDevice(camId);
			CallManager.getInstance().updateCall();

			// The preview window is set again after updateCall so the new camera draws into the
			// same surface.
			if (mCaptureView != null)
				LinphoneManager.getLc().setPreviewWindow(mCaptureView);
		} catch (ArithmeticException ae) {
			Log.e("Cannot swtich camera : no camera");
		}
	}

	@Override
	public void onResume() {
		System.out.printf("---CallVideoFragment:onResume\n");
		super.onResume();

		// The overlay is removed while this screen shows and recreated in onPause.
		if (LinphonePreferences.instance().isOverlayEnabled()) {
			LinphoneService.instance().destroyOverlay();
		}

		if (androidVideoWindowImpl != null) {
			// Locks on the window object, as onPause does when detaching it.
			synchronized (androidVideoWindowImpl) {
				LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
			}
		}
		mGestureDetector = new GestureDetector(inCallActivity, this);
		mScaleDetector = Compatibility.getScaleGestureDetector(inCallActivity, this);
		videocallfragment_run = true;
		System.out.printf("--videocallfragment:onResume videocallfragment_run---\n");

		// Each loop posts one tick and sleeps a second. It stops only once onDestroy has set
		// uiHandler to null.
		timeThread = new Thread(new Runnable() {
			public void run() {
				boolean flag = false;

				while (flag == false) {
					Handler h = uiHandler;
					if (h == null) {
						flag = true;
					} else {
						h.post(new Runnable() {
							public void run() {
								// Each tick formats time, date and weekday, ends the call after
								// the idle limit, and sets the connection icon.
								Date date = new Date();
								SimpleDateFormat formatter_hour_min_sec = new SimpleDateFormat("HH : mm : ss");
								SimpleDateFormat format2 = new SimpleDateFormat("yyyy / MM / dd");
								SimpleDateFormat format = new SimpleDateFormat("E");
								format2.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
								format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
								String str = format.format(date);
								// More than 120000 ms, two minutes, since m_time ends the call.
								if (date.getTime() - m_time > 120000) {
									endCall();
								}
								// The time line, date and weekday all use this fixed zone.
								formatter_hour_min_sec.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
								String hour_min_sec = formatter_hour_min_sec.format(new Date());
								String day = format2.format(new Date());
								InCallStatusBarTime.setText(hour_min_sec + "  ");
								InCallStatusBarDate.setText(day + "  ");
								InCalltextView3.setText(str + "  ");
								connectionInCallStatusBar.setImageResource(R.drawable.led_connected);
							}
						});
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
			}

		});
		if(timeThread != null) timeThread.start();
	}

	@Override
	public void onPause() {
		System.out.printf("---CallVideoFragment:onPause\n");

		// Detaches the video window so the core stops drawing into a surface that is going away.
		if (androidVideoWindowImpl != null) {
			synchronized (androidVideoWindowImpl) {
				System.out.printf("---CallVideoFragment:onPause setVideoWindow\n");
				LinphoneManager.getLc().setVideoWindow(null);
			}
		}
		if (LinphonePreferences.instance().isOverlayEnabled()) {
			LinphoneService.instance().createOverlay();
		}
		
			// Every pause hangs up the call and finishes the Ehome_intercom screen if it exists.
			System.err.printf("---CallVideoFragment:run hangUp t2\n");
			hangUp();
			if (Ehome_intercom.getInstance() != null) {
				Ehome_intercom.getInstance().finish();
			}
		
		// When the call was not ended through endCall and the pause comes within 2000 ms of
		// m_time, an error toast is shown. A pause at 1500 ms shows it; one at 2500 ms does not.
		if(!nouser_endcall){
			long m_time2 = new Date().getTime();
			long m_time3 = m_time2 - m_time;
			if (m_time3 < 2000 && getActivity() != null){
				Toast.makeText(getActivity(), "對講影視影像開啟錯誤", Toast.LENGTH_SHORT).show();
			}
		}
		
		super.onPause();
	}

	@Override
	public boolean onScale(CompatibilityScaleGestureDetector scaleDetector) {
		mZoomFactor *= scaleDetector.getScaleFactor();

		// w * 3 / 4 is integer math before the float division. For a 640x480 view, max is 480 /
		// 480 = 1.0 and max2 is 640 / 360 ≈ 1.78, so the zoom is clamped to 0.1..1.78.
		float max = (float) mVideoView.getHeight() / (mVideoView.getWidth() * 3 / 4);
		float max2 = (float) mVideoView.getWidth() / (mVideoView.getHeight() * 3 / 4);

		mZoomFactor = Math.max(0.1f, Math.min(mZoomFactor, Math.max(max, max2)));

		// With no current call the new factor is kept but not applied, and false is returned.
		LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
		if (call != null) {
			call.zoomVideo(mZoomFactor, mZoomCenterX, mZoomCenterY);
			return true;
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Panning only works on an established call that is zoomed in past 1.
		if (LinphoneUtils.isCallEstablished(LinphoneManager.getLc().getCurrentCall())) {
			if (mZoomFactor <= 1) {
				return false;
			}

			// Each scroll event moves the centre 0.01 in the direction of the finger motion,
			// whatever the distance.
			if (distanceX > 0 && mZoomCenterX < 1)
				mZoomCenterX += 0.01;
			else if (distanceX < 0 && mZoomCenterX > 0)
				mZoomCenterX -= 0.01;
			if (distanceY < 0 && mZoomCenterY < 1)
				mZoomCenterY += 0.01;
			else if (distanceY > 0 && mZoomCenterY > 0)
				mZoomCenterY -= 0.01;

			// Clamps both coordinates back into 0..1 after the step.
			if (mZoomCenterX > 1)
				mZoomCenterX = 1;
			if (mZoomCenterX < 0)
				mZoomCenterX = 0;
			if (mZoomCenterY > 1)
				mZoomCenterY = 1;
			if (mZoomCenterY < 0)
				mZoomCenterY = 0;

			LinphoneManager.getLc().getCurrentCall().zoomVideo(mZoomFactor, mZoomCenterX, mZoomCenterY);

			return true;
		}
		return false;
	}

	/**
	 * 0 while the frame has its normal size, 1 while it fills the display.
	 */
	int onDoublestate = 0;

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// Toggles the frame between full display and the saved 4:3 size, then re-applies the
		// current zoom to the call.
		if (LinphoneUtils.isCallEstablished(LinphoneManager.getLc().getCurrentCall())) {
			ViewGroup.LayoutParams lp = videoViewFrame.getLayoutParams();
			if (onDoublestate == 0) {
				int max = (int) mVideoView.getHeight();
				int max2 = (int) mVideoView.getWidth() * 3 / 4;
				max = (int) mVideoView.getWidth();
				max2 = (int) mVideoView.getHeight() * 3 / 4;
				lp.width = dm_w;
				lp.height = dm_h;
				onDoublestate = 1;
			} else {
				// Restoring the frame also resets the zoom to 1 and centres it at 0.5, 0.5.
				onDoublestate = 0;
				lp.width = videoViewFrameLayout_width;
				lp.height = videoViewFrameLayout_height;
				resetZoom();
			}
			videoViewFrame.setLayoutParams(lp);
			LinphoneManager.getLc().getCurrentCall().zoomVideo(mZoomFactor, mZoomCenterX, mZoomCenterY);

			return true;
		}
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Restores no zoom, centred, used when the frame returns to its normal size.
	 */
	private void resetZoom() {
		mZoomFactor = 1f;
		mZoomCenterX = mZoomCenterY = 0.5f;
	}


	@Override
	public void onDestroy() {
		System.err.printf("---CallVideoFragment:onDestroy\n");
		// Nulls references and releases the window and detectors. Nulling uiHandler and handler
		// ends the clock loop and stops queued worker replies from posting.
		inCallActivity = null;
		videocallfragment_run = false;
		System.out.printf("--videocallfragment:onDestroy videocallfragment_run false---\n");
		mCaptureView = null;
		if (mVideoView != null) {
			mVideoView.setOnTouchListener(null);
			mVideoView = null;
		}
		if (androidVideoWindowImpl != null) {
			androidVideoWindowImpl.release();
			androidVideoWindowImpl = null;
		}

		if (mGestureDetector != null) {
			mGestureDetector.setOnDoubleTapListener(null);
			mGestureDetector = null;
		}
		if (mScaleDetector != null) {
			mScaleDetector.destroy();
			mScaleDetector = null;
		}

		// Cleared so getInstance no longer returns this destroyed fragment.
		VideoCallFragment = null;

		uiHandler = null;
		handler = null;
		super.onDestroy();
	}

	private void ehomeUiInit(View view) {
		InCallStatusBarTime = (TextView) view.findViewById(R.id.InCallStatusBarTime);
		InCallStatusBarDate = (TextView) view.findViewById(R.id.InCallStatusBarDate);
		InCalltextView3 = (TextView) view.findViewById(R.id.InCalltextView3);
		statusHome = (ImageView) view.findViewById(R.id.InCallStatusBarHome);
		// Turns the local camera off on the current call when the screen is built.
		if (LinphoneManager.getLc().getCurrentCall() != null)
			LinphoneManager.getLc().getCurrentCall().enableCamera(false);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		dm_h = dm.heightPixels;
		dm_w = dm.widthPixels;
		// For example, a 600-pixel-tall display gives ratio 1.75, a 420-pixel frame height and a
		// 560-pixel width, which is 4:3.
		ratio = (dm_h * 0.7) / 240.0;

		connectionInCallStatusBar = (ImageView) view.findViewById(R.id.InCallStatusBarConnection);
		videoViewFrame = (FrameLayout) view.findViewById(R.id.videoFrame);
		ViewGroup.LayoutParams lp = videoViewFrame.getLayoutParams();
		videoViewFrameLayout_width = lp.width = (int) (ratio * 320);
		videoViewFrameLayout_height = lp.height = (int) (dm_h * 0.7);

		videoViewFrame.setLayoutParams(lp);

		hangUpButton = (ImageView) view.findViewById(R.id.imageMonitor);
		if (Ehome_intercom.isVideoCall) {
			hangUpButton.setBackgroundResource(R.drawable.d106_outdoor_hookon);
		} else {
			hangUpButton.setBackgroundResource(R.drawable.d100_outdoor_monitoroopen);
		}
		// In monitor mode this sends a command and posts message 1. In a video call it ends the
		// call through endCall.
		hangUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneActivity.mp.start();
				tcp_link = TCPLink.getInstance();
				if (!Ehome_intercom.isVideoCall) {

					new Thread(new Runnable() {
						public void run() {
							byte[] vCmd = new byte[2];
							vCmd[0] = 0x28; // 40
							state = tcp_link.clinent_to_Server_cmd_parse(vCmd);
							// onDestroy clears handler; a reply after that has no screen.
							Handler h = handler;
							if (h != null) h.sendEmptyMessage(1);
						}
					}).start();

				} else {
					endCall();
				}

			}
		});

		doorButton = (ImageView) view.findViewById(R.id.imageOutDoor);
		// A translucent dark background behind the door icon.
		doorButton.setBackgroundColor(Color.parseColor("#30000000"));

		boolean doorcmd = false;
		System.out.println("---CallVideoFragment Ehome_intercom.isVideoCall=" + Ehome_intercom.isVideoCall);
		if (Ehome_intercom.isVideoCall) {
			System.out.println("---CallVideoFragment Ehome_intercom.isVideoCall=====");
			// The door icon and long press are only enabled when the mask bit for the mode is set:
			// 0x10 for a video call, 0x20 otherwise.
			if ((LinphoneActivity.AppSubFuncMask[0] & 0x10) != 0) {
				doorButton.setImageResource(R.drawable.d101_outdoor_open);
				doorcmd = true;
			} else {
				doorButton.setImageResource(R.drawable.d006_transparentbg);
			}
		} else {
			if ((LinphoneActivity.AppSubFuncMask[0] & 0x20) != 0) {
				doorButton.setImageResource(R.drawable.d101_outdoor_open);
				doorcmd = true;
			} else {
				doorButton.setImageResource(R.drawable.d006_transparentbg);
			}
		}

		// A long press is required, and the result comes back as handler message 0.
		if (doorcmd == true) {
			doorButton.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					LinphoneActivity.mp.start();
					new Thread(new Runnable() {
						public void run() {
							tcp_link = TCPLink.getInstance();
							byte[] vCmd = new byte[2];
							vCmd[0] = 0x12; // 18 open door
							state = tcp_link.clinent_to_Server_cmd_parse(vCmd);
							// Message 0 closes the progress dialog and confirms the door command,
							// but only if state ended as "cmd ok". onDestroy clears handler.
							Handler h = handler;
							if (h != null) h.sendEmptyMessage(0);
						}
					}).start();
					return true;
				}
			});
		}

		recordBtn = (ImageView) view.findViewById(R.id.incall_volume_record);
		// The record button is hidden and its click does nothing.
		recordBtn.setVisibility(View.GONE);
		recordBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});


		speaker = (ImageView) view.findViewById(R.id.incall_speaker_btn);
		speaker.setBackgroundResource(R.drawable.ehome_speaker_off);
		// Flips the core speaker and the icon together, using isSpeakerEnabled as the current
		// state.
		speaker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LinphoneActivity.mp.start();
				if (isSpeakerEnabled) {
					LinphoneManager.getLc().enableSpeaker(false);
					isSpeakerEnabled = false;
					speaker.setBackgroundResource(R.drawable.ehome_speaker_off);
				} else {
					LinphoneManager.getLc().enableSpeaker(true);
					speaker.setBackgroundResource(R.drawable.ehome_speaker_on);
					isSpeakerEnabled = true;
				}
			}
		});

		// Ends the call and finishes the Ehome_intercom screen if one exists.
		statusHome.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneActivity.mp.start();
				endCall();
				if (Ehome_intercom.getInstance() != null) {
					Ehome_intercom.getInstance().finish();
				}
			}
		});
		statusElevator = (ImageView) view.findViewById(R.id.InCallStatusBarElevator);
		statusBarShield = (ImageView) view.findViewById(R.id.InCallStatusBarShield);
		// The first lookup reuses the elevator id, so the elevator icon is hidden along with the
		// media, message, temperature and USB icons.
		ImageView statusMedia = (ImageView) view.findViewById(R.id.InCallStatusBarElevator);
		statusMedia.setVisibility(View.GONE);
		statusMedia = (ImageView) view.findViewById(R.id.InCallStatusBarMedia);
		statusMedia.setVisibility(View.GONE);
		statusMedia = (ImageView) view.findViewById(R.id.InCallStatusBarMsg);
		statusMedia.setVisibility(View.GONE);
		statusMedia = (ImageView) view.findViewById(R.id.InCallStatusBarTemprature);
		statusMedia.setVisibility(View.GONE);
		statusMedia = (ImageView) view.findViewById(R.id.InCallStatusBarUSB);
		statusMedia.setVisibility(View.GONE);
		InCallStatusBarSignal = (ImageView) view.findViewById(R.id.InCallStatusBarSignal);
		checkdoorstate();

		// Only shows a local confirmation dialog; no command is sent.
		statusElevator.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LinphoneActivity.mp.start();
				Builder bb;
				bb = new Builder(CallVideoFragment.this.getActivity());
				bb.setTitle("呼叫電梯");
				bb.setMessage("已呼叫電梯。");
				bb.setNeutralButton("確定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				bb.show();
			}
		});

		volumeUp = (ImageView) view.findViewById(R.id.incall_volume_up);
		volumeDown = (ImageView) view.findViewById(R.id.incall_volume_down);
		volumeDisplay = (ImageView) view.findViewById(R.id.incall_volume_display);

		volumeUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneActivity.mp.start();
				// Both the ring and voice-call streams change by one step. The icon is then read
				// back from the ring stream.
				audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
				audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
				changeVolumeDisplay();
			}
		});
		volumeDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneActivity.mp.start();
				audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, AudioManager.FLAG_VIBRATE);
				audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_VIBRATE);
				changeVolumeDisplay();
			}
		});


		videoCallBtn = (ImageView) view.findViewById(R.id.incall_door_call);
		cameraSelectionBtn = (ImageView) view.findViewById(R.id.incall_camera);

		LinphoneActivity.mp.start();
		// Both modes start with the speaker off. A video call unmutes the mic and shows the player
		// panel; monitor mode mutes the mic and hides it.
		if (Ehome_intercom.isVideoCall) {
			hangUpButton.setBackgroundResource(R.drawable.d106_outdoor_hookon);
			LinphoneManager.getLc().enableSpeaker(false);
			LinphoneManager.getLc().muteMic(false);
			view.findViewById(R.id.imagePlayerr).setVisibility(View.VISIBLE);
			videoCallBtn.setBackgroundResource(R.drawable.d002_videocall);
			cameraSelectionBtn.setBackgroundResource(R.drawable.d002_videoselup);
		} else {
			hangUpButton.setBackgroundResource(R.drawable.d100_outdoor_monitoroopen);
			LinphoneManager.getLc().enableSpeaker(false);
			LinphoneManager.getLc().muteMic(true);
			view.findViewById(R.id.imagePlayerr).setVisibility(View.GONE);
			videoCallBtn.setBackgroundResource(R.drawable.d002_videocallup);
			cameraSelectionBtn.setBackgroundResource(R.drawable.d002_videosel);
		}

		// These two buttons do nothing beyond calling LinphoneActivity.mp.start().
		videoCallBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneActivity.mp.start();
				
			}
		});
		cameraSelectionBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneActivity.mp.start();
			}

		});
		// The door and hang-up buttons share a width of ratio * 150 and 35% of the screen height.
		// With a 600-pixel display that is 262 by 210.
		int icon_width = (int) (ratio * 150);
		doorButton.getLayoutParams().width = icon_width;
		doorButton.getLayoutParams().height = (int) (dm_h * 0.35);

		hangUpButton.getLayoutParams().width = icon_width;
		hangUpButton.getLayoutParams().height = (int) (dm_h * 0.35);

		ViewGroup.LayoutParams rparams = ((LinearLayout) view.findViewById(R.id.imagePlayerr)).getLayoutParams();
		// Matches the player panel width to the 4:3 frame width.
		rparams.width = (int) (ratio * 320);
		changeVolumeDisplay();
	}


	/**
	 * Posts to the UI thread, so it can be called from any thread. door_state false shows the
	 * closed icon; otherwise the open icon.
	 */
	public void checkdoorstate() {
		System.err.printf("---VideoCallFragment:checkdoorstate LinphoneActivity.door_state=" + LinphoneActivity.door_state);

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (LinphoneActivity.door_state == false)
					InCallStatusBarSignal.setImageResource(R.drawable.b20_doorclose);
				else
					InCallStatusBarSignal.setImageResource(R.drawable.b20_dooropen);
			}
		});
	}
	/**
	 * Shows the red shield when getProtectState returns "0" and the green one for any other value.
	 * Nothing happens if there is no TCPLink or another view is current.
	 */
	public void topProtectCheck() {
		tcp_link = TCPLink.getInstance();
		if (tcp_link == null) return;
		if (tcp_link.currentView == 5) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (tcp_link.getProtectState().equals("0")) {
						statusBarShield.setImageResource(R.drawable.b03_protectred);
					} else {
						statusBarShield.setImageResource(R.drawable.b01_protectgreen);
					}
					statusBarShield.invalidate();
				}
			});

		}
	}

	ImageView connectionInCallStatusBar;

	/**
	 * Sets state from the link switch: "cmd ok" when the link exists and link_sw is true,
	 * otherwise "no link". The connection icon is set to connected either way.
	 */
	public void checkConnection() {
		tcp_link = TCPLink.getInstance();
		connectionInCallStatusBar.setImageResource(R.drawable.led_connected);
		state = "no link";
		if (tcp_link != null && tcp_link.link_sw == true) {
			connectionInCallStatusBar.setImageResource(R.drawable.led_connected);
			state = "cmd ok";
		}
	}
	
	/**
	 * Set in onCreateView and reset by a successful message 1.
	 */
	long m_time;
	/**
	 * Marks the end as user-initiated, sends the end command on a worker thread if a link exists,
	 * and hangs up locally without waiting for the reply.
	 */
	private void endCall() {
		System.err.printf("---VideoCallFragment:endCall\n");
		nouser_endcall = true;
		tcp_link = TCPLink.getInstance();
		if (tcp_link != null) {
			new Thread(new Runnable() {
				public void run() {
					tcp_link = TCPLink.getInstance();
					byte[] vCmd = new byte[2];
					vCmd[0] = 0x34; // 52 end call
					tcp_link.clinent_to_Server_cmd_parse(vCmd);
				}
			}).start();
		}
		System.err.printf("---CallVideoFragment:run hangUp t1\n");
		hangUp();
	}
	
	/**
	 * Ends the current call if there is one, else the conference if one is active, else every
	 * call.
	 */
	private void hangUp() {
		System.err.printf("---CallVideoFragment:hangUp\n");
		LinphoneCore lc =LinphoneManager.getLc();
		LinphoneCall currentCall = lc.getCurrentCall();

		if (currentCall != null) {
			lc.terminateCall(currentCall);
		} else if (lc.isInConference()) {
			lc.terminateConference();
		} else {
			lc.terminateAllCalls();
		}
	}
	
	/**
	 * Needs audioManager from onCreateView, so it runs no earlier than ehomeUiInit.
	 */
	public void changeVolumeDisplay() {

		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		System.out.printf("TCPLink:CallvideoFragment:changeVolumeDisplay max=%d currentVolume=%d\n", max, currentVolume);
		// Picks the icon from the ring stream only. On the 15-step scale every value maps to an
		// icon.
		if (max >= 15) {
			// For a ring maximum of 15 or more: 13 and up is high, 9–12 high-medium, 5–8 medium,
			// 2–4 low-medium, 1 low and 0 mute. Volume 10 shows high-medium.
			if (currentVolume >= 13) volumeDisplay.setImageResource(R.drawable.ehome_volume_high);
			else if (currentVolume >= 9 && currentVolume < 13) volumeDisplay.setImageResource(R.drawable.ehome_volume_high_m);
			else if (currentVolume < 9 && currentVolume >= 5) volumeDisplay.setImageResource(R.drawable.ehome_volume_medium);
			else if (currentVolume < 5 && currentVolume >= 2) volumeDisplay.setImageResource(R.drawable.ehome_volume_low_m);
			else if (currentVolume == 1) volumeDisplay.setImageResource(R.drawable.ehome_volume_low);
			else if (currentVolume == 0) volumeDisplay.setImageResource(R.drawable.ehome_volume_mute);
		} else {
			// Smaller scales use 7 and up, 5–6, 3–4, 2, 1 and 0. With a maximum of 7, volume 4
			// shows medium.
			if (currentVolume >= 7) volumeDisplay.setImageResource(R.drawable.ehome_volume_high);
			else if (currentVolume >= 5 && currentVolume < 7) volumeDisplay.setImageResource(R.drawable.ehome_volume_high_m);
			else if (currentVolume < 5 && currentVolume >= 3) volumeDisplay.setImageResource(R.drawable.ehome_volume_medium);
			else if (currentVolume == 2) volumeDisplay.setImageResource(R.drawable.ehome_volume_low_m);
			else if (currentVolume == 1) volumeDisplay.setImageResource(R.drawable.ehome_volume_low);
			else if (currentVolume == 0) volumeDisplay.setImageResource(R.drawable.ehome_volume_mute);
		}
	}
}
