/*
 * Checks posters and QR cards end to end: the page's call makes the app fetch the served cover and
 * QR pictures and compose them. The result is then saved or sent to WeChat, depending on the call.
 * Pixels are read back at known places, where blue means untouched cover, red the overlaid QR
 * picture and anything else drawn text. Saving goes through the storage permission request, which
 * is refused first and then granted.
 */
package com.renbera.core;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Covers are served blue and QR pictures red; what is drawn is checked where it lies
public class PosterTest extends AppTestBase {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final File folder = new File(Environment.getExternalStorageDirectory(), "paipai");

    /**
     * A 300 x 400 cover with a 60 x 60 QR picture at (200, 300), covering x 200 to 259 and y 300
     * to 359. The title baselines fall at y 50, 90 and 130 from x 20, and choice picks where the
     * poster goes.
     */
    private String poster(int choice) throws Exception {
        return "{\"what\":3,\"cover\":\"" + png("cover", Color.BLUE, 300, 400) + "\",\"cover_qrcode\":\"" + png("qr", Color.RED, 60, 60)
                + "\",\"img_x\":200,\"img_y\":300,\"title1\":\"WWWW\",\"title2\":\"b\",\"title3\":\"c\",\"title_x\":20,\"title_y\":50,\"choice\":" + choice + "}";
    }

    @Test
    public void call11MakesTheAppFolder() throws Throwable {
        startLoaded();
        call("{\"what\":11}");
        assertTrue(folder.isDirectory());
    }

    @Test
    public void posterIsSavedOnceStorageIsGranted() throws Throwable {
        startLoaded();
        // An empty cover address must produce no saved file, which the count of one below also
        // checks.
        call(poster(1).replaceFirst("\"cover\":\"[^\"]*\"", "\"cover\":\"\""));
        call(poster(4));
        idleUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denied result (-1) shows a toast and leaves the folder empty.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{-1});
        shadowOf(getMainLooper()).idle();
        assertEquals("操作失败 无读写权限", ShadowToast.getTextOfLatestToast());
        assertFalse(folder.exists() && folder.list().length > 0);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The granted result (0) writes the parked poster at once, with no second call from the
        // page.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{0});
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        byte[] png = Files.readAllBytes(saved[0].toPath());
        Bitmap poster = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(Color.BLUE, poster.getPixel(10, 10));
        // (230, 330) lies inside the QR square and (199, 299) just outside its top-left corner,
        // which pins the overlay's position to the pixel.
        assertEquals(Color.RED, poster.getPixel(230, 330));
        assertEquals(Color.BLUE, poster.getPixel(199, 299));
        // The 28 px WWWW rises above baseline 50 into rows 25 to 49, b rises above baseline 90
        // into rows 70 to 89, and nothing reaches the top 20 rows.
        assertTrue(drawnIn(poster, 20, 25, 100, 50) && drawnIn(poster, 20, 70, 40, 90) && !drawnIn(poster, 0, 0, 300, 20));
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(saved[0].getPath(), scan.getData().getPath());
    }

    @Test
    public void posterGoesToChatOrMoments() throws Throwable {
        installWeChat();
        startLoaded();
        call(poster(2));
        SendMessageToWX.Req req = new SendMessageToWX.Req(sent().getExtras());
        // Choice 2 goes to a chat, and choice 3 below goes to moments.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        Bitmap image = image(req);
        // Width 300 shows that the whole poster is sent, not the 120 px thumbnail; the colour is
        // checked by thresholds rather than exact equality.
        assertEquals(300, image.getWidth());
        assertTrue(Color.red(image.getPixel(230, 330)) > 200 && Color.blue(image.getPixel(230, 330)) < 50);
        call(poster(3));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, new SendMessageToWX.Req(sent().getExtras()).scene);
    }

    @Test
    public void qrCardGoesToChat() throws Throwable {
        installWeChat();
        startLoaded();
        // What 4 draws a 120 x 120 QR code of qr_text at (100, 200) over the cover.
        call("{\"what\":4,\"cover\":\"" + png("cover", Color.BLUE, 300, 400) + "\",\"qr_text\":\"http://q/1\",\"tu_width\":120,\"tu_height\":120,\"tu_x\":100,\"tu_y\":200}");
        SendMessageToWX.Req req = new SendMessageToWX.Req(sent().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        Bitmap image = image(req);
        // (90, 190) lies outside the code, so it must still be cover blue.
        assertTrue(Color.blue(image.getPixel(90, 190)) > 200);
        int[] pixels = new int[120 * 120];
        // Stride 120 copies exactly the code square, which ZXing must then decode back to the
        // original text.
        image.getPixels(pixels, 0, 120, 100, 200, 120, 120);
        BinaryBitmap code = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(120, 120, pixels)));
        assertEquals("http://q/1", new QRCodeReader().decode(code).getText());
    }

    private static Bitmap image(SendMessageToWX.Req req) {
        byte[] data = ((WXImageObject) req.message.mediaObject).imageData;
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    // Whether anything but the blue cover lies in a region, where text is drawn
    private static boolean drawnIn(Bitmap bitmap, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (bitmap.getPixel(x, y) != Color.BLUE) {
                    return true;
                }
            }
        }
        return false;
    }
}
