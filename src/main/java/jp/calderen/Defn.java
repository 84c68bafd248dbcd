/*
 * Shared constants: the preferences file name, the log tag that task classes extend with their own
 * name, and the base and page URLs for the service.
 */
package jp.calderen;

public class Defn {
    public static final String PREFS_NAME = "PrefsGCN";
    /**
     * Ends with a slash because Connect and ChangeAccountDataConnect append path and query text
     * directly after it.
     */
    public static final String API_URL = "https://api.fitness.example/fitness/services/WebService/";
    public static final String LOG_TAG = "NHI21";
    public static final String MANUAL_URL = "https://www.manual.example/webview/";
    public static final String ERR_CONNECT = "ZZZ";

    public static final String HEALTH_URL = "https://api.fitness.example/fitness/app/01/login.do";
    public static final String EVENT_URL = "https://api.fitness.example/fitness/app/01/showAplEvent.do";
    public static final String POINT_URL = "https://api.fitness.example/fitness/app/01/showPrizeCategory.do";
    public static final String HEALTH_CONTENTS_URL = "https://api.fitness.example/fitness/app/01/showHealthContentsList.do";
}
