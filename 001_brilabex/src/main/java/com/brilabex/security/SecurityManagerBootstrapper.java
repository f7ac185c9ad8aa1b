package com.brilabex.security;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

/**
 * The library's store of named secrets and of the default encryption key. They are read from a properties file
 * whose path is the system property "brilabex.secrets.file" (default: "brilabex-secrets.properties" in the working
 * directory). Each line is name=Base64 text; the entry "encryptionKey" is the default AES key (16, 24 or 32 bytes).
 * A missing file gives an empty store.
 */
public final class SecurityManagerBootstrapper {

    private static SecurityManagerBootstrapper _instance = null;

    private final String _path;
    private final Properties _secrets = new Properties();

    private SecurityManagerBootstrapper(String path) throws IOException {
        _path = path;
        File file = new File(path);
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                _secrets.load(reader);
            }
        }
    }

    /** Reads the settings file on first use, and again whenever the setting names another file. */
    public static synchronized SecurityManagerBootstrapper getInstance() throws IOException {
        String path = System.getProperty("brilabex.secrets.file", "brilabex-secrets.properties");
        if (_instance == null || !_instance._path.equals(path)) {
            _instance = new SecurityManagerBootstrapper(path);
        }
        return _instance;
    }

    /** @return the secret's Base64 text, or null if the store has no secret of that name */
    public String getSecret(String name) {
        String secret = _secrets.getProperty(name);
        return secret == null ? null : secret.trim();
    }

    /** @return the default key bytes, or null if none is configured */
    public byte[] getEncryptionKey() {
        String key = getSecret("encryptionKey");
        return key == null ? null : Base64.getDecoder().decode(key);
    }
}
