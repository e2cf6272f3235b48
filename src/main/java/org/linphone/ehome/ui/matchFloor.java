/*
 * Sets a view's background to a floor-plan picture. match looks under the external storage root
 * for a PNG named after the floor number, decodes it and installs it as the background. When the
 * file is absent or cannot be decoded, it shows a short toast and falls back to ubFloor's packaged
 * drawable. That fallback is chosen by whichhome rather than by floor.
 */
package org.linphone.ehome.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import org.linphone.R;

public class matchFloor {
    public void match(int whichhome, int floor, Activity activity, View v) {

        // For floor 3 the relative path is /ehome/floor/3.png, and a negative floor such as -1
        // gives /ehome/floor/-1.png.
        String ssds = "/ehome/floor/" + String.valueOf(floor) + ".png";
        File floorpngfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ssds);

        if (floorpngfile.exists()) {
            // decodeFile returns null rather than throwing when the file exists but is not a
            // decodable image, which is why the null check below is the error path.
            Bitmap myBitmap = BitmapFactory.decodeFile(floorpngfile.getPath());

            if (myBitmap != null)    //判斷是否為實際內容
            {
                // The bitmap is wrapped in a throwaway ImageView only so getDrawable can hand back
                // a Drawable that setBackgroundDrawable accepts.
                ImageView img = new ImageView(activity);
                img.setImageBitmap(myBitmap);
                v.setBackgroundDrawable(img.getDrawable());
            } else {
                Toast.makeText(v.getContext(), "讀取錯誤:" + ssds, Toast.LENGTH_SHORT).show();
                Log.v("matchFloor", "myBitmap null:" + floorpngfile.getPath());
                ubFloor(v, whichhome);
            }
        } else {
            Toast.makeText(v.getContext(), "使用預設平面圖", Toast.LENGTH_SHORT).show();
            ubFloor(v, whichhome);
        }

    }

    /**
     * Every value from 0 to 9 selects the same ehome_ui_plan1 drawable, and any other value
     * matches no case and leaves the view's current background unchanged.
     */
    public void ubFloor(View v, int floor) {
        switch (floor) {
            case 0:
                v.setBackgroundResource(R.drawable.ehome_ui_plan1);//設置背景圖
                break;
            case 1:
                v.setBackgroundResource(R.drawable.ehome_ui_plan1);
                break;
            case 2:
                v.setBackgroundResource(R.drawable.ehome_ui_plan1);
                break;
            case 3:
                v.setBackgroundResource(R.drawable.ehome_ui_plan1);
                break;
            case 4:
                v.setBackgroundResource(R.drawable.ehome_ui_plan1);
                break;
            case 5:
                v.setBackgroundResource(R.drawable.ehome_ui_plan1);
                break;
            case 6:
                v.setBackgroundResource(R.drawable.ehome_ui_plan1);
                break;
            case 7:
                v.setBackgroundResource(R.drawable.ehome_ui_plan1);
                break;
            case 8:
                v.setBackgroundResource(R.drawable.ehome_ui_plan1);
                break;
            case 9:
                v.setBackgroundResource(R.drawable.ehome_ui_plan1);
                break;
        }

    }
}
