/*
 * Reverses the enCode transform. It reads the trailing check digit k and moves the first k
 * characters back to the end. It then reverses the digits and splits them into two-digit pairs,
 * each of which must be an exact multiple of its 1-based position. The joined quotients become
 * nowTime. The working fields are only appended to, so each instance decodes one string.
 */
package org.linphone.ehome.network;

public class deCode {

    private String rEndTime = "", rCheck = "", rPre = "", rAfter = "", rHighLeft, rHighRight, rMidLeft;
    private String rMidRight, rSideLeft, rSideRight = "", rStepOne = "", rStepTwo, rStepThree = "", rInitTime = "";
    private String nowTime = "";

   public void setTime(){
        this.catchTime(rEndTime);
   }

   public String getNowTime(){
        return nowTime;
   }

    /**
     *  解碼
     */
   public boolean catchTime(String endTime){

        rCheck = "" + endTime.charAt(endTime.length() - 1);
       rStepThree = endTime.substring(0, endTime.length() - 1);

       for (int i = 0; i < Integer.parseInt(rCheck); i++) {
           rAfter = rAfter + rStepThree.charAt(i);
       }

       for (int j = Integer.parseInt(rCheck); j <rStepThree.length(); j++) {
           rPre = rPre + rStepThree.charAt(j);
       }

       rStepTwo = rPre + rAfter;

       for(int i = rStepTwo.length()-1; i >=0; i--){
           rStepOne = rStepOne + rStepTwo.charAt(i);
       }

       int stepOneLength = rStepOne.length();
       int halfLength = stepOneLength/2;
       int seq = 1;

       // Example: "060013047" gives k 7 and "40600130", reversed to "03100604"; then 03/1, 10/2,
       // 06/3 and 04/4 give "3521".
       for(int i = 0; i< rStepOne.length(); i=i+2){
           String temp = "";
           for(int j = 0; j <2; j++){
               temp  = temp + rStepOne.charAt(i+j);
           }

           double dibTime = Double.parseDouble(temp) / seq;
           int zhengTime = Integer.parseInt(temp) / seq;
           // A pair that is not a multiple of its position makes the two quotients differ, so
           // false is returned and nowTime is unchanged.
           if(dibTime != zhengTime){
               System.out.println("Error");
               return false;
           }
           seq++;
           rInitTime += String.valueOf(zhengTime);
       }

       nowTime = rInitTime;
       return true;

   }

}
