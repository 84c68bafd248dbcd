/*
 * Checks whether external storage is mounted and remembers its root, then builds, creates or
 * checks folders under that root by name. isexist() has to be called first and return true,
 * because the other methods read sdcardDir, which stays null until then. createFileOnSD and
 * isexist(String) both overwrite appDir with the folder they last looked at.
 */
package cn.cydalio.nhi21gearsappconsumer.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class SDCardOperation {

    private File sdcardDir;// SDカードパス
    private File appDir;// アプリフォルダーパス

    // SDCard存在有無チェック
    public boolean isexist() {
        // Set only on the mounted branch; the unmounted branch returns false before the root is
        // stored.
        boolean sd_card_exist = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sd_card_exist = true;
        } else {
            Log.i("MSN", "SD Card is Not Found");
            return false;
        }
        // Stored for the folder methods, which all build paths as root + "/" + folder name.
        sdcardDir = Environment.getExternalStorageDirectory();
        Log.i("MSN", "SD Card is Found");
        return sd_card_exist;
    }

    // SDカードにフォルダを作成
    public void createFileOnSD(String foldname) {
        String pathname = sdcardDir.getPath() + "/" + foldname;
        appDir = new File(pathname);
        if (!appDir.exists()) {
            appDir.mkdirs();
            Log.i("MSN", "Folder will be created :" + pathname);
            try {
                // Waits briefly before re-checking, so success is judged by whether the folder
                // exists afterwards, not by what mkdirs returns.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isexist(foldname)) {
                Log.i("MSN", "Floder is Created Successfully:" + foldname);
            } else {
                Log.i("MSN", "Folder can NOT be created:" + foldname);
            }
        } else {
            Log.i("MSN", "Folder is Already Existed:" + pathname);
        }
    }

    // SDカードにフォルダ存在有無チェック
    public boolean isexist(String foldname) {
        String pathname = sdcardDir.getPath() + "/" + foldname;
        appDir = new File(pathname);
        return appDir.exists();
    }

    // パス取得
    public String getSDPath(String foldname) {
        // Builds the path only; it does not check that the folder exists.
        return sdcardDir.getPath() + "/" + foldname;
    }
}
