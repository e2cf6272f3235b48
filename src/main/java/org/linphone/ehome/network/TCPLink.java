/*
 * Keeps one TCP link to a server and exchanges framed binary commands over it. Requests go through
 * clinent_to_Server_cmd_parse: a tcp*_data builder fills a 4096-byte frame (header, length, type,
 * command, payload, CRC-16), which is Base64-encoded and written by NetworkWriteData as one
 * time-prefixed line. The runRead thread decodes each reply line and hands the frame to
 * tcp_cmd_parse, which updates shared fields, files on external storage and open screens. Blocking
 * getters poll the *_info_state flags that the parser clears and sets around each refill. The
 * static socket, reader and writer are opened by tcp_link and closed by closeall.
 */
package org.linphone.ehome.network;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.linphone.CallAudioFragment;
import org.linphone.CallVideoFragment;
import org.linphone.Ehome_intercom;
import org.linphone.Ehome_msg;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.ehome.ui.AlertActivity;
import org.linphone.ehome.ui.Atmosphere;
import org.linphone.ehome.ui.CommManage;
import org.linphone.ehome.ui.FragmentTabs;
import org.linphone.ehome.ui.Security;
import org.linphone.ehome.ui.Setting;

public class TCPLink {
	/**
	 * Shared by every instance. tcp_link opens it, runRead loops while it is non-null, and
	 * closeall closes and clears it on a background thread.
	 */
	public static Socket socket;
	public static int reconnectcount = 1;
	public static boolean reconnect;
	public static boolean autoconnect_flag = true;
	/**
	 * tcp_cmd_parse sets this to "get" after each frame it accepts. clinent_to_Server_cmd_parse
	 * sets it to "set" after a send. checkState waits for "get".
	 */
	public static String cmd_state = "";
	/**
	 * Holds the most recently constructed TCPLink. getInstance returns it, so it stays null until
	 * the constructor has run once.
	 */
	private static TCPLink instance;	
	/**
	 * Screen code compared throughout the file. Values 0 to 3 close the tab screen on disconnect.
	 * The 0x20 alarm path sets 98 when no activity is open, and 0x31 can restore 99.
	 */
	public static int currentView = 99;
	public String[]  login_info = null;
	/**
	 * Each *_info_state flag is cleared while tcp_cmd_parse rebuilds the matching array and set
	 * again once the array is complete. The blocking getters poll these flags.
	 */
	public static boolean layout_info_state = true; 
	public String[]  layout_info = null;
	public static boolean DI_info_state = false; 
	public String[]  DI_info = null;
	public static boolean DO_info_state = false; 
	public String[]  DO_info = null;
	public static boolean scene_info_state = true; 
	public String[]  scene_info = null;
	public String dynamic_light_state = "100";	
	public String alarm_info = "";
	/**
	 * Per-file tables for the current message list. They are sized 200, but the 0x60 handler caps
	 * a list at 100 entries and resets only the first 100 slots.
	 */
	public static String[] msgfilesname = new String[200];
	public static int[] msgfileslength = new int[200];
	public static boolean[] msgfilescheckstate =new boolean[200];
	public static int m_fullfilelength = 0;
	public static int m_fileid = -1;
	/**
	 * Entry count of the current message list, capped at 100 by the 0x60 handler. The cap keeps
	 * the frame length in tcpGetmsgfilestate_data below the limit of its byte cast.
	 */
	public static byte msgtotalfilelength = 0;
	public static byte msgmode = 0;
	/**
	 * Every alarm number from a 0x20 frame is appended here, duplicates included. The hash below
	 * keeps only the first alarm number seen for each alarm type.
	 */
	public ArrayList<Integer> alarm_type_all = new ArrayList<Integer>();   	
   	public Hashtable<Integer,Integer> alarm_type_hash = new Hashtable<Integer,Integer>();
   	public static int MSGshowState = 0;	
	public static boolean Run_34 = false;
	public String protect_state = "1";
	public String set_Protect_state = "0";
	public boolean link_sw = false;
	public String inMsg = "";
	public boolean cmd_sw = false;
	public String[] DI_state;
	public String[] DO_state;
	public String error = "";
	public byte[] run_scene;
	/**
	 * Login result taken from byte 6 of a 0x10 reply. It is 99 until the first reply arrives, and
	 * only the value 2 marks the link as connected.
	 */
	public int lockServer = 99;
	private String tcp_ip;
	public int sipAutoPick;
	public Thread runRead;
	public static boolean m_msgreceivestate = false;
	public String[] DI10_info = null;
	public String[] DO10_info = null;
	public long now_time = 0;
	/**
	 * Time in milliseconds of the last frame handed to tcp_cmd_parse; tcp_link also resets it.
	 * clinent_to_Server_cmd_parse compares it against Setting.checkAliveTimeOut.
	 */
	public static long receive_package_time;
	public static BufferedReader in;
	public static BufferedWriter bufferwrite;
	/**
	 * Open streams for a message file (0x62) and a floor plan file (0x55). Each stays open across
	 * frames until the package with id 0 closes it, or until a new transfer of the same kind
	 * replaces it.
	 */
	FileOutputStream m_output_msg = null;
	FileOutputStream m_output_plan = null;
	/**
	 * Package count announced in the first 0x55 package. It is used only for the progress text and
	 * for spotting the second-to-last package.
	 */
	int Pkg_total = 0;     
	public int m_msgreceivepackageid = 0;
	int m_package_id = 0;
	int m_Pkg_total = 0;
	/**
	 * The 0x55 handler writes into m_fullFilename ("<n>_.png") and renames it to m_toFile
	 * ("<n>.png") only after the package with id 0. A partial plan therefore never takes the final
	 * name.
	 */
	File m_toFile = null;
	File m_fullFilename;
	/**
	 * Last 0x55 package id seen. A gap sets layout_state to 1, which turns the final progress
	 * message into an error.
	 */
	int old_package_id=0;
	int layout_state=0;
	public static boolean DI10_info_state = false;
	public static boolean DO10_info_state = false; 
	/**
	 * Names of files already in the message directory, filled by 0x60 and matched against the
	 * server's list. m_listcheckstate marks the names confirmed complete; the others get deleted.
	 */
	CharSequence[] m_list = new CharSequence[200];
	boolean[] m_listcheckstate= new boolean[200];
	String m_filepath="";
    int m_listsize = 0;  
    /**
     * Failure counter shared by isServerReachable and the timeout check in
     * clinent_to_Server_cmd_parse. Reaching 3 in either place calls Ehomedisconnect.
     */
    public static int isReachableCount = 0;
    /**
     * Counts positive 0x35 replies. From the second one on, the AppFunc flag is switched on.
     */
    int recv_0x35_count = 0;
    /**
     * Previous 0x62 package id, used only to log gaps. It starts at -1, so a first package with id
     * 0 reads as in order.
     */
    int temp_package_id = -1;
    
	public static int gas_control = 0x00;
	/**
	 * Registers this object as the shared instance. A later construction replaces it for every
	 * getInstance caller.
	 */
	public TCPLink() {
		instance = this;			
		System.out.printf("TCPLink:MSGshowState t0 MSGshowState=%d\n",MSGshowState);		
	}			
	public static TCPLink getInstance() {		
		return instance;
	}	
	
	/**
	 * Blocks the caller for at most four one-second sleeps while layout_info_state is false.
	 * Trace: count is 0 after the first sleep and 1 after the second, so the 0x13 request is
	 * resent once, about two seconds in. The fourth pass raises count to 4 and ends the wait.
	 * Returns whatever layout_info then holds, which may be an older list or null. Returns null as
	 * soon as the link is reported down.
	 */
	public String[] getLayoutInfo(){
		System.err.println("TCPLink:getLayoutInfo layout_info_state="+ layout_info_state);
		int count = 0;    
    	while(layout_info_state==false){
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				
			}
    		if(LinphoneActivity.isConnected==false){
    			Log.v("","getLayoutInfo null");
       			return null;       		
    		}   
    		if(count==1)
    			clinent_to_Server_cmd_parse(new byte[] {0x13, 0});    	
    		if(++count>3){	    		
    			break;
    		}
    	}
		return layout_info;
	}
	 
	int getdicount=0;
	/**
	 * Same polling scheme as getLayoutInfo, but it also waits while DI_info is still null. The
	 * single 0x15 resend runs on its own thread, so its checkState wait of up to seven seconds
	 * does not stretch the one-second cadence.
	 */
	public String[] getDIInfo(){
		// getdicount is a field, so concurrent callers share one counter and reset it for each
		// other.
		getdicount=0;
    	while(DI_info_state==false ||DI_info==null){
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {				
			}
    		if(LinphoneActivity.isConnected==false){    			
    			System.out.println("TCPLink:TCPLink getDIInfo null return==========");
       			return null;       		
    		}
    		if(getdicount==1){
    			new Thread(new Runnable() {
					
					@Override
					public void run() {
						System.out.println("TCPLink:TCPLink getDIInfo run 0x15");
						clinent_to_Server_cmd_parse(new byte[] {0x15, 0});
					}
				}).start();
    		}		 
    		if(++getdicount>3)
    			break;
    		
    	}    	
    	System.out.println("TCPLink:TCPLink getDIInfo DI_info return==========");
		return DI_info;
		
	}
	
	int getdocount=0;
	/**
	 * requestmode 0 halves each sleep to 500 ms, so the four-pass wait lasts about two seconds
	 * instead of four. Otherwise it behaves like getDIInfo and resends 0x22 once on a background
	 * thread.
	 */
	public String[] getDOInfo( int requestmode){
		getdocount=0;
		System.err.println("MSGQ:TCPLink getDOInfo:start DO_info_state="+ DO_info_state);
    	while(DO_info_state==false){
    		try {
    			if(requestmode==0)
    				Thread.sleep(500);
    			else
    				Thread.sleep(1000);
			} catch (InterruptedException e) {
				
			}
    		if(LinphoneActivity.isConnected==false){//如果連線失敗，直接回傳空值
    			System.err.println("TCPLink getDOInfo:LinphoneActivity.isConnected=false");
       			return null;       		
    		}  
    		if(getdocount==1){
    			new Thread(new Runnable() {					
					@Override
					public void run() {
						System.err.println("MSGQ:TCPLink getDOInfo:start clinent_to_Server_cmd_parse");
						clinent_to_Server_cmd_parse(new byte[] {0x22, 0});
					}
				}).start();
    		}
    		System.err.println("TCPLink getDOInfo:clinent_to_Server_cmd_parse");
    		if(++getdocount>3){
    			break;
    		}
    	}  
    	System.err.println("TCPLink getDOInfo:DO_info_state="+ DO_info_state);
    	System.err.println("TCPLink getDOInfo:DO_info="+ DO_info);
    	return DO_info;
	}
	
	public String getAlarmInfo(){
		return alarm_info;
	}
	
	public ArrayList<Integer> getAlarmTypeAll(){
		return alarm_type_all;
	}
	
	public Hashtable<Integer, Integer> getAlarmTypeHash(){
    	return alarm_type_hash;
    }
	
	/**
	 * The scene request carries Atmosphere.m_nowFloor as its argument byte. It is sent on the
	 * polling thread itself, so the wait grows by the send's own checkState time.
	 */
	public String[] getSceneInfo(){
		int count = 0;
		while(scene_info_state==false){
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				
			}
    		if(LinphoneActivity.isConnected==false){    			
    			Log.v("","getSceneInfo null");
    			System.err.printf("getSceneInfo LinphoneActivity.isConnected=false\n");
       			return null;       		
    		}  
    		if(count==1){
    			byte[] data = new byte[2];    		   		
    			data[0]=0x24;
    			data[1]=(byte)Atmosphere.m_nowFloor;
       			clinent_to_Server_cmd_parse(data);  
       			System.err.printf("getSceneInfo clinent_to_Server_cmd_parse\n");
    		}
    		count++;
    		if(count>3){
    			break;
    		}
    	}  
    	System.err.println("getSceneInfo scene_info_state="+ scene_info_state); 
		return scene_info;
	}	
	
	public void setSceneInfo(String[] info){
		scene_info = info; 
	}
	
	public void setDIState(String[] info){
		DI_state = info;		
	}
	
	public void setDOState(String[] info){
		DO_state = info;		
	}
	
	public String getDynamicLightState(){
		return dynamic_light_state;
	}
	
	public String getProtectState(){
		return protect_state;
	}
	
	public String getSetProtectState(){
		return set_Protect_state;
	}
	
	/**
	 * Stores the credentials used by the next 0x10 request. GasSWState is reset to -1 until a 0x37
	 * reply supplies a new value.
	 */
	public void setLoginData(String username,String password){
		login_info = new String[2];
		CommManage.GasSWState = -1;
		login_info[0] = username;
		login_info[1] = password;
	}
	
	/**
	 * Only the low byte of id and of len is kept. They become the two payload bytes of the 0x26
	 * frame.
	 */
	public void setRunScene(int id,int len){
		run_scene = new byte[2];
		run_scene[0] = (byte)id;
		run_scene[1] = (byte)len;
	}
	
	/**
	 * Marks the link as down and updates each open screen. The tab screen is closed when
	 * currentView is 0 to 3 and only refreshed otherwise; the intercom screen is always closed.
	 * The socket and streams are not closed here.
	 */
	public void Ehomedisconnect(){
		Log.d("","Ehomedisconnect");
		m_msgreceivestate=false;
		LinphoneActivity.isConnected=false;
		if(FragmentTabs.getInstance() != null){
	  		if(currentView==0 || currentView==1 || currentView==2 || currentView==3){
	  			FragmentTabs.timeRefresh_end = true;
	  			FragmentTabs.getInstance().finish();
	  		}else{
	  			FragmentTabs.getInstance().changeConnectionStatus();
	  		}
	  	}	
	  	if(LinphoneActivity.getInstance() != null){
	  		LinphoneActivity.getInstance().closeThreadCheck();
	  		LinphoneActivity.getInstance().changeConnectionStatus();
	  	}
	  	if(Ehome_msg.getInstance() != null)
	  		Ehome_msg.getInstance().changeConnectionStatus();	  			
	  	if(Ehome_intercom.getInstance() != null){
		  	Ehome_intercom.getInstance().changeConnectionStatus();
		  	Ehome_intercom.getInstance().finish();
	  	}
	}
	
	/**
	 * Probes tcp_ip with InetAddress.isReachable and a 3000 ms timeout. A failure or an exception
	 * increments isReachableCount and a success resets it. So false, exception, false triggers
	 * Ehomedisconnect. The counter is not reset there, so every further failure calls it again.
	 */
	public boolean isServerReachable() { 
		boolean reachable = false;
		try{
			reachable = InetAddress.getByName(tcp_ip).isReachable(3000);
			if(reachable==false){
				isReachableCount++;
			}else{
				isReachableCount=0;
			}
		}catch (Exception e) {    
			isReachableCount++; 
  		}
		Log.d("","isServer:"+reachable+" Count:"+isReachableCount);
		if(isReachableCount>=3){
			Ehomedisconnect();	  	
		}
		return reachable;
	}
	
	
	/**
	 * Standard Base64 alphabet: index 0 to 63 maps a six-bit group to its character.
	 */
	private static final char[] legalChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
   	/**
   	 * Encodes only the first len bytes of data, which is usually the larger 4096-byte frame
   	 * buffer. Each three bytes become four characters. For example, 0xAA 0xAA 0x00 gives d =
   	 * 0xAAAA00 and the groups 42, 42, 40, 0, which read "qqoA". A two-byte tail ends in one '='
   	 * and a one-byte tail in "==". A 9-byte frame yields 12 characters with no padding.
   	 */
   	public static String base64_encode(byte[] data, int len){

   		StringBuffer sb = new StringBuffer(data.length * 3 / 2);
   		   		
   		int lineFeedCounter = 0;   		
   		// end is the last index at which a full three-byte group still fits. With len 8 it is 5,
   		// so groups start at 0 and 3, and i ends at 6 with two bytes left over.
   		int end = len - 3;    
   		int i = 0;   		
   		while (i <= end) {  			
   	         int d = (((data[i] & 0x0ff) << 16) | ((data[i+1] & 0x0ff) << 8) | (data[i+2] & 0x0ff));   	               
   	         sb.append(legalChars[(d >> 18) & 0x3f]);   	         
   	         sb.append(legalChars[(d >> 12) & 0x3f]);   	         
   	         sb.append(legalChars[(d >> 6) & 0x3f]); 
   	         sb.append(legalChars[d & 0x3f]);  	        
   	         

   	         i += 3;    
   	         	   	         
   	         if (lineFeedCounter++ >= 14){
   	        	 sb.append("");   	        	
   	        	 lineFeedCounter = 0;
   	         }   	         
   	        }
   		// Here i equals len - 2 or len - 1 when a partial group remains. It equals len when len is
   		// a multiple of three, and then neither branch runs.
   		end = 0+len;
   		if (i == end - 2) {          
   	        	int d = (((data[i] & 0x0ff) << 16) | ((data[i+1] & 0x0ff) << 8));   	         
   	        	sb.append(legalChars[(d >> 18) & 0x3f]);   	         
   	        	sb.append(legalChars[(d >> 12) & 0x3f]);   	         
   	        	sb.append(legalChars[(d >> 6) & 0x3f]);   	         
   	        	sb.append("=");
   	        } else if (i == end - 1) {          
   	        	int d = ((data[i] & 0x0ff) << 16);   	         
   	        	sb.append(legalChars[(d >> 18) & 0x3f]);   	         
   	        	sb.append(legalChars[(d >> 12) & 0x3f]);   	         
   	        	sb.append("==");  	        
   	        }  
   		return sb.toString();
	}
	
   	/**
   	 * Maps a Base64 character back to its six-bit value. '=' counts as 0 so padded groups still
   	 * combine. Any other character throws a RuntimeException, which runRead does not catch.
   	 */
   	private static int decode(char c){
   	   if (c >= 'A' && c <= 'Z'){
   	      return ((int) c) - 65;
   	   }else if (c >= 'a' && c <= 'z'){
   	      return ((int) c) - 97 + 26;
   	   }else if (c >= '0' && c <= '9'){
   	      return ((int) c) - 48 + 26 + 26;
   	   }else{
   		   switch (c){
   	     	   case '+':
   	     		   return 62;
   	     	   case '/':
   	     		   return 63;
   	     	   case '=':
   	     		   return 0;
     	        default:
     	        	Log.i("tcp_cmd_parse","decode: error");
     	        	throw new RuntimeException("unexpected code: " + c);
		   }   	         
   	  }
   	}
   	
   	/**
   	 * Collects the decoded bytes in memory. An IOException from the stream is rethrown unchecked,
   	 * and malformed characters surface as the RuntimeException from decode(char).
   	 */
   	public static byte[] base64_decode(final String s){
   		
   	   ByteArrayOutputStream bos = new ByteArrayOutputStream();
   	   try{
   	      decode(s, bos);
   	   }catch (IOException e){
   	      throw new RuntimeException();
   	   }
   	   byte[] decodedBytes = bos.toByteArray();
   	   
   	   try{
   	      bos.close();
   	      bos = null;
   	   }catch (IOException ex){     
       	   System.err.println("Error while decoding BASE64: " + ex.toString());
   	   }
   	   return decodedBytes;
   	}
   	
   	/**
   	 * Skips spaces and control characters before each group, then combines four characters into a
   	 * 24-bit value and writes up to three bytes. It stops after one byte when the third character
   	 * is '=' and after two bytes when the fourth is. Example: "qqoA" gives 0xAAAA00 and writes
   	 * 0xAA, 0xAA, 0x00.
   	 */
   	private static void decode(String s, OutputStream os) throws IOException{
   	   int i = 0;
   	   int len = s.length();
   	      
   	   while (true){
   	      while (i < len && s.charAt(i) <= ' '){
   	         i++;
   	      }   	      
   	      if (i + 3 > len){   	         
   	         break;
   	      }
   	      int tri = (decode(s.charAt(i)) << 18) + (decode(s.charAt(i + 1)) << 12) + (decode(s.charAt(i + 2)) << 6) + (decode(s.charAt(i + 3)));   	      
   	      os.write((tri >> 16) & 255);   	      
   	      if (s.charAt(i + 2) == '='){   	         
   	    	if((len-i)>5){
   	    		System.err.printf("",i,len);
   	         }
   	         break;
   	      }
   	      os.write((tri >> 8) & 255);
   	      if (s.charAt(i + 3) == '='){
   	    	  if((len-i)>5){
   	  	    		System.err.printf("",i,len);
   	  	      }
   	         break;
   	      }
   	      os.write(tri & 255);
   	      i = i + 4;   	      
   	   }
   	}
   	   
   	/**
   	 * Bitwise CRC-16 over nr bytes starting at index 4, past the 0xAA 0xAA header and the two
   	 * length bytes. It uses the reflected polynomial 0x8408 and a zero start value. Every builder
   	 * passes dtime - 4, so the sum covers type, command and payload. Each builder stores the
   	 * result high byte first right after the payload.
   	 */
   	static short do_crc(byte buf[], int nr)
	{
		int i,j;
		int poly,bit2cmp,byteshift,registr;
		
		poly = 0x8408;
		registr = 0;
		for (i = 4; i < (nr+4); i++)
		{
			// Masking with 0xFF drops the byte's sign extension and keeps only the low half of the
			// register before the eight shift steps.
			byteshift = (buf[i] ^ registr) & 0x000000ff;
			for (j = 0; j < 8; j++)
			{
				bit2cmp = (byteshift & 1);
				byteshift = byteshift >>> 1;
				if (bit2cmp == 1)
					byteshift = byteshift ^ poly;
			}
			registr = ((registr >>> 8) ^ byteshift) & 0x0000ffff;
		}
		return (short)registr;
	}
	
	/**
	 * Builds the login frame with fixed slots: username at bytes 6 to 35 (30 bytes) and password
	 * at 36 to 70 (35 bytes). The slots are zero-padded because the whole buffer is cleared first,
	 * and each value must fit its slot. dtime ends at 71, the length field holds 69, the CRC
	 * covers 67 bytes and sits at 71 and 72, and 73 is returned as the frame size.
	 */
	short tcpLogin_data(byte buf[],byte username[],byte password[]){
		int i=0;
		short dtime=0;		
		for (i = 0; i < buf.length; i++)
			buf[i] = 0;
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		buf[4] = (byte)0x01;
		buf[5] = (byte)0x10; 
		dtime = (short)4;
		dtime = (short)(dtime + 2);
		for (i = 0; i < username.length; i++)
			buf[i+6] = username[i];
		dtime = (short)(dtime + 30); 
		for (i = 0; i < password.length; i++)
			buf[i+36] = password[i];
		dtime = (short)(dtime + 35);	
		// The length field counts from byte 2 to the end of the payload, so it is the payload end
		// offset minus 2. The same rule holds in every builder.
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		// This zero lies outside the returned size, so base64_encode never sends it.
		buf[(dtime+2)] = 0x00;
		dtime = (short)(dtime + 2);
		return dtime;
	}
	
	/**
	 * Short request layout shared by most builders below: header at bytes 0 and 1, length at 2 and
	 * 3, type at 4, command at 5, one argument byte at 6 and the CRC at 7 and 8. dtime reaches 7,
	 * the length field is 5, and 9 bytes are returned.
	 */
	short tcpGetDITrigInfo_data(byte buf[],byte type, byte data){
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x50; 
		buf[(dtime+2)] = data; 	
		
		dtime = (dtime + 3);	
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		// The byte cast leaves the value unchanged only while it is below 128. These fixed frames
		// end at 9.
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}	
	
	short tcpCheckAlive_data(byte buf[],byte type, byte data){
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x11; 
		buf[(dtime+2)] = data; 	
		
		dtime = (dtime + 3);	
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	/**
	 * Same nine-byte layout with command 0x12 and a fixed argument of 0x01. The server's 0x12
	 * reply carries the door state in byte 6.
	 */
	short tcpOpenDoor_data(byte buf[],byte type){
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x12; 
		buf[(dtime+2)] = (byte)0x01;		
		dtime = (dtime + 3);	
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	short tcpGetLayoutInfo_data(byte buf[],byte type, byte Info){
		int i=0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x13; 
		buf[(dtime+2)] = Info;		
		dtime = dtime + 3 + i;
		
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);					
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = dtime + 2 ;
		return (short)dtime;
	}

	/**
	 * After the size byte come 20 fixed triples of 1. dtime runs to 7 + 60 = 67, the length field
	 * is 65 and 69 bytes are returned.
	 */
	short tcpSetLayoutInfo_data(byte buf[],byte type, byte size){
		int i=0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x14; 
		buf[(dtime+2)] = size;
		dtime = (dtime + 3);
		for(i=0;i<20;i++){	
			buf[(3*i+dtime)] = 1;
			buf[(3*i+dtime+1)] = 1;
			buf[(3*i+dtime+2)] = 1;
		}
		dtime += (20*3);
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = dtime + 2 ;
		return (short)dtime;
	}
	
	/**
	 * Nine-byte 0x15 request. The reply fills DI_info through the 0x15 case of tcp_cmd_parse.
	 */
	short tcpGetDIInfo_data(byte buf[],byte type) {
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x15; 
		buf[(dtime+2)] = (byte)0x01; 	
		
		dtime = (byte)(dtime + 3);	
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}

	short tcpGetDIState_data(byte buf[],byte type) {
		int i=0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x16; 
		buf[(dtime+2)] = (byte)0x01; 	
		
		dtime = (byte)(dtime + 3 + i);	
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
		
	/**
	 * Serialises DO_state: element 0 is a count n, followed by n pairs of numbers. With DO_state
	 * {"2","5","1","7","0"} the payload is 2, 5, 1, 7, 0; dtime becomes 7 + 4 = 11, the length
	 * field 9 and the returned size 13. setDOState must have stored at least 2n + 1 parsable
	 * strings before a 0x17 send.
	 */
	short tcpSetDOState_data(byte buf[],byte type){
		int i=0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x17; 
		buf[(dtime+2)] = (byte)Integer.parseInt(DO_state[i++]);	
		dtime = (byte)(dtime + 3);
		for(i=0;i<Integer.parseInt(DO_state[0]);i++)
		{				
			buf[(dtime + 0 + 2*i)] = (byte)Integer.parseInt(DO_state[(2*i)+1]);
			buf[(dtime + 1 + 2*i)] = (byte)Integer.parseInt(DO_state[(2*i)+2]);
		}
		// i equals n after the loop, so this adds the 2n pair bytes.
		dtime +=  (2*i);
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);					
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
				
		dtime = dtime + 2 ;
		return (short)dtime;
		}

	
	short tcpGetProtectState_data(byte buf[],byte type){
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x18; 
		buf[(dtime+2)] = (byte)0x01;		
		dtime = (byte)(dtime + 3 + i);	
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	/**
	 * data comes from the caller's second byte. Byte 6 of the 0x19 reply is stored as
	 * set_Protect_state.
	 */
	short tcpSetProtectState_data(byte buf[],byte type, byte data){
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x19; 
		buf[(dtime+2)] = data; 	
		dtime = (byte)(dtime + 3);	
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);					
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	short tcpGetAlarmInfo_data(byte buf[],byte type){
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x20; 
		buf[(dtime+2)] = (byte)0x01;		
		dtime = (byte)(dtime + 3 + i);	
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	short tcpReleaseAlarm_data(byte buf[],byte type){
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x21; 
		buf[(dtime+2)] = (byte)0x01;		
		dtime = (byte)(dtime + 3 + i);	
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	/**
	 * Nine-byte 0x22 request. The reply fills DO_info, and getDOInfo waits for it.
	 */
	short tcpGetDOInfo_data(byte buf[],byte type) {
		int i=0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x22; 
		buf[(dtime+2)] = (byte)0x01; 	
		dtime = (byte)(dtime + 3 + i);

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	

	short tcpGetDOState_data(byte buf[],byte type) {
		int i=0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x23; 
		buf[(dtime+2)] = (byte)0x01; 	
		dtime = (byte)(dtime + 3 + i);

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	
	short tcpGetSceneInfo_data(byte buf[],byte type,byte data) {
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x24; 
		buf[(dtime+2)] = data; 	
		dtime = (byte)(dtime + 3 + i);

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;	
	}	
   
	/**
	 * Serialises scene_info in the 165-entry layout that the 0x24 parser produces: entry 0, then
	 * four scenes of one name and 40 numbers each. Each scene takes 10 name bytes and 20 four-byte
	 * entries, 90 bytes in all. dtime ends at 7 + 360 = 367, the length field is 365 and 369 bytes
	 * are returned; dtime stays an int past the first cast.
	 */
	short tcpSetSceneInfo_data(byte buf[],byte type){
		int i=0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		int j=0;
		int k=0;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x25; 
		buf[(dtime+2)] = (byte)Integer.parseInt(scene_info[i++]);	
		dtime = (byte)(dtime + 3);		
		
		int retlen=0;
		byte temp1[] = null;
		for(j=0;j<4;j++){
			try{
				temp1= scene_info[i++].getBytes("UTF-8");
				retlen= temp1.length;	
				// Each name is cut or zero-padded to exactly 10 UTF-8 bytes. A multibyte character
				// that straddles byte 10 is sent only in part.
				for(k=0;k<10;k++){
					if(k >= retlen) buf[dtime++] = 0;
					else  buf[dtime++] = temp1[k]; 
				}
			}catch (UnsupportedEncodingException ex) {
				String errinfo = "";
				for(k=0;k<scene_info.length;k++){
					errinfo += scene_info[k] +",";							
				}
				error = errinfo;
			}
			// a bad value skips the rest of this scene
			try{
				for(k=0;k<20;k++){
					String value = scene_info[i++];
					// "-1" becomes 0xFF 0xFF, matching the 0x24 parser, which turns a low byte of
					// 0xFF into "-1". Any other value sends its low byte followed by 0x00.
					if(value.equals("-1")){
						buf[dtime++] = (byte)(0xFF);
						buf[dtime++] = (byte)(0xFF);
					}
					else {
						buf[dtime++] = (byte)(Integer.parseInt(value));
						buf[dtime++] = (byte)(0x00);
					}
					// The second number of each pair is likewise sent as its low byte followed by
					// 0x00.
					buf[dtime++] = (byte)(Integer.parseInt(scene_info[i++]));	
					buf[dtime++] = (byte)0x00;
				}
			}catch(Exception ex){
				String errinfo = "";
				for(k=0;k<scene_info.length;k++){
					errinfo += scene_info[k] +",";							
				}
				error = errinfo;
			}
		}
		
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
					
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = dtime + 2;
		return (short)dtime;
		}
	
	/**
	 * Two argument bytes from setRunScene, so dtime is 8, the length field 6 and 10 bytes are
	 * returned.
	 */
	short tcpRunScene_data(byte buf[],byte type,byte len,byte data) {
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x26; 
		buf[(dtime+2)] = len; 
		buf[(dtime+3)] = data;
		dtime = (byte)(dtime + 4 +i);

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	/**
	 * Same count-and-pairs layout as tcpSetDOState_data, read from the DI_state array stored by
	 * setDIState and sent as command 0x27.
	 */
	short tcpSetDIState_data(byte buf[],byte type){
		int i=0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x27; 
		buf[(dtime+2)] = (byte)Integer.parseInt(DI_state[i++]);	
		dtime = (byte)(dtime + 3);
		for(i=0;i<Integer.parseInt(DI_state[0]);i++)
		{				
			buf[(dtime + 0 + 2*i)] = (byte)Integer.parseInt(DI_state[(2*i)+1]);
			buf[(dtime + 1 + 2*i)] = (byte)Integer.parseInt(DI_state[(2*i)+2]);
		}
		dtime += (2*i);
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);					
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = dtime + 2;
		return (short)dtime;
		}
	
	
	short tcpCameraSelMode(byte buf[],byte type) {
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x28; 
		buf[(dtime+2)] = (byte)0x00; 	
		dtime = (byte)(dtime + 3 + i);

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	short tcpSIPSelMode(byte buf[],byte type,byte data) {
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x29; 
		buf[(dtime+2)] = data; 	
		dtime = (byte)(dtime + 3 + i);

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	/**
	 * Copies timebuf from byte 6 but always counts seven payload bytes. dtime goes from 6 to 13,
	 * the length field is 11 and 15 bytes are returned, so the time text must be seven bytes long
	 * to be sent whole.
	 */
	short tcpCheckTime_data(byte buf[],byte type, byte timebuf[]){
		int i=0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x30; 
		dtime = (byte)(dtime + 2);
		for(i=0;i<timebuf.length;i++){
			buf[(dtime+i)] = timebuf[i];
		}
		dtime = (byte)(dtime+7);	
		buf[2] = (byte)((0xFF00 & (dtime - 2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);			
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = dtime+2;
		return (short)dtime;
	}
	
	short tcpServerDiAbnormal(byte buf[],byte type) {
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x32; 
		dtime = (byte)(dtime + 2 + 1);
		
		buf[dtime] = (byte)0x01; 	
		dtime = (byte)(dtime + i);

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;	
	}
	
	/**
	 * Three argument bytes taken from the caller's bytes 1 to 3. dtime is 9, the length field 7
	 * and 11 bytes are returned.
	 */
	short tcpRunApplianceCtrl_data(byte buf[], byte type ,byte len,byte data, byte data2){
		int i=0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x33; 
		buf[(dtime+2)] = len; 
		buf[(dtime+3)] = data;
		buf[(dtime+4)] = data2;
		dtime = (byte)(dtime + 5 + i);
		
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	short tcpSIPStopMode(byte buf[],byte type) {
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x34; 
		buf[(dtime+2)] = (byte)0x01; 
		dtime = (byte)(dtime + 3 + i);

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	/**
	 * No payload: dtime stops at 6, the length field is 4, the CRC covers only type and command,
	 * and 8 bytes are returned. tcpGetIRDevCnt_data below has the same shape.
	 */
	short tcpCheckAPGUI_data(byte buf[],byte type) {
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x35; 
		dtime = (byte)(dtime + 2 - i);

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	short tcpGetIRDevCnt_data(byte buf[],byte type) {
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x36; 
		dtime = (byte)(dtime + 2 - i);

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	short tcpSendGasSWState(byte buf[],byte type,byte data) {
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x37; 
		buf[(dtime+2)] = data; 
		dtime = (byte)(dtime + 3 - (i));

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	/**
	 * Tells the server which files of the current message list are still needed. After the mode
	 * byte and the count comes one byte per file: 0 for a file already verified complete and 1 for
	 * a file to send. With three files checked true, false, true the bytes are 00 01 00, dtime
	 * reaches 8 + 3 = 11 and 13 bytes are returned.
	 */
	short tcpGetmsgfilestate_data(byte buf[],byte type, byte data) {
		int i;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x61; 
		buf[(dtime+2)] = data; 
		buf[(dtime+3)] = msgtotalfilelength; 
		dtime = (byte)(dtime + 4);
		for(i=0;i<msgtotalfilelength;i++){
			if(msgfilescheckstate[i]==true)
				buf[(dtime+i)] = (byte)0x00;
			else
				buf[(dtime+i)] = (byte)0x01;			
		}
		dtime+=i;
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}

	short tcpResendMsg_data(byte buf[],byte type, byte data) {
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x64; 
		buf[(dtime+2)] = data; 
		dtime = (byte)(dtime + 3 - (i));

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	/**
	 * Like tcpLogin_data, but with a 120-byte id slot at bytes 36 to 155. dtime ends at 156, the
	 * length field is 154, the CRC covers 152 bytes and 158 is returned. dtime is a short here
	 * because a byte cast would wrap at these sizes.
	 */
	short tcpRegisterGCMRegId_data(byte buf[],byte username[],byte regid[]){
		int i=0;
		short dtime=0;		
		for (i = 0; i < buf.length; i++)
			buf[i] = 0;
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		buf[4] = (byte)0x01;
		buf[5] = (byte)0x73; 
		dtime = (short)4;
		dtime = (short)(dtime + 2);
		for (i = 0; i < username.length; i++)
			buf[i+6] = username[i];
		dtime = (short)(dtime + 30); 
		for (i = 0; i < regid.length; i++)
			buf[i+36] = regid[i];
		dtime = (short)(dtime + 120);
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = (short)(dtime + 2);
		return dtime;
	}	
	/**
	 * Same layout as the register frame; only the command byte, 0x74, differs.
	 */
	short tcpunRegisterGCMRegId_data(byte buf[],byte username[],byte regid[]){
		int i=0;
		short dtime=0;		
		for (i = 0; i < buf.length; i++)
			buf[i] = 0;
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		buf[4] = (byte)0x01;
		buf[5] = (byte)0x74; 
		dtime = (short)4;
		dtime = (short)(dtime + 2);
		for (i = 0; i < username.length; i++)
			buf[i+6] = username[i];
		dtime = (short)(dtime + 30); 
		for (i = 0; i < regid.length; i++)
			buf[i+36] = regid[i];
		dtime = (short)(dtime + 120);
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = (short)(dtime + 2);
		return dtime;
	}	
	
	/**
	 * Nine-byte 0x51 request. The reply fills DI10_info with 20-byte names; tcpGet10DOInfo_data
	 * below does the same for DO10_info with 0x52.
	 */
	short tcpGet10DIInfo_data(byte buf[],byte type) {
		int i=0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x51; 
		buf[(dtime+2)] = (byte)0x01;  	
		dtime = (byte)(dtime + 3 + i);
		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);
		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc); 
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	short tcpGet10DOInfo_data(byte buf[],byte type) {
		int i=0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x52; 
		buf[(dtime+2)] = (byte)0x01; 	
		dtime = (byte)(dtime + 3 + i);

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	
	/**
	 * Parses one decoded frame and dispatches on the command in byte 5; the type byte 4 is kept in
	 * cmd. A frame is rejected with -1 when nr is below the length field plus 4 or when the header
	 * is not 0xAAAA. Otherwise it returns the full frame size, for example 9 for a length field of
	 * 5. Every call refreshes receive_package_time, even for a rejected frame.
	 */
	int tcp_cmd_parse(byte tcp_buid[],int nr)
	{
		int x,y,z=0;

		byte Pkg_CMD;
		int Pkg_CLEN=0;		
		int Pkg_Hdr=0;
		int i,j=0;
		byte cmd;				
		byte receive_0x35_flag=0;
		int Cam_len;
		int state_ret;
		int action_x,action_y;
		String count_ret,str_ret1,str_ret2,str_ret3,str_ret4,str_ret5,str_ret6,str_ret7,str_ret8,str_ret9 = "";
		
		receive_package_time = new Date().getTime();
		
		Pkg_Hdr = (tcp_buid[0] & 0xFF)<<8;
		Pkg_Hdr |= (tcp_buid[1] & 0xFF);
		Pkg_CLEN = ((tcp_buid[2] & 0xFF)<<8);
		Pkg_CLEN |= (tcp_buid[3] & 0xFF);
		byte crc[] = new byte[2];
		// The length field counts bytes 2 through the payload end, so +4 adds the two header bytes
		// and the two CRC bytes.
		if(nr < (Pkg_CLEN+4)){
			System.err.printf("MSGQ:TCPLink:tcp_cmd_parse nr=%d state=%d error!!!\n",nr,Pkg_CLEN+4);
			return -1;
		}
		if(Pkg_Hdr  == 0xAAAA)
		{
			cmd = tcp_buid[4];
			Pkg_CMD = tcp_buid[5];			
			
			System.err.printf("TCPLink:tcp_cmd_parse Pkg_CMD=0x%x nr=%d\n",Pkg_CMD,nr);			
			// The CRC sits right after the payload, at Pkg_CLEN + 2 and Pkg_CLEN + 3; in a
			// nine-byte frame those are bytes 7 and 8.
			crc[0] = tcp_buid[Pkg_CLEN+2];
			crc[1] = tcp_buid[Pkg_CLEN+3];
			do_crc(tcp_buid,Pkg_CLEN-2);
			switch(Pkg_CMD)
			{   
				// Login reply: byte 6 goes to lockServer, and the login timeout thread is stopped
				// whatever the value. Only the value 2 sets isConnected and refreshes the status
				// on the main and tab screens.
				case 0x10:
					lockServer = tcp_buid[6];
					link_sw = true;
					Log.v("","login_state:"+lockServer);
					LinphoneActivity.check_timeout = false;
					if(LinphoneActivity.m_check_timeout_thread!=null)
						LinphoneActivity.m_check_timeout_thread.interrupt();
					if(lockServer==2){
						LinphoneActivity.isConnected=true;
						Log.v("", "login_state:changeConnectionStatus");
						if(LinphoneActivity.getInstance() != null)
							LinphoneActivity.getInstance().changeConnectionStatus();	
						if(FragmentTabs.getInstance() != null)
							FragmentTabs.getInstance().changeConnectionStatus();	
					}
					break;
				case 0x11: 
					LinphoneActivity.isConnected=true;
					link_sw = true;  
				   break;
				// Door reply: state 3 clears LinphoneActivity.door_state and 4 sets it, then every
				// open screen rereads it. States 1 and 2 only raise a toast on the intercom
				// screen, and only when currentView is 0, 5 or 98.
				case 0x12:
					byte open_state = tcp_buid[6];
					System.err.println("Pkg_CMD 0x12: OpenDoor state="+open_state);
					if(open_state==0x03) LinphoneActivity.door_state = false;
					else if(open_state==0x04) LinphoneActivity.door_state = true;
					if(FragmentTabs.getInstance() != null)
						FragmentTabs.getInstance().checkdoorstate();
					if(LinphoneActivity.getInstance() != null)
						LinphoneActivity.getInstance().checkdoorstate();
					if(Ehome_msg.getInstance() != null)
						Ehome_msg.getInstance().checkdoorstate();
					if(Ehome_intercom.getInstance() != null)
						Ehome_intercom.getInstance().checkdoorstate();
					if(CallVideoFragment.getInstance() != null)
						CallVideoFragment.getInstance().checkdoorstate();
					if(CallAudioFragment.getInstance() != null)
						CallAudioFragment.getInstance().checkdoorstate();
					
					System.err.printf("Pkg_CMD 0x12: currentView=%d open_state=%d\n",currentView,open_state);
					if(currentView==0  || currentView==5  || currentView==98){
						if(open_state==1){
							Ehome_intercom.getInstance().showToast("\u5927\u9580\u7121\u6cd5\u958b\u555f");
						}else if(open_state == 2){
							Ehome_intercom.getInstance().showToast("");
						}	 
					}				
					break;
				// Layout list: byte 6 is the count, and each 11-byte record from byte 7 holds an
				// id byte and a 10-byte name, stored as "id,name". Record i = 1 reads its id at 18
				// and its name at 19 to 28. The state flag stays false while the array is rebuilt,
				// so getLayoutInfo keeps waiting.
				case 0x13:	
					System.err.printf("tcp_cmd_parse 0x13 tcpGetLayoutInfo\n");
					int layout_count = tcp_buid[6];
					byte[] layout_name = new byte[10];
					layout_info_state=false;
					layout_info = new String[layout_count];
					for(i=0;i<layout_count;i++){
						str_ret1 = String.format("%d",tcp_buid[7+(11*i)]);
						for(j=0;j<10;j++){
							layout_name[j] = tcp_buid[8+(11*i)+j]; 
						}
						str_ret2 = delSpaceString(layout_name, 10);
						layout_info[i]=(str_ret1+","+str_ret2);
					}
					
					layout_info_state=true;
				   break;
				case 0x14:
					Cam_len = tcp_buid[6];
					break;
				// DI list: 23-byte records from byte 7. Each holds an index, a 10-byte name, eight
				// single bytes at record offsets 11 to 18 and two big-endian 16-bit values at 19
				// to 22, joined into 12 comma fields. Bytes are formatted as signed, so 0xFF
				// appears as "-1". Record i = 1 starts at byte 30.
				case 0x15:	
					System.err.println("TCPLink:0x15 tcpGetDIInfo");
					int DI_count = tcp_buid[6];
					byte[] DI_name = new byte[10];
					
					DI_info_state = false;
					DI_info = new String[DI_count];
					for(i=0;i<DI_count;i++){
						
						count_ret = String.format("%d",tcp_buid[7+(23*i)]);
						for(j=0;j<10;j++){
							DI_name[j] = tcp_buid[8+(23*i)+j]; 
						}
						str_ret1 =  delSpaceString(DI_name, 10);
						str_ret2 = String.format("%d",tcp_buid[18+(23*i)]);
						str_ret3 = String.format("%d",tcp_buid[19+(23*i)]);
						str_ret4 = String.format("%d",tcp_buid[20+(23*i)]);
						str_ret5 = String.format("%d",tcp_buid[21+(23*i)]);
						str_ret6 = String.format("%d",tcp_buid[22+(23*i)]);
						str_ret7 = String.format("%d",tcp_buid[23+(23*i)]);
						str_ret8 = String.format("%d",tcp_buid[24+(23*i)]);
						str_ret9 = String.format("%d",tcp_buid[25+(23*i)]);
						action_x =  ((tcp_buid[26+(23*i)] & 0xFF)<<8);
						action_x |= (tcp_buid[27+(23*i)] & 0xFF);
						action_y =  ((tcp_buid[28+(23*i)] & 0xFF)<<8);
						action_y |= (tcp_buid[29+(23*i)] & 0xFF);
						
						DI_info[i]=(count_ret+","+str_ret1+","+str_ret2+","+str_ret3+","+str_ret4+","+str_ret5+","+str_ret6+","+str_ret7+","+str_ret8+","+str_ret9+","+action_x+","+action_y);//FILE List						
					}					
					DI_info_state = true;
					
					// The security screen is refreshed only while currentView is 1.
					if(currentView==1){
						if(Security.getInstance() != null) {
							System.err.println("ehome:Security.getInstance()="+Security.getInstance());
							Security.getInstance().refreshDIState();
						}
					}		
					break;
				case 0x16:	
					state_ret = tcp_buid[6];				
					break;
				// Only byte 8 of the reply is kept, as the string that getDynamicLightState
				// returns.
				case 0x17:	
					dynamic_light_state = String.format("%d",tcp_buid[8]);
					break;
				// Protect state from byte 6. Each open screen then redraws its protection
				// indicator.
				case 0x18:	
					protect_state= String.format("%d",tcp_buid[6]);
					if(Security.getInstance() != null)
						Security.getInstance().protectCheck_changeIcon();
					if(Ehome_intercom.getInstance() != null)
						Ehome_intercom.getInstance().topProtectCheck();
					if(CallVideoFragment.getInstance() != null)
						CallVideoFragment.getInstance().topProtectCheck();	             				
					if(CallAudioFragment.getInstance() != null)
						CallAudioFragment.getInstance().checkStatusIcon();	
					if(Ehome_msg.getInstance() != null)
						Ehome_msg.getInstance().topProtectCheck();	             				
					if(LinphoneActivity.getInstance() != null)
						LinphoneActivity.getInstance().topProtectCheck();						
					break;
				case 0x19:		
					set_Protect_state= String.format("%d",tcp_buid[6]);
					break;
				// DI-to-camera map followed by camera URLs. DI_num pairs of (DI index, camera
				// index) start at byte 8, then come Cam_num 65-byte records of a camera index and
				// a 64-byte RTSP string. With DI_num 3 the pairs fill bytes 8 to 13 and the first
				// camera record starts at 14. The index bytes address LinphoneActivity arrays
				// directly.
				case 0x50:			
					System.err.println("TCPLink:0x50 tcpGetDITrigInfo");
					int DI_num = tcp_buid[6];
					int Cam_num = tcp_buid[7];
					byte[] RTSP = new byte[64];
					System.out.printf("TCPLink:0x50 DI_count=%d Cam_count=%d\n",DI_num,Cam_num);
					for(i=0;i<DI_num;i++){
						int DI_index=0;
						int Cam_index=0;
						DI_index = tcp_buid[8+(2*i)];
						Cam_index = tcp_buid[9+(2*i)];
						System.out.printf("",DI_index,Cam_index);
						LinphoneActivity.DI_trigCam[DI_index]=(int)Cam_index;
						System.out.printf("TCPLink:0x50 LinphoneActivity.DI_trigCam[%d]=%d\n",DI_index,LinphoneActivity.DI_trigCam[DI_index]);
					}				
					for(i=0;i<Cam_num;i++){
						int c_index=0;
						c_index = tcp_buid[8+(2*DI_num)+(65*i)];
						for(j=0;j<64;j++){
							RTSP[j] = tcp_buid[9+(2*DI_num)+j+(65*i)]; 
						}
						LinphoneActivity.RTSP_info[c_index]=delSpaceString(RTSP, 64);
						System.out.printf("TCPLink:0x50 LinphoneActivity.RTSP_info[%d]=%s\n",c_index,LinphoneActivity.RTSP_info[c_index]);	
					}
					break;
				// Alarm report, flattened into alarm_info as comma fields. Fields: alarm number
				// (little-endian, bytes 6 and 7); big-endian value (8 and 9); count z (10); z
				// 26-byte records of name, byte, name, byte. Then an entry count at 11 + 26z, each
				// 8-byte entry a little-endian alarm type plus six listed bytes. With z = 1 the
				// count is at 37 and the first type at 38 and 39.
				case 0x20:	
					System.err.println("TCPLink:0x20 tcpGetAlarmInfo");
					alarm_info="";
					byte[] _name = new byte[12];
				    int alarm_no = 0;
				    int alarm_type =0;
				    int alarm_data_len = 0;	
				    String[] ret_data = new String[6];
					alarm_no = ((tcp_buid[7] & 0xFF)<<8);
					alarm_no |= (tcp_buid[6] & 0xFF);
					alarm_info += alarm_no+",";					
					z = ((tcp_buid[8] & 0xFF)<<8);
					z |= (tcp_buid[9] & 0xFF);
					alarm_info += z+",";
					z = tcp_buid[10];
					alarm_info += z+",";
					for(i=0;i<z;i++){
						for(j=0;j<12;j++){
							_name[j] = tcp_buid[11+(26*i)+j]; 
						}
						alarm_info += delSpaceString(_name, 12)+",";
						alarm_info += String.format("%d",tcp_buid[11+(26*i)+12])+",";
						for(j=0;j<12;j++){
							_name[j] = tcp_buid[11+(26*i)+13+j]; 
						}
						alarm_info += delSpaceString(_name, 12)+",";
						alarm_info += String.format("%d",tcp_buid[11+(26*i)+25])+",";	
					}
					alarm_data_len = tcp_buid[11+(26*z)];
					alarm_info += alarm_data_len+",";
					for(i=0;i<alarm_data_len;i++){
						alarm_type =  ((tcp_buid[11+(26*z)+2+(8*i)] & 0xFF)<<8);
						alarm_type |= (tcp_buid[11+(26*z)+1+(8*i)] & 0xFF) ;
						alarm_info += alarm_type +",";	
						for(j=0;j<6;j++){
							ret_data[j] = String.format("%d",tcp_buid[11+(26*z)+3+(8*i)+j]);
							alarm_info += ret_data[j] +",";	
						}
						// Only the first alarm number seen for each type is kept, so later alarms
						// of the same type do not replace it.
						if(alarm_type_hash.containsKey(alarm_type)==false)
				    		alarm_type_hash.put(alarm_type, alarm_no);    	 
					}
					System.err.println("TCPLink:alarm_info:"+alarm_info);
					alarm_type_all.add(alarm_no);
					Log.v("","0x20---LinphoneActivity.notoucheventforSIP:"+LinphoneActivity.notoucheventforSIP);
					// Any active call is terminated and followed by a 500 ms sleep on the reading
					// thread. The intercom and tab screens are then closed before the alarm screen
					// is shown.
					LinphoneActivity.notoucheventforSIP=true;
					LinphoneCore lc = LinphoneManager.getLc();
				  	if(lc != null){
				  		LinphoneCall currentCall = lc.getCurrentCall();
				  		if(currentCall != null){
							lc.terminateCall(currentCall);		  				  		
			  				try {
			  					Thread.sleep(500);
			  				} catch (InterruptedException e1) {
			  					e1.printStackTrace();
			  				}
				  		}
					}
					if(Ehome_intercom.getInstance() != null){
						System.err.println("");
						Ehome_intercom.getInstance().finish();					 
					}
					if(FragmentTabs.getInstance() != null){
						System.err.println("");
						FragmentTabs.timeRefresh_end = true;	
						FragmentTabs.getInstance().finish();							
					} 
					// An existing alert screen is refreshed when currentView is 98; otherwise it
					// is finished and reopened through ConnectAlarm. With no alert screen the main
					// activity opens it. With neither, currentView is set to 98 and the service
					// starts the main activity.
					LinphoneActivity.alarmActive = true;
					if(AlertActivity.getInstance() != null){
						System.err.println("");
						if(currentView==98){
							System.err.println("");
							AlertActivity.getInstance().refreshAlarmState();
						}else{
							System.err.println("");						
							AlertActivity.getInstance().finish();
							if(LinphoneActivity.getInstance() != null){		
			    				LinphoneActivity.getInstance().ConnectAlarm();
			    			}				    			 
						}
					}else if(LinphoneActivity.getInstance() != null){
						System.err.println("");
						LinphoneActivity.getInstance().ConnectAlarm();
					}else{
						System.err.println("");
						currentView=98;
						if(LinphoneService.instance() != null){
							LinphoneService.instance().startLinphoneActivity(); 	            				
						}							
					}
					break;
				case 0x21:	
					state_ret = tcp_buid[6];
					System.err.println("");
					break;
				// DO list: 22-byte records from byte 7 with an index, a 10-byte name, five bytes,
				// two big-endian 16-bit values and two more bytes. Unlike the DI string, the
				// coordinates come before the last two numbers, giving 11 comma fields.
				case 0x22:	
					System.err.printf("MSGQ:0x22 tcp_cmd_parse \n");
					int DO_count = tcp_buid[6];
					byte[] DO_name = new byte[10];
					
					System.err.println("0x22 get DO_info DO_count="+DO_count);
					System.err.println("0x22 DO_info_state="+DO_info_state);
					DO_info_state = false;
					DO_info = new String[DO_count];
					for(i=0;i<DO_count;i++){
						
						count_ret = String.format("%d",tcp_buid[7+(22*i)]);
						for(j=0;j<10;j++){
							DO_name[j] = tcp_buid[8+(22*i)+j]; 
						}
						str_ret1 =  delSpaceString(DO_name, 10);
						str_ret2 = String.format("%d",tcp_buid[18+(22*i)]);
						str_ret3 = String.format("%d",tcp_buid[19+(22*i)]);
						str_ret4 = String.format("%d",tcp_buid[20+(22*i)]);
						str_ret5 = String.format("%d",tcp_buid[21+(22*i)]);
						str_ret6 = String.format("%d",tcp_buid[22+(22*i)]);
						action_x =  ((tcp_buid[23+(22*i)] & 0xFF)<<8);
						action_x |= (tcp_buid[24+(22*i)] & 0xFF);
						action_y =  ((tcp_buid[25+(22*i)] & 0xFF)<<8);
						action_y |= (tcp_buid[26+(22*i)] & 0xFF);
						str_ret7 = String.format("%d",tcp_buid[27+(22*i)]);
						str_ret8 = String.format("%d",tcp_buid[28+(22*i)]);
						
						DO_info[i]=(count_ret+","+str_ret1+","+str_ret2+","+str_ret3+","+str_ret4+","+str_ret5+","+str_ret6+","+action_x+","+action_y+","+str_ret7+","+str_ret8);//FILE List
					}
					DO_info_state = true;	
					// Atmosphere redraws only when currentView is 3 and no special light is being
					// edited, so an edit in progress is not overwritten.
					if(currentView==3){
						if(Atmosphere.getInstance() != null){	
							if(Atmosphere.isModifyingSpecialLight==false){
								Atmosphere.getInstance().refreshDoState();
							}								
						}
					}
					System.err.println("0x22  get data DO_info_state ok DO_info_state="+DO_info_state);
					break;
				case 0x23:	
					state_ret = tcp_buid[6];
					break;
					
				// Scene table in the 165-entry layout read by tcpSetSceneInfo_data: entry 0 comes
				// from byte 6, then four 90-byte blocks from byte 7. Each block is a 10-byte name
				// and 20 four-byte entries holding two little-endian 16-bit numbers. Only the low
				// byte survives the byte cast, and it is signed, so 0x00FF becomes "-1". Block x =
				// 1 starts at byte 97.
				case 0x24:	
					System.err.printf("MSGQ:0x24 tcp_cmd_parse \n");
					scene_info_state = false;
					scene_info = new String[165];
					byte[] ret_name = new byte[10];
					
					z = tcp_buid[6];
					int[][] ret_val = new int[20][2];
					y=0;
					scene_info[y++] = String.valueOf(z);
					for(x=0;x<4;x++){	
						for(i=0;i<10;i++){
							ret_name[i] = tcp_buid[7+(90*x)+i];
						}
						scene_info[y++] = delSpaceString(ret_name, 10);
						for(i=0;i<20;i++){
							int valpos = 7+10+(90*x)+(4*i);
							ret_val[i][0] =  ((tcp_buid[valpos+1] & 0xFF)<<8);
							ret_val[i][0] |= (tcp_buid[valpos] & 0xFF);
							scene_info[y++] = String.valueOf((byte)ret_val[i][0]);
							ret_val[i][1] =  ((tcp_buid[valpos+3] & 0xFF)<<8);
							ret_val[i][1] |= (tcp_buid[valpos+2] & 0xFF);
							scene_info[y++] = String.valueOf((byte)ret_val[i][1]);								
						}
					}							 
					System.err.printf("0x24 get data scene_info_state ok\n");
					scene_info_state = true;
					break;	
				case 0x25:	
					Cam_len = tcp_buid[6];
					break;
				case 0x26:	
					Cam_len = tcp_buid[6];
					break;
				case 0x27:	
					Cam_len = tcp_buid[6];
					break;
				case 0x28:	
					Cam_len = tcp_buid[6];
					break;	
				// Byte 6 becomes sipAutoPick.
				case 0x29:
					sipAutoPick = tcp_buid[6];	
					break;
				// Alarm cleared: with no alert screen, alarmActive is dropped, and when the main
				// activity is also gone currentView returns to 99. An open alert screen handles
				// the reset through its Intent method.
				case 0x31:	
					int alarm_reset  = tcp_buid[6];
					System.err.println("");
					if(AlertActivity.getInstance() == null){
						System.err.println("");
						LinphoneActivity.alarmActive = false;	
						if(LinphoneActivity.getInstance() == null)
							currentView = 99;	
					}else{
						System.err.println("");
						AlertActivity.getInstance().Intent();						
					}
					if(LinphoneActivity.getInstance() != null)
			    		LinphoneActivity.getInstance().closeProgressDialog(); 
					break;
				case 0x32:					
					state_ret = tcp_buid[6];
					break;
				case 0x34 :
					System.err.printf("");					
					break;
				// Capability reply, handled only when byte 6 is 1. The masks in bytes 7 to 13 are
				// taken only when bytes 10 to 12 are not all zero; otherwise they are logged and
				// the previous masks stay. Either way all seven masks are saved to preferences,
				// and the tab and main screens are told.
				case 0x35 :
					Log.d("","cmd=0x35 receive------------");
					receive_0x35_flag=tcp_buid[6];
					System.err.printf("cmd=0x35 receive supoort=0x%x\n",receive_0x35_flag);
					if(receive_0x35_flag ==1){
						if(LinphoneActivity.AppFunc_state==false){
							if(currentView==4){		
								if(Setting.getInstance() != null){
									Setting.getInstance().showToast("Ehome\u652f\u63f4\u5ba2\u88fd\u5316AppGUI\u7248\u672c ");
								}
							}else{
								if(LinphoneActivity.getInstance() != null){
								LinphoneActivity.getInstance().showToast("Ehome\u652f\u63f4\u5ba2\u88fd\u5316AppGUI\u7248\u672c ");
								}	
							} 
						}
						if(!(tcp_buid[10]==0x00&&tcp_buid[11]==0x00&&tcp_buid[12]==0x00)){
							LinphoneActivity.AppMainFuncMask[0] = tcp_buid[7];
							LinphoneActivity.AppMainFuncMask[1] = tcp_buid[8];
							LinphoneActivity.AppMainFuncMask[2] = tcp_buid[9];
							LinphoneActivity.AppSubFuncMask[0] = tcp_buid[10];
							LinphoneActivity.AppSubFuncMask[1] = tcp_buid[11];
							LinphoneActivity.AppSubFuncMask[2] = tcp_buid[12];
							LinphoneActivity.AppSubFuncMask[3] = tcp_buid[13];								
						}else{
							System.err.printf("cmd=0x35  TCP_RCVBuf[7]=0x%x\n",tcp_buid[7]);
							System.err.printf("cmd=0x35  TCP_RCVBuf[8]=0x%x\n",tcp_buid[8]);
							System.err.printf("cmd=0x35  TCP_RCVBuf[9]=0x%x\n",tcp_buid[9]);
							System.err.printf("cmd=0x35  TCP_RCVBuf[10]=0x%x\n",tcp_buid[10]);
							System.err.printf("cmd=0x35  TCP_RCVBuf[11]=0x%x\n",tcp_buid[11]);
							System.err.printf("cmd=0x35  TCP_RCVBuf[12]=0x%x\n",tcp_buid[12]);
							System.err.printf("cmd=0x35  TCP_RCVBuf[13]=0x%x\n",tcp_buid[13]);	
						}
						
						LinphoneActivity.ehome_pref.edit().putInt("pref_AppMain0", LinphoneActivity.AppMainFuncMask[0]).commit();
						LinphoneActivity.ehome_pref.edit().putInt("pref_AppMain1", LinphoneActivity.AppMainFuncMask[1]).commit();
						LinphoneActivity.ehome_pref.edit().putInt("pref_AppMain2", LinphoneActivity.AppMainFuncMask[2]).commit();
						LinphoneActivity.ehome_pref.edit().putInt("pref_AppSub0", LinphoneActivity.AppSubFuncMask[0]).commit();
						LinphoneActivity.ehome_pref.edit().putInt("pref_AppSub1", LinphoneActivity.AppSubFuncMask[1]).commit();
						LinphoneActivity.ehome_pref.edit().putInt("pref_AppSub2", LinphoneActivity.AppSubFuncMask[2]).commit();
						LinphoneActivity.ehome_pref.edit().putInt("pref_AppSub3", LinphoneActivity.AppSubFuncMask[3]).commit();							
	
						System.err.printf("cmd=0x35  AppMainFuncMask[0]=0x%x\n",LinphoneActivity.AppMainFuncMask[0]);
						System.err.printf("cmd=0x35  AppMainFuncMask[1]=0x%x\n",LinphoneActivity.AppMainFuncMask[1]);
						System.err.printf("cmd=0x35  AppMainFuncMask[2]=0x%x\n",LinphoneActivity.AppMainFuncMask[2]);
						System.err.printf("cmd=0x35  AppSubFuncMask[0]=0x%x\n",LinphoneActivity.AppSubFuncMask[0]);
						System.err.printf("cmd=0x35  AppSubFuncMask[1]=0x%x\n",LinphoneActivity.AppSubFuncMask[1]);
						System.err.printf("cmd=0x35  AppSubFuncMask[2]=0x%x\n",LinphoneActivity.AppSubFuncMask[2]);
						System.err.printf("cmd=0x35  AppSubFuncMask[3]=0x%x\n",LinphoneActivity.AppSubFuncMask[3]);
						
						if(FragmentTabs.getInstance() != null){
		  						System.err.printf("cmd=0x35  FragmentTabs.getInstance() \n");
		  						FragmentTabs.getInstance().change35cmdStatus();	 			
		  				}else{
		  					System.err.printf("cmd=0x35  FragmentTabs.getInstance() NULL\n");
		  				}
						if(currentView==99 && LinphoneActivity.getInstance() != null)
							LinphoneActivity.getInstance().change35cmdStatus();	
						// The first positive reply only counts. From the second one on,
						// AppFunc_state switches to true once and is saved, and
						// Setting.run_check0x35cmd moves from 1 to 2.
						recv_0x35_count++;
						if(recv_0x35_count>1){
							if(LinphoneActivity.AppFunc_state==false){
								Setting.run_check0x35cmd=2;
								LinphoneActivity.AppFunc_state=true;
								LinphoneActivity.ehome_pref.edit().putBoolean("pref_AppFunc", LinphoneActivity.AppFunc_state).commit();
							}
						}
					}
					break;
				// The IR device count in byte 7 is accepted only when byte 6 is not 0xFF and the
				// count lies between 0 and 10.
				case 0x36:					
					if(tcp_buid[6] !=(byte)0xff){				
						if(tcp_buid[7]<=10 && tcp_buid[7]>=0)
							CommManage.IRDevCnt = tcp_buid[7];	
					}
					System.err.printf("Pkg_CMD 0x36: FuncSupport=0x%x\n",tcp_buid[6]);
					System.err.printf("Pkg_CMD 0x36: IRDevCnt=0x%x\n",tcp_buid[7]);	
				break;	
				// Gas switch state from byte 7, unless byte 6 is 0xFF. The communication screen
				// redraws only when currentView is 2.
				case 0x37:
					if(tcp_buid[6] !=(byte)0xff){
						CommManage.GasSWState = tcp_buid[7];
						if(currentView == 2 && CommManage.getInstance()!=null){
							CommManage.getInstance().reshGasSWState();
			  			}
					}
					
					System.err.printf("Pkg_CMD 0x37: PayLoad=0x%x\n",tcp_buid[6]);
					System.err.printf("",tcp_buid[7]);	
					
					break;
				case 0x0038:
					Log.d("","cmd=0x38 stopsip------------");
					if(Ehome_intercom.getInstance()!=null){
						Log.d("","cmd=0x38 stopsip---------");
						Ehome_intercom.getInstance().stopsip();
					}
					break;
				// Only raises a toast, and only while a SIP session is in use: on the main
				// activity if it exists, otherwise on the intercom screen.
				case 0x0039:					
					System.err.printf("TCPLink:cmd=0x39 supoort!!!\n");
					Log.d("","cmd=0x39 LinphoneActivity.sipusestate="+LinphoneActivity.sipusestate);
					System.err.println("TCPLink:cmd=0x39 LinphoneActivity.sipusestate="+LinphoneActivity.sipusestate);
					if(LinphoneActivity.sipusestate){	
						Log.d("","cmd=0x39 LinphoneActivity.getInstance() ="+LinphoneActivity.getInstance());
						Log.d("","cmd=0x39 Ehome_intercom.getInstance() ="+Ehome_intercom.getInstance());
						System.err.println("TCPLink:cmd=0x39 LinphoneActivity.getInstance()="+LinphoneActivity.getInstance());
						if(LinphoneActivity.getInstance()!=null){
							System.err.println("");
							if(Ehome_intercom.isAudioOnlyCall ){
								LinphoneActivity.getInstance().showToast("");
							}else{
								LinphoneActivity.getInstance().showToast("");								
							}
						}else if(Ehome_intercom.getInstance()!=null){
							System.err.println("");
							if(Ehome_intercom.isAudioOnlyCall ){
								Ehome_intercom.getInstance().showToast("");								
							}else{
								Ehome_intercom.getInstance().showToast("");								
							}
						} else{	
							System.err.println("");
						}
					}
					break;
				// Deletes the stored floor plans 1.png to 10.png under ehome/floor on external
				// storage.
				case 0x44:
					state_ret = tcp_buid[6];
					Log.v("","cmd=0x44 Server plan");
					File sdDir2 = Environment.getExternalStorageDirectory();
					for(i=1;i<=10;i++){
						String planfilename = "/ehome/floor/"+i+".png";
						File planfile = new File(sdDir2, planfilename);
						if(planfile.exists()){
							Log.v("","delete:"+planfilename);
							planfile.delete();
						}
					}
					break;
				// 21-byte records from byte 7, each an index byte and a 20-byte name, stored as
				// "index,name". The 0x52 case below fills DO10_info the same way.
				case 0x51 :	
					System.err.println("");
					int DI10_count = tcp_buid[6];
					byte[] DI10_name = new byte[20];
					DI10_info_state = false;
					DI10_info = new String[DI10_count];
					for(i=0;i<DI10_count;i++){
						
						count_ret = String.format("%d",tcp_buid[7+(21*i)]);
						for(j=0;j<20;j++){
							DI10_name[j] = tcp_buid[8+(21*i)+j]; 
						}
						str_ret1 =  delSpaceString(DI10_name, 20);
						DI10_info[i]=(count_ret+","+str_ret1);//FILE List
					
						System.err.printf("---getDIInfo TCPLink:0x51 DI10_info[%d]=%s\n",i,DI10_info[i]);
					}					
					DI10_info_state = true;	
					System.err.println("TCPLink:0x51 currentView="+currentView);
					break;
				case 0x52:	
					System.err.printf("MSGQ:0x52 tcp_cmd_parse \n");
					int DO10_count = tcp_buid[6];
					byte[] DO10_name = new byte[20];
					
					System.err.println("0x52 get DO_info DO10_count="+DO10_count);
					System.err.println("0x52 DO_info_state="+DO_info_state);
					DO10_info_state = false;
					DO10_info = new String[DO10_count];
					for(i=0;i<DO10_count;i++){
						
						count_ret = String.format("%d",tcp_buid[7+(21*i)]);
						for(j=0;j<20;j++){
							DO10_name[j] = tcp_buid[8+(21*i)+j]; 
						}
						str_ret1 =  delSpaceString(DO10_name, 20);
						DO10_info[i]=(count_ret+","+str_ret1);//FILE List
						System.err.printf("TCPLink:0x52 DO10_info[%d]=%s\n",i,DO10_info[i]);
					}
					DO10_info_state = true;	
					System.err.println("0x52  get data DO10_info_state ok DO_info_state="+DO10_info_state);
					break;
				// Floor plan transfer in packages. The big-endian id sits in bytes 6 and 7. Id 1
				// opens the temporary file "<type>_.png" and carries the package total in bytes 8
				// and 9. Later ids append, and id 0 closes the file and renames it to
				// "<type>.png". File data is written from byte 10.
				case 0x55:
					int package_id = (tcp_buid[6] & 0xFF)<<8;
					package_id |= (tcp_buid[7] & 0xFF);
					System.out.printf("---package_id=%d\n",package_id);
					// Example: ids 1, 2, 4 arrive, and 4 differs from 2 + 1, so layout_state
					// becomes 1 and the final message reads "Layout<n> error".
					if(package_id>1){
						if(old_package_id+1 != package_id){
							layout_state = 1;
							if(Setting.getInstance() != null)
								Setting.getInstance().showWriteFilenameState(cmd, old_package_id);
							System.out.printf("---0x55 package lose-- %d\n",old_package_id+1);
						}
						old_package_id = package_id;
					}
					if(package_id==1){
						layout_state = 0;
						old_package_id = package_id;
						try{
							File floorDir = new File(Environment.getExternalStorageDirectory()+"/ehome/floor/");
							floorDir.mkdirs();
							String tempname = cmd+"_.png";
							m_fullFilename = new File(floorDir, tempname);
							String planname = cmd+".png";
							m_toFile = new File(floorDir, planname);
							Pkg_total = (tcp_buid[8] & 0xFF)<<8;
							Pkg_total |= (tcp_buid[9] & 0xFF);
							m_fullFilename.createNewFile();
							// A stream left open by an unfinished earlier transfer is closed
							// before the new one starts.
							if(m_output_plan!=null){
								m_output_plan.close();
								m_output_plan=null;
							}
							m_output_plan = new FileOutputStream(m_fullFilename);
							if(m_output_plan!=null){
								if(Setting.getInstance() != null)
									Setting.getInstance().showOpenFileState(0, planname);
								m_output_plan.write(tcp_buid, 10, Pkg_CLEN);
							}else if(Setting.getInstance() != null){
								Setting.getInstance().showOpenFileState(1, planname);
							}
						}catch(Exception e){
							e.printStackTrace();
							m_output_plan = null;
							System.out.printf("-----0x55 m_output_plan null Exception!!! \n");
							if(Setting.getInstance() != null)
								Setting.getInstance().showToast("");
						}
					}else{
						if(m_output_plan!=null){
							try{
								if(Pkg_CLEN>0)
									m_output_plan.write(tcp_buid, 10, Pkg_CLEN);
								if(package_id==0){
									m_output_plan.close();
									m_output_plan=null;
									if(m_toFile!=null){
										m_fullFilename.renameTo(m_toFile);
										System.out.printf("-----0x55 renameTo\n");
										m_toFile=null;
									}
								}
							}catch(Exception e){
								e.printStackTrace();
								try{ m_output_plan.close(); }catch(Exception e1){}
								m_output_plan=null;
								System.out.printf("-----0x55 m_output_plan write Exception!!! \n");
							}
						}
					}
					// Progress text for Setting: "Layout<n> id/total" while packages arrive, and
					// the final text at id total - 1 or at id 0.
					if(package_id!=0){
						if(package_id==Pkg_total-1){
							if(layout_state!=0)
								Setting.get_state_message = "Layout"+cmd+" error";
							else
								Setting.get_state_message = "Layout"+cmd+"";
						}else{
							Setting.get_state_message = "Layout"+cmd+" "+package_id+"/"+Pkg_total;
						}
						Setting.connect_message = Setting.get_state_message;
					}else{
						if(layout_state!=0)
							Setting.get_state_message = "Layout"+cmd+" error";
						else
							Setting.get_state_message = "Layout"+cmd+"";
						Setting.connect_message = Setting.get_state_message;
						System.err.println(Setting.get_state_message);
					}
					if(Setting.getInstance() != null)
						Setting.getInstance().refreshFileState(cmd, package_id, Pkg_total);
					break;
				// Message list, ignored unless autosendMsg or sendonetimeMsg is set. Byte 6 picks
				// the directory (modes 0 to 4) and byte 7 the file count. From byte 8, each
				// 24-byte entry holds a 20-byte name and a 4-byte big-endian length. Local files
				// that match in name and length are marked complete, unmatched local files are
				// deleted, and a 0x61 reply lists what is still needed.
				case 0x60:	
					System.out.println("MSGQ 0x60 LinphoneActivity.autosendMsg="+LinphoneActivity.autosendMsg);
					System.out.println("MSGQ 0x60 LinphoneActivity.sendonetimeMsg="+LinphoneActivity.sendonetimeMsg);
					if(LinphoneActivity.autosendMsg!=true && LinphoneActivity.sendonetimeMsg!=true){
						break;
					}
					msgmode = tcp_buid[6];					
					byte[] _msgname = new byte[20];	
					String _msgdirectory="";
					File sdDir = Environment.getExternalStorageDirectory();
					System.out.printf("TCPLink:MSGshowState t1\n");	
					MSGshowState=1;
					m_fileid = -1;
					// This check runs before byte 7 replaces msgtotalfilelength, so it reads the
					// previous list's flags. Any file still unverified there sets
					// m_msgreceivestate.
					if(msgmode == 0)
					{
						m_msgreceivestate = false;
					}else{					
						Log.v("","cmd=0x60 check msgtotalfilelength="+msgtotalfilelength);
						for(i=0;i<msgtotalfilelength;i++)
						{
							if(msgfilescheckstate[i] == false)
							{
								Log.v("","cmd=0x60 checkm_msgreceivestate=true id="+i);
								m_msgreceivestate = true;
							}
						}
					}
					if(Ehome_msg.getInstance() != null){
						Log.v("","cmd=0x60 Ehome_msg.getInstance().refreshMSGState");
						Ehome_msg.getInstance().refreshMSGState(1);					 
					}
					switch(msgmode)
					{
						case 0x00:	
							_msgdirectory = "/ehome/mngroommsg/idx/";
							break;
						case 0x01:	
							_msgdirectory = "/ehome/mngroommsg/";
							break;
						case 0x02:	
							_msgdirectory = "/ehome/bulletin/idx/";
							break;
						case 0x03:	
							_msgdirectory = "/ehome/bulletin/";
							break;
						case 0x04:	
							_msgdirectory = "/ehome/outdoor/";
							break;
						default:
							break;
					}
					
					msgtotalfilelength = tcp_buid[7];
					if(msgtotalfilelength>=100)msgtotalfilelength=100;
					// The filter includes an empty string, and indexOf("") returns 0 for any name,
					// so every directory entry is accepted.
					FilenameFilter msgfilter = new FilenameFilter(){
						private String filter[] = { ".idx", ".txt", "",".png"};//file type
						public boolean accept(File directory, String filename) {
							for (int n = 0; n < filter.length; n++) {
								if (filename.indexOf(filter[n]) != -1) {
									return true;
								}
							}
							Log.v("","cmd=0x60 false");
							return false;
						}
					};
					File filez = new File(sdDir + _msgdirectory);
					if (!filez.exists()) {
						filez.mkdirs();
					}
					File[] files = filez.listFiles(msgfilter);
					// More than 102 entries wipes the directory and treats it as empty, so every
					// listed file is requested again.
					if(files.length>102){
						for (i = 0; i < files.length; i++) {
							if (files[i].exists() && files[i].isFile()) {
								files[i].delete();
							}
						}
						m_listsize = 0;
					}else{
						m_listsize = files.length;//file number 
					}					
					for (i = 0; i < m_listsize; i++) {	
						m_list[i] = files[i].getName();
					}					
					
					// Only the first 100 slots are reset, which is the most a list can hold after
					// the cap.
					for(i=0;i<100;i++){
						m_listcheckstate[i] = false;
						msgfileslength[i] = 0;
						msgfilescheckstate[i] =false;	
					}
					Log.v("","cmd=0x60 msgmode="+msgmode+" total length="+msgtotalfilelength);
					int msgfilenamepos = 8;
					int templength = 0;
					for(i=0;i<msgtotalfilelength;i++){						
						int a = 0;
						for(j=0;j<20;j++){
							_msgname[j] = tcp_buid[msgfilenamepos+j]; 
						}
						msgfilesname[i] = delSpaceString(_msgname, 20);
						msgfilenamepos+=20;
						// Four length bytes combine big-endian, so 00 00 01 00 gives 256. The
						// second entry's name lies at bytes 32 to 51 and its length at 52 to 55.
						templength = ((tcp_buid[msgfilenamepos] & 0xFF)<<8|(tcp_buid[msgfilenamepos+1] & 0xFF));				
						templength = (templength<<8|(tcp_buid[msgfilenamepos+2] & 0xFF));			
						templength = (templength<<8|(tcp_buid[msgfilenamepos+3] & 0xFF));
						msgfileslength[i] = templength;
						msgfilenamepos+=4;
						for(a=0;a<m_listsize;a++){
							if(m_list[a].toString().equals(msgfilesname[i])==true)
							{
								File fullFilename;
								try{
									fullFilename = new File(sdDir, _msgdirectory+msgfilesname[i]);
									if(!fullFilename.exists()){
										break;
									}
								}catch(Exception e){
									break;
								}
								try{
									int downloadfilelength = (int) fullFilename.length();
									System.err.printf("!!!filename=%s size=%d length=%d",msgfilesname[i],downloadfilelength,templength);					
									if(downloadfilelength == templength){//檔案存在且長度一致
										msgfilescheckstate[i] = true;
										m_listcheckstate[a] = true;
									}			
								}catch(Exception e){
									
								}
								break;
							} 					
						}
						Log.v("","cmd=0x60 filename="+msgfilesname[i]+" filelength="+templength+"  filestate="+msgfilescheckstate[i]+""+a);
					}	
					int s = 0;
					int refreshmsgmode = 0;
					// Local files not confirmed by the list are deleted. In modes 0 and 2, the
					// file with the same base name and an .idx extension under mngroommsg or
					// bulletin is deleted too, and refreshmsgmode 2 makes the screen refresh mode
					// msgmode + 1. Other modes set refreshmsgmode to 1.
					while(s<m_listsize){		
						if(m_listcheckstate[s] ==false){
							File dirFile = new File(sdDir + _msgdirectory+m_list[s].toString());
							if(dirFile.exists()){								
								if(msgmode==0 || msgmode==2){
									String dirfilestr="";
									int dirfileposition = m_list[s].toString().lastIndexOf('.');
									Log.v("","cmd=0x6? "+m_list[s].toString()+" msgmode="+msgmode);
									// A name without a dot, or starting with one, leaves
									// dirfilestr empty. The path then resolves to the storage root
									// itself, which isFile rejects.
									if(dirfileposition>0){
										if(msgmode==0){
											dirfilestr = "/ehome/mngroommsg/"+m_list[s].toString().substring(0, dirfileposition)+".idx";
										}else if(msgmode==2){
											dirfilestr = "/ehome/bulletin/"+m_list[s].toString().substring(0, dirfileposition)+".idx";
										}
									}																		
									File fullFilename = new File(sdDir, dirfilestr);
									if(fullFilename.exists() && fullFilename.isFile()){
										Log.v("","cmd=0x6? fullFilename.exists");
										fullFilename.delete();
										refreshmsgmode=2;
									}
									Log.v("","cmd=0x6? dirfilestr="+dirfilestr);
								}else{
									refreshmsgmode = 1;									
								}	
								dirFile.delete();	
							}
						}
						s++;
					}	
					
					if (refreshmsgmode != 0) {
						System.out.printf("TCPLink:MSGshowState t2\n");	
						MSGshowState=1;
						if(Ehome_msg.getInstance() != null){
							Log.v("","cmd=0x60 Ehome_msg.getInstance().refreshFilelistState msgmode:"+msgmode);
							if(refreshmsgmode==1){
								Ehome_msg.getInstance().refreshFilelistState(msgmode);
							}else{
								Ehome_msg.getInstance().refreshFilelistState(msgmode+1);
							}										
						}
					}
										
					System.out.println("MSGQ 0x61 clinent_to_Server_cmd_parse");
					// Replies with the per-file need flags that tcpGetmsgfilestate_data builds for
					// the same mode.
					clinent_to_Server_cmd_parse(new byte[] {0x61,msgmode});	
					System.out.println("MSGQ 0x61 clinent_to_Server_cmd_parse end");
					break;
				case 0x61:	
					Log.v("","cmd=0x61");
					
					break;
				// Message file data: bytes 6 and 7 give the package id, 8 and 9 the total. The
				// first package (id 1, or id 0 when the total is 1) carries a 20-byte name at 10
				// to 29, so its data starts at 30 and is 20 bytes shorter than Pkg_CLEN. Later
				// packages carry data from 10. Id 0 ends the file, whose byte count is then
				// checked against the 0x60 list.
				case 0x62:	
					m_package_id = (tcp_buid[6] & 0xFF)<<8;
					m_package_id |= (tcp_buid[7] & 0xFF);
					m_Pkg_total = (tcp_buid[8] & 0xFF)<<8;
					m_Pkg_total |= (tcp_buid[9] & 0xFF);
					if((temp_package_id+1)!=m_package_id){
						Log.v("","----cmd=0x62 package_id="+m_package_id+"  temp_package_id="+temp_package_id);
					}
					temp_package_id = m_package_id;
					if(m_package_id==1 || (m_Pkg_total==1 && m_package_id==0)){
						byte[] _msg62filename = new byte[20];						
						for(i=0;i<20;i++){
							_msg62filename[i] = tcp_buid[i+10]; 
						}	
						m_msgreceivepackageid = 1;
						String str62filename=delSpaceString(_msg62filename, 20);
						try{
							String _msgdirectory62="";
							switch(msgmode)
							{
								case 0x00:	
									_msgdirectory62 = "/ehome/mngroommsg/idx/";
									break;
								case 0x01:	
									_msgdirectory62 = "/ehome/mngroommsg/";
									break;
								case 0x02:	
									_msgdirectory62 = "/ehome/bulletin/idx/";
									break;
								case 0x03:	
									_msgdirectory62 = "/ehome/bulletin/";
									break;
								case 0x04:	
									_msgdirectory62 = "/ehome/outdoor/";
									break;
								default:
									_msgdirectory62 = "";
									break;
							}
							Log.v("","cmd=0x62 filename="+str62filename+" m_Pkg_total="+m_Pkg_total);
							str62filename = _msgdirectory62+str62filename;
							File fullFilename = new File(Environment.getExternalStorageDirectory(), str62filename);
							// The name from the frame is resolved against the mode directory and
							// refused when its canonical path lies outside it. The IOException
							// then lands in the catch below, and no file is opened.
							if(!isInsideDir(new File(Environment.getExternalStorageDirectory(), _msgdirectory62), fullFilename)){
								throw new IOException("invalid file name: "+str62filename);
							}
							fullFilename.createNewFile();
							// A still-open previous file is closed here and checked against its
							// listed length. This is the only check it gets if its final package
							// never arrived.
							if(m_output_msg!=null){
								m_output_msg.close();
								m_output_msg=null;
								if(m_fileid >= 0 && msgfileslength[m_fileid] == m_fullfilelength){//前筆訊息長度確認
									msgfilescheckstate[m_fileid] = true;
									Log.v("","cmd=0x62 t1 msgfilescheckstate=true m_fileid="+m_fileid+" length="+m_fullfilelength);
								}									
							}
							m_fileid = -1;
							// m_fileid stays -1 when the name is not in the current list, and the
							// length checks are then skipped.
							for(i=0;i<msgtotalfilelength;i++){
								if(str62filename.equals(_msgdirectory62+msgfilesname[i])){
									m_fileid = i;
									break;
								}
							}
							m_output_msg = new FileOutputStream(fullFilename);
							m_output_msg.write(tcp_buid, 10+20,Pkg_CLEN-20);	
							m_fullfilelength =  Pkg_CLEN-20;
							if(m_package_id==0){
								m_output_msg.close();
								m_output_msg=null;
								if(m_fileid >= 0 && msgfileslength[m_fileid] == m_fullfilelength){//長度與存檔長度比對
									msgfilescheckstate[m_fileid] = true;									
									Log.v("","cmd=0x62 t2 msgfilescheckstate=true m_fileid="+m_fileid+" length="+m_fullfilelength);
								}
								System.out.printf("TCPLink:MSGshowState t3\n");	
								MSGshowState=1;
								if(Ehome_msg.getInstance() != null){
									Log.v("","cmd=0x62 t2 refreshFilelistState checkstate="+msgfilescheckstate[m_fileid]);
									Ehome_msg.getInstance().refreshFilelistState(msgmode);
								}							
							}
						}catch(Exception e5){
							e5.printStackTrace();
						}						
					}else{
						try{
							if(m_output_msg!=null){
								// A non-final id that does not follow the previous one sets
								// m_msgreceivestate, which makes the 0x63 case ask for a resend.
								// Example: after id 3, id 5 sets it because 3 differs from 5 - 1.
								if(m_package_id !=0){	
									if( m_msgreceivepackageid != m_package_id-1){
										m_msgreceivestate  = true;
									}
									m_msgreceivepackageid = m_package_id;
								}								
								m_output_msg.write(tcp_buid, 10,Pkg_CLEN);
								m_fullfilelength = m_fullfilelength+Pkg_CLEN;
								if(m_package_id==0){
									m_output_msg.close();
									m_output_msg=null;	
									if(m_fileid >= 0 && msgfileslength[m_fileid] == m_fullfilelength){//長度與存档長度比對
										msgfilescheckstate[m_fileid] = true;
										Log.v("","cmd=0x62 t3 msgfilescheckstate=true m_fileid="+m_fileid+" length="+m_fullfilelength);
									}
									System.out.printf("TCPLink:MSGshowState t4\n");	
									MSGshowState=1;
									if(Ehome_msg.getInstance() != null){
										Log.v("","cmd=0x62 t3 refreshFilelistState checkstate="+msgfilescheckstate[m_fileid]);
										Ehome_msg.getInstance().refreshFilelistState(msgmode);
									}	
								} 
							}
							
						}catch(Exception e5){
							e5.printStackTrace();
						}
					}								
					break;
				// End of a message round: any open file is closed and the showing state is
				// cleared. If a gap or an unverified file was noted, 0x64 is sent and
				// sendonetimeMsg is set to true so the next 0x60 is processed. Otherwise
				// sendonetimeMsg is cleared.
				case 0x63:	
					System.out.println("");
					Log.v("","cmd=0x63");
					MSGshowState=0;
					if(Ehome_msg.getInstance() != null){
						Log.v("","cmd=0x63\tEhome_msg.getInstance().refreshMSGState");
						Ehome_msg.getInstance().refreshMSGState(0);
					}					
					if(m_output_msg!=null){
						try {							
							m_output_msg.close();
							m_output_msg=null;
						} catch (Exception e6) {
							e6.printStackTrace();
						}   
					}	
					if(m_msgreceivestate)	
					{	
						byte[] emydata = {0x64, 0};
						clinent_to_Server_cmd_parse(emydata);				
						m_msgreceivestate = false;
						LinphoneActivity.sendonetimeMsg = true;
					}
					else
					{
						LinphoneActivity.sendonetimeMsg = false;	
						if(Ehome_msg.getInstance() != null){
							if(LinphoneActivity.autosendMsg==false)
								Ehome_msg.getInstance().updateReadMsgButtonState();
			        	}	
					}					
					break;		
				// Single message file in one frame: byte 6 is the type, bytes 7 to 26 the name,
				// and the data runs from byte 27 for Pkg_CLEN - 25 bytes. Types 1 and 3 pick the
				// directory; other types leave it empty, so the path check compares against the
				// storage root. Each such frame is answered with 0x64.
				case 0x65:	
					String _65filename ="";
					byte _65msgtype = tcp_buid[6];
					byte[] _65msgname = new byte[20];
					File sdDir1 = Environment.getExternalStorageDirectory();
					for(j=0;j<20;j++){
						_65msgname[j] = tcp_buid[j+7]; 
					}
					switch(_65msgtype)
					{
						case 0x01:	
							_65filename = "/ehome/mngroommsg/";
							break;
						case 0x03:	
							_65filename = "/ehome/bulletin/";
							break;
						default:
							break;
					}
					String _65directory = _65filename;
					_65filename  += delSpaceString(_65msgname, 20);
					try {					
						Log.v("","cmd=0x65 filename="+_65filename+" Pkg_CLEN="+Pkg_CLEN);
						File fullFilename_65 = new File(sdDir1, _65filename);
						if(!isInsideDir(new File(sdDir1, _65directory), fullFilename_65)){
							throw new IOException("invalid file name: "+_65filename);
						}
						fullFilename_65.createNewFile();
						FileOutputStream output65 = new FileOutputStream(fullFilename_65);
						
						if(Pkg_CLEN-20-3-2>0){
							output65.write(tcp_buid, 7+20,Pkg_CLEN-20-3-2);}
						Log.v("","cmd=0x65 filename="+_65filename+" filelength="+(Pkg_CLEN-20-3-2));	
						output65.close();												
					}catch (Exception e) {
						e.printStackTrace();
					}
					if(Ehome_msg.getInstance() != null){						
						Ehome_msg.getInstance().refreshFilelistState(_65msgtype);
					}		
					byte[] emptydata = {0x64, 0};
					clinent_to_Server_cmd_parse(emptydata);	
					break;
				case 0x66:
					break;
					
				case 0x73:
						System.err.printf("0x73 cmd\n");
						break;
				case 0x74:
						System.err.printf("0x74 cmd\n");
						break;
				default: 
						System.err.printf("TCPLink default cmd=0x%x error!!!\n",Pkg_CMD);
						break;									
			}
		}else{
			System.err.printf("MSGQ:TCPLink:tcp_cmd_parse Pkg_Hdr error!!!\n");			
			return -1;			
		}		
		// Set after every accepted frame, whatever its command; checkState waits for exactly this.
		cmd_state = "get";	
		cmd_sw = false;
		return Pkg_CLEN+4;
	}
		
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. A trailing separator is
	 * added to the base, so "/ehome/bulletin2/x" does not count as inside "/ehome/bulletin".
	 */
	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if(!basePath.endsWith(File.separator))
			basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Cuts a fixed-width field at its first zero byte and decodes the rest as UTF-8. Bytes 'A',
	 * 'B', 0, 'C' with len 4 give "AB"; a field with no zero keeps all len bytes. Array must hold
	 * at least len bytes. The second conversion re-encodes and re-decodes the same text.
	 */
	public String delSpaceString(byte[] Array,int len){
		int i=0;
		int length = len;
		byte[] temp = new byte[length];
		byte[] temp_return = null;
		
		for(i=0;i<length;i++){
			if(Array[i] ==0x00){
				temp_return = new byte[i];
				break;
			}else{
				temp[i]=Array[i];								
			}	
		}
		
		if(temp_return==null)
			temp_return = new byte[len];
		
		for(i=0;i<temp_return.length;i++)
			temp_return[i]= temp[i];
		String str="", str1="";
		try {	    	
			str = new String(temp_return,"UTF-8");	    	
	    	str1 = new String(str.getBytes("UTF-8"), "UTF-8");	      	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	 
		
		return str1;
	}

	/**
	 * Polls every 50 ms until tcp_cmd_parse sets cmd_state to "get". The elapsed test uses whole
	 * seconds, so it gives up only after 7000 ms: 6999 ms divides to 6, which is not above 6.
	 */
	public String checkState(){
	   	 long stime = System.currentTimeMillis();
	   	 System.err.println("TCPLink:checkState");
	   	 while(cmd_state.equals("get") == false){
	   		try {
				Thread.sleep(50);
			} catch (InterruptedException e) {				
			}
	   		if((System.currentTimeMillis()-stime)/1000>6)
	   			break;   		
	   	}	   
	   if(cmd_state.equals("get"))
		   return "cmd ok";
	   else
		   return "time out";
	}
   
	/**
	 * Connects to ip and tcp_port unless link_sw already reports a live link; in that case it
	 * returns "link alive" without touching the socket. The port string must parse as an integer,
	 * or a NumberFormatException reaches the caller.
	 */
	public String tcp_link(final String ip,String tcp_port) {

		this.tcp_ip = ip;
		String link_state="";
		final int tcp_port_int = Integer.parseInt(tcp_port);
		System.out.println("TCPLink: tcp_link ip="+ip);
		receive_package_time = new Date().getTime();
		
		if(link_sw){		
			link_state = "link alive";	
		}else{
			class runSocket implements Runnable{
				@Override
				public void run() {
					try{
						socket = new Socket(ip,tcp_port_int);						
						in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						bufferwrite = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())); 
						link_sw = true;						
						if(in !=null && bufferwrite!=null){
							runRead = new Thread(new runRead());
							runRead.start();
						}else{
							link_sw = false;	
							closeall(1);
							socket = null;								
						}
					}catch(Exception e){
						System.err.println("tcp_link Exception "+e);
						link_sw = false;
						closeall(1);
						socket = null;								
						e.printStackTrace();
					}
				}
			}	
			// run() executes runSocket on the calling thread, so the connect finishes or fails
			// before link_sw is read. The result is "" on success and "error" otherwise.
			new Thread(new runSocket()).run();
	      	link_state = (link_sw)?"":"error";
		}
		return link_state;
	}
	
	/**
	 * Nine-byte request with command 0x44 and the caller's argument byte.
	 */
	short tcpGetPlanFile_data(byte buf[],byte type,byte data) {
		int i = 0;
		int dtime=0;
		
		buf[0] = (byte)0xAA;
		buf[1] = (byte)0xAA;
		dtime = 4;
		
		buf[(dtime+0)] = type; 
		buf[(dtime+1)] = (byte)0x44; 
		buf[(dtime+2)] = data; 	
		dtime = (byte)(dtime + 3 + i);

		buf[2] = (byte)((0xFF00 & (dtime-2)) >> 8);  //累加程式碼
		buf[3] = (byte)(0x00FF & (dtime-2));
		short crc = 0;
		crc = do_crc(buf,dtime-4);

		buf[(dtime+0)] = (byte)((0xFF00 & crc) >> 8);
		buf[(dtime+1)] = (byte)(0x00FF & crc);
		buf[(dtime+2)] = 0x00;
		dtime = (byte)(dtime + 2);
		return (short)dtime;
	}
	
	/**
	 * Writes a raw line on a new thread, with no time prefix and no wait for an answer;
	 * IOExceptions are dropped. Compare NetworkWriteData.
	 */
	void network_write_data(final String outMsg){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					System.err.println("newwork_write_data out="+bufferwrite);
					bufferwrite.write(outMsg+"\n");
					bufferwrite.flush();
				}catch(IOException ioe){
				}
			}
		}).start();
	}
	
	/**
	 * Reader loop started by tcp_link. Each line begins with a 15-character prefix that
	 * deCode().catchTime must accept; a rejected prefix drops the line. Otherwise the rest is
	 * Base64-decoded and parsed. A parse result of -1 sets cmd_state to "error", so a waiting
	 * checkState keeps polling until its timeout.
	 */
	public class runRead implements Runnable{

		@Override
		public void run(){
			while(socket != null){
				try{
					if(in !=null){						
						while((inMsg = in.readLine()) != null){
							inMsgtemp = inMsg;
							if(new deCode().catchTime(inMsgtemp.substring(0, 15))==true){
								inMsgtemp = inMsgtemp.substring(15,inMsgtemp.length());							
								byte[] tcp_buid = base64_decode(inMsgtemp);
								//check the reveive data
								if(tcp_cmd_parse(tcp_buid, inMsgtemp.length())==-1){
									cmd_state = "error";
								}
							}
							if(in == null){	
								System.err.println("TCPLink:in=null");
								break;
							}							
						}
						break;	// end of stream: the host closed the link, or closeall did
					}
				}catch(IOException ioe){
					System.err.printf("TCPLink:runRead IOException\n");
					break;
				}
			}
		}						
	}	

	String inMsgtemp="";	
	/**
	 * Sends one request: byte 0 of tcp_buid selects the command, and bytes 1 to 3 carry arguments
	 * for the commands that take them. The frame is built in a fresh 4096-byte buffer,
	 * Base64-encoded and written by NetworkWriteData, whose result is returned, and cmd_state then
	 * becomes "set". With no socket it closes the tab screens and returns "no link" without
	 * changing cmd_state.
	 */
	public String clinent_to_Server_cmd_parse(byte[] tcp_buid){
		String server_state = "";
		long now_time = new Date().getTime();
    	long dtime = now_time - receive_package_time;
    	// Liveness check: a send more than checkAliveTimeOut seconds after the last received frame
    	// counts a miss and restarts the clock. With a 10 s timeout, three such late sends with no
    	// frame in between reach 3 and call Ehomedisconnect. A timely send resets the count, and
    	// an active SIP session keeps it at 0.
    	if(dtime > Setting.checkAliveTimeOut*1000){
    		Log.v("","Server delay!!(dtime)="+dtime);
    		isReachableCount++;
    		receive_package_time = now_time; 
    		if(LinphoneActivity.sipusestate){
    			isReachableCount=0;
    		}
        	if(isReachableCount>=3){
        		Log.v("","Ehomedisconnect!!");
        		System.out.println("MSGQ clinent_to_Server_cmd_parse Ehomedisconnect");
        		Ehomedisconnect();	 	
        	}        	
    	}else{
    		isReachableCount=0;
		} 
		// While cmd_sw is true, every command except 0x11 is refused with "busy" and a toast on
		// the main activity.
		if(cmd_sw==true && tcp_buid[0] != 0x11){
			Log.v("","busy cmd:"+String.format("",cmd_sw));
			LinphoneActivity.getInstance().showToast("clinent_to_Server_cmd_parse busy!!!");
			System.err.println("MSGQ clinent_to_Server_cmd_parse busy-----------");
			return "busy";
		}
		byte[] tcp_sent = new byte[4096];
		
		if(socket != null){//check socket full			
			switch(tcp_buid[0]){
				case 0x11:				
					// Keep-alive, time, DI-abnormal and 0x50 sends pass false, so NetworkWriteData
					// returns at once instead of waiting in checkState; these commands also clear
					// cmd_sw.
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpCheckAlive_data(tcp_sent,(byte)0x01,(byte)0x00)),false);
					cmd_sw = false;
					break;
				case 0x10:
					Log.v("","login:"+socket.getInetAddress().toString());
					String sent10 = null;
					// If setLoginData was never called, nothing is sent and server_state stays "".
					if(login_info != null){
						sent10 = base64_encode(tcp_sent, tcpLogin_data(tcp_sent, login_info[0].getBytes(),login_info[1].getBytes()));
						server_state = NetworkWriteData(sent10,true); 
					}						
					Log.i("","sent login");
					break;
				case 0x12:		
					String sent12 = base64_encode(tcp_sent, tcpOpenDoor_data(tcp_sent,(byte)0x01));
					server_state = NetworkWriteData(sent12,true);					
					Log.i("","sent OpenDoorState:"+sent12);
					break;
				case 0x13:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGetLayoutInfo_data(tcp_sent,(byte)0x01,tcp_buid[1])),true);
					break;
				case 0x14:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpSetLayoutInfo_data(tcp_sent,(byte)0x01,tcp_buid[1])),true);
					break; 
				case 0x15:	
					DI10_info = null;
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGetDIInfo_data(tcp_sent,(byte)0x01)),true);
					break;
				case 0x16:	
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGetDIState_data(tcp_sent,(byte)0x01)),true);
					break;
				case 0x17:	
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpSetDOState_data(tcp_sent,(byte)0x01)),true);
					break;
				case 0x18:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGetProtectState_data(tcp_sent,(byte)0x01)),true);
					break;
				case 0x19:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpSetProtectState_data(tcp_sent,(byte)0x01,tcp_buid[1])),true);
					break;
				case 0x20:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGetAlarmInfo_data(tcp_sent,(byte)0x01)),true);					
					break;
				case 0x21:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpReleaseAlarm_data(tcp_sent,(byte)0x01)),true);
					break;
				case 0x22:
					
					System.err.println("MSGQ:0x22 NetworkWriteData start");
					DO10_info = null;
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGetDOInfo_data(tcp_sent,(byte)0x01)),true);
					System.err.println("MSGQ:0x22 NetworkWriteData end");
					break;
				case 0x23:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGetDOState_data(tcp_sent,(byte)0x01)),true);
					break;
				case 0x24:	
					scene_info = null;
					System.err.println("MSGQ:0x24 NetworkWriteData");
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGetSceneInfo_data(tcp_sent,(byte)0x01,tcp_buid[1])),true);
					break;
				case 0x25:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpSetSceneInfo_data(tcp_sent,(byte)0x01)),true);
					break;
				case 0x26:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpRunScene_data(tcp_sent,(byte)0x01,run_scene[0],run_scene[1])),true);
					break;
				case 0x27:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpSetDIState_data(tcp_sent,(byte)0x01)),true);
					break;
				case 0x28:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpCameraSelMode(tcp_sent,(byte)0x01)),true);
					break;
				case 0x29:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpSIPSelMode(tcp_sent,(byte)0x01, tcp_buid[1])),true);
					break;
				case 0x30 :						
					// The text from enCode().getInitTime becomes the seven time bytes of
					// tcpCheckTime_data.
					String sent = base64_encode(tcp_sent, tcpCheckTime_data(tcp_sent,(byte)0x01,new enCode().getInitTime().getBytes()));
					server_state = NetworkWriteData(sent,false); 
					Log.d("","sent alive: "+sent);
					cmd_sw = false;
					break;
				case 0x32 :	
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpServerDiAbnormal(tcp_sent,(byte)0x01)),false);
					cmd_sw = false;
					break;
				case 0x33 :	
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpRunApplianceCtrl_data(tcp_sent,(byte)0x01,tcp_buid[1],tcp_buid[2],tcp_buid[3])),true);
					break;	
				case 0x34 :	
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpSIPStopMode(tcp_sent,(byte)0x01)),true);
					break;					
				// Stamps the send time and sets run_check0x35cmd to 1. The 0x35 reply handler
				// raises it to 2 from the second positive reply on.
				case 0x35 :
					Setting.check0x35time=System.currentTimeMillis();
					Setting.run_check0x35cmd = 1;
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpCheckAPGUI_data(tcp_sent,(byte)0x01)),true);
					break;
				case 0x36 :
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGetIRDevCnt_data(tcp_sent,(byte)0x01)),true);
					break;
				case 0x37 :
					// The gas frame always carries 1 as its argument, whatever the caller's bytes.
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpSendGasSWState(tcp_sent,(byte)0x01, (byte)1)),true);
					break;	
				case 0x50:
					// Camera mappings are cleared before the 0x50 request, so entries the reply
					// leaves out read as empty strings and -1.
					for(int kk = 0 ; kk<16; kk++){
						LinphoneActivity.RTSP_info[kk]="";
					}			
					for(int kk = 0 ; kk<168; kk++){
						LinphoneActivity.DI_trigCam[kk]=-1;
					}
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGetDITrigInfo_data(tcp_sent,(byte)0x01,(byte)0x00)),false);
					cmd_sw = false;
					break;
				case 0x51 :
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGet10DIInfo_data(tcp_sent,(byte)0x01)),true);
					break;
				case 0x52:
					System.err.println("MSGQ:0x52 NetworkWriteData start");
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGet10DOInfo_data(tcp_sent,(byte)0x01)),true);
					System.err.println("MSGQ:0x52 NetworkWriteData end");
					break;
				// Nothing is sent for 0x60, yet cmd_state still becomes "set" afterwards.
				case 0x60:
					break;
				case 0x61:
					System.err.println("MSGQ:0x61 NetworkWriteData start!!!");
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGetmsgfilestate_data(tcp_sent,(byte)0x01,tcp_buid[1])),true);
					System.err.println("MSGQ:0x61 NetworkWriteData end!!!");
					break;			
				case 0x64:
					Log.i("","sent tcpResendMsg_data: "+null);
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpResendMsg_data(tcp_sent,(byte)0x01,tcp_buid[1])),true);
					break;
				case 0x44:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpGetPlanFile_data(tcp_sent,(byte)0x01,tcp_buid[1])),true);
					break;
				case 0x73:
					// Needs login_info and LinphoneActivity.GCM_strRegId to be set. The id goes
					// into the 120-byte slot of the register frame.
					byte[] user = login_info[0].getBytes();
					byte[] regid = LinphoneActivity.GCM_strRegId.getBytes();	
					System.err.printf("regid len=%d\n", LinphoneActivity.GCM_strRegId.length());
					System.err.printf("0x73 LinphoneActivity.GCM_strRegId=%s\n", LinphoneActivity.GCM_strRegId);
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpRegisterGCMRegId_data(tcp_sent,user,regid)),true);		
					break;
				case 0x74:
					server_state = NetworkWriteData(base64_encode(tcp_sent, tcpunRegisterGCMRegId_data(tcp_sent,login_info[0].getBytes(),LinphoneActivity.GCM_strRegId.getBytes())),true);					
					break;
			}
		}else{
			if(FragmentTabs.getInstance() != null){
				if(currentView==0 || currentView==1 || currentView==2 || currentView==3){
		  			FragmentTabs.timeRefresh_end = true;
		  			FragmentTabs.getInstance().finish();
		  		}			 			
			}
			if(LinphoneActivity.getInstance() != null){
				LinphoneActivity.getInstance().closeThreadCheck();
			}
		  	return "no link";
		}
		cmd_state="set";
		return server_state;	
	}
	
	
	/**
	 * Writes the time prefix from enCode().catchTime followed by out_msg as one newline-terminated
	 * line, then flushes. With isCheckAlive true it blocks in checkState for up to about seven
	 * seconds and returns "cmd ok" or "time out"; otherwise it returns "link alive". A null writer
	 * skips the write but follows the same return path.
	 */
	public String NetworkWriteData(final String out_msg,boolean isCheckAlive){
		inMsg = null;
		final String NetworkWriteData = new enCode().catchTime()+out_msg;
		try{
		    if(bufferwrite !=null){
		    	
		    		bufferwrite.write(NetworkWriteData+"\n");
		        	bufferwrite.flush();
		        
		    }   	
		}catch(IOException ioe){
		    	// An IOException marks the link down, closes everything with id 2 and updates the
		    	// screens on a separate thread before returning "link error". Other exceptions
		    	// below do the same with id 3.
		    	link_sw = false;
		    	ioe.printStackTrace();
		    	System.err.println("clinent_to_Server_cmd_parse IOException ioe="+ioe);
		    	Log.v("","closeall 2");
		    	closeall(2);
	    	new Thread(new Runnable() {
				
				@Override
				public void run() {
					if(FragmentTabs.getInstance() != null){
				  		if(currentView==0 || currentView==1 || currentView==2 || currentView==3){
				  			FragmentTabs.timeRefresh_end = true;
				  			FragmentTabs.getInstance().finish();
				  		}else{
				  			FragmentTabs.getInstance().changeConnectionStatus();
				  		}
				  	}		    	
			    	if(LinphoneActivity.getInstance() != null){
			    		LinphoneActivity.getInstance().closeThreadCheck();
			    		LinphoneActivity.getInstance().changeConnectionStatus();
			    	}	
			    	LinphoneActivity.isConnected=false;
			    	if(Ehome_msg.getInstance() != null){
			    		Log.i("","Ehome_msg.getInstance().changeConnectionStatus");
			    		Ehome_msg.getInstance().changeConnectionStatus();	
			    	}			 			
				  	if(Ehome_intercom.getInstance() != null){
					  	Ehome_intercom.getInstance().changeConnectionStatus();
					  	Ehome_intercom.getInstance().finish();
				  	}
				}
			}).start();				  	
	    	return "link error";
		}
		catch (Exception e){
				Log.v("","closeall 1");
				System.err.printf("TCPLink:closeall Exception\n");
		    	closeall(3);
		    	link_sw = false;
		    	e.printStackTrace();
		    	new Thread(new Runnable() {
					
					@Override
					public void run() {
						if(FragmentTabs.getInstance() != null){
					  		if(currentView==0 || currentView==1 || currentView==2 || currentView==3){
					  			FragmentTabs.timeRefresh_end = true;
					  			FragmentTabs.getInstance().finish();
					  		}else{
					  			FragmentTabs.getInstance().changeConnectionStatus();
					  		}
					  	}		    	
				    	if(LinphoneActivity.getInstance() != null){
				    		LinphoneActivity.getInstance().closeThreadCheck();
				    		LinphoneActivity.getInstance().changeConnectionStatus();
				    	}	
				    	LinphoneActivity.isConnected=false;
				    	if(Ehome_msg.getInstance() != null){
				    		Ehome_msg.getInstance().changeConnectionStatus();	
				    	}			 			
					  	if(Ehome_intercom.getInstance() != null){
						  	Ehome_intercom.getInstance().changeConnectionStatus();
						  	Ehome_intercom.getInstance().finish();
					  	}
					}
				}).start();				
		    	
		    	return "link error";		    			    	
		}
		if(isCheckAlive)
			return checkState();	
		else
			return "link alive";	
	}	  
	
	/**
	 * Resets the message and community dialog state. It then closes socket, writer and reader on a
	 * background thread and nulls the shared fields. When all of them are already null and link_sw
	 * is false, it only clears reconnect.
	 */
	public void closeall(final int close_id) {
		System.err.printf("TCPLink:closeall id=%d\n",close_id);
		MSGshowState=0;
		Setting.btnCommunityDialog_show_state = false;
		Setting.connect_message = "";
		System.out.println("closeall:btnCommunityDialog_show_state="+Setting.btnCommunityDialog_show_state);
		
		if(LinphoneActivity.getInstance() != null){
    		LinphoneActivity.getInstance().closeThreadCheck();
    	}	
		
		if(bufferwrite == null && in == null && socket == null && link_sw == false){
			reconnect = false;
			 Log.v("","reconnect state0 = false");
		}else{
			link_sw = false;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
					   		 
					   	if(socket != null){
							 socket.close();
							 socket = null;
							 Log.v("","socket = null");
						}
						if(bufferwrite != null){
							  bufferwrite.close();
							  bufferwrite = null;
						}
						if(in != null){
							  in.close();
							  in  = null;
						}
				   }catch(IOException ioe){
					   ioe.printStackTrace();
				   	} 
					// reconnect becomes true only for close_id 99; the ids 1, 2 and 3 used in this
					// file leave it false. It is set even when a close threw, though a throw skips
					// the closes after it.
					if(close_id==99)
						reconnect = true;
					else
						reconnect = false;
					Log.v("","reconnect state1="+reconnect);
				}
			 }).start();
		}
	}
}
