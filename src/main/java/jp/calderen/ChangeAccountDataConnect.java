/*
 * Runs two API calls in order on a background thread and reduces each XML reply to a status code.
 * The first call uses params[0] and the second uses params[1], and both are sent as POSTs built by
 * Connect.toPost. If the first code is not "0", the task stops and returns "AUTH" plus that code.
 * Otherwise it returns the second call's code, which doAnalyze turns into "202" when the reply
 * names another account. prepare must be called before execute, and the result reaches the
 * activity through onTaskComplete, or onTaskCancel if the task is cancelled.
 */
package jp.calderen;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import jp.calderen.activity.BaseActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChangeAccountDataConnect extends AsyncTask<String, Integer, Object> {
    private static final String LOG_TAG = Defn.LOG_TAG + ".ChangeAccountDataConnect";

    protected BaseActivity targetActivity;       // 結果受け取るアクティビティ
    protected TaskCode taskCode;                 // タスク識別コード

    /**
     * Returns this so it can be chained straight into execute.
     */
    public ChangeAccountDataConnect prepare(BaseActivity baseActivity, TaskCode taskCode) {
        this.targetActivity = baseActivity;
        this.taskCode = taskCode;
        return this;
    }

    @Override
    public String doInBackground(String... params) {
        try {
            //ログイン
            String tmpParam;
            // At least two params are required; with fewer, the index exception falls to the catch
            // below and the task delivers null.
            tmpParam =  params[0];
            //自分のID取得
            String idParam = params[1];
            String statusCd;
            statusCd = connectApi(tmpParam);

            // A network or parse failure gives a null code, which also fails here, so the activity
            // receives "AUTHnull".
            if(!"0".equals(statusCd)) {
                Log.e(LOG_TAG, "doInBackground AUTH");
                return "AUTH" + statusCd;
            }

            statusCd = connectApi(idParam);
            return statusCd;
        } catch (Exception e) {
            Log.e(LOG_TAG, "doInBackground");
            e.printStackTrace();
            return null;
        }
    }

    private String connectApi(String param) {
        try {
            //接続要求
            URI uri = new URI(Defn.API_URL + param);
            HttpClient httpClient = new DefaultHttpClient();
            // パスワードをURLに載せないよう、クエリはPOST本文で送る
            HttpResponse response = httpClient.execute(Connect.toPost(uri));

            //　XML取得
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            // Lines are trimmed and joined without separators, so whitespace between lines is lost
            // before parsing.
            StringBuffer stringBuffer = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line.trim());
            }
            reader.close();
            // A fresh client is made per call and shut down once the body has been read into
            // memory.
            httpClient.getConnectionManager().shutdown();

            //　XML解析（android 標準API）
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            // The parser reads from the in-memory string, so it works after the connection is
            // closed.
            xmlPullParser.setInput(new StringReader(stringBuffer.toString()));

            //解析結果返信
            return doAnalyze(xmlPullParser);

        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, "connectApi");
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            Log.e(LOG_TAG, "connectApi");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, "connectApi");
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, "connectApi");
            e.printStackTrace();
        }
        // Every caught failure ends here as null.
        return null;
    }

    /**
     * Walks every event up to END_DOCUMENT and returns the last status it set, or null if no
     * statusCd tag was seen. For example, with reply statusCd 0 and accountId 42 while the saved
     * ACCOUNT_ID is 17, the result is "202".
     */
    private String doAnalyze(XmlPullParser xmlPullParser) {//　XML解析
        String statusCd = null;
        try {
            int eventType = xmlPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, but it is only dereferenced under START_TAG.
                String tag_name = xmlPullParser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (tag_name.equals("statusCd")) {
                            // nextText advances the parser to this tag's END_TAG, so the next()
                            // below moves past it.
                            statusCd = xmlPullParser.nextText();
                            if (!"0".equals(statusCd)) {
                                Log.e(LOG_TAG, "doAnalyze statusCd : " + statusCd);
                                // This break leaves only the switch; parsing continues, and a
                                // later statusCd or accountId tag can overwrite the value.
                                break;
                            }
                        }

                        if (tag_name.equals("accountId")) {
                            String returnAccountId = xmlPullParser.nextText();
                            String prefAccountId = this.targetActivity.getPrefFile(this.targetActivity, "ACCOUNT_ID");
                            // An empty accountId is accepted; only a non-empty id that differs
                            // from the saved one is flagged.
                            if (!returnAccountId.isEmpty() && !returnAccountId.equals(prefAccountId)) {
                                Log.e(LOG_TAG, "doAnalyze otherData");
                                statusCd = "202";
                                break;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xmlPullParser.next();
            }

        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, "doAnalyze");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, "doAnalyze");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(LOG_TAG, "doAnalyze");
            System.out.println(e.toString());
        }

        return statusCd;
    }

    @Override
    protected void onPostExecute(Object obj) {
        super.onPostExecute(obj);
        // The activity is notified once and then dropped, so the task does not keep holding it.
        if (this.targetActivity != null) {
            this.targetActivity.onTaskComplete(obj, this.taskCode);
            this.targetActivity = null;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.targetActivity != null) {
            // A cancelled task reports a null result with the same task code.
            this.targetActivity.onTaskCancel(null, this.taskCode);
            this.targetActivity = null;
        }
    }

}
