/*
 * Shows the alarm screen and handles leaving it. onCreate loads DI names from TCPLink, and
 * getAlarmInfo parses the alarm report into the level image, call-out rows and triggered-DI rows.
 * It holds a screen wake lock and may start an RTSP stream for the first triggered DI mapped to a
 * camera. The alarm button asks for the password and sends a command on a worker thread. The
 * handler then calls Intent() or IntentLinkError(); both may open FragmentTabs and both finish. A
 * static instance lets other code call refreshAlarmState.
 */
package org.linphone.ehome.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.linphone.LinphoneActivity;
import org.linphone.R;
import org.linphone.ehome.network.TCPLink;

public class AlertActivity extends Activity  implements View.OnClickListener{
	/**
	 * Latest created instance, returned by getInstance; onDestroy clears it only when createcount
	 * shows no other live instance.
	 */
	private static AlertActivity alertActivity;
	
	private LinearLayout AlarmLayoutRightTopL;
	private LinearLayout AlarmLayoutRightTopR;
	private LinearLayout AlarmLayoutRightTopM;

	private LinearLayout AlarmLayoutRightBtmL;
	private LinearLayout AlarmLayoutRightBtmR;
	private LinearLayout AlarmLayoutRightBtmM;

	private ImageView AlarmLeftTop;
	private ImageView btnAlert;

	/**
	 * Reply to the command sent from the password dialog; written on the worker thread before it
	 * posts message 0 and read in the handler.
	 */
	private String state;

	/**
	 * Comma-separated fields of the last alarm report, as split by getAlarmInfo.
	 */
	String[] orderData;

	TextView[] alarmRecord = new TextView[10];
	TextView[] alarmType = new TextView[10];
	TextView[] alarmTrigger = new TextView[10];
	TextView[] callNumber = new TextView[10];
	TextView[] callResult = new TextView[10];
	TextView[] transferNumber = new TextView[10];
	TextView[] transferResult = new TextView[10];
	TextView[] transferNum = new TextView[10];

	/**
	 * Indexed by DI channel 0..168. onCreate creates every slot, so lookups never meet a null
	 * element, though name stays null for channels that are not listed.
	 */
	private DIAlarm[] DIAlarm = new DIAlarm[169];
	/**
	 * DI channels from the last parse, in report order; sent to FragmentTabs as whichDI and used
	 * to pick the camera stream.
	 */
	private int[] _alarmDI;
	/**
	 * currentIndex walks orderData while parsing; NumberOfDIs ends as the count of DI rows
	 * actually parsed.
	 */
	private int currentIndex,NumberOfDIs;
	private String typeS = "";

	private int recordIndex = 0;
	private TCPLink tcp_link;
	/**
	 * Counts live instances: incremented in onCreate, decremented in onDestroy.
	 */
	public static int createcount=0;
	private Handler handler;
	final int  PHONENUMBER = 2;
	/**
	 * Collects DI channels during a parse; refreshAlarmState clears it first so channels are not
	 * listed twice.
	 */
	private ArrayList<Integer> storeWhichDIAreAlarm = new ArrayList<Integer>();
	PowerManager.WakeLock wakelock = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		createcount++;
		System.out.println("===============TCPLink:AlertActivity onCreate createcount="+createcount);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ehome_alert);
		btnAlert = (ImageView) findViewById(R.id.ehome_btn_alert); 
		AlarmLeftTop = (ImageView) findViewById(R.id.AlarmLeftTop);
		AlarmLayoutRightTopL = (LinearLayout)findViewById(R.id.AlarmLayoutRightTopL);
		AlarmLayoutRightTopR = (LinearLayout)findViewById(R.id.AlarmLayoutRightTopR);
		AlarmLayoutRightTopM = (LinearLayout)findViewById(R.id.AlarmLayoutRightTopM);

		AlarmLayoutRightBtmL= (LinearLayout)findViewById(R.id.AlarmLayoutRightBtmL);
		AlarmLayoutRightBtmR= (LinearLayout)findViewById(R.id.AlarmLayoutRightBtmR);
		AlarmLayoutRightBtmM= (LinearLayout)findViewById(R.id.AlarmLayoutRightBtmM);

		btnAlert.setOnClickListener(this);

		tcp_link = TCPLink.getInstance();
		TCPLink.currentView = 98;
		
		alertActivity = this;
		// Runs on the main thread. Message 9 closes the screen after a one-second pause. Other
		// messages check the command reply, and only "cmd ok" with message 0 goes on to Intent().
		handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	if(msg.what == 9)
            	{
            		System.out.println("TCPLink:AlertActivity handleMessage finish()");
            		try
            		{
            			Thread.sleep(1000);
            		}
            		catch(Exception e)
            		{
            			
            		}
            		AlertActivity.this.finish();
            		return;
            	}
                if (!state.equals("cmd ok")) {
                    Toast.makeText(AlertActivity.this, "網路錯誤,請檢查網路",Toast.LENGTH_SHORT).show();
                    Log.v("AlertActivity", "IntentLinkError");
                    IntentLinkError();
                    return;
                } else {
                    if (msg.what == 0) {
                        Intent();
                    }
                }
                super.handleMessage(msg);
            }
        };
		
		
		System.out.println("TCPLink:AlertActivity tcp_link.getDIInfo()====");	
		// A null result is retried once after a one-second wait. If it is still null, no names are
		// loaded and the screen is closed through message 9 below.
		String[] testInfo = tcp_link.getDIInfo();
		if(testInfo==null)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
				
			}
			System.out.println("TCPLink:AlertActivity testInfo null t1==========");		
			testInfo =tcp_link.getDIInfo();
		}
		
		for(int i=0;i<169;i++)
		{
			DIAlarm[i] = new DIAlarm();
		}
		
		int l;
		if(testInfo != null)
		{
			System.out.println("TCPLink:AlertActivity 0x51 OK==========testInfo.length="+(testInfo.length));
			String tempDI10_info[]=tcp_link.DI10_info;			
			System.out.println("TCPLink:AlertActivity 0x51 OK==========tempDI10_info="+(tempDI10_info));
			for(int i=0;i<testInfo.length;++i)
			{
				// Each entry is "channel,name". Entries with fewer than two fields or a channel
				// outside 0..168 are skipped; a non-numeric channel throws NumberFormatException.
				String str1[]=testInfo[i].split(",");
				if(str1.length < 2)
					continue;
				int ch1 =Integer.parseInt(str1[0]);
				if(ch1 < 0 || ch1 >= DIAlarm.length)
					continue;
				String name1 = str1[1];
				DIAlarm[ch1].id = ch1;
				DIAlarm[ch1].name = name1;				
				// A DI10_info entry with the same channel replaces the name; the break makes the
				// first match win.
				if(tempDI10_info!=null)
				{
					System.out.println("TCPLink:AlertActivity testInfo OK==========tempDI10_info.length="+(tempDI10_info.length));
					for(l=0;l<tempDI10_info.length;++l)
					{
						String str2[]=tempDI10_info[l].split(",");					
						if(str2.length >= 2 && ch1 == Integer.parseInt(str2[0]))
						{
							DIAlarm[ch1].name=str2[1];
							System.out.printf("TCPLink:AlertActivity OK==========DIAlarm[%d].name=%s",ch1,DIAlarm[ch1].name);
							break;
						}
					}//for
				}//if(tempDI10_info!=null)
			}	
		}
		else
		{
			System.out.println("TCPLink:AlertActivity testInfo null==========");
		}
		   
		
		// A return of 0 means the report was empty or short, and, like a null testInfo, it closes
		// the screen below.
		int getAlarmInfo_state = getAlarmInfo();
		PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
	    // ACQUIRE_CAUSES_WAKEUP turns the screen on; the lock is released in Intent() or onDestroy.
	    wakelock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "Wake it up");
	    wakelock.acquire();
		System.err.println("TCPLink:AlertActivity onCreate end ====");				
		
		
		// Same as testInfo == null || getAlarmInfo_state == 0. Message 9 is only queued, so the
		// rest of onCreate still runs.
		if((testInfo!=null && getAlarmInfo_state!=0)==false)
		{
			System.out.println("TCPLink:AlertActivity getAlarmInfo_state="+getAlarmInfo_state);
			handler.sendEmptyMessage(9);
		}		
		else
		{
			System.err.println("TCPLink:AlertActivity testInfo is not null----");
		}
		
		int firstid = -1;
		// Picks the first triggered DI in report order whose DI_trigCam entry is 0 or more;
		// channels outside DI_trigCam are skipped.
		for(int i=0;_alarmDI!=null && i<_alarmDI.length;i++)
		{
			if(_alarmDI[i] < 0 || _alarmDI[i] >= LinphoneActivity.DI_trigCam.length)
				continue;
			System.out.printf("AlertActivity :LinphoneActivity.DI_trigCam[%d]=%d\n",_alarmDI[i],LinphoneActivity.DI_trigCam[_alarmDI[i]]);
			if(LinphoneActivity.DI_trigCam[_alarmDI[i]]>=0)
			{
				firstid = _alarmDI[i];
				break;				
			}
		}
		
		if(firstid >=0)
		{
			System.out.printf("AlertActivity :firstid=%d RTSP=%s\n",firstid,LinphoneActivity.RTSP_info[LinphoneActivity.DI_trigCam[firstid]]);
			// The stream starts only when LinphoneActivity has an instance and that camera's
			// RTSP_info entry is non-empty.
			if(LinphoneActivity.getInstance()!=null && LinphoneActivity.RTSP_info[LinphoneActivity.DI_trigCam[firstid]]!=null && LinphoneActivity.RTSP_info[LinphoneActivity.DI_trigCam[firstid]].length()>0)
			{
				LinphoneActivity.getInstance().startRTSPStreamOnVLC(LinphoneActivity.RTSP_info[LinphoneActivity.DI_trigCam[firstid]]);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(_alarmDI!=null)
			System.out.printf("AlertActivity :_alarmDI.length=%d\n",_alarmDI.length);

	}	
	
	/**
	 * May be called from any thread; the rebuild runs on the UI thread. It empties all six columns
	 * and the DI list before parsing again, so rows are not added twice.
	 */
	public void refreshAlarmState()
	{
		System.out.println("TCPLink:AlertActivity refreshAlarmState");
		runOnUiThread(new Runnable() 
		{
		   public void run() 
		   {
			   	AlarmLayoutRightTopL.removeAllViews();
				AlarmLayoutRightTopR.removeAllViews();
				AlarmLayoutRightTopM.removeAllViews();		
				
				AlarmLayoutRightBtmR.removeAllViews();
				AlarmLayoutRightBtmL.removeAllViews();
				AlarmLayoutRightBtmM.removeAllViews();
				storeWhichDIAreAlarm.clear();
				getAlarmInfo();

		   }
	   	});
	}
	
	 public static AlertActivity getInstance() {
        return alertActivity;
     }

	/**
	 * Returns 1 after a parse and 0 when the report is empty or has fewer than three fields. Field
	 * 0 picks the level image and field 2 is the call-out count N. N four-field call-out entries
	 * follow from field 3, then the DI count, then seven fields per DI: channel, two-digit year,
	 * month, day, hour, minute and second. Example: with N = 2, numbers and statuses come from
	 * fields 5,6 and 9,10, the DI count from 11, and the first DI from 12 to 18.
	 */
	public int getAlarmInfo() {
		Log.v("AlertActivity", "getAlarmInfo");
		String[] outdata = new String[1];
        outdata[0] = tcp_link.getAlarmInfo();        

        if(outdata[0].length()<=0)
        {
        	System.err.println("TCPLink:AlertActivity getAlarmInfo null return");
        	return 0;
        }
        
        orderData = outdata[0].split(",");
        if(orderData.length < 3)
        {
        	System.err.println("TCPLink:AlertActivity getAlarmInfo short data return");
        	return 0;
        }

		int number = Integer.parseInt(orderData[2]);
		setLeftTop(Integer.parseInt(orderData[0]));

		// At most ten call-out rows, the size of the TextView arrays; the loop also stops when the
		// status field would be past the end.
		for (int i = 0,m=0; i < number && m < transferResult.length && m * 4 + 3 + 3 < orderData.length; i++) {
			setRightBtm(m, orderData[m * 4 + 3 + 2], orderData[m * 4 + 3 + 3]);
			m++;
		}

 		currentIndex = number * 4 + 3;
		// The long cast keeps number*4+3 from overflowing in the check; a negative or out-of-range
		// count gives zero DI rows.
		if (number >= 0 && (long) number * 4 + 3 < orderData.length)
			NumberOfDIs = Integer.parseInt(orderData[currentIndex]);// record
		else
			NumberOfDIs = 0;

		// 有幾個迴卷
		for(int num_DI = 0;num_DI < NumberOfDIs ;num_DI ++){
			// Stops after ten rows, the size of alarmTrigger, or when fewer than seven fields
			// remain after currentIndex.
			if(num_DI >= alarmTrigger.length || currentIndex + 7 >= orderData.length)
				break;
			currentIndex++;
			storeWhichDIAreAlarm.add(Integer.parseInt(orderData[currentIndex]));
			// 第幾個
			TextView time = new TextView(this);
			String rigthTopDate = (num_DI + 1) + ".  20" + orderData[currentIndex + 1] + "/" + orderData[currentIndex + 2]
					+ "/" + orderData[currentIndex + 3] + " " + orderData[currentIndex + 4]
					+ ":" + orderData[currentIndex + 5] + ":" + orderData[currentIndex + 6];
			time.setTextSize(12);
			time.setTextColor(Color.WHITE);
			time.setText(rigthTopDate);
			// Leaves currentIndex on the seconds field, so the next pass's increment lands on the
			// next channel.
			currentIndex = currentIndex + 6;
			AlarmLayoutRightTopL.addView(time);
			AlarmLayoutRightTopL.refreshDrawableState();
			System.err.println("num_DI=" +num_DI);
			rightTop(num_DI);

		}

		// Reset to the rows actually parsed, which can be fewer than the reported count.
		NumberOfDIs = storeWhichDIAreAlarm.size();

		_alarmDI = new int[storeWhichDIAreAlarm.size()];
		for(int i = 0; i <storeWhichDIAreAlarm.size(); i++){
			_alarmDI[i] = storeWhichDIAreAlarm.get(i);
			Log.v("AlertActivity", "_alarmDI[i]:"+_alarmDI[i]+"name :"+((_alarmDI[i] >= 0 && _alarmDI[i] < DIAlarm.length) ? DIAlarm[_alarmDI[i]].name : null));
			// Channels 0..167 show their loaded name; 168 and out-of-range channels show the fixed
			// emergency-button label.
			if(_alarmDI[i] >= 0 && _alarmDI[i]<168){
				String alarm_di_name=DIAlarm[_alarmDI[i]].name;
				System.err.println("TCPLink:alarm_di_name="+alarm_di_name+"-----");
				rightTopType(alarm_di_name);
			}
			else{
				rightTopType("緊急按鈕");
			}
		}
		Log.v("AlertActivity", "getAlarmInfo end");
		return 1;
	}

	
	/**
	 * Adds one type label to the middle top column, in the same order as the time rows.
	 */
	public void rightTopType(String type){

		typeS = type;
		alarmType[recordIndex] = new TextView(this);

		alarmType[recordIndex].setText(typeS);
		alarmType[recordIndex].setTextSize(12);
		alarmType[recordIndex].setTextColor(Color.WHITE);
		AlarmLayoutRightTopM.addView(alarmType[recordIndex]);

	}

	/**
	 * index must be below 10, the size of alarmTrigger; getAlarmInfo's loop keeps it in range.
	 */
	public void rightTop(int index){

		alarmTrigger[index] = new TextView(this);

		String trigger = "觸發";
		alarmTrigger[index].setText(trigger);
		alarmTrigger[index].setTextSize(12);
		alarmTrigger[index].setTextColor(Color.WHITE);
		AlarmLayoutRightTopR.addView(alarmTrigger[index]);
		AlarmLayoutRightTopR.refreshDrawableState();

	}



	/**
	 * Values 1..15 pick the matching alarm image; any other value leaves the background unchanged.
	 */
	public void setLeftTop(int leftTop){
		switch(leftTop) {
			case 1:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm1);
				break;

			case 2:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm2);
				break;

			case 3:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm3);
				break;

			case 4:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm4);
				break;

			case 5:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm5);
				break;

			case 6:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm6);
				break;

			case 7:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm7);
				break;

			case 8:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm8);
				break;

			case 9:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm9);
				break;

			case 10:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm10);
				break;

			case 11:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm11);
				break;

			case 12:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm12);
				break;

			case 13:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm13);
				break;

			case 14:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm14);
				break;

			case 15:
				AlarmLeftTop.setBackgroundResource(R.drawable.ehome_ui_alarm15);
				break;

		}
	}

	/**
	 * status packs two values: the low four bits are the state code and the next four bits the
	 * dial attempt. Example: "35" is 0x23, giving state 3 and attempt 2. Codes not in the switch
	 * leave the result text empty.
	 */
	public void setRightBtm(int num, String number, String status){

		int st = Integer.parseInt(status);
		int state = st&0xf;
		int callnum = (st&0xf0)>>4;

		Log.v("AlertAcrivity","number:"+number+" state:"+state+" callnum:"+callnum);
		String transferNum35 = "第 "+callnum+" 次撥號";
		String transferState = "";
			switch (state){
					case 1:
						transferState = "通報完成";
						break;

					case 2:
						transferState = "通報中";
						break;

					case 3:
						transferState = "接通中";
						break;

					case 4:
						transferState = "初始中";
						break;

					case 5:
						transferState = "線路忙線";
						break;

					case 9:
						transferState = "通報失敗";
						break;


				}

				transferResult[num] = new TextView(this);
				transferResult[num].setText(transferState);
				transferResult[num].setTextSize(12);
				transferResult[num].setTextColor(Color.WHITE);
				AlarmLayoutRightBtmR.addView(transferResult[num]);

				transferNum[num] = new TextView(this);

				// With attempt 0 the number and attempt cells are blank, but all three cells are
				// still added so the three columns stay aligned by row.
				if(callnum==0)
					transferNum[num].setText(" ");
				else
					transferNum[num].setText(transferNum35);
				transferNum[num].setTextSize(12);
				transferNum[num].setTextColor(Color.WHITE);
				AlarmLayoutRightBtmM.addView(transferNum[num]);

				String transferNumber1 = (num + 1) + ". " + number;

				transferNumber[num] = new TextView(this);
				if(callnum==0)
					transferNumber[num].setText(" ");
				else
					transferNumber[num].setText(transferNumber1);
				transferNumber[num].setTextSize(12);
				transferNumber[num].setTextColor(Color.WHITE);
				AlarmLayoutRightBtmL.addView(transferNumber[num]);

	}


 	/**
 	 * Releases the wake lock and clears alarmActive first. FragmentTabs opens on menu 1 only when
 	 * the bit with value 2 in AppMainFuncMask[0] is set and the alarm is not DI 168 alone. The
 	 * short-circuit reads _alarmDI[0] only when NumberOfDIs is 1.
 	 */
 	public void Intent() {
		Log.v("AlertAcrivity", "Intent");
		System.err.println("TCPLink:AlertActivity Intent");
		if(wakelock!=null)
		{
			wakelock.release();
			wakelock = null;
		}
		LinphoneActivity.alarmActive = false;
		if ((LinphoneActivity.AppMainFuncMask[0]&2) == 0 || (NumberOfDIs == 1 && _alarmDI[0] == 168))
		{
			//do nothing
        }
		else
		{
			Intent intent = new Intent();
			intent.setClass(AlertActivity.this, FragmentTabs.class);
			Bundle bundle1 = new Bundle();
			Bundle bundle = new Bundle();
			bundle.putInt("DILength",NumberOfDIs);
			// Both bundles are merged into the one intent's extras, giving it DILength and
			// whichDI.
			intent.putExtras(bundle);
			bundle1.putIntArray("whichDI",_alarmDI);
			intent.putExtras(bundle1);
			FragmentTabs.menuInt = 1;
			startActivityForResult(intent, 0);

		}

		TCPLink.currentView = 99;

			System.err.println("TCPLink:AlertActivity Intent finish");
		finish();
	}
 	/**
 	 * Always opens FragmentTabs on menu 4 with the same extras as Intent(); the wake lock is left
 	 * for onDestroy to release.
 	 */
 	private void IntentLinkError() {
		Intent intent = new Intent();
		intent.setClass(AlertActivity.this, FragmentTabs.class);
		Bundle bundle1 = new Bundle();
		Bundle bundle = new Bundle();
		bundle.putInt("DILength",NumberOfDIs);
		intent.putExtras(bundle);
		bundle1.putIntArray("whichDI",_alarmDI);
		intent.putExtras(bundle1);
		FragmentTabs.menuInt = 4;
		startActivityForResult(intent, 0);
		System.err.println("TCPLink:AlertActivity IntentLinkError finish");
		finish();
	}

	@Override
	public void onClick(View v) {
		if(v==btnAlert)
		{
			final View alertEdit = LayoutInflater.from(AlertActivity.this).inflate(R.layout.alertdialog_edittext,null);
			new AlertDialog.Builder(this)
					.setTitle("請輸入密碼")
					.setView(alertEdit)					
					.setPositiveButton("確定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText etpasswd = (EditText) alertEdit.findViewById(R.id.edittext);
							// An empty entry is rejected before the stored password is compared.
							if("".equals(etpasswd.getText().toString()))
							{
								Toast.makeText(AlertActivity.this, "密碼錯誤"+etpasswd.getText().toString(), Toast.LENGTH_SHORT).show();
							}
							else if(etpasswd.getText().toString().equals(LinphoneActivity.ehome_pref.getString("pref_ehome_passwd", "")))
							{								
								tcp_link = TCPLink.getInstance();		
								// Sends the command off the main thread. The two-second wait
								// delays the handler's message 0, which then reads the reply from
								// state.
								new Thread(new Runnable() {									
					        		public void run() 
					        		{
					        			  byte[] cmd = new byte[]{(byte)0x21, 0};	
					        			  state =tcp_link.clinent_to_Server_cmd_parse(cmd);
					        			  try
					        			  {
												Thread.sleep(2000);
											}
					        			  catch(InterruptedException e)
					        			  {
												e.printStackTrace();
											}//catch
											 handler.sendEmptyMessage( 0 );
										}//run()
					        	}).start();
							}//if
							else
							{
								
								Toast.makeText(AlertActivity.this, "密碼錯誤", Toast.LENGTH_SHORT).show();
							}//else
						}//onClick()
					}).show();
		}
	}

	public void onDestroy()
	{
		System.out.println("TCPLink:AlertActivity onDestroy createcount="+createcount);
		// Only the last live instance clears the static reference. Example: A is created (count
		// 1), then B (count 2, reference B). A's destroy sees 2 and keeps B; B's destroy sees 1
		// and clears it.
		if(createcount<=1)
		{
			System.out.println("TCPLink:AlertActivity onDestroy alertActivity=null----------------");
			alertActivity = null;
		}		
		createcount--;	
		if(wakelock!=null)
		{
			wakelock.release();
			wakelock = null;
		}
		
		super.onDestroy();
		
	}

	/**
	 * Returns true for every key, so back and other keys are consumed and the screen closes only
	 * through finish().
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//屏蔽所有按鍵
		return true;
	}

}
