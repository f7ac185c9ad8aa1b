/*
 * Exercises a few common utilities: a metric built as a value collection, stack and merge calls on
 * two collection helpers, and an XML parser given an entity resolver. The XML check parses a
 * document whose DTD declares an entity naming a local file and expects the root's text to stay
 * empty.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.types.collections.ValueCollection;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

class MiscUtilitiesTest {
	@Test
	void metricsAndScriptFriendlyCollections() {
		ValueCollection metric = BrilabexMetric.create("requests", "served requests", 42);
		assertEquals("requests", metric.getStringValue("name"));
		assertEquals(42.0, ((Number) metric.getValue("value")).doubleValue());

		ScriptFriendlyArrayList<String> stack = new ScriptFriendlyArrayList<>();
		// push then pop acts as a stack: the last element pushed comes back first, and the length
		// drops from 2 to 1.
		stack.push("a");
		stack.push("b");
		assertEquals("b", stack.pop());
		assertEquals(1, stack.getLength());
		SimplifiedConcurrentHashMap<String, Integer> map = new SimplifiedConcurrentHashMap<>();
		map.merge("k", 1, Integer::sum);
		// Two merges with Integer::sum on an absent key give 1, then 1 + 1 = 2.
		map.merge("k", 1, Integer::sum);
		assertEquals(2, map.get("k"));
	}

	@Test
	void xmlParsingResolvesNoExternalEntity(@TempDir Path dir) throws Exception {
		File secret = dir.resolve("secret.txt").toFile();
		Files.writeString(secret.toPath(), "TOP-SECRET");
		String xml = "<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY x SYSTEM \"" + secret.toURI() + "\">]><r>&x;</r>";
		DocumentBuilder builder = XMLUtilities.createDocumentBuilder();
		builder.setEntityResolver(new GenericEntityResolver()); // as HttpUtilities does
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		assertEquals("", doc.getDocumentElement().getTextContent());
	}
}
