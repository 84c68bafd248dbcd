/*
 * Holds an update date and two string flags, tap and swipe. A new instance gets today's date
 * through DateUtil.formatToStringDay and "0" for both flags.
 */
package jp.calderen.db.dto;

import java.util.Date;

import jp.calderen.util.DateUtil;

public class NecmoExpDto implements Cloneable {

    /**
     * The date is computed at each construction from the current clock, so objects made on
     * different days carry different dates.
     */
    private String koshinbi = DateUtil.formatToStringDay(new Date());
    private String tapFlg = "0";
    private String swipeFlg = "0";

    public NecmoExpDto() {
        super();
    }

    public String getKoshinbi() {
        return koshinbi;
    }

    public void setKoshinbi(String koshinbi) {
        this.koshinbi = koshinbi;
    }

    public String getTapFlg() {
        return tapFlg;
    }

    public void setTapFlg(String flg) {
        this.tapFlg = flg;
    }

    public String getSwipeFlg() {
        return swipeFlg;
    }

    public void setSwipeFlg(String flg) {
        this.swipeFlg = flg;
    }

}
