/*
 * RSA-encrypts strings with a stored public key and produces Base64 text. encryptRsa decodes the
 * key and calls encrypt, which delegates to rsaTransform. rsaTransform builds the key from X.509
 * public or PKCS#8 private bytes, initialises a Cipher, and processes the input in key-sized
 * blocks, joining each block's output with concatBytes.
 */
package com.jaltano.util;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaUtils {

    public static String publicKey = "";

    public static String encryptRsa(String src) throws Exception {
       // Uses the platform default charset for the input bytes and a 2048-bit key size for block
       // sizing. Checked crypto failures inside rsaTransform come back as null, which is then
       // passed to Base64Utils.encode.
       return Base64Utils.encode(encrypt(src.getBytes(), Base64Utils.decode(publicKey), 2048, ""));
    }

    public static byte[] encrypt(byte[] data, byte[] publicKey, int keySize, String padding) {
        return rsaTransform(data, publicKey, keySize, padding, true);
    }

    private static byte[] rsaTransform(byte[] src, byte[] keyBytes, int keySize, String
            padding, boolean isEncrypt) {
        // Returns null for null or empty input or key and for any of the caught checked crypto
        // exceptions; other runtime exceptions propagate.
        if (src == null || src.length == 0 || keyBytes == null || keyBytes.length == 0) {
            return null;
        }
        try {
            Key key = null;
            if (isEncrypt) {
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                key = keyFactory.generatePublic(keySpec);
            } else {
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec
                        (keyBytes);
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                key = keyFactory.generatePrivate(keySpec);
            }
            if (key == null) return null;

            Cipher cipher = Cipher.getInstance(padding);

            cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);

            int buffLen = src.length;
            int offset = 0;
            byte[] cache;

            // Block length is the key size in bytes: 2048 / 8 = 256.
            int len = keySize / 8;
            // When this holds, 11 bytes are reserved for PKCS#1 v1.5 padding overhead, so a
            // 2048-bit key encrypts at most 245 input bytes per block.
            if (isEncrypt && padding.toLowerCase().endsWith("")) {
                len = len - 11;
            }

            // Number of full blocks; input shorter than one block skips the loop and is passed to
            // doFinal whole.
            int count = buffLen / len;

            byte[] dst = new byte[0];

            if (count > 0) {
                cache = new byte[len];
                // Each doFinal handles one block. With 600 bytes and 245-byte blocks, two full
                // blocks cover 490 bytes and the 110-byte tail is encrypted separately below.
                for (int i = 0; i < count; i++) {
                    System.arraycopy(src, offset, cache, 0, len);
                    byte[] result = cipher.doFinal(cache);
                    dst = concatBytes(dst, result);
                    offset += len;
                }
                if (offset != buffLen) {
                    cache = new byte[buffLen - offset];
                    System.arraycopy(src, offset, cache, 0, buffLen - offset);
                    byte[] result = cipher.doFinal(cache);
                    dst = concatBytes(dst, result);
                }
            } else {
                dst = cipher.doFinal(src);
            }
            return dst;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Allocates a new array holding a followed by b, so each append copies all earlier output.
     */
    private static byte[] concatBytes(byte[] a, byte[] b) {
        byte[] dst = new byte[a.length + b.length];
        System.arraycopy(a, 0, dst, 0, a.length);
        System.arraycopy(b, 0, dst, a.length, b.length);
        return dst;
    }

    private static final char[] HEX_CHARS = "".toCharArray();
}
