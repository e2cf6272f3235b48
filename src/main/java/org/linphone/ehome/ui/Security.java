/*
 * Shows a floor plan of input points (DI entries, up to 168) spread over up to ten floor layers.
 * The user can arm or disarm one point or every point on the current floor, and can switch
 * whole-system protection through TCPLink commands. onCreate builds the message handler and two
 * click listeners. onCreateView then finds the views, creates and scales the floor layers, builds
 * the icons and floor buttons from TCPLink data, and applies any alarm passed in the launching
 * Intent. Each command runs on its own worker thread, stores the reply in state, and posts a code
 * that handler acts on only when state equals "cmd ok".
 */
package org.linphone.ehome.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import org.linphone.LinphoneActivity;
import org.linphone.R;
import org.linphone.ehome.network.TCPLink;

public class Security extends Fragment implements OnClickListener {


	/**
	 * Indexed by the number in the first comma field of each DI record. Slots for numbers that
	 * were never sent stay null, so every scan of this array checks for null first.
	 */
	public EHomeDI DI[] = new EHomeDI[168];
	/**
	 * Loop bound used by every scan of DI; it equals the array length.
	 */
	private int DISize = 168;
	/**
	 * Index of the DI icon last tapped, or -1 when none is selected. The ToOne button acts only
	 * when it is not -1 and sets it back to -1 afterwards.
	 */
	private int currentDI = -1;
	public Button btnSecurityToStart;
	private Button btnSecurityFloor, btnSecurityToName, btnSecurityToOne,
			btnSecurityToAll;

	/**
	 * Assigned in onCreate and onResume so that getInstance returns the fragment currently in use.
	 */
	public static Security security;
	/**
	 * Static, so the chosen floor survives when the fragment is recreated. onCreateView resets it
	 * to 0 when it no longer fits LayoutSize.
	 */
	public static int m_nowFloor = 0;
	public static int errorDI;
	private LinearLayout SecurityLeftBar, SecurityMidFloorTop,
			SecurityMidFloorBtm, SecurityMidProtectzonebg2;
	private RelativeLayout SecurityMidLayout, SecurityMidPlan, SecurityMask;

	private OnClickListener SecurityAlarmOnclickListener,
			SecurityLayoutOnclick, SecurityFlayoutOnclick;
	private TCPLink tcp_link;
	private TableLayout SecurityMidFloor;
	/**
	 * True while an alarm is shown and not yet acknowledged. It is static, so the value carries
	 * over to new instances. makeDI, catchAlarm, updataDIInfo and the tap listeners all read or
	 * set it.
	 */
	public static boolean isAlarmNOcheck = false;
	/**
	 * One blinking animation is shared by every alarmed icon, so cancelling it stops all of them
	 * at once.
	 */
	private AlphaAnimation alphaAnimation1;
	DisplayMetrics dm;
	/**
	 * Holds the last reply from clinent_to_Server_cmd_parse. Worker threads write it and handler
	 * reads it.
	 */
	private String state;
	/**
	 * Scale from the 377-pixel design height to this screen. It stays 1.0 until onCreateView
	 * computes it.
	 */
	private double ratio = 1.0;
	private View v;
	private Handler handler;

	/**
	 * Ten floor slots. The same index in Layout, layoutBtn and frameLayoutFloor refers to the same
	 * floor.
	 */
	private EHomeLayout Layout[] = new EHomeLayout[10];
	private Button layoutBtn[] = new Button[10];
	FrameLayout frameLayoutFloor[] = new FrameLayout[10];
	/**
	 * While this is true, the ToOne and ToAll buttons refuse to change any DI and show a toast
	 * instead.
	 */
	private boolean isProtect = false;
	matchFloor matchFloor = new matchFloor();
	FragmentTabs mainview;
	
	public Security() {
	}

	/**
	 * Number of floors from the last getLayoutInfo. It is static, like m_nowFloor, so the saved
	 * floor can be checked against it.
	 */
	public static int LayoutSize = 0;

	String[] testInfo = null;
	public static float cWidth = 0;
	public static float cHeight = 0;

	public static Security getInstance() {
		return security;
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The FragmentTabs instance must already exist here, because it is used at once.
		mainview = FragmentTabs.getInstance();
		mainview.changeConnectionStatus();
		tcp_link = TCPLink.getInstance();
		security = this;
		// Marks this screen as the current view. protectCheck_changeIcon only touches the UI while
		// this value is 1.
		TCPLink.currentView = 1;
		// A protect state of "0" counts as protection on, which matches the disable drawable shown
		// for "0" elsewhere.
		if (tcp_link.getProtectState().equals("0"))
			isProtect = true;
		else
			isProtect = false;

		// Created on the main thread, so messages posted from worker threads are handled there.
		// Codes: 0 ends a DI read or write, 1 redraws the protect button after a status query, 2
		// finishes startProtect, 3 finishes stopProtect.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// For any reply other than "cmd ok", handler only closes the progress dialog; the
				// button drawable and the main view's protect flag stay as they were.
				if (!state.equals("cmd ok")) {
					if (LinphoneActivity.getInstance() != null)
						LinphoneActivity.getInstance().closeProgressDialog();
					return;
				}

				switch (msg.what) {
				case 0:
					if (LinphoneActivity.getInstance() != null)
						LinphoneActivity.getInstance().closeProgressDialog();
					break;
				case 1:
					// Code 1 closes no dialog, because ProtectCheck never opens one.
					if (tcp_link.getProtectState().equals("0"))
						btnSecurityToStart
								.setBackgroundResource(R.drawable.e206_protectdisablebtn);
					else
						btnSecurityToStart
								.setBackgroundResource(R.drawable.e206_protectenablebtn);
					break;
				case 2:
					if (LinphoneActivity.getInstance() != null)
						LinphoneActivity.getInstance().closeProgressDialog();
					// After protection is switched on, the main view's flag is updated, a message
					// dialog with an empty message is shown, and the button takes the disable
					// drawable.
					mainview.setProtect(true);
					ShowMsgDialog("");
					btnSecurityToStart
							.setBackgroundResource(R.drawable.e206_protectdisablebtn);

					break;
				case 3:
					if (LinphoneActivity.getInstance() != null)
						LinphoneActivity.getInstance().closeProgressDialog();
					// The button switches back only when TCPLink reports a set-protect state other
					// than "0".
					if (!tcp_link.getSetProtectState().equals("0")) {
						mainview.setProtect(false);
						btnSecurityToStart
								.setBackgroundResource(R.drawable.e206_protectenablebtn);
					}
					break;
				}
			}
		};
		super.onCreate(savedInstanceState);
		// Both listeners must exist before onCreateView, because makeDI and _onClick attach them
		// to views.
		FlayoutOnclick();
		alarmOnclickListener();

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		tcp_link = TCPLink.getInstance();
		// v has to be inflated before _findId, which looks up every view from it.
		v = inflater.inflate(R.layout.ehome_security, container, false);
		_findId();

		// Any animation left from an earlier view is stopped and dropped before a new one is made
		// for the new icons.
		if (alphaAnimation1 != null) {
			alphaAnimation1.setFillEnabled(true);
			alphaAnimation1.cancel();
			alphaAnimation1.reset();
			alphaAnimation1 = null;
		}

		// Fades from 10% to full opacity over 500 ms and back again, repeating until cancelled.
		alphaAnimation1 = new AlphaAnimation(0.1f, 1.0f);
		alphaAnimation1.setDuration(500);
		alphaAnimation1.setRepeatCount(Animation.INFINITE);
		alphaAnimation1.setRepeatMode(Animation.REVERSE);

		// Must come after _findId, because the ten floor layers are added into SecurityMidPlan.
		makeFloorLayout();


		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Scale the layout relative to a 377-pixel reference height
		double width = dm.heightPixels * 0.7;
		// Example: heightPixels 800 gives width 560 and ratio 560 / 377 ≈ 1.485. The plan becomes
		// 791 × 560, the left bar 74 wide and the zone panel 297 wide.
		ratio = width / 377;

		ViewGroup.LayoutParams lp = SecurityMidPlan.getLayoutParams();
		ViewGroup.LayoutParams lpl = SecurityLeftBar.getLayoutParams();
		ViewGroup.LayoutParams lpm = SecurityMidProtectzonebg2
				.getLayoutParams();
		lp.width = (int) (533 * ratio);
		lp.height = (int) width;
		lpl.width = (int) (50 * ratio);
		lpl.height = (int) width;
		lpm.width = (int) (200 * ratio);
		lpm.height = (int) width;

		SecurityMidPlan.setLayoutParams(lp);
		SecurityLeftBar.setLayoutParams(lpl);
		SecurityMidProtectzonebg2.setLayoutParams(lpm);

		ViewGroup.LayoutParams lpmft = SecurityMidFloorTop.getLayoutParams();
		ViewGroup.LayoutParams lpmfb = SecurityMidFloorBtm.getLayoutParams();
		// The row heights from the layout file are scaled in place; the result is truncated to
		// int.
		lpmft.height *= ratio;
		lpmfb.height *= ratio;

		SecurityMidFloorTop.setLayoutParams(lpmft);
		SecurityMidFloorBtm.setLayoutParams(lpmfb);


		Log.v("Security", "getDIInfo");
		// Without DI data, the view is returned bare: no icons, floor buttons, listeners or alarm
		// handling are set up.
		if (getDIInfo() < 0) {
			return v;
		}
		
		// Must run after getDIInfo, which creates SecurityLayoutOnclick for the floor buttons.
		// Because it runs on the UI thread, runOnUiThread runs the body at once, so LayoutSize is
		// set before the floor check below.
		getLayoutInfo();

		
		// When bit 1 of AppSubFuncMask[1] is clear, the floor button gets a different drawable and
		// _onClick never gives it a listener.
		if((LinphoneActivity.AppSubFuncMask[1] & (1<<1))==0)
			btnSecurityFloor.setBackgroundResource(R.drawable.e205_xxx);
			
		
		// Puts the buttons back into alarm mode if makeDI or an earlier instance left an
		// unacknowledged alarm.
		if (isAlarmNOcheck)
		{
			_onClick(true);
		} else {
			_onClick(false);
		}

		// catchAlarm may move m_nowFloor to the floor of the first alarmed DI, so it has to run
		// before the floor is chosen below.
		catchAlarm();

		System.out.printf("m_nowFloor=%d LayoutSize=%d\n", m_nowFloor,
				LayoutSize);

		// Example: with three floors, a saved m_nowFloor of 3 gives 4 > 3, so the first floor is
		// shown instead.
		if (m_nowFloor + 1 > LayoutSize) {
			m_nowFloor = 0;
		}

		matchFloor.match(m_nowFloor, m_nowFloor + 1, getActivity(),
				frameLayoutFloor[m_nowFloor]);
		frameLayoutFloor[m_nowFloor].setVisibility(View.VISIBLE);
		return v;
	}

	/**
	 * Rebuilds the whole screen instead of patching it: it finishes the host activity and starts
	 * FragmentTabs again with menuInt set to 1.
	 */
	public void refresh() {
		Intent intent = new Intent();
		this.getActivity().finish();
		intent.setClass(getActivity(), FragmentTabs.class);
		FragmentTabs.menuInt = 1;
		startActivity(intent);
	}

	/**
	 * Safe to call from any thread, since the update is posted to the UI thread. It does nothing
	 * while the fragment has no activity.
	 */
	public void refreshDIState() {
		System.err.println("ehome:refreshDIState getActivity()=" + getActivity());
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					updataDIInfo();
				}
			});
		}

	}
   
	/**
	 * Updates existing EHomeDI objects from fresh records; numbers that had no object when the
	 * view was built are ignored. It keeps calling getDIInfo until the result is non-null, on
	 * whatever thread called this method.
	 */
	public void updataDIInfo() {
		tcp_link = TCPLink.getInstance();
		String[] DIInfo = tcp_link.getDIInfo();

		Log.v("Security", "updataDIInfo");
		while (DIInfo == null) {
			DIInfo = tcp_link.getDIInfo();
		}
		int alarmDINum = 0;

		for (int i = 0; i < DIInfo.length; i++) {
			String[] s2 = DIInfo[i].split(",");
			int j = Integer.parseInt(s2[0]);
			if (j >= 0 && j < DI.length && DI[j] != null) {
				DI[j].splitInfo(DIInfo[i]);

				DI[j].getIcon();

				// Icons that are not alarmed get full opacity and stop blinking. Alarmed icons are
				// only counted.
				if (DI[j].getAlarmStatus() == 0) {
					DI[j].getImg().setAlpha(0.99f);
					DI[j].getImg().getBackground()
							.setAlpha(255);
					DI[j].getImg()
							.clearAnimation();
				} else
					alarmDINum += 1;
			}
		}
		// Once no point is alarmed, the panel buttons get their normal listener back and alarm
		// mode ends.
		if ((alarmDINum == 0) && (isAlarmNOcheck == true))
		{
			_onClick(false);
			isAlarmNOcheck = false;

		}

	}

	/**
	 * Each layout string becomes an EHomeLayout and a floor button. Nothing happens when TCPLink
	 * has no layout data.
	 */
	public void getLayoutInfo() {
		testInfo = tcp_link.getLayoutInfo();
		if (testInfo != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LayoutSize = testInfo.length;
					System.out.printf("m_nowFloor=%d LayoutSize=%d tt\n",
							m_nowFloor, LayoutSize);
					for (int i = 0; i < LayoutSize; i++) {
						Layout[i] = new EHomeLayout();
						Layout[i].splitInfo(testInfo[i]);

						makeLayout(i, Layout[i]);


						// Both selector rows stay hidden until the floor button in the left bar
						// opens them.
						SecurityMidFloorTop.setVisibility(View.INVISIBLE);
						SecurityMidFloorBtm.setVisibility(View.INVISIBLE);
					}
				}
			});
		}

	}

	/**
	 * The button id is set to the floor index, which SecurityLayoutOnclick reads back. Example:
	 * ratio 1.485 makes each button 148 × 74.
	 */
	public void makeLayout(int i, EHomeLayout Layout) {
		layoutBtn[i] = new Button(getActivity());
		layoutBtn[i].setText(Layout.getName());
		layoutBtn[i].setTextSize(14);
		layoutBtn[i].setBackgroundColor(0);
		layoutBtn[i].setId(i);
		layoutBtn[i].setPadding(1, 1, 1, 1);
		layoutBtn[i].setOnClickListener(SecurityLayoutOnclick);

		// Floors 0 to 4 go in the top row and the rest in the bottom row.
		if (i < 5)
			SecurityMidFloorTop.addView(layoutBtn[i], (int) (100 * ratio),
					(int) (50 * ratio));
		else
			SecurityMidFloorBtm.addView(layoutBtn[i], (int) (100 * ratio),
					(int) (50 * ratio));
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("Security", "onResume");
		TCPLink.currentView = 1;
		tcp_link = TCPLink.getInstance();
		security = this;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Uses the same mapping as _findId: "1" gets the enable drawable, any other value the
		// disable drawable.
		if (tcp_link.getProtectState().equals("1"))
			btnSecurityToStart
					.setBackgroundResource(R.drawable.e206_protectenablebtn);
		else
			btnSecurityToStart
					.setBackgroundResource(R.drawable.e206_protectdisablebtn);
	}

	/**
	 * Returns -1 when TCPLink has no DI records, and 1 once every record has been turned into an
	 * icon on its floor.
	 */
	public int getDIInfo() {

		tcp_link = TCPLink.getInstance();
		String[] DIInfo = tcp_link.getDIInfo();

		if (DIInfo == null) {
			return -1;
		} else {

			// Entries are "id,name" strings. A DI takes the name of the first entry whose id
			// equals its index.
			String diNameInfo[] = tcp_link.DI10_info;

			for (int i = 0; i < DIInfo.length; i++) {
				String[] s2 = DIInfo[i].split(",");
				int j = Integer.parseInt(s2[0]);
				// Record numbers outside 0–167 are skipped, since they have no slot in DI.
				if (j < 0 || j >= DI.length)
					continue;
				DI[j] = new EHomeDI();
				DI[j].splitInfo(DIInfo[i]);

				if (diNameInfo != null) {
					for (int n = 0; n < diNameInfo.length; n++) {
						String s1[] = diNameInfo[n].split(",");
						int nameId = Integer.parseInt(s1[0]);

						if (j == nameId) {
							if (DI[nameId] != null) {
								System.out.printf("---getDIInfo DI[%d]=%s\n",
										nameId, s1[1]);
								DI[nameId].setName(s1[1]);
							}
							break;
						}
					}
				}

				// makeDI relies on alphaAnimation1 and the floor layers, which onCreateView
				// creates before calling this method.
				makeDI(DI[j]);

			}

			// Started once here, so every icon that makeDI gave the animation begins to blink.
			alphaAnimation1.start();

			// A floor button's id is the floor index. Tapping it shows that floor's layer and
			// hides the selector; opening the selector hid the previous layer, so only one layer
			// is visible at a time.
			SecurityLayoutOnclick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					m_nowFloor = v.getId();

					matchFloor.match(m_nowFloor, m_nowFloor + 1,
							getActivity(), frameLayoutFloor[m_nowFloor]);
					frameLayoutFloor[m_nowFloor].setVisibility(View.VISIBLE);
					SecurityMidFloor.setVisibility(View.INVISIBLE);
					SecurityMidFloorTop.setVisibility(View.INVISIBLE);
					SecurityMidFloorBtm.setVisibility(View.INVISIBLE);
				}
			};
			return 1;
		}
	}

	/**
	 * Always makes ten invisible full-size layers, one per possible floor, whatever LayoutSize is.
	 */
	public void makeFloorLayout() {
		for (int i = 0; i < frameLayoutFloor.length; i++) {
			frameLayoutFloor[i] = new FrameLayout(this.getActivity());
			frameLayoutFloor[i].setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT));
			frameLayoutFloor[i].setVisibility(View.INVISIBLE);
			SecurityMidPlan.addView(frameLayoutFloor[i]);
		}
	}

	/**
	 * Shows the progress dialog and sends one command on a worker thread. Handler code 0 closes
	 * the dialog.
	 */
	public void setDI() {
		if (LinphoneActivity.getInstance() != null)
			LinphoneActivity.getInstance().ShowProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] dataIn = { (byte) 0x15, 0 };
				state = tcp_link.clinent_to_Server_cmd_parse(dataIn);
				Log.v("Security", "TCP_getDIInfo:" + state);
				handler.sendEmptyMessage(0);
			}
		}).start();

	}
	/**
	 * Wraps the DI image and its name in a frame of height 65 × ratio, places it on its floor
	 * layer, and sets alarm drawables and blinking when the DI is alarmed.
	 */
	public void makeDI(EHomeDI di) {
		
		di.init(getActivity());

		FrameLayout tmpFL = new FrameLayout(getActivity());
		tmpFL.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, (int) (65 * ratio)));

		int tmpX, tmpY;

		di.getText().setText(di.getName());
		di.getText().setTextColor(Color.BLACK);


		// Example: x 400, y 200 and ratio 1.485 give (158 × 1.485, 80 × 1.485) = (234, 118). With
		// ratio 1.0, the same point gives (158 / 1.32, 80 / 1.45) = (119, 55).
		if (ratio != 1.0) {
			tmpX = (int) ((di.getX() - 242) * ratio);
			tmpY = (int) ((di.getY() - 120) * ratio);
		} else {
			tmpX = (int) ((di.getX() - 242) / 1.32);
			tmpY = (int) ((di.getY() - 120) / 1.45);
		}

		
		di.getIcon();
		
		tmpFL.setX(tmpX);
		tmpFL.setY(tmpY);
		

		// The tap listener uses this id directly as the index into DI.
		di.getImg().setId(di.getId());

		FrameLayout.LayoutParams LLDI = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		LLDI.gravity = Gravity.TOP;

		FrameLayout.LayoutParams LLDIText = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		LLDIText.gravity = Gravity.BOTTOM;
		tmpFL.addView(di.getImg(), LLDI);
		tmpFL.addView(di.getText(), LLDIText);
		di.getImg().setOnClickListener(SecurityFlayoutOnclick);

		// A DI with layout -1 is built but not added to any floor layer.
		if (di.getAtLayout() != -1)
			frameLayoutFloor[di.getAtLayout()].addView(tmpFL);

		// Alarm status 1 picks the alarm drawable for icon types 0–3, attaches the shared blink,
		// and puts the fragment into alarm mode.
		if (di.getAlarmStatus() == 1) {
			if (di.getIconType() == 0) {
				di.getImg().setBackgroundResource(
						R.drawable.e207_diconzonealarm);
			} else if (di.getIconType() == 1) {
				di.getImg().setBackgroundResource(R.drawable.e210_diconfirealarm);
			} else if (di.getIconType() == 2) {
				di.getImg().setBackgroundResource(
						R.drawable.e208_dicongasalarm);
			} else if (di.getIconType() == 3) {
				di.getImg().setBackgroundResource(R.drawable.e209_diconsosalarm);
			}

			isAlarmNOcheck = true;
			di.getImg().setAnimation(alphaAnimation1);
		}

	}

	/**
	 * In alarm mode, tapping any icon acknowledges the alarm instead of selecting it. Otherwise
	 * the tap plays the click sound, highlights the icon and remembers it in currentDI.
	 */
	public void FlayoutOnclick() {
		SecurityFlayoutOnclick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isAlarmNOcheck)
				{
					_onClick(false);
					closeAlphaAnimation();
				}
				else
				{
					int id = v.getId();
					LinphoneActivity.mp.start();
					Log.v("Security","onClick id -> " + id);
	
					decideDI(id);
					currentDI = v.getId();
				}

			}

		};

	}
	
	/**
	 * In alarm mode, this listener is attached to every panel button and to the middle layout, so
	 * any tap only acknowledges the alarm.
	 */
	public void alarmOnclickListener()
	{
		SecurityAlarmOnclickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				_onClick(false);
				closeAlphaAnimation();
			}

		};
	
	}

	/**
	 * Stops the blink and clears the special status of every DI except id 168. Unlike
	 * closeAlphaAnimation, it sends no command and leaves isAlarmNOcheck unchanged.
	 */
	public void serverReleaseAlarm() {
		if (alphaAnimation1 != null) {
			alphaAnimation1.setFillEnabled(true);
			alphaAnimation1.cancel();
			alphaAnimation1.reset();

			for(int i=0; i<DISize; i++)
			{
				if(DI[i] != null && DI[i].getId()!=168) 
				{	
					DI[i].getIcon();
					EHomeDI tmpDI = DI[i];
					tmpDI.setSpecialStatus(0);
					tmpDI.getImg().setAlpha(0.99f);
					tmpDI.getImg().getBackground().setAlpha(255);
					tmpDI.getImg().clearAnimation();
					
					alphaAnimation1 = null;
				}
			}

		}

	}

	/**
	 * Clears the current flag on every DI, marks only the tapped one, and redraws it with setHalo.
	 */
	public void decideDI(int id) {
		checkOneClick();

		DI[id].setCurrent(true);
		setHalo(id);

	}

	public void checkOneClick() {
		for (int i = 0; i < DISize; i++)
		{
			if (DI[i] != null)
				DI[i].setCurrent(false);

		}
	}

	/**
	 * Reads tcp_link, so tcp_link must already be set; onCreateView assigns it just before calling
	 * this method.
	 */
	public void _findId() {
		
		btnSecurityToOne = (Button) v.findViewById(R.id.SecurityMidRightBtnToOne);
		btnSecurityToAll = (Button) v.findViewById(R.id.SecurityMidRightBtnToAll);
		btnSecurityToName = (Button) v.findViewById(R.id.SecurityMidRightBtnToName);
		btnSecurityToStart = (Button) v.findViewById(R.id.SecurityMidRightBtnToStart);
		
		if (tcp_link.getProtectState().equals("1"))
			btnSecurityToStart
					.setBackgroundResource(R.drawable.e206_protectenablebtn);
		else
			btnSecurityToStart
					.setBackgroundResource(R.drawable.e206_protectdisablebtn);


		btnSecurityFloor = (Button) v.findViewById(R.id.SecurityLeftBarFloor);
		SecurityMidPlan = (RelativeLayout) v.findViewById(R.id.SecurityMidPlan);
		SecurityMidLayout = (RelativeLayout) v
				.findViewById(R.id.SecurityMidLayout);
		SecurityLeftBar = (LinearLayout) v.findViewById(R.id.SecurityLeftBar);
		SecurityMidProtectzonebg2 = (LinearLayout) v
				.findViewById(R.id.SecurityMidProtectzonebg2);
		SecurityMidFloor = (TableLayout) v.findViewById(R.id.SecurityMidFloor);
		SecurityMidFloorTop = (LinearLayout) v
				.findViewById(R.id.SecurityMidFloorTop);
		SecurityMidFloorBtm = (LinearLayout) v
				.findViewById(R.id.SecurityMidFloorBtm);
		SecurityMask = (RelativeLayout) v
				.findViewById(R.id.SecurityMaskForAlarm);

	}

	/**
	 * true sends every panel button, and the middle layout, to the alarm-acknowledge listener;
	 * false routes them back to this fragment's onClick. The floor button is included only when
	 * its feature bit is set.
	 */
	public void _onClick(boolean isAlarmCheck) {
		
		if(isAlarmCheck)
		{
			btnSecurityToOne.setOnClickListener(SecurityAlarmOnclickListener);
			btnSecurityToAll.setOnClickListener(SecurityAlarmOnclickListener);
			btnSecurityToName.setOnClickListener(SecurityAlarmOnclickListener);
			btnSecurityToStart.setOnClickListener(SecurityAlarmOnclickListener);
			
			if( (LinphoneActivity.AppSubFuncMask[1] & (1<<1)) != 0)
				btnSecurityFloor.setOnClickListener(SecurityAlarmOnclickListener);
			SecurityMidLayout.setOnClickListener(SecurityAlarmOnclickListener);
		}
		else
		{
			btnSecurityToOne.setOnClickListener(this);
			btnSecurityToAll.setOnClickListener(this);
			btnSecurityToName.setOnClickListener(this);
			btnSecurityToStart.setOnClickListener(this);
			if( (LinphoneActivity.AppSubFuncMask[1] & (1<<1)) != 0)
				btnSecurityFloor.setOnClickListener(this);
			SecurityMidLayout.setOnClickListener(this);
		}

	}
	
	/**
	 * May be called from other threads. The icon changes only while this screen is current and
	 * attached. State "1" means protection off, so isProtect becomes false.
	 */
	public void protectCheck_changeIcon()
	{

		Log.v("Security", "protectCheck_changeIcon:");

		if ((TCPLink.currentView == 1) && (getActivity() != null)) {

			getActivity().runOnUiThread(new Runnable()

					{
						@Override
						public void run() {
							Log.v("Security", "protectCheck_changeIcon:"
									+ tcp_link.getProtectState());
							if (tcp_link.getProtectState().equals("1"))
							{
								btnSecurityToStart
										.setBackgroundResource(R.drawable.e206_protectenablebtn);
								isProtect = false;
							} else {
								btnSecurityToStart
										.setBackgroundResource(R.drawable.e206_protectdisablebtn);
								isProtect = true;
							}
						}

					});

		}

	}

	/**
	 * Queries the protect state without a progress dialog. Handler code 1 then redraws the button
	 * from getProtectState.
	 */
	public void ProtectCheck() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] dataIn = { (byte) 0x18, 0 };
				Log.v("Security", "TCP_protect:"
						+ (state = tcp_link.clinent_to_Server_cmd_parse(dataIn)));
				handler.sendEmptyMessage(1);
			}
		}).start();
	}

	/**
	 * Handles taps from the floor button, the middle layout and the three right-hand buttons.
	 */
	@Override
	public void onClick(View v) {
		Log.v("Security", "onClick:" + v.getId());
		tcp_link = TCPLink.getInstance();
		switch (v.getId()) {

		case R.id.SecurityLeftBarFloor:


			Log.v("Security", "m_nowFloor:" + m_nowFloor);
			LinphoneActivity.mp.start();
			// Hides the current floor and shows the selector at full plan width and a quarter of
			// 70% of screen height. Example: height 800 gives 560 / 4 = 140.
			frameLayoutFloor[m_nowFloor].setVisibility(View.INVISIBLE);
			SecurityMidFloor.setVisibility(View.VISIBLE);
			SecurityMidFloorBtm.setVisibility(View.VISIBLE);
			SecurityMidFloorTop.setVisibility(View.VISIBLE);
			SecurityMidFloor.setBackgroundResource(R.drawable.floor);
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			SecurityMidFloor.setLayoutParams(new RelativeLayout.LayoutParams(
					(int) (533 * ratio), (int) (metrics.heightPixels * 0.7) / 4));
			RelativeLayout.LayoutParams layoutPramas = (RelativeLayout.LayoutParams) SecurityMidFloor
					.getLayoutParams();

			layoutPramas.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					SecurityMidPlan.getId());
			SecurityMidFloor.setLayoutParams(layoutPramas);
			break;

		case R.id.SecurityMidRightBtnToOne:
			LinphoneActivity.mp.start();
			// Toggles one zone (icon type 0). Status 2 or 4 becomes 0 with currStatus 1. Otherwise
			// the status becomes 4 when the DI is abnormal, else 2, with currStatus 0.
			if (!isProtect && (currentDI != -1)) {
				if(DI[currentDI].getIconType()==0)
				{
					if (DI[currentDI].getStatus() == 2
							|| DI[currentDI].getStatus() == 4) {
						Log.v("Security", "SecurityMidRightBtnToOne:test1");
						DI[currentDI].setCurrStatus(1);
						DI[currentDI].setStatus(0);
					} else {
						if (!isDIAbnormal(DI[currentDI])) {
							Log.v("Security", "SecurityMidRightBtnToOne:test2");
							DI[currentDI].setStatus(2);
						} else {
							Log.v("Security", "SecurityMidRightBtnToOne:test3");
							DI[currentDI].setStatus(4);
						}
						DI[currentDI].setCurrStatus(0);
					}
					setHalo(currentDI);
					Log.v("Security", "DI[currentDI].getStatus():" + DI[currentDI].getStatus());
					if(DI[currentDI].getStatus()==0)
						DI[currentDI].getImg().setBackgroundResource(R.drawable.e207_diconzonedisable); 
					else if (DI[currentDI].getStatus()==2)
						DI[currentDI].getImg().setBackgroundResource(R.drawable.e207_diconzoneenable); 
					else if(DI[currentDI].getStatus()==4)
						DI[currentDI].getImg().setBackgroundResource(R.drawable.e207_diconzonealarm);
				}
				else Toast.makeText(getActivity(), "瓦斯/緊急/火警 不可撤防", Toast.LENGTH_SHORT).show();
				
				// Runs for every icon type, sending the selected DI's id and currStatus even when
				// a toast refused the change.
				setSingleDI(DI, currentDI);
				currentDI = -1;
				
			} else if(currentDI != -1)
			{
				Toast.makeText(getActivity(), "啟動防護中，不能更改DI的狀態", Toast.LENGTH_SHORT).show();
			}
			
			break;

		case R.id.SecurityMidRightBtnToAll:
			LinphoneActivity.mp.start();
			// Every DI on the current floor becomes status 4 if abnormal, otherwise 2, with
			// currStatus 0. The count is passed to setAllDI to size the request.
			if (!isProtect) {
				int allDIIndex = 0;
				for (int RCIndex = 0; RCIndex < DISize; RCIndex++) {
					if (DI[RCIndex] != null
							&& DI[RCIndex].getAtLayout() == m_nowFloor) {

						if (isDIAbnormal(DI[RCIndex])) {
							DI[RCIndex].setStatus(4);
							DI[RCIndex].setCurrStatus(0);
						} else {
							DI[RCIndex].setStatus(2);
							DI[RCIndex].setCurrStatus(0);
						}
						allDIIndex++;

					}
				}
				Log.v("Security", " allDIIndex : " + allDIIndex);
				setAllDI(allDIIndex, DI);
			} else {
				Toast.makeText(getActivity(), "啟動防護中，不能更改DI的狀態",
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.SecurityMidRightBtnToStart:

			LinphoneActivity.mp.start();
			mainview = FragmentTabs.getInstance();
			Log.v("Security", "protect" + tcp_link.getProtectState());
			// "1" starts protection and "0" opens the password dialog; any other state does
			// nothing.
			if ((tcp_link.getProtectState().equals("1"))) {
				startProtect();
			} else if (tcp_link.getProtectState().equals("0")) {
				stopProtect();
			}

			break;
		}

	}

	/**
	 * isProtect is set as soon as the thread starts, before any reply arrives. Handler code 2
	 * finishes the UI work.
	 */
	public void startProtect() {
		if (LinphoneActivity.getInstance() != null)
			LinphoneActivity.getInstance().ShowProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] dataIn = { (byte) 0x19, 0 };
				state = tcp_link.clinent_to_Server_cmd_parse(dataIn);
				Log.v("Security", "TCP_protect:" + state);
				handler.sendEmptyMessage(2);
			}
		}).start();
		isProtect = true;
	}

	/**
	 * Asks for a password and compares it with pref_ehome_passwd. Empty input or a mismatch only
	 * shows a toast. A match sends the command on a worker thread, clears isProtect, and lets
	 * handler code 3 update the button.
	 */
	public void stopProtect() {

		final View layout = LayoutInflater.from(mainview).inflate(
				R.layout.alertdialog_edittext, null);
		new AlertDialog.Builder(getActivity())
				.setTitle("")
				.setView(layout)
				.setPositiveButton("確定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								EditText etxt_Passwd = (EditText) layout
										.findViewById(R.id.edittext);

								if ("".equals(etxt_Passwd.getText().toString())) {
									Toast.makeText(
											getActivity(),
											""
													+ etxt_Passwd.getText()
															.toString(),
											Toast.LENGTH_SHORT).show();
								} else {
									SharedPreferences ehomePref = LinphoneActivity
											.getInstance()
											.getEhomePreferences();
									String password = ehomePref.getString(
											"pref_ehome_passwd", "");

									if (etxt_Passwd.getText().toString()
											.equals(password)) {
										if (LinphoneActivity.getInstance() != null)
											LinphoneActivity.getInstance()
													.ShowProgressDialog();
										new Thread(new Runnable() {
											@Override
											public void run() {
												byte[] dataIn = { (byte) 0x19, 1 };
												state = tcp_link
														.clinent_to_Server_cmd_parse(dataIn);
												Log.v("Security",
														"TCP_protect:"
																+ state);
												handler.sendEmptyMessage(3);
											}
										}).start();
										isProtect = false;
									} else {
										Toast.makeText(
												getActivity(),
												"",
												Toast.LENGTH_SHORT)
												.show();
									}
								}
							}
						}).show();
	}


	/**
	 * Loops over every DI, but only index i is redrawn. Its selected drawable depends on icon type
	 * and status 0, 2 or 4, and the ToOne button drawable changes with it. Other statuses leave
	 * both unchanged.
	 */
	public void setHalo(int i) {
		for (int j = 0; j < DISize; j++) {
			if (DI[j] != null) {
				switch (DI[j].getIconType()) {
				case 0:
					if (j == i) {
						Log.v("Security", "setHalo:"+ i +" DI[i].getStatus():" + DI[j].getStatus());
						if (DI[j].getStatus() == 0) {
							btnSecurityToOne
									.setBackgroundResource(R.drawable.e202_zoneenablebtn);
							DI[j].getImg().setBackgroundResource(
									R.drawable.e207_diconzonedisablesel);
						} else if (DI[j].getStatus() == 2) {
							btnSecurityToOne
									.setBackgroundResource(R.drawable.e203_zonedisablebtndown);
							DI[j].getImg().setBackgroundResource(
									R.drawable.e207_diconzoneenablesel);
						} else if (DI[j].getStatus() == 4) {
							btnSecurityToOne
									.setBackgroundResource(R.drawable.e202_zoneenablebtn);
							DI[j].getImg().setBackgroundResource(
									R.drawable.e207_diconzonealarmsel);
						}
					}
					break;
				case 1:
					if (j == i) {
						Log.v("Security", "setHalo:"+ i +" DI[i].getStatus():" + DI[j].getStatus());
						if (DI[j].getStatus() == 0) {
							btnSecurityToOne
									.setBackgroundResource(R.drawable.e202_zoneenablebtn);
							DI[j].getImg().setBackgroundResource(
									R.drawable.e210_diconfirealarmsel);
						} else if (DI[j].getStatus() == 2) {
							btnSecurityToOne
									.setBackgroundResource(R.drawable.e203_zonedisablebtndown);
							DI[j].getImg().setBackgroundResource(
									R.drawable.e210_diconfireenablesel);
						} else if (DI[j].getStatus() == 4) {
							btnSecurityToOne
									.setBackgroundResource(R.drawable.e202_zoneenablebtn);
							DI[j].getImg().setBackgroundResource(
									R.drawable.e210_diconfirealarmsel);
						}
					}
					break;
				case 2:
					if(j==i){
						Log.v("Security", "setHalo:"+ i +" DI[i].getStatus():" + DI[j].getStatus());
						if (DI[j].getStatus() == 0) {
							btnSecurityToOne
									.setBackgroundResource(R.drawable.e202_zoneenablebtn);
							DI[j].getImg().setBackgroundResource(
									R.drawable.e208_dicongasalarmsel);
						} else if (DI[j].getStatus() == 2) {
							btnSecurityToOne
									.setBackgroundResource(R.drawable.e203_zonedisablebtndown);
							DI[j].getImg().setBackgroundResource(
									R.drawable.e208_dicongasenablesel);
						} else if (DI[j].getStatus() == 4) {
							btnSecurityToOne
									.setBackgroundResource(R.drawable.e202_zoneenablebtn);
							DI[j].getImg().setBackgroundResource(
									R.drawable.e208_dicongasalarmsel);
						}
					}
					break;
				case 3:
					if (j == i) {
						Log.v("Security", "setHalo:"+ i +" DI[i].getStatus():" + DI[j].getStatus());
						if (DI[j].getStatus() == 0) {
							btnSecurityToOne
									.setBackgroundResource(R.drawable.e202_zoneenablebtn);
							DI[j].getImg().setBackgroundResource(
									R.drawable.e209_diconsosalarmsel);
						} else if (DI[j].getStatus() == 2) {
							btnSecurityToOne
									.setBackgroundResource(R.drawable.e203_zonedisablebtndown);
							DI[j].getImg().setBackgroundResource(
									R.drawable.e209_diconsosenablesel);
						} else if (DI[j].getStatus() == 4) {
							btnSecurityToOne
									.setBackgroundResource(R.drawable.e202_zoneenablebtn);
							DI[j].getImg().setBackgroundResource(
									R.drawable.e209_diconsosalarmsel);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * A DI counts as abnormal exactly when its special status is 1.
	 */
	public boolean isDIAbnormal(EHomeDI DITmp) {
		if (DITmp.getSpecialStatus() == 1)
			return true;
		return false;
	}

	/**
	 * True when any DI on the current floor has status 2 or 3 with special status 1, or has status
	 * 4 or 5.
	 */
	public boolean checkAllDIAbnormal() {
		for (int i = 0; i < DISize; i++) {
			if (DI[i] != null && DI[i].getAtLayout() == m_nowFloor) {
				if (DI[i].getStatus() == 2
						|| DI[i].getStatus() == 3) {
					if (DI[i].getSpecialStatus() == 1)
						return true;
				} else if (DI[i].getStatus() == 4
						|| DI[i].getStatus() == 5) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds ["1", id, currStatus] and stores it in TCPLink with setDIState before the command
	 * thread starts. Handler code 0 closes the dialog.
	 */
	public void setSingleDI(EHomeDI DI[], int Index) {

		String[] tmpVal = new String[1 + 2 * 1];
		tmpVal[0] = String.valueOf(1);
		tmpVal[1] = String.valueOf(DI[Index].getId());
		tmpVal[2] = String.valueOf(DI[Index].getCurrStatus());
		tcp_link.setDIState(tmpVal);

		if (LinphoneActivity.getInstance() != null)
			LinphoneActivity.getInstance().ShowProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] dataIn = { (byte) 0x27, 0 };
				state = tcp_link.clinent_to_Server_cmd_parse(dataIn);
				Log.v("Security", "setSingleDI:" + state);
				handler.sendEmptyMessage(0);
			}
		}).start();

	}

	/**
	 * The array holds the count followed by one id and currStatus pair per DI. Example: ids 3 and
	 * 7, both with currStatus 0, give ["2", "3", "0", "7", "0"].
	 */
	public void setAllDI(int allDIIndex, EHomeDI DI[]) {

		String tmpval[] = new String[1 + 2 * allDIIndex];
		tmpval[0] = String.valueOf(allDIIndex);
		// Reused as the write position. This scan picks DIs with the same test as the caller's
		// counting loop, so it fills exactly the 2 × count slots.
		allDIIndex = 0;
		for (int RCIndex = 0; RCIndex < DISize; RCIndex++) {
			if (this.DI[RCIndex] != null && this.DI[RCIndex].getAtLayout() == m_nowFloor) {
				tmpval[2 * allDIIndex + 1] = String.valueOf(DI[RCIndex]
						.getId());
				tmpval[2 * allDIIndex + 2] = String.valueOf(DI[RCIndex]
						.getCurrStatus());

				allDIIndex++;
			}
		}

		tcp_link.setDIState(tmpval);

		if (LinphoneActivity.getInstance() != null)
			LinphoneActivity.getInstance().ShowProgressDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] dataIn = { (byte) 0x27, 0 };
				state = tcp_link.clinent_to_Server_cmd_parse(dataIn);
				Log.v("Security", "setSingleDI:" + state);
				handler.sendEmptyMessage(0);
			}
		}).start();

	}

	/**
	 * Shows a dialog with the given message and a button that only closes it.
	 */
	private void ShowMsgDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("");
		builder.setMessage(msg);
		builder.setNeutralButton("", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.show();
	}
	
	/**
	 * Any extras on the launching Intent switch on alarm mode. DILength entries of whichDI name
	 * alarmed DIs, and the first one that sits on a floor becomes m_nowFloor.
	 */
	public void catchAlarm()
	{
		Intent intent = getActivity().getIntent();
		Bundle extras = intent.getExtras();


		if (extras != null) {
			_onClick(true);
			isAlarmNOcheck = true;

			int DILength = intent.getExtras().getInt("DILength");
			int[] whichDI = new int[DILength];
			int onlyCatchFloor = 0;
			whichDI = extras.getIntArray("whichDI");
			for (int i = 0; i < DILength; i++) {
				// Id 168 has no slot in DI, so it is skipped here, as in the reset loops.
				if (whichDI[i] != 168) {
					
					if(onlyCatchFloor == 0 && DI[whichDI[i]].getAtLayout() != -1)
					{
						m_nowFloor = DI[whichDI[i]].getAtLayout();
						onlyCatchFloor++;
						
					}
					
					if (DI[whichDI[i]].getIconType() == 0)
						DI[whichDI[i]]
								.getImg()
								.setBackgroundResource(
										R.drawable.e207_diconzonealarm);
					else if (DI[whichDI[i]].getIconType() == 1)
						DI[whichDI[i]]
								.getImg()
								.setBackgroundResource(
										R.drawable.e210_diconfirealarm);
					else if (DI[whichDI[i]].getIconType() == 2)
						DI[whichDI[i]].getImg()
								.setBackgroundResource(R.drawable.e208_dicongasalarm);
					else if (DI[whichDI[i]].getIconType() == 3)
						DI[whichDI[i]]
								.getImg()
								.setBackgroundResource(
										R.drawable.e209_diconsosalarm);

					DI[whichDI[i]].getImg().setAnimation(alphaAnimation1);

				}
			}
			alphaAnimation1.start();
		}
	}

	/**
	 * Acknowledges the alarm. The command is sent on a worker thread with no handler message, and
	 * the blink and special status are cleared at once on every DI except id 168.
	 */
	public void closeAlphaAnimation() {
		if (alphaAnimation1 != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] dataIn = { (byte) 0x32, 0 };
					state = tcp_link.clinent_to_Server_cmd_parse(dataIn);
				}
			}).start();
			isAlarmNOcheck = false;
			alphaAnimation1.setFillEnabled(true);
			alphaAnimation1.cancel();
			alphaAnimation1.reset();
			
			for(int i=0; i<DISize; i++)
			{
				if(DI[i] != null && DI[i].getId()!=168) 
				{	
					DI[i].getIcon();
					EHomeDI tmpDI = DI[i];
					tmpDI.setSpecialStatus(0);
					tmpDI.getImg().setAlpha(0.99f);
					tmpDI.getImg().getBackground().setAlpha(255);
					tmpDI.getImg().clearAnimation();
					
					alphaAnimation1 = null;
				}
			}

		}

	}
	
	public AlphaAnimation getAlphaAnimation()
	{
		return alphaAnimation1;
	}
			
	public boolean getIsAlarmNOcheck()
	{
		return isAlarmNOcheck;
	}				
			
}
