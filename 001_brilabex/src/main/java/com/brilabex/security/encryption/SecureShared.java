package com.brilabex.security.encryption;

import com.brilabex.security.SecurityManagerBootstrapper;

import java.security.GeneralSecurityException;

/**
 * The older password form, read when passwords are migrated: SecureString text under the shared key that older
 * installations used, kept in the secret store under the name "sharedPasswordKey".
 */
public final class SecureShared {

    private SecureShared() {
    }

    public static String decrypt(String data) throws Exception {
        String sharedKey = SecurityManagerBootstrapper.getInstance().getSecret("sharedPasswordKey");
        if (sharedKey == null) {
            throw new GeneralSecurityException("No shared password key: set sharedPasswordKey in the secrets file");
        }
        return SecureString.decrypt(sharedKey, data);
    }
}
