/*
 * Runs as a Samsung Accessory SDK agent that finds a Gear peer, opens a socket to it, and relays
 * JSON messages between the watch and the app. A peer-discovery result leads to a connection
 * request, and a successful connection stores the socket and pushes the logged-in user ID through
 * doGLoginedAuth. Incoming bytes are parsed as JSON and dispatched on their "action" field.
 * Pedometer and heart-rate reports are rebroadcast inside the app and answered with a keep-alive,
 * and a login request triggers another ID push. The user ID and the pending-reply flag are static,
 * and nothing goes to the Gear until setLoginUserID has supplied an ID.
 */
package cn.cydalio.nhi21gearsappconsumer.gearhealthconsumer;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import cn.cydalio.nhi21gearsappconsumer.Config;
import cn.cydalio.nhi21gearsappconsumer.utils.Logger;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthConsumerService extends SAAgent {
	private final static String TAG = "HealthConsumerService";
	/**
	 * Returned by onBind so in-process clients can call this service's methods directly.
	 */
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Set only by a successful connection response and cleared by closeConnection or connection
	 * loss; while null, doGLoginedAuth and doGKeepAlive skip the send.
	 */
	private SASocket mConnectionHandler = null;
	private SA mAccessory;
	/**
	 * Last peer reported by discovery or update callbacks; cleared when a DETACHED intent arrives.
	 */
	private SAPeerAgent mPeerAgent = null;
	private static String loginUserID = null;
	/**
	 * Set after a user-ID push is sent and cleared once the next incoming GKeepAlive has been
	 * answered, so each push earns one keep-alive reply.
	 */
	private static boolean sndKeepAliveAfterPushingUID = false;

	public class LocalBinder extends Binder {
		public HealthConsumerService getService() {
			return HealthConsumerService.this;
		}
	}
	
	public String getLoginUserID() {
		return loginUserID;
	}
	
	/**
	 * Only stores the ID; the Gear receives it on the next connection or ReqLoginedAuth, or when
	 * doGLoginedAuth is called.
	 */
	public void setLoginUserID(String userid) {
		loginUserID = userid;
	}	

	public HealthConsumerService() {
		// Registers HealthConsumerConnection as the socket class the SDK instantiates for service
		// connections.
		super(TAG, HealthConsumerConnection.class);
	}

	/**
	 * The two Config actions carry str unchanged in "msg"; any other action is treated as a log
	 * line and gets a time-of-day prefix.
	 */
	public void sendRCVMsgByOrderedBroadcast(String action, String str) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.setPackage(getPackageName());
		if(action.equals(Config.RCVGEARDATA_ACTION)) {
			intent.putExtra("msg", str);
			Logger.d(TAG, "sendOrderedBroadcast ACTION=RCVGEARDATA_ACTION, MSG:" + str);	
		} else if(action.equals(Config.RPTSAPSTATUS_ACTION)) {
			intent.putExtra("msg", str);
			Logger.d(TAG, "sendOrderedBroadcast ACTION=RPTSAPSTATUS_ACTION, MSG:" + str);			
		} else {			
			SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			// The formatted text is "yyyy-MM-dd HH:mm:ss" (19 chars); index 11 is where HH starts,
			// so only "HH:mm:ss" remains.
			String prtTime = sdformat.format(date).substring(11);
			intent.putExtra("msg", prtTime + "\n" + str);
			Logger.d(TAG, "sendOrderedBroadcast ACTION=RPTLOGS_ACTION, LOG:" + str);	
		}
		// The package was set above, so only this app's receivers get the broadcast, in priority
		// order.
		sendOrderedBroadcast(intent, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.i(TAG, "onStartCommand");
		// Forgets the peer when the accessory detaches, so a stale agent is not kept.
		if (intent != null && "android.accessory.device.action.DETACHED".equalsIgnoreCase(intent.getAction())) {
			mPeerAgent = null;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		Logger.i(TAG, "Service is onCreate");
		super.onCreate();
		mAccessory = new SA();
		try {
			mAccessory.initialize(this);
		} catch (SsdkUnsupportedException e) {
			// try to handle SsdkUnsupportedException
			if (processUnsupportedException(e) == true) {
				return;
			}
		} catch (Exception e1) {
			// Any other initialization failure stops the service, since the SDK cannot be used.
			e1.printStackTrace();
			/*
			 * Your application can not use Samsung Accessory SDK. Your application should work smoothly without using this SDK, or you may want to notify user and close
			 * your application gracefully (release resources, stop Service threads, close UI threads, etc.)
			 */
			stopSelf();
		}
	}

	@Override
	public void onLowMemory() {
		// Drops the socket under memory pressure; sends are skipped until a new connection
		// response arrives.
		closeConnection();
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	/**
	 * Connects with the remote peer
	 * 
	 * @param saPeerAgent the peer to connect to
	 * @return true if a connection was requested
	 */
	public boolean establishConnection(SAPeerAgent saPeerAgent) {
		// True means only that a request was made; the outcome arrives later in
		// onServiceConnectionResponse.
		if (null != saPeerAgent) {
			requestServiceConnection(saPeerAgent);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts searching for peer agents.
	 */
	public void findPeers() {
		// Results arrive asynchronously in onFindPeerAgentResponse.
		findPeerAgents();
	}

	/**
	 * Checks whether the socket to the Gear is connected
	 * 
	 * @return true if connected
	 */
	public boolean isConnected() {
		return mConnectionHandler != null ? mConnectionHandler.isConnected() : false;
	}

	/**
	 * Closes the socket
	 * 
	 * @return always true
	 */
	public boolean closeConnection() {
		// Nulling the field after close makes a second call a no-op.
		if (mConnectionHandler != null) {
			mConnectionHandler.close();
			mConnectionHandler = null;
		}
		return true;
	}

	/**
	 * Function To Receive peerAgent insert response
	 */
	@Override
	protected void onFindPeerAgentResponse(SAPeerAgent uRemoteAgent, int result) {
		// Every result code, success included, is broadcast as status text before it is handled.
		sendRCVMsgByOrderedBroadcast(Config.RPTSAPSTATUS_ACTION, Integer.toString(result));
		// 0: peer agent found, 1793: device not connected, 1794: service not found
		if (result == 0) {
			Logger.i(TAG, "onFindPeerAgentResponse:PEER_AGENT_FOUND");
			if(uRemoteAgent!=null)
				establishConnection(uRemoteAgent);
			if (uRemoteAgent != null)
				mPeerAgent = uRemoteAgent;
			else 
				Logger.e(TAG, "No peer Agent found:" + result);
		} else if (result == 1793) {
			Logger.i(TAG, "onFindPeerAgentResponse:FINDPEER_DEVICE_NOT_CONNECTED");
		} else if (result == 1794) {
			Logger.i(TAG, "onFindPeerAgentResponse:FINDPEER_SERVICE_NOT_FOUND");
		} else {
			Logger.i(TAG, "PeerAgent Response Code=" + result);
		}
	}

	/**
	 * Function To Receive SAP Authentication response
	 */	
	@Override
	protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
		// Only a successful authentication of the generic type leads to a connection request; any
		// other outcome is only logged.
		Logger.i(TAG, "onAuthenticationResponse SAPeerAgent" + " AUTHENTICATION Code=" + error);
		// 0: authentication succeeded
		if (error == 0) {
			// check authentication type (1548: generic)
			if (authToken.getAuthenticationType() == 1548) {
				// authentication type is generic
				requestServiceConnection(peerAgent);
			}
		}
	}

	/**
	 * Function To Receive PeerAgentUpdated response
	 */
	@Override
	protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int result) {
		Logger.i(TAG, "onPeerAgentUpdated " + " Result Code=" + result);
		// 1: peer agent available
		if (result == 1) {
			// Authentication is asynchronous, and its result continues in
			// onAuthenticationResponse.
			authenticatePeerAgent(peerAgent);
		}
		// The peer is stored whatever the result code.
		this.mPeerAgent = peerAgent;
	}

	/*
	 * Function To Receive SAPeerAgent ServiceConnectionResponse response
	 */	

	@Override
	protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket uThisConnection, int iConnResult) {
		Logger.i(TAG, "onServiceConnectionResponse Result Code=" + iConnResult);
		// 0: connection succeeded
		if (iConnResult == 0) {
			// The socket must be stored before doGLoginedAuth, which sends through this field.
			this.mConnectionHandler = uThisConnection;
			Logger.i(TAG, "Service Connection established with RemotePeer,do GLoginedAuth");
			doGLoginedAuth();
		}
	}

	// Function To Receive SAPeerAgent Service Error response
	@Override
	protected void onError(SAPeerAgent peerAgent, String error, int errorCode) {
		Logger.e(TAG, "SAPConsumerService ERROR." + "error=" + error + ", errorCode=" + errorCode);
	}

	/**
	 * Returns true for every type except update-recommended, unknown types included; only vendor
	 * or device unsupported stops the service.
	 */
	private boolean processUnsupportedException(SsdkUnsupportedException e) {
		boolean retVal = true;
		e.printStackTrace();
		int errType = e.getType();
		if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
			/*
			 * Your application can not use Samsung Accessory SDK. You application should work smoothly without using this SDK, or you may want to notify user and close
			 * your app gracefully (release resources, stop Service threads, close UI thread, etc.)
			 */
			Logger.e(TAG, "Samsung Accessory SDK is Not Supported on your DEVICE.");
			Toast.makeText(getBaseContext(), "Samsung Accessory SDK is Not Supported on your DEVICE", Toast.LENGTH_LONG).show();
			retVal = true;
			stopSelf();
		} else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
			Logger.e(TAG, "Please use the application including Samsung Accessory SDK.");
			Toast.makeText(getBaseContext(), "Please use the application including Samsung Accessory SDK", Toast.LENGTH_LONG).show();
			retVal = true;
		} else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
			Logger.e(TAG, "Please use the application including the latest Samsung Accessory SDK.");
			Toast.makeText(getBaseContext(), "Please use the application including the latest Samsung Accessory SDK", Toast.LENGTH_LONG).show();
			retVal = true;
		} else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
			Logger.e(TAG, "It is recommended to use the application including the latest Samsung Accessory SDK.");
			Toast.makeText(getBaseContext(), "It is recommended to use the application including the latest Samsung Accessory SDK.", Toast.LENGTH_LONG).show();
			retVal = false;
		}
		return retVal;
	}

	// Socket class for the consumer connection
	public class HealthConsumerConnection extends SASocket {
		/**
		 * Passes the class name as the socket's name to the SDK.
		 */
		public HealthConsumerConnection() {
			super(HealthConsumerConnection.class.getName());
		}

		@Override
		public void onError(int channelId, String errorString, int error) {
			Logger.e(TAG, "ServiceConnection ERROR.errorString=" + errorString + ", error=" + error);
		}

		@Override
		public void onReceive(final int channelId, final byte[] data) {
			// Bytes are decoded with the platform default charset.
			final String strToUpdateUI = new String(data);
			if (strToUpdateUI != null)
				onDataAvailableonChannel(channelId, strToUpdateUI);
		}

		@Override
		public void onServiceConnectionLost(int reason) {
			// Clearing the field makes isConnected false and causes later sends to be skipped.
			if (mConnectionHandler != null)
				mConnectionHandler = null;
		}
	}

	/**
	 * Empty text and the literal "undefined" are ignored, and text that is not valid JSON is
	 * dropped silently.
	 */
	private void onDataAvailableonChannel(long channelId, String data) {
		Logger.d(TAG, "Frm Gear - onDataAvailableonChannel().data=" + data);
		JSONObject dataJson = null;
		String tmpStr = null;
		try {
			if (data.isEmpty() || "undefined".equals(data))
				return;
			dataJson = new JSONObject(data);
			if (dataJson != null && !dataJson.isNull("action")) {
				tmpStr = dataJson.getString("action");
				// Matching uses contains and runs in this order, so an action string containing
				// more than one name goes to the first branch that matches.
				if (tmpStr.contains(Model.GKeepAlive)) {
					//收到手环心跳，若刚推送过登录用户ID则回复一次心跳
					handleGKeepAlive(dataJson);
					// Replies only to the first keep-alive after a user-ID push; later keep-alives
					// get no answer.
					if(sndKeepAliveAfterPushingUID) {
						doGKeepAlive();
						sndKeepAliveAfterPushingUID = false;
					}
				} else if (tmpStr.contains(Model.GReportPedoData)) {
					//记步数据
					sendRCVMsgByOrderedBroadcast(Config.RCVGEARDATA_ACTION, data);
					// Each data report is answered with a keep-alive, which needs a logged-in user
					// ID to be sent.
					doGKeepAlive();
				} else if (tmpStr.contains(Model.GReportHRMData)) {
					//心率数据
					sendRCVMsgByOrderedBroadcast(Config.RCVGEARDATA_ACTION, data);
					doGKeepAlive();
				} else if (tmpStr.contains(Model.ReqLoginedAuth)) {	
					//获取到穿戴检测手环登录请求，发送GLoginedAuth消息
					doGLoginedAuth();
				}				
			}
		} catch (JSONException jsonEx) {
			// do nothing
		}
	}

	/**
	 * Returns false and logs when "source" is missing or when a non-empty "source" cannot be read
	 * as a JSON object; otherwise true.
	 */
	private boolean handleGKeepAlive(JSONObject dataJson) {
		boolean bRet = true;
		try {
			if (!dataJson.getString("source").isEmpty()) {
				dataJson.getJSONObject("source");
			}

		} catch (JSONException jsonEx) {
			bRet = false;
			Logger.e(TAG, "handleGHreportHealthlnfo error:" + jsonEx.getMessage());
		}
		return bRet;
	}	
	
	/**
	 * Returns false when no user ID is set, when serialization fails, or when the send throws. A
	 * successful send also arms the one-shot keep-alive reply.
	 */
	public boolean doGLoginedAuth() {
		boolean bRet = false;
		Logger.i(TAG, "To Gear - doGLoginedAuth()");
		String uJsonStringToSend = null;
		if(getLoginUserID() == null) {
			Logger.d(TAG, "Gear - Logined UserID is NULL");
			return bRet;
		} else {
			FetchModelImpl.GLoginedAuthArgs uRequest = new FetchModelImpl.GLoginedAuthArgs();
			try {
				uRequest.setLoginuid(getLoginUserID());
				uJsonStringToSend = uRequest.toJSON().toString();
			} catch (JSONException e) {
				Logger.e(TAG, "doGLoginedAuth error: " + e.getMessage());
				return bRet;
			}
		}
		if (mConnectionHandler != null) {
			try {
				mConnectionHandler.send(Config.GEAR_CHANNEL_ID, uJsonStringToSend.getBytes());
				// Arms the reply only after send returns without throwing.
				sndKeepAliveAfterPushingUID = true;
				Logger.d(TAG, "To Gear: doGLoginedAuth = " + uJsonStringToSend);
			} catch (IOException e) {
				Logger.e(TAG, "doGLoginedAuth error: " + e.getMessage());
				return bRet;
			}
		}
		bRet = true;
		return bRet;
	}
	
	/**
	 * Builds and sends a keep-alive carrying the user ID; failure cases and return values match
	 * doGLoginedAuth, but the reply flag is left alone.
	 */
	public boolean doGKeepAlive() {
		boolean bRet = false;
		Logger.i(TAG, "To Gear - doGKeepAlive()");
		String uJsonStringToSend = null;
		String loginuid = getLoginUserID();
		if(loginuid == null) {
			Logger.d(TAG, "Gear - Logined UserID is NULL");
			return bRet;
		} else {
			FetchModelImpl.GKeepAliveArgs uRequest = new FetchModelImpl.GKeepAliveArgs();
			try {
				uRequest.setLogineduid(loginuid);
				uJsonStringToSend = uRequest.toJSON().toString();
			} catch (JSONException e) {
				Logger.e(TAG, "doGKeepAlive error: " + e.getMessage());
				return bRet;
			}
		}
		if (mConnectionHandler != null) {
			try {
				mConnectionHandler.send(Config.GEAR_CHANNEL_ID, uJsonStringToSend.getBytes());
				Logger.d(TAG, "To Gear: doGKeepAlive = " + uJsonStringToSend);
			} catch (IOException e) {
				Logger.e(TAG, "doGKeepAlive error:" + e.getMessage());
				return bRet;
			}
		}
		bRet = true;
		return bRet;
	}	
	
}
