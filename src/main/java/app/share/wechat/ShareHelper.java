/*
 * Builds WeChat media messages from links, mini programs, text and pictures and hands them to the
 * IWXAPI given to init. Every share gets its title and description from message(), then goes
 * either straight to send() or through sendWithThumb(). sendWithThumb() first downloads a preview
 * picture on a new thread, so those shares reach WeChat later and from a background thread.
 * Thumbnails are scaled by thumb() to 120 px on the longer side, and send() turns the scene number
 * into a chat or moments target.
 */
package app.share.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.InputStream;
import java.net.URL;

// Sends the page's shares and launches to WeChat; scene 1 is a chat, 2 is moments
public class ShareHelper {
    private final IWXAPI api;

    private ShareHelper(IWXAPI api) {
        this.api = api;
    }

    public static ShareHelper init(IWXAPI api) {
        return new ShareHelper(api);
    }

    public void shareMiniProgram(Context context, String webUrl, String userName, String path, String title, String desc, String imageUrl) {
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = webUrl;
        miniProgram.userName = userName;
        miniProgram.path = path;
        // Mini program shares are always sent with scene 1, so they always land in a chat.
        sendWithThumb(message(miniProgram, title, desc), imageUrl, 1);
    }

    public void shareWebpage(Context context, String title, String url, String desc, String iconUrl, int scene) {
        sendWithThumb(message(new WXWebpageObject(url), title, desc), iconUrl, scene);
    }

    public void launchMiniProgram(String userName, String path) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        api.sendReq(req);
    }

    public void launchWeChat(Context context) {
        api.openWXApp();
    }

    public void shareText(String text, int scene) {
        // The text doubles as the description, and no title is set.
        send(message(new WXTextObject(text), null, text), scene);
    }

    public void shareImage(Bitmap bitmap, int scene) {
        WXMediaMessage msg = message(new WXImageObject(bitmap), null, null);
        // The full bitmap goes as the image and a scaled copy as its thumbnail; a null bitmap
        // throws here, because this path has no download step that could catch it.
        msg.setThumbImage(thumb(bitmap));
        send(msg, scene);
    }

    private WXMediaMessage message(WXMediaMessage.IMediaObject object, String title, String desc) {
        WXMediaMessage msg = new WXMediaMessage(object);
        msg.title = title;
        msg.description = desc;
        return msg;
    }

    // The picture is fetched off the main thread; the message goes without it when it can't be had
    private void sendWithThumb(final WXMediaMessage msg, final String imageUrl, final int scene) {
        new Thread(() -> {
            // A failed download, or data that decodeStream cannot decode (it gives null, which
            // thumb then dereferences), lands in the catch, and the message is still sent without
            // a thumbnail.
            try (InputStream in = new URL(imageUrl).openStream()) {
                msg.setThumbImage(thumb(BitmapFactory.decodeStream(in)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            send(msg, scene);
        }).start();
    }

    // Small enough for WeChat's 32 KB thumbnail limit
    private static Bitmap thumb(Bitmap bitmap) {
        // Example: a 400 x 300 picture gives scale 0.3 and a 120 x 90 thumbnail; a smaller picture
        // is scaled up to 120 px the same way.
        float scale = 120f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * scale), (int) Math.ceil(bitmap.getHeight() * scale), true);
    }

    private void send(WXMediaMessage msg, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds tags the request as its transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Only 2 selects moments; 1, 0 and any other number go to a chat.
        req.scene = scene == 2 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}
