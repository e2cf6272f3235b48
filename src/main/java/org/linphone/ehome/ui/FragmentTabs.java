/*
 * Runs a single-tab screen with a top bar of status icons (message, home, shield, connection LED,
 * door state) and a live clock. The static menuInt picks the tab: 1 is Security, 2 is CommManage,
 * 3 is Atmosphere and 4 is Setting. onCreate wires the icons, starts a background thread that
 * calls timeRefresh each second, adds the tab and hides icons whose bit in
 * LinphoneActivity.AppMainFuncMask[1] is clear. Other classes reach the screen through the static
 * getInstance and the static flags menuInt and timeRefresh_end. Leaving through the home icon or
 * the back key saves the Setting screen's fields to preferences first when menuInt is 4.
 */
package org.linphone.ehome.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.linphone.Ehome_msg;
import org.linphone.LinphoneActivity;
import org.linphone.R;
import org.linphone.ehome.network.TCPLink;

public class FragmentTabs extends FragmentActivity implements View.OnClickListener {
	static final public String PREF = "MAIN";
	/**
	 * Built from PREF, so its value is "MAIN_Shield".
	 */
	static final public String PREF_SHIELD = PREF+"_Shield";
	
	/**
	 * Set to the newest instance in onCreate and not cleared in onDestroy, so getInstance can
	 * return an activity that has already finished.
	 */
	private static FragmentTabs fragmentTabs;
	private TabHost mTabHost;
	private TabManager mTabManager;
	/**
	 * SmallAlert and SmallMsg are both looked up by id EHomeSecondimageView7, so they are the same
	 * ImageView.
	 */
	private ImageView SmallAlert, SmallTest,connectionInHome,
	connectionInCall,BarSignal;
	public ImageView SmallMsg, SmallElevator, Smallshield, SmallHome, connectionInFragment;
	public TextView textTime1,textTime2,textView3;
	private TCPLink tcp_link;
	public static FragmentTabs getInstance() {
		return fragmentTabs;
	}
	private SharedPreferences Ehome_preferences = null;
	private Handler handler = null;
	public static boolean myDialog_sw;
	/**
	 * Guards ShowProgressDialog so that only one progress dialog is open at a time;
	 * closeProgressDialog resets it.
	 */
	private boolean dialog_sw = false;
	/**
	 * Holds the dialog from showLockServer. Its dismiss listener sets it back to null, and
	 * onDestroy dismisses it if it is still showing.
	 */
	AlertDialog Deldialog = null;
	
	/**
	 * Static and shared by all instances. Every exit path sets it to true, and so does timeRefresh
	 * when run_check0x35cmd is 2. onCreate resets it to false so the new instance's clock thread
	 * keeps running.
	 */
	public static boolean timeRefresh_end;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// topProtectCheck returns early if this is null; stateShield reads it without that check.
		tcp_link = TCPLink.getInstance();
		fragmentTabs = this;
		// Written through this, but the field is static, so the reset applies to every instance.
		this.timeRefresh_end = false;

		setContentView(R.layout.ehome_fragment_tabs);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		
		SmallMsg = (ImageView) findViewById(R.id.EHomeSecondimageView7); 
		SmallMsg.setOnClickListener(this);
		SmallElevator = (ImageView) findViewById(R.id.EHomeSecondSmallelevator);
		SmallTest = (ImageView) findViewById(R.id.EHomeSecondimageView8);
		Smallshield = (ImageView) findViewById(R.id.EHomeSecondSmallshield);
		SmallHome = (ImageView) findViewById(R.id.EHomeSecondSmallHome);
		SmallHome.setOnClickListener(this);
		textTime1= (TextView)findViewById(R.id.EHomeSecondtextTime1);
		textTime2= (TextView)findViewById(R.id.EHomeSecondtextTime2);
		textView3= (TextView)findViewById(R.id.EHomeSecondtextView3);
		connectionInHome= (ImageView)findViewById(R.id.EhomeConnection);
		connectionInFragment=(ImageView)findViewById(R.id.EHomeSecondConnection);
		
		// Same view as SmallMsg, so this second listener call only sets the same listener again.
		// Clicks on it reach the EHomeSecondimageView7 case in onClick.
		SmallAlert = (ImageView) findViewById(R.id.EHomeSecondimageView7);
		SmallAlert.setOnClickListener(this);
		SmallElevator.setOnClickListener(this);
		SmallTest.setOnClickListener(this);
		Smallshield.setOnClickListener(this);
		// Looked up again by SmallElevator's id, so hiding it hides SmallElevator.
		ImageView Elevator = (ImageView) findViewById(R.id.EHomeSecondSmallelevator);
		Elevator.setVisibility(View.GONE);
		
		// The local named shield has SmallTest's id, so this hides SmallTest; Smallshield stays
		// visible unless the mask hides it.
		ImageView shield = (ImageView) findViewById(R.id.EHomeSecondimageView8);
		shield.setVisibility(View.GONE);
		ImageView connection = (ImageView) findViewById(R.id.EHomeSecondimageView1);
		connection.setVisibility(View.GONE);
		ImageView Test = (ImageView) findViewById(R.id.EHomeSecondimageView4);
		Test.setVisibility(View.GONE);
		BarSignal=(ImageView) findViewById(R.id.EHomeSecondimageView3);
		// onCreate already runs on the UI thread, so the posted runnable runs right away and sets
		// BarSignal to the current door icon.
		checkdoorstate();
		
		// Calls timeRefresh once per second until timeRefresh_end turns true or this screen is
		// destroyed. Both are read only between ticks, so the thread stops up to about one second
		// after.
		new Thread(new Runnable() {
			public void run() {
				while (true) {
					if(timeRefresh_end == true || isDestroyed())
						break;
					try {
						timeRefresh();
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
		
		// A TabHost inflated from a layout must be set up before any tab is added.
		mTabHost.setup();
		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
		// At most one tab is added. Any other value, including the default 0, adds no tab.
		switch (menuInt) {
		case 1:
			mTabManager.addTab(
					mTabHost.newTabSpec("Security")
							.setIndicator("",
									getResources().getDrawable(R.drawable.a02_protect_b)),
					Security.class, null);
			break;
		case 2:  Log.v("FragmentTabs", "onCreate");
			mTabManager.addTab(
					mTabHost.newTabSpec("CommManage")
							.setIndicator(
									"",
									getResources().getDrawable(
											R.drawable.a03_comm_manager_c)),
					CommManage.class, null);
			break;
		case 3:
			mTabManager.addTab(
					mTabHost.newTabSpec("atmosphere")
							.setIndicator(
									"",
									getResources().getDrawable(
											R.drawable.a04_atmosphere_b)),
					Atmosphere.class, null);
			break;
		case 4:
			mTabManager.addTab(
					mTabHost.newTabSpec("setting")
							.setIndicator(
									"",
									getResources().getDrawable(
											R.drawable.a05_system_setting_b)),
					Setting.class, null);
			break;
		}

		TabManager.setTabColor(mTabHost);
	
		mTabHost.setCurrentTab(0);
		
		
		Log.v("menuInt", menuInt + "");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		SmallHome.getLayoutParams();
		SmallMsg.getLayoutParams();
		TabWidget tabWidget = mTabHost.getTabWidget();
		int tabCount = tabWidget.getChildCount();
		if (tabCount > 3) {
			for (int i = 0; i < tabCount; i++) 
				tabWidget.getChildTabViewAt(i).setMinimumWidth(125);
		}
		// Created on the UI thread, so handleMessage runs there. what 3 shows the lock dialog with
		// a fixed title and message, what 4 shows the account and password failure dialog, and
		// other values do nothing.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
					showLockServer("主機鎖定中","請先將主機解鎖,再連線");
					break;
				case 4:
					showAccountPassword();
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		// A private preferences file named "ehome_preferences", separate from the default
		// preferences that storeSipSetting also writes.
		Ehome_preferences = getSharedPreferences("ehome_preferences",
				Activity.MODE_PRIVATE);
		// Bit layout of AppMainFuncMask[1]: 0x1 home, 0x2 message, 0x4 connection LED, 0x8 shield,
		// 0x10 clock. A clear bit makes the view INVISIBLE, which keeps its space in the layout.
		// Example: 0x0B leaves home, message and shield visible and hides the LED and the clock.
		// Here views are only hidden; change35cmdStatus sets both states.
		if((LinphoneActivity.AppMainFuncMask[1] & 1) == 0)
			SmallHome.setVisibility(View.INVISIBLE);
		if((LinphoneActivity.AppMainFuncMask[1] & 2) == 0)
			SmallMsg.setVisibility(View.INVISIBLE);
		if((LinphoneActivity.AppMainFuncMask[1] & 4) == 0)
			connectionInFragment.setVisibility(View.INVISIBLE);
		if((LinphoneActivity.AppMainFuncMask[1] & 8) == 0)
			Smallshield.setVisibility(View.INVISIBLE);
		if((LinphoneActivity.AppMainFuncMask[1] & 0x10) == 0)
			showTimestate(false);
	}
	
	/**
	 * Posts to the UI thread, so the background thread may call it. The time, date and weekday
	 * formatters are all set to Asia/Shanghai.
	 */
	public void timeRefresh(){
		this.runOnUiThread(new Runnable() {
			
			public void run() {
				Date date=new Date();
				// formatter gets its time zone at the next step before it is used, so all three
				// formats use the same zone. "E" gives the short weekday name in the default
				// locale.
				SimpleDateFormat formatter=new SimpleDateFormat ("HH : mm : ss");
				SimpleDateFormat formatter2=new SimpleDateFormat ("yyyy / MM / dd");
				SimpleDateFormat formatter3=new SimpleDateFormat ("E");
				formatter2.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
				formatter3.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
				String d=formatter3.format(date);
				formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
				String dateString = formatter.format(new Date());
				String dateString2 = formatter2.format(new Date());
				textTime1.setText(  dateString+"  ");
				textTime2.setText(  dateString2+"  ");
				textView3.setText(  d+"  ");
				// A non-zero value means a check is pending since Setting.check0x35time, in
				// milliseconds. Example: check0x35time 1000 and current 12500 give 11500/1000 = 11
				// seconds, which is at least 10. The check then times out: the flag is cleared,
				// the Setting screen gets message 99 if currentView is 4, and if AppFunc_state is
				// false a toast is shown and AppFunc_state is saved as true, so the toast appears
				// only once.
				if(Setting.run_check0x35cmd != 0) {
					long current=System.currentTimeMillis();
					long time = ( current - Setting.check0x35time )/1000;
					if(time >= 10) {
						Setting.run_check0x35cmd = 0;
						if(Setting.getInstance() != null && TCPLink.currentView==4 )
							Setting.getInstance().sendhandler1Message(99);
						if(LinphoneActivity.AppFunc_state==false) {
							CharSequence str = "Ehome不支援客製化AppGUI版本 ";
							Toast toast = Toast.makeText(FragmentTabs.this, str, Toast.LENGTH_SHORT);
							toast.show();	//顯示Toast
							LinphoneActivity.AppFunc_state = true;
							LinphoneActivity.ehome_pref.edit().putBoolean("pref_AppFunc", LinphoneActivity.AppFunc_state).commit();
						}
					}
					// Tested after the timeout branch, which may already have set the flag to 0. A
					// value of 2 clears the flag and stops the clock thread through
					// timeRefresh_end.
					if(Setting.run_check0x35cmd == 2) {
						Setting.run_check0x35cmd = 0;
						if(FragmentTabs.getInstance() != null) {
							FragmentTabs.timeRefresh_end = true;
						}
					}
				}
			}
		});
	}
	public void checkdoorstate(){
		System.err.printf("checkdoorstate LinphoneActivity.door_state="+LinphoneActivity.door_state);
		this.runOnUiThread(new Runnable() {
			
			public void run() {
				// false selects the closed-door icon and true the open-door icon.
				if(LinphoneActivity.door_state == false){
					BarSignal.setImageResource(R.drawable.b20_doorclose);
				}
				else{
					BarSignal.setImageResource(R.drawable.b20_dooropen);
				}
				
			}
		});
	}
	/**
	 * false hides the time, date and weekday texts and true shows them. Work is posted with
	 * runOnUiThread, so any thread may call it.
	 */
	public void showTimestate(final boolean state){
		this.runOnUiThread(new Runnable() {
			
			public void run() {
				if(state == false){
					textTime1.setVisibility(View.INVISIBLE);
					textTime2.setVisibility(View.INVISIBLE);
					textView3.setVisibility(View.INVISIBLE);
				}else{
					textTime1.setVisibility(View.VISIBLE);
					textTime2.setVisibility(View.VISIBLE);
					textView3.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	/**
	 * Protect state "0" selects the red shield and anything else selects green. stateShield
	 * instead selects red for "1".
	 */
	public void topProtectCheck() {
		if(tcp_link == null)
			return;
		this.runOnUiThread(new Runnable() {

			public void run() {
				if (tcp_link.getProtectState().equals("0")) {
					Smallshield.setImageResource(R.drawable.b03_protectred);
				} else {
					Smallshield.setImageResource(R.drawable.b01_protectgreen);
				}
			}
		});
	}

	/**
	 * Sets the icon directly without posting, so it must be called on the UI thread. true selects
	 * red.
	 */
	public void setProtect(boolean s) {
		if (s) {
			Smallshield.setImageResource(R.drawable.b03_protectred);
		} else {
			Smallshield.setImageResource(R.drawable.b01_protectgreen);
		}
	}

	/**
	 * Static, so setMenu must run before the activity is created. onCreate reads it to pick the
	 * tab, and onClick and onKeyDown read it to decide whether to save settings.
	 */
	public static int menuInt = 0;

	/**
	 * Takes effect at the next onCreate; the tab already shown does not change.
	 */
	public void setMenu(int s) {
		menuInt = s;

	}

	public int getMenu() {
		return menuInt;
	}
	/**
	 * The parameter s is not read; only getProtectState decides. Any value other than "1" shows a
	 * toast and the green icon.
	 */
	public void stateShield(boolean s){ 
		 this.runOnUiThread(new Runnable() {
	        public void run() {
	        	if(tcp_link.getProtectState().equals("1")){
	   			  	 Smallshield.setImageResource(R.drawable.b03_protectred);
	   	  	   	}
	   	  	   	else{
	   		     	 Context context = FragmentTabs.this;
	   		         CharSequence str = "密碼與登入密碼相同";
	        		 Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
	        		 toast.show();	//顯示Toast
	        		 Smallshield.setImageResource(R.drawable.b01_protectgreen);
	   	  	   	}
	        }
		 });
		
	} 

	/**
	 * Dismisses and drops any earlier lock dialog first, so at most one is tracked. The builder
	 * uses getInstance() as its context. Any exception while building or showing is logged and
	 * swallowed.
	 */
	public void showLockServer(String title, String msg) {
		
		if ( Deldialog != null) {
			if (Deldialog.isShowing())
				Deldialog.dismiss();
			Deldialog = null;
		}
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getInstance());
			builder.setTitle(title);
			builder.setMessage(msg);

			builder.setNeutralButton("確定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			
			Deldialog = builder.show();
			Deldialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface dialog) {
					Deldialog = null;
				}
				
			});	
		} catch (Exception e) {
			Log.v("FragmentTabs", "showLockServer" + ":" + e);
		}
		
	}
	/**
	 * No reference to the dialog is kept, so repeated calls stack dialogs. The button only closes
	 * the dialog.
	 */
	public void showrejectServer() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getInstance());
			builder.setTitle("登入失敗");
			builder.setMessage("遠端登入人數已達上限不允許登入");

			builder.setNeutralButton("確定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.show();
		} catch (Exception e) {
			Log.v("FragmentTabs", "showrejectServer" + ":" + e);
		}
		
	}
	public void showAccountPassword() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getInstance());
			builder.setTitle("連線失敗");
			builder.setMessage("帳密輸入錯誤");

			builder.setNeutralButton("確定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			// The back key cannot close this dialog; only the button can.
			builder.setCancelable(false);
			builder.show();
		} catch (Exception e) {
			Log.v("showAccountPassword", e + "ccc");
		}
	}

	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Runs on every click, before the alarm check below can swallow it.
		LinphoneActivity.mp.start();
		// While Security reports an alarm that is not yet checked, any click only calls
		// closeAlphaAnimation, and none of the icon actions run.
		if(Security.getInstance()!=null && Security.getInstance().getIsAlarmNOcheck()){ 
			Security.getInstance().closeAlphaAnimation();
			return;
		}
		switch (v.getId()) {
		case R.id.EHomeSecondimageView7:
			this.timeRefresh_end = true;
			finish();
			intent.setClass(this,Ehome_msg.class);
			startActivity(intent);
			break;
		case R.id.EHomeSecondSmallelevator:
			ShowMsgDialog("已呼叫電梯");
			break;
		case R.id.EHomeSecondSmallHome:
			// On the Setting screen, saves the form and parses the check-alive timeout. Text that
			// does not parse as an int, such as "" or "abc", falls back to 15; "30" gives 30.
			if (menuInt == 4) {
				storeSipSetting();
				EditText CheckAliveTimeOut_tv = (EditText) findViewById(R.id.CheckAliveTimeOut);
				String tmp = CheckAliveTimeOut_tv.getText().toString();
				try {
					Setting.checkAliveTimeOut = Integer.parseInt(tmp);
				} catch(Exception e) {
					e.printStackTrace();
					Setting.checkAliveTimeOut = 15;
				}
			} 
			this.timeRefresh_end = true;
			finish();
			break;
		}
	}

	/**
	 * Opens AlertActivity, then stops the clock thread and closes this screen.
	 */
	public void alarm(){
		System.err.println("TCPLink:FragmentTabs alarm()");
		Intent intent = new Intent();
	    intent.setClass(this,AlertActivity.class);
	    startActivity(intent);
	    timeRefresh_end = true;
	    finish();
	}
	
	/**
	 * Used only by the elevator icon. The title is fixed and the message comes from the caller.
	 */
	private void ShowMsgDialog(String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("呼叫電梯");// 设置对话框的标题
		builder.setMessage(str);// 设置对话框显示的内容
		builder.setNeutralButton("確定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}
	/**
	 * Writes only when editTextIp1 is in the layout; the port, account and password fields are
	 * then read without null checks. Each key is committed on its own, so each value is written
	 * synchronously.
	 */
	public void storeEHomeSetting() {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		if (Ehome_preferences != null) {
			EditText ehome_ip = (EditText) findViewById(R.id.editTextIp1);
			EditText ehome_port = (EditText) findViewById(R.id.editTextPort1);
			EditText ehome_account = (EditText) findViewById(R.id.editTextAccount1);
			EditText ehome_password = (EditText) findViewById(R.id.editTextPasswd1);
			if (ehome_ip != null) {
				Ehome_preferences
						.edit()
						.putString("pref_ehome_ip", ehome_ip.getText().toString())
						.commit();
				Ehome_preferences
						.edit()
						.putString("pref_ehome_port",
								ehome_port.getText().toString())
						.commit();
				Ehome_preferences
						.edit()
						.putString("pref_ehome_account",
								ehome_account.getText().toString())
						.commit();
				Ehome_preferences
						.edit()
						.putString("pref_ehome_passwd",
								ehome_password.getText().toString())
						.commit();
			}
		}
	}

	/**
	 * Calls storeEHomeSetting first, then saves the SIP name to the ehome file and the domain,
	 * user, password and port to the default preferences. It has no null checks, so the Setting
	 * views must be present; both callers call it only when menuInt is 4.
	 */
	private void storeSipSetting() {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		storeEHomeSetting();
		EditText sip_name = (EditText) findViewById(R.id.editTextSipAccount1);
		EditText sipdomain = (EditText) findViewById(R.id.SettingSipProxyHostEdit);
		EditText sipname = (EditText) findViewById(R.id.SettingSipAccount);
		EditText sippasswd = (EditText) findViewById(R.id.SettingSipPasswd);
		Ehome_preferences
				.edit()
				.putString("pref_ehome_sip_name", sip_name.getText().toString())
				.commit();

		mPrefs.edit()
				.putString("pref_domain_key", sipdomain.getText().toString())
				.commit();
		mPrefs.edit()
				.putString("pref_username_key", sipname.getText().toString())
				.commit();
		mPrefs.edit()
				.putString("pref_passwd_key", sippasswd.getText().toString())
				.commit();
		EditText sipport = (EditText) findViewById(R.id.door_ip_p2p);
		mPrefs.edit()
				.putString("pref_sip_port_key", sipport.getText().toString())
				.commit();

	}

	public SharedPreferences getEhomePreferences() {
		return Ehome_preferences;
	}

	public SharedPreferences getDefaultPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 鍵回傳值 KEYCODE_BACK為 手機 後退鍵
		if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Assumes Security.getInstance() is not null whenever the Security tab is shown.
				if (menuInt == 1) {
					Security.getInstance().closeAlphaAnimation();
				}

				if (menuInt == 4) {
					storeSipSetting();
					EditText CheckAliveTimeOut_tv = (EditText) findViewById(R.id.CheckAliveTimeOut);
					String tmp = CheckAliveTimeOut_tv.getText().toString();
					try {
						Setting.checkAliveTimeOut = Integer.parseInt(tmp);
					} catch(Exception e) {
						e.printStackTrace();
						Setting.checkAliveTimeOut = 15;
					}
				}
				// The settings were already saved above, whichever answer is given. "Yes" stops
				// the clock, finishes and calls activeExit on LinphoneActivity; "No" leaves the
				// screen open.
				if(menuInt == 4 && LinphoneActivity.AppFunc_state == false) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						
						builder.setTitle("離開");// 設定對話框的標題
						builder.setMessage("確定要離開?");// 設定對話框顯示的內容
					
						builder.setPositiveButton("是",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										timeRefresh_end = true;
										finish();
										LinphoneActivity.getInstance().activeExit();
									}
								});
						builder.setNegativeButton("否",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						builder.show();
						return true;
				}
				
				// The back key is consumed in every branch, so super.onKeyDown never sees it.
				timeRefresh_end = true;
				finish();
			
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * A second call while dialog_sw is true only shows a "Busy.." toast. The flag is set before
	 * show, so if show throws, the flag stays true until closeProgressDialog runs.
	 */
	public void ShowProgressDialog() {
		try {
		if (dialog_sw == true) {
			Context context = FragmentTabs.this;
	        CharSequence str = "Busy..";
   		 	Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
   		 	toast.show();	//顯示Toast
			return;
		}
		dialog_sw = true;
		myDialog = ProgressDialog.show(this, "Link", "wait..."); 
		} catch (Exception e) {

		}
	}

	public void closeProgressDialog() {		
		try {
		// Reset before touching myDialog, so even when myDialog is null and the caught exception
		// ends the method, the next ShowProgressDialog is allowed.
		dialog_sw = false;
		if (myDialog.isShowing()) {
			myDialog.dismiss();
		}
		} catch (Exception e) {
		}
	}

	/**
	 * Each time the screen returns to the front, asks LinphoneActivity to check the connection and
	 * redraws the shield icon.
	 */
	public void onResume() {
		super.onResume();
		checkTopIcon();
	}

	public void onStart() {
		super.onStart();
	}

	public void checkTopIcon() {
		if (LinphoneActivity.getInstance() != null)
			LinphoneActivity.getInstance().checkConnection();
		topProtectCheck();		
	}

	ProgressDialog myDialog;

	/**
	 * With the handler present, a short thread posts the update to the UI-thread handler.
	 * Otherwise, before onCreate creates the handler, runOnUiThread is used. The LED reflects
	 * LinphoneActivity.isConnected at the moment the runnable runs.
	 */
	public void changeConnectionStatus() {
		if (handler != null) {
			new Thread() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							if (LinphoneActivity.isConnected)
								connectionInFragment.setImageResource(R.drawable.led_connected);
							else 
								connectionInFragment.setImageResource(R.drawable.led_error);
						}
					});
				}
			}.start();
		} else {
			FragmentTabs.this.runOnUiThread(new Runnable() {
				public void run() {
					if (LinphoneActivity.isConnected)
						connectionInFragment.setImageResource(R.drawable.led_connected);
					else 
						connectionInFragment.setImageResource(R.drawable.led_error);
				}
			});
		}
	}
	
	public void showErrorToast() {
		Context context = this;
        CharSequence str = "網路錯誤,請檢查網路";
	 	Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
	 	toast.show();	//顯示Toast
	}
	
	/**
	 * Unlike onCreate, sets each icon VISIBLE or INVISIBLE, so a changed mask is fully applied
	 * again. It acts on getInstance(), the newest instance, rather than on this one.
	 */
	public void change35cmdStatus() {
		// apply the function mask to the top bar icons
		System.err.printf("FragmentTabs:change35cmdStatus\n");
		FragmentTabs.this.runOnUiThread(new Runnable() {
			public void run() {
				System.err.printf("FragmentTabs:change35cmdStatus Runnable\n");
				if((LinphoneActivity.AppMainFuncMask[1] & 1) == 0)
					getInstance().SmallHome.setVisibility(View.INVISIBLE);
				else
					getInstance().SmallHome.setVisibility(View.VISIBLE);
				if((LinphoneActivity.AppMainFuncMask[1] & 2) == 0)
					getInstance().SmallMsg.setVisibility(View.INVISIBLE);
				else
					getInstance().SmallMsg.setVisibility(View.VISIBLE);
				if((LinphoneActivity.AppMainFuncMask[1] & 4) == 0)
					getInstance().connectionInFragment.setVisibility(View.INVISIBLE);
				else
					getInstance().connectionInFragment.setVisibility(View.VISIBLE);
				if((LinphoneActivity.AppMainFuncMask[1] & 8) == 0)
					getInstance().Smallshield.setVisibility(View.INVISIBLE);
				else
					getInstance().Smallshield.setVisibility(View.VISIBLE);
				if((LinphoneActivity.AppMainFuncMask[1] & 0x10) == 0) {
					getInstance().textTime1.setVisibility(View.INVISIBLE);
					getInstance().textTime2.setVisibility(View.INVISIBLE);
					getInstance().textView3.setVisibility(View.INVISIBLE);
				} else {
					getInstance().textTime1.setVisibility(View.VISIBLE);
					getInstance().textTime2.setVisibility(View.VISIBLE);
					getInstance().textView3.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Dismisses a lock dialog that is still open so it does not outlive the window. The clock
	 * thread stops by itself once isDestroyed is true.
	 */
	protected void onDestroy() {
		if(Deldialog != null && Deldialog.isShowing())
			Deldialog.dismiss();
		super.onDestroy();
	}
	
	public void closeThreadCheck() {
	}

	public ActivityManager am;
	public ActivityManager.MemoryInfo outInfo;
	public String state;
}
