/*
 * Holds one heart-rate record: an int id plus monitor mode, timestamp, heart rate and RR interval
 * kept as strings. Each value is read and written through a plain getter and setter pair, with no
 * checks or conversion.
 */
package jp.calderen.db.dto;

public class HRDto implements Cloneable {

    /**
     * The id starts at 0 and the monitor mode starts as null, while the three text values start
     * empty. A record that was never filled in therefore needs a null check only on the mode.
     */
    private int _id = 0;
    private String _strMonitorMode = null;
    private String _strTimeStamp = "";
    private String _strHeartRate = "";
    private String _strRRInterval = "";

    public HRDto() {
        super();
    }

    public int getId() {
        return _id;
    }

    public void setId(int _id) {
        this._id = _id;
    }

    public String getMonitorMode() {
        return _strMonitorMode;
    }

    public void setMonitorMode(String _strMonitorMode) {
        this._strMonitorMode = _strMonitorMode;
    }

    public String getTimeStamp() {
        return _strTimeStamp;
    }

    public void setTimeStamp(String _strTimeStamp) {
        this._strTimeStamp = _strTimeStamp;
    }

    public String getHeartRate() {
        return _strHeartRate;
    }

    public void setHeartRate(String _strHeartRate) {
        this._strHeartRate = _strHeartRate;
    }

    public String getRRInterval() { return _strRRInterval; }

    public void setRRInterval(String _strRRInterval) { this._strRRInterval = _strRRInterval; }
}
