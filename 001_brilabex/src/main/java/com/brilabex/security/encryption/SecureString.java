package com.brilabex.security.encryption;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Text encryption with a string key (the AES key is derived from it by SecureUtils); the output is Base64 text.
 */
public final class SecureString {

    private SecureString() {
    }

    public static String encrypt(String key, String data) throws Exception {
        byte[] encrypted = SecureBytes.encrypt(SecureUtils.getImagePK(key), data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    public static String decrypt(String key, String data) throws Exception {
        byte[] decrypted = SecureBytes.decrypt(SecureUtils.getImagePK(key), Base64.getDecoder().decode(data));
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
