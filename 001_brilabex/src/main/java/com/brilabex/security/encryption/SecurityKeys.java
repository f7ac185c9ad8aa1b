/*
 * Chooses the encryption key per thread: a thread-local key name selects a named secret stored as
 * Base64, and with no name set the security manager's default key is used.
 */
package com.brilabex.security.encryption;

import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.security.SecurityManagerBootstrapper;

public final class SecurityKeys {

    private static ThreadLocal<String> aesKeyName = new ThreadLocal<>();

    /**
     * Blank names clear the slot so the default key applies again.
     */
    public static void setEncryptionKeyName(final String value) {
        if (StringUtilities.isBlank(value)) {
            aesKeyName.set(null);
            return;
        }
        aesKeyName.set(value);
    }

    public static String getEncryptionKeyName() {
        if (aesKeyName.get() != null) {
            return aesKeyName.get();
        }
        return null;
    }

    public static byte[] getEncryptionKey() throws Exception {
        byte[] key = null;

        String keyName = aesKeyName.get();
        // A named key whose secret lookup returns null yields null, not the default key.
        if (keyName != null) {
                String entry = SecurityManagerBootstrapper.getInstance().getSecret(keyName);
                if(entry != null) {
                    key = new Base64Decoder(entry).processBytes();
                }
        } else {
            key = SecurityManagerBootstrapper.getInstance().getEncryptionKey();
        }

        return key;
    }
}
