/*
 * Builds an encoded digit string from the clock. catchTime forms a 7-digit
 * minutes+seconds+milliseconds string, also records epoch milliseconds, then calls startEncode.
 * That method writes each digit times its 1-based position as two digits, reverses the result,
 * rotates it right by a check digit and appends the digit. deCode undoes these steps. The working
 * fields are only appended to, so each instance encodes once.
 */
package org.linphone.ehome.network;

import java.text.SimpleDateFormat;
import java.util.Date;

public class enCode {

    private String initTime = "", initStr = "", stepOne = "", stepTwo = "", stepThree = "", pre = "", after = "";
    private int sum = 0, check = 0;
    private String nowTime = "";

    public String getTime(){
        return stepThree;
    }

    public String getNowTime(){
        return nowTime;
    }

    public String getInitTime(){
       return initTime;
    }


    public String catchTime(){

        SimpleDateFormat df1 = new SimpleDateFormat("mm");//設定日期格式
        SimpleDateFormat df2 = new SimpleDateFormat("ss");

        SimpleDateFormat df3 = new SimpleDateFormat("SSS");

        Date date = new Date();

        initTime = df1.format(date)+df2.format(date)+df3.format(date);
        nowTime = System.currentTimeMillis()+"";
        return this.startEncode(initTime);
    }

    /**
     * 編碼
     */

    public String startEncode(String orgTime){

      // The leading space fills index 0, so the digits sit at indices 1..n and every loop starts
      // at 1.
      String[] temp = (" " + orgTime).split("");
      String[] temp2 =  new String[temp.length];

        int seq = 1;

            for (int i = 1; i < temp.length; i++) {
                // For the 7 clock digits the largest product is 9*7=63, so each entry is exactly
                // two digits and the joined string has 14 characters.
                if (Integer.parseInt(temp[i]) * seq < 10) {
                    temp2[i] = "0" + String.valueOf(Integer.parseInt(temp[i]) * seq);
                } else {
                    temp2[i] = String.valueOf(Integer.parseInt(temp[i]) * seq);
                }
                seq++;
            }

        for(int i =1;i<temp.length; i++){
            sum += Integer.parseInt(temp2[i]);
        }

        // check is 10 minus the sum's last digit, or 0 when that digit is 0, so it is one digit.
        // Example: "3521" gives 03,10,06,04, sum 23, check 7.
        check = sum%10;

        if(check == 0){
            check = 0;
        }else{
            check = 10-check;
        }

        for(int i = 1; i<temp2.length; i++){
            initStr = initStr + temp2[i];
        }

        for(int i = initStr.length()-1; i >=0; i--){
            stepOne = stepOne + initStr.charAt(i);
        }


        // Example: "40600130" rotated right by 7 becomes "06001304", so "060013047" is returned.
        for (int i = stepOne.length() - check; i < stepOne.length(); i++) {
            pre = pre + stepOne.charAt(i);
        }

        for (int j = 0; j < stepOne.length() - check; j++) {
            after = after + stepOne.charAt(j);
        }

        stepTwo = pre + after;
        stepThree = stepTwo + check;
        return stepThree;
    }


}
