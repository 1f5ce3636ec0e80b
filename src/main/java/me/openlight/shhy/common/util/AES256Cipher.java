/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. The key is one fixed
 * constant, and the IV is that key's first 16 characters. The Base64 wrappers chain the cipher
 * with URL-safe encoding so ciphertext can travel as text: encryptWithBase64 encrypts then
 * encodes, and decryptWithBase64 decodes, decrypts and turns the bytes into a String. The IV lives
 * in a static field that only the private constructor sets, so get() is expected to run before the
 * static encrypt and decrypt methods are used.
 */
package me.openlight.shhy.common.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher
{
    private static volatile AES256Cipher INSTANCE;
    static final String secretKey = "YOUR_32_CHAR_SECRET_KEY_HERE_000";
    static String IV = "";

    public static AES256Cipher get()
    {
        if (INSTANCE == null) {
            synchronized (AES256Cipher.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AES256Cipher();
                }
            }
        }
        return INSTANCE;
    }

    private AES256Cipher() {
        // Sixteen ASCII characters give the 16-byte IV that CBC mode needs for AES's 16-byte
        // block.
        AES256Cipher.IV = secretKey.substring(0, 16);
    }

    /**
     * Returns null, after printing the stack trace, when the cipher rejects the key, the IV or the
     * input.
     */
    public static byte[] encrypt(byte[] value) {
        byte[] keyData = secretKey.getBytes();
        byte[] encrypted = null;

        try {
            SecretKey secureKey = new SecretKeySpec(keyData, "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, secureKey,
                    new IvParameterSpec(AES256Cipher.IV.getBytes()));

            encrypted = c.doFinal(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    /**
     * Like encrypt, returns null when any step throws, for instance when the padding of the input
     * does not check out.
     */
    public static byte[] decrypt(byte[] value) {
        byte[] keyData = secretKey.getBytes();
        SecretKey ks = new SecretKeySpec(keyData, "AES");
        byte[] decrypted = null;

        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, ks,
                    new IvParameterSpec(AES256Cipher.IV.getBytes("UTF-8")));

            decrypted = c.doFinal(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decrypted;
    }

    public static String encryptWithBase64(byte[] value) {
        return base64UrlEncode(encrypt(value));
    }

    public static String decryptWithBase64(String value) {
        return new String(decrypt(base64UrlDecode(value)));
    }

    static String base64UrlEncode(byte[] values) {
        // Android's Base64 breaks long output into lines even in URL-safe mode, so every "\n" or
        // "\r\n" is stripped to give one unbroken token.
        return Base64.encodeToString(values, Base64.URL_SAFE).replaceAll("(\\r?\\n)", "");
    }

    static byte[] base64UrlDecode(String values) {
        return Base64.decode(values, Base64.URL_SAFE);
    }
}
