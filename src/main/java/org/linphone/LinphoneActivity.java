package org.linphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.linphone.ehome.network.TCPLink;
import org.linphone.ehome.ui.AlertActivity;
import org.linphone.ehome.ui.FragmentTabs;
import org.linphone.ehome.ui.Setting;

/**
 * Home screen and launcher: the top bar (clock, connection LED, shield, door, messages) and one
 * control for each screen. It also holds the connection to the ehome host: login, the requests
 * the screens read afterwards, and the keep-alive.
 */
public class LinphoneActivity extends Activity implements View.OnClickListener {
	private static LinphoneActivity instance;

	public static MediaPlayer mp;
	/** Function masks from the host's 0x35 reply; every bit set (all shown) until one is saved. */
	public static int[] AppMainFuncMask = { 0xFF, 0xFF, 0xFF };
	public static int[] AppSubFuncMask = { 0xFF, 0xFF, 0xFF, 0xFF };
	public static boolean AppFunc_state;
	public static boolean autosendMsg;
	public static SharedPreferences ehome_pref;
	public static boolean isConnected;
	public static boolean sipusestate;
	public static boolean door_state;
	public static boolean sendonetimeMsg;
	public static boolean notoucheventforSIP;
	public static boolean alarmActive;
	/** Camera index for each zone (-1 none) and the stream URL of each camera, from 0x50. */
	public static int[] DI_trigCam = new int[168];
	public static String[] RTSP_info = new String[16];
	public static String GCM_strRegId = "";
	public static boolean m_isTablet;
	public static boolean m_NewOutgoingCall;
	public static Thread m_check_timeout_thread;
	public static boolean check_timeout;
	public static long intentConnecttime;
	public static String Version = "";
	/** Nothing sets this: Setting's Connect button refuses while it is false. */
	public static boolean licence = false;

	private ImageView barMsg, barShield, barConnection, barSignal;
	private TextView barTime, barDate, barWeek;
	private boolean timeRefresh_end;
	private Thread m_check_alive_thread;
	private ProgressDialog myDialog, loadingDialog;
	private boolean dialog_sw = false;

	public static LinphoneActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.ehome_main);
		ehome_pref = getSharedPreferences("ehome_preferences", Context.MODE_PRIVATE);
		for (int i = 0; i < AppMainFuncMask.length; i++)
			AppMainFuncMask[i] = ehome_pref.getInt("pref_AppMain" + i, 0xFF);
		for (int i = 0; i < AppSubFuncMask.length; i++)
			AppSubFuncMask[i] = ehome_pref.getInt("pref_AppSub" + i, 0xFF);
		AppFunc_state = ehome_pref.getBoolean("pref_AppFunc", false);
		autosendMsg = ehome_pref.getBoolean("pref_AutoMsg", false);
		mp = MediaPlayer.create(this, R.raw.click);
		try {
			Version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		m_isTablet = (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (TCPLink.getInstance() == null)
			new TCPLink();
		startService(new Intent(this, LinphoneService.class));

		barMsg = (ImageView) findViewById(R.id.MainBarMsg);
		barShield = (ImageView) findViewById(R.id.MainBarShield);
		barConnection = (ImageView) findViewById(R.id.MainBarConnection);
		barSignal = (ImageView) findViewById(R.id.MainBarSignal);
		barTime = (TextView) findViewById(R.id.MainBarTime);
		barDate = (TextView) findViewById(R.id.MainBarDate);
		barWeek = (TextView) findViewById(R.id.MainBarWeek);
		barMsg.setOnClickListener(this);
		int[] buttons = { R.id.MainBtnSecurity, R.id.MainBtnCommManage, R.id.MainBtnAtmosphere,
				R.id.MainBtnSetting, R.id.MainBtnIntercom, R.id.MainBtnMsg };
		for (int id : buttons)
			findViewById(id).setOnClickListener(this);

		new Thread(new Runnable() {
			public void run() {
				while (!timeRefresh_end) {
					timeRefresh();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		// An alarm that arrived with no screen up started this activity through LinphoneService.
		if (alarmActive && TCPLink.currentView == 98)
			ConnectAlarm();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCPLink.currentView = 99;
		changeConnectionStatus();
		topProtectCheck();
		checkdoorstate();
		change35cmdStatus();
	}

	@Override
	protected void onDestroy() {
		timeRefresh_end = true;
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		mp.start();
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.MainBtnSecurity:
			FragmentTabs.menuInt = 1;
			intent.setClass(this, FragmentTabs.class);
			break;
		case R.id.MainBtnCommManage:
			FragmentTabs.menuInt = 2;
			intent.setClass(this, FragmentTabs.class);
			break;
		case R.id.MainBtnAtmosphere:
			FragmentTabs.menuInt = 3;
			intent.setClass(this, FragmentTabs.class);
			break;
		case R.id.MainBtnSetting:
			FragmentTabs.menuInt = 4;
			intent.setClass(this, FragmentTabs.class);
			break;
		case R.id.MainBtnIntercom:
			intent.setClass(this, Ehome_intercom.class);
			break;
		default:
			intent.setClass(this, Ehome_msg.class);
			break;
		}
		startActivity(intent);
	}

	public SharedPreferences getEhomePreferences() {
		return ehome_pref;
	}

	/**
	 * Connects and logs in off the main thread. On lockServer 2 it asks the host for what the
	 * screens read later (layouts, zones, outputs, protect state, alarm cameras, function mask),
	 * in an order where no request clears an earlier answer, then keeps the link alive. Another
	 * code goes to Setting's refusal dialogs.
	 */
	public void autoconnect(final String ip, final String port, final String account, final String password, final int mode) {
		Log.v("LinphoneActivity", "autoconnect " + ip + ":" + port + " mode=" + mode);
		new Thread(new Runnable() {
			public void run() {
				TCPLink tcp_link = TCPLink.getInstance();
				intentConnecttime = System.currentTimeMillis();
				tcp_link.setLoginData(account, password);
				if (tcp_link.tcp_link(ip, port).equals("error")) {
					showToast("網路錯誤,請檢查網路");
					return;
				}
				tcp_link.lockServer = 99;
				check_timeout = true;
				m_check_timeout_thread = new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(Setting.tcpLoginTimeout * 1000L);
						} catch (InterruptedException e) {
							return;
						}
						if (check_timeout) {
							check_timeout = false;
							closetcp_link(0);
							showToast("網路錯誤,請檢查網路");
						}
					}
				});
				Thread timeout = m_check_timeout_thread;
				timeout.start();
				tcp_link.clinent_to_Server_cmd_parse(new byte[] { 0x10, 0 });
				// TCPLink's 0x10 case ends the timeout thread when the reply comes.
				try {
					timeout.join();
				} catch (InterruptedException e) {
					return;
				}
				if (tcp_link.lockServer == 2) {
					byte[][] requests = { { 0x13, 0 }, { 0x15, 0 }, { 0x51, 0 }, { 0x22, 0 }, { 0x52, 0 },
							{ 0x18, 0 }, { 0x50, 0 }, { 0x35, 0 } };
					for (byte[] request : requests)
						tcp_link.clinent_to_Server_cmd_parse(request);
					startThreadCheck();
					if (Setting.getInstance() != null)
						Setting.getInstance().sendhandlerMessage(0);
				} else if (tcp_link.lockServer != 99) {
					closetcp_link(0);
					if (Setting.getInstance() != null)
						Setting.getInstance().sendhandler1Message(
								tcp_link.lockServer >= 3 && tcp_link.lockServer <= 6 ? tcp_link.lockServer : 2);
				}
			}
		}).start();
	}

	/** Sends the keep-alive (0x11) every 5 s while connected; TCPLink counts the misses. */
	private void startThreadCheck() {
		closeThreadCheck();
		m_check_alive_thread = new Thread(new Runnable() {
			public void run() {
				while (isConnected && TCPLink.getInstance() != null) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						return;
					}
					TCPLink.getInstance().clinent_to_Server_cmd_parse(new byte[] { 0x11, 0 });
				}
			}
		});
		m_check_alive_thread.start();
	}

	public void closeThreadCheck() {
		Thread thread = m_check_alive_thread;
		m_check_alive_thread = null;
		if (thread != null && thread != Thread.currentThread())
			thread.interrupt();
	}

	public void closetcp_link(int id) {
		closeThreadCheck();
		if (TCPLink.getInstance() != null)
			TCPLink.getInstance().closeall(id);
	}

	public void checkConnection() {
		new Thread(new Runnable() {
			public void run() {
				TCPLink tcp_link = TCPLink.getInstance();
				if (tcp_link != null && isConnected)
					tcp_link.clinent_to_Server_cmd_parse(new byte[] { 0x11, 0 });
				changeConnectionStatus();
			}
		}).start();
	}

	public void changeConnectionStatus() {
		runOnUiThread(new Runnable() {
			public void run() {
				barConnection.setImageResource(isConnected ? R.drawable.led_connected : R.drawable.led_error);
			}
		});
	}

	public void topProtectCheck() {
		final TCPLink tcp_link = TCPLink.getInstance();
		if (tcp_link == null)
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				// "0" is armed (red shield).
				if (tcp_link.getProtectState().equals("0"))
					barShield.setImageResource(R.drawable.b03_protectred);
				else
					barShield.setImageResource(R.drawable.b01_protectgreen);
			}
		});
	}

	public void checkdoorstate() {
		runOnUiThread(new Runnable() {
			public void run() {
				barSignal.setImageResource(door_state ? R.drawable.b20_dooropen : R.drawable.b20_doorclose);
			}
		});
	}

	/** Bits of AppMainFuncMask[1]: 2 messages, 4 connection LED, 8 shield, 0x10 clock. */
	public void change35cmdStatus() {
		runOnUiThread(new Runnable() {
			public void run() {
				barMsg.setVisibility((AppMainFuncMask[1] & 2) == 0 ? View.INVISIBLE : View.VISIBLE);
				barConnection.setVisibility((AppMainFuncMask[1] & 4) == 0 ? View.INVISIBLE : View.VISIBLE);
				barShield.setVisibility((AppMainFuncMask[1] & 8) == 0 ? View.INVISIBLE : View.VISIBLE);
				int clock = (AppMainFuncMask[1] & 0x10) == 0 ? View.INVISIBLE : View.VISIBLE;
				barTime.setVisibility(clock);
				barDate.setVisibility(clock);
				barWeek.setVisibility(clock);
			}
		});
	}

	public void timeRefresh() {
		runOnUiThread(new Runnable() {
			public void run() {
				Date date = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat("HH : mm : ss");
				formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
				barTime.setText(formatter.format(date) + "  ");
				formatter.applyPattern("yyyy / MM / dd");
				barDate.setText(formatter.format(date) + "  ");
				formatter.applyPattern("E");
				barWeek.setText(formatter.format(date) + "  ");
			}
		});
	}

	public void ShowProgressDialog() {
		if (dialog_sw) {
			Toast.makeText(this, "Busy..", Toast.LENGTH_SHORT).show();
			return;
		}
		dialog_sw = true;
		myDialog = ProgressDialog.show(this, "Link", "wait...");
	}

	public void closeProgressDialog() {
		dialog_sw = false;
		if (myDialog != null && myDialog.isShowing())
			myDialog.dismiss();
	}

	public void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(LinphoneActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Opens the alarm page, as FragmentTabs.alarm does. */
	public void ConnectAlarm() {
		runOnUiThread(new Runnable() {
			public void run() {
				startActivity(new Intent(LinphoneActivity.this, AlertActivity.class));
			}
		});
	}

	/** Hands the alarm camera's stream to a video player app. */
	public void startRTSPStreamOnVLC(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		try {
			startActivity(intent);
		} catch (Exception e) {
			showToast(url);
		}
	}

	public void showWriteFilenameStateToast(int picture_id, int package_id) {
		showToast("Layout" + picture_id + " package " + (package_id + 1) + " lost");
	}

	public void showOpenFilenameStateToast(String name, int state) {
		showToast(name + (state == 0 ? " open" : " open error"));
	}

	/** A wait dialog over the given screen, until closeLoadingUi. */
	public void loadingUiDisplay(Activity activity) {
		closeLoadingUi();
		loadingDialog = ProgressDialog.show(activity, "", "wait...");
	}

	public void closeLoadingUi() {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		loadingDialog = null;
	}

	/**
	 * Called as a call is placed: sipusestate goes back down once that call has ended, so that
	 * TCPLink counts keep-alive misses again.
	 */
	public void sipusestate_stopdown() {
		new Thread(new Runnable() {
			public void run() {
				try {
					for (int i = 0; i < 50 && !callRunning(); i++)
						Thread.sleep(100);
					while (callRunning())
						Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
				sipusestate = false;
			}
		}).start();
	}

	private static boolean callRunning() {
		return LinphoneManager.getLc() != null && LinphoneManager.getLc().getCurrentCall() != null;
	}

	/** Leaves the app: the host link, the service and this screen. */
	public void activeExit() {
		closetcp_link(0);
		isConnected = false;
		stopService(new Intent(this, LinphoneService.class));
		finish();
	}
}
