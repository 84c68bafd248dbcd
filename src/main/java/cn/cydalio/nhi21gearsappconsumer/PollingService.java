/*
 * A service started by the repeating alarm; each start spawns a thread that keeps the link to the
 * wearable alive. The thread reads the backend service from NHI21GearAppConsumer's static field.
 * It sends a keep-alive when the link is connected and asks for peers when it is not. It only logs
 * when the service or the user ID is missing.
 */
package cn.cydalio.nhi21gearsappconsumer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.cydalio.nhi21gearsappconsumer.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PollingService  extends Service {
	public static final String ACTION = "cn.cydalio.action.POLLING_SERVICE";
	private static final String TAG = "PollingService";

	private static Long lastDoGKeepAlive = 0l ;
	private static Long lastGFindPeers = 0l ;
	long count = 0;

	//用Ordered Broadcast送出LOG, 由Broadcast receiver接收
	public void sendMsgByOrderedBroadcast(String Log) 
	{
		SimpleDateFormat sdformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		Date d=new Date();  
		// The first 11 characters of the formatted text are the date and a space, so only HH:mm:ss
		// is kept as the message prefix.
		String prtTime=sdformat.format(d).substring(11);
		Intent intent = new Intent();
		intent.setAction(Config.RPTLOGS_ACTION);
		intent.putExtra("msg", prtTime+"\n"+Log);
		// Sent ordered and without a required permission, so receivers of RPTLOGS_ACTION get the
		// message one at a time.
		sendOrderedBroadcast(intent, null);
		Logger.d(TAG,"sendOrderedBroadcast ACTION=RPTLOGS_ACTION, LOG:"+Log);           
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		Logger.i(TAG,"Service is onCreate");
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		Logger.i(TAG,"Service is onStart");
		// The work runs off the main thread, and a new thread is created on every start, which
		// means one per alarm.
		new PollingThread().start();
	}
	@Override
	public void onDestroy() {
		Logger.i(TAG,"Service is onDestroy");
		super.onDestroy();
	} 
	// 用Thread的方式(inner class)定時送出GKeepAlive或FindPeers
	class PollingThread extends Thread { 
		@Override 
		public void run() { 
			Long nowTime = System.currentTimeMillis();
			count++;
			Logger.i(TAG,"Polling..."+ count);
			if (NHI21GearAppConsumer.mBackendService != null) {
				if (NHI21GearAppConsumer.mBackendService.getLoginUserID() == null) {
					Logger.i(TAG,"UserID is Null");
				} else {
					lastDoGKeepAlive = nowTime;//Renew last keep-alive time
					try {
						if (NHI21GearAppConsumer.mBackendService.isConnected() ) {
							Logger.i(TAG,"SAP Service is Connected and Send doGKeepAlive ...");
							NHI21GearAppConsumer.mBackendService.doGKeepAlive();
						} else {
							Logger.i(TAG,"SAP Service is Disconneted, Do FindPeer ");
							NHI21GearAppConsumer.mBackendService.findPeers();
						}
					}  catch (Exception ex) {
						Logger.i(TAG, "gearSAPTask.run.ex="+ex);
					}
				}
			} else {
				Logger.i(TAG,"mBackendService has not been created yet");
			}
		} 
	}
}
