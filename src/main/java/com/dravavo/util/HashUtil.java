package com.dravavo.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hex digests, for settings keys and cache file names.
 */
public class HashUtil {

    public static String hash(byte[] data, boolean upperCase) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format(upperCase ? "%02X" : "%02x", b));
        }
        return sb.toString();
    }

    /**
     * Lower-case MD5 of the text's UTF-8 bytes; null is hashed as the text "null".
     */
    public static String hash(String text) {
        return hash(String.valueOf(text).getBytes(StandardCharsets.UTF_8), false);
    }
}
