/*
 * Turns text into a black and white QR code bitmap of the requested size with ZXing, and returns
 * null when encoding fails.
 */
package com.share.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QrCodeGenerator {
    private static final QrCodeGenerator instance = new QrCodeGenerator();

    public static QrCodeGenerator getInstance() {
        return instance;
    }

    public Bitmap generate(String text, int width, int height) {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            return null;
        }
        // Pixels are stored row by row: with width 120, module (3, 2) sits at index 2 * 120 + 3 =
        // 243. Set modules become black and all others white, the quiet zone included.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
