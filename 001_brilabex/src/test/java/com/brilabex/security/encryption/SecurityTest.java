/*
 * Covers encryption with custom keys, explicit IVs and passphrases, the per-thread choice of a
 * named key from a properties file, and password primitives that encrypt, decrypt, export and
 * migrate older ciphertext. Random keys are made once per class and written to a temporary file
 * before any test runs. Each test then clears the key name so the default key applies again.
 */
package com.brilabex.security.encryption;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationOptions.ImportOption;
import com.brilabex.common.utils.SerializationOptions.ModeOption;
import com.brilabex.common.utils.SerializationOptions.UniversalOption;
import com.brilabex.types.primitives.PasswordPrimitive;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityTest {
	static final SecureRandom RANDOM = new SecureRandom();
	static byte[] defaultKey = random(16), tenantKey = random(32);
	static String sharedKey = Base64.getEncoder().encodeToString(random(24));

	static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	// The secret store reads the settings file named by the system property.
	@BeforeAll
	static void writeSecrets(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("secrets.properties");
		Base64.Encoder b64 = Base64.getEncoder();
		Files.writeString(file, "encryptionKey=" + b64.encodeToString(defaultKey) + "\ntenant=" + b64.encodeToString(tenantKey)
				+ "\nsharedPasswordKey=" + sharedKey + "\n");
		// The file holds the default key as encryptionKey, the tenant key under its own name and
		// the shared password key, all in Base64.
		System.setProperty("brilabex.secrets.file", file.toString());
	}

	@AfterAll
	static void clearSetting() {
		System.clearProperty("brilabex.secrets.file");
	}

	@AfterEach
	void resetKeyName() {
		// The key name is held per thread, so without this reset a name set in one test would
		// carry into the next test on the same thread.
		SecurityKeys.setEncryptionKeyName(null);
	}

	@Test
	void encryptsAndDecryptsWithEachKeyForm() throws Exception {
		byte[] data = "payload".getBytes(StandardCharsets.UTF_8);
		byte[] sealed = SecureData.encryptWithCustomKey(tenantKey, data);
		// ISO-8859-1 maps each byte to one char, so this looks for the plaintext bytes anywhere in
		// the output.
		assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains("payload"));
		assertArrayEquals(data, SecureData.decryptWithCustomKey(tenantKey, sealed));
		// Data sealed with the tenant key fails to open under the default key and throws.
		assertThrows(GeneralSecurityException.class, () -> SecureData.decryptWithCustomKey(defaultKey, sealed));
		byte[] iv = random(16);
		assertArrayEquals(data, SecureData.decrypt(defaultKey, iv, SecureData.encrypt(defaultKey, iv, data)));
		assertArrayEquals(data, SecureData.decrypt("phrase", SecureData.encrypt("phrase", data)));
		String text = SecureData.encryptBase64("phrase", "secret");
		assertEquals("secret", SecureData.decryptBase64("phrase", text));
		assertThrows(GeneralSecurityException.class, () -> SecureData.decryptBase64("other", text));
	}

	@Test
	void keyIsChosenPerThreadByName() throws Exception {
		SecurityKeys.setEncryptionKeyName("tenant");
		assertArrayEquals(tenantKey, SecurityKeys.getEncryptionKey());
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			// The other thread never set a name, so it gets the default key.
			assertArrayEquals(defaultKey, other.submit(SecurityKeys::getEncryptionKey).get());
		} finally {
			other.shutdown();
		}
		SecurityKeys.setEncryptionKeyName("unknown");
		assertNull(SecurityKeys.getEncryptionKey());
		// An unknown key name gives no key, and encrypting a password then fails.
		assertThrows(GeneralSecurityException.class, () -> new PasswordPrimitive("x").getEncryptedValue());
	}

	@Test
	void passwordPrimitiveEncryptsDecryptsAndMigrates() throws Exception {
		PasswordPrimitive password = new PasswordPrimitive("s3cret");
		String sealed = password.getEncryptedValue();
		assertNotEquals("s3cret", sealed);
		// the same text and key encode alike, so hashCode agrees with equals
		assertEquals(sealed, new PasswordPrimitive("s3cret").getEncryptedValue());
		assertEquals(password.hashCode(), new PasswordPrimitive("s3cret").hashCode());
		assertNotEquals(sealed, new PasswordPrimitive("s3cres").getEncryptedValue());
		assertEquals(password, PasswordPrimitive.convertFromObject(sealed));
		// Export with the PASSWORD universal option writes the clear text.
		assertEquals("s3cret", password.toJSON(new SerializationOptions(ModeOption.EXPORT, UniversalOption.PASSWORD)));
		SecurityKeys.setEncryptionKeyName("tenant");
		// The same text under the tenant key gives a different ciphertext.
		assertNotEquals(sealed, password.getEncryptedValue());

		String older = SecureString.encrypt(sharedKey, "legacy");
		SerializationOptions migrate = new SerializationOptions(ModeOption.IMPORT, ImportOption.MIGRATE_PASSWORDS);
		// older was sealed with the value the file stores as sharedPasswordKey, and with
		// MIGRATE_PASSWORDS on import it is read back as legacy.
		assertEquals("legacy", PasswordPrimitive.convertFromObject(older, migrate).getValue());
	}
}
