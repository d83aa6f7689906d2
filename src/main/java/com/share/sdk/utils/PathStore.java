/*
 * Small device helpers behind one shared instance: a random id made once per install and kept in
 * SharedPreferences, directory creation, and copying plain text to the clipboard.
 */
package com.share.sdk.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.UUID;

public class PathStore {
    private static final PathStore instance = new PathStore();

    public static PathStore getInstance() {
        return instance;
    }

    // A random id made once per install and kept
    public String deviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = prefs.getString("id", "");
        // An empty string means no id has been made yet. commit writes synchronously, so the id is
        // stored before it is returned and later calls return the same value.
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return id;
    }

    public void createDirectory(String path) {
        // Missing parent folders are created too; the result is not checked.
        new File(path).mkdirs();
    }

    public void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
