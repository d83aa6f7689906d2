/*
 * Writes a bitmap as a PNG into the app folder and announces the new file to the media scanner.
 * When the storage permission is missing on Android 6 and later, the mode, name and bitmap are
 * parked in the pending fields and a permission request with code 1 is made instead. The
 * activity's permission result can then call saveImage again with the parked values.
 */
package com.share.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import app.share.wechat.AppStorage;

import java.io.File;
import java.io.FileOutputStream;

public class ImageSaver {
    private static final ImageSaver instance = new ImageSaver();
    public static int pendingMode;
    public String pendingFileName;
    public Bitmap pendingBitmap;

    public static ImageSaver getInstance() {
        return instance;
    }

    // Saves into the app's folder; without the storage permission the picture waits for it (request code 1)
    public void saveImage(int mode, String fileName, Bitmap bitmap, Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingMode = mode;
            pendingFileName = fileName;
            pendingBitmap = bitmap;
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return;
        }
        // Cleared once writing is allowed, which releases the parked bitmap.
        pendingFileName = null;
        pendingBitmap = null;
        File file = new File(AppStorage.getInstance().ensureAppFolder(activity), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            // After a write failure no scan broadcast is sent, and a partly written file may be
            // left behind.
            return;
        }
        // The scan broadcast lets gallery apps list the new file.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }
}
