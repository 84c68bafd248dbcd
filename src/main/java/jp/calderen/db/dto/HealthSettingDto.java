/*
 * Carries one day's health entries as plain strings: the target year, month and date, then weight
 * and fat rate, lifestyle items, a memo and a send flag. No field is parsed, checked or given a
 * default, so every getter returns null until its setter has been called.
 */
package jp.calderen.db.dto;

public class HealthSettingDto implements Cloneable {

    /**
     * The target day is split over three separate strings, and nothing here checks that they form
     * a valid date together.
     */
    private String _targetYear;
    private String _targetMonth;
    private String _targetDate;
    private String _health;
    /**
     * Weight and fat rate each have a partner field with a D suffix. The two values of each pair
     * are stored independently, and setting one never changes the other.
     */
    private String _weight;
    private String _weightD;
    private String _fatrate;
    private String _fatrateD;
    /**
     * From balance through tabaco, each item is kept as whatever string the caller supplies. No
     * value range or format is enforced.
     */
    private String _balance;
    private String _exercise;
    private String _dental;
    private String _smile;
    private String _alcohl;
    private String _tabaco;
    private String _memo;
    /**
     * The send flag is a string, not a boolean, so any value can be stored. Its accessors drop the
     * underscore and are named getSendFlg and setSendFlg.
     */
    private String _send_flg;

    /**
     * The constructor leaves every field null, unlike sibling DTOs that start their strings as
     * empty text.
     */
    public HealthSettingDto() {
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

    public String getHealth() {
        return _health;
    }

    public void setHealth(String _health) {
        this._health = _health;
    }

    public String getWeight() {
        return _weight;
    }

    public void setWeight(String _weight) {
        this._weight = _weight;
    }

    public String getWeightD() {
        return _weightD;
    }

    public void setWeightD(String _weightD) {
        this._weightD = _weightD;
    }

    public String getFatrate() {
        return _fatrate;
    }

    public void setFatrate(String _fatrate) {
        this._fatrate = _fatrate;
    }

    public String getFatrateD() {
        return _fatrateD;
    }

    public void setFatrateD(String _fatrateD) {
        this._fatrateD = _fatrateD;
    }

    public String getBalance() {
        return _balance;
    }

    public void setBalance(String _balance) {
        this._balance = _balance;
    }

    public String getExercise() {
        return _exercise;
    }

    public void setExercise(String _exercise) {
        this._exercise = _exercise;
    }

    public String getDental() {
        return _dental;
    }

    public void setDental(String _dental) {
        this._dental = _dental;
    }

    public String getSmile() {
        return _smile;
    }

    public void setSmile(String _smile) {
        this._smile = _smile;
    }

    public String getAlcohl() {
        return _alcohl;
    }

    public void setAlcohl(String _alcohl) {
        this._alcohl = _alcohl;
    }

    public String getTabaco() {
        return _tabaco;
    }

    public void setTabaco(String _tabaco) {
        this._tabaco = _tabaco;
    }

    public String getMemo() {
        return _memo;
    }

    public void setMemo(String _memo) {
        this._memo = _memo;
    }

    public String getSendFlg() {
        return _send_flg;
    }

    public void setSendFlg(String _send_flg) {
        this._send_flg = _send_flg;
    }
}
