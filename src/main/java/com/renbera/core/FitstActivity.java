/*
 * Hosts the app's single X5 web view and drives its start-up. It asks a server for an encrypted
 * config, then either loads the locally stored page files, downloads and unzips a fresh set first,
 * or shows an update prompt. Network callbacks report back as Message codes to handler, and
 * MessageHandler acts on them on the main thread. The page calls in through the "appframe" bridge,
 * which acts at once or posts codes 3 to 5 to the same handler. The static webView, appContext and
 * prefs are set in onCreate and initWebView and read by the other classes, so they are valid only
 * after onCreate has run.
 */
package com.renbera.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.Toast;

import app.share.constants.CodeTable;
import com.share.sdk.utils.CipherHelper;
import com.share.sdk.utils.ImageSaver;
import com.share.sdk.utils.PathStore;
import com.share.sdk.utils.ZipHelper;
import app.share.wechat.AppStorage;
import app.share.wechat.ShareHelper;

import com.renbera.core.utils.X5WebView;
import com.haimian.paipai.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;

import com.widget.dialog.base.ConfirmDialog;
import com.widget.dialog.base.UpdateDialog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class FitstActivity extends Activity {
    // The config protocol's text form of its cipher bytes
    private static final int CONFIG_ENCODING = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    /**
     * The Handler is built during construction on the main thread, so MessageHandler runs there
     * and can touch views while the OkHttp callbacks only post codes.
     */
    public Handler handler = new Handler(new MessageHandler(this));
    public ImageView loadingView;
    public static Context appContext;
    public static SharedPreferences prefs;
    public IWXAPI wxApi;
    public BroadcastReceiver wxRefreshReceiver;
    /**
     * Names the downloaded archive inside the files directory. Repeated three times, it is also
     * the third argument to ZipHelper.extract.
     */
    public String coreArchiveName = "v1";
    public UpdateDialog updateDialog;
    public ConfirmDialog networkErrorDialog;
    /**
     * Stays true until the first page finishes loading; onPageFinished then swaps the loading
     * image for the web view exactly once.
     */
    public boolean firstLoad = true;
    /**
     * Time of the back press that last showed the exit toast; confirmExit measures the next press
     * against it.
     */
    public long lastBackPressTime = 0;
    public static X5WebView webView;

    /**
     * These static accessors only forward to instance members so that anonymous callbacks and
     * other classes can reach them; they add no logic.
     */
    public static boolean isFirstLoad(FitstActivity activity) {
        return activity.firstLoad;
    }

    public static boolean setFirstLoad(FitstActivity activity, boolean firstLoad) {
        activity.firstLoad = firstLoad;
        return firstLoad;
    }

    public static ImageView getLoadingView(FitstActivity activity) {
        return activity.loadingView;
    }

    public static void confirmExitFor(FitstActivity activity) {
        activity.confirmExit();
    }

    public static IWXAPI getWxApi(FitstActivity activity) {
        return activity.wxApi;
    }

    public static void sendWxAuthRequestFor(FitstActivity activity) {
        activity.sendWxAuthRequest();
    }

    public static void savePreferenceFor(FitstActivity activity, String keyCodeName, String saveText) {
        activity.savePreference(keyCodeName, saveText);
    }

    public static String readClipboardFor(FitstActivity activity) {
        return activity.readClipboard();
    }

    public static String readPreferenceFor(FitstActivity activity, String keyCodeName) {
        return activity.readPreference(keyCodeName);
    }

    public static ConfirmDialog getErrorDialog(FitstActivity activity) {
        return activity.networkErrorDialog;
    }

    public static void requestConfigFor(FitstActivity activity) {
        activity.requestConfig();
    }

    public static void showNetworkErrorFor(FitstActivity activity, int updateType) {
        activity.showNetworkErrorDialog(updateType);
    }

    /**
     * Two presses within 1000 ms end the process. For example, a press at t=5000 shows the toast
     * and stores 5000, and a press at t=5800 gives 800 ≤ 1000, which reports to analytics and
     * exits. A press at t=6200 would instead show the toast again and restart the window.
     */
    public final void confirmExit() {
        if (System.currentTimeMillis() - this.lastBackPressTime <= 1000) {
            MobclickAgent.onKillProcess(FitstActivity.appContext);
            System.exit(0);
            return;
        }
        Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        this.lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * Reads only the first item of the primary clip. Without a clipboard service, a clip or items,
     * or with empty text, it returns the empty string, so callers never get null.
     */
    public final String readClipboard() {
        ClipboardManager cm = (ClipboardManager) appContext.getSystemService(CLIPBOARD_SERVICE);
        if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
            CharSequence addedText = cm.getPrimaryClip().getItemAt(0).getText();
            String addedTextString = String.valueOf(addedText);
            if (!TextUtils.isEmpty(addedTextString)) {
                return addedTextString;
            }
        }
        return "";
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(getResources().getColor(R.color.grey));
        }
        setContentView(R.layout.activity_fitst);
        // appContext must be set before initWebView, which uses it to open the preference file and
        // to build the core path.
        appContext = this;
        initWebView();
    }

    /**
     * Back is decided asynchronously by the page. app_back() may answer "exit" for the
     * double-press exit, return null or undefined to let the app handle it, or return anything
     * else to mean the page dealt with it itself. The method returns false whatever happens.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null) {
                // The page decides first whether back navigates, exits or is handled in the page
                webView.evaluateJavascript("app_back()", new ValueCallback<String>() {
                    public void onReceiveValue(String s) {
                        // evaluateJavascript returns the result as JSON text, so a page string
                        // exit arrives with its quotes included.
                        if (s != null && s.equals("\"exit\"")) {
                            FitstActivity.this.confirmExit();
                        }
                        // Only a null or undefined reply goes on to history handling. An "exit"
                        // reply has already reached confirmExit above and stops here.
                        if (s == null || !(s.equals("null") || s.equals("undefined"))) {
                            return;
                        }
                        if (FitstActivity.webView.canGoBack()) {
                            FitstActivity.webView.goBack();
                        } else {
                            // With no history left, exit_display() decides; only a null or
                            // undefined answer leads to the double-press exit.
                            FitstActivity.webView.evaluateJavascript("exit_display()", new ValueCallback<String>() {
                                public void onReceiveValue(String ss) {
                                    if (ss != null && (ss.equals("null") || ss.equals("undefined"))) {
                                        FitstActivity.this.confirmExit();
                                    }
                                }
                            });
                        }
                    }
                });
            }
            return false;
        }
        return false;
    }

    public void onPause() {
        super.onPause();
        try {
            // Analytics failures are swallowed so that they cannot break pausing.
            MobclickAgent.onPause(this);
        } catch (Exception e) {
        }
    }

    public void onDestroy() {
        // wxRefreshReceiver stays null unless registerWxApp ran, which happens only when the
        // config supplied a WeChat app id, so nothing is unregistered otherwise.
        if (this.wxRefreshReceiver != null) {
            unregisterReceiver(this.wxRefreshReceiver);
        }
        super.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When request 1 is granted, an image save that ImageSaver left pending (both file name
        // and bitmap set) is retried with its stored mode. A denial shows a toast on the UI
        // thread, and an empty result array does nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!(ImageSaver.getInstance().pendingFileName == null || ImageSaver.getInstance().pendingBitmap == null)) {
                        ImageSaver.getInstance().saveImage(ImageSaver.pendingMode, ImageSaver.getInstance().pendingFileName, ImageSaver.getInstance().pendingBitmap, this);
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(FitstActivity.this, "操作失败 无读写权限", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        try {
            MobclickAgent.onResume(this);
        } catch (Exception e) {
        }
        // defaultCode is cleared before each auth request and used at most once here. Code 1
        // passes its text and the app id to the page's wx_onekey, and any code is set back to null
        // whether or not it was 1.
        if (CodeTable.defaultCode != null) {
            if (CodeTable.defaultCode.getCode() == 1) {
                final String texts = CodeTable.defaultCode.getText();
                runOnUiThread(new Runnable() {
                    public void run() {
                        FitstActivity.webView.evaluateJavascript("wx_onekey('" + CodeTable.wxAppId + "','" + texts + "')", new ValueCallback<String>() {
                            public void onReceiveValue(String s) {
                            }
                        });
                    }
                });
            }
            CodeTable.defaultCode = null;
        }
    }

    /**
     * Non-empty values are stored Base64-encoded with the default flags, so "ab" becomes "YWI="
     * plus a newline; an empty value is stored as is. A null saveText throws, and prefs must
     * already be set by initWebView. commit writes synchronously before returning.
     */
    public final void savePreference(String keyCodeName, String saveText) {
        SharedPreferences.Editor editor = prefs.edit();
        if (!saveText.equals("")) {
            saveText = new String(Base64.encode(saveText.getBytes(), Base64.DEFAULT));
        }
        editor.putString(keyCodeName, saveText);
        editor.commit();
    }

    /**
     * A missing key, an empty value and a decode failure all give the empty string, so callers
     * cannot tell them apart.
     */
    public final String readPreference(String keyCodeName) {
        String saveText = "";
        try {
            String saveText_en = prefs.getString(keyCodeName, "");
            if (!saveText_en.equals("")) {
                saveText = new String(Base64.decode(saveText_en.getBytes(), Base64.DEFAULT));
            }
        } catch (Exception e) {
        }
        return saveText;
    }

    /**
     * Uses CodeTable.wxAppId, which must already hold the id from the config. It registers again
     * on every refresh broadcast, and keeps the receiver so that onDestroy can unregister it.
     */
    public void registerWxApp() {
        this.wxApi = WXAPIFactory.createWXAPI(this, CodeTable.wxAppId, true);
        this.wxApi.registerApp(CodeTable.wxAppId);
        registerReceiver(this.wxRefreshReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                FitstActivity.this.wxApi.registerApp(CodeTable.wxAppId);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Stores the views and the preference file that every read and write depends on, configures
     * the web view and installs the bridge. It finishes by starting the config request, so the
     * first page load waits until MessageHandler receives code 1.
     */
    public void initWebView() {
        webView = findViewById(R.id.web_filechooser);
        loadingView = findViewById(R.id.loading_launch);
        prefs = appContext.getSharedPreferences("webview", MODE_PRIVATE);
        WebSettings webSetting = webView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setJavaScriptEnabled(true);
        // Long.MAX_VALUE leaves the app cache without a practical size limit.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setAppCachePath(getDir("appcache", MODE_PRIVATE).getPath());
        webSetting.setDatabasePath(getDir("databases", MODE_PRIVATE).getPath());
        if (webView.getX5WebViewExtension() != null) {
            webView.getX5WebViewExtension().setHorizontalScrollBarEnabled(false);
            webView.getX5WebViewExtension().setVerticalScrollBarEnabled(false);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            // Returning true marks every console message as handled, so page logging is not passed
            // on.
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView arg0, String arg1) {
                super.onPageFinished(arg0, arg1);
                // The first finished load reveals the web view; later loads leave visibility
                // unchanged.
                if (FitstActivity.this.firstLoad) {
                    FitstActivity.this.firstLoad = false;
                    FitstActivity.getLoadingView(FitstActivity.this).setVisibility(View.GONE);
                    FitstActivity.webView.setVisibility(View.VISIBLE);
                }
            }

            public boolean shouldOverrideUrlLoading(WebView webView, String webUrl) {
                // Only the core's own pages load here, beside the page's bridge; others open outside the app
                if (webUrl.startsWith("file://" + FitstActivity.appContext.getFilesDir().getAbsolutePath() + "/core/")) {
                    webView.loadUrl(webUrl);
                } else {
                    // A link that no app can open is dropped silently. The method always returns
                    // true because every url was either loaded here or handed off.
                    try {
                        FitstActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
                    } catch (ActivityNotFoundException e) {
                    }
                }
                return true;
            }
        });
        // Bridge for the page: the "what" field selects the action
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void callMethod(String jsonText) {
                // Bridge calls run off the main thread, which is why view work is wrapped in
                // runOnUiThread or posted to handler. Malformed JSON or a missing required field
                // ends the call through the empty JSONException catch, without undoing any step
                // already taken.
                try {
                    JSONObject jobject = new JSONObject(jsonText);
                    int what = jobject.getInt("what");
                    if (what == 1) {
                        String openUrl = jobject.getString("openurl");
                        String sharetitle = jobject.getString("sharetitle");
                        String webUrl = jobject.getString("webUrl");
                        String miniProgramId = jobject.getString("share_wx_gh_id");
                        String shareimg = jobject.getString("shareimg");
                        // isNull is true for both a JSON null and a missing key, so sharedesc is
                        // optional while the other five fields are required.
                        String sharedesc = jobject.isNull("sharedesc") ? "" : jobject.getString("sharedesc");
                        ShareHelper.init(FitstActivity.this.wxApi).shareMiniProgram(FitstActivity.appContext, webUrl, miniProgramId, openUrl, sharetitle, sharedesc, shareimg);
                    }
                    if (what == 2) {
                        FitstActivity.this.sendWxAuthRequest();
                    }
                    // Codes 3 to 5 need Glide or the main thread, so the whole JSONObject goes to
                    // handler as msg.obj. An empty cover or url drops the request without any
                    // reply.
                    if (what == 3 && !jobject.getString("cover").equals("")) {
                        Message msg = new Message();
                        msg.what = 3;
                        msg.obj = jobject;
                        FitstActivity.this.handler.sendMessage(msg);
                    }
                    if (what == 4 && !jobject.getString("cover").equals("")) {
                        Message msg2 = new Message();
                        msg2.what = 4;
                        msg2.obj = jobject;
                        FitstActivity.this.handler.sendMessage(msg2);
                    }
                    if (what == 5 && !jobject.getString("url").equals("")) {
                        Message msg3 = new Message();
                        msg3.what = 5;
                        msg3.obj = jobject;
                        FitstActivity.this.handler.sendMessage(msg3);
                    }
                    if (what == 6) {
                        // uid goes under "b" and session under "d"; code 7 reads them back and
                        // hands them to the page.
                        FitstActivity.this.savePreference("b", jobject.getString("uid"));
                        FitstActivity.this.savePreference("d", jobject.getString("session"));
                    }
                    if (what == 7) {
                        FitstActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                String cv;
                                try {
                                    String clipText = FitstActivity.this.readClipboard();
                                    // Only clipboard text wrapped in # at both ends is used, and
                                    // every # is removed before URL-encoding. For example, "#ab
                                    // c#" becomes "ab+c", while "ab c" gives an empty string.
                                    if (clipText.startsWith("#") && clipText.endsWith("#")) {
                                        cv = URLEncoder.encode(clipText.replaceAll("#", ""), "utf8");
                                    }else {
                                        cv = "";
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    cv = "";
                                }

                                String ap = FitstActivity.appContext.getResources().getString(R.string.app_ap);
                                String uid = FitstActivity.this.readPreference("b");
                                String session = FitstActivity.this.readPreference("d");
                                // JSONObject.quote turns each value into a quoted script literal
                                // with its quotes and backslashes escaped before the call string
                                // is built.
                                FitstActivity.webView.evaluateJavascript("loaddata(" + JSONObject.quote(ap) + "," + JSONObject.quote(cv) + "," + JSONObject.quote(uid) + "," + JSONObject.quote(session) + "," + JSONObject.quote(CodeTable.config) + ")", new ValueCallback<String>() {
                                    public void onReceiveValue(String s) {
                                    }
                                });
                            }
                        });
                    }
                    if (what == 8) {
                        // Ends the process at once after the analytics report, with no
                        // confirmation.
                        MobclickAgent.onKillProcess(FitstActivity.appContext);
                        System.exit(0);
                    }
                    if (what == 9) {
                        String miniProgramId = jobject.getString("share_wx_gh_id");
                        String wxurl = jobject.getString("wxurl");
                        ShareHelper.init(FitstActivity.this.wxApi).launchMiniProgram(miniProgramId, wxurl);
                    }
                    if (what == 10) {
                        ShareHelper.init(FitstActivity.this.wxApi).launchWeChat(FitstActivity.appContext);
                    }
                    if (what == 11) {
                        AppStorage.getInstance().ensureAppFolder(FitstActivity.appContext);
                    }
                    if (what == 12) {
                        // Caches the raw request text per integer uid under "and_" + uid. A uid
                        // that is not an integer throws JSONException and nothing is stored.
                        int cacheId = jobject.getInt("uid");
                        FitstActivity.this.savePreference("and_" + cacheId, jsonText);
                    }
                    if (what == 13) {
                        final int cacheId2 = jobject.getInt("uid");
                        FitstActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                String cacheData = FitstActivity.this.readPreference("and_" + cacheId2);
                                // A uid with nothing cached answers the page with an empty object,
                                // so loadcachedata always receives valid JSON.
                                if (cacheData.equals("")) {
                                    cacheData = "{}";
                                }
                                FitstActivity.webView.evaluateJavascript("loadcachedata(" + JSONObject.quote(cacheData) + ")", new ValueCallback<String>() {
                                    public void onReceiveValue(String s) {
                                    }
                                });
                            }
                        });
                    }
                    if (what == 14) {
                        String text = jobject.getString("text");
                        int scene = jobject.getInt("scene");
                        // scene is passed on unchanged; its values are whatever
                        // ShareHelper.shareText accepts.
                        ShareHelper.init(FitstActivity.this.wxApi).shareText(text, scene);
                    }
                    if (what == 15) {
                        String clip = jobject.getString("text");
                        PathStore.getInstance().copyToClipboard(FitstActivity.appContext, clip);
                    }
                } catch (JSONException je) {
                }
            }
        }, "appframe");
        requestConfig();
    }

    /**
     * The query si=<lowercased device id>&pa=<package>&ai=..&ae=..&ve=<stored core version> is
     * encrypted with CodeTable.cipherKey. It is appended to configUrl as URL-safe Base64 without
     * padding or wrapping, and the reply is decoded and decrypted the same way. ve is empty until
     * a core download has saved preference "a".
     */
    public final void requestConfig() {
        try {
            // Direct connection only, system proxies are ignored
            OkHttpClient cipherHttpClient = new OkHttpClient.Builder().proxySelector(new ProxySelector() {
                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }

                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
            }).build();
            String coreVersion = readPreference("a");
            Request.Builder builder = new Request.Builder();
            CipherHelper cipherHelper = new CipherHelper();
            cipherHttpClient.newCall(builder.url(CodeTable.configUrl + new String(Base64.encode(cipherHelper.encrypt(("si=" + PathStore.getInstance().deviceId(appContext).toLowerCase() + "&pa=" + getPackageName() + "&ai=" + FitstActivity.this.getResources().getString(R.string.app_ap) + "&ae=" + FitstActivity.this.getResources().getString(R.string.app_ve) + "&ve=" + coreVersion).getBytes("UTF-8"), CodeTable.cipherKey.getBytes("UTF-8")), CONFIG_ENCODING))).build()).enqueue(new Callback() {
                // Runs on an OkHttp thread, so every outcome reaches the UI through handler.
                // Result 1 loads the existing core after 1500 ms, 2 calls downloadCore on this
                // thread, and 3 posts the update url as code 6. A decrypt, parse or missing-field
                // error posts 0 after 1500 ms, and any other result does nothing.
                public void onResponse(Call call, Response response) {
                    try {
                        JSONObject jobject1 = new JSONObject(new String(new CipherHelper().decrypt(Base64.decode(response.body().string().getBytes("UTF-8"), CONFIG_ENCODING), CodeTable.cipherKey.getBytes("UTF-8"))));
                        int result = jobject1.getInt("result");
                        // 1: core is current, 2: core must be downloaded, 3: app update required
                        if (result == 1) {
                            CodeTable.wxAppId = jobject1.getString("wxappid");
                            CodeTable.config = jobject1.getString("config");
                            FitstActivity.this.handler.sendEmptyMessageDelayed(1, 1500);
                        }
                        if (result == 2) {
                            CodeTable.wxAppId = jobject1.getString("wxappid");
                            CodeTable.config = jobject1.getString("config");
                            CodeTable.coreUrl = jobject1.getString("app_core_url");
                            CodeTable.coreVersion = jobject1.getString("app_core_version");
                            FitstActivity.this.downloadCore();
                        }
                        if (result == 3) {
                            Message updateMessage = new Message();
                            updateMessage.what = 6;
                            updateMessage.obj = jobject1.getString("updateurl");
                            FitstActivity.this.handler.sendMessageDelayed(updateMessage, 1500);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FitstActivity.this.handler.sendEmptyMessageDelayed(0, 1500);
                    }
                }

                public void onFailure(Call call, IOException e) {
                    // A connection failure posts 0 at once, unlike the 1500 ms delay used for a
                    // bad reply.
                    FitstActivity.this.handler.sendEmptyMessage(0);
                }
            });
        } catch (Exception e) {
            // Errors raised while building the request are only printed. No message is posted, so
            // the loading image stays up.
            e.printStackTrace();
        }
    }

    /**
     * Called on the config callback thread. It makes sure files/core exists, removes the old
     * archive, streams the new one to files/<coreArchiveName> and extracts it under the files
     * directory. It posts 7 before 1, so the version is saved and the cache cleared before
     * index.html loads; any failure posts 0 instead.
     */
    public void downloadCore() {
        try {
            PathStore.getInstance().createDirectory(appContext.getFilesDir().getAbsolutePath() + "/core");
            // deleteFile works on the same files directory the archive is written to, so a stale
            // archive is not mixed with the new download.
            appContext.deleteFile(coreArchiveName);
        } catch (Exception e) {
        }
        new OkHttpClient().newCall(new Request.Builder().url(CodeTable.coreUrl).build()).enqueue(new Callback() {
            public void onResponse(Call call, Response response) throws IOException {
                BufferedSink sb = null;
                try {
                    sb = Okio.buffer(Okio.sink(new File(appContext.getFilesDir().getAbsolutePath() + "/" + coreArchiveName)));
                    sb.writeAll(response.body().source());
                    sb.close();
                    // Extraction starts only after the sink is closed, so the whole archive is on
                    // disk first.
                    ZipHelper.extract(appContext.getFilesDir().getAbsolutePath() + "/" + coreArchiveName, appContext.getFilesDir().getAbsolutePath() + "/", coreArchiveName + coreArchiveName + coreArchiveName);
                    handler.sendEmptyMessage(7);
                    handler.sendEmptyMessage(1);
                } catch (ZipException e) {
                    e.printStackTrace();
                    FitstActivity.this.handler.sendEmptyMessage(0);
                } catch (Exception e2) {
                    FitstActivity.this.handler.sendEmptyMessage(0);
                } finally {
                    if (sb != null) {
                        sb.close();
                    }
                }
            }
            public void onFailure(Call arg0, IOException arg1) {
                arg1.printStackTrace();
                FitstActivity.this.handler.sendEmptyMessage(0);
            }
        });
    }

    public final void showNetworkErrorDialog(final int updateType) {
        // The dialog is built once and reused, so its retry listener keeps the updateType of the
        // first call. MessageHandler always passes 1, which reruns requestConfig, while 2 reloads
        // the page.
        if (this.networkErrorDialog == null) {
            this.networkErrorDialog = new ConfirmDialog(this, "网络连接失败", "退出", "重新连接", new View.OnClickListener() {
                public void onClick(View v) {
                    FitstActivity.getErrorDialog(FitstActivity.this).dismiss();
                    MobclickAgent.onKillProcess(FitstActivity.appContext);
                    System.exit(0);
                }
            }, new View.OnClickListener() {
                public void onClick(View v) {
                    if (updateType == 1) {
                        FitstActivity.this.requestConfig();
                    }
                    if (updateType == 2) {
                        FitstActivity.webView.reload();
                    }
                    FitstActivity.getErrorDialog(FitstActivity.this).dismiss();
                }
            });
        }
        // The isShowing check keeps repeated failures from calling show on a dialog that is
        // already visible.
        if (!this.networkErrorDialog.isShowing()) {
            this.networkErrorDialog.show();
        }
    }

    /**
     * Sets CodeTable.mode to 1 and clears any earlier defaultCode so that onResume does not
     * forward a stale result; the state is made distinct by the current time. wxApi is set only by
     * registerWxApp, so calling this earlier throws NullPointerException.
     */
    public final void sendWxAuthRequest() {
        CodeTable.mode = 1;
        CodeTable.defaultCode = null;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_" + System.currentTimeMillis();
        this.wxApi.sendReq(req);
    }
}
