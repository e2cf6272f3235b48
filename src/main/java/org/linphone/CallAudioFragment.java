/*
 * Shows the in-call screen of an intercom audio call. onCreateView inflates the layout, records
 * the creation time, unmutes the mic and builds a Handler that turns message codes 0, 1 and 2 into
 * toasts; the rest of the setup is posted to that Handler. A background thread posts a clock tick
 * every second, and the tick also hangs up after two minutes, or after six seconds with no video
 * call. Click listeners handle hang-up, speaker and volume, and a long press sends a door command
 * through TCPLink on a worker thread. onDestroy sets mHandler to null, which stops the tick thread
 * and drops late door replies.
 */
package org.linphone;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

public class CallAudioFragment extends Fragment {

	/**
	 * Creation time in milliseconds; timeRefresh measures its 6-second and 2-minute limits from
	 * this value.
	 */
	long m_time;
	/**
	 * When true, onPause also finishes the Ehome_intercom activity; the six-second no-video path
	 * clears it first so that screen stays open.
	 */
	boolean gohome=true;
	private TextView time, date, week;
	private ImageView shield, connection , elevator, home;
	private ImageView hangUpBtn , doorOpenBtn;
	private ImageView volumeUp, volumeDown, volumeDisplay;
	private ImageView InAudioCall_speaker_btn;

	private View view;
	private View.OnClickListener mOnClickListener;
	private AudioManager audioManager;
	private CallActivity incallActivityInstance;
	/**
	 * Speaker toggle state; it starts false to match the speaker-off icon set in
	 * ehomeAudioCallUiInit.
	 */
	private boolean isSpeakerEnabled = false;
	private ImageView InAudioCallStatusBarSignal;
	/**
	 * Set in onCreateView and cleared in onDestroy, so getInstance returns null before creation
	 * and after destruction.
	 */
	private static CallAudioFragment instance;
	TextView AudioTextView_display;
	/**
	 * Bound to the thread that runs onCreateView; besides delivering UI work, a non-null value
	 * tells the tick thread and the door-command thread that the fragment still exists.
	 */
	Handler mHandler;


	public static CallAudioFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.audio, container, false);
		System.out.printf("---CallAudioFragment:onCreateView\n");
		m_time = new Date().getTime();
		view = inflater.inflate(R.layout.audio, container, false); 
		
		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

		instance = this;
		//enable mic defaultly.
		LinphoneManager.getLc().muteMic(false);

		gohome=true;

		// Each message first closes the loading overlay. Code 0 reports a network error, 1 reports
		// that the door command ran and 2 reports that monitoring video could not open. The toasts
		// check getActivity because a message can arrive after the fragment is detached.
		mHandler = new Handler() {
        	@Override
			public void handleMessage(Message msg) {
        		LinphoneActivity.getInstance().closeLoadingUi();
        		switch(msg.what) {
        		case 0:
        			if(getActivity() != null) {
        				Toast.makeText(getActivity(), "網路錯誤,請檢查網路", Toast.LENGTH_SHORT).show();
        			}
        			break;
        		case 1:
        			if(getActivity() != null) {
        				Toast.makeText(getActivity(), "執行開門命令", Toast.LENGTH_SHORT).show();
        			}
        			break;
        		case 2:
        			if(getActivity() != null) {
        				Toast.makeText(getActivity(), "影像監視無法開啟影像", Toast.LENGTH_SHORT).show();
        			}
        			break;	
        		}
        	}
        };

		
	    // ehomeAudioCallUiInit must run first, because changeVolumeDisplay, bindClickListener,
	    // checkStatusIcon and timeRefresh all use the widget fields it fills.
	    mHandler.post(new Runnable() {
					public void run() {
						ehomeAudioCallUiInit();
						changeVolumeDisplay();						
						bindClickListener();
						checkStatusIcon();
						timeRefresh();
				
						
						// Bits of AppMainFuncMask[1]: 1 is home, 4 is connection, 8 is shield and
						// 16 is the clock, date and weekday. A clear bit makes the widget
						// INVISIBLE, so it keeps its place in the layout.
						if((LinphoneActivity.AppMainFuncMask[1]& 1) == 0) {				
								home.setVisibility(View.INVISIBLE);
						}
						if((LinphoneActivity.AppMainFuncMask[1]& 4) == 0) {				
							connection.setVisibility(View.INVISIBLE);
						}
						if((LinphoneActivity.AppMainFuncMask[1]& 8) == 0) {				
							shield.setVisibility(View.INVISIBLE);
						}
						if((LinphoneActivity.AppMainFuncMask[1]& 16) == 0) {				
							time.setVisibility(View.INVISIBLE);
							date.setVisibility(View.INVISIBLE);
							week.setVisibility(View.INVISIBLE);
						}
						// Three cases. With no video call, the mic is muted again and the video
						// area and both buttons are hidden. With video but no audio-only flag,
						// only the label changes. With both flags true, the label reads as a voice
						// call.
						if(Ehome_intercom.isVideoCall==false )  //影像監視無效：關閉和 分割ＵＩ
						{
							LinphoneManager.getLc().muteMic(true);
							//ImagePlayer off			
							LinearLayout img_player =(LinearLayout)view.findViewById(R.id.InAudioCallImagePlayer);		
							img_player.setVisibility(View.INVISIBLE);
							FrameLayout videoFrame=(FrameLayout)view.findViewById(R.id.InAudioCallvideoFrame);
							videoFrame.setVisibility(View.INVISIBLE);					
							hangUpBtn.setVisibility(View.INVISIBLE);
							doorOpenBtn.setVisibility(View.INVISIBLE);
							AudioTextView_display.setText("無法開啟監視功能");
						}
						else if(Ehome_intercom.isAudioOnlyCall==false)
						{  
							AudioTextView_display.setText("無影像功能");
						}
						else
						{
							AudioTextView_display.setText("語音通話");
						}
					

			}
			
	    });
		return view;
	}



	/**
	 * Looks up the widgets into fields, removes unused status icons with GONE and sizes the video
	 * frame and buttons from the screen height.
	 */
	private void ehomeAudioCallUiInit() { 
		time  =(TextView)view.findViewById(R.id.InAudioCallStatusBarTime);
		date  =(TextView)view.findViewById(R.id.InAudioCallStatusBarDate);
		week  =(TextView)view.findViewById(R.id.InAudioCalltextView3);
        shield  =(ImageView)view.findViewById(R.id.InAudioCallStatusBarShield); 
        connection  =(ImageView)view.findViewById(R.id.InAudioCallStatusBarConnection); 
        elevator  =(ImageView)view.findViewById(R.id.InAudioCallStatusBarElevator); 
        home  =(ImageView)view.findViewById(R.id.InAudioCallStatusBarHome); 
        hangUpBtn =(ImageView)view.findViewById(R.id.InAudioCallHangUp);
        doorOpenBtn =(ImageView)view.findViewById(R.id.InAudioCallImageOutDoor);
		volumeUp =(ImageView)view.findViewById(R.id.InAudioCall_volume_up);
		volumeDown=(ImageView)view.findViewById(R.id.InAudioCall_volume_down);
		volumeDisplay=(ImageView)view.findViewById(R.id.InAudioCall_volume_display);
		InAudioCall_speaker_btn=(ImageView)view.findViewById(R.id.InAudioCall_speaker_btn);
		InAudioCall_speaker_btn.setBackgroundResource(R.drawable.ehome_speaker_off);

		ImageView InAudioCallStatusBarElevator  =(ImageView)view.findViewById(R.id.InAudioCallStatusBarElevator); 
		InAudioCallStatusBarElevator.setVisibility(View.GONE);
		ImageView InAudioCallStatusBarMedia  =(ImageView)view.findViewById(R.id.InAudioCallStatusBarMedia); 
		InAudioCallStatusBarMedia.setVisibility(View.GONE);
		ImageView InAudioCallStatusBarMsg  =(ImageView)view.findViewById(R.id.InAudioCallStatusBarMsg); 
		InAudioCallStatusBarMsg.setVisibility(View.GONE);
		ImageView InAudioCallStatusBarTemprature  =(ImageView)view.findViewById(R.id.InAudioCallStatusBarTemprature); 
		InAudioCallStatusBarTemprature.setVisibility(View.GONE);
		ImageView InAudioCallStatusBarUSB  =(ImageView)view.findViewById(R.id.InAudioCallStatusBarUSB); 
		InAudioCallStatusBarUSB.setVisibility(View.GONE);
		InAudioCallStatusBarSignal =(ImageView)view.findViewById(R.id.InAudioCallStatusBarSignal);
		
				
		// Runs after InAudioCallStatusBarSignal is assigned, because the runnable posted here sets
		// that view's image.
		checkdoorstate();
		// 宣告螢幕資訊類別
		DisplayMetrics dm = new DisplayMetrics();
	    // getWindowManager 取得WindowManager主要用來管理原生視窗與視圖
	    // getDefaultDisplay 取得預設螢幕資訊
	    // getMetrics 帶入DisplayMetrics 取得螢幕資訊
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    // 取得螢幕長寬
	    int screenHeight = dm.heightPixels;
	    int screenWidth = dm.widthPixels;
	    
		// whole-number scale of a 240-pixel-high image to 70% of the screen height
		int scalingImg_X=(int) (screenHeight*0.7/240);

		FrameLayout videoFrame=(FrameLayout)view.findViewById(R.id.InAudioCallvideoFrame);  

		ViewGroup.LayoutParams layoutParams = videoFrame.getLayoutParams();
		AudioTextView_display=(TextView) view.findViewById(R.id.AudioTextView_display);   

		layoutParams.width = 320*scalingImg_X; 
		layoutParams.height = (int) (screenHeight*0.7);
						
		ViewGroup.LayoutParams btnlayoutParams  = doorOpenBtn.getLayoutParams();
		btnlayoutParams.width = 150*scalingImg_X;
		btnlayoutParams.height = (int) (screenHeight*0.35);


		ViewGroup.LayoutParams btnlayoutParams1  = hangUpBtn.getLayoutParams();
		// The hang-up button takes the door button's size, so the two stay identical.
		btnlayoutParams1.width = btnlayoutParams.width;
		btnlayoutParams1.height = btnlayoutParams.height;

		
		//ImagePlayer on			
		LinearLayout img_player =(LinearLayout)view.findViewById(R.id.InAudioCallImagePlayer);		
		ViewGroup.LayoutParams linearLayoutParams1 = img_player.getLayoutParams();
		linearLayoutParams1.width = 320*scalingImg_X;
		img_player.setVisibility(View.VISIBLE);
		
		ViewGroup.LayoutParams Statuslayoutparam = home.getLayoutParams();
	 
		
		//resize frame
		videoFrame.setLayoutParams(layoutParams); // set Layout

	
	}
	
	  /**
	   * Picks the closed or open door icon from LinphoneActivity.door_state. Because it is public
	   * and runs through runOnUiThread, callers on any thread can refresh the icon.
	   */
	  public void checkdoorstate(){
		  System.err.printf("CallAudioFragment checkdoorstate .door_state="+LinphoneActivity.door_state);	  
	       this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(!LinphoneActivity.door_state)
						InAudioCallStatusBarSignal.setImageResource(R.drawable.b20_doorclose); 
					else
						InAudioCallStatusBarSignal.setImageResource(R.drawable.b20_dooropen);  
			}});
	    }

	/**
	 * One listener serves every registered view and branches on the view id. Every click first
	 * plays LinphoneActivity.mp, so shield, connection, elevator and volumeDisplay only give that
	 * sound, through the default branch.
	 */
	private void bindClickListener() {
		mOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				LinphoneActivity.mp.start();
				switch (v.getId()) {
				// The hang-up button and the home icon (next case) both end the call through
				// hangUp.
				case R.id.InAudioCallHangUp:
					System.out.printf("--CallAudioFragment:hangUp t5\n");
					hangUp();
					break;
				case R.id.InAudioCallStatusBarHome:
					System.out.printf("--CallAudioFragment:hangUp t4\n");
					hangUp();
					break;
	 			case R.id.InAudioCall_speaker_btn:
					if (isSpeakerEnabled) {
						isSpeakerEnabled = false;
						LinphoneManager.getLc().enableSpeaker(isSpeakerEnabled);
						InAudioCall_speaker_btn.setBackgroundResource(R.drawable.ehome_speaker_off);
					}else{
						isSpeakerEnabled = true;
						LinphoneManager.getLc().enableSpeaker(isSpeakerEnabled);
						InAudioCall_speaker_btn.setBackgroundResource(R.drawable.ehome_speaker_on);
					}
					break;
				// Ring and voice-call volumes move together, while changeVolumeDisplay reads only
				// the ring stream to choose the icon.
				case R.id.InAudioCall_volume_up:
					audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
					audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_VIBRATE);
					changeVolumeDisplay();
					break;
				case R.id.InAudioCall_volume_down:
					audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_LOWER, AudioManager.FLAG_VIBRATE);
					audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_VIBRATE);
					changeVolumeDisplay();
					break;
				default:
					break;
				}
			}
		};

		shield.setOnClickListener(mOnClickListener);
		connection.setOnClickListener(mOnClickListener);
		elevator.setOnClickListener(mOnClickListener);
		home.setOnClickListener(mOnClickListener);
		hangUpBtn.setOnClickListener(mOnClickListener);
		volumeUp.setOnClickListener(mOnClickListener);
		volumeDown.setOnClickListener(mOnClickListener);
		volumeDisplay.setOnClickListener(mOnClickListener);
		InAudioCall_speaker_btn.setOnClickListener(mOnClickListener);
		boolean support_doorOpen=false;

		doorOpenBtn.setBackgroundColor(Color.parseColor("#30000000"));

		// Bit 0x10 of AppSubFuncMask[0] turns on door opening. When it is clear, the button shows
		// a transparent image and gets no listener, so pressing it does nothing.
		if((LinphoneActivity.AppSubFuncMask[0]& 0x10) == 0)
			doorOpenBtn.setImageResource(R.drawable.d006_transparentbg);
		else
		{
			doorOpenBtn.setImageResource(R.drawable.d101_outdoor_open);
			support_doorOpen=true;			
		}

		if(support_doorOpen==true)
		{
		// The door command reacts only to a long press, which shows the loading overlay. The TCP
		// round trip runs on its own thread, and a reply equal to "cmd ok" becomes message 1,
		// anything else message 0. Returning true consumes the long press.
		doorOpenBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				LinphoneActivity.mp.start();
				LinphoneActivity.getInstance().loadingUiDisplay(getActivity());
				new Thread(new Runnable(){
					@Override
					public void run() {
						// outdoor open command
						byte[] cmd = new byte[2];
						cmd[0] = 18;
						boolean ok = TCPLink.getInstance().clinent_to_Server_cmd_parse(cmd).equals("cmd ok");
						// onDestroy clears mHandler; a reply after that has no screen.
						Handler h = mHandler;
						if(h != null) h.sendEmptyMessage(ok ? 1 : 0);
					}
				}).start();
				return true;
    		}
		});
		}
	}
	
	/**
	 * Maps the ring stream level to one of six icons. With a maximum of 15 or more, level 10 gives
	 * high_m. With a smaller maximum, such as 7, level 4 gives medium and 7 gives high.
	 */
	private void changeVolumeDisplay() {
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		System.out.printf("TCPLink:CallvideoFragment:changeVolumeDisplay max=%d currentVolume=%d\n",max,currentVolume);
		
		// In this branch every level from 0 to 15 maps to an icon.
		if(max>=15){
	 	if(currentVolume >= 13)
			volumeDisplay.setImageResource(R.drawable.ehome_volume_high);
		else if(currentVolume >= 9 && currentVolume < 13)
			volumeDisplay.setImageResource(R.drawable.ehome_volume_high_m);
		else if(currentVolume < 9 && currentVolume >= 5)
			volumeDisplay.setImageResource(R.drawable.ehome_volume_medium);
		else if(currentVolume < 5 && currentVolume >= 2)
			volumeDisplay.setImageResource(R.drawable.ehome_volume_low_m);
		else if(currentVolume == 1)
			volumeDisplay.setImageResource(R.drawable.ehome_volume_low);
		else if(currentVolume == 0)
			volumeDisplay.setImageResource(R.drawable.ehome_volume_mute);
		}
		else
		{
		 	if(currentVolume >= 7)
				volumeDisplay.setImageResource(R.drawable.ehome_volume_high);
			else if(currentVolume >= 5 && currentVolume < 7)
				volumeDisplay.setImageResource(R.drawable.ehome_volume_high_m);
			else if(currentVolume < 5 && currentVolume >= 3)
				volumeDisplay.setImageResource(R.drawable.ehome_volume_medium);
			else if(currentVolume == 2)
				volumeDisplay.setImageResource(R.drawable.ehome_volume_low_m);
			else if(currentVolume == 1)
				volumeDisplay.setImageResource(R.drawable.ehome_volume_low);
			else if(currentVolume == 0)
				volumeDisplay.setImageResource(R.drawable.ehome_volume_mute);
		}
	}

	
    /**
     * Each pass of the loop reads mHandler, posts one tick and sleeps for a second. The loop ends
     * on the first pass after onDestroy nulls the handler, and an interrupt is only printed before
     * the loop goes on.
     */
    void timeRefresh() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				Handler h;
				while((h = mHandler) != null) {
					h.post(new Runnable(){
						@Override
						public void run() {
							Date now = new Date();
							SimpleDateFormat dformat = new SimpleDateFormat("HH : mm : ss");
							SimpleDateFormat dformat_date = new SimpleDateFormat("yyyy / MM / dd");
							SimpleDateFormat dformat_week = new SimpleDateFormat("E");
							dformat_date.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
							dformat_week.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
							String str_week = dformat_week.format(now);
							String m_date;
							// Once 120000 ms have passed, every later tick calls hangUp again
							// until the fragment is destroyed.
							if(now.getTime() - m_time > 120000) // 2 minutes after the view was created
							{
								System.out.printf("--CallAudioFragment:hangUp t3\n");
								hangUp();						
							}				
							System.out.printf("---CallAudioFragment:timeRefresh\n");
							// Both flags must show no video, and 6000 ms must have passed since
							// creation. The tick then keeps Ehome_intercom open by clearing
							// gohome, marks the error for display and posts message 2.
							if(Ehome_intercom.isVideoCall==false && CallVideoFragment.videocallfragment_run==false
									&& now.getTime() - m_time > 6000) //連續沒有 監視 6秒
							{
								gohome=false;
								System.out.printf("---CallAudioFragment:hangUp t2\n");
								hangUp();
								Ehome_intercom.show_call_error_message=true;
								if(mHandler != null)	// a tick queued before onDestroy
									mHandler.sendEmptyMessage(2);
							}	
							// The clock, date and weekday all use this zone.
							dformat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
							String str_time = dformat.format(new Date());
							m_date = dformat_date.format(new Date());
							time.setText(str_time + "  ");
							date.setText(m_date + "  ");
							week.setText(str_week + "  ");
							// Each tick sets the connection icon to connected, whatever the link
							// state.
							connection.setImageResource(R.drawable.led_connected);
						}
					});
		        	try {
		        		Thread.sleep(1000);
		        	} catch (InterruptedException e) {
		        		e.printStackTrace();
		        	}
				}
			}
		}).start();
	}
    

    /**
     * check infoBar to update the status of icon in time
     */
    public void checkStatusIcon() {
    	// Starts from the connected and green-shield icons, then switches the shield to red when
    	// TCPLink reports a protect state of "0". A null TCPLink leaves the defaults.
    	mHandler.post(new Runnable() {
    		@Override
			public void run() {
        		TCPLink linkTemp = TCPLink.getInstance();
            	connection.setImageResource(R.drawable.led_connected);
            	shield.setImageResource(R.drawable.b01_protectgreen);
            	if(linkTemp != null) {
            		if(linkTemp.link_sw) {
            			connection.setImageResource(R.drawable.led_connected);
            		}
                	if(linkTemp.getProtectState().equals("0")) {
                    	shield.setImageResource(R.drawable.b03_protectred);
                    }
                }
    		}
    	});
	}
	
	/**
	 * Ends the current call if there is one, otherwise the conference, otherwise all calls. It is
	 * reached from the buttons, the tick and onPause, so it must tolerate having no call.
	 */
	private void hangUp() {

		System.out.printf("--CallAudioFragment:hangUp run\n");

		LinphoneCore lc = LinphoneManager.getLc();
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
	 * Callbacks for horizontal swipes, as reported by SwipeGestureDetector.
	 */
	interface SwipeListener {
		void onRightToLeftSwipe();

		void onLeftToRightSwipe();
	}
	
	/**
	 * ACTION_DOWN records x and unlocks the detector. ACTION_MOVE fires one callback once
	 * horizontal travel exceeds MIN_DISTANCE, then locks until the next DOWN. Example: down at 300
	 * and a move to 150 give deltaX = 150, which is above 100 and positive, so onRightToLeftSwipe
	 * fires. DOWN returns true so the view keeps getting the move events.
	 */
	class SwipeGestureDetector implements View.OnTouchListener {
		static final int MIN_DISTANCE = 100;
		private float downX, upX;
		private SwipeListener listener;
		private boolean lock;
		public SwipeGestureDetector(SwipeListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					lock = false;
					downX = event.getX();
					return true;
				}
				case MotionEvent.ACTION_MOVE: {
					if (lock) {
						return false;
					}
					upX = event.getX();
					float deltaX = downX - upX;
					if (Math.abs(deltaX) > MIN_DISTANCE) {
						lock = true;
						if(deltaX < 0) {
							listener.onLeftToRightSwipe();
							return true;
						}
						if (deltaX > 0)
						{
							listener.onRightToLeftSwipe();
							return true;
						}
					}
				}
			} return false;
		}

	}
	
    /**
     * Leaving the screen always ends the call. It shows the overlay when preferences enable it,
     * and also finishes Ehome_intercom unless the six-second path cleared gohome.
     */
    @Override
	public void onPause() {
		System.out.printf("--CallAudioFragment:onPause\n");
		if (LinphonePreferences.instance().isOverlayEnabled()) {
			LinphoneService.instance().createOverlay();
		}
		System.out.printf("--CallAudioFragment:hangUp t1\n");
		hangUp();
		if(gohome&&Ehome_intercom.getInstance() != null) {
		System.out.printf("--CallAudioFragment:onPause Ehome_intercom finish\n");
		Ehome_intercom.getInstance().finish();
		}
		super.onPause();
	}

	/**
	 * The cast assumes the host is a CallActivity. The fragment registers itself with the host and
	 * then asks it to remove its pending callbacks.
	 */
	@Override
	public void onStart() {
		super.onStart();
		System.out.printf("--CallAudioFragment:onStart incallActivityInstance\n");
		incallActivityInstance = (CallActivity) getActivity();
		if (incallActivityInstance != null) {
			incallActivityInstance.bindAudioFragment(this);
		}
		if (incallActivityInstance != null)
			incallActivityInstance.removeCallbacks();
	}

	/**
	 * Nulling mHandler stops the timeRefresh loop and makes a pending door reply skip its message;
	 * nulling instance makes getInstance return null.
	 */
	@Override
	public void onDestroy() {
		System.out.printf("--CallAudioFragment:onDestroy\n");
		mHandler = null;
		instance = null;
		super.onDestroy();
	}
}
