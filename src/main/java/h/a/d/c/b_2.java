package h.a.d.c;

import android.util.Base64;

// The config protocol's text encoding of cipher bytes: URL-safe Base64
public class b_2 {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    public static byte[] b(byte[] data) {
        return Base64.encode(data, FLAGS);
    }

    public static byte[] a(byte[] text) {
        return Base64.decode(text, FLAGS);
    }
}
