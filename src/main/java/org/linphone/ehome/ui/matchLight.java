/*
 * Maps a light-level code to a button background drawable. Code 0 shows the off image, 1 through
 * 10 show the percentage images, 11 shows the on image and 12 the exit image.
 */
package org.linphone.ehome.ui;

import android.view.View;

import org.linphone.R;

public class matchLight {
    public void  match(View button ,int light){

        switch(light){ 
        case 0:
			{
		    	button.setBackgroundResource(R.drawable.ehome_s_light_off);
			}
	    	      	        break;
        // Codes 1 to 10 map to tenths in a straight line, so code n selects ehome_s_light_(n*10);
        // for example, code 4 gives ehome_s_light_40.
        case 1:
			{
	    	button.setBackgroundResource(R.drawable.ehome_s_light_10);
			}
        		break;
        case 2:
			{
	    	button.setBackgroundResource(R.drawable.ehome_s_light_20);
			}	break;
        case 3:
			{
	    	button.setBackgroundResource(R.drawable.ehome_s_light_30);
			}	break;
        case 4:
			{
	    	button.setBackgroundResource(R.drawable.ehome_s_light_40);
			}	break;
        case 5:
			{
	    	button.setBackgroundResource(R.drawable.ehome_s_light_50);
			}	break;
        case 6:
			{
	    	button.setBackgroundResource(R.drawable.ehome_s_light_60);
			}	break;
        case 7:
			{
	    	button.setBackgroundResource(R.drawable.ehome_s_light_70);
			}	break;
        case 8:
			{
	    	button.setBackgroundResource(R.drawable.ehome_s_light_80);
			}	break;
        case 9:
			{
	    	button.setBackgroundResource(R.drawable.ehome_s_light_90);
			}	break;
        case 10:
			{
	    	button.setBackgroundResource(R.drawable.ehome_s_light_100);
			}	break;
        case 11:
			{
	    	button.setBackgroundResource(R.drawable.ehome_s_light_on);
			}break;	
        case 12:
        	//離家用
        	button.setBackgroundResource(R.drawable.ehome_s_light_exit);
        	break;
        // Any code below 0 or above 12 falls through here, so the button keeps whatever background
        // it already had.
        default:
    		break;
        }
    }
}
