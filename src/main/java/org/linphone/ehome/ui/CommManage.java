/*
 * Builds the device-control screen, a Fragment whose buttons send short binary frames through the
 * shared TCPLink connection for four device groups: TV, air conditioner, drapes and a gas
 * shut-off. onCreateView looks up and wires every widget and resizes the panels to the screen. It
 * polls for an IR device count that fills the three device spinners, then shows the first
 * sub-panel that AppSubFuncMask[2] enables. Each click stores a device, id and command in fields
 * that setManageCMD packs into a frame on a background thread; the reply lands in state and is
 * handled through handler. The gas button adds a one-second Timer and static
 * GasSWState/gas_control checks that lock the button until a state update or a timeout.
 */
package org.linphone.ehome.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneActivity;
import org.linphone.R;
import org.linphone.ehome.network.TCPLink;

/**
 * Each panel button uses this fragment as its listener, so onClick picks the action by view id.
 */
public class CommManage extends Fragment implements View.OnClickListener {
	private View v;
	private SharedPreferences pref, ehome_pref;
	/**
	 * Holds the most recent instance whose onCreateView ran; it stays null until the first view is
	 * built.
	 */
	public static CommManage commmanage;
	/**
	 * CMD_Device, CMD_id and CMD_cmd are the three variable bytes that setManageCMD sends. The
	 * per-device *_CMD_id values hold the spinner choice (1-based), which becomes CMD_id when a
	 * button of that group is pressed.
	 */
	private byte CMD_id, CMD_cmd, CMD_Device, TV_CMD_id, AIR_CMD_id,
			Drap_CMD_id, HiFi_CMD_id;
	private Button btnN1, btnN2, btnN3, btnN4, btnN5, btnN6, btnN7, btnN8,
			btnN9, btnN0;
	private Button btnN11, btnN13, btnN17, btnN19;
	private Button btnBack, btnOK;
	private ImageButton imageButtonTV;
	private Button ManageMidRightBtnToTV, ManageMidRightBtnToAir,
			ManageMidRightBtnToDrap, ManageMidRightBtnToHiFi;
	// Air L1
	private Button btnL21N1, btnL21N2, btnL21N3, btnL21N4;
	// Air L2
	private Button btnL22N1, btnL22N2, btnL22N3, btnL22N4;
	private Button btnL22N11, btnL22N12, btnL22N13, btnL22N14, btnL22N15,
			btnL22N16;
	// Air L3
	private Button btnL23N1, btnL23N2, btnL23N3, btnL23N4;
	private Button btnL24N1, btnL24N2, btnL24N3, btnL24N4;
	private ImageButton imageButtonAirON, imageButtonAirOFF;
	// Drap
	private ImageButton btnL31N1, btnL31N2, btnL31N3;
	// GAS
	private static ImageButton btnL41N1;
	private static TextView textViewL41N1;

	/**
	 * Last reply string from TCPLink, written by the background threads in run_tcp36cmd and
	 * setManageCMD and read by handler.
	 */
	private String state;
	private TCPLink tcp_link;
	private int tcp_link_state = 0;
	private LinearLayout ManageLeftBar;
	private LinearLayout ManageMidPlanL1, ManageMidPlanL2, ManageMidPlanL3,
			ManageMidPlanL4;
	private LinearLayout ManageMidProtectzonebg2;
	private RelativeLayout ManageMidPlan;
	/**
	 * Screen-height scale factor, computed in onCreateView as 70% of the screen height divided by
	 * 377.
	 */
	private double ratio = 1;// 缩放系数
	private Handler handler;
	private boolean timeout;
	/**
	 * IRDevCnt is reset to -1 here before each query and read as "no count yet" while it is
	 * negative. IRDevCntValue is the count the spinner adapter was last built from, so submenu can
	 * tell when the adapter must be rebuilt.
	 */
	public static int IRDevCnt = 10, IRDevCntValue = 10;
	private LinearLayout linearLayout0, linearLayout1, linearLayoutL22,
			linearLayoutL21;
	private Spinner spnPrefer1, spnPrefer2, spnPrefer3, spnPrefer4;
	/**
	 * Ten spinner labels; setadapter takes a prefix of this array, so the device count it is given
	 * must be at most 10.
	 */
	String[] Balls = { "裝置一", "裝置二", "裝置三", "裝置四", "裝置五", "裝置六", "裝置七", "裝置八",
			"裝置九", "裝置十" };

	/**
	 * Shared by spinners 1-3; it stays null until setadapter is first called with a positive
	 * count.
	 */
	ArrayAdapter<String> adapterBalls = null;

	/**
	 * Rebuilds adapterBalls from the first m labels, for example m = 3 gives the first three
	 * entries. A zero or negative m returns at once and leaves the previous adapter (possibly
	 * null) in place.
	 */
	void setadapter(int m) {
		System.err.println("setadapter IRDevCnt=" + m);
		if (m <= 0)
			return;
		// Copying a prefix of Balls keeps the spinner position equal to the device index minus
		// one, which the listeners rely on.
		String DevBall[] = new String[m];
		for (int i = 0; i < m; i++) {
			DevBall[i] = Balls[i];
		}
		adapterBalls = new ArrayAdapter<String>(getActivity()
				.getApplicationContext(), android.R.layout.simple_spinner_item,
				DevBall);
		adapterBalls
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * Returns the last instance set in onCreateView, or null if none has been created.
	 */
	public static CommManage getInstance() {
		return commmanage;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Sends the query frame on a new thread so the socket call stays off the caller's thread. It
	 * returns at once, so callers that need the result must wait for it afterwards.
	 */
	void run_tcp36cmd() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The frame holds the character '6' followed by a zero byte.
				byte cmds[] = { '6', 0 };

				// Overwrites the shared state with the reply; the method does nothing else with
				// it.
				state = tcp_link.clinent_to_Server_cmd_parse(cmds);
			}
		}).start();
	}

	/**
	 * Builds the whole screen. It registers this instance, starts the device-count query, wires
	 * all buttons, sizes the layout, creates handler, waits briefly for the count to fill the
	 * spinners, and finally picks the visible sub-panel from the feature mask.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.v("CommManage", "onCreateView");
		commmanage = this;
		// Sets TCPLink.currentView to 2 when this screen is built.
		TCPLink.currentView = 2;
		v = inflater.inflate(R.layout.ehome_comm_manage, container, false);

		tcp_link = TCPLink.getInstance();
		// Marks the count as unknown before the first query so the wait loop further down can tell
		// whether a value has arrived.
		IRDevCnt = -1;
		// The query is started this early so the socket round trip overlaps with the widget
		// lookups below.
		run_tcp36cmd();
		// All four device ids start at 1, the value spinner position 0 maps to, so commands sent
		// before any spinner event go to the first device.
		TV_CMD_id = 1;
		AIR_CMD_id = 1;
		Drap_CMD_id = 1;
		HiFi_CMD_id = 1;
		// 上面的元件
		ManageMidPlan = (RelativeLayout) v.findViewById(R.id.ManageMidPlan);
		ManageLeftBar = (LinearLayout) v.findViewById(R.id.ManageLeftBar);
		ManageMidProtectzonebg2 = (LinearLayout) v
				.findViewById(R.id.ManageMidProtectzonebg2);
		ManageMidPlanL1 = (LinearLayout) v.findViewById(R.id.ManageMidPlanL1);
		ManageMidPlanL2 = (LinearLayout) v.findViewById(R.id.ManageMidPlanL2);
		ManageMidPlanL3 = (LinearLayout) v.findViewById(R.id.ManageMidPlanL3);
		ManageMidPlanL4 = (LinearLayout) v.findViewById(R.id.ManageMidPlanL4);

		// BtnL1
		linearLayout0 = (LinearLayout) v.findViewById(R.id.linearLayout0);
		linearLayout1 = (LinearLayout) v.findViewById(R.id.linearLayout1);
		linearLayoutL22 = (LinearLayout) v.findViewById(R.id.linearLayoutL22);
		linearLayoutL21 = (LinearLayout) v.findViewById(R.id.linearLayoutL21);
		//
		ManageMidRightBtnToTV = (Button) v
				.findViewById(R.id.ManageMidRightBtnToTV);
		ManageMidRightBtnToAir = (Button) v
				.findViewById(R.id.ManageMidRightBtnToAir);
		ManageMidRightBtnToDrap = (Button) v
				.findViewById(R.id.ManageMidRightBtnToDrap);
		ManageMidRightBtnToHiFi = (Button) v
				.findViewById(R.id.ManageMidRightBtnToHiFi);
		//
		btnN1 = (Button) v.findViewById(R.id.btnN1);
		btnN2 = (Button) v.findViewById(R.id.btnN2);
		btnN3 = (Button) v.findViewById(R.id.btnN3);
		btnN4 = (Button) v.findViewById(R.id.btnN4);
		btnN5 = (Button) v.findViewById(R.id.btnN5);
		btnN6 = (Button) v.findViewById(R.id.btnN6);
		btnN7 = (Button) v.findViewById(R.id.btnN7);
		btnN8 = (Button) v.findViewById(R.id.btnN8);
		btnN9 = (Button) v.findViewById(R.id.btnN9);
		btnN0 = (Button) v.findViewById(R.id.btnN0);
		btnBack = (Button) v.findViewById(R.id.btnBack);
		btnOK = (Button) v.findViewById(R.id.btnOK);
		btnN11 = (Button) v.findViewById(R.id.btnN11);
		btnN13 = (Button) v.findViewById(R.id.btnN13);
		btnN17 = (Button) v.findViewById(R.id.btnN17);
		btnN19 = (Button) v.findViewById(R.id.btnN19);
		imageButtonTV = (ImageButton) v.findViewById(R.id.imageButtonTV);
		//
		btnN1.setOnClickListener(this);
		btnN2.setOnClickListener(this);
		btnN3.setOnClickListener(this);
		btnN4.setOnClickListener(this);
		btnN5.setOnClickListener(this);
		btnN6.setOnClickListener(this);
		btnN7.setOnClickListener(this);
		btnN8.setOnClickListener(this);
		btnN9.setOnClickListener(this);
		btnN0.setOnClickListener(this);
		btnN11.setOnClickListener(this);
		btnN13.setOnClickListener(this);
		btnN17.setOnClickListener(this);
		btnN19.setOnClickListener(this);
		imageButtonTV.setOnClickListener(this);

		btnL21N1 = (Button) v.findViewById(R.id.btnL21N1);
		btnL21N2 = (Button) v.findViewById(R.id.btnL21N2);
		btnL21N3 = (Button) v.findViewById(R.id.btnL21N3);
		btnL21N4 = (Button) v.findViewById(R.id.btnL21N4);
		btnL22N1 = (Button) v.findViewById(R.id.btnL22N1);
		btnL22N2 = (Button) v.findViewById(R.id.btnL22N2);
		btnL22N3 = (Button) v.findViewById(R.id.btnL22N3);
		btnL22N4 = (Button) v.findViewById(R.id.btnL22N4);
		btnL23N1 = (Button) v.findViewById(R.id.btnL23N1);
		btnL23N2 = (Button) v.findViewById(R.id.btnL23N2);
		btnL23N3 = (Button) v.findViewById(R.id.btnL23N3);
		btnL23N4 = (Button) v.findViewById(R.id.btnL23N4);
		btnL24N1 = (Button) v.findViewById(R.id.btnL24N1);
		btnL24N2 = (Button) v.findViewById(R.id.btnL24N2);
		btnL24N3 = (Button) v.findViewById(R.id.btnL24N3);
		btnL24N4 = (Button) v.findViewById(R.id.btnL24N4);
		btnL22N11 = (Button) v.findViewById(R.id.btnL22N11);
		btnL22N12 = (Button) v.findViewById(R.id.btnL22N12);
		btnL22N13 = (Button) v.findViewById(R.id.btnL22N13);
		btnL22N14 = (Button) v.findViewById(R.id.btnL22N14);
		btnL22N15 = (Button) v.findViewById(R.id.btnL22N15);
		btnL22N16 = (Button) v.findViewById(R.id.btnL22N16);
		imageButtonAirON = (ImageButton) v.findViewById(R.id.imageButtonAirON);
		imageButtonAirOFF = (ImageButton) v
				.findViewById(R.id.imageButtonAirOFF);
		//
		btnL21N1.setOnClickListener(this);
		btnL21N2.setOnClickListener(this);
		btnL21N3.setOnClickListener(this);
		btnL21N4.setOnClickListener(this);
		btnL22N1.setOnClickListener(this);
		btnL22N2.setOnClickListener(this);
		btnL22N3.setOnClickListener(this);
		btnL22N4.setOnClickListener(this);
		btnL23N1.setOnClickListener(this);
		btnL23N2.setOnClickListener(this);
		btnL23N3.setOnClickListener(this);
		btnL23N4.setOnClickListener(this);
		btnL24N1.setOnClickListener(this);
		btnL24N2.setOnClickListener(this);
		btnL24N3.setOnClickListener(this);
		btnL24N4.setOnClickListener(this);
		btnL22N11.setOnClickListener(this);
		btnL22N12.setOnClickListener(this);
		btnL22N13.setOnClickListener(this);
		btnL22N14.setOnClickListener(this);
		btnL22N15.setOnClickListener(this);
		btnL22N16.setOnClickListener(this);
		imageButtonAirON.setOnClickListener(this);
		imageButtonAirOFF.setOnClickListener(this);
		//

		// Drap
		btnL31N1 = (ImageButton) v.findViewById(R.id.btnL31N1);
		btnL31N2 = (ImageButton) v.findViewById(R.id.btnL31N2);
		btnL31N3 = (ImageButton) v.findViewById(R.id.btnL31N3);
		//
		btnL31N1.setOnClickListener(this);
		btnL31N2.setOnClickListener(this);
		btnL31N3.setOnClickListener(this);
		//
		// GAS
		btnL41N1 = (ImageButton) v.findViewById(R.id.btnL41N1);
		textViewL41N1 = (TextView) v.findViewById(R.id.textViewL41N1);
		btnL41N1.setOnClickListener(this);
		Log.v("CommManage",
				"gas_control:" + String.valueOf(tcp_link.gas_control));

		// ********************自动调整界面尺寸大小*******************//
		DisplayMetrics rectgle = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(rectgle);

		// Screen pixel sizes from the activity's default display drive every size set below.
		int Screen_height = rectgle.heightPixels;
		int Screen_width = rectgle.widthPixels;

		// Every panel gets 70% of the screen height. For example, a 600-pixel-high screen gives d1
		// = 420.0, h1 = 420 and ratio ≈ 1.114.
		double d1 = Screen_height * 0.7;
		int h1 = (int) d1;
		ratio = d1 / 377;

		ViewGroup.LayoutParams LParams_ManageMidPlan = ManageMidPlan.getLayoutParams();
		ViewGroup.LayoutParams LParams_ManageLeftBar = ManageLeftBar.getLayoutParams();
		ViewGroup.LayoutParams LParams_ManageMidProtectzonebg2 = ManageMidProtectzonebg2
				.getLayoutParams();
		ViewGroup.LayoutParams LParams_ManageMidPlanL1 = ManageMidPlanL1
				.getLayoutParams();
		ViewGroup.LayoutParams LParams_ManageMidPlanL2 = ManageMidPlanL2
				.getLayoutParams();
		ViewGroup.LayoutParams LParams_ManageMidPlanL3 = ManageMidPlanL3
				.getLayoutParams();
		ViewGroup.LayoutParams LParams_ManageMidPlanL4 = ManageMidPlanL4
				.getLayoutParams();
		ViewGroup.LayoutParams LParams_linearLayout0 = linearLayout0.getLayoutParams();
		ViewGroup.LayoutParams LParams_linearLayout1 = linearLayout1.getLayoutParams();
		ViewGroup.LayoutParams LParams_linearLayoutL22 = linearLayoutL22
				.getLayoutParams();
		ViewGroup.LayoutParams LParams_linearLayoutL21 = linearLayoutL21
				.getLayoutParams();

		// Widths are fractions of the screen width. On a 1024-pixel-wide screen this gives the
		// middle plan 860, the left bar 20 and the protect-zone background 143, because the casts
		// truncate 860.16, 20.48 and 143.36.
		LParams_ManageMidPlan.width = (int) (0.84 * Screen_width);
		LParams_ManageMidPlan.height = h1;
		LParams_ManageLeftBar.width = (int) (0.02 * Screen_width);
		LParams_ManageLeftBar.height = h1;
		LParams_ManageMidProtectzonebg2.width = (int) (0.14 * Screen_width);
		LParams_ManageMidProtectzonebg2.height = h1;

		// All four sub-panels share one size, 0.85 of the width (870 on a 1024-pixel screen) by
		// h1, so switching panels in submenu does not change the layout.
		LParams_ManageMidPlanL1.width = (int) (0.85 * Screen_width);
		LParams_ManageMidPlanL1.height = h1;
		LParams_ManageMidPlanL2.width = (int) (0.85 * Screen_width);
		LParams_ManageMidPlanL2.height = h1;
		LParams_ManageMidPlanL3.width = (int) (0.85 * Screen_width);
		LParams_ManageMidPlanL3.height = h1;
		LParams_ManageMidPlanL4.width = (int) (0.85 * Screen_width);
		LParams_ManageMidPlanL4.height = h1;

		// With an 870-pixel panel, linearLayout0 and linearLayoutL21 get 435 pixels, linearLayout1
		// gets 335 (435 - 100) and linearLayoutL22 gets 385 (435 - 50).
		int IW0 = LParams_ManageMidPlanL1.width / 2;
		LParams_linearLayout0.width = IW0;
		LParams_linearLayout1.width = LParams_ManageMidPlanL1.width / 2 - 100;
		LParams_linearLayoutL22.width = LParams_ManageMidPlanL2.width / 2 - 50;
		LParams_linearLayoutL21.width = LParams_ManageMidPlanL2.width / 2;

		// The edited LayoutParams are set back on each view so the new sizes take effect.
		ManageMidPlan.setLayoutParams(LParams_ManageMidPlan);
		ManageLeftBar.setLayoutParams(LParams_ManageLeftBar);
		ManageMidProtectzonebg2.setLayoutParams(LParams_ManageMidProtectzonebg2);
		ManageMidPlanL1.setLayoutParams(LParams_ManageMidPlanL1);
		linearLayout0.setLayoutParams(LParams_linearLayout0);
		linearLayout1.setLayoutParams(LParams_linearLayout1);
		ManageMidPlanL2.setLayoutParams(LParams_ManageMidPlanL2);
		linearLayoutL22.setLayoutParams(LParams_linearLayoutL22);
		linearLayoutL21.setLayoutParams(LParams_linearLayoutL21);
		ManageMidPlanL3.setLayoutParams(LParams_ManageMidPlanL3);
		ManageMidPlanL4.setLayoutParams(LParams_ManageMidPlanL4);
		// *********************尺寸调整***********************//

		//
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {

				Log.v("CommManage", "handleMessage");
				Log.v("state", state);
				// Any reply other than "cmd ok" closes the host activity's progress dialog and
				// stops. The dialog is closed only if LinphoneActivity has a current instance.
				if (!state.equals("cmd ok")) {
					if (LinphoneActivity.getInstance() != null)
						LinphoneActivity.getInstance().closeProgressDialog();
					return;
				}
				// Only message 0 is handled; setManageCMD sends that value, so a successful reply
				// also closes the dialog.
				if (msg.what == 0) {
					if (LinphoneActivity.getInstance() != null)
						LinphoneActivity.getInstance().closeProgressDialog();
				}
				super.handleMessage(msg);
			};
		};
		// 预设界面法、空调及抽屉为不显示
		ManageMidPlanL4.setVisibility(View.GONE);
		ManageMidPlanL3.setVisibility(View.GONE);
		ManageMidPlanL2.setVisibility(View.GONE);
		ManageMidPlanL1.setVisibility(View.VISIBLE);
		// ********************配置文档界面*******************//

		spnPrefer1 = (Spinner) v.findViewById(R.id.spinner1);
		spnPrefer2 = (Spinner) v.findViewById(R.id.spinner2);
		spnPrefer3 = (Spinner) v.findViewById(R.id.spinner3);
		System.out.println("IRDevCnt=" + IRDevCnt);
		int i = 0;
		// Waits for IRDevCnt to become non-negative, re-sending the query each time. This class
		// only ever sets the field to -1, so a count arrives only through another writer of this
		// public static field. The loop breaks when i exceeds 3, so at most four rounds run, about
		// two seconds of 500 ms sleeps on the calling thread.
		while (IRDevCnt < 0) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			run_tcp36cmd();
			i++;
			if (i > 3)
				break;
		}

		System.out.println("test IRDevCnt=" + IRDevCnt);

		// Records the count the adapter is built from. If the count is still -1 after the retries,
		// setadapter returns without building and the spinners get whatever adapterBalls already
		// holds.
		IRDevCntValue = IRDevCnt;
		setadapter(IRDevCntValue);
		spnPrefer1.setAdapter(adapterBalls); // 给下拉列表框通过Adapter指定内容
		spnPrefer2.setAdapter(adapterBalls);
		spnPrefer3.setAdapter(adapterBalls);
		spnPrefer1.setOnItemSelectedListener(spnPreferListener1); // 针对所选值进行监听处理
		spnPrefer2.setOnItemSelectedListener(spnPreferListener2);
		spnPrefer3.setOnItemSelectedListener(spnPreferListener3);
		// ********************配置文档界面*******************//
		// 设置模块是否显示
		if ((LinphoneActivity.AppSubFuncMask[2] & 0x02) == 0x02) {
			boolean submenuflg = true;
			// TV显示
			if ((LinphoneActivity.AppSubFuncMask[2] & 0x04) != 0x04) {
				ManageMidRightBtnToTV.setBackgroundResource(R.drawable.g30xx);
			} else {
				submenu(1);
				submenuflg = false;
				ManageMidRightBtnToTV.setOnClickListener(this);
			}
			// Air显示
			if ((LinphoneActivity.AppSubFuncMask[2] & 0x08) != 0x08) {
				ManageMidRightBtnToAir.setBackgroundResource(R.drawable.g30xx);
			} else {
				if (submenuflg) {
					submenu(2);
					submenuflg = false;
				}
				ManageMidRightBtnToAir.setOnClickListener(this);
			}
			// Drap显示
			if ((LinphoneActivity.AppSubFuncMask[2] & 0x10) != 0x10) {
				ManageMidRightBtnToDrap.setBackgroundResource(R.drawable.g30xx);
			} else {
				if (submenuflg) {
					submenu(3);
					submenuflg = false;
				}
				ManageMidRightBtnToDrap.setOnClickListener(this);
			}
			// Gas显示
			if ((LinphoneActivity.AppSubFuncMask[2] & 0x20) != 0x20) {
				ManageMidRightBtnToHiFi.setBackgroundResource(R.drawable.g30xx);
			} else {
				if (submenuflg) {
					submenu(4);
					submenuflg = false;
				}
				ManageMidRightBtnToHiFi.setOnClickListener(this);
			}
		}

		return v;
	}

	/**
	 * Switches the middle area to panel id (1 TV, 2 air, 3 drapes, 4 gas). It hides all four
	 * panels, resets every enabled selector to its normal background, then shows the chosen panel
	 * with the "down" background. Any other id leaves every panel hidden.
	 */
	public void submenu(int id) {
		ManageMidPlanL4.setVisibility(View.GONE);
		ManageMidPlanL3.setVisibility(View.GONE);
		ManageMidPlanL2.setVisibility(View.GONE);
		ManageMidPlanL1.setVisibility(View.GONE);
		// Only selectors enabled by the mask are reset, so a disabled button keeps the g30xx
		// background that onCreateView gave it.
		if ((LinphoneActivity.AppSubFuncMask[2] & 0x04) != 0)
			ManageMidRightBtnToTV
					.setBackgroundResource(R.drawable.g303_devctrltvset);
		if ((LinphoneActivity.AppSubFuncMask[2] & 0x08) != 0)
			ManageMidRightBtnToAir
					.setBackgroundResource(R.drawable.g304_devctrlairconset);
		if ((LinphoneActivity.AppSubFuncMask[2] & 0x10) != 0)
			ManageMidRightBtnToDrap
					.setBackgroundResource(R.drawable.g305_devctrldrapeset);
		if ((LinphoneActivity.AppSubFuncMask[2] & 0x20) != 0)
			ManageMidRightBtnToHiFi
					.setBackgroundResource(R.drawable.g307_devctrlgas);

		// Rebuilds and reattaches the spinner adapter only when the count changed since it was
		// last built, for example from 3 to 5 after a re-query in onClick. Setting a new adapter
		// can cause the spinner to report its selection again, which resets the per-device ids
		// through the listeners.
		if (IRDevCntValue != IRDevCnt) {
			IRDevCntValue = IRDevCnt;
			setadapter(IRDevCntValue);
			System.out.println("spnPrefer.setAdapter IRDevCnt=" + IRDevCnt);
			spnPrefer1.setAdapter(adapterBalls); // 给下拉列表框通过Adapter指定内容
			spnPrefer2.setAdapter(adapterBalls);
			spnPrefer3.setAdapter(adapterBalls);
		}
		switch (id) {
		case 1:

			ManageMidPlanL1.setVisibility(View.VISIBLE);
			ManageMidRightBtnToTV
					.setBackgroundResource(R.drawable.g303_devctrltvsetdown);
			break;
		case 2:

			ManageMidPlanL2.setVisibility(View.VISIBLE);
			ManageMidRightBtnToAir
					.setBackgroundResource(R.drawable.g304_devctrlairconsetdown);
			break;
		case 3:

			ManageMidPlanL3.setVisibility(View.VISIBLE);
			ManageMidRightBtnToDrap
					.setBackgroundResource(R.drawable.g305_devctrldrapesetdown);
			break;
		case 4:

			ManageMidPlanL4.setVisibility(View.VISIBLE);
			ManageMidRightBtnToHiFi
					.setBackgroundResource(R.drawable.g307_devctrlgasdown);
			// When gas_control is 1 a gas command is still in progress, so the button is disabled
			// and only the text and image reflect GasSWState. Otherwise the button is enabled, and
			// an unknown state (-1) shows the "on" image with empty text.
			if (tcp_link.gas_control == 1) {
				btnL41N1.setEnabled(false);
				if (GasSWState == 2) {
					textViewL41N1.setText("關閉中....");
					btnL41N1.setImageResource(R.drawable.h231_bladjpoweron);
				} else if (GasSWState == 0) {
					textViewL41N1.setText("瓦斯開關已關閉!");
					btnL41N1.setImageResource(R.drawable.h231_bladjpoweroff);
				} else if (GasSWState == 1) {
					textViewL41N1.setText("關閉中....");
					btnL41N1.setImageResource(R.drawable.h231_bladjpoweron);
				} else {
					textViewL41N1.setText("瓦斯遮斷已啟動");
					btnL41N1.setImageResource(R.drawable.h231_bladjpoweroff);
				}
			} else {

				btnL41N1.setEnabled(true);
				if (GasSWState == 0) {
					btnL41N1.setImageResource(R.drawable.h231_bladjpoweroff);
					textViewL41N1.setText("瓦斯開關已關閉!");
				} else if (GasSWState == 2) {
					btnL41N1.setImageResource(R.drawable.h231_bladjpoweron);
					textViewL41N1.setText("關閉中....");
				} else {
					btnL41N1.setImageResource(R.drawable.h231_bladjpoweron);
					textViewL41N1.setText("");
				}
			}
			break;

		}
	}

	/**
	 * Last known gas switch state, -1 until set; the meaning of each value is in the comments
	 * inside onClick and shandler. It is static and public so it can be written from outside this
	 * instance before reshGasSWState is called.
	 */
	public static int GasSWState = -1;

	/**
	 * Redraws the gas button from GasSWState on the UI thread, so it may be called from any thread
	 * while the fragment is attached. It needs getActivity() to be non-null.
	 */
	public void reshGasSWState() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// A known state while a command is in progress ends the wait: the timer is
				// cancelled, its tick count cleared and gas_control reset. This unlocks the button
				// before the shandler timeout.
				if (tcp_link.gas_control != 0 && GasSWState >= 0) {
					if (timer01 != null) {
						timer01.cancel();
						timer01 = null;
						tsec = 0;
					}
					tcp_link.gas_control = 0;
				}
				// The button is re-enabled in every case. The image and text change only for
				// states 0, 1 and 2, so -1 or any other value leaves the previous display.
				btnL41N1.setEnabled(true);
				if (GasSWState == 0) {
					btnL41N1.setImageResource(R.drawable.h231_bladjpoweroff);
					textViewL41N1.setText("瓦斯開關已關閉!");
				} else if (GasSWState == 2) {
					btnL41N1.setImageResource(R.drawable.h231_bladjpoweron);
					textViewL41N1.setText("關閉中....");
				} else if (GasSWState == 1) {
					btnL41N1.setImageResource(R.drawable.h231_bladjpoweron);
					textViewL41N1.setText("");
				}
			}

		});

	}

	/**
	 * Dispatches by view id. The selector buttons re-query the device count and switch panels.
	 * Every device button fills CMD_Device, CMD_id and CMD_cmd and calls setManageCMD. The gas
	 * button adds its own lockout logic.
	 */
	@Override
	public void onClick(View v) {
		Log.v("CommManage", "onClick");
		switch (v.getId()) {
		// ********************中间右侧选项按钮*******************//
		case R.id.btnBack:
			break;
		// Bot类子功能选项按钮
		case R.id.ManageMidRightBtnToTV:
			// The count is reset so the loop below can tell a new reply from an old one. The loop
			// runs up to four rounds of a 200 ms sleep and then a query; submenu then rebuilds the
			// spinners if the count changed.
			IRDevCnt = -1;
			int i = 0;
			while (IRDevCnt < 0) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				run_tcp36cmd();
				i++;
				if (i > 3)
					break;
			}
			LinphoneActivity.mp.start();
			Log.v("CommManage", "R.id.ManageMidRightBtnToTV");
			submenu(1);
			break;
		case R.id.ManageMidRightBtnToAir:
			IRDevCnt = -1;
			int j = 0;
			// Same bounded retry as the TV case, but it queries before sleeping. The first query
			// therefore starts at once, and the last round still sleeps after its query.
			while (IRDevCnt < 0) {
				run_tcp36cmd();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				j++;
				if (j > 3)
					break;
			}
			LinphoneActivity.mp.start();
			Log.v("CommManage", "R.id.ManageMidRightBtnToAir");
			submenu(2);
			break;
		case R.id.ManageMidRightBtnToDrap:
			IRDevCnt = -1;
			int k = 0;
			while (IRDevCnt < 0) {
				run_tcp36cmd();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				k++;
				if (k > 3)
					break;
			}
			LinphoneActivity.mp.start();
			Log.v("CommManage", "R.id.ManageMidRightBtnToDrap");
			submenu(3);
			break;
		case R.id.ManageMidRightBtnToHiFi:
			// The gas panel does not use the IR device count, so it switches without re-querying.
			LinphoneActivity.mp.start();
			Log.v("CommManage", "R.id.ManageMidRightBtnToHiFi");
			submenu(4);
			break;
		// ********************中间右侧选项按钮*******************//
		// ********************电视控制*******************//
		case R.id.imageButtonTV:
			// Device byte 0x01 marks TV commands, and CMD_id comes from the TV spinner.
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x0B;// POWER
			setManageCMD();
			break;
		// TV digit keys map directly to command bytes: btnN1 to btnN9 send 0x01 to 0x09 and btnN0
		// sends 0x0A, right after them. Power uses 0x0B.
		case R.id.btnN1:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x01;
			setManageCMD();
			break;
		case R.id.btnN2:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x02;
			setManageCMD();
			break;
		case R.id.btnN3:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x03;
			setManageCMD();
			break;
		case R.id.btnN4:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x04;
			setManageCMD();
			break;
		case R.id.btnN5:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x05;
			setManageCMD();
			break;
		case R.id.btnN6:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x06;
			setManageCMD();
			break;
		case R.id.btnN7:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x07;
			setManageCMD();
			break;
		case R.id.btnN8:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x08;
			setManageCMD();
			break;
		case R.id.btnN9:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x09;
			setManageCMD();
			break;
		case R.id.btnN0:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x0A;
			setManageCMD();
			break;
		case R.id.btnN11:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x0C;
			setManageCMD();
			break;
		case R.id.btnN13:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x0D;
			setManageCMD();
			break;
		case R.id.btnN17:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x0E;
			setManageCMD();
			break;
		case R.id.btnN19:
			CMD_Device = 0x01;
			CMD_id = TV_CMD_id;
			CMD_cmd = 0x0F;
			setManageCMD();
			break;
		// ********************空调电源控制*******************//
		case R.id.imageButtonAirON:
			// Device byte 0x02 is used for every air-conditioner command, which takes its id from
			// the second spinner.
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x01;// POWER ON
			setManageCMD();
			break;
		case R.id.imageButtonAirOFF:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x02;// POWER OFF
			setManageCMD();
			break;
		// ********************空调控制*******************//
		case R.id.btnL21N1:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x14;
			setManageCMD();
			break;
		case R.id.btnL21N2:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x15;
			setManageCMD();
			break;
		case R.id.btnL21N3:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x16;
			setManageCMD();
			break;
		case R.id.btnL21N4:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x17;
			setManageCMD();
			break;
		case R.id.btnL22N1:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x0F;
			setManageCMD();
			break;
		case R.id.btnL22N2:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x10;
			setManageCMD();
			break;
		case R.id.btnL22N3:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x11;
			setManageCMD();
			break;
		case R.id.btnL22N4:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x12;
			setManageCMD();
			break;
		case R.id.btnL23N1:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x05;
			setManageCMD();
			break;
		case R.id.btnL23N2:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x06;
			setManageCMD();
			break;
		case R.id.btnL23N3:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x07;
			setManageCMD();
			break;
		case R.id.btnL23N4:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x08;
			setManageCMD();
			break;
		case R.id.btnL24N1:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x09;
			setManageCMD();
			break;
		case R.id.btnL24N2:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x0A;
			setManageCMD();
			break;
		case R.id.btnL24N3:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x0B;
			setManageCMD();
			break;
		case R.id.btnL24N4:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x0C;
			setManageCMD();
			break;
		case R.id.btnL22N11:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x19;
			setManageCMD();
			break;
		case R.id.btnL22N12:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x1C;
			setManageCMD();
			break;
		case R.id.btnL22N13:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x1A;
			setManageCMD();
			break;
		case R.id.btnL22N14:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x1D;
			setManageCMD();
			break;
		case R.id.btnL22N15:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x1B;
			setManageCMD();
			break;
		case R.id.btnL22N16:
			CMD_Device = 0x02;
			CMD_id = AIR_CMD_id;
			CMD_cmd = 0x1E;
			setManageCMD();
			break;

		// *******************法、窗、纱的控制*****************//
		case R.id.btnL31N1:
			// Device byte 0x03 covers the three drape buttons, using the third spinner's id and
			// commands 0x01 to 0x03.
			CMD_Device = 0x03;
			CMD_id = Drap_CMD_id;
			CMD_cmd = 0x01;// 法
			setManageCMD();
			break;
		case R.id.btnL31N2:
			CMD_Device = 0x03;
			CMD_id = Drap_CMD_id;
			CMD_cmd = 0x02;// 窗
			setManageCMD();
			break;
		case R.id.btnL31N3:
			CMD_Device = 0x03;
			CMD_id = Drap_CMD_id;
			CMD_cmd = 0x03;// 纱
			setManageCMD();
			break;
		// *********************瓦斯遮斷****************//
		case R.id.btnL41N1:
			Log.v("CommManage", "tcp_link.gas_control="
					+ String.valueOf(tcp_link.gas_control));
			Log.v("CommManage", "GasSWState=" + String.valueOf(GasSWState));
			// Each branch below may clear doit, so a command is sent only when none of them blocks
			// it.
			boolean doit = true;// true:下指令 false:不下指令
			// With the state unknown and a command already pending, a repeat press sends nothing.
			if (GasSWState < 0) {
				if (tcp_link.gas_control == 1) {
					doit = false;
				}
			}
			// State 0 shows a toast and sends nothing. Because the remaining checks are in an
			// else-if, no timer starts either.
			if (GasSWState == 0) {// 2:關閉中 1:遮斷中 0:關閉已遮斷
				String info = "瓦斯開關已關閉";
				Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();
				doit = false;
			} else if (tcp_link.gas_control == 0) {
				long period = 1000;
				// The task runs every 1000 ms with no initial delay and posts message 1 to
				// shandler, where the timeout is decided.
				timer01 = new Timer();
				timer01.schedule(new TimerTask() {
					// 重寫run方法，在這裡執行將要被執行的任務
					public void run() {
						// Ticks are counted only while a command is pending, so after gas_control
						// is cleared elsewhere the timer keeps running without advancing tsec.
						if (tcp_link.gas_control != 0) {
							tsec++;
							Message message = new Message();
							message.what = 1;
							shandler.sendMessage(message);
						}

					}

				}, 0, period);
				// Set before the text update so the lockout begins at once. reshGasSWState or the
				// shandler timeout clears it again.
				tcp_link.gas_control = 1;
				if (GasSWState < 0) {
					textViewL41N1.setText("瓦斯遮斷已啟動");
					btnL41N1.setImageResource(R.drawable.h231_bladjpoweroff);
				} else if (GasSWState == 1) {
					textViewL41N1.setText("關閉中....");
				} else {
					// State 2 (or any value other than -1 and 1) still starts the timer and
					// lockout, but no command is sent.
					doit = false;
				}
			}
			if (doit) {
				CMD_Device = 0x04;
				// The gas frame always uses id 0, since the gas panel has no device spinner.
				CMD_id = 0x00;
				CMD_cmd = 0x01;
				setManageCMD();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * tsec counts timer ticks since the gas command started, and timer01 is that timer. Both are
	 * static, so all instances share them; reshGasSWState and shandler reset both together.
	 */
	private static int tsec;
	static Timer timer01;
	/**
	 * Created with the fragment on the thread that constructs it. It receives the timer ticks,
	 * which arrive on the Timer's own thread, and applies the timeout on this handler's thread.
	 */
	private Handler shandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 1:
				// A known switch state allows a longer wait. For example, with GasSWState 1 the
				// unlock happens on the 16th tick (tsec 16 > 15), about 15 seconds after the first
				// tick fires at time 0. With GasSWState -1 it happens on the 11th tick, about 10
				// seconds.
				if (GasSWState >= 0) {// 2:關閉中 1:遮斷中 0:關閉已遮斷
					// On timeout the timer is stopped and nulled, the counter and gas_control are
					// reset, and the button is shown as on and re-enabled.
					if (tsec > 15) {
						timer01.cancel();
						timer01 = null;
						tsec = 0;
						tcp_link.gas_control = 0;
						textViewL41N1.setText(" ");
						btnL41N1.setImageResource(R.drawable.h231_bladjpoweron);
						btnL41N1.setEnabled(true);
					}
				} else {
					if (tsec > 10) {
						timer01.cancel();
						timer01 = null;
						tsec = 0;
						tcp_link.gas_control = 0;
						textViewL41N1.setText(" ");
						btnL41N1.setImageResource(R.drawable.h231_bladjpoweron);
						btnL41N1.setEnabled(true);
					}

				}
				break;
			}

		}
	};

	/**
	 * Closes the host activity and starts FragmentTabs with the static menuInt set to 2. finish()
	 * only schedules the close, so getActivity() still returns a usable context for the Intent and
	 * startActivity.
	 */
	public void refresh() {
		Log.v("CommManage", "refresh");
		final Intent i = new Intent();
		getActivity().finish();

		i.setClass(getActivity(), FragmentTabs.class);

		FragmentTabs.menuInt = 2;
		startActivity(i);
	}

	/**
	 * Does the same as refresh: it finishes the host and restarts FragmentTabs with menuInt 2.
	 */
	public void updateInfoFromDialog() {
		Log.v("CommManage", "updateInfoFromDialog");
		final Intent i = new Intent();
		getActivity().finish();
		i.setClass(getActivity(), FragmentTabs.class);
		FragmentTabs.menuInt = 2;
		startActivity(i);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Sends the current CMD_Device, CMD_id and CMD_cmd on a new thread. The worker reads these
	 * fields when it runs, not when this method is called, so they must already be set. handler is
	 * created in onCreateView, so this must not be called before the view exists.
	 */
	public void setManageCMD() {
		// LinphoneActivity.mp.start() is called before every command, on the calling thread.
		LinphoneActivity.mp.start();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Command frame layout: 0x33, device, id, command, then a 0 byte. For example, TV
				// digit 5 on device 2 gives {0x33, 0x01, 0x02, 0x05, 0}.
				byte cmds[] = { 0x33, CMD_Device, CMD_id, CMD_cmd, 0 };
				Log.v("CMD_id", String.valueOf(CMD_id));
				state = tcp_link.clinent_to_Server_cmd_parse(cmds);
				Log.v("TCP_setManageCMD", state);
				// The reply is left in state, and this empty message 0 lets handler check it and
				// close the progress dialog on the UI thread.
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@SuppressWarnings("deprecation")
	private void setValueByPreferences(View v) {

	}

	/**
	 * Spinner positions are 0-based while device ids start at 1, so position 2 sets TV_CMD_id to
	 * 3. The byte cast is exact for the ten list entries.
	 */
	private AdapterView.OnItemSelectedListener spnPreferListener1 = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, // 得到你选的内容
				long id) {
			TV_CMD_id = (byte) (position + 1);
			System.out.println("TV_CMD_id IRDevCnt TV_CMD_id=" + TV_CMD_id);
			Log.v("TV_CMD_id", String.valueOf(TV_CMD_id));

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	/**
	 * Maps the second spinner's position to AIR_CMD_id in the same way, position p giving id p +
	 * 1.
	 */
	private AdapterView.OnItemSelectedListener spnPreferListener2 = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, // 得到你选的内容
				long id) {
			AIR_CMD_id = (byte) (position + 1);
			Log.v("AIR_CMD_id", String.valueOf(AIR_CMD_id));
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	/**
	 * Maps the third spinner's position to Drap_CMD_id, position p giving id p + 1.
	 */
	private AdapterView.OnItemSelectedListener spnPreferListener3 = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, // 得到你选的内容
				long id) {
			Drap_CMD_id = (byte) (position + 1);
			Log.v("Drap_CMD_id", String.valueOf(Drap_CMD_id));
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};

	/**
	 * Uses the same mapping for HiFi_CMD_id. No spinner in onCreateView is given this listener.
	 */
	private AdapterView.OnItemSelectedListener spnPreferListener4 = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, // 得到你选的内容
				long id) {
			HiFi_CMD_id = (byte) (position + 1);
			Log.v("HiFi_CMD_id", String.valueOf(HiFi_CMD_id));
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}
	};
}
