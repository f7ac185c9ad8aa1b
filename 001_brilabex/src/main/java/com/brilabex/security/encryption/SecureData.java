package com.brilabex.security.encryption;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class SecureData {

    private SecureData() {
    }

    /**
     * Encrypts data with a given Key
     *
     * @return the encrypted data as a Base64 String
     *
     * @deprecated
     */
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8, 3})
    public static String encryptBase64(String key, String data) throws Exception {
        // Pair with decryptBase64 and the same key string; the byte-array methods go through
        // SecureBytes instead.
        return SecureString.encrypt(key, data);
    }

    /**
     * Decrypts data with a given Key
     *
     * @param data as a Base64 String
     *
     * @return the decrypted data
     *
     * @deprecated
     */
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8, 3})
    public static String decryptBase64(String key, String data) throws Exception {
        return SecureString.decrypt(key, data);
    }

    /**
     * Encrypts data with a given Key
     *
     * @return the encrypted data
     */
    @BrilabexExtensionApiMethod(since = {8, 3})
    public static byte[] encryptWithCustomKey(byte[] keyBytes, byte[] dataBytes) throws Exception {
        // Pair with decryptWithCustomKey and the same key bytes.
        return SecureBytes.encrypt(keyBytes, dataBytes);
    }

    /**
     * Decrypts data with a given Key
     *
     * @return the decrypted data
     */
    @BrilabexExtensionApiMethod(since = {8, 3})
    public static byte[] decryptWithCustomKey(byte[] keyBytes, byte[] dataBytes) throws Exception {
        return SecureBytes.decrypt(keyBytes, dataBytes);
    }

    /**
     * Encrypts data with the key and iv derived from the given key
     *
     * @return the encrypted data
     *
     * @deprecated
     */
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8, 3})
    public static byte[] encrypt(String key, byte[] data) throws Exception {
        // Key and IV are both derived from the one string, so decrypt(String, byte[]) must be
        // given the same string.
        return SecureBytes.cipherData(SecureUtils.getImagePK(key), SecureUtils.getImageIV(key), data, true);
    }

    /**
     * Encrypts data with a given key and iv
     *
     * @param data to encrypt
     *
     * @return the encrypted data
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static byte[] encrypt(byte[] key, byte[] iv, byte[] data) throws Exception {
        // The caller supplies the IV; decryption needs the same key and IV bytes.
        return SecureBytes.cipherData(key, iv, data, true);
    }

    /**
     * Decrypts data with the key and iv derived from the given key
     *
     * @param data to decrypt
     *
     * @return the decrypted data
     *
     * @deprecated
     */
    @Deprecated
    @BrilabexExtensionApiMethod(since = {6, 6}, deprecatedSince = {8, 3})
    public static byte[] decrypt(String key, byte[] data) throws Exception {
        // Must derive key and IV exactly as encrypt(String, byte[]) does, or the data will not
        // decrypt.
        return SecureBytes.cipherData(SecureUtils.getImagePK(key), SecureUtils.getImageIV(key), data, false);
    }

    /**
     * Decrypts data with a given key and iv
     *
     * @param data to decrypt
     *
     * @return the decrypted data
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public static byte[] decrypt(byte[] key, byte[] iv, byte[] data) throws Exception {
        // Differs from encrypt only in the final flag passed to cipherData.
        return SecureBytes.cipherData(key, iv, data, false);
    }

}
