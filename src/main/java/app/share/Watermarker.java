/*
 * Draws a poster by copying a base picture, laying a second picture over it at a given point and
 * writing three black text lines under one another. addTextWatermark builds on overlayBitmap, so
 * it always draws on a fresh copy and the caller's base is never changed; one shared instance
 * serves all callers.
 */
package app.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Watermarker {
    private static final Watermarker instance = new Watermarker();

    public static Watermarker getInstance() {
        return instance;
    }

    // The poster: base with qr at (imgX, imgY) and the titles as lines from (titleX, titleY)
    public Bitmap addTextWatermark(Bitmap base, Bitmap qr, int imgX, int imgY,
                                   String title1, String title2, String title3, int titleX, int titleY) {
        Bitmap result = overlayBitmap(base, qr, imgX, imgY);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(28);
        String[] titles = {title1, title2, title3};
        for (int i = 0; i < titles.length; i++) {
            // Baselines step 40 px per line, so titleY 50 puts the lines at 50, 90 and 130; the 28
            // px glyphs rise above each baseline rather than hanging below the given point.
            canvas.drawText(titles[i], titleX, titleY + i * 40, paint);
        }
        return result;
    }

    public Bitmap overlayBitmap(Bitmap base, Bitmap code, int x, int y) {
        // A mutable ARGB copy is needed because a Canvas only draws into mutable bitmaps; the
        // overlay keeps its own size and anything past the copy's edges is clipped.
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawBitmap(code, x, y, null);
        return result;
    }
}
