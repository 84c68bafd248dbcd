/*
 * A Connect for the login screen: init stores the LoginActivity and task code and forces POST, so
 * credentials travel in the body rather than the URL. The result goes to loginActivity, and the
 * superclass also notifies targetActivity when prepare was used too.
 */
package jp.calderen;

import jp.calderen.activity.LoginActivity;

public class LoginConnect extends Connect {

    /**
     * Kept apart from targetActivity, which init leaves unset.
     */
    protected LoginActivity loginActivity;

    /**
     * 結果を受け取るログイン画面とタスク識別コードを設定する
     */
    public LoginConnect init(LoginActivity loginActivity, TaskCode taskCode){
        this.loginActivity = loginActivity;
        this.taskCode = taskCode;
        this.postQuery = true; // ID・パスワードはPOST本文で送る
        return this;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Notifies targetActivity first, if one was set, and then the login screen.
        super.onPostExecute(result);
        if (this.loginActivity != null) {
            this.loginActivity.onTaskComplete(result, this.taskCode);
            this.loginActivity = null;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.loginActivity != null) {
            this.loginActivity.onTaskCancel(null, this.taskCode);
            this.loginActivity = null;
        }
    }

}
