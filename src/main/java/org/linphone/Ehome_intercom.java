/*
 * Runs an intercom screen that shows a status bar and door, camera, video-call and audio-call
 * buttons, and talks to a home unit over TCPLink and SIP. onCreate chooses which controls are
 * visible and clickable from bits of LinphoneActivity.AppMainFuncMask[1] and AppSubFuncMask[0],
 * starts a once-a-second clock thread and builds a Handler. Worker threads send two-byte TCPLink
 * commands, store the reply string in the shared field state, and post message 0 (the long-press
 * door command) or 1 (a camera call) to that Handler. Call buttons dial through LinphoneManager,
 * set LinphoneActivity.sipusestate and take a wake lock that onDestroy releases.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.ehome.network.TCPLink;

/**
 * One onClick serves every clickable view, so each button is told apart only by its view id in the
 * switch.
 */
public class Ehome_intercom extends Activity implements View.OnClickListener{
	private ImageView audioCall, videoCall, statusBarMsg, statusBarShield, statusBarHome, statusBarConnection, statusBarElevator, videoCallBtn, cameraSelectionBtn, doorBtn;
	/**
	 * Reassigned from TCPLink.getInstance() in several methods and may be null; only
	 * topProtectCheck and checkConnection_run test for null.
	 */
	private TCPLink tcp_link;
	private TextView IntercomBarDate, IntercomBarTime, EHomeSecondtextView3;
	private LinearLayout callAndCamera;

	/**
	 * Cleared in onCreate and by the video call, and set only when the audio button places a call.
	 */
	public static boolean isAudioOnlyCall = true;
	/**
	 * True for video-call mode and false for camera mode; onClick ignores the call/camera button
	 * while it is true.
	 */
	public static boolean isVideoCall = true;
	/**
	 * Scale from a 240-pixel-high design frame to 70% of the screen height. For a screen 800
	 * pixels high, frameHeight is 560 and ratio is about 2.333.
	 */
	private double ratio;
	private SharedPreferences Ehome_pref;
	/**
	 * sendVideo is set by the video button from pref_videoClose; pref_videoClose is read once in
	 * onCreate.
	 */
	public static boolean sendVideo, pref_videoClose;
	/**
	 * Last reply string from clinent_to_Server_cmd_parse. Worker threads write it, and the handler
	 * and the long-press read it. The initial "no link" counts as a failure everywhere it is
	 * tested.
	 */
	private String state = "no link";
	/**
	 * True while the progress dialog is up, so a second ShowProgressDialog only shows "Busy..".
	 */
	private boolean dialog_sw = false;
	private TextView labCallState;
	/**
	 * originalValue holds pref_videoClose as it was before a camera or video call, for
	 * recoverValue to write back. disableEverything is true for 1.5 s after each onResume.
	 */
	private boolean originalValue = false, disableEverything = false;
    private Handler handler;
    private ImageView IntercomBarSignal;
	/**
	 * Set at the end of onCreate's view setup and cleared in onDestroy, so other code sees null
	 * when no screen is live.
	 */
	private static Ehome_intercom ehome_intercom;
	SharedPreferences pref;
	ProgressDialog myDialog = null;
    /**
     * Null whenever no lock is held, which is what poweron and poweroff test.
     */
    PowerManager.WakeLock wakelock = null;
	String LinphoneActivitymsg="";
	/**
	 * When true at onResume, one camera-error toast is shown, command 0x34 is sent, and the flag
	 * is cleared.
	 */
	static boolean show_call_error_message=false;

    /**
     * Returns null before onCreate assigns it and after onDestroy.
     */
    public static        Ehome_intercom getInstance(){
        return ehome_intercom;
    }


	/**
	 * Setup order matters: the layout is set first, then uiInit looks up the views, and only after
	 * that are the buttons enabled, the masks applied and the listeners attached.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v("Ehome_intercom", "onCreate currentView="+TCPLink.currentView);
		show_call_error_message=false;
        LinphoneActivity.sipusestate = false;

		super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ehome_intercom);
        // May be null if no link exists yet; later checks fetch it again.
        tcp_link = TCPLink.getInstance();
        isAudioOnlyCall = false;
        Ehome_pref = getSharedPreferences("ehome_preferences", MODE_PRIVATE);
    	pref_videoClose = Ehome_pref.getBoolean("pref_videoClose", false);
		Log.v("Ehome_intercom", "onCreate pref_videoClose="+pref_videoClose);
    	// Must run before the setEnabled calls below, which use the views it looks up.
    	uiInit();
		ehome_intercom = this;

    	videoCall.setEnabled(true);
    	audioCall.setEnabled(true);
		// Stays disabled until onResume enables it or handler message 1 re-enables it.
		callAndCamera.setEnabled(false);
		isVideoCall = true;
		IntercomBarTime = (TextView)findViewById(R.id.IntercomBarTime);
		IntercomBarDate = (TextView)findViewById(R.id.IntercomBarDate);
		EHomeSecondtextView3 = (TextView)findViewById(R.id.EHomeSecondtextView3);
		IntercomBarSignal = (ImageView)findViewById(R.id.IntercomBarSignal);

		ImageView IntercomBarMedia = (ImageView)findViewById(R.id.IntercomBarMedia);
		IntercomBarMedia.setVisibility(View.GONE);

		ImageView IntercomBarElevator = (ImageView)findViewById(R.id.IntercomBarElevator);
		IntercomBarElevator.setVisibility(View.GONE);

		ImageView IntercomBarTemprature = (ImageView)findViewById(R.id.IntercomBarTemprature);
		IntercomBarTemprature.setVisibility(View.GONE);

		ImageView IntercomBarUSB = (ImageView)findViewById(R.id.IntercomBarUSB);
		IntercomBarUSB.setVisibility(View.GONE);


		// Sets the door icon from LinphoneActivity.door_state once; nothing else in this screen
		// repaints it.
		checkdoorstate();
		// Refreshes the bar clock once a second until this screen is destroyed. timeRefresh hands
		// the view work to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!isDestroyed()) {
					try {
						timeRefresh();
						Thread.sleep(1*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		
        // Created on the main thread, so handleMessage runs there and may touch views. Message 0
        // carries the door command's result and message 1 starts a camera call.
        handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
		    	System.err.println("Ehome_intercom:handleMessage state="+state);
		    	System.err.println("Ehome_intercom:handleMessage msg.what="+msg.what);
				
				// Every message except 0 needs state to be "cmd ok". Otherwise the progress dialog
				// is closed and the network-error toast is shown.
				if(!state.equals("cmd ok") && msg.what != 0){
					getInstance().closeProgressDialog();
					Toast.makeText(Ehome_intercom.this, "網路錯誤,請檢查網路", Toast.LENGTH_SHORT).show();
					return;
				}
				switch(msg.what) {
					case 0:
						// The same four failure replies tested by the long-press and
						// checkConnection_run; any other reply counts as success.
						if(state.equals("cmd error") || state.equals("link error") || state.equals("no link") || state.equals("time out")){
							Toast.makeText(Ehome_intercom.this, "網路錯誤,請檢查網路", Toast.LENGTH_SHORT).show();
							// After a failure, refreshes the shield and connection icons so the
							// status bar reflects the broken link.
							checkTopIcon();
						}
						else{
							Toast.makeText(Ehome_intercom.this, "執行開門命令", Toast.LENGTH_SHORT).show();
						}
						closeProgressDialog();
						break;
						
					case 1:
						
						// The camera call is placed only on a high-bandwidth connection; otherwise
						// a toast explains why nothing happens.
						boolean isLowBandwidthConnection = !LinphoneUtils.isHightBandwidthConnection(LinphoneService.instance().getApplicationContext());
						System.err.println("isLowBandwidthConnection="+isLowBandwidthConnection);
						
						if (!isLowBandwidthConnection) {
			                // Saves the old pref_videoClose, then forces it and
			                // pref_intercom_enable_video to true before dialing. Nothing here
			                // restores it; recoverValue does.
			                originalValue = Ehome_pref.getBoolean("pref_videoClose", true);
			               	Ehome_pref.edit().putBoolean("pref_videoClose", true).commit();
			               	Ehome_pref.edit().putBoolean("pref_intercom_enable_video", true).commit();
			               	System.err.println("LinphoneManager.getLc().getCurrentCall()="+LinphoneManager.getLc().getCurrentCall());
							// Dials only when no call is active, so a repeated request does not
							// start a second call.
							if(LinphoneManager.getLc().getCurrentCall() == null) {
								// With pref_is_p2p the address is "sip:" plus the stored IP;
								// otherwise it is the stored SIP name, "@", and the domain from
								// pref, which the click that sent this message has loaded.
								if (Ehome_pref.getBoolean("pref_is_p2p", false)) {
					        		LinphoneManager.getInstance().heroNewOutgoingCall("sip:"+Ehome_pref.getString("pref_ehome_ip", ""), true, true);
								} else {
					        		LinphoneManager.getInstance().heroNewOutgoingCall(Ehome_pref.getString("pref_ehome_sip_name", "")+"@"+pref.getString("pref_domain_key", ""), true, true);
								}
							}
						} else {
							Toast.makeText(Ehome_intercom.this, "無法建立影像連接，網路品質：差", Toast.LENGTH_SHORT).show();
						}
						// Re-enables the button that the click disabled, on the low-bandwidth path
						// as well.
						callAndCamera.setEnabled(true);
						break;
				}
				super.handleMessage(msg);
			}	
		};

		// Tablet sizing. With an 800 by 1280 screen: frameHeight is 560 and ratio about 2.333, so
		// the frame is about 746 wide; the door button is 350 wide and 280 high; the video and
		// audio buttons are 350 wide and 140 high each.
		if(LinphoneActivity.m_isTablet) {
			DisplayMetrics outMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
			double realHeight = outMetrics.heightPixels;
			int realWidth = outMetrics.widthPixels;
			double frameHeight = 0.7d*realHeight;
			ratio = frameHeight/240;
			LinearLayout IntercombarBg = (LinearLayout)findViewById(R.id.intercomFakeFrame);
			ViewGroup.LayoutParams params = IntercombarBg.getLayoutParams();
			ViewGroup.LayoutParams paramsDoorBtn = doorBtn.getLayoutParams();
			ViewGroup.LayoutParams paramsVideoCall = videoCall.getLayoutParams();
			ViewGroup.LayoutParams paramsAudioCall = audioCall.getLayoutParams();
			params.width = (int)(320*ratio);
			params.height = (int)frameHeight;
			paramsDoorBtn.width = (int)(150*ratio);
			paramsDoorBtn.height = (int)(realHeight*0.35);
			paramsVideoCall.width = (int)(150*ratio);
			paramsVideoCall.height = paramsDoorBtn.height/2;
			paramsAudioCall.width = (int)(150*ratio);
			paramsAudioCall.height = paramsVideoCall.height;

			IntercombarBg.setLayoutParams(params);
			doorBtn.setLayoutParams(paramsDoorBtn);
			videoCall.setLayoutParams(paramsVideoCall);
			audioCall.setLayoutParams(paramsAudioCall);
		}

		// Each clear bit of AppMainFuncMask[1] hides one status-bar item: 1 home, 2 message, 4
		// connection, 8 shield, 0x10 the clock texts. INVISIBLE keeps their layout space.
		byte bit;
		bit=1;
		if( (LinphoneActivity.AppMainFuncMask[1] & bit) ==0) {
			statusBarHome.setVisibility(View.INVISIBLE);
		}

		bit=2;
		if( (LinphoneActivity.AppMainFuncMask[1] & bit)==0) {
			statusBarMsg.setVisibility(View.INVISIBLE);
		}

		bit=4;
		if( (LinphoneActivity.AppMainFuncMask[1] & bit)==0) {
			statusBarConnection.setVisibility(View.INVISIBLE);
		}

		bit=8;
		if( (LinphoneActivity.AppMainFuncMask[1] & bit)==0) {
			statusBarShield.setVisibility(View.INVISIBLE);
		}


		bit=0x10;
		if( (LinphoneActivity.AppMainFuncMask[1] & bit)==0) {
			IntercomBarTime.setVisibility(View.INVISIBLE);
			IntercomBarDate.setVisibility(View.INVISIBLE);
			EHomeSecondtextView3.setVisibility(View.INVISIBLE);
		}


		// The door button starts with the transparent image, and gets the open-door image only
		// when the current mode's bit allows a door command.
		doorBtn.setBackgroundColor(Color.parseColor("#30000000"));
		doorBtn.setImageResource(R.drawable.d006_transparentbg);
		int bit2;
        System.err.printf("AppSubFuncMask[0]=0x%x\n",LinphoneActivity.AppSubFuncMask[0]);
		// Bit 2 of AppSubFuncMask[0] offers the video-call mode. Inside it, bit 4 enables the
		// video button, bit 8 the audio button, and 0x10 shows the door image.
		bit2=2;
        if( (LinphoneActivity.AppSubFuncMask[0] & bit2)==0 ){
			videoCallBtn.setVisibility(View.INVISIBLE);
		} else{
			videoCall.setBackgroundColor(Color.parseColor("#30000000"));

			bit2=4;
			if( (LinphoneActivity.AppSubFuncMask[0] & bit2)!=0 ) {
				videoCall.setOnClickListener(this);
				videoCall.setImageResource(R.drawable.ehome_video_call);
				videoCall.setVisibility(View.VISIBLE);
			}

			audioCall.setBackgroundColor(Color.parseColor("#30000000"));
			bit2=8;
			if( (LinphoneActivity.AppSubFuncMask[0] & bit2)!=0 ) {
				audioCall.setOnClickListener(this);
				audioCall.setImageResource(R.drawable.ehome_audio_call);
				audioCall.setVisibility(View.VISIBLE);
			}


			bit2=0x10;
			if( (LinphoneActivity.AppSubFuncMask[0] & bit2)!=0 ) {
				doorBtn.setImageResource(R.drawable.d101_outdoor_open);
			}
		}

		// Bit 1 offers camera mode. Without bit 2, the screen starts in camera mode with the call
		// buttons hidden, and bit 0x20 shows the door image there.
		bit2=1;
		if( (LinphoneActivity.AppSubFuncMask[0] & bit2)==0 ) {
			cameraSelectionBtn.setVisibility(View.INVISIBLE);
		} else{
			callAndCamera.setOnClickListener(this);
			bit2=2;
			if( (LinphoneActivity.AppSubFuncMask[0] & bit2)==0 ) {// no video call: start in camera mode
				callAndCamera.setBackgroundResource(R.drawable.d100_outdoor_monitoroopen);
				videoCallBtn.setBackgroundResource(R.drawable.d002_videocallup);
				cameraSelectionBtn.setBackgroundResource(R.drawable.d002_videosel);
				isVideoCall = false;
				videoCall.setVisibility(View.INVISIBLE);
				audioCall.setVisibility(View.INVISIBLE);

				bit2=0x20;
				if( (LinphoneActivity.AppSubFuncMask[0] & bit2)!=0 ) {
					doorBtn.setImageResource(R.drawable.d101_outdoor_open);
				}
			}
		}

		// 0x30 installs the long-press when either mode allows the door command; each press then
		// checks the bit for the current mode.
		bit2=0x30;
		if((LinphoneActivity.AppSubFuncMask[0]&bit2) != 0 ) {
			doorBtn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long-press in a mode whose bit is clear returns true without sending
					// anything, so the press is consumed and nothing follows.
					if(isVideoCall && (LinphoneActivity.AppSubFuncMask[0]&0x10)==0) {
						return true;
					} else if(!isVideoCall && (LinphoneActivity.AppSubFuncMask[0]&0x20)==0) {
						return true;
					}
					// checkConnection returns before its worker thread writes state, so the check
					// below reads the reply from an earlier connection check ("no link" before any).
					checkConnection();
					if (state.equals("cmd error") || state.equals("link error") || state.equals("no link") || state.equals("time out")) {
						Toast.makeText(Ehome_intercom.this, "未連接Ehome主機,請確認連線正常", Toast.LENGTH_SHORT).show();
					} else {//linking success
						// Shown before the worker starts; handler message 0 closes it.
						ShowProgressDialog();
						new Thread(new Runnable() {
							public void run() {
								byte[] input = new byte[2];
								// The second byte stays zero. The reply replaces state and is
								// reported through message 0, whose case decides the toast.
								input[0] = (byte) 0x12;
								state = tcp_link.clinent_to_Server_cmd_parse(input);
								// onDestroy clears handler; a reply after that has no screen.
								Handler h = handler;
								if(h != null) h.sendEmptyMessage(0);
							}
						}).start();
					}
					return true;
				}
			});
		}
	}

	/**
	 * The time, date and weekday are all formatted in Asia/Shanghai, so they agree near midnight.
	 */
	public void timeRefresh() {
		// Called from the clock thread, so the view updates are posted to the UI thread.
		// Formatters are made per call rather than shared across threads; the time looks like "09
		// : 05 : 03 ".
		this.runOnUiThread(new Runnable() {
			public void run() {
				Date now = new Date();
				SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH : mm : ss");
				SimpleDateFormat mSimpleDateFormat2 = new SimpleDateFormat("yyyy / MM / dd");
				SimpleDateFormat mSimpleDateFormat3 = new SimpleDateFormat("E");
				mSimpleDateFormat2.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
				mSimpleDateFormat3.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
				String week = mSimpleDateFormat3.format(now);

				mSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));

				String finalTime = mSimpleDateFormat.format(new java.util.Date());
				String date = mSimpleDateFormat2.format(new java.util.Date());

				IntercomBarTime.setText(finalTime + " ");
				IntercomBarDate.setText(date + " ");
				EHomeSecondtextView3.setText(week + " ");
			}
		});
	}

    /**
     * The shield comes from the protect state TCPLink already holds. The connection check then
     * runs on its own thread and updates the LED later.
     */
    public void checkTopIcon(){
		topProtectCheck();
		checkConnection();
    }

	public void onResume() {
		Log.v("Ehome_intercom", "onResume TCPLink.currentView="+TCPLink.currentView);
		super.onResume();
		// currentView is reset to 0 on every resume, and LinphoneActivity.m_NewOutgoingCall is
		// cleared.
		TCPLink.currentView=0;
		LinphoneActivity.m_NewOutgoingCall=false;

		// One-shot: the flag is cleared before the toast and the 0x34 command, which is sent on
		// the calling thread.
		if(show_call_error_message){
			show_call_error_message=false;
			Toast.makeText(this, "影像監視無法開啟影像", Toast.LENGTH_SHORT).show();
			TCPLink instance=TCPLink.getInstance();
			if(instance!=null){
				Log.v("Ehome_intercom", "AudioCallFragment:run InCallActivity hangUp check");
				byte[] input = new byte[2];
				input[0] = 0x34;
				instance.clinent_to_Server_cmd_parse(input);
			}
		}

		// When currentView reads 99, it is changed to 66 and the screen finishes without the
		// re-enable steps below.
		if(TCPLink.currentView==99){
			TCPLink.currentView=66;
			LinphoneActivity.sipusestate = false;
			System.err.println("TCPLink: t3 LinphoneActivity.sipusestate="+LinphoneActivity.sipusestate);
			this.finish();
			return;
		}

        LinphoneActivity.sipusestate = false;
		System.err.println("TCPLink:Ehome_intercom onResume LinphoneActivity.sipusestate="+LinphoneActivity.sipusestate);

        // Re-enables the buttons that a click disabled before leaving for a call.
        videoCall.setEnabled(true);
    	audioCall.setEnabled(true);
    	callAndCamera.setEnabled(true);

    	checkTopIcon();
    	disableElementsTemp();
	}
	
	public void onStart() {
		Log.v("Ehome_intercom", "onStart");
		super.onStart();
	}

	/**
	 * Sends 0x18 on the calling thread, only logs the reply, then paints the shield from
	 * getProtectState, red for "0" and green otherwise, with a toast.
	 */
	public void ProtectCheck() {
		byte[] input = new byte[2];
		input[0] = 0x18;
		String protectState = tcp_link.clinent_to_Server_cmd_parse(input);
		Log.v("Ehome_intercom", "ProtectCheck:"+protectState);
    	if (tcp_link.getProtectState().equals("0")) {
			statusBarShield.setImageResource(R.drawable.b03_protectred);
			Toast.makeText(getApplicationContext(), "protectCheck = " + "0 ", Toast.LENGTH_SHORT).show();
		} else {
			statusBarShield.setImageResource(R.drawable.b01_protectgreen);
			Toast.makeText(getApplicationContext(), "protectCheck = " + "1 ", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sends no command; it repaints the shield from whatever protect state TCPLink already holds,
	 * so it is cheap enough to run on every resume.
	 */
	public void topProtectCheck() {
		Log.v("Ehome_intercom", "topProtectCheck");
		tcp_link = TCPLink.getInstance();
		if(tcp_link == null) {
			Log.v("Ehome_intercom", "topProtectCheck tcp_link==null");
			return;
		}	
    	this.runOnUiThread(new Runnable() {
            public void run() {
		    	if (tcp_link.getProtectState().equals("0")) {
					statusBarShield.setImageResource(R.drawable.b03_protectred);
				} else {
					statusBarShield.setImageResource(R.drawable.b01_protectgreen);
				}
            }
    	});
	}
	
	/**
	 * Door closed (door_state false) shows the closed image, anything else the open image.
	 */
	public void checkdoorstate() {
	    System.err.printf("checkdoorstate LinphoneActivity.door_state="+LinphoneActivity.door_state);
    	this.runOnUiThread(new Runnable() {
            public void run() {
    		    if(LinphoneActivity.door_state==false ){
    		    	IntercomBarSignal.setImageResource(R.drawable.b20_doorclose);
    	    	} else{
    	    		IntercomBarSignal.setImageResource(R.drawable.b20_dooropen);
    	    	}
            }
    	});
	}
	
	/**
	 * Starts a fresh thread for each call, and each one writes state when its reply arrives.
	 */
	public void checkConnection() {
		new Thread(new Runnable() {
			public void run() {
				checkConnection_run();
			}
		}).start();
	}
	/**
	 * Sends 0x11 and stores the reply in state. A failure reply or LinphoneActivity.isConnected
	 * being false shows led_error; otherwise led_connected is shown.
	 */
	public void checkConnection_run() {
		Log.v("Ehome_intercom", "checkConnection");
		if(tcp_link == null) {
			Log.v("Ehome_intercom", "checkConnection tcp_link == null");
			return;
		}
		byte[] input = new byte[2];
		input[0] = 0x11;
		state = tcp_link.clinent_to_Server_cmd_parse(input);
		
		if (state.equals("cmd error") || state.equals("link error") || state.equals("no link") || state.equals("time out") || (!LinphoneActivity.isConnected)) {
		    Log.v("Ehome_intercom", "checkConnection LinphoneActivity.isConnected="+LinphoneActivity.isConnected+" "+state);
			this.runOnUiThread(new Runnable() {
	            public void run() {
		    		statusBarConnection.setImageResource(R.drawable.led_error);
	            }
	    	});
		} else {
			if(LinphoneActivity.isConnected) {
				this.runOnUiThread(new Runnable() {
		            public void run() {
			    		statusBarConnection.setImageResource(R.drawable.led_connected);
		            }
		    	});
			}
		} 
	}
	/**
	 * Reads only LinphoneActivity.isConnected and sends no command, unlike checkConnection_run.
	 */
	public void changeConnectionStatus() {
	    Log.v("Ehome_intercom", "changeConnectionStatus");
		tcp_link = TCPLink.getInstance();
		this.runOnUiThread(new Runnable() {
            public void run() {
		    	if (LinphoneActivity.isConnected) {
					statusBarConnection.setImageResource(R.drawable.led_connected);				
				} else {
					statusBarConnection.setImageResource(R.drawable.led_error);
				}
            }
    	});
	}
	
    /**
     * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it on; it is
     * acquired without a timeout and held until poweroff.
     */
    public void poweron(){
	    Log.v("Ehome_intercom", "poweron");
	    if(wakelock != null) return;	// already held; poweroff releases the one lock
	    PowerManager pm = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
		wakelock=pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake it up");
		wakelock.acquire();
    }
    /**
     * Calls touchevent only when notoucheventforSIP is false and the link is connected; otherwise
     * it just clears notoucheventforSIP. Nulling the lock afterwards lets a later poweron acquire
     * a new one.
     */
    public void poweroff(){
	    Log.v("Ehome_intercom", "poweroff");
	    if(wakelock != null){
	    	Log.v("Ehome_intercom", "LinphoneActivity.notoucheventforSIP:"+LinphoneActivity.notoucheventforSIP);
		    if(!LinphoneActivity.notoucheventforSIP){
			    if(LinphoneActivity.isConnected) {
			    	touchevent();
			    }
		    }
		    else{
		    	LinphoneActivity.notoucheventforSIP=false;
		    }
			wakelock.release();
    		wakelock = null;
	    }
    }
    
	/**
	 * Looks up the views and wires the status-bar, mode-select and elevator clicks. The call
	 * buttons and the call/camera button get listeners only in onCreate, depending on the masks.
	 */
	private void uiInit() {
		callAndCamera         = (LinearLayout) findViewById(R.id.intercom_call_button);
		videoCall             = (ImageView) findViewById(R.id.intercom_video_call);
		audioCall             = (ImageView) findViewById(R.id.intercom_audio_call);
		doorBtn               = (ImageView) findViewById(R.id.intercomDoorBtn);
		statusBarShield	      = (ImageView) findViewById(R.id.IntercomBarShield);
		statusBarConnection	  = (ImageView) findViewById(R.id.IntercomBarConnection);
		statusBarHome	      = (ImageView) findViewById(R.id.IntercomBarHome);
		statusBarElevator	  = (ImageView) findViewById(R.id.IntercomBarElevator);
		videoCallBtn	  	  = (ImageView) findViewById(R.id.intercom_door_call);
		cameraSelectionBtn	  = (ImageView) findViewById(R.id.intercom_camera);
		labCallState = (TextView)findViewById(R.id.labCallState);
		labCallState.setText("");

		statusBarMsg	      = (ImageView) findViewById(R.id.IntercomBarMsg);


		statusBarMsg.setOnClickListener(this);
		statusBarHome.setOnClickListener(this);
		statusBarElevator.setOnClickListener(this);
		videoCallBtn.setOnClickListener(this);
		cameraSelectionBtn.setOnClickListener(this);
	}

	/**
	 * In video-call mode, clicks on the call/camera container are dropped before anything else
	 * runs.
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.intercom_call_button && isVideoCall) return;
		if(LinphoneActivity.mp!=null){
			LinphoneActivity.mp.start();
		}
		// Reloaded on every click; handler message 1 uses this same field for the domain.
		pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		tcp_link = TCPLink.getInstance();
		switch (v.getId()) {
		case R.id.IntercomBarHome:
			Log.v("Ehome_intercom", "R.id.IntercomBarHome");
			LinphoneActivity.sipusestate = false;
			finish();
			break;
			

		// The intercom screen finishes before the message screen starts, so it is not kept
		// underneath.
		case R.id.IntercomBarMsg:
			finish();
			Intent i = new Intent();
			i.setClass(this, Ehome_msg.class);
			startActivity(i);
			break;

		case R.id.IntercomBarElevator:
			ShowMsgDialog("已呼叫電梯");
			break;

		case R.id.intercom_audio_call:
			audioCall.setEnabled(false);
			Log.v("Ehome_intercom", "R.id.intercom_audio_call");
			if(LinphoneManager.getLc().getCurrentCall() == null) {
				isAudioOnlyCall = true;
				pref.edit().putBoolean("pref_video_enable_key", false).commit();
				if (Ehome_pref.getBoolean("pref_is_p2p", false)) {
	        		LinphoneManager.getInstance().heroNewOutgoingCall("sip:"+Ehome_pref.getString("pref_ehome_ip", ""), false, false);
				} else {
	        		LinphoneManager.getInstance().heroNewOutgoingCall(Ehome_pref.getString("pref_ehome_sip_name", "")+"@"+pref.getString("pref_domain_key", ""), false, false);
				}
	            if(LinphoneActivity.getInstance()!=null)
					LinphoneActivity.getInstance().sipusestate_stopdown();
	            LinphoneActivity.sipusestate = true;
				System.err.println("TCPLink: t5 LinphoneActivity.sipusestate="+LinphoneActivity.sipusestate);
				poweron();
			}
			pref.edit().putBoolean("pref_video_enable_key", true).commit();
			break;

		// Sets state to "cmd ok" before posting message 1, so the handler's reply check lets the
		// camera call through.
		case R.id.intercom_call_button:
			callAndCamera.setEnabled(false);
			Log.v("Ehome_intercom", "R.id.intercom_call_button");
			new Thread(new Runnable() {
				public void run() {
					state = "cmd ok";
					handler.sendEmptyMessage(1);
				}
			}).start();
            if(LinphoneActivity.getInstance()!=null)
            LinphoneActivity.getInstance().sipusestate_stopdown();
            LinphoneActivity.sipusestate = true;
			System.err.println("TCPLink: t6 LinphoneActivity.sipusestate="+LinphoneActivity.sipusestate);
			poweron();
			
			break;
			
		// Camera mode: the selector images swap, and the door image follows bit 0x20. The mode
		// itself changes only when no call is active.
		case R.id.intercom_camera:
			Log.v("Ehome_intercom", "R.id.intercom_camera");
			videoCallBtn.setBackgroundResource(R.drawable.d002_videocallup);
			cameraSelectionBtn.setBackgroundResource(R.drawable.d002_videosel);
			if( (LinphoneActivity.AppSubFuncMask[0] &0x20)==0 ) {
				doorBtn.setImageResource(R.drawable.d006_transparentbg);
			} else{
				doorBtn.setImageResource(R.drawable.d101_outdoor_open);
			}
			if(LinphoneManager.getLc().getCurrentCall() == null) {
				//enable buttons
				callAndCamera.setEnabled(true);

				isVideoCall = false;
				callAndCamera.setBackgroundResource(R.drawable.d100_outdoor_monitoroopen);
				videoCall.setVisibility(View.INVISIBLE);
				audioCall.setVisibility(View.INVISIBLE);
			}
			break;
			
		// Video-call mode: the door image follows bit 0x10. The call buttons come back only when
		// no call is active.
		case R.id.intercom_door_call:
			Log.v("Ehome_intercom", "R.id.intercom_door_call");
			videoCallBtn.setBackgroundResource(R.drawable.d002_videocall);
			cameraSelectionBtn.setBackgroundResource(R.drawable.d002_videoselup);
			if( (LinphoneActivity.AppSubFuncMask[0] &0x10)==0 ) {
				doorBtn.setImageResource(R.drawable.d006_transparentbg);
			} else{
				doorBtn.setImageResource(R.drawable.d101_outdoor_open);
			}
			if(LinphoneManager.getLc().getCurrentCall() == null) {
				//enable buttons
				isVideoCall = true;
				audioCall.setEnabled(true);
				videoCall.setEnabled(true);
				
				callAndCamera.setBackgroundColor(Color.parseColor("#00000000"));
				videoCall.setVisibility(View.VISIBLE);
				audioCall.setVisibility(View.VISIBLE);
			}
			break;	
			
		// On a low-bandwidth connection the button is enabled again and no call is placed.
		case R.id.intercom_video_call:
			videoCall.setEnabled(false);
			Log.v("Ehome_intercom", "R.id.intercom_video_call");
			if( !LinphoneUtils.isHightBandwidthConnection(LinphoneService.instance().getApplicationContext())) {
				Toast.makeText(this, "無法建立影音通話，網路品質：差", Toast.LENGTH_SHORT).show();
				videoCall.setEnabled(true);
				break;
			}
			if(isVideoCall == true){
                originalValue = Ehome_pref.getBoolean("pref_videoClose", true);
               	Ehome_pref.edit().putBoolean("pref_intercom_enable_video", true).commit();
				// sendVideo is true exactly when pref_videoClose is false.
				if (!Ehome_pref.getBoolean("pref_videoClose", false))
					sendVideo = true;
				else 
					sendVideo = false;
				if(LinphoneManager.getLc().getCurrentCall() == null) {
					isAudioOnlyCall = false;
					if (Ehome_pref.getBoolean("pref_is_p2p", false)) {
		        		LinphoneManager.getInstance().heroNewOutgoingCall("sip:"+Ehome_pref.getString("pref_ehome_ip", ""), true, false);
					} else {
		        		LinphoneManager.getInstance().heroNewOutgoingCall(Ehome_pref.getString("pref_ehome_sip_name", "")+"@"+pref.getString("pref_domain_key", ""), true, false);
					}
		            if(LinphoneActivity.getInstance()!=null)
						LinphoneActivity.getInstance().sipusestate_stopdown();
		            LinphoneActivity.sipusestate = true;
					System.err.println("TCPLink: t4 LinphoneActivity.sipusestate="+LinphoneActivity.sipusestate);
					poweron();
					
				}
			}
			break;
		}
		
	}
	/**
	 * Writes back the value saved when a camera or video call started; it writes false if no call
	 * has been started since this screen was created.
	 */
	public void recoverValue() {
	    Log.v("Ehome_intercom", "recoverValue:"+originalValue);
		Ehome_pref.edit().putBoolean("pref_videoClose", originalValue).commit();
	}
	
	/**
	 * dialog_sw blocks a second dialog until closeProgressDialog clears it.
	 */
	public void ShowProgressDialog() {
		Log.v("Ehome_intercom", "ShowProgressDialog");
		if(dialog_sw) {
			Toast.makeText(this, "Busy..", Toast.LENGTH_SHORT).show();
			return;
		}
		dialog_sw = true;
		myDialog = ProgressDialog.show(this, "Link", "wait...");
	}
	
	public void closeProgressDialog() {		
		Log.v("Ehome_intercom", "closeProgressDialog");
		dialog_sw = false;
		if(myDialog != null) myDialog.dismiss();
	}
	
	/**
	 * The neutral button's listener does nothing; the dialog still closes when it is pressed.
	 */
	private void ShowMsgDialog(String msg) { 
		AlertDialog.Builder MsgDialog = new AlertDialog.Builder(this); 
		MsgDialog.setTitle("呼叫電梯");
		MsgDialog.setMessage(msg); 

		
		MsgDialog.setNeutralButton("確定", new DialogInterface.OnClickListener() { 
		   public void onClick(DialogInterface dialog, int which) { 
            
		   } 
		}); 
		
		MsgDialog.show(); 
	}
	
	 /**
	  * Back finishes this screen and consumes the key, so the default back handling does not run.
	  */
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}

	        return super.onKeyDown(keyCode, event);
	    }
	 
	 /**
	  * Each call starts its own 1500 ms timer. If two calls overlap, the first timer clears the
	  * flag early: calls at 0 s and 1 s both end with it false at 1.5 s.
	  */
	 public void disableElementsTemp() {
		disableEverything = true;
     	new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1500);      
					disableEverything = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	 }

	/**
	 * poweroff runs on a worker thread. Clearing handler makes the door worker skip its reply.
	 * Clearing the static instance makes getInstance return null, and the clock thread stops once
	 * isDestroyed is true.
	 */
	@Override
	protected void onDestroy() {
	    Log.v("Ehome_intercom", "onDestroy");
        new Thread(new Runnable() {
        public void run() {
            poweroff();
        }
    }).start();


        handler = null;
		ehome_intercom = null;
		super.onDestroy();
	}
	
	public void onStop() {
	    Log.v("Ehome_intercom", "onStop");
		super.onStop();
	}

    /**
     * Callable from any thread, since the toast is posted to the UI thread.
     */
    public void showToast(final String toast){
        runOnUiThread( new Runnable() {
            public void run() {
                Toast.makeText(Ehome_intercom.this, toast, Toast.LENGTH_SHORT).show();
            }

        } );
    }

	public void LinphoneActivity_message(int msg){
		System.err.printf("LinphoneActivity_message id=%d\n",msg);
	}

	/**
	 * Has no body, so poweroff's call to it has no effect here.
	 */
	public void touchevent(){
	}

	/**
	 * Posted through handler so the call ends on the main thread. It ends the current call, else
	 * the conference, else all calls, then finishes this screen.
	 */
	public void stopsip(){
		Log.v("Ehome_intercom", "stopsip");
		handler.post(new Runnable() {
			public void run() {
				Log.v("Ehome_intercom", "run finish");
				LinphoneCore lc = LinphoneManager.getLc();
				LinphoneCall currentCall = lc.getCurrentCall();
				if (currentCall != null) {
					lc.terminateCall(currentCall);
				} else if (lc.isInConference()) {
					lc.terminateConference();
				} else {
					lc.terminateAllCalls();
				}
				Ehome_intercom.this.finish();
			}
		});
	}

}
