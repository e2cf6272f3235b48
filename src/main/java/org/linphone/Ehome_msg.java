/*
 * Shows message files kept on external storage under one of two folders, picked by msglistmode, in
 * a list with a viewer beside it. loadfilelistmsg lists the .idx and .txt names, sorts them and
 * passes numbered rows to handler1, which fills listdata for MyArrayAdapter. Tapping a row loads
 * that text, or the .idx entry's companion image and text, scaled to the screen. Background
 * threads query TCPLink for the connection and protect icons. Other code can reach the running
 * screen through getInstance and call refreshFilelistState, refreshMSGState or
 * deleteFilelistState, which post their UI work to handler.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.linphone.ehome.network.TCPLink;

public class Ehome_msg extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{

	ArrayAdapter<Map<String, String>> adapter;
	List<Map<String, String>> listdata = new ArrayList<>();
	private TCPLink tcp_link;
	/**
	 * Set in onCreate after uiInit and cleared in onDestroy, so getInstance returns null before
	 * creation and after destruction.
	 */
	private static Ehome_msg ehome_msg;
	/**
	 * Last reply string from checkConnection's status command, read later by handler to choose
	 * between closing the progress dialog and showing the network toast.
	 */
	private String state;
	
	private ImageView statusBarHome;
	private ImageView statusBarConnection;
	public ImageView statusBarShield=null; 
	private ImageView statusBarElevator;
	private ImageView BarSignal;
	private TextView msgStateText;
	private ImageView bulletinSelectionBtn;
	private ImageView mngroommsgSelectionBtn;
	private ImageView msgSelectionBtn;
	private ImageView doorBtn;
	/**
	 * Selects the folder: 0 gives /ehome/bulletin/ and 1 gives /ehome/mngroommsg/. The same
	 * mapping is repeated in the row click listener and in loadfilelistmsg, so they must change
	 * together.
	 */
	private int msglistmode=0;
	/**
	 * File names in display order, so a list position indexes straight into it. It is null when
	 * the folder is empty, and it keeps its previous contents when listFiles returns null.
	 */
	private String[] msgliststr;
	
	PowerManager.WakeLock wakelock=null;
	/**
	 * Name of the file shown in the viewer, or empty. loadfilelistmsg(…, false) uses it to find
	 * the same file again after a reload.
	 */
	public static String m_liststrname="";
	/**
	 * Set in onCreate to 70% of screen height divided by 240. For example, an 800 px display gives
	 * 560 / 240 ≈ 2.33, and any value above 1 turns on the height-based layout sizing.
	 */
	private double ratio;
	private ImageView msgimageView;
	private TextView msgText;
    private TextView msgTextOnly;
	public View listitemrow=null;
	/**
	 * Index of the highlighted row, or -1 for none. It is static, so onCreate resets it, and
	 * MyArrayAdapter reads it to repaint the highlight on recycled rows.
	 */
	private static int listitemsave=-1;
	private ListView msgfilelist; 
	private ArrayAdapter listAdapter;
 
	private View selectedView;
	private TextView msgBarTime;
	private TextView msgBarDate;
	private TextView msgtextView3;
    private FilenameFilter mediafilefilter;
	/**
	 * Defaults used only until onCreate replaces both with the real display metrics.
	 */
	private int table_h= 240;
	private int table_w= 320;
	private int msgshowState = 0;
	private boolean clearshow = false;
	
	private Handler handler=null;
	// Fills the file list with the entries built in loadfilelistmsg
	private Handler handler1 = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
			// The list built by the runnable in loadfilelistmsg. Replacing listdata's contents in
			// place keeps the adapter, which wraps that same list object, in sync.
			List<Map<String,String>> list = (List<Map<String,String>>)msg.obj;
			listdata.clear();
			listdata.addAll(list);
			
			adapter.notifyDataSetChanged();
			// After a reload that found the viewed file again, this scrolls the list back to that
			// row.
			if(listitemsave>=0){
				msgfilelist.setSelection(listitemsave);
			}
	    }
	};
	
	public static Ehome_msg getInstance(){
		return ehome_msg;
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	Log.v("Ehome_msg", "onCreate currentView="+TCPLink.currentView);
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.ehome_msg);
	   
	   tcp_link = TCPLink.getInstance();
       // Marks this screen as the current view in TCPLink's shared state.
       TCPLink.currentView = 9;
	   
	   uiInit();
       ehome_msg=this;
       m_liststrname="";
       
	   // Matches the extension anywhere in the name, not only at the end, so a name like
	   // "x.txt.bak" is also accepted.
	   mediafilefilter = new FilenameFilter(){	
           private String filter[] = {".idx",".txt"};
			public boolean accept(File dir, String name) {
                for (int i = 0; i < filter.length; i++) {
              	  if (name.indexOf(filter[i]) != -1) {
              		  return true;
                  }
                }
				return false; 
			}	
		}; 

	   msgBarTime =(TextView) findViewById(R.id.MsgBarTime);
	   msgBarDate =(TextView) findViewById(R.id.MsgBarDate);
	   msgtextView3=(TextView) findViewById(R.id.MsgtextView3);
	   
	   msgTextOnly=(TextView)  findViewById(R.id.MsgText);
	   msgTextOnly.setMovementMethod(ScrollingMovementMethod.getInstance());
	   
	   msgText=(TextView)  findViewById(R.id.MsgText1);
	   msgText.setMovementMethod(ScrollingMovementMethod.getInstance());
	   msgfilelist=(ListView) findViewById(R.id.filelistView);  
	   
	   msgStateText = (TextView)   findViewById(R.id.Msg_msgState);
	   
	   Log.v("Ehome_msg", "onCreate:"+TCPLink.MSGshowState);
	   // Cached copy of the global flag. A non-zero value shows the state text, and
	   // refreshMSGState later overwrites it.
	   msgshowState = TCPLink.MSGshowState;
	   if(TCPLink.MSGshowState == 0){
		   msgStateText.setVisibility(ImageView.GONE);
	   }else{
		   msgStateText.setVisibility(ImageView.VISIBLE);
	   }
	   

	   msglistmode =0;//0-gong gao
	   listitemsave=-1;
	   listitemrow=null;
	   // Must run after msgfilelist, mediafilefilter and uiInit's msgimageView are set, because
	   // loadfilelistmsg uses all three.
	   loadfilelistmsg(msglistmode,true);
	   
	   ImageView imageView = (ImageView)findViewById(R.id.MsgBarMsg);
	   imageView.setVisibility(ImageView.GONE);
	   imageView = (ImageView)findViewById(R.id.MsgBarMedia);
	   imageView.setVisibility(ImageView.GONE);
	   imageView = (ImageView)findViewById(R.id.MsgBarElevator);
	   imageView.setVisibility(ImageView.GONE);
	   imageView = (ImageView)findViewById(R.id.MsgBarTemprature);
	   imageView.setVisibility(ImageView.GONE);
	   imageView = (ImageView)findViewById(R.id.MsgBarUSB);
	   imageView.setVisibility(ImageView.GONE);
	   BarSignal =(ImageView)    findViewById(R.id.MsgBarSignal);
	   // BarSignal has to be assigned first, because checkdoorstate sets its image.
	   checkdoorstate();
	   
       // The clock loop ends once this screen is destroyed. An interrupt is only logged, and
       // ticking resumes once per second.
       new Thread(new Runnable() {		     	          
		   @Override				  
	       public void run() {
	    	   while (!isDestroyed())  
	    	      {
	    	        try{
	    	          timeRefresh();
    	  	          Thread.sleep(1000);
	              	} catch (InterruptedException e) { e.printStackTrace(); }
	           }
	       } 
	   }).start();

		// Created on the main thread, so posted runnables and messages run there. On "cmd ok" it
		// closes the progress dialog only for message 0. Any other state closes the dialog and
		// shows a network toast.
		handler=new Handler() {
			@Override
			public void handleMessage(Message message) {
				if(state.equals("cmd ok")){
					if(message.what==0){
						if(LinphoneActivity.getInstance()!=null)
							LinphoneActivity.getInstance().closeProgressDialog();
				    }
					super.handleMessage(message);
				}else {
					if(LinphoneActivity.getInstance()!=null)
						LinphoneActivity.getInstance().closeProgressDialog();
					Toast.makeText(Ehome_msg.this, "\u7db2\u8def\u932f\u8aa4,\u8acb\u6aa2\u67e5\u7db2\u8def", Toast.LENGTH_SHORT).show();
				}
			}
		};
    
	    // This listener replaces the activity's own onItemClick for this list. It highlights the
	    // tapped row, then loads its content into the viewer.
	    msgfilelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, final int position, long id) {
				Log.v("Ehome_msg", "onItemClick position="+position+" listitemsave="+listitemsave);
				
				// Clears the old row's highlight. listitemrow may be a recycled view, so
				// invalidateViews below lets the adapter repaint from listitemsave.
				if(listitemsave!=-1&&listitemsave!=position)
				{
					Log.v("Ehome_msg", "msgfilelist onItemClick listitemsave="+listitemsave);
                   if(listitemrow!=null){
                	   Log.v("Ehome_msg", "msgfilelist setBackgroundResource");
                	   listitemrow.setBackgroundColor(Color.TRANSPARENT);
                   }
				}
					if(listitemsave!=-1){
					if(listitemrow!=null)
					listitemrow.setBackgroundColor(Color.TRANSPARENT);
					}
                    listitemrow=v;
                    listitemsave=position;

				v.setBackgroundColor(Color.BLUE);
				// Forces every visible row through MyArrayAdapter.getView so only the row at
				// listitemsave stays blue.
				msgfilelist.invalidateViews();

				String pathname="";
				switch(msglistmode){
				case 0:
					pathname="/ehome/bulletin/";
					break;
				case 1:
					pathname="/ehome/mngroommsg/";
					break;
				};
              // The list rows were built from msgliststr in the same order, so the position maps
              // directly to the file name.
              m_liststrname=msgliststr[position];       
              // The .txt test comes first, so a name containing both ".txt" and ".idx" is shown as
              // plain text.
              if(m_liststrname.contains(".txt"))
              {
            	           // On large screens a text-only entry gets a frame 70% of the screen
            	           // height, the same as the list.
            	           if(ratio>1){
								LinearLayout layout = (LinearLayout) findViewById(R.id.MsgFakeFrame);
								ViewGroup.LayoutParams  layout_width_height=layout.getLayoutParams();
								layout_width_height.height = (int)(table_h*0.7);
								layout.setLayoutParams(layout_width_height);
            	           }
                      msgTextOnly.setVisibility(ImageView.VISIBLE);
                    	  String txt_filename=pathname+m_liststrname;
                          try{
                            FileReader inputReader = new FileReader(Environment.getExternalStorageDirectory().getAbsolutePath() + txt_filename);  
                            BufferedReader bufReader = new BufferedReader(inputReader);  
                            String line="";  
                            String Result="";  
                            while((line = bufReader.readLine()) != null)  
                                Result += line+"\n";
                            bufReader.close();
                            msgTextOnly.setText(Result); 
                            msgText.setText("");
                      	      }catch(Exception e){  
                      	     e.printStackTrace();
           	               msgTextOnly.setText("");
           	               msgText.setText("");
                            }  
                          // Clears any image left from a previously viewed .idx entry.
                          msgimageView.setBackgroundResource(R.drawable.d006_transparentbg);
              }
              else if(m_liststrname.contains(".idx"))
              {
            	            // For an entry "a.idx" in the first folder, the image is
            	            // /ehome/bulletin/idx/a.png and the text is /ehome/bulletin/idx/a.txt,
            	            // both under external storage.
            	            int idxstart=m_liststrname.indexOf(".idx");
							String img_filename=pathname+"idx"+ "/"+ m_liststrname.substring(0, idxstart) +".png";
	     	                File img_file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + img_filename);
		                      
	                        boolean flag_exist=false;
	                        String txt_filename=pathname+"idx"+ "/"+ m_liststrname.substring(0, idxstart) +".txt";
	                        File txt_file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + txt_filename);	  	     	                      
	                        // The companion text only counts when it exists and is non-empty.
	                        // flag_exist then splits the space into 55% image frame and 15% player
	                        // bar, instead of 70% frame and no bar.
	                        if(txt_file.exists()){	
	                      	if(txt_file.length()>0)
	                      	  flag_exist=true;	
	                        }
	                        

	                        System.err.println("Ehome_msg ratio="+ratio);  
							// Fallback box of 320×240, kept when ratio is not above 1.
							int show_height=240,show_width=320;
	                        if(ratio>1){
	                    	  Display display=getWindowManager().getDefaultDisplay();		
	                       	  ListView  m_ListView=(ListView) findViewById(R.id.filelistView);		  
	                       	  ViewGroup.LayoutParams  layout_width_height=m_ListView.getLayoutParams();
	                       	   // The width left of the display after the list and a 15 px margin
	                       	   // becomes the image box width.
	                       	   show_width=display.getWidth()-layout_width_height.width-15;//15xtra margin
							   if(flag_exist==true)show_height= (int) (table_h*0.55);
							   else show_height= (int) (table_h*0.7);

							   LinearLayout layout = (LinearLayout) findViewById(R.id.MsgFakeFrame);
							   LinearLayout layout2 = (LinearLayout) findViewById(R.id.MsgPlayerBar);		      	 
							   ViewGroup.LayoutParams  layout_width=layout.getLayoutParams();
							   ViewGroup.LayoutParams  layout2_width=layout2.getLayoutParams();
							   layout_width.height = show_height;
							   if(flag_exist==true)layout2_width.height = (int)(table_h*0.15);
							   else layout2_width.height = 0;					      
		          		   
							   layout.setLayoutParams(layout_width);	
							   layout2.setLayoutParams(layout2_width);
	                      
	                        }

	                        LinearLayout playbar = (LinearLayout) findViewById(R.id.MsgPlayerBar);		
		          	        playbar.setVisibility(ImageView.VISIBLE);
		          	        msgText.setVisibility(ImageView.VISIBLE);
		                    if (img_file.exists()) {  
		                    	
		                        Bitmap myBitmap = BitmapFactory.decodeFile(img_file.getPath()); 
		                        if(myBitmap !=null){

		                        	int videoWidth=myBitmap.getWidth();
		                        	int videoHeight=myBitmap.getHeight();
									double showRatio=0.0,videoRatio=0.0;
									
		                        	ImageView  MediaView = new ImageView(getApplicationContext());
		                  	        MediaView.setImageBitmap(myBitmap); 

									// largest area available for the image
									int show_width_play=show_width;
									int show_height_play=show_height;
									// An image that already fits inside the box keeps its own
									// size. Otherwise it is scaled to fit inside the box with its
									// aspect ratio kept.
									if(videoWidth<=show_width && videoHeight<=show_height)
									{
										show_width=videoWidth;
										show_height=videoHeight; 	                    	            
									}
									else 
									{
										showRatio=(double)show_height/(double)show_width;
										videoRatio=(double)videoHeight/(double)videoWidth;
										
										// The image is taller in proportion than the box, so
										// height is the limit. For a 600×440 box and an 800×400
										// (h×w) image, videoRatio 2 > 0.733, so the image becomes
										// 220×440.
										if(showRatio<videoRatio){
											if(videoHeight<=show_height){
												show_width=(int)((double)videoHeight/videoRatio);
												show_height=videoHeight;
											}
											else{
												show_width=(int)((double)show_height/videoRatio);
												show_height=show_height;
											}																      
										}
									else{
								            // The image is wider in proportion, so width is the
								            // limit. For a 600×440 box and a 600×1200 (h×w) image,
								            // videoRatio 0.5 ≤ 0.733, so the image becomes
								            // 600×300.
								            if(videoWidth<=show_width){
                             	            show_height=(int)((double)videoWidth * videoRatio);
                             	            show_width=videoWidth;
                             	            }
                              	            else{
							                	show_height=(int)((double)show_width * videoRatio);
							                	show_width=show_width;
							                }
										}
									}

									// When the scaled image is shorter than the box, the frame
									// shrinks to the image and the gap goes to the player bar,
									// keeping the total. On an 800 px screen with a 440 box and a
									// 300 image, the bar becomes 120 + 140 = 260.
									if(show_height<show_height_play){
										LinearLayout layout = (LinearLayout) findViewById(R.id.MsgFakeFrame);
										LinearLayout layoutplayerbar = (LinearLayout) findViewById(R.id.MsgPlayerBar);
										ViewGroup.LayoutParams  layout_width=layout.getLayoutParams();
										ViewGroup.LayoutParams  layoutplayerbar_width=layoutplayerbar.getLayoutParams();
									    int	m_showwindowwidth=show_width_play;
										layout_width.height = show_height;
										layoutplayerbar_width.height = (int)(table_h*0.15)+(show_height_play-show_height);
										Log.v("Ehome_msg","mlayout.height="+layout_width.height+"  m_showwindowwidth="+m_showwindowwidth+" mlayout.width="+layout_width.width);
										layout.setLayoutParams(layout_width);
										layoutplayerbar.setLayoutParams(layoutplayerbar_width);
									}

									
									Log.v("Ehome_msg", " myBitmap Width="+myBitmap.getWidth()+" Height="+myBitmap.getHeight());
								    Log.v("Ehome_msg", "showRatio="+showRatio+" videoRatio="+videoRatio+" show_width="+show_width+" show_height="+show_height);
									
									// The bitmap is set as the background, so it stretches to the
									// width and height given just below.
									msgimageView.setBackgroundDrawable(MediaView.getDrawable());
								    ViewGroup.LayoutParams  imageView_width=msgimageView.getLayoutParams();
	                                imageView_width.width=show_width;
	                                imageView_width.height=show_height;
	                                msgimageView.setLayoutParams(imageView_width);
		                  	        Log.v("Ehome_msg", "msgimageView Width="+msgimageView.getWidth()+" Height="+msgimageView.getHeight());

		                  	        msgTextOnly.setVisibility(ImageView.GONE);
		                  	         	                  	        
		                        } 
		                        else{
		                        	msgimageView.setBackgroundResource(R.drawable.d006_transparentbg);
		                        } 
		                    }                                
		                    else{
		                    	msgimageView.setBackgroundResource(R.drawable.d006_transparentbg);
		                    }    	                  
	            // Both texts are cleared first, so an entry without companion text shows none. A
	            // read failure hides msgText.
	            msgTextOnly.setText("");
		        msgText.setText("");

	            if(flag_exist==true){
		          try{            	   
		        	  FileReader inputReader = new FileReader(Environment.getExternalStorageDirectory().getAbsolutePath() + txt_filename);  
			          BufferedReader bufReader = new BufferedReader(inputReader); 
			          String line="";  
	                  String Result="";  
	                  while((line = bufReader.readLine()) != null)  
	                  Result += line+"\n";
	                  bufReader.close();
	                  msgText.setText(Result); 
			      	      }catch(Exception e){  
	            	  e.printStackTrace();
	                  msgText.setVisibility(ImageView.GONE);
			              }  
                 }
              }   
              // Resets scrolling so a new entry always starts at its top.
              msgTextOnly.scrollTo(0,0);              
	          msgText.scrollTo(0,0);
            }
	        });
	    
		// Replaces the 320×240 defaults. The click listener reads table_h only when tapped, so it
		// sees these values.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		table_h = dm.heightPixels;
		table_w = dm.widthPixels;
		
		
		ratio=((double)(table_h*0.7))/((double)(240));
		if(ratio>1){
			LinearLayout layout = (LinearLayout) findViewById(R.id.MsgLayout);
		    LinearLayout layout1 = (LinearLayout) findViewById(R.id.MsgFakeFrame);
			LinearLayout layout2 = (LinearLayout) findViewById(R.id.MsgPlayerBar);
		    TextView txtV =(TextView) findViewById(R.id.MsgText1);
		    // Allows long companion text on big screens. Together with the scrolling movement
		    // method, this lets it scroll.
		    txtV.setMaxLines(99);
			
		    ViewGroup.LayoutParams  layout_width=layout.getLayoutParams();
		    ViewGroup.LayoutParams  layout_width1=layout1.getLayoutParams();
			ViewGroup.LayoutParams  layout_width2=layout2.getLayoutParams();
			
			ListView m_listView=(ListView) findViewById(R.id.filelistView);
			ViewGroup.LayoutParams  layout_listview=m_listView.getLayoutParams();
			    
			Log.v("Ehome_msg","layout.width="+layout_listview.width+" layout.height="+layout_listview.height);	   
			layout_listview.height= (int) (table_h*0.7);
			m_listView.setLayoutParams(layout_listview);
					
			layout_width.height = (int)(table_h*0.7);
			layout_width1.height = (int)(table_h*0.55);
			layout_width2.height = (int)(table_h*0.15);


			layout.setLayoutParams(layout_width);
			layout1.setLayoutParams(layout_width1);
			layout2.setLayoutParams(layout_width2);			
		}
		
		// Each bit of this mask keeps one status item: bit 0 home, bit 2 connection, bit 3 shield,
		// bit 4 the clock texts. INVISIBLE keeps their space in the layout.
		int show_id=LinphoneActivity.AppMainFuncMask[1];
		if((show_id&(1<<0))==0){
			statusBarHome.setVisibility(ImageView.INVISIBLE);
		}
		if((show_id&(1<<2))==0){
			statusBarConnection.setVisibility(ImageView.INVISIBLE);
		}
		if((show_id&(1<<3))==0){
			statusBarShield.setVisibility(ImageView.INVISIBLE);
		}
		if((show_id&(1<<4))==0){
			msgBarTime.setVisibility(ImageView.INVISIBLE);
			msgBarDate.setVisibility(ImageView.INVISIBLE);
			msgtextView3.setVisibility(ImageView.INVISIBLE);
		}
	}

   public void timeRefresh(){  // updates the clock views on the UI thread
		
		// Called once a second from the clock thread. The view updates must run on the UI thread,
		// and the formatters are rebuilt on every tick.
		runOnUiThread(new Runnable() { 
				public void run()
		        {		        			
					Date curDateTime=new Date();
					SimpleDateFormat formatter = new SimpleDateFormat("HH : mm : ss");     
			    	SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy / MM / dd"); 
                    SimpleDateFormat formatter2 = new SimpleDateFormat("E");
			    	formatter1.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
			    	formatter2.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
			    	String dayweek  = formatter2.format(curDateTime);  
					// Time, date and weekday all use the fixed zone, so they agree near midnight.
					formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai")); 
					String curTime = formatter.format(new Date());  
					String curDate = formatter1.format(new Date());  
					msgBarTime.setText(curTime+"  ");		
					msgBarDate.setText(curDate+"  ");
			    	msgtextView3.setText(dayweek+"  ");
		        }

		    });
	  
  }
    
  public void checkdoorstate(){
		
		  // Reads the shared door flag. false shows the closed icon and anything else the open
		  // icon.
		  System.err.printf("checkdoorstate LinphoneActivity.door_state="+LinphoneActivity.door_state);

		    runOnUiThread(new Runnable() { 
				public void run()
		        {
		  	        if(LinphoneActivity.door_state==false)
		  	        	BarSignal.setImageResource(R.drawable.b20_doorclose);
		  	        else BarSignal.setImageResource(R.drawable.b20_dooropen);
		        }
		    });


  }
  
  
   public void checkTopIcon()
   {
		// Both checks talk to TCPLink, so they run off the UI thread. The protect query is skipped
		// when LinphoneActivity reports no connection.
		new Thread(new Runnable() {								  
			   @Override				  
		       public void run() {    
		    	  Ehome_msg.this.checkConnection();
		    	  if(LinphoneActivity.isConnected){
		    	     Ehome_msg.this.ProtectCheck();
		    	  }
		       } 
		    }).start();  	      	 
   };
   
   @Override
   public void onResume() {
	   Log.v("Ehome_msg", "onResume TCPLink.currentView="+TCPLink.currentView);
	   super.onResume();
	   // Status icons are refreshed each time the screen comes to the front.
	   checkTopIcon();
   };
   
   @Override
   public void onStart() {
	   Log.v("Ehome_msg", "onStart");
	   super.onStart();
	   };

   public void ProtectCheck(){  //cmd=0x18

		// Two-byte request with command code 24 (0x18). The reply is only logged; the icon uses
		// getProtectState afterwards.
		byte[] cmd2={24,0};      

		Log.v("Ehome_msg", "ProtectCheck:"+ tcp_link.clinent_to_Server_cmd_parse(cmd2));
	    runOnUiThread(new Runnable() { 
					public void run()
			        {
		                // Protect state "0" shows the red shield and any other value the green
		                // one.
		                if(tcp_link.getProtectState().equals("0"))  
		                {
		            	  statusBarShield.setImageResource(R.drawable.b03_protectred);
		                }
		                else {
		                	statusBarShield.setImageResource(R.drawable.b01_protectgreen);}		                		                
			        }
		});
   }

   /**
    * Repaints the shield from TCPLink's stored protect state without sending a command. It returns
    * early when there is no TCPLink instance.
    */
   public void topProtectCheck()
   {
	   Log.v("Ehome_msg", "topProtectCheck");
	   tcp_link = TCPLink.getInstance();
	   if(tcp_link==null){
		   Log.v("Ehome_msg", "topProtectCheck tcp_link==null");
		   return;
	   }
	   runOnUiThread(new Runnable() { 
			public void run(){
				if(tcp_link.getProtectState().equals("0")){
					statusBarShield.setImageResource(R.drawable.b03_protectred);
				}
				else{
					statusBarShield.setImageResource(R.drawable.b01_protectgreen);
				}
				statusBarShield.invalidate();
			}
		});
   }

   public void checkConnection()
   {
	   Log.v("Ehome_msg", "checkConnection");

		// With no link object, the icon shows an error and the read-message button is disabled
		// without sending anything.
		if(tcp_link==null){
			Log.v("Ehome_msg", "checkConnection tcp_link == null");
			runOnUiThread(new Runnable() { 
				public void run(){
					  statusBarConnection.setImageResource(R.drawable.led_error);	
					  statusBarConnection.invalidate();
					  msgSelectionBtn.setEnabled(false);
					  msgSelectionBtn.setBackgroundResource(R.drawable.msgreaddisable);
					  msgSelectionBtn.invalidate();
					}
				});
			return;
		}
		byte[] cmd2={0x11,0};
		// The reply is kept in state for handler. Any of the four error strings, or a disconnected
		// flag, marks the link as failed.
		state=tcp_link.clinent_to_Server_cmd_parse(cmd2);
		if(state.equals("cmd error")||state.equals("link error")||state.equals("no link")||state.equals("time out")||!LinphoneActivity.isConnected)
		{   
			Log.v("Ehome_msg", "checkConnection LinphoneActivity.isConnected="+LinphoneActivity.isConnected+" "+state);
			runOnUiThread(new Runnable() { 
				  public void run(){
					  statusBarConnection.setImageResource(R.drawable.led_error);	
					  statusBarConnection.invalidate();
					  msgSelectionBtn.setEnabled(false);
					  msgSelectionBtn.setBackgroundResource(R.drawable.msgreaddisable);
					  msgSelectionBtn.invalidate();
					    }
					  });        
		}else
		if(LinphoneActivity.isConnected)
			runOnUiThread(new Runnable() { 
			  public void run(){
				  statusBarConnection.setImageResource(R.drawable.led_connected);	
				  statusBarConnection.invalidate();
				    }
				  });
   }
   
   /**
    * Sets the LED from LinphoneActivity.isConnected. The read button follows the connection only
    * when autosendMsg is off, because the button is hidden otherwise.
    */
   public void changeConnectionStatus(){
	   Log.v("Ehome_msg", "changeConnectionStatus LinphoneActivity.isConnected="+LinphoneActivity.isConnected);
	   tcp_link = TCPLink.getInstance();
	   runOnUiThread(new Runnable() { 
			  public void run()
	          {
			     if(LinphoneActivity.isConnected){  
			    	 statusBarConnection.setImageResource(R.drawable.led_connected);
					 if(!LinphoneActivity.autosendMsg)
					 {
					    msgSelectionBtn.setEnabled(true);
					    msgSelectionBtn.setBackgroundResource(R.drawable.msgread);
					    msgSelectionBtn.invalidate();
					 }
			     }
	             else {
	            	 statusBarConnection.setImageResource(R.drawable.led_error);	
	            	 Log.v("Ehome_msg", "changeConnectionStatus setImageResource led_error");
	            	 if(!LinphoneActivity.autosendMsg)
	            	 {
					    msgSelectionBtn.setEnabled(false);
					    msgSelectionBtn.setBackgroundResource(R.drawable.msgreaddisable);
					    msgSelectionBtn.invalidate();
	            	 }
	            	
	              }
	          }
	    });
   }
   
   /**
    * Binds the status bar and tab views and sets click targets. The read button is shown only when
    * autosendMsg is off. It starts enabled only when connected and sendonetimeMsg is still false.
    */
   private void uiInit() {
		statusBarShield=(ImageView)findViewById(R.id.MsgBarShield);
		statusBarConnection=(ImageView)findViewById(R.id.MsgBarConnection);
		statusBarHome=(ImageView)findViewById(R.id.MsgBarHome);
		
		statusBarElevator=(ImageView)findViewById(R.id.MsgBarElevator);
		
		mngroommsgSelectionBtn=(ImageView)findViewById(R.id.Msg_mngroommsg);
		bulletinSelectionBtn=(ImageView)findViewById(R.id.Msg_bulletin);
		msgSelectionBtn=(ImageView)findViewById(R.id.Msg_msgRead);
		msgSelectionBtn.setOnClickListener(this);
		if(!LinphoneActivity.autosendMsg){
			msgSelectionBtn.setVisibility(ImageView.VISIBLE);
			if(!LinphoneActivity.isConnected){
				msgSelectionBtn.setEnabled(false);
				msgSelectionBtn.setBackgroundResource(R.drawable.msgreaddisable);
			}
			else if(!LinphoneActivity.sendonetimeMsg){
	    		 msgSelectionBtn.setEnabled(true);
	    		 msgSelectionBtn.setBackgroundResource(R.drawable.msgread);
	    		 msgSelectionBtn.invalidate();
	    	}
			else{
				msgSelectionBtn.setEnabled(false);
				msgSelectionBtn.setBackgroundResource(R.drawable.msgreaddisable);
			}
			msgSelectionBtn.invalidate();
		}
		else
			msgSelectionBtn.setVisibility(ImageView.GONE);
		msgimageView=(ImageView)findViewById(R.id.MsgimageView);
		statusBarHome.setOnClickListener(this);
		statusBarElevator.setOnClickListener(this);
		mngroommsgSelectionBtn.setOnClickListener(this);
		bulletinSelectionBtn.setOnClickListener(this);
		
	}
   
	@Override
	public void onClick(View view) {
	
		// Starts LinphoneActivity's shared player, if any, on every click before handling it.
		if(LinphoneActivity.mp!=null)
		  LinphoneActivity.mp.start();
		tcp_link = TCPLink.getInstance();
		switch (view.getId()) {
		
		case R.id.MsgBarHome:
			Log.v("Ehome_msg", "R.id.MsgBarHome");
			finish();
			break;
		case R.id.MsgBarElevator:
			ShowMsgDialog("\u5df2\u547c\u53eb\u96fb\u68af");
			break;
		case R.id.Msg_bulletin:
			Log.v("Ehome_msg", "R.id.Msg_bulletin");
			// Reloads only when the tab actually changes, so tapping the active tab keeps the
			// selection and viewer.
			if(msglistmode!=0){
				listitemsave=-1;
				listitemrow=null;
				msglistmode=0;
	    	    m_liststrname="";
	    	    loadfilelistmsg(msglistmode,true);
			}
			bulletinSelectionBtn.setBackgroundResource(R.drawable.bulletindown);
			mngroommsgSelectionBtn.setBackgroundResource(R.drawable.mngroommsg);
			break;
		case R.id.Msg_mngroommsg:
			Log.v("Ehome_msg", "R.id.Msg_mngroommsg");
			mngroommsgSelectionBtn.setBackgroundResource(R.drawable.mngroommsgdown);
			bulletinSelectionBtn.setBackgroundResource(R.drawable.bulletin);
			if(msglistmode!=1){
	    	    listitemsave=-1;
	    	    listitemrow=null;
	    	    msglistmode=1;
	    	    m_liststrname="";
	    	    loadfilelistmsg(msglistmode,true);
			}
			break;
		// Sends request code 0x64 on a worker thread and sets the shared flags. The button is
		// disabled at once on the UI thread. It is re-enabled later by updateReadMsgButtonState,
		// refreshMSGState or changeConnectionStatus.
		case R.id.Msg_msgRead:
			if(LinphoneActivity.isConnected)
		    {
				tcp_link = TCPLink.getInstance();
				if(tcp_link==null)return;
				new Thread(new Runnable() {								  
					@Override				  
					public void run() {						
						Log.v("msgcmd", "cmd=0x64 clinent_to_Server_cmd_parse");		
	    	    	    byte[] cmd_msg={0x64,00};
					    tcp_link.clinent_to_Server_cmd_parse(cmd_msg);
					    LinphoneActivity.sendonetimeMsg=true;
					    TCPLink.m_msgreceivestate=false;	 
					} 
				 }).start();

				msgSelectionBtn.setEnabled(false);
				msgSelectionBtn.setBackgroundResource(R.drawable.msgreaddisable);
				msgSelectionBtn.invalidate();
		    }
			
			break;
		}
		
	}
	/**
	 * One neutral button whose listener does nothing, so it only dismisses the dialog.
	 */
	private void ShowMsgDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		  
		builder.setTitle("\u547c\u53eb\u96fb\u68af");
		builder.setMessage(msg);
		builder.setNeutralButton("\u78ba\u5b9a", new DialogInterface.OnClickListener() {

		     public void onClick(DialogInterface dialog, int which) {
		     }
        });

		builder.show(); 
     }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		        // Back closes the screen; other keys get the default handling.
		        if(keyCode==KeyEvent.KEYCODE_BACK){   	  	    
					finish();		
		            return true;
		        }
		   return super.onKeyDown(keyCode,event);
	}
	   
	@Override
	protected void onDestroy() {
		// After this, getInstance returns null and handler no longer refers to this screen.
		handler=null;
		ehome_msg=null;
		super.onDestroy();
	}
    
    @Override
    public void onStop() {
       super.onStop();
       // The screen finishes whenever it stops being visible, so each visit goes through onCreate
       // again with fresh state.
       finish();
    }

   
	
//############################################################################################
//File listview #############################################################
public void loadfilelistmsg(int msgmode,boolean param_settext) {

		    // Rebuilds msgliststr and a new adapter for the folder chosen by msgmode, then fills
		    // the list through handler1. With param_settext true the viewer is cleared. Otherwise
		    // it searches for m_liststrname in the new list, restores its row, or reports it
		    // removed.
		    File sdDir = Environment.getExternalStorageDirectory();   
		    String pathname="";    
		    switch(msgmode){
		    case 0: 
		    	pathname="/ehome/bulletin/";
		    	break;
		    case 1:
		    	pathname="/ehome/mngroommsg/";	
		    	break;
		    default:
		    	break;
		    };

		    // mkdir creates only the last folder, so without /ehome the folder stays absent,
		    // listFiles returns null and the list stays empty.
		    File dirFile = new File(sdDir+pathname);
		    if (!dirFile.exists())
		        dirFile.mkdir();
			File[] files = dirFile.listFiles(mediafilefilter); 
				
			
			if(files!=null){
			if (files.length > 0) {
				  msgliststr=new String[files.length]; 
                  for(int i=0;i<msgliststr.length;i++)
			      {
                      msgliststr[i]=files[i].getName();
			      }
                  Log.v("Ehome_msg", " msgliststr.length:"+msgliststr.length);
                  // Descending order of the plain names, for example "b.txt" comes before "a.idx".
                  Arrays.sort(msgliststr,Collections.reverseOrder());// newest first
			}else {
					msgliststr=null;
				Log.v("Ehome_msg", " msgliststr=null");
			}
				
			}
			
	    // listdata is emptied and a new adapter is bound, so the old rows disappear before the
	    // posted fill runs.
	    listdata.clear();
	    adapter=new MyArrayAdapter(this, R.layout.activity_test_item, listdata);
	    msgfilelist.setAdapter(adapter);
	    msgfilelist.setItemsCanFocus(true);
	    msgfilelist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    msgfilelist.setCacheColorHint(Color.TRANSPARENT);
		                  
		if(files!=null && msgliststr!=null){
	    // Posting defers the fill to the main looper. dispatchMessage then calls handleMessage
	    // directly inside that runnable. Rows are numbered from 1 with two digits, so index 0 with
	    // "a.txt" becomes "01, a.txt".
	    handler1.post(new Runnable() {
	            public void run() {
	                    Message msg = new Message();
	                    msg.what = 5;
	                    List<Map<String,String>> list = new ArrayList<Map<String,String>>();
	                    for(int i=0;i<msgliststr.length;i++)
                        {
                            Map<String,String> item = new HashMap<String, String>();
	                        item.put("name", String.format("%02d, ", (i+1))+msgliststr[i]);
	                        list.add(item);
                        }
	        	        Log.v("Ehome_msg", "handler1 msgliststr.length:"+msgliststr.length);
	                    msg.obj = list;
	                    handler1.dispatchMessage(msg);
	              }
	     });
		}

		if(param_settext){
			msgimageView.setBackgroundResource(R.drawable.d006_transparentbg);
			msgTextOnly.setText("");
          msgText.setText("");
		}
		else if(m_liststrname.length()>2){
		int found=0;
		if(msgliststr!=null){
		for(int i=0;i<msgliststr.length;i++)
		{
		  if(msgliststr[i].equals(m_liststrname)){// the viewed file is still present
			found=1;			
	        // Setting listitemsave lets MyArrayAdapter paint this row blue once the posted fill
	        // redraws the list.
	        listitemsave=i;
	  	    msgfilelist.setSelection(listitemsave);
	  	    break;
		  }
		}}
		else if(m_liststrname.length()<2)found=1;
		// The viewed file is gone: the stored name is cleared, a toast matching the current tab is
		// shown, and the viewer is emptied.
		if(found==0){
		
		m_liststrname="";
		if(msglistmode==0)
			  Toast.makeText(Ehome_msg.this, "\u6aa2\u8996\u4e2d\u7684\u516c\u544a,\u5df2\u88ab\u522a\u9664\u901a\u77e5", Toast.LENGTH_SHORT).show();
		else
			  Toast.makeText(Ehome_msg.this, "\u6aa2\u8996\u4e2d\u7684\u8a0a\u606f,\u5df2\u88ab\u522a\u9664\u901a\u77e5", Toast.LENGTH_SHORT).show();
		msgimageView.setBackgroundResource(R.drawable.d006_transparentbg);
		msgTextOnly.setText("");
        msgText.setText("");
		}
		}
}
//File listview ADAPTER #############################################################
private class MyArrayAdapter extends ArrayAdapter<Map<String,String>> {
	/**
	 * Same list object as listdata, so updates made through handler1 are seen here.
	 */
	private List<Map<String,String>> list;
	
	/**
	 * Caches the row's TextView in the view tag so recycled rows skip findViewById.
	 */
	class Holder{
        TextView  name;
    }
	
	public MyArrayAdapter(Context context, int textViewResourceId, List<Map<String,String>> objects)
{
	            super(context, textViewResourceId, objects);
	            list = objects;
}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View view;
		Holder holder;
		
		// A null convertView means no recycled row is available, so a new one is inflated and
		// tagged.
		if (convertView == null) {
			
			holder = new Holder();	 
			view = LayoutInflater.from(Ehome_msg.this.getApplicationContext()).inflate(R.layout.activity_test_item, null);
			
			holder.name=(TextView)view.findViewById(R.id.item);
			view.setTag(holder);
		}else {
			view = convertView;			
		    holder=(Holder) convertView.getTag();				
		}
		

		Map<String,String> mapitem = list.get(position);

		
				holder.name.setText(mapitem.get("name").toString());
		
		// Recycled views can carry an old highlight, so every row is explicitly set to blue or
		// transparent.
		if(listitemsave!=-1&&(position==listitemsave))
		{
                   view.setBackgroundColor(Color.BLUE);			
			       // Records the highlighted row so the activity's onItemClick can clear it later.
			       selectedView=view;
		}
		else
        {
                   view.setBackgroundColor(Color.TRANSPARENT);			
        }
		
		return view;
		
	}
 }

 //############################################################################################
 
 public void updateReadMsgButtonState(){
		if(!LinphoneActivity.autosendMsg){
		runOnUiThread(new Runnable() { 
				public void run()
		        {
					msgSelectionBtn.setVisibility(ImageView.VISIBLE);
					msgSelectionBtn.setEnabled(true);
		    		msgSelectionBtn.setBackgroundResource(R.drawable.msgread);
		    		msgSelectionBtn.invalidate();
		    		
		    	}
				
		    });
		}
 }
 /**
  * Posts a deletion toast through handler: msgmode 2 gives one message, and any other value gives
  * the second one.
  */
 public void deleteFilelistState(final int msgmode) {
		   
		    handler.post(new Runnable() {
	            public void run() {
	            	if(msgmode==2)
	      		  Toast.makeText(Ehome_msg.this, "\u793e\u5340\u516c\u544a,\u522a\u9664\u901a\u77e5", Toast.LENGTH_SHORT).show();
	            	else Toast.makeText(Ehome_msg.this, "\u7ba1\u7406\u5ba4\u8a0a\u606f,\u522a\u9664\u901a\u77e5", Toast.LENGTH_SHORT).show();
	              }
	     });
}

/**
 * Reloads only when the update concerns the open tab: msgmode 1 for tab 1, msgmode 3 for tab 0.
 * The reload passes false, so the viewed file is looked up again rather than cleared.
 */
public void refreshFilelistState(final int msgmode) {
	    Log.v("Ehome_msg", "refreshFilelistState--msgmode="+msgmode+"  msglistmode="+msglistmode);
	    int flag=0;
		if(msglistmode==1&&msgmode==1)
			flag=1;
		if(msglistmode==0&&msgmode==3)
			flag=1;
		
		if(flag==1){
		   handler.post(new Runnable() {
	            public void run() {
	            	 msgStateText.setVisibility(TextView.VISIBLE);
					  listitemsave=-1;
					  listitemrow=null;
					  Log.v("Ehome_msg", "refreshFilelistState--listitemrow=null");
					  loadfilelistmsg(msglistmode,false);
	              }
		   });
		}
}

/**
 * msgshowState is written on the caller's thread and read later in the posted runnable. State 0
 * hides the text and enables the read button; any other value shows the text and disables the
 * button.
 */
public void refreshMSGState(int showState) {
	
	msgshowState = showState;
	Log.v("Ehome_msg", "refreshMSGState:"+msgshowState);
 
	handler.post(new Runnable() {
	    public void run(){	
	        if(msgshowState == 0){
	     	   msgStateText.setVisibility(TextView.GONE);
	        }else{
	     	   msgStateText.setVisibility(TextView.VISIBLE);
	        }
			if(!LinphoneActivity.autosendMsg){
	        if(msgshowState == 0){
				msgSelectionBtn.setEnabled(true);
				msgSelectionBtn.setBackgroundResource(R.drawable.msgread);
	        }else{
				msgSelectionBtn.setEnabled(false);
				msgSelectionBtn.setBackgroundResource(R.drawable.msgreaddisable);
	        }
				msgSelectionBtn.invalidate();
			}
	    }
	});
}
/**
 * Highlights the tapped row and clears the previously recorded one, sharing selectedView and
 * listitemsave with MyArrayAdapter.
 */
@Override
public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
	Log.v("Ehome_msg", "View onItemClick");
	view.setBackgroundColor(Color.BLUE);
	if(selectedView!=null && listitemsave!=position){
		selectedView.setBackgroundColor(Color.TRANSPARENT);
	}
	selectedView=view;
	listitemsave=position;
}


}
