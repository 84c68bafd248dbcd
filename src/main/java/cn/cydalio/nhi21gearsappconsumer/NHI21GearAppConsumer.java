/*
 * Ties a bound HealthConsumerService and an alarm-driven PollingService together through static
 * state shared by every instance. The constructor may create the SD log file and builds one
 * ServiceConnection. When that connection comes up, it stores the service, hands it the current
 * user ID and starts a peer search 500 ms later. startPollingService binds with that connection
 * and sets a repeating alarm, so it needs an instance to have been constructed first.
 * stopPollingService unbinds and cancels the alarm. setUserID may be called before the service
 * connects, because the stored ID is applied on connection.
 */
package cn.cydalio.nhi21gearsappconsumer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.SystemClock;

import cn.cydalio.nhi21gearsappconsumer.gearhealthconsumer.HealthConsumerService;
import cn.cydalio.nhi21gearsappconsumer.utils.Logger;
import cn.cydalio.nhi21gearsappconsumer.utils.SDCardOperation;

import java.util.Timer;
import java.util.TimerTask;

public class NHI21GearAppConsumer {
	private final static String TAG = "NHI21GearAppConsumer";
	public static Intent intent;
	public static int intervalmillis;
	public static PendingIntent pendingIntent = null;
	/**
	 * Context used for both bind and unbind; only startPollingService sets it, so the unbind path
	 * relies on an earlier start.
	 */
	private static Context mainContext ;
	private static Intent intentSAPService;
	/**
	 * Set from the result of bindService. The bind step is skipped while it is true, and it is
	 * cleared on unbind or disconnect.
	 */
	public static boolean mIsBound = false;
	public static HealthConsumerService mBackendService = null;
	/**
	 * Kept here so that a user ID set before the service connects is still pushed to it in
	 * onServiceConnected.
	 */
	private static String nowUserId = null;
	private static ServiceConnection mConnectionHealth = null;

	public NHI21GearAppConsumer() {
		Logger.i(TAG, "NHI21GearAppConsumer is Created");
		if (Logger.MYLOG_WRITE_TO_FILE) {
			SDCardOperation sd = new SDCardOperation();
			if (sd.isexist()) {
				//create log file on SD card
				try {
					sd.createFileOnSD(Logger.MYLOG_PATH_SDCARD_DIR);
					// If this sleep is interrupted, a timer shuts the whole process down 100 ms
					// later.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Timer timer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							java.lang.Runtime.getRuntime().exit(0); 
						}
					};
					timer.schedule(task, 100);
				}
			}
		}
		//Create ServiceConection to HealthConsumerService
		if (mConnectionHealth != null ) {
			Logger.d(TAG,"ServiceConnection to HealthConsumerService is already created");
		} else {
			// Built only when no earlier instance has made one, so every instance shares the
			// single connection passed to bindService and unbindService.
			mConnectionHealth = new ServiceConnection() {
					@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					Logger.i(TAG,"ServiceConnection is established");
					HealthConsumerService.LocalBinder mLocalBinder = (HealthConsumerService.LocalBinder)service;
					Logger.i(TAG,"ServiceConnection is bound to HealthConsumerService");
					mBackendService = mLocalBinder.getService();
					mBackendService.setLoginUserID(nowUserId); 
					Logger.i(TAG,"mBackendService is Initialized and set UserID :" + nowUserId);
					Timer timer = new Timer();
					//Find Peer after OnServiceConnected(dealy Initialize by 500ms)
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							mBackendService.findPeers();
						}
					};
					// findPeers runs on the timer's own thread 500 ms after connection, not inside
					// the connection callback.
					timer.schedule(task, 500);
				}
				@Override
				public void onServiceDisconnected(ComponentName className) {
					Logger.e(TAG, "ServiceConnection is Disconnected");
					mBackendService = null;
					mIsBound = false;
				}
			};
		}
	}

	/**
	 * On null, returns false and keeps the old ID. Otherwise it stores the ID and forwards it at
	 * once if the service is already connected.
	 */
	public static boolean setUserID(String userid) {
		boolean result = true;
		Logger.d(TAG,"setUserID : "+userid);	
		if (userid == null) {
			result = false;	
		} else {
			nowUserId = userid;
			if (mBackendService != null) {
				mBackendService.setLoginUserID(nowUserId);
			} else {
				Logger.d(TAG,"mBackendService has not been created");	
			}
		}
		return result;
	}
	/**
	 * Reads from the service, not from nowUserId, so it returns null until the connection is
	 * established.
	 */
	public static String getUserID() {
		String _userid = null;
		if (mBackendService != null) {
			_userid = mBackendService.getLoginUserID(); 
		} 
		return _userid ;
	}
	// Bind ServiceConnection to HealthConsumerService (only once)
	private static void doBindServiceToHealthConsumerService() {
		Logger.i(TAG, "Bind ServiceConnection to HealthConsumerService - SAP Consumer");
		if (!mIsBound) {
			mIsBound = mainContext.bindService(intentSAPService, mConnectionHealth, Context.BIND_AUTO_CREATE);
		}
	}
	//Unbind ServiceConnection to HealthConsumerService
	private static void stopServiceToHealthConsumerService() {
		Logger.i(TAG, "Unbind ServiceConnection to HealthConsumerService - SAP Consumer");
		if (mIsBound) {
			mainContext.unbindService(mConnectionHealth);
			mIsBound = false;
		}
	}
	public static void startPollingService(Context context,  int seconds) {
		mainContext = context;
		//Tizen SAP Code
		intentSAPService = new Intent(mainContext, HealthConsumerService.class);
		doBindServiceToHealthConsumerService();
		// Zero or negative seconds only binds the service and sets no alarm, so pendingIntent
		// stays null.
		if (seconds >0) {
			Class<?> serviceClass = PollingService.class;
			String action = PollingService.ACTION;	
			//start PollingService with a repeating alarm
			Logger.i(TAG, "startPollingService");
			AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			intent = new Intent(context,serviceClass);
			intent.setAction(action);
			pendingIntent = PendingIntent.getService(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
			// The first poll fires 30 s after this call. With seconds = 60, the alarm then repeats
			// every 60000 ms.
			long triggerAtTime = SystemClock.elapsedRealtime() + 30000*1;
			long intervalmillis = seconds * 1000;
			Logger.i(TAG,"Alarm Repeating Span (millis) = "+intervalmillis);
			aManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, intervalmillis, pendingIntent);
		}
	}

	public static void stopPollingService(Context context) {
		Logger.i(TAG, "stopPollingService");
		//Used by Tizen SAP - stop BackendService first
		stopServiceToHealthConsumerService();
		//Cancel Alarm Repeating
		if (pendingIntent != null) {
			AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			aManager.cancel(pendingIntent);
			pendingIntent.cancel();	
			// Also stops any PollingService instance that the alarm has started.
			context.stopService(intent);
			pendingIntent = null;
		}
	}

}
