package com.brilabex.security.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Derives an AES key and an IV from one string: SHA-256 of the string under a different label for each.
 */
public final class SecureUtils {

    private SecureUtils() {
    }

    /** @return a 32-byte AES key */
    public static byte[] getImagePK(String key) throws Exception {
        return digest("key:", key, 32);
    }

    /** @return a 16-byte IV */
    public static byte[] getImageIV(String key) throws Exception {
        return digest("iv:", key, 16);
    }

    private static byte[] digest(String label, String key, int length) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((label + key).getBytes(StandardCharsets.UTF_8));
        return Arrays.copyOf(hash, length);
    }
}
