/*
 * Holds the action names matched against the "action" field of Gear messages, plus a two-way JSON
 * serialization contract for message types.
 */
package cn.cydalio.nhi21gearsappconsumer.gearhealthconsumer;

import org.json.JSONException;

public class Model {
	public static final String MSG_ID = "msgId";
	public static final String GLoginedAuth = "GLoginedAuth";
	public static final String GKeepAlive = "GKeepAlive";
	public static final String GReportPedoData = "GReportPedoData";
	public static final String GReportHRMData = "GReportHRMData";
	public static final String ReqLoginedAuth = "ReqLoginedAuth";
	

	public interface JsonSerializable {
		Object toJSON() throws JSONException;

		void fromJSON(Object json) throws JSONException;
	}

}
