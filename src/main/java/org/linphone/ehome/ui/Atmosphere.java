/*
 * Runs the scene screen of the home-control client. It builds one floor-plan layer per floor with
 * device icons, runs one of four scenes on the current floor, edits which devices each scene
 * includes and their values, and toggles or dims single devices. onCreateView loads floors and
 * devices from TCPLink in a fixed order. getApplyDO fetches the current floor's scene table on a
 * worker thread, and the Handler parses it into the apply and setApply arrays on the UI thread.
 * Opening a scene for editing copies it to backup arrays; Ensure packs all four scenes into a
 * 165-slot array for TCPLink, and Cancel restores the backup. Other classes share the static
 * instance, the floor index and the floor count.
 */
package org.linphone.ehome.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.linphone.LinphoneActivity;
import org.linphone.R;
import org.linphone.ehome.network.TCPLink;

/**
 * Scene (atmosphere) screen: runs and edits the four scenes of the current floor.
 */
public class Atmosphere extends Fragment implements View.OnClickListener
{
	/**
	 * Root view inflated in onCreateView; _findId and the picker's item handler look up child
	 * views in it.
	 */
	private View v;
	private  TCPLink  tcp_link ;

	/**
	 * Device objects indexed by device id; getDOInfo creates entries only for ids 0 to 79, and all
	 * other slots stay null.
	 */
	private EHomeDO [] DO = new EHomeDO[80];
	/**
	 * decideDO sends a tapped device's state only while this is false; initOnClick resets it to
	 * false.
	 */
	private boolean isDOSingleSend = false;

	/**
	 * Name cells of the 20 editor rows; their view ids are 2000 plus the row, so the picker turns
	 * focusItem back into a btn index by subtracting 2000.
	 */
	private TextView[] editImageView = new TextView[20];
	public static int m_nowFloor; /* index of the floor currently shown */

	/**
	 * Set to 1 while the scene editor is open; the run, set and floor buttons ignore clicks until
	 * Ensure or Cancel sets it back to 0.
	 */
	static int ApplBtnCtrl; // 0 = close ; 1 = open
	private ScrollView AtmosphereScroll;
	private EditText btnAtmosphereTitle;
	private TextView MidSetTextTitle;
	private LinearLayout AtmosphereLeftBar;
	private LinearLayout AtmosphereMidFloorTop;
	private LinearLayout AtmosphereMidFloorBtm;
	private LinearLayout AtmosphereMidProtectzonebg2;
	private LinearLayout AtmosphereMidSet;
	private Button btnAtmosphereToOneR;  //set
	private Button btnAtmosphereToTwoR; //set
	private Button btnAtmosphereToThreeR; //set
	private Button btnAtmosphereToFourR; //set
	private ImageView AtmosphereLeftBarView;
	private TextView btnAtmosphereToOneL;
	private TextView btnAtmosphereToTwoL;
	private TextView btnAtmosphereToThreeL;
	private TextView btnAtmosphereToFourL;
	
	private Button btnAtmosphereFloor; 
	private ImageView btnAtmosphereEnsure; 
	private ImageView btnAtmosphereCancel; 
	private TableLayout AtmosphereMidFloor; 
	public TableLayout AtmosphereMidEdit; 
	public LinearLayout AtmosphereMidEditLight; 
	public LinearLayout AtmosphereMidEditLight1; 
	private RelativeLayout AtmosphereMidPlan;
	private View atmosphereset;
	/**
	 * Value buttons of the editor rows, paired with editImageView by index; the tag holds the
	 * device tag assigned to the row, or null when the row is empty.
	 */
	private Button[] btn = new Button[20];
	/**
	 * Scene table of the current floor. Slot 0 is the floor, slots 1, 42, 83 and 124 are the four
	 * scene names, and each name is followed by 20 (device tag, value) pairs. It is null while a
	 * request is pending, and the buttons refuse to act then.
	 */
	private String[] getData = null;
	private int count = 0;
	private int DOSize = 80;
	/**
	 * Indexed by device id: -1 means the device is free to pick in the list, 0 means it already
	 * occupies a row of the scene being edited.
	 */
	public static int[] setApplyUse ;
	
	/**
	 * Indexed by a device's position in the current floor's doInNowFloor list: -1 means the device
	 * is not in scene 1, 0 means it is; applyOne holds its value. The Two, Three and Four arrays
	 * follow the same rule for scenes 2 to 4.
	 */
	private int[] setApplyOne; 
	
	private int[] setApplyTwo; 
	
	private int[] setApplyThree;
	
	/**
	 * refresh() acts only while this is nonzero and clears it when it does.
	 */
	private static int is_refresh;

	private int[] setApplyFour;

	public static int LayoutSize ; /* number of floors */
	
	/**
	 * Holds at most 10 floors; getLayoutInfo stops filling at this length even when LayoutSize is
	 * larger.
	 */
	private EHomeLayout [] Layout = new EHomeLayout[10];
	private Button [] layoutBtn = new Button [20];
	public static Atmosphere atmosphere;
	
	/**
	 * Names offered by the device picker; the first entry is added as an empty name, and picking
	 * it leaves the row unassigned.
	 */
	private ArrayList <String> list; 
	
	private ListView lDO;
	
	private View.OnClickListener AtmosphereListItemListener;
	private View.OnClickListener AtmosphereBtnListener;
	private View.OnClickListener AtmosphereFlayoutOnclick;
	private View.OnClickListener AtmosphereLayoutOnclick;
	private View.OnClickListener AtmosphereLightOnclick;
	
	/**
	 * Reply string from the last scene-table request thread; the Handler treats anything other
	 * than "cmd ok" as a failed request.
	 */
	private String state;

	/**
	 * Scene (1 to 4) open in the editor; with 0, applyEdit fills no rows and onoff changes
	 * nothing.
	 */
	public int titleCheck = 0;
	
	boolean testCheck = true;
	
	/**
	 * View id (2000 plus the row) of the name cell last tapped, read by the picker's item handler.
	 */
	private int focusItem;
	
	FragmentTabs mainview ;
	
	/**
	 * One list of device tags per floor (10 floors), in ascending device id order; a tag's
	 * position in its list is the index into the apply and setApply arrays, which have 20 slots.
	 */
	private ArrayList < ArrayList <Integer> > doInNowFloor ;

	boolean timeout = false;
	
	/**
	 * Scale factor from screen height: 70% of the height divided by 377, so a height of 754 gives
	 * 527.8 / 377 = 1.4.
	 */
	private double ratio = 1;
	
	private Button[] lightBtn = new Button[20];

	private Handler handler = null;

	/**
	 * When true, the next successful scene-table load runs whichScene without the one-second wait,
	 * then clears the flag.
	 */
	private boolean applyScenen = false;

	/**
	 * Scene number (1 to 4) last chosen by a run button.
	 */
	private int whichScene = 1;

	/**
	 * Cleared when the dimming panel is closed with level 12.
	 */
	public static boolean isModifyingSpecialLight ;

	/**
	 * Device id shown in the dimming panel; runlightctrl sends each level tapped there to this
	 * device.
	 */
	private int nowSpecialLight; 


	/**
	 * Returns the fragment most recently stored by onCreate or onResume; it is null before either
	 * has run.
	 */
	public static Atmosphere getInstance() {	
		return atmosphere;
	}

	/**
	 * Values (0 or 1) of each scene's devices, indexed like the matching setApply arrays.
	 */
	private int [] applyOne;
	private int [] applyTwo;
	private int [] applyThree;
	private int [] applyFour;
	/**
	 * applybackup and setApplybackup hold a copy of the scene opened for editing, so Cancel can
	 * put it back.
	 */
	private int [] applybackup;
	private int [] setApplybackup;
	/**
	 * Layers are indexed by floor number; makeDO places each device into the layer of its floor.
	 */
	FrameLayout [] frameLayoutFloor = new FrameLayout[10]; /* one plan layer per floor, only the current one is visible */

	matchLight  matchLight = new matchLight();
	matchFloor matchFloor = new matchFloor();

	/**
	 * Creates the device-icon and dimming-level listeners here because onCreateView passes them to
	 * the views it builds in makeLight and makeDO.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		FragmentTabs f = FragmentTabs.getInstance() ;
		f.changeConnectionStatus() ;
        tcp_link = TCPLink.getInstance();
        atmosphere = this;
        TCPLink.currentView=3;
        FlayoutOnclick();
        LightOnclick();
        super.onCreate(savedInstanceState);
    }

    /**
     * Allocates fresh scene arrays on every view creation, then builds the views in an order with
     * dependencies: views are found first, the scaling ratio is set before buttons are sized,
     * floor layers exist before getDOInfo adds icons to them, and getDOInfo fills doInNowFloor
     * before initApply and _dynamicSet use it.
     */
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) 
    {
		v = inflater.inflate(R.layout.ehome_atmosphere, container, false);
		tcp_link = TCPLink.getInstance();
		
		ApplBtnCtrl=0;
		
		setApplyUse = new int [80];
				 
		setApplyOne = new int[20]; 
		
		setApplyTwo = new int[20]; 
		
		setApplyThree = new int[20];
		
		setApplyFour = new int[20];
		
		setApplybackup = new int[20];
	
		this.applyOne = new int [20];
		
		this.applyTwo = new int [20];
		
		this.applyThree = new int [20];
		
		this.applyFour = new int [20];
		
		this.applybackup = new int [20];

		
		// Built on the UI thread, so worker threads post results here. what 1 means a scene table
		// was requested; what 0 means a scene was run or saved.
		handler = new Handler() {
		public void handleMessage(Message msg) 
		{
			Log.v("Atmosphere","state:" + state );
			// Failure path: closes the progress dialog. A failed table request is retried while
			// getApplyDO_count stays below 3, so the first and second failures re-request, and the
			// third shows a toast instead.
			if( !state.equals("cmd ok") )
			{
				if (LinphoneActivity.getInstance() != null)
				{
					LinphoneActivity.getInstance().closeProgressDialog();
				}
				if( msg.what == 1 ) /* 1: scene info requested, 0: scene sent or run */
				{
					getApplyDO_count++ ;
					if ( getApplyDO_count < 3 )
				        getApplyDO( m_nowFloor ) ;
					else
				        Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
				}
				return;
			}
		
			switch(msg.what) 
				{
					case 0 :
					{
	
					}
					if ( LinphoneActivity.getInstance() != null )
						LinphoneActivity.getInstance().closeProgressDialog();
					
					break;
			
					// Successful table request: the retry counter resets, and initApply clears all
					// four scenes before they are rebuilt from the reply.
					case 1:	/* scene info of the current floor */
					{
						int setApplyDO_count = 0 ;
						int cnt = 0 ;
						getApplyDO_count = 0 ;
						initApply();

						// Reads the reply at most four times: cnt reaches 4 on the fourth null
						// read and the loop breaks, leaving getData null and skipping the parse.
						do
						{
					        tcp_link = TCPLink.getInstance();
					        getData = tcp_link.getSceneInfo() ;	
					        System.err.println("getSceneInfo getData="+getData ) ;
							cnt ++ ;
							if ( cnt > 3 )	break ;
						} while( getData == null ) ;
						if( getData!=null )
		                    {
		                        // Scene names sit at the start of each 41-slot block: 1, 42, 83
		                        // and 124.
		                        btnAtmosphereToOneL.setText(getData[1]);
		                        btnAtmosphereToTwoL.setText(getData[42]);
		                        btnAtmosphereToThreeL.setText(getData[83]);
		                        btnAtmosphereToFourL.setText(getData[124]);

		        	                // For each device position i on the floor, pair i of each
		        	                // scene is read at 2+2i plus 0, 41, 82 or 123. For example, i
		        	                // = 3 in scene 3 reads the tag at 90 and the value at 91. The
		        	                // tag is then looked up in the floor list, so the value lands
		        	                // at that tag's position, not at i; a tag of -1, a tag not on
		        	                // this floor or an unparsable slot is skipped.
		        	                for ( int i = 0 ; i < doInNowFloor.get( m_nowFloor ).size() ; i++ )
		                            	{
		                            		int  _index = i * 2 + 2;

		                            		try
		                            		{
		                            			setApplyDO_count = Integer.parseInt( getData[_index] );
		                            			if ( setApplyDO_count != -1 )
		                            			{
		                            				int _DOIndex = doInNowFloor.get( m_nowFloor ).indexOf(setApplyDO_count);
		                            				if ( _DOIndex >= 0 )
		                            				{
		    		                            		applyOne[ _DOIndex ] = Integer.parseInt( getData[_index+1] );
		    		                            		setApplyOne[ _DOIndex ] = 0;
		                            				}
		                            			}
		                            		} 
		                            		catch(Exception e) {} ;
		                                
				                		_index = i * 2 + 2+41;
											
	                            		try
	                            		{
	                            			setApplyDO_count = Integer.parseInt( getData[_index] );
	                            			if ( setApplyDO_count != -1 )
	                            			{
	                            				int _DOIndex = doInNowFloor.get( m_nowFloor ).indexOf(setApplyDO_count);
	                            				if ( _DOIndex >= 0 )
	                            				{
	    		                            		applyTwo[ _DOIndex ] = Integer.parseInt( getData[_index+1] );
	    		                            		setApplyTwo[ _DOIndex ] = 0;
	                            				}
	                            			}
	                            		}
	                            		catch(Exception e) {}
                            		
                            		
	                    		_index = i * 2 + 2+82;
				    
                            		try
                            		{
		                            	setApplyDO_count = Integer.parseInt( getData[_index] );
		                            	if ( setApplyDO_count != -1 )
		                            	{
		                            		int _DOIndex = doInNowFloor.get( m_nowFloor ).indexOf(setApplyDO_count);
		                            		if ( _DOIndex >= 0 )
		                            		{
 		                            			applyThree[ _DOIndex ] = Integer.parseInt( getData[_index+1] );
 		                            			setApplyThree[ _DOIndex ] = 0;
		                            		}
		                            	}
                            		}
                            		catch(Exception e) {}
                            		
	                    		_index = i * 2 + 2+123;

                            		try
                            		{
		                            	setApplyDO_count = Integer.parseInt( getData[_index] );
		                            	if ( setApplyDO_count != -1 )
		                            	{
		                            		int _DOIndex = doInNowFloor.get( m_nowFloor ).indexOf(setApplyDO_count);
		                            		if ( _DOIndex >= 0 )
		                            		{
		                            			applyFour[ _DOIndex ] = Integer.parseInt( getData[_index+1] );
		                            			setApplyFour[ _DOIndex ] = 0;
		                            		}
		                            	}
                            		}
                            		catch(Exception e) {}
		                            
		                        }
		                    
	                		// Rebuilds the editor rows and the device picker from the freshly
	                		// parsed arrays.
	                		initGetDataList() ;
		                    if ( applyScenen )	
		                    {
			    				useApplyDO( whichScene, 0 );
		                    	applyScenen = false ;
		                    }

							if( LinphoneActivity.getInstance() != null )
							{
								LinphoneActivity.getInstance().closeProgressDialog();
							}
		                }	
					}
					break;
					
					// Only closes the progress dialog.
					case 2 :
					{
						if ( LinphoneActivity.getInstance() != null )
						{
							LinphoneActivity.getInstance().closeProgressDialog();
						}
					}
					break;

				}

			// Passes the message to the base Handler after this class has handled it.
			super.handleMessage(msg);
		}
	};
	
		
			// View lookups must come first; every later step uses these fields.
			_findId();
			System.out.printf( "m_nowFloor=%d\n" , m_nowFloor ) ;
			// Only starts the request; the Handler parses the reply after this method returns, by
			// which time doInNowFloor exists.
			getApplyDO( m_nowFloor ) ;
			makeLight() ;
			// Recomputes ratio and sizes the main panels; getLayoutInfo below sizes the floor
			// buttons with it.
			initLayout();
			long _time = System.currentTimeMillis() ;
			System.err.println("MSGQ: Atmosphere getLayoutInfo diff time="+(_time-LinphoneActivity.intentConnecttime)) ;
			getLayoutInfo();
			// Must run before getDOInfo, because makeDO adds each icon into frameLayoutFloor of
			// its floor.
			makeFloorLayout();
			System.out.printf( "" ) ;
			
			int getDOinfo;
			// Asks for the device list with argument 0 and retries once with 1 if the first reply
			// is null; a second failure only shows a toast.
			getDOinfo = getDOInfo(0);
			
			if( getDOinfo < 0 )
			{
				Log.v("Atmosphere", "getDOInfo error"); 
					System.out.printf( "" ) ;
					getDOinfo = getDOInfo(1);
					if( getDOinfo < 0)
					{
						Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show(); 
					}						
			}
			
			// floor switching is only offered when the sub-function bit is enabled
			if ( ( LinphoneActivity.AppSubFuncMask[ 2 ] & 0x40 ) == 0 )
			{
				btnAtmosphereFloor.setBackgroundResource(R.drawable.e205_xxx);
			}
			else
				btnAtmosphereFloor.setOnClickListener(this);

			// Also resets isDOSingleSend and attaches the name-length watcher.
			initOnClick();

			// Needs doInNowFloor from getDOInfo; it indexes the current floor's list.
			initApply();
			// Must follow getDOInfo, which creates the row listener attached here.
			_dynamicSet();

		System.out.printf( "m_nowFloor=%d LayoutSize=%d \n" , m_nowFloor , LayoutSize ) ;
            	// A floor index remembered from an earlier view that is beyond the floor count
            	// falls back to floor 0. For example, with LayoutSize 2 and m_nowFloor 3 it
            	// becomes 0; with LayoutSize 0 it also becomes 0.
            	if ( (m_nowFloor+1) > LayoutSize )
            	{
                	m_nowFloor = 0;
            	}   
			matchFloor.match(m_nowFloor, m_nowFloor + 1, getActivity(),
					frameLayoutFloor[m_nowFloor]);
			frameLayoutFloor[m_nowFloor].setVisibility(View.VISIBLE);
			return v;
    }
	
	/**
	 * Failed scene-table requests in a row; the Handler retries while it is below 3 and resets it
	 * on success.
	 */
	int getApplyDO_count = 0 ;
	
	/**
	 * Last dimming-level toast, cancelled before the next one so quick taps do not queue messages.
	 */
	private Toast toast = null ;
	/**
	 * Restarts FragmentTabs with menu 3 selected, finishing the current activity; it does nothing
	 * unless is_refresh is set.
	 */
	public void refresh() {
		Log.v("Atmosphere", "refresh");
		if(is_refresh == 0) {
			return;
		}
		is_refresh = 0;
		Intent intent = new Intent();
		getActivity().finish();
		intent.setClass(getActivity(), FragmentTabs.class);
		FragmentTabs.menuInt = 3;
		startActivity(intent);
	}
	
	/**
	 * Returns at once when the fragment is not attached to an activity.
	 */
	public void refreshDoName()
	{
		Log.v("Atmosphere", "refreshDoName");
		
        if ( getActivity() == null )
            return;
        
        getActivity().runOnUiThread(new Runnable() {
            public void run() 
            {
            	
            }
        });
	}
	
	/**
	 * Posts updataDOInfo to the UI thread, because it changes icon views; it returns when the
	 * fragment is detached.
	 */
	public void refreshDoState()
	{
		Log.v("Atmosphere", "refreshDoState");
		
        if ( getActivity() == null )
            return;
        
        getActivity().runOnUiThread(new Runnable() {
            public void run() 
            {
				updataDOInfo() ;
            }
        });
	}

	/**
	 * Re-reads the device list with argument 1 and updates existing device objects in place by id.
	 * Ids outside 0 to 79, or without an object from getDOInfo, are skipped, and no new icons are
	 * created.
	 */
	public void updataDOInfo() 
	{	
		Log.v("Atmosphere", "updataDOInfo");
		tcp_link = TCPLink.getInstance();
		String[] doInfo = tcp_link.getDOInfo( 1 );
		if ( doInfo == null )
			return;
		for (int i=0;i < doInfo.length ;i++)
		{
			int id = Integer.parseInt(doInfo[i].split(",")[0]) ;
			if ( id >= 0 && id < DO.length && DO[id] != null )
			{
				DO[id].splitInfo( doInfo[i] ) ;
				DO[id].getIcon() ;
			}
		}
		
	}
	


/**
 * Creates 13 level buttons whose ids 0 to 12 are the levels runlightctrl receives. Ids 0 to 6 go
 * in the first row and 7 to 12 in the second. Screens narrower than 1280 pixels get fixed 40x50
 * buttons; wider ones are scaled, so ratio 1.4 gives 56x63 with side margins of 28.
 */
public void makeLight()
{
	DisplayMetrics _dm = new DisplayMetrics();
	getActivity().getWindowManager().getDefaultDisplay().getMetrics(_dm);
	
	int heightPixels = _dm.heightPixels;
	int widthPixels = _dm.widthPixels;
	
	ratio = (heightPixels*0.7)/377;
	
	
	System.err.println(""+ heightPixels ) ;
	System.err.println(""+ widthPixels ) ;
	System.err.println("-------------ratio="+ratio ) ;
	
	for(int i=0;i<=12;i++)
	{
		lightBtn[i] = new Button(getActivity());
		matchLight.match( lightBtn[i] , i ) ;
		lightBtn[i].setId(i);
		lightBtn[i].setOnClickListener(AtmosphereLightOnclick);
		ViewGroup.LayoutParams _btn;
		if( widthPixels < 1280 )
		{
			_btn = new LinearLayout.LayoutParams( 40 , 50 );
		}
		else
		{
			_btn = new LinearLayout.LayoutParams( (int) (40.0*ratio) , (int) (45.0*ratio) );
		}
		int margins = (int) (20 * ratio);	
		((LinearLayout.LayoutParams)_btn).setMargins(margins, 5, margins, 10); 
		if( i <= 6){
			AtmosphereMidEditLight.addView( lightBtn[i] , _btn );
		
		}else{
			AtmosphereMidEditLight1.addView( lightBtn[i] , _btn );
		}
		lightBtn[i].setPadding(0 , 0 , 15 , 0);
	}
	// Both rows stay hidden until whichSpecialLightIcon opens the dimming panel.
	AtmosphereMidEditLight.setVisibility(View.INVISIBLE);
	AtmosphereMidEditLight1.setVisibility(View.INVISIBLE);

}


/**
 * Sizes the main panels from ratio. With ratio 1.4: plan and editor 746 wide, left bar 70, scene
 * zone 490, scene labels 245 and set buttons 122. The height is 70% of the screen for all four
 * panels.
 */
public void initLayout()
{
	DisplayMetrics _dm = new DisplayMetrics();
	getActivity().getWindowManager().getDefaultDisplay().getMetrics(_dm);
	
	int heightPixels = _dm.heightPixels;
	int planHeight = (int) (heightPixels*0.7);
	
	ratio = (heightPixels*0.7) / 377;
	
	ViewGroup.LayoutParams midLayouts	=	AtmosphereMidPlan.getLayoutParams();
	ViewGroup.LayoutParams leftLayouts	=	AtmosphereLeftBar.getLayoutParams();
	ViewGroup.LayoutParams projectLayouts	=	AtmosphereMidProtectzonebg2.getLayoutParams();
	ViewGroup.LayoutParams setLayouts	=	atmosphereset.getLayoutParams();
	ViewGroup.LayoutParams toOneTXTLayouts	=	btnAtmosphereToOneL.getLayoutParams();
	ViewGroup.LayoutParams toOneLayouts	=	btnAtmosphereToOneR.getLayoutParams();
	
	midLayouts.width	=	 (int)(533.0 * ratio) ;
	midLayouts.height	=	 planHeight;
	
	leftLayouts.width	=	(int)(50.0 * ratio) ;
	leftLayouts.height	=	planHeight;

	projectLayouts.width	=	(int)(350.0 * ratio) ;
	projectLayouts.height	=	planHeight;

	setLayouts.width	=	 (int)(533.0 * ratio)  ;
	setLayouts.height	=	planHeight;
	
	toOneTXTLayouts.width	=	projectLayouts.width/2  ;
	toOneLayouts.width	=	toOneTXTLayouts.width/2  ;

	AtmosphereMidPlan.setLayoutParams( midLayouts );
	AtmosphereLeftBar.setLayoutParams( leftLayouts );
	AtmosphereMidProtectzonebg2.setLayoutParams( projectLayouts );
	atmosphereset.setLayoutParams( setLayouts );
	btnAtmosphereToOneL.setLayoutParams( toOneTXTLayouts );
	btnAtmosphereToTwoL.setLayoutParams( toOneTXTLayouts );
	btnAtmosphereToThreeL.setLayoutParams( toOneTXTLayouts );
	btnAtmosphereToFourL.setLayoutParams( toOneTXTLayouts );
	btnAtmosphereToOneR.setLayoutParams( toOneLayouts );
	btnAtmosphereToTwoR.setLayoutParams( toOneLayouts );
	btnAtmosphereToThreeR.setLayoutParams( toOneLayouts );
	btnAtmosphereToFourR.setLayoutParams( toOneLayouts );
	
	ViewGroup.LayoutParams		_AtmosphereMidEditLight = AtmosphereMidEditLight.getLayoutParams();
	ViewGroup.LayoutParams		_AtmosphereMidEditLight1 = AtmosphereMidEditLight1.getLayoutParams();

	// Scales the current layout heights, so calling this method more than once per created view
	// would scale them again.
	_AtmosphereMidEditLight.height = (int) (_AtmosphereMidEditLight.height * ratio);
	_AtmosphereMidEditLight1.height = (int) (_AtmosphereMidEditLight1.height * ratio);
	AtmosphereMidEditLight.setLayoutParams(_AtmosphereMidEditLight);
	AtmosphereMidEditLight1.setLayoutParams(_AtmosphereMidEditLight1);

	/* floor */
	ViewGroup.LayoutParams AtmosphereMidFloorLayoutTop = AtmosphereMidFloorTop.getLayoutParams();
	ViewGroup.LayoutParams AtmosphereMidFloorLayoutBottom = AtmosphereMidFloorBtm.getLayoutParams();

	AtmosphereMidFloorLayoutTop.height = (int) (AtmosphereMidFloorLayoutTop.height * ratio);
	AtmosphereMidFloorLayoutBottom.height = (int) (AtmosphereMidFloorLayoutBottom.height * ratio);

	AtmosphereMidFloorTop.setLayoutParams(AtmosphereMidFloorLayoutTop);
	AtmosphereMidFloorBtm.setLayoutParams(AtmosphereMidFloorLayoutBottom);
	
}


/**
 * Returns 0 when the tap should send the device state at once, or 1 when the dimming panel opens
 * instead. Icon type 6 flips state 1 to 0 or 0 to 1 and swaps its drawable; types 7 to 9 set state
 * 1; any other type opens the panel for this device.
 */
public int whichSpecialLightIcon ( int _nowSpecialLight ,int iconType)
{	
		
	int state = DO[_nowSpecialLight].getCurrState();
	int _iconType = DO[_nowSpecialLight].getIconType() ;

	
	switch (_iconType)
	{
		case 6: // on/off light
		{
			if (state == 1)
			{
				DO[_nowSpecialLight].setCurrState("0");
				DO[_nowSpecialLight].getImg().setBackgroundResource(R.drawable.g209_lightoff);
			}
			else
			if (state == 0)
			{
				DO[_nowSpecialLight].setCurrState("1");
				DO[_nowSpecialLight].getImg().setBackgroundResource(R.drawable.g209_lighton);
			}
			return 0 ;
		}

		case 7:
		{
			DO[_nowSpecialLight].setCurrState("1");
			return 0 ;
		}

		case 8:
		{
			DO[_nowSpecialLight].setCurrState("1");
			return 0 ;
		}
		
		case 9:
		{
			DO[_nowSpecialLight].setCurrState("1");
			return 0 ;
		}

		default:
		{
			// Remembers the device so level taps in the panel reach it through LightOnclick.
			nowSpecialLight = _nowSpecialLight ;

			frameLayoutFloor[m_nowFloor].setVisibility(View.INVISIBLE);
			AtmosphereMidEdit.setVisibility(View.VISIBLE); 
			AtmosphereMidEditLight.setVisibility(View.VISIBLE);
			AtmosphereMidEditLight1.setVisibility(View.VISIBLE);
			AtmosphereMidEdit.setBackgroundResource(R.drawable.floor);
			// The panel is 533 by 104 scaled units, pinned to the bottom of the plan area while
			// the floor layer is hidden.
			RelativeLayout.LayoutParams layoutParams = new  RelativeLayout.LayoutParams((int) (533.0*ratio), (int) (104.0*ratio));
			AtmosphereMidEdit.setLayoutParams(layoutParams);
			
			layoutParams = (RelativeLayout.LayoutParams) AtmosphereMidEdit.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, AtmosphereMidPlan.getId());
			
			AtmosphereMidEdit.setLayoutParams(layoutParams);	
		}
			return 1 ;		
	}

}

/**
 * Level 12 closes the dimming panel and re-reads device states from the link. Levels 0 to 11
 * become the device's state, redraw its icon, show a toast and send the state. For example, level
 * 7 stores state "7" and shows 70%.
 */
public void runlightctrl( int DONO , int LightClickIdx )
{
	if (  LightClickIdx == 12 )
	{
		isModifyingSpecialLight =false;

		frameLayoutFloor[m_nowFloor].setVisibility(View.VISIBLE);
		AtmosphereMidEdit.setVisibility(View.INVISIBLE);
		AtmosphereMidEditLight.setVisibility(View.INVISIBLE);
		AtmosphereMidEditLight1.setVisibility(View.INVISIBLE);
	
		refreshDoState();
	}
	else
	{
		
		DO[DONO].setCurrState( String.valueOf( LightClickIdx ) ) ;
		String statestr = "" ; 
		matchLight.match( DO[DONO].getImg(), LightClickIdx );

		switch (LightClickIdx)
		{
			case 11: 
			{
				statestr = "" ;
			}
			break;
			    
			case 10:
			{
			
				statestr = " 100% " ;
			}
			break;
			
			case 9:
			{
				statestr = " 90% " ;
			}
			break;
	
			case 8:
			{
			    statestr = " 80% " ;
			}
			break;
			
			case 7:
			{
			    statestr = " 70% " ;
			}
			break;
			
			case 6:
			{
			    statestr = " 60% " ;
			}
			break;
			
			
			case 5:
			{
			    statestr = " 50% " ;
			}
			break;
			
			case 4:
			{
			    statestr = " 40% " ;
			}
			break;
			
			case 3:
			{
			    statestr = " 30% " ;
			}
			break;
			
			case 2:
			{
			    statestr = " 20% " ;
			}
			break;
			
			case 1:
			{
			    statestr = " 10% " ;
			}
			break;
			
			
			case 0:
			{
		    	statestr = " Off " ;
			}
			break;
			
		
		}

		if ( toast != null )
		{
			toast.cancel() ;
		}
		toast = Toast.makeText(getActivity(), statestr , Toast.LENGTH_SHORT) ;
		toast.show();
		// Sends only this device, using the state stored just above.
		setSingleDO( DO , DONO );
	}
}

/**
 * Dimming-button listener; the button id is the level passed to runlightctrl for the device held
 * in nowSpecialLight.
 */
public void LightOnclick()
{

	AtmosphereLightOnclick = new View.OnClickListener() {

		public void onClick(View v) {
			LinphoneActivity.mp.start();
			
			int currLightID = v.getId();
			runlightctrl( nowSpecialLight , currLightID ) ;
		}

	};
	
	
}

/**
 * The index is the tapped icon's id, which makeDO sets to the device tag, so it must match the
 * device's slot in DO.
 */
public void decideDO( int index )
{
	if( isDOSingleSend == false )
        {
          	if ( whichSpecialLightIcon ( index , DO[index].getIconType() ) == 0 )
            	{
            		setSingleDO(DO, index);
            	}            
        }
}

/**
 * LayoutSize becomes the number of floor entries, or 0 when there is no reply. A button is built
 * for each floor up to 10, and both floor rows are hidden again after each one so the picker stays
 * closed until the floor button opens it.
 */
public void getLayoutInfo() /*get list of floor*/
{
	String[] layoutInfo = tcp_link.getLayoutInfo() ;	
	
	if( layoutInfo!= null )
	{
		LayoutSize = layoutInfo.length ;
	}
	else
	{
		LayoutSize = 0 ;
	}
	System.out.printf( "m_nowFloor=%d LayoutSize=%d t0\n" , m_nowFloor , LayoutSize ) ;
	Log.v("Atmosphere", "LayoutSize:"+LayoutSize);
		
	for( int i=0; i < LayoutSize && i < Layout.length ; i++ )
	{			
		Layout[i] = new EHomeLayout();
		Layout[i].splitInfo( layoutInfo[i] ) ;
		makeLayout(i, Layout[i]);
		AtmosphereMidFloorTop.setVisibility(View.INVISIBLE);
		AtmosphereMidFloorBtm.setVisibility(View.INVISIBLE);
	}
}

/**
 * The button id is the floor index, which AtmosphereLayoutOnclick stores as the new current floor.
 * Floors 0 to 4 go in the top row and the rest in the bottom row, each 100 by 50 scaled units.
 */
public void makeLayout(int layoutId, EHomeLayout Layout) 	/*handle floor*/
{
	layoutBtn[layoutId] = new Button( getActivity() );
	layoutBtn[layoutId].setText(Layout.getName());
	layoutBtn[layoutId].setTextSize(14);
	layoutBtn[layoutId].setBackgroundColor(Color.TRANSPARENT);
	layoutBtn[layoutId].setId(layoutId);
	layoutBtn[layoutId].setPadding(1, 1, 1,1);
	layoutBtn[layoutId].setOnClickListener(AtmosphereLayoutOnclick);
	
	if( layoutId < 5)
	{
		AtmosphereMidFloorTop.addView( layoutBtn[layoutId] , (int) (100.0*ratio) , (int) (50.0*ratio)  );
	}
	else{
		AtmosphereMidFloorBtm.addView( layoutBtn[layoutId] , (int) (100.0*ratio) , (int) (50.0*ratio)  );
	}
}

/**
 * Returns -1 when the device list is null and 1 otherwise. Each entry becomes a device object at
 * its id and gets an icon on its floor layer. Its name is replaced by the first DO10_info entry
 * with the same id. Afterwards doInNowFloor is rebuilt for floors 0 to 9.
 */
public int getDOInfo( int allinfo )
{
	String[] doInfo;
	String[] stateInfo;
	
	int getDOinfo = 1;
	
	tcp_link = TCPLink.getInstance();
	doInfo = tcp_link.getDOInfo( allinfo );
	if (doInfo == null)
		{
			System.err.println("Atmosphere getDOInfo state error");
			getDOinfo = -1;
		}
	else
	{
		Log.v("Atmosphere", "getDOInfo length:"+doInfo.length);
	}
	list = new ArrayList<String>();
		stateInfo = tcp_link.DO10_info;
	if( doInfo != null )
	{
		for (int i=0;i < doInfo.length ;i++)
		{
			// The id is the first comma field; a non-numeric field throws NumberFormatException
			// out of this method, and ids outside 0 to 79 are skipped.
			int id = Integer.parseInt(doInfo[i].split(",")[0]) ;
			if ( id < 0 || id >= DO.length )
				continue;
			DO[id] = new EHomeDO(id);
			DO[id].splitInfo(doInfo[i]) ;  
			
			if( stateInfo != null )
			{
				for( int j = 0; j < stateInfo.length; j++)
				{
					int stateId = Integer.parseInt(stateInfo[j].split(",")[0]) ;
					if( (id == stateId) )
					{

						if( DO[id] != null )	DO[id].setName( stateInfo[j].split(",")[1] );
						break ;
					}					
				}
			}
			makeDO(DO[id]);
		}
	}
	doInNowFloor = new ArrayList < ArrayList<Integer> > () ;
	for( int i=0; i < 10 ; i++ )
	{
		ArrayList<Integer> tempArray = new ArrayList<Integer> ( 20 );
		doInNowFloor.add(tempArray);
	}
	// Scanning ids in ascending order makes each floor list ascending, which fixes the order of
	// rows and of the packed pairs in setApplyDO.
	for (int i = 0 ;i < DOSize ; i++ )
	{
		if ( DO[i] != null && DO[i].getAtLayout() >= 0 && DO[i].getAtLayout() < doInNowFloor.size() )
			doInNowFloor.get( DO[i].getAtLayout() ).add( DO[i].getTag() );
	}
	
	// Tapping a row's name cell opens the picker and records that cell's id for the item handler.
	AtmosphereListItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			LinphoneActivity.mp.start();
			
			
			lDO.setVisibility(v.VISIBLE);
			
			focusItem = (Integer)v.getId();
		}
	};
	
	// A value button's tag is the assigned device tag; onoff flips that device's value in the open
	// scene.
	AtmosphereBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			LinphoneActivity.mp.start();
				int btnId = v.getId();
				int DOIndex = ((Integer)v.getTag()).intValue();
				onoff(btnId, DOIndex, titleCheck );
		}
	};


	return getDOinfo;
}
/**
 * Finds the device's position in the current floor list. If it is there, marks the device as
 * included in scene _index and flips its value between 0 and 1; other values, unknown devices and
 * scene numbers outside 1 to 4 are left alone.
 */
public void onoff( int btnIndex , int DOIndex , int _index )
{
	
	  Log.v("DO[DOIndex].getStatus()","btnIndex : "+btnIndex +" DOIndex : "+DOIndex);

	 
	 int _DOIndex = doInNowFloor.get( m_nowFloor).indexOf(DOIndex);
	 if ( _DOIndex >= 0 )
	 {
		 switch( _index )
		 {
		 	case 1 : 
		 	{
		 		setApplyOne[ _DOIndex ] = 0;
		 		
		 		if( applyOne[ _DOIndex ] == 0)
				{
					applyOne[ _DOIndex ] = 1;
					btn[btnIndex].setText("");
				}
				else if( applyOne[ _DOIndex ] == 1)
				{
					applyOne[ _DOIndex ] = 0;
					btn[btnIndex].setText("");
				}
		 	}
		 	break;
		 	case 2:
		 	{
		 		setApplyTwo[ _DOIndex ] = 0;
		
		 		if( applyTwo[ _DOIndex ] == 0)
				{
					applyTwo[ _DOIndex ] = 1;
					btn[btnIndex].setText("");
				}
				else if( applyTwo[ _DOIndex ] == 1)
				{
					applyTwo[ _DOIndex ] = 0;
					btn[btnIndex].setText("");
				}
		 	}
		 	break;
		 	case 3:
		 	{
		 		setApplyThree[ _DOIndex ] = 0;
		 		if( applyThree[ _DOIndex ] == 0 )
				{
					applyThree[ _DOIndex ] = 1;
					btn[btnIndex].setText("");
				}
				else if( applyThree[ _DOIndex ] == 1)
				{
					applyThree[ _DOIndex ] = 0;
					btn[btnIndex].setText("");
				}
		 	}
		 	break;
		 	case 4:
		 	{
		 		setApplyFour[ _DOIndex ] = 0;
		 		if( applyFour[ _DOIndex ] == 0 )
				{
					applyFour[ _DOIndex ] = 1;
					btn[btnIndex].setText("");
				}
				else if( applyFour[ _DOIndex ] == 1)
				{
					applyFour[ _DOIndex ] = 0;
					btn[btnIndex].setText("");
				}
		 	}
		 	break;
		 	default:
		 	break;
		 }
	 }
}

/**
 * Wraps the icon and label in a container placed at the device's plan coordinates, moved by 242
 * and 120 and scaled by ratio, or divided by 1.32 and 1.45 when ratio is exactly 1. With ratio
 * 1.4, x = 300 and y = 200 become 81.2 and 112.
 */
public void makeDO(EHomeDO DO) 	/* DO handling */
{
	DO.init(this.getActivity());

	    FrameLayout frameDO = new FrameLayout( this.getActivity() ) ;
	   
	   FrameLayout.LayoutParams DOLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (65.0*ratio)); // set DO layout param
	   frameDO.setLayoutParams( DOLayout );
	   
	   /* set DO  text & postion */
	   
	   DO.getText().setText( DO.getName() );
	   DO.getText().setTextColor(Color.BLACK);
		
	   double _x , _y ;
	   if ( ratio != 1)
	   {
		   _x = (DO.getX() - 242) * ratio ;
		   _y = (DO.getY() - 120) * ratio ;
	   }
	   else
	   {
		   _x = (DO.getX() - 242) / 1.32 ;
		   _y = (DO.getY() - 120) / 1.45 ;
	   }

	   DO.getIcon() ;
	   
	   frameDO.setX( (float) _x );
	   frameDO.setY( (float) _y );
	   
	   // The icon's id carries the device tag, which FlayoutOnclick passes to decideDO.
	   DO.getImg().setId( DO.getTag() );

	   FrameLayout.LayoutParams framepraram = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		framepraram.gravity = Gravity.TOP;
		
		FrameLayout.LayoutParams textparam = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textparam.gravity = Gravity.BOTTOM;

	   frameDO.addView( DO.getImg() , framepraram );
	   frameDO.addView( DO.getText() , textparam );
	   
	   DO.getImg().setOnClickListener(AtmosphereFlayoutOnclick);

	   // A device whose floor is outside 0 to 9 gets an object but no icon on any layer.
	   if ( DO.getAtLayout() >= 0 && DO.getAtLayout() < frameLayoutFloor.length )
	   {
		   frameLayoutFloor[ DO.getAtLayout() ].addView(frameDO);
	   }
	   
}

/**
 * Adds 10 full-size hidden layers to the plan; the rest of the class shows only the current
 * floor's layer.
 */
public void makeFloorLayout()
{
	for(int i=0; i < frameLayoutFloor.length; i++)
	{
		frameLayoutFloor[i] = new FrameLayout(getActivity());
		frameLayoutFloor[i].setLayoutParams( new RelativeLayout.LayoutParams(  
				RelativeLayout.LayoutParams.MATCH_PARENT , RelativeLayout.LayoutParams.MATCH_PARENT ) );
		frameLayoutFloor[i].setVisibility(View.INVISIBLE);
		AtmosphereMidPlan.addView( frameLayoutFloor[i] );
	}	
}

/**
 * Builds the device-icon listener, which sends a tap to decideDO, and the floor-button listener,
 * which switches floors. The floor listener does not hide the old layer; the floor button already
 * hid it before opening the picker.
 */
public void FlayoutOnclick()
{
	tcp_link = TCPLink.getInstance();
	AtmosphereFlayoutOnclick = new View.OnClickListener() {

		public void onClick(View v) {
			LinphoneActivity.mp.start();
			
			int id = v.getId();
			
			Log.v("Atmosphere", "onClick id -> " + id);
			
		     decideDO(id); //setSingleDO
		}
	};
	
	AtmosphereLayoutOnclick = new View.OnClickListener() {

		public void onClick(View v) {
			LinphoneActivity.mp.start();
			
			int id = v.getId();  /* get now layout */
			
			m_nowFloor = id; /*change layout */
			
			// Clearing the table makes the run and set buttons refuse until the new floor's table
			// arrives.
			getData = null ;
			getApplyDO( m_nowFloor ) ;
			
			matchFloor.match( id , id+1 , getActivity() , frameLayoutFloor[ id ] );
			Log.v("Atmosphere","OnClickListener m_nowFloor:"+m_nowFloor);
			frameLayoutFloor[ id ].setVisibility(View.VISIBLE);
			AtmosphereMidFloor.setVisibility(View.INVISIBLE);
			AtmosphereMidFloorTop.setVisibility(View.INVISIBLE);
			AtmosphereMidFloorBtm.setVisibility(View.INVISIBLE);
			AtmosphereMidEdit.setVisibility(View.INVISIBLE);
			AtmosphereMidEditLight.setVisibility(View.INVISIBLE);
			AtmosphereMidEditLight1.setVisibility(View.INVISIBLE);
		}
	};
	
	
	
}
	
	public void _findId()
	{	
		btnAtmosphereToOneL =(TextView)v.findViewById(R.id.AtmosphereMidRightBtnToOneL );
		btnAtmosphereToOneR = (Button)v.findViewById(R.id.AtmosphereMidRightBtnToOneR ); //set
		btnAtmosphereToTwoL =(TextView)v.findViewById(R.id.AtmosphereMidRightBtnToTwoL );
		btnAtmosphereToTwoR = (Button)v.findViewById(R.id.AtmosphereMidRightBtnToTwoR ); //set
		btnAtmosphereToThreeL = (TextView)v.findViewById(R.id.AtmosphereMidRightBtnToThreeL );
		btnAtmosphereToThreeR = (Button)v.findViewById(R.id.AtmosphereMidRightBtnToThreeR ); //set
		btnAtmosphereToFourL = (TextView)v.findViewById(R.id.AtmosphereMidRightBtnToFourL );
		btnAtmosphereToFourR = (Button)v.findViewById(R.id.AtmosphereMidRightBtnToFourR ); //set

		btnAtmosphereFloor = (Button)v.findViewById(R.id.AtmosphereLeftBarFloor );
		btnAtmosphereEnsure = (ImageView)v.findViewById(R.id.AtmosphereMidSetBtnEnsure );
		btnAtmosphereCancel = (ImageView)v.findViewById(R.id.AtmosphereMidSetBtnCancel );
		btnAtmosphereTitle = (EditText)(v.findViewById(R.id.MidSetEditTitle));
		btnAtmosphereTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
		AtmosphereMidFloor = (TableLayout) v.findViewById(R.id.AtmosphereMidFloor);
		AtmosphereMidPlan =(RelativeLayout) v.findViewById(R.id.AtmosphereMidPlan);
		AtmosphereLeftBar =  (LinearLayout) v.findViewById(R.id.AtmosphereLeftBar);
		AtmosphereMidProtectzonebg2 =	(LinearLayout) v.findViewById(R.id.AtmosphereMidProtectzonebg2);
		
		AtmosphereMidEdit = (TableLayout) v.findViewById(R.id.AtmosphereMidEdit );
		AtmosphereMidEditLight = (LinearLayout) v.findViewById(R.id.AtmosphereMidEditLight);
		AtmosphereMidEditLight1 = (LinearLayout) v.findViewById(R.id.AtmosphereMidEditLight1); 
		// Temporary size; initLayout later replaces it with the scaled plan size.
		AtmosphereMidPlan.setLayoutParams(new RelativeLayout.LayoutParams(400, 300));
		atmosphereset =  (View) v.findViewById(R.id.includedset);
		AtmosphereMidSet = (LinearLayout) v.findViewById(R.id.AtmosphereList);
		AtmosphereScroll = (ScrollView)v.findViewById(R.id.AtmosphereMidSetMid);
		MidSetTextTitle = (TextView)v.findViewById(R.id.MidSetTextTitle);
		
		
		AtmosphereMidFloorTop = (LinearLayout)v.findViewById(R.id.AtmosphereMidFloorTop);
		AtmosphereMidFloorBtm = (LinearLayout)v.findViewById(R.id.AtmosphereMidFloorBtm);
	}
	
	/**
	 * Wires the fixed buttons to onClick and attaches a name watcher that only warns: a name over
	 * 6 bytes can still be typed, and Ensure rejects it.
	 */
	public void initOnClick()
	{
		btnAtmosphereEnsure.setOnClickListener(this);
		btnAtmosphereCancel.setOnClickListener(this);
		isDOSingleSend = false;
		btnAtmosphereToOneL.setOnClickListener(this);
		btnAtmosphereToOneR.setOnClickListener(this);
		btnAtmosphereToTwoL.setOnClickListener(this);
		btnAtmosphereToTwoR.setOnClickListener(this);
		btnAtmosphereToThreeL.setOnClickListener(this);
		btnAtmosphereToThreeR.setOnClickListener(this);
		btnAtmosphereToFourL.setOnClickListener(this);
		btnAtmosphereToFourR.setOnClickListener(this);
		AtmosphereScroll.setOnClickListener(this);
		btnAtmosphereTitle.setOnClickListener(this);

		btnAtmosphereTitle.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s,int start,int before,int count)
			{
				int strLength = getBytesStrLength( String.valueOf(btnAtmosphereTitle.getText()));
				Log.v("Atmosphere","str length:"+strLength);
				if ( strLength > 6 )
				{
					if ( Atmosphere_toast != null )
					{
						Atmosphere_toast.cancel() ;
					}
	        			Atmosphere_toast = Toast.makeText(getActivity(), "名稱長度限定最多6個字元", Toast.LENGTH_SHORT);
	        			Atmosphere_toast.show();
				}
			}
			public void afterTextChanged(Editable s){}
			public void beforeTextChanged(CharSequence s ,int start , int count ,int after){} 
		});
		
	}

	/**
	 * Shared across instances, so a new length warning cancels the one still showing.
	 */
	private static Toast Atmosphere_toast ; 
	
	/**
	 * Builds the 20 editor rows; the rows are reused and refilled by applyEdit. For example, row 5
	 * has name cell id 2005 and value button id 5.
	 */
	public void _dynamicSet() {

		for( int i = 0 ; i < 20 ; i++ )
		{

			LinearLayout ll = new LinearLayout(getActivity());
			ll.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ll.setOrientation(LinearLayout.HORIZONTAL);
			btn[i] = new Button(getActivity());
			editImageView[i] = new TextView(getActivity());
			editImageView[i].setText("");
			editImageView[i].setTextColor(Color.RED);
			editImageView[i].setBackgroundColor(Color.BLACK);
			editImageView[i].setId(i + 2000);
			btn[i].setId(i);
			btn[i].setText("");
			ll.addView( editImageView[i]);
			ll.addView(btn[i]);
		
			
			editImageView[i].setOnClickListener(AtmosphereListItemListener);
			AtmosphereMidSet.addView(ll);
		}	
	}
	
	
	/**
	 * Empties all 20 rows, then fills them in floor order with the devices included in the open
	 * scene and marks each as used in setApplyUse. count ends as the number of filled rows, and
	 * the picker is then narrowed to unused devices.
	 */
	public void applyEdit() 
	{
		count = 0;
		ArrayList <Integer> nowfloorDO = doInNowFloor.get( m_nowFloor );

		for( int i=0; i < btn.length; i++)
		{
			btn[i].setText("");
			btn[i].setOnClickListener( null );
			btn[i].setTag(null);
		}
		switch(titleCheck )
		{
			case 1:
				{
					for(int i = 0 ; i < nowfloorDO.size(); i++ )
					{
							int _DO = nowfloorDO.get(i).intValue() ;
							int _index = nowfloorDO.indexOf( _DO ) ;
						    if(setApplyOne[_index] == 0)
							{
						    	Log.v("applyEdit",""+_DO+",_index:"+_index) ;
								setApplyUse[_DO] = 0;
								
								editImageView[count].setText(DO[_DO].getName());
								btn[count].setTag( DO[_DO].getTag() );
								
								if(applyOne[ _index ]==0)
								{					
									btn[count].setText("");
								}
								else
								if(applyOne[ _index ]==1)
								{
									btn[count].setText("");
								}
								
								btn[count].setOnClickListener(AtmosphereBtnListener);
						        count++;
							}
					}
				}
				break;
			case 2:
				{

					for(int i=0; i < nowfloorDO.size(); i++)
					{
						int _DO = nowfloorDO.get(i).intValue() ;
						int _index = nowfloorDO.indexOf( _DO ) ;
					    if(setApplyTwo[_index] == 0)
						{
					    	setApplyUse[_DO] = 0;
							editImageView[count].setText(DO[_DO].getName());
							btn[count].setTag( DO[_DO].getTag() );
							if( applyTwo[_index] ==0)
							{					
								btn[count].setText("");
							}
							else if( applyTwo[_index] == 1)
							{
								btn[count].setText("");
							}
							btn[count].setOnClickListener(AtmosphereBtnListener);
					        count++;
						}
					}
				}
				break;
			case 3:
				{
					for(int i=0;i < nowfloorDO.size(); i++)
					{
						int _DO = nowfloorDO.get(i).intValue() ;
						int _index = nowfloorDO.indexOf( _DO ) ;
					    if(setApplyThree[_index] == 0)
						{
					    	setApplyUse[_DO] = 0;
							editImageView[count].setText(DO[_DO].getName());
							btn[count].setTag( DO[_DO].getTag() );
							if( applyThree[ _index ] == 0 )
							{					
								btn[count].setText("");
							}
							else if( applyThree[_index] == 1)
							{
								btn[count].setText("");
							}
							btn[count].setOnClickListener(AtmosphereBtnListener);
					        count++;
						}
					}
				}
				break;
			case 4:
				{
					for(int i=0;i < nowfloorDO.size() ; i++)
					{
						int _DO = nowfloorDO.get(i).intValue() ;
						int _index = nowfloorDO.indexOf( _DO ) ;
					    if(setApplyFour[_index] == 0)
						{
					    	setApplyUse[_DO] = 0;
					    	editImageView[count].setText(DO[_DO].getName());
							btn[count].setTag( DO[_DO].getTag() );

							if( applyFour[_index]==0)
							{					
								btn[count].setText("");
							}
							else if( applyFour[_index]==1)
							{
								btn[count].setText("");
							}
							btn[count].setOnClickListener(AtmosphereBtnListener);
					        count++;
						}
					}
				}
				break;
			default:
			break;
		}
		updatalistdata();
	}
	/**
	 * Clears all name cells and refills the picker with every device on the current floor after
	 * the empty first entry; applyEdit then removes the devices already used.
	 */
	public void initEditImageView()
	{	
		for(int i=0;i < editImageView.length ; i++)
		{
			editImageView[i].setText("");
			editImageView[i].setTextSize(18);
		}
		list.clear();
		list.add("");
		ArrayList <Integer> nowfloorDO = doInNowFloor.get( m_nowFloor );
		for(int i=0; i < nowfloorDO.size() ; i++ )
		{
			int index = nowfloorDO.get(i).intValue();
			if ( index > -1 )
				list.add( DO[ index ].getName() );
		}
	}
	
	/**
	 * Rebuilds the picker from the devices on the current floor that setApplyUse still marks as
	 * free (-1).
	 */
	public void updatalistdata() 
	{
		list.clear();
		list.add("");
		ArrayList <Integer> nowfloorDO = doInNowFloor.get( m_nowFloor );
		for(int i=0; i < nowfloorDO.size() ; i++ )
		{
			int index = nowfloorDO.get(i).intValue();
			if ( ( index > -1 ) && ( setApplyUse[index] == -1 ) )
				list.add( DO[ index ].getName() );
		}
	}

	/**
	 * Builds the picker adapter over list and handles a choice for the row in focusItem. It
	 * removes the row's previous device from the open scene and frees it. It then assigns the
	 * chosen device, marks it included and keeps its stored value.
	 */
	public void initGetDataList() 
	{
		
		initEditImageView();
		applyEdit();
		lDO = (ListView)v.findViewById(R.id.AtmospherelistView);
		lDO.setDividerHeight(20);
		final MyAdapter DataListView = new MyAdapter(list);
		lDO.setAdapter(DataListView);
		lDO.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> a, View v, int index, long id) 
			{
				int applyIndex;
				int _editDo = 0;
				String oldDoName = "" ;
				TextView tv = (TextView)Atmosphere.this.v.findViewById(focusItem);
				tv.setTextSize(18);
				Log.v("Atmosphere", "initGetDataList0:onItemClick");
				
				// Finds the chosen device by name; if names repeat on the floor, the last match is
				// used.
				for(int i=0;i < doInNowFloor.get( m_nowFloor).size() ; i++ )
				{ 
					if( DO[ doInNowFloor.get( m_nowFloor).get(i) ].getName().equals( list.get( index ) ) )
					{
						_editDo = doInNowFloor.get( m_nowFloor).get( i );
					}
				}

				// The tag is an Integer, so indexOf finds its position by value; an empty row has
				// a null tag and yields -1.
				applyIndex = doInNowFloor.get( m_nowFloor).indexOf( btn[focusItem-2000].getTag() );
				
				System.out.printf( "---onItemClick applyIndex=%d focusItem=%d\n" , 
						applyIndex , focusItem ) ;
				System.out.println( "---onItemClick btn[ focusItem - 2000 ].getTag()=" 
						+ btn[ focusItem - 2000 ].getTag() ) ;
				if ( ( btn[ focusItem - 2000 ].getTag() != null )&&( applyIndex >= 0 ) )
				{
					oldDoName = tv.getText().toString();
					tv.setText("");
					btn[focusItem - 2000].setText("");
					switch(titleCheck)
					{
						case 1:
						{
							setApplyOne[applyIndex] = -1;
							break;
						}
						case 2: 
						{
							setApplyTwo[applyIndex] = -1;
							break;
						}
						case 3:
						{
							setApplyThree[applyIndex] = -1;
							break;
						}
						case 4: 
						{
							setApplyFour[applyIndex] = -1;
							break;
						}
					}

					btn[focusItem - 2000].setOnClickListener( null ) ; 
				}

				// Frees the replaced device by name, taking the first device id with that name.
				if( oldDoName.length() > 0 )
				{
					for(int i=0; i < DOSize ; i++)
					{
						if( DO[ i ] != null )
						{
							Log.v("Atmosphere","initGetDataList:"+ String.valueOf(i)+" "+DO[ i ].getName() ) ;
							if(oldDoName.equals( DO[ i ].getName() ) )
							{
								setApplyUse[ i ] = -1;
								break;
							}
						}
					}
				}
				
				// Picking the empty first entry leaves the row empty after the old device was
				// removed.
				if( list.get(index).equals("") )
				{
					Log.v("Atmosphere","initGetDataList2:" + String.valueOf(DOSize));
				}
				else
				{
					btn[focusItem - 2000].setTag( DO[ _editDo ].getTag() );
					tv.setText( list.get(index) );
					
					int _applyIndex = (Integer) btn[focusItem - 2000].getTag();	
					applyIndex = doInNowFloor.get( m_nowFloor).indexOf( _applyIndex );
					setApplyUse[_applyIndex] = 0;
					if ( applyIndex >= 0 )
					{
						switch(titleCheck)
						{
						case 1:
							{
								Log.v("Atmosphere","setOnItemClickListener: index="+index+" focusItem="+focusItem+"   testIndex="+applyIndex);
								if( applyOne[applyIndex]==0 )					
								{
									btn[focusItem - 2000].setText("");
								}
								else if(applyOne[applyIndex] == 1)
								{
									btn[focusItem - 2000].setText("");
								}
								setApplyOne[applyIndex] = 0;
							}
							break;
							
						case 2: 
							{
								if( applyTwo[applyIndex] == 0 )
								{					
									btn[focusItem - 2000].setText("");
								}
								else if( applyTwo[applyIndex]==1)
								{
									btn[focusItem - 2000].setText("");
								}
								setApplyTwo[applyIndex] = 0;
							}
							break;
							
						case 3:
							{
								if( applyThree[applyIndex]==0)					
								{
									btn[focusItem - 2000].setText("");
								}
								else if( applyThree[applyIndex]==1 )
								{
									btn[focusItem - 2000].setText("");
								}
								setApplyThree[applyIndex] = 0;
							}
							break;
							
						case 4: 
							{
								if( applyFour[applyIndex]==0)					
								{
									btn[focusItem - 2000].setText("");
								}
								else if( applyFour[applyIndex] == 1)
								{
									btn[focusItem - 2000].setText("");
								}
								setApplyFour[applyIndex] = 0;
							}
							break;
								
						}
					}
					btn[focusItem - 2000].setOnClickListener( AtmosphereBtnListener ) ; 
				}

				// The adapter holds the same list object, so refilling it and notifying updates
				// the picker.
				updatalistdata() ;
				
				lDO.setVisibility( tv.INVISIBLE);
				DataListView.notifyDataSetChanged() ;		
			}
		});
	}
	
	/**
	 * Shows each name as a fresh black TextView; getItem returns the position, not the name.
	 */
	private class MyAdapter extends BaseAdapter{
		
		ArrayList<String> thisP = null;
		
		public MyAdapter(ArrayList<String> p)
		{
			thisP = p;
		}

		public int getCount() {
			
			return thisP.size();
		}

		@Override
		public Object getItem(int arg0) {
			
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) 
		{
			TextView tv = new TextView(getActivity());
			tv.setText( thisP.get(arg0) );
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(18);
			tv.setBackgroundColor(Color.TRANSPARENT);
			
		return tv;
		}
	}

	/**
	 * Encodes to UTF-8 and reads every byte back as one ISO-8859-1 character, so the length equals
	 * the UTF-8 byte count. "ABC" gives 3, and two CJK characters of 3 bytes each give 6, the
	 * limit.
	 */
	public static int getBytesStrLength( String s )
	{
		
		String _rs = "";
		try {
			_rs = new String(s.getBytes("UTF-8"),"iso-8859-1" );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return _rs.length() ;
	}

	/**
	 * Dispatches by view id. Set buttons open the editor, run buttons apply a scene, Ensure and
	 * Cancel close the editor, and the floor button opens the floor picker.
	 */
	public void onClick(View v) 
	{
		Log.v("Atmosphere", "onClick TCPLink.currentView:" + TCPLink.currentView);
		int id = v.getId();
		switch (id) {
			case R.id.MidSetEditTitle:
				{
					int strLength = getBytesStrLength( String.valueOf(btnAtmosphereTitle.getText()));
					Log.v("Atmosphere","btnAtmosphereTitle length:"+strLength  );
				}
				break;
			// Backs up scene 1, locks the other buttons, shows the editor with the current name
			// and re-requests the table. The reply's initGetDataList fills the rows; without a
			// loaded table it only re-requests.
			case R.id.AtmosphereMidRightBtnToOneR: //set
				{
					if(ApplBtnCtrl==1)
					break;
				       else if ( getData == null ){
				    	   Toast.makeText(getActivity(), "", Toast.LENGTH_LONG).show(); 
				    	   getApplyDO( m_nowFloor ) ;       	    	   
				    		return;
				    	   }
					LinphoneActivity.mp.start();
				
			    	// Taken before the reload replaces the arrays, so Cancel restores the state
			    	// from before the editor opened.
			    	for ( int _i=0 ; _i < 20 ; _i++ )
	                    {
	                    	setApplybackup[_i] = setApplyOne[_i];
	                    	applybackup[_i] = applyOne[_i];
	                    }
			    	ApplBtnCtrl = 1 ;
	
					AtmosphereMidPlan.setVisibility(View.INVISIBLE);
					AtmosphereMidFloor.setVisibility(View.INVISIBLE);
					AtmosphereMidEdit.setVisibility(View.INVISIBLE);
					atmosphereset.setVisibility(View.VISIBLE);
					
					titleCheck = 1;
					
					btnAtmosphereTitle.setText(getData[1]);
				
					getApplyDO( m_nowFloor ) ;
				}	
				break;
				
			case R.id.AtmosphereMidRightBtnToTwoR:	//set
			{
				if(ApplBtnCtrl==1)
				break;
			       else if ( getData == null ){
			    	   Toast.makeText(getActivity(), "", Toast.LENGTH_LONG).show(); 
			    	   getApplyDO( m_nowFloor ) ;       	    	   
			    		return;
			    	   }

			    	for ( int _i=0 ; _i < 20 ; _i++ )
                    {
                    	setApplybackup[_i] = setApplyTwo[_i];
                    	applybackup[_i] = applyTwo[_i];
                    }
				LinphoneActivity.mp.start();
				ApplBtnCtrl = 1 ;

				AtmosphereMidPlan.setVisibility(View.INVISIBLE);
				AtmosphereMidFloor.setVisibility(View.INVISIBLE);
				AtmosphereMidEdit.setVisibility(View.INVISIBLE);
				atmosphereset.setVisibility(View.VISIBLE);
				
				titleCheck = 2;				
				btnAtmosphereTitle.setText(getData[42]);
			
				getApplyDO( m_nowFloor ) ;
			}
				break;				
					
			case R.id.AtmosphereMidRightBtnToThreeR: //set
			{  
				if(ApplBtnCtrl==1)
					break;
			       else if ( getData == null ){
			    	   Toast.makeText(getActivity(), "", Toast.LENGTH_LONG).show(); 
			    	   getApplyDO( m_nowFloor ) ;       	    	   
			    		return;
			    	   }

			    	for ( int _i=0 ; _i < 20 ; _i++ )
                    {
                    	setApplybackup[_i] = setApplyThree[_i];
                    	applybackup[_i] = applyThree[_i];
                    }
			    	
				LinphoneActivity.mp.start();
				ApplBtnCtrl = 1 ;
				AtmosphereMidPlan.setVisibility(View.INVISIBLE);
				AtmosphereMidFloor.setVisibility(View.INVISIBLE);
				AtmosphereMidEdit.setVisibility(View.INVISIBLE);
				atmosphereset.setVisibility(View.VISIBLE);
				
				titleCheck = 3;
				
				btnAtmosphereTitle.setText(getData[83]);
			
				getApplyDO( m_nowFloor ) ;
			}
				break;
							
			case R.id.AtmosphereMidRightBtnToFourR: //set
			{  
				if(ApplBtnCtrl==1)
					break;
			       else if ( getData == null ){
			    	   Toast.makeText(getActivity(), "", Toast.LENGTH_LONG).show(); 
			    	   getApplyDO( m_nowFloor ) ;       	    	   
			    		return;
			    	   }

			    	for ( int _i=0 ; _i < 20 ; _i++ )
                    {
                    	setApplybackup[_i] = setApplyFour[_i];
                    	applybackup[_i] = applyFour[_i];
                    }

			    	
				LinphoneActivity.mp.start();
				ApplBtnCtrl = 1 ;
				AtmosphereMidPlan.setVisibility(View.INVISIBLE);
				AtmosphereMidFloor.setVisibility(View.INVISIBLE);
				
				AtmosphereMidEdit.setVisibility(View.INVISIBLE);
				atmosphereset.setVisibility(View.VISIBLE);
				
				titleCheck = 4;
				
				btnAtmosphereTitle.setText(getData[124]);
				
				getApplyDO(m_nowFloor);
			}

			break;
			
			// Runs scene 1 on the current floor, subject to the one-second wait in useApplyDO.
			case R.id.AtmosphereMidRightBtnToOneL:
				{  
					if(ApplBtnCtrl==1)
					break;

					if( getData == null )
					{
						Toast.makeText(getActivity(), "", Toast.LENGTH_LONG).show();
						return ; 
					}

					LinphoneActivity.mp.start();
					whichScene = 1 ;
					useApplyDO(whichScene,1);
				}
				break;
				
			case R.id.AtmosphereMidRightBtnToTwoL:
				{  
					if(ApplBtnCtrl==1)
					break;

					if( getData == null )
					{
						Toast.makeText(getActivity(), "", Toast.LENGTH_LONG).show();
						getApplyDO( m_nowFloor ) ;
						return; 
					}

					LinphoneActivity.mp.start();
					whichScene = 2 ;
					useApplyDO(whichScene,1);

				}
				break;
				
			case R.id.AtmosphereMidRightBtnToThreeL:
				{  
					if(ApplBtnCtrl==1)
					break;

					if( getData == null )
					{
						Toast.makeText(getActivity(), "", Toast.LENGTH_LONG).show();
						getApplyDO( m_nowFloor ) ;
						return; 
					}

					LinphoneActivity.mp.start();
					whichScene = 3 ;
					useApplyDO(whichScene,1);

				}
				break;
				
			case R.id.AtmosphereMidRightBtnToFourL:
				{  
					if(ApplBtnCtrl==1)
					break;

					if( getData == null )
					{
						Toast.makeText(getActivity(), "", Toast.LENGTH_LONG).show();
						getApplyDO( m_nowFloor ) ;
						return ; 
					}
						
					LinphoneActivity.mp.start();
					whichScene = 4 ;
					useApplyDO(whichScene,1);
				}
				break;
				
		// Closes the editor and copies the backup into the scene that was open, then re-reads
		// device states and shows the floor layer again.
		case R.id.AtmosphereMidSetBtnCancel:
				{	
					ApplBtnCtrl = 0;

					LinphoneActivity.mp.start();
						
					atmosphereset.setVisibility(View.INVISIBLE);
					AtmosphereMidPlan.setVisibility(View.VISIBLE);
					TCPLink.currentView=3;
					int _i ;
					// restore the scene that was opened for editing
					switch ( titleCheck )
					{
						case 1 :
							for ( _i=0 ; _i < 20 ; _i++ )
							{
                            	setApplyOne[_i] = setApplybackup[_i];
                            	applyOne[_i] = applybackup[_i];
							}
							break ;

						case 2 :
							for ( _i=0 ; _i < 20 ; _i++ )
							{
                            	setApplyTwo[_i] = setApplybackup[_i];
                            	applyTwo[_i] = applybackup[_i];
							}
							break ;

						case 3 :
							for ( _i=0 ; _i < 20 ; _i++ )
							{
                            	setApplyThree[_i] = setApplybackup[_i];
                            	applyThree[_i] = applybackup[_i];
							}
							break ;
						case 4 :
							for ( _i=0 ; _i < 20 ; _i++ )
							{
                            	setApplyFour[_i] = setApplybackup[_i];
                            	applyFour[_i] = applybackup[_i];
							}
							break ;
					}

				       refreshDoState();
					frameLayoutFloor[m_nowFloor].setVisibility(View.VISIBLE);
				}
				break;
				
			// Rejects names over 6 bytes and an unloaded table. It then writes the floor into slot
			// 0 and the new name into the open scene's name slot and label, and sends all four
			// scenes.
			case R.id.AtmosphereMidSetBtnEnsure:
				{	
					int strLength = getBytesStrLength( String.valueOf(btnAtmosphereTitle.getText()));
					Log.v("Atmosphere","str length:"+strLength);
					if ( strLength > 6 )
					{
	        				Toast.makeText(getActivity(), "場景設定 名稱超過6個字元", Toast.LENGTH_LONG).show();
						return ;
					}
					if( getData == null )
					{
						Toast.makeText(getActivity(), "", Toast.LENGTH_LONG).show();
						return ; 
					}
					ApplBtnCtrl = 0;

					LinphoneActivity.mp.start();
						
					atmosphereset.setVisibility(View.INVISIBLE);
					AtmosphereMidPlan.setVisibility(View.VISIBLE);
					
					getData[0] = String.valueOf( m_nowFloor );
					switch(titleCheck)
					{
						case 1:
							getData[1] = String.valueOf(btnAtmosphereTitle.getText());
							btnAtmosphereToOneL.setText(String.valueOf(btnAtmosphereTitle.getText()));
							break;
						case 2:
							getData[42] = String.valueOf(btnAtmosphereTitle.getText());
							btnAtmosphereToTwoL.setText(String.valueOf(btnAtmosphereTitle.getText()));
							break;
						case 3:
							getData[83] = String.valueOf(btnAtmosphereTitle.getText());
							btnAtmosphereToThreeL.setText(String.valueOf(btnAtmosphereTitle.getText()));
							break;
						case 4:
							getData[124] = String.valueOf(btnAtmosphereTitle.getText());
							btnAtmosphereToFourL.setText(String.valueOf(btnAtmosphereTitle.getText()));
							break;
					}	
					// Sends all four scenes, not just the edited one, from the current arrays.
					setApplyDO();
					TCPLink.currentView=3;
					refreshDoState();
					frameLayoutFloor[m_nowFloor].setVisibility(View.VISIBLE);
				}
				break;
				
			// Hides the current floor layer and shows the floor picker pinned to the bottom of the
			// plan. It is 533 scaled units wide and a quarter of 70% of the screen height, so a
			// height of 754 gives 131.
			case R.id.AtmosphereLeftBarFloor:
				{
				
				if(ApplBtnCtrl==1)
				break;
				LinphoneActivity.mp.start();
					
					
					frameLayoutFloor[m_nowFloor].setVisibility(View.INVISIBLE);
					AtmosphereMidFloor.setVisibility(View.VISIBLE);
					AtmosphereMidFloorBtm.setVisibility(View.VISIBLE);
					AtmosphereMidFloorTop.setVisibility(View.VISIBLE);
					
					AtmosphereMidFloor.setBackgroundResource(R.drawable.floor);
					DisplayMetrics _dm = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay().getMetrics(_dm);
					int heightPixels = _dm.heightPixels;
					
					AtmosphereMidFloor.setLayoutParams(new RelativeLayout.LayoutParams( (int)(533*ratio), (int) (heightPixels*0.7)/4));
					
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) AtmosphereMidFloor.getLayoutParams();
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, AtmosphereMidPlan.getId());
					
					AtmosphereMidFloor.setLayoutParams(layoutParams);
				}
				break;
			default:
				break;
		}	
	}
	
	/**
	 * Marks every device as outside all four scenes with value 0 and frees all 80 devices for the
	 * picker.
	 */
	public void initApply()
	{
		for( int i=0; i < 20 ; i++ )
		{
         		setApplyOne[i] = -1;
			setApplyTwo[i] = -1;
			setApplyThree[i] = -1;
			setApplyFour[i] = -1;
			
			applyOne[i] = 0;
			applyTwo[i] = 0;
			applyThree[i] = 0;
			applyFour[i] = 0;
		}
		for( int i=0; i < 80 ; i++ )
		{
			setApplyUse[i] = -1;
		}

		ArrayList <Integer> nowfloorDO = doInNowFloor.get( m_nowFloor );
		for(int i=0  ; i < nowfloorDO.size(); i++ )
		{
			applyOne[i] = 0 ;
			applyTwo[i] = 0 ;
			applyThree[i] = 0 ;
			applyFour[i] = 0 ;
		}
	}

	/**
	 * Time of the last scene run in milliseconds, used for the one-second wait.
	 */
	long runscenetime = 0 ;
	/**
	 * With checktime nonzero, a run less than 1000 ms after the last one shows a busy toast and is
	 * dropped: runs at 0 ms and 1200 ms go ahead, and one at 600 ms does not. Icons of the devices
	 * included in the scene are redrawn from the scene's values before the run is sent.
	 */
	public void useApplyDO( int _i , int checktime )
	{
		if ( ( checktime != 0 )&&( System.currentTimeMillis() - runscenetime ) < 1000 )
		{
			Toast toast = Toast.makeText(getActivity(), "動作中 請稍後", Toast.LENGTH_SHORT) ;
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return ;
		}
		runscenetime = System.currentTimeMillis() ;
			
		ArrayList <Integer> nowfloorDO = doInNowFloor.get( m_nowFloor );
		switch( _i )
		{
			case 1 :
				btnAtmosphereTitle.setText(getData[1]);
				for(int j = 0 ; j < nowfloorDO.size() ; j++ )
				{
					int DO_Id = nowfloorDO.get(j).intValue();
					if( setApplyOne[ j ] != -1 )
					{
						DO[DO_Id].setCurrState( String.valueOf( applyOne[j]) );
						DO[DO_Id].getIcon() ;
						if (DO[DO_Id].getIconType() == 6 && DO[DO_Id].getCurrState() == 0)
						{
							DO[DO_Id].getImg().setBackgroundResource(R.drawable.g209_lightoff);
						}
						else if (DO[DO_Id].getIconType() == 6 && DO[DO_Id].getCurrState() == 1)
						{
							DO[DO_Id].getImg().setBackgroundResource(R.drawable.g209_lighton);
						}	
					}
				}
				break;
			case 2:
				btnAtmosphereTitle.setText(getData[42]);
				for( int j=0; j < nowfloorDO.size() ; j++ )
				{
					int DO_Id = nowfloorDO.get(j).intValue();
					if( (setApplyTwo[j] != -1) )
					{
						DO[DO_Id].setCurrState( String.valueOf( applyTwo[j] ) );
						DO[DO_Id].getIcon() ;
						if (DO[DO_Id].getIconType() == 6 && DO[DO_Id].getCurrState() == 0)
						{
							DO[DO_Id].getImg().setBackgroundResource(R.drawable.g209_lightoff);
						}
						else if (DO[DO_Id].getIconType() == 6 && DO[DO_Id].getCurrState() == 1)
						{
							DO[DO_Id].getImg().setBackgroundResource(R.drawable.g209_lighton);
						}	
					}
				}
				break;
			case 3:
				btnAtmosphereTitle.setText(getData[83]);
				for( int j=0; j < nowfloorDO.size() ; j++ )
				{
					int DO_Id = nowfloorDO.get(j).intValue();
					if( (setApplyThree[j] != -1) )
					{
						DO[DO_Id].setCurrState( String.valueOf( applyThree[j]) );
						DO[DO_Id].getIcon() ;
						if (DO[DO_Id].getIconType() == 6 && DO[DO_Id].getCurrState() == 0)
						{
						
							DO[DO_Id].getImg().setBackgroundResource(R.drawable.g209_lightoff);
						}
						else if (DO[DO_Id].getIconType() == 6 && DO[DO_Id].getCurrState() == 1)
						{

							DO[DO_Id].getImg().setBackgroundResource(R.drawable.g209_lighton);
						}	
					}
				}
				break;
			case 4:
				btnAtmosphereTitle.setText(getData[124]);
				for( int j=0; j < nowfloorDO.size() ; j++ )
				{
					int DO_Id = nowfloorDO.get(j).intValue();
					if( (setApplyFour[j] != -1) )
					{
						DO[DO_Id].setCurrState( String.valueOf(applyFour[j]) );
						DO[DO_Id].getIcon() ;
						if (DO[DO_Id].getIconType() == 6 && DO[DO_Id].getCurrState() == 0)
						{
							DO[DO_Id].getImg().setBackgroundResource(R.drawable.g209_lightoff);
						}
						else if (DO[DO_Id].getIconType() == 6 && DO[DO_Id].getCurrState() == 1)
						{
							DO[DO_Id].getImg().setBackgroundResource(R.drawable.g209_lighton);
						}	
					}
				}
				break;
			
			default:
				break;
		}

		// Stores the floor and scene in the link, then sends the command off the UI thread; the
		// what-0 message closes the progress dialog.
		tcp_link = TCPLink.getInstance();
		tcp_link.setRunScene( m_nowFloor , _i );

		new Thread( new Runnable()		{
		
			public void run() 
			{
				byte bs[] = { 0x26, 0 } ;
				tcp_link.clinent_to_Server_cmd_parse(bs);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Clears the table so buttons wait for the reply. On a worker thread it clears
	 * scene_info_state and sends the two bytes 36 and the floor index cast to a byte, keeping the
	 * reply string in state. After 100 ms it posts what 1, and the Handler reads the table.
	 */
	public void getApplyDO( final int index ) 
	{
		tcp_link = TCPLink.getInstance();
		getData = null ;
		try 
		{
			new Thread() {
		    public void run() 
		    {
				TCPLink.scene_info_state = false ;
				byte bs[] = new byte[2];
				bs[ 0 ] = 36 ;
	        		bs[ 1 ] = (byte) index ;

	        		state = tcp_link.clinent_to_Server_cmd_parse( bs );
				timeout=false;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {

				}
	    		handler.sendEmptyMessage(1);	
			    }
			}.start();
		}
		catch ( Exception e ) {e.printStackTrace();}
	}

	/**
	 * Packs the four scenes into 165 slots: floor, then for each scene its name and 20 pairs.
	 * Included devices fill the pairs first, in floor order, and the rest get "-1" and "0". With
	 * scene 2 including positions 1 and 4, slots 43-44 and 45-46 take those tags and values, and
	 * 47 to 82 are padding.
	 */
	public void setApplyDO() 
	{
		String[] _setData = new String[165];
		_setData[0] = getData[0] ;
		_setData[1] = getData[1] ;
		_setData[42] = getData[42] ;
		_setData[83] = getData[83] ;
		_setData[124] = getData[124] ;

		Log.v("Atmosphere test",_setData[124]);
        
        int countSetApplyOne = 0;
        int countSetApplyTwo = 0;
        int countSetApplyThree = 0;
        int countSetApplyFour = 0;
        int _i=0 , _index=0 ;
      
		
        for(_i=0;_i < setApplyOne.length ;_i++)
        {
        	 if(setApplyOne[_i] != -1)
        		{
        		 countSetApplyOne++;
        		}
        }
        for(_i=0;_i < setApplyTwo.length ;_i++)
        {
        	 if(setApplyTwo[_i] != -1)
        		{
        		 countSetApplyTwo++;
        		}
        }
        for(_i=0;_i < setApplyThree.length ;_i++)
        {
        	 if(setApplyThree[_i] != -1)
        		{
        		 countSetApplyThree++;
        		}
        }
        for(_i=0;_i < setApplyFour.length ;_i++)
        {
        	 if(setApplyFour[_i] != -1)
        		{
        		 countSetApplyFour++;
        		}
        }
        
        // Each pass takes the first still-included position and sets it back to -1, so after
        // packing all four setApply arrays hold only -1 until the next table load.
        for ( _i=0 ; _i < countSetApplyOne ; _i++ )
        	
        {
       		for(int j=0; j < setApplyOne.length ;j++)
        		{
			
        			if(setApplyOne[j]==-1)
        			continue ;
				_index = 2+ (2*_i);
				_setData[_index]=String.valueOf( doInNowFloor.get( m_nowFloor ).get( j ) );
				_setData[_index+1]=String.valueOf(applyOne[j]);
				setApplyOne[j] = -1;

				break;
			}
        }
        for ( _i=countSetApplyOne ; _i < 20; _i++ )
	 {
		 _index = 2+ (2*_i);
		 _setData[ _index ] = "-1";
		 _setData[ _index+1 ] = "0";
	 }
        for( _i = 0 ; _i < countSetApplyTwo ; _i++ )
        {
        	for(int j=0; j < setApplyTwo.length ;j++)
	{
		if(setApplyTwo[j]==-1)
		continue ;

			 _index =  41+ (2+2*_i);
			_setData[ _index ] = String.valueOf( doInNowFloor.get( m_nowFloor ).get( j ) );
                    _setData[ _index+1 ] = String.valueOf(applyTwo[j]);
			setApplyTwo[j] = -1;

                    break;
	}
        }
        for ( _i = countSetApplyTwo ; _i < 20 ; _i++ )
        {
        	 _index =  41+ (2+2*_i);
             _setData[_index] = "-1";
        	_setData[_index+1] = "0";
		
        }
        
        for ( _i=0 ; _i < countSetApplyThree ; _i++ )
        {
        	for(int j=0;j < setApplyThree.length ;j++)
            {
        		if(setApplyThree[j]==-1)
        			continue ;
	
        		_index = 82+(2+2*_i) ;
	
        		_setData[_index] = String.valueOf( doInNowFloor.get( m_nowFloor ).get( j ) );
        		_setData[_index+1] = String.valueOf(applyThree[j]);
        		setApplyThree[j] = -1;
        		break;
            }
        }
        for ( _i=countSetApplyThree ; _i < 20; _i++ )
        {
        		_index = 82+(2+2*_i) ;
        		_setData[_index] = "-1";
        		_setData[_index+1] = "0";
        	
        }
        
        for ( _i=0 ; _i < countSetApplyFour ; _i++ )
        {
        	for( int j=0; j < setApplyFour.length;j++ )
            {
        		if(setApplyFour[j]==-1)
        		continue ;

	      	_index = 123+(2+2*_i) ;

	      	_setData[_index]= String.valueOf( doInNowFloor.get( m_nowFloor ).get( j ) );
        		_setData[_index+1]=String.valueOf(applyFour[j]);
        		setApplyFour[j] = -1;

        		break;
               }
        }
        for ( _i=countSetApplyFour ; _i < 20; _i++ ) 
        {
        		_index = 123+( 2 + 2 * _i ) ;
        	
        		_setData[_index] = "-1";
        		_setData[_index+1] = "0";
        }

        tcp_link = TCPLink.getInstance();
        // Stores the packed table in the link, shows the progress dialog and sends the save
        // command on a worker thread; the what-0 message closes the dialog.
        tcp_link.setSceneInfo( _setData );

	if (LinphoneActivity.getInstance() != null)
	{
		LinphoneActivity.getInstance().ShowProgressDialog();
	}

        new Thread( new Runnable()
		{
		
			public void run() 
			{
				byte bs[] = new byte[2];
				bs[ 0 ] = 37 ;
				Log.v("TCP_protect",tcp_link.clinent_to_Server_cmd_parse(bs));
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Sends one device's state as "1", its tag and its current state. The reply is only logged; no
	 * Handler message is posted, so no progress dialog is involved.
	 */
	public void setSingleDO( EHomeDO[] DO , int DOId )
	{
		String [] DOstate = new String[3] ;
		DOstate[0] = "1" ;
		DOstate[1] = String.valueOf( DO[DOId].getTag() ) ;
		DOstate[2] = String.valueOf( DO[DOId].getCurrState() ) ;
		
		tcp_link = TCPLink.getInstance();
		tcp_link.setDOState( DOstate );
		new Thread( new Runnable()
		{
		
			public void run() 
			{
				byte bs[] = { 0x17, 0 };
				String state = tcp_link.clinent_to_Server_cmd_parse(bs);
				Log.v("setSingleDO",state);

			}
		}).start();
	}
	
	/**
	 * Shows a dialog titled "check data" with the given message and one button that only closes
	 * it.
	 */
	private void ShowMsgDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("check data");
		builder.setMessage(message);
		builder.setNeutralButton(
			"",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			}
		);
		builder.show();
	}
	
	/**
	 * Stores this fragment again as the shared instance and sets the link's current view to 3 each
	 * time the screen resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.v("Atmosphere","onResume");
		atmosphere = this;
		
        TCPLink.currentView=3;
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
