/*
 * Builds the JSON messages sent to the wearable. The base class fills a fixed envelope of sender,
 * receiver, timestamp and type. Each subclass calls the base class and then overrides three
 * fields: its own action, a nested source object holding the user ID, and cl, the length of that
 * object's text.
 */
package cn.cydalio.nhi21gearsappconsumer.gearhealthconsumer;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchModelImpl {



	/**
	 * Base class for all parameters.
	 * Encodes parameters into JSON format.
	 */
	public static class baseArgs implements Model.JsonSerializable {
		/** Serialized name for the sender field */
		public static final String F = "f";
		/** Serialized name for the receiver field */
		public static final String TO = "to";	
		/** Serialized name for the timestamp field */
		public static final String TIMESTAMP = "timeStamp";	
		public static final String TYPE = "type";

		public static final String ACTION = "action";
		public static final String SOURCE = "source";
		public static final String CL = "cl";


		@Override
		public Object toJSON() throws JSONException {
			// Default envelope: sender A, receiver G, current time in milliseconds, type 28, empty
			// action and source, and cl 0.
			JSONObject json = new JSONObject();
			json.put(F, "A");	
			json.put(TO, "G");	
			json.put(TIMESTAMP, new Date().getTime());
			json.put(TYPE, 28);	
			json.put(ACTION, "");	
			json.put(SOURCE, "");	
			json.put(CL, 0);
			return json;
		}

		@Override
		public void fromJSON(Object from) throws JSONException {
		}
	}

	public static final class GLoginedAuthArgs extends baseArgs {

		private static final String UID = "uid";
		private String uid ;

		public String getLoginuid() { return uid; }
		public void setLoginuid (String param) { uid = param; }
		
		@Override
		public Object toJSON() throws JSONException {
			JSONObject jsonSource = new JSONObject();
			jsonSource.put(UID, uid);
			JSONObject json = (JSONObject)super.toJSON();
			json.put(ACTION, Model.GLoginedAuth);
			json.put(SOURCE, jsonSource);
			// With uid u1, the source text is {"uid":"u1"}, so cl is 12. A null uid is dropped by
			// put, leaving the source as {} and cl as 2.
			json.put(CL, jsonSource.toString().length());
			return json;
		}
		
	}	
	
	/**
	 * Serializer for the GKeepAlive message.
	 */
	public static final class GKeepAliveArgs extends baseArgs {

		private static final String UID = "uid";
		private String logineduid ;

		public String getLogineduid() { return logineduid; }
		public void setLogineduid (String param) { logineduid = param; }
		
		@Override
		public Object toJSON() throws JSONException {
			JSONObject jsonSource = new JSONObject();
			jsonSource.put(UID, logineduid);
			JSONObject json = (JSONObject)super.toJSON();
			json.put(ACTION, Model.GKeepAlive);
			json.put(SOURCE, jsonSource);
			// Same layout and cl rule as the login message; only the action value differs.
			json.put(CL, jsonSource.toString().length());
			return json;
		}
		
	}

}
