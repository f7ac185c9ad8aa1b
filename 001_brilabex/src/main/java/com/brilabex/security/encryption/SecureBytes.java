package com.brilabex.security.encryption;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES through the JDK's javax.crypto. Keys are 16, 24 or 32 bytes; a null key (none configured, or an unknown key
 * name) is refused with a GeneralSecurityException.
 */
public final class SecureBytes {

    private static final int GCM_IV_LENGTH = 12;
    private static final int CBC_IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureBytes() {
    }

    /** AES-GCM with a random IV; the result is the IV followed by the cipher text and its tag. */
    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        byte[] iv = new byte[GCM_IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new GCMParameterSpec(128, iv));
        return concat(iv, cipher.doFinal(data));
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new GCMParameterSpec(128, data, 0, GCM_IV_LENGTH));
        return cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
    }

    /** AES-CBC with PKCS#5 padding and the caller's 16-byte IV. */
    public static byte[] cipherData(byte[] key, byte[] iv, byte[] data, boolean encrypt) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    /**
     * Base64 of an IV and the AES-CBC cipher text. The IV is an HMAC of the text, so the same text and key always
     * give the same output (PasswordPrimitive.hashCode relies on it), while different texts get different IVs.
     */
    public static String encode(String plain, Charset charset, byte[] key) throws Exception {
        byte[] data = plain.getBytes(charset);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(aesKey(key));
        byte[] iv = Arrays.copyOf(mac.doFinal(data), CBC_IV_LENGTH);
        return Base64.getEncoder().encodeToString(concat(iv, cipherData(key, iv, data, true)));
    }

    public static String decode(String encoded, Charset charset, byte[] key) throws Exception {
        byte[] all = Base64.getDecoder().decode(encoded);
        byte[] iv = Arrays.copyOf(all, CBC_IV_LENGTH);
        return new String(cipherData(key, iv, Arrays.copyOfRange(all, CBC_IV_LENGTH, all.length), false), charset);
    }

    private static SecretKeySpec aesKey(byte[] key) throws GeneralSecurityException {
        if (key == null) {
            throw new GeneralSecurityException("No encryption key: set one in the secrets file (system property brilabex.secrets.file)");
        }
        return new SecretKeySpec(key, "AES");
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
