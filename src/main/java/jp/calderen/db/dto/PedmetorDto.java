/*
 * Holds one day of pedometer data: the day as yyyyMMdd text, plus a Calendar and a M月d日 display
 * string derived from it. It also stores steps, distance, walking time, a creation date and a long
 * update flag. Callers match records to a day with hasData or eaualsForTblDsp.
 */
package jp.calderen.db.dto;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PedmetorDto implements Cloneable {

    private int _intYear;
    private Calendar _cldDay = null;
    private String _strDay = "";
    private String _strTblDspDay;
    private String _strCreateDate = "";
    private String _strSteps = "";
    private long _lngUpdFlg;
    private String _strDistance;
    private String _strWlkTime;

    /**
     * Builds a full date from the year padded to four digits, 年, and the month-day text. It parses
     * that with yyyy年M月d日, reformats it as yyyyMMdd and passes it to hasData(String). Any parse
     * failure is caught and yields false.
     */
    public boolean hasData(String strMMdd, int intYear) {
        boolean result = false;
        try {
            String strDateWk = new DecimalFormat("0000").format(intYear) + "年" + strMMdd;
            String strPateern = "yyyy年M月d日";
            Date dt = new SimpleDateFormat(strPateern).parse(strDateWk);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
            strDateWk = fmt.format(dt);
            result = hasData(strDateWk);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Four cases decide the result. Both strings empty gives true. An empty query with a stored
     * day gives false. Both non-empty gives exact string equality. A query with no stored day
     * gives false.
     */
    public boolean hasData(String strYMD) {
        boolean result = true;
        if ((strYMD.length() == 0) && (_strDay.length() == 0)) {
        } else if ((strYMD.length() == 0) && (_strDay.length() > 0)) {
            result = false;
        } else if ((strYMD.length() > 0) && (_strDay.length() > 0)) {
            result = strYMD.equals(_strDay);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Compares against the M月d日 text that setDay derives, so it matches only after a successful
     * setDay.
     */
    public boolean eaualsForTblDsp(String strTblDspDate) {
        return (strTblDspDate.equals(_strTblDspDay));
    }

    public PedmetorDto() {
        super();
    }

    public int getYear() {
        return _intYear;
    }

    public Calendar getDayOfCalendar() {
        return _cldDay;
    }

    public String getDay() {
        return _strDay;
    }

    public String getDayForTblDsp() {
        return _strTblDspDay;
    }

    /**
     * The raw text is always stored, even when it will not parse. Only the derived Calendar and
     * display string depend on parsing succeeding.
     */
    public void setDay(String strDay) {
        _strDay = strDay;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat fmtDsp = new SimpleDateFormat("M月d日");
        try {
            Date dt = fmt.parse(strDay);
            // The Calendar is cleared and its time fields set to zero, so it holds only the date
            // part of the parsed day.
            _cldDay = Calendar.getInstance();
            _cldDay.clear();
            _cldDay.setTime(dt);
            _cldDay.set(Calendar.HOUR, 0);
            _cldDay.set(Calendar.MINUTE, 0);
            _cldDay.set(Calendar.SECOND, 0);
            _cldDay.set(Calendar.MILLISECOND, 0);
            _strTblDspDay = fmtDsp.format(dt);
        } catch (Exception e) {
            // On a parse failure, getDayOfCalendar returns null and getDayForTblDsp returns empty
            // text, while getDay still returns the unparsed input.
            _cldDay = null;
            _strTblDspDay = "";
        }
    }

    public String getCreateDate() {
        return _strCreateDate;
    }

    public void setCreateDate(String strCreateDate) {
        _strCreateDate = strCreateDate;
    }

    public String getSteps() {
        return _strSteps;
    }

    public void setSteps(String strSteps) {
        _strSteps = strSteps;
    }

    public long getUpdFlg() {
        return _lngUpdFlg;
    }

    public void setUpdFlg(long lngUpdFlg) {
        _lngUpdFlg = lngUpdFlg;
    }

    /**
     * Makes a shallow field copy through Object.clone, so the copy shares the same Calendar
     * object. It returns null if cloning throws.
     */
    @Override
    protected PedmetorDto clone() {
        PedmetorDto dto = null;
        try {
            dto = (PedmetorDto) super.clone();
        } catch (Exception e) {
        }
        return dto;
    }

    public String getDistance() {
        return _strDistance;
    }

    public void setDistance(String strValue) {
        _strDistance = strValue;
    }

    public String getWlkTime() {
        return _strWlkTime;
    }

    public void setWlkTime(String strValue) {
        _strWlkTime = strValue;
    }

}
