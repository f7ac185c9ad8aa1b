/*
 * Checks how SerializationOptions are built, cloned and compared. Constructors and cloneWithout
 * reject some mode, universal, security and import combinations with IllegalArgumentException.
 * Universal options travel as a manifest string through SerializationUtilities. Equality takes in
 * the name as well as the options, and neither the order nor repeats of the options change
 * equality or the hash.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.common.utils.SerializationOptions.ImportOption;
import com.brilabex.common.utils.SerializationOptions.ModeOption;
import com.brilabex.common.utils.SerializationOptions.SecurityOption;
import com.brilabex.common.utils.SerializationOptions.UniversalOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class SerializationOptionsTest {
	@Test
	void buildsCombinesAndRefusesIllegalCombinations() {
		SerializationOptions export = new SerializationOptions("backup", ModeOption.EXPORT, UniversalOption.PASSWORD);
		assertTrue(export.isExport() && export.isUniversalPassword() && !export.isImport());
		SerializationOptions stripped = export.cloneWith(SecurityOption.STRIP_SECRETS);
		assertTrue(stripped.mustStripSecrets());
		assertEquals(export, stripped.cloneWithout(SecurityOption.STRIP_SECRETS));
		// These are the same options but with no name, so the name takes part in equals.
		assertNotEquals(export, new SerializationOptions(ModeOption.EXPORT, UniversalOption.PASSWORD));

		assertThrows(IllegalArgumentException.class, () -> new SerializationOptions(ModeOption.IMPORT, ModeOption.EXPORT));
		assertThrows(IllegalArgumentException.class, () -> new SerializationOptions(UniversalOption.PASSWORD));
		assertThrows(IllegalArgumentException.class, () -> new SerializationOptions(ModeOption.IMPORT, SecurityOption.STRIP_SECRETS));
		// Removing EXPORT would leave PASSWORD with no mode, the same combination the constructor
		// refuses above.
		assertThrows(IllegalArgumentException.class, () -> export.cloneWithout(ModeOption.EXPORT));
		assertTrue(new SerializationOptions(ModeOption.IMPORT, ImportOption.MIGRATE_PASSWORDS).needsPasswordMigration());

		// the same options in another order (and with a repeat, so a bigger set) hash alike
		List<SerializationOption> many = new ArrayList<>(Arrays.asList(ImportOption.values()));
		many.addAll(Arrays.asList(ModeOption.IMPORT, ModeOption.PROGRAMMATIC, ModeOption.MINIMIZE, UniversalOption.PASSWORD));
		SerializationOptions forward = new SerializationOptions(many);
		Collections.reverse(many);
		// Forty more copies of IMPORT make the list longer but add nothing new to the options.
		many.addAll(Collections.nCopies(40, ModeOption.IMPORT));
		SerializationOptions backward = new SerializationOptions(many);
		assertEquals(forward, backward);
		assertEquals(forward.hashCode(), backward.hashCode());
	}

	@Test
	void carriesUniversalOptionsInAManifestString() {
		SerializationOptions export = new SerializationOptions(ModeOption.EXPORT, UniversalOption.PASSWORD);
		String manifest = SerializationUtilities.getSerializedUniversalOptions(export);
		assertEquals("password", manifest);
		// The empty segment and the unknown token other are dropped, leaving only PASSWORD.
		assertEquals(Collections.singleton(UniversalOption.PASSWORD), SerializationUtilities.getDeserializedUniversalOptions(manifest + ";;other"));
		// With no options set, nothing is written to the manifest.
		assertEquals("", SerializationUtilities.getSerializedUniversalOptions(new SerializationOptions()));
	}
}
