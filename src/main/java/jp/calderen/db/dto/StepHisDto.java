/*
 * Carries one day's step count for sending: year, month and date as separate strings, plus the
 * step value and a send flag. There are no defaults, so each field is null until set.
 */
package jp.calderen.db.dto;

public class StepHisDto implements Cloneable {

    private String _targetYear;
    private String _targetMonth;
    private String _targetDate;
    private String _step;
    /**
     * The send flag is exposed as getSendFlg and setSendFlg and is stored as free text.
     */
    private String _send_flg;

    public StepHisDto() {
        super();
    }

    public String getTargetYear() {
        return _targetYear;
    }

    public void setTargetYear(String _targetYear) {
        this._targetYear = _targetYear;
    }

    public String getTargetMonth() {
        return _targetMonth;
    }

    public void setTargetMonth(String _targetMonth) {
        this._targetMonth = _targetMonth;
    }

    public String getTargetDate() {
        return _targetDate;
    }

    public void setTargetDate(String _targetDate) {
        this._targetDate = _targetDate;
    }

    public String getStep() {
        return _step;
    }

    public void setStep(String _step) {
        this._step = _step;
    }

    public String getSendFlg() {
        return _send_flg;
    }

    public void setSendFlg(String _send_flg) {
        this._send_flg = _send_flg;
    }
}
