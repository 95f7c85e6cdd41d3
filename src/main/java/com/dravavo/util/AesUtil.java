/*
 * Wraps the JDK's AES in CBC mode with PKCS5 padding. Both public methods pass their mode to run,
 * which builds a new Cipher for each call from the UTF-8 bytes of the key and iv texts.
 */
package com.dravavo.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key and iv given as texts (their UTF-8 bytes).
 */
public class AesUtil {

    public static byte[] encrypt(String key, String iv, byte[] data) throws Exception {
        return run(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    public static byte[] decrypt(String key, String iv, byte[] data) throws Exception {
        return run(Cipher.DECRYPT_MODE, key, iv, data);
    }

    private static byte[] run(int mode, String key, String iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key's UTF-8 bytes must be 16, 24 or 32 long and the iv's exactly 16, or init throws.
        // Bad padding on decrypt makes doFinal throw. The caller gets every such exception.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher.doFinal(data);
    }
}
