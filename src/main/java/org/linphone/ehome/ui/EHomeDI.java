/*
 * Models one security-zone input parsed from a twelve-field comma-separated record and shows its
 * state on an ImageView it creates, alongside a TextView. Call init before setStatus, setCurrent
 * or getIcon, because all three set the ImageView background. Call splitInfo before the numeric
 * getters, since most of them parse stored strings on each call. setStatus stores a status and
 * redraws through getIcon, which also weighs alarmStatus, while setCurrent(false) redraws from
 * status alone.
 */
package org.linphone.ehome.ui;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import org.linphone.R;

class EHomeDI {
    public ImageView SecurityDIImg;
    public TextView SecurityDIText;
    /**
     * Holds the split record from the last splitInfo call.
     */
    private String[] DIInfo;

    private int id;
    private int AtLayout;
    private int alarmStatus;
    private String name;
    private String status;
    private String iconType;
    private String noncType;
    private String currStatus;
    private String visible;
    private String specialStatus;
    private String x;
    private String y;

    /**
     * Status codes stored in status and compared in setCurrent and getIcon; each colour has a
     * plain code and a pressed code that selects the matching sel drawable.
     */
    private final int GREY_STATUS = 0;
    private final int GREY_PRESSED_STATUS = 1;
    private final int GREEN_STATUS = 2;
    private final int GREEN_PRESSED_STATUS = 3;
    private final int RED_STATUS = 4;
    private final int RED_PRESSED_STATUS = 5;

    private final int SPECIAL_OK_STATUS = 0;
    private final int SPECIAL_WARNING_STATUS = 1;

    /**
     * Icon type codes matched against getIconType; any other value matches no case and leaves the
     * background as it was.
     */
    private final int NORMAL_ICON = 0;
    private final int SPECIAL_FIRE_ICON = 1;
    private final int SPECIAL_GAS_ICON = 2;
    private final int SPECIAL_EXCEPTION_ICON = 3;
    private final int SPECIAL_VIDEO_ICON = 4;

    private final int SHINE_OFF = 0;
    private final int SHINE_ON = 1;

    private boolean current = false;
    /**
     * Read and written only through setAlarm and getAlarm; neither method touches the drawable.
     */
    private boolean nowAlarmDI = false;


    public void init(Activity activity) {
        SecurityDIImg = new ImageView(activity);
        SecurityDIText = new TextView(activity);

    }

    /**
     * Expects fields in the order id, name, layout, noncType, currStatus, visible, iconType,
     * status, alarmStatus, specialStatus, x, y. Only id, layout and alarmStatus are parsed here,
     * so non-numeric text in one of them throws NumberFormatException now, while bad values
     * elsewhere surface later in their getters. Fewer than twelve parts throws
     * ArrayIndexOutOfBoundsException, and because split drops trailing empty strings, a record
     * ending in an empty y also fails.
     */
    public void splitInfo(String str) {
        DIInfo = str.split(",");

        this.id = Integer.parseInt(DIInfo[0]);
        this.name = DIInfo[1];
        this.AtLayout = Integer.parseInt(DIInfo[2]);
        this.noncType = DIInfo[3];
        this.currStatus = DIInfo[4];
        this.visible = DIInfo[5];
        this.iconType = DIInfo[6];
        this.status = DIInfo[7];
        this.alarmStatus = Integer.parseInt(DIInfo[8]);
        this.specialStatus = DIInfo[9];
        this.x = DIInfo[10];
        this.y = DIInfo[11];

        Log.v("EHomeDI", this.id + " " + this.name + " " + this.AtLayout + " " + this.noncType
                + " " + this.currStatus + " " + this.visible + " " + this.iconType + " " + this.status
                + " " + this.alarmStatus + " " + this.specialStatus + " " + this.x + " " + this.y);

    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Stored as text so getStatus can parse it back; the immediate getIcon call redraws with the
     * new value and needs init to have run first.
     */
    public void setStatus(int status) {
        this.status = String.valueOf(status);
        getIcon();

    }

    public void setSpecialStatus(int specialStatus) {
        this.specialStatus = String.valueOf(specialStatus);
    }

    /**
     * Like the other int setters here, stores the decimal text, which the matching getter parses
     * back.
     */
    public void setCurrStatus(int currStatus) {
        this.currStatus = String.valueOf(currStatus);
    }

    public void setNoncType(int noncType) {
        this.noncType = String.valueOf(noncType);
    }

    public int getNoncType(){
        return Integer.parseInt(this.noncType);
    }


    public void setAlarm(boolean alarm) {
        nowAlarmDI = alarm;
    }

    public boolean getAlarm() {
        return nowAlarmDI;
    }

    /**
     * Only false triggers a redraw; true just records the flag and leaves the background
     * untouched. The redraw uses status alone, so a zone with status 2 and a nonzero alarmStatus
     * gets the enabled drawable here but the alarm drawable from getIcon.
     */
    public void setCurrent(boolean Current) {
        this.current = Current;
        if (!current) {
            int gs = getStatus();
            switch (getIconType()) {
                case NORMAL_ICON:
                    Log.v("EHomeDI", "setCurrent:" + current + " gs:" + gs);
                    // A status outside 0 to 5 matches no branch and keeps the previous background.
                    if (gs == GREY_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e207_diconzonedisable);
                    else if (gs == GREY_PRESSED_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e207_diconzonedisablesel);
                    else if (gs == GREEN_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e207_diconzoneenable);
                    else if (gs == GREEN_PRESSED_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e207_diconzoneenablesel);
                    else if (gs == RED_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e207_diconzonealarm);
                    else if (gs == RED_PRESSED_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e207_diconzonealarmsel);
                    break;
                case SPECIAL_FIRE_ICON:
                    // Special icons have two images: grey or green shows the enabled one, and
                    // every other status shows the alarm one.
                    if (gs == GREY_STATUS || gs == GREEN_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e210_diconfireenable);
                    else SecurityDIImg.setBackgroundResource(R.drawable.e210_diconfirealarm);

                    break;
                case SPECIAL_GAS_ICON:
                    if (gs == GREY_STATUS || gs == GREEN_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e208_dicongasenable);
                    else SecurityDIImg.setBackgroundResource(R.drawable.e208_dicongasalarm);
                    break;
                case SPECIAL_EXCEPTION_ICON:
                    if (gs == GREY_STATUS || gs == GREEN_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e209_diconsosenable);
                    else SecurityDIImg.setBackgroundResource(R.drawable.e209_diconsosalarm);
                    break;
                case SPECIAL_VIDEO_ICON:
                    if (gs == GREY_STATUS || gs == GREEN_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e211_dicondicamenable);
                    else SecurityDIImg.setBackgroundResource(R.drawable.e211_dicondicicamdisable);
                    break;
            }
        }

    }

    public int getCurrStatus() {
        return Integer.parseInt(this.currStatus);
    }

    public ImageView getImg() {
        return SecurityDIImg;
    }

    public TextView getText() {
        return SecurityDIText;
    }

    public String getName() {
        return this.name;
    }

    public int getAtLayout() {
        return this.AtLayout;
    }

    public int getId() {
        return this.id;
    }

    public int getIconType() {
        return Integer.parseInt(this.iconType);
    }

    public int getStatus() {
        return Integer.parseInt(this.status);
    }

    public int getAlarmStatus() {
        return this.alarmStatus;
    }

    public int getSpecialStatus() {
        return Integer.parseInt(this.specialStatus);
    }

    public int getX() {
        return Integer.parseInt(this.x);
    }

    public int getY() {
        return Integer.parseInt(this.y);
    }

    /**
     * Sets the ImageView background instead of returning anything; the log line parses iconType,
     * status, currStatus and specialStatus, so non-numeric text in any of them throws before a
     * drawable is chosen.
     */
    public void getIcon() {

        int gs = getStatus();
        int ds = this.getAlarmStatus();

        Log.d("EHomeDI", "IconType:" + this.getIconType() + " Status:" + gs
                + " currStatus:" + this.getCurrStatus() + " status:" + this.getAlarmStatus()
                + " specialStatus:" + this.getSpecialStatus());

        switch (getIconType()) {
            case NORMAL_ICON:
                // Any nonzero alarmStatus overrides status: status 2 with alarmStatus 1 shows the
                // zone alarm drawable, while status 2 with alarmStatus 0 shows the enabled one.
                if (ds != 0)
                    SecurityDIImg.setBackgroundResource(R.drawable.e207_diconzonealarm);
                else {
                    if (gs == GREY_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e207_diconzonedisable);
                    else if (gs == GREY_PRESSED_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e207_diconzonedisablesel);
                    else if (gs == GREEN_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e207_diconzoneenable);
                    else if (gs == GREEN_PRESSED_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e207_diconzoneenablesel);
                    else if (gs == RED_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e207_diconzonealarm);
                    else if (gs == RED_PRESSED_STATUS)
                        SecurityDIImg.setBackgroundResource(R.drawable.e207_diconzonealarmsel);
                }
                break;
            case SPECIAL_FIRE_ICON:
                // Enabled only when status is 0 or 2 and alarmStatus is 0; for example status 0
                // with alarmStatus 3, or status 1 with alarmStatus 0, both show the fire alarm
                // image.
                if ((gs == GREY_STATUS || gs == GREEN_STATUS) && ds == 0)
                    SecurityDIImg.setBackgroundResource(R.drawable.e210_diconfireenable);
                else SecurityDIImg.setBackgroundResource(R.drawable.e210_diconfirealarm);

                break;
            case SPECIAL_GAS_ICON:
                if ((gs == GREY_STATUS || gs == GREEN_STATUS) && ds == 0)
                    SecurityDIImg.setBackgroundResource(R.drawable.e208_dicongasenable);
                else SecurityDIImg.setBackgroundResource(R.drawable.e208_dicongasalarm);
                break;
            case SPECIAL_EXCEPTION_ICON:
                if ((gs == GREY_STATUS || gs == GREEN_STATUS) && ds == 0)
                    SecurityDIImg.setBackgroundResource(R.drawable.e209_diconsosenable);
                else SecurityDIImg.setBackgroundResource(R.drawable.e209_diconsosalarm);
                break;
            case SPECIAL_VIDEO_ICON:
                // The video icon ignores alarmStatus, so only status chooses between its two
                // images.
                if (gs == GREY_STATUS || gs == GREEN_STATUS)
                    SecurityDIImg.setBackgroundResource(R.drawable.e211_dicondicamenable);
                else SecurityDIImg.setBackgroundResource(R.drawable.e211_dicondicicamdisable);
                break;
        }
    }

}
