/*
 * Resolves the app's picture folder under external storage, named after the app_name string
 * resource, and creates it when absent.
 */
package app.share.wechat;

import android.content.Context;
import android.os.Environment;

import com.haimian.paipai.R;

import java.io.File;

public class AppStorage {
    private static final AppStorage instance = new AppStorage();

    public static AppStorage getInstance() {
        return instance;
    }

    // The app's folder on external storage, where saved pictures go
    public File ensureAppFolder(Context context) {
        File folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        // The mkdirs result is not checked, so the folder is returned even when it could not be
        // made, and callers only find out when they write.
        folder.mkdirs();
        return folder;
    }
}
