/*
 * Runs the settings screen of a TCP-linked home client. It fills server, account and SIP fields
 * from two SharedPreferences stores and writes checkbox and radio changes straight back to them. A
 * connect tap goes through tcpipconnect, which either asks LinphoneActivity to autoconnect or
 * tears the link down, and then a short-lived thread re-enables the button. Background work, such
 * as command queries to TCPLink and file-transfer callbacks, reports back by posting message codes
 * to two Handlers, which update the button, status text and community-dialog button on the main
 * thread. Much state is static so other classes can read and drive it, and onCreateView must run
 * before any method that posts to handler1 or touches the views.
 */
package org.linphone.ehome.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneActivity;
import org.linphone.R;
import org.linphone.ehome.network.TCPLink;

/**
 * Also acts as the click listener for the section buttons, the connect button, the file-reader and
 * community-dialog buttons, and the IP and port fields.
 */
public class Setting extends Fragment implements View.OnClickListener {
    private Button btnToMid1, btnToMid2;
    private LinearLayout SettingMid1, SettingMid2;
    private EditText editTextIp1, editTextPort1, userAccount, passwd,
            serverName;
    public Button btnConnect;
    private Button echoCalibrationButton;
    private Button EhomeFileReaderBtn;
    public static Button btnCommunityDialog;
    private TextView textVersionShow;
    private View v;
    /**
     * True while this screen treats the link as connected. tcpipconnect reads it to choose between
     * connecting and disconnecting, and both handlers set it from link results.
     */
    public static boolean switchConnectBtnState;
    /**
     * Reply string of the 0x11 query sent by checkConnectionButton. handler1 case 1 reads it, and
     * that message is only posted after the field is assigned.
     */
    private String connect_state;
    private TCPLink tcp_link = null;
    /**
     * Set to the last instance that ran onCreateView and returned by getInstance; nothing here
     * clears it when the fragment is destroyed.
     */
    public static Setting setting = null;
    private CheckBox videoSend;
    public Thread try_alive;
    private Handler handler1;
    /**
     * Re-enables btnConnect after a delay; onPause interrupts it so a sleeping thread skips the
     * re-enable.
     */
    private Thread ConnectButtonLockThread;
    /**
     * Text scale computed by initLayout on tablets; stays 1.0 otherwise.
     */
    private double ratio = 1.0f;
    /**
     * Full wake lock taken by refreshFileState on state 1 and released on state 0 or in onDestroy;
     * null means none is held.
     */
    PowerManager.WakeLock wakelock = null;

    /**
     * App-specific store for the server address, account, message mode, p2p and video flags.
     */
    private SharedPreferences ehome_pref;
    /**
     * Default store for the SIP proxy, user, password and port.
     */
    private SharedPreferences pref;
    EditText proxyHost, account, password, port;
    /**
     * handler1 code for the write-file toast, used both when posting and as a case label.
     */
    private static final int WriteFilename = 7;

    /**
     * Timer and task pair rebuilt on each refreshFileState(0); the task nulls both fields itself
     * when it finishes.
     */
    Timer mTimer = null;
    private TimerTask mTimerTask = null;
    /**
     * True while a file opening is in progress (handler1 case 8). It keeps handler1 case 1 from
     * enabling the community button and keeps the timer task looping.
     */
    private static boolean btnCommunityDialog_run = false;//-----------btnCommunityDialog默認動作
    /**
     * Whether onCreateView and onResume enable the community button; refreshFileState sets it true
     * only for state 0.
     */
    public static boolean btnCommunityDialog_show_state = false;
    public static TextView textShow;
    /**
     * Static, so the status line survives the view being recreated; onCreateView restores textShow
     * from it.
     */
    public static String connect_message = "";
    public static CheckBox MsgMode;

    /**
     * Shown only in the hidden CheckAliveTimeOut field by setValueByPreferences.
     */
    public static int checkAliveTimeOut = 30;
    /**
     * Stamped with System.currentTimeMillis() whenever handler1 receives code 99.
     */
    public static long check0x35time = 0;
    public static int run_check0x35cmd;

    public static int tcpLoginTimeout = 10;
    public static int sipCallTimeout = 120;
    /**
     * Text that refreshFileState puts into the status line on every call.
     */
    public static String get_state_message;

    /**
     * Main-thread handler fed by sendhandlerMessage and the community-dialog thread. Every message
     * first closes LinphoneActivity's progress dialog and refreshes its connection status. Code 0
     * switches the UI to connected, code 1 asks LinphoneActivity to check the connection and
     * clears the status text, and code 9 disables the community button.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // The two formatters build the prefix of the connected message. Only the first is
            // given a fixed time zone; the date part uses the device default zone.
            SimpleDateFormat sDateFormat = new SimpleDateFormat("");
            SimpleDateFormat sDateFormat1 = new SimpleDateFormat(
                    "yyyy / MM / dd");
            sDateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            String year1 = sDateFormat.format(new Date());
            String ymd = sDateFormat1.format(new Date());
            // Built as "ip:port" from the current field text for the connected message.
            String host_ehome_comnuniy = editTextIp1.getText().toString()
                    + ":" + editTextPort1.getText().toString();
            super.handleMessage(msg);
            System.err.printf("!!!!!!!!!!!!!!!!!handler handleMessage!!!!!!!!!!!!!!!!!\n");
            if (LinphoneActivity.getInstance() != null) {
                LinphoneActivity.getInstance().closeProgressDialog();
            }
            if (LinphoneActivity.getInstance() != null) {
                LinphoneActivity.getInstance().changeConnectionStatus();
            }
            System.err.printf("!!!!!!!!!!!!!!!!!msg.what=%d!!!!!!!!!!!!!!!!!\n", msg.what);
            switch (msg.what) {
                case 0:
                    // The connected UI is applied only while TCPLink.link_sw is set, so a code 0
                    // that arrives after the link dropped changes nothing.
                    if (TCPLink.getInstance().link_sw) {//--- 連線成功
                        // A successful link clears the reconnect flag that the disconnect branch
                        // of tcpipconnect sets.
                        TCPLink.reconnect = false;
                        connect_message = ymd + " " + year1 + " EHome( "
                                + host_ehome_comnuniy + "";
                        textShow.setText(connect_message);
                        switchConnectBtnState = true;//--- 切換連線鈕狀態
                        btnConnect.setText("");
                        btnCommunityDialog.setEnabled(true);//--- 開通訊視窗
                        // Message mode is locked while connected, because toggling it sends a
                        // command only at that moment.
                        MsgMode.setEnabled(false);//--- msg mode鍵
                    }
                    break;
                case 1:
                    if (LinphoneActivity.getInstance() != null) {
                        LinphoneActivity.getInstance().checkConnection();
                        connect_message = "";
                        textShow.setText(connect_message);
                    }
                    break;
                case 9:
                    btnCommunityDialog.setEnabled(false);//--- 留言鍵
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Returns null until some instance has run onCreateView.
     */
    public static Setting getInstance() {
        return setting;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Published before any view work so other classes can reach this instance through
        // getInstance.
        setting = this;
        Log.v("Setting", "onCreateView");
        // Records view number 4 in TCPLink, the same number refresh and updateInfoFromDialog store
        // in FragmentTabs.menuInt.
        TCPLink.currentView = 4;
        v = inflater.inflate(R.layout.ehome_setting, container, false);
        tcp_link = TCPLink.getInstance();//TCPLink class

        btnConnect = (Button) v.findViewById(R.id.btnConnect);//--- connect鍵
        btnConnect.setEnabled(true);
        btnConnect.setText("");//connect text
        btnToMid1 = (Button) v.findViewById(R.id.SettingToMid1);//--- 切換中1鍵
        btnToMid2 = (Button) v.findViewById(R.id.SettingToMid2);//--- 切換中2鍵
        echoCalibrationButton = (Button) v
                .findViewById(R.id.SettingEchoCalibrationButton);
        EhomeFileReaderBtn = (Button) v.findViewById(R.id.SettingEhomeFileReader);//filereader

        btnCommunityDialog = (Button) v.findViewById(R.id.SettingCommunityDialog);//--- 留言鍵
        // Restores the community button from the static flag, so its state survives the fragment
        // being recreated.
        if (btnCommunityDialog_show_state == false) {
            btnCommunityDialog.setEnabled(false);//--- 留言鍵狀態
        } else
            btnCommunityDialog.setEnabled(true);//--- 留言鍵狀態

        // Bits of AppMainFuncMask[1] control FragmentTabs widgets: 0x04 the connection indicator,
        // 0x08 Smallshield, 0x10 the three time texts; a cleared bit hides them. For example, 0x0C
        // hides only the time texts. FragmentTabs.getInstance() must be non-null here.
        if ((LinphoneActivity.AppMainFuncMask[1] & 0x04) == 0) {
            FragmentTabs.getInstance().connectionInFragment
                    .setVisibility(View.INVISIBLE);
        }
        if ((LinphoneActivity.AppMainFuncMask[1] & 0x08) == 0) {
            FragmentTabs.getInstance().Smallshield.setVisibility(View.INVISIBLE);
        }
        if ((LinphoneActivity.AppMainFuncMask[1] & 0x10) == 0) {
            FragmentTabs.getInstance().textTime1.setVisibility(View.INVISIBLE);
            FragmentTabs.getInstance().textTime2.setVisibility(View.INVISIBLE);
            FragmentTabs.getInstance().textView3.setVisibility(View.INVISIBLE);
        }

        btnToMid2.setVisibility(View.INVISIBLE);//--- 不顯示case2
        editTextIp1 = (EditText) v.findViewById(R.id.editTextIp1);//--- IP
        editTextIp1.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Only the IP field gets the watcher that restricts input to a dotted address.
        editTextIp1.addTextChangedListener(mTextWatcher);//Add text to watcher
        editTextPort1 = (EditText) v.findViewById(R.id.editTextPort1);//--- port
        editTextPort1.setImeOptions(EditorInfo.IME_ACTION_DONE);
        userAccount = (EditText) v.findViewById(R.id.editTextAccount1);//--- 帳號
        userAccount.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwd = (EditText) v.findViewById(R.id.editTextPasswd1);//---密碼
        passwd.setImeOptions(EditorInfo.IME_ACTION_DONE);
        //--- 版本安卓
        textVersionShow = (TextView) v.findViewById(R.id.button4);
        textVersionShow.setText(LinphoneActivity.Version + " (android : "
                + android.os.Build.VERSION.RELEASE + "");

        textShow = (TextView) v.findViewById(R.id.textShow);
        // Shows whatever status a previous instance or a handler left in the static message.
        textShow.setText(connect_message);
        SettingMid1 = (LinearLayout) v.findViewById(R.id.SettingMid1);
        SettingMid2 = (LinearLayout) v.findViewById(R.id.SettingMid2);
        serverName = (EditText) v.findViewById(R.id.editTextSipAccount1);
        btnToMid1.setOnClickListener(this);
        btnToMid2.setOnClickListener(this);
        echoCalibrationButton.setOnClickListener(this);
        btnConnect.setOnClickListener(this);
        EhomeFileReaderBtn.setOnClickListener(this);
        btnCommunityDialog.setOnClickListener(this);
        // The IP and port fields route to onClick too, which plays the click sound and then falls
        // through to the default branch.
        editTextIp1.setOnClickListener(this);
        editTextPort1.setOnClickListener(this);



        //--- checkAliveTimeOut
        View checkTimeoutLayout = v.findViewById(R.id.CheckAliveTimeOut);
        // The timeout field, the p2p radio group and the resolution buttons are hidden, but their
        // listeners are still attached below.
        checkTimeoutLayout.setVisibility(View.GONE);
        // Both preference stores come from FragmentTabs, so it must already exist when this view
        // is created.
        ehome_pref = FragmentTabs.getInstance().getEhomePreferences();
        pref = FragmentTabs.getInstance().getDefaultPreferences();
        RadioGroup radio = (RadioGroup) v.findViewById(R.id.SettingRadio);
        radio.setVisibility(View.GONE);
        RadioButton rb1 = (RadioButton) v.findViewById(R.id.SettingHighResolution);
        rb1.setVisibility(View.GONE);
        RadioButton rb2 = (RadioButton) v.findViewById(R.id.SettingLowResolution);
        rb2.setVisibility(View.GONE);
        MsgMode = (CheckBox) v.findViewById(R.id.SettingMsgMode);
        // The box is set before its listener is attached, so restoring the saved value neither
        // writes the preference nor sends a command.
        MsgMode.setChecked(LinphoneActivity.autosendMsg);
        // Checking stores pref_AutoMsg true. If already connected, it also sends command 0x64 with
        // a zero byte through TCPLink, marks a one-time send and clears TCPLink.m_msgreceivestate.
        // Unchecking only stores false.
        MsgMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    LinphoneActivity.autosendMsg = true;//--- 自動發送歷史訊息
                    ehome_pref.edit().putBoolean("pref_AutoMsg", true).commit();
                    if (LinphoneActivity.isConnected == true) {
                        tcp_link = TCPLink.getInstance();//--- tcp_link
                        if (tcp_link == null)
                            return;
                        Log.v("", "cmd=0x64 clinent_to_Server_cmd_parse");
                        tcp_link.clinent_to_Server_cmd_parse(new byte[]{0x64, 0});
                        LinphoneActivity.sendonetimeMsg = true;
                        TCPLink.m_msgreceivestate = false;
                    }
                } else {
                    LinphoneActivity.autosendMsg = false;//--- 自動發送歷史訊息 關閉
                    ehome_pref.edit().putBoolean("pref_AutoMsg", false).commit();
                }
                Log.v("Setting", "autosendMsg:"
                        + ehome_pref.getBoolean("pref_AutoMsg", false));
            }
        });
        // Selecting radioButton1 stores pref_is_p2p true and shows the p2p panel; radioButton2
        // stores false and hides it. Other ids are ignored.
        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                LinearLayout p2p_layout = (LinearLayout) v.findViewById(R.id.Setting2RightTop);
                switch (checkedId) {
                    case R.id.radioButton1:
                        ehome_pref.edit().putBoolean("pref_is_p2p", true).commit();    //--- 編輯pref_is_p2p 為 true
                        p2p_layout.setVisibility(View.VISIBLE);
                        break;
                    case R.id.radioButton2:
                        p2p_layout.setVisibility(View.INVISIBLE);
                        ehome_pref.edit().putBoolean("pref_is_p2p", false).commit();
                        break;
                    default:
                        break;
                }
            }
        });

        // The radio variable is reused for the resolution group, whose choice is written to
        // pref_video_high_resolution.
        radio = (RadioGroup) v.findViewById(R.id.SettingResolutionRadip);
        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.SettingHighResolution:
                        ehome_pref.edit().putBoolean("pref_video_high_resolution", true).commit();
                        break;
                    case R.id.SettingLowResolution:
                        ehome_pref.edit().putBoolean("pref_video_high_resolution", false).commit();
                        break;
                    default:
                        break;
                }
            }
        });
        videoSend = (CheckBox) v.findViewById(R.id.SettingSipVideoSend);
        videoSend.setVisibility(View.GONE);
        // The box is the inverse of the stored flag: checked writes pref_videoClose false and
        // unchecked writes true. The listener is attached before setValueByPreferences calls
        // setChecked, so restoring the value also writes it back.
        videoSend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    ehome_pref.edit().putBoolean("pref_videoClose", false).commit();
                } else {
                    ehome_pref.edit().putBoolean("pref_videoClose", true).commit();        //填入值true(關閉sip video)
                }
                Log.v("Setting", "videoSend" + ehome_pref.getBoolean("pref_videoClose", false));
            }
        });


        // Second main-thread handler, created per view. Codes: 0 forced disconnect, 1 result of
        // checkConnectionButton, 2 to 6 server refusal dialogs, 7 write-file toast, 8 open-file
        // start, 9 enable community button, 99 arrival of a 0x35 check.
        handler1 = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // Code 0 closes the link with argument 0, clears both connection flags and
                        // resets the button, message mode and status line; only the activity calls
                        // are null-guarded.
                        if (LinphoneActivity.getInstance() != null)
                            LinphoneActivity.getInstance().closetcp_link(0);
                        switchConnectBtnState = false;
                        System.out.println("TCPLink:Setting LinphoneActivity.isConnected false t12==========");
                        LinphoneActivity.isConnected = false;
                        if (FragmentTabs.getInstance() != null)
                            FragmentTabs.getInstance().changeConnectionStatus();//---change Fragment connection status
                        btnConnect.setText("");
                        MsgMode.setEnabled(true);//--- msg mode鍵
                        btnCommunityDialog.setEnabled(false);//--- 留言鍵
                        connect_message = "";
                        textShow.setText(connect_message);
                        break;
                    case 1:
                        // Any reply other than these three error strings is treated as a live
                        // connection.
                        if (connect_state.equals("cmd error") ||
                                connect_state.equals("link error") ||
                                connect_state.equals("no link")) {
                            LinphoneActivity.getInstance().closetcp_link(0);
                            switchConnectBtnState = false;
                            System.out.println("TCPLink:Setting LinphoneActivity.isConnected false t11==========");
                            LinphoneActivity.isConnected = false;
                            FragmentTabs.getInstance().changeConnectionStatus();
                            switchConnectBtnState = false;
                            btnConnect.setText("");
                            MsgMode.setEnabled(true);//--- msg mode鍵
                            btnCommunityDialog.setEnabled(false);//--- 留言鍵
                        } else {
                            FragmentTabs.getInstance().changeConnectionStatus();//--- change Fragment connection status
                            switchConnectBtnState = true;
                            btnConnect.setText("");
                            MsgMode.setEnabled(false);//--- msg mode鍵
                            // The community button is re-enabled only when no file opening is in
                            // progress.
                            if (btnCommunityDialog_run == false) {
                                btnCommunityDialog.setEnabled(true);//--- 留言鍵
                            }
                        }
                        break;
                    case 2:
                        FragmentTabs.getInstance().showLockServer("", "");
                        break;
                    case 3:
                        // The stored password field is cleared before FragmentTabs prompts for
                        // account and password again.
                        passwd.setText("");
                        FragmentTabs.getInstance().showAccountPassword();
                        break;
                    case 4:
                        FragmentTabs.getInstance().showrejectServer();
                        break;
                    case 5:
                        // Codes 5 and 6 reuse the lock-server dialog with a fixed message in its
                        // second argument.
                        FragmentTabs.getInstance().showLockServer("", "主機遠端登入已滿，請稍後再連線");
                        break;
                    case 6:
                        FragmentTabs.getInstance().showLockServer("",
                                "請將主機的遠端登入功能開啟");
                        break;
                    case 9:
                        btnCommunityDialog.setEnabled(true);
                        break;
                    case WriteFilename:
                        // Reads the ids that showWriteFilenameState stored just before posting
                        // this code.
                        LinphoneActivity.getInstance().showWriteFilenameStateToast(m_picture_id, m_package_id);
                        break;
                    case 8:
                        // Marks a file opening as running and disables the button until the timer
                        // task in refreshFileState posts code 9.
                        btnCommunityDialog.setEnabled(false);
                        btnCommunityDialog_run = true;
                        if (LinphoneActivity.getInstance() != null)
                            LinphoneActivity.getInstance().showOpenFilenameStateToast(OpenFilename, OpenFileState);
                        break;
                    case 99://--- check 0x35
                        // The time is recorded, and bits 0x01 and 0x02 of AppMainFuncMask[1]
                        // decide whether SmallHome and SmallMsg are shown again.
                        check0x35time = System.currentTimeMillis();
                        if ((LinphoneActivity.AppMainFuncMask[1] & 0x01) != 0) {
                            FragmentTabs.getInstance().SmallHome.setVisibility(View.VISIBLE);
                        }
                        if ((LinphoneActivity.AppMainFuncMask[1] & 0x02) != 0) {
                            FragmentTabs.getInstance().SmallMsg.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        };
        // The connection query runs asynchronously, and its result arrives later as handler1 code
        // 1, after the fields below have been filled.
        checkConnectionButton();
        setValueByPreferences(v);

        // When AppFunc_state is false, SmallHome and SmallMsg start hidden; handler1 code 99 can
        // show them again.
        if (LinphoneActivity.AppFunc_state == false && FragmentTabs.getInstance() != null)
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    FragmentTabs.getInstance().SmallHome.setVisibility(View.INVISIBLE);
                    FragmentTabs.getInstance().SmallMsg.setVisibility(View.INVISIBLE);
                }
            });
        return v;
    }

    /**
     * Reloads the settings tab by finishing the host activity and starting FragmentTabs with
     * menuInt 4; it does the same as updateInfoFromDialog.
     */
    public void refresh() {
        Log.v("Setting", "refresh");
        Intent in = new Intent();
        getActivity().finish();
        in.setClass(getActivity(), FragmentTabs.class);
        FragmentTabs.menuInt = 4;
        startActivity(in);
    }

    /**
     * Sends command 0x11 with a zero second byte on a new thread, because the TCPLink call returns
     * the reply string synchronously. It then posts code 1 so handler1 applies the result on the
     * main thread.
     */
    private void checkConnectionButton() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                tcp_link = TCPLink.getInstance();//TCPLink class
                if (tcp_link == null)
                    return;
                byte cmd = 0x11;
                byte data[] = new byte[2];
                data[0] = cmd;
                String ret = tcp_link.clinent_to_Server_cmd_parse(data);
                connect_state = ret;
                System.err.println("TCPLink:Setting----------checkConnectionButton");
                Message msg = new Message();
                msg.what = 1;
                handler1.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Tablets only. Scales the five text fields from 70 percent of the screen height over 377. For
     * example, a height of 1080 gives 756 / 377 ≈ 2.005, so the text size is (int)(2.005 * 15) =
     * 30.
     */
    private void initLayout() {
        if (LinphoneActivity.m_isTablet) {
            DisplayMetrics metric = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
            int height = metric.heightPixels; // 屏幕高度（像素）
            ratio = height * 0.7 / 377.0;
            editTextIp1.setTextSize((int) (ratio * 15));
            editTextPort1.setTextSize((int) (ratio * 15));
            userAccount.setTextSize((int) (ratio * 15));
            passwd.setTextSize((int) (ratio * 15));
            serverName.setTextSize((int) (ratio * 15));
        }
    }

    public void updateInfoFromDialog() {
        Log.v("Setting", "updateInfoFromDialog");
        Intent in = new Intent();
        getActivity().finish();
        in.setClass(getActivity(), FragmentTabs.class);
        FragmentTabs.menuInt = 4;
        startActivity(in);

    }

    /**
     * Fills every field from the two stores, with an empty string as the default for text. It runs
     * after the listeners are attached, so the setChecked calls below fire them.
     */
    private void setValueByPreferences(View v) {
        EditText timeoutcheckEditText = (EditText) v
                .findViewById(R.id.CheckAliveTimeOut);
        // Falls back to showing 30 if setting the timeout text throws.
        try {
            timeoutcheckEditText
                    .setText(String.valueOf(this.checkAliveTimeOut));
        } catch (Exception e) {
            e.printStackTrace();
            timeoutcheckEditText.setText(String.valueOf(30));
        }

        editTextIp1.setText(ehome_pref.getString("pref_ehome_ip", ""));
        editTextPort1.setText(ehome_pref.getString("pref_ehome_port", ""));
        userAccount.setText(ehome_pref.getString("pref_ehome_account", ""));
        passwd.setText(ehome_pref.getString("pref_ehome_passwd", ""));
        serverName.setText(ehome_pref.getString("pref_ehome_sip_name", ""));

        proxyHost = (EditText) v.findViewById(R.id.SettingSipProxyHostEdit);
        account = (EditText) v.findViewById(R.id.SettingSipAccount);
        password = (EditText) v.findViewById(R.id.SettingSipPasswd);
        port = (EditText) v.findViewById(R.id.door_ip_p2p);

        // The SIP fields come from the default store, unlike the server fields above.
        proxyHost.setText(pref.getString("pref_domain_key", ""));
        account.setText(pref.getString("pref_username_key", ""));
        password.setText(pref.getString("pref_passwd_key", ""));
        port.setText(pref.getString("pref_sip_port_key", ""));

        LinearLayout p2p_layout = (LinearLayout) v.findViewById(R.id.Setting2RightTop);

        RadioButton rb1 = (RadioButton) v.findViewById(R.id.radioButton1);
        RadioButton rb2 = (RadioButton) v.findViewById(R.id.radioButton2);
        // pref_is_p2p defaults to false, so a fresh install shows radioButton2 checked and the p2p
        // panel hidden.
        if (ehome_pref.getBoolean("pref_is_p2p", false)) {
            rb1.setChecked(true);
            rb2.setChecked(false);
            p2p_layout.setVisibility(View.VISIBLE);
        } else {
            rb1.setChecked(false);
            rb2.setChecked(true);
            p2p_layout.setVisibility(View.INVISIBLE);
        }

        // pref_videoClose defaults to true, so video send starts unchecked.
        if (ehome_pref.getBoolean("pref_videoClose", true)) {
            videoSend.setChecked(false);
        } else {
            videoSend.setChecked(true);
        }

    }

    /**
     * Toggles the link: when not connected it starts autoconnect with the four field values, and
     * otherwise it tears the link down and arms reconnect. The button is disabled at once and
     * re-enabled by ConnectButtonLockThread; the fragment must be attached, because getActivity()
     * is used without a check.
     */
    public void tcpipconnect() {
        LinphoneActivity.sendonetimeMsg = false;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                connect_message = "";
                textShow.setText(connect_message);
                btnConnect.setEnabled(false);
                MsgMode.setEnabled(false);//--- msg mode鍵
            }
        });
        tcp_link.gas_control = 0;
        ConnectButtonLockThread = new Thread() {
            // The state is captured when the thread is built, before the disconnect branch flips
            // it. The wait therefore matches the action taken: 2000 ms after a connect attempt,
            // 1000 ms after a disconnect.
            final boolean ConnectBtnState = switchConnectBtnState;

            public void run() {
                try {
                    if (!ConnectBtnState) {//--- 未連線狀態
                        Thread.sleep(2000);
                    } else {//--- 已連線
                        Thread.sleep(1000);
                    }
                    Setting.this.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            btnConnect.setEnabled(true);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            Log.v("Setting", "tcpipconnect switchConnectBtnState=" + switchConnectBtnState);
            if (!switchConnectBtnState) {
                // The connect branch sets autoconnect_flag, resets the reconnect counter and
                // passes mode 1. The UI moves to connected only later, through handler code 0 or
                // handler1 code 1.
                TCPLink.autoconnect_flag = true;
                TCPLink.reconnectcount = 0;
                LinphoneActivity.getInstance().autoconnect(editTextIp1.getText().toString(),
                        editTextPort1.getText().toString(),
                        userAccount.getText().toString(),
                        passwd.getText().toString(),
                        1);//--- 嘗試自動連線
                MsgMode.setEnabled(false);//--- msg mode鍵
            } else {
                // The disconnect branch clears both connection flags, closes the link with
                // argument 99 and resets btnCommunityDialog_run. Afterwards TCPLink.reconnect is
                // true and autoconnect_flag is false.
                switchConnectBtnState = false;
                LinphoneActivity.isConnected = false;
                System.out.println("TCPLink:Setting LinphoneActivity.isConnected false t10==========");
                FragmentTabs.getInstance().changeConnectionStatus();
                btnConnect.setText("");
                MsgMode.setEnabled(true);//--- msg mode鍵
                btnCommunityDialog.setEnabled(false);
                LinphoneActivity.getInstance().closetcp_link(99);
                connect_message = "";
                textShow.setText(connect_message);
                btnCommunityDialog_run = false;
                TCPLink.autoconnect_flag = false;
                TCPLink.reconnect = true;
                TCPLink.reconnectcount = 0;
                System.out.println("TCPLink.reconnect=" + TCPLink.reconnect);
            }
            // The lock thread is started on both the normal and the exception path, so btnConnect
            // is always re-enabled after the delay.
            ConnectButtonLockThread.start();
        } catch (Exception e) {
            Log.v("Setting", "tcpipconnect catch error");
            e.printStackTrace();
            ConnectButtonLockThread.start();
        }
    }

    /**
     * Safe to call from any thread because it posts to the UI thread, but it needs an attached
     * activity.
     */
    public void showToast(final String Toastmsg) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(Setting.this.getActivity(), Toastmsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View arg0) {
        // The click sound plays for every click, before the view id is examined.
        LinphoneActivity.mp.start();
        switch (arg0.getId()) {
            case R.id.SettingToMid1:
                SettingMid2.setVisibility(View.GONE);
                SettingMid1.setVisibility(View.VISIBLE);
                break;
            case R.id.SettingToMid2:
                SettingMid1.setVisibility(View.GONE);
                SettingMid2.setVisibility(View.VISIBLE);
                break;
            case R.id.SettingCommunityDialog:
                if (LinphoneActivity.isConnected == true) {
                    //---check file existence
                    File directory = Environment.getExternalStorageDirectory();
                    File ehomedir = new File(directory, "/ehome/floor/");
                    try {
                        ehomedir.mkdirs();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    new Thread(new Runnable() {
                        private String state;

                        public void run() {
                            state = tcp_link.clinent_to_Server_cmd_parse(new byte[]{0x44, 0});
                            Log.v("Setting", "SettingCommunityDialog state=" + state);
                            handler.sendEmptyMessage(9);

                        }
                    }).start();
                }
                break;
            case R.id.SettingEhomeFileReader://開網路相簿
                try {
                    // Starts another app's activity by explicit package and class name; if it is
                    // not installed, the exception is caught and only printed.
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.setClassName("com.ehome.filereader",
                            "com.ehome.filereader.Ehome_File_Reader");
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btnConnect: // btnConnect 連線鈕
                Log.v("Setting", "onClick  R.id.btnConnect");
                // Without LinphoneActivity.licence, no connection is attempted and the refusal
                // text goes to the status line and a long toast.
                if (LinphoneActivity.licence) {
                    this.tcpipconnect();
                } else {
                    connect_message = "時間已超過,無法連線使用";
                    textShow.setText(connect_message);
                    Toast.makeText(getActivity(), connect_message, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Touches a view directly, so it must be called on the UI thread; refreshFileState posts it
     * there.
     */
    public void updatFilestate(String state_message) {
        textShow.setText(state_message);

    }

    String OpenFilename = null;
    int OpenFileState = 0;

    /**
     * Stores the name and state that handler1 code 8 forwards to LinphoneActivity. It clears
     * timer_reciveend so a running timer task waits for the next refreshFileState(0).
     */
    public void showOpenFileState(int state, String name) {
        OpenFileState = state;
        OpenFilename = name;
        timer_reciveend = false;

        Message msg = new Message();
        msg.what = 8;//--- OpenFileState
        handler1.sendMessage(msg);
    }

    int m_picture_id = 0;
    int m_package_id = 0;

    /**
     * The ids are assigned before the message is posted, so handler1 code 7 sees them.
     */
    public void showWriteFilenameState(int piture_id, int package_id) {
        Message msg = new Message();
        msg.what = WriteFilename;
        m_package_id = package_id;
        m_picture_id = piture_id;
        handler1.sendMessage(msg);
    }

    /**
     * Handles file-transfer progress. State 1 wakes the screen with a full wake lock, taken once.
     * State 0 marks the transfer finished: it enables the show flag, restarts the timer that
     * re-enables the community button, and releases the wake lock. Every call copies
     * get_state_message into the status line.
     */
    @SuppressLint("InvalidWakeLockTag")
    public void refreshFileState(byte mode, int state, int id) {
        if (state == 1 && wakelock == null && getActivity() != null && getActivity().getApplicationContext() != null) {
            // acquire() 點亮螢幕
            PowerManager pm = (PowerManager) getActivity().getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakelock = pm.newWakeLock
                    (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake it up");
            wakelock.acquire();
        }

        // The show flag is reset on every call, so only a state 0 report leaves the button enabled
        // on the next resume.
        btnCommunityDialog_show_state = false;
        if (state == 0) {                         //--- get file state OK

            btnCommunityDialog_show_state = true;
            timer_reciveend = true;

            // Any previous timer and task are cancelled first, so only one schedule is pending. A
            // task already inside its loop keeps running, but it sees timer_reciveend set below
            // and posts code 9.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
            Log.v("Setting", "timer.schedule");
            mTimer = new Timer(true);
            if (mTimerTask == null) {
                // The first run, 2 s after scheduling, posts code 9 if the finished flag is still
                // set, clears btnCommunityDialog_run and cancels the timer. Otherwise it polls
                // once a second while a file opening is running. On exit it nulls both fields so
                // the next call builds fresh ones.
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        do {
                            Log.v("Setting", "TimerTask reciveend=" + timer_reciveend + " run=" + btnCommunityDialog_run + " getActivity()=" + getActivity());
                            if (timer_reciveend == true) {
                                if (handler1 != null) {
                                    Message msg2 = new Message();
                                    msg2.what = 9;
                                    handler1.sendMessage(msg2);
                                }
                                timer_reciveend = false;
                                Log.v("Setting", "timer.cancel");
                                if (mTimer != null)
                                    mTimer.cancel();
                                mTimer = null;
                                btnCommunityDialog_run = false;
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        } while (btnCommunityDialog_run == true);
                        if (mTimer != null) {
                            Log.v("Setting", "timer.cancel 1");
                            mTimer.cancel();
                            mTimer = null;
                        }
                        if (mTimerTask != null) {
                            Log.v("Setting", "mTimerTask.cancel");
                            mTimerTask.cancel();
                            mTimerTask = null;
                        }
                    }
                };
            }

            // Both checks pass here because the two fields were just assigned, unless a task
            // already running from an earlier call has nulled them meanwhile.
            if (mTimer != null && mTimerTask != null)
                mTimer.schedule(mTimerTask, 2000, 2000);
            if (wakelock != null) {
                wakelock.release();
                wakelock = null;
            }
        }
        // Skipped when the fragment is detached, since the status update needs the activity's UI
        // thread.
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    updatFilestate(get_state_message);
                }
            });
    }

    /**
     * Static flag for a finished transfer. refreshFileState(0) sets it; showOpenFileState and the
     * timer task clear it.
     */
    static boolean timer_reciveend = false;

    /**
     * Releases a wake lock still held when a transfer never reported state 0.
     */
    public void onDestroy() {
        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Interrupting a sleeping lock thread skips its re-enable; onResume enables the button
        // directly instead.
        if (ConnectButtonLockThread != null) {
            ConnectButtonLockThread.interrupt();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Rebuilds the button states from static flags: message mode is locked while connected,
        // and the community button is enabled only if the last transfer finished.
        btnConnect.setEnabled(true);
        if (LinphoneActivity.isConnected) {
            MsgMode.setEnabled(false);//--- msg mode鍵
        } else {
            MsgMode.setEnabled(true);//--- msg mode鍵
        }
        if (btnCommunityDialog_show_state)
            btnCommunityDialog.setEnabled(true);//--- 留言鍵
        super.onResume();
        Log.v("Setting", "onResume");

    }

    /**
     * Lets other classes post handler1 codes such as 0, 2 to 6 or 99; it needs onCreateView to
     * have run, since handler1 is created there.
     */
    public void sendhandler1Message(int id) {
        handler1.sendEmptyMessage(id);
    }

    /**
     * Posts to the first handler, whose codes are 0, 1 and 9.
     */
    public void sendhandlerMessage(int id) {
        System.err.printf("------------sendhandlerMessage id=" + id);
        handler.sendEmptyMessage(id);
    }

    /**
     * Must run on the UI thread. It disables btnConnect and re-enables it 2000 ms later through
     * the button's own message queue; the id argument is not read.
     */
    public void sendbtnConnectMessage(final int id) {
        btnConnect.setEnabled(false);
        textShow.setText(connect_message);
        btnConnect.postDelayed(new Runnable() {
            public void run() {
                btnConnect.setEnabled(true);
            }
        }, 2000);

    }

    /**
     * Keeps the IP field to at most 15 characters, the length of the longest dotted IPv4 address,
     * made of digits and dots with no leading or doubled dot. Each violation deletes one character
     * and returns; the deletion fires afterTextChanged again, so the shortened text is rechecked.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;

        @Override
        public void afterTextChanged(Editable s) {


            String editable = editTextIp1.getText().toString();
            int c;
            int ip_point = -1;
            editStart = editTextIp1.getSelectionStart();
            Log.v("Setting", "str:" + editable + " " + editable.length());
            // An overlong entry loses the character just before the cursor; typing a 16th
            // character at the end removes that character.
            if (editable.length() > 15) {
                Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
                s.delete(editStart - 1, editStart);
                return;
            }
            for (c = 0; c < editable.length(); c++) {
                if (editable.charAt(c) == '.' ||
                        editable.charAt(c) == '0' ||
                        editable.charAt(c) == '1' ||
                        editable.charAt(c) == '2' ||
                        editable.charAt(c) == '3' ||
                        editable.charAt(c) == '4' ||
                        editable.charAt(c) == '5' ||
                        editable.charAt(c) == '6' ||
                        editable.charAt(c) == '7' ||
                        editable.charAt(c) == '8' ||
                        editable.charAt(c) == '9') {
                    // ip_point holds the index of the previous dot, starting at -1. Incrementing
                    // it equals c only for a dot at index 0 or right after another dot. For
                    // "1..2", the first dot at 1 gives 0 and is kept; the second dot at 2 gives 2
                    // and is deleted.
                    if (editable.charAt(c) == '.') {
                        ip_point++;
                        // two dots in a row, or a leading dot
                        if (ip_point == c) {
                            Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
                            s.delete(c, c + 1);
                            return;
                        }
                        ip_point = c;
                    }
                } else {
                    // Any character other than a digit or a dot is deleted at its own position.
                    Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
                    s.delete(c, c + 1);
                    return;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit to the IP field cancels pending autoconnect.
            TCPLink.autoconnect_flag = false;
        }

    };
}
