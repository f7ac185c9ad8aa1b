/*
 * Checks that resources load by a name relative to the caller or by an absolute path, as a stream,
 * a string, JSON or an XML document. A missing resource gives a null stream, but the string loader
 * throws with the name in its message.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;

import org.junit.jupiter.api.Test;

class ResourceLoaderTest
{
	@Test
	void loadsClasspathResourcesAndReportsMissingOnes() throws Exception
	{
		try (InputStream is = ResourceLoader.loadResourceAsStream(this, "loader-sample.json"))
		{
			assertNotNull(is);
		}
		assertTrue(ResourceLoader.loadResourceAsString(this, "loader-sample.json").contains("\"sample\""));
		assertEquals(2, ResourceLoader.loadResourceAsJSON(this, "loader-sample.json").getJSONArray("items").length());
		// The leading slash makes this an absolute classpath path, not one relative to the
		// caller's package.
		assertEquals("sample", ResourceLoader.loadResourceAsXML(this, "/com/brilabex/common/utils/loader-sample.xml")
				.getDocumentElement().getElementsByTagName("item").item(0).getTextContent());

		assertNull(ResourceLoader.loadResourceAsStream(this, "missing.txt"));
		Exception e = assertThrows(Exception.class, () -> ResourceLoader.loadResourceAsString(this, "missing.txt"));
		assertEquals("Unable to load resource [missing.txt]", e.getMessage());
	}
}
