/*
 * Models one output device parsed from an eleven-field comma-separated record and shows its state
 * on an ImageView it creates, next to a TextView. The constructor fixes an integer tag, init
 * creates the views, and splitInfo fills the fields. getIcon then sets the image background, so it
 * needs init and splitInfo (or the setters) to have run first. Fields are kept as strings and the
 * int getters parse them on each call, throwing NumberFormatException on non-numeric text. Setters
 * change fields without redrawing, so call getIcon afterwards.
 */
package org.linphone.ehome.ui;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.linphone.R;

public class EHomeDO {
    private String DOInfo[];
    private String id;
    private String name;
    private String AtLayout;
    private String CurrState;
    private String Visible;
    private String iconType;
    private String status;
    private String x;
    private String y;
    private String OutputMode;
    private String OutputParam;
    public ImageView AtmosphereDOImg;
    public TextView AtmosphereDOText;
    private EHomeDO ehomedo;
    private boolean current = false;
    private int tag;// 每个图标对应自己的标号
    private FrameLayout AtmosphereFrameLayout;
    private String[] realDOInfo;
    /**
     * Starts as "0" and is left alone by splitInfo, so only setEditCheck changes it.
     */
    private String editCheck="0";

    /**
     * The tag is fixed here and has no setter.
     */
    public EHomeDO(int tag){
    this.tag = tag;
    }
    public void init(Activity activity) {
        AtmosphereDOImg = new ImageView(activity);
        AtmosphereDOText = new TextView(activity);
    }

    /**
     * Expects fields in the order id, name, layout, currState, visible, iconType, status, x, y,
     * outputMode, outputParam. Nothing is parsed here, so bad numbers surface in the getters.
     * Fewer than eleven parts throws ArrayIndexOutOfBoundsException, including a record whose
     * trailing fields are empty and dropped by split.
     */
    public void splitInfo(String str) {
        DOInfo = str.split(",");

        this.id = DOInfo[0];
        this.name = DOInfo[1];
        this.AtLayout = DOInfo[2];
        this.CurrState = DOInfo[3];
        this.Visible = DOInfo[4];
        this.iconType = DOInfo[5];
        this.status = DOInfo[6];
        this.x = DOInfo[7];
        this.y = DOInfo[8];
        this.OutputMode = DOInfo[9];
        this.OutputParam = DOInfo[10];

        Log.v("EHomeDO", "" + this.name + " " + this.id + " " + this.AtLayout + " " + this.CurrState +
                " " + this.iconType + " " + this.status + " " + this.x + " " + this.y + " " + this.OutputMode +
                " " + OutputParam);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    public String getEditCheck() {
        return editCheck;
    }

    public void setEditCheck(String editCheck) {
        this.editCheck = editCheck;
    }

    public void setCurrState(String currState) {
        this.CurrState = currState;
    }

    /**
     * Parses the stored text on every call; getIcon calls it up to three times per redraw.
     */
    public int getCurrState() {
        return Integer.parseInt(this.CurrState);
    }

    public int getId() {
        return Integer.parseInt(this.id);
    }
    public String getName(){
        return this.name;
    }

    public TextView getText () {
        return AtmosphereDOText;
    }
    public int getX() {
        return Integer.parseInt(this.x);
    }

    public int getY() {
        return Integer.parseInt(this.y);
    }

    public ImageView getImg() {
        return AtmosphereDOImg;
    }

    /**
     * Returns the constructor's value; splitInfo does not change it, unlike id.
     */
    public int getTag(){
        return tag;
    }

    public int getIconType() {
        return Integer.parseInt(this.iconType);
    }

    public int getStatus() {
        return Integer.parseInt(status);
    }

    public int getAtLayout(){
         return Integer.parseInt(AtLayout);
    };


    /**
     * Icon types outside 6 to 10 match no case and keep the previous background.
     */
    public void getIcon(){
        Log.v("EHomeDO","getIcon"+getIconType()+" getCurrState()="+getCurrState());
        switch (getIconType()) {
            // State 1 shows the light on and 0 shows it off; any other state keeps the previous
            // background.
            case 6 :
                if (getCurrState() == 1)
                    AtmosphereDOImg.setBackgroundResource(R.drawable.g209_lighton);
                else if (getCurrState() == 0)
                    AtmosphereDOImg.setBackgroundResource(R.drawable.g209_lightoff);
                break;
            // Types 7, 8 and 9 each map to one fixed drape image regardless of state.
            case 7 :
                AtmosphereDOImg.setBackgroundResource(R.drawable.g210_drapeopen);
                break;
            case 8 :
                AtmosphereDOImg.setBackgroundResource(R.drawable.g210_drapestop);
                break;
            case 9 :
                AtmosphereDOImg.setBackgroundResource(R.drawable.g210_drapeclose);
                break;
            // State 0 shows the off image and each state from 1 to 11 the on image; for example
            // state 7 shows on, while 12 or a negative state keeps the previous background.
            case 10 :
                switch (getCurrState()){
                    case 0:
                        AtmosphereDOImg
                                .setBackgroundResource(R.drawable.ehome_s_light_off);
                        break;
                    case 1:
                        AtmosphereDOImg
                                .setBackgroundResource(R.drawable.ehome_s_light_on);
                        break;
                    case 2:
                        AtmosphereDOImg
                                .setBackgroundResource(R.drawable.ehome_s_light_on);
                        break;
                    case 3:
                        AtmosphereDOImg
                                .setBackgroundResource(R.drawable.ehome_s_light_on);
                        break;
                    case 4:
                        AtmosphereDOImg
                                .setBackgroundResource(R.drawable.ehome_s_light_on);
                        break;
                    case 5:
                        AtmosphereDOImg
                                .setBackgroundResource(R.drawable.ehome_s_light_on);
                        break;
                    case 6:
                        AtmosphereDOImg
                                .setBackgroundResource(R.drawable.ehome_s_light_on);
                        break;
                    case 7:
                        AtmosphereDOImg
                                .setBackgroundResource(R.drawable.ehome_s_light_on);
                        break;
                    case 8:
                        AtmosphereDOImg
                                .setBackgroundResource(R.drawable.ehome_s_light_on);
                        break;
                    case 9:
                        AtmosphereDOImg
                                .setBackgroundResource(R.drawable.ehome_s_light_on);
                        break;
                    case 10:
                        AtmosphereDOImg
                                .setBackgroundResource(R.drawable.ehome_s_light_on);
                        break;
                    case 11:
                        AtmosphereDOImg
                                .setBackgroundResource(R.drawable.ehome_s_light_on);
                        break;
                }
                break;
        }

    }
}
