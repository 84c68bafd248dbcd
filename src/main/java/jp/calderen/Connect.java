/*
 * Callers set the receiving activity and task code with prepare, then execute with path and query
 * pieces. The parser, or null, reaches the activity through onTaskComplete on the UI thread, while
 * cancellation calls onTaskCancel with null. Subclasses set postQuery before execution to switch
 * to POST. toPost is shared with ChangeAccountDataConnect, so both send queries in the body the
 * same way.
 */
package jp.calderen;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import jp.calderen.activity.BaseActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Joins all params onto API_URL, sends a GET (a POST with the query as its body when postQuery is
 * set) and hands the activity a parser over the whole response. Any failure delivers null instead.
 */
public class Connect extends AsyncTask<String, Integer, Object>{

    protected BaseActivity targetActivity;
    protected TaskCode taskCode;
    /**
     * Read once, inside doInBackground, so it must be set before execute.
     */
    protected boolean postQuery = false; // クエリ(パスワード等)をURLでなくPOST本文で送る

    public Connect(){
        super();
    }

    /**
     * 結果を受け取るアクティビティとタスク識別コードを設定する
     */
    public Connect prepare(BaseActivity targetActivity, TaskCode taskCode){
        this.targetActivity = targetActivity;
        this.taskCode = taskCode;
        return this;
    }

    @Override
    public XmlPullParser doInBackground(String... params) {
        try {
            StringBuffer sbuf = new StringBuffer();
            // The pieces are joined with no separator, for example "login?" and "id=a" give
            // "login?id=a" after API_URL.
            for (int i = 0; i < params.length; i++) {
                sbuf.append(params[i]);
            }

            //接続要求
            URI uri = new URI(Defn.API_URL + sbuf.toString());
            HttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(uri);
            // The GET is always built, but when postQuery is set the request sent is toPost(uri)
            // instead.
            HttpResponse response = httpClient.execute(postQuery ? toPost(uri) : httpGet);

            //　XML取得
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuffer sb = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is trimmed and the lines are concatenated, so any newlines in the XML
                // are dropped.
                sb.append(line.trim());
            }
            reader.close();
            httpClient.getConnectionManager().shutdown();

            //　XML解析（android 標準API）
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = Xml.newPullParser();
            // Returned positioned at the start of the document, for the receiving activity to
            // walk.
            xpp.setInput(new StringReader(sb.toString()));

            //解析結果返信
            return xpp;

        } catch (IOException e) {
            // I/O failures are printed; any other exception is swallowed silently, and both end in
            // null.
            System.out.println(e.toString());
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * uri のクエリをフォーム形式の本文にした POST を作る
     */
    static HttpPost toPost(URI uri) throws UnsupportedEncodingException {
        // Rebuilds the target from the scheme, raw authority and raw path, leaving out the query,
        // so API_URL + "login?id=a&pw=b" posts to .../WebService/login with body "id=a&pw=b".
        HttpPost httpPost = new HttpPost(uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath());
        // The raw query is used so percent-escapes reach the body unchanged; with no query the
        // body is empty.
        StringEntity body = new StringEntity(uri.getRawQuery() == null ? "" : uri.getRawQuery());
        body.setContentType("application/x-www-form-urlencoded");
        httpPost.setEntity(body);
        return httpPost;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (this.targetActivity != null) {
            // Called on the UI thread; the reference is cleared afterwards so the result is
            // delivered only once.
            this.targetActivity.onTaskComplete(result, this.taskCode);
            this.targetActivity = null;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.targetActivity != null) {
            this.targetActivity.onTaskCancel(null, this.taskCode);
            this.targetActivity = null;
        }
    }

}
