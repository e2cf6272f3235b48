/*
 * Splits one comma-separated alarm record into its first five fields and returns them through
 * getters, so splitInfo must run before any getter.
 */
package org.linphone.ehome.ui;

public class EHomeAlarm {
    private String[] AlarmInfo;
    private String AlarmType;
    private String zoneAlarmType;
    private String callNumber;
    private String callResult;
    private String transferNumber;
    private String transferResult;
    private String[] timeDI, timeTime;


    /**
     * Fields are taken by position; fewer than five parts throws ArrayIndexOutOfBoundsException,
     * and parts after the fifth are ignored.
     */
    public void splitInfo(String str) {
        AlarmInfo = str.split(",");
        AlarmType = AlarmInfo[0];
        zoneAlarmType = AlarmInfo[1];
        callNumber = AlarmInfo[2];
        callResult = AlarmInfo[3];
        transferNumber = AlarmInfo[4];


    }

    public String getAlarmType() {
        return AlarmType;
    }


    public String getCallNumber() {
        return callNumber;
    }

    public String getCallResult() {
        return callResult;
    }

    public String getTransferNumber() {
        return transferNumber;
    }

    public String getTransferResult() {
        return transferResult;
    }

    /**
     * Parses field 1 on each call, so non-numeric text throws NumberFormatException.
     */
    public int getZoneAlarmType(){
        return Integer.parseInt(zoneAlarmType);
    }


}
