/*
 * Compile-time settings shared across the app: the channel number, the log-broadcast switch, the
 * device-present flag, and the intent action strings used for log, data and status broadcasts.
 */
package cn.cydalio.nhi21gearsappconsumer;

public class Config {
	public static final int GEAR_CHANNEL_ID = 2016;	//Channel ID
	public static final boolean ISBROADCASTGEARLOGS = false;	//是否開啟將運作LOG Broadcast
	public static final String RPTLOGS_ACTION = "cn.cydalio.action.RPTLOGS_ACTION";
	public static final boolean ISHAVEGEARSAP = true; //是否有GEAR裝置設定為true
	public static final String RCVGEARDATA_ACTION = "cn.cydalio.action.RCVGEARDATA_ACTION";	//來自GEARCONSUMER傳送的DATA
	public static final String RPTSAPSTATUS_ACTION = "cn.cydalio.action.RPTSAPSTATUS_ACTION";	
}
