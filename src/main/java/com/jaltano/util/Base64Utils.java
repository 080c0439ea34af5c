package com.jaltano.util;

import android.util.Base64;

/**
 * Base64 text of bytes and back (standard alphabet, no line breaks), as RsaUtils uses it.
 */
public final class Base64Utils {

    private Base64Utils() {
    }

    /** The Base64 text of the bytes; null stays null. */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The bytes of a Base64 text; null or blank gives an empty array. */
    public static byte[] decode(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new byte[0];
        }
        return Base64.decode(text, Base64.DEFAULT);
    }
}
